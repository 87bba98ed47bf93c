/*
 * Opens a GLFW window with an OpenGL context, draws experiment pages through NanoVG and opens an
 * OpenAL device to serve the engine's IGraphics calls. init runs first: it sizes the window from
 * the screen settings and installs callbacks that feed keys and mouse input to Events and track
 * framebuffer size and content scale. renderLoop then creates the NanoVG context and loops:
 * recompute the logical size, redraw invalidated controls of the current page, swap under a lock,
 * poll events. Drawing and text methods issue NanoVG calls, and text methods read UTF-8 blocks
 * kept by name in the nested Resources class. cleanup sets finished under that lock before tearing
 * everything down.
 */
package cyvavo.engine.graphics.openglnanovg;

import cyvavo.engine.Debug;
import cyvavo.engine.Events;
import cyvavo.engine.ExperimentBuild;
import cyvavo.engine.Flow;
import cyvavo.engine.Timing;
import cyvavo.engine.controls.BaseControl;
import cyvavo.engine.controls.BaseControl.XAlign;
import cyvavo.engine.controls.BaseControl.YAlign;
import cyvavo.engine.controls.Page;
import cyvavo.engine.controls.TextControl.HorizAlign;
import cyvavo.engine.controls.TextControl.VertAlign;
import cyvavo.engine.controls.VUControl;
import cyvavo.engine.controls.VideoControl;
import cyvavo.engine.controls.eyeTracking.TobiiCalibrateControl;
import cyvavo.engine.controls.eyeTracking.TobiiFixationControl;
import cyvavo.engine.controls.eyeTracking.TobiiTrackStatusControl;
import cyvavo.engine.graphics.FontPreload;
import cyvavo.engine.graphics.FontRec;
import cyvavo.engine.graphics.Graphics;
import cyvavo.engine.graphics.IGraphics;
import cyvavo.engine.graphics.vsynclistener.VSyncListenerInitiator;
import cyvavo.engine.utils.ColorB;
import cyvavo.engine.utils.RectangleD;

import eyetracking.tobii.Tobii;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.Callbacks;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWCursorPosCallback;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.glfw.GLFWFramebufferSizeCallback;
import org.lwjgl.glfw.GLFWImage;
import org.lwjgl.glfw.GLFWKeyCallback;
import org.lwjgl.glfw.GLFWMouseButtonCallback;
import org.lwjgl.glfw.GLFWVidMode;
import org.lwjgl.nanovg.NVGColor;
import org.lwjgl.nanovg.NVGLUFramebuffer;
import org.lwjgl.nanovg.NVGPaint;
import org.lwjgl.nanovg.NVGTextRow;
import org.lwjgl.nanovg.NanoVG;
import org.lwjgl.nanovg.NanoVGGL3;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALCCapabilities;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.stb.STBImage;
import org.lwjgl.system.Callback;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.system.Platform;

import static org.lwjgl.nanovg.NanoVG.*;
import static org.lwjgl.opengl.GL11C.*;
import static org.lwjgl.opengl.GL30.glBlitFramebuffer;

/**
 * The window handle and the offscreen framebuffer are static fields, so every instance of this
 * class shares them.
 */
public class GraphicsNanoVG implements IGraphics {
    GLFWErrorCallback errorCallback;
    GLFWKeyCallback keyCallback;
    GLFWMouseButtonCallback mouseButtonCallback;
    GLFWCursorPosCallback cursorPosCallback;
    GLFWFramebufferSizeCallback fsCallback;
    Callback debugProc;
    /**
     * NanoVG context handle; it stays 0 until renderLoop creates it, so drawing, fonts and images
     * only work after that point, and cleanup deletes it only when it is non-zero.
     */
    long vg;
    /**
     * Static so that statCheckForExit can reach the window without an instance; init assigns it
     * and the other methods use it.
     */
    static long window;
    int width = 0;
    int height = 0;
    /**
     * Fractions of the monitor size for a windowed window when neither width nor height is
     * configured, e.g. 0.4 × 1920 = 768 and 0.75 × 1080 = 810.
     */
    double widthDefault = 0.4;
    double heightDefault = 0.75;

    /**
     * Guards the buffer swap against cleanup: both swap paths check finished inside this lock, and
     * cleanup sets finished and destroys the window inside it, so no swap can target a destroyed
     * window.
     */
    Object lock = new Object();

    boolean vsync = true;

    /**
     * Framebuffer size in pixels, written by init and by the framebuffer size callback; on macOS
     * the callback stores the size multiplied by the content scale.
     */
    int framebufferWidth;
    int framebufferHeight;
    /**
     * Content scale of the window, written by init and by the content scale callback; logical
     * width and height are the framebuffer size divided by these, and NanoVG receives the larger
     * of the two as its pixel ratio.
     */
    float contentScaleX;
    float contentScaleY;

    boolean useFullScreen = false;

    ExperimentBuild experimentBuild;
    Flow flow;

    /**
     * Ends renderLoop's while loop and stops further swaps; set by setFinished and by cleanup.
     */
    boolean finished = false;
    /**
     * Resources keeps its state in static fields, so this instance field carries none of it.
     */
    Resources resources = new Resources();

    /**
     * Replaced in init by the primary monitor's refresh rate.
     */
    int refreshRate = 60;
    double userWidth;
    double userHeight;

    VSyncListenerInitiator vSyncListenerInitiator;

    /**
     * Set when the current renderLoop pass has something to show and cleared after each swap;
     * setSwap lets other code request a swap.
     */
    boolean swap;

    ArrayList<VideoControl> videoControls;

    long deviceAL, contextAL;

    /**
     * True while a video or eye-tracker control draws on every pass; while set, the page's
     * invalidate flag is not cleared, so the page is redrawn on each loop pass.
     */
    boolean continuousRenderingBusy;

    /**
     * Forces the next frame to be drawn and its controls to be re-initialised; renderLoop sets it
     * when the logical size changes after the first pass and clears it after drawing.
     */
    boolean repaint = false;
    /**
     * Screenshot request, consumed by the next swap in renderLoop, which saves the image before
     * swapping.
     */
    public boolean screenShot = false;

    /**
     * Offscreen framebuffer used by the fbo methods.
     */
    private static NVGLUFramebuffer fb;
    /**
     * Image paint filled by imageToFBO and reused by fillPaint.
     */
    NVGPaint img = NVGPaint.create();

    /**
     * Receives the line height from nvgTextMetrics; static and shared by the text methods, each of
     * which rewrites it before reading it.
     */
    private static final FloatBuffer lineh = BufferUtils.createFloatBuffer(1);
    /**
     * Holds up to three rows from nnvgTextBreakLines, which is why the text methods break text in
     * batches and resume from the last row's next pointer.
     */
    private static final NVGTextRow.Buffer rows = NVGTextRow.create(3);
    /**
     * Output of nvgTextBoxBounds and nvgTextBounds as four floats: xmin, ymin, xmax, ymax.
     */
    FloatBuffer bounds = BufferUtils.createFloatBuffer(4);

    /**
     * Only stores references; the window comes from init and the GL, NanoVG and OpenAL contexts
     * from renderLoop.
     */
    public GraphicsNanoVG(ExperimentBuild experimentBuild, Flow flow) {
        this.experimentBuild = experimentBuild;
        this.flow = flow;
    }

    @Override
    public void setFinished(boolean value) {
        this.finished = value;
    }

    @Override
    public void cleanup() throws Exception {
        // finished is set and the window destroyed under the lock, so a swap in renderLoop or
        // swapBuffers, which checks finished under the same lock, cannot run against the destroyed
        // window.
        synchronized (lock) {
            finished = true;
            GLFW.glfwDestroyWindow(window);
        }
        // Releases the GLFW callbacks still attached to the window handle.
        Callbacks.glfwFreeCallbacks(window);
        experimentBuild.cleanup();
        if (fb != null)
            fboDelete();
        // Text blocks' native memory and the font bookkeeping are released before the NanoVG
        // context they belong to is deleted.
        Resources.free(vg);
        if (vg != 0L) {
            NanoVGGL3.nvgDelete(vg);
        }
        // Clears LWJGL's thread-local GL capabilities, since the context they describe is gone.
        GL.setCapabilities(null);
        keyCallback.free();
        mouseButtonCallback.free();
        cursorPosCallback.free();
        GLFW.glfwTerminate();
        // glfwSetErrorCallback returns the previously set callback, the print callback installed
        // by init, which is freed here; requireNonNull throws if none was set.
        Objects.requireNonNull(GLFW.glfwSetErrorCallback(null)).free();

        // The OpenAL context is destroyed before the device it was created on is closed.
        ALC10.alcDestroyContext(contextAL);
        ALC10.alcCloseDevice(deviceAL);
    }

    public void waitForEvents() {
        GLFW.glfwWaitEvents();
    }

    @Override
    public void checkForEnd() {
        // Blocks in glfwWaitEvents until an event arrives, and returns once the window is asked to
        // close or finished becomes true.
        while (!finished) {
            if (GLFW.glfwWindowShouldClose(window))
                return;
            GLFW.glfwWaitEvents();
        }
    }

