/*
 * Checks damage rules on levels driven directly through Bench. An enemy shot takes the player's
 * last 5 points. The wingman and a fleeing mortar do contact damage and push the player away. The
 * wingman's health decides when a level starts finishing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Damage and health: hits, the player's death, rams, and the wingman's end that ends the level. */
public class DamageTest {
    static final int PX = Bench.PX;

    @Test
    public void thePlayerDiesOnceOnItsLastPoints() {
        GameLevel level = Bench.level(0);
        Tank player = level.player;
        // Five points, so the single enemy shot brings health to 0.
        player.health = 5;
        Enemy gunner = Bench.spawn(level, level.missilePool, player.x, player.y - 40 * PX);
        Projectile shot = Bench.fire(level, gunner);
        // This runs up to 20 frames of 100 ms and stops as soon as the shot leaves the sprite list
        // on its hit.
        for (int i = 0; i < 20 && level.sprites.contains(shot); i++)
            Bench.tick(level, 100);
        assertEquals(0, player.health);
        assertEquals("the killed frame", 4, player.frameIndex);
        assertEquals("the turret bursts", 1, player.secondShot.frameIndex);
        assertFalse("the gun is gone", level.sprites.contains(player.mainShot));
        // One more frame; after it, dying is set and the pause label is off.
        Bench.tick(level, 100);
        assertTrue(level.dying);
        assertFalse(SWGGApp.info);

        // Dying, the tank neither drives nor fires, and further hits change nothing.
        int y = player.y;
        player.fire();
        // A second shot is laid straight onto the player to show that more hits change nothing.
        Bench.fire(level, gunner).setPosition(player.x, player.y, player.y);
        Bench.ticks(level, 3, 100);
        assertEquals(y, player.y);
        assertEquals(0, player.mainShot.frameIndex);
        assertEquals(0, player.health);
        assertEquals(4, player.frameIndex);
    }

    @Test
    public void rammingCostsFiveAndPushesTheTankAway() {
        GameLevel level = Bench.level(0);
        Tank player = level.player;
        // The player moves 160 px up and the wingman sits 8 px below it, so the two tanks overlap
        // on the next frame.
        player.setPosition(player.x, player.y - 160 * PX, 0);
        level.wingman.setPosition(player.x, player.y + 8 * PX, level.wingman.depth);
        Bench.tick(level, 0);
        // One ram costs 5 of the 100 points and starts the knockback timer.
        assertEquals("the wingman rams", 95, player.health);
        assertTrue(player.knockbackTimer > 0);

        // Five frames let the knockback run out before the wingman is moved 60 px ahead, out of
        // contact.
        Bench.ticks(level, 5, 100);
        level.wingman.setPosition(player.x, player.y - 60 * PX, level.wingman.depth);
        // The mortar overlaps the player, 3 px to the right and 6 px ahead.
        Enemy mortar = Bench.spawn(level, level.mortarPool, player.x + 3 * PX, player.y - 6 * PX);
        Bench.tick(level, 0);
        assertEquals("an advancing mortar does no harm", 95, player.health);
        mortar.fleeing = true;
        // Fleeing together with frame 3 is the state this test gives a ramming mortar.
        mortar.setFrame(3);
        Bench.tick(level, 0);
        assertEquals("a fleeing one rams", 90, player.health);
        // The mortar is to the right, so the push has a negative direction and x falls on the next
        // 100 ms frame.
        assertTrue("away from it", player.knockbackDir < 0 && player.knockbackTimer > 0);
        int x = player.x;
        Bench.tick(level, 100);
        assertTrue(player.x < x);
    }

    @Test
    public void theWingmanAtAFifthEndsTheLevelExceptTheLastOneWhichNeedsItDestroyed() {
        GameLevel level = Bench.level(0);
        // Starting from 25, the player's shot takes 5 and leaves 20. That starts finishing on the
        // first level, with a 3000 ms timer.
        Bench.shootWingman(level, 25);
        assertEquals(20, level.wingman.health);
        assertTrue(level.finishing);
        assertEquals(3000, level.timer);

        // Level index 3, the last one: at 20 the level is not finishing, and only 0 ends it.
        level = Bench.level(3);
        Bench.shootWingman(level, 25);
        assertEquals(20, level.wingman.health);
        assertFalse(level.finishing);
        Bench.ticks(level, 10, 100);
        // Ten frames later, a shot at health 5 brings the wingman to 0.
        Bench.shootWingman(level, 5);
        assertEquals(0, level.wingman.health);
        assertTrue(level.finishing);
    }
}
