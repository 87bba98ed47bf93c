package com.portaudio;

/**
 * Stand-in for PortAudio's host API information: the fields Sound_PortAudio reads.
 */
public class HostApiInfo {
	public String name;
	public int deviceCount;
	public int defaultOutputDevice;
}
