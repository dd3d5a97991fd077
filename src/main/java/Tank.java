/*
 * A tank sprite that drives along waypoint paths, fires a main shot, launches shells, and takes
 * damage or healing from collisions. The level calls update each frame; update counts down every
 * timer, then calls steer for human-flagged or dead tanks, which moves toward targetX/targetY and
 * checks terrain and collisions. handleEvent passes event 101 to onCollide, and onCollide's damage
 * goes through takeDamage, which can start the level exit. getPercent does the setup once it
 * reports 100. spawnMainShot and spawnSecondShot must succeed before fire, launchShell or a side-0
 * updateBounds runs, since those read mainShot and secondShot.
 */
import javax.microedition.lcdui.Graphics;

public class Tank extends Layer {

    /**
     * 143360 is 35 << 12. updateBounds sets bottom to top plus this for side-0 tanks.
     */
    public static int AHEAD_OFFSET = 143360;
    /**
     * 20480 is 5 << 12. updateBounds subtracts it from bottom for tanks not on side 0.
     */
    public static int STEP_SIZE = 20480;
    public static int SPRITE_UNIT = 65536;
    /**
     * Used as the fire interval and as the base invulnerability time after a hit; a mode-1 shell
     * hit doubles it to 1000.
     */
    public static int COOLDOWN = 500;

    /**
     * Set by launchShell and cleared in onCollide when a mode-1 shell touches a non-human tank.
     * While it is set, neither fire nor launchShell does anything.
     */
    Projectile activeShell;
    Layer mainShot;
    Layer secondShot;
    int maxHealth = 100;
    int health = maxHealth;
    /**
     * Stays in 0..128: getPercent fills it to 128, update adds 2 every 1000 ms up to 128, and
     * launchShell spends 96. From 128, one shell leaves 32, so the next one needs 32 more seconds
     * of recharge.
     */
    int energy;
    /**
     * Once set, update skips terrain handling and super.update, and only runs steer after the
     * timers.
     */
    boolean dead;

    int shotPower;
    int invulnTimer;

    /**
     * While positive, update only counts it down and returns, so the tank is frozen. getPercent
     * sets 2000 for a human-flagged side-0 tank.
     */
    int stunTimer;
    /**
     * Set to 1400 by halt and counted down in update only for tanks not on side 1. While it is
     * nonzero, steer keeps x, the facing frame is held, and updateBounds moves depth to 4096000.
     */
    int pauseTimer;
    int aimAngle;
    /**
     * Last elapsed time. steer scales speeds by frameDelta * speed >> 10, so speeds are world
     * units per 1024 ms.
     */
    int frameDelta;
    /**
     * Every 200 ms update copies lastX into prevX and x into lastX, so prevX is x from one sample
     * earlier.
     */
    int prevX;
    int lastX;
    int boostTimer;
    int hurtTimer;
    int stepTimer = 200;
    int blinkCount;
    int fireInterval;

    int rechargeTimer;
    /**
     * While positive, steer ignores the target and moves x by knockbackDir and y by 0x5a000, both
     * scaled per 1024 ms.
     */
    int knockbackTimer;
    int knockbackDir;
    /**
     * While nonzero, onCollide ignores every collision.
     */
    int hitCooldown;
    int fireCooldown;

    int terrainType;
    /**
     * World units per 1024 ms. Example: speed 0x28000 with frameDelta 50 gives 50 * 163840 >> 10 =
     * 8000 units in that frame.
     */
    int speed;
    boolean active;
    boolean isHuman;
    int side;
    /**
     * -1 until update assigns it for a human-flagged side-1 tank. steer uses it as the first index
     * into level.spawnPoints.
     */
    int zoneIndex;
    int pathIndex;
    /**
     * steer treats a target of (0, 0) as none set and picks the first waypoint.
     */
    int targetX;
    int targetY;

    Tank(int resource, int palette) {
        super(resource, palette);
        zoneIndex = -1;
        active = true;
    }

