import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts SK_MIDlet once in MicroEmulator's headless phone and drives its canvas by keys.
 * The game loop is paused (pauseApp), so each key and each frame is the test's own.
 */
final class Phone {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT = -6;

    static GameCanvas game;
    static int markerAtStart;
    private static Image screen;

    static synchronized GameCanvas start() throws Exception {
        if (game == null) {
            // The emulator is started only once and shared by every test.
            Headless.main(new String[]{"--device", "org/microemu/device/large/device.xml", "--appclassloader", "system", "SK_MIDlet"});
            // Waits up to 300 × 100 ms for the loaded canvas.
            for (int i = 0; i < 300 && (SK_MIDlet.instance == null
                    || !(Display.getDisplay(SK_MIDlet.instance).getCurrent() instanceof GameCanvas)
                    || !((GameCanvas) Display.getDisplay(SK_MIDlet.instance).getCurrent()).ready); i++) {
                Thread.sleep(100);
            }
            game = (GameCanvas) Display.getDisplay(SK_MIDlet.instance).getCurrent();
            markerAtStart = game.wall.ai.stage;
            // the loader shows the game once more after ready: the play is paused when it is done
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (Arrays.toString(thread.getStackTrace()).contains("GameInitializer.run")) {
                    thread.join();
                }
            }
            // From here on only the test calls tick.
            SK_MIDlet.instance.pauseApp();
            Thread.sleep(200);
            // An off-screen board-sized image, so every frame's paint code also runs.
            screen = Image.createImage(GameCanvas.boardX, GameCanvas.boardY);
        }
        return game;
    }

    /**
     * One key, one frame, and the frame painted.
     */
    static void press(int key) {
        // tick handles the stored key and then advances one frame.
        game.keyPressed(key);
        game.tick();
        game.paint(screen.getGraphics());
    }

    static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            game.tick();
        }
        game.paint(screen.getGraphics());
    }

    static void tickWhile(int marker) {
        // The bound ends the loop if a stage never changes.
        for (int i = 0; i < 100000 && game.wall.ai.stage == marker; i++) {
            game.tick();
        }
        game.paint(screen.getGraphics());
    }

    static void swap(Vector tiles, int a, int b) {
        Object tile = tiles.elementAt(a);
        tiles.setElementAt(tiles.elementAt(b), a);
        tiles.setElementAt(tile, b);
    }

    /**
     * Moves the 2s of the shuffled wall, from this place on, into the bottom, so no one declares with them.
     */
    static void levelCardsToBottom(int from) {
        Vector tiles = game.wall.tiles;
        // Seats are dealt the first 100 tiles, so indexes 100 to 107 are the bottom. Each 2 found
        // is swapped with the next bottom tile that is not a 2.
        int bottom = 100;
        for (int i = from; i < 100; i++) {
            if (((Tile) tiles.elementAt(i)).rank == 2) {
                while (((Tile) tiles.elementAt(bottom)).rank == 2) {
                    bottom++;
                }
                swap(tiles, i, bottom++);
            }
        }
    }

    static void toMenu() {
        // Forces the menu without keys and clears any notice from an earlier test.
        game.resetRound();
        game.wall.ai.stage = 12;
        game.notice = null;
    }

    static void choose(int item) {
        // Moves down until the index matches; the menu wraps, so every item is reached.
        while (GameCanvas.menu.index != item) {
            press(DOWN);
        }
        press(FIRE);
    }
}
