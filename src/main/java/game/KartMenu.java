/*
 * Drives the menu screens of a racing game and several race overlays as a state machine over the
 * static byte state, which takes the values 0 to 17, or -1 for none. changeState runs the old
 * state's exit step and the new state's entry step in enterOrExitState, where each screen builds
 * its sprites into shared static slots that releaseSprites empties again. Keys reach onKey, then
 * either handleKey or the in-race menus 15 and 16; handlers usually start an exit animation and
 * set goNext or goBack, and paintTitle makes the actual change once that animation ends, after
 * first running the intro through the stage field. onProgress loads the menu actors, onEnter fills
 * a race through spawnPlayer and spawnRacers, and the paint methods draw timers, results and
 * grades. Progress, coins, car stats and bought items sit in static fields that saveState and
 * loadState write and read in one fixed order.
 */
package game;

import QQForum.QQForum_2;

import game.map.Actor;
import game.map.ResourceSet;
import app.resources.Callback;
import app.resources.GameUtil;
import app.resources.SoundPlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * paintTitle hands this object to GameCanvas.startLoading at intro stage 3, and onProgress, marked
 * as an override, does the menu's share of loading when step 50 arrives. Most state is static, and
 * the public static fields such as carIndex, currentLevel and gameMode are read and set through
 * the class name. The per-screen cursors and the shop and upgrade scratch values are instance
 * fields.
 */
public final class KartMenu implements Callback, ProgressListener, GameConstants {

    /**
     * Canvas given to the constructor. changeState, the race start paths and the end of the
     * tutorial all call its switchTo.
     */
    private static GameCanvas gameMain;
    /**
     * Resource set that every menu Actor in this class is built from. enterOrExitState creates it
     * on the first entry to state 0, which paintTitle triggers while stage is still -1. Other
     * states and onProgress build their actors from it, so they rely on state 0 having been
     * entered first.
     */
    public static ResourceSet menuResource = null;
    /**
     * Dialog helper created in the constructor with this object and the canvas; the dialog calls
     * in this class go through MessageDialog's static methods.
     */
    public static MessageDialog dialogs;
    /**
     * Lines of a random text-table entry, wrapped at 156 pixels when a key leaves state 0, and
     * drawn one per 20 pixels by paintHeader.
     */
    public static String[] messages = null;
    /**
     * Current menu state. changeState is the normal way to change it, so that the exit and entry
     * steps run; resumeGame sets it to -1, meaning no menu state is active.
     */
    public static byte state = -1;
    /**
     * State that was active before the last change. States 15 and 16 reset their cursor only when
     * it is -1. State 3 blocks car switching when it is 12 and picks its back target from it, and
     * state 12 returns to it when goBack is set.
     */
    private static byte previousState = -1;
    /**
     * State that state 12 falls back to when it is left while stageCounter is 0. The mode choices
     * of state 7 set it sometimes before and sometimes after changeState, which makes no
     * difference because changeState never reads it.
     */
    public static byte pendingState = -1;
    /**
     * Cursor anchor points for the shop screen, filled in the constructor: the first six are for
     * list rows and the last five for the equipped slots.
     */
    private short[][] buttonPositions;
    /**
     * Actor id of each car's portrait while the car is locked, drawn in state 2's strip and
     * indexed by car; entries 0 and 1 are -1.
     */
    private static short[] lockedPortraitIds = {-1, -1, 62, 63, 64, 66, 65, 61};
    /**
     * Actor id of each car's portrait once the car is unlocked, indexed by car like
     * lockedPortraitIds.
     */
    private static short[] portraitIds = {53, 55, 54, 52, 56, 58, 57, 51};
    /**
     * Story route for the chosen car: state 14 sets 0 for cars 0 and 1 and 1 for cars 2 to 7.
     * Route 0 reads levels from RaceScene.turnOrder, and route 1 reads them from
     * RaceScene.pairTable through RaceScene.slotIndex.
     */
    public static int raceMode = 0;
    /**
     * Car highlighted in state 14, 0 to 7. Moves skip cars whose unlock flag is 0, and onEnter
     * copies the value into carIndex for gameMode 1.
     */
    private static byte menuSelection = 0;
    /**
     * Set once the entry animation of the state 15 or 16 cursor has finished and the cursor has
     * been put on frame 1.
     */
    private boolean itemChosen;
    /**
     * State 8 flag: true once the entry animation has finished and the cursor has moved to the
     * first selectable frame of the current layout. It is reset when the exit animation ends.
     */
    private boolean spriteDone;
    /**
     * Transition requests from handleKey. The key handler starts an exit animation and sets one of
     * these flags; paintTitle waits for the animation to finish, then changes state and clears the
     * flag.
     */
    private boolean goBack;
    private boolean goNext;
    /**
     * Shop focus: false while the cursor is in the list of items for sale, true while it is on the
     * equipped slots.
     */
    private boolean inGrid;
    /**
     * Row of the shop cursor within the visible list: 0 to 5 on a 240-pixel-wide screen, 0 to 3
     * otherwise.
     */
    private int scrollIndex;
    /**
     * Equipped slot under the shop cursor, from 0 up to slotCount - 2. The slots are drawn
     * bottom-up, so a larger value sits higher on screen.
     */
    private int scrollOffset;
    /**
     * Set when state 2 moves to another car. paintTitle then plays the change animation and clears
     * the flag when that finishes or when the new car is locked.
     */
    private boolean redrawPending;
    /**
     * Index of the first shop item shown. scrollIndex + pageIndex is the selected index, both into
     * shopItems and into GameConstants.descriptionTexts.
     */
    private int pageIndex;
    /**
     * Text-table id picked at random between 497 and 519 for the intro messages.
     */
    public static int levelId;
    /**
     * Chooses which pair of sprites paintHeader runs across the screen: 0 uses splash sprites 1
     * and 3, and any other value uses 4 and 5.
     */
    public static int currentTrack;
    /**
     * Story text for state 17, read from the text table on entry and wrapped into pageLines.
     */
    private String pageTitle;
    private String[] pageLines;
    /**
     * Label drawn at the left edge of the story screen, set on entry to state 17.
     */
    private String skipLabel;
    /**
     * Story scroll distance in pixels. It grows by 2 on each paint, and a confirm key pushes it
     * forward.
     */
    private int scrollPos;
    /**
     * Clip data passed to drawTextClipped for the story lines: A on a 240-pixel-wide screen, B
     * otherwise.
     */
    private short[] textColumnA;
    private short[] textColumnB;
    /**
     * Intro actors, built on the first entry to state 0 and released when the intro reaches stage
     * 3.
     */
    private static Actor soundPrompt = null;
    private static Actor titleAnim = null;
    private static Image starImage = null;
    /**
     * Digit strip read by drawTimer and by every drawNumber call here. Digits are 9 by 14 pixels,
     * and the caller picks the source row. onProgress loads it once the 10th actor exists.
     */
    public static Image numbersImage = null;
    private static Image karting30Image = null;
    public static Image coinImage = null;
    private static Image karting27Image = null;
    public static Image numbers1Image = null;
    public static Image energyLineImage = null;
    private static Image energyLine1Image = null;
    /**
     * Image that holds the two 18 by 18 soft-key icons, at source x 0 and 18, drawn in the bottom
     * corners. It is reloaded on every entry to state 0.
     */
    public static Image mainImage = null;
    /**
     * Background for state 17, loaded on entry and dropped by releaseSprites.
     */
    private static Image storyImage = null;
    public static Image menuBackdrop = null;
    /**
     * Sprite slots shared by all menu states. Each entry step fills the slots its state uses, and
     * releaseSprites releases and nulls all of them when any state is left. A slot's meaning
     * therefore depends on the current state: cursorSprite is the volume meter in state 1 and the
     * option list in state 8.
     */
    private static Actor mainSprite = null;
    private static Actor cursorSprite = null;
    private static Actor secondSprite = null;
    private static Actor thirdSprite = null;
    private static Actor fourthSprite = null;
    private static Actor fifthSprite = null;
    private static Actor sixthSprite = null;
    /**
     * Per-car info sprites for state 2, built from levelSpriteIds on entry and released together
     * with the other slots.
     */
    private static Actor[] levelSprites = new Actor[8];
    public static Actor pageSprite = null;
    /**
     * Intro header actors, created in paintTitle when introTimer reaches 4 * framesPerSecond and
     * drawn by paintHeader.
     */
    private static Actor splashSprite1 = null;
    private static Actor splashSprite2 = null;
    private static Actor splashSprite3 = null;
    private static Actor splashSprite4 = null;
    private static Actor splashSprite5 = null;
    private static Actor splashSprite6 = null;
    private static Actor modeSprite = null;
    /**
     * raceSprite through shopArrowSprite are built in onProgress and are not touched by
     * releaseSprites, so they stay loaded across every menu state change.
     */
    public static Actor raceSprite = null;
    public static Actor trackSprite = null;
    private static Actor resultSprite = null;
    public static Actor timerSprite = null;
    public static Actor countdownSprite = null;
    public static Actor rankSprite = null;
    public static Actor rewardSprite = null;
    public static Actor startSprite = null;
    public static Actor finishSprite = null;
    private static Actor gearSprite = null;
    private static Actor helpSprite = null;
    private static Actor helpFrameSprite = null;
    private static Actor shopSprite = null;
    private static Actor shopItemSprite = null;
    private static Actor shopArrowSprite = null;
    private static Actor extraSprite = null;
    /**
     * Car portraits for state 2's strip, indexed by car. The On array is built from portraitIds
     * and the Off array from lockedPortraitIds.
     */
    private static Actor[] carSpritesOn = new Actor[8];
    private static Actor[] carSpritesOff = new Actor[8];
    /**
     * Shop slot indicator. Its frame is kept at slotCount - 1, both after loading and after buying
     * a slot.
     */
    public static Actor carSelect = null;
    public static Actor carSelectB = null;
    public static Actor carSelectC = null;
    public static Actor carSelectD = null;
    public static Actor carSelectE = null;
    /**
     * Actors built in onProgress step 50; itemCount counts them to decide when each image is
     * loaded.
     */
    private Vector itemList;
    private int itemCount;
    /**
     * Reset to 0 by every changeState. onKey raises it in states 6 to 12 and lowers it in other
     * states, and keys 4 and 5 reset it. drawFrame repaints its outer border only while the value
     * is at most 1.
     */
    public static int menuTimer = 0;
    /**
     * State 16's option cursor, 0 to 3, shown as frame levelCursor + 1.
     */
    private int levelCursor;
    /**
     * State 15's option cursor, 0 to 4, shown as frame cupCursor + 1.
     */
    private int cupCursor;
    /**
     * X of the marquee text in states 7 and 13. It is reset when the selection changes, so the new
     * text enters from the right.
     */
    private int textX;
    /**
     * Countdown for the star in state 14: -1 when idle. Keys in state 14 are ignored while it is 0
     * or more.
     */
    public static int splashCounter = -1;
    /**
     * Intro phase: -1 before the first paint, 2 while the title animation plays, 3 for one frame
     * to start loading, 0 while paintHeader runs, and 1 when the intro is over. onKey ignores keys
     * unless stage is 1 or state is 0.
     */
    private static int stage = -1;
    public static boolean rankingDone = false;
    /**
     * Set by paintHeader when the intro has ended; the next onKey consumes it and starts the menu
     * music.
     */
    private static boolean introFinished = false;
    public static boolean gameOver = false;
    /**
     * Shift of state 2's car strip in cells, 0 or negative. Car i is drawn in cell i +
     * scrollOffsetX.
     */
    private int scrollOffsetX;
    public static final int[] levelSpriteIds = {39, 42, 35, 37, 40, 41, 38, 36};
    /**
     * Stat being upgraded in state 3, 0 to 3, or -1 when none is selected.
     */
    private int selectedSlot;
    /**
     * True while state 3 edits stats; keys then move between stats and buy steps instead of
     * switching cars.
     */
    private boolean upgradeMode;
    /**
     * Pending increments for the four stats, in steps of 5. They are added to levelStats only on
     * confirm.
     */
    private int[] slotUpgrades;
    /**
     * Coins owed for the pending increments, taken from coins on confirm and discarded on back.
     */
    private int spendTotal;
    /**
     * Palette pairs for drawFrame, indexed by colorIndex.
     */
    private static final int[] frameColorDark = {0, 0};
    private static final int[] highlightColors = {7302835, 9628523};
    private static final int[] shadowColors = {4144752, 1540106};
    private static final int[] fillColors = {5197452, 5227037};
    private static final int[] innerFills = {3026257, 13035271};
    /**
     * Palette used by drawFrame, 0 or 1; some mode choices and the tutorial set it to 1.
     */
    public static int colorIndex = 0;
    /**
     * Cup chosen in state 9, 0 to 2. stageCounter is the race within the cup, and the level is
     * GameConstants.pairLinks[trackIndex][stageCounter].
     */
    public static int trackIndex = 0;
    /**
     * Currency spent in the shop and on stat upgrades and refunded on sales. It is saved.
     */
    static int coins = 0;
    /**
     * Item slot count plus one: slotCount - 1 items can be held. It comes from slotLimit + 1 at
     * load and runs from 3 up to 6.
     */
    private static int slotCount = 3;
    /**
     * Actors offered in state 13, ids 35 upward. The ninth, id 43, is present only while more
     * slots can be bought.
     */
    private Vector shopItems;
    /**
     * Grid slot of the next opponent, cycling 0 to 4. It also picks the opponent's skill range,
     * and reset sets it back to 0.
     */
    private static int racerIndex = 0;
    /**
     * Page shown in state 11, 0 or 1, used as mainSprite's frame.
     */
    private int pageChoice;
    /**
     * True while the slot item is still for sale, giving 9 shop items; false once every slot has
     * been bought.
     */
    private boolean slotLimitFlag;
    /**
     * Actors for the bought items, at most slotCount - 1 of them. Their ids are mirrored in
     * equippedIds and savedEquipIds.
     */
    private static Vector equippedItems = new Vector();
    public static int carIndex = 0;
    /**
     * Car ids and AI chances of the opponents stored by the first race of a cup; later races of
     * the same cup reuse them by position.
     */
    private static int[] opponentIds = new int[5];
    private static int[] opponentSkills = new int[5];
    /**
     * Grade 1 to 4 computed by the result screens and drawn by drawGrade.
     */
    private int resultRank;
    /**
     * Image for the showAbout screen, loaded on first use and then kept.
     */
    private Image lastImage;
    /**
     * When set, paintTitle draws only the end screen.
     */
    public static boolean showAbout = false;
    public static int stageCounter = 0;
    /**
     * Mode chosen in state 7: -1 until then, and afterwards 0 to 4. It decides how onEnter fills a
     * race and where the menus lead.
     */
    public static int gameMode = -1;
    /**
     * X of the header sprites in paintHeader, moved 3 pixels per frame from -10.
     */
    public static int textOffsetX = -10;
    /**
     * Index of the level being raced, used to look up the per-level tables.
     */
    public static int currentLevel = -1;
    /**
     * Cursor of state 6. GameConstants.rankOrder maps it to an action, and shopSprite shows frame
     * shopPage + 1.
     */
    private static int shopPage = 0;
    /**
     * Cursor of state 7. GameConstants.indices maps it to a mode choice, and shopItemSprite shows
     * frame modeMenuIndex + 1.
     */
    private static int modeMenuIndex = 0;
    private static int spareIndex = 0;
    public static boolean clearTimerActive = false;
    public static boolean timerRunning = true;
    /**
     * Race clock fields. paintSplash adds a level-specific number of seconds to elapsedMs and sets
     * lapStart. The in-race menus add each pause span, now minus pauseStart, to pauseTotal when
     * play resumes. reset zeroes all of them.
     */
    public static long elapsedMs = 0L;
    public static boolean timerVisible = false;
    /**
     * Time drawn by the timer HUD while no lap time is flashing. It starts at 10000 and reset sets
     * it to 0.
     */
    public static long bestTime = 10000L;
    public static long pauseTotal = 0L;
    public static long pauseStart;
    private static long pauseTick;
    public static long lapStart;
    /**
     * Lap times in milliseconds. paintResults sums the first three and draws all four, and the HUD
     * flashes the entry at lapIndex.
     */
    public static long[] lapTimes = new long[4];
    /**
     * Lap entry flashed by the HUD, wrapping from 2 back to 0.
     */
    public static int lapIndex = 0;
    /**
     * Frames per second for this frame delay. A delay of 80 gives 12. Timers here count in frames,
     * as multiples of it.
     */
    private static int framesPerSecond = 1000 / (int) GameCanvas.frameDelay;
    /**
     * Lap flash countdown in frames: below 0 means no flash is running. It counts down while above
     * 0, and at 0 it moves lapIndex on and drops to -1.
     */
    public static int lapFlashTimer = -1;
    /**
     * One flag per record slot. When a flag is set, paintResults draws that slot with numbersImage
     * row 0 instead of row 14.
     */
    public static boolean[] lapDone = {false, false};
    /**
     * Counters that reset zeroes except in gameMode 2, so they add up over the races of a cup.
     * paintRewards compares starCount with spawnPoints[level][1].
     */
    static int boxCount = 0;
    static int starCount = 0;
    /**
     * Panel shown by paintRewards: 0 is the time panel, 1 the second panel, and -1, set by reset,
     * shows neither.
     */
    public static int resultState = -1;
    public static boolean awardsCounting = false;
    public static boolean awardsCounted = false;
    public static int revealTicks = 0;
    public static int starBonus = 0;
    public static int boxBonus = 0;
    public static int placeBonus = 0;
    public static boolean alertFlag = false;
    public static boolean duelActive = false;
    public static boolean cupInProgress = false;
    static int[] placeBonusTable = {600, 300, 150, 120, 60, 0};
    /**
     * Current tutorial step, 0 to 11; updateTutorial makes each step wait for its own action.
     */
    public static int tutorialStep = 0;
    /**
     * Countdown of updateTutorial calls before the next message appears; -1 while it waits for the
     * player.
     */
    private static int tutorialDelay = -1;
    /**
     * Cleared when the start dialog opens in gameMode 0, and set again when the tutorial reaches
     * step 3 or when reset runs.
     */
    public static boolean inputReady = true;
    /**
     * Current stats of each car: eight rows of four values. Upgrades in state 3 raise them in
     * steps of 5, and they are saved. paintTracks draws each value as a bar exactly that many
     * pixels wide.
     */
    public static short[][] levelStats = {{50, 20, 15, 20}, {35, 5, 30, 55}, {20, 20, 40, 25}, {10, 20, 50, 15},
            {45, 25, 5, 15}, {5, 15, 25, 40}, {15, 40, 25, 10}, {20, 50, 15, 5}};
    /**
     * Upper bound for each entry of levelStats; state 3 refuses another step once a value has
     * reached it.
     */
    public static short[][] levelStatsMax = {{100, 55, 50, 65}, {85, 15, 75, 100}, {55, 60, 85, 65}, {30, 65, 100, 35},
            {90, 70, 20, 40}, {20, 45, 80, 85}, {50, 80, 70, 30}, {75, 100, 45, 20}};
    /**
     * Becomes true, and is saved, the first time option 0 of state 6 is chosen.
     */
    private static boolean saveValid = false;
    private static short[] unlockFlags = {0, 0, 0, 0, 0};
    /**
     * Saved flags. Entries 2 and 3 choose which of three option layouts state 8 uses.
     */
    public static short[] clearFlags = {1, 1, 0, 0};
    /**
     * Saved form of slotCount - 1. The default 2 means two item slots, and 5 means every slot has
     * been bought.
     */
    private static short slotLimit = 2;
    /**
     * Ids of the bought items by slot, with 0 for an empty slot. onProgress rebuilds equippedItems
     * from the non-zero entries of equippedIds.
     */
    private static short[] savedEquipIds = {0, 0, 0, 0, 0};
    public static short[] equippedIds = {0, 0, 0, 0, 0};
    /**
     * Per car: entry 0 is the unlock flag, entry 1 the story progress used to index the route
     * tables, and entry 2 a flag that puts a star beside the car in state 14.
     */
    public static short[][] unlockedLevels = new short[8][3];
    /**
     * Lines of the about text and the first line shown in state 5.
     */
    private String[] aboutLines;
    private int aboutScroll;
    /**
     * Sound level 0 to 5, used as an index into GameConstants.thresholds; 0 keeps music from being
     * started.
     */
    public static int volumeLevel = 0;
    private static int spareCounter = 0;
    /**
     * Intro countdown in paint calls. It starts at 6 seconds' worth of frames, for example 72 when
     * framesPerSecond is 12.
     */
    private static int introTimer = 6 * framesPerSecond;
    /**
     * When set, spawnPlayer gives the player racer an energy budget. It is saved with the other
     * settings.
     */
    public static boolean hardMode = false;
    /**
     * Gates the extra speed layouts in state 8, the cups after the first in state 9, and the shop
     * and upgrade entries of state 12. It is saved.
     */
    private static boolean activated = true;
    private static boolean activationFlag = false;
    private static short[] activationCodes = {0, 0};
    private static short[] activationState = {0, 0};

