/*
 * Runs one racing kart, driven by the player or by the computer, as an Actor whose sprite frame is
 * its heading. Each update reads keys or steers toward the next path point, then moves with
 * stepwise wall and kart collision. It also applies thrust and speed limits, collects items from
 * the nearby map cells, counts down timed states, advances the effects of items in use, and tracks
 * progress along the track's path points for laps and the sortKey ordering. setState alone turns a
 * state code into maxSpeed, thrust and minSpeed, and most effects reach a kart through it. Race
 * results, record times, the taunt popup and award counters live in static fields here and in
 * RaceScene and KartMenu, and the paint methods draw them beside the kart's effect parts, held
 * items and minimap.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.map.ResourceSet;
import game.map.Actor;
import game.map.MapView;
import app.math.MathUtil;
import app.resources.GameUtil;

/**
 * Every racer in RaceScene.racers is a Stage, and karts read each other's posX, posY, row, state
 * and timers directly. Items pass between karts through two fields: leftHand is the kart acted on,
 * and rightHand is the kart that used or dropped the item.
 */
public final class Stage extends Actor implements GameConstants {

    /**
     * Forward speed per update, in position units: 256 per map pixel and 4096 per 16-pixel tile. A
     * move is speed times MathUtil cos or sin, shifted right 16. Update keeps speed between
     * minSpeed and a limit derived from maxSpeed.
     */
    private int speed;
    /**
     * Top speed before stats, one entry for each RaceScene.variant value 0 to 3. The constructor
     * scales the entry by the kart's stats[0] and also derives the per-update thrust from it.
     */
    private static int[] BASE_SPEEDS = new int[]{3840, 5120, 6400, 6400};
    /**
     * This kart's normal top speed, fixed after construction. State 0 restores maxSpeed to it, and
     * the other states scale it.
     */
    private int baseMaxSpeed;
    /**
     * Top speed for the current state. The speed limit that update enforces is speedPercent of
     * this value.
     */
    private int maxSpeed;
    /**
     * Floor for speed, recomputed by setState as maxSpeed / 3. In state 10 maxSpeed is 0, so the
     * floor is 0 and the kart can stop.
     */
    private int minSpeed;

    /**
     * Updates per second, used below as the unit for counting timers in updates. A frameDelay of
     * 80 ms gives 12.
     */
    public static int TICKS_PER_SECOND = 1000 / (int) GameCanvas.frameDelay;

    /**
     * Normal per-update acceleration, derived from BASE_SPEEDS and stats[1].
     */
    private int baseThrust;
    /**
     * Acceleration for the current state: baseThrust, or half of it in states 1, 2, 4 and 5.
     */
    private int cruiseThrust;
    /**
     * Negative deceleration, equal to -4 times cruiseThrust and recomputed at the end of setState.
     * It is used for wall braking, overspeed and useBrake.
     */
    private int brakeForce;
    /**
     * Amount update adds to speed once accelPhase has reached 5: cruiseThrust while driving,
     * brakeForce after useBrake.
     */
    private int thrustNow;

    /**
     * Sprite frame of the kart, 15 degrees per frame clockwise from straight up. Path direction d
     * corresponds to frame d * 3.
     */
    private int angleIndex;
    /**
     * Counter for the stun after a hit. Values 0 to 3 brake, 4 coasts, and 5 or more means normal
     * thrust. Wall contact and slow-patch contact set it to 0.
     */
    private int accelPhase;

    /**
     * Set by hitsWall to the direction code that drives into the face just touched, using the same
     * encoding as direction. Read by the wall steering in update and by setEffectPos.
     */
    private int hitSide;
    /**
     * True when the last move was cut short by a wall or a kart. Computer karts skip their
     * steering step while it is set.
     */
    private boolean blocked;
    /**
     * Percentage chance per update that a computer kart runs its steering step.
     */
    public int aiChance;

    /**
     * Path direction 0 to 7 from the current path point to the next, as computed by turnFor. 0 is
     * up, 2 is right, 4 is down, 6 is left, and odd values are the diagonals between them.
     */
    private int direction;
    /**
     * Path direction from the previous path point to the current one. Used to detect the kart
     * backing up past the previous point.
     */
    private int prevDirection;

    /**
     * Updates since creation. It holds off computer steering for the first three updates and
     * staggers when computer karts snap to the road.
     */
    private int tickCount;

    /**
     * Boost meter counted in updates, capped at 100 * TICKS_PER_SECOND. Boosting drains 20 per
     * update; every other state regains 1 per update while KartMenu.inputReady is set.
     */
    public int energy;

    /**
     * Set to false for the rest of an update once the player holds a turn key, so wall and kart
     * collisions don't steer the kart as well.
     */
    private boolean acceptInput;

    /**
     * State code 0 to 10, read by setState and by the timer switch in update. Write it through
     * setState so the speed values follow.
     */
    public int state;

    /**
     * Each of these four flags keeps one effect part placed and drawn until its animation
     * finishes: spark is parts[4], hit is parts[5], skid is parts[2] and dust is parts[3].
     */
    private boolean sparkActive;
    private boolean hitActive;
    private boolean skidActive;
    private boolean dustActive;

    /**
     * Hostile states the shield can still take. setState ends the shield when this count reaches
     * zero.
     */
    private int shieldHits;
    private boolean shielded;
    /**
     * Set while the kart blinks after a spin. While it is true, setState refuses states 5, 6, 7, 9
     * and 10.
     */
    private boolean spinning;
    /**
     * Latch for the boost key, so a held key enters state 1 only once.
     */
    private boolean boosting;
    /**
     * Latch for the slow key. While it is set, parts[1] follows the kart and is drawn.
     */
    private boolean slowing;

    /**
     * Boost durations in updates, assigned in the static block.
     */
    private static final int BOOST_SHORT;
    private static final int BOOST_LONG;
    /**
     * Countdown in updates for states 2 to 5. -1 means no countdown, and reaching 0 returns the
     * kart to state 0.
     */
    public int timer;
    /**
     * Countdown in updates for states 6 to 10, handled the same way as timer.
     */
    private int stateTimer;
    /**
     * Updates of shield left. When it reaches 0 the shield ends and state 0 is set.
     */
    private int shieldTimer;
    /**
     * Updates of blinking left after a spin. When it reaches 0, spinning is cleared.
     */
    private int spinTimer;
    /**
     * Turn side chosen the last time the kart drove head-on into a wall; the next head-on hit
     * reuses it.
     */
    private boolean preferLeft;
    /**
     * Percentage of maxSpeed used as the speed limit in update.
     */
    public int speedPercent;
    /**
     * Per-model values from KartMenu.levelStats. [0] scales top speed and [1] scales thrust. [2]
     * makes the two-frame turn step rarer as it grows. [3] sets how much speed is kept in a kart
     * collision.
     */
    private short[] stats;

    /**
     * Updates since the player's last turn; sets how often a held turn key repeats.
     */
    private int eventTick;
    /**
     * Movement angle in degrees, counterclockwise from the +x axis, derived from angleIndex by
     * updateHeading. Screen y grows downward, so the y part of a move is negated.
     */
    private int heading;
    /**
     * Index of the point within its node's point list, for each of three path slots: 0 previous, 1
     * current, 2 next. -1 marks an empty slot for fillPathSlots to fill.
     */
    private int[] roadPoint;
    /**
     * Which of the two roads, 0 or 1, each path slot follows.
     */
    private int[] roadIdx;
    /**
     * Node number of each path slot, from 0 to GameConstants.scores[level] - 1, wrapping at the
     * end of the lap.
     */
    private int[] nodeIdx;

    /**
     * Lap being driven, starting at 1. A value of 4 means the race is over for this kart.
     */
    public int lap;
    /**
     * Highest lap whose time has been recorded. Crossing the line again after backing up therefore
     * records nothing twice.
     */
    private int lapsRecorded;

    /**
     * Path points for the three slots, in tile coordinates. Shift left by 12 to get positions.
     */
    private ShortPair[] pathNodes;

    /**
     * Pixel rectangle inside which the four cells in cellGrid stay correct. A viewMinX of 0 forces
     * a refresh.
     */
    private int viewMinX;
    private int viewMinY;
    private int viewMaxX;
    private int viewMaxY;

    /**
     * Four [column, row] indices into RaceScene.cellBuckets. [0] is the kart's own cell, [1] its
     * horizontal neighbour, [2] its vertical neighbour and [3] the diagonal one. -1 marks a cell
     * outside the 10 by 10 grid.
     */
    private int[][] cellGrid;

    /**
     * Ordering value built from lap, node and path point; recomputed at the end of update.
     */
    int sortKey;
    /**
     * Index of this kart in RaceScene.arrowPaths, RaceScene.racerTimers and scores.
     */
    int slot;
    /**
     * Race position, 0 for the leader; a lower row is further ahead. It indexes POINTS and selects
     * the prize tier.
     */
    int row;
    /**
     * Compared with GameCanvas.playerSlot to tell the player's kart from computer karts, and with
     * other karts' ids to skip itself.
     */
    short playerId;
    int sideFlag;
    int slideX;
    int slideTargetX;

    /**
     * Value read back from scores after updateScores sorts them; used to lay out the results
     * screen.
     */
    public int placing;

    /**
     * Capacity of pending. Box prizes that arrive when it is full are dropped.
     */
    int maxQueued;

    /**
     * Held items in order. The fire key uses the first element.
     */
    public Vector pending;

    /**
     * Popup text source. The nameTable of the kart that used the item and the titleTable of the
     * kart it hit are shown.
     */
    private String[] nameTable;
    private String[] titleTable;
    private int modelId;
    /**
     * Two icon actors for the model. [0] shows race standing on the podium and flashes after hits;
     * [1] is drawn in the taunt popup.
     */
    public Actor[] lights;
    /**
     * Effect actors that follow the kart and share its frame. [0] is drawn in states 1 to 5; [1]
     * in states 6, 8 and 10 and while slowing; [6] in state 7; [8] in state 5; [7] while shielded.
     * The others are drawn while their flags are set.
     */
    private Actor[] parts;

    /**
     * Where the skid and contact effects are placed: either the wall point pushed 2048 units
     * toward the wall, or the midpoint between two karts.
     */
    private int effectX;
    private int effectY;
    /**
     * Items in use by or on this kart. Update advances each one's animation and applies its effect
     * when the animation finishes; paintItems draws them.
     */
    private Vector attachments;
    /**
     * Item whose hit opened the taunt popup. Its rightHand and leftHand supply the icons and text
     * until the popup scrolls off.
     */
    private static game.Actor challenger;
    /**
     * Horizontal scroll of the popup. It drops by 3 on each player update and resets to 0 once the
     * popup has left the screen.
     */
    static int popupOffset;
    /**
     * Indices into the two karts' name and title tables, chosen by tryChallenge.
     */
    private static int popupNameIdx;
    private static int popupTitleIdx;
    /**
     * Text of the second popup, shown while KartMenu.duelActive is set.
     */
    public static String popupText;
    /**
     * Points for each finishing row, row 0 first.
     */
    private static byte[] POINTS;
    /**
     * Divisor for the reveal pace of the podium and results screens; paintPodium sets it to 2.
     */
    private int frameDivisor;

    /**
     * Points collected across races by updateScores.
     */
    int score;
    /**
     * Coins still to be counted out on the award screens. finishRace sets them, and the award
     * paint methods move them into KartMenu.coins one per frame.
     */
    public static int placeAward;
    public static int starAward;
    public static int boxAward;
    /**
     * Value of KartMenu.coins at the moment the awards were set.
     */
    public static int coinsBefore;

    /**
     * Work array indexed by slot, used to sort scores.
     */
    int[] scores;

    /**
     * Minimap position of the kart, in units of 32 map pixels.
     */
    private int cellX;
    private int cellY;
    /**
     * Half the minimap window, in minimap units. The window scrolls so the kart stays this far
     * from its left and top edges.
     */
    private int MARGIN;

