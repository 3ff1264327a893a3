import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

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
		// Exit leaves the MIDlet with no context.
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}

	@Test
	public void aCursorStartsOneRowLowerForEachFlaggedEntryAboveIt() throws Exception {
		start();
		// entries 0 and 1 take two rows each, so a cursor on entry 2 stands on row 4
		SpriteGroup group = new SpriteGroup("/cursor.png", 0, 0, 10, 3, 3, 100, -1, -1, 2,
				new boolean[] { true, true, false }, null);
		Image image = Image.createImage(8, 60);
		group.draw(image.getGraphics());
		int[] pixel = new int[1];
		// Rows are 10 px apart, so row 4 starts at y = 40.
		image.getRGB(pixel, 0, 1, 0, 40, 1, 1);
		// The cursor image must show red at that pixel.
		assertEquals(0xff0000, pixel[0] & 0xffffff);
	}
}
