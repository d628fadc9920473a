import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GloftRF06 the way org.microemu.app.Headless does, and reaches the game's classes as
 * MicroEmulator's MIDlet class loader loaded them. A String target names a class, for its statics.
 */
final class Emulator
{
	final MIDlet midlet;
	final MIDletAccess access;

	Emulator()
	{
		Headless.main(new String[] { "GloftRF06" });
		midlet = MIDletBridge.getCurrentMIDlet();
		access = MIDletBridge.getMIDletAccess(midlet);
	}

	Object get(Object target, String name) throws Exception
	{
		// A String target stands for a class, so the field is read as a static.
		return field(target, name).get(target instanceof String ? null : target);
	}

	void set(Object target, String name, Object value) throws Exception
	{
		field(target, name).set(target instanceof String ? null : target, value);
	}

	Object call(Object target, String name, Object... args) throws Exception
	{
		// Methods match by name and argument count only; the first declared match is invoked.
		for (Method m : type(target).getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
			{
				m.setAccessible(true);
				return m.invoke(target instanceof String ? null : target, args);
			}
		throw new NoSuchMethodException(name);
	}

	/** The atlases, once the game thread has loaded them and built their caches. */
	Object[] atlases() throws Exception
	{
		// Polls for up to 250 × 20 ms = 5 s, then returns whatever instances holds, possibly null.
		for (int i = 0; i < 250 && get("SpriteAtlas", "instances") == null; i++) Thread.sleep(20);
		return (Object[]) get("SpriteAtlas", "instances");
	}

	/** Exits as the emulator does, and gives the game thread two seconds to end. */
	void exit(Thread gameThread) throws Exception
	{
		access.destroyApp(true);
		gameThread.join(2000);
	}

	/** Display changes go through MicroEmulator's event queue, so a test waits for them. */
	static void await(BooleanSupplier condition) throws InterruptedException
	{
		// Gives up after 100 × 20 ms = 2 s without failing, so the caller still has to assert.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(20);
	}

	/** MicroEmulator runs each thread that the MIDlet starts as a MIDletThread. */
	static Thread gameThread()
	{
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("MIDletThread-")) return t;
		return null;
	}

	private Class<?> type(Object target) throws Exception
	{
		// The MIDlet's class loader is needed: another loader would give a separate class with its
		// own statics.
		return target instanceof String ? Class.forName((String) target, true, midlet.getClass().getClassLoader()) : target.getClass();
	}

	private Field field(Object target, String name) throws Exception
	{
		Field f = type(target).getDeclaredField(name);
		// Lets tests reach private fields.
		f.setAccessible(true);
		return f;
	}
}
