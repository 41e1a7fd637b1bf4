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
}
