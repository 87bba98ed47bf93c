/*
 * Draws one primitive shape, chosen by graphicType, through the shared graphics object. Each drawX
 * method records geometry, colors and the shape type, and builds the bounding rect.
 * getGraphicUpdatedControl later switches on the stored type to issue the matching graphics call.
 * For LINE, w and h hold the offset from the start point to the end point rather than a size, and
 * both drawLine and init keep them that way. graphicType stays null until a draw method runs, and
 * switching on null throws NullPointerException.
 */
package cyvavo.engine.controls;

import cyvavo.engine.utils.ColorB;
import cyvavo.engine.utils.RectangleD;

import java.awt.Color;

public class GraphicsControl extends BaseControl {

    public GraphicsControl(String name) {
        super(ControlType.GRAPHICS, name);
        // New shapes default to left and top alignment, which the rectangle and triangle bounding
        // rects rely on unless an overload with alignment arguments is used.
        setXAlign(XAlign.LEFT);
        setYAlign(YAlign.TOP);
    }

    public enum GraphicType {
        RECTANGLE, RECTANGLEROUNDED, CIRCLE, TRIANGLE, LINE
    };

    public GraphicType graphicType;
    double radius;
    ColorB backColor;
    int lineWidth;
    ColorB lineColor;
    double radiusOrig = 0;

    @Override
    public void init(boolean reInit) {
        if (reInit) {
            x = cX(xOrig);
            y = cY(yOrig);
            // The radius is rescaled with cX for every shape, so circles and rounded corners scale
            // with the horizontal factor only.
            radius = cX(radiusOrig);
            if (graphicType != GraphicType.LINE) {
                w = cX(wOrig);
                h = cY(hOrig);
            } else {
                // For lines, wOrig and hOrig hold the end point, so the scaled start is
                // subtracted. A scaled end x of 50 with start x 10 gives w 40.
                w = cX(wOrig) - x;
                h = cY(hOrig) - y;
            }
        }
    }

    @Override
    public void getGraphicUpdatedControl() throws Exception {
        switch (graphicType) {
        case RECTANGLE:
            graphics.drawRectangle(getAlignedX(false), getAlignedY(false), w, h, backColor, lineWidth, lineColor);
            break;

        case RECTANGLEROUNDED:
            graphics.drawRectangleRounded(getAlignedX(false), getAlignedY(false), w, h, radius, backColor, lineWidth,
                    lineColor);
            break;

        case CIRCLE:
            graphics.drawCircle(getAlignedX(false), getAlignedY(false), radius, backColor, lineWidth, lineColor);
            break;

        case TRIANGLE:
            // The triangle call receives the aligned y plus h, unlike the rectangle calls, which
            // receive the aligned y itself.
            graphics.drawTriangle(getAlignedX(false), getAlignedY(false) + h, w, h, backColor, lineWidth, lineColor);
            break;

        case LINE:
            // Lines use the raw x and y with the stored offsets, so alignment does not apply to
            // them.
            graphics.drawLine(x, y, w, h, lineWidth, lineColor);
            break;
        }
    }

    /**
     * x2 and y2 pass through setWidth and setHeight, and then the start is subtracted. When the
     * setters leave values unchanged, (10, 20) to (50, 80) gives w 40 and h 60.
     */
    public void drawLine(double x1, double y1, double x2, double y2, int lineWidth, Color lineColor) {
        setX(x1);
        setY(y1);
        setWidth(x2);
        setHeight(y2);
        w = w - x;
        h = h - y;
        this.lineWidth = lineWidth;
        this.lineColor = new ColorB(lineColor);
        graphicType = GraphicType.LINE;
        // The line's rect spans the start point and the offset without alignment, so it matches
        // what the LINE case draws.
        rect = new RectangleD(x, y, w, h);
    }

    public void drawRectangle(double x, double y, double width, double height, Color backColor, int lineWidth,
            Color lineColor) {
        setX(x);
        setY(y);
        setWidth(width);
        setHeight(height);
        this.backColor = new ColorB(backColor);
        this.lineWidth = lineWidth;
        this.lineColor = new ColorB(lineColor);
        graphicType = GraphicType.RECTANGLE;
        rect = new RectangleD(getAlignedX(false), getAlignedY(false), w, h);
    }

    /**
     * Alignment is set before delegating, so the bounding rect built in the delegate uses it.
     */
    public void drawRectangle(double x, double y, double width, double height, XAlign xAlign, YAlign yAlign,
            Color backColor, int lineWidth, Color lineColor) {
        setXAlign(xAlign);
        setYAlign(yAlign);
        drawRectangle(x, y, width, height, backColor, lineWidth, lineColor);
    }

    public void drawRectangleRounded(double x, double y, double width, double height, double radius, Color backColor,
            int lineWidth, Color lineColor) {
        setX(x);
        setY(y);
        setWidth(width);
        setHeight(height);
        setRadius(radius);
        this.backColor = new ColorB(backColor);
        this.lineWidth = lineWidth;
        this.lineColor = new ColorB(lineColor);
        graphicType = GraphicType.RECTANGLEROUNDED;
        rect = new RectangleD(getAlignedX(false), getAlignedY(false), w, h);
    }

    public void drawRectangleRounded(double x, double y, double width, double height, double radius, XAlign xAlign,
            YAlign yAlign, Color backColor, int lineWidth, Color lineColor) {
        setXAlign(xAlign);
        setYAlign(yAlign);
        drawRectangleRounded(x, y, width, height, radius, backColor, lineWidth, lineColor);
    }

    public void drawTriangle(double x, double y, double width, double height, Color backColor, int lineWidth,
            Color lineColor) {
        setX(x);
        setY(y);
        setWidth(width);
        setHeight(height);
        this.backColor = new ColorB(backColor);
        this.lineWidth = lineWidth;
        this.lineColor = new ColorB(lineColor);
        graphicType = GraphicType.TRIANGLE;
        rect = new RectangleD(getAlignedX(false), getAlignedY(false), w, h);
    }

    public void drawTriangle(double x, double y, double width, double height, XAlign xAlign, YAlign yAlign,
            Color backColor, int lineWidth, Color lineColor) {
        setXAlign(xAlign);
        setYAlign(yAlign);
        drawTriangle(x, y, width, height, backColor, lineWidth, lineColor);
    }

    public void drawCircle(double x, double y, double radius, Color backColor, int lineWidth, Color lineColor) {
        setX(x);
        setY(y);
        setRadius(radius);
        this.backColor = new ColorB(backColor);
        this.lineWidth = lineWidth;
        this.lineColor = new ColorB(lineColor);
        graphicType = GraphicType.CIRCLE;
        // The rect is centred on x and y with side 2 * radius. An x and y of 20 with a radius of 5
        // gives (15, 15, 10, 10).
        rect = new RectangleD(this.x - this.radius, this.y - this.radius, 2 * this.radius, 2 * this.radius);
    }

    public void setRadius(double value) {
        // The unscaled value is kept so that init can rescale it on reinit.
        radiusOrig = value;
        radius = cX(value);
    }

    public void setBackColor(Color backColor) {
        this.backColor = new ColorB(backColor);
    }

    public void setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setLineColor(Color lineColor) {
        this.lineColor = new ColorB(lineColor);
    }

}
