/*
 * Vertical menu cursor: an image drawn beside the selected entry and moved by up/down input.
 * Confirm and soft-key input become a state value that the owner reads through getState. Entries
 * flagged in flags take two rows, so drawOffset counts rows rather than entries. Child elements
 * get the same input and are drawn under the cursor.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteGroup extends Element {

	private Image image;
	private int count;
	private Element[] children;

	private int selection;
	private int drawOffset;
	private int baseValue;
	private int x, y;
	private int spacing;
	private int limit;
	private int state = 0;
	private int leftState;
	private int rightState;
	private int upState;
	private int downState;
	private boolean[] flags;

	public SpriteGroup(String path, int x, int y, int spacing, int count,
			int limit, int baseValue, int leftState, int rightState, int selection,
			boolean[] flags, Element[] children) {
		image = Operation.loadImage(path);
		this.x = x;
		this.y = y;
		this.spacing = spacing;
		this.count = count;
		this.baseValue = baseValue;
		this.selection = selection;
		this.children = children;
		this.limit = limit;
		// The left and right states also serve for the LEFT and RIGHT game actions, so those keys
		// act like the soft keys.
		this.upState = leftState;
		this.leftState = leftState;
		this.downState = rightState;
		this.rightState = rightState;
		this.flags = flags;
		// Counts the rows above the selection; e.g. selection 2 with flags {true, false} gives 2 +
		// 1 = 3.
		this.drawOffset = selection;
		for (int i = 0; i < selection; i++) {
			if (this.flags[i])
				drawOffset++;
		}
	}

	public final int getState() {
		return state;
	}

	// input bits: 1 << game action, 0x20000000 / 0x40000000 for the soft keys
	public final void onInput(int input, int held) {
		// Bit 1 moves the selection up and bit 6 down, clamped to 0 and count - 1.
		if (((input & (1 << 1)) != 0) && selection > 0) {
			--selection;
			if (flags[selection])
				drawOffset -= 2;
			else
				drawOffset--;
		} else if (((input & (1 << 6)) != 0) && selection < count - 1) {
			selection++;

			if (flags[selection - 1])
				drawOffset += 2;
			else
				drawOffset++;
		} else if (((selection < limit)
				&& (((input & (1 << 8)) != 0) || (((input & 0x20000000) != 0) && leftState == -1)
						|| ((input & (1 << 2)) != 0) && upState == -1 || (((input & 0x40000000) != 0) && rightState == -1)))
				|| (((input & (1 << 5)) != 0) && downState == -1)) {
			// A state of -1 turns that key into a confirm key. FIRE and the other -1 keys confirm
			// only while selection < limit, but the RIGHT check sits outside that bound. E.g. with
			// baseValue 10 and selection 2, FIRE gives 12 and the left soft key gives 8.
			if ((((input & 0x20000000) != 0) && leftState == -1)
					|| ((input & (1 << 2)) != 0) && upState == -1) {
				// Left soft key or bit 2 yields baseValue - selection; the other confirming keys yield
				// baseValue + selection.
				state = baseValue - selection;
			} else
				state = baseValue + selection;
		} else if (((input & 0x20000000) != 0) && leftState != -1)
			state = leftState;
		else if (((input & (1 << 2)) != 0) && upState != -1)
			state = upState;
		else if (((input & 0x40000000) != 0) && rightState != -1)
			state = rightState;
		else if (((input & (1 << 5)) != 0) && downState != -1)
			state = downState;

		if (children != null)
			for (int i = 0; i < children.length; i++) {
				if (children[i] != null)
					children[i].onInput(input, held);
			}
	}

	public final void draw(Graphics g) {
		if (children != null)
			for (int i = 0; i < children.length; i++) {
				if (children[i] != null)
					children[i].draw(g);
			}
		// Children are drawn first, so the cursor appears over them.
		g.drawImage(image, x, y + (drawOffset * spacing), Graphics.TOP
				| Graphics.LEFT);
	}

	public final void release() {
		if (children != null)
			for (int i = 0; i < children.length; i++) {
				if (children[i] != null) {
					// Slots are nulled after release, so a second call skips them.
					children[i].release();
					children[i] = null;
				}
			}
	}

}
