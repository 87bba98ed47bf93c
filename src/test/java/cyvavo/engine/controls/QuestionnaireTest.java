/*
 * Drives the questionnaire controls (text input, selection, rating, slider, drop-down and
 * multi-selection) through whole one-page experiments and checks the values written to the result
 * rows. runPage() wraps a load callback and a per-frame callback into an anonymous Page, which
 * TestExperiment.run executes. The frame callbacks queue key presses and clicks at chosen frame
 * counts, so the page handles them while it runs. Clicks aim at the centre of a control's
 * rectangle. Values read inside callbacks are stored in arrays so they can be asserted after the
 * run returns.
 */
package cyvavo.engine.controls;

import cyvavo.engine.Events;
import cyvavo.engine.TestExperiment;
import cyvavo.engine.utils.RectangleD;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static cyvavo.engine.TestExperiment.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.glfw.GLFW.*;

class QuestionnaireTest {
  /**
   * Used for question, answer and rating text, in the same family that TestExperiment preloads.
   */
  static final Font FONT_24 = new Font(FONT, Font.PLAIN, 24);

  static void clickCentre(BaseControl control) {
    RectangleD r = control.getRect();
    // Half the width and height locate the centre: a rectangle at x 100 with width 50 is clicked
    // at x 125.
    click(r.x + r.width / 2, r.y + r.height / 2);
  }

  /** Moves the pointer there too, as the drop-down follows it between clicks. */
  static void pointAndClick(BaseControl control) {
    RectangleD r = control.getRect();
    glfwSetCursorPos(glfwGetCurrentContext(), r.x + r.width / 2, r.y + r.height / 2);
    clickCentre(control);
  }

  interface PageBody {
    void load(Page page) throws Exception;
  }

  interface FrameBody {
    void frame(Page page, int frame) throws Exception;
  }

  /**
   * userData passes through to run() as key/value pairs. The page takes the experiment's name, so
   * result columns start with it, as in input.name.textInput.
   */
  static List<Map<String, String>> runPage(String name, PageBody load, FrameBody frame, String... userData) throws Exception {
    return run(name, e -> e.flow.addPage(new Page(name, e, null) {
      @Override
      public void load() throws Exception {
        load.load(this);
      }

      @Override
      public void frameFunc() throws Exception {
        // The frame body runs on every frame, and the tests branch on the count to act at a fixed
        // frame.
        frame.frame(this, getFrameCount());
      }
    }), userData);
  }

  @Test
  void textInputTakesTypingBackspaceAndItsEndKey() throws Exception {
    Map<String, String> row = runPage("input", p -> {
      TextInputControl input = new TextInputControl("name");
      input.setQuestion("Name?");
      input.setQuestionFont(FONT_24);
      input.setFont(FONT, Font.PLAIN, 24);
      input.setEndKey("{ENTER}");
      input.setX(0.1);
      input.setY(0.5);
      input.setWidth(0.8);
      p.addControl(input);
      // {ANY} lets every key reach the page, while setKeyboardCanEndPage(false) keeps keys from
      // ending it. Only the input's end key then ends the page, logged as endType USER.
      p.setKeyboard("{ANY}");
      p.setKeyboardCanEndPage(false);
    }, (p, frame) -> {
      if (frame == 3) {
        // All keys are queued in one frame. h, i and x are typed, Backspace removes x, and Enter
        // ends the page, so textInput is "hi" while textInputFull logs every key.
        for (int key : new int[] {GLFW_KEY_H, GLFW_KEY_I, GLFW_KEY_X, GLFW_KEY_BACKSPACE, GLFW_KEY_ENTER}) {
          press(key);
        }
      }
    }).get(0);
    assertEquals("hi", row.get("input.name.textInput"));
    assertEquals("hix{BACKSPACE}{ENTER}", row.get("input.name.textInputFull"));
    assertEquals("USER", row.get("input.endType"));
  }

