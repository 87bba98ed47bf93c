/*
 * Builds and drives one composite question control whose evaluated type picks a single child: a
 * text input, a radio-button or checkbox selection, a drop-down list, a rating or a slider, plus
 * an optional submit button. Plain setters only store raw strings and styling. The *Eval methods
 * turn raw strings into typed values, and init(false) then copies everything into the newly
 * created child, while init(true) only re-applies positions and sizes. Each frame, frame() enables
 * the submit button once the child holds an answer. hitTest records a button hit so getControlType
 * and getEnabled answer as a button, and finish ends the page, possibly after a feedback delay.
 */
package cyvavo.engine.controls;

import cyvavo.engine.Events;
import cyvavo.engine.Timing;
import cyvavo.engine.graphics.FontPreload;

import java.awt.Color;
import java.awt.Font;

/**
 * init(false) creates only the child field matching type and, when needed, buttonSubmit1; the
 * other child fields stay null, so every later switch over type touches just the child that init
 * built.
 */
public class MultiSelectionControl extends BaseControl {



  SelectionControl selection1;
  ButtonControl buttonSubmit1;
  DropDownControl dropDown1;
  RatingControl rating1;
  SliderControl slider1;
  TextInputControl textInput1;

  /**
   * Registers the base type MULTI_SELECTION; getControlType can still report BUTTON after hitTest
   * lands on the submit button.
   */
  public MultiSelectionControl(String controlName) {
    super(ControlType.MULTI_SELECTION, controlName);
    setValidClick(true);
  }

  String origQuestion;
  /**
   * Raw question text; init passes it unchanged to the child control of every type.
   */
  public void setQuestion(String value) {origQuestion = value;}
  public String getOrigQuest() {return origQuestion;}
  String question;
  public String getQuestion() {return question;}

  String origAnswer;
  String answerList[];
  /**
   * Joins the evaluated answers into the form the selection child receives in init: each entry in
   * square brackets, separated by commas, e.g. {"Yes","No"} gives "[Yes],[No]". answerList exists
   * only after setCountEval ran for a selection-style type; a slot never filled by setAnswersEval
   * prints as [null], and an empty array gives an empty string.
   */
  public String getAnswersList() {
    String result = "";
    for (int i = 0; i<answerList.length; i++) {
      result += "[" + answerList[i] + "]";
      if (i<answerList.length-1) {
        result += ",";
      }
    }
    return result;
  }
  String answers;
  public String getAnswers() {return answers;}

  String origCount;
  int count;
  /**
   * Stores the raw count only; the number used for sizing is produced later by setCountEval, which
   * takes the string to parse as its own argument.
   */
  public void setCount(String value) throws Exception {origCount = value;}
  /**
   * String.valueOf turns a never-set count into the text "null" rather than returning null.
   */
  public String getOrigCount() {return String.valueOf(origCount);}
  public int getCount() {return count;}

  String origType;
  MultiSelectionType type;
  public String getOrigType() {return String.valueOf(origType);}  
  /**
   * Keeps the raw type text; type itself stays null until setTypeEval parses a value, and init
   * switches on type, so setTypeEval has to run before init.
   */
  public void setType(String value) {origType = value;}
  public MultiSelectionType getType() {return type;}
  public String getTypeOrig() {
    return origType;
  }
  
  String origFeedback;
  public void setFeedback(String value) {origFeedback = value;}
  public String getOrigFeedback() {return origFeedback;}
  /**
   * Evaluated delay read by finish: a value above zero delays the end of the page through
   * Timing.sleepEndPage, zero or below ends it at once.
   */
  int feedback;
  public int getFeedback() {return feedback;}

  String textOrig = "";
  String text;

  //форматирование фона
  Color backColor = null;
  Color foreColor = Color.BLACK;
  TextControl.HorizAlign horizAlign = TextControl.HorizAlign.CENTER;
  TextControl.VertAlign vertAlign = TextControl.VertAlign.CENTER;
  Color borderColor = null;
  int borderWidth = 0;

  //форматирование вопроса
  Font questFont = new Font("Roboto-Regular", Font.PLAIN, 24);
  /**
   * Question styling shared by the children: init copies font, colors and background settings into
   * whichever child it builds, questOffsetY goes to the selection, rating and slider children, and
   * questBorderWidth and questBorderColor reach only the drop-down list.
   */
  Color questForeColor = Color.BLACK;
  int questOffsetY = 20;
  Color questBackColor = null;
  int questBorderWidth = 0;
  Color questBorderColor = Color.BLACK;
  public void setQuestionForeColor(Color value) {questForeColor = value;}
  
  
  public void setQuestionOffsetY(int value) {questOffsetY = value;}
  
  /**
   * Takes the font as given with no lookup in FontPreload, unlike the overload below.
   */
  public void setQuestionFont(Font value) {
    questFont = value;
  }
  /**
   * Builds the font first and only then checks its name against FontPreload, so on failure
   * questFont already holds the new font when the exception is thrown; the other name-based font
   * setters follow the same order.
   */
  public void setQuestionFont(String name, int style, int size) throws Exception {
    questFont = new Font(name, style, size);
    if (!FontPreload.containsFont(questFont.getName())) {
      throw new Exception("Can`t find font: " + questFont.getName());
    }
  }
  
  public void setQuestionBackColor(Color value) {
    this.questBackColor = value;
  }
  
  public void setQuestionBorderWidth(int value) {
    this.questBorderWidth = value;
  }
  
  public void setQuestionBorderColor(Color value) {
    this.questBorderColor = value;
  }

  //narrow background
  boolean questDrawBackColorNarrow = true;
  public void setQuestionDrawBackColorNarrow(boolean value) {
    questDrawBackColorNarrow = value;
  }

  //background margins
  int questBackColorMarginH = 5;
  int questBackColorMarginV = 5;
  /**
   * Horizontal and vertical question background margins, 5 and 5 by default, copied into each
   * child on first init only.
   */
  public void setQuestionBackColorMarginHorizVert(int horiz, int vert) {
    questBackColorMarginH = horiz;
    questBackColorMarginV = vert;
  }



  //OPTION
  double optionX = 0.1;
  /**
   * Placement of the selection child: optionX, optionY and optionW are re-applied on every init
   * call, including init(true), while the alignment fields below are copied only when the child is
   * first created.
   */
  double optionY = 0.2;
  double optionW = 0.75;

  XAlign optionXAlign = XAlign.CENTER;
  YAlign optionYAlign = YAlign.CENTER;
  public void selection_setX(double value) { optionX = value;}
  public void selection_setY(double value) { optionY = value;}
  public void selection_setXAlign(XAlign value) { optionXAlign = value;}
  public void selection_setYAlign(YAlign value) { optionYAlign = value;}
  public void selection_setWidth(double value) { optionW = value;}
  public void selection_setAnswers(String value) {answers = value;}

