import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/************************************************************************
*                                                                       *
*   SoundManager class handles the loading, playing and freeing of      *
*   sound resources in the game.                                        *
*                                                                       *
************************************************************************/
public class SoundManager implements PlayerListener
{
    /** The global master SFX volume */
    private static int volume = 50;

    /** The global master background volume */
    private static int ambientVolume = 50;

    /** The current sound resource */
    private SoundResource current;

    /** The prefetched sound resource */
    private SoundResource prefetched;

    /** Indicates that the ambient sound is playing */
    private boolean  ambientPlaying;

    /** The timer */
    private int      ambientTimer;


    /***********************************************************
    *                              *
    * Prefetching functions              *
    *                              *
    ***********************************************************/

    /**
     * Prefetch a sound for playback
     *
     * @param sound The sound to prefetch
     */
    public final void prefetchSound(SoundResource sound)
    {
        // Don't prefetch any sounds if a sound is playing
        if (current != null)
            return;

        // Don't prefetch a null sound
        if (sound == null)
            return;

        // Remove the currently prefetched sound
        if ((prefetched != null) && (prefetched != sound))
        {
            // Only one sound is held prefetched; a different one has its player closed and dropped
            // first.
            prefetched.player.close();
            prefetched.player = null;
            prefetched = null;
        }

        if (sound.player == null)
        {
            if (SWGGApp.debug) System.err.println("fetchSound("+(sound.resourceId & 0xFFFF) + ") loading");
            // A sound whose player was closed is loaded again from its resource on demand.
            sound.load(sound.resourceId);
        }
        if (sound.player != null)
        {
            try
            {
                // Prefetch the sound
                sound.player.prefetch();
                // prefetched is set only after prefetch succeeds; on failure the player is closed
                // and cleared so the next use reloads it.
                prefetched = sound;
            }
            catch (Exception e)
            {
                if (SWGGApp.debug)
                {
                    System.err.println("fetchSound("+(sound.resourceId & 0xFFFF) + ") exception");
                    e.printStackTrace();
                }

                if (sound.player != null)
                {
                    sound.player.close();
                }
                sound.player = null;
            }
        }
    }

    /***********************************************************
    *                              *
    * Non Ambient sound functions            *
    *                              *
    ***********************************************************/

    /**
     * Plays a vibration with the given length.
     *
     * @param length    The length of the vibration to play.
     * @return <code>true</code> if the vibration plays
     */
    public final boolean playVibration(int length)
    {       
        // Vibration runs only while this flag is set; otherwise nothing vibrates and false is
        // returned.
        if (LocalStrings.flagOff)
        {
            try
            {
                // Start the player vibrating
            	Vibrator.vibrate(50, length);
                return true;
            }
            catch (Exception e)
            {
                if (SWGGApp.debug)
                {
                    System.err.println("playVib() exception");
                    e.printStackTrace();
                }
                return false;
            }
        }
        return false;
    }
    /**
     * Plays a sound.
     *
     * @param sound     The sound resource to play
     */
    public final void playSound2(SoundResource sound)
    {
        // If a sound is playing, just return
        if (current != null)
            return;

        // Don't play a null sound
        if (sound == null)
            return;

        // This is the current sound
        current = sound;

        // Remove the currently prefetched sound
        if (prefetched != null)
        {
            if (prefetched != sound)
            {
                // The prefetched sound is closed only when it differs from the one being played; a
                // matching one keeps its prefetched player.
                prefetched.player.close();
                prefetched.player = null;
            }
            prefetched = null;
        }

        if (current.player == null)
        {
            if (SWGGApp.debug)
                System.err.println("playSound("+(current.resourceId & 0xFFFF) + ") loading");
            current.load(current.resourceId);
        }
        if (current.player != null)
        {
            try
            {
                current.player.addPlayerListener(this);
                if (SWGGApp.debug)
                    System.err.println("playSound("+(current.resourceId & 0xFFFF) + ") starting");
                // Realizing the player first is needed before getControl can return the volume
                // control.
                current.player.realize();

                VolumeControl volCtrl;
                try
                {
                    // A player without volume control plays at its default level.
                    volCtrl = (VolumeControl) ((Controllable) current.player).getControl("VolumeControl");
                }
                catch (Exception e)
                {
                    volCtrl = null;
                }

                if (volCtrl != null)
                {
                    volCtrl.setLevel(volume);
                }

                // Start the player
                current.player.start();
            }
            catch (Exception e)
            {
                if (SWGGApp.debug)
                {
                    System.err.println("playSound("+(current.resourceId & 0xFFFF) + ") exception");
                    e.printStackTrace();
                }

                if (current.player != null)
                {
                    current.player.close();
                    current.player = null;
                }
                // On any failure the player is closed and current cleared, so the next play
                // reloads from scratch.
                current = null;
            }
        }
        else
        {
            if (SWGGApp.debug)
                System.err.println("playSound("+(current.resourceId & 0xFFFF) + ") failed");
            current = null;
        }
    }

