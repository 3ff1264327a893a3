/*
 * Full-screen canvas that hands painting to the app and turns key events into two bit masks that
 * game code polls. keyPressed sets a held bit, and sets a pressed bit only when that key was not
 * already held; keyReleased clears the held bit. consumePressed hands out the pressed bits and
 * clears them, so each press is reported once. Game actions use bit 1 << action, digits, star and
 * pound use bit keyCode - KEY_NUM0 + 16, and the two soft keys use bits 29 and 30.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
    private Operation app;
    private int heldMask = 0;
    private int pressedMask = 0;

    public GameCanvas(Operation app) {
        setFullScreenMode(true);
        this.app = app;
    }

    public final void paint(Graphics g) {
        app.render(g);
    }

    /**
     * Clears both masks so keys still down when the canvas was hidden are not left held after it
     * returns.
     */
    protected final void hideNotify() {
        pressedMask = 0;
        heldMask = 0;
    }

    protected final void showNotify() {
    }

    protected final void keyPressed(int keyCode) {
        int gameAction = 0;
        boolean suppressKeys = false;

        // keys are ignored while the game is in one of these states
        if (GameController.getState() == 5
                || GameController.getState() == 6
                || GameController.getState() == 7
                || GameController.getState() == 9
                || GameController.getState() == 5123)
        {
        	suppressKeys = true;
        }

        if (!suppressKeys) {
            // -6 / -7: left / right soft key
            if (keyCode == -6 || keyCode == -7) {
                int softkeyMask = keyCode == -6 ? 0x20000000 : 0x40000000;
                pressedMask |= softkeyMask & ~heldMask;
                heldMask |= softkeyMask;
            } else {
                gameAction = getGameAction(keyCode);
            }

            // Star, pound, 1, 3 and 9 fall through to the digit branch even when the device maps
            // them to a game action; e.g. KEY_NUM9 (57) sets bit 57 - 48 + 16 = 25, and KEY_STAR
            // (42) sets bit 10.
            if (gameAction != 0 && keyCode != Canvas.KEY_POUND && keyCode != Canvas.KEY_STAR
                    && keyCode != Canvas.KEY_NUM9 && keyCode != Canvas.KEY_NUM1
                    && keyCode != Canvas.KEY_NUM3) {
                pressedMask |= 1 << gameAction & ~heldMask;
                heldMask |= 1 << gameAction;
            } else if ((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) || keyCode == Canvas.KEY_POUND
                    || keyCode == Canvas.KEY_STAR) {
                pressedMask |= 1 << keyCode - Canvas.KEY_NUM0 + 16 & ~heldMask;
                heldMask |= 1 << keyCode - Canvas.KEY_NUM0 + 16;
            }

            app.handleKey(keyCode, gameAction);
        }
    }

    protected final void keyReleased(int keyCode) {
        // A release always clears the held bit, even in a blocked state, so that the key's next
        // press is reported.
        int gameAction = 0;
        if (keyCode == -6 || keyCode == -7) {
            int softkeyMask = keyCode == -6 ? 0x20000000 : 0x40000000;
            heldMask &= ~softkeyMask;
        } else {
            gameAction = getGameAction(keyCode);
        }

        if (gameAction != 0 && keyCode != Canvas.KEY_POUND && keyCode != Canvas.KEY_STAR
                && keyCode != Canvas.KEY_NUM9 && keyCode != Canvas.KEY_NUM1
                && keyCode != Canvas.KEY_NUM3) {
            heldMask &= ~(1 << gameAction);
        }

        if ((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) || keyCode == Canvas.KEY_POUND
                || keyCode == Canvas.KEY_STAR) {
            // Unlike keyPressed, this clears both the action bit and the digit bit, which covers
            // whichever one the press set.
            heldMask &= ~(1 << keyCode - Canvas.KEY_NUM0 + 16);
        }
    }

    public final int getHeldMask() {
        return heldMask;
    }

    public final int consumePressed() {
        int value = pressedMask;
        // Clears only the bits just read, so a bit set after the read survives until the next
        // call.
        pressedMask &= ~value;
        return value;
    }
}
