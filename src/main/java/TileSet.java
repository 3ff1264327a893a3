import javax.microedition.lcdui.Image;

/**
 * Square tiles cut from one sheet image laid out left to right; the sheet's height is the tile
 * size. Tile id i is the sheet's cell tileOffset + i.
 */
public final class TileSet {

	private Image sheet;
	private int size;
	private int tileOffset;
	private Image[] plain;

	/**
	 * fast cuts every unrotated tile once here, so later requests for them cost nothing.
	 */
	public final void load(String path, int tileOffset, boolean fast) {
		sheet = Operation.loadImage(path);
		size = sheet.getHeight();
		this.tileOffset = tileOffset;
		// Tiles after the offset: a 240 by 24 sheet with offset 2 holds 8 tiles.
		plain = new Image[sheet.getWidth() / size - tileOffset];
		if (fast) {
			for (int i = 0; i < plain.length; i++) {
				getTile(i, 0);
			}
		}
	}

	/** rot: bits 8-9 the quarter turns, 0x2000 the mirror, as ImageTransform.rotateImage reads. */
	public final Image getTile(int id, int rot) {
		// id must be below the tile count set by load.
		if (rot == 0 && plain[id] != null) {
			return plain[id];
		}
		Image tile = ImageTransform.rotateImage(sheet, (tileOffset + id) * size, 0, size, size,
				rot);
		// Only unrotated tiles are cached; each rotated one is rebuilt on every call.
		if (rot == 0) {
			plain[id] = tile;
		}
		return tile;
	}

	public final void release() {
		sheet = null;
		plain = null;
	}
}
