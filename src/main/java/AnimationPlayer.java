import javax.microedition.lcdui.Image;

/**
 * Plays one Animation over the given frames, keeping its playback position in the state array.
 */
public final class AnimationPlayer {

    // Members.	动画
    private Animation anim;
    /**
     * -1 means no override, so draw uses the frame held in state[0].
     */
    private int frameOverride = -1;
    private int[] state = new int[4];	// 动画状态数组：[0]当前帧，[1]动作索引
    private boolean needsUpdate = true;
    private boolean pendingRefresh;	// 挂起的更新标志
    public Image[] frames;	// 位图数组

    /**
     * 动画变量
     */
    public AnimationPlayer() {
    }

    /**
     * 动画播放器
     *
     * @param anim   动画
     * @param frames 位图数组
     */
    public AnimationPlayer(Animation anim, Image[] frames) {
        this.anim = anim;
        this.frames = frames;
    }

    /**
     * 设置动画元素索引
     *
     * @param index     索引
     * @param isForward 固定帧
     * @param isUpdate  更新标志
     */
    public final void setFrame(int index, boolean isForward, boolean isUpdate) {
        // Choosing the current index again keeps the playback position instead of restarting it.
        if (index != this.state[1]) {
            this.state[1] = index;
            // Slots 2 and 3 are zeroed before getFrame reads slot 2.
            this.state[3] = 0;
            this.state[2] = 0;
            this.state[0] = this.anim.getFrame(this.state[1], this.state[2]);
            this.frameOverride = -1;
            this.needsUpdate = isUpdate;
            this.pendingRefresh = true;
        }
    }

    /**
     * 动画更新
     */
    public final void update() {
        // The first update after setFrame is skipped, so the frame chosen there is shown once
        // before advancing.
        if (this.pendingRefresh) {
            this.pendingRefresh = false;
        } else {
            anim.advance(state, needsUpdate);
        }
    }

    /**
     * 动画播放器画
     *
     * @param bitmapFont 图片
     * @param x          坐标
     * @param y          坐标
     * @param isLoop     传给动画绘制的标志
     * @param isForward  固定帧
     */
    public final void draw(BitmapFont bitmapFont, int x, int y, boolean isLoop, boolean isForward) {
        int frame = this.frameOverride != -1 ? this.frameOverride : this.state[0];
        anim.draw(bitmapFont, frames, x, y, frame, isLoop, isForward);
    }
}
