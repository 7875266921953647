/*
 * Calls the canvas's script, combat and sprite methods directly on a running game and checks their
 * results. condition runs one script line through checkCondition, and exec runs one command buffer
 * through execScript. The units' zones, damage ranges, level thresholds and dialogue pagination
 * are checked with worked numbers, so a change to any of these constants shows up here.
 */
import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/** The rules the battle jobs rest on, checked on a new game's map 0 or map 4. */
public class RulesTest extends Play {

	boolean condition(String script) {
		emu.set("WarGameCanvas", "scriptLines", new String[] { script });
		return (Boolean) emu.call(emu.canvas, "checkCondition", 0);
	}

	void exec(String commands) {
		emu.set(emu.canvas, "scriptBuffer", new StringBuffer(commands));
		emu.call(emu.canvas, "execScript");
	}

	@Test
	public void scriptConditionsTestPlaceFlagsUnitsAndTurns() throws Exception {
		newGame();
		place(hero(), 27, 1);
		assertTrue(condition("C01A001D01@#"));
		assertFalse(condition("C01A021D03@#"));
		byte[] flags = (byte[]) emu.get("WarGameCanvas", "flags");
		flags[3] = 2;
		// E tests a flag: with flags[3] at 2, E032 holds and E031 fails, and with '&' every part
		// must hold.
		assertTrue(condition("E032@#"));
		assertFalse(condition("E031@#"));
		assertFalse(condition("E031&C01A001D01@#"));
		assertFalse(condition("C01A001D01&E031@#"));
		// Without '&' the last condition decides.
		assertTrue(condition("E031C01A001D01@#"));
		// Only map 4 gives script ids: on map 0 unit 01 is never there.
		assertFalse(condition("L001@#"));
		assertTrue(condition("L101@#"));
		int turn = emu.i(emu.canvas, "turnCounter");
		// Gives the turn as two hex digits by setting bit 0x100 and dropping the leading 1, so
		// turn 5 gives 105 and then 05. Since + binds before |, the next check asks for turn 6.
		assertTrue(condition("T" + Integer.toHexString(0x100 | turn).substring(1) + "@#"));
		assertFalse(condition("T" + Integer.toHexString(0x100 | turn + 1).substring(1) + "@#"));
	}

	@Test
	public void scriptCommandsMoveTurnSelectWaitAndRemove() throws Exception {
		newGame();
		Object hero = hero();
		// One call runs the whole '&' chain. The hero moves to tile (5, 3), its old tile (26, 18)
		// is cleared and the new one marked -1, it faces direction 2, and P05 leaves delay at 5.
		exec("A0005033&C0002&FFF&Y00&P05#");
		assertEquals(5 * 16 + 8, x(hero));
		assertEquals(3 * 16 + 8, y(hero));
		assertEquals(-1, ((byte[][]) emu.get("MapView", "objectTiles"))[3][5]);
		assertEquals(0, ((byte[][]) emu.get("MapView", "objectTiles"))[18][26]);
		assertEquals(2, emu.i(hero, "state", 6));
		assertNull(emu.get(emu.canvas, "selectedUnit"));
		assertEquals(5, emu.i(emu.canvas, "delay"));
		// Commands not joined by '&' wait for the next call; F turns the camera back on.
		exec("C000FF00#");
		assertEquals(3, emu.i(hero, "state", 6));
		assertNull(emu.get(emu.canvas, "selectedUnit"));
		emu.call(emu.canvas, "execScript");
		assertSame(hero, emu.get(emu.canvas, "selectedUnit"));
		exec("C1001&C2000&X104#");
		// This chain sets the hero's action to 1, stats[3] to 3 and effectId to 4; delay goes back
		// to 0 before the walk to map 4.
		assertEquals(1, emu.i(hero, "state", 5));
		assertEquals(3, emu.i(hero, "stats", 3));
		assertEquals(4, emu.i(emu.canvas, "effectId"));
		emu.set(emu.canvas, "delay", 0);
		// On map 4 unit 01 is the ally: A moves it, L removes it and records the removal.
		toMapFour();
		Object ally = unit("-4");
		exec("A0102020&L01#");
		assertEquals(2 * 16 + 8, x(ally));
		assertNull(unit("-4"));
		assertEquals(0, ((byte[][]) emu.get("MapView", "objectTiles"))[2][2]);
		assertEquals(1, emu.call("WarGameCanvas", "applyUnitFlag", 1, 4, -4));
	}

