/*
 * Image element drawn at a stored top-left position, while drawAt draws at a caller-given point
 * and anchor. The image comes from Operation's shared cache, so sprites made from the same path
 * share one Image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSprite extends Element {

    private Image image;
    private int x;
    private int y;

    public ImageSprite() {
    }

    public ImageSprite(String path, int x, int y) {
        image = Operation.loadImage(path);
        this.x = x;
        this.y = y;
    }

    public final void setX(int x) {
        this.x = x;
    }

    public final void setY(int y) {
        this.y = y;
    }

    public final int getX() {
        return x;
    }

    public final int getWidth() {
        return image.getWidth();
    }

    public final int getHeight() {
        return image.getHeight();
    }

    public final void draw(Graphics g) {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawAt(Graphics g, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }

}
