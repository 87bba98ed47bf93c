/*
 * Forwards recording commands to one audio recording driver shared by every RecordControl,
 * creating it on first construction. Start, stop, status, path, time limit, encoding and finish
 * listeners all go to that driver. stopWithDelay and the listener built by
 * setOnRecordListenerForPageEnd tie the end of a recording to a delayed stop or to ending a page.
 * cleanup stops the shared driver unless setEnableCleanup(false) was called.
 */
package cyvavo.engine.controls;

import cyvavo.engine.Timing;
import cyvavo.engine.controls.recordDevice.IOnRecordFinishedListener;
import cyvavo.engine.controls.recordDevice.IRecord;
import cyvavo.engine.controls.recordDevice.Record_JavaRecord;
import cyvavo.engine.graphics.openglnanovg.GraphicsNanoVG;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

 public class RecordControl extends BaseControl {
	public enum EncodingType { WAV, MP3 };
	public enum Status { IDLE(0), RECORDING(1), WAITING_TO_STOP(2), STOPPED(3);
	   private final int value;
	    private Status(int value) {
	        this.value = value;
	    }

	    public int getValue() {
	        return value;
	    }


	};

	/**
	 * Static, so every RecordControl drives the same device, and each new control's constructor
	 * resets its status to IDLE, including for recordings started through earlier controls.
	 */
	public static IRecord recordDriver = null;
	
	public RecordControl(String name){
		super(ControlType.RECORD, name);
		switch(SoundControl.getSoundDriver()) {
		case JAVA_SOUND: if(recordDriver == null) recordDriver =  new Record_JavaRecord();
			break;
		default:
			if(recordDriver == null) recordDriver = new Record_JavaRecord();
			break;
		}
		autoStart = false;

		recordDriver.setStatus(Status.IDLE);
	}
	
	public RecordControl(String name, String record) throws Exception {
		this(name);
		setRecord(record);
	}

	public void start() throws Exception {
		recordDriver.start();
	}
	
	public void stop() throws Exception {
		recordDriver.stop();
	}
	
	public void stopWithDelay(int delayInMs) throws Exception {
		// The status changes at once so that getStatus shows the pending stop, while the actual
		// stop runs later on the executor's thread.
		recordDriver.setStatus(Status.WAITING_TO_STOP);
		ScheduledThreadPoolExecutor exec = new ScheduledThreadPoolExecutor(1);
		exec.schedule(new Runnable(){
		   public void run() {
		       try {
				recordDriver.stop();
				} catch (Exception e) {
				}
		   }
		}, delayInMs, TimeUnit.MILLISECONDS);
		// By the executor's default policy, shutdown still lets the already scheduled delayed stop
		// run, and the thread ends after it.
		exec.shutdown();
	}
	
	public Status getStatus() throws Exception {
		// When GraphicsNanoVG.statCheckForExit() returns true, the driver is stopped first, so the
		// returned status reflects that stop.
		if(GraphicsNanoVG.statCheckForExit()) {
			stop();
		}
		return recordDriver.getStatus();
	}
	

	String recordOrig;
	public String getOrigRecord() {
		return recordOrig;
	}
	
	String record;
	public String getRecord() {
		return record;
	}

	// Paths containing '[' are not evaluated here
	public void setRecord(String record) throws Exception {
		recordOrig = record;
		if(!recordOrig.contains("["))
		setRecordEval(recordOrig);
	}

	public String getRecordEval() {
		return record;
	}
	
	public void setRecordEval(String record) throws Exception {
		try {
			// The field is set before the driver call, so it keeps the new path even when the
			// driver rejects it and the message exception is thrown.
			this.record = record;
			recordDriver.setRecord(this.record);
		}
		catch(Exception ex) {
			throw new Exception("Can`t set record path: " + recordOrig + "\n" + "Evaluated to: " + record);
		}
		
	}

	public void setTimeLimit(long val) {
		recordDriver.setTimeLimit(val);
	}


	
	
	@Override
	public void setAutoStart(boolean val) {
		autoStart = val;
	}
	public void setEncodingType(EncodingType encoding) {
		recordDriver.setEncodingType(encoding);
	}
	
	/**
	 * This only builds the listener, which must still be passed to
	 * registerOnRecordFinishedListener. A delay of zero or less ends page p at once, and anything
	 * larger goes through Timing.sleepEndPage.
	 */
	public IOnRecordFinishedListener setOnRecordListenerForPageEnd(final Page p, final int delay) {
		class OnRecordFinishedListener implements IOnRecordFinishedListener{

			@Override
			public void onRecordFinished(long millis) {
				if(delay <= 0) p.setEndStatus();
				else Timing.sleepEndPage(p, delay);				
			}			
		}
		return new OnRecordFinishedListener();
	}

	public void registerOnRecordFinishedListener(IOnRecordFinishedListener onRecordFinished) {
		recordDriver.registerOnRecordFinishedListener(onRecordFinished);		
	}
	
	public void unregisterOnRecordFinishedListener() {
		recordDriver.unregisterOnRecordFinishedListener();		
	}
	
	boolean enableCleanup = true;
	public void setEnableCleanup(boolean value) {
		enableCleanup = value;
	}
	@Override
	public void cleanup() throws Exception {
		if(enableCleanup)	recordDriver.stop();		
	}
}
