/*
 * Shows a bordered message box over the game and turns soft-key presses into menu actions.
 * showDialog renders the text once into a cached image, restarts the grow animation and sets the
 * mode. On each frame, paint calls drawDialog, which enlarges a plain frame until it matches the
 * image and only then draws the image. update reads the keys and acts according to the mode. Most
 * state is static, so every instance and KartMenu share one dialog.
 */
package game;

import app.resources.GameUtil;
import app.resources.SoundPlayer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageDialog implements GameConstants {
    /**
     * Cached rendering of the current message; while it is null, paint draws nothing.
     */
    public static Image bannerImage = null;
    private GameCanvas navigator;
    /**
     * Selects both where paint places the box and which key handling update applies; close sets it
     * back to -1.
     */
    public static int mode = -1;
    public static boolean visible = false;
    /**
     * Last message rendered. showDialog compares it by reference, so a different String object
     * with the same text is rendered again.
     */
    private static String currentPath = null;
    /**
     * Size of the growing frame in pixels; showDialog resets it to zero.
     */
    private static int drawnWidth;
    private static int drawnHeight;
    /**
     * Number of growth steps to reach full size. With a width of 176, each step adds 58, and the
     * fourth paint clamps to full size because the third reaches only 174.
     */
    private static int animSteps = 3;
    /**
     * drawDialog sets this to whether the growth has finished.
     */
    public static boolean fullyShown = true;
    private KartMenu gameCanvas;

    public MessageDialog(KartMenu kartMenu, GameCanvas statsCanvas) {
        this.navigator = statsCanvas;
        this.gameCanvas = kartMenu;
    }

    /**
     * Mode 4 anchors the box at the top of the screen and draws the tutorial sprites beside it;
     * any other mode places it a quarter of the way down. The 176-pixel box is centred
     * horizontally, e.g. (240 - 176) / 2 = 32 on a 240-wide screen.
     */
    public final void paint(Graphics gr) {
        if (bannerImage == null) {
            return;
        }
        switch (MessageDialog.mode) {
            case 4:
                if (!KartMenu.timerRunning)
                    return;
                drawDialog(gr, (GameUtil.width - 176) / 2, 0);
                if (MessageDialog.visible) {
                    KartMenu.startSprite.setPlaying(true);
                    // The sprite x position depends on whether the screen is 240 wide, and the
                    // sprite sits ten pixels below the banner.
                    KartMenu.startSprite.paint(gr, GameUtil.width == 240 ? 197 : 143, MessageDialog.bannerImage.getHeight() + 10, null);
                    if (KartMenu.tutorialStep == 1) {
                        KartMenu.finishSprite.setPlaying(true);
                        KartMenu.finishSprite.paint(gr, GameUtil.width == 240 ? 154 : 100, MessageDialog.bannerImage.getHeight() + 10, null);
                    }
                }
                break;
            default:
                drawDialog(gr, (GameUtil.width - 176) / 2, GameUtil.height / 4);
        }
    }

    private static void drawDialog(Graphics gr, int x, int y) {
        // Nothing is drawn while the dialog is hidden, and the animation does not advance.
        if (MessageDialog.visible) {
            // grow the dialog in animSteps steps until it reaches the full image size
            if (MessageDialog.drawnWidth < MessageDialog.bannerImage.getWidth() && (MessageDialog.drawnWidth = MessageDialog.drawnWidth + MessageDialog.bannerImage.getWidth() / animSteps) >= MessageDialog.bannerImage.getWidth()) {
                // Clamps the overshoot so the last step lands exactly on the image size.
                MessageDialog.drawnWidth = MessageDialog.bannerImage.getWidth();
            }
            if (MessageDialog.drawnHeight < MessageDialog.bannerImage.getHeight() && (MessageDialog.drawnHeight = MessageDialog.drawnHeight + MessageDialog.bannerImage.getHeight() / animSteps) >= MessageDialog.bannerImage.getHeight()) {
                MessageDialog.drawnHeight = MessageDialog.bannerImage.getHeight();
            }
            // The assignment records completion in fullyShown. Until both sides are full, a frame
            // is drawn instead of the image, centred on the screen's middle and on the banner's
            // vertical centre line.
            if (MessageDialog.fullyShown = MessageDialog.drawnHeight >= MessageDialog.bannerImage.getHeight() && MessageDialog.drawnWidth >= MessageDialog.bannerImage.getWidth()) {
                GameUtil.drawImage(gr, MessageDialog.bannerImage, x, y, 0);
            } else {
                KartMenu.colorIndex = 1;
                KartMenu.drawFrame(gr, GameUtil.width / 2 - MessageDialog.drawnWidth / 2, y + MessageDialog.bannerImage.getHeight() / 2 - MessageDialog.drawnHeight / 2, MessageDialog.drawnWidth, MessageDialog.drawnHeight, false, false);
            }
        }
    }

    /**
     * Recreates the image only when the message reference changes or the cache is empty. A
     * repeated message reuses the image but still restarts the grow animation. The image width is
     * fixed at 176.
     */
    public static Image showDialog(String message, int width, boolean border, int mode_) {
        drawnWidth = (drawnHeight = 0);
        if (message != currentPath) {
            currentPath = message;
            bannerImage = createDialogImage(message, 176, border);
        } else if (bannerImage == null) {
            bannerImage = createDialogImage(currentPath, 176, border);
        }
        mode = mode_;
        visible = true;
        return bannerImage;
    }

    public static void open() {
        visible = true;
    }

    /**
     * Hides the box, clears the mode and zeroes the menu timer; several branches of update repeat
     * these steps inline.
     */
    public static void close() {
        visible = false;
        mode = -1;
        KartMenu.menuTimer = 0;
    }

    public final void update(int keys) {
        // Mode 4 accepts input whenever KartMenu's timer is visible, even if the dialog is hidden;
        // every other mode needs the dialog to be visible.
        if (mode != 4) {
            if (!visible)
                return;
        } else if (!KartMenu.timerVisible) {
            return;
        }
        switch (mode) {
            case 5:
                // Soft left opens a web page and then exits the application; soft right only
                // closes the box.
                if (GameCanvas.isSoftLeft()) {
                    GameUtil.openUrl("http://wap.gamesite.example");
                    MainMidlet.exitApp();
                } else if (GameCanvas.isSoftRight()) {
                    close();
                }
                break;
            case 0:
                // Soft left stops the music and raises the about-screen flag before hiding the
                // box.
                if (GameCanvas.isSoftLeft()) {
                    SoundPlayer.stop();
                    KartMenu.showAbout = true;
                    MessageDialog.visible = false;
                    MessageDialog.mode = -1;
                    KartMenu.menuTimer = 0;
                } else if (GameCanvas.isSoftRight()) {
                    close();
                }
                break;
            case 4:
                if (!KartMenu.timerRunning)
                    return;
                // Keys go straight to the tutorial logic, and the menu timer is reset on every
                // call.
                gameCanvas.updateTutorial(keys);
                KartMenu.menuTimer = 0;
                break;
            case 1:
                if (GameCanvas.isSoftLeft()) {
                    // Confirming in game mode 2 also resets the stage counter. Both paths leave
                    // the cup and change to the pending state, then restart music track 0 if the
                    // volume is not zero.
                    if (KartMenu.gameMode == 2) {
                        gameCanvas.changeState(KartMenu.pendingState);
                        KartMenu.stageCounter = 0;
                        KartMenu.cupInProgress = false;
                        MessageDialog.visible = false;
                        MessageDialog.mode = -1;
                        KartMenu.menuTimer = 0;
                    } else {
                        KartMenu.clearTimerActive = false;
                        gameCanvas.changeState(KartMenu.pendingState);
                        KartMenu.cupInProgress = false;
                        MessageDialog.close();
                    }
                    GameCanvas.soundIndex = 0;
                    if (KartMenu.volumeLevel != 0) SoundPlayer.play(GameConstants.musicFiles[GameCanvas.soundIndex], -1);
                    GameCanvas.clearKeys();
                } else if (GameCanvas.isSoftRight()) {
                    MessageDialog.visible = false;
                    // Declining in game mode 0 does not leave the box hidden: showDialog reopens
                    // the current tutorial message in mode 4 and sets visible again.
                    if (KartMenu.gameMode == 0) {
                        MessageDialog.mode = 4;
                        bannerImage = showDialog(RaceScene.messages[KartMenu.tutorialStep], 176, false, 4);
                    } else {
                        MessageDialog.mode = -1;
                    }
                    KartMenu.menuTimer = 0;
                    GameCanvas.clearKeys();
                }
                break;
            case 2:
                if (GameCanvas.isConfirmKey())
                    MessageDialog.close();
                break;
            case 3:
                // Soft left sets up the tutorial with level 0, game mode 0 and pending state 7,
                // then hands control to the navigator.
                if (GameCanvas.isSoftLeft()) {
                    MessageDialog.visible = false;
                    KartMenu.currentLevel = 0;
                    KartMenu.gameMode = 0;
                    KartMenu.pendingState = 7;
                    KartMenu.startSprite.setFrame(4);
                    navigator.switchTo(2);
                    MessageDialog.mode = -1;
                    KartMenu.menuTimer = 0;
                } else if (GameCanvas.isSoftRight()) {
                    MessageDialog.close();
                }
                break;
            default:
                break;
        }
        // Reached only when no branch returned early; keys are cleared here except in game mode 0.
        if (KartMenu.gameMode != 0) GameCanvas.clearKeys();
    }

    private static Image createDialogImage(String text, int width, boolean flag) {
        // Returns null for null text or for a width of four or less, which would leave no room for
        // the four-pixel border on each side.
        if (text == null || width <= 4) return null;
        Image image;
        Graphics g;
        int rowHeight = GameUtil.fontHeight;
        // Splits the text at '|' and wraps it to the width minus the eight border pixels; the
        // height is those eight pixels plus one font row per line.
        String[] lines = GameUtil.wrapText(text, '|', width - 8);
        int height = 8 + rowHeight * lines.length;
        int maxLineWidth = 0;
        for (int index = 0; index < lines.length; index++) {
            int lineWidth;
            if ((lineWidth = GameUtil.font.stringWidth(lines[index])) > maxLineWidth)
                maxLineWidth = lineWidth;
        }
        // Centres the widest line: with width 176 and a widest line of 100, x = 4 + (176 - 108) /
        // 2 = 38, and every line starts at that x.
        int startX = 4 + (width - (maxLineWidth + 8)) / 2;
        g = (image = Image.createImage(width, height)).getGraphics();
        g.setFont(GameUtil.font);
        g.setColor(0);
        // Border layers from the outside in: a black outline, two-colour bevel lines, then an
        // inner rectangle two pixels in, which leaves the interior starting four pixels in.
        g.drawRect(0, 0, width - 1, height - 1);
        g.setColor(9628523);
        g.drawLine(1, 1, width - 2, 1);
        g.drawLine(1, 1, 1, height - 2);
        g.drawLine(3, height - 4, width - 4, height - 4);
        g.drawLine(width - 4, 3, width - 4, height - 4);
        g.setColor(1540106);
        g.drawLine(1, height - 2, width - 2, height - 2);
        g.drawLine(width - 2, 1, width - 2, height - 2);
        g.drawLine(3, 3, width - 4, 3);
        g.drawLine(3, 3, 3, height - 4);
        g.setColor(5227037);
        g.drawRect(2, 2, width - 5, height - 5);
        int interiorHeight;
        if ((interiorHeight = height - 8) > 0) {
            // vertical colour gradient over the interior
            for (int delta = 0; delta < interiorHeight; delta++) {
                // Each channel is interpolated down the rows: red falls from 221 by up to 46,
                // green falls from 239 by up to 29, and blue rises from 8 by up to 30. For
                // example, with 46 interior rows, row 23 gets red 221 - 23 = 198.
                g.setColor(221 + delta * -46 / interiorHeight << 16 | 239 + delta * -29 / interiorHeight << 8 | 8 + delta * 30 / interiorHeight);
                g.drawLine(4, 4 + delta, width - 5, 4 + delta);
            }
        }
        g.setColor(0);
        for (int index = 0; index < lines.length; index++) {
            // MIDP treats anchor 0 as top-left, and the extra pixel places each line one pixel
            // below its row's top.
            g.drawString(lines[index], startX, 4 + index * rowHeight + 1, 0);
        }
        return image;
    }
}
