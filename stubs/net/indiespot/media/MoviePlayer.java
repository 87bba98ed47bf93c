package net.indiespot.media;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.lwjgl.BufferUtils;

import static org.lwjgl.opengl.GL11.*;

/**
 * Stand-in for the movie library that VideoControl plays through, which no package registry
 * serves: only the members VideoControl calls. Decoding is handed to ffmpeg, a child process that
 * writes raw RGB frames to a pipe; ffprobe gives the size and frame rate.
 */
public class MoviePlayer {
	public final Movie movie;
	final Process decoder;
	final Thread reader;
	final BlockingQueue<byte[]> frames = new ArrayBlockingQueue<byte[]>(8);
	volatile boolean decoderEnded = false;
	final ByteBuffer pixels;
	int texture = 0;
	long startNanos = -1;
	long framesDue = 0;
	long framesShown = 0;

	public MoviePlayer(File file) throws IOException {
		Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0",
				"-show_entries", "stream=width,height,r_frame_rate", "-of", "csv=p=0", file.getPath()).start();
		String[] info = new String(probe.getInputStream().readAllBytes()).trim().split(",");
		if (info.length < 3)
			throw new IOException("MoviePlayer: no video stream in " + file);
		String[] rate = info[2].split("/");
		movie = new Movie(Integer.parseInt(info[0]), Integer.parseInt(info[1]),
				Double.parseDouble(rate[0]) / (rate.length > 1 ? Double.parseDouble(rate[1]) : 1));
		pixels = BufferUtils.createByteBuffer(movie.width() * movie.height() * 3);

		decoder = new ProcessBuilder("ffmpeg", "-v", "error", "-nostdin", "-i", file.getPath(),
				"-f", "rawvideo", "-pix_fmt", "rgb24", "-").redirectError(ProcessBuilder.Redirect.DISCARD).start();
		reader = new Thread(this::readFrames);
		reader.setDaemon(true);
		reader.start();
	}

	void readFrames() {
		try (InputStream in = decoder.getInputStream()) {
			int frameSize = movie.width() * movie.height() * 3;
			byte[] frame;
			while ((frame = in.readNBytes(frameSize)).length == frameSize)
				frames.put(frame);
		} catch (IOException | InterruptedException ignore) {
		}
		decoderEnded = true;
	}

	/**
	 * Advances the play clock; the first tick starts it.
	 */
	public void tick() {
		long now = System.nanoTime();
		if (startNanos < 0)
			startNanos = now;
		framesDue = (long) ((now - startNanos) / 1E9 * movie.framerate()) + 1;
	}

	/**
	 * Puts the frame that is due now into the bound 2D texture, dropping at most maxDrop late
	 * frames to catch up. Returns false once the stream has ended.
	 */
	public boolean syncTexture(int maxDrop) {
		if (texture == 0) {
			texture = glGenTextures();
			glBindTexture(GL_TEXTURE_2D, texture);
			glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
			glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
			glTexImage2D(GL_TEXTURE_2D, 0, GL_RGB, movie.width(), movie.height(), 0, GL_RGB, GL_UNSIGNED_BYTE, (ByteBuffer) null);
		}
		glBindTexture(GL_TEXTURE_2D, texture);
		byte[] next = null;
		int dropped = 0;
		while (framesShown < framesDue) {
			byte[] frame = frames.poll();
			if (frame == null) {
				if (decoderEnded && frames.isEmpty() && next == null)
					return false;
				break;
			}
			framesShown++;
			next = frame;
			if (framesShown < framesDue && dropped < maxDrop) {
				dropped++;
				continue;
			}
			break;
		}
		if (next != null) {
			pixels.clear();
			pixels.put(next).flip();
			glPixelStorei(GL_UNPACK_ALIGNMENT, 1);
			glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, movie.width(), movie.height(), GL_RGB, GL_UNSIGNED_BYTE, pixels);
		}
		return true;
	}

	public void close() {
		decoder.destroy();
		reader.interrupt();
		if (texture != 0) {
			glDeleteTextures(texture);
			texture = 0;
		}
	}
}
