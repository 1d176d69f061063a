import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The loader, save records, text and drawing helpers the screens share.
 *
 * A pak is a resource of entries: the entry count as a short, then each entry as its length (an
 * int) and its bytes, big-endian as DataInputStream reads them. Text entries are UTF-8; a menu
 * layout entry is a label (writeUTF), then x and y as shorts.
 */
public final class Util {
    // ─── Shared State ─────────────────────────────────────────────────────────
    public static MIDlet midlet;
    /**
     * 0..100, where the loading bar heads. The bar's thread follows it.
     */
    public static int progress = 0;
    /**
     * Ticks of the loop. PlayScreen paces the enemy on it, and the tests wait on it.
     */
    public static int frames = 0;
    public static Font font;
    public static int fontHeight;

    /**
     * Loaded paks by resource name, kept for the life of the process.
     */
    private static final Hashtable paks = new Hashtable();
    private static byte[][] unpacked;
    private static final Random random = new Random();

    // ─── Paks ─────────────────────────────────────────────────────────────────
    /**
     * Type 0 is a pak, type 1 a plain file kept whole as entry 0.
     */
    public static void loadPak(String name, int type, int from, int to) {
        // The bar jumps to from at the start and to at the end, even when loading fails.
        progress = from;
        try {
            InputStream in = Util.class.getResourceAsStream(name);
            byte[][] entries;
            if (type == 1) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n;
                // read returns -1 at the end of the stream.
                while ((n = in.read(buffer)) > 0) {
                    baos.write(buffer, 0, n);
                }
                entries = new byte[][] { baos.toByteArray() };
            } else {
                DataInputStream dis = new DataInputStream(in);
                // The count is a signed short, so at most 32767 entries.
                entries = new byte[dis.readShort()][];
                for (int i = 0; i < entries.length; i++) {
                    entries[i] = new byte[dis.readInt()];
                    dis.readFully(entries[i]);
                    // For example, from 20, to 60 and 4 entries give 30 after the first entry.
                    progress = from + (to - from) * (i + 1) / entries.length;
                }
            }
            in.close();
            // On an IOException nothing is stored, and readResource on that name then throws a
            // NullPointerException.
            paks.put(name, entries);
        } catch (IOException e) {
        }
        progress = to;
    }

    public static byte[] readResource(String name, int index) {
        // The pak must be loaded and index within its count, or this throws.
        return ((byte[][]) paks.get(name))[index];
    }

    /**
     * Makes a loaded pak's entries the ones readEntry and SoundPlayer.preload read.
     */
    public static void unpackPak(String name) {
        unpacked = (byte[][]) paks.get(name);
    }

    public static byte[] readEntry(int index) {
        return unpacked[index];
    }

    public static void flushLoad() {
        // Only this reference is dropped. The pak stays in paks, and readResource still reaches
        // it.
        unpacked = null;
    }

    public static void releaseScreen() {
        flushLoad();
        System.gc();
    }

    // ─── Saves ────────────────────────────────────────────────────────────────
    /**
     * One record store per table index, holding one record. Null when there is none.
     */
    public static byte[] readSave(int index) {
        try {
            // false creates no store, so a missing save ends in the RecordStoreException branch
            // and gives null.
            RecordStore store = RecordStore.openRecordStore("save" + index, false);
            try {
                // Record ids start at 1. The store's one record is always 1.
                return store.getRecord(1);
            } finally {
                // The store is closed even when getRecord throws.
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            return null;
        }
    }

    public static void writeSave(int index, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore("save" + index, true);
            // The first write adds record 1, and later ones replace it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    // ─── Text ─────────────────────────────────────────────────────────────────
    /**
     * Size is a Font size constant, such as Font.SIZE_SMALL.
     */
    public static void setFont(int size) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
        // Cached here. measure, and drawing with Util.font, need setFont to have run.
        fontHeight = font.getHeight();
    }

    public static int measure(String s) {
        return font.stringWidth(s);
    }

    public static String decode(byte[] data) {
        try {
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform's default encoding.
            return new String(data);
        }
    }

    // ─── Drawing ──────────────────────────────────────────────────────────────
    /**
     * Fills with the colour's alpha: opaque is a plain fill, a partial alpha is blended row by row,
     * and 0 draws nothing. The rows are drawn as an RGB image, since some hosts' drawRGB (the
     * emulator's among them) copies the alpha into the screen instead of blending.
     */
    public static void fillRect(Graphics g, int x, int y, int w, int h, int argb) {
        // The unsigned shift keeps alpha in 0..255. For example, 0x80FF0000 gives 128.
        int alpha = argb >>> 24;
        if (alpha == 255) {
            g.setColor(argb);
            g.fillRect(x, y, w, h);
        } else if (alpha > 0 && w > 0 && h > 0) {
            // One row is built and drawn h times, so memory is w ints, not w times h.
            int[] row = new int[w];
            for (int i = 0; i < w; i++) {
                row[i] = argb;
            }
            // true makes the image keep each pixel's alpha.
            Image line = Image.createRGBImage(row, w, 1, true);
            for (int i = 0; i < h; i++) {
                g.drawImage(line, x, y + i, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * The sides run between the top and bottom bars, so no pixel is drawn twice, which would blend
     * a partial alpha twice.
     */
    public static void drawFrame(Graphics g, int x, int y, int w, int h, int thickness, int argb) {
        fillRect(g, x, y, w, thickness, argb);
        fillRect(g, x, y + h - thickness, w, thickness, argb);
        fillRect(g, x, y + thickness, thickness, h - 2 * thickness, argb);
        fillRect(g, x + w - thickness, y + thickness, thickness, h - 2 * thickness, argb);
    }

    // ─── Arithmetic ───────────────────────────────────────────────────────────
    public static boolean overlaps(int px, int py, int rx, int ry, int rw, int rh) {
        // Right and bottom edges are exclusive. For example, rx 10 and rw 20 take px 10..29.
        return px >= rx && px < rx + rw && py >= ry && py < ry + rh;
    }

    public static int clamp(int value, int lo, int hi) {
        // When lo exceeds hi, the result is lo.
        return Math.max(lo, Math.min(hi, value));
    }

    /**
     * Inclusive of both ends.
     */
    public static int randomRange(int lo, int hi) {
        // hi must be at least lo, since nextInt throws for a bound of 0 or less.
        return lo + random.nextInt(hi - lo + 1);
    }
}
