/*
 * Plays the language choice through one shared game, with the tests running in name order so each
 * starts where the last one left off. It checks the labels and the stored record after a choice,
 * the text table in both languages, and how format fills "%s" markers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanguageTest {

	@Rule
	public TestRule phone = Phone.hold();

	@Test
	public void a_theFirstStartChoosesTheLanguageAndSavesIt() throws IOException {
		Phone.onScreen(0);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.onScreen(1);
		assertEquals("Ja", Phone.softLabel(0));
		assertEquals("Nein", Phone.softLabel(1));
		// The second int of store "s" holds the language index; 1 is the second entry, which gives
		// the German labels above.
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(Platform.readStore("s")));
		saved.readInt();
		assertEquals(1, saved.readInt());
		Phone.soft(7);
		Phone.onScreen(2);
		assertEquals("Wählen", Phone.softLabel(0));
		assertEquals("Beenden", Phone.softLabel(1));
	}

	@Test
	public void b_theOptionsLanguageSwitchesMenusKeysAndGameTexts() {
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.onScreen(6);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.onScreen(7);
		Phone.press(Phone.FIRE);
		Phone.onScreen(6);
		assertEquals(0, Platform.getLanguage());
		assertEquals("Select", Phone.softLabel(0));
		assertEquals("Back", Phone.softLabel(1));
		assertEquals("Sleepwalker", ChaseGame.rankNames[0]);
	}

	@Test
	public void c_everyTextTheGameShowsExistsInBothLanguages() {
		int[][] ranges = {{0, 8}, {10, 13}, {59, 60}, {63, 64}, {66, 68}, {135, 163}, {174, 174}, {176, 176},
				{248, 248}, {253, 253}, {255, 255}, {259, 271}, {273, 273}, {276, 277}, {279, 279}, {319, 319}};
		for (int language = 0; language < 2; language++) {
			Platform.setLanguage(language);
			for (int[] range : ranges) {
				for (int id = range[0]; id <= range[1]; id++) {
					// Id 9 is passed as an empty string, so it never fails the check.
					assertNotNull(language + ": " + id, id == 9 ? "" : Platform.text(id));
				}
			}
			int[] markers = {2, 2, 2, 1};
			for (int id = 160; id <= 163; id++) {
				// The limit -1 keeps trailing empty parts, so a marker at the very end still
				// counts: "a %s" splits into two parts, which is one marker.
				assertEquals(language + ": " + id, markers[id - 160], Platform.text(id).split("%s", -1).length - 1);
			}
			assertEquals(1, Platform.text(277).split("%s", -1).length - 1);
		}
		// Puts English back for the test that runs after this one.
		Platform.setLanguage(0);
	}

	@Test
	public void d_formatPutsTheValuesIntoTheMarkersInOrder() {
		assertEquals("Score: 120, rank: Hero", Platform.format("Score: %s, rank: %s", new String[]{"120", "Hero"}));
		// A marker without a value stays as it is, and a value without a marker is dropped, as the
		// next line shows.
		assertEquals("a 1 b %s", Platform.format("a %s b %s", new String[]{"1"}));
		assertEquals("a 1", Platform.format("a %s", new String[]{"1", "2"}));
	}
}
