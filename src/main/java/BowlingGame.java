/*
 * Drives every menu page from one screen number, which selects the list that up and down move
 * through, what fire does and what drawScene paints. screenHistory keeps each page's chosen item
 * and itemCounts its size, so move can wrap the choice. switchScreen resets per-page state on
 * entry. Fire walks the set-up pages for player 1, then player 2, before a match, or for player 1
 * alone before the career map. saveGame writes settings, career progress and the three score
 * tables as one record, and loadGame reads them back in the same field order, so the two must
 * change together.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Menu screen: main menu (0), settings (3), help (5), the players' set-up
 * (type 8/9, CPU level 10/11, avatar 12/13, name 14/15), high scores (20)
 * and the career map (21). Settings, career and high scores are kept in a RecordStore.
 */
public final class BowlingGame extends GameScreen {

	/**
	 * sound and vibration are 1 for on and 0 for off; the settings page flips them with 1 - x, and
	 * saveGame stores each as a byte.
	 */
	public static int sound = 1;
	public static int vibration = 1;
	public static int difficulty = 0;

	/** Each screen's chosen item, by screen number. */
	public static final int[] screenHistory = new int[22];
	public static final int[] playerSelect = new int[2];
	public static Image avatarsImage;
	/**
	 * Source rectangles (x, y, width, height) of six 32-pixel avatars side by side in
	 * avatarsImage; their count is the avatar pages' item count.
	 */
	public static final int[][] iconRects = {
		{ 0, 0, 32, 32 }, { 32, 0, 32, 32 }, { 64, 0, 32, 32 },
		{ 96, 0, 32, 32 }, { 128, 0, 32, 32 }, { 160, 0, 32, 32 }
	};
	/** Each human player's name: Integer glyph indexes. */
	public static final Vector[] playerNames = { new Vector(), new Vector() };

	/** True when no game left midway can be continued. */
	public static boolean wrapMenu = true;
	/**
	 * The main-menu item last fired; switchScreen(0) reselects it, using 1 instead of 0 while the
	 * continue item is hidden.
	 */
	public static int menuIndex = 1;
	/** A set-up has been made and no game has started from it yet. */
	public static boolean initialized = false;

	public static int selectedLevel = 0;
	/**
	 * Per-location state, used as an index into locationStateTexts; a 0 makes the map ignore fire
	 * on that location.
	 */
	public static final int[] levelFlags = { 1, 0, 0, 0, 0 };
	/**
	 * Shown beside each location; a nonzero value on the last location makes the next career
	 * choice reset all of these.
	 */
	public static final int[] levelStars = new int[5];
	/**
	 * The career total, saved with the record and copied into BowlingGame2.score when a location
	 * starts from a fresh set-up.
	 */
	public static int score = 0;

	public static final int TABLE_ROWS = 5;
	/**
	 * One table per difficulty, five rows, highest first; each row starts as an empty name with
	 * score 0.
	 */
	public static final Vector[][] tableNames = new Vector[3][TABLE_ROWS];
	public static final int[][] tableScores = new int[3][TABLE_ROWS];
	/** The difficulty whose table screen 20 shows. */
	public static int selectedTable = 0;

	/**
	 * The item count of each page; pages left at 0, such as 20, ignore up and down because move
	 * needs a positive count.
	 */
	private static final int[] itemCounts = new int[22];
	private static final int HELP_LINES = 20;
	private static final int NAME_LENGTH = 8;
	private static int screen = 0;
	private static Vector helpLines;
	private static boolean emptyName = false;

	public BowlingGame() {
		itemCounts[0] = mainMenuTexts.length;
		itemCounts[3] = 3;
		itemCounts[8] = itemCounts[9] = playerTypeTexts.length;
		itemCounts[10] = itemCounts[11] = 5;
		itemCounts[12] = itemCounts[13] = iconRects.length;
		// 36 items: the 26 letters and the 10 digits that letter maps them to.
		itemCounts[14] = itemCounts[15] = 36;
		itemCounts[21] = levelFlags.length;
		// These are created before loadGame, because it clears and refills these Vectors instead
		// of making new ones.
		for (int t = 0; t < 3; t++)
			for (int r = 0; r < TABLE_ROWS; r++)
				tableNames[t][r] = new Vector();
		// Each construction rereads the stored record into the static fields; the tests rely on
		// this to check persistence.
		loadGame();
	}

	public void onEnter() {
		if (avatarsImage == null) avatarsImage = FontRenderer.loadImage("/avatars.png");
	}

	public static void switchScreen(final int s) {
		screen = s;
		emptyName = false;
		// While wrapMenu hides item 0, a remembered 0 becomes 1, so the choice never sits on a
		// hidden item.
		if (s == 0) screenHistory[0] = wrapMenu && menuIndex == 0 ? 1 : menuIndex;
		if (s == 5) {
			// Help is rewrapped to 220 pixels on every entry and scrolled back to its top.
			helpLines = FontRenderer.wrapText(helpTexts[1], 220, 0);
			screenHistory[5] = 0;
		}
		if (s == 14 || s == 15) screenHistory[s] = 0;
	}

