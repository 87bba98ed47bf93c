/*
 * Drives whole runs through key presses, clicks and page durations, and checks the rows that end
 * up in the results file. The first test uses a real setup with a background thread that answers
 * the user-data dialog, then goes through a key page, a click page and a timed page in order. The
 * static fields carry timestamps and a snapshot of the .tmp file from the page callbacks, which
 * run during the experiment, to the assertions made after it. The other tests check that
 * Ctrl+Shift+Alt+Q stops a run and that a mouse with a delayed start ignores earlier clicks.
 */
package cyvavo.engine;

import cyvavo.engine.controls.Page;
import cyvavo.engine.controls.TextControl;
import cyvavo.engine.userdata.UserData;
import cyvavo.engine.userdata.UserInfoRec;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static cyvavo.engine.TestExperiment.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.glfw.GLFW.*;

class RunTest {
  /**
   * Taken just before and just after the simulated keys, so the logged reaction time must fall
   * between them.
   */
  static long keyTime;
  static long keyTimeAfter;
  static String tmpWhileRunning = "";

  /** Answers the user-data dialog the way a person would: types the subject and submits. */
  static void answerDialog(String subject) {
    // Polls every 100 ms for a showing window whose class is named UserDataDialog. On the Swing
    // event thread it fills the text field and clicks the button that find returns, then returns
    // so the thread stops; any exception also ends the thread.
    new Thread(() -> {
      try {
        while (true) {
          for (Window window : Window.getWindows()) {
            if (window.isShowing() && window.getClass().getSimpleName().equals("UserDataDialog")) {
              SwingUtilities.invokeAndWait(() -> {
                find(window, JTextField.class).setText(subject);
                find(window, JButton.class).doClick();
              });
              return;
            }
          }
          Thread.sleep(100);
        }
      } catch (Exception ignore) {
      }
    }).start();
  }

  @Test
  void pagesEndByKeyClickAndDurationAndResultsAreSaved() throws Exception {
    LinkedHashMap<String, UserInfoRec> questions = new LinkedHashMap<>();
    questions.put("subject", new UserInfoRec(UserInfoRec.UserInfoType.Integer, "subject", "Subject", "1", "999", "1"));
    TestExperiment experiment = new TestExperiment(e -> {
      e.flow.addPage(new Page("keyPage", e, null) {
        @Override
        public void load() throws Exception {
          addControl(text("text", "Press F"));
          // Only f is accepted, so the J pressed first must not end the page.
          setKeyboard("f");
        }

        @Override
        public void frameFunc() {
          if (getFrameCount() == 3) {
            keyTime = Timing.getTimeStamp();
            press(GLFW_KEY_J);
            // F ends the page; keyTime minus onset and keyTimeAfter minus onset bound the logged
            // rt.
            press(GLFW_KEY_F);
            keyTimeAfter = Timing.getTimeStamp();
          }
        }
      });
      e.flow.addPage(new Page("clickPage", e, null) {
        @Override
        public void load() throws Exception {
          TextControl target = text("target", "Click here");
          target.setValidClick(true);
          addControl(target);
          addControl(text("other", "Not here"));
          getControl("other").setY(0.8);
          setMouseDownEnabled(true);
          setValidClicksOnly(true);
        }

        @Override
        public void frameFunc() throws Exception {
          if (getFrameCount() == 3) {
            // The point (2, 2) lies outside both controls, and with valid clicks only it must
            // leave the page in FRAME status.
            click(2, 2);
          }
          if (getFrameCount() == 6) {
            assertEquals(Status.FRAME, getStatus(), "a click beside every valid control ends nothing");
            // Five pixels inside the target's corner is a valid click, which ends the page.
            click(getControl("target").getRect().x + 5, getControl("target").getRect().y + 5);
          }
        }
      });
      e.flow.addPage(new Page("durationPage", e, null) {
        @Override
        public void load() throws Exception {
          addControl(text("text", "Wait"));
          setDuration(300);
        }

        @Override
        public void frameFunc() throws Exception {
          if (getFrameCount() == 2) {
            String tmp = Results.getResultPathWithoutExt() + ".tmp";
            // Read while the third page runs, so the pairs of the two earlier pages must already
            // be in the .tmp file.
            tmpWhileRunning = new String(Files.readAllBytes(Paths.get(tmp)));
          }
        }
      });
    });
    // The flag is static, so it is reset before this run starts.
    Events.experimentFinished = false;
    // Started before setup, because setup shows the dialog this thread waits for.
    answerDialog("42");
    assertTrue(experiment.setup(experiment, "run", new UserData(questions)));
    experiment.startExperiment();

    List<Map<String, String>> rows = rows(Results.getResultPath());
    assertEquals(3, rows.size());
    Map<String, String> key = rows.get(0);
    Map<String, String> click = rows.get(1);
    Map<String, String> duration = rows.get(2);
    for (Map<String, String> row : rows) {
      assertEquals("42", row.get("subject"));
    }
    // The result file name carries the run name and the subject answer 42.
    assertTrue(Results.getResultPath().contains("run_42_"));

    assertEquals("KEYPRESSED", key.get("keyPage.endType"));
    assertEquals("f", key.get("keyPage.keyPressed"));
    long rt = Long.parseLong(key.get("keyPage.rt"));
    long onset = Long.parseLong(key.get("keyPage.onset"));
    assertTrue(keyTime - onset <= rt && rt <= keyTimeAfter - onset, rt + " after onset " + onset);

    assertEquals("MOUSECLICKED", click.get("clickPage.endType"));
    assertEquals("target", click.get("clickPage.selected"));
    assertEquals("[1]", click.get("clickPage.mouseClicked"));

    assertEquals("DURATION", duration.get("durationPage.endType"));
    long shown = Long.parseLong(duration.get("durationPage.offset")) - Long.parseLong(duration.get("durationPage.onset"));
    // Offset minus onset must be exactly the 300 ms duration.
    assertEquals(300, shown);
    // Each page ends no later than the next page starts.
    assertTrue(Long.parseLong(key.get("keyPage.end")) <= Long.parseLong(click.get("clickPage.start")));
    assertTrue(Long.parseLong(click.get("clickPage.end")) <= Long.parseLong(duration.get("durationPage.start")));

    assertTrue(tmpWhileRunning.contains("<pair>keyPage.endType,KEYPRESSED</pair>"), tmpWhileRunning);
    assertTrue(tmpWhileRunning.contains("<pair>clickPage.selected,target</pair>"), tmpWhileRunning);
  }

