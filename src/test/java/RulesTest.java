/*
 * Checks the board rules on boards laid over the run-free BASE pattern in an easy round. It covers
 * runs across and down with their points, double points for a locked third tile, special and
 * locked tiles that never match or move, cascades paid as a combo, the 500 and 1000 pop-ups, and
 * the refill of a board left without a move.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The board rules that the jobs rest on, each on a board laid out for it in a fresh round. */
public class RulesTest extends GameHarness {
    /** A board with no run: type (column + 2 * row) % 6. */
    static final String[] BASE = {"012345", "234501", "450123", "012345", "234501", "450123", "012345"};

    /** Lays BASE out with changes, each "column row character" as in lay(). */
    static void base(String... changes) {
        String[] rows = BASE.clone();
        for (String change : changes) {
            // Each change is three characters: a column digit, a row digit and a tile character as
            // in lay(), so the column and row must be single digits.
            int c = change.charAt(0) - '0', r = change.charAt(1) - '0';
            rows[r] = rows[r].substring(0, c) + change.charAt(2) + rows[r].substring(c + 1);
        }
        lay(rows);
        assertFalse("the laid board has no run", hasRun(grid()));
    }

    /** Plays the swap and returns the move's subtotal after its first clear. */
    static int firstClearPoints(int[] move) {
        swap(move);
        // refillPending is taken as the point where the first clear has been scored into subtotal,
        // before any cascade adds to it.
        waitFor("the first clear", () -> flag("refillPending"));
        int points = num("subtotal");
        waitFor("the move to end", () -> moveDone() && num("frameIndex") == 0);
        return points;
    }

    @Test
    public void runsAcrossAndDownClearAndScoreTheThirdTileLockedDouble() {
        newGame(false);
        // Row 6 becomes 0 0 2 and (2,5) holds a 0, so swapping (2,5) down gives 0 0 0 across row
        // 6, worth 5.
        base("160", "261");
        assertEquals("a run of three across scores one plain tile", 5, firstClearPoints(new int[] {2, 5, 0, 1}));
        // Column 0 now holds a 3 in row 5 and a locked 3 in row 6, and (1,4) holds a 3. Swapping
        // (0,4) right makes a run down that ends on the locked tile, worth 10, twice the 5 above.
        base("053", "06d");
        assertEquals("a run of three down whose third tile is locked scores double", 10, firstClearPoints(new int[] {0, 4, 1, 0}));
    }

    @Test
    public void specialTilesNeverMatchAndLockedTilesNeverSwap() {
        newGame(false);
        // Row 6 starts 6 6 2 and (2,5) holds a 6, so the swap down would line up three 6s; it is
        // undone and (2,6) keeps its 2.
        base("066", "166", "256");
        swap(new int[] {2, 5, 0, 1});
        assertEquals("three special tiles are no run", 0, num("selectState"));
        assertEquals(2, grid()[2][6][0]);

        // This swap would line up three 0s, but (2,5) is a locked 0, so nothing moves and the pick
        // is dropped.
        base("160", "25a");
        swap(new int[] {2, 5, 0, 1});
        assertEquals("a locked tile does not move", 0, grid()[2][5][0]);
        assertEquals(2, grid()[2][6][0]);
        assertEquals(1, grid()[2][5][4]);
        assertEquals(0, num("selectState"));
    }

    @Test
    public void cascadesArePaidAsAComboWhenTheMoveEnds() {
        newGame(false);
        int bonus = 0;
        for (int move = 0; move < 2; move++) { // the second move pays nothing of the first again
            // Swapping (0,4) right puts a 0 above the 0s at (1,5) and (1,6). Clearing that run
            // drops column 1's 1 into row 6 beside the 1s at (0,6) and (2,6), which forms the
            // second run.
            base("040", "150", "160", "061", "261");
            int before = num("score");
            swap(new int[] {0, 4, 1, 0});
            int[] level = {0};
            waitFor("the move to end", () -> {
                level[0] = Math.max(level[0], num("comboLevel"));
                return moveDone() && num("score") > before;
            });
            assertTrue("the fall made a second run", level[0] >= 2);
            // Each cascade after the first adds 10, so a highest comboLevel of 2 counts 10 here.
            bonus += 10 * (level[0] - 1);
        }
        // clearPoints is taken as the total of points from clears alone, so the score must equal
        // it plus the combo bonuses, with nothing paid twice.
        assertEquals("each clear once, and the first clear's bonus once for each cascade", num("clearPoints") + bonus, num("score"));
    }

    /** A pop-up shows only where a move is left, so (4,1) leaves one beside the run. */
    @Test
    public void scorePopUpsAt500And1000() {
        newGame(false);
        // 495 plus the 5 points of a run of three crosses 500, which raises activeEffects slot 6.
        field("score", (short) 495);
        base("160", "261", "415");
        swap(new int[] {2, 5, 0, 1});
        waitFor("the 500 pop-up", () -> ((boolean[]) field("activeEffects"))[6]);
        waitFor("the move to end", () -> moveDone() && !((boolean[]) field("activeEffects"))[6]);

        // 995 plus 5 crosses 1000, which raises slot 5, and the check below shows slot 6 stays
        // down.
        field("score", (short) 995);
        base("160", "261", "415");
        swap(new int[] {2, 5, 0, 1});
        waitFor("the 1000 pop-up", () -> ((boolean[]) field("activeEffects"))[5]);
        assertFalse("past both marks, only the 1000 pop-up", ((boolean[]) field("activeEffects"))[6]);
    }

    @Test
    public void deadBoardIsRefilledBehindTheCurtain() {
        newGame(false);
        // Every tile is a special 6 except three 0s, which the swap lines up across row 6. After
        // that clear the test expects the curtain, seen through frameIndex and barHeight, and a
        // new board that has a move but no ready run.
        lay("666666", "666666", "666666", "666666", "666666", "660666", "006666");
        swap(new int[] {2, 5, 0, 1});
        waitFor("the curtain", () -> num("frameIndex") > 0);
        waitFor("the curtain to lift", () -> num("frameIndex") == 0 && num("barHeight") == 0 && moveDone());
        assertFalse("the new board has no ready run", hasRun(grid()));
        assertNotNull("and has a move", findSwap(true));
        assertEquals("easy boards hold no special tile", -1, types().indexOf('6'));
    }
}
