/*
 * A tile map layer. The constructor only stores ids. getPercent then reads one map record from a
 * resource, fills the per-cell arrays, sizes the layer and loads the static tile images, so it
 * must run before painting or lookups. paintSprites walks the cells that cover the parent's view
 * and blits each tile from one of three image strips. copyFrom shares the parsed arrays by
 * reference rather than copying them.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileLayer extends Layer {

	protected int pixelWidth;
	protected int pixelHeight;
	public static int cellWidth = 16;
	public static int cellHeight = 16;

	protected int anchorX;
	protected int anchorY;

	protected int tileCount;
	public int columns;
	public int rows;

	/**
	 * One byte per cell, row-major at col + columns * row.
	 */
	protected byte [] tileIndexes;
	public byte [] collisionFlags;
	public byte [] terrainData;
	
	int resourceIndex;
	int resourceId;

	public int zone;
	/**
	 * cellShift must stay equal to log2 of cellWidth and cellHeight. paintSprites steps by 1 <<
	 * cellShift, while setSize uses the cell sizes.
	 */
	public static int cellShift = 4;

	/**
	 * Shared by all layers and replaced by each getPercent call for tile set 15 or 5.
	 */
	public static Image[] tileImages=new Image[3];
	public int getTerrainAt(int col, int row) {
		// Only the upper end is checked; an index past the end returns -1.
		if((col + (columns * row)) >= terrainData.length)
			return -1;
		return terrainData[col + (columns * row)] & 0xFF;
	}

	public int getCollisionFlagsAt(int col, int row) {
		return collisionFlags[col + (columns * row)] & 0xFF;
	}
	
	public TileLayer(int resId, int tileSetId, int mapIndex, int paletteIndex){

		// resource and palette are fields inherited from Layer.
		resource = tileSetId;
		palette = paletteIndex;

		resourceId = resId;
		resourceIndex = mapIndex;
	}
	
	public void assignFrom(TileLayer other) {
	
	}

	public void copyFrom(Layer other) {

		TileLayer tile = (TileLayer) other;
		super.copyFrom(other);
		
		pixelWidth = tile.pixelWidth;
		pixelHeight = tile.pixelHeight;
		
		anchorX = tile.anchorX;
		anchorY = tile.anchorY;
		
		tileCount = tile.tileCount;
		columns = tile.columns;
		rows = tile.rows;
		
		tileIndexes = tile.tileIndexes;
		collisionFlags = tile.collisionFlags;
		terrainData = tile.terrainData;
	
	}

	public int getPercent(int step) {
		
		InputStream js = SWGGApp.openResource(resourceId);
		byte []cache=null;
		int i=0,j=0;
		
		try{
			
			// Table format: a count byte n, then n + 1 big-endian 16-bit offsets into the stream.
			// Example: n 3 gives a 9-byte header, and offsets 100 and 300 for index 1 give skip 91
			// + 4 = 95 and len 200 - 4 = 196, which skips the record's first 4 bytes.
			int tbl_size = (js.read() & 0xFF);
			int []tbl=new int[1 + tbl_size];
			for(int j2=0;j2 < tbl.length; j2++){
	            tbl[j2] = (js.read() & 0xFF) << 8;	
	            tbl[j2] |= js.read() & 0xFF;	
			}
			int len = tbl[resourceIndex + 1] - tbl[resourceIndex];
			int skip_len = 	(tbl[resourceIndex] - (1 + (tbl.length * 2))); 
			len-=4;
			skip_len+=4;
			
			cache=new byte[len];
			
			// skip may move fewer bytes than asked, so the loop repeats until done or no progress.
			for (long skipped; skip_len > 0 && (skipped = js.skip(skip_len)) > 0; skip_len -= skipped);
			SWGGApp.readFully(js, cache, 0, len);
			js.close();
			
			js=null;
			
			if(SWGGApp.gcEnabled) System.gc();
			i = 0;

			// Record fields are little-endian 16-bit, unlike the big-endian table.
			pixelWidth = (cache[i] & 0xFF) | ((cache[i+1] & 0xFF) << 8);
			i+=2;

			pixelHeight = (cache[i] & 0xFF) | ((cache[i+1] & 0xFF) << 8);
			i+=2;

			
			i+=2;
			i+=2;

			anchorX = (cache[i] & 0xFF) | ((cache[i+1] & 0xFF) << 8);
			i+=2;

			anchorY = (cache[i] & 0xFF) | ((cache[i+1] & 0xFF) << 8);
			i+=2;
			
			i+=8;

			// Skip a zero-terminated string
			j=0;
			while(cache[i+(j++)] != 0);

			i+= j;
			// Rounds up to a multiple of 4, for example 37 becomes 40.
			i = (i + 3) & ~3;
			i+=2;

			tileCount = (cache[i] & 0xFF) | ((cache[i+1] & 0xFF) << 8);
			i+=2;

			columns = (cache[i] & 0xFF) | ((cache[i+1] & 0xFF) << 8);
			i+=2;

			rows = (cache[i] & 0xFF) | ((cache[i+1] & 0xFF) << 8);
			i+=2;

			i+=12;
			
			len = columns*rows;

			tileIndexes = new byte[ len ];
			System.arraycopy(cache,i,tileIndexes,0, len);
			i += len;
			// Each per-cell array is padded to a 4-byte boundary.
			i = (i + 3) & ~3;

			len = columns*rows;
			collisionFlags = new byte[ len ];
			System.arraycopy(cache,i,collisionFlags,0, len);
			i += len;
			i = (i + 3) & ~3;

			len = columns*rows;

			terrainData = new byte[ len ];
			System.arraycopy(cache,i,terrainData,0, len);
			i += len;
			i = (i + 3) & ~3;

			cache=null;

			setPosition(0, 0, 0);
			// Sizes use fixed point with 12 fraction bits, so they are shifted left by 12.
			setSize(columns * cellWidth  << 12, rows * cellHeight << 12);
			
			// The tile images are chosen by the low 16 bits of resource.
			int tileSet = resource & 0xFFFF;
			if(resource!=-1){
	            if(tileSet == 15){
	            	TileLayer.tileImages[0] = Image.createImage("/151.png");
	            	TileLayer.tileImages[1] = Image.createImage("/152.png");
	            	TileLayer.tileImages[2] = Image.createImage("/153.png");
	            	
	            }

	            else if(tileSet == 5){
	            	TileLayer.tileImages[0] = Image.createImage("/51.png");
	            	TileLayer.tileImages[1] = Image.createImage("/52.png");
	            	TileLayer.tileImages[2] = Image.createImage("/53.png");

	            }
				
	            	
				if(SWGGApp.gcEnabled) System.gc();
			}

			
		}catch(Exception e){
			System.out.println("Err: " + e);
		}
		
		
		
		// Returns 100 every time, even after a caught exception.
		return 100;
	}

	public void paintSprites(Graphics g) {
		int viewWidth = parent.viewWidth >> 12, viewHeight = parent.viewHeight >> 12;
		// The view origin in map pixels is the negated position of the layer plus the parent's
		// position.
		int viewX = -((x + parent.x) >> 12);
		int viewY = -((y + parent.y) >> 12);

		// Position of the view inside its first cell
		int fracX = viewX & ((1 << cellShift) - 1),
			fracY = viewY & ((1 << cellShift) - 1);
		// Index of the first tile of the current row
		int rowOffset = ((viewY - fracY) >> cellShift) * columns;
		for (int my = -fracY;
				my < viewHeight;
				my += (1 << cellShift)
				)
		{
			int col = (viewX - fracX) >> cellShift;
			
			for (int mx = -fracX;
					mx < viewWidth;
					mx += (1 << cellShift)) {
				// Check for out of bounds
				if(rowOffset + col >= 0 && rowOffset + col < tileIndexes.length){
				
					// Bit 7 is dropped, and tile - 1 gives the position in the image strips.
					byte tile = (byte)(tileIndexes[rowOffset + col]  & 0x7F);
					
					int drawY = my;
					int drawX = mx;
						
					// Tiles 1 to 15 come from image 0, 16 to 30 from image 1, and the rest from
					// image 2, each 16 pixels wide in one row. Example: tile 17 uses image 1 at
					// source x 16.
					if((tile-1)<15){
						drawTile(g,tileImages[0], drawX+1, drawY, (tile-1) << cellShift, 0, 1 << cellShift, 1 << cellShift);	// src_y
					}else if((tile-1)>=15 && (tile-1)<30){
						drawTile(g,tileImages[1], drawX+1, drawY, (tile-1-15) << cellShift, 0, 1 << cellShift, 1 << cellShift);	// src_y
					}
					else{
						drawTile(g,tileImages[2], drawX+1, drawY, (tile-1-30) << cellShift, 0, 1 << cellShift, 1 << cellShift);	// src_y
					}
				}
				col++;
			}
			rowOffset += columns;
		}
	}

	public boolean checkCollisions(Layer layer) {
		return false;
	}

	/**
	 * Clips to the destination cell and offsets the whole image so that only the source rectangle
	 * shows. Afterwards the clip is reset to a fixed 128 by 127 area.
	 */
	void drawTile(Graphics g,Image src, int dx, int dy, int sx, int sy, int w, int h)
	{
		g.setClip(dx, dy, w, h);
		g.drawImage(src, -sx+dx, -sy+dy, Graphics.TOP|Graphics.LEFT);
		g.setClip(0,0,128,127);
	}
	
}
