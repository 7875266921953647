/*
 * Entry point the host runs. startApp stores the instance for quit and builds the single
 * WarGameCanvas on its first call only, so a later startApp after a pause keeps the running game.
 * quit ends the app through that stored instance. The static tables are shared data indexed first
 * by unit type, and one type's rows must stay in step: every animation number that
 * actionAnimations names needs a row in frameDurations and in frameEvents.
 */
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It also holds the animation tables that the sprite code reads by
 * unit type: actionAnimations[type][action] gives the animation for directions 0/1, 2 and 3;
 * frameDurations[type][anim] one duration per frame; frameEvents[type][anim] groups of (time,
 * step, value, duration).
 */
public class Midlet extends MIDlet {
	/**
	 * Public and static so the test harness can read it through reflection once startApp has run;
	 * nothing here ever clears it.
	 */
	public static WarGameCanvas canvas;
	/**
	 * Set by startApp; quit dereferences it, so quit must not be called before the host has
	 * started the app.
	 */
	private static Midlet midlet;

	// Types: 0 hero, 1 enemy, 2 boss, 3 ally. Actions: 0 stand, 1 walk, 2 talk, 3 unused, 4
	// attack, 5 hurt, 6 die, 7 chase. Fighters' animations: 0-2 stand, 3-5 walk, 6-8 attack, 9
	// hurt, 10 die, 11 talk; the hero's 12 is the potion a dead enemy drops.
	public static int[][][] actionAnimations = {
			{ { 0, 1, 2 }, { 3, 4, 5 }, { 11, 11, 11 }, { 0, 1, 2 }, { 6, 7, 8 }, { 9, 9, 9 }, { 10, 10, 10 }, { 3, 4, 5 } },
			{ { 0, 1, 2 }, { 3, 4, 5 }, { 11, 11, 11 }, { 0, 1, 2 }, { 6, 7, 8 }, { 9, 9, 9 }, { 10, 10, 10 }, { 3, 4, 5 } },
			{ { 0, 1, 2 }, { 3, 4, 5 }, { 11, 11, 11 }, { 0, 1, 2 }, { 6, 7, 8 }, { 9, 9, 9 }, { 10, 10, 10 }, { 3, 4, 5 } },
			{ { 0, 0, 0 } } };
	public static int[][][] frameDurations = {
			{ { 10 }, { 10 }, { 10 }, { 2, 2 }, { 2, 2 }, { 2, 2 }, { 1, 2, 1 }, { 1, 2, 1 }, { 1, 2, 1 }, { 1, 2 }, { 2, 6 }, { 10 }, { 10 } },
			{ { 10 }, { 10 }, { 10 }, { 2, 2 }, { 2, 2 }, { 2, 2 }, { 2, 2, 2 }, { 2, 2, 2 }, { 2, 2, 2 }, { 1, 2 }, { 2, 6 }, { 10 } },
			{ { 10 }, { 10 }, { 10 }, { 2, 2 }, { 2, 2 }, { 2, 2 }, { 2, 2, 2 }, { 2, 2, 2 }, { 2, 2, 2 }, { 1, 2 }, { 2, 6 }, { 10 } },
			{ { 10 } } };
	// The attack frame strikes at its event's time and steps forward; the hurt event's negative
	// step pushes the unit back.
	public static int[][][] frameEvents = {
			{ {}, {}, {}, {}, {}, {}, { 1, 4, 1, 0 }, { 1, 4, 1, 0 }, { 1, 4, 1, 0 }, { 1, -6, -1, 0 }, {}, {}, {} },
			{ {}, {}, {}, {}, {}, {}, { 2, 2, 1, 0 }, { 2, 2, 1, 0 }, { 2, 2, 1, 0 }, { 1, -6, -1, 0 }, {}, {} },
			{ {}, {}, {}, {}, {}, {}, { 2, 3, 1, 0 }, { 2, 3, 1, 0 }, { 2, 3, 1, 0 }, { 1, -6, -1, 0 }, {}, {} },
			{ {} } };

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
