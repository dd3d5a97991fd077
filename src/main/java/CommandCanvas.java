import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

class CommandCanvas extends Canvas implements CommandListener {

    static int local_commandthread;

    CommandCanvas() {}

    public synchronized void commandAction(Command c, Displayable d) {
        try {
            if (c == Screen.getLeftCommand()) launch(Screen.textMode);
            else if (c == Screen.getRightCommand()) launch(Screen.frameDelay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void launch(int commandthread) {
        // The platform check runs only on the first launch because audioEnabled is then cleared;
        // on GX25 or GX15, music stays off afterwards.
        if (Screen.audioEnabled) {
            try {
                String s = System.getProperty("microedition.platform");
                if (s != null) {
                    if (s.equals("GX25") || s.equals("GX15")) {
                        Screen.musicEnabled = false;
                    }
                }
            } catch (Throwable ex) {
            }
            Screen.audioEnabled = false;
        }
        
        // When music is off, nothing starts and local_commandthread keeps its earlier value.
        if (Screen.musicEnabled == false) return;
        
        // Static, so each launch overwrites it for all instances.
        local_commandthread = commandthread;
        KeyRepeatTask local_keythread = new KeyRepeatTask(this);
        (new Thread(local_keythread)).start();
    }
    
    protected void paint(Graphics g) {}
}
