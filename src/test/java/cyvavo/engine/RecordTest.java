/*
 * Tests sound capture and the level meter by writing bytes into the file named by CYVAVO_SOUND_IN
 * and then running short experiments through TestExperiment.run. The record helper builds a single
 * page whose RecordControl starts by itself, stops after 1000 ms and ends its page. The tests then
 * check the logged row, and compare the written WAV bytes with TONE or probe the MP3 with ffprobe.
 * A VU test switches the input to silence between two pages. A last test checks that delayed page
 * ends and stops leave the count of non-daemon threads unchanged.
 */
package cyvavo.engine;

import cyvavo.engine.controls.Page;
import cyvavo.engine.controls.RecordControl;
import cyvavo.engine.controls.VUControl;
import cyvavo.engine.utils.Tools;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;

import static cyvavo.engine.TestExperiment.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The stand-in sound device reads what is captured from CYVAVO_SOUND_IN, set by the build.
 */
class RecordTest {
  /**
   * Built once, so the bytes fed to the input and the bytes compared in assertRecorded are the
   * same array.
   */
  static final byte[] TONE = SoundTest.tone(2.0);

  /**
   * Overwrites the whole input file, so a later call replaces whatever an earlier call wrote.
   */
  static void setInput(byte[] samples) throws Exception {
    Files.write(Paths.get(System.getenv("CYVAVO_SOUND_IN")), samples);
  }

  static Map<String, String> record(String name, String file, RecordControl.EncodingType encoding) throws Exception {
    setInput(TONE);
    List<Map<String, String>> rows = run(name, e -> e.flow.addPage(new Page("recordPage", e, null) {
      @Override
      public void load() throws Exception {
        RecordControl record = new RecordControl("rec");
        record.setRecord(file);
        record.setTimeLimit(1000);
        record.setEncodingType(encoding);
        record.setAutoStart(true);
        // The listener made for this page, with 0 as its second argument, is registered so the
        // page ends as soon as the recording finishes.
        record.registerOnRecordFinishedListener(record.setOnRecordListenerForPageEnd(this, 0));
        addControl(record);
      }
    }));
    return rows.get(0);
  }

  @Test
  void recordingEndsThePageAndKeepsTheInputAsWav() throws Exception {
    Map<String, String> row = record("recordWav", "rec.wav", RecordControl.EncodingType.WAV);
    // The page is shown from onset until the 1000 ms time limit stops the recording, so the
    // difference must land within 250 ms of 1000.
    long shown = Long.parseLong(row.get("recordPage.end")) - Long.parseLong(row.get("recordPage.onset"));
    assertEquals(1000, shown, 250);
    assertEquals("rec.wav", row.get("recordPage.rec.record"));
    // 44100 * 2 is 88200 bytes of sample data.
    assertRecorded(44100 * 2);
  }

  /** results/rec.wav holds the first bytes of the tone that the stand-in device was given. */
  static void assertRecorded(int bytes) throws Exception {
    File wav = new File(new File(Results.getResultPath()).getParentFile(), "rec.wav");
    // getAudioInputStream reads past the WAV header, so only sample bytes are compared with the
    // start of TONE.
    byte[] recorded = AudioSystem.getAudioInputStream(wav).readAllBytes();
    assertEquals(bytes, recorded.length);
    for (int i = 0; i < recorded.length; i++) {
      assertEquals(TONE[i], recorded[i], "byte " + i);
    }
  }

  @Test
  void mp3RecordingIsReadAsMp3OfTheRecordedLength() throws Exception {
    record("recordMp3", "rec.mp3", RecordControl.EncodingType.MP3);
    File mp3 = new File(new File(Results.getResultPath()).getParentFile(), "rec.mp3");
    Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=format_name,duration",
        "-of", "csv=p=0", mp3.getPath()).start();
    // With csv=p=0 ffprobe prints one line of the form format,duration, which is split into the
    // format name and the duration in seconds.
    String[] info = new String(probe.getInputStream().readAllBytes()).trim().split(",");
    assertEquals("mp3", info[0]);
    assertEquals(1.0, Double.parseDouble(info[1]), 0.1);
  }

  @Test
  void vuMeterLogsTheHighestLevelOfItsPage() throws Exception {
    setInput(TONE);
    List<Map<String, String>> rows = run("vu", e -> {
      for (String name : new String[] {"tonePage", "silencePage"}) {
        e.flow.addPage(new Page(name, e, null) {
          @Override
          public void load() throws Exception {
            if (name.equals("silencePage")) {
              // The second page swaps the input for zeros of the same length before its meter is
              // created, while the first page ran on the tone.
              setInput(new byte[TONE.length]);
            }
            VUControl vu = new VUControl("vu");
            vu.setWidth(0.8);
            vu.setHeight(0.1);
            addControl(vu);
            setDuration(500);
          }
        });
      }
    });
    // Integer division turns 8000 * 100 / 32768 into 24, and the silent page must log 0.
    assertEquals(String.valueOf(8000 * 100 / 32768), rows.get(0).get("tonePage.vu.recordLevel"));
    assertEquals("0", rows.get(1).get("silencePage.vu.recordLevel"));
  }

  static long liveThreads() {
    // Only non-daemon threads are counted, and they are taken from Thread.getAllStackTraces.
    return Thread.getAllStackTraces().keySet().stream().filter(t -> !t.isDaemon()).count();
  }

  @Test
  void delayedPageEndsAndStopsLeaveNoThreadBehind() throws Exception {
    Page page = new Page("page", new TestExperiment(e -> { }), null);
    RecordControl record = new RecordControl("rec");
    long before = liveThreads();
    record.setOnRecordListenerForPageEnd(page, 10).onRecordFinished(0);
    Tools.asyncSleepEndPage(page, 10);
    record.stopWithDelay(10);
    // All three tasks were given 10 ms, so after 500 ms the page must be ENDED and the thread
    // count back to what it was before.
    Thread.sleep(500);
    assertEquals(Page.Status.ENDED, page.getStatus());
    assertEquals(before, liveThreads());
  }
}
