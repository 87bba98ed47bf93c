/*
 * Shows an image loaded through the shared graphics object, optionally framed by a border.
 * drawPicture and setPictureEval load the image and keep its ID, freeing any earlier image first;
 * an ID of 0 means none is loaded. init reads the image's pixel size, fits w and h according to
 * the Scale mode, applies alignment, and builds rect from the result. getGraphicUpdatedControl
 * draws the border first and then the image, and cleanup frees the image.
 */
package cyvavo.engine.controls;

import cyvavo.engine.utils.ColorB;
import cyvavo.engine.utils.RectangleD;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;

public class PictureControl extends BaseControl {

    public PictureControl(String name) {
        super(ControlType.PICTURE, name);
    }

    // constants

    public enum Scale {
        NONE, WIDTH, HEIGHT, STRETCH, STRETCH_ASPECTRATIO
    }

    public enum Corners {
        STRAIGHT, ROUNDED
    }

    // fields
    Font font = new Font("Arial", Font.PLAIN, 24);
    String textOrig = "";
    String text;
    String pictureOrig;
    String picture;
    double r = 0;
    ColorB backColor = new ColorB(Color.WHITE);
    String path;
    String baseFolder;
    int imageID;
    ColorB borderColor = new ColorB(Color.BLUE);
    int borderWidth = 0;
    Scale scale = Scale.NONE;
    boolean interpolate = true;
    int zOrder = 1;

    /**
     * Stores both the given and the scaled geometry. A picture that can't be loaded throws, with
     * the control name added.
     */
    public void drawPicture(String picture, float x, float y, float width, float height, Color backColor, double r) throws Exception {
        pictureOrig = picture;
        path = baseFolder + "/" + pictureOrig;
        xOrig = x;
        yOrig = y;
        wOrig = width;
        hOrig = height;
        this.x = cX(x);
        this.y = cY(y);
        w = cX(width);
        h = cY(height);
        this.backColor = new ColorB(backColor);
        this.r = r;
        try {
            // The load uses the picture argument as given, without baseFolder or a "stimuli/"
            // prefix.
            if (imageID != 0) graphics.removeImage(imageID);
            imageID = graphics.addImage(picture);
        } catch (Exception e) {
            throw new Exception("PictureControl: " + this.name + "\nDrawPicture:\n" + e.getMessage());
        }
    }

    int alpha = 1;

    @Override
    public void init(boolean reInit) {
        
        // Geometry is rescaled when either the control's own reInit flag or the argument is set.
        // Otherwise the w and h from the last init are the starting point for the scale below.
        if (this.reInit || reInit) {
            x = cX(xOrig);
            y = cY(yOrig);
            w = cX(wOrig);
            h = cY(hOrig);
        }
        ArrayList<Integer> sizeAr = graphics.getImageSize(imageID);
        // Entries 0 and 1 are used as the image width and height, so an 800 by 400 image gives an
        // aspect ratio of 2.
        float aspectRatio = (float) sizeAr.get(0) / sizeAr.get(1);
        switch (scale) {
        case NONE:
            // NONE ignores the scaled box and uses the image's pixel size as it is.
            w = sizeAr.get(0);
            h = sizeAr.get(1);
            ;
            break;

        case WIDTH:
            // Width follows height: h 100 with ratio 2 gives w 200.
            w = h * aspectRatio;
            break;

        case HEIGHT:
            // Height follows width: w 300 with ratio 2 gives h 150.
            h = w / aspectRatio;
            break;

        case STRETCH_ASPECTRATIO:
            // w bigger than h: wider than height
            if (sizeAr.get(0) > sizeAr.get(1)) {
                // try using full width if it fits in the height
                double wantedH = w / aspectRatio;
                // Example: an 800 by 400 image (ratio 2) in a 300 by 100 box wants h 150, which
                // exceeds 100, so w becomes 200 and h stays 100.
                if (wantedH > h) {
                    // height not enough, so match height an reduce width
                    w = h * aspectRatio;
                } else {
                    // height is enough, so use it
                    h = wantedH;
                }
            }
            // h bigger than w: higher than width
            else {
                // try using full height if it fits in the width
                double wantedW = h * aspectRatio;
                // Square images also take this branch. Example: a 400 by 800 image (ratio 0.5) in
                // a 300 by 100 box wants w 50, which fits, so w becomes 50. STRETCH has no case
                // and keeps the scaled box unchanged.
                if (wantedW > w) {
                    // width is not enough, so match width
                    h = w / aspectRatio;
                } else {
                    // width is enough, so use it
                    w = wantedW;
                }
            }
            break;
        }
        // Alignment is applied only after the final size is known, because the aligned position
        // depends on w and h.
        x = getAlignedX(false);
        y = getAlignedY(false);
        rect = new RectangleD(x, y, w, h);
        // A redraw is flagged on reinit or when startTime is still 0.
        if (startTime == 0 || reInit) {
            invalidate = true;
        }
    }

    public String getPictureEval() {
        return picture;
    }

    public void setPictureEval(String value) throws Exception {
        picture = value;
        // path is built from pictureOrig, while the image is loaded from "stimuli/" plus the
        // evaluated picture.
        path = baseFolder + "/" + pictureOrig;
        try {
            // The previous picture is freed before the new one is loaded.
            if (imageID != 0) graphics.removeImage(imageID);
            imageID = graphics.addImage("stimuli/" + picture);
        } catch (Exception ex) {
            throw new Exception("PictureControl: " + this.name + "\nSetPicture:\n" + ex.getMessage());
        }
    }

    public String getOrigPicture() {
        return pictureOrig;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        pictureOrig = picture;
    }

    public double getRadius() {
        return r;
    }

    public void setRadius(double value) {
        r = value;
    }

    public ColorB getBackColor() {
        return backColor;
    }

    public void setBackColor(Color value) {
        backColor = new ColorB(value);
    }

    public ColorB getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(Color value) {
        borderColor = new ColorB(value);
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(int value) {
        borderWidth = value;
    }

    public long getStartTime() {
        return startTime;
    }

    public Scale getScale() {
        return scale;
    }

    public void setScale(Scale scaleType) {
        scale = scaleType;
    }

    public int getAlpha() {
        return alpha;
    }

    public boolean getInterpolate() {
        return interpolate;
    }

    @Override
    public void getGraphicUpdatedControl() {
        // The stored rect is replaced by the current geometry truncated to ints, while the image
        // itself is drawn with the unrounded values.
        rect.x = (int) x;
        rect.y = (int) y;
        rect.width = (int) w;
        rect.height = (int) h;
        if (borderWidth > 0) {
            // The border is drawn first with a null fill, so the image drawn next covers the
            // inside of the rectangle.
            graphics.drawRectangle(rect.x, rect.y, rect.width, rect.height, null, borderWidth, borderColor);
        }
        graphics.drawImage(imageID, x, y, w, h, backColor, (float) r);
    }

    public void cleanup() {
        graphics.removeImage(imageID);
    }

}
