/*
 * Drives the menu screens on a fresh emulator and checks their state numbers. After the logo,
 * menuState 0 to 4 is the carousel item; SELECT opens help's list (5), the about pages (6) or
 * quits, and RIGHT_SOFT steps back one level. assertLines states the line-breaking rule the help
 * and SMS pages share, and the last test checks it against the real texts after rebuilding their
 * line starts.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

import org.microemu.MIDletBridge;

/** The title, the main menu's carousel, help, about and quit, through the real MIDlet. */
public class MenuTest {
	/**
	 * Key codes as the emulated device sends them for the arrows, fire and the two soft keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static Emu menu() throws Exception {
		// Eleven frames carry the game past the logo, screenState 0, to the main menu, screenState
		// 1, with item 0 selected.
		return Emu.start().frames(11);
	}

	@Test
	public void startShowsLogoThenCarouselThatWraps() throws Exception {
		Emu emu = Emu.start();
		assertEquals(0, emu.i(emu.canvas, "screenState"));
		assertNotNull(emu.get(emu.canvas, "logoImage"));
		emu.frames(11);
		assertEquals(1, emu.i(emu.canvas, "screenState"));
		assertNotNull(emu.get(emu.canvas, "backgroundImage"));
		assertEquals(0, emu.i(emu.canvas, "menuState"));
		emu.key(LEFT);
		assertEquals(4, emu.i(emu.canvas, "menuState"));
		emu.key(RIGHT);
		assertEquals(0, emu.i(emu.canvas, "menuState"));
		for (int i = 1; i <= 4; i++) {
			emu.key(RIGHT);
			assertEquals(i, emu.i(emu.canvas, "menuState"));
		}
		emu.key(RIGHT);
		assertEquals(0, emu.i(emu.canvas, "menuState"));
	}

	@Test
	public void helpListOpensScrollsAndGoesBack() throws Exception {
		Emu emu = menu();
		// Item 2 opens the help list. helpPage wraps over three pages, so UP from 0 gives 2, and
		// two DOWNs give 0 then 1.
		emu.key(RIGHT).key(RIGHT).key(SELECT);
		assertEquals(5, emu.i(emu.canvas, "menuState"));
		emu.key(UP);
		assertEquals(2, emu.i(emu.canvas, "helpPage"));
		emu.key(DOWN).key(DOWN);
		assertEquals(1, emu.i(emu.canvas, "helpPage"));
		emu.key(SELECT);
		assertEquals(7, emu.i(emu.canvas, "menuState"));
		emu.hold(DOWN, 100);
		// Help text scrolls 5 px a frame and stops at the first multiple of 5 at or past bottom,
		// which is the text height less the 134 px view. For bottom 203 it stops at 205, and two
		// frames of UP take it back 10.
		int bottom = ((Vector) emu.get("WarGameCanvas", "lineStarts")).size() * emu.i("WarGameCanvas", "fontHeight") - (208 - 74);
		assertTrue(bottom > 0);
		assertEquals((bottom + 4) / 5 * 5, emu.i("WarGameCanvas", "scrollOffset"));
		emu.hold(UP, 2);
		assertEquals((bottom + 4) / 5 * 5 - 10, emu.i("WarGameCanvas", "scrollOffset"));
		emu.hold(RIGHT_SOFT, 1);
		assertEquals(5, emu.i(emu.canvas, "menuState"));
		emu.key(RIGHT_SOFT);
		assertEquals(2, emu.i(emu.canvas, "menuState"));
	}

	@Test
	public void aboutShowsPublisherPageThenStaffAndBack() throws Exception {
		Emu emu = menu();
		emu.key(LEFT).key(LEFT).key(SELECT);
		assertEquals(6, emu.i(emu.canvas, "menuState"));
		assertEquals(3, emu.i("SmsTextPage", "selected"));
		String[] pages = (String[]) emu.get(emu.get("WarGameCanvas", "overlay"), "pages");
		assertTrue(pages[3].startsWith("星海"));
		assertTrue(((Vector) emu.get("SmsTextPage", "lineStarts")).size() > 3);
		emu.paint();
		emu.key(RIGHT);
		// subMenuCursor has two values and wraps either way.
		assertEquals(1, emu.i(emu.canvas, "subMenuCursor"));
		emu.key(RIGHT);
		assertEquals(0, emu.i(emu.canvas, "subMenuCursor"));
		emu.key(LEFT);
		assertEquals(1, emu.i(emu.canvas, "subMenuCursor"));
		emu.paint();
		emu.key(RIGHT_SOFT);
		assertEquals(3, emu.i(emu.canvas, "menuState"));
	}

	@Test
	public void quitEndsTheMidlet() throws Exception {
		Emu emu = menu();
		Object midlet = MIDletBridge.getCurrentMIDlet();
		emu.key(LEFT).key(SELECT);
		// Quitting clears the running flag, and through notifyDestroyed the host drops the
		// MIDlet's context.
		assertFalse((Boolean) emu.get(emu.canvas, "running"));
		assertNull(MIDletBridge.getMIDletContext((javax.microedition.midlet.MIDlet) midlet));
	}

	@Test
	public void newGameReachesLoadingScreen() throws Exception {
		Emu emu = menu();
		emu.key(SELECT);
		assertEquals(3, emu.i(emu.canvas, "screenState"));
		assertTrue((Boolean) emu.get(emu.canvas, "isNewGame"));
		emu.paint();
	}

	/** Each line ends at a '/r' marker or at the first character past the width. */
	static void assertLines(String text, Vector starts, javax.microedition.lcdui.Font font, int width) {
		assertEquals(0, ((Integer) starts.elementAt(0)).intValue());
		assertEquals(text.length(), ((Integer) starts.lastElement()).intValue());
		// Only interior lines are checked, so the last may be short. A line ending in '/r' may
		// overrun the width by one wide character. Any other line is the shortest that is wider
		// than width, so without its last character it fits.
		for (int i = 1; i < starts.size() - 1; i++) {
			int start = (Integer) starts.elementAt(i - 1), end = (Integer) starts.elementAt(i);
			if (text.startsWith("/r", end - 2)) {
				assertTrue(font.stringWidth(text.substring(start, end - 2)) <= width + font.charWidth('宽'));
			} else {
				assertTrue(font.stringWidth(text.substring(start, end)) > width);
				assertTrue(font.stringWidth(text.substring(start, end - 1)) <= width);
			}
		}
	}

