/*
 * Runs one round of a four-seat tile game as a stage machine that the caller steps by calling
 * advance repeatedly. Stage 0 shuffles the wall, stage 1 deals and lets seats claim trump, and
 * stage 2 buries the dealer's eight extra tiles. Stage 4 hands turns to the AiPlayer, and stage 7
 * credits what it reports. Each seat's TextBuffer first holds its hand as a flat lines vector;
 * after collectInto, the hand lives in per-suit queues with rank counters, which buryTiles and
 * setSelected read. Trump, dealer, levels and play data live in the shared AiPlayer, while points
 * and altPoints collect the two teams' scores until advanceTurn turns them into level changes.
 */
import java.util.Vector;

public final class RoundController {
    private Wall wall;
    /**
     * Seat hands indexed 0 to 3; seat 0 is handled differently during the deal and is the only
     * hand setSelected touches.
     */
    private TextBuffer[] seats;
    /**
     * Shared with wall.ai; every method here reads or writes its stage, trump, dealer, level and
     * play fields.
     */
    public AiPlayer state;
    public String statusText;
    public boolean firstRound = true;
    /**
     * Tiles buried by commitSelection; addScore scores them and reset empties them.
     */
    public Vector discards = null;
    /**
     * Score for seats 0 and 2; altPoints below holds seats 1 and 3.
     */
    public int points = 0;
    public int altPoints = 0;
    /**
     * Deal steps done, 0 to 25; each step gives one tile to every seat.
     */
    public int step = 0;
    /**
     * Highest count a seat has claimed trump with so far; another seat's claim must strictly
     * exceed it.
     */
    public int bestCount = 0;
    /**
     * Counts stage-1 calls; dealing happens only on even values, so one step lands every two
     * calls.
     */
    private int tick = 0;
    /**
     * Kind seat 0 claimed last: 0 to 3 for suits, 4 for the rank-15 tiles.
     */
    public int chosenIndex = 4;
    /**
     * Trump in force before seat 0's most recent claim, restored when that claim falls on the last
     * step.
     */
    public int savedTrump = 0;
    /**
     * Per seat: slots 0 to 3 count level-rank tiles of each suit, slot 4 rank-15 tiles, slot 5
     * rank-16 tiles.
     */
    public int[][] counts = new int[4][6];
    public boolean[] chosenFlags = new boolean[5];
    /**
     * These four statics are shared by all instances and written by advanceTurn to report the last
     * outcome; reset does not clear them.
     */
    public static boolean ourLevelRose = false;
    public static boolean theirLevelRose = false;
    public static int lastSide = 0;
    public static int lastScore = 0;
    private volatile Thread thread = null;

    public RoundController(TextBuffer[] seats, Wall wall) {
        this.seats = seats;
        this.wall = wall;
        this.discards = new Vector();
        // One AiPlayer is stored both in wall.ai and in state, so the wall and this controller act
        // on the same object.
        this.state = wall.ai = new AiPlayer(seats);
        // reset runs last because it empties discards, which must already exist.
        this.reset();
    }

