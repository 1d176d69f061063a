import javax.microedition.lcdui.Graphics;

/**
 * A screen of the game. Game holds one as currentScreen and implements it itself.
 */
public interface GameScreen {
    /**
     * Runs once each time Game.subState changes, before mainLoop.
     */
    void update();

    /**
     * Runs once a tick.
     */
    void mainLoop();

    /**
     * Paints the screen from Game's state on the Graphics it is handed.
     */
    void draw(Graphics g);
}
