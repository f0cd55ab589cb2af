import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Resource packs "/0".."/12", text packs, integer maths, save codecs and sound. Packs are
 * u16 count, (count + 1) u32 offsets after the table, then the entries; all little-endian.
 */
final class DataReader {

    static byte[] pack;
    static String packPath;
    static int cursor;
    static String[] strings;
    static byte[][] cachedTable;
    static byte[][] sounds = new byte[13][];
    /** Master volume in percent, set by GameFlow.applyVolume. */
    static int volume;
    static Random rnd = new Random();
    static Player player;
    static int soundId = -1;
    static int soundChannel;
    static boolean paused;

    /** sin of 0..64 steps in 8.8; the other quarters mirror it. */
    static final short[] SIN = { 0, 6, 13, 19, 25, 31, 38, 44, 50, 56, 62, 68, 74, 80, 86, 92, 98, 104,
            109, 115, 121, 126, 132, 137, 142, 147, 152, 157, 162, 167, 172, 177, 181, 185, 190, 194,
            198, 202, 206, 209, 213, 216, 220, 223, 226, 229, 231, 234, 237, 239, 241, 243, 245, 247,
            248, 250, 251, 252, 253, 254, 255, 255, 256, 256, 256 };

    static final byte[] read(String path) throws IOException {
        InputStream in = DataReader.class.getResourceAsStream(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    static final int u16(byte[] a, int off) {
        return a[off] & 0xFF | (a[off + 1] & 0xFF) << 8;
    }

    static final int start(byte[] p, int i) {
        return 6 + 4 * u16(p, 0) + getInt(p, 2 + 4 * i);
    }

    static final byte[] entry(byte[] p, int i) {
        byte[] e = new byte[start(p, i + 1) - start(p, i)];
        System.arraycopy(p, start(p, i), e, 0, e.length);
        return e;
    }

    /** Callers reopen the pack that is already open once per part, so that one is kept. */
    static final void openResource(String path) throws IOException {
        if (!path.equals(packPath)) {
            pack = read(path);
            packPath = path;
        }
        cursor = 0;
    }

    static final void closePack() {
        pack = null;
        packPath = null;
    }

    static final byte[] readChunk(int i) {
        return entry(pack, i);
    }

    static final void seekEntry(int i) {
        cursor = start(pack, i);
    }

    static final int readByte() {
        return pack[cursor++] & 0xFF;
    }

    static final int readWord() {
        cursor += 2;
        return u16(pack, cursor - 2);
    }

    /** Entries a..b go into slots a..b; c is unused. */
    static final void loadTable(String path, int a, int b, int c) throws IOException {
        byte[] p = read(path);
        cachedTable = new byte[b + 1][];
        for (int i = a; i <= b; i++) {
            cachedTable[i] = entry(p, i);
        }
    }

    static final void releaseSlot(int slot) {
        if (cachedTable != null) {
            cachedTable[slot] = null;
        }
    }

    static final void flushCache() {
        cachedTable = null;
    }

    /** Sound data; the entry number is the sound id that playSound takes. */
    static final void loadResourceEntry(String path, int i) throws IOException {
        sounds[i] = entry(read(path), i);
    }

    static final void freeEntry(int i) {
        sounds[i] = null;
    }

    static final void resetState() {
        closePack();
    }

    /** Reads "/6" on its own, so the pack that is open stays as it is. */
    static final void loadTextPack(String path, int n) {
        try {
            byte[] e = entry(read(path), n);
            strings = new String[u16(e, 0)];
            for (int i = 0, o = 2; i < strings.length; i++) {
                strings[i] = new String(e, o + 2, u16(e, o));
                o += 2 + u16(e, o);
            }
        } catch (Exception ex) {
            strings = null;
        }
    }

    static final void releaseStrings() {
        strings = null;
    }

    /** Never null and at least 2 characters, since wrapText and expandPipes read charAt(0..1). */
    static final String getString(int id) {
        if (strings == null || id < 0 || id >= strings.length) {
            return "#" + id;
        }
        return strings[id];
    }

    /** lo <= r < hi; lo when the range is empty. */
    static final int random(int lo, int hi) {
        return hi <= lo ? lo : lo + rnd.nextInt(hi - lo);
    }

    /** 256 steps per turn, 0 = right, 64 = up; 8.8 result. */
    static final int sin(int a) {
        a &= 0xFF;
        if (a > 128) {
            return -sin(a - 128);
        }
        return SIN[a > 64 ? 128 - a : a];
    }

    static final int cos(int a) {
        return sin(a + 64);
    }

    /** The guard keeps a caller's edge case at 64 from dividing by zero. */
    static final int tan(int a) {
        int c = cos(a);
        return c == 0 ? 32767 : (sin(a) << 8) / c;
    }

    /**
     * Angle (0..255) whose cos follows x and sin follows y; x comes first. Steps up the first
     * quarter while tan of the half step is below |y| / |x|, then mirrors into x's and y's quarter.
     */
    static final int atan2(int x, int y) {
        int ax = Math.abs(x);
        int ay = Math.abs(y);
        int a = 0;
        while (a < 64 && ax * (SIN[a] + SIN[a + 1]) < ay * (SIN[64 - a] + SIN[63 - a])) {
            a++;
        }
        if (x < 0) {
            a = 128 - a;
        }
        if (y < 0) {
            a = 256 - a;
        }
        return a & 0xFF;
    }

    static final void putInt(byte[] a, int off, int v) {
        for (int i = 0; i < 4; i++) {
            a[off + i] = (byte) (v >> 8 * i);
        }
    }

    static final int getInt(byte[] a, int off) {
        return u16(a, off) | u16(a, off + 2) << 16;
    }

    static final void putLong(byte[] a, int off, long v) {
        putInt(a, off, (int) v);
        putInt(a, off + 4, (int) (v >> 32));
    }

    static final long getLong(byte[] a, int off) {
        return getInt(a, off) & 0xFFFFFFFFL | (long) getInt(a, off + 4) << 32;
    }

    static final short getShort(byte[] a, int off) {
        return (short) u16(a, off);
    }

    /**
     * One player; the sound is entry id of "/11". channel 1 plays once, 2 loops; vol is a
     * percentage of the master volume. A silent call, a blank entry or a host without a player
     * leaves nothing playing, so isChannelBusy says false at once. WAV because MicroEmulator's
     * MIDI player reports STARTED forever when its data fails to open, which would hold screen 29.
     */
    static final void playSound(int a, int id, int channel, int vol, int e) {
        if (id == soundId && isChannelBusy(channel, true)) {
            return;
        }
        stopSound(0);
        int level = volume * vol / 100;
        if (level == 0) {
            return;
        }
        try {
            byte[] data = sounds[id] != null ? sounds[id] : entry(read("/11"), id);
            if (data.length == 0) {
                return;
            }
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            player.setLoopCount(channel == 2 ? -1 : 1);
            player.realize();
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(level);
            }
            player.start();
            soundId = id;
            soundChannel = channel;
        } catch (Throwable t) {
            // Covers hosts without javax.microedition.media as well as bad data.
            stopSound(0);
        }
    }

    static final void stopSound(int a) {
        if (player != null) {
            player.close();
        }
        player = null;
        soundId = -1;
        paused = false;
    }

    static final void pauseSound(int a) {
        if (player != null) {
            try {
                player.stop();
                paused = true;
            } catch (Exception e) {
                stopSound(0);
            }
        }
    }

    static final void resumeSound(int a) {
        if (paused) {
            paused = false;
            try {
                player.start();
            } catch (Exception e) {
                stopSound(0);
            }
        }
    }

    /** Players end or loop by themselves; nothing to poll per frame. */
    static final void updateSound() {
    }

    static final boolean isChannelBusy(int channel, boolean b) {
        return player != null && soundChannel == channel && player.getState() == Player.STARTED;
    }

    /** v is the master volume; sound off stops what plays, b is unused. */
    static final void setSoundEnabled(int v, boolean b) {
        if (v == 0) {
            stopSound(0);
        }
    }
}
