import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Start: the splash, then the language chooser on the first run. */
public class StartTest {

    @Test
    public void firstRunShowsTheLanguageChooser() {
        Phone.start();
        assertEquals(12, Phone.menu());
    }
}
