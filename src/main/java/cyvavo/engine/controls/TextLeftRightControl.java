/*
 * Draws two strings on one line of width w, the left text pinned to the left edge and the right
 * text to the right edge, each as its own graphics text block named after the full name with
 * "_left" or "_right". The eval setters register those blocks, getGraphicUpdatedControl draws both
 * and fills the gap between them, and cleanup removes both. Strings given to
 * setTextLeft/setTextRight are only stored and returned, never drawn.
 */
package cyvavo.engine.controls;

import cyvavo.engine.Events;
import cyvavo.engine.utils.ColorB;
import cyvavo.engine.utils.RectangleD;

import java.awt.Color;
import java.awt.Font;

public class TextLeftRightControl extends BaseControl {
								
	// text
	Font font = new Font("Arial", Font.PLAIN, 24);
	String textLeftOrig = "";
	String textRightOrig = "";
	String textLeft;
	String textRight;
	/**
	 * Null means no fill; together with a zero borderWidth it also skips the gap rectangle when
	 * drawing.
	 */
	Color backColor = null;
	Color foreColor = Color.BLACK;
	TextControl.HorizAlign horizAlign = TextControl.HorizAlign.CENTER;
	TextControl.VertAlign vertAlign = TextControl.VertAlign.CENTER;
	Color borderColor = null;	
	int borderWidth = 0;
	double backMarginHoriz = 0;
	double backMarginVert = 0;
	boolean drawBackColorNarrow = false; // точно по размеру текста, иначе - на всю ширину

	public TextLeftRightControl(String name) {
		super(ControlType.TEXTLEFTRIGHT, name);
		
		w = 0;
		h = 0;
	}
	
	public String getTextLeftEval() {		
		return textLeft;
	}
	
	public String getTextRightEval() {		
		return textRight;
	}
	
	/**
	 * Failure adding the left block is rethrown with the control name, while setTextRightEval lets
	 * the exception from addTextBlock pass through as thrown.
	 */
	public void setTextLeftEval(String value) throws Exception {
		
		textLeft = value;	
		
		try {
			graphics.addTextBlock(getFullName() + "_left", textLeft);
		}
		catch (Exception ex)
		{
			throw new Exception("DrawText: can`t add textBlock: " + getName());
		}
	}
	
	public void setTextRightEval(String value) throws Exception {
			
		textRight = value;	
		
		graphics.addTextBlock(getFullName() + "_right", textRight);
	}
	
	public String getOrigTextLeft() {
		return textLeftOrig;		
	}
	
	public String getOrigTextRight() {
		return textRightOrig;		
	}
	
	public String getTextLeft() {
		return textLeft;
	}
	
	public String getTextRight() {
		return textRight;	
	}
		
	public void setTextLeft(String value)	{
		textLeftOrig = value;		
	}
	
	public void setTextRight(String value)	{
		textRightOrig = value;
	}
	
	public String getTextLeftWithNewLines() {		
		// вернуть \n вместо символа \n
		return textLeftOrig.replace("\n", "\\n");
	}
	
	public String getTextRightWithNewLines() {		
		// вернуть \n вместо символа \n
		return textRightOrig.replace("\n", "\\n");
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
	
	/**
	 * Passes the control's current rect, so it should be called after that rect is set.
	 */
	public void setHtmlViewPage(String path)	{
		Events.setHtmlViewPage(getRect(), path);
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
	
	/**
	 * Only reInit recomputes position and size; the text blocks come from the eval setters.
	 */
	@Override 
	public void init(boolean reInit) {
		
		if (reInit)	{
			x = cX(xOrig);
			y = cY(yOrig);
			
			w = cX(wOrig);
			h = cY(hOrig);
		}
	}
	
	/**
	 * Turns x into the left edge by xAlign. For example, x = 500, w = 200 and CENTER gives 400, so
	 * the left text starts at 400 and the right text is anchored at 600 with XAlign.RIGHT.
	 */
	@Override public void getGraphicUpdatedControl() {	
		
		double x = this.x;
		switch (xAlign) {
			case LEFT:
				break;			
			case RIGHT:
				x -= w;
				break;			
			case CENTER:
				x -= w/2;
				break;
		}
		
		RectangleD rect1 = graphics.drawText(getFullName() + "_left", x, y, w, h, XAlign.LEFT, yAlign, font, new ColorB(foreColor), new ColorB(backColor), TextControl.HorizAlign.LEFT, vertAlign, new ColorB(borderColor), borderWidth, backMarginHoriz, backMarginVert, false);
		RectangleD rect2 = graphics.drawText(getFullName() + "_right", x + w, y, w, h, XAlign.RIGHT, yAlign, font, new ColorB(foreColor), new ColorB(backColor), TextControl.HorizAlign.RIGHT, vertAlign, new ColorB(borderColor), borderWidth, backMarginHoriz, backMarginVert, false);
		
		// Bridges the space between the two text rectangles so the fill and border look
		// continuous. It starts at the end of the left rect, and its width reaches the right
		// rect's x plus one pixel. For example, rect1.x = 400, width 80 and rect2.x = 540 give x
		// 480 and width 61, using the left rect's height.
		if (backColor != null || borderWidth > 0) 
			graphics.drawRectangle(rect1.x + rect1.width, rect1.y, rect2.x - rect1.x - rect1.width + 1, rect1.height, new ColorB(backColor), borderWidth, new ColorB(borderColor));		
	}	
	
	/**
	 * Measures only the left block, using this.x as stored rather than the aligned left edge, and
	 * the horizAlign field rather than the LEFT used for drawing.
	 */
	public RectangleD getMeasurement() {

		return graphics.measureText(getFullName() + "_left", x, y, w, h, font, horizAlign, vertAlign);		
	}
	
	/**
	 * Both block names must match those built in the setters and the draw call.
	 */
	@Override public void cleanup() {	
		graphics.removeTextBlock(getFullName() + "_left");
		graphics.removeTextBlock(getFullName() + "_right");
	}	
}
