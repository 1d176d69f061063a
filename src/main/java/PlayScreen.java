import javax.microedition.lcdui.Graphics;

/**
 * Screen 6, play: on a grid of 16-px cells under a status line, the player reaches targets while
 * an enemy closes in. The state lives in Game's game table, and so in save record 1: byte 0 marks
 * a game under way, short 0 is the level, int 0 the score, ints 1..6 the column and row of the
 * player, the enemy and the target, int 7 the targets reached this level.
 * Sub-state 0 (Game.subState) plays, 1 is the pause page.
 */
public final class PlayScreen implements GameScreen {
    private static final int CELL = 16;
    /**
     * Table int indices. Each piece takes two ints, its column and then its row.
     */
    private static final int PLAYER = 1, ENEMY = 3, TARGET = 5;
    /**
     * The grid starts 2 px below the status line.
     */
    private final int top = Util.fontHeight + 2;
    /**
     * Partial cells are left out. For example, a 240 by 320 screen with a font height of 14 gives
     * 15 columns and (320 - 16) / 16 = 19 rows.
     */
    private final int columns = Game.screenWidth / CELL;
    private final int rows = (Game.screenHeight - top) / CELL;

    public void update() {
        Game.clearMenu();
        if (Game.subState == 1) {
            // The game is saved as the pause page opens, so record 1 holds it if the player leaves
            // from there.
            Game.saveTables(1);
            Game.enterMenu(2, 0, 0);
        } else if (Game.getByte(0) == 0) {
            // A fresh game: the player starts bottom left, the enemy top right.
            Game.setByte(0, 1);
            Game.setInt(PLAYER, 0);
            Game.setInt(PLAYER + 1, rows - 1);
            Game.setInt(ENEMY, columns - 1);
            Game.setInt(ENEMY + 1, 0);
            // This comes after the pieces are placed, so the target avoids both.
            moveTarget();
        }
    }

    public void mainLoop() {
        // Coming back after hideNotify or pauseApp lands on the pause page, as the back key does.
        if (Game.paused || Game.subState == 0 && Game.isPressed(131072)) {
            Game.setPaused(false);
            Game.requestSubState(1);
        } else if (Game.subState == 1) {
            // Back resumes and Main menu leaves; Exit and the rest work inside Game's menu.
            int action = Game.updateMenu();
            if (action == -2) {
                Game.requestSubState(0);
            } else if (action == 1) {
                Game.goToScreen(2);
            }
        } else {
            play();
        }
    }

    private void play() {
        int level = Game.getShort(0);
        // Left or 4, right or 6, up or 2, down or 8.
        int dx = Game.isPressed(16400) ? -1 : Game.isPressed(32832) ? 1 : 0;
        // Vertical input counts only when there is no horizontal step, so moves are never
        // diagonal.
        int dy = dx != 0 ? 0 : Game.isPressed(4100) ? -1 : Game.isPressed(8448) ? 1 : 0;
        Game.setInt(PLAYER, Util.clamp(Game.getInt(PLAYER) + dx, 0, columns - 1));
        Game.setInt(PLAYER + 1, Util.clamp(Game.getInt(PLAYER + 1) + dy, 0, rows - 1));
        if (same(PLAYER, TARGET)) {
            // Each target scores 10 times the level. For example, level 3 gives 30.
            Game.setInt(0, Game.getInt(0) + 10 * level);
            Game.setInt(7, Game.getInt(7) + 1);
            // Every fifth target raises the level and restarts the count.
            if (Game.getInt(7) == 5) {
                Game.setInt(7, 0);
                Game.setShort(0, ++level);
                SoundPlayer.play(2);
            } else {
                SoundPlayer.play(1);
            }
            moveTarget();
        }
        // The enemy steps along the longer axis toward the player, a tick sooner each level.
        if (Util.frames % Math.max(2, 10 - level) == 0) {
            int toX = Game.getInt(PLAYER) - Game.getInt(ENEMY);
            int toY = Game.getInt(PLAYER + 1) - Game.getInt(ENEMY + 1);
            // A tie moves along the columns.
            if (Math.abs(toX) >= Math.abs(toY)) {
                Game.setInt(ENEMY, Game.getInt(ENEMY) + Util.clamp(toX, -1, 1));
            } else {
                Game.setInt(ENEMY + 1, Game.getInt(ENEMY + 1) + Util.clamp(toY, -1, 1));
            }
        }
        // This is tested after the enemy's step, so a catch either way ends the game on the same
        // tick.
        if (same(PLAYER, ENEMY)) {
            SoundPlayer.play(3);
            // The reset clears byte 0, and saving it means record 1 no longer marks a game under
            // way.
            Game.resetTable(1);
            Game.saveTables(1);
            Game.goToScreen(2);
        }
    }

    private void moveTarget() {
        // The loop needs at least three cells on the grid to end.
        do {
            Game.setInt(TARGET, Util.randomRange(0, columns - 1));
            Game.setInt(TARGET + 1, Util.randomRange(0, rows - 1));
        } while (same(TARGET, PLAYER) || same(TARGET, ENEMY));
    }

    private static boolean same(int a, int b) {
        return Game.getInt(a) == Game.getInt(b) && Game.getInt(a + 1) == Game.getInt(b + 1);
    }

    public void draw(Graphics g) {
        Game.clearScreen(g, -16777216);
        if (Game.subState == 1) {
            Game.paintOverlay(g);
            return;
        }
        g.setColor(0xFFFFFF);
        g.setFont(Util.font);
        g.drawString("Score " + Game.getInt(0) + "   Level " + Game.getShort(0), 2, 1, Graphics.TOP | Graphics.LEFT);
        Util.drawFrame(g, 0, top, columns * CELL, rows * CELL, 1, -12566464);
        drawCell(g, TARGET, -16720640);
        drawCell(g, PLAYER, -1);
        drawCell(g, ENEMY, -65536);
    }

    private void drawCell(Graphics g, int piece, int argb) {
        // Inset 2 px on each side, so a piece is a 12 px square.
        Util.fillRect(g, Game.getInt(piece) * CELL + 2, top + Game.getInt(piece + 1) * CELL + 2, CELL - 4,
                CELL - 4, argb);
    }
}
