import java.io.File;

import javax.microedition.lcdui.Image;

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

    /** Boots the MIDlet as on a new phone, without waiting for the splash to end. */
    static SWGGApp firstBoot() {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        return boot();
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++)
            delete(children[i]);
        file.delete();
    }

    /** Starts the MIDlet and waits for the first menu. */
    static SWGGApp start() {
        boot();
        waitFor("the splash to end", new Condition() {
            public boolean holds() {
                return menu() >= 0;
            }
        });
        return SWGGApp.instance;
    }

    /** Starts the MIDlet and waits until it has loaded the font its first tick reads (the splash runs on). */
    static SWGGApp boot() {
        SWGGApp.instance = null;
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "file",
                "--device", "phone/device.xml", "SWGGApp"});
        waitFor("the MIDlet to start", new Condition() {
            public boolean holds() {
                return SWGGApp.instance != null && SWGGApp.instance.started
                        && SWGGApp.instance.loadingScreen != null
                        && SWGGApp.instance.loadingScreen.frameData != null;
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
        return top instanceof SlidePuzzleScreen ? ((SlidePuzzleScreen) top).menuId : -1;
    }

    /** Moves the cursor of the menu on top down to the entry with the given id and selects it. */
    static void choose(int elementId) {
        SlidePuzzleScreen menu = (SlidePuzzleScreen) SWGGApp.instance.screenStack.lastElement();
        for (int i = 0; i < menu.entries.size(); i++) {
            if (((OptionCycler) menu.entries.elementAt(menu.cursorIndex)).selected == elementId) {
                press(FIRE);
                return;
            }
            press(DOWN);
        }
        throw new AssertionError("menu " + menu.menuId + " has no entry " + elementId);
    }

    /** The level on top of the screen stack (it joins the stack once loaded), or null. */
    static GameLevel level() {
        SWGGApp app = SWGGApp.instance;
        if (app == null || app.screenStack.isEmpty())
            return null;
        Object top = app.screenStack.lastElement();
        return top instanceof GameLevel ? (GameLevel) top : null;
    }

    static GameLevel waitForLevel() {
        waitFor("a level", new Condition() {
            public boolean holds() {
                return level() != null;
            }
        });
        return level();
    }

    /** The entry a text page (menu 7) was opened on: 0 intro, 1-4 briefings, 5 ending. */
    static int page() {
        return menu() == 7 ? ((SlidePuzzleScreen) SWGGApp.instance.screenStack.lastElement()).startEntry : -1;
    }

    static void waitForPage(final int entry) {
        waitFor("text page " + entry, new Condition() {
            public boolean holds() {
                return page() == entry;
            }
        });
    }

    /** First run, English, Play, New game, through the intro and the first briefing into level 1. */
    static GameLevel newGame() {
        firstRun();
        press(LEFT_SOFT);
        waitForMenu(0);
        press(FIRE);
        waitForMenu(1);
        press(FIRE);
        waitForPage(0);
        press(LEFT_SOFT);
        waitForPage(1);
        press(LEFT_SOFT);
        return waitForLevel();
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
        StringBuffer s = new StringBuffer(text(menu.title)).append(':');
        for (int i = 0; i < menu.entries.size(); i++) {
            OptionCycler entry = (OptionCycler) menu.entries.elementAt(i);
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

    /** What the player sees: the canvas painted into a 128x128 image. */
    static int pixel(int x, int y) {
        Image image = Image.createImage(128, 128);
        display().paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
