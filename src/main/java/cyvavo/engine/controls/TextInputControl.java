/*
 * A single-line keyboard text-entry control that draws its typed text through a graphics text
 * block keyed by its full name, with a child TextControl showing a question above it.
 * checkAppendKey reads key names from an event buffer. It appends mapped characters, deletes one
 * on backspace, or reports QUIT on the end key. Each change rewrites the text block with a
 * trailing "_" cursor and sets invalidate. The first init call must have reInit false, because
 * only that call creates quest1, which later inits, drawing and cleanup all use.
 */
package cyvavo.engine.controls;

import cyvavo.engine.Events;
import cyvavo.engine.graphics.FontPreload;
import cyvavo.engine.utils.ColorB;
import cyvavo.engine.utils.RectangleD;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Objects;

public class TextInputControl extends BaseControl {
	
	/**
	 * Child label for the question; it stays null until init(false) runs, so the methods that
	 * forward to it check for null first.
	 */
	TextControl quest1;
	/**
	 * question is the evaluated text shown by quest1, while origQuestion is only stored by
	 * setQuestion and returned unchanged.
	 */
	String question;
	String origQuestion;
	Font questFont = new Font("Roboto-Regular", Font.PLAIN, 24);
	Color questForeColor = Color.BLACK;
	Color questBackColor;
	// y-offset for quest-control
	int questOffsetY = 20;
	
	// input text, without input-marks ("_") and "{\n}"
	String inputText = "";
	/**
	 * Records every key event in order: mapped characters, plus the raw "{BACKSPACE}" and end-key
	 * names. It is a keystroke log rather than the resulting text, and it is never trimmed.
	 */
	String inputTextFull = "";
	
	// text-properties
	Font font = new Font("Roboto-Regular", Font.PLAIN, 24);
	String textOrig = "";
	String text;
	Color backColor = Color.BLUE;
	Color foreColor = Color.BLACK;
	TextControl.HorizAlign horizAlign = TextControl.HorizAlign.LEFT;
	TextControl.VertAlign vertAlign = TextControl.VertAlign.CENTER;
	Color borderColor = Color.BLACK;
	int borderWidth = 3;
	double backMarginHoriz = 0;
	double backMarginVert = 0;	
	boolean drawBackColorNarrow = false; // по ширине текста, иначе - на всю ширину
	/**
	 * Key name that ends input; Objects.equals is used, so a null endKey would match a null
	 * keyStr.
	 */
	String endKey = "{ESCAPE}";
	
	// quest1-properties
	QuestionAlign questAlign = QuestionAlign.LEFT;
	boolean questDrawBackColorNarrow = true; // по ширине текста, иначе - на всю ширину
	int questBackColorMarginH = 5;
	int questBackColorMarginV = 5;
	
	/**
	 * Result of checkAppendKey: QUIT on the end key, INVALIDATE when a backspace or an appended
	 * key was handled, NONE otherwise.
	 */
	public enum ReturnStatus { NONE, QUIT, INVALIDATE }
	
	public TextInputControl(String name) {
		super(ControlType.TEXTINPUT, name);
		
		// Size starts at zero; init(true) recomputes it from the original values through cX/cY.
		w = 0;
		h = 0;
	}
	
	/**
	 * Keeps the child's parent name equal to this control's full name, so its text-block key nests
	 * under this control.
	 */
	@Override public void setParentName(String parentName) {
		this.parentName = parentName; 
		this.fullName = parentName + "." + name;
		
		if ( quest1 != null)	{
			quest1.setParentName(parentName + "." + name);
		}	
	}
	
	/* question */
	
