/*
 * Wraps an MMAPI Player created from a MIDI stream, set to loop without end and realized up front.
 * If creation fails, player stays null and resume and stop do nothing. Every error is printed
 * instead of thrown.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 背景音乐，循环播放；没有声音的手机上什么也不做
 */
public final class MusicPlayer {

    private Player player;

    public MusicPlayer(InputStream in) {
        try {
            player = Manager.createPlayer(in, "audio/midi");
            // A loop count of -1 makes the player repeat until it is stopped.
            player.setLoopCount(-1);
            player.realize();
        } catch (Exception e) {
            System.out.println("music: " + e);
            player = null;
        }
    }

    public final void resume() {
        try {
            if (player != null) {
                player.start();
            }
        } catch (Exception e) {
            System.out.println("music: " + e);
        }
    }

    public final void stop() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
            System.out.println("music: " + e);
        }
    }
}
