package com.evtetia.groupup.ui.activities;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Writes an endlessly looping animated GIF89a for GifCaptureActivity. Every frame has the
 * encoder's width and height and is given as ARGB pixels; colours are mapped onto one fixed global
 * 6x7x6 colour cube (252 entries) and each frame is LZW-compressed with 8-bit codes.
 */
public class GifEncoder {

    private static final int CLEAR_CODE = 256;
    private static final int END_CODE = 257;
    private static final int MAX_CODES = 4096;

    private final OutputStream out;
    private final int width;
    private final int height;
    /** Frame delay in hundredths of a second. */
    private final int delay;

    // LZW bit packing state: bits wait in bitBuffer and full bytes collect in block.
    private int bitBuffer;
    private int bitCount;
    private final byte[] block = new byte[255];
    private int blockLength;

    public GifEncoder(OutputStream out, int width, int height, int delayCentiseconds) throws IOException {
        this.out = out;
        this.width = width;
        this.height = height;
        this.delay = delayCentiseconds;
        writeHeader();
    }

    private void writeHeader() throws IOException {
        writeString("GIF89a");
        // Logical screen: global colour table of 256 entries at 8 bits per primary.
        writeShort(width);
        writeShort(height);
        out.write(0xF7);
        out.write(0);
        out.write(0);
        for (int i = 0; i < 256; i++) {
            if (i < 252) {
                out.write((i / 42) * 255 / 5);
                out.write(((i / 6) % 7) * 255 / 6);
                out.write((i % 6) * 255 / 5);
            } else {
                out.write(0);
                out.write(0);
                out.write(0);
            }
        }
        // NETSCAPE2.0 application extension: loop forever.
        out.write(0x21);
        out.write(0xFF);
        out.write(11);
        writeString("NETSCAPE2.0");
        out.write(3);
        out.write(1);
        writeShort(0);
        out.write(0);
    }

    /**
     * Adds one frame; argb holds width * height pixels, row by row.
     */
    public void addFrame(int[] argb) throws IOException {
        // Graphic control extension: leave the frame in place, no transparency.
        out.write(0x21);
        out.write(0xF9);
        out.write(4);
        out.write(0x04);
        writeShort(delay);
        out.write(0);
        out.write(0);

        // Image descriptor covering the whole screen, no local colour table.
        out.write(0x2C);
        writeShort(0);
        writeShort(0);
        writeShort(width);
        writeShort(height);
        out.write(0);

        byte[] indexed = new byte[width * height];
        for (int i = 0; i < indexed.length; i++) {
            int pixel = argb[i];
            int r = ((pixel >> 16) & 0xFF) * 5 + 127;
            int g = ((pixel >> 8) & 0xFF) * 6 + 127;
            int b = (pixel & 0xFF) * 5 + 127;
            indexed[i] = (byte) ((r / 255) * 42 + (g / 255) * 6 + (b / 255));
        }
        out.write(8);
        compress(indexed);
        out.write(0);
    }

    /**
     * Writes the trailer. The stream is left open.
     */
    public void finish() throws IOException {
        out.write(0x3B);
        out.flush();
    }

    private void compress(byte[] pixels) throws IOException {
        HashMap<Integer, Integer> table = new HashMap<>();
        int codeSize = 9;
        int nextCode = END_CODE + 1;
        bitBuffer = 0;
        bitCount = 0;
        blockLength = 0;

        writeCode(CLEAR_CODE, codeSize);
        int prefix = pixels[0] & 0xFF;
        for (int i = 1; i < pixels.length; i++) {
            int c = pixels[i] & 0xFF;
            int key = (prefix << 8) | c;
            Integer code = table.get(key);
            if (code != null) {
                prefix = code;
                continue;
            }
            writeCode(prefix, codeSize);
            // The decoder adds its entry one code later, so the width grows once the next free
            // code no longer fits.
            if (nextCode >= (1 << codeSize) && codeSize < 12) {
                codeSize++;
            }
            prefix = c;
            if (nextCode < MAX_CODES) {
                table.put(key, nextCode++);
            } else {
                writeCode(CLEAR_CODE, codeSize);
                table.clear();
                nextCode = END_CODE + 1;
                codeSize = 9;
            }
        }
        writeCode(prefix, codeSize);
        if (nextCode >= (1 << codeSize) && codeSize < 12) {
            codeSize++;
        }
        writeCode(END_CODE, codeSize);

        if (bitCount > 0) {
            addByte(bitBuffer & 0xFF);
        }
        flushBlock();
    }

    private void writeCode(int code, int codeSize) throws IOException {
        bitBuffer |= code << bitCount;
        bitCount += codeSize;
        while (bitCount >= 8) {
            addByte(bitBuffer & 0xFF);
            bitBuffer >>>= 8;
            bitCount -= 8;
        }
    }

    private void addByte(int value) throws IOException {
        block[blockLength++] = (byte) value;
        if (blockLength == 255) {
            flushBlock();
        }
    }

    private void flushBlock() throws IOException {
        if (blockLength > 0) {
            out.write(blockLength);
            out.write(block, 0, blockLength);
            blockLength = 0;
        }
    }

    private void writeShort(int value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    private void writeString(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            out.write((byte) s.charAt(i));
        }
    }
}
