package eyetracking.tobii;

import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;

import java.nio.DoubleBuffer;
import java.nio.IntBuffer;

/**
 * Stand-in for the Tobii eye tracker's SDK, a device that can't be had here. A tracker is enabled
 * only when the system property tobii.enabled is "true" (off by default). The gaze point is the
 * mouse pointer in the experiment window (the window current on the render thread), the eyes are
 * found while the pointer is inside that window, and a calibration finishes at once.
 */
public class Tobii {

	public static boolean getEnabled() {
		return Boolean.getBoolean("tobii.enabled");
	}

	/**
	 * The gaze point in window coordinates, {x, y}.
	 */
	public static double[] getGazePoint() {
		DoubleBuffer x = BufferUtils.createDoubleBuffer(1);
		DoubleBuffer y = BufferUtils.createDoubleBuffer(1);
		GLFW.glfwGetCursorPos(GLFW.glfwGetCurrentContext(), x, y);
		return new double[] {x.get(0), y.get(0)};
	}

	public static boolean getEyesFound() {
		IntBuffer w = BufferUtils.createIntBuffer(1);
		IntBuffer h = BufferUtils.createIntBuffer(1);
		GLFW.glfwGetWindowSize(GLFW.glfwGetCurrentContext(), w, h);
		double[] gaze = getGazePoint();
		return gaze[0] >= 0 && gaze[1] >= 0 && gaze[0] < w.get(0) && gaze[1] < h.get(0);
	}

	public static boolean calibrate() {
		return true;
	}
}
