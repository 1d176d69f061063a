/*
 * Drives one game on the emulated phone from the menu to exit, reading and setting the game's
 * tables through Game. Tests run in name order and share one session, so each starts where the
 * last stopped: a new game, moves, scoring, enemy speed, a loss, then a second game that is
 * paused, left, continued and exited.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One run through play, in order. Cells are column and row; ints 1..6 of the game table hold the
 * player's, the enemy's and the target's.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * Field size in 16-pixel cells, set once in start and used by every test to put pieces at the
     * edges.
     */
    private static int columns, rows;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.press(Phone.FIRE);
        Phone.waitForScreen("MenuScreen");
        columns = Game.screenWidth / 16;
        // A font line plus 2 pixels comes off the height first; a 176-pixel screen with a 14-pixel
        // font gives (176 - 16) / 16 = 10 rows.
        rows = (Game.screenHeight - Util.fontHeight - 2) / 16;
    }

    /**
     * Column goes to int piece and row to the next int, so piece is 1, 3 or 5.
     */
    private static void put(int piece, int column, int row) {
        Game.setInt(piece, column);
        Game.setInt(piece + 1, row);
    }

    private static boolean onContinue() {
        // The tests read char 4 in the first menu link as Continue being offered.
        return new String(Game.menuLinks[0]).indexOf(4) >= 0;
    }

    @Test
    public void a_newGameStartsAtLevelOneWithThePiecesPlaced() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.waitForScreen("PlayScreen");
        assertEquals(1, Game.getShort(0));
        assertEquals(0, Game.getInt(0));
        assertEquals(1, Game.getByte(0));
        assertEquals("player column", 0, Game.getInt(1));
        assertEquals("player row", rows - 1, Game.getInt(2));
        // The enemy may have stepped already.
        assertTrue("enemy top right", Game.getInt(3) >= columns / 2 && Game.getInt(4) < rows / 2);
        assertTrue("target on the field", Game.getInt(5) < columns && Game.getInt(6) < rows);
    }

    @Test
    public void b_thePlayerMovesACellAPressAndStaysInside() throws Exception {
        // Enemy and target go to the far corner so the presses below neither meet nor score.
        put(3, columns - 1, 0);
        put(5, columns - 1, 0);
        Phone.press(Phone.LEFT, Phone.DOWN);
        assertEquals(0, Game.getInt(1));
        assertEquals(rows - 1, Game.getInt(2));
        // Digits act as keypad arrows: the six presses reach column 2 and row rows-3, then step
        // back one each, ending at column 1, row rows-2.
        Phone.press(Phone.RIGHT, '6', Phone.UP, '2', '4', '8');
        assertEquals(1, Game.getInt(1));
        assertEquals(rows - 2, Game.getInt(2));
    }

    @Test
    public void c_everyFifthTargetRaisesTheLevel() throws Exception {
        put(1, 0, rows - 1);
        put(3, columns - 1, 0);
        // Int 7 counts targets toward the next level: from 3, the first catch makes it 4 and
        // scores 10 with no rise; the second reaches 5, raises the level to 2 and resets it to 0.
        Game.setInt(7, 3);
        put(5, 1, rows - 1);
        Phone.press(Phone.RIGHT);
        assertEquals(10, Game.getInt(0));
        assertEquals(1, Game.getShort(0));
        assertFalse("the target moved", Game.getInt(5) == 1 && Game.getInt(6) == rows - 1);
        put(5, 0, rows - 1);
        Phone.press(Phone.LEFT);
        assertEquals(20, Game.getInt(0));
        assertEquals(2, Game.getShort(0));
        assertEquals(0, Game.getInt(7));
    }

    /**
     * Ticks between two enemy steps, checking each step goes along the longer axis.
     */
    private static int stepTicks() throws Exception {
        int[] start = new int[2];
        for (int step = 0; step < 2; step++) {
            int column = Game.getInt(3), row = Game.getInt(4);
            Phone.waitFor("an enemy step", () -> Game.getInt(3) != column || Game.getInt(4) != row);
            start[step] = Util.frames;
            // With the player at column 0, row 1 and the enemy top right, the column gap is the
            // larger, so each step must cut the column by one.
            assertEquals("along the longer axis", column - 1, Game.getInt(3));
        }
        return start[1] - start[0];
    }

    @Test
    public void d_theEnemyClosesInSoonerAsTheLevelRises() throws Exception {
        put(1, 0, 1);
        put(3, columns - 1, 0);
        int slow = stepTicks();
        // The enemy goes back to the corner so the second measure starts from the same distance.
        Game.setShort(0, 6);
        put(3, columns - 1, 0);
        assertTrue(stepTicks() < slow);
    }

    @Test
    public void e_meetingTheEnemyEndsTheGame() throws Exception {
        put(1, 0, rows - 1);
        put(3, 1, rows - 1);
        Phone.press(Phone.RIGHT);
        Phone.waitForScreen("MenuScreen");
        assertFalse(onContinue());
        // This byte of record 1 reads 0 after a loss and 1 while a game is kept, as test h checks.
        assertEquals("record 1 cleared", 0, Util.readSave(1)[13 * 4 + 9 * 2]);
    }

    @Test
    public void f_thePausePageResumesAndLeaves() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.waitForScreen("PlayScreen");
        // Back opens the pause page as sub-state 1 with its first item highlighted.
        Phone.press(Phone.BACK);
        assertEquals(1, Game.subState);
        assertEquals("Back", 0, Phone.item());
        int player = Game.getInt(2), target = Game.getInt(5);
        Phone.press(Phone.FIRE);
        assertEquals(0, Game.subState);
        assertEquals(player, Game.getInt(2));
        assertEquals(target, Game.getInt(5));
        // Hiding then showing the canvas must leave the game paused within two ticks.
        Game.instance.hideNotify();
        Game.instance.showNotify();
        Phone.ticks(2);
        assertEquals("paused on return", 1, Game.subState);
        Phone.select(1);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen("MenuScreen");
        assertTrue(onContinue());
    }

    @Test
    public void g_continueTakesUpTheSavedGame() throws Exception {
        int score = Game.getInt(0), player = Game.getInt(2), target = Game.getInt(5);
        // A new start reads the game back from record 1.
        Game.setInt(0, -1);
        assertTrue(Game.loadTables(1));
        Phone.select(4);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen("PlayScreen");
        assertEquals(score, Game.getInt(0));
        assertEquals(player, Game.getInt(2));
        assertEquals(target, Game.getInt(5));
    }

    @Test
    public void h_exitFromThePausePageKeepsTheGame() throws Exception {
        Phone.press(Phone.BACK);
        Phone.select(2);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the loop to end", () -> Game.quit);
        assertEquals("a game under way", 1, Util.readSave(1)[13 * 4 + 9 * 2]);
    }
}
