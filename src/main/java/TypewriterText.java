/*
 * Splits a message into rows of fixed pixel width and reveals them a character at a time inside a
 * clipped box, one page of rows at a time. setup builds the rows and resets the cursor kept in
 * line, charCount and lineWidth. Each paint call draws the finished rows of the current page and
 * widens the typing row by one glyph. advance either shows the rest of the page at once or turns
 * the page. Once every row has been shown, it loads the next story message chosen by
 * GameCanvas.storyStep and side, or returns to the menu after the last one.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TypewriterText {
    private int screenHeight = 0;
    GameCanvas game;
    private int viewHeight = 0;
    int scrollSpeed;
    private int screenWidth = 0;
    private int viewX = 0;
    private int viewY = 0;
    private int viewWidth = 0;
    private Font fontRef = null;
    int maxLines = 0;
    private int totalHeight = 0;
    private int padding = 0;
    private int topY = 0;
    int line = 0;
    int charCount = 0;
    private int color = 0;
    int lineWidth = 0;
    int firstVisibleLine = 0;
    String[] text = null;

    public TypewriterText(int width, int height, GameCanvas canvas, boolean slow) {
        screenWidth = width;
        screenHeight = height;
        game = canvas;
    }

    public final void setup(int x, int y, int w, int h, Font font, String content, int color, Image dummy) {
        this.viewWidth = w;
        // The box's left edge and height are fixed at 44 and 50 pixels; only y and w come from the
        // arguments.
        this.viewX = 44;
        this.viewY = y;
        this.viewHeight = 50;
        this.fontRef = font;
        this.color = color;
        this.topY = 4 + y;
        this.padding = 0;
        if (this.text != null) {
            int j = 0;
            while (j < this.text.length) {
                this.text[j] = null;
                j++;
            }
            this.text = null;
        }
        Vector tokens = new Vector();
        StringBuffer source = new StringBuffer(content);
        StringBuffer word = new StringBuffer();
        int spaceAdvance = font.charWidth(' ');
        this.maxLines = 0;
        int usableWidth = w - 5;
        // round the usable width down to a whole number of full-width glyphs
        int totalWidth = usableWidth - (usableWidth % font.charWidth('\u5a9b'));
        int usedWidth = 0;
        int i = 0;
        while (i < source.length()) {
            char ch = source.charAt(i);
            int chWidth = font.charWidth(ch);
            if (ch != '\r') {
                if (ch == '\n') {
                    // A newline pads the row with spaces until at most one space's advance is
                    // left, which fills the row so the check below emits it.
                    while (totalWidth - usedWidth > spaceAdvance) {
                        word.append(' ');
                        usedWidth += spaceAdvance;
                    }
                } else {
                    word.append(ch);
                    usedWidth += chWidth;
                }
            }
            // A row is emitted once less than one full-width glyph of room remains, or at the last
            // character. Example: w 105 and a 12-pixel glyph give totalWidth 96, so eight such
            // glyphs fill a row. Empty content emits no rows, and maxLines stays 0.
            if (totalWidth - usedWidth < font.charWidth('\u5a9b') || i == source.length() - 1) {
                tokens.addElement(new String(word));
                word.delete(0, word.capacity());
                usedWidth = 0;
                this.maxLines++;
            }
            i++;
        }
        source.delete(0, source.length());
        int lineHeight = font.getHeight() + 2;
        this.totalHeight = this.maxLines * lineHeight + 4 + padding + 2;
        // This is the number of rows per page of the 50-pixel box; a 14-pixel font gives 50 / 16 =
        // 3.
        this.scrollSpeed = 50 / (font.getHeight() + 2);
        this.firstVisibleLine = 0;
        this.text = new String[this.maxLines];
        int lineIndex = 0;
        while (lineIndex < this.maxLines) {
            this.text[lineIndex] = (String) tokens.elementAt(lineIndex);
            lineIndex++;
        }
        tokens.removeAllElements();
        System.gc();
        this.line = 0;
        this.lineWidth = 0;
        this.charCount = 0;
    }

    /**
     * Draws up to scrollSpeed rows from firstVisibleLine, spaced by the font height. Rows before
     * the typing row are drawn whole, and the loop breaks at the typing row, so later rows stay
     * hidden. If line is already past the page, the whole page is drawn. The cursor moves on every
     * call, so the reveal speed follows the repaint rate.
     */
    public final void paint(Graphics g) {
        int lineTop;
        g.setClip(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
        g.setFont(this.fontRef);
        g.setColor(this.color);
        int visibleStart = this.firstVisibleLine;
        while (visibleStart < this.firstVisibleLine + this.scrollSpeed && visibleStart <= this.maxLines - 1) {
            lineTop = this.topY + this.fontRef.getHeight() * (visibleStart - this.firstVisibleLine);
            if (this.line != visibleStart) {
                GameCanvas.drawText(g, this.text[visibleStart], this.viewX, lineTop, 0, 16777215, 0);
            } else {
                // reveal the line being typed one character further, skipping spaces
                this.lineWidth += this.fontRef.charWidth(this.text[visibleStart].charAt(this.charCount));
                // Clipping to the revealed width and then drawing the whole row shows only the
                // typed prefix.
                g.setClip(this.viewX, lineTop, this.lineWidth, this.fontRef.getHeight());
                GameCanvas.drawText(g, this.text[visibleStart], this.viewX, lineTop, 0, 16777215, 0);
                g.setClip(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
                this.charCount++;
                while (this.charCount < this.text[visibleStart].length() && this.text[visibleStart].charAt(this.charCount) == ' ') {
                    this.lineWidth += this.fontRef.charWidth(this.text[visibleStart].charAt(this.charCount));
                    this.charCount++;
                }
                // At the end of the row the cursor moves to the next row. That row may lie on the
                // next page, and it stays undrawn until advance turns the page.
                if (this.charCount == this.text[visibleStart].length()) {
                    this.line++;
                    this.lineWidth = 0;
                    this.charCount = 0;
                }
                break;
            }
            visibleStart++;
        }
        // Restores a full-screen clip so that later painting is not cut to the box.
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    /**
     * The flag picks the won or the kept story tables. Both paths run the same three cases and end
     * with GameCanvas.resetState.
     */
    public final void advance(boolean attackersWon) {
        System.out.println(new StringBuffer().append("typerRow = ").append(this.line).append("  rowNo = ").append(this.firstVisibleLine).append("  row = ").append(this.scrollSpeed).toString());
        if (attackersWon) {
            if (this.line < this.maxLines) {
                System.out.println("__aaFF");
                if (this.line == this.firstVisibleLine + this.scrollSpeed) {
                    this.firstVisibleLine += this.scrollSpeed;
                } else {
                    this.line = this.maxLines < this.firstVisibleLine + this.scrollSpeed ? this.maxLines : this.firstVisibleLine + this.scrollSpeed;
                }
                this.lineWidth = 0;
                this.charCount = 0;
            } else if (GameCanvas.storyStep < GameCanvas.wonStoryLengths[GameCanvas.side]) {
                System.out.println("bbFF");
                GameCanvas.storyStep++;
                System.out.println(new StringBuffer().append("__atemp::").append(GameCanvas.storyStep).toString());
                game.typewriter.setup(44, GameCanvas.boardY - 59, GameCanvas.boardX - 58, 50, GameCanvas.textFont, game.messages[GameCanvas.wonStoryStarts[GameCanvas.side] + GameCanvas.storyStep], 16777215, null);
                // Side 0 uses positions[1] at step 1 and defaultPos at step 2, and leaves nextPos
                // unchanged after that; other sides always use positions[1].
                if (GameCanvas.side != 0 || GameCanvas.storyStep == 1) {
                    game.nextPos = GameCanvas.positions[1];
                } else if (GameCanvas.storyStep == 2) {
                    game.nextPos = game.defaultPos;
                }
                this.line = 0;
                this.lineWidth = 0;
                this.charCount = 0;
            } else {
                System.out.println("__accFF");
                // After the last message, pending progress is saved and the round is reset. A menu
                // built from GameCanvas.menuItems is then shown before moving to the next screen.
                if (game.savePending) {
                    game.saveProgress();
                }
                game.resetRound();
                game.clearScreen();
                game.wall.ai.stage = 12;
                MenuScreen menu = new MenuScreen();
                menu.setItems(GameCanvas.menuItems);
                menu.show();
                game.wall.ai.stage = 12;
                game.nextScreen();
            }
            GameCanvas.resetState();
            return;
        }
        if (this.line < this.maxLines) {
            System.out.println("__aaaFF");
            if (this.line == this.firstVisibleLine + this.scrollSpeed) {
                this.firstVisibleLine += this.scrollSpeed;
            } else {
                this.line = this.maxLines < this.firstVisibleLine + this.scrollSpeed ? this.maxLines : this.firstVisibleLine + this.scrollSpeed;
            }
            this.lineWidth = 0;
            this.charCount = 0;
        } else if (GameCanvas.storyStep < GameCanvas.keptStoryLengths[GameCanvas.side]) {
            System.out.println("__abbFF");
            GameCanvas.storyStep++;
            System.out.println(new StringBuffer().append("temp::").append(GameCanvas.storyStep).toString());
            game.typewriter.setup(44, GameCanvas.boardY - 59, GameCanvas.boardX - 58, 50, GameCanvas.textFont, game.messages[GameCanvas.keptStoryStarts[GameCanvas.side] + GameCanvas.storyStep], 16777215, null);
            if (GameCanvas.side != 0 || GameCanvas.storyStep == 1) {
                game.nextPos = GameCanvas.positions[1];
            } else if (GameCanvas.storyStep == 2) {
                game.nextPos = game.defaultPos;
            }
            this.line = 0;
            this.lineWidth = 0;
            this.charCount = 0;
        } else {
            System.out.println("__a__accFF");
            if (game.savePending) {
                game.saveProgress();
            }
            game.resetRound();
            game.clearScreen();
            game.wall.ai.stage = 12;
            MenuScreen menu2 = new MenuScreen();
            menu2.setItems(GameCanvas.menuItems);
            menu2.show();
            game.wall.ai.stage = 12;
            game.nextScreen();
        }
        GameCanvas.resetState();
    }
}
