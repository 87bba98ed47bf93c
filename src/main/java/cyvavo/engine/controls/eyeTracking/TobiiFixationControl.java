package cyvavo.engine.controls.eyeTracking;

import cyvavo.engine.Timing;
import cyvavo.engine.controls.TextControl;

import eyetracking.tobii.Tobii;

/**
 * Draws its text (a fixation mark) and goes STOPPED once the gaze has stayed inside its rectangle
 * for the fixation time; the render loop then ends the page.
 */
public class TobiiFixationControl extends TextControl {

	public enum Status {IDLE, RUNNING, STOPPED}

	Status status = Status.IDLE;
	long fixationTime = 1000;
	long fixationStart = -1;

	public TobiiFixationControl(String name) {
		super(name);
		controlType = ControlType.EYETRACKER_TOBII_FIXATION;
	}

	public Status getStatus() {
		return status;
	}

	public long getFixationTime() {
		return fixationTime;
	}

	/**
	 * In milliseconds; 1000 by default.
	 */
	public void setFixationTime(long value) {
		fixationTime = value;
	}

	public void start() {
		fixationStart = -1;
		status = Status.RUNNING;
	}

	public void render() throws Exception {
		getGraphicUpdatedControl();
		double[] gaze = Tobii.getGazePoint();
		if (!Tobii.getEyesFound() || !hitTest(gaze[0], gaze[1])) {
			fixationStart = -1;
		} else if (fixationStart < 0) {
			fixationStart = Timing.getTimeStamp();
		} else if (Timing.getTimeStamp() - fixationStart >= fixationTime) {
			status = Status.STOPPED;
		}
	}

	@Override
	public void cleanup() {
		super.cleanup();
		graphics.setContinuousRenderingBusy(false);
	}
}