  /** Counts the pixels of area a that differ clearly (beyond anti-aliasing) from those at the same place in b. */
  static int differentPixels(BufferedImage image, RectangleD a, RectangleD b) {
    int count = 0;
    for (int x = 0; x < Math.min(a.width, b.width); x++) {
      for (int y = 0; y < Math.min(a.height, b.height); y++) {
        int first = image.getRGB((int) a.x + x, (int) a.y + y) & 0xFF;
        int second = image.getRGB((int) b.x + x, (int) b.y + y) & 0xFF;
        if (Math.abs(first - second) > 100) {
          count++;
        }
      }
    }
    return count;
  }

  @Test
  void twoTextInputsShowTheirOwnQuestionsAndKeepTheirAnswers() throws Exception {
    RectangleD[] questions = new RectangleD[2];
    Map<String, String> row = runPage("inputs", p -> {
      for (String name : new String[] {"name", "town"}) {
        TextInputControl input = new TextInputControl(name);
        input.setQuestion(name.equals("name") ? "Name?" : "Town?");
        input.setQuestionFont(FONT_24);
        input.setFont(FONT, Font.PLAIN, 24);
        input.setEndKey("{ENTER}");
        input.setX(0.5);
        // Different Y values keep the two fields apart, so their question areas can be compared in
        // one screenshot.
        input.setY(name.equals("name") ? 200 : 400);
        input.setWidth(0.8);
        p.addControl(input);
      }
      p.setBackColor(Color.WHITE);
      p.setKeyboard("{ANY}");
      p.setKeyboardCanEndPage(false);
    }, (p, frame) -> {
      if (frame == 3) {
        press(GLFW_KEY_O);
        press(GLFW_KEY_K);
      }
      if (frame == 6) {
        // The question rectangles are captured at frame 6, after the typing at frame 3. The page
        // is marked for redraw before the screenshot is requested.
        questions[0] = ((TextInputControl) p.getControl("name")).quest1.getRect();
        questions[1] = ((TextInputControl) p.getControl("town")).quest1.getRect();
        p.setInvalidate(true);
        BaseControl.graphics.setScreenShot();
      }
      if (frame == 9) {
        // Enter ends the page; both fields must then hold "ok", so each input received the typed
        // keys.
        press(GLFW_KEY_ENTER);
      }
    }).get(0);
    assertEquals("ok", row.get("inputs.name.textInput"));
    assertEquals("ok", row.get("inputs.town.textInput"));
    BufferedImage image = screenShot();
    // More than 20 strongly differing pixels shows that the two question texts differ; identical
    // questions would give about none.
    assertTrue(differentPixels(image, questions[0], questions[1]) > 20, "both fields show one question");
  }

  static SelectionControl selection(String name, SelectionControl.Type type) throws Exception {
    SelectionControl selection = new SelectionControl(name);
    selection.setType(type);
    selection.setQuestion("Pick");
    selection.setQuestionFont(FONT_24);
    selection.setAnswersFont(FONT_24);
    selection.setAnswers("a,b,c");
    selection.setX(0.1);
    selection.setY(0.6);
    selection.setWidth(0.8);
    return selection;
  }

  @Test
  void radioButtonClickEndsThePageWithItsAnswer() throws Exception {
    Map<String, String> row = runPage("radio", p -> {
      p.addControl(selection("sel", SelectionControl.Type.RADIOBUTTON));
      p.setMouseDownEnabled(true);
      p.setValidClicksOnly(true);
    }, (p, frame) -> {
      if (frame == 3) {
        // Clicks the second of the answers a, b and c. The result stores the choice 1-based, as
        // "2".
        clickCentre(((SelectionControl) p.getControl("sel")).graphicsControl[1]);
      }
    }).get(0);
    assertEquals("MOUSECLICKED", row.get("radio.endType"));
    assertEquals("sel", row.get("radio.selected"));
    assertEquals("2", row.get("radio.sel.selection"));
  }

