package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import game.map.MapView;

/**
 * A cup race as a new player drives it, through GameCanvas's keys: the player steers, brakes,
 * boosts and drives round (GameDriver.steer presses 4 and 6), the other karts go round, laps
 * count and the race ends with the places. The second test drives the next race of the cup.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest extends GameDriver {

    @BeforeClass
    public static void launch() throws Exception {
        startGame();
        // Frames count in ticks of Stage.TICKS_PER_SECOND, fixed when Stage loads: load it at the normal
        // frame rate, then play the same frames faster.
        assertEquals(12, Stage.TICKS_PER_SECOND);
        GameCanvas.frameDelay = 30;
        waitForState(0, 10000);
        pressUntil(SOFT_RIGHT, 6);
        pressUntil(FIRE, 7);
        while ((Integer) menu("modeMenuIndex") != 2) {
            press(DOWN);
        }
        pressUntil(FIRE, 8);
        pressUntil(FIRE, 2);
        pressUntil(FIRE, 9);
        pressUntil(FIRE, 12);
    }

    /** Presses the key until the menu reaches the state (menus ignore keys while they animate). */
    static void pressUntil(int key, int state) throws InterruptedException {
        for (int i = 0; i < 100 && KartMenu.state != state; i++) {
            press(key);
        }
        assertEquals(state, KartMenu.state);
    }

    /** Starts the race from the pre-race menu and waits for the end of the countdown. */
    static Stage startRace() throws InterruptedException {
        pressUntil(FIRE, -1);
        waitFor("the countdown", new Condition() {
            public boolean holds() {
                return KartMenu.timerVisible;
            }
        }, 60000);
        return RaceScene.playerRacer;
    }

    /**
     * Holds a key for eight frames and returns the turn in frames of 15 degrees, read while the
     * key is still held (once it is released, a wall or kart in the way turns the kart away).
     */
    static int turn(Stage p, int key) throws InterruptedException {
        int frame = p.frame;
        canvas.keyPressed(key);
        Thread.sleep(8 * GameCanvas.frameDelay);
        int turn = (p.frame - frame + 36) % 24 - 12;
        canvas.keyReleased(key);
        Thread.sleep(2 * GameCanvas.frameDelay);
        return turn;
    }

    @Test
    public void a_playerSteersBrakesBoostsAndDrivesThreeLapsWithTheOthersAndTheCupShowsThePlaces() throws Exception {
        final Stage p = startRace();
        assertEquals(6, RaceScene.racers.size());

        press(UP);
        assertNotEquals("no boost with an empty energy bar", 1, p.state);
        assertTrue("4 turns left", turn(p, '4') < 0);
        assertTrue("right turns right", turn(p, RIGHT) > 0);
        assertTrue("left turns left", turn(p, LEFT) < 0);
        assertTrue("6 turns right", turn(p, '6') > 0);
        press('8');
        waitFor("the brake", new Condition() {
            public boolean holds() {
                return p.state == 8;
            }
        }, 2000);
        waitFor("a full enough energy bar", new Condition() {
            public boolean holds() {
                return p.state == 0 && p.energy >= 10 * Stage.TICKS_PER_SECOND;
            }
        }, 30000);
        // Back from the brake, the player has its own top speed: a higher speed stat, a higher one.
        for (int i = 0; i < 6; i++) {
            Stage s = (Stage) RaceScene.racers.elementAt(i);
            int stat = ((short[]) racer(s, "stats"))[0] / 2 - ((short[]) racer(p, "stats"))[0] / 2;
            if (s.state == 0) {
                assertEquals("top speed against racer " + i, Integer.signum(stat),
                        Integer.signum((Integer) racer(s, "maxSpeed") - (Integer) racer(p, "maxSpeed")));
            }
        }
        canvas.keyPressed('2');
        waitFor("the boost and its streaks", new Condition() {
            public boolean holds() {
                return p.state == 1 && RaceScene.arrowPaths[p.slot][0] != 0;
            }
        }, 2000);
        canvas.keyReleased('2');
        // The boost's streaks are drawn before the minimap, which an opaque white backdrop shows.
        Image art = RaceScene.backdrop, screen = Image.createImage(240, 320);
        RaceScene.backdrop = Image.createImage(art.getWidth(), art.getHeight());
        GameCanvas.hud.render(screen.getGraphics());
        RaceScene.backdrop = art;
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 2, 150, 1, 1);
        assertEquals("the minimap after the streaks", 0xFFFFFFFF, pixel[0]);

        int stars = KartMenu.starCount;
        boolean gained = false, lost = false;
        int[] laps = new int[6];
        int held = -1, row = p.row;
        long end = System.currentTimeMillis() + 150000;
        while (KartMenu.clearTimerActive && System.currentTimeMillis() < end) {
            // Until a kart overtakes it, the player brakes every other frame: braked, it is slower
            // than any kart behind it, and a kart ahead of it runs at 70 percent.
            if (!lost && held != 0 && p.state == 0) {
                canvas.keyPressed('8');
                held = 0;
            } else {
                held = steer(p, held);
            }
            for (int i = 0; i < 6; i++) {
                Stage s = (Stage) RaceScene.racers.elementAt(i);
                byte tile = MapView.getTerrain(s.posX, s.posY);
                assertTrue("walls stop racer " + i + ", on tile " + tile, tile != 1 && tile != -1);
                laps[i] = Math.max(laps[i], s.lap);
            }
            gained |= p.row < row;
            lost |= p.row > row;
            row = p.row;
            Thread.sleep(GameCanvas.frameDelay);
        }
        canvas.keyReleased(held);
        assertEquals("the race ends after three laps", 4, p.lap);
        assertEquals("cup result screen", 0, RaceScene.cupPhase);
        assertTrue("the player picks up stars", KartMenu.starCount > stars);
        assertTrue("the player overtakes", gained);
        assertTrue("the player is overtaken", lost);
        for (int i = 0; i < 6; i++) {
            assertTrue("racer " + i + " goes round", laps[i] >= 3);
        }

        waitFor("the race result", new Condition() {
            public boolean holds() {
                return KartMenu.revealTicks >= 200;
            }
        }, 20000);
        press(FIRE);
        assertEquals("cup standings", 1, RaceScene.cupPhase);
        boolean[] places = new boolean[6];
        for (int i = 0; i < 6; i++) {
            Stage s = (Stage) RaceScene.racers.elementAt(i);
            places[s.placing] = true;
            assertEquals("points by place", new int[]{10, 8, 7, 5, 4, 3}[s.row], s.score);
        }
        for (int i = 0; i < 6; i++) {
            assertTrue("place " + i, places[i]);
        }
        waitFor("the standings", new Condition() {
            public boolean holds() {
                return KartMenu.revealTicks >= 200;
            }
        }, 20000);
        pressUntil(FIRE, 12);
        assertEquals("next race of the cup", 1, KartMenu.stageCounter);
    }

    @Test
    public void b_aWallStopsTheKartAndABagGivesAnItemThatKey5Uses() throws Exception {
        final Stage p = startRace();
        waitFor("the field to spread", new Condition() {
            public boolean holds() {
                for (int i = 0; i < 6; i++) {
                    Stage s = (Stage) RaceScene.racers.elementAt(i);
                    if (s != p && Math.abs(s.posX - p.posX) + Math.abs(s.posY - p.posY) < 96 << 8) {
                        return false;
                    }
                }
                return true;
            }
        }, 20000);
        // Held 4 turns the kart in a circle wider than the road, into a wall.
        canvas.keyPressed('4');
        boolean stopped = false;
        for (int i = 0; i < 100 && !stopped; i++) {
            int x = p.posX, y = p.posY;
            Thread.sleep(2 * GameCanvas.frameDelay);
            double heading = Math.toRadians(15 * p.frame);
            byte ahead = MapView.getTerrain(p.posX + (int) (4096 * Math.sin(heading)), p.posY - (int) (4096 * Math.cos(heading)));
            stopped = p.posX == x && p.posY == y && ahead == 1;
        }
        canvas.keyReleased('4');
        assertTrue("the kart stops at the wall", stopped);

        game.Actor bag = null;
        for (int i = 0; i < 100 && bag == null; i++) {
            Vector cell = RaceScene.cellBuckets[i / 10][i % 10];
            for (int k = 0; k < cell.size(); k++) {
                game.Actor item = (game.Actor) cell.elementAt(k);
                if (item.kind == 1 && item.visible) {
                    bag = item;
                }
            }
        }
        final int items = p.pending.size(), bags = KartMenu.boxCount;
        p.setPosition(bag.posX, bag.posY);
        waitFor("an item from the bag", new Condition() {
            public boolean holds() {
                return p.pending.size() > items;
            }
        }, 2000);
        assertFalse("the bag is taken", bag.visible);
        assertEquals(bags + 1, KartMenu.boxCount);
        game.Actor item = (game.Actor) p.pending.lastElement();
        for (int i = 0; i < 10 && p.pending.contains(item); i++) {
            press('5');
        }
        assertFalse("5 uses the items", p.pending.contains(item));
        assertEquals("used by the player", p, item.rightHand);
    }
}
