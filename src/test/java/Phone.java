import java.io.File;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts SWGGApp in MicroEmulator's headless mode (system class loader, so the tests
 * see the MIDlet's own statics) and presses its keys as a player would.
 */
public class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet as on a new phone, with no saved settings. */
    static SWGGApp firstRun() {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        return start();
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++)
            delete(children[i]);
        file.delete();
    }

    /** Starts the MIDlet and waits for the first menu. */
    static SWGGApp start() {
        SWGGApp.instance = null;
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "file",
                "--device", "phone/device.xml", "SWGGApp"});
        waitFor("the MIDlet to start", new Condition() {
            public boolean holds() {
                return SWGGApp.instance != null && SWGGApp.instance.started;
            }
        });
        waitFor("the splash to end", new Condition() {
            public boolean holds() {
                return menu() >= 0;
            }
        });
        sleep(300); // a paint, which sets the soft-key Commands
        return SWGGApp.instance;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** One key press and release, each held long enough for a game tick to see it. */
    static void press(int keyCode) {
        display().keyPressed(keyCode);
        sleep(250);
        display().keyReleased(keyCode);
        sleep(250);
    }

    static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++)
            press(keyCode);
    }

    /** The id of the menu on top of the screen stack, or -1 when none is (a level, or the splash). */
    static int menu() {
        SWGGApp app = SWGGApp.instance;
        if (app == null || app.screenStack.isEmpty())
            return -1;
        Object top = app.screenStack.lastElement();
        return top instanceof SlidePuzzleScreen ? ((SlidePuzzleScreen) top).levelId : -1;
    }

    static void waitForMenu(final int id) {
        waitFor("menu " + id, new Condition() {
            public boolean holds() {
                return menu() == id;
            }
        });
        sleep(300); // a paint, which sets the soft-key Commands
    }

    /** Back on the main menu, Yes in the exit dialog; waits for the MIDlet to end. */
    static void exit() {
        final SWGGApp app = SWGGApp.instance;
        press(RIGHT_SOFT);
        waitForMenu(8);
        press(UP);
        press(FIRE);
        waitFor("the MIDlet to end", new Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletContext().getMIDlet() != app;
            }
        });
    }

    /**
     * What the player reads on the top menu: its title, its entries (">" marks the cursor, "=" a
     * cycler's value) and the labels of the left and right soft-key Commands.
     */
    static String screen() {
        SlidePuzzleScreen menu = (SlidePuzzleScreen) SWGGApp.instance.screenStack.lastElement();
        StringBuffer s = new StringBuffer(text(menu.board)).append(':');
        for (int i = 0; i < menu.moves.size(); i++) {
            OptionCycler entry = (OptionCycler) menu.moves.elementAt(i);
            s.append(i == 0 ? " " : ", ").append(i == menu.cursorIndex ? ">" : "").append(text(entry.primary));
            if (entry.secondary != null)
                s.append('=').append(text(entry.secondary));
        }
        return s + " [" + Screen.getLeftCommand().getLabel() + "|" + Screen.getRightCommand().getLabel() + "]";
    }

    static String text(TextBlock block) {
        return new String(block.text, 0, block.textLength);
    }

    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " (menu " + menu() + ")");
            sleep(50);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