	@Test
	public void helpAndSmsPagesBreakAtMarkersAndWidth() throws Exception {
		Emu emu = menu();
		Object font = emu.get("Fonts", "smallFont");
		String[] help = (String[]) emu.get("WarGameCanvas", "helpTexts");
		emu.set(emu.canvas, "helpPage", 1);
		emu.call(emu.canvas, "buildHelpLines");
		Vector starts = (Vector) emu.get("WarGameCanvas", "lineStarts");
		// Help page 1's first line ends just after its first '/r', two characters past the
		// marker's index.
		assertEquals(help[1].indexOf("/r") + 2, ((Integer) starts.elementAt(1)).intValue());
		// Help lines get the 208 px screen less 20; the SMS pages below get 208 less 80.
		assertLines(help[1], starts, (javax.microedition.lcdui.Font) font, 208 - 20);
		emu.set(emu.canvas, "helpPage", 0);
		emu.call(emu.canvas, "buildHelpLines");
		assertLines(help[0], (Vector) emu.get("WarGameCanvas", "lineStarts"), (javax.microedition.lcdui.Font) font, 208 - 20);

		emu.key(LEFT).key(LEFT).key(SELECT);
		Object page = emu.get("WarGameCanvas", "overlay");
		String[] pages = (String[]) emu.get(page, "pages");
		for (int i = 0; i < pages.length; i++) {
			emu.call(page, "select", (byte) i);
			starts = (Vector) emu.get("SmsTextPage", "lineStarts");
			assertEquals(pages[i].indexOf("/r") + 2, ((Integer) starts.elementAt(1)).intValue());
			assertLines(pages[i], starts, (javax.microedition.lcdui.Font) font, 208 - 80);
		}
	}
}
