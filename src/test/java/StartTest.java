/*
 * Starts the MIDlet, waits for the white-on-black title, then destroys it through the host.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    @Test
    public void theMidletShowsTheTitleAndTheHostEndsIt() throws Exception {
        Phone.start();
        // The title is white text on black.
        Phone.waitFor("the title to be painted", () -> Phone.find(0xFFFFFF) != null && Phone.pixel(0, 0) == 0);
        MIDletBridge.getMIDletAccess().destroyApp(true);
        int frames = Util.frames;
        Thread.sleep(500);
        // One more frame may finish after destroyApp, none beyond.
        assertTrue("the main loop ended", Util.frames <= frames + 1);
    }
}
