/*
 * Converts device key codes into game-action values and builds fonts with a remapped size code.
 * mapKey either asks the canvas alone or first checks a fixed table and then falls back to the
 * canvas, returning 999 when the canvas rejects the code.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public class KeyUtil {
    /**
     * getFont maps a size argument equal to this value to Font.SIZE_SMALL.
     */
    public static int fontMask = 200;
    private static long lastTime = 0L;
    static ThreadRunnerTask handler = null;
    static boolean paused = false;
    private static long elapsed = 0L;
    static Canvas canvas = null;
    static Hashtable keyMap = new Hashtable();
    static Hashtable reverseKeyMap = new Hashtable();
    public static Hashtable keyNames = new Hashtable();
    static Vector pendingKeys = new Vector();
    public static boolean useGameAction = false;
    public static Boolean supportsGameActions = null;
    public static boolean debug = false;

    /**
     * With useGameAction set, only the canvas decides. Otherwise the table wins, so a key code of
     * -1 gives 1 whatever the canvas would report. A result of 999 means neither path could map
     * the code.
     */
    public static int mapKey(Canvas canvas, int keyCode) {
        if (useGameAction) {
            try {
                return canvas.getGameAction(keyCode);
            } catch (Exception ex) {
                System.out.println("invalid getGameAction key");
                return 999;
            }
        } else {
            // Pairs of key code and game action
            int[][] keyTable = {
                {-1, 1}, {-4, 5}, {-2, 6}, {-3, 2}, {-6, 2}, {-7, 5}, {-5, 8}, {-10, 8},
                {49, 0}, {50, 1}, {51, 0}, {52, 2}, {53, 8}, {54, 5}, {55, 9}, {56, 6},
                {57, 10}, {48, 0}, {42, 11}, {35, 12}
            };
            for (int i = 0; i < keyTable.length; i++) {
                if (keyTable[i][0] == keyCode) {
                    return keyTable[i][1];
                }
            }
            // Stays 999 if getGameAction throws, and this path prints nothing.
            int result = 999;
            try {
                result = canvas.getGameAction(keyCode);
            } catch (Exception ex) {}
            return result;
        }
    }

    public static Font getFont(int face, int style, int size) {
        if (size == 8) {
            size = Font.SIZE_MEDIUM;
        } else if (size == fontMask) {
            size = Font.SIZE_SMALL;
        }

        return Font.getFont(face, style, size);
    }
}
