/*
 * Builds collision cases on a level loaded by Bench and runs one frame at a time to see which
 * pairs hurt each other. The first test places an enemy shot, a pickup and the player's gun around
 * a gunner. The second turns an enemy shot with the player's firing shot and then follows it onto
 * the player and onto another enemy. A tick of 0 ms runs the level's update and paint with no time
 * passing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Collision groups and attack masks: a pair meets only when one side's attack mask names the
 * other's group (GameLevel.checkCollisions), and each side's handler then applies the hit.
 */
public class CollisionTest {
    static final int PX = Bench.PX;

    @Test
    public void onlyAnAttackMaskNamingTheOthersGroupMakesAHit() {
        GameLevel level = Bench.level(0);
        Tank player = level.player;
        Enemy gunner = Bench.spawn(level, level.missilePool, player.x, player.y - 20 * PX);
        Projectile shot = Bench.fire(level, gunner);
        // A shot fired by an enemy gunner has spare 9; the second test expects 6 once the shot has
        // been turned against enemies.
        assertEquals(9, shot.spare);
        // The pickup sits on the gunner, where the shot starts, so one frame checks both the
        // shot-enemy pair and the pickup-enemy pair.
        Layer pickup = Bench.pickup(level, gunner.x, gunner.y);
        Bench.tick(level, 0);
        assertEquals("an enemy shot passes enemies", 5, gunner.health);
        assertTrue(level.sprites.contains(shot));
        // Bit 2 is the flag Bench.pickup sets when it puts the pickup in play, so the enemy did
        // not take it.
        assertTrue("a pickup is for tanks only", (pickup.flags & 2) != 0);

        // The gunner now overlaps the player 8 px ahead, while the gun is not firing.
        gunner.setPosition(player.x, player.y - 8 * PX, gunner.depth);
        Bench.tick(level, 0);
        assertEquals("the tank's body and idle gun are no weapons", 5, gunner.health);

        // Once the gun fires, its hit takes all 5 points, and the gunner leaves the sprite list.
        player.fire();
        Bench.tick(level, 0);
        assertEquals("the firing gun is", 0, gunner.health);
        assertFalse(level.sprites.contains(gunner));
    }

    @Test
    public void theFiringShotTurnsEnemyShotsAgainstEnemies() {
        GameLevel level = Bench.level(0);
        Tank player = level.player;
        Enemy gunner = Bench.spawn(level, level.missilePool, player.x, player.y - 36 * PX);
        Projectile shot = Bench.fire(level, gunner);
        // The gunner moves 40 px aside, so the player's shot meets the enemy shot and not the
        // gunner.
        gunner.setPosition(player.x + 40 * PX, gunner.y, gunner.depth);
        player.fire();
        // This is the falling speed before the shot is reflected; reflection should negate it.
        int fall = shot.velocityY;
        shot.setPosition(player.x, player.y - 20 * PX, shot.depth);
        Bench.tick(level, 0);
        assertEquals("reflected", -fall, shot.velocityY);
        assertEquals("now aimed at enemies and shots", 6, shot.spare);
        assertTrue(level.sprites.contains(shot));

        // After three 100 ms frames, the reflected shot is laid straight onto the player.
        Bench.ticks(level, 3, 100);
        shot.setPosition(player.x, player.y, shot.depth);
        Bench.tick(level, 0);
        assertEquals("it passes the player", 100, player.health);
        assertTrue(level.sprites.contains(shot));
        // A mortar 40 px to the left, away from the gunner, which stands 40 px to the right.
        Enemy other = Bench.spawn(level, level.mortarPool, player.x - 40 * PX, player.y - 40 * PX);
        shot.setPosition(other.x, other.y, shot.depth);
        Bench.tick(level, 0);
        assertEquals("and hits an enemy", 5, other.health);
        assertFalse(level.sprites.contains(shot));
    }
}
