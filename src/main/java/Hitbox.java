/**
 * A sprite used as a collision box. getOffsets builds a box from the widest and tallest sub-frames
 * of the current frame, relative to the anchor. intersects places bounds at posX/posY and tests it
 * against another sprite's edges. advance keeps spare only through the first tick.
 */
public class Hitbox extends Sprite
{


    int waitTimer;
    int ticks;
    public int bounds[];

    Hitbox(int i)
    {
        super(i, -1);
    }

    void resetState()
    {
        waitTimer = 0;
        spare = 0;
        ticks = 0;
    }

    int[] getOffsets()
    {
        int ai[] = new int[4];
        int i = 0;
        int j = 0;
        if(ai != null)
        {
            // The widest and tallest sub-frame of the current frame give the box.
            for(int k = 0; k < frameData[countOffset + currentFrame]; k++)
            {
                i = Math.max(frameData[widthOffset + frameData[indexOffset + currentFrame] + k], i);
                j = Math.max(frameData[heightOffset + frameData[indexOffset + currentFrame] + k], j);
            }

            // Results use 12 fractional bits: for anchorX 0x8000 and a widest sub-frame of 16,
            // ai[0] is -0x8000 and ai[2] is 0x10000 - 0x8000 = 0x8000.
            ai[0] -= anchorX;
            ai[1] -= anchorY;
            ai[2] -= anchorX - (i << 12);
            ai[3] -= anchorY - (j << 12);
        }
        return ai;
    }

    public void advance(int i)
    {
        super.advance(i);
        if(ticks > 0)
        {
            if(spare != 0)
                spare = 0;
        }
        ticks++;
    }

    public boolean intersects(Sprite sprite)
    {
        // Overlap fails only when a near edge lies strictly past the other far edge, so boxes that
        // share an edge still intersect.
        return Math.max(posY + bounds[1], sprite.top) > Math.min(posY + bounds[3], sprite.bottom) || Math.max(posX + bounds[0], sprite.left) > Math.min(posX + bounds[2], sprite.right) ? false : true;
    }
}
