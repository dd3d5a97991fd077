/*
 * Plays in-memory MIDI bytes through an MMAPI Player and reports state changes to
 * MidiPlayerListener objects. playLooped builds and prefetches the Player on first use, then start
 * runs it. stop halts it and feeds a STOPPED event into playerUpdate. The platform also calls
 * playerUpdate, because this object registers itself as the Player's listener. playerUpdate turns
 * event names into the codes 0 to 3 and passes them to each filled listener slot in order.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class MidiPlayer implements PlayerListener {
    private Player player;
    private byte[] data = null;
    private int volume = 255;
    /**
     * Starts at 3. It is set to 1 before start, to 0 once the Player has started, and back to 3
     * after stop.
     */
    private int state = 3;
    // Pairs of tone frequency (Hz) and MIDI note number
    private final int[][] toneTable = {
        {28, 21}, {31, 23}, {33, 24}, {37, 26}, {41, 28}, {44, 29}, {49, 31}, {55, 33}, {62, 35},
        {65, 36}, {73, 38}, {82, 40}, {87, 41}, {98, 43}, {110, 45}, {123, 47}, {131, 48}, {147, 50},
        {165, 52}, {175, 53}, {196, 55}, {220, 57}, {247, 59}, {262, 60}, {294, 62}, {330, 64}, {349, 65},
        {392, 67}, {440, 69}, {494, 71}, {523, 72}, {587, 74}, {659, 76}, {698, 77}, {784, 79}, {880, 81},
        {988, 83}, {1047, 84}, {1175, 86}, {1319, 88}, {1397, 89}, {1568, 91}, {1760, 93}, {1976, 95},
        {2093, 96}, {2349, 98}, {2637, 100}, {2793, 101}, {3136, 103}, {3520, 105}, {3951, 107}, {4186, 108}
    };
    private int tone = 0;
    private int toneVolume;
    /**
     * Listeners are notified from index 0 up to the first null slot, so entries must be packed at
     * the front, with at most 100 of them.
     */
    private MidiPlayerListener[] listeners = new MidiPlayerListener[100];

    public MidiPlayer(byte[] data, int volume) {
        this.data = data;
    }

    /**
     * A loop count of 0 becomes -1, which Player.setLoopCount treats as endless looping. The
     * player is built by the first call that succeeds, so later calls reuse it with its first
     * loop count.
     */
    public synchronized void playLooped(int loopCount) throws IllegalArgumentException {
        if (loopCount == 0) {
            loopCount = -1;
        }
        if (this.player == null) {
            try {
                ByteArrayInputStream stream = new ByteArrayInputStream(this.data);
                this.player = Manager.createPlayer(stream, "audio/midi");
                this.player.prefetch();
                // The loop count is set here, before the first start, because a started Player
                // rejects setLoopCount.
                this.player.setLoopCount(loopCount);
                this.player.addPlayerListener(this);
                stream.close();
            } catch (Exception ex) {
                System.out.println(ex.toString());
                // On failure the Player stays null and nothing starts, so the next call tries to
                // build it again.
                return;
            }
        }
        this.state = 1;
        start();
    }

    public synchronized void start() {
        try {
            if (this.tone == 0) {
                this.player.start();
                this.state = 0;
            } else {
                // When a tone is set, a 100 ms tone plays instead of the MIDI data, and state is
                // left unchanged.
                Manager.playTone(this.tone, this.toneVolume, 100);
            }
        } catch (MediaException ex) {
            System.out.println(ex.toString());
        }
    }

    public synchronized void stop() {
        try {
            if (this.tone == 0 && this.player != null) {
                this.player.stop();
                this.state = 1;
                // Listeners receive 1 synchronously, while this object's lock is still held,
                // before state returns to 3.
                playerUpdate(this.player, STOPPED, null);

                this.state = 3;
            }
        } catch (MediaException ex) {
            System.out.println(ex.toString());
        }
    }

    public void playerUpdate(Player player, String event, Object eventData) {
        int state;
        if (event == STARTED) {
            state = 0;
        } else if (event == STOPPED) {
            state = 1;
        } else if (event == END_OF_MEDIA) {
            state = 2;
        } else if (event == CLOSED) {
            state = 3;
        } else {
            // Any other event, such as a volume change, is ignored.
            return;
        }
        for (int i = 0; i < 100; i++) {
            if (this.listeners[i] == null) {
                return;
            }
            this.listeners[i].onStateChanged(this, state);
        }
    }
}