    /**
     * Sets up the per-instance cursors and scratch values, keeps the canvas, creates the dialog
     * helper and resets GameCanvas.soundIndex to 0. Actors are loaded later, in onProgress.
     */
    public KartMenu(GameCanvas canvas) {
        // Rows 0 to 5 are list positions at x 80, 32 pixels apart. Rows 6 to 10 are equipped slots
        // at x 222, rising 35 pixels from y 300. paintTitle reads row scrollIndex or row 6 +
        // scrollOffset.
        buttonPositions = new short[][]{{80, 70}, {80, 102}, {80, 134}, {80, 166}, {80, 198}, {80, 230}, {222, 300},
                {222, 265}, {222, 230}, {222, 195}, {222, 160}};
        itemChosen = false;
        spriteDone = false;
        goBack = false;
        goNext = false;
        inGrid = false;
        scrollIndex = 0;
        scrollOffset = 0;
        redrawPending = false;
        pageIndex = 0;
        pageTitle = null;
        pageLines = null;
        skipLabel = null;
        scrollPos = 0;
        // Clip data for the two screen widths, passed to drawTextClipped in state 17.
        textColumnA = new short[]{30, 110, 180, 256};
        textColumnB = new short[]{30, 81, 180, 150};
        itemList = new Vector();
        itemCount = 0;
        // The marquee starts just past the right edge.
        textX = GameUtil.width;
        scrollOffsetX = 0;
        selectedSlot = -1;
        upgradeMode = false;
        slotUpgrades = new int[]{0, 0, 0, 0};
        spendTotal = 0;
        shopItems = new Vector();
        pageChoice = 0;
        // Assumes the slot item is for sale until onProgress finds that every slot has already
        // been bought.
        slotLimitFlag = true;
        resultRank = 0;
        lastImage = null;
        gameMain = canvas;
        dialogs = new MessageDialog(this, gameMain);
        GameCanvas.soundIndex = 0;
    }

