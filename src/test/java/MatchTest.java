/*
 * Checks two-player matches. Set-up by keys fills BowlingGame2's players, and a match fired
 * through to state 4 totals what an independent ten-pin count gives. A paused match left midway
 * continues from the main menu. Rolls fed straight into BowlingGame2 check spare, strike,
 * tenth-frame and draw scoring, reading frameScores[p][f][3] as the running total after frame f.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MatchTest {

	@Before
	public void mainMenu() throws Exception {
		Phone.start();
	}

	/** New game by keys: player 1 human "AB" with avatar 2, player 2 CPU of level 3 with avatar 4. */
	private static void setUpHumanAgainstCpu() throws Exception {
		Phone.choose(1);
		Phone.choose(0);
		assertEquals(14, Phone.menuScreen());
		while (BowlingGame.playerNames[0].size() > 0) Phone.press(Phone.LEFT);
		// SOFT_LEFT with an empty name is refused, so the page stays 14.
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(14, Phone.menuScreen());
		// FIRE adds 'A', DOWN moves the cursor to 'B', FIRE adds it, and SOFT_LEFT opens the
		// avatars.
		Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.SOFT_LEFT);
		assertEquals(12, Phone.menuScreen());
		Phone.choose(2);
		assertEquals(9, Phone.menuScreen());
		// Type 1 leads to the level page; level item 3 follows, then avatar 4 starts the match.
		Phone.choose(1);
		Phone.choose(3);
		Phone.choose(4);
		Phone.waitFor(() -> Phone.screen() == GameMidlet.game);
	}

	@Test
	public void setUpStartsTheMatchWithTheChosenPlayers() throws Exception {
		setUpHumanAgainstCpu();
		assertEquals(0, BowlingGame2.mode);
		assertArrayEquals(new int[] { 0, 1 }, BowlingGame2.playerType);
		assertEquals(3, BowlingGame2.playerLevels[1]);
		assertArrayEquals(new int[] { 2, 4 }, BowlingGame2.playerAvatars);
		assertEquals(2, BowlingGame2.playerNames[0].size());
		assertEquals(new Integer('A'), BowlingGame2.playerNames[0].elementAt(0));
		assertEquals(new Integer('B'), BowlingGame2.playerNames[0].elementAt(1));
		assertEquals(7, BowlingGame2.state);
		Phone.press(Phone.SOFT_RIGHT);
	}

	@Test
	public void aWholeMatchPlayedByKeysEndsWithTheTenPinScores() throws Exception {
		setUpHumanAgainstCpu();
		for (int i = 0; i < 3000 && BowlingGame2.state != 4; i++) Phone.press(Phone.FIRE);
		assertEquals(4, BowlingGame2.state);
		final int[] totals = new int[2];
		for (int p = 0; p < 2; p++) {
			totals[p] = BowlingGame2.frameScores[p][9][3];
			assertEquals(tenPin(BowlingGame2.frameScores[p]), totals[p]);
		}
		final int winner = BowlingGame2.getWinner();
		assertEquals(totals[0] > totals[1] ? 0 : totals[0] < totals[1] ? 1 : 2, winner);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Phone.screen() == GameMidlet.menu);
		// After the match, the main menu has nothing to continue, so item 1 is chosen.
		assertEquals(0, Phone.menuScreen());
		assertTrue(BowlingGame.wrapMenu);
		assertEquals(1, BowlingGame.screenHistory[0]);
	}

	/** The ten-pin score of a player's throws, counted by the rules. */
	private static int tenPin(final int[][] frames) {
		// Throws below 0 mark unused slots and are skipped; 23 leaves slack above 21, the most
		// throws a game has.
		final int[] rolls = new int[23];
		int n = 0;
		for (int f = 0; f < 10; f++)
			for (int t = 0; t < 3; t++)
				if (frames[f][t] >= 0) rolls[n++] = frames[f][t];
		int total = 0;
		for (int f = 0, r = 0; f < 10; f++) {
			// A strike adds the next two throws and steps one on, a spare adds the next one, and
			// an open frame adds its two; the index step inside each expression runs after
			// rolls[r] is read. Example: 10, 3, 4 scores 17, then 7.
			if (rolls[r] == 10) total += 10 + rolls[++r] + rolls[r + 1];
			else if (rolls[r] + rolls[r + 1] == 10) total += 10 + rolls[r += 2];
			else total += rolls[r] + rolls[(r += 2) - 1];
		}
		return total;
	}

	@Test
	public void pauseShowsTheBoardAndAMatchLeftMidwayContinues() throws Exception {
		setUpHumanAgainstCpu();
		// One fire gives state 0, from which SOFT_LEFT pauses (9) and SOFT_RIGHT resumes.
		Phone.press(Phone.FIRE);
		assertEquals(0, BowlingGame2.state);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(9, BowlingGame2.state);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, BowlingGame2.state);

		// A second SOFT_RIGHT leaves the match, and the menu shows the continue item, 0.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(() -> Phone.screen() == GameMidlet.menu);
		assertFalse(BowlingGame.wrapMenu);
		assertEquals(0, BowlingGame.screenHistory[0]);
		Phone.press(Phone.FIRE);
		assertSame(GameMidlet.game, Phone.screen());
		assertEquals(0, BowlingGame2.state);
		assertEquals(0, BowlingGame2.currentPlayer);
		Phone.press(Phone.SOFT_RIGHT);
	}

	/** One throw of the player whose turn it is, then the fire that goes on after it. */
	private static void roll(final int pins) {
		// State 5 and animTick 10 are set so that the onFire call handles the throw just applied.
		BowlingGame2.applyRoll(pins, BowlingGame2.pinState);
		BowlingGame2.state = 5;
		BowlingGame2.animTick = 10;
		GameMidlet.game.onFire();
	}

	private static void rollFrames(final int frames, final int pins) {
		// Each frame: the pins, a 0 to end a non-strike frame, then two 0 throws for the other
		// player.
		for (int f = 0; f < frames; f++) {
			roll(pins);
			if (pins < 10) roll(0);
			roll(0);
			roll(0);
		}
	}

	@Test
	public void sparesAndStrikesAddTheirBonusThrows() {
		BowlingGame2.startGame(0);
		// Player 1 spares 5-5, then throws 3-4: 13, then 20; player 2 throws 0s in between.
		roll(5); roll(5); roll(0); roll(0);
		roll(3); roll(4); roll(0); roll(0);
		// The strike's bonus is the next frame's 3 and 4: 20 + 17 = 37, then 44.
		roll(10); roll(0); roll(0);
		roll(3); roll(4);
		assertEquals(13, BowlingGame2.frameScores[0][0][3]);
		assertEquals(20, BowlingGame2.frameScores[0][1][3]);
		assertEquals(37, BowlingGame2.frameScores[0][2][3]);
		assertEquals(44, BowlingGame2.frameScores[0][3][3]);
	}

	@Test
	public void strikesInARowCarryTheirBonusesOn() {
		BowlingGame2.startGame(0);
		roll(10); roll(0); roll(0);
		roll(10); roll(0); roll(0);
		roll(3); roll(4);
		assertEquals(23, BowlingGame2.frameScores[0][0][3]);
		assertEquals(40, BowlingGame2.frameScores[0][1][3]);
		assertEquals(47, BowlingGame2.frameScores[0][2][3]);
	}

	@Test
	public void theTenthFrameGivesExtraThrowsOnlyAfterAStrikeOrSpare() {
		BowlingGame2.startGame(0);
		rollFrames(9, 10);
		// Three tenth-frame strikes make 300; player 2's 3-4 tenth frame gets no third throw,
		// which leaves slot 2 at -1.
		roll(10); roll(10); roll(10);
		assertEquals(1, BowlingGame2.currentPlayer);
		roll(3); roll(4);
		assertEquals(4, BowlingGame2.state);
		assertEquals(300, BowlingGame2.frameScores[0][9][3]);
		assertEquals(-1, BowlingGame2.frameScores[1][9][2]);
		assertEquals(7, BowlingGame2.frameScores[1][9][3]);
		assertEquals(0, BowlingGame2.getWinner());
	}

	@Test
	public void equalTotalsAreADraw() {
		BowlingGame2.startGame(0);
		rollFrames(9, 0);
		// A 6-4 spare plus 5 is 15, as is player 2's 10, 3, 2 after nine empty frames, so
		// getWinner returns 2.
		roll(6); roll(4); roll(5);
		roll(10); roll(3); roll(2);
		assertEquals(4, BowlingGame2.state);
		assertEquals(15, BowlingGame2.frameScores[0][9][3]);
		assertEquals(2, BowlingGame2.getWinner());
	}
}
