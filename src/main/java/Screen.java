/*
 * Loads bundled resources as byte arrays and manages the two soft-key Commands on the active
 * BaseCanvas. showScreen makes a canvas active, installs the shared command listener and swaps in
 * blank Commands. setCommands skips all work when the labels already match. Otherwise it switches
 * screens if needed and adds labelled Commands. Command types BACK, CANCEL and STOP are always
 * built as SCREEN.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class Screen {
    private static int frameCounter = 0;
    private static boolean commandsReady = false;
    private static Thread worker = null;
    public static BaseCanvas gameCanvas = null;
    /**
     * Holds Command.OK. rightCommandType holds Command.CANCEL, which is turned into SCREEN
     * whenever a Command is built from it.
     */
    public static int leftCommandType = 4;
    public static int commandPriority = 2;
    public static boolean commandKeysEnabled = true;
    private static Command leftCommand;
    public static Displayable currentDisplay = null;
    public static boolean ready = false;
    private static Command rightCommand;
    public static boolean leftPressed = false;
    public static int leftCommandKey = 1;
    public static boolean quitting = false;
    public static boolean rightPressed = false;
    public static int rightCommandType = 3;
    public static int rightCommandKey = 2;
    public static int clipHeight = 127;
    public static int scrollSpeed = 5;
    public static int repeatDelay = 5;
    /**
     * One listener is shared by every canvas that showScreen activates.
     */
    private static CommandCanvas commandListener = new CommandCanvas();
    public static boolean platformUnchecked = true;
    public static int screenWidth = 128;
    private static BaseCanvas activeScreen;
    public static boolean dirty = false;
    private static Hashtable resourceCache = new Hashtable();
    private static Hashtable soundCache = new Hashtable();
    public static String statusText = "";

    /**
     * Returns null when the resource is missing or reading fails. Otherwise it reads 1024-byte
     * chunks until read returns 0 or less.
     */
    public static byte[] loadResource(String resourceName) {
        byte[] data = null;
        // The lookup goes through the Class of the current thread object, so names resolve as they
        // would for that class.
        InputStream stream = Thread.currentThread().getClass().getResourceAsStream(resourceName);
        if (stream != null) {
            try {
                byte[] buffer = new byte[1024];
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int bytesRead;
                while ((bytesRead = stream.read(buffer)) > 0) {
                    out.write(buffer, 0, bytesRead);
                }
                data = out.toByteArray();
                out.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                try {
                    stream.close();
                } catch (IOException ex) {
                }
            }
        }
        return data;
    }

    // Command types BACK, CANCEL and STOP are replaced by SCREEN
    public static void resetCommands(Canvas canvas) {
        // Each removed Command is replaced by a blank SCREEN Command that is not added anywhere.
        // When both are still null the canvas is not touched, so a null canvas is accepted on the
        // first showScreen.
        if (leftCommand != null) {
            canvas.removeCommand(leftCommand);
            leftCommand = new Command("", Command.SCREEN, commandPriority);
        }
        if (rightCommand != null) {
            canvas.removeCommand(rightCommand);
            rightCommand = new Command("", Command.SCREEN, commandPriority);
        }
    }

    public static void setCommandTypes(int leftType, int rightType) {
        leftCommandType = leftType;
        rightCommandType = rightType;
    }

    public static void showScreen(BaseCanvas screen, int leftType, int rightType) {
        // The old Commands come off the previous screen before it stops being active.
        resetCommands(activeScreen);
        activeScreen = screen;
        activeScreen.setCommandListener(commandListener);
        // These blank Commands use commandPriority and are not added to the canvas. setCommands
        // adds the labelled replacements.
        leftCommand = new Command("", leftType != Command.BACK && leftType != Command.CANCEL && leftType != Command.STOP ? leftType : Command.SCREEN, commandPriority);
        rightCommand = new Command("", rightType != Command.BACK && rightType != Command.CANCEL && rightType != Command.STOP ? rightType : Command.SCREEN, commandPriority);
    }

    /**
     * Labels are compared with equals, and null only matches null. Any exception while reading
     * them counts as a match.
     */
    public static boolean matchesCommands(BaseCanvas canvas, String leftLabel, String rightLabel) {
        if (activeScreen == null || activeScreen != canvas) return false;
        try {
            if (leftCommand.getLabel() == null) {
                if (leftLabel != null) {
                    return false;
                }
            } else if (!leftCommand.getLabel().equals(leftLabel)) {
                return false;
            }
            if (rightCommand.getLabel() == null) {
                if (rightLabel != null) {
                    return false;
                }
                return true;
            } else if (rightCommand.getLabel().equals(rightLabel)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            return true;
        }
    }

    public static void setCommands(BaseCanvas canvas, String leftLabel, String rightLabel) {
        if (matchesCommands(canvas, leftLabel, rightLabel)) {
            return;
        }
        // A canvas that is not yet active is first switched to with the stored types.
        if (activeScreen == null || activeScreen != canvas) {
            showScreen(canvas, leftCommandType, rightCommandType);
        }
        // Labels are compared by reference here, so equal strings held in different objects still
        // cause both Commands to be rebuilt.
        if (!(leftCommand.getLabel() == leftLabel && rightCommand.getLabel() == rightLabel)) {
            activeScreen.removeCommand(leftCommand);
            activeScreen.removeCommand(rightCommand);
            // With the default types, the left Command is built as OK and the right one as SCREEN,
            // since CANCEL is replaced. Priority here is fixed at 2 rather than taken from
            // commandPriority.
            leftCommand = new Command(leftLabel, leftCommandType != Command.BACK && leftCommandType != Command.CANCEL && leftCommandType != Command.STOP ? leftCommandType : Command.SCREEN, 2);
            rightCommand = new Command(rightLabel, rightCommandType != Command.BACK && rightCommandType != Command.CANCEL && rightCommandType != Command.STOP ? rightCommandType : Command.SCREEN, 2);
            activeScreen.addCommand(leftCommand);
            activeScreen.addCommand(rightCommand);

        }
    }

    static Command getLeftCommand() {
        return leftCommand;
    }

    static Command getRightCommand() {
        return rightCommand;
    }

    /**
     * Null until showScreen first runs. KeyRepeatTask presses soft keys on this canvas.
     */
    static BaseCanvas getActiveScreen() {
        return activeScreen;
    }
}
