import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/************************************************************************
*                                                                       *
*   SoundResource is the class that represents a sound resource in the  *
*   game. There are two different types - sampled and MIDI; and the     *
*   loading functions take that into account.                           *
*                                                                       *
************************************************************************/
public class SoundResource
{
    /** The player used to play the resource */
    public Player player;

    /** Public variable holding the ID into the game data */
    public int resourceId;

    /***********************************************************
    *                              *
    *  LOADING FUNCTIONS                   *
    *                              *
    ***********************************************************/

    /**
     * Tries to load a resource into this sound resource object.
     *
     * @param id    The id of the sound resource to load; the upper
     *              16 bits hold its size
     * @return  <code>true</code> if the resource was loaded
     *          otherwise <code>false</code>
     */
    public final boolean load(int id)
    {
        // Set the player to null for testing later
        player = null;

        try
        {
            // Get the size of the file and load it into a buffer
            int size = id & 0xFFFF0000;
                   size >>>= 16;

            // Open the resource stream and read the file from it
            InputStream stream = SWGGApp.openResource(id);

            byte buffer[] = new byte[size];
            try
            {
                // Read until the buffer is full or the stream ends
                int got = 0, n;
                while (got < size && (n = stream.read(buffer, got, size - got)) > 0)
                    got += n;
            }
            finally
            {
                stream.close();
            }

            // The content type is chosen from the lower 16 bits against the configured sampled and
            // MIDI ranges.
            id = id & 0x0000FFFF;
            if(GameConfig.firstSampledSound <= id && id <= GameConfig.lastSampledSound)
            {
                // An id outside both ranges leaves player null, so load returns false.
                player = Manager.createPlayer(new ByteArrayInputStream(buffer), "audio/AMR");


            }
            else if(GameConfig.firstMidiSound <= id && id <= GameConfig.lastMidiSound)
            {
                player = Manager.createPlayer(new ByteArrayInputStream(buffer), "audio/midi");

            }
        }
        catch (Exception e)
        {
            // Any failure during loading leaves player null, so the caller sees false.
            if (SWGGApp.debug) {
                System.err.println("Sound.loadResource("+id+") exception");
                e.printStackTrace();
            }
        }

        return player != null;
    }

}
