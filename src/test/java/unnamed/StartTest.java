/*
 * Checks the first screens. From the splash (the MIDlet is restarted if an earlier test left it),
 * three '5' keys reach the title cover in mode 1. SOFT1 opens the menu, UP wraps from entry 0 to 5
 * and DOWN wraps back, and SOFT2 closes it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest extends Harness {
    @Test
    public void splashLeadsToTitleMenuWhoseArrowWraps() {
        if (!(current() instanceof SplashScreen)) {
            restartMidlet();
        }
        key('5', '5', '5');
        tick(1);
        assertSame(canvas.titleScreen, current());
        assertEquals(1, get(canvas.titleScreen, "mode"));
        key(SOFT1);
        assertEquals(0, get(canvas.titleScreen, "mode"));
        key(UP);
        assertEquals(5, get(canvas.titleScreen, "menuIndex"));
        key(DOWN);
        assertEquals(0, get(canvas.titleScreen, "menuIndex"));
        key(SOFT2);
        assertEquals(1, get(canvas.titleScreen, "mode"));
    }
}