  @Test
  void centredCirclesAreCentredUnderTheirLabels() throws Exception {
    RectangleD[][] placed = new RectangleD[3][];
    runPage("centred", p -> {
      SelectionControl sel = selection("sel", SelectionControl.Type.RADIOBUTTON);
      sel.setDirection(SelectionControl.Direction.HORIZONTAL);
      sel.setAnswersLabelPos(SelectionControl.LabelPos.ABOVE);
      sel.setXAlign(BaseControl.XAlign.CENTER);
      sel.setX(0.5);
      p.addControl(sel);
      // The short duration ends the page on its own. Rectangles are recorded on every frame, so
      // placed holds the layout of the last frame.
      p.setDuration(100);
    }, (p, frame) -> {
      SelectionControl sel = (SelectionControl) p.getControl("sel");
      for (int i = 0; i < 3; i++) {
        placed[i] = new RectangleD[] {sel.graphicsControl[i].getRect(), sel.answerControl[i].getRect()};
      }
    });
    double left = placed[0][0].x;
    // The row spans from the left edge of the first circle to the right edge of the third, and its
    // midpoint must lie within 1 of the window centre.
    double right = placed[2][0].x + placed[2][0].width;
    assertEquals(BaseControl.windowWidth / 2.0, (left + right) / 2, 1, "row centre");
    for (RectangleD[] answer : placed) {
      // Each label's horizontal centre must match its circle's centre within 1.
      assertEquals(answer[0].x + answer[0].width / 2, answer[1].x + answer[1].width / 2, 1, "label over its circle");
    }
  }

  @Test
  void checkBoxesToggleAndKeepEveryAnswer() throws Exception {
    Map<String, String> row = runPage("check", p -> {
      p.addControl(selection("sel", SelectionControl.Type.CHECKBOX));
      p.setMouseDownEnabled(true);
      p.setValidClicksOnly(true);
      p.setMouseCanEndPage(false);
      p.setKeyboard("{SPACE}");
    }, (p, frame) -> {
      SelectionControl sel = (SelectionControl) p.getControl("sel");
      p.clearMouse();
      // Answer 1 is clicked at frames 3, 5 and 9, toggling on, off and on again. Answer 3 is
      // clicked once at frame 7, so the selection logs "1,3", 1-based.
      if (frame == 3 || frame == 5 || frame == 9) {
        clickCentre(sel.graphicsControl[0]);
      }
      if (frame == 7) {
        clickCentre(sel.graphicsControl[2]);
      }
      if (frame == 12) {
        // Space is the only input that can end this page, because mouse clicks are kept from
        // ending it.
        press(GLFW_KEY_SPACE);
      }
    }).get(0);
    assertEquals("KEYPRESSED", row.get("check.endType"));
    assertEquals("1,3", row.get("check.sel.selection"));
  }

  @Test
  void ratingClickEndsThePageWithItsAnswer() throws Exception {
    Object[] answer = new Object[2];
    Map<String, String> row = runPage("rating", p -> {
      RatingControl rating = new RatingControl("rate");
      rating.setQuestion("How much?");
      rating.setQuestionFont(FONT_24);
      rating.setRatingFont(FONT_24);
      rating.setAnswersFont(FONT_24);
      rating.setRatingLeft("little");
      rating.setRatingRight("much");
      // The answers are pipe-separated. Index 3 is the fourth answer, "4", which is both its text
      // and the logged rating.
      rating.setAnswers("1|2|3|4|5");
      rating.setAnswersForeColor(Color.BLUE);
      rating.setX(0.1);
      rating.setY(0.5);
      rating.setWidth(0.8);
      p.addControl(rating);
      p.setMouseDownEnabled(true);
      p.setValidClicksOnly(true);
    }, (p, frame) -> {
      if (frame == 3) {
        RatingControl rating = (RatingControl) p.getControl("rate");
        // Read inside the frame callback while the page exists, and kept in answer for the checks
        // after run() returns.
        answer[0] = rating.answerControl[3].getOrigText();
        answer[1] = rating.answerControl[3].getForeColor();
        clickCentre(rating.graphicsControl[3]);
      }
    }).get(0);
    assertEquals("MOUSECLICKED", row.get("rating.endType"));
    assertEquals("4", row.get("rating.rate.rating"));
    assertEquals("4", answer[0], "the answer given to setAnswers");
    assertEquals(Color.BLUE, answer[1]);
  }

