/*
 * Picks and checks plays for a four-seat game in which each hand is a TextBuffer holding Tile
 * objects in five suit queues plus per-suit count rows, with a promoted level rank and a trump
 * suit. takeTurn plans a play for the seat in turn. At phase 0 it picks a lead and records its
 * shape in the shared fields (meldType, neededCount, focusSeat, focusRank and the meld tallies).
 * At phases 1 to 3 it reads those fields, together with bestScore and bestSeat, to choose a reply.
 * evaluatePlay checks a selection already marked in a hand against the same state. Both paths
 * choose tiles by setting Tile.marked, and commitPlay then scores the marked tiles, removes them
 * from the hand and its counters, and advances turn and phase.
 */
import java.util.Vector;

public final class AiPlayer {

    /**
     * Shape of the current lead as the planners set it: 0 is one tile, 1 a pair, 2 a run of
     * consecutive pairs, and 3 a mix of singles, pairs and runs. Every reply branch in takeTurn
     * and evaluatePlay first dispatches on this value.
     */
    public int meldType = 0;
    /**
     * How many tiles each reply must contain. It is set when a lead is planned or accepted, for
     * example 2 for a pair or 6 for a run of three pairs.
     */
    public int neededCount = 0;
    /**
     * Holds a suit index, not a seat: the led suit, or trumpSuit when the lead was made of trump
     * tiles. Replies look up their own queue and counter row with it.
     */
    public int focusSeat = 0;
    /**
     * Number of pairs in a run lead (meldType 2). For a mixed lead planned by planSafeLead it
     * keeps the length of the first run that was found.
     */
    public int focusRank = 0;
    /**
     * Seat whose hand takeTurn plays. markTriplet and markSequence always mark in this seat's
     * queues, and commitPlay moves it on to the next seat modulo 4.
     */
    public int turn = 0;
    /**
     * Plays committed since the lead: 0 means the seat in turn leads and 1 to 3 are replies.
     * commitPlay increments it, and takeTurn has no branch for values above 3.
     */
    public int phase = 0;
    /**
     * Strength of the play currently winning, on the tileSlot scale. It is compared with tileSlot
     * results and with Tile.slot values.
     */
    public int bestScore = 0;
    /**
     * Seat whose play set bestScore. Replies compare it with (turn + 2) % 4 and (turn + 3) % 4 to
     * choose how to play.
     */
    public int bestSeat = 0;
    /**
     * Running sum of scoreTiles over every play that commitPlay has committed.
     */
    public int totalScore = 0;
    public int stage = 0;
    public int chowCount = 0;
    public int pungCount = 0;
    /**
     * Count of lone tiles in a mixed lead. Together with pairMelds and sequenceCounts, it lets
     * replies rebuild the lead's shape. planSafeLead only ever adds to these three tallies, and so
     * does evaluatePlay for sequenceCounts.
     */
    public int singleMelds = 0;
    /**
     * Count of standalone pairs in a mixed lead, outside any run.
     */
    public int pairMelds = 0;
    /**
     * Entry k counts the runs of k + 2 pairs in the lead, so the 11 entries cover runs of 2 to 12
     * pairs.
     */
    public int[] sequenceCounts = new int[11];
    /**
     * Total pairs in a mixed lead, counting the pairs inside runs. A reply tries to copy the shape
     * only if it holds at least this many pairs.
     */
    public int leadPairs = 0;
    /**
     * Seat index, -1 until it is set elsewhere. updateLevel reads it, and planShortSuitLead
     * indexes seats with it, so it must be 0 to 3 before that planner runs.
     */
    public int dealer = -1;
    /**
     * Level for seats 0 and 2. theirLevel serves seats 1 and 3, and updateLevel copies one of the
     * two into level.
     */
    public int ourLevel = 2;
    public int theirLevel = 2;
    /**
     * Promoted rank. In countTiles and removeTile, tiles of this rank move out of their plain
     * index rank - 2 to 13 + suit, or to 17 in trump. That plain index stays empty, and the run
     * finders step over it.
     */
    public int level = 2;
    /**
     * Trump suit index, 4 by default. removeTile charges level-rank tiles and suit-4 tiles of rank
     * 15 and 16 to this suit's row of a seat's counters.
     */
    public int trumpSuit = 4;
    /**
     * The tiles each seat committed most recently, indexed by hand.mode. commitPlay replaces the
     * entry on every play.
     */
    public Vector[] pendingTiles = new Vector[4];
    /**
     * The four hands indexed by seat. isSafe skips the seat equal to hand.mode, and commitPlay
     * charges removals to hand.mode, so each hand's mode acts as its seat number.
     */
    public TextBuffer[] seats;

    /**
     * Keeps a reference to the given array, not a copy. It also fills every pendingTiles slot with
     * an empty vector, so none is null before the first play.
     */
    public AiPlayer(TextBuffer[] seats) {
        this.seats = seats;

        for (int i = 0; i < 4; ++i) {
            this.pendingTiles[i] = new Vector();
        }
    }

    /**
     * Seats 0 and 2 use ourLevel and seats 1 and 3 use theirLevel, chosen by the dealer seat.
     * While dealer is still -1, neither test matches and level keeps its value. Every index
     * mapping below reads level, so call this before counting tiles.
     */
    public final void updateLevel() {
        if (this.dealer != 0 && this.dealer != 2) {
            if (this.dealer == 1 || this.dealer == 3) {
                this.level = this.theirLevel;
            }
            return;
        }
        this.level = this.ourLevel;
    }

    /**
     * Unmarks every tile in all five queues of the hand. Callers use it before choosing a fresh
     * selection, so leftover marks from an abandoned or rejected choice are not committed with it.
     */
    private static void clearMarks(TextBuffer hand) {
        for (int suit = 0; suit < 5; ++suit) {
            int size = hand.queues[suit].size();

            for (int i = 0; i < size; ++i) {
                ((Tile) hand.queues[suit].elementAt(i)).marked = false;
            }
        }
    }

    // Counts tiles per rank index; indices 13-19 hold the special ranks.
    private int[] countTiles(Vector tiles) {
        // Plain tiles of ranks 2 to 14 map to index rank - 2, which is 0 to 12. Level-rank tiles
        // map to 13 + suit outside trump and to 17 in trump. Suit-4 tiles of rank 15 and 16 map to
        // 18 and 19, and suit-4 tiles of other ranks are not counted. Example with level 5 and
        // trump suit 2: a 7 of suit 1 counts at 5, a 5 of suit 1 at 14, and a 5 of suit 2 at 17.
        int[] counts = new int[20];
        int size = tiles.size();

        for (int i = 0; i < size; ++i) {
            Tile tile = (Tile) tiles.elementAt(i);
            if (tile.suit != 4 && tile.rank != this.level) {
                ++counts[tile.rank - 2];
            } else if (tile.suit == 4) {
                if (tile.rank == 15) {
                    ++counts[18];
                } else if (tile.rank == 16) {
                    ++counts[19];
                }
            } else if (tile.rank == this.level) {
                if (tile.suit != this.trumpSuit) {
                    ++counts[13 + tile.suit];
                } else {
                    ++counts[17];
                }
            }
        }

        return counts;
    }

    /**
     * Counts indices holding exactly two tiles. An index holding three or more tiles is not
     * counted as a pair.
     */
    private static int countPairs(int[] counts) {
        int pairs = 0;

        for (int i = 0; i < 20; ++i) {
            if (counts[i] == 2) {
                ++pairs;
            }
        }

        return pairs;
    }

    /**
     * Takes two from the lowest pair at or above from, then stops. With no such pair it changes
     * nothing.
     */
    private static void removePair(int[] counts, int from) {
        for (int i = from; i < 20; ++i) {
            if (counts[i] == 2) {
                counts[i] -= 2;
                return;
            }
        }
    }

    /**
     * Removes length pairs, scanning upward from from, and treats indices 13 to 16 as one step, as
     * the run finders do. It does not stop at a gap, so from should be a start returned by
     * findSequenceStart or findSequenceEnd. Example: counts[4] = counts[5] = 2 with from 4 and
     * length 2 empties both entries and returns.
     */
    private static void removePairs(int[] counts, int from, int length) {
        int removed = 0;
        for (int i = from; i < 20; ++i) {
            if (i >= 13 && i <= 16) {
                if (counts[i] == 2) {
                    counts[i] -= 2;
                    // Jumping to 16 lets the loop's increment resume at 17, so at most one
                    // level-rank pair joins a run.
                    i = 16;
                    ++removed;
                    if (length == removed) {
                        return;
                    }
                }
            } else if ((i < 13 || i > 16) && counts[i] == 2) {
                ++removed;
                counts[i] -= 2;
                if (length == removed) {
                    return;
                }
            }
        }
    }