	public void onKeyUp() { move(-1); }

	public void onKeyDown() { move(1); }

	private static void move(final int d) {
		if (screen == 5) {
			// Help scrolls a line offset from 0 to size - HELP_LINES; with fewer than 20 lines the
			// min goes negative and the max pins it at 0.
			screenHistory[5] = Math.max(0, Math.min(screenHistory[5] + d, helpLines.size() - HELP_LINES));
			return;
		}
		final int first = (screen == 0 && wrapMenu) ? 1 : 0;
		final int n = itemCounts[screen] - first;
		// Adding n keeps the remainder non-negative. Example: 7 main items with item 0 hidden give
		// first 1 and n 6; up from item 1 gives 1 + (0 - 1 + 6) % 6 = 6, and down from 6 gives 1.
		if (n > 0) screenHistory[screen] = first + (screenHistory[screen] - first + d + n) % n;
	}

	public void onKeyLeft() {
		if (screen == 20) selectedTable = (selectedTable + 2) % 3;
		// On a name page, left deletes the last glyph; it does nothing on an empty name.
		if ((screen == 14 || screen == 15) && playerNames[screen - 14].size() > 0)
			playerNames[screen - 14].removeElementAt(playerNames[screen - 14].size() - 1);
	}

	public void onKeyRight() {
		if (screen == 20) selectedTable = (selectedTable + 1) % 3;
	}

	/** The left soft key: a name screen's "ok"; an empty name is refused. */
	public void onLeftSoftKey() {
		if (screen != 14 && screen != 15) return;
		// A nonempty name moves on to the same player's avatar page, 14 to 12 or 15 to 13.
		if (playerNames[screen - 14].size() == 0) emptyName = true;
		else switchScreen(screen - 2);
	}

	/** The right soft key: back to the main menu. */
	public void onRightSoftKey() {
		if (screen != 0) switchScreen(0);
	}

	public void onFire() {
		final int item = screenHistory[screen];
		SoundPlayer.playSound(SoundPlayer.SND_CLICK);
		switch (screen) {
		case 0:
			menuIndex = item;
			if (item == 0) switchTo(GameMidlet.game);
			else if (item == 1) switchScreen(8);
			else if (item == 2) {
				// A career is reset only once it is finished, with stars on the last location;
				// otherwise the map resumes where it was.
				if (levelStars[levelFlags.length - 1] != 0) {
					for (int i = 0; i < levelFlags.length; i++) {
						levelFlags[i] = i == 0 ? 1 : 0;
						levelStars[i] = 0;
					}
					score = 0;
				}
				// screenHistory[0] stays 2 meanwhile, and that sends the avatar fire to the map
				// instead of to player 2.
				switchScreen(14);
			} else if (item == 6) GameView.stop();
			else switchScreen(item == 4 ? 20 : item);
			break;
		case 3:
			if (item == 0) sound = 1 - sound;
			else if (item == 1) vibration = 1 - vibration;
			else difficulty = (difficulty + 1) % 3;
			saveGame();
			break;
		case 8:
		case 9:
			// Item 0 goes to the player's name page (8 to 14); any other item goes to the level
			// page (8 to 10).
			switchScreen(item == 0 ? screen + 6 : screen + 2);
			break;
		case 10:
		case 11:
			// The level is not copied here; it remains in screenHistory[10] or [11].
			switchScreen(screen + 2);
			break;
		case 12:
		case 13:
			playerSelect[screen - 12] = item;
			initialized = true;
			// Career set-up has only player 1 and goes to the map; page 12 continues with player
			// 2, and page 13 calls startGame(0).
			if (screenHistory[0] == 2) switchScreen(21);
			else if (screen == 12) switchScreen(9);
			else {
				BowlingGame2.startGame(0);
				switchTo(GameMidlet.game);
			}
			break;
		case 14:
		case 15:
			if (playerNames[screen - 14].size() < NAME_LENGTH)
				playerNames[screen - 14].addElement(new Integer(letter(item)));
			emptyName = false;
			break;
		case 21:
			if (levelFlags[item] == 0) break;
			selectedLevel = item;
			// While initialized is set, startGame(1) begins the location and the career total is
			// copied in after it; otherwise restartGame is called instead.
			if (initialized) {
				BowlingGame2.startGame(1);
				BowlingGame2.score = score;
			} else {
				BowlingGame2.restartGame();
			}
			switchTo(GameMidlet.game);
			break;
		}
	}

