import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MusicTest extends GameHarness {
    @Test
    public void titleEntryTurnsMusicOnAndOff() {
        toTitle();
        assertEquals(false, flag("musicOn"));
        pickMenu(4);
        key(SELECT);
        assertEquals(true, flag("musicOn"));
        key(SELECT);
        assertEquals(false, flag("musicOn"));
    }
}