    /**
     * Also restores full health.
     */
    void setSide(int side)
    {
        this.side = side;
        maxHealth = 100;
        health = maxHealth;
    }

    /**
     * Returns false and leaves mainShot unchanged when the new layer's getPercent(0) is not 100.
     * Flag 0x4000000 is the bit that onCollide checks on a human-flagged tank to take damage from
     * a main shot.
     */
    boolean spawnMainShot(int resource)
    {
        Layer shot = new Layer(resource, -1);
        if(shot.getPercent(0) != 100)
            return false;
        shot.nextHandler = this;
        shot.spare = 2;
        shot.flags |= 0x4000000;
        mainShot = shot;
        return true;
    }

    /**
     * Same check as spawnMainShot. handleEvent watches this layer's frame 1 to react to the tank's
     * death.
     */
    boolean spawnSecondShot(int resource)
    {
        Layer shot = new Layer(resource, -1);
        if(shot.getPercent(0) != 100)
            return false;
        shot.flags |= 8;
        secondShot = shot;
        secondShot.nextHandler = this;
        return true;
    }

    /**
     * Ends a pause early. update calls it when pauseTimer runs out.
     */
    void reset()
    {
        pauseTimer = 0;
        flags |= 0x10;
    }

    void setTarget(int tx, int ty)
    {
        targetX = tx;
        targetY = ty;
    }

    void fire()
    {
        if(fireCooldown == 0 && health > 0 && activeShell == null)
        {
            // Frame 1 marks the shot as busy. handleEvent's event 201 from mainShot puts it back
            // on frame 0, which launchShell also waits for.
            mainShot.setFrame(1);
            mainShot.flags |= 0x10;
            mainShot.spare = 54;
            mainShot.flags |= 8;
            // The shot cooldown restarts at fireInterval, which getPercent sets to COOLDOWN.
            fireCooldown = fireInterval;
            SWGGApp.instance.playSound();
        }
    }

    // Holds the tank in place for a while, except on terrain 160
    public void halt()
    {
        // Testing pauseTimer == 0 keeps repeated calls from restarting the 1400 ms pause.
        if(pauseTimer == 0 && terrainType != 160)
        {
            // On terrain 135 the pause only starts where the level reports collision flags at the
            // tank's position.
            if(terrainType == 135 && ((GameLevel)parent).getCollisionFlags(x, y) == 0)
                return;
            pauseTimer = 1400;
            setFrame(3);
        }
    }

    void launchShell()
    {
        if(activeShell == null && mainShot.frameIndex == 0 && energy >= 96)
        {
            // Takes a pooled sprite carrying bit 0x80000000, the same bit onCollide checks before
            // casting a target to Projectile. If the pool is empty, nothing changes and no energy
            // is spent.
            Projectile shell = (Projectile)GameLevel.takeSpriteWithFlag(parent, Integer.MIN_VALUE);
            if(shell == null)
                return;
            // onCollide sets this bit again when a non-human tank with health left touches a
            // mode-1 shell.
            mainShot.flags &= ~2;
            shell.resetState();
            // Starts a quarter width left of x at the top edge. The negative y velocity sends it
            // toward smaller y, up the screen.
            int shellX = x - (width >> 2);
            int shellY = top;
            int velocityY = -512000;
            int velocityX = 0;
            shell.setPosition(shellX, shellY, shell.depth);
            shell.bounceCount = 3;
            shell.damage = shotPower;
            shell.homingRange = 819200;
            shell.mode = 1;
            shell.spare = 26;
            shell.launch(velocityX, velocityY);
            shell.flags |= 0x10;
            activeShell = shell;
            // Example: energy 100 leaves 4 after this.
            energy -= 96;
        }
    }

