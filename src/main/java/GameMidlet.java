import javax.microedition.midlet.MIDlet;

/**
 * The start class the phone calls. The game runs on its own thread, so the host's calls return.
 */
public final class GameMidlet extends MIDlet implements Runnable {
    private boolean started = false;

    protected void startApp() {
        // The host calls startApp again after every pauseApp; the loop is started once.
        if (!started) {
            started = true;
            Util.midlet = this;
            new Thread(this).start();
        }
    }

    /**
     * The whole game runs here, off the host's thread, and the MIDlet ends once the loop returns.
     */
    public void run() {
        new Game().mainLoop();
        notifyDestroyed();
    }

    protected void pauseApp() {
        Game.setPaused(true);
    }

    protected void destroyApp(boolean unconditional) {
        // The loop on the game thread stops once quit is set, and run then calls notifyDestroyed.
        Game.quit = true;
    }
}
