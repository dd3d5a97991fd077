/*
 * Loads a tile map from one entry of a packed resource and draws the part of it that falls inside
 * the owner's view. loadResource must run before paint or the tile queries, because it fills in
 * the grid size and the three per-cell byte arrays and loads the tile image. copyFrom lets another
 * instance share those arrays instead of loading them again. Positions and sizes are fixed point
 * with 12 fractional bits, and paint shifts them down to pixels.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite that draws a grid of tiles, scrolled by its own position and
 * the position of its owner sprite.
 */
public class TileMap extends Sprite {
   /**
    * Read from the map header and carried over by copyFrom; paint does not use them.
    */
   protected int frameWidth;
   protected int frameHeight;
   /**
    * The size of a single tile on the grid.
    */
   public static int tileWidth = 16;
   public static int tileHeight = 16;
   protected int originX;
   protected int originY;
   protected int imageWidth;
   /**
    * The number of columns in the map.
    */
   public int mapColumns;
   /**
    * The number of rows in the map.
    */
   public int mapRows;

   /**
    * The tile image index of each cell.
    */
   protected byte[] tileIndices;
   public byte[] tileAttributes;
   public byte[] tileFlags;
   /**
    * Index of the map entry inside the resource.
    */
   int resourceIndex;
   /**
    * The resource that holds the map data.
    */
   int resourceId;
   public int drawFlags;

   /**
    * Log2 of the tile size. paint steps by 1 << tileShift while it draws tiles tileWidth wide, so
    * the value 4 must stay paired with a tile size of 16.
    */
   public static int tileShift = 4;
      
   /**
    * Records where the map data lives (resource rId, entry rIndex) and where its tile image lives
    * (imageId, where an imageIndex of -1 means a plain image rather than a table entry). Nothing
    * is read until loadResource runs.
    */
   public TileMap(int rId, int imageId, int rIndex, int imageIndex) {
      super();
      resource = imageId;
      tableIndex = imageIndex;
      resourceId = rId;
      resourceIndex = rIndex;
   }
   
   /**
    * Looks up the cell in row-major order. An index at or past the end of the array returns -1
    * rather than throwing.
    */
   public int getTileFlags(int x, int y) {
      int index = x + (mapColumns * y);
      if (index < tileFlags.length)
         return tileFlags[index] & 0xff;
      return -1;
   }

   /**
    * Uses the same row-major lookup as getTileFlags, but an index past the end yields 1.
    */
   public int getTileAttribute(int x, int y) {
      int index = x + (mapColumns * y);
      if (index < tileAttributes.length)
         return tileAttributes[index] & 0xff;
      return 1;
   }
   
   /**
    * Keeps the first image that is set; later calls leave it unchanged.
    */
   public void setImage(Image tileImage) {
      if (image == null)
         image = tileImage;
   }
   
   
   /**
    * Copies the header values and shares the three byte arrays by reference, so edits made through
    * one map show in the other. An argument that is not a TileMap fails the cast.
    */
   public void copyFrom(Sprite item) {
      TileMap tm = (TileMap)item;
      super.copyFrom(item);
      frameWidth = tm.frameWidth;
      frameHeight = tm.frameHeight;
      originX = tm.originX;
      originY = tm.originY;
      imageWidth = tm.imageWidth;
      mapColumns = tm.mapColumns;
      mapRows  = tm.mapRows;
      tileIndices = tm.tileIndices;
      tileAttributes = tm.tileAttributes;
      tileFlags = tm.tileFlags;
   }

