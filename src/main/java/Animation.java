/*
 * Reads an animation from a stream of whitespace-separated decimal integers into two tables: frame
 * regions (image index, x, y, width, height) and actions made of (frame number, duration) pairs.
 * advance moves a four-int state array, owned by the caller, forward by one tick through an
 * action's steps. draw looks up a frame's region and passes it to BitmapFont.drawRegion with flip
 * flags.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 动画数据，从 .anim 文件读入。
 * 文件是空白分隔的整数：帧数，每帧 图片序号 x y 宽 高；
 * 动作数，每个动作 步数，每步 帧号 时长。
 */
public final class Animation {

    /**
     * One row per frame, each exactly five ints in file order: image index, x, y, width, height.
     */
    private int[][] frames;
    /**
     * One row per action, holding steps × 2 ints: even slots are frame numbers and odd slots are
     * durations in advance calls.
     */
    private int[][] actions;

    public Animation(InputStream in) throws IOException {
        frames = new int[readInt(in)][];
        for (int f = 0; f < frames.length; f++) {
            frames[f] = new int[5];
            for (int i = 0; i < 5; i++) {
                frames[f][i] = readInt(in);
            }
        }
        actions = new int[readInt(in)][];
        for (int a = 0; a < actions.length; a++) {
            // The file gives the step count, so the row is twice as long. For example, "3 0 4 1 4
            // 2 8" gives [0,4,1,4,2,8].
            actions[a] = new int[readInt(in) * 2];
            for (int i = 0; i < actions[a].length; i++) {
                actions[a][i] = readInt(in);
            }
        }
    }

    /**
     * Skips spaces, tabs, CR and LF, then reads digits until the first non-digit, which is
     * consumed and lost. A minus sign, any other character or end of stream (-1) before a digit
     * throws IOException, so values can never be negative.
     */
    private static int readInt(InputStream in) throws IOException {
        int ch = in.read();
        while (ch == ' ' || ch == '\n' || ch == '\r' || ch == '\t') {
            ch = in.read();
        }
        if (ch < '0' || ch > '9') {
            throw new IOException("anim");
        }
        int value = 0;
        while (ch >= '0' && ch <= '9') {
            value = value * 10 + ch - '0';
            ch = in.read();
        }
        return value;
    }

    /**
     * 动作某一步的帧号
     */
    public final int getFrame(int action, int step) {
        return actions[action][step * 2];
    }

    /**
     * 推进动画状态：[0]帧，[1]动作，[2]步，[3]已过时长
     */
    public final void advance(int[] state, boolean loop) {
        int[] action = actions[state[1]];
        // state[3] counts ticks within the current step. With duration 4 it goes 1, 2, 3, 4, and
        // on the fourth call it resets and the step moves on.
        if (++state[3] >= action[state[2] * 2 + 1]) {
            state[3] = 0;
            if (++state[2] >= action.length / 2) {
                // Past the last step, a looping action wraps to step 0; otherwise it stays on the
                // last step index.
                state[2] = loop ? 0 : action.length / 2 - 1;
            }
            // The current frame in state[0] changes only when the step changes.
            state[0] = action[state[2] * 2];
        }
    }

    public final void draw(BitmapFont bitmapFont, Image[] images, int x, int y, int frame, boolean flipX, boolean flipY) {
        int[] region = frames[frame];
        // TRANS_MIRROR (2) flips horizontally and TRANS_MIRROR_ROT180 (1) flips vertically. With
        // both flags set the OR gives 3, which is TRANS_ROT180.
        bitmapFont.drawRegion(images[region[0]], region[1], region[2], region[3], region[4], (flipX ? Sprite.TRANS_MIRROR : 0) | (flipY ? Sprite.TRANS_MIRROR_ROT180 : 0), x, y, 0);
    }
}
