/*
 * Drop-down question control built from TextControl pieces: one question label and a column of
 * list rows. Slot 0 is the header that shows the current choice, and slots 1 onward hold the
 * options. setListEval parses the list string, and init creates and lays out the pieces.
 * checkSelection turns mouse clicks and cursor position into opening, highlighting and selecting,
 * and getGraphicUpdatedControl applies that state to the pieces and redraws them. init(false) must
 * run before any re-init or redraw, because only it creates the pieces.
 */
package cyvavo.engine.controls;

import cyvavo.engine.Events;
import cyvavo.engine.graphics.FontPreload;
import cyvavo.engine.utils.RectangleD;
import cyvavo.engine.utils.Tools;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.util.Arrays;

public class DropDownControl extends BaseControl {

    public DropDownControl(String name) {
        super(ControlType.DROPDOWN, name);

    }

    Font questFont = new Font("Roboto-Regular", Font.PLAIN, 24);
    Font listFont = new Font("Roboto-Regular", Font.PLAIN, 24);

    String textOrig = "";
    String text;

    Color listBackColor = null;
    Color listForeColor = Color.BLACK;
    Color questBackColor = null;
    Color questForeColor = Color.BLACK;

    TextControl.HorizAlign horizAlign = TextControl.HorizAlign.CENTER;
    TextControl.VertAlign vertAlign = TextControl.VertAlign.CENTER;

    Color listBorderColor = null;
    int listBorderWidth = 0;
    Color questBorderColor = null;
    int questBorderWidth = 0;

    double backColorMarginHoriz = 0;
    double backColorMarginVert = 0;
    boolean drawBackColorNarrow = false;
    boolean isTextInput = false;
    /**
     * Whether the option rows are shown; only then are slots 1 onward recoloured, redrawn and
     * hit-tested.
     */
    boolean isOpened = false;
    /**
     * Slot of the chosen option: -1 before any choice, otherwise 1 or more, since only rows 1
     * onward can be picked.
     */
    int selectedIndex = -1;

    String listItems[];
    int maxItems;

    public String[] getListEval() {
        return listItems;
    }
    public void setListEval(String value) throws Exception {
        // A leading separator puts an extra slot 0 ahead of the options, e.g. "a|b" becomes three
        // entries with "a" at 1 and "b" at 2, so option k sits at slot k. An empty value gives
        // "|", which split turns into a zero-length array because trailing empty strings are
        // dropped, and the check below then throws.
        value  = "|" + value;
        listItems = value.split("\\|");
        // maxItems counts the header slot too, so setItemsIndex accepts 0 up to the number of
        // options.
        maxItems = listItems.length;
        for (int i=0; i<listItems.length; i++)
            listItems[i] = Tools.removeQuotes(listItems[i]);
        if (listItems.length == 0)
            throw new Exception("DropDownControl:\nList is zero.");
    }    
    public String getQuestionEval() {
        return question;
    }
    public void setQuestionEval(String value) throws Exception {
        question = Tools.removeQuotes(value);
    }    

    /**
     * Slot highlighted under the cursor while the list is open; prevItemsIndex remembers the
     * previous one so that its colour can be restored.
     */
    int itemsIndex = 0;
    int prevItemsIndex = -1;
    TextControl listControls[];
    TextControl questionControl;

    public void setItemsIndex(int value) throws Exception {
        if ((value >= 0) && (value < maxItems))
            itemsIndex = value;
        else
            throw new Exception("DropDownControl: " + getFullName() + "\n" + "Index exceeds boundaries: " + String.valueOf(value));
    }
    public int getItemsIndex() {
        return itemsIndex;
    }

    Color selectionBackColor = Color.GRAY;
    public Color getSelectionBackColor() {
        return selectionBackColor;
    }
    public void setSelectionBackColor(Color value) {
        selectionBackColor = value;
    }

    Color selectedBackColor = Color.BLUE;

    String listOrig;
    String list;
    String question;
    String questionOrig;

