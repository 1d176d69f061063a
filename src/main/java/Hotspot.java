import javax.microedition.lcdui.Graphics;

/**
 * A touch widget: a labelled box that Game taps against, drawn only while it is active.
 */
public final class Hotspot {
    // Menu labels take ids 0..-14, so the buttons' ids stay positive.
    public static final int NONE = 1;
    public static final int LEFT_BUTTON = 2;
    public static final int RIGHT_BUTTON = 3;
    public static final int OK_BUTTON = 4;
    public static final int CANCEL_BUTTON = 5;

    public int id;
    public boolean active = false;
    public short x, y, width, height;
    public String label;

    public Hotspot(int id, String label) {
        this.id = id;
        this.label = label;
    }

    /**
     * A copy of the first length widgets with extra empty slots after them.
     */
    public static Hotspot[] resize(Hotspot[] array, int length, int extra) {
        Hotspot[] copy = new Hotspot[length + extra];
        // length must not exceed array's length, or arraycopy throws. The extra slots are null.
        System.arraycopy(array, 0, copy, 0, length);
        return copy;
    }

    /**
     * Gives the widget its size.
     */
    public void setSize(int w, int h) {
        // Kept as shorts, so sizes above 32767 wrap.
        width = (short) w;
        height = (short) h;
    }

    /**
     * Places the widget against a rectangle by Graphics anchor bits: LEFT, HCENTER or RIGHT, and
     * TOP, VCENTER or BOTTOM. An anchor without a bit for an axis takes its left or top edge.
     */
    public void setBounds(int rx, int ry, int rw, int rh, int anchor) {
        // HCENTER is tested before RIGHT, so centring wins if both are set. For example, rx 0, rw
        // 240 and width 40 centre at x 100.
        x = (short) ((anchor & Graphics.HCENTER) != 0 ? rx + (rw - width) / 2
                : (anchor & Graphics.RIGHT) != 0 ? rx + rw - width : rx);
        y = (short) ((anchor & Graphics.VCENTER) != 0 ? ry + (rh - height) / 2
                : (anchor & Graphics.BOTTOM) != 0 ? ry + rh - height : ry);
    }

    public void draw(Graphics g) {
        if (active) {
            g.setFont(Util.font);
            g.setColor(0xFFFFFF);
            // The label is centred in the box both ways. For example, height 30 and font height 14
            // put its top 8 below y.
            g.drawString(label, x + width / 2, y + (height - Util.fontHeight) / 2,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }
}