    /**
     * Builds the nine effect parts, then picks model, texts, icons and stats by variant. It then
     * faces the kart along the track's start direction and derives its speed values. The
     * per-variant switch must run before the lines that use lights and stats.
     */
    public Stage(ResourceSet resource, int variant) {
        super(resource, variant);
        this.speed = 0;
        this.minSpeed = 0;
        // cruiseThrust is still 0 at this point, so thrustNow starts at 0. It takes a real value
        // once useForwardThrust copies the cruiseThrust set at the end of the constructor.
        this.thrustNow = this.cruiseThrust;
        this.angleIndex = 0;
        this.accelPhase = 5;
        this.hitSide = 0;
        this.blocked = false;
        this.aiChance = 60;
        this.direction = 0;
        this.prevDirection = 0;
        this.tickCount = 0;
        this.energy = 1;
        this.acceptInput = true;
        this.state = 0;
        this.sparkActive = false;
        this.hitActive = false;
        this.skidActive = false;
        this.dustActive = false;
        this.shieldHits = 0;
        this.shielded = false;
        this.spinning = false;
        this.boosting = false;
        this.slowing = false;
        this.timer = -1;
        this.stateTimer = -1;
        this.shieldTimer = -1;
        this.spinTimer = -1;
        this.preferLeft = true;
        this.speedPercent = 100;
        this.stats = null;
        this.eventTick = 0;
        this.heading = 0;
        // Slot 1 starts at point 0 of node 0 on road 0, and the other two slots start empty. The
        // first steerAlongPath call fills them.
        this.roadPoint = new int[]{-1, 0, -1};
        this.roadIdx = new int[3];
        this.nodeIdx = new int[3];
        this.lap = 1;
        this.lapsRecorded = 1;
        this.pathNodes = new ShortPair[3];
        this.cellGrid = new int[4][2];
        this.sortKey = 0;
        this.slot = 0;
        this.row = 0;
        this.placing = 0;
        this.maxQueued = 2;
        this.pending = new Vector();
        this.nameTable = null;
        this.titleTable = null;
        this.modelId = -1;
        this.lights = new Actor[2];
        this.parts = new Actor[9];
        this.attachments = new Vector();
        this.frameDivisor = 0;
        this.score = 0;
        this.scores = new int[6];
        // Minimap cell from the starting position; paintMinimap recomputes it.
        this.cellX = this.posX / 32 >> 8;
        this.cellY = this.posY / 32 >> 8;
        this.MARGIN = 23;
        this.parts[0] = new Actor(RaceScene.sceneData, (short) 41);
        this.parts[1] = new Actor(RaceScene.sceneData, (short) 42);
        this.parts[2] = new Actor(RaceScene.sceneData, (short) 39);
        this.parts[3] = new Actor(RaceScene.sceneData, (short) 40);
        this.parts[4] = new Actor(RaceScene.sceneData, (short) 23);
        this.parts[5] = new Actor(RaceScene.sceneData, (short) 10);
        this.parts[6] = new Actor(RaceScene.sceneData, (short) 21);
        this.parts[7] = new Actor(RaceScene.sceneData, (short) 17);
        this.parts[8] = new Actor(RaceScene.sceneData, (short) 20);
        // Each variant takes its stats row from KartMenu.levelStats in its own order; variant 3
        // uses row 2 and variant 8 uses row 1. So the text tables follow variant - 2, but the
        // stats rows do not.
        switch (variant) {
            case 2:
                this.modelId = 38;
                this.nameTable = RaceScene.dialogLines[0];
                this.titleTable = RaceScene.dialogLinesAlt[0];
                this.lights[0] = new Actor(KartMenu.menuResource, (short) 53);
                this.lights[1] = new Actor(KartMenu.menuResource, (short) 53);
                this.stats = KartMenu.levelStats[0];
                break;
            case 3:
                this.modelId = 34;
                this.nameTable = RaceScene.dialogLines[1];
                this.titleTable = RaceScene.dialogLinesAlt[1];
                this.lights[0] = new Actor(KartMenu.menuResource, (short) 54);
                this.lights[1] = new Actor(KartMenu.menuResource, (short) 54);
                this.stats = KartMenu.levelStats[2];
                break;
            case 4:
                this.modelId = 39;
                this.nameTable = RaceScene.dialogLines[2];
                this.titleTable = RaceScene.dialogLinesAlt[2];
                this.lights[0] = new Actor(KartMenu.menuResource, (short) 56);
                this.lights[1] = new Actor(KartMenu.menuResource, (short) 56);
                this.stats = KartMenu.levelStats[4];
                break;
            case 5:
                this.modelId = 36;
                this.nameTable = RaceScene.dialogLines[3];
                this.titleTable = RaceScene.dialogLinesAlt[3];
                this.lights[0] = new Actor(KartMenu.menuResource, (short) 52);
                this.lights[1] = new Actor(KartMenu.menuResource, (short) 52);
                this.stats = KartMenu.levelStats[3];
                break;
            case 6:
                this.modelId = 40;
                this.nameTable = RaceScene.dialogLines[4];
                this.titleTable = RaceScene.dialogLinesAlt[4];
                this.lights[0] = new Actor(KartMenu.menuResource, (short) 58);
                this.lights[1] = new Actor(KartMenu.menuResource, (short) 58);
                this.stats = KartMenu.levelStats[5];
                break;
            case 7:
                this.modelId = 37;
                this.nameTable = RaceScene.dialogLines[5];
                this.titleTable = RaceScene.dialogLinesAlt[5];
                this.lights[0] = new Actor(KartMenu.menuResource, (short) 57);
                this.lights[1] = new Actor(KartMenu.menuResource, (short) 57);
                this.stats = KartMenu.levelStats[6];
                break;
            case 8:
                this.modelId = 41;
                this.nameTable = RaceScene.dialogLines[6];
                this.titleTable = RaceScene.dialogLinesAlt[6];
                this.lights[0] = new Actor(KartMenu.menuResource, (short) 55);
                this.lights[1] = new Actor(KartMenu.menuResource, (short) 55);
                this.stats = KartMenu.levelStats[1];
                break;
            case 9:
                this.modelId = 35;
                this.nameTable = RaceScene.dialogLines[7];
                this.titleTable = RaceScene.dialogLinesAlt[7];
                this.lights[0] = new Actor(KartMenu.menuResource, (short) 51);
                this.lights[1] = new Actor(KartMenu.menuResource, (short) 51);
                this.stats = KartMenu.levelStats[7];
                break;
            default:
                break;
        }

        // Both icons start at frame 0, the frame the lights[0] animation returns to.
        this.lights[0].setFrame(0);
        this.lights[1].setFrame(0);
        // RaceScene.variant 3 starts facing the other way: adding 4 mod 8 turns the direction
        // halfway round. A start direction of 1 becomes 5, and the frame becomes 15.
        if (RaceScene.variant == 3) {
            this.direction = (RaceScene.startDirections[KartMenu.currentLevel] + 4) % 8;
            this.angleIndex = (RaceScene.startDirections[KartMenu.currentLevel] + 4) % 8 * 3;
        } else {
            this.direction = RaceScene.startDirections[KartMenu.currentLevel];
            this.angleIndex = RaceScene.startDirections[KartMenu.currentLevel] * 3;
        }

        // updateParts gives every effect part the same frame, so the parts face the same way as
        // the kart.
        this.setFrame(this.angleIndex);
        this.updateParts();
        // baseMaxSpeed and baseThrust are this kart's own; setState restores the kart from them.
        // With stats[0] = 60 on track 2: 6400 * (50 + 30) / 100 = 5120.
        baseMaxSpeed = BASE_SPEEDS[RaceScene.variant] * (50 + this.stats[0] / 2) / 100;
        this.maxSpeed = baseMaxSpeed;
        // 6400 / TICKS_PER_SECOND truncates first. With TICKS_PER_SECOND 50 and stats[1] = 60: 128 * 80 / 100 = 102.
        baseThrust = BASE_SPEEDS[RaceScene.variant] / TICKS_PER_SECOND * (50 + this.stats[1] / 2) / 100;
        this.cruiseThrust = baseThrust;
        // With baseThrust 102 this gives -408.
        this.brakeForce = -4 * this.cruiseThrust;
    }

    /**
     * Restores normal acceleration. Update calls it every update unless the slow key is held, the
     * stun is still running or lap 4 has been reached.
     */
    private void useForwardThrust() {
        this.thrustNow = this.cruiseThrust;
    }

    /**
     * Makes update subtract the size of brakeForce every update; speed stops falling at minSpeed.
     */
    private void useBrake() {
        this.thrustNow = this.brakeForce;
    }

    /**
     * Turns a state code into speed values and stores it. 0 is normal, 1 is boost, 2 to 5 are
     * boost-like with an instant speed jump, 6 to 8 cap speed at three fifths and 9 at a third of
     * the current top speed, and 10 stops the kart. State 3 leaves the speeds as they are. Callers
     * set timer or stateTimer first and must check state afterwards, because the call can be
     * refused or absorbed.
     */
    public final void setState(int newState) {
        if (this.spinning) {
            // While the kart blinks after a spin, these hostile states are ignored outright, so
            // the shield is not used up either.
            if (newState == 5 || newState == 6 || newState == 7 || newState == 9 || newState == 10) {
                return;
            }

            // Any other state ends the hidden half of the blink at once.
            this.setVisible(true);
        }

        // while shielded, a number of hostile hits is absorbed
        if (this.shielded && (newState == 5 || newState == 7 || newState == 9 || newState == 10)) {
            // Each hostile state uses up one shieldHits. When they run out the shield ends, the
            // counter resets and the state goes through. State 6 is not absorbed.
            --this.shieldHits;

            // Example with shieldHits 3. The first two hits leave 2 and then 1 and return here.
            // The third reaches 0, drops the shield and lets the state through.
            if (this.shieldHits > 0) {
                return;
            }

            this.shielded = false;
            this.shieldHits = this.modelId == 37 ? 5 : 3;
        }

        switch (newState) {
            case 0:
                this.maxSpeed = baseMaxSpeed;
                this.cruiseThrust = baseThrust;
                this.thrustNow = this.cruiseThrust;
                break;
            case 2:
            case 4:
            case 5:
                // States 2, 4 and 5 first set speed to the current maxSpeed, then fall through to
                // the boost values of state 1. From state 0 with baseMaxSpeed 5120, speed becomes
                // 5120 and maxSpeed becomes 6144.
                this.speed = this.maxSpeed;
            case 1:
                this.maxSpeed = baseMaxSpeed * 6 / 5;
                this.cruiseThrust = baseThrust >> 1;
                this.thrustNow = this.cruiseThrust;
                break;
            case 6:
            case 7:
            case 8:
                // Example: baseMaxSpeed 5120 gives maxSpeed 3072 here and, further down, minSpeed
                // 1024. A kart going faster is cut to 3072 at once.
                this.maxSpeed = baseMaxSpeed * 3 / 5;
                this.cruiseThrust = baseThrust;
                this.thrustNow = this.cruiseThrust;
                this.speed = this.speed >= this.maxSpeed ? this.maxSpeed : this.speed;
                break;
            case 9:
                // Divides whatever maxSpeed the kart already has, so a kart boosting at 6144 drops
                // to 2048. cruiseThrust stays as it was.
                this.maxSpeed /= 3;
                break;
            case 10:
                this.maxSpeed = 0;
                this.cruiseThrust = baseThrust;
                // Pushes the kart backward at once. brakeForce, set below, gets the same value.
                this.thrustNow = -4 * this.cruiseThrust;
                break;
            default:
                break;
        }

        // States other than 1 to 5 clear this kart's 12 trail values (four x, y, heading triples),
        // so no trail is drawn.
        if (newState != 3 && newState != 4 && newState != 2 && newState != 5 && newState != 1) {
            for (int i = 0; i < 12; ++i) {
                RaceScene.arrowPaths[this.slot][i] = 0;
            }
        }

        // Recomputed after every change, so braking and the speed floor follow the new
        // cruiseThrust and maxSpeed.
        this.brakeForce = -4 * this.cruiseThrust;
        this.minSpeed = this.maxSpeed / 3;
        this.state = newState;
    }

