/**
 * An enemy that, on each think, either makes a fast 45-unit dash when the player or rival is close
 * and its cooldown is clear, or drifts toward random nearby points. move then steps toward the
 * target, keeps out of blocked cells and picks a frame. Frame 8 marks death: takeDamage sets it,
 * and move, handleEvent and updateBounds check it. advance runs two timers, moveCooldown after
 * dashes and pauseTimer after the death event.
 */
public class Hunter extends Enemy
{

    /**
     * Drops by the advance step and is floored at zero. A dash sets it to 3000, and while it is
     * positive, think does not choose new wander points.
     */
    protected int moveCooldown;
    /**
     * -1 means idle. Once set to 3000 by the death-frame event, it counts down in advance and, at
     * zero or below, sets flag bit 1 and returns to -1.
     */
    protected int pauseTimer;


    Hunter(int x, int y, int type)
    {
        super(x, y, type);
        health = 1;
        maxHealth = 1;
        // With penalizeKills set the reward is -10, otherwise +10. takeDamage adds it to the score
        // on a kill that is not from tile 135.
        boolean flag = SWGGApp.instance.penalizeKills;
        reward = -10;
        if(!flag)
            reward = -reward;
        moveCooldown = 0;
        pauseTimer = -1;
        state = 16;
    }

    boolean tryLunge(CombatUnit combatunit)
    {
        // Manhattan distance in 12-bit fixed point. 0x2d000 is 45 << 12, so a dash needs the unit
        // within 45 units and no cooldown left.
        int i = 0 + Math.abs(combatunit.posX - posX) + Math.abs(combatunit.posY - posY);
        if(i < 0x2d000 && moveCooldown == 0)
        {
            int j = 45;
            int k = 0;
            int l = 0;
            int dir = 0;
            // A negative remainder matches no case, so k and l stay zero: the target is the
            // current position, yet the cooldown and true result still apply.
            switch(SWGGApp.instance.random.nextInt() % 3)
            {
            case 2: // '\002'
                // The horizontal dash goes away from the unit: with the unit to the right, k is
                // -45 and the target is posX - (45 << 12).
                if(combatunit.posX > posX)
                {
                    k = -j;
                    int i1 = 7;
                } else
                {
                    k = j;
                    int j1 = 3;
                }
                break;

            case 0: // '\0'
                l = -j;
                int k1 = 5;
                break;

            case 1: // '\001'
                l = j;
                int l1 = 1;
                break;
            }
            moveCooldown = 3000;
            speed2 = 0x50000;
            setTarget(posX + (k << 12), posY + (l << 12));
            return true;
        } else
        {
            return false;
        }
    }

    void reset()
    {
        moveCooldown = 0;
        pauseTimer = -1;
        // Bit 0x10 is restored here; handleEvent clears it when the death-frame event starts the
        // pause.
        flags = flags | 0x10;
        super.reset();
    }

    public void think()
    {
        if(!enraged)
        {
            World world = (World)owner;
            // The player is tried first, the rival only if no dash at the player began, and
            // wandering only if neither began.
            if(tryLunge(world.player));
            else
            if(!tryLunge(world.rival))
            {
                int i = 0;
                int j = 0;
                int k = 0;
                if(moveCooldown == 0)
                {
                    int l;
                    int i1;
                    // At the target, pick a new point -15..14 units away on each axis (the mask
                    // keeps the random value non-negative); otherwise keep the old target, at the
                    // slow speed 0xf000.
                    if(targetX == posX && targetY == posY)
                    {
                        l = SWGGApp.instance.random.nextInt() & 0x7fffffff;
                        i1 = posX + (l % 30 - 15 << 12);
                        l = SWGGApp.instance.random.nextInt() & 0x7fffffff;
                        i = posY + (l % 30 - 15 << 12);
                    } else
                    {
                        i1 = targetX;
                        i = targetY;
                    }
                    speed2 = 0xf000;
                    setTarget(i1, i);
                } else
                if(targetX == posX && targetY == posY)
                {
                    // During cooldown and at rest, dash 45 units in one of four directions; a
                    // negative remainder again picks none.
                    int j1 = 45;
                    int k1 = 0;
                    int l1 = 0;
                    int dir = 0;
                    switch(SWGGApp.instance.random.nextInt() % 4)
                    {
                    case 2: // '\002'
                        k1 = -j1;
                        int i2 = 7;
                        break;

                    case 3: // '\003'
                        k1 = j1;
                        int j2 = 3;
                        break;

                    case 0: // '\0'
                        l1 = -j1;
                        int k2 = 5;
                        break;

                    case 1: // '\001'
                        l1 = j1;
                        int l2 = 1;
                        break;
                    }
                    speed2 = 0x50000;
                    setTarget(posX + (k1 << 12), posY + (l1 << 12));
                }
            }
        }
        move();
    }

