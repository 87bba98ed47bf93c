/*
 * Builds a multiple-choice question from a prompt text control, one clickable circle or square
 * plus one label per answer, and an optional free-text input after the last answer. setAnswers
 * creates the per-answer controls and a cleared selection array. init lays everything out downward
 * from the control's position, and hitTest updates the selection and box colours on each click.
 * The selection array feeds validateResult, getResultCount and selectedItemsList. setAnswers must
 * run before init, hitTest or the text getters, because the per-answer arrays only exist after it.
 */
package cyvavo.engine.controls;

import cyvavo.engine.Events;
import cyvavo.engine.utils.RectangleD;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;

public class SelectionControl extends BaseControl {
	public enum Type { CHECKBOX, RADIOBUTTON };	
	public enum LabelPos { ABOVE, ASIDE };
	public enum Geometry { SQUARE, CIRCLE };
	public enum Direction { HORIZONTAL, VERTICAL };

    
	/**
	 * The question control and the free-text input are created here with fixed names, and
	 * setParentName later moves both under this control's full name.
	 */
	public SelectionControl(String name){
		super(ControlType.SELECTION, name);
		
		setXAlign(XAlign.LEFT);
		setYAlign(YAlign.BOTTOM);
		textControl = new TextControl("quest1");
		textInput1 = new TextInputControl("textInput1");
		setValidClick(true);
		
	}
	
	Type selectionType = Type.RADIOBUTTON;
	public void setType(Type type) {
		this.selectionType = type;
	}
	
	Geometry geometry = Geometry.CIRCLE;
	public void setGeometry(Geometry value) {
		this.geometry = value;
	}
	
	String question;

	Font questFont;
	Color questForeColor = Color.BLACK;
	Color questBackColor;

	public void setQuestion(String text) throws Exception {
		question = text;
		textControl.setText(text);
	}

	public void setQuestionFont(String name, int style, int size) {
		Font font = new Font(name, style, size);
		questFont = font;
	}
	public void setQuestionFont(Font font) {
		questFont = font;
	}

	public void setQuestionForeColor(Color color) {
		questForeColor = color;
	}
	
	public void setQuestionBackColor(Color color) {
		questBackColor = color;
	}

	public void setQuestionDrawBackColorNarrow(boolean value) {
		questDrawBackColorNarrow = value;
	}
	
	public void setQuestionBackColorMarginHorizVert(int horiz, int vert) {
		questBackColorMarginH = horiz;
		questBackColorMarginV = vert;
	}
	
	boolean questDrawBackColorNarrow = true;
	int questBackColorMarginH = 5;
	int questBackColorMarginV = 5;

	Font answersFont;
	Color answersForeColor = Color.BLACK;
	/**
	 * Only the question text uses horizAlign, while answer labels get LEFT or CENTER from labelPos
	 * in init. Both align and setHorizAlign write this field.
	 */
	TextControl.HorizAlign horizAlign = TextControl.HorizAlign.LEFT;
	double questOffsetY = 30;
	Direction direction = Direction.VERTICAL;
	double answersOffsetX = 20;
	double answersOffsetXBefore = 20;
	double answersOffsetXAfter = 30;
	double answersOffsetY = 30;
	
	/**
	 * This is the radius of a circle or half the side of a square, so every box is 2 * selRadius
	 * wide.
	 */
	double selRadius = 15;
	Color selBackColor = Color.BLUE;
	int selLineWidth = 3;
	Color selLineColor = Color.BLACK;
	Color selectedBackColor = Color.BLACK;
	
