/**
 * 一张牌
 */
public final class Tile {

    /**
     * 花色 0-3，王为 4
     */
    public int suit;
    /**
     * 牌面 2-14（A），小王 15，大王 16
     */
    public int rank;
    /**
     * 主牌为 1，副牌为 0
     */
    public int type;
    /**
     * 排序值
     */
    public int slot;
    /**
     * 出牌时选中
     */
    public boolean marked;
    /**
     * 扣底时选中
     */
    public boolean selected;

    /**
     * A new tile starts with type 0, slot 0 and both flags false.
     */
    public Tile(int suit, int rank) {
        this.suit = suit;
        this.rank = rank;
    }

    /**
     * Copies all six fields into a new Tile, so flags changed on the copy leave the original
     * unchanged.
     */
    public final Tile copy() {
        Tile tile = new Tile(suit, rank);
        tile.type = type;
        tile.slot = slot;
        tile.marked = marked;
        tile.selected = selected;
        return tile;
    }
}
