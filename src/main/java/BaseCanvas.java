import javax.microedition.lcdui.Canvas;

/**
 * The game's canvas base. Not full-screen: the soft-key labels are shown as Commands, and a
 * Command pressed comes back as a key press and release of the soft key (KeyRepeatTask).
 */
public abstract class BaseCanvas extends Canvas {

    public void pressKey(int keyCode) {
        keyPressed(keyCode);
    }

    public void releaseKey(int keyCode) {
        keyReleased(keyCode);
    }
}
