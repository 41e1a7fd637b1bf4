/*
 * Draws image regions through the inherited Graphics, shifting the target point by an offset that
 * computeAnchor derives from pivot, flags and size, then drawing top-left aligned.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteRenderer extends BitmapFont {
    private SpriteRenderer(Graphics graphics) {
        super(graphics);
    }

    /**
     * The constructor is private, so instances come only from this factory.
     */
    public static SpriteRenderer create(Graphics graphics) {
        return new SpriteRenderer(graphics);
    }

    public final void drawRegion(Image image, int srcX, int srcY, int width, int height, int flags, int x, int y, int pivot) {
        // The anchor packs the x offset in the high 16 bits and the y offset in the low 16 bits
        int anchor = computeAnchor(pivot, flags, width, height);
        // The high half is read unsigned (0 to 65535) and the low half as a signed short, so only
        // the y offset can come out negative.
        int drawX = (anchor >> 16) & 0xFFFF;
        int drawY = (short) anchor;
        this.graphics.drawRegion(image, srcX, srcY, width, height, flags, x - drawX, y - drawY, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawTile(Image image, int x, int y, int w, int h) {
        // Draws the whole image untransformed with pivot 0, so its top-left corner sits at x and
        // y.
        this.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 0, x, y, 0);
    }
}
