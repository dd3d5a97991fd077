/*
 * A game unit sprite with two roles (0 and 1) and two teams, which owns body, weapon and optional
 * halo child sprites that report back to it as their delegate. Each frame, advance counts down its
 * timers, regenerates energy, runs steer or patrol for player-team units, adjusts speed by terrain
 * and then hands over to Sprite.advance. steer clamps a step toward targetX/targetY, checks tiles
 * and slides along walls, while collide (reached through handleEvent event 101) sorts the other
 * sprite by its flag bits and calls takeDamage. updateBounds then places the children from anchor
 * points. The owner must be a World, setRole must run before loadResource, and body and weapon
 * must be attached before steer, updateBounds or takeDamage run, since they are used without null
 * checks.
 */
import javax.microedition.lcdui.Graphics;

public class CombatUnit extends Sprite {
    /**
     * Positions are fixed point with 12 fractional bits, as the >> 12 pixel conversions below
     * show, so 143360 is 35 px, STEP 20480 is 5 px and TILE_SIZE 65536 is 16 px. These are public,
     * static and not final, so code elsewhere can change them.
     */
    public static int ROAM_RANGE = 143360;
    public static int STEP = 20480;
    public static int TILE_SIZE = 65536;
    /**
     * While positive, advance only counts this down and returns, so nothing else updates and
     * Sprite.advance is skipped; loadResource sets 2000 for player-team role 0 units.
     */
    int pauseTimer;
    int reserveTimer;
    /**
     * Updated every 200 units of frameDelta from lastPosX, so it trails posX by 200 to 400; patrol
     * chases world.player.oldPosX rather than the live x.
     */
    int oldPosX;
    int lastPosX;
    int posSampleTimer;
    /**
     * The grapple Mover from launchGrapple. While it is set, playAttack and launchGrapple do
     * nothing; collide clears it when the grapple touches this unit.
     */
    Mover pendingShot;
    /**
     * Used as the Mover speedX of missiles and grapples, which collide passes to takeDamage as the
     * damage amount.
     */
    int damage;
    int abilityTimer;
    int stunTimer;
    /**
     * Once takeDamage sets burstCount to 6, advance lowers burstCount by one each time this 200
     * timer runs out, until it stops at 0.
     */
    int sparkTimer;
    int burstCount;
    int launchTimer;
    boolean retreating;
    int spawnTimer;
    /**
     * Capped at 128 and raised by 2 every 1000 of regenTimer; activateBoost and launchGrapple each
     * spend 96, so from 0 a unit needs 48 refills (about 48 s at 1000 per second) before it can
     * spend again.
     */
    int energy;
    int regenTimer;
    /**
     * While positive it blocks activateBoost and the steer attack; when advance counts it down to
     * 0 it also puts speed3 back to 163840.
     */
    int specialCooldown;
    /**
     * While knockbackTimer is positive, steer ignores the target: x moves by knockbackSpeed and y
     * by 368640 per 1024 units of frameDelta.
     */
    int knockbackTimer;
    int knockbackSpeed;
    boolean isPlayerTeam;
    /**
     * First index into world.spawnPoints. It starts at -1; advance resets it from getTileType for
     * player-team role 1 units and restarts pathIndex when it changes.
     */
    int zone;
    int role;
    /**
     * The three children get this unit as delegate, so their animation events arrive in
     * handleEvent with s equal to the child.
     */
    Sprite body;
    Sprite weapon;
    Sprite halo;
    int maxHealth;
    int health;
    int attackInterval;
    int attackCooldown;
    int effectCooldown;
    int maxTurn;
    /**
     * Movement per 1024 units of frameDelta: steer moves at most frameDelta * speed3 >> 10 on each
     * axis, e.g. 50 * 163840 >> 10 = 8000 (about 1.95 px).
     */
    int speed3;
    boolean active;
    int contactCooldown;
    int hitCooldown;
    /**
     * Saved by advance so that steer, which takes no argument, can scale its step.
     */
    int frameDelta;
    /**
     * Four pixel offsets {dx, dy}, filled with the ±10 square by loadResource for role 0 only and
     * read by drawCorners.
     */
    int[][] corners;
    /**
     * Tile value under posX, posY, refreshed in advance before the terrain speed switch; stall and
     * drawCorners read the last stored value.
     */
    int terrainCode;
    /**
     * Next waypoint in spawnPoints[zone]. steer treats 10 as the end: at 10 it either steps back
     * to 9 or aims straight up.
     */
    int pathIndex;
    /**
     * For role 1, a target of (0, 0) means none, and steer then picks the next waypoint.
     */
    int targetX;
    int targetY;

    /**
     * Allocates the corner table, starts at full 100 health and zone -1; speeds, damage and the
     * corner offsets come later from loadResource.
     */
    CombatUnit(int n, int n2) {
        super(n, n2);
        this.corners = new int[4][2];
        this.posSampleTimer = 200;
        this.maxHealth = 100;
        this.health = this.maxHealth;
        this.zone = -1;
        this.active = true;
    }

    /**
     * Both roles get 100 maximum health and full health here. Call this before loadResource,
     * because loadResource branches on role.
     */
    void setRole(int role) {
        this.role = role;
        if (this.role == 0) {
            this.maxHealth = 100;
        } else {
            this.maxHealth = 100;
        }
        this.health = this.maxHealth;
    }

    /**
     * Loads a child body from resource n and returns true only when none was attached and
     * loadResource returned 100. The team bits set here are what collide checks on the other unit:
     * 0x4000000 marks a non-player body, which hurts player-team units, and 0x1000000 marks a
     * player-team body, which hurts the others.
     */
    boolean attachBody(int n) {
        final Object o = null;
        if (this.body == null) {
            final Sprite body = new Sprite(n, -1);
            if (body.loadResource(0) != 100) {
                return false;
            }
            (this.body = body).delegate = this;
            if (this.isPlayerTeam) {
                this.body.state = 1;
                this.body.flags |= 0x1000000;
            } else {
                this.body.spare = 2;
                this.body.flags |= 0x4000000;
            }
            return true;
        }
        return false;
    }

    /**
     * Same attach rule as attachBody. Weapon frame 1 acts as the dead or dropped state in steer,
     * updateBounds and handleEvent.
     */
    boolean attachWeapon(int n) {
        final Object o = null;
        if (this.weapon == null) {
            final Sprite weapon = new Sprite(n, -1);
            if (weapon.loadResource(0) != 100) {
                return false;
            }
            weapon.flags |= 0x8;
            (this.weapon = weapon).delegate = this;
            return true;
        }
        return false;
    }

