package cyvavo.engine.controls.eyeTracking;

import cyvavo.engine.controls.BaseControl;

import eyetracking.tobii.Tobii;

/**
 * Runs the tracker's calibration. The run ends after it: once the calibration is over, the render
 * loop is ended.
 */
public class TobiiCalibrateControl extends BaseControl {

	public enum Status {IDLE, RUNNING, STOPPED}

	Status status = Status.IDLE;

	public TobiiCalibrateControl(String name) {
		super(ControlType.EYETRACKER_TOBII_CALIBRATE, name);
	}

	public Status getStatus() {
		return status;
	}

	public void start() {
		status = Status.RUNNING;
		Tobii.calibrate();
		status = Status.STOPPED;
		graphics.setFinished(true);
	}
}
