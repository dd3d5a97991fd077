import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The code typed in a menu (SWGGApp.productCode) unlocks every level; '#' clears what was typed. */
public class UnlockTest {

    @Test
    public void theCodeUnlocksEveryLevelAndAWrongOneNothingUntilHashClearsIt() {
        Phone.firstRun();
        Phone.press(Phone.FIRE); // English
        Phone.waitForMenu(0);
        type("177311"); // a wrong code fills the field
        assertEquals("Main Menu: >Play, Difficulty=Normal, Sound, Language, Exit [Select|Exit]", Phone.screen());
        Phone.press('#'); // and '#' clears it, or the right code would not fit
        type("177313");
        assertEquals("Main Menu: >Play, Difficulty=Normal, Levels, Sound, Language, Exit [Select|Exit]",
                Phone.screen());
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertEquals("Levels: >Level 1, Level 2, Level 3, Level 4 [Select|Back]", Phone.screen());
    }

    static void type(String digits) {
        for (int i = 0; i < digits.length(); i++)
            Phone.press(digits.charAt(i));
    }
}
