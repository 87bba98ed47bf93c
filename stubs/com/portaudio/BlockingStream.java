package com.portaudio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.SourceDataLine;

/**
 * Stand-in for PortAudio's blocking output stream over a Java Sound line. write converts the
 * float samples to 16-bit and, like a blocking write, returns no sooner than the samples are due
 * to play.
 */
public class BlockingStream {
	SourceDataLine line;
	AudioFormat format;
	boolean active = false;
	long startNanos;
	long framesWritten;

	BlockingStream(SourceDataLine line, AudioFormat format) {
		this.line = line;
		this.format = format;
	}

	public void start() throws Exception {
		if (!line.isOpen())
			line.open(format);
		line.start();
		active = true;
		startNanos = System.nanoTime();
		framesWritten = 0;
	}

	public void write(float[] buffer, int numFrames) throws Exception {
		int samples = numFrames * format.getChannels();
		byte[] bytes = new byte[samples * 2];
		for (int i = 0; i < samples; i++) {
			int value = Math.round(Math.max(-1f, Math.min(1f, buffer[i])) * 32767f);
			bytes[2 * i] = (byte) value;
			bytes[2 * i + 1] = (byte) (value >> 8);
		}
		line.write(bytes, 0, bytes.length);
		framesWritten += numFrames;
		long due = startNanos + (long) (framesWritten * 1E9 / format.getSampleRate());
		while (System.nanoTime() < due)
			Thread.sleep(1);
	}

	public void stop() {
		line.drain();
		line.stop();
		active = false;
	}

	public void close() {
		line.close();
		active = false;
	}

	public boolean isActive() {
		return active;
	}
}
