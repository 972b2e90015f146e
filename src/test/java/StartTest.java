/*
 * Starts the game without holding its lock, so its own loop runs. It then takes the lock, plays
 * through to the exit, and checks that the loop thread ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void theHostStartsTheGameOnTheLanguageListAndExitClosesIt() throws Exception {
		DCWind game = Phone.start();
		// The game's own loop loads and reaches the first screen.
		for (int i = 0; i < 100 && !(Phone.state() == 1 && Phone.widget() == 0); i++) {
			Thread.sleep(50);
		}
		// Holding the lock stops the loop, so only the test ticks the game from here on.
		synchronized (game) {
			Phone.onScreen(0);
			assertEquals("Select", Phone.softLabel(0));
			Phone.toMainMenu();
			assertEquals("Exit", Phone.softLabel(1));
			Phone.soft(6);
			Phone.onScreen(3);
			Phone.soft(7);
			Phone.onScreen(2);
			Phone.soft(6);
			Phone.onScreen(3);
			// Exit asks first: soft 7 returns to the main menu and soft 2 confirms.
			Phone.soft(2);
			assertTrue(game.exitRequested);
		}
		// The loop ends and the MIDlet is destroyed.
		for (int i = 0; i < 100 && loopRuns(); i++) {
			Thread.sleep(50);
		}
		assertTrue(!loopRuns());
	}

	private static boolean loopRuns() {
		// The loop counts as running while any thread has GameCanvas.run on its stack.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("run")) {
					return true;
				}
			}
		}
		return false;
	}
}
