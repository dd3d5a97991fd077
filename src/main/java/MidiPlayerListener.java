/**
 * Receives the state codes 0 to 3 from MidiPlayer.playerUpdate.
 */
public interface MidiPlayerListener {
    void onStateChanged(MidiPlayer midiPlayer, int state);

}