    public Color getSelectedBackColor() {
        return selectedBackColor;
    }
    public void setSelectedBackColor(Color value) {
        selectedBackColor = value;
    }
    public String getOrigList() {
        return listOrig;
    }
    public String[] getList() {
    	// Leaves out the header slot and returns only the options.
    	return Arrays.copyOfRange(listItems, 1, listItems.length);
    }
    public void setList(String value) {
        // Only records the raw text; the parsed list comes from setListEval.
        listOrig = value;
    }
    public String getOrigQuestion() {
        return questionOrig;
    }
    public String getQuestion() {
        return question;
    }
    public void setQuestion(String value) {
        // Only records the raw text; the displayed question comes from setQuestionEval.
        questionOrig = value;
    }
    public TextControl.HorizAlign getHorizAlign() {
        return horizAlign;
    }
    public void setHorizAlign(TextControl.HorizAlign value) {
        horizAlign = value;
    }
    public TextControl.VertAlign getVertAlign() {
        return vertAlign;
    }
    public void setVertAlign(TextControl.VertAlign value) {
        vertAlign = value;
    }
    public Font getQuestionFont() {
        return questFont;
    }
    public void setQuestionFont(Font value) throws Exception {
        questFont = value;
        // The font must be known to FontPreload; an unknown name throws.
        if (!FontPreload.containsFont(questFont.getName()))
            throw new Exception("Can`t find font: " + questFont.getName());
    }
    public void setQuestionFont(String fontFamily, int fontStyle, int fontSize) throws Exception {
        questFont = new Font(fontFamily, fontStyle, fontSize);
        if (!FontPreload.containsFont(questFont.getName()))
            throw new Exception("Can`t find font: " + questFont.getName());
    }    
    double listWidth = 0.35;
    public void setListWidth(double value) {
    	listWidth = value;
    }
    public Font getListFont() {
        return listFont;
    }
    public void setListFont(Font value) throws Exception {
        listFont = value;
        if (!FontPreload.containsFont(listFont.getName()))
            throw new Exception("Can`t find font: " + listFont.getName());
    }
    public void setListFont(String fontFamily, int fontStyle, int fontSize) throws Exception {
        listFont = new Font(fontFamily, fontStyle, fontSize);
        if (!FontPreload.containsFont(listFont.getName()))
            throw new Exception("Can`t find font: " + listFont.getName());
    }
    public Color getListForeColor() {
        return listForeColor;
    }
    public void setListForeColor(Color value) {
        listForeColor = value;
    }
    public Color getQuestionForeColor() {
        return questForeColor;
    }
    public void setQuestionForeColor(Color value) {
        questForeColor = value;
    }    
    public Color getListBackColor() {
        return listBackColor;
    }
    public void setListBackColor(Color value) {
        listBackColor = value;
    }    
    public Color getQuestionBackColor() {
        return questBackColor;
    }
    public void setQuestionBackColor(Color value) {
        questBackColor = value;
    }
    public void setListBorderColor(Color value) {
        listBorderColor = value;
    }
    public Color getListBorderColor() {
        return listBorderColor;
    }
    public void setListBorderWidth(int value) {
        listBorderWidth = value;
    }   
    public int getListBorderWidth() {
        return listBorderWidth;
    }
    public void setQuestionBorderColor(Color value) {
        questBorderColor = value;
    }
    public Color getQuestionBorderColor() {
        return questBorderColor;
    }
    public void setQuestionBorderWidth(int value) {
        questBorderWidth = value;
    }    
    public int getQuestionBorderWidth() {
        return questBorderWidth;
    }
    public void setBackColorMarginHoriz(double value) {
        backColorMarginHoriz = value;
    }
    public double getBackColorMarginHoriz() {
        return backColorMarginHoriz;
    }    
    public void setBackColorMarginVert(double value) {
        backColorMarginVert = value;
    }
    public double getBackColorMarginVert() {
        return backColorMarginVert;
    }
    public void setBackColorMarginHorizVert(double valueHoriz, double valueVert) {
        backColorMarginHoriz = valueHoriz;
        backColorMarginVert = valueVert;
    }
    public void setDrawBackColorNarrow(boolean value) {
        drawBackColorNarrow = value;
    }
    public boolean getDrawBackColorNarrow() {
        return drawBackColorNarrow;
    }
    public int getSelectedIndex() {
        // Shifts past the header slot, so the first option reads 0 and no choice reads -2.
        return selectedIndex-1;
    }
    public String getSelectedItem() {
    	// With no choice made yet, this returns the header slot's text.
    	return listItems[Math.max(selectedIndex, 0)];
    }
    