    /**
     * Stages 3, 5, 6 and 10 have no branch, so calls in those stages do nothing until state.stage
     * is changed elsewhere.
     */
    public final void advance() {
        if (state.stage == 0) {
            wall.shuffle();
            state.stage = 1;
        } else if (state.stage == 1) {
            // Deal one tile to each seat every other tick
            if (step < 25 && tick % 2 == 0) {
                for (int seat = 0; seat < 4; seat++) {
                    // Seat s at step k takes wall index s + 4k, so steps 0 to 24 deal indices 0 to
                    // 99 round-robin; for example, step 3 gives seat 2 index 14.
                    Tile le = (Tile) wall.tiles.elementAt(seat + (step << 2));
                    seats[seat].lines.addElement(le.copy());
                    if (le.rank == state.level) {
                        counts[seat][le.suit]++;
                    } else if (le.rank == 15) {
                        counts[seat][4]++;
                    } else if (le.rank == 16) {
                        counts[seat][5]++;
                    }

                    // Seat 0 is checked after every tile it receives and may claim whenever a
                    // count beats bestCount.
                    if (seat == 0) {
                        boolean found = false;

                        // Kinds are scanned in order, so if several suits beat bestCount the last
                        // one wins; kind 5 is never claimed.
                        for (int kind = 0; kind < 6; kind++) {
                            if (kind < 4 && counts[seat][kind] > bestCount) {
                                statusText = "确认花色";
                                chosenIndex = kind;
                                chosenFlags[kind] = true;
                                savedTrump = state.trumpSuit;
                                state.trumpSuit = kind;
                                found = true;
                            } else if (kind == 4 && counts[seat][kind] >= bestCount &&
                                    counts[seat][kind] == 2 && state.trumpSuit != 4) {
                                // A rank-15 claim needs exactly two such tiles, at least bestCount
                                // of them, and a trump that is not already 4.
                                statusText = "确认花色";
                                chosenIndex = 4;
                                chosenFlags[4] = true;
                                savedTrump = state.trumpSuit;
                                state.trumpSuit = 4;
                                found = true;
                            }
                        }

                        // Stage 10 halts dealing in advance; a claim made on the final step (step
                        // 24) has the trump put back to savedTrump.
                        if (found) {
                            state.stage = 10;
                            if (step == 24) {
                                state.trumpSuit = savedTrump;
                            }
                        }
                    } else {
                        // For other seats, only a level-rank tile just dealt can trigger a claim,
                        // and the first suit whose count for this seat exceeds bestCount becomes
                        // trump.
                        for (int suit = 0; suit < 4; suit++) {
                            if (seat != 0 && le.rank == state.level &&
                                    counts[seat][suit] > bestCount) {
                                // Raising bestCount means every later claim needs strictly more
                                // tiles.
                                bestCount = counts[seat][suit];
                                state.trumpSuit = suit;
                                state.stage = 1;

                                // Only the latest claim stays pending: all four lists are emptied,
                                // then bestCount copies of the dealt tile go to the claiming seat.
                                for (int s = 0; s < 4; s++) {
                                    state.pendingTiles[s].removeAllElements();
                                }

                                for (int s = 0; s < bestCount; s++) {
                                    state.pendingTiles[seat].addElement(le.copy());
                                }

                                // Until a burial has been committed, the claiming seat also
                                // becomes dealer.
                                if (firstRound) {
                                    state.dealer = seat;
                                }
                                break;
                            }
                        }
                    }
                }

                // Only seat 0's hand is ranked and sorted during the deal, using whatever trump
                // stands at this moment.
                rankTiles(0);
                sortTiles(seats[0].lines);
                step++;
            }

            tick++;
            // Runs once, because this block moves the stage to 2 or 3 and so leaves stage 1.
            if (step == 25) {
                for (int seat = 0; seat < 4; seat++) {
                    state.pendingTiles[seat].removeAllElements();
                }

                // The last eight tiles of the wall go to the dealer
                for (int seat = 100; seat < 108; seat++) {
                    // Indices 100 to 107 follow the 100 dealt tiles, so the wall must hold at
                    // least 108 tiles.
                    Tile le = (Tile) wall.tiles.elementAt(seat);
                    seats[state.dealer].lines.addElement(le.copy());
                }

                // With trump now fixed, every hand is re-ranked and sorted, then moved into
                // queues; collectInto empties lines, so it must come last.
                for (int seat = 0; seat < 4; seat++) {
                    rankTiles(seat);
                    sortTiles(seats[seat].lines);
                    System.out.println("rrrrrrrrr" + seat);
                    System.out.println("ppppppppppp" + seat);
                    collectInto(seats[seat]);
                }

                // A dealer other than seat 0 buries automatically in stage 2; seat 0 goes to stage
                // 3, which advance leaves alone.
                if (state.dealer != 0) {
                    state.stage = 2;
                } else if (state.dealer == 0) {
                    state.stage = 3;
                }
            }
        } else if (state.stage == 2) {
            // Repeats on every call until commitSelection finds exactly eight marked tiles and
            // moves the stage to 4.
            buryTiles();
        } else if (state.stage == 4) {
            // Pauses at stage 5 when seat 0 is to act; otherwise the AiPlayer plays for the
            // current seat.
            if (state.turn == 0) {
                state.stage = 5;
            } else {
                state.takeTurn();
            }

            if (state.phase == 4) {
                state.stage = 7;
            }
        } else if (state.stage == 7) {
            // Clears the play counters, credits totalScore to bestSeat's team and gives the next
            // turn to bestSeat before stage 6.
            state.singleMelds = 0;
            state.pairMelds = 0;
            state.leadPairs = 0;

            for (int i = 0; i < 11; i++) {
                state.sequenceCounts[i] = 0;
            }

            if (state.bestSeat == 0 || state.bestSeat == 2) {
                points += state.totalScore;
            } else if (state.bestSeat == 1 || state.bestSeat == 3) {
                altPoints += state.totalScore;
            }

            state.phase = 0;
            state.turn = state.bestSeat;
            state.totalScore = 0;
            state.stage = 6;
        }
    }

