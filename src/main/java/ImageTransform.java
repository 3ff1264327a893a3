/*
 * Cuts a region from an image with a flip or turn taken from a packed rotation code.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageTransform {

	private static int[] rotationTable = { Sprite.TRANS_NONE,
			Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90,
			Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90,
			Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270,
			Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270,
			Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90,
			Sprite.TRANS_ROT180, Sprite.TRANS_ROT270,
			Sprite.TRANS_NONE, Sprite.TRANS_ROT90 };

	public static final Image rotateImage(Image image, int x, int y, int width,
			int height, int rotation) {
		// The index is bits 8-11 plus bits 12-15 moved down to start at bit 1; e.g. 0x2100 gives 1
		// | 4 = 5, which is TRANS_MIRROR_ROT90.
		return Image.createImage(image, x, y, width, height,
				rotationTable[((rotation & 0xF00) >> 8)
						| ((rotation & 0xF000) >> 11)]);
	}

}
