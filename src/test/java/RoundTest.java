/*
 * Drives one RoundController and its shared AiPlayer state through dealing, burying, leading,
 * following and scoring, on four TextBuffer seats of which only seat 0 is built with false. Most
 * tests skip the deal: they set trumpSuit, level and stage by hand, hand out chosen tiles with
 * give, mark tiles and call evaluatePlay or takeTurn, then read stage, phase, bestSeat, meldType
 * and bestScore back from state. JUnit builds a new instance for each test, so every test gets a
 * fresh controller and wall.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * The round as RoundController and AiPlayer play it, on the game's own Tile, Wall and seats.
 */
public class RoundTest {

    private final TextBuffer[] seats = new TextBuffer[]{
            new TextBuffer(0, false), new TextBuffer(1, true), new TextBuffer(2, true), new TextBuffer(3, true)};
    private final RoundController round = new RoundController(seats, new Wall());
    /**
     * state is the controller's own AiPlayer, so writing to it here steers what advance and
     * evaluatePlay see.
     */
    private final AiPlayer state = round.state;

    /**
     * Deals a round as a continued game with the given dealer; the player passes every declaration.
     */
    private void deal(int dealer) {
        round.firstRound = false;
        state.dealer = dealer;
        state.updateLevel();
        state.stage = 0;
        // The loop stops at the first stage other than 0, 1 or 10: stage 2 when a computer deals
        // and stage 3 when seat 0 deals, as the tests below check.
        while (state.stage == 0 || state.stage == 1 || state.stage == 10) {
            // Putting back savedTrump and returning to stage 1 passes the declaration, so the
            // trump stays as it was.
            if (state.stage == 10) {
                state.trumpSuit = round.savedTrump;
                state.stage = 1;
            }
            round.advance();
        }
    }

    private static Tile tile(int suit, int rank) {
        return new Tile(suit, rank);
    }

    /**
     * One row a suit: the suit, then its ranks.
     */
    private static Tile[] tiles(int[][] rows) {
        // Tiles come out row by row in the order written, so {1, 3, 10, 10} gives three suit-1
        // tiles of ranks 3, 10 and 10.
        Vector tiles = new Vector();
        for (int r = 0; r < rows.length; r++) {
            for (int i = 1; i < rows[r].length; i++) {
                tiles.addElement(tile(rows[r][0], rows[r][i]));
            }
        }
        Tile[] result = new Tile[tiles.size()];
        tiles.copyInto(result);
        return result;
    }

    private void give(int seat, Tile[] tiles) {
        for (int i = 0; i < tiles.length; i++) {
            seats[seat].lines.addElement(tiles[i]);
        }
        // mark reads queues, not lines, so a given tile is only found after these three calls.
        round.rankTiles(seat);
        round.sortTiles(seats[seat].lines);
        round.collectInto(seats[seat]);
    }

    private static void mark(TextBuffer seat, int suit, int rank) {
        // Only the first unmarked match is marked, so asking twice for one suit and rank marks
        // both cards of a pair; a card the seat lacks is skipped.
        for (int s = 0; s < 5; s++) {
            for (int i = 0; i < seat.queues[s].size(); i++) {
                Tile tile = (Tile) seat.queues[s].elementAt(i);
                if (tile.suit == suit && tile.rank == rank && !tile.marked) {
                    tile.marked = true;
                    return;
                }
            }
        }
    }

    @Test
    public void aComputerDealerTakesTheBottomAndBuriesEight() {
        // Dealer 1 holds 25 plus the 8 bottom cards, 33, while each other seat holds 25; 4 × 25 +
        // 8 makes 108.
        deal(1);
        assertEquals(2, state.stage);
        assertEquals(25, seats[0].totalSize());
        assertEquals(33, seats[1].totalSize());
        assertEquals(25, seats[2].totalSize());
        assertEquals(25, seats[3].totalSize());
        round.advance();
        assertEquals(25, seats[1].totalSize());
        assertEquals(8, round.discards.size());
        assertEquals(4, state.stage);
        assertEquals(1, state.turn);
    }

