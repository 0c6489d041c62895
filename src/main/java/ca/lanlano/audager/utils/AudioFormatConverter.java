package ca.lanlano.audager.utils;

import it.sauronsoftware.jave.AudioAttributes;
import it.sauronsoftware.jave.Encoder;
import it.sauronsoftware.jave.EncoderException;
import it.sauronsoftware.jave.EncodingAttributes;
import it.sauronsoftware.jave.IgnoreErrorEncoder;

import java.io.File;

/**
 * The attribute objects are fields reused across calls, so each convert overwrites the format and
 * codec of the previous one.
 */
public class AudioFormatConverter {

  private final AudioAttributes audioAttr = new AudioAttributes();
  private final EncodingAttributes encoAttrs = new EncodingAttributes();
  private final Encoder encoder = new IgnoreErrorEncoder();

  public static final String WAV = "wav";
  public static final String OGG = "ogg";
  public static final String MP3 = "mp3";

  public AudioFormatConverter() {
    // These settings apply to every target format: 256 kbit/s, stereo, 44.1 kHz.
    this.audioAttr.setBitRate(256000);
    this.audioAttr.setChannels(2);
    this.audioAttr.setSamplingRate(44100);
  }

  /**
   * @param format The format you want to convert to.<br> <code>AudioFormatConverter.OGG</code> or <code>AudioFormatConverter.WAV</code>
   * @param codec The audio codec used for the encoding
   * @param source The source sound file
   * @param target The file where to put the file
   */
  public void convert(final String format, final String codec, final File source, final File target) {
    this.encoAttrs.setFormat(format);
    this.audioAttr.setCodec(codec);
    this.encoAttrs.setAudioAttributes(this.audioAttr);
    try {
      this.encoder.encode(source, target, this.encoAttrs);
    } catch (final EncoderException e) {
      e.printStackTrace();
    }
  }
}
