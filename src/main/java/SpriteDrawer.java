/*
 * Combines binary readers for packed game data with a sprite renderer. The readers share the
 * readPos cursor, so each call continues where the last one stopped, and callers reset it to 0 for
 * a new buffer. Most counts are a signed byte plus 100, while frame data uses big-endian shorts. A
 * frame is drawn as a list of parts, each a rectangle cut from one image, an offset and one of
 * eight transforms, drawn through a temporary clip so only that rectangle shows.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteDrawer {
    /**
     * Row 0 keeps a part's transform index. Row 1, used for mirrored frames, swaps each of
     * transforms 0 to 3 with its counterpart in 4 to 7.
     */
    private byte[][] flipTable = new byte[][] {
        {0, 1, 2, 3, 4, 5, 6, 7},
        {4, 5, 6, 7, 0, 1, 2, 3}
    };
    /**
     * Graphics anchors TOP|LEFT and TOP|RIGHT, indexed by mirror together with directions, which
     * negates x offsets when mirrored.
     */
    private int[] anchors = new int[] {20, 24};
    private int[] directions = new int[] {1, -1};
    private static int[] transformFlags;
    /**
     * Each row maps a source point as x' = m[0]*x + m[1]*y and y' = m[3]*x + m[4]*y; columns 2 and
     * 5 are not read. transformFlags gives the DirectGraphics value for the same index.
     */
    private static int[][] transformMatrices;
    private int imageWidth;
    private int imageHeight;
    private int transform;
    private int offsetX;
    private int offsetY;
    private int spanX;
    private int spanY;
    private int transformedWidth;
    private int transformedHeight;
    private int drawX;
    private int drawY;
    private int[] savedClip = new int[4];
    private int clipWidth;
    private int clipHeight;
    private int clipX;
    private int clipY;
    /**
     * Shared cursor for every reader below; each read advances it past what it consumed.
     */
    int readPos;
    static DirectGraphics directGraphics;
    static Graphics graphics;
    private static int lastRandom = 0;
    private static Random random = new Random();
    int flags;

    static {
        transformFlags = new int[] {0, 270, 180, 90, 8192, 8462, 8372, 8282};
        transformMatrices = new int[][] {
            {1, 0, 0, 0, 1, 0},
            {0, -1, 0, 1, 0, 0},
            {-1, 0, 0, 0, -1, 0},
            {0, 1, 0, -1, 0, 0},
            {-1, 0, 0, 0, 1, 0},
            {0, -1, 0, -1, 0, 0},
            {1, 0, 0, 0, -1, 0},
            {0, 1, 0, 1, 0, 0}
        };
    }

    /**
     * Anchor 17 is TOP|HCENTER, so x is the image's horizontal centre; mode is not read.
     */
    static void drawImageAt(Image image, int x, int y, int mode) {
        graphics.drawImage(image, x, y, 17);
    }

    /**
     * Returns a value from 0 to bound-1 and needs a positive bound. When the draw equals the
     * previous result it returns double the draw modulo bound instead. Example: bound 5, previous
     * 3, draw 3 gives 6 % 5 = 1. A repeated 0 still gives 0.
     */
    static int nextRandom(int bound) {
        int value;
        if ((value = (random.nextInt() & Integer.MAX_VALUE) % bound) == lastRandom) {
            lastRandom = value << 1;
            lastRandom %= bound;
        } else {
            lastRandom = value;
        }

        return lastRandom;
    }

    /**
     * When max exceeds min the result is min plus a value from 0 to max-min-1, so max itself is
     * never returned. Example: min 2, max 5 gives 2, 3 or 4.
     */
    static int randomRange(int min, int max) {
        return min == max ? min : min + nextRandom(max - min);
    }

    static String readString(byte[] data, int offset, int length) {
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < length; ++i) {
            // Each character is two bytes, high byte first. The char cast drops the sign bits of
            // the shifted high byte, so bytes 0x80 and 0x41 give 0x8041.
            buffer.append((char)(data[offset + (i << 1)] << 8 | 255 & data[offset + (i << 1) + 1]));
        }

        return buffer.toString();
    }

    /**
     * Layout: a count byte (100 plus its signed value), then for each string a length byte
     * followed by twice that many bytes. Example: count byte -98 gives 2 strings, and a
     * 3-character string advances readPos by 7. Length bytes are signed, so a string holds at most
     * 127 characters.
     */
    final String[] readStrings(byte[] data) {
        String[] result = new String[100 + data[this.readPos++]];

        for (int i = 0; i < result.length; ++i) {
            result[i] = readString(data, this.readPos + 1, data[this.readPos]);
            this.readPos += 1 + (data[this.readPos] << 1);
        }

        return result;
    }

    /**
     * One count byte, then that many string lists, each in the readStrings layout.
     */
    final String[][] readStringTable(byte[] data) {
        String[][] result = new String[100 + data[this.readPos++]][];

        for (int i = 0; i < result.length; ++i) {
            result[i] = this.readStrings(data);
        }

        return result;
    }

    /**
     * Every nesting level begins with its own count byte plus 100, and the levels are read
     * depth-first.
     */
    final byte[][][][] readByte4D(byte[] data) {
        byte[][][][] result = new byte[100 + data[this.readPos++]][][][];

        for (int i = 0; i < result.length; ++i) {
            result[i] = this.readByte3D(data);
        }

        return result;
    }

    final byte[][][] readByte3D(byte[] data) {
        byte[][][] result = new byte[100 + data[this.readPos++]][][];

        for (int i = 0; i < result.length; ++i) {
            result[i] = this.readByte2D(data);
        }

        return result;
    }

    /**
     * Each row carries its own length byte, followed by that many raw bytes.
     */
    final byte[][] readByte2D(byte[] data) {
        byte[][] result = new byte[100 + data[this.readPos++]][];

        for (int i = 0; i < result.length; ++i) {
            result[i] = new byte[100 + data[this.readPos++]];

            for (int j = 0; j < result[i].length; ++j) {
                result[i][j] = data[this.readPos++];
            }
        }

        return result;
    }

    final int[] readInts(byte[] data) {
        int[] result = new int[100 + data[this.readPos++]];

        for (int i = 0; i < result.length; ++i) {
            // Integers here are little-endian, unlike the big-endian readBigEndianShort and parseShorts.
            result[i] = data[this.readPos++] & 255 | (data[this.readPos++] & 255) << 8
                    | (data[this.readPos++] & 255) << 16 | (data[this.readPos++] & 255) << 24;
        }

        return result;
    }

    /**
     * Each row has a length byte followed by little-endian four-byte values, as in readInts.
     */
    final int[][] readInt2D(byte[] data) {
        int[][] result = new int[100 + data[this.readPos++]][];

        for (int i = 0; i < result.length; ++i) {
            result[i] = new int[100 + data[this.readPos++]];

            for (int j = 0; j < result[i].length; ++j) {
                result[i][j] = data[this.readPos++] & 255 | (data[this.readPos++] & 255) << 8
                        | (data[this.readPos++] & 255) << 16 | (data[this.readPos++] & 255) << 24;
            }
        }

        return result;
    }

    final byte[] readBytes(byte[] data) {
        byte[] result = new byte[100 + data[this.readPos++]];

        for (int i = 0; i < result.length; ++i) {
            result[i] = data[this.readPos++];
        }

        return result;
    }

    final short[] readShorts(byte[] data) {
        short[] result = new short[100 + data[this.readPos++]];

        for (int i = 0; i < result.length; ++i) {
            // Two bytes, low byte first, unlike the big-endian readBigEndianShort.
            result[i] = (short)(data[this.readPos++] & 255 | (data[this.readPos++] & 255) << 8);
        }

        return result;
    }

    final short[][] readShort2D(byte[] data) {
        short[][] result = new short[100 + data[this.readPos++]][];

        for (int i = 0; i < result.length; ++i) {
            result[i] = new short[100 + data[this.readPos++]];

            for (int j = 0; j < result[i].length; ++j) {
                result[i][j] = (short)(data[this.readPos++] & 255 | (data[this.readPos++] & 255) << 8);
            }
        }

        return result;
    }

    final short[][][] readShort3D(byte[] data) {
        short[][][] result = new short[100 + data[this.readPos++]][][];

        for (int i = 0; i < result.length; ++i) {
            result[i] = this.readShort2D(data);
        }

        return result;
    }

    /**
     * Ignores any count prefix and reads big-endian pairs from position 0 across the whole buffer,
     * so a trailing odd byte is dropped; 5 bytes give 2 shorts.
     */
    final short[] parseShorts(byte[] data) {
        this.readPos = 0;
        short[] result = new short[data.length >> 1];

        for (int i = 0; i < result.length; ++i) {
            result[i] = (short)((data[this.readPos++] & 255) << 8 | data[this.readPos++] & 255);
        }

        return result;
    }

    /**
     * Writes big-endian pairs with no count, the inverse of parseShorts, or returns null when
     * GameCanvas.checkIntegrity1() is true. It overwrites readPos, so a parse in progress must
     * reset the cursor afterwards.
     */
    final byte[] packShorts(short[] values) {
        if (GameCanvas.checkIntegrity1()) {
            return null;
        } else {
            this.readPos = 0;
            byte[] result = new byte[values.length << 1];

            for (int i = 0; i < values.length; ++i) {
                short value;
                result[this.readPos++] = (byte)((value = values[i]) >> 8);
                result[this.readPos++] = (byte)value;
            }

            return result;
        }
    }

    /**
     * Each part row holds a region index, an x offset, a y offset and a transform index. Each
     * region row holds source x, y, width and height. Parts draw in order, so later parts cover
     * earlier ones. This variant places every part with entry 0 of directions, anchors and
     * flipTable.
     */
    public final void drawByteFrame(Graphics g, Image image, byte[][] regions,
                                     byte[][][] frames, int frame, int x, int y, int mirror) {
        for (int i = 0; i < frames[frame].length; i++) {
            byte[] part = frames[frame][i];
            int regionIndex = part[0];
            drawTransformed(image,
                    regions[regionIndex][0], regions[regionIndex][1], regions[regionIndex][2], regions[regionIndex][3],
                    x + part[1] * directions[0], part[2] + y, anchors[0], flipTable[0][part[3]], g);
        }
    }

    /**
     * With mirror 1 the x offset is negated, the part is anchored at its right edge and its
     * transform is swapped through flipTable, so the frame reflects about x. mirror must be 0 or
     * 1.
     */
    public final void drawShortFrame(Graphics g, Image image, short[][] regions,
                                      short[][][] frames, int frame, int x, int y, int mirror) {
        for (int i = 0; i < frames[frame].length; i++) {
            short[] part = frames[frame][i];
            int regionIndex = part[0];
            drawTransformed(image,
                    regions[regionIndex][0], regions[regionIndex][1], regions[regionIndex][2], regions[regionIndex][3],
                    x + part[1] * directions[mirror], part[2] + y, anchors[mirror], flipTable[mirror][part[3]], g);
        }
    }

    /**
     * Maps the source rectangle through the transform's matrix to find where it lies in the
     * transformed image, clips g to the destination rectangle, then draws the whole image so the
     * region lands in the clip, and finally restores the caller's clip. Example: transform 2 on a
     * 64-wide image with srcX 10 and srcW 16 gives offsetX -10, spanX -16 and transformedWidth
     * -64, so drawX = -16 - 10 + 64 = 38, the region's left edge after the turn, and clipWidth is
     * 16.
     */
    public final void drawTransformed(Image img, int srcX, int srcY, int srcW, int srcH,
                                       int destX, int destY, int anchor, int transform, Graphics g) {
        this.imageWidth = img.getWidth();
        this.imageHeight = img.getHeight();
        this.transform = transform;
        this.offsetX = srcX * transformMatrices[this.transform][0] + srcY * transformMatrices[this.transform][1];
        this.offsetY = srcX * transformMatrices[this.transform][3] + srcY * transformMatrices[this.transform][4];
        this.spanX = srcW * transformMatrices[this.transform][0] + srcH * transformMatrices[this.transform][1];
        this.spanY = srcW * transformMatrices[this.transform][3] + srcH * transformMatrices[this.transform][4];
        this.transformedWidth = this.imageWidth * transformMatrices[this.transform][0]
                + this.imageHeight * transformMatrices[this.transform][1];
        this.transformedHeight = this.imageWidth * transformMatrices[this.transform][3]
                + this.imageHeight * transformMatrices[this.transform][4];
        directGraphics = DirectUtils.getDirectGraphics(g);
        this.drawX = this.offsetX;
        this.drawY = this.offsetY;
        // A negative span means the transform reversed this axis, so the region's start is
        // measured from the far side of the transformed image.
        if (this.spanX < 0) {
            this.drawX = this.spanX + this.offsetX - this.transformedWidth;
        }
        if (this.spanY < 0) {
            this.drawY = this.spanY + this.offsetY - this.transformedHeight;
        }
        this.clipWidth = this.spanX;
        if (this.spanX < 0) {
            this.clipWidth = -this.spanX;
        }
        this.clipHeight = this.spanY;
        if (this.spanY < 0) {
            this.clipHeight = -this.spanY;
        }
        this.clipX = destX;
        this.clipY = destY;
        // Anchor bits follow Graphics: BOTTOM (32) and VCENTER (2) shift the clip up, and RIGHT
        // (8) and HCENTER (1) shift it left. If both bits of one axis are set, the centre bit wins
        // because it is tested last.
        if ((anchor & 32) != 0) {
            this.clipY = destY - this.clipHeight;
        }
        if ((anchor & 2) != 0) {
            this.clipY = destY - (this.clipHeight >> 1);
        }
        if ((anchor & 8) != 0) {
            this.clipX = destX - this.clipWidth;
        }
        if ((anchor & 1) != 0) {
            this.clipX = destX - (this.clipWidth >> 1);
        }
        this.savedClip[0] = g.getClipX();
        this.savedClip[1] = g.getClipY();
        this.savedClip[2] = g.getClipWidth();
        this.savedClip[3] = g.getClipHeight();
        // clipRect intersects with the caller's clip, so anything outside that clip stays hidden.
        g.clipRect(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        // Transform 0 needs only plain Graphics; the others need their DirectGraphics flag.
        if (this.transform == 0) {
            g.drawImage(img, this.clipX - this.drawX, this.clipY - this.drawY, 20);
        } else {
            directGraphics.drawImage(img, this.clipX - this.drawX, this.clipY - this.drawY, 20,
                    transformFlags[this.transform]);
        }
        g.setClip(this.savedClip[0], this.savedClip[1], this.savedClip[2], this.savedClip[3]);
    }

    /**
     * Draws frame frameIndex from slot 4 of the GameData unit tables through the static graphics
     * with mirror 0; srcX and srcY are not read.
     */
    public final void drawPart(int srcX, int srcY, int destX, int destY, int frameIndex) {
        this.drawShortFrame(graphics, GameData.images[4], GameData.unitFrames[4], GameData.unitSets[4],
                frameIndex, destX, destY, 0);
    }

    /**
     * A big-endian count followed by that many frame-part tables; returns null when
     * GameCanvas.checkIntegrity1() is true.
     */
    final short[][][] readFrameSets(byte[] data) {
        if (GameCanvas.checkIntegrity1()) {
            return null;
        } else {
            short[][][] result = new short[this.readBigEndianShort(data)][][];

            for (int i = 0; i < result.length; ++i) {
                result[i] = this.readFrameParts(data);
            }

            return result;
        }
    }

    /**
     * A big-endian row count, then for each row a big-endian length followed by that many
     * big-endian values.
     */
    final short[][] readFrameParts(byte[] data) {
        short[][] result = new short[this.readBigEndianShort(data)][];

        for (int i = 0; i < result.length; ++i) {
            result[i] = new short[this.readBigEndianShort(data)];

            for (int j = 0; j < result[i].length; ++j) {
                result[i][j] = this.readBigEndianShort(data);
            }
        }

        return result;
    }

    // Big-endian 16-bit value at the current read position.
    private short readBigEndianShort(byte[] data) {
        return (short)((data[this.readPos++] & 255) << 8 | data[this.readPos++] & 255);
    }

    // Resource layout: a short length followed by that many bytes.
    byte[] loadBytes(String path) {
        byte[] result = null;

        try {
            DataInputStream stream;
            // readShort is signed, so a resource holds at most 32767 bytes. If opening or reading
            // the length fails, the trace is printed and null is returned.
            result = new byte[(stream = new DataInputStream(GameCanvas.openResource(this.getClass(), path)))
                    .readShort()];
            stream.readFully(result);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

}
