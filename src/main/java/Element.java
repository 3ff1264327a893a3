/*
 * Base for screen elements: input, drawing, state and release hooks default to no-ops.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Element {

	public void onInput(int pressed, int held) {
	}

	public void draw(Graphics g) {
	}

	public int getState() {
		return 0;
	}

	public void release() {
	}

}
