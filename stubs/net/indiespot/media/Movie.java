package net.indiespot.media;

/**
 * Stand-in for the movie library's stream description: the size and frame rate that ffprobe
 * reports.
 */
public class Movie {
	final int width;
	final int height;
	final double framerate;

	Movie(int width, int height, double framerate) {
		this.width = width;
		this.height = height;
		this.framerate = framerate;
	}

	public int width() {
		return width;
	}

	public int height() {
		return height;
	}

	public double framerate() {
		return framerate;
	}
}