  /**
   * Answer label styling handed to the selection child in init(false) only; none of these have
   * defaults, so unset fonts and colors reach the child as null and unset offsets as 0.
   */
  Font optionAnswersFont;  
  Color optionAnswersForeColor;
  int optionAnswersOffsetXBefore;
  int optionAnswersOffsetXAfter;
  int optionAnswersOffsetX;
  int optionAnswersOffsetY;
  public void selection_setAnswersFont(Font value) {optionAnswersFont = value;}
  public void selection_setAnswersFont(String name, int style, int size) throws Exception {
    optionAnswersFont = new Font(name, style, size);
    if (!FontPreload.containsFont(optionAnswersFont.getName())) {
      throw new Exception("Can`t find font: " + optionAnswersFont.getName());
    }
  }
  public void selection_setAnswersForeColor(Color value) {optionAnswersForeColor = value;}
  public void selection_setAnswersOffsetXBefore(int value) {optionAnswersOffsetXBefore = value;}
  public void selection_setAnswersOffsetXAfter(int value) {optionAnswersOffsetXAfter = value;}
  public void selection_setAnswersOffsetX(int value) {optionAnswersOffsetX = value;}
  public void selection_setAnswersOffsetY(int value) {optionAnswersOffsetY = value;}

  /**
   * Copied into selection1 on first init; left unset it is passed as null.
   */
  SelectionControl.Direction optionDirection;
  public void selection_setDirection(SelectionControl.Direction value) {optionDirection = value;}
  TextControl.HorizAlign optionHorizAlign;
  public void selection_setHorizAlign(TextControl.HorizAlign value) {
    optionHorizAlign = value;
  }

  /**
   * Selection-mark settings passed to selection1 in init(false): radius, mark background, line
   * width and color, and the background of a selected mark.
   */
  int optionSelRadius;
  Color optionSeColor;
  Color optionSelColor;
  Color optionSelBackColor;

  int optionSelLineWidth;
  Color optionSelLineColor;
  Color optionSelectedBackColor;
  public void selection_setSelRadius(int value) {optionSelRadius = value;}
  public void selection_setSelBackColor(Color value) {optionSelBackColor = value;}
  public void selection_setSelLineWidth(int value) {optionSelLineWidth = value;}
  public void selection_setSelLineColor(Color value) {optionSelLineColor = value;}
  
  public void selection_setSelectedBackColor(Color value) {optionSelectedBackColor = value;}

  /**
   * Settings for the free-text "other" entry, which init copies into selection1 only for the
   * RADIOBUTTONOTHER type.
   */
  double optionOtherWidth;
  int optionOtherOffsetX;
  int optionOtherOffsetY;
  public void selection_setOtherWidth(double value) {optionOtherWidth = value;}
  public void selection_setOtherOffsetX(int value) {optionOtherOffsetX = value;}
  public void selection_setOtherOffsetY(int value) {optionOtherOffsetY = value;}

  String optionOtherText;
  public void selection_setOtherText(String value) {optionOtherText = value;}

  Font optionOtherFont;
  Color optionOtherForeColor;
  Color optionOtherBackColor;
  int optionOtherBackColorMarginH;
  int optionOtherBackColorMarginV;
  int optionOtherBorderWidth;
  Color optionOtherBorderColor;
  public void selection_setOtherFont(Font value) {optionOtherFont = value;}
  public void selection_setOtherFont(String name, int style, int size) throws Exception {
    optionOtherFont = new Font(name, style, size);
    if (!FontPreload.containsFont(optionOtherFont.getName())) {
      throw new Exception("Can`t find font: " + optionOtherFont.getName());
    }
  }
  public void selection_setOtherForeColor(Color value) {optionOtherForeColor = value;}
  public void selection_setOtherBackColor(Color value) {optionOtherBackColor = value;}
  public void selection_setOtherBorderWidth(int value) {optionOtherBorderWidth = value;}
  public void selection_setOtherBorderColor(Color value) {optionOtherBorderColor = value;}
  public void selection_setOtherBackColorMarginHorizVert(int h, int v) {
    optionOtherBackColorMarginH = h;
    optionOtherBackColorMarginV = v;
  }


  //submit button
  double buttonX = 0.7;
  /**
   * Submit button geometry and styling: initSubmit copies colors, font and alignment only when it
   * creates the button, but re-applies buttonX, buttonY, buttonWidth (75 by default) and
   * buttonHeight (100 by default) on every call.
   */
  double buttonY = 0.8;
  double buttonHeight = 100;
  double buttonWidth = 75;
  Color buttonForeColor = Color.BLACK;
  Color buttonBackColor = null;
  Font buttonFont = new Font("Roboto-Regular", Font.PLAIN, 24);
  /**
   * Raw button label read by init(false); it must be set before that call because init matches it
   * against a pattern, and an empty label means no submit button for most types.
   */
  String buttonOrigText;
  public void button_setText(String value) {buttonOrigText = value;}
  public String buttonGetOrigText() {return buttonOrigText;}
  /**
   * Evaluated label kept for button_getText; init builds the button label from buttonOrigText
   * instead.
   */
  String buttonText;
  public String button_getText() {return buttonText;}
  public void button_setX(double value) { buttonX= value;}
  public void button_setY(double value) { buttonY = value;}
  public void button_setXAlign(XAlign value) {buttonXAlign = value;}
  public void button_setYAlign(YAlign value) {buttonYAlign = value;}
  public void button_setWidth(double value) { buttonWidth = value;}
  public void button_setHeight(double value) { buttonHeight= value;}
  public void button_setForeColor(Color value) { buttonForeColor = value;}
  public void button_setBackColor(Color value) { buttonBackColor = value;}
  Color buttonSelectedBackColor = Color.BLUE;
  public void button_setSelectedBackColor(Color value) { buttonSelectedBackColor = value;}
  public void button_setFont(Font value) { buttonFont = value;}
  public void button_setFont(String name, int style, int size) throws Exception {
    buttonFont = new Font(name, style, size);
    if (!FontPreload.containsFont(buttonFont.getName())) {
      throw new Exception("Can`t find font: " + buttonFont.getName());
    }
  }
  XAlign buttonXAlign = XAlign.CENTER;
  YAlign buttonYAlign = YAlign.CENTER;

  //DropDownList result
  Color listForeColor = Color.BLACK;
  /**
   * Drop-down list styling copied into dropDown1 on first init; the position and width fields
   * further down are re-applied on every init.
   */
  Color listBackColor = Color.LIGHT_GRAY;
  int listBorderWidth = 1;
  Color listBorderColor = Color.BLACK;
  Color listSelectionBackColor = Color.GRAY;
  Color listSelectedBackColor = Color.BLUE;
  public void list_setListFont(Font value) { listFont = value;}
  public void list_setListFont(String name, int style, int size) throws Exception {
    listFont = new Font(name, style, size);
    if (!FontPreload.containsFont(listFont.getName())) {
      throw new Exception("Can`t find font: " + listFont.getName());
    }
  }
  public void list_setX(double value) { listX= value;}
  public void list_setY(double value) { listY = value;}
  public void list_setXAlign(XAlign value) {listXAlign = value;}
  public void list_setYAlign(YAlign value) {listYAlign = value;}
  public void list_setWidth(double value) { listW = value;}
  public void list_setListWidth(double value) {listListW = value;}
  public void list_setListForeColor(Color value) { listForeColor = value;}
  public void list_setListBackColor(Color value) { listBackColor = value;}
  public void list_setListBorderWidth(int value) { listBorderWidth = value;}
  public void list_setListBorderColor(Color value) { listBorderColor = value;}
  public void list_setSelectionBackColor(Color value) {listSelectionBackColor = value;}
  public void list_setSelectedBackColor(Color value) {listSelectedBackColor = value;}

