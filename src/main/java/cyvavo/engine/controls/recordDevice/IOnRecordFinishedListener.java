package cyvavo.engine.controls.recordDevice;

/**
 * Called once the recorded file is closed, with the recorded length in milliseconds.
 */
public interface IOnRecordFinishedListener {
	public void onRecordFinished(long millis);
}
