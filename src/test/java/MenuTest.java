/*
 * Runs the game in Phone's headless emulator and drives it by keys and ticks. It checks that
 * Continue restores the saved levels and dealer and deals from them, that Continue with no save
 * stays on the menu with a notice, and that wrapText respects the width and line breaks. Each save
 * test deletes the "shengji" store first, so any record comes from the test itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

public class MenuTest {

    /**
     * Deleting a store that does not exist is ignored.
     */
    private static void forgetTheSave() throws Exception {
        try {
            RecordStore.deleteRecordStore("shengji");
        } catch (RecordStoreNotFoundException e) {
        }
    }

    @Test
    public void continueDealsTheSavedLevelsAndDealer() throws Exception {
        GameCanvas game = Phone.start();
        AiPlayer state = game.wall.ai;
        forgetTheSave();
        state.ourLevel = 7;
        state.theirLevel = 4;
        state.dealer = 3;
        game.saveProgress();
        // The values are overwritten after saving, so the asserts prove they were read back from
        // the record.
        state.ourLevel = 2;
        state.theirLevel = 2;
        state.dealer = -1;
        Phone.toMenu();
        Phone.choose(1);
        assertEquals(7, state.ourLevel);
        assertEquals(4, state.theirLevel);
        assertEquals(3, state.dealer);
        // Seat 3 is on the other team, so the round is dealt at their level, 4.
        assertEquals(4, state.level);
        assertFalse(game.round.firstRound);
        // At each declare prompt the cursor is moved to pass (1) before the soft key, so seat 0
        // never declares and the saved dealer stands.
        while (state.stage == 1 || state.stage == 10) {
            if (state.stage == 10) {
                if (game.cursor == 0) {
                    Phone.press(Phone.RIGHT);
                }
                Phone.press(Phone.SOFT);
            }
            game.tick();
        }
        assertEquals(2, state.stage);
        // 108 tiles = 4 × 25 + 8, so dealer seat 3 holds its 25 plus the 8 bottom tiles.
        assertEquals(33, game.seats[3].totalSize());
        assertEquals(25, game.seats[0].totalSize());

        // a new game deals at 2 again
        Phone.toMenu();
        Phone.choose(0);
        assertEquals(2, state.level);
    }

    @Test
    public void continueWithNothingSavedKeepsTheMenu() throws Exception {
        GameCanvas game = Phone.start();
        forgetTheSave();
        Phone.toMenu();
        Phone.choose(1);
        // A failed Continue must leave the stage at 12 and show the notice.
        assertEquals(12, game.wall.ai.stage);
        assertEquals("没有存档", game.notice);
    }

    @Test
    public void wrapTextBreaksWithinTheWidthAndAtALineBreak() throws Exception {
        Phone.start();
        String line = "四人两副牌，你和对家一队，对抗左右两家。发牌时拿到本局级牌可以叫主。";
        // The first line ends at the newline. Every other line fits 100 px, and together they
        // rebuild the text exactly, so nothing is lost or added at the breaks.
        Vector lines = TextBuffer.wrapText("升级\n" + line, GameCanvas.textFont, 100, " ,?!");
        assertEquals("升级", lines.elementAt(0));
        StringBuffer rest = new StringBuffer();
        for (int i = 1; i < lines.size(); i++) {
            assertTrue(GameCanvas.textFont.stringWidth((String) lines.elementAt(i)) <= 100);
            rest.append(lines.elementAt(i));
        }
        assertTrue(lines.size() > 2);
        assertEquals(line, rest.toString());
    }
}
