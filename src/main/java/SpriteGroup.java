/*
 * Base for screens that hold child sprites, in 12-bit fixed point. Children live in an ObjectList:
 * addChild marks the list unsorted, and sortChildrenIfDirty reorders it by speed, which decides
 * paint order. Each advance updates every child and gathers those with bit 0x08 into
 * visibleChildren. It then tests those pairwise for collisions when the group also has 0x08, and
 * moves children flagged 0x01 into removedChildren. paint draws the children with bit 0x02 whose
 * bounds meet the clip rectangle.
 */
import javax.microedition.lcdui.Graphics;

public abstract class SpriteGroup extends Sprite {
	public static int maxChildren = 64;

	protected ObjectList children		= new ObjectList( );
	/**
	 * advance fills this from index 0 each frame, so it must refer to an array with room for every
	 * child carrying bit 0x08 before advance runs.
	 */
	protected Sprite []  visibleChildren;
	protected int	 	 unusedIndex;
	protected int		 visibleCount;
	protected ObjectList removedChildren = new ObjectList( );

	/**
	 * Group width and height in fixed point; the clip fields hold the clip rectangle, also in
	 * fixed point.
	 */
	public int width2;
	public int height2;
	public int clipLeft;
	public int clipTop;
	public int clipRight;
	public int clipBottom;

	public SpriteGroup( ) {
		// The group covers the whole canvas; setBounds derives the clip from posX and posY rather
		// than from its left and top arguments.
		setBounds(0, 0, (SWGGApp.A.canvasWidth << 12), (SWGGApp.A.canvasHeight << 12));

		clipLeft   = posX;
		clipTop    = posY;
		clipRight  = clipLeft + width2;
		clipBottom = clipTop  + height2;

		width  = SWGGApp.A.canvasWidth << 12;
		height = SWGGApp.A.canvasHeight << 12;
	}

	// Sorts the list range [start, end] by the sprites' speed value.
	protected final void quickSort(int start, int end, ObjectList list) {
		// Sorts ascending, so children with a larger speed are painted later. Trace with speeds
		// 3,1,2: the middle element (1) is swapped to the end, giving 3,2,1; the scans meet with
		// left and right both at 0, so 3 moves to the end and the pivot to index 0, giving 1,2,3;
		// the right part 2,3 is a two-element range already in order.
		if (start >= end) {
			return ;
		}
		if (start == (end - 1)) {
			if (((Sprite) list.elements[start]).speed > ((Sprite) list.elements[end]).speed) {
				Object swap = list.elements[start];
				list.elements[start] = list.elements[end];
				list.elements[end] = swap;				
			}
			
			return ;
		}
		Object pivot
			= list.elements[(start + end) >> 1];
		// The middle element is parked at the end so the partition scans can run over the whole
		// range.
		list.elements[(start + end) >> 1] = list.elements[end];
		list.elements[end] = pivot;
		int left  = start;
		int right = end;
		
		while(left < right) {
			while((((Sprite) list.elements[left]).speed <= ((Sprite) pivot).speed) && (left < right)) {
				left++;
			}
			while((((Sprite) pivot).speed <= ((Sprite) list.elements[right]).speed) && (left < right)) {
				right--;
			}
			if (left < right) {
				Object swap = list.elements[left];
				list.elements[left] = list.elements[right];
				list.elements[right] = swap;				
			}
		}
		// right is where the scans met; the element there goes to the end and the pivot takes its
		// slot.
		list.elements[end] = list.elements[right];
		list.elements[right] = pivot;

		quickSort(start, left - 1, list);
		quickSort(right + 1, end, list);
	}

	/**
	 * Must be called before paint for the speed order to hold; a list of one child needs no
	 * sorting.
	 */
	public final void sortChildrenIfDirty() {
		if(children.size > 1) {
			// 0x20: children need re-sorting
			if ((flags & 0x20) != 0) {
				quickSort(0, children.size - 1, children);
				flags &= ~0x20;
			}
		}
	}

	public final void addChild(Sprite child) {
		// Re-adding a child that advance moved out takes it off removedChildren; a child already
		// present is not added twice.
		removedChildren.remove(child);
		if (children.indexOf(child, 0) == -1) {
			children.add(child);
			child.owner = this;

			// mark the children as unsorted
			flags |= 0x20;
		}
	}

	/**
	 * Ends with both lists empty; for each child that app.containsMessage reports,
	 * app.removeMessage is called.
	 */
	public final void pruneChildren() {
		SWGGApp app = SWGGApp.A;

		for (int i = children.size - 1; i >= 0; i--) {
			Sprite child = (Sprite)children.elements[i];
			if( ! app.containsMessage( child ) ) {
				children.remove( child );
				child = null;
			}			
		}
		for (int i = removedChildren.size - 1; i >= 0; i--) {
			Sprite child = (Sprite)removedChildren.elements[i];
			if( ! app.containsMessage( child ) ) {
				removedChildren.remove( child );
				child = null;
			}			
		}
		for (int i = children.size - 1; i >= 0; i--) {
			Sprite child = (Sprite)children.elements[i];
			if( app.containsMessage( child ) ) {
				children.remove( child );
				app.removeMessage( child );
			}			
		}
		children.clear( );
		for (int i = removedChildren.size - 1; i >= 0; i--) {
			Sprite child = (Sprite)removedChildren.elements[i];
			if( app.containsMessage( child ) ) {
				removedChildren.remove( child );
				app.removeMessage( child );
			}			
		}
		removedChildren.clear( );
	}

