/*
 * Declares what each recording driver offers to RecordControl: a status, start and stop, the file
 * to write, a time limit, an encoding and a finished listener.
 */
package cyvavo.engine.controls.recordDevice;

import cyvavo.engine.controls.RecordControl;

/**
 * Recording driver shared by every RecordControl.
 */
public interface IRecord {
	void setStatus(RecordControl.Status status);

	RecordControl.Status getStatus();

	void start() throws Exception;

	void stop() throws Exception;

	/**
	 * Names the file to be written when the recording ends.
	 */
	void setRecord(String record) throws Exception;

	void setTimeLimit(long millis);

	void setEncodingType(RecordControl.EncodingType encodingType);

	void registerOnRecordFinishedListener(IOnRecordFinishedListener onRecordFinishedListener);

	void unregisterOnRecordFinishedListener();
}
