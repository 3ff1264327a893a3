import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

	private final int tileWidth;

	private final int tileHeight;

	private int columns;

	private int rows;

	/**
	 * Set by hitTest, and reset to -1 by tileIndexAt and the constructor; it holds 15 or 32 after
	 * a hit.
	 */
	public static int hitType;

	Image[] tileImages;

	byte[] tileIndices = null;

	private int scrollX = 0;

	private int scrollY = 0;

	private int viewX;

	private int viewY;

	private int viewWidth;

	private int viewHeight;

	// --------------- Block-Eigenschaften:
	private int solidIds[];

	private int platformIds[];

	private int ladderIds[];

	private int wallIds[];

	private byte[][] polygonXs;

	private byte[][] polygonYs;

	private Image background;

	private int scrollDelta = 0;

	public TileMap(String tileSet, String tileMap, boolean fast, String tilePath,
			int tileOffset, int _viewX, int _viewY, int _viewWidth,
			int _viewHeight, int[] _baseIds, int[] _solidIds, int[] _platformIds,
			int[] _ladderIds, int[] _oneWayIds, int[] _topTiles,
			int[] _wallIds, int[] _leftTiles, int[] _rightTiles,
			int[] _polyIds, byte[][] _polygonXs, byte[][] _polygonYs) {

		TileSet tileSheet = new TileSet();
		// Must run before the image loop below, which calls isSolidTile.
		setBlockers(_baseIds, _solidIds, _platformIds, _ladderIds, _oneWayIds,
				_topTiles, _wallIds, _leftTiles, _rightTiles, _polyIds);
		tileSheet.load(tileSet, tileOffset, fast);
		// Tile size comes from tile 0 of the sheet, and every drawing and lookup step uses this
		// one size.
		tileWidth = tileSheet.getTile(0, 0).getWidth();
		tileHeight = tileSheet.getTile(0, 0).getHeight();
		hitType = -1;
		DataInputStream dataInput = new DataInputStream(getClass()
				.getResourceAsStream(tileMap));
		try {
			// Map layout: two shorts (columns, rows), then columns * rows tile bytes, row by row.
			columns = dataInput.readShort();
			rows = dataInput.readShort();
			tileIndices = new byte[columns * rows];
			dataInput.readFully(tileIndices, 0, columns * rows);
			dataInput.close();
			dataInput = null;
			System.gc();
		} catch (Exception e) {
			try {
				dataInput.close();
				System.gc();
			} catch (Exception ee) {
			}
		}

		// --- Tile-Bild-Feld initialisieren:
		tileImages = new Image[256];
		for (int i = 0; i < columns * rows; i++) {
			int tileByte = tileIndices[i] & 0xFF;
			if (tileImages[tileByte] == null) {
				// Example: byte 0xA3 is tile 3, turned one quarter (0x20 >> 5 = 1) and mirrored,
				// so rotation becomes 0x100.
				int tile = tileByte & 0x1F;
				int rotation = (tileByte & 0x60) << 3;
				if (tilePath != null && isSolidTile(tile)) {
					// Solid tiles use pre-rendered files with suffix = turns, plus 4 if mirrored,
					// so 0xA3 loads "/<tilePath>3_5.png".
					int suffix = ((tileByte & 0x60) >> 5);
					if ((tileByte & 0x80) == 0x80) {
						suffix += 4;
					}
					tileImages[tileByte] = Operation.loadImage("/" + tilePath
							+ tile + "_" + suffix + ".png");

				} else {
					if ((tileByte & 0x80) == 0x80) {
						// 0x2000 marks mirroring in the code passed to the tile sheet, beside the
						// turn count in bits 8-9.
						rotation |= 0x2000;
					}
					tileImages[tileByte] = tileSheet.getTile(tile, rotation);
				}
			}
		}

		this.viewX = _viewX;
		this.viewY = _viewY;
		// The parameters are the right and bottom edges; viewX + viewWidth gives the right edge
		// back.
		this.viewWidth = _viewWidth - viewX;
		this.viewHeight = _viewHeight - viewY;

		// tileImages already holds every image the map uses, so the sheet is no longer needed.
		tileSheet.release();
		this.polygonXs = _polygonXs;
		this.polygonYs = _polygonYs;
	}

	public final void loadBackground(String background) {
		this.background = Operation.loadImage(background);
	}

	public final void drawMap(Graphics g) {

		// Rows start at scrollY and are drawn from viewY downward, while columns start at world x
		// scrollX + viewX.
		int startRow = scrollY / tileHeight;
		int startY = -(scrollY % tileHeight);
		startY += viewY;
		int startCol = (scrollX + viewX) / tileWidth;
		int startX = -((scrollX + viewX) % tileWidth);
		// Java's % keeps the sign, so a negative start gives a positive offset. E.g. scrollX +
		// viewX = -5 with 16-pixel tiles gives column 0 at offset 5, corrected to column -1 at x
		// -11.
		if (startX > 0) {
			startX = startX - tileWidth;
			startCol--;
		}

		int offset = (startRow * columns);
		// The background repeats across the canvas width at y 13; without one the screen is
		// cleared to black.
		if (background != null) {
			for (int i = 0; i <= GameController.getCanvas().getWidth()
					/ background.getWidth(); i++) {
				g.drawImage(background, i * background.getWidth(), 13,
						Graphics.TOP | Graphics.LEFT);
			}
		} else {
			g.setColor(0);
			g.fillRect(0, 0, 176, 220);
		}

		int drawY = startY;
		int endY = viewY + viewHeight;
		int endX = viewX + viewWidth;

		for (int r = startRow; drawY < endY; r++) {
			int drawX = startX;
			for (int c = startCol; drawX < endX; c++) {
				// Cells outside the grid are skipped but still advance drawX, and tile byte 0 is
				// left empty.
				if ((c >= 0) && (r >= 0) && (c < columns) && (r < rows)) {
					int tileIndex = tileIndices[(offset + c)] & 0xFF;

					if (tileIndex != 0) {
						g.drawImage(tileImages[tileIndex], drawX, drawY,
								Graphics.TOP | Graphics.LEFT);
					}
				}
				drawX += tileWidth;
			}

			offset += columns;
			drawY += tileHeight;
		}
	}

	public final void setScroll(int newScrollX, int newScrollY) {

		// scrollDelta sums each x change as old minus new; scrolling from 100 to 96 adds 4.
		if (scrollX != newScrollX)
			scrollDelta += (scrollX - newScrollX);
		scrollX = newScrollX;
		scrollY = newScrollY;

	}

	public final void setScrollY(int newScrollY) {

		scrollY = newScrollY;
	}

	public final int getTypeAt(int posX, int posY) {

		// Checked first because division truncates toward zero, so x = -3 would otherwise map to
		// column 0.
		if ((posX < 0) || (posY < 0)) {
			return -1;
		}

		int tile = tileIndexAt(posX, posY);
		if (tile == -1) {
			return -1;
		}

		// Bits 5-7 become 0-7: bits 0 and 1 hold the quarter turns and bit 2 the mirror, as
		// insidePolygon expects.
		int rotation = tile >> 5;
		tile = tile & 0x1F;
		// A tile with a polygon counts only where the point lies inside it; elsewhere the type is
		// 0.
		if ((polygonXs != null) && (polygonXs[tile] != null)) {
			if (!insidePolygon(posX % tileWidth, posY % tileWidth,
					polygonXs[tile], polygonYs[tile], rotation))
				return 0;
		}

		return tile;
	}

	public final int getTileWidth() {

		return tileWidth;
	}

	public final int getColumns() {

		return columns;
	}

	public final int getRows() {

		return rows;
	}

	public final int getScrollX() {

		return scrollX;
	}

	public final int getScrollY() {

		return scrollY;
	}

	public final void setBlockers(int[] _baseBlockers, int[] _solidBlockers,
			int[] _platformBlockers, int[] _ladderBlockers, int[] _oneWayBlockers,
			int[] _topBlockers, int[] _wallBlockers, int[] _leftBlockers,
			int[] _rightBlockers, int[] _polyBlockers) {

		// Only these four lists are kept; the other arguments are not stored.
		solidIds = _solidBlockers;
		platformIds = _platformBlockers;
		ladderIds = _ladderBlockers;
		wallIds = _wallBlockers;
	}

	private boolean containsTile(int[] tileIds, int tile) {

		// Ids are compared on their low 5 bits, so every turned or mirrored variant of a tile
		// matches.
		if ((tileIds == null) || (tile == -1)) {
			return false;
		}

		tile = tile & 0x1F;
		for (int i = 0; i < tileIds.length; i++) {
			if (tile == tileIds[i]) {
				return true;
			}
		}

		return false;
	}

	public final boolean isSolidTile(int tile) {

		return containsTile(solidIds, tile);
	}

	public final boolean isPlatformTile(int tile) {

		return containsTile(platformIds, tile);
	}

	public final boolean isLadderTile(int tile) {

		return containsTile(ladderIds, tile);
	}

	public final boolean isWallTile(int tile) {

		return containsTile(wallIds, tile);
	}

	public final boolean hitTest(int x, int y) {
		int left;
		int right;
		int top;
		int bottom;

		// Object bounds use the extents of the sprite's current frame around (state[2], state[3] +
		// 1); the x bounds are exclusive and the y bounds inclusive.
		for (int i = 0; i < GameController.enemyCount; i++) {
			if (GameController.enemies[i] == null)
				continue;
			if (GameController.enemies[i].state[0] == 15) {
				AnimSprite animSprite = GameController.enemies[i].getSprite();
				int doorX = GameController.enemies[i].state[2];
				int doorY = GameController.enemies[i].state[3] + 1;
				right = doorX + animSprite.getRightExtent(animSprite.getFrame());
				left = doorX
						- animSprite.getLeftExtent(animSprite.getFrame());
				top = doorY - animSprite.getTopExtent(animSprite.getFrame());
				bottom = doorY
						+ animSprite.getBottomExtent(animSprite.getFrame());

				if ((x > left) && (x < right) && y >= top && y <= bottom) {
					hitType = GameController.enemies[i].state[0];
					return true;
				}
			}
		}
		// Then the checkpoint sprite is tested, using the extents of frame 0 around its position;
		// a hit reports type 32.
		right = GameLevel.checkpointSprite.getX()
				+ GameLevel.checkpointSprite.getRightExtent(0);
		left = GameLevel.checkpointSprite.getX()
				- GameLevel.checkpointSprite.getLeftExtent(0);
		top = GameLevel.checkpointSprite.getY()
				- GameLevel.checkpointSprite.getTopExtent(0);
		bottom = GameLevel.checkpointSprite.getY()
				+ GameLevel.checkpointSprite.getBottomExtent(0);

		if ((x > left) && (x < right) && y >= top && y <= bottom) {
			hitType = 32;
			return true;
		}

		return false;
	}

	public final int tileIndexAt(int worldX, int worldY) {
		// Reset first, so afterwards hitType tells whether this lookup hit an object.
		hitType = -1;
		if (((worldX / tileWidth) < 0) || ((worldY / tileHeight) < 0)
				|| ((worldX / tileWidth) >= columns)
				|| ((worldY / tileHeight) >= rows)) {
			return -1;
		} else if (hitTest(worldX, worldY)) {
			// objects hit by hitTest stand in for fixed tile types
			switch (hitType) {
			case 15:
				return GameController.doorTile;
			case 32:
				return GameController.limiterTile;
			}
		}

		// Row-major: e.g. with 16x16 tiles and 20 columns, point (40, 70) reads index 4 * 20 + 2 =
		// 82.
		return tileIndices[(((worldY / tileHeight) * columns) + (worldX / tileWidth))] & 0xFF;
	}

	private boolean insidePolygon(int uv, int vv, byte[] polygonU,
			byte[] polygonV, int rotation) {
		// undo the tile's rotation/mirroring, then test the point against
		// every edge of the polygon
		int i;
		int cnt = 0;

		// A half turn is undone by flipping v and toggling the u flip. Without mirroring both axes
		// flip; with mirroring only v flips. An odd quarter turn then swaps the axes.
		if ((rotation & 0x02) != 0) {
			vv = tileWidth - vv - 1;
			rotation ^= 0x04;
		}

		if ((rotation & 0x04) != 0) {
			uv = tileWidth - uv - 1;
		}
		if ((rotation & 0x01) != 0) {
			int tmp = uv;
			uv = tileWidth - vv - 1;
			vv = tmp;
		}

		// Counts the edges that have the point on their non-positive side, edge included. The
		// point is inside only when every edge agrees, which fits convex polygons wound one way.
		for (i = 0; i < polygonU.length; i++) {
			int j = ((i < (polygonU.length - 1)) ? (i + 1) : 0);
			cnt += ((vv - polygonV[i]) * (polygonU[j] - polygonU[i]) - (uv - polygonU[i])
					* (polygonV[j] - polygonV[i])) <= 0 ? 1 : 0;
		}
		if (cnt == polygonU.length)
			return true;
		else
			return false;
	}

	/**
	 * drawMap reads tileImages, so call this only once the map will no longer be drawn.
	 */
	public final void release() {
		if (tileImages != null)
			for (int i = 0; i < tileImages.length; i++)
				tileImages[i] = null;
		tileImages = null;
		background = null;
	}

}
