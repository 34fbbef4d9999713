/*
 * Runs the game's menu screens and the set-up around each race as a state machine keyed by the
 * byte currentState. changeState releases the old state's sprites through setupState and
 * releaseState, records previousState, then builds the new state's sprites. Key handlers
 * (handleKey, handleScreenKey, handleUpgradeKey) often only set returnPending or raceRequested and
 * start a closing animation; drawOverlay, called each frame, draws the current state and makes the
 * deferred transition once that animation finishes. enterScreen(50) creates the shared confirm,
 * selection, lock and shop sprites, while startRace, resetState, the HUD drawers and
 * handleTimedKey serve the race itself. Progress lives in static fields shared with RaceData,
 * GameMain and DialogState, and saveProgress and loadProgress write and read it as one record in a
 * fixed field order.
 */
package game;

import QQForum.QQForum_2;

import engine.anim.BinResource;
import engine.anim.Sprite;
import engine.core.DialogManager;
import engine.core.GfxUtil;
import engine.core.ScreenListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly every field is static, so other classes read and write currentState, trackIndex,
 * raceMode, the timers and the unlock tables directly. The instance fields hold cursors, scroll
 * offsets and deferred-transition flags for the menus.
 */
public final class RaceScreen implements ScreenListener, RaceEventListener, GameConstants {
    /**
     * Set by the constructor; the menus use it to switch the game's own state with setState(0) or
     * setState(2).
     */
    private static GameMain mainGame = null;
    public static BinResource menuResource = null;
    public static DialogState dialogController;
    /**
     * Hint lines drawn by drawStartLights on the loading screen; they are filled when the title is
     * left, from a random string between 497 and 519 wrapped at 156 px.
     */
    public static String[] helpLines = null;
    /**
     * -1 means no menu state is active. drawOverlay calls changeState(0) while nextScreen is -1,
     * and clearPendingState puts the value back to -1 when the pause menu closes.
     */
    public static byte currentState = -1;
    /**
     * changeState sets this to the state being left before the new state is built. Pause cases 15
     * and 16 use it to tell a fresh pause (-1) from a return from settings or help, and the gym
     * uses it to tell whether it was opened from the pre-race menu (12) or the mode menu (7).
     */
    private static byte previousState = -1;
    /**
     * Target of the back action in the pre-race menu (state 12). The mode menu stores 14, 9, 10 or
     * 7 here, so backing out returns to the list the race was chosen from.
     */
    public static byte pendingState = -1;
    /**
     * Cursor anchors for the shop screen (state 13). Entries 0 to 5 are indexed by upgradeRow for
     * the item list, and entries 6 to 10 by 6 + upgradeCol for the equipped column. The 240-wide
     * layout uses them as they are; the smaller layout subtracts offsets, e.g. upgradeRow 2 gives
     * x 80 - 46 = 34 and y 134 - (21 + 5 * 2) = 103.
     */
    private short[][] menuPositions = new short[][]{
            {80, 70},
            {80, 102},
            {80, 134},
            {80, 166},
            {80, 198},
            {80, 230},
            {222, 300},
            {222, 265},
            {222, 230},
            {222, 195},
            {222, 160}
    };
    /**
     * Latched true by the pause-menu draw cases once the opening animation of mainSprite has
     * finished and action 1 is set, so that switch happens once.
     */
    private boolean startTriggered = false;
    /**
     * Guards the single switch from a speed menu's opening animation to its first selectable
     * action in draw case 8; it is cleared again when the closing animation ends.
     */
    private boolean shopConfirmed = false;
    /**
     * Deferred back request. A key handler sets it together with a closing animation, and
     * drawOverlay changes state only when that animation reports finished, then clears it.
     */
    private boolean returnPending = false;
    /**
     * Deferred forward request, handled like returnPending. Every draw case checks returnPending
     * first, so a pending return wins if both are set.
     */
    private boolean raceRequested = false;
    /**
     * When true the shop cursor sits in the equipped-items column (upgradeCol) instead of the item
     * list (upgradeRow).
     */
    private boolean upgradeSlotMode = false;
    /**
     * Visible row of the shop list cursor; the selected item index is upgradeRow + upgradeScroll.
     */
    private int upgradeRow = 0;
    private int upgradeCol = 0;
    /**
     * Set when the character-select cursor moves. Draw case 2 then replays the portrait transition
     * (subSprite3, then subSprite4) and clears the flag when done.
     */
    private boolean needsRedraw = false;
    /**
     * Number of shop items scrolled off the top of the list; handleUpgradeKey caps it so the last
     * item ends on the bottom row.
     */
    private int upgradeScroll = 0;
    /**
     * String index chosen at random from 497 to 519 when the title is left; its text becomes
     * helpLines.
     */
    public static int textIndex;
    /**
     * Chooses which light sprites drawStartLights puts in the lead and third positions: 0 gives A
     * and C, any other value gives D and E.
     */
    public static int raceSide;
    /**
     * Story screen (state 17) text: the raw string, its wrapped lines, the skip label and the
     * vertical scroll in pixels, which rises by 2 per drawn frame.
     */
    private String cachedStory = null;
    private String[] storyPages = null;
    private String skipLabel = null;
    private int storyScrollX = 0;
    /**
     * Passed as the last argument of drawClippedString on the story screen: storyXs on the
     * 240-wide layout, storyYs otherwise.
     */
    private short[] storyXs = new short[]{30, 110, 180, 256};
    private short[] storyYs = new short[]{30, 81, 180, 150};
    /**
     * Sprite ids per character for the state 2 icon strip. itemIconsMain is drawn for unlocked
     * characters and itemIconsAlt for locked ones, both indexed 0 to 7.
     */
    private static short[] itemIconsAlt = new short[]{-1, -1, 61, 62, 63, 65, 64, 60};
    private static short[] itemIconsMain = new short[]{52, 54, 53, 51, 55, 57, 56, 50};
    /**
     * Set to 0 for story characters 0 and 1 and to 1 for the rest (state 14). It selects
     * storyLevels and storySections or groupLevels and groupSections, and how drawCountdown words
     * the required place.
     */
    public static int modeIndex = 0;
    /**
     * Cursor of the story character list in state 14. It only stops on characters whose
     * unlockMatrix[i][0] is 1, and it becomes trackIndex on confirm.
     */
    private static byte selectedIndex = 0;

    /**
     * Title and loading animations. setupState(0) creates them lazily, and drawOverlay releases
     * them when it passes through nextScreen 3.
     */
    private static Sprite titleSprite = null;
    private static Sprite loadingSprite = null;
    private static Image starImage = null;
    public static Image numberSheet = null;
    private static Image arrowImage = null;
    public static Image sparkImage = null;
    private static Image trackImage = null;
    public static Image numbersSheet = null;
    public static Image energyBar = null;
    private static Image energyLineImage = null;
    public static Image homeIcon = null;
    private static Image storyImage = null;
    public static Image menuBanner = null;
    private static Sprite backSprite = null;
    private static Sprite mainSprite = null;
    private static Sprite subSprite1 = null;
    private static Sprite subSprite2 = null;
    private static Sprite subSprite3 = null;
    private static Sprite subSprite4 = null;
    private static Sprite subSprite5 = null;
    /**
     * Car sprites for state 2, indexed by character and built from carColors; releaseState
     * releases and nulls all eight.
     */
    private static Sprite[] carSprites = new Sprite[8];
    public static Sprite levelSprite = null;
    private static Sprite startLightA = null;
    private static Sprite startLightB = null;
    private static Sprite startLightC = null;
    private static Sprite startLightD = null;
    private static Sprite startLightE = null;
    private static Sprite countdownSprite = null;
    private static Sprite gradeSprite = null;
    public static Sprite raceSprite = null;
    public static Sprite resultSprite = null;
    private static Sprite finishSprite = null;
    public static Sprite statSprite1 = null;
    public static Sprite statSprite2 = null;
    public static Sprite rankSprite = null;
    public static Sprite speedSprite = null;
    public static Sprite lockSprite = null;
    public static Sprite lockSprite2 = null;
    private static Sprite badgeSprite = null;
    private static Sprite confirmSprite = null;
    private static Sprite confirmBackSprite = null;
    private static Sprite confirmOkSprite = null;
    private static Sprite selectionSprite = null;
    private static Sprite hintSprite = null;
    private static Sprite extraSprite = null;
    private static Sprite[] activeIcons = new Sprite[8];
    private static Sprite[] inactiveIcons = new Sprite[8];
    public static Sprite levelStatSprite = null;
    public static Sprite statCountSprite = null;
    public static Sprite countSprite = null;
    public static Image checkImage = null;
    public static Sprite upgradeSprite = null;
    public static Sprite upgradeSprite2 = null;
    /**
     * Sprites from the bulk load in enterScreen(50). menuItemCount counts them, and each tenth one
     * triggers the next image load.
     */
    private Vector menuItems = new Vector();
    private int menuItemCount = 0;
    /**
     * Reset to 0 by every changeState. drawFrame draws its outer border and fill only while the
     * counter is 0 or 1, so the first frame after a state change repaints the whole panel.
     * handleKey adds 1 in states 6 to 12, subtracts 1 elsewhere, and resets it on keys 4 and 5.
     */
    public static int frameCounter = 0;
    private int optionIndexB;
    private int optionIndexA;
    /**
     * X position of a scrolling hint line in the mode menu and the shop. It moves 3 px left per
     * drawn frame and restarts from the right.
     */
    private int textScrollX = GfxUtil.screenWidth;
    /**
     * Star blink countdown in story select (state 14). -1 means idle, and keys there are ignored
     * while it is 0 or more. When it reaches 0 the selected character's star flag is set and
     * saved.
     */
    public static int holdTimer = -1;
    /**
     * Start-up step read by drawOverlay. -1 enters the title state; 2 plays the loading animation
     * and counts down introCountdown; 3 releases the title and loading sprites and attaches this
     * screen; 0 draws the start lights; 1 is the normal menu phase. handleKey ignores input unless
     * this is 1 or the title state is shown.
     */
    private static int nextScreen = -1;
    /**
     * drawStartLights sets this together with raceFinished when loading ends while runMode is 2;
     * resetState clears raceOver.
     */
    public static boolean raceOver = false;
    /**
     * drawStartLights sets this when the menu phase begins, and the next handleKey call consumes
     * it.
     */
    private static boolean resetRequested = false;
    public static boolean raceFinished = false;
    /**
     * Horizontal shift of the state 2 icon strip in icon widths; it is zero or negative. Icon i is
     * drawn at base + spacing * (i + scrollShift).
     */
    private int scrollShift = 0;
    /**
     * Gym (state 3) editing. upgradeSelIndex is the stat row (0 to 3, or -1 when none);
     * upgradeMode tells whether stats are being edited; upgradeLevels holds the pending increase
     * per stat in steps of 5; upgradeSpent is what those steps will cost. carStats and coins
     * change only when the purchase is confirmed.
     */
    private int upgradeSelIndex = -1;
    private boolean upgradeMode = false;
    private int[] upgradeLevels = new int[]{0, 0, 0, 0};
    private int upgradeSpent = 0;
    /**
     * Shop list sprites, ids 34 upward, built in enterScreen(50). Index 8 (id 42) is the slot
     * expansion, and it is removed once six slots are owned.
     */
    private Vector shopItems = new Vector();
    private int menuSelection = 0;
    /**
     * True while the shop list still holds the slot expansion entry; it changes the scroll caps
     * and the down arrow.
     */
    private boolean hasExtraSlot = true;
    /**
     * Items bought for the next race. spawnPlayer moves them into the player's kart, zeroes
     * equippedIds and empties this list, so each purchase lasts one race.
     */
    private static Vector equippedItems = new Vector();
    public static int trackIndex = 0;
    /**
     * Opponent ids and their aiChance values from the first race of a cup. While spawnFlag is
     * true, spawnOpponents rebuilds the same opponents with the same values.
     */
    private static int[] placedCarOrder = new int[5];
    private static int[] placedCarQ = new int[5];
    /**
     * Grade 1 to 4, drawn by drawGradeLetter as C, B, A or S; 0 draws nothing.
     */
    private int rankHudState = 0;
    private Image lastImage = null;
    public static boolean showCredits = false;
    public static int subLevel = 0;
    /**
     * -1 before any choice. The mode menu sets 1 to 4, and its item 5 sets 0, the guided run
     * driven by handleTimedKey. Mode 2 is the cup series, using cupLevels, stageIndex and
     * subLevel; mode 1 uses the story tables.
     */
    public static int raceMode = -1;
    /**
     * X of the lead start light in drawStartLights. It rises 3 px a frame from -10 and is set to
     * 60 when the menu phase starts.
     */
    public static int lightX = -10;
    /**
     * Index into the per-level tables (grid positions, par times, records); set by whichever menu
     * starts the race.
     */
    public static int currentLevel = -1;
    private static int mainMenuCursor = 0;
    private static int modeCursor = 0;
    private static int unusedCursor = 0;
    public static boolean raceInit = false;
    public static boolean freshFlag = true;
    /**
     * Race timing in milliseconds, shared with other classes. drawCountdown adds each level's
     * allowance to raceTime and starts the timer, and resuming from pause adds the paused span to
     * elapsedTime. resetState zeroes all of them.
     */
    public static long raceTime = 0;
    public static boolean timerActive = false;
    /**
     * Shown by the HUD while flashTimer is negative, and graded against the level record by
     * drawFinalResult.
     */
    public static long remainingTime = 10000;
    public static long elapsedTime = 0;
    public static long raceStart = 0;
    private static long lastTickTime = 0;
    public static long lastLapTime = 0;
    /**
     * Up to four lap entries. drawResults lists all four and compares the sum of the first three
     * against par.
     */
    public static long[] lapTimes = new long[4];
    public static int lapIndex = 0;
    /**
     * 1000 divided by the frame rate, truncated: a frame rate of 15 gives 66. introCountdown and
     * the cheat energy are multiples of it.
     */
    private static int frameDelayMs = 1000 / (int) GameMain.frameRate;
    /**
     * Negative means the HUD shows the remaining time. A positive value counts down while the
     * current lap time blinks, and 0 advances lapIndex.
     */
    public static int flashTimer = -1;
    /**
     * In drawResults, a true entry draws the matching record in digit row 0 instead of row 14.
     */
    public static boolean[] finishedFlags = new boolean[]{false, false};
    /**
     * Kept across the races of a cup, since resetState clears them only outside raceMode 2.
     * drawFinalResult stores a grade only when bestRank reaches the level's requirement.
     */
    static int rankStateA = 0;
    static int bestRank = 0;
    /**
     * Selects the drawFinalResult panel: 0 shows times and grade, 1 shows the other panel, and -1
     * (after resetState) shows neither.
     */
    public static int resultState = -1;
    public static boolean unlockFlagA = false;
    public static boolean unlockFlagB = false;
    public static int bonusA = 0;
    public static int bonusB = 0;
    public static int bonusC = 0;
    public static int bonusD = 0;
    public static boolean flagA = false;
    public static boolean flagB = false;
    public static boolean spawnFlag = false;
    static int[] rankThresholds = {600, 300, 150, 120, 60, 0};
    /**
     * Step of the guided run, 0 to 11. phaseCooldown counts calls of handleTimedKey between a
     * completed step and the next step's text; -1 means waiting for input.
     */
    public static int phase = 0;
    private static int phaseCooldown = -1;
    /**
     * Cleared when the guided run opens its first dialog, and set again at phase 3 and by
     * resetState.
     */
    public static boolean menuReady = true;
    /**
     * Current stats per character, 8 rows of 4. The gym adds confirmed upgrades here and
     * saveProgress stores the table. drawStatBars draws each value against carMaxStats, which an
     * upgrade step may not pass.
     */
    public static short[][] carStats = new short[][]{{50, 20, 15, 20}, {35, 5, 30, 55}, {20, 20, 40, 25}, {10, 20, 50, 15}, {45, 25, 5, 15}, {5, 15, 25, 40}, {15, 40, 25, 10}, {20, 50, 15, 5}};
    public static short[][] carMaxStats = new short[][]{{100, 55, 50, 65}, {85, 15, 75, 100}, {55, 60, 85, 65}, {30, 65, 100, 35}, {90, 70, 20, 40}, {20, 45, 80, 85}, {50, 80, 70, 30}, {75, 100, 45, 20}};
    private static boolean saveFlagA = false;
    private static short[] saveArrayA = new short[]{0, 0, 0, 0, 0};
    /**
     * Entries 2 and 3 pick one of three speed-menu layouts in state 8. With entry 2 at 0 the
     * layout uses actions 11 to 14; with entry 3 at 1 it uses 0 to 5; otherwise, with entry 2 at
     * 1, it uses 6 to 10.
     */
    public static short[] unlockedBits = new short[]{1, 1, 0, 0};
    /**
     * Saved form of the slot count: enterScreen(50) sets unlockedSlots to this plus 1, and the
     * shop writes unlockedSlots - 1 back. At 5 (six slots) enterScreen leaves the expansion entry
     * out of the shop.
     */
    private static short upgradeLevelCount = 2;
    private static short[] upgradeMirror = new short[]{0, 0, 0, 0, 0};
    /**
     * Per-slot ids of equipped items, mirrored from equippedItems by the shop. A 0 entry is an
     * empty slot, and enterScreen(50) rebuilds equippedItems from the nonzero entries.
     */
    public static short[] equippedIds = new short[]{0, 0, 0, 0, 0};
    /**
     * One row per character. [0] is 1 once the character is selectable; [1] is the story progress
     * step that indexes storyLevels, groupLevels and opponentLists; [2] is the star flag set after
     * the story-select blink.
     */
    public static short[][] unlockMatrix = new short[8][3];
    private String[] creditLines;
    private int creditScroll;
    /**
     * Sprite id of the car drawn for each character in state 2; the index is the character.
     */
    public static final int carColors[] = {38, 41, 34, 36, 39, 40, 37, 35};
    /**
     * Panel colours for drawFrame as 0xRRGGBB ints, indexed by colorScheme (0 or 1).
     */
    private static final int[] panelBorderColor = new int[]{0, 0};
    private static final int[] panelLightColor = new int[]{7302835, 9628523};
    private static final int[] panelShadowColor = new int[]{4144752, 1540106};
    private static final int[] panelFillColor = new int[]{5197452, 5227037};
    private static final int[] panelAccentColor = new int[]{3026257, 13035271};
    public static int colorScheme = 0;
    public static int stageIndex = 0;
    /**
     * Currency spent in the gym and the shop; saved as an int.
     */
    static int coins = 0;
    /**
     * Number of shop slots owned, 3 to 6. The player can equip unlockedSlots - 1 items, and the
     * kart's maxQueued is set to the same number.
     */
    private static int unlockedSlots = 3;
    /**
     * Grid slot given to the next opponent, cycling 0 to 2; resetState puts it back to 0.
     */
    private static int spawnIndex = 0;
    /**
     * Index into GameConstants.volumeLevels and the state 1 sprite action, 0 to 5. Music is only
     * started while it is nonzero, and leaving the title with key 6 sets it to 0.
     */
    public static int difficulty = 0;
    private static int unusedB = 0;
    private static String[] helpLinesStatic = null;
    private int helpScroll = 0;
    /**
     * Loading-screen countdown in frames. With frameDelayMs 50 it starts at 300, and at 200 it
     * starts the intro track and creates the start-light sprites.
     */
    private static int introCountdown = 6 * frameDelayMs;
    /**
     * Saved flag; when set, spawnPlayer fills the player's energy to 100 * frameDelayMs.
     */
    public static boolean cheatFlag = false;
    /**
     * Saved gate. When false, the speed list shows a dialog instead of moving, the cup list
     * ignores or refuses moves, and the shop and gym entries of the pre-race menu show a dialog.
     */
    private static boolean shopUnlocked = true;
    private static boolean flagG = false;
    private static short[] saveBlobH = new short[]{0, 0};
    private static short[] saveBlobI = new short[]{0, 0};

    /**
     * Stores the game for later setState calls, creates the dialog controller bound to this screen
     * and resets the music track; no sprites are built here.
     */
    public RaceScreen(GameMain gameMain) {
        mainGame = gameMain;
        dialogController = new DialogState(this, mainGame);
        GameMain.musicTrack = 0;
    }