    /**
     * Rows are indented this far to the right of the question's x.
     */
    int xOffset = 10;

    public void init(boolean reInit) throws Exception {
        // Position and size are recomputed from the original values when either the stored flag or
        // the argument asks for it.
        if ((this.reInit) || (reInit)) {
            x = cX(xOrig);
            y = cY(yOrig);
            w = cX(wOrig);
            h = cY(hOrig);
        }
        // A control with no full name gets the parent name "dummy" before the pieces are named
        // from getFullName.
        if (getFullName() == null)
            setParentName("dummy");

        // Only the first init creates and styles the pieces; a re-init just moves and measures the
        // existing ones.
        if (!reInit) {
        	questionControl = new TextControl(getName());
            questionControl.setFullName(getFullName());
        	questionControl.setCurText(question);
        	questionControl.setXAlign(xAlign);
        	// The question is anchored by its top edge at y and left-aligned.
        	questionControl.setYAlign(YAlign.TOP);
        	questionControl.setFont(questFont);
        	questionControl.setForeColor(questForeColor);
        	questionControl.setBackColor(questBackColor);
        	questionControl.setHorizAlign(TextControl.HorizAlign.LEFT);
        	questionControl.setVertAlign(TextControl.VertAlign.TOP);
        	questionControl.setBorderWidth(questBorderWidth);
        	questionControl.setBorderColor(questBorderColor);
        	questionControl.setDrawBackColorNarrow(drawBackColorNarrow);
        	questionControl.setBackColorMarginHorizVert(backColorMarginHoriz, backColorMarginVert);
        	questionControl.setValidClick(true);
        }
    	questionControl.setX(x);
    	questionControl.setY(y);
    	questionControl.setWidth(w);
    	questionControl.setHeight(0);
        
        if (!reInit) {
        	listControls = new TextControl[listItems.length];
        	if (listItems.length == 0)
        		throw new Exception("DropDownControl:\nList is zero.");
        }

        for (int i=0; i<listItems.length; i++) {
        	if (!reInit) {
        		listControls[i] = new TextControl(getName() + "_" + String.valueOf(i));
        		listControls[i].setFullName(getFullName() + "_" + String.valueOf(i));
        		listControls[i].setCurText(listItems[i]);
        		listControls[i].setXAlign(xAlign);
        		listControls[i].setYAlign(YAlign.CENTER);
        		listControls[i].setFont(listFont);
        		listControls[i].setForeColor(getListForeColor());
        		// The header slot starts in the selected colour, and the option rows start in the
        		// list colour.
        		if (i == 0) 
        			listControls[i].setBackColor(getSelectedBackColor());
        		else 
        			listControls[i].setBackColor(getListBackColor());
        		listControls[i].setHorizAlign(TextControl.HorizAlign.LEFT);
        		listControls[i].setVertAlign(TextControl.VertAlign.CENTER);
            	listControls[i].setBorderWidth(getListBorderWidth());
            	listControls[i].setBorderColor(getListBorderColor());
            	listControls[i].setDrawBackColorNarrow(true);
            	listControls[i].setBackColorMarginHorizVert(10, 0);
            	// Rows are not click targets of their own; checkSelection hit-tests them itself.
            	listControls[i].setValidClick(false);
        	}
       		listControls[i].setX(x + xOffset);
       		listControls[i].setY(y);
       		listControls[i].setWidth(0);
       		listControls[i].setHeight(0);
        }

        RectangleD measurement = questionControl.getMeasurement();
        // height and width hold the largest row over all slots, measured anew on each init.
        height = 0;
        width = 0;
        for (int i=0; i<listItems.length; i++) {
        	RectangleD measurementList = listControls[i].getMeasurement(); 
        	if (measurementList.height > height)
        		height = measurementList.height;
        	if (measurementList.width > width)
            	width = measurementList.width;
        }
        // Rows stack straight below the question, each as tall as the tallest row. With the
        // question at y=100 measuring 30 and the tallest row 28, slots 0, 1 and 2 start at 130,
        // 158 and 186.
        double curY = y + measurement.height;
        // Every row gets the same width: the widest text plus 10, or listWidth scaled by cX,
        // whichever is larger.
        double curWidth = Math.max(width+10, cX(listWidth));
        for (int i=0; i<listItems.length; i++) {
        	listControls[i].setY(curY);
        	listControls[i].setHeight(height);
        	listControls[i].setWidth(curWidth);
        	// Creation sets the narrow-background flag on each row, and every layout pass clears
        	// it again.
        	listControls[i].setDrawBackColorNarrow(false);
        	curY += height;
        }
        
    }

