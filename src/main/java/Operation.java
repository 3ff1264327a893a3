/*
 * MIDlet that owns the canvas and the game controller and keeps static caches of images and
 * AnimSprite data, which the rest of the game loads by resource path. startApp builds the
 * controller only on first launch and later just re-shows the canvas. Key and paint events from
 * the canvas reach the controller through handleKey and render. The bundle loaders read resources
 * through the static game field, so they need startApp to have run.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Operation extends MIDlet {

	private GameCanvas canvas = new GameCanvas(this);
	public static GameController game = null;
	private static Hashtable imageCache = new Hashtable();
	private static Hashtable dataCache = new Hashtable();
	private static Hashtable textCache = new Hashtable();
	private static Hashtable objectCache = new Hashtable();
	private static String currentPath = "";

	static {
		new Random();
	}

	public Operation() {
		SettingsStore.isSoundOn();
		SettingsStore.isTutorialOn();
	}

	protected final void startApp() throws MIDletStateChangeException {
		if (Display.getDisplay(this).getCurrent() == null) {
			game = new GameController(this, canvas);
			Display.getDisplay(this).setCurrent(canvas);
			game.startThread();
		} else {
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	protected final void pauseApp() {
		if (game != null)
			GameController.setBusy();
	}

	protected final void destroyApp(boolean unconditional) {
		canvas = null;
		if (game != null)
			game.unloadParts(true, false, true, true, true, true);
		if (imageCache != null)
			imageCache.clear();
		if (dataCache != null)
			dataCache.clear();
		if (textCache != null)
			textCache.clear();
		if (objectCache != null)
			objectCache.clear();
		System.gc();
	}

	public final void setDisplay(Displayable e) {
		Display.getDisplay(this).setCurrent(e);
	}

	public final void handleKey(int keyCode, int gameAction) {
		if (game != null)
			game.handleKey(keyCode, gameAction);
	}

	public final void quit() {
		destroyApp(false);
		notifyDestroyed();
	}

	public final void render(Graphics g) {
		if (game != null)
			game.paint(g);
	}

	/**
	 * A failed load returns null and is not cached, so a later call tries the file again.
	 */
	public static final Image loadImage(String path) {

		Image img = null;
		img = (Image) imageCache.get(path);

		if (img == null)
			try {
				img = Image.createImage(path);
				cacheImage(path, img);
			} catch (IOException e) {
			}
		return img;
	}

	public static final void cacheImage(String path, Image image) {
		imageCache.put(path, image);
	}

	/**
	 * Bundle layout: an unsigned-short entry count and an unsigned-short maximum image size, then
	 * for each entry a UTF key, an unsigned-short length and the image bytes. One buffer of the
	 * maximum size is reused for every entry, so no length may exceed it. Repeating the last
	 * bundle's path is a no-op, and currentPath is set even when reading fails.
	 */
	public static final void loadImageBundle(String path) {
		if (currentPath.equals(path))
			return;
		System.gc();
		sleep(100);
		DataInputStream dataInput = new DataInputStream(game.getClass()
				.getResourceAsStream(path));
		try {
			int count = dataInput.readUnsignedShort();
			int maxLength = dataInput.readUnsignedShort();
			byte[] imgArray = new byte[maxLength];
			for (int i = 0; i < count; i++) {
				String key = dataInput.readUTF();
				int len = dataInput.readUnsignedShort();
				dataInput.readFully(imgArray, 0, len);
				cacheImage(key, Image.createImage(imgArray, 0, len));
			}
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
		currentPath = path;
	}

	public static final void clearImages() {
		imageCache.clear();
		// Resetting the path lets the same bundle load again after the cache is emptied.
		currentPath = "";
	}

	/**
	 * Layout: a signed-short count, then for each entry a UTF key and an AnimSprite read from the
	 * same stream, so each AnimSprite must consume exactly its own bytes.
	 */
	public static final void loadDataBundle(String path) {
		DataInputStream dataInput = new DataInputStream(game.getClass()
				.getResourceAsStream(path));
		System.gc();
		sleep(100);
		try {
			int count = dataInput.readShort();
			for (int i = 0; i < count; i++) {
				cacheData(dataInput.readUTF(), new AnimSprite(dataInput));
			}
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
	}

	public static final void cacheData(String path, AnimSprite data) {
		dataCache.put(path, data);
	}

	public static final AnimSprite getData(String path) {
		return ((AnimSprite) dataCache.get(path));
	}

	public static final void clearData() {
		dataCache.clear();
	}

	public static final void sleep(int delay) {
		try {
			if (delay > 0)
				Thread.sleep(delay);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Big-endian: 0x01020304 gives {1, 2, 3, 4}, and bytesToInt reverses it.
	 */
	public static final byte[] intToBytes(int v) {
		byte[] writeBuffer = new byte[4];
		writeBuffer[0] = (byte) ((v >>> 24) & 0xFF);
		writeBuffer[1] = (byte) ((v >>> 16) & 0xFF);
		writeBuffer[2] = (byte) ((v >>> 8) & 0xFF);
		writeBuffer[3] = (byte) ((v >>> 0) & 0xFF);
		return writeBuffer;
	}

	public static final int bytesToInt(byte[] b) {
		// Masking with 0xFF undoes the byte's sign extension, so {0, 0, 0, -1} gives 255, not -1.
		return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16)
				| ((b[2] & 0xFF) << 8) | ((b[3] & 0xFF));
	}
}
