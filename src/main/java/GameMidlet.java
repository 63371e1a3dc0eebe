/*
 * Starts the game. The constructor loads fonts 0 and 1 and text table 0, creates the canvas and
 * the menu, shows the logo screen first and starts the render thread. Pausing stops sound, and
 * destroying stops that thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

final public class GameMidlet extends MIDlet {

	private static GameView gameView;
	public static MIDlet midlet = null;

	public static BowlingGame menu;

	public static BowlingGame2 game;
	public static Display display;
	
    public final void startApp() {
    }

    public final void pauseApp() {
        System.out.println("pause");
    	SoundPlayer.stopSound();
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        GameView.stop();
        notifyDestroyed();
    	display.setCurrent(null);
    }

    public GameMidlet() {
        midlet = this;
        new SoundPlayer();

        try {
            // A load failure is only printed, and startup goes on.
            FontRenderer.loadFont(0);
            FontRenderer.loadText(0);
            FontRenderer.loadFont(1);
        } catch(Exception e) {e.printStackTrace();}

        GameView.init();

        gameView = new GameView(this);

        display = Display.getDisplay(this);

        menu = new BowlingGame();
        BowlingGame.switchScreen(0);

        GameView.setScreen(new LogoScreen(this));
        display.setCurrent(gameView);
        gameView.start();
    }

}
