import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Command;

import org.junit.Test;

/** Moving through the menus with the keys and with the soft-key Commands. */
public class NavigationTest {

    @Test
    public void keysAndSoftKeyCommandsMoveSelectAndGoBack() {
        Phone.firstRun();
        command(Screen.getLeftCommand()); // Select: English
        Phone.waitForMenu(0);
        Phone.press(Phone.UP); // from the first entry round to the last
        assertEquals("Main Menu: Play, Difficulty=Normal, Sound, Language, >Exit [Select|Exit]", Phone.screen());
        Phone.press(Phone.DOWN); // and round to the first again
        Phone.press('8'); // the digits 8 and 2 move too
        Phone.press('8');
        Phone.press('2');
        assertEquals("Main Menu: Play, >Difficulty=Normal, Sound, Language, Exit [Select|Exit]", Phone.screen());
        Phone.press(Phone.DOWN);
        Phone.press('5'); // 5 selects: Sound
        assertEquals("Sound: >Sound=On [Select|Back]", Phone.screen());
        command(Screen.getRightCommand()); // Back, onto the entry it came from
        assertEquals("Main Menu: Play, Difficulty=Normal, >Sound, Language, Exit [Select|Exit]", Phone.screen());
        // A key pressed while another is held takes its place: '*' held, then '#'.
        Phone.display().keyPressed('*');
        Phone.sleep(250);
        Phone.display().keyPressed('#');
        Phone.sleep(250);
        assertEquals(1024, SWGGApp.instance.pressedKeys);
        Phone.display().keyReleased('#');
        Phone.display().keyReleased('*');
        Phone.press(Phone.RIGHT_SOFT); // Exit: the exit dialog
        Phone.waitForMenu(8);
    }

    /** The phone's Command button: CommandCanvas hands it to KeyRepeatTask, which presses the soft key. */
    static void command(Command command) {
        Phone.display().commandAction(command, Phone.display().getCurrent());
        Phone.sleep(600);
    }
}
