/*
 * Shows the logo as the first screen and hands over to the menu after a fixed number of frames.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class LogoScreen extends GameScreen {
	private Image logoImage;
	private final GameMidlet midlet2;
	/**
	 * Starts at -3, so the logo first shows on the fourth call. After the increment, 2 prepares
	 * the game and menu, 5 drops the logo and plays the start sound, and 6 switches to the menu.
	 */
	private int frame = -3;

	public LogoScreen(final GameMidlet midlet) {
		frameInterval = 200;
		logoImage = FontRenderer.loadImage("/logo1.png");
		midlet2 = midlet;
	}

	public final void onKeyState(final int repeating) {}
	
	public final void drawScene(final Graphics g) {
		clearScreen(g);
		if (logoImage != null && frame >= 0) g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		if (frame == 20000) frame = 21;
		
		frame++;

		if (frame == 5) {
			logoImage = null;
			SoundPlayer.playSound(SoundPlayer.SND_START);
		}

		if (frame == 2) {
			midlet2.game = new BowlingGame2();
			midlet2.menu.transitioning = false;
			midlet2.menu.onEnter();
			frameInterval = 0;

			midlet2.game = new BowlingGame2();
		} else if (frame == 6) {
			switchTo(midlet2.menu, false);
			logoImage = null;
		}
	}
}