  Font listFont = new Font("Roboto-Regular", Font.PLAIN, 24);
  public void list_setList(String value) {dropDownList = value;}
  public String list_getList() {return dropDownList;}
  String dropDownList;
  String listItems[];
  double listX = 0.1;
  double listY = 0.2;
  double listW = 0.75;
  double listListW = 0.35;
  XAlign listXAlign = XAlign.LEFT;
  YAlign listYAlign = YAlign.TOP;  
  /**
   * Joins the evaluated list items for the drop-down child: each item in square brackets,
   * separated by vertical bars, e.g. {"A","B"} gives "[A]|[B]". listItems is allocated only by
   * setCountEval; unfilled slots print as [null].
   */
  public String getItemsList() {
    String result = "";
    for (int i = 0; i<listItems.length; i++) {
      result += "[" + listItems[i] + "]";
      if (i<listItems.length-1) {
        result += "|";
      }
    }
    return result;
  }


  //RATING
  public RatingControl.Geometry rating_geometry;
  
  /**
   * Rating settings are public fields as well as setters; init(false) copies the geometry, side
   * texts, fonts, colors, offsets and selection settings into rating1 with no defaults, so any
   * left unset arrive as null or 0.
   */
  public String rating_leftText;
  public String rating_rightText;
  public Font rating_ratingFont;
  public Color rating_foreColor;
  public int rating_offsetY;
  public String rating_answers;
  
  public String ratingList[];
  public Font rating_answersFont;
  public Color rating_answersForeColor;
  public int rating_answersOffsetX;
  public int rating_selRadius;
  public Color rating_selBackColor;
  public int rating_selLineWidth;
  public Color rating_selLineColor;
  public Color rating_selectedBackColor;

  /**
   * Rating placement: X and Y are re-applied on every init, the alignments and question alignment
   * only on the first.
   */
  double ratingX = 0.2;
  double ratingY = 0.2;
  XAlign ratingXAlign = XAlign.CENTER;
  YAlign ratingYAlign = YAlign.CENTER;
  QuestionAlign ratingQuestAlign = QuestionAlign.CENTER;
 
  public void rating_setX(double value) { ratingX = value;}
  public void rating_setY(double value) { ratingY = value;}
  public void rating_setXAlign(XAlign value) {ratingXAlign = value;}
  public void rating_setYAlign(YAlign value) {ratingYAlign = value;}
  public void rating_setQuestionAlign(QuestionAlign value) {ratingQuestAlign = value;}
  public void rating_setGeometry(RatingControl.Geometry ratingGeometry) {
    rating_geometry = ratingGeometry;
  }

  public void rating_setRatingLeft(String ratingLeftText) {
    rating_leftText = ratingLeftText;
  }

  public void rating_setRatingRight(String ratingRightText) {
    rating_rightText = ratingRightText;
  }

  public void rating_setRatingFont(Font ratingRatingFont) {
    rating_ratingFont = ratingRatingFont;    
  }

  public void rating_setRatingFont(String name, int style, int size) throws Exception {
    rating_ratingFont = new Font(name, style, size);
    if (!FontPreload.containsFont(rating_ratingFont.getName())) {
      throw new Exception("Can`t find font: " + rating_ratingFont.getName());
    }
  }

  public void rating_setRatingForeColor(Color ratingColor) {
    rating_foreColor = ratingColor;
  }

  public void rating_setRatingOffsetY(int ratingOffsetY) {
    rating_offsetY = ratingOffsetY;
  }

  public void rating_setAnswers(String ratingAnswers) {
    rating_answers = ratingAnswers;
  }

  public String ratingGetAnswers() {
    return rating_answers;
  }
  
  public void rating_setAnswersFont(Font ratingAnswerFont) {
    rating_answersFont = ratingAnswerFont;
  }

  public void rating_setAnswersFont(String name, int style, int size) throws Exception {
    rating_answersFont = new Font(name, style, size);
    if (!FontPreload.containsFont(rating_answersFont.getName())) {
      throw new Exception("Can`t find font: " + rating_answersFont.getName());
    }
  }

  public void rating_setAnswersForeColor(Color ratingAnswersForeColor) {
    rating_answersForeColor = ratingAnswersForeColor;
  }

  public void rating_setAnswersOffsetX(int ratingAnswersOffsetX) {
    rating_answersOffsetX = ratingAnswersOffsetX;
  }

  public void rating_setSelRadius(int ratingSelRadius) {
    rating_selRadius = ratingSelRadius;
  }

  public void rating_setSelBackColor(Color ratingSelBackColor) {
    rating_selBackColor = ratingSelBackColor;
  }

  public void rating_setSelLineWidth(int ratingSelLineWidth) {
    rating_selLineWidth = ratingSelLineWidth;
  }

  public void rating_setSelLineColor(Color selLineColor) {
    rating_selLineColor = selLineColor;    
  }

  public void rating_setSelectedBackColor(Color ratingSelectedBackColor) {
    rating_selectedBackColor = ratingSelectedBackColor;
  }

  /**
   * Joins evaluated rating items with vertical bars and no brackets, unlike the selection and list
   * joins, e.g. {"1","2","3"} gives "1|2|3"; ratingItems exists only after setCountEval.
   */
  public String getRatingItems() {
    String result = "";
    for (int i = 0; i<ratingItems.length; i++) {
      result += ratingItems[i];
      if (i<ratingItems.length-1) {
        result += "|";
      }
    }
    return result;
  }

  String ratingItems[];

  //SLIDER
  double sliderX = 0.2;
  /**
   * Slider placement: X, Y, width and height (50 by default) are re-applied on every init,
   * alignments only on the first.
   */
  double sliderY = 0.2;
  double sliderW = 0.75;
  double sliderH = 50;
  XAlign sliderXAlign = XAlign.CENTER;
  YAlign sliderYAlign = YAlign.CENTER;
  QuestionAlign sliderQuestAlign = QuestionAlign.CENTER;
  public void slider_setX(double value) { sliderX = value;}
  public void slider_setY(double value) { sliderY = value;}
  public void slider_setXAlign(XAlign value) {sliderXAlign = value;}
  public void slider_setYAlign(YAlign value) {sliderYAlign = value;}
  public void slider_setWidth(double value) {sliderW = value;}
  public void slider_setHeight(double value) {sliderH = value;}
  public void slider_setQuestionAlign(QuestionAlign value) {sliderQuestAlign = value;}
  
