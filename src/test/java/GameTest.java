/*
 * Drives the game through the Phone helper to check stage progress, the pause menu, the host's
 * pause, items expiring and the cheat choices. The tests run in name order, and b_ to e_ begin
 * without going to the main menu, so each carries on from the screen the previous one leaves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

	@Rule
	public TestRule phone = Phone.hold();

	@Test
	public void a_everyStageIsClearedInTimeAndTheNextFollowsWithTheScore() {
		Phone.toMainMenu();
		Phone.play();
		// Six stages in turn: each must reach phase 6 with a higher score, then one or two dialogs
		// are closed before the next stage's dialog shows in state 11.
		for (int stage = 0; stage < 6; stage++) {
			assertEquals(stage, ChaseGame.stageIndex);
			int score = ChaseGame.getScore();
			Phone.playUntil(() -> false);
			assertEquals("stage " + stage + " cleared in time", 6, ChaseGame.phase);
			assertTrue(ChaseGame.getScore() > score);
			Phone.closeDialog();
			Phone.tick(20);
			if (Phone.dialogShown()) {
				Phone.closeDialog();
			}
			Phone.until("the next stage", () -> Phone.state() == 11 && Phone.dialogShown());
			Phone.closeDialog();
		}
	}

	@Test
	public void b_thePauseMenuResumesRestartsAndQuits() {
		Phone.tick(3);
		// Soft key 9 opens screen 19; fire on its first choice goes back to play, while down and
		// fire pick the second, which restarts at stage 0 in phase 7.
		Phone.soft(9);
		Phone.onScreen(19);
		Phone.press(Phone.FIRE);
		Phone.until("play", () -> Phone.state() == 11 && ChaseGame.phase == 0);
		Phone.tick(3);
		Phone.soft(9);
		Phone.onScreen(19);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.until("the first stage's intro", () -> Phone.state() == 11 && ChaseGame.phase == 7);
		assertEquals(0, ChaseGame.stageIndex);
		Phone.soft(14);
		Phone.closeDialog();
		Phone.soft(9);
		Phone.onScreen(19);
		// Soft key 13 leads from screen 19 to screen 27, where 7 returns to 19 and 2 ends on
		// screen 2.
		Phone.soft(13);
		Phone.onScreen(27);
		Phone.soft(7);
		Phone.onScreen(19);
		Phone.soft(13);
		Phone.onScreen(27);
		Phone.soft(2);
		Phone.onScreen(2);
	}

	@Test
	public void c_theHostsPauseOpensThePauseMenu() {
		Phone.play();
		GameMIDlet midlet = (GameMIDlet) Phone.game.midlet;
		// A host pause during play keeps state 11, and the next startApp shows screen 19.
		midlet.pauseApp();
		Phone.tick(10);
		assertEquals(11, Phone.state());
		midlet.startApp();
		Phone.onScreen(19);
		Phone.press(Phone.FIRE);
		Phone.until("play", () -> Phone.state() == 11 && ChaseGame.phase == 0);
	}

	@Test
	public void d_itemsLeftLyingExpireAndFreeTheirPlaces() throws Exception {
		Field count = ChaseGame.class.getDeclaredField("itemCount");
		count.setAccessible(true);
		// Fifteen items, each with timer 9000 and placed at 0, 0; playing on must bring the count
		// to zero.
		count.set(null, 15);
		Arrays.fill((int[]) Phone.field(ChaseGame.class, "itemTimers"), 9000);
		Arrays.fill((byte[]) Phone.field(ChaseGame.class, "itemX"), (byte) 0);
		Arrays.fill((byte[]) Phone.field(ChaseGame.class, "itemY"), (byte) 0);
		Phone.playUntil(() -> (Integer) Phone.field(ChaseGame.class, "itemCount") == 0);
		assertEquals(0, Phone.field(ChaseGame.class, "itemCount"));
	}

	@Test
	public void e_theCheatChoicesRaiseTheLevelAndBreakEverything() {
		// cheatUnlocked is set directly so key '0' opens the cheat dialog; choice 1 sets level and
		// max level to 5, choice 2 sets level to 7, and choice 3 leads to phase 6.
		ChaseGame.cheatUnlocked = true;
		cheat('1');
		assertEquals(5, Phone.field(ChaseGame.class, "maxLevel"));
		assertEquals(5, Phone.field(ChaseGame.class, "level"));
		cheat('2');
		assertEquals(7, Phone.field(ChaseGame.class, "level"));
		cheat('3');
		Phone.until("the stage cleared", () -> ChaseGame.phase == 6);
	}

	private static void cheat(char choice) {
		Phone.press('0');
		Phone.until("the cheat dialog", Phone::dialogShown);
		Phone.tick(8);
		Phone.press(choice);
		Phone.tick(3);
	}
}