    double height = 0;
    double width = 0;
    double left = 0;
    double right = 0;
    double top = 0;
    double bottom = 0;
    
    @Override
    public void getGraphicUpdatedControl() throws Exception {

    	// Drawing needs both setListEval and setQuestionEval to have run.
    	if (listItems == null)
    		throw new Exception("DropDownControl: " + getName() + "\n" + "No list has been set.");
    	if (question == null)
    		throw new Exception("DropDownControl: " + getName() + "\n" + "No question has been set.");

    	
        if (isOpened) {
        	// Only option rows change colour. The row under the cursor takes the selection colour,
        	// and the previously hovered row, when it differs, returns to the list colour; e.g.
        	// moving from slot 2 to slot 3 paints 3 highlighted and 2 plain.
        	for (int i=1; i<listItems.length; i++) {
        		if (itemsIndex == i)
        			listControls[i].setBackColor(selectionBackColor);
        		if (prevItemsIndex != itemsIndex)
        			if (prevItemsIndex == i)
        				listControls[i].setBackColor(listBackColor);
        		listControls[i].getGraphicUpdatedControl();
        	}
			// Bounds of the open list with the header included: bottom is top plus one row height
			// per slot.
			top = getY();
			left = getX();
			right = left + width;
			bottom = top + listItems.length * height;
        } else
            if (selectedIndex > -1)
            	listControls[0].setCurText(listControls[selectedIndex].getText());
        listControls[0].getGraphicUpdatedControl();
        // The question is redrawn one row height above the control's y.
        questionControl.setY(getY() - height);
        questionControl.getGraphicUpdatedControl();
    }

    public boolean checkSelection(Events events) {
    	boolean clicked = false; 
    	Point r; 
    	// A pending click wins over the cursor position. Only the first buffered click is used,
    	// and the whole buffer is cleared, so any further queued clicks are dropped.
    	if (events.getMouseBuffer().size() > 0) {
    		clicked = true;
    		Events.MouseRec mr = events.getMouseBuffer().get(0);
    		r = new Point((int)mr.xPos,(int)mr.yPos);
    		events.clearMouseBuffer();
    	} else {
    		r = events.getCursorPosition();
    	}
    	if (isOpened) {
    		// While the list is open, a click on an option chooses it and closes the list, while a
    		// hover only moves the highlight.
    		for (int i=1; i<listControls.length; i++) {
    			if (listControls[i].hitTest(r.x,r.y)) {
    				if (clicked) {
    					selectedIndex = i;
    					isOpened = false;
    					return true;
    				} else {
    					prevItemsIndex = itemsIndex;
    					itemsIndex = i;    	
    					return true;
    				}
    			}
			}
			// Any point outside all options and the header closes the list, even when it comes
			// from a hover rather than a click.
			if (!listControls[0].hitTest(r.x,r.y)) {
				isOpened = false;
				return true;
			}
    	}
   		// Reaching the header, by click or hover, opens the list with no option highlighted,
   		// because itemsIndex 0 is never repainted as highlighted.
   		if (listControls[0].hitTest(r.x,r.y)) {
   			isOpened = true;
			prevItemsIndex = itemsIndex;
			itemsIndex = 0;    	
			return true;
		}
    		
    	// When nothing is hit, the result is still true once a choice exists, so false means
    	// neither an interaction nor an answer so far.
    	if (selectedIndex > -1)
    		return true;

    	return false;
    }

    public String selectedItemsList() {
        // Unlike getSelectedIndex, this gives the raw slot, so the first option is 1 and no choice
        // is -1.
        return String.valueOf(selectedIndex);
    }
    
   	@Override
	public void cleanup() {
    	// The text block names match those given in init: the full name for the question, and the
    	// full name plus _i for each slot.
    	graphics.removeTextBlock(this.getFullName());
    	for (int i=0; i<listItems.length; i++)
    		graphics.removeTextBlock(this.getFullName() + "_" + String.valueOf(i));
	}

}