	/**
	 * Each call replaces all per-answer controls and clears the selection. Children are named
	 * Sel1, Sel2, ... and item1, item2, ... under getFullName() as it is at the time of the call,
	 * so setParentName should come first. String.split drops trailing empty pieces, so "Yes, No,"
	 * gives two answers, each trimmed.
	 */
	public void setAnswers(String text){
		
		String[] answersAr = text.split(",");
		graphicsControl = new GraphicsControl[answersAr.length];
		answerControl = new TextControl[answersAr.length];
		selectedItems = new boolean[answersAr.length];
		
		for(int i = 0; i < answersAr.length; i++){
			graphicsControl[i] = new GraphicsControl("Sel" + String.valueOf(i+1));
			graphicsControl[i].setParentName(getFullName());

			answerControl[i] = new TextControl("item" + String.valueOf(i+1));
			answerControl[i].setParentName(getFullName());
			
			answerControl[i].setText(answersAr[i].trim());
			
			selectedItems[i] = false;
		}
	}
	
	public void setAnswersFont(String name, int style, int size) {
		Font font = new Font(name, style, size);
		answersFont = font;
	}
	public void setAnswersFont(Font font) {
		answersFont = font;
	}

	public void setAnswersForeColor(Color color) {
		answersForeColor = color;
	}
	
	public void align(TextControl.HorizAlign align) {
		horizAlign = align;		
	}
	
	public void setQuestionOffsetY(double offset) {
		questOffsetY = offset;
	}
	
	public void setDirection(Direction value) {
		direction = value;
	}
	
	public void setAnswersOffsetX(double value) {		
		answersOffsetX = value;	
	}
	
	public void setAnswersOffsetXBefore(double value) {			
		answersOffsetXBefore = value;
	}
	
	public void setAnswersOffsetXAfter(double value) {
		answersOffsetXAfter = value;
	}	

	public void setAnswersOffsetY(double value) {
		answersOffsetY = value;		
	}
	
	public void setSelRadius(double value) {
		selRadius = value;	
	}

	public void setSelBackColor(Color color) {
		selBackColor = color;
	}
	
	public void setSelLineWidth(int value) {
		selLineWidth = value;
	}
	
	public void setSelLineColor(Color color) {
		selLineColor = color;
	}
	
	public void setSelectedBackColor(Color color) {
		selectedBackColor = color;
	}
	
	public void setHorizAlign(TextControl.HorizAlign val) {
		horizAlign = val;
	}

	/**
	 * Holds one flag per answer, index-aligned with graphicsControl and answerControl. hitTest
	 * writes it, and init reads it to colour the boxes.
	 */
	boolean[] selectedItems;
	LabelPos labelPos = LabelPos.ASIDE;

	public void setAnswersLabelPos(LabelPos value) {
		labelPos = value;		
	}
	public Type getType() {
		return selectionType;
	}

	boolean useOther = false;
	String otherText;
	int otherXoffset = 30, otherYoffset = 10;
	double otherWidth = 0.25;
	Font otherFont;
	Color otherForeColor = Color.BLACK;
	Color otherBackColor = Color.BLUE;
	int otherBorderWidth = 3;
	Color otherBorderColor = Color.BLACK;

	
	public void setUseOther(boolean value) {
		useOther = value;
	}
	
	public void setOtherText(String value) {
		otherText = value;
	}
	
	public void setOtherXOffset(int value) {
		otherXoffset = value;		
	}
	
	public void setOtherYOffset(int value) {
		otherYoffset = value;		
	}

	public void setOtherWidth(double value) {
		otherWidth = value;		
	}	
	public void setOtherFont(Font font) {
		otherFont = font;
	}
	public void setOtherFont(String name, int style, int size) {
		otherFont = new Font(name, style, size);
	}
	
	public void setOtherForeColor(Color value) {
		otherForeColor = value;
	}
	
	public void setOtherBackColor(Color value) {
		otherBackColor = value;
	}

	public void setOtherBorderWidth(int value){
		otherBorderWidth = value;
	}
	
	public void setOtherBorderColor(Color value){
		otherBorderColor = value;
	}
	
	public void setOtherBackColorMarginHorizVert(int h, int v) {
		otherBackColorMarginH = h;
		otherBackColorMarginV = v;
	}
	
