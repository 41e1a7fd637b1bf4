/*
 * Holds the menu labels and the highlighted index. GameCanvas forwards keys to keyPressed, acts on
 * any index it returns and calls paint. show publishes this instance through the static
 * GameCanvas.menu that both of them read.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 菜单：画在游戏画布上，上下选择，确认后由画布执行
 */
public final class MenuScreen {

    private String[] items;
    public int index = 0;

    public final void setItems(String[] items) {
        this.items = items;
        this.index = 0;
    }

    public final void show() {
        GameCanvas.menu = this;
    }

    /**
     * 按键：移动光标，选中时返回菜单项序号，否则返回 -1
     */
    public final int keyPressed(int action, boolean chosen) {
        // Choosing returns the index without moving it first.
        if (chosen) {
            return index;
        }
        if (action == Canvas.UP || action == Canvas.LEFT) {
            // Moves back with wrap-around: with 4 items, index 0 becomes 3.
            index = (index + items.length - 1) % items.length;
        } else if (action == Canvas.DOWN || action == Canvas.RIGHT) {
            index = (index + 1) % items.length;
        }
        return -1;
    }

    public final void paint(Graphics g, Image background, Image box) {
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < items.length; i++) {
            // Items are spaced 30 px apart, starting a third of the way down the screen. The
            // highlighted one gets the box image and a 120-pixel frame.
            int y = GameCanvas.boardY / 3 + i * 30;
            if (i == index) {
                g.drawImage(box, GameCanvas.boardX / 2, y - 4, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xFFD000);
                g.drawRect(GameCanvas.boardX / 2 - 60, y - 4, 120, 22);
            }
            GameCanvas.drawText(g, items[i], GameCanvas.boardX / 2, y, Graphics.TOP | Graphics.HCENTER, i == index ? 0xFFD000 : 0xFFFFFF, 0);
        }
    }
}