  @Test
  void sliderFollowsTheDraggedMouse() throws Exception {
    Map<String, String> row = runPage("slider", p -> {
      SliderControl slider = new SliderControl("slide");
      slider.setQuestion("Where?");
      slider.setQuestionFont(FONT_24);
      slider.setLabelFont(FONT_24);
      slider.setX(0.1);
      slider.setY(0.5);
      slider.setWidth(0.8);
      slider.setHeight(20);
      slider.setPos(0.5);
      p.addControl(slider);
      p.setMouseDownEnabled(true);
      p.setMouseCanEndPage(false);
      p.setKeyboard("{SPACE}");
    }, (p, frame) -> {
      SliderControl slider = (SliderControl) p.getControl("slide");
      if (frame == 3) {
        RectangleD r = slider.getRect();
        // Moves to a quarter of the slider's width at its vertical middle, which should yield a
        // position of 0.25.
        Events.appendMouseMove(r.x + r.width * 0.25, r.y + r.height / 2, true);
      }
      // Once the slider reports a selection, the move is cleared so it is not applied again, and
      // Space ends the page.
      if (slider.checkSelection(p.getEvents())) {
        p.getEvents().clearMouseMove();
        press(GLFW_KEY_SPACE);
      }
    }).get(0);
    assertEquals(0.25, Double.parseDouble(row.get("slider.slide.slider")), 0.01);
  }

  @Test
  void dropDownTakesTheClickedItemAndAnUnansweredOneStoresNone() throws Exception {
    Object[] set = new Object[2];
    List<Map<String, String>> rows = run("drop", e -> {
      // Two pages share one body, and only the page named answered gets clicks. The other page
      // shows what is stored when nothing is chosen: index -2 and an empty item.
      for (String name : new String[] {"unanswered", "answered"}) {
        e.flow.addPage(new Page(name, e, null) {
          @Override
          public void load() throws Exception {
            DropDownControl drop = new DropDownControl("list");
            drop.setQuestion("Colour?");
            drop.setQuestionFont(FONT_24);
            drop.setListFont(FONT_24);
            drop.setList("red|green|blue");
            drop.setX(0.1);
            drop.setY(0.3);
            drop.setWidth(0.5);
            drop.setHeight(0.5);
            addControl(drop);
            setMouseDownEnabled(true);
            setMouseCanEndPage(false);
            setKeyboard("{SPACE}");
          }

          @Override
          public void frameFunc() throws Exception {
            DropDownControl drop = (DropDownControl) getControl("list");
            if (getFrameCount() == 3 && getName().equals("answered")) {
              // The click on listControls[0] at frame 3 opens the list. The click at frame 6 on
              // listControls[3] picks blue, which is logged as selectedIndex 2.
              pointAndClick(drop.listControls[0]);
            }
            if (getFrameCount() == 6 && getName().equals("answered")) {
              pointAndClick(drop.listControls[3]);
            }
            if (drop.checkSelection(getEvents())) {
              setInvalidate(true);
            }
            if (getFrameCount() == 9) {
              // The logged selectedIndex stays 2 on the answered page and -2 on the other. So
              // setting 3 here shows only in what getItemsIndex() returns straight after.
              drop.setItemsIndex(3);
              set[0] = drop.getItemsIndex();
              set[1] = drop.getQuestionEval();
              press(GLFW_KEY_SPACE);
            }
          }
        });
      }
    });
    assertEquals("-2", rows.get(0).get("unanswered.list.dropDown.selectedIndex"));
    assertEquals("", rows.get(0).get("unanswered.list.dropDown.selectedItem"));
    assertEquals("2", rows.get(1).get("answered.list.dropDown.selectedIndex"));
    assertEquals("blue", rows.get(1).get("answered.list.dropDown.selectedItem"));
    assertEquals(3, set[0]);
    assertEquals("Colour?", set[1]);
  }