	int otherBackColorMarginH = 1;
	int otherBackColorMarginV = 1;

	
	GraphicsControl[] graphicsControl;
	TextControl textControl;
	TextControl[] answerControl;
	TextInputControl textInput1;

	public TextInputControl getTextInputControl() {
		return textInput1;
	}


public String getTextInputResult() {
	return textInput1.getTextInput();
}
	/**
	 * Holds the Y of the last answer row, plus otherYoffset when useOther is set. It is written by
	 * init and stays 0 until init has run.
	 */
	double actualBottom = 0;
	public double getActualBottom() {
		return actualBottom;
	}	
	
	/**
	 * Overridden so the question and the free-text input follow the new full name, while answer
	 * controls take theirs in setAnswers.
	 */
	@Override
	public void setParentName(String parentName){
		this.parentName = parentName;
		fullName = parentName + "." + name;
		
		textControl.setParentName(fullName);
		textInput1.setParentName(fullName);
	}

	@Override
	public void init(boolean reInit) throws Exception {
		// On reInit the geometry is recomputed from the original values through cX and cY. The
		// style settings below are applied only on the first init, and later calls reuse them.
		if(reInit) {
			x = cX(xOrig);
			y = cY(yOrig);
			w = cX(wOrig);
			h = cY(hOrig);			
		}

		double xPos = getX(); 
		double yPos = getY();
		if(!reInit) {
			textControl.setXAlign(xAlign);
			textControl.setYAlign(YAlign.TOP);
			textControl.setFont(questFont);
			textControl.setForeColor(questForeColor);
			textControl.setBackColor(questBackColor);
			textControl.setHorizAlign(horizAlign);
			textControl.setVertAlign(TextControl.VertAlign.TOP);
			textControl.setValidClick(false);
			textControl.setDrawBackColorNarrow(questDrawBackColorNarrow);
			textControl.setBackColorMarginHorizVert(questBackColorMarginH, questBackColorMarginV);
		}
		textControl.setX(x);		
		textControl.setY(y);
		textControl.setWidth(w);
		// With height 0 the measured question height decides where answers start: with getY() 100,
		// a measured height of 40 and questOffsetY 30, the first row is at 170.
		textControl.setHeight(0);
		textControl.init(false);

		RectangleD measurement = textControl.getMeasurement();
		yPos += measurement.height;	
		yPos += questOffsetY ;
		
		// other
		if(useOther) {
			if(!reInit) {
				textInput1.setQuestion("");
				textInput1.setXAlign(XAlign.LEFT);
				textInput1.setYAlign(YAlign.TOP);
				textInput1.setFont(otherFont);
				textInput1.setForeColor(otherForeColor);
				textInput1.setBackColor(otherBackColor);				
				textInput1.setBorderWidth(otherBorderWidth);
				textInput1.setBorderColor(otherBorderColor);
				
				textInput1.setDrawBackColorNarrow(false);
				textInput1.setBackColorMarginHorizVert(otherBackColorMarginH, otherBackColorMarginV);
				
				textInput1.setValidClick(false);
				checkListItem(textInput1, getListParent());
			}
			textInput1.setWidth(otherWidth);
		}
		
		
		
		// Centering overwrites answersOffsetXBefore permanently and shifts the row left by half
		// its span. Example with 3 answers, answersOffsetX 20 and radius 15: the row starts at
		// x - (30 + 40) / 2 = x - 35.
		if(xAlign == XAlign.CENTER) {
			answersOffsetXBefore = 0.0;
			if(geometry == Geometry.SQUARE) xPos = x - (2 * selRadius + (graphicsControl.length - 1) * answersOffsetX) / 2;
			else xPos = x - (2 * selRadius + (graphicsControl.length - 1) * answersOffsetX) / 2;
		}
		
		for(int i = 0; i < graphicsControl.length; i++){
			
			// A square is drawn from its top-left corner at yPos and a circle around its centre at
			// yPos, so for the same yPos the two geometries sit at different heights.
			if(geometry == Geometry.SQUARE) graphicsControl[i].drawRectangle(xPos + answersOffsetXBefore, yPos, 2 * selRadius, 2 * selRadius, selBackColor, selLineWidth, selLineColor);
			else graphicsControl[i].drawCircle(xPos + answersOffsetXBefore + selRadius, yPos, selRadius, selBackColor, selLineWidth, selLineColor); 


			graphicsControl[i].setValidClick(true);
			// The colour follows selectedItems, so a reInit keeps the current selection visible.
			if(selectedItems[i]) graphicsControl[i].setBackColor(selectedBackColor);
			else graphicsControl[i].setBackColor(selBackColor);
			graphicsControl[i].init(false);
	
			if(labelPos == LabelPos.ASIDE) {
				// The label starts right of the box, so with radius 15, answersOffsetXBefore 20
				// and answersOffsetXAfter 30 it sits at xPos + 30 + 20 + 30 = xPos + 80. Its Y is
				// the box's vertical centre, and the YAlign.CENTER set below centres the label on
				// it.
				answerControl[i].setX(xPos + 2 * selRadius + answersOffsetXBefore + answersOffsetXAfter);
				if(geometry == Geometry.SQUARE) answerControl[i].setY(yPos + selRadius);
				else answerControl[i].setY(yPos);
	
				answerControl[i].setXAlign(XAlign.LEFT);
	
				TextControl.HorizAlign ha = TextControl.HorizAlign.LEFT;
				answerControl[i].setHorizAlign(ha);
			}
			else {
				// Puts the label over the box's centre, one radius above its top edge. The square
				// top is yPos, while the circle top is yPos - selRadius.
				if(geometry == Geometry.SQUARE) {
					answerControl[i].setX(xPos + answersOffsetXBefore + selRadius);
					answerControl[i].setY(yPos - selRadius);
				}
				else {
					answerControl[i].setX(xPos + answersOffsetXBefore + selRadius);
					answerControl[i].setY(yPos - 2 * selRadius);
				}
				answerControl[i].setXAlign(XAlign.CENTER);
	
				answerControl[i].setHorizAlign(TextControl.HorizAlign.CENTER);
			}
			answerControl[i].setWidth(getWidth());
			
			
			if(!reInit) {
				answerControl[i].setYAlign(YAlign.CENTER);
				answerControl[i].setFont(answersFont);
				answerControl[i].setForeColor(answersForeColor);
				answerControl[i].setVertAlign(TextControl.VertAlign.CENTER);
				answerControl[i].setValidClick(false);
			}
			answerControl[i].init(reInit);
				
			// The free-text input sits on the last answer row, moved right by otherXoffset from
			// where that row's label starts and down by otherYoffset.
			if(i == graphicsControl.length - 1) {
				//other
				if(useOther) {
					textInput1.setX(xPos  + 2 * selRadius + answersOffsetXBefore + answersOffsetXAfter + otherXoffset);
					yPos += otherYoffset;
					textInput1.setY(yPos);
					textInput1.init(reInit);
				}
				// For example, going vertical with 3 answers, answersOffsetY 30 and a start at 170
				// gives rows at 170, 200 and 230, so actualBottom is 230, or 240 with useOther and
				// otherYoffset 10.
				actualBottom = yPos;
			}
			
			// Vertical rows share xPos and step down, while horizontal rows share yPos and step
			// right by answersOffsetX, the same spacing the centring step assumes.
			if(direction == Direction.VERTICAL) yPos += answersOffsetY;
			else xPos += answersOffsetX;
		}
	}
	