    void steer()
    {
        GameLevel level = (GameLevel)parent;
        // Rearms every time boostTimer has run out while wingmanLead is below 5. update drops
        // speed back to 0x28000 when the 2500 ms end.
        if(boostTimer <= 0 && level.wingmanLead < 5)
        {
            boostTimer = 2500;
            speed = 0x5a000;
        }
        if(targetX == 0 && targetY == 0)
        {
            // Keeps pathIndex at most 9 before it indexes the waypoint table.
            if(pathIndex >= 10)
                pathIndex--;
            int wayX = level.spawnPoints[zoneIndex][pathIndex][0];
            int wayY = level.spawnPoints[zoneIndex][pathIndex][1];
            pathIndex++;
            // Waypoints in the zone held by frontMap are shifted down by frontMap.height.
            if(level.frontMap.zone == zoneIndex)
                wayY += level.frontMap.height;
            setTarget(wayX, wayY);
        }
        // Reaching or passing the target's y advances to the next waypoint. After index 9, the
        // target becomes 81920 units (20 << 12) above the current position.
        if(y <= targetY)
        {
            int wayX;
            int wayY;
            if(pathIndex >= 10)
            {
                wayX = x;
                wayY = y - 81920;
            } else
            {
                wayX = level.spawnPoints[zoneIndex][pathIndex][0];
                wayY = level.spawnPoints[zoneIndex][pathIndex][1];
                pathIndex++;
                if(level.frontMap.zone == zoneIndex)
                    wayY += level.frontMap.height;
            }
            setTarget(wayX, wayY);
        }
        int frameSpeed = frameDelta * speed >> 10;
        // The two overrides run in order, so health 0 wins over dead. A dead side-1 tank at 0
        // health moves at 0x28000, while one flagged dead with health left moves at 0xb4000.
        if(dead)
            frameSpeed = frameDelta * 0xb4000 >> 10;
        if(health <= 0)
            frameSpeed = frameDelta * 0x28000 >> 10;
        // Each axis is clamped to plus or minus frameSpeed on its own. Example: x 100000, targetX
        // 50000 and frameSpeed 8000 give nextX 92000.
        int nextX = targetX >= x - frameSpeed ? targetX <= x + frameSpeed ? targetX : x + frameSpeed : x - frameSpeed;
        int nextY = targetY >= y - frameSpeed ? targetY <= y + frameSpeed ? targetY : y + frameSpeed : y - frameSpeed;
        if(knockbackTimer > 0)
        {
            nextX = x + (frameDelta * knockbackDir >> 10);
            nextY = y + (frameDelta * 0x5a000 >> 10);
        }
        // A step that leaves the parent's bounds on one axis is cancelled on that axis only.
        if(nextX < 0 || nextX >= parent.width)
            nextX = x;
        if(nextY < 0 || nextY >= parent.height)
            nextY = y;
        // Terrain is only checked when the tank moves into another cell
        if(x >> 12 + TileLayer.cellShift != nextX >> 12 + TileLayer.cellShift || y >> 12 + TileLayer.cellShift != nextY >> 12 + TileLayer.cellShift)
        {
            int terrain;
            // Side 0 samples terrain (12 + cellShift) << 12 units above the new point.
            if(side == 0)
                terrain = level.getTerrain(nextX, nextY - (12 + TileLayer.cellShift << 12));
            else
                terrain = level.getTerrain(nextX, nextY);
            // A cell counts as passable when it has no collision flags and its terrain is not 133.
            if(level.getCollisionFlags(nextX, nextY) == 0 && terrain != 133)
            {
                if(terrain == 160)
                {
                    if(side == 0)
                        halt();
                } else
                if((terrain == 135 || terrain == 133) && side == 0)
                {
                    // On terrain 135 a side-0 tank keeps only its horizontal move.
                    nextY = y;
                }
            } else
            {
                // A dead tank with health 0 that still has flag 2 spawns one effect when blocked.
                // Clearing flag 2 stops this from repeating on later blocked frames.
                if(health <= 0 && (flags & 2) != 0 && dead)
                {
                    Layer effect = GameLevel.takeSpriteWithFlag(parent, 0x40000000);
                    if(effect != null)
                    {
                        effect.setPosition(x, y, depth + 1);
                        parent.addSprite(effect);
                    }
                    flags &= ~2;
                    speed = 0;
                }
                // Tries to slide: it keeps the x move alone, then the y move alone, and otherwise
                // stays put. The target is pinned to the current position on the blocked axis, so
                // the next frame does not retry it.
                int terrainX = level.getTerrain(nextX, y);
                int terrainY = level.getTerrain(x, nextY);
                if(level.getCollisionFlags(nextX, y) == 0 && terrainX != 133)
                {
                    nextY = y;
                    targetY = y;
                } else
                if(level.getCollisionFlags(x, nextY) == 0 && terrainY != 133)
                {
                    nextX = x;
                    targetX = x;
                } else
                {
                    nextX = x;
                    nextY = y;
                    targetX = x;
                    targetY = y;
                }
            }
        }
        // Facing frames are 0 for no horizontal move, 1 for left and 2 for right. During a pause
        // the frame set by halt is kept.
        int direction = 0;
        if(nextX > x)
            direction = 2;
        else
        if(nextX < x)
            direction = 1;
        if(direction != frameIndex)
        {
            if(pauseTimer == 0)
                setFrame(direction);
        }
        // canvasHeight << 12 turns canvas pixels into world units. Minus the world offset, this is
        // the lowest visible y. Except on terrain 135, y is held there plus offsetY.
        int screenBottom = -parent.y + (SWGGApp.instance.canvasHeight << 12);
        if(top > screenBottom && level.getTerrain(nextX, nextY) != 135)
            nextY = Math.min(nextY, screenBottom + offsetY);
        if(pauseTimer != 0)
            nextX = x;
        // Only side-1 tanks are moved here. For other sides the step is computed but discarded,
        // though the target fields and halt may still change.
        if(side == 1)
            setPosition(nextX, nextY, depth);
    }