    /**
     * Polls pending events first so that a close request made since the last poll is seen.
     */
    public static boolean statCheckForExit() {
        GLFW.glfwPollEvents();
        return GLFW.glfwWindowShouldClose(window);
    }

    @Override
    public boolean checkForExit() {
        return GLFW.glfwWindowShouldClose(window);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void hideCursor() {
        GLFW.glfwSetInputMode(window, GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_HIDDEN);
    }

    @Override
    public void disableCursor() {
        GLFW.glfwSetInputMode(window, GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_DISABLED);
    }

    @Override
    public void showCursor() {
        GLFW.glfwSetInputMode(window, GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_NORMAL);
    }

    @Override
    public Point getCursorPosition() {
        // Returns GLFW's cursor position truncated to int, without the content-scale division that
        // the mouse callbacks apply.
        DoubleBuffer xBuffer = BufferUtils.createDoubleBuffer(1);
        DoubleBuffer yBuffer = BufferUtils.createDoubleBuffer(1);
        GLFW.glfwGetCursorPos(window, xBuffer, yBuffer);
        return new Point((int) xBuffer.get(0), (int) yBuffer.get(0));
    }

    @Override
    public int getRefreshRate() {
        return refreshRate;
    }

    @Override
    public void init(boolean debugGraphic) throws Exception {
        // Width and height settings below 1.0 are fractions of the monitor size and 0 means unset;
        // other values are passed to glfwCreateWindow as sizes.
        useFullScreen = Graphics.getFullScreen();
        userWidth = Graphics.getScreenWidth();
        userHeight = Graphics.getScreenHeight();

        // Setup an error callback. The default implementation
        // will print the error message in System.err.
        GLFW.glfwSetErrorCallback(errorCallback = GLFWErrorCallback.createPrint(System.err));

        // Initialize GLFW. Most GLFW functions will not work before doing this.
        if (!GLFW.glfwInit())
            throw new IllegalStateException("Unable to initialize GLFW");

        // Configure our window
        if (Platform.get() == Platform.MACOSX) {
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
            GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
            GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
            GLFW.glfwWindowHint(GLFW.GLFW_COCOA_RETINA_FRAMEBUFFER, GLFW.GLFW_FALSE);
        } else if (Platform.get() == Platform.LINUX) {
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
            // Compatibility profile: VideoControl draws with fixed-function calls beside NanoVG.
            GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_COMPAT_PROFILE);
        }

        // create window
        String header = "ED - Experiment Designer";
        // The primary monitor's video mode supplies the refresh rate, the full-screen size and the
        // aspect ratio used to fill in a missing window dimension.
        long monitor = GLFW.glfwGetPrimaryMonitor();
        GLFWVidMode vidMode = GLFW.glfwGetVideoMode(monitor);
        refreshRate = vidMode.refreshRate();
        // Height over width, e.g. 1080 / 1920 = 0.5625.
        double aspectRatio = (double) vidMode.height() / (double) vidMode.width();

        // A fraction becomes a size, e.g. 0.5 on a 1920-wide monitor gives 960; a 0 setting stays
        // 0 and is handled by the branches below.
        if (userWidth < 1.0)
            userWidth *= vidMode.width();
        if (userHeight < 1.0)
            userHeight *= vidMode.height();

        if (useFullScreen) {
            // create full screen window
            width = vidMode.width();
            height = vidMode.height();
            window = GLFW.glfwCreateWindow(width, height, header, monitor,
                    MemoryUtil.NULL);
            // Applies the monitor, size and refresh rate to the full-screen window created on that
            // monitor.
            GLFW.glfwSetWindowMonitor(window, monitor, 0, 0, vidMode.width(), vidMode.height(),
                    refreshRate);
        } else {
            // create windowed window
            if (userWidth == 0 && userHeight == 0) {
                // Neither dimension given: both come from the default fractions.
                userWidth = widthDefault * vidMode.width();
                userHeight = heightDefault * vidMode.height();
                window = GLFW.glfwCreateWindow((int) userWidth, (int) userHeight, header, MemoryUtil.NULL, MemoryUtil.NULL);
            } else if (userWidth == 0) {
                // Only the height given: the width follows the monitor aspect, e.g. 450 / 0.5625 =
                // 800.
                userWidth = userHeight / aspectRatio;
                window = GLFW.glfwCreateWindow((int) userWidth, (int) userHeight, header, MemoryUtil.NULL, MemoryUtil.NULL);
            } else if (userHeight == 0) {
                // Only the width given: the height follows the monitor aspect, e.g. 800 × 0.5625 =
                // 450.
                userHeight = userWidth * aspectRatio;
                window = GLFW.glfwCreateWindow((int) userWidth, (int) userHeight, header, MemoryUtil.NULL, MemoryUtil.NULL);
            } else
                window = GLFW.glfwCreateWindow((int) userWidth, (int) userHeight, header, MemoryUtil.NULL, MemoryUtil.NULL);

            // Windowed windows are placed 50 screen units from the top-left corner.
            GLFW.glfwSetWindowPos(window, 50, 50);
        }

        // register callbacks
        GLFW.glfwSetKeyCallback(window, keyCallback = new GLFWKeyCallback() {
            @Override
            public void invoke(long window, int key, int scancode, int action, int mods) {
                // for Linux - close window and finish experiment while SHIFT + CTRL + ALT are held down
                if (Platform.get() == Platform.LINUX) {
                    // Linux only: holding any Shift, any Alt and any Control together, checked by
                    // polling key states on each key event, closes the window and marks the
                    // experiment finished.
                    if ((GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_SHIFT) == GLFW.GLFW_PRESS ||
                            GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_SHIFT) == GLFW.GLFW_PRESS) &&
                            (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_ALT) == GLFW.GLFW_PRESS ||
                                    GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_ALT) == GLFW.GLFW_PRESS) &&
                            (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_CONTROL) == GLFW.GLFW_PRESS ||
                                    GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_CONTROL) == GLFW.GLFW_PRESS)) {
                        GLFW.glfwSetWindowShouldClose(window, true);
                        Events.experimentFinished = true;
                    }
                }
                // On any platform, a key event whose modifier bits are exactly Control, Shift and
                // Alt requests closing; the three flags are distinct bits, so their sum equals
                // their OR.
                if (mods == GLFW.GLFW_MOD_CONTROL + GLFW.GLFW_MOD_SHIFT + GLFW.GLFW_MOD_ALT) {
                    GLFW.glfwSetWindowShouldClose(window, true);
                }
                // Every key event is still forwarded to Events, including the one that closed the
                // window.
                Events.appendKey(key, scancode, action, mods);
            }
        });

        GLFW.glfwSetMouseButtonCallback(window, mouseButtonCallback = new GLFWMouseButtonCallback() {
            public void invoke(long window, int button, int action, int mods) {
                DoubleBuffer xBuffer = BufferUtils.createDoubleBuffer(1);
                DoubleBuffer yBuffer = BufferUtils.createDoubleBuffer(1);
                GLFW.glfwGetCursorPos(window, xBuffer, yBuffer);
                // Outside macOS the cursor position is divided by the content scale so clicks are
                // in the same logical units as width and height; on macOS GLFW's coordinates are
                // passed as they are.
                if (Platform.get() != Platform.MACOSX)
                    Events.appendMouseButton(xBuffer.get(0) / contentScaleX, yBuffer.get(0) / contentScaleY, button, action, mods);
                else
                    Events.appendMouseButton(xBuffer.get(0), yBuffer.get(0), button, action, mods);
            }
        });

        GLFW.glfwSetCursorPosCallback(window, cursorPosCallback = new GLFWCursorPosCallback() {
            @Override
            public void invoke(long window, double xpos, double ypos) {
                // Mouse moves carry whether the left button is held, so dragging can be told from
                // hovering.
                boolean isClick = GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
                if (Platform.get() != Platform.MACOSX)
                    Events.appendMouseMove(xpos / contentScaleX, ypos / contentScaleY, isClick);
                else
                    Events.appendMouseMove(xpos, ypos, isClick);
            }
        });

        // Stores the new framebuffer size, which renderLoop reads on its next pass; on macOS the
        // stored value is scaled up, e.g. 800 at scale 2 becomes 1600, so dividing by the scale
        // gives 800 again.
        GLFW.glfwSetFramebufferSizeCallback(window,
                (handle, w, h) -> {
                    framebufferWidth = w;
                    framebufferHeight = h;
                    if (Platform.get() == Platform.MACOSX) {
                        framebufferWidth = (int) (framebufferWidth * contentScaleX);
                        framebufferHeight = (int) (framebufferHeight * contentScaleY);
                    }
                }
        );

        // Keeps the scale current for the logical size and the mouse-coordinate conversion.
        GLFW.glfwSetWindowContentScaleCallback(window, (handle, xscale, yscale) -> {
            contentScaleX = xscale;
            contentScaleY = yscale;
        });

        // Get the framebuffer size and content scale of the window, then set the icon

        try (MemoryStack stack = MemoryStack.stackPush()) {
            // These stack buffers last only for this block; setIcon allocates on the same stack,
            // so it has to run inside it.
            IntBuffer fw = stack.mallocInt(1);
            IntBuffer fh = stack.mallocInt(1);
            FloatBuffer sx = stack.mallocFloat(1);
            FloatBuffer sy = stack.mallocFloat(1);
            GLFW.glfwGetFramebufferSize(window, fw, fh);
            framebufferWidth = fw.get(0);
            framebufferHeight = fh.get(0);
            GLFW.glfwGetWindowContentScale(window, sx, sy);
            contentScaleX = sx.get(0);
            contentScaleY = sy.get(0);
            setIcon(stack);
        }

        // compute logical window size
        width = (int) (framebufferWidth / contentScaleX);
        // The logical size is framebuffer pixels over content scale, e.g. 1920 / 1.5 = 1280, and
        // is published through Graphics for the layout code.
        height = (int) (framebufferHeight / contentScaleY);
        Graphics.setScreenWidth(width);
        Graphics.setScreenHeight(height);
    }

    /**
     * Loads the bundled PNG icon into memory, decodes it to RGBA with STB and sets it as the
     * window icon. Any failure, including a missing resource whose null stream fails on read, is
     * rethrown as a plain Exception carrying only the message.
     */
    void setIcon(MemoryStack stack) throws Exception {
        IntBuffer w = stack.mallocInt(1);
        IntBuffer h = stack.mallocInt(1);
        IntBuffer comp = stack.mallocInt(1);

        // One-entry icon array allocated on the caller's stack.
        GLFWImage.Buffer icons = GLFWImage.mallocStack(1, stack);
        try (InputStream in = this.getClass().getClassLoader().getResourceAsStream("cyvavo/icons/EDOrigBold.png")) {
            // Reads the whole resource in 1024-byte chunks, since STB decodes from one complete
            // in-memory buffer.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int nRead;
            byte[] data = new byte[1024];
            while ((nRead = in.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }
            byte[] icon = buffer.toByteArray();
            // STB needs a direct buffer, so the bytes are copied into stack memory and rewound
            // before decoding.
            ByteBuffer iconBuf = stack.malloc(icon.length);
            iconBuf.put(icon);
            iconBuf.position(0);
            // Asks for 4 channels so the pixels are RGBA, as GLFW expects for icons; w and h
            // receive the image size.
            ByteBuffer imgBuffer = STBImage.stbi_load_from_memory(iconBuf, w, h, comp, 4);
            if (imgBuffer == null) {
                throw new NullPointerException("Failed to load window icon");
            }
            icons.position(0);
            icons.width(w.get(0));
            icons.height(h.get(0));
            imgBuffer.position(0);
            icons.pixels(imgBuffer);
            icons.position(0);
            // GLFW copies the icon pixels, so the STB buffer can be freed right after.
            GLFW.glfwSetWindowIcon(window, icons);
            STBImage.stbi_image_free(imgBuffer);
        } catch (Exception ex) {
            throw new Exception("Graphics.setIcon:\n" + ex.getMessage());
        }
    }

    @Override
    public VSyncListenerInitiator getVSyncListenerInitiator() {
        return vSyncListenerInitiator;
    }

    void initializeAL() {
        // Opens the default device and a context with default attributes, makes it current and
        // builds the AL capabilities from the device's, so OpenAL calls work once renderLoop has
        // called this.
        deviceAL = ALC10.alcOpenDevice((ByteBuffer)null);
        ALCCapabilities deviceCaps = ALC.createCapabilities(deviceAL);
        contextAL = ALC10.alcCreateContext(deviceAL, (IntBuffer)null);
        ALC10.alcMakeContextCurrent(contextAL);
        AL.createCapabilities(deviceCaps);
    }

    @Override
    public void setContinuousRenderingBusy(boolean value) {
        continuousRenderingBusy = value;
    }

    @Override
    public void renderLoop() throws Exception {
        // Listeners registered with this initiator run after each swap; it is created here, so
        // getVSyncListenerInitiator returns null until renderLoop starts.
        vSyncListenerInitiator = new VSyncListenerInitiator();
        GLFW.glfwMakeContextCurrent(window);
        // The context must be current before glfwSwapInterval, which applies to the current
        // context; the interval is the number of vertical retraces waited per swap.
        switch (Graphics.getVertSync()) {
            case OFF:
                GLFW.glfwSwapInterval(0);
                break;
            case WAIT_1:
                GLFW.glfwSwapInterval(1);
                break;
            case WAIT_2:
                GLFW.glfwSwapInterval(2);
                break;
        }
        GLFW.glfwShowWindow(window);

        // Loads GL function pointers for the now-current context, which NanoVG creation needs.
        GL.createCapabilities();

        // Antialiased NanoVG context on the GL3 backend; a 0 handle means creation failed.
        vg = NanoVGGL3.nvgCreate(NanoVGGL3.NVG_ANTIALIAS);
        if (vg == 0)
            throw new RuntimeException("Could not init nanovg.");

        initializeAL();
        // Fonts are registered with vg, so they can only be preloaded once it exists.
        experimentBuild.preloadFonts();
        // Resets GLFW's timer to zero at the start of rendering.
        GLFW.glfwSetTime(0);

        // Clears to gray and shows that frame before any page is drawn.
        ColorB background = new ColorB(Color.GRAY);
        GL11C.glClearColor(background.getNVG().r(), background.getNVG().g(), background.getNVG().b(), background.getNVG().a());
        GL11C.glClear(GL11C.GL_COLOR_BUFFER_BIT | GL11C.GL_DEPTH_BUFFER_BIT | GL11C.GL_STENCIL_BUFFER_BIT);
        GLFW.glfwSwapBuffers(window);

        // prevWidth and prevHeight start at 0 so the first pass always applies the size without
        // counting as a resize.
        swap = false;
        int prevWidth = 0;
        int prevHeight = 0;
        continuousRenderingBusy = false;
        // main render loop
        while (!finished) {
            // Recomputed each pass from values the callbacks may have changed during the last
            // poll.
            width = (int) (framebufferWidth / contentScaleX);
            height = (int) (framebufferHeight / contentScaleY);
            if (prevWidth != width || prevHeight != height) {
                // Only a change after the first pass forces a repaint of the page.
                if (prevWidth != 0)
                    repaint = true;
                prevWidth = width;
                prevHeight = height;
                BaseControl.setWindowSize(width, height);
                Graphics.setScreenWidth(width);
                Graphics.setScreenHeight(height);
                // The viewport uses framebuffer pixels outside macOS and the logical size on
                // macOS.
                if (Platform.get() != Platform.MACOSX) {
                    glViewport(0, 0, framebufferWidth, framebufferHeight);
                } else
                    glViewport(0, 0, width, height);
            }
            // draw by NanoVG
            try {
                // checkStatus is called on every pass; drawing happens only while the flow runs
                // and the current page is neither initialising nor ended.
                Flow.Status status = flow.checkStatus();
                if (status == Flow.Status.RUNNING && flow.getCurPageStatus() != Page.Status.INIT && flow.getCurPageStatus() != Page.Status.ENDED) {
                    // A frame is built only when the page is invalidated or a resize asked for a
                    // repaint; otherwise the pass only handles swapping and events.
                    if (flow.getCurPage().getInvalidate() || repaint) {
                        // The frame is sized in logical units and the larger content scale is the
                        // pixel ratio, so NanoVG maps logical units onto framebuffer pixels.
                        nvgBeginFrame(vg, width, height, Math.max(contentScaleX, contentScaleY));
                        Debug.writeLineInternal("flow_invalidate\t" + Timing.getTimeStampAsString());

                        // Opaque pages clear to their background color; transparent pages start
                        // from a copy of the front buffer, so what was last shown stays under the
                        // new drawing.
                        if (!flow.getCurPage().getTransparent()) {
                            ColorB color = new ColorB(flow.getCurPage().backColor);
                            glClearColor(color.getR(), color.getG(), color.getB(), color.getA());
                            glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT | GL_STENCIL_BUFFER_BIT);
                        } else {
                            glReadBuffer(GL_FRONT);
                            glDrawBuffer(GL_BACK);
                            // The copy follows the viewport rule: framebuffer pixels outside macOS.
                            if (Platform.get() != Platform.MACOSX)
                                glBlitFramebuffer(0, 0, framebufferWidth, framebufferHeight, 0, 0, framebufferWidth, framebufferHeight, GL_COLOR_BUFFER_BIT, GL_NEAREST);
                            else
                                glBlitFramebuffer(0, 0, width, height, 0, 0, width, height, GL_COLOR_BUFFER_BIT, GL_NEAREST);
                        }
                        boolean audioInvalidate = false;
                        // Only invalidated controls take part; controls with a delayed build are
                        // re-initialised on repaint and request a swap but are not drawn here.
                        for (BaseControl control : flow.getControls()) {
                            if (control.invalidate && !control.getDelayControlBuild()) {
                                switch (control.controlType) {
                                    case VIDEO:
                                        // Video: the first pass starts playback, remembers the
                                        // control and turns on continuous rendering; later passes
                                        // render while it plays, and once stopped the control is
                                        // no longer invalidated and continuous rendering ends.
                                        if (((VideoControl) control).getStatus() == VideoControl.Status.IDLE) {
                                            ((VideoControl) control).play();
                                            if (videoControls == null)
                                                videoControls = new ArrayList<>();
                                            videoControls.add((VideoControl) control);
                                            ((VideoControl) control).render();
                                            continuousRenderingBusy = true;
                                        } else if (((VideoControl) control).getStatus() != VideoControl.Status.STOPPED) {
                                            ((VideoControl) control).render();
                                        } else {
                                            control.invalidate = false;
                                            continuousRenderingBusy = false;
                                        }
                                        break;
                                    case VU_METER:
                                        // VU meter: started once while idle, re-initialised on
                                        // repaint, then drawn like an ordinary control.
                                        if (((VUControl) control).getStatus() == VUControl.Status.IDLE)
                                            ((VUControl) control).start();
                                        if (repaint)
                                            control.init(true);
                                        control.getGraphicUpdatedControl();
                                        swap = true;
                                        break;
                                    case EYETRACKER_TOBII_TRACKSTATUS:
                                        // With Tobii disabled the page ends at once; the other
                                        // Tobii controls below do the same.
                                        if (!Tobii.getEnabled()) {
                                            flow.getCurPage().setEndStatus();
                                        } else {
                                            if (((TobiiTrackStatusControl) control).getStatus() == TobiiTrackStatusControl.Status.IDLE) {
                                                ((TobiiTrackStatusControl) control).start();
                                                ((TobiiTrackStatusControl) control).render();
                                                continuousRenderingBusy = true;
                                            } else if (((TobiiTrackStatusControl) control).getStatus() != TobiiTrackStatusControl.Status.STOPPED) {
                                                ((TobiiTrackStatusControl) control).render();
                                            }
                                        }
                                        break;
                                    case EYETRACKER_TOBII_CALIBRATE:
                                        if (!Tobii.getEnabled()) {
                                            flow.getCurPage().setEndStatus();
                                        } else {
                                            // Calibration is started once and the flow status is
                                            // set to FINISHED; unlike the other Tobii controls it
                                            // is not rendered here.
                                            if (((TobiiCalibrateControl) control).getStatus() == TobiiCalibrateControl.Status.IDLE) {
                                                ((TobiiCalibrateControl) control).start();
                                                Flow.setStatus(Flow.Status.FINISHED);
                                            }
                                        }
                                        break;
                                    case EYETRACKER_TOBII_FIXATION:
                                        if (!Tobii.getEnabled()) {
                                            flow.getCurPage().setEndStatus();
                                        } else {
                                            if (((TobiiFixationControl) control).getStatus() == TobiiFixationControl.Status.IDLE) {
                                                ((TobiiFixationControl) control).start();
                                                ((TobiiFixationControl) control).render();
                                                continuousRenderingBusy = true;
                                            } else if (((TobiiFixationControl) control).getStatus() != TobiiFixationControl.Status.STOPPED) {
                                                ((TobiiFixationControl) control).render();
                                            } else {
                                                // A stopped fixation control ends the page.
                                                flow.getCurPage().setEndStatus();
                                            }
                                        }
                                        break;
                                    default:
                                        // Other controls are re-initialised on repaint, redrawn
                                        // through getGraphicUpdatedControl, and a swap is
                                        // requested.
                                        if (repaint)
                                            control.init(true);
                                        control.getGraphicUpdatedControl();
                                        swap = true;
                                        break;
                                }
                            } else if (control.invalidate && control.getDelayControlBuild()) {
                                swap = true;
                                if (repaint)
                                    control.init(true);
                            }
                        }
                        // afterInitFunc runs for each frame in which something was drawn or a
                        // delayed control asked for a swap.
                        if (swap) {
                            flow.getCurPage().afterInitFunc();
                        }
                        if (!swap && !audioInvalidate || continuousRenderingBusy) {
                            swap = true;
                        }
                        // While continuous rendering is busy the page stays invalidated, so the
                        // next pass draws again.
                        if (!continuousRenderingBusy) {
                            flow.getCurPage().setInvalidate(false);
                        }
                        nvgEndFrame(vg);
                        // The repaint request is consumed by this frame.
                        repaint = false;
                    }
                }
            } catch (Exception ex) {
                // Rethrows with only the message, so the original exception type and stack are not
                // kept.
                throw new Exception(ex.getMessage());
            }
            // swap buffers
            if (vSyncListenerInitiator.count() > 0 && !swap)
                swap = true;
            // A swap also happens when vsync listeners are registered, so they run even if nothing
            // was drawn.
            if (swap) {
                synchronized (lock) {
                    if (!finished) {
                        // A pending screenshot is taken once, before this frame is swapped, at the
                        // logical window size.
                        if (screenShot) {
                            screenShot = false;
                            Screenshot.saveScreenShotGL(getWidth(), getHeight(),false, "stimuli/screenShot.png");
                        }
                        Debug.writeLineInternal("swap_before_SYNC\t" + Timing.getTimeStampAsString());
                        GLFW.glfwSwapBuffers(window);
                        // glFinish blocks until every queued GL command has completed, so the
                        // listeners and the after-swap timestamp run only after that.
                        GL11C.glFinish();
                        vSyncListenerInitiator.executeAll();
                        Debug.writeLineInternal("swap_after_SYNC\t" + Timing.getTimeStampAsString());
                    }
                }
                swap = false;
            }
            // check events
            GLFW.glfwPollEvents();
        }
    }

    @Override
    public void setScreenShot() {
        screenShot = true;
    }

    @Override
    public void clearFrame() throws Exception {
        // Clears with the current page's background color, so a current page is required.
        ColorB color = new ColorB(flow.getCurPage().backColor);
        glClearColor(color.getR(), color.getG(), color.getB(), color.getA());
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT | GL_STENCIL_BUFFER_BIT);
    }

    @Override
    public void clearFrame(Color color) {
        ColorB colorB = new ColorB(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
        glClearColor(colorB.getR(), colorB.getG(), colorB.getB(), colorB.getA());
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT | GL_STENCIL_BUFFER_BIT);
    }

    @Override
    public void fboCreate() {
        // An existing FBO is deleted before a new one is created, so calling this after a resize
        // replaces it.
        if (fb != null)
            NanoVGGL3.nvgluDeleteFramebuffer(vg, fb);
        // The size follows the viewport rule: framebuffer pixels outside macOS, the logical size
        // on macOS.
        if (Platform.get() != Platform.MACOSX)
            fb = NanoVGGL3.nvgluCreateFramebuffer(vg, framebufferWidth, framebufferHeight, 0);
        else
            fb = NanoVGGL3.nvgluCreateFramebuffer(vg, width, height, 0);
        if (fb == null)
            throw new RuntimeException("Could not create FBO.");
    }

    @Override
    public void fboDelete() {
        NanoVGGL3.nvgluDeleteFramebuffer(vg, fb);
        fb = null;
    }

    @Override
    public void fboBeginFrame(ColorB color) {
        // Binds the FBO and clears color and stencil, not depth, before opening a NanoVG frame in
        // logical units; fboEndFrame must follow to close the frame and rebind the default
        // framebuffer.
        NanoVGGL3.nvgluBindFramebuffer(vg, fb);
        GL11C.glClearColor(color.getNVG().r(), color.getNVG().g(), color.getNVG().b(), color.getNVG().a());
        GL11C.glClear(GL11C.GL_COLOR_BUFFER_BIT | GL11C.GL_STENCIL_BUFFER_BIT);
        NanoVG.nvgBeginFrame(vg, width, height, Math.max(contentScaleX, contentScaleY));
    }

    @Override
    public void fboBeginFrame() {
        NanoVGGL3.nvgluBindFramebuffer(vg, fb);
        NanoVG.nvgBeginFrame(vg, width, height, Math.max(contentScaleX, contentScaleY));
    }

    @Override
    public void fboEndFrame() {
        NanoVG.nvgEndFrame(vg);
        // Binding null returns drawing to the window's default framebuffer.
        NanoVGGL3.nvgluBindFramebuffer(vg, null);
    }

    @Override
    public void imageToFBO() {
        // Covers the whole logical window with the FBO's image at full alpha; it needs an open
        // NanoVG frame and a prior fboCreate.
        NanoVG.nvgImagePattern(vg, 0, 0, width, height, 0, fb.image(), 1, img);
        NanoVG.nvgBeginPath(vg);
        NanoVG.nvgRect(vg, 0, 0, width, height);
        NanoVG.nvgFillPaint(vg, img);
        NanoVG.nvgFill(vg);
    }

    @Override
    public void fillPaint() {
        NanoVG.nvgFillPaint(vg, img);
    }

    @Override
    public void fill() {
        NanoVG.nvgFill(vg);
    }

    @Override
    public void setSwap(boolean isSwap) {
         // Lets callers make renderLoop swap on its next pass.
         swap = isSwap;
    }

    @Override
    public void beginFrame() {
        // Same frame setup as renderLoop, for drawing outside the loop's own frames; endFrame
        // closes it.
        NanoVG.nvgBeginFrame(vg, width, height, Math.max(contentScaleX, contentScaleY));
    }

    @Override
    public void endFrame() {
        NanoVG.nvgEndFrame(vg);
    }

    @Override
    public void copyBuffer() {
        // Copies the front buffer into the back buffer with the same size rule as the viewport, so
        // drawing continues on top of the frame currently shown.
        glReadBuffer(GL_FRONT);
        glDrawBuffer(GL_BACK);
        if (Platform.get() != Platform.MACOSX)
            glBlitFramebuffer(0, 0, framebufferWidth, framebufferHeight, 0, 0, framebufferWidth, framebufferHeight, GL_COLOR_BUFFER_BIT, GL_NEAREST);
        else
            glBlitFramebuffer(0, 0, width, height, 0, 0, width, height, GL_COLOR_BUFFER_BIT, GL_NEAREST);
    }

    @Override
    public void swapBuffers() throws Exception {
        // The same locked swap as renderLoop, but without glFinish, the screenshot or the debug
        // timestamps.
        synchronized (lock) {
            if (!finished) {
                GLFW.glfwSwapBuffers(window);
                vSyncListenerInitiator.executeAll();
            }
        }
    }

    @Override
    public void pollEvents() {
        GLFW.glfwPollEvents();
    }

    @Override
    public void drawLine(double x, double y, double width, double height, int lineWidth, Color lineColor) {
        drawLine(x, y, width, height, lineWidth, new ColorB(lineColor));
    }

    @Override
    public void drawLine(double x, double y, double width, double height, int lineWidth, ColorB lineColor) {
        // width and height are offsets from the start point, so the line runs from (x, y) to (x +
        // width, y + height); negative values reverse its direction.
        NanoVG.nvgBeginPath(vg);
        NanoVG.nvgMoveTo(vg, (float) x, (float) y);
        NanoVG.nvgLineTo(vg, (float) x + (float) width, (float) y + (float) height);
        NanoVG.nvgStrokeColor(vg, lineColor.getNVG());
        NanoVG.nvgStrokeWidth(vg, lineWidth);
        NanoVG.nvgStroke(vg);
    }

    @Override
    public void drawRectangle(RectangleD rect, java.awt.Color backColor, int lineWidth, java.awt.Color lineColor) {
        drawRectangle(rect, new ColorB(backColor), lineWidth, new ColorB(lineColor));
    }

    @Override
    public void drawRectangle(RectangleD rect, ColorB backColor, int lineWidth, ColorB lineColor) {
        drawRectangle(rect.x, rect.y, rect.width, rect.height, backColor, lineWidth, lineColor);
    }

    @Override
    public void drawRectangle(double x, double y, double width, double height, java.awt.Color backColor, int lineWidth, java.awt.Color lineColor) {
        drawRectangle(x, y, width, height, new ColorB(backColor), lineWidth, new ColorB(lineColor));
    }

    @Override
    public void drawRectangle(double x, double y, double width, double height, ColorB backColor, int lineWidth, ColorB lineColor) {
        // Stroke is issued before fill, so the fill covers the inner half of the outline NanoVG
        // centres on the path; a null color skips that step.
        NanoVG.nvgBeginPath(vg);
        NanoVG.nvgRect(vg, (float) x, (float) y, (float) width, (float) height);
        if (lineColor != null) {
            NanoVG.nvgStrokeColor(vg, lineColor.getNVG());
            NanoVG.nvgStrokeWidth(vg, lineWidth);
            NanoVG.nvgStroke(vg);
        }
        if (backColor != null) {
            NanoVG.nvgFillColor(vg, backColor.getNVG());
            NanoVG.nvgFill(vg);
        }
    }

    @Override
    public void drawRectangleGradient(RectangleD rect, java.awt.Color backColorStart, java.awt.Color backColorEnd, int lineWidth, java.awt.Color lineColor) {
        drawRectangleGradient(rect, new ColorB(backColorStart), new ColorB(backColorEnd), lineWidth, new ColorB(lineColor));
    }

    @Override
    public void drawRectangleGradient(RectangleD rect, ColorB backColorStart, ColorB backColorEnd, int lineWidth, ColorB lineColor) {
        drawRectangleGradient(rect.x, rect.y, rect.width, rect.height, backColorStart, backColorEnd, lineWidth, lineColor);
    }

    public void drawRectangleGradient(double x, double y, double width, double height, java.awt.Color backColorStart, java.awt.Color backColorEnd, int lineWidth, java.awt.Color lineColor) {
        drawRectangleGradient(x, y, width, height, new ColorB(backColorStart), new ColorB(backColorEnd), lineWidth, new ColorB(lineColor));
    }

    public void drawRectangleGradient(double x, double y, double width, double height, ColorB backColorStart, ColorB backColorEnd, int lineWidth, ColorB lineColor) {
        // A fresh paint per call: the gradient runs diagonally from the start color at the
        // top-left corner to the end color at the bottom-right.
        NVGPaint bg = NVGPaint.create();
        NanoVG.nvgLinearGradient(vg, (float) x, (float) y, (float) (x + width), (float) (y + height), backColorStart.getNVG(), backColorEnd.getNVG(), bg);
        NanoVG.nvgBeginPath(vg);
        NanoVG.nvgRect(vg, (float) x, (float) y, (float) width, (float) height);
        if (lineColor != null) {
            NanoVG.nvgStrokeColor(vg, lineColor.getNVG());
            NanoVG.nvgStrokeWidth(vg, lineWidth);
            NanoVG.nvgStroke(vg);
        }
        // The gradient fill is applied in every case, after the optional outline.
        NanoVG.nvgFillPaint(vg, bg);
        NanoVG.nvgFill(vg);
    }

    @Override
    public void drawRectangleRounded(double x, double y, double width, double height, double radius, java.awt.Color backColor, int lineWidth, java.awt.Color lineColor) {
        drawRectangleRounded(x, y, width, height, radius, new ColorB(backColor), lineWidth, new ColorB(lineColor));
    }

    @Override
    public void drawRectangleRounded(double x, double y, double width, double height, double radius, ColorB backColor, int lineWidth, ColorB lineColor) {
        NanoVG.nvgBeginPath(vg);
        // Same stroke-then-fill order as drawRectangle, with corners of the given radius.
        NanoVG.nvgRoundedRect(vg, (float) x, (float) y, (float) width, (float) height, (float) radius);
        if (lineColor != null) {
            NanoVG.nvgStrokeColor(vg, lineColor.getNVG());
            NanoVG.nvgStrokeWidth(vg, lineWidth);
            NanoVG.nvgStroke(vg);
        }
        if (backColor != null) {
            NanoVG.nvgFillColor(vg, backColor.getNVG());
            NanoVG.nvgFill(vg);
        }
    }

    @Override
    public void drawTriangle(double x, double y, double width, double height, java.awt.Color backColor, int lineWidth, java.awt.Color lineColor) {
        drawTriangle(x, y, width, height, new ColorB(backColor), lineWidth, new ColorB(lineColor));
    }

    @Override
    public void drawTriangle(double x, double y, double width, double height, ColorB backColor, int lineWidth, ColorB lineColor) {
        float startX = (float) x;
        float startY = (float) y;
        // The outline is always stroked here, before the optional fill.
        NanoVG.nvgBeginPath(vg);
        NanoVG.nvgStrokeWidth(vg, lineWidth);
        NanoVG.nvgStrokeColor(vg, lineColor.getNVG());
        NanoVG.nvgMoveTo(vg, startX, startY);
        // The triangle stands on its base: (x, y) and (x + width, y) are the base ends and the
        // apex is at (x + width / 2, y − height), e.g. x 10, y 100, width 40, height 30 give apex
        // (30, 70) and base end (50, 100).
        x = x + width / 2.0;
        y = y - height;
        NanoVG.nvgLineTo(vg, (float)x, (float)y);
        NanoVG.nvgLineTo(vg, startX + (float)width, startY);
        NanoVG.nvgLineTo(vg, startX, startY);
        NanoVG.nvgStroke(vg);
        if (backColor != null) {
            NanoVG.nvgFillColor(vg, backColor.getNVG());
            NanoVG.nvgFill(vg);
        }
    }

    @Override
    public void drawCircle(double x, double y, double radius, java.awt.Color backColor, int lineWidth, java.awt.Color lineColor) {
        drawCircle(x, y, radius, new ColorB(backColor), lineWidth, new ColorB(lineColor));
    }

    @Override
    public void drawCircle(double x, double y, double radius, ColorB backColor, int lineWidth, ColorB lineColor) {
        // The circle is centred on (x, y).
        NanoVG.nvgBeginPath(vg);
        NanoVG.nvgCircle(vg, (float) x, (float) y, (float) radius);
        if (lineColor != null) {
            NanoVG.nvgStrokeColor(vg, lineColor.getNVG());
            NanoVG.nvgStrokeWidth(vg, lineWidth);
            NanoVG.nvgStroke(vg);
        }
        if (backColor != null) {
            NanoVG.nvgFillColor(vg, backColor.getNVG());
            NanoVG.nvgFill(vg);
        }
    }

    /**
     * Converts 0–255 channels to NanoVG's 0–1 floats in the given color, e.g. 128 becomes about
     * 0.502, and returns that same object.
     */
    NVGColor rgba(int r, int g, int b, int a, NVGColor color) {
        color.r(r / 255.0f);
        color.g(g / 255.0f);
        color.b(b / 255.0f);
        color.a(a / 255.0f);
        return color;
    }

    @Override
    public void drawSlider(float pos, float x, float y, float w, float h, ColorB backColor, ColorB knobColor, ColorB knobLineColor, int knobLineWidth) throws Exception {
        try {
            try (NVGPaint knob = NVGPaint.calloc()) {
                // Knob radius and track centre come from half the height truncated to an int, e.g.
                // h 21 gives kr 10 and cy y + 10.
                float cy = y + (int) (h * 0.5f);
                float kr = (int) (h * 0.5f);
                // State is saved and restored so the slider's colors and stroke width do not carry
                // into later drawing.
                nvgSave(vg);
                nvgBeginPath(vg);
                // The track is a bar 4 units tall with 2-unit rounded ends, centred vertically on
                // cy across the full width.
                nvgRoundedRect(vg, x, cy - 2, w, 4, 2);
                nvgFillColor(vg, backColor.getNVG());
                nvgFill(vg);
                // The shading paint goes from half-transparent white at the knob's top to
                // half-transparent black at its bottom.
                nvgLinearGradient(vg, x, cy - kr, x, cy + kr, new ColorB(255, 255, 255, 128).getNVG(), new ColorB(0, 0, 0, 128).getNVG(), knob);
                nvgBeginPath(vg);
                // The knob centre is pos as a fraction of the width, truncated to int, e.g. pos
                // 0.5 and w 201 give x + 100; its radius is one less than kr.
                nvgCircle(vg, x + (int) (pos * w), cy, kr - 1);
                nvgFillColor(vg, knobColor.getNVG());
                nvgFill(vg);
                // The shading is filled over the solid knob on the same path, so the knob color
                // shows through the half-transparent gradient.
                nvgFillPaint(vg, knob);
                nvgFill(vg);
                nvgBeginPath(vg);
                nvgCircle(vg, x + (int) (pos * w), cy, kr - 1);
                nvgStrokeColor(vg, knobLineColor.getNVG());
                nvgStrokeWidth(vg, knobLineWidth);
                nvgStroke(vg);
                nvgRestore(vg);
            }
        } catch (Exception ex) {
            throw new Exception("drawSlider:\n" + ex.getMessage());
        }
    }

    /**
     * Maps the horizontal alignment to a NanoVG flag, or 0 for any other value; callers add it to
     * the vertical flag, which works because the flags are distinct bits.
     */
    public int getHorizTextAlign(HorizAlign horizAlign) {
        switch (horizAlign) {
            case LEFT:
                return NVG_ALIGN_LEFT;
            case CENTER:
                return NVG_ALIGN_CENTER;
            case RIGHT:
                return NVG_ALIGN_RIGHT;
        }
        return 0;
    }

    public int getVertTextAlign(VertAlign vertAlign) {
        switch (vertAlign) {
            case TOP:
                return NVG_ALIGN_TOP;
            case CENTER:
                return NVG_ALIGN_MIDDLE;
            case BOTTOM:
                return NVG_ALIGN_BOTTOM;
        }
        return 0;
    }

    /**
     * Draws one string at (x, y) with whatever text alignment NanoVG currently has; width, height,
     * background and the align arguments have no effect.
     */
    public void drawTextSimple(String text, double x, double y, double width, double height, Font font, ColorB backColor, ColorB textColor, HorizAlign horizAlign, VertAlign vertAlign) {
        nvgFontSize(vg, font.getSize());
        nvgFontFace(vg, font.getName());
        if (textColor != null)
            nvgFillColor(vg, textColor.getNVG());
        nvgText(vg, (float)x, (float)y, text);
    }

    @Override
    public void drawLabel(String text, float x, float y, float w, float h, HorizAlign horizAlign, VertAlign vertAlign, Font font, ColorB textColor) {
        nvgFontSize(vg, font.getSize());
        nvgFontFace(vg, font.getName());
        nvgFillColor(vg, textColor.getNVG());
        int align = getHorizTextAlign(horizAlign);
        align += getVertTextAlign(vertAlign);
        nvgTextAlign(vg, align);
        // The vertical point is the middle of the label's height, e.g. y 40 and h 20 draw at 50,
        // and the vertical flag places the text relative to it.
        nvgText(vg, x, y + h * 0.5f, text);
    }

    @Override
    public void drawTextBox(String text, double x, double y, double width, double height, Font font, ColorB textColor, ColorB backColor) {
        nvgFontSize(vg, font.getSize());
        nvgFontFace(vg, font.getName());
        nvgBeginPath(vg);
        if (backColor != null) {
            // The background rectangle is centred on (x, y), while the wrapped text box starts at
            // x with the given width.
            nvgRect(vg, (float) (x - width / 2.0), (float) (y - height / 2.0), (float) width, (float) height);
            nvgFillColor(vg, backColor.getNVG());
            nvgFill(vg);
        }
        nvgTextBox(vg, (float)x, (float)y, (float)width, text);
    }

    /**
     * Measures a stored block without drawing it and returns a rectangle whose y is the total
     * height and whose height is one line, e.g. 5 rows at line height 20 give y 100 and height 20;
     * x is always 0.
     */
    @Override
    public RectangleD measureDropDown(String name, double x, double y, double width, double height, Font font, HorizAlign horizAlign, VertAlign vertAlign) {
        nvgSave(vg);

        nvgFontSize(vg, font.getSize());
        nvgFontFace(vg, font.getName());
        int align = getHorizTextAlign(horizAlign);
        align += getVertTextAlign(vertAlign);
        nvgTextAlign(vg, align);

        // Line height for the font size just set; it turns the row count into a height.
        nvgTextMetrics(vg, null, null, lineh);
        // The text is the native UTF-8 block stored under this name by addTextBlock, read between
        // its start and end addresses.
        long pText = MemoryUtil.memAddress(Resources.textBlocks.get(name));
        long pEnd = pText + Resources.textBlocks.get(name).remaining();
        int nrows = 0;
        float length;
        int totalRows = 0;
        // A width of 0 means no wrapping, so rows break only at line breaks and the result width
        // becomes the widest row.
        if (width == 0) {
            width = Integer.MAX_VALUE;
        }
        float maxRowWidth = 0;
        // Rows come back at most three at a time; each batch continues from the last row's next
        // pointer until no rows are left.
        while ((nrows = NanoVG.nnvgTextBreakLines(vg, pText, pEnd, (float) width, MemoryUtil.memAddress(rows), 3)) != 0) {
            for (int i = 0; i < nrows; i++) {
                NVGTextRow row = rows.get(i);
                length = row.width();
                if (length > maxRowWidth) {
                    maxRowWidth = length;
                }

            }
            pText = rows.get(nrows - 1).next();
            totalRows += nrows;
        }
        // A given height is returned unchanged; 0 means the height of all rows.
        if (height == 0)
            height = totalRows * lineh.get(0);
        if (width == Integer.MAX_VALUE) {
            width = maxRowWidth;
        }
        nvgRestore(vg);
        return new RectangleD(0, height, width, lineh.get(0));
    }

    /**
     * Measures like measureDropDown but returns the box centred on (x, y), e.g. x 200, y 100,
     * width 80 and height 40 give (160, 80, 80, 40).
     */
    @Override
    public RectangleD measureText(String name, double x, double y, double width, double height, Font font, HorizAlign horizAlign, VertAlign vertAlign) {
        nvgSave(vg);

        nvgFontSize(vg, font.getSize());
        nvgFontFace(vg, font.getName());
        int align = getHorizTextAlign(horizAlign);
        align += getVertTextAlign(vertAlign);
        nvgTextAlign(vg, align);

        nvgTextMetrics(vg, null, null, lineh);
        long pText = MemoryUtil.memAddress(Resources.textBlocks.get(name));
        long pEnd = pText + Resources.textBlocks.get(name).remaining();
        int nrows = 0;
        float length;
        int totalRows = 0;
        if (width == 0) {
            width = Integer.MAX_VALUE;
        }
        float maxRowWidth = 0;
        while ((nrows = NanoVG.nnvgTextBreakLines(vg, pText, pEnd, (float) width, MemoryUtil.memAddress(rows), 3)) != 0) {
            for (int i = 0; i < nrows; i++) {
                NVGTextRow row = rows.get(i);
                length = row.width();
                if (length > maxRowWidth) {
                    maxRowWidth = length;
                }

            }
            pText = rows.get(nrows - 1).next();
            totalRows += nrows;
        }
        if (height == 0)
            height = totalRows * lineh.get(0);
        if (width == Integer.MAX_VALUE) {
            width = maxRowWidth;
        }
        nvgRestore(vg);
        return new RectangleD(x - width / 2.0, y - height / 2.0, width, height);
    }

    /**
     * Draws a stored block centred on (x, y): it first measures the widest row, then draws the
     * optional background and border and finally the rows, one line height apart, from y down. The
     * returned box has each value truncated to an int.
     */
    @Override
    public RectangleD drawText(String name, double x, double y, double width, double height, Font font, ColorB textColor, ColorB backColor,
                               HorizAlign horizAlign, VertAlign vertAlign, ColorB borderColor, int borderWidth) {
        nvgSave(vg);

        nvgFontSize(vg, font.getSize());
        nvgFontFace(vg, font.getName());
        int align = getHorizTextAlign(horizAlign);
        align += getVertTextAlign(vertAlign);
        nvgTextAlign(vg, align);

        nvgTextMetrics(vg, null, null, lineh);
        long pText = MemoryUtil.memAddress(Resources.textBlocks.get(name));
        long pEnd = pText + Resources.textBlocks.get(name).remaining();
        int nrows = 0;
        float length;
        if (width == 0) {
            width = Integer.MAX_VALUE;
        }
        float maxRowWidth = 0;
        // determine max width of textbox
        while ((nrows = NanoVG.nnvgTextBreakLines(vg, pText, pEnd, (float) width, MemoryUtil.memAddress(rows), 3)) != 0) {
            for (int i = 0; i < nrows; i++) {
                NVGTextRow row = rows.get(i);
                length = row.width();
                if (length > maxRowWidth) {
                    maxRowWidth = length;
                }
            }
            pText = rows.get(nrows - 1).next();
        }
        // The start and end pointers are reset because measuring moved pText to the end of the
        // text.
        pText = MemoryUtil.memAddress(Resources.textBlocks.get(name));
        pEnd = pText + Resources.textBlocks.get(name).remaining();
        nrows = 0;
        // create rectangle
        if (height == 0) {
            // With no height given, the box is one line high whatever the number of rows.
            height = lineh.get(0);
        }
        if (width == Integer.MAX_VALUE) {
            width = maxRowWidth;
        }
        RectangleD rectangle = new RectangleD();
        rectangle.x = (int)(x - width / 2.0);
        rectangle.y = (int)(y - height / 2.0);
        rectangle.width = (int)width;
        rectangle.height = (int)height;

        // draw rectangle background and border, if necessary
        if (backColor != null) {
            nvgBeginPath(vg);
            nvgRect(vg, (float) (x - width / 2.0), (float) (y - height / 2.0), (float) width, (float) height);
            nvgFillColor(vg, backColor.getNVG());
            nvgFill(vg);
        }
        // When a background was filled, the border outlines that same rectangle path.
        if (borderWidth > 0) {
            nvgStrokeColor(vg, borderColor.getNVG());
            nvgStrokeWidth(vg, borderWidth);
            nvgStroke(vg);
        }
        // draw text
        while ((nrows = NanoVG.nnvgTextBreakLines(vg, pText, pEnd, (float) width, MemoryUtil.memAddress(rows), 3)) != 0) {
            for (int i = 0; i < nrows; i++) {
                NVGTextRow row = rows.get(i);
                nvgBeginPath(vg);
                nvgFillColor(vg, textColor.getNVG());
                // on the last row of a batch, leave out its final character
                if (i < nrows - 1)
                     nnvgText(vg, (float) x, (float) y, row.start(), row.end());
                else {
                    // row.start and row.end are native addresses into the text block; an empty row
                    // has start equal to end and is drawn unchanged.
                    if (row.start() != row.end()) {
                        nnvgText(vg, (float) x, (float) y, row.start(), row.end() - 1);
                    } else {
                        nnvgText(vg, (float) x, (float) y, row.start(), row.end());
                    }
                }
                // Each row is drawn one line height below the previous one, starting at y.
                y += lineh.get(0);
            }
            // go to next batch of rows
            pText = rows.get(nrows - 1).next();
        }
        nvgRestore(vg);
        return rectangle;
    }

    /**
     * Lays out a stored block against an anchor: xAlign and yAlign tell which side of the box (x,
     * y) is on, horizAlign and vertAlign place the text inside it, and the margins widen the
     * returned and filled rectangle on each side. With useMetrics the requested width and height
     * define the box; without it the box follows the text. Rows are always drawn top-aligned from
     * the computed y, one line height apart.
     */
    @Override
    public RectangleD drawText(String name, double x, double y, double width, double height, XAlign xAlign, YAlign yAlign, Font font,
                               ColorB textColor, ColorB backColor, HorizAlign horizAlign, VertAlign vertAlign, ColorB borderColor,
                               int borderWidth, double marginHoriz, double marginVert, boolean useMetrics) {

        // save current nanovg state
        nvgSave(vg);

        // set corresponding parameters for text rendering
        nvgFontSize(vg, font.getSize());
        nvgFontFace(vg, font.getName());
        int align = getHorizTextAlign(horizAlign);
        // Vertical alignment is always TOP so each row's y is its top; vertAlign is applied by
        // moving y instead.
        align += getVertTextAlign(VertAlign.TOP);
        nvgTextAlign(vg, align);

        // get text metrics
        nvgTextMetrics(vg, null, null, lineh);
        long pText = MemoryUtil.memAddress(Resources.textBlocks.get(name));
        long pEnd = pText + Resources.textBlocks.get(name).remaining();
        int nrows = 0;
        float length;
        double textWidth = width;
        if (textWidth == 0) {
            textWidth = Integer.MAX_VALUE;
        }

        float maxRowWidth = 0;
        int totalRows = 0;
        // get max row width and row count of text
        while ((nrows = NanoVG.nnvgTextBreakLines(vg, pText, pEnd, (float) textWidth, MemoryUtil.memAddress(rows), rows.remaining())) != 0) {
            // The first pass counts the rows and finds the widest one, taking as many rows per
            // batch as the shared buffer has room for.
            for (int i = 0; i < nrows; i++) {
                NVGTextRow row = rows.get(i);
                length = row.width();
                if (length > maxRowWidth)
                    maxRowWidth = length;
            }
            pText = rows.get(nrows - 1).next();
            totalRows += nrows;
        }
        pText = MemoryUtil.memAddress(Resources.textBlocks.get(name));
        // Drawing stops one byte before the end of the stored block.
        pEnd = pText + Resources.textBlocks.get(name).remaining() - 1;
        nrows = 0;
        double textHeight;
        // The text height is rows times line height; with height 0 it is at least one line.
        if (height == 0) {
            // E.g. 3 rows at line height 24 give 72, and 0 rows with no height requested give 24.
            textHeight = Math.max(1, totalRows) * lineh.get(0);
        } else
            textHeight = totalRows * lineh.get(0);
        // Without metrics, or with no width given, the box hugs the widest row; with metrics it
        // keeps the requested width.
        if (!useMetrics || width == 0)
            textWidth = maxRowWidth;
        else
            textWidth = width;
        // A requested height smaller than the text grows to fit it.
        if (textHeight > height)
            height = textHeight;
        // prepare coordinates
        switch (xAlign) {
            // xAlign moves x from the anchor to the box centre, e.g. LEFT with textWidth 100 and x
            // 50 gives 100; horizAlign then moves it to where NanoVG aligns the rows, so LEFT/LEFT
            // returns to 50, the left edge, and LEFT/CENTER stays at 100.
            case CENTER:
                break;
            case LEFT:
                x += textWidth / 2.0;
                break;
            case RIGHT:
                x -= textWidth / 2.0;
                break;
        }
        switch (horizAlign) {
            case CENTER:
                break;
            case LEFT:
                x -= textWidth / 2.0;
                break;
            case RIGHT:
                x += textWidth / 2.0;
                break;
        }
        double rectY = y;
        double rectHeight = textHeight;
        // Without metrics, y moves from the anchor to the top of the text, e.g. CENTER with
        // textHeight 60 moves it up by 30.
        if (!useMetrics) {
            switch (yAlign) {
                case CENTER:
                    y -= textHeight / 2.0;
                    break;
                case BOTTOM:
                    y -= textHeight;
                    break;
                case TOP:
                    break;
            }
        } else {
            // With metrics, y first moves to the centre of the requested height, then vertAlign
            // places the text in it; e.g. TOP at y 0, height 100, textHeight 40 and CENTER give 0
            // + 50 − 20 = 30, so the text spans 30 to 70.
            switch (yAlign) {
                case CENTER:
                    break;
                case BOTTOM:
                    y -= height / 2.0;
                    break;
                case TOP:
                    y += height / 2.0;
                    break;
            }
            switch (vertAlign) {
                case CENTER:
                    y -= textHeight / 2.0;
                    break;
                case BOTTOM:
                    y += (height / 2.0) - textHeight;
                    break;
                case TOP:
                    y -= height / 2.0;
                    break;
            }
        }
        // Without metrics or without a height, the rectangle starts at the text's top and is as
        // tall as the text; otherwise it spans the requested height, placed from the original y by
        // yAlign.
        if (!useMetrics || height == 0) {
            rectY = y;
        } else {
            rectHeight = height;
            switch (yAlign) {
                case CENTER:
                    rectY -= height / 2.0;
                    break;
                case BOTTOM:
                    rectY -= height;
                    break;
                case TOP:
                    break;
            }
        }
        // Writes the block's bounds at the final position into the shared bounds buffer.
        NanoVG.nvgTextBounds(vg, (float)x, (float)y, Resources.textBlocks.get(name), bounds);
        RectangleD rectangle;
        // The left edge depends on what x now marks: the centre for CENTER, the left edge for LEFT
        // and the right edge for RIGHT; margins extend every side, e.g. a horizontal margin of 2
        // adds 4 to the width.
        if (horizAlign == HorizAlign.CENTER)
            rectangle = new RectangleD(x - textWidth / 2.0 -  marginHoriz, rectY - marginVert, textWidth + 2.0 * marginHoriz, rectHeight + 2.0 * marginVert);
        else
        if(horizAlign == HorizAlign.LEFT)
            rectangle = new RectangleD(x - marginHoriz, rectY - marginVert, textWidth + 2.0 * marginHoriz, rectHeight + 2.0 * marginVert);
        else
            rectangle = new RectangleD(x - textWidth - marginHoriz, rectY - marginVert, textWidth + 2.0 * marginHoriz, rectHeight + 2.0 * marginVert);
        if (backColor != null) {
            nvgBeginPath(vg);
            nvgRect(vg, (float) rectangle.x, (float) rectangle.y, (float) rectangle.width, (float) rectangle.height);
            nvgFillColor(vg, backColor.getNVG());
            nvgFill(vg);
        }
        // The border strokes the current path, which is the background rectangle when one was
        // filled.
        if (borderWidth > 0) {
            nvgStrokeColor(vg, borderColor.getNVG());
            nvgStrokeWidth(vg, borderWidth);
            nvgStroke(vg);
        }
        // The second pass draws each row at x, one line height apart, wrapped at the box width.
        while ((nrows = NanoVG.nnvgTextBreakLines(vg, pText, pEnd, (float) textWidth, MemoryUtil.memAddress(rows), 3)) != 0) {
            for (int i = 0; i < nrows; i++) {
                NVGTextRow row = rows.get(i);
                nvgBeginPath(vg);
                nvgFillColor(vg, textColor.getNVG());
                nnvgText(vg, (float) x, (float) y, row.start(), row.end());
                y += lineh.get(0);
            }
            pText = rows.get(nrows - 1).next();
        }
        nvgRestore(vg);
        return rectangle;
    }

    @Override
    public void addTextBlock(String name, String text) throws Exception {
        try {
            // Replaces any block of the same name; failures are rethrown with the block name
            // added.
            Resources.addTextBlock(name, text);
        } catch (Exception ex) {
            throw new Exception("addTextBlock: " + name + "\n" + ex.getMessage());
        }
    }

    @Override
    public RectangleD getBounds(double x, double y, double width, Font font, String text) {
        nvgFontSize(vg, font.getSize());
        nvgFontFace(vg, font.getName());
        // nvgTextBoxBounds writes xmin, ymin, xmax, ymax; the wrap width is truncated to an int
        // first.
        nvgTextBoxBounds(vg, (float)x, (float)y, (int)width, text, bounds);
        // Converted to position and size, e.g. bounds (10, 5, 110, 45) give (10, 5, 100, 40).
        return new RectangleD(bounds.get(0), bounds.get(1), bounds.get(2) - bounds.get(0), bounds.get(3) - bounds.get(1));
    }

    @Override
    public void removeTextBlock(String name) {
        Resources.freeTextBlock(name);
    }

    @Override
    public void removeImage(int imageID) {
        NanoVG.nvgDeleteImage(vg, imageID);
    }

    @Override
    public void addFont(String name, String fontPath) throws Exception {
        try {
            // A missing file is reported with its name and path; a font already registered under
            // this name is skipped by Resources.addFont.
            File file = new File(fontPath);
            if (file.exists())
                Resources.addFont(vg, fontPath, name, (int) file.length());
            else
                throw new Exception("Can`t add font: " + name + "\nAt location: " + fontPath);
        } catch (Exception ex) {
            throw new Exception("addFont:\n" + ex.getMessage());
        }
    }

    /**
     * Reads a whole file into a direct buffer and returns it flipped, so its limit is the number
     * of bytes read.
     */
    public ByteBuffer imageToByteBuffer(String fileName) throws Exception {
        Path path = Paths.get(fileName);
        ByteBuffer buffer = null;
        if (Files.isReadable(path)) {
            try (SeekableByteChannel fc = Files.newByteChannel(path)) {
                // One spare byte keeps the buffer from filling up, so the read loop ends on -1 at
                // end of file instead of reading 0 bytes forever.
                buffer = BufferUtils.createByteBuffer((int) fc.size() + 1);
                while (fc.read(buffer) != -1) ;
            }
        } else {
            throw new Exception("Can`t read file: " + fileName);
        }
        buffer.flip();
        return buffer;
    }

    @Override
    public int addImage(String path) throws Exception {
        // put files to byte buffers for nanoVG
        ByteBuffer image = imageToByteBuffer(path);
        // Load images.
        int imageID = NanoVG.nvgCreateImageMem(vg, 0, image);
        // NanoVG returns 0 when the image cannot be decoded or created.
        if (imageID == 0) {
           throw new Exception("Could not load file: " + path);
        }
        return imageID;
    }

    @Override
    public ArrayList<Integer> getImageSize(int imageID) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer pWidth = stack.mallocInt(1); // int*
            IntBuffer pHeight = stack.mallocInt(1); // int*
            // Returns width then height, read from the stack buffers before they are released.
            NanoVG.nvgImageSize(vg, imageID, pWidth, pHeight);
            ArrayList<Integer> arList = new ArrayList<>();
            arList.add(pWidth.get());
            arList.add(pHeight.get());
            return arList;
        }
    }

    @Override
    public void drawImage(int imageID, double x, double y, double w, double h, ColorB backColor, float r) {
        float angle = 0;
        try (NVGPaint imagePaint = NVGPaint.calloc()) {
            // The pattern covers the same rectangle the image is drawn into, so the image is
            // scaled to w × h; only backColor's alpha is used, as the image's opacity.
            nvgImagePattern(vg, (float) x, (float)y , (float)w, (float)h, angle, imageID, backColor.getNVG().a(), imagePaint);
            nvgBeginPath(vg);
            // A radius of exactly 0 draws a plain rectangle; any other value rounds the corners.
            if (r == 0.0f)
                nvgRect(vg, (float)x, (float)y, (float)w, (float)h);
            else
                nvgRoundedRect(vg, (float)x, (float)y, (float)w, (float)h, r);
            nvgFillPaint(vg, imagePaint);
            nvgFill(vg);
        }
    }

    /**
     * Static store shared by every GraphicsNanoVG: font bytes, font ids and named UTF-8 text
     * blocks in native memory, which the text methods read by name.
     */
    static class Resources {
        /**
         * Keeps each font's bytes referenced by name, since nvgCreateFontMem with freeData 0 uses
         * that memory instead of owning it.
         */
        static HashMap<String, ByteBuffer> fontBuffer = new HashMap<>();
        static List<Integer> fonts = new ArrayList<>();
        /**
         * Native buffers from memUTF8; each is released with memFree, as freeTextBlock and free
         * do.
         */
        static HashMap<String, ByteBuffer> textBlocks = new HashMap<>();

        public static void addFont(long vg, String path, String name, int size) throws Exception {
            try {
                // A name already present is skipped, so each font is loaded once per name.
                if (!fontBuffer.containsKey(name)) {
                    ByteBuffer buf = IOUtil.ioResourceToByteBuffer(path, size);
                    fontBuffer.put(name, buf);
                    int font = NanoVG.nvgCreateFontMem(vg, name, buf, 0);
                    fonts.add(font);
                    // NanoVG returns -1 when the font cannot be created; the error is rethrown
                    // with the font name.
                    if (font == -1)
                        throw new Exception("Could not add font: " + name);
                }
            } catch (Exception e) {
                throw new Exception("Graphics.Resources.addFont():\n" + "Failed to load resource: " + name + "\n" + e.getMessage(), e);
            }
        }

        public static void addTextBlock(String name, String text) throws Exception {
            try {
                // An existing block is freed before its replacement is stored, so its native
                // memory is released.
                if (textBlocks.containsKey(name))
                    freeTextBlock(name);
                textBlocks.put(name, MemoryUtil.memUTF8(text));
            } catch (Exception e) {
                throw new Exception("Graphics.Resources.addTextBlock():\n" + "Failed to add textblock: " + name + "\n" + e.getMessage(), e);
            }
        }

        /**
         * Frees and forgets one block; an unknown name does nothing.
         */
        public static void freeTextBlock(String name) {
            if (textBlocks.containsKey(name)) {
                MemoryUtil.memFree(textBlocks.get(name));
                textBlocks.remove(name);
            }
        }

        /**
         * Frees the native memory of every text block and forgets the fonts of the NanoVG context
         * that is deleted next, so that a later context registers them again.
         */
        public static void free(long vg) {
            for (ByteBuffer dispose : textBlocks.values()) {
                MemoryUtil.memFree(dispose);
            }
            textBlocks.clear();
            fontBuffer.clear();
            fonts.clear();
        }
    }

    @Override
    public void preloadFonts(FontPreload fontPreload) throws Exception {
        // Registers each preloaded font by its name and path through addFont.
        for (Map.Entry<String, FontRec> fontRec : fontPreload.getFonts().entrySet()) {
            addFont(fontRec.getValue().fontName, fontRec.getValue().path);
        }
    }
}
