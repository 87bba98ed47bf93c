/*
 * Provides a horizontal slider whose position pos is a fraction of its width, with a numeric value
 * label over the knob and a question text above that. checkSelection turns mouse-move events into
 * a new pos. getGraphicUpdatedControl maps pos onto minValue..maxValue for the label, then draws
 * the label, the bar and the child question text. init positions that child relative to the slider
 * on every call. The first init also turns on global mouse-move tracking, which cleanup turns off
 * again. The selection counts as valid once a draw sees pos differ from origPos.
 */
package cyvavo.engine.controls;

import cyvavo.engine.Events;
import cyvavo.engine.graphics.FontPreload;
import cyvavo.engine.utils.ColorB;
import cyvavo.engine.utils.RectangleD;

import java.awt.Color;
import java.awt.Font;

public class SliderControl extends BaseControl {

  /**
   * Child text control that shows the question; setParentName places it under this slider's full
   * name, and cleanup removes its block under getFullName() + ".quest1".
   */
  TextControl quest1;
  TextControl.HorizAlign horizAlign = TextControl.HorizAlign.CENTER;
  String question;
  /**
   * Raw question set by setQuestion, while question holds the shown text from setQuestionEval,
   * which init hands to quest1.
   */
  String origQuestion = "";
  Font questFont = new Font("Roboto-Regular", Font.PLAIN, 24);
  Color questForeColor = Color.BLACK;
  Color questBackColor;
  /**
   * Extra gap above the value label: quest1's y is y - labelOffset - questOffsetY, so with y = 400
   * and the defaults it sits at 400 - 30 - 20 = 350.
   */
  int questOffsetY = 20;
  QuestionAlign questAlign = QuestionAlign.CENTER;
  boolean questDrawBackColorNarrow = true;
  int questBackColorMarginH = 5;
  int questBackColorMarginV = 5;
  double yPos;
  /**
   * Fraction along the bar; mouse input keeps it in 0..1, but setPos and setTextEval store any
   * double unchecked.
   */
  double pos = .5;
  Color backColor = Color.DARK_GRAY;
  Color beforeSelectColor = Color.LIGHT_GRAY;
  Color knobColor = Color.BLUE;
  Color knobLineColor = Color.BLACK;
  int knobLineWidth = 3;
  int minValue = 0;
  int maxValue = 100;
  double labelWidth = 100;
  double labelHeight = 30;
  Color labelColor = Color.BLUE;
  Font labelFont = new Font("Arial", Font.PLAIN, 14);
  double labelOffset = 30;
  boolean labelShow = true;

  boolean useValidation = true;
  boolean selectionValid = false;
  /**
   * Reference position that only setPos changes; a draw marks the selection valid as soon as pos
   * differs from it.
   */
  double origPos = 0.5;

  boolean selectionBusy = false;
  /**
   * Set while the mouse moves inside the slider and cleared by any event without mouse movement,
   * so a drag that leaves the bar sideways still pins pos to 0 or 1.
   */
  boolean sliderHit = false;


  public SliderControl(String name) {
    super(ControlType.SLIDER, name);
    x = 0.1;
    y = 0.6;
    w = 0.5;
    h = 40;
    quest1 = new TextControl("quest1");
  }

  @Override
  public void setParentName(String parentName) {
    this.parentName = parentName;
    this.fullName = parentName + "." + name;

    quest1.setParentName(parentName + "." + name);
  }

  /**
   * Pushes the text to quest1 at once as a text block keyed by quest1's full name, so
   * setParentName should already have run.
   */
  public void setQuestionEval(String eval) throws Exception {
    question = eval;
    quest1.setCurText(question);
  }

  public String getOrigQuestion() {
    return origQuestion;
  }

  public void setQuestion(String value) {
    origQuestion = value;
  }

  public void setQuestionFont(Font value) {
    questFont = value;
  }

