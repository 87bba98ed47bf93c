package cyvavo.engine.graphics.openglnanovg;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.lwjgl.BufferUtils;

public final class IOUtil {
    private IOUtil() {
    }

    /**
     * Resizes the specified {@code ByteBuffer}.
     *
     * @param buffer      the buffer to resize
     * @param newCapacity the new buffer capacity
     * @return the resized buffer
     */

    private static ByteBuffer resizeBuffer(ByteBuffer buffer,
                                           int newCapacity) {
        // Flipping the old buffer copies exactly the bytes written so far, and the new buffer's
        // position ends after them so reading can continue.
        ByteBuffer newBuffer = BufferUtils.createByteBuffer(newCapacity);
        buffer.flip();
        newBuffer.put(buffer);
        return newBuffer;
    }

    /**
     * Reads the specified resource and returns the raw data as a {@code ByteBuffer}.
     *
     * @param resource the resource to read
     * @param bufferSize the initial buffer size
     * @return the resource data
     * @throws IOException if an IO error occurs
     */
    public static ByteBuffer ioResourceToByteBuffer(String resource, int bufferSize) throws IOException {
        ByteBuffer buffer;

        Path path = Paths.get(resource);
        if (Files.isReadable(path)) {
            try (SeekableByteChannel fc = Files.newByteChannel(path)) {
                // One extra byte keeps the buffer from filling exactly. With a full buffer, read
                // returns 0 instead of -1 and this loop would never end.
                buffer = BufferUtils.createByteBuffer((int)fc.size() + 1);
                while (fc.read(buffer) != -1) {
            	/*bytes are read into the buffer*/
                }
            }
        } else {
            // Falls back to the classpath when the path is not a readable file; a resource that is
            // not found gives a null stream, and newChannel then throws.
            try (
                    InputStream source = IOUtil.class.getClassLoader().getResourceAsStream(resource);
                    ReadableByteChannel rbc = Channels.newChannel(source)
            ) {
                buffer = BufferUtils.createByteBuffer(bufferSize);

                while (true) {
                    int bytes = rbc.read(buffer);
                    if (bytes == -1) {
                        break;
                    }
                    // Grows by half when full, for example 8192 to 12288. bufferSize must be at
                    // least 2, since 1 * 3 / 2 stays 1 and the buffer would never grow.
                    if (buffer.remaining() == 0) {
                        buffer = resizeBuffer(buffer, buffer.capacity() * 3 / 2); // 50%
                    }
                }
            }
        }

        // After the flip, the buffer reads from 0 to the number of bytes loaded; capacity can be
        // larger than the content.
        buffer.flip();
        return buffer;
    }
}
