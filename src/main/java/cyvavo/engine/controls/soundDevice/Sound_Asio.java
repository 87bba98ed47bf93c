package cyvavo.engine.controls.soundDevice;

import cyvavo.engine.controls.SoundControl;

/**
 * ASIO output: PortAudio with its ASIO host API chosen. SoundControl allows it on Windows only.
 */
public class Sound_Asio extends Sound_PortAudio {
	public Sound_Asio() {
		setHostApi(SoundControl.HostApi.ASIO);
	}
}