    public final void addScore() {
        // The buried tiles' score is multiplied by meldType: 0 doubles it, 1 quadruples it, and 2
        // gives 2^(focusRank+1); for example, 25 with meldType 2 and focusRank 2 gives 25*8 = 200.
        // Other meldType values give 0, and the total goes to bestSeat's team.
        int score = AiPlayer.scoreTiles(discards);
        int total = 0;

        if (state.meldType == 0) {
            total = score * 2;
        } else if (state.meldType == 1) {
            total = score * 2 * 2;
        } else if (state.meldType == 2) {
            total = score * 2;

            for (int k = 0; k < state.focusRank; k++) {
                total *= 2;
            }
        }

        if (state.bestSeat == 0 || state.bestSeat == 2) {
            points += total;
        } else if (state.bestSeat == 1 || state.bestSeat == 3) {
            altPoints += total;
        }
    }

    // Applies the round's score to the team levels and moves the dealer on
    public final void advanceTurn() {
        // The scoring side is the team without the deal: a dealer in seat 1 or 3 uses points
        // (seats 0 and 2) with side 0, and a dealer in seat 0 or 2 uses altPoints with side 1.
        int score = 0;
        int side = 0;

        if (state.dealer != 0 && state.dealer != 2) {
            score = points;
            side = 0;
            lastSide = 0;
        } else if (state.dealer != 1 && state.dealer != 3) {
            score = altPoints;
            side = 1;
            lastSide = 1;
        }

        lastScore = score;

        // Below 80 the non-scoring side's level rises (theirLevel when side is 0): by 3 at zero, 2
        // below 40 and 1 below 80. The deal then moves two seats on, staying with the same team.
        if (score == 0) {
            if (side == 0) {
                state.theirLevel += 3;
                theirLevelRose = true;
            } else {
                state.ourLevel += 3;
                ourLevelRose = true;
            }

            state.dealer = (state.dealer + 2) % 4;
        } else if (score > 0 && score < 40) {
            if (side == 0) {
                state.theirLevel += 2;
                theirLevelRose = true;
            } else {
                state.ourLevel += 2;
                ourLevelRose = true;
            }

            state.dealer = (state.dealer + 2) % 4;
        } else if (score >= 40 && score < 80) {
            if (side == 0) {
                state.theirLevel++;
                theirLevelRose = true;
            } else {
                state.ourLevel++;
                ourLevelRose = true;
            }

            state.dealer = (state.dealer + 2) % 4;
        } else if (score >= 80 && score < 120) {
            // From 80 to 119 no level changes and the deal moves one seat on, to the other team.
            state.dealer = (state.dealer + 1) % 4;
        } else if (score >= 120) {
            // From 120 up the scoring side rises one level per full 40 above 80; for example, 150
            // gives (150-80)/40 = 1 and 200 gives 3.
            int diff = (score - 80) / 40;

            if (side == 0) {
                state.ourLevel += diff;
                ourLevelRose = true;
            } else if (side == 1) {
                state.theirLevel += diff;
                theirLevelRose = true;
            }

            state.dealer = (state.dealer + 1) % 4;
        }

        // Levels above 15 wrap by 14, so 16 becomes 2 and 17 becomes 3.
        if (state.theirLevel > 15) {
            state.theirLevel -= 14;
        }

        if (state.ourLevel > 15) {
            state.ourLevel -= 14;
        }
    }

