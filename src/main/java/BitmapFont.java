import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BitmapFont {

    /**
     * MIDP2.0抽象类,图形
     */
    Graphics graphics;

    /**
     * 设置画笔
     *
     * @param graphics 画笔
     */
    protected BitmapFont(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * 绘制图像区域
     *
     * @param tiles   位图
     * @param index1  第一个索引
     * @param index2  第二个索引
     * @param index3  第三个索引
     * @param index4  第四个索引
     * @param index5  第五个索引
     * @param index6  第六个索引
     * @param index7  第七个索引
     * @param index8  第八个索引
     */
    public abstract void drawRegion(Image tiles, int index1, int index2, int index3, int index4, int index5, int index6, int index7, int index8);

    /**
     * 绘制图像
     *
     * @param tiles 位图
     * @param x     坐标
     * @param y     坐标
     * @param index 索引
     * @param flags 标志
     */
    public abstract void drawTile(Image tiles, int x, int y, int index, int flags);

    /**
     * 画字体
     *
     * @param tiles      位图
     * @param text       要绘制的文本
     * @param charset    字库字符串
     * @param x          坐标
     * @param y          坐标
     * @param tileWidth  字符宽度
     * @param tileHeight 字符高度
     * @param anchor     未使用
     * @param color      未使用
     * @param flags      未使用
     */
    public final void drawText(Image tiles, String text, String charset, int x, int y, int tileWidth, int tileHeight, int anchor, int color, int flags) {
        // TOP|LEFT gives zero offsets, so x and y stay as given; the anchor argument is not used.
        int offsets = this.computeAnchor(Graphics.TOP | Graphics.LEFT, 0, text.length() * tileWidth + 1, tileHeight);
        x -= offsets >> 16;
        y -= (offsets & 0xFFFF);
        // Each character advances tileWidth plus one pixel of gap, even when it is not in the
        // charset.
        for (int charIndex = 0; charIndex < text.length(); ++charIndex, x += tileWidth + 1) {
            int index = charset.indexOf(text.charAt(charIndex));
            if (index != -1) {
                // Glyphs sit in one row in charset order, e.g. index 3 with tileWidth 8 reads from
                // source x 24.
                this.drawRegion(tiles, index * tileWidth, 0, tileWidth, tileHeight, 0, x, y, 0);
            }
        }
    }

    /**
     * 计算锚点偏移
     *
     * @param x     锚点标志
     * @param y     变换标志（第4位交换宽高）
     * @param z     宽度
     * @param group 高度
     * @return 高16位为横向偏移，低16位为纵向偏移
     */
    public static int computeAnchor(int x, int y, int z, int group) {
        int x1 = 0;
        int y1 = 0;
        // Bit 4 is set in every 90 and 270 degree Sprite transform, which swap width and height.
        if ((y & 4) != 0) {
            int temp = z;
            z = group;
            group = temp;
        }
        // Graphics.BASELINE (64) is rejected.
        if ((x & 64) != 0) {
            throw new IllegalArgumentException();
        }
        if ((x & 1) != 0) {
            x1 = z >> 1;
        } else if ((x & 8) != 0) {
            x1 = z;
        }
        if ((x & 2) != 0) {
            y1 = group >> 1;
        } else if ((x & 32) != 0) {
            y1 = group;
        }
        // Example: width 20 with HCENTER gives 10 << 16. Each half holds 0 to 65535; negative or
        // larger values spill into the other half.
        return x1 << 16 | y1;
    }
}
