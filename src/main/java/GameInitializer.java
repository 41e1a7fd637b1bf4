/*
 * Loads every path in ResourceList.PATHS on its own thread and stores each in game.resources by
 * extension: images, animations, the MIDI player, or otherwise UTF-8 text split into lines. After
 * each resource it updates the loaded count and repaints the canvas. When all are loaded, it
 * builds eight hero animation players, installs the menu, sets stage 12 and ready, starts the game
 * loop thread and shows the game. If any load throws, the error is printed and run returns, so
 * ready stays false and the loading screen remains.
 */
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Image;

/**
 * 启动：显示画布，载入全部资源，然后进入菜单
 */
public final class GameInitializer implements Runnable {

    private SK_MIDlet midlet;
    private GameCanvas game;

    public GameInitializer(SK_MIDlet midlet, GameCanvas game) {
        this.midlet = midlet;
        this.game = game;
        // Both fields are assigned before the thread starts, so run sees them.
        new Thread(this).start();
    }

    public final void run() {
        midlet.showGame();
        try {
            for (int i = 0; i < ResourceList.PATHS.length; i++) {
                load(ResourceList.PATHS[i]);
                // loaded counts finished resources, so the bar reaches full only after the last
                // one.
                game.loaded = i + 1;
                game.refresh();
            }
        } catch (Exception e) {
            System.out.println("load: " + e);
            return;
        }
        for (int i = 0; i < game.heroes.length; i++) {
            // Hero i pairs "/anim/Hero_i.anim" with "/Hero_i.png"; a path not in resources gives
            // null from the Hashtable.
            game.heroes[i] = new AnimationPlayer((Animation) game.resources.get("/anim/Hero_" + i + ".anim"),
                    new Image[]{(Image) game.resources.get("/Hero_" + i + ".png")});
        }
        MenuScreen menu = new MenuScreen();
        menu.setItems(GameCanvas.menuItems);
        menu.show();
        // The stage is set to the menu before ready turns true, so the first screen after loading
        // is the menu.
        game.wall.ai.stage = 12;
        game.ready = true;
        new Thread(game).start();
        midlet.showGame();
    }

    private void load(String path) throws Exception {
        InputStream in = getClass().getResourceAsStream(path);
        if (path.endsWith(".png")) {
            game.resources.put(path, Image.createImage(in));
        } else if (path.endsWith(".anim")) {
            game.resources.put(path, new Animation(in));
        } else if (path.endsWith(".mid")) {
            game.player = new MusicPlayer(in);
            game.resources.put(path, game.player);
            // Returns before in.close, so the MIDI stream stays open for the player created from
            // it.
            return;
        } else {
            ObjectList lines = new ObjectList();
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            // Splits on LF and drops CR, so CRLF files give the same lines. Empty lines are kept,
            // and a final line without a newline is still added.
            for (int ch = reader.read(); ch != -1; ch = reader.read()) {
                if (ch == '\n') {
                    lines.add(line.toString());
                    line.setLength(0);
                } else if (ch != '\r') {
                    line.append((char) ch);
                }
            }
            if (line.length() > 0) {
                lines.add(line.toString());
            }
            // game.messages holds the lines of the last text resource loaded.
            game.messages = new String[lines.size()];
            lines.copyTo(game.messages);
            game.resources.put(path, game.messages);
        }
        in.close();
    }
}
