/*
 * Walks the tutorial and the website question from the main menu. The tests run in name order on
 * one game, so each relies on the highlight the last one left.
 */
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest {

	@Rule
	public TestRule phone = Phone.hold();

	@Test
	public void a_theTutorialShowsItsTextToTheEndThenTheMainMenu() {
		Phone.toMainMenu();
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.until("the tutorial", () -> Phone.state() == 6);
		// Ten seconds of ticks at 40 ms still leave the tutorial showing; after that it returns to
		// the main menu by itself.
		Phone.tick(250);
		assertEquals(6, Phone.state());
		Phone.onScreen(2);
	}

	@Test
	public void b_backLeavesTheTutorial() {
		Phone.press(Phone.FIRE);
		Phone.until("the tutorial", () -> Phone.state() == 6);
		Phone.soft(5);
		assertEquals(1, Phone.state());
	}

	@Test
	public void c_theWebsiteScreenAsksBeforeLeavingTheGame() {
		Phone.onScreen(2);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.until("the question", () -> Phone.state() == 8);
		assertEquals("Yes", Phone.softLabel(0));
		Phone.soft(7);
		Phone.onScreen(2);
		Phone.press(Phone.FIRE);
		Phone.until("the question", () -> Phone.state() == 8);
		// Soft key 2 answers yes, and the main menu shows again.
		Phone.soft(2);
		Phone.onScreen(2);
	}
}
