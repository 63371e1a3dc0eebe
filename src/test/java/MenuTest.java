/*
 * Checks the main menu's start state and wrap-around, that settings change by fire and come back
 * from storage, that help's wrapped lines cover the text and scroll within bounds, and that sounds
 * play only while sound is on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

	@Before
	public void mainMenu() throws Exception {
		Phone.start();
	}

	@Test
	public void startShowsTheMainMenuWithNothingToContinue() {
		assertEquals(0, Phone.menuScreen());
		assertTrue(BowlingGame.wrapMenu);
		// Item 0 is hidden at start, so the choice is above it.
		assertTrue(BowlingGame.screenHistory[0] > 0);
	}

	@Test
	public void upAndDownWrapOverTheItemsAfterContinue() throws Exception {
		while (BowlingGame.screenHistory[0] != 1) Phone.press(Phone.DOWN);
		Phone.press(Phone.UP);
		// Up from item 1 wraps to 6, the last item; down wraps back past the hidden 0.
		assertEquals(6, BowlingGame.screenHistory[0]);
		Phone.press(Phone.DOWN);
		assertTrue(BowlingGame.screenHistory[0] > 0);
	}

	@Test
	public void settingsChangeByKeyAndAreReadBackAtStart() throws Exception {
		Phone.choose(3);
		assertEquals(3, Phone.menuScreen());
		final int sound = BowlingGame.sound;
		final int difficulty = BowlingGame.difficulty;
		// FIRE on item 0 flips sound; two DOWNs reach difficulty, and FIRE cycles it.
		Phone.press(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals(1 - sound, BowlingGame.sound);
		assertEquals((difficulty + 1) % 3, BowlingGame.difficulty);

		BowlingGame.sound = sound;
		BowlingGame.difficulty = difficulty;
		// The in-memory values are put back first, so the new object can show the changes only
		// through saveGame and loadGame.
		new BowlingGame();
		assertEquals(1 - sound, BowlingGame.sound);
		assertEquals((difficulty + 1) % 3, BowlingGame.difficulty);

		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, Phone.menuScreen());
	}

	@Test
	public void helpScrollsItsWrappedTextWithinItsLines() throws Exception {
		Phone.choose(5);
		assertEquals(5, Phone.menuScreen());
		final Vector lines = FontRenderer.wrapText(GameScreen.helpTexts[1], 220, 0);
		assertTrue(lines.size() > 20);
		int next = 0;
		for (int i = 0; i < lines.size(); i++) {
			final int[] line = (int[]) lines.elementAt(i);
			// Each line is {start, length}, and each starts where the last one ended, so the lines
			// cover the text without gaps.
			assertEquals(next, line[0]);
			if (i > 0) {
				final int before = line[0] - 1;
				assertTrue(FontRenderer.findChar(GameScreen.helpTexts[1], -1, before) == before
					|| FontRenderer.findChar(GameScreen.helpTexts[1], 'o', before) == before);
			}
			next = line[0] + line[1];
		}
		assertEquals(FontRenderer.getTextLength(GameScreen.helpTexts[1]), next);
		Phone.press(Phone.UP);
		assertEquals(0, BowlingGame.screenHistory[5]);
		Phone.press(Phone.DOWN, Phone.DOWN);
		assertEquals(2, BowlingGame.screenHistory[5]);
		for (int i = 0; i < lines.size(); i++) Phone.press(Phone.DOWN);
		// Scrolling stops at size - 20, the last full page of 20 lines.
		assertEquals(lines.size() - 20, BowlingGame.screenHistory[5]);
	}

	@Test
	public void soundPlaysOnlyWhenSwitchedOn() throws Exception {
		final Field players = SoundPlayer.class.getDeclaredField("players");
		players.setAccessible(true);
		BowlingGame.sound = 0;
		SoundPlayer.playSound(SoundPlayer.SND_WIN);
		// The private players array is read by reflection; with sound 0, no player is made for
		// SND_WIN.
		assertNull(((Object[]) players.get(null))[SoundPlayer.SND_WIN]);
		BowlingGame.sound = 1;
		Thread.sleep(1001);
		SoundPlayer.playSound(SoundPlayer.SND_WIN);
		assertNotNull(((Object[]) players.get(null))[SoundPlayer.SND_WIN]);
	}
}
