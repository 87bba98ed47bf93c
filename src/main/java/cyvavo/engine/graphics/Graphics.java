/*
 * Process-wide rendering settings held in static fields with defaults: the OPENGL_NVG driver,
 * WAIT_1 vertical sync, a screen width of 0.40 and height of 0.75, and windowed mode. Every value
 * is read and written through static accessors without synchronization, so the last set call wins
 * for all callers.
 */
package cyvavo.engine.graphics;

public class Graphics {
    private static IGraphics.GraphicsDriver graphicsDriver = IGraphics.GraphicsDriver.OPENGL_NVG;

    public static IGraphics.GraphicsDriver getGraphicsDriver() {
        return graphicsDriver;
    }

    public static void setGraphicsDriver(IGraphics.GraphicsDriver graphicsDriver) {
        Graphics.graphicsDriver = graphicsDriver;
    }

    private static IGraphics.VertSync vertSync = IGraphics.VertSync.WAIT_1;

    public static IGraphics.VertSync getVertSync() {
        return vertSync;
    }

    public static void setVertSync(IGraphics.VertSync vertSync) {
        Graphics.vertSync = vertSync;
    }

    private static float screenWidth = 0.40f;

    public static float getScreenWidth() {
        return screenWidth;
    }

    /**
     * The double is narrowed to float, which keeps about seven significant digits; there is no
     * range check, so zero or negative values are stored as given.
     */
    public static void setScreenWidth(double screenWidth) {
        Graphics.screenWidth = (float) screenWidth;
    }

    private static float screenHeight = 0.75f;

    public static float getScreenHeight() {
        return screenHeight;
    }

    public static void setScreenHeight(double screenHeight) {
        Graphics.screenHeight = (float) screenHeight;
    }

    private static boolean fullScreen = false;

    public static boolean getFullScreen() {
        return fullScreen;
    }

    public static void setFullScreen(boolean fullScreen) {
        Graphics.fullScreen = fullScreen;
    }
}
