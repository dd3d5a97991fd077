import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Death: a fall into a pit restarts the level in place; any other death ends in the game-over
 * menu 6, whose Retry (601) opens the level anew and whose Main menu (603) leaves.
 */
public class DeathTest {

    static final int PX = Bench.PX;

    @Test
    public void pitRestartsTheLevelOtherDeathsOfferRetryAndMainMenu() {
        final GameLevel level = Phone.newGame();
        driveIntoPit(level);
        Phone.waitFor("the fall", new Phone.Condition() {
            public boolean holds() {
                return level.dying;
            }
        });
        assertEquals(5, level.player.frameIndex);
        Phone.waitFor("the restart", new Phone.Condition() {
            public boolean holds() {
                return !level.dying;
            }
        });
        assertSame(level, Phone.level());
        assertEquals(level.player.maxHealth, level.player.health);
        assertTrue("back at the start", level.player.y > level.height - 24 * PX);
        assertTrue(SWGGApp.info);

        shotDown(level);
        Phone.choose(601);
        GameLevel retry = Phone.waitForLevel();
        assertNotSame(level, retry);
        assertEquals(0, retry.levelIndex);
        assertEquals(100, retry.player.health);
        assertTrue("the Pause label is back", SWGGApp.info);

        shotDown(retry);
        Phone.choose(603);
        Phone.waitForMenu(0);
    }

    /** Pauses, puts the player just below a pit of the back map and lets it drive on. */
    static void driveIntoPit(GameLevel level) {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu(5);
        TileLayer map = level.backMap;
        int cell = -1;
        for (int i = 0; i < map.terrainData.length && cell < 0; i++)
            if ((map.terrainData[i] & 0xff) == 135)
                cell = i;
        assertTrue("the map has a pit", cell >= 0);
        int col = cell % map.columns, row = cell / map.columns;
        level.player.setPosition((col * 16 + 8) * PX, map.y + ((row + 1) * 16 + 2) * PX, 0);
        Phone.press(Phone.RIGHT_SOFT);
    }

    /** Pauses, leaves the player one hit point and brings a ready gunner in above it; waits for menu 6. */
    static void shotDown(final GameLevel level) {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu(5);
        level.player.health = 1;
        Enemy gunner = Bench.spawn(level, level.missilePool, level.player.x, level.player.y - 40 * PX);
        gunner.attackCooldown = gunner.recoverCooldown = 0;
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the player's death", new Phone.Condition() {
            public boolean holds() {
                return level.dying;
            }
        });
        assertEquals(0, level.player.health);
        assertEquals("the killed frame", 4, level.player.frameIndex);
        assertFalse(SWGGApp.info);
        Phone.waitForMenu(6);
        assertEquals(1, SWGGApp.instance.screenStack.size());
    }
}
