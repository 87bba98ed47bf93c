/*
 * An axis-aligned rectangle in doubles that inflate and deflate resize in place about its center.
 */
package cyvavo.engine.utils;

public class RectangleD {
    public double x;
    public double y;
    public double width;
    public double height;

    public RectangleD(){}

    public RectangleD(double x, double y, double w, double h){
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
    }

    /**
     * Moves every edge outward by value and returns this for chaining, so (10,10,20,20) inflated
     * by 5 becomes (5,5,30,30).
     */
    public RectangleD inflate(double value){
        this.x -= value;
        this.y -= value;
        this.width += value * 2.0;
        this.height += value * 2.0;
        return this;
    }

    /**
     * Sizes are not clamped, so a value above half the width makes the width negative.
     */
    public RectangleD deflate(double value){
        this.x += value;
        this.y += value;
        this.width -= value * 2.0;
        this.height -= value * 2.0;
        return this;
    }
}
