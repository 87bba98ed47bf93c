package cyvavo.engine.controls.soundDevice;

/**
 * Called from the playing thread with the offset time stamp once the last sample has been played.
 */
public interface IOnSoundFinishedListener {
	public void onSoundFinished(long timeStamp);
}
