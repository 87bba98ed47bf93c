/*
 * Runs an experiment inside a test and returns its result rows. run() sets the static user data
 * and event state and builds a TestExperiment whose createExperiment() calls the given Create
 * callback to add pages. It then sets the experiment up, starts it, and parses the result file
 * that Results names. The helpers feed key presses and clicks into Events as press/release pairs,
 * search AWT containers, write stimulus files and build text controls in the shared font.
 * UserData.userData, Events.experimentFinished and last are static and are overwritten on each
 * run, so runs must not overlap.
 */
package cyvavo.engine;

import cyvavo.engine.controls.TextControl;
import cyvavo.engine.graphics.FontPreload;
import cyvavo.engine.userdata.UserData;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.lwjgl.glfw.GLFW.*;

/**
 * An experiment as a test joins it: the window under Xvfb, input handed in through Events as
 * GLFW's callbacks do, and exit() kept from ending the test JVM.
 */
public class TestExperiment extends ExperimentBuild {
  /**
   * preloadFonts() registers only this family, and text() and the tests draw with it.
   */
  public static final String FONT = "DejaVu Sans";

  public interface Create {
    void run(TestExperiment experiment) throws Exception;
  }

  final Create create;
  /** The experiment that run() ran last. */
  public static TestExperiment last;

  public TestExperiment(Create create) {
    this.create = create;
  }

  @Override
  public void createExperiment() throws Exception {
    create.run(this);
  }

  @Override
  public void preloadFonts() throws Exception {
    FontPreload fonts = new FontPreload();
    fonts.addFont(FONT);
    graphics.preloadFonts(fonts);
  }

  @Override
  public void exit() {
  }

  /**
   * Runs without the user-data dialog, with the given user data, and returns the .edr rows.
   */
  public static List<Map<String, String>> run(String name, Create create, String... userData) throws Exception {
    LinkedHashMap<String, String> data = new LinkedHashMap<>();
    // Arguments are read as key, value pairs, and a trailing odd argument is dropped:
    // ("a","1","b") stores only a=1.
    for (int i = 0; i + 1 < userData.length; i += 2) {
      data.put(userData[i], userData[i + 1]);
    }
    // Assigned before setup(), so the experiment sees these values from the start.
    UserData.userData = data;
    // The flag is static, so without this reset it would carry over from the previous run.
    Events.experimentFinished = false;
    truncateListsToValue = -1;
    TestExperiment experiment = new TestExperiment(create);
    // Recorded before setup, so tests can reach the running experiment through last.
    last = experiment;
    experiment.setup(experiment, name, null);
    experiment.results.addUserInfo(data);
    experiment.startExperiment();
    // Read only after startExperiment() returns, so the file holds the rows of every page.
    return rows(Results.getResultPath());
  }

  public static List<Map<String, String>> rows(String path) throws Exception {
    List<String> lines = Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
    // The limit of -1 keeps trailing empty cells, so a line ending in tabs still has one cell per
    // header. The first line is taken as the header.
    String[] headers = lines.get(0).split("\t", -1);
    List<Map<String, String>> rows = new ArrayList<>();
    for (String line : lines.subList(1, lines.size())) {
      String[] cells = line.split("\t", -1);
      Map<String, String> row = new LinkedHashMap<>();
      for (int i = 0; i < headers.length; i++) {
        // Short lines are padded with empty strings, and cells beyond the header count are
        // dropped.
        row.put(headers[i], i < cells.length ? cells[i] : "");
      }
      rows.add(row);
    }
    return rows;
  }

  public static void writeStimulus(String name, String content) throws Exception {
    Path path = Paths.get("stimuli", name);
    // Creates stimuli, and any subdirectory in the name, before writing. An existing file is
    // overwritten.
    Files.createDirectories(path.getParent());
    Files.write(path, content.getBytes(StandardCharsets.UTF_8));
  }

  /** Reads, then removes, the screenshot that graphics.setScreenShot() wrote during the last run. */
  public static BufferedImage screenShot() throws Exception {
    File file = new File("stimuli/screenShot.png");
    BufferedImage image = ImageIO.read(file);
    // Deleted after reading, so a later test cannot pick up a stale image.
    file.delete();
    return image;
  }

  public static void press(int key) {
    press(key, 0);
  }

  public static void press(int key, int mods) {
    // Queues a press and then a release with scancode 0, in the order GLFW's key callback would
    // deliver them.
    Events.appendKey(key, 0, GLFW_PRESS, mods);
    Events.appendKey(key, 0, GLFW_RELEASE, mods);
  }

  public static void click(double x, double y) {
    Events.appendMouseButton(x, y, GLFW_MOUSE_BUTTON_LEFT, GLFW_PRESS, 0);
    Events.appendMouseButton(x, y, GLFW_MOUSE_BUTTON_LEFT, GLFW_RELEASE, 0);
  }

  /** The first component of the given type inside the container, searched depth first. */
  public static <T> T find(Container container, Class<T> type) {
    // A component is checked first and then searched into before its siblings. The method returns
    // null when nothing matches.
    for (Component component : container.getComponents()) {
      if (type.isInstance(component)) {
        return type.cast(component);
      }
      if (component instanceof Container) {
        T found = find((Container) component, type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  public static TextControl text(String name, String content) throws Exception {
    TextControl text = new TextControl(name);
    text.setText(content);
    text.setFont(FONT, Font.PLAIN, 24);
    text.setWidth(0.8);
    return text;
  }
}
