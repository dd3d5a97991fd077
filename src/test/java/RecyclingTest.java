/*
 * Checks that effects and enemies are recycled. Sparks and blasts play, then return to
 * removedSprites rewound. A destroyed gunner goes back to missilePool. A downed host goes back to
 * bombPool after its timer. When every shot is already taken, a gunner only sets a retry delay and
 * the tank launches no shell.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The pools: sparks and blasts play once and wait in removedSprites again, rewound; destroyed
 * enemies and downed hosts go back to their pools.
 */
public class RecyclingTest {
    static final int PX = Bench.PX;

    @Test
    public void effectsPlayOnceAndWaitAgainEnemiesReturnToTheirPools() {
        GameLevel level = Bench.level(0);
        Tank player = level.player;
        // Thirty idle ticks in, removedSprites holds the full stock: 10 sparks (flag 0x10000) and
        // 5 blasts (flag 0x40000000).
        Bench.ticks(level, 30, 0);
        int sparks = Bench.count(level.removedSprites, 0x10000);
        int blasts = Bench.count(level.removedSprites, 0x40000000);
        assertEquals(10, sparks);
        assertEquals(5, blasts);

        // A hit on the wingman draws exactly one spark. Four ticks later it has left the sprites
        // and the stock is whole again.
        Bench.shootWingman(level, 100);
        assertEquals(1, Bench.count(level.sprites, 0x10000));
        Bench.ticks(level, 4, 100);
        assertEquals(0, Bench.count(level.sprites, 0x10000));
        assertEquals(sparks, Bench.count(level.removedSprites, 0x10000));
        assertRewound(level, 0x10000);

        Bench.ticks(level, 2, 100);
        Enemy gunner = Bench.spawn(level, level.missilePool, player.x, player.y - 20 * PX);
        player.fire();
        Bench.tick(level, 0);
        assertEquals(1, Bench.count(level.sprites, 0x40000000));
        Bench.ticks(level, 4, 100);
        assertEquals(blasts, Bench.count(level.removedSprites, 0x40000000));
        assertRewound(level, 0x40000000);
        assertTrue(level.missilePool.contains(gunner));

        Bench.ticks(level, 2, 100);
        // With the tank stopped, the host is spawned 20 pixels ahead and shot at once.
        player.speed = 0;
        Enemy host = Bench.spawn(level, level.bombPool, player.x, player.y - 20 * PX);
        player.fire();
        Bench.tick(level, 0);
        // Frame 2 marks the host as downed. Six ticks later its resetTimer reads 3000, and 32 more
        // ticks take it off the level and into bombPool.
        assertEquals("downed", 2, host.frameIndex);
        Bench.ticks(level, 6, 100);
        assertEquals(3000, host.resetTimer);
        Bench.ticks(level, 32, 100);
        assertFalse(level.sprites.contains(host));
        assertTrue(level.bombPool.contains(host));
    }

    @Test
    public void withEveryShotInFlightAGunnerWaitsAndTriesAgainAndTheTankLaunchesNoShell() {
        GameLevel level = Bench.level(0);
        Tank player = level.player;
        Enemy gunner = Bench.spawn(level, level.missilePool, player.x, player.y - 40 * PX);
        Bench.tick(level, 0);
        // Drains every sprite carrying the sign bit (Integer.MIN_VALUE) until takeSpriteWithFlag
        // returns null. Ten come out, so no shot is left for either side.
        int shots = 0;
        while (GameLevel.takeSpriteWithFlag(level, Integer.MIN_VALUE) != null)
            shots++;
        assertEquals(10, shots);
        int sprites = level.sprites.size();
        gunner.attackCooldown = gunner.recoverCooldown = 0;
        gunner.fireProjectile();
        assertEquals(sprites, level.sprites.size());
        // With no shot to take, fireProjectile adds no sprite and sets a 750 retry delay instead.
        assertEquals("the retry delay", 750, gunner.attackCooldown);
        int energy = player.energy;
        player.launchShell();
        assertEquals(null, player.activeShell);
        assertEquals(energy, player.energy);
        assertEquals("the gun stays", 2, player.mainShot.flags & 2);
    }

    /**
     * Every sprite waiting in removedSprites that carries the given flag must be back at loop 0
     * with flag bit 1 clear.
     */
    static void assertRewound(GameLevel level, int flag) {
        for (int i = 0; i < level.removedSprites.size(); i++) {
            Layer sprite = (Layer) level.removedSprites.elementAt(i);
            if ((sprite.flags & flag) != 0) {
                assertEquals(0, sprite.loopIndex);
                assertEquals(0, sprite.flags & 1);
            }
        }
    }
}
