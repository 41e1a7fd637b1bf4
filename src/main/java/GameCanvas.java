/*
 * A full-screen canvas that paints and steps the game, with its behaviour chosen by the shared
 * stage value in wall.ai: 12 menu, 11 help, 10 trump declaring, 3 burying, 5 playing, 8 result, 9
 * story. run calls tick and a synchronous repaint every 50 ms while SK_MIDlet.instance is set and
 * the canvas is not paused. keyPressed only stores a key code; tick consumes it under the same
 * lock and then advances the RoundController at a pace set by the stage. paint shows a loading bar
 * until ready is set, then the stage's screen with an optional notice on top. Progress (our level,
 * their level, dealer) is kept as three bytes in record 1 of the "shengji" record store.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * 游戏画布：牌桌、菜单、说明和故事，按键与游戏循环
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Screen width and height, read once after switching to full screen. They are static so
     * MenuScreen and the tests can read them.
     */
    public static int boardX;
    public static int boardY;
    public static Font textFont;
    /**
     * The order matches choose: 0 starts a new game, 1 continues, 2 shows help, and anything else
     * exits.
     */
    public static String[] menuItems = new String[]{"开始游戏", "继续游戏", "游戏说明", "退出游戏"};
    public static MenuScreen menu;
    /**
     * 故事：side 0 为己方攻庄，1 为对方攻庄；攻下庄时从 wonStoryStarts 起讲，守住时从 keptStoryStarts 起讲，
     * 之后另有 wonStoryLengths / keptStoryLengths 句
     */
    public static int side = 0;
    public static int storyStep = 0;
    /**
     * With side 1 and the attackers at 80 or more, the story opens with messages[3]; if the dealer
     * held, it opens with messages[8].
     */
    public static int[] wonStoryStarts = new int[]{0, 3};
    public static int[] wonStoryLengths = new int[]{2, 1};
    public static int[] keptStoryStarts = new int[]{5, 8};
    public static int[] keptStoryLengths = new int[]{2, 1};
    /**
     * 说话人站的位置，count 为英雄序号
     */
    public static IntTriple[] positions;
    /**
     * Holds only the latest key: a second press before the next tick overwrites the first, and 0
     * means no key is waiting.
     */
    private static int key = 0;

    /**
     * Indexed by Tile.suit 0–4; paintTable and drawTile also use the first character as the short
     * suit mark.
     */
    private static final String[] SUITS = new String[]{"黑桃", "红桃", "梅花", "方块", "无主"};
    /**
     * Indexed by rank − 2 through rankName, so ranks 2–16 map to "2"…"A", "小王", "大王".
     */
    private static final String[] RANKS = new String[]{"2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "A", "小王", "大王"};
    /**
     * Indexed by seat number 0–3, for the dealer shown on the table and in the result.
     */
    private static final String[] SEATS = new String[]{"你", "下家", "对家", "上家"};
    private static final String HELP = "升级（拖拉机）\n四人两副牌，你（下方）和对家一队，对抗左右两家。\n"
            + "发牌时拿到本局级牌可以叫主，该花色成为主牌，大小王和级牌也是主牌；两张小王可叫无主。第一局叫主的人坐庄。\n"
            + "庄家拿最后八张底牌，再扣下八张。每一墩由上一墩的赢家先出，其余各家须跟同花色，没有才可垫牌或用主牌毙。\n"
            + "5算5分，10和K算10分。闲家得分：0分庄家升三级，40分以下升两级，80分以下升一级；"
            + "80分起闲家上台，120分起每多40分闲家升一级。最后一墩赢家一方得底牌分，按最后一墩的牌型加倍。\n"
            + "按键：左右移动，5或确定键选牌，软键出牌或扣底；菜单用上下选择。";

    /**
     * Set by GameInitializer once every resource is loaded; until then paint draws only the
     * loading bar.
     */
    public boolean ready = false;
    public MusicPlayer player;
    public Wall wall = new Wall();
    public TextBuffer[] seats = new TextBuffer[4];
    public RoundController round;
    public TypewriterText typewriter;
    public String[] messages;
    public IntTriple nextPos;
    public IntTriple defaultPos;
    public boolean savePending = false;
    /**
     * Keyed by resource path; values are Image, Animation, MusicPlayer or String[] depending on
     * the file extension.
     */
    public Hashtable resources = new Hashtable();
    public AnimationPlayer[] heroes = new AnimationPlayer[8];
    /**
     * Number of resources loaded so far; it sets the loading bar width and the count shown with
     * it.
     */
    public int loaded = 0;
    /**
     * 手牌光标；叫主时 0 为叫，1 为不叫
     */
    public int cursor = 0;
    public String notice;
    /**
     * Counts ticks while waiting in stages 4 and 6, so the game pauses 6 ticks (about 300 ms) or
     * 20 ticks (about 1 s) at 50 ms per tick.
     */
    private int wait = 0;
    /**
     * Pixel offset of the help text, kept between 0 and the overflow computed in handleKey.
     */
    private int scroll = 0;
    /**
     * Set when the canvas is hidden and cleared by refresh; while it is true, run only sleeps.
     */
    private boolean paused = false;

    public GameCanvas() {
        // Full-screen mode is set before getWidth/getHeight, so the board uses the whole screen.
        setFullScreenMode(true);
        boardX = getWidth();
        boardY = getHeight();
        textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        for (int i = 0; i < 4; i++) {
            // Seat 0 is the human player and gets false as the second argument; seats 1–3 get
            // true.
            seats[i] = new TextBuffer(i, i != 0);
        }
        round = new RoundController(seats, wall);
        typewriter = new TypewriterText(boardX, boardY, this, false);
        // Both speaker positions share one spot above the text box; count (0 or 1) picks the hero
        // drawn there.
        positions = new IntTriple[]{new IntTriple(2, boardY - 59, 0), new IntTriple(2, boardY - 59, 1)};
        defaultPos = positions[0];
        nextPos = defaultPos;
    }

    public static void drawText(Graphics g, String text, int x, int y, int anchor, int colour, int outline) {
        // Draws the text four times shifted one pixel in the outline colour, then once on top in
        // the main colour, leaving a one-pixel border. The Graphics colour is left set to colour.
        g.setColor(outline);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(colour);
        g.drawString(text, x, y, anchor);
    }

    public static void resetState() {
        key = 0;
    }

    /**
     * Clears the pause and paints at once. The loader uses it after each resource because the game
     * loop is not running yet.
     */
    public final void refresh() {
        paused = false;
        repaint();
        serviceRepaints();
    }

    protected final void hideNotify() {
        // Stops the music and pauses the loop when the canvas is hidden; only refresh clears the
        // pause again.
        paused = true;
        if (player != null) {
            player.stop();
        }
    }

    protected final synchronized void keyPressed(int keyCode) {
        key = keyCode;
    }

    public final void run() {
        // The loop ends once SK_MIDlet.instance becomes null, and it still sleeps 50 ms per pass
        // while paused.
        while (SK_MIDlet.instance != null) {
            if (!paused) {
                tick();
                repaint();
                serviceRepaints();
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * 一帧：处理按键，推进牌局
     */
    public final synchronized void tick() {
        // The stored key is handled first, so a stage change made by the key takes effect in the
        // same tick.
        if (key != 0) {
            handleKey(key);
            resetState();
        }
        AiPlayer state = wall.ai;
        int marker = state.stage;
        // Stages 0, 1, 2 and 7 advance every tick, stage 4 every sixth tick, and stage 6 after 20
        // ticks.
        if (marker == 0 || marker == 1 || marker == 2 || marker == 7) {
            round.advance();
        } else if (marker == 4 && ++wait >= 6) {
            wait = 0;
            round.advance();
        } else if (marker == 6 && ++wait >= 20) {
            wait = 0;
            // At the end of stage 6 the played trick is cleared from all four seats. The round
            // ends when seat 0's totalSize is 0: score, next turn, savePending and stage 8.
            // Otherwise play goes back to stage 4.
            for (int s = 0; s < 4; s++) {
                state.pendingTiles[s].removeAllElements();
            }
            if (seats[0].totalSize() == 0) {
                round.addScore();
                round.advanceTurn();
                savePending = true;
                state.stage = 8;
            } else {
                state.stage = 4;
            }
        } else if (marker == 9) {
            // the speaker talks (action 1) while the line is typed, then stands (action 0)
            heroes[nextPos.count].setFrame(typewriter.line < typewriter.maxLines ? 1 : 0, false, true);
            heroes[nextPos.count].update();
        }
    }

    private void handleKey(int keyCode) {
        // Key codes -6 and -7 count as soft keys and get action 0, so they never also move a
        // cursor.
        boolean soft = keyCode == -6 || keyCode == -7;
        int action = soft ? 0 : getGameAction(keyCode);
        boolean fire = action == FIRE || keyCode == KEY_NUM5;
        AiPlayer state = wall.ai;
        // Any key clears the notice, so a message stays on screen only until the next press.
        notice = null;
        switch (state.stage) {
            case 12:
                // On the menu, fire or a soft key picks the highlighted item; other keys move it.
                int chosen = menu.keyPressed(action, fire || soft);
                if (chosen >= 0) {
                    choose(chosen);
                }
                break;
            case 11:
                // Maximum scroll is the wrapped text height minus the screen height, less the
                // 4-pixel margins. For example, 500 px of text on a 320 px screen gives 188. Any
                // key other than UP or DOWN goes back to the menu.
                int most = TextBuffer.measureHeight(HELP, textFont, boardX - 8) - boardY + 8;
                if (action == UP) {
                    scroll = Math.max(0, scroll - textFont.getHeight());
                } else if (action == DOWN) {
                    // The outer max keeps scroll at 0 when the text fits and most is negative.
                    scroll = Math.max(0, Math.min(most, scroll + textFont.getHeight()));
                } else {
                    state.stage = 12;
                }
                break;
            case 10:
                if (action == LEFT || action == RIGHT) {
                    // Left or right toggles between 0 (declare) and 1 (pass).
                    cursor = 1 - cursor;
                } else if (fire || soft) {
                    declare(cursor == 0);
                }
                break;
            case 3:
            case 5:
                int size = hand().size();
                if (action == LEFT) {
                    // The cursor wraps around the hand. With 25 cards, LEFT from 0 gives (0 + 24)
                    // % 25 = 24.
                    cursor = (cursor + size - 1) % size;
                } else if (action == RIGHT) {
                    cursor = (cursor + 1) % size;
                } else if (fire) {
                    Tile tile = handTile(cursor);
                    if (state.stage == 3) {
                        // While burying, selection goes through round.setSelected; while playing,
                        // the marked flag is toggled directly on the card.
                        round.setSelected(cursor, !tile.selected);
                    } else {
                        tile.marked = !tile.marked;
                    }
                } else if (soft && state.stage == 3) {
                    round.buryTiles();
                    // buryTiles leaves the stage at 3 when the bury is not accepted, which is how
                    // a refusal is detected.
                    if (state.stage == 3) {
                        notice = "要扣八张牌";
                    }
                } else if (soft) {
                    state.evaluatePlay(seats[0]);
                    // evaluatePlay leaves the stage at 5 when the play is refused.
                    if (state.stage == 5) {
                        notice = "不能这样出牌，请重选";
                    }
                }
                // Keeps the cursor inside the hand after cards leave it. From 25 cards down to 17
                // with the cursor at 22, it becomes 16; an empty hand gives 0.
                cursor = Math.min(cursor, Math.max(0, hand().size() - 1));
                break;
            case 8:
                startStory();
                break;
            case 9:
                // Tells the typewriter whether the attackers reached 80, the same test startStory
                // uses to choose the story.
                typewriter.advance(RoundController.lastScore >= 80);
                break;
        }
    }

    private void choose(int item) {
        AiPlayer state = wall.ai;
        if (item == 0) {
            // A new game sets both sides to level 2. Dealer -1 shows as "-" on the table, and
            // firstRound lets declare make the first declarer the dealer.
            state.ourLevel = 2;
            state.theirLevel = 2;
            state.level = 2;
            state.dealer = -1;
            round.firstRound = true;
            startRound();
        } else if (item == 1) {
            try {
                // Passing false means a missing store throws. Any failure, such as no store or no
                // record 1, ends in the catch, so the notice is set and the stage stays 12.
                RecordStore store = RecordStore.openRecordStore("shengji", false);
                byte[] data;
                try {
                    data = store.getRecord(1);
                } finally {
                    store.closeRecordStore();
                }
                // The bytes are signed, so a dealer of -1 saved by saveProgress reads back as -1.
                state.ourLevel = data[0];
                state.theirLevel = data[1];
                state.dealer = data[2];
                round.firstRound = false;
                startRound();
            } catch (Exception e) {
                notice = "没有存档";
            }
        } else if (item == 2) {
            scroll = 0;
            state.stage = 11;
        } else {
            SK_MIDlet.shutdown();
        }
    }

    private void startRound() {
        // The round is reset before updateLevel and before stage 0 hands control to round.advance
        // in tick.
        resetRound();
        wall.ai.updateLevel();
        wall.ai.stage = 0;
    }

    /**
     * 叫主或不叫，然后继续发牌
     */
    private void declare(boolean yes) {
        AiPlayer state = wall.ai;
        if (yes) {
            // Declaring takes the offered suit, and bestCount records seat 0's count for that
            // suit. Passing restores savedTrump.
            state.trumpSuit = round.chosenIndex;
            round.bestCount = round.counts[0][round.chosenIndex];
            if (round.firstRound) {
                state.dealer = 0;
            }
        } else {
            state.trumpSuit = round.savedTrump;
        }
        // Seat 0's cards are ranked and sorted again, because declaring can change which cards are
        // trump. Stage 1 then resumes dealing.
        round.rankTiles(0);
        round.sortTiles(seats[0].lines);
        state.stage = 1;
    }

    private void startStory() {
        side = RoundController.lastSide;
        storyStep = 0;
        // The story picks its starting message from the attackers' score and the side stored by
        // RoundController.
        int[] offsets = RoundController.lastScore >= 80 ? wonStoryStarts : keptStoryStarts;
        // The text box starts at x 44, two pixels inside the frame paint draws at x 42 with width
        // boardX − 54 and height 54.
        typewriter.setup(44, boardY - 59, boardX - 58, 50, textFont, messages[offsets[side]], 0xFFFFFF, null);
        nextPos = defaultPos;
        wall.ai.stage = 9;
    }

    public final void saveProgress() {
        AiPlayer state = wall.ai;
        // Three bytes in the order choose reads them back: our level, their level, dealer.
        byte[] data = new byte[]{(byte) state.ourLevel, (byte) state.theirLevel, (byte) state.dealer};
        try {
            RecordStore store = RecordStore.openRecordStore("shengji", true);
            try {
                // A new store's first record gets ID 1, so later saves overwrite record 1. Errors
                // are only printed.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            System.out.println("save: " + e);
        }
    }

    public final void resetRound() {
        // Clears the round and every seat's moves, so a new round does not inherit the cursor or
        // wait count.
        round.reset();
        for (int i = 0; i < 4; i++) {
            seats[i].clearMoves();
        }
        cursor = 0;
        wait = 0;
    }

    public final void clearScreen() {
        notice = null;
        nextPos = defaultPos;
    }

    /**
     * 为下一局做准备
     */
    public final void nextScreen() {
        RoundController.ourLevelRose = false;
        RoundController.theirLevelRose = false;
        savePending = false;
    }

    /**
     * 手牌，按 setSelected 计数的顺序：副牌各门在前，主牌在后
     */
    public final Vector hand() {
        // Once seat 0 has sorted lines, they are the hand. Otherwise a new Vector is built on each
        // call: the non-trump queues in suit order 0–4, then the trump queue. For example, with
        // trump 1 the order is queues 0, 2, 3, 4, then 1.
        if (seats[0].lines.size() > 0) {
            return seats[0].lines;
        }
        Vector tiles = new Vector();
        int trump = wall.ai.trumpSuit;
        for (int suit = 0; suit < 5; suit++) {
            if (suit != trump) {
                appendAll(tiles, seats[0].queues[suit]);
            }
        }
        appendAll(tiles, seats[0].queues[trump]);
        return tiles;
    }

    private static void appendAll(Vector to, Vector from) {
        for (int i = 0; i < from.size(); i++) {
            to.addElement(from.elementAt(i));
        }
    }

    public final Tile handTile(int index) {
        // Rebuilds the hand on every call, so the index must match the order hand returns.
        return (Tile) hand().elementAt(index);
    }

    private Image image(String path) {
        return (Image) resources.get(path);
    }

    /**
     * Synchronized like tick, so a frame is never drawn while a tick is changing the state.
     */
    protected final synchronized void paint(Graphics g) {
        g.setFont(textFont);
        g.setClip(0, 0, boardX, boardY);
        SpriteRenderer sprites = SpriteRenderer.create(g);
        int marker = wall.ai.stage;
        if (!ready) {
            g.setColor(0);
            g.fillRect(0, 0, boardX, boardY);
            g.setColor(0x40C040);
            // Multiplying before dividing keeps the bar from rounding to 0. For example, boardX
            // 240 with 5 of 20 loaded gives 200 × 5 / 20 = 50 px.
            g.fillRect(20, boardY / 2, (boardX - 40) * loaded / ResourceList.PATHS.length, 8);
            drawText(g, "载入中 " + loaded + "/" + ResourceList.PATHS.length, boardX / 2, boardY / 2 - 20, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0);
        } else if (marker == 12) {
            menu.paint(g, image("/caidanbeiji.png"), image("/xuankuangzi.png"));
        } else if (marker == 11) {
            g.drawImage(image("/shuoming.png"), 0, 0, Graphics.TOP | Graphics.LEFT);
            TextBuffer.drawWrapped(g, HELP, 4, 4 - scroll, boardX - 8, 0, 0xFFFFFF, textFont);
        } else if (marker == 9) {
            g.drawImage(image("/scene1.png"), 0, 0, Graphics.TOP | Graphics.LEFT);
            heroes[nextPos.count].draw(sprites, nextPos.x, nextPos.y, false, false);
            g.setColor(0xFFFFFF);
            g.drawRect(42, boardY - 61, boardX - 54, 54);
            typewriter.paint(g);
        } else {
            paintTable(g, sprites);
        }
        if (notice != null) {
            // On the menu the notice sits near the bottom; elsewhere it sits 16 px below the
            // prompt line.
            drawText(g, notice, boardX / 2, marker == 12 ? boardY - 40 : boardY - 118, Graphics.TOP | Graphics.HCENTER, 0xFFFF00, 0);
        }
    }

    private void paintTable(Graphics g, SpriteRenderer sprites) {
        AiPlayer state = wall.ai;
        sprites.drawTile(image("/bg.png"), 0, 0, boardX, boardY);
        drawText(g, "我方", 2, 1, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 0);
        drawNumber(g, sprites, rankName(state.ourLevel), 30, 1);
        drawText(g, "对方", 60, 1, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 0);
        drawNumber(g, sprites, rankName(state.theirLevel), 88, 1);
        drawText(g, "主 " + SUITS[state.trumpSuit] + rankName(state.level), 120, 1, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 0);
        drawText(g, "庄 " + (state.dealer < 0 ? "-" : SEATS[state.dealer]), 2, 15, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 0);
        drawText(g, "闲家得分", 80, 15, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 0);
        // When our side (seat 0 or 2) deals, the attackers are the other side and their points
        // come from altPoints; otherwise, including dealer -1, from points.
        int attackers = state.dealer == 0 || state.dealer == 2 ? round.altPoints : round.points;
        drawNumber(g, sprites, String.valueOf(state.stage == 8 ? RoundController.lastScore : attackers), 140, 15);

        // Seat 0's slot is never used, because seat 0's hand is drawn face up below. The opposite
        // seat 2 uses the vertical back and the sides use the horizontal one.
        int[][] backs = new int[][]{{0, 0}, {boardX - 38, 110}, {boardX / 2 - 12, 32}, {2, 110}};
        for (int seat = 1; seat < 4; seat++) {
            Image back = image(seat == 2 ? "/vcard.png" : "/hcard.png");
            sprites.drawTile(back, backs[seat][0], backs[seat][1], back.getWidth(), back.getHeight());
            // The count shown is the seat's totalSize plus any sorted lines.
            int count = seats[seat].totalSize() + seats[seat].lines.size();
            drawNumber(g, sprites, String.valueOf(count), backs[seat][0] + 4, backs[seat][1] + 4);
            if (seat == state.turn && (state.stage == 4 || state.stage == 5)) {
                g.setColor(0xFFFF00);
                g.drawRect(backs[seat][0] - 1, backs[seat][1] - 1, back.getWidth() + 1, back.getHeight() + 1);
            }
        }

        // Tiles step 13 px but are 24 px wide, so a trick is tiles × 13 + 11 px wide. Three tiles
        // span 50 px and start 25 px left of the seat's centre.
        int[][] trick = new int[][]{{boardX / 2, boardY - 150}, {boardX - 52, 105}, {boardX / 2, 72}, {52, 105}};
        for (int seat = 0; seat < 4; seat++) {
            Vector tiles = state.pendingTiles[seat];
            int x = trick[seat][0] - (tiles.size() * 13 + 11) / 2;
            for (int i = 0; i < tiles.size(); i++) {
                drawTile(g, sprites, (Tile) tiles.elementAt(i), x + i * 13, trick[seat][1]);
            }
        }

        Vector hand = hand();
        // Rows of 17 with the last row at the bottom. With 25 cards there are 2 rows: card 20 sits
        // at x 43, y boardY − 44, and card 3 sits 42 px higher at boardY − 86.
        int rows = (hand.size() + 16) / 17;
        for (int i = 0; i < hand.size(); i++) {
            Tile tile = (Tile) hand.elementAt(i);
            int x = 4 + i % 17 * 13;
            int y = boardY - 44 - (rows - 1 - i / 17) * 42;
            if (tile.selected || tile.marked) {
                // Selected or marked cards are raised 6 px.
                y -= 6;
            }
            drawTile(g, sprites, tile, x, y);
            if (i == cursor && (state.stage == 3 || state.stage == 5)) {
                g.setColor(0xFFFF00);
                // The cursor bar sits just below the 36-pixel-high card.
                g.fillRect(x, y + 37, 13, 3);
            }
        }

        String prompt = null;
        if (state.stage == 10) {
            // The bracket marks the current choice: cursor 0 is declare and 1 is pass.
            prompt = round.statusText + " " + SUITS[round.chosenIndex] + (cursor == 0 ? "：[叫主] 不叫" : "：叫主 [不叫]");
        } else if (state.stage == 3) {
            prompt = "选八张扣底，软键确认";
        } else if (state.stage == 5) {
            prompt = "选牌，软键出牌";
        }
        if (prompt != null) {
            drawText(g, prompt, boardX / 2, boardY - 134, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0);
        }

        if (state.stage == 8) {
            g.setColor(0x000000);
            g.fillRect(10, 60, boardX - 20, 150);
            g.setColor(0xFFFFFF);
            g.drawRect(10, 60, boardX - 21, 149);
            drawText(g, "闲家得分", 20, 66, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 0);
            drawNumber(g, sprites, String.valueOf(RoundController.lastScore), 90, 66);
            drawText(g, "底牌", 20, 84, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 0);
            for (int i = 0; i < round.discards.size(); i++) {
                drawTile(g, sprites, (Tile) round.discards.elementAt(i), 56 + i * 17, 84);
            }
            String result = "无人升级";
            if (RoundController.ourLevelRose) {
                result = "我方升到 " + rankName(state.ourLevel);
            } else if (RoundController.theirLevelRose) {
                result = "对方升到 " + rankName(state.theirLevel);
            }
            drawText(g, result, 20, 128, Graphics.TOP | Graphics.LEFT, 0xFFFF00, 0);
            drawText(g, (RoundController.lastScore >= 80 ? "闲家上台，" : "庄家守住，") + "庄家轮到" + SEATS[state.dealer], 20, 146, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 0);
            drawText(g, "按任意键继续", 20, 186, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 0);
        }
    }

    private void drawNumber(Graphics g, SpriteRenderer sprites, String text, int x, int y) {
        // Draws the number twice at one spot: through the sprite renderer from the Num.png digits,
        // then as outlined font text.
        sprites.drawText(image("/Num.png"), text, "0123456789", x, y, 7, 10, 0, 0, 0);
        drawText(g, text, x, y, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 0);
    }

    private void drawTile(Graphics g, SpriteRenderer sprites, Tile tile, int x, int y) {
        sprites.drawTile(image("/card.png"), x, y, 24, 36);
        g.setColor(0);
        g.drawRect(x, y, 23, 35);
        // Suits 1 and 3 (hearts and diamonds) and the big joker (rank 16) are red; everything else
        // is black.
        g.setColor(tile.suit == 1 || tile.suit == 3 || tile.rank == 16 ? 0xD00000 : 0);
        String rank = rankName(tile.rank);
        // Jokers show the first character of the rank name above "王"; other cards show the rank
        // above the first character of the suit name.
        g.drawString(tile.suit == 4 ? rank.substring(0, 1) : rank, x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(tile.suit == 4 ? "王" : SUITS[tile.suit].substring(0, 1), x + 2, y + 1 + textFont.getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    private static String rankName(int rank) {
        // Only ranks 2–16 are valid; anything else is outside RANKS and throws
        // ArrayIndexOutOfBoundsException.
        return RANKS[rank - 2];
    }
}