	public void setQuestionEval(String eval) throws Exception {
		question = eval;
		
		if ( quest1 != null)	{
			quest1.setCurText(question);
		}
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
	 * questFont is replaced before the check, so a missing font throws but still leaves the new
	 * Font assigned.
	 */
	public void setQuestionFont(String name, int style, int size) throws Exception {	
		questFont = new Font(name, style, size);		
		if ( !FontPreload.containsFont(questFont.getName()) )
			throw new Exception("Can`t find font: " + questFont.getName());				
	}
	
	public void setQuestionForeColor(Color value)	{
		questForeColor = value;
	}
	
	public void setQuestionBackColor(Color value)	{
		questBackColor = value;
	}
	
	public void setQuestionOffsetY(int value)	{
		questOffsetY = value;
	}
	
	// inputText
	
	public String getInputText() {		
		return inputText;
	}
	
	/**
	 * Strings containing "{" are treated as key names, and only the listed names produce a
	 * character, e.g. "{COMMA}" gives ",". Any other braced name adds "" but still refreshes the
	 * block; plain strings such as "a" are appended as they are.
	 */
	public void appendInputText(String s) throws Exception {	
		String c = "";
		
		if ( s.contains("{")) {
			switch (s) {
				case "{BRACKETOPEN}": c = "["; break;
				case "{BRACKETCLOSE}": c = "]"; break;			
				case "{MINUS}": c = "-"; break;
				case "{SEMICOLON}": c = ";"; break;
				case "{APOSTROPHE}": c = "'"; break;
				case "{COMMA}": c = ","; break;
				case "{PERIOD}": c = "."; break;
				case "{SLASH}": c = "/"; break;
				case "{ACCENTGRAVE}": c = "`"; break;
				case "{BACKSLASH}": c = "\\"; break;
				case "{EQUAL}": c = "="; break;
				case "{SPACE}": c = " "; break;
			}
		} 
		else
			c = s;
		
		inputText += c;
		inputTextFull += c;		
		
		// Remove then add, so the block under this name holds exactly the new text plus the "_"
		// cursor.
		graphics.removeTextBlock(getFullName());
		graphics.addTextBlock(getFullName(), inputText + "_");
		
		invalidate = true;	
	}
	
	/**
	 * Drops the last character; on empty input nothing changes and no redraw is requested.
	 */
	public void removeInputText() throws Exception {		
		if ( inputText.length() > 0 ) {
			
			inputText = inputText.substring(0, inputText.length() - 1);	
			
			graphics.removeTextBlock(getFullName());
			graphics.addTextBlock(getFullName(), inputText + "_");
			
			invalidate = true;	
		}
	}
	
	/**
	 * Handles the buffer in order and stops at the first end key, so later keys are ignored and
	 * QUIT is returned even if earlier keys changed the text. The local invalidate shadows the
	 * field.
	 */
	ReturnStatus checkAppendKey(ArrayList<Events.KeyFoundRec> buffer) throws Exception {

		boolean invalidate = false;		
		for (int i = 0; i < buffer.size(); i++) {
			String key = buffer.get(i).keyStr;
			if ( Objects.equals(key, endKey)) {
				inputTextFull += key;
				return ReturnStatus.QUIT;
			}
			else {										
				if ( "{BACKSPACE}".equals(key)) {		
					inputTextFull += key;
					removeInputText();
					invalidate = true;
				}
				else
				{		
					// Measures the current text plus cursor with a 10000 width limit so it is not
					// wrapped. A key is accepted only while that width is under w - 15, e.g. under
					// 285 for w = 300. The check runs before appending, so the accepted key can
					// push past the limit.
					RectangleD rect = graphics.getBounds(x, y, 10000, font, inputText + "_");
					if (rect.width < (w - 15)) {
						
						appendInputText(key);					
						invalidate = true;
					}
				}
			}
		}		
		
		if (invalidate)
			return ReturnStatus.INVALIDATE;
		else
			return ReturnStatus.NONE;
	}

	
	public String getTextInput() {			
		return inputText;		
	}
	
	public String getTextInputFull() {			
		return inputTextFull;		
	}
	
	/* text */

	public String getTextEval() {		
		return text;
	}
	/**
	 * Registers the text block and wraps any failure with the control name. It then seeds
	 * inputText so typing continues from this value; inputTextFull is left unchanged.
	 */
	public void setTextEval(String value) throws Exception 
	{
		text = value;
		
		try {
			graphics.addTextBlock(getFullName(), text);
		}
		catch (Exception ex)
		{
			throw new Exception("DrawText: can`t add textBlock: " + getName());
		}
		
		inputText = text;
	}
	
	public String getOrigText() {
		return textOrig;		
	}
	public String getText() {
		return text;	
	}
	public void setText(String value)
	{
		textOrig = value;	
	}
	
	/**
	 * Turns each real newline into the two characters backslash and n.
	 */
	public String getTextWithNewLines() {			
		// вернуть \n вместо символа \n
		return textOrig.replace("\n", "\\n");		
	}
	
	public Font getFont()	{		
		return font;
	}
	
	public void setFont(Font font)	{		
		this.font = font;
	}
	
	public void setFont(String name, int style, int size)	{	
		Font font = new Font(name, style, size);
		
		this.font = font;
	}
	
	public Color getforeColor()	{
		return foreColor;
	}
	
	public void setForeColor(Color value)	{
		this.foreColor = value;
	}
	
	public Color getBackColor()	{
		return backColor;
	}
	
	public void setBackColor(Color value)	{
		this.backColor = value;
	}

	public void setBorderColor(Color value) 
	{
		this.borderColor = value;
	}
	
	public void setBorderWidth(int value) 
	{
		this.borderWidth = value;
	}
	
	@Override public RectangleD getRect() {		
		return rect;		
	}
	
	@Override public long getStartTime() {		
		return startTime;		
	}
	
	public void setBackColorMarginHoriz(double value) {	
		backMarginHoriz = value;
	}
	
	public double getBackColorMarginHoriz() {	
		return backMarginHoriz;
	}
	
	public void setBackColorMarginVert(double value) {
		
		backMarginVert = value;
	}
	
	public double getBackColorMarginVert() {		
		return backMarginVert;	
	}
	
	public void setBackColorMarginHorizVert(double horiz, double vert) {		
		backMarginHoriz = horiz;
		backMarginVert = vert;
	}
	
	public void setDrawBackColorNarrow(boolean value) {
		
		drawBackColorNarrow = value;
	}
	
	public boolean getDrawBackColorNarrow() {
		
		return drawBackColorNarrow;
	}
	
	public void setEndKey(String endKey) {		
		this.endKey = endKey;
	}
	
	public void setQuestionAlign(QuestionAlign value)	{
		questAlign = value;
	}
	
	public void setQuestionDrawBackColorNarrow(boolean value)	{
		questDrawBackColorNarrow = value;
	}
	
	public void setQuestionBackColorMarginHorizVert(int horiz, int vert)	{		
		questBackColorMarginH = horiz;
		questBackColorMarginV = vert;
	}
	
	/**
	 * appendInputText("") rewrites the block with the cursor and requests a redraw without
	 * changing the text. Position, width and zero height of quest1 are set on every call, so a
	 * re-init after resizing moves the question too.
	 */
	@Override
	public void init(boolean reInit) throws Exception {
		if (reInit)	{
			x = cX(xOrig);
			y = cY(yOrig);
			
			w = cX(wOrig);
			h = cY(hOrig);
		}
		
		appendInputText("");				
		
		if (!reInit)	{
			quest1 = new TextControl("quest1");
			quest1.setParentName(fullName);
			quest1.setCurText(question);
			quest1.setXAlign(xAlign);
			quest1.setYAlign(YAlign.BOTTOM);
			quest1.setFont(questFont);		
			quest1.setForeColor(questForeColor);
			quest1.setBackColor(questBackColor);
			quest1.setHorizAlign(horizAlign);
			quest1.setVertAlign(TextControl.VertAlign.BOTTOM);
			quest1.setValidClick(false);
			quest1.setDrawBackColorNarrow(questDrawBackColorNarrow);
			quest1.setBackColorMarginHorizVert(questBackColorMarginH, questBackColorMarginV);
			quest1.init(reInit);			
		}
		// Bottom-aligned at questOffsetY above this control's y, so the question sits above the
		// input box.
		quest1.setY(y - questOffsetY);		
		quest1.setWidth(w);
		quest1.setHeight(0);
		
		// Anchors the question to this control's left edge, center or right edge, with matching x
		// and text alignment.
		switch (questAlign)
		{
			case LEFT:
				quest1.setX(getX());
				quest1.setXAlign(XAlign.LEFT);
				quest1.setHorizAlign(TextControl.HorizAlign.LEFT);
			break;
			case CENTER:
				quest1.setX(getCenterX());
				quest1.setXAlign(XAlign.CENTER);
				quest1.setHorizAlign(TextControl.HorizAlign.CENTER);
			break;
			case RIGHT:
				quest1.setX(getRight());
				quest1.setXAlign(XAlign.RIGHT);
				quest1.setHorizAlign(TextControl.HorizAlign.RIGHT);
			break;
		}	
	}
	
	@Override public void getGraphicUpdatedControl() throws Exception {
					
		// Height 0 is passed, and the last argument is the inverse of drawBackColorNarrow, so the
		// default false draws the background over the full width.
		graphics.drawText(getFullName(), x, y, w, 0, 
				xAlign, yAlign, font, new ColorB(foreColor), new ColorB(backColor), 
				horizAlign, vertAlign, new ColorB(borderColor), borderWidth,
				backMarginHoriz, backMarginVert, !drawBackColorNarrow);
		
		if (quest1 != null)
			quest1.getGraphicUpdatedControl();
	}	
	
	/**
	 * Removes this control's text block, then the child's.
	 */
	@Override public void cleanup() {	
		graphics.removeTextBlock(getFullName());
		if (quest1 != null)
			quest1.cleanup();
	}	
}