  /**
   * Slider colors, knob line width and label settings have no defaults and reach slider1 in
   * init(false) as set, or as null, 0 or false.
   */
  Color sliderBackColor;
  public void slider_setBackColor(Color backColor) {
    sliderBackColor = backColor;
  }

  Color sliderBeforeSelectColor;
  public void slider_setBeforeSelectColor(Color beforeSelectColor) {
    sliderBeforeSelectColor = beforeSelectColor;
  }

  Color sliderKnobColor;
  public void slider_setKnobColor(Color knobColor) {
    sliderKnobColor = knobColor;
  }

  Color sliderKnobLineColor;
  public void slider_setKnobLineColor(Color knobLineColor) {
    sliderKnobLineColor = knobLineColor;
  }

  int sliderLineWidth;
  public void slider_setKnobLineWidth(int knobLineWidth) {
    sliderLineWidth = knobLineWidth;
}

  boolean sliderLabelShow;
  public void slider_setLabelShow(boolean labelShow) {
    sliderLabelShow = labelShow;
  }

  int sliderLabelWidth;
  public void slider_setLabelWidth(int labelWidth) {
    sliderLabelWidth = labelWidth;    
  }

  int sliderLabelHeight;
  public void slider_setLabelHeight(int labelHeight) {
    sliderLabelHeight = labelHeight;    
  }

  Color sliderLabelColor;
  public void slider_setLabelColor(Color labelColor) {
    sliderLabelColor = labelColor;
  }

  Font sliderLabelFont;
  public void slider_setLabelFont(Font labelFont) {
    sliderLabelFont = labelFont;
  }
  public void slider_setLabelFont(String name, int style, int size) throws Exception {
    sliderLabelFont = new Font(name, style, size);
    if (!FontPreload.containsFont(sliderLabelFont.getName())) {
      throw new Exception("Can`t find font: " + sliderLabelFont.getName());
    }
  }

  int sliderLabelOffset;
  public void slider_setLabelOffset(int labelOffset) {
    sliderLabelOffset = labelOffset;
  }

  /**
   * Raw slider position and bounds; the sliderSet*Eval methods parse them into sliderPos,
   * sliderMinValue and sliderMaxValue, which are the values init hands to slider1.
   */
  String sliderOrigPos;
  public String getSliderOrigPos() {return sliderOrigPos;}
  String sliderOrigMinValue;
  public String getSliderOrigMinValue() {return sliderOrigMinValue;}
  String sliderOrigMaxValue;
  public String getSliderOrigMaxValue() {return sliderOrigMaxValue;}
  double sliderPos;
  int sliderMinValue;
  int sliderMaxValue;
  public void slider_setPos(String value) {sliderOrigPos = value;}
  public void slider_setMinValue(String value) {sliderOrigMinValue = value;}
  public void slider_setMaxValue(String value) {sliderOrigMaxValue = value;}
  /**
   * The int overloads store String.valueOf(value), so slider_setMinValue(10) keeps the text "10".
   */
  public void slider_setPos(int value) {sliderOrigPos = String.valueOf(value);}
  public void slider_setMinValue(int value) {sliderOrigMinValue = String.valueOf(value);}
  public void slider_setMaxValue(int value) {sliderOrigMaxValue = String.valueOf(value);}

  /**
   * Copied into slider1 on first init only.
   */
  boolean sliderUseValidation;
  public void slider_setUseValidation(boolean value) {sliderUseValidation = value;}


  /**
   * Text-input styling passed to textInput1 in init(false) without defaults; only inputText, the
   * position fields and the margins below start with values.
   */
  Font inputFont;
  Color inputForeColor;
  Color inputBackColor;
  int inputBorderWidth;
  Color inputBorderColor;
  String inputEndKey;
  int inputQuestOffsetY;
  String inputOrigQuestion;
  Font inputQuestFont;
  Color inputQuestForeColor;

  /**
   * Initial text given to textInput1 on first init; empty by default.
   */
  public void textInput_setText(String value) {inputText = value;}
  String inputText = "";
  /**
   * Text-input placement: X, Y and width are re-applied on every init, alignments and question
   * alignment only on the first.
   */
  double inputX = 0.2;
  double inputY = 0.2;
  double inputW = 0.75;
  XAlign inputXAlign = XAlign.CENTER;
  YAlign inputYAlign = YAlign.CENTER;
  QuestionAlign inputQuestAlign = QuestionAlign.CENTER;

  int inputBackColorMarginH = 1;
  int inputBackColorMarginV = 1;

  public void textInput_setX(double value) { inputX = value;}
  public void textInput_setY(double value) { inputY = value;}
  public void textInput_setXAlign(XAlign value) {inputXAlign = value;}
  public void textInput_setYAlign(YAlign value) {inputYAlign = value;}
  public void textInput_setQuestionAlign(QuestionAlign value) {inputQuestAlign = value;}
  public void textInput_setWidth(double value) {inputW = value;}

  public void textInput_setFont(Font value) {inputFont = value;}
  public void textInput_setFont(String name, int style, int size) throws Exception {
    inputFont = new Font(name, style, size);
    if (!FontPreload.containsFont(inputFont.getName())) {
      throw new Exception("Can`t find font: " + inputFont.getName());
    }
  }
  public void textInput_setForeColor(Color value) {inputForeColor = value;}
  public void textInput_setBackColor(Color value) {inputBackColor = value;}
  public void textInput_setBorderWidth(int value) {inputBorderWidth = value;}
  public void textInput_setBorderColor(Color value) {inputBorderColor = value;}
  /**
   * End key handed to textInput1 unchanged on first init.
   */
  public void textInput_setEndKey(String value) {inputEndKey = value;}

  public void textInput_setBackColorMarginHorizVert(int h, int v) {
    inputBackColorMarginH = h;
    inputBackColorMarginV = v;
  }

  public void textInput_setQuestion(String value) {inputOrigQuestion = value;}

  public void textInput_setQuestionFont(Font value) {
    inputQuestFont = value;
  }

  public void textInput_setQuestionFont(String name, int style, int size) throws Exception {
    questFont = new Font(name, style, size);
    if (!FontPreload.containsFont(questFont.getName())) {
      throw new Exception("Can`t find font: " + questFont.getName());
    }
  }

  public void textInput_setQuestionForeColor(Color value) {inputQuestForeColor = value;}
  public void textInput_setQuestionOffsetY(int value) {
      inputQuestOffsetY = value;
    }

  /**
   * Resolved from buttonOrigText in init(false) and kept for init(true); most methods test its
   * length before touching buttonSubmit1, since an empty text usually means no button was built.
   */
  String submitText = "";
  /**
   * Set by hitTest when the last hit was on the submit button; getControlType and getEnabled read
   * it.
   */
  boolean controlTypeIsButton = false;  

  //***************
  //public methods
  //***************

  public boolean validateResult() {
    // Delegates to selection1, which exists only after init(false) for RADIOBUTTON,
    // RADIOBUTTONOTHER or CHECKBOX; for other types selection1 is null and the call throws
    // NullPointerException.
    return selection1.validateResult();
  }

  //**************************
  //public evaluation methods
  //**************************

