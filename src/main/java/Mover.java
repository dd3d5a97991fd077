/**
 * A moving sprite whose state2 selects its behaviour. In state 0 it travels until it exceeds
 * range, hits a tile with flags or hits a sprite. In state 1 it turns toward the player after
 * range and moves only while the player has flag bit 2. In state 2 it returns home or stops on
 * frame 2. Velocity and acceleration add per 1024 of the advance step; launch places a Hitbox from
 * the owner's pool at the mover; and setVelocity and launch both report to the owner through
 * onCollide.
 */
public class Mover extends Sprite
{

    Mover(int i)
    {
        super(i, -1);
        // Bit 0x80000000 marks movers; handleEvent checks it before casting the sender to Mover.
        flags = flags | 0x80000000;
        mode = 0;
        resetState();
        state = 32;
    }

    void resetState()
    {
        state2 = 0;
        setTarget(0, 0);
        setAccel(0, 0);
        setLimits(-1, -1);
        free = true;
        locked = false;
    }

    boolean isMoving()
    {
        return velX != 0 || velY != 0 || accelX != 0 || accelY != 0;
    }

    void setVelocity(int i, int j)
    {
        flags &= -17;
        int k = mode;
        // mode is the sub-frame base, plus 4 when the move is mostly horizontal: mode 1 with
        // velocity (5, 2) gives sub-frame 5. Only state 0 uses it.
        if(Math.abs(i) > Math.abs(j))
            k += 4;
        switch(state2)
        {
        case 2: // '\002'
        default:
            break;

        case 0: // '\0'
            setFrame(0);
            setSubFrame(k);
            break;

        case 1: // '\001'
            setFrame(1);
            break;
        }
        velX = i;
        velY = j;
        // The owner is told of each velocity change with this mover as the argument.
        owner.onCollide(this);
    }

    void aimAt(int i, int j, int k)
    {
        int l = i - posX;
        int i1 = j - posY;
        // Length of the offset: for (3 << 12, 4 << 12) it is 5 << 12, giving velocity 0.6k and
        // 0.8k.
        int j1 = SWGGApp.fixedSqrt(SWGGApp.fixedMul(l, l) + SWGGApp.fixedMul(i1, i1));
        // A zero offset gives velocity (1, 1), avoiding a division by zero.
        if(j1 != 0)
        {
            velX = SWGGApp.fixedDiv(l, j1);
            velX = SWGGApp.fixedMul(velX, k);
            velY = SWGGApp.fixedDiv(i1, j1);
            velY = SWGGApp.fixedMul(velY, k);
        } else
        {
            velY = 1;
            velX = 1;
        }
        setVelocity(velX, velY);
    }

    void launch()
    {
        Object obj = null;
        // Only modes 0, 2 and 3 get a Hitbox (pool tag 0x10000000); with another mode or no free
        // one, only the state handling below runs.
        if(mode == 0 || mode == 3 || mode == 2)
            obj = (Hitbox)World.findFreeSprite(owner, 0x10000000);
        if(obj != null)
        {
            ((Hitbox) (obj)).resetState();
            ((Hitbox) (obj)).setPosition(posX, posY, ((Hitbox) (obj)).speed);
            if(state2 != 2)
            {
                ((Hitbox) (obj)).waitTimer = speedX;
                if(mode == 0)
                    ((Hitbox) (obj)).spare = 6;
                else
                if(mode == 3 || mode == 2)
                    ((Hitbox) (obj)).spare = 1;
            }
            owner.onCollide(((Hitbox) (obj)));
        }
        // State 2 goes home with frame 0 and bits 0x10 and 0x2 cleared; the other states set bit
        // 1.
        if(state2 == 2)
        {
            setPosition(homeX, homeY, speed);
            setFrame(0);
            flags &= -17;
            flags &= -3;
        } else
        {
            flags = flags | 1;
        }
    }

    public void setTarget(int i, int j)
    {
        targetX = i;
        targetY = j;
    }

    public void setAccel(int i, int j)
    {
        accelX = i;
        accelY = j;
    }

    /**
     * -1 on an axis turns that velocity cap off in advance.
     */
    public void setLimits(int i, int j)
    {
        maxVelX = i;
        maxVelY = j;
    }

    public boolean handleEvent(Sprite sprite, int i, Object obj, int j)
    {
        if(i == 101)
        {
            onCollide((Sprite)obj);
            return true;
        }
        if(i == 201)
        {
            // A state-2 mover sending event 201 while this one shows frame 2 sends this one home.
            if((sprite.flags & 0x80000000) != 0)
            {
                if(((Mover)sprite).state2 == 2)
                {
                    if(currentFrame == 2)
                    {
                        setPosition(homeX, homeY, speed);
                        setFrame(0);
                        flags &= -17;
                        flags &= -3;
                        return true;
                    }
                }
            }
        }
        return super.handleEvent(sprite, i, obj, j);
    }

