/*
 * Loads, animates and draws an image whose frames sit side by side in one strip. loadResource
 * reads the bytes, and parseResource walks their chunks. A frame chunk gives the frame tables, and
 * a palette chunk can be overwritten from the static colour table that loadFrameTable fills; the
 * bytes are then decoded into the image. setFrame, setSubFrame and advance pick the current
 * sub-frame and reload anchor and size from those tables, and updateBounds turns position into
 * bounds. paint clips to that sub-frame and shifts the strip under the clip. Positions, sizes,
 * anchors and bounds are fixed-point with 12 fractional bits.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

	/**
	 * Byte a lands lowest and d highest; masking keeps sign bits of a, b and c from spilling
	 * upward.
	 */
	public static int packBytes(byte a, byte b, byte c, byte d)
	{
		return ((int)(a&0xff) | (0xFF00&(b<<8)) | (0xff0000&(c<<16)) | (d<<24));
	}
	/**
	 * Reverses byte order, so swapBytes(packBytes(b0,b1,b2,b3)) reads four bytes as a big-endian
	 * int; chunk lengths and tags are read this way, and the two tag ids equal the four letters in
	 * data order.
	 */
	public static int swapBytes(int w)
	{
		return ((w>>24)&0xff) | (((w>>16)&0xff) << 8) | (((w>>8)&0xff) << 16) | ((w&0xff) << 24);
	}
	
	public final static int frameTagId = swapBytes( packBytes((byte)'m', (byte)'A', (byte)'N', (byte)'M') );
	public final static int paletteTagId = swapBytes( packBytes((byte)'P', (byte)'L', (byte)'T', (byte)'E') );
	
	public SpriteGroup owner;			//Null if Sprite isn't within a SpriteGroup
	public int flags;					//Bitmask of Sprite properties
	int resource;						//Data length in the high 16 bits, resource id in the low 16 bits
	/**
	 * Entry of the static colour table copied over palette chunks; a negative value keeps the
	 * resource's own palette.
	 */
	int tableIndex;
	
	/**
	 * Fixed-point offset from position to top-left corner, taken from anchor set 0 of the current
	 * sub-frame.
	 */
	protected int anchorX, anchorY;
	public int posX, posY;
	public int depth;
	public int width, height;
	/**
	 * left = posX - anchorX and right = left + width; top and bottom likewise.
	 */
	public int top, left, bottom, right;
	
	protected Sprite delegate;			//Gets each event before this Sprite handles it
	protected int state;
	protected int userData;
	int userFlags;
	
	/**
	 * Per frame, it holds the sub-frame count at countOffset, the first sub-frame row at
	 * indexOffset and the rate byte at timeOffset; per sub-frame, two offset bytes, then width at
	 * widthOffset and height at heightOffset.
	 */
	public byte []ui8Data;
	public int countOffset;
	public int indexOffset;
	public int timeOffset;
	public int widthOffset;
	public int heightOffset;
	public int seqOffset;
	public int xFrameOffset;
	public int anchorSetCount;
	/**
	 * Horizontal position of each sub-frame in the strip; paint subtracts it from x.
	 */
	protected short []frameYOffsets;
	/**
	 * One row per anchor set, one signed pixel value per sub-frame; null when there are no sets.
	 */
	protected byte [][]frameAnchorX;
	protected byte [][]frameAnchorY;
	public int frameCount;
	private int width1, height1;
	
	protected Image image;
	public int imageHeight;
	/**
	 * The indexOffset entry of currentFrame plus subFrame selects the row in every per-sub-frame
	 * table.
	 */
	public int currentFrame;
	public int subFrame;
	protected int timeLeft;
	public int frameDelay;
	
	public Sprite()
	{
		resource = -1;
		tableIndex = -1;
	}
	
	/**
	 * Bit 0x10 lets advance animate; parseResource clears it when no frame chunk set a size.
	 */
	public Sprite(int resourceId, int clutResourceId)
	{
		resource = resourceId;
		tableIndex = clutResourceId;
		if( resource != -1 )
			flags |= 0x12;
	}
	
	/**
	 * The delegate sees each event first, and the built-in wrap for 0xc9 runs only if it returns
	 * false; the result is true only when the delegate handled it.
	 */
	public boolean handleEvent( Sprite senderSprite, int eventType, Object event, int data1 )
	{
		boolean handled = false;
		
		if( delegate != null )
			handled = delegate.handleEvent( senderSprite, eventType, event, data1 );
		
		if( !handled )
		{
			switch( eventType )
			{
				case 0xc9:
				{
					// End of the sequence: wrap back to its start
					subFrame = subFrame - (ui8Data[countOffset+currentFrame]&0xff) + 1;
					// Example: count 4 and subFrame 3 give 3 - 4 + 1 = 0, so xOffset points at the
					// frame's first sub-frame.
					int xOffset = (ui8Data[indexOffset+currentFrame]&0xff) + subFrame;
					if( frameAnchorX != null )
					{
						// Only anchor set 0 positions the sprite; <<12 turns pixels into fixed
						// point.
						anchorX = frameAnchorX[0][xOffset]<<12;
						anchorY = frameAnchorY[0][xOffset]<<12;
					}
					else
					{
						anchorX = 0;
						anchorY = 0;
					}
					width = (ui8Data[widthOffset+xOffset]&0xff)<<12;
					height = (ui8Data[heightOffset+xOffset]&0xff)<<12;
					updateBounds();
					break;
				}
				default:
					break;
			}
		}
		
		return handled;
	}
	
	/**
	 * Runs only while flag 0x10 is set. Overshoot below zero is dropped because timeLeft is reset
	 * to frameDelay; with frameDelay 0 and dt >= 0, every call steps.
	 */
	public void advance( int dt )
	{
		if( (flags & 0x10) != 0 )
		{
			timeLeft -= dt;
			if( timeLeft <= 0 )
			{
				timeLeft = frameDelay;
				// On the last sub-frame, the wrap goes through handleEvent with currentFrame as
				// data1, so a delegate can take over the end of the sequence.
				if( this.subFrame + 1 >= (ui8Data[countOffset+currentFrame]&0xff) )
					handleEvent( this, 0xc9, null, this.currentFrame );
				else
				{
					this.subFrame++;
					int xOffset = (ui8Data[indexOffset+currentFrame]&0xff) + this.subFrame;
					if( frameAnchorX != null )
					{
						anchorX = frameAnchorX[0][xOffset]<<12;
						anchorY = frameAnchorY[0][xOffset]<<12;
					}
					else
					{
						anchorX = 0;
						anchorY = 0;
					}
					width = (ui8Data[widthOffset+xOffset]&0xff)<<0xc;
					height = (ui8Data[heightOffset+xOffset]&0xff)<<0xc;
					updateBounds();
				}
			}
		}
	}
	
	public void setPosition( int x, int y, int depth )
	{
		// A depth change makes the owner reorder its sprites
		if( this.depth != depth && owner != null )
			owner.flags |= 0x20;
		posX = x;
		posY = y;
		this.depth = depth;
		
		// updateBounds may replace the depth just stored.
		updateBounds();
	}
	
	/**
	 * Extends right and bottom from the current left and top, ignoring position and anchor; the
	 * next updateBounds rebuilds all four bounds.
	 */
	public void setSize(int width1, int height1)
	{
		this.width = width1;
		this.height = height1;
		right = left + this.width;
		bottom = top + this.height;
	}
	
	/**
	 * Starts 8 bytes in, then steps chunk by chunk. Each chunk is a 4-byte big-endian length, a
	 * 4-byte tag, the data and 4 more bytes, hence 12 + tagLength.
	 */
	private final void parseResource( byte []bytes, int startOffset, int endOffset )
	{
		int i;
		int tagLength;
		int tagId;
		int index, count;
		int offset;
		
		int sum = 0;
		int totalFrameCount = 0;
		int dataEnd = 0;
		
		for( int tagOffset = startOffset + 8; tagOffset < endOffset; tagOffset += 12 + tagLength )
		{
			offset = tagOffset;
			tagLength = swapBytes( packBytes( bytes[offset], bytes[offset+1], bytes[offset+2], bytes[offset+3] ) );
			tagId = swapBytes( packBytes( bytes[offset+4], bytes[offset+5], bytes[offset+6], bytes[offset+7] ) );
			
			if( tagId == frameTagId )
			{
				offset += 8;
				
				// Frame chunk data: byte 1 width, byte 2 height, byte 3 frame count, byte 4
				// anchor-set count, per-frame sub-frame counts from byte 6.
				width = (bytes[offset+1]&0xff)<<12;
				height = (bytes[offset+2]&0xff)<<12;
				width1 = bytes[offset+1]&0xff;
				height1 = bytes[offset+2]&0xff;
				
				frameCount = bytes[offset+3]&0xff;
				
				// The total keeps adding up over every frame tag of the resource
				for( i = 0; i < frameCount; i++ )
				{
					totalFrameCount += (bytes[i+(offset)+6]&0xff);
				}
				
				index = offset + 5 + 1;
				
				sum = (bytes[offset+4]&0xff);
				
				// Example, first chunk: counts 3 and 1 give totalFrameCount 4 and 2*3 + 4*4 = 22
				// bytes, with indexOffset 2, timeOffset 4, widthOffset 4 + 2 + 8 = 14,
				// heightOffset 18 and seqOffset 22.
				int frameSizes = (frameCount*3) + (totalFrameCount*4);
				ui8Data = new byte[frameSizes];
				
				countOffset = 0;
				indexOffset = dataEnd + frameCount;
				System.arraycopy( bytes, index, ui8Data, 0, frameSizes );
				// index walks the source past the three per-frame tables to the sub-frame offsets;
				// the offsets above index the copy.
				index += frameCount;
				timeOffset = indexOffset + frameCount;
				index += frameCount;
				widthOffset = timeOffset + frameCount + (totalFrameCount*2);
				index += frameCount;
				heightOffset = widthOffset + totalFrameCount;
				seqOffset = heightOffset + totalFrameCount;
				
				frameYOffsets = new short[totalFrameCount];
				dataEnd = seqOffset + (totalFrameCount*sum);
				anchorSetCount = sum;
				
				for( i = 0; i < totalFrameCount; i++ )
				{
					// High byte first, then low byte.
					frameYOffsets[i] = (short)((bytes[index]<<8)&0xff00);
					index++;
					frameYOffsets[i] |= (short)(bytes[index]&0xff);
					index++;
				}
				// Skip the frame widths and heights
				index += (totalFrameCount) + (totalFrameCount);
				
				if( sum != 0 )
				{
					// Each set stores all X bytes for the sub-frames, then all Y bytes.
					frameAnchorX = new byte[sum][];
					frameAnchorY = new byte[sum][];
					for( count = 0; count < sum; count++ )
					{
						frameAnchorX[count] = new byte[totalFrameCount];
						for( i = 0; i < totalFrameCount; i++, index++ )
						{
							frameAnchorX[count][i] = bytes[index];
						}
						
						frameAnchorY[count] = new byte[totalFrameCount];
						for( i = 0; i < totalFrameCount; i++, index++ )
						{
							frameAnchorY[count][i] = bytes[index];
						}
					}
				}
				
				// Brings anchor, size and bounds in line with the new tables.
				setFrame( 0 );
			}
			else if( tagId == paletteTagId )
			{
				// Replace the palette chunk with the selected colour table
				if( tableIndex >= 0 )
				{
					// frameOffsets is filled by loadFrameTable, which must run before a sprite
					// with tableIndex >= 0 meets a palette chunk. The copy starts at tagOffset, so
					// it covers the chunk's length and tag too, while the loop still steps by the
					// tagLength read before it.
					if( tableIndex < frameOffsets.length )
					{
						System.arraycopy( frameBytes, frameOffsets[tableIndex], bytes, tagOffset, frameSizes[tableIndex] );
					}
				}
			}
			
		}
		
		try {
			this.image = Image.createImage( bytes, startOffset, endOffset );
		} catch (Exception e) {
			e.printStackTrace();
			// Resource 31 can fall back to a standalone image file
			String key = "/"+(String.valueOf(resource&0xffff));
			try {
				if( key.equals("/31") )
					this.image = Image.createImage( key );
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		this.imageHeight = image.getHeight();
		// No frame chunk means no size yet, so the whole image becomes the frame and animation
		// stops.
		if( this.width == 0 && this.height == 0 )
		{
			this.width = image.getWidth()<<12;
			this.height = this.imageHeight<<12;
			this.flags &= 0xffffffef;
		}
	}
	
	/**
	 * Rate 0 gives delay 0; otherwise the delay is 1000 / rate, e.g. rate 8 gives 125. It is
	 * recomputed only when the rate differs from the current frame's or the delay was 0, so this
	 * runs before currentFrame changes.
	 */
	public final void setFrame( int frameIndex )
	{
		if( ui8Data[timeOffset+frameIndex] == 0 )
			frameDelay = 0;
		else if( ui8Data[timeOffset+frameIndex] != ui8Data[timeOffset+currentFrame] || frameDelay == 0 )
			frameDelay = (1000)/(ui8Data[timeOffset+frameIndex]&0xff);
		
		timeLeft = frameDelay;
		currentFrame = frameIndex;
		subFrame = 0;
		
		int xOffset = (ui8Data[indexOffset+currentFrame]&0xff) + subFrame;
		
		// An anchor index out of range leaves the previous anchors in place.
		try {
			if( frameAnchorX != null )
			{
				this.anchorX = frameAnchorX[0][xOffset]<<12;
				this.anchorY = frameAnchorY[0][xOffset]<<12;
			}
			else
			{
				this.anchorX = this.anchorY = 0;
			}
		} catch( Exception e) {}
		
		width = (ui8Data[widthOffset+xOffset]&0xff)<<0xc;
		height = (ui8Data[heightOffset+xOffset]&0xff)<<0xc;
		
		updateBounds();
	}
	
	/**
	 * Leaves the timer alone and does not check the index against the frame's count.
	 */
	public final void setSubFrame( int subFrameIndex )
	{
		this.subFrame = subFrameIndex;
		
		int xOffset = (ui8Data[indexOffset+currentFrame]&0xff) + this.subFrame;
		if( frameAnchorX != null )
		{
			this.anchorX = frameAnchorX[0][xOffset]<<12;
			this.anchorY = frameAnchorY[0][xOffset]<<12;
		}
		else
		{
			this.anchorX = this.anchorY = 0;
		}
		
		width = (ui8Data[widthOffset+xOffset]&0xff)<<12;
		height = (ui8Data[heightOffset+xOffset]&0xff)<<12;
		
		updateBounds();
	}
	
	/**
	 * Gives raw signed pixels, not fixed point; dstAnchor needs three slots, the third always 0,
	 * and anchorSet must be below the set count when sets exist.
	 */
	public final void getAnchor( int []dstAnchor, int anchorSet )
	{
		if( frameAnchorX != null && frameAnchorX[anchorSet] != null )
		{
			int xOffset = (ui8Data[indexOffset+currentFrame]&0xff) + subFrame;
			dstAnchor[0] = frameAnchorX[anchorSet][xOffset];
			dstAnchor[1] = frameAnchorY[anchorSet][xOffset];
			dstAnchor[2] = 0;
		}
		else
		{
			dstAnchor[0] = 0;
			dstAnchor[1] = 0;
			dstAnchor[2] = 0;
		}
	}
	
	/**
	 * Frame tables, offsets and image are shared, not copied; the anchor arrays get new outer
	 * arrays with shared rows. Owner, delegate, resource and tableIndex are not copied, and a
	 * source without anchors leaves this sprite's own.
	 */
	public void copyFrom( Sprite other )
	{
		int i;
		Sprite otherSprt = other;
		this.flags = otherSprt.flags;
		this.state = other.state;
		this.anchorX = other.anchorX;
		this.anchorY = other.anchorY;
		this.posX = other.posX;
		this.posY = other.posY;
		this.depth = other.depth;
		this.width = other.width;
		this.height = other.height;
		this.top = other.top;
		this.left = other.left;
		this.bottom = other.bottom;
		this.right = other.right;
		
		this.ui8Data = otherSprt.ui8Data;
		this.frameYOffsets = otherSprt.frameYOffsets;
		this.currentFrame = otherSprt.currentFrame;
		this.subFrame = otherSprt.subFrame;
		this.timeLeft = otherSprt.timeLeft;
		this.frameDelay = otherSprt.frameDelay;
		this.frameCount = otherSprt.frameCount;
		this.width1 = otherSprt.width1;
		this.height1 = otherSprt.height1;
		this.image = otherSprt.image;
		
		this.countOffset = otherSprt.countOffset;
		this.indexOffset = otherSprt.indexOffset;
		this.timeOffset = otherSprt.timeOffset;
		this.widthOffset = otherSprt.widthOffset;
		this.heightOffset = otherSprt.heightOffset;
		this.seqOffset = otherSprt.seqOffset;
		this.xFrameOffset = otherSprt.xFrameOffset;
		this.anchorSetCount = otherSprt.anchorSetCount;
		if( otherSprt.frameAnchorX != null )
		{
			frameAnchorX = new byte[otherSprt.frameAnchorX.length][];
			frameAnchorY = new byte[otherSprt.frameAnchorY.length][];
			for( i = 0; i < otherSprt.frameAnchorX.length; i++ )
			{
				frameAnchorX[i] = otherSprt.frameAnchorX[i];
				frameAnchorY[i] = otherSprt.frameAnchorY[i];
			}
		}
	}

	/**
	 * setClip replaces the caller's clip instead of narrowing it, so each path restores the saved
	 * clip.
	 */
	public void paint(Graphics g)
	{
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		
		try
		{
			// Resource 31 without frame data is drawn as a whole image
			String sType = "/"+(String.valueOf(resource&0xffff));
			if( sType.equals("/31") && ui8Data == null )
			{
				int rectX = left>>12;
				int rectY = top>>12;
				if( owner != null )
				{
					// Pixel bounds plus the owner's pixel position, with constant shifts of -26
					// and -2.
					rectX += (owner.posX>>12) - 26;
					rectY += (owner.posY>>12) - 2;
				}
				g.setClip( rectX, rectY, image.getWidth(), image.getHeight() );
				
				g.drawImage( image, rectX, rectY, 0 );
				
				g.setClip( clipX, clipY, clipWidth, clipHeight );
				return;
			}
		}
		catch (Exception e)
		{
			 e.printStackTrace();
		}
		int clipX2 = g.getClipX();
		int clipY2 = g.getClipY();
		int clipWidth2 = g.getClipWidth();
		int clipHeight2 = g.getClipHeight();
		if( ui8Data != null )
		{
			// The clip is the sub-frame's pixel width and height, so only that slice of the strip
			// shows.
			int xFrame = (ui8Data[indexOffset+currentFrame]&0xff) + this.subFrame;
			
			int rectX = left>>12;
			int rectY = top>>12;
			int sizeWidth = ui8Data[widthOffset+xFrame]&0xff;
			int sizeHeight = ui8Data[heightOffset+xFrame]&0xff;
			if( owner != null )
			{
				rectX += owner.posX>>12;
				rectY += owner.posY>>12;
			}
			
			g.setClip( rectX, rectY, sizeWidth, sizeHeight );
			
			// Shift the strip so the current frame lands inside the clip
			rectX -= frameYOffsets[xFrame];
			g.drawImage( image, rectX, rectY, 0 );
		}
		
		if( SWGGApp.debugMode )
		{
			// Flag 0x04 outlines the bounds in debug mode, summing owner position in fixed point
			// before converting.
			if( (flags & 0x04) != 0 )
			{
				int bufX = left;
				int bufY = top;
				
				if( owner != null )
				{
					bufX += owner.posX;
					bufY += owner.posY;
				}
				
				bufX >>= 12;
				bufY >>= 12;
				
				g.setColor( 0xFF00FF );
				g.drawRect( bufX, bufY, (width>>12)-1, (height>>12)-1 );
			}
		}
		
		g.setClip( clipX2, clipY2, clipWidth2, clipHeight2 );
		
	}
	
	/**
	 * Intervals are closed: edges that only touch, e.g. this.right == sprt.left, count as
	 * intersecting.
	 */
	public boolean intersects( Sprite sprt )
	{
		return Math.max( this.top, sprt.top ) <= Math.min( this.bottom, sprt.bottom ) && Math.max( this.left, sprt.left ) <= Math.min( this.right, sprt.right );
	}
	
	/**
	 * Example: posX 10<<12, anchorX 2<<12 and width 5<<12 give left 8<<12 and right 13<<12. Flags
	 * 0x48000 or 0x2000 then force the depth.
	 */
	public void updateBounds()
	{
		right = posX + width;
		bottom = posY + height;
		
		left = posX;
		top = posY;
		
		left -= anchorX;
		top -= anchorY;
		
		right -= anchorX;
		bottom -= anchorY;
		
		if( (flags & 0x48000) != 0 )
			depth = 0x1000;
		else if( (flags & 0x2000) >= 1 )
			depth = 0x3e8000;
	}
	
    /**
     * Skipped once loadTracker reports this sprite loaded, and marked loaded even when the stream
     * is missing or reading or parsing throws. Reading stops at length bytes or at stream end,
     * leaving any rest zero. Always returns 100.
     */
    public int loadResource( int resourceType )
    {
        byte[] res;
        if( resource != -1 && 
        	!SWGGApp.loadTracker.isLoaded( this ) )
        {
            // The high 16 bits give the byte count read.
            int length = (resource&0xffff0000)>>>16;
            InputStream is = SWGGApp.openResource( resource );
            if( is != null )
            {
                try
                {
                    res = new byte[length];
                    int got = 0, n;
                    while( got < length && (n = is.read( res, got, length - got )) > 0 )
                        got += n;
                    is.close();
                    is = null;
                    // With lowMemory, collection runs after the stream is dropped and again after
                    // the raw bytes are.
                    if( SWGGApp.lowMemory )
                        System.gc();
                    parseResource( res, 0, length );
                    res = null;
                    if( SWGGApp.lowMemory )
                        System.gc();
                    
                }
                catch (Exception ignored)
                {
                }
            }
            SWGGApp.loadTracker.markLoaded( this );
        }
        return 100;
    }

    /**
     * Shared by every sprite, holding one colour table that each loadFrameTable call replaces.
     */
    static int dataLength;
    static int []frameOffsets;
	static int []frameSizes;
    static byte []frameBytes;
	
	/**
	 * Byte 0 is the entry count, then one big-endian 16-bit offset per entry. Each size is the gap
	 * to the next offset, and the last runs to the end; e.g. offsets 5 and 20 in 50 bytes give
	 * sizes 15 and 30.
	 */
	public static void loadFrameTable( int resourceId )
	{
		int i;
		if( resourceId != -1 )
		{
			dataLength = (resourceId&0xffff0000)>>>16;
			InputStream is = SWGGApp.openResource( resourceId );
			if( is != null )
			{
				frameBytes = new byte[dataLength];
				try {
					int got = 0, n;
					while( got < dataLength && (n = is.read( frameBytes, got, dataLength - got )) > 0 )
						got += n;
					is.close();
				} catch (Exception e) {
					frameBytes = null;
				}
			}
			if( frameBytes != null )
			{
				frameOffsets = new int[frameBytes[0]];
				frameSizes = new int[frameBytes[0]];
				for( i = 0; i < frameOffsets.length; i++ )
				{
					frameOffsets[i] = (frameBytes[(i<<1)+2]&0xff);
					frameOffsets[i] |= ((frameBytes[(i<<1)+1]&0xff)<<8);
				}
				for( i = 0; i < frameSizes.length-1; i++ )
				{
					frameSizes[i] = frameOffsets[i+1] - frameOffsets[i];
				}
				// i is now the last index.
				frameSizes[i] = frameBytes.length - frameOffsets[i];
			}
		}
	}
}
