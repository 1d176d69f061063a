import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A box of wrapped text for About and Help, scrolled a line per up or down press when the text is
 * taller than the box.
 */
public final class Dialog {
    /**
     * Graphics anchor bits: HCENTER (1) centres each line, VCENTER (2) the block.
     */
    public int align = 0;
    private final int margin, width, height, textColor, backColor, x, y;
    private String[] lines = new String[0];
    private int topLine = 0;

    public Dialog(int margin, int width, int height, int textColor, int backColor, int x, int y) {
        this.margin = margin;
        this.width = width;
        this.height = height;
        this.textColor = textColor;
        this.backColor = backColor;
        this.x = x;
        this.y = y;
    }

    /**
     * Wraps at spaces to the box's width, and breaks at each newline. A word wider than the box
     * stands alone on its line.
     */
    public void setText(String s) {
        Vector wrapped = new Vector();
        String line = "";
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            // Running one past the end as a newline flushes the last line, so text that doesn't
            // end in a newline still shows.
            char c = i < s.length() ? s.charAt(i) : '\n';
            if (c == ' ' || c == '\n') {
                String word = s.substring(start, i);
                String joined = line.length() == 0 ? word : line + " " + word;
                // A line is only broken when it already holds a word, which is why a too-wide word
                // stands alone. The margin comes off both sides.
                if (line.length() > 0 && Util.measure(joined) > width - 2 * margin) {
                    wrapped.addElement(line);
                    joined = word;
                }
                line = joined;
                if (c == '\n') {
                    wrapped.addElement(line);
                    line = "";
                }
                start = i + 1;
            }
        }
        lines = new String[wrapped.size()];
        wrapped.copyInto(lines);
        // New text always starts at the top.
        topLine = 0;
    }

    private int visibleLines() {
        // For example, height 100, margin 5 and font height 15 give 90 / 15 = 6 lines.
        return (height - 2 * margin) / Util.fontHeight;
    }

    /**
     * Up (or 2) and down (or 8) scroll a line while the text is taller than the box.
     */
    public void update() {
        if (Game.isPressed(4100) && topLine > 0) {
            topLine--;
        } else if (Game.isPressed(8448) && topLine < lines.length - visibleLines()) {
            topLine++;
        }
    }

    public void draw(Graphics g, int dx, int dy) {
        int left = x + dx;
        int top = y + dy;
        g.setColor(backColor);
        g.fillRect(left, top, width, height);
        g.setColor(textColor);
        g.setFont(Util.font);
        // This is fewer than visibleLines only when the text is shorter than the box.
        int shown = Math.min(lines.length - topLine, visibleLines());
        // VCENTER centres just the lines shown. For example, height 100 and 3 lines of 15 start 27
        // below the top.
        int lineY = (align & Graphics.VCENTER) != 0 ? top + (height - shown * Util.fontHeight) / 2
                : top + margin;
        boolean centred = (align & Graphics.HCENTER) != 0;
        for (int i = 0; i < shown; i++) {
            g.drawString(lines[topLine + i], centred ? left + width / 2 : left + margin,
                    lineY + i * Util.fontHeight, Graphics.TOP | (centred ? Graphics.HCENTER : Graphics.LEFT));
        }
    }
}
