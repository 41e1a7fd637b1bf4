/*
 * Wraps strings into lines that fit a pixel width, and measures or draws them. It also holds five
 * queues of items, a five-by-twenty counter table and a line list. wrapText does the wrapping;
 * measureHeight and drawWrapped both call it with space, comma, question mark and exclamation mark
 * as break characters. clearMoves empties every queue and the line list and zeroes the counters.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextBuffer {
    public Vector[] queues;
    public int mode = 0;
    public boolean isComputer = false;
    public Vector lines = null;
    public int[][] counters;

    public TextBuffer(int m, boolean flag) {
        queues = new Vector[5];
        counters = new int[5][20];
        mode = m;
        isComputer = flag;
        lines = new Vector();
        for (int i = 0; i < 5; i++) {
            queues[i] = new Vector();
        }
    }

    /**
     * Leaves queues, counters and lines null, so clearMoves, resetCounters and totalSize need the
     * two-argument constructor.
     */
    public TextBuffer() {
    }

    public final void clearMoves() {
        resetCounters();
        lines.removeAllElements();
        for (int i = 0; i < 5; i++) {
            queues[i].removeAllElements();
        }
    }

    public final void resetCounters() {
        for (int b = 0; b < 5; b++) {
            for (int i = 0; i < 20; i++) {
                counters[b][i] = 0;
            }
        }
    }

    public static int measureHeight(String s, Font f, int w) {
        Vector lines = wrapText(s, f, w, " ,?!");
        return lines.size() * f.getHeight();
    }

    public final int totalSize() {
        int total = 0;
        for (int i = 0; i < 5; i++) {
            total += queues[i].size();
        }
        return total;
    }

    /**
     * Returns s split into lines no wider than width where a cut allows it. A line ends at a
     * newline if the text before it fits; otherwise it ends at the widest fitting prefix, pulled
     * back to just after the last break character. For example, if width fits "hello wo" but not
     * "hello wor", then "hello world" gives "hello " and "world". On any exception the lines
     * gathered so far are returned.
     */
    public static Vector wrapText(String s, Font f, int width, String breakChars) {
        Vector result = new Vector();
        // The previous cut length seeds the next search, so the width scan walks from there rather
        // than from the first character.
        int endIndex = 1;
        String text = s;
        try {
            while (!text.equals("")) {
                int index = text.indexOf("\n");
                // A newline at position 0 stays as the cut, which gives an empty line before that
                // newline is stripped below.
                if (index > 0) {
                    if (f.stringWidth(text.substring(0, index - 1)) >= width) {
                        index = -1;
                    }
                }
                if (index == -1) {
                    int newIndex;
                    int direction;
                    if (endIndex > text.length()) {
                        newIndex = text.length();
                    } else {
                        newIndex = endIndex;
                        direction = 1;
                        // Steps forward while the prefix fits, or backward when it is already too
                        // wide, until the prefix fits and one more character would not.
                        if (f.stringWidth(text.substring(0, newIndex)) > width) {
                            direction = -1;
                        }
                        if (newIndex < text.length()) {
                            do {
                                if (f.stringWidth(text.substring(0, newIndex)) <= width && f.stringWidth(text.substring(0, newIndex + 1)) > width) {
                                    break;
                                }
                                newIndex += direction;
                            } while (newIndex != text.length());
                        }
                    }
                    if (!breakChars.equals("")) {
                        int original = newIndex;
                        if (newIndex < text.length()) {
                            do {
                                // The break character stays at the end of the current line, and
                                // the next line starts after it.
                                if (breakChars.indexOf(text.substring(newIndex - 1, newIndex)) != -1) {
                                    break;
                                }
                                newIndex--;
                            } while (newIndex != 0);
                            // no break character found: keep the width-based cut
                            if (newIndex == 0) {
                                newIndex = original;
                            }
                        }
                    }
                    index = newIndex;
                }
                endIndex = index;
                result.addElement(text.substring(0, index));
                if (index == text.length()) {
                    text = "";
                } else {
                    text = text.substring(index);
                    if (text.substring(0, 1).equals("\n")) {
                        text = text.substring(1);
                    }
                }
            }
            return result;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("getSubsection:").append(e).toString());
            return result;
        }
    }

    public static void drawWrapped(Graphics g, String s, int left, int top, int width, int offset, int color, Font font) {
        int lineHeight;
        int i;
        g.setFont(font);
        g.setColor(color);
        lineHeight = g.getFont().getHeight();
        Vector lines = wrapText(s, g.getFont(), width, " ,?!");
        i = 0;
        while (i < lines.size()) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, and rows are stacked one font height
            // apart.
            g.drawString((String) lines.elementAt(i), left, top + lineHeight * i, 20);
            i++;
        }
    }
}
