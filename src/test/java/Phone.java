import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import org.junit.Assert;
import org.microemu.EmulatorContext;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the game in MicroEmulator's headless mode, in this JVM, and plays it as a person would:
 * key codes and taps through Game.instance, waiting on Game's state.
 */
final class Phone {
    /**
     * Negative codes for the arrow and soft keys, passed straight to keyPressed. Digits are passed
     * as their characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, OK = -6, BACK = -7;

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * The host's last finished frame.
     */
    private static volatile BufferedImage frame;

    static void start() throws Exception {
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "GameMidlet" });
        // The display context is private, so reflection reaches it to hear each repaint. frame is
        // replaced on every one.
        Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
        context.setAccessible(true);
        ((EmulatorContext) context.get(DeviceFactory.getDevice().getDeviceDisplay())).getDisplayComponent()
                .addDisplayRepaintListener(image -> frame = (BufferedImage) ((J2SEMutableImage) image).getImage());
        waitForScreen("TitleScreen");
    }

    static void waitFor(String what, Condition condition) throws Exception {
        // Each wait fails after 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    static boolean idle() {
        // Input is only sent when idle, never during a fade or a load.
        return Game.transitionState == 0 && !Game.loading;
    }

    /**
     * The class name of the screen Game shows.
     */
    static String screen() throws Exception {
        Field field = Game.class.getDeclaredField("currentScreen");
        field.setAccessible(true);
        // currentScreen is a private static field, and it is null before the first screen.
        Object current = field.get(null);
        return current == null ? null : current.getClass().getName();
    }

    static void press(int... codes) throws Exception {
        for (int code : codes) {
            waitFor("input to be read", Phone::idle);
            Game.instance.keyPressed(code);
            Game.instance.keyReleased(code);
            // Two ticks let the game read the key before the next press.
            ticks(2);
        }
    }

    static void tap(Hotspot widget) throws Exception {
        // Taps the centre of the widget.
        tap(widget.x + widget.width / 2, widget.y + widget.height / 2);
    }

    static void tap(int x, int y) throws Exception {
        waitFor("input to be read", Phone::idle);
        Game.instance.pointerPressed(x, y);
        Game.instance.pointerReleased(x, y);
        ticks(2);
    }

    /**
     * Steps right through the menu page to the item with that code.
     */
    static void select(int code) throws Exception {
        // Eight presses cover the whole cycle, so a code not on the page fails the assert instead
        // of looping.
        for (int i = 0; i < 8 && item() != code; i++) {
            press(RIGHT);
        }
        Assert.assertEquals(code, item());
    }

    static void waitForScreen(String name) throws Exception {
        waitFor(name, () -> name.equals(screen()) && idle());
    }

    static int[] screenshot() {
        // Whole-screen ARGB values, with frame null until the first repaint.
        return frame.getRGB(0, 0, Game.screenWidth, Game.screenHeight, null, 0, Game.screenWidth);
    }

    /**
     * The item code of the menu label shown, or -1.
     */
    static int item() {
        // Slots 0..14 hold the menu labels, and the first active one is the item shown.
        for (int i = 0; i < 15 && i < Game.widgets.length; i++) {
            if (Game.widgets[i].active) {
                return i;
            }
        }
        return -1;
    }

    static void ticks(int count) throws Exception {
        // Counted in frames rather than time, so slow hosts still pass.
        int end = Util.frames + count;
        waitFor(count + " ticks", () -> Util.frames >= end);
    }

    /**
     * Where the host's last painted frame has that colour, or null.
     */
    static int[] find(int rgb) {
        if (frame == null) {
            return null;
        }
        for (int y = 0; y < Game.screenHeight; y++) {
            for (int x = 0; x < Game.screenWidth; x++) {
                // Scans row by row, so the match is the leftmost pixel of the topmost row.
                if (pixel(x, y) == rgb) {
                    return new int[] { x, y };
                }
            }
        }
        return null;
    }

    /**
     * The host's last painted frame, as 0xRRGGBB.
     */
    static int pixel(int x, int y) {
        // Alpha is masked off.
        return frame.getRGB(x, y) & 0xFFFFFF;
    }
}
