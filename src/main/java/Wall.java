/*
 * Builds the double deck once in the constructor: 2 × (4 suits × 13 ranks + 2 jokers) = 108 tiles.
 * shuffle reorders the same Vector in place and uses a single Random kept in the field.
 */
import java.util.Random;
import java.util.Vector;

/**
 * 两副牌带王，共 108 张
 */
public final class Wall {

    public Vector tiles = new Vector();
    /**
     * 本局的电脑玩家
     */
    public AiPlayer ai;
    private Random random = new Random();

    public Wall() {
        // Suits 0–3 get ranks 2–14, and each deck adds both jokers in suit 4 with ranks 15 and 16.
        for (int deck = 0; deck < 2; deck++) {
            for (int suit = 0; suit < 4; suit++) {
                for (int rank = 2; rank <= 14; rank++) {
                    tiles.addElement(new Tile(suit, rank));
                }
            }
            tiles.addElement(new Tile(4, 15));
            tiles.addElement(new Tile(4, 16));
        }
    }

    /**
     * 洗牌
     */
    public final void shuffle() {
        // Fisher–Yates: each position from the end swaps with a random index 0..i, so with uniform
        // nextInt every order is equally likely.
        for (int i = tiles.size() - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            Object tile = tiles.elementAt(i);
            tiles.setElementAt(tiles.elementAt(j), i);
            tiles.setElementAt(tile, j);
        }
    }
}