    /**
     * -1 means no halo. updateBounds skips a missing halo, so this is the only optional child.
     */
    boolean attachHalo(int n) {
        if (n == -1) {
            return false;
        }
        final Object o = null;
        if (this.halo == null) {
            final Sprite halo = new Sprite(n, -1);
            if (halo.loadResource(0) != 100) {
                return false;
            }
            (this.halo = halo).delegate = this;
            return true;
        }
        return false;
    }

    /**
     * Runs when the stun from stall runs out: it clears stunTimer and sets bit 0x10, and then,
     * unless the tile under the unit is 135, emits one particle at each corner. Each spawn box is
     * 5×5 px, raised 10 px; e.g. pixel position (100, 50) with corner (-10, -10) gives the box
     * (90, 30) to (95, 35). The colour depends on terrainCode being 160.
     */
    void drawCorners() {
        this.stunTimer = 0;
        this.flags |= 0x10;
        if (((World) this.owner).getTileValue(this.posX, this.posY) == 135) {
            return;
        }
        final int n = 5;
        final ParticleSystem particleSystem = ((World) this.owner).particleSystem;
        int i = 4;
        while (--i >= 0) {
            final int n2 = (this.posX >> 12) + this.corners[i][0];
            final int n3 = n2 + n;
            final int n4 = (this.posY >> 12) - 10 + this.corners[i][1];
            final int n5 = n4 + n;
            particleSystem.setSpawnArea(n2, n4, n3, n5);
            particleSystem.randomSize = true;
            if (this.terrainCode == 160) {
                particleSystem.setColorRange(10139127, 10139127);
            } else {
                particleSystem.setColorRange(10526880, 10526880);
            }
            particleSystem.setAngleRange(0, 359);
            particleSystem.spawnCount = 1;
            particleSystem.setSpeedRange(10, 20);
            particleSystem.lifeRange = 750;
            particleSystem.burstLimit = 5;
            particleSystem.emit();
        }
    }

    void setTarget(int targetX, int targetY) {
        this.targetX = targetX;
        this.targetY = targetY;
    }

    /**
     * Takes the world's next projectile and, when one is free, starts it at world.spawnX/spawnY
     * and aims it at the player. The random y spread comes from nextInt() % 245760, which can be
     * negative, so it lies within about 60 px above or below the player's y. Its damage is this
     * unit's damage, and the frame depends on this unit's bit 0x1000.
     */
    void fireMissile() {
        final World world = (World) this.owner;
        final Mover mover = (Mover) world.nextProjectile();
        if (mover != null) {
            mover.setPosition(world.spawnX, world.spawnY, mover.speed);
            mover.flags |= 0x2;
        }
        if (mover != null) {
            mover.range = -4096;
            mover.mode = 2;
            mover.speedX = this.damage;
            mover.spare = 1;
            final int n = world.player.posY - SWGGApp.game.random.nextInt() % 245760;
            mover.aimAt(world.player.posX, n, 368640);
            if ((this.flags & 0x1000) != 0x0) {
                mover.setFrame(0);
            } else {
                mover.setFrame(1);
            }
            final Mover mover2 = mover;
            mover2.flags |= 0x10;
        }
    }

    /**
     * Refused while cooling down, dead, or with a grapple out. It shows body frame n and restarts
     * attackCooldown. When the body later sends event 201 from a nonzero frame, handleEvent
     * returns it to frame 0 and clears bit 0x8.
     */
    void playAttack(final int n) {
        if (this.attackCooldown != 0 || this.health <= 0 || this.pendingShot != null) {
            return;
        }
        this.body.setFrame(n);
        final Sprite body = this.body;
        body.flags |= 0x10;
        if (this.isPlayerTeam) {
            this.body.spare = 37;
        } else {
            this.body.spare = 54;
        }
        final Sprite body2 = this.body;
        body2.flags |= 0x8;
        this.attackCooldown = this.attackInterval;
    }

    /**
     * Sound plays even when attackCooldown is 0 but no projectile is free, and in that case the
     * cooldown is not restarted. The shell starts a quarter width right of posX at the top edge
     * and moves straight up, since its y velocity is negative. Its speedX of 10 is the damage
     * collide applies.
     */
    void launchShell() {
        if (this.attackCooldown != 0) {
            return;
        }
        if (SWGGApp.game.soundEnabled) {
            SWGGApp.game.playSound(3, 95, false);
        }
        final int n = -512000;
        final int n2 = 0;
        final Mover mover = (Mover) World.spawnSprite(this.owner, Integer.MIN_VALUE);
        if (mover != null) {
            mover.reset();
            mover.setPosition(this.posX + (this.width >> 2), this.top, mover.speed);
            mover.mode = 3;
            mover.speedX = 10;
            mover.range = -4096;
            if (this.isPlayerTeam) {
                mover.spare = 25;
            } else {
                mover.spare = 26;
            }
            mover.setVelocity(n2, n);
            this.attackCooldown = this.attackInterval;
        }
    }

    /**
     * Needs specialCooldown at 0 and at least 96 energy. Score is added unless the touch build has
     * option bit 0 set. Doubling speed3 lasts 3000, after which advance sets it to 163840, not to
     * the value before the boost.
     */
    void activateBoost() {
        if (this.specialCooldown == 0 && this.energy - 96 >= 0) {
            this.energy -= 96;
            if (SWGGApp.isTouch) {
                if ((SWGGApp.game.options & 0x1) == 0x0) {
                    SWGGApp.game.addScore(1000);
                }
            } else {
                SWGGApp.game.addScore(1000);
            }
            this.specialCooldown = 3000;
            this.speed3 <<= 1;
        }
    }

    /**
     * Does nothing while already stunned or on tile 160, or on tile 135 when that tile's flags are
     * 0. Otherwise the 1250 stun holds x still in steer and ends through drawCorners.
     */
    public void stall() {
        if (this.stunTimer != 0 || this.terrainCode == 160) {
            return;
        }
        if (this.terrainCode == 135 && ((World) this.owner).getTileFlags(this.posX, this.posY) == 0) {
            return;
        }
        this.stunTimer = 1250;
        this.setFrame(3);
        if (SWGGApp.game.soundEnabled) {
            SWGGApp.game.playSound(4, 70, false);
        }
    }

