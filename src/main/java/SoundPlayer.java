/*
 * Plays one sound at a time from a fixed list of MIDI files, indexed by the SND_ constants. Each
 * player is created and realized on first use and then kept. playSound respects the sound setting,
 * drops calls made within one second of the last accepted one, and stops the previous sound first.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final public class SoundPlayer {
	public static final int SND_STRIKE = 0;
	public static final int SND_NOSTRIKE = 1;
	public static final int SND_START = 2;
	public static final int SND_MISS = 3;
	public static final int SND_CLICK = 4;
	public static final int SND_WIN = 5;
	public static final int SND_SPARE = 6;
	
	private static final String soundFiles[] = {
		"/strike.mid",
		"/popadanie.mid",
		"/start.mid",
		"/miss.mid",
		"/click.mid",
		"/win.mid",
		"/spea.mid"
	};

	private static Player players[] = new Player[soundFiles.length];
	public static Player vibraPlayer;
	public static boolean enabled = true;

	static {
		try {
			vibraPlayer = Manager.createPlayer(new java.lang.Object().getClass().getResourceAsStream("/vibra.txt"), "audio/imelody");
		} catch (Exception e) { e.printStackTrace(); }
		lastPlayTime = 0;
	}

	public static final void loadSound(final int snd) {
		InputStream is = new java.lang.Object().getClass().getResourceAsStream(soundFiles[snd]);
		
		try {
			// The content type is picked by extension. A failure is printed and may leave the slot
			// null, and playSound's catch then absorbs the error.
			if (soundFiles[snd].endsWith("amr")) players[snd] = Manager.createPlayer(is, "audio/amr");
			else if (soundFiles[snd].endsWith("mid")) players[snd] = Manager.createPlayer(is, "audio/midi");

			players[snd].realize();
		} catch (Exception e) {e.printStackTrace(); }
		System.gc();

		System.out.println("sound loaded: " + soundFiles[snd] + " " + players[snd]);
	}

	private static int currentSound;
	private static long lastPlayTime;
	
	public static final void playSound(final int snd) {
		if (snd < 0) return;
		if (BowlingGame.sound == 0) return;

		// For example, a call 500 ms after an accepted one is dropped without moving lastPlayTime.
		if (System.currentTimeMillis() - lastPlayTime < 1000) return;
		lastPlayTime = System.currentTimeMillis();

		stopSound();

		if (players[snd] == null) loadSound(snd);

		try {
			players[snd].prefetch();
			players[snd].start();
			currentSound = snd;
		} catch (Exception e) {e.printStackTrace(); }
	}
	
	public static final void stopSound() {
		try {
			// currentSound starts at 0, so before any play this checks the first slot.
			if (players[currentSound] == null) return;
			players[currentSound].stop();
		} catch (Exception e) {e.printStackTrace(); }
	}
	
	public static void vibrate()	{
	// Vibrates for 300 ms only when the vibration setting is nonzero.
	if (BowlingGame.vibration == 0) return;
		try {
			GameMidlet.display.vibrate(300);
		} catch(Exception e) {e.printStackTrace(); }
		
	}
}
