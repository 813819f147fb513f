/*
 * Empty game canvas; passing false to super keeps key events delivered.
 */
package unnamed;

import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas {


    public GameScreen() {
        super(false);
    }

}
