/*
 * Plays career mode through the running MIDlet with Phone's key presses and checks what
 * BowlingGame keeps: won locations open the next one, the career total survives a reload, and
 * winning the last location fills a high-score table and restarts the career. It also checks that
 * insertScore and saveGame behave as written.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class CareerTest {

	@Before
	public void newCareerAtTheMainMenu() throws Exception {
		Phone.start();
		for (int i = 0; i < 5; i++) {
			BowlingGame.levelFlags[i] = i == 0 ? 1 : 0;
			BowlingGame.levelStars[i] = 0;
		}
		BowlingGame.score = 0;
	}

	/** Career by keys: the name "A" and the first avatar, then the map. */
	private static void startCareer() throws Exception {
		// Item 2 leads to the name page, where the old name is cleared, FIRE adds 'A' from the
		// reset cursor and SOFT_LEFT accepts; avatar 0 then opens the map because the main item is
		// still 2.
		Phone.choose(2);
		while (BowlingGame.playerNames[0].size() > 0) Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE, Phone.SOFT_LEFT);
		Phone.choose(0);
		assertEquals(21, Phone.menuScreen());
	}

	/** Plays the map's location as a match that player 1 wins by p1 to p2. */
	private static void win(final int location, final int p1, final int p2) throws Exception {
		Phone.choose(location);
		Phone.waitFor(() -> Phone.screen() == GameMidlet.game);
		assertEquals(location, BowlingGame2.selectedLocation);
		Phone.stageLastThrow(p1, p2);
		Phone.press(Phone.FIRE, Phone.FIRE);
		Phone.waitFor(() -> Phone.screen() == GameMidlet.menu);
	}

	@Test
	public void wonLocationsOpenTheNextAndTheScoreRunsOn() throws Exception {
		startCareer();
		// Location 1 is still locked, so fire leaves the map shown.
		Phone.choose(1);
		assertSame(GameMidlet.menu, Phone.screen());
		assertEquals(21, Phone.menuScreen());

		win(0, 120, 80);
		assertEquals(21, Phone.menuScreen());
		assertArrayEquals(new int[] { 2, 1, 0, 0, 0 }, BowlingGame.levelFlags);
		assertEquals(120, BowlingGame.levelStars[0]);
		win(1, 50, 40);
		assertArrayEquals(new int[] { 2, 2, 1, 0, 0 }, BowlingGame.levelFlags);
		// 170 is the two winning scores, 120 + 50, added up.
		assertEquals(170, BowlingGame.score);

		Phone.press(Phone.SOFT_RIGHT);
		// Both totals are zeroed and BowlingGame is constructed again, so 170 can come only from
		// the saved record.
		BowlingGame.score = 0;
		BowlingGame2.score = 0;
		new BowlingGame();
		startCareer();
		Phone.choose(2);
		Phone.waitFor(() -> Phone.screen() == GameMidlet.game);
		assertEquals(170, BowlingGame2.score);
		Phone.press(Phone.SOFT_RIGHT);
	}

	@Test
	public void winningTheLastLocationEntersTheHighScoresAndACareerStartsAgain() throws Exception {
		// Difficulty 1 is expected to put the result in table 1.
		BowlingGame.levelFlags[4] = 1;
		BowlingGame.difficulty = 1;
		startCareer();
		win(4, 200, 100);
		assertEquals(2, BowlingGame2.state);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Phone.screen() == GameMidlet.menu);
		assertEquals(20, Phone.menuScreen());
		assertEquals(1, BowlingGame.selectedTable);
		assertEquals(BowlingGame2.score, BowlingGame.tableScores[1][0]);
		assertEquals(BowlingGame.playerNames[0], BowlingGame.tableNames[1][0]);

		Phone.press(Phone.SOFT_RIGHT);
		// Stars on the last location make the career choice reset the flags and the score.
		startCareer();
		assertArrayEquals(new int[] { 1, 0, 0, 0, 0 }, BowlingGame.levelFlags);
		assertEquals(0, BowlingGame.score);
	}

	private static Vector name(final char letter) {
		final Vector name = new Vector();
		name.addElement(new Integer(letter));
		return name;
	}

	@Test
	public void aTableKeepsItsBestScoresHighestFirst() {
		final int[] scores = { 50, 80, 20, 80, 60, 10, 5 };
		// Trace: after E the table is 80 B, 80 D, 60 E, 50 A, 20 C; D's tie goes below B, and 10
		// and 5 are not above 20.
		for (int i = 0; i < scores.length; i++) BowlingGame.insertScore(name((char) ('A' + i)), scores[i], 2);
		assertArrayEquals(new int[] { 80, 80, 60, 50, 20 }, BowlingGame.tableScores[2]);
		assertEquals(name('B'), BowlingGame.tableNames[2][0]);
		assertEquals(name('D'), BowlingGame.tableNames[2][1]);
		assertEquals(name('C'), BowlingGame.tableNames[2][4]);
	}

	@Test
	public void careerAndTablesAreReadBackAtStart() {
		BowlingGame.insertScore(name('Z'), 900, 0);
		BowlingGame.levelFlags[3] = 2;
		BowlingGame.levelStars[3] = 77;
		BowlingGame.score = 333;
		BowlingGame.saveGame();
		BowlingGame.levelFlags[3] = 0;
		BowlingGame.levelStars[3] = 0;
		BowlingGame.score = 0;
		// These are clobbered after saving, so the asserts below can only pass through loadGame.
		BowlingGame.tableScores[0][0] = 0;

		new BowlingGame();
		assertEquals(2, BowlingGame.levelFlags[3]);
		assertEquals(77, BowlingGame.levelStars[3]);
		assertEquals(333, BowlingGame.score);
		assertEquals(900, BowlingGame.tableScores[0][0]);
		assertEquals(name('Z'), BowlingGame.tableNames[0][0]);
	}
}
