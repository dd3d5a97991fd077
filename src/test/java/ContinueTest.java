/*
 * Finishes the first level with the phone's keys, then returns to it through Continue and through
 * the level select. Continue starts level index 1 with inLevelMode set. The select starts index 0
 * with inLevelMode cleared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Continue (102) resumes the saved level; the level select (menu 2) lists only unlocked levels. */
public class ContinueTest {

    @Test
    public void continueResumesTheSavedLevelLevelSelectOffersTheUnlockedOnes() {
        LevelEndTest.finish(Phone.newGame());
        Phone.waitForPage(2);
        // Back from the next briefing page leads to menu 1, where Continue (102) is offered.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu(1);
        Phone.choose(102);
        Phone.waitForPage(2);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(1, Phone.waitForLevel().levelIndex);
        assertTrue(SWGGApp.instance.inLevelMode);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu(5);
        Phone.choose(501);
        Phone.waitForMenu(0);
        Phone.choose(2);
        Phone.waitForMenu(2);
        SlidePuzzleScreen levels = (SlidePuzzleScreen) SWGGApp.instance.screenStack.lastElement();
        // After one finished level, maxLevel is saved as 1, so the list has a single entry.
        assertEquals("only level 1 is unlocked", 1, levels.entries.size());
        Phone.press(Phone.FIRE);
        Phone.waitForPage(1);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, Phone.waitForLevel().levelIndex);
        assertFalse(SWGGApp.instance.inLevelMode);
    }
}
