/*
 * Runs the three Tobii controls in small experiments, with the tracker switched on by the
 * tobii.enabled system property and cleared after each test. The tests move the mouse cursor with
 * pointTo and expect the reported gaze point to follow it. Pages made by page last 20000, so a
 * page that ends much sooner was ended by its control. Timing and page ends are read from the
 * result rows that run returns.
 */
package cyvavo.engine;

import cyvavo.engine.controls.BaseControl;
import cyvavo.engine.controls.Page;
import cyvavo.engine.controls.eyeTracking.TobiiCalibrateControl;
import cyvavo.engine.controls.eyeTracking.TobiiFixationControl;
import cyvavo.engine.controls.eyeTracking.TobiiTrackStatusControl;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import static cyvavo.engine.TestExperiment.*;
import static org.junit.jupiter.api.Assertions.*;

class EyeTrackerTest {
  /**
   * Shared between frameFunc and the asserts; pointerOnMark stays 0 until the cursor has been
   * moved onto the mark.
   */
  static long fixationOnset;
  static long pointerOnMark;

  @AfterEach
  void trackerOff() {
    // Clearing the property keeps one test's tracker setting out of the next test.
    System.clearProperty("tobii.enabled");
  }

  static void pointTo(double x, double y) {
    GLFW.glfwSetCursorPos(GLFW.glfwGetCurrentContext(), x, y);
  }

  static Page page(TestExperiment e, String name, Supplier<BaseControl> control) {
    return new Page(name, e, null) {
      @Override
      public void load() throws Exception {
        addControl(control.get());
        setDuration(20000);
      }
    };
  }

  static TobiiFixationControl fixationMark() {
    TobiiFixationControl mark = new TobiiFixationControl("mark");
    mark.setText("+");
    try {
      mark.setFont(FONT, Font.PLAIN, 48);
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
    mark.setX(0.5);
    mark.setY(0.5);
    // A 100 by 100 mark with a 500 ms fixation time.
    mark.setWidth(100);
    mark.setHeight(100);
    mark.setFixationTime(500);
    return mark;
  }

  @Test
  void withoutATrackerEachPageEndsAtOnce() throws Exception {
    List<Map<String, String>> rows = run("noTracker", e -> {
      e.flow.addPage(page(e, "status", () -> new TobiiTrackStatusControl("track")));
      e.flow.addPage(page(e, "calibrate", () -> new TobiiCalibrateControl("calibrate")));
      e.flow.addPage(page(e, "fixation", EyeTrackerTest::fixationMark));
      e.flow.addPage(new Page("after", e, null) {
        @Override
        public void load() {
          setDuration(100);
        }
      });
    });
    // All four pages leave a row, so without a tracker the calibration page does not end the run.
    assertEquals(4, rows.size());
    for (int i = 0; i < 3; i++) {
      Map<String, String> row = rows.get(i);
      String name = new String[] {"status", "calibrate", "fixation"}[i];
      // Each of the first three pages must end well inside its duration of 20000.
      long shown = Long.parseLong(row.get(name + ".end")) - Long.parseLong(row.get(name + ".start"));
      assertTrue(shown < 1000, name + " was shown for " + shown + " ms");
    }
  }

  @Test
  void trackStatusMarksTheGazeUntilItsKey() throws Exception {
    System.setProperty("tobii.enabled", "true");
    File shot = new File("stimuli/screenShot.png");
    shot.getParentFile().mkdirs();
    // An old screenshot is deleted so that it cannot satisfy the pixel checks.
    shot.delete();
    List<Map<String, String>> rows = run("trackStatus", e -> e.flow.addPage(new Page("status", e, null) {
      @Override
      public void load() throws Exception {
        TobiiTrackStatusControl track = new TobiiTrackStatusControl("track");
        track.setX(0.5);
        track.setY(0.5);
        track.setWidth(1.0);
        track.setHeight(1.0);
        addControl(track);
        setKeyboard("{SPACE}");
      }

      @Override
      public void frameFunc() {
        // Frame 2 moves the cursor, frame 10 takes the screenshot and frame 20 presses SPACE to
        // end the page.
        if (getFrameCount() == 2) {
          pointTo(150, 200);
        }
        if (getFrameCount() == 10) {
          e.graphics.setScreenShot();
        }
        if (getFrameCount() == 20) {
          press(GLFW.GLFW_KEY_SPACE);
        }
      }
    }));
    assertEquals("KEYPRESSED", rows.get(0).get("status.endType"));
    BufferedImage image = ImageIO.read(shot);
    // The control covers the whole window, so a gaze at (150, 200) is drawn at that pixel: green
    // while the eyes are found. (300, 400) lies outside the radius-10 mark and shows the black
    // back colour.
    assertEquals(Color.GREEN, new Color(image.getRGB(150, 200)));
    assertEquals(Color.BLACK, new Color(image.getRGB(300, 400)));
  }

  @Test
  void fixationEndsThePageOnceTheGazeRestsOnTheMark() throws Exception {
    System.setProperty("tobii.enabled", "true");
    List<Map<String, String>> rows = run("fixation", e -> e.flow.addPage(new Page("fixation", e, null) {
      @Override
      public void load() throws Exception {
        addControl(fixationMark());
      }

      @Override
      public void frameFunc() throws Exception {
        if (getFrameCount() == 2) {
          fixationOnset = Timing.getTimeStamp();
          // The cursor starts in a corner, off the mark.
          pointTo(5, 5);
        }
        // After a second beside the mark, the cursor moves to the mark's centre once, and the time
        // is kept in pointerOnMark.
        if (pointerOnMark == 0 && Timing.getTimeStamp() > fixationOnset + 1000) {
          pointerOnMark = Timing.getTimeStamp();
          BaseControl mark = getControl("mark");
          pointTo(mark.getRect().x + mark.getRect().width / 2, mark.getRect().y + mark.getRect().height / 2);
        }
      }
    }));
    long end = Long.parseLong(rows.get(0).get("fixation.end"));
    // If pointerOnMark is still 0, the page ended while the gaze was off the mark.
    assertTrue(pointerOnMark > 0, "the page ended while the gaze rested beside the mark");
    // The page should end about 500 ms, the fixation time, after the cursor reached the mark,
    // within ±200.
    assertEquals(500, end - pointerOnMark, 200);
  }

  @Test
  void calibrationEndsTheRun() throws Exception {
    System.setProperty("tobii.enabled", "true");
    List<Map<String, String>> rows = run("calibration", e -> {
      e.flow.addPage(new Page("before", e, null) {
        @Override
        public void load() {
          setDuration(100);
        }
      });
      e.flow.addPage(page(e, "calibrate", () -> new TobiiCalibrateControl("calibrate")));
      e.flow.addPage(new Page("after", e, null) {
        @Override
        public void load() {
          // Loading this page at all means the run went on past the calibration.
          fail("the run went on after the calibration");
        }
      });
    });
    // Only the page before the calibration leaves a row.
    assertEquals(1, rows.size());
    assertEquals("DURATION", rows.get(0).get("before.endType"));
  }
}
