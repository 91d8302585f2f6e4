import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The sound player: plays one MIDI resource at a time through javax.microedition.media. Where
 * the phone cannot play MIDI it stays silent.
 */
public final class Loader {
    private boolean available;
    private Player player;

    /** Opens the player for use; before this and after release it stays silent. */
    public void start() {
        available = true;
    }

    public void load(String name) {
        // Any earlier tune is closed first, so at most one player exists at a time.
        close();
        if (available) {
            try {
                player = Manager.createPlayer(getClass().getResourceAsStream(name), "audio/midi");
                player.realize();
            } catch (Throwable e) {
                // A phone that cannot make or realize a MIDI player leaves player null, and play
                // then does nothing.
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
                // Stopping first lets the tune restart from the given media time, which the API
                // counts in microseconds.
                player.stop();
                player.setMediaTime(from);
                player.setLoopCount(loops);
                player.start();
            } catch (Throwable e) {
            }
        }
    }

    public void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Throwable e) {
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
        // After release, load makes no player until start is called again.
        available = false;
    }
}