	public TextControl getQuestionControl() {
		return textControl;	
	}
	public TextControl getAnswerControl(int index) {
		return answerControl[index];	
	}
	/**
	 * Returns the question text first and then each answer in order, so the list has one more
	 * entry than there are answers.
	 */
	public ArrayList<String> getOrigText() {
		ArrayList<String> text = new ArrayList<String>();
		text.add(textControl.getOrigText());
		for(int i = 0; i < answerControl.length; i++) {
			text.add(answerControl[i].getOrigText());
		}

		return text;
	}

	public ArrayList<String> getText() {
		ArrayList<String> text = new ArrayList<String>();
		text.add(textControl.getText());
		for(int i = 0; i < answerControl.length; i++) {
			text.add(answerControl[i].getText());
		}

		return text;
	}
	
	GraphicsControl hitControl = null;
	
	String selectedName;
	/**
	 * Only valid after a hitTest that returned true, because hitTest resets hitControl to null on
	 * every call.
	 */
	public String getSelectedName() {
		return hitControl.getName();
	}
	
	@Override
	public boolean hitTest(Events.MouseRec mouseRec) {

		double x = mouseRec.xPos;
		double y = mouseRec.yPos;

		hitControl = null;
		int selection = -1;
		for(int i = 0; i < graphicsControl.length; i++){
			RectangleD r = graphicsControl[i].getRect();

			// A hit is tested against each box's bounding rectangle, edges included, so a circle
			// also reacts in its corners, and the first matching box wins.
			if(x >= r.x && x <= r.x + r.width && y >= r.y && y <= r.y + r.height){
				selection = i;
				break;
			}
		}

		// A radio click clears every flag and then sets the hit one, so clicking the selected item
		// keeps it selected. A checkbox click flips only the hit flag, so two clicks undo each
		// other. Every box is then recoloured from its flag, while a miss changes nothing and
		// returns false.
		if(selection > -1){
			for(int i = 0; i < graphicsControl.length; i++){
				if(selectionType == Type.RADIOBUTTON) selectedItems[i] = false;
				if(i == selection){
					hitControl = graphicsControl[i];
					if(selectionType == Type.RADIOBUTTON) selectedItems[i] = true;
					else selectedItems[i] = !selectedItems[i];
				} 
				
				if(selectedItems[i]) graphicsControl[i].setBackColor(selectedBackColor);
				else graphicsControl[i].setBackColor(selBackColor);
			}
		}

		if(hitControl != null){
			  return true;
		} 
		return false;
	}
	
