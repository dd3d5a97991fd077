/*
 * A single particle at x, y (12 fractional bits) relative to its owner group. advance waits out
 * delayTimer, then moves it by velocity per 1000 of the step and applies gravity until age exceeds
 * lifetime. paint draws a small rectangle in its colour only once the delay is over.
 */
import javax.microedition.lcdui.Graphics;

public class Particle extends Sprite
{

    public Particle(ParticleSystem particlesystem, SpriteGroup spritegroup)
    {
        system = particlesystem;
        owner = spritegroup;
    }

    public int loadResource(int i)
    {
        delayTimer = 0;
        return 100;
    }

    public void paint(Graphics graphics)
    {
        if(delayTimer == 0)
        {
            graphics.setColor(color);
            graphics.drawRect(x + owner.posX >> 12, y + owner.posY >> 12, 1, 1);
        }
    }

    public void advance(int i)
    {
        // age grows during the delay too, so a delay shortens visible life.
        age += i;
        if(delayTimer > 0)
        {
            delayTimer -= i;
            return;
        }
        delayTimer = 0;
        if(age > lifetime)
        {
            age = 0;
            alive = false;
        } else
        {
            // vx 8192 over a step of 50 moves x by 8192*50/1000 = 409.
            x += (vx * i) / 1000;
            y += (vy * i) / 1000;
            vy += (gravity * i) / 1000;
        }
    }

    public void spawn(int i)
    {
        alive = true;
        age = 0;
        lifetime = i;
    }

    private final ParticleSystem system;
    int x;
    int y;
    int vx;
    int vy;
    int color;
    int size;
    int gravity;
    int drag;
    int delayTimer;
    int age;
    int lifetime;
    boolean alive;
}