  /**
   * questFont is replaced before the check, so a missing font still stays set when the exception
   * is thrown.
   */
  public void setQuestionFont(String name, int style, int size) throws Exception {
    questFont = new Font(name, style, size);
    if (!FontPreload.containsFont(questFont.getName()))
      throw new Exception("Can`t find font: " + questFont.getName());
  }

  public void setQuestionForeColor(Color value) {
    questForeColor = value;
  }

  public void setQuestionBackColor(Color value) {
    questBackColor = value;
  }

  public void setQuestionOffsetY(int value) {
    questOffsetY = value;
  }

  public void setQuestionAlign(QuestionAlign value) {
    questAlign = value;
  }

  public void setQuestionDrawBackColorNarrow(boolean value) {
    questDrawBackColorNarrow = value;
  }

  public void setQuestionBackColorMarginHorizVert(int horiz, int vert) {
    questBackColorMarginH = horiz;
    questBackColorMarginV = vert;
  }


  @Override
  public void init(boolean reInit) throws Exception {
    if (reInit) {
      x = cX(xOrig);
      y = cY(yOrig);
      w = cX(wOrig);
      h = cY(hOrig);
    } else {
      Events.mouseMoveEnabled = true;  // monitor mouse movement, but only once on entry
    }

    if (!reInit) {
      quest1.setText(question);
      quest1.setYAlign(BaseControl.YAlign.BOTTOM);
      quest1.setFont(questFont);
      quest1.setForeColor(questForeColor);
      quest1.setBackColor(questBackColor);
      quest1.setDrawBackColorNarrow(questDrawBackColorNarrow);
      quest1.setBackColorMarginHorizVert(questBackColorMarginH, questBackColorMarginV);

      quest1.setHorizAlign(horizAlign);
      quest1.setVertAlign(TextControl.VertAlign.BOTTOM);
      quest1.setValidClick(false);
    }
    switch (questAlign) {
      case LEFT:
        quest1.setX(getLeft());
        quest1.setXAlign(BaseControl.XAlign.LEFT);
        quest1.setHorizAlign(TextControl.HorizAlign.LEFT);
        break;
      case CENTER:
        quest1.setX(getCenterX());
        quest1.setXAlign(BaseControl.XAlign.CENTER);
        quest1.setHorizAlign(TextControl.HorizAlign.CENTER);
        break;
      case RIGHT:
        quest1.setX(getRight());
        quest1.setXAlign(BaseControl.XAlign.RIGHT);
        quest1.setHorizAlign(TextControl.HorizAlign.RIGHT);
        break;
    }

    quest1.setY(y - labelOffset - questOffsetY);
    quest1.setWidth(w);
    quest1.setHeight(0);
    quest1.init(reInit);
  }

  public void setPos(double pos) {
    this.pos = pos;
    origPos = pos;
  }

  public void setBackColor(Color backColor) {
    this.backColor = backColor;
  }

  public void setBeforeSelectColor(Color backColor) {
    this.beforeSelectColor = backColor;
  }

  public void setKnobColor(Color knobColor) {
    this.knobColor = knobColor;
  }

  public void setKnobLineColor(Color knobLineColor) {
    this.knobLineColor = knobLineColor;
  }

  public void setKnobLineWidth(int lineWidth) {
    knobLineWidth = lineWidth;
  }

  public void setMinValue(int minValue) {
    this.minValue = minValue;
  }

  public void setMaxValue(int maxValue) {
    this.maxValue = maxValue;
  }

  public void setLabelShow(boolean show) {
    labelShow = show;
  }

  public void setLabelFont(Font font) {
    labelFont = font;
  }

  public void setLabelFont(String fontName, int fontStyle, int fontSize) {
    labelFont = new Font(fontName, fontStyle, fontSize);
  }

  public void setLabelWidth(double labelWidth) {
    this.labelWidth = labelWidth;
  }

  public void setLabelHeight(double labelHeight) {
    this.labelHeight = labelHeight;
  }

  public void setLabelColor(Color labelColor) {
    this.labelColor = labelColor;
  }