    /**
     * Only step 50 does work. It builds the menu actors, loads the images the menus and HUD need,
     * unlocks cars 0 and 1, fills the shop list and rebuilds the equipped items from the saved
     * ids. Step 25 and every other step return without doing anything.
     */
    @Override
    public final void onProgress(int step) {
        switch (step) {
            case 25:
                return;
            case 50: {
                // Skips 16 of the ids 0 to 78; the other two listed values, 79 and 80, lie outside
                // the loop. 79 - 16 = 63 actors are built.
                for (int index = 0; index < 79; index++) {
                    if (index != 26 && index != 8 && index != 30 && index != 29 && index != 31 && index != 75
                            && index != 76 && index != 74 && index != 73 && index != 71 && index != 79 && index != 72
                            && index != 49 && index != 77 && index != 70 && index != 50 && index != 78 && index != 80) {
                        Actor actor = new Actor(menuResource, (short) index);
                        itemList.addElement(actor);
                        itemCount++;
                        // Images are loaded as the count passes 10, 20, 30, 40, 50 and 60, which
                        // spreads the loads over the loop; with 63 actors every milestone is
                        // reached.
                        if (itemCount == 10) {
                            numbersImage = GameUtil.loadImage("m_numbers", GameCanvas.resources);
                            starImage = GameUtil.loadImage("xingxing", GameCanvas.resources);
                        } else if (itemCount == 20) {
                            karting30Image = GameUtil.loadImage("m_karting_30", GameCanvas.resources);
                        } else if (itemCount == 30) {
                            coinImage = GameUtil.loadImage("xiaodian", GameCanvas.resources);
                        } else if (itemCount == 40) {
                            GameUtil.loadImage("m_karting_51", GameCanvas.resources);
                        } else if (itemCount == 50) {
                            energyLineImage = GameUtil.loadImage("m_eneryline0", GameCanvas.resources);
                        } else if (itemCount == 60) {
                            numbers1Image = GameUtil.loadImage("m_numbers1", GameCanvas.resources);
                            menuBackdrop = GameUtil.loadImage("gmenu", GameCanvas.resources);
                        }
                    }
                }
                // Cars 0 and 1 are unlocked on every load, whatever the save held.
                unlockedLevels[0][0] = 1;
                unlockedLevels[1][0] = 1;
                new Actor(menuResource, (short) 68);
                // The race and HUD actors from here on are kept for the whole run; releaseSprites
                // does not touch them.
                raceSprite = new Actor(menuResource, (short) 27);
                raceSprite.setVisible(false);
                carSelect = new Actor(menuResource, (short) 14);
                carSelect.setFrame(2);
                carSelectB = new Actor(menuResource, (short) 14);
                carSelectB.setFrame(6);
                carSelectC = new Actor(menuResource, (short) 14);
                carSelectD = new Actor(menuResource, (short) 15);
                carSelectE = new Actor(menuResource, (short) 14);
                carSelectE.setFrame(7);
                new Actor(menuResource, (short) 17);
                trackSprite = new Actor(menuResource, (short) 69);
                resultSprite = new Actor(menuResource, (short) 32);
                pageSprite = new Actor(menuResource, (short) 24);
                rankSprite = new Actor(menuResource, (short) 33);
                timerSprite = new Actor(menuResource, (short) 44);
                countdownSprite = new Actor(menuResource, (short) 67);
                rewardSprite = new Actor(menuResource, (short) 46);
                startSprite = new Actor(menuResource, (short) 47);
                startSprite.setFrame(4);
                finishSprite = new Actor(menuResource, (short) 47);
                finishSprite.setFrame(3);
                gearSprite = new Actor(menuResource, (short) 48);
                helpSprite = new Actor(menuResource, (short) 72);
                helpFrameSprite = new Actor(menuResource, (short) 50);
                shopSprite = new Actor(menuResource, (short) 70);
                shopSprite.setFrame(1);
                shopItemSprite = new Actor(menuResource, (short) 71);
                shopItemSprite.setFrame(1);
                new Actor(menuResource, (short) 23);
                shopArrowSprite = new Actor(menuResource, (short) 23);
                shopArrowSprite.setFrame(2);
                int shopCount;
                // once all item slots are bought the slot upgrade is no longer offered
                if (slotLimit == 5) {
                    shopCount = 8;
                    slotLimitFlag = false;
                } else {
                    shopCount = 9;
                }
                // Shop items are actors 35 to 42, plus 43 when shopCount is 9. priceOf keys its
                // prices on these ids.
                for (int i = 0; i < shopCount; i++) {
                    Actor item = new Actor(menuResource, (short) (i + 35));
                    shopItems.addElement(item);
                }
                // slotLimit holds slotCount - 1, so the default 2 gives 3 here and room for two
                // items.
                slotCount = slotLimit + 1;
                carSelect.setFrame(slotCount - 1);
                // Rebuilds the equipped list from the saved ids, skipping zero entries because
                // they are empty slots.
                for (int i = 0; i < equippedIds.length; i++) {
                    if (equippedIds[i] != 0) {
                        Actor item = new Actor(menuResource, equippedIds[i]);
                        equippedItems.addElement(item);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Moves to nextState through the exit step of the old state and the entry step of the new one,
     * recording previousState and restarting menuTimer. Asking for the current state does nothing,
     * so its sprites are not rebuilt.
     */
    public final void changeState(byte nextState) {
        if (nextState != state) {
            // States 15 and 16, and states 1 and 4 that they open, keep the current screen. Every
            // other target calls switchTo(0) first.
            if (nextState != 15 && nextState != 16 && nextState != 1 && nextState != 4) {
                gameMain.switchTo(0);
            }
            // Exit runs before the state changes, so releaseSprites empties the shared slots
            // before the entry step fills them again.
            enterOrExitState(state, false);
            previousState = state;
            state = nextState;
            enterOrExitState(state, true);
            menuTimer = 0;
        }
    }

    /**
     * Runs the entry step (entering true) or the exit step of one state. Entry builds the sprites
     * and images the state draws, in the shared slots. Exit calls releaseSprites, which empties
     * every slot whatever state used them. Values with no case do nothing.
     */
    private void enterOrExitState(int which, boolean entering) {
        switch (which) {
            case 0:
                if (entering) {
                    // Built only once and never released here, so a later entry to state 0 reuses
                    // it.
                    if (menuResource == null) {
                        menuResource = new ResourceSet("menu.bin", false);
                    }
                    if (soundPrompt == null) {
                        soundPrompt = new Actor(menuResource, (short) 73);
                    }
                    if (titleAnim == null) {
                        titleAnim = new Actor(menuResource, (short) 74);
                    }
                    // Reloaded on every entry to state 0; the other states draw their soft-key
                    // icons from it.
                    mainImage = GameUtil.loadImage("m_main_5", GameCanvas.resources);
                    GameUtil.loadImage("sound", GameCanvas.resources);
                    break;
                }
                releaseSprites();
                break;
            case 1:
                if (entering) {
                    mainSprite = new Actor(menuResource, (short) 29);
                    mainSprite.setFrame(0);
                    cursorSprite = new Actor(menuResource, (short) 28);
                    // The cursor frame shows the volume, 0 to 5. Outside a race with no sound
                    // loaded it shows 0 instead of the stored level.
                    if (SoundPlayer.currentSound == null) {
                        if (GameCanvas.currentState != 2) {
                            cursorSprite.setFrame(0);
                            return;
                        }
                        cursorSprite.setFrame(volumeLevel);
                        return;
                    }
                    cursorSprite.setFrame(volumeLevel);
                    return;
                }
                releaseSprites();
                return;
            case 2:
                if (entering) {
                    mainSprite = new Actor(menuResource, (short) 8);
                    mainSprite.setFrame(0);
                    cursorSprite = new Actor(menuResource, (short) 4);
                    cursorSprite.setFrame(0);
                    secondSprite = new Actor(menuResource, (short) 4);
                    secondSprite.setFrame(3);
                    thirdSprite = new Actor(menuResource, (short) 23);
                    thirdSprite.setFrame(0);
                    fourthSprite = new Actor(menuResource, (short) 4);
                    fourthSprite.setFrame(4);
                    fifthSprite = new Actor(menuResource, (short) 4);
                    fifthSprite.setFrame(5);
                    sixthSprite = new Actor(menuResource, (short) 4);
                    sixthSprite.setFrame(6);
                    modeSprite = new Actor(menuResource, (short) 11);
                    modeSprite.setFrame(0);
                    // Builds the info sprite and both portraits for all 8 cars; paintTitle picks
                    // the on or off portrait from each car's unlock flag.
                    for (int i = 0; i < 8; i++) {
                        levelSprites[i] = new Actor(menuResource, (short) levelSpriteIds[i]);
                        carSpritesOn[i] = new Actor(menuResource, portraitIds[i]);
                        carSpritesOff[i] = new Actor(menuResource, lockedPortraitIds[i]);
                    }
                    return;
                }
                releaseSprites();
                return;
            case 3:
                if (entering) {
                    mainSprite = new Actor(menuResource, (short) 8);
                    mainSprite.setFrame(0);
                    cursorSprite = new Actor(menuResource, (short) 5);
                    cursorSprite.setFrame(1);
                    secondSprite = new Actor(menuResource, (short) 5);
                    secondSprite.setFrame(4);
                    thirdSprite = new Actor(menuResource, (short) 5);
                    thirdSprite.setFrame(2);
                    // Car preview whose frame is the car index; keys 1 and 3 in handleKey change
                    // both.
                    fifthSprite = new Actor(menuResource, (short) 23);
                    fifthSprite.setFrame(carIndex);
                    sixthSprite = new Actor(menuResource, (short) 13);
                    sixthSprite.setFrame(0);
                    // Bar image used by drawProgressBar; state 3 is the only state that loads it.
                    energyLine1Image = GameUtil.loadImage("m_eneryline1", GameCanvas.resources);
                    return;
                }
                releaseSprites();
                return;
            case 4:
                if (entering) {
                    mainSprite = new Actor(menuResource, (short) 30);
                    secondSprite = new Actor(menuResource, (short) 34);
                    secondSprite.setFrame(2);
                    thirdSprite = new Actor(menuResource, (short) 34);
                    thirdSprite.setFrame(3);
                    return;
                }
                releaseSprites();
                return;
            case 5:
                if (entering) {
                    mainSprite = new Actor(menuResource, (short) 75);
                    mainSprite.setFrame(0);
                    // The about text is split at each '|' into lines that paintTitle draws 20
                    // pixels apart; handleKey limits scrolling by the number of lines.
                    aboutLines = GameUtil.split("喜羊羊卡丁车| 版本1.0|© KARTSOFT||开发商:|株式会社示例||客服电话:|010-00000000-000||客服邮箱:|service@kartsoft.example|感谢您的支持！||本软件使用 DynaFont 。|DynaFont是 DynaComware|Taiwan Inc.的注册商标。",
                            '|');
                    secondSprite = new Actor(menuResource, (short) 34);
                    secondSprite.setFrame(0);
                    thirdSprite = new Actor(menuResource, (short) 34);
                    thirdSprite.setFrame(1);
                    return;
                }
                releaseSprites();
                return;
            // State 6 builds nothing; on exit it falls through to the releaseSprites call after
            // the switch.
            case 6:
                break;
            case 7:
                if (entering) {
                    // The mode menu restarts on car 0 with the car strip unshifted.
                    carIndex = 0;
                    scrollOffsetX = 0;
                    return;
                }
                releaseSprites();
                return;
            case 8:
                if (entering) {
                    mainSprite = new Actor(menuResource, (short) 8);
                    mainSprite.setFrame(0);
                    cursorSprite = new Actor(menuResource, (short) 7);
                    // The entry frame depends on the saved clear flags: 11 when entry 2 is 0,
                    // otherwise 0 when entry 3 is 1, otherwise 6. paintTitle case 8 picks its
                    // layout in the same order.
                    if (clearFlags[2] == 0) {
                        cursorSprite.setFrame(11);
                        return;
                    }
                    if (clearFlags[3] == 1) {
                        cursorSprite.setFrame(0);
                        return;
                    }
                    if (clearFlags[2] == 1) {
                        cursorSprite.setFrame(6);
                        return;
                    }
                    return;
                }
                releaseSprites();
                return;
            case 9:
                if (entering) {
                    mainSprite = new Actor(menuResource, (short) 8);
                    mainSprite.setFrame(0);
                    cursorSprite = new Actor(menuResource, (short) 6);
                    cursorSprite.setFrame(0);
                    secondSprite = new Actor(menuResource, 2);
                    secondSprite.setFrame(0);
                    thirdSprite = new Actor(menuResource, 0);
                    thirdSprite.setFrame(0);
                    fourthSprite = new Actor(menuResource, 1);
                    fourthSprite.setFrame(0);
                    // Here fifthSprite is drawn by drawLevelIcon, and the second, third and fourth
                    // slots by drawMedal.
                    fifthSprite = new Actor(menuResource, (short) 48);
                    return;
                }
                releaseSprites();
                return;
            case 10:
                if (entering) {
                    mainSprite = new Actor(menuResource, (short) 8);
                    mainSprite.setFrame(0);
                    cursorSprite = new Actor(menuResource, (short) 45);
                    cursorSprite.setFrame(3);
                    return;
                }
                releaseSprites();
                return;
            case 11:
                if (entering) {
                    mainSprite = new Actor(menuResource, (short) 80);
                    return;
                }
                releaseSprites();
                return;
            case 12:
                if (entering) {
                    mainSprite = new Actor(menuResource, (short) 26);
                    mainSprite.setFrame(3);
                    cursorSprite = new Actor(menuResource, (short) 17);
                    cursorSprite.setFrame(0);
                    return;
                }
                releaseSprites();
                return;
            case 13:
                if (entering) {
                    mainSprite = new Actor(menuResource, (short) 8);
                    mainSprite.setFrame(0);
                    cursorSprite = new Actor(menuResource, (short) 18);
                    cursorSprite.setFrame(1);
                    secondSprite = new Actor(menuResource, (short) 18);
                    secondSprite.setFrame(7);
                    thirdSprite = new Actor(menuResource, (short) 34);
                    thirdSprite.setFrame(0);
                    fourthSprite = new Actor(menuResource, (short) 34);
                    fourthSprite.setFrame(1);
                    fifthSprite = new Actor(menuResource, (short) 19);
                    fifthSprite.setFrame(0);
                    return;
                }
                releaseSprites();
                return;
            case 14:
                if (entering) {
                    mainSprite = new Actor(menuResource, (short) 31);
                    mainSprite.setFrame(0);
                    // Three-column car list image for state 14, dropped again by releaseSprites.
                    karting27Image = GameUtil.loadImage("m_karting_27", GameCanvas.resources);
                    return;
                }
                releaseSprites();
                return;
            case 15:
                if (entering) {
                    cursorSprite = new Actor(menuResource, (short) 12);
                    // The cursor restarts at the first option only when the previous state was -1,
                    // which resumeGame leaves behind. Coming back from state 1 or 4 keeps the old
                    // choice, so option 3 reopens on frame 4.
                    if (previousState == -1) {
                        cupCursor = 0;
                    }
                    cursorSprite.setFrame(cupCursor + 1);
                    // Sound stops while this menu is open; the resume paths in onKey start the
                    // track again.
                    SoundPlayer.stop();
                    return;
                }
                releaseSprites();
                return;
            case 16:
                if (entering) {
                    cursorSprite = new Actor(menuResource, (short) 20);
                    if (previousState == -1) {
                        levelCursor = 0;
                    }
                    cursorSprite.setFrame(levelCursor + 1);
                    SoundPlayer.stop();
                    return;
                }
                releaseSprites();
                return;
            case 17:
                if (entering) {
                    scrollPos = 0;
                    storyImage = GameUtil.loadImage("story", GameCanvas.resources);
                    // Story text id is 490 for cars 0 and 1 and 489 + carIndex for later cars, so
                    // car 3 reads 492.
                    pageTitle = menuResource.textTable.getText(490 + (carIndex == 0 ? 0 : carIndex - 1), false);
                    // Wrapped to 180 pixels on a 240-pixel-wide screen and to 125 otherwise.
                    pageLines = GameUtil.wrapText(pageTitle, '|', GameUtil.width == 240 ? 180 : 125);
                    skipLabel = "跳过";
                    return;
                }
                releaseSprites();
                return;
            default:
                return;
        }
        // Reached after cases 0 and 6 break out of the switch; on exit it releases the slots.
        if (!entering) {
            releaseSprites();
            return;
        }
    }

    /**
     * Releases and nulls every shared sprite slot and the per-car arrays, and drops state 17's
     * text and images, whichever state used them. Each slot is null-checked, so a call with slots
     * already empty has no further effect.
     */
    private void releaseSprites() {
        if (mainSprite != null) {
            mainSprite.release();
            mainSprite = null;
        }
        if (cursorSprite != null) {
            cursorSprite.release();
            cursorSprite = null;
        }
        if (secondSprite != null) {
            secondSprite.release();
            secondSprite = null;
        }
        if (thirdSprite != null) {
            thirdSprite.release();
            thirdSprite = null;
        }
        if (fourthSprite != null) {
            fourthSprite.release();
            fourthSprite = null;
        }
        if (fifthSprite != null) {
            fifthSprite.release();
            fifthSprite = null;
        }
        if (sixthSprite != null) {
            sixthSprite.release();
            sixthSprite = null;
        }
        for (int i = 0; i < 8; i++) {
            if (levelSprites[i] != null) {
                levelSprites[i].release();
            }
            levelSprites[i] = null;
        }
        if (modeSprite != null) {
            modeSprite.release();
            modeSprite = null;
        }
        if (carSpritesOn != null) {
            for (int i = 0; i < 8; i++) {
                if (carSpritesOn[i] != null) {
                    carSpritesOn[i].release();
                    carSpritesOn[i] = null;
                }
            }
        }
        if (carSpritesOff != null) {
            for (int i = 0; i < 8; i++) {
                if (carSpritesOff[i] != null) {
                    carSpritesOff[i].release();
                    carSpritesOff[i] = null;
                }
            }
        }
        pageTitle = null;
        pageLines = null;
        karting27Image = null;
        storyImage = null;
    }

    /**
     * Plays trackSprite at the screen centre. Once it reports finished, the race clock starts:
     * elapsedMs gains spawnPoints[currentLevel][2] seconds, lapStart takes the current time and
     * the timer is shown. gameMode 0 then clears inputReady and opens the message dialog; gameMode
     * 1 sets duelActive and a popup text naming the place the player needs, taken from
     * RaceScene.gearOrder.
     */
    public static void paintSplash(Graphics g) {
        trackSprite.setPlaying(true);
        trackSprite.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
        if (trackSprite.isFinished()) {
            // A table value of 30 adds 30000 ms.
            elapsedMs += (long) (GameConstants.spawnPoints[currentLevel][2] * 1000);
            lapStart = System.currentTimeMillis();
            timerVisible = true;
            clearTimerActive = true;
            if (gameMode == 0) {
                inputReady = false;
                MessageDialog.open();
            }
            if (gameMode == 1) {
                duelActive = true;
                // Route 0 indexes gearOrder by the car's progress, and route 1 by progress * 3 +
                // 2, so progress 1 reads entry 5.
                if (raceMode == 0) {
                    Stage.popupText = "要获得第" + RaceScene.gearOrder[unlockedLevels[carIndex][1]] + "名才能过关！";
                    return;
                }
                Stage.popupText = "要获得第" + RaceScene.gearOrder[unlockedLevels[carIndex][1] * 3 + 2] + "名才能过关！";
            }
        }
    }

    /**
     * Draws the intro header: the wrapped messages at the top, two sprites running left to right
     * with splashSprite2 drawn after each, and splashSprite6 at a fixed spot. Each call moves the
     * group 3 pixels; once loading has reached 100 and the group is past x 250, the intro ends.
     */
    public static void paintHeader(Graphics g) {
        if (splashSprite1.mode == 3) {
            splashSprite1.setMode(0);
        } else {
            splashSprite1.setPlaying(true);
        }
        if (splashSprite5.mode == 3) {
            splashSprite5.setMode(0);
        } else {
            splashSprite5.setPlaying(true);
        }
        if (splashSprite4.mode == 3) {
            splashSprite4.setMode(0);
        } else {
            splashSprite4.setPlaying(true);
        }
        if (splashSprite3.mode == 3) {
            splashSprite3.setMode(0);
        } else {
            splashSprite3.setPlaying(true);
        }
        if (splashSprite2.mode == 3) {
            splashSprite2.setMode(0);
        } else {
            splashSprite2.setPlaying(true);
        }
        // Every line is centred with the width of the first line, so all lines share one left
        // edge. Lines are 20 pixels apart, starting at y 20 on a 240-pixel-wide screen and at y 10
        // otherwise.
        for (int i = 0; i < messages.length; i++) {
            GameUtil.drawText(g, messages[i], (GameUtil.width - GameUtil.font.stringWidth(messages[0])) / 2,
                    (GameUtil.width == 240 ? 20 : 10) + i * 20, 16777215, 0);
        }
        if (currentTrack == 0) {
            splashSprite1.paint(g, textOffsetX, GameUtil.height / 2 + 30, null);
            splashSprite2.paint(g, textOffsetX - 20, GameUtil.height / 2 + 25, null);
            splashSprite3.paint(g, textOffsetX - 60, GameUtil.height / 2 + 30, null);
            splashSprite2.paint(g, textOffsetX - 80, GameUtil.height / 2 + 25, null);
        } else {
            splashSprite4.paint(g, textOffsetX, GameUtil.height / 2 + 30, null);
            splashSprite2.paint(g, textOffsetX - 20, GameUtil.height / 2 + 25, null);
            splashSprite5.paint(g, textOffsetX - 60, GameUtil.height / 2 + 30, null);
            splashSprite2.paint(g, textOffsetX - 80, GameUtil.height / 2 + 25, null);
        }
        splashSprite6.paint(g, GameUtil.width == 240 ? 170 : 110, GameUtil.width == 240 ? 280 : 180, null);
        splashSprite6.setPlaying(true);
        // From the reset value -10 the group passes 250 after 87 calls: -10 + 3 * 87 = 251.
        textOffsetX += 3;
        if (GameCanvas.loadProgress >= 100 && textOffsetX > 250) {
            // In a race (currentState 2) the header sets rankingDone and gameOver instead.
            // Otherwise stage 1 ends the intro, and the next onKey starts the menu music.
            if (GameCanvas.currentState == 2) {
                rankingDone = true;
                gameOver = true;
                return;
            }
            stage = 1;
            textOffsetX = 60;
            introFinished = true;
        }
    }

    /**
     * Drops all pending stat increments; callers reset spendTotal separately where they need to.
     */
    private void clearScores() {
        for (int i = 0; i < slotUpgrades.length; i++) {
            slotUpgrades[i] = 0;
        }
    }

    /**
     * Draws one bar from energyLine1Image: a 4-pixel left cap from source row 0, then segments
     * 11-pixel pieces from source row row, then one piece for what is left of length, then a
     * 4-pixel right cap drawn with transform 2. The bar spans length + 8 pixels. With length 42
     * and 3 segments, the caps go at x and x + 46, the pieces at x + 4, 15 and 26, and a 9-pixel
     * rest at x + 37.
     */
    private static void drawProgressBar(Graphics g, int x, int y, int length, int segments, int row) {
        GameUtil.drawRegion(g, energyLine1Image, x, y, 0, 0, 4, 10, 0);
        for (int i = 0; i < segments; i++) {
            GameUtil.drawRegion(g, energyLine1Image, x + 4 + i * 11, y, 4, row, 11, 10, 0);
        }
        GameUtil.drawRegion(g, energyLine1Image, x + segments * 11 + 4, y, 4, row, length - segments * 11, 10, 0);
        GameUtil.drawRegion(g, energyLine1Image, x + length + 4, y, 0, row, 4, 10, 2);
    }

    /**
     * Draws the four stat bars of the current car in state 3, 16 pixels apart. Each row layers
     * three bars: the cap from levelStatsMax in source row 10, then stat + slotUpgrades in row 20
     * when an increment is pending, then the current stat in row 0 on top. A stat of 50 gives
     * length 42, which is 3 whole segments and a 9-pixel rest.
     */
    private void paintTracks(Graphics g) {
        for (int i = 0; i < levelStats[carIndex].length; i++) {
            int baseX = GameUtil.width == 240 ? 100 : 62;
            int baseY = GameUtil.width == 240 ? 216 : 114;
            short stat = levelStats[carIndex][i];
            short maxStat = levelStatsMax[carIndex][i];
            int extra = slotUpgrades[i];
            int y = baseY + (i << 4);
            int length = maxStat - 8;
            drawProgressBar(g, baseX, y, length, length / 11, 10);
            if (extra > 0) {
                length = stat + extra - 8;
                drawProgressBar(g, baseX, y, length, length / 11, 20);
            }
            length = stat - 8;
            drawProgressBar(g, baseX, y, length, length / 11, 0);
        }
    }

    /**
     * Draws a bevelled box in the palette chosen by colorIndex: an outer border and fill, then an
     * inset box 3 pixels in. The outer part is painted only while menuTimer is at most 1, and the
     * inset part on every call. The clip is left set to the inset area.
     */
    public static void drawFrame(Graphics g, int x, int y, int w, int h, boolean raised, boolean focused) {
        if (menuTimer <= 1) {
            g.setClip(x, y, w, h);
            g.setColor(frameColorDark[colorIndex]);
            g.drawRect(x, y, w - 1, h - 1);
            g.setColor(highlightColors[colorIndex]);
            g.drawLine(x + 1, y + 1, x + w - 2, y + 1);
            g.drawLine(x + 1, y + 1, x + 1, y + h - 2);
            g.setColor(shadowColors[colorIndex]);
            g.drawLine(x + 1, y + h - 2, x + w - 2, y + h - 2);
            g.drawLine(x + w - 2, y + 1, x + w - 2, y + h - 2);
            g.setColor(fillColors[colorIndex]);
            g.fillRect(x + 2, y + 2, w - 4, h - 4);
        }
        // The inset box is 3 pixels in on each side, so a 100 by 40 box at (0, 0) gives a 94 by 34
        // inset at (3, 3).
        int innerH = h - 6;
        int innerW = w - 6;
        int innerY = y + 3;
        int innerX = x + 3;
        g.setClip(innerX, innerY, innerW, innerH);
        g.setColor(shadowColors[colorIndex]);
        g.drawLine(innerX, innerY, innerX + innerW - 1, innerY);
        g.drawLine(innerX, innerY, innerX, innerY + innerH - 1);
        g.setColor(highlightColors[colorIndex]);
        g.drawLine(innerX, innerY + innerH - 1, innerX + innerW - 1, innerY + innerH - 1);
        g.drawLine(innerX + innerW - 1, innerY, innerX + innerW - 1, innerY + innerH - 1);
        g.setColor(innerFills[colorIndex]);
        g.fillRect(innerX + 1, innerY + 1, innerW - 2, innerH - 2);
    }

    /**
     * First entry point for a key press. It ends a finished intro, ignores input while the intro
     * runs except in state 0, and updates menuTimer. It then routes the key: to handleKey when
     * GameCanvas.currentState is 0 or the state is 1 or 4, and otherwise to the in-race menus 15
     * and 16, which are handled here.
     */
    public final void onKey(int key) {
        // The first key after paintHeader has ended the intro sets stage 1, restarts music track 0
        // if sound is on and moves the header back to x 60.
        if (introFinished) {
            stage = 1;
            GameCanvas.soundIndex = 0;
            if (volumeLevel != 0) {
                SoundPlayer.play(GameConstants.musicFiles[GameCanvas.soundIndex], -1);
            }
            textOffsetX = 60;
            introFinished = false;
        }
        // Until the intro is over only state 0 takes keys, so the sound question can be answered
        // while loading runs.
        if (stage != 1 && state != 0) {
            return;
        }
        // Key -1 leaves menuTimer alone. Keys 4 and 5 reset it to 0, which lets drawFrame repaint
        // the outer border.
        if (key != -1) {
            if (state >= 6 && state <= 12) {
                menuTimer++;
            } else {
                menuTimer--;
            }
            if (key == 4 || key == 5) {
                menuTimer = 0;
            }
        }
        if (GameCanvas.currentState == 0) {
            handleKey(key);
            return;
        }
        // Key 5 counts as 4 in both in-race menus.
        if (state != 1 && state != 4) {
            int action = key;
            if (action == 5) {
                action = 4;
            }
            switch (state) {
                case 15:
                    switch (action) {
                        case 0:
                            // The cursor wraps: from 0, key 0 goes to 4, and from 4, key 2 goes to
                            // 0. Sprite frames start at 1, so the frame is cupCursor + 1.
                            cupCursor = --cupCursor < 0 ? 4 : cupCursor;
                            cursorSprite.setFrame(cupCursor + 1);
                            break;
                        case 2:
                            cupCursor = ++cupCursor > 4 ? 0 : cupCursor;
                            cursorSprite.setFrame(cupCursor + 1);
                            break;
                        case 4:
                            switch (cupCursor + 1) {
                                // Resume: adds the time since pauseStart to pauseTotal (13500 -
                                // 10000 adds 3500 ms), closes the menu through resumeGame and
                                // restarts the track at the stored volume.
                                case 1:
                                    pauseTick = System.currentTimeMillis();
                                    pauseTotal = pauseTotal + pauseTick - pauseStart;
                                    resumeGame();
                                    SoundPlayer.play(GameConstants.musicFiles[GameCanvas.soundIndex], -1);
                                    SoundPlayer.setVolume(GameConstants.thresholds[volumeLevel]);
                                    break;
                                case 2:
                                    // Opens state 1 or 4 without leaving the race; the confirm key
                                    // there returns to 15 or 16.
                                    changeState((byte) 1);
                                    break;
                                case 3:
                                    changeState((byte) 4);
                                    break;
                                case 4:
                                    // Leaves the menu, then calls switchTo(0) and switchTo(2) for
                                    // the same level. In story mode the level is taken again from
                                    // the car's progress: route 0 starts the hints from lapBoundsA
                                    // at progress + progress / 2 and the entry after it, so
                                    // progress 3 uses entries 4 and 5, while route 1 marks the
                                    // story intro as done.
                                    resumeGame();
                                    gameMain.switchTo(0);
                                    if (gameMode == 1) {
                                        if (raceMode == 0) {
                                            currentLevel = RaceScene.turnOrder[carIndex][unlockedLevels[carIndex][1]];
                                            gameMain.switchTo(2);
                                            GameCanvas.hud.startHints(
                                                    RaceScene.lapBoundsA[carIndex][unlockedLevels[carIndex][1] + unlockedLevels[carIndex][1] / 2],
                                                    RaceScene.lapBoundsA[carIndex][unlockedLevels[carIndex][1] + unlockedLevels[carIndex][1] / 2 + 1]);
                                        } else {
                                            currentLevel = RaceScene.pairTable[RaceScene.slotIndex[carIndex]][unlockedLevels[carIndex][1]];
                                            gameMain.switchTo(2);
                                            RaceScene.storyPhase = -1;
                                            RaceScene.storyIntroDone = true;
                                        }
                                    }
                                    gameMain.switchTo(2);
                                    break;
                                case 5:
                                    // Quitting asks for confirmation first; gameMode 2 uses a
                                    // message warning that the cup result will be lost.
                                    if (gameMode == 2) {
                                        MessageDialog.bannerImage = MessageDialog.showDialog("退出杯赛成绩将无效，确定退出吗？", 176, true, 1);
                                        break;
                                    }
                                    MessageDialog.bannerImage = MessageDialog.showDialog("确定退出比赛吗？", 176, true, 1);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Key 6 resumes exactly as option 1 does, but returns before clearKeys.
                        case 6:
                            pauseTick = System.currentTimeMillis();
                            pauseTotal = pauseTotal + pauseTick - pauseStart;
                            resumeGame();
                            SoundPlayer.play(GameConstants.musicFiles[GameCanvas.soundIndex], -1);
                            SoundPlayer.setVolume(GameConstants.thresholds[volumeLevel]);
                            return;
                        default:
                            return;
                    }
                    GameCanvas.clearKeys();
                    return;
                // State 16 is the four-option form of the same menu, without the entry that reruns
                // the level: its options are resume, state 1, state 4 and quit.
                case 16:
                    switch (action) {
                        case 0:
                            // The cursor wraps over 0 to 3.
                            levelCursor = --levelCursor < 0 ? 3 : levelCursor;
                            cursorSprite.setFrame(levelCursor + 1);
                            break;
                        case 2:
                            levelCursor = ++levelCursor > 3 ? 0 : levelCursor;
                            cursorSprite.setFrame(levelCursor + 1);
                            break;
                        case 4:
                            switch (levelCursor + 1) {
                                case 1:
                                    pauseTick = System.currentTimeMillis();
                                    pauseTotal = pauseTotal + pauseTick - pauseStart;
                                    resumeGame();
                                    SoundPlayer.play(GameConstants.musicFiles[GameCanvas.soundIndex], -1);
                                    SoundPlayer.setVolume(GameConstants.thresholds[volumeLevel]);
                                    break;
                                case 2:
                                    changeState((byte) 1);
                                    break;
                                case 3:
                                    changeState((byte) 4);
                                    break;
                                case 4:
                                    if (gameMode == 2) {
                                        MessageDialog.bannerImage = MessageDialog.showDialog("退出杯赛成绩将无效，确定退出吗？", 176, true, 1);
                                        break;
                                    }
                                    MessageDialog.bannerImage = MessageDialog.showDialog("确定退出比赛吗？", 176, true, 1);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 6:
                            pauseTick = System.currentTimeMillis();
                            pauseTotal = pauseTotal + pauseTick - pauseStart;
                            resumeGame();
                            SoundPlayer.play(GameConstants.musicFiles[GameCanvas.soundIndex], -1);
                            SoundPlayer.setVolume(GameConstants.thresholds[volumeLevel]);
                            return;
                        default:
                            return;
                    }
                    GameCanvas.clearKeys();
                    break;
                default:
                    break;
            }
            return;
        }
        handleKey(key);
    }

    /**
     * Handles one key for the current menu state. Many states only move cursors and set goNext or
     * goBack here, leaving the state change to paintTitle once an exit animation ends; states 0,
     * 1, 4, 5, 6, 7, 11, 12 and 14 also call changeState directly. Almost every branch ends with
     * GameCanvas.clearKeys.
     */
    private void handleKey(int key) {
        // Key 5 becomes 4 unless a dialog is visible or the state is 11.
        if (key == 5 && !MessageDialog.visible && state != 11) {
            key = 4;
        }
        switch (state) {
            case 0:
                // Keys count only once the sound prompt animation has finished. Keys 4 and 5 turn
                // sound on, at level 3 if it was 0, and key 6 sets level 0. Both paths open state
                // 6, pick the intro text and set stage 2, which starts the title animation.
                if (soundPrompt != null && soundPrompt.isFinished()) {
                    switch (key) {
                        case 4:
                        case 5:
                            if (volumeLevel == 0) {
                                volumeLevel = 3;
                            }
                            SoundPlayer.setVolume(GameConstants.thresholds[volumeLevel]);
                            changeState((byte) 6);
                            levelId = GameUtil.randomInt(497, 519);
                            messages = GameUtil.wrapText(menuResource.textTable.getText(levelId, false), '|', 156);
                            stage = 2;
                            break;
                        case 6:
                            volumeLevel = 0;
                            SoundPlayer.setVolume(GameConstants.thresholds[volumeLevel]);
                            changeState((byte) 6);
                            stage = 0;
                            levelId = GameUtil.randomInt(497, 519);
                            messages = GameUtil.wrapText(menuResource.textTable.getText(levelId, false), '|', 156);
                            stage = 2;
                            break;
                        default:
                            break;
                    }
                }
                GameCanvas.clearKeys();
                return;
            case 1:
                switch (key) {
                    case 1:
                        // Volume is clamped to 0..5, so at 5 key 1 leaves it at 5.
                        volumeLevel = ++volumeLevel > 5 ? 5 : volumeLevel;
                        SoundPlayer.setVolume(GameConstants.thresholds[volumeLevel]);
                        if (GameCanvas.currentState != 2) {
                            SoundPlayer.play(GameConstants.musicFiles[GameCanvas.soundIndex], -1);
                        }
                        cursorSprite.setFrame(volumeLevel);
                        break;
                    case 3:
                        volumeLevel = --volumeLevel < 0 ? 0 : volumeLevel;
                        SoundPlayer.setVolume(GameConstants.thresholds[volumeLevel]);
                        cursorSprite.setFrame(volumeLevel);
                        // Playback stops once SoundPlayer.volume reads 0.
                        if (SoundPlayer.volume == 0) {
                            SoundPlayer.stop();
                        }
                        break;
                    case 4:
                    case 5:
                        // In a race this returns to state 16 for gameModes 0 and 2 and to 15
                        // otherwise; outside a race it returns to state 6. The level is saved
                        // either way.
                        if (GameCanvas.currentState == 2) {
                            if (gameMode != 2 && gameMode != 0) {
                                changeState((byte) 15);
                            } else {
                                changeState((byte) 16);
                            }
                        } else {
                            changeState((byte) 6);
                        }
                        saveState();
                        break;
                    default:
                        break;
                }
                GameCanvas.clearKeys();
                return;
            case 2:
                // Frame 1 is the exit animation, so keys are ignored until paintTitle finishes it
                // and changes state.
                if (cursorSprite.frame != 1) {
                    switch (key) {
                        case 1:
                            // Moves to the next unlocked car without wrapping; if no car past
                            // carIndex is unlocked, nothing changes. Past car 2 (car 1 on narrower
                            // screens) the strip shifts: car 4 gives scrollOffsetX -2, so car i is
                            // drawn in cell i - 2.
                            for (int i = carIndex + 1; i < 8; i++) {
                                if (unlockedLevels[i][0] == 1) {
                                    carIndex = i;
                                    redrawPending = true;
                                    if (carIndex > (GameUtil.width == 240 ? 2 : 1) && carIndex < 8) {
                                        scrollOffsetX = -(carIndex - 2);
                                    }
                                    break;
                                }
                            }
                            break;
                        case 3:
                            // Searches downward for an unlocked car. Below car 2 the shift resets
                            // to 0; from car 2 up it is -(carIndex - 2), as above.
                            for (int i = carIndex - 1; i >= 0; i--) {
                                if (unlockedLevels[i][0] == 1) {
                                    carIndex = i;
                                    redrawPending = true;
                                    if (carIndex >= 2) {
                                        scrollOffsetX = -(carIndex - 2);
                                        break;
                                    }
                                    scrollOffsetX = 0;
                                    break;
                                }
                            }
                            break;
                        case 4:
                            // Only an unlocked car can be confirmed.
                            if (cursorSprite.frame != 1 && unlockedLevels[carIndex][0] == 1) {
                                cursorSprite.setFrame(1);
                                goNext = true;
                            }
                            break;
                        case 6:
                            if (cursorSprite.frame != 1) {
                                cursorSprite.setFrame(1);
                                fourthSprite.setFrame(5);
                                goBack = true;
                            }
                            break;
                        default:
                            break;
                    }
                    // Keeps the large preview in step with carIndex.
                    if (thirdSprite != null) {
                        thirdSprite.setFrame(carIndex);
                    }
                }
                GameCanvas.clearKeys();
                return;
            case 3:
                switch (key) {
                    case 0:
                        // Frames 3 to 6 highlight stats 0 to 3, so the frame and selectedSlot move
                        // together and stop at both ends.
                        if (upgradeMode && sixthSprite.frame > 3) {
                            selectedSlot = --selectedSlot < 0 ? 0 : selectedSlot;
                            sixthSprite.setFrame(sixthSprite.frame - 1);
                        }
                        GameCanvas.clearKeys();
                        break;
                    case 1:
                        if (!upgradeMode) {
                            // When state 3 was opened from state 12 the car is fixed, so keys 1
                            // and 3 do not switch it.
                            if (previousState == 12) {
                                break;
                            }
                            selectedSlot = -1;
                            clearScores();
                            // (carIndex + i) % 8 for i = 1..7 finds the next unlocked car with
                            // wrap-around: from car 7, i = 1 tests car 0. Pending increments are
                            // dropped first because they belong to the old car.
                            for (int i = 1; i < 8; i++) {
                                if (unlockedLevels[(carIndex + i) % 8][0] == 1) {
                                    carIndex = (carIndex + i) % 8;
                                    fifthSprite.setFrame(carIndex);
                                    break;
                                }
                            }
                        } else if (coins >= spendTotal + 10 * (levelStats[carIndex][selectedSlot] + slotUpgrades[selectedSlot])) {
                            if (levelStats[carIndex][selectedSlot] + slotUpgrades[selectedSlot] < levelStatsMax[carIndex][selectedSlot]) {
                                spendTotal += 10 * (levelStats[carIndex][selectedSlot] + slotUpgrades[selectedSlot]);
                                slotUpgrades[selectedSlot] += 5;
                            }
                        } else {
                            // Not enough coins: a message dialog is shown and nothing changes.
                            MessageDialog.bannerImage = MessageDialog.showDialog("金币不够！", 176, false, 2);
                        }
                        if (!upgradeMode) {
                            GameCanvas.clearKeys();
                        }
                        break;
                    case 2:
                        if (upgradeMode && sixthSprite.frame < 6) {
                            selectedSlot = ++selectedSlot > 3 ? 3 : selectedSlot;
                            sixthSprite.setFrame(sixthSprite.frame + 1);
                        }
                        GameCanvas.clearKeys();
                        break;
                    case 3:
                        if (!upgradeMode) {
                            if (previousState == 12) {
                                break;
                            }
                            selectedSlot = -1;
                            clearScores();
                            for (int i = 1; i < 8; i++) {
                                if (unlockedLevels[(carIndex - i + 8) % 8][0] == 1) {
                                    carIndex = (carIndex - i + 8) % 8;
                                    fifthSprite.setFrame(carIndex);
                                    break;
                                }
                            }
                        } else if (slotUpgrades[selectedSlot] > 0) {
                            slotUpgrades[selectedSlot] -= 5;
                            spendTotal -= 10 * (levelStats[carIndex][selectedSlot] + slotUpgrades[selectedSlot]);
                        }
                        if (!upgradeMode) {
                            GameCanvas.clearKeys();
                        }
                        break;
                    case 4:
                        // The first press enters upgrade mode on stat 0. A press in upgrade mode
                        // adds every pending increment to levelStats and takes spendTotal from
                        // coins. Both paths save.
                        if (!upgradeMode) {
                            sixthSprite.setFrame(3);
                            upgradeMode = true;
                            selectedSlot = 0;
                        } else {
                            for (int i = 0; i < levelStats[carIndex].length; i++) {
                                levelStats[carIndex][i] += slotUpgrades[i];
                            }
                            coins -= spendTotal;
                            System.out.println("变化属性");
                            spendTotal = 0;
                            clearScores();
                        }
                        saveState();
                        GameCanvas.clearKeys();
                        break;
                    case 6:
                        // Back leaves upgrade mode; outside upgrade mode it starts the exit
                        // animation (secondSprite frame 5), which paintTitle turns into a state
                        // change. Pending increments are discarded either way.
                        if (upgradeMode) {
                            upgradeMode = false;
                            sixthSprite.setFrame(0);
                        } else {
                            secondSprite.setFrame(5);
                            goBack = true;
                        }
                        clearScores();
                        spendTotal = 0;
                        selectedSlot = -1;
                        GameCanvas.clearKeys();
                        break;
                    default:
                        break;
                }
                return;
            case 4:
                switch (key) {
                    case 1:
                        // Pages are mainSprite frames 0 to 8; keys 1 and 3 step through them
                        // without wrapping.
                        if (mainSprite.frame != 8) {
                            mainSprite.setFrame(mainSprite.frame + 1);
                        }
                        break;
                    case 3:
                        if (mainSprite.frame != 0) {
                            mainSprite.setFrame(mainSprite.frame - 1);
                        }
                        break;
                    case 4:
                    case 5:
                        // Same return rule as state 1, but without saving.
                        if (GameCanvas.currentState == 2) {
                            if (gameMode != 2 && gameMode != 0) {
                                changeState((byte) 15);
                                break;
                            }
                            changeState((byte) 16);
                            break;
                        }
                        changeState((byte) 6);
                        break;
                    default:
                        break;
                }
                GameCanvas.clearKeys();
                return;
            case 5:
                switch (key) {
                    case 0:
                        // aboutScroll stays between 0 and the line count minus the visible count,
                        // which is 10 on a 240-pixel-wide screen and 7 otherwise.
                        if (aboutScroll - 1 >= 0) {
                            aboutScroll--;
                            break;
                        }
                        aboutScroll = 0;
                        break;
                    case 2:
                        if (aboutScroll + 1 <= aboutLines.length - (GameUtil.width == 240 ? 10 : 7)) {
                            aboutScroll++;
                        }
                        break;
                    case 4:
                    case 5:
                        changeState((byte) 6);
                        GameCanvas.clearKeys();
                        break;
                    default:
                        break;
                }
                return;
            case 6:
                // Input waits until helpSprite's animation, shared with state 7, has finished.
                if (helpSprite.isFinished()) {
                    switch (key) {
                        case 0:
                            // The cursor wraps over the entries of GameConstants.rankOrder.
                            if (shopPage == 0) {
                                shopPage = GameConstants.rankOrder.length - 1;
                                break;
                            }
                            shopPage--;
                            break;
                        case 2:
                            if (shopPage == GameConstants.rankOrder.length - 1) {
                                shopPage = 0;
                                break;
                            }
                            shopPage++;
                            break;
                        case 4:
                            // The entry's value picks the action: 0 marks the save as valid,
                            // saving once, and opens state 7; 2 opens state 1, 3 opens 4 and 4
                            // opens 5. Values 1, 5 and 6 show confirmation dialogs, with mode 0
                            // for 5 and mode 5 for 1 and 6.
                            switch (GameConstants.rankOrder[shopPage]) {
                                case 0:
                                    if (!saveValid) {
                                        saveValid = true;
                                        saveState();
                                    }
                                    changeState((byte) 7);
                                    break;
                                case 1:
                                    MessageDialog.bannerImage = MessageDialog.showDialog("是否退出游戏并连接网络？", 176, true, 5);
                                    break;
                                case 2:
                                    changeState((byte) 1);
                                    break;
                                case 3:
                                    changeState((byte) 4);
                                    break;
                                case 4:
                                    changeState((byte) 5);
                                    break;
                                case 5:
                                    MessageDialog.bannerImage = MessageDialog.showDialog("确定退出游戏吗？", 176, true, 0);
                                    break;
                                case 6:
                                    MessageDialog.bannerImage = MessageDialog.showDialog("是否退出游戏并连接网络？", 176, true, 5);
                                    break;
                                case 7:
                                    QQForum_2 bbsapp = null;
                                    bbsapp.enterPage(10);
                                    while (bbsapp.isInForumBBS()) {
                                        try {
                                            Thread.sleep(60L);
                                            System.out.println("waiting");
                                        } catch (Exception ex) {
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    // The menu sprite frame follows the cursor, offset by one.
                    shopSprite.setFrame(shopPage + 1);
                }
                GameCanvas.clearKeys();
                return;
            case 7:
                switch (key) {
                    case 0:
                        // The cursor wraps over GameConstants.indices, and the marquee restarts
                        // from the right edge on every move.
                        if (modeMenuIndex == 0) {
                            modeMenuIndex = GameConstants.indices.length - 1;
                        } else {
                            modeMenuIndex--;
                        }
                        textX = GameUtil.width;
                        break;
                    case 2:
                        if (modeMenuIndex == GameConstants.indices.length - 1) {
                            modeMenuIndex = 0;
                        } else {
                            modeMenuIndex++;
                        }
                        textX = GameUtil.width;
                        break;
                    case 4:
                        // Each choice sets gameMode and, where needed, pendingState, the state
                        // that 12 goes back to. Choice 2 (mode 2) goes through state 8 and back to
                        // 9, choice 3 (mode 3) through 8 and back to 10, and choice 4 (mode 4)
                        // straight to 10. Choice 1 sets variant 1 and opens state 14, and choice 5
                        // starts gameMode 0 at level 0 through switchTo(2).
                        switch (GameConstants.indices[modeMenuIndex]) {
                            case 0:
                                changeState((byte) 3);
                                break;
                            case 1:
                                gameMode = 1;
                                pendingState = 14;
                                RaceScene.variant = 1;
                                colorIndex = 1;
                                changeState((byte) 14);
                                break;
                            case 2:
                                gameMode = 2;
                                changeState((byte) 8);
                                pendingState = 9;
                                break;
                            case 3:
                                gameMode = 3;
                                changeState((byte) 8);
                                pendingState = 10;
                                break;
                            case 4:
                                gameMode = 4;
                                changeState((byte) 10);
                                pendingState = 10;
                                break;
                            case 5:
                                currentLevel = 0;
                                gameMode = 0;
                                pendingState = 7;
                                colorIndex = 1;
                                startSprite.setFrame(4);
                                gameMain.switchTo(2);
                                break;
                            case 6:
                                changeState((byte) 11);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 6:
                        changeState((byte) 6);
                        break;
                    default:
                        break;
                }
                shopItemSprite.setFrame(modeMenuIndex + 1);
                GameCanvas.clearKeys();
                return;
            case 8:
                // Keys are ignored while the cursor is on frame 1. The frames that keys 0 and 2
                // walk, wrapping at both ends, depend on the clear flags: 13 and 14 when entry 2
                // is 0, 8 to 10 when entry 3 is 0, and 2 to 5 otherwise. Without activation a
                // message is shown instead.
                if (cursorSprite.frame != 1) {
                    switch (key) {
                        case 0:
                            if (activated) {
                                if (clearFlags[2] == 0) {
                                    if (cursorSprite.frame == 13) {
                                        cursorSprite.setFrame(14);
                                        break;
                                    }
                                    cursorSprite.setFrame(cursorSprite.frame - 1);
                                    break;
                                }
                                if (clearFlags[3] == 0) {
                                    if (cursorSprite.frame == 8) {
                                        cursorSprite.setFrame(10);
                                        break;
                                    }
                                    cursorSprite.setFrame(cursorSprite.frame - 1);
                                    break;
                                }
                                if (cursorSprite.frame == 2) {
                                    cursorSprite.setFrame(5);
                                    break;
                                }
                                cursorSprite.setFrame(cursorSprite.frame - 1);
                                break;
                            }
                            MessageDialog.bannerImage = MessageDialog.showDialog("其他速度模式需激活后才能开放。", 176, false, 2);
                            break;
                        case 2:
                            if (activated) {
                                if (clearFlags[2] == 0) {
                                    if (cursorSprite.frame == 14) {
                                        cursorSprite.setFrame(13);
                                        break;
                                    }
                                    cursorSprite.setFrame(cursorSprite.frame + 1);
                                    break;
                                }
                                if (clearFlags[3] == 0) {
                                    if (cursorSprite.frame == 10) {
                                        cursorSprite.setFrame(8);
                                        break;
                                    }
                                    cursorSprite.setFrame(cursorSprite.frame + 1);
                                    break;
                                }
                                if (cursorSprite.frame == 5) {
                                    cursorSprite.setFrame(2);
                                    break;
                                }
                                cursorSprite.setFrame(cursorSprite.frame + 1);
                                break;
                            }
                            MessageDialog.bannerImage = MessageDialog.showDialog("其他速度模式需激活后才能开放。", 176, false, 2);
                            break;
                        case 4:
                            // The option frame sets RaceScene.variant: frames 2, 8 and 13 give 0;
                            // 3, 9 and 14 give 1; 4 and 10 give 2; and 5 gives 3. The cursor then
                            // jumps to the layout's exit frame (12, 1 or 7), and goNext asks
                            // paintTitle for state 2.
                            switch (cursorSprite.frame) {
                                case 2:
                                case 8:
                                case 13:
                                    if (clearFlags[2] == 0) {
                                        cursorSprite.setFrame(12);
                                    } else if (clearFlags[3] == 1) {
                                        cursorSprite.setFrame(1);
                                    } else if (clearFlags[2] == 1) {
                                        cursorSprite.setFrame(7);
                                    }
                                    goNext = true;
                                    RaceScene.variant = 0;
                                    System.out.println("选择了速度50cc");
                                    break;
                                case 3:
                                case 9:
                                case 14:
                                    if (clearFlags[2] == 0) {
                                        cursorSprite.setFrame(12);
                                    } else if (clearFlags[3] == 1) {
                                        cursorSprite.setFrame(1);
                                    } else if (clearFlags[2] == 1) {
                                        cursorSprite.setFrame(7);
                                    }
                                    goNext = true;
                                    RaceScene.variant = 1;
                                    System.out.println("选择了速度150cc");
                                    break;
                                case 4:
                                case 10:
                                    if (clearFlags[2] == 0) {
                                        cursorSprite.setFrame(12);
                                    } else if (clearFlags[3] == 1) {
                                        cursorSprite.setFrame(1);
                                    } else if (clearFlags[2] == 1) {
                                        cursorSprite.setFrame(7);
                                    }
                                    goNext = true;
                                    RaceScene.variant = 2;
                                    System.out.println("选择了速度250cc");
                                    break;
                                case 5:
                                    if (clearFlags[2] == 0) {
                                        cursorSprite.setFrame(12);
                                    } else if (clearFlags[3] == 1) {
                                        cursorSprite.setFrame(1);
                                    } else if (clearFlags[2] == 1) {
                                        cursorSprite.setFrame(7);
                                    }
                                    goNext = true;
                                    RaceScene.variant = 3;
                                    System.out.println("选择了速度250cc mirror");
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 6:
                            // Back uses the same exit frames and sets goBack, which paintTitle
                            // turns into state 7.
                            if (clearFlags[2] == 0) {
                                cursorSprite.setFrame(12);
                                goBack = true;
                                break;
                            }
                            if (clearFlags[3] == 1) {
                                cursorSprite.setFrame(1);
                                goBack = true;
                                break;
                            }
                            if (clearFlags[2] == 1) {
                                cursorSprite.setFrame(7);
                                goBack = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
                GameCanvas.clearKeys();
                return;
            case 9:
                if (cursorSprite.frame != 1) {
                    switch (key) {
                        case 0:
                            // Frames 3 to 5 are the three cups. Without activation the cursor
                            // cannot leave frame 3, and key 2 shows a message.
                            if (activated && cursorSprite.frame > 3) {
                                cursorSprite.setFrame(cursorSprite.frame - 1);
                            }
                            break;
                        case 2:
                            if (activated) {
                                if (cursorSprite.frame >= 3 && cursorSprite.frame < 5) {
                                    cursorSprite.setFrame(cursorSprite.frame + 1);
                                }
                                break;
                            }
                            MessageDialog.bannerImage = MessageDialog.showDialog("棒棒糖杯需激活后才能选择。", 176, false, 2);
                            break;
                        case 4:
                            // Frame f picks cup f - 3 and starts it at stage 0; currentLevel comes
                            // from GameConstants.pairLinks, so frame 4 reads pairLinks[1][0].
                            if (cursorSprite.frame != 1) {
                                switch (cursorSprite.frame) {
                                    case 3:
                                        trackIndex = 0;
                                        stageCounter = 0;
                                        currentLevel = GameConstants.pairLinks[trackIndex][stageCounter];
                                        cursorSprite.setFrame(1);
                                        goNext = true;
                                        break;
                                    case 4:
                                        stageCounter = 0;
                                        trackIndex = 1;
                                        currentLevel = GameConstants.pairLinks[trackIndex][stageCounter];
                                        cursorSprite.setFrame(1);
                                        goNext = true;
                                        break;
                                    case 5:
                                        stageCounter = 0;
                                        trackIndex = 2;
                                        currentLevel = GameConstants.pairLinks[trackIndex][stageCounter];
                                        cursorSprite.setFrame(1);
                                        goNext = true;
                                        break;
                                    default:
                                        break;
                                }
                                System.out.println("currentLevel:" + currentLevel);
                            }
                            break;
                        case 6:
                            if (cursorSprite.frame != 1) {
                                cursorSprite.setFrame(1);
                                goBack = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
                GameCanvas.clearKeys();
                return;
            case 10:
                if (cursorSprite.frame != 1) {
                    switch (key) {
                        case 0:
                            // Frames 3 to 8 are levels 0 to 5, wrapping at both ends.
                            if (cursorSprite.frame == 3) {
                                cursorSprite.setFrame(8);
                                break;
                            }
                            cursorSprite.setFrame(cursorSprite.frame - 1);
                            break;
                        case 2:
                            if (cursorSprite.frame == 8) {
                                cursorSprite.setFrame(3);
                                break;
                            }
                            cursorSprite.setFrame(cursorSprite.frame + 1);
                            break;
                        case 4:
                            if (cursorSprite.frame != 1) {
                                // Frame 5 selects level 2. In gameMode 4 the level also fixes the
                                // car, from spawnPoints[level][0].
                                currentLevel = cursorSprite.frame - 3;
                                if (gameMode == 4) {
                                    carIndex = GameConstants.spawnPoints[currentLevel][0];
                                }
                                cursorSprite.setFrame(1);
                                goNext = true;
                            }
                            break;
                        case 6:
                            // When the animation ends, paintTitle sends mode 4 back to state 7 and
                            // every other mode to state 2.
                            cursorSprite.setFrame(1);
                            goBack = true;
                            break;
                        default:
                            break;
                    }
                }
                GameCanvas.clearKeys();
                return;
            case 11:
                // Only switches between two pages; key 6 goes back to state 7.
                switch (key) {
                    case 0:
                        pageChoice = 0;
                        mainSprite.setFrame(pageChoice);
                        break;
                    case 2:
                        pageChoice = 1;
                        mainSprite.setFrame(pageChoice);
                        break;
                    case 6:
                        changeState((byte) 7);
                        break;
                    default:
                        break;
                }
                GameCanvas.clearKeys();
                return;
            case 12: {
                // The options are mainSprite frames 0 to 3. Keys 0 and 1 step forward and keys 2
                // and 3 step back, wrapping.
                int frame = mainSprite.frame;
                switch (key) {
                    case 0:
                        mainSprite.setFrame(++frame > 3 ? 0 : frame);
                        break;
                    case 1:
                        mainSprite.setFrame(++frame > 3 ? 0 : frame);
                        break;
                    case 2:
                        mainSprite.setFrame(--frame < 0 ? 3 : frame);
                        break;
                    case 3:
                        mainSprite.setFrame(--frame < 0 ? 3 : frame);
                        break;
                    case 4:
                        switch (frame) {
                            case 0:
                                // Leaving before the first race of a series (stageCounter 0) goes
                                // straight back to pendingState and ends any cup; after that it
                                // needs a confirmation.
                                if (stageCounter == 0) {
                                    changeState(pendingState);
                                    stageCounter = 0;
                                    cupInProgress = false;
                                    break;
                                }
                                if (gameMode == 2) {
                                    MessageDialog.bannerImage = MessageDialog.showDialog("退出杯赛成绩将无效，确定退出吗？", 176, true, 1);
                                    break;
                                }
                                MessageDialog.bannerImage = MessageDialog.showDialog("确定退出比赛吗？", 176, true, 1);
                                break;
                            case 1:
                                // The entries for state 13 and state 3 are open only when
                                // activated.
                                if (activated) {
                                    changeState((byte) 13);
                                    goNext = false;
                                    break;
                                }
                                MessageDialog.bannerImage = MessageDialog.showDialog("道具店需激活后才能选择。", 176, false, 2);
                                break;
                            case 2:
                                if (activated) {
                                    changeState((byte) 3);
                                    goNext = false;
                                    break;
                                }
                                MessageDialog.bannerImage = MessageDialog.showDialog("健身房需激活后才能选择。", 176, false, 2);
                                break;
                            case 3:
                                goNext = false;
                                // Story mode picks the next level from the car's progress:
                                // raceMode 0 uses RaceScene.turnOrder, the other route uses routes.
                                // Progress 0 shows the story page (state 17) first.
                                if (gameMode == 1) {
                                    if (raceMode == 0) {
                                        currentLevel = RaceScene.turnOrder[carIndex][unlockedLevels[carIndex][1]];
                                        if (unlockedLevels[carIndex][1] == 0) {
                                            changeState((byte) 17);
                                        } else {
                                            gameMain.switchTo(2);
                                            GameCanvas.hud.startHints(
                                                    RaceScene.lapBoundsA[carIndex][unlockedLevels[carIndex][1] + unlockedLevels[carIndex][1] / 2],
                                                    RaceScene.lapBoundsA[carIndex][unlockedLevels[carIndex][1] + unlockedLevels[carIndex][1] / 2 + 1]);
                                        }
                                    } else {
                                        currentLevel = RaceScene.pairTable[RaceScene.slotIndex[carIndex]][unlockedLevels[carIndex][1]];
                                        if (unlockedLevels[carIndex][1] == 0) {
                                            changeState((byte) 17);
                                        } else {
                                            gameMain.switchTo(2);
                                            RaceScene.storyPhase = -1;
                                            RaceScene.storyIntroDone = true;
                                        }
                                    }
                                }
                                // Cup races read the level from the cup table at the current
                                // stage; modes 3 and 4 start the level already chosen in state 10.
                                if (gameMode == 2) {
                                    currentLevel = GameConstants.pairLinks[trackIndex][stageCounter];
                                    gameMain.switchTo(2);
                                    break;
                                }
                                if (gameMode == 3) {
                                    gameMain.switchTo(2);
                                    break;
                                }
                                if (gameMode == 4) {
                                    gameMain.switchTo(2);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 6:
                        // Key 6 behaves like option 0.
                        if (stageCounter == 0) {
                            changeState(pendingState);
                            stageCounter = 0;
                            cupInProgress = false;
                            break;
                        }
                        if (gameMode == 2) {
                            MessageDialog.bannerImage = MessageDialog.showDialog("退出杯赛成绩将无效，确定退出吗？", 176, true, 1);
                            break;
                        }
                        MessageDialog.bannerImage = MessageDialog.showDialog("确定退出比赛吗？", 176, true, 1);
                        break;
                    default:
                        break;
                }
                GameCanvas.clearKeys();
                return;
            }
            case 13:
                // The shop has its own handler, and clearKeys runs after it for every key.
                handleShop(key);
                GameCanvas.clearKeys();
                break;
            case 14:
                // Keys wait until the star countdown has run out.
                if (splashCounter < 0) {
                    switch (key) {
                        case 0:
                            // Steps back through the cars with wrap-around, skipping locked ones:
                            // from car 0, (menuSelection - step + 8) % 8 with step 1 tests car 7.
                            for (byte step = 1; step < 8; step++) {
                                if (unlockedLevels[(menuSelection - step + 8) % 8][0] == 1) {
                                    menuSelection = (byte) ((menuSelection - step + 8) % 8);
                                    break;
                                }
                            }
                            break;
                        case 2:
                            for (byte step = 1; step < 8; step++) {
                                if (unlockedLevels[(menuSelection + step) % 8][0] == 1) {
                                    menuSelection = (byte) ((menuSelection + step) % 8);
                                    break;
                                }
                            }
                            break;
                        // changeState runs before carIndex is set; entering state 12 only builds
                        // sprites and does not read it.
                        case 4:
                            changeState((byte) 12);
                            carIndex = menuSelection;
                            if (carIndex < 2) {
                                raceMode = 0;
                                break;
                            }
                            raceMode = 1;
                            break;
                        case 6:
                            changeState((byte) 7);
                            break;
                        default:
                            break;
                    }
                }
                GameCanvas.clearKeys();
                return;
            case 17:
                switch (key) {
                    case 4:
                    case 5:
                        // With 10 lines this sets scrollPos to 10 * 16 + 256 = 416. On a
                        // 240-pixel-wide screen that is past the end value 10 * 18 + 200 = 380
                        // that paintTitle checks.
                        scrollPos = (pageLines.length << 4) + 256;
                        break;
                    default:
                        break;
                }
                GameCanvas.clearKeys();
                return;
            default:
                break;
        }
    }

    /**
     * Adds a race's opponents to the HUD overlays and to RaceScene.racers. Outside a running cup
     * it takes car ids from a random order, or from RaceScene.routeTable in story mode, skips the
     * player's car, and gives each racer an AI chance from the skill range of its grid slot. Those
     * ids and chances are stored so that later races of a cup can reuse them.
     */
    private static void spawnRacers() {
        // Skill range per grid slot: a racer placed at racerIndex 0 gets a value from 90 to 100,
        // and one at racerIndex 4 a value from 30 to 60.
        int[][] skillRanges = {{90, 100}, {80, 90}, {60, 80}, {50, 75}, {30, 60}};
        byte[] racerIds = GameUtil.randomOrder((byte) 0, (byte) 7, (byte) 6);
        if (gameMode == 1) {
            racerIds = RaceScene.routeTable[carIndex][unlockedLevels[carIndex][1]];
        }
        int count = 0;
        for (int i = 0; i < racerIds.length; i++) {
            Stage racer;
            // During a cup, the line-up and chances stored by the first race are reused by loop
            // position.
            if (cupInProgress) {
                racer = new Stage(RaceScene.sceneData, GameConstants.itemIds[opponentIds[i]]);
                racer.aiChance = opponentSkills[i];
            } else {
                // The player's car is left out. racerIndex does not advance for it, so no grid
                // slot is skipped.
                if (racerIds[i] == carIndex) {
                    continue;
                }
                if (gameMode == 1) {
                    racer = new Stage(RaceScene.sceneData,
                            GameConstants.itemIds[RaceScene.routeTable[carIndex][unlockedLevels[carIndex][1]][i]]);
                } else {
                    racer = new Stage(RaceScene.sceneData, GameConstants.itemIds[racerIds[i]]);
                }
                opponentIds[count] = racerIds[i];
                racer.aiChance = GameUtil.randomInt(skillRanges[racerIndex][0], skillRanges[racerIndex][1]);
                opponentSkills[count] = racer.aiChance;
                count++;
            }
            // The grid slot becomes the racer's id, row, slot and side flag.
            racer.playerId = (short) racerIndex;
            racer.row = racer.playerId;
            racer.slot = racer.row;
            racer.sideFlag = racer.row;
            // The start point is entries 2 * slot and 2 * slot + 1 of the level's path points,
            // each times 4096 plus 2048, so point (3, 5) gives (14336, 22528). Variant 3 reads the
            // B table.
            if (RaceScene.variant == 3) {
                racer.setPosition((GameConstants.pathPointsB[currentLevel][racerIndex << 1] << 12) + 2048,
                        (GameConstants.pathPointsB[currentLevel][(racerIndex << 1) + 1] << 12) + 2048);
            } else {
                racer.setPosition((GameConstants.pathPointsA[currentLevel][racerIndex << 1] << 12) + 2048,
                        (GameConstants.pathPointsA[currentLevel][(racerIndex << 1) + 1] << 12) + 2048);
            }
            racer.enabled = true;
            GameCanvas.hud.overlays.addElement(racer);
            RaceScene.racers.addElement(racer);
            // Cup races carry each racer's running value from RaceScene.racerTimers, looked up by
            // grid slot.
            if (cupInProgress) {
                racer.score = RaceScene.racerTimers[racer.playerId];
            }
            // Stops once overlays holds 6 entries; onEnter adds the player before calling this.
            if (GameCanvas.hud.overlays.size() >= 6) {
                System.out.println("OUT");
                return;
            }
            // Grid slots cycle 0 to 4.
            racerIndex = ++racerIndex > 4 ? 0 : racerIndex;
        }
    }

    /**
     * Creates the player's racer at the grid slot given by GameCanvas.playerSlot, using the same
     * tile-to-fixed-point start positions as the opponents. It hands over the bought items, saves,
     * and registers the racer as RaceScene.playerRacer.
     */
    private static void spawnPlayer(int id) {
        System.err.println("++++++++++++++++++++++++++" + GameConstants.itemIds[id]);
        Stage player = new Stage(RaceScene.sceneData, GameConstants.itemIds[id]);
        if (RaceScene.variant == 3) {
            player.setPosition((GameConstants.pathPointsB[currentLevel][GameCanvas.playerSlot << 1] << 12) + 2048,
                    (GameConstants.pathPointsB[currentLevel][(GameCanvas.playerSlot << 1) + 1] << 12) + 2048);
        } else {
            player.setPosition((GameConstants.pathPointsA[currentLevel][GameCanvas.playerSlot << 1] << 12) + 2048,
                    (GameConstants.pathPointsA[currentLevel][(GameCanvas.playerSlot << 1) + 1] << 12) + 2048);
        }
        player.playerId = (short) GameCanvas.playerSlot;
        player.row = player.playerId;
        player.slot = player.row;
        player.sideFlag = player.row;
        // The player can queue one item fewer than slotCount: 2 with the default slotCount of 3.
        player.maxQueued = slotCount - 1;
        // Each bought item moves into the racer's pending list as a new actor, its id slot is
        // cleared and the menu actor is released. Items therefore last for one race, and the save
        // right after records that.
        for (int i = 0; i < equippedItems.size(); i++) {
            game.Actor item = new game.Actor(menuResource, ((Actor) equippedItems.elementAt(i)).getId());
            player.pending.addElement(item);
            equippedIds[i] = 0;
            ((Actor) equippedItems.elementAt(i)).release();
        }
        equippedItems.removeAllElements();
        saveState();
        player.enabled = true;
        GameCanvas.hud.overlays.addElement(player);
        RaceScene.racers.addElement(player);
        if (cupInProgress) {
            player.score = RaceScene.racerTimers[player.playerId];
        }
        RaceScene.playerRacer = player;
        // Hard mode gives the player a fuel budget of 100 * framesPerSecond ticks. With frameDelay 80,
        // framesPerSecond is 12 and the budget is 1200.
        if (hardMode) {
            RaceScene.playerRacer.energy = 100 * framesPerSecond;
        }
    }

    /**
     * Fills a race before it starts, depending on gameMode. Mode 0 spawns only the player, on car
     * 0. Mode 1 takes the car from menuSelection and adds opponents. Mode 2 also adds opponents
     * and marks the cup as running after its first race. Modes 3 and 4 spawn only the player.
     */
    public final void onEnter() {
        if (gameMode == 0) {
            carIndex = 0;
            spawnPlayer(0);
            return;
        }
        if (gameMode == 1) {
            spawnPlayer(carIndex = menuSelection);
            spawnRacers();
            return;
        }
        if (gameMode == 2) {
            spawnPlayer(carIndex);
            spawnRacers();
            // The first cup race stores the opponents, and setting cupInProgress afterwards makes
            // the later races reuse them.
            if (!cupInProgress) {
                cupInProgress = true;
                return;
            }
        } else {
            if (gameMode == 3) {
                spawnPlayer(carIndex);
                return;
            }
            if (gameMode == 4) {
                spawnPlayer(carIndex);
            }
        }
    }

    /**
     * Draws timeMs as minutes, seconds and hundredths, two digits each, at x, x + 26 and x + 52,
     * with separators taken from numbersImage source x 99 and 101. 83456 ms gives 01, 23 and 45.
     */
    private static void drawTimer(Graphics g, int timeMs, int x, int y, int spacing, int row) {
        long minutes = timeMs / 60000L;
        long seconds = (timeMs - minutes * 60000L) / 1000L;
        long hundredths = (timeMs - minutes * 60000L - seconds * 1000L) / 10L;
        GameUtil.drawNumber(g, x, y, 0, row, numbersImage, 9, 14, (int) minutes, 2, 2, 0);
        GameUtil.drawNumber(g, x + 26, y, 0, row, numbersImage, 9, 14, (int) seconds, 2, 2, 0);
        GameUtil.drawNumber(g, x + 52, y, 0, row, numbersImage, 9, 14, (int) hundredths, 2, 2, 0);
        GameUtil.drawRegion(g, numbersImage, x + 22, y, 99, row, 2, 14, 0);
        GameUtil.drawRegion(g, numbersImage, x + 49, y, 101, row, 2, 14, 0);
    }

    /**
     * Timer HUD. With no flash running (lapFlashTimer below 0) it draws bestTime in numbersImage
     * row 14. While lapFlashTimer counts down it draws lapTimes[lapIndex] in row 0, leaving out
     * every frame whose count is a multiple of 10. At 0 the count goes to -1 and lapIndex moves
     * on, wrapping after 2.
     */
    public final void paintTimerHud(Graphics g) {
        if (timerVisible) {
            // x is 69 on a 240-pixel-wide screen and 37 otherwise.
            if (lapFlashTimer < 0) {
                drawTimer(g, (int) bestTime, GameUtil.width == 240 ? 69 : 37, 6, 26, 14);
                return;
            }
            if (lapFlashTimer > 0) {
                // blink the finished lap time
                if (--lapFlashTimer % 10 != 0) {
                    drawTimer(g, (int) lapTimes[lapIndex], GameUtil.width == 240 ? 69 : 37, 6, 26, 0);
                    return;
                }
            } else {
                lapFlashTimer--;
                lapIndex = ++lapIndex > 2 ? 0 : lapIndex;
            }
        }
    }

    /**
     * Same timer drawing as paintTimerHud, at a fixed x of 67. Both methods advance the same
     * lapFlashTimer and lapIndex.
     */
    public final void paintCountdown(Graphics g, int unused) {
        if (timerVisible) {
            if (lapFlashTimer < 0) {
                drawTimer(g, (int) bestTime, 67, 6, 26, 14);
                return;
            }
            if (lapFlashTimer > 0) {
                if (--lapFlashTimer % 10 != 0) {
                    drawTimer(g, (int) lapTimes[lapIndex], 67, 6, 26, 0);
                    return;
                }
            } else {
                lapFlashTimer--;
                lapIndex = ++lapIndex > 2 ? 0 : lapIndex;
            }
        }
    }

    /**
     * Results panel once the player's lap count reaches 4. It grades the run and keeps the best
     * grade per variant and level in timeRecords entry 14. It then draws the four lap times,
     * record slots 1 and 8, the grade letter and the left soft key.
     */
    public final void paintResults(Graphics g) {
        if (RaceScene.playerRacer.lap < 4) {
            return;
        }
        // Later tests override earlier ones: lapCounter 0 gives 1 and 1 gives 2; a three-lap total
        // below trackCoordinates[variant][level][1] seconds gives 3; lapCounter 3 or more gives 4.
        // A limit of 90 means a total under 90000 ms.
        if (RaceScene.lapCounter == 0) {
            resultRank = 1;
        } else if (RaceScene.lapCounter == 1) {
            resultRank = 2;
        }
        if (lapTimes[0] + lapTimes[1] + lapTimes[2] < GameConstants.trackCoordinates[RaceScene.variant][currentLevel][1] * 1000) {
            resultRank = 3;
        }
        if (RaceScene.lapCounter >= 3) {
            resultRank = 4;
        }
        // The grade is stored only when lap 3 has a time and the grade beats the saved one.
        if (lapTimes[2] != 0L && resultRank > RaceScene.timeRecords[RaceScene.variant][currentLevel][14]) {
            RaceScene.timeRecords[RaceScene.variant][currentLevel][14] = resultRank;
        }
        resultSprite.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
        int[] recordSlots = {1, 8};
        for (int i = 0; i < lapTimes.length; i++) {
            drawTimer(g, (int) lapTimes[i], GameUtil.width == 240 ? 134 : 95,
                    (GameUtil.width == 240 ? 57 : 40) + i * (GameUtil.width == 240 ? 32 : 25), 26, 14);
        }
        // Record slots flagged in lapDone are drawn with numbersImage row 0 instead of row 14.
        for (int i = 0; i < recordSlots.length; i++) {
            if (lapDone[i]) {
                drawTimer(g, RaceScene.timeRecords[RaceScene.variant][currentLevel][recordSlots[i]], GameUtil.width == 240 ? 134 : 95,
                        (GameUtil.width == 240 ? 233 : 150) + i * (GameUtil.width == 240 ? 32 : 25), 26, 0);
            } else {
                drawTimer(g, RaceScene.timeRecords[RaceScene.variant][currentLevel][recordSlots[i]], GameUtil.width == 240 ? 134 : 95,
                        (GameUtil.width == 240 ? 233 : 150) + i * (GameUtil.width == 240 ? 32 : 25), 26, 14);
            }
        }
        drawGrade(g, resultRank, GameUtil.width == 240 ? 147 : 88, GameUtil.width == 240 ? 29 : 14);
        GameUtil.drawRegion(g, mainImage, 4, GameUtil.height - 18 - 4, 0, 0, 18, 18, 0);
    }

    /**
     * Grades the run from bestTime against records[level][1]: above 30 percent of it gives 4,
     * above 15 percent gives 3, and anything else gives 2. With a record of 60000, a time of 20000
     * gives 4, 12000 gives 3 and 8000 gives 2. The grade is saved into records entry 7 when
     * starCount reaches spawnPoints[level][1] and it beats the stored one; resultState then picks
     * the panel.
     */
    public final void paintRewards(Graphics g) {
        if (bestTime > RaceScene.records[currentLevel][1] * 30 / 100) {
            resultRank = 4;
        } else if (bestTime > RaceScene.records[currentLevel][1] * 15 / 100) {
            resultRank = 3;
        } else {
            resultRank = 2;
        }
        if (starCount >= GameConstants.spawnPoints[currentLevel][1] && resultRank > RaceScene.records[currentLevel][7]) {
            RaceScene.records[currentLevel][7] = resultRank;
        }
        if (resultState == 0) {
            rewardSprite.setFrame(0);
            rewardSprite.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
            drawTimer(g, (int) bestTime, GameUtil.width == 240 ? 135 : 96, GameUtil.width == 240 ? 136 : 90, 26, 14);
            drawTimer(g, RaceScene.records[currentLevel][1], GameUtil.width == 240 ? 135 : 96,
                    (GameUtil.width == 240 ? 136 : 90) + (GameUtil.width == 240 ? 32 : 24), 26, 14);
            drawGrade(g, resultRank, GameUtil.width == 240 ? 41 : 12, GameUtil.width == 240 ? 144 : 98);
            GameUtil.drawRegion(g, mainImage, 4, GameUtil.height - 18 - 4, 0, 0, 18, 18, 0);
            return;
        }
        if (resultState == 1) {
            rewardSprite.setFrame(1);
            rewardSprite.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
            GameUtil.drawRegion(g, mainImage, 4, GameUtil.height - 18 - 4, 0, 0, 18, 18, 0);
        }
    }

    /**
     * Per-frame drawing for the menu. It first handles the end screen and the intro stages, and on
     * the first call with stage -1 it enters state 0. It then draws the current state, finishing
     * the animated transitions that handleKey asked for through goNext and goBack. Last it draws
     * the soft-key icons or the back label.
     */
    public final void paintTitle(Graphics g) {
        // While showAbout is set, the end screen replaces everything else.
        if (showAbout) {
            if (lastImage == null) {
                lastImage = GameUtil.loadImage("last", GameCanvas.resources);
            }
            GameUtil.fillRect(g, 0, 0, GameUtil.width, GameUtil.height, 0);
            GameUtil.drawImage(g, lastImage, 0, 0, 0);
            GameUtil.drawText(g, "更多精彩游戏", GameUtil.width / 2, GameUtil.height / 2 - 20, 16777215, 17);
            GameUtil.drawText(g, "尽在游戏频道", GameUtil.width / 2, GameUtil.height / 2, 16777215, 17);
            GameUtil.drawText(g, "wap.games.example", GameUtil.width / 2, GameUtil.height / 2 + 20, 16777215, 17);
            GameUtil.drawRegion(g, mainImage, 4, GameUtil.height - 18 - 4, 0, 0, 18, 18, 0);
            GameUtil.drawRegion(g, mainImage, GameUtil.width - 18 - 4, GameUtil.height - 18 - 4, 18, 0, 18, 18, 0);
            return;
        }
        if (stage == 0) {
            paintHeader(g);
            return;
        }
        // Stage 2 plays the title animation, and stage 3 follows once it is done.
        if (stage == 2) {
            if (titleAnim != null) {
                titleAnim.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
                if (!titleAnim.isDone()) {
                    titleAnim.setPlaying(false);
                } else {
                    stage = 3;
                }
            }
            // introTimer starts at 6 * framesPerSecond and counts down once per frame. When 4 * framesPerSecond is
            // left, the intro music starts if sound is on and the header's splash sprites are
            // created, before paintHeader needs them.
            if (introTimer >= 0) {
                if (introTimer > 0) {
                    if (--introTimer == 4 * framesPerSecond) {
                        if (volumeLevel != 0) {
                            GameCanvas.soundIndex = 4;
                            SoundPlayer.play(GameConstants.musicFiles[GameCanvas.soundIndex], 1);
                        }
                        splashSprite1 = new Actor(menuResource, (short) 0);
                        splashSprite3 = new Actor(menuResource, (short) 1);
                        splashSprite4 = new Actor(menuResource, (short) 21);
                        splashSprite5 = new Actor(menuResource, (short) 22);
                        splashSprite2 = new Actor(menuResource, (short) 2);
                        splashSprite6 = new Actor(menuResource, (short) 3);
                        return;
                    }
                } else {
                    introTimer--;
                }
            }
            return;
        }
        // Stage 3 runs once. It frees the intro actors, moves to stage 0 so that paintHeader draws
        // from the next frame on, and starts loading with this object as listener.
        if (stage == 3) {
            stage = 0;
            titleAnim.release();
            soundPrompt.release();
            GameCanvas.startLoading(this);
            return;
        }
        // The very first paint enters state 0, which loads the menu resources.
        if (stage == -1) {
            changeState((byte) 0);
        }
        switch (state) {
            case 0:
                // Only stages -1 and 1 reach this point, because stages 0, 2 and 3 return above.
                // The prompt is drawn while stage is -1, and its question text appears once its
                // animation has finished.
                if ((stage != 2 && stage != -1) || soundPrompt == null) {
                    break;
                }
                soundPrompt.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
                soundPrompt.setPlaying(false);
                if (soundPrompt.isFinished()) {
                    GameUtil.drawText(g, "是否开启音效", GameUtil.width / 2, GameUtil.height - 60, 7302835, 1);
                }
                break;
            case 1:
                mainSprite.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
                cursorSprite.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
                break;
            case 2:
                cursorSprite.setPlaying(true);
                mainSprite.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
                secondSprite.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
                // Frame 1 is the exit animation, drawn with the big preview. When the cursor
                // finishes, goBack leads to state 8, and goNext leads to state 9 in gameMode 2 and
                // to state 10 otherwise.
                if (cursorSprite.frame == 1) {
                    cursorSprite.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
                    thirdSprite.setPlaying(true);
                    thirdSprite.paint(g, GameUtil.width / 2 + 5, GameUtil.height / 2 + 15, null);
                    if (unlockedLevels[thirdSprite.frame][0] == 0) {
                        fourthSprite.setMode(2);
                        fourthSprite.paint(g, 120, 160, null);
                    }
                    if (cursorSprite.isFinished()) {
                        cursorSprite.setFrame(0);
                        if (goBack) {
                            changeState((byte) 8);
                            goBack = false;
                            break;
                        }
                        if (goNext) {
                            if (gameMode == 2) {
                                changeState((byte) 9);
                            } else {
                                changeState((byte) 10);
                            }
                            goNext = false;
                        }
                    }
                    break;
                }
                // Car strip: clears its area, then draws the cars from the first visible one (i +
                // scrollOffsetX >= 0), stopping after carIndex once past cell 2 (cell 1 on
                // narrower screens). On a 240-pixel-wide screen car i is drawn at 70 + 46 * (i +
                // scrollOffsetX), so with carIndex 4 and offset -2, cars 2 to 4 land at x 70, 116
                // and 162.
                if (cursorSprite.mode == 3) {
                    GameUtil.fillRect(g, 46, 215, 138, 60, 0);
                    for (int i = 0; i < 8; i++) {
                        if (i + scrollOffsetX >= 0) {
                            if (i > carIndex && i > (GameUtil.width == 240 ? 2 : 1)) {
                                break;
                            }
                            int spacing = GameUtil.width == 240 ? 46 : 50;
                            if (unlockedLevels[i][0] == 1) {
                                carSpritesOn[i].paint(g, (GameUtil.width == 240 ? 70 : 55) + spacing * i + scrollOffsetX * spacing,
                                        GameUtil.width == 240 ? 245 : 170, null);
                            } else {
                                carSpritesOff[i].paint(g, (GameUtil.width == 240 ? 70 : 55) + spacing * i + scrollOffsetX * spacing,
                                        GameUtil.width == 240 ? 245 : 170, null);
                            }
                        }
                    }
                    cursorSprite.setMode(3);
                    cursorSprite.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
                    levelSprites[carIndex].paint(g, GameUtil.width == 240 ? 199 : 157, GameUtil.width == 240 ? 182 : 18, null);
                    modeSprite.setPlaying(true);
                    // The marker follows the car up to the third cell and stays there: x = 70 + 46
                    // * min(carIndex, 2).
                    modeSprite.paint(g, 70 + 46 * (carIndex < 3 ? carIndex : 2), 245, null);
                }
                thirdSprite.setPlaying(true);
                thirdSprite.paint(g, GameUtil.width / 2 + 5, GameUtil.height / 2 + 15, null);
                if (fifthSprite.mode != 2) {
                    fifthSprite.setPlaying(true);
                    fifthSprite.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
                    fifthSprite.setMode(2);
                }
                // A pending car change plays fourthSprite, then fifthSprite for an unlocked car,
                // and clears the flag when both are done or when the car is locked.
                if (redrawPending) {
                    fourthSprite.setPlaying(true);
                    fourthSprite.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
                    if (fourthSprite.mode == 2) {
                        if (unlockedLevels[thirdSprite.frame][0] == 1) {
                            if (!fifthSprite.isFinished()) {
                                fifthSprite.setPlaying(true);
                                fifthSprite.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
                            } else {
                                fourthSprite.setMode(0);
                                fifthSprite.setMode(0);
                                redrawPending = false;
                            }
                        } else {
                            redrawPending = false;
                        }
                    }
                }
                // Locked cars keep fourthSprite drawn over the preview.
                if (unlockedLevels[thirdSprite.frame][0] == 0) {
                    fourthSprite.setMode(0);
                    fourthSprite.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
                }
                break;
            case 3:
                mainSprite.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
                // Outside upgrade mode, secondSprite frame 5 is the exit animation. When it ends,
                // goBack returns to 7 if state 3 was opened from 7 and to 12 otherwise, and goNext
                // goes to 9 or 10.
                if (!upgradeMode) {
                    cursorSprite.setFrame(0);
                    cursorSprite.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
                    secondSprite.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
                    if (secondSprite.frame == 5) {
                        secondSprite.setPlaying(true);
                        cursorSprite.setPlaying(true);
                        if (secondSprite.isFinished()) {
                            secondSprite.setFrame(4);
                            if (goBack) {
                                if (previousState == 7) {
                                    changeState((byte) 7);
                                } else {
                                    changeState((byte) 12);
                                }
                                goBack = false;
                                break;
                            }
                            if (goNext) {
                                if (gameMode == 2) {
                                    changeState((byte) 9);
                                } else {
                                    changeState((byte) 10);
                                }
                                goNext = false;
                            }
                        }
                        break;
                    }
                    fifthSprite.paint(g, GameUtil.width / 2 + 3, GameUtil.height / 2 - 2, null);
                    // The bars appear only after secondSprite's entry animation has finished.
                    if (!secondSprite.isFinished()) {
                        secondSprite.setPlaying(true);
                        break;
                    }
                    paintTracks(g);
                    break;
                }
                // Upgrade mode draws the stat highlight and the bars, then the coins at the top
                // and the pending spend, unless sixthSprite is still playing frame 1.
                fifthSprite.paint(g, GameUtil.width / 2 + 3, GameUtil.height / 2 - 2, null);
                sixthSprite.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
                paintTracks(g);
                if (sixthSprite.frame == 1 && !sixthSprite.isFinished()) {
                    sixthSprite.setPlaying(true);
                    break;
                }
                GameUtil.drawNumber(g, GameUtil.width == 240 ? 225 : 160, 6, 0, 14, numbersImage, 9, 14, coins, 1, 2, 8);
                GameUtil.drawNumber(g, GameUtil.width == 240 ? 200 : 165, GameUtil.width == 240 ? 188 : 88, 0, 14,
                        numbersImage, 9, 14, spendTotal, 1, 2, 8);
                break;
            case 4:
                mainSprite.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
                secondSprite.setPlaying(true);
                thirdSprite.setPlaying(true);
                if (mainSprite.frame > 0) {
                    secondSprite.paint(g, 10, GameUtil.height / 2, null);
                }
                // An arrow is shown only when there is a page in its direction.
                if (mainSprite.frame < mainSprite.getCount() - 1) {
                    thirdSprite.paint(g, GameUtil.width - 10, GameUtil.height / 2, null);
                }
                break;
            case 5:
                mainSprite.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
                // Draws at most 10 lines (7 on narrower screens) from aboutScroll, 20 pixels
                // apart; arrows mark more text above or below.
                for (int line = aboutScroll; line < aboutLines.length
                        && line < aboutScroll + (GameUtil.width == 240 ? 10 : 7); line++) {
                    GameUtil.drawText(g, aboutLines[line], GameUtil.width / 2,
                            (GameUtil.width == 240 ? 75 : 50) + (line - aboutScroll) * 20, 0, 17);
                }
                if (aboutScroll > 0) {
                    secondSprite.paint(g, GameUtil.width / 2, GameUtil.width == 240 ? 60 : 35, null);
                }
                if (aboutScroll < aboutLines.length - (GameUtil.width == 240 ? 10 : 7)) {
                    thirdSprite.paint(g, GameUtil.width / 2, GameUtil.width == 240 ? 300 : 195, null);
                }
                secondSprite.setPlaying(true);
                thirdSprite.setPlaying(true);
                break;
            case 6:
                // States 6 and 7 first play helpSprite to its end, then draw the frame and the
                // menu sprite whose frame follows the cursor.
                if (!helpSprite.isFinished()) {
                    helpSprite.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
                    helpSprite.setPlaying(false);
                    break;
                }
                helpFrameSprite.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
                shopSprite.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
                break;
            case 7:
                if (!helpSprite.isFinished()) {
                    helpSprite.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
                    helpSprite.setPlaying(false);
                } else {
                    helpFrameSprite.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
                    shopItemSprite.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
                }
                // Marquee for the chosen mode's label: it moves 3 pixels left per frame and goes
                // back to the right edge once x drops below 0.
                GameUtil.drawText(g, GameConstants.menuLabels[GameConstants.indices[modeMenuIndex]], textX,
                        GameUtil.width == 240 ? 294 : 192, 16777215, 0);
                if (textX < 0) {
                    textX = GameUtil.width;
                    break;
                }
                textX -= 3;
                break;
            case 8:
                cursorSprite.setPlaying(true);
                mainSprite.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
                // There are three layouts, chosen by the clear flags in the same order as the
                // entry step. In each, the entry animation plays, then the cursor moves once
                // (spriteDone) to the first option frame: 13, 2 or 8. The exit frames 12, 1 and 7
                // lead to state 7 for goBack or to state 2 for goNext.
                if (clearFlags[2] == 0) {
                    cursorSprite.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
                    if (cursorSprite.frame == 12) {
                        if (cursorSprite.isFinished()) {
                            cursorSprite.setFrame(11);
                            spriteDone = false;
                            if (goBack) {
                                changeState((byte) 7);
                                goBack = false;
                                break;
                            }
                            if (goNext) {
                                changeState((byte) 2);
                                goNext = false;
                            }
                            break;
                        }
                        cursorSprite.setPlaying(true);
                        break;
                    }
                    if (!cursorSprite.isFinished()) {
                        cursorSprite.setPlaying(true);
                    }
                    if (!spriteDone && cursorSprite.isFinished()) {
                        cursorSprite.setFrame(13);
                        spriteDone = true;
                    }
                    break;
                }
                if (clearFlags[3] == 1) {
                    cursorSprite.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
                    if (cursorSprite.frame == 1) {
                        if (cursorSprite.isFinished()) {
                            cursorSprite.setFrame(0);
                            spriteDone = false;
                            if (goBack) {
                                changeState((byte) 7);
                                goBack = false;
                                break;
                            }
                            if (goNext) {
                                changeState((byte) 2);
                                goNext = false;
                            }
                            break;
                        }
                        cursorSprite.setPlaying(true);
                        break;
                    }
                    if (!cursorSprite.isFinished()) {
                        cursorSprite.setPlaying(true);
                    }
                    if (!spriteDone && cursorSprite.isFinished()) {
                        cursorSprite.setFrame(2);
                        spriteDone = true;
                    }
                    break;
                }
                if (clearFlags[2] == 1) {
                    cursorSprite.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
                    if (cursorSprite.frame == 7) {
                        if (cursorSprite.isFinished()) {
                            cursorSprite.setFrame(7);
                            spriteDone = false;
                            if (goBack) {
                                changeState((byte) 7);
                                goBack = false;
                                break;
                            }
                            if (goNext) {
                                changeState((byte) 2);
                                goNext = false;
                            }
                            break;
                        }
                        cursorSprite.setPlaying(true);
                        break;
                    }
                    if (!cursorSprite.isFinished()) {
                        cursorSprite.setPlaying(true);
                    }
                    if (!spriteDone && cursorSprite.isFinished()) {
                        cursorSprite.setFrame(8);
                        spriteDone = true;
                    }
                }
                break;
            case 9:
                mainSprite.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
                cursorSprite.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
                // Frame 1 is the exit animation: goBack leads to state 2 and goNext to state 12.
                if (cursorSprite.frame == 1) {
                    cursorSprite.setPlaying(true);
                    if (cursorSprite.isFinished()) {
                        cursorSprite.setFrame(0);
                        if (goBack) {
                            changeState((byte) 2);
                            goBack = false;
                            break;
                        }
                        if (goNext) {
                            changeState((byte) 12);
                            goNext = false;
                        }
                    }
                    break;
                }
                // While the cursor is unfinished it is kept playing on frame 3, and the results
                // are drawn only once it has finished.
                if (!cursorSprite.isFinished()) {
                    cursorSprite.setPlaying(true);
                    cursorSprite.setFrame(3);
                    break;
                }
                // Each cup row draws its medal from results[variant][cup][0] and its level icon
                // from entry 1, with rows about 90 pixels apart.
                drawMedal(g, RaceScene.results[RaceScene.variant][0][0], 0, 74, 53);
                drawMedal(g, RaceScene.results[RaceScene.variant][1][0], 1, 74, 143);
                drawMedal(g, RaceScene.results[RaceScene.variant][2][0], 2, 74, 233);
                drawLevelIcon(g, RaceScene.results[RaceScene.variant][0][1], 178, 39);
                drawLevelIcon(g, RaceScene.results[RaceScene.variant][1][1], 179, 130);
                drawLevelIcon(g, RaceScene.results[RaceScene.variant][2][1], 178, 221);
                break;
            case 10:
                mainSprite.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
                cursorSprite.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
                // Exit: goBack returns to state 7 in gameMode 4 and to state 2 otherwise, and
                // goNext opens state 12.
                if (cursorSprite.frame == 1) {
                    cursorSprite.setPlaying(true);
                    if (cursorSprite.isFinished()) {
                        cursorSprite.setFrame(0);
                        if (goBack) {
                            if (gameMode == 4) {
                                changeState((byte) 7);
                            } else {
                                changeState((byte) 2);
                            }
                            goBack = false;
                            break;
                        }
                        if (goNext) {
                            changeState((byte) 12);
                            goNext = false;
                        }
                    }
                    break;
                }
                // The grade icons for tracks 0..5 are drawn 43 pixels apart. Mode 3 reads the
                // grade from timeRecords entry 14, mode 4 from records entry 7.
                if (!cursorSprite.isFinished()) {
                    cursorSprite.setPlaying(true);
                    cursorSprite.setFrame(3);
                }
                if (!GameCanvas.paused) {
                    if (gameMode == 3) {
                        for (int i = 0; i < 6; i++) {
                            drawRank(g, RaceScene.timeRecords[RaceScene.variant][i][14], 47, 49 + i * 43);
                        }
                        break;
                    }
                    if (gameMode == 4) {
                        for (int i = 0; i < 6; i++) {
                            drawRank(g, RaceScene.records[i][7], 47, 49 + i * 43);
                        }
                    }
                }
                break;
            case 11:
                mainSprite.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
                break;
            case 12:
                // goBack is checked on every frame here and returns to previousState.
                mainSprite.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
                if (goBack) {
                    changeState(previousState);
                    goBack = false;
                }
                break;
            case 13:
                // Nothing is drawn while the canvas is paused.
                if (!GameCanvas.paused) {
                    mainSprite.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
                    cursorSprite.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
                    GameUtil.drawText(g, GameConstants.descriptionTexts[scrollIndex + pageIndex], textX,
                            GameUtil.width == 240 ? 294 : 192, 16777215, 0);
                    // Text longer than the screen scrolls further before it restarts: text 300
                    // pixels wide on a 240-pixel screen resets once textX is below -(300 - 240) -
                    // 50 = -110, and then starts again at 190.
                    int textWidth = GameUtil.font.stringWidth(GameConstants.descriptionTexts[scrollIndex + pageIndex]);
                    if (textX < 0 - (textWidth - GameUtil.width > 0 ? textWidth - GameUtil.width : 0) - 50) {
                        textX = GameUtil.width - 50;
                    } else {
                        textX -= 3;
                    }
                    carSelect.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
                    // Frame 2 is the exit animation: goBack leads to state 12, and goNext is only
                    // cleared.
                    if (cursorSprite.frame == 2) {
                        cursorSprite.setPlaying(true);
                        if (cursorSprite.isFinished()) {
                            cursorSprite.setFrame(1);
                            if (goBack) {
                                changeState((byte) 12);
                                goBack = false;
                                break;
                            }
                            if (goNext) {
                                goNext = false;
                            }
                        }
                        break;
                    }
                    if (!cursorSprite.isFinished()) {
                        cursorSprite.setPlaying(true);
                        break;
                    }
                    // Only items pageIndex to pageIndex + 5 (pageIndex + 3 on narrower screens)
                    // are drawn, each row with its price from priceOf.
                    for (int i = 0; i < shopItems.size(); i++) {
                        Actor item = (Actor) shopItems.elementAt(i);
                        if (i >= pageIndex && i <= (GameUtil.width == 240 ? 5 : 3) + pageIndex) {
                            item.paint(g, GameUtil.width == 240 ? 80 : 34,
                                    (GameUtil.width == 240 ? 70 : 49) + (i - pageIndex) * (GameUtil.width == 240 ? 32 : 27), null);
                            GameUtil.drawNumber(g, GameUtil.width == 240 ? 165 : 118,
                                    (GameUtil.width == 240 ? 64 : 42) + (i - pageIndex) * (GameUtil.width == 240 ? 32 : 27), 0, 14,
                                    numbersImage, 9, 14, priceOf(item), 1, 2, 8);
                        }
                    }
                    // Equipped items stack upward from the bottom, 35 pixels apart (30 on narrower
                    // screens), matching the grid cursor positions.
                    for (int i = 0; i < equippedItems.size(); i++) {
                        Actor item = (Actor) equippedItems.elementAt(i);
                        item.paint(g, GameUtil.width == 240 ? 221 : 160,
                                (GameUtil.width == 240 ? 302 : 193) - (GameUtil.width == 240 ? 35 : 30) * i, null);
                    }
                    GameUtil.drawNumber(g, GameUtil.width == 240 ? 160 : 115, GameUtil.width == 240 ? 263 : 157, 0, 14,
                            numbersImage, 9, 14, coins, 1, 2, 8);
                    fifthSprite.setPlaying(true);
                    thirdSprite.setPlaying(true);
                    fourthSprite.setPlaying(true);
                    // Arrows mark more items below or above the visible rows.
                    if (pageIndex < 3) {
                        if (slotLimitFlag) {
                            fourthSprite.paint(g, 79, 257, null);
                        } else if (pageIndex < 2) {
                            fourthSprite.paint(g, 79, 257, null);
                        }
                    }
                    if (pageIndex > 0) {
                        thirdSprite.paint(g, 79, 42, null);
                    }
                    // The cursor sits on a list row, or on equipped slot scrollOffset through
                    // buttonPositions[6 + scrollOffset]; on narrower screens the points are
                    // shifted by fixed offsets.
                    if (!inGrid) {
                        fifthSprite.paint(g, buttonPositions[scrollIndex][0] - (GameUtil.width == 240 ? 0 : 46),
                                buttonPositions[scrollIndex][1] - (GameUtil.width == 240 ? 0 : 21 + 5 * scrollIndex), null);
                        break;
                    }
                    fifthSprite.paint(g, buttonPositions[scrollOffset + 6][0] - (GameUtil.width == 240 ? 0 : 62),
                            buttonPositions[scrollOffset + 6][1] - (GameUtil.width == 240 ? 0 : 110 - 6 * scrollOffset), null);
                }
                break;
            case 14:
                mainSprite.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
                // karting27Image holds one row per car, 27 pixels high (17 on narrower screens),
                // in three columns 66 pixels wide (50): column 0 for a locked car, column 2 for
                // the selected car and column 1 otherwise. A star marks each car whose entry 2 is
                // set.
                for (int i = 0; i < 8; i++) {
                    if (unlockedLevels[i][0] == 0) {
                        GameUtil.drawRegion(g, karting27Image, GameUtil.width == 240 ? 88 : 65,
                                (GameUtil.width == 240 ? 73 : 50) + (GameUtil.width == 240 ? 27 : 17) * i, 0,
                                (GameUtil.width == 240 ? 27 : 17) * i, GameUtil.width == 240 ? 66 : 50,
                                GameUtil.width == 240 ? 27 : 17, 0);
                    } else if (i == menuSelection) {
                        GameUtil.drawRegion(g, karting27Image, GameUtil.width == 240 ? 88 : 65,
                                (GameUtil.width == 240 ? 73 : 50) + (GameUtil.width == 240 ? 27 : 17) * i,
                                (GameUtil.width == 240 ? 66 : 50) << 1, (GameUtil.width == 240 ? 27 : 17) * i,
                                GameUtil.width == 240 ? 66 : 50, GameUtil.width == 240 ? 27 : 17, 0);
                    } else {
                        GameUtil.drawRegion(g, karting27Image, GameUtil.width == 240 ? 88 : 65,
                                (GameUtil.width == 240 ? 73 : 50) + (GameUtil.width == 240 ? 27 : 17) * i,
                                GameUtil.width == 240 ? 66 : 50, (GameUtil.width == 240 ? 27 : 17) * i,
                                GameUtil.width == 240 ? 66 : 50, GameUtil.width == 240 ? 27 : 17, 0);
                    }
                    if (unlockedLevels[i][2] == 1) {
                        GameUtil.drawImage(g, starImage, GameUtil.width == 240 ? 167 : 120,
                                (GameUtil.width == 240 ? 76 : 50) + i * (GameUtil.width == 240 ? 27 : 17), 0);
                    }
                }
                // The selection marker is drawn at the row of menuSelection.
                GameUtil.drawImage(g, karting30Image, GameUtil.width == 240 ? 50 : 35,
                        (GameUtil.width == 240 ? 76 : 50) + menuSelection * (GameUtil.width == 240 ? 27 : 17), 0);
                // Counts down one per frame, and the star is drawn while splashCounter % 6 is
                // below 3. At 0 the star flag of the selected car is set and saved, and the
                // counter ends at -1, which lets keys through again.
                if (splashCounter >= 0) {
                    if (splashCounter > 0) {
                        // blink the newly earned star
                        if (splashCounter % 6 < 3) {
                            GameUtil.drawImage(g, starImage, GameUtil.width == 240 ? 167 : 120,
                                    (GameUtil.width == 240 ? 76 : 50) + menuSelection * (GameUtil.width == 240 ? 27 : 17), 0);
                        }
                        splashCounter--;
                        break;
                    }
                    if (unlockedLevels[menuSelection][2] == 0) {
                        unlockedLevels[menuSelection][2] = 1;
                        saveState();
                    }
                    splashCounter--;
                }
                break;
            case 15:
                // The cursor plays its entry animation once and is then set to frame 1.
                if (!itemChosen && cursorSprite.isFinished()) {
                    cursorSprite.setFrame(1);
                    itemChosen = true;
                }
                if (cursorSprite.mode == 7) {
                    cursorSprite.setMode(7);
                } else {
                    cursorSprite.setPlaying(true);
                }
                cursorSprite.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
                break;
            case 16:
                if (!itemChosen && cursorSprite.isFinished()) {
                    cursorSprite.setFrame(1);
                    itemChosen = true;
                }
                if (cursorSprite.mode == 7) {
                    cursorSprite.setMode(7);
                } else {
                    cursorSprite.setPlaying(true);
                }
                cursorSprite.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
                break;
            case 17:
                if (!GameCanvas.paused) {
                    GameUtil.drawImage(g, storyImage, (GameUtil.width - storyImage.getWidth()) / 2, 0, 0);
                    for (int i = 0; i < pageLines.length; i++) {
                        if ((scrollPos - (GameUtil.width == 240 ? 200 : 160)) / 18 <= 0) {
                            if (i <= 12) {
                                GameUtil.drawTextClipped(g, pageLines[i], 30,
                                        (GameUtil.width == 240 ? 288 : 180) + i * 18 - scrollPos, 16777215, 0,
                                        GameUtil.width == 240 ? textColumnA : textColumnB);
                            }
                        } else if (i > (scrollPos - (GameUtil.width == 240 ? 200 : 160)) / 18
                                && i < (scrollPos - (GameUtil.width == 240 ? 200 : 160)) / 18 + 12) {
                            GameUtil.drawTextClipped(g, pageLines[i], 30,
                                    (GameUtil.width == 240 ? 288 : 180) + i * 18 - scrollPos, 16777215, 0,
                                    GameUtil.width == 240 ? textColumnA : textColumnB);
                        }
                    }
                    scrollPos += 2;
                    // At the end the race starts from the car's progress, with the hint range from
                    // entries 0 and 1 of the route's lapBounds table. A 10-line text ends at 10 *
                    // 18 + 200 = 380 on a 240-pixel-wide screen.
                    if (scrollPos >= pageLines.length * 18 + (GameUtil.width == 240 ? 200 : 100)) {
                        scrollPos = 0;
                        if (raceMode == 0) {
                            currentLevel = RaceScene.turnOrder[carIndex][unlockedLevels[carIndex][1]];
                            gameMain.switchTo(2);
                            GameCanvas.hud.startHints(RaceScene.lapBoundsA[carIndex][0], RaceScene.lapBoundsA[carIndex][1]);
                        } else {
                            currentLevel = RaceScene.pairTable[RaceScene.slotIndex[carIndex]][unlockedLevels[carIndex][1]];
                            gameMain.switchTo(2);
                            GameCanvas.hud.startHints(RaceScene.lapBoundsB[RaceScene.slotIndex[carIndex]][0],
                                    RaceScene.lapBoundsB[RaceScene.slotIndex[carIndex]][1]);
                        }
                    }
                    GameUtil.drawText(g, skipLabel, 0, GameUtil.width == 240 ? 280 : 175, 16777215, 0);
                }
                break;
            default:
                break;
        }
        // Soft keys: states 1, 4 and 5 draw the back label instead. State 6 draws the right icon
        // only while MessageDialog.mode is 0 or 5, and states 15 and 16 always draw both. Other
        // states draw both unless the dialog mode is 2 or the state is 0, 17 or -1.
        if (state != 4 && state != 1 && state != 5) {
            if (state == 6) {
                if (MessageDialog.mode != 0 && MessageDialog.mode != 5) {
                    GameUtil.drawRegion(g, mainImage, 4, GameUtil.height - 18 - 4, 0, 0, 18, 18, 0);
                    return;
                }
                GameUtil.drawRegion(g, mainImage, 4, GameUtil.height - 18 - 4, 0, 0, 18, 18, 0);
                GameUtil.drawRegion(g, mainImage, GameUtil.width - 18 - 4, GameUtil.height - 18 - 4, 18, 0, 18, 18, 0);
                return;
            }
            if (state != 15 && state != 16) {
                if (MessageDialog.mode != 2 && state != 17 && state != -1) {
                    if (state == 0) {
                        return;
                    }
                    GameUtil.drawRegion(g, mainImage, 4, GameUtil.height - 18 - 4, 0, 0, 18, 18, 0);
                    GameUtil.drawRegion(g, mainImage, GameUtil.width - 18 - 4, GameUtil.height - 18 - 4, 18, 0, 18, 18, 0);
                }
                return;
            }
            GameUtil.drawRegion(g, mainImage, 4, GameUtil.height - 18 - 4, 0, 0, 18, 18, 0);
            GameUtil.drawRegion(g, mainImage, GameUtil.width - 18 - 4, GameUtil.height - 18 - 4, 18, 0, 18, 18, 0);
            return;
        }
        GameUtil.drawOutlinedText(g, "返回", 0, GameUtil.height, 16776960, 11427383, 32);
    }

    /**
     * Clears the race clocks, lap flashing, tutorial and award flags, and RaceScene's per-race
     * values before a race. Star and box counts are kept in gameMode 2, so they add up over a cup.
     * Story mode restarts RaceScene.storyPhase at 0 and drops the popup text, and gameMode 0 keeps
     * MessageDialog.bannerImage.
     */
    public final void reset() {
        bestTime = 0L;
        pauseTotal = 0L;
        lapStart = 0L;
        pauseStart = 0L;
        pauseTick = 0L;
        elapsedMs = 0L;
        textOffsetX = -10;
        clearTimerActive = true;
        timerRunning = true;
        lapFlashTimer = -1;
        timerVisible = false;
        lapIndex = 0;
        lapDone[0] = false;
        lapDone[1] = false;
        racerIndex = 0;
        resultState = -1;
        if (gameMode != 2) {
            starCount = 0;
            boxCount = 0;
        }
        tutorialStep = 0;
        tutorialDelay = -1;
        inputReady = true;
        awardsCounting = false;
        awardsCounted = false;
        alertFlag = false;
        Stage.popupOffset = 0;
        revealTicks = 0;
        resultRank = 0;
        RaceScene.retryCount = 0;
        RaceScene.cupPhase = -1;
        if (gameMode == 1) {
            RaceScene.storyPhase = 0;
        }
        RaceScene.tutorialDone = false;
        RaceScene.storyIntroDone = false;
        rankingDone = false;
        // A fresh 6 by 12 array is made for every race.
        RaceScene.arrowPaths = new int[6][12];
        RaceScene.lapCounter = 0;
        RaceScene.retryCount = 0;
        if (gameMode == 1) {
            duelActive = false;
            Stage.popupText = null;
        }
        timerSprite.setFrame(0);
        countdownSprite.setFrame(0);
        if (trackSprite != null) {
            trackSprite.setFrame(0);
        }
        splashCounter = -1;
        if (gameMode != 0) {
            MessageDialog.bannerImage = null;
        }
        RaceScene.hintLines = null;
    }

    /**
     * Unlocks a car when a story stage is cleared. On route 0, stages 1, 3 and 5 unlock cars 2, 4
     * and 6; on route 1 they unlock cars 7, 3 and 5. A car that is already unlocked is left as it
     * is, and the car's label from RaceScene.labels goes into the dialog text.
     */
    public static void unlockCharacter(int stageId, int route) {
        String name = "";
        if (route == 0) {
            switch (stageId) {
                case 1:
                    if (unlockedLevels[2][0] != 1) {
                        unlockedLevels[2][0] = 1;
                        name = RaceScene.labels[2];
                    }
                    break;
                case 3:
                    if (unlockedLevels[4][0] != 1) {
                        unlockedLevels[4][0] = 1;
                        name = RaceScene.labels[4];
                    }
                    break;
                case 5:
                    if (unlockedLevels[6][0] != 1) {
                        unlockedLevels[6][0] = 1;
                        name = RaceScene.labels[6];
                    }
                    break;
                default:
                    break;
            }
        } else if (route == 1) {
            switch (stageId) {
                case 1:
                    if (unlockedLevels[7][0] != 1) {
                        unlockedLevels[7][0] = 1;
                        name = RaceScene.labels[7];
                    }
                    break;
                case 3:
                    if (unlockedLevels[3][0] != 1) {
                        unlockedLevels[3][0] = 1;
                        name = RaceScene.labels[3];
                    }
                    break;
                case 5:
                    if (unlockedLevels[5][0] != 1) {
                        unlockedLevels[5][0] = 1;
                        name = RaceScene.labels[5];
                    }
                    break;
                default:
                    break;
            }
        }
        if (name != "") {
            MessageDialog.bannerImage = MessageDialog.showDialog("新角色“" + name + "”可以选择了!", 176, false, 2);
        }
    }

    /**
     * Tutorial flow. With no delay pending, it waits for the open message to close and for the key
     * (or game action) each step asks for. It then waits 5 * Stage.TICKS_PER_SECOND ticks before showing
     * the next message.
     */
    public final void updateTutorial(int key) {
        // Waiting phase: nothing happens until the open message has fully appeared.
        if (tutorialDelay < 0) {
            if (!MessageDialog.fullyShown) {
                return;
            }
            switch (tutorialStep) {
                case 0:
                    // Most steps accept key 4 or 15. Step 1 takes key 1 or 3 or a lastKey of 14 or
                    // 16, step 2 takes key 2 or 18, and step 6 takes key 0 or 12. Steps 7, 9 and
                    // 10 wait on the player racer's state and pending items instead of a key.
                    if (key != 4 && key != 15) {
                        break;
                    }
                    MessageDialog.visible = false;
                    tutorialDelay = 5 * Stage.TICKS_PER_SECOND;
                    startSprite.setFrame(1);
                    return;
                case 1:
                    if (key != 3 && key != 1 && GameCanvas.lastKey != 16 && GameCanvas.lastKey != 14) {
                        break;
                    }
                    MessageDialog.visible = false;
                    tutorialDelay = 5 * Stage.TICKS_PER_SECOND;
                    startSprite.setFrame(2);
                    return;
                case 2:
                    if (key != 2 && key != 18) {
                        break;
                    }
                    MessageDialog.visible = false;
                    tutorialDelay = 5 * Stage.TICKS_PER_SECOND;
                    startSprite.setFrame(4);
                    return;
                case 3:
                    if (key != 4 && key != 15) {
                        break;
                    }
                    MessageDialog.visible = false;
                    tutorialDelay = 5 * Stage.TICKS_PER_SECOND;
                    return;
                case 4:
                    if (key != 4 && key != 15) {
                        break;
                    }
                    MessageDialog.visible = false;
                    tutorialDelay = 5 * Stage.TICKS_PER_SECOND;
                    startSprite.setFrame(4);
                    return;
                case 5:
                    if (key != 4 && key != 15) {
                        break;
                    }
                    MessageDialog.visible = false;
                    tutorialDelay = 5 * Stage.TICKS_PER_SECOND;
                    startSprite.setFrame(0);
                    return;
                case 6:
                    if (key != 0 && key != 12) {
                        break;
                    }
                    MessageDialog.visible = false;
                    tutorialDelay = 5 * Stage.TICKS_PER_SECOND;
                    startSprite.setVisible(false);
                    return;
                case 7:
                    if (RaceScene.playerRacer.state == 2) {
                        MessageDialog.visible = false;
                        tutorialDelay = 5 * Stage.TICKS_PER_SECOND;
                        startSprite.setVisible(true);
                        startSprite.setFrame(4);
                        return;
                    }
                    break;
                case 8:
                    if (key != 4 && key != 15) {
                        break;
                    }
                    MessageDialog.visible = false;
                    tutorialDelay = 5 * Stage.TICKS_PER_SECOND;
                    startSprite.setFrame(4);
                    startSprite.setVisible(false);
                    return;
                case 9:
                    if (RaceScene.playerRacer.pending.size() > 0) {
                        MessageDialog.visible = false;
                        tutorialDelay = 5 * Stage.TICKS_PER_SECOND;
                        return;
                    }
                    break;
                case 10:
                    if (RaceScene.playerRacer.pending.size() <= 0) {
                        MessageDialog.visible = false;
                        startSprite.setVisible(true);
                        tutorialDelay = 5 * Stage.TICKS_PER_SECOND;
                        return;
                    }
                    break;
                case 11:
                    // The last step leaves the tutorial: the dialog closes, the clock stops, the
                    // canvas switches back and state 7 opens.
                    if (key == 4 || key == 15) {
                        MessageDialog.close();
                        clearTimerActive = false;
                        gameMain.switchTo(0);
                        changeState((byte) 7);
                    }
                    GameCanvas.clearKeys();
                    break;
                default:
                    break;
            }
            return;
        }
        // Countdown phase: a delay of D shows the next message on call D + 1, so a delay of 50
        // shows it on the 51st call. tutorialDelay then drops to -1 and the waiting phase resumes.
        // At most 11 messages are shown, entries 1 to 11 of RaceScene.messages.
        if (tutorialDelay <= 0 && tutorialStep < 11) {
            MessageDialog.bannerImage = MessageDialog.showDialog(RaceScene.messages[tutorialStep + 1], 176, false, 4);
            colorIndex = 1;
            // Some steps also change the race: step 3 turns input back on, step 4 shows
            // objectSpecs of kind 0, step 7 shows spriteSpecs of kind 2 and step 9 shows
            // objectSpecs of kind 1, each also enabled.
            if (++tutorialStep == 3) {
                inputReady = true;
            } else if (tutorialStep == 4) {
                for (int i = 0; i < GameCanvas.hud.objectSpecs.size(); i++) {
                    if (GameCanvas.hud.objectSpecs.elementAt(i) instanceof game.Actor) {
                        game.Actor item = (game.Actor) GameCanvas.hud.objectSpecs.elementAt(i);
                        if (item.kind == 0) {
                            item.setVisible(true);
                            item.enabled = true;
                        }
                    }
                }
            } else if (tutorialStep == 7) {
                for (int i = 0; i < GameCanvas.hud.spriteSpecs.size(); i++) {
                    if ((Actor) GameCanvas.hud.spriteSpecs.elementAt(i) instanceof game.Actor) {
                        game.Actor item = (game.Actor) GameCanvas.hud.spriteSpecs.elementAt(i);
                        if (item.kind == 2) {
                            item.setVisible(true);
                            item.enabled = true;
                        }
                    }
                }
            } else if (tutorialStep == 9) {
                for (int i = 0; i < GameCanvas.hud.objectSpecs.size(); i++) {
                    if (GameCanvas.hud.objectSpecs.elementAt(i) instanceof game.Actor) {
                        game.Actor item = (game.Actor) GameCanvas.hud.objectSpecs.elementAt(i);
                        if (item.kind == 1) {
                            item.setVisible(true);
                            item.enabled = true;
                        }
                    }
                }
            }
            MessageDialog.open();
        }
        tutorialDelay--;
    }

    /**
     * Shop input. The list cursor (scrollIndex and pageIndex) and the equipped-slot cursor
     * (scrollOffset) are separate, and keys 1 and 3 switch between them. Confirm buys the selected
     * item or the next slot, or sells the selected equipped item, then copies the equipped ids
     * into both saved id arrays and saves. Input is ignored during the exit animation.
     */
    private void handleShop(int key) {
        if (cursorSprite.frame == 2) {
            return;
        }
        // Selected index before the move, so the marquee restarts only when the selection has
        // changed.
        int previous = scrollIndex + pageIndex;
        switch (key) {
            case 0:
                // In the grid, key 0 moves up one slot and stops at the top slot, slotCount - 2.
                if (inGrid) {
                    if (scrollOffset < slotCount - 2) {
                        scrollOffset++;
                        return;
                    }
                    scrollOffset = slotCount - 2;
                    return;
                }
                // In the list the cursor moves up a row; at the top row it shows an earlier page
                // instead, stopping at page 0.
                if (scrollIndex == 0) {
                    scrollIndex = 0;
                    pageIndex--;
                    if (pageIndex <= 0) {
                        pageIndex = 0;
                    }
                } else {
                    scrollIndex--;
                }
                if (previous != scrollIndex + pageIndex) {
                    textX = GameUtil.width - 50;
                    return;
                }
                break;
            case 1:
                // Entering the grid starts on the top slot.
                scrollOffset = slotCount - 2;
                inGrid = true;
                return;
            case 2:
                if (inGrid) {
                    if (scrollOffset == 0) {
                        scrollOffset = 0;
                        return;
                    }
                    scrollOffset--;
                    return;
                }
                // At the bottom row the page moves on, clamped so that the last item ends on the
                // bottom row: with 9 items and 6 rows pageIndex stops at 3, and with 8 items at 2;
                // with 4 rows it stops at 5 and 4.
                if (scrollIndex == (GameUtil.width == 240 ? 5 : 3)) {
                    scrollIndex = GameUtil.width == 240 ? 5 : 3;
                    pageIndex++;
                    if (slotLimitFlag) {
                        if (pageIndex > (GameUtil.width == 240 ? 2 : 4)) {
                            pageIndex = GameUtil.width == 240 ? 3 : 5;
                        }
                    } else if (pageIndex > (GameUtil.width == 240 ? 1 : 3)) {
                        pageIndex = GameUtil.width == 240 ? 2 : 4;
                    }
                } else {
                    scrollIndex++;
                }
                if (previous != scrollIndex + pageIndex) {
                    textX = GameUtil.width - 50;
                    return;
                }
                break;
            case 3:
                scrollIndex = 0;
                inGrid = false;
                return;
            case 4:
                if (inGrid) {
                    // selling an equipped item refunds half its price
                    if (equippedItems.size() != 0 && scrollOffset < equippedItems.size()) {
                        // A 400-coin item refunds 200. After removal the id slot at the new list
                        // size is cleared, and the loop below rewrites the slots before it.
                        Actor item = (Actor) equippedItems.elementAt(scrollOffset);
                        coins += priceOf(item) / 2;
                        equippedItems.removeElementAt(scrollOffset);
                        item.release();
                        savedEquipIds[equippedItems.size()] = equippedIds[equippedItems.size()] = 0;
                    }
                } else {
                    int index = scrollIndex + pageIndex;
                    int price = priceOf((Actor) shopItems.elementAt(index));
                    switch (index) {
                        // Index 8 is the slot item. It costs 5000, 8000 or 10000 at slotCount 3, 4
                        // and 5, and adds one slot. When the sixth slot is bought it leaves the
                        // list and the page moves back to 2.
                        case 8:
                            if (slotCount <= 5) {
                                if (coins >= price) {
                                    coins -= price;
                                    slotCount = ++slotCount > 6 ? 6 : slotCount;
                                    carSelect.setFrame(slotCount - 1);
                                    if (slotCount == 6) {
                                        shopItems.removeElement(shopItems.elementAt(index));
                                        slotLimitFlag = false;
                                        pageIndex = 2;
                                    }
                                    break;
                                }
                                MessageDialog.bannerImage = MessageDialog.showDialog("金币不够！", 176, false, 2);
                            }
                            break;
                        default:
                            // Other items need a free slot (fewer than slotCount - 1 equipped) and
                            // enough coins. The bought actor is a new copy, so the shop entry
                            // stays on offer.
                            if (equippedItems.size() < slotCount - 1) {
                                if (coins >= price) {
                                    coins -= price;
                                    Actor item = new Actor(menuResource, ((Actor) shopItems.elementAt(index)).getId());
                                    equippedItems.addElement(item);
                                    break;
                                }
                                MessageDialog.bannerImage = MessageDialog.showDialog("金币不够！", 176, false, 2);
                            }
                            break;
                    }
                }
                // The equipped ids are written into both id arrays after every confirm, and
                // slotLimit records slotCount - 1 for the next load.
                for (int i = 0; i < equippedItems.size(); i++) {
                    savedEquipIds[i] = (byte) ((Actor) equippedItems.elementAt(i)).getId();
                    equippedIds[i] = (byte) ((Actor) equippedItems.elementAt(i)).getId();
                }
                slotLimit = (byte) (slotCount - 1);
                saveState();
                break;
            case 6:
                // Back starts the exit animation (frame 2), which paintTitle turns into state 12.
                if (cursorSprite.frame != 2) {
                    cursorSprite.setFrame(2);
                    inGrid = false;
                    goBack = true;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Price of a shop actor by its id: ids 35 to 42 have fixed prices, id 43 follows slotCount
     * (8000 at 4, 10000 at 5, 5000 otherwise), and any other id costs 0.
     */
    private static int priceOf(Actor item) {
        int price = 0;
        switch (item.getId()) {
            case 35:
                price = 500;
                break;
            case 36:
                price = 300;
                break;
            case 37:
                price = 250;
                break;
            case 38:
                price = 300;
                break;
            case 39:
                price = 400;
                break;
            case 40:
                price = 200;
                break;
            case 41:
                price = 250;
                break;
            case 42:
                price = 400;
                break;
            case 43:
                if (slotCount == 4) {
                    price = 8000;
                    break;
                }
                if (slotCount == 5) {
                    price = 10000;
                    break;
                }
                price = 5000;
                break;
            default:
                break;
        }
        return price;
    }

    /**
     * Closes the open in-race menu: the clock runs again, the menu state's exit step runs through
     * GameCanvas.gameState, and state becomes -1. States 15 and 16 check for -1 on their next
     * entry to reset their cursor.
     */
    private static void resumeGame() {
        timerRunning = true;
        GameCanvas.gameState.enterOrExitState(state, false);
        state = -1;
    }

    /**
     * Serialises progress, stats, records, equipment and settings in one fixed order into a byte
     * array and stores it as one record. loadState reads the same fields in the same order, so any
     * change here has to be made there as well. If writing throws, data stays null and nothing is
     * stored.
     */
    public static void saveState() {
        byte[] data = null;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            GameUtil.write(saveValid, out);
            GameUtil.write(unlockFlags, out);
            GameUtil.write(clearFlags, out);
            GameUtil.write(unlockedLevels, out);
            GameUtil.write(coins, out);
            GameUtil.write(levelStats, out);
            GameUtil.write(RaceScene.results, out);
            GameUtil.write(RaceScene.timeRecords, out);
            GameUtil.write(RaceScene.records, out);
            GameUtil.write(slotLimit, out);
            GameUtil.write(savedEquipIds, out);
            GameUtil.write(equippedIds, out);
            GameUtil.write(volumeLevel, out);
            GameUtil.write(hardMode, out);
            GameUtil.write(activated, out);
            GameUtil.write(activationFlag, out);
            GameUtil.write(activationCodes, out);
            GameUtil.write(activationState, out);
            data = buffer.toByteArray();
            out.close();
            buffer.close();
        } catch (Exception ex) {
        }
        if (data != null) {
            GameUtil.saveRecord("sheep", data);
        }
    }

    /**
     * Reads the record written by saveState, field by field in the same order. With no record the
     * defaults stay. If reading fails partway, the fields read before the failure keep their new
     * values and the rest keep their old ones.
     */
    public static void loadState() {
        byte[] data;
        if ((data = GameUtil.loadRecord("sheep")) == null) {
            return;
        }
        try {
            ByteArrayInputStream buffer = new ByteArrayInputStream(data);
            DataInputStream in;
            saveValid = GameUtil.readBoolean(in = new DataInputStream(buffer));
            unlockFlags = GameUtil.read(unlockFlags, in);
            clearFlags = GameUtil.read(clearFlags, in);
            unlockedLevels = GameUtil.read(unlockedLevels, in);
            // coins and volumeLevel are read as ints and slotLimit as a short, matching the types
            // of the fields that saveState writes.
            coins = GameUtil.readInt(in);
            levelStats = GameUtil.read(levelStats, in);
            RaceScene.results = GameUtil.read(RaceScene.results, in);
            RaceScene.timeRecords = GameUtil.read(RaceScene.timeRecords, in);
            RaceScene.records = GameUtil.read(RaceScene.records, in);
            slotLimit = GameUtil.readShort(in);
            savedEquipIds = GameUtil.read(savedEquipIds, in);
            equippedIds = GameUtil.read(equippedIds, in);
            volumeLevel = GameUtil.readInt(in);
            hardMode = GameUtil.readBoolean(in);
            activated = GameUtil.readBoolean(in);
            activationFlag = GameUtil.readBoolean(in);
            activationCodes = GameUtil.read(activationCodes, in);
            activationState = GameUtil.read(activationState, in);
            in.close();
            buffer.close();
            return;
        } catch (Exception ex) {
            System.out.println("RMS ------------------------------err");
            return;
        }
    }

    /**
     * A medal of 1, 2 or 3 picks state 9's second, third or fourth sprite and draws the given
     * frame at row y; 0 and other values draw nothing.
     */
    private static void drawMedal(Graphics g, int medal, int frame, int x, int y) {
        Actor sprite = null;
        switch (medal) {
            case 1:
                sprite = secondSprite;
                break;
            case 2:
                sprite = thirdSprite;
                break;
            case 3:
                sprite = fourthSprite;
                break;
            default:
                break;
        }
        if (sprite != null) {
            sprite.setFrame(frame);
            sprite.paint(g, 74, y, null);
        }
    }

    /**
     * Values 1 to 4 draw fifthSprite frames 0 to 3 at (x, y); -1 and other values draw nothing.
     */
    private static void drawLevelIcon(Graphics g, int level, int x, int y) {
        switch (level) {
            case -1:
                return;
            case 1:
                fifthSprite.setFrame(0);
                fifthSprite.paint(g, x, y, null);
                return;
            case 2:
                fifthSprite.setFrame(1);
                fifthSprite.paint(g, x, y, null);
                return;
            case 3:
                fifthSprite.setFrame(2);
                fifthSprite.paint(g, x, y, null);
                return;
            case 4:
                fifthSprite.setFrame(3);
                fifthSprite.paint(g, x, y, null);
                break;
            default:
                break;
        }
    }

    /**
     * Grade icon for the level list of state 10: values 1 to 4 draw gearSprite frames 0 to 3 at
     * row y, and -1 and other values draw nothing.
     */
    private static void drawRank(Graphics g, int rank, int x, int y) {
        switch (rank) {
            case -1:
                return;
            case 1:
                gearSprite.setFrame(0);
                gearSprite.paint(g, 47, y, null);
                return;
            case 2:
                gearSprite.setFrame(1);
                gearSprite.paint(g, 47, y, null);
                return;
            case 3:
                gearSprite.setFrame(2);
                gearSprite.paint(g, 47, y, null);
                return;
            case 4:
                gearSprite.setFrame(3);
                gearSprite.paint(g, 47, y, null);
                break;
            default:
                break;
        }
    }

    /**
     * Grade letter: values 1 to 4 draw C, B, A and S, 4 pixels left of and 8 pixels above (x, y);
     * -1 and other values draw nothing.
     */
    private static void drawGrade(Graphics g, int grade, int x, int y) {
        switch (grade) {
            case -1:
                return;
            case 1:
                GameUtil.drawOutlinedText(g, "C", x - 4, y - 8, 65535, 22616, 0);
                return;
            case 2:
                GameUtil.drawOutlinedText(g, "B", x - 4, y - 8, 65535, 22616, 0);
                return;
            case 3:
                GameUtil.drawOutlinedText(g, "A", x - 4, y - 8, 65535, 22616, 0);
                return;
            case 4:
                GameUtil.drawOutlinedText(g, "S", x - 4, y - 8, 65535, 22616, 0);
                break;
            default:
                break;
        }
    }
}