    /**
     * Needs no grapple already out, body frame 0 and 96 energy; the energy is spent before the
     * spawn, so a failed spawn still costs 96. The grapple starts a quarter width left of posX and
     * moves up. It is marked state2 1, which collide treats as the returning grapple. Bit 0x2 on
     * the body stays cleared until that collision sets it again.
     */
    void launchGrapple() {
        if (this.pendingShot != null || this.body.currentFrame != 0 || this.energy - 96 < 0) {
            return;
        }
        this.energy -= 96;
        final Mover mover = (Mover) World.spawnSprite(this.owner, Integer.MIN_VALUE);
        if (mover != null) {
            mover.reset();
            final int x = this.posX - (this.width >> 2);
            final int y = this.top;
            final int n = -512000;
            final int n2 = 0;
            mover.setPosition(x, y, mover.speed);
            mover.mode = 3;
            mover.speedX = this.damage;
            mover.range = 819200;
            mover.state2 = 1;
            mover.spare = 26;
            mover.setVelocity(n2, n);
            final Mover mover2 = mover;
            mover2.flags |= 0x10;
            this.pendingShot = mover;
            this.body.flags &= 0xFFFFFFFD;
        }
    }

    /**
     * Chooses and clamps one movement step, checks the tiles it would enter and then moves. It
     * reads frameDelta from the last advance, so it must run inside advance.
     */
    void steer() {
        final World world = (World) this.owner;
        // With fewer than 5 active enemies, role 1 fires a shell and speeds up to 368640 for 2500,
        // and role 0 starts attack frame 1.
        if (this.specialCooldown <= 0 && world.activeEnemies < 5) {
            if (this.role == 1) {
                this.launchShell();
                this.specialCooldown = 2500;
                this.speed3 = 368640;
            } else {
                this.playAttack(1);
            }
        }
        if (this.role == 1) {
            // With no target, role 1 takes the current waypoint; at index 10 it steps back to 9 so
            // the array index stays in range. In the map's lane zone, y is moved by laneOffset.
            if (this.targetX == 0 && this.targetY == 0) {
                if (this.pathIndex >= 10) {
                    --this.pathIndex;
                }
                final int n = world.spawnPoints[this.zone][this.pathIndex][0];
                int n2 = world.spawnPoints[this.zone][this.pathIndex][1];
                ++this.pathIndex;
                if (world.currentMap.lane == this.zone) {
                    n2 += world.currentMap.laneOffset;
                }
                this.setTarget(n, n2);
            }
            // Once the unit reaches or passes above targetY, it moves on to the next waypoint;
            // after the last one it aims 81920 (20 px) above itself, so it keeps moving up.
            if (this.posY <= this.targetY) {
                int n3;
                int n4;
                if (this.pathIndex >= 10) {
                    n3 = this.posX;
                    n4 = this.posY - 81920;
                } else {
                    n3 = world.spawnPoints[this.zone][this.pathIndex][0];
                    n4 = world.spawnPoints[this.zone][this.pathIndex][1];
                    ++this.pathIndex;
                    if (world.currentMap.lane == this.zone) {
                        n4 += world.currentMap.laneOffset;
                    }
                }
                this.setTarget(n3, n4);
            }
        }
        // Retreating units move at a fixed 737280 and dead ones at 163840, whatever speed3 is.
        int n5 = this.frameDelta * this.speed3 >> 10;
        if (this.retreating) {
            n5 = this.frameDelta * 737280 >> 10;
        }
        if (this.health <= 0) {
            n5 = this.frameDelta * 163840 >> 10;
        }
        final int posX = this.posX;
        final int posY = this.posY;
        // Each axis clamps the target to within n5 of the current position. E.g. posX 409600, n5
        // 8000 and targetX 500000 give 417600, and targetX 412000 gives 412000 exactly.
        int n6 = (this.targetX < this.posX - n5) ? (this.posX - n5) : ((this.targetX > this.posX + n5) ? (this.posX + n5) : this.targetX);
        int n7 = (this.targetY < this.posY - n5) ? (this.posY - n5) : ((this.targetY > this.posY + n5) ? (this.posY + n5) : this.targetY);
        // Knockback replaces the clamped step, so the unit may move away from its target.
        if (this.knockbackTimer > 0) {
            n6 = this.posX + (this.frameDelta * this.knockbackSpeed >> 10);
            n7 = this.posY + (this.frameDelta * 368640 >> 10);
        }
        // A step that would leave the owner's area on an axis is dropped on that axis alone.
        if (n6 < 0 || n6 >= this.owner.width) {
            n6 = this.posX;
        }
        if (n7 < 0 || n7 >= this.owner.height) {
            n7 = this.posY;
        }
        // A shift of 12 + TileMap.tileShift (the addition binds first) turns fixed point into cell
        // indices, so tile checks run only when the step enters a new cell.
        if (this.posX >> 12 + TileMap.tileShift != n6 >> 12 + TileMap.tileShift || this.posY >> 12 + TileMap.tileShift != n7 >> 12 + TileMap.tileShift) {
            int n13;
            if (this.role == 0) {
                // Role 0 tests the tile (12 + tileShift) pixels above the destination, since <<
                // binds after +, while role 1 tests the destination itself.
                n13 = world.getTileValue(n6, n7 - (12 + TileMap.tileShift << 12));
            } else {
                n13 = world.getTileValue(n6, n7);
            }
            // A tile value of 134 one tile to the left of the destination fires spawnTrail there,
            // which passes its own effectCooldown check.
            if (world.getTileValue(n6 - TILE_SIZE, n7) == 134) {
                this.spawnTrail(n6 - TILE_SIZE, n7, true);
            }
            // A destination counts as open when its tile flags are 0 and its value is none of 133,
            // 64 or 66.
            if (world.getTileFlags(n6, n7) == 0 && n13 != 133 && n13 != 64 && n13 != 66) {
                // On tile 160, role 0 stalls; on 135, role 0 keeps its y.
                if (n13 == 160) {
                    if (this.role == 0) {
                        this.stall();
                    }
                } else if ((n13 == 135 || n13 == 133) && this.role == 0) {
                    n7 = this.posY;
                }
            } else {
                // A dead, still-flagged unit in zone 4 meeting a blocked tile adds score, spawns a
                // 268435456-type sprite, clears its own bit 0x2 and stops, with its weapon
                // switched to frame 1 and its body marked with bit 0x1.
                if (this.health <= 0 && (this.flags & 0x2) != 0x0 && this.zone == 4) {
                    SWGGApp.game.addScore(1000);
                    final Sprite sprite = World.spawnSprite(this.owner, 268435456);
                    if (sprite != null) {
                        sprite.setPosition(this.posX, this.posY, this.speed + 1);
                        this.owner.addChild(sprite);
                    }
                    this.flags &= 0xFFFFFFFD;
                    this.speed3 = 0;
                    this.weapon.setFrame(1);
                    final Sprite weapon = this.weapon;
                    weapon.flags |= 0x10;
                    final Sprite body = this.body;
                    body.flags |= 0x1;
                }
                // Blocked: try sliding along one axis, otherwise stop
                final int tileValue = world.getTileValue(n6, this.posY);
                final int tileValue2 = world.getTileValue(this.posX, n7);
                // E.g. moving diagonally into a wall on the right, the vertical-only move at the
                // old x may be open, so the unit keeps its x... rather: if the horizontal-only
                // move is open it keeps x motion and drops y; if that fails but the vertical-only
                // move is open it drops x. The dropped axis is also written into the target, so
                // the next steer does not push into the wall again.
                if (world.getTileFlags(n6, this.posY) == 0 && tileValue != 133 && tileValue != 64 && tileValue != 66) {
                    n7 = this.posY;
                    this.targetY = this.posY;
                } else if (world.getTileFlags(this.posX, n7) == 0 && tileValue2 != 133 && tileValue2 != 64 && tileValue2 != 66) {
                    n6 = this.posX;
                    this.targetX = this.posX;
                } else {
                    n6 = this.posX;
                    n7 = this.posY;
                    this.targetX = this.posX;
                    this.targetY = this.posY;
                }
            }
        }
        // Frame 0 covers no horizontal motion, 1 moving left and 2 moving right; the weapon
        // follows with frames 0, 2 and 3.
        int currentFrame = 0;
        if (n6 > this.posX) {
            currentFrame = 2;
        } else if (n6 < this.posX) {
            currentFrame = 1;
        }
        // The direction frame is set only while not stunned. The weapon frame is left alone while
        // it shows frame 1.
        if (this.currentFrame != currentFrame) {
            if (this.stunTimer == 0) {
                this.setFrame(currentFrame);
            }
            int currentFrame2 = 0;
            switch (currentFrame) {
                case 1: {
                    currentFrame2 = 2;
                    break;
                }
                case 2: {
                    currentFrame2 = 3;
                    break;
                }
            }
            if (this.weapon.currentFrame != 1) {
                this.weapon.setFrame(currentFrame2);
            }
        }
        // The y limit is built from the owner's posY and the game's cameraX shifted to fixed
        // point. When the unit's top is beyond it, n7 is capped at that limit plus anchorY.
        final int n14 = -this.owner.posY + (SWGGApp.game.cameraX << 12);
        if (this.top > n14) {
            n7 = Math.min(n7, n14 + this.anchorY);
        }
        // A stunned unit may still change y, but not x.
        if (this.stunTimer != 0) {
            n6 = this.posX;
        }
        // Role 0 never moves onto a destination tile of 135; role 1 moves wherever the checks
        // above allow.
        if (this.role == 1 || (this.role == 0 && world.getTileValue(n6, n7) != 135)) {
            this.setPosition(n6, n7, this.speed);
        }
    }

