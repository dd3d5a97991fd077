/*
 * Keeps a depth-ordered list of child layers in coordinates scaled by 4096 (a shift of 12),
 * updates them each frame, tests collisions among them and paints those that fall inside the view.
 * update drives the frame: it updates every child, gathers those with flag 8 into visibleSprites,
 * optionally runs checkCollisions on that array, then moves children with flag 1 into
 * removedSprites. addSprite sets flag 0x20 so that the next sortSprites call re-sorts by depth,
 * and paintSprites then draws in list order. visibleSprites must be sized with setVisibleCapacity
 * before update runs.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class SpriteLayer extends Layer {
    public static int INITIAL_CAPACITY = 64;

    protected Vector sprites = new Vector(INITIAL_CAPACITY, 0);
    protected Layer[] visibleSprites;
    protected int visibleCapacity, visibleCount;
    protected Vector removedSprites = new Vector(INITIAL_CAPACITY, 0);
    public int viewWidth, viewHeight, clipLeft, clipTop, clipRight, clipBottom;

    public SpriteLayer() {
        // Canvas pixels are shifted left by 12, so a 240-pixel canvas becomes 983040, which
        // paintSprites shifts back to pixels for setClip.
        setBounds(0, 0, (SWGGApp.instance.canvasWidth << 12), (SWGGApp.instance.canvasHeight << 12));

        clipLeft = x;
        clipTop = y;
        clipRight = clipLeft + viewWidth;
        clipBottom = clipTop + viewHeight;

        width = SWGGApp.instance.canvasWidth << 12;
        height = SWGGApp.instance.canvasHeight << 12;
    }

    /**
     * Sorts by ascending depth in place, so paintSprites draws lower depth first. Equal depth
     * values may change order.
     */
    protected final void quickSort(int left, int right, Vector a) {
        int l = left, r = right;
        if (l >= r)
            return;

        if (l == r - 1) {
            if (((Layer) a.elementAt(l)).depth > ((Layer) a.elementAt(r)).depth) {
                Object temp = a.elementAt(l);
                a.setElementAt(a.elementAt(r), l);
                a.setElementAt(temp, r);
            }
            return;
        }

        Object p = a.elementAt((l + r) >> 1);
        a.setElementAt(a.elementAt(r), (l + r) >> 1);
        a.setElementAt(p, r);

        do {
            while (((Layer) a.elementAt(l)).depth <= ((Layer) p).depth && l < r)
                ++l;
            while (((Layer) p).depth <= ((Layer) a.elementAt(r)).depth && l < r)
                --r;
            if (l < r) {
                Object temp = a.elementAt(l);
                a.setElementAt(a.elementAt(r), l);
                a.setElementAt(temp, r);
            }
        } while (l < r);

        a.setElementAt(a.elementAt(r), right);
        a.setElementAt(p, r);

        // Once the scans meet, l equals r, so the pivot slot is excluded from both halves.
        quickSort(left, l - 1, a);
        quickSort(r + 1, right, a);
    }

    public final void setVisibleCapacity(int capacity) {
        // A null array with capacity 0 is the state for any capacity of zero or less.
        if (capacity != visibleCapacity) {
            if (visibleSprites != null) {
                visibleSprites = null;
                visibleCapacity = 0;
            }

            // Capacity must be at least the number of children that can carry flag 8 in one frame,
            // or update writes past the array.
            if (capacity > 0) {
                visibleSprites = new Layer[capacity];
                visibleCapacity = capacity;
            }
        }
    }

    public final void sortSprites() {
        // Flag 0x20 is set only by addSprite, so sorting runs once after additions and not every
        // frame.
        if (sprites.size() > 1 && (flags & 0x20) != 0) {
            quickSort(0, sprites.size() - 1, sprites);
            flags &= ~0x20;
        }
    }

    public final void addSprite(Layer s) {
        // Taking the sprite out of removedSprites first keeps it from sitting in both lists; a
        // sprite already in sprites is not added twice.
        removedSprites.removeElement(s);

        if (sprites.indexOf(s, 0) == -1) {
            sprites.addElement(s);
            s.parent = this;
            flags |= 0x20;
        }
    }

    public final void clearSprites() {
        SWGGApp app = SWGGApp.instance;

        // The first pass drops sprites that are not loaded layers. The second also drops the
        // loaded layers from the app's list. Both loops run backward because removal shifts later
        // indices.
        for (int i = sprites.size() - 1; i >= 0; i--) {
            Object o = sprites.elementAt(i);

            if (!app.isLoaded((Layer) o)) {
                sprites.removeElement(o);
                o = null;
            }
        }
        for (int i = sprites.size() - 1; i >= 0; i--) {
            Object o = sprites.elementAt(i);

            if (app.isLoaded((Layer) o)) {
                sprites.removeElement(o);
                app.removeLoaded((Layer) o);
            }
        }

        sprites.removeAllElements();

        // The same two-pass removal is applied to sprites already retired by update.
        for (int i = removedSprites.size() - 1; i >= 0; i--) {
            Object o = removedSprites.elementAt(i);

            if (!app.isLoaded((Layer) o)) {
                removedSprites.removeElement(o);
                o = null;
            }
        }
        for (int i = removedSprites.size() - 1; i >= 0; i--) {
            Object o = removedSprites.elementAt(i);

            if (app.isLoaded((Layer) o)) {
                removedSprites.removeElement(o);
                app.removeLoaded((Layer) o);
            }
        }

        removedSprites.removeAllElements();
    }

    public final boolean intersects(int left, int top, int right, int bottom) {
        // Both axes take the larger start and the smaller end of the two ranges; with clip 0..100,
        // a rectangle 100..150 gives 100 < 100, false, so shared edges do not count.
        return (left > clipLeft ? left : clipLeft) < (right < clipRight ? right : clipRight) && (top > clipTop ? top : clipTop) < (bottom < clipBottom ? bottom : clipBottom);
    }

    public final void setBounds(int left, int top, int right, int bottom) {
        // Only the width and height are taken from the arguments; the clip rectangle is anchored
        // at the layer's current x and y instead of left and top.
        viewWidth = right - left;
        viewHeight = bottom - top;

        clipLeft = x;
        clipTop = y;
        clipRight = clipLeft + viewWidth;
        clipBottom = clipTop + viewHeight;
    }

    void drawLoadingBar(Graphics g, int percent, int color) {
        SWGGApp app = SWGGApp.instance;

        // For a 240-pixel canvas, w is 60, the bar is 180 long with a 178 inner fill, and left is
        // 30, centring it; percent 50 fills 89 pixels.
        int w = app.canvasWidth >> 2;
        int loadBarLength = (w << 1) + w;
        int innerLength = loadBarLength - 2;
        int loadBarHeight = 6;
        int left = (app.canvasWidth - loadBarLength) >> 1;
        int top = app.canvasHeight - loadBarHeight - 4;

        // loading bar
        g.setColor(0xffffff);    // white
        g.drawRect(left - 2, top - 2, loadBarLength + 2, loadBarHeight + 2);
        g.setColor(0xababab);
        g.drawLine(left - 1, top - 1,
                left + loadBarLength - 1, top - 1);
        g.drawLine(left - 1, top - 1,
                left - 1, top + loadBarHeight - 1);
        g.setColor(0x000000);    // black
        g.drawLine(left - 1, top + loadBarHeight + 1,
                left + loadBarLength + 1, top + loadBarHeight + 1);
        g.drawLine(left + loadBarLength + 1, top - 1,
                left + loadBarLength + 1, top + loadBarHeight + 1);

        g.setColor(0x555555);    // gray
        g.fillRect(left, top, loadBarLength, loadBarHeight);
        g.setColor(color);        // dynamic color
        g.fillRect(left + 1, top + 1,
                (innerLength * percent) / 100, loadBarHeight - 2);
    }

    public void update(int elapsedTime) {
        int size = sprites.size();
        visibleCount = 0;
        Layer s;

        for (int i = 0; i < size; i++) {
            s = (Layer) sprites.elementAt(i);

            // Every child is updated before any collision test, so collisions see positions from
            // this frame.
            s.update(elapsedTime);

            if ((s.flags & 8) != 0) {
                visibleSprites[visibleCount] = s;
                ++visibleCount;
            }
        }

        // Collisions run only if this layer itself carries flag 8, and only among the children
        // collected above.
        if ((flags & 8) != 0)
            checkCollisions(null);

        // Backward iteration keeps indices valid while removing; flag 1 is cleared so the sprite
        // can be added back later without being removed again at once.
        for (int i = sprites.size() - 1; i >= 0; i--) {
            s = (Layer) sprites.elementAt(i);
            if ((s.flags & 1) != 0) {
                s.flags &= ~1;
                sprites.removeElementAt(i);
                removedSprites.addElement(s);
            }
        }
    }

    public int getPercent(int step) {
        return 100;
    }

    public void paintBackground(Graphics g, int offset) {
    }

    public void paintSprites(Graphics g) {
        Layer s = null;
        int size = sprites.size();

        // The clip is the view rectangle moved by the negated layer offset, in scaled units, so it
        // can be compared directly with each child's edges.
        clipLeft = -x;
        clipTop = -y;
        clipRight = viewWidth - x;
        clipBottom = viewHeight - y;

        g.setClip(0, 0, viewWidth >> 12, viewHeight >> 12);

        // Drawing follows list order, which after sortSprites means lower depth first, so deeper
        // layers paint underneath.
        for (int i = 0; i < size; i++) {
            s = (Layer) sprites.elementAt(i);

            // A child is drawn only with flag 2 set and a strict overlap with the clip on both
            // axes.
            if ((s.flags & 2) != 0 && s.left < clipRight && s.right > clipLeft && s.top < clipBottom && s.bottom > clipTop)
                s.paintSprites(g);
        }
    }

    public boolean checkCollisions(Layer item) {
        for (int i = 0; i < visibleCount; i++) {
            Layer s1 = visibleSprites[i];

            if ((s1.flags & 8) != 0) {
                int group = s1.state;

                // Starting j at i + 1 tests each pair only once; sprites sharing a state never
                // collide with each other.
                for (int j = i + 1; j < visibleCount; j++) {
                    Layer s2 = visibleSprites[j];

                    if ((s2.flags & 8) != 0) {
                        if (group != s2.state) {
                            // A hit from either side's test is enough, and both sprites then
                            // receive event 101 naming the other.
                            if (s1.checkCollisions(s2) || s2.checkCollisions(s1)) {
                                s1.handleEvent(s1, 101, s2, 0);
                                s2.handleEvent(s2, 101, s1, 0);
                            }
                        }
                    }
                }
            }
        }

        // The result is true whether or not any collision was found.
        return true;
    }
}
