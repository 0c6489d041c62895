/*
 * Builds the main Swing window: a row of buttons that pass the user's choices to the static
 * AudioUtils helpers, plus a status label. The constructor stores itself in the static INSTANCE so
 * AudioUtils can reach the label and the opened file, so it must run before any AudioUtils call
 * that uses INSTANCE. The opened file is shared state. It is set by the open dialog or by a
 * recording, and read by the play and convert buttons.
 */
package ca.lanlano.audager.ui;

import ca.lanlano.audager.utils.AudioUtils;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

public class Audager extends JFrame {

  // The java's temporary folder + "/Audager/"
  public static final String TMP_FOLDER = System.getProperty("java.io.tmpdir") + "/Audager/";

  /**
   * Fixed scratch path inside TMP_FOLDER where non-WAV files are converted before playback; each
   * such conversion reuses this same file.
   */
  public static final File TMP_AUDIO = new File(Audager.TMP_FOLDER + "audio.wav");

  private final JLabel labelText = new JLabel("Click on a button");

  /**
   * Last file picked through openFile or started by a recording; null until either happens.
   */
  private File openedFile;

  public static Audager INSTANCE;

  public Audager() {
    Audager.INSTANCE = this;
    this.setTitle("Audager");
    this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // The window is sized from the screen, 10 pixels wider and 40 pixels shorter, so a 1920x1080
    // screen gives 1930x1040.
    this.setSize(screenSize.width + 10, screenSize.height - 40);
    this.setResizable(true);
    this.setLocationRelativeTo(null);

    // Components
    final JPanel panel = new JPanel();
    // Record button
    final JButton startRecording = new JButton("Start recording");
    startRecording.addActionListener(e -> {
      final JFileChooser fc = new JFileChooser();
      // Only an approved save choice starts recording, and the chosen file is written as WAVE
      // whatever its extension.
      final int result = fc.showSaveDialog(this);
      if (result == JFileChooser.APPROVE_OPTION) {
        AudioUtils.record(fc.getSelectedFile());
      }
    });
    panel.add(startRecording);

    // Stop button
    final JButton stopRecording = new JButton("Stop recording");
    stopRecording.addActionListener(e -> AudioUtils.stopRecording());
    panel.add(stopRecording);

    // Play the sound
    final JButton playSound = new JButton("Play the sound");
    playSound.addActionListener(e -> AudioUtils.playSound(this.getOpenedFile()));
    panel.add(playSound);

    final JButton openFile = new JButton("Open a file");
    openFile.addActionListener(e -> this.openFile());
    panel.add(openFile);

    final JButton convert = new JButton("Convert audio file");
    convert.addActionListener(e -> {
      // With nothing opened yet, the open dialog runs first so a source can be picked.
      if (this.getOpenedFile() == null)
        this.openFile();
      final JFileChooser fc = new JFileChooser();
      final int result = fc.showSaveDialog(this);
      if (result == JFileChooser.APPROVE_OPTION) {
        // convertSound may add an extension to the selected target to match the chosen format.
        AudioUtils.convertSound(this.getOpenedFile(), fc.getSelectedFile());
      }
    });
    panel.add(convert);

    panel.add(this.labelText);

    this.setContentPane(panel);
    this.setVisible(true);
  }

  public JLabel getLabelText() {
    return this.labelText;
  }

  public File getOpenedFile() {
    return this.openedFile;
  }

  public void setOpenedFile(final File file) {
    this.openedFile = file;
  }

  private void openFile() {
    final JFileChooser fc = new JFileChooser();
    fc.setFileFilter(new FileFilter() {
      @Override
      public boolean accept(final File f) {
        // Directories are listed so the user can navigate, along with files whose path ends in
        // .wav, .ogg or .mp3; the match is case-sensitive.
        return f.getPath().endsWith(".wav") || f.getPath().endsWith(".ogg") || f.getPath().endsWith(".mp3") || f.isDirectory();
      }

      @Override
      public String getDescription() {
        return "Directories";
      }
    });
    final int result = fc.showOpenDialog(this);
    if (result == JFileChooser.APPROVE_OPTION) {
      // A cancelled dialog leaves the previously opened file in place.
      this.openedFile = fc.getSelectedFile();
    }
  }
}
