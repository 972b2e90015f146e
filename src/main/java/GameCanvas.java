import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The canvas the game draws on. Its loop ticks the game and redraws it until exitRequested is set;
 * the host's keys reach handleKey as events 0 (pressed) and 1 (released), soft keys as event 3
 * with the command id.
 */
public abstract class GameCanvas extends Canvas implements Runnable, CommandListener {

	private static final int FRAME_MS = 40;

	/**
	 * The last canvas constructed. instance() and every Platform call reach the game through it,
	 * so only one canvas should be live.
	 */
	private static GameCanvas current;

	public boolean exitRequested;
	MIDlet midlet;

	protected GameCanvas() {
		current = this;
		setCommandListener(this);
	}

	public static GameCanvas instance() {
		return current;
	}

	/**
	 * Each tick runs under the canvas's lock, so whoever holds it has the game to itself.
	 */
	public void run() {
		long last = System.currentTimeMillis();
		while (!exitRequested) {
			long now = System.currentTimeMillis();
			synchronized (this) {
				// The first tick gets an elapsed time near 0, because last is taken just before
				// the loop.
				tick((int) (now - last));
			}
			last = now;
			// Drawing happens outside the lock. serviceRepaints in redraw waits until paint has
			// run, so frames never pile up.
			redraw();
			try {
				Thread.sleep(FRAME_MS);
			} catch (InterruptedException _ex) {
			}
		}
		Platform.stopMusic();
		midlet.notifyDestroyed();
	}

	public void redraw() {
		repaint();
		serviceRepaints();
	}

	protected void keyPressed(int key) {
		handleKey(key, 0);
	}

	protected void keyReleased(int key) {
		handleKey(key, 1);
	}

	public void commandAction(Command command, Displayable displayable) {
		for (int side = 0; side < 2; side++) {
			// This is an identity check. showSoftKey makes a new Command each time, so only the
			// command now shown matches.
			if (command == Platform.softKeys[side]) {
				handleKey(Platform.softKeyIds[side], 3);
			}
		}
	}

	public abstract void handleKey(int key, int event);

	public abstract void onLifecycle(int event);

	public abstract String[][] getOptions();

	public abstract String formatInt(int value);

	public abstract void tick(int elapsed);
}
