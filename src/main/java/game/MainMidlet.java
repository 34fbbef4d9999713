/*
 * MIDlet entry point. The constructor creates the single canvas once, makes it current and starts
 * its game loop thread. startApp and pauseApp forward to the canvas's showNotify and hideNotify,
 * and exitApp destroys the MIDlet and clears instance.
 */
package game;

import javax.microedition.lcdui.Display;

import javay.microedition.lcdui.MIDhack;

public class MainMidlet extends MIDhack {

    public static MainMidlet instance;

    private static game.GameCanvas canvas = null;

    public static boolean paused = false;

    public MainMidlet() {
        instance = this;
        if (canvas == null) {
            canvas = new game.GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    @Override
    protected void startApp() {
        if (canvas != null) {
            canvas.showNotify();
        }
    }

    @Override
    protected void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
    }

    @Override
    protected void destroyApp(boolean arg) {
    }

    public static void exitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