  @Test
  void ctrlShiftAltEndsTheRunAndSavesWhatWasDone() throws Exception {
    List<Map<String, String>> rows = run("quit", e -> {
      e.flow.addPage(new Page("first", e, null) {
        @Override
        public void load() throws Exception {
          addControl(text("text", "first"));
          setDuration(100);
        }
      });
      e.flow.addPage(new Page("second", e, null) {
        @Override
        public void load() throws Exception {
          addControl(text("text", "second"));
          setKeyboard("{SPACE}");
        }

        @Override
        public void frameFunc() {
          if (getFrameCount() == 3) {
            // Ctrl, Shift and Alt with Q on the third frame end the run. Only the first page's row
            // is saved, and the third page's load fails the test if it is ever reached.
            press(GLFW_KEY_Q, GLFW_MOD_CONTROL | GLFW_MOD_SHIFT | GLFW_MOD_ALT);
          }
        }
      });
      e.flow.addPage(new Page("third", e, null) {
        @Override
        public void load() throws Exception {
          fail("the run goes on after Ctrl+Shift+Alt");
        }
      });
    }, "subject", "3");
    assertEquals(1, rows.size());
    assertEquals("DURATION", rows.get(0).get("first.endType"));
    assertFalse(rows.get(0).containsKey("second.endType"));
  }

  @Test
  void aDelayedMouseTakesClicksFromItsStartOn() throws Exception {
    Map<String, String> row = run("delayedMouse", e -> e.flow.addPage(new Page("late", e, null) {
      @Override
      public void load() throws Exception {
        addControl(text("text", "Click"));
        setMouseDownEnabled(true);
        setMouseDownStart(200);
        setDuration(2000);
      }

      @Override
      public void frameFunc() {
        // Clicks on every frame, including the frames before the mouse starts at 200 ms.
        click(2, 2);
      }
    })).get(0);
    assertEquals("MOUSECLICKED", row.get("late.endType"));
    // An rt of at least 200 shows that the earlier clicks were not taken.
    assertTrue(Long.parseLong(row.get("late.rt")) >= 200, row.get("late.rt"));
  }
}
