package cyvavo.engine.controls.soundDevice;

import cyvavo.engine.Timing;
import cyvavo.engine.controls.SoundControl;

import java.io.File;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Default sound driver: plays a WAV from stimuli/ through a javax.sound.sampled line of the
 * default output, on its own thread. The contract is that of Sound_PortAudio.
 */
public class Sound_JavaSound implements ISound {
	SoundControl.Status status = SoundControl.Status.IDLE;
	String path;
	AudioFormat format;
	byte[] data;
	SourceDataLine line;
	int framesPerBuffer = 256;
	IOnSoundFinishedListener onSoundFinishedListener;
	boolean allowMultiPlay = false;
	long onset = -1;
	long offset = -1;
	Thread playThread = null;
	volatile boolean stopThread = false;

	public SoundControl.Status getStatus() {
		return status;
	}

	public void setStatus(SoundControl.Status status) {
		this.status = status;
	}

	@Override
	public void registerOnSoundFinishedListener(IOnSoundFinishedListener onSoundFinishedListener) {
		this.onSoundFinishedListener = onSoundFinishedListener;
	}

	@Override
	public void unregisterOnSoundFinishedListener() {
		onSoundFinishedListener = null;
	}

	/**
	 * Java Sound always plays through the default output, so the device index is not used.
	 */
	@Override
	public void setDeviceIndex(int deviceIndex) {
	}

	@Override
	public void setHostApi(SoundControl.HostApi hostApi) {
	}

	@Override
	public void setBufferSize(int bufferSize) {
		framesPerBuffer = bufferSize;
	}

	@Override
	public void setAllowMultiPlay(boolean allowMultiPlay) {
		this.allowMultiPlay = allowMultiPlay;
	}

	@Override
	public void setSound(String path) throws Exception {
		try {
			this.path = "stimuli/" + path;
			try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(this.path))) {
				format = in.getFormat();
				data = in.readAllBytes();
			}
			if (line != null)
				line.close();
			line = AudioSystem.getSourceDataLine(format);
			line.open(format);
		} catch (Exception e) {
			throw new Exception("Sound_JavaSound.setSound: Can't create/initalize sound."
					+ "\n" + this.path + "\n" + e.getMessage());
		}
	}

	@Override
	public long getOnset() {
		return onset;
	}

	@Override
	public long getOffset() {
		return offset;
	}

	void playSound() {
		try {
			if (!line.isOpen())
				line.open(format);
			int frameSize = format.getFrameSize();
			int pos = 0;
			line.start();
			long startNanos = System.nanoTime();
			onset = Timing.getTimeStamp();
			status = SoundControl.Status.PLAYING;
			while (pos < data.length && !stopThread) {
				int count = Math.min(framesPerBuffer * frameSize, data.length - pos);
				line.write(data, pos, count);
				pos += count;
				// Each write returns no sooner than its samples are due.
				Timing.waitForFrames(startNanos, pos / frameSize, format.getFrameRate(), () -> stopThread);
			}
			// The last sample is due once the loop ends, as with Sound_PortAudio's offset.
			offset = Timing.getTimeStamp();
			if (stopThread)
				line.flush();
			else
				line.drain();
			line.stop();
			if (!allowMultiPlay)
				line.close();

			if (onSoundFinishedListener != null)
				onSoundFinishedListener.onSoundFinished(offset);

			status = SoundControl.Status.STOPPED;
		} catch (Exception e) {
			status = SoundControl.Status.ERROR;
			System.err.println("Sound: " + path + "\n" + e);
		}
	}

	@Override
	public void play() throws Exception {
		if (playThread != null && playThread.isAlive())
			throw new Exception("Sound.play: Sound already playing.");
		// Without multi-play, a sound that has finished is not played again.
		if (!allowMultiPlay && status == SoundControl.Status.STOPPED)
			return;
		if (path == null || path.length() == 0)
			throw new Exception("Sound.play: Path not set.");

		stopThread = false;
		// PLAYING from here on, so a stop() or clear() before the thread runs is not lost.
		status = SoundControl.Status.PLAYING;
		playThread = new Thread(this::playSound);
		playThread.setPriority(Thread.MAX_PRIORITY);
		playThread.start();
	}

	@Override
	public void stop() throws Exception {
		if (status == SoundControl.Status.PLAYING)
			stopThread = true;
	}

	/**
	 * During playback the play thread owns the line and closes it; otherwise it is closed here.
	 */
	@Override
	public void clear() {
		if (status == SoundControl.Status.PLAYING)
			stopThread = true;
		else if (line != null)
			line.close();
	}

	@Override
	public void unload() {
		if (line != null)
			line.close();
	}
}
