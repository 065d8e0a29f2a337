/*
 * Walks the three help pages held in frameIndex 0 to 2. It checks that UP stops at the first page
 * and DOWN at the last, then returns to the title.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest extends GameHarness {
    @Test
    public void upAndDownWalkThreePagesAndStopAtTheEnds() {
        toTitle();
        pickMenu(2);
        key(SELECT);
        waitFor("the help pages", () -> canvas().screen == 4);
        key(UP);
        assertEquals(0, num("frameIndex"));
        key(DOWN);
        assertEquals(1, num("frameIndex"));
        key(DOWN, DOWN);
        assertEquals(2, num("frameIndex"));
        key(UP);
        assertEquals(1, num("frameIndex"));
        key(SOFT_RIGHT);
        waitFor("the title", () -> canvas().screen == 1);
    }
}