    public boolean handleEvent(Layer source, int event, Object data, int param)
    {
        if(event == 201)
        {
            // The tank's own frame 5 ending clears flags 2 and 0x10, then falls through to
            // super.handleEvent.
            if(source == this && frameIndex == 5)
            {
                flags &= ~2;
                flags &= ~0x10;
            } else
            {
                // Returns mainShot to its idle frame 0, which lets fire and launchShell work
                // again.
                if(source == mainShot && mainShot.frameIndex != 0)
                {
                    mainShot.setFrame(0);
                    mainShot.spare = 0;
                    mainShot.flags &= ~8;
                    return true;
                }
                if(source == secondShot)
                {
                    // Frame 1 is what takeDamage puts secondShot on when a tank not on side 1
                    // dies. A human-flagged tank then starts the level exit.
                    if(secondShot.frameIndex == 1)
                    {
                        if(health <= 0)
                        {
                            if(((GameLevel)parent).getTerrain(x, y) == 160)
                                secondShot.flags |= 1;
                            secondShot.flags &= ~0x10;
                            if(isHuman)
                                ((GameLevel)parent).beginExit();
                        }
                        return true;
                    }
                } else
                if(source == this && frameIndex == 3)
                {
                    return true;
                }
            }
        } else
        if(event == 101)
        {
            // data carries the sprite this tank collided with
            onCollide((Layer)data);
            return true;
        }
        // Events from other sources that were not handled above return false.
        if(source == this)
            return super.handleEvent(source, event, data, param);
        return false;
    }

    public void setPosition(int x, int y, int newDepth)
    {
        // 4096 is one canvas pixel in world units, so y is held one pixel inside the parent's
        // bottom edge.
        if(parent != null && y >= parent.height)
            y = parent.height - 4096;
        super.setPosition(x, y, newDepth);
    }