    /**
     * Within 81920 (20 px) of the player's y, with body frame not 1, it attacks, picking frame 1
     * or 3 from one random bit. Otherwise it steers toward the player's lagged x and current y,
     * and fires a missile whenever launchTimer reaches 0, then re-arms it for 3000 plus up to 7999
     * more.
     */
    void patrol() {
        final CombatUnit player = ((World) this.owner).player;
        final int n = 81920;
        if (this.posY < player.posY + n && this.posY > player.posY - n && this.body.currentFrame != 1) {
            if ((SWGGApp.game.random.nextInt() & 0x1) == 0x0) {
                this.playAttack(1);
                return;
            }
            this.playAttack(3);
        } else {
            this.setTarget(player.oldPosX, player.posY);
            this.steer();
            if (this.launchTimer == 0) {
                this.fireMissile();
                this.launchTimer = 3000 + Math.abs(SWGGApp.game.random.nextInt()) % 8000;
            }
        }
    }

    /**
     * Takes fixed-point coordinates and does nothing for 500 after each emission. It emits 10
     * particles in a 5×5 px box with angles 255 to 285. If b is set for a player-team unit whose
     * abilityTimer is 0, a random bit may also spawn a 32768-type sprite. advance counts
     * abilityTimer down only for role 1.
     */
    void spawnTrail(final int n, final int n2, final boolean b) {
        if (this.effectCooldown != 0) {
            return;
        }
        final int n3 = 5;
        final int n4 = n >> 12;
        final int n5 = n4 + n3;
        final int n6 = n2 >> 12;
        final int n7 = n6 + n3;
        final ParticleSystem particleSystem = ((World) this.owner).particleSystem;
        particleSystem.setSpawnArea(n4, n6, n5, n7);
        particleSystem.randomSize = true;
        particleSystem.setColorRange(15705410, 15705410);
        particleSystem.setAngleRange(255, 285);
        particleSystem.spawnCount = 10;
        particleSystem.setSpeedRange(10, 45);
        particleSystem.lifeRange = 700;
        particleSystem.burstLimit = 10;
        particleSystem.emit();
        this.effectCooldown = 500;
        if (this.isPlayerTeam && b && this.abilityTimer == 0 && (SWGGApp.game.random.nextInt() & 0x1) != 0x0) {
            final Sprite sprite = World.spawnSprite(this.owner, 32768);
            if (sprite != null) {
                sprite.setPosition(this.posX, this.posY, this.speed + 1);
                this.owner.addChild(sprite);
            }
            this.abilityTimer = 1000;
        }
    }

