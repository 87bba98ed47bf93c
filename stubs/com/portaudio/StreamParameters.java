package com.portaudio;

/**
 * Stand-in for PortAudio's stream parameters: the fields Sound_PortAudio sets.
 */
public class StreamParameters {
	public int device;
	public int channelCount;
	public double suggestedLatency;
}
