/*
 * Drives the full-screen canvas. A background thread started by start repaints about every 20 ms,
 * and paint renders the current screen only once 35 ms have passed since the last rendered frame.
 * Key events keep pressedKeys as the set of held keys and feed the press and release queues that
 * screens drain with the poll methods. All input is ignored while GameScreen.dialogStage is
 * nonzero or clearDelay is set; paint works off clearDelay and then empties every key list.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class GameView extends Canvas implements Runnable, CommandListener {

	public static final Vector pressedKeys		= new Vector();
	private static final Vector pressQueue 		= new Vector();
	private static final Vector releaseQueue	= new Vector();
	private static GameScreen currentScreen;
	public static GameMidlet midlet;
	public static boolean stopped = true;
	public static GameView instance;

	private static long nextFrameTime = System.currentTimeMillis();

	public GameView(final GameMidlet midlet) {
		super();
		this.midlet = midlet;
		instance = this;
        setFullScreenMode(true);
    }

	public final void keyPressed(int keyCode) {

			if (keyCode == -100) keyCode = -5; //---HACK-HACK---

			if (GameScreen.dialogStage != 0) return;
			if (clearDelay != 0) return;	// ne nazhmetsa

			// Every press first queues a release event for the same key in releaseQueue.
			keyReleased(keyCode);
			lastInputTime = System.currentTimeMillis();

			// A code already held or queued is not added again; more than ten pending presses
			// empties the queue.
			if (!pressedKeys.contains(new Integer(keyCode)) && !pressQueue.contains(new Integer(keyCode))) {
		
				pressedKeys.addElement(new Integer(keyCode));
				pressQueue.addElement(new Integer(keyCode));
			
				if (pressQueue.size() > 10) {
					pressQueue.removeAllElements();
				}
			}
	}

    public final void keyReleased(int keyCode) {

		if (keyCode == -100) keyCode = -5; //---HACK---

		if (GameScreen.dialogStage != 0) return;
		if (clearDelay != 0) return;

		pressedKeys.removeElement(new Integer(keyCode));

		releaseQueue.addElement(new Integer(keyCode));
	
		if (releaseQueue.size() > 10) {
			releaseQueue.removeAllElements();
		}
	}

    public final void keyRepeated(int keyCode) {
		if (GameScreen.dialogStage != 0) return;
		if (clearDelay != 0) return;
		lastInputTime = System.currentTimeMillis();
	}

	public static void setScreen(final GameScreen screen) {
		currentScreen = screen;
	}

  	private static long savedTime = 0;
	private static long pausedTime = 0;
	private static long resumeTime = 0;
	public static final Image buffer = Image.createImage(240, 320);
	public static final Graphics bufferGraphics = buffer.getGraphics();
	private static long lastPaintTime;
	public final void paint(final Graphics gc) {

		// A positive clearDelay counts down by one per paint and clears the key lists on reaching
		// zero; a negative one clears them at once.
		if(clearDelay > 0) {clearDelay--; if(clearDelay <= 0) {GameView.clearKeyQueues();}}
		if(clearDelay < 0) {GameView.clearKeyQueues(); clearDelay = 0;}

		if (showLoading) {
			gc.setColor(0xaa); gc.fillRect(0, 0, 240, 320);

			GameScreen.drawFrame(9, 120, 160, Graphics.HCENTER | Graphics.VCENTER, gc);
			GameScreen.drawFrame(63, 1, 319, Graphics.LEFT | Graphics.BOTTOM, gc);
			// Requests another paint each time, so the loading frames repeat while showLoading
			// stays true.
			repaint();
			return;
		}

		try {

			if (stopped) {return;}
			final long time = System.currentTimeMillis(); 

			if (time - nextFrameTime >= 0) {
				// Scheduling before rendering makes the 35 ms gap count from the start of this
				// frame.
				setFrameDelay(35L);

				if (currentScreen != null) {
					currentScreen.render(gc);
				}
			}

		} catch (Exception e) { e.printStackTrace(); }

		lastPaintTime = System.currentTimeMillis();
	}

	public static void stop() { stopped = true; }

	public void run() {
		try { 
			// If the loop throws, a new thread replaces this one; a normal exit after stop ends
			// the app through destroyApp.
			for(;!stopped;) { repaint(); serviceRepaints(); Thread.yield(); Thread.sleep(20); }
		} catch(Exception e) {
			start();
			return;
		}
		midlet.destroyApp(true);
	}

	public void start() {
		stopped = false;
		new Thread(this).start();
	}

	public static boolean hasPressedKey() {
		return pressQueue.size() > 0;
	}

	public static boolean hasReleasedKey() {
		return releaseQueue.size() > 0;
	}
	
	/**
	 * Takes the newest press first; lastElement throws on an empty queue, so check hasPressedKey
	 * before calling.
	 */
	public static int pollPressedKey() {
		final int k = ((Integer) pressQueue.lastElement()).intValue();
	
		pressQueue.removeElement(pressQueue.lastElement());
		pressQueue.trimToSize();
		
		return k;
	}
	
	public static int pollReleasedKey() {
		final int k = ((Integer) releaseQueue.lastElement()).intValue();
		
		// removeElement drops the first equal entry, which for a repeated code is an older copy;
		// the count still falls by one.
		releaseQueue.removeElement(releaseQueue.lastElement());
		
		return k;
	}

	public static void setFrameDelay(final long delay) {
		nextFrameTime = System.currentTimeMillis() + delay;
	}

	public static void clearKeyQueues() {
		pressedKeys.removeAllElements();
		pressQueue.removeAllElements();
		releaseQueue.removeAllElements();
	}

	public static void init() {
	}

	public static long lastInputTime = 0;

	private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

	public void showNotify() {
	}

	public void hideNotify() {
		SoundPlayer.stopSound();
	}

	public static boolean showLoading = false;
	public static int clearDelay = 0;

	public void commandAction(final Command cmd, final Displayable d) {
		if (cmd.getPriority() == 0) { currentScreen.onLeftSoftKey(); }
		else {currentScreen.onRightSoftKey(); }
	}
}
