/*
 * Runs one vertically scrolling level built from two tile maps stacked in a layer twice a map's
 * height, with backMap on top at y 0, frontMap below it, and the view climbing from the bottom.
 * getPercent loads the level in numbered steps: maps, the player and wingman tanks, enemy and
 * pickup pools, effect sprites, then camera and HUD layout. Each call returns the next step.
 * During play, update reads keys, moves the player against terrain from getCollisionFlags and
 * getTerrain, and scrolls the camera. It also spawns enemies out of pools from map tile rows,
 * returns off-screen sprites to those pools by their reserved tag, and calls advanceMap once the
 * view is inside the back map. Positions are fixed point with 12 fraction bits, so x >> 12 gives
 * pixels.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameLevel extends SpriteLayer {

    public static boolean pauseIconVisible = true;

    /**
     * Side of a pickup sprite in pixels; fillPickupPool shifts it left by 12 into fixed point.
     */
    public static int pickupSize = 9;
    /**
     * Closest fixed-point x the player may come to either level edge in update; 65536 is 16 pixels
     * after >> 12.
     */
    public static int edgeMargin = 65536;
    /**
     * Pixel gap around the HUD bars and the pause icon; it also enters the vertical space that
     * step 95 of getPercent leaves free above and below the tick column.
     */
    public static int hudMargin = 2;
    /**
     * Pixel height of each HUD bar including its one-pixel border, leaving barHeight - 2 for the
     * fill.
     */
    public static int barHeight = 5;
    /**
     * Pixel width of each wingman-health tick drawn at the left screen edge.
     */
    public static int tickWidth = 5;
    /**
     * Upper bound in pixels on the height of the wingman tick column, applied in step 95 of
     * getPercent.
     */
    public static int maxBarSpan = 100;
    /**
     * Number of ticks shown for a wingman at full health; paintSprites draws health * tickCount /
     * maxHealth of them.
     */
    public static int tickCount = 20;
    /**
     * Gap in pixels between stacked ticks, and the tick size at or below which step 95 bumps the
     * tick up.
     */
    public static int minStep = 1;
    public static int tickRate = 2;
    public static int blockSize = 20;
    public static int slotCount = 4;
    public static int maxHp = 70;
    public static int maxDistance = 400;

    /**
     * Progress 0..100 drawn by the loading bar in paintBackground; each getPercent step sets it.
     */
    int loadProgress;
    /**
     * Next tile row to spawn from, counting down from a map's bottom row; negative once every row
     * has been spawned.
     */
    int rowIndex;
    /**
     * Number of maps added so far by getPercent step 10, which stops at three.
     */
    int mapCount;
    TextBlock loadingText;
    /**
     * Index 0..3 into the per-level arrays; it must be set before getPercent step 10 runs.
     */
    int levelIndex;
    /**
     * finishing and dying share timer, which update counts down in milliseconds to zero.
     */
    boolean finishing;
    boolean dying;
    int timer;
    TileLayer frontMap;
    TileLayer backMap;
    /**
     * Flips every update so the below-view recycling pass and the removedSprites pass run on
     * alternate frames.
     */
    boolean evenFrame;

    /**
     * TileLayers that are loaded but not on screen; frontMap and backMap are taken out of it and
     * put back as the view advances.
     */
    Vector freeMaps = new Vector();

    int[] mapResources = new int[4];
    int[] tileSetResources = new int[4];
    /**
     * One bit per level, tested against masks in getPercent steps 40 and 45 to decide which enemy
     * pools are filled.
     */
    int[] levelBits = new int[4];

    /**
     * Idle sprites waiting for spawnFromMap. Sprites return to a pool by their reserved value: 7
     * tanks, 9 missiles, 8 bombs, 13 rockets, 11 mortars and 32 pickups. For the enemy pools these
     * are the same numbers passed as the third Enemy constructor argument in the fill methods.
     */
    Vector tankPool = new Vector();
    Vector missilePool = new Vector();
    Vector bombPool = new Vector();
    Vector rocketPool = new Vector();
    Vector mortarPool = new Vector();
    Vector pickupPool = new Vector();

    /**
     * Hit box computed once from the first effect projectile in getPercent step 80 and shared by
     * all five.
     */
    int[] blastHitBox;

    /**
     * Pixels by which the player is ahead of the wingman (smaller y), floored at zero; refreshed
     * in update.
     */
    int wingmanLead;

    int[] reloadTimers = new int[4];
    int[] anchorBuffer = new int[3];

    /**
     * HUD layout in pixels from getPercent step 95: bar width, height of the tick column and
     * height of one tick.
     */
    int hudBarWidth;
    int hudBarSpan;
    int hudTickSize;

    /**
     * player is the side-0 tank moved by keys; wingman is the side-1 tank created in step 35.
     */
    Tank player;
    Tank wingman;

    /**
     * Per map zone, up to ten positions of terrain tile 48 as fixed-point x in [0] and y in [1],
     * written by fillSpawnPoints.
     */
    int[][][] spawnPoints = new int[5][10][3];

    /**
     * The per-slot arrays below are indexed by level 0..3.
     */
    GameLevel() {
        flags |= 8;

        // Levels 0 and 1 share TILE_SET_1 and levels 2 and 3 share TILE_SET_2; step 10 passes the
        // tile set only with the first map it loads.
        mapResources[0] = GameConstants.MAP_1;
        tileSetResources[0] = GameConstants.TILE_SET_1;
        mapResources[1] = GameConstants.MAP_2;
        tileSetResources[1] = GameConstants.TILE_SET_1;
        mapResources[2] = GameConstants.MAP_3;
        tileSetResources[2] = GameConstants.TILE_SET_2;
        mapResources[3] = GameConstants.MAP_4;
        tileSetResources[3] = GameConstants.TILE_SET_2;

        // Levels map to bits 2, 4, 8 and 16; see the masks in getPercent steps 40 and 45.
        levelBits[0] = 2;
        levelBits[1] = 4;
        levelBits[2] = 8;
        levelBits[3] = 16;
    }

    /**
     * Puts the level back to its starting state after a death. Enemies on screen go back to their
     * pools, and both maps return to freeMaps. The zone-0 map becomes the front again under a
     * random back map. Player, wingman and camera are reset to the same places that getPercent
     * steps 30, 35 and 90 use.
     */
    void  restartLevel() {
        // Only sprites with an enemy pool tag are moved; other sprites stay in the list.
        moveSpritesToPools(sprites);
        // Both maps are pooled before picking, so takeFreeMap can find the zone-0 map and any
        // other map can come back as backMap.
        freeMaps.addElement(frontMap);
        freeMaps.addElement(backMap);
        sprites.removeElement(frontMap);
        sprites.removeElement(backMap);
        frontMap = takeFreeMap();
        frontMap.setPosition(0, frontMap.height, 0);
        addSprite(frontMap);
        backMap = pickRandomMap();
        backMap.setPosition(0, 0, 0);
        addSprite(backMap);
        // 81920 is 20 pixels in fixed point, so the player restarts centred, 20 pixels above the
        // level bottom.
        player.setPosition(width >> 1, height - 81920, player.depth);
        player.health = player.maxHealth;
        player.energy = 128;
        // update clears bit 2 on both weapons when terrain kills the player; setting it again here
        // undoes that.
        player.flags |= 2;
        player.flags |= 0x10;
        player.secondShot.flags |= 2;
        player.mainShot.flags |= 2;
        // A shell still in flight gets bit 1, which makes checkCollisions skip it, and the
        // player's link to it is dropped.
        if (player.activeShell != null) {
            player.activeShell.flags |= 1;
            player.activeShell.turned = false;
            player.activeShell = null;
        }
        // The wingman starts half a canvas height above the level bottom, converted from pixels
        // with << 12, with depth one more than its own.
        wingman.setPosition(width >> 1, height - (SWGGApp.instance.canvasHeight >> 1 << 12), wingman.depth + 1);
        wingman.setTarget(0, 0);
        wingman.health = wingman.maxHealth;
        wingman.pathIndex = 0;
        finishing = false;
        SWGGApp.info = true;
        dying = false;
        // Puts the player in the horizontal centre of the view and three quarters of the way down
        // it, then clamps so the view stays inside the level. Example with a 208-pixel view and
        // player.y at bottom minus 20 pixels: top is bottom minus 176 pixels, which clamps to
        // height - viewHeight - 1.
        int left = player.x - (viewWidth >> 1);
        int top = player.y - ((viewHeight >> 1) + (viewHeight >> 2));
        if (left < 0) {
            left = 0;
        } else if (left >= frontMap.width - viewWidth) {
            left = frontMap.width - viewWidth - 1;
        }
        if (top < 0) {
            top = 0;
        } else if (top >= height - viewHeight) {
            top = height - viewHeight - 1;
        }
        // The layer is placed at the negated view corner, so a sprite at level y is drawn at y +
        // this.y.
        setPosition(-left, -top, depth);
    }

    /**
     * Returns the zone of the map covering y: backMap spans 0..backMap.height at the top and
     * frontMap lies below it; x is not used.
     */
    public int getLayerIndex(int x, int y) {
        if (y <= backMap.height) {
            return backMap.zone;
        }
        return frontMap.zone;
    }

    /**
     * Looks up the terrain code under a fixed-point point. For frontMap, y is made map-local by
     * subtracting backMap.height. Then >> 12 turns fixed point into pixels and >> 4 turns pixels
     * into 16-pixel tile indices, so x = 40 << 12 reads column 2. Points outside the level size
     * give 0.
     */
    public int getTerrain(int x, int y) {
        TileLayer map = frontMap;
        if (y >= backMap.height) {
            y -= backMap.height;
        } else {
            map = backMap;
        }
        if (x >= 0 && x < width && y >= 0 && y < height && map != null) {
            return map.getTerrainAt((x >> 12) >> 4, (y >> 12) >> 4);
        }
        return 0;
    }

    /**
     * Same lookup as getTerrain but for collision flags. Points outside the level give 0x85, and
     * update treats any nonzero flag as blocked, so the level edges act as walls.
     */
    public int getCollisionFlags(int x, int y) {
        TileLayer map = frontMap;
        if (y >= backMap.height) {
            y -= backMap.height;
        } else {
            map = backMap;
        }
        if (x >= 0 && x < width && y >= 0 && y < height && map != null) {
            return map.getCollisionFlagsAt((x >> 12) >> 4, (y >> 12) >> 4);
        }
        return 0x85;
    }

    public void beginExit() {
        // The countdown is in milliseconds and is consumed in update.
        finishing = true;
        timer = 3000;
    }

    /**
     * Removes and returns the last removedSprites entry with any bit of flag set, scanning from
     * the end; returns null when none matches.
     */
    static Layer takeSpriteWithFlag(SpriteLayer layer, int flag) {
        int size = layer.removedSprites.size();
        while (--size >= 0) {
            Layer sprite = (Layer) layer.removedSprites.elementAt(size);
            if ((sprite.flags & flag) != 0) {
                layer.removedSprites.removeElementAt(size);
                return sprite;
            }
        }
        return null;
    }

    /**
     * Builds a tank for side 0 or for any other side, loading it with one getPercent(0) call. Side
     * 0 is an APC with isHuman false and a turret shot and wagon mine as its two weapons. Any
     * other side gets a robot with isHuman true and no weapons spawned.
     */
    Layer createTank(int side) {
        Tank tank;
        int mainType = -1;
        int secondType = -1;
        if (side == 0) {
            tank = new Tank(GameConstants.ENEMY_APC, -1);
            tank.flags |= 8;
            mainType = GameConstants.ENEMY_TURRET_SHOT;
            secondType = GameConstants.ENEMY_WAGON_MINE;
            tank.isHuman = false;
        } else {
            tank = new Tank(GameConstants.ENEMY_ROBOT, -1);
            tank.flags |= 8;
            tank.isHuman = true;
        }
        tank.setSide(side);
        tank.getPercent(0);
        if (!tank.isHuman) {
            tank.spawnMainShot(mainType);
            tank.spawnSecondShot(secondType);
        }
        return tank;
    }

    /**
     * Creates and loads a projectile of the given type, returning null if the first load step does
     * not reach 100. On success it is added to this layer with bit 8, extraFlags and bit 1, the
     * bit checkCollisions skips on. Its nextHandler is this level, whose handleEvent case 201 acts
     * on senders with 0x40000000 set.
     */
    Layer spawnProjectile(int type, int extraFlags) {
        Layer sprite = new Projectile(type);
        if (sprite.getPercent(0) != 100) {
            return null;
        }
        sprite.nextHandler = this;
        sprite.setPosition(0, 0, 80 * 1024);
        sprite.flags |= 1 | extraFlags | 8;
        addSprite(sprite);
        return sprite;
    }

    /**
     * Adds count idle tanks to tankPool, each loaded with one getPercent(0) call. Returns false at
     * the first one that fails to load, and tanks added before it stay in the pool. The missile,
     * bomb, rocket and mortar fills follow the same pattern and differ only in type, tag and
     * flags.
     */
    boolean fillTankPool(int count) {
        for (; count > 0; count--) {
            Enemy enemy = new Enemy(GameConstants.ENEMY_TANK, -1, 7);
            if (enemy.getPercent(0) != 100) {
                return false;
            }
            enemy.flags |= 0x100008;
            tankPool.addElement(enemy);
            // Pooled sprites have this level as parent but are not in sprites until spawnFromMap
            // adds them.
            enemy.parent = this;
            enemy.resetIdleTimer();
        }
        return true;
    }

    boolean fillMissilePool(int count) {
        for (; count > 0; count--) {
            Enemy enemy = new Enemy(GameConstants.ENEMY_TANK, GameConstants.ENEMY_MISSILE, 9);
            if (enemy.getPercent(0) != 100) {
                return false;
            }
            enemy.flags |= 0x100008;
            missilePool.addElement(enemy);
            enemy.parent = this;
            enemy.resetIdleTimer();
        }
        return true;
    }
    /**
     * Bomb and rocket pools carry flag bits 0x800008 instead of the 0x100008 used by tanks,
     * missiles and mortars.
     */
    boolean fillBombPool(int count) {
        for (; count > 0; count--) {
            Enemy enemy = new Enemy(GameConstants.ENEMY_GUN, -1, 8);
            if (enemy.getPercent(0) != 100) {
                return false;
            }
            enemy.flags |= 0x800008;
            bombPool.addElement(enemy);
            enemy.parent = this;
            enemy.resetIdleTimer();
        }
        return true;
    }

    boolean fillRocketPool(int count) {
        for (; count > 0; count--) {
            Enemy enemy = new Enemy(GameConstants.ENEMY_GUN, GameConstants.ENEMY_ROCKET, 13);
            if (enemy.getPercent(0) != 100) {
                return false;
            }
            enemy.flags |= 0x800008;
            rocketPool.addElement(enemy);
            enemy.parent = this;
            enemy.resetIdleTimer();
        }
        return true;
    }

    boolean fillMortarPool(int count) {
        for (; count > 0; count--) {
            Enemy enemy = new Enemy(GameConstants.ENEMY_BATTALION, -1, 11);
            if (enemy.getPercent(0) != 100) {
                return false;
            }
            enemy.flags |= 0x100008;
            mortarPool.addElement(enemy);
            enemy.parent = this;
            enemy.resetIdleTimer();
        }
        return true;
    }

    /**
     * Pickups are plain 9-pixel square layers, not loaded sprites, so this cannot fail and returns
     * true. reserved 32 lets the below-view pass in update return them to pickupPool, and spare 1
     * is the attack mask checkCollisions reads.
     */
    boolean fillPickupPool(int count) {
        for (; count > 0; count--) {
            Layer sprite = new Layer();
            sprite.width = pickupSize << 12;
            sprite.height = pickupSize << 12;
            sprite.reserved = 32;
            sprite.spare = 1;
            sprite.flags |= 0x40008;
            pickupPool.addElement(sprite);
            sprite.parent = this;
        }
        return true;
    }

    /**
     * Records the position of every tile whose terrain byte is 48, scanning from the last cell
     * backward, so the first entries are the bottom-most ones. Each index is split into row and
     * column and stored as fixed-point pixels; for example, with 15 columns, index 47 gives row 3,
     * column 2. Only [0] and [1] of each entry are written.
     */
    void fillSpawnPoints(TileLayer map) {
        int row = 0;
        byte[] bytes = map.terrainData;
        for (int index = map.columns * map.rows - 1; index >= 0; index--) {
            if ((bytes[index] & 0xff) == 48) {
                int tileRow = index / map.columns;
                int tileCol = index - tileRow * map.columns;
                spawnPoints[map.zone][row][0] = tileCol * TileLayer.cellWidth << 12;
                spawnPoints[map.zone][row][1] = tileRow * TileLayer.cellHeight << 12;
                row++;
            }
        }
    }

    /**
     * Loads one map and adds it to freeMaps with zone equal to the pool size at that moment, so
     * the maps of one load get zones 0, 1 and 2 in order. takeFreeMap relies on zone 0 being the
     * first map. Level 3 maps get an extra layer resource. Returns false if loading does not
     * finish in one getPercent(0) call.
     */
    boolean addMap(int mapId, int subtype, int index) {
        TileLayer map;
        if (levelIndex == 3) {
            map = new TileLayer(mapId, subtype, index, GameConstants.MAP_EXTRA_LAYER);
        } else {
            map = new TileLayer(mapId, subtype, index, -1);
        }
        // Every map after the first calls assignFrom with the first pooled map before it loads.
        if (freeMaps.size() > 0) {
            map.assignFrom((TileLayer) freeMaps.elementAt(0));
        }
        if (map.getPercent(0) != 100) {
            return false;
        }
        map.flags |= 2;
        map.zone = freeMaps.size();
        fillSpawnPoints(map);
        freeMaps.addElement(map);
        return true;
    }

    /**
     * Places sprites for count tile rows starting at row, reading terrain bytes left to right;
     * callers pass count 1 and walk row upward themselves. For each tile 1..127 it rolls once for
     * an enemy and once for a pickup. On a hit it takes the last entry of the matching pool,
     * resets it and adds it at the tile's fixed-point position offset by map.y. Always returns
     * true.
     */
    boolean spawnFromMap(TileLayer map, int row, int count) {
        byte[] bytes = map.terrainData;
        int index = map.columns * row;
        while (--count >= 0) {
            int col = 0;
            while (col < map.columns) {
                int tile = bytes[index] & 0xff;
                // Each tile has its own try, so a tile whose pool is empty (elementAt(-1) throws)
                // is printed and skipped and the row carries on.
                try {
                    if (tile != 0 && tile < 128) {
                        boolean spawnEnemy;
                        boolean spawnPickup;
                        // On difficulty 2, an enemy appears 3 times in 4 (the low two random bits
                        // not both zero) and a pickup 1 time in 4; otherwise each has a 1 in 2
                        // chance.
                        if (SWGGApp.instance.difficulty == 2) {
                            spawnEnemy = (SWGGApp.instance.random.nextInt() & 3) != 0;
                            spawnPickup = (SWGGApp.instance.random.nextInt() & 3) == 0;
                        } else {
                            spawnEnemy = (SWGGApp.instance.random.nextInt() & 1) == 0;
                            spawnPickup = (SWGGApp.instance.random.nextInt() & 1) == 0;
                        }
                        Layer sprite = null;
                        if (tile == 7) {
                            if (spawnEnemy) {
                                int last = tankPool.size() - 1;
                                sprite = (Layer) tankPool.elementAt(last);
                                tankPool.removeElementAt(last);
                                ((Enemy) sprite).resetState();
                            }
                        } else if (tile == 9) {
                            if (spawnEnemy) {
                                int last = missilePool.size() - 1;
                                sprite = (Layer) missilePool.elementAt(last);
                                missilePool.removeElementAt(last);
                                ((Enemy) sprite).resetState();
                            }
                        } else if (tile == 11) {
                            if (spawnEnemy) {
                                int last = mortarPool.size() - 1;
                                sprite = (Layer) mortarPool.elementAt(last);
                                mortarPool.removeElementAt(last);
                                ((Enemy) sprite).resetState();
                            }
                        } else if (tile == 32) {
                            if (spawnPickup) {
                                int last = pickupPool.size() - 1;
                                sprite = (Layer) pickupPool.elementAt(last);
                                pickupPool.removeElementAt(last);
                                sprite.flags |= 2;
                            }
                        }
                        // Tile 8 splits evenly between the bomb and rocket pools with a further
                        // coin flip.
                        if (tile == 8 && spawnEnemy)
                        {
                            if ((SWGGApp.instance.random.nextInt() & 1) == 0) {
                                int last = bombPool.size() - 1;
                                sprite = (Layer) bombPool.elementAt(last);
                                bombPool.removeElementAt(last);
                                ((Enemy) sprite).resetState();
                            } else {
                                int last = rocketPool.size() - 1;
                                sprite = (Layer) rocketPool.elementAt(last);
                                rocketPool.removeElementAt(last);
                                ((Enemy) sprite).resetState();
                            }
                        }
                        if (sprite != null) {
                            int spawnX = col * TileLayer.cellWidth << 12;
                            int spawnY = (row * TileLayer.cellHeight << 12) + map.y;
                            // Depth is set to the spawn y, the same value as the sprite's y.
                            sprite.setPosition(spawnX, spawnY, spawnY);
                            addSprite(sprite);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                col++;
                index++;
            }
            row++;
        }
        return true;
    }

    /**
     * Removes and returns the pooled map with zone 0, the first map loaded for the level, or null
     * if it is not in freeMaps.
     */
    TileLayer takeFreeMap() {
        for (int i = 0; i < freeMaps.size(); i++) {
            TileLayer map = (TileLayer) freeMaps.elementAt(i);
            if (map.zone == 0) {
                freeMaps.removeElementAt(i);
                return map;
            }
        }
        return null;
    }

    /**
     * Removes and returns a random pooled map. Masking with 0x7fffffff makes nextInt non-negative
     * before %, so the index lies in 0..size-1; an empty freeMaps makes the % throw
     * ArithmeticException.
     */
    TileLayer pickRandomMap() {
        int i = (SWGGApp.instance.random.nextInt() & 0x7fffffff) % freeMaps.size();
        TileLayer map = (TileLayer) freeMaps.elementAt(i);
        freeMaps.removeElementAt(i);
        return map;
    }

    /**
     * Moves everything down by a map height once the view has climbed into the back map. The back
     * map becomes the front and a random pooled map becomes the new back at y 0. The old front
     * goes back to freeMaps only after the pick, so it cannot be chosen straight away. The layer
     * moves up by a map height so the picture does not jump, and rowIndex is reset so update
     * spawns the new back map from its bottom row.
     */
    void advanceMap() {
        int size = sprites.size();
        while (--size >= 0) {
            Layer sprite = (Layer) sprites.elementAt(size);
            if (sprite != frontMap && sprite != backMap) {
                // The wingman's target is in level coordinates, so it shifts with the maps while
                // the wingman is on side 1.
                if (sprite == wingman && wingman.side == 1) {
                    wingman.setTarget(wingman.targetX, wingman.targetY + frontMap.height);
                }
                // Maps keep their depth while every other sprite's depth grows by the same amount
                // as its y.
                sprite.setPosition(sprite.x, sprite.y + frontMap.height, sprite.depth + frontMap.height);
            } else {
                sprite.setPosition(sprite.x, sprite.y + frontMap.height, sprite.depth);
            }
        }
        sprites.removeElement(frontMap);
        TileLayer oldFront = frontMap;
        frontMap = backMap;
        backMap = pickRandomMap();
        if (frontMap != backMap) {
            backMap.setPosition(0, 0, 0);
            addSprite(backMap);
        }
        sprites.removeElement(oldFront);
        freeMaps.addElement(oldFront);
        // The new front map's row count sets where spawning of the new back map starts.
        rowIndex = frontMap.rows - 1;
        setPosition(x, y - frontMap.height, depth);
    }

    /**
     * Scrolls horizontally only when the player comes within 48 pixels (131072 + 65536 in fixed
     * point) of the view's left or right clip edge, clamping so the view never leaves the level.
     * Vertically it always pins the player a fixed distance above the view bottom: 20 pixels
     * (81920) when settingsLoaded is set, else 40 (163840). For example, py2 = -(player.y + 20 px
     * - viewHeight) puts the player's screen y at viewHeight - 20 px.
     */
    void updateCamera() {
        int px = x;
        int left = clipLeft + 131072 + 65536;
        int dx;
        int dx2;
        // dx is negative when the player is past the left margin; shifting the layer right by -dx
        // follows the player, but a positive layer x would show past the left edge, so it stops at
        // 0.
        if ((dx = player.x - left) < 0
                && (px = x - dx) > 0) {
            px = 0;
        }
        if ((dx2 = player.x - (clipRight - 131072 - 65536)) > 0
                && (px = x - dx2) < -(width - viewWidth)) {
            px = -(width - viewWidth);
        }
        int py2;
        if (SWGGApp.instance.settingsLoaded) {
            py2 = -(player.y + 81920 - viewHeight);
        } else {
            py2 = -(player.y + 163840 - viewHeight);
        }
        setPosition(px, py2, this.depth);
    }

    /**
     * Handles level events. 0 and 9 clear both text lines and set throttled. 1 hands every pooled
     * map and sprite to removedSprites and empties the pools. 4, 6 and 7 open screen 5 unless the
     * level is finishing. 201 acts on effect sprites. 0, 6 and 9 break out to return false.
     */
    public boolean handleEvent(Layer sender, int event, Object data, int arg) {
        switch (event) {
            case 0:
            case 9: {
                SWGGApp app = SWGGApp.instance;
                app.setLowerText(null);
                app.setUpperText(null);
                app.throttled = true;
                break;
            }
            case 1: {
                int size = freeMaps.size();
                while (--size >= 0) {
                    removedSprites.addElement(freeMaps.elementAt(size));
                }
                freeMaps.removeAllElements();
                int size1 = tankPool.size();
                while (--size1 >= 0) {
                    removedSprites.addElement(tankPool.elementAt(size1));
                }
                tankPool.removeAllElements();
                int size2 = missilePool.size();
                while (--size2 >= 0) {
                    removedSprites.addElement(missilePool.elementAt(size2));
                }
                missilePool.removeAllElements();
                int size3 = bombPool.size();
                while (--size3 >= 0) {
                    removedSprites.addElement(bombPool.elementAt(size3));
                }
                bombPool.removeAllElements();
                int size4 = rocketPool.size();
                while (--size4 >= 0) {
                    removedSprites.addElement(rocketPool.elementAt(size4));
                }
                rocketPool.removeAllElements();
                int size5 = mortarPool.size();
                while (--size5 >= 0) {
                    removedSprites.addElement(mortarPool.elementAt(size5));
                }
                mortarPool.removeAllElements();
                int size6 = pickupPool.size();
                while (--size6 >= 0) {
                    removedSprites.addElement(pickupPool.elementAt(size6));
                }
                pickupPool.removeAllElements();
                return true;
            }
            case 4: {
                // Only arg values 131072 and 262144 open screen 5, and not when this level is
                // already the current screen.
                if (arg == 131072 || arg == 262144) {
                    SWGGApp app = SWGGApp.instance;
                    if (this != app.getCurrentScreen() && !finishing) {
                        app.pushScreen(5);
                    }
                }
                return true;
            }
            case 6: {
                if (!finishing) {
                    SWGGApp.instance.pushScreen(5);
                }
                break;
            }
            case 7: {
                if (!finishing) {
                    SWGGApp.instance.pushScreen(5);
                }
                return true;
            }
            case 201: {
                // Senders with any bit of 0x70010000 rewind to loop 0 and get bit 1, which drops
                // them from checkCollisions. These include the explosions of step 75 (0x10000) and
                // the projectiles of step 80 (0x40000000).
                if ((sender.flags & 0x70010000) != 0) {
                    sender.setLoopIndex(0);
                    sender.flags |= 1;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Staged loader. Each call runs the given step and returns the next one as progress 0..100, or
     * -1 on failure. loadProgress drives the loading bar.
     */
    public int getPercent(int step) {
        SWGGApp app = SWGGApp.instance;

        switch (step) {
            case 0:
                setVisibleCapacity(64);
                loadingText = new TextBlock(false);
                loadingText.setPosition(0, 0, 0);
                loadingText.setSize(app.canvasWidth << 12, app.canvasHeight << 12);
                loadingText.alignment = 1;
                loadingText.verticalAlign = 1;
                loadingText.setText(UiText.loadingLabels[app.languageIndex]);
                loadProgress = 10;
                return 10;

            case 10:
                // Loads one map per call and returns 10 again while fewer than three are loaded,
                // so progress goes 13, 16, then 20. A level whose map resource is -1 skips
                // straight to 20.
                if (mapResources[levelIndex] != -1) {
                    int subtype = -1;
                    if (mapCount == 0) {
                        subtype = tileSetResources[levelIndex];
                    }
                    if (!addMap(mapResources[levelIndex], subtype, mapCount)) {
                        return -1;
                    }
                    mapCount++;
                    if (mapCount < 3) {
                        loadProgress = 10 + mapCount * 10 / 3;
                        return 10;
                    }
                }
                loadProgress = 20;
                return 20;

            case 20:
                frontMap = takeFreeMap();
                // The level is one map wide and two maps tall; frontMap fills the lower half and
                // backMap, a random other pooled map, the upper half.
                setSize(frontMap.width, frontMap.height + frontMap.height);
                frontMap.setPosition(0, frontMap.height, 0);
                addSprite(frontMap);
                backMap = pickRandomMap();
                addSprite(backMap);
                loadProgress = 25;
                return 25;

            case 25:
                loadProgress = 30;
                return 30;

            case 30: {
                // The player is the side-0 tank; its two weapon sprites are added to the layer
                // alongside it.
                Tank tank = (Tank) createTank(0);
                addSprite(tank);
                addSprite(tank.mainShot);
                addSprite(tank.secondShot);
                tank.setPosition(width >> 1, height - 81920, tank.depth);
                player = tank;
                loadProgress = 35;
                return 35;
            }

            case 35: {
                Tank tank = (Tank) createTank(1);
                addSprite(tank);
                tank.setPosition(width >> 1, height - (app.canvasHeight >> 1 << 12), tank.depth + 1);
                wingman = tank;
                loadProgress = 40;
                return 40;
            }

            case 40:
                // levelBits per level are 2, 4, 8, 16. Mask 0x18 gives tanks on
                // difficulties 2 and 3, 0x13 gives missiles on 0 and 3, and 0x1f gives mortars on
                // all.
                if ((0x18 & levelBits[levelIndex]) != 0 && !fillTankPool(10)) {
                    return -1;
                }
                if ((0x13 & levelBits[levelIndex]) != 0 && !fillMissilePool(10)) {
                    return -1;
                }
                if ((0x1f & levelBits[levelIndex]) != 0 && !fillMortarPool(10)) {
                    return -1;
                }
                loadProgress = 45;
                return 45;

            case 45:
                if (!fillPickupPool(4)) {
                    return -1;
                }
                // Bit 2 is set only for level 0, so only that level has bomb and rocket
                // pools. Tile 8 elsewhere hits an empty pool.
                if ((2 & levelBits[levelIndex]) != 0 && !fillBombPool(10)) {
                    return -1;
                }
                if ((2 & levelBits[levelIndex]) != 0 && !fillRocketPool(10)) {
                    return -1;
                }
                // Spawning starts at the bottom row of frontMap, where the player begins.
                rowIndex = frontMap.rows - 1;
                loadProgress = 50;
                return 50;

            // Spawns two rows per call from the bottom up and maps rows done onto progress 50..75.
            // With 20 rows, the first call leaves rowIndex at 17, and progress is 50 + (3 * 100 /
            // 20 >> 2) = 53.
            case 50: {
                spawnFromMap(frontMap, rowIndex--, 1);
                if (rowIndex >= 0) {
                    spawnFromMap(frontMap, rowIndex--, 1);
                }
                if (rowIndex >= 0) {
                    loadProgress = 50 + ((frontMap.rows - rowIndex) * 100 / frontMap.rows >> 2);
                    return 50;
                }
                // Reset so that update spawns the back map from its bottom row.
                rowIndex = frontMap.rows - 1;
                loadProgress = 75;
                return 75;
            }

            // Builds ten bullets and ten small explosions straight into removedSprites rather than
            // sprites. The explosions carry bit 0x10000 and have this level as nextHandler.
            case 75: {
                for (int n = 10; n != 0; n--) {
                    Layer sprite = new Projectile(GameConstants.ENEMY_BULLET);
                    if (sprite.getPercent(0) != 100) {
                        return -1;
                    }
                    sprite.flags |= 8;
                    sprite.setPosition(0, 0, 60 * 1024);
                    sprite.parent = this;
                    removedSprites.addElement(sprite);
                }
                for (int n = 10; n != 0; n--) {
                    Layer sprite = new Layer(GameConstants.TYPE_EFFECT, GameConstants.EXPLOSION_SMALL);
                    if (sprite.getPercent(0) != 100) {
                        return -1;
                    }
                    sprite.setPosition(0, 0, 80 * 1024);
                    sprite.flags |= 0x10000;
                    sprite.nextHandler = this;
                    sprite.parent = this;
                    removedSprites.addElement(sprite);
                }
                loadProgress = 80;
                return 80;
            }

            // Five effect projectiles go live through spawnProjectile with bit 0x40000000. The
            // first one's hit box is reused for all five, and a null hit box fails the load.
            case 80: {
                Projectile projectile;
                for (int n = 0; n < 5; n++) {
                    if ((projectile = (Projectile) spawnProjectile(GameConstants.TYPE_EFFECT, 0x40000000)) == null) {
                        return -1;
                    }
                    if (n == 0) {
                        blastHitBox = projectile.computeHitBox();
                        if (blastHitBox == null) {
                            return -1;
                        }
                    }
                    projectile.hitBox = blastHitBox;
                }
                loadProgress = 85;
                return 85;
            }

            case 85:
                loadProgress = 90;
                return 90;

            // Same camera clamp as restartLevel, placing the player three quarters of the way down
            // the view.
            case 90: {
                int left = player.x - (viewWidth >> 1);
                int top = player.y - ((viewHeight >> 1) + (viewHeight >> 2));
                if (left < 0) {
                    left = 0;
                } else if (left >= frontMap.width - viewWidth) {
                    left = frontMap.width - viewWidth - 1;
                }
                if (top < 0) {
                    top = 0;
                } else if (top >= height - viewHeight) {
                    top = height - viewHeight - 1;
                }
                setPosition(-left, -top, depth);
                loadProgress = 95;
                return 95;
            }

            // Lays out the HUD in pixels. Example with a 176x208 view: bar width (176 - 3) / 3 =
            // 57; column height min(100, 208 - ((5 + 2) << 1)) = 100; tick size 100 / 20 = 5. A
            // tick of minStep or less grows by minStep so the gap under each tick leaves something
            // visible. The column is then rounded to a whole number of ticks.
            case 95:
                hudBarWidth = ((viewWidth >> 12) - (hudMargin + 1)) / 3;
                hudBarSpan = Math.min(maxBarSpan, (viewHeight >> 12) - (barHeight + hudMargin << 1));
                if ((hudTickSize = hudBarSpan / tickCount) <= minStep) {
                    hudTickSize += minStep;
                }
                hudBarSpan = hudTickSize * tickCount;
                loadProgress = 99;
                return 99;

            case 99:
                // Clearing loadingText stops paintBackground from drawing the loading text.
                loadingText = null;
                loadProgress = 100;
                return 100;

            default:
                return -1;
        }
    }

    /**
     * Draws the sprites through SpriteLayer, then the HUD in screen pixels. The health and energy
     * bars sit at the top, centred on the point one quarter of the screen width from the right.
     * When the player is on side 0, a column of wingman health ticks is drawn at the left edge.
     * Exceptions are printed rather than thrown.
     */
    public void paintSprites(Graphics graphics) {
        pauseIconVisible = false;
        try {
            super.paintSprites(graphics);
            int screenH = viewHeight >> 12;
            int screenW = viewWidth >> 12;
            if (player != null) {
                int health = player.health;
                int margin = GameLevel.hudMargin;
                int barX = screenW - (screenW >> 2) - (hudBarWidth >> 1);
                graphics.setColor(0xffffff);
                graphics.drawRect(barX, margin, hudBarWidth - 1, barHeight - 1);
                // The fill is proportional to health, with the two border pixels removed. For
                // example, health 35 of 70 on a 57-pixel bar fills 35 * 55 / 70 = 27 pixels, and
                // any positive health shows at least one pixel.
                int fillW = health * (hudBarWidth - 2) / player.maxHealth;
                if (health > 0 && fillW <= 0) {
                    fillW = 1;
                }
                // The health fill is drawn only on even blinkCount.
                if ((player.blinkCount & 1) == 0) {
                    graphics.setColor(0xa000);
                    graphics.fillRect(barX + 1, margin + 1, fillW, barHeight - 2);
                    graphics.setColor(0xe74242);
                    graphics.fillRect(barX + 1 + fillW, margin + 1, hudBarWidth - 2 - fillW, barHeight - 2);
                }

                int energy = player.energy;
                // The energy bar starts at hudMargin + barHeight - 1, so its top border shares the
                // health bar's bottom row.
                int barY2 = GameLevel.hudMargin + barHeight - 1;
                int barX2 = screenW - (screenW >> 2) - (hudBarWidth >> 1);
                graphics.setColor(0xffffff);
                graphics.drawRect(barX2, barY2, hudBarWidth - 1, barHeight - 1);
                // Energy is a fraction of 128 (>> 7), the value restartLevel refills it to, so 128
                // fills the bar; below 96 it is drawn in a different colour.
                int fillE = energy * (hudBarWidth - 2) >> 7;
                if (energy > 0 && fillE <= 0) {
                    fillE = 1;
                }
                if (energy < 96) {
                    graphics.setColor(0xf7f742);
                } else {
                    graphics.setColor(0x8484ff);
                }
                graphics.fillRect(barX2 + 1, barY2 + 1, fillE, barHeight - 2);
                graphics.setColor(0xff8484);
                graphics.fillRect(barX2 + 1 + fillE, barY2 + 1, hudBarWidth - 2 - fillE, barHeight - 2);
            }
            if (player.side == 0) {
                // The column is centred vertically and built upward from its bottom tick. Example:
                // wingman health 35 of 70 gives 35 * 20 / 70 = 10 ticks; ticks 0..3 are red, 4..9
                // yellow and the rest green.
                int tickY = screenH - (screenH - hudBarSpan >> 1) - hudTickSize;
                int margin = GameLevel.hudMargin;
                int ticks = wingman.health * tickCount / wingman.maxHealth;
                for (int t = 0; t < ticks; t++) {
                    if (t < 4) {
                        graphics.setColor(0xff0000);
                    } else if (t < 10) {
                        graphics.setColor(0xffff00);
                    } else {
                        graphics.setColor(0x00ff00);
                    }
                    // Each tick is drawn minStep shorter than its step so neighbouring ticks stay
                    // apart.
                    graphics.fillRect(margin, tickY, GameLevel.tickWidth, hudTickSize - GameLevel.minStep);
                    tickY -= hudTickSize;
                }
            }
            if (GameLevel.pauseIconVisible) {
                int barY = (viewHeight >> 12) - GameLevel.barHeight - GameLevel.hudMargin;
                if (UiText.okOnLeft) {
                    int barX3 = SWGGApp.instance.canvasWidth - (5 + (GameLevel.hudMargin << 1));
                    graphics.setColor(0x0);
                    graphics.fillRect(barX3, barY - GameLevel.hudMargin, 5 + (GameLevel.hudMargin << 1), GameLevel.barHeight + (GameLevel.hudMargin << 1));
                    graphics.setColor(0xffffff);
                    graphics.fillRect(barX3 + GameLevel.hudMargin, barY, 2, GameLevel.barHeight);
                    graphics.fillRect(barX3 + GameLevel.hudMargin + 3, barY, 2, GameLevel.barHeight);
                } else {
                    graphics.setColor(0x0);
                    graphics.fillRect(0, barY - GameLevel.hudMargin, 5 + (GameLevel.hudMargin << 1), GameLevel.barHeight + (GameLevel.hudMargin << 1));
                    graphics.setColor(0xffffff);
                    graphics.fillRect(GameLevel.hudMargin, barY, 2, GameLevel.barHeight);
                    graphics.fillRect(GameLevel.hudMargin + 3, barY, 2, GameLevel.barHeight);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Paints the loading screen while loadingText is set, then the progress bar from loadProgress.
     * The layer's size is swapped to the canvas size for the call and restored afterwards.
     */
    public void paintBackground(Graphics graphics, int dummy) {
        int savedW = width;
        int savedH = height;
        setSize(SWGGApp.instance.canvasWidth, SWGGApp.instance.canvasHeight);
        if (loadingText != null) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, SWGGApp.instance.canvasWidth, SWGGApp.instance.canvasHeight);
            loadingText.paintSprites(graphics);
        }
        drawLoadingBar(graphics, loadProgress, 0x2020ff);
        setSize(savedW, savedH);
    }

    /**
     * Tests each unordered pair of visible sprites once, skipping sprites without bit 8 or with
     * bit 1. A pair hits when first's attack mask (spare) meets second's state and
     * first.checkCollisions(second) agrees, or the same holds the other way round. Both sprites
     * then get event 101 naming the other. Always returns true.
     */
    public boolean checkCollisions(Layer sprite) {
        int count = visibleCount;
        int index = count;
        while (--index >= 0) {
            Layer first = visibleSprites[index];
            if ((first.flags & 8) == 0 || (first.flags & 1) != 0) {
                continue;
            }
            int attackMask = first.spare;
            int defendMask = first.state;
            for (int next = index + 1; next < count; next++) {
                Layer second = visibleSprites[next];
                if ((second.flags & 8) == 0 || (second.flags & 1) != 0) {
                    continue;
                }
                if ((attackMask & second.state) != 0 && first.checkCollisions(second)
                        || (defendMask & second.spare) != 0 && second.checkCollisions(first)) {
                    first.handleEvent(first, 101, second, 0);
                    second.handleEvent(second, 101, first, 0);
                }
            }
        }
        return true;
    }

    /**
     * Runs one frame of play, with elapsed in milliseconds. In order it handles the exit and death
     * countdowns, keys, speed and movement against terrain, animation and camera. It then updates
     * and sorts sprites, recycles sprites to pools, and either advances the map or spawns rows.
     * The whole frame is wrapped so an exception is printed instead of thrown.
     */
    public void update(int elapsed) {
        boolean autoSteer = false;
        if (finishing) {
            SWGGApp.info = false;
        }
        try {
            SWGGApp app = SWGGApp.instance;
            int keys = app.lastKeys;
            // While finishing, the rest of the frame still runs until timer reaches 0. Then level
            // 3 shows its result, other levels advance, and the rest of that frame is skipped.
            if (finishing) {
                timer -= elapsed;
                if (timer < 0) {
                    timer = 0;
                }
                if (timer == 0) {
                    finishing = false;
                    if (app.selectedLevel == 3) {
                        app.pushLevelResult(app.selectedLevel);
                        return;
                    } else {
                        app.advanceLevel();
                        return;
                    }
                }
            } else if (dying) {
                if (timer == 0) {
                    if (player.frameIndex == 5 && app.settingsLoaded) {
                        restartLevel();
                    } else {
                        app.flushScreens();
                        app.pushScreen(6);
                    }
                } else {
                    timer -= elapsed;
                    if (timer < 0) {
                        timer = 0;
                    }
                }
                keys = 0;
            }
            // Health 0 starts a 3000 ms death countdown, and input is dropped from this frame on.
            if (!dying && player.health == 0) {
                SWGGApp.info = false;
                dying = true;
                timer = 3000;
                keys = 0;
            }
            if (autoSteer) {
                int margin = 40960;
                int steerBits = 0;
                if (wingman.prevX - margin > player.x) {
                    keys = steerBits | 8;
                } else if (wingman.prevX + margin < player.x) {
                    keys = steerBits | 2;
                } else {
                    keys = steerBits | 0x8004;
                }
                player.speed = wingman.speed;
            }
            // Bits 0x1020 fire, 0xc00 halt and 0x1 launch a shell; they are checked in that order,
            // and only one acts per frame.
            if ((keys & 0x1020) != 0) {
                player.fire();
            } else if ((keys & 0xc00) != 0) {
                player.halt();
            } else if ((keys & 0x1) != 0) {
                player.launchShell();
            }
            // Bit 0x2 adds the speed-up bits 0x8004 and the left bits 0x2010 (0xa014); bit 0x8
            // adds the speed-up bits and the right bits 0x4040 (0xc044).
            if ((keys & 0x2) != 0) {
                keys |= 0xa014;
            } else if ((keys & 0x8) != 0) {
                keys |= 0xc044;
            }
            int speed = player.speed;
            int dirFlag = 0;
            // Speed changes by elapsed * 204800 / 1024 per frame, for example 10000 for 50 ms. It
            // is capped at 225280 going up and floored at 20480 going down, and it holds when
            // neither key set is pressed.
            if ((keys & 0x8004) != 0) {
                speed += elapsed * 204800 >> 10;
                int maxSpeed = 225280;
                if (autoSteer) {
                    maxSpeed = 163840;
                }
                if (speed > maxSpeed) {
                    speed = maxSpeed;
                }
            } else if ((keys & 0x10100) != 0) {
                speed -= elapsed * 204800 >> 10;
                if (speed < 20480) {
                    speed = 20480;
                }
            }
            player.speed = speed;
            // step is this frame's distance; 50 ms at speed 225280 gives 11000. The player always
            // climbs, with y reduced by step.
            int step = elapsed * speed >> 10;
            int px = player.x;
            int py = player.y - step;
            // Steering works only while pauseTimer is 0; dirFlag 1 or 2 records left or right for
            // the frame choice below.
            if (player.pauseTimer == 0) {
                if ((keys & 0x2010) != 0) {
                    px -= step;
                    if (!autoSteer) {
                        // Moving sideways gives back half of the climb, so a diagonal rises at
                        // half speed while x changes by the full step; x is then clamped
                        // edgeMargin inside the level.
                        py += step >> 1;
                    }
                    if (px < GameLevel.edgeMargin) {
                        px = GameLevel.edgeMargin;
                    }
                    dirFlag = 1;
                } else if ((keys & 0x4040) != 0) {
                    px += step;
                    if (!autoSteer) {
                        py += step >> 1;
                    }
                    if (px >= width - GameLevel.edgeMargin) {
                        px = width - GameLevel.edgeMargin - 1;
                    }
                    dirFlag = 2;
                }
            }
            // Knockback overrides both axes: x moves by knockbackDir per 1024 ms and y moves down
            // by 368640 per 1024 ms.
            if (player.knockbackTimer > 0) {
                px = player.x + (elapsed * player.knockbackDir >> 10);
                py = player.y + (elapsed * 368640 >> 10);
            }
            int collisionFlags = 0;
            int terrain = 0;
            try {
                collisionFlags = getCollisionFlags(px, py);
                terrain = getTerrain(px, py);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!dying) {
                // The target point is accepted when it has no collision flags and its terrain is
                // not 0x85, or when it is terrain 135 while pauseTimer is running. Entering
                // terrain 135 with no pause outside the exit sets health 0 and frame 5 and clears
                // bit 2 on both weapons. While finishing, the player is not moved onto 135.
                if ((collisionFlags == 0 && terrain != 0x85) || (getTerrain(px, py) == 135 && player.pauseTimer > 0)) {
                    if (!finishing && terrain == 135 && player.pauseTimer == 0) {
                        if (!autoSteer && player.frameIndex != 5) {
                            player.health = 0;
                            player.flags |= 0x10;
                            player.setFrame(5);
                            player.secondShot.flags &= ~2;
                            player.mainShot.flags &= ~2;
                        }
                    }
                    if (!finishing || terrain != 135) {
                        player.setPosition(px, py, 0);
                    }
                } else if (getCollisionFlags(px, player.y) == 0 && getTerrain(px, player.y) != 0x85) {
                    if (player.pauseTimer > 0) {
                        player.reset();
                    }
                    player.setPosition(px, player.y, 0);
                } else if (getCollisionFlags(player.x, py) == 0 && getTerrain(player.x, py) != 0x85) {
                    player.setPosition(player.x, py, 0);
                }
            }
            // The body frame follows dirFlag only while the player is alive, not paused and not
            // dying. The second weapon turns to frame 2, 3 or 0 for left, right or straight.
            if (player.frameIndex != dirFlag) {
                if (player.pauseTimer == 0 && !dying && player.health > 0) {
                    player.setFrame(dirFlag);
                }
                int shotMode;
                switch (dirFlag) {
                    case 1: {
                        shotMode = 2;
                        break;
                    }
                    case 2: {
                        shotMode = 3;
                        break;
                    }
                    default: {
                        shotMode = 0;
                        break;
                    }
                }
                if (!dying) {
                    player.secondShot.setFrame(shotMode);
                }
            }
            // The animation delay shrinks with speed: speed 225280 >> 15 is 6, so frames last 1000
            // / 6 = 166 ms; the max keeps the divisor at least 1.
            player.frameDelay = 1000 / Math.max(player.speed >> 3 >> 12, 1);
            // The camera stops following while dying or finishing, so the player can leave the
            // view at the exit.
            if (!dying && !finishing) {
                wingmanLead = Math.max(player.y - wingman.y, 0) >> 12;
                updateCamera();
            }
            super.update(elapsed);
            sortSprites();
            // The two passes alternate. One returns sprites below the view to their pools, pickups
            // included; the other pools enemies waiting in removedSprites.
            if (!evenFrame) {
                // return sprites that scrolled out below the view to their pools
                int size = sprites.size();
                while (--size >= 0) {
                    if (backMap == sprites.elementAt(size) || frontMap == sprites.elementAt(size)) {
                        continue;
                    }
                    Layer sprite = (Layer) sprites.elementAt(size);
                    if (sprite.top > clipBottom) {
                        if (sprite.reserved == 9) {
                            sprites.removeElementAt(size);
                            missilePool.addElement(sprite);
                        } else if (sprite.reserved == 7) {
                            sprites.removeElementAt(size);
                            tankPool.addElement(sprite);
                        } else if (sprite.reserved == 8) {
                            sprites.removeElementAt(size);
                            bombPool.addElement(sprite);
                        } else if (sprite.reserved == 13) {
                            sprites.removeElementAt(size);
                            rocketPool.addElement(sprite);
                        } else if (sprite.reserved == 11) {
                            sprites.removeElementAt(size);
                            mortarPool.addElement(sprite);
                        } else if (sprite.reserved == 32) {
                            sprites.removeElementAt(size);
                            pickupPool.addElement(sprite);
                        }
                    }
                }
            } else {
                moveSpritesToPools(removedSprites);
            }
            evenFrame = !evenFrame;
            // Once the view's bottom is inside the back map, advanceMap shifts everything down.
            // Otherwise up to two more back-map rows are spawned per frame, bottom up, until
            // rowIndex goes negative.
            if (clipBottom <= backMap.height) {
                advanceMap();
            } else if (rowIndex >= 0) {
                spawnFromMap(backMap, rowIndex--, 1);
                if (rowIndex >= 0) {
                    spawnFromMap(backMap, rowIndex--, 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves each element whose reserved tag matches an enemy pool (7, 9, 8, 13, 11) from vector
     * into that pool. Scanning from the end keeps the unvisited indices valid after a removal.
     * Elements that fail the cast are skipped by the catch, and other tags, pickups (32) included,
     * stay in vector.
     */
    public void moveSpritesToPools(Vector vector) {
        int size = vector.size();
        while (--size >= 0) {
            Layer sprite;
            try {
                sprite = (Layer) vector.elementAt(size);
            } catch (Exception e) {
                continue;
            }
            if (sprite.reserved == 7) {
                vector.removeElementAt(size);
                tankPool.addElement(sprite);
            } else if (sprite.reserved == 9) {
                vector.removeElementAt(size);
                missilePool.addElement(sprite);
            } else if (sprite.reserved == 8) {
                vector.removeElementAt(size);
                bombPool.addElement(sprite);
            } else if (sprite.reserved == 13) {
                vector.removeElementAt(size);
                rocketPool.addElement(sprite);
            } else if (sprite.reserved == 11) {
                vector.removeElementAt(size);
                mortarPool.addElement(sprite);
            }
        }
    }

}
