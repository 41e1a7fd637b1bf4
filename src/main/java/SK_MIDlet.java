/*
 * Starts the game as a MIDlet. The constructor records the first instance as the static instance,
 * builds one GameCanvas and hands both to a GameInitializer. startApp and showGame bring that
 * canvas to the front and refresh it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SK_MIDlet extends MIDlet {
    public static SK_MIDlet instance;
    private GameCanvas game;
    private boolean started = false;

    public SK_MIDlet() {
        if (instance == null) {
            instance = this;
            game = new GameCanvas();
        }
        if (!started) {
            started = true;
            new GameInitializer(this, game);
        }
    }

    protected void startApp() {
        showGame();
    }

    protected void pauseApp() {
        game.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
    }

    public static void shutdown() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public final void showGame() {
        if (Display.getDisplay(this).getCurrent() != game) {
            Display.getDisplay(this).setCurrent(game);
        }
        game.refresh();
        // The player is resumed only once the canvas reports it is ready.
        if (game.ready) {
            game.player.resume();
        }
    }
}
