/*
 * Holds static helpers and shared tables for the game: number formatting, random rolls, image
 * loading, outlined text, fills, point and rectangle tests, and sprite part drawing.
 * loadItemTables fills itemData and itemLayouts from /res/mapdata.item.bin, and it must run before
 * drawFrame or MapView draws anything. To draw a part, a caller looks up its itemData row and
 * passes the source rectangle and rotation code to drawImageRotated. isBlocked reads
 * MapView.objectTiles, so it only works once a map is loaded.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameData implements Fonts {
	public static final long[] imageOffsets = new long[] { 0, 4185, 6357, 6495, 13519, 16500, 18404, 19853 };
	/**
	 * MapView.loadItemData reads the odd-indexed entry at (mapIndex << 1) + 1 and skips that many
	 * bytes to reach a map's tables.
	 */
	public static int[] fileOffsets = { 2322, 6674, 6812, 6824, 6962, 6974, 7112, 7124, 7258, 7270, 7404, 7416 };
	public static int[] textOffsets = { 0x0001, 0x00e6, 0x0001, 0x00e8, 0x0001, 0x00ea, 0x0001, 0x00ec, 0x0004, 0x04d2, };
	/**
	 * MapView.loadItemData picks one of these tables per map. Marker -4 reads entry 0, -5 reads
	 * entry 1, and so on. The entry minus one chooses an NPC (1 or 2) or an idle sprite.
	 */
	public static short[] markerTypes0 = new short[] { 0x2, 0x2, 0x2, 0x2, 0x2, 0x2, 0x2, 0x2 };
	public static short[] markerTypes1 = new short[] { 0x2, 0x2, 0x2, 0x2, 0x2, 0x2, 0x2, 0x2, 0x2, 0x2, 0x2, 0x2, 0x2, 0x2, 0x2, 0x2, 0x2, 0x2, 0x2, 0x2, 0x2,
			0x2, 0x2, 0x2 };
	public static short[] markerTypes2 = new short[] { 0x2, 0x2, 0x2, 0x2, 0x2, 0x2, 0x2, 0x2, 0x2, 0x2, 0x2, 0x2, 0x2, 0x2, 0x2, 0x2, 0x2, 0x2, 0x2, 0x2, 0x2,
			0x2, 0x2 };
	public static short[] markerTypes3 = new short[] { 0x2, 0x2, 0x2, 0x2, 0x2, 0x2, 0x2, 0x2, 0x2, 0x2, 0x2, 0x2, 0x2, 0x2, 0x2, 0x2, 0x2, 0x2, 0x2, 0x2, 0x2 };
	public static short[] markerTypes4 = new short[] { 0x4, 0x3 };

	/**
	 * Rows are NPC classes 0 and 1. spawnNpc copies column 6 into stats[3], columns 0 to 5 into
	 * stats[10..15], and columns 7 and 8 into stats[16] and stats[17].
	 */
	public static short[][] itemStats = { { 0x30, 0x18, 0x30, 0x30, 0xc0, 0xc0, 0x3, 0x100, 0x100 },
			{ 0x34, 0x2C, 0x40, 0x40, 0xc0, 0xc0, 0x5, 0x100, 0x100 }, };

	/**
	 * spawnNpc splits each entry as name, space, min-max health, space, and a final field.
	 */
	public static final String[][] itemNames = { { "近卫 1-3 1", "长枪 5-7 1", "铁骑 9-11 2" }, { "豹骑 25-25 4" }, };
	public static final short[][] itemLevels = { { 0, 0 }, { 1, 0 }, { 2, 0 }, { 2, 0 }, { 2, 0 }, };
	/**
	 * Per map, the first half lists marker numbers and the second half their slots. On map 4,
	 * marker -4 gets slot 1 and marker -5 gets slot 2.
	 */
	public static final byte[][] unitIds = { {}, {}, {}, {}, { 4, 5, 1, 2 }, };
	/**
	 * Each row is one part: [0] is an index into WarGameCanvas.tileImages, [1] and [2] are the
	 * source x and y, [3] and [4] are the width and height, and an optional [5] is a rotation
	 * code.
	 */
	public static short[][] itemData;
	// [item][anime][frame][col]

	public static short[][][][] itemLayouts;

	public static int[] scriptIndex;

	public static final String[] regionNames = { "长坂东", "长坂坡", "长坂南", "虎卫营北", "虎卫营", };

	private static int totalFrames, frameIndex;

	private static int frameCount;

	/**
	 * Only radix 10 or 16 produces digits; any other code pads an empty string. Padding goes on
	 * the left and nothing is truncated, so (255, 16, 4, '0') gives 00ff.
	 */
	public static String formatNumber(int num, int code, int digits, char padChar) {
		String res = "";
		switch (code) {
		case 10:
			res = Integer.toString(num);
			break;
		case 16:
			res = Integer.toHexString(num);
		}
		if (res.length() < digits) {
			for (int i = digits - res.length(); i > 0; i -= 1)
				res = (new StringBuffer()).append(padChar).append(res).toString();

		}
		return res;
	}

	public static boolean rollChance(int i) {
		return rollChanceOf(i, 100);
	}

	/**
	 * i at or below 0 always fails and i at or above 100 always passes. Otherwise a random value
	 * reduced modulo j is compared to i, with equality passing.
	 */
	public static boolean rollChanceOf(int i, int j) {
		if (i <= 0)
			return false;
		if (i >= 100)
			return true;
		if (Math.abs(Unit.random.nextInt()) % j <= i)
			return true;
		else
			return false;
	}

	public static int randomInt(int i) {
		if (i == 0)
			return 0;
		else
			return Math.abs(Unit.random.nextInt()) % i;
	}

	/**
	 * On any failure this prints the stack trace and returns null.
	 */
	public static Image loadImage(String r, boolean onGame) {

		Image im = null;
		try {
			im = Image.createImage((onGame ? "/res/" : "/UIres/") + r + ".png");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return im;
	}

	/**
	 * The text is drawn four times in shadowColor, one pixel left, right, up and down, then once
	 * in forceColor, which gives an outline. The caller's color is restored afterwards.
	 */
	public static void drawOutlinedText(Graphics g, String s, int px, int py, int anchor, int forceColor, int shadowColor) {
		int c = g.getColor();
		if (anchor == (Graphics.HCENTER | Graphics.BASELINE))
			py += WarGameCanvas.textOffset;

		g.setColor(shadowColor);
		g.drawString(s, px - 1, py, anchor);
		g.drawString(s, px + 1, py, anchor);
		g.drawString(s, px, py - 1, anchor);
		g.drawString(s, px, py + 1, anchor);

		g.setColor(forceColor);
		g.drawString(s, px, py, anchor);
		g.setColor(c);
	}

	public static void fillQuad(Graphics g, int x, int y, int width, int height, int rgb) {
		final int[] xPoints = { x, x + width, x + width, x };
		final int[] yPoints = { y, y, y + height, y + height };
		DirectUtils.getDirectGraphics(g).fillPolygon(xPoints, 0, yPoints, 0, 4, rgb);
	}

	/**
	 * width and height act as the opposite corner's coordinates. A point passes when it lies
	 * between them in either order, edges included, so (5, 5, 10, 0, 0, 10) is true.
	 */
	public static boolean inRect(int px, int py, int x, int y, int width, int height) {
		if (x > width) {
			if (px > x || px < width)
				return false;
		} else if (px < x || px > width)
			return false;

		if (y > height) {
			if (py > y || py < height)
				return false;
		} else if (py < y || py > height)
			return false;
		return true;
	}

	/**
	 * Each array is {x, y, width, height}; touching edges count as overlap.
	 */
	public static boolean rectsOverlap(int[] r0, int[] r1) {
		if (r0 == null || r1 == null)
			return false;
		return r0[0] <= (r1[0] + r1[2]) && r1[0] <= (r0[0] + r0[2]) && r0[1] <= (r1[1] + r1[3]) && r1[1] <= (r0[1] + r0[3]);
	}

	/**
	 * Any nonzero object cell blocks. Coordinates outside the map throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static boolean isBlocked(int x, int y) {
		return MapView.objectTiles[y >> 4][x >> 4] != 0;
	}

	public static void loadItemTables() {
		// Every row is length-prefixed shorts, nested under counts. Read errors are swallowed,
		// which leaves the tables partly filled or null.
		final InputStream is = "".getClass().getResourceAsStream("/res/mapdata.item.bin");
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(is);
			itemData = new short[dis.readShort()][];
			for (int w = 0; w < itemData.length; w++) {
				itemData[w] = new short[dis.readShort()];
				for (int r = 0; r < itemData[w].length; r++) {
					itemData[w][r] = dis.readShort();
				}
			}
			itemLayouts = new short[dis.readShort()][][][];
			for (int w = 0; w < itemLayouts.length; w++) {
				itemLayouts[w] = new short[dis.readShort()][][];
				for (int sw = 0; sw < itemLayouts[w].length; sw++) {
					itemLayouts[w][sw] = new short[dis.readShort()][];
					for (int sr = 0; sr < itemLayouts[w][sw].length; sr++) {
						itemLayouts[w][sw][sr] = new short[dis.readShort()];
						for (int sc = 0; sc < itemLayouts[w][sw][sr].length; sc++) {
							itemLayouts[w][sw][sr][sc] = dis.readShort();

						}
					}
				}
			}
			dis.close();
		} catch (Exception e) {

		} finally {
			dis = null;

		}
	}

	/**
	 * Levels 0 and 1 share column 0, and each attr moves three columns, so level 2 with attr 1
	 * reads column 4.
	 */
	public static int getItemAttr(int tableId, int index, int level, int attr) {
		return Midlet.actionAnimations[tableId][index][(level > 0 ? level - 1 : level) + attr * 3];
	}

	/**
	 * time is the animation's counter. The method returns its next value, wrapping to 0 after the
	 * last tick.
	 */
	public static int drawFrame(Graphics g, int tableIndex, int animIndex, int x, int y, int time, boolean flip) {
		// The frame shown is the last one whose start is at or before time. With durations {2, 3},
		// times 0 and 1 show frame 0, times 2 to 4 show frame 1, and time 4 returns 0.
		totalFrames = 0;
		frameIndex = 0;
		frameCount = Midlet.frameDurations[tableIndex][animIndex].length;
		for (int i = 0; i < frameCount; i++) {
			if (time >= totalFrames)
				frameIndex = i;
			totalFrames += Midlet.frameDurations[tableIndex][animIndex][i];
		}
		if (time >= totalFrames - 1)
			time = 0;
		else
			time++;
		// A frame is a flat list of triples: part id, then the x and y offset from (x, y).
		frameCount = itemLayouts[tableIndex][animIndex][frameIndex].length;
		for (int i = 0, len = frameCount; i < len;) {
			final short itemId = itemLayouts[tableIndex][animIndex][frameIndex][i++];
			int dx = itemLayouts[tableIndex][animIndex][frameIndex][i++];
			final short dy = itemLayouts[tableIndex][animIndex][frameIndex][i++];
			if (itemData[itemId][0] != 2) {
				short rot = itemData[itemId].length == 6 ? itemData[itemId][5] : 0;
				// Mirroring negates dx and remaps rotation codes: 0 and 4 swap, 2 and 5 swap, 1
				// becomes 6, and 3 becomes 7.
				if (flip) {
					if (rot == 0) {
						rot = 4;
					} else if (rot == 4) {
						rot = 0;
					}
					if (rot == 2) {
						rot = 5;
					} else if (rot == 5) {
						rot = 2;
					}
					if (rot == 1) {
						rot = 6;
					}
					if (rot == 3) {
						rot = 7;
					}
					dx = -dx;
				}
				drawImageRotated(g, WarGameCanvas.tileImages[itemData[itemId][0]], itemData[itemId][1], itemData[itemId][2], itemData[itemId][3], itemData[itemId][4],
						x + dx - (itemData[itemId][3] >> 1), y + dy - (itemData[itemId][4] >> 1), Graphics.TOP | Graphics.LEFT, rot);
			}
		}
		return time;
	}

	/**
	 * The method clips to the destination and shifts the whole image so the source rectangle lands
	 * there. Codes 1 to 3 rotate by 90, 180 and 270 degrees, 4 and 5 mirror, and 6 and 7 mirror
	 * and rotate. For code 0, region (32, 16) drawn at (100, 50) puts the image at (68, 34).
	 */
	public static void drawImageRotated(Graphics g, Image srcImage, final int srcX, final int srcY, final int srcWidth, final int srcHeight,
			final int destX, final int destY, final int anchor, final int rotation) {
		final DirectGraphics dg = DirectUtils.getDirectGraphics(g);

		switch (rotation) {
		case 0:
			g.setClip(destX, destY, srcWidth, srcHeight);
			g.drawImage(srcImage, destX - srcX, destY - srcY, anchor);
			break;
		case 1:
			g.setClip(destX, destY, srcHeight, srcWidth);
			dg.drawImage(srcImage, destX - srcY, destY - (srcImage.getWidth() - srcX - srcWidth), anchor, DirectGraphics.ROTATE_90);
			break;
		case 2:
			g.setClip(destX, destY, srcWidth, srcHeight);
			dg.drawImage(srcImage, destX - (srcImage.getWidth() - srcX - srcWidth), destY - (srcImage.getHeight() - srcY - srcHeight), anchor,
					DirectGraphics.ROTATE_180);
			break;
		case 3:
			g.setClip(destX, destY, srcHeight, srcWidth);
			dg.drawImage(srcImage, destX - (srcImage.getHeight() - srcY - srcHeight), destY - srcX, anchor, DirectGraphics.ROTATE_270);
			break;
		case 4:
			g.setClip(destX, destY, srcWidth, srcHeight);
			dg.drawImage(srcImage, destX - (srcImage.getWidth() - srcX - srcWidth), destY - srcY, anchor, DirectGraphics.FLIP_HORIZONTAL);
			break;
		case 5:
			g.setClip(destX, destY, srcWidth, srcHeight);
			dg.drawImage(srcImage, destX - srcX, destY - (srcImage.getHeight() - srcY - srcHeight), anchor, DirectGraphics.FLIP_VERTICAL);
			break;
		case 6:
			g.setClip(destX, destY, srcHeight, srcWidth);
			dg.drawImage(srcImage, destX - srcX, destY - srcY, anchor, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90);
			break;
		case 7:
			g.setClip(destX, destY, srcHeight, srcWidth);
			dg.drawImage(srcImage, destX - srcX, destY - srcY, anchor, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270);
			break;
		}
		// Resetting to the full screen discards any clip the caller set.
		g.setClip(0, 0, WarGameCanvas.screenWidth, WarGameCanvas.screenHeight);
	}
}
