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
        assertSame(canvas.gameScreen, current());
        assertEquals(1, get(canvas.gameScreen, "mode"));
        key(SOFT1);
        assertEquals(0, get(canvas.gameScreen, "mode"));
        key(UP);
        assertEquals(5, get(canvas.gameScreen, "menuIndex"));
        key(DOWN);
        assertEquals(0, get(canvas.gameScreen, "menuIndex"));
        key(SOFT2);
        assertEquals(1, get(canvas.gameScreen, "mode"));
    }
}
