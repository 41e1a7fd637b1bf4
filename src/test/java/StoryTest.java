/*
 * Plays the story shown after a won attack, checking its messages, their speakers, the saved
 * record and the stage it ends on, then drives an AnimationPlayer into a recording BitmapFont to
 * check the order of its frames.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StoryTest {

    private static String typed(TypewriterText typewriter) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < typewriter.text.length; i++) {
            text.append(typewriter.text[i]);
        }
        return text.toString();
    }

    @Test
    public void theStoryPagesThroughItsSideAndEndsSavedAtTheMenu() throws Exception {
        GameCanvas game = Phone.start();
        AiPlayer state = game.wall.ai;
        // the player's team attacked and took the deal
        RoundController.lastSide = 0;
        RoundController.lastScore = 95;
        RoundController.ourLevelRose = true;
        state.ourLevel = 5;
        state.theirLevel = 3;
        state.dealer = 1;
        game.savePending = true;
        state.stage = 8;

        Phone.press(Phone.FIRE);
        assertEquals(9, state.stage);
        Vector told = new Vector();
        Vector speakers = new Vector();
        // Each new text on the typewriter is stored once with nextPos; ticks run between presses,
        // and 50 presses bound the loop should stage 9 never end.
        for (int i = 0; i < 50 && state.stage == 9; i++) {
            if (!told.contains(typed(game.typewriter))) {
                told.addElement(typed(game.typewriter));
                speakers.addElement(game.nextPos);
            }
            Phone.ticks(3);
            Phone.press(Phone.FIRE);
        }
        assertEquals(3, told.size());
        for (int i = 0; i < 3; i++) {
            // The three pages are consecutive messages from wonStoryStarts[0], spoken from
            // defaultPos, positions[1], then defaultPos.
            assertEquals(game.messages[GameCanvas.wonStoryStarts[0] + i], told.elementAt(i));
        }
        assertSame(game.defaultPos, speakers.elementAt(0));
        assertSame(GameCanvas.positions[1], speakers.elementAt(1));
        assertSame(game.defaultPos, speakers.elementAt(2));

        // The story ends at stage 12 with the save written: record 1 of the shengji store holds
        // ourLevel, theirLevel and dealer as 5, 3, 1.
        assertEquals(12, state.stage);
        assertFalse(game.savePending);
        assertFalse(RoundController.ourLevelRose);
        RecordStore store = RecordStore.openRecordStore("shengji", false);
        assertArrayEquals(new byte[]{5, 3, 1}, store.getRecord(1));
        store.closeRecordStore();
        assertEquals(0, game.seats[1].totalSize());
    }

    /**
     * Keeps the source x of each region drawn.
     */
    private static final class Recorder extends BitmapFont {
        final Vector drawn = new Vector();

        Recorder() {
            // The base gets null; both draw methods are overridden, so the recorder only keeps
            // srcX values.
            super(null);
        }

        public void drawRegion(Image tiles, int srcX, int srcY, int width, int height, int flags, int x, int y, int pivot) {
            drawn.addElement(new Integer(srcX));
        }

        public void drawTile(Image tiles, int x, int y, int index, int flags) {
        }
    }

    @Test
    public void anAnimationPlayerStepsThroughAnActionsFramesByTheirDurationsAndLoops() throws Exception {
        AnimationPlayer player = new AnimationPlayer(new Animation(getClass().getResourceAsStream("/anim/Hero_0.anim")), new Image[1]);
        Recorder recorder = new Recorder();
        // Twelve updates of action 1, each followed by a draw, give source x 0 four times, 40 four
        // times, then 0 again, so each frame lasts four updates here and the action loops.
        player.setFrame(1, false, true);
        for (int i = 0; i < 12; i++) {
            player.update();
            player.draw(recorder, 0, 0, false, false);
        }
        // After switching to action 0 and two updates, the thirteenth draw is at source x 0.
        player.setFrame(0, false, true);
        player.update();
        player.update();
        player.draw(recorder, 0, 0, false, false);
        int[] expected = new int[]{0, 0, 0, 0, 40, 40, 40, 40, 0, 0, 0, 0, 0};
        for (int i = 0; i < expected.length; i++) {
            assertEquals("frame drawn at " + i, expected[i], ((Integer) recorder.drawn.elementAt(i)).intValue());
        }
    }
}
