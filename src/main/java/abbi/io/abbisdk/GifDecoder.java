/*
 * Decodes a whole GIF held in memory into a list of full-canvas ARGB bitmaps, one per image, with
 * a delay per frame and the NETSCAPE2.0 loop count. read buffers the stream and hands the bytes to
 * read(byte[]), which resets the decoder and walks the blocks in readContents. Graphic control
 * extensions set the disposal, transparency and delay of the next image; readImage LZW-decodes
 * that image onto a shared canvas, and a copy of the canvas becomes the frame. Afterwards advance
 * and getNextFrame cycle through the frames, and getDelay gives their timing.
 */
package abbi.io.abbisdk;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes an animated GIF (87a/89a) into its frames, each drawn on the full canvas with the previous
 * frames' disposal applied, with each frame's delay and the loop count of the NETSCAPE2.0 extension.
 */
public class GifDecoder {
    public static final int STATUS_OK = 0;
    public static final int STATUS_FORMAT_ERROR = 1;
    public static final int STATUS_OPEN_ERROR = 2;

    /**
     * GIF LZW codes are at most 12 bits wide, so the code table never has more than 4096 entries.
     */
    private static final int MAX_CODES = 4096;
    /** Browsers show frames with a delay under 20 ms for 100 ms; so does this decoder. */
    private static final int MIN_DELAY = 20;
    private static final int DEFAULT_DELAY = 100;

    private byte[] data;
    private int pos;
    private int status;
    private int width;
    private int height;
    private int[] globalColorTable;
    private int loopCount = 1;
    private final List<Bitmap> frames = new ArrayList<>();
    private final List<Integer> delays = new ArrayList<>();
    /**
     * Stays -1 until the first advance; getNextFrame shows frame 0 meanwhile.
     */
    private int framePointer = -1;

    // state of the frame being read (from its graphic control extension)
    private int disposal;
    private boolean transparency;
    private int transparentIndex;
    private int delay;

