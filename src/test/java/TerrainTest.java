/*
 * Checks the ground under the player tank. Over a pit (terrain 135), a halt starts a jump, and
 * beginExit holds the tank at the edge. Otherwise the tank falls, health drops to 0, and the level
 * dies, then restarts on map zone 0 with full health and no enemies out. Rough ground (160) slows
 * the tank, and a solid tile stops it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The ground under the tank: pits (terrain 135), rough ground (160) and walls (solid tiles). */
public class TerrainTest {
    static final int PX = Bench.PX;

    @Test
    public void aPitSwallowsTheTankUnlessItJumpsOrTheLevelIsEnding() {
        GameLevel level = Bench.level(0);
        Tank player = level.player;
        // The first map has no pit: drive on to the next one.
        player.setPosition(player.x, level.backMap.height - 40 * PX, 0);
        level.wingman.setPosition(player.x, player.y - 60 * PX, level.wingman.depth);
        Bench.ticks(level, 2, 100);
        // The pit is the first cell with code 135. Its top edge is map.y plus its row times 16
        // pixels. For example, with 12 columns, cell 30 is row 2, so the top is 32 pixels below
        // map.y.
        int pit = find(level.frontMap, 135);
        int pitTop = level.frontMap.y + (pit / level.frontMap.columns) * 16 * PX;

        belowPit(level, pit);
        // Halting starts the jump (frame 3). Twelve ticks later the tank is past the pit's top
        // edge, still alive.
        player.halt();
        assertEquals("the jump", 3, player.frameIndex);
        Bench.ticks(level, 12, 100);
        assertTrue("over the pit", player.y < pitTop);
        assertTrue(player.health > 0);

        Bench.ticks(level, 3, 100);
        belowPit(level, pit);
        // Back below the pit, a level that is exiting keeps the tank on the near side of the pit.
        level.beginExit();
        Bench.ticks(level, 12, 100);
        assertTrue("held at the edge", player.y > pitTop);
        assertTrue(player.health > 0);
        // The countdown is not let run out (it would advance the phone's campaign).
        level.finishing = false;

        // With finishing cleared, the tank drives in: health 0, frame 5, main gun bit 2 cleared,
        // level dying.
        Bench.ticks(level, 12, 100);
        assertEquals(0, player.health);
        assertEquals("the fall", 5, player.frameIndex);
        assertEquals(0, player.mainShot.flags & 2);
        assertTrue(level.dying);
        // Up to 40 ticks for the death to end in a restart.
        for (int i = 0; i < 40 && level.dying; i++)
            Bench.tick(level, 100);
        assertFalse("restarted", level.dying);
        assertEquals(player.maxHealth, player.health);
        assertEquals("the first map again", 0, level.frontMap.zone);
        for (int i = 0; i < level.sprites.size(); i++)
            assertFalse("the enemies are back in their pools", level.sprites.elementAt(i) instanceof Enemy);
        assertTrue(player.y > level.height - 24 * PX);
    }

    @Test
    public void wallsStopTheTankAndRoughGroundSlowsIt() {
        GameLevel level = Bench.level(0);
        Tank player = level.player;
        TileLayer map = level.frontMap;
        int rough = find(map, 160);
        player.setPosition(center(map, rough), map.y + (rough / map.columns * 16 + 8) * PX, 0);
        Bench.tick(level, 100);
        // On rough ground the speed is 40960, a quarter of the 163840 reached 40 pixels further
        // up.
        assertEquals(40960, player.speed);
        player.setPosition(player.x, player.y - 40 * PX, 0);
        Bench.tick(level, 100);
        assertEquals(163840, player.speed);

        // Scans down from cell columns*30 for the first solid cell that is not in the edge
        // columns. The tank starts 2 pixels below that cell's row and must not get past its bottom
        // edge.
        int wall = -1;
        for (int i = map.columns * 30; i >= 0 && wall < 0; i--)
            if (map.collisionFlags[i] != 0 && i % map.columns > 0 && i % map.columns < map.columns - 1)
                wall = i;
        int wallBottom = map.y + (wall / map.columns + 1) * 16 * PX;
        player.setPosition(center(map, wall), wallBottom + 2 * PX, 0);
        Bench.ticks(level, 5, 100);
        assertTrue("stopped", player.y >= wallBottom);
    }

    /**
     * Centers the tank on the pit's column, 2 pixels below the bottom of the pit's row: ((row + 1)
     * * 16 + 2) pixels under map.y.
     */
    static void belowPit(GameLevel level, int pit) {
        TileLayer map = level.frontMap;
        level.player.setPosition(center(map, pit), map.y + ((pit / map.columns + 1) * 16 + 2) * PX, 0);
    }

    /**
     * Pixel center of a cell's column. For example, with 12 columns, cell 29 is column 5, giving
     * (5 * 16 + 8) = 88 pixels.
     */
    static int center(TileLayer map, int cell) {
        return (cell % map.columns * 16 + 8) * PX;
    }

    /**
     * Returns the first cell in row order whose low eight bits equal the code. The mask reads them
     * as 0 to 255, so codes like 135 and 160 match. If no cell matches, the test fails, naming the
     * code and the map zone.
     */
    static int find(TileLayer map, int terrain) {
        for (int i = 0; i < map.terrainData.length; i++)
            if ((map.terrainData[i] & 0xff) == terrain)
                return i;
        throw new AssertionError("no terrain " + terrain + " on map " + map.zone);
    }
}