    /**
     * Type 0 marks plain tiles keyed by rank; type 1 marks trumps, whose slot bands are rank+20
     * for the trump suit, rank+40 for other suits' level tiles, rank+60 for the trump-suit level
     * tile, and 80 or 100 for rank 15 or 16. With level 7 and trump 2, a suit-2 rank 14 gets 34, a
     * suit-0 seven 47 and a suit-2 seven 67.
     */
    public final void rankTiles(int seat) {
        int size = seats[seat].lines.size();

        for (int i = 0; i < size; i++) {
            Tile le = (Tile) seats[seat].lines.elementAt(i);

            // While trump is 4 this branch never matches, so every suited tile falls to the next
            // branch.
            if (le.suit == state.trumpSuit && le.suit != 4) {
                le.type = 1;
                if (le.rank == state.level) {
                    le.slot = le.rank + 60;
                } else {
                    le.slot = le.rank + 20;
                }
            } else if (le.suit != state.trumpSuit && le.suit != 4) {
                if (le.rank == state.level) {
                    le.type = 1;
                    le.slot = le.rank + 40;
                } else {
                    le.type = 0;
                    le.slot = le.rank;
                }
            } else if (le.suit == 4) {
                le.type = 1;
                if (le.rank == 15) {
                    le.slot = 80;
                } else if (le.rank == 16) {
                    le.slot = 100;
                }
            }
        }
    }

    /**
     * In-place bubble sort: type 0 before type 1, plain tiles by suit then slot, trumps by slot
     * then suit. Swaps happen only on strictly greater keys, so equal tiles keep their order.
     */
    public final void sortTiles(Vector vector) {
        int size = vector.size();

        for (int i = size - 1; i > 0; i--) {
            for (int j = 0; j < i; j++) {
                Tile a = (Tile) vector.elementAt(j);
                Tile b = (Tile) vector.elementAt(j + 1);

                if (a.type > b.type) {
                    swapAt(vector, j);
                } else if (a.type == b.type) {
                    if (a.type == 0) {
                        if (a.suit > b.suit) {
                            swapAt(vector, j);
                        } else if (a.suit == b.suit && a.slot > b.slot) {
                            swapAt(vector, j);
                        }
                    } else if (a.type == 1) {
                        if (a.slot > b.slot) {
                            swapAt(vector, j);
                        } else if (a.slot == b.slot && a.suit > b.suit) {
                            swapAt(vector, j);
                        }
                    }
                }
            }
        }
    }

    /**
     * Swaps the element at atIndex with its successor by removing it and reinserting it one place
     * later; atIndex + 1 must be a valid index.
     */
    private static void swapAt(Vector vector, int atIndex) {
        Object data = vector.elementAt(atIndex);
        vector.removeElementAt(atIndex);
        vector.insertElementAt(data, atIndex + 1);
    }

    /**
     * Suit-4 tiles and level-rank tiles go to the trump queue, which is queue 4 while trump is 4.
     * Counters hold ranks 2 to 14 at rank-2 (0 to 12), other suits' level tiles at 13+suit, the
     * trump-suit level tile at 17, and ranks 15 and 16 at 18 and 19.
     */
    public final void collectInto(TextBuffer hand) {
        int size = hand.lines.size();
        // Counters are cleared first so counts reflect only this pass.
        hand.resetCounters();

        for (int i = 0; i < size; i++) {
            Tile le = (Tile) hand.lines.elementAt(i);

            if (le.suit == 4 || le.rank == state.level) {
                if (le.suit == 4) {
                    hand.queues[state.trumpSuit].addElement(le);
                    if (le.rank == 15) {
                        hand.counters[state.trumpSuit][18]++;
                    } else if (le.rank == 16) {
                        hand.counters[state.trumpSuit][19]++;
                    }
                } else if (le.rank == state.level) {
                    hand.queues[state.trumpSuit].addElement(le);
                    if (le.suit != state.trumpSuit) {
                        hand.counters[state.trumpSuit][13 + le.suit]++;
                    } else {
                        hand.counters[state.trumpSuit][17]++;
                    }
                }
            } else {
                hand.queues[le.suit].addElement(le);
                hand.counters[le.suit][le.rank - 2]++;
            }
        }

        // The hand now exists only in queues and counters.
        hand.lines.removeAllElements();
    }