	/** The glyph of the name screen's item: A to Z, then 0 to 9. */
	private static int letter(final int item) {
		// Example: item 0 gives 65 ('A'), 25 gives 'Z', 26 gives '0' and 35 gives '9'.
		return item < 26 ? 'A' + item : '0' + item - 26;
	}

	/** Puts a score into the high-score table of a difficulty, highest first. */
	public static void insertScore(final Vector name, final int points, final int level) {
		for (int r = 0; r < TABLE_ROWS; r++) {
			// The test is strictly greater, so a tie goes below the equal score already there, and
			// a score not above the last row, or 0, is not entered. Example: {80, 60, 50, 20, 10}
			// with 60 inserts at row 2, giving {80, 60, 60, 50, 20}.
			if (points > tableScores[level][r]) {
				for (int k = TABLE_ROWS - 1; k > r; k--) {
					tableScores[level][k] = tableScores[level][k - 1];
					tableNames[level][k] = tableNames[level][k - 1];
				}
				tableScores[level][r] = points;
				// A fresh Vector holding the same glyphs, so later edits to the player's name
				// Vector leave the table unchanged.
				tableNames[level][r] = new Vector();
				for (int i = 0; i < name.size(); i++) tableNames[level][r].addElement(name.elementAt(i));
				return;
			}
		}
	}

