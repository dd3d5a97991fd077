/*
 * Starts a new game on the phone and pauses it in two ways: with the right soft key and by hiding
 * the canvas. While paused, the player's y stays put. Resume brings back the pause label and lets
 * the tank drive on. Quit (501) leaves only the main menu on the stack.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Pause: the right soft key, or the canvas being hidden, opens menu 5 over the level. */
public class PauseTest {

    @Test
    public void rightSoftKeyOrHidingPausesResumeReturnsQuitLeaves() {
        final GameLevel level = Phone.newGame();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu(5);
        assertFalse("no pause label on the pause menu", SWGGApp.info);
        int y = level.player.y;
        Phone.sleep(500);
        assertEquals("the level stands still under the pause menu", y, level.player.y);

        Phone.press(Phone.RIGHT_SOFT);
        assertSame(level, Phone.waitForLevel());
        assertTrue(SWGGApp.info);
        // The tank drives up the level, so its y falls once the level runs again.
        final int paused = level.player.y;
        Phone.waitFor("the player to drive on", new Phone.Condition() {
            public boolean holds() {
                return level.player.y < paused;
            }
        });

        // Hiding the canvas opens menu 5 just as the right soft key does.
        SWGGApp.instance.canvas.hideNotify();
        Phone.waitForMenu(5);
        // The level stays at the bottom of the stack under the pause menu.
        assertSame(level, SWGGApp.instance.screenStack.elementAt(0));
        Phone.choose(501);
        Phone.waitForMenu(0);
        assertEquals(1, SWGGApp.instance.screenStack.size());
    }
}