    /**
     * Stops the currently playing non ambient sound.
     */
    public final void stopSound2()
    {
        // Stop the player
        if (current != null && !ambientPlaying)
        {
            SoundResource sound = current;
            // current is cleared before closing so the end-of-media callback no longer treats the
            // player as tracked.
            current = null;

            if (SWGGApp.debug)
                System.err.println("stopSound(" + (sound.resourceId & 0xFFFF) + ") stopping");

            if (sound.player != null)
            {
                if (SWGGApp.debug)
                    System.err.println("stopSound(" + sound.player + ") closing");
                sound.player.close();
                sound.player = null;
            }

        }
    }

    /***********************************************************
    *                              *
    *  Ambient Sound functions             *
    *                              *
    ***********************************************************/

    /**
     * Plays an ambient sound. If another one is already playing,
     * this new ambient will interrupt it; the same one is restarted.
     *
     * @param sound The sound resource to play
     */
    public final void playAmbient2(SoundResource sound)
    {
        // Don't play a null ambient sound
        if (sound == null) return;

        if (SWGGApp.debug) System.err.println("playAmbient(" + sound + ") called [m_rCurrent is "+current+"]");

        // A different current sound is stopped and, if it is still prefetched, kept as the
        // prefetched sound; the same sound is just restarted.
        if (current != null && sound != current)
        {
            try
            {
                current.player.stop();
                if (SWGGApp.debug) System.err.println("playAmbient [m_rCurrent stopped]");
                if (current.player.getState() == Player.PREFETCHED)
                {
                    prefetched = current;
                    if (SWGGApp.debug) System.err.println("... and set to prefetched");
                }
            }
            catch (Exception e)
            {
                if (SWGGApp.debug)
                {
                    System.err.println("playAmbient(" + (current.resourceId & 0xFFFF) + ") interrupt exception");
                    e.printStackTrace();
                }
            }
            current = null;
        }

        // This is the current sound
        current = sound;

        // Remove the currently prefetched sound
        if (prefetched != null)
        {
            if (sound != prefetched)
            {
                if (SWGGApp.debug) System.err.println("playAmbient [prefetched removed]");
                prefetched.player.close();
                prefetched.player = null;
            }
            prefetched = null;
        }
        // Yielding lets other threads, such as player callbacks from the stop above, run before
        // the new sound loads.
        Thread.yield();
        if (current.player == null)
        {
            if (SWGGApp.debug)
                System.err.println("playAmbient(" + (current.resourceId & 0xFFFF) + ") loading");
            current.load(current.resourceId);
        }
        if (current.player != null)
        {
            try
            {
                current.player.addPlayerListener(this);
                if (SWGGApp.debug) System.err.println("playAmbient("+(current.resourceId & 0xFFFF) + ") starting [state is " + current.player.getState()+"]");
                current.player.realize();

                VolumeControl volCtrl;
                try
                {
                    volCtrl = (VolumeControl) ((Controllable) current.player).getControl("VolumeControl");
                }
                catch (Exception e)
                {
                    volCtrl = null;
                }

                if (volCtrl != null)
                {
                    volCtrl.setLevel(ambientVolume);
                }

                // Start the player
                current.player.start();
                // ambientPlaying is set only after start succeeds; playerUpdate restarts the sound
                // at end of media while it is set.
                ambientPlaying = true;
            }
            catch (Exception e)
            {
                if (SWGGApp.debug)
                {
                    System.err.println("playAmbient(" + (current.resourceId & 0xFFFF) + ") exception");
                    e.printStackTrace();
                }

                if (current.player != null)
                {
                    if (SWGGApp.debug) System.err.println("playAmbient(" + current.player + ") closing");
                    current.player.close();
                    current.player = null;
                }

                current = null;
                ambientPlaying = false;
            }
        }
        else
        {
            if (SWGGApp.debug)
                System.err.println("playAmbient(" + (current.resourceId & 0xFFFF) + ") failed");
            current = null;
            ambientPlaying = false;
        }
    }