    /**
     * One update of the kart, in this order: input or computer decisions, then movement with
     * collision, acceleration and limits, and time-trial checks. Path tracking, item pickup from
     * nearby cells, energy, blinking, state timers and effect placement follow. Last come the
     * shield, attached item animations, the popup scroll and sortKey. Karts read each other's
     * positions during this, so the outcome depends on the order of RaceScene.racers.
     */
    public final void update() {
        this.acceptInput = true;
        short id = this.playerId;
        if (id == GameCanvas.playerSlot) {
            // held turn keys turn once every third tick; state 5 swaps the steering
            if (GameCanvas.lastKey == 3 || GameCanvas.lastKey == 14) {
                // Trace: the first press turns at once because 0 >= 0. eventTick then reads 1 and
                // 2 with the test false, and 3 with it true. So a held key turns on every third
                // update.
                if ((this.eventTick >> 1) / 3 >= this.eventTick % 3) {
                    this.eventTick = 0;
                    if (this.state != 5) {
                        this.turnLeft();
                    } else {
                        this.turnRight();
                    }
                }

                this.acceptInput = false;
            }

            if (GameCanvas.lastKey == 1 || GameCanvas.lastKey == 16) {
                if (this.eventTick / 2 / 3 >= this.eventTick % 3) {
                    this.eventTick = 0;
                    if (this.state != 5) {
                        this.turnRight();
                    } else {
                        this.turnLeft();
                    }
                }

                this.acceptInput = false;
            }

            // Boost needs state 0 and at least 10 * TICKS_PER_SECOND energy. The boosting latch keeps a
            // held key from re-entering state 1 on every update.
            if ((GameCanvas.lastKey == 0 || GameCanvas.lastKey == 12) && this.state == 0 && this.energy >= 10 * TICKS_PER_SECOND && !this.boosting) {
                this.boosting = true;
                this.setState(1);
                GameCanvas.clearKeys();
            }

            // Clears the boost latch once the boost key is up and the kart is in state 0 with
            // energy for another boost. setState(0) then restores the normal speed values.
            if (this.boosting && GameCanvas.lastKey != 0 && GameCanvas.lastKey != 12 && this.state == 0 && this.energy >= 10 * TICKS_PER_SECOND) {
                this.boosting = false;
                this.setState(0);
                GameCanvas.clearKeys();
            }

            // The slow key starts state 8 for one second on the first press only. The slowing
            // latch keeps a held key from restarting it.
            if ((GameCanvas.lastKey == 2 || GameCanvas.lastKey == 18) && !this.slowing) {
                this.slowing = true;
                this.stateTimer = TICKS_PER_SECOND;
                if (this.state != 8) {
                    this.setState(8);
                }

                GameCanvas.clearKeys();
            }

            if (this.slowing && GameCanvas.lastKey != 2 && GameCanvas.lastKey != 18) {
                this.slowing = false;
                GameCanvas.clearKeys();
            }

            // Holding the slow key withholds thrust, so speed sinks toward the state 8 limit.
            // After lap 4, thrustNow keeps whatever value useBrake set.
            if (GameCanvas.lastKey != 2 && GameCanvas.lastKey != 18 && this.accelPhase >= 5 && this.lap < 4) {
                this.useForwardThrust();
            }

            if (GameCanvas.lastKey == 4 || GameCanvas.lastKey == 15) {
                // Items can't be used in states 9 and 10.
                if (this.state != 10 && this.state != 9 && this.pending.size() != 0) {
                    this.addItem((game.Actor) this.pending.elementAt(0));
                }

                GameCanvas.clearKeys();
            }

            // Key 10 ends the race for this kart straight away. finishRace runs, then one lap is
            // counted and the times are checked as if the line had been crossed.
            if (GameCanvas.lastKey == 10) {
                RaceScene.cupPhase = 0;
                this.finishRace();
                if (KartMenu.gameMode != 3) {
                    KartMenu.clearTimerActive = false;
                }

                ++this.lap;
                this.checkBestTimes();
                if (this.lap == 4) {
                    KartMenu.clearTimerActive = false;
                }

                GameCanvas.clearKeys();
            }

            if (GameCanvas.lastKey == 19) {
                GameCanvas.clearKeys();
            }

            // Keys 11 and 13 cycle the held items so a different one comes to the front.
            if (GameCanvas.lastKey == 11) {
                this.rotateQueue(true);
                GameCanvas.clearKeys();
            } else if (GameCanvas.lastKey == 13) {
                this.rotateQueue(false);
                GameCanvas.clearKeys();
            }

            this.eventTick++;
            // Keeps angleIndex equal to the displayed frame after the turns above.
            this.angleIndex = this.frame;
        } else {
            // Computer steering runs only after the first three updates, only when the last move
            // was not blocked, and then with aiChance percent odds.
            if (this.tickCount > 2 && !this.blocked && GameUtil.random(100) < this.aiChance) {
                this.updateHeading();
                // Vector to the centre of the next path point. Tile coordinates shifted left 12
                // give the tile's corner, and 2048 is half a tile.
                int toTargetX = (this.pathNodes[2].getPosX() << 12) + 2048 - this.posX;
                int toTargetY = (this.pathNodes[2].getPosY() << 12) + 2048 - this.posY;
                // Quadrant 0 covers headings 0 to 89, which is up-right, and the quadrants count
                // counterclockwise. targetQuadrant uses the same numbering, with -toTargetY as the
                // upward component.
                int headingQuadrant = this.heading / 90;
                int targetQuadrant;
                if (toTargetX >= 0 && -toTargetY >= 0) {
                    targetQuadrant = 0;
                } else if (toTargetX < 0 && -toTargetY >= 0) {
                    targetQuadrant = 1;
                } else if (toTargetX < 0 && -toTargetY < 0) {
                    targetQuadrant = 2;
                } else {
                    targetQuadrant = 3;
                }

                // The second term is the cross product of the heading vector with the target
                // vector. It is positive when the target lies counterclockwise, to the left, of
                // the heading. The kart turns only when the target is in the opposite quadrant or
                // this magnitude reaches the fixed threshold, so a nearly aligned kart drives
                // straight on.
                if (MathUtil.abs(headingQuadrant - targetQuadrant) == 2 || MathUtil.abs(-toTargetY * MathUtil.cos(this.heading) - toTargetX * MathUtil.sin(this.heading)) >= 268435456) {
                    // Turns left when the target is one quadrant counterclockwise, or in the same
                    // or opposite quadrant with a positive cross product; otherwise turns right.
                    // State 5 reverses every choice, as it does for the player.
                    if ((headingQuadrant + 1) % 4 == targetQuadrant) {
                        if (this.state == 5) {
                            this.turnRight();
                        } else {
                            this.turnLeft();
                        }
                    } else if (headingQuadrant == targetQuadrant && -toTargetY * MathUtil.cos(this.heading) > toTargetX * MathUtil.sin(this.heading)) {
                        if (this.state == 5) {
                            this.turnRight();
                        } else {
                            this.turnLeft();
                        }
                    } else if (MathUtil.abs(headingQuadrant - targetQuadrant) == 2 && -toTargetY * MathUtil.cos(this.heading) > toTargetX * MathUtil.sin(this.heading)) {
                        if (this.state == 5) {
                            this.turnRight();
                        } else {
                            this.turnLeft();
                        }
                    } else if (this.state != 5) {
                        this.turnRight();
                    } else {
                        this.turnLeft();
                    }
                }
            }

            // AI karts boost as soon as energy reaches half the 100 * TICKS_PER_SECOND cap.
            if (this.state == 0 && this.energy >= 50 * TICKS_PER_SECOND) {
                this.setState(1);
            }

            // Computer item use. Kind 8 is fired only at the kart one row ahead, and only when
            // that kart is within half a screen. Kind 10 is used only when the queue is full or
            // energy is at least half. All other kinds are used at once.
            if (this.pending.size() != 0) {
                itemLoop:
                for (int i = 0; i < this.pending.size(); i++) {
                    game.Actor item = (game.Actor) this.pending.elementAt(i);
                    if (item.kind == 8 || item.kind == 10) {
                        if (item.kind == 8) {
                            // only fire when the kart one place ahead is on screen
                            int targetRow = this.row - 1;
                            for (int k = 0; k < RaceScene.racers.size(); k++) {
                                Stage other = (Stage) RaceScene.racers.elementAt(k);
                                if (other.row == targetRow && MathUtil.abs(other.posX - this.posX) >> 8 < GameUtil.width >> 1
                                        && MathUtil.abs(other.posY - this.posY) >> 8 < GameUtil.height >> 1) {
                                    this.addItem(item);
                                    // Moves on to the next held item once this one has been fired.
                                    continue itemLoop;
                                }
                            }
                            continue;
                        }

                        // The item here is kind 10. It is kept while the queue still has room and
                        // energy is below half the cap.
                        if (item.kind != 10 || this.pending.size() < this.maxQueued && this.energy < 100 * TICKS_PER_SECOND / 2) {
                            continue;
                        }
                    }

                    this.addItem(item);
                }
            }

            // Computer karts keep full thrust once any stun is over, until lap 4.
            if (this.accelPhase >= 5 && this.lap < 4) {
                this.useForwardThrust();
            }
        }

        this.updateHeading();
        // The product is shifted right 16 bits, the same scaling this class uses for every
        // MathUtil cos and sin result. moveY is negated because positions grow downward.
        int moveX = this.speed * MathUtil.cos(this.heading) >> 16;
        int moveY = -(this.speed * MathUtil.sin(this.heading)) >> 16;
        // hitsWall returns true for a wall, so this is the unobstructed case and the whole move is
        // taken.
        if (!this.hitsWall(this.posX + moveX, this.posY + moveY) && !this.collideWithKart(moveX, moveY)) {
            this.blocked = false;
            this.setPosition(this.posX + moveX, this.posY + moveY);
        } else if (moveX != 0 || moveY != 0) {
            // step along the move until the first obstacle
            int freeX = 0;
            // freeX and freeY hold the last probe offset that hit neither wall nor kart. They
            // start at zero, meaning no movement.
            int freeY = 0;
            boolean hitWall = false;
            boolean hitKart = false;
            // Probes in steps of 256 (one pixel) along the larger axis, scaling the smaller axis
            // by the move's ratio, up to one step past the full move. For moveX 1000 and moveY 500
            // the probes are (0,0), (256,128), (512,256), (768,384) and (1024,512), stopping at
            // the first hit. Each collideWithKart call that finds a kart also cuts speed and may
            // turn the kart.
            if (MathUtil.abs(moveX) > MathUtil.abs(moveY)) {
                int step = 0;
                while (step <= MathUtil.abs(moveX) + 256) {
                    int stepX = moveX > 0 ? step : -step;
                    int stepY = stepX * moveY / moveX;
                    hitWall = this.hitsWall(this.posX + stepX, this.posY + stepY);
                    boolean stepHitKart = this.collideWithKart(stepX, stepY);
                    if (!hitWall && !stepHitKart) {
                        freeX = stepX;
                        freeY = stepY;
                        step += 256;
                        continue;
                    }

                    if (hitWall) {
                        this.skidActive = true;
                    }
                    break;
                }

                // Tests the full move against karts again after the loop. The result decides below
                // whether the whole move is taken.
                hitKart = this.collideWithKart(moveX, moveY);
            } else if (MathUtil.abs(moveY) >= MathUtil.abs(moveX)) {
                int step = 0;
                while (step <= MathUtil.abs(moveY) + 256) {
                    int stepY = moveY > 0 ? step : -step;
                    int stepX = stepY * moveX / moveY;
                    hitWall = this.hitsWall(this.posX + stepX, this.posY + stepY);
                    hitKart = this.collideWithKart(stepX, stepY);
                    if (!hitWall && !hitKart) {
                        freeX = stepX;
                        freeY = stepY;
                        step += 256;
                        continue;
                    }

                    if (hitWall) {
                        this.skidActive = true;
                    }
                    break;
                }
            }

            // No wall on the path or at the end of the move. A kart contact stops the kart at the
            // last free probe and sets blocked; otherwise the whole move is taken.
            if (!hitWall && !this.hitsWall(this.posX + moveX, this.posY + moveY)) {
                if (hitKart) {
                    this.setPosition(this.posX + freeX, this.posY + freeY);
                    this.blocked = true;
                } else {
                    this.setPosition(this.posX + moveX, this.posY + moveY);
                    this.blocked = false;
                }
            } else {
                // A wall stops the kart at the last free probe. If speed is more than three brake
                // steps above the floor, the four-update brake stun starts.
                this.setPosition(this.posX + freeX, this.posY + freeY);
                this.blocked = true;
                if (this.speed + this.brakeForce * 3 > this.maxSpeed / 3) {
                    this.accelPhase = 0;
                }

                // Wall steering, skipped while the player steers. Driving head-on into the face
                // (direction equal to hitSide) turns to the remembered side. Facing directly away
                // turns back toward frame direction * 3. In every other case the side is chosen
                // from hitSide and direction and stored in preferLeft.
                if (this.acceptInput) {
                    // steer away from the wall side that was hit
                    if (this.direction == this.hitSide) {
                        if (this.preferLeft) {
                            this.turnLeft();
                        } else {
                            this.turnRight();
                        }
                    } else if (this.direction == (this.hitSide + 12) % 8) {
                        if (this.angleIndex != this.direction * 3) {
                            if (this.direction <= 4 && this.angleIndex >= this.direction * 3 && this.angleIndex <= this.direction * 3 + 11) {
                                this.turnLeft();
                            } else if (this.direction > 4 && (this.angleIndex >= this.direction * 3 || this.angleIndex <= this.direction * 3 - 13)) {
                                this.turnLeft();
                            } else {
                                this.turnRight();
                            }
                        }
                    } else if (this.hitSide > 4 && this.hitSide != 7 || this.direction < (this.hitSide + 1) % 8 || this.direction > (this.hitSide + 3) % 8) {
                        if (this.hitSide > 4 && this.hitSide < 7 && (this.direction > this.hitSide || this.direction < this.hitSide - 4)) {
                            this.preferLeft = false;
                            this.turnRight();
                        } else {
                            this.preferLeft = true;
                            this.turnLeft();
                        }
                    } else {
                        this.preferLeft = false;
                        this.turnRight();
                    }
                }
            }
        }

        // Trace from accelPhase 0: four updates add brakeForce (phases 0 to 3), one update adds
        // nothing (phase 4), and from phase 5 on thrustNow applies.
        if (this.accelPhase <= 3) {
            this.speed += this.brakeForce;
            ++this.accelPhase;
        } else if (this.accelPhase < 5) {
            ++this.accelPhase;
        } else {
            this.speed += this.thrustNow;
        }

        // Example with maxSpeed 5120, speedPercent 100 and brakeForce -408. A speed of 6000 is at
        // least 5936, so it drops by 816 to 5184, and the next update clamps it to 5120. A speed
        // at or above the limit but below limit + 816 is clamped at once.
        int speedLimit = this.speedPercent * this.maxSpeed / 100;
        if (this.speed >= speedLimit - 2 * this.brakeForce) {
            this.speed += 2 * this.brakeForce;
        } else if (this.speed >= speedLimit) {
            this.speed = speedLimit;
        }

        // The floor is applied last, so it wins over the limit whenever speedPercent * maxSpeed /
        // 100 falls below maxSpeed / 3.
        if (this.speed <= this.minSpeed) {
            this.speed = this.minSpeed;
        }

        // Mode 4 for the player. Reaching the star target in GameConstants.spawnPoints[level][1]
        // ends the run with resultState 0. If bestTime is higher than the stored record, it is
        // saved as the new record. If bestTime falls to 100 or less before the target is reached,
        // the run ends with resultState 1.
        if (id == GameCanvas.playerSlot && KartMenu.gameMode == 4) {
            if (KartMenu.starCount >= GameConstants.spawnPoints[KartMenu.currentLevel][1]) {
                if ((int) KartMenu.bestTime > RaceScene.records[KartMenu.currentLevel][1]) {
                    // Record row layout: [0] car index, [1] time, [2] to [6] the equipped ids that
                    // are nonzero.
                    RaceScene.records[KartMenu.currentLevel][0] = KartMenu.carIndex;
                    RaceScene.records[KartMenu.currentLevel][1] = (int) KartMenu.bestTime;

                    for (int i = 2; i < 7; ++i) {
                        if (KartMenu.equippedIds[i - 2] != 0) {
                            RaceScene.records[KartMenu.currentLevel][i] = KartMenu.equippedIds[i - 2];
                        }
                    }
                }

                KartMenu.clearTimerActive = false;
                KartMenu.resultState = 0;
            }

            if (KartMenu.bestTime <= 100L) {
                KartMenu.bestTime = 0L;
                if (KartMenu.starCount < GameConstants.spawnPoints[KartMenu.currentLevel][1]) {
                    KartMenu.clearTimerActive = false;
                    KartMenu.resultState = 1;
                }
            }
        }

        // The player's kart tests line crossings only on its first update and otherwise snaps to
        // the nearest path point every update. Computer karts test crossings every update and snap
        // once a second.
        if (id == GameCanvas.playerSlot) {
            if (this.tickCount == 0) {
                this.steerAlongPath();
            }

            this.snapToNearestRoad();
        } else {
            this.steerAlongPath();
            // AI karts re-snap only once every TICKS_PER_SECOND updates, staggered by playerId so that
            // different karts search on different updates. An id of TICKS_PER_SECOND or more never matches.
            if (this.tickCount % TICKS_PER_SECOND == id) {
                this.snapToNearestRoad();
            }
        }

        this.setPlaying(true);

        // refresh the four map cells around the kart when it leaves the cached area
        int pixelX = this.posX >> 8;
        int pixelY = this.posY >> 8;
        // Refresh: take the kart's own cell, then the neighbour column and row on the side of the
        // cell's midpoint where the kart is. Example with cellCols 100 and pixel x 260: the cell
        // is 2, the midpoint is 250, the neighbour column is 3 and the valid x range is 250 to
        // 300. At x 230 the neighbour would be column 1 with a range of 200 to 250.
        if (this.viewMinX == 0 || pixelX < this.viewMinX || pixelX > this.viewMaxX || pixelY < this.viewMinY || pixelY > this.viewMaxY) {
            this.cellGrid[0][0] = (this.posX >> 8) / RaceScene.cellCols;
            this.cellGrid[0][1] = (this.posY >> 8) / RaceScene.cellRows;
            this.viewMinX = this.cellGrid[0][0] * RaceScene.cellCols + (RaceScene.cellCols >> 1);
            if (this.posX >> 8 > this.viewMinX) {
                this.cellGrid[1][0] = this.cellGrid[0][0] + 1;
                this.cellGrid[3][0] = this.cellGrid[0][0] + 1;
                this.viewMaxX = this.cellGrid[1][0] * RaceScene.cellCols;
            } else {
                this.cellGrid[1][0] = this.cellGrid[0][0] - 1;
                this.cellGrid[3][0] = this.cellGrid[0][0] - 1;
                this.viewMaxX = this.viewMinX;
                this.viewMinX -= RaceScene.cellCols >> 1;
            }

            this.cellGrid[1][1] = this.cellGrid[0][1];
            this.viewMinY = this.cellGrid[0][1] * RaceScene.cellRows + (RaceScene.cellRows >> 1);
            if (this.posY >> 8 > this.viewMinY) {
                this.cellGrid[2][1] = this.cellGrid[0][1] + 1;
                this.cellGrid[3][1] = this.cellGrid[0][1] + 1;
                this.viewMaxY = this.cellGrid[2][1] * RaceScene.cellRows;
            } else {
                this.cellGrid[2][1] = this.cellGrid[0][1] - 1;
                this.cellGrid[3][1] = this.cellGrid[0][1] - 1;
                this.viewMaxY = this.viewMinY;
                this.viewMinY -= RaceScene.cellRows >> 1;
            }

            this.cellGrid[2][0] = this.cellGrid[0][0];

            for (int i = 0; i < 4; ++i) {
                // Cells outside the 10 by 10 bucket grid are marked -1 and skipped below.
                if (this.cellGrid[i][0] >= 10 || this.cellGrid[i][0] < 0 || this.cellGrid[i][1] >= 10 || this.cellGrid[i][1] < 0) {
                    this.cellGrid[i][0] = -1;
                    this.cellGrid[i][1] = -1;
                }
            }
        }

        // A box of 5120 units around the kart serves as a quick test before the circle test in
        // inRange.
        int minX = this.posX - 2048 - 3072;
        int maxX = this.posX + 2048 + 3072;
        int minY = this.posY - 2048 - 3072;
        int maxY = this.posY + 2048 + 3072;

        for (int cell = 0; cell < 4; ++cell) {
            if (this.cellGrid[cell][0] != -1) {
                for (int k = 0; k < RaceScene.cellBuckets[this.cellGrid[cell][0]][this.cellGrid[cell][1]].size(); ++k) {
                    game.Actor item = (game.Actor) RaceScene.cellBuckets[this.cellGrid[cell][0]][this.cellGrid[cell][1]].elementAt(k);
                    // inRange compares the squared distance with (item.speed + 2048) squared, so
                    // an item's speed field acts as its pickup radius here.
                    if (item.visible && item.posX > minX && item.posX < maxX && item.posY > minY && item.posY < maxY
                            && inRange(this.posX, this.posY, 2048, item.posX, item.posY, item.speed)) {
                        switch (item.kind) {
                            case 0:
                                // Setting range to 0 and hiding the pickup keeps it from being
                                // taken again. RaceScene.cellQueue receives it.
                                item.range = 0;
                                item.setVisible(false);
                                // Each kind 0 pickup adds 2 * TICKS_PER_SECOND energy. For the player it
                                // also counts into RaceScreen.bestRank, which race mode 4 and
                                // finishRace read.
                                this.energy += 2 * TICKS_PER_SECOND;
                                this.sparkActive = true;
                                this.parts[4].setMode(0);
                                if (this.playerId == GameCanvas.playerSlot) {
                                    ++KartMenu.starCount;
                                }

                                RaceScene.cellQueue.addElement(item);
                                break;
                            case 1: {
                                item.range = 0;
                                item.setVisible(false);
                                // item box: the prize odds depend on the race position
                                int prizeId = 0;
                                int roll = GameUtil.random(100);
                                // Prize tier from race position: row 0 uses tier 0, row 1 tier 1,
                                // row 2 tier 3 and row 3 tier 5. Row 4 or lower falls through to
                                // the default and keeps prizeId 0.
                                int tier = this.row * 2 - 1;
                                if (tier < 0) {
                                    tier = 0;
                                }

                                switch (tier) {
                                    case 0:
                                        // The roll is matched against cumulative bands. In tier 0,
                                        // for example, a roll of 75 lands in the band 60 to 89 and
                                        // gives prize 37.
                                        if (roll < 60) {
                                            prizeId = 39;
                                        } else if (roll >= 60 && roll < 90) {
                                            prizeId = 37;
                                        } else if (roll >= 90 && roll < 100) {
                                            prizeId = 40;
                                        }
                                        break;
                                    case 1:
                                        if (roll < 25) {
                                            prizeId = 36;
                                        } else if (roll >= 25 && roll < 50) {
                                            prizeId = 37;
                                        } else if (roll >= 50 && roll < 70) {
                                            prizeId = 39;
                                        } else if (roll >= 70 && roll < 85) {
                                            prizeId = 40;
                                        } else if (roll >= 85 && roll < 100) {
                                            prizeId = 38;
                                        }
                                        break;
                                    case 2:
                                        if (roll < 25) {
                                            prizeId = 38;
                                        } else if (roll >= 25 && roll < 50) {
                                            prizeId = 37;
                                        } else if (roll >= 50 && roll < 65) {
                                            prizeId = 36;
                                        } else if (roll >= 65 && roll < 80) {
                                            prizeId = 40;
                                        } else if (roll >= 80 && roll < 95) {
                                            prizeId = 41;
                                        } else if (roll >= 95 && roll < 100) {
                                            prizeId = 39;
                                        }
                                        break;
                                    case 3:
                                        if (roll < 25) {
                                            prizeId = 38;
                                        } else if (roll >= 25 && roll < 45) {
                                            prizeId = 41;
                                        } else if (roll >= 45 && roll < 60) {
                                            prizeId = 36;
                                        } else if (roll >= 60 && roll < 75) {
                                            prizeId = 37;
                                        } else if (roll >= 75 && roll < 90) {
                                            prizeId = 35;
                                        } else if (roll >= 90 && roll < 100) {
                                            prizeId = 40;
                                        }
                                        break;
                                    case 4:
                                        if (roll < 30) {
                                            prizeId = 41;
                                        } else if (roll >= 30 && roll < 55) {
                                            prizeId = 38;
                                        } else if (roll >= 55 && roll < 70) {
                                            prizeId = 34;
                                        } else if (roll >= 70 && roll < 85) {
                                            prizeId = 35;
                                        } else if (roll >= 85 && roll < 95) {
                                            prizeId = 36;
                                        } else if (roll >= 95 && roll < 100) {
                                            prizeId = 37;
                                        }
                                        break;
                                    case 5:
                                        if (roll < 40) {
                                            prizeId = 41;
                                        } else if (roll >= 40 && roll < 70) {
                                            prizeId = 34;
                                        } else if (roll >= 70 && roll < 100) {
                                            prizeId = 38;
                                        }
                                        break;
                                    default:
                                        break;
                                }

                                // Item ids are prizeId + 1. A prize matching this kart's modelId
                                // gets facingLeft, which makes the effects use their larger
                                // values. When the queue is full the prize is lost, but the box is
                                // still used up.
                                game.Actor prize = new game.Actor(KartMenu.menuResource, (short) (prizeId + 1));
                                if (prizeId == this.modelId) {
                                    prize.facingLeft = true;
                                }

                                if (this.pending.size() < this.maxQueued) {
                                    this.pending.addElement(prize);
                                }

                                this.hitActive = true;
                                this.parts[5].setMode(0);
                                if (this.playerId == GameCanvas.playerSlot) {
                                    ++KartMenu.boxCount;
                                }

                                RaceScene.cellQueue.addElement(item);
                                break;
                            }
                            // The boost pad stays on the map, so every update spent over it
                            // restarts the short boost.
                            case 2:
                                if (this.state != 10 && this.state != 9) {
                                    this.attachments.removeElement(item);
                                    this.timer = BOOST_SHORT;
                                    this.setState(2);
                                }
                                break;
                            case 3:
                                // Slow patch, ignored while boosted and in states 9 and 10. It
                                // starts the stun if the kart is fast enough and sets state 6 for
                                // one second; a state 6 already running is not restarted.
                                if (this.state != 10 && this.state != 9 && this.state != 2 && this.state != 3 && this.state != 4 && this.state != 5) {
                                    if (this.accelPhase >= 5 && this.speed + this.brakeForce * 3 > this.maxSpeed / 3) {
                                        this.accelPhase = 0;
                                    }

                                    if (this.state != 6) {
                                        this.stateTimer = TICKS_PER_SECOND;
                                        this.setState(6);
                                    }
                                }
                                break;
                            case 4:
                                if (this.state != 2 && this.state != 3 && this.state != 4 && this.state != 5) {
                                    // System time in 50 ms units, taken modulo 10, gives a 500 ms
                                    // cycle. The kart turns left in the first 250 ms and right in
                                    // the second.
                                    if (System.currentTimeMillis() / 50L % 10L < 5L) {
                                        this.turnLeft();
                                        break;
                                    }
                                    this.turnRight();
                                }
                                break;
                            case 5:
                                if (item.mode != 0) {
                                    // leftHand records the kart that touched the item. The
                                    // attachments loop below plays the item's partThree at that
                                    // kart.
                                    item.leftHand = this;
                                    item.dying = true;
                                    this.attachments.addElement(item);
                                    this.spinning = true;
                                    // State 10 lasts half of TICKS_PER_SECOND, and blinking continues for a
                                    // further 2 * TICKS_PER_SECOND after it.
                                    this.stateTimer = TICKS_PER_SECOND / 2;
                                    this.setState(10);
                                    this.spinTimer = this.stateTimer + 2 * TICKS_PER_SECOND;
                                }
                                break;
                            // Kind 14 is removed from the map and the overlays for good, and puts
                            // the kart into state 5, which reverses its steering.
                            case 14:
                                item.setVisible(false);
                                GameCanvas.hud.overlays.removeElement(item);
                                RaceScene.cellBuckets[(item.posX >> 8) / RaceScene.cellCols][(item.posY >> 8) / RaceScene.cellRows].removeElement(item);
                                if (this.state == 5) {
                                    // If the kart is already in state 5 the times add up. Flagged
                                    // items give 15 * TICKS_PER_SECOND instead of 8, and AI karts get half.
                                    this.timer = this.timer + (item.facingLeft ? 15 * TICKS_PER_SECOND : 8 * TICKS_PER_SECOND);
                                } else {
                                    this.timer = item.facingLeft ? 15 * TICKS_PER_SECOND : 8 * TICKS_PER_SECOND;
                                }

                                if (this.playerId != GameCanvas.playerSlot) {
                                    this.timer /= 2;
                                }

                                item.leftHand = this;
                                this.setState(5);
                                // setState may refuse state 5 while spinning, or absorb it while
                                // shielded. Lights and the popup follow only when the state took
                                // effect.
                                if (item.leftHand.state == 5) {
                                    // The hit kart's icon shows frame 2 and the dropping kart's
                                    // icon shows frame 1. In modes 1 and 2, update plays the icon
                                    // once and returns it to frame 0.
                                    item.leftHand.lights[0].setFrame(2);
                                    item.rightHand.lights[0].setFrame(1);
                                    tryChallenge(item);
                                }
                                break;
                            // Kind 15 is removed from the map and goes into attachments. The kart
                            // enters state 10 only when the item's partThree animation finishes.
                            case 15:
                                item.setVisible(false);
                                GameCanvas.hud.overlays.removeElement(item);
                                RaceScene.cellBuckets[(item.posX >> 8) / RaceScene.cellCols][(item.posY >> 8) / RaceScene.cellRows].removeElement(item);
                                item.leftHand = this;
                                item.dying = true;
                                this.attachments.addElement(item);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }

        // KartMenu.hardMode keeps the player's energy full.
        if (KartMenu.hardMode && id == GameCanvas.playerSlot) {
            this.energy = 100 * TICKS_PER_SECOND;
        }

        // Boosting costs 20 per update. With TICKS_PER_SECOND 12, a full meter of 1200 lasts 60
        // updates.
        if (this.state == 1) {
            if (KartMenu.hardMode && id == GameCanvas.playerSlot) {
                this.energy = 100 * TICKS_PER_SECOND;
            } else {
                this.energy -= 20;
            }
        } else if (KartMenu.inputReady) {
            this.energy += 1;
        }

        if (this.energy >= 100 * TICKS_PER_SECOND) {
            this.energy = 100 * TICKS_PER_SECOND;
        }

        // At zero energy, setState(0) runs every update until energy rises again. This ends
        // whatever state the kart is in, not only the boost.
        if (this.energy <= 0) {
            this.energy = 0;
            this.setState(0);
        }

        // blink while spinning
        if (this.spinTimer > 0) {
            // The kart is hidden on counts divisible by 3, so it shows for two updates out of
            // three.
            if (this.spinTimer % 3 == 0) {
                this.setVisible(false);
            } else {
                this.setVisible(true);
            }

            --this.spinTimer;
        } else if (this.spinTimer == 0) {
            this.spinning = false;
            this.setVisible(true);
            --this.spinTimer;
        }

        // Per-state upkeep, with cases falling through. State 5 also places parts[8], states 2 to
        // 5 count timer down, and states 1 to 5 record the trail unless the timer has just run
        // out.
        switch (this.state) {
            case 5:
                this.parts[8].setPosition(this.posX, this.posY);
            case 2:
            case 3:
            case 4:
                // A timer of -1 means no countdown. At 0 the state ends and the timer becomes -1.
                if (this.timer >= 0) {
                    if (this.timer <= 0) {
                        this.setState(0);
                        --this.timer;
                        break;
                    }

                    --this.timer;
                }
            case 1:
                this.parts[0].setPosition(this.posX, this.posY);
                // shift the trail history and store the current position in front
                for (int i = 2; i >= 0; --i) {
                    // Moves triples 0 to 2 into positions 1 to 3, dropping the oldest, so the four
                    // most recent positions are kept.
                    RaceScene.arrowPaths[this.slot][i * 3 + 3] = RaceScene.arrowPaths[this.slot][i * 3];
                    RaceScene.arrowPaths[this.slot][i * 3 + 4] = RaceScene.arrowPaths[this.slot][i * 3 + 1];
                    RaceScene.arrowPaths[this.slot][i * 3 + 5] = RaceScene.arrowPaths[this.slot][i * 3 + 2];
                }

                RaceScene.arrowPaths[this.slot][0] = this.posX;
                RaceScene.arrowPaths[this.slot][1] = this.posY;
                RaceScene.arrowPaths[this.slot][2] = this.heading;
                break;
            // States 7 down to 9 fall through to the stateTimer countdown. State 7 also places
            // parts[6], and states 6, 7, 8 and 10 place parts[1].
            case 7:
                this.parts[6].setPosition(this.posX, this.posY);
            case 6:
            case 8:
            case 10:
                this.parts[1].setPosition(this.posX, this.posY);
            case 9:
                if (this.stateTimer > 0) {
                    --this.stateTimer;
                    break;
                }

                if (this.stateTimer == 0) {
                    this.setState(0);
                    --this.stateTimer;
                }
                break;
            default:
                break;
        }

        if (this.slowing) {
            this.parts[1].setPosition(this.posX, this.posY);
        }

        if (this.sparkActive) {
            // The spark sits 2048 units (half a tile) ahead of the kart along its heading.
            int offsetX = 2048 * MathUtil.cos(this.heading) >> 16;
            int offsetY = -(2048 * MathUtil.sin(this.heading)) >> 16;
            this.parts[4].setPosition(this.posX + offsetX, this.posY + offsetY);
            if (this.parts[4].isFinished()) {
                this.sparkActive = false;
            }
        }

        if (this.hitActive) {
            this.parts[5].setPosition(this.posX, this.posY);
            if (this.parts[5].isFinished()) {
                this.hitActive = false;
            }
        }

        if (this.skidActive) {
            this.parts[2].setPosition(this.effectX, this.effectY);
            if (this.parts[2].isFinished()) {
                this.skidActive = false;
            }
        }

        if (this.dustActive) {
            this.parts[3].setPosition(this.effectX, this.effectY);
            if (this.parts[3].isFinished()) {
                this.dustActive = false;
            }
        }

        if (this.shielded) {
            this.parts[7].setPosition(this.posX, this.posY);
            // shieldTimer ends the shield. shieldHits resets to 5 for model 37 and to 3 otherwise,
            // matching setState.
            if (this.shieldTimer > 0) {
                --this.shieldTimer;
            } else if (this.shieldTimer == 0) {
                this.setState(0);
                this.shielded = false;
                this.shieldHits = this.modelId == 37 ? 5 : 3;
                --this.shieldTimer;
            }
        }

        // Every part's animation advances each update; paintKart decides which ones are drawn.
        for (int i = 0; i < this.parts.length; ++i) {
            this.parts[i].setPlaying(true);
        }

        // Each attachment advances one step per update. Most kinds pass through up to three
        // animated phases (partOne, partTwo, partThree) before their effect lands.
        for (int i = 0; i < this.attachments.size(); ++i) {
            game.Actor item = (game.Actor) this.attachments.elementAt(i);
            switch (item.kind) {
                case 5:
                case 15:
                    // Kinds 5 and 15 were touched by this kart. When partThree finishes, the kart
                    // in leftHand gets state 10 for half a second, then blinks for two seconds
                    // more. Of the two kinds, only kind 15 opens the popup here.
                    if (item.dying) {
                        item.partThree.setPlaying(true);
                        item.partThree.setPosition(item.leftHand.posX, item.leftHand.posY);
                        if (item.partThree.isFinished()) {
                            item.partThree.setMode(0);
                            this.stateTimer = TICKS_PER_SECOND / 2;
                            item.leftHand.setState(10);
                            if (item.leftHand.state == 10) {
                                if (item.kind != 5) {
                                    item.leftHand.lights[0].setFrame(2);
                                    item.rightHand.lights[0].setFrame(1);
                                    tryChallenge(item);
                                }

                                item.leftHand.spinTimer = this.stateTimer + 2 * TICKS_PER_SECOND;
                                item.leftHand.spinning = true;
                            }

                            this.attachments.removeElement(item);
                        }
                    }
                    break;
                // Kind 6 did its work in addItem and is only removed here; kind 11 below is
                // handled the same way.
                case 6:
                    this.attachments.removeElement(item);
                    break;
                case 7:
                    // Kind 7 phases. Attacking plays partOne at this kart; alive plays partTwo at
                    // the target in leftHand; dying plays partThree there. At the end the target
                    // is stopped with state 10 for one second, plus two seconds of blinking.
                    if (item.attacking) {
                        item.partOne.setPlaying(true);
                        item.partOne.setPosition(this.posX, this.posY);
                        if (item.partOne.isFinished()) {
                            item.partOne.setMode(0);
                            item.attacking = false;
                            item.alive = true;
                        }
                        break;
                    }

                    if (item.alive) {
                        item.partTwo.setPlaying(true);
                        item.partTwo.setPosition(item.leftHand.posX, item.leftHand.posY);
                        if (item.partTwo.isFinished()) {
                            item.partTwo.setMode(0);
                            item.alive = false;
                            item.dying = true;
                        }
                        break;
                    }

                    if (item.dying) {
                        item.partThree.setPlaying(true);
                        item.partThree.setPosition(item.leftHand.posX, item.leftHand.posY);
                        if (item.partThree.isFinished()) {
                            item.partThree.setMode(0);
                            item.leftHand.stateTimer = TICKS_PER_SECOND;
                            item.leftHand.setState(10);
                            if (item.leftHand.state == 10) {
                                item.leftHand.lights[0].setFrame(2);
                                item.rightHand.lights[0].setFrame(1);
                                tryChallenge(item);
                                item.leftHand.spinning = true;
                                item.leftHand.spinTimer = item.leftHand.stateTimer + 2 * TICKS_PER_SECOND;
                            }

                            this.attachments.removeElement(item);
                        }
                    }
                    break;
                case 8:
                    // Kind 8 runs the same phases but ends with state 9, a third of the target's
                    // top speed, for three seconds and without blinking.
                    if (item.attacking) {
                        item.partOne.setPlaying(true);
                        item.partOne.setPosition(this.posX, this.posY);
                        if (item.partOne.isFinished()) {
                            item.partOne.setMode(0);
                            item.attacking = false;
                            item.alive = true;
                        }
                        break;
                    }

                    if (item.alive) {
                        item.partTwo.setPlaying(true);
                        item.partTwo.setPosition(item.leftHand.posX, item.leftHand.posY);
                        if (item.partTwo.isFinished()) {
                            item.partTwo.setMode(0);
                            item.alive = false;
                            item.dying = true;
                        }
                        break;
                    }

                    if (item.dying) {
                        item.partThree.setPlaying(true);
                        item.partThree.setPosition(item.leftHand.posX, item.leftHand.posY);
                        if (item.partThree.isFinished()) {
                            item.partThree.setMode(0);
                            item.leftHand.stateTimer = 3 * TICKS_PER_SECOND;
                            item.leftHand.setState(9);
                            if (item.leftHand.state == 9) {
                                item.leftHand.lights[0].setFrame(2);
                                item.rightHand.lights[0].setFrame(1);
                                tryChallenge(item);
                            }

                            this.attachments.removeElement(item);
                        }
                    }
                    break;
                case 9:
                    this.attachments.removeElement(item);
                    // The shield clears hostile states 5, 7, 9 and 10 by writing state directly.
                    // maxSpeed and thrust therefore stay as that state set them until the next
                    // setState call.
                    if (this.state == 5 || this.state == 7 || this.state == 9 || this.state == 10) {
                        this.state = 0;
                    }

                    if (this.shielded) {
                        // A second shield during a shield extends both the time and the hit allowance
                        // instead of restarting them.
                        this.shieldTimer += item.facingLeft ? 20 * TICKS_PER_SECOND : 12 * TICKS_PER_SECOND;
                        this.shieldHits = this.shieldHits + (item.facingLeft ? 5 : 3);
                    } else {
                        this.shieldTimer = item.facingLeft ? 20 * TICKS_PER_SECOND : 12 * TICKS_PER_SECOND;
                        this.shieldHits = item.facingLeft ? 5 : 3;
                    }

                    this.shielded = true;
                    break;
                case 10:
                    // Kind 10 waits for the shared KartMenu.raceSprite to finish. Only the
                    // player's kart plays and hides that sprite; computer karts read its
                    // isFinished without playing it.
                    if (item.dying) {
                        if (this.playerId == GameCanvas.playerSlot) {
                            KartMenu.raceSprite.setPlaying(true);
                        }

                        if (KartMenu.raceSprite.isFinished()) {
                            if (this.playerId == GameCanvas.playerSlot) {
                                KartMenu.raceSprite.setMode(0);
                                KartMenu.raceSprite.setVisible(false);
                            }

                            this.attachments.removeElement(item);
                            // Adds 100 * TICKS_PER_SECOND when flagged (the full cap) or 50 * TICKS_PER_SECOND
                            // otherwise. The cap is applied on the next update.
                            this.energy += 25 * (item.facingLeft ? 4 : 2) * TICKS_PER_SECOND;
                        }
                    }
                    break;
                case 11:
                    this.attachments.removeElement(item);
                    break;
                case 12:
                    // Kind 12: addItem placed partOne four tiles ahead. When it finishes, a new
                    // actor 19 is left at that spot on the map with this kart as rightHand, and
                    // the item is done.
                    if (item.attacking) {
                        item.partOne.setPlaying(true);
                        if (item.partOne.isFinished()) {
                            item.partOne.setMode(0);
                            game.Actor dropped = new game.Actor(RaceScene.sceneData, (short) 19);
                            dropped.rightHand = this;
                            GameCanvas.hud.overlays.addElement(dropped);
                            dropped.setPosition(item.partOne.posX, item.partOne.posY);
                            RaceScene.cellBuckets[(dropped.posX >> 8) / RaceScene.cellCols][(dropped.posY >> 8) / RaceScene.cellRows].addElement(dropped);
                            this.attachments.removeElement(item);
                        }
                    }
                    break;
                case 13:
                    this.attachments.removeElement(item);
                    // Kind 13 sets state 4 for BOOST_LONG updates, or twice that with facingLeft,
                    // added to the remaining timer if the kart is already in state 4. With
                    // TICKS_PER_SECOND 12 that is 60 or 120 updates.
                    if (this.state == 4) {
                        this.timer = this.timer + (item.facingLeft ? BOOST_LONG << 1 : BOOST_LONG);
                    } else {
                        this.timer = item.facingLeft ? BOOST_LONG << 1 : BOOST_LONG;
                    }

                    this.setState(4);
                    break;
                default:
                    break;
            }
        }

        if (id == GameCanvas.playerSlot) {
            // scroll the taunt popup out to the left
            if (KartMenu.alertFlag && !KartMenu.duelActive) {
                popupOffset -= 3;
                int textWidth = GameUtil.font.stringWidth(challenger.rightHand.nameTable[popupNameIdx] + challenger.leftHand.titleTable[popupTitleIdx]);
                challenger.rightHand.lights[1].setPlaying(true);
                challenger.leftHand.lights[1].setPlaying(true);
                // The popup is gone once the offset passes its text width plus the 176 start and a
                // 60 margin. With a text width of 100 that means below -336, which takes 113
                // updates at 3 per update.
                if (popupOffset < -176 - textWidth - 60) {
                    KartMenu.alertFlag = false;
                    popupOffset = 0;
                    challenger = null;
                }
            } else if (!KartMenu.alertFlag && KartMenu.duelActive) {
                popupOffset -= 3;
                int textWidth = GameUtil.font.stringWidth(popupText);
                if (popupOffset < -176 - textWidth - 60) {
                    KartMenu.duelActive = false;
                    popupOffset = 0;
                }
            }
        }

        // In modes 1 and 2, an icon set to a non-zero frame plays until it finishes and then goes
        // back to frame 0.
        if ((KartMenu.gameMode == 1 || KartMenu.gameMode == 2) && this.lights[0].frame != 0) {
            this.lights[0].setPlaying(true);
            if (this.lights[0].isFinished()) {
                this.lights[0].setFrame(0);
            }
        }

        // Lap goes in bit 13 and up, node in bits 9 to 12, and path point in the low 9 bits. The
        // ordering holds while nodes stay below 16 and points below 512. Lap 2, node 3, point 40
        // gives 16384 + 1536 + 40 = 17960.
        this.sortKey = (this.lap << 13) + (this.nodeIdx[1] << 9) + this.roadPoint[1];
        ++this.tickCount;
    }

    /**
     * Shifts the three path slots forward or back as the kart crosses lines. Forward means
     * crossing the line through the current point, tested with direction; back means recrossing
     * the previous point, tested with prevDirection. Laps are counted where the path wraps from
     * the last node to node 0.
     */
    private void steerAlongPath() {
        // fillPathSlots fills only empty slots, so calling it on every update at node 0 of road 0
        // is harmless.
        if (this.nodeIdx[1] == 0 && this.roadIdx[1] == 0) {
            this.fillPathSlots();
        }

        boolean passedNext = false;
        boolean passedPrev = false;
        int nodeX = this.pathNodes[1].getPosX();
        int nodeY = this.pathNodes[1].getPosY();
        switch (this.direction) {
            case 0:
                // Straight directions compare against the tile centre (+2048). Diagonal ones
                // compare x - y or x + y against the tile corner; shift binds more loosely than
                // minus, so nodeX - nodeY << 12 is (nodeX - nodeY) << 12. Direction 0 moves up, so
                // it has passed once y is above the centre.
                if (this.posY < (nodeY << 12) + 2048) {
                    passedNext = true;
                }
                break;
            case 1:
                if (this.posX - this.posY > nodeX - nodeY << 12) {
                    passedNext = true;
                }
                break;
            case 2:
                if (this.posX > (nodeX << 12) + 2048) {
                    passedNext = true;
                }
                break;
            case 3:
                if (this.posX + this.posY > nodeX + nodeY << 12) {
                    passedNext = true;
                }
                break;
            case 4:
                if (this.posY > (nodeY << 12) + 2048) {
                    passedNext = true;
                }
                break;
            case 5:
                if (this.posX - this.posY < nodeX - nodeY << 12) {
                    passedNext = true;
                }
                break;
            case 6:
                if (this.posX < (nodeX << 12) + 2048) {
                    passedNext = true;
                }
                break;
            case 7:
                if (this.posX + this.posY < nodeX + nodeY << 12) {
                    passedNext = true;
                }
                break;
            default:
                break;
        }

        if (passedNext) {
            this.shiftPathSlot(0, 1);
            this.shiftPathSlot(1, 2);
            this.shiftPathSlot(2, -1);
            // Crossing forward from the last node to node 0 completes a lap.
            if (this.nodeIdx[1] == 0 && this.nodeIdx[0] == GameConstants.scores[KartMenu.currentLevel] - 1) {
                ++this.lap;
                ++this.sortKey;
                this.onLap();
            }

            this.fillPathSlots();
            this.prevDirection = this.direction;
            // direction now points from the new current point to the new next one.
            this.direction = turnFor(this.direction, this.pathNodes[1], this.pathNodes[2]);
        } else {
            nodeX = this.pathNodes[0].getPosX();
            nodeY = this.pathNodes[0].getPosY();
            switch (this.prevDirection) {
                case 0:
                    // Each test is the reverse of the forward test for that direction, checked
                    // against the previous point.
                    if (this.posY > (nodeY << 12) + 2048) {
                        passedPrev = true;
                    }
                    break;
                case 1:
                    if (this.posX - this.posY < nodeX - nodeY << 12) {
                        passedPrev = true;
                    }
                    break;
                case 2:
                    if (this.posX < (nodeX << 12) + 2048) {
                        passedPrev = true;
                    }
                    break;
                case 3:
                    if (this.posX + this.posY < nodeX + nodeY << 12) {
                        passedPrev = true;
                    }
                    break;
                case 4:
                    if (this.posY < (nodeY << 12) + 2048) {
                        passedPrev = true;
                    }
                    break;
                case 5:
                    if (this.posX - this.posY > nodeX - nodeY << 12) {
                        passedPrev = true;
                    }
                    break;
                case 6:
                    if (this.posX > (nodeX << 12) + 2048) {
                        passedPrev = true;
                    }
                    break;
                case 7:
                    if (this.posX + this.posY > nodeX + nodeY << 12) {
                        passedPrev = true;
                    }
                    break;
                default:
                    break;
            }

            if (passedPrev) {
                this.shiftPathSlot(2, 1);
                this.shiftPathSlot(1, 0);
                this.shiftPathSlot(0, -1);
                // Backing from node 0 into the last node takes the lap back.
                if (this.nodeIdx[1] == GameConstants.scores[KartMenu.currentLevel] - 1 && this.nodeIdx[2] == 0) {
                    --this.lap;
                }

                this.fillPathSlots();
                this.direction = this.prevDirection;
                // prevDirection is recomputed from the new previous point.
                this.prevDirection = turnFor(this.prevDirection, this.pathNodes[0], this.pathNodes[1]);
            }
        }
    }

    /**
     * Copies one slot's four values into another, or empties the slot when src is -1, leaving -1
     * indices and a null point.
     */
    private void shiftPathSlot(int dst, int src) {
        if (src != -1) {
            this.nodeIdx[dst] = this.nodeIdx[src];
            this.roadIdx[dst] = this.roadIdx[src];
            this.roadPoint[dst] = this.roadPoint[src];
            this.pathNodes[dst] = this.pathNodes[src];
        } else {
            this.nodeIdx[dst] = -1;
            this.roadIdx[dst] = -1;
            this.roadPoint[dst] = -1;
            this.pathNodes[dst] = null;
        }
    }

    /**
     * Fills the empty slots around slot 1, which must hold valid indices. The previous point is
     * one step back on the same node, or the second-to-last point of the previous node. The next
     * point is one step forward, or point 1 of the following node. At a node change the road is
     * chosen at random: road 0 with the aiAggression percentage for that node.
     */
    private void fillPathSlots() {
        if (this.roadPoint[0] == -1) {
            if (this.roadPoint[1] <= 0) {
                if (this.nodeIdx[1] <= 0) {
                    // Node 0 wraps back to the last node of the lap.
                    this.nodeIdx[0] = GameConstants.scores[KartMenu.currentLevel] - 1;
                } else {
                    this.nodeIdx[0] = this.nodeIdx[1] - 1;
                }

                if (GameUtil.random(100) < aiAggression[KartMenu.currentLevel][this.nodeIdx[0]]) {
                    this.roadIdx[0] = 0;
                } else {
                    this.roadIdx[0] = 1;
                }

                this.roadPoint[0] = RaceScene.pathNodes[this.roadIdx[0]][this.nodeIdx[0]].size() - 2;
            } else {
                this.roadPoint[0] = this.roadPoint[1] - 1;
                this.roadIdx[0] = this.roadIdx[1];
                this.nodeIdx[0] = this.nodeIdx[1];
            }

            // Prints the indices just before elementAt throws for an index past the end.
            if (this.roadPoint[0] >= RaceScene.pathNodes[this.roadIdx[0]][this.nodeIdx[0]].size()) {
                System.out.println("roadIndex = " + this.roadIdx[0] + "; nodeIndex = " + this.nodeIdx[0] + "; roadPointID = " + this.roadPoint[0]);
            }

            this.pathNodes[0] = (ShortPair) RaceScene.pathNodes[this.roadIdx[0]][this.nodeIdx[0]].elementAt(this.roadPoint[0]);
        }

        if (this.roadPoint[2] == -1) {
            if (this.roadPoint[1] >= RaceScene.pathNodes[this.roadIdx[1]][this.nodeIdx[1]].size() - 1) {
                // The last node wraps to node 0.
                if (this.nodeIdx[1] >= GameConstants.scores[KartMenu.currentLevel] - 1) {
                    this.nodeIdx[2] = 0;
                } else {
                    this.nodeIdx[2] = this.nodeIdx[1] + 1;
                }

                if (GameUtil.random(100) < aiAggression[KartMenu.currentLevel][this.nodeIdx[2]]) {
                    this.roadIdx[2] = 0;
                } else {
                    this.roadIdx[2] = 1;
                }

                this.roadPoint[2] = 1;
            } else {
                this.roadPoint[2] = this.roadPoint[1] + 1;
                this.roadIdx[2] = this.roadIdx[1];
                this.nodeIdx[2] = this.nodeIdx[1];
            }

            this.pathNodes[2] = (ShortPair) RaceScene.pathNodes[this.roadIdx[2]][this.nodeIdx[2]].elementAt(this.roadPoint[2]);
        }

        // Reloads slot 1's point after snapToNearestRoad has cleared it.
        if (this.pathNodes[1] == null) {
            this.pathNodes[1] = (ShortPair) RaceScene.pathNodes[this.roadIdx[1]][this.nodeIdx[1]].elementAt(this.roadPoint[1]);
        }
    }

    /**
     * Direction code for the step between two neighbouring path points, which differ by at most
     * one tile per axis. dx -1 gives 7, 6, 5 for dy -1, 0, 1, and dx 1 gives 1, 2, 3. dx 0 gives 0
     * for dy -1 and 4 for dy 1. Identical points keep current, and any larger dx gives 0.
     */
    private static int turnFor(int current, ShortPair from, ShortPair to) {
        int result = 0;
        switch (to.getPosX() - from.getPosX()) {
            case -1:
                result = 6 - (to.getPosY() - from.getPosY());
                break;
            case 0:
                result = 2 + 2 * (to.getPosY() - from.getPosY());
                if (result == 2) {
                    result = current;
                }
                break;
            case 1:
                result = 2 + (to.getPosY() - from.getPosY());
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Moves slot 1 to the nearest path point by Manhattan distance, searching both roads inside
     * the current screen window. The search starts from the current point's distance, so nothing
     * changes unless a point is closer. The other slots are then rebuilt, directions recomputed,
     * and a wrap between the last node and node 0 changes the lap.
     */
    private void snapToNearestRoad() {
        int bestDistance = MathUtil.abs(this.posX - (this.pathNodes[1].getPosX() << 12)) + MathUtil.abs(this.posY - (this.pathNodes[1].getPosY() << 12));
        int bestPoint = this.roadPoint[1];
        int bestNode = this.nodeIdx[1];
        int bestRoad = this.roadIdx[1];
        int oldNode = this.nodeIdx[1];
        // Screen window in tiles, taken from the map scroll offset. A kart off screen therefore
        // only considers points within the visible window.
        int minTileX = MapView.getOffsetX() / MapView.tileWidth;
        int minTileY = MapView.getOffsetY() / MapView.tileHeight;
        int maxTileX = minTileX + GameUtil.width / MapView.tileWidth;
        int maxTileY = minTileY + GameUtil.height / MapView.tileHeight;

        for (int road = 0; road < 2; ++road) {
            // On level 3 a fixed rectangle of tiles pins the kart to point 135 of node 9 on road
            // 1, skipping the search.
            if (KartMenu.currentLevel == 3 && this.posX >> 12 >= 149 && this.posX >> 12 <= 160 && this.posY >> 12 >= 43 && this.posY >> 12 <= 58) {
                bestPoint = 135;
                bestNode = 9;
                bestRoad = 1;
                break;
            }

            for (int node = 0; node < GameConstants.scores[KartMenu.currentLevel]; ++node) {
                // pathBounds holds each node's tile rectangle (min x, min y, max x, max y); nodes
                // that don't overlap the window are skipped.
                if (RaceScene.pathBounds[road][node][0] < maxTileX && RaceScene.pathBounds[road][node][1] < maxTileY && RaceScene.pathBounds[road][node][2] > minTileX && RaceScene.pathBounds[road][node][3] > minTileY) {
                    for (int point = 0; point < RaceScene.pathNodes[road][node].size(); ++point) {
                        ShortPair pathNode = (ShortPair) RaceScene.pathNodes[road][node].elementAt(point);
                        int gridX = pathNode.getPosX();
                        int gridY = pathNode.getPosY();
                        if (gridX < maxTileX && gridY < maxTileY && gridX > minTileX && gridY > minTileY) {
                            int distance = MathUtil.abs(this.posX - (gridX << 12)) + MathUtil.abs(this.posY - (gridY << 12));
                            if (distance < bestDistance) {
                                bestDistance = distance;
                                bestPoint = point;
                                bestNode = node;
                                bestRoad = road;
                            }
                        }
                    }
                }
            }
        }

        this.roadPoint[1] = bestPoint;
        // Clearing slots 0 and 2 and nulling point 1 makes fillPathSlots rebuild all three slots
        // from the new indices.
        this.roadPoint[0] = this.roadPoint[2] = -1;
        this.nodeIdx[1] = bestNode;
        this.roadIdx[1] = bestRoad;
        this.pathNodes[1] = null;
        this.fillPathSlots();
        this.direction = turnFor(this.direction, this.pathNodes[1], this.pathNodes[2]);
        this.prevDirection = turnFor(this.prevDirection, this.pathNodes[0], this.pathNodes[1]);
        // A jump from node 0 to the last node takes a lap back; the reverse adds a lap and runs
        // onLap.
        if (oldNode == 0 && this.nodeIdx[1] == GameConstants.scores[KartMenu.currentLevel] - 1) {
            --this.lap;
        } else if (oldNode == GameConstants.scores[KartMenu.currentLevel] - 1 && this.nodeIdx[1] == 0) {
            ++this.lap;
            this.onLap();
        }
    }

    /**
     * Lap bookkeeping for the player's kart in modes 2 and 3, plus end-of-race handling once lap
     * reaches 4.
     */
    private void onLap() {
        if (this.playerId == GameCanvas.playerSlot && KartMenu.gameMode == 3) {
            this.checkBestTimes();
        }

        if (this.playerId == GameCanvas.playerSlot && KartMenu.gameMode == 2) {
            // Lap times come from the running KartMenu.bestTime. Lap 1 is the total so far, lap 2
            // subtracts lap 1, lap 3 subtracts both, and lapTimes[3] holds the sum.
            // KartMenu.lapIndex selects which lap is written.
            if (this.lap > this.lapsRecorded) {
                ++this.lapsRecorded;
                if (KartMenu.lapIndex == 0) {
                    KartMenu.lapTimes[KartMenu.lapIndex] = KartMenu.bestTime;
                } else if (KartMenu.lapIndex == 1) {
                    KartMenu.lapTimes[KartMenu.lapIndex] = KartMenu.bestTime - KartMenu.lapTimes[0];
                } else if (KartMenu.lapIndex == 2) {
                    KartMenu.lapTimes[KartMenu.lapIndex] = KartMenu.bestTime - KartMenu.lapTimes[0] - KartMenu.lapTimes[1];
                    KartMenu.lapTimes[3] = KartMenu.lapTimes[0] + KartMenu.lapTimes[1] + KartMenu.lapTimes[2];
                }
                // A lap faster than the target from trackCoordinates, times 1000, raises
                // RaceScene.retryCount.
                if (KartMenu.lapTimes[KartMenu.lapIndex] < GameConstants.trackCoordinates[RaceScene.variant][KartMenu.currentLevel][0] * 1000) {
                    RaceScene.retryCount++;
                }
            }
        }

        if (this.lap == 4) {
            System.out.println("Gameover");
            if (KartMenu.gameMode != 0) {
                // In every mode except 0, the kart brakes down to its speed floor after the race.
                this.useBrake();
            }

            if (this.playerId == GameCanvas.playerSlot) {
                if (KartMenu.gameMode == 3) {
                    KartMenu.clearTimerActive = false;
                    return;
                }

                if (KartMenu.gameMode == 2) {
                    RaceScene.cupPhase = 0;

                    // Mode 2 sets each kart's standing icon: frame 1 for rows 0 and 1, frame 0 for
                    // rows 2 and 3, and frame 2 for rows 4 and below.
                    for (int i = 0; i < RaceScene.racers.size(); ++i) {
                        Stage other = (Stage) RaceScene.racers.elementAt(i);
                        if (other.row > 3) {
                            other.lights[0].setFrame(2);
                        } else if (other.row > 1) {
                            other.lights[0].setFrame(0);
                        } else {
                            other.lights[0].setFrame(1);
                        }
                    }

                    KartMenu.clearTimerActive = false;
                    return;
                }

                if (KartMenu.gameMode == 1) {
                    this.finishRace();
                    KartMenu.clearTimerActive = false;
                }
            }
        }
    }

    /**
     * Turns one frame counterclockwise, or two when the random value minus 100 exceeds stats[2].
     * Adding getCount keeps the index non-negative: frame 0 with a step of 1 and 24 frames gives
     * 23.
     */
    private void turnLeft() {
        int step = 1;
        if (GameUtil.random(200) - 100 > this.stats[2]) {
            ++step;
        }

        this.angleIndex = (this.frame - step + this.getCount()) % this.getCount();
        this.setFrame(this.angleIndex);
        this.updateParts();
    }

    /**
     * Mirror of turnLeft, wrapping forward past the last frame.
     */
    private void turnRight() {
        int step = 1;
        if (GameUtil.random(200) - 100 > this.stats[2]) {
            ++step;
        }

        this.angleIndex = (this.frame + step) % this.getCount();
        this.setFrame(this.angleIndex);
        this.updateParts();
    }

    /**
     * Converts the clockwise-from-up frame into a counterclockwise-from-right angle. Frame 0 gives
     * 90, frame 6 gives 0, frame 9 gives 450 - 135 = 315, and frame 12 gives 270.
     */
    private void updateHeading() {
        this.heading = 15 * this.angleIndex;
        this.heading = this.heading > 90 ? 450 - this.heading : 90 - this.heading;
    }

    // true when the point lies in a wall; also records which side was hit
    private boolean hitsWall(int x, int y) {
        // Terrain -1 is solid with no side recorded, and 1 is a full wall tile. Codes 3, 4, 6 and
        // 7 are solid on one side of a diagonal, and all other codes are open. Sub-positions are
        // pixels 0 to 15 within the 16-pixel tile.
        byte tile = MapView.getTerrain(x, y);
        if (tile == -1) {
            return true;
        } else if (tile == 1) {
            int subX = (x >> 8) % 16;
            int subY = (y >> 8) % 16;
            // On a full tile, the 3-pixel edge strip that was hit gives the side: top 4, bottom 0,
            // left 2, right 6. In a corner the side belongs to whichever edge has an open
            // neighbour tile beside it. The inner area leaves hitSide as it was.
            if (subX < 3) {
                if (subY < 3) {
                    if (isOpen(x - 4096, y)) {
                        this.hitSide = 2;
                    } else {
                        this.hitSide = 4;
                    }
                } else if (subY < 13) {
                    this.hitSide = 2;
                } else if (isOpen(x - 4096, y)) {
                    this.hitSide = 2;
                } else {
                    this.hitSide = 0;
                }
            } else if (subX < 13) {
                if (subY < 3) {
                    this.hitSide = 4;
                } else if (subY >= 13) {
                    this.hitSide = 0;
                }
            } else if (subY < 3) {
                if (isOpen(x + 4096, y)) {
                    this.hitSide = 6;
                } else {
                    this.hitSide = 4;
                }
            } else if (subY < 13) {
                this.hitSide = 6;
            } else if (isOpen(x + 4096, y)) {
                this.hitSide = 6;
            } else {
                this.hitSide = 0;
            }

            this.setEffectPos(x, y);
            return true;
        } else if (tile == 3) {
            // Solid in the upper-left half, where sub x + sub y is at most 16. For example, (5,
            // 10) is solid and records side 7.
            if ((x % 4096 >> 8) + (y % 4096 >> 8) <= 16) {
                this.hitSide = 7;
                this.setEffectPos(x, y);
                return true;
            }
        } else if (tile == 7) {
            // Solid where sub x is not above sub y, which is the lower-left half.
            if ((x % 4096 >> 8) - (y % 4096 >> 8) <= 0) {
                this.hitSide = 5;
                this.setEffectPos(x, y);
                return true;
            }
        } else if (tile == 6) {
            // Solid where sub x is at least sub y, which is the upper-right half.
            if ((x % 4096 >> 8) - (y % 4096 >> 8) >= 0) {
                this.hitSide = 1;
                this.setEffectPos(x, y);
                return true;
            }
        } else if (tile == 4 && (x % 4096 >> 8) + (y % 4096 >> 8) >= 16) {
            this.hitSide = 3;
            this.setEffectPos(x, y);
            return true;
        }

        return false;
    }

    /**
     * True for every tile code that hitsWall treats as open. It is used only to tell which
     * neighbour of a corner is free.
     */
    private static boolean isOpen(int x, int y) {
        byte tile = MapView.getTerrain(x, y);
        if (tile != -1 && tile != 1 && tile != 3 && tile != 4 && tile != 7 && tile != 6) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tests this kart, moved by (dx, dy), against every other kart. On the first overlap it places
     * the contact effect between them, scales speed by (100 + stats[3]) / 200 and, unless the
     * player is steering, turns toward the reflected heading, then returns true. Each call that
     * finds a kart repeats these effects.
     */
    private boolean collideWithKart(int dx, int dy) {
        for (int i = 0; i < RaceScene.racers.size(); ++i) {
            Stage other = (Stage) RaceScene.racers.elementAt(i);
            if (other.playerId != this.playerId && MathUtil.abs(this.posX + dx - other.posX) <= 4096 && MathUtil.abs(this.posY + dy - other.posY) <= 4096 && inRange(this.posX + dx, this.posY + dy, 2048, other.posX, other.posY, 2048)) {
                this.effectX = (this.posX + dx + other.posX) / 2;
                this.effectY = (this.posY + dy + other.posY) / 2;
                this.dustActive = true;
                // Angle in degrees from MathUtil.atan of the vertical offset over 4096, changed to
                // 180 - angle when the other kart is to the left.
                int angle = MathUtil.atan((this.posY - other.posY << 16) / 2 / 2048);
                if (other.posX < this.posX) {
                    angle = 180 - angle;
                }

                int contactAngle = (angle + 360) % 360;
                // A stats[3] of 60 keeps 80 percent of the speed.
                this.speed = (100 + this.stats[3]) * this.speed / 200;
                if (this.acceptInput) {
                    // Reflects the heading about the contact line and turns it round: (540 + 2c -
                    // h) mod 360. With contact 0 and heading 30 this gives 150, and the kart turns
                    // left toward it.
                    int bounceAngle = (540 + contactAngle * 2 - this.heading) % 360;
                    if ((this.heading - bounceAngle + 360) % 360 < 180) {
                        this.turnRight();
                    } else {
                        this.turnLeft();
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Circle test in MathUtil.mulFix units: true when the squared distance is at most (radius2 +
     * 2048) squared.
     */
    private static boolean inRange(int x1, int y1, int radius1, int x2, int y2, int radius2) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        if (MathUtil.mulFix(dx, dx) + MathUtil.mulFix(dy, dy) > MathUtil.mulFix(radius2 + 2048, radius2 + 2048)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Draws held items at x 160, from y 193 upward, 30 pixels apart, with the front item lowest.
     * Items with facingLeft also get pageSprite, and kinds 8 and 11 get their remaining-use frame.
     */
    public final void paintBullets(Graphics g) {
        for (int i = 0; i < this.pending.size(); ++i) {
            game.Actor item = (game.Actor) this.pending.elementAt(i);
            item.paint(g, 160, 193 - i * 30, null);
            if (item.facingLeft) {
                if (item.kind == 8 || item.kind == 11) {
                    item.mainPart.paint(g, 160, 192 - i * 30, null);
                }

                KartMenu.pageSprite.setPlaying(true);
                KartMenu.pageSprite.paint(g, 160, 192 - i * 30, null);
            }
        }
    }

    /**
     * Backwards moves the last item to the front; forwards moves the front item to the back. [A,
     * B, C] becomes [C, A, B] or [B, C, A]. A queue of fewer than two items stays as it is.
     */
    private void rotateQueue(boolean backwards) {
        if (this.pending.size() < 2) {
            return;
        }

        game.Actor item;
        if (backwards) {
            item = (game.Actor) this.pending.elementAt(this.pending.size() - 1);
            this.pending.removeElementAt(this.pending.size() - 1);
            this.pending.insertElementAt(item, 0);
        } else {
            item = (game.Actor) this.pending.elementAt(0);
            this.pending.removeElementAt(0);
            this.pending.addElement(item);
        }
    }

    /**
     * Keeps every effect part on the kart's frame; called after each turn.
     */
    private void updateParts() {
        for (int i = 0; i < this.parts.length; ++i) {
            this.parts[i].setFrame(this.angleIndex);
        }
    }

    /**
     * Draws the effect parts using the same state grouping update uses to place them, falling
     * through from states 5 and 7. Every draw uses the map scroll offset.
     */
    public final void paintKart(Graphics g) {
        switch (this.state) {
            case 5:
                this.parts[8].draw(g, MapView.getOffsetX(), MapView.getOffsetY());
            case 1:
            case 2:
            case 3:
            case 4:
                this.parts[0].draw(g, MapView.getOffsetX(), MapView.getOffsetY());
                break;
            case 7:
                this.parts[6].draw(g, MapView.getOffsetX(), MapView.getOffsetY());
            case 6:
            case 8:
            case 10:
                this.parts[1].draw(g, MapView.getOffsetX(), MapView.getOffsetY());
                break;
            default:
                break;
        }

        if (this.slowing) {
            this.parts[1].draw(g, MapView.getOffsetX(), MapView.getOffsetY());
        }

        if (this.sparkActive) {
            this.parts[4].draw(g, MapView.getOffsetX(), MapView.getOffsetY());
        }

        if (this.hitActive) {
            this.parts[5].draw(g, MapView.getOffsetX(), MapView.getOffsetY());
        }

        if (this.skidActive) {
            this.parts[2].draw(g, MapView.getOffsetX(), MapView.getOffsetY());
        }

        if (this.dustActive) {
            this.parts[3].draw(g, MapView.getOffsetX(), MapView.getOffsetY());
        }

        if (this.shielded) {
            this.parts[7].draw(g, MapView.getOffsetX(), MapView.getOffsetY());
        }
    }

    /**
     * Puts the effect 2048 units from the wall point in the hitSide direction, using the angle 90
     * - 45 * hitSide. For example, hitSide 2 gives angle 0 and moves the effect 2048 to the right.
     */
    private void setEffectPos(int x, int y) {
        int angle = 90 - 45 * this.hitSide;
        this.effectX = x + (2048 * MathUtil.cos(angle) >> 16);
        this.effectY = y - (2048 * MathUtil.sin(angle) >> 16);
    }

    /**
     * Uses an item. It takes the item off pending; kinds 8 and 11 with facingLeft lose one of
     * their phase uses and leave pending only at 0. It then marks this kart as rightHand, adds the
     * item to attachments and starts its effect by kind. A multi-use item adds the same Actor to
     * attachments again on each use.
     */
    private void addItem(game.Actor item) {
        byte kind = item.kind;
        if (item.facingLeft) {
            if (item.kind != 8 && item.kind != 11) {
                this.pending.removeElement(item);
            } else {
                --item.phase;
                if (this.playerId == GameCanvas.playerSlot) {
                    // The player's HUD shows the remaining uses through mainPart's frame.
                    item.mainPart.setFrame(item.phase - 1);
                }

                if (item.phase <= 0) {
                    this.pending.removeElement(item);
                }
            }
        } else {
            this.pending.removeElement(item);
        }

        item.rightHand = this;
        this.attachments.addElement(item);
        switch (kind) {
            case 6:
                // slows every kart ahead of this one
                for (int i = 0; i < RaceScene.racers.size(); ++i) {
                    Stage other = (Stage) RaceScene.racers.elementAt(i);
                    // Kind 6 hits every kart ahead (every lower row); setState may refuse or
                    // absorb it separately for each kart.
                    if (other.row < this.row) {
                        if (other.state == 7) {
                            // A kart k rows ahead gets ((base << 1) + k - 1) * TICKS_PER_SECOND / 2 updates
                            // of state 7, where base is 2 for model 34 and 5 otherwise. A state 7
                            // already running is extended. Three rows ahead with base 5: (10 + 2)
                            // * TICKS_PER_SECOND / 2 = 6 * TICKS_PER_SECOND.
                            other.stateTimer += (((this.modelId == 34 ? 2 : 5) << 1) + (this.row - other.row - 1)) * TICKS_PER_SECOND / 2;
                        } else {
                            other.stateTimer = (((this.modelId == 34 ? 2 : 5) << 1) + (this.row - other.row - 1)) * TICKS_PER_SECOND / 2;
                        }

                        other.setState(7);
                    }
                }
                return;
            case 7:
                // Kind 7 targets the leading kart, the one in row 0.
                for (int i = 0; i < RaceScene.racers.size(); ++i) {
                    Stage other = (Stage) RaceScene.racers.elementAt(i);
                    if (other.row == 0) {
                        item.leftHand = other;
                        item.attacking = true;
                        break;
                    }
                }

                // Model 35 also gets state 3 for 4 * TICKS_PER_SECOND.
                if (this.modelId == 35) {
                    this.timer = 4 * TICKS_PER_SECOND;
                    this.setState(3);
                    return;
                }
                break;
            case 8: {
                // Kind 8 needs the kart one row ahead within half a screen. Otherwise the item
                // stays in attachments with no phase set.
                int targetRow = this.row - 1;

                for (int i = 0; i < RaceScene.racers.size(); ++i) {
                    Stage other = (Stage) RaceScene.racers.elementAt(i);
                    if (other.row == targetRow && MathUtil.abs(other.posX - this.posX) >> 8 < GameUtil.width / 2 && MathUtil.abs(other.posY - this.posY) >> 8 < GameUtil.height / 2) {
                        item.leftHand = other;
                        item.attacking = true;
                        return;
                    }
                }
                return;
            }
            // Kind 9 only needs to reach attachments; the next update applies the shield from
            // there.
            case 9:
                return;
            case 10:
                // Kind 10: only the player's kart shows KartMenu.raceSprite.
                item.dying = true;
                if (this.playerId == GameCanvas.playerSlot) {
                    KartMenu.raceSprite.setVisible(true);
                    return;
                }
                break;
            case 11: {
                // drops a trap behind the kart
                int angle = 90 - 15 * this.angleIndex;
                // Offset of one tile (4096) opposite the heading angle 90 - 15 * angleIndex, so
                // the trap lands behind the kart.
                int offsetX = -(4096 * MathUtil.cos(angle)) >> 16;
                int offsetY = 4096 * MathUtil.sin(angle) >> 16;
                // The trap goes into the overlays, into the cell bucket that update scans for
                // pickups, and into the draw list.
                game.Actor trap = new game.Actor(RaceScene.sceneData, (short) 22);
                trap.rightHand = this;
                GameCanvas.hud.overlays.addElement(trap);
                trap.setPosition(this.posX + offsetX, this.posY + offsetY);
                RaceScene.cellBuckets[(trap.posX >> 8) / RaceScene.cellCols][(trap.posY >> 8) / RaceScene.cellRows].addElement(trap);
                GameCanvas.hud.addToDrawList(trap);
                return;
            }
            case 12: {
                item.attacking = true;
                int angle = 90 - 15 * this.angleIndex;
                // partOne starts four tiles (16384) ahead of the kart.
                int offsetX = 16384 * MathUtil.cos(angle) >> 16;
                int offsetY = -(16384 * MathUtil.sin(angle)) >> 16;
                if (item.attacking) {
                    item.partOne.setPosition(this.posX + offsetX, this.posY + offsetY);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws the current phase part of each attachment that update is advancing, at the map scroll
     * offset.
     */
    public final void paintItems(Graphics g) {
        for (int i = 0; i < this.attachments.size(); ++i) {
            game.Actor item = (game.Actor) this.attachments.elementAt(i);
            switch (item.kind) {
                case 5:
                case 15:
                    if (item.dying) {
                        item.partThree.draw(g, MapView.getOffsetX(), MapView.getOffsetY());
                    }
                    break;
                case 7:
                    if (item.attacking) {
                        item.partOne.draw(g, MapView.getOffsetX(), MapView.getOffsetY());
                    } else if (item.alive) {
                        item.partTwo.draw(g, MapView.getOffsetX(), MapView.getOffsetY());
                    } else if (item.dying) {
                        item.partThree.draw(g, MapView.getOffsetX(), MapView.getOffsetY());
                    }
                    break;
                case 8:
                    if (item.attacking) {
                        item.partOne.draw(g, MapView.getOffsetX(), MapView.getOffsetY());
                    } else if (item.alive) {
                        item.partTwo.draw(g, MapView.getOffsetX(), MapView.getOffsetY());
                    } else if (item.dying) {
                        item.partThree.draw(g, MapView.getOffsetX(), MapView.getOffsetY());
                    }
                    break;
                case 12:
                    if (item.attacking) {
                        item.partOne.draw(g, MapView.getOffsetX(), MapView.getOffsetY());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * With 30 percent odds, opens the taunt popup for a hit between two different karts, but only
     * when no popup is showing. It picks random text indices and sets the icon frames.
     */
    private static void tryChallenge(game.Actor item) {
        if (item.rightHand.playerId == item.leftHand.playerId) {
            return;
        }

        if (GameUtil.randomInt(0, 100) < 30 && !KartMenu.alertFlag && !KartMenu.duelActive) {
            challenger = item;
            KartMenu.alertFlag = true;
            popupNameIdx = GameUtil.randomInt(0, 3);
            popupTitleIdx = GameUtil.randomInt(0, 3);
            item.rightHand.lights[1].setFrame(1);
            item.leftHand.lights[1].setFrame(2);
        }
    }

    /**
     * Lays the popup out from x 176 + popupOffset. The user's icon comes first with its name text
     * 20 further on. The target's icon sits 40 past the name width, with its title 60 past it.
     * Levels 4 and above use the other text colour.
     */
    public static void paintChallenge(Graphics g) {
        if (!KartMenu.duelActive && KartMenu.alertFlag) {
            int nameWidth = GameUtil.font.stringWidth(challenger.rightHand.nameTable[popupNameIdx]);
            challenger.rightHand.lights[1].paint(g, 176 + popupOffset, 56, null);
            challenger.leftHand.lights[1].paint(g, nameWidth + 176 + popupOffset + 40, 56, null);
            GameUtil.drawText(g, challenger.rightHand.nameTable[popupNameIdx], 176 + popupOffset + 20, 50, KartMenu.currentLevel >= 4 ? 16777215 : 0, 0);
            GameUtil.drawText(g, challenger.leftHand.titleTable[popupTitleIdx], nameWidth + 176 + popupOffset + 60, 50, KartMenu.currentLevel >= 4 ? 16777215 : 0, 0);
        }
    }

    /**
     * Draws popupText from x 260 + popupOffset while the second popup is active.
     */
    public static void paintChallengeText(Graphics g) {
        if (KartMenu.duelActive && !KartMenu.alertFlag) {
            GameUtil.drawText(g, popupText, 240 + popupOffset + 20, 50, KartMenu.currentLevel >= 4 ? 16777215 : 0, 0);
        }
    }

    /**
     * Reveals each kart's podium entry, with timerSprite switched to the frame of the row being
     * revealed. Rows alternate between columns at x 30 and x 116; odd rows sit 26 lower, and each
     * pair of rows is 56 apart. Row 3 lands at x 116, y 145.
     */
    public final void paintPodium(Graphics g) {
        KartMenu.timerSprite.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
        for (int i = 0; i < RaceScene.racers.size(); ++i) {
            Stage kart = (Stage) RaceScene.racers.elementAt(i);
            // revealTicks grows once per kart per paint, so the reveal pace depends on the number of
            // karts. A new row appears every 2 * TICKS_PER_SECOND counts.
            KartMenu.revealTicks++;
            this.frameDivisor = 2;
            if (KartMenu.revealTicks / (this.frameDivisor * TICKS_PER_SECOND) == kart.row) {
                KartMenu.timerSprite.setFrame(kart.row);
            }

            if (KartMenu.revealTicks / (this.frameDivisor * TICKS_PER_SECOND) >= kart.row) {
                int x = 30;
                int y;
                if (kart.row % 2 == 0) {
                    y = 63 + kart.row / 2 * 56;
                } else {
                    x = 116;
                    y = 63 + (kart.row / 2 * 56 + 26);
                }

                kart.lights[0].paint(g, x, y, null);
                // The points shown for the row come from POINTS.
                GameUtil.drawNumber(g, x + 28, y + 13, 0, 14, KartMenu.numbersImage, 9, 14, POINTS[kart.row], 1, 2, 2);
            }
        }
        GameUtil.drawRegion(g, KartMenu.mainImage, 4, GameUtil.height - 18 - 4, 0, 0, 18, 18, 0);
    }

    /**
     * Same reveal and layout as paintPodium, keyed by placing and showing score. It divides by
     * frameDivisor, which must already be non-zero; paintPodium sets it to 2.
     */
    public final void paintResults(Graphics g) {
        KartMenu.countdownSprite.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
        for (int i = 0; i < RaceScene.racers.size(); ++i) {
            Stage kart = (Stage) RaceScene.racers.elementAt(i);
            KartMenu.revealTicks++;
            if (KartMenu.revealTicks / (this.frameDivisor * TICKS_PER_SECOND) == kart.placing) {
                KartMenu.countdownSprite.setFrame(kart.placing);
            }

            if (KartMenu.revealTicks / (this.frameDivisor * TICKS_PER_SECOND) >= kart.placing) {
                int x = 30;
                int y;
                if (kart.placing % 2 == 0) {
                    y = 63 + kart.placing / 2 * 56;
                } else {
                    x = 116;
                    y = 63 + (kart.placing / 2 * 56 + 26);
                }

                kart.lights[0].paint(g, x, y, null);
                GameUtil.drawNumber(g, x + 28, y + 13, 0, 14, KartMenu.numbersImage, 9, 14, kart.score, 1, 2, 2);
            }
        }
        GameUtil.drawRegion(g, KartMenu.mainImage, 4, GameUtil.height - 18 - 4, 0, 0, 18, 18, 0);
    }

    /**
     * While KartMenu.awardsCounting is set, counts each award down by one into KartMenu.coins per
     * paint. It then draws the place (row + 1), the three awards and the coin total. A place award
     * of 10 and a star award of 3 take ten paints, and the star award runs out after three.
     */
    public final void paintStoryAwards(Graphics g) {
        // count the awards into the coin total one per frame
        if (KartMenu.awardsCounting) {
            if (placeAward > 0) {
                --placeAward;
                ++KartMenu.coins;
            }
            if (starAward > 0) {
                --starAward;
                ++KartMenu.coins;
            }
            if (boxAward > 0) {
                --boxAward;
                ++KartMenu.coins;
            }
            // Set once the three awards are all counted out.
            if (placeAward <= 0 && starAward <= 0 && boxAward <= 0) {
                KartMenu.awardsCounted = true;
            }
        }
        KartMenu.rankSprite.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
        GameUtil.drawNumber(g, 85, 32, 0, 14, KartMenu.numbersImage, 9, 14, this.row + 1, 1, 2, 0);
        GameUtil.drawNumber(g, 160, 60, 0, 14, KartMenu.numbersImage, 9, 14, placeAward, 1, 2, 8);
        GameUtil.drawNumber(g, 160, 92, 0, 14, KartMenu.numbersImage, 9, 14, starAward, 1, 2, 8);
        GameUtil.drawNumber(g, 160, 124, 0, 14, KartMenu.numbersImage, 9, 14, boxAward, 1, 2, 8);
        GameUtil.drawNumber(g, 160, 166, 0, 14, KartMenu.numbersImage, 9, 14, KartMenu.coins, 1, 2, 8);
        GameUtil.drawRegion(g, KartMenu.mainImage, 4, GameUtil.height - 18 - 4, 0, 0, 18, 18, 0);
    }

    /**
     * Same counting and layout as paintStoryAwards.
     */
    public final void paintCupAwards(Graphics g) {
        if (KartMenu.awardsCounting) {
            if (placeAward > 0) {
                --placeAward;
                ++KartMenu.coins;
            }
            if (starAward > 0) {
                --starAward;
                ++KartMenu.coins;
            }
            if (boxAward > 0) {
                --boxAward;
                ++KartMenu.coins;
            }
            if (placeAward <= 0 && starAward <= 0 && boxAward <= 0) {
                KartMenu.awardsCounted = true;
            }
        }

        KartMenu.rankSprite.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
        GameUtil.drawNumber(g, 85, 32, 0, 14, KartMenu.numbersImage, 9, 14, this.row + 1, 1, 2, 0);
        GameUtil.drawNumber(g, 160, 60, 0, 14, KartMenu.numbersImage, 9, 14, placeAward, 1, 2, 8);
        GameUtil.drawNumber(g, 160, 92, 0, 14, KartMenu.numbersImage, 9, 14, starAward, 1, 2, 8);
        GameUtil.drawNumber(g, 160, 124, 0, 14, KartMenu.numbersImage, 9, 14, boxAward, 1, 2, 8);
        GameUtil.drawNumber(g, 160, 166, 0, 14, KartMenu.numbersImage, 9, 14, KartMenu.coins, 1, 2, 8);
        GameUtil.drawRegion(g, KartMenu.mainImage, 4, GameUtil.height - 18 - 4, 0, 0, 18, 18, 0);
    }

    /**
     * Draws the 46 by 47 minimap window at (0, 148) from RaceScene.backdrop, one backdrop pixel
     * per 32 map pixels, with markers for the karts. The window keeps the kart MARGIN from its
     * left and top edges, except near the ends of the backdrop. Example with backdrop width 100:
     * cellX 10 shows from 0 with the marker at 10, cellX 50 shows from 27 with the marker at 23,
     * and cellX 90 shows from 54 with the marker at 36.
     */
    public final void paintMinimap(Graphics g) {
        this.cellX = (this.posX >> 8) / 32;
        this.cellY = (this.posY >> 8) / 32;
        int scrollX = this.MARGIN > this.cellX ? 0 : this.MARGIN - this.cellX;
        int scrollY = this.MARGIN > this.cellY ? 0 : this.MARGIN - this.cellY;
        int mapX = this.cellX > RaceScene.backdrop.getWidth() - this.MARGIN ? -(RaceScene.backdrop.getWidth() - (this.MARGIN << 1)) : scrollX;
        int mapY = this.cellY > RaceScene.backdrop.getHeight() - this.MARGIN ? -(RaceScene.backdrop.getHeight() - (this.MARGIN << 1)) : scrollY;
        // Only the player's kart draws the backdrop; the markers are drawn for whichever kart this
        // method is called on.
        if (this.playerId == GameCanvas.playerSlot) {
            GameUtil.drawRegion(g, RaceScene.backdrop, 0, 148, -mapX, -mapY, 46, 47, 0);
        }

        int dotX = this.MARGIN > this.cellX ? this.cellX : this.MARGIN;
        int dotY = this.MARGIN > this.cellY ? this.cellY : this.MARGIN;
        int markerX = this.cellX > RaceScene.backdrop.getWidth() - this.MARGIN ? this.cellX - RaceScene.backdrop.getWidth() + (this.MARGIN << 1) : dotX;
        int markerY = this.cellY > RaceScene.backdrop.getHeight() - this.MARGIN ? this.cellY - RaceScene.backdrop.getHeight() + (this.MARGIN << 1) : dotY;

        for (int i = 0; i < RaceScene.racers.size(); ++i) {
            Stage other = (Stage) RaceScene.racers.elementAt(i);
            if (other.playerId != GameCanvas.playerSlot) {
                other.cellX = (other.posX >> 8) / 32;
                other.cellY = (other.posY >> 8) / 32;
                // Other karts are placed by their cell offset from this kart's marker. Those past
                // the right edge or outside the top and bottom of the window are skipped.
                if (markerX + 0 + (other.cellX - this.cellX) < 46 && markerY + (other.cellY - this.cellY) < 46 && markerY + (other.cellY - this.cellY) > 0) {
                    GameUtil.drawRegion(g, KartMenu.coinImage, markerX + 0 + (other.cellX - this.cellX), markerY + 161 + (other.cellY - this.cellY) - 13, 12, 0, 4, 4, 3);
                }
            }
        }

        GameUtil.drawRegion(g, KartMenu.coinImage, markerX + 0, markerY + 161 - 13, 20, 0, 4, 4, 3);
    }

    /**
     * When the current lap is faster, stores it as the best single lap for this variant and level:
     * [0] car, [1] time, [2] to [6] the nonzero equipped ids. It also sets KartMenu.lapDone[0].
     * Separately, a lap under the target time raises RaceScene.lapCounter.
     */
    private static void recordLapTime() {
        if (KartMenu.lapTimes[KartMenu.lapIndex] < RaceScene.timeRecords[RaceScene.variant][KartMenu.currentLevel][1]) {
            RaceScene.timeRecords[RaceScene.variant][KartMenu.currentLevel][0] = KartMenu.carIndex;
            RaceScene.timeRecords[RaceScene.variant][KartMenu.currentLevel][1] = (int) KartMenu.lapTimes[KartMenu.lapIndex];
            for (int j = 2; j < 7; j++) {
                if (KartMenu.equippedIds[j - 2] != 0) {
                    RaceScene.timeRecords[RaceScene.variant][KartMenu.currentLevel][j] = KartMenu.equippedIds[j - 2];
                }
            }

            KartMenu.lapDone[0] = true;
        }

        System.err.println("Menu.dan[" + KartMenu.lapIndex + "]=" + KartMenu.lapTimes[KartMenu.lapIndex]);
        System.err.println("Scene.chjiben[Scene.speedLv][Menu.currentLevel][0]*1000=" + GameConstants.trackCoordinates[RaceScene.variant][KartMenu.currentLevel][0] * 1000);

        if (KartMenu.lapTimes[KartMenu.lapIndex] < GameConstants.trackCoordinates[RaceScene.variant][KartMenu.currentLevel][0] * 1000) {
            ++RaceScene.lapCounter;
        }
    }

    /**
     * Seeds missing records with the target times, times 1000: trackCoordinates [0] for a lap and
     * [1] for the race. It then records the newly finished lap once. After the third lap, the
     * three-lap total is compared with record slot 8 and stored in slots 7 to 13 in the same
     * layout.
     */
    private void checkBestTimes() {
        if (RaceScene.timeRecords[RaceScene.variant][KartMenu.currentLevel][1] == 0) {
            RaceScene.timeRecords[RaceScene.variant][KartMenu.currentLevel][1] = GameConstants.trackCoordinates[RaceScene.variant][KartMenu.currentLevel][0] * 1000;
        }

        if (RaceScene.timeRecords[RaceScene.variant][KartMenu.currentLevel][8] == 0) {
            RaceScene.timeRecords[RaceScene.variant][KartMenu.currentLevel][8] = GameConstants.trackCoordinates[RaceScene.variant][KartMenu.currentLevel][1] * 1000;
        }

        // Lap times are split out of bestTime as in onLap. The third lap does not restart
        // lapFlashTimer.
        if (this.lap > this.lapsRecorded) {
            ++this.lapsRecorded;
            System.err.println("-------------------------------------------------------------------------");
            if (KartMenu.lapIndex == 0) {
                KartMenu.lapTimes[KartMenu.lapIndex] = KartMenu.bestTime;
                KartMenu.lapFlashTimer = 2 * TICKS_PER_SECOND;
                recordLapTime();
            } else if (KartMenu.lapIndex == 1) {
                KartMenu.lapTimes[KartMenu.lapIndex] = KartMenu.bestTime - KartMenu.lapTimes[0];
                KartMenu.lapFlashTimer = 2 * TICKS_PER_SECOND;
                recordLapTime();
            } else if (KartMenu.lapIndex == 2) {
                KartMenu.lapTimes[KartMenu.lapIndex] = KartMenu.bestTime - KartMenu.lapTimes[0] - KartMenu.lapTimes[1];
                KartMenu.lapTimes[3] = KartMenu.lapTimes[0] + KartMenu.lapTimes[1] + KartMenu.lapTimes[2];
                recordLapTime();
                if (KartMenu.lapTimes[0] + KartMenu.lapTimes[1] + KartMenu.lapTimes[2] < RaceScene.timeRecords[RaceScene.variant][KartMenu.currentLevel][8] && KartMenu.lapTimes[2] != 0L) {
                    RaceScene.timeRecords[RaceScene.variant][KartMenu.currentLevel][7] = KartMenu.carIndex;
                    RaceScene.timeRecords[RaceScene.variant][KartMenu.currentLevel][8] = (int) (KartMenu.lapTimes[0] + KartMenu.lapTimes[1] + KartMenu.lapTimes[2]);

                    for (int i = 9; i < 14; i++) {
                        if (KartMenu.equippedIds[i - 9] != 0) {
                            RaceScene.timeRecords[RaceScene.variant][KartMenu.currentLevel][i] = KartMenu.equippedIds[i - 9];
                        }
                    }

                    KartMenu.lapDone[1] = true;
                }
            }
        }
    }

    /**
     * Adds each kart's POINTS for its row and copies the totals by slot into scores and
     * RaceScene.racerTimers. It then sorts and reads placing back by slot. Karts in rows 0 and 1
     * this race gain 10 and 8.
     */
    public final void updateScores() {
        for (int i = 0; i < RaceScene.racers.size(); ++i) {
            Stage kart = (Stage) RaceScene.racers.elementAt(i);
            kart.score += POINTS[kart.row];
            this.scores[kart.slot] = kart.score;
            RaceScene.racerTimers[kart.slot] = kart.score;
        }

        // placing is read back from scores after GameUtil.sortValues has ranked its first six
        // entries.
        GameUtil.sortValues(this.scores, 6);

        for (int i = 0; i < RaceScene.racers.size(); ++i) {
            Stage kart = (Stage) RaceScene.racers.elementAt(i);
            kart.placing = this.scores[kart.slot];
        }
    }

    /**
     * Brakes the kart. In mode 1 it then checks the row against a target from RaceScene.gearOrder
     * for the car's unlock level, indexed differently for raceMode 0 and 1. A row better than the
     * target sets the award amounts and story phase 2; any other row gives phase 3.
     */
    private void finishRace() {
        this.useBrake();

        if (KartMenu.gameMode == 1) {
            if (KartMenu.raceMode == 0 && this.row < RaceScene.gearOrder[KartMenu.unlockedLevels[KartMenu.carIndex][1]] || KartMenu.raceMode == 1 && this.row < RaceScene.gearOrder[KartMenu.unlockedLevels[KartMenu.carIndex][1] * 3 + 2]) {
                // The star bonus works out to starCount * trackLaps and the box bonus to 3 *
                // boxCount * trackLaps. For example, 5 stars and 2 boxes with trackLaps 3 give 15
                // and 18.
                KartMenu.starBonus = KartMenu.starCount * 6 * RaceScene.trackLaps[RaceScene.variant] / 6;
                KartMenu.boxBonus = KartMenu.boxCount * 18 * RaceScene.trackLaps[RaceScene.variant] / 6;
                KartMenu.placeBonus = KartMenu.placeBonusTable[this.row];
                placeAward = KartMenu.placeBonus;
                starAward = KartMenu.starBonus;
                boxAward = KartMenu.boxBonus;
                coinsBefore = KartMenu.coins;
                RaceScene.storyPhase = 2;
                return;
            }

            RaceScene.storyPhase = 3;
        }
    }

    /**
     * Releases the kart's own sprite, its icons, its effect parts and the parts of every held and
     * attached item, then drops all references. After this the kart can't be updated or painted.
     */
    public final void dispose() {
        this.release();
        int i;
        if (this.lights != null) {
            for (i = 0; i < this.lights.length; ++i) {
                if (this.lights[i] != null) {
                    this.lights[i].release();
                }
                this.lights[i] = null;
            }
            this.lights = null;
        }

        if (this.parts != null) {
            for (i = 0; i < this.parts.length; ++i) {
                if (this.parts[i] != null) {
                    this.parts[i].release();
                }
                this.parts[i] = null;
            }
            this.parts = null;
        }
        this.roadPoint = null;
        this.roadIdx = null;
        this.nodeIdx = null;
        this.stats = null;
        if (this.pathNodes != null) {
            for (i = 0; i < this.pathNodes.length; ++i) {
                this.pathNodes[i] = null;
            }
            this.pathNodes = null;
        }
        this.cellGrid = null;
        this.nameTable = null;
        this.titleTable = null;
        this.scores = null;
        for (i = 0; i < this.pending.size(); ++i) {
            game.Actor item = (game.Actor) this.pending.elementAt(i);
            item.releaseParts();
        }
        pending.removeAllElements();
        this.pending = null;

        for (i = 0; i < this.attachments.size(); ++i) {
            game.Actor item = (game.Actor) this.attachments.elementAt(i);
            item.releaseParts();
        }
        this.attachments.removeAllElements();
        this.attachments = null;
    }

    static {
        // Boost timers in updates: BOOST_SHORT is 4 * TICKS_PER_SECOND and BOOST_LONG is 5 * TICKS_PER_SECOND.
        BOOST_SHORT = 4 * TICKS_PER_SECOND;
        // Static initializers run in textual order, and TICKS_PER_SECOND is declared above this
        // block, so its value is already set here.
        BOOST_LONG = 5 * TICKS_PER_SECOND;
        popupOffset = 0;
        popupNameIdx = 0;
        popupTitleIdx = 0;
        popupText = null;
        // Row 0 earns 10 points and row 5 earns 3.
        POINTS = new byte[]{10, 8, 7, 5, 4, 3};
    }
}
