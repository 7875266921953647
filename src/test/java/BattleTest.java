/*
 * Plays the game as a user would, on a fresh emulator per test. newGame or MenuTest.menu starts
 * it, Emu's frames, key and hold advance it, and assertions read canvas and sprite fields by name.
 * Throughout, state[1] and state[2] are a unit's pixel centre, state[5] its action and state[6]
 * its direction, with the action numbers of Midlet's tables. stats[4] and stats[5] are current and
 * full hp.
 */
import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/** A new game on the shipped data: moving, combat, rewards, the story through maps 0-4, the ending. */
public class BattleTest extends Play {
	@Test
	public void newGameLoadsMapZeroWithHeroAndIntro() throws Exception {
		emu = MenuTest.menu();
		emu.key(SELECT);
		// SELECT on menu item 0 only switches to the loading screen, 3; the next update loads map
		// 0 and switches to play, 2.
		assertEquals(3, emu.i(emu.canvas, "screenState"));
		emu.paint();
		emu.frames(1);
		assertEquals(2, emu.i(emu.canvas, "screenState"));
		assertEquals(8, emu.i(emu.canvas, "loadProgress") + 3);
		// The hero starts at the centre of tile (26, 18): 26 * 16 + 8 = 424 and 18 * 16 + 8 = 296.
		assertEquals(424, x(hero()));
		assertEquals(296, y(hero()));
		assertEquals(100, emu.i(hero(), "stats", 4));
		assertEquals(100, emu.i(hero(), "stats", 5));
		emu.frames(1);
		assertEquals(4, phase());
		emu.frames(1);
		assertEquals(5, phase());
		assertEquals(3, emu.i(emu.canvas, "pageCount"));
		// The HP bar is drawn full under the numbers.
		int[] px = new int[1];
		emu.screen().getRGB(px, 0, 1, 20, (Integer) emu.get("WarGameCanvas", "fontHeight") + 1, 1, 1);
		assertEquals(14753053, px[0] & 0xffffff);
		emu.key(SELECT).key(SELECT);
		assertEquals(5, phase());
		emu.key(SELECT).frames(2);
		assertEquals(0, phase());
	}

	@Test
	public void heroWalksAndStopsAtObjectsEnemiesAndEdges() throws Exception {
		newGame();
		Object hero = hero();
		emu.hold(UP, 5);
		assertEquals(2, emu.i(hero, "state", 6));
		assertEquals(296 - 16, y(hero));
		assertEquals(424, emu.i("WarGameCanvas", "cameraX"));
		emu.paint();
		Object map = emu.get("WarGameCanvas", "battleMap");
		// The camera centres the hero but stops at the map's far corner. Hero x 424 - 104 = 320
		// exceeds 480 - 208, so scrollX clamps to 272, and y 280 - 104 = 176 clamps to 112.
		assertEquals(480 - 208, emu.i(map, "scrollX"));
		assertEquals(320 - 208, emu.i(map, "scrollY"));
		emu.frames(1);
		assertEquals(0, emu.i(hero, "state", 5));
		// A tree on tile (20, 12).
		place(hero, 21, 12);
		// Key 52 is MIDP's KEY_NUM4: it turns the hero to direction 0 and walks it from 344 until
		// it stops at 336, the right edge of the tree's tile.
		emu.hold(52, 10);
		assertEquals(0, emu.i(hero, "state", 6));
		assertEquals(336, x(hero));
		// An enemy on tile (9, 3), held still.
		Object enemy = unit("-4");
		place(enemy, 9, 3);
		emu.call(enemy, "setAction", 2);
		place(hero, 11, 3);
		emu.hold(LEFT, 10);
		assertEquals(160, x(hero));
		emu.paint();
		assertEquals(160 - 104, emu.i(map, "scrollX"));
		assertEquals(0, emu.i(map, "scrollY"));
		// The map's left edge.
		place(hero, 0, 6);
		emu.hold(LEFT, 5);
		assertEquals(4, x(hero));
		emu.hold(54, 3);
		assertEquals(1, emu.i(hero, "state", 6));
		assertEquals(16, x(hero));
	}

	/** Enemy -4 held still on tile (9, 3), the hero on its right facing it. */
	Object faceOff() {
		Object enemy = unit("-4");
		place(enemy, 9, 3);
		place(hero(), 10, 3);
		emu.call(enemy, "setAction", 2);
		emu.call(hero(), "setDirection", 0);
		return enemy;
	}

	@Test
	public void heroHitsAndPushesEnemyThatStrikesBack() throws Exception {
		newGame();
		Object hero = hero(), enemy = faceOff();
		emu.hold(53, 2);
		assertEquals(5, emu.i(enemy, "state", 5));
		int hp = emu.i(enemy, "stats", 4);
		assertTrue(hp > 0 && hp < emu.i(enemy, "stats", 5));
		emu.frames(2);
		assertEquals(152 - 6, x(enemy));
		// It turns on the hero, closes in and strikes.
		emu.frames(4);
		emu.call(enemy, "setDirection", 1);
		emu.call(enemy, "setAction", 7);
		for (int i = 0; i < 40 && emu.i(hero, "stats", 4) == 100; i++) {
			emu.frames(1);
		}
		assertTrue(emu.i(hero, "stats", 4) < 100);
		assertEquals(5, emu.i(hero, "state", 5));
	}

