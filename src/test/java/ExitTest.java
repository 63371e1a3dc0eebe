/*
 * One UP from the start item, 1, wraps to the last main item, whose fire calls GameView.stop and
 * ends the MIDlet.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void exitEndsTheMidlet() throws Exception {
		Phone.start();
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
		Phone.press(Phone.UP);
		GameView.instance.keyPressed(Phone.FIRE);
		Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet));
		assertTrue(GameView.stopped);
	}
}