    public void update(int elapsed)
    {
        frameDelta = elapsed;
        if(stunTimer > 0)
        {
            stunTimer -= elapsed;
            if(stunTimer <= 0)
                stunTimer = 0;
            return;
        }
        stepTimer -= elapsed;
        if(stepTimer <= 0)
        {
            stepTimer = 200;
            prevX = lastX;
            lastX = x;
        }
        // A human-flagged side-1 tank that enters another zone restarts its waypoint path at index
        // 0.
        if(side == 1)
        {
            if(isHuman)
            {
                int k = ((GameLevel)parent).getLayerIndex(x, y);
                if(zoneIndex != k)
                {
                    zoneIndex = k;
                    pathIndex = 0;
                }
            }
        } else
        if(pauseTimer > 0)
        {
            pauseTimer -= elapsed;
            if(pauseTimer <= 0)
            {
                setFrame(0);
                reset();
            }
        }
        // Recharge: 2 energy each time the timer goes below 0, then it rearms at 1000 ms.
        rechargeTimer -= elapsed;
        if(rechargeTimer < 0)
        {
            rechargeTimer = 1000;
            energy = Math.min(128, energy + 2);
        }
        if(boostTimer > 0)
        {
            boostTimer -= elapsed;
            if(boostTimer <= 0)
            {
                boostTimer = 0;
                speed = 0x28000;
            }
        }
        hurtTimer -= elapsed;
        if(hurtTimer < 0)
        {
            hurtTimer = 0;
            // takeDamage sets blinkCount to 6. It then drops by one every 200 until it clamps at
            // 0.
            blinkCount--;
            if(blinkCount < 0)
            {
                blinkCount = 0;
            } else
            {
                hurtTimer = 200;
            }
        }
        // These cooldowns clamp at 0 because fire and onCollide test them for exactly 0.
        fireCooldown -= elapsed;
        if(fireCooldown < 0)
            fireCooldown = 0;
        knockbackTimer -= elapsed;
        if(knockbackTimer < 0)
            knockbackTimer = 0;
        hitCooldown -= elapsed;
        if(hitCooldown < 0)
            hitCooldown = 0;
        invulnTimer -= elapsed;
        if(invulnTimer < 0)
            invulnTimer = 0;
        if(dead)
        {
            steer();
            return;
        }
        if(isHuman)
        {
            steer();
            // Frame delay shrinks as speed grows: 0x28000 >> 15 is 5, giving 200, and 0x5a000 >>
            // 15 is 11, giving 90. Math.max avoids dividing by zero when speed is below 32768,
            // such as after a blocked tank sets it to 0.
            frameDelay = 1000 / Math.max(speed >> 15, 1);
        }

        terrainType = ((GameLevel)parent).getTerrain(x, y);
        switch(terrainType)
        {
        // Side 0 slows to 0xA000 on terrain 160 unless paused. The default case restores 0x28000
        // only from exactly 0xA000, so a boost is left alone.
        case 160:
            if(side == 0)
            {
                if(pauseTimer == 0)
                    speed = 0xA000;
            }
            break;

        default:
            if(side == 0)
            {
                if(speed == 0xA000)
                    speed = 0x28000;
            }
            break;
        }

        super.update(elapsed);
    }