    public void advance(int i)
    {
        // A state-2 mover with zero velocity and a frame other than 2 skips all of advance,
        // including super.advance.
        if(state2 == 2)
        {
            if(velX == 0)
            {
                if(velY == 0)
                {
                    if(currentFrame != 2)
                        return;
                }
            }
        }
        // Outside the owner's area, state 2 goes home, state 0 and any other state except 1 set
        // bit 1, and state 1 turns around.
        if(!owner.intersects(left, top, right, bottom))
        {
            if(state2 != 1)
            {
                if(state2 == 2)
                {
                    setPosition(homeX, homeY, speed);
                    velY = ((velX = 0));
                    spare = 0;
                    setFrame(0);
                    flags &= -17;
                    flags &= -3;
                    return;
                }
                flags = flags | 1;
                return;
            } else
            {
                // spare becomes 3, and its bit 2 blocks later turns, so state 1 reverses at most
                // once until spare is cleared.
                if((spare & 2) == 0)
                {
                    velX = -velX;
                    velY = -velY;
                    spare = 3;
                }
            }
        }
        // Velocity gains acceleration times step over 1024: step 32 with accelX 0x2000 adds 256.
        velX += (i * accelX) >> 10;
        velY += (i * accelY) >> 10;
        if(maxVelX != -1)
        {
            if(Math.abs(velX) > maxVelX)
                if(velX > 0)
                    velX = maxVelX;
                else
                    velX = -maxVelX;
        }
        if(maxVelY != -1)
        {
            if(Math.abs(velY) > maxVelY)
                if(velY > 0)
                    velY = maxVelY;
                else
                    velY = -maxVelY;
        }
        // Displacement for this step, scaled the same way.
        int j = (i * velX) >> 10;
        int k = (i * velY) >> 10;
        switch(state2)
        {
        default:
            break;

        case 0: // '\0'
            // targetX/targetY hold the distance travelled here; range -4096 turns the check off,
            // and bit 1 is set once the squared distance reaches range squared.
            if(range != -4096)
            {
                targetX += j;
                targetY += k;
                if(SWGGApp.fixedMul(targetX, targetX) + SWGGApp.fixedMul(targetY, targetY) >= SWGGApp.fixedMul(range, range))
                    flags = flags | 1;
            }
            if(free)
            {
                // With free set, a step into a tile with flags emits up to four particles and sets
                // bit 1, but the step is still taken.
                if(((World)owner).getTileFlags(posX + j, posY + k) != 0)
                {
                    int l = 5;
                    // The spawn area is a 5 by 5 square from the whole-unit position.
                    int j1 = posX >> 12;
                    int l1 = j1 + l;
                    int j2 = posY >> 12;
                    int l2 = j2 + l;
                    ParticleSystem particlesystem = ((World)owner).particleSystem;
                    particlesystem.setSpawnArea(j1, j2, l1, l2);
                    particlesystem.randomSize = true;
                    int i3 = 0x85857d;
                    particlesystem.setColorRange(i3, i3);
                    particlesystem.setAngleRange(85, 95);
                    particlesystem.spawnCount = 10;
                    particlesystem.setSpeedRange(35, 40);
                    particlesystem.lifeRange = 800;
                    particlesystem.burstLimit = 4;
                    particlesystem.emit();
                    flags = flags | 1;
                }
            }
            setPosition(posX + j, posY + k, speed);
            break;

        case 1: // '\001'
            if(range != -4096)
            {
                targetX += j;
                targetY += k;
                // On first reaching range, state 1 locks, copies velY into velX, sets spare bit 0
                // and skips this step's move.
                if(SWGGApp.fixedMul(targetX, targetX) + SWGGApp.fixedMul(targetY, targetY) >= SWGGApp.fixedMul(range, range))
                {
                    if(!locked)
                    {
                        locked = true;
                        velX = velY;
                        spare |= 1;
                        break;
                    }
                }
            }
            Sprite sprite = ((World)owner).player;
            // Once locked, each axis step keeps its size but its sign points toward the player.
            if(locked)
            {
                if(sprite.posX > posX)
                {
                    if(j < 0)
                        j = -j;
                } else
                {
                    if(j > 0)
                        j = -j;
                }
                if(sprite.posY > posY)
                {
                    if(k < 0)
                        k = -k;
                } else
                {
                    if(k > 0)
                        k = -k;
                }
            }
            // State 1 moves only while the player has flag bit 2.
            if((sprite.flags & 2) != 0)
                setPosition(posX + j, posY + k, speed);
            break;

        case 2: // '\002'
            setPosition(posX + j, posY + k, speed);
            break;
        }
        super.advance(i);
    }

    public void onCollide(Sprite sprite)
    {
        // In state 0, a sprite with bit 0x4000000 reverses modes other than 0 and 1 and switches
        // them to mode 0 with spare 6; any other sprite sets bit 1. State 1 ignores collisions.
        if(state2 == 0)
        {
            if((sprite.flags & 0x4000000) != 0)
            {
                if(mode != 0)
                {
                    if(mode != 1)
                    {
                        velX = -velX;
                        velY = -velY;
                        mode = 0;
                        spare = 6;
                        flags = flags | 0x20;
                    }
                }
            } else
            {
                flags = flags | 1;
            }
        } else
        {
            if(state2 != 1)
            {
                if(state2 == 2)
                {
                    // State 2 launches when bit 0x1000 is set, else it stops on frame 2; states
                    // above 2 set bit 1.
                    if((flags & 0x1000) != 0)
                    {
                        launch();
                    } else
                    {
                        velY = ((velX = 0));
                        spare = 0;
                        setFrame(2);
                    }
                } else
                {
                    flags = flags | 1;
                }
            }
        }
    }

    public void updateBounds()
    {
        super.updateBounds();
        if(owner != null)
        {
            // speed caches the last posY; each change is flagged to the owner with bit 0x20.
            if(posY == speed)
                return;
            speed = posY;
            owner.flags = owner.flags | 0x20;
            return;
        } else
        {
            return;
        }
    }

    /**
     * 0, 1 or 2 selects the branch in advance, onCollide and launch.
     */
    int state2;
    int mode;
    boolean free;
    int speedX;
    int velX;
    int velY;
    int accelX;
    int accelY;
    int maxVelX;
    int maxVelY;
    /**
     * Travel limit for states 0 and 1; -4096 means none.
     */
    int range;
    /**
     * Distance travelled in states 0 and 1, not a destination; resetState zeroes it.
     */
    int targetX;
    int targetY;
    int homeX;
    int homeY;
    boolean locked;
}
