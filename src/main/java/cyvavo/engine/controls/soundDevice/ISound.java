package cyvavo.engine.controls.soundDevice;

import cyvavo.engine.controls.SoundControl;

/**
 * Sound output driver shared by every SoundControl. setSound loads a file from stimuli/, play
 * starts it on its own thread, and the onset and offset are Timing time stamps.
 */
public interface ISound {
	void setSound(String path) throws Exception;

	void play() throws Exception;

	void stop() throws Exception;

	void clear();

	void unload();

	SoundControl.Status getStatus();

	void setStatus(SoundControl.Status status);

	long getOnset();

	long getOffset();

	void setAllowMultiPlay(boolean allowMultiPlay);

	void setHostApi(SoundControl.HostApi hostApi);

	void setDeviceIndex(int deviceIndex);

	void setBufferSize(int bufferSize);

	void registerOnSoundFinishedListener(IOnSoundFinishedListener onSoundFinishedListener);

	void unregisterOnSoundFinishedListener();

	enum SoundDriver {JAVA_SOUND, PORTAUDIO, ASIO}
}
