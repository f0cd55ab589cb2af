import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet read from one chunk of "/0", "/1" or "/4" (modules, frames, animations); sheet 43
 * is also the bitmap text font. tools/sheets.py writes the chunk layout.
 */
final class Font {

    /** Set by measure: the widest line and the whole block, in pixels. */
    static int textWidth;
    static int textHeight;
    /** Scratch pixels the loaders allocate around a batch of prepare calls; may be null. */
    static int[] workBuffer;

    /** Module sizes in pixels; the font's module 0 is the space, metrics[0] the line height. */
    byte[] widths;
    byte[] metrics;
    /** Frame records, 6 bytes each: module, s16 dx, s16 dy, 0. */
    byte[] frameRecords;
    /** First record of each frame, then the record count. */
    int[] frameStarts;
    /** Char code to glyph record of frame 0 (font sheets only). */
    byte[] charMap;
    /** Module images, [palette][module]. */
    Image[][] images;

    int colours;
    int[] palettes;
    byte[] moduleColours;
    /** Font sheets: the chunk and where each module's bitmap rows start in it. */
    byte[] data;
    int[] bits;
    byte[] animFlags;
    int[] animStart;
    /** Animation entries, 2 bytes each: frame, duration in ticks. */
    byte[] animData;
    int palette;

    static final int u16(byte[] d, int o) {
        return d[o] & 0xFF | (d[o + 1] & 0xFF) << 8;
    }

    static final int s16(byte[] d, int o) {
        return (short) u16(d, o);
    }

    final void load(byte[] d, int o) {
        final boolean font = (d[o] & 1) != 0;
        final int m = d[o + 1] & 0xFF;
        images = new Image[d[o + 2] & 0xFF][];
        colours = d[o + 3] & 0xFF;
        o += 4;
        palettes = new int[images.length * colours];
        for (int i = 0; i < palettes.length; i++, o += 4) {
            palettes[i] = u16(d, o) | u16(d, o + 2) << 16;
        }
        widths = new byte[m];
        metrics = new byte[m];
        moduleColours = new byte[m];
        for (int i = 0; i < m; i++, o += 3) {
            widths[i] = d[o];
            metrics[i] = d[o + 1];
            moduleColours[i] = d[o + 2];
        }
        if (font) {
            data = d;
            bits = new int[m];
            for (int i = 0; i < m; i++) {
                bits[i] = o;
                o += ((widths[i] & 0xFF) + 7 >> 3) * (metrics[i] & 0xFF);
            }
        }
        int n = u16(d, o);
        o += 2;
        frameStarts = new int[n + 1];
        for (int i = 0; i <= n; i++, o += 2) {
            frameStarts[i] = u16(d, o);
        }
        frameRecords = new byte[frameStarts[n] * 6];
        System.arraycopy(d, o, frameRecords, 0, frameRecords.length);
        o += frameRecords.length;
        n = u16(d, o);
        o += 2;
        animFlags = new byte[n];
        System.arraycopy(d, o, animFlags, 0, n);
        o += n;
        animStart = new int[n + 1];
        for (int i = 0; i <= n; i++, o += 2) {
            animStart[i] = u16(d, o);
        }
        animData = new byte[animStart[n] * 2];
        System.arraycopy(d, o, animData, 0, animData.length);
        o += animData.length;
        if (font) {
            charMap = new byte[256];
            System.arraycopy(d, o, charMap, 0, 256);
        }
    }

    /**
     * Makes the images of palette p. The level rules pass a module range (a, b) and c as memory
     * hints; every module is built anyway, so no frame can meet a missing image.
     */
    final void prepare(int p, int a, int b, int c) {
        final Image[] im = images[p] = new Image[widths.length];
        for (int m = 0; m < im.length; m++) {
            final int w = widths[m] & 0xFF;
            final int h = metrics[m] & 0xFF;
            final int[] px = workBuffer != null && workBuffer.length >= w * h ? workBuffer : new int[w * h];
            final int colour = palettes[p * colours + moduleColours[m]];
            for (int i = 0; i < w * h; i++) {
                // Font modules are 1-bit rows, leftmost pixel in bit 7; a clear bit is transparent.
                px[i] = bits == null || (data[bits[m] + i / w * (w + 7 >> 3) + (i % w >> 3)] << (i % w & 7) & 0x80) != 0 ? colour : 0;
            }
            im[m] = Image.createRGBImage(px, w, h, true);
        }
    }

    /** prepare already made the images, so a batch has nothing left to finish. */
    final void build() {
    }

