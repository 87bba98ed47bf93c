/*
 * Records from the default input on a thread started by start(). recordSound keeps the samples in
 * memory until stop() sets stopThread or the time limit is reached. It then closes the line,
 * writes WAV or MP3 into the folder of the results file, sets STOPPED and reports the length to
 * the listener. stop() waits for that thread, so the file is written when it returns. status and
 * stopThread are volatile because both threads read and write them.
 */
package cyvavo.engine.controls.recordDevice;

import cyvavo.engine.Results;
import cyvavo.engine.Timing;
import cyvavo.engine.controls.RecordControl;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.TargetDataLine;

/**
 * Records the default input (16-bit mono at 44.1 kHz) on its own thread from start() until stop()
 * or the time limit, then writes the file named by setRecord into the results folder, as WAV or
 * as MP3.
 */
public class Record_JavaRecord implements IRecord {
	static final AudioFormat FORMAT = new AudioFormat(44100, 16, 1, true, false);

	volatile RecordControl.Status status = RecordControl.Status.IDLE;
	String record;
	/**
	 * -1 means no limit, like any value of 0 or less.
	 */
	long timeLimit = -1;
	RecordControl.EncodingType encodingType = RecordControl.EncodingType.WAV;
	IOnRecordFinishedListener onRecordFinishedListener;
	Thread recordThread = null;
	volatile boolean stopThread = false;

	@Override
	public void setStatus(RecordControl.Status status) {
		this.status = status;
	}

	@Override
	public RecordControl.Status getStatus() {
		return status;
	}

	@Override
	public void setRecord(String record) throws Exception {
		this.record = record;
	}

	/**
	 * A limit of 0 or less records until stop().
	 */
	@Override
	public void setTimeLimit(long millis) {
		timeLimit = millis;
	}

	@Override
	public void setEncodingType(RecordControl.EncodingType encodingType) {
		this.encodingType = encodingType;
	}

	@Override
	public void registerOnRecordFinishedListener(IOnRecordFinishedListener onRecordFinishedListener) {
		this.onRecordFinishedListener = onRecordFinishedListener;
	}

	@Override
	public void unregisterOnRecordFinishedListener() {
		onRecordFinishedListener = null;
	}

	@Override
	public void start() throws Exception {
		// A second start() while the recording thread still runs throws instead of opening the
		// input twice.
		if (recordThread != null && recordThread.isAlive())
			throw new Exception("Record.start: Already recording.");
		if (record == null || record.length() == 0)
			throw new Exception("Record.start: Path not set.");
		stopThread = false;
		// Set before the thread starts, so getStatus reports RECORDING as soon as start() returns.
		status = RecordControl.Status.RECORDING;
		recordThread = new Thread(this::recordSound);
		recordThread.setPriority(Thread.MAX_PRIORITY);
		recordThread.start();
	}

	/**
	 * Returns once the file is written. Does nothing when not recording.
	 */
	@Override
	public void stop() throws Exception {
		if (recordThread == null || !recordThread.isAlive())
			return;
		stopThread = true;
		// Called from the recording thread itself, join would wait on its own end and never
		// return, so then only the flag is set.
		if (Thread.currentThread() != recordThread)
			recordThread.join();
	}

	void recordSound() {
		try {
			TargetDataLine line = AudioSystem.getTargetDataLine(FORMAT);
			line.open(FORMAT);
			int frameSize = FORMAT.getFrameSize();
			// Converts milliseconds into a byte count. At 44100 frames per second and 2 bytes per
			// frame, a 2000 ms limit gives 88200 frames, or 176400 bytes.
			long limit = timeLimit > 0 ? (long) (timeLimit * FORMAT.getFrameRate() / 1000) * frameSize : Long.MAX_VALUE;
			ByteArrayOutputStream pcm = new ByteArrayOutputStream();
			// 441 frames is 10 ms at 44.1 kHz, or 882 bytes.
			byte[] buffer = new byte[441 * frameSize];
			line.start();
			long startNanos = System.nanoTime();
			while (!stopThread && pcm.size() < limit) {
				// Each read is capped by the bytes still allowed, so pcm never grows past the
				// limit.
				int count = line.read(buffer, 0, (int) Math.min(buffer.length, limit - pcm.size()));
				pcm.write(buffer, 0, count);
				// The recording lasts as long as it was running.
				Timing.waitForFrames(startNanos, pcm.size() / frameSize, FORMAT.getFrameRate(), () -> stopThread);
			}
			line.stop();
			line.close();

			byte[] samples = pcm.toByteArray();
			long frames = samples.length / frameSize;
			// The file goes into the parent folder of the results path, under the name given to
			// setRecord.
			File file = new File(new File(Results.getResultPath()).getParentFile(), record);
			if (encodingType == RecordControl.EncodingType.MP3)
				writeMp3(samples, file);
			else
				AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), FORMAT, frames),
						AudioFileFormat.Type.WAVE, file);
			// STOPPED is set before the listener runs, so the listener sees the final status.
			status = RecordControl.Status.STOPPED;
			if (onRecordFinishedListener != null)
				onRecordFinishedListener.onRecordFinished((long) (frames * 1000 / FORMAT.getFrameRate()));
		} catch (Exception e) {
			// On any failure the status still becomes STOPPED and the error is printed, but the
			// listener is not called.
			status = RecordControl.Status.STOPPED;
			System.err.println("Record: " + record + "\n" + e);
		}
	}

	static void writeMp3(byte[] samples, File file) throws Exception {
		// Encodes at a setting of 128, mono, medium quality, using the same PCM format that was
		// recorded.
		LameEncoder encoder = new LameEncoder(FORMAT, 128, LameEncoder.CHANNEL_MODE_MONO,
				LameEncoder.QUALITY_MIDDLE, false);
		byte[] mp3 = new byte[encoder.getMP3BufferSize()];
		int chunk = encoder.getPCMBufferSize();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Feeds the PCM in chunks of the encoder's buffer size; the last chunk may be shorter.
			for (int pos = 0; pos < samples.length; pos += chunk) {
				int count = encoder.encodeBuffer(samples, pos, Math.min(chunk, samples.length - pos), mp3);
				out.write(mp3, 0, count);
			}
			// encodeFinish returns the bytes still held by the encoder, which are written after
			// the last chunk.
			out.write(mp3, 0, encoder.encodeFinish(mp3));
		}
		encoder.close();
	}
}