  @Test
  void multiSelectionEndsOnlyThroughItsEnabledSubmitButton() throws Exception {
    Map<String, String> row = runPage("multi", p -> {
      MultiSelectionControl multi = new MultiSelectionControl("multi");
      multi.setPageParent(p);
      multi.setType("radiobutton");
      multi.setCount("3");
      multi.setFeedback("0");
      multi.setQuestion("Pick one");
      multi.setQuestionFont(FONT_24);
      multi.selection_setAnswers("answer");  // the answers are the variables answer1 to answer3
      multi.selection_setAnswersFont(FONT_24);
      multi.selection_setAnswersForeColor(Color.BLACK);
      multi.selection_setDirection(SelectionControl.Direction.VERTICAL);
      multi.selection_setHorizAlign(TextControl.HorizAlign.LEFT);
      multi.selection_setSelRadius(10);
      multi.selection_setAnswersOffsetY(40);
      multi.selection_setSelBackColor(Color.WHITE);
      multi.selection_setSelectedBackColor(Color.BLACK);
      multi.selection_setSelLineWidth(1);
      multi.selection_setSelLineColor(Color.BLACK);
      multi.selection_setX(0.1);
      multi.selection_setY(0.5);
      multi.selection_setWidth(0.8);
      multi.button_setText("Submit");
      multi.button_setFont(FONT_24);
      multi.button_setX(0.5);
      multi.button_setY(0.8);
      multi.button_setWidth(200);
      multi.button_setHeight(50);
      p.addControl(multi);
      p.setMouseDownEnabled(true);
      p.setValidClicksOnly(true);
    }, (p, frame) -> {
      MultiSelectionControl multi = (MultiSelectionControl) p.getControl("multi");
      multi.frame();
      if (frame == 3) {
        // Nothing is selected at frame 3, so this click on the disabled submit button must not end
        // the page. Frame 6 checks that the status is still FRAME.
        clickCentre(multi.buttonSubmit1);
      }
      if (frame == 6) {
        assertEquals(Page.Status.FRAME, p.getStatus(), "the disabled submit button ended the page");
        p.clearMouse();
        // Picks the third answer. Its 1-based index, "3", is what selection1 logs after the submit
        // click at frame 9.
        clickCentre(multi.selection1.graphicsControl[2]);
      }
      if (frame == 9) {
        clickCentre(multi.buttonSubmit1);
      }
    }, "answer1", "red", "answer2", "green", "answer3", "blue").get(0);
    assertEquals("MOUSECLICKED", row.get("multi.endType"));
    assertEquals("3", row.get("multi.multi.selection1"));
  }

  @Test
  void multiSelectionTextInputWithoutSubmitButtonTakesTyping() throws Exception {
    Map<String, String> row = runPage("multiInput", p -> {
      MultiSelectionControl multi = new MultiSelectionControl("multi");
      multi.setPageParent(p);
      multi.setType("textinput");
      multi.setCount("1");
      multi.setFeedback("0");
      multi.setQuestion("Name?");
      multi.setQuestionFont(FONT_24);
      multi.textInput_setFont(FONT_24);
      multi.textInput_setEndKey("{ENTER}");
      multi.textInput_setX(0.1);
      multi.textInput_setY(0.5);
      multi.textInput_setWidth(0.8);
      // An empty button text leaves no submit button, so the Enter end key ends the page with
      // endType USER.
      multi.button_setText("");
      p.addControl(multi);
      p.setKeyboard("{ANY}");
      p.setKeyboardCanEndPage(false);
    }, (p, frame) -> {
      ((MultiSelectionControl) p.getControl("multi")).frame();
      if (frame == 3) {
        press(GLFW_KEY_O);
        press(GLFW_KEY_K);
      }
      if (frame == 6) {
        press(GLFW_KEY_ENTER);
      }
    }).get(0);
    assertEquals("USER", row.get("multiInput.endType"));
    // Any column holding "ok" is accepted, because the inner input's column name is not asserted.
    assertTrue(row.containsValue("ok"), row.toString());
  }

  @Test
  void blankSliderValuesLeaveTheFeedbackDelay() throws Exception {
    MultiSelectionControl multi = new MultiSelectionControl("multi");
    multi.setFeedbackEval("500");
    // Blank and whitespace-only strings for slider position, min and max must leave the feedback
    // delay of 500, set just before, unchanged.
    multi.sliderSetPosEval("");
    multi.sliderSetMinEval(" ");
    multi.sliderSetMaxEval("");
    assertEquals(500, multi.getFeedback());
  }
}
