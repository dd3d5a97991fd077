import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The difficulty cycler of the main menu and the sound switch of menu 3. */
public class OptionsTest {

    @Test
    public void theDifficultyWrapsBothWaysAndTheSoundSwitchesOffAndOn() {
        final SWGGApp app = Phone.firstRun();
        Phone.press(Phone.FIRE); // English
        Phone.waitForMenu(0);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT, 2); // Normal, Hard, round to Easy
        assertEquals("Main Menu: Play, >Difficulty=Easy, Sound, Language, Exit [Select|Exit]", Phone.screen());
        assertEquals(0, app.difficulty);
        Phone.press(Phone.LEFT); // back round to Hard
        assertEquals("Main Menu: Play, >Difficulty=Hard, Sound, Language, Exit [Select|Exit]", Phone.screen());
        assertEquals(2, app.difficulty);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // Sound, on by default
        Phone.press(Phone.LEFT);
        assertEquals("Sound: >Sound=Off [Select|Back]", Phone.screen());
        assertEquals(0, app.settingsBits & SWGGApp.soundBit);
        // On again plays the clip; this machine has no audio line, and the game must go on.
        Phone.press(Phone.RIGHT);
        assertEquals("Sound: >Sound=On [Select|Back]", Phone.screen());
        assertEquals(SWGGApp.soundBit, app.settingsBits & SWGGApp.soundBit);
        assertTrue(app.gameThread.isAlive());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu(0);

        // Opened on its difficulty entry, the menu steps it there: Hard round to Easy.
        final int screens = app.screenStack.size();
        app.pushScreenWithArgs(0, 1, 0, 0);
        Phone.waitFor("the menu", new Phone.Condition() {
            public boolean holds() {
                return app.screenStack.size() > screens;
            }
        });
        Phone.sleep(300);
        assertEquals("Main Menu: Play, >Difficulty=Easy, Sound, Language, Exit [Select|Exit]", Phone.screen());
        assertEquals(0, app.difficulty);
    }
}
