/*
 * Covers the in-game pause and payment paths on a fresh emulator per test. Saves go to record 1 of
 * the RMS_ZY2_NS40 store, which savedRecord reads back for byte comparison. The static paid flag
 * on the emulator's SMS connection decides whether a page's send succeeds, and unpaid resets it
 * after each test. Phase 2 is the pause menu and 127 an SMS page, numbered by
 * SmsTextPage.selected.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The pause menu, saving and continuing, the pause help, the interrupt and the SMS pages. */
public class PauseTest extends Play {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

	@After
	public void unpaid() {
		org.microemu.cldc.sms.Connection.paid = false;
	}

	byte[] savedRecord() throws Exception {
		RecordStore store = RecordStore.openRecordStore("RMS_ZY2_NS40", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return record;
	}

	/** Plays behind the trial gate until it opens. */
	void untilTrialEnds() {
		// Parks the hero on tile (0, 19) and runs up to 800 frames until the gate opens as SMS
		// page 0, by which time playTime is at least 800.
		place(hero(), 0, 19);
		for (int i = 0; i < 800 && phase() != 127; i++) {
			emu.frames(1);
		}
		assertEquals(127, phase());
		assertTrue(emu.i("WarGameCanvas", "playTime") >= 800);
		assertEquals(0, emu.i("SmsTextPage", "selected"));
	}

	void leaveForMenu() {
		assertEquals(3, phase());
		emu.frames(9);
		assertEquals(1, emu.i(emu.canvas, "screenState"));
	}

	@Test
	public void pauseMenuWrapsReturnsAndQuits() throws Exception {
		newGame();
		emu.key(LEFT_SOFT);
		assertEquals(2, phase());
		// saveMenuCursor has three items and wraps. UP from 0 gives 2, KEY_NUM8 (56) moves down
		// from 2 to 0, and KEY_NUM2 (50) and DOWN undo each other. Item 0 resumes, 1 saves, and 2
		// quits to the menu.
		emu.key(UP);
		assertEquals(2, emu.i(emu.canvas, "saveMenuCursor"));
		emu.key(56);
		assertEquals(0, emu.i(emu.canvas, "saveMenuCursor"));
		emu.key(50).key(DOWN);
		assertEquals(0, emu.i(emu.canvas, "saveMenuCursor"));
		emu.paint();
		emu.key(SELECT);
		assertEquals(0, phase());
		assertEquals(0, emu.i("WarGameCanvas", "keyCode"));
		emu.key(LEFT_SOFT).key(RIGHT_SOFT);
		assertEquals(0, phase());
		emu.key(LEFT_SOFT).key(UP).key(SELECT);
		assertEquals(1, emu.i(emu.canvas, "screenState"));
	}

	@Test
	public void twoSavesThenSmsPageThatGrantsFiveOnlyWhenPaid() throws Exception {
		newGame();
		// A new game has two save charges, and each save spends one. The saved notice lasts under
		// 12 frames, and two saves in a row write different bytes.
		emu.key(LEFT_SOFT).key(DOWN).key(SELECT);
		assertTrue((Boolean) emu.get(emu.canvas, "saved"));
		assertEquals(1, emu.i("WarGameCanvas", "saveCharges"));
		byte[] first = savedRecord();
		emu.frames(12);
		assertFalse((Boolean) emu.get(emu.canvas, "saved"));
		emu.key(SELECT);
		assertEquals(0, emu.i("WarGameCanvas", "saveCharges"));
		emu.frames(12);
		byte[] second = savedRecord();
		assertFalse(Arrays.equals(first, second));
		// With no charges left, SELECT opens SMS page 1 instead. Unpaid, both soft keys close it
		// without a charge and without touching the record.
		emu.key(SELECT);
		assertTrue((Boolean) emu.get(emu.canvas, "dialogActive"));
		assertEquals(1, emu.i("SmsTextPage", "selected"));
		emu.paint();
		emu.key(LEFT_SOFT);
		assertFalse((Boolean) emu.get(emu.canvas, "dialogActive"));
		emu.key(SELECT).key(RIGHT_SOFT);
		assertFalse((Boolean) emu.get(emu.canvas, "dialogActive"));
		assertArrayEquals(second, savedRecord());
		// Once paid, the page grants five charges without spending any; the next save then takes
		// one and writes a new record.
		org.microemu.cldc.sms.Connection.paid = true;
		emu.key(SELECT).key(LEFT_SOFT);
		assertEquals(5, emu.i("WarGameCanvas", "saveCharges"));
		emu.key(SELECT);
		assertEquals(4, emu.i("WarGameCanvas", "saveCharges"));
		assertFalse(Arrays.equals(second, savedRecord()));
	}

	@Test
	public void continueRestoresMapHeroUnitsFlagsAndRemovals() throws Exception {
		newGame();
		toMapFour();
		place(hero(), 16, 10);
		emu.frames(2);
		for (int i = emu.i(emu.canvas, "pageCount"); i > 0; i--) {
			emu.key(SELECT);
		}
		emu.frames(1).key(SELECT).frames(2);
		emu.hold(LEFT, 4);
		emu.frames(1).key(LEFT_SOFT);
		int[] state = ((int[]) emu.get(hero(), "state")).clone();
		int[] stats = ((int[]) emu.get(hero(), "stats")).clone();
		byte[] flags = ((byte[]) emu.get("WarGameCanvas", "flags")).clone();
		Object boss = unit("-5");
		int bossX = x(boss), bossY = y(boss), bossDir = emu.i(boss, "state", 6);
		// Saves with item 1. The cursor stays on 1, so DOWN then SELECT quits to the menu, where
		// item 1 continues the game.
		emu.key(DOWN).key(SELECT);
		emu.frames(12).key(DOWN).key(SELECT);
		assertEquals(1, emu.i(emu.canvas, "screenState"));
		emu.key(RIGHT).key(SELECT).frames(1);
		assertFalse((Boolean) emu.get(emu.canvas, "isNewGame"));
		assertEquals(2, emu.i(emu.canvas, "screenState"));
		assertEquals(4, emu.i("WarGameCanvas", "mapId"));
		assertArrayEquals(state, (int[]) emu.get(hero(), "state"));
		assertArrayEquals(stats, (int[]) emu.get(hero(), "stats"));
		assertArrayEquals(flags, (byte[]) emu.get("WarGameCanvas", "flags"));
		assertEquals(1, flags[5]);
		// Units come back to the centre of the tile they stood on.
		boss = unit("-5");
		assertEquals((bossX >> 4) * 16 + 8, x(boss));
		assertEquals((bossY >> 4) * 16 + 8, y(boss));
		assertEquals(bossDir, emu.i(boss, "state", 6));
		assertNull(unit("-4"));
		assertEquals("0", ((Hashtable) emu.get("WarGameCanvas", "stateTable")).get("040-4"));
		assertEquals(1, emu.i("WarGameCanvas", "saveCharges"));
		assertEquals(-1, ((byte[][]) emu.get("MapView", "objectTiles"))[state[2] >> 4][state[1] >> 4]);
		emu.frames(2);
		assertEquals(0, phase());
	}

	@Test
	public void continueWithoutSaveStartsNewGame() throws Exception {
		emu = MenuTest.menu();
		// The in-memory record store is empty on each start, so continue falls back to a new game
		// on map 0.
		emu.key(RIGHT).key(SELECT).frames(1);
		assertTrue((Boolean) emu.get(emu.canvas, "isNewGame"));
		assertEquals(0, emu.i("WarGameCanvas", "mapId"));
		assertEquals(424, x(hero()));
	}

	@Test
	public void pauseHelpOpensPagesAndGoesBack() throws Exception {
		newGame();
		// RIGHT_SOFT opens the options side of the pause menu. Its help scrolls 5 px a frame,
		// reaching 15 after three frames, and RIGHT_SOFT backs out one level at a time.
		emu.key(RIGHT_SOFT);
		assertEquals(2, phase());
		assertTrue((Boolean) emu.get(emu.canvas, "optionOpen"));
		emu.paint();
		emu.key(DOWN).key(SELECT);
		assertEquals(7, emu.i(emu.canvas, "optionState"));
		emu.hold(DOWN, 3);
		assertEquals(15, emu.i("WarGameCanvas", "scrollOffset"));
		emu.key(RIGHT_SOFT);
		assertEquals(5, emu.i(emu.canvas, "optionState"));
		emu.key(RIGHT_SOFT);
		assertEquals(0, phase());
	}

	@Test
	public void hidingTheCanvasOpensPauseMenuAndShowingKeepsGame() throws Exception {
		newGame();
		Object hero = hero();
		int x = x(hero);
		// Called as the host would when the canvas is hidden and shown. Hiding pauses into the
		// pause menu; showing only clears paused, so the menu stays until SELECT resumes the same
		// hero in place.
		emu.call(emu.canvas, "hideNotify");
		assertEquals(2, phase());
		assertTrue((Boolean) emu.get(emu.canvas, "paused"));
		emu.call(emu.canvas, "showNotify");
		assertFalse((Boolean) emu.get(emu.canvas, "paused"));
		emu.frames(3);
		assertEquals(2, phase());
		emu.key(SELECT);
		assertEquals(0, phase());
		assertSame(hero, hero());
		assertEquals(x, x(hero));
	}

	@Test
	public void trialEndUnpaidLeavesForMenu() throws Exception {
		newGame();
		untilTrialEnds();
		emu.key(LEFT_SOFT);
		leaveForMenu();
		assertEquals(0, emu.i("SmsTextPage", "saveData", 1));
	}

	@Test
	public void trialEndPaidIsSavedAndNeverShownAgain() throws Exception {
		// Deletes the emulator's saved suite files so the file-backed record stores start empty.
		File[] suites = new File(System.getProperty("user.home"), ".microemulator").listFiles(f -> f.getName().startsWith("suite-"));
		for (int i = 0; suites != null && i < suites.length; i++) {
			for (File f : suites[i].listFiles()) {
				f.delete();
			}
		}
		emu = Emu.startWithFiles().frames(11);
		emu.key(SELECT).frames(3);
		for (int i = emu.i(emu.canvas, "pageCount"); i > 0; i--) {
			emu.key(SELECT);
		}
		untilTrialEnds();
		// Paying at the gate records 1 in saveData[1] and resumes play. The value survives a
		// restart with file stores, and even at playTime 900 the game stays in the intro's phase 5
		// rather than reopening the gate.
		org.microemu.cldc.sms.Connection.paid = true;
		emu.key(LEFT_SOFT);
		assertEquals(1, emu.i("SmsTextPage", "saveData", 1));
		assertEquals(0, phase());
		org.microemu.cldc.sms.Connection.paid = false;
		emu.frames(20);
		assertEquals(0, phase());
		emu = Emu.startWithFiles().frames(11);
		assertEquals(1, emu.i("SmsTextPage", "saveData", 1));
		emu.key(SELECT).frames(3);
		emu.set("WarGameCanvas", "playTime", 900);
		emu.frames(3);
		assertEquals(5, phase());
	}

	@Test
	public void deathOpensRevivePageThatRevivesOnlyWhenPaid() throws Exception {
		newGame();
		Object enemy = unit("-4");
		for (int round = 0; round < 2; round++) {
			((int[]) emu.get(hero(), "stats"))[4] = 1;
			((int[]) emu.get(hero(), "stats"))[7] = 0;
			emu.call(enemy, "attack", hero());
			assertEquals(6, emu.i(hero(), "state", 5));
			for (int i = 0; i < 20 && phase() != 127; i++) {
				emu.frames(1);
			}
			assertEquals(127, phase());
			assertEquals(2, emu.i("SmsTextPage", "selected"));
			if (round == 0) {
				emu.key(LEFT_SOFT);
				leaveForMenu();
				newGame();
				enemy = unit("-4");
			}
		}
		org.microemu.cldc.sms.Connection.paid = true;
		emu.key(LEFT_SOFT);
		assertEquals(0, phase());
		assertEquals(0, emu.i(hero(), "state", 5));
		assertEquals(emu.i(hero(), "stats", 5), emu.i(hero(), "stats", 4));
	}
}
