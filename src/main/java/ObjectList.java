/**
 * 操作List
 */
// ObjectList is a dynamically resized array of objects.
public final class ObjectList {

    /**
     * 数组
     */
    private Object[] items;
    /**
     * 数量
     */
    private int count;

    /**
     * 构造函数
     */
    public ObjectList() {
        this(10);
    }

    /**
     * 构造函数
     *
     * @param size 容量
     */
    private ObjectList(int size) {
        this.items = new Object[size];
    }

    /**
     * 添加元素
     *
     * @param obj 元素
     */
    public final void add(Object obj) {
        // Null is dropped silently, so size counts only non-null adds.
        if (obj == null) {
            return;
        }
        int newCount = this.count + 1;
        int length = this.items.length;
        if (newCount > length) {
            Object[] oldItems = this.items;
            // Capacity doubles, e.g. 10 then 20 then 40; newCount is the floor.
            int newLength = length << 1;
            if (newLength < newCount) {
                newLength = newCount;
            }
            this.items = new Object[newLength];
            System.arraycopy(oldItems, 0, this.items, 0, this.count);
        }
        this.items[count++] = obj;
    }

    /**
     * 转换成数组
     *
     * @param objs 数组
     */
    public final void copyTo(Object[] objs) {
        // The target needs at least size() slots; only that many are written.
        System.arraycopy(this.items, 0, objs, 0, this.count);
    }

    /**
     * 取数量
     *
     * @return 数量
     */
    public final int size() {
        return count;
    }
}
