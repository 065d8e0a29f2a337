/*
 * Chooses title entry 6, exit, and checks that the MIDlet instance is cleared at once and that the
 * emulator comes back to its launcher.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameHarness {
    @Test
    public void exitDestroysTheMidletAndShowsTheLauncher() {
        toTitle();
        pickMenu(6);
        key(SELECT);
        assertNull(GameMidlet.instance);
        waitFor("the launcher", () -> MIDletBridge.getMIDletContext() != null && MIDletBridge.getMIDletContext().isLauncher());
    }
}
