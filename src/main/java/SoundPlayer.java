import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * MIDI sound through MMAPI: one prefetched player per entry of sound.pak, one playing at a time.
 * A device without sound fails these calls, and the game just stays silent.
 */
public final class SoundPlayer {
    /**
     * Indexed as in sound.pak. A slot stays null when its preload failed, and play on it then only
     * stops the current one.
     */
    public static final Player[] players = new Player[6];
    /**
     * The one playing, or the one pause stopped for resume.
     */
    private static Player current;

    /**
     * Loop count -1 loops for ever.
     */
    public static void preload(int index, int loopCount) {
        try {
            // This reads from whichever pak unpackPak last chose, so the sound pak must be
            // unpacked first.
            Player player = Manager.createPlayer(new ByteArrayInputStream(Util.readEntry(index)),
                    "audio/midi");
            player.realize();
            // Prefetched now so that start does not have to fetch later.
            player.prefetch();
            player.setLoopCount(loopCount);
            players[index] = player;
        } catch (Exception e) {
        }
    }

    public static void play(int index) {
        // The previous one is stopped first, keeping one player going at a time.
        reset();
        if ((current = players[index]) != null) {
            try {
                // Rewinds, so every play starts from the beginning.
                current.setMediaTime(0);
                current.start();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Level 0..100, on every player.
     */
    public static void setVolume(int level) {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                // A player without the control keeps its level.
                VolumeControl control = (VolumeControl) players[i].getControl("VolumeControl");
                if (control != null) {
                    control.setLevel(level);
                }
            }
        }
    }

    public static void reset() {
        if (current != null) {
            try {
                current.stop();
            } catch (Exception e) {
            }
            current = null;
        }
    }

    /**
     * Stops the playing one and keeps it, setting Game.needsResume so showNotify resumes it.
     */
    public static void pause() {
        // needsResume is set only when a player was actually running, so one that had ended is not
        // restarted.
        if (current != null && current.getState() == Player.STARTED) {
            try {
                current.stop();
                Game.needsResume = true;
            } catch (Exception e) {
            }
        }
    }

    public static void resume() {
        // Cleared even when start fails.
        Game.needsResume = false;
        if (current != null) {
            try {
                current.start();
            } catch (Exception e) {
            }
        }
    }

    public static void release() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                // Closed players stay in the array.
                players[i].close();
            }
        }
    }
}
