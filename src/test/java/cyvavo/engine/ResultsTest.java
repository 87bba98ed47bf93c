/*
 * Checks the results files written after a run that shows a first page and then three picture
 * trials from a sequential list, with subject 5. pictureRun writes two blank 20 by 20 PNG stimuli
 * and a one-column list file before the run. Each test then reads the data back through
 * last.results, the rebuilt EDR, the .tst stimulus count, or the header list printed to standard
 * error.
 */
package cyvavo.engine;

import cyvavo.engine.controls.Page;
import cyvavo.engine.controls.PictureControl;
import cyvavo.engine.controls.UserList;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import static cyvavo.engine.TestExperiment.*;
import static org.junit.jupiter.api.Assertions.*;

class ResultsTest {

  static List<Map<String, String>> pictureRun(String name, TestExperiment.Create before) throws Exception {
    new File("stimuli").mkdirs();
    for (String picture : new String[] {"a.png", "b.png"}) {
      // A new TYPE_INT_RGB image is all black, which is enough for a picture that loads.
      ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", new File("stimuli/" + picture));
    }
    // A header line named picture and three rows, which the trial page reads through the [picture]
    // placeholder.
    writeStimulus("pictures.txt", "picture\na.png\nb.png\na.png\n");
    return run(name, e -> {
      before.run(e);
      e.flow.addPage(ListTest.page(e, null, "first", "first", p -> { }));
      UserList trials = ListTest.list(e, null, "trials", "pictures.txt", UserList.Randomization.SEQUENTIAL);
      trials.add(new Page("trial", e, trials) {
        @Override
        public void load() throws Exception {
          PictureControl picture = new PictureControl("pic");
          picture.setPicture("[picture]");
          addControl(picture);
          // A 1 ms duration ends each trial almost at once.
          setDuration(1);
        }
      });
      e.flow.addList(trials);
    }, "subject", "5");
  }

  @Test
  void tmpRebuildsTheEdrAndResultsAreLookedUpByKey() throws Exception {
    List<Map<String, String>> rows = pictureRun("rebuild", e -> { });
    assertEquals("DURATION", last.results.getResults("first.endType"));
    assertEquals("a.png", last.results.getResults("trials.picture"));
    // Keys are matched with their exact case, so the upper-case page name finds nothing.
    assertNull(last.results.getResults("FIRST.endType"));

    String edr = Results.getResultPath();
    // The EDR is deleted first, so the file that is read back comes only from the .tmp.
    Files.delete(Paths.get(edr));
    last.results.convertTmpToEdr(Results.getResultPathWithoutExt() + ".tmp");
    List<Map<String, String>> rebuilt = rows(edr);
    assertEquals(rows, rebuilt);
    assertEquals("5", rebuilt.get(1).get("subject"));
  }

  @Test
  void usedStimuliAreCounted() throws Exception {
    pictureRun("stimuliCount", e -> { });
    new cyvavo.engine.Test.Test().createUsedStimuli();
    List<String> lines = Files.readAllLines(Paths.get(Results.getResultPathWithoutExt() + ".tst"));
    // The list has a.png twice and b.png once, and the expected counts are 4 and 2.
    assertEquals(Arrays.asList("StimPath\tStimuli\tCount", "a.png\ta.png\t4", "b.png\tb.png\t2"), lines);
  }

  @Test
  void selectedHeadersAreKeptAndSavedHeadersPrinted() throws Exception {
    PrintStream err = System.err;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Standard error is captured to check the printed headers, and the finally block restores it
    // even if the run throws.
    System.setErr(new PrintStream(printed, true));
    try {
      pictureRun("selected", e -> {
        e.setSelectedResultHeaders("head:first.rt,head:trials.picture,head:subject");
        e.setSaveHeaders(true);
      });
    } finally {
      System.setErr(err);
    }
    List<String> lines = Files.readAllLines(Paths.get(Results.getResultPath()));
    // Only the selected headers are written, with subject first. One header line plus four rows,
    // one for the first page and three for the trials, gives 5 lines.
    assertEquals("subject\tfirst.rt\ttrials.picture", lines.get(0));
    assertEquals(5, lines.size());
    // The header list still holds every header, not just the selected ones, and subject is the
    // last of them.
    List<String> headers = Arrays.asList(last.getHeaderList());
    assertTrue(headers.containsAll(Arrays.asList("first.endType", "trials.trial.pic.picture", "subject")));
    assertEquals("subject", headers.get(headers.size() - 1));
    assertTrue(printed.toString().contains(String.join(",", headers)));
  }
}
