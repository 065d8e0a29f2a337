/*
 * Plays an easy round through the harness. It checks that the fresh 6-by-7 board has no ready run
 * but does have a move, and that a swap with no match is undone without points. It then checks
 * that a matching swap adds time, scores, tallies the cleared tiles and leaves no empty cell after
 * the refill.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EasyGameTest extends GameHarness {
    @Test
    public void matchingSwapClearsScoresRefillsAndAddsTime() {
        startRound(false);
        short[][][] g = grid();
        assertEquals(6, g.length);
        assertEquals(7, g[0].length);
        assertFalse("no ready match", hasRun(g));
        assertNotNull("at least one move", findSwap(true));

        // ZERO lifts the start overlay, and the drain below shows the clock is running before any
        // swap is tried.
        key(ZERO);
        waitFor("the bottle to drain", () -> num("timeLeft") < 11400);

        int[] miss = findSwap(false);
        String before = types();
        swap(miss);
        assertEquals("a swap with no match is undone", before, types());
        assertEquals("and drops the pick", 0, num("selectState"));
        assertEquals(0, num("score"));

        int[] hit = findSwap(true);
        field("timeLeft", (short) 6000); // low enough for the full-bottle cap not to hide the add
        int time = num("timeLeft");
        swap(hit);
        waitFor("time added by the clear", () -> num("timeLeft") > time);
        waitFor("the move to end", () -> moveDone() && num("score") > 0);
        // Summing every entry of clearCounts shows that the clear was tallied somewhere.
        byte[] counts = (byte[]) field("clearCounts");
        int cleared = 0;
        for (byte c : counts) {
            cleared += c;
        }
        assertTrue("the clear is counted", cleared > 0);
        assertFalse("no empty cell after the refill", types().contains("-1"));
    }
}
