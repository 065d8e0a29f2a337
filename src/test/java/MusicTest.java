/*
 * Checks that title entry 4 flips musicOn each time it is selected, starting from off as toTitle
 * leaves it from the music prompt.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MusicTest extends GameHarness {
    @Test
    public void titleEntryTurnsMusicOnAndOff() {
        toTitle();
        assertFalse(flag("musicOn"));
        pickMenu(4);
        key(SELECT);
        assertTrue(flag("musicOn"));
        key(SELECT);
        assertFalse(flag("musicOn"));
    }
}