  public int setCountEval(String value) throws Exception {
      // For every type except SLIDER and TEXTINPUT, parses value and allocates answerList,
      // listItems and ratingItems with that length, e.g. "3" gives three null slots in each. type
      // is read here, so setTypeEval should come first; a null type still passes the test and
      // allocates. A non-number, null, leading space or negative count all end in the same
      // rewrapped exception. For SLIDER and TEXTINPUT nothing is parsed and the current count, 0
      // unless set before, is returned.
      try {
        if (type != MultiSelectionType.SLIDER && type != MultiSelectionType.TEXTINPUT) {
          count = Integer.valueOf(value);
          answerList = new String[count];
          listItems = new String[count];
          ratingItems = new String[count];
      }
    } catch (Exception e) {
      throw new Exception("MultiSelectionControl:\n" + "Can't convert count.");
    }
    return count;
  }

  /**
   * index must lie in 0 to count-1; an out-of-range index raises ArrayIndexOutOfBoundsException as
   * is, not the rewrapped message, and a skipped setCountEval leaves the array null.
   */
  public void setAnswersEval(int index, String value) throws Exception {
    answerList[index] = value;
  }

  /**
   * Same index rule as setAnswersEval, applied to listItems.
   */
  public void setListEval(int index, String value) throws Exception {
    listItems[index] = value;
  }

  /**
   * Same index rule as setAnswersEval, applied to ratingItems.
   */
  public void setRatingEval(int index, String value) throws Exception {
    ratingItems[index] = value;
  }

  public void setButtonTextEval(String text) {
    buttonText = text;
  }

  public void setFeedbackEval(String value) throws Exception {
    // A blank or all-space value means no feedback delay (0). A non-blank value goes to
    // Integer.parseInt untrimmed, so "5" gives 5 while " 5" fails; a null value fails on trim, and
    // every failure is rethrown with the offending text.
    try {
      if (value.trim().length() > 0) {
        feedback = Integer.parseInt(value);
      } else {
        feedback = 0;
      }
    } catch (Exception e) {
      throw new Exception("MultiSelectionControl:\n" + "Can't parse: " + value);
    }
  }
  
  public void sliderSetPosEval(String value) throws Exception {
    // Blank gives position 0; unlike the integer parsers here, Double.parseDouble ignores
    // surrounding whitespace, so " 0.5" gives 0.5.
    try {
      if (value.trim().length() > 0) {
        sliderPos = Double.parseDouble(value);
      } else {
        sliderPos = 0;
      }
    } catch (Exception e) {
      throw new Exception("MultiSelectionControl:\n" + "Can't parse position: " + value);
    }
  }

  public void sliderSetMinEval(String value) throws Exception {
    // Blank gives 0; as in setFeedbackEval the untrimmed text goes to Integer.parseInt, so "10"
    // works and "10 " is rejected.
    try {
      if (value.trim().length() > 0) {
        sliderMinValue = Integer.parseInt(value);
      } else {
        sliderMinValue = 0;
      }
    } catch (Exception e) {
      throw new Exception("MultiSelectionControl:\n" + "Can't parse minimum value: " + value);
    }
  }

  public void sliderSetMaxEval(String value) throws Exception {
    // Same rules as sliderSetMinEval, for the upper bound.
    try {
      if (value.trim().length() > 0) {
        sliderMaxValue = Integer.parseInt(value);
      } else {
        sliderMaxValue = 0;
      }
    } catch (Exception e) {
      throw new Exception("MultiSelectionControl:\n" + "Can't parse maximum value: " + value);
    }
  }

  public void setTypeEval(String value) throws Exception {
    try {
      // Upper-casing makes the match case-insensitive, e.g. "slider" and "Slider" both give
      // SLIDER; unknown names and null are rethrown as a parse error and leave type unchanged.
      type = MultiSelectionType.valueOf(value.toUpperCase());
    } catch (Exception e) {
      throw new Exception("MultiSelection:\n" + "Can't parse enum: " + value);
    }
  }


  //************************************
  //public parent control init override
  //************************************

  public void initSubmit(boolean reInit, String submitText) throws Exception {
    // Creates and styles the button only when reInit is false, and it starts disabled until
    // frame() sees an answer; with reInit true the existing button is reused, so a first call with
    // false must have happened. Position and size are applied on every call before the button's
    // own init, so init(true) resizes it. The submitText parameter, not the field, becomes the
    // label.
    if (!reInit) {
      buttonSubmit1 = new ButtonControl("submit1");
      buttonSubmit1.setParentName(getFullName()); 
      buttonSubmit1.setCurText(submitText);  
      buttonSubmit1.setXAlign(buttonXAlign);
      buttonSubmit1.setYAlign(buttonYAlign);
      buttonSubmit1.setForeColor(buttonForeColor);
      buttonSubmit1.setBackColor(buttonBackColor);
      buttonSubmit1.setSelectedBackColor(buttonSelectedBackColor);
      buttonSubmit1.setFont(buttonFont);
      buttonSubmit1.setEnabled(false);
    }
    buttonSubmit1.setX(buttonX);
    buttonSubmit1.setY(buttonY);
    buttonSubmit1.setWidth(buttonWidth);
    buttonSubmit1.setHeight(buttonHeight);
    buttonSubmit1.init(reInit);    
  }    

