/*
 * Starts the game, moves the main menu cursor up to item 5 and presses FIRE, then checks that the
 * MIDlet is destroyed and its canvas field cleared.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

/** Job 20: the menu's exit ends the MIDlet. */
public class ExitTest extends GameHarness {

	@Test
	public void exitEndsTheMidlet() {
		start();
		cursorTo(5, up);
		menuKey(fire, "the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != game);
		assertNull(game.canvas);
		assertNotSame(game, MIDletBridge.getCurrentMIDlet());
	}
}
