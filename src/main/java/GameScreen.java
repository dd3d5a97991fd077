/*
 * A canvas that passes paint and key events to the SWGGApp singleton. Key codes are first
 * normalized, then turned into bit flags that are set or cleared in the app's pressedKeys mask.
 * Only the most recent press is tracked, so pressing a new key clears the flag of the key pressed
 * before it. Painting draws into an offscreen buffer. Hiding the canvas stops the app's screens,
 * and showing it clears all key masks.
 */
import javax.microedition.lcdui.Graphics;

public class GameScreen extends BaseCanvas {

    public static boolean ready = false;
    /**
     * Soft keys are matched both as these positive codes and as their negatives.
     */
    private static int leftSoftKey = 7;
    private static int rightSoftKey = 6;
    public static boolean inKeyEvent = false;

    /**
     * The last normalized code given to handleKeyPress; its flag is cleared by the next press.
     */
    public static int heldKey = 0;
    public static int heldKeyFlag = 0;


    /** Creates a new instance of GameScreen */
    public GameScreen() {
        // The canvas size is read once, at construction.
        SWGGApp.instance.canvasHeight = getHeight();
        SWGGApp.instance.canvasWidth = getWidth();
    }

    /** Delegates rendering to the app */
    public void renderGame(Graphics gg) {
            SWGGApp.instance.paint(gg);
    }

    /** Handle general key-pressed event */
    protected synchronized void handleKeyPress(int type) {
        inKeyEvent = true;

        // Example: NUM1 is held (flag 2) and NUM2 is pressed, so bit 2 is cleared and bit 4 is
        // set. The -999 check skips unknown keys, so no bits are cleared for them.
        int keyFlag = mapKeyToFlag(heldKey);
        if(keyFlag != -999) SWGGApp.instance.pressedKeys &= ~keyFlag;
        heldKey = type;
        keyFlag = mapKeyToFlag(type);
        if(keyFlag != -999) SWGGApp.instance.pressedKeys |= keyFlag;
        inKeyEvent = false;
    }

    protected void handleKeyRelease(int type) {
        
        if (type == KEY_POUND || type == KEY_STAR) {
            SWGGApp.instance.pressedKeys &= ~mapKeyToFlag(type);
        }
        int keyFlag = mapKeyToFlag(type);
        // heldKey still holds this code after release, so the next press clears the same bit
        // again, which leaves the mask unchanged.
        if(keyFlag != -999) SWGGApp.instance.pressedKeys &= ~keyFlag;
    }

    protected void handleKeyRepeat(int type) {

    }

    /** Maps the key-type to a GUI key flag */
    public int mapKeyToFlag(int type) {
    	// -10 is what normalizeKey returns for -5. It gets the same flag as game action 8 below.
    	if(type == -10){
    		return 4096;
    	}
    	
        // -999 marks an unmapped key, and callers test for it before changing the mask.
        int f = -999;     // Unknown key

        if (type == GameScreen.KEY_NUM0) {
                f = 1;
        } else if (type == GameScreen.KEY_NUM1) {
                f = 2;
        } else if (type == GameScreen.KEY_NUM2) {
                f = 4;
        } else if (type == GameScreen.KEY_NUM3) {
                f = 8;
        } else if (type == GameScreen.KEY_NUM4) {
                f = 16;
        } 
            else if (type == GameScreen.KEY_NUM5) {
                f = 32;
        }        
                else if (type == GameScreen.KEY_NUM6) {
                	f = 64;
        }  else if (type == GameScreen.KEY_NUM7) {
                f = 128;
        }  else if (type == GameScreen.KEY_NUM8) {
                f = 256;
        }  else if (type == GameScreen.KEY_NUM9) {
                f = 512;
        }  else if (type == GameScreen.KEY_STAR) {
                f = 2048;
        }  else if (type == GameScreen.KEY_POUND) {
                f = 1024;
        }  
        else if (type == leftSoftKey) {
                f = 262144;
        } else if (type == rightSoftKey) {
                f = 524288;
        }  else if (type == -leftSoftKey) {
                f = 262144;
        } else if (type == -rightSoftKey) {
                f = 524288;
        } 
        
        else {
                // Handle platform-specific key types
                int action = KeyUtil.mapKey(this, type);
                // A result of 0 means there is no game action, and an unlisted action leaves f at
                // -999.
                if (action != 0) {
                        switch (action) {

                                case 1:
                                        f = 32768;
                                        break;

                                case 2:
                                        f = 8192;
                                        break;

                                case 5:
                                        f = 16384;
                                        break;

                                case 6:
                                        f = 65536;
                                        break;

                                case 8:
                                        f = 4096;
                                        break;
                        }
                }
        }
        return f;
    }

    public void hideNotify() {
        SWGGApp.instance.stopScreens();
    }

    public void showNotify() {
        // All three masks are zeroed, so keys held while the canvas was hidden do not stay set.
        SWGGApp.instance.pressedKeys = 0;
        SWGGApp.instance.lastKeys = 0;
        SWGGApp.instance.heldKeys = 0;
    }

	protected void paint(Graphics g) {
		// The app paints into the static OffscreenBuffer.bufferGraphics, and os.draw() finishes
		// the frame on g.
		OffscreenBuffer os = new OffscreenBuffer(g);
		renderGame(OffscreenBuffer.bufferGraphics);
		os.draw();
        }

        protected void keyPressed(int keyCode)
        {
                        handleKeyPress(normalizeKey(keyCode));
        }

        protected void keyReleased(int keyCode)
        {
                        handleKeyRelease(normalizeKey(keyCode));
        }

        protected void keyRepeated(int keyCode)
        {
                        handleKeyRepeat(normalizeKey(keyCode));
        }

        /**
         * Only -5 is remapped; every other code is passed through unchanged.
         */
        public int normalizeKey(int keyCode){
        	switch(keyCode){
        	case -5:{
        		return -10;
        	}
        	default:{
        		return keyCode;
        	}
        	}
        }
}
