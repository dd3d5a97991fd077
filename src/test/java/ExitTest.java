import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Exit from the main menu through the dialog of menu 8; the settings are saved in RecordStore "s". */
public class ExitTest {

    @Test
    public void exitSavesTheSettingsAndTheNextStartOpensTheMainMenuWithThem() {
        Phone.firstRun();
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE); // Italiano
        Phone.waitForMenu(0);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT); // Difficoltà: Facile
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT); // Suono: Disattivato
        Phone.press(Phone.RIGHT_SOFT);

        // The dialog starts on No; Back and No close it.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu(8);
        assertEquals("Uscire dal gioco?: Sì, >No [OK|Indietro]", Phone.screen());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu(0);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu(8);
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(0);

        Phone.exit();
        SWGGApp app = Phone.start();
        assertEquals("Menu principale: >Gioca, Difficoltà=Facile, Suono, Lingua, Esci [Scegli|Esci]", Phone.screen());
        assertEquals(0, app.settingsBits & SWGGApp.soundBit);
    }
}
