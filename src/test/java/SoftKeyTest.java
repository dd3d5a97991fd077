import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

/** A soft-key Command comes back to the active canvas as a press and release of that soft key. */
public class SoftKeyTest {

    static class Recorder extends BaseCanvas {
        final Vector keys = new Vector();

        protected void paint(Graphics g) {}

        protected void keyPressed(int keyCode) {
            keys.addElement("down " + keyCode);
        }

        protected void keyReleased(int keyCode) {
            keys.addElement("up " + keyCode);
        }
    }

    @BeforeClass
    public static void startPhone() {
        org.microemu.app.Headless.main(new String[0]);
    }

    @Test
    public void leftAndRightCommandsPressTheirSoftKeys() throws Exception {
        Recorder canvas = new Recorder();
        Screen.showScreen(canvas, 4, 3);
        CommandCanvas listener = new CommandCanvas();
        listener.commandAction(Screen.getLeftCommand(), canvas);
        Thread.sleep(400);
        listener.commandAction(Screen.getRightCommand(), canvas);
        Thread.sleep(400);
        assertEquals("[down -6, up -6, down -7, up -7]", canvas.keys.toString());
    }
}
