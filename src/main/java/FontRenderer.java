/*
 * Loads bitmap fonts and a table of byte strings from resources, then measures, wraps and draws
 * those strings. Each font number indexes parallel static arrays that loadFont fills from a
 * definition file and a PNG sheet. loadText fills one shared offset table and byte buffer that
 * every method taking a string number reads, so it must run before them. A glyph is drawn by
 * clipping to its box and drawing the whole sheet shifted.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FontRenderer {
	/**
	 * Indexed by font number, then byte value; glyph n sits on its sheet at (glyphOffsetX,
	 * glyphOffsetY).
	 */
	private static final byte glyphOffsetX[][] = new byte[3][];
	private static final byte glyphOffsetY[][] = new byte[3][];
	private static final byte glyphAdvance[][] = new byte[3][];
	private static final byte glyphHeight[] = new byte[3];
	private static final byte spaceWidth[] = new byte[3];
	private static final byte letterSpacing[] = new byte[3];
	public static final Image[] sheets = new Image[3];
	/**
	 * String n spans textData from textOffsets[n] up to, but not including, textOffsets[n+1].
	 */
	private static short[] textOffsets;
	private static byte[] textData;

	public static final DataInputStream openStream(final String name) {
		return new DataInputStream(GameMidlet.midlet.getClass().getResourceAsStream("/" + name));
	}

	public static final byte[] readBytes(final DataInputStream is, final int length) throws Exception {
		final byte[] bytes = new byte[length];
		is.readFully(bytes);
		return bytes;
	}

	public static final short[] readShorts(final DataInputStream is, final int amount) throws Exception {
		final short[] shorts = new short[amount];
		for (int i = 0; i < amount; i++) {
			shorts[i] = is.readShort();
		}
		return shorts;
	}

	/**
	 * Skipped once the sheet is loaded; a PNG that fails to load leaves the sheet null, so the
	 * next call rereads the definition. The file holds a count byte, three byte arrays of that
	 * length, then height, space width and letter spacing.
	 */
	public static final void loadFont(final int num) throws Exception {
		if (sheets[num] == null) {
			final DataInputStream defFile = openStream("f" + num + ".def");
			final int amountEntries = defFile.readUnsignedByte();
			glyphOffsetX[num] = readBytes(defFile, amountEntries);
			glyphOffsetY[num] = readBytes(defFile, amountEntries);
			glyphAdvance[num] = readBytes(defFile, amountEntries);
			glyphHeight[num] = defFile.readByte();
			spaceWidth[num] = defFile.readByte();
			letterSpacing[num] = defFile.readByte();
			defFile.close();

			sheets[num] = loadImage("/f"+num+".png");
		}
	}

	public static final int getCharAdvance(final int font, final int letter) {
		if (letter < 0) return spaceWidth[font] + 2;
		return glyphAdvance[font][letter];
	}

	public static final int drawChar(final Graphics g, final int font, int letter, final int x, final int y, final int align, final int clip[]) {
		// Bytes arrive sign-extended; the mask makes values up to 0xef non-negative, while
		// 0xf0..0xff stay negative and count as spaces.
		final int cLetter = letter & 0xff;
		if (cLetter < 0xf0) {
			letter = cLetter;
		}
		
		if (letter == 0x83 || letter == 'o') {
			letter = -1;
		}
		
		final int advance = (letter < 0) ? spaceWidth[font] : glyphAdvance[font][letter];
		
		if (letter >= 0) {
			final int height = getGlyphHeight(font);

			final int drawX = x + alignOffsetX(advance, align);
			final int drawY = y + alignOffsetY(height, align);

			// The clip is reset from clip first because clipRect only narrows the current clip;
			// drawing the whole sheet shifted by the glyph offset then shows just this glyph.
			setClipBox(g, clip);
			g.clipRect(drawX, drawY, advance, height);
			g.drawImage(sheets[font], drawX - glyphOffsetX[font][letter], drawY - glyphOffsetY[font][letter], 0);
		}
		return getCharAdvance(font, letter);
	}

	public static final int alignOffsetX(final int width, final int align) {
		// HCENTER is tested first; width 31 gives -15.
		if ((align & Graphics.HCENTER) == Graphics.HCENTER)  { return -(width >>> 1); }
		if ((align & Graphics.RIGHT) == Graphics.RIGHT)      { return -width;  }
		return 0;
	}

	public static final int alignOffsetY(final int height, final int align) {
		if ((align & Graphics.VCENTER) == Graphics.VCENTER) { return -(height >>> 1); }
		if ((align & Graphics.BOTTOM) == Graphics.BOTTOM)   { return -height; }
		return 0;
	}

	public static final void loadText(final int num) throws Exception {
		final DataInputStream dis = openStream("t" + num);
		// Layout: unsigned count, that many offsets, unsigned data size, then the bytes.
		final int amountStrings = dis.readUnsignedShort();
		textOffsets = readShorts(dis, amountStrings);
		final int dataSize = dis.readUnsignedShort();
		textData = readBytes(dis, dataSize);
		dis.close();
	}

	public static final int getTextLength(final int num) {
		return textOffsets[num+1] - textOffsets[num];
	}

	/**
	 * Each byte adds its advance plus 1 minus the letter spacing; advance 6 with spacing 2 gives
	 * 15 over three letters. limit is exclusive.
	 */
	public static final int measureBytes(final int font, final byte[] data, final int start, final int limit) {
		int w = 0;

		for (int i=start; i<limit; i++) {
			// the letters drawChar draws as a space
			int letter = data[i] & 0xff;
			if (letter >= 0xf0 || letter == 0x83 || letter == 'o') letter = -1;
			w += getCharAdvance(font, letter) + 1 - letterSpacing[font];
		}
		return w;
	}

	public static final int getGlyphHeight(final int font) { return glyphHeight[font]; }

	public static final void drawText(final Graphics g, final int font, final int num, final int x, final int y, final int align, final int clip[]) {
		drawBytes(g, font, textData, textOffsets[num], textOffsets[num+1], x, y, align, clip);
	}

	public static final void drawTextSegment(Graphics g, final int font, final int num, final int start, final int length, final int x, final int y, final int align, final int clip[]) {
		drawBytes(g, font, textData, textOffsets[num] + start, textOffsets[num] + start + length, x, y, align, clip);
	}

	public static final void drawBytes(final Graphics g, final int font, final byte[] data, final int start, final int end, final int x, final int y, final int align, final int[] clip) {
		// The run is measured and aligned once as a block, then each glyph is drawn top-left at
		// the running x, moved on by drawChar's return value.
		int sx = x + alignOffsetX(measureBytes(font, data, start, end), align);
		final int sy = y + alignOffsetY(getGlyphHeight(font), align);

		for (int i=start; i<end; i++) {
			sx += drawChar(g, font, data[i], sx, sy, 0, clip);
		}
	}

	public static final void setClipBox(final Graphics g, final int[] clip) {
		// clip holds the corners x1, y1, x2, y2.
		g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
	}

	public static final boolean intersectClip(int x, int y, int width, int height, final Graphics g) {
		// Clamps to the 240 by 320 screen in untranslated coordinates; with no translation, x -10
		// and width 50 become x 0 and width 40. Returns false, leaving the clip unchanged, when
		// nothing remains.
		if (x < -g.getTranslateX()) { width += x + g.getTranslateX(); x = -g.getTranslateX(); }
		if (y < -g.getTranslateY()) { height += y + g.getTranslateY(); y = -g.getTranslateY(); }

		if (x + width > 240 - g.getTranslateX()) width = 240 - g.getTranslateX() - x;
		if (y + height > 320 - g.getTranslateY()) height = 320 - g.getTranslateY() - y;

		if (width <= 0 || height <= 0) return false;
		g.setClip(x, y, width, height);
		return true;
	}

	public static Image loadImage(final String name) {
		// Returns null, after logging, when the image cannot be read.
		Image img = null;
		System.out.println("getImage " + name);
		try {
			img = Image.createImage(name);
		}
		catch(java.io.IOException ioe) { 
			System.out.println("Error " + name);
			ioe.printStackTrace(); 
		}
		return img;
	}

	/**
	 * Returns {start, length} pairs relative to the string start, one per line. Each pass finds
	 * the next word end, either a separator or an 'o' byte. If the line up to that end is too
	 * wide, the line closes at stringPos and the word is retried on the next line; otherwise the
	 * word joins the line. Ending on 'o' sets forceBreak, so the next pass closes the line just
	 * after that 'o'.
	 */
	public static final Vector wrapText(final int text, final int totalWidth, final int font) {
		final Vector pieces = new Vector();
		int breakLength = 0;
		int segmentWidth = 0;
		int pieceWidth = 0;

		int breakPos = 0;
		int piecePos = 0;
		int stringPos = 1;
		boolean forceBreak = false;
		for (;;)  {
			// a -1 byte separates words in the text data
			final int spacePos = findChar(text, -1, stringPos);
			final int breakWPos = findChar(text, 'o', stringPos);
			int nextPos = spacePos;
			
			if (breakWPos > 0 && (spacePos == -1 || breakWPos < spacePos)) nextPos = breakWPos;
			
			if (nextPos == -1) nextPos = getTextLength(text);
			if (forceBreak || measureRange(font, text, piecePos, nextPos - 1) > totalWidth) {
				pieces.addElement(new int[] { piecePos, stringPos - piecePos });
				piecePos = stringPos;
				stringPos++;
				if (forceBreak) stringPos = nextPos + 1;
				else continue;	// the word that overflowed is measured again on its new line
				forceBreak = false;
			} else {
				if (nextPos == getTextLength(text)) {
					pieces.addElement(new int[] { piecePos, nextPos - piecePos });
					break;
				}
				stringPos = nextPos + 1;
			}
			if (nextPos == breakWPos) forceBreak = true;
		}
		return pieces;
	}

	/**
	 * Returns the first match at or after start, relative to the string, or -1; bytes compare
	 * signed, so -1 matches 0xff.
	 */
	public static int findChar(final int num, final int letter, final int start) {
		for (int i=textOffsets[num] + start; i<textOffsets[num+1]; i++) {
			if (textData[i] == letter) {
				return i-textOffsets[num];
			}
		}
		return -1;
	}

	public static int measureRange(final int font, final int num, final int start, final int end) {
		return measureBytes(font, textData, textOffsets[num] + start, textOffsets[num] + end);
	}

	public static int measureLength(final int font, final int num, final int start, final int length) {
		return measureBytes(font, textData, textOffsets[num] + start, textOffsets[num] + start + length);
	}
}
