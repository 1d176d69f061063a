/**
 * Fixed-point trigonometry for animation.
 */
public final class MathUtil {
    /**
     * Angle in 1/65536 of a turn; the result runs -256..256.
     */
    public static int sin(int angle) {
        // The mask wraps any angle into one turn. For example, 16384, a quarter turn, gives 256.
        return (int) (Math.sin((angle & 0xFFFF) * Math.PI / 32768) * 256);
    }
}
