import javax.microedition.lcdui.Graphics;

/**
 * Screen 2, the main menu. New game, Continue and going back are handled here; About, Help,
 * Options and Exit work inside Game's menu.
 */
public final class MenuScreen implements GameScreen {
    public void update() {
        // Entry 20 of menu.pak is read on every visit, so the pak must already be loaded.
        Game.helpText = Util.decode(Util.readResource("/menu.pak", 20));
        // On the first visit the loader is still running, and building the menu finishes its bar.
        if (Game.loading) {
            Game.enterMenu(0, Util.progress, 100);
        } else {
            Game.enterMenu(0, 0, 0);
        }
        // Sound 0 is the menu tune.
        SoundPlayer.play(0);
    }

    public void mainLoop() {
        switch (Game.updateMenu()) {
            // New game clears the game table before loading. Continue (4) keeps it, and back (-2)
            // returns to the title.
            case 3:
                Game.resetTable(1);
                Game.goToScreen(10);
                break;
            case 4:
                Game.goToScreen(10);
                break;
            case -2:
                Game.goToScreen(1);
                break;
        }
    }

    public void draw(Graphics g) {
        Game.clearScreen(g, -16777216);
        Game.paintOverlay(g);
    }
}
