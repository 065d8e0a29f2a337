/*
 * Opens the about page from title menu entry 5 and checks that the right soft key returns to the
 * title.
 */
import org.junit.Test;

public class AboutTest extends GameHarness {
    @Test
    public void aboutOpensAndGoesBack() {
        toTitle();
        pickMenu(5);
        key(SELECT);
        waitFor("the about page", () -> canvas().screen == 5);
        key(SOFT_RIGHT);
        waitFor("the title", () -> canvas().screen == 1);
    }
}