    /** Palettes the loaders never prepared (menu colours, sprite variants) are made on first use. */
    final Image[] imagesOf(int p) {
        if (images[p] == null) {
            prepare(p, 0, -1, -1);
        }
        return images[p];
    }

    /** Also makes the palette's images: GameView reads images[2] of the font directly. */
    final void setPalette(int p) {
        palette = p;
        imagesOf(p);
    }

    final int frameIndex(int animation, int position) {
        return animData[(animStart[animation] + position) * 2] & 0xFF;
    }

    final int frameOffsetX(int frame, int record) {
        return s16(frameRecords, (frameStarts[frame] + record) * 6 + 1);
    }

    final int frameOffsetY(int frame, int record) {
        return s16(frameRecords, (frameStarts[frame] + record) * 6 + 3);
    }

    /** Draws frame f with its origin at pixel (x, y); flags bit 0 mirrors it around x. */
    final void drawFrame(Graphics g, int f, int x, int y, int flags, int p) {
        final Image[] im = imagesOf(p);
        for (int r = frameStarts[f] * 6; r < frameStarts[f + 1] * 6; r += 6) {
            final int m = frameRecords[r] & 0xFF;
            final int w = widths[m] & 0xFF;
            final int dx = s16(frameRecords, r + 1);
            g.drawRegion(im[m], 0, 0, w, metrics[m] & 0xFF, (flags & 1) << 1, (flags & 1) != 0 ? x - dx - w : x + dx, y + s16(frameRecords, r + 3), 20);
        }
    }

    /** Union of frame f's module rectangles around its origin, {left, top, right, bottom} in 8.8. */
    final int[] frameRect(int f, int flags) {
        final int[] rect = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (int r = frameStarts[f] * 6; r < frameStarts[f + 1] * 6; r += 6) {
            final int m = frameRecords[r] & 0xFF;
            final int w = widths[m] & 0xFF;
            final int dx = s16(frameRecords, r + 1);
            final int left = (flags & 1) != 0 ? -dx - w : dx;
            final int top = s16(frameRecords, r + 3);
            rect[0] = Math.min(rect[0], left << 8);
            rect[1] = Math.min(rect[1], top << 8);
            rect[2] = Math.max(rect[2], left + w << 8);
            rect[3] = Math.max(rect[3], top + (metrics[m] & 0xFF) << 8);
        }
        return rect;
    }

    /** Pixel advance of c: the same sums as GameFlow's name-entry caret, so the caret fits. */
    final int advance(char c) {
        if (c == ' ') {
            return (widths[0] & 0xFF) + frameRecords[1] - 1;
        }
        if (c < ' ') {
            return 0;
        }
        final int r = (charMap[c] & 0xFF) * 6;
        return (widths[frameRecords[r] & 0xFF] & 0xFF) - frameRecords[r + 1] + frameRecords[1];
    }

    final void measure(String s) {
        int lines = 1;
        textWidth = 0;
        for (int i = 0, w = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\n') {
                lines++;
                w = 0;
            } else {
                w += advance(s.charAt(i));
                textWidth = Math.max(textWidth, w);
            }
        }
        textHeight = lines * (metrics[0] & 0xFF);
    }

    /**
     * Graphics anchors: HCENTER and RIGHT place each line on its own, VCENTER and BOTTOM the whole
     * block (stock MIDP refuses VCENTER for text, the callers use it).
     */
    final void drawString(Graphics g, String s, int x, int y, int anchor) {
        measure(s);
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= textHeight / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= textHeight;
        }
        final Image[] im = imagesOf(palette);
        for (int i = 0; i <= s.length(); y += metrics[0] & 0xFF) {
            int end = s.indexOf('\n', i);
            if (end < 0) {
                end = s.length();
            }
            int cx = 0;
            for (int j = i; j < end; j++) {
                cx += advance(s.charAt(j));
            }
            cx = (anchor & Graphics.HCENTER) != 0 ? x - cx / 2 : (anchor & Graphics.RIGHT) != 0 ? x - cx : x;
            for (; i < end; i++) {
                final char c = s.charAt(i);
                if (c > ' ') {
                    g.drawImage(im[frameRecords[(charMap[c] & 0xFF) * 6] & 0xFF], cx, y, 20);
                }
                cx += advance(c);
            }
            i = end + 1;
        }
    }

    /** Callers pass text GameFlow.wrapText already broke into lines, so it draws like drawString. */
    final void drawText(Graphics g, String s, int x, int y, int anchor) {
        drawString(g, s, x, y, anchor);
    }
}