    /**
     * Returns the highest index holding any tile, whether one or two, or -1 when the array is
     * empty. isSafe and the reply code use it as a seat's top holding in a suit.
     */
    private static int lastSingle(int[] counts) {
        for (int i = 19; i >= 0; --i) {
            if (counts[i] > 0) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Lowest index holding exactly one tile, or -1 when there is none.
     */
    private static int firstSingle(int[] counts) {
        for (int i = 0; i < 20; ++i) {
            if (counts[i] == 1) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Highest index holding exactly two tiles, or -1 when there is none.
     */
    private static int lastPair(int[] counts) {
        for (int i = 19; i >= 0; --i) {
            if (counts[i] == 2) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Lowest index holding exactly two tiles, or -1 when there is none.
     */
    private static int firstPair(int[] counts) {
        for (int i = 0; i < 20; ++i) {
            if (counts[i] == 2) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Finds a run of length consecutive pairs and returns its lowest index, or -1. Tops are tried
     * from index 19 down, so the run with the highest top wins. Consecutive means neighbouring
     * indices, with three exceptions: the empty level index level - 2 is stepped over, the
     * non-trump level group 13 to 16 counts as one step between 12 and 17, and 17, 18 and 19 chain
     * together.
     */
    private static int findSequenceStart(int[] counts, int level, int length) {
        // True when any non-trump level-rank index holds a pair. The group can then fill the step
        // between index 12 and index 17.
        boolean hasLevelPair = false;

        for (int i = 13; i <= 16; ++i) {
            if (counts[i] == 2) {
                hasLevelPair = true;
                break;
            }
        }

        // Each candidate i is a pair that may be the top of a run. top stays -1 when i cannot end
        // one.
        for (int i = 19; i >= 1; --i) {
            int top = -1;
            if (counts[i] == 2) {
                if (i <= 12) {
                    // A pair directly below makes i a top. Otherwise, if i sits just above the
                    // empty level index, its lower neighbour is i - 2. Example: with level 5 the
                    // empty index is 3, so pairs at 4 and 2 make 4 a top.
                    if (counts[i - 1] == 2) {
                        top = i;
                    } else if (i == level - 2 + 1 && i != 1 && counts[i - 2] == 2) {
                        top = i;
                    }
                } else if (i != 18 && i != 19 || counts[i - 1] != 2) {
                    // 18 and 19 reach the else branch when the index right below holds a pair. 17
                    // can be a top only through the level group. A pair in 13 to 16 can be one
                    // only if index 12 holds a pair, and then the top is moved to 16 so the walk
                    // handles the group as one step.
                    if (i == 17 && hasLevelPair) {
                        top = i;
                    } else if (i >= 13 && i <= 16 && counts[12] == 2) {
                        top = 16;
                    }
                } else {
                    // Reached for 18 over a pair at 17, or 19 over a pair at 18.
                    top = i;
                }
            }

            // Walks down from the top, counting pairs. The index where the count reaches length is
            // the run's lowest index and is returned.
            int found = 0;
            if (top != -1) {
                for (int j = top; j >= 0; --j) {
                    // The level group counts once and the walk jumps to 12. Without a pair in the
                    // group, the run cannot pass through it.
                    if (j == 16) {
                        if (!hasLevelPair) {
                            break;
                        }

                        ++found;
                        j = 13;
                        if (found != 0 && found == length) {
                            return 13;
                        }
                    } else if (j != 16 && counts[j] == 2 && j != level - 2) {
                        // Example with level 2 and pairs at 6 and 5, length 2: the top is 6, the
                        // walk counts 6 and then 5, and 5 is returned.
                        if (++found != 0 && found == length) {
                            return j;
                        }
                    } else if (j != level - 2) {
                        // Any other missing pair ends this top's walk. The level index itself is
                        // passed over without counting, since countTiles never fills it.
                        break;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Mirror of findSequenceStart that scans bottoms upward from index 0, so it picks the run with
     * the lowest bottom. It returns that bottom index, or -1. The stepping rules are the same: the
     * level index is skipped, the group 13 to 16 counts once between 12 and 17, and 17 to 19
     * chain.
     */
    private static int findSequenceEnd(int[] counts, int level, int length) {
        // Same test as in findSequenceStart: whether any non-trump level-rank index holds a pair.
        boolean hasLevelPair = false;

        for (int i = 13; i <= 16; ++i) {
            if (counts[i] == 2) {
                hasLevelPair = true;
                break;
            }
        }

        // Index 19 is never tried as a bottom, because a run needs at least one pair above its
        // bottom.
        for (int i = 0; i < 19; ++i) {
            int bottom = -1;
            if (counts[i] == 2) {
                // Below 12, a pair directly above makes i a bottom. So does a pair two above when
                // i sits just under the empty level index (i == level - 3); with level 2 that test
                // never matches.
                if (i < 12) {
                    if (counts[i + 1] == 2) {
                        bottom = i;
                    } else if (i == level - 2 - 1 && counts[i + 2] == 2) {
                        bottom = i;
                    }
                } else if (i >= 17 && counts[i + 1] == 2) {
                    // 17 and 18 start a run with the pair directly above them.
                    bottom = i;
                } else if (i >= 13 && i <= 16 && counts[17] == 2) {
                    // A pair anywhere in 13 to 16 starts a run through 17, and the bottom is fixed
                    // at 13 so the walk treats the group as one step.
                    bottom = 13;
                } else if (i == 12 && hasLevelPair) {
                    // 12 can continue into the level group when the group holds a pair.
                    bottom = i;
                }

                // Walks up from the bottom, counting pairs until length is reached.
                int found = 0;
                if (bottom != -1) {
                    for (int j = bottom; j <= 19; ++j) {
                        // The level group counts once, and the walk jumps on to 17.
                        if (j == 13) {
                            if (!hasLevelPair) {
                                break;
                            }

                            ++found;
                            j = 16;
                            if (found != 0 && found == length) {
                                // Returns the bottom where the walk began, not the index reached.
                                return bottom;
                            }
                        } else if (j != 13 && counts[j] == 2 && j != level - 2) {
                            if (++found != 0 && found == length) {
                                return bottom;
                            }
                        } else if (j != level - 2) {
                            // A missing pair other than at the level index ends this bottom's run.
                            break;
                        }
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Turns a rank index and a suit into a strength on one scale: plain non-trump tiles give 2 to
     * 14, plain trump tiles 22 to 34, the non-trump level group level + 40, the trump level tile
     * level + 60, index 18 gives 80 and index 19 gives 100. Example with level 7: index 12 is 14
     * in a plain suit and 34 in trump, a level tile of another suit is 47, and one of trump is 67.
     */
    private int tileSlot(int index, int suit) {
        // Every index up to 12 lands here, including -1 from a failed search. So -1 maps to 1 in a
        // plain suit and 21 in trump rather than failing.
        if (index <= 12) {
            // markTriplet and markSequence find tiles by comparing this result with Tile.slot, so
            // the two must use the same scale.
            if (suit != this.trumpSuit) {
                return index + 2;
            }

            if (suit == this.trumpSuit) {
                return index + 20 + 2;
            }
        } else {
            // All four non-trump level indices share one value, so their order never decides a
            // comparison. markTriplet tells them apart by suit.
            if (index >= 13 && index <= 16) {
                return this.level + 40;
            }
            if (index == 17) {
                return this.level + 60;
            }
            if (index == 18) {
                return 80;
            }
            if (index == 19) {
                return 100;
            }
        }

        // Reached only for an index above 19.
        return 0;
    }

    /**
     * True when no other seat's top holding in the suit (the trump row when isTrump is 1) lies
     * above index. For a single it takes each seat's highest held index, and for a pair each
     * seat's highest pair. A tie counts as passing. It reads every other seat's counters directly.
     */
    private boolean isSafe(TextBuffer hand, int index, int suit, int isTrump, int isPair) {
        int highest = -1;
        boolean safe = true;

        for (int seat = 0; seat < 4; ++seat) {
            // hand.mode is the asking seat, which is left out of the comparison.
            if (seat != hand.mode) {
                int found = 0;
                // The isTrump and isPair flags choose one of four lookups. Any other flag values
                // leave found at 0.
                if (isTrump == 1 && isPair == 0) {
                    found = lastSingle(this.seats[seat].counters[this.trumpSuit]);
                } else if (isTrump == 0 && isPair == 0) {
                    found = lastSingle(this.seats[seat].counters[suit]);
                } else if (isTrump == 1 && isPair == 1) {
                    found = lastPair(this.seats[seat].counters[this.trumpSuit]);
                } else if (isTrump == 0 && isPair == 1) {
                    found = lastPair(this.seats[seat].counters[suit]);
                }

                if (found > highest) {
                    highest = found;
                }
            }
        }

        // A seat with nothing in the suit reports -1, which can never block index.
        if (index < highest) {
            safe = false;
        }

        return safe;
    }

    /**
     * Run form of isSafe. It compares index with the lowest index of the highest-topped run of the
     * same length that findSequenceStart finds in each other seat. Example: a run starting at
     * index 5 fails against another seat's run starting at 7, and passes against one starting at
     * 5.
     */
    private boolean isRunSafe(TextBuffer hand, int index, int length, int suit, int isTrump) {
        int highest = -1;
        boolean safe = true;

        for (int seat = 0; seat < 4; ++seat) {
            // The seat given by hand.mode is skipped. A seat without such a run reports -1.
            if (seat != hand.mode) {
                int found = 0;
                if (isTrump == 1) {
                    found = findSequenceStart(this.seats[seat].counters[this.trumpSuit], this.level, length);
                } else if (isTrump == 0) {
                    found = findSequenceStart(this.seats[seat].counters[suit], this.level, length);
                }

                if (found > highest) {
                    highest = found;
                }
            }
        }

        if (index < highest) {
            safe = false;
        }

        return safe;
    }

    /**
     * Highest single or pair index in the suit over every seat except (turn + 2) % 4, the seat
     * updateLevel pairs with this one. The seat in turn is included. Returns -1 when no counted
     * seat holds any. Replies play high only when their own top index reaches this value.
     */
    private int maxNeighborNeed(int suit, int isTrump, int isPair) {
        int highest = -1;

        for (int seat = 0; seat < 4; ++seat) {
            if (seat != (this.turn + 2) % 4) {
                int found = 0;
                if (isTrump == 1 && isPair == 0) {
                    found = lastSingle(this.seats[seat].counters[this.trumpSuit]);
                } else if (isTrump == 0 && isPair == 0) {
                    found = lastSingle(this.seats[seat].counters[suit]);
                } else if (isTrump == 1 && isPair == 1) {
                    found = lastPair(this.seats[seat].counters[this.trumpSuit]);
                } else if (isTrump == 0 && isPair == 1) {
                    found = lastPair(this.seats[seat].counters[suit]);
                }

                if (found > highest) {
                    highest = found;
                }
            }
        }

        // The result is an index, so callers compare it with indices or pass it through tileSlot
        // before comparing it with bestScore.
        return highest;
    }

    /**
     * Largest start index of a run of length pairs in the suit, over all four seats including the
     * one in turn, or -1. Phases 2 and 3 compare the opposite seat's score with the slot of this
     * value.
     */
    private int maxNeed(int suit, int level, int length, int isTrump) {
        int highest = -1;

        for (int seat = 0; seat < 4; ++seat) {
            int found = 0;
            if (isTrump == 0) {
                found = findSequenceStart(this.seats[seat].counters[suit], level, length);
            } else if (isTrump == 1) {
                found = findSequenceStart(this.seats[seat].counters[this.trumpSuit], level, length);
            }

            if (found > highest) {
                highest = found;
            }
        }

        return highest;
    }

    /**
     * Keeps a seat's counters in step with its queues when a tile leaves. Plain tiles come off the
     * given suit's row at rank - 2. Suit-4 tiles of rank 15 and 16, and every level-rank tile,
     * come off the trump row at 18, 19, 13 + suit or 17, matching countTiles. Suit-4 tiles of
     * other ranks change nothing.
     */
    public final void removeTile(Tile tile, int suit, int seat) {
        // For a plain tile the suit argument, not tile.suit, selects the row; commitPlay passes
        // the queue index the tile came from.
        if (tile.suit != 4 && tile.rank != this.level) {
            --this.seats[seat].counters[suit][tile.rank - 2];
            return;
        }
        // Suit-4 tiles reach only the two checks below; the level-rank test applies only to tiles
        // outside suit 4.
        if (tile.suit == 4) {
            if (tile.rank == 15) {
                --this.seats[seat].counters[this.trumpSuit][18];
                return;
            }
            if (tile.rank == 16) {
                --this.seats[seat].counters[this.trumpSuit][19];
                return;
            }
        } else if (tile.rank == this.level) {
            // A level tile outside trump goes to 13 + its own suit, while a trump level tile goes
            // to 17.
            if (tile.suit != this.trumpSuit) {
                --this.seats[seat].counters[this.trumpSuit][13 + tile.suit];
                return;
            }
            --this.seats[seat].counters[this.trumpSuit][17];
        }
    }

    // Marks up to count tiles of the given index; for indices 13-16 the index also selects the suit.
    private void markTriplet(int suit, int index, int count) {
        // Finds tiles by slot, so for a plain index any unmarked tile of that strength qualifies.
        // For 13 to 16, which share one slot, the tile's suit must also equal index - 13. Marked
        // tiles are always skipped, which is why a caller can pass a pair index twice with count 1
        // and get both tiles. If fewer tiles match, fewer are marked, with no error.
        int slot = this.tileSlot(index, suit);
        // Always the hand of seat turn, whatever hand the caller is working on.
        Vector queue = this.seats[this.turn].queues[suit];
        int markedCount = 0;
        int size = queue.size();

        for (int i = 0; i < size; ++i) {
            Tile tile = (Tile) queue.elementAt(i);
            if (tile.slot == slot) {
                if (index >= 13 && index <= 16 || tile.marked) {
                    // Level group case: the slot alone cannot tell the four suits apart, so the
                    // suit is checked as well.
                    if (index >= 13 && index <= 16 && !tile.marked && tile.suit == index - 13) {
                        tile.marked = true;
                        if (++markedCount == count) {
                            return;
                        }
                    }
                } else {
                    // Plain case: the first count unmarked tiles with the slot are taken in queue
                    // order.
                    tile.marked = true;
                    if (++markedCount == count) {
                        return;
                    }
                }
            }
        }
    }

    // Marks count consecutive pairs starting at the given index.
    private void markSequence(int suit, int index, int count) {
        // Starting at the first tile with the start slot, marks each adjacent pair of equal tiles
        // whose slot is above the last marked pair's, until count pairs are marked. It needs equal
        // tiles to sit next to each other and slots to rise along the queue. It does not check
        // that the pairs are consecutive, because every caller gets its start from
        // findSequenceStart or findSequenceEnd.
        int slot = this.tileSlot(index, suit);
        Vector queue = this.seats[this.turn].queues[suit];
        int lastSlot = 0;
        int markedPairs = 0;
        int size = queue.size();

        // Stops one short of the end because each step looks at the next tile too.
        for (int i = 0; i < size - 1; ++i) {
            Tile tile = (Tile) queue.elementAt(i);
            // Once a pair is marked, later tiles qualify whatever their slot, so the run continues
            // upward.
            if (tile.slot == slot || markedPairs > 0) {
                Tile next = (Tile) queue.elementAt(i + 1);
                // The slot test keeps the second tile of a just-marked pair from pairing again
                // with the tile after it. lastSlot starts at 0, below every slot on the tileSlot
                // scale.
                if (tile.suit == next.suit && tile.rank == next.rank && tile.slot > lastSlot) {
                    tile.marked = true;
                    next.marked = true;
                    lastSlot = tile.slot;
                    if (++markedPairs == count) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Returns a new vector of the hand's marked tiles, in suit order and then queue order. The
     * marks themselves are left unchanged.
     */
    private static Vector collectMarked(TextBuffer hand) {
        Vector result = new Vector();
        Vector[] queues = hand.queues;

        for (int suit = 0; suit < 5; ++suit) {
            int size = queues[suit].size();

            for (int i = 0; i < size; ++i) {
                Tile tile = (Tile) queues[suit].elementAt(i);
                if (tile.marked) {
                    result.addElement(tile);
                }
            }
        }

        return result;
    }

    /**
     * Finishes a play: stores the marked tiles as the seat's pending play, adds their points to
     * totalScore, raises phase by one, moves turn to the next seat, then deletes the marked tiles
     * from the hand and its counters. No other method removes tiles from a hand, so a play must be
     * fully marked before this runs.
     */
    private void commitPlay(TextBuffer hand) {
        // Indexed by hand.mode, so the hand records its own last play even when it is not seat
        // turn.
        this.pendingTiles[hand.mode] = collectMarked(hand);
        this.chowCount = 0;
        this.pungCount = 0;
        // phase keeps rising past 3 here. takeTurn does nothing for larger values.
        ++this.phase;
        this.stage = 4;
        // Collected again before the removal loop below, which would otherwise leave nothing
        // marked to score.
        this.totalScore += scoreTiles(collectMarked(hand));
        // Advances from turn's own value, not from hand.mode, so the committed hand should be the
        // one in turn.
        this.turn = (this.turn + 1) % 4;

        for (int suit = 0; suit < 5; ++suit) {
            int size = hand.queues[suit].size();

            // Walks backwards so removing an element does not shift the tiles not yet visited.
            for (int i = size - 1; i >= 0; --i) {
                Tile tile = (Tile) hand.queues[suit].elementAt(i);
                if (tile.marked) {
                    // Counters are updated before the tile leaves the queue, using the queue's
                    // suit index.
                    this.removeTile(tile, suit, hand.mode);
                    hand.queues[suit].removeElementAt(i);
                }
            }
        }
    }

    /**
     * Scores by rank alone: 5 for rank 5, 10 for ranks 10 and 13, nothing otherwise. Example:
     * tiles of ranks 5, 10, 13 and 7 score 5 + 10 + 10 = 25. These ranks sit at indices 3, 8 and
     * 11 under rank - 2, which is why the pickers below treat those indices specially.
     */
    public static int scoreTiles(Vector tiles) {
        int score = 0;
        int size = tiles.size();

        for (int i = 0; i < size; ++i) {
            Tile tile = (Tile) tiles.elementAt(i);
            // Suit is ignored, so a point rank scores the same in every suit, trump included.
            if (tile.rank == 5) {
                score += 5;
            } else if (tile.rank == 10 || tile.rank == 13) {
                score += 10;
            }
        }

        return score;
    }

    /**
     * Chooses a tile to give away cheaply: a lone tile outside the point indices 3, 8 and 11, then
     * a pair outside them, then any lone tile, then any pair. Returns -1 only when the array holds
     * no index with one or two tiles.
     */
    private static int firstIsolated(int[] counts) {
        for (int pass = 0; pass < 4; ++pass) {
            for (int i = 0; i < 20; ++i) {
                // Each pass rescans from index 0, so within a pass the lowest index wins.
                if (pass == 0 && counts[i] == 1 && i != 3 && i != 8 && i != 11) {
                    return i;
                }

                if (pass == 1 && counts[i] == 2 && i != 3 && i != 8 && i != 11) {
                    return i;
                }

                // Passes 2 and 3 no longer exclude point indices, so a suit holding only point
                // tiles still yields one.
                if (pass == 2 && counts[i] == 1) {
                    return i;
                }

                if (pass == 3 && counts[i] == 2) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Returns count indices of lone tiles, point-free ones first and then those at 3, 8 and 11.
     * Returns null if there are too few. With count 0 it also returns null, but callers then loop
     * zero times and never read the result.
     */
    private static int[] pickSingles(int[] counts, int count) {
        int[] picks = new int[count];
        int picked = 0;

        // Pass 0 takes point-free singles and pass 1 the point singles, each scanning from the
        // lowest index.
        for (int pass = 0; pass < 2; ++pass) {
            for (int i = 0; i < 20; ++i) {
                if (pass == 0 && counts[i] == 1 && i != 3 && i != 8 && i != 11) {
                    picks[picked] = i;
                    if (++picked == count) {
                        return picks;
                    }
                } else if (pass == 1 && counts[i] == 1 && (i == 3 || i == 8 || i == 11)) {
                    picks[picked] = i;
                    if (++picked == count) {
                        return picks;
                    }
                }
            }
        }

        // Reached only when both passes together found fewer than count lone tiles.
        return null;
    }

    /**
     * Fills count picks in this order: lone point-free tiles, point-free pairs, lone point tiles,
     * point pairs. A pair adds its index twice, so two markTriplet calls with count 1 take both
     * tiles. Example: a lone tile at 0 and a pair at 4 with count 3 give {0, 4, 4}. Returns null
     * when the array holds too few tiles.
     */
    private static int[] pickSinglesOrPairs(int[] counts, int count) {
        int[] picks = new int[count];
        int picked = 0;

        for (int pass = 0; pass < 4; ++pass) {
            for (int i = 0; i < 20; ++i) {
                if (pass == 0 && counts[i] == 1 && i != 3 && i != 8 && i != 11) {
                    picks[picked] = i;
                    if (++picked == count) {
                        return picks;
                    }
                } else if (pass == 1 && counts[i] == 2 && i != 3 && i != 8 && i != 11) {
                    // The first copy of a pair index can fill the last open place on its own,
                    // leaving the second tile unmarked.
                    picks[picked] = i;
                    if (++picked == count) {
                        return picks;
                    }

                    picks[picked] = i;
                    if (++picked == count) {
                        return picks;
                    }
                } else if (pass == 2 && counts[i] == 1 && (i == 3 || i == 8 || i == 11)) {
                    picks[picked] = i;
                    if (++picked == count) {
                        return picks;
                    }
                } else if (pass == 3 && counts[i] == 2 && (i == 3 || i == 8 || i == 11)) {
                    picks[picked] = i;
                    if (++picked == count) {
                        return picks;
                    }

                    picks[picked] = i;
                    if (++picked == count) {
                        return picks;
                    }
                }
            }
        }

        // Returns null when all four passes together cannot supply count tiles.
        return null;
    }

    /**
     * Lowest pair outside the point indices, else the lowest point pair, else -1. Replies use it
     * to give up a pair that costs the fewest points.
     */
    private static int firstPairNonTrump(int[] counts) {
        for (int pass = 0; pass < 2; ++pass) {
            for (int i = 0; i < 20; ++i) {
                if (pass == 0 && counts[i] == 2 && i != 3 && i != 8 && i != 11) {
                    return i;
                }

                if (pass == 1 && counts[i] == 2 && (i == 3 || i == 8 || i == 11)) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Returns count pair indices, point-free pairs first, each listed once because callers mark
     * two tiles per entry. Returns null if there are too few pairs.
     */
    private static int[] pickPairs(int[] counts, int count) {
        int[] picks = new int[count];
        int picked = 0;

        for (int pass = 0; pass < 2; ++pass) {
            for (int i = 0; i < 20; ++i) {
                if (pass == 0 && counts[i] == 2 && i != 3 && i != 8 && i != 11) {
                    picks[picked] = i;
                    if (++picked == count) {
                        return picks;
                    }
                } else if (pass == 1 && counts[i] == 2 && (i == 3 || i == 8 || i == 11)) {
                    picks[picked] = i;
                    if (++picked == count) {
                        return picks;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Prefers points: a lone tile at 3, 8 or 11, then any lone tile, then a point pair, then any
     * pair, or -1 when the array is empty. Replies mostly test its result against -1 to learn
     * whether the trump row holds anything.
     */
    private static int firstTileAny(int[] counts) {
        for (int pass = 0; pass < 4; ++pass) {
            for (int i = 0; i < 20; ++i) {
                if (pass == 0 && counts[i] == 1 && (i == 3 || i == 8 || i == 11)) {
                    return i;
                }

                if (pass == 1 && counts[i] == 1) {
                    return i;
                }

                if (pass == 2 && counts[i] == 2 && (i == 3 || i == 8 || i == 11)) {
                    return i;
                }

                if (pass == 3 && counts[i] == 2) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Lowest point pair, else the lowest pair, else -1.
     */
    private static int firstPairAny(int[] counts) {
        for (int pass = 0; pass < 2; ++pass) {
            for (int i = 0; i < 20; ++i) {
                if (pass == 0 && counts[i] == 2 && (i == 3 || i == 8 || i == 11)) {
                    return i;
                }

                if (pass == 1 && counts[i] == 2) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Looks only at indices whose tileSlot in the suit exceeds threshold, so any result beats that
     * strength. Among those it prefers points: a lone 10-point tile (index 8 or 11), a lone
     * 5-point tile (3), a 10-point pair, a 5-point pair, any lone tile, any pair. Example in trump
     * with threshold 30: a lone tile at 8 has slot 30 and fails, while a lone tile at 11 has slot
     * 33 and is returned.
     */
    private int firstNeeded(int[] counts, int suit, int threshold) {
        for (int pass = 0; pass < 6; ++pass) {
            for (int i = 0; i < 20; ++i) {
                // tileSlot is recomputed for every index on every pass, which reads the current
                // level and trumpSuit.
                if (pass == 0 && this.tileSlot(i, suit) > threshold && counts[i] == 1 && (i == 8 || i == 11)) {
                    return i;
                }

                if (pass == 1 && this.tileSlot(i, suit) > threshold && counts[i] == 1 && i == 3) {
                    return i;
                }

                if (pass == 2 && this.tileSlot(i, suit) > threshold && counts[i] == 2 && (i == 8 || i == 11)) {
                    return i;
                }

                if (pass == 3 && this.tileSlot(i, suit) > threshold && counts[i] == 2 && i == 3) {
                    return i;
                }

                if (pass == 4 && this.tileSlot(i, suit) > threshold && counts[i] == 1) {
                    return i;
                }

                if (pass == 5 && this.tileSlot(i, suit) > threshold && counts[i] == 2) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Pair form of firstNeeded: the lowest pair whose slot exceeds threshold, 10-point pairs
     * first, then 5-point pairs, then any pair. Returns -1 when no pair is strong enough.
     */
    private int firstNeededPair(int[] counts, int suit, int threshold) {
        for (int pass = 0; pass < 3; ++pass) {
            for (int i = 0; i < 20; ++i) {
                if (pass == 0 && this.tileSlot(i, suit) > threshold && counts[i] == 2 && (i == 8 || i == 11)) {
                    return i;
                }

                if (pass == 1 && this.tileSlot(i, suit) > threshold && counts[i] == 2 && i == 3) {
                    return i;
                }

                if (pass == 2 && this.tileSlot(i, suit) > threshold && counts[i] == 2) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Same point-first order as firstNeeded without a threshold. The reply code uses it to hand
     * points to the opposite seat when that seat is winning.
     */
    private static int firstAnySingle(int[] counts) {
        for (int pass = 0; pass < 6; ++pass) {
            for (int i = 0; i < 20; ++i) {
                if (pass == 0 && counts[i] == 1 && (i == 8 || i == 11)) {
                    return i;
                }

                if (pass == 1 && counts[i] == 1 && i == 3) {
                    return i;
                }

                if (pass == 2 && counts[i] == 2 && (i == 8 || i == 11)) {
                    return i;
                }

                if (pass == 3 && counts[i] == 2 && i == 3) {
                    return i;
                }

                if (pass == 4 && counts[i] == 1) {
                    return i;
                }

                if (pass == 5 && counts[i] == 2) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Point-first counterpart of pickSinglesOrPairs: lone 10-point tiles, lone 5-point tiles,
     * 10-point pairs, 5-point pairs, then lone and paired point-free tiles. A pair adds its index
     * twice. Returns null if the array holds too few tiles.
     */
    private static int[] pickMixed(int[] counts, int count) {
        int picked = 0;
        int[] picks = new int[count];

        for (int pass = 0; pass < 6; ++pass) {
            for (int i = 0; i < 20; ++i) {
                if (pass == 0 && counts[i] == 1 && (i == 8 || i == 11)) {
                    picks[picked] = i;
                    if (++picked == count) {
                        return picks;
                    }
                } else if (pass == 1 && counts[i] == 1 && i == 3) {
                    picks[picked] = i;
                    if (++picked == count) {
                        return picks;
                    }
                } else if (pass == 2 && counts[i] == 2 && (i == 8 || i == 11)) {
                    picks[picked] = i;
                    if (++picked == count) {
                        return picks;
                    }

                    picks[picked] = i;
                    if (++picked == count) {
                        return picks;
                    }
                } else if (pass == 3 && counts[i] == 2 && i == 3) {
                    picks[picked] = i;
                    if (++picked == count) {
                        return picks;
                    }

                    picks[picked] = i;
                    if (++picked == count) {
                        return picks;
                    }
                } else if (pass == 4 && counts[i] == 1 && i != 3 && i != 8 && i != 11) {
                    picks[picked] = i;
                    if (++picked == count) {
                        return picks;
                    }
                } else if (pass == 5 && counts[i] == 2 && i != 3 && i != 8 && i != 11) {
                    picks[picked] = i;
                    if (++picked == count) {
                        return picks;
                    }

                    picks[picked] = i;
                    if (++picked == count) {
                        return picks;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Lone tiles with points first: 10-point tiles, then 5-point tiles, then the rest. Returns
     * null if fewer than count lone tiles exist.
     */
    private static int[] pickSingleSeq(int[] counts, int count) {
        int picked = 0;
        int[] picks = new int[count];

        for (int pass = 0; pass < 3; ++pass) {
            for (int i = 0; i < 20; ++i) {
                if (pass == 0 && counts[i] == 1 && (i == 8 || i == 11)) {
                    picks[picked] = i;
                    if (++picked == count) {
                        return picks;
                    }
                } else if (pass == 1 && counts[i] == 1 && i == 3) {
                    picks[picked] = i;
                    if (++picked == count) {
                        return picks;
                    }
                } else if (pass == 2 && counts[i] == 1 && i != 3 && i != 8 && i != 11) {
                    picks[picked] = i;
                    if (++picked == count) {
                        return picks;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Lowest 10-point pair, else the lowest 5-point pair, else any pair, else -1.
     */
    private static int firstPairSeq(int[] counts) {
        for (int pass = 0; pass < 3; ++pass) {
            for (int i = 0; i < 20; ++i) {
                if (pass == 0 && counts[i] == 2 && (i == 8 || i == 11)) {
                    return i;
                }

                if (pass == 1 && counts[i] == 2 && i == 3) {
                    return i;
                }

                if (pass == 2 && counts[i] == 2) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Pair indices in point-first order, each listed once. Returns null if there are too few
     * pairs.
     */
    private static int[] pickPairSeq(int[] counts, int count) {
        int picked = 0;
        int[] picks = new int[count];

        for (int pass = 0; pass < 3; ++pass) {
            for (int i = 0; i < 20; ++i) {
                if (pass == 0 && counts[i] == 2 && (i == 8 || i == 11)) {
                    picks[picked] = i;
                    if (++picked == count) {
                        return picks;
                    }
                } else if (pass == 1 && counts[i] == 2 && i == 3) {
                    picks[picked] = i;
                    if (++picked == count) {
                        return picks;
                    }
                } else if (pass == 2 && counts[i] == 2 && i != 3 && i != 8 && i != 11) {
                    picks[picked] = i;
                    if (++picked == count) {
                        return picks;
                    }
                }
            }
        }

        return null;
    }

    // Returns {suit, index} of the first matching tile, skipping excludedSuit unless it is -1.
    private int[] findBestTile(TextBuffer hand, int excludedSuit) {
        // Searches the hand's counters, not its queues, looking at every non-trump suit before the
        // trump suit. Within each group it takes a lone point-free tile, then a point-free pair,
        // then any lone tile, then any pair. The rank index is scanned outside the suit, so the
        // lowest index wins across suits. A pair index still yields one tile.
        int[] result = new int[2];

        // Group 0 holds the non-trump suits and group 1 the trump suit.
        for (int group = 0; group < 2; ++group) {
            for (int pass = 0; pass < 4; ++pass) {
                for (int i = 0; i < 20; ++i) {
                    for (int suit = 0; suit < 5; ++suit) {
                        // An excludedSuit of -1 allows every suit, and any other value skips that
                        // one suit.
                        if ((excludedSuit != -1 && suit != excludedSuit || excludedSuit == -1)
                                && (suit != this.trumpSuit && group == 0 || suit == this.trumpSuit && group == 1)) {
                            if (pass == 0 && hand.counters[suit][i] == 1 && i != 3 && i != 8 && i != 11) {
                                result[0] = suit;
                                result[1] = i;
                                return result;
                            }

                            if (pass == 1 && hand.counters[suit][i] == 2 && i != 3 && i != 8 && i != 11) {
                                result[0] = suit;
                                result[1] = i;
                                return result;
                            }

                            if (pass == 2 && hand.counters[suit][i] == 1) {
                                result[0] = suit;
                                result[1] = i;
                                return result;
                            }

                            if (pass == 3 && hand.counters[suit][i] == 2) {
                                result[0] = suit;
                                result[1] = i;
                                return result;
                            }
                        }
                    }
                }
            }
        }

        // Reached only when no allowed row holds an index with one or two tiles.
        result[0] = -1;
        result[1] = -1;
        return result;
    }

    /**
     * Collects count {suit, index} picks in findBestTile's group, index and suit order. It takes
     * lone point-free tiles, point-free pairs, lone point tiles, then point pairs. A pair fills
     * two entries, so two markTriplet calls with count 1 take both tiles. Returns null when it
     * cannot fill count entries.
     */
    private int[][] findTiles(TextBuffer hand, int count, int excludedSuit) {
        int[][] result = new int[count][2];
        int found = 0;

        for (int group = 0; group < 2; ++group) {
            for (int pass = 0; pass < 4; ++pass) {
                for (int i = 0; i < 20; ++i) {
                    for (int suit = 0; suit < 5; ++suit) {
                        if ((excludedSuit != -1 && suit != excludedSuit || excludedSuit == -1)
                                && (suit != this.trumpSuit && group == 0 || suit == this.trumpSuit && group == 1)) {
                            if (pass == 0 && hand.counters[suit][i] == 1 && i != 3 && i != 8 && i != 11) {
                                result[found][0] = suit;
                                result[found][1] = i;
                                if (++found == count) {
                                    return result;
                                }
                            } else if (pass == 1 && hand.counters[suit][i] == 2 && i != 3 && i != 8 && i != 11) {
                                // The first copy of a pair can fill the last place on its own, in
                                // which case the pair is split.
                                result[found][0] = suit;
                                result[found][1] = i;
                                if (++found == count) {
                                    return result;
                                }

                                // The second copy of the same pair, so the same suit and index
                                // appear twice in a row.
                                result[found][0] = suit;
                                result[found][1] = i;
                                if (++found == count) {
                                    return result;
                                }
                            } else if (pass == 2 && hand.counters[suit][i] == 1 && (i == 3 || i == 8 || i == 11)) {
                                result[found][0] = suit;
                                result[found][1] = i;
                                if (++found == count) {
                                    return result;
                                }
                            } else if (pass == 3 && hand.counters[suit][i] == 2 && (i == 3 || i == 8 || i == 11)) {
                                result[found][0] = suit;
                                result[found][1] = i;
                                if (++found == count) {
                                    return result;
                                }

                                result[found][0] = suit;
                                result[found][1] = i;
                                if (++found == count) {
                                    return result;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached only when the allowed suits hold fewer than count tiles that qualify.
        return null;
    }

    /**
     * Returns one {suit, index} in point-first order, non-trump suits before trump: a lone
     * 10-point tile, a lone 5-point tile, a 10-point pair, a 5-point pair, any lone tile, any
     * pair. Returns {-1, -1} when nothing qualifies. Replies use it to give points to the opposite
     * seat.
     */
    private int[] findBestPair(TextBuffer hand, int excludedSuit) {
        int[] result = new int[2];

        for (int group = 0; group < 2; ++group) {
            for (int pass = 0; pass < 6; ++pass) {
                for (int i = 0; i < 20; ++i) {
                    for (int suit = 0; suit < 5; ++suit) {
                        if ((excludedSuit != -1 && suit != excludedSuit || excludedSuit == -1)
                                && (suit != this.trumpSuit && group == 0 || suit == this.trumpSuit && group == 1)) {
                            if (pass == 0 && hand.counters[suit][i] == 1 && (i == 8 || i == 11)) {
                                result[0] = suit;
                                result[1] = i;
                                return result;
                            }

                            if (pass == 1 && hand.counters[suit][i] == 1 && i == 3) {
                                result[0] = suit;
                                result[1] = i;
                                return result;
                            }

                            if (pass == 2 && hand.counters[suit][i] == 2 && (i == 8 || i == 11)) {
                                result[0] = suit;
                                result[1] = i;
                                return result;
                            }

                            if (pass == 3 && hand.counters[suit][i] == 2 && i == 3) {
                                result[0] = suit;
                                result[1] = i;
                                return result;
                            }

                            if (pass == 4 && hand.counters[suit][i] == 1) {
                                result[0] = suit;
                                result[1] = i;
                                return result;
                            }

                            if (pass == 5 && hand.counters[suit][i] == 2) {
                                result[0] = suit;
                                result[1] = i;
                                return result;
                            }
                        }
                    }
                }
            }
        }

        result[0] = -1;
        result[1] = -1;
        return result;
    }

    /**
     * findTiles with pickMixed's point-first order, scanning non-trump suits before trump. A pair
     * fills two entries. Returns null if count entries cannot be filled.
     */
    private int[][] findPairs(TextBuffer hand, int count, int excludedSuit) {
        int[][] result = new int[count][2];
        int found = 0;

        for (int group = 0; group < 2; ++group) {
            for (int pass = 0; pass < 6; ++pass) {
                for (int i = 0; i < 20; ++i) {
                    for (int suit = 0; suit < 5; ++suit) {
                        if ((excludedSuit != -1 && suit != excludedSuit || excludedSuit == -1)
                                && (suit != this.trumpSuit && group == 0 || suit == this.trumpSuit && group == 1)) {
                            if (pass == 0 && hand.counters[suit][i] == 1 && (i == 8 || i == 11)) {
                                result[found][0] = suit;
                                result[found][1] = i;
                                if (++found == count) {
                                    return result;
                                }
                            } else if (pass == 1 && hand.counters[suit][i] == 1 && i == 3) {
                                result[found][0] = suit;
                                result[found][1] = i;
                                if (++found == count) {
                                    return result;
                                }
                            } else if (pass == 2 && hand.counters[suit][i] == 2 && (i == 8 || i == 11)) {
                                result[found][0] = suit;
                                result[found][1] = i;
                                if (++found == count) {
                                    return result;
                                }

                                result[found][0] = suit;
                                result[found][1] = i;
                                if (++found == count) {
                                    return result;
                                }
                            } else if (pass == 3 && hand.counters[suit][i] == 2 && i == 3) {
                                result[found][0] = suit;
                                result[found][1] = i;
                                if (++found == count) {
                                    return result;
                                }

                                result[found][0] = suit;
                                result[found][1] = i;
                                if (++found == count) {
                                    return result;
                                }
                            } else if (pass == 4 && hand.counters[suit][i] == 1 && i != 3 && i != 8 && i != 11) {
                                result[found][0] = suit;
                                result[found][1] = i;
                                if (++found == count) {
                                    return result;
                                }
                            } else if (pass == 5 && hand.counters[suit][i] == 2 && i != 3 && i != 8 && i != 11) {
                                result[found][0] = suit;
                                result[found][1] = i;
                                if (++found == count) {
                                    return result;
                                }

                                result[found][0] = suit;
                                result[found][1] = i;
                                if (++found == count) {
                                    return result;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached only when the hand outside excludedSuit holds fewer than count such tiles.
        return null;
    }

    /**
     * Looks through the non-trump suits in order for tiles that pass isSafe. It marks the highest
     * passing lone tiles, then passing runs from 12 pairs down to 2, then passing pairs from the
     * top, and adds to the tallies. The first suit whose tallies total at least one becomes the
     * lead, shaped as one single, one pair, one run, or a mix.
     */
    private boolean planSafeLead(TextBuffer hand) {
        for (int suit = 0; suit < 5; ++suit) {
            int firstChow = -1;
            int tileCount = 0;
            int pairTotal = 0;
            // Trump is never led here; planTrumpLead handles it.
            if (suit != this.trumpSuit) {
                // Counts are built from the queue, so level tiles in this queue land in 13 to 16
                // or 17 as countTiles maps them.
                int[] counts = this.countTiles(hand.queues[suit]);
                // Repeats while the current highest lone tile passes. If it fails, lower lone
                // tiles are not tried.
                boolean again = true;
                while (again) {
                    again = false;
                    int single = -1;
                    // A fresh scan each round, because the previous pick was removed from counts.
                    for (int i = 19; i >= 0; --i) {
                        if (counts[i] == 1) {
                            single = i;
                            break;
                        }
                    }

                    // isTrump 0 and isPair 0: the single is compared with every other seat's
                    // highest holding in this suit.
                    if (single != -1 && this.isSafe(hand, single, suit, 0, 0)) {
                        ++tileCount;
                        ++this.singleMelds;
                        again = true;
                        // Finds the entry just chosen, which holds one tile, and clears it so the
                        // next round finds the next one down.
                        for (int i = single; i < 20; ++i) {
                            if (counts[i] == 1) {
                                --counts[i];
                                break;
                            }
                        }

                        // Marks the real tile in seat turn's hand, matching the count change.
                        this.markTriplet(suit, single, 1);
                    }
                }

                // k indexes sequenceCounts and the run length is k + 2 pairs, tried from longest
                // to shortest. Each found run is removed from counts before the next search.
                for (int k = 10; k >= 0; --k) {
                    boolean more = true;
                    while (more) {
                        more = false;
                        // The highest-topped run of that length; isRunSafe must accept its start.
                        int start = findSequenceStart(counts, this.level, k + 2);
                        if (start != -1 && this.isRunSafe(hand, start, k + 2, suit, 0)) {
                            pairTotal += k + 2;
                            // + binds tighter than <<, so this adds (k + 2) * 2 tiles; a run of 3
                            // pairs adds 6.
                            tileCount += k + 2 << 1;
                            ++this.sequenceCounts[k];
                            more = true;
                            // The pairs are removed from the working counts so later searches do
                            // not reuse them.
                            removePairs(counts, start, k + 2);
                            this.markSequence(suit, start, k + 2);
                            // Records the length of the first run found, which a single-run lead
                            // uses for neededCount.
                            if (firstChow == -1) {
                                firstChow = k + 2;
                            }
                        }
                    }
                }

                // Pairs are taken from the highest down and stop at the first one that fails
                // isSafe.
                boolean morePairs = true;
                while (morePairs) {
                    morePairs = false;
                    // lastPair finds the highest remaining pair, and removePair takes the lowest
                    // pair at or above it, which is the same one.
                    int pair = lastPair(counts);
                    if (pair != -1 && this.isSafe(hand, pair, suit, 0, 1)) {
                        ++pairTotal;
                        tileCount += 2;
                        ++this.pairMelds;
                        morePairs = true;
                        removePair(counts, pair);
                        this.markTriplet(suit, pair, 2);
                    }
                }

                // The tallies are fields, so these totals include whatever they held before this
                // call.
                int chowTotal = 0;
                for (int k = 0; k < 11; ++k) {
                    chowTotal += this.sequenceCounts[k];
                }

                // Copied from the fields, not from this suit's own counters tileCount and
                // pairTotal.
                int singles = this.singleMelds;
                int pairs = this.pairMelds;
                int total = singles + pairs + chowTotal;
                // Example: a suit giving only one passing run of 3 pairs has total 1 and chowTotal
                // 1, so kind is 2 and six tiles are needed. With nothing found, total is 0 and the
                // next suit is tried.
                int kind = singles == 1 && total == 1 ? 0
                        : pairs == 1 && total == 1 ? 1
                        : chowTotal == 1 && total == 1 ? 2
                        : total > 1 ? 3 : -1;
                // Tiles already marked in an earlier suit whose total stayed 0 cannot exist,
                // because a mark always comes with a tally increment.
                if (kind != -1) {
                    this.focusSeat = suit;
                    // 14 equals tileSlot(12, s) for any non-trump suit s, the top value a plain
                    // non-trump tile can have.
                    this.bestScore = 14;
                    this.bestSeat = hand.mode;
                    if (kind == 0) {
                        this.neededCount = 1;
                        this.meldType = 0;
                    } else if (kind == 1) {
                        this.neededCount = 2;
                        this.meldType = 1;
                    } else if (kind == 2) {
                        // Twice the first run's pair count; a run of 4 pairs needs 8 tiles.
                        this.neededCount = firstChow << 1;
                        this.meldType = 2;
                        this.focusRank = firstChow;
                    } else if (kind == 3) {
                        // A mixed lead needs every marked tile. leadPairs counts the pairs inside
                        // runs plus the standalone pairs.
                        this.neededCount = tileCount;
                        this.meldType = 3;
                        this.focusRank = firstChow;
                        this.leadPairs = pairTotal;
                    }

                    return true;
                }
            }
        }

        // No non-trump suit produced anything, so the caller tries the next planner.
        return false;
    }

    /**
     * Leads from trump. It tries a run first, from 12 pairs down, taking the lowest-bottomed run
     * of each length that passes isRunSafe. Failing that it leads the lowest lone trump, then the
     * lowest trump pair. Lone tiles and pairs are skipped at point indices and above index 14,
     * which rules out 15 to 19.
     */
    private boolean planTrumpLead(TextBuffer hand) {
        int[] counts = this.countTiles(hand.queues[this.trumpSuit]);

        // Each length is searched once; findSequenceEnd gives the run with the lowest bottom.
        for (int k = 10; k >= 0; --k) {
            // isRunSafe is handed this bottom index, while other seats are measured by
            // findSequenceStart starts.
            int end = findSequenceEnd(counts, this.level, k + 2);
            if (end != -1 && this.isRunSafe(hand, end, k + 2, this.trumpSuit, 1)) {
                this.focusSeat = this.trumpSuit;
                // bestScore starts at the run's lowest tile: index 4 in trump gives 4 + 22 = 26.
                this.bestScore = this.tileSlot(end, this.trumpSuit);
                this.bestSeat = hand.mode;
                // Twice the pair count; a run of 2 pairs needs 4 tiles.
                this.neededCount = k + 2 << 1;
                this.meldType = 2;
                this.focusRank = k + 2;
                this.markSequence(this.trumpSuit, end, k + 2);
                return true;
            }
        }

        // Only the lowest lone trump is tested. If it is a point tile or above 14, no other lone
        // tile is tried.
        int single = firstSingle(counts);
        // 13 and 14 are the level tiles of suits 0 and 1 in countTiles' mapping, so they still
        // pass the index test.
        if (single != -1 && single != 3 && single != 8 && single != 11 && single <= 14) {
            this.focusSeat = this.trumpSuit;
            this.bestScore = this.tileSlot(single, this.trumpSuit);
            this.bestSeat = hand.mode;
            this.neededCount = 1;
            this.meldType = 0;
            this.markTriplet(this.trumpSuit, single, 1);
            return true;
        }

        // Same test for the lowest trump pair.
        int pair = firstPair(counts);
        if (pair != -1 && pair != 3 && pair != 8 && pair != 11 && pair <= 14) {
            this.focusSeat = this.trumpSuit;
            this.bestScore = this.tileSlot(pair, this.trumpSuit);
            this.bestSeat = hand.mode;
            this.neededCount = 2;
            this.meldType = 1;
            this.markTriplet(this.trumpSuit, pair, 2);
            return true;
        }

        // Nothing suitable in trump, so the caller moves to planShortSuitLead.
        return false;
    }

    /**
     * Leads in the non-trump suit where the dealer seat holds the fewest tiles. Suits are tried by
     * the dealer's queue sizes, smallest first, and the lowest pair is played, else the lowest
     * lone tile. Suit 4 and trumpSuit are never led here.
     */
    private boolean planShortSuitLead(TextBuffer hand) {
        // Needs dealer to be a real seat index from 0 to 3.
        Vector[] dealerQueues = this.seats[this.dealer].queues;
        Vector order = new Vector();

        for (int suit = 0; suit < 5; ++suit) {
            int[] entry = new int[2];
            // Each entry pairs the dealer's tile count with its suit, so the suit is kept through
            // sorting.
            entry[0] = dealerQueues[suit].size();
            entry[1] = suit;
            order.addElement(entry);
        }

        // Sort suits by how many tiles the dealer holds, fewest first.
        for (int end = 4; end > 0; --end) {
            // Bubble sort over five entries, with the unsorted range shrinking from the end.
            for (int i = 0; i < end; ++i) {
                int[] current = (int[]) order.elementAt(i);
                int[] next = (int[]) order.elementAt(i + 1);
                // Removing and reinserting one place later swaps neighbours. Strict > keeps ties
                // in suit order.
                if (current[0] > next[0]) {
                    int[] moved = (int[]) order.elementAt(i);
                    order.removeElementAt(i);
                    order.insertElementAt(moved, i + 1);
                }
            }
        }

        // The first suit in sorted order that holds a pair or lone tile in this hand decides the
        // lead.
        for (int i = 0; i < 5; ++i) {
            int[] entry = (int[]) order.elementAt(i);
            // Skips suit 4 and the trump suit even when the dealer holds few tiles there.
            if (entry[1] != 4 && entry[1] != this.trumpSuit) {
                int[] counts = this.countTiles(hand.queues[entry[1]]);
                // A pair is preferred over a lone tile in the same suit.
                int pair = firstPair(counts);
                if (pair != -1) {
                    this.focusSeat = entry[1];
                    this.bestScore = this.tileSlot(pair, entry[1]);
                    this.bestSeat = hand.mode;
                    this.neededCount = 2;
                    this.meldType = 1;
                    this.markTriplet(entry[1], pair, 2);
                    return true;
                }

                // No pair in this suit, so its lowest lone tile is led instead.
                int single = firstSingle(counts);
                if (single != -1) {
                    this.focusSeat = entry[1];
                    this.bestScore = this.tileSlot(single, entry[1]);
                    this.bestSeat = hand.mode;
                    this.neededCount = 1;
                    this.meldType = 0;
                    this.markTriplet(entry[1], single, 1);
                    return true;
                }
            }
        }

        // No allowed suit held anything, so takeTurn goes on to planFallback.
        return false;
    }

    /**
     * Last resort. It leads the one tile that findBestTile picks, even when that tile is half of a
     * pair, and searches for a pair only when findBestTile finds nothing. In that search it looks
     * at point-free pairs first and non-trump suits before trump.
     */
    private boolean planFallback(TextBuffer hand) {
        // Excluding no suit, so trump can be chosen once every non-trump row is empty.
        int[] tile = this.findBestTile(hand, -1);
        if (tile[1] != -1) {
            this.focusSeat = tile[0];
            this.bestScore = this.tileSlot(tile[1], tile[0]);
            this.bestSeat = hand.mode;
            // A single is led even when findBestTile returned a pair's index, because meldType 0
            // and count 1 are used.
            this.neededCount = 1;
            this.meldType = 0;
            this.markTriplet(tile[0], tile[1], 1);
            return true;
        }

        // {-1, -1} remains if the labelled search finds no pair.
        int[] pair = new int[2];
        pair[0] = -1;
        pair[1] = -1;
        // The label lets the first hit leave all four loops at once.
        search:
        for (int group = 0; group < 2; ++group) {
            for (int pass = 0; pass < 2; ++pass) {
                for (int i = 0; i < 20; ++i) {
                    for (int suit = 0; suit < 5; ++suit) {
                        // Group 0 is the non-trump suits and group 1 the trump suit.
                        if (suit != this.trumpSuit && group == 0 || suit == this.trumpSuit && group == 1) {
                            if (pass == 0 && hand.counters[suit][i] == 2 && i != 3 && i != 8 && i != 11) {
                                pair[0] = suit;
                                pair[1] = i;
                                break search;
                            }

                            // Pass 1 drops the point-index exclusion.
                            if (pass == 1 && hand.counters[suit][i] == 2) {
                                pair[0] = suit;
                                pair[1] = i;
                                break search;
                            }
                        }
                    }
                }
            }
        }

        if (pair[1] != -1) {
            this.focusSeat = pair[0];
            this.bestScore = this.tileSlot(pair[1], pair[0]);
            this.bestSeat = hand.mode;
            this.neededCount = 2;
            this.meldType = 1;
            this.markTriplet(pair[0], pair[1], 2);
            return true;
        }

        return false;
    }

    /**
     * Plans and commits one play for seat turn. Phase 0 tries the lead planners in order until one
     * marks tiles. Phases 1 to 3 dispatch on meldType and on how many led-suit tiles the seat
     * still holds: enough to follow, some but too few, or none. Replies raise bestScore and
     * bestSeat when their play beats the current best. commitPlay runs only when a branch set
     * done.
     */
    public final void takeTurn() {
        boolean done = false;
        // Phase 0: the seat in turn leads.
        if (this.phase == 0) {
            // Order matters: first a lead no other seat can beat, then trump, then the dealer's
            // short suit, then any tile.
            if (!this.planSafeLead(this.seats[this.turn]) && !this.planTrumpLead(this.seats[this.turn])) {
                boolean planned = this.planShortSuitLead(this.seats[this.turn]);
                // Writes the short-suit planner's result to standard output. The fixed message
                // below is printed only when planFallback also marks nothing.
                System.out.println(planned);
                if (!planned && !this.planFallback(this.seats[this.turn])) {
                    System.out.println("游戏出错");
                }
            }

            // The lead is committed whichever planner succeeded.
            done = true;
        } else if (this.phase == 1) {
            // Second play of a round, answering a single.
            if (this.meldType == 0) {
                boolean noSingle = false;
                int need;
                // For a trump lead, the trump row of every counted seat is read.
                if (this.focusSeat != this.trumpSuit) {
                    need = this.maxNeighborNeed(this.focusSeat, 0, 0);
                } else {
                    need = this.maxNeighborNeed(this.focusSeat, 1, 0);
                }

                // The seat's highest index in the led suit, whether one tile or a pair. -1 means
                // the seat holds none in that row.
                int highest = lastSingle(this.seats[this.turn].counters[this.focusSeat]);
                if (highest == -1) {
                    noSingle = true;
                }

                // The seat can follow suit.
                if (!noSingle) {
                    int slot = this.tileSlot(highest, this.focusSeat);
                    // The top tile is played only if it beats bestScore and no counted seat holds
                    // anything higher. Example: top index 12 in a plain suit is slot 14, which
                    // beats a bestScore of 10 when need is at most 12.
                    if (this.bestScore < slot && need <= highest) {
                        this.bestScore = slot;
                        this.bestSeat = this.turn;
                        this.markTriplet(this.focusSeat, highest, 1);
                    } else {
                        // Otherwise the cheapest tile is given. It still takes the lead if its
                        // slot happens to beat bestScore.
                        int isolated = firstIsolated(this.seats[this.turn].counters[this.focusSeat]);
                        if (this.tileSlot(isolated, this.focusSeat) > this.bestScore) {
                            this.bestScore = this.tileSlot(isolated, this.focusSeat);
                            this.bestSeat = this.turn;
                        }

                        this.markTriplet(this.focusSeat, isolated, 1);
                    }
                } else {
                    // Void in the led suit: a trump tile is chosen, point tiles first, and
                    // bestScore is set to it without a comparison.
                    int trump = firstTileAny(this.seats[this.turn].counters[this.trumpSuit]);
                    if (trump != -1) {
                        // Trump slots run from 22 upward, above every plain non-trump slot from 2
                        // to 14.
                        this.bestScore = this.tileSlot(trump, this.trumpSuit);
                        this.bestSeat = this.turn;
                        this.markTriplet(this.trumpSuit, trump, 1);
                    } else {
                        // Neither the led suit nor trump is held, so a tile is discarded by
                        // findBestTile's order.
                        int[] tile = this.findBestTile(this.seats[this.turn], -1);
                        this.markTriplet(tile[0], tile[1], 1);
                    }
                }

                done = true;
            } else if (this.meldType == 1) {
                // Answering a pair. size counts the seat's tiles in the led suit's queue.
                int size = this.seats[this.turn].queues[this.focusSeat].size();
                int need;
                if (this.focusSeat != this.trumpSuit) {
                    need = this.maxNeighborNeed(this.focusSeat, 0, 1);
                } else {
                    need = this.maxNeighborNeed(this.focusSeat, 1, 1);
                }

                // The seat's highest pair in the led suit, or -1.
                int pair = lastPair(this.seats[this.turn].counters[this.focusSeat]);
                // Holding two or more tiles of the suit, both tiles must come from it.
                if (size > 1) {
                    if (pair == -1) {
                        if (pair == -1) {
                            // No pair in the suit, so two of its tiles are given, point-free
                            // first.
                            int[] picks = pickSinglesOrPairs(this.seats[this.turn].counters[this.focusSeat], 2);
                            for (int n = 0; n < 2; ++n) {
                                this.markTriplet(this.focusSeat, picks[n], 1);
                            }

                            done = true;
                        }
                    } else {
                        // Same test as for a single: the top pair must beat bestScore and reach
                        // every counted seat's top pair.
                        int slot = this.tileSlot(pair, this.focusSeat);
                        // Example: bestScore 9 from a pair of rank 9 and the seat's top pair at
                        // index 10, slot 12; with need at most 10, this pair takes the lead.
                        if (this.bestScore < slot && need <= pair) {
                            this.bestScore = slot;
                            this.bestSeat = this.turn;
                            this.markTriplet(this.focusSeat, pair, 2);
                        } else {
                            // Otherwise the cheapest pair is given. It still takes the lead if it
                            // happens to rank higher.
                            int other = firstPairNonTrump(this.seats[this.turn].counters[this.focusSeat]);
                            if (this.tileSlot(other, this.focusSeat) > this.bestScore) {
                                this.bestScore = this.tileSlot(other, this.focusSeat);
                                this.bestSeat = this.turn;
                            }

                            this.markTriplet(this.focusSeat, other, 2);
                        }

                        done = true;
                    }
                } else if (size == 1) {
                    // Exactly one tile of the suit is held. It is played along with the cheapest
                    // tile from another suit.
                    int single = firstSingle(this.seats[this.turn].counters[this.focusSeat]);
                    this.markTriplet(this.focusSeat, single, 1);
                    // The led suit is excluded, so the second tile comes from elsewhere.
                    int[] tile = this.findBestTile(this.seats[this.turn], this.focusSeat);
                    this.markTriplet(tile[0], tile[1], 1);
                    done = true;
                } else if (size == 0) {
                    // Void: a trump pair, point pairs first, takes the lead outright. Without one,
                    // two cheap tiles are discarded.
                    int trumpPair = firstPairAny(this.seats[this.turn].counters[this.trumpSuit]);
                    if (trumpPair == -1) {
                        // A pair from findTiles fills both entries, so two count-1 marks take both
                        // tiles.
                        int[][] tiles = this.findTiles(this.seats[this.turn], 2, -1);
                        for (int n = 0; n < 2; ++n) {
                            this.markTriplet(tiles[n][0], tiles[n][1], 1);
                        }
                    } else {
                        this.bestScore = this.tileSlot(trumpPair, this.trumpSuit);
                        this.bestSeat = this.turn;
                        this.markTriplet(this.trumpSuit, trumpPair, 2);
                    }

                    done = true;
                }
            } else if (this.meldType != 2) {
                // Answering a mixed lead. With enough tiles and pairs the seat copies the lead's
                // runs, then its standalone pairs, then fills up the tiles still owed.
                if (this.meldType == 3) {
                    // Tiles held in the led suit.
                    int size = this.seats[this.turn].queues[this.focusSeat].size();
                    // Enough tiles to follow with the led suit alone.
                    if (size >= this.neededCount) {
                        // pairs counts the seat's pairs in the suit. The shape is copied only if
                        // it reaches leadPairs.
                        int pairs = countPairs(this.seats[this.turn].counters[this.focusSeat]);
                        if (pairs >= this.leadPairs) {
                            if (this.leadPairs <= pairs) {
                                // A working copy of the counts, so found runs can be removed
                                // without touching the seat's counters.
                                int[] counts = this.countTiles(this.seats[this.turn].queues[this.focusSeat]);
                                // remaining tracks tiles still owed and used tracks pairs already
                                // placed in runs.
                                int remaining = this.neededCount;
                                int used = 0;
                                boolean allFound = true;
                                // Searches for each run the lead held, longest first, removing
                                // each one from counts so two runs never share a pair.
                                for (int k = 10; k >= 0; --k) {
                                    if (this.sequenceCounts[k] > 0) {
                                        for (int n = 0; n < this.sequenceCounts[k]; ++n) {
                                            int start = findSequenceStart(counts, this.level, k + 2);
                                            if (start != -1) {
                                                used += k + 2;
                                                // remaining falls by two tiles per pair, so a run of
                                                // 3 pairs takes 6.
                                                remaining -= k + 2 << 1;
                                                this.markSequence(this.focusSeat, start, k + 2);
                                                removePairs(counts, start, k + 2);
                                            } else {
                                                // A missing run switches to the rebuild path below
                                                // once the loop ends.
                                                allFound = false;
                                            }
                                        }
                                    }
                                }

                                if (allFound) {
                                    if (this.pairMelds > 0) {
                                        // Every run was found, so the lead's standalone pairs are
                                        // copied with the cheapest pairs.
                                        int[] picks = pickPairs(counts, this.pairMelds);
                                        for (int n = 0; n < this.pairMelds; ++n) {
                                            remaining -= 2;
                                            this.markTriplet(this.focusSeat, picks[n], 2);
                                            removePair(counts, picks[n]);
                                        }
                                    }

                                    // Whatever is still owed comes from the suit cheapest first. A
                                    // pair index returned twice marks both tiles.
                                    if (remaining > 0) {
                                        int[] picks = pickSinglesOrPairs(counts, remaining);
                                        for (int n = 0; n < remaining; ++n) {
                                            this.markTriplet(this.focusSeat, picks[n], 1);
                                        }
                                    }

                                    done = true;
                                } else if (!allFound) {
                                    // Some run was missing. The pairs still owed, left, are
                                    // covered by shorter runs from left - 1 pairs down, then by
                                    // plain pairs.
                                    int left = this.leadPairs - used;
                                    // Example: with left 5, runs of 4 pairs are tried first, then
                                    // 3, then 2.
                                    for (int k = left - 3; k >= 0; --k) {
                                        boolean again = true;
                                        while (again) {
                                            again = false;
                                            int start = findSequenceStart(counts, this.level, k + 2);
                                            if (start != -1) {
                                                remaining -= k + 2 << 1;
                                                left -= k + 2;
                                                this.markSequence(this.focusSeat, start, k + 2);
                                                removePairs(counts, start, k + 2);
                                                again = true;
                                            }

                                            // A length stops repeating once fewer pairs are owed
                                            // than it holds.
                                            if (left < k + 2) {
                                                again = false;
                                            }
                                        }

                                        // Fewer than two pairs owed cannot form a run, so the run
                                        // search ends.
                                        if (left < 2) {
                                            break;
                                        }
                                    }

                                    // Pairs still owed are filled with the cheapest pairs.
                                    if (left > 0) {
                                        int[] picks = pickPairs(counts, left);
                                        for (int n = 0; n < left; ++n) {
                                            remaining -= 2;
                                            this.markTriplet(this.focusSeat, picks[n], 2);
                                            removePair(counts, picks[n]);
                                        }
                                    }

                                    // Lone or paired tiles fill the remaining count.
                                    if (remaining > 0) {
                                        int[] picks = pickSinglesOrPairs(counts, remaining);
                                        for (int n = 0; n < remaining; ++n) {
                                            this.markTriplet(this.focusSeat, picks[n], 1);
                                        }
                                    }

                                    done = true;
                                }
                            }
                        } else {
                            // Fewer pairs than the lead, so every pair is given and lone tiles
                            // make up the rest.
                            int[] picks = pickPairs(this.seats[this.turn].counters[this.focusSeat], pairs);
                            for (int n = 0; n < pairs; ++n) {
                                this.markTriplet(this.focusSeat, picks[n], 2);
                            }

                            // pairs << 1 is twice the pairs; neededCount 8 with 2 pairs leaves 4
                            // lone tiles to pick.
                            int singles = this.neededCount - (pairs << 1);
                            // The counters still include the pairs just marked, but pickSingles
                            // takes only indices holding one tile, so the two sets of picks never
                            // overlap.
                            int[] singlePicks = pickSingles(this.seats[this.turn].counters[this.focusSeat], singles);
                            for (int n = 0; n < singles; ++n) {
                                this.markTriplet(this.focusSeat, singlePicks[n], 1);
                            }

                            done = true;
                        }
                    } else if (size < this.neededCount && size > 0) {
                        // Too few tiles in the suit: all of them are given, and the rest is filled
                        // from other suits, point-free first.
                        int[] picks = pickSinglesOrPairs(this.seats[this.turn].counters[this.focusSeat], size);
                        for (int n = 0; n < size; ++n) {
                            this.markTriplet(this.focusSeat, picks[n], 1);
                        }

                        // Tiles still owed after the whole suit is used up.
                        int rest = this.neededCount - size;
                        // The led suit is excluded, since all its tiles are already marked.
                        int[][] tiles = this.findTiles(this.seats[this.turn], rest, this.focusSeat);
                        for (int n = 0; n < rest; ++n) {
                            this.markTriplet(tiles[n][0], tiles[n][1], 1);
                        }

                        done = true;
                    } else if (size == 0) {
                        // Void in the led suit.
                        int trumpSize = this.seats[this.turn].queues[this.trumpSuit].size();
                        int trumpPairs = countPairs(this.seats[this.turn].counters[this.trumpSuit]);
                        // Too few trump tiles, or too few trump pairs to copy the shape, so
                        // neededCount cheap tiles are discarded.
                        if (trumpSize < this.neededCount || trumpPairs < this.leadPairs) {
                            int[][] tiles = this.findTiles(this.seats[this.turn], this.neededCount, -1);
                            for (int n = 0; n < this.neededCount; ++n) {
                                this.markTriplet(tiles[n][0], tiles[n][1], 1);
                            }

                            done = true;
                        } else {
                            // Otherwise the seat tries to copy the lead's shape in trump.
                            int[] counts = this.countTiles(this.seats[this.turn].queues[this.trumpSuit]);
                            // Here lead holds an index. The slot is computed only when it is
                            // compared or stored.
                            int lead = -1;
                            int remaining = this.neededCount;
                            boolean allFound = true;
                            // Runs are searched longest first, as for following in the suit.
                            for (int k = 10; k >= 0; --k) {
                                if (this.sequenceCounts[k] > 0) {
                                    for (int n = 0; n < this.sequenceCounts[k]; ++n) {
                                        int start = findSequenceStart(counts, this.level, k + 2);
                                        if (start != -1) {
                                            remaining -= k + 2 << 1;
                                            this.markSequence(this.trumpSuit, start, k + 2);
                                            removePairs(counts, start, k + 2);
                                            // Only the first run found sets lead, and its slot
                                            // must reach bestScore or the shape counts as not
                                            // found. Later runs only need to exist.
                                            if (lead != -1) {
                                                continue;
                                            }

                                            lead = start;
                                            // Example: a first run starting at trump index 5 has
                                            // slot 27. Against a bestScore of 14 it passes;
                                            // against 30 it falls through and clears allFound.
                                            if (this.tileSlot(lead, this.trumpSuit) >= this.bestScore) {
                                                continue;
                                            }
                                        }

                                        // Also reached when a run is missing.
                                        allFound = false;
                                    }
                                }
                            }

                            // Every run matched, so pairs and fillers complete the copy.
                            if (allFound) {
                                if (this.pairMelds > 0) {
                                    int top = -1;
                                    int[] picks = pickPairs(counts, this.pairMelds);
                                    for (int n = 0; n < this.pairMelds; ++n) {
                                        remaining -= 2;
                                        this.markTriplet(this.trumpSuit, picks[n], 2);
                                        removePair(counts, picks[n]);
                                        if (top < picks[n]) {
                                            top = picks[n];
                                        }
                                    }

                                    // With no runs, the highest pair picked becomes lead.
                                    if (lead == -1) {
                                        lead = top;
                                    }
                                }

                                // Fillers complete the count, and their highest index becomes lead
                                // if still unset.
                                if (remaining > 0) {
                                    int[] picks = pickSinglesOrPairs(counts, remaining);
                                    int top = -1;
                                    for (int n = 0; n < remaining; ++n) {
                                        this.markTriplet(this.trumpSuit, picks[n], 1);
                                        if (top < picks[n]) {
                                            top = picks[n];
                                        }
                                    }

                                    if (lead == -1) {
                                        lead = top;
                                    }
                                }

                                // bestScore and bestSeat are set from lead without comparing them
                                // with the old value.
                                this.bestScore = this.tileSlot(lead, this.trumpSuit);
                                this.bestSeat = this.turn;
                                done = true;
                            } else if (!allFound) {
                                // The partial trump marks are cleared first, so they are not
                                // committed together with the discard.
                                clearMarks(this.seats[this.turn]);
                                int[][] tiles = this.findTiles(this.seats[this.turn], this.neededCount, -1);
                                for (int n = 0; n < this.neededCount; ++n) {
                                    this.markTriplet(tiles[n][0], tiles[n][1], 1);
                                }

                                done = true;
                            }
                        }
                    }
                }
            } else {
                // Answering a run of focusRank pairs.
                int size = this.seats[this.turn].queues[this.focusSeat].size();
                // The seat's own run of that length in the led suit, highest-topped, or -1.
                int start = findSequenceStart(this.seats[this.turn].counters[this.focusSeat], this.level, this.focusRank);
                // Enough tiles to follow with the led suit alone.
                if (size >= this.neededCount) {
                    // No full run in hand.
                    if (start == -1) {
                        // Pairs held in the led suit.
                        int pairs = countPairs(this.seats[this.turn].counters[this.focusSeat]);
                        // Enough pairs: shorter runs and plain pairs totalling focusRank pairs are
                        // played.
                        if (pairs >= this.focusRank) {
                            int[] counts = this.countTiles(this.seats[this.turn].queues[this.focusSeat]);
                            int left = this.focusRank;
                            // Lengths from focusRank - 1 down to 2 pairs; focusRank 4 tries runs
                            // of 3 pairs, then 2.
                            for (int k = this.focusRank - 3; k >= 0; --k) {
                                boolean again = true;
                                while (again) {
                                    again = false;
                                    int seq = findSequenceStart(counts, this.level, k + 2);
                                    if (seq != -1) {
                                        left -= k + 2;
                                        this.markSequence(this.focusSeat, seq, k + 2);
                                        removePairs(counts, seq, k + 2);
                                        again = true;
                                    }

                                    // A length is dropped once fewer pairs are owed than it holds.
                                    if (left < k + 2) {
                                        again = false;
                                    }
                                }

                                if (left < 2) {
                                    break;
                                }
                            }

                            // Pairs still owed come from pickPairs, point-free first. left can be
                            // 0, giving a null result that the loop never reads.
                            int[] picks = pickPairs(counts, left);
                            for (int n = 0; n < left; ++n) {
                                this.markTriplet(this.focusSeat, picks[n], 2);
                            }

                            done = true;
                        } else if (pairs < this.focusRank) {
                            // Too few pairs: every pair is given, then lone tiles make up
                            // neededCount.
                            if (pairs > 0) {
                                int[] picks = pickPairs(this.seats[this.turn].counters[this.focusSeat], pairs);
                                for (int n = 0; n < pairs; ++n) {
                                    this.markTriplet(this.focusSeat, picks[n], 2);
                                }
                            }

                            // neededCount minus twice the pairs; 6 needed with 1 pair leaves 4
                            // lone tiles.
                            int[] picks = pickSingles(this.seats[this.turn].counters[this.focusSeat], this.neededCount - (pairs << 1));
                            for (int n = 0; n < this.neededCount - (pairs << 1); ++n) {
                                this.markTriplet(this.focusSeat, picks[n], 1);
                            }

                            done = true;
                        }
                    } else {
                        // Holding a run of the right length: it is played, and leads if its lowest
                        // tile beats bestScore.
                        if (this.tileSlot(start, this.focusSeat) > this.bestScore) {
                            this.bestScore = this.tileSlot(start, this.focusSeat);
                            this.bestSeat = this.turn;
                        }

                        // markSequence starts at the run's lowest tile and walks upward through
                        // focusRank pairs.
                        this.markSequence(this.focusSeat, start, this.focusRank);
                        done = true;
                    }
                } else if (size < this.neededCount && size > 0) {
                    // Too few tiles in the suit: all are given, cheapest first, and others fill
                    // up.
                    int[] picks = pickSinglesOrPairs(this.seats[this.turn].counters[this.focusSeat], size);
                    for (int n = 0; n < size; ++n) {
                        this.markTriplet(this.focusSeat, picks[n], 1);
                    }

                    // Tiles still owed from other suits.
                    int rest = this.neededCount - size;
                    int[][] tiles = this.findTiles(this.seats[this.turn], rest, this.focusSeat);
                    for (int n = 0; n < rest; ++n) {
                        this.markTriplet(tiles[n][0], tiles[n][1], 1);
                    }

                    done = true;
                } else if (size == 0) {
                    // Void: a trump run of the same length is played and may take the lead.
                    // Otherwise neededCount cheap tiles are discarded.
                    int trumpStart = findSequenceStart(this.seats[this.turn].counters[this.trumpSuit], this.level, this.focusRank);
                    if (trumpStart == -1) {
                        if (trumpStart == -1) {
                            // findTiles takes non-trump suits first, so trump is kept when plain
                            // tiles are available.
                            int[][] tiles = this.findTiles(this.seats[this.turn], this.neededCount, -1);
                            for (int n = 0; n < this.neededCount; ++n) {
                                this.markTriplet(tiles[n][0], tiles[n][1], 1);
                            }

                            done = true;
                        }
                    } else {
                        // The trump run leads only if its lowest tile beats bestScore.
                        if (this.tileSlot(trumpStart, this.trumpSuit) > this.bestScore) {
                            this.bestScore = this.tileSlot(trumpStart, this.trumpSuit);
                            this.bestSeat = this.turn;
                        }

                        this.markSequence(this.trumpSuit, trumpStart, this.focusRank);
                        done = true;
                    }
                }
            }
        } else if (this.phase == 2) {
            // Third play answering a single. From here the seat also checks who is winning before
            // choosing.
            if (this.meldType == 0) {
                boolean noSingle = false;
                int need;
                if (this.focusSeat != this.trumpSuit) {
                    need = this.maxNeighborNeed(this.focusSeat, 0, 0);
                } else {
                    need = this.maxNeighborNeed(this.focusSeat, 1, 0);
                }

                int highest = lastSingle(this.seats[this.turn].counters[this.focusSeat]);
                if (highest == -1) {
                    noSingle = true;
                }

                // At most one of these flags ends up true.
                boolean leaderIsPartner = false;
                boolean leaderIsPrevious = false;
                boolean leaderIsOther = false;
                // The opposite seat counts as winning when it set bestScore and that score reaches
                // the slot of need. With need -1, tileSlot gives 1, or 21 in trump, so any real
                // score passes.
                if (this.bestSeat == (this.turn + 2) % 4 && this.bestScore >= this.tileSlot(need, this.focusSeat)) {
                    leaderIsPartner = true;
                } else if (this.bestSeat == (this.turn + 3) % 4 && this.bestScore >= this.tileSlot(need, this.focusSeat)) {
                    // The seat before this one, (turn + 3) % 4, is tested the same way.
                    leaderIsPrevious = true;
                } else {
                    // Anyone else is winning, or a winner can still be beaten.
                    leaderIsOther = true;
                }

                // The seat can follow suit.
                if (!noSingle) {
                    // The opposite seat is winning.
                    if (leaderIsPartner) {
                        // A point tile is given if possible, 10-point first, and it takes the lead
                        // only if it ranks higher.
                        int pick = firstAnySingle(this.seats[this.turn].counters[this.focusSeat]);
                        if (this.tileSlot(pick, this.focusSeat) > this.bestScore) {
                            this.bestScore = this.tileSlot(pick, this.focusSeat);
                            this.bestSeat = this.turn;
                        }

                        this.markTriplet(this.focusSeat, pick, 1);
                        done = true;
                    } else if (leaderIsPrevious) {
                        // The previous seat is winning: the cheapest tile is given, and bestScore
                        // is left alone.
                        int isolated = firstIsolated(this.seats[this.turn].counters[this.focusSeat]);
                        this.markTriplet(this.focusSeat, isolated, 1);
                        done = true;
                    } else if (leaderIsOther) {
                        // Anyone else is winning: play as in phase 1.
                        int slot = this.tileSlot(highest, this.focusSeat);
                        if (this.bestScore < slot && need <= highest) {
                            this.bestScore = slot;
                            this.bestSeat = this.turn;
                            this.markTriplet(this.focusSeat, highest, 1);
                        } else {
                            int isolated = firstIsolated(this.seats[this.turn].counters[this.focusSeat]);
                            if (this.tileSlot(isolated, this.focusSeat) > this.bestScore) {
                                this.bestScore = this.tileSlot(isolated, this.focusSeat);
                                this.bestSeat = this.turn;
                            }

                            this.markTriplet(this.focusSeat, isolated, 1);
                        }

                        done = true;
                    }
                } else if (noSingle) {
                    // Void: a trump exists when firstTileAny finds any trump entry.
                    int trump = firstTileAny(this.seats[this.turn].counters[this.trumpSuit]);
                    if (trump != -1) {
                        // With the opposite seat winning, trump is not spent to win.
                        if (leaderIsPartner) {
                            // Points are given from any suit, non-trump first, in findBestPair's
                            // order.
                            int[] tile = this.findBestPair(this.seats[this.turn], -1);
                            this.markTriplet(tile[0], tile[1], 1);
                            if (this.tileSlot(tile[1], tile[0]) > this.bestScore) {
                                this.bestScore = this.tileSlot(tile[1], tile[0]);
                                this.bestSeat = this.turn;
                            }

                            done = true;
                        } else {
                            // Otherwise the seat tries to win with a trump above bestScore, point
                            // tiles first.
                            int needed = this.firstNeeded(this.seats[this.turn].counters[this.trumpSuit], this.trumpSuit, this.bestScore);
                            if (needed != -1) {
                                this.bestScore = this.tileSlot(needed, this.trumpSuit);
                                this.bestSeat = this.turn;
                                this.markTriplet(this.trumpSuit, needed, 1);
                            } else {
                                // No trump beats bestScore, so a tile is discarded by
                                // findBestTile's order.
                                int[] tile = this.findBestTile(this.seats[this.turn], -1);
                                this.markTriplet(tile[0], tile[1], 1);
                            }

                            done = true;
                        }
                    } else {
                        // No trump at all: points go to the opposite seat if it is winning,
                        // otherwise a cheap discard.
                        if (leaderIsPartner) {
                            int[] tile = this.findBestPair(this.seats[this.turn], -1);
                            this.markTriplet(tile[0], tile[1], 1);
                        } else {
                            int[] tile = this.findBestTile(this.seats[this.turn], -1);
                            this.markTriplet(tile[0], tile[1], 1);
                        }

                        done = true;
                    }
                }
            } else if (this.meldType == 1) {
                // Answering a pair, with the same three cases for who is winning.
                int size = this.seats[this.turn].queues[this.focusSeat].size();
                int need;
                if (this.focusSeat != this.trumpSuit) {
                    need = this.maxNeighborNeed(this.focusSeat, 0, 1);
                } else {
                    need = this.maxNeighborNeed(this.focusSeat, 1, 1);
                }

                int pair = lastPair(this.seats[this.turn].counters[this.focusSeat]);
                boolean leaderIsPartner = false;
                boolean leaderIsPrevious = false;
                boolean leaderIsOther = false;
                // The same two-step test as for a single, using each seat's top pair for need.
                if (this.bestSeat == (this.turn + 2) % 4 && this.bestScore >= this.tileSlot(need, this.focusSeat)) {
                    leaderIsPartner = true;
                } else if (this.bestSeat == (this.turn + 3) % 4 && this.bestScore >= this.tileSlot(need, this.focusSeat)) {
                    leaderIsPrevious = true;
                } else {
                    leaderIsOther = true;
                }

                // Two or more tiles of the suit are held.
                if (size > 1) {
                    if (leaderIsPartner) {
                        // The opposite seat is winning: its lowest point pair, 10-point first, is
                        // given and can take the lead.
                        int pick = firstPairSeq(this.seats[this.turn].counters[this.focusSeat]);
                        int slot = this.tileSlot(pick, this.focusSeat);
                        if (pick == -1) {
                            if (pick == -1) {
                                // No pair, so two tiles are given with points first.
                                int[] picks = pickMixed(this.seats[this.turn].counters[this.focusSeat], 2);
                                for (int n = 0; n < 2; ++n) {
                                    this.markTriplet(this.focusSeat, picks[n], 1);
                                }

                                done = true;
                            }
                        } else {
                            // slot was computed before pick was checked for -1, but it is used
                            // only here, where pick is real.
                            if (slot > this.bestScore) {
                                this.bestScore = slot;
                                this.bestSeat = this.turn;
                            }

                            this.markTriplet(this.focusSeat, pick, 2);
                            done = true;
                        }
                    } else if (leaderIsPrevious) {
                        // The previous seat is winning: the cheapest pair, or two cheap tiles, is
                        // given without touching bestScore.
                        int pick = firstPairNonTrump(this.seats[this.turn].counters[this.focusSeat]);
                        if (pick == -1) {
                            if (pick == -1) {
                                // Two tiles, point-free first.
                                int[] picks = pickSinglesOrPairs(this.seats[this.turn].counters[this.focusSeat], 2);
                                for (int n = 0; n < 2; ++n) {
                                    this.markTriplet(this.focusSeat, picks[n], 1);
                                }

                                done = true;
                            }
                        } else {
                            this.markTriplet(this.focusSeat, pick, 2);
                            done = true;
                        }
                    } else if (leaderIsOther) {
                        // Anyone else is winning: as in phase 1.
                        if (pair == -1) {
                            if (pair == -1) {
                                int[] picks = pickSinglesOrPairs(this.seats[this.turn].counters[this.focusSeat], 2);
                                for (int n = 0; n < 2; ++n) {
                                    this.markTriplet(this.focusSeat, picks[n], 1);
                                }

                                done = true;
                            }
                        } else {
                            // The pair takes the lead only when it beats bestScore and reaches
                            // need.
                            int slot = this.tileSlot(pair, this.focusSeat);
                            if (this.bestScore < slot && need <= pair) {
                                this.bestScore = slot;
                                this.bestSeat = this.turn;
                                this.markTriplet(this.focusSeat, pair, 2);
                            } else {
                                // Otherwise the cheapest pair, which still leads if it ranks
                                // higher.
                                int other = firstPairNonTrump(this.seats[this.turn].counters[this.focusSeat]);
                                if (this.tileSlot(other, this.focusSeat) > this.bestScore) {
                                    this.bestScore = this.tileSlot(other, this.focusSeat);
                                    this.bestSeat = this.turn;
                                }

                                this.markTriplet(this.focusSeat, other, 2);
                            }

                            done = true;
                        }
                    }
                } else if (size == 1) {
                    // One tile of the suit left: it is played with a point tile when the opposite
                    // seat is winning, or with a cheap tile from another suit otherwise.
                    int single = firstSingle(this.seats[this.turn].counters[this.focusSeat]);
                    this.markTriplet(this.focusSeat, single, 1);
                    done = true;
                    // done is set before the second tile is chosen; both branches below mark one
                    // more tile.
                    if (leaderIsPartner) {
                        int[] tile = this.findBestPair(this.seats[this.turn], this.focusSeat);
                        this.markTriplet(tile[0], tile[1], 1);
                    } else {
                        int[] tile = this.findBestTile(this.seats[this.turn], this.focusSeat);
                        this.markTriplet(tile[0], tile[1], 1);
                    }
                } else if (size == 0) {
                    // Void: the seat checks for a trump pair, point pairs first.
                    int trumpPair = firstPairAny(this.seats[this.turn].counters[this.trumpSuit]);
                    if (trumpPair == -1) {
                        // No trump pair: two tiles are chosen, point-first for the opposite seat
                        // and point-free otherwise.
                        if (leaderIsPartner) {
                            int[][] tiles = this.findPairs(this.seats[this.turn], 2, -1);
                            for (int n = 0; n < 2; ++n) {
                                this.markTriplet(tiles[n][0], tiles[n][1], 1);
                            }
                        } else {
                            int[][] tiles = this.findTiles(this.seats[this.turn], 2, -1);
                            for (int n = 0; n < 2; ++n) {
                                this.markTriplet(tiles[n][0], tiles[n][1], 1);
                            }
                        }

                        done = true;
                    } else if (leaderIsPartner) {
                        // A trump pair is held but the opposite seat is winning, so points are
                        // given from any suit.
                        int[][] tiles = this.findPairs(this.seats[this.turn], 2, -1);
                        for (int n = 0; n < 2; ++n) {
                            this.markTriplet(tiles[n][0], tiles[n][1], 1);
                        }

                        // Only a true pair in the result, the same suit and index twice, can raise
                        // bestScore.
                        if (tiles[0][0] == tiles[1][0] && tiles[0][1] == tiles[1][1] && this.tileSlot(tiles[0][1], tiles[0][0]) > this.bestScore) {
                            this.bestScore = this.tileSlot(tiles[0][1], tiles[0][0]);
                            this.bestSeat = this.turn;
                        }

                        done = true;
                    } else {
                        // Opposite seat not winning: a trump pair above bestScore takes the lead,
                        // or two cheap tiles are discarded.
                        int needed = this.firstNeededPair(this.seats[this.turn].counters[this.trumpSuit], this.trumpSuit, this.bestScore);
                        if (needed == -1) {
                            int[][] tiles = this.findTiles(this.seats[this.turn], 2, -1);
                            for (int n = 0; n < 2; ++n) {
                                this.markTriplet(tiles[n][0], tiles[n][1], 1);
                            }
                        } else {
                            this.bestScore = this.tileSlot(needed, this.trumpSuit);
                            this.bestSeat = this.turn;
                            this.markTriplet(this.trumpSuit, needed, 2);
                        }

                        done = true;
                    }
                }
            } else if (this.meldType != 2) {
                // Mixed lead in phase 2.
                if (this.meldType == 3) {
                    // Tiles held in the led suit.
                    int size = this.seats[this.turn].queues[this.focusSeat].size();
                    boolean leaderIsPartner = false;
                    // Unlike the single and pair cases, this only checks that the opposite seat
                    // set bestScore, with no strength test.
                    if (this.bestSeat == (this.turn + 2) % 4) {
                        leaderIsPartner = true;
                    }

                    // Same copy-the-shape plan as phase 1, but with point-first pickers when the
                    // opposite seat is winning.
                    if (size >= this.neededCount) {
                        // Pairs held in the led suit decide whether the shape can be copied.
                        int pairs = countPairs(this.seats[this.turn].counters[this.focusSeat]);
                        if (pairs >= this.leadPairs) {
                            if (pairs >= this.leadPairs) {
                                // Working copy, so runs can be removed as they are matched.
                                int[] counts = this.countTiles(this.seats[this.turn].queues[this.focusSeat]);
                                int remaining = this.neededCount;
                                int used = 0;
                                boolean allFound = true;
                                // Each run the lead held is looked for, longest first.
                                for (int k = 10; k >= 0; --k) {
                                    if (this.sequenceCounts[k] > 0) {
                                        for (int n = 0; n < this.sequenceCounts[k]; ++n) {
                                            int start = findSequenceStart(counts, this.level, k + 2);
                                            if (start != -1) {
                                                used += k + 2;
                                                remaining -= k + 2 << 1;
                                                this.markSequence(this.focusSeat, start, k + 2);
                                                removePairs(counts, start, k + 2);
                                            } else {
                                                allFound = false;
                                            }
                                        }
                                    }
                                }

                                // All runs matched.
                                if (allFound) {
                                    if (this.pairMelds > 0) {
                                        int[] picks;
                                        // Point-first pairs when the opposite seat is winning,
                                        // cheapest pairs otherwise.
                                        if (leaderIsPartner) {
                                            picks = pickPairSeq(counts, this.pairMelds);
                                        } else {
                                            picks = pickPairs(counts, this.pairMelds);
                                        }

                                        for (int n = 0; n < this.pairMelds; ++n) {
                                            remaining -= 2;
                                            this.markTriplet(this.focusSeat, picks[n], 2);
                                            removePair(counts, picks[n]);
                                        }
                                    }

                                    if (remaining > 0) {
                                        int[] picks;
                                        // Fillers follow the same point rule.
                                        if (leaderIsPartner) {
                                            picks = pickMixed(counts, remaining);
                                        } else {
                                            picks = pickSinglesOrPairs(counts, remaining);
                                        }

                                        for (int n = 0; n < remaining; ++n) {
                                            this.markTriplet(this.focusSeat, picks[n], 1);
                                        }
                                    }

                                    done = true;
                                } else if (!allFound) {
                                    // Some run was missing: pairs still owed are covered by
                                    // shorter runs and then by pairs.
                                    int left = this.leadPairs - used;
                                    // Runs from left - 1 pairs down to 2, as in phase 1.
                                    for (int k = left - 3; k >= 0; --k) {
                                        boolean again = true;
                                        while (again) {
                                            again = false;
                                            int start = findSequenceStart(counts, this.level, k + 2);
                                            if (start != -1) {
                                                remaining -= k + 2 << 1;
                                                left -= k + 2;
                                                this.markSequence(this.focusSeat, start, k + 2);
                                                removePairs(counts, start, k + 2);
                                                again = true;
                                            }

                                            if (left < k + 2) {
                                                again = false;
                                            }
                                        }

                                        if (left < 2) {
                                            break;
                                        }
                                    }

                                    if (left > 0) {
                                        int[] picks;
                                        // Pairs still owed, point-first when the opposite seat is
                                        // winning.
                                        if (leaderIsPartner) {
                                            picks = pickPairSeq(counts, left);
                                        } else {
                                            picks = pickPairs(counts, left);
                                        }

                                        for (int n = 0; n < left; ++n) {
                                            remaining -= 2;
                                            this.markTriplet(this.focusSeat, picks[n], 2);
                                            removePair(counts, picks[n]);
                                        }
                                    }

                                    if (remaining > 0) {
                                        int[] picks;
                                        // Fillers for the remaining count.
                                        if (leaderIsPartner) {
                                            picks = pickMixed(counts, remaining);
                                        } else {
                                            picks = pickSinglesOrPairs(counts, remaining);
                                        }

                                        for (int n = 0; n < remaining; ++n) {
                                            this.markTriplet(this.focusSeat, picks[n], 1);
                                        }
                                    }

                                    done = true;
                                }
                            }
                        } else {
                            // Too few pairs: every pair is given, then lone tiles.
                            int[] picks = pickPairs(this.seats[this.turn].counters[this.focusSeat], pairs);
                            for (int n = 0; n < pairs; ++n) {
                                this.markTriplet(this.focusSeat, picks[n], 2);
                            }

                            // Tiles still owed after the pairs.
                            int singles = this.neededCount - (pairs << 1);
                            int[] singlePicks;
                            // Lone tiles with points first when the opposite seat is winning.
                            if (leaderIsPartner) {
                                singlePicks = pickSingleSeq(this.seats[this.turn].counters[this.focusSeat], singles);
                            } else {
                                singlePicks = pickSingles(this.seats[this.turn].counters[this.focusSeat], singles);
                            }

                            for (int n = 0; n < singles; ++n) {
                                this.markTriplet(this.focusSeat, singlePicks[n], 1);
                            }

                            done = true;
                        }
                    } else if (size >= this.neededCount || size <= 0) {
                        // Only size 0 acts here. 0 < size < neededCount is left to the final else.
                        if (size == 0) {
                            // Trump tiles held, and trump pairs below.
                            int trumpSize = this.seats[this.turn].queues[this.trumpSuit].size();
                            int trumpPairs = countPairs(this.seats[this.turn].counters[this.trumpSuit]);
                            // Discard path: trump is too short, too thin in pairs, or the opposite
                            // seat is winning.
                            if (trumpSize < this.neededCount || trumpPairs < this.leadPairs || leaderIsPartner) {
                                // chosen tallies the trump picks by index so the discard can be
                                // tested for beating the lead.
                                int[] chosen = new int[20];
                                int[][] tiles;
                                // Point-first tiles when the opposite seat is not winning, and
                                // point-free ones when it is.
                                if (!leaderIsPartner) {
                                    tiles = this.findPairs(this.seats[this.turn], this.neededCount, -1);
                                } else {
                                    tiles = this.findTiles(this.seats[this.turn], this.neededCount, -1);
                                }

                                // Every pick is marked, and trump picks are also tallied by index.
                                for (int n = 0; n < this.neededCount; ++n) {
                                    if (tiles[n][0] == this.trumpSuit) {
                                        ++chosen[tiles[n][1]];
                                    }

                                    this.markTriplet(tiles[n][0], tiles[n][1], 1);
                                }

                                // If the trump picks hold at least leadPairs pairs, the code
                                // checks whether they copy the lead's runs, with the first run
                                // reaching bestScore.
                                if (countPairs(chosen) >= this.leadPairs) {
                                    // Here lead holds a slot value, not an index.
                                    int lead = -1;
                                    boolean allFound = true;
                                    // Each of the lead's runs must appear among the trump picks.
                                    for (int k = 10; k >= 0; --k) {
                                        if (this.sequenceCounts[k] > 0) {
                                            for (int n = 0; n < this.sequenceCounts[k]; ++n) {
                                                int start = findSequenceStart(chosen, this.level, k + 2);
                                                if (start != -1) {
                                                    removePairs(chosen, start, k + 2);
                                                    if (lead != -1) {
                                                        continue;
                                                    }

                                                    // The first run's slot becomes lead and must reach
                                                    // bestScore.
                                                    lead = this.tileSlot(start, this.trumpSuit);
                                                    if (lead >= this.bestScore) {
                                                        continue;
                                                    }
                                                }

                                                allFound = false;
                                            }

                                            // One missing run ends the check for every length.
                                            if (!allFound) {
                                                break;
                                            }
                                        }
                                    }

                                    // Every run matched, so the pairs and singles left over are
                                    // examined.
                                    if (allFound) {
                                        boolean valid = false;
                                        int pairCount = 0;
                                        for (int r = 0; r < 20; ++r) {
                                            if (chosen[r] == 2) {
                                                ++pairCount;
                                            }
                                        }

                                        // Slots of the top trump pair and top trump tile among the
                                        // picks. A -1 index maps to 21.
                                        int topPairSlot = this.tileSlot(lastPair(chosen), this.trumpSuit);
                                        int topSlot = this.tileSlot(lastSingle(chosen), this.trumpSuit);
                                        // With pairs in the lead, the top picked pair can lead
                                        // when no run did.
                                        if (this.pairMelds > 0 && pairCount >= this.pairMelds) {
                                            if (lead == -1 && topPairSlot > this.bestScore) {
                                                lead = topPairSlot;
                                            }

                                            valid = true;
                                        } else if (this.pairMelds == 0) {
                                            // Without pairs, the top tile can lead only when the
                                            // lead was all singles.
                                            if (lead == -1 && topSlot > this.bestScore && this.neededCount == this.singleMelds) {
                                                lead = topSlot;
                                            }

                                            valid = true;
                                        }

                                        // bestScore only moves upward here.
                                        if (lead != -1 && valid && lead > this.bestScore) {
                                            this.bestScore = lead;
                                            this.bestSeat = this.turn;
                                        }
                                    }
                                }

                                // The discard is committed whether or not it took the lead.
                                done = true;
                            } else {
                                // Enough trump and the opposite seat not winning: the shape is
                                // copied in trump as in phase 1.
                                int[] counts = this.countTiles(this.seats[this.turn].queues[this.trumpSuit]);
                                int lead = -1;
                                int remaining = this.neededCount;
                                boolean allFound = true;
                                // Runs longest first, from the trump counts.
                                for (int k = 10; k >= 0; --k) {
                                    if (this.sequenceCounts[k] > 0) {
                                        for (int n = 0; n < this.sequenceCounts[k]; ++n) {
                                            int start = findSequenceStart(counts, this.level, k + 2);
                                            if (start != -1) {
                                                remaining -= k + 2 << 1;
                                                this.markSequence(this.trumpSuit, start, k + 2);
                                                removePairs(counts, start, k + 2);
                                                if (lead != -1) {
                                                    continue;
                                                }

                                                // lead holds the first run's index. If its slot is
                                                // below bestScore, allFound is cleared.
                                                lead = start;
                                                if (this.tileSlot(lead, this.trumpSuit) >= this.bestScore) {
                                                    continue;
                                                }
                                            }

                                            allFound = false;
                                        }
                                    }
                                }

                                // Every run matched in trump.
                                if (allFound) {
                                    if (this.pairMelds > 0) {
                                        int top = -1;
                                        int[] picks = pickPairs(counts, this.pairMelds);
                                        for (int n = 0; n < this.pairMelds; ++n) {
                                            remaining -= 2;
                                            this.markTriplet(this.trumpSuit, picks[n], 2);
                                            removePair(counts, picks[n]);
                                            if (top < picks[n]) {
                                                top = picks[n];
                                            }
                                        }

                                        // Without runs, the top pair picked sets lead.
                                        if (lead == -1) {
                                            lead = top;
                                        }
                                    }

                                    if (remaining > 0) {
                                        int[] picks = pickSinglesOrPairs(counts, remaining);
                                        int top = -1;
                                        for (int n = 0; n < remaining; ++n) {
                                            this.markTriplet(this.trumpSuit, picks[n], 1);
                                            if (top < picks[n]) {
                                                top = picks[n];
                                            }
                                        }

                                        if (lead == -1) {
                                            lead = top;
                                        }
                                    }

                                    // A copy that does not beat bestScore is dropped, and cheap
                                    // tiles are discarded instead.
                                    if (this.tileSlot(lead, this.trumpSuit) <= this.bestScore) {
                                        clearMarks(this.seats[this.turn]);
                                        int[][] tiles = this.findTiles(this.seats[this.turn], this.neededCount, -1);
                                        for (int n = 0; n < this.neededCount; ++n) {
                                            this.markTriplet(tiles[n][0], tiles[n][1], 1);
                                        }
                                    } else {
                                        // The copy wins and takes the lead.
                                        this.bestScore = this.tileSlot(lead, this.trumpSuit);
                                        this.bestSeat = this.turn;
                                    }

                                    done = true;
                                } else if (!allFound) {
                                    // A run was missing, so the partial trump marks are cleared
                                    // and cheap tiles are discarded.
                                    clearMarks(this.seats[this.turn]);
                                    int[][] tiles = this.findTiles(this.seats[this.turn], this.neededCount, -1);
                                    for (int n = 0; n < this.neededCount; ++n) {
                                        this.markTriplet(tiles[n][0], tiles[n][1], 1);
                                    }

                                    done = true;
                                }
                            }
                        }
                    } else {
                        // Some but too few tiles in the suit: all of them are given, and others
                        // fill up.
                        int[] picks = pickSinglesOrPairs(this.seats[this.turn].counters[this.focusSeat], size);
                        for (int n = 0; n < size; ++n) {
                            this.markTriplet(this.focusSeat, picks[n], 1);
                        }

                        // Tiles still owed from other suits.
                        int rest = this.neededCount - size;
                        int[][] tiles;
                        // Point-first from other suits when the opposite seat is winning.
                        if (leaderIsPartner) {
                            tiles = this.findPairs(this.seats[this.turn], rest, this.focusSeat);
                        } else {
                            tiles = this.findTiles(this.seats[this.turn], rest, this.focusSeat);
                        }

                        for (int n = 0; n < rest; ++n) {
                            this.markTriplet(tiles[n][0], tiles[n][1], 1);
                        }

                        done = true;
                    }
                }
            } else {
                // Answering a run in phase 2.
                int size = this.seats[this.turn].queues[this.focusSeat].size();
                // need is the largest run start of this length held by any seat, this one
                // included.
                int need;
                if (this.focusSeat != this.trumpSuit) {
                    // maxNeed is given focusSeat, but with isTrump 1 it reads the trump row
                    // instead.
                    need = this.maxNeed(this.focusSeat, this.level, this.focusRank, 0);
                } else {
                    need = this.maxNeed(this.focusSeat, this.level, this.focusRank, 1);
                }

                // The seat's own run of focusRank pairs, or -1.
                int start = findSequenceStart(this.seats[this.turn].counters[this.focusSeat], this.level, this.focusRank);
                boolean leaderIsPartner = false;
                // The opposite seat counts as winning if it set bestScore and that score reaches
                // the slot of need.
                if (this.bestSeat == (this.turn + 2) % 4 && this.bestScore >= this.tileSlot(need, this.focusSeat)) {
                    leaderIsPartner = true;
                }

                // Enough tiles in the suit: same plan as phase 1, with point-first pickers when
                // the opposite seat is winning.
                if (size >= this.neededCount) {
                    // No full run in hand.
                    if (start == -1) {
                        int pairs = countPairs(this.seats[this.turn].counters[this.focusSeat]);
                        // Enough pairs to build shorter runs and pairs.
                        if (pairs >= this.focusRank) {
                            int[] counts = this.countTiles(this.seats[this.turn].queues[this.focusSeat]);
                            int left = this.focusRank;
                            // Shorter runs first, from focusRank - 1 pairs down.
                            for (int k = this.focusRank - 3; k >= 0; --k) {
                                boolean again = true;
                                while (again) {
                                    again = false;
                                    int seq = findSequenceStart(counts, this.level, k + 2);
                                    if (seq != -1) {
                                        left -= k + 2;
                                        this.markSequence(this.focusSeat, seq, k + 2);
                                        removePairs(counts, seq, k + 2);
                                        again = true;
                                    }

                                    if (left < k + 2) {
                                        again = false;
                                    }
                                }

                                if (left < 2) {
                                    break;
                                }
                            }

                            int[] picks;
                            // Pairs still owed, point-first for the opposite seat.
                            if (leaderIsPartner) {
                                picks = pickPairSeq(counts, left);
                            } else {
                                picks = pickPairs(counts, left);
                            }

                            for (int n = 0; n < left; ++n) {
                                this.markTriplet(this.focusSeat, picks[n], 2);
                            }

                            done = true;
                        } else if (pairs < this.focusRank) {
                            // Too few pairs: every pair is given, then lone tiles.
                            if (pairs > 0) {
                                int[] picks = pickPairs(this.seats[this.turn].counters[this.focusSeat], pairs);
                                for (int n = 0; n < pairs; ++n) {
                                    this.markTriplet(this.focusSeat, picks[n], 2);
                                }
                            }

                            int[] picks;
                            // Lone tiles, point-first for the opposite seat.
                            if (leaderIsPartner) {
                                picks = pickSingleSeq(this.seats[this.turn].counters[this.focusSeat], this.neededCount - (pairs << 1));
                            } else {
                                picks = pickSingles(this.seats[this.turn].counters[this.focusSeat], this.neededCount - (pairs << 1));
                            }

                            for (int n = 0; n < this.neededCount - (pairs << 1); ++n) {
                                this.markTriplet(this.focusSeat, picks[n], 1);
                            }

                            done = true;
                        }
                    } else {
                        // A full run is played and leads if higher.
                        if (this.tileSlot(start, this.focusSeat) > this.bestScore) {
                            this.bestScore = this.tileSlot(start, this.focusSeat);
                            this.bestSeat = this.turn;
                        }

                        this.markSequence(this.focusSeat, start, this.focusRank);
                        done = true;
                    }
                } else if (size < this.neededCount && size > 0) {
                    // Too few tiles in the suit: all of them plus others.
                    int[] picks = pickSinglesOrPairs(this.seats[this.turn].counters[this.focusSeat], size);
                    for (int n = 0; n < size; ++n) {
                        this.markTriplet(this.focusSeat, picks[n], 1);
                    }

                    int rest = this.neededCount - size;
                    int[][] tiles;
                    // Point-first fillers when the opposite seat is winning.
                    if (leaderIsPartner) {
                        tiles = this.findPairs(this.seats[this.turn], rest, this.focusSeat);
                    } else {
                        tiles = this.findTiles(this.seats[this.turn], rest, this.focusSeat);
                    }

                    for (int n = 0; n < rest; ++n) {
                        this.markTriplet(tiles[n][0], tiles[n][1], 1);
                    }

                    done = true;
                } else if (size == 0) {
                    // Void: the seat looks for a trump run of focusRank pairs.
                    int trumpStart = findSequenceStart(this.seats[this.turn].counters[this.trumpSuit], this.level, this.focusRank);
                    if (trumpStart == -1) {
                        if (trumpStart == -1) {
                            // No trump run, so cheap tiles are discarded.
                            int[][] tiles = this.findTiles(this.seats[this.turn], this.neededCount, -1);
                            for (int n = 0; n < this.neededCount; ++n) {
                                this.markTriplet(tiles[n][0], tiles[n][1], 1);
                            }

                            done = true;
                        }
                    } else if (leaderIsPartner) {
                        // Opposite seat winning with a trump run in hand: the point-first picks
                        // are examined before anything is marked.
                        boolean canFollow = true;
                        // Picks for neededCount tiles in point-first order.
                        int[][] tiles = this.findPairs(this.seats[this.turn], this.neededCount, -1);
                        // Trump picks tallied by index.
                        int[] chosen = new int[20];
                        for (int n = 0; n < this.neededCount; ++n) {
                            if (tiles[n][0] == this.trumpSuit) {
                                ++chosen[tiles[n][1]];
                            }
                        }

                        // If those trump picks hold no run of neededCount / 2 pairs, the picks are
                        // given as a discard.
                        if (findSequenceStart(chosen, this.level, this.neededCount / 2) == -1) {
                            canFollow = false;
                        }

                        // The point-first picks are marked and committed.
                        if (!canFollow) {
                            for (int n = 0; n < this.neededCount; ++n) {
                                this.markTriplet(tiles[n][0], tiles[n][1], 1);
                            }

                            done = true;
                        } else if (canFollow) {
                            // Otherwise the trump run is played and leads if higher.
                            if (this.tileSlot(trumpStart, this.trumpSuit) > this.bestScore) {
                                this.bestScore = this.tileSlot(trumpStart, this.trumpSuit);
                                this.bestSeat = this.turn;
                            }

                            this.markSequence(this.trumpSuit, trumpStart, this.focusRank);
                            done = true;
                        }
                    } else {
                        // Opposite seat not winning: the trump run is played and leads if its
                        // lowest tile beats bestScore.
                        if (this.tileSlot(trumpStart, this.trumpSuit) > this.bestScore) {
                            this.bestScore = this.tileSlot(trumpStart, this.trumpSuit);
                            this.bestSeat = this.turn;
                        }

                        this.markSequence(this.trumpSuit, trumpStart, this.focusRank);
                        done = true;
                    }
                }
            }
        } else if (this.phase == 3) {
            // Last play answering a single.
            if (this.meldType == 0) {
                boolean noSingle = false;
                // Highest held index in the led suit, or -1.
                int highest = lastSingle(this.seats[this.turn].counters[this.focusSeat]);
                if (highest == -1) {
                    noSingle = true;
                }

                // Here the opposite seat counts as winning whenever it set bestScore, and either
                // neighbour counts as an opponent.
                boolean leaderIsPartner = false;
                boolean leaderIsOpponent = false;
                // The opposite seat.
                if (this.bestSeat == (this.turn + 2) % 4) {
                    leaderIsPartner = true;
                } else if (this.bestSeat == (this.turn + 1) % 4 || this.bestSeat == (this.turn + 3) % 4) {
                    leaderIsOpponent = true;
                }

                // The seat can follow suit.
                if (!noSingle) {
                    // An opponent is winning.
                    if (leaderIsOpponent) {
                        // The seat wins with a tile above bestScore if it can, preferring points.
                        int needed = this.firstNeeded(this.seats[this.turn].counters[this.focusSeat], this.focusSeat, this.bestScore);
                        if (needed == -1) {
                            // Nothing beats bestScore, so the cheapest tile is given.
                            int isolated = firstIsolated(this.seats[this.turn].counters[this.focusSeat]);
                            this.markTriplet(this.focusSeat, isolated, 1);
                            done = true;
                        } else if (needed != -1) {
                            // The winning tile takes the lead.
                            this.bestScore = this.tileSlot(needed, this.focusSeat);
                            this.bestSeat = this.turn;
                            this.markTriplet(this.focusSeat, needed, 1);
                            done = true;
                        }
                    } else if (leaderIsPartner) {
                        // Opposite seat winning: points are given, 10-point first.
                        int pick = firstAnySingle(this.seats[this.turn].counters[this.focusSeat]);
                        int slot = this.tileSlot(pick, this.focusSeat);
                        if (slot > this.bestScore) {
                            this.bestScore = slot;
                            this.bestSeat = this.turn;
                        }

                        this.markTriplet(this.focusSeat, pick, 1);
                        done = true;
                    }
                } else if (noSingle) {
                    // Void: the seat checks for any trump.
                    int trump = firstTileAny(this.seats[this.turn].counters[this.trumpSuit]);
                    if (trump != -1) {
                        // With the opposite seat winning, points from any suit are given.
                        if (leaderIsPartner) {
                            int[] tile = this.findBestPair(this.seats[this.turn], -1);
                            if (this.tileSlot(tile[1], tile[0]) > this.bestScore) {
                                this.bestScore = this.tileSlot(tile[1], tile[0]);
                                this.bestSeat = this.turn;
                            }

                            this.markTriplet(tile[0], tile[1], 1);
                        } else {
                            // Otherwise a trump above bestScore takes the lead, or a tile is
                            // discarded.
                            int needed = this.firstNeeded(this.seats[this.turn].counters[this.trumpSuit], this.trumpSuit, this.bestScore);
                            if (needed != -1) {
                                this.bestScore = this.tileSlot(needed, this.trumpSuit);
                                this.bestSeat = this.turn;
                                this.markTriplet(this.trumpSuit, needed, 1);
                            } else {
                                int[] tile = this.findBestTile(this.seats[this.turn], -1);
                                this.markTriplet(tile[0], tile[1], 1);
                            }
                        }
                    } else if (leaderIsPartner) {
                        // No trump: points go to the opposite seat.
                        int[] tile = this.findBestPair(this.seats[this.turn], -1);
                        this.markTriplet(tile[0], tile[1], 1);
                    } else {
                        // No trump and the opposite seat is not winning: a cheap discard.
                        int[] tile = this.findBestTile(this.seats[this.turn], -1);
                        this.markTriplet(tile[0], tile[1], 1);
                    }

                    // Set for every void case above.
                    done = true;
                }
            } else if (this.meldType == 1) {
                // Answering a pair in the last play.
                int size = this.seats[this.turn].queues[this.focusSeat].size();
                // Same seat classification as for a single in this phase.
                boolean leaderIsPartner = false;
                boolean leaderIsOpponent = false;
                if (this.bestSeat == (this.turn + 2) % 4) {
                    leaderIsPartner = true;
                } else if (this.bestSeat == (this.turn + 1) % 4 || this.bestSeat == (this.turn + 3) % 4) {
                    leaderIsOpponent = true;
                }

                // Two or more tiles of the suit are held.
                if (size > 1) {
                    // An opponent is winning.
                    if (leaderIsOpponent) {
                        // The lowest pair above bestScore, point pairs first, takes the lead.
                        int needed = this.firstNeededPair(this.seats[this.turn].counters[this.focusSeat], this.focusSeat, this.bestScore);
                        if (needed != -1) {
                            this.bestScore = this.tileSlot(needed, this.focusSeat);
                            this.bestSeat = this.turn;
                            this.markTriplet(this.focusSeat, needed, 2);
                            done = true;
                        } else if (needed == -1) {
                            // No pair wins, so the cheapest pair is given.
                            int pick = firstPairNonTrump(this.seats[this.turn].counters[this.focusSeat]);
                            if (pick == -1) {
                                if (pick == -1) {
                                    // No pair at all, so two cheap tiles are given.
                                    int[] picks = pickSinglesOrPairs(this.seats[this.turn].counters[this.focusSeat], 2);
                                    for (int n = 0; n < 2; ++n) {
                                        this.markTriplet(this.focusSeat, picks[n], 1);
                                    }

                                    done = true;
                                }
                            } else {
                                this.markTriplet(this.focusSeat, pick, 2);
                                done = true;
                            }
                        }
                    } else if (leaderIsPartner) {
                        // Opposite seat winning: a point pair first, or two tiles with points
                        // first.
                        int pick = firstPairSeq(this.seats[this.turn].counters[this.focusSeat]);
                        if (pick == -1) {
                            if (pick == -1) {
                                // Two tiles, point-first.
                                int[] picks = pickMixed(this.seats[this.turn].counters[this.focusSeat], 2);
                                for (int n = 0; n < 2; ++n) {
                                    this.markTriplet(this.focusSeat, picks[n], 1);
                                }

                                done = true;
                            }
                        } else {
                            // A point pair can also take the lead if it ranks higher.
                            int slot = this.tileSlot(pick, this.focusSeat);
                            if (slot > this.bestScore) {
                                this.bestScore = slot;
                                this.bestSeat = this.turn;
                            }

                            this.markTriplet(this.focusSeat, pick, 2);
                            done = true;
                        }
                    }
                } else if (size == 1) {
                    // One tile left in the suit: it is played along with one tile from another
                    // suit.
                    int single = firstSingle(this.seats[this.turn].counters[this.focusSeat]);
                    this.markTriplet(this.focusSeat, single, 1);
                    done = true;
                    // The second tile is a point tile when the opposite seat is winning.
                    if (leaderIsPartner) {
                        int[] tile = this.findBestPair(this.seats[this.turn], this.focusSeat);
                        this.markTriplet(tile[0], tile[1], 1);
                    } else {
                        int[] tile = this.findBestTile(this.seats[this.turn], this.focusSeat);
                        this.markTriplet(tile[0], tile[1], 1);
                    }
                } else if (size == 0) {
                    // Void: the seat checks whether the trump row holds any tile.
                    int trump = firstTileAny(this.seats[this.turn].counters[this.trumpSuit]);
                    // No trump at all, so two tiles are discarded.
                    if (trump == -1) {
                        if (leaderIsPartner) {
                            int[][] tiles = this.findPairs(this.seats[this.turn], 2, -1);
                            for (int n = 0; n < 2; ++n) {
                                this.markTriplet(tiles[n][0], tiles[n][1], 1);
                            }
                        } else {
                            int[][] tiles = this.findTiles(this.seats[this.turn], 2, -1);
                            for (int n = 0; n < 2; ++n) {
                                this.markTriplet(tiles[n][0], tiles[n][1], 1);
                            }
                        }

                        done = true;
                    } else if (leaderIsPartner) {
                        // Trump held but the opposite seat is winning, so points are given from
                        // any suit.
                        int[][] tiles = this.findPairs(this.seats[this.turn], 2, -1);
                        for (int n = 0; n < 2; ++n) {
                            this.markTriplet(tiles[n][0], tiles[n][1], 1);
                        }

                        // Only a true pair among the points can raise bestScore.
                        if (tiles[0][0] == tiles[1][0] && tiles[0][1] == tiles[1][1] && this.tileSlot(tiles[0][1], tiles[0][0]) > this.bestScore) {
                            this.bestScore = this.tileSlot(tiles[0][1], tiles[0][0]);
                            this.bestSeat = this.turn;
                        }

                        done = true;
                    } else {
                        // Otherwise a trump pair above bestScore takes the lead, or two cheap
                        // tiles are discarded.
                        int needed = this.firstNeededPair(this.seats[this.turn].counters[this.trumpSuit], this.trumpSuit, this.bestScore);
                        if (needed == -1) {
                            int[][] tiles = this.findTiles(this.seats[this.turn], 2, -1);
                            for (int n = 0; n < 2; ++n) {
                                this.markTriplet(tiles[n][0], tiles[n][1], 1);
                            }
                        } else {
                            this.bestScore = this.tileSlot(needed, this.trumpSuit);
                            this.bestSeat = this.turn;
                            this.markTriplet(this.trumpSuit, needed, 2);
                        }

                        done = true;
                    }
                }
            } else if (this.meldType != 2) {
                // Mixed lead in the last play, handled as in phase 2.
                if (this.meldType == 3) {
                    // Opposite seat counts as winning whenever it set bestScore.
                    boolean leaderIsPartner = false;
                    if (this.bestSeat == (this.turn + 2) % 4) {
                        leaderIsPartner = true;
                    }

                    // Tiles held in the led suit.
                    int size = this.seats[this.turn].queues[this.focusSeat].size();
                    // Enough tiles to follow in the suit.
                    if (size >= this.neededCount) {
                        // Pairs held decide whether the shape can be copied.
                        int pairs = countPairs(this.seats[this.turn].counters[this.focusSeat]);
                        if (pairs >= this.leadPairs) {
                            if (pairs >= this.leadPairs) {
                                // Working copy for matching runs.
                                int[] counts = this.countTiles(this.seats[this.turn].queues[this.focusSeat]);
                                int remaining = this.neededCount;
                                int used = 0;
                                boolean allFound = true;
                                // Each lead run is looked for, longest first.
                                for (int k = 10; k >= 0; --k) {
                                    if (this.sequenceCounts[k] > 0) {
                                        for (int n = 0; n < this.sequenceCounts[k]; ++n) {
                                            int start = findSequenceStart(counts, this.level, k + 2);
                                            if (start != -1) {
                                                used += k + 2;
                                                remaining -= k + 2 << 1;
                                                this.markSequence(this.focusSeat, start, k + 2);
                                                removePairs(counts, start, k + 2);
                                            } else {
                                                allFound = false;
                                            }
                                        }
                                    }
                                }

                                // All runs matched, so pairs and fillers follow.
                                if (allFound) {
                                    if (this.pairMelds > 0) {
                                        int[] picks;
                                        // Point-first pairs when the opposite seat is winning.
                                        if (leaderIsPartner) {
                                            picks = pickPairSeq(counts, this.pairMelds);
                                        } else {
                                            picks = pickPairs(counts, this.pairMelds);
                                        }

                                        for (int n = 0; n < this.pairMelds; ++n) {
                                            remaining -= 2;
                                            this.markTriplet(this.focusSeat, picks[n], 2);
                                            removePair(counts, picks[n]);
                                        }
                                    }

                                    if (remaining > 0) {
                                        int[] picks;
                                        // Point-first fillers when the opposite seat is winning.
                                        if (leaderIsPartner) {
                                            picks = pickMixed(counts, remaining);
                                        } else {
                                            picks = pickSinglesOrPairs(counts, remaining);
                                        }

                                        for (int n = 0; n < remaining; ++n) {
                                            this.markTriplet(this.focusSeat, picks[n], 1);
                                        }
                                    }

                                    done = true;
                                } else if (!allFound) {
                                    // Some run was missing: the pairs still owed are rebuilt from
                                    // shorter runs and pairs.
                                    int left = this.leadPairs - used;
                                    // Lengths from left - 1 pairs down to 2.
                                    for (int k = left - 3; k >= 0; --k) {
                                        boolean again = true;
                                        while (again) {
                                            again = false;
                                            int start = findSequenceStart(counts, this.level, k + 2);
                                            if (start != -1) {
                                                remaining -= k + 2 << 1;
                                                left -= k + 2;
                                                this.markSequence(this.focusSeat, start, k + 2);
                                                removePairs(counts, start, k + 2);
                                                again = true;
                                            }

                                            if (left < k + 2) {
                                                again = false;
                                            }
                                        }

                                        if (left < 2) {
                                            break;
                                        }
                                    }

                                    // Pairs still owed.
                                    if (left > 0) {
                                        int[] picks;
                                        if (leaderIsPartner) {
                                            picks = pickPairSeq(counts, left);
                                        } else {
                                            picks = pickPairs(counts, left);
                                        }

                                        for (int n = 0; n < left; ++n) {
                                            remaining -= 2;
                                            this.markTriplet(this.focusSeat, picks[n], 2);
                                            removePair(counts, picks[n]);
                                        }
                                    }

                                    // Fillers for the remaining count.
                                    if (remaining > 0) {
                                        int[] picks;
                                        if (leaderIsPartner) {
                                            picks = pickMixed(counts, remaining);
                                        } else {
                                            picks = pickSinglesOrPairs(counts, remaining);
                                        }

                                        for (int n = 0; n < remaining; ++n) {
                                            this.markTriplet(this.focusSeat, picks[n], 1);
                                        }
                                    }

                                    done = true;
                                }
                            }
                        } else {
                            // Too few pairs: every pair is given, then lone tiles with points
                            // first for the opposite seat.
                            if (leaderIsPartner) {
                                int[] picks = pickPairs(this.seats[this.turn].counters[this.focusSeat], pairs);
                                for (int n = 0; n < pairs; ++n) {
                                    this.markTriplet(this.focusSeat, picks[n], 2);
                                }

                                int singles = this.neededCount - (pairs << 1);
                                int[] singlePicks = pickSingleSeq(this.seats[this.turn].counters[this.focusSeat], singles);
                                for (int n = 0; n < singles; ++n) {
                                    this.markTriplet(this.focusSeat, singlePicks[n], 1);
                                }
                            } else {
                                // Same with point-free lone tiles when the opposite seat is not
                                // winning.
                                int[] picks = pickPairs(this.seats[this.turn].counters[this.focusSeat], pairs);
                                for (int n = 0; n < pairs; ++n) {
                                    this.markTriplet(this.focusSeat, picks[n], 2);
                                }

                                int singles = this.neededCount - (pairs << 1);
                                int[] singlePicks = pickSingles(this.seats[this.turn].counters[this.focusSeat], singles);
                                for (int n = 0; n < singles; ++n) {
                                    this.markTriplet(this.focusSeat, singlePicks[n], 1);
                                }
                            }

                            done = true;
                        }
                    } else if (size < this.neededCount && size > 0) {
                        // Too few tiles in the suit: all of them plus others.
                        int[] picks = pickSinglesOrPairs(this.seats[this.turn].counters[this.focusSeat], size);
                        for (int n = 0; n < size; ++n) {
                            this.markTriplet(this.focusSeat, picks[n], 1);
                        }

                        // Tiles still owed from other suits.
                        int rest = this.neededCount - size;
                        int[][] tiles;
                        // Point-first from other suits for the opposite seat.
                        if (leaderIsPartner) {
                            tiles = this.findPairs(this.seats[this.turn], rest, this.focusSeat);
                        } else {
                            tiles = this.findTiles(this.seats[this.turn], rest, this.focusSeat);
                        }

                        for (int n = 0; n < rest; ++n) {
                            this.markTriplet(tiles[n][0], tiles[n][1], 1);
                        }

                        done = true;
                    } else if (size == 0) {
                        // Void: trump size and trump pairs are checked.
                        int trumpSize = this.seats[this.turn].queues[this.trumpSuit].size();
                        int trumpPairs = countPairs(this.seats[this.turn].counters[this.trumpSuit]);
                        // Discard path, under the same three conditions as in phase 2.
                        if (trumpSize < this.neededCount || trumpPairs < this.leadPairs || leaderIsPartner) {
                            // Trump picks tallied by index.
                            int[] chosen = new int[20];
                            int[][] tiles;
                            // Point-free picks when the opposite seat is winning, and point-first
                            // otherwise.
                            if (leaderIsPartner) {
                                tiles = this.findTiles(this.seats[this.turn], this.neededCount, -1);
                            } else {
                                tiles = this.findPairs(this.seats[this.turn], this.neededCount, -1);
                            }

                            // Every pick is marked and trump picks are tallied.
                            for (int n = 0; n < this.neededCount; ++n) {
                                if (tiles[n][0] == this.trumpSuit) {
                                    ++chosen[tiles[n][1]];
                                }

                                this.markTriplet(tiles[n][0], tiles[n][1], 1);
                            }

                            // Whether the trump picks copy the lead and beat bestScore.
                            if (countPairs(chosen) >= this.leadPairs) {
                                int lead = -1;
                                boolean allFound = true;
                                // Runs longest first in the trump picks.
                                for (int k = 10; k >= 0; --k) {
                                    if (this.sequenceCounts[k] > 0) {
                                        for (int n = 0; n < this.sequenceCounts[k]; ++n) {
                                            int start = findSequenceStart(chosen, this.level, k + 2);
                                            if (start != -1) {
                                                removePairs(chosen, start, k + 2);
                                                if (lead != -1) {
                                                    continue;
                                                }

                                                // The first run's slot is lead and must reach
                                                // bestScore.
                                                lead = this.tileSlot(start, this.trumpSuit);
                                                if (lead >= this.bestScore) {
                                                    continue;
                                                }
                                            }

                                            allFound = false;
                                        }

                                        // One missing run ends the whole check.
                                        if (!allFound) {
                                            break;
                                        }
                                    }
                                }

                                // Every run matched.
                                if (allFound) {
                                    boolean valid = false;
                                    int pairCount = 0;
                                    for (int r = 0; r < 20; ++r) {
                                        if (chosen[r] == 2) {
                                            ++pairCount;
                                        }
                                    }

                                    // Top picked pair and top picked tile as slots.
                                    int topPairSlot = this.tileSlot(lastPair(chosen), this.trumpSuit);
                                    int topSlot = this.tileSlot(lastSingle(chosen), this.trumpSuit);
                                    // With pairs in the lead, the top pair can lead.
                                    if (this.pairMelds > 0 && pairCount >= this.pairMelds) {
                                        if (lead == -1 && topPairSlot > this.bestScore) {
                                            lead = topPairSlot;
                                        }

                                        valid = true;
                                    } else if (this.pairMelds == 0) {
                                        // Without pairs, the top tile can lead only for an
                                        // all-singles lead.
                                        if (lead == -1 && topSlot > this.bestScore && this.neededCount == this.singleMelds) {
                                            lead = topSlot;
                                        }

                                        valid = true;
                                    }

                                    // bestScore only moves upward.
                                    if (lead != -1 && valid && lead > this.bestScore) {
                                        this.bestScore = lead;
                                        this.bestSeat = this.turn;
                                    }
                                }
                            }

                            // The discard is committed either way.
                            done = true;
                        } else {
                            // Enough trump and the opposite seat not winning: the shape is copied
                            // in trump.
                            int[] counts = this.countTiles(this.seats[this.turn].queues[this.trumpSuit]);
                            int lead = -1;
                            int remaining = this.neededCount;
                            boolean allFound = true;
                            // Runs longest first.
                            for (int k = 10; k >= 0; --k) {
                                if (this.sequenceCounts[k] > 0) {
                                    for (int n = 0; n < this.sequenceCounts[k]; ++n) {
                                        int start = findSequenceStart(counts, this.level, k + 2);
                                        if (start != -1) {
                                            remaining -= k + 2 << 1;
                                            this.markSequence(this.trumpSuit, start, k + 2);
                                            removePairs(counts, start, k + 2);
                                            if (lead != -1) {
                                                continue;
                                            }

                                            // lead holds the first run's index here.
                                            lead = start;
                                            if (this.tileSlot(lead, this.trumpSuit) >= this.bestScore) {
                                                continue;
                                            }
                                        }

                                        allFound = false;
                                    }
                                }
                            }

                            // All runs matched in trump.
                            if (allFound) {
                                if (this.pairMelds > 0) {
                                    int top = -1;
                                    int[] picks = pickPairs(counts, this.pairMelds);
                                    for (int n = 0; n < this.pairMelds; ++n) {
                                        remaining -= 2;
                                        this.markTriplet(this.trumpSuit, picks[n], 2);
                                        removePair(counts, picks[n]);
                                        if (top < picks[n]) {
                                            top = picks[n];
                                        }
                                    }

                                    // Without runs, the top pair sets lead.
                                    if (lead == -1) {
                                        lead = top;
                                    }
                                }

                                if (remaining > 0) {
                                    int[] picks = pickSinglesOrPairs(counts, remaining);
                                    int top = -1;
                                    for (int n = 0; n < remaining; ++n) {
                                        this.markTriplet(this.trumpSuit, picks[n], 1);
                                        if (top < picks[n]) {
                                            top = picks[n];
                                        }
                                    }

                                    if (lead == -1) {
                                        lead = top;
                                    }
                                }

                                // If the copy does not beat bestScore, it is dropped for a cheap
                                // discard.
                                if (this.tileSlot(lead, this.trumpSuit) <= this.bestScore) {
                                    clearMarks(this.seats[this.turn]);
                                    int[][] tiles = this.findTiles(this.seats[this.turn], this.neededCount, -1);
                                    for (int n = 0; n < this.neededCount; ++n) {
                                        this.markTriplet(tiles[n][0], tiles[n][1], 1);
                                    }
                                } else {
                                    // The copy takes the lead.
                                    this.bestScore = this.tileSlot(lead, this.trumpSuit);
                                    this.bestSeat = this.turn;
                                }

                                done = true;
                            } else if (!allFound) {
                                // A run was missing, so the marks are cleared and cheap tiles are
                                // discarded.
                                clearMarks(this.seats[this.turn]);
                                int[][] tiles = this.findTiles(this.seats[this.turn], this.neededCount, -1);
                                for (int n = 0; n < this.neededCount; ++n) {
                                    this.markTriplet(tiles[n][0], tiles[n][1], 1);
                                }

                                done = true;
                            }
                        }
                    }
                }
            } else {
                // Run lead in the last play, handled as in phase 2.
                int size = this.seats[this.turn].queues[this.focusSeat].size();
                // need is the largest run start of this length over all seats.
                int need;
                if (this.focusSeat != this.trumpSuit) {
                    need = this.maxNeed(this.focusSeat, this.level, this.focusRank, 0);
                } else {
                    need = this.maxNeed(this.focusSeat, this.level, this.focusRank, 1);
                }

                // The seat's own run, or -1.
                int start = findSequenceStart(this.seats[this.turn].counters[this.focusSeat], this.level, this.focusRank);
                boolean leaderIsPartner = false;
                // The opposite seat counts as winning when its score reaches the slot of need.
                if (this.bestSeat == (this.turn + 2) % 4 && this.bestScore >= this.tileSlot(need, this.focusSeat)) {
                    leaderIsPartner = true;
                }

                // Enough tiles in the suit.
                if (size >= this.neededCount) {
                    // No full run.
                    if (start == -1) {
                        int pairs = countPairs(this.seats[this.turn].counters[this.focusSeat]);
                        // Enough pairs to rebuild from shorter runs.
                        if (pairs >= this.focusRank) {
                            int[] counts = this.countTiles(this.seats[this.turn].queues[this.focusSeat]);
                            int left = this.focusRank;
                            // Lengths from focusRank - 1 pairs down.
                            for (int k = this.focusRank - 3; k >= 0; --k) {
                                boolean again = true;
                                while (again) {
                                    again = false;
                                    int seq = findSequenceStart(counts, this.level, k + 2);
                                    if (seq != -1) {
                                        left -= k + 2;
                                        this.markSequence(this.focusSeat, seq, k + 2);
                                        removePairs(counts, seq, k + 2);
                                        again = true;
                                    }

                                    if (left < k + 2) {
                                        again = false;
                                    }
                                }

                                if (left < 2) {
                                    break;
                                }
                            }

                            int[] picks;
                            // Pairs still owed, point-first for the opposite seat.
                            if (leaderIsPartner) {
                                picks = pickPairSeq(counts, left);
                            } else {
                                picks = pickPairs(counts, left);
                            }

                            for (int n = 0; n < left; ++n) {
                                this.markTriplet(this.focusSeat, picks[n], 2);
                            }

                            done = true;
                        } else if (pairs < this.focusRank) {
                            // Too few pairs: all pairs first.
                            if (pairs > 0) {
                                int[] picks = pickPairs(this.seats[this.turn].counters[this.focusSeat], pairs);
                                for (int n = 0; n < pairs; ++n) {
                                    this.markTriplet(this.focusSeat, picks[n], 2);
                                }
                            }

                            int[] picks;
                            // Then lone tiles, point-first for the opposite seat.
                            if (leaderIsPartner) {
                                picks = pickSingleSeq(this.seats[this.turn].counters[this.focusSeat], this.neededCount - (pairs << 1));
                            } else {
                                picks = pickSingles(this.seats[this.turn].counters[this.focusSeat], this.neededCount - (pairs << 1));
                            }

                            for (int n = 0; n < this.neededCount - (pairs << 1); ++n) {
                                this.markTriplet(this.focusSeat, picks[n], 1);
                            }

                            done = true;
                        }
                    } else {
                        // A full run is played and leads if higher.
                        if (this.tileSlot(start, this.focusSeat) > this.bestScore) {
                            this.bestScore = this.tileSlot(start, this.focusSeat);
                            this.bestSeat = this.turn;
                        }

                        this.markSequence(this.focusSeat, start, this.focusRank);
                        done = true;
                    }
                } else if (size < this.neededCount && size > 0) {
                    // Too few tiles in the suit: all of them plus others.
                    int[] picks = pickSinglesOrPairs(this.seats[this.turn].counters[this.focusSeat], size);
                    for (int n = 0; n < size; ++n) {
                        this.markTriplet(this.focusSeat, picks[n], 1);
                    }

                    int rest = this.neededCount - size;
                    int[][] tiles;
                    // Point-first fillers for the opposite seat.
                    if (leaderIsPartner) {
                        tiles = this.findPairs(this.seats[this.turn], rest, this.focusSeat);
                    } else {
                        tiles = this.findTiles(this.seats[this.turn], rest, this.focusSeat);
                    }

                    for (int n = 0; n < rest; ++n) {
                        this.markTriplet(tiles[n][0], tiles[n][1], 1);
                    }

                    done = true;
                } else if (size == 0) {
                    // Void: the seat looks for a trump run.
                    int trumpStart = findSequenceStart(this.seats[this.turn].counters[this.trumpSuit], this.level, this.focusRank);
                    if (trumpStart == -1) {
                        if (trumpStart == -1) {
                            // No trump run, so cheap tiles are discarded.
                            int[][] tiles = this.findTiles(this.seats[this.turn], this.neededCount, -1);
                            for (int n = 0; n < this.neededCount; ++n) {
                                this.markTriplet(tiles[n][0], tiles[n][1], 1);
                            }

                            done = true;
                        }
                    } else if (leaderIsPartner) {
                        // Opposite seat winning with a trump run: the point-first picks are
                        // examined first.
                        boolean canFollow = true;
                        // neededCount picks, point-first.
                        int[][] tiles = this.findPairs(this.seats[this.turn], this.neededCount, -1);
                        // Trump picks tallied by index.
                        int[] chosen = new int[20];
                        for (int n = 0; n < this.neededCount; ++n) {
                            if (tiles[n][0] == this.trumpSuit) {
                                ++chosen[tiles[n][1]];
                            }
                        }

                        // No run of neededCount / 2 pairs among those picks means they are given
                        // as a discard.
                        if (findSequenceStart(chosen, this.level, this.neededCount / 2) == -1) {
                            canFollow = false;
                        }

                        // The point-first picks are committed.
                        if (!canFollow) {
                            for (int n = 0; n < this.neededCount; ++n) {
                                this.markTriplet(tiles[n][0], tiles[n][1], 1);
                            }

                            done = true;
                        } else if (canFollow) {
                            // Otherwise the trump run is played and leads if higher.
                            if (this.tileSlot(trumpStart, this.trumpSuit) > this.bestScore) {
                                this.bestScore = this.tileSlot(trumpStart, this.trumpSuit);
                                this.bestSeat = this.turn;
                            }

                            this.markSequence(this.trumpSuit, trumpStart, this.focusRank);
                            done = true;
                        }
                    } else {
                        // Opposite seat not winning: the trump run is played and leads if higher.
                        if (this.tileSlot(trumpStart, this.trumpSuit) > this.bestScore) {
                            this.bestScore = this.tileSlot(trumpStart, this.trumpSuit);
                            this.bestSeat = this.turn;
                        }

                        this.markSequence(this.trumpSuit, trumpStart, this.focusRank);
                        done = true;
                    }
                }
            }
        }

        // Only a branch that marked a play commits it. A case with no matching branch leaves
        // everything unchanged.
        if (done) {
            // commitPlay also advances turn and phase for the next call.
            this.commitPlay(this.seats[this.turn]);
        }
    }

    /**
     * Replaces a hand's selection with a run of count pairs starting at index in suit.
     */
    private void applyMeld(TextBuffer hand, int suit, int index, int count) {
        // Clears this hand's marks, while markSequence marks in the hand of seat turn, so hand
        // should be that seat.
        clearMarks(hand);
        this.markSequence(suit, index, count);
    }

    /**
     * True when the tiles span more than one group. Every type-1 tile falls in group 4, and other
     * tiles group by their suit. evaluatePlay treats type 1 as trump, so trump tiles of any suit
     * count as one group.
     */
    private static boolean hasMultipleSuits(Vector tiles) {
        int size = tiles.size();
        // One flag per group.
        boolean[] seen = new boolean[5];

        for (int i = 0; i < 5; ++i) {
            seen[i] = false;
        }

        // A type-1 tile is filed under group 4 whatever its suit.
        for (int i = 0; i < size; ++i) {
            Tile tile = (Tile) tiles.elementAt(i);
            if (tile.type == 1) {
                seen[4] = true;
            } else if (tile.type != 1) {
                seen[tile.suit] = true;
            }
        }

        // Returns as soon as a second group appears.
        int groups = 0;

        for (int i = 0; i < 5; ++i) {
            if (seen[i] && ++groups > 1) {
                return true;
            }
        }

        return false;
    }

    /**
     * Replaces a hand's selection with count tiles starting at the first tile of the index's slot,
     * marked in queue order. It needs those tiles to lie next to each other in the queue.
     */
    private void commitSequence(TextBuffer hand, int index, int suit, int count) {
        // Any previous selection is dropped first.
        clearMarks(hand);
        // The index and suit are turned into the slot the tiles carry.
        int slot = this.tileSlot(index, suit);
        Vector queue = hand.queues[suit];
        int size = queue.size();

        for (int i = 0; i < size; ++i) {
            Tile tile = (Tile) queue.elementAt(i);
            // Only the first tile with this slot starts the marking.
            if (tile.slot == slot) {
                // The next count - 1 queue entries are marked as well, so a pair needs its two
                // tiles to be adjacent.
                for (int n = 0; n < count; ++n) {
                    ((Tile) queue.elementAt(i + n)).marked = true;
                }
                // Stops after the first match.
                return;
            }
        }
    }

    /**
     * Checks the selection a hand has marked and commits it if it is allowed. A lead sets the
     * round's shape, and a multi-part lead with a part that some other seat could beat is cut down
     * to that part. A reply must follow the led suit while it can, and may raise bestScore. Marks
     * are cleared at the end in every case except an empty selection.
     */
    public final void evaluatePlay(TextBuffer hand) {
        // The selection is read from the hand's marks.
        Vector marked = collectMarked(hand);
        int size = marked.size();
        boolean accepted = false;
        // Nothing is marked, so the method returns at once with the state untouched.
        if (size == 0) {
            return;
        }

        // Labelled block, so the mixed-suit case can accept and jump straight to committing.
        check: {
            // The hand is leading.
            if (this.phase == 0) {
                // A lead must stay within one group as hasMultipleSuits defines it.
                if (!hasMultipleSuits(marked)) {
                    // A single tile.
                    if (size == 1) {
                        Tile tile = (Tile) marked.firstElement();
                        // A type-1 tile makes trump the led suit.
                        if (tile.type == 1) {
                            this.focusSeat = this.trumpSuit;
                        } else {
                            this.focusSeat = tile.suit;
                        }

                        // The tile's own slot becomes bestScore.
                        this.bestScore = tile.slot;
                        this.neededCount = 1;
                        this.bestSeat = hand.mode;
                        this.meldType = 0;
                        accepted = true;
                    } else if (size == 2) {
                        // Two tiles.
                        Tile first = (Tile) marked.elementAt(0);
                        Tile second = (Tile) marked.elementAt(1);
                        // Equal rank and suit make a pair. Two unequal tiles fall through to the
                        // mixed check below.
                        if (first.rank == second.rank && first.suit == second.suit) {
                            if (first.type == 1) {
                                this.focusSeat = this.trumpSuit;
                            } else {
                                this.focusSeat = first.suit;
                            }

                            // The first tile's slot becomes bestScore.
                            this.bestScore = first.slot;
                            this.neededCount = 2;
                            this.bestSeat = hand.mode;
                            this.meldType = 1;
                            accepted = true;
                        }
                    } else if (size % 2 == 0 && size >= 4) {
                        // An even selection of four or more tiles counts as a run lead only if
                        // every tile belongs to one run of size / 2 pairs. Six tiles must be three
                        // consecutive pairs.
                        int[] counts = this.countTiles(marked);
                        // Run length in pairs.
                        int length = size / 2;
                        // The lowest-bottomed run of that length in the selection.
                        int end = findSequenceEnd(counts, this.level, length);
                        if (end != -1) {
                            Tile tile = (Tile) marked.firstElement();
                            if (tile.type == 1) {
                                this.focusSeat = this.trumpSuit;
                            } else {
                                this.focusSeat = tile.suit;
                            }

                            // bestScore is the run's lowest tile.
                            this.bestScore = this.tileSlot(end, this.focusSeat);
                            this.neededCount = size;
                            this.bestSeat = hand.mode;
                            this.meldType = 2;
                            this.focusRank = length;
                            accepted = true;
                        }
                    }

                    // Anything else is a mixed lead, split into runs, pairs and singles and tested
                    // part by part.
                    if (size >= 2 && !accepted) {
                        int[] counts = this.countTiles(marked);
                        Tile first = (Tile) marked.firstElement();
                        boolean pairSafe = true;
                        boolean singleSafe = true;
                        boolean[] chowSafe = new boolean[11];
                        // Every pair in the selection, runs included.
                        this.leadPairs = countPairs(counts);
                        // Start index of the last run found of each length.
                        int[] chowStarts = new int[11];

                        // Runs longest first, each removed from counts after it is found.
                        for (int k = 10; k >= 0; --k) {
                            chowSafe[k] = true;
                            boolean again = true;
                            while (again) {
                                again = false;
                                // Runs of k + 2 pairs.
                                int start = findSequenceStart(counts, this.level, k + 2);
                                if (start != -1) {
                                    chowStarts[k] = start;
                                    // Only the last run found of each length is tested and kept in
                                    // chowStarts. first.type serves as the isTrump flag, so a
                                    // type-1 first tile reads the trump row.
                                    chowSafe[k] = this.isRunSafe(hand, chowStarts[k], k + 2, first.suit, first.type);
                                    removePairs(counts, chowStarts[k], k + 2);
                                    // sequenceCounts is only added to here, never reset.
                                    ++this.sequenceCounts[k];
                                    again = true;
                                }
                            }
                        }

                        // The lowest leftover pair stands for all pairs in the test.
                        int pair = firstPair(counts);
                        if (pair != -1) {
                            pairSafe = this.isSafe(hand, pair, first.suit, first.type, 1);
                        }

                        // The lowest leftover single stands for all singles.
                        int single = firstSingle(counts);
                        if (single != -1) {
                            singleSafe = this.isSafe(hand, single, first.suit, first.type, 0);
                        }

                        // A lone tile that fails cuts the lead down to that one tile, checked
                        // before pairs and runs.
                        if (!singleSafe) {
                            if (first.type == 1) {
                                this.focusSeat = this.trumpSuit;
                                this.bestScore = this.tileSlot(single, this.trumpSuit);
                            } else {
                                this.focusSeat = first.suit;
                                this.bestScore = this.tileSlot(single, first.suit);
                            }

                            this.neededCount = 1;
                            this.bestSeat = hand.mode;
                            this.meldType = 0;
                            // commitSequence re-marks just that tile in the hand.
                            if (first.type == 1) {
                                this.commitSequence(hand, single, this.trumpSuit, 1);
                            } else if (first.type != 1) {
                                this.commitSequence(hand, single, first.suit, 1);
                            }
                        } else if (pairSafe) {
                            // Pairs pass: the shortest failing run, searched from 2 pairs up, cuts
                            // the lead down to that run.
                            boolean allSafe = true;
                            int k = 0;
                            // k rises from 0, so shorter runs are checked first.
                            while (k < 11) {
                                // A run that passed, or no run of this length, moves on.
                                if (chowSafe[k]) {
                                    ++k;
                                    continue;
                                }

                                // The first failing run is kept and the scan stops.
                                allSafe = false;
                                if (first.type == 1) {
                                    this.focusSeat = this.trumpSuit;
                                    this.bestScore = this.tileSlot(chowStarts[k], this.trumpSuit);
                                } else {
                                    this.focusSeat = first.suit;
                                    this.bestScore = this.tileSlot(chowStarts[k], first.suit);
                                }

                                // Twice the run's pair count.
                                this.neededCount = k + 2 << 1;
                                this.bestSeat = hand.mode;
                                this.meldType = 2;
                                this.focusRank = k + 2;
                                // applyMeld marks the run in the hand of seat turn.
                                if (first.type == 1) {
                                    this.applyMeld(hand, this.trumpSuit, chowStarts[k], k + 2);
                                } else if (first.type != 1) {
                                    this.applyMeld(hand, first.suit, chowStarts[k], k + 2);
                                }
                                break;
                            }

                            // Every part passed, so the whole selection stands as a mixed lead and
                            // its leftover singles and pairs are tallied.
                            if (allSafe) {
                                this.singleMelds = 0;
                                this.pairMelds = 0;
                                // Leftover counts after runs were removed.
                                for (int i = 0; i < 20; ++i) {
                                    if (counts[i] == 1) {
                                        ++this.singleMelds;
                                    } else if (counts[i] == 2) {
                                        ++this.pairMelds;
                                    }
                                }

                                if (first.type == 1) {
                                    this.focusSeat = this.trumpSuit;
                                } else {
                                    this.focusSeat = first.suit;
                                }

                                // Every selected tile must be matched by each reply.
                                this.neededCount = size;
                                this.meldType = 3;
                                this.bestSeat = hand.mode;
                            }
                        } else {
                            // A pair that fails while singles pass cuts the lead to that pair.
                            if (first.type == 1) {
                                this.focusSeat = this.trumpSuit;
                                this.bestScore = this.tileSlot(pair, this.trumpSuit);
                            } else {
                                this.focusSeat = first.suit;
                                this.bestScore = this.tileSlot(pair, first.suit);
                            }

                            // Only the pair is re-marked.
                            this.neededCount = 2;
                            this.bestSeat = hand.mode;
                            this.meldType = 1;
                            if (first.type == 1) {
                                this.commitSequence(hand, pair, this.trumpSuit, 2);
                            } else if (first.type != 1) {
                                this.commitSequence(hand, pair, first.suit, 2);
                            }
                        }

                        // A cut-down lead is still accepted, with only the cut part marked.
                        accepted = true;
                    }
                }
            } else if (this.phase != 0) {
                // Reply to a single. A selection of the wrong size matches no branch here and is
                // rejected.
                if (this.meldType == 0 && size == 1) {
                    // The one selected tile.
                    Tile tile = (Tile) marked.firstElement();
                    // Tiles the hand holds in the led suit, still including the marked tile.
                    int remaining = hand.queues[this.focusSeat].size();
                    if (remaining > 0) {
                        // While the suit is held, the tile must belong to it: type 1 for a trump
                        // lead, or type 0 with the matching suit.
                        if (tile.type == 1 && this.focusSeat == this.trumpSuit || tile.type == 0 && this.focusSeat == tile.suit) {
                            // A following tile can take the lead.
                            if (tile.slot > this.bestScore) {
                                this.bestScore = tile.slot;
                                this.bestSeat = hand.mode;
                            }

                            accepted = true;
                        }
                    } else if (remaining == 0) {
                        // Void: a type-1 tile may take the lead.
                        if (tile.type == 1) {
                            if (tile.slot > this.bestScore) {
                                this.bestScore = tile.slot;
                                this.bestSeat = hand.mode;
                            }

                            accepted = true;
                        } else if (tile.type == 0) {
                            // A type-0 tile is accepted as a discard.
                            accepted = true;
                        }
                    }
                } else if (this.meldType == 1 && size == 2) {
                    // The two selected tiles.
                    Tile first = (Tile) marked.elementAt(0);
                    Tile second = (Tile) marked.elementAt(1);
                    // remaining is read from seat turn, so hand should be that seat.
                    int remaining = this.seats[this.turn].queues[this.focusSeat].size();
                    // Two or more led-suit tiles still held.
                    if (remaining > 1) {
                        // Equal tiles form a pair.
                        if (first.rank == second.rank && first.suit == second.suit) {
                            // A pair in the led group is accepted and may lead.
                            if (first.type == 1 && this.focusSeat == this.trumpSuit || first.type == 0 && this.focusSeat == first.suit) {
                                if (first.slot > this.bestScore) {
                                    this.bestScore = first.slot;
                                    this.bestSeat = hand.mode;
                                }

                                accepted = true;
                            }
                        } else if (first.type == 1 && second.type == 1) {
                            // Two unequal type-1 tiles are allowed only for a trump lead when the
                            // hand has no trump pair. Otherwise heldPair stays 0 and the play is
                            // rejected.
                            int heldPair = 0;
                            if (this.focusSeat == this.trumpSuit) {
                                heldPair = lastPair(hand.counters[this.trumpSuit]);
                            }

                            // -1 means no pair is held.
                            if (heldPair == -1) {
                                accepted = true;
                            }
                        } else if (first.type == 0 && second.type == 0 && first.suit == second.suit) {
                            // Same rule for two unequal tiles of one plain suit.
                            int heldPair = 0;
                            if (this.focusSeat == first.suit) {
                                heldPair = lastPair(hand.counters[first.suit]);
                            }

                            if (heldPair == -1) {
                                accepted = true;
                            }
                        }
                    } else if (remaining == 1) {
                        // With one tile of the suit left, the selection must include it, as judged
                        // by Tile.equals.
                        Tile last = (Tile) this.seats[this.turn].queues[this.focusSeat].firstElement();
                        // Either position may hold it.
                        if (last.equals(first) || last.equals(second)) {
                            accepted = true;
                        }
                    } else if (remaining == 0) {
                        // Void: any two tiles are accepted, and an equal type-1 pair may take the
                        // lead.
                        if (first.suit == second.suit && first.type == 1 && second.type == 1 && first.rank == second.rank && first.slot > this.bestScore) {
                            this.bestScore = first.slot;
                            this.bestSeat = hand.mode;
                        }

                        // Always accepted when void.
                        accepted = true;
                    }
                } else if (this.meldType == 2 && size % 2 == 0 && size == this.neededCount) {
                    // Reply to a run; the tile count must match neededCount exactly.
                    int remaining = this.seats[this.turn].queues[this.focusSeat].size();
                    // Enough tiles of the suit held to follow fully.
                    if (remaining >= size) {
                        Tile first = (Tile) marked.firstElement();
                        // The selection must be one group and the led one.
                        if (!hasMultipleSuits(marked) && (first.type == 1 && this.focusSeat == this.trumpSuit || first.type == 0 && this.focusSeat == first.suit)) {
                            // A selection that is itself a run of focusRank pairs is accepted and
                            // leads if its lowest tile beats bestScore.
                            int start = findSequenceStart(this.countTiles(marked), this.level, this.focusRank);
                            if (start != -1) {
                                if (this.tileSlot(start, this.focusSeat) > this.bestScore) {
                                    this.bestScore = this.tileSlot(start, this.focusSeat);
                                    this.bestSeat = hand.mode;
                                }

                                accepted = true;
                            } else {
                                // Not a run: allowed only when the hand holds no such run either.
                                int ownStart = findSequenceStart(hand.counters[this.focusSeat], this.level, this.focusRank);
                                if (ownStart == -1) {
                                    // Writes a fixed word to standard output.
                                    System.out.println("Here");
                                    // Pairs in the selection and pairs held in the suit.
                                    int playedPairs = countPairs(this.countTiles(marked));
                                    int heldPairs = countPairs(hand.counters[this.focusSeat]);
                                    // Holding fewer pairs than focusRank, every held pair must be
                                    // played.
                                    if (this.focusRank > heldPairs && playedPairs == heldPairs) {
                                        accepted = true;
                                    } else if (this.focusRank <= heldPairs && playedPairs == this.focusRank) {
                                        // Holding enough pairs, exactly focusRank pairs must be
                                        // played and this check must pass.
                                        boolean valid = true;
                                        // Counts rebuilt from seat turn's queue, as takeTurn would
                                        // see them.
                                        int[] counts = this.countTiles(this.seats[this.turn].queues[this.focusSeat]);
                                        int left = this.focusRank;
                                        // Walks the hand's shorter runs, from focusRank - 1 pairs
                                        // down, as takeTurn would.
                                        for (int k = this.focusRank - 3; k >= 0; --k) {
                                            boolean again = true;
                                            while (again) {
                                                again = false;
                                                int seq = findSequenceStart(counts, this.level, k + 2);
                                                if (seq != -1) {
                                                    // The selection's own run of the same length, for
                                                    // comparison.
                                                    int playedSeq = findSequenceStart(this.countTiles(marked), this.level, k + 2);
                                                    left -= k + 2;
                                                    removePairs(counts, seq, k + 2);
                                                    again = true;
                                                    int nextSeq = findSequenceStart(counts, this.level, k + 2);
                                                    // The play fails when a held run differs from the
                                                    // selection's, fewer pairs are owed than its length,
                                                    // and no other run of that length remains.
                                                    if (seq != playedSeq && left < k + 2 && nextSeq == -1) {
                                                        valid = false;
                                                    }
                                                }

                                                // The same length repeats while enough pairs are
                                                // owed and nothing has failed.
                                                if (left >= k + 2 && valid) {
                                                    continue;
                                                }

                                                again = false;
                                            }

                                            // The walk ends once under two pairs are owed or the
                                            // play has failed.
                                            if (left < 2 || !valid) {
                                                break;
                                            }
                                        }

                                        if (valid) {
                                            accepted = true;
                                        }
                                    }
                                }
                            }
                        }
                    } else if (remaining >= 1 && remaining < size) {
                        // Some but too few tiles of the suit held: every one of them must be in
                        // the selection.
                        int matching = 0;
                        for (int i = 0; i < size; ++i) {
                            Tile tile = (Tile) marked.elementAt(i);
                            // A type-1 tile counts for a trump lead, and a matching suit counts
                            // otherwise.
                            if (this.focusSeat == this.trumpSuit && tile.type == 1) {
                                ++matching;
                            } else if (this.focusSeat != this.trumpSuit && tile.suit == this.focusSeat) {
                                ++matching;
                            }
                        }

                        // remaining includes the marked tiles, so equality means none of the suit
                        // is left out.
                        if (matching == remaining) {
                            accepted = true;
                        }
                    } else if (remaining == 0) {
                        // Void: anything is accepted. A trump run of focusRank pairs beating
                        // bestScore takes the lead.
                        int start;
                        // The run must be one group of type-1 tiles.
                        if (!hasMultipleSuits(marked) && ((Tile) marked.firstElement()).type == 1
                                && (start = findSequenceStart(this.countTiles(marked), this.level, this.focusRank)) != -1
                                && this.tileSlot(start, this.trumpSuit) > this.bestScore) {
                            this.bestScore = this.tileSlot(start, this.trumpSuit);
                            this.bestSeat = hand.mode;
                        }

                        // Accepted whether or not it beat bestScore.
                        accepted = true;
                    }
                } else if (this.meldType == 3 && size == this.neededCount) {
                    // Reply to a mixed lead of neededCount tiles.
                    Tile first = (Tile) marked.firstElement();
                    // Counts of the selection.
                    int[] counts = this.countTiles(marked);
                    // Led-suit tiles still held.
                    int remaining = hand.queues[this.focusSeat].size();
                    // A selection spanning groups is checked here.
                    if (hasMultipleSuits(marked)) {
                        // Led-suit tiles held, counted against those left unmarked.
                        int heldSize = hand.queues[this.focusSeat].size();
                        int unmarked = 0;
                        if (heldSize > 0) {
                            for (int i = 0; i < heldSize; ++i) {
                                if (!((Tile) hand.queues[this.focusSeat].elementAt(i)).marked) {
                                    ++unmarked;
                                }
                            }
                        }

                        // Mixed-suit plays are only allowed once the led suit is used up.
                        if (unmarked == 0) {
                            accepted = true;
                            break check;
                        }
                    }

                    // Void in one group: plain tiles count as a discard.
                    if (!hasMultipleSuits(marked) && remaining == 0) {
                        // Type-0 tiles are accepted at once.
                        if (first.type == 0) {
                            accepted = true;
                        } else if (first.type == 1) {
                            // Type-1 tiles go through the same beat check that takeTurn uses, and
                            // are accepted either way.
                            if (countPairs(counts) >= this.leadPairs) {
                                int lead = -1;
                                boolean allFound = true;
                                for (int k = 10; k >= 0; --k) {
                                    if (this.sequenceCounts[k] > 0) {
                                        for (int n = 0; n < this.sequenceCounts[k]; ++n) {
                                            int start = findSequenceStart(counts, this.level, k + 2);
                                            if (start != -1) {
                                                removePairs(counts, start, k + 2);
                                                // The first run found sets lead as a slot and must
                                                // reach bestScore. Later runs only need to exist.
                                                if (lead != -1 || (lead = this.tileSlot(start, this.trumpSuit)) >= this.bestScore) {
                                                    continue;
                                                }
                                            }

                                            allFound = false;
                                        }

                                        // One missing run ends the check.
                                        if (!allFound) {
                                            break;
                                        }
                                    }
                                }

                                // Every run matched.
                                if (allFound) {
                                    boolean valid = false;
                                    int pairCount = 0;
                                    for (int r = 0; r < 20; ++r) {
                                        if (counts[r] == 2) {
                                            ++pairCount;
                                        }
                                    }

                                    // Top pair among the leftover selection, as a slot.
                                    int topPairSlot = this.tileSlot(lastPair(counts), this.trumpSuit);
                                    // The last selected tile's slot, which relies on selection
                                    // order.
                                    int lastSlot = ((Tile) marked.lastElement()).slot;
                                    // With pairs in the lead, the top leftover pair can lead.
                                    if (this.pairMelds > 0 && pairCount >= this.pairMelds) {
                                        if (lead == -1 && topPairSlot > this.bestScore) {
                                            lead = topPairSlot;
                                        }

                                        valid = true;
                                    } else if (this.pairMelds == 0) {
                                        // Without pairs, the last tile can lead only for an
                                        // all-singles lead.
                                        if (lead == -1 && lastSlot > this.bestScore && marked.size() == this.singleMelds) {
                                            lead = lastSlot;
                                        }

                                        valid = true;
                                    }

                                    // bestScore only moves upward.
                                    if (lead != -1 && valid && lead > this.bestScore) {
                                        this.bestScore = lead;
                                        this.bestSeat = hand.mode;
                                    }
                                }
                            }

                            // A trump discard is accepted even when it does not win.
                            accepted = true;
                        }
                    } else if (!hasMultipleSuits(marked) && first.suit == this.focusSeat) {
                        // Following in the led suit: the hand's held counts.
                        int[] held = this.countTiles(hand.queues[this.focusSeat]);
                        // Runs per length the selection makes, and the runs the hand could make.
                        int[] playedChows = new int[11];
                        int[] heldChows = new int[11];
                        // Pairs in the selection.
                        int pairs = countPairs(counts);
                        // Fewer pairs than the lead is allowed when they are all the pairs the
                        // hand holds.
                        if (countPairs(counts) < this.leadPairs && countPairs(held) == countPairs(counts)) {
                            accepted = true;
                        } else if (this.leadPairs <= pairs) {
                            // Counts how many of the lead's runs the hand could make.
                            for (int k = 10; k >= 0; --k) {
                                if (this.sequenceCounts[k] > 0) {
                                    for (int n = 0; n < this.sequenceCounts[k]; ++n) {
                                        int start = findSequenceStart(held, this.level, k + 2);
                                        if (start != -1) {
                                            ++heldChows[k];
                                            removePairs(held, start, k + 2);
                                        }
                                    }
                                }
                            }

                            // Stays true unless the selection skips a run the hand could make.
                            boolean matched = true;
                            // Matches the selection's runs against the lead's shape.
                            for (int k = 10; k >= 0; --k) {
                                if (this.sequenceCounts[k] > 0) {
                                    for (int n = 0; n < this.sequenceCounts[k]; ++n) {
                                        int start = findSequenceStart(counts, this.level, k + 2);
                                        if (start != -1) {
                                            // pairs ends as the number of pairs left after the
                                            // selection's runs.
                                            pairs -= k + 2;
                                            ++playedChows[k];
                                            removePairs(counts, start, k + 2);
                                        } else if (start == -1 && heldChows[k] > playedChows[k]) {
                                            // A missing run fails only when the hand could make
                                            // more of that length than the selection used.
                                            matched = false;
                                        }
                                    }
                                }
                            }

                            // Runs match, so the leftover pairs go through the same shorter-run
                            // check as a run reply.
                            if (matched) {
                                // Set false by the shorter-run check.
                                boolean valid = true;
                                // Fresh counts from seat turn's queue.
                                int[] heldCounts = this.countTiles(this.seats[this.turn].queues[this.focusSeat]);
                                int left = pairs;
                                // Lengths from pairs - 1 down to 2.
                                for (int k = pairs - 3; k >= 0; --k) {
                                    boolean again = true;
                                    while (again) {
                                        again = false;
                                        int seq = findSequenceStart(heldCounts, this.level, k + 2);
                                        if (seq != -1) {
                                            int playedSeq = findSequenceStart(this.countTiles(marked), this.level, k + 2);
                                            left -= k + 2;
                                            removePairs(heldCounts, seq, k + 2);
                                            again = true;
                                            int nextSeq = findSequenceStart(heldCounts, this.level, k + 2);
                                            // Same failing condition as in the run reply.
                                            if (seq != playedSeq && left < k + 2 && nextSeq == -1) {
                                                valid = false;
                                            }
                                        }

                                        if (left >= k + 2 && valid) {
                                            continue;
                                        }

                                        again = false;
                                    }

                                    if (left < 2 || !valid) {
                                        break;
                                    }
                                }

                                // Accepted only if the check passed.
                                if (valid) {
                                    accepted = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        // An accepted selection is committed, which removes its tiles from the hand.
        if (accepted) {
            this.commitPlay(hand);
        }

        // Clears whatever is still marked, so a rejected selection does not carry over.
        clearMarks(hand);
    }
}
