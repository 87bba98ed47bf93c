package com.portaudio;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/**
 * Stand-in for PortAudio's Java binding, which no package registry serves: only the members that
 * Sound_PortAudio calls, with the work handed to javax.sound.sampled. The devices are the Java
 * Sound mixers that offer output lines, all under one host API: ALSA (type id 8) on Linux,
 * Core Audio (5) on macOS, WASAPI (13) on Windows.
 */
public class PortAudio {
	static List<Mixer.Info> devices = new ArrayList<Mixer.Info>();

	public static void initialize() {
		devices.clear();
		for (Mixer.Info info : AudioSystem.getMixerInfo()) {
			if (AudioSystem.getMixer(info).isLineSupported(new Line.Info(SourceDataLine.class)))
				devices.add(info);
		}
	}

	public static void terminate() {
		devices.clear();
	}

	static int hostApiTypeId() {
		String os = System.getProperty("os.name").toLowerCase();
		if (os.contains("mac"))
			return 5;
		if (os.contains("win"))
			return 13;
		return 8;
	}

	public static int getHostApiCount() {
		return 1;
	}

	public static int hostApiTypeIdToHostApiIndex(int hostApiTypeId) {
		return hostApiTypeId == hostApiTypeId() ? 0 : -1;
	}

	public static HostApiInfo getHostApiInfo(int hostApiIndex) {
		HostApiInfo info = new HostApiInfo();
		info.name = hostApiTypeId() == 8 ? "ALSA" : hostApiTypeId() == 5 ? "Core Audio" : "Windows WASAPI";
		info.deviceCount = devices.size();
		info.defaultOutputDevice = getDefaultOutputDevice();
		return info;
	}

	public static int hostApiDeviceIndexToDeviceIndex(int hostApiIndex, int hostApiDeviceIndex) {
		return hostApiDeviceIndex;
	}

	public static int getDeviceCount() {
		return devices.size();
	}

	public static int getDefaultOutputDevice() {
		return devices.isEmpty() ? -1 : 0;
	}

	public static DeviceInfo getDeviceInfo(int deviceIndex) {
		DeviceInfo info = new DeviceInfo();
		info.name = devices.get(deviceIndex).getName();
		info.defaultLowOutputLatency = 0.01;
		return info;
	}

	/**
	 * Opens an output line of the device as 16-bit signed little-endian samples.
	 */
	public static BlockingStream openStream(StreamParameters inputParameters, StreamParameters outputParameters,
			int sampleRate, int framesPerBuffer, int flags) throws Exception {
		AudioFormat format = new AudioFormat(sampleRate, 16, outputParameters.channelCount, true, false);
		SourceDataLine line = AudioSystem.getSourceDataLine(format, devices.get(outputParameters.device));
		line.open(format);
		return new BlockingStream(line, format);
	}
}
