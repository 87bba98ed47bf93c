/*
 * Reads an audio file through javax.sound and records its format (rate, channels, frame and sample
 * size, encoding, byte order) in fields. It decodes the sample bytes as signed 16-bit
 * little-endian values scaled to floats, and split then separates two interleaved channels.
 */
package cyvavo.engine.io;

import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class WavReader {

	float sampleRate;
	int channelCount;
	int frameSize;
	long frameLength;
	int sampleSize;
	AudioFormat.Encoding encoding;
	boolean isBigEndian;

	public float getSampleRate() {
		return sampleRate;
	}

	public int getChannelCount() {
		return channelCount;
	}

	public int getFrameSize() {
		return frameSize;
	}

	public long getFrameLength() {
		return frameLength;
	}

	public int getSampleSize() {
		return sampleSize;
	}

	public AudioFormat.Encoding getEncoding() {
		return encoding;
	}

	public boolean isBigEndian() {
		return isBigEndian;
	}

	public float[] readFromFile(String path) throws Exception {
		File file = new File(path);
		// The format fields are overwritten on every call and describe only the last file read.
		try (AudioInputStream is = AudioSystem.getAudioInputStream(file)) {
			AudioFileFormat aff = AudioSystem.getAudioFileFormat(file);
			this.sampleRate = aff.getFormat().getSampleRate();
			this.channelCount = aff.getFormat().getChannels();
			this.frameLength = aff.getFrameLength();
			this.frameSize = aff.getFormat().getFrameSize();
			this.sampleSize = aff.getFormat().getSampleSizeInBits();
			this.isBigEndian = aff.getFormat().isBigEndian();
			this.encoding = aff.getFormat().getEncoding();

			// The stream yields the sample data after the file header, so header bytes are not
			// decoded.
			byte[] byteAr = is.readAllBytes();

			return decodeLE16(byteAr);
		}
	}

	public static float[][] split(float[] floatAr) {

		float[][] splitFloats = new float[2][];
		// Even positions go to channel 0 and odd ones to channel 1; with an odd length the last
		// value is dropped, e.g. 5 values give 2 per channel.
		int len = floatAr.length / 2;
		splitFloats[0] = new float[len];
		splitFloats[1] = new float[len];
		int index = 0;
		for (int i = 0; i < len; i++) {
			splitFloats[0][i] = floatAr[index++];
			splitFloats[1][i] = floatAr[index++];
		}

		return splitFloats;
	}

	public static float[] decodeLE16(byte[] byteAr) {

		float[] floatAr = new float[byteAr.length / 2];

		int i = 0;
		int j = 0;
		while (i < byteAr.length) {
			// Low byte comes first; masking with 0xFF stops sign extension and the short cast
			// restores the sign, so bytes 00 80 give -32768, scaled to -1.0f.
			short value = (short) (((byteAr[i + 1] & 0xFF) << 8) | (byteAr[i] & 0xFF));
			floatAr[j] = value / 32768.0f;
			i += 2;
			j++;
		}

		return floatAr;
	}
}
