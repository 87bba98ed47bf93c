package cyvavo.engine.graphics.openglnanovg;

import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.stb.STBImageWrite;

import static org.lwjgl.opengl.GL11C.*;

/**
 * Saves the frame just drawn, read from the GL back buffer, as a PNG.
 */
public class Screenshot {

    /**
     * With alpha the PNG keeps the alpha channel (RGBA); without it the image is opaque RGB. GL
     * rows run bottom-up, so they are flipped on writing.
     */
    public static void saveScreenShotGL(int width, int height, boolean alpha, String path) throws Exception {
        int components = alpha ? 4 : 3;
        ByteBuffer pixels = BufferUtils.createByteBuffer(width * height * components);
        glReadBuffer(GL_BACK);
        glPixelStorei(GL_PACK_ALIGNMENT, 1);
        glReadPixels(0, 0, width, height, alpha ? GL_RGBA : GL_RGB, GL_UNSIGNED_BYTE, pixels);
        STBImageWrite.stbi_flip_vertically_on_write(true);
        if (!STBImageWrite.stbi_write_png(path, width, height, components, pixels, width * components))
            throw new Exception("Screenshot: " + path + "\nCan`t write file.");
    }
}