    /**
     * Reads the whole GIF. contentLength is a hint for the buffer size (-1 when unknown).
     *
     * @return STATUS_OK, STATUS_FORMAT_ERROR or STATUS_OPEN_ERROR
     */
    public int read(InputStream is, int contentLength) {
        if (is == null) {
            status = STATUS_OPEN_ERROR;
            return status;
        }
        try {
            // The whole stream is buffered first because decoding works on a byte array;
            // contentLength only sizes the buffer.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(contentLength > 0 ? contentLength : 16 * 1024);
            byte[] chunk = new byte[16 * 1024];
            int n;
            while ((n = is.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            is.close();
            return read(buffer.toByteArray());
        } catch (IOException e) {
            Logger.logError("Can't read the gif: " + e.getMessage());
            status = STATUS_OPEN_ERROR;
            return status;
        }
    }

    public int read(byte[] bytes) {
        data = bytes;
        pos = 0;
        frames.clear();
        delays.clear();
        framePointer = -1;
        status = STATUS_OK;
        try {
            readContents();
        } catch (RuntimeException e) {
            Logger.logError("Bad gif data: " + e.getMessage());
            if (frames.isEmpty()) {
                status = STATUS_FORMAT_ERROR;
            }
        }
        return status;
    }

    public int getFrameCount() {
        return frames.size();
    }

    /**
     * The number of times the animation repeats after its first play; 0 means forever.
     */
    public int getLoopCount() {
        return loopCount;
    }

    /**
     * Moves to the next frame (the first one on the first call), back to the first after the last.
     */
    public void advance() {
        if (!frames.isEmpty()) {
            // With 3 frames the pointer goes -1, 0, 1, 2, 0, and so on.
            framePointer = (framePointer + 1) % frames.size();
        }
    }

    /**
     * The current frame (see advance()), or null when nothing was decoded.
     */
    public Bitmap getNextFrame() {
        if (frames.isEmpty()) {
            return null;
        }
        return frames.get(framePointer < 0 ? 0 : framePointer);
    }

    /**
     * The delay of frame n in milliseconds, -1 when there is no such frame.
     */
    public int getDelay(int n) {
        return n >= 0 && n < delays.size() ? delays.get(n) : -1;
    }

    private void readContents() {
        // Only the "GIF" prefix is checked; the version letters are not.
        String signature = new String(data, 0, Math.min(6, data.length));
        if (!signature.startsWith("GIF")) {
            status = STATUS_FORMAT_ERROR;
            return;
        }
        pos = 6;
        width = readShort();
        height = readShort();
        int packed = readByte();
        readByte(); // background color index
        readByte(); // pixel aspect ratio
        if ((packed & 0x80) != 0) {
            // The low three bits give the table size as 2 << n entries, so 0 gives 2 and 7 gives
            // 256.
            globalColorTable = readColorTable(2 << (packed & 7));
        }
        if (width <= 0 || height <= 0) {
            status = STATUS_FORMAT_ERROR;
            return;
        }
        // One canvas persists across frames, because each image may cover only part of the screen
        // and draws over the previous result.
        int[] canvas = new int[width * height];
        int[] saved = null;
        int previousDisposal = 0;
        int[] previousRect = null;
        boolean done = false;
        while (!done && pos < data.length) {
            int code = readByte();
            switch (code) {
                case 0x2C: { // image descriptor
                    // The previous frame's disposal is applied before this one is drawn: 2 clears
                    // its rectangle to transparent, and 3 restores the canvas saved before that
                    // frame was drawn. Other values leave the canvas as it is.
                    if (previousRect != null) {
                        if (previousDisposal == 2) {
                            fillRect(canvas, previousRect, 0);
                        } else if (previousDisposal == 3 && saved != null) {
                            System.arraycopy(saved, 0, canvas, 0, canvas.length);
                        }
                    }
                    // Disposal 3 on this frame needs the canvas as it was before drawing, so it is
                    // snapshotted here.
                    if (disposal == 3) {
                        saved = canvas.clone();
                    }
                    int[] rect = readImage(canvas);
                    frames.add(Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888));
                    // Delays under 20 ms become 100 ms, including the 0 left when there was no
                    // control extension.
                    delays.add(delay < MIN_DELAY ? DEFAULT_DELAY : delay);
                    previousDisposal = disposal;
                    previousRect = rect;
                    // Graphic control values apply to one image only, so they are reset after it.
                    disposal = 0;
                    transparency = false;
                    delay = 0;
                    break;
                }
                case 0x21: { // extension
                    int label = readByte();
                    if (label == 0xF9) {
                        readGraphicControl();
                    } else if (label == 0xFF) {
                        readApplicationExtension();
                    } else {
                        skipBlocks();
                    }
                    break;
                }
                case 0x3B: // trailer
                    done = true;
                    break;
                // Any unknown block code ends decoding; it is a format error only when no frame
                // was decoded.
                default:
                    status = frames.isEmpty() ? STATUS_FORMAT_ERROR : STATUS_OK;
                    done = true;
                    break;
            }
        }
    }

    private void readGraphicControl() {
        readByte(); // block size (4)
        int packed = readByte();
        // Disposal is bits 2 to 4 of the packed byte and transparency is bit 0. The delay is in
        // hundredths of a second, so 5 becomes 50 ms.
        disposal = (packed >> 2) & 7;
        transparency = (packed & 1) != 0;
        delay = readShort() * 10;
        transparentIndex = readByte();
        readByte(); // block terminator
    }

    private void readApplicationExtension() {
        byte[] block = readBlock();
        String app = new String(block, 0, Math.min(11, block.length));
        if ("NETSCAPE2.0".equals(app)) {
            byte[] sub;
            while ((sub = readBlock()).length > 0) {
                // Sub-block id 1 carries a little-endian 16-bit count: bytes 1, 0x0A, 0x00 give
                // 10.
                if (sub[0] == 1 && sub.length >= 3) {
                    loopCount = (sub[1] & 0xFF) | ((sub[2] & 0xFF) << 8);
                }
            }
        } else {
            skipBlocks();
        }
    }

    /**
     * Reads one image onto the canvas and returns its rectangle {x, y, w, h}.
     */
    private int[] readImage(int[] canvas) {
        int ix = readShort();
        int iy = readShort();
        int iw = readShort();
        int ih = readShort();
        int packed = readByte();
        boolean interlaced = (packed & 0x40) != 0;
        // A local color table (bit 0x80) replaces the global one for this image only; bit 0x40
        // marks interlaced rows.
        int[] colorTable = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : globalColorTable;
        if (colorTable == null) {
            throw new IllegalStateException("no color table");
        }
        byte[] pixels = decodeImageData(iw * ih);

        int pass = 1;
        int inc = 8;
        int line = 0;
        for (int i = 0; i < ih; i++) {
            int row = i;
            // Interlaced rows arrive in four passes: every 8th row from 0, every 8th from 4, every
            // 4th from 2, then every 2nd from 1. For ih = 10 the order is 0, 8, 4, 2, 6, 1, 3, 5,
            // 7, 9.
            if (interlaced) {
                if (line >= ih) {
                    pass++;
                    switch (pass) {
                        case 2:
                            line = 4;
                            break;
                        case 3:
                            line = 2;
                            inc = 4;
                            break;
                        case 4:
                            line = 1;
                            inc = 2;
                            break;
                        default:
                            break;
                    }
                }
                row = line;
                line += inc;
            }
            int y = iy + row;
            // Parts of the image outside the logical screen are clipped: rows below it are
            // skipped, and columns to the right end the row.
            if (y >= height) {
                continue;
            }
            for (int j = 0; j < iw; j++) {
                int x = ix + j;
                if (x >= width) {
                    break;
                }
                int index = pixels[i * iw + j] & 0xFF;
                // A transparent pixel leaves the canvas untouched, so earlier frames show through.
                if (transparency && index == transparentIndex) {
                    continue;
                }
                // Indices beyond the color table are ignored as well.
                if (index < colorTable.length) {
                    canvas[y * width + x] = colorTable[index];
                }
            }
        }
        return new int[]{ix, iy, iw, ih};
    }

    /**
     * LZW-decodes an image's data sub-blocks into color indices.
     */
    private byte[] decodeImageData(int pixelCount) {
        // The first byte is the minimum code size; the compressed codes follow as sub-blocks.
        int minCodeSize = readByte();
        byte[] compressed = readSubBlocks();
        byte[] pixels = new byte[pixelCount];

        // Two control codes follow the literal ones. With minCodeSize 2, codes 0-3 are pixels, 4
        // clears, 5 ends, new entries start at 6, and codes start 3 bits wide.
        int clear = 1 << minCodeSize;
        int endOfInformation = clear + 1;
        int available = clear + 2;
        int codeSize = minCodeSize + 1;
        int codeMask = (1 << codeSize) - 1;
        int oldCode = -1;
        int first = 0;
        short[] prefix = new short[MAX_CODES];
        byte[] suffix = new byte[MAX_CODES];
        byte[] stack = new byte[MAX_CODES + 1];
        for (int code = 0; code < clear; code++) {
            prefix[code] = 0;
            suffix[code] = (byte) code;
        }

        int datum = 0;
        int bits = 0;
        int out = 0;
        int in = 0;
        while (out < pixelCount) {
            // Codes are packed least significant bit first, so each new byte is added above the
            // bits already buffered.
            while (bits < codeSize && in < compressed.length) {
                datum |= (compressed[in++] & 0xFF) << bits;
                bits += 8;
            }
            // When the data runs out, the pixels not yet reached stay at index 0.
            if (bits < codeSize) {
                break;
            }
            int code = datum & codeMask;
            datum >>= codeSize;
            bits -= codeSize;

            if (code == clear) {
                codeSize = minCodeSize + 1;
                codeMask = (1 << codeSize) - 1;
                available = clear + 2;
                oldCode = -1;
                continue;
            }
            if (code == endOfInformation) {
                break;
            }
            // The first code after a clear is a plain pixel; it is output and becomes the previous
            // code.
            if (oldCode == -1) {
                if (code >= clear) {
                    break;
                }
                pixels[out++] = suffix[code];
                oldCode = code;
                first = code;
                continue;
            }
            int inCode = code;
            int top = 0;
            // A code not yet in the table stands for the previous string plus its own first pixel.
            // So that pixel is pushed first, and the chain of the previous code follows.
            if (code >= available) {
                stack[top++] = (byte) first;
                code = oldCode;
            }
            // Walking the prefix chain yields the string backwards; the stack reverses it on
            // output.
            while (code >= clear) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xFF;
            stack[top++] = (byte) first;
            // The new entry is the previous string plus this string's first pixel. Once the table
            // holds 4096 entries, no more are added and the width stays at 12 bits.
            if (available < MAX_CODES) {
                prefix[available] = (short) oldCode;
                suffix[available] = (byte) first;
                available++;
                // The width grows when the next free code needs one more bit: at 3 bits with mask
                // 7, available reaching 8 makes it 4 bits with mask 15.
                if ((available & codeMask) == 0 && available < MAX_CODES) {
                    codeSize++;
                    codeMask += available;
                }
            }
            oldCode = inCode;
            while (top > 0 && out < pixelCount) {
                pixels[out++] = stack[--top];
            }
        }
        return pixels;
    }

    /**
     * Clipped to the canvas in the same way as readImage.
     */
    private void fillRect(int[] canvas, int[] rect, int color) {
        for (int y = rect[1]; y < rect[1] + rect[3] && y < height; y++) {
            for (int x = rect[0]; x < rect[0] + rect[2] && x < width; x++) {
                canvas[y * width + x] = color;
            }
        }
    }

    private int[] readColorTable(int entries) {
        int[] table = new int[entries];
        for (int i = 0; i < entries; i++) {
            int r = readByte();
            int g = readByte();
            int b = readByte();
            // Each entry is an opaque ARGB color built from an RGB byte triple.
            table[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
        }
        return table;
    }

    private byte[] readBlock() {
        // A size byte of 0 is the terminator. It is returned as an empty block, which ends
        // readSubBlocks and skipBlocks.
        int size = readByte();
        byte[] block = new byte[size];
        for (int i = 0; i < size; i++) {
            block[i] = (byte) readByte();
        }
        return block;
    }

    private byte[] readSubBlocks() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] block;
        while ((block = readBlock()).length > 0) {
            out.write(block, 0, block.length);
        }
        return out.toByteArray();
    }

    private void skipBlocks() {
        while (readBlock().length > 0) {
            // skip
        }
    }

    private int readByte() {
        if (pos >= data.length) {
            throw new IllegalStateException("unexpected end of gif data");
        }
        return data[pos++] & 0xFF;
    }

    private int readShort() {
        // Little-endian: bytes 0x2C, 0x01 give 300.
        return readByte() | (readByte() << 8);
    }
}
