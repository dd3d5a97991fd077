/*
 * Pool of maxParticles Particle objects, filled by loadResource; until then the array holds nulls.
 * Callers set ranges, area and one-shot flags, then emit revives up to burstLimit dead particles
 * with random speed, angle, position, colour, size and life. advance and paint forward only to
 * live particles while active. active is dropped once burstDuration has passed and none are alive.
 * emit clears fadeColor, randomSize and randomLife, so they must be set again before each emit.
 */
import javax.microedition.lcdui.Graphics;

public class ParticleSystem extends Sprite
{

    public ParticleSystem()
    {
        spawnCount = 3;
        minSpeed = 1;
        maxSpeed = 8;
        particleSize = 5;
        minAngle = 90;
        maxAngle = 180;
        startColor = 0x5555;
        endColor = 0xffff;
        burstLimit = 50;
        minLife = 1;
        lifeRange = 5000;
        sizeRange = 2;
        if(SWGGApp.preloadSprites)
        {
            Particle particle = new Particle(this, owner);
            if(SWGGApp.forceGc)
                System.gc();
        }
    }

    public int loadResource(int i)
    {
        for(int j = 0; j < maxParticles; j++)
            particles[j] = new Particle(this, owner);

        return 100;
    }

    public void emit()
    {
        int i = 0;
        int j = 0;
        int k = 0;
        // Channel spreads come from the packed colour difference; equal colours give zero spread,
        // so every particle gets startColor.
        int l = endColor - startColor >> 16 & 0xff;
        int i1 = endColor - startColor >> 8 & 0xff;
        int j1 = endColor - startColor & 0xff;
        int k1 = 0;
        int l1 = -1;
        do
        {
            // l1 starts at -1 and is pre-incremented, scanning slots 0..maxParticles-1 until
            // burstLimit particles are revived.
            if(++l1 >= maxParticles || k1 >= burstLimit)
                break;
            if(!particles[l1].alive)
            {
                particles[l1].alive = true;
                // One random value drives speed, angle, position, size, life and delay, so these
                // vary together.
                int i2 = SWGGApp.instance.random.nextInt();
                if(i2 < 0)
                    i2 = -i2;
                int j2 = i2;
                // maxSpeed must exceed minSpeed or the modulo throws; 35..40 yields 35..39. The
                // same holds for the area bounds.
                int k2 = i2 % (maxSpeed - minSpeed) + minSpeed;
                int i3;
                // minAngle above maxAngle wraps past 360: 350..10 gives 350 + r % 20, then reduced
                // mod 360.
                if(minAngle > maxAngle)
                    i3 = i2 % (360 - minAngle + maxAngle) + minAngle;
                else
                if(minAngle == maxAngle)
                    i3 = minAngle;
                else
                    i3 = i2 % (maxAngle - minAngle) + minAngle;
                i3 %= 360;
                int j3 = i2 % (areaMaxX - areaMinX) + areaMinX;
                int k3 = i2 % (areaMaxY - areaMinY) + areaMinY;
                // l3 and i4 are the two direction components, the second negated, each then scaled
                // by the speed k2.
                int l3 = SWGGApp.fixedSin(SWGGApp.fixedDiv(i3 << 12, 0x394ba));
                int i4 = -SWGGApp.fixedSin(6434 - SWGGApp.fixedDiv(i3 << 12, 0x394ba));
                int j4 = l3 * k2;
                int k4 = i4 * k2;
                i2 = SWGGApp.instance.random.nextInt();
                if(i2 < 0)
                    i2 = -i2;
                // A second random value gives 1..100 percent of each channel spread.
                i2 = i2 % 100 + 1;
                int k5 = (i2 * l) / 100;
                int l2 = ((startColor & 0xff0000) + (k5 << 16)) * 1;
                int l5;
                int i6;
                // With fadeColor, green and blue take the red term shifted down, so all three
                // channels share one value.
                if(fadeColor)
                {
                    l5 = l2 >> 8;
                    i6 = l5 >> 8;
                } else
                {
                    k5 = (i2 * i1) / 100;
                    l5 = ((startColor & 0xff00) + (k5 << 8)) * 1;
                    k5 = (i2 * j1) / 100;
                    i6 = (startColor & 0xff) + k5;
                }
                particles[l1].loadResource(0);
                particles[l1].x = j3 << 12;
                particles[l1].y = k3 << 12;
                particles[l1].vx = j4;
                particles[l1].vy = k4;
                particles[l1].size = j2 % sizeRange + 1;
                // spawnCount is used as gravity in fixed point and particleSize as drag.
                particles[l1].gravity = spawnCount << 12;
                particles[l1].drag = particleSize;
                // Random life is minLife..minLife+lifeRange-1; otherwise every particle lives
                // exactly lifeRange.
                if(randomLife)
                    particles[l1].spawn(j2 % lifeRange + minLife);
                else
                    particles[l1].spawn(lifeRange);
                // randomSize staggers starts with a delay below lifeRange - minLife, which must be
                // nonzero.
                if(randomSize)
                    particles[l1].delayTimer = j2 % (lifeRange - minLife);
                particles[l1].color = l2 | l5 | i6;
                particles[l1].alive = true;
                k1++;
            }
        } while(true);
        active = true;
        fadeColor = false;
        randomSize = false;
        randomLife = false;
    }

    public void setAngleRange(int i, int j)
    {
        // Java's % keeps the sign, so negative angles stay negative.
        minAngle = i % 360;
        maxAngle = j % 360;
    }

    public void setColorRange(int i, int j)
    {
        startColor = i;
        endColor = j;
    }

    public void setSpeedRange(int i, int j)
    {
        minSpeed = i;
        maxSpeed = j;
    }

    public void advance(int i)
    {
        if(active)
        {
            elapsed += i;
            // Only after burstDuration does it check for live particles, so it stays active until
            // then even when all are dead.
            if(elapsed > burstDuration)
            {
                boolean flag = true;
                for(int j = 0; j < maxParticles && flag; j++)
                    if(particles[j].alive)
                        flag = false;

                if(flag)
                {
                    elapsed = 0;
                    active = false;
                }
            }
            if(active)
            {
                for(int k = 0; k < maxParticles; k++)
                    if(particles[k].alive)
                        particles[k].advance(i);

            }
        }
    }

    public void paint(Graphics graphics)
    {
        if(active)
        {
            for(int i = 0; i < maxParticles; i++)
                if(particles[i].alive)
                    particles[i].paint(graphics);

        }
        super.paint(graphics);
    }

    public void setSpawnArea(int i, int j, int k, int l)
    {
        areaMinX = i;
        areaMinY = j;
        areaMaxX = k;
        areaMaxY = l;
    }

    static int maxParticles = 50;
    static int burstDuration = 2000;
    int spawnCount;
    int minSpeed;
    int maxSpeed;
    int particleSize;
    int minAngle;
    int maxAngle;
    int startColor;
    int endColor;
    int burstLimit;
    int minLife;
    int lifeRange;
    int sizeRange;
    int elapsed;
    boolean active;
    boolean randomLife;
    boolean fadeColor;
    boolean randomSize;
    int areaMinX;
    int areaMinY;
    int areaMaxX;
    int areaMaxY;
    Particle particles[] = new Particle[maxParticles];
}
