/*
 * Records, plays and converts audio with Java Sound, and reports status through the label of the
 * window held in Audager.INSTANCE. One shared capture line is obtained once. The record method
 * opens it and stopRecording stops and closes it. Recording runs on a background thread that
 * writes a WAVE file until the line stops. Playback sends non-WAV files through
 * AudioFormatConverter first, and conversion asks the user for the format before handing off to
 * it.
 */
package ca.lanlano.audager.utils;

import ca.lanlano.audager.ui.Audager;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.JOptionPane;

public class AudioUtils {

  /**
   * 44100 Hz, 16-bit, 2 channels, signed, big-endian: 4 bytes per frame, so 176400 bytes per
   * second of capture.
   */
  public static final AudioFormat format = new AudioFormat(44100, 16, 2, true, true);

  public static TargetDataLine audioLine;

  static {
    try {
      // If no line is available the field stays null and the error is only printed.
      AudioUtils.audioLine = AudioSystem.getTargetDataLine(AudioUtils.format);
    } catch (final LineUnavailableException e) {
      e.printStackTrace();
    }
  }

  public static void record(final File file) {
    Audager.INSTANCE.getLabelText().setText("Recording...");

    final DataLine.Info info = new DataLine.Info(TargetDataLine.class, AudioUtils.format); // format is an AudioFormat object

    // This check only prints a stack trace; execution goes on to open the line either way.
    if (!AudioSystem.isLineSupported(info)) {
      try {
        throw new LineUnavailableException("The system does not support the specified format.");
      } catch (final LineUnavailableException e) {
        e.printStackTrace();
      }
    }

    try {
      AudioUtils.audioLine.open(AudioUtils.format);
    } catch (final LineUnavailableException e) {
      e.printStackTrace();
    }
    // The line starts before the writer thread, so captured data buffers in the line until the
    // thread reads it.
    AudioUtils.audioLine.start();

    // Writes until the line is stopped by stopRecording()
    final Thread recorder = new Thread(() -> {
      // The stream reads straight from the line with no length limit, so AudioSystem.write blocks
      // until the line is stopped and closed.
      final AudioInputStream ais = new AudioInputStream(AudioUtils.audioLine);

      // The recorded file becomes the window's opened file, so Play and Convert use it next.
      Audager.INSTANCE.setOpenedFile(file);

      try {
        AudioSystem.write(ais, AudioFileFormat.Type.WAVE, file);
      } catch (final IOException exception) {
        exception.printStackTrace();
      }
    });
    recorder.start();
  }

  public static void stopRecording() {
    Audager.INSTANCE.getLabelText().setText("Stopped the recording.");
    // Stopping then closing ends the stream read by the recorder thread, which lets its write call
    // finish the WAVE file.
    AudioUtils.audioLine.stop();
    AudioUtils.audioLine.close();
  }

  public static void playSound(final File file) {
    File audio = Audager.TMP_AUDIO;

    // Any path not ending in .wav, such as song.mp3, is first converted to 16-bit little-endian
    // PCM WAV in TMP_AUDIO, and that file is played instead.
    if (!file.getAbsolutePath().endsWith(".wav")) {
      final AudioFormatConverter converter = new AudioFormatConverter();
      converter.convert(AudioFormatConverter.WAV, "pcm_s16le", file, audio);
    } else {
      audio = file;
    }

    try {
      final AudioInputStream audioIn = AudioSystem.getAudioInputStream(audio);

      final Clip clip = AudioSystem.getClip();
      // open audioInputStream to the clip
      clip.open(audioIn);
      // The clip plays asynchronously, so the method returns without waiting for playback to end.
      clip.start();
    } catch (final UnsupportedAudioFileException | IOException | LineUnavailableException e) {
      e.printStackTrace();
    }
  }

  public static void convertSound(final File source, File target) {
    final AudioFormatConverter converter = new AudioFormatConverter();
    final Object[] options = {".wav", ".ogg"};
    // Returns the index of the chosen button, 0 for .wav and 1 for .ogg, or a negative value if
    // the dialog is closed.
    final int choice = JOptionPane.showOptionDialog(Audager.INSTANCE,
        "The file format you want to convert to",
        "File format",
        JOptionPane.YES_NO_CANCEL_OPTION,
        JOptionPane.QUESTION_MESSAGE,
        null,
        options,
        options[0]);
    String format = ".wav";
    String codec = null;
    if (choice == 0) {
      format = AudioFormatConverter.WAV;
      codec = "pcm_s16le";
    } else if (choice == 1) {
      format = AudioFormatConverter.OGG;
      codec = "libvorbis";
    }

    // The extension is added only when missing: target song with ogg becomes song.ogg, while
    // song.ogg stays unchanged.
    if (!target.getAbsolutePath().endsWith("." + format)) {
      target = new File(target.getAbsolutePath() + "." + format);
    }
    converter.convert(format, codec, source, target);
  }
}
