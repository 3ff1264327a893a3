import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Animated sprite: frames are cells of one image laid out left to right, each with a box given
 * from the cell's top left. A .spr file and a sprite bundle entry share one format:
 * short cell width, short cell height, byte frame count, per frame bytes x, y, width, height of
 * its box, byte sequence count, per sequence a byte length and its frame bytes, int image length
 * and the PNG bytes. Positions are screen coordinates of the reference pixel.
 */
public final class AnimSprite extends Element {

	private Image image;
	private int cellWidth;
	private int cellHeight;
	private byte[][] boxes;
	private int[][] sequences;

	private int[] sequence;
	private int index;
	private boolean mirrored;
	private boolean hidden;
	private int refX;
	private int refY;
	private int x;
	private int y;

	/**
	 * Shares the image, boxes and sequence arrays with the cached data from Operation.getData, so
	 * changing one of those arrays changes them for every sprite built from that path.
	 */
	public AnimSprite(String path) {
		AnimSprite data = Operation.getData(path);
		if (data == null) {
			DataInputStream in = new DataInputStream(getClass()
					.getResourceAsStream(path));
			try {
				data = new AnimSprite(in);
				in.close();
			} catch (IOException e) {
				// A read failure becomes an IllegalArgumentException that names the path.
				throw new IllegalArgumentException(path);
			}
		}
		image = data.image;
		cellWidth = data.cellWidth;
		cellHeight = data.cellHeight;
		boxes = data.boxes;
		sequences = data.sequences;
		sequence = sequences[0];
	}

	public AnimSprite(DataInputStream in) throws IOException {
		cellWidth = in.readShort();
		cellHeight = in.readShort();
		// The frame count is an unsigned byte, so there are at most 255 frames. Box values are
		// signed bytes, so each must lie in -128..127.
		boxes = new byte[in.readUnsignedByte()][4];
		for (int i = 0; i < boxes.length; i++) {
			in.readFully(boxes[i]);
		}
		// Sequence 0 is every frame in order; the file's sequences follow from index 1.
		sequences = new int[in.readUnsignedByte() + 1][];
		sequences[0] = new int[boxes.length];
		for (int i = 0; i < boxes.length; i++) {
			sequences[0][i] = i;
		}
		for (int s = 1; s < sequences.length; s++) {
			sequences[s] = new int[in.readUnsignedByte()];
			for (int i = 0; i < sequences[s].length; i++) {
				sequences[s][i] = in.readUnsignedByte();
			}
		}
		byte[] png = new byte[in.readInt()];
		in.readFully(png);
		image = Image.createImage(png, 0, png.length);
		sequence = sequences[0];
	}

	/**
	 * i indexes the current sequence, not the image, so it must be below that sequence's length
	 * for getFrame to work.
	 */
	public final void setFrame(int i) {
		index = i;
	}

	/** The image frame shown now. */
	public final int getFrame() {
		return sequence[index];
	}

	public final void nextFrame() {
		// Wraps to the first entry: with a sequence of length 3, index 2 steps to 0.
		index = (index + 1) % sequence.length;
	}

	public final void resetFrame() {
		index = 0;
	}

	/**
	 * The array is kept, not copied, and the index restarts at its first entry.
	 */
	public final void setSequence(int[] frames) {
		sequence = frames;
		index = 0;
	}

	public final int[] getFrames() {
		return sequence;
	}

	/** The file's n-th sequence. */
	public final void setAnimation(int n) {
		// n + 1 skips slot 0, which holds the built-in all-frames sequence, so n = 0 is the file's
		// first sequence.
		setSequence(sequences[n + 1]);
	}

	/** 4 mirrors the sprite horizontally about its reference pixel, 0 shows it as drawn. */
	public final void setTransform(int transform) {
		mirrored = transform == 4;
	}

	public final void setRefPixel(int x, int y) {
		refX = x;
		refY = y;
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final int getX() {
		return x;
	}

	public final int getY() {
		return y;
	}

	public final int getWidth() {
		return cellWidth;
	}

	public final int getHeight() {
		return cellHeight;
	}

	public final int getFrameWidth(int f) {
		return boxes[f][2];
	}

	public final int getFrameHeight(int f) {
		return boxes[f][3];
	}

	public final int getLeftExtent(int f) {
		// Mirroring swaps the sides. With refX 10 and a box at x 2, width 12: left is 8 and right
		// is 4; mirrored, left is 4 and right is 8.
		return mirrored ? getFrontExtent(f) : refX - boxes[f][0];
	}

	public final int getRightExtent(int f) {
		return mirrored ? refX - boxes[f][0] : getFrontExtent(f);
	}

	public final int getTopExtent(int f) {
		return refY - boxes[f][1];
	}

	public final int getBottomExtent(int f) {
		// With a box at y 0, height 50 and refY 49, the bottom extent is 1.
		return boxes[f][1] + boxes[f][3] - refY;
	}

	/** Extent toward the facing side: the right one, or the left one when mirrored. */
	public final int getFrontExtent(int f) {
		return boxes[f][0] + boxes[f][2] - refX;
	}

	public final boolean collidesWith(AnimSprite other) {
		if (hidden || other.hidden) {
			return false;
		}
		int f = getFrame();
		int g = other.getFrame();
		// The comparisons are strict, so boxes that only meet at an edge do not collide.
		return x - getLeftExtent(f) < other.x + other.getRightExtent(g)
				&& other.x - other.getLeftExtent(g) < x + getRightExtent(f)
				&& y - getTopExtent(f) < other.y + other.getBottomExtent(g)
				&& other.y - other.getTopExtent(g) < y + getBottomExtent(f);
	}

	/** true hides the sprite: it is no longer drawn and collides with nothing. */
	public final void setHidden(boolean hide) {
		hidden = hide;
	}

	public final boolean isHidden() {
		return hidden;
	}

	public final void draw(Graphics g) {
		draw(g, x, y);
	}

	/** Draws the current frame with its reference pixel at the given point. */
	public final void draw(Graphics g, int px, int py) {
		if (hidden) {
			return;
		}
		// Mirroring flips the cell, so the reference column moves from refX to cellWidth - 1 -
		// refX. With cellWidth 24 and refX 10, left is px - 13.
		int left = mirrored ? px - (cellWidth - 1 - refX) : px - refX;
		// Frame f is the cell starting at x = f * cellWidth on the image's top row.
		g.drawRegion(image, getFrame() * cellWidth, 0, cellWidth, cellHeight,
				mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, left, py - refY,
				Graphics.TOP | Graphics.LEFT);
	}
}