  public void setLabelOffset(double labelOffset) {
    this.labelOffset = labelOffset;
  }

  /**
   * With validation off, any state counts as a valid selection.
   */
  public boolean getSelectionValid() {
    if (useValidation)
      return selectionValid;
    else
      return true;
  }

  public void setUseValidation(boolean useValidation) {
    this.useValidation = useValidation;
  }

  /**
   * Returns the raw fraction, e.g. "0.25", not the mapped label value.
   */
  public String getSelection() {
    return String.valueOf(pos);
  }

  public String getOrigPos() {
    return String.valueOf(origPos);
  }

  public String getTextEval() {
    return String.valueOf(pos);
  }

  /**
   * Changes pos but not origPos, so a restored value that differs from origPos makes the next draw
   * mark the selection valid.
   */
  public void setTextEval(String value) throws Exception {
    try {
      pos = Double.parseDouble(value);
    } catch (Exception ex) {
      throw new Exception("setTextEval:\nCan`t evaluate: " + value);
    }
  }

  @Override
  public void getGraphicUpdatedControl() throws Exception {
    // Example: min 0, max 100, pos 0.237 gives 23.7, rounded to 24, shown as "24".
    String posValue = String.valueOf(Math.round(minValue + (maxValue - minValue) * pos));

    // The label's x follows the knob, and its y sits labelOffset above the bar.
    float labelX = (float) (getAlignedX(false) + w * pos);
    float labelY = (float) (getAlignedY(false) - labelOffset);

    Color curBackColor = backColor;
    // Once set, selectionValid stays true, so moving back to origPos later keeps the normal back
    // color.
    if (selectionValid == true || pos != origPos) {
      selectionValid = true;
    } else {
      curBackColor = beforeSelectColor;
    }

    if (labelShow)
      graphics.drawLabel(posValue, labelX, labelY,
              (float) labelWidth, (float) labelHeight,
              TextControl.HorizAlign.CENTER, TextControl.VertAlign.CENTER,
              labelFont, new ColorB(labelColor));

    graphics.drawSlider((float) pos, (float) getAlignedX(false), (float) getAlignedY(false),
            (float) w, (float) h,
            new ColorB(curBackColor), new ColorB(knobColor),
            new ColorB(knobLineColor), knobLineWidth);

    quest1.getGraphicUpdatedControl();
  }

  /**
   * Returns true only when pos changed. Inside the rectangle (strict bounds), pos = (mouseX -
   * left) / width; with left 100 and width 400, a mouse at 200 gives 0.25. After such a hit,
   * moving left or right of the bar within its vertical band gives 0 or 1. Leaving the band
   * changes nothing.
   */
  public boolean checkSelection(Events events) {
    if (events.getIsMouseMove()) {
      Events.MouseRec mouseRec = events.getMouseMove();
      RectangleD rect = getRect();
      if (mouseRec.xPos > rect.x && mouseRec.xPos < rect.x + rect.width &&
              mouseRec.yPos > rect.y && mouseRec.yPos < rect.y + rect.height) {
        // These locals shadow the fields x and w.
        double x = getAlignedX(false);
        double w = getWidth();
        pos = (mouseRec.xPos - x) / w;
        sliderHit = true;
        return true;
      } else if (sliderHit) {
        if (mouseRec.xPos < rect.x &&
                mouseRec.yPos > rect.y && mouseRec.yPos < rect.y + rect.height) {
          pos = 0;
          return true;
        } else if (mouseRec.xPos > rect.x + rect.width &&
                mouseRec.yPos > rect.y && mouseRec.yPos < rect.y + rect.height) {
          pos = 1.0;
          return true;
        }
      }
    } else {
      sliderHit = false;
    }
    return false;
  }

  @Override
  public void cleanup() {

    // Mouse-move tracking is switched off globally, not just for this control.
    Events.mouseMoveEnabled = false;
    graphics.removeTextBlock(getFullName() + ".quest1");
  }
}
