/*
 * Measures how far timeLeft drops in one clock tick, 30 in an easy round and 48 in a hard one.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HardGameTest extends GameHarness {
    @Test
    public void hardBottleDrainsFasterThanEasy() {
        newGame(false);
        assertEquals(30, drainStep());
        newGame(true);
        assertEquals(48, drainStep());
    }

    static int drainStep() {
        int time = num("timeLeft");
        // Polling every 2 ms catches the first change, so the difference is a single tick's step.
        waitFor("a tick of the clock", () -> num("timeLeft") != time);
        return time - num("timeLeft");
    }
}
