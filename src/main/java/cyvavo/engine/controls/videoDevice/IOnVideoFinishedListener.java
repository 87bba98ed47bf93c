/*
 * Single-method callback interface whose one method receives a long taskNumberID.
 */
package cyvavo.engine.controls.videoDevice;

public interface IOnVideoFinishedListener {
	public void onVideoFinished(long taskNumberID);
}
