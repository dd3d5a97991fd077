import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

class CommandCanvas extends Canvas implements CommandListener {

    static int pendingKey;

    CommandCanvas() {}

    public synchronized void commandAction(Command c, Displayable d) {
        try {
            if (c == Screen.getLeftCommand()) launch(Screen.leftCommandKey);
            else if (c == Screen.getRightCommand()) launch(Screen.rightCommandKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void launch(int key) {
        // The platform check runs only on the first launch because platformUnchecked is then
        // cleared; on GX25 or GX15, command keys stay off afterwards.
        if (Screen.platformUnchecked) {
            try {
                String s = System.getProperty("microedition.platform");
                if (s != null) {
                    if (s.equals("GX25") || s.equals("GX15")) {
                        Screen.commandKeysEnabled = false;
                    }
                }
            } catch (Throwable ex) {
            }
            Screen.platformUnchecked = false;
        }
        
        // When command keys are off, nothing starts and pendingKey keeps its earlier value.
        if (!Screen.commandKeysEnabled) return;
        
        // Static, so each launch overwrites it for all instances.
        pendingKey = key;
        new Thread(new KeyRepeatTask(this)).start();

    }
    
    protected void paint(Graphics g) {}
}
