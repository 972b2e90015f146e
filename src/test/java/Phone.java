import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless host, as the phone does, and plays it through the
 * canvas: keys, soft keys and ticks. A test holds the game's lock (hold()), so the game's own loop
 * waits and the test alone ticks it. Each test class runs in a JVM of its own.
 */
class Phone {

	/**
	 * Canvas key codes for the arrows and fire.
	 */
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int FIRE = -5;

	static DCWind game;

	static TestRule hold() {
		return (base, description) -> new Statement() {
			public void evaluate() throws Throwable {
				synchronized (start()) {
					base.evaluate();
				}
			}
		};
	}

	static DCWind start() {
		// The host is started only once per JVM; every later call returns the same game.
		if (game == null) {
			Headless.main(new String[]{"--appclassloader", "system", "GameMIDlet"});
			game = (DCWind) GameCanvas.instance();
		}
		return game;
	}

	/**
	 * As the game's loop does: a tick of 40 ms, then the screen is drawn.
	 */
	static void tick(int times) {
		for (int i = 0; i < times; i++) {
			game.tick(40);
			game.redraw();
		}
	}

	static void press(int key) {
		game.keyPressed(key);
		// Three ticks with the key down and three after it is released, so the game sees both
		// edges.
		tick(3);
		game.keyReleased(key);
		tick(3);
	}

	static void soft(int command) {
		for (int side = 0; side < 2; side++) {
			// Only a side that currently shows the command is pressed.
			if (Platform.softKeys[side] != null && Platform.softKeyIds[side] == command) {
				game.commandAction(Platform.softKeys[side], game);
				tick(3);
				return;
			}
		}
		fail("no soft key " + command);
	}

	static String softLabel(int side) {
		return Platform.softKeys[side].getLabel();
	}

	static Object field(Class<?> owner, String name) {
		try {
			Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static int state() {
		return (Integer) field(DCWind.class, "currentState");
	}

	static int widget() {
		return (Integer) field(DCWind.class, "currentWidget");
	}

	static boolean dialogShown() {
		return (Boolean) field(DCWind.class, "overlayShown");
	}

	static void until(String what, java.util.function.BooleanSupplier reached) {
		// At most 5000 ticks, which is 200 s of game time at 40 ms each.
		for (int i = 0; i < 5000 && !reached.getAsBoolean(); i++) {
			tick(1);
		}
		assertTrue(what, reached.getAsBoolean());
	}

	static void onScreen(int widget) {
		until("menu " + widget, () -> state() == 1 && widget() == widget);
		// A new screen takes keys from its third tick on.
		tick(3);
	}

	/**
	 * From the first start: English, no sound, then the main menu.
	 */
	static void toMainMenu() {
		onScreen(0);
		press(FIRE);
		onScreen(1);
		soft(7);
		onScreen(2);
	}

	/**
	 * From the main menu: Play, the intro skipped, the stage message closed.
	 */
	static void play() {
		press(FIRE);
		until("intro", () -> state() == 11 && ChaseGame.phase == 7);
		soft(14);
		closeDialog();
	}

	static void closeDialog() {
		until("a dialog", Phone::dialogShown);
		// A dialog takes keys only after its delay; see MenuTest.
		tick(8);
		press(FIRE);
	}

	/**
	 * Steers the player with the fire key alone to the nearest entity, again and again, closing
	 * the hints, until done or the stage ends (the end dialog shows).
	 */
	static void playUntil(java.util.function.BooleanSupplier done) {
		boolean held = false;
		int sinceSwap = 0;
		for (int i = 0; i < 5000 && ChaseGame.phase != 6 && !done.getAsBoolean(); i++, sinceSwap++) {
			if (dialogShown()) {
				closeDialog();
				continue;
			}
			int[] target = nearestEntity();
			// Positions are fixed point with 8 fraction bits, and >> 8 gives pixels.
			int playerX = (Integer) field(ChaseGame.class, "playerX") >> 8;
			int playerY = (Integer) field(ChaseGame.class, "playerY") >> 8;
			int pivotX = (Integer) field(ChaseGame.class, "pivotX") >> 8;
			int pivotY = (Integer) field(ChaseGame.class, "pivotY") >> 8;
			// No swap within 3 ticks of the last one, so the game has time to apply it.
			if (target != null && sinceSwap > 3 && !orbitCrosses(pivotX, pivotY, target)) {
				// A swap mirrors the pivot through the player: take it when the new orbit crosses
				// the target or the player faces it.
				double dx = playerX - pivotX;
				double dy = playerY - pivotY;
				double tx = (target[0] + target[2]) / 2.0 - playerX;
				double ty = (target[1] + target[3]) / 2.0 - playerY;
				if (orbitCrosses(2 * playerX - pivotX, 2 * playerY - pivotY, target)
						|| dx * tx + dy * ty > 0.97 * Math.hypot(dx, dy) * Math.hypot(tx, ty)) {
					// Each swap is a change of the fire key's state: press, then release.
					held = !held;
					if (held) {
						game.keyPressed(FIRE);
					} else {
						game.keyReleased(FIRE);
					}
					sinceSwap = 0;
				}
			}
			tick(1);
		}
	}

	private static int[] nearestEntity() {
		int[] nearest = null;
		int best = Integer.MAX_VALUE;
		int playerX = (Integer) field(ChaseGame.class, "playerX") >> 8;
		int playerY = (Integer) field(ChaseGame.class, "playerY") >> 8;
		for (int entity : ChaseGame.entities) {
			// Bits 24 to 31 hold the tile column, 16 to 23 the bottom tile row and 8 to 15 the
			// kind. Kind 255 and kinds from typeShooter up are skipped.
			int kind = entity >> 8 & 0xff;
			if (kind == 255 || kind >= ChaseGame.typeShooter) {
				continue;
			}
			int left = (entity >> 24 & 0xff) * 12;
			int bottom = (entity >> 16 & 0xff) * 12 + 12;
			// Tiles are 12 px. Column 3, row 5 and a 2 x 2 sprite give the box {36, 48, 60, 72}.
			int[] box = {left, bottom - ChaseGame.spriteSizes[kind * 2 + 1] * 12,
					left + ChaseGame.spriteSizes[kind * 2] * 12, bottom};
			int dx = (box[0] + box[2]) / 2 - playerX;
			int dy = (box[1] + box[3]) / 2 - playerY;
			if (dx * dx + dy * dy < best) {
				best = dx * dx + dy * dy;
				nearest = box;
			}
		}
		return nearest;
	}

	/**
	 * Whether the orbit of 14 px around (x, y) runs through the box.
	 */
	private static boolean orbitCrosses(int x, int y, int[] box) {
		// near is the distance to the box's closest pixel and far the distance to its farthest
		// corner. A 14 px orbit crosses the box with 2 px to spare on each side.
		double near = Math.hypot(Math.max(box[0], Math.min(x, box[2] - 1)) - x, Math.max(box[1], Math.min(y, box[3] - 1)) - y);
		double far = Math.hypot(Math.max(Math.abs(box[0] - x), Math.abs(box[2] - 1 - x)),
				Math.max(Math.abs(box[1] - y), Math.abs(box[3] - 1 - y)));
		return near <= 12 && far >= 16;
	}
}