    /**
     * Only code 50 does anything. It bulk-loads the menu sprites and images, builds the shared
     * sprites used by the menus, shop and race HUD, then derives the slot count and equipped items
     * from saved fields, so it reflects saved progress only if loadProgress ran before it.
     */
    public final void enterScreen(int screenCode) {
        switch (screenCode) {
            case 50:
                // Loads ids 0 to 78 except the skipped ones, which are created individually
                // elsewhere. Sixteen of the listed ids fall in range, so 63 sprites load and
                // menuItemCount passes 10, 20, ... 60, firing each image load below once.
                for (int i = 0; i < 79; i++) {
                    if (i == 25 || i == 8 || i == 29 || i == 28 || i == 30 || i == 75 || i == 74 || i == 73 || i == 77 || i == 72 || i == 70 || i == 48 || i == 76 || i == 71 || i == 49 || i == 78 || i == 79)
                        continue;
                    Sprite sprite = new Sprite(menuResource, (short) i);
                    menuItems.addElement(sprite);
                    menuItemCount++;
                    if (menuItemCount == 10) {
                        numberSheet = GfxUtil.loadImage("m_numbers", GameMain.imageSource);
                        starImage = GfxUtil.loadImage("xingxing", GameMain.imageSource);
                    } else if (menuItemCount == 20)
                        arrowImage = GfxUtil.loadImage("m_karting_30", GameMain.imageSource);
                    else if (menuItemCount == 30)
                        sparkImage = GfxUtil.loadImage("xiaodian", GameMain.imageSource);
                    else if (menuItemCount == 40)
                        checkImage = GfxUtil.loadImage("m_karting_51", GameMain.imageSource);
                    else if (menuItemCount == 50)
                        energyBar = GfxUtil.loadImage("m_eneryline0", GameMain.imageSource);
                    else if (menuItemCount == 60) {
                        numbersSheet = GfxUtil.loadImage("m_numbers1", GameMain.imageSource);
                        menuBanner = GfxUtil.loadImage("gmenu", GameMain.imageSource);
                    }

                }

                // Characters 0 and 1 are marked selectable here whatever the saved data says.
                unlockMatrix[0][0] = 1;
                unlockMatrix[1][0] = 1;
                new Sprite(menuResource, (short) 67);

                raceSprite = new Sprite(menuResource, (short) 26);
                raceSprite.setVisible(false);
                levelStatSprite = new Sprite(menuResource, (short) 13);
                levelStatSprite.setAction(2);
                statCountSprite = new Sprite(menuResource, (short) 13);
                statCountSprite.setAction(6);
                countSprite = new Sprite(menuResource, (short) 13);
                upgradeSprite = new Sprite(menuResource, (short) 14);
                upgradeSprite2 = new Sprite(menuResource, (short) 13);
                upgradeSprite2.setAction(7);
                new Sprite(menuResource, (short) 16);
                resultSprite = new Sprite(menuResource, (short) 69);
                finishSprite = new Sprite(menuResource, (short) 31);
                levelSprite = new Sprite(menuResource, (short) 23);
                rankSprite = new Sprite(menuResource, (short) 32);
                statSprite1 = new Sprite(menuResource, (short) 43);
                statSprite2 = new Sprite(menuResource, (short) 66);
                speedSprite = new Sprite(menuResource, (short) 45);
                lockSprite = new Sprite(menuResource, (short) 46);
                lockSprite.setAction(4);
                lockSprite2 = new Sprite(menuResource, (short) 46);
                lockSprite2.setAction(3);
                badgeSprite = new Sprite(menuResource, (short) 47);
                confirmSprite = new Sprite(menuResource, (short) 70);
                confirmBackSprite = new Sprite(menuResource, (short) 49);
                confirmOkSprite = new Sprite(menuResource, (short) 71);
                confirmOkSprite.setAction(1);
                selectionSprite = new Sprite(menuResource, (short) 77);
                selectionSprite.setAction(1);

                new Sprite(menuResource, (short) 22);
                hintSprite = new Sprite(menuResource, (short) 22);
                hintSprite.setAction(2);

                // Nine entries (ids 34 to 42) while fewer than six slots are owned. At
                // upgradeLevelCount 5 the expansion id 42 is left out and hasExtraSlot is cleared.
                int shopItemCount = upgradeLevelCount == 5 ? 8 : 9;


                for (int i = 0; i < shopItemCount; i++) {
                    Sprite itemSprite = new Sprite(menuResource, (short) (i + 34));
                    shopItems.addElement(itemSprite);
                    if (shopItemCount == 8)
                        hasExtraSlot = false;
                }


                // Restores the slot count from the saved value, e.g. 2 gives 3 slots, and shows it
                // on the indicator, whose action is unlockedSlots - 1.
                unlockedSlots = upgradeLevelCount + 1;
                levelStatSprite.setAction(unlockedSlots - 1);

                // Recreates one equipped-item sprite for each nonzero saved id, in slot order.
                for (int i = 0; i < equippedIds.length; i++) {
                    if (equippedIds[i] != 0) {
                        Sprite itemSprite = new Sprite(menuResource, equippedIds[i]);
                        equippedItems.addElement(itemSprite);
                    }
                }
                break;
        }
    }

    /**
     * Switches the menu state and ignores a switch to the current state. Releasing first, setting
     * previousState next and activating last means setupState for the new state sees previousState
     * as the state just left.
     */
    public final void changeState(byte targetState) {
        if (targetState == currentState)
            return;

        // States 15, 16, 1 and 4 are entered from the in-race pause menu, so they leave the game's
        // own state alone; every other target puts the game into state 0.
        if (targetState != 15 && targetState != 16 && targetState != 1 && targetState != 4)
            mainGame.setState(0);


        setupState(currentState, false);
        previousState = currentState;
        currentState = targetState;
        setupState(currentState, true);
        // Restarts the counter so drawFrame repaints its outer frame on the new state's first
        // frame.
        frameCounter = 0;
    }

    /**
     * Builds one state's sprites and text when activate is true, and calls releaseState otherwise.
     * The back, main and sub sprite slots are shared between states, so only one state's set
     * exists at a time.
     */
    private void setupState(int stateCode, boolean activate) {

        switch (stateCode) {
            case 0:
                if (activate) {
                    // menu.bin is loaded once and kept; the sprites in this class are cut from it.
                    if (menuResource == null)
                        menuResource = new BinResource("menu.bin", false);
                    if (titleSprite == null)
                        titleSprite = new Sprite(menuResource, (short) 73);
                    if (loadingSprite == null)
                        loadingSprite = new Sprite(menuResource, (short) 74);
                    homeIcon = GfxUtil.loadImage("m_main_5", GameMain.imageSource);
                    GfxUtil.loadImage("sound", GameMain.imageSource);
                } else {
                    releaseState();
                }
                break;
            case 1:
                if (activate) {
                    backSprite = new Sprite(menuResource, (short) 28);
                    backSprite.setAction(0);
                    mainSprite = new Sprite(menuResource, (short) 27);

                    // The volume sprite starts at the current difficulty when a player exists or
                    // in runMode 2, and at action 0 otherwise.
                    if (DialogManager.player != null) {
                        mainSprite.setAction(difficulty);
                    } else if (GameMain.runMode == 2) {
                        mainSprite.setAction(difficulty);
                    } else {
                        mainSprite.setAction(0);
                    }
                } else {
                    releaseState();
                }
                break;
            case 2:
                if (activate) {
                    backSprite = new Sprite(menuResource, (short) 8);
                    backSprite.setAction(0);
                    mainSprite = new Sprite(menuResource, (short) 4);
                    mainSprite.setAction(0);
                    subSprite1 = new Sprite(menuResource, (short) 4);
                    subSprite1.setAction(3);

                    subSprite2 = new Sprite(menuResource, (short) 22);
                    subSprite2.setAction(0);
                    subSprite3 = new Sprite(menuResource, (short) 4);
                    subSprite3.setAction(4);
                    subSprite4 = new Sprite(menuResource, (short) 4);
                    subSprite4.setAction(5);
                    subSprite5 = new Sprite(menuResource, (short) 4);
                    subSprite5.setAction(6);
                    gradeSprite = new Sprite(menuResource, (short) 10);
                    gradeSprite.setAction(0);

                    // Assets for all eight characters are built up front, so the strip and car can
                    // be drawn for any trackIndex.
                    for (int i = 0; i < 8; i++) {
                        carSprites[i] = new Sprite(menuResource, (short) carColors[i]);
                        activeIcons[i] = new Sprite(menuResource, itemIconsMain[i]);
                        inactiveIcons[i] = new Sprite(menuResource, itemIconsAlt[i]);
                    }
                } else
                    releaseState();
                break;
            case 3:
                if (activate) {
                    backSprite = new Sprite(menuResource, (short) 8);
                    backSprite.setAction(0);
                    mainSprite = new Sprite(menuResource, (short) 5);
                    mainSprite.setAction(1);
                    subSprite1 = new Sprite(menuResource, (short) 5);
                    subSprite1.setAction(4);
                    subSprite2 = new Sprite(menuResource, (short) 5);
                    subSprite2.setAction(2);
                    subSprite4 = new Sprite(menuResource, (short) 22);
                    subSprite4.setAction(trackIndex);
                    subSprite5 = new Sprite(menuResource, (short) 12);
                    subSprite5.setAction(0);
                    // Strip image that drawPanel reads for the stat bars; releaseState does not
                    // null it.
                    energyLineImage = GfxUtil.loadImage("m_eneryline1", GameMain.imageSource);
                } else
                    releaseState();
                break;
            case 4:
                if (activate) {
                    // The help text is split at '|' and wrapped to 120 px per line for the
                    // scrolling help page.
                    helpLinesStatic = GfxUtil.splitLines("\u6e38\u620f\u57fa\u672c\u64cd\u4f5c:|\u8d5b\u8f66\u884c\u9a76\u662f\u81ea\u52a8\u7684\uff0c\u65e0\u9700\u64cd\u4f5c|\u65b9\u5411\u952e\u4e0a/\u6570\u5b57\u952e2:|\u4f7f\u7528\u661f\u80fd\u52a0\u901f|\u65b9\u5411\u952e\u4e0b/\u6570\u5b57\u952e8:|\u5239\u8f66\u51cf\u901f|\u65b9\u5411\u952e\u5de6/\u6570\u5b57\u952e4:|\u8d5b\u8f66\u5de6\u8f6c|\u65b9\u5411\u952e\u53f3/\u6570\u5b57\u952e6:|\u8d5b\u8f66\u53f3\u8f6c|\u786e\u5b9a\u952e/\u6570\u5b57\u952e5:|\u4f7f\u7528\u6700\u4e0b\u683c\u4e2d\u7684\u9053\u5177|\u6570\u5b57\u952e1/\u6570\u5b57\u952e3:|\u6b63\u53cd\u5411\u5207\u6362|\u661f\u80fd\u7cfb\u7edf:|\u6e38\u620f\u4e2d\u6240\u6709\u7684\u8f66\u8f86\u90fd\u53ef\u4ee5\u5229\u7528\u661f\u661f\u7684\u80fd\u91cf\uff08\u7b80\u79f0\u201c\u661f\u80fd\u201d\uff09\u52a0\u901f\u3002|\u6e38\u620f\u4e0b\u65b9\u7684\u661f\u80fd\u69fd\u4f1a\u663e\u793a\u5f53\u524d\u50a8\u5b58\u7684\u661f\u80fd\uff0c\u8d5b\u8f66\u52a0\u901f\u7684\u65f6\u5019\uff0c\u661f\u80fd\u69fd\u5185\u7684\u661f\u80fd\u4e5f\u4f1a\u5feb\u901f\u51cf\u5c11\uff0c\u5f53\u661f\u80fd\u69fd\u4e3a\u7a7a\u7684\u65f6\u5019\uff0c\u4f1a\u7ed3\u675f\u8d5b\u8f66\u52a0\u901f\u72b6\u6001\u3002|\u661f\u80fd\u7684\u7d2f\u79ef\u6709\u4ee5\u4e0b\u51e0\u4e2a\u9014\u5f84|1.\u968f\u7740\u65f6\u95f4\uff0c\u661f\u80fd\u69fd\u4f1a\u7f13\u6162\u7684\u6c47\u805a\u661f\u80fd\u3002|2.\u83b7\u53d6\u8d5b\u9053\u4e0a\u7684\u661f\u661f\u4f1a\u589e\u52a0\u661f\u80fd\u3002|3.\u4f7f\u7528\u9053\u5177\u661f\u74f6\u53ef\u4ee5\u77ac\u95f4\u5927\u5e45\u589e\u52a0\u661f\u80fd\u3002|\u5730\u9762\u8bbe\u65bd\u4e0e\u969c\u788d:|\u52a0\u901f\u5668:\u8d5b\u8f66\u7ecf\u8fc7\u7684\u65f6\u5019\u53ef\u4ee5\u77ac\u95f4\u63d0\u901f\uff0c\u5e76\u4fdd\u6301\u4e00\u6bb5\u65f6\u95f4\u7684\u51b2\u523a\u3002|\u8349\u576a\u3001\u6563\u6c99\u3001\u77f3\u5b50:\u8d5b\u8f66\u7ecf\u8fc7\u7684\u65f6\u5019\u4f1a\u4e00\u76f4\u51cf\u901f\uff0c\u76f4\u5230\u79bb\u5f00\u4e3a\u6b62\u3002|\u6c34\u5751\u3001\u96ea\u6ce5:\u8d5b\u8f66\u7ecf\u8fc7\u7684\u65f6\u5019\u4f1a\u6253\u6ed1\uff0c\u65b9\u5411\u6539\u53d8\u5e76\u4e0d\u6613\u63a7\u5236\u3002|\u9053\u5177\u7684\u83b7\u5f97\u4e0e\u4f7f\u7528:|\u9014\u5f84\u8def\u4e0a\u7684\u95ee\u53f7\u888b\u5b50\u53ef\u4ee5\u968f\u673a\u83b7\u5f97\u9053\u5177\u3002|\u8717\u725b\u8fdf\u7f13\u6db2:\u53ef\u4ee5\u8ba9\u524d\u65b9\u6240\u6709\u7684\u8d5b\u8f66\u90fd\u51cf\u901f\u3002|\u8ddf\u8e2a\u5bfc\u5f39:\u76f4\u63a5\u70b8\u98de\u7b2c\u4e00\u540d\u3002|\u660f\u7761\u679c:\u8ba9\u524d\u65b9\u53ef\u89c1\u7684\u8d5b\u8f66\u624b\u7acb\u523b\u7761\u7740\u3002|\u9632\u62a4\u5957\u88c5:\u4fdd\u62a4\u81ea\u5df1\u4e0d\u53d7\u4efb\u4f55\u4e0d\u5229\u56e0\u7d20\u7684\u5f71\u54cd\u3002|\u661f\u74f6:\u7acb\u523b\u589e\u52a0\u661f\u80fd\u69fd\u5185\u7684\u661f\u80fd\u3002|\u94c1\u9489:\u4e22\u5728\u8def\u9762\u4e0a\uff0c\u78b0\u5230\u7684\u8d5b\u8f66\u4f1a\u7206\u80ce\u3002|\u75af\u7f8a\u83c7:\u4e22\u5728\u8def\u9762\u4e0a\uff0c\u78b0\u5230\u7684\u8d5b\u8f66\u624b\u4f1a\u7729\u6655\u7684\u5de6\u53f3\u98a0\u5012\u3002|\u6781\u901f\u53d1\u6761:\u8ba9\u8d5b\u8f66\u77ac\u95f4\u52a0\u901f\uff0c\u5e76\u7ef4\u6301\u4e00\u6bb5\u65f6\u95f4\u3002|\u9664\u6b64\u4e4b\u5916\uff0c\u6bcf\u4e2a\u89d2\u8272\u4f1a\u64c5\u957f\u4e0d\u540c\u7684\u9053\u5177\uff0c\u5f53\u4ed6\u4eec\u4f7f\u7528\u81ea\u5df1\u6240\u64c5\u957f\u7684\u9053\u5177\u7684\u65f6\u5019\uff0c\u6548\u679c\u8fd8\u4f1a\u63d0\u5347\u54e6\uff01",
                            '|', 120);
                    backSprite = new Sprite(menuResource, (short) 29);
                    //画滚动条
                    subSprite1 = new Sprite(menuResource, (short) 33);
                    subSprite1.setAction(2);
                    subSprite2 = new Sprite(menuResource, (short) 33);
                    subSprite2.setAction(3);
                } else
                    releaseState();
                break;
            case 5:
                if (activate) {
                    backSprite = new Sprite(menuResource, (short) 75);
                    backSprite.setAction(0);
                    // The credits are split at '|' without wrapping; each piece is one centred
                    // line.
                    creditLines = GfxUtil.split("喜羊羊卡丁车| 版本1.0|© EXAMPLE CO||开发商:|示例游戏公司||客服电话:|000-00000000-000||客服邮箱:|service@support.example|感谢您的支持！||本软件使用 DynaFont 。|DynaFont是 DynaComware|Taiwan Inc.的注册商标。", '|');
                    subSprite1 = new Sprite(menuResource, (short) 33);
                    subSprite1.setAction(0);
                    subSprite2 = new Sprite(menuResource, (short) 33);
                    subSprite2.setAction(1);
                } else
                    releaseState();
                break;
            // States 6 and 7 draw the confirm and selection sprites built in enterScreen(50).
            // Activation builds nothing, except that state 7 resets the character index and the
            // strip scroll.
            case 6:
                if (!activate)
                    releaseState();
                break;
            case 7:
                if (activate) {
                    trackIndex = 0;
                    scrollShift = 0;
                } else
                    releaseState();
                break;
            case 8:
                if (activate) {
                    backSprite = new Sprite(menuResource, (short) 8);
                    backSprite.setAction(0);
                    mainSprite = new Sprite(menuResource, (short) 7);

                    // The speed menu starts on the idle action of its layout: 11, 0 or 6, chosen
                    // by unlockedBits entries 2 and 3.
                    if (unlockedBits[2] == 0) {
                        mainSprite.setAction(11);
                    } else if (unlockedBits[3] == 1)
                        mainSprite.setAction(0);
                    else if (unlockedBits[2] == 1)
                        mainSprite.setAction(6);
                } else
                    releaseState();
                break;
            case 9:
                if (activate) {
                    backSprite = new Sprite(menuResource, (short) 8);
                    backSprite.setAction(0);
                    mainSprite = new Sprite(menuResource, (short) 6);
                    mainSprite.setAction(0);
                    subSprite1 = new Sprite(menuResource, (short) 9);
                    subSprite1.setAction(0);
                    subSprite4 = new Sprite(menuResource, (short) 47);

                } else {
                    releaseState();
                }
                break;
            case 10:
                if (activate) {
                    backSprite = new Sprite(menuResource, (short) 8);
                    backSprite.setAction(0);
                    mainSprite = new Sprite(menuResource, (short) 44);
                    mainSprite.setAction(3);
                } else
                    releaseState();
                break;
            case 11:
                if (activate)
                    backSprite = new Sprite(menuResource, (short) 79);
                else
                    releaseState();
                break;
            case 12:
                if (activate) {
                    backSprite = new Sprite(menuResource, (short) 25);
                    backSprite.setAction(3);
                    mainSprite = new Sprite(menuResource, (short) 16);
                    mainSprite.setAction(0);
                } else
                    releaseState();
                break;
            case 13:
                if (activate) {
                    backSprite = new Sprite(menuResource, (short) 8);
                    backSprite.setAction(0);
                    mainSprite = new Sprite(menuResource, (short) 17);
                    mainSprite.setAction(1);
                    subSprite1 = new Sprite(menuResource, (short) 17);
                    subSprite1.setAction(7);
                    subSprite2 = new Sprite(menuResource, (short) 33);
                    subSprite2.setAction(0);
                    subSprite3 = new Sprite(menuResource, (short) 33);
                    subSprite3.setAction(1);
                    subSprite4 = new Sprite(menuResource, (short) 18);
                    subSprite4.setAction(0);
                } else
                    releaseState();
                break;
            case 14:
                if (activate) {
                    backSprite = new Sprite(menuResource, (short) 30);
                    backSprite.setAction(0);
                    trackImage = GfxUtil.loadImage("m_karting_27", GameMain.imageSource);
                } else
                    releaseState();
                break;
            case 15:
                if (activate) {
                    // Pause menu with five options. previousState is -1 only when the menu is
                    // entered fresh from the race, because clearPendingState leaves -1; the cursor
                    // resets then, but keeps its place after a return from settings or help.
                    mainSprite = new Sprite(menuResource, (short) 11);
                    if (previousState == -1) {
                        optionIndexA = 0;
                    }
                    mainSprite.setAction(optionIndexA + 1);
                    DialogManager.stop();
                } else
                    releaseState();
                break;
            case 16:
                if (activate) {
                    mainSprite = new Sprite(menuResource, (short) 19);
                    if (previousState == -1) {
                        optionIndexB = 0;
                    }
                    mainSprite.setAction(optionIndexB + 1);
                    DialogManager.stop();
                } else
                    releaseState();
                break;
            case 17:
                if (activate) {
                    storyScrollX = 0;
                    storyImage = GfxUtil.loadImage("story", GameMain.imageSource);
                    // Story text index: characters 0 and 1 both use string 490, and character n
                    // above 1 uses 489 + n, e.g. character 3 reads 492.
                    cachedStory = menuResource.strings.getString(490 + (trackIndex == 0 ? 0 : trackIndex - 1), false);
                    // Lines wrap at 180 px on the 240-wide layout and at 125 px otherwise.
                    storyPages = GfxUtil.splitLines(cachedStory, '|', GfxUtil.screenWidth == 240 ? 180 : 125);
                    skipLabel = "跳过";
                } else
                    releaseState();
                break;
        }
    }