  /**
   * The first call (reInit false) resolves the button label, builds the one child for type, styles
   * it and registers it; later calls only re-apply child positions and sizes before re-running
   * each child's init. type must already be evaluated, since switching on a null type throws
   * NullPointerException.
   */
  @Override
  public void init(boolean reInit) throws Exception {
    // Only a repeat init rebuilds x, y, w and h from the stored orig values: cX converts the
    // horizontal ones and cY the vertical ones.
    if (reInit) {
      x = cX(xOrig);
      y = cY(yOrig);
      w = cX(wOrig);	
      h = cY(hOrig); 
    }

    if (!reInit) {
      //MultiSelection button vars
      submitText = "";
      
      // A label wrapped entirely in square brackets names a trial item whose current value becomes
      // the label, e.g. "[btn]" looks up "btn"; the pattern needs at least one character inside,
      // so "[]" stays literal, and any other text is used as is.
      if (buttonOrigText.matches("\\[.+\\]")) {
        submitText = getPageParent().getCurTrialItem(buttonOrigText.substring(1, buttonOrigText.length()-1));
      } else {
        submitText = buttonOrigText;
      }
      // With a submit label the mouse may no longer end the page, leaving that to the button;
      // without one a click may end it. The CHECKBOX branch later turns mouse ending off
      // regardless.
      if (submitText.length()>0) {
        getPageParent().setMouseCanEndPage(false); 
      } else {
        getPageParent().setMouseCanEndPage(true); 
      }
    }


    switch (type) {
    
    case TEXTINPUT:
      // Text input: the page keyboard is set to "{ANY}" and keyboard input may no longer end the
      // page.
      if (!reInit) {
        //clear keyboard
        getPageParent().setKeyboard("{ANY}");
        getPageParent().setKeyboardCanEndPage(false);        
        
        textInput1 = new TextInputControl("textInput1");
        textInput1.setParentName(getFullName());
        textInput1.setText(inputText);
        textInput1.setXAlign(inputXAlign);
        textInput1.setYAlign(inputYAlign);
        textInput1.setFont(inputFont);
        textInput1.setForeColor(inputForeColor);
        textInput1.setBackColor(inputBackColor);
        textInput1.setBorderWidth(inputBorderWidth);
        textInput1.setBorderColor(inputBorderColor);
        
        textInput1.setEndKey(inputEndKey);
        textInput1.setDrawBackColorNarrow(false);
        textInput1.setBackColorMarginHorizVert(5.0, 5.0);
        textInput1.setValidClick(false);
        // This second margin call replaces the fixed 5.0, 5.0 above, so inputBackColorMarginH and
        // inputBackColorMarginV, 1 and 1 by default, decide the final margins.
        textInput1.setBackColorMarginHorizVert(inputBackColorMarginH, inputBackColorMarginV);

        textInput1.setQuestion(origQuestion);
        textInput1.setQuestionFont(questFont);
        textInput1.setQuestionForeColor(questForeColor);
        textInput1.setQuestionBackColor(questBackColor);
        // The text-input question takes inputQuestOffsetY and inputQuestAlign rather than the
        // shared questOffsetY.
        textInput1.setQuestionOffsetY(inputQuestOffsetY);
        textInput1.setQuestionAlign(inputQuestAlign);
        textInput1.setQuestionDrawBackColorNarrow(questDrawBackColorNarrow);
        textInput1.setQuestionBackColorMarginHorizVert(questBackColorMarginH, questBackColorMarginV);
      }
      // Position and width are re-applied on every init so init(true) can move the field.
      textInput1.setX(inputX);
      textInput1.setY(inputY);
      textInput1.setWidth(inputW);
      if (!reInit) {
        // The field is registered with the page once, on first init; the button is then set up
        // before checkListItem and before the child's own init.
        getPageParent().addTextInputControl(textInput1);
      }
      if (submitText.length() > 0) {
        initSubmit(reInit, submitText);
      }
      if (!reInit) {
        checkListItem(textInput1, getListParent());
      }   
      textInput1.init(reInit);
      break;
    
    case RADIOBUTTON:
    case RADIOBUTTONOTHER:
    case CHECKBOX:
      // CHECKBOX always gets a submit button, even with an empty label, and the mouse may never
      // end the page; RADIOBUTTON gets one only with a label, and RADIOBUTTONOTHER always does.
      // CHECKBOX draws square marks, the radio types circles.
      if (!reInit) {
        selection1 = new SelectionControl("selection1");
        selection1.setParentName(getFullName());
        selection1.setXAlign(optionXAlign);
        selection1.setYAlign(optionYAlign);
        if (type == MultiSelectionType.CHECKBOX) {
          getPageParent().setMouseCanEndPage(false); 
          selection1.setType(SelectionControl.Type.CHECKBOX);
          selection1.setGeometry(SelectionControl.Geometry.SQUARE);
          initSubmit(reInit, submitText);
        } else {
          selection1.setType(SelectionControl.Type.RADIOBUTTON);
          selection1.setGeometry(SelectionControl.Geometry.CIRCLE);
          if (submitText.length() > 0 || type == MultiSelectionType.RADIOBUTTONOTHER) {
            initSubmit(reInit, submitText);
          }
        }
        selection1.setDirection(optionDirection);
        selection1.setHorizAlign(optionHorizAlign);

        selection1.setQuestion(origQuestion);
        selection1.setQuestionFont(questFont);
        selection1.setQuestionForeColor(questForeColor);
        selection1.setQuestionBackColor(questBackColor);
          selection1.setQuestionOffsetY(questOffsetY);
        selection1.setQuestionDrawBackColorNarrow(questDrawBackColorNarrow);
        selection1.setQuestionBackColorMarginHorizVert(questBackColorMarginH, questBackColorMarginV);
  
        // Answers arrive as the bracketed, comma-separated text from getAnswersList.
        selection1.setAnswers(getAnswersList());
        selection1.setAnswersFont(optionAnswersFont);
        selection1.setAnswersForeColor(optionAnswersForeColor);
        selection1.setAnswersOffsetXBefore(optionAnswersOffsetXBefore);
        selection1.setAnswersOffsetXAfter(optionAnswersOffsetXAfter);
        selection1.setAnswersOffsetX(optionAnswersOffsetX);
        selection1.setAnswersOffsetY(optionAnswersOffsetY);
  
        selection1.setSelRadius(optionSelRadius);
        selection1.setSelBackColor(optionSelBackColor);
        selection1.setSelLineWidth(optionSelLineWidth);
        selection1.setSelLineColor(optionSelLineColor);
        selection1.setSelectedBackColor(optionSelectedBackColor);

        // The "other" variant turns on the extra text entry and, like TEXTINPUT, sets the keyboard
        // to "{ANY}" and stops keys from ending the page.
        if (type == MultiSelectionType.RADIOBUTTONOTHER) {
          selection1.setUseOther(true);
          selection1.setOtherText(optionOtherText);
          selection1.setOtherXOffset(optionOtherOffsetX);
          selection1.setOtherYOffset(optionOtherOffsetY);
          selection1.setOtherWidth(optionOtherWidth);
          selection1.setOtherFont(optionOtherFont);
          selection1.setOtherForeColor(optionOtherForeColor);
          selection1.setOtherBackColor(optionOtherBackColor);
          selection1.setOtherBorderWidth(optionOtherBorderWidth);
          selection1.setOtherBorderColor(optionOtherBorderColor);
          selection1.setOtherBackColorMarginHorizVert(optionOtherBackColorMarginH, optionOtherBackColorMarginV);

          //clean keyboard
          getPageParent().setKeyboard("{ANY}");
          getPageParent().setKeyboardCanEndPage(false);
        } else {
          selection1.setUseOther(false);
        }
      }
      selection1.setX(optionX);
      selection1.setY(optionY);
      selection1.setWidth(optionW);
      // On a repeat init the button is resized here, and only when a label exists, because the
      // first-init call above sits inside the creation block.
      if (reInit && submitText.length() > 0) {
        initSubmit(reInit, submitText);
      }      
      if (!reInit) {
        checkListItem(selection1, getListParent());
      }
      selection1.init(reInit);
      // The text entry inside selection1 is fetched and registered with the page only after
      // selection1.init(false) has run.
      if (type == MultiSelectionType.RADIOBUTTONOTHER){
        if (!reInit) {
          getPageParent().addTextInputControl(selection1.getTextInputControl());
        }
      }
      break;
  
    case DROPDOWNLIST:
      if (!reInit) {
        dropDown1 = new DropDownControl("dropDown1");
        dropDown1.setParentName(getFullName());
        // The list arrives as the bracketed, bar-separated text from getItemsList.
        dropDown1.setList(getItemsList());
        
        dropDown1.setXAlign(listXAlign);
        dropDown1.setYAlign(listYAlign);
        dropDown1.setListFont(listFont);
        dropDown1.setListForeColor(listForeColor);
        dropDown1.setListBackColor(listBackColor);
        dropDown1.setListBorderWidth(listBorderWidth);
        dropDown1.setListBorderColor(listBorderColor);
        dropDown1.setSelectionBackColor(listSelectionBackColor);
        dropDown1.setSelectedBackColor(listSelectedBackColor);
  
        dropDown1.setQuestion(origQuestion);
        dropDown1.setQuestionFont(questFont);
        dropDown1.setQuestionForeColor(questForeColor);
        dropDown1.setQuestionBackColor(questBackColor);
        dropDown1.setQuestionBorderWidth(questBorderWidth);
        dropDown1.setQuestionBorderColor(questBorderColor);
        dropDown1.setDrawBackColorNarrow(questDrawBackColorNarrow);
        dropDown1.setBackColorMarginHorizVert(questBackColorMarginH, questBackColorMarginV);
        dropDown1.setValidClick(true);
      }
      // Position and widths are re-applied each init, and the height is always reset to 0.5.
      dropDown1.setX(listX);
      dropDown1.setY(listY);
      dropDown1.setWidth(listW);
      dropDown1.setListWidth(listListW);
      dropDown1.setHeight(0.5);

      if (submitText.length() > 0) {
        initSubmit(reInit, submitText);
      } 
      if (!reInit) {
        checkListItem(dropDown1, getListParent());
      }
      dropDown1.init(reInit);
      break;
    
    case RATING:
      if (!reInit) {
        rating1 = new RatingControl("rating1");
        rating1.setParentName(getFullName());
        rating1.setXAlign(ratingXAlign);
        rating1.setYAlign(ratingYAlign);
        rating1.setQuestionAlign(ratingQuestAlign);

        rating1.setGeometry(rating_geometry);
        rating1.setRatingLeft(rating_leftText);
        rating1.setRatingRight(rating_rightText);
        rating1.setRatingFont(rating_ratingFont);
        rating1.setRatingForeColor(rating_foreColor);
        rating1.setRatingOffsetY(rating_offsetY);
        
        // Items arrive as the bar-separated text from getRatingItems, without brackets.
        rating1.setAnswers(getRatingItems());
        rating1.setAnswersFont(rating_answersFont);
        rating1.setAnswersForeColor(rating_answersForeColor);
        rating1.setAnswersOffsetX(rating_answersOffsetX);
  
        rating1.setSelRadius(rating_selRadius);
        rating1.setSelBackColor(rating_selBackColor);
        rating1.setSelLineWidth(rating_selLineWidth);
        rating1.setSelLineColor(rating_selLineColor);
        rating1.setSelectedBackColor(rating_selectedBackColor);
  
        rating1.setQuestion(origQuestion);
        rating1.setQuestionForeColor(questForeColor);
        rating1.setQuestionBackColor(questBackColor);
        rating1.setQuestionFont(questFont);
        rating1.setQuestionOffsetY(questOffsetY);
        rating1.setQuestionDrawBackColorNarrow(questDrawBackColorNarrow);
        rating1.setQuestionBackColorMarginHorizVert(questBackColorMarginH, questBackColorMarginV);
      }
      // Only X and Y are re-applied on later inits; the rating child gets no width or height from
      // this control.
      rating1.setX(ratingX);
      rating1.setY(ratingY);
      if (submitText.length() > 0) {
        initSubmit(reInit, submitText);
      }
      if (!reInit) {
        checkListItem(rating1, getListParent());
      }
      rating1.init(reInit);
      break;
      
    // A slider always needs a submit label: an empty one throws here, on the first init and on any
    // later one.
    case SLIDER:
      //check button
      if (submitText.length() == 0) {
        throw new Exception("MultiSelectionControl.Slider:\n" + "Submit text must be set.");
      }
  
      //init slider
      if (!reInit) {
        // Position, bounds and validation come from the evaluated fields, so sliderSetPosEval,
        // sliderSetMinEval and sliderSetMaxEval should run before the first init; otherwise 0 is
        // passed.
        slider1 = new SliderControl("slider2");
        slider1.setParentName(getFullName());
        slider1.setXAlign(sliderXAlign);
        slider1.setYAlign(sliderYAlign);
        slider1.setQuestionAlign(sliderQuestAlign);
        slider1.setBackColor(sliderBackColor);
        slider1.setBeforeSelectColor(sliderBeforeSelectColor);
        slider1.setKnobColor(sliderKnobColor);
        slider1.setKnobLineColor(sliderKnobLineColor);
        slider1.setKnobLineWidth(sliderLineWidth);
        slider1.setLabelShow(sliderLabelShow);
        slider1.setLabelWidth(sliderLabelWidth);
        slider1.setLabelHeight(sliderLabelHeight);
        slider1.setLabelColor(sliderLabelColor);
        slider1.setLabelFont(sliderLabelFont);
        slider1.setLabelOffset(sliderLabelOffset);
        slider1.setPos(sliderPos);
        slider1.setMinValue(sliderMinValue);
        slider1.setMaxValue(sliderMaxValue);
        slider1.setUseValidation(sliderUseValidation);
  
        slider1.setQuestion(origQuestion);
        slider1.setQuestionForeColor(questForeColor);
        slider1.setQuestionBackColor(questBackColor);
        slider1.setQuestionDrawBackColorNarrow(questDrawBackColorNarrow);
        slider1.setQuestionBackColorMarginHorizVert(questBackColorMarginH, questBackColorMarginV);
        slider1.setQuestionFont(questFont);
        slider1.setQuestionOffsetY(questOffsetY);
      }      
      slider1.setX(sliderX);
      slider1.setY(sliderY);
      slider1.setWidth(sliderW);
      slider1.setHeight(sliderH);
      if (submitText.length() > 0) {
        initSubmit(reInit, submitText);
      }
      checkListItem(slider1, getListParent());
      slider1.init(reInit);
      break;
    default:
      break;
    }    
  }
  
