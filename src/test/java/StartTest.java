import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest extends GameHarness {

	@Test
	public void startShowsTheMenuAndExitEndsTheMidlet() throws Exception {
		start();
		assertEquals(GameController.MENU, GameController.getState());
		assertNotNull(MIDletBridge.getMIDletContext(midlet));
		// without a save the menu has six entries: Exit is the last
		for (int i = 0; i < 5; i++) {
			tap(key(Canvas.DOWN));
		}
		assertEquals(GameController.MENU, GameController.getState());
		tap(key(Canvas.FIRE));
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}
}