    /**
     * Event 101 is a collision that goes to collide. Event 201 comes from this unit or a child,
     * and the branches below decide which one and act on its frame. Any other event, and any 201
     * not handled, goes to Sprite.handleEvent only when s is this unit; otherwise false is
     * returned.
     */
    public boolean handleEvent(final Sprite s, final int n, final Object o, final int n2) {
        if (n == 201) {
            Label_0286: {
                // When this unit is at frame 5, bits 0x2 and 0x10 are cleared, and control then
                // falls through to the body reset below as well.
                if (s == this && this.currentFrame == 5) {
                    final Sprite sprite = this;
                    sprite.flags &= 0xFFFFFFFD;
                    final Sprite sprite2 = this;
                    sprite2.flags &= 0xFFFFFFEF;
                }
                else if (s != this.body || this.body.currentFrame == 0) {
                    if (s == this.weapon) {
                        if (this.weapon.currentFrame == 1) {
                            // A dead unit's dropped weapon checks the tile under it: 160 emits
                            // particles and sets bit 0x1, and 135 sets bit 0x1. Every value other
                            // than 135, including 160, clears bit 0x10. A player-team unit then
                            // calls onReachGoal, and any other unit adds score.
                            if (this.health <= 0) {
                                int n3;
                                if (this.role == 0) {
                                    n3 = ((World) this.owner).getTileValue(this.weapon.posX, this.weapon.posY);
                                }
                                else {
                                    n3 = ((World) this.owner).getTileValue(this.weapon.left, this.weapon.top);
                                }
                                if (n3 == 160) {
                                    final int n4 = 5;
                                    final int n5 = this.posX >> 12;
                                    final int n6 = n5 + n4;
                                    final int n7 = this.posY >> 12;
                                    final int n8 = n7 + n4;
                                    final ParticleSystem particleSystem = ((World) this.owner).particleSystem;
                                    particleSystem.setSpawnArea(n5, n7, n6, n8);
                                    particleSystem.randomSize = true;
                                    particleSystem.setColorRange(10139127, 10139127);
                                    particleSystem.setAngleRange(45, 135);
                                    particleSystem.spawnCount = 10;
                                    particleSystem.setSpeedRange(25, 45);
                                    particleSystem.lifeRange = 700;
                                    particleSystem.burstLimit = 9;
                                    particleSystem.emit();
                                    final Sprite weapon = this.weapon;
                                    weapon.flags |= 0x1;
                                }
                                if (n3 == 135) {
                                    final Sprite weapon2 = this.weapon;
                                    weapon2.flags |= 0x1;
                                }
                                else {
                                    final Sprite weapon3 = this.weapon;
                                    weapon3.flags &= 0xFFFFFFEF;
                                }
                                if (this.isPlayerTeam) {
                                    ((World) this.owner).onReachGoal();
                                }
                                else {
                                    SWGGApp.game.addScore(1000);
                                }
                            }
                            // Weapon frame 1 consumes the event whether the unit is alive or dead.
                            return true;
                        }
                    }
                    else if (s == this && this.currentFrame == 3) {
                        return true;
                    }
                    // Anything unmatched here leaves the block and reaches the fallback to
                    // Sprite.handleEvent, skipping the body reset.
                    break Label_0286;
                }
                // Ends an attack animation: the body goes back to frame 0, clears spare and clears
                // bit 0x8, which playAttack set.
                final Sprite body = this.body;
                body.setFrame(0);
                this.body.spare = 0;
                final Sprite body2 = this.body;
                body2.flags &= 0xFFFFFFF7;
                return true;
            }
        }
        else if (n == 101) {
            this.collide((Sprite) o);
            return true;
        }
        if (s == this) {
            return super.handleEvent(s, n, o, n2);
        }
        return false;
    }

    /**
     * Keeps y below the owner's height; an out-of-range y is set one pixel (4096) above the bottom
     * edge.
     */
    public void setPosition(final int posX, int n, final int n2) {
        if (this.owner != null && n >= this.owner.height) {
            n = this.owner.height - 4096;
        }
        super.setPosition(posX, n, n2);
    }

    /**
     * Order matters: pauseTimer returns first, then the timers count down, then movement runs,
     * then terrain sets speed3, and Sprite.advance is last. A retreating unit returns after steer
     * and skips the terrain step and Sprite.advance.
     */
    public void advance(final int frameDelta) {
        this.frameDelta = frameDelta;
        if (this.pauseTimer > 0) {
            this.pauseTimer -= frameDelta;
            if (this.pauseTimer <= 0) {
                this.pauseTimer = 0;
            }
            return;
        }
        this.posSampleTimer -= frameDelta;
        if (this.posSampleTimer <= 0) {
            this.posSampleTimer = 200;
            this.oldPosX = this.lastPosX;
            this.lastPosX = this.posX;
        }
        // Only player-team role 1 units track their zone; the role 0 branch handles the launch
        // timer and ends a stun through drawCorners.
        if (this.role == 1) {
            if (this.isPlayerTeam) {
                final int tileType = ((World) this.owner).getTileType(this.posX, this.posY);
                if (this.zone != tileType) {
                    this.pathIndex = 0;
                    this.zone = tileType;
                }
            }
            this.abilityTimer -= frameDelta;
            if (this.abilityTimer <= 0) {
                this.abilityTimer = 0;
            }
        }
        else {
            this.launchTimer -= frameDelta;
            if (this.launchTimer < 0) {
                this.launchTimer = 0;
            }
            if (this.stunTimer > 0) {
                this.stunTimer -= frameDelta;
                if (this.stunTimer <= 0) {
                    this.drawCorners();
                }
            }
        }
        // The regen timer starts at 0, so the first refill comes on the first frame that reaches
        // here, and then every 1000 after that.
        this.regenTimer -= frameDelta;
        if (this.regenTimer < 0) {
            this.regenTimer = 1000;
            this.energy = Math.min(128, this.energy + 2);
        }
        if (this.specialCooldown > 0) {
            this.specialCooldown -= frameDelta;
            if (this.specialCooldown <= 0) {
                this.specialCooldown = 0;
                // This overwrites any speed, including the 81920 that loadResource gives
                // non-player units.
                this.speed3 = 163840;
            }
        }
        this.sparkTimer -= frameDelta;
        if (this.sparkTimer < 0) {
            this.sparkTimer = 0;
            --this.burstCount;
            if (this.burstCount < 0) {
                this.burstCount = 0;
            }
            else {
                this.sparkTimer = 200;
            }
        }
        this.attackCooldown -= frameDelta;
        if (this.attackCooldown < 0) {
            this.attackCooldown = 0;
        }
        this.knockbackTimer -= frameDelta;
        if (this.knockbackTimer < 0) {
            this.knockbackTimer = 0;
        }
        this.effectCooldown -= frameDelta;
        if (this.effectCooldown < 0) {
            this.effectCooldown = 0;
        }
        this.contactCooldown -= frameDelta;
        if (this.contactCooldown < 0) {
            this.contactCooldown = 0;
        }
        this.hitCooldown -= frameDelta;
        if (this.hitCooldown < 0) {
            this.hitCooldown = 0;
        }
        // A dead role 1 unit that still has bit 0x2 drops an item every 500. nextInt bit 0 picks
        // the sprite type, and bits 1 to 4 shift it by 5 px or leave it in place on each axis.
        // E.g. low bits 01110 give the 1073741824 type, x + 5 px and y - 5 px.
        if (this.role == 1 && this.health < 1 && (this.flags & 0x2) != 0x0) {
            this.spawnTimer -= frameDelta;
            if (this.spawnTimer < 0) {
                final int nextInt = SWGGApp.game.random.nextInt();
                Sprite sprite2;
                if ((nextInt & 0x1) != 0x0) {
                    sprite2 = World.spawnSprite(this.owner, 65536);
                }
                else {
                    sprite2 = World.spawnSprite(this.owner, 1073741824);
                }
                if (sprite2 != null) {
                    final int off = 20480;
                    int n = this.posX;
                    if ((nextInt & 0x2) != 0x0) {
                        if ((nextInt & 0x4) != 0x0) {
                            n += off;
                        }
                        else {
                            n -= off;
                        }
                    }
                    int n2 = this.posY;
                    if ((nextInt & 0x8) != 0x0) {
                        if ((nextInt & 0x10) != 0x0) {
                            n2 += off;
                        }
                        else {
                            n2 -= off;
                        }
                    }
                    sprite2.setPosition(n, n2, this.speed + 1);
                    this.owner.addChild(sprite2);
                }
                this.spawnTimer = 500;
            }
        }
        if (this.retreating) {
            this.steer();
            return;
        }
        // Only player-team units move from here. delay is 1000 divided by the pixel speed divided
        // by 8 for role 1 or by 4 for role 0, e.g. speed3 163840 gives 1000/5 = 200 for role 1 and
        // 1000/10 = 100 for role 0.
        if (this.isPlayerTeam) {
            if (this.role == 1) {
                this.steer();
                this.delay = 1000 / Math.max(this.speed3 >> 3 >> 12, 1);
            }
            else {
                this.patrol();
                this.delay = 1000 / Math.max(this.speed3 >> 2 >> 12, 1);
            }
        }
        this.terrainCode = ((World) this.owner).getTileValue(this.posX, this.posY);
        final int terrainCode = this.terrainCode;
        // A role 0 unit on tile 160, unless stunned, slows to 40960. It gets back to 163840 only
        // if speed3 is still exactly 40960 when it leaves, so a boost or hit speed set in between
        // is kept.
        switch (terrainCode) {
            case 160: {
                if (this.role == 0 && this.stunTimer == 0) {
                    this.speed3 = 40960;
                    break;
                }
                break;
            }
            default: {
                if (this.role == 0 && this.speed3 == 40960) {
                    this.speed3 = 163840;
                    break;
                }
                break;
            }
        }
        super.advance(frameDelta);
    }

