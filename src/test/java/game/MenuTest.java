/*
 * Plays the menus by key presses and screen taps on one shared game, checking KartMenu.state codes
 * (0 sound question, 6 main menu, 7 mode menu) and MessageDialog's visibility and mode after each
 * step. Private menu fields are read by reflection through GameDriver.menu. Each test begins with
 * onMainMenu, which waits for the menu to settle and then presses down to the wanted entry, so no
 * test depends on where the last one left the cursor.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import game.map.Actor;

/**
 * The menu jobs a new player tries, from the sound question to leaving the game, through the real
 * KartMenu and GameCanvas's keys. One game per JVM: the sound question is answered by the first
 * test (a_), the game is left by the last (z_); every other test starts and ends on the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameDriver {

    @BeforeClass
    public static void launch() throws InterruptedException {
        startGame();
    }

    /** A private menu field, read (from the KartMenu object for instance fields). */
    static int entry() throws Exception {
        // The main-menu cursor lives in the field shopPage; the cast unboxes it, so the field must
        // come back as an Integer.
        return (Integer) menu("shopPage");
    }

    /** Waits until the main menu is shown and takes keys, with the cursor on the given entry. */
    static void onMainMenu(int target) throws Exception {
        waitForState(6, 5000);
        waitFor("the main menu", new Condition() {
            public boolean holds() {
                try {
                    // Stage 1 together with a finished helpSprite marks the main menu as done
                    // animating, so presses are not sent while it still ignores them.
                    return (Integer) menu("stage") == 1 && ((Actor) menu("helpSprite")).isFinished();
                } catch (Exception e) {
                    // holds cannot throw checked exceptions, so reflection failures become
                    // assertion errors.
                    throw new AssertionError(e);
                }
            }
        }, 20000);
        moveTo("shopPage", target);
    }

    /** Presses down until the menu cursor kept in the given field is on the target entry. */
    static void moveTo(String cursor, int target) throws Exception {
        // Six entries wrap, so at most five downs reach any target; equals compares the boxed
        // field with the boxed target.
        for (int i = 0; i < 6 && !menu(cursor).equals(target); i++) {
            press(DOWN);
        }
        assertEquals(target, menu(cursor));
    }

    @Test
    public void a_soundQuestionYesThenTitleAndLoadingRunIntoMainMenu() throws Exception {
        waitForState(0, 10000);
        assertEquals(0, KartMenu.volumeLevel);
        waitFor("the sound question", new Condition() {
            public boolean holds() {
                try {
                    Actor prompt = (Actor) menu("soundPrompt");
                    return prompt != null && prompt.isFinished();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }, 30000);
        press(SOFT_LEFT);
        assertEquals(6, KartMenu.state);
        assertEquals("yes turns sound on at volume 3", 3, KartMenu.volumeLevel);
        assertNotNull("a loading tip is picked", KartMenu.messages);
        onMainMenu(0);
    }

    @Test
    public void b_arrowsAndDigitsMoveThroughAllSixEntriesAndModeMenuGoesBack() throws Exception {
        onMainMenu(0);
        for (int i = 1; i <= 6; i++) {
            press(DOWN);
            // i % 6 expects the sixth press to wrap from entry 5 back to 0.
            assertEquals(i % 6, entry());
        }
        press(UP);
        assertEquals("up wraps to the last entry", 5, entry());
        // Digit keys move the cursor too: from 5, '8' goes down to 0, and from 0 two presses of
        // '2' go up through 5 to 4.
        press('8');
        assertEquals(0, entry());
        press('2');
        press('2');
        assertEquals(4, entry());
        onMainMenu(0);
        press(FIRE);
        assertEquals("start opens the game-mode menu", 7, KartMenu.state);
        press('8');
        press(DOWN);
        assertEquals(2, menu("modeMenuIndex"));
        press(SOFT_RIGHT);
        assertEquals(6, KartMenu.state);
    }

    @Test
    public void c_optionsChangeTheVolumeWhichIsSavedAndKeptOnRestart() throws Exception {
        onMainMenu(3);
        press(FIRE);
        assertEquals(1, KartMenu.state);
        int volume = KartMenu.volumeLevel;
        // After a_ the volume is 3, so right and '6' raise it to 5 and left lowers it to 4.
        press(RIGHT);
        press('6');
        assertEquals(volume + 2, KartMenu.volumeLevel);
        press(LEFT);
        assertEquals(volume + 1, KartMenu.volumeLevel);
        press(SOFT_LEFT);
        assertEquals("back to the main menu", 6, KartMenu.state);
        // Clearing the field first proves loadState reads the volume from the saved record, not
        // from memory.
        KartMenu.volumeLevel = 0;
        KartMenu.loadState();
        assertEquals("the saved volume is read back", volume + 1, KartMenu.volumeLevel);
    }

    @Test
    public void d_helpTurnsEveryPage() throws Exception {
        onMainMenu(2);
        press(FIRE);
        assertEquals(4, KartMenu.state);
        Actor pages = (Actor) menu("mainSprite");
        for (int page = 1; page <= 9; page++) {
            // Right and '6' alternate as next-page keys; the frame stops at 8, so the ninth press
            // leaves it there.
            press(page % 2 == 0 ? RIGHT : '6');
            assertEquals(Math.min(page, 8), pages.frame);
        }
        press(LEFT);
        assertEquals(7, pages.frame);
        press(FIRE);
        assertEquals(6, KartMenu.state);
    }

    @Test
    public void e_aboutScrollsToItsLastLineAndBack() throws Exception {
        onMainMenu(4);
        press(FIRE);
        assertEquals(5, KartMenu.state);
        hold(DOWN, 3000);
        // The scroll stops at the line count minus 10; e.g. 25 lines end with aboutScroll at 15.
        int last = ((String[]) menu("aboutLines")).length - 10;
        assertEquals("it stops with the last line at the bottom", last, menu("aboutScroll"));
        hold(UP, 3000);
        assertEquals(0, menu("aboutScroll"));
        press(SOFT_LEFT);
        assertEquals(6, KartMenu.state);
    }

    @Test
    public void f_goOnlineAnsweredNoStaysInTheGame() throws Exception {
        onMainMenu(1);
        press(FIRE);
        assertTrue(MessageDialog.visible);
        assertEquals(5, MessageDialog.mode);
        // While the dialog is shown it takes the key, so the cursor stays on entry 1.
        press(DOWN);
        assertEquals("the menu waits for the answer", 1, entry());
        press(SOFT_RIGHT);
        assertFalse(MessageDialog.visible);
        assertNotNull(MainMidlet.instance);
        press(DOWN);
        assertEquals(2, entry());
    }

    @Test
    public void g_gymAndItemShopWithNoCoinsShowTheNotice() throws Exception {
        onMainMenu(0);
        press(FIRE);
        moveTo("modeMenuIndex", 0);
        press(FIRE);
        assertEquals("gym", 3, KartMenu.state);
        press(FIRE);
        // Right in the gym with no coins raises the notice checked below.
        press(RIGHT);
        assertNoticeClosedWithOk();
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        waitForState(7, 5000);
        moveTo("modeMenuIndex", 1);
        press(FIRE);
        assertEquals("story character list", 14, KartMenu.state);
        press(FIRE);
        assertEquals("pre-race menu", 12, KartMenu.state);
        // Two downs and fire from the pre-race menu open the item shop; later, up and fire go back
        // to the character list.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals("item shop", 13, KartMenu.state);
        press(FIRE);
        assertNoticeClosedWithOk();
        press(SOFT_RIGHT);
        waitForState(12, 5000);
        press(UP);
        press(FIRE);
        waitForState(14, 5000);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        waitForState(6, 5000);
    }

    static void assertNoticeClosedWithOk() throws InterruptedException {
        // The notice is expected only because the player has no coins, and these tests earn none.
        assertEquals(0, KartMenu.coins);
        assertTrue("not enough coins", MessageDialog.visible);
        assertEquals(2, MessageDialog.mode);
        press(FIRE);
        assertFalse(MessageDialog.visible);
    }

    @Test
    public void h_tapsInTheLowerCornersActAsSoftKeys() throws Exception {
        onMainMenu(5);
        // On the 240x320 screen, (10, 310) is the lower-left corner; here it selects the exit
        // entry and opens its question (mode 0).
        tap(10, 310);
        assertEquals("left corner confirms", 0, MessageDialog.mode);
        tap(230, 310);
        assertFalse("right corner answers no", MessageDialog.visible);
        assertFalse(KartMenu.showAbout);
    }

    @Test
    public void i_afterHideAndShowOkContinuesTheGame() throws Exception {
        onMainMenu(0);
        // Hiding and showing the canvas raises a prompt that takes the next keys until it is
        // closed.
        canvas.hideNotify();
        canvas.showNotify();
        press(DOWN);
        assertEquals("the prompt takes the keys", 0, entry());
        press(FIRE);
        assertEquals("OK only closes the prompt", 6, KartMenu.state);
        press(DOWN);
        assertEquals(1, entry());
    }

    @Test
    public void z_exitAnsweredNoThenYesShowsClosingScreenAndSoftKeyExits() throws Exception {
        onMainMenu(5);
        // Fire on the exit entry asks the question; the right soft key answers no.
        press(FIRE);
        assertEquals(0, MessageDialog.mode);
        press(SOFT_RIGHT);
        assertFalse(MessageDialog.visible);
        assertEquals(6, KartMenu.state);
        press(FIRE);
        // Fire asks again and the left soft key answers yes, showing the closing screen; a further
        // right soft key exits the MIDlet.
        press(SOFT_LEFT);
        assertTrue("closing screen", KartMenu.showAbout);
        press(SOFT_RIGHT);
        assertNull("the MIDlet has exited", MainMidlet.instance);
    }
}