   /**
    * The resource begins with a count byte m and then m + 1 big-endian 16-bit offsets; entry
    * resourceIndex spans from its own offset to the next one. Any exception is swallowed, and the
    * method returns 100 in every case.
    */
   public int loadResource(int priority) {
      InputStream inputStream = SWGGApp.openResource(resourceId);
      byte[] data = null;
      int[] indices;
      int off = 0;
      int n =0;
      int m = 0;
      try {
         m = inputStream.read() & 0xff;
         indices = new int[(m + 1)];
         for (n = 0; n < indices.length; ++n) {
            indices[n] = (inputStream.read() & 0xff) << 8;
            indices[n] |= inputStream.read() & 0xff;
         }
         
         // Example: offsets of 7 and 107 give an entry of 100 bytes; its first 4 bytes are
         // skipped, so 96 are read.
         m = indices[resourceIndex + 1] - indices[resourceIndex];
         m -= 0x4;
         // Offsets count from the start of the stream, so the header already read (2·(m+1)+1
         // bytes, which is 7 when m is 2) is subtracted. With an offset of 7, that leaves only the
         // 4-byte skip.
         n = indices[resourceIndex] - ((indices.length << 1) + 1);
         n += 0x4;
         data = new byte[m];
         if (data != null) {
            int k;
            // skip and read may return fewer bytes than requested, so both loop until the work is
            // done or the stream ends.
            while (n > 0 && (k = (int)inputStream.skip(n)) > 0)
               n -= k;
            for (n = 0; n < m && (k = inputStream.read(data, n, m - n)) > 0; n += k);
            inputStream.close();
            inputStream = null;
            if (SWGGApp.forceGc)
               System.gc();
            m = off;
            // Header fields are little-endian 16-bit values, the opposite byte order from the
            // offset table.
            frameWidth = (data[m] & 0xff) + ((data[m + 1] & 0xff) << 8);
            m += 2;
            frameHeight = (data[m] & 0xff) + ((data[m + 1] & 0xff) << 8);
            m += 2;
            ++m;
            ++m;
            m += 0x2;
            originX = (data[m] & 0xff) + ((data[m + 1] & 0xff) << 8);
            m += 2;
            originY = (data[m] & 0xff) + ((data[m + 1] & 0xff) << 8);
            m += 2;
            m += 0x8;
            // skip the zero-terminated name, padded to 4 bytes
            for (n = 0; data[m + n++] != 0; );
            // Example: a 2-character name plus its terminator gives n = 3, which is rounded up to
            // 4.
            m += n + (((n + 3) & (~3)) - n);
            m += 0x2;
            imageWidth = (data[m] & 0xff) + ((data[m + 1] & 0xff) << 8);
            m += 0x2;
            mapColumns = (data[m] & 0xff) + ((data[m + 1] & 0xff) << 8);
            m += 0x2;
            mapRows = (data[m] & 0xff) + ((data[m + 1] & 0xff) << 8);
            m += 0x2;
            m += 0xc;
            // Three row-major grids of columns·rows bytes follow, each padded to a multiple of 4;
            // for example, 10×5 cells take 50 bytes plus 2 bytes of padding.
            n = mapColumns * mapRows;
            tileIndices = new byte[n];
            System.arraycopy(data, m, tileIndices, 0, n);
            m += n + (((n + 3) & (~3)) - n);
            n = mapColumns * mapRows;
            tileAttributes = new byte[n];
            System.arraycopy(data, m, tileAttributes, 0, n);
            m += n + (((n + 3) & (~3)) - n);
            n = mapColumns * mapRows;
            tileFlags = new byte[n];
            System.arraycopy(data, m, tileFlags, 0, n);
            m += n + (((n + 3) & (~3)) - n);
            data = null;
            setPosition(0, 0, 0);
            // The size is stored in fixed point: 10 columns of 16 px give 160 << 12.
            setSize(mapColumns * tileWidth << 12, mapRows * tileHeight << 12);
         }
         // A resource of -1 means there is no image. A tableIndex of -1 selects a standalone image
         // instead of a table entry.
         if (resource != -1) {
            if (tableIndex == -1) {
               image = SWGGApp.loadImage(resource);
            } else {
               image = SWGGApp.loadTableImage(resource, tableIndex);         
            }
            if (SWGGApp.forceGc)
               System.gc();
         }
      } catch (Exception ignored) {
      }
      return 100;
   }
   
   /**
    * A tile map never reports a collision through this method.
    */
   public boolean intersects(Sprite item) {
      return false;
   }
    
   /**
    * Walks the tiles that cover the owner's view. Each tile narrows the clip, so the caller's clip
    * is restored at the end.
    */
   public void paint(Graphics g) {
      int sx, sy, cx, cy, cw, ch,
          scrollX, scrollY, tw, th, rx, ry;
      int ti, rowBase;
      cx = g.getClipX();
      cy = g.getClipY();
      cw = g.getClipWidth();
      ch = g.getClipHeight();
      tw = owner.viewWidth >> 12;
      th = owner.viewHeight >> 12;
      scrollX = -((posX + owner.posX) >> 12);
      scrollY = -((posY + owner.posY) >> 12);
      // Gives the pixel offset into the first tile, and the mask also works for a negative scroll.
      // For scrollX 37, rx is 5, so drawing starts at x = -5 with column (37-5) >> 4 = 2.
      rx = scrollX & ((1 << tileShift) - 1);
      ry = scrollY & ((1 << tileShift) - 1);
      int sr = -ry;
      rowBase = ((scrollY - ry) >> tileShift) * mapColumns;
      for (sy = sr; sy < th; sy += (1 << tileShift)) {
         int ci = rowBase + ((scrollX - rx) >> tileShift);
         for (sx = -rx; sx < tw; sx += (1 << tileShift)) {
            if (ci >= 0 && ci < tileIndices.length) {
               ti = tileIndices[ci] & 0xff;
               // The top bit is dropped, so the values 128 and 0 both mean no tile.
               if (ti >= 128)
                  ti -= 128;
               if (ti > 0) {
                  // The tile image is one horizontal strip in which tile ti sits at x =
                  // (ti-1)·tileWidth. The strip is shifted left and clipped to the cell, and 0x14
                  // is TOP | LEFT.
                  g.setClip(sx, sy, tileWidth, tileHeight);
                  g.drawImage(image,
                        sx - ((ti - 1) * tileWidth),
                        sy,
                        0x14);
                  }
            }
            ++ci;
         }
         rowBase += mapColumns;
      }
      g.setClip(cx, cy, cw, ch);
   }

}
