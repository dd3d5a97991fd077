/*
 * Drives level 0 until the view reaches the back map. It then checks that the two maps swap and
 * that map and sprite y values shift by one map height. It also checks that a sprite left below
 * the view returns to its pool. Two enemies placed before the swap mark the shift and the cleanup.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The two maps: when the view reaches the back map it becomes the front one, a free map comes
 * in behind, and everything moves down one map height while the view moves with it.
 */
public class MapTest {
    static final int PX = Bench.PX;

    @Test
    public void theMapsRotateUnderTheViewAndTheNewBackMapIsSpawnedFromItsBottom() {
        GameLevel level = Bench.level(0);
        Bench.ticks(level, 30, 0);
        Tank player = level.player;
        TileLayer front = level.frontMap, back = level.backMap;
        int height = front.height;
        // The first enemy stands 100 px above y = back.height, ahead of the player. The second
        // stands 200 px below it, behind the player.
        Enemy ahead = Bench.spawn(level, level.missilePool, 80 * PX, back.height - 100 * PX);
        Enemy behind = Bench.spawn(level, level.mortarPool, 80 * PX, back.height + 200 * PX);
        // The player is put 24 px below y = back.height, with the wingman 60 px ahead of it.
        player.setPosition(player.x, back.height + 24 * PX, 0);
        level.wingman.setPosition(player.x, player.y - 60 * PX, level.wingman.depth);
        Bench.tick(level, 100);
        int aheadY = ahead.y, aheadOnScreen = 0;
        // Each frame records where ahead is on screen (its y plus the level's y) until frontMap
        // changes.
        while (level.frontMap == front) {
            aheadOnScreen = ahead.y + level.y;
            Bench.tick(level, 100);
        }

        assertSame(back, level.frontMap);
        assertNotSame(front, level.backMap);
        assertNotSame(back, level.backMap);
        assertTrue("the old front map is free again", level.freeMaps.contains(front));
        assertEquals(0, level.backMap.y);
        assertEquals(height, level.frontMap.y);
        // The enemy moved down by exactly the map height; for example, y = aheadY becomes aheadY +
        // height.
        assertEquals(aheadY + height, ahead.y);
        // Its screen position changed by less than 4 px across the swap.
        assertTrue("the view moved with it", Math.abs(ahead.y + level.y - aheadOnScreen) < 4 * PX);
        assertEquals(level.frontMap.rows - 1, level.rowIndex);

        // Two more frames let the level send what is below the view back to its pool.
        Bench.ticks(level, 2, 100);
        assertTrue("what is left below the view returns to its pool", level.mortarPool.contains(behind));
        assertFalse(level.sprites.contains(behind));
    }
}