    /**
     * Everything here is set up only when the load returns 100. Role must already be set, because
     * the damage, corners and launchTimer depend on it.
     */
    public int loadResource(final int n) {
        final int loadResource = super.loadResource(n);
        if (loadResource == 100) {
            this.flags |= 0x8;
            this.energy = 128;
            this.pauseTimer = 0;
            if (this.role == 0) {
                this.attackInterval = 500;
                this.damage = 5;
                if (this.isPlayerTeam) {
                    // Difficulty 2 doubles player-team role 0 damage, and difficulty 0 doubles it
                    // for the other team's role 0 units; role 1 damage stays 5.
                    if (SWGGApp.game.difficulty == 2) {
                        this.damage <<= 1;
                    }
                    this.pauseTimer = 2000;
                }
                else if (SWGGApp.game.difficulty == 0) {
                    this.damage <<= 1;
                }
                this.maxTurn = 49152;
                this.launchTimer = 11000;
                this.corners[0][0] = -10;
                this.corners[0][1] = -10;
                this.corners[1][0] = -10;
                this.corners[1][1] = 10;
                this.corners[2][0] = 10;
                this.corners[2][1] = -10;
                this.corners[3][0] = 10;
                this.corners[3][1] = 10;
            }
            else if (this.role == 1) {
                this.attackInterval = 500;
                this.damage = 5;
                this.maxTurn = 49152;
            }
            // These team bits are what collide on other units checks when being rammed: 0x2000000
            // for player team and 0x8000000 otherwise.
            if (this.isPlayerTeam) {
                this.setFrame(0);
                this.speed3 = 163840;
                this.flags |= 0x2000000;
                this.state = 2;
            }
            else {
                this.speed3 = 81920;
                this.flags |= 0x8000000;
                this.state = 1;
                this.spare |= 18;
            }
        }
        return loadResource;
    }

