import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Holds the display and maps device key codes to game actions.
 */
public final class DeviceUtil 
{
	private static long startTime = 0;

	static Task timer = null;

	static boolean paused = false;
	
    private static long stopTime = 0;
    
    static FullCn canvas = null;

    public static boolean vibrationEnabled = false;
    
    /** When set, key codes are mapped only by the canvas itself. */
    public static boolean debug = false;
    
    public static Boolean vibrateSupported = null; 
	
   
	public static Display display;
    public static void init(MIDlet midlet)
   { 
    // Must run before vibrate or any use of display, which stay null until then.
    display =  Display.getDisplay(midlet);
 }

         /**
          * Determine the game action mapped to the specified device key code
          * for the specified {@link FullCn} instance.  A fixed table is
          * checked first; other key codes are passed to the canvas.
          *  
          * @param fullCanvas  the {@link FullCn} instance to use to map
          *                   the key code
          * @param   keyCode  the device key code to map
          * @return  the game action for the key code, or 999 if the
          *          canvas could not map it
          */
         public static int gameActionFor(FullCn fullCanvas, int keyCode)
         {
        // In debug mode the table is skipped and only the canvas maps the code, with 999 when it
        // throws.
        if (debug) 
        {
            try
            {
                return fullCanvas.getGameAction(keyCode);
            }
            catch (Exception e) {
                System.out.println("invalid getGameAction key");
                return 999;
            }
        }
        else
        {
            // pairs of {key code, game action}
            final int[][] keyMapping = new int[][] {
                {-1, 1},
                {-4, 5},
                {-2, 6},
                {-3, 2},
                {-6, 2},
                {-7, 5},
                {-5, 8},
                {-10, 8},
                {49, 0},
                {50, 1},
                {51, 0},
                {52, 2},
                {53, 8},
                {54, 5},
                {55, 9},
                {56, 6},
                {57, 10},
                {48, 0},
                {42, 11},
                {35, 12},
            };
            // now we find the mapping
            for (int i=0;i<keyMapping.length;i++) {
                // The first matching pair wins, so each key code should appear once in the table.
                if (keyMapping[i][0]==keyCode) {
                    return keyMapping[i][1];
                }
            }
            // default key mapping
            int result=999;
            try
        {
            // A code missing from the table falls back to the canvas; if that throws, 999 is
            // returned.
            result=fullCanvas.getGameAction(keyCode);
        }
        catch (Exception e) {
        }
            return result;
        }
         }
}