  /**
   * Clears the button flag, then tests the submit button before the child, so a click on the
   * button wins and is reported as a button through getControlType. TEXTINPUT returns false for
   * every other click, and a null child for the current type would throw, so init(false) must have
   * run.
   */
  @Override
  public boolean hitTest(Events.MouseRec mouseRec) {
    Page page = getPageParent();

    controlTypeIsButton = false;
    
    if (buttonSubmit1 != null && buttonSubmit1.hitTest(mouseRec)) {
      controlTypeIsButton = true;
      return true;
    }    
    
    switch (type) {
    
    case TEXTINPUT:
      return false;
    
    case RADIOBUTTON:
    case RADIOBUTTONOTHER:
    case CHECKBOX:
      return selection1.hitTest(mouseRec);
  
    case DROPDOWNLIST:
      return dropDown1.hitTest(mouseRec);
    
    case RATING:
      // A rating hit empties the page's mouse buffer before being reported.
      if (rating1.hitTest(mouseRec)) {
        //clear mouse buffer
        page.getEvents().clearMouseBuffer();
        return true;  
      } 
      
      return false;
    
    case SLIDER:
      return slider1.hitTest(mouseRec);
    default:
      return false;
    }
  }

  /**
   * Answers BUTTON only while the most recent hitTest landed on the submit button, otherwise
   * MULTI_SELECTION.
   */
  @Override
  public ControlType getControlType() {
    if (controlTypeIsButton) {
      return ControlType.BUTTON;
    } else {    
      return ControlType.MULTI_SELECTION;
    }
  }
  