	public boolean validateResult() {
		for(int i = 0; i < answerControl.length; i++) {
			if(selectedItems[i]) return true;			
		}
		return false;
	}
	
	public int getResultCount() {
		int cnt = 0;
		for(int i = 0; i < answerControl.length; i++){
			if(selectedItems[i]) cnt++;
		}
		return cnt;
	}
	
	/**
	 * Joins the 1-based indices with commas, so selecting the first and third answers gives "1,3",
	 * and an empty string means nothing is selected.
	 */
	public String selectedItemsList(){
		String selItemsList = "";
		for(int i = 0; i < selectedItems.length; i++){
			if(selectedItems[i]){
				if(selItemsList.length() != 0) selItemsList += ",";
				
				selItemsList += String.valueOf(i + 1);
			}
		}
		return selItemsList;
	}
	
	@Override
	public void getGraphicUpdatedControl() throws Exception {
		
		textControl.getGraphicUpdatedControl();
		
		for(int i = 0; i < graphicsControl.length; i++){
			graphicsControl[i].getGraphicUpdatedControl();
			answerControl[i].getGraphicUpdatedControl();
		}
		// The input is refreshed only when useOther is set, matching init, which only positions it
		// in that case.
		if(useOther) textInput1.getGraphicUpdatedControl();
	}
	
	@Override
	public void cleanup() {
		// Only the text blocks of the question and the answer labels are removed here, and the
		// boxes and the free-text input are not touched.
		graphics.removeTextBlock( textControl.getFullName());
		for(int i = 0; i < graphicsControl.length; i++){
			graphics.removeTextBlock(answerControl[i].getFullName());
		}
	}
	
	
}