	@Test
	public void mapLoadingTurnsMarkersIntoUnitsAndObjectsBlock() throws Exception {
		newGame();
		Hashtable units = (Hashtable) emu.get("WarGameCanvas", "unitTable");
		// Map 0 spawns four enemies of type 1 from markers -4 to -7, and each marker stays in
		// objectTiles at its unit's tile.
		assertEquals(4, units.size());
		for (int marker = -4; marker >= -7; marker--) {
			Object enemy = units.get(String.valueOf(marker));
			assertEquals("EnemySprite", enemy.getClass().getName());
			assertEquals(1, emu.i(enemy, "state", 0));
			assertEquals(marker, ((byte[][]) emu.get("MapView", "objectTiles"))[y(enemy) >> 4][x(enemy) >> 4]);
		}
		assertEquals(16 * 16 + 8, x(units.get("-5")));
		// isBlocked takes pixels: (320, 176) is on tile (20, 11), which blocks, and tile (19, 11)
		// does not.
		assertTrue((Boolean) emu.call("GameData", "isBlocked", 20 * 16, 11 * 16));
		assertFalse((Boolean) emu.call("GameData", "isBlocked", 19 * 16, 11 * 16));
		assertEquals(30 * 16, emu.i("MapView", "mapPixelWidth"));
		// A removed unit is not spawned again when its map loads.
		emu.call("WarGameCanvas", "applyUnitFlag", 0, 0, -5);
		emu.call(emu.get("WarGameCanvas", "battleMap"), "loadMap", 0, false);
		units = (Hashtable) emu.get("WarGameCanvas", "unitTable");
		assertEquals(3, units.size());
		assertNull(units.get("-5"));
		assertEquals(0, ((byte[][]) emu.get("MapView", "objectTiles"))[8][16]);
	}

	@Test
	public void damageSplitsIntoArmoredAndPiercingParts() throws Exception {
		newGame();
		Object hero = hero(), enemy = unit("-4");
		int[] stats = (int[]) emu.get(enemy, "stats");
		((int[]) emu.get(hero, "stats"))[6] = 100;
		for (int i = 0; i < 40; i++) {
			stats[4] = 1000;
			stats[7] = 20;
			emu.call(hero, "attack", enemy);
			// Against armour 20 a 1000-hp target loses 69 to 88, or 160 to 197 on a critical hit.
			// Against armour 1000 it loses only 22 to 27, or 45 to 54. Forty rounds, with hp and
			// armour reset each time, cover both outcomes.
			int damage = 1000 - stats[4];
			assertTrue(damage + "", damage >= 69 && damage <= 88 || damage >= 160 && damage <= 197);
			stats[4] = 1000;
			stats[7] = 1000;
			emu.call(hero, "attack", enemy);
			damage = 1000 - stats[4];
			assertTrue(damage + "", damage >= 22 && damage <= 27 || damage >= 45 && damage <= 54);
		}
		// The enemy's blow carries no critical hit, and hp stops at 0.
		((int[]) emu.get(enemy, "stats"))[6] = 100;
		((int[]) emu.get(hero, "stats"))[7] = 0;
		for (int i = 0; i < 20; i++) {
			((int[]) emu.get(hero, "stats"))[4] = 200;
			emu.call(enemy, "attack", hero);
			assertTrue(emu.i(hero, "stats", 4) >= 200 - 109);
		}
		((int[]) emu.get(hero, "stats"))[4] = 5;
		emu.call(enemy, "attack", hero);
		// A blow on 5 hp leaves hp at 0, not below, and the hero's action becomes 6.
		assertEquals(0, emu.i(hero, "stats", 4));
		assertEquals(6, emu.i(hero, "state", 5));
	}

	@Test
	public void levelUpCarriesLeftoverExpOverSeveralLevels() throws Exception {
		newGame();
		Object hero = hero();
		((int[]) emu.get(hero, "stats"))[8] = 29;
		// 29 exp is short of level 1's 30, so levelUp returns -1.
		assertEquals(-1, emu.call(hero, "levelUp"));
		((int[]) emu.get(hero, "stats"))[8] = 100;
		// 100 - 30 - 31 - 35 leaves 4 towards level 5's 42.
		assertEquals(4, emu.call(hero, "levelUp"));
		assertEquals(4, emu.i(hero, "stats", 2));
		assertEquals(4, emu.i(hero, "stats", 8));
		assertEquals(42, emu.i(hero, "stats", 9));
		assertEquals(emu.i(hero, "stats", 5), emu.i(hero, "stats", 4));
	}

