/*
 * Keeps one shared 128 by 127 off-screen image and copies it onto a target Graphics at its
 * top-left corner.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class OffscreenBuffer {
    public static Image bufferImage = null;
    public static Graphics bufferGraphics;
    public Graphics targetGraphics;
    private static boolean initialized = false;
    private final int anchor = Graphics.TOP | Graphics.LEFT;

    public OffscreenBuffer(Graphics targetGraphics) {
        this.targetGraphics = targetGraphics;
        initBuffer();
    }

    private static void initBuffer() {
        if (!initialized) {
            bufferImage = null;
            // Dropping the old reference and requesting collection first gives the collector a
            // chance to reclaim memory before the image is allocated.
            System.gc();
            bufferImage = Image.createImage(128, 127);
            bufferGraphics = bufferImage.getGraphics();
            initialized = true;
        }
        // Each new instance resets the shared Graphics to the origin and a full-size clip, undoing
        // any earlier translate or setClip calls.
        bufferGraphics.translate(-bufferGraphics.getTranslateX(), -bufferGraphics.getTranslateY());
        bufferGraphics.setClip(0, 0, 128, 127);
    }

    public void draw() {
        targetGraphics.drawImage(bufferImage, 0, 0, anchor);

    }
}
