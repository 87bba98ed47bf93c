package cyvavo.engine.graphics;

import cyvavo.engine.controls.BaseControl;
import cyvavo.engine.controls.TextControl;
import cyvavo.engine.graphics.vsynclistener.VSyncListenerInitiator;
import cyvavo.engine.utils.ColorB;
import cyvavo.engine.utils.RectangleD;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.util.ArrayList;

/**
 * Rendering backend used by the engine. Each drawing call has an overload for ColorB and one for
 * java.awt.Color.
 */
public interface IGraphics {
    void init(boolean continuousRendering) throws Exception;

    void renderLoop() throws Exception;

    void setFinished(boolean finished);

    void checkForEnd();

    boolean checkForExit();

    void setContinuousRenderingBusy(boolean busy);

    void setScreenShot();
    void hideCursor();
    void disableCursor();
    void showCursor();
    Point getCursorPosition();

    VSyncListenerInitiator getVSyncListenerInitiator();

    void cleanup() throws Exception;

    int getWidth();

    int getHeight();

    void addFont(String fontId, String path) throws Exception;

    void preloadFonts(FontPreload fontPreload) throws Exception;

    void addTextBlock(String imageId, String text) throws Exception;

    void removeTextBlock(String imageId);

    /**
     * The returned int identifies the image to drawImage, removeImage and getImageSize.
     */
    int addImage(String imagePath) throws Exception;

    void drawImage(int image, double x, double y, double w, double h, ColorB tintColor, float tintAlpha);

    void removeImage(int image);

    ArrayList<Integer> getImageSize(int image);

    void drawRectangle(double x, double y, double width, double height, ColorB fillColor, int borderWidth, ColorB borderColor);

    void drawRectangle(double x, double y, double width, double height, Color fillColor, int borderWidth, Color borderColor);

    void drawRectangle(RectangleD rectangle, ColorB fillColor, int borderWidth, ColorB borderColor);

    void drawRectangle(RectangleD rectangle, Color fillColor, int borderWidth, Color borderColor);

    void drawRectangleGradient(RectangleD rectangle, ColorB fillColorTop, ColorB fillColorBottom, int borderWidth, ColorB borderColor);

    void drawRectangleGradient(RectangleD rectangle, Color fillColorTop, Color fillColorBottom, int borderWidth, Color borderColor);

    void drawRectangleRounded(double x, double y, double width, double height, double radius, ColorB fillColor, int borderWidth, ColorB borderColor);

    void drawRectangleRounded(double x, double y, double width, double height, double radius, Color fillColor, int borderWidth, Color borderColor);

    void drawTriangle(double x, double y, double width, double height, ColorB fillColor, int borderWidth, ColorB borderColor);

    void drawTriangle(double x, double y, double width, double height, Color fillColor, int borderWidth, Color borderColor);

    void drawCircle(double x, double y, double diameter, ColorB fillColor, int borderWidth, ColorB borderColor);

    void drawCircle(double x, double y, double diameter, Color fillColor, int borderWidth, Color borderColor);

    void drawLine(double x1, double y1, double x2, double y2, int lineWidth, ColorB lineColor);

    void drawLine(double x1, double y1, double x2, double y2, int lineWidth, Color lineColor);

    RectangleD drawText(String text, double bx, double by, double bw, double bh, Font font, ColorB colorShadow, ColorB fontColor, TextControl.HorizAlign horzAlign, TextControl.VertAlign vertAlign, ColorB colorBorder, int borderWidth);

    RectangleD drawText(String text, double bx, double by, double bw, double bh, BaseControl.XAlign xAlign, BaseControl.YAlign yAlign, Font font, ColorB colorShadow, ColorB fontColor, TextControl.HorizAlign horzAlign, TextControl.VertAlign vertAlign, ColorB colorBorder, int borderWidth, double tx, double ty, boolean clip);

    RectangleD measureText(String text, double bx, double by, double bw, double bh, Font font, TextControl.HorizAlign horzAlign, TextControl.VertAlign vertAlign);

    RectangleD measureDropDown(String text, double x, double y, double w, double h, Font font, TextControl.HorizAlign horizAlign, TextControl.VertAlign vertAlign);

    void drawLabel(String label, float x, float y, float w, float h, TextControl.HorizAlign horizAlign, TextControl.VertAlign vertAlign, Font font, ColorB fontColor);

    void drawTextBox(String label, double x, double y, double w, double h, Font font, ColorB fontColor, ColorB textBoxColor);

    void drawSlider(float x, float y, float w, float h, float knob, ColorB fillColor, ColorB knobColor, ColorB borderColor, int borderWidth) throws Exception;

    void clearFrame() throws Exception;

    void clearFrame(Color color);

    void beginFrame();

    void endFrame();

    void swapBuffers() throws Exception;

    void pollEvents();
    void copyBuffer();
    void fboCreate();
    void fboBeginFrame(ColorB colorB);

    void fboBeginFrame();

    void fboEndFrame();
    void fboDelete();
    void imageToFBO();
    void fillPaint();
    void fill();
    void setSwap(boolean value);

    RectangleD getBounds(double x, double y, double maxWidth, Font font, String text);

    int getRefreshRate();


    /**
     * OPENGL_NVG is the only driver and is also the default in Graphics.
     */
    enum GraphicsDriver {OPENGL_NVG}

    /**
     * This stray semicolon is a legal empty member declaration and has no effect.
     */
    ;

    // Vertical syncing (synchronizing your frame swaps with the refresh rate of your monitor) is used to prevent the screen tearing happening,
    // In order to do so, the graphics card waits for the vertical refresh of the monitor before swapping the buffers. with the Vertical sync, we have option to choose whether
    // we want to wait for the buffer swapping after every vertical refresh or after 2 vertical refresh. For example, if the monitor refresh rate is 60 htz, and no vertical syncing,
    // the fraps will give an fps 400 (just an example) but if you turn on vertical doing to 1 then fps should drop 60 (given that your graphic card is at least capable of giving 60 or more fps)
    // and if you choose 2 then it will drop to 30 as it has to wait for 2 vertical refresh before swapping the buffer.

    enum VertSync {OFF, WAIT_1, WAIT_2}
}
