import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It also holds the animation tables that the sprite code reads by
 * unit type: e[type][action] gives the animation for directions 0/1, 2 and 3; frameDurations
 * [type][anim] one duration per frame; frameEvents[type][anim] groups of (time, step, value,
 * duration).
 */
public class Midlet extends MIDlet {
	public static WarGameCanvas canvas;
	private static Midlet midlet;

	public static int[][][] e = {};
	public static int[][][] frameDurations = {};
	public static int[][][] frameEvents = {};

	public void startApp() {
		midlet = this;
		if (canvas == null) {
			// The canvas shows itself and starts the game loop.
			canvas = new WarGameCanvas(this);
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	public static void quit() {
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}
}