    /**
     * The first matching branch wins, and contactCooldown blocks everything. A player-team unit
     * reacts only to non-player bodies (0x4000000) and projectiles; any other sprite touching it
     * has no effect because the outer if takes the whole player-team case.
     */
    public void collide(final Sprite sprite) {
        if (this.contactCooldown != 0) {
            return;
        }
        if (this.isPlayerTeam) {
            // The damage is world.player's damage. A role 1 unit speeds up for 2500; a role 0 unit
            // is knocked back for 750 when the other sprite shows frame 2, and otherwise pauses
            // for 125 with no speed.
            if ((sprite.flags & 0x4000000) != 0x0 && this.hitCooldown == 0) {
                this.takeDamage(((World) this.owner).player.damage);
                if (this.health > 0) {
                    final Sprite sprite2 = World.spawnSprite(this.owner, 65536);
                    if (sprite2 != null) {
                        sprite2.setPosition(this.posX, this.posY, this.speed + 1);
                        this.owner.addChild(sprite2);
                    }
                }
                this.hitCooldown = 500;
                if (this.role == 1) {
                    this.specialCooldown = 2500;
                    this.speed3 = 368640;
                }
                else if (this.knockbackTimer == 0) {
                    if (sprite.currentFrame == 2) {
                        this.knockbackTimer = 750;
                        this.knockbackSpeed = -368640;
                    }
                    else {
                        this.knockbackTimer = 125;
                        this.knockbackSpeed = 0;
                    }
                }
            }
            else if ((sprite.flags & Integer.MIN_VALUE) != 0x0 && this.hitCooldown == 0) {
                final Mover mover = (Mover) sprite;
                // Projectiles with state2 2 do no damage here. A grapple with state2 1 grants the
                // speed-up and a longer 1000 hit cooldown.
                if (mover.state2 != 2) {
                    final Sprite sprite3 = World.spawnSprite(this.owner, 65536);
                    if (sprite3 != null) {
                        sprite3.setPosition(mover.posX, mover.posY, this.speed + 1);
                        this.owner.addChild(sprite3);
                    }
                    this.takeDamage(mover.speedX);
                }
                if (mover.state2 == 1) {
                    this.specialCooldown = 2500;
                    this.speed3 = 368640;
                    this.hitCooldown = 1000;
                }
                else {
                    this.hitCooldown = 500;
                }
            }
        }
        // Ramming by an active role-1 unit while not attacking
        else if (((sprite.flags & 0x8000000) != 0x0 || (sprite.flags & 0x2000000) != 0x0) && ((CombatUnit) sprite).role == 1 && (((CombatUnit) sprite).flags & 0x2) != 0x0 && this.body.currentFrame == 0 && this.hitCooldown == 0) {
            if (SWGGApp.isTouch) {
                if ((SWGGApp.game.options & 0x1) == 0x0) {
                    SWGGApp.game.addScore(1000);
                }
            }
            else {
                SWGGApp.game.addScore(1000);
            }
            if (SWGGApp.game.difficulty != 0) {
                this.takeDamage(5);
            }
            this.hitCooldown = 200;
            this.knockbackTimer = 200;
            this.knockbackSpeed = 0;
        }
        else if ((sprite.flags & 0x8000) != 0x0) {
            if (this.stunTimer == 0) {
                this.speed3 = 102400;
            }
        }
        else if ((sprite.flags & Integer.MIN_VALUE) != 0x0) {
            if (this.body.currentFrame == 0) {
                final Mover mover2 = (Mover) sprite;
                if (mover2.state2 == 2) {
                    this.takeDamage(mover2.speedX);
                    if (SWGGApp.isTouch) {
                        if ((SWGGApp.game.options & 0x1) == 0x0) {
                            SWGGApp.game.addScore(1000);
                        }
                    }
                    else {
                        SWGGApp.game.addScore(1000);
                    }
                    this.spawnTrail(this.posX, mover2.posY, false);
                    if (this.knockbackTimer == 0) {
                        this.knockbackTimer = 275;
                        this.knockbackSpeed = 0;
                        if (this.posX < mover2.posX) {
                            this.knockbackSpeed = -368640;
                        }
                        else if (this.posX > mover2.posX) {
                            this.knockbackSpeed = 368640;
                        }
                    }
                }
                else if (mover2.state2 == 1) {
                    if (this.currentFrame != 5) {
                        final Mover mover3 = mover2;
                        mover3.flags |= 0x1;
                        mover2.locked = false;
                        final Sprite body = this.body;
                        body.flags |= 0x2;
                        this.pendingShot = null;
                    }
                }
                else {
                    this.takeDamage(mover2.speedX);
                    if (this.role == 1) {
                        final Sprite sprite4 = World.spawnSprite(this.owner, 65536);
                        if (sprite4 != null) {
                            sprite4.setPosition(sprite.posX, sprite.posY, this.speed + 1);
                            this.owner.addChild(sprite4);
                        }
                    }
                }
            }
        }
        else if ((sprite.flags & 0x10000000) != 0x0) {
            this.takeDamage(((Hitbox) sprite).waitTimer);
            if (this.health > 0) {
                this.contactCooldown = 1000;
            }
        }
        else if ((sprite.flags & 0x2000) != 0x0) {
            this.takeDamage(10);
            if (this.health > 0) {
                this.contactCooldown = 1000;
            }
        }
        else if ((sprite.flags & 0x4000) != 0x0 && this.stunTimer == 0) {
            this.takeDamage(5);
            if (this.health > 0) {
                this.contactCooldown = 1000;
            }
        }
        else if ((sprite.flags & 0x1000000) != 0x0 && this.hitCooldown == 0) {
            this.takeDamage(((World) this.owner).rival.damage);
            final Sprite sprite5 = World.spawnSprite(this.owner, 65536);
            if (sprite5 != null) {
                sprite5.setPosition(sprite.posX, this.posY, this.speed + 1);
                this.owner.addChild(sprite5);
            }
            this.hitCooldown = this.attackInterval;
        }
        else if ((sprite.flags & 0x40000) != 0x0 && (sprite.flags & 0x2) != 0x0 && this.stunTimer == 0) {
            final Pickup pickup = (Pickup)sprite;
            boolean b = false;
            switch (pickup.pickupType) {
                case 32: {
                    if (this.health == this.maxHealth) {
                        break;
                    }
                    this.health = Math.min(this.health + pickup.bonusA, this.maxHealth);
                    pickup.flags &= 0xFFFFFFFD;
                    b = true;
                    break;
                }
                default: {
                    break;
                }
                case 33:
                case 34:
                case 35: {
                    SWGGApp.game.score += pickup.bonusB;
                    ((World) this.owner).updateScoreLabel();
                    ((World) this.owner).showFloatingText(pickup.bonusB, pickup.posX, pickup.top);
                    pickup.flags &= 0xFFFFFFFD;
                    b = true;
                    break;
                }
            }
        }
        else if ((sprite.flags & 0x400000) != 0x0 && this.hitCooldown == 0) {
            final Enemy enemy = (Enemy)sprite;
            if (enemy.currentFrame == 3) {
                if (this.posY - sprite.posY >= 0) {
                    if (SWGGApp.isTouch) {
                        if ((SWGGApp.game.options & 0x1) == 0x0) {
                            SWGGApp.game.addScore(1000);
                        }
                    }
                    else {
                        SWGGApp.game.addScore(1000);
                    }
                    this.knockbackTimer = 275;
                    this.knockbackSpeed = 0;
                    if (this.posX < enemy.posX) {
                        this.knockbackSpeed = -368640;
                    }
                    else if (this.posX > enemy.posX) {
                        this.knockbackSpeed = 368640;
                    }
                }
                this.takeDamage(5);
                this.hitCooldown = 750;
                final Sprite sprite6 = World.spawnSprite(this.owner, 65536);
                if (sprite6 != null) {
                    sprite6.setPosition(enemy.posX, this.posY, this.speed + 1);
                    this.owner.addChild(sprite6);
                }
            }
        }
        else if ((sprite.flags & 0x200000) != 0x0 && this.body.currentFrame == 0) {
            final Enemy enemy2 = (Enemy)sprite;
            this.takeDamage(5);
            enemy2.takeDamage(enemy2.maxHealth);
            this.spawnTrail(enemy2.posX, enemy2.posY, false);
        }
        else if ((sprite.flags & 0x80000) != 0x0) {
            final Enemy enemy3 = (Enemy)sprite;
            if (enemy3.currentFrame != 2) {
                this.takeDamage(5);
                enemy3.takeDamage(enemy3.maxHealth);
            }
        }
    }

