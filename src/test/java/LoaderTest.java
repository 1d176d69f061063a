/*
 * Runs once, in name order, against one headless game that is started a single time, so each test
 * picks up the state the previous one left. Damaged save records are written while the title is
 * showing, before the first screen change triggers the load. The tests then check the cover blend,
 * the end of the load, the fallback from bad records, a save round trip, sound pause and resume,
 * and sound release when Exit is chosen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One run, in order: the first screen change fades and loads, then saves and sound.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoaderTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        // Left by an earlier run: a sound level out of range, and a game record that ends early.
        Util.writeSave(0, new byte[] { 9, 0, 0 });
        // Record 1 is four bytes long, far shorter than the 76-byte table checked in c.
        Util.writeSave(1, new byte[] { 0, 0, 0, 5 });
    }

    @Test
    public void a_leavingTheTitleBlendsTheCoverOverIt() throws Exception {
        Phone.waitFor("the title to be painted", () -> Phone.find(0xFFFFFF) != null);
        int[] white = Phone.find(0xFFFFFF);
        int x = white[0], y = white[1];
        Phone.press(Phone.FIRE);
        boolean blended = false;
        // Samples the pixel where white title text was, for as long as the transition stays in
        // state 2; a red channel strictly between 0 and 255 means a partial blend.
        while (Game.transitionState == 2) {
            int red = Phone.pixel(x, y) >> 16;
            blended |= red > 0 && red < 255;
            Thread.sleep(2);
        }
        assertTrue("partly covered", blended);
        assertEquals("fully covered", 0, Phone.pixel(x, y));
    }

    @Test
    public void b_firstLoadEndsAndTheMenuTakesInput() throws Exception {
        Phone.waitForScreen("MenuScreen");
        assertEquals(100, Util.progress);
        assertEquals("New game", 3, Phone.item());
        Phone.press(Phone.RIGHT);
        assertEquals("Options", 7, Phone.item());
    }

    @Test
    public void c_damagedRecordsFallBackToDefaults() throws Exception {
        // The first byte was written as 9 and reads back as 3.
        assertEquals("level clamped and saved", 3, Util.readSave(0)[0]);
        assertEquals("sound item shows high", 11, Game.menuLinks[1][0]);
        assertEquals("level 1", 1, Game.getShort(0));
        // 13 ints, 9 shorts and 6 bytes: 52 + 18 + 6 = 76 bytes.
        assertEquals("the whole table rewritten", 13 * 4 + 9 * 2 + 6, Util.readSave(1).length);
    }

    @Test
    public void d_savedTablesReadBack() throws Exception {
        // Int 9 is outside the slots 0..7 that PlayScreen uses.
        Game.setInt(9, 1234);
        Game.saveTables(1);
        Game.setInt(9, 0);
        assertTrue(Game.loadTables(1));
        assertEquals(1234, Game.getInt(9));
    }

    @Test
    public void e_soundPlaysPausesAndResumes() throws Exception {
        // Effects are prefetched but idle; only entry 0, which MenuScreen.update plays, has
        // started.
        for (int i = 1; i < 6; i++) {
            assertEquals("effect " + i, Player.PREFETCHED, SoundPlayer.players[i].getState());
        }
        assertEquals("menu tune", Player.STARTED, SoundPlayer.players[0].getState());
        Game.instance.hideNotify();
        assertEquals(Player.PREFETCHED, SoundPlayer.players[0].getState());
        Game.instance.showNotify();
        assertEquals(Player.STARTED, SoundPlayer.players[0].getState());
        assertFalse(Game.needsResume);
    }

    @Test
    public void f_endingTheLoopReleasesSound() throws Exception {
        // Moving left from Options (7) goes to 3 and then to Exit (2).
        Phone.press(Phone.LEFT, Phone.LEFT, Phone.FIRE);
        // release closes the players in index order, so player 5 closing means all of them have
        // closed.
        Phone.waitFor("the loop to end", () -> SoundPlayer.players[5].getState() == Player.CLOSED);
        for (int i = 0; i < 6; i++) {
            assertEquals(Player.CLOSED, SoundPlayer.players[i].getState());
        }
    }
}
