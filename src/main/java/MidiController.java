public class MidiController implements MidiPlayerListener {
    private MidiPlayer previous;
    private MidiPlayer current;

    /**
     * A loop count of -1 becomes 0, which playLooped treats as endless, and values above 254 are
     * capped at 254. The current player, or else the previous one, stops before the new one starts.

     */
    public final void switchTo(MidiPlayer player, int loopCount) {
        if (player != null) {
            if (loopCount == -1) {
                loopCount = 0;
            } else if (loopCount > 254) {
                loopCount = 254;
            }
            if (this.current != null) {
                this.current.stop();
            } else if (this.previous != null) {
                this.previous.stop();
            }
            this.current = player;
            this.current.playLooped(loopCount);

        }
    }

    public final void play(MidiPlayer player) {
        switchTo(player, 1);
    }

    public final void stop() {
        if (this.current != null) {
            this.current.stop();
            this.current = null;
            if (this.previous != null) {
                this.previous.playLooped(0);
            }
        }
    }

    /**
     * On stopped (1), forgets the player if it is current and restarts previous as an endless
     * loop. Other codes are ignored.
     */
    public void onStateChanged(MidiPlayer player, int state) {
        switch (state) {
            case 1:
                if (player == this.current) {
                    this.current = null;
                }
                if (this.previous != null) {
                    this.previous.playLooped(0);
                    break;
                }
                break;
        }
    }
}
