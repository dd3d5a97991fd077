import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Level complete: the wingman shot down ends the level; the campaign saves
 * savedLevel and maxLevel and opens the next briefing, and after the fourth level the ending page
 * leads to the main menu.
 */
public class LevelEndTest {

    static final int PX = Bench.PX;

    @Test
    public void eachLevelSavesAndBriefsTheNextTheFourthEndsTheCampaign() throws Exception {
        GameLevel level = Phone.newGame();
        for (int n = 0; n < 4; n++) {
            assertEquals(n, level.levelIndex);
            finish(level);
            if (n == 3)
                break;
            Phone.waitForPage(n + 2);
            assertEquals(n + 1, record()[0]);
            assertEquals(n + 1, record()[1]);
            Phone.press(Phone.LEFT_SOFT);
            level = Phone.waitForLevel();
        }
        Phone.waitForPage(5);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForMenu(0);
        assertEquals("nothing left to continue", -1, record()[0]);
        assertEquals(4, record()[1]);
    }

    /**
     * Pauses, leaves the wingman one shot of health, stunned (as a tank starts) right ahead of the
     * player, and shoots it.
     */
    static void finish(final GameLevel level) {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu(5);
        level.wingman.health = level.player.shotPower;
        level.wingman.setPosition(level.player.x, level.player.y - 20 * PX, level.wingman.depth);
        level.wingman.stunTimer = 1000;
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForLevel();
        Phone.press(Phone.FIRE);
        Phone.waitFor("the level to finish", new Phone.Condition() {
            public boolean holds() {
                return level.finishing;
            }
        });
        assertEquals(0, level.wingman.health);
        assertFalse(SWGGApp.info);
    }

    /** The settings record: saved level, max level, difficulty, settings bits. */
    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("s", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }
}
