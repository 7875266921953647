/*
 * Shared setup for game tests. Each test keeps its own Emu in emu, and the helpers read the hero,
 * units and phase straight from the canvas's static fields. place and takeExit set scenes in tile
 * coordinates: a tile is 16 px and units sit at its centre, so tile t is at t * 16 + 8.
 */
import static org.junit.Assert.*;

import java.util.Hashtable;

/** A new game driven frame by frame, with the moves a test needs to set a scene. */
public abstract class Play {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;

	Emu emu;

	/** 初入江湖, the loading, and the intro dialogue paged through. */
	Emu newGame() throws Exception {
		emu = MenuTest.menu();
		// Three frames take the loading screen into the intro dialogue, whose pages are all closed
		// before two frames return to play.
		emu.key(SELECT).frames(3);
		for (int i = emu.i(emu.canvas, "pageCount"); i > 0; i--) {
			emu.key(SELECT);
		}
		return emu.frames(2);
	}

	Object hero() {
		return emu.get("WarGameCanvas", "hero");
	}

	Object unit(String key) {
		return ((Hashtable) emu.get("WarGameCanvas", "unitTable")).get(key);
	}

	int x(Object unit) {
		return emu.i(unit, "state", 1);
	}

	int y(Object unit) {
		return emu.i(unit, "state", 2);
	}

	int phase() {
		return emu.i("WarGameCanvas", "phase");
	}

	/** Puts a unit on a tile the way the script's A command does. */
	void place(Object unit, int tileX, int tileY) {
		Object map = emu.get("WarGameCanvas", "battleMap");
		// Clears the old tile first, then sets position and target to the new centre and marks
		// that tile, so the map's occupancy follows the unit.
		emu.call(map, "setObjectAtPixel", x(unit), y(unit), (byte) 0);
		emu.call(unit, "setPosition", tileX * 16 + 8, tileY * 16 + 8);
		emu.call(unit, "setTarget", tileX * 16 + 8, tileY * 16 + 8);
		emu.call(emu.canvas, "markUnitTile", unit);
	}

	void runUntilPhase(int phase, int max) {
		for (int i = 0; i < max && phase() != phase; i++) {
			emu.frames(1);
		}
		assertEquals(phase, phase());
	}

	/** Walks into the current map's exit region and waits until the next map has faded in. */
	void takeExit(int tileX, int tileY, int nextMap) {
		place(hero(), tileX, tileY);
		emu.frames(2);
		assertEquals(6, phase());
		assertEquals(nextMap, emu.i(emu.canvas, "effectId"));
		runUntilPhase(4, 20);
		emu.paint();
		emu.frames(1);
		assertEquals(nextMap, emu.i("WarGameCanvas", "mapId"));
		runUntilPhase(0, 30);
		assertEquals(-1, emu.i(emu.canvas, "effectId"));
	}


	/** Through the exits of maps 0-3 to map 4. */
	void toMapFour() {
		takeExit(27, 1, 1);
		assertEquals(14 * 16 + 8, x(hero()));
		assertEquals(12 * 16 + 8, y(hero()));
		for (int map = 2; map <= 4; map++) {
			takeExit(14, 0, map);
		}
	}
}
