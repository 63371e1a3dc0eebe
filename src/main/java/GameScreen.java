/*
 * Base class for the game's screens: a subclass implements drawScene and overrides the empty key
 * and lifecycle hooks. render, called each frame, enforces frameInterval, turns key events polled
 * from GameView into those hooks and then draws. Screen changes go through switchTo, which uses
 * the shared static dialogStage and nextScreen so that render shows a wait dialog for two frames
 * before the swap. Static helpers draw text, digits, images and soft-key labels on a 240x320 area
 * through FontRenderer, and pick random numbers.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen
{

    private long lastFrameTime;

    /**
     * Time of the current render call; it is copied to lastFrameTime only when the frame actually
     * runs.
     */
    private long frameTime;

    /**
     * Minimum milliseconds between processed frames; render returns early on calls that come
     * sooner.
     */
    public long frameInterval;

    public static final int fontHeight = FontRenderer.getGlyphHeight(0);

    /**
     * Row height for font 1 with 3 pixels of gap.
     */
    public static final int lineSpacing = FontRenderer.getGlyphHeight(1) + 3;

    public static final GameMidlet midlet = GameView.midlet;

    /**
     * Once set on the outgoing screen, render returns immediately, so a replaced screen stops
     * drawing and reading input.
     */
    public boolean transitioning = false;

    /**
     * Transition state shared by all screens: 0 is idle, 1 means the first dialog frame is
     * pending, and 2 means the switch completes after the next dialog frame.
     */
    public static int dialogStage = 0;

    public static GameScreen nextScreen = null;

    /**
     * When false, drawDialog draws nothing, so the two transition frames pass without a visible
     * dialog.
     */
    public static boolean dialogDimming = true;

    public static int leftSoftKeyTextId = -1;

    public static int rightSoftKeyTextId = -1;

    private static final Random random = new Random();

    public static final int[] screenClip = { 0, 0, 240, 320 };

    public static final int[] mainMenuTexts = { 0, 1, 2, 3, 4, 5, 6 };

    public static final int[] setupTexts = { 7, 8, 9, 10, 11, 12 };

    public static final int[] careerTexts = { 13, 14, 15, 16, 17, 18 };

    /**
     * Text ids grouped per settings option, two or three choices each.
     */
    public static final int[][] settingsTexts = { { 19, 20, 21 }, { 22, 23 }, { 24, 25, 26 } };

    public static final int[] playerTypeTexts = { 29, 30 };

    public static final int[] player1Texts = { 31, 32 };

    public static final int[] player2Texts = { 31, 33 };

    public static final int[] eveEntry3 = { 34, 35 };

    public static final int[] eveEntry4 = { 36, 37 };

    public static final int[] eveEntry5 = { 38, 39 };

    public static final int[] highScoreTitles = { 42, 43, 44 };

    public static final int[] locationStateTexts = { 55, 56, 59 };

    public static final int[] eveEntry8 = { 57, 58 };

    public static final int[] helpTexts = { 61, 62 };

    public static final int[] avatarNames = { 65, 66, 67, 68, 69, 70 };

    public static final int[] softKeyTexts = { 71, 72, 73, 74, 75, 76, 77, 78, 79 };

    public GameScreen()
    {
        // Starting the clock at construction means the first render does nothing until
        // frameInterval has elapsed.
        lastFrameTime = System.currentTimeMillis();
        frameTime = 0L;
        frameInterval = 10L;
    }

    public final void switchTo(GameScreen screen)
    {
        switchTo(screen, true);
    }

    // The first call only schedules the switch; render() then shows the
    // wait dialog for a frame and calls again to complete it.
    public final void switchTo(GameScreen screen, boolean flag)
    {
        // A switch request made while dialogStage is 1 only updates these two lines; it neither
        // replaces nextScreen nor switches.
        GameView.clearDelay++;
        dialogDimming = flag;
        System.gc();
        if(dialogStage == 0)
        {
            dialogStage = 1;
            nextScreen = screen;
        } else
        if(dialogStage != 1)
        {
            // The new screen is entered before it becomes current, and the old one exits only
            // after the handoff; the old screen is marked transitioning so its own render stops at
            // once.
            screen.transitioning = false;
            transitioning = true;
            screen.onEnter();
            GameView.setScreen(screen);
            onExit();
            dialogStage = 0;
        }
    }

    public void onKeyState(int i)
    {
    }

    public void onKeyRelease(int i)
    {
    }

    public void onKeyHeld(int i)
    {
    }

    private void dispatchKey(int i)
    {
        // The number-pad codes 50, 56, 52, 54 and 53 (the characters '2', '8', '4', '6' and '5')
        // trigger the same actions as the negative device codes; soft keys have no numeric
        // alternative.
        switch(i)
        {
        default:
            break;

          case -1:
          case 50:
            onKeyUp();
            break;

          case -2:
          case 56:
            onKeyDown();
            break;

          case -3:
          case 52:
            onKeyLeft();
            break;

          case -4:
          case 54:
            onKeyRight();
            break;

          case -7:
            onRightSoftKey();
            break;

          case -6:
            onLeftSoftKey();
            break;

          case -5:
          case 53:
            onFire();
            break;
        }
    }

    public void onKeyLeft()
    {
    }

    public void onKeyRight()
    {
    }

    public void onKeyUp()
    {
    }

    public void onKeyDown()
    {
    }

    public void onLeftSoftKey()
    {
    }

    public void onRightSoftKey()
    {
    }

    public void onFire()
    {
    }

    public final void render(Graphics g)
    {
    	if(this.transitioning)
			return;
        // Trace: stage 1 draws the dialog and becomes 2; on the next frame stage 2 draws it again
        // and calls switchTo, whose one-argument form completes the switch and turns dimming back
        // on.
        if(dialogStage >= 1)
        {
            drawDialog(g);
            if(dialogStage == 2)
                switchTo(nextScreen);
            else
                dialogStage++;
            return;
        }
        frameTime = System.currentTimeMillis();
        if(frameTime - lastFrameTime < frameInterval)
            return;
        // Only one pressed and one released key is taken from GameView per processed frame, so a
        // burst of presses is spread over several frames.
        if(GameView.hasPressedKey())
        {
            int i = pollKey();
            // onKeyState receives the raw key code before dispatchKey maps it to a directional,
            // fire or soft-key hook.
            onKeyState(i);
            dispatchKey(i);
        }
        if(GameView.hasReleasedKey())
        {
            onKeyRelease(pollRelease());
        }
        // Keys that are still down get onKeyHeld on every processed frame.
        for(int k = 0; k < GameView.pressedKeys.size(); k++)
        {
            int l = ((Integer) GameView.pressedKeys.elementAt(k)).intValue();
            onKeyHeld(l);
        }

        lastFrameTime = frameTime;
        drawScene(g);
    }

    public abstract void drawScene(Graphics g);

    private static int pollKey()
    {
        return GameView.pollPressedKey();
    }

    private static int pollRelease()
    {
        return GameView.pollReleasedKey();
    }

    public void onEnter()
    {
    }

    public void onExit()
    {
    }

    public static final void drawSoftKeys(int i, int j, Graphics g)
    {
        // The chosen ids are kept in static fields so every screen shares the current labels; a
        // negative id hides that label.
        if(leftSoftKeyTextId != i)
            leftSoftKeyTextId = i;
        if(rightSoftKeyTextId != j)
            rightSoftKeyTextId = j;
        if(leftSoftKeyTextId >= 0)
            drawFrameAt(leftSoftKeyTextId, 1, 320, Graphics.LEFT | Graphics.BOTTOM, 0, g);
        if(rightSoftKeyTextId >= 0)
            drawFrameAt(rightSoftKeyTextId, 239, 320, Graphics.RIGHT | Graphics.BOTTOM, 0, g);
    }

    public static int randomBelow(int i)
    {
        // A zero bound returns 0 instead of taking a modulo by zero.
        if(i == 0)
            return 0;
        else
            return Math.abs(random.nextInt()) % i;
    }

    public static int randomExcluding(int i, int j)
    {
        // Redraws until the result differs from i; for example, randomExcluding(2, 4) yields 0, 1
        // or 3. Ending the loop requires j > 0 and at least one value in 0..j-1 other than i.
        int k = Math.abs(random.nextInt()) % j;
        for(; k == i; k = Math.abs(random.nextInt()) % j);
        return k;
    }

    public static final void drawDialog(Graphics g)
    {
        if(!dialogDimming)
            return;
        // A 60x20 box centered on (120,160) has its top-left at (90,150); text 52 is centered over
        // it.
        int i = 60;
        int j = 20;
        clearScreen(g);
        fillOutlineRect(120 - i / 2, 160 - j / 2, i, j, 0x444444, 0xffffff, g);
        drawFrame(52, 120, 160, Graphics.HCENTER | Graphics.VCENTER, g);
    }

    /**
     * boundsRect is {offsetX, offsetY, width, height} of a region in img; subtracting the offsets
     * places that region at the aligned point. For example, RIGHT with width 40 at x=200 puts the
     * region's left edge at 160.
     */
    public static final void drawImageAligned(Image img, int x, int y, int boundsRect[], int flags, Graphics g)
    {
        if((flags & Graphics.RIGHT) == Graphics.RIGHT)
            x -= boundsRect[2];
        else
        if((flags & Graphics.HCENTER) == Graphics.HCENTER)
            x -= boundsRect[2] >> 1;
        if((flags & Graphics.BOTTOM) == Graphics.BOTTOM)
            y -= boundsRect[3];
        else
        if((flags & Graphics.VCENTER) == Graphics.VCENTER)
            y -= boundsRect[3] >> 1;
        // The draw is skipped when FontRenderer.intersectClip reports false for the aligned
        // rectangle.
        if(!isVisible(x, y, boundsRect[2], boundsRect[3], g))
        {
            return;
        } else
        {
            g.drawImage(img, x - boundsRect[0], y - boundsRect[1], Graphics.TOP | Graphics.LEFT);
            return;
        }
    }

    public static final void fillOutlineRect(int x, int y, int width, int height, int fillColor, int outlineColor, Graphics g)
    {
        g.setColor(fillColor);
        g.fillRect(x, y, width, height);
        g.setColor(outlineColor);
        g.drawRect(x, y, width, height);
    }

    public static final void clearScreen(Graphics g)
    {
        // The boolean result is discarded, so the only effect is whatever intersectClip does with
        // the full 240x320 rectangle.
        isVisible(0, 0, 240, 320, g);
    }

    public static final boolean isVisible(int i, int j, int k, int l, Graphics g)
    {
    	
    	return FontRenderer.intersectClip(i, j, k, l, g);
    }
    
    public static final void drawFrame(int i, int x, int y, int flags, Graphics g)
    {
        FontRenderer.drawText(g, 0, i, x, y, flags, screenClip);
    }

    public static final void drawFrameAt(int textId, int x, int y, int flags, int l, Graphics g)
    {
        FontRenderer.drawText(g, l, textId, x, y, flags, screenClip);
    }

    public static final void drawEntries(int i, int x, int y, int j, int k, Graphics g, Vector vector, int startIndex, int count)
    {
        int l = x;
        int i1 = y;
        // Vertical alignment uses the size of the whole vector, not count. For example, five
        // entries with a glyph height of 12 anchored BOTTOM at y=300 start at y=240, even when
        // only some of them are drawn.
        if((j & Graphics.BOTTOM) == Graphics.BOTTOM)
            i1 -= vector.size() * FontRenderer.getGlyphHeight(k);
        else
        if((j & Graphics.VCENTER) == Graphics.VCENTER)
            i1 -= (vector.size() * FontRenderer.getGlyphHeight(k)) / 2;
        // Each vector element is an int[2] {start, end} segment of text i; startIndex and count
        // select a page of these, and the end is clamped to the vector size.
        int range[] = new int[2];
        int stopIndex = startIndex + count;
        if(stopIndex > vector.size())
            stopIndex = vector.size();
        for(int k1 = startIndex; k1 < stopIndex; k1++)
        {
            range = (int[])vector.elementAt(k1);
            drawClipped(i, range[0], range[1], l, i1, j, k, g);
            i1 += FontRenderer.getGlyphHeight(k);
        }

    }

    public static final void drawClipped(int i, int startIdx, int endIdx, int x, int y, int flags, int j, Graphics g)
    {
        FontRenderer.drawTextSegment(g, j, i, startIdx, endIdx, x, y, flags, screenClip);
    }

    // Draws a non-negative number of up to seven digits, one glyph per digit.
    public static void drawNumber(int value, int x, int y, int flags, int font, Graphics g)
    {
        if(value < 0)
            value = 0;
        // Trace for 305: at 100 it stores 3, leaves 5 and sets length to 3; at 10 nothing is
        // stored, so that digit stays 0; at 1 it stores 5. The digits drawn are 3, 0, 5. Zero, and
        // negatives clamped to zero, give length 1 and draw "0".
        int div[] = { 1000000, 100000, 10000, 1000, 100, 10, 1 };
        int digits[] = new int[div.length];
        // Each digit takes 8 pixels in font 0 and 4 pixels in any other font.
        int spacing = font != 0 ? 4 : 8;
        int length = 0;

        for(int i = 0; i < div.length; i++)
        {
            if(value >= div[i])
            {
                digits[i] = value / div[i];
                value %= div[i];
                if(length == 0)
                    length = div.length - i;
            }
        }

        if(length == 0)
            length = 1;
        int total = length * spacing;
        int align = 0;
        int valign = 0;
        if((flags & Graphics.RIGHT) == Graphics.RIGHT)
            align = Graphics.RIGHT;
        else
        if((flags & Graphics.HCENTER) == Graphics.HCENTER)
            align = Graphics.HCENTER;
        if((flags & Graphics.BOTTOM) == Graphics.BOTTOM)
            valign = Graphics.BOTTOM;
        else
        if((flags & Graphics.VCENTER) == Graphics.VCENTER)
            valign = Graphics.VCENTER;
        // Horizontal alignment is applied here from the total width; for example, three digits in
        // font 0 right-aligned at x=100 start at 76. Each digit is then drawn LEFT-anchored, with
        // only the vertical anchor passed on.
        int localX = x;
        if(align == Graphics.RIGHT)
            localX -= total;
        else
        if(align == Graphics.HCENTER)
            localX -= total / 2;
        for(int i = 0; i < length; i++)
        {
            int digit = digits[i + div.length - length];
            // Each glyph comes from text 41, with the digit value passed as the segment start.
            drawClipped(41, digit, 1, localX+1 + i * spacing, y, valign | Graphics.LEFT, font, g);
        }

    }

}
