/*
 * Drives the Audager Swing window and the AudioUtils and AudioFormatConverter helpers end to end.
 * Each test starts the application through Launcher.main and disposes Audager.INSTANCE afterwards.
 * Helpers walk the component tree to find widgets, click buttons by their text on the event
 * thread, poll for the showing dialog or a running Clip, and answer file choosers. Tone fixtures
 * come from running ffmpeg under the ffmpeg.home property, and durations are compared as frame
 * length divided by frame rate.
 */
package ca.lanlano.audager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.lanlano.audager.ui.Audager;
import ca.lanlano.audager.utils.AudioFormatConverter;
import ca.lanlano.audager.utils.AudioUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs under a display and stubs/sound, with -Dffmpeg.home=/usr/bin (see the README). */
public class AudagerTest {

  /**
   * Gives every test a fresh directory that JUnit deletes once the test ends, so fixture names
   * such as "opened.wav" never clash between tests.
   */
  @Rule
  public final TemporaryFolder tmp = new TemporaryFolder();

  @Before
  public void launch() {
    Launcher.main(new String[0]);
  }

  @After
  public void close() {
    Audager.INSTANCE.dispose();
  }

  @Test
  public void startShowsTheWindow() {
    assertTrue(Audager.INSTANCE.isShowing());
    final List<String> texts = new ArrayList<>();
    // find walks the tree depth-first in container order, so the expected list below fixes the
    // order the buttons are laid out in.
    for (final JButton button : AudagerTest.find(Audager.INSTANCE, JButton.class)) {
      texts.add(button.getText());
    }
    assertEquals(Arrays.asList("Start recording", "Stop recording", "Play the sound", "Open a file", "Convert audio file"), texts);
    assertEquals("Click on a button", Audager.INSTANCE.getLabelText().getText());
  }

  @Test
  public void recordAndStopWriteTheMicrophone() throws Exception {
    final File file = new File(this.tmp.getRoot(), "recording.wav");
    AudioUtils.record(file);
    // The pauses let the recording capture about a second of sound and let the file be finished
    // before it is read back.
    Thread.sleep(1000);
    AudioUtils.stopRecording();
    Thread.sleep(500);
    final AudioInputStream in = AudioSystem.getAudioInputStream(file);
    assertEquals(44100, in.getFormat().getSampleRate(), 0);
    assertEquals(2, in.getFormat().getChannels());
    // The byte count is frames times frame size; with 4-byte frames, 44100 frames need 176400
    // bytes.
    final byte[] data = new byte[(int) in.getFrameLength() * in.getFormat().getFrameSize()];
    new DataInputStream(in).readFully(data);
    // Passes only if at least one byte is non-zero, which rules out a file of pure silence.
    assertFalse(Arrays.equals(new byte[data.length], data));
    assertEquals("Stopped the recording.", Audager.INSTANCE.getLabelText().getText());
    assertEquals(file, Audager.INSTANCE.getOpenedFile());
  }

  @Test
  public void openAFileTakesSoundFilesOnly() throws Exception {
    final File wav = this.tone("opened.wav");
    AudagerTest.click(Audager.INSTANCE, "Open a file");
    assertFalse(AudagerTest.chooser().getFileFilter().accept(new File(this.tmp.getRoot(), "notes.txt")));
    AudagerTest.answer(wav);
    assertEquals(wav, Audager.INSTANCE.getOpenedFile());

    AudagerTest.click(Audager.INSTANCE, "Open a file");
    final JFileChooser chooser = AudagerTest.chooser();
    chooser.setSelectedFile(this.tone("other.wav"));
    // The empty task queued after the cancel runs only once the events the cancel posted are
    // handled, so the check sees the settled state.
    SwingUtilities.invokeAndWait(chooser::cancelSelection);
    SwingUtilities.invokeAndWait(() -> { });
    assertEquals(wav, Audager.INSTANCE.getOpenedFile());
  }

  @Test
  public void playRunsAClipAndConvertsOggFirst() throws Exception {
    final File wav = this.tone("played.wav");
    AudioUtils.playSound(wav);
    // Closing the clip that runningClip found stops playback before the next case.
    AudagerTest.runningClip().close();

    final File ogg = new File(this.tmp.getRoot(), "played.ogg");
    new AudioFormatConverter().convert(AudioFormatConverter.OGG, "libvorbis", wav, ogg);
    // Deleting the temporary file first ensures that the duration read below comes from the file
    // written while playing the ogg.
    Audager.TMP_AUDIO.delete();
    AudioUtils.playSound(ogg);
    assertEquals(AudagerTest.seconds(wav), AudagerTest.seconds(Audager.TMP_AUDIO), 0.05);
    AudagerTest.runningClip().close();
  }

