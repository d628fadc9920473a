/*
 * MIDlet entry point. The first start creates the shared GameCanvas, makes it current and runs it
 * on its own thread. Destroying clears the display and drops the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftRF06 extends MIDlet {
	public static long launchCount = 1161981756646125696L;
	static GloftRF06 instance;
	static GameCanvas canvas;

	public GloftRF06() {
		instance = this;
		launchCount++;
	}

	public final void startApp() {
		// A resume after pauseApp finds the canvas still set and skips this, so only one game
		// thread is started.
		if (canvas == null) {
			canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}
	}

	public final void pauseApp() {
		notifyPaused();
	}

	public final void destroyApp(boolean unconditional) {
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
		canvas = null;
	}
}
