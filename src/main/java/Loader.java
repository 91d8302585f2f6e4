import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The sound player: plays one MIDI resource at a time through javax.microedition.media. Where
 * the phone cannot play MIDI it stays silent.
 */
public final class Loader {
    private boolean available;
    private Player player;

    /** Looks once whether this phone plays MIDI at all. */
    public void start() {
        String[] types = Manager.getSupportedContentTypes(null);
        for (int i = 0; types != null && i < types.length; i++) {
            available |= "audio/midi".equals(types[i]);
        }
    }

    public void load(String name) {
        close();
        if (available) {
            try {
                player = Manager.createPlayer(getClass().getResourceAsStream(name), "audio/midi");
                player.realize();
            } catch (Exception e) {
                player = null;
            }
        }
    }

    /** Plays the loaded tune from the given time, loops times, when sound is 1; else stops it. */
    public void play(int from, int loops, int sound) {
        if (sound != 1) {
            stop();
        } else if (player != null) {
            try {
                player.stop();
                player.setMediaTime(from);
                player.setLoopCount(loops);
                player.start();
            } catch (Exception e) {
            }
        }
    }

    public void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
        }
    }

    public void close() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public void release() {
        close();
        available = false;
    }
}
