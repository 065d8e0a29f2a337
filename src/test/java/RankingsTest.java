/*
 * Adds nine scores straight to the score store and checks that the rankings screen keeps the best
 * eight, highest first, dropping the lowest score, 10.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RankingsTest extends GameHarness {
    @Test
    public void bestEightShowHighestFirst() {
        toTitle();
        for (int score : new int[] {50, 700, 20, 300, 999, 10, 450, 80, 600}) {
            canvas().scoreStore.addEntry("a", score);
        }
        pickMenu(3);
        key(SELECT);
        assertEquals(8, canvas().screen);
        String[] expected = {"999", "700", "600", "450", "300", "80", "50", "20"};
        // Each ranking row holds its score as a string in column 1.
        assertEquals("the lowest is dropped", expected.length, canvas().rankings.length);
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], canvas().rankings[i][1]);
        }
        key(SOFT_RIGHT);
        waitFor("the title", () -> canvas().screen == 1);
    }
}
