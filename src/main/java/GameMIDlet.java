import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The class the phone's host starts. The first start shows the game and starts its loop; later
 * starts resume it, and a pause is passed on.
 */
public class GameMIDlet extends MIDlet {

	private DCWind game;

	protected void startApp() {
		// startApp runs again after every pause, and a resume must not build a second canvas or
		// loop.
		if (game != null) {
			game.onLifecycle(1);
			return;
		}
		game = new DCWind();
		// This is set before the thread starts, since run ends with midlet.notifyDestroyed.
		game.midlet = this;
		Display.getDisplay(this).setCurrent(game);
		game.onLifecycle(2);
		new Thread(game).start();
	}

	protected void pauseApp() {
		game.onLifecycle(0);
	}

	protected void destroyApp(boolean unconditional) {
		game.exitRequested = true;
	}
}