	/**
	 * Layout: three setting bytes, then per location a flag byte and a stars int, then the score
	 * int, then per table row a score int, a name-length byte and one byte per glyph.
	 */
	public static void saveGame() {
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(sound);
			out.writeByte(vibration);
			out.writeByte(difficulty);
			for (int i = 0; i < levelFlags.length; i++) {
				out.writeByte(levelFlags[i]);
				out.writeInt(levelStars[i]);
			}
			out.writeInt(score);
			for (int t = 0; t < 3; t++) {
				for (int r = 0; r < TABLE_ROWS; r++) {
					out.writeInt(tableScores[t][r]);
					out.writeByte(tableNames[t][r].size());
					for (int i = 0; i < tableNames[t][r].size(); i++)
						out.writeByte(((Integer) tableNames[t][r].elementAt(i)).intValue());
				}
			}
			final byte[] data = bytes.toByteArray();
			final RecordStore store = RecordStore.openRecordStore("bowling", true);
			// The first save adds the record; later saves overwrite record ID 1, the ID that RMS
			// gives the first record.
			if (store.getNumRecords() == 0) store.addRecord(data, 0, data.length);
			else store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) { e.printStackTrace(); }
	}

	private static void loadGame() {
		try {
			final RecordStore store = RecordStore.openRecordStore("bowling", true);
			if (store.getNumRecords() > 0) {
				final DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				sound = in.readByte();
				vibration = in.readByte();
				difficulty = in.readByte();
				for (int i = 0; i < levelFlags.length; i++) {
					levelFlags[i] = in.readByte();
					levelStars[i] = in.readInt();
				}
				score = in.readInt();
				for (int t = 0; t < 3; t++) {
					for (int r = 0; r < TABLE_ROWS; r++) {
						tableScores[t][r] = in.readInt();
						tableNames[t][r].removeAllElements();
						for (int i = in.readByte(); i > 0; i--)
							tableNames[t][r].addElement(new Integer(in.readByte()));
					}
				}
			}
			store.closeRecordStore();
		} catch (Exception e) { e.printStackTrace(); }
	}

	/** Draws a player's name, a Vector of Integer glyph indexes, in font 0. */
	public static void drawName(final Vector name, final int x, final int y, final int flags, final Graphics g, final int player) {
		final byte[] glyphs = new byte[name.size()];
		for (int i = 0; i < glyphs.length; i++) glyphs[i] = (byte) ((Integer) name.elementAt(i)).intValue();
		FontRenderer.drawBytes(g, 0, glyphs, 0, glyphs.length, x, y, flags, screenClip);
	}

	public void drawScene(final Graphics g) {
		clearScreen(g);
		g.setColor(0x000044);
		g.fillRect(0, 0, 240, 320);
		final int item = screenHistory[screen];
		// Pages 8 to 15 alternate player 1 (even) and player 2 (odd); the prompt index maps 8 and
		// 9 to 0, 10 and 11 to 1, 12 and 13 to 3, and 14 and 15 to 4.
		if (screen >= 8 && screen <= 15) {
			final int[] player = (screen % 2 == 0) ? player1Texts : player2Texts;
			drawFrame(player[0], 118, 20, Graphics.RIGHT | Graphics.TOP, g);
			drawFrame(player[1], 122, 20, Graphics.LEFT | Graphics.TOP, g);
			// the screen's prompt: type, CPU level, avatar or name
			drawFrame(setupTexts[screen < 12 ? (screen - 8) / 2 : screen / 2 - 3], 120, 40, Graphics.HCENTER | Graphics.TOP, g);
		}
		switch (screen) {
		case 0:
			drawFrame(27, 120, 30, Graphics.HCENTER | Graphics.TOP, g);
			for (int i = wrapMenu ? 1 : 0; i < mainMenuTexts.length; i++)
				drawItem(mainMenuTexts[i], -1, 100 + 25 * i, i == item, g);
			break;
		case 3:
			drawFrame(mainMenuTexts[3], 120, 30, Graphics.HCENTER | Graphics.TOP, g);
			final int[] values = { settingsTexts[1][sound], settingsTexts[1][vibration], settingsTexts[2][difficulty] };
			for (int i = 0; i < 3; i++) {
				drawItem(settingsTexts[0][i], -1, 100 + 40 * i, i == item, g);
				drawFrameAt(values[i], 120, 100 + 40 * i + 16, Graphics.HCENTER | Graphics.TOP, 1, g);
			}
			break;
		case 5:
			drawFrame(helpTexts[0], 120, 10, Graphics.HCENTER | Graphics.TOP, g);
			drawEntries(helpTexts[1], 10, 40, Graphics.LEFT | Graphics.TOP, 0, g, helpLines, item, HELP_LINES);
			break;
		case 8:
		case 9:
			for (int i = 0; i < playerTypeTexts.length; i++)
				drawItem(playerTypeTexts[i], -1, 100 + 25 * i, i == item, g);
			break;
		case 10:
		case 11:
			for (int i = 0; i < 5; i++)
				drawItem(-1, i + 1, 100 + 25 * i, i == item, g);
			break;
		case 12:
		case 13:
			clearScreen(g);
			fillOutlineRect(100, 110, 40, 40, 0x444444, 0xffffff, g);
			drawImageAligned(avatarsImage, 120, 130, iconRects[item], Graphics.HCENTER | Graphics.VCENTER, g);
			drawNumber(item + 1, 120, 170, Graphics.HCENTER | Graphics.TOP, 0, g);
			break;
		case 14:
		case 15:
			drawName(playerNames[screen - 14], 120, 100, Graphics.HCENTER | Graphics.TOP, g, screen - 14);
			final Vector candidate = new Vector();
			candidate.addElement(new Integer(letter(item)));
			clearScreen(g);
			fillOutlineRect(110, 130, 20, 20, 0x444444, 0xffffff, g);
			drawName(candidate, 120, 140, Graphics.HCENTER | Graphics.VCENTER, g, screen - 14);
			if (emptyName) drawFrame(setupTexts[5], 120, 180, Graphics.HCENTER | Graphics.TOP, g);
			break;
		case 20:
			drawFrame(highScoreTitles[selectedTable], 120, 30, Graphics.HCENTER | Graphics.TOP, g);
			for (int r = 0; r < TABLE_ROWS; r++) {
				drawNumber(r + 1, 20, 100 + 25 * r, Graphics.LEFT | Graphics.TOP, 0, g);
				drawName(tableNames[selectedTable][r], 50, 100 + 25 * r, Graphics.LEFT | Graphics.TOP, g, 0);
				drawNumber(tableScores[selectedTable][r], 220, 100 + 25 * r, Graphics.RIGHT | Graphics.TOP, 0, g);
			}
			break;
		case 21:
			drawFrame(mainMenuTexts[2], 120, 20, Graphics.HCENTER | Graphics.TOP, g);
			drawFrame(careerTexts[5], 20, 50, Graphics.LEFT | Graphics.TOP, g);
			drawNumber(score, 220, 50, Graphics.RIGHT | Graphics.TOP, 0, g);
			for (int i = 0; i < levelFlags.length; i++) {
				drawItem(careerTexts[i], -1, 90 + 40 * i, i == item, g);
				drawFrameAt(locationStateTexts[levelFlags[i]], 30, 90 + 40 * i + 16, Graphics.LEFT | Graphics.TOP, 1, g);
				drawNumber(levelStars[i], 210, 90 + 40 * i + 16, Graphics.RIGHT | Graphics.TOP, 1, g);
			}
			break;
		}
		// The left soft-key label shows only on name pages and the right one everywhere but the
		// main menu, matching the key handlers.
		drawSoftKeys(screen >= 14 && screen <= 15 ? softKeyTexts[2] : -1, screen == 0 ? -1 : softKeyTexts[1], g);
	}

	/** Draws a list item, a text or else a number, boxed when it is chosen. */
	private static void drawItem(final int text, final int number, final int y, final boolean chosen, final Graphics g) {
		clearScreen(g);
		if (chosen) fillOutlineRect(20, y - 3, 200, 20, 0x444444, 0xffffff, g);
		if (text >= 0) drawFrame(text, 120, y, Graphics.HCENTER | Graphics.TOP, g);
		else drawNumber(number, 120, y, Graphics.HCENTER | Graphics.TOP, 0, g);
	}
}
