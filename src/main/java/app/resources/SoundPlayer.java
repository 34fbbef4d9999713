/*
 * Plays one background track at a time through the MMAPI. play only records which file under
 * /res/sounds/ should play and how many loops. update, called from the game loop, turns that
 * request into a Player via startPlayback, which first closes the previous player. stop clears
 * both the playing and the requested name, so update restarts nothing until play is called again.
 * The level is kept in volume and reapplied to every new player.
 */
package app.resources;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * 音乐播放器，封装 Manager/Player 的加载、播放与音量控制。
 */
public class SoundPlayer
        implements Callback, PlayerListener {

    public SoundPlayer() {
    }

    /**
     * A request for the track already in currentSound is ignored, so repeated requests don't
     * restart it. A different name clears currentSound so that update starts it.
     */
    public static final void play(String s, int loops) {
        if (s == null) {
            return;
        }
        if (currentSound == null || !currentSound.equals(s)) {
            pendingSound = s;
            currentSound = null;
            loopCount = loops;
        }
    }

    /**
     * Nothing plays while volume is 0 or no loops remain. Playback (re)starts when a new track is
     * pending, when the current track has no player, or, while GameUtil.paused, when the player
     * isn't started.
     */
    public static final void update() {
        if (!enabled || loopCount == 0 || volume == 0) {
            return;
        }
        if (pendingSound != null && !pendingSound.equals(currentSound) || currentSound != null && (player == null || GameUtil.paused && player != null && player.getState() != Player.STARTED)) {
            startPlayback();
        }
    }

    private static final void startPlayback() {
        currentSound = pendingSound;
        if (!enabled || currentSound == null || loopCount == 0 || volume == 0) {
            return;
        }
        // release(false) closes the old player but keeps the names, since currentSound was just
        // set.
        release(false);
        String soundPath = new StringBuffer().append("/res/sounds/").append(currentSound).toString();
        try {
            soundStream = new ByteArrayInputStream(GameUtil.readBytes(soundPath, 0, -1));
            String s1;
            // The MIME type comes from the file extension. Any other extension leaves player null
            // after release, so nothing plays.
            if ((s1 = soundPath.toLowerCase()).endsWith("mid") || s1.endsWith("spf")) {
                player = Manager.createPlayer(soundStream, "audio/midi");
            } else if (s1.endsWith("wav")) {
                player = Manager.createPlayer(soundStream, "audio/x-wav");
            } else if (s1.endsWith("amr")) {
                player = Manager.createPlayer(soundStream, "audio/amr");
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        if (player == null) {
            return;
        }
        try {
            player.setLoopCount(loopCount);
            // A positive count is spent by one on each start. A negative count such as -1 is
            // passed unchanged, which the Player treats as looping without end.
            if (loopCount > 0) {
                loopCount--;
            }
            // Realize and prefetch only when the player hasn't reached those states yet.
            if (player.getState() < Player.REALIZED) {
                player.realize();
            }
            if (player.getState() < Player.PREFETCHED) {
                player.prefetch();
            }
            player.start();
            // Reapplies the stored level to the new player's VolumeControl.
            setVolume(volume);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public static final void stop() {
        release(true);
    }

    private static void release(boolean flag) {
        if (flag) {
            currentSound = null;
            pendingSound = null;
        }
        if (player != null && player.getState() != Player.CLOSED) {
            try {
                player.close();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        player = null;
    }

    /**
     * Negative levels are taken as absolute and the result is capped at 100: -30 becomes 30, 150
     * becomes 100. The level is stored even when no player exists, because the failing getControl
     * call comes after the assignment and its exception is swallowed.
     */
    public static final void setVolume(int level) {
        try {
            if (level < 0) {
                level = -level;
            }
            if (level > 100) {
                level = 100;
            }
            volume = level;
            VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
            if (volumeControl != null) {
                volumeControl.setLevel(level);
            }
        } catch (Exception exception) {
        }
    }

    @Override
    public void playerUpdate(javax.microedition.media.Player player_, String s, Object obj) {
        // At end of media a positive count is decremented, and the track restarts from 0 only
        // while the count stays positive; a count of 2 restarts once, then stops. A negative count
        // restarts every time.
        if (s.equals(END_OF_MEDIA)) {
            try {
                if (loopCount > 0) {
                    loopCount--;
                    if (loopCount > 0) {
                        player.setMediaTime(0L);
                        player_.start();
                    }
                } else if (loopCount < 0) {
                    player_.setMediaTime(0L);
                    player_.start();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }
    public static String currentSound = null;
    private static String pendingSound = null;
    private static int loopCount = 0;
    /**
     * Range 0 to 100. At 0, update and startPlayback create no player.
     */
    public static int volume = 60;
    private static boolean enabled = true;
    private static boolean paused = false;
    private static Player player = null;
    private static boolean selToggle = false;
    private static SoundPlayer instance = new SoundPlayer();
    private static InputStream soundStream = null;
}