    public int getPercent(int step)
    {
        // Setup runs only when super reports 100 and returns the same result.
        int result = super.getPercent(step);
        if(result == 100)
        {
            flags |= 8;
            energy = 128;
            stunTimer = 0;
            if(side == 0)
            {
                fireInterval = COOLDOWN;
                shotPower = 5;
                // Human-flagged side-0 tanks get power 10 on difficulty 2 and a 2000 ms stun.
                // Others on side 0 get power 20 on difficulty 0.
                if(isHuman)
                {
                    if(SWGGApp.instance.difficulty == 2)
                        shotPower <<= 1;
                    stunTimer = 2000;
                }
                else
                if(SWGGApp.instance.difficulty == 0)
                {
                    System.out.println(" BEFORE :" + shotPower);
                    shotPower = shotPower << 2;
                    System.out.println(" AFTER  :" + shotPower);
                }
                aimAngle = 49152;
            } else
            if(side == 1)
            {
                fireInterval = COOLDOWN;
                shotPower = 5;
                aimAngle = 49152;
            }
            if(isHuman)
            {
                setFrame(0);
                speed = 0x28000;
                // Flags 0x2000000 and 0x8000000 are what onCollide checks to recognise a tank
                // target.
                flags |= 0x2000000;
                state = 2;
            } else
            {
                speed = 0x14000;
                flags |= 0x8000000;
                state = 1;
                spare = spare | 0x10 | 2;
            }
        }
        return result;
    }

    public void onCollide(Layer target)
    {
        // Every branch below runs only when hitCooldown is 0.
        if(hitCooldown == 0)
        {
            if(isHuman)
            {
                if((target.flags & 0x4000000) != 0 && invulnTimer == 0)
                {
                    // The damage comes from the level's player, not from the colliding shot. The
                    // effect is only spawned if the tank survives.
                    takeDamage(((GameLevel)parent).player.shotPower);
                    if(health > 0)
                    {
                        Layer effect = GameLevel.takeSpriteWithFlag(parent, 0x10000);
                        if(effect != null)
                        {
                            effect.setPosition(x, y, depth + 1);
                            parent.addSprite(effect);
                        }
                    }
                    invulnTimer = COOLDOWN;
                    boostTimer = 2500;
                    speed = 0x5a000;
                } else
                if((target.flags & 0x80000000) != 0 && invulnTimer == 0)
                {
                    Projectile shell = (Projectile)target;
                    Layer effect = GameLevel.takeSpriteWithFlag(parent, 0x10000);
                    if(effect != null)
                    {
                        effect.setPosition(shell.x, shell.y, depth + 1);
                        parent.addSprite(effect);
                    }
                    takeDamage(shell.damage);
                    if(shell.mode == 1)
                    {
                        boostTimer = 2500;
                        speed = 0x5a000;
                        // A mode-1 shell gives 1000 ms of invulnerability instead of 500.
                        invulnTimer = COOLDOWN << 1;
                    } else
                    {
                        invulnTimer = COOLDOWN;
                    }
                }
            } else
            if((target.flags & 0x8000000) == 0 && (target.flags & 0x2000000) == 0 || ((Tank)target).side != 1
                    || (target.flags & 2) == 0 || mainShot.frameIndex != 0 || invulnTimer != 0)
            {
                if((target.flags & 0x80000000) != 0)
                {
                    if(mainShot.frameIndex == 0)
                    {
                        Projectile shell = (Projectile)target;
                        // A mode-1 shell touched by a living tank does no damage. It clears
                        // activeShell so launchShell can fire again, and sets mainShot flag 2,
                        // which launchShell cleared.
                        if(shell.mode == 1)
                        {
                            if(health > 0)
                            {
                                shell.flags |= 1;
                                shell.turned = false;
                                mainShot.flags |= 2;
                                activeShell = null;
                            }
                        } else
                        {
                            takeDamage(shell.damage);
                        }
                    }
                } else
                if((target.flags & 0x40000000) != 0)
                {
                    takeDamage(((Projectile)target).damage);
                    // hitCooldown blocks all collisions for 1000 ms, but only if the tank
                    // survived.
                    if(health > 0)
                        hitCooldown = 1000;
                } else
                if((target.flags & 0x40000) != 0 && (target.flags & 2) != 0 && pauseTimer == 0)
                {
                    // Heals 25 up to maxHealth and clears the target's flag 2 so it is used once.
                    // Example: health 90 becomes 100. At full health the target is left untouched.
                    if(health != maxHealth)
                    {
                        health = Math.min(health + 25, maxHealth);
                        target.flags &= ~2;
                    }
                } else
                if((target.flags & 0x400000) != 0 && invulnTimer == 0 && y - target.y >= 0)
                {
                    Enemy enemy = (Enemy)target;
                    if(enemy.frameIndex == 3)
                    {
                        takeDamage(5);
                        invulnTimer = 750;
                        knockbackTimer = 275;
                        knockbackDir = 0;
                        if(x < enemy.x)
                            knockbackDir = -368640;
                        else
                        if(x > enemy.x)
                            knockbackDir = 368640;
                    }
                }
            } else
            {
                // rammed by a side-1 tank
                if(SWGGApp.instance.difficulty != 0)
                    takeDamage(5);
                invulnTimer = 200;
                knockbackTimer = 200;
                knockbackDir = 0;
            }
        }
    }