    public void advance(int i)
    {
        if(pauseTimer != -1)
        {
            pauseTimer = pauseTimer - i;
            if(pauseTimer <= 0)
            {
                pauseTimer = -1;
                flags = flags | 1;
            }
        }
        moveCooldown -= i;
        moveCooldown = Math.max(moveCooldown, 0);
        super.advance(i);
    }

    public void attack()
    {
    }

    // The tile, the one above, the two below and those to either side must all be passable
    private boolean isOpenArea(int i, int j)
    {
        int k = ((World)owner).getTileValue(i, j);
        // Tiles with nonzero flags or value 133, 160, 64, 66 or 135 fail. Each neighbour is probed
        // 0x10000 away.
        if(((World)owner).getTileFlags(i, j) == 0 && k != 133 && k != 160 && k != 64 && k != 66 && k != 135)
        {
            int l = j - 0x10000;
            int i1 = ((World)owner).getTileValue(i, l);
            if(((World)owner).getTileFlags(i, l) == 0 && i1 != 133 && i1 != 160 && i1 != 64 && i1 != 66 && i1 != 135)
            {
                int j1 = j + 0x10000;
                int k1 = ((World)owner).getTileValue(i, j1);
                if(((World)owner).getTileFlags(i, j1) == 0 && k1 != 133 && k1 != 160 && k1 != 64 && k1 != 66 && k1 != 135)
                {
                    int l1 = j1 + 0x10000;
                    int i2 = ((World)owner).getTileValue(i, l1);
                    if(((World)owner).getTileFlags(i, l1) == 0 && i2 != 133 && i2 != 160 && i2 != 64 && i2 != 66 && i2 != 135)
                    {
                        int j2 = i - 0x10000;
                        int k2 = ((World)owner).getTileValue(j2, j);
                        if(((World)owner).getTileFlags(j2, j) == 0 && k2 != 133 && k2 != 160 && k2 != 64 && k2 != 66 && k2 != 135)
                        {
                            int l2 = i + 0x10000;
                            int i3 = ((World)owner).getTileValue(l2, j);
                            if(((World)owner).getTileFlags(l2, j) == 0 && i3 != 133 && i3 != 160 && i3 != 64 && i3 != 66 && i3 != 135)
                                return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public void move()
    {
        int j;
        // Step length is frameTime times speed over 1024, e.g. frameTime 50 at 0xf000 gives 3000.
        // Enraged hunters use 0x7d000.
        if(enraged)
            j = (frameTime * 0x7d000) >> 10;
        else
            j = (frameTime * speed2) >> 10;
        int i;
        // Each axis moves at most j toward the target and snaps onto it when within j.
        if(targetX < posX - j)
            i = posX - j;
        else
        if(targetX > posX + j)
            i = posX + j;
        else
            i = targetX;
        int k;
        if(targetY < posY - j)
            k = posY - j;
        else
        if(targetY > posY + j)
            k = posY + j;
        else
            k = targetY;
        // An axis that would leave the owner's width or height stays where it is.
        if(i < 0 || i >= owner.width)
            i = posX;
        if(k < 0 || k >= owner.height)
            k = posY;
        // The open-area check runs only when the step changes cell (shift of 12 plus
        // TileMap.tileShift). If blocked, it tries X alone, then Y alone, else stands still and
        // clears the target so think chooses anew.
        if((posX >> 12 + TileMap.tileShift != i >> 12 + TileMap.tileShift || posY >> 12 + TileMap.tileShift != k >> 12 + TileMap.tileShift) && !isOpenArea(i, k))
            if(isOpenArea(i, posY))
            {
                k = posY;
                targetY = posY;
            } else
            if(isOpenArea(posX, k))
            {
                i = posX;
                targetX = posX;
            } else
            {
                k = posY;
                i = posX;
                targetX = posX;
                targetY = posY;
            }
        // A hunter on death frame 8 neither changes frame nor moves.
        if(currentFrame != 8)
        {
            // Frame 2 for moving right, 6 otherwise, 0 or 4 for vertical steps on a random half of
            // frames, plus one during cooldown; no movement forces frame 0.
            int l = 0;
            if(i > posX)
                l = 2;
            else
                l = 6;
            if(k != posY && (SWGGApp.instance.random.nextInt() & 1) == 0)
                if(k > posY)
                    l = 0;
                else
                    l = 4;
            if(moveCooldown > 0)
                l++;
            if(posX == i && posY == k)
                l = 0;
            if(l != currentFrame)
                setFrame(l);
            // Tile 135 deals 999, which takeDamage treats as a death that scores nothing.
            if(((World)owner).getTileValue(i, k) == 135)
                takeDamage(999);
            setPosition(i, k, speed);
        }
    }

    public void takeDamage(int i)
    {
        health -= i;
        if(health <= 0)
        {
            // The frame-8 guard makes sound and score happen once even if lethal hits repeat.
            if(currentFrame != 8)
            {
                health = 0;
                SWGGApp.instance.playSound(2, 100, false);
                if(i != 999)
                {
                    SWGGApp.instance.score += reward;
                    ((World)owner).updateScoreLabel();
                    ((World)owner).showFloatingText(reward, posX, top);
                }
                setFrame(8);
            }
            return;
        } else
        {
            return;
        }
    }

    public boolean handleEvent(Sprite sprite, int i, Object obj, int j)
    {
        if(sprite == this)
        {
            // Event 201 on the death frame ends the hunter at once on tile 135; elsewhere it
            // starts the 3000 pause and clears bit 0x10 (& -17).
            if(i == 201)
            {
                if(currentFrame == 8)
                {
                    int k = ((World)owner).getTileValue((left + right) >> 1, (top + bottom) >> 1);
                    if(k == 135)
                    {
                        flags = flags | 1;
                    } else
                    {
                        pauseTimer = 3000;
                        flags = flags & -17;
                    }
                    return true;
                }
            } else
            if(i == 101)
            {
                onCollide((Sprite)obj);
                return true;
            }
            return super.handleEvent(sprite, i, obj, j);
        }
        return false;
    }

    public void onCollide(Sprite sprite)
    {
        // Only sprites with bit 0x8000000 hurt it, by their damage, when hitCooldown and their
        // stunTimer are zero and health remains; 500 of hitCooldown then blocks repeat hits.
        boolean flag = (sprite.flags & 0x8000000) != 0;
        if(flag && hitCooldown == 0 && ((CombatUnit)sprite).stunTimer == 0 && health > 0)
        {
            int i = ((CombatUnit)sprite).damage;
            takeDamage(i);
            hitCooldown = 500;
        }
        super.onCollide(sprite);
    }

    public void updateBounds()
    {
        super.updateBounds();
        if(owner != null)
        {
            // On the death frame, speed becomes 4096 and the owner gets bit 0x20.
            if(currentFrame == 8)
            {
                speed = 4096;
                owner.flags = owner.flags | 0x20;
                return;
            }
        }
    }
}
