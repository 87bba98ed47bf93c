package cyvavo.engine;

import cyvavo.engine.controls.Page;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.lwjgl.glfw.GLFW;

/**
 * All state is static. Each constructor call resets the origin used by the timestamps.
 */
public class Timing {

  static long start;
  static long startStamp;
  static long stopStamp;

  public Timing() {
    start = System.nanoTime();
  }

  public static void start() {
    startStamp = System.nanoTime();
  }

  public static long getStart() {
    return startStamp;
  }

  public static void stop() {
    stopStamp = System.nanoTime();
  }

  public static long getStop() {
    return stopStamp;
  }

  public static double getDuration() {
    return (stopStamp - startStamp) / 1E6;
  }

  public static long getTimeStamp() {
    // Milliseconds since the last construction, truncated; for example, 2,700,000 ns gives 2.
    return (long)((System.nanoTime() - Timing.start) / 1E6);
  }

  /**
   * Waits until the given number of sample frames is due at the frame rate, counted from
   * startNanos, or until stopped. A sound device that takes or gives samples faster than real
   * time (a file, say) is so kept to the sample rate.
   */
  public static void waitForFrames(long startNanos, long frames, float frameRate, BooleanSupplier stopped)
      throws InterruptedException {
    long due = startNanos + (long) (frames * 1E9 / frameRate);
    while (System.nanoTime() < due && !stopped.getAsBoolean())
      Thread.sleep(1);
  }

  public static String getTimeStampAsString() {
    return String.valueOf((long)((System.nanoTime() - Timing.start) / 1E6));
  }

  public static long getTimeStamp_us() {
    // Same origin, in microseconds.
    return (long)((System.nanoTime() - Timing.start) / 1E3);
  }

  public static String getTimeStamp_us_AsString() {
    return String.valueOf((long)((System.nanoTime() - Timing.start) / 1E3));
  }


  /**
   * Sets ENDED from the executor's thread after ms milliseconds, not from the render thread.
   */
  public static void sleepEndPage(final Page page, int ms) {
    ScheduledThreadPoolExecutor exec = new ScheduledThreadPoolExecutor(1);
    exec.schedule(new Runnable() {
        @Override
        public void run(){
          page.status = Page.Status.ENDED;
        }
    }, ms, TimeUnit.MILLISECONDS);
    // The scheduled task still runs; the thread ends after it.
    exec.shutdown();
  }

  public static void sleep_nano(int nano) throws Exception {
    try {
      // nano must be in 0..999999. Any failure is rethrown with a "Sleep:" prefix.
      Thread.sleep(0, nano);
    }
    catch (Exception ex) {
      throw new Exception("Sleep:\n" + ex.getMessage());    
    }
  }

  public static void sleep(long ms) throws Exception  {
    try {
      long endTime = System.nanoTime() + ms*1000000;
      while (System.nanoTime() < endTime) {
        // GLFW events are polled about once per millisecond during the wait. GLFW requires this
        // call on the main thread.
        GLFW.glfwPollEvents();
        Thread.sleep(1);
      }
    }
    catch (Exception ex) {
      throw new Exception("Sleep:\n" + ex.getMessage());    
    }
  }

}
