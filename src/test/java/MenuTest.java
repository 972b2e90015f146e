/*
 * Drives the menus both through the game and through Menu objects built here: the volume entry,
 * the help and about screens, the dialog's key delay, text wrapping, highlight movement and
 * entries. The first three tests share one game and run in name order, so each starts on the
 * screen the previous one reached.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	@Rule
	public TestRule phone = Phone.hold();

	@Test
	public void a_theVolumeEntryChangesWithLeftAndRightAndBackSavesIt() throws IOException {
		Phone.toMainMenu();
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.onScreen(6);
		// Choosing no sound leaves the volume at 0, and LEFT at 0 keeps it there, so the end value
		// is 2, which Back writes as the first int of store "s".
		Phone.press(Phone.RIGHT);
		assertEquals(1, Platform.getVolume());
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		assertEquals(0, Platform.getVolume());
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		Phone.soft(5);
		Phone.onScreen(2);
		assertEquals(2, new DataInputStream(new ByteArrayInputStream(Platform.readStore("s"))).readInt());
	}

	@Test
	public void b_helpPagesAndAboutOpenAndGoBack() {
		// The highlight stays on Options; Help is next.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.onScreen(9);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.onScreen(14);
		Phone.soft(5);
		Phone.onScreen(9);
		Phone.press(Phone.UP);
		Phone.soft(0);
		Phone.onScreen(13);
		Phone.soft(5);
		Phone.onScreen(9);
		Phone.soft(5);
		Phone.onScreen(2);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.onScreen(16);
		Phone.soft(5);
		Phone.onScreen(2);
	}

	@Test
	public void c_theDialogTakesKeysOnlyAfterItsDelay() {
		DCWind.showDialog(156, -1, null, -1, 0);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.dialogShown());
		// The press itself runs six ticks and is ignored; after eight more ticks FIRE closes the
		// dialog.
		Phone.tick(8);
		Phone.press(Phone.FIRE);
		assertFalse(Phone.dialogShown());
	}

	@Test
	public void d_textWrapsAtSpacesAndAtLineBreaks() {
		int[] widths = new int[10];
		// "\\n" in the source is a backslash and an n, the line break marker; the limit fits "one
		// two" but not "one two three", so the break comes at the space.
		String[] lines = Menu.wrapText("one two three four five six\\nseven", widths, Menu.font.stringWidth("one two thre"));
		assertArrayEquals(new String[]{"one two", "three four", "five six", "seven"}, lines);
		assertEquals(Menu.font.stringWidth("three four"), widths[1]);
		// With no space to break at, the word is cut into pieces no wider than the limit, and
		// joining them gives the word back whole.
		lines = Menu.wrapText("\\nabcdefghij", widths, Menu.font.stringWidth("abcd"));
		assertEquals("", lines[0]);
		String joined = "";
		for (int i = 1; i < lines.length; i++) {
			assertTrue(Menu.font.stringWidth(lines[i]) <= Menu.font.stringWidth("abcd"));
			joined += lines[i];
		}
		assertEquals("abcdefghij", joined);
	}

	@Test
	public void e_theHighlightSkipsTextAndWrapsOnlyWhenAllowed() {
		Menu menu = new Menu();
		menu.init(0, 4, 0);
		menu.addOption(0, 1, "title", -1);
		menu.addOption(1, 0, "first", 11);
		menu.addOption(3, 0, "last", 13);
		menu.onShow();
		// onShow skips the title at 0 and lands on 1; index 2 has no option, so DOWN goes to 3 and
		// then wraps round to 1.
		assertEquals(1, menu.selection);
		menu.handleKey(Phone.DOWN, 0);
		assertEquals(3, menu.selection);
		menu.handleKey(Phone.DOWN, 0);
		assertEquals(1, menu.selection);
		menu.wrap = false;
		menu.handleKey(Phone.UP, 0);
		assertEquals(1, menu.selection);
		menu.handleKey(Phone.FIRE, 0);
		assertArrayEquals(new int[]{1, 11}, menu.select(40));
		// A result is handed over once; the next call returns null.
		assertNull(menu.select(40));
		menu.handleKey(5, 3);
		assertArrayEquals(new int[]{0, 5}, menu.select(40));
	}

	@Test
	public void f_anEntryStaysWithinItsCountAndGivesItsCommandOnEachChange() {
		Menu menu = new Menu();
		menu.init(0, 1, 0);
		menu.addEntry(0, "Sound", null, 0, 3, 106);
		menu.onShow();
		menu.handleKey(Phone.LEFT, 0);
		// Value 0 with count 3 allows 0 to 2; LEFT at 0 changes nothing, so nothing is pending,
		// and three RIGHTs stop at 2.
		assertNull(menu.select(40));
		menu.handleKey(Phone.RIGHT, 0);
		menu.handleKey(Phone.RIGHT, 0);
		menu.handleKey(Phone.RIGHT, 0);
		assertArrayEquals(new int[]{1, 106}, menu.select(40));
		assertEquals(2, menu.getValue(0));
		menu.handleKey(Phone.FIRE, 0);
		assertNull(menu.select(40));
	}
}
