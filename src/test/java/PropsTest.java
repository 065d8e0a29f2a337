/*
 * Uses both props on a rigged board: STAR opens the prop choice and POUND applies the chosen prop.
 * The key opens every lock and is spent, then the broom marks the three tiles of type 0 and is
 * spent. With both props gone, STAR no longer opens the choice.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PropsTest extends GameHarness {
    @Test
    public void keyOpensLocksBroomClearsATypeAndBothAreSpent() {
        newGame(false);
        byte[] props = (byte[]) field("propCounts");
        // The board is special 6s apart from two locked 0s at (1,1) and (2,5) and a plain 0 at
        // (4,3), so once the locks open the broom has exactly three type-0 targets.
        lay("666666", "6a6666", "666666", "666606", "666666", "66a666", "666666");

        key(STAR);
        assertTrue(flag("propSelectMode"));
        assertEquals("the key comes first", 0, num("selectedProp"));
        key(POUND);
        waitFor("every lock open and the key spent", () -> props[0] == 0 && !flag("propSelectMode") && locks() == 0);

        key(STAR);
        assertEquals("the broom is the prop left", 1, num("selectedProp"));
        key(POUND);
        waitFor("the broom spent on the three tiles of type 0", () -> props[1] == 0 && marked() == 3);
        waitFor("the swept board refilled", () -> moveDone() && num("frameIndex") == 0 && marked() == 0);

        key(STAR);
        assertFalse("no prop left, no prop choice", flag("propSelectMode"));
    }

    static int locks() {
        int n = 0;
        for (short[][] column : grid()) {
            for (short[] cell : column) {
                n += cell[4];
            }
        }
        return n;
    }

    /** Marked cells, or -1 where a marked cell is not of type 0. */
    static int marked() {
        // Index 1 above zero marks a cell, and a marked cell of another type returns -1 at once,
        // so a count of 3 means that only type-0 tiles were marked.
        int n = 0;
        for (short[][] column : grid()) {
            for (short[] cell : column) {
                if (cell[1] > 0 && cell[0] != 0) {
                    return -1;
                }
                n += cell[1] > 0 ? 1 : 0;
            }
        }
        return n;
    }
}
