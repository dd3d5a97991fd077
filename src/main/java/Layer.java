/*
 * Loads an animated sprite from a resource whose bytes are a chunked image stream. A custom
 * animation chunk is parsed into per-frame tables, and a palette chunk may be replaced from a
 * shared static table before the bytes are decoded into an Image. Positions, sizes and offsets are
 * fixed point with 12 fractional bits, shifted to pixels only in paintSprites. update counts down the frame
 * timer and steps through the cells of the current frame; after the last cell it raises event 201,
 * which goes down the nextHandler chain and, if unhandled, rewinds to the first cell. Every cell
 * change recomputes offsets, size and bounds through updateBounds, which paintSprites and checkCollisions read.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Layer
{
	/**
	 * Resource id; getPercent takes the byte count from its upper 16 bits, and -1 means
	 * nothing to load.
	 */
	int resource;
	/**
	 * Index into chunkOffsets and chunkSizes, picking which stored palette chunk loadFrames copies
	 * in; out of range leaves the palette as it is.
	 */
	int palette;
	public SpriteLayer parent;
	/**
	 * Bit 0x10 enables animation in update, bit 0x40000 draws a placeholder box instead of the
	 * image.
	 */
	public int flags;
	protected int offsetX;
	protected int offsetY;
	public int x;
	public int y;
	public int depth;
	public int width;
	public int height;
	public int top;
	public int left;
	public int bottom;
	public int right;
	protected Layer nextHandler;
	protected int state;
	protected int extraFlags;
	int spare;
	/**
	 * Packed tables at loopOffset, frameIndexOffset, delayOffset, frameWidthOffset and
	 * frameHeightOffset; a frame's cells run from its frameIndexOffset byte for its loopOffset
	 * byte count.
	 */
	public byte[] frameData;
	public int loopOffset;
	public int frameIndexOffset;
	public int delayOffset;
	public int frameWidthOffset;
	public int frameHeightOffset;
	public int dataOffset;
	public int reserved;
	public int layerCount;
	/**
	 * Per-cell x position inside the image, subtracted in paintSprites so that only that cell shows
	 * through the clip.
	 */
	protected short[] frameXOffsets;
	/**
	 * Per layer and cell, signed x offsets; for layer 0 they become offsetX.
	 */
	protected byte[][] layerOffsetX;
	/**
	 * Per layer and cell, signed y offsets; for layer 0 they become offsetY.
	 */
	protected byte[][] layerOffsetY;
	public int frameCount;
	private int cellWidth;
	private int cellHeight;
	protected Image image;
	public int imageHeight;
	public int frameIndex;
	public int loopIndex;
	protected int frameTimer;
	public int frameDelay;
	public static final int frameChunkTag;
	public static final int paletteChunkTag;
	static int dataSize;
	static int[] chunkOffsets;
	static int[] chunkSizes;
	static byte[] chunkData;

	public static int bytesToIntLE(byte byte0, byte byte1, byte byte2, byte byte3) {
		// Assembles four bytes with byte0 lowest, masking each so a negative byte does not
		// sign-extend into the higher bits.
		return byte0 & 0xFF | (byte1 & 0xFF) << 8 | (byte2 & 0xFF) << 16 | (byte3 & 0xFF) << 24;
	}
	
	public static int swapEndian(int value) {
		// Reverses the byte order, so swapEndian(bytesToIntLE(a,b,c,d)) reads the four bytes as a
		// big-endian int.
		return value >> 24 & 0xFF | (value >> 16 & 0xFF) << 8 | (value >> 8 & 0xFF) << 16 | (value & 0xFF) << 24;
	}
	
	public Layer() {
		resource = -1;
		palette = -1;
	}

	public Layer(int resource, int palette) {
		this.resource = resource;
		this.palette = palette;
		if (this.resource != -1) {
			// Sets bit 0x10 (animate) and 0x02; loadFrames clears 0x10 again when no animation
			// chunk set a size.
			flags |= 0x12;
		}
	}

	public void setPosition(int x, int y, int newDepth) {
		if (depth != newDepth && parent != null) {
			// A depth change sets 0x20 on the parent; same-depth moves leave the parent untouched.
			parent.flags |= 0x20;
		}
		this.x = x;
		this.y = y;
		depth = newDepth;
		updateBounds();
	}

	public void setSize(int w, int h) {
		width = w;
		height = h;
		// Keeps left and top, so bounds here ignore x and offsetX until the next updateBounds.
		right = left + width;
		bottom = top + height;
	}

	private final void loadFrames(byte[] data, int start, int end) {
		int cellCount = 0;
		int widthIndex = 1;
		int heightIndex = 2;
		int countIndex = 3;
		int layersIndex = 4;
		int headerSize = 5;
		int tableOffset = 0;
		// Skips an 8-byte header; each chunk then starts with a big-endian length and tag.
		int chunkPos = start + 8;
		do {
			if (chunkPos >= end) {
				break;
			}
			int pos = chunkPos;
			int chunkLength = swapEndian(bytesToIntLE(data[pos], data[pos + 1], data[pos + 2], data[pos + 3]));
			int chunkTag = swapEndian(bytesToIntLE(data[pos + 4], data[pos + 5], data[pos + 6], data[pos + 7]));
			if (chunkTag == frameChunkTag) {
				// animation chunk: header followed by the frame tables
				pos += 8;
				width = (data[pos + widthIndex] & 0xff) << 12;
				height = (data[pos + heightIndex] & 0xff) << 12;
				cellWidth = data[pos + widthIndex] & 0xff;
				cellHeight = data[pos + heightIndex] & 0xff;
				frameCount = data[pos + countIndex] & 0xff;
				for (int f = 0; f < frameCount; f++) {
					// Sums the per-frame cell counts in the first table; e.g. counts 2, 3, 1 give
					// cellCount 6.
					cellCount += data[f + pos + headerSize + 1] & 0xff;
				}
				int numLayers = data[pos + layersIndex] & 0xff;
				pos += headerSize + 1;
				// Three per-frame tables plus width and height bytes and two-byte x offsets per
				// cell: 3*frameCount + 4*cellCount.
				int dataLength = frameCount + frameCount + frameCount + cellCount + cellCount + (cellCount << 1);
				frameData = new byte[dataLength];
				loopOffset = 0;
				tableOffset = tableOffset + frameCount;
				System.arraycopy(data, pos, frameData, 0, dataLength);
				int readPos = pos + frameCount;
				frameIndexOffset = tableOffset;
				tableOffset = tableOffset + frameCount;
				readPos += frameCount;
				delayOffset = tableOffset;
				tableOffset = tableOffset + frameCount;
				readPos += frameCount;
				// skip the x offset shorts stored in the table
				tableOffset = tableOffset + (cellCount << 1);
				frameWidthOffset = tableOffset;
				tableOffset = tableOffset + cellCount;
				frameHeightOffset = tableOffset;
				tableOffset = tableOffset + cellCount;
				frameXOffsets = new short[cellCount];
				dataOffset = tableOffset;
				tableOffset = tableOffset + (numLayers * cellCount);
				layerCount = numLayers;
				for (int n = 0; n < cellCount; n++) {
					// X offsets are big-endian 16-bit values read straight from the source bytes,
					// not from frameData.
					frameXOffsets[n] = (short)(data[readPos] << 8 & 0xff00);
					readPos++;
					frameXOffsets[n] |= data[readPos] & 0xff;
					readPos++;
				}
				// Jumps past the width and height tables to the per-layer offset bytes.
				pos = readPos + cellCount + cellCount;
				if (numLayers != 0) {
					layerOffsetX = new byte[numLayers][];
					layerOffsetY = new byte[numLayers][];
					for (int layer = 0; layer < numLayers; layer++) {
						layerOffsetX[layer] = new byte[cellCount];
						for (int cell = 0; cell < cellCount; cell++) {
							layerOffsetX[layer][cell] = data[pos];
							pos++;
						}
						layerOffsetY[layer] = new byte[cellCount];
						for (int cell = 0; cell < cellCount; cell++) {
							layerOffsetY[layer][cell] = data[pos];
							pos++;
						}
					}

				}
				// Frame 0 needs frameData and layerOffsetX in place, so this comes last.
				setFrame(0);
			} else if (chunkTag == paletteChunkTag && 0 <= palette && palette < chunkOffsets.length) {
				// replace the palette chunk with the selected one
				System.arraycopy(chunkData, chunkOffsets[palette], data, chunkPos, chunkSizes[palette]);
			}
			// length, tag and CRC fields add 12 bytes to each chunk
			chunkPos += chunkLength + 12;
		} while (true);
		try {
			// The whole buffer is decoded, after any palette swap made in place during the walk
			// above.
			image = Image.createImage(data, start, end);
		} catch (Exception e) {
			e.printStackTrace();
		}
		imageHeight = image.getHeight();
		// Without an animation chunk the whole image is one static cell, so animation is switched
		// off.
		if (width == 0 && height == 0) {
			width = image.getWidth() << 12;
			height = imageHeight << 12;
			flags &= ~0x10;
		}
	}

	public final void setFrame(int index) {
		// Delay bytes are rates per second: 10 gives 1000/10 = 100 ms per cell; 0 gives frameDelay
		// 0, which makes update step on every call.
		if (frameData[delayOffset + index] == 0) {
			frameDelay = 0;
		} else if (frameData[delayOffset + index] != frameData[delayOffset + frameIndex] || frameDelay == 0) {
			frameDelay = 1000 / (frameData[delayOffset + index] & 0xff);
		}
		frameTimer = frameDelay;
		frameIndex = index;
		loopIndex = 0;
		// A frame's cell index is its first cell plus loopIndex, which is 0 here.
		int cell = (frameData[frameIndexOffset + frameIndex] & 0xff) + loopIndex;
		try {
			if (layerOffsetX != null) {
				offsetX = layerOffsetX[0][cell] << 12;
				offsetY = layerOffsetY[0][cell] << 12;
			} else {
				offsetX = 0;
				offsetY = 0;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		width = (frameData[frameWidthOffset + cell] & 0xff) << 12;
		height = (frameData[frameHeightOffset + cell] & 0xff) << 12;
		updateBounds();
	}

	public final void setLoopIndex(int index) {
		loopIndex = index;
		int cell = (frameData[frameIndexOffset + frameIndex] & 0xff) + loopIndex;
		if (layerOffsetX != null) {
			offsetX = layerOffsetX[0][cell] << 12;
			offsetY = layerOffsetY[0][cell] << 12;
		} else {
			offsetX = 0;
			offsetY = 0;
		}
		width = (frameData[frameWidthOffset + cell] & 0xff) << 12;
		height = (frameData[frameHeightOffset + cell] & 0xff) << 12;
		updateBounds();
	}

	/**
	 * Writes the raw, unshifted offsets of the current cell for one layer into out[0] and out[1];
	 * out[2] is always 0, and all three are 0 without layer data.
	 */
	public final void getAnchor(int out[], int layer) {
		if (layerOffsetX == null || layerOffsetX[layer] == null) {
			out[0] = 0;
			out[1] = 0;
			out[2] = 0;
		} else {
			int cell = (frameData[frameIndexOffset + frameIndex] & 0xff) + loopIndex;
			out[0] = layerOffsetX[layer][cell];
			out[1] = layerOffsetY[layer][cell];
			out[2] = 0;
		}
	}

	/**
	 * frameData, frameXOffsets, image and each layer array are shared by reference, only the outer
	 * layer arrays are new; parent, resource, palette and nextHandler are not copied.
	 */
	public void copyFrom(Layer sl) {
		flags = sl.flags;
		state = sl.state;
		offsetX = sl.offsetX;
		offsetY = sl.offsetY;
		x = sl.x;
		y = sl.y;
		depth = sl.depth;
		width = sl.width;
		height = sl.height;
		top = sl.top;
		left = sl.left;
		bottom = sl.bottom;
		right = sl.right;
		frameData = sl.frameData;
		frameXOffsets = sl.frameXOffsets;
		frameIndex = sl.frameIndex;
		loopIndex = sl.loopIndex;
		frameTimer = sl.frameTimer;
		frameDelay = sl.frameDelay;
		frameCount = sl.frameCount;
		cellWidth = sl.cellWidth;
		cellHeight = sl.cellHeight;
		image = sl.image;
		loopOffset = sl.loopOffset;
		frameIndexOffset = sl.frameIndexOffset;
		delayOffset = sl.delayOffset;
		frameWidthOffset = sl.frameWidthOffset;
		frameHeightOffset = sl.frameHeightOffset;
		dataOffset = sl.dataOffset;
		reserved = sl.reserved;
		layerCount = sl.layerCount;
		if (sl.layerOffsetX != null) {
			layerOffsetX = new byte[sl.layerOffsetX.length][];
			layerOffsetY = new byte[sl.layerOffsetY.length][];
			for (int i = 0; i < sl.layerOffsetX.length; i++) {
				layerOffsetX[i] = sl.layerOffsetX[i];
				layerOffsetY[i] = sl.layerOffsetY[i];
			}

		} else {
			layerOffsetX = null;
			layerOffsetY = null;
		}
	}

	public boolean handleEvent(Layer sender, int type, Object data, int id) {
		boolean flag = false;
		// Handlers down the chain run first; a true result stops this layer's own handling.
		if (nextHandler != null) {
			flag = nextHandler.handleEvent(sender, type, data, id);
		}
		if (!flag) {
			switch (type) {
				case 201: {
					// animation finished: rewind to its first frame
					loopIndex = loopIndex - (frameData[loopOffset + frameIndex] & 0xff) + 1;
					int cell = (frameData[frameIndexOffset + frameIndex] & 0xff) + loopIndex;
					if (layerOffsetX != null) {
						offsetX = layerOffsetX[0][cell] << 12;
						offsetY = layerOffsetY[0][cell] << 12;
					} else {
						offsetX = 0;
						offsetY = 0;
					}
					width = (frameData[frameWidthOffset + cell] & 0xff) << 12;
					height = (frameData[frameHeightOffset + cell] & 0xff) << 12;
					updateBounds();
					break;
				}
			}
		}
		return flag;
	}

	/**
	 * elapsed is in the same milliseconds as frameDelay.
	 */
	public void update(int elapsed) {
		if ((flags & 0x10) != 0) {
			frameTimer -= elapsed;
			if (frameTimer <= 0) {
				frameTimer = frameDelay;
				// On the last cell of the frame event 201 is raised instead of advancing; it
				// rewinds unless a handler returns true.
				if (loopIndex + 1 >= (frameData[loopOffset + frameIndex] & 0xff)) {
					handleEvent(this, 201, null, frameIndex);
				} else {
					loopIndex++;
					int cell = (frameData[frameIndexOffset + frameIndex] & 0xff) + loopIndex;
					if (layerOffsetX != null) {
						offsetX = layerOffsetX[0][cell] << 12;
						offsetY = layerOffsetY[0][cell] << 12;
					} else {
						offsetX = 0;
						offsetY = 0;
					}
					width = (frameData[frameWidthOffset + cell] & 0xff) << 12;
					height = (frameData[frameHeightOffset + cell] & 0xff) << 12;
					updateBounds();
				}
			}
		}
	}

	public int getPercent(int unused) {
		if (resource != -1 && !SWGGApp.instance.copyLoaded(this)) {
			// the upper 16 bits of the resource id hold its size
			int size = (resource & 0xffff0000) >> 16;
			InputStream inputstream = SWGGApp.openResource(resource);
			if (inputstream != null) {
				try {
					byte[] data = new byte[size];
					SWGGApp.readFully(inputstream, data, 0, size);
					inputstream.close();
					if (SWGGApp.gcEnabled) {
						System.gc();
					}
					loadFrames(data, 0, size);
					data = null;
					if (SWGGApp.gcEnabled) {
						System.gc();
					}
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}
			// Marked loaded even when the stream could not be opened, so no retry happens.
			SWGGApp.instance.addLoaded(this);
		}
		// Always returns 100.
		return 100;
	}

	public void paintSprites(Graphics g) {
		// Placeholder: white box with a black border and a red rectangle inset 2 pixels, its
		// corners notched by the two overlapping fills.
		if ((flags & 0x40000) != 0) {
			int x = this.x >> 12;
			int y = this.y >> 12;
			if (parent != null) {
				x += parent.x >> 12;
				y += parent.y >> 12;
			}
			int w = width >> 12;
			int h = height >> 12;
			g.setColor(0xffffff);
			g.fillRect(x, y, w, h);
			g.setColor(0);
			g.drawRect(x, y, w - 1, h - 1);
			g.setColor(0xff0000);
			x += 2;
			y += 2;
			w -= 4;
			h -= 4;
			g.fillRect(x, y + 1, w, h - 2);
			g.fillRect(x + 1, y, w - 2, h);
		} else
			if (frameData != null) {
				int cell = (frameData[frameIndexOffset + frameIndex] & 0xff) + loopIndex;
				// left and top already include the cell offsets; the parent's position is added as
				// an origin.
				int x = left >> 12;
				int y = top >> 12;
				if (parent != null) {
					x += parent.x >> 12;
					y += parent.y >> 12;
				}
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipWidth = g.getClipWidth();
				int clipHeight = g.getClipHeight();
				// Clips to the cell's pixel size so that only this cell of the image shows.
				g.setClip(x, y, frameData[frameWidthOffset + cell] & 0xff, frameData[frameHeightOffset + cell] & 0xff);
				g.drawImage(image, x - frameXOffsets[cell], y, 0);
				// Restores the caller's clip so later drawing is not confined to this cell.
				g.setClip(clipX, clipY, clipWidth, clipHeight);
			}
	}

	public boolean checkCollisions(Layer sl) {
		// Comparisons are inclusive, so layers that only share an edge count as intersecting.
		return Math.max(top, sl.top) <= Math.min(bottom, sl.bottom) && Math.max(left, sl.left) <= Math.min(right, sl.right);
	}

	public void updateBounds() {
		left = x;
		top = y;
		right = x + width;
		bottom = y + height;
		// Offsets shift the box so that x,y marks the cell's anchor rather than its corner.
		left -= offsetX;
		top -= offsetY;
		right -= offsetX;
		bottom -= offsetY;
		if ((flags & 0x40000) != 0) {
			// Placeholder layers are forced to depth 4096.
			depth = 4096;
		}
	}

	public static void loadChunkTable(int resourceId) {
		if (resourceId != -1) {
			// Size comes from the upper 16 bits of the id, as in getPercent.
			dataSize = (resourceId & 0xffff0000) >> 16;
			InputStream inputstream = SWGGApp.openResource(resourceId);
			if (inputstream != null) {
				chunkData = new byte[dataSize];
				try {
					SWGGApp.readFully(inputstream, chunkData, 0, chunkData.length);
					inputstream.close();
				} catch (Exception exception) {
					exception.printStackTrace();
					chunkData = null;
				}
			}
			if (chunkData != null) {
				// table: entry count, then big-endian 16-bit offsets
				chunkOffsets = new int[chunkData[0]];
				chunkSizes = new int[chunkData[0]];
				for (int j = 0; j < chunkOffsets.length; j++) {
					chunkOffsets[j] = chunkData[(j << 1) + 2] & 0xff;
					// Offsets are big-endian from byte 1; e.g. bytes 0x01 0x20 give 288.
					chunkOffsets[j] |= (chunkData[(j << 1) + 1] & 0xff) << 8;
				}

				int k;
				for (k = 0; k < chunkSizes.length - 1; k++) {
					chunkSizes[k] = chunkOffsets[k + 1] - chunkOffsets[k];
				}

				// The last entry runs to the end of the data; e.g. offsets 3 and 40 in 70 bytes
				// give sizes 37 and 30.
				chunkSizes[k] = chunkData.length - chunkOffsets[k];
			}
		}
	}

	static {
		dataSize = 0;
		chunkOffsets = null;
		chunkSizes = null;
		chunkData = null;
		// Tags are compared as big-endian ints, the same way loadFrames reads each chunk tag.
		frameChunkTag = swapEndian(bytesToIntLE((byte)109, (byte)65, (byte)78, (byte)77));
		paletteChunkTag = swapEndian(bytesToIntLE((byte)80, (byte)76, (byte)84, (byte)69));
	}
}
