/*
 * Loads sprite files through the harness's started game and checks three things: frame stepping in
 * a sequence, how mirroring swaps the box extents, and how hidden sprites and box overlap decide
 * collisions.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class AnimSpriteTest extends GameHarness {

	@BeforeClass
	public static void setUp() throws Exception {
		start();
	}

	@Test
	public void sequencesStepAndWrap() {
		AnimSprite soldier = new AnimSprite("/enemy_soldier.spr");
		soldier.setFrame(3);
		assertEquals(3, soldier.getFrame());
		// setSequence resets the index to 0, so the frame is 2. Two steps reach index 2, frame 4.
		// A third step wraps by modulo to index 0, frame 2.
		soldier.setSequence(new int[] { 2, 3, 4 });
		assertEquals(2, soldier.getFrame());
		soldier.nextFrame();
		soldier.nextFrame();
		assertEquals(4, soldier.getFrame());
		soldier.nextFrame();
		assertEquals(2, soldier.getFrame());
		AnimSprite arm = new AnimSprite("/main_arm.spr");
		arm.setAnimation(3);
		assertEquals(3, arm.getFrame());
	}

	@Test
	public void mirroringSwapsTheSidesButNotTheFront() {
		AnimSprite player = new AnimSprite("/main_basic.spr");
		player.setRefPixel(10, 49);
		int right = player.getRightExtent(3);
		int left = player.getLeftExtent(3);
		assertEquals(right, player.getFrontExtent(3));
		// Mirroring swaps the left and right extents. The front extent never reads the mirror
		// flag, so it keeps its value.
		player.setTransform(4);
		assertEquals(right, player.getLeftExtent(3));
		assertEquals(left, player.getRightExtent(3));
		assertEquals(right, player.getFrontExtent(3));
	}

	@Test
	public void collisionUsesTheFrameBoxesAndHiddenSprites() {
		AnimSprite a = new AnimSprite("/mine.spr");
		AnimSprite b = new AnimSprite("/mine.spr");
		a.setPosition(0, 0);
		b.setPosition(11, 5);
		assertTrue(a.collidesWith(b));
		// Both mines have their reference pixel at 0, 0, and the overlap tests are strict.
		// Colliding at 11 but not at 12 means the frame box is 12 pixels wide.
		b.setPosition(12, 0);
		assertFalse(a.collidesWith(b));
		b.setPosition(5, 0);
		b.setHidden(true);
		assertTrue(b.isHidden());
		assertFalse(a.collidesWith(b));
	}
}