	@Test
	public void killGivesExpLevelUpAndPotionThatHeals() throws Exception {
		newGame();
		Object hero = hero(), enemy = faceOff();
		((int[]) emu.get(enemy, "stats"))[4] = 1;
		((int[]) emu.get(hero, "stats"))[8] = 30 - emu.i(enemy, "stats", 8);
		emu.hold(53, 2);
		assertEquals(6, emu.i(enemy, "state", 5));
		assertEquals(2, emu.i(hero, "stats", 2));
		assertEquals(0, emu.i(hero, "stats", 8));
		assertEquals("0升级 2", ((String[]) ((Vector) emu.get("WarGameCanvas", "floatingMessages")).elementAt(0))[0]);
		((int[]) emu.get(hero, "stats"))[4] = 50;
		for (int i = 0; i < 20 && unit("-4") != null; i++) {
			emu.frames(1);
		}
		assertNull(unit("-4"));
		int hp = emu.i(hero, "stats", 4);
		assertTrue(hp >= 55 && hp <= 64);
		Vector messages = (Vector) emu.get("WarGameCanvas", "floatingMessages");
		assertEquals("0加血：" + (hp - 50), ((String[]) messages.lastElement())[0]);
	}

	@Test
	public void exitsLeadThroughMapsToAllyAndBoss() throws Exception {
		newGame();
		place(hero(), 27, 1);
		emu.frames(2);
		// Tile (27, 1) is map 0's exit: two frames later transition mode 2 has begun, and it runs
		// until phase 4 with fadeCounter at 280.
		assertEquals(2, emu.i(emu.canvas, "transitionMode"));
		runUntilPhase(4, 20);
		// Dark, with the next map's title over it.
		assertEquals(280, emu.i(emu.canvas, "fadeCounter"));
		emu.frames(1);
		assertEquals(1, emu.i("WarGameCanvas", "mapId"));
		assertEquals(100, emu.i(emu.canvas, "loadPercent"));
		runUntilPhase(0, 30);
		for (int map = 2; map <= 4; map++) {
			takeExit(14, 0, map);
		}
		Object ally = unit("-4"), boss = unit("-5");
		assertEquals("IdleSprite", ally.getClass().getName());
		assertEquals(2, emu.i(boss, "state", 0));
		// Tile (16, 10) on map 4 starts the ally's talk with speaker 1 and the ally in its talk
		// action. Once every page is shown, the ally is removed and the removal is recorded in
		// stateTable.
		place(hero(), 16, 10);
		emu.frames(2);
		assertEquals(5, phase());
		assertEquals(1, emu.i(emu.canvas, "leftSpeaker"));
		assertEquals(2, emu.i(ally, "state", 5));
		for (int i = emu.i(emu.canvas, "pageCount"); i > 0; i--) {
			emu.key(SELECT);
		}
		emu.frames(1);
		assertNull(unit("-4"));
		assertEquals("0", ((Hashtable) emu.get("WarGameCanvas", "stateTable")).get("040-4"));
		assertEquals(1, emu.i(emu.canvas, "textMode"));
		emu.key(SELECT).frames(2);
		assertEquals(0, phase());
		// The boss speaks, then fights.
		place(hero(), 15, 5);
		emu.frames(2);
		assertEquals(2, emu.i(emu.canvas, "leftSpeaker"));
		assertEquals(3, emu.i(boss, "state", 6));
		for (int i = emu.i(emu.canvas, "pageCount"); i > 0; i--) {
			emu.key(SELECT);
		}
		emu.frames(2);
		assertEquals(0, phase());
		for (int i = 0; i < 60 && emu.i(hero(), "stats", 4) == 100; i++) {
			emu.frames(1);
		}
		assertTrue(emu.i(hero(), "stats", 4) < 100);
	}

	@Test
	public void bossDeathScrollsEndingThenMenuAndNewGame() throws Exception {
		newGame();
		toMapFour();
		Object boss = unit("-5");
		place(hero(), 12, 8);
		((int[]) emu.get(boss, "stats"))[4] = 1;
		// The hero attacks the 1-hp boss directly. Its death leads to the ending text, textMode
		// 14, which scrolls for up to 400 frames before the menu returns with item 0 ready for a
		// new game.
		emu.call(hero(), "attack", boss);
		for (int i = 0; i < 20 && unit("-5") != null; i++) {
			emu.frames(1);
		}
		assertNull(unit("-5"));
		runUntilPhase(5, 40);
		assertEquals(14, emu.i(emu.canvas, "textMode"));
		Vector lines = (Vector) emu.get(emu.canvas, "pageLines");
		assertTrue(lines.size() > 3);
		int frames = 0;
		while (emu.i(emu.canvas, "screenState") == 2 && frames++ < 400) {
			emu.frames(1);
		}
		assertEquals(1, emu.i(emu.canvas, "screenState"));
		assertEquals(0, emu.i(emu.canvas, "menuState"));
		emu.key(SELECT).frames(3);
		assertEquals(0, emu.i("WarGameCanvas", "mapId"));
		assertEquals(424, x(hero()));
		assertEquals(5, phase());
	}
}
