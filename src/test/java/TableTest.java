/*
 * Plays a whole round on GameCanvas through Phone key presses: LEFT and RIGHT move the cursor,
 * FIRE marks a card and SOFT confirms. A suit-1 2 is put first in the wall so the player declares
 * hearts, later declarations are passed, eight cards are buried, and tricks are played by keys
 * where a tried set is taken, by takeTurn otherwise. At the end every hand is empty, a save is
 * pending, and the levels and dealer follow the attackers' score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * A whole round on GameCanvas, played by its key handler.
 */
public class TableTest {

    private GameCanvas game;
    private AiPlayer state;

    private void moveTo(int index) {
        // Moves one place per press; an index the cursor cannot reach keeps the loop going.
        while (game.cursor != index) {
            Phone.press(game.cursor < index ? Phone.RIGHT : Phone.LEFT);
        }
    }

    /**
     * Marks the cards at these places of the hand and plays them; true when the play was taken.
     */
    private boolean play(int[] places) {
        for (int i = 0; i < places.length; i++) {
            moveTo(places[i]);
            Phone.press(Phone.FIRE);
        }
        Phone.press(Phone.SOFT);
        // A refused play leaves the stage at 5, still waiting on the player.
        return state.stage != 5;
    }

    /**
     * Tries the led suit's cards side by side, then all of them filled up with others.
     */
    private boolean playLegal() {
        Vector hand = game.hand();
        // A lead tries one card; a follow tries neededCount cards.
        int count = state.phase == 0 ? 1 : state.neededCount;
        Vector led = state.seats[0].queues[state.focusSeat];
        // The cards to follow with are seat 0's queue picked by focusSeat, and first is the hand
        // place of its first card.
        int first = state.phase == 0 ? 0 : hand.indexOf(led.size() > 0 ? led.elementAt(0) : null);
        if (led.size() >= count || state.phase == 0) {
            // Windows of count neighbouring places are tried from first onward, so the queue's
            // cards are taken to lie side by side in the hand; a lead tries only place 0.
            for (int start = 0; start + count <= (state.phase == 0 ? 1 : led.size()); start++) {
                int[] places = new int[count];
                for (int i = 0; i < count; i++) {
                    places[i] = first + start + i;
                }
                if (play(places)) {
                    return true;
                }
            }
            return false;
        }
        // With too few cards in the queue, all of them go in first and the rest come from the
        // start of the hand.
        int[] places = new int[count];
        int filled = 0;
        for (int i = 0; i < hand.size() && filled < count; i++) {
            if (led.contains(hand.elementAt(i))) {
                places[filled++] = i;
            }
        }
        for (int i = 0; i < hand.size() && filled < count; i++) {
            if (!led.contains(hand.elementAt(i))) {
                places[filled++] = i;
            }
        }
        return play(places);
    }

    @Test
    public void aRoundIsDeclaredBuriedPlayedAndScoredWithTheKeys() throws Exception {
        game = Phone.start();
        state = game.wall.ai;
        Phone.toMenu();
        Phone.choose(0);
        assertEquals(1, state.stage);
        // After the menu choice the deal runs in stage 1 with no dealer yet, -1, at level 2.
        assertEquals(-1, state.dealer);
        assertEquals(2, state.level);

        // the player's first card is a 2 of hearts, the other 2s lie in the bottom
        Vector tiles = game.wall.tiles;
        for (int i = 0; i < 108; i++) {
            Tile tile = (Tile) tiles.elementAt(i);
            if (tile.suit == 1 && tile.rank == 2) {
                Phone.swap(tiles, 0, i);
                // The break stops after the first suit-1 2, so only that card is moved.
                break;
            }
        }
        Phone.levelCardsToBottom(1);
        Phone.tickWhile(1);
        // The deal stops at stage 10 offering the 2 at chosenIndex 1; SOFT declares it, so suit 1
        // becomes trump and seat 0 deals.
        assertEquals(10, state.stage);
        assertEquals(1, game.round.chosenIndex);
        Phone.press(Phone.SOFT);
        assertEquals(1, state.stage);
        assertEquals(1, state.trumpSuit);
        assertEquals(0, state.dealer);

        // later declarations are passed, and the trump stays
        while (state.stage == 1 || state.stage == 10) {
            if (state.stage == 10) {
                // With the cursor off 0, SOFT passes and the stage goes back to 1.
                if (game.cursor == 0) {
                    Phone.press(Phone.RIGHT);
                }
                Phone.press(Phone.SOFT);
                assertEquals(1, state.stage);
            }
            game.tick();
        }
        assertEquals(3, state.stage);
        // As dealer the player holds 25 cards plus the 8 of the bottom.
        assertEquals(33, game.hand().size());

        // seven cards are not enough to bury
        for (int i = 0; i < 7; i++) {
            moveTo(i);
            Phone.press(Phone.FIRE);
        }
        Phone.press(Phone.SOFT);
        assertEquals(3, state.stage);
        assertNotNull(game.notice);
        moveTo(7);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT);
        assertEquals(4, state.stage);
        assertEquals(25, game.hand().size());
        assertEquals(8, game.round.discards.size());

        // the dealer leads: two cards of two plain suits are refused
        Phone.tickWhile(4);
        assertEquals(5, state.stage);
        Vector hand = game.hand();
        int other = 0;
        // other is the first place whose suit differs from the first card's; leading both together
        // is refused, the hand stays at 25 and the mark is cleared.
        while (((Tile) hand.elementAt(other)).suit == ((Tile) hand.elementAt(0)).suit) {
            other++;
        }
        assertFalse(play(new int[]{0, other}));
        assertNotNull(game.notice);
        assertEquals(25, game.hand().size());
        assertFalse(((Tile) hand.elementAt(0)).marked);

        int byKeys = 0;
        // Stage 5 is the player's turn: keys first, takeTurn when no tried set is taken; other
        // stages run by tick until stage 8 ends the round.
        while (state.stage != 8) {
            if (state.stage == 5) {
                if (playLegal()) {
                    assertNull(game.notice);
                    byKeys++;
                } else {
                    state.takeTurn();
                }
            } else {
                game.tick();
            }
        }
        assertTrue(byKeys > 5);
        for (int s = 0; s < 4; s++) {
            assertEquals(0, game.seats[s].totalSize());
        }
        assertTrue(game.savePending);

        // the player's team dealt: the others attacked
        int score = RoundController.lastScore;
        assertEquals(1, RoundController.lastSide);
        // The score is the attackers': below 80 our level rises 3, 2 or 1 for 0, under 40 or under
        // 80 points and seat 2 deals; from 80 their level moves, rising once each 40 from 120, and
        // seat 1 deals.
        if (score < 80) {
            assertEquals(score == 0 ? 5 : score < 40 ? 4 : 3, state.ourLevel);
            assertEquals(2, state.dealer);
        } else {
            assertEquals(score < 120 ? 2 : 2 + (score - 80) / 40, state.theirLevel);
            assertEquals(1, state.dealer);
        }
        Phone.ticks(1);
    }
}
