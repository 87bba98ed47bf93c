/*
 * Builds and runs a small experiment. main collects a subject number, and a true result from setup
 * starts the run. createExperiment adds three steps to flow in order: an instruction page, a list
 * with one trial page per row of trials.txt, and a closing page. Each page's load sets its
 * controls and how it ends: SPACE, the F or J keys or a mouse click, or a fixed duration.
 * preloadFonts registers FONT, which the text helper gives every text control.
 */
import cyvavo.engine.ExperimentBuild;
import cyvavo.engine.controls.Page;
import cyvavo.engine.controls.PictureControl;
import cyvavo.engine.controls.TextControl;
import cyvavo.engine.controls.UserList;
import cyvavo.engine.graphics.FontPreload;
import cyvavo.engine.userdata.UserData;
import cyvavo.engine.userdata.UserInfoRec;

import java.awt.Color;
import java.awt.Font;
import java.util.LinkedHashMap;

/**
 * Example experiment: an instruction page, one trial per row of stimuli/trials.txt showing its
 * word and picture until F, J or a click, and a closing page. Results go to results/.
 */
public class Example extends ExperimentBuild {

  static final String FONT = "DejaVu Sans";

  public static void main(String[] args) throws Exception {
    Example example = new Example();
    LinkedHashMap<String, UserInfoRec> questions = new LinkedHashMap<>();
    questions.put("subject", new UserInfoRec(UserInfoRec.UserInfoType.Integer, "subject",
        "Subject number", "1", "999", "1"));
    try {
      // Only a true result from setup starts the experiment; a false one exits without running any
      // page.
      if (example.setup(example, "example", new UserData(questions))) {
        example.startExperiment();
      } else {
        example.exit();
      }
    } catch (Exception ex) {
      // Any exception thrown by setup, the run or exit is passed to showError.
      example.showError(ex);
    }
  }

  @Override
  public void preloadFonts() throws Exception {
    FontPreload fonts = new FontPreload();
    fonts.addFont(FONT);
    graphics.preloadFonts(fonts);
  }

  /**
   * Each text control gets the plain 32-point FONT, x 0.5, width 0.9 and the given y, so the three
   * pages share one layout.
   */
  static TextControl text(String name, String content, double y) throws Exception {
    TextControl text = new TextControl(name);
    text.setText(content);
    text.setFont(FONT, Font.PLAIN, 32);
    text.setX(0.5);
    text.setY(y);
    text.setWidth(0.9);
    return text;
  }

  @Override
  public void createExperiment() throws Exception {
    flow.addPage(new Page("instruction", this, null) {
      @Override
      public void load() throws Exception {
        setBackColor(Color.WHITE);
        addControl(text("text", "Press F or J, or click, for each word.\nPress SPACE to start.", 0.5));
        setKeyboard("{SPACE}");
      }
    });

    UserList trials = new UserList("trials", this, null) {
      @Override
      public void initFunc() throws Exception {
        loadList("trials.txt");
      }
    };
    // The list is its own list parent, as ListTest.list also sets it up.
    trials.setListParent(trials);
    trials.add(new Page("trial", this, trials) {
      @Override
      public void load() throws Exception {
        setBackColor(Color.WHITE);
        // Bracketed names are replaced on each trial with that row's value for the column, as
        // ListTest checks for [word].
        addControl(text("word", "[word]", 0.25));
        PictureControl picture = new PictureControl("picture");
        picture.setPicture("[picture]");
        picture.setX(0.5);
        picture.setY(0.6);
        addControl(picture);
        setKeyboard("fj");
        setMouseDownEnabled(true);
      }
    });
    // Steps run in the order they are added, so the list sits between the instruction and goodbye
    // pages.
    flow.addList(trials);

    flow.addPage(new Page("goodbye", this, null) {
      @Override
      public void load() throws Exception {
        setBackColor(Color.WHITE);
        addControl(text("text", "Thank you.", 0.5));
        setDuration(2000);
      }
    });
  }
}
