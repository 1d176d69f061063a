import javax.microedition.lcdui.Graphics;

/**
 * Screen 10: loads the game's assets behind the progress bar, then starts play (screen 6). Both
 * loads run once a process, so later visits pass straight through.
 */
public final class LoadingScreen implements GameScreen {
    public void update() {
        Game.requestGraphicsLoad();
        Game.loadTalkAssets();
        // Both loads have returned by now, so the bar is set full before play starts.
        Util.progress = 100;
        Game.goToScreen(6);
    }

    public void mainLoop() {
    }

    public void draw(Graphics g) {
        // Opaque black.
        Game.clearScreen(g, -16777216);
    }
}