    @Test
    public void aComputerDealerWithFewCheapSinglesStillBuriesEightDistinctCards() {
        state.trumpSuit = 0;
        state.level = 2;
        // The dealer gets 11 cards, three of suit 1 and eight paired cards of suit 2, so burying
        // eight leaves three.
        give(1, tiles(new int[][]{{1, 3, 10, 10}, {2, 10, 10, 12, 12, 13, 13, 14, 14}}));
        state.dealer = 1;
        state.stage = 2;
        round.advance();
        assertEquals(4, state.stage);
        assertEquals(8, round.discards.size());
        assertEquals(3, seats[1].totalSize());
    }

    @Test
    public void thePlayerAsDealerBuriesTheEightCardsChosenBySetSelected() {
        deal(0);
        assertEquals(3, state.stage);
        // order lists seat 0's hand as the assertions read setSelected indexes: each non-trump
        // suit queue from 0 to 4, then the trump queue.
        Vector order = new Vector();
        for (int side = 0; side < 2; side++) {
            for (int suit = 0; suit < 5; suit++) {
                if ((suit == state.trumpSuit) == (side == 1)) {
                    for (int i = 0; i < seats[0].queues[suit].size(); i++) {
                        order.addElement(seats[0].queues[suit].elementAt(i));
                    }
                }
            }
        }
        // Seven selections, at 0, 4, …, 24, are one short, so buryTiles keeps the hand at 33 and
        // stays in stage 3.
        for (int i = 0; i < 7; i++) {
            round.setSelected(i * 4, true);
        }
        round.buryTiles();
        assertEquals(33, seats[0].totalSize());
        assertEquals(3, state.stage);
        round.setSelected(30, true);
        round.buryTiles();
        assertEquals(25, seats[0].totalSize());
        assertEquals(4, state.stage);
        assertEquals(0, state.turn);
        for (int i = 0; i < 7; i++) {
            assertTrue(round.discards.contains(order.elementAt(i * 4)));
        }
        assertTrue(round.discards.contains(order.elementAt(30)));
    }

    @Test
    public void aWholeRoundEmptiesTheHandsAndCountsAllTwoHundredPoints() {
        deal(1);
        // Seat 0 is played by takeTurn too, so the round runs without keys.
        while (seats[0].totalSize() > 0) {
            if (state.stage == 5) {
                state.takeTurn();
            } else if (state.stage == 6) {
                // Clearing the pending plays and setting stage 4 starts the next trick from the
                // test.
                for (int s = 0; s < 4; s++) {
                    state.pendingTiles[s].removeAllElements();
                }
                state.stage = 4;
            } else {
                round.advance();
            }
        }
        while (state.stage != 6) {
            round.advance();
        }
        for (int s = 0; s < 4; s++) {
            assertEquals(0, seats[s].totalSize());
        }
        // Both counters plus the value of the eight buried cards must make 200.
        assertEquals(200, round.points + round.altPoints + AiPlayer.scoreTiles(round.discards));
    }

    @Test
    public void aFollowerMustPlayTheLedSuitWhileHoldingIt() {
        state.trumpSuit = 0;
        state.level = 2;
        give(3, new Tile[]{tile(1, 6), tile(3, 4)});
        give(0, new Tile[]{tile(1, 9), tile(2, 7)});
        state.turn = 3;
        mark(seats[3], 1, 6);
        state.evaluatePlay(seats[3]);
        // phase counts the plays made in the trick, 1 after the lead, and the turn passes from 3
        // round to 0.
        assertEquals(1, state.phase);
        assertEquals(0, state.turn);

        // Set so that a refused follow shows as the stage staying at 5.
        state.stage = 5;
        mark(seats[0], 2, 7);
        state.evaluatePlay(seats[0]);
        // The suit-2 card is refused while a suit-1 card is held: nothing leaves the hand and the
        // mark is cleared.
        assertEquals(5, state.stage);
        assertEquals(1, state.phase);
        assertEquals(2, seats[0].totalSize());
        assertFalse(((Tile) seats[0].queues[2].elementAt(0)).marked);

        mark(seats[0], 1, 9);
        state.evaluatePlay(seats[0]);
        // The nine is taken and holds the trick, since 9 beats 6.
        assertEquals(4, state.stage);
        assertEquals(2, state.phase);
        assertEquals(1, seats[0].totalSize());
        assertEquals(0, state.bestSeat);
    }

