/*
 * Plays MIDI tracks from /music/<n>.mid, keeping one MIDP Player at a time. play only loads and
 * prefetches a track and records how many passes it gets. updatePlayback, called repeatedly,
 * starts those passes and clears the pending track once they are done. stopPlayer halts the
 * current player.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {

    private Player player;
    private byte track;
    byte lastTrack = -1;
    byte volume = 30;
    private VolumeControl volumeControl;
    private byte loopCount;
    byte[] loopCounts = new byte[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    public MusicPlayer(GameCanvas canvas) {
    }

    /**
     * Closes the previous player unless it is already closed (state 0), then creates a new player,
     * prefetches it and sets its volume on the 0 to 100 scale. If creation fails the exception is
     * printed and null is returned.
     */
    private Player loadTrack(int num, int mode) {
        try {
            if (this.player != null && this.player.getState() != 0) {
                this.player.close();
            }

            this.player = null;
            byte volume = this.volume;
            this.player = Manager.createPlayer(
                    GameCanvas.openResource(this.getClass(), "/music/" + num + ".mid"), "audio/midi");
            this.player.prefetch();
            this.volumeControl = null;
            if (null == this.volumeControl) {
                this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
            }

            this.volumeControl.setLevel(volume);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return this.player;
    }

    final boolean play(int num, int loop, boolean force) {
        try {
            // A track with the same number is not reloaded unless force is true. A loop of -1
            // means endless, a positive value counts passes and 0 means none.
            if (this.lastTrack != (byte)num || force) {
                this.loopCount = (byte)loop;
                this.track = (byte)num;
                this.lastTrack = this.track;
                this.loadTrack(this.track, 0);
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void startPlayer() {
        try {
            this.player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Example: after play(n, 2), the first call with true starts a pass and leaves loopCount at 1.
     * Calls while the player is started (state 400) return early. Once it stops, another pass
     * starts and loopCount reaches 0, and the next call sets track to -1. With loopCount -1 the
     * player is set to loop endlessly and track is cleared right after starting. Passing false
     * clears track directly.
     */
    public final void updatePlayback(boolean keepPlaying) {
        if (this.track > -1) {
            if (keepPlaying) {
                if (this.loopCount == -1 && this.player != null) {
                    this.player.setLoopCount(-1);
                    this.startPlayer();
                } else if (this.loopCount <= 0 || this.player == null || this.player.getState() == 400) {
                    if (this.loopCount != 0) {
                        return;
                    }
                } else {
                    this.player.setLoopCount(1);
                    this.startPlayer();
                    --this.loopCount;
                    return;
                }
            }

            this.track = -1;
        }
    }

    /**
     * Returns false on both paths.
     */
    final boolean stopPlayer() {
        try {
            if (this.player != null) {
                this.player.stop();
            }

            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
