/*
 * Runs UserList scenarios through TestExperiment.run and checks the result rows. The scenarios
 * cover list files and bracket substitution, random order, nested lists with option pages, jumps,
 * truncation for a high subject number, the selected control and going back into a list. page,
 * list and column are shared with CodeTest. page makes a text page with a duration of 1 that runs
 * a given step in its load. list makes a self-parented list that loads a stimulus file in a given
 * order. column collects one key from every row.
 */
package cyvavo.engine;

import cyvavo.engine.controls.Page;
import cyvavo.engine.controls.TextControl;
import cyvavo.engine.controls.UserList;
import cyvavo.engine.utils.Table;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static cyvavo.engine.TestExperiment.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.glfw.GLFW.*;

class ListTest {

  /**
   * Lets a test run its own step, such as a jump, inside the page's load with the page at hand.
   */
  interface Load {
    void run(Page page) throws Exception;
  }

  /** A page that shows its text for a moment, after running the given load step. */
  static Page page(TestExperiment e, UserList list, String name, String text, Load load) {
    return new Page(name, e, list) {
      @Override
      public void load() throws Exception {
        addControl(text("text", text));
        setDuration(1);
        // The step runs after the control and duration are set, so a jump it makes comes last.
        load.run(this);
      }
    };
  }

  static UserList list(TestExperiment e, UserList parent, String name, String file, UserList.Randomization order) {
    UserList list = new UserList(name, e, parent) {
      @Override
      public void initFunc() throws Exception {
        setRandomization(order);
        loadList(file);
      }
    };
    list.setListParent(list);
    return list;
  }

  static List<String> column(List<Map<String, String>> rows, String key) {
    List<String> values = new ArrayList<>();
    for (Map<String, String> row : rows) {
      // A row without the key adds null, which the jump test relies on for p2.
      values.add(row.get(key));
    }
    return values;
  }

  @Test
  void listFileRowsBecomeTrialsWithSubstitutedText() throws Exception {
    // A UTF-8 byte order mark is put in front, and the header must still read "word", as
    // trials.word shows.
    byte[] bom = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
    // The file holds a quoted field with a comma, a blank line, a value led by a backtick, a row
    // of empty fields and a plain row. The blank line and the empty row give no trials.
    String content = "word,note\n"
        + "red,\"one,two\"\n"
        + "\n"
        + "green,` padded\n"
        + ",\n"
        + "blue,plain\n";
    Files.createDirectories(Paths.get("stimuli"));
    Files.write(Paths.get("stimuli/words.csv"), concat(bom, content.getBytes(StandardCharsets.UTF_8)));

    List<Map<String, String>> rows = run("list", e -> {
      UserList trials = new UserList("trials", e, null) {
        @Override
        public void initFunc() throws Exception {
          loadList("words.csv", Table.Delimiter.CSV);
          // Adds one row after the file's rows, built from [column:value] pairs.
          appendRow("[word:zebra][note:striped]");
        }
      };
      trials.setListParent(trials);
      // [subject] comes from the user data given to run, and [\\word] stays as the literal text
      // [word].
      trials.add(page(e, trials, "trial", "[word] [subject] [\\word]", p -> { }));
      trials.add(page(e, trials, "note", "[note]", p -> { }));
      e.flow.addList(trials);
    }, "subject", "7");

    assertEquals(4, rows.size());
    assertEquals(Arrays.asList("1", "2", "3", "4"), column(rows, "trials.index"));
    assertEquals(Arrays.asList("red", "green", "blue", "zebra"), column(rows, "trials.word"));
    // The note column keeps the quotes as stored, and the backtick is dropped while the leading
    // space stays. The text control shows the quoted value without quotes.
    assertEquals(Arrays.asList("\"one,two\"", " padded", "plain", "striped"), column(rows, "trials.note"));
    assertEquals(Arrays.asList("red 7 [word]", "green 7 [word]", "blue 7 [word]", "zebra 7 [word]"),
        column(rows, "trials.trial.text.text"));
    assertEquals(Arrays.asList("one,two", " padded", "plain", "striped"), column(rows, "trials.note.text.text"));
    assertEquals("words.csv", rows.get(0).get("trials.fileName"));
  }