  @Test
  public void convertWritesTheChosenFormat() throws Exception {
    final File wav = this.tone("source.wav");
    final File target = new File(this.tmp.getRoot(), "converted");
    // No file is opened yet: Convert asks for one first
    AudagerTest.convert(target, ".ogg", wav);
    final File ogg = new File(target.getPath() + ".ogg");
    assertEquals("OggS", new String(Files.readAllBytes(ogg.toPath()), 0, 4, "US-ASCII"));
    final File back = new File(this.tmp.getRoot(), "back.wav");
    // Converting back to wav gives AudioSystem a format it can read, so the duration can be
    // compared with the source tone.
    new AudioFormatConverter().convert(AudioFormatConverter.WAV, "pcm_s16le", ogg, back);
    assertEquals(AudagerTest.seconds(wav), AudagerTest.seconds(back), 0.05);

    final File named = new File(this.tmp.getRoot(), "named.wav");
    // No chooser answer is passed for an opened file, so this conversion relies on the file opened
    // during the first call.
    AudagerTest.convert(named, ".wav");
    assertEquals(AudagerTest.seconds(wav), AudagerTest.seconds(named), 0.05);
    // The chosen extension is not appended again when the target name already ends with it.
    assertFalse(new File(named.getPath() + ".wav").exists());
  }

  private File tone(final String name) throws Exception {
    final File file = new File(this.tmp.getRoot(), name);
    // ffmpeg's lavfi sine source makes a 1.5 s tone and "-ac 2" makes it stereo; waitFor blocks
    // until the file is written.
    new ProcessBuilder(System.getProperty("ffmpeg.home") + "/ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "sine=duration=1.5", "-ac", "2", file.getPath()).inheritIO().start().waitFor();
    return file;
  }

  private static float seconds(final File file) throws Exception {
    final AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
    // With 66150 frames at 44100 frames per second this gives 1.5 seconds.
    return format.getFrameLength() / format.getFormat().getFrameRate();
  }

  /**
   * Answers one chooser for each opened file, then the target chooser, then presses the format
   * button in the dialog that follows.
   */
  private static void convert(final File target, final String choice, final File... opened) throws Exception {
    AudagerTest.click(Audager.INSTANCE, "Convert audio file");
    for (final File file : opened) {
      AudagerTest.answer(file);
    }
    AudagerTest.answer(target);
    AudagerTest.click(AudagerTest.dialog(), choice);
    // The conversion runs on the event thread
    SwingUtilities.invokeAndWait(() -> { });
  }

  private static void click(final Container container, final String text) {
    for (final AbstractButton button : AudagerTest.find(container, AbstractButton.class)) {
      if (button.getText().equals(text)) {
        // invokeLater is used because doClick may show a modal dialog, and invokeAndWait would
        // then wait until that dialog closed.
        SwingUtilities.invokeLater(button::doClick);
      }
    }
  }

  private static JFileChooser chooser() throws InterruptedException {
    return AudagerTest.find(AudagerTest.dialog(), JFileChooser.class).get(0);
  }

  /**
   * Selection and approval happen before the empty flush, so when this returns the dialog's
   * follow-up events have run.
   */
  private static void answer(final File file) throws Exception {
    final JFileChooser chooser = AudagerTest.chooser();
    chooser.setSelectedFile(file);
    SwingUtilities.invokeAndWait(chooser::approveSelection);
    SwingUtilities.invokeAndWait(() -> { });
  }

  private static JDialog dialog() throws InterruptedException {
    // Polls up to 100 times at 100 ms, about ten seconds, returning the first JDialog that is
    // showing.
    for (int i = 0; i < 100; i++) {
      for (final Window window : Window.getWindows()) {
        if (window instanceof JDialog && window.isShowing()) {
          return (JDialog) window;
        }
      }
      Thread.sleep(100);
    }
    throw new AssertionError("no dialog opened");
  }

  private static Clip runningClip() throws InterruptedException {
    // Checks every mixer's source lines up to 50 times at 100 ms, about five seconds.
    for (int i = 0; i < 50; i++) {
      for (final Mixer.Info info : AudioSystem.getMixerInfo()) {
        for (final Line line : AudioSystem.getMixer(info).getSourceLines()) {
          if (line instanceof Clip && ((Clip) line).isRunning()) {
            return (Clip) line;
          }
        }
      }
      Thread.sleep(100);
    }
    throw new AssertionError("no clip running");
  }

  /**
   * Searches recursively and also descends into matches that are containers, such as buttons, so
   * nested hits are included.
   */
  private static <T extends Component> List<T> find(final Container container, final Class<T> type) {
    final List<T> found = new ArrayList<>();
    for (final Component component : container.getComponents()) {
      if (type.isInstance(component)) {
        found.add(type.cast(component));
      }
      if (component instanceof Container) {
        found.addAll(AudagerTest.find((Container) component, type));
      }
    }
    return found;
  }
}
