import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game (menu 1, entry 101): the intro page, the first briefing, then level 1. */
public class NewGameTest {

    @Test
    public void newGameLeadsThroughIntroAndBriefingIntoLevelOne() {
        GameLevel level = Phone.newGame(); // waits for the intro page, then the first briefing
        assertEquals(0, SWGGApp.instance.selectedLevel);
        assertEquals(0, level.levelIndex);
        assertEquals(1, SWGGApp.instance.screenStack.size());
        assertTrue("the pause label is shown", SWGGApp.info);
        // Both tanks stand on the level, the player below the wingman, both inside the view.
        int top = -level.y, bottom = top + level.viewHeight;
        assertTrue(level.player.y > level.wingman.y);
        assertTrue(level.player.y > top && level.player.y < bottom);
        assertTrue(level.wingman.y > top && level.wingman.y < bottom);
        // The HUD: the health bar's white frame and its green fill at the top right.
        assertEquals(0xffffff, Phone.pixel(76, 2));
        assertEquals(0x00a000, Phone.pixel(78, 3));
    }
}
