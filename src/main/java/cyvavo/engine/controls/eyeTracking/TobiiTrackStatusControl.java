package cyvavo.engine.controls.eyeTracking;

import cyvavo.engine.controls.BaseControl;

import eyetracking.tobii.Tobii;

import java.awt.Color;

/**
 * Shows where the tracker sees the gaze: the window is mapped onto the control's rectangle and the
 * gaze point is marked there, in one colour while the tracker has the eyes and another while it has
 * lost them. The page ends by its own keys, clicks or duration.
 */
public class TobiiTrackStatusControl extends BaseControl {

	public enum Status {IDLE, RUNNING, STOPPED}

	Status status = Status.IDLE;
	Color backColor = Color.BLACK;
	Color foundColor = Color.GREEN;
	Color lostColor = Color.RED;

	public TobiiTrackStatusControl(String name) {
		super(ControlType.EYETRACKER_TOBII_TRACKSTATUS, name);
	}

	public Status getStatus() {
		return status;
	}

	public void start() {
		status = Status.RUNNING;
	}

	public void render() {
		double left = getAlignedX(false);
		double top = getAlignedY(false);
		graphics.drawRectangle(left, top, w, h, backColor, 0, null);
		double[] gaze = Tobii.getGazePoint();
		double markX = left + gaze[0] / windowWidth * w;
		double markY = top + gaze[1] / windowHeight * h;
		graphics.drawCircle(markX, markY, 10, Tobii.getEyesFound() ? foundColor : lostColor, 0, null);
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
	public void cleanup() {
		status = Status.STOPPED;
		graphics.setContinuousRenderingBusy(false);
	}
}
