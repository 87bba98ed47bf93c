/*
 * Checks that a Code object inside a list runs its load once per trial, and that the value it
 * stores with setCurTrialItem lands in that trial's result row. The row also gets an onset for the
 * code but no end type.
 */
package cyvavo.engine;

import cyvavo.engine.controls.Code;
import cyvavo.engine.controls.UserList;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static cyvavo.engine.TestExperiment.*;
import static org.junit.jupiter.api.Assertions.*;

class CodeTest {
  static int loads;

  @Test
  void codePageRunsOnceATrialAndStoresItsItemInTheTrialRow() throws Exception {
    writeStimulus("code.txt", "word\nred\ngreen\n");
    loads = 0;
    List<Map<String, String>> rows = run("code", e -> {
      UserList trials = ListTest.list(e, null, "trials", "code.txt", UserList.Randomization.SEQUENTIAL);
      Code code = new Code("score", e, trials) {
        @Override
        public void load() throws Exception {
          loads++;
          // Stores each word's length: "red" gives 3 and "green" gives 5, read back as
          // trials.length.
          setCurTrialItem("length", String.valueOf(getCurTrialItem("word").length()));
        }
      };
      code.setPageParent(code);
      trials.add(code);
      trials.add(ListTest.page(e, trials, "trial", "[word]", p -> { }));
      e.flow.addList(trials);
    });
    // Two data rows give two loads, one per trial.
    assertEquals(2, loads);
    assertEquals(Arrays.asList("3", "5"), ListTest.column(rows, "trials.length"));
    assertTrue(rows.get(0).containsKey("trials.score.onset"));
    assertFalse(rows.get(0).containsKey("trials.score.endType"));
  }
}
