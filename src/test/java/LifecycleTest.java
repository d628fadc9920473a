/*
 * Runs the game through one start, pause, resume and exit in MicroEmulator. It checks that the
 * canvas stays the shown display, that resuming starts no second game thread, and that exiting
 * ends that thread, clears the canvas field and frees the atlas caches.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class LifecycleTest
{
	@Test
	public void startPauseResumeAndExit() throws Exception
	{
		Emulator game = new Emulator();
		Display display = Display.getDisplay(game.midlet);
		Object canvas = game.get("GloftRF06", "canvas");
		Emulator.await(() -> display.getCurrent() != null);
		assertSame(canvas, display.getCurrent());
		Thread thread = Emulator.gameThread();
		assertTrue(thread.isAlive());
		Object atlas = game.atlases()[1];
		assertNotNull(game.get(atlas, "cache0"));

		game.access.pauseApp();
		game.access.startApp();
		assertSame(canvas, game.get("GloftRF06", "canvas"));
		assertSame(canvas, display.getCurrent());
		Thread.sleep(100);
		assertSame(thread, Emulator.gameThread());
		// The count catches a second MIDletThread that gameThread, which returns only its first
		// match, would hide.
		int threads = 0;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("MIDletThread-")) threads++;
		assertEquals(1, threads);

		game.exit(thread);
		// notifyDestroyed hands the emulator back to its launcher.
		assertNotSame(game.midlet, MIDletBridge.getCurrentMIDlet());
		assertNull(game.get("GloftRF06", "canvas"));
		assertFalse(thread.isAlive());
		// GameCanvas.run clears the caches only after its loop sees the canvas field change, so
		// this holds once the thread has ended.
		assertNull(game.get(atlas, "cache0"));
	}
}