    public void updateBounds()
    {
        // bottom is reshaped after super sets the bounds.
        super.updateBounds();
        if(parent == null)
            return;
        GameLevel level = (GameLevel)parent;
        if(side == 0)
            bottom = top + AHEAD_OFFSET;
        else
            bottom -= STEP_SIZE;
        // 4096000 is 1000 << 12.
        if(y != depth)
        {
            if(pauseTimer == 0)
            {
                // depth follows y for draw order. The world is flagged each time depth changes.
                depth = y;
                parent.flags |= 0x20;
            } else
            {
                // hidden
                depth = 4096000;
                parent.flags |= 0x20;
            }
        }
        if(side == 0)
        {
            // anchorBuffer is a shared scratch buffer. Anchor 1 must be copied out before getAnchor
            // for anchor 0 overwrites it.
            getAnchor(level.anchorBuffer, 1);
            int anchorX = level.anchorBuffer[0];
            int anchorY = level.anchorBuffer[1];
            getAnchor(level.anchorBuffer, 0);
            int baseX = level.anchorBuffer[0];
            int baseY = level.anchorBuffer[1];
            // + and - bind tighter than <<, so this is the anchor difference in pixels shifted
            // into world units. The shots are drawn 4096 and 8192 deeper than the tank. secondShot
            // is not moved while on frame 1, so it stays where the tank died.
            int offsetX = anchorX - baseX << 12;
            int offsetY = anchorY - baseY << 12;
            mainShot.setPosition(x + offsetX, y + offsetY, depth + 4096);
            if(secondShot.frameIndex != 1)
                secondShot.setPosition(x + offsetX, y + offsetY, depth + 8192);
        }
    }

    public void paintSprites(Graphics graphics)
    {
        // Only delegates to super.
        super.paintSprites(graphics);
    }

    void takeDamage(int damage)
    {
        // Once health is 0, further hits are ignored, so the death handling runs once. Example: 12
        // health taking 20 damage ends at 0.
        if(health <= 0)
            return;
        GameLevel level = (GameLevel)parent;
        health -= damage;
        if(health <= 0)
        {
            health = 0;
            if(side == 1)
            {
                dead = true;
                // Targets the first waypoint x of frontMap's zone with y 0, and steer moves at the
                // dead-tank speed toward it.
                setTarget(level.spawnPoints[level.frontMap.zone][0][0], 0);
                level.beginExit();
            } else
            {
                // Puts secondShot on frame 1, which handleEvent watches for, and sets flag 1 on
                // mainShot.
                secondShot.setFrame(1);
                secondShot.flags |= 0x10;
                mainShot.flags |= 1;
            }
            if(side == 0)
                setFrame(4);
            else
                setFrame(0);
        } else
        {
            // On levels below 3, a human tank at 20 health or less ends the level while still
            // alive.
            if(isHuman && level.levelIndex < 3 && health <= 20)
            {
                dead = true;
                level.beginExit();
            }
            // Set on every surviving hit, including one that ends the level. update lowers it by
            // one every 200 ms.
            blinkCount = 6;
        }
    }
}
