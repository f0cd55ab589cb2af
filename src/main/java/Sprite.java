import javax.microedition.lcdui.Graphics;

/**
 * An animated instance of a sheet, placed at x, y in 8.8 fixed-point screen pixels, and a node of
 * GameRoutines' depth-sorted draw list.
 */
final class Sprite {

    Font sheet;
    int x;
    int y;
    /** Animation of the sheet, -1 = hidden; frame is the position within it. */
    int animation;
    int frame;
    int frameTime;
    /** Bit 0 mirrors; the game keeps its own marks in the other bits. */
    int flags;
    /** Palette used to draw. */
    int variant;
    int layer;
    int depth;
    Sprite prev;
    Sprite next;

    /** x and y are whole pixels here; the last argument is always null at the callers. */
    Sprite(Font sheet, int x, int y, Object unused) {
        this.sheet = sheet;
        this.x = x << 8;
        this.y = y << 8;
    }

    /** The same animation keeps playing: callers set it every tick while it should run on. */
    final void setAnimation(int a) {
        if (a != animation) {
            animation = a;
            frame = 0;
            frameTime = 0;
        }
    }

    /** One tick: after an entry's duration the next entry; a looping animation wraps, others stay. */
    final void nextFrame() {
        if (animation < 0 || sheet == null) {
            return;
        }
        final int e = sheet.animStart[animation] + frame;
        if (++frameTime < (sheet.animData[e * 2 + 1] & 0xFF)) {
            return;
        }
        if (e + 1 < sheet.animStart[animation + 1]) {
            frame++;
            frameTime = 0;
        } else if ((sheet.animFlags[animation] & 1) != 0) {
            frame = 0;
            frameTime = 0;
        }
    }

    /** A stopped animation has shown its last entry for its whole duration; a looping one never ends. */
    final boolean isAnimationDone() {
        if (animation < 0) {
            return true;
        }
        final int e = sheet.animStart[animation] + frame;
        return e + 1 >= sheet.animStart[animation + 1] && frameTime >= (sheet.animData[e * 2 + 1] & 0xFF);
    }

    final void draw(Graphics g) {
        if (animation >= 0 && sheet != null) {
            sheet.drawFrame(g, sheet.frameIndex(animation, frame), x >> 8, y >> 8, flags, variant);
        }
    }

    /** No difference from draw shows at any caller. */
    final void paint(Graphics g) {
        draw(g);
    }

    /** The current frame's rectangle relative to x, y: {left, top, right, bottom} in 8.8. */
    final int[] getFrameRect() {
        return sheet.frameRect(sheet.frameIndex(animation, frame), flags);
    }

    /** getFrameRect moved to x, y; a new array, since callers edit it. */
    final int[] getBounds() {
        final int[] r = getFrameRect();
        r[0] += x;
        r[1] += y;
        r[2] += x;
        r[3] += y;
        return r;
    }
}