    // Marks eight tiles of the dealer's hand, shortest suits first, then commits them
    public final void buryTiles() {
        // A computer dealer picks eight tiles here; otherwise the marks made through setSelected
        // are committed as they stand.
        if (seats[state.dealer].isComputer) {
            int size = 0;
            // Queues and counters are read through state.seats, while commitSelection uses
            // this.seats.
            Vector[] arr = state.seats[state.dealer].queues;
            Vector suitQueue = new Vector();

            // Builds [size, queue index] entries for all five queues and bubble-sorts them by
            // size; for example, sizes 6,2,9,4,3 give the order 1,4,3,0,2.
            for (int s = 0; s < 5; s++) {
                int[] entry = new int[2];
                entry[0] = arr[s].size();
                entry[1] = s;
                suitQueue.addElement(entry);
            }

            int i;

            for (i = 4; i > 0; i--) {
                for (int j = 0; j < i; j++) {
                    int[] cur = (int[]) suitQueue.elementAt(j);
                    int[] next = (int[]) suitQueue.elementAt(j + 1);

                    if (cur[0] > next[0]) {
                        int[] tmp = (int[]) suitQueue.elementAt(j);
                        suitQueue.removeElementAt(j);
                        suitQueue.insertElementAt(tmp, j + 1);
                    }
                }
            }

            // i now counts marked tiles.
            i = 0;

            // Pass 0 takes from non-trump suits and pass 1 from the trump suit; pass 2 tops up
            // from any queue but 4, and all passes stop once i reaches 8.
            outer:
            for (int pass = 0; pass < 3; pass++) {
                for (int s = 0; s < 5; s++) {
                    int[] cur = (int[]) suitQueue.elementAt(s);

                    if (cur[1] != 4 && cur[1] != state.trumpSuit && pass == 0 ||
                            cur[1] != 4 && cur[1] == state.trumpSuit && pass == 1) {
                        Vector suitTiles = arr[cur[1]];
                        size = suitTiles.size();

                        // Rule 0 marks lone tiles below 13 except 5 and 10, rule 1 lone 5s, rule 2
                        // pairs below 13 except 10, and rule 3 a lone 13 when 14 is not paired,
                        // plus lone 10s.
                        for (int rule = 0; rule < 4; rule++) {
                            for (int t = 0; t < size; t++) {
                                Tile le = (Tile) suitTiles.elementAt(t);

                                if (rule == 0 && le.rank != 5 && le.rank != 10 &&
                                        le.rank < 13 && state.seats[state.dealer].counters[cur[1]][le.rank - 2] == 1) {
                                    le.selected = true;
                                    i++;
                                } else if (rule == 1 && le.rank == 5 &&
                                        state.seats[state.dealer].counters[cur[1]][le.rank - 2] == 1) {
                                    le.selected = true;
                                    i++;
                                } else if (rule == 2 && le.rank != 10 && le.rank < 13) {
                                    // A pair is marked only when the next rank is not also a pair;
                                    // both tiles of that pair get marked as the loop reaches each.
                                    if (state.seats[state.dealer].counters[cur[1]][le.rank - 1] != 2 &&
                                            state.seats[state.dealer].counters[cur[1]][le.rank - 2] == 2) {
                                        le.selected = true;
                                        i++;
                                    } else if (state.seats[state.dealer].counters[cur[1]][le.rank - 1] == 2 &&
                                            state.seats[state.dealer].counters[cur[1]][le.rank - 2] == 2) {
                                        // For consecutive pairs, t skips one tile. The next branch
                                        // handles pairs split by the level, such as 7 and 9 with
                                        // level 8 (counters[rank] is then the 9 count), and skips
                                        // two.
                                        t++;
                                    } else if (state.seats[state.dealer].counters[cur[1]][le.rank] == 2 &&
                                            state.seats[state.dealer].counters[cur[1]][le.rank - 2] == 2 &&
                                            le.rank + 1 == state.level) {
                                        t += 2;
                                    }
                                } else if (rule == 3 && state.seats[state.dealer].counters[cur[1]][le.rank - 2] == 1) {
                                    if (le.rank == 13 && state.seats[state.dealer].counters[cur[1]][12] != 2) {
                                        le.selected = true;
                                        i++;
                                    } else if (le.rank == 10) {
                                        le.selected = true;
                                        i++;
                                    }
                                }

                                if (i == 8) {
                                    break outer;
                                }
                            }
                        }
                    } else if (pass == 2 && cur[1] != 4) {
                        // Pass 2 ignores the rules and marks any unmarked tile in shortest-first
                        // queue order.
                        Vector suitTiles = arr[cur[1]];
                        size = suitTiles.size();

                        for (int t = 0; t < size; t++) {
                            Tile le = (Tile) suitTiles.elementAt(t);
                            if (le.selected) {
                                continue;
                            }
                            le.selected = true;
                            i++;

                            if (i == 8) {
                                break outer;
                            }
                        }
                    }
                }
            }

            commitSelection();
        } else if (!seats[state.dealer].isComputer) {
            commitSelection();
        }
    }

