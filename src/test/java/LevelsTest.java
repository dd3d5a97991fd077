import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Continue and the level select show only what the saved progress reached. */
public class LevelsTest {

    @Test
    public void continueAndTheLevelsFollowTheSavedProgress() throws Exception {
        Phone.firstRun();
        Phone.press(Phone.FIRE); // English
        Phone.waitForMenu(0);
        // Nothing saved: no Levels entry, and Play offers no Continue, nor once a new game is on
        // its first story page.
        assertEquals("Main Menu: >Play, Difficulty=Normal, Sound, Language, Exit [Select|Exit]", Phone.screen());
        Phone.press(Phone.FIRE);
        assertEquals("Play: >New Game [Select|Back]", Phone.screen());
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(7);
        Phone.press(Phone.RIGHT_SOFT); // Back from the page, into Play
        Phone.waitForMenu(1);
        assertEquals("Play: >New Game [Select|Back]", Phone.screen());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.exit();

        // A phone that saved level 1 to continue and reached level 2, with a difficulty byte out
        // of range; English and sound on.
        RecordStore store = RecordStore.openRecordStore("s", true);
        store.setRecord(1, new byte[] {1, 2, 5, 0x08, 0, 0, 1}, 0, 7);
        store.closeRecordStore();
        Phone.start();
        assertEquals("Main Menu: >Play, Difficulty=Hard, Levels, Sound, Language, Exit [Select|Exit]",
                Phone.screen());
        Phone.press(Phone.FIRE);
        assertEquals("Play: >New Game, Continue [Select|Back]", Phone.screen());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertEquals("Levels: >Level 1, Level 2 [Select|Back]", Phone.screen());
    }
}