	/**
	 * Clamps the fixed-point rectangle to the clip and reports whether anything is left; with a
	 * clip of 0..100, 90..120 becomes 90..100 (true) while 110..120 becomes 110..100 (false).
	 */
	public final boolean intersects(int left, int top, int right, int bottom) {
		if(left < clipLeft) {
			left = clipLeft;
		}
		if(right > clipRight) {
			right = clipRight;
		}
		if(top < clipTop) {
			top = clipTop;
		}
		if(bottom > clipBottom) {
			bottom = clipBottom;
		}
		return left < right && top < bottom;
	}

	public final void setBounds(int left, int top, int right, int bottom) {
		width2  = right - left;
		height2 = bottom - top;

		clipLeft   = posX;
		clipTop    = posY;
		clipRight  = clipLeft + width2;
		clipBottom = clipTop  + height2;
	}

	/** This method displays a progress bar on the screen.
	 *  @param g The graphics instance to use for drawing
	 *  @param percent The progress for the bar.  Should be a number between 0 and 100.
	 *  @param color The color of the filled part of the bar
	 */
	void drawProgressBar( Graphics g, int percent, int color ) {
		SWGGApp app = SWGGApp.A;
		// The bar is three quarters of the canvas wide, centred, 6 pixels tall and 4 pixels above
		// the bottom edge.
		int w = ( ( app.canvasWidth >> 2 ) * 3 ), x, y, h = 6;
		x = ( app.canvasWidth - w ) >> 1;
		y = ( app.canvasHeight - h - 4 );

		//draw raised box
		g.setColor( 0xFFFFFF );
		g.drawRect( x - 2, y - 2, w + 2, h + 2 );
		g.setColor( 0xABABAB );
		g.drawLine( x - 1, y - 1, x + w - 1, y - 1 );
		g.drawLine( x - 1, y - 1, x - 1, y + h - 1 );
		g.setColor( 0x000000 );
		g.drawLine( x - 1, y + h + 1, x + w + 1, y + h + 1 );
		g.drawLine( x + w + 1, y - 1, x + w + 1, y + h + 1 );
		g.setColor( 0x555555 );
		g.fillRect( x, y, w, h );

		//draw progress
		x += 1;
		y += 1;
		// Filled width inside the 1-pixel border; for canvasWidth 176 the bar is 132 wide and 50
		// percent fills 130*50/100 = 65 pixels.
		w = ( w - 2 ) * percent / 100;
		h = h - 2;
		g.setColor( color );
		g.fillRect( x, y, w, h );
	}

	public void advance(int deltaMillis) {
		int count = children.size;
		// Recounted each frame, so only children collidable this frame are tested.
		visibleCount = 0;
		for (int i = 0; i < count; i++) {
			Sprite child = (Sprite)children.elements[i];
			child.advance(deltaMillis);
			// 0x08: takes part in collision tests
			if ((child.flags & 0x08) != 0) {
				visibleChildren[visibleCount++] = child;
			}
		}
		if ((flags & 0x08) != 0) {
			intersects((Sprite)null);
		}

		// 0x01: child asked to be moved out of the group
		for (int i = children.size - 1; i >= 0; i--) {
			Sprite child = (Sprite)children.elements[i];
			if ((child.flags & 0x01) != 0) {
				child.flags &= ~0x01;
				children.removeAt(i);
                removedChildren.add(child);
			}
		}
	}

	public int loadResource(int percentage) { return 100; }

	public void paintLayer(Graphics graphics, int layer) {}

	public void paint(Graphics graphics) {
		Sprite child = null;
		int count = children.size;
		// The clip is expressed relative to the group position (posX, posY) for comparison with
		// child bounds, while the Graphics clip itself is set in pixels.
		clipLeft   = -posX;
		clipTop    = -posY;
		clipRight  = width2  - posX;
		clipBottom = height2 - posY;
		graphics.setClip(0, 0, width2 >> 12, height2 >> 12);
		for (int i = 0; i < count; i++) {
			child = (Sprite)children.elements[i];
			// 0x02: visible
			if ((child.flags & 0x02) != 0) {
				// Children outside the clip are skipped without calling their paint.
				if(child.left < clipRight && child.right > clipLeft
				&& child.top < clipBottom && child.bottom > clipTop) {
					child.paint(graphics);
				}
			}
		}
	}

	// Sends event 101 to every pair of overlapping collidable children of different groups.
	public boolean intersects(Sprite sprite2) {
		// Compares each pair once, since p starts after q; state acts as the group, so children
		// with equal state never collide, and a hit in either direction informs both children,
		// each receiving the other as data.
		int group1 = 0;
		int group2 = 0;
		Sprite child1 = null;
		Sprite child2 = null;
		int count = visibleCount;
		for (int q = 0; q < count; q++) {
			child1 = visibleChildren[q];
			if ((child1.flags & 0x08) != 0) {
				group1 = child1.state;
				for (int p = q + 1; p < count; p++) {
					child2 = visibleChildren[p];
					if ((child2.flags & 0x08) != 0) {
						group2 = child2.state;
						if (group1 != group2) {
							if ((child1.intersects(child2)) || (child2.intersects(child1))) {
								child1.handleEvent((Sprite)child1, 101, (Object)child2, 0);
								child2.handleEvent((Sprite)child2, 101, (Object)child1, 0);
							}
						}
					}
				}
			}
		}

		return true;
	}
}
