/*
 * Checks that a sound page plays a generated WAV through each sound driver and ends itself when
 * the sound finishes. tone() builds little-endian 16-bit samples, and writeWav() stores them as a
 * WAVE file under stimuli. playPage() runs a one-page experiment through TestExperiment.run and
 * returns its first result row. assertPlayed() switches SoundControl's static driver, plays the
 * file, and compares the logged duration and the bytes at the CYVAVO_SOUND_OUT path with the
 * samples. The driver is static state on SoundControl, so each test sets it before running a page.
 */
package cyvavo.engine;

import cyvavo.engine.controls.Page;
import cyvavo.engine.controls.RecordControl;
import cyvavo.engine.controls.SoundControl;
import cyvavo.engine.controls.soundDevice.ISound;
import cyvavo.engine.controls.soundDevice.Sound_JavaSound;
import cyvavo.engine.controls.soundDevice.Sound_PortAudio;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;

import static cyvavo.engine.TestExperiment.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs with the stand-in sound device: ALSA_CONFIG_PATH and CYVAVO_SOUND_OUT are set by the build.
 */
class SoundTest {

  /** 16-bit mono samples of a 440 Hz tone at 44.1 kHz, little-endian. */
  static byte[] tone(double seconds) {
    // The frame count truncates toward zero; 1.0 second gives 44100 frames, and so 88200 bytes at
    // two per mono 16-bit frame.
    int frames = (int) (44100 * seconds);
    byte[] bytes = new byte[frames * 2];
    for (int i = 0; i < frames; i++) {
      // An amplitude of 8000 stays well inside the short range, so the cast never wraps. At i = 25
      // the phase is 2π·440·25/44100 ≈ 1.567 rad, which gives just under 8000, truncated to 7999.
      short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100));
      // The low byte goes first: the byte cast keeps bits 0–7, and the next line stores bits 8–15.
      // This matches the little-endian format that writeWav declares.
      bytes[2 * i] = (byte) value;
      bytes[2 * i + 1] = (byte) (value >> 8);
    }
    return bytes;
  }

  static void writeWav(File file, byte[] samples) throws Exception {
    // Creates the stimuli directory if it is absent, so the write below does not fail on a first
    // run.
    file.getParentFile().mkdirs();
    // 44.1 kHz, 16-bit, mono, signed and little-endian (bigEndian false), which is the layout
    // tone() produces.
    AudioFormat format = new AudioFormat(44100, 16, 1, true, false);
    // The stream length is given in frames, so the byte count is halved.
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), format, samples.length / 2),
        AudioFileFormat.Type.WAVE, file);
  }

  static Map<String, String> playPage(String name, String wav) throws Exception {
    // The anonymous page's load() adds one SoundControl that ends the page when playback finishes,
    // so the experiment ends without any input.
    List<Map<String, String>> rows = run(name, e -> e.flow.addPage(new Page("soundPage", e, null) {
      @Override
      public void load() throws Exception {
        SoundControl sound = new SoundControl("sound");
        sound.setSound(wav);
        sound.setEndPageOnFinish(true);
        addControl(sound);
      }
    }));
    // The first row of the result file holds this page's columns, such as soundPage.endType.
    return rows.get(0);
  }

  void assertPlayed(ISound.SoundDriver driver) throws Exception {
    // A driver of the other kind is in use already; the chosen one replaces it.
    SoundControl.setSoundDriver(driver == ISound.SoundDriver.JAVA_SOUND ? ISound.SoundDriver.PORTAUDIO : ISound.SoundDriver.JAVA_SOUND);
    // Creating a control while the opposite driver is selected puts that driver in use before the
    // switch below.
    new SoundControl("first");
    SoundControl.setSoundDriver(driver);
    assertEquals(driver == ISound.SoundDriver.JAVA_SOUND ? Sound_JavaSound.class : Sound_PortAudio.class,
        SoundControl.soundDriver.getClass());
    byte[] samples = tone(1.0);
    writeWav(new File("stimuli/tone.wav"), samples);
    // The device's output path comes from the environment. Deleting the file first makes
    // assertOutput read only what this run wrote.
    File out = new File(System.getenv("CYVAVO_SOUND_OUT"));
    out.delete();

    Map<String, String> row = playPage("sound" + driver, "tone.wav");

    assertEquals("SOUNDFINISHED", row.get("soundPage.endType"));
    assertEquals("tone.wav", row.get("soundPage.sound.sound"));
    // The 1-second tone should span about 1000 between onset and offset, and the tolerance of 150
    // allows for device latency.
    long played = Long.parseLong(row.get("soundPage.sound.offset")) - Long.parseLong(row.get("soundPage.sound.onset"));
    assertEquals(1000, played, 150);
    assertOutput(samples);
  }

  /** The stand-in device's output starts with the samples (±1 for PortAudio's float path). */
  static void assertOutput(byte[] samples) throws Exception {
    byte[] output = Files.readAllBytes(Paths.get(System.getenv("CYVAVO_SOUND_OUT")));
    assertTrue(output.length >= samples.length);
    for (int i = 0; i < samples.length; i += 2) {
      // Rebuilds each signed little-endian sample. The high byte keeps its sign through the shift,
      // and & 0xFF stops the low byte from sign-extending; bytes 0x40 then 0x1F give 0x1F40 =
      // 8000.
      short expected = (short) ((samples[i + 1] << 8) | (samples[i] & 0xFF));
      short actual = (short) ((output[i + 1] << 8) | (output[i] & 0xFF));
      // A difference of 1 is accepted per sample, and any output bytes past samples.length are
      // ignored.
      assertEquals(expected, actual, 1, "sample " + i / 2);
    }
  }

  @Test
  void javaSoundPlaysTheWavToTheDevice() throws Exception {
    assertPlayed(ISound.SoundDriver.JAVA_SOUND);
  }

  @Test
  void portAudioPlaysTheWavToTheDevice() throws Exception {
    assertPlayed(ISound.SoundDriver.PORTAUDIO);
  }

  @Test
  void soundAndRecordConstructorsWithAPathNeedNoSetter() throws Exception {
    // Clearing the static driver makes setSoundDriver start from no driver, whatever earlier tests
    // left behind.
    SoundControl.soundDriver = null;
    SoundControl.setSoundDriver(ISound.SoundDriver.JAVA_SOUND);
    byte[] samples = tone(0.5);
    writeWav(new File("stimuli/tone.wav"), samples);
    new File(System.getenv("CYVAVO_SOUND_OUT")).delete();
    // Selects the tone input that RecordTest provides for the record page.
    RecordTest.setInput(RecordTest.TONE);
    List<Map<String, String>> rows = run("constructors", e -> {
      e.flow.addPage(new Page("soundPage", e, null) {
        @Override
        public void load() throws Exception {
          SoundControl sound = new SoundControl("tone", "tone.wav");
          sound.setEndPageOnFinish(true);
          addControl(sound);
        }
      });
      e.flow.addPage(new Page("recordPage", e, null) {
        @Override
        public void load() throws Exception {
          // The path is given only to the constructor, with no setter, and it must still appear in
          // the rec.record column.
          RecordControl record = new RecordControl("rec", "rec.wav");
          record.setTimeLimit(500);
          record.setAutoStart(true);
          // The listener returned by setOnRecordListenerForPageEnd ends this page when recording
          // stops, here at the 500 time limit.
          record.registerOnRecordFinishedListener(record.setOnRecordListenerForPageEnd(this, 0));
          addControl(record);
        }
      });
    });
    assertEquals("SOUNDFINISHED", rows.get(0).get("soundPage.endType"));
    assertOutput(samples);
    assertEquals("rec.wav", rows.get(1).get("recordPage.rec.record"));
    RecordTest.assertRecorded(44100);
  }

  @Test
  void aMissingWavCannotBeLoaded() throws Exception {
    // The driver is reset again, so this test does not depend on the order in which JUnit runs the
    // tests.
    SoundControl.soundDriver = null;
    SoundControl.setSoundDriver(ISound.SoundDriver.JAVA_SOUND);
    // The load failure happens inside the run, and the exception propagates out of playPage to
    // assertThrows.
    Exception error = assertThrows(Exception.class, () -> playPage("noSound", "missing.wav"));
    assertTrue(error.getMessage().contains("Can`t load sound: missing.wav"), error.getMessage());
  }
}
