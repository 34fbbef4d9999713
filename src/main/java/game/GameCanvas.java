/*
 * Full-screen canvas that owns the game loop. run, on its own thread, takes the key captured by
 * the key and pointer callbacks and hands it to KartMenu or RaceScene according to currentState.
 * It then repaints and sleeps so that each frame lasts about frameDelay milliseconds; paint draws
 * what that state shows. switchTo moves between states, creating the menu and race objects on
 * first entry and picking the background track. hideNotify and showNotify pause the loop and the
 * music, and show a prompt that must be confirmed before play resumes.
 */
package game;

import QQForum.QQForum_2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import app.resources.Callback;
import app.resources.GameUtil;
import app.resources.ImagePack;
import app.resources.SoundPlayer;
import game.map.MapView;

public final class GameCanvas extends Canvas
        implements Callback, GameConstants, Runnable {

    /**
     * Stays -1 until run's first switchTo(0). State 0 drives KartMenu, 1 draws a fixed text and
     * returns to 0 on a confirm key, and 2 drives RaceScene.
     */
    public static int currentState = -1;

    public static ImagePack resources = null;

    public static RaceScene hud = null;

    public static KartMenu gameState = null;

    private static int frameCounter;

    /** 本帧处理的按键。 */
    public static int lastKey = -1;

    public static int hintEntry = 0;

    QQForum_2 forum = null;

    private boolean initialized = false;

    /** 当前背景音乐的序号。 */
    public static int soundIndex = -1;

    /** 后台加载任务进行中。 */
    public static boolean paused = false;

    /**
     * Target frame length in milliseconds; run sleeps away whatever part of it the frame did not
     * use.
     */
    public static long frameDelay = 80L;

    private static long lastFrameTime = 0L;

    private static long frameStart = 0L;

    /**
     * Counts down from 1000 ms by each frame's elapsed time; fpsCounter counts frames until the
     * timer wraps.
     */
    private static long fpsTimer = 1000L;

    private static long elapsed;

    private int fpsCounter = 0;

    private static int frameCount = 0;

    private static Graphics graphics = null;

    public static int loadProgress = 0;

    /** 等待下一帧处理的按键。 */
    private static int pendingKey = -1;

    private static boolean keyReleasedFlag = false;

    public static int playerSlot = 5;

    /** 从后台返回后显示“按确认键继续”的提示。 */
    private static boolean showingPrompt = false;

    public GameCanvas() {
        // initialized is an instance field that starts false, so this block runs for every new
        // canvas. The clip is clamped to the real screen: a 240x320 clip on a 176x208 screen
        // becomes 176x208.
        if (!initialized) {
            initialized = true;
            setFullScreenMode(true);
            GameUtil.width = getWidth();
            GameUtil.height = getHeight();
            if (GameUtil.clipWidth > GameUtil.width) {
                GameUtil.clipWidth = GameUtil.width;
            }
            if (GameUtil.clipHeight > GameUtil.height) {
                GameUtil.clipHeight = GameUtil.height;
            }
            if (GameUtil.clipRect == null) {
                GameUtil.clipRect = new short[]{0, 0, (short) GameUtil.clipWidth, (short) GameUtil.clipHeight};
            }
        }

        // The bounds come from row 0 and its first column, so the array must be rectangular.
        for (short row = 0; row < trackCoordinates.length; row++) {
            for (short col = 0; col < trackCoordinates[0].length; col++) {
                for (short cell = 0; cell < trackCoordinates[0][0].length; cell++) {
                    trackCoordinates[row][col][cell] = (short) (10 * trackCoordinates[row][col][cell] / 10);
                }
            }
        }
        resources = new ImagePack("other", false);
        GameUtil.key0 = '0';
        GameUtil.key1 = '1';
        GameUtil.key2 = '2';
        GameUtil.key3 = '3';
        GameUtil.key4 = '4';
        GameUtil.key5 = '5';
        GameUtil.key6 = '6';
        GameUtil.key7 = '7';
        GameUtil.key8 = '8';
        GameUtil.key9 = '9';
        GameUtil.keyPound = '#';
        GameUtil.keyStar = '*';
        GameUtil.keyUp = -1;
        GameUtil.keyDown = -2;
        GameUtil.keyLeft = -3;
        GameUtil.keyRight = -4;
        GameUtil.keyFire = -5;
        GameUtil.keySoftLeft = -6;
        GameUtil.keySoftRight = -7;
    }

    /**
     * Does nothing when state is already current. Entering 2 needs gameState, which only entering
     * 0 creates, so the menu must come first; run does that. The old state is left before
     * currentState changes, and the new one is entered after.
     */
    public final void switchTo(int state) {
        if (state != currentState) {
            if (state == 2) {
                KartMenu.levelId = GameUtil.randomInt(497, 519);
                KartMenu.currentTrack = GameUtil.randomInt(0, 2);
                String name = KartMenu.menuResource.textTable.getText(KartMenu.levelId, false);
                KartMenu.messages = GameUtil.wrapText(name, '|', 156);
                gameState.changeState((byte) -1);
                // Levels 0-1 use track 1, 2-3 track 2 and 4-5 track 3; any other level keeps the
                // previous soundIndex. No music is started here.
                if (KartMenu.currentLevel >= 0 && KartMenu.currentLevel <= 1) {
                    soundIndex = 1;
                } else if (KartMenu.currentLevel >= 2 && KartMenu.currentLevel <= 3) {
                    soundIndex = 2;
                } else if (KartMenu.currentLevel >= 4 && KartMenu.currentLevel <= 5) {
                    soundIndex = 3;
                }
            } else if (state == 0) {
                soundIndex = 0;
                // stop comes first so that currentSound is cleared and play does not ignore a
                // request for the same track.
                if (KartMenu.volumeLevel != 0) {

                    SoundPlayer.stop();

                    SoundPlayer.play(GameConstants.musicFiles[soundIndex], -1);

                }
            }
            activateState(currentState, false);
            currentState = state;
            activateState(currentState, true);
        }
    }

    /**
     * For state 0, KartMenu is created and its saved state loaded only once; leaving 0 does
     * nothing. For state 2, entering resets gameState and attaches the RaceScene created on first
     * use. Leaving releases it but keeps the object for the next race.
     */
    private void activateState(int state, boolean enter) {
        switch (state) {
            case 0:
                if (enter && gameState == null) {
                    gameState = new KartMenu(this);
                    KartMenu.loadState();
                }
                break;

            case 2:
                if (enter) {
                    gameState.reset();
                    if (hud == null) {
                        hud = new RaceScene();
                    }
                    hud.attach();
                } else {
                    hud.release();
                }
                break;
        }
    }

    public final void run() {

        MapView.setRenderMode(2);

        GameUtil.initDisplay(MainMidlet.instance, this, GameUtil.clipWidth, GameUtil.clipHeight);
        switchTo(0);

        try {
            for (;;) {
                // Until the canvas is shown, the loop sleeps a frame and asks again: no logic or repaint.
                if (!isShown()) {
                    Thread.sleep(frameDelay);
                    continue;
                }
                // elapsed is the whole previous frame including its sleep, because frameStart is
                // stamped after the sleep and lastFrameTime before the logic. On the first frame
                // both are 0.
                elapsed = frameStart - lastFrameTime;
                frameCount = ++frameCount > 10000 ? 0 : frameCount;
                lastFrameTime = System.currentTimeMillis();
                fpsTimer -= elapsed;
                // With 50 ms left and an 80 ms frame, fpsTimer becomes -30, then 970, and
                // fpsCounter restarts. After a frame longer than 2 s the timer is still negative,
                // so it is reset to 1000.
                if (fpsTimer < 0L) {
                    fpsTimer += 1000L;
                    if (fpsTimer < 0L) {
                        fpsTimer = 1000L;
                    }
                    fpsCounter = 0;
                } else {
                    fpsCounter++;
                }
                // While hideNotify has set GameUtil.paused, no logic or repaint runs, but the
                // sleep below still paces the loop.
                if (!GameUtil.paused) {
                    // 加载中只处理按键释放和音乐；提示未确认时跳过本帧逻辑，但仍重绘
                    frame:
                    if (paused) {
                        if (keyReleasedFlag) {
                            pendingKey = -1;
                            keyReleasedFlag = false;
                        }
                        SoundPlayer.update();
                    } else {
                        frameCounter++;
                        // lastKey takes the pending key before a release clears it. A press and
                        // release within one frame are therefore still seen once, while a held key
                        // repeats every frame.
                        lastKey = pendingKey;
                        if (keyReleasedFlag) {
                            pendingKey = -1;
                            keyReleasedFlag = false;
                        }
                        // Here lastKey 6 exits at once, and 5 opens a web page and then exits.
                        if (KartMenu.showAbout) {
                            if (isSoftRight()) {
                                MainMidlet.exitApp();
                            } else if (isSoftLeft()) {
                                GameUtil.openUrl("http://wap.game.example");
                                MainMidlet.exitApp();
                            }
                        } else {
                            if (showingPrompt) {
                                if (!isConfirmKey()) {
                                    break frame;
                                }
                                showingPrompt = false;
                                // The confirming key is cleared so that it does not also act on
                                // the state underneath.
                                clearKeys();
                            }
                            switch (currentState) {
                                case -1:
                                    System.out.println("----------");
                                    SoundPlayer.update();
                                    break;

                                case 0:
                                    if (gameState != null) {
                                        KartMenu.dialogs.update(lastKey);
                                        gameState.onKey(lastKey);
                                    }
                                    SoundPlayer.update();
                                    break;

                                case 1:
                                    if (isConfirmKey()) {
                                        switchTo(0);
                                    }
                                    SoundPlayer.update();
                                    break;

                                case 2:
                                    // Restarts the track from the beginning: stop clears
                                    // currentSound, so play is accepted and a later update starts
                                    // it.
                                    if (KartMenu.gameOver) {
                                        SoundPlayer.stop();
                                        if (KartMenu.volumeLevel != 0) {
                                            SoundPlayer.play(GameConstants.musicFiles[soundIndex], -1);
                                        }
                                        KartMenu.gameOver = false;
                                    }
                                    KartMenu.dialogs.update(lastKey);
                                    // A quit answered yes has left the race (and released hud).
                                    if (currentState != 2) {
                                        break;
                                    }
                                    // In states 15, 16, 1 and 4, keys go to gameState instead of
                                    // the race scene; 15 and 16 are entered below with key 5.
                                    if (KartMenu.state != 15 && KartMenu.state != 16 && KartMenu.state != 1 && KartMenu.state != 4) {
                                        hud.onKeyPressed(lastKey);
                                        if (KartMenu.clearTimerActive && KartMenu.timerRunning) {
                                            if (!GameUtil.paused) {
                                                frameStart = System.currentTimeMillis();
                                                if (KartMenu.gameMode == 4) {
                                                    // Mode 4 counts down: with elapsedMs 60000 and 45000
                                                    // ms of unpaused racing, bestTime becomes 15000.
                                                    // Once the difference goes negative, bestTime keeps
                                                    // its last value. Other modes count up from
                                                    // lapStart, less pauseTotal.
                                                    if (KartMenu.elapsedMs - (System.currentTimeMillis() - KartMenu.lapStart - KartMenu.pauseTotal) >= 0L) {
                                                        KartMenu.bestTime = KartMenu.elapsedMs - (System.currentTimeMillis() - KartMenu.lapStart - KartMenu.pauseTotal);
                                                    }
                                                } else {
                                                    KartMenu.bestTime = System.currentTimeMillis() - KartMenu.lapStart - KartMenu.pauseTotal;
                                                }
                                                hud.update();
                                            }
                                        }
                                        if (KartMenu.state != 15 && KartMenu.state != 16 && KartMenu.state != 1 && KartMenu.state != 4) {
                                            // Key 5 opens a pause state only while the timer is
                                            // visible and the clear timer is active. Modes 0 and 2
                                            // go to state 16 and all others to 15; pauseStart
                                            // records when the pause began, and timerRunning stops
                                            // the clock.
                                            if (lastKey == 5 && KartMenu.timerVisible && KartMenu.clearTimerActive) {
                                                KartMenu.pauseStart = System.currentTimeMillis();
                                                if (KartMenu.gameMode == 2 || KartMenu.gameMode == 0) {
                                                    gameState.changeState((byte) 16);
                                                } else {
                                                    gameState.changeState((byte) 15);
                                                }
                                                KartMenu.timerRunning = false;
                                                clearKeys();
                                            }
                                        }
                                        SoundPlayer.update();
                                    } else {
                                        gameState.onKey(lastKey);
                                    }
                                    break;

                                default:
                                    SoundPlayer.update();
                                    break;
                            }
                        }
                    }
                    repaint(0, 0, GameUtil.clipWidth, GameUtil.clipHeight);
                    serviceRepaints();
                }
                try {
                    // Sleeps the rest of the frame: a frame that took 30 ms with frameDelay 80
                    // sleeps 50 ms. A longer frame does not sleep.
                    if ((frameStart = System.currentTimeMillis()) - lastFrameTime < frameDelay) {
                        Thread.sleep(frameDelay - (frameStart - lastFrameTime));
                    }
                    frameStart = System.currentTimeMillis();

                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        } catch (Exception exception) {
            // An exception outside the sleep ends the loop and the thread; it is only printed.
            exception.printStackTrace();
        }
    }

    protected final void paint(Graphics g) {
        graphics = g;
        // A menuTimer of 0 or 1 first clears the whole screen to GameUtil.getColor(0); hideNotify
        // and showNotify set it to 0.
        if (KartMenu.menuTimer <= 1) {
            g.setColor(GameUtil.getColor(0));
            g.fillRect(0, 0, GameUtil.width, GameUtil.height);
        }
        if (showingPrompt) {
            GameUtil.fillRect(g, 0, 0, GameUtil.clipWidth, GameUtil.clipHeight, 0);
            GameUtil.drawText(g, "请按确认键继续游戏", (GameUtil.clipWidth - GameUtil.font.stringWidth("请按确认键继续游戏")) / 2, GameUtil.clipHeight / 2, 0xffffff, 0);
            GameUtil.drawText(g, "继续", 0, GameUtil.clipHeight, 0xffffff, 32);
            return;
        }
        switch (currentState) {
            case 0:
                gameState.paintTitle(g);
                break;
            
            case 1:
                GameUtil.drawText(g, "xxxxxxxxxxx", 50, 10, 16777215, 0);
                break;
            
            case 2:
                // During a race before rankingDone, only KartMenu's header is drawn. After it,
                // states 1 and 4 draw just the menu. Other states draw the scene with the menu on
                // top in 15 and 16, then the dialogs, which states -1, 0 and 1 also draw.
                if (KartMenu.rankingDone) {
                    if (KartMenu.state == 1 || KartMenu.state == 4) {
                        gameState.paintTitle(g);
                        return;
                    } else {
                        hud.render(g);
                        hud.paint(g);
                        if (KartMenu.state == 15 || KartMenu.state == 16) {
                            gameState.paintTitle(g);
                        }
                        break;
                    }
                }
                KartMenu.paintHeader(g);
                return;
        }
        if (KartMenu.dialogs != null) {
            KartMenu.dialogs.paint(g);
        }
    }

    /**
     * 启动子线程推进加载进度，完成后结束加载状态。
     *
     * @param progressListener 接收进度变化的监听器
     */
    public static void startLoading(ProgressListener progressListener) {
        // While paused is set, the loop handles only key release and music; LoadTask clears it
        // when progress reaches 100.
        paused = true;
        loadProgress = 0;
        System.out.println("start load");
        new Thread(new LoadTask(progressListener)).start();
    }

    public final void keyPressed(int key) {
        // mapKey runs first, then digit keys 2, 4, 6 and 8 are overridden to 0, 3, 1 and 2. Only
        // the latest press is kept until the next frame.
        pendingKey = GameUtil.mapKey(key);
        if (key == GameUtil.key2) {
            pendingKey = 0;
        } else if (key == GameUtil.key4) {
            pendingKey = 3;
        } else if (key == GameUtil.key6) {
            pendingKey = 1;
        } else if (key == GameUtil.key8) {
            pendingKey = 2;
        }
    }

    protected final void pointerPressed(int x, int y) {
        super.pointerPressed(x, y);
        // 50-pixel squares at the bottom-left and bottom-right of the clip area act as keys 5 and
        // 6, the codes that isSoftLeft and isSoftRight test.
        if (x < 50 && y > GameUtil.clipHeight - 50) {
            pendingKey = 5;
        } else if (x > GameUtil.clipWidth - 50 && y > GameUtil.clipHeight - 50) {
            pendingKey = 6;
        }
    }

    protected final void pointerReleased(int x, int y) {
        // Any release, of a key or a touch, clears the pending key at the next frame.
        keyReleasedFlag = true;
    }

    public final void keyReleased(int key) {
        keyReleasedFlag = true;
    }

    public final void keyRepeated(int key) {
    }

    public static void clearKeys() {
        pendingKey = -1;
        lastKey = -1;
    }

    public static boolean isConfirmKey() {
        // Code 5 counts as confirm, so the left soft key or its corner touch also confirms.
        return lastKey == 4 || lastKey == 15 || lastKey == 5;
    }

    public static boolean isSoftLeft() {
        if (lastKey == 5) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isSoftRight() {
        if (lastKey == 6) {
            return true;
        } else {
            return false;
        }
    }

    public final void hideNotify() {
        // Only the first hide after a show acts: it pauses the loop, stops the music and arms the
        // prompt.
        if (!GameUtil.paused) {
            GameUtil.paused = true;
            SoundPlayer.stop();
            showingPrompt = true;
        }
        KartMenu.menuTimer = 0;
    }

    public final void showNotify() {
        if (GameUtil.paused) {
            GameUtil.paused = false;
            // Music resumes unless KartMenu.state is 15, 16 or 0, the volume is off, or soundIndex
            // is 4. The loop stays held by showingPrompt until a confirm key.
            if (KartMenu.state != 15 && KartMenu.state != 16 && KartMenu.state != 0 && KartMenu.volumeLevel != 0 && soundIndex != 4) {
                SoundPlayer.play(GameConstants.musicFiles[soundIndex], -1);
            }
        }
        KartMenu.menuTimer = 0;
    }
}