	@Test
	public void enemiesSeeChaseAndReachByTheirZones() throws Exception {
		newGame();
		Object hero = hero(), enemy = unit("-4");
		place(enemy, 9, 3);
		emu.set(enemy, "savedX", 152);
		emu.set(enemy, "savedY", 56);
		emu.call(enemy, "setDirection", 1);
		// Sight is 192 x 192 around the enemy, attack reach 24 deep and 48 wide in front.
		place(hero, 15, 3);
		assertTrue((Boolean) emu.call(enemy, "overlapsPlayer"));
		assertFalse((Boolean) emu.call(enemy, "inAttackRange"));
		place(hero, 16, 3);
		assertFalse((Boolean) emu.call(enemy, "overlapsPlayer"));
		place(hero, 10, 3);
		assertTrue((Boolean) emu.call(enemy, "inAttackRange"));
		emu.call(enemy, "setDirection", 0);
		assertFalse((Boolean) emu.call(enemy, "inAttackRange"));
		// Home zone 48 x 48, chase zone 256 x 256, both around the home point.
		emu.call(enemy, "setPosition", 152 + 24, 56);
		assertTrue((Boolean) emu.call(enemy, "inHomeZone"));
		emu.call(enemy, "setPosition", 152 + 25, 56);
		assertFalse((Boolean) emu.call(enemy, "inHomeZone"));
		assertTrue((Boolean) emu.call(enemy, "inChaseZone"));
		emu.call(enemy, "setPosition", 152 + 129, 56);
		assertFalse((Boolean) emu.call(enemy, "inChaseZone"));
		// Outside its chase zone it turns back and takes its place as the new home.
		emu.call(enemy, "setAction", 7);
		emu.call(enemy, "act", 0);
		assertEquals(152 + 129, emu.i(enemy, "savedX"));
		assertEquals(1, emu.i(enemy, "state", 6));
		// Standing, it starts the chase once the hero is in sight.
		place(enemy, 9, 3);
		emu.set(enemy, "savedX", 152);
		emu.call(enemy, "setAction", 0);
		place(hero, 12, 3);
		emu.call(enemy, "act", 0);
		assertEquals(7, emu.i(enemy, "state", 5));
	}

	@Test
	public void dialogueBreaksPagesAtStarAndSwitchesSpeakerAtHash() throws Exception {
		newGame();
		emu.set(emu.canvas, "pageLines", new Vector());
		emu.set(emu.canvas, "pageFlags", new Vector());
		emu.call(emu.canvas, "paginateText", "一二*三四#五六*七八", 204);
		Vector pages = (Vector) emu.get(emu.canvas, "pageLines");
		assertEquals(4, pages.size());
		String[][] expected = { { "一二", null }, { "三四", null }, { "五六", null }, { "七八", null } };
		for (int i = 0; i < 4; i++) {
			assertArrayEquals(expected[i], (String[]) pages.elementAt(i));
		}
		// '*' starts a page; '#' starts one and flips the speaker flag, so the last two pages
		// carry 1.
		assertEquals("[0, 0, 1, 1]", emu.get(emu.canvas, "pageFlags").toString());
		// A long text fills two lines a page, each within the width.
		String text = "甲乙丙丁戊己庚辛壬癸子丑寅卯辰巳午未申酉戌亥";
		emu.call(emu.canvas, "paginateText", text, 60);
		pages = (Vector) emu.get(emu.canvas, "pageLines");
		StringBuffer all = new StringBuffer();
		javax.microedition.lcdui.Font font = (javax.microedition.lcdui.Font) emu.get("Fonts", "smallFont");
		for (int i = 0; i < pages.size(); i++) {
			String[] page = (String[]) pages.elementAt(i);
			for (int j = 0; j < 2; j++) {
				if (page[j] != null) {
					assertTrue(font.stringWidth(page[j]) < 60);
					all.append(page[j]);
				}
			}
			assertTrue(i == pages.size() - 1 || page[1] != null);
		}
		assertEquals(text, all.toString());
		assertEquals(pages.size(), emu.i(emu.canvas, "pageCount"));
	}
}