  static byte[] concat(byte[] a, byte[] b) {
    byte[] result = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, result, a.length, b.length);
    return result;
  }

  @Test
  void randomListShowsEveryRowOnce() throws Exception {
    StringBuilder content = new StringBuilder("n\n");
    List<String> numbers = new ArrayList<>();
    for (int i = 1; i <= 8; i++) {
      content.append(i).append('\n');
      numbers.add(String.valueOf(i));
    }
    writeStimulus("numbers.txt", content.toString());
    List<Map<String, String>> rows = run("random", e -> {
      UserList trials = list(e, null, "trials", "numbers.txt", UserList.Randomization.RANDOM);
      trials.add(page(e, trials, "trial", "[n]", p -> { }));
      e.flow.addList(trials);
    });
    List<String> shown = column(rows, "trials.n");
    // Fails only if the shuffle gives back 1 to 8 in order: with a uniform shuffle, a chance of
    // one in 8! = 40320.
    assertNotEquals(numbers, shown);
    List<String> sorted = new ArrayList<>(shown);
    sorted.sort(null);
    assertEquals(numbers, sorted);
    // index counts positions 1 to 8 whatever order the rows are shown in.
    assertEquals(numbers, column(rows, "trials.index"));
  }

  @Test
  void nestedListRowsCarryTheParentIndexAndOptionPagesShowOnTheirTrials() throws Exception {
    writeStimulus("outer.txt", "block\nA\nB\n");
    writeStimulus("inner.txt", "item\nx\ny\n");
    List<Map<String, String>> rows = run("nested", e -> {
      UserList outer = list(e, null, "outer", "outer.txt", UserList.Randomization.SEQUENTIAL);
      // With this option string, cue appears only on the second outer trial, as the asserts on
      // outer.cue.text.text show.
      outer.setOptionPages("[cue, 0, (1)]");
      outer.add(page(e, outer, "cue", "cue [block]", p -> { }));
      UserList inner = list(e, outer, "inner", "inner.txt", UserList.Randomization.SEQUENTIAL);
      inner.add(page(e, inner, "trial", "[item]", p -> { }));
      outer.add(inner);
      outer.add(page(e, outer, "pause", "pause", p -> { }));
      e.flow.addList(outer);
    });
    // Outer trial A gives rows for x, y and pause; trial B adds a cue row first, giving 3 + 4 = 7
    // rows.
    assertEquals(Arrays.asList("1", "1", "1", "2", "2", "2", "2"), column(rows, "outer.index"));
    assertEquals(Arrays.asList("1", "2", "", "", "1", "2", ""), column(rows, "outer.inner.index"));
    assertEquals(Arrays.asList("x", "y", "", "", "x", "y", ""), column(rows, "outer.inner.trial.text.text"));
    assertEquals(Arrays.asList("", "", "", "cue B", "", "", ""), column(rows, "outer.cue.text.text"));
    assertEquals(Arrays.asList("", "", "pause", "", "", "", "pause"), column(rows, "outer.pause.text.text"));
  }

  @Test
  void jumpsSkipToANamedPageOrToTheTrialsEnd() throws Exception {
    writeStimulus("jumps.txt", "jump\np3\nend\n");
    List<Map<String, String>> rows = run("jumps", e -> {
      UserList trials = list(e, null, "trials", "jumps.txt", UserList.Randomization.SEQUENTIAL);
      trials.add(page(e, trials, "p1", "p1", p -> {
        if (p.getCurTrialItem("jump").equals("end")) {
          p.jumpToEndTrial();
        } else {
          p.jumpTo(p.getCurTrialItem("jump"));
        }
      }));
      trials.add(page(e, trials, "p2", "p2", p -> { }));
      trials.add(page(e, trials, "p3", "p3", p -> { }));
      // start jumps straight to the list, so skipped is never loaded.
      e.flow.addPage(page(e, null, "start", "start", p -> p.jumpTo("trials")));
      e.flow.addPage(page(e, null, "skipped", "skipped", p -> fail("a jumped-over page was shown")));
      e.flow.addList(trials);
    });
    // start plus two trials. The first trial's p1 jumps to p3, skipping p2; the second jumps to
    // the trial's end.
    assertEquals(3, rows.size());
    assertEquals("start", rows.get(0).get("start.text.text"));
    assertEquals(Arrays.asList("p1", "p1"), column(rows.subList(1, 3), "trials.p1.text.text"));
    assertEquals(Arrays.asList(null, null), column(rows.subList(1, 3), "trials.p2.text.text"));
    // p3 is empty on the second trial because it was skipped within a trial that has a p3 entry.
    // p2 is null because it never ran in any trial.
    assertEquals(Arrays.asList("p3", ""), column(rows.subList(1, 3), "trials.p3.text.text"));
  }

  @Test
  void aSubjectAbove1000TruncatesTheLists() throws Exception {
    writeStimulus("long.txt", "n\n1\n2\n3\n4\n5\n");
    List<Map<String, String>> rows = run("truncated", e -> {
      UserList trials = list(e, null, "trials", "long.txt", UserList.Randomization.SEQUENTIAL);
      trials.add(page(e, trials, "trial", "[n]", p -> { }));
      e.flow.addList(trials);
    }, "subject", "1003");
    assertEquals(Arrays.asList("1", "2"), column(rows, "trials.n"));
  }

  @Test
  void aTrialEndedByAKeyKeepsNoSelectedControlOfAnEarlierTrial() throws Exception {
    writeStimulus("ends.txt", "end\nclick\nkey\n");
    List<Map<String, String>> rows = run("selected", e -> {
      UserList trials = list(e, null, "trials", "ends.txt", UserList.Randomization.SEQUENTIAL);
      trials.add(new Page("trial", e, trials) {
        @Override
        public void load() throws Exception {
          TextControl target = text("target", "[end]");
          target.setValidClick(true);
          addControl(target);
          setMouseDownEnabled(true);
          // Only clicks on a valid control end the page, so the click must hit target.
          setValidClicksOnly(true);
          setKeyboard("{SPACE}");
        }

        @Override
        public void frameFunc() throws Exception {
          // On frame 3, the click trial clicks 5 px inside target's top-left corner, and the other
          // trial presses SPACE.
          if (getFrameCount() == 3 && getCurTrialItem("end").equals("click")) {
            click(getControl("target").getRect().x + 5, getControl("target").getRect().y + 5);
          } else if (getFrameCount() == 3) {
            press(GLFW_KEY_SPACE);
          }
        }
      });
      e.flow.addList(trials);
    });
    assertEquals(Arrays.asList("MOUSECLICKED", "KEYPRESSED"), column(rows, "trials.trial.endType"));
    // The key-ended trial's selected entry is empty instead of repeating target from the clicked
    // trial.
    assertEquals(Arrays.asList("target", ""), column(rows, "trials.trial.selected"));
  }

  @Test
  void goingBackFromThePageAfterAListEntersTheListAgain() throws Exception {
    writeStimulus("back.txt", "n\n1\n2\n");
    // An array, so the anonymous page can flip the flag.
    boolean[] wentBack = {false};
    List<Map<String, String>> rows = run("back", e -> {
      UserList trials = list(e, null, "trials", "back.txt", UserList.Randomization.SEQUENTIAL);
      trials.add(page(e, trials, "trial", "[n]", p -> { }));
      e.flow.addList(trials);
      e.flow.addPage(new Page("after", e, null) {
        @Override
        public void load() throws Exception {
          addControl(text("text", "after"));
          setDuration(100);
        }

        @Override
        public void frameFunc() throws Exception {
          if (!wentBack[0]) {
            wentBack[0] = true;
            // Goes back once from the page after the list, and the list runs its trials again.
            e.flow.prevObject();
          }
        }
      });
    });
    // Rows 1 and 2, then 1 and 2 again, then a row for after with no n. The first visit to after,
    // left by prevObject, leaves no row.
    assertEquals(Arrays.asList("1", "2", "1", "2", ""), column(rows, "trials.n"));
    // The second visit to after ends by its duration.
    assertEquals("DURATION", rows.get(4).get("after.endType"));
  }
}
