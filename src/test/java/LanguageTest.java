import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The language chosen in menu 12 on the first run, and changed later in menu 11. */
public class LanguageTest {

    @Test
    public void everyTextSwitchesToTheChosenLanguage() {
        Phone.firstRun();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // Français
        Phone.waitForMenu(0);
        assertEquals("Menu principal: >Jouer, Difficulté=Normal, Son, Langue, Quitter [Sélectionner|Quitter]",
                Phone.screen());

        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE); // Langue: menu 11
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE); // Deutsch, and back to the main menu
        Phone.waitForMenu(0);
        assertEquals("Hauptmenü: Spielen, Schwierigkeit=Normal, Ton, >Sprache, Beenden [Auswählen|Beenden]",
                Phone.screen());

        // The story pages take their soft-key labels from UiText, not from the string table.
        Phone.press(Phone.UP, 3);
        Phone.press(Phone.FIRE); // Spielen
        Phone.press(Phone.FIRE); // Neues Spiel: the first story page
        Phone.waitForMenu(7);
        assertTrue(Phone.screen(), Phone.screen().endsWith("[OK|Zurück]"));
    }

    @Test
    public void aShorterTextForgetsTheLinesOfTheLongerOne() {
        Phone.firstBoot();
        TextBlock page = new TextBlock(true), line = new TextBlock(true);
        page.setSize(40 << 12, 100 << 12);
        line.setSize(40 << 12, 100 << 12);
        page.setText("Wide lines wrap within the page width");
        assertTrue(page.lineCount > 2);
        page.setText("Go");
        line.setText("Go");
        assertEquals(line.getMaxLineWidth(), page.getMaxLineWidth());
    }
}
