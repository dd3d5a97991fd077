import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Play: the tank moves with the keys and fires, enemies stand on the map's markers and shoot,
 * hits cost health, a pickup heals, and the maps scroll and rotate.
 */
public class PlayTest {

    static final int PX = Bench.PX;

    @Test
    public void playerDrivesShootsIsShotHealsAndTheMapsScroll() {
        final GameLevel level = Phone.newGame();
        final Tank player = level.player;

        // Every enemy and pickup stands on its marker: the map's terrain code is its pool tag.
        // The hosts (8 and 13, from marker 8) walk from the start, sideways only: their row.
        int spawned = 0;
        for (int i = 0; i < level.sprites.size(); i++) {
            Layer s = (Layer) level.sprites.elementAt(i);
            if (!(s instanceof Enemy) && s.reserved != 32)
                continue;
            TileLayer map = s.y >= level.frontMap.y ? level.frontMap : level.backMap;
            assertEquals(0, (s.y - map.y) & 0xffff);
            int row = (s.y - map.y) >> 16;
            int col = s.x >> 16;
            boolean host = s.reserved == 8 || s.reserved == 13;
            for (int c = 0; host && c < map.columns; c++)
                if ((map.terrainData[row * map.columns + c] & 0xff) == 8)
                    col = c;
            int marker = map.terrainData[row * map.columns + col] & 0xff;
            assertEquals("marker under " + s.reserved, host ? 8 : s.reserved, marker);
            spawned++;
        }
        assertTrue(spawned > 0);

        // LEFT and RIGHT steer, UP accelerates, and the tank drives up on its own.
        int x = player.x, y = player.y, speed = player.speed;
        Phone.press(Phone.LEFT, 2);
        assertTrue(player.x < x);
        x = player.x;
        Phone.press(Phone.RIGHT, 2);
        assertTrue(player.x > x);
        Phone.press(Phone.UP);
        assertTrue(player.speed > speed);
        assertTrue(player.y < y);
        assertTrue("the view follows", level.y > -level.height + level.viewHeight);

        // FIRE: the main shot turns on (frame 1, attack mask 54) and off again.
        Phone.display().keyPressed(Phone.FIRE);
        Phone.waitFor("the shot", new Phone.Condition() {
            public boolean holds() {
                return player.mainShot.frameIndex == 1 && (player.mainShot.flags & 8) != 0;
            }
        });
        assertEquals(54, player.mainShot.spare);
        Phone.display().keyReleased(Phone.FIRE);
        Phone.waitFor("the shot to end", new Phone.Condition() {
            public boolean holds() {
                return player.mainShot.frameIndex == 0 && (player.mainShot.flags & 8) == 0;
            }
        });

        // A gunner ahead, ready to fire, fires; its shot costs the player 5.
        pause();
        Enemy gunner = Bench.spawn(level, level.missilePool, player.x, player.y - 40 * PX);
        gunner.attackCooldown = gunner.recoverCooldown = 0;
        resume();
        Phone.waitFor("a hit", new Phone.Condition() {
            public boolean holds() {
                return player.health < player.maxHealth;
            }
        });
        assertEquals(95, player.health);

        // The player's shot destroys a gunner right ahead, which leaves a blast.
        pause();
        final Enemy target = Bench.spawn(level, level.missilePool, player.x, player.y - 20 * PX);
        resume();
        Phone.display().keyPressed(Phone.FIRE);
        Phone.waitFor("the gunner's end", new Phone.Condition() {
            public boolean holds() {
                return !level.sprites.contains(target);
            }
        });
        assertEquals(0, target.health);
        assertTrue("a blast", Bench.count(level.sprites, 0x40000000) > 0);
        Phone.display().keyReleased(Phone.FIRE);

        // A pickup ahead heals 25, up to the full 100.
        pause();
        final Layer pickup = Bench.pickup(level, player.x - 4 * PX, player.y - 16 * PX);
        resume();
        Phone.waitFor("the pickup", new Phone.Condition() {
            public boolean holds() {
                return (pickup.flags & 2) == 0;
            }
        });
        assertEquals(100, player.health);

        // At the end of the front map the maps rotate: the back map becomes the front one and a
        // free map comes in behind it; everything moves down one map, the view with it.
        pause();
        TileLayer front = level.frontMap;
        final TileLayer back = level.backMap;
        player.setPosition(player.x, back.height + 24 * PX, 0);
        resume();
        Phone.waitFor("the maps to rotate", new Phone.Condition() {
            public boolean holds() {
                return level.frontMap == back;
            }
        });
        assertNotSame(front, level.backMap);
        assertSame(front, level.freeMaps.elementAt(0));
        assertEquals(0, level.backMap.y);
        assertEquals(level.backMap.height, level.frontMap.y);
        int onScreen = player.y + level.y;
        assertTrue(onScreen > 0 && onScreen < level.viewHeight);
        assertFalse(level.dying);
    }

    @Test
    public void aTankWandersAlongItsOwnRowTowardThePlayer() {
        GameLevel level = Bench.level(2);
        Tank player = level.player;
        Enemy tank = Bench.spawn(level, level.tankPool, player.x + 30 * PX, player.y - 60 * PX);
        tank.setTarget(tank.x, tank.y);
        tank.chooseMove();
        assertEquals(tank.y, tank.targetY);
        assertTrue(Math.abs(tank.targetX - player.x) <= 25 * PX);
    }

    static void pause() {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu(5);
    }

    static void resume() {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForLevel();
    }
}