    /**
     * Stops the currently playing ambient
     */
    public final void stopAmbient2()
    {
        // Stop the player
        if (current != null && ambientPlaying)
        {
            SoundResource sound = current;
            current = null;

            if (SWGGApp.debug)
                System.err.println("stopAmbient(" + (sound.resourceId & 0xFFFF) + ") stopping");

            if (sound.player != null)
            {
                if (SWGGApp.debug)
                    System.err.println("stopAmbient(" + sound.player + ") closing");
                sound.player.close();
                sound.player = null;
            }
        }
        // The flag is cleared even when no ambient sound was current.
        ambientPlaying = false;
        if (SWGGApp.debug) System.err.println("stopAmbient [stopped/closed]");
    }

    /**
     * Returns a flag indicating that the ambient sound is playing
     * @return  <code>true</code> if ambient sound playings
     */
    public final boolean isAmbientPlaying()
    {
        return ambientPlaying;
    }

    /** 
     * Ticks the ambient timer and restarts the ambient effect
     */
    public final void tickAmbientTimer(int delta)
    {
        // Update the restart timer
        if (ambientTimer > 0)
        {
            // The timer counts down only while it is positive; when it reaches zero it stays there
            // until set again.
            ambientTimer -= delta;
            if (ambientTimer <= 0)
            {
                if (SWGGApp.debug)
                    System.err.println("Restart the ambient sound? " + ambientPlaying + "  m_rCurrent = " + current);

                playVibration(0);

                if (ambientPlaying)
                {
                    // The current ambient is passed back to playAmbient2 and, being the same
                    // sound, is restarted rather than replaced.
                    if( current != null )
                        playAmbient2(current);
                }
            }
        }
    }
    /***********************************************************
    *                              *
    *  MMAPI callbacks                 *
    *                              *
    ***********************************************************/
    /**
     * Required interface event callback
     *
     * @param   player  The player raising the event
     * @param   event   The event name
     * @param   data    The attached data
     */
    public void playerUpdate(Player player, String event, Object data)
    {

        // The event is compared by reference against the library constant.
        if (event == PlayerListener.END_OF_MEDIA)
        {
            // m_rCurrent is a *stopped* sound
            if ((current != null) && (current.player == player))
            {
                if (ambientPlaying)
                {
                    // Restart the ambient
                    try
                    {
                        // While ambientPlaying is set, ending media loops the ambient sound by
                        // starting it again.
                        player.start();
                    }
                    catch (Exception e)
                    {
                        if (SWGGApp.debug)
                        {
                            System.err.println("playerUpdate ambient(" + (current.resourceId & 0xFFFF) + ") exception");
                            e.printStackTrace();
                        }

                        current = null;
                        ambientPlaying = false;
                    }
                }
                else
                {
                    // Move the sound into the prefetch queue
                    try
                    {
                        // A finished effect is stopped and prefetched so it can be replayed
                        // without loading again.
                        player.stop();
                        player.prefetch();
                        prefetched = current;
                    }
                    catch (Exception e)
                    {
                        if (SWGGApp.debug)
                        {
                            System.err.println("playerUpdate non-ambient(" + (current.resourceId & 0xFFFF) + ") exception");
                            e.printStackTrace();
                        }

                    }

                    // Mark the current sound as finished
                    current = null;
                }
            }
            else if (player.getState() != Player.CLOSED)
            {
                // A sound that is not tracked by this manager has ended
                if (SWGGApp.debug)
                    System.err.println("non-tracked sound ended !!!");
                try
                {
                    player.deallocate();
                }
                catch (Exception e)
                {
                    if (SWGGApp.debug)
                    {
                        System.err.println("playerUpdate non-tracked exception");
                        e.printStackTrace();
                    }

                }
            }
        }
    }

}
