/*
 * A GameCanvas built with key events left unsuppressed.
 */
package unnamed;

import javax.microedition.lcdui.game.GameCanvas;

public class GameView extends GameCanvas {
	
	public GameView() {
		super(false);
	}

}
