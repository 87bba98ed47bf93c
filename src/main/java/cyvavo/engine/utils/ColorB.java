/*
 * Stores an RGBA color as four signed bytes and converts it to normalized floats, a NanoVG color,
 * or uppercase hex text.
 */
package cyvavo.engine.utils;

import java.awt.Color;

import org.lwjgl.nanovg.NVGColor;

public class ColorB {
    /**
     * Channels are signed bytes, so values above 127 read back negative unless masked with 0xFF.
     */
    public byte r, g, b, a;

    public ColorB(int _r, int _g, int _b, int _a){
        r = (byte)_r;
        g = (byte)_g;
        b = (byte)_b;
        a = (byte)_a;
    }
    /**
     * A null color leaves every channel at zero.
     */
    public ColorB(Color col){
        if(col != null){
            r = (byte)col.getRed();
            g = (byte)col.getGreen();
            b = (byte)col.getBlue();
            a = (byte)col.getAlpha();
        }

    }

    public float getR(){
        // Masking restores the 0–255 range before scaling, so a stored 200 (byte -56) yields about
        // 0.784.
        return (float) (r & 0xFF) / 255.0f;
    }
    public float getG(){
        return (float) (g & 0xFF) / 255.0f;
    }
    public float getB(){
        return (float) (b & 0xFF) / 255.0f;
    }
    public float getA(){
        return (float) (a & 0xFF) / 255.0f;
    }

    public NVGColor getNVG(){
        NVGColor col = NVGColor.create();
        col.r(getR());
        col.g(getG());
        col.b(getB());
        col.a(getA());
        return col;
    }

    public String getHexStr(){
        // Alpha is left out, and Formatter prints a negative byte as unsigned, so 200 becomes
        // "C8".
        return String.format("#%02x%02x%02x", r, g, b).toUpperCase();
    }

    public String getJavaHexStr(){
        return String.format("0x%02x%02x%02x", r, g, b).toUpperCase();
    }
    public static String getJavaHexStr(Color col){
        return String.format("0x%02x%02x%02x", col.getRed(), col.getGreen(), col.getBlue()).toUpperCase();
    }
}
