import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start: the splash, then the language menu on the first run (a later run: ExitTest). */
public class StartTest {

    @Test
    public void firstRunShowsTheSplashThenTheLanguageMenu() {
        long start = System.currentTimeMillis();
        Phone.firstRun();
        assertTrue("the splash shows first", System.currentTimeMillis() - start >= SWGGApp.splashDuration);
        assertEquals(12, Phone.menu());
        assertEquals("Choose A Language: >English, Français, Italiano, Deutsch, Español [Select| ]", Phone.screen());
    }
}
