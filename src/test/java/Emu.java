/*
 * Gives tests step-by-step control of the game. The constructor boots the host, waits for Midlet's
 * static canvas, then stops the game's own thread so that only frames, key and hold advance it.
 * Every later access goes by name through reflection on the MIDlet's class loader. field and call
 * search a class and its superclasses, and a String target means the static members of the class
 * so named.
 */
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet under MicroEmulator's headless host, with MicroEmulator's own MIDlet
 * class loader (it serves the game's /res/ files), and reaches the game's classes through that
 * loader. The game loop is stopped once the canvas exists, so a test drives frames itself.
 */
public class Emu {
	public final ClassLoader loader;
	public final Object canvas;
	private Image screen;

	private Emu(String rms) throws Exception {
		// Clears the bridge so the poll below cannot pick up a MIDlet left from an earlier start
		// in the same JVM.
		MIDletBridge.setCurrentMIDlet(null);
		Headless.main(new String[] { "--rms", rms, "--resizableDevice", "208", "208", "Midlet" });
		MIDlet midlet = null;
		Object c = null;
		// Polls up to 200 times at 20 ms, about four seconds, until startApp has stored the
		// canvas.
		for (int i = 0; i < 200 && c == null; i++) {
			Thread.sleep(20);
			midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet != null && midlet.getClass().getName().equals("Midlet")) {
				c = midlet.getClass().getField("canvas").get(null);
			}
		}
		if (c == null) {
			throw new IllegalStateException("the MIDlet did not start");
		}
		// Game classes must come from this loader; the same names loaded elsewhere would be other
		// classes with their own static fields.
		loader = midlet.getClass().getClassLoader();
		canvas = c;
		set(canvas, "running", false);
		((Thread) get(canvas, "thread")).join(2000);
		set(canvas, "running", true);
		screen = Image.createImage(208, 208);
	}

	/** With record stores in memory, new for each start. */
	public static Emu start() throws Exception {
		return new Emu("memory");
	}

	/** With record stores in files under user.home, kept from one start to the next. */
	public static Emu startWithFiles() throws Exception {
		return new Emu("file");
	}

	/** One game frame: the update and the paint that run() does. */
	public Emu frames(int n) {
		for (int i = 0; i < n; i++) {
			call(canvas, "update");
			paint();
		}
		return this;
	}

	public Graphics paint() {
		Graphics g = screen.getGraphics();
		call(canvas, "paint", g);
		return g;
	}

	public Image screen() {
		return screen;
	}

	/** A press and release, as the host sends them. */
	public Emu key(int code) {
		call(canvas, "keyPressed", code);
		call(canvas, "keyReleased", code);
		return this;
	}

	/** Holds a key for n frames. */
	public Emu hold(int code, int n) {
		call(canvas, "keyPressed", code);
		frames(n);
		call(canvas, "keyReleased", code);
		return this;
	}

	public Class<?> type(String name) {
		try {
			return Class.forName(name, true, loader);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private Field field(Object target, String name) {
		for (Class<?> c = target instanceof String ? type((String) target) : target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new IllegalArgumentException(name);
	}

	/** A field of an object, or a static field when target is a class name. */
	public Object get(Object target, String name) {
		try {
			return field(target, name).get(target instanceof String ? null : target);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	public int i(Object target, String name) {
		return ((Number) get(target, name)).intValue();
	}

	/** An element of an array field, such as stats[4]. */
	public int i(Object target, String name, int index) {
		return ((Number) Array.get(get(target, name), index)).intValue();
	}

	public void set(Object target, String name, Object value) {
		try {
			Field f = field(target, name);
			Class<?> t = f.getType();
			// Field.set does not narrow a boxed Integer, so values meant for byte or short fields
			// are converted first.
			if (t == byte.class) value = ((Number) value).byteValue();
			if (t == short.class) value = ((Number) value).shortValue();
			f.set(target instanceof String ? null : target, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Calls a method by name and argument count; target may be a class name for a static one. */
	public Object call(Object target, String name, Object... args) {
		// Matches on name and argument count only, taking the first match found in the most
		// derived class. Arguments arrive boxed, so a byte parameter needs a Byte, which is why
		// callers cast with (byte).
		for (Class<?> c = target instanceof String ? type((String) target) : target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					try {
						return m.invoke(target instanceof String ? null : target, args);
					} catch (java.lang.reflect.InvocationTargetException e) {
						// Unwraps the reflection wrapper so a failure shows the game's own
						// exception as the cause.
						throw new RuntimeException(e.getCause());
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
		throw new IllegalArgumentException(name);
	}
}
