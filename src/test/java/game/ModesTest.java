package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Every game mode played to its end by a new player, from the mode menu and back to it, through
 * GameCanvas's keys; the player's kart is driven round by GameDriver's autopilot (4 and 6). No
 * debug key is used. Every test starts and ends on the mode menu (state 7).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModesTest extends GameDriver {

    static final int MODE_MENU = 7, PRE_RACE = 12, TRACKS = 10, RACING = -1;

    @BeforeClass
    public static void launch() throws Exception {
        startGame();
        // Stage.TICKS_PER_SECOND and KartMenu's frame counts are fixed when the classes load: load them
        // at the normal frame rate, then play the same frames faster.
        assertEquals(12, Stage.TICKS_PER_SECOND);
        GameCanvas.frameDelay = 5;
        waitForState(0, 10000);
        pressUntil(SOFT_RIGHT, 6);
        pressUntil(FIRE, MODE_MENU);
    }

    /**
     * Presses the key until the menu reaches the state (menus ignore keys while they animate);
     * after each press it lets a closing animation run out, so no second press reaches the next
     * menu.
     */
    static void pressUntil(int key, int state) throws InterruptedException {
        for (int i = 0; i < 50 && KartMenu.state != state; i++) {
            press(key);
            for (int f = 0; f < 20 && KartMenu.state != state; f++) {
                frames(1);
            }
        }
        assertEquals(state, KartMenu.state);
    }

    static void pressUntil(int key, String what, Condition condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.holds(); i++) {
            press(key);
        }
        assertTrue(what, condition.holds());
    }

    /** Picks a mode-menu entry: 1 story, 2 cup, 3 time trial, 4 star challenge, 5 tutorial. */
    static void chooseMode(int entry) throws Exception {
        assertEquals(MODE_MENU, KartMenu.state);
        while ((Integer) menu("modeMenuIndex") != entry) {
            press(DOWN);
        }
        press(FIRE);
    }

    static void waitForCountdown() throws InterruptedException {
        waitFor("the start countdown", new Condition() {
            public boolean holds() {
                return KartMenu.timerVisible;
            }
        }, 30000);
    }

    /** Starts the race from the pre-race menu (not story) and waits for the countdown. */
    static Stage startRace() throws InterruptedException {
        pressUntil(FIRE, RACING);
        waitForCountdown();
        return RaceScene.playerRacer;
    }

    /**
     * Races to the finish as a player does, steering with the autopilot: to win it boosts and uses
     * items when it can, to lose it keeps braking.
     */
    static void race(boolean win) throws InterruptedException {
        long end = System.currentTimeMillis() + 120000;
        int held = -1;
        while (KartMenu.clearTimerActive) {
            assertTrue("timed out racing to the finish", System.currentTimeMillis() < end);
            Stage p = RaceScene.playerRacer;
            int key = !win ? (p.state != 8 ? DOWN : 0) : p.pending.size() > 0 ? FIRE
                    : p.state == 0 && p.energy >= 10 * Stage.TICKS_PER_SECOND ? UP : 0;
            // Every other frame at most, so the key is let go in between.
            if (held != 0 && key != 0) {
                canvas.keyPressed(key);
                held = 0;
            } else {
                held = steer(p, held);
            }
            Thread.sleep(GameCanvas.frameDelay);
        }
        canvas.keyReleased(held);
    }

    static Condition raceOver() {
        return new Condition() {
            public boolean holds() {
                return !KartMenu.clearTimerActive;
            }
        };
    }

    /** Waits for the tutorial prompt of the step to be fully shown. */
    static void prompt(final int step) throws InterruptedException {
        waitFor("tutorial prompt " + step, new Condition() {
            public boolean holds() {
                return KartMenu.tutorialStep == step && MessageDialog.visible && MessageDialog.mode == 4
                        && MessageDialog.fullyShown;
            }
        }, 20000);
        // fullyShown is only updated by the paints that grow the new prompt (four of them).
        frames(6);
        assertTrue(MessageDialog.fullyShown);
    }

    static Condition step(final int step) {
        return new Condition() {
            public boolean holds() {
                return KartMenu.tutorialStep == step;
            }
        };
    }

    @Test
    public void a_tutorialShowsAllTwelvePromptsAndReturnsToTheModeMenu() throws Exception {
        chooseMode(5);
        waitForCountdown();
        assertEquals(0, KartMenu.gameMode);
        int[] keys = {FIRE, LEFT, DOWN, FIRE, FIRE, FIRE, UP};
        for (int step = 0; step < 7; step++) {
            prompt(step);
            press(keys[step]);
            waitFor("tutorial step " + (step + 1), step(step + 1), 20000);
        }
        // Prompts 7 and 9 ask for a boost pad and an item bag: the kart may find them at once.
        driveUntil("a boost pad", step(8), 60000);
        prompt(8);
        press(FIRE);
        Stage p = RaceScene.playerRacer;
        driveUntil("an item bag", step(10), 60000);
        prompt(10);
        pressUntil(FIRE, "every item used", step(11));
        assertEquals(0, p.pending.size());
        prompt(11);
        press(FIRE);
        assertEquals("back to the mode menu", MODE_MENU, KartMenu.state);
        assertEquals(0, GameCanvas.currentState);
    }

    /** In a story race: skips the story text with the left soft key, then waits for the countdown. */
    static Stage skipStoryText() throws InterruptedException {
        pressUntil(SOFT_LEFT, "the story text skipped", new Condition() {
            public boolean holds() {
                return RaceScene.storyIntroDone;
            }
        });
        waitForCountdown();
        return RaceScene.playerRacer;
    }

    /** Races the story stage from the pre-race menu or story page until it is won (then raced again). */
    static void winStoryStage() throws InterruptedException {
        for (int tries = 1; ; tries++) {
            pressUntil(FIRE, RACING);
            skipStoryText();
            race(true);
            if (RaceScene.storyPhase == 2) {
                return;
            }
            assertTrue("a stage won in three tries", tries < 3);
            press(FIRE);
            pressUntil(FIRE, PRE_RACE);
        }
    }

    /** Three confirms on the award screen: count the coins up, count them in, go on. */
    static void countCoinsIn() throws InterruptedException {
        int coins = KartMenu.coins;
        int awards = KartMenu.starBonus + KartMenu.boxBonus + KartMenu.placeBonus;
        assertTrue("awards for a win", awards > 0);
        press(FIRE);
        assertTrue(KartMenu.awardsCounting);
        press(FIRE);
        assertEquals("the awards are counted into the coins", coins + awards, KartMenu.coins);
        press(FIRE);
    }

    @Test
    public void b_storyRaceWonCountsCoinsInAndOpensTheNextStageAndACharacterThenOneIsLost() throws Exception {
        chooseMode(1);
        assertEquals(14, KartMenu.state);
        pressUntil(FIRE, PRE_RACE);
        assertEquals("the first character", 0, KartMenu.carIndex);
        assertEquals("a new player starts at the first stage", 0, KartMenu.unlockedLevels[0][1]);
        press(FIRE);
        assertEquals("the story page", 17, KartMenu.state);
        winStoryStage();
        countCoinsIn();
        assertEquals(PRE_RACE, KartMenu.state);
        assertEquals("the next stage", 1, KartMenu.unlockedLevels[0][1]);

        // The second stage, won, ends with story text and a new character.
        assertEquals(0, KartMenu.unlockedLevels[2][0]);
        winStoryStage();
        countCoinsIn();
        assertEquals("story text after the race", 1, RaceScene.storyPhase);
        pressUntil(FIRE, PRE_RACE);
        assertEquals("a character unlocked", 1, KartMenu.unlockedLevels[2][0]);
        assertTrue("with a notice", MessageDialog.visible && MessageDialog.mode == 2);
        press(FIRE);
        assertFalse(MessageDialog.visible);
        assertEquals(2, KartMenu.unlockedLevels[0][1]);

        // The third stage, lost: the player keeps braking, in a kart whose speed stat is 0 for
        // this race, so that braked it is slower than every other kart, even one held to 70
        // percent ahead of it.
        short speed = KartMenu.levelStats[0][0];
        KartMenu.levelStats[0][0] = 0;
        pressUntil(FIRE, RACING);
        Stage p = skipStoryText();
        race(false);
        KartMenu.levelStats[0][0] = speed;
        assertTrue("behind the place asked for at the start", p.row >= RaceScene.gearOrder[2]);
        assertEquals("the race is lost", 3, RaceScene.storyPhase);
        press(FIRE);
        assertEquals("back to the story characters", 14, KartMenu.state);
        assertEquals("the stage is to be raced again", 2, KartMenu.unlockedLevels[0][1]);
        pressUntil(SOFT_RIGHT, MODE_MENU);
    }

    static Condition revealed() {
        return new Condition() {
            public boolean holds() {
                return KartMenu.revealTicks >= 200;
            }
        };
    }

    @Test
    public void c_cupOfFourRacesShowsTheStandingsBetweenThemAndKeepsTheMedalAfterARestart() throws Exception {
        chooseMode(2);
        pressUntil(FIRE, 2);
        pressUntil(FIRE, 9);
        pressUntil(FIRE, PRE_RACE);
        int speed = RaceScene.variant, cup = KartMenu.trackIndex;
        for (int race = 0; race < 4; race++) {
            assertEquals(race, KartMenu.stageCounter);
            startRace();
            assertEquals("the cup's track", GameConstants.pairLinks[cup][race], KartMenu.currentLevel);
            driveUntil("the finish", raceOver(), 120000);
            assertEquals("the race result", 0, RaceScene.cupPhase);
            waitFor("the race result", revealed(), 20000);
            press(FIRE);
            assertEquals("the standings", 1, RaceScene.cupPhase);
            waitFor("the standings", revealed(), 20000);
            press(FIRE);
            if (race < 3) {
                assertEquals("on to the next race", PRE_RACE, KartMenu.state);
                assertTrue(KartMenu.cupInProgress);
            }
        }
        assertEquals("the cup's awards", 2, RaceScene.cupPhase);
        int[] result = RaceScene.results[speed][cup].clone();
        assertTrue("a place", result[0] >= 1 && result[0] <= 6);
        assertTrue("a medal", result[1] >= 1);
        countCoinsIn();
        assertEquals("back to the cups", 9, KartMenu.state);

        RaceScene.results = new int[4][3][2];
        KartMenu.loadState();
        assertEquals("the place and medal are kept", result[0], RaceScene.results[speed][cup][0]);
        assertEquals(result[1], RaceScene.results[speed][cup][1]);
        pressUntil(SOFT_RIGHT, 2);
        pressUntil(SOFT_RIGHT, 8);
        pressUntil(SOFT_RIGHT, MODE_MENU);
    }

    @Test
    public void d_timeTrialOfThreeLapsGivesLapTimesARecordAndAGradeKeptAfterARestart() throws Exception {
        chooseMode(3);
        pressUntil(FIRE, 2);
        pressUntil(FIRE, TRACKS);
        pressUntil(FIRE, PRE_RACE);
        int speed = RaceScene.variant, track = KartMenu.currentLevel;
        final Stage p = startRace();
        assertEquals("alone on the track", 1, RaceScene.racers.size());
        driveUntil("the finish", raceOver(), 120000);
        assertEquals(4, p.lap);
        long best = Long.MAX_VALUE;
        for (int lap = 0; lap < 3; lap++) {
            assertTrue("lap time " + lap, KartMenu.lapTimes[lap] > 0);
            best = Math.min(best, KartMenu.lapTimes[lap]);
        }
        int[] record = RaceScene.timeRecords[speed][track];
        assertEquals("the best lap is the record", best, record[1]);
        assertEquals("the three laps are the record", KartMenu.lapTimes[0] + KartMenu.lapTimes[1] + KartMenu.lapTimes[2], record[8]);
        frames(2);
        assertTrue("a grade", record[14] >= 1);
        int[] kept = record.clone();
        press(FIRE);
        assertEquals("back to the tracks", TRACKS, KartMenu.state);

        RaceScene.timeRecords = new int[4][6][15];
        KartMenu.loadState();
        assertEquals("the record is kept", kept[1], RaceScene.timeRecords[speed][track][1]);
        assertEquals(kept[8], RaceScene.timeRecords[speed][track][8]);
        assertEquals(kept[14], RaceScene.timeRecords[speed][track][14]);
        pressUntil(SOFT_RIGHT, 2);
        pressUntil(SOFT_RIGHT, 8);
        pressUntil(SOFT_RIGHT, MODE_MENU);
    }

    static Condition result() {
        return new Condition() {
            public boolean holds() {
                return KartMenu.resultState != -1;
            }
        };
    }

    @Test
    public void e_starChallengeWonByCollectingTheStarsAndLostOnTime() throws Exception {
        chooseMode(4);
        assertEquals(TRACKS, KartMenu.state);
        pressUntil(FIRE, PRE_RACE);
        int track = KartMenu.currentLevel;
        final short[] goal = GameConstants.spawnPoints[track];
        assertEquals("the track's kart", goal[0], KartMenu.carIndex);
        startRace();
        driveUntil("the stars or the time", result(), 120000);
        assertEquals("won", 0, KartMenu.resultState);
        assertTrue(KartMenu.starCount >= goal[1]);
        assertTrue("time to hintEntry is the record", RaceScene.records[track][1] > 0);
        press(FIRE);
        assertEquals(TRACKS, KartMenu.state);

        // Lost: at the game's own frame rate the player holds left (circling into the walls)
        // until the time is up.
        pressUntil(FIRE, PRE_RACE);
        startRace();
        long fast = GameCanvas.frameDelay;
        GameCanvas.frameDelay = 80;
        waitFor("the time to run out", new Condition() {
            public boolean holds() {
                canvas.keyPressed(LEFT);
                return result().holds();
            }
        }, goal[2] * 1000 + 20000);
        canvas.keyReleased(LEFT);
        GameCanvas.frameDelay = fast;
        assertEquals("lost", 1, KartMenu.resultState);
        assertTrue(KartMenu.starCount < goal[1]);
        assertEquals(0, KartMenu.bestTime);
        press(FIRE);
        assertEquals(TRACKS, KartMenu.state);
        pressUntil(SOFT_RIGHT, MODE_MENU);
    }

    /** Moves the race pause menu's cursor to the entry (0 resume .. 4 quit) and selects it. */
    static void pauseEntry(int entry) throws Exception {
        while ((Integer) menu("cupCursor") != entry) {
            press(DOWN);
        }
        press(FIRE);
    }

    @Test
    public void f_raceIsPausedWithTheLeftSoftKeyForVolumeAndHelpThenResumedRestartedAndQuit() throws Exception {
        chooseMode(3);
        pressUntil(FIRE, 2);
        pressUntil(FIRE, TRACKS);
        pressUntil(FIRE, PRE_RACE);
        Stage p = startRace();
        frames(20);
        press(SOFT_LEFT);
        assertEquals("paused", 15, KartMenu.state);
        assertFalse(KartMenu.timerRunning);
        long clock = KartMenu.bestTime;
        int x = p.posX, y = p.posY;
        frames(10);
        assertEquals("the clock stops", clock, KartMenu.bestTime);
        assertTrue("the karts stop", p.posX == x && p.posY == y);

        pauseEntry(1);
        assertEquals("options", 1, KartMenu.state);
        int volume = KartMenu.volumeLevel;
        press(RIGHT);
        assertEquals("louder", volume + 1, KartMenu.volumeLevel);
        press(FIRE);
        assertEquals(15, KartMenu.state);
        pauseEntry(2);
        assertEquals("help", 4, KartMenu.state);
        press(RIGHT);
        press(FIRE);
        assertEquals(15, KartMenu.state);
        pauseEntry(0);
        assertEquals("resumed", RACING, KartMenu.state);
        assertTrue(KartMenu.timerRunning);
        frames(10);
        assertTrue("the karts go on", p.posX != x || p.posY != y);
        assertTrue("the clock goes on without the pause", KartMenu.bestTime > clock && KartMenu.pauseTotal > 0);
        press(SOFT_LEFT);
        tap(230, 310);
        assertEquals("a tap in the right corner resumes", RACING, KartMenu.state);
        assertEquals("as one key press", -1, GameCanvas.lastKey);

        press(SOFT_LEFT);
        pauseEntry(3);
        assertFalse("restarted", KartMenu.rankingDone);
        assertEquals(0, KartMenu.pauseTotal);
        assertTrue("a new race", startRace() != p);

        press(SOFT_LEFT);
        pauseEntry(4);
        assertTrue("quit?", MessageDialog.visible && MessageDialog.mode == 1);
        press(SOFT_RIGHT);
        assertFalse("no", MessageDialog.visible);
        assertEquals(15, KartMenu.state);
        press(FIRE);
        assertTrue(MessageDialog.visible && MessageDialog.mode == 1);
        press(SOFT_LEFT);
        assertEquals("yes: back to the tracks", TRACKS, KartMenu.state);
        assertEquals(0, GameCanvas.currentState);
        int frame = frameCount();
        frames(3);
        assertTrue("the game goes on", frameCount() > frame);
        pressUntil(SOFT_RIGHT, 2);
        pressUntil(SOFT_RIGHT, 8);
        pressUntil(SOFT_RIGHT, MODE_MENU);
    }

    /** The second character is the one the story opened in b, paid for with the coins won there. */
    @Test
    public void g_gymUpgradeOfTheSecondCharacterReachesThatCharactersKart() throws Exception {
        chooseMode(1);
        for (int i = 0; i < 8 && (Byte) menu("menuSelection") != 1; i++) {
            press(DOWN);
        }
        pressUntil(FIRE, PRE_RACE);
        assertEquals("the character unlocked in the story", 1, KartMenu.carIndex);
        press(DOWN);
        pressUntil(FIRE, 3);
        int coins = KartMenu.coins;
        press(FIRE);
        press(DOWN);
        // Held, right goes on adding steps in the gym: a tap within one frame adds one.
        canvas.keyPressed(RIGHT);
        canvas.keyReleased(RIGHT);
        frames(2);
        press(FIRE);
        assertEquals("one step on stat 1 costs 10 x 5", coins - 50, KartMenu.coins);
        short[] upgraded = {35, 10, 30, 55};
        assertArrayEquals(upgraded, KartMenu.levelStats[1]);
        pressUntil(SOFT_RIGHT, PRE_RACE);
        pressUntil(FIRE, RACING);
        Stage p = skipStoryText();
        assertArrayEquals("the kart has the upgraded row", upgraded, (short[]) racer(p, "stats"));
        press(SOFT_LEFT);
        pauseEntry(4);
        press(SOFT_LEFT);
        pressUntil(SOFT_RIGHT, MODE_MENU);
    }

    /** Two items bought in the item shop with the coins won in b, and the second sold back. */
    @Test
    public void h_itemSoldInTheShopStaysSoldAfterARestart() throws Exception {
        chooseMode(1);
        pressUntil(FIRE, PRE_RACE);
        press(DOWN);
        press(DOWN);
        pressUntil(FIRE, 13);
        int coins = KartMenu.coins;
        press(FIRE);
        press(FIRE);
        assertEquals("two items at 500", coins - 1000, KartMenu.coins);
        press(RIGHT);
        press(FIRE);
        assertEquals("one sold back for half", coins - 750, KartMenu.coins);
        KartMenu.loadState();
        int kept = 0;
        for (int i = 0; i < KartMenu.equippedIds.length; i++) {
            kept += KartMenu.equippedIds[i] != 0 ? 1 : 0;
        }
        assertEquals("only the item kept comes back", 1, kept);
        pressUntil(SOFT_RIGHT, PRE_RACE);
        pressUntil(SOFT_RIGHT, 14);
        pressUntil(SOFT_RIGHT, MODE_MENU);
    }
}