    /**
     * Marks the tiles listed as rows for tiles in one seat's hand and plays them through
     * evaluatePlay on that seat's turn.
     */
    private void lead(int seat, int[][] rows) {
        state.turn = seat;
        Tile[] marked = tiles(rows);
        for (int i = 0; i < marked.length; i++) {
            mark(seats[seat], marked[i].suit, marked[i].rank);
        }
        state.evaluatePlay(seats[seat]);
    }

    @Test
    public void aMixedLeadCountsItsPartsOnce() {
        state.trumpSuit = 0;
        state.level = 3;
        // a trump A pair and the hearts level pair make a run; the small joker is a single
        give(0, tiles(new int[][]{{0, 14, 14}, {1, 3, 3}, {4, 15}}));
        lead(0, new int[][]{{0, 14, 14}, {1, 3, 3}, {4, 15}});
        assertEquals(3, state.meldType);
        // The two pairs are counted once, in the run, so pairMelds stays 0 and only the joker
        // counts as a single.
        assertEquals(1, state.sequenceCounts[0]);
        assertEquals(0, state.pairMelds);
        assertEquals(1, state.singleMelds);
    }

    @Test
    public void aMixedLeadThatCanBeBeatenPlaysItsPairAtThePairsScore() {
        state.trumpSuit = 0;
        state.level = 2;
        give(0, tiles(new int[][]{{1, 3, 3, 4, 4, 9, 9, 14}}));
        give(1, tiles(new int[][]{{1, 5, 5, 13, 13}}));
        lead(0, new int[][]{{1, 3, 3, 4, 4, 9, 9, 14}});
        // Only a pair of the mixed lead goes out: meldType 1, bestScore 9 from the nines, and the
        // hand drops from 7 to 5.
        assertEquals(1, state.meldType);
        assertEquals(9, state.bestScore);
        assertEquals(5, seats[0].totalSize());
        // Seat 1's 5 pair is below the nines, so seat 0 stays best.
        lead(1, new int[][]{{1, 5, 5}});
        assertEquals(2, state.phase);
        assertEquals(0, state.bestSeat);
    }

    @Test
    public void aRunOfPairsIsFollowedByARunOfTheLedSuitWhichWinsOnlyWhenHigher() {
        state.trumpSuit = 0;
        state.level = 2;
        give(3, tiles(new int[][]{{0, 9, 9, 10, 10}, {1, 9, 9, 10, 10}}));
        give(0, tiles(new int[][]{{0, 3, 3, 4, 4}, {1, 3, 3, 4, 4}}));
        lead(3, new int[][]{{1, 9, 9, 10, 10}});
        state.stage = 5;
        lead(0, new int[][]{{0, 3, 3, 4, 4}});
        assertEquals("trumps while holding hearts", 5, state.stage);
        lead(0, new int[][]{{1, 3, 3, 4, 4}});
        assertEquals(2, state.phase);
        assertEquals(3, state.bestSeat);

        // Resetting phase to 0 makes the next play a new lead; both seats still hold their trump
        // runs.
        state.phase = 0;
        lead(3, new int[][]{{0, 9, 9, 10, 10}});
        lead(0, new int[][]{{0, 3, 3, 4, 4}});
        assertEquals("a lower trump run follows", 2, state.phase);
        assertEquals(3, state.bestSeat);
    }

    @Test
    public void theComputerLeadsATrumpRunAtItsScore() {
        state.trumpSuit = 0;
        state.level = 2;
        give(3, tiles(new int[][]{{0, 5, 5, 6, 6}}));
        give(0, tiles(new int[][]{{0, 3, 3, 4, 4}}));
        state.turn = 3;
        // Holding only the trump pairs 5 and 6, seat 3 leads them as a run, meldType 2.
        state.takeTurn();
        assertEquals(2, state.meldType);
        assertEquals(25, state.bestScore);
        lead(0, new int[][]{{0, 3, 3, 4, 4}});
        assertEquals(2, state.phase);
        assertEquals(3, state.bestSeat);
    }

