package cyvavo.engine.controls;

import cyvavo.engine.Timing;

import java.awt.Color;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.TargetDataLine;

/**
 * Level meter of the default input. While its page runs it reads the input on its own thread,
 * draws the level as a bar in its rectangle and keeps the page redrawing. The level is the peak
 * of the last 10 ms in percent of full scale.
 */
public class VUControl extends BaseControl {

  public enum Status {IDLE, RUNNING, STOPPED}

  static final AudioFormat FORMAT = new AudioFormat(44100, 16, 1, true, false);

  volatile Status status = Status.IDLE;
  volatile int level = 0;
  volatile int maxLevel = 0;
  volatile boolean stopThread = false;
  Thread readThread;

  Color barColor = Color.GREEN;
  Color backColor = Color.DARK_GRAY;

  public VUControl(String name) {
    super(ControlType.VU_METER, name);
  }

  public Status getStatus() {
    return status;
  }

  public void setBarColor(Color value) {
    barColor = value;
  }

  public void setBackColor(Color value) {
    backColor = value;
  }

  /**
   * The highest level measured on the page, as text.
   */
  public String getOverallResult() {
    return String.valueOf(maxLevel);
  }

  public void start() throws Exception {
    TargetDataLine line = AudioSystem.getTargetDataLine(FORMAT);
    line.open(FORMAT);
    stopThread = false;
    status = Status.RUNNING;
    graphics.setContinuousRenderingBusy(true);
    readThread = new Thread(() -> readLevel(line));
    readThread.start();
  }

  void readLevel(TargetDataLine line) {
    byte[] buffer = new byte[441 * FORMAT.getFrameSize()];
    line.start();
    long startNanos = System.nanoTime();
    long frames = 0;
    try {
      while (!stopThread) {
        int count = line.read(buffer, 0, buffer.length);
        int peak = 0;
        for (int i = 0; i + 1 < count; i += 2) {
          peak = Math.max(peak, Math.abs((short) ((buffer[i + 1] << 8) | (buffer[i] & 0xFF))));
        }
        level = peak * 100 / 32768;
        maxLevel = Math.max(maxLevel, level);
        frames += count / FORMAT.getFrameSize();
        Timing.waitForFrames(startNanos, frames, FORMAT.getFrameRate(), () -> stopThread);
      }
    } catch (InterruptedException ignore) {
    }
    line.stop();
    line.close();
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

  @Override
  public void getGraphicUpdatedControl() throws Exception {
    double left = getAlignedX(false);
    double top = getAlignedY(false);
    graphics.drawRectangle(left, top, w, h, backColor, 0, null);
    graphics.drawRectangle(left, top, w * level / 100.0, h, barColor, 0, null);
  }

  @Override
  public void cleanup() throws Exception {
    if (status != Status.RUNNING)
      return;
    stopThread = true;
    readThread.join();
    status = Status.STOPPED;
    graphics.setContinuousRenderingBusy(false);
  }
}
