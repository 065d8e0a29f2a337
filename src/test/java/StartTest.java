/*
 * Checks the start order: the splash as screen -1, then the music prompt, where RIGHT picks off
 * and LEFT picks on, then SELECT with off chosen, which reaches the title at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameHarness {
    @Test
    public void splashThenMusicPromptThenTitle() {
        assertEquals("the splash shows first", -1, canvas().screen);
        waitFor("the music prompt", () -> canvas().screen == 0);
        key(RIGHT);
        assertFalse(flag("musicOn"));
        key(LEFT);
        assertTrue(flag("musicOn"));
        key(RIGHT, SELECT);
        assertEquals(1, canvas().screen);
    }
}
