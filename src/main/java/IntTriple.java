/**
 * 三数组
 */
public final class IntTriple {

    /**
     * A holder of three public, mutable ints with no checks.
     */
    public int x;
    public int y;
    public int count;

    /**
     * 类的实例化
     *
     * @param x     数据
     * @param y     数据
     * @param count 数据
     */
    public IntTriple(int x, int y, int count) {
        this.x = x;
        this.y = y;
        this.count = count;
    }
}