  /**
   * After a button hit this mirrors the button's enabled state; in every other case it is false.
   */
  @Override
  public boolean getEnabled() {
    if (controlTypeIsButton) {        
      return buttonSubmit1.getEnabled();
    } else {
      return false;
    }
  }

  /**
   * Remembers whether frame() has already enabled the button, so the enable call happens once.
   * TEXTINPUT clears it again when the field empties; DROPDOWNLIST, RATING and SLIDER never reset
   * it, and the selection types ignore it.
   */
  boolean buttonIsEnabled = false;
  
  /**
   * Runs each frame to keep the submit button's enabled state in line with the child; if the
   * page's selected control reports BUTTON while a labelled button is enabled, it returns without
   * changes.
   */
  public void frame() {
    Page page = getPageParent();    
    if (page.getSelectedControl() != null && page.getSelectedControl().getControlType() == ControlType.BUTTON && submitText.length() > 0 && buttonSubmit1.getEnabled()) {
      //if button - do nothing
      return;
    } else {
      switch (getType()) {
      
      case TEXTINPUT:
        // The button is enabled while the field holds text and disabled again when it becomes
        // empty; buttonIsEnabled keeps this from repeating each frame.
        if (textInput1.getInputText().length() > 0) {
          if (!buttonIsEnabled) {
            buttonIsEnabled = true;
            if (submitText.length() > 0) buttonSubmit1.setEnabled(true);
          }   
        } else if (buttonIsEnabled) {
          buttonIsEnabled = false;
          if (submitText.length() > 0) buttonSubmit1.setEnabled(false);
        }    
        break;
      
      case RADIOBUTTON:
      case RADIOBUTTONOTHER:
      case CHECKBOX:
        // Acts only when the page has a selected control: the button follows
        // selection1.validateResult(), then the page is redrawn, the mouse buffer emptied and the
        // selection cleared, so following frames return here until another control is selected.
        if (page.getSelectedControl() == null) {
          return;
        } else {
          if (submitText.length() > 0) {
            buttonSubmit1.setEnabled(selection1.validateResult());
          }
          page.setInvalidate(true);
          page.getEvents().clearMouseBuffer();
          page.setSelectedControl(null);
        }
        break;
  
      case DROPDOWNLIST:
        // Enables the button once after checkSelection reports a change and an item is chosen
        // (index above -1); a later return to -1 does not disable it.
        if (dropDown1.checkSelection(page.getEvents())) {
          if (dropDown1.getSelectedIndex() > -1  && !buttonIsEnabled) {
            buttonIsEnabled = true;
            if (submitText.length() > 0) buttonSubmit1.setEnabled(true);
          }
          page.setInvalidate(true);
        }  
        break;
      
      case RATING:
        // Enables the button once the rating reports any selected item; the page is invalidated
        // every frame for this type.
        if (rating1.selectedItemsList().length() > 0 && !buttonIsEnabled) {
          buttonIsEnabled = true;
          if (submitText.length() > 0) buttonSubmit1.setEnabled(true);
        }
        page.setInvalidate(true);
        break;
      
      case SLIDER:
        // A slider change enables the button once, redraws the page and empties the mouse buffer.
        if (slider1.checkSelection(page.getEvents())) {
          if (!buttonIsEnabled) {
            buttonIsEnabled = true;
            if (submitText.length() > 0) buttonSubmit1.setEnabled(true);
          }
          page.setInvalidate(true);          
          page.getEvents().clearMouseBuffer();
        }
        break;
      default:
        break;
      }
    }
  }


  /**
   * A positive feedback value invalidates the page and passes it with that value to
   * Timing.sleepEndPage, while 0 or below ends the page immediately through setEndStatus.
   */
  public void finish() {
    Page page = getPageParent();
    if (getFeedback() > 0) {
      page.setInvalidate(true);
      Timing.sleepEndPage(page, getFeedback());
    } else {
      page.setEndStatus();
    }
  }

  /**
   * Refreshes the button's graphics, when a label exists, before those of the current child.
   */
  @Override
  public void getGraphicUpdatedControl() throws Exception {
    if (submitText.length() > 0) {
      buttonSubmit1.getGraphicUpdatedControl();
    }
    switch (type) {

    case TEXTINPUT:
      textInput1.getGraphicUpdatedControl();      
    break;      
          
    case RADIOBUTTON:
    case RADIOBUTTONOTHER:
    case CHECKBOX:
      selection1.getGraphicUpdatedControl();      
      break;

    case DROPDOWNLIST:
      dropDown1.getGraphicUpdatedControl();
      break;    

    case RATING:
      rating1.getGraphicUpdatedControl();
      break;
    
    case SLIDER:
      slider1.getGraphicUpdatedControl();
      break;
    default:
      break;
    }  
  }
  
  //public data methods
  public String selectedItemsList1() {
    // Returns the primary answer text of the current child: typed text, selected items, or the
    // slider's selection; any other type gives an empty string.
    switch (type) {
    
    case TEXTINPUT:
      return textInput1.getTextInput();
    
    case RADIOBUTTON:
    case RADIOBUTTONOTHER:
    case CHECKBOX:
      return selection1.selectedItemsList();
      
    case DROPDOWNLIST:
      return dropDown1.selectedItemsList();
    
    case RATING:
      return rating1.selectedItemsList();

    case SLIDER:
      return slider1.getSelection();
      
    default: 
      return "";
    }
  }

  /**
   * Secondary result, filled only for TEXTINPUT (the field's full text) and RADIOBUTTONOTHER (the
   * text typed into the "other" entry); every other type gives an empty string.
   */
  public String selectedItemsList2() {
    switch (type) {    
    case TEXTINPUT:
      return textInput1.getTextInputFull();    
    case RADIOBUTTONOTHER:
      return selection1.getTextInputResult();
    default: 
      return "";
    }
  }

  /**
   * Releases the current child, then the button when a label exists; like the other switches it
   * needs the child built by init(false).
   */
  @Override
  public void cleanup() {
    switch (type) {
    
    case TEXTINPUT:
      textInput1.cleanup();
      break;
            
    case RADIOBUTTON:
    case RADIOBUTTONOTHER:
    case CHECKBOX:
      selection1.cleanup();
      break;

    case DROPDOWNLIST:
      dropDown1.cleanup();
      break;  

    case RATING:
      rating1.cleanup();
      break;    
    
    case SLIDER:
      slider1.cleanup();
      break;    
    default:
      break;
    }

    if (submitText.length() > 0) {
      buttonSubmit1.cleanup();
    }

  }
}
