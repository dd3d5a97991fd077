/*
 * Switches the canvas to full-screen mode when it is constructed and paints nothing.
 */
import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Graphics;

public class MainCanvas extends FullCn {
	public MainCanvas() 
    {
        ((FullCn) this).setFullScreenMode(true);
    }

    protected void paint(Graphics g)
    {
    }
}
