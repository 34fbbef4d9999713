package game;

import javax.microedition.lcdui.Display;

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
                return MainMidlet.instance != null
                        && Display.getDisplay(MainMidlet.instance).getCurrent() instanceof GameCanvas;
            }
        }, 20000);
        canvas = (GameCanvas) Display.getDisplay(MainMidlet.instance).getCurrent();
    }

    /** One press and release, held for two frames. */
    static void press(int key) throws InterruptedException {
        canvas.keyPressed(key);
        Thread.sleep(2 * GameCanvas.frameDelay);
        canvas.keyReleased(key);
        Thread.sleep(2 * GameCanvas.frameDelay);
    }

    static void hold(int key, long ms) throws InterruptedException {
        canvas.keyPressed(key);
        Thread.sleep(ms);
        canvas.keyReleased(key);
        Thread.sleep(2 * GameCanvas.frameDelay);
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
}
