/*
 * Checks the health pickup. Placed near a tank at full health, it stays (flag bit 2 still set). At
 * 60 health it heals to 85, clears that bit and heals no more. Left alone, it ends up back in
 * pickupPool and out of the sprites.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The health pickup: +25 up to the maximum, taken once, and only by a tank that needs it. */
public class PickupTest {
    static final int PX = Bench.PX;

    @Test
    public void aPickupHealsAHurtTankOnceAndOtherwiseStaysTillItScrollsOut() {
        GameLevel level = Bench.level(0);
        Tank player = level.player;
        Layer pickup = Bench.pickup(level, player.x - 4 * PX, player.y - 4 * PX);
        Bench.tick(level, 0);
        assertEquals(100, player.health);
        assertTrue("a tank at full health leaves it", (pickup.flags & 2) != 0);

        player.health = 60;
        Bench.tick(level, 0);
        assertEquals(85, player.health);
        assertEquals("taken", 0, pickup.flags & 2);
        Bench.tick(level, 0);
        assertEquals("once", 85, player.health);

        // Up to 40 ticks with 100, ending early once the pickup is back in its pool.
        for (int i = 0; i < 40 && !level.pickupPool.contains(pickup); i++)
            Bench.tick(level, 100);
        assertTrue("left behind, it returns to its pool", level.pickupPool.contains(pickup));
        assertFalse(level.sprites.contains(pickup));
    }
}
