import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The menu's layout from menu.pak, one entry per item code: its label and an x, y pair. Entry 3
 * holds the size of the label box, entry 15 the size of the softkey buttons.
 */
public final class MenuLayout {
    public String[] names = new String[0];
    /**
     * x and y of each entry in turn.
     */
    private short[] positions = new short[0];

    /**
     * Appends one entry: a UTF label, then x and y as shorts.
     */
    public void load(byte[] entry) {
        // Every entry grows both arrays by one. Positions hold two shorts per entry.
        int n = names.length;
        String[] grownNames = new String[n + 1];
        System.arraycopy(names, 0, grownNames, 0, n);
        short[] grownPositions = new short[2 * n + 2];
        System.arraycopy(positions, 0, grownPositions, 0, 2 * n);
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(entry));
            grownNames[n] = dis.readUTF();
            grownPositions[2 * n] = dis.readShort();
            grownPositions[2 * n + 1] = dis.readShort();
        } catch (IOException e) {
        }
        names = grownNames;
        positions = grownPositions;
    }

    public int getX(int index) {
        // index must be below names.length.
        return positions[2 * index];
    }

    public int getY(int index) {
        return positions[2 * index + 1];
    }
}
