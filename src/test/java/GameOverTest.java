/*
 * Ends two easy rounds by emptying the bottle. The first round saves its rigged score of 321 from
 * the results screen and returns to the title. The second chooses play again and checks that a new
 * round starts with no further record saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class GameOverTest extends GameHarness {
    @Test
    public void emptyBottleEndsTheRoundAndResultsSaveOrRestart() {
        newGame(false);
        field("score", (short) 321);
        emptyBottleToResults();
        key(DOWN, SELECT);
        waitFor("the title", () -> canvas().screen == 1);
        String[][] rows = canvas().scoreStore.getRecords();
        assertEquals(1, rows.length);
        assertEquals("321", rows[0][1]);

        newGame(false);
        emptyBottleToResults();
        key(SOFT_LEFT);
        waitFor("a new round", () -> canvas().screen == 2 && flag("startOverlay") && num("timeLeft") == 11400);
        assertFalse(flag("gameOver"));
        assertEquals("play again saves nothing", 1, canvas().scoreStore.getRecords().length);
    }

    static void emptyBottleToResults() {
        field("timeLeft", (short) 0);
        waitFor("game over", () -> flag("gameOver"));
        // A key is pressed only once subFrame reaches 6, when the lose image is held.
        waitFor("the lose image to be held", () -> num("subFrame") >= 6);
        key(SELECT);
        assertEquals("a key opens the results", 7, canvas().screen);
        assertEquals(0, num("optionIndex"));
    }
}
