import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

	static GameMidlet instance;
	PuzzleCanvas canvas;
	Display display;

	public GameMidlet() {
		// Kept static so exitApp can reach the running MIDlet from anywhere.
		instance = this;
		display = Display.getDisplay(instance);
		canvas = new PuzzleCanvas(display);
		getAppProperty("0");
	}

	// Called by the platform to start the MIDlet
	public void startApp() {
		display.setCurrent(canvas);
	}

	// Called by the platform to pause the MIDlet
	public void pauseApp() {
	}

	// Called to destroy the MIDlet
	public void destroyApp(boolean unconditional) {
	}

	public static void exitApp() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		// Cleared after exit, so a second exitApp call would throw NullPointerException.
		instance = null;
	}
	
}
