/*
 * Checks the high scores: a finished game's score shown in table 0, a new game starting clean, and
 * the order ItemPanel.show keeps. Tests run in name order, and b_ starts from screen 2, where a_
 * ends.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
public class HighScoreTest {

	@Rule
	public TestRule phone = Phone.hold();

	@Test
	public void a_aFinishedGamesScoreIsShownInTheHighScores() throws IOException {
		Phone.toMainMenu();
		Phone.play();
		Phone.playUntil(() -> ChaseGame.getScore() > 0);
		// The time runs out.
		while (ChaseGame.phase != 6) {
			// Dialogs that come up on the way are closed so the ticks can reach phase 6.
			if (Phone.dialogShown()) {
				Phone.closeDialog();
			}
			Phone.tick(1);
		}
		int score = ChaseGame.getScore();
		assertTrue(score > 0);
		Phone.closeDialog();
		Phone.onScreen(2);
		// Down and fire from screen 2 reach state 7, and table 0 must hold only this score.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.until("the high scores", () -> Phone.state() == 7);
		assertArrayEquals(new int[]{score}, table(0));
		assertEquals("Back", Phone.softLabel(1));
		Phone.soft(5);
		Phone.onScreen(2);
	}

	@Test
	public void b_aNewGameAfterAFinishedOneStartsClean() {
		Phone.press(Phone.UP);
		Phone.play();
		assertEquals(0, ChaseGame.stageIndex);
		assertEquals(0, ChaseGame.getScore());
		// timeLeft above 59000 shows the clock starts again rather than carrying over.
		assertTrue((Integer) Phone.field(ChaseGame.class, "timeLeft") > 59000);
	}

	@Test
	public void c_theTableKeepsTheBestScoresInOrder() throws IOException {
		ItemPanel panel = new ItemPanel();
		// The 5 comes when the table is full and below its last score, so it is dropped.
		for (int score : new int[]{50, 10, 30, 40, 20, 5}) {
			panel.show(1, new int[]{score}, null);
		}
		assertArrayEquals(new int[]{50, 40, 30, 20, 10}, table(1));
		// A second 30 lands after the first and pushes 10 out.
		panel.show(1, new int[]{30}, null);
		assertArrayEquals(new int[]{50, 40, 30, 30, 20}, table(1));
	}

	/**
	 * Reads a table's record straight from the store as four-byte ints, as show writes them.
	 */
	private static int[] table(int table) throws IOException {
		byte[] data = Platform.readStore("h" + table);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		int[] scores = new int[data.length / 4];
		for (int i = 0; i < scores.length; i++) {
			scores[i] = in.readInt();
		}
		return scores;
	}
}