    /**
     * Releases and nulls every shared sprite slot, car sprite and icon, whichever state built
     * them, and drops the story and track images. A state's draw code needs its sprites rebuilt by
     * setupState before it runs again.
     */
    private void releaseState() {
        if (backSprite != null) {
            backSprite.release();
            backSprite = null;
        }
        if (mainSprite != null) {
            mainSprite.release();
            mainSprite = null;
        }
        if (subSprite1 != null) {
            subSprite1.release();
            subSprite1 = null;
        }
        if (subSprite2 != null) {
            subSprite2.release();
            subSprite2 = null;
        }
        if (subSprite3 != null) {
            subSprite3.release();
            subSprite3 = null;
        }
        if (subSprite4 != null) {
            subSprite4.release();
            subSprite4 = null;
        }
        if (subSprite5 != null) {
            subSprite5.release();
            subSprite5 = null;
        }

        for (int i = 0; i < 8; i++) {
            if (carSprites[i] != null)
                carSprites[i].release();
            carSprites[i] = null;
        }

        if (gradeSprite != null) {
            gradeSprite.release();
            gradeSprite = null;
        }

        if (activeIcons != null) {
            for (int i = 0; i < 8; i++) {
                if (activeIcons[i] != null) {
                    activeIcons[i].release();
                    activeIcons[i] = null;
                }
            }
        }
        if (inactiveIcons != null) {
            for (int i = 0; i < 8; i++) {
                if (inactiveIcons[i] != null) {
                    inactiveIcons[i].release();
                    inactiveIcons[i] = null;
                }
            }
        }
        cachedStory = null;
        storyPages = null;
        trackImage = null;
        storyImage = null;
    }

    /**
     * Plays the pre-race animation centred on screen each frame. When it finishes, the level's
     * allowance of timeTrialLevels[currentLevel][2] seconds is added to raceTime and the race
     * timer starts. The guided run then opens its first dialog, and story mode sets the popup that
     * names the required place.
     */
    public static void drawCountdown(Graphics graphics) {
        resultSprite.animate(true);
        resultSprite.draw(graphics, GfxUtil.screenWidth / 2, GfxUtil.screenHeight / 2, null);
        if (resultSprite.isFinished()) {
            raceTime += GameConstants.timeTrialLevels[currentLevel][2] * 1000;
            lastLapTime = System.currentTimeMillis();
            timerActive = true;
            raceInit = true;
            if (raceMode == 0) {
                menuReady = false;
                DialogState.open();
            }
            if (raceMode == 1) {
                flagB = true;
                // The required place is rankNames[progress] for modeIndex 0 and rankNames[2 +
                // progress * 3] otherwise, e.g. progress 1 reads entry 5.
                if (modeIndex == 0)
                    Kart.popupText = "要获得第" + RaceData.rankNames[unlockMatrix[trackIndex][1]] + "名才能过关！";
                else
                    Kart.popupText = "要获得第" + RaceData.rankNames[2 + unlockMatrix[trackIndex][1] * 3] + "名才能过关！";
            }
        }
    }

    /**
     * Draws the loading-screen parade. Each light sprite loops frames 0 to 2, the hint lines are
     * drawn near the top, and the sprites slide right 3 px per frame. Loading ends when
     * GameMain.loadPercent is at least 100 and lightX has passed 250; from -10 that takes 87
     * frames (-10 + 3 * 87 = 251).
     */
    public static void drawStartLights(Graphics graphics) {
        if (startLightA.frame == 3)
            startLightA.setFrame(0);
        else
            startLightA.animate(true);

        if (startLightE.frame == 3)
            startLightE.setFrame(0);
        else
            startLightE.animate(true);

        if (startLightD.frame == 3)
            startLightD.setFrame(0);
        else
            startLightD.animate(true);

        if (startLightC.frame == 3)
            startLightC.setFrame(0);
        else
            startLightC.animate(true);

        if (startLightB.frame == 3)
            startLightB.setFrame(0);
        else
            startLightB.animate(true);

        // Every line uses the x offset computed from the width of the first line, so all lines
        // share that line's left edge rather than each being centred.
        for (int i = 0; i < helpLines.length; i++)
            GfxUtil.drawString(graphics, helpLines[i], (GfxUtil.screenWidth - GfxUtil.font.stringWidth(helpLines[0])) / 2, (GfxUtil.screenWidth == 240 ? 20 : 10) + i * 20, 16777215, 0);

        // raceSide picks the lead and third sprites; startLightB is drawn twice, 20 and 80 px
        // behind the lead.
        if (raceSide == 0) {
            startLightA.draw(graphics, lightX, GfxUtil.screenHeight / 2 + 30, null);
            startLightB.draw(graphics, lightX - 20, GfxUtil.screenHeight / 2 + 25, null);
            startLightC.draw(graphics, lightX - 60, GfxUtil.screenHeight / 2 + 30, null);
            startLightB.draw(graphics, lightX - 80, GfxUtil.screenHeight / 2 + 25, null);
        } else {
            startLightD.draw(graphics, lightX, GfxUtil.screenHeight / 2 + 30, null);
            startLightB.draw(graphics, lightX - 20, GfxUtil.screenHeight / 2 + 25, null);
            startLightE.draw(graphics, lightX - 60, GfxUtil.screenHeight / 2 + 30, null);
            startLightB.draw(graphics, lightX - 80, GfxUtil.screenHeight / 2 + 25, null);
        }
        countdownSprite.draw(graphics, GfxUtil.screenWidth == 240 ? 170 : 110, GfxUtil.screenWidth == 240 ? 280 : 180, null);
        countdownSprite.animate(true);

        lightX += 3;
        if (GameMain.loadPercent >= 100 && lightX > 250) {
            if (GameMain.runMode == 2 || GameMain.runMode == 2) {
                raceOver = true;
                raceFinished = true;
            } else {
                // Outside runMode 2 the menu phase begins: nextScreen 1 lets keys through, and
                // resetRequested makes the next handleKey restart the menu music.
                nextScreen = 1;
                lightX = 60;
                resetRequested = true;
            }
        }
    }

    /**
     * Drops every pending gym increase. Coins are untouched, because they are only deducted on
     * confirm.
     */
    private void clearSlots() {
        for (int i = 0; i < upgradeLevels.length; i++)
            upgradeLevels[i] = 0;
    }

    /**
     * Draws one bar from energyLineImage: a 4 px left cap, segments whole 11 px tiles, a partial
     * piece for the rest of width, and a mirrored 4 px right cap. greenX is the source row (0, 10
     * or 20), so it picks the bar's look. For width 42: tiles at x+4, x+15 and x+26, a 9 px piece
     * at x+37, and the cap at x+46.
     */
    private static void drawPanel(Graphics graphics, int x, int y, int width, int segments, int greenX) {
        GfxUtil.drawRegion(graphics, energyLineImage, x, y, 0, 0, 4, 10, 0);
        for (int i = 0; i < segments; i++) {
            GfxUtil.drawRegion(graphics, energyLineImage, x + 4 + i * 11, y, 4, greenX, 11, 10, 0);
        }
        GfxUtil.drawRegion(graphics, energyLineImage, x + segments * 11 + 4, y, 4, greenX, width - segments * 11, 10, 0);
        GfxUtil.drawRegion(graphics, energyLineImage, x + width + 4, y, 0, greenX, 4, 10, 2);
    }

    /**
     * Draws the selected character's four stat rows, 16 px apart. First comes the cap bar from
     * carMaxStats (row 10). If upgrades are pending, the bar for stat plus pending follows (row
     * 20), and the current stat (row 0) is drawn last, on top. Each bar is 8 px shorter than its
     * value, e.g. a stat of 50 with cap 100 gives bars of 42 and 92 px.
     */
    private void drawStatBars(Graphics g) {
        int width;
        for (int stat = 0; stat < carStats[trackIndex].length; stat++) {
            int barX = GfxUtil.screenWidth == 240 ? 100 : 62;
            int barY = GfxUtil.screenWidth == 240 ? 216 : 114;
            short maxVal = carStats[trackIndex][stat];
            short bonusVal = carMaxStats[trackIndex][stat];
            int unused = this.upgradeLevels[stat];
            drawPanel(g, barX, barY + (stat << 4), bonusVal - 8, (bonusVal - 8) / 11, 10);
            if (unused > 0) {
                drawPanel(g, barX, barY + (stat << 4), maxVal + unused - 8, (maxVal + unused - 8) / 11, 20);
            }
            drawPanel(g, barX, barY + (stat << 4), maxVal - 8, (width = maxVal - 8) / 11, 0);
        }
    }

    /**
     * Draws a bevelled panel in the colours of colorScheme. The outer border, bevel and fill are
     * drawn only while frameCounter is 0 or 1; the inner inset bevel and accent fill are drawn on
     * every call. The clip is left at the inner rectangle, so later drawing outside it needs the
     * clip reset.
     */
    public static void drawFrame(Graphics g, int x, int y, int width, int height, boolean bordered, boolean filled) {
        if (frameCounter <= 1) {
            g.setClip(x, y, width, height);
            g.setColor(panelBorderColor[colorScheme]);
            g.drawRect(x, y, width - 1, height - 1);
            g.setColor(panelLightColor[colorScheme]);
            g.drawLine(x + 1, y + 1, x + width - 2, y + 1);
            g.drawLine(x + 1, y + 1, x + 1, y + height - 2);
            g.setColor(panelShadowColor[colorScheme]);
            g.drawLine(x + 1, y + height - 2, x + width - 2, y + height - 2);
            g.drawLine(x + width - 2, y + 1, x + width - 2, y + height - 2);
            g.setColor(panelFillColor[colorScheme]);
            g.fillRect(x + 2, y + 2, width - 4, height - 4);
        }
        g.setClip(x + 3, y + 3, width - 6, height - 6);
        g.setColor(panelShadowColor[colorScheme]);
        g.drawLine(x + 3, y + 3, x + 3 + width - 6 - 1, y + 3);
        g.drawLine(x + 3, y + 3, x + 3, y + 3 + height - 6 - 1);
        g.setColor(panelLightColor[colorScheme]);
        g.drawLine(x + 3, y + 3 + height - 6 - 1, x + 3 + width - 6 - 1, y + 3 + height - 6 - 1);
        g.drawLine(x + 3 + width - 6 - 1, y + 3, x + 3 + width - 6 - 1, y + 3 + height - 6 - 1);
        g.setColor(panelAccentColor[colorScheme]);
        g.fillRect(x + 3 + 1, y + 3 + 1, width - 6 - 2, height - 6 - 2);
    }

    /**
     * Entry point for key codes. It first finishes the start-up hand-off, then drops keys until
     * the menu phase (nextScreen 1) unless the title is shown. With runMode 0 every key goes to
     * handleScreenKey; otherwise only states 1 and 4 do, and the pause menus 15 and 16 are handled
     * here.
     */
    public final void handleKey(int keyCode) {
        // Consumes the request left by drawStartLights. The menu phase starts, lightX is reset,
        // and the menu track restarts only when sound is on (difficulty nonzero).
        if (resetRequested) {
            nextScreen = 1;
            lightX = 60;
            resetRequested = false;
            GameMain.musicTrack = 0;
            if (difficulty != 0)
                DialogManager.play(GameConstants.musicTracks[GameMain.musicTrack], -1);
        }

        if (nextScreen != 1 && currentState != 0)
            return;
        if (keyCode != -1) {
            // A keyCode of -1 means no key and leaves frameCounter alone.
            frameCounter = (currentState >= 6) && (currentState <= 12) ? frameCounter + 1 : frameCounter - 1;
            if (keyCode == 4 || keyCode == 5)
                frameCounter = 0;
        }

        if (GameMain.runMode == 0) {
            handleScreenKey(keyCode);
            return;
        }
        if ((currentState == 1) || (currentState == 4))
            handleScreenKey(keyCode);
        else {
            // In the pause menus key 5 acts as the select key 4.
            if (keyCode == 5)
                keyCode = 4;
            switch (currentState) {
                case 15:
                    switch (keyCode) {
                        case 0:
                            // Five options, index 0 to 4, wrapping at both ends; the sprite action
                            // is index + 1.
                            optionIndexA = --optionIndexA < 0 ? 4 : optionIndexA;
                            mainSprite.setAction(optionIndexA + 1);
                            break;
                        case 2:
                            optionIndexA = ++optionIndexA > 4 ? 0 : optionIndexA;
                            mainSprite.setAction(optionIndexA + 1);
                            break;
                        case 4:
                            switch (optionIndexA + 1) {
                                case 1:
                                    // Resume. The time since raceStart is added to elapsedTime
                                    // before the pause menu is dropped, and music and volume are
                                    // restored; e.g. raceStart 10000 with resume at 13000 adds
                                    // 3000 ms.
                                    lastTickTime = System.currentTimeMillis();
                                    elapsedTime = elapsedTime + lastTickTime - raceStart;
                                    clearPendingState();
                                    DialogManager.play(GameConstants.musicTracks[GameMain.musicTrack], -1);
                                    DialogManager.setVolume(GameConstants.volumeLevels[difficulty]);
                                    break;
                                case 2:
                                    changeState((byte) 1);
                                    break;
                                case 3:
                                    changeState((byte) 4);
                                    break;
                                // Restart. This drops the pause menu and, in story mode,
                                // recomputes the level from the character's progress before the
                                // game re-enters state 2. The start sections are
                                // storySections[track][p + p / 2] and the next entry, e.g.
                                // progress 2 reads entries 3 and 4.
                                case 4:
                                    clearPendingState();
                                    mainGame.setState(0);
                                    if (raceMode == 1) {
                                        if (modeIndex == 0) {
                                            currentLevel = RaceData.storyLevels[trackIndex][unlockMatrix[trackIndex][1]];
                                            mainGame.setState(2);
                                            GameMain.world.setStartSection(RaceData.storySections[trackIndex][unlockMatrix[trackIndex][1] + unlockMatrix[trackIndex][1] / 2], RaceData.storySections[trackIndex][unlockMatrix[trackIndex][1] + unlockMatrix[trackIndex][1] / 2 + 1]);
                                        } else {
                                            currentLevel = RaceData.groupLevels[RaceData.groupOf[trackIndex]][unlockMatrix[trackIndex][1]];
                                            mainGame.setState(2);
                                            RaceData.storyStep = -1;
                                            RaceData.storyPending = true;
                                        }
                                    }
                                    mainGame.setState(2);
                                    break;
                                case 5:
                                    // Quit asks for confirmation through a dialog of mode 1; the
                                    // cup mode (raceMode 2) uses its own message.
                                    if (raceMode == 2)
                                        DialogState.activeDialog = DialogState.createDialog("退出杯赛成绩将无效，确定退出吗？", 176, true, 1);
                                    else
                                        DialogState.activeDialog = DialogState.createDialog("确定退出比赛吗？", 176, true, 1);
                                    break;
                            }
                            break;
                        // Key 6 resumes like option 1, but returns without a repaint request.
                        case 6:
                            lastTickTime = System.currentTimeMillis();
                            elapsedTime = elapsedTime + lastTickTime - raceStart;
                            clearPendingState();
                            DialogManager.play(GameConstants.musicTracks[GameMain.musicTrack], -1);
                            DialogManager.setVolume(GameConstants.volumeLevels[difficulty]);
                            return;
                        default:
                            return;
                    }
                    GameMain.requestRepaint();
                    break;
                // The second pause menu has four options with no restart, and otherwise behaves
                // like state 15.
                case 16:
                    switch (keyCode) {
                        case 0:
                            optionIndexB = --optionIndexB < 0 ? 3 : optionIndexB;
                            mainSprite.setAction(optionIndexB + 1);
                            break;
                        case 2:
                            optionIndexB = ++optionIndexB > 3 ? 0 : optionIndexB;
                            mainSprite.setAction(optionIndexB + 1);
                            break;
                        case 4:
                            switch (optionIndexB + 1) {
                                case 1:
                                    lastTickTime = System.currentTimeMillis();
                                    elapsedTime = elapsedTime + lastTickTime - raceStart;
                                    clearPendingState();
                                    DialogManager.play(GameConstants.musicTracks[GameMain.musicTrack], -1);
                                    DialogManager.setVolume(GameConstants.volumeLevels[difficulty]);
                                    break;
                                case 2:
                                    changeState((byte) 1);
                                    break;
                                case 3:
                                    changeState((byte) 4);
                                    break;
                                case 4:
                                    if (raceMode == 2)
                                        DialogState.activeDialog = DialogState.createDialog("退出杯赛成绩将无效，确定退出吗？", 176, true, 1);
                                    else
                                        DialogState.activeDialog = DialogState.createDialog("确定退出比赛吗？", 176, true, 1);
                                    break;
                            }
                            break;
                        case 6:
                            lastTickTime = System.currentTimeMillis();
                            elapsedTime = elapsedTime + lastTickTime - raceStart;
                            clearPendingState();
                            DialogManager.play(GameConstants.musicTracks[GameMain.musicTrack], -1);
                            DialogManager.setVolume(GameConstants.volumeLevels[difficulty]);
                            return;
                        default:
                            return;
                    }
                    GameMain.requestRepaint();
                default:
                    break;
            }
        }
    }

