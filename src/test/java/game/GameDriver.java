package game;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once per test JVM in MicroEmulator's headless phone (240x320, in-memory RMS)
 * and drives it as a player does, through GameCanvas's key events.
 */
abstract class GameDriver {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static GameCanvas canvas;

    interface Condition {
        boolean holds();
    }

    static synchronized void startGame() throws InterruptedException {
        if (canvas != null) {
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[]{"--appclassloader", "system", "--resizableDevice", "240", "320",
                        "--rms", "memory", "game.MainMidlet"});
            }
        }).start();
        waitFor("the canvas", new Condition() {
            public boolean holds() {
                // Display.getDisplay only once the game thread runs: an earlier call races the
                // MIDlet's own first call and can make a second Display that never shows the canvas.
                return GameCanvas.gameState != null && MainMidlet.instance != null
                        && Display.getDisplay(MainMidlet.instance).getCurrent() instanceof GameCanvas;
            }
        }, 20000);
        canvas = (GameCanvas) Display.getDisplay(MainMidlet.instance).getCurrent();
    }

    /** One press and release, held for two frames. */
    static void press(int key) throws InterruptedException {
        canvas.keyPressed(key);
        frames(2);
        canvas.keyReleased(key);
        frames(2);
    }

    /** A tap as the phone gives it: pressed and lifted within a frame. */
    static void tap(int x, int y) throws InterruptedException {
        DisplayAccess phone = MIDletBridge.getMIDletAccess(MainMidlet.instance).getDisplayAccess();
        phone.pointerPressed(x, y);
        phone.pointerReleased(x, y);
        frames(4);
    }

    static void hold(int key, long ms) throws InterruptedException {
        canvas.keyPressed(key);
        Thread.sleep(ms);
        canvas.keyReleased(key);
        frames(2);
    }

    /**
     * Sleeps n frame periods, and up to a second more until the game loop has run n frames, so a
     * slow frame does not merge two presses into one (no wait for frames while loading).
     */
    static void frames(int n) throws InterruptedException {
        int end = frameCount() + n;
        Thread.sleep(n * GameCanvas.frameDelay);
        for (int i = 0; i < 100 && frameCount() < end && !GameCanvas.paused; i++) {
            Thread.sleep(10);
        }
    }

    static int frameCount() {
        try {
            java.lang.reflect.Field field = GameCanvas.class.getDeclaredField("frameCounter");
            field.setAccessible(true);
            return field.getInt(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(String what, Condition condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static void waitForState(final int state, long ms) throws InterruptedException {
        waitFor("menu state " + state, new Condition() {
            public boolean holds() {
                return KartMenu.state == state;
            }
        }, ms);
    }

    /**
     * Autopilot: holds 4 or 6 (or releases) to turn the player towards the rail point three ahead
     * of the nearest one; returns the key now held (-1 none).
     */
    static int steer(Stage p, int held) {
        java.util.Vector[] road = RaceScene.pathNodes[0];
        int branches = GameConstants.scores[KartMenu.currentLevel];
        int best = Integer.MAX_VALUE, branch = 0, point = 0;
        for (int b = 0; b < branches; b++) {
            for (int i = 0; i < road[b].size(); i++) {
                ShortPair q = (ShortPair) road[b].elementAt(i);
                int d = Math.abs((q.getPosX() << 12) - p.posX) + Math.abs((q.getPosY() << 12) - p.posY);
                if (d < best) {
                    best = d;
                    branch = b;
                    point = i;
                }
            }
        }
        for (int k = 0; k < 3; k++) {
            if (++point >= road[branch].size()) {
                branch = (branch + 1) % branches;
                point = 1;
            }
        }
        ShortPair t = (ShortPair) road[branch].elementAt(point);
        double dx = (t.getPosX() << 12) + 2048 - p.posX, dy = (t.getPosY() << 12) + 2048 - p.posY;
        int want = ((int) Math.round(Math.toDegrees(Math.atan2(dx, -dy)) / 15) + 24) % 24;
        int turn = (want - p.frame + 24) % 24;
        // State 5 (hit by an item) swaps the steering keys.
        int key = turn == 0 ? -1 : turn < 12 != (p.state == 5) ? '6' : '4';
        if (key != held) {
            if (key == -1) {
                canvas.keyReleased(held);
            } else {
                canvas.keyPressed(key);
            }
        }
        return key;
    }

    /** Drives the player round the track with steer until the condition holds. */
    static void driveUntil(String what, Condition condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        int held = -1;
        try {
            while (!condition.holds()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out driving until " + what);
                }
                held = steer(RaceScene.playerRacer, held);
                Thread.sleep(GameCanvas.frameDelay);
            }
        } finally {
            if (held != -1) {
                canvas.keyReleased(held);
            }
        }
    }

    /** A racer's field that the tests read but the game keeps private. */
    static Object racer(Stage s, String name) throws Exception {
        java.lang.reflect.Field field = Stage.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(s);
    }

    /** A menu field that the tests read but the game keeps private. */
    static Object menu(String name) throws Exception {
        java.lang.reflect.Field field = KartMenu.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(GameCanvas.gameState);
    }
}