    @Test
    public void theComputerFollowsALongerRunWithItsShorterRunAndAPair() {
        state.trumpSuit = 0;
        state.level = 2;
        give(0, tiles(new int[][]{{1, 5, 5, 6, 6, 7, 7}}));
        give(1, tiles(new int[][]{{1, 3, 3, 4, 4, 10, 10, 12, 12}}));
        lead(0, new int[][]{{1, 5, 5, 6, 6, 7, 7}});
        // The turn has passed to seat 1, which plays six cards into pendingTiles[1] and keeps two.
        state.takeTurn();
        assertEquals(6, state.pendingTiles[1].size());
        assertEquals(2, seats[1].totalSize());
    }

    @Test
    public void theComputerTrumpsAMixedLeadWithARunAndTakesTheTrick() {
        state.trumpSuit = 0;
        state.level = 2;
        give(1, tiles(new int[][]{{1, 9, 9, 10, 10, 14}}));
        give(2, tiles(new int[][]{{1, 3, 4, 5, 6, 7}}));
        give(3, tiles(new int[][]{{0, 3, 5, 5, 6, 6}}));
        state.turn = 1;
        state.takeTurn();
        assertEquals(3, state.meldType);
        state.takeTurn();
        state.takeTurn();
        // After three plays, seat 3's trump run of 5-5 6-6 holds the trick against the mixed lead.
        assertEquals(3, state.phase);
        assertEquals(3, state.bestSeat);
        assertEquals(25, state.bestScore);
    }

    @Test
    public void advanceTurnMovesLevelsAndDealerByTheAttackersPoints() {
        // the player's team attacks (dealer 1): {points, our level, their level, next dealer}
        int[][] bands = new int[][]{{0, 2, 5, 3}, {35, 2, 4, 3}, {75, 2, 3, 3}, {115, 2, 2, 2}, {165, 4, 2, 2}};
        // Each band starts from level 2 for both teams with dealer 1; per the rows, their level
        // rises 3, 2 or 1 at 0, 35 or 75 points with the deal going from 1 to 3, at 115 no level
        // moves and seat 2 deals, and at 165 our level rises two.
        for (int i = 0; i < bands.length; i++) {
            state.ourLevel = 2;
            state.theirLevel = 2;
            state.dealer = 1;
            round.points = bands[i][0];
            round.altPoints = 200 - bands[i][0];
            round.advanceTurn();
            // lastSide and lastScore are static, so they keep the latest result outside any one
            // controller; 0 names seat 0's team.
            assertEquals(0, RoundController.lastSide);
            assertEquals(bands[i][0], RoundController.lastScore);
            assertEquals("our level at " + bands[i][0], bands[i][1], state.ourLevel);
            assertEquals("their level at " + bands[i][0], bands[i][2], state.theirLevel);
            assertEquals("dealer at " + bands[i][0], bands[i][3], state.dealer);
        }
        // the other team attacks and our dealing team goes up past A
        state.ourLevel = 14;
        state.theirLevel = 2;
        // Dealer 2 puts the other team on the attack; their 20 points raise our level from 14 past
        // the A back to 2, and seat 0 deals.
        state.dealer = 2;
        round.altPoints = 20;
        round.advanceTurn();
        assertEquals(1, RoundController.lastSide);
        assertEquals(2, state.ourLevel);
        assertEquals(0, state.dealer);
    }

    @Test
    public void addScoreDoublesTheBottomByTheLastTricksKind() {
        round.discards.addElement(tile(1, 5));
        round.discards.addElement(tile(2, 10));
        round.discards.addElement(tile(3, 13));
        round.discards.addElement(tile(0, 7));
        // The bottom holds 25 points in its 5, 10 and K; bestSeat 1 sends it to altPoints, doubled
        // to 50 for a single.
        state.bestSeat = 1;
        state.meldType = 0;
        round.addScore();
        assertEquals(50, round.altPoints);
        // A pair adds four times 25, 100, so altPoints reaches 150; addScore adds to the counter
        // rather than resetting it.
        state.meldType = 1;
        round.addScore();
        assertEquals(150, round.altPoints);
        // Seat 2 winning a run with focusRank 3 gives points 400, sixteen times 25.
        state.bestSeat = 2;
        state.meldType = 2;
        state.focusRank = 3;
        round.addScore();
        assertEquals(400, round.points);
    }
}
