/*
 * Starts the MIDlet through the Phone harness to check that every listed resource loads and the
 * menu appears, and that the round advances only between startApp and pauseApp, measured by
 * round.step across sleeps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void theMidletLoadsEveryResourceAndShowsTheMenu() throws Exception {
        GameCanvas game = Phone.start();
        assertTrue(game.ready);
        assertEquals(12, Phone.markerAtStart);
        assertNotNull(GameCanvas.menu);
        assertEquals(ResourceList.PATHS.length, game.resources.size());
        assertEquals(10, game.messages.length);
        assertNotNull(game.player);
        for (int i = 0; i < game.heroes.length; i++) {
            assertNotNull(game.heroes[i]);
        }
    }

    @Test
    public void everyPathOfTheListIsBuilt() {
        for (int i = 0; i < ResourceList.PATHS.length; i++) {
            assertNotNull(ResourceList.PATHS[i], getClass().getResourceAsStream(ResourceList.PATHS[i]));
        }
    }

    @Test
    public void pausingStopsThePlayAndStartingAgainResumesIt() throws Exception {
        GameCanvas game = Phone.start();
        Phone.toMenu();
        Phone.choose(0);
        Phone.levelCardsToBottom(0);
        int step = game.round.step;
        // Before startApp the round must not move, even after 300 ms.
        Thread.sleep(300);
        assertEquals(step, game.round.step);

        SK_MIDlet.instance.startApp();
        Thread.sleep(600);
        SK_MIDlet.instance.pauseApp();
        Thread.sleep(100);
        int resumed = game.round.step;
        // 600 ms of running must bring at least three steps; after pauseApp and a short wait, 300
        // ms more must add none.
        assertTrue(resumed >= step + 3);
        Thread.sleep(300);
        assertEquals(resumed, game.round.step);
    }
}
