/*
 * Checks that the volume and language come back after a restart, and how keys map to game actions.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

public class PlatformTest {

	@Rule
	public TestRule phone = Phone.hold();

	@Test
	public void volumeAndLanguageComeBackAtTheNextStartWhichSkipsTheLanguageList() {
		Phone.onScreen(0);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.onScreen(1);
		Phone.soft(2);
		Phone.onScreen(2);
		// Options, the volume from 3 down to 1, and Back saves it.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.onScreen(6);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		Phone.soft(5);
		Phone.onScreen(2);
		// These in-memory values are replaced by the saved ones when the game starts again.
		Platform.setVolume(5);
		Platform.setLanguage(0);

		Phone.game.onLifecycle(2);
		// With a language saved, the restart opens widget 1 and skips the language list.
		Phone.onScreen(1);
		assertEquals(1, Platform.getVolume());
		assertEquals(1, Platform.getLanguage());
		assertEquals("Ja", Phone.softLabel(0));
	}

	@Test
	public void keysReachTheGameAsTheirActions() {
		// Direction keys and FIRE become the keypad digit codes, '2' up, '8' down, '4' left, '6'
		// right and '5' fire, while a digit key maps to itself.
		assertEquals(53, Platform.keyAction(Phone.FIRE));
		assertEquals(53, Platform.keyAction('5'));
		assertEquals(50, Platform.keyAction(Phone.UP));
		assertEquals(56, Platform.keyAction(Phone.DOWN));
		assertEquals(52, Platform.keyAction(Phone.LEFT));
		assertEquals(54, Platform.keyAction(Phone.RIGHT));
		assertEquals('0', Platform.keyAction('0'));
	}
}
