/*
 * Walks the title menu's seven entries, 0 to 6, and checks that LEFT and RIGHT move by one and
 * wrap at both ends.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleMenuTest extends GameHarness {
    @Test
    public void leftAndRightWalkSevenEntriesAndWrap() {
        toTitle();
        assertEquals(0, num("menuIndex"));
        key(LEFT);
        assertEquals("left wraps from the first entry to the last", 6, num("menuIndex"));
        key(RIGHT);
        assertEquals("right wraps from the last entry to the first", 0, num("menuIndex"));
        for (int i = 1; i <= 6; i++) {
            key(RIGHT);
            assertEquals(i, num("menuIndex"));
        }
        // From entry 6, LEFT steps back by one without wrapping.
        key(LEFT);
        assertEquals(5, num("menuIndex"));
    }
}
