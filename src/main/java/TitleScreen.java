import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Screen 1, the first: the title and a prompt on black. Any key or tap opens the menu.
 */
public final class TitleScreen implements GameScreen {
    /**
     * Nothing to set up.
     */
    public void update() {
    }

    public void mainLoop() {
        // -1 holds every input bit, the pointer's and unknown keys' among them.
        if (Game.isPressed(-1)) {
            Game.goToScreen(2);
        }
    }

    public void draw(Graphics g) {
        Game.clearScreen(g, -16777216);
        g.setColor(0xFFFFFF);
        // The large bold font is only for the title. Util.font is set back for the prompt.
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        // The title's top sits at a third of the height and the prompt's at two thirds, both
        // centred on x.
        g.drawString("Cell Chase", Game.screenWidth >> 1, Game.screenHeight / 3, Graphics.TOP | Graphics.HCENTER);
        g.setFont(Util.font);
        g.drawString("Press any key", Game.screenWidth >> 1, Game.screenHeight * 2 / 3,
                Graphics.TOP | Graphics.HCENTER);
    }
}