    /**
     * Acts only when exactly eight tiles in the dealer's queues are marked; otherwise nothing
     * changes, and stage 2 calls it again. Each marked tile goes through state.removeTile into
     * discards and out of its queue, after which the dealer leads in stage 4 and firstRound is
     * cleared.
     */
    private void commitSelection() {
        Vector[] queues = seats[state.dealer].queues;
        int selected = 0;

        for (int s = 0; s < 5; s++) {
            int size = queues[s].size();

            for (int j = 0; j < size; j++) {
                Tile le = (Tile) queues[s].elementAt(j);
                if (le.selected) {
                    selected++;
                }
            }
        }

        if (selected == 8) {
            for (int s = 0; s < 5; s++) {
                int size = queues[s].size();

                // Walks backwards so removing a tile does not shift the indices still to visit.
                for (int j = size - 1; j >= 0; j--) {
                    Tile le = (Tile) queues[s].elementAt(j);
                    if (le.selected) {
                        state.removeTile(le, s, state.dealer);
                        discards.addElement(le);
                        queues[s].removeElementAt(j);
                        state.turn = state.dealer;
                        state.stage = 4;

                        if (firstRound) {
                            firstRound = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts positions over seat 0's non-trump queues 0 to 4 in order, then the trump queue; with
     * trump 2 and sizes 3,4,5,2,1, positions 0-2 are queue 0, 3-6 queue 1, 7-8 queue 3, 9 queue 4
     * and 10-14 queue 2. A position out of range changes nothing.
     */
    public final void setSelected(int index, boolean selected) {
        int counter = 0;

        for (int side = 0; side < 2; side++) {
            for (int suit = 0; suit < 5; suit++) {
                Vector vector = seats[0].queues[suit];

                if (suit != state.trumpSuit && side == 0 || suit == state.trumpSuit && side == 1) {
                    for (int t = 0; t < vector.size(); t++) {
                        if (index == counter) {
                            Tile le = (Tile) vector.elementAt(t);
                            le.selected = selected;
                        }
                        counter++;
                    }
                }
            }
        }
    }

    /**
     * Sets trump to 4 and clears scores, discards, claim counts and the AiPlayer's play fields;
     * firstRound, tick, savedTrump, dealer, levels and stage are left as they are.
     */
    public final void reset() {
        int s;

        state.trumpSuit = 4;
        this.step = 0;
        this.chosenIndex = 4;
        this.bestCount = 0;
        this.points = 0;
        this.altPoints = 0;
        this.discards.removeAllElements();
        state.meldType = 0;
        state.neededCount = 0;
        state.focusSeat = 0;
        state.focusRank = 0;
        state.turn = 0;
        state.phase = 0;
        state.bestScore = 0;
        state.bestSeat = 0;
        state.totalScore = 0;
        state.singleMelds = 0;
        state.pairMelds = 0;
        state.leadPairs = 0;

        for (s = 0; s < 5; s++) {
            this.chosenFlags[s] = false;
        }

        for (s = 0; s < 11; s++) {
            state.sequenceCounts[s] = 0;
        }

        for (s = 0; s < 4; s++) {
            state.pendingTiles[s].removeAllElements();
        }

        for (s = 0; s < 4; s++) {
            for (int j = 0; j < 6; j++) {
                counts[s][j] = 0;
            }
        }
    }
}
