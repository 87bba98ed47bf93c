/*
 * Implements a text control whose content is registered with the graphics layer as a text block
 * keyed by the control's full name; drawing, measuring and cleanup use the same key. textOrig
 * holds raw text from setText, while text holds what is shown, set by setCurText, setTextEval or
 * drawText. getGraphicUpdatedControl fails until text is set. It stores the rectangle returned by
 * the draw call in rect, and the getCur* methods report positions from that rectangle.
 */
package cyvavo.engine.controls;

import cyvavo.engine.Events;
import cyvavo.engine.graphics.FontPreload;
import cyvavo.engine.utils.ColorB;
import cyvavo.engine.utils.RectangleD;
import cyvavo.engine.utils.Tools;

import java.awt.Color;
import java.awt.Font;

public class TextControl extends BaseControl {

  /**
   * Width and height start at 0 rather than at a size.
   */
  public TextControl(String name) {
    super(ControlType.TEXT, name);
    w = 0;
    h = 0;
  }

  public enum VertAlign {
    TOP,
    CENTER,
    BOTTOM
  }

  public enum HorizAlign {
    LEFT,
    CENTER,
    RIGHT
  }

  Font font = new Font("Arial", Font.PLAIN, 24);
  String textOrig = "";
  String text;
  Color backColor = null;
  Color foreColor = Color.BLACK;

  HorizAlign horizAlign = HorizAlign.CENTER;
  VertAlign vertAlign = VertAlign.CENTER;
  Color borderColor = null;
  int borderWidth = 0;

  double backColorMarginHoriz = 0;
  double backColorMarginVert = 0;
  /**
   * Passed to graphics.drawText inverted, as !drawBackColorNarrow.
   */
  boolean drawBackColorNarrow = false;


  boolean isTextInput = false;
  public void setIsTextInput(boolean value) { isTextInput = value; }
  public boolean getIsTextInput() { return isTextInput; }


  /**
   * Sets both textOrig and the shown text, and keys the block by getFullName() as the other
   * methods do.
   */
  public void drawText(String text,
                       float x,
                       float y,
                       float width,
                       float height,
                       Font font,
                       Color foreColor,
                       Color backColor,
                       HorizAlign horizAlign,
                       VertAlign vertAlign) throws Exception {
    this.textOrig = text;
    this.text = text;
    // Coordinates and size pass through cX/cY, as init does on reInit.
    this.x = cX(x);
    this.y = cY(y);
    this.w = cX(width);
    this.h = cY(height);
    this.font = font;
    this.backColor = backColor;
    this.foreColor = foreColor;
    this.horizAlign = horizAlign;
    this.vertAlign = vertAlign;

    try {
      // Gives the control the parent name "dummy" when it has no full name yet, before the block
      // is added under getFullName().
      if (getFullName() == null)
        setParentName("dummy");
      graphics.addTextBlock(getFullName(), text);
    } catch (Exception ex) {
      throw new Exception("DrawText: can`t add textBlock: " + getFullName());
    }
  }

  @Override
  public void init(boolean reInit) {
    if (reInit) {
      x = cX(xOrig);
      y = cY(yOrig);
      w = cX(wOrig);
      h = cY(hOrig);
    }
  }

  public String getTextEval() {
    return text;
  }

  /**
   * Unlike setCurText, this also sets a fallback parent name when the full name is missing.
   */
  public void setTextEval(String value) throws Exception {
    text = Tools.removeQuotes(value);
    if (getFullName() == null)
      setParentName("dummy");
    graphics.addTextBlock(getFullName(), text);
  }

  public String getOrigText() {
    return textOrig;
  }

  public String getText() {
    return text;
  }

  public void setText(String value) {
    textOrig = value;
  }

  public void setCurText(String value) throws Exception {
    text = value;
    graphics.addTextBlock(getFullName(), text);
  }

  /**
   * Turns each line break into a backslash followed by n, so "Hi\nthere" comes back on one line.
   */
  public String getTextWithNewLines() {
    return textOrig.replace("\n", "\\n");
  }

  public HorizAlign getHorizAlign() {
    return horizAlign;
  }

  public void setHorizAlign(HorizAlign value) {
    horizAlign = value;
  }

  public VertAlign getVertAlign() {
    return vertAlign;
  }

  public void setVertAlign(VertAlign value) {
    vertAlign = value;
  }

  public Font getFont() {
    return font;
  }

  /**
   * The font is assigned before the lookup, so after the exception the control still holds the
   * missing font.
   */
  public void setFont(Font font) throws Exception {
    this.font = font;
    if (!FontPreload.containsFont(font.getName()))
      throw new Exception("Can`t find font: " + font.getName());
  }

  public void setFont(String name, int style, int size) throws Exception {
    Font font = new Font(name, style, size);
    this.font = font;
    if (!FontPreload.containsFont(font.getName()))
      throw new Exception("Can`t find font: " + font.getName());
  }

  public void setHtmlViewPage(String path) {
    RectangleD rect = getRect();
    Events.setHtmlViewPage(rect, path);
  }

  public Color getForeColor() {
    return foreColor;
  }

  public void setForeColor(Color value) {
    foreColor = value;
  }

  public Color getBackColor() {
    return backColor;
  }

  public void setBackColor(Color value) {
    backColor = value;
  }

  public void setBorderColor(Color value) {
    borderColor = value;
  }

  public Color getBorderColor() {
    return borderColor;
  }

  public void setBorderWidth(int width) {
    borderWidth = width;
  }

  public int getBorderWidth() {
    return borderWidth;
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

  public void setBackColorMarginHorizVert(double horiz, double vert) {
    backColorMarginHoriz = horiz;
    backColorMarginVert = vert;
  }

  public void setDrawBackColorNarrow(boolean value) {
    drawBackColorNarrow = value;
  }

  public boolean getDrawBackColorNarrow() {
    return drawBackColorNarrow;
  }

  @Override
  public long getStartTime() { return startTime; }
  /**
   * These read rect from the last getGraphicUpdatedControl, so they reflect the drawn area, not
   * the configured x, y, w and h.
   */
  @Override
  public double getCurLeft() { return rect.x; }
  @Override
  public double getCurTop() { return rect.y; }
  @Override
  public double getCurRight() { return rect.x + rect.width; }
  @Override
  public double getCurBottom() { return rect.y + rect.height; }
  @Override
  public double getCurCenterX() { return rect.x + rect.width / 2; }
  @Override
  public double getCurCenterY() { return rect.y + rect.height / 2; }


  @Override
  public void getGraphicUpdatedControl() throws Exception {
    // Drawing without setCurText, setTextEval or drawText having set text is an error.
    if (text == null)
      throw new Exception("TextControl: " + getName() + "\nNo text has been set.");

    rect = graphics.drawText(getFullName(), x, y, w, h, xAlign, yAlign, font, new ColorB(foreColor),
            new ColorB(backColor), horizAlign, vertAlign, new ColorB(borderColor), borderWidth,
            backColorMarginHoriz, backColorMarginVert, !drawBackColorNarrow);
  }

  /**
   * Measures the block under the same key without drawing it and without xAlign or yAlign.
   */
  public RectangleD getMeasurement() {
    return graphics.measureText(getFullName(), x, y, w, h, font, horizAlign, vertAlign);
  }

  @Override
  public void cleanup() {
    // Removes only this control's own block, keyed by its full name.
    graphics.removeTextBlock(getFullName());
  }


}
