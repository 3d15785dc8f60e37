/*
 * Wraps MIDP media players for the game's MIDI tracks: the constructor loads one prefetched player
 * per track, and play, pause, resume and stop then act on whichever track is current. A player
 * that fails to load stays null, and each public call checks for null before using it. pause
 * records whether the current track was running, so a later resume restarts only a track that
 * pause itself stopped.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {

    public MusicPlayer() {
        players = null;
        currentTrack = 0;
        wasPlaying = false;
        // Tracks load from the highest index down to 0; with trackCount 2 that is 1.mid, then
        // 0.mid.
        players = new Player[trackCount];
        for (int j = trackCount - 1; j >= 0; j--) {
            loadTrack(j);
        }

    }

    private void applyVolume(int i) {
        try {
            volumeControl = (VolumeControl) players[i].getControl("VolumeControl");
            if (volumeControl != null) {
                // Volume levels 0, 1 and 2 give 30, 65 and 100 on the control's 0 to 100 scale.
                volumeControl.setLevel(30 + (35 * GameSettings.volumeLevel));
            }
        } finally {
        }
    }

    private void loadTrack(int i) {
        InputStream inputstream = null;
        try {
            // Track i is read from the resource named by its number, so track 0 comes from /0.mid.
            inputstream = getClass().getResourceAsStream("/" + i + ".mid");

            players[i] = Manager.createPlayer(inputstream, "audio/midi");
            players[i].prefetch();
            // Tracks 0 and 1 loop without end (loop count -1); any higher index plays once.
            if (i > 1) {
                players[i].setLoopCount(1);
            } else {
                players[i].setLoopCount(-1);
            }

        } catch (Exception exception) {
            // a track that cannot be loaded is skipped
        } finally {
            if (inputstream != null) {
                try {
                    inputstream.close();
                } catch (IOException ioexception) {
                    ioexception.printStackTrace();
                }
            }
        }
    }

    public final void pause() {

        // Only a track that is actually playing is marked to be resumed.
        if (GameSettings.musicEnabled == 1 && players[currentTrack] != null && Player.STARTED == players[currentTrack].getState()) {
            // The flag stays set until resume restarts the track, so calling pause again while
            // stopped does not clear it.
            wasPlaying = true;
            try {
                players[currentTrack].stop();
            } catch (MediaException mediaexception) {
                mediaexception.printStackTrace();
            }
        }
    }

    public final void resume() {
        if (GameSettings.musicEnabled == 1 && players[currentTrack] != null && wasPlaying) {
            try {
                // Volume is applied again on each start, so a volume setting changed in the
                // meantime takes effect.
                applyVolume(currentTrack);
                players[currentTrack].start();
                wasPlaying = false;
            } catch (MediaException mediaexception) {
                mediaexception.printStackTrace();
            }
        }
    }

    public final void playTrack(int i) {
        if (GameSettings.musicEnabled == 1 && players[i] != null) {
            try {
                // The previous track is stopped first, so only one player runs at a time; when i
                // equals currentTrack, the same player is stopped and then started again.
                if (players[currentTrack] != null) {
                    players[currentTrack].stop();
                }
                // A stopped track is prefetched again before starting.
                if (players[i].getState() != Player.PREFETCHED) {
                    players[i].prefetch();
                }
                applyVolume(i);
                players[i].start();
                // currentTrack changes only after a successful start, so a failed start leaves the
                // old track current.
                currentTrack = i;
            } catch (MediaException mediaexception) {
                mediaexception.printStackTrace();
            }
        }
    }

    public final void stopTrack() {
        if (players[currentTrack] != null) {
            try {
                players[currentTrack].stop();
            } catch (MediaException mediaexception) {
                mediaexception.printStackTrace();
            }
        }
    }

    
    /**
     * Number of tracks; the constructor sizes the players array from it when it runs.
     */
    public static int trackCount = 2;
    public Player players[];

    public int currentTrack;

    public boolean wasPlaying;
    private VolumeControl volumeControl;
  

}
