/*
 * Contract for a video device: set a file, play and stop it, report status, onset and offset,
 * allow multi-play and hold one finish listener.
 */
package cyvavo.engine.controls.videoDevice;

import cyvavo.engine.controls.VideoControl;

public interface IVideo {
    void setVideo(String fileName) throws Exception;

    void play() throws Exception;

    void stop() throws Exception;

    void registerOnVideoFinishedListener(IOnVideoFinishedListener onVideoFinishedListener);

    void unregisterOnVideoFinishedListener();

    VideoControl.Status getStatus();

    void setAllowMultiPlay(boolean allowMultiPlay);

    long getOnset();

    long getOffset();

    /**
     * JAVA_VIDEO is the only driver constant declared.
     */
    enum VideoDriver {
        JAVA_VIDEO

    }
}
