import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator's Headless runner, once a JVM, and presses its keys. */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** Starts the MIDlet if it isn't running and waits for the main menu. */
	static void start() throws Exception {
		if (GameMidlet.display == null) {
			// The memory RMS starts each JVM with no saved record. The 240x320 size matches the
			// menu's drawing area.
			Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "GameMidlet" });
			waitFor(() -> GameMidlet.display != null);
		}
		waitFor(() -> screen() == GameMidlet.menu && GameScreen.dialogStage == 0);
		// The MIDlet is shared by every test, and the right soft key returns any other menu screen
		// to the main menu.
		if (menuScreen() != 0) press(SOFT_RIGHT);
	}

	static void waitFor(final BooleanSupplier condition) throws InterruptedException {
		final long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(5);
		}
	}

	/** Presses and releases a key once the game takes keys, and waits until it is handled. */
	static void press(final int key) throws Exception {
		// Keys are sent only with no dialog showing and clearDelay at 0.
		waitFor(() -> GameScreen.dialogStage == 0 && GameView.clearDelay == 0);
		GameView.instance.keyPressed(key);
		GameView.instance.keyReleased(key);
		waitFor(() -> !GameView.hasPressedKey() && !GameView.hasReleasedKey());
		// A short extra wait after the key queues have emptied, before the next key.
		Thread.sleep(40);
		waitFor(() -> GameScreen.dialogStage == 0);
	}

	static void press(final int... keys) throws Exception {
		for (int k : keys) press(k);
	}

	/** Moves down a menu screen's items to the given one and chooses it. */
	static void choose(final int item) throws Exception {
		while (BowlingGame.screenHistory[menuScreen()] != item) press(DOWN);
		// The item must exist and be reachable by DOWN, or the loop never ends.
		press(FIRE);
	}

	/** The screen the game shows. */
	static Object screen() {
		return field(GameView.class, "currentScreen");
	}

	/** The menu's screen number. */
	static int menuScreen() {
		return ((Integer) field(BowlingGame.class, "screen")).intValue();
	}

	private static Object field(final Class type, final String name) {
		try {
			final Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Brings a match that the human is playing to its last throw, paused, then back:
	 * player 1 ends with p1, player 2 with p2, and the next fire decides the match.
	 */
	static void stageLastThrow(final int p1, final int p2) throws Exception {
		press(SOFT_LEFT);
		waitFor(() -> BowlingGame2.state == 9);
		// The last frame, on player 2's second throw, with no bonus due, so the next fire ends the
		// match.
		BowlingGame2.frame = 9;
		BowlingGame2.currentPlayer = 1;
		BowlingGame2.throwIndex = 1;
		BowlingGame2.bonusPending = false;
		BowlingGame2.frameScores[0][9][3] = p1;
		BowlingGame2.frameScores[1][9][3] = p2;
		// The state the pause returns to, with its animation already finished.
		BowlingGame2.prevState = 5;
		BowlingGame2.animTick = 10;
		press(SOFT_RIGHT);
	}
}
