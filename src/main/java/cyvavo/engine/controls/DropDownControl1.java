/*
 * Holds the text and styling of a drop-down control and hands them to the shared graphics object
 * for drawing. The item list is one newline-separated string: setTextEval stores it, registers it
 * as a text block under the control's full name, and counts the items that bound setItemsIndex.
 * init rescales the geometry only on reinit, and getGraphicUpdatedControl draws the text, then
 * measures a single item once and keeps the result. cleanup removes the registered text block.
 */
package cyvavo.engine.controls;

import cyvavo.engine.graphics.FontPreload;
import cyvavo.engine.utils.ColorB;
import cyvavo.engine.utils.RectangleD;

import java.awt.Color;
import java.awt.Font;

public class DropDownControl1 extends BaseControl {

    public DropDownControl1(String name) {
        super(ControlType.DROPDOWN, name);
    }

    Font font = new Font("Arial", Font.PLAIN, 24);
    String textOrig = "";
    String text;
    Color backColor = null;
    Color foreColor = Color.BLACK;
    TextControl.HorizAlign horizAlign = TextControl.HorizAlign.CENTER;
    TextControl.VertAlign vertAlign = TextControl.VertAlign.CENTER;
    Color borderColor = null;
    int borderWidth = 0;
    double backColorMarginHoriz = 0;
    double backColorMarginVert = 0;
    boolean drawBackColorNarrow = false;
    boolean isTextInput = false;
    int maxItems;

    public String getTextEval() {
        return text;
    }

    /**
     * The item count comes from splitting on newlines, so "a\nb\nc" gives maxItems 3 and valid
     * indices 0 to 2. String.split drops trailing empty strings, so "a\nb\n" counts 2, while ""
     * counts 1. A null value throws at the split, after text has already been replaced and the
     * block registered.
     */
    public void setTextEval(String value) throws Exception {
        text = value;
        // When the full name is null, a parent name is assigned before the text block is
        // registered.
        if (getFullName() == null) {
            setParentName("dummy");
        }
        graphics.addTextBlock(getFullName(), text);
        String[] items = value.split("\n");
        maxItems = items.length;
    }

    int itemsIndex = 0;

    public void setItemsIndex(int index) throws Exception {
        // An index is accepted only when 0 <= index < maxItems. Before any setTextEval call
        // maxItems is 0, so every index throws.
        if (index >= 0 && index < maxItems) {
            this.itemsIndex = index;
        } else {
            throw new Exception(
                    "DropDownControl: " + getFullName() + "\nIndex exceeds boundaries: " + String.valueOf(index));
        }
    }

    public int getItemsIndex() {
        return itemsIndex;
    }

    public void setSelectionColor(Color color) {
        selectionColor = color;
    }

    Color selectionColor = Color.YELLOW;
    /**
     * Filled on the first draw by measureDropDown and not cleared anywhere in this class, so later
     * geometry or font changes do not refresh it.
     */
    RectangleD singleSize;

    public String getOrigText() {
        return textOrig;
    }

    public String getText() {
        return text;
    }

    /**
     * Stores only the original text. The displayed text stays unchanged until setTextEval or
     * setCurText runs.
     */
    public void setText(String value) {
        this.textOrig = value;
    }

    /**
     * Replaces the displayed text and re-registers the block, but leaves maxItems as set by the
     * last setTextEval.
     */
    public void setCurText(String value) throws Exception {
        this.text = value;
        graphics.addTextBlock(getFullName(), text);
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

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) throws Exception {
        // The font is assigned before the lookup, so when the exception is thrown the control
        // still keeps the font that was not found.
        this.font = font;
        if (!FontPreload.containsFont(font.getName())) {
            throw new Exception("Can`t find font: " + font.getName());
        }
    }

    public void setFont(String name, int style, int size) throws Exception {
        Font font = new Font(name, style, size);
        this.font = font;
        if (!FontPreload.containsFont(font.getName())) {
            throw new Exception("Can`t find font: " + font.getName());
        }
    }

    public Color getforeColor() {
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
    public void init(boolean reInit) {
        // With reInit false nothing changes. Otherwise x and w are recomputed from the stored
        // originals through cX, and y and h through cY.
        if (reInit) {
            x = cX(xOrig);
            y = cY(yOrig);
            w = cX(wOrig);
            h = cY(hOrig);
        }
    }

    @Override
    public void getGraphicUpdatedControl() throws Exception {
        if (text == null) {
            throw new Exception("TextControl: " + this.getName() + "\nNo text has been set.");
        }
        // The final argument is the negation of drawBackColorNarrow, so the narrow setting is sent
        // as false.
        rect = graphics.drawText(getFullName(), x, y, w, h, xAlign, yAlign, font, new ColorB(foreColor),
                new ColorB(backColor), horizAlign, vertAlign, new ColorB(borderColor), borderWidth,
                backColorMarginHoriz, backColorMarginVert, !drawBackColorNarrow);
        // The item size is measured only once, on the first draw after the text has been drawn.
        if (singleSize == null) {
            singleSize = graphics.measureDropDown(getFullName(), x, y, w, h, font, horizAlign, vertAlign);
        }
    }

    public void cleanup() {
        graphics.removeTextBlock(getFullName());
    }

}
