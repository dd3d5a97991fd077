class KeyRepeatTask implements Runnable {
    private final CommandCanvas listener;

    KeyRepeatTask(CommandCanvas listener) {
        this.listener = listener;
    }

    // Simulates a short press of the left (-6) or right (-7) soft key
    public void run() {
        // pendingKey 1 presses the left soft key and 2 presses the right one. Any other value
        // does nothing.
        BaseCanvas canvas = Screen.getActiveScreen();
        if (CommandCanvas.pendingKey == 1) {
            Screen.leftPressed = true;
            canvas.pressKey(-6);
            try {
                // The key stays down for 200 ms between press and release.
                Thread.sleep(200L);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
            canvas.releaseKey(-6);
        } else if (CommandCanvas.pendingKey == 2) {

            Screen.rightPressed = true;
            canvas.pressKey(-7);
            try {
                Thread.sleep(200L);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
            canvas.releaseKey(-7);
        }
    }
}