    /**
     * Runs after Sprite.updateBounds. It reshapes the collision box, keeps the `speed` value in
     * step with y and moves the children, and it needs body and weapon attached.
     */
    public void updateBounds() {
        super.updateBounds();
        if (this.owner == null) {
            return;
        }
        final World world = (World) this.owner;
        // Role 0 gets a fixed box height of 35 px from its top; role 1 trims 5 px off its bottom.
        if (this.role == 0) {
            this.bottom = this.top + CombatUnit.ROAM_RANGE;
        }
        else {
            this.bottom -= CombatUnit.STEP;
        }
        // speed follows posY, or a fixed 4096000 while stunned, and each change sets bit 0x20 on
        // the owner. Children get it plus or minus 4096 or 8192 as their third setPosition
        // argument.
        if (this.posY != this.speed) {
            if (this.stunTimer == 0) {
                this.speed = this.posY;
                final Group owner = this.owner;
                owner.flags |= 0x20;
            }
            else {
                this.speed = 4096000;
                final Group owner2 = this.owner;
                owner2.flags |= 0x20;
            }
        }
        // Child offset = (anchor 1 − anchor 0) in pixels, shifted into fixed point; e.g. anchors
        // (12, 4) and (10, 10) give (+8192, −24576). A weapon on frame 1 stays where it was
        // dropped.
        if (this.role == 0) {
            this.getAnchor(world.tmpPos, 1);
            final int n = world.tmpPos[0];
            final int n2 = world.tmpPos[1];
            this.getAnchor(world.tmpPos, 0);
            final int n3 = world.tmpPos[0];
            final int n4 = world.tmpPos[1];
            final int n5 = n - n3 << 12;
            final int n6 = n2 - n4 << 12;
            this.body.setPosition(this.posX + n5, this.posY + n6, this.speed + 4096);
            if (this.weapon.currentFrame != 1) {
                this.weapon.setPosition(this.posX + n5, this.posY + n6, this.speed + 8192);
            }
        }
        else if (this.role == 1) {
            // Role 1 picks the anchor from the body frame plus one, so the body offset follows its
            // animation. The weapon's bit 0x2 is cleared only on frames 2 and 3, and the halo's
            // bit 0x2 is cleared once the weapon shows frame 1.
            this.getAnchor(world.tmpPos, this.body.currentFrame + 1);
            final int n7 = world.tmpPos[0];
            final int n8 = world.tmpPos[1];
            this.getAnchor(world.tmpPos, 0);
            final int n9 = world.tmpPos[0];
            final int n10 = world.tmpPos[1];
            final int n11 = n7 - n9 << 12;
            final int n12 = n8 - n10 << 12;
            this.body.setPosition(this.posX + n11, this.posY + n12, this.speed + 8192);
            if (this.weapon.currentFrame != 2 && this.weapon.currentFrame != 3) {
                final Sprite weapon = this.weapon;
                weapon.flags |= 0x2;
            }
            else {
                final Sprite weapon2 = this.weapon;
                weapon2.flags &= 0xFFFFFFFD;
            }
            if (this.weapon.currentFrame != 1) {
                this.weapon.setPosition(this.posX + n11, this.posY + n12, this.speed + 4096);
            }
            if (this.halo != null) {
                this.halo.setPosition(this.posX, this.posY, this.speed - 4096);
                if (this.weapon.currentFrame == 1) {
                    final Sprite halo = this.halo;
                    halo.flags &= 0xFFFFFFFD;
                }
            }
        }
    }

    /**
     * With the global showBounds switch on, it outlines the collision box, adding the owner's
     * offset before the 12-bit shift to pixels.
     */
    public void paint(final Graphics graphics) {
        super.paint(graphics);
        if (SWGGApp.showBounds) {
            graphics.setColor(16711935);
            graphics.drawRect(this.left + this.owner.posX >> 12, this.top + this.owner.posY >> 12, this.right - this.left >> 12, this.bottom - this.top >> 12);
        }
    }

    /**
     * Does nothing once health is 0. Health is reduced for role 1 units, and for role 0 units only
     * when they are not on the player team and the world is not cooperative; e.g. a player-team
     * role 0 unit never loses health here.
     */
    void takeDamage(final int n) {
        if (this.health <= 0) {
            return;
        }
        final World world = (World) this.owner;
        if ((!world.cooperative || this.role != 0) && (!this.isPlayerTeam || this.role != 0)) {
            this.health -= n;
        }
        if (this.health <= 0) {
            this.health = 0;
            // A player-team role 1 unit reaching 0 calls onReachGoal and sets exitReached, but
            // only while world.player is still alive; other units drop their weapon (frame 1) and
            // mark their body with bit 0x1.
            if (this.role == 1 && this.isPlayerTeam) {
                if (world.player.health > 0) {
                    world.onReachGoal();
                    world.exitReached = true;
                }
            }
            else {
                this.weapon.setFrame(1);
                final Sprite weapon = this.weapon;
                weapon.flags |= 0x10;
                final Sprite body = this.body;
                body.flags |= 0x1;
            }
            if (this.role == 0) {
                this.setFrame(4);
            }
            else {
                this.setFrame(0);
            }
            // A defeated non-player role 1 unit clears bit 0x10 on world.player and heads to the
            // map's spawnX at y 0.
            if (!this.isPlayerTeam && this.role == 1) {
                final Sprite player = world.player;
                player.flags &= 0xFFFFFFEF;
                this.setTarget(world.currentMap.spawnX, 0);
            }
        }
        else {
            // A surviving player-team role 1 unit on a level index below 4 starts retreating at 20
            // health or less, e.g. 25 − 5 = 20. Each later hit while in that range calls
            // onReachGoal again.
            if (this.isPlayerTeam && this.role == 1 && world.levelIndex < 4 && this.health <= 20) {
                this.retreating = true;
                world.onReachGoal();
            }
            // burstCount restarts at 6 even for player-team role 0 units whose health was not
            // reduced, unless the world is cooperative.
            if (!world.cooperative || this.role != 0) {
                this.burstCount = 6;
            }
        }
    }
}