    /**
     * Per-state key handling for the menus. Key 5 is treated as key 4 unless
     * DialogState.inputLocked is set or the state is 11. Most branches end by requesting a
     * repaint.
     */
    private void handleScreenKey(int keyCode) {
        if ((keyCode == 5) && (!DialogState.inputLocked) && (currentState != 11))
            keyCode = 4;
        switch (currentState) {
            case 0:
                // Keys are accepted only after the title animation has finished, or when there is
                // no title sprite.
                if ((titleSprite == null) || (titleSprite.isFinished()))
                    switch (keyCode) {
                        // Key 6 turns sound off (difficulty 0), and keys 4 and 5 turn it on at
                        // level 3 if it was off. Both then go to the main menu, pick a random
                        // loading hint from strings 497 to 519, and start the loading sequence
                        // with nextScreen 2.
                        case 6:
                            difficulty = 0;
                            DialogManager.setVolume(GameConstants.volumeLevels[difficulty]);
                            changeState((byte) 6);
                            nextScreen = 0;
                            textIndex = GfxUtil.random(497, 519);

                            helpLines = GfxUtil.splitLines(menuResource.strings.getString(textIndex, false), '|', 156);
                            nextScreen = 2;
                            break;
                        case 4:
                        case 5:
                            if (difficulty == 0)
                                difficulty = 3;
                            DialogManager.setVolume(GameConstants.volumeLevels[difficulty]);
                            changeState((byte) 6);
                            textIndex = GfxUtil.random(497, 519);
                            helpLines = GfxUtil.splitLines(menuResource.strings.getString(textIndex, false), '|', 156);
                            nextScreen = 2;
                            break;
                    }
                GameMain.requestRepaint();
                break;
            case 1:
                switch (keyCode) {
                    case 6:
                        break;
                    case 3:
                        // Volume down stops at 0; the music is stopped when DialogManager.state is
                        // 0.
                        difficulty = --difficulty < 0 ? 0 : difficulty;
                        DialogManager.setVolume(GameConstants.volumeLevels[difficulty]);
                        mainSprite.setAction(difficulty);
                        if (DialogManager.state == 0) {
                            DialogManager.stop();
                        }
                        break;
                    case 1:
                        // Volume up stops at 5 and restarts the music unless runMode is 2.
                        difficulty = ++difficulty > 5 ? 5 : difficulty;
                        DialogManager.setVolume(GameConstants.volumeLevels[difficulty]);
                        if (GameMain.runMode != 2)
                            DialogManager.play(GameConstants.musicTracks[GameMain.musicTrack], -1);
                        mainSprite.setAction(difficulty);
                        break;
                    case 4:
                    case 5:
                        // Confirm returns to the pause menu during a race (16 for modes 0 and 2,
                        // 15 otherwise) or to the main menu, and saves the new volume.
                        if (GameMain.runMode == 2) {
                            if ((raceMode == 2) || (raceMode == 0))
                                changeState((byte) 16);
                            else
                                changeState((byte) 15);
                        } else
                            changeState((byte) 6);
                        saveProgress();
                        break;
                }
                GameMain.requestRepaint();
                break;
            case 2:
                // Keys are ignored while action 1, the closing animation, runs.
                if (mainSprite.action != 1) {
                    switch (keyCode) {
                        case 1:
                            // Moves to the next unlocked character on the right, skipping locked
                            // ones; nothing happens if there is none. The strip scrolls once the
                            // index passes 2 (240 wide) or 1, e.g. index 3 gives scrollShift -2.
                            for (int i = trackIndex + 1; i < 8; i++) {
                                if (unlockMatrix[i][0] == 1) {
                                    trackIndex = i;
                                    needsRedraw = true;
                                    if ((trackIndex > (GfxUtil.screenWidth == 240 ? 2 : 1)) && (trackIndex < 8))
                                        scrollShift = (-(trackIndex - 1));
                                    break;
                                }
                            }
                            break;
                        case 3:
                            // Moving left re-anchors the strip on the new index, e.g. index 2
                            // gives -1 and index 0 gives 0.
                            for (int i = trackIndex - 1; i >= 0; i--) {
                                if (unlockMatrix[i][0] == 1) {
                                    trackIndex = i;
                                    needsRedraw = true;
                                    if (trackIndex > 0)
                                        scrollShift = (-(trackIndex - 1));
                                    else {
                                        scrollShift = 0;
                                    }
                                    break;
                                }
                            }
                            break;
                        case 6:
                            // Back starts the closing animation and sets returnPending; when it
                            // ends, draw case 2 goes to the speed menu (state 8).
                            if ((mainSprite.action != 1)) {
                                mainSprite.setAction(1);
                                subSprite3.setAction(5);
                                returnPending = true;
                            }
                            break;
                        case 4:
                            // Confirm needs an unlocked character. Draw case 2 then opens the cup
                            // list in mode 2, or the level list otherwise.
                            if ((mainSprite.action != 1) && (unlockMatrix[trackIndex][0] == 1)) {
                                mainSprite.setAction(1);
                                raceRequested = true;
                            }
                            break;
                    }
                    if (subSprite2 != null)
                        subSprite2.setAction(trackIndex);
                }
                GameMain.requestRepaint();
                break;
            case 3:
                switch (keyCode) {
                    case 3:
                        if (!upgradeMode) {
                            // When the gym was opened from the pre-race menu (previousState 12)
                            // the character is fixed, so left and right do nothing outside edit
                            // mode.
                            if (previousState != 12) {
                                upgradeSelIndex = -1;
                                clearSlots();
                                for (int i = 1; i < 8; i++) {
                                    // Searches backward for the nearest unlocked character,
                                    // wrapping through 8. Pending upgrades are dropped first,
                                    // because they belong to the old character.
                                    if (unlockMatrix[((trackIndex - i + 8) % 8)][0] == 1) {
                                        trackIndex = ((trackIndex - i + 8) % 8);
                                        subSprite4.setAction(trackIndex);
                                        break;
                                    }
                                }
                            }
                        } else if (upgradeLevels[upgradeSelIndex] > 0) {
                            // Undoing a step lowers the level by 5 and refunds 10 * (stat + new
                            // level), the same amount the step cost. E.g. with stat 50 the steps
                            // cost 500 and then 550, and undoing the second refunds 550.
                            upgradeLevels[upgradeSelIndex] -= 5;
                            upgradeSpent -= 10 * (carStats[trackIndex][upgradeSelIndex] + upgradeLevels[upgradeSelIndex]);
                        }
                        if (!upgradeMode && previousState != 12) {
                            GameMain.requestRepaint();
                        }
                        break;
                    case 0:
                        // In edit mode subSprite5 actions 3 to 6 mark stat rows 0 to 3, so the
                        // highlight and upgradeSelIndex move together and stop at the ends.
                        if ((upgradeMode) && (subSprite5.action > 3)) {
                            upgradeSelIndex = --upgradeSelIndex < 0 ? 0 : upgradeSelIndex;
                            subSprite5.setAction(subSprite5.action - 1);
                        }
                        GameMain.requestRepaint();
                        break;
                    case 1:
                        if (!upgradeMode) {
                            if (previousState != 12) {
                                upgradeSelIndex = -1;
                                clearSlots();
                                for (int i = 1; i < 8; i++) {
                                    if (unlockMatrix[((trackIndex + i) % 8)][0] == 1) {
                                        trackIndex = ((trackIndex + i) % 8);
                                        subSprite4.setAction(trackIndex);
                                        break;
                                    }
                                }
                            }
                        } else if (coins >= upgradeSpent + 10 * (carStats[trackIndex][upgradeSelIndex] + upgradeLevels[upgradeSelIndex])) {
                            // A step costs 10 * (stat + pending level). It is allowed only if
                            // coins cover that plus upgradeSpent and the stat is still below its
                            // cap. E.g. with coins 1000, upgradeSpent 500 and a next step of 550,
                            // 1050 is more than 1000, so the dialog is shown.
                            if (carStats[trackIndex][upgradeSelIndex] + upgradeLevels[upgradeSelIndex] < carMaxStats[trackIndex][upgradeSelIndex]) {
                                upgradeSpent += 10 * (carStats[trackIndex][upgradeSelIndex] + upgradeLevels[upgradeSelIndex]);
                                upgradeLevels[upgradeSelIndex] = (upgradeLevels[upgradeSelIndex] + 5);
                            }
                        } else
                            DialogState.activeDialog = DialogState.createDialog("金币不够！", 176, false, 2);
                        if (!upgradeMode && previousState != 12)
                            GameMain.requestRepaint();
                        break;
                    case 2:
                        if ((upgradeMode) && (subSprite5.action < 6)) {
                            upgradeSelIndex = ++upgradeSelIndex > 3 ? 3 : upgradeSelIndex;
                            subSprite5.setAction(subSprite5.action + 1);
                        }
                        GameMain.requestRepaint();
                        break;
                    case 6:
                        // Back leaves edit mode if it is on, or else starts the gym's closing
                        // animation; pending steps are discarded either way.
                        if (upgradeMode) {
                            upgradeMode = false;
                            subSprite5.setAction(0);
                        } else {
                            subSprite1.setAction(5);
                            returnPending = true;
                        }
                        clearSlots();
                        upgradeSpent = 0;
                        upgradeSelIndex = -1;
                        GameMain.requestRepaint();
                        break;
                    case 4:
                        // The first confirm enters edit mode at stat 0. The next adds the pending
                        // levels into carStats and deducts upgradeSpent from coins. Both paths
                        // save.
                        if (!upgradeMode) {
                            subSprite5.setAction(3);
                            upgradeMode = true;
                            upgradeSelIndex = 0;
                        } else {
                            for (int i = 0; i < carStats[trackIndex].length; i++) {
                                carStats[trackIndex][i] = ((short) (carStats[trackIndex][i] + upgradeLevels[i]));
                            }
                            coins -= upgradeSpent;
                            System.out.println("变化属性");
                            upgradeSpent = 0;
                            clearSlots();
                        }
                        saveProgress();
                        GameMain.requestRepaint();
                        break;
                }
                break;
            case 4:
                switch (keyCode) {
                    case 1:
                        // Help pages move by 10 lines (240 wide) or 7. Moving down needs the full
                        // step to stay within the line count; moving up stops at 0.
                        if (helpScroll + (GfxUtil.screenWidth == 240 ? 10 : 7) <= helpLinesStatic.length)
                            helpScroll += (GfxUtil.screenWidth == 240 ? 10 : 7);
                        break;
                    case 3:
                        if (helpScroll - (GfxUtil.screenWidth == 240 ? 10 : 7) >= 0)
                            helpScroll -= (GfxUtil.screenWidth == 240 ? 10 : 7);
                        else
                            helpScroll = 0;
                        break;
                    case 4:
                    case 5:
                        if (GameMain.runMode == 2) {
                            if ((raceMode == 2) || (raceMode == 0))
                                changeState((byte) 16);
                            else
                                changeState((byte) 15);
                        } else {
                            changeState((byte) 6);
                        }
                        break;
                }
                GameMain.requestRepaint();
                break;
            case 5:
                switch (keyCode) {
                    case 0:
                        if (creditScroll - 1 >= 0)
                            creditScroll -= 1;
                        else
                            creditScroll = 0;
                        break;
                    case 2:
                        // Credits scroll one line at a time, until the last page of 10 (or 7)
                        // lines is shown.
                        if (creditScroll + 1 <= creditLines.length - (GfxUtil.screenWidth == 240 ? 10 : 7))
                            creditScroll += 1;
                        break;
                    case 4:
                    case 5:
                        changeState((byte) 6);
                        GameMain.requestRepaint();
                        break;
                }
                break;
            case 6:
                // Keys wait until the menu's opening animation has finished.
                if (confirmSprite.isFinished()) {
                    switch (keyCode) {
                        case 0:
                            // The cursor wraps at both ends of GameConstants.mainMenuItems.
                            if (mainMenuCursor == 0)
                                mainMenuCursor = GameConstants.mainMenuItems.length - 1;
                            else
                                mainMenuCursor -= 1;
                            break;
                        case 2:
                            if (mainMenuCursor == GameConstants.mainMenuItems.length - 1)
                                mainMenuCursor = 0;
                            else
                                mainMenuCursor += 1;
                            break;
                        case 4:
                            // Dispatches on the item code at the cursor, so the order and content
                            // of the menu come from GameConstants.mainMenuItems.
                            switch (GameConstants.mainMenuItems[mainMenuCursor]) {
                                case 0:
                                    // The first start writes saveFlagA and saves, once per save
                                    // file.
                                    if (!saveFlagA) {
                                        saveFlagA = true;
                                        saveProgress();
                                    }
                                    changeState((byte) 7);
                                    break;
                                case 1:
                                    DialogState.activeDialog = DialogState.createDialog("是否退出游戏并连接网络？", 176, true, 5);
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
                                    DialogState.activeDialog = DialogState.createDialog("确定退出游戏吗？", 176, true, 0);
                                    break;
                                case 6:
                                    DialogState.activeDialog = DialogState.createDialog("是否退出游戏并连接网络？", 176, true, 5);
                                    break;
                                case 7:
                                    ((QQForum_2) null).enterPage(10);
                                    while (((QQForum_2) null).isInForumBBS()) {
                                        try {
                                            Thread.sleep(60);
                                            System.out.println("waiting");

                                        } catch (Exception e) {
                                        }
                                    }
                                    break;
                            }
                            break;
                    }
                    confirmOkSprite.setAction(mainMenuCursor + 1);
                }
                GameMain.requestRepaint();
                break;
            case 7:
                switch (keyCode) {
                    case 0:
                        if (modeCursor == 0)
                            modeCursor = GameConstants.modeMenuItems.length - 1;
                        else
                            modeCursor -= 1;
                        // Changing the mode restarts its scrolling hint from the right edge.
                        textScrollX = GfxUtil.screenWidth;
                        break;
                    case 2:
                        if (modeCursor == GameConstants.modeMenuItems.length - 1)
                            modeCursor = 0;
                        else
                            modeCursor += 1;
                        textScrollX = GfxUtil.screenWidth;
                        break;
                    case 4:
                        // Mode item codes. 0 opens the gym; 1 opens story select with speed class
                        // 1; 2 and 3 open the speed menu, with 9 or 10 as the later target; 4
                        // opens the level list directly; 5 starts the guided run on level 0 by
                        // putting the game in state 2; 6 opens state 11. pendingState records
                        // where the pre-race menu's back action returns.
                        switch (GameConstants.modeMenuItems[modeCursor]) {
                            case 0:
                                changeState((byte) 3);
                                break;
                            case 1:
                                raceMode = 1;
                                pendingState = 14;
                                RaceData.speedClass = 1;
                                colorScheme = 1;
                                changeState((byte) 14);
                                break;
                            case 2:
                                raceMode = 2;
                                changeState((byte) 8);
                                // pendingState is set after changeState here; the speed menu's
                                // set-up does not read it.
                                pendingState = 9;
                                break;
                            case 3:
                                raceMode = 3;
                                changeState((byte) 8);
                                pendingState = 10;
                                break;
                            case 4:
                                raceMode = 4;
                                changeState((byte) 10);
                                pendingState = 10;
                                break;
                            case 5:
                                currentLevel = 0;
                                raceMode = 0;
                                pendingState = 7;
                                colorScheme = 1;
                                lockSprite.setAction(4);
                                mainGame.setState(2);
                                break;
                            case 6:
                                changeState((byte) 11);
                                break;
                        }
                        break;
                    case 6:
                        changeState((byte) 6);
                        break;
                }
                selectionSprite.setAction(modeCursor + 1);
                GameMain.requestRepaint();
                break;
            case 8:
                // Keys are ignored while the closing action is up; in the default layout that is
                // action 1.
                if (mainSprite.action != 1)
                    switch (keyCode) {
                        case 0:
                            if (shopUnlocked) {
                                // Up moves within the current layout and wraps: actions 13 to 14
                                // when entry 2 of unlockedBits is 0, 8 to 10 when entry 3 is 0,
                                // and 2 to 5 otherwise.
                                if (unlockedBits[2] == 0) {
                                    if (mainSprite.action == 13) {
                                        mainSprite.setAction(14);
                                    } else {
                                        mainSprite.setAction(mainSprite.action - 1);
                                    }
                                } else if (unlockedBits[3] == 0) {
                                    if (mainSprite.action == 8) {
                                        mainSprite.setAction(10);
                                    } else {
                                        mainSprite.setAction(mainSprite.action - 1);
                                    }
                                } else {
                                    if (mainSprite.action == 2) {
                                        mainSprite.setAction(5);
                                    } else {
                                        mainSprite.setAction(mainSprite.action - 1);
                                    }
                                }
                            } else {
                                DialogState.activeDialog = DialogState.createDialog("其他速度模式需激活后才能开放。", 176, false, 2);
                            }
                            break;
                        case 2:
                            if (shopUnlocked) {
                                if (unlockedBits[2] == 0) {

                                    if (mainSprite.action == 14) {
                                        mainSprite.setAction(13);
                                    } else {
                                        mainSprite.setAction(mainSprite.action + 1);
                                    }
                                } else if (unlockedBits[3] == 0) {
                                    if (mainSprite.action == 10) {
                                        mainSprite.setAction(8);
                                    } else {
                                        mainSprite.setAction(mainSprite.action + 1);
                                    }
                                } else {
                                    if (mainSprite.action == 5) {
                                        mainSprite.setAction(2);
                                    } else {
                                        mainSprite.setAction(mainSprite.action + 1);
                                    }
                                }
                            } else {
                                DialogState.activeDialog = DialogState.createDialog("其他速度模式需激活后才能开放。", 176, false, 2);
                            }
                            break;
                        // Back plays the layout's closing action (12, 1 or 7), and draw case 8
                        // then returns to the mode menu.
                        case 6:
                            if (unlockedBits[2] == 0) {
                                mainSprite.setAction(12);
                                returnPending = true;
                            } else if (unlockedBits[3] == 1) {
                                mainSprite.setAction(1);
                                returnPending = true;
                            } else if (unlockedBits[2] == 1) {
                                mainSprite.setAction(7);
                                returnPending = true;
                            }
                            break;
                        case 4:

                            // The chosen action sets RaceData.speedClass: 2, 8 and 13 give 0; 3, 9
                            // and 14 give 1; 4 and 10 give 2; 5 gives 3, which makes the spawn
                            // code use mirrorGridPositions. Each then plays the closing action and
                            // requests character select.
                            switch (mainSprite.action) {
                                case 2:
                                case 8:
                                case 13:
                                    if (unlockedBits[2] == 0) {
                                        mainSprite.setAction(12);
                                    } else if (unlockedBits[3] == 1) {
                                        mainSprite.setAction(1);
                                    } else if (unlockedBits[2] == 1) {
                                        mainSprite.setAction(7);
                                    }

                                    RaceData.speedClass = 0;
                                    System.out.println("选择了速度50cc");

                                    raceRequested = true;
                                    break;
                                case 3:
                                case 9:
                                case 14:
                                    if (unlockedBits[2] == 0) {
                                        mainSprite.setAction(12);
                                    } else if (unlockedBits[3] == 1) {
                                        mainSprite.setAction(1);
                                    } else if (unlockedBits[2] == 1) {
                                        mainSprite.setAction(7);
                                    }
                                    RaceData.speedClass = 1;
                                    System.out.println("选择了速度150cc");

                                    raceRequested = true;
                                    break;
                                case 4:
                                case 10:
                                    if (unlockedBits[2] == 0) {
                                        mainSprite.setAction(12);
                                    } else if (unlockedBits[3] == 1) {
                                        mainSprite.setAction(1);
                                    } else if (unlockedBits[2] == 1) {
                                        mainSprite.setAction(7);
                                    }
                                    RaceData.speedClass = 2;
                                    System.out.println("选择了速度250cc");

                                    raceRequested = true;
                                    break;
                                case 5:
                                    if (unlockedBits[2] == 0) {
                                        mainSprite.setAction(12);
                                    } else if (unlockedBits[3] == 1) {
                                        mainSprite.setAction(1);
                                    } else if (unlockedBits[2] == 1) {
                                        mainSprite.setAction(7);
                                    }
                                    RaceData.speedClass = 3;
                                    System.out.println("选择了速度250cc mirror");

                                    raceRequested = true;
                                    break;
                            }
                            break;
                        case 3:
                            break;
                    }
                GameMain.requestRepaint();
                break;
            case 9:
                if (mainSprite.action != 1)
                    switch (keyCode) {
                        case 6:
                            if (mainSprite.action != 1) {
                                mainSprite.setAction(1);
                                returnPending = true;
                            }
                            break;
                        case 4:
                            if (mainSprite.action != 1) {
                                // Actions 3 to 5 are cups 0 to 2. Each starts at its first race
                                // (subLevel 0), with the level taken from cupLevels.
                                switch (mainSprite.action) {
                                    case 3:
                                        stageIndex = 0;
                                        subLevel = 0;
                                        currentLevel = GameConstants.cupLevels[stageIndex][subLevel];
                                        mainSprite.setAction(1);
                                        raceRequested = true;
                                        break;
                                    case 4:
                                        subLevel = 0;
                                        stageIndex = 1;
                                        currentLevel = GameConstants.cupLevels[stageIndex][subLevel];
                                        mainSprite.setAction(1);
                                        raceRequested = true;
                                        break;
                                    case 5:
                                        subLevel = 0;
                                        stageIndex = 2;
                                        currentLevel = GameConstants.cupLevels[stageIndex][subLevel];
                                        mainSprite.setAction(1);
                                        raceRequested = true;
                                        break;
                                }
                                System.out.println("currentLevel:" + currentLevel);
                            }
                            break;
                        case 0:
                            // The cup list moves between actions 3 and 5 without wrapping.
                            if (shopUnlocked) {
                                if (mainSprite.action > 3)
                                    mainSprite.setAction((mainSprite.action - 1));
                            }
                            break;
                        case 2:
                            if (shopUnlocked) {
                                if (mainSprite.action >= 3 && mainSprite.action < 5)
                                    mainSprite.setAction((mainSprite.action + 1));
                            } else {
                                DialogState.activeDialog = DialogState.createDialog("棒棒糖杯需激活后才能选择。", 176, false, 2);
                            }
                            break;
                    }
                GameMain.requestRepaint();
                break;
            case 10:
                if (mainSprite.action != 1)
                    switch (keyCode) {
                        case 6:
                            if (mainSprite.action != 1) {
                                mainSprite.setAction(1);
                                returnPending = true;
                            }
                            break;
                        case 4:
                            if (mainSprite.action != 1) {
                                // Actions 3 to 8 map to levels 0 to 5. In raceMode 4 the level
                                // also fixes the character, to timeTrialLevels[level][0].
                                currentLevel = mainSprite.action - 3;
                                if (raceMode == 4) {
                                    trackIndex = GameConstants.timeTrialLevels[currentLevel][0];
                                }
                                mainSprite.setAction(1);
                                raceRequested = true;
                            }
                            break;
                        case 0:
                            // The level list wraps between actions 3 and 8.
                            if (mainSprite.action == 3)
                                mainSprite.setAction(8);
                            else
                                mainSprite.setAction((mainSprite.action - 1));
                            break;
                        case 2:
                            if (mainSprite.action == 8)
                                mainSprite.setAction(3);
                            else
                                mainSprite.setAction((mainSprite.action + 1));
                            break;
                    }
                GameMain.requestRepaint();
                break;
            case 11:
                switch (keyCode) {
                    case 0:
                        menuSelection = 0;
                        backSprite.setAction(menuSelection);
                        break;
                    case 2:
                        menuSelection = 1;
                        backSprite.setAction(menuSelection);
                        break;
                    case 6:
                        changeState((byte) 7);
                        break;
                }
                GameMain.requestRepaint();
                break;
            case 12:
                switch (keyCode) {
                    case 0:
                        // The four actions 0 to 3 wrap. Keys 0 and 1 step forward, and keys 2 and
                        // 3 step back.
                        backSprite.setAction((backSprite.action + 1) > 3 ? 0 : (backSprite.action + 1));
                        break;
                    case 2:
                        backSprite.setAction((backSprite.action - 1) < 0 ? 3 : (backSprite.action - 1));
                        break;
                    case 1:
                        backSprite.setAction((backSprite.action + 1) > 3 ? 0 : (backSprite.action + 1));
                        break;
                    case 3:
                        backSprite.setAction((backSprite.action - 1) < 0 ? 3 : (backSprite.action - 1));
                        break;
                    case 6:
                        // Backing out without a prompt is possible only before the first race of a
                        // series (subLevel 0), and it clears spawnFlag so the next cup spawns a
                        // new field. Later races ask for confirmation.
                        if (subLevel == 0) {
                            changeState(pendingState);
                            subLevel = 0;
                            spawnFlag = false;
                        } else {
                            if (raceMode == 2)
                                DialogState.activeDialog = DialogState.createDialog("退出杯赛成绩将无效，确定退出吗？", 176, true, 1);
                            else
                                DialogState.activeDialog = DialogState.createDialog("确定退出比赛吗？", 176, true, 1);
                        }
                        break;
                    case 4:
                        switch (backSprite.action) {
                            case 0:
                                if (subLevel == 0) {
                                    changeState(pendingState);
                                    subLevel = 0;
                                    spawnFlag = false;
                                } else {
                                    if (raceMode == 2)
                                        DialogState.activeDialog = DialogState.createDialog("退出杯赛成绩将无效，确定退出吗？", 176, true, 1);
                                    else
                                        DialogState.activeDialog = DialogState.createDialog("确定退出比赛吗？", 176, true, 1);
                                }
                                break;
                            case 1://进入道具屋
                                if (shopUnlocked) {
                                    changeState((byte) 13);
                                    raceRequested = false;
                                } else {
                                    DialogState.activeDialog = DialogState.createDialog("道具店需激活后才能选择。", 176, false, 2);
                                }
                                break;
                            case 2://进入健身房
                                if (shopUnlocked) {
                                    changeState((byte) 3);
                                    raceRequested = false;
                                } else {
                                    DialogState.activeDialog = DialogState.createDialog("健身房需激活后才能选择。", 176, false, 2);
                                }
                                break;
                            case 3://开始比赛
                                // Start. In story mode the first step (progress 0) shows the story
                                // screen, which starts the race itself when it ends; later steps
                                // start at once. Cup mode recomputes the level from stageIndex and
                                // subLevel.
                                raceRequested = false;
                                if (raceMode == 1) {
                                    if (modeIndex == 0) {
                                        currentLevel = RaceData.storyLevels[trackIndex][unlockMatrix[trackIndex][1]];

                                        if (unlockMatrix[trackIndex][1] == 0) {
                                            changeState((byte) 17);
                                        } else {
                                            mainGame.setState(2);
                                            GameMain.world.setStartSection(RaceData.storySections[trackIndex][unlockMatrix[trackIndex][1] + unlockMatrix[trackIndex][1] / 2], RaceData.storySections[trackIndex][unlockMatrix[trackIndex][1] + unlockMatrix[trackIndex][1] / 2 + 1]);
                                        }
                                    } else {
                                        currentLevel = RaceData.groupLevels[RaceData.groupOf[trackIndex]][unlockMatrix[trackIndex][1]];
                                        if (unlockMatrix[trackIndex][1] == 0) {
                                            changeState((byte) 17);
                                        } else {
                                            mainGame.setState(2);
                                            RaceData.storyStep = -1;
                                            RaceData.storyPending = true;
                                        }
                                    }
                                }
                                if (raceMode == 2) {
                                    currentLevel = GameConstants.cupLevels[stageIndex][subLevel];
                                    mainGame.setState(2);
                                } else if (raceMode == 3) {
                                    mainGame.setState(2);
                                } else if (raceMode == 4) {
                                    mainGame.setState(2);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                }
                GameMain.requestRepaint();
                break;
            case 13:
                handleUpgradeKey(keyCode);
                GameMain.requestRepaint();
                break;
            case 14:
                // The list is locked while the star blink (holdTimer) runs.
                if (holdTimer < 0)
                    switch (keyCode) {
                        case 2:
                            for (int i = 1; i < 8; i++) {
                                // Moves to the next unlocked character, wrapping through 8; it
                                // stays put if no other is unlocked.
                                if (unlockMatrix[((selectedIndex + i) % 8)][0] == 1) {
                                    selectedIndex = ((byte) ((selectedIndex + i) % 8));
                                    break;
                                }
                            }
                            break;
                        case 6:
                            changeState((byte) 7);
                            break;
                        case 0:
                            for (int i = 1; i < 8; i++) {
                                if (unlockMatrix[((selectedIndex - i + 8) % 8)][0] == 1) {
                                    selectedIndex = ((byte) ((selectedIndex - i + 8) % 8));
                                    break;
                                }
                            }
                            break;
                        case 4:
                            // changeState runs before trackIndex is set, which works because state
                            // 12 does not read it. Characters 0 and 1 use the modeIndex 0 tables.
                            changeState((byte) 12);
                            trackIndex = selectedIndex;
                            if (trackIndex < 2)
                                modeIndex = 0;
                            else
                                modeIndex = 1;
                            break;
                    }
                GameMain.requestRepaint();
                break;
            case 17:
                switch (keyCode) {
                    case 4:
                    case 5:
                        // Skipping moves the scroll to 16 px per line plus 256. The draw pass ends
                        // the story at 18 px per line plus 200 (240 wide), e.g. 10 lines jump to
                        // 416 against an end of 380, so the race starts on the next frame.
                        storyScrollX = (storyPages.length << 4) + 256;
                        break;
                }
                GameMain.requestRepaint();
                break;
        }
    }

    /**
     * Adds opponents until the world holds four karts. A fresh field takes ids from
     * GfxUtil.pickRandom(0, 5, 4), or the story list for the character's progress, skips the
     * player's own id, and rolls each aiChance from spawnQ by grid slot. A repeat cup race
     * (spawnFlag) rebuilds the stored order and aiChance instead.
     */
    private static void spawnOpponents() {
        // aiChance range per grid slot, e.g. slot 0 rolls between 90 and 100; spawnIndex picks the
        // row.
        int[][] spawnQ = (new int[][]{{90, 100}, {80, 90}, {60, 80}, {50, 75}, {30, 60}});
        byte[] AIKartids = GfxUtil.pickRandom((byte) 0, (byte) 5, (byte) 4);
        if (raceMode == 1) {
            AIKartids = RaceData.opponentLists[trackIndex][unlockMatrix[trackIndex][1]];
        }
        int placedCount = 0;
        for (int i = 0; i < AIKartids.length; i++) {
            Kart newKart = null;
            if (spawnFlag) {
                newKart = new Kart(RaceData.kartResource, GameConstants.kartNames[placedCarOrder[i]]);
                newKart.aiChance = placedCarQ[i];
            } else {
                // The player's own character is skipped as an opponent; a skipped entry advances
                // neither placedCount nor spawnIndex.
                if (AIKartids[i] == trackIndex)
                    continue;
                if (raceMode == 1)
                    newKart = new Kart(RaceData.kartResource, GameConstants.kartNames[RaceData.opponentLists[trackIndex][unlockMatrix[trackIndex][1]][i]]);
                else
                    newKart = new Kart(RaceData.kartResource, GameConstants.kartNames[AIKartids[i]]);
                // Stored in placement order, so a later cup race can repeat the field.
                placedCarOrder[placedCount] = AIKartids[i];
                newKart.aiChance = GfxUtil.random(spawnQ[spawnIndex][0], spawnQ[spawnIndex][1]);
                placedCarQ[placedCount] = newKart.aiChance;
                placedCount++;
            }
            newKart.gridSlot = (short) spawnIndex;
            newKart.x = newKart.gridSlot;
            newKart.y = newKart.x;
            // Grid tiles are shifted into 4096-unit fixed point and moved half a tile (2048) to
            // the centre, e.g. tile (3, 5) gives (14336, 22528). Speed class 3 reads the mirrored
            // grid.
            if (RaceData.speedClass == 3)
                newKart.setPosition((GameConstants.mirrorGridPositions[currentLevel][spawnIndex << 1] << 12) + 2048, (GameConstants.mirrorGridPositions[currentLevel][(spawnIndex << 1) + 1] << 12) + 2048);
            else
                newKart.setPosition((GameConstants.gridPositions[currentLevel][spawnIndex << 1] << 12) + 2048, (GameConstants.gridPositions[currentLevel][(spawnIndex << 1) + 1] << 12) + 2048);
            newKart.active = true;
            GameMain.world.karts.addElement(newKart);
            RaceData.karts.addElement(newKart);
            if (spawnFlag)
                newKart.score = RaceData.cupScores[newKart.gridSlot];
            // Returns once four karts are in the world, counting the player that startRace added
            // first.
            if (GameMain.world.karts.size() >= 4) {
                System.out.println("OUT");
                return;
            }
            // The grid slot cycles 0, 1, 2 and wraps.
            spawnIndex = ++spawnIndex > 2 ? 0 : spawnIndex;
        }
    }

    /**
     * Creates the player's kart for character carIndex at GameMain.playerSlot on the grid, gives
     * it the bought items, and publishes it as RaceData.player. The items are consumed:
     * equippedIds is zeroed, the menu sprites are released, and the change is saved.
     */
    private static void spawnPlayer(int carIndex) {

        System.err.println("++++++++++++++++++++++++++" + GameConstants.kartNames[carIndex]);
        Kart newKart = new Kart(RaceData.kartResource, GameConstants.kartNames[carIndex]);
        if (RaceData.speedClass == 3)
            newKart.setPosition((GameConstants.mirrorGridPositions[currentLevel][GameMain.playerSlot << 1] << 12) + (1 << 11), (GameConstants.mirrorGridPositions[currentLevel][(GameMain.playerSlot << 1) + 1] << 12) + (1 << 11));
        else
            newKart.setPosition((GameConstants.gridPositions[currentLevel][GameMain.playerSlot << 1] << 12) + (1 << 11), (GameConstants.gridPositions[currentLevel][(GameMain.playerSlot << 1) + 1] << 12) + (1 << 11));

        newKart.gridSlot = (short) GameMain.playerSlot;
        newKart.x = newKart.gridSlot;
        newKart.y = newKart.x;
        // The kart can queue as many items as the player can equip.
        newKart.maxQueued = unlockedSlots - 1;
        Sprite itemSprite = null;


        // Each equipped menu sprite becomes an ItemSprite with the same id in the kart's pending
        // queue.
        for (int s = 0; s < equippedItems.size(); s++) {
            itemSprite = new ItemSprite(menuResource, ((Sprite) equippedItems.elementAt(s)).getId());
            newKart.pending.addElement(itemSprite);
            equippedIds[s] = 0;
            ((Sprite) equippedItems.elementAt(s)).release();
        }
        equippedItems.removeAllElements();
        saveProgress();
        newKart.active = true;
        GameMain.world.karts.addElement(newKart);
        RaceData.karts.addElement(newKart);
        // In a repeat cup race the kart keeps the score stored for its grid slot in
        // RaceData.cupScores.
        if (spawnFlag)
            newKart.score = RaceData.cupScores[newKart.gridSlot];
        RaceData.player = newKart;
        if (cheatFlag) {
            RaceData.player.energy = 100 * frameDelayMs;
        }
    }

    /**
     * Spawns the karts for raceMode. The guided run uses character 0 alone; story and cup modes
     * add the player and then opponents; modes 3 and 4 add the player alone. Cup mode then marks
     * later cup races as repeats. The player goes in first, so the four-kart limit in
     * spawnOpponents counts it.
     */
    public final void startRace() {
        if (raceMode == 0) {
            trackIndex = 0;
            spawnPlayer(0);
        } else if (raceMode == 1) {
            trackIndex = selectedIndex;
            spawnPlayer(trackIndex);
            spawnOpponents();
        } else if (raceMode == 2) {
            spawnPlayer(trackIndex);
            spawnOpponents();
            if (!spawnFlag)
                spawnFlag = true;
        } else if (raceMode == 3) {
            spawnPlayer(trackIndex);
        } else if (raceMode == 4) {
            spawnPlayer(trackIndex);
        }
    }

    /**
     * Draws milliseconds from numberSheet as three two-digit groups (minutes, seconds,
     * hundredths), charSpacing apart, with separators at +22 and +49. color is the source row of
     * the digit strip, and the callers pass 14 or 0. E.g. 83456 ms shows 01, 23, 45.
     */
    private static void drawTimeDisplay(Graphics g, int timeMs, int drawX, int drawY, int charSpacing, int color) {
        long totalMs = timeMs;
        long minutes = totalMs / 60000;
        long seconds = (totalMs - minutes * 60000) / 1000;
        long hundredths = (totalMs - minutes * 60000 - seconds * 1000) / 10;

        GfxUtil.drawNumber(g, drawX, drawY, 0, color, numberSheet, 9, 14, (int) minutes, 2, 2, 0);
        GfxUtil.drawNumber(g, drawX + charSpacing, drawY, 0, color, numberSheet, 9, 14, (int) seconds, 2, 2, 0);
        GfxUtil.drawNumber(g, drawX + charSpacing * 2, drawY, 0, color, numberSheet, 9, 14, (int) hundredths, 2, 2, 0);

        GfxUtil.drawRegion(g, numberSheet, drawX + 22, drawY, 99, color, 2, 14, 0);
        GfxUtil.drawRegion(g, numberSheet, drawX + 49, drawY, 101, color, 2, 14, 0);
    }

    public final void drawTimerHud(Graphics g) {
        if (timerActive) {
            // A negative flashTimer shows the remaining time. A positive one counts down and
            // blinks the current lap time, skipping every tenth frame. At 0 it steps to -1 and
            // advances lapIndex, wrapping after 2.
            if (flashTimer < 0) {
                drawTimeDisplay(g, (int) remainingTime, GfxUtil.screenWidth == 240 ? 69 : 37, 6, 26, 14);
            } else if (flashTimer > 0) {
                flashTimer--;
                if (flashTimer % 10 == 0) ;
                else
                    drawTimeDisplay(g, (int) lapTimes[lapIndex], GfxUtil.screenWidth == 240 ? 69 : 37, 6, 26, 0);
            } else {
                flashTimer--;
                lapIndex = ++lapIndex > 2 ? 0 : lapIndex;
            }
        }
    }

    /**
     * Uses the same timer logic as drawTimerHud, drawn at x 8.
     */
    public final void drawRankHud(Graphics g, int state) {

        if (timerActive) {
            if (flashTimer < 0) {
                drawTimeDisplay(g, (int) remainingTime, 8, 6, 26, 14);
            } else if (flashTimer > 0) {
                flashTimer--;
                if (flashTimer % 10 == 0) ;
                else
                    drawTimeDisplay(g, (int) lapTimes[lapIndex], 8, 6, 26, 0);
            } else {
                flashTimer--;
                lapIndex = ++lapIndex > 2 ? 0 : lapIndex;
            }
        }
    }

    /**
     * Result panel shown once the player's lap count reaches 4. Grades are checked in order, each
     * overriding the last: place 0 gives 1, place 1 gives 2, three laps under par give 3, and
     * place 3 or worse gives 4. The grade is stored in trackRecords[...][14] when it is higher
     * than the stored one and lapTimes[2] is set.
     */
    public final void drawResults(Graphics g) {

        if (RaceData.player.lap < 4) return;
        if (RaceData.playerRank == 0) {
            rankHudState = 1;
        } else if (RaceData.playerRank == 1) {
            rankHudState = 2;
        }

        // Par is in seconds, so it is scaled to milliseconds, e.g. par 90 compares against 90000.
        if (lapTimes[0] + lapTimes[1] + lapTimes[2] < GameConstants.parTimes[RaceData.speedClass][currentLevel][1] * 1000) {
            rankHudState = 3;
        }
        if (RaceData.playerRank >= 3) {
            rankHudState = 4;
        }
        if (lapTimes[2] != 0 && rankHudState > RaceData.trackRecords[RaceData.speedClass][currentLevel][14]) {
            RaceData.trackRecords[RaceData.speedClass][currentLevel][14] = rankHudState;
        }

        finishSprite.draw(g, GfxUtil.screenWidth / 2, GfxUtil.screenHeight / 2, null);

        int medalColumnX = GfxUtil.screenWidth == 240 ? 134 : 95;
        int medalColumnY = GfxUtil.screenWidth == 240 ? 57 : 40;
        for (int i = 0; i < lapTimes.length; i++) {
            drawTimeDisplay(g, (int) lapTimes[i], medalColumnX, medalColumnY + i * (GfxUtil.screenWidth == 240 ? 32 : 25), 26, 14);
        }

        // Entries 1 and 8 of the level record are drawn below the laps. A set finishedFlags entry
        // uses digit row 0 instead of 14.
        int[] statIds = new int[]{1, 8};
        for (int i = 0; i < statIds.length; i++) {
            if (finishedFlags[i])
                drawTimeDisplay(g, RaceData.trackRecords[RaceData.speedClass][currentLevel][statIds[i]], medalColumnX, (GfxUtil.screenWidth == 240 ? 233 : 150) + i * (GfxUtil.screenWidth == 240 ? 32 : 25), 26, 0);
            else
                drawTimeDisplay(g, RaceData.trackRecords[RaceData.speedClass][currentLevel][statIds[i]], medalColumnX, (GfxUtil.screenWidth == 240 ? 233 : 150) + i * (GfxUtil.screenWidth == 240 ? 32 : 25), 26, 14);

        }

        drawGradeLetter(g, rankHudState, GfxUtil.screenWidth == 240 ? 147 : 88, GfxUtil.screenWidth == 240 ? 29 : 14);
        GfxUtil.drawRegion(g, homeIcon, 4, GfxUtil.screenHeight - 18 - 4, 0, 0, 18, 18, 0);
    }

    /**
     * Grades the remaining time against the level record's entry [1]: more than 30% left gives 4,
     * more than 15% gives 3, anything else 2. E.g. with a record of 60000, 20000 left gives 4 and
     * 10000 gives 3. The grade goes into entry [7] only when bestRank reaches the level's
     * requirement and beats the stored grade.
     */
    public final void drawFinalResult(Graphics g) {
        if (remainingTime > RaceData.timeTrialRecords[currentLevel][1] * 30 / 100) {
            rankHudState = 4;
        } else if (remainingTime > RaceData.timeTrialRecords[currentLevel][1] * 15 / 100) {
            rankHudState = 3;
        } else {
            rankHudState = 2;
        }
        if (bestRank >= GameConstants.timeTrialLevels[currentLevel][1]) {
            if (rankHudState > RaceData.timeTrialRecords[currentLevel][7]) {
                RaceData.timeTrialRecords[currentLevel][7] = rankHudState;
            }
        }
        if (resultState == 0) {
            speedSprite.setAction(0);
            speedSprite.draw(g, GfxUtil.screenWidth / 2, GfxUtil.screenHeight / 2, null);
            drawTimeDisplay(g, (int) remainingTime, GfxUtil.screenWidth == 240 ? 135 : 96, GfxUtil.screenWidth == 240 ? 136 : 90, 26, 14);
            drawTimeDisplay(g, RaceData.timeTrialRecords[currentLevel][1], GfxUtil.screenWidth == 240 ? 135 : 96, (GfxUtil.screenWidth == 240 ? 136 : 90) + (GfxUtil.screenWidth == 240 ? 32 : 24), 26, 14);
            drawGradeLetter(g, rankHudState, GfxUtil.screenWidth == 240 ? 41 : 12, GfxUtil.screenWidth == 240 ? 144 : 98);
            GfxUtil.drawRegion(g, homeIcon, 4, GfxUtil.screenHeight - 18 - 4, 0, 0, 18, 18, 0);
        } else if (resultState == 1) {
            speedSprite.setAction(1);
            speedSprite.draw(g, GfxUtil.screenWidth / 2, GfxUtil.screenHeight / 2, null);
            GfxUtil.drawRegion(g, homeIcon, 4, GfxUtil.screenHeight - 18 - 4, 0, 0, 18, 18, 0);
        }
    }

    /**
     * Per-frame drawing: either the end screen (showCredits), or the start-up sequence by
     * nextScreen, then the current state and the soft-key icons. Many cases also advance
     * animations and make the transitions that key handlers deferred with returnPending or
     * raceRequested.
     */
    public final void drawOverlay(Graphics g) {
        if (showCredits) {
            // The end-screen image is loaded on first use and kept.
            if (lastImage == null) {
                lastImage = GfxUtil.loadImage("last", GameMain.imageSource);
            }
            GfxUtil.fillRect(g, 0, 0, GfxUtil.screenWidth, GfxUtil.screenHeight, 0);
            GfxUtil.drawImage(g, lastImage, 0, 0, 0);
            GfxUtil.drawString(g, "更多精彩游戏", GfxUtil.screenWidth / 2, GfxUtil.screenHeight / 2 - 20, 16777215, 17);
            GfxUtil.drawString(g, "尽在游戏频道", GfxUtil.screenWidth / 2, GfxUtil.screenHeight / 2, 16777215, 17);
            GfxUtil.drawString(g, "wap.games.example", GfxUtil.screenWidth / 2, GfxUtil.screenHeight / 2 + 20, 16777215, 17);
            GfxUtil.drawRegion(g, homeIcon, 4, GfxUtil.screenHeight - 18 - 4, 0, 0, 18, 18, 0);
            GfxUtil.drawRegion(g, homeIcon, GfxUtil.screenWidth - 18 - 4, GfxUtil.screenHeight - 18 - 4, 18, 0, 18, 18, 0);
        } else {
            if (nextScreen == 0) {
                drawStartLights(g);
                return;
            }
            // Loading phase: the loading animation plays, and the intro countdown runs on the same
            // frames.
            if (nextScreen == 2) {
                Sprite sprite = currentState == 0 ? loadingSprite : loadingSprite;
                if (sprite != null) {
                    sprite.draw(g, GfxUtil.screenWidth / 2, GfxUtil.screenHeight / 2, null);
                    // When the loading animation reaches its end, the next frame takes the
                    // nextScreen 3 branch.
                    if (sprite.isAtEnd()) {
                        nextScreen = 3;
                    } else
                        sprite.animate(false);
                }

                // Counts down once per frame while loading. At 4 * frameDelayMs the intro track
                // plays once (if sound is on) and the start-light sprites are created for
                // drawStartLights. After 0 it steps once more, to -1, and stops.
                if (introCountdown >= 0) {
                    if (introCountdown > 0) {
                        if (--introCountdown == 4 * frameDelayMs) {
                            if (difficulty != 0) {
                                GameMain.musicTrack = 4;
                                DialogManager.play(GameConstants.musicTracks[GameMain.musicTrack], 1);
                            }
                            /*** 灯 ***/
                            startLightA = new Sprite(menuResource, (short) 0);
                            startLightC = new Sprite(menuResource, (short) 1);
                            startLightD = new Sprite(menuResource, (short) 20);
                            startLightE = new Sprite(menuResource, (short) 21);
                            startLightB = new Sprite(menuResource, (short) 2);
                            countdownSprite = new Sprite(menuResource, (short) 3);
                        }
                    } else {
                        introCountdown--;
                    }
                }
                return;
            }
            if (nextScreen == 3) {
                // Hand-over: the title and loading sprites are released and this screen is
                // attached to the game; nextScreen 0 then shows the start lights.
                nextScreen = 0;
                Sprite sprite = currentState == 0 ? loadingSprite : loadingSprite;
                sprite.release();


                sprite = currentState == 0 ? titleSprite : titleSprite;
                sprite.release();
                GameMain.attachScreen(this);
                return;
            }
            // First frame of start-up: the title state is entered.
            if (nextScreen == -1)
                changeState((byte) 0);

            switch (currentState) {
                case 0:
                    if (((nextScreen == 2) || (nextScreen == -1)) && (titleSprite != null)) {
                        titleSprite.draw(g, GfxUtil.screenWidth / 2, GfxUtil.screenHeight / 2, null);
                        titleSprite.animate(false);
                        // The sound prompt appears once the title animation has finished, which is
                        // also when keys start to count.
                        if (titleSprite.isFinished())
                            GfxUtil.drawString(g, "是否开启音效", GfxUtil.screenWidth / 2, GfxUtil.screenHeight - 60, 7302835, 1);
                    }
                    break;
                case 1:
                    backSprite.draw(g, GfxUtil.screenWidth / 2, GfxUtil.screenHeight / 2, null);
                    mainSprite.draw(g, GfxUtil.screenWidth / 2, GfxUtil.screenHeight / 2, null);
                    break;
                case 4:
                    backSprite.draw(g, GfxUtil.screenWidth / 2, GfxUtil.screenHeight / 2, null);
                    subSprite1.animate(true);
                    subSprite2.animate(true);
                    // Shows up to 12 lines (240 wide) or 7, starting at helpScroll, 18 px apart.
                    // The arrows appear when lines remain above or below.
                    for (int line = helpScroll; line < helpLinesStatic.length && line < helpScroll + (GfxUtil.screenWidth == 240 ? 12 : 7); line++) {
                        GfxUtil.drawString(g, helpLinesStatic[line], GfxUtil.screenWidth == 240 ? 50 : 30, 40 + (line - helpScroll) * 18, 0, 0);
                    }
                    if (helpScroll > 0)
                        subSprite1.draw(g, GfxUtil.screenWidth == 240 ? 40 : 20, GfxUtil.screenHeight / 2, null);
                    if (helpScroll < helpLinesStatic.length - (GfxUtil.screenWidth == 240 ? 12 : 7))
                        subSprite2.draw(g, GfxUtil.screenWidth == 240 ? GfxUtil.screenWidth - 40 : GfxUtil.screenWidth - 20, GfxUtil.screenHeight / 2, null);
                    break;
                case 2:
                    mainSprite.animate(true);
                    backSprite.draw(g, GfxUtil.screenWidth / 2, GfxUtil.screenHeight / 2, null);
                    subSprite1.draw(g, GfxUtil.screenWidth / 2, GfxUtil.screenHeight / 2, null);
                    // Action 1 is the closing animation. When it finishes, the deferred move
                    // happens: back to the speed menu (8), or on to the cup list (9) or the level
                    // list (10).
                    if (mainSprite.action == 1) {
                        mainSprite.draw(g, GfxUtil.screenWidth / 2, GfxUtil.screenHeight / 2, null);

                        subSprite2.animate(true);
                        subSprite2.draw(g, GfxUtil.screenWidth / 2 + 5, GfxUtil.screenHeight / 2 + 15, null);

                        if (unlockMatrix[subSprite2.action][0] == 0) {
                            subSprite3.setFrame(2);
                            subSprite3.draw(g, 120, 160, null);
                        }
                        if (mainSprite.isFinished()) {
                            mainSprite.setAction(0);
                            if (returnPending) {
                                changeState((byte) 8);
                                returnPending = false;
                                break;
                            }
                            if (raceRequested) {
                                if (raceMode == 2)
                                    changeState((byte) 9);
                                else
                                    changeState((byte) 10);
                                raceRequested = false;
                            }
                            break;
                        }
                    } else {
                        // Frame 3 of the idle animation is when the icon strip, car and grade
                        // badge are drawn, and the sprite is held on that frame.
                        if (mainSprite.frame == 3) {
                            GfxUtil.fillRect(g, 28, 147, 105, 51, 0);

                            for (int i = 0; i < 8; i++) {
                                // Icons scrolled off the left are skipped. The loop stops at the
                                // first index beyond both trackIndex and 2 (240 wide) or 1.
                                if (i + scrollShift < 0)
                                    continue;
                                if ((i > trackIndex) && (i > (GfxUtil.screenWidth == 240 ? 2 : 1))) {
                                    break;
                                }
                                int spacing = GfxUtil.screenWidth == 240 ? 46 : 50;
                                if (unlockMatrix[i][0] == 1) {
                                    activeIcons[i].draw(g, (GfxUtil.screenWidth == 240 ? 70 : 55) + spacing * i + scrollShift * spacing, GfxUtil.screenWidth == 240 ? 245 : 170, null);
                                } else
                                    inactiveIcons[i].draw(g, (GfxUtil.screenWidth == 240 ? 70 : 55) + spacing * i + scrollShift * spacing, GfxUtil.screenWidth == 240 ? 245 : 170, null);
                            }
                            mainSprite.setFrame(3);
                            mainSprite.draw(g, GfxUtil.screenWidth / 2, GfxUtil.screenHeight / 2, null);
                            carSprites[trackIndex].draw(g, GfxUtil.screenWidth == 240 ? 199 : 157, GfxUtil.screenWidth == 240 ? 182 : 18, null);
                            gradeSprite.animate(true);
                            // The badge x is 54 for character 0 and 104 for any later character.
                            gradeSprite.draw(g, 54 + 50 * (trackIndex < 2 ? trackIndex : 1), 170, null);
                        }
                        subSprite2.animate(true);
                        subSprite2.draw(g, GfxUtil.screenWidth / 2 + 5, GfxUtil.screenHeight / 2 + 15, null);

                        // subSprite4 plays up to frame 2 once and then stays there until
                        // needsRedraw resets it to 0.
                        if (subSprite4.frame != 2) {
                            subSprite4.animate(true);
                            subSprite4.draw(g, GfxUtil.screenWidth / 2, GfxUtil.screenHeight / 2, null);
                            subSprite4.setFrame(2);
                        }

                        // After a selection change subSprite3 plays to frame 2. For an unlocked
                        // character subSprite4 then plays to its end, after which both reset and
                        // needsRedraw clears; a locked character ends the replay at once.
                        if (needsRedraw) {
                            subSprite3.animate(true);
                            subSprite3.draw(g, GfxUtil.screenWidth / 2, GfxUtil.screenHeight / 2, null);
                            if (subSprite3.frame == 2) {
                                if (unlockMatrix[subSprite2.action][0] == 1) {
                                    if (!subSprite4.isFinished()) {
                                        subSprite4.animate(true);
                                        subSprite4.draw(g, GfxUtil.screenWidth / 2, GfxUtil.screenHeight / 2, null);
                                    } else {
                                        subSprite3.setFrame(0);
                                        subSprite4.setFrame(0);
                                        needsRedraw = false;
                                    }
                                } else {
                                    needsRedraw = false;
                                }
                            }
                        }
                        // A locked character keeps the lock overlay on frame 0.
                        if (unlockMatrix[subSprite2.action][0] == 0) {
                            subSprite3.setFrame(0);
                            subSprite3.draw(g, GfxUtil.screenWidth / 2, GfxUtil.screenHeight / 2, null);
                        }
                        break;
                    }
                    break;
                case 3:
                    backSprite.draw(g, GfxUtil.screenWidth / 2, GfxUtil.screenHeight / 2, null);
                    // Outside edit mode, while subSprite1 plays action 5 (the closing animation
                    // set by back) nothing else is drawn. When it ends, the gym returns to the
                    // mode menu if it was entered from 7, and to the pre-race menu otherwise.
                    if (!upgradeMode) {
                        mainSprite.setAction(0);
                        mainSprite.draw(g, GfxUtil.screenWidth / 2, GfxUtil.screenHeight / 2, null);
                        subSprite1.draw(g, GfxUtil.screenWidth / 2, GfxUtil.screenHeight / 2, null);
                        if (subSprite1.action == 5) {
                            subSprite1.animate(true);
                            mainSprite.animate(true);
                            if (subSprite1.isFinished()) {
                                subSprite1.setAction(4);
                                if (returnPending) {
                                    if (previousState == 7) {
                                        changeState((byte) 7);
                                    } else
                                        changeState((byte) 12);
                                    returnPending = false;
                                    break;
                                }
                                if (raceRequested) {
                                    if (raceMode == 2)
                                        changeState((byte) 9);
                                    else
                                        changeState((byte) 10);

                                    raceRequested = false;
                                }
                            }
                            break;
                        }
                        subSprite4.draw(g, GfxUtil.screenWidth / 2 + 3, GfxUtil.screenHeight / 2 - 2, null);
                        // The stat bars appear only after subSprite1's entry animation has
                        // finished.
                        if (!subSprite1.isFinished()) {
                            subSprite1.animate(true);
                            break;
                        }
                        drawStatBars(g);
                        break;
                    } else {
                        subSprite4.draw(g, GfxUtil.screenWidth / 2 + 3, GfxUtil.screenHeight / 2 - 2, null);
                        subSprite5.draw(g, GfxUtil.screenWidth / 2, GfxUtil.screenHeight / 2, null);
                        drawStatBars(g);
                        if ((subSprite5.action == 1) && (!subSprite5.isFinished())) {
                            subSprite5.animate(true);
                            break;
                        }
                    }
                    // Coins at the top and the pending cost of the current steps, both drawn from
                    // numberSheet.
                    GfxUtil.drawNumber(g, GfxUtil.screenWidth == 240 ? 225 : 160, 6, 0, 14, numberSheet, 9, 14, coins, 0x1, 0x2, 8);
                    GfxUtil.drawNumber(g, GfxUtil.screenWidth == 240 ? 200 : 165, GfxUtil.screenWidth == 240 ? 188 : 88, 0, 14, numberSheet, 9, 14, upgradeSpent, 0x1, 0x2, 8);
                    break;
                case 5:
                    backSprite.draw(g, GfxUtil.screenWidth / 2, GfxUtil.screenHeight / 2, null);
                    // Shows 10 lines (240 wide) or 7 from creditScroll, 20 px apart, with arrows
                    // when more lines lie above or below.
                    for (int line = creditScroll; line < creditLines.length && line < creditScroll + (GfxUtil.screenWidth == 240 ? 10 : 7); line++) {
                        GfxUtil.drawString(g, creditLines[line], GfxUtil.screenWidth / 2, (GfxUtil.screenWidth == 240 ? 75 : 50) + (line - creditScroll) * 20, 0, 17);
                    }
                    if (creditScroll > 0)
                        subSprite1.draw(g, GfxUtil.screenWidth / 2, GfxUtil.screenWidth == 240 ? 60 : 35, null);
                    if (creditScroll < creditLines.length - (GfxUtil.screenWidth == 240 ? 10 : 7))
                        subSprite2.draw(g, GfxUtil.screenWidth / 2, GfxUtil.screenWidth == 240 ? 300 : 195, null);
                    subSprite1.setLooping(true);
                    subSprite2.setLooping(true);
                    break;
                case 6:
                    // The menu's opening animation plays once; after that the frame and highlight
                    // are shown and keys are accepted.
                    if (!confirmSprite.isFinished()) {
                        confirmSprite.draw(g, GfxUtil.screenWidth / 2, GfxUtil.screenHeight / 2, null);
                        confirmSprite.animate(false);
                    } else {
                        confirmBackSprite.draw(g, GfxUtil.screenWidth / 2, GfxUtil.screenHeight / 2, null);
                        confirmOkSprite.draw(g, GfxUtil.screenWidth / 2, GfxUtil.screenHeight / 2, null);
                    }
                    break;
                case 7:
                    if (!confirmSprite.isFinished()) {
                        confirmSprite.draw(g, GfxUtil.screenWidth / 2, GfxUtil.screenHeight / 2, null);
                        confirmSprite.animate(false);
                    } else {
                        confirmBackSprite.draw(g, GfxUtil.screenWidth / 2, GfxUtil.screenHeight / 2, null);
                        selectionSprite.draw(g, GfxUtil.screenWidth / 2, GfxUtil.screenHeight / 2, null);
                    }
                    // The hint moves 3 px left per frame and restarts at the right edge once it
                    // has gone negative. On the 240-wide layout that makes an 82-frame cycle.
                    GfxUtil.drawString(g, GameConstants.modeHints[GameConstants.modeMenuItems[modeCursor]], textScrollX, GfxUtil.screenWidth == 240 ? 294 : 192, 16777215, 0);
                    if (textScrollX < 0)
                        textScrollX = GfxUtil.screenWidth;
                    else {
                        textScrollX -= 3;
                    }
                    break;
                case 8:
                    mainSprite.animate(true);
                    backSprite.draw(g, GfxUtil.screenWidth / 2, GfxUtil.screenHeight / 2, null);
                    // Each layout has a closing action (12, 1 or 7) and an idle action. When the
                    // closing animation ends the sprite returns to idle and the menu goes back to
                    // the mode menu or on to character select (2). Otherwise the intro plays once,
                    // and shopConfirmed switches it once to the first selectable action (13, 2 or
                    // 8).
                    if (unlockedBits[2] == 0) {
                        mainSprite.draw(g, GfxUtil.screenWidth / 2, GfxUtil.screenHeight / 2, null);
                        if (mainSprite.action == 12) {

                            if (mainSprite.isFinished()) {
                                mainSprite.setAction(11);
                                shopConfirmed = false;
                                if (returnPending) {
                                    changeState((byte) 7);
                                    returnPending = false;
                                    break;
                                }
                                if (raceRequested) {
                                    changeState((byte) 2);
                                    raceRequested = false;
                                }
                            } else {
                                mainSprite.animate(true);
                            }
                        } else {
                            if (!mainSprite.isFinished()) {
                                mainSprite.animate(true);
                            }
                            if (!shopConfirmed) {
                                if (mainSprite.isFinished()) {
                                    mainSprite.setAction(13);
                                    shopConfirmed = true;
                                }
                            }
                        }
                        break;
                    } else if (unlockedBits[3] == 1) {
                        mainSprite.draw(g, GfxUtil.screenWidth / 2, GfxUtil.screenHeight / 2, null);
                        if (mainSprite.action == 1) {

                            if (mainSprite.isFinished()) {
                                mainSprite.setAction(0);
                                shopConfirmed = false;
                                if (returnPending) {
                                    changeState((byte) 7);
                                    returnPending = false;
                                    break;
                                }
                                if (raceRequested) {
                                    changeState((byte) 2);
                                    raceRequested = false;
                                }
                            } else {
                                mainSprite.animate(true);
                            }
                        } else {
                            if (!mainSprite.isFinished()) {
                                mainSprite.animate(true);
                            }
                            if (!shopConfirmed) {
                                if (mainSprite.isFinished()) {
                                    mainSprite.setAction(2);
                                    shopConfirmed = true;
                                }
                            }
                        }
                        break;
                    } else if (unlockedBits[2] == 1) {

                        mainSprite.draw(g, GfxUtil.screenWidth / 2, GfxUtil.screenHeight / 2, null);
                        if (mainSprite.action == 7) {

                            if (mainSprite.isFinished()) {
                                mainSprite.setAction(7);
                                shopConfirmed = false;
                                if (returnPending) {
                                    changeState((byte) 7);
                                    returnPending = false;
                                    break;
                                }
                                if (raceRequested) {
                                    changeState((byte) 2);
                                    raceRequested = false;
                                }
                            } else {
                                mainSprite.animate(true);
                            }
                        } else {
                            if (!mainSprite.isFinished()) {
                                mainSprite.animate(true);
                            }
                            if (!shopConfirmed) {
                                if (mainSprite.isFinished()) {
                                    mainSprite.setAction(8);
                                    shopConfirmed = true;
                                }
                            }
                        }
                        break;
                    }
                    break;
                case 9:
                    backSprite.draw(g, GfxUtil.screenWidth / 2, GfxUtil.screenHeight / 2, null);
                    mainSprite.draw(g, GfxUtil.screenWidth / 2, GfxUtil.screenHeight / 2, null);
                    // Closing animation of the cup list: it returns to character select or goes on
                    // to the pre-race menu.
                    if (mainSprite.action == 1) {
                        mainSprite.animate(true);
                        if (mainSprite.isFinished()) {
                            mainSprite.setAction(0);
                            if (returnPending) {
                                changeState((byte) 2);
                                returnPending = false;
                                break;
                            }
                            if (raceRequested) {
                                changeState((byte) 12);
                                raceRequested = false;
                            }
                        }
                        break;
                    }
                    if (!mainSprite.isFinished()) {
                        mainSprite.animate(true);
                        mainSprite.setAction(3);
                        break;
                    }


                    // Medal rows for the three cups of the current speed class, 54 px apart.
                    // Column 0 of cupMedals feeds drawSpeedRow and column 1 feeds drawBadgeRow.
                    drawSpeedRow(g, RaceData.cupMedals[RaceData.speedClass][0][0], 0, 40, 37);
                    drawSpeedRow(g, RaceData.cupMedals[RaceData.speedClass][1][0], 1, 40, 37 + 54);
                    drawSpeedRow(g, RaceData.cupMedals[RaceData.speedClass][2][0], 2, 40, 37 + 108);

                    drawBadgeRow(g, RaceData.cupMedals[RaceData.speedClass][0][1], 140, 34);
                    drawBadgeRow(g, RaceData.cupMedals[RaceData.speedClass][1][1], 140, 34 + 54);
                    drawBadgeRow(g, RaceData.cupMedals[RaceData.speedClass][2][1], 140, 34 + 108);
                    break;
                case 10:
                    backSprite.draw(g, GfxUtil.screenWidth / 2, GfxUtil.screenHeight / 2, null);
                    mainSprite.draw(g, GfxUtil.screenWidth / 2, GfxUtil.screenHeight / 2, null);
                    if (mainSprite.action == 1) {
                        mainSprite.animate(true);
                        if (mainSprite.isFinished()) {
                            mainSprite.setAction(0);
                            if (returnPending) {
                                if (raceMode == 4) {
                                    changeState((byte) 7);
                                } else
                                    changeState((byte) 2);
                                returnPending = false;
                                break;
                            }
                            if (raceRequested) {
                                changeState((byte) 12);
                                raceRequested = false;
                            }
                        }
                        break;
                    }
                    if (!mainSprite.isFinished()) {
                        mainSprite.animate(true);
                        mainSprite.setAction(3);
                    }
                    // Levels are shown in two columns: even indices at x 23 and odd at x 110, with
                    // 56 px per pair, e.g. level 3 is drawn at (110, 108).
                    if (!GameMain.loading) {
                        if (raceMode == 3) {
                            for (int i = 0; i < 6; i++) {
                                if (i % 2 == 0)
                                    drawMedalRow(g, RaceData.trackRecords[RaceData.speedClass][i][14], 23, 24 + (i / 2) * 56);
                                else
                                    drawMedalRow(g, RaceData.trackRecords[RaceData.speedClass][i][14], 110, 52 + (i / 2) * 56);
                            }
                        } else if (raceMode == 4) {
                            for (int i = 0; i < 6; i++) {
                                if (i % 2 == 0)
                                    drawMedalRow(g, RaceData.timeTrialRecords[i][7], 23, 24 + (i / 2) * 56);
                                else
                                    drawMedalRow(g, RaceData.timeTrialRecords[i][7], 110, 52 + (i / 2) * 56);
                            }
                        }
                    }
                    break;
                case 11:
                    backSprite.draw(g, GfxUtil.screenWidth / 2, GfxUtil.screenHeight / 2, null);
                    break;
                case 12:
                    backSprite.draw(g, GfxUtil.screenWidth / 2, GfxUtil.screenHeight / 2, null);
                    // Returns to the state this menu was entered from when a return is pending.
                    if (returnPending) {
                        changeState(previousState);
                        returnPending = false;
                    }
                    break;
                case 13:
                    if (!GameMain.loading) {
                        backSprite.draw(g, GfxUtil.screenWidth / 2, GfxUtil.screenHeight / 2, null);
                        mainSprite.draw(g, GfxUtil.screenWidth / 2, GfxUtil.screenHeight / 2, null);
                        // The selected item's description scrolls 3 px per frame. It restarts at
                        // screenWidth - 50 once it has passed the left edge by its overflow plus
                        // 50, e.g. a 300 px text on a 240 px screen restarts below -110.
                        GfxUtil.drawString(g, GameConstants.itemDescriptions[upgradeRow + upgradeScroll], textScrollX, GfxUtil.screenWidth == 240 ? 294 : 192, 16777215, 0);
                        int strWidth = GfxUtil.font.stringWidth(GameConstants.itemDescriptions[upgradeRow + upgradeScroll]);


                        if (textScrollX < 0 - (strWidth - GfxUtil.screenWidth > 0 ? strWidth - GfxUtil.screenWidth : 0) - 50)
                            textScrollX = GfxUtil.screenWidth - 50;
                        else {
                            textScrollX -= 3;
                        }
                        levelStatSprite.draw(g, GfxUtil.screenWidth / 2, GfxUtil.screenHeight / 2, null);
                        // Action 2 is the shop's closing animation; when it ends the shop returns
                        // to the pre-race menu.
                        if (mainSprite.action == 2) {
                            mainSprite.animate(true);
                            if (mainSprite.isFinished()) {
                                mainSprite.setAction(1);
                                if (returnPending) {
                                    changeState((byte) 12);
                                    returnPending = false;
                                    break;
                                }
                                if (raceRequested) {
                                    raceRequested = false;
                                }
                            }
                            break;
                        }
                        if (!mainSprite.isFinished()) {
                            mainSprite.animate(true);
                            break;
                        } else {
                            for (int i = 0; i < shopItems.size(); i++) {
                                Sprite item = (Sprite) shopItems.elementAt(i);
                                // Shows 6 items (240 wide) or 4, starting at upgradeScroll, each
                                // with its price.
                                if ((i >= upgradeScroll) && (i <= (GfxUtil.screenWidth == 240 ? 5 : 3) + upgradeScroll)) {
                                    item.draw(g, GfxUtil.screenWidth == 240 ? 80 : 34, (GfxUtil.screenWidth == 240 ? 70 : 49) + (i - upgradeScroll) * (GfxUtil.screenWidth == 240 ? 32 : 27), null);
                                    GfxUtil.drawNumber(g, GfxUtil.screenWidth == 240 ? 165 : 118, (GfxUtil.screenWidth == 240 ? 64 : 42) + (i - upgradeScroll) * (GfxUtil.screenWidth == 240 ? 32 : 27), 0, 14, numberSheet, 9, 14, getUpgradePrice(item), 0x1, 0x2, 8);
                                }
                            }
                            for (int i = 0; i < equippedItems.size(); i++) {
                                Sprite item = (Sprite) equippedItems.elementAt(i);
                                // Equipped items stack upward from the bottom of the right column.
                                item.draw(g, GfxUtil.screenWidth == 240 ? 221 : 160, (GfxUtil.screenWidth == 240 ? 302 : 193) - (GfxUtil.screenWidth == 240 ? 35 : 30) * i, null);
                            }

                            GfxUtil.drawNumber(g, GfxUtil.screenWidth == 240 ? 160 : 115, GfxUtil.screenWidth == 240 ? 263 : 157, 0, 14, numberSheet, 9, 14, coins, 0x1, 0x2, 8);
                            subSprite4.animate(true);
                            subSprite2.animate(true);
                            subSprite3.animate(true);
                            if (hasExtraSlot) {
                                if (upgradeScroll < 4)
                                    subSprite3.draw(g, 79, 146, null);
                                else if (upgradeScroll < 5)
                                    subSprite3.draw(g, 79, 146, null);
                            }
                            if (upgradeScroll > 0)
                                subSprite2.draw(g, 79, 34, null);
                            // The cursor uses menuPositions: the row anchor in list mode, or the
                            // slot anchor 6 + upgradeCol in slot mode.
                            if (!upgradeSlotMode)
                                subSprite4.draw(g, menuPositions[upgradeRow][0] - (GfxUtil.screenWidth == 240 ? 0 : 46), menuPositions[upgradeRow][1] - (GfxUtil.screenWidth == 240 ? 0 : 21 + 5 * upgradeRow), null);
                            else
                                subSprite4.draw(g, menuPositions[6 + upgradeCol][0] - (GfxUtil.screenWidth == 240 ? 0 : 62), menuPositions[6 + upgradeCol][1] - (GfxUtil.screenWidth == 240 ? 0 : 110 - 6 * upgradeCol), null);
                        }
                    }
                    break;
                case 14:
                    backSprite.draw(g, GfxUtil.screenWidth / 2, GfxUtil.screenHeight / 2, null);

                    for (int i = 0; i < 8; i++) {
                        // trackImage holds three columns per character row: locked, unselected and
                        // selected. Each is 66 by 27 px on the 240-wide layout and 50 by 17
                        // otherwise.
                        if (unlockMatrix[i][0] == 0)
                            GfxUtil.drawRegion(g, trackImage, GfxUtil.screenWidth == 240 ? 88 : 65, (GfxUtil.screenWidth == 240 ? 73 : 50) + (GfxUtil.screenWidth == 240 ? 27 : 17) * i, 0, (GfxUtil.screenWidth == 240 ? 27 : 17) * i, GfxUtil.screenWidth == 240 ? 66 : 50, GfxUtil.screenWidth == 240 ? 27 : 17, 0);
                        else if (i == selectedIndex)
                            GfxUtil.drawRegion(g, trackImage, GfxUtil.screenWidth == 240 ? 88 : 65, (GfxUtil.screenWidth == 240 ? 73 : 50) + (GfxUtil.screenWidth == 240 ? 27 : 17) * i, (GfxUtil.screenWidth == 240 ? 66 : 50) << 1, (GfxUtil.screenWidth == 240 ? 27 : 17) * i, GfxUtil.screenWidth == 240 ? 66 : 50, GfxUtil.screenWidth == 240 ? 27 : 17, 0);
                        else
                            GfxUtil.drawRegion(g, trackImage, GfxUtil.screenWidth == 240 ? 88 : 65, (GfxUtil.screenWidth == 240 ? 73 : 50) + (GfxUtil.screenWidth == 240 ? 27 : 17) * i, GfxUtil.screenWidth == 240 ? 66 : 50, (GfxUtil.screenWidth == 240 ? 27 : 17) * i, GfxUtil.screenWidth == 240 ? 66 : 50, GfxUtil.screenWidth == 240 ? 27 : 17, 0);

                        if (unlockMatrix[i][2] == 1) {
                            GfxUtil.drawImage(g, starImage, GfxUtil.screenWidth == 240 ? 167 : 120, (GfxUtil.screenWidth == 240 ? 76 : 50) + i * (GfxUtil.screenWidth == 240 ? 27 : 17), 0);
                        }
                    }
                    GfxUtil.drawImage(g, arrowImage, GfxUtil.screenWidth == 240 ? 50 : 35, (GfxUtil.screenWidth == 240 ? 76 : 50) + selectedIndex * (GfxUtil.screenWidth == 240 ? 27 : 17), 0);
                    // While holdTimer counts down, the selected star blinks and is visible when
                    // holdTimer % 6 is below 3. At 0 the star flag is set and saved once, and the
                    // timer stops at -1.
                    if (holdTimer >= 0) {
                        if (holdTimer > 0) {
                            if (holdTimer % 6 < 3)
                                GfxUtil.drawImage(g, starImage, GfxUtil.screenWidth == 240 ? 167 : 120, (GfxUtil.screenWidth == 240 ? 76 : 50) + selectedIndex * (GfxUtil.screenWidth == 240 ? 27 : 17), 0);
                            holdTimer--;
                        } else {
                            if (unlockMatrix[selectedIndex][2] == 0) {
                                unlockMatrix[selectedIndex][2] = 1;
                                saveProgress();
                            }
                            holdTimer--;
                        }
                    }
                    break;
                case 15:
                    // Once the opening animation ends the menu switches to action 1, then animates
                    // until frame 7 and stays there.
                    if (!startTriggered) {
                        if (mainSprite.isFinished()) {
                            mainSprite.setAction(1);
                            startTriggered = true;
                        }
                    }
                    if (mainSprite.frame == 7) {
                        mainSprite.setFrame(7);
                    } else {
                        mainSprite.animate(true);
                    }
                    mainSprite.draw(g, GfxUtil.screenWidth / 2, GfxUtil.screenHeight / 2, null);
                    break;
                case 16:
                    if (!startTriggered) {
                        if (mainSprite.isFinished()) {
                            mainSprite.setAction(1);
                            startTriggered = true;
                        }
                    }

                    if (mainSprite.frame == 7) {
                        mainSprite.setFrame(7);
                    } else {
                        mainSprite.animate(true);
                    }
                    mainSprite.draw(g, GfxUtil.screenWidth / 2, GfxUtil.screenHeight / 2, null);
                    break;
                case 17:
                    if (!GameMain.loading) {
                        GfxUtil.drawImage(g, storyImage, (GfxUtil.screenWidth - storyImage.getWidth()) / 2, 0, 0);
                        for (int i = 0; i < storyPages.length; i++) {
                            // Lines sit at 288 (240 wide) or 180, plus 18 px per line, minus the
                            // scroll. Until the scroll passes 200 (or 160) the first 13 lines are
                            // drawn; after that only lines strictly between k and k + 12, where k
                            // is the scroll beyond that point divided by 18.
                            if ((storyScrollX - (GfxUtil.screenWidth == 240 ? 200 : 160)) / 18 <= 0) {
                                if (i <= 12)
                                    GfxUtil.drawClippedString(g, storyPages[i], 30, (GfxUtil.screenWidth == 240 ? 288 : 180) + i * 18 - storyScrollX, 16777215, 0, GfxUtil.screenWidth == 240 ? storyXs : storyYs);
                            } else if ((i > (storyScrollX - (GfxUtil.screenWidth == 240 ? 200 : 160)) / 18) && (i < (storyScrollX - (GfxUtil.screenWidth == 240 ? 200 : 160)) / 18 + 12))
                                GfxUtil.drawClippedString(g, storyPages[i], 30, (GfxUtil.screenWidth == 240 ? 288 : 180) + i * 18 - storyScrollX, 16777215, 0, GfxUtil.screenWidth == 240 ? storyXs : storyYs);
                        }
                        storyScrollX = (storyScrollX + 2);
                        // The story ends when the scroll reaches 18 px per line plus 200 (240
                        // wide) or 100, e.g. 20 lines end at 560 on the 240-wide layout. The race
                        // then starts at the first section pair of the character or of its group.
                        if (storyScrollX >= storyPages.length * 18 + (GfxUtil.screenWidth == 240 ? 200 : 100)) {
                            storyScrollX = 0;
                            if (modeIndex == 0) {
                                currentLevel = RaceData.storyLevels[trackIndex][unlockMatrix[trackIndex][1]];
                                mainGame.setState(2);
                                GameMain.world.setStartSection(RaceData.storySections[trackIndex][0], RaceData.storySections[trackIndex][1]);
                            } else {
                                currentLevel = RaceData.groupLevels[RaceData.groupOf[trackIndex]][unlockMatrix[trackIndex][1]];
                                mainGame.setState(2);
                                GameMain.world.setStartSection(RaceData.groupSections[RaceData.groupOf[trackIndex]][0], RaceData.groupSections[RaceData.groupOf[trackIndex]][1]);
                            }
                        }
                        GfxUtil.drawString(g, skipLabel, 0, GfxUtil.screenWidth == 240 ? 280 : 175, 16777215, 0);
                    }
                    break;
            }
            // Soft-key hints. Settings, help and credits show the back label. The main menu shows
            // both icons while DialogState.mode is 0 or 5 and only the left one otherwise. The
            // pause menus show both. Other states show both, except the title, the story screen,
            // no state, or while a dialog of mode 2 is up.
            if ((currentState != 4) && (currentState != 1) && (currentState != 5)) {
                if (currentState == 6) {
                    if ((DialogState.mode == 0) || (DialogState.mode == 5)) {
                        GfxUtil.drawRegion(g, homeIcon, 4, GfxUtil.screenHeight - 18 - 4, 0, 0, 18, 18, 0);
                        GfxUtil.drawRegion(g, homeIcon, GfxUtil.screenWidth - 18 - 4, GfxUtil.screenHeight - 18 - 4, 18, 0, 18, 18, 0);
                    } else {
                        GfxUtil.drawRegion(g, homeIcon, 4, GfxUtil.screenHeight - 18 - 4, 0, 0, 18, 18, 0);
                    }
                } else if ((currentState != 15) && (currentState != 16)) {
                    if ((DialogState.mode != 2) && (currentState != 17) && (currentState != -1)) {
                        if (currentState != 0) {
                            GfxUtil.drawRegion(g, homeIcon, 4, GfxUtil.screenHeight - 18 - 4, 0, 0, 18, 18, 0);
                            GfxUtil.drawRegion(g, homeIcon, GfxUtil.screenWidth - 18 - 4, GfxUtil.screenHeight - 18 - 4, 18, 0, 18, 18, 0);
                        }
                    }
                } else {
                    GfxUtil.drawRegion(g, homeIcon, 4, GfxUtil.screenHeight - 18 - 4, 0, 0, 18, 18, 0);
                    GfxUtil.drawRegion(g, homeIcon, GfxUtil.screenWidth - 18 - 4, GfxUtil.screenHeight - 18 - 4, 18, 0, 18, 18, 0);
                }
            } else {
                GfxUtil.drawOutlinedString(g, "返回", 0, GfxUtil.screenHeight, 16776960, 11427383, 32);
            }
        }
    }

    /**
     * Puts the race timers, flags and RaceData per-race fields back to their start values before a
     * race. The cup keeps bestRank and rankStateA across its races, and only story mode resets
     * storyStep and the popup text.
     */
    public final void resetState() {
        raceTime = remainingTime = elapsedTime = lastLapTime = raceStart = lastTickTime = 0;
        lightX = -10;
        raceInit = true;
        freshFlag = true;
        flashTimer = -1;
        timerActive = false;
        lapIndex = 0;
        finishedFlags[0] = (finishedFlags[1] = false);
        spawnIndex = 0;
        this.resultState = -1;
        if (raceMode != 2) {
            // Cup races keep the best result across the series, so it is cleared only in other
            // modes.
            bestRank = (rankStateA = 0);
        }
        phase = 0;
        phaseCooldown = -1;
        menuReady = true;
        unlockFlagB = (unlockFlagA = false);
        flagA = false;
        Kart.popupOffset = 0;
        bonusA = 0;
        rankHudState = 0;
        RaceData.finishCount = 0;
        RaceData.lastEvent = -1;
        if (raceMode == 1) {
            RaceData.storyStep = 0;
        }
        RaceData.finished = false;
        RaceData.storyPending = false;
        raceOver = false;
        // A fresh 6 by 12 table replaces the previous race's lap stats.
        RaceData.lapStats = new int[6][12];
        RaceData.playerRank = 0;
        RaceData.finishCount = 0;
        if (raceMode == 1) {
            flagB = false;
            Kart.popupText = null;
        }
        statSprite1.setAction(0);
        statSprite2.setAction(0);

        if (resultSprite != null) {
            resultSprite.setAction(0);
        }

        holdTimer = -1;
        // Outside the guided run any open dialog is dropped; the guided run keeps its dialog.
        if (raceMode != 0) {
            DialogState.activeDialog = null;
        }
        RaceData.pendingEvent = null;
    }

    /**
     * Unlocks a character for levelIdx 1, 3 or 5 and announces it. Set 0 unlocks characters 2, 4
     * and 6; set 1 unlocks 7, 3 and 5. Any other index, or a character already unlocked, leaves
     * msg as it was and no dialog appears.
     */
    public static void unlockLevel(int levelIdx, int levelSet) {
        String msg = "";
        if (levelSet == 0) {
            switch (levelIdx) {
                case 1:
                    if (unlockMatrix[2][0] != 1) {
                        unlockMatrix[2][0] = 1;
                        msg = RaceData.characterNames[2];
                    }
                    break;
                case 3:
                    if (unlockMatrix[4][0] != 1) {
                        unlockMatrix[4][0] = 1;
                        msg = RaceData.characterNames[4];
                    }
                    break;
                case 5:
                    if (unlockMatrix[6][0] != 1) {
                        unlockMatrix[6][0] = 1;
                        msg = RaceData.characterNames[6];
                    }
                    break;
            }
        } else if (levelSet == 1) {
            switch (levelIdx) {
                case 1:
                    if (unlockMatrix[7][0] != 1) {
                        unlockMatrix[7][0] = 1;
                        msg = RaceData.characterNames[7];
                    }
                    break;
                case 3:
                    if (unlockMatrix[3][0] != 1) {
                        unlockMatrix[3][0] = 1;
                        msg = RaceData.characterNames[3];
                    }
                    break;
                case 5:
                    if (unlockMatrix[5][0] != 1) {
                        unlockMatrix[5][0] = 1;
                        msg = RaceData.characterNames[5];
                    }
                    break;
            }
        }
        if (msg != "")
            DialogState.activeDialog = DialogState.createDialog("新角色“" + msg + "”可以选择了!", 176, false, 2);
    }

    //新手教学：等待玩家完成当前步骤的操作，冷却结束后显示下一条提示
    public final void handleTimedKey(int keyCode) {
        // Each step works in two halves. While phaseCooldown is negative, the step waits for its
        // input (a key or a race condition) while the dialog is shown; success unlocks input and
        // sets the cooldown to 5 * Kart.TICK_MS. The cooldown then drops by one per call, and on
        // the call where it is 0 the next step's text opens, phase advances, and the decrement
        // leaves -1 to wait again.
        if (phaseCooldown < 0) {
            if (!DialogState.shown) return;
            switch (phase) {
                case 0:
                    if (keyCode == 4 || keyCode == 15) {
                        DialogState.inputLocked = false;
                        phaseCooldown = 5 * Kart.TICK_MS;
                        lockSprite.setAction(1);
                    }
                    break;
                case 1:
                    // Step 1 also passes when GameMain.lastKeyCode is 16 or 14, not only on the
                    // current keyCode.
                    if (keyCode == 3 || keyCode == 1 || GameMain.lastKeyCode == 16 || GameMain.lastKeyCode == 14) {
                        DialogState.inputLocked = false;
                        phaseCooldown = 5 * Kart.TICK_MS;
                        lockSprite.setAction(2);
                    }
                    break;
                case 2:
                    if (keyCode == 2 || keyCode == 18) {
                        DialogState.inputLocked = false;
                        phaseCooldown = 5 * Kart.TICK_MS;
                        lockSprite.setAction(4);
                    }
                    break;
                case 3:
                    if (keyCode == 4 || keyCode == 15) {
                        DialogState.inputLocked = false;
                        phaseCooldown = 5 * Kart.TICK_MS;
                    }
                    break;
                case 4:
                    if (keyCode == 4 || keyCode == 15) {
                        DialogState.inputLocked = false;
                        phaseCooldown = 5 * Kart.TICK_MS;
                        lockSprite.setAction(4);
                    }
                    break;
                case 5:
                    if (keyCode == 4 || keyCode == 15) {
                        DialogState.inputLocked = false;
                        phaseCooldown = 5 * Kart.TICK_MS;
                        lockSprite.setAction(0);
                    }
                    break;
                case 6:
                    if (keyCode == 0 || keyCode == 12) {
                        DialogState.inputLocked = false;
                        phaseCooldown = 5 * Kart.TICK_MS;
                        lockSprite.setVisible(false);
                    }
                    break;
                case 7:
                    // Step 7 waits for the player kart's status to become 2 rather than for a key.
                    if (RaceData.player.status == 2) {
                        DialogState.inputLocked = false;
                        phaseCooldown = 5 * Kart.TICK_MS;
                        lockSprite.setVisible(true);
                        lockSprite.setAction(4);
                    }
                    break;
                case 8:
                    if (keyCode == 4 || keyCode == 15) {
                        DialogState.inputLocked = false;
                        phaseCooldown = 5 * Kart.TICK_MS;
                        lockSprite.setAction(4);
                        lockSprite.setVisible(false);
                    }
                    break;
                case 9:
                    // Steps 9 and 10 wait for the kart's pending queue to gain an item and then to
                    // become empty.
                    if (RaceData.player.pending.size() > 0) {
                        DialogState.inputLocked = false;
                        phaseCooldown = 5 * Kart.TICK_MS;
                    }
                    break;
                case 10:
                    if (RaceData.player.pending.size() <= 0) {
                        DialogState.inputLocked = false;
                        lockSprite.setVisible(true);
                        phaseCooldown = 5 * Kart.TICK_MS;
                    }
                    break;
                case 11:
                    // The last step closes the dialog, clears raceInit and returns to the mode
                    // menu.
                    if (keyCode == 4 || keyCode == 15) {
                        DialogState.close();
                        raceInit = false;
                        mainGame.setState(0);
                        changeState((byte) 7);
                    }
                    GameMain.requestRepaint();
                    break;
            }
            return;
        } else if (phaseCooldown <= 0 && phase < 11) {
            // Shows the next step's text. Steps 4, 7 and 9 also make the track items of kinds 0, 2
            // and 1 visible and active; kinds 0 and 1 come from world objects and kind 2 from
            // obstacles.
            DialogState.activeDialog = DialogState.createDialog(RaceData.tutorialTexts[phase + 1], 176, false, 4);
            colorScheme = 1;
            phase++;
            if (phase == 3) {
                menuReady = true;
            } else {
                if (phase == 4) {
                    for (int i = 0; i < GameMain.world.objects.size(); i++) {
                        Object obj = GameMain.world.objects.elementAt(i);
                        if ((obj instanceof ItemSprite)) {
                            ItemSprite guideSprite = (ItemSprite) GameMain.world.objects.elementAt(i);
                            if (guideSprite.kind == 0) {
                                guideSprite.setVisible(true);
                                guideSprite.active = true;
                            }
                        }
                    }
                } else if (phase == 7) {
                    for (int i = 0; i < GameMain.world.obstacles.size(); i++) {
                        Sprite sprite = (Sprite) GameMain.world.obstacles.elementAt(i);
                        if ((sprite instanceof ItemSprite)) {
                            ItemSprite guideSprite = (ItemSprite) GameMain.world.obstacles.elementAt(i);
                            if (guideSprite.kind == 2) {
                                guideSprite.setVisible(true);
                                guideSprite.active = true;
                            }
                        }
                    }
                } else if (phase == 9) {

                    for (int i = 0; i < GameMain.world.objects.size(); i++) {
                        Object obj = GameMain.world.objects.elementAt(i);
                        if ((obj instanceof ItemSprite)) {
                            ItemSprite guideSprite = (ItemSprite) GameMain.world.objects.elementAt(i);
                            if (guideSprite.kind == 1) {
                                guideSprite.setVisible(true);
                                guideSprite.active = true;
                            }
                        }
                    }
                }
            }
            DialogState.open();
        }
        phaseCooldown--;
    }

    /**
     * Shop (state 13) keys. List mode moves a row cursor with scrolling and buys; slot mode
     * (entered with key 1, left with key 3) moves over the equipped column and sells. Every buy or
     * sell attempt mirrors the equipped ids, stores the slot count and saves.
     */
    private void handleUpgradeKey(int keyCode) {
        if (mainSprite.action == 2) {
            return;
        }
        int prevSelection = upgradeRow + upgradeScroll;
        switch (keyCode) {
            case 0:
                if (upgradeSlotMode) {
                    // Key 0 moves up the slot column, capped at the top slot, unlockedSlots - 2;
                    // key 2 moves back down to 0.
                    if (upgradeCol < unlockedSlots - 2)
                        upgradeCol++;
                    else
                        upgradeCol = (unlockedSlots - 2);
                } else {
                    // At the top row key 0 scrolls instead, stopping at 0; a change of selection
                    // restarts the description text.
                    if (upgradeRow == 0) {
                        upgradeRow = 0;
                        upgradeScroll -= 1;
                        if (upgradeScroll <= 0) {
                            upgradeScroll = 0;
                        }
                    } else {
                        upgradeRow -= 1;
                    }
                    if (prevSelection != upgradeRow + upgradeScroll) {
                        textScrollX = GfxUtil.screenWidth - 50;
                    }
                }
                return;
            case 2:
                if (upgradeSlotMode) {
                    if (upgradeCol == 0)
                        upgradeCol = 0;
                    else
                        upgradeCol -= 1;
                } else {
                    // At the bottom row key 2 scrolls, with a cap that keeps the last item on the
                    // bottom row. With 9 items the scroll stops at 3 (6 rows, items 3 to 8) or 5
                    // (4 rows, items 5 to 8); with 8 items it stops at 2 or 4.
                    if (upgradeRow == (GfxUtil.screenWidth == 240 ? 5 : 3)) {
                        upgradeRow = (GfxUtil.screenWidth == 240 ? 5 : 3);
                        upgradeScroll += 1;
                        if (hasExtraSlot) {
                            if (upgradeScroll > (GfxUtil.screenWidth == 240 ? 2 : 4)) {
                                upgradeScroll = (GfxUtil.screenWidth == 240 ? 3 : 5);
                            }
                        } else if (upgradeScroll > (GfxUtil.screenWidth == 240 ? 1 : 3)) {
                            upgradeScroll = (GfxUtil.screenWidth == 240 ? 2 : 4);
                        }
                    } else {
                        upgradeRow += 1;
                    }
                    if (prevSelection != upgradeRow + upgradeScroll) {
                        textScrollX = GfxUtil.screenWidth - 50;
                    }
                }
                return;
            case 4:
                if (upgradeSlotMode) {
                    // Selling the item at upgradeCol refunds half its price (400 gives back 200),
                    // removes and releases it, and zeroes the saved entry at the new list size;
                    // the loop below rewrites the remaining entries.
                    if ((equippedItems.size() == 0) || (upgradeCol >= equippedItems.size())) {
                    } else {
                        Sprite modelA2 = (Sprite) equippedItems.elementAt(upgradeCol);

                        coins += getUpgradePrice(modelA2) / 2;
                        equippedItems.removeElementAt(upgradeCol);
                        modelA2.release();
                        upgradeMirror[equippedItems.size()] = equippedIds[equippedItems.size()] = 0;
                    }
                } else {
                    int selectedIndex = upgradeRow + upgradeScroll;
                    int upgradeCost = getUpgradePrice((Sprite) shopItems.elementAt(selectedIndex));
                    switch (selectedIndex) {
                        // Index 8 is the slot expansion. Buying it raises unlockedSlots up to 6;
                        // at 6 the entry is removed from the list and the scroll is set to 2.
                        case 8:
                            if (unlockedSlots <= 5) {
                                if (coins >= upgradeCost) {
                                    coins = (coins - upgradeCost);
                                    unlockedSlots = ++unlockedSlots > 6 ? 6 : unlockedSlots;
                                    levelStatSprite.setAction(unlockedSlots - 1);
                                    if (unlockedSlots == 6) {
                                        shopItems.removeElement(shopItems.elementAt(selectedIndex));
                                        hasExtraSlot = false;
                                        upgradeScroll = 2;
                                    }
                                } else
                                    DialogState.activeDialog = DialogState.createDialog("金币不够！", 176, false, 2);
                            }
                            break;
                        default:
                            // Other items need a free slot (fewer than unlockedSlots - 1 equipped)
                            // and enough coins. The shop keeps its own sprite, and a new sprite of
                            // the same id goes into the equipped list.
                            if (equippedItems.size() < unlockedSlots - 1) {
                                if (coins >= upgradeCost) {
                                    coins = (coins - upgradeCost);
                                    Sprite itemSprite = new Sprite(menuResource, ((Sprite) shopItems.elementAt(selectedIndex)).getId());
                                    equippedItems.addElement(itemSprite);
                                } else {
                                    DialogState.activeDialog = DialogState.createDialog("金币不够！", 176, false, 2);
                                }
                            }
                            break;
                    }
                }
                // Mirrors the equipped ids into the two saved arrays, which hold five entries. The
                // byte cast keeps ids only while they fit in a byte. Entries past the current
                // stack size are left as they were; a sale has cleared the entry it freed.
                for (int i = 0; i < equippedItems.size(); i++) {
                    upgradeMirror[i] = (byte) ((Sprite) equippedItems.elementAt(i)).getId();
                    equippedIds[i] = (byte) ((Sprite) equippedItems.elementAt(i)).getId();
                }
                // The slot count is saved as unlockedSlots - 1, and enterScreen(50) adds the 1
                // back.
                upgradeLevelCount = (short) (unlockedSlots - 1);
                saveProgress();
                return;
            case 1:
                // Key 1 jumps to the slot column at its top slot; key 3 returns to the list's
                // first visible row.
                upgradeCol = unlockedSlots - 2;
                upgradeSlotMode = true;
                return;
            case 3:
                upgradeRow = 0;
                upgradeSlotMode = false;
                return;
            case 6:
                // Back starts the closing animation (action 2). Keys are ignored until draw case
                // 13 finishes it and returns to the pre-race menu.
                if (mainSprite.action != 2) {
                    mainSprite.setAction(2);
                    upgradeSlotMode = false;
                    returnPending = true;
                }
                return;
            case 5:
        }
    }

    //用于商城的物品价格计算
    private static int getUpgradePrice(Sprite sprite) {
        // Ids 34 to 41 have fixed prices. Id 42, the slot expansion, costs 5000 below four slots,
        // 8000 at four and 10000 at five. Any other id costs 0.
        int price = 0;
        switch (sprite.getId()) {
            case 34:
                price = 500;
                break;
            case 35:
                price = 300;
                break;
            case 36:
                price = 250;
                break;
            case 37:
                price = 300;
                break;
            case 38:
                price = 400;
                break;
            case 39:
                price = 200;
                break;
            case 40:
                price = 250;
                break;
            case 41:
                price = 400;
                break;
            case 42:
                if (unlockedSlots == 4)
                    price = 8000;
                else if (unlockedSlots == 5)
                    price = 10000;
                else {
                    price = 5000;
                }
                break;
        }
        return price;
    }

    /**
     * Drops back to state -1 and releases the pause menu's sprite. The next changeState therefore
     * treats it as a fresh start.
     */
    private static void clearPendingState() {
        mainSprite.release();
        mainSprite = null;
        freshFlag = true;
        currentState = -1;
    }

    /**
     * Serialises progress into one record named "sheep". The field order is the record format:
     * loadProgress reads the same fields in the same order, so adding or moving a field means
     * changing both. An exception before toByteArray leaves serialized null, and nothing is
     * written.
     */
    public static void saveProgress() {

        byte[] serialized = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);


            GfxUtil.writeBoolean(RaceScreen.saveFlagA, data);
            GfxUtil.writeShortArray(RaceScreen.saveArrayA, data);
            GfxUtil.writeShortArray(RaceScreen.unlockedBits, data);
            GfxUtil.writeShort2D(RaceScreen.unlockMatrix, data);
            GfxUtil.writeInt(RaceScreen.coins, data);
            GfxUtil.writeShort2D(RaceScreen.carStats, data);
            GfxUtil.writeInt3D(RaceData.cupMedals, data);
            GfxUtil.writeInt3D(RaceData.trackRecords, data);
            GfxUtil.writeInt2D(RaceData.timeTrialRecords, data);
            GfxUtil.writeShort(RaceScreen.upgradeLevelCount, data);
            GfxUtil.writeShortArray(RaceScreen.upgradeMirror, data);
            GfxUtil.writeShortArray(RaceScreen.equippedIds, data);
            GfxUtil.writeInt(RaceScreen.difficulty, data);


            GfxUtil.writeBoolean(RaceScreen.cheatFlag, data);
            GfxUtil.writeBoolean(RaceScreen.shopUnlocked, data);
            GfxUtil.writeBoolean(flagG, data);
            GfxUtil.writeShortArray(saveBlobH, data);
            GfxUtil.writeShortArray(saveBlobI, data);

            // The bytes are taken before the streams are closed.
            serialized = bytes.toByteArray();
            data.close();
            bytes.close();
        } catch (Exception err) {
        }

        if (serialized != null)
            GfxUtil.saveRecord("sheep", serialized);
    }

