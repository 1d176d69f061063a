/*
 * Walks once, in name order, through the title and the main menu, and each test starts on the item
 * where the previous one stopped. Input is sent as key presses, digit keys and taps through Phone,
 * and the shown item code is read back after each press. Covered along the way are cycling through
 * the items, the animated arrows, the sound level being saved only on Back, About scrolling, the
 * Help text, and Exit stopping the loop.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One run through the title and the main menu, in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void a_titleOpensTheMenuAndBackReturnsToIt() throws Exception {
        // The '5' key and, later, a tap at the centre both count as any input.
        Phone.press('5');
        Phone.waitForScreen("MenuScreen");
        Phone.press(Phone.BACK);
        Phone.waitForScreen("TitleScreen");
        Phone.tap(Game.screenWidth / 2, Game.screenHeight / 2);
        Phone.waitForScreen("MenuScreen");
    }

    @Test
    public void b_itemsCycleBothWaysAndTheArrowsBounce() throws Exception {
        // No game is under way, so Continue (4) is left out.
        int[] right = { 7, 5, 6, 2, 3 };
        for (int i = 0; i < right.length; i++) {
            Phone.press(i % 2 == 0 ? Phone.RIGHT : '6');
            assertEquals(right[i], Phone.item());
        }
        // LEFT from 3 gives 2, then '4' from 2 gives 6; the arrow taps repeat this pair of steps
        // in the other order.
        Phone.press(Phone.LEFT);
        assertEquals(2, Phone.item());
        Phone.press('4');
        assertEquals(6, Phone.item());
        Phone.tap(Game.findWidget(Hotspot.RIGHT_BUTTON));
        assertEquals(2, Phone.item());
        Phone.tap(Game.findWidget(Hotspot.LEFT_BUTTON));
        assertEquals(6, Phone.item());
        boolean[] gaps = new boolean[5];
        for (int i = 0; i < 20; i++) {
            Hotspot left = Game.findWidget(Hotspot.LEFT_BUTTON);
            // The gap between the left arrow's right edge and widget 3 must stay within 0..4, or
            // the index throws; seeing both ends over 20 ticks shows that the arrows move.
            gaps[Game.widgets[3].x - left.x - left.width] = true;
            Phone.ticks(1);
        }
        assertTrue("the arrows move", gaps[0] && gaps[4]);
    }

    @Test
    public void c_optionsStepTheSoundLevelAndBackSavesIt() throws Exception {
        Phone.select(7);
        Phone.tap(Game.findWidget(Hotspot.OK_BUTTON));
        // The sound items run from 8 (off) to 11 (high): FIRE steps 10 to 11, tapping 11 wraps to
        // 8, and OK steps to 9.
        assertEquals("medium, the default", 10, Phone.item());
        Phone.press(Phone.FIRE);
        assertEquals("high", 11, Phone.item());
        Phone.tap(Game.widgets[11]);
        assertEquals("off", 8, Phone.item());
        Phone.press(Phone.OK);
        assertEquals("low", 9, Phone.item());
        assertEquals("not saved before Back", 2, Util.readSave(0)[0]);
        Phone.press(Phone.BACK);
        // The stored level is the item code minus 8, so low (9) is saved as 1.
        assertEquals(1, Util.readSave(0)[0]);
        assertEquals("back on Options", 7, Phone.item());
    }

    @Test
    public void d_aboutScrollsItsTextAndBackClosesIt() throws Exception {
        Phone.select(5);
        Phone.press(Phone.FIRE);
        // Waiting until no transition or load is running means the screenshot shows the settled
        // dialog.
        Phone.waitFor("the dialog", () -> Game.mode == 1 && Phone.idle());
        int[] top = Phone.screenshot();
        Phone.press(Phone.DOWN);
        assertFalse("scrolled down", java.util.Arrays.equals(top, Phone.screenshot()));
        Phone.press('2');
        // One line down and one back up must give exactly the same pixels.
        assertArrayEquals("scrolled back up", top, Phone.screenshot());
        Phone.tap(Game.findWidget(Hotspot.CANCEL_BUTTON));
        Phone.waitFor("the menu", () -> Game.mode == 0 && Phone.idle());
        assertEquals(5, Phone.item());
    }

    @Test
    public void e_helpShowsTheHelpText() throws Exception {
        // MenuScreen.update reads the help text from entry 20 of menu.pak.
        assertEquals(Util.decode(Util.readResource("/menu.pak", 20)), Game.helpText);
        Phone.select(6);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the dialog", () -> Game.mode == 2 && Phone.idle());
        assertNotNull("text shown", Phone.find(0xFFFFFF));
        Phone.press(Phone.BACK);
        Phone.waitFor("the menu", () -> Game.mode == 0 && Phone.idle());
    }

    @Test
    public void f_exitEndsTheLoop() throws Exception {
        Phone.select(2);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the loop to end", () -> Game.quit);
        int frames = Util.frames;
        Thread.sleep(300);
        // A tick that was already under way when quit was set may still finish, so one extra frame
        // is allowed.
        assertTrue(Util.frames <= frames + 1);
    }
}
