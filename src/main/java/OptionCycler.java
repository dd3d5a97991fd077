/*
 * Holds a labelled setting whose values are text resource ids and shows them through TextBlock
 * sprites. In mode 2, next and previous move a cursor through the values with wrap-around and
 * reload the secondary text.
 */
import java.util.Vector;

class OptionCycler {
    public int mode;
    public int sourceId;
    public int selected;
    public int cursor;
    public int rows;
    public TextBlock primary;
    public TextBlock secondary;
    public Vector values = new Vector();

    public OptionCycler() {
        selected = -1;
    }

    /**
     * Does nothing when sourceId is 0. Mode 2 needs at least one value, because the entry at the
     * cursor is read at once.
     */
    void attach(SlidePuzzleScreen screen) {
        if (sourceId != 0) {
            primary = (TextBlock) screen.obtainSprite();
            primary.loadTextFromResource(sourceId);
            primary.alignment = 0;
            if (mode == 2) {
                secondary = (TextBlock) screen.obtainSprite();
                secondary.loadTextFromResource((Integer) values.elementAt(cursor));
                secondary.alignment = 2;
            }
        }
    }

    void addValue(int value) {
        values.addElement(new Integer(value));
    }

    /**
     * Wraps at both ends: with three values, next from cursor 2 gives 0, and previous from 0 gives
     * 2.
     */
    void next() {
        if (++cursor >= values.size()) {
            cursor = 0;
        }
        secondary.loadTextFromResource((Integer) values.elementAt(cursor));
    }

    void previous() {
        if (--cursor < 0) {
            cursor = values.size() - 1;
        }
        secondary.loadTextFromResource((Integer) values.elementAt(cursor));
    }
}
