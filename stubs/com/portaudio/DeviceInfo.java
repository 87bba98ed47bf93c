package com.portaudio;

/**
 * Stand-in for PortAudio's device information: the fields Sound_PortAudio reads.
 */
public class DeviceInfo {
	public String name;
	public double defaultLowOutputLatency;
}