    /**
     * Restores the fields written by saveProgress, in the same order. With no record the defaults
     * stay. If reading fails part way, the fields read so far keep their new values and the rest
     * keep their old ones.
     */
    public static void loadProgress() {
        byte[] data = GfxUtil.loadRecord("sheep");

        if (data == null) {
            return;
        }

        ByteArrayInputStream bais = null;
        DataInputStream dis = null;

        try {
            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);
            saveFlagA = GfxUtil.readBoolean(dis);
            saveArrayA = GfxUtil.readShortArray(saveArrayA, dis);
            unlockedBits = GfxUtil.readShortArray(unlockedBits, dis);
            unlockMatrix = GfxUtil.readShort2D(unlockMatrix, dis);
            coins = GfxUtil.readInt(dis);
            carStats = GfxUtil.readShort2D(carStats, dis);
            RaceData.cupMedals = GfxUtil.readInt3D(RaceData.cupMedals, dis);
            RaceData.trackRecords = GfxUtil.readInt3D(RaceData.trackRecords, dis);
            RaceData.timeTrialRecords = GfxUtil.readInt2D(RaceData.timeTrialRecords, dis);
            upgradeLevelCount = GfxUtil.readShort(dis);
            upgradeMirror = GfxUtil.readShortArray(upgradeMirror, dis);
            equippedIds = GfxUtil.readShortArray(equippedIds, dis);
            difficulty = GfxUtil.readInt(dis);

            cheatFlag = GfxUtil.readBoolean(dis);
            shopUnlocked = GfxUtil.readBoolean(dis);
            flagG = GfxUtil.readBoolean(dis);
            saveBlobH = GfxUtil.readShortArray(saveBlobH, dis);
            saveBlobI = GfxUtil.readShortArray(saveBlobI, dis);

            dis.close();
            bais.close();
        } catch (Exception err) {
            System.out.println("RMS ------------------------------err");
            return;
        }
    }

    /**
     * Draws the cup trophy for medal values 1 to 3 using subSprite1 action row * 3 + medal - 1,
     * e.g. row 2 with medal 3 uses action 8; 0 draws nothing. The x position is fixed at 40.
     */
    private static void drawSpeedRow(Graphics g, int medalValue, int rowParam, int offsetX, int drawY) {
        switch (medalValue) {
            case 0:
                break;
            case 1:
                subSprite1.setAction(rowParam * 3 + medalValue - 1);
                subSprite1.draw(g, 40, drawY, null);
                break;
            case 2:
                subSprite1.setAction(rowParam * 3 + medalValue - 1);
                subSprite1.draw(g, 40, drawY, null);
                break;
            case 3:
                subSprite1.setAction(rowParam * 3 + medalValue - 1);
                subSprite1.draw(g, 40, drawY, null);
                break;
        }
    }

    /**
     * Values 1 to 4 draw subSprite4 with action value - 1 at x 140; -1 and other values draw
     * nothing.
     */
    private static void drawBadgeRow(Graphics g, int medalValue, int offsetX, int drawY) {
        switch (medalValue) {
            case -1:
                break;
            case 1:
                subSprite4.setAction(0);
                subSprite4.draw(g, 140, drawY, null);
                break;
            case 2:
                subSprite4.setAction(1);
                subSprite4.draw(g, 140, drawY, null);
                break;
            case 3:
                subSprite4.setAction(2);
                subSprite4.draw(g, 140, drawY, null);
                break;
            case 4:
                subSprite4.setAction(3);
                subSprite4.draw(g, 140, drawY, null);
                break;
        }
    }

    /**
     * Values 1 to 4 draw badgeSprite with action value - 1 at the given point; -1 and other values
     * draw nothing.
     */
    private static void drawMedalRow(Graphics g, int medalValue, int drawX, int drawY) {
        switch (medalValue) {
            case -1:
                break;
            case 1:
                badgeSprite.setAction(0);
                badgeSprite.draw(g, drawX, drawY, null);
                break;
            case 2:
                badgeSprite.setAction(1);
                badgeSprite.draw(g, drawX, drawY, null);
                break;
            case 3:
                badgeSprite.setAction(2);
                badgeSprite.draw(g, drawX, drawY, null);
                break;
            case 4:
                badgeSprite.setAction(3);
                badgeSprite.draw(g, drawX, drawY, null);
                break;
        }
    }

    /**
     * Maps grades 1 to 4 to the letters C, B, A and S, drawn outlined 4 px left of and 8 px above
     * the given point; other values draw nothing.
     */
    private static void drawGradeLetter(Graphics g, int medalValue, int drawX, int drawY) {
        switch (medalValue) {
            case -1:
                break;
            case 1:
                GfxUtil.drawOutlinedString(g, "C", drawX - 4, drawY - 8, 65535, 22616, 0);
                break;
            case 2:
                GfxUtil.drawOutlinedString(g, "B", drawX - 4, drawY - 8, 65535, 22616, 0);
                break;
            case 3:
                GfxUtil.drawOutlinedString(g, "A", drawX - 4, drawY - 8, 65535, 22616, 0);
                break;
            case 4:
                GfxUtil.drawOutlinedString(g, "S", drawX - 4, drawY - 8, 65535, 22616, 0);
                break;
        }
    }
}
