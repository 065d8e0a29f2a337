/*
 * Pauses an easy round with the right soft key and checks that the bottle stops and that resume
 * starts it again. It also checks that the second pause entry toggles music while staying paused,
 * and that the third entry returns to the title.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest extends GameHarness {
    @Test
    public void pauseStopsTheBottleAndOffersResumeMusicAndTitle() throws InterruptedException {
        newGame(false);
        key(SOFT_RIGHT);
        assertEquals(6, canvas().screen);
        int time = num("timeLeft");
        // 600 ms covers five ticks, so an unchanged timeLeft shows the clock is stopped.
        Thread.sleep(600);
        assertEquals("five ticks pass with the bottle stopped", time, num("timeLeft"));

        key(SELECT);
        assertEquals("resume", 2, canvas().screen);
        waitFor("the bottle to drain again", () -> num("timeLeft") < time);

        key(SOFT_RIGHT, DOWN);
        boolean music = flag("musicOn");
        key(SELECT);
        assertEquals(!music, flag("musicOn"));
        key(SELECT);
        assertEquals(music, flag("musicOn"));
        assertEquals(6, canvas().screen);

        key(DOWN, SELECT);
        waitFor("the title", () -> canvas().screen == 1);
    }
}
