/**
 * A collectible sprite marked with bit 0x40000 whose pickupType, counted from 32, picks its frame
 * and bonus once super.loadResource returns 100.
 */
public class Pickup extends Sprite
{

    public Pickup(int i)
    {
        super(i, -1);
        flags = flags | 0x40000;
        spare = 1;
    }

    public int loadResource(int i)
    {
        int j = super.loadResource(i);
        if(j == 100)
        {
            // Type 32 sets bonusA to 25; types 33, 34, 35 set bonusB to 10, 25, 50; other types
            // change neither.
            switch(pickupType)
            {
            case 32: // ' '
                bonusA = 25;
                break;

            case 33: // '!'
                bonusB = 10;
                break;

            case 34: // '"'
                bonusB = 25;
                break;

            case 35: // '#'
                bonusB = 50;
                break;
            }
            // Frame is pickupType minus 32, so type 34 shows frame 2.
            setFrame(pickupType - 32);
        }
        return j;
    }

    public void updateBounds()
    {
        super.updateBounds();
        speed = 4096;
    }

    public int pickupType;
    public int bonusA;
    public int bonusB;
}
