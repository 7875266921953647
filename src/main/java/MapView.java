/*
 * Loads one map at a time and draws a scrolling view of it. The constructor reads the per-map size
 * header from /res/mapdata.map and works out how many 16-pixel cells cover the screen. loadMap
 * then reads the map's item tables and its ground and object grids, and registers a unit in
 * WarGameCanvas.unitTable for each marker cell. render clamps the camera, draws the ground, then
 * draws objects, the hero and units cell by cell. The grids are static, and GameData.isBlocked
 * also reads them.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class MapView implements Fonts {
	public static final short[][] layoutTable = { { 24, 232, 0 }, { 568, 584, 3, 776, 184, 1 }, { 136, 24, 2, 472, 24, 2, 216, 616, 3, 488, 616, 3 },
			{ 88, 24, 2, 840, 24, 2, 440, 424, 3 }, { 88, 24, 2 } };

	public static short[] itemIds; // pairs per ground tile value, the first entry being the item id
	/**
	 * The index is the object cell value minus one. List 0 is a flat run of triples (item id, x
	 * offset, y offset) placed around the cell center.
	 */
	public static short[][][] itemLists;

	public static short[] markerTypes;

	public static byte[][] groundTiles; // 基本背景
	/**
	 * A cell holds 0 for empty, a positive value for a static object, -1 for the hero, or -128 for
	 * nothing drawn. Any other negative value is a key into WarGameCanvas.unitTable.
	 */
	public static byte[][] objectTiles; // 物件与角色分布标记

	public static int mapPixelWidth; // in pixels
	public static int mapPixelHeight; // in pixels
	public static int mapCols; // number of map columns
	public static int mapRows; // number of map rows

	public static int viewCols;
	public static int viewRows;

	private static byte mapIndex;

	public int scrollX, scrollY;
	private int tileCol, tileRow;
	private int subX, subY;
	private int endCol, endRow;
	public int drawCols, drawRows;

	public byte[] mapHeader = null;

	public MapView() {
		readHeader();
		// The count rounds up to cover a partial edge cell, so a width of 220 gives 14 columns.
		// drawCols adds one more for the cell exposed while scrolling.
		viewCols = WarGameCanvas.screenWidth / 16;
		viewRows = WarGameCanvas.screenHeight / 16;
		if (WarGameCanvas.screenWidth % 16 != 0) {
			++viewCols;
		}
		if (WarGameCanvas.screenHeight % 16 != 0) {
			++viewRows;
		}
		drawCols = viewCols + 1;
		drawRows = viewRows + 1;
		init();
	}

	/**
	 * Item data must load first, because spawning objects while reading the map indexes markerTypes.
	 * Any failure is swallowed and leaves the previous or partial state in place.
	 */
	public void loadMap(int i, boolean onGame) {
		try {
			mapIndex = (byte) i;
			loadItemData();
			loadMapData(onGame);
		} catch (Exception e) {
		}
	}

	private void loadMapData(boolean onGame) throws Exception {
		InputStream is = "".getClass().getResourceAsStream("/res/mapdata.map");
		// mapHeader holds a (columns, rows) byte pair for each map.
		mapCols = mapHeader[mapIndex << 1];
		mapRows = mapHeader[(mapIndex << 1) + 1];
		mapPixelWidth = mapCols * 16;
		mapPixelHeight = mapRows * 16;
		groundTiles = new byte[mapRows][mapCols];
		objectTiles = new byte[mapRows][mapCols];
		int result = 0;
		// Each earlier map takes columns × rows bytes twice, once for ground and once for objects.
		// A count byte and the header come first, so map 1 after a 20×15 map 0 skips 600 + 1 +
		// header length.
		for (int i = 1; i <= mapIndex; i++) {
			result += (mapHeader[(i - 1) << 1] * mapHeader[((i - 1) << 1) + 1]) << 1;
		}
		is.skip(result + (1 + mapHeader.length));
		for (int i = 0; i < groundTiles.length; i++) {
			for (int j = 0; j < groundTiles[0].length; j++) {
				groundTiles[i][j] = (byte) is.read();
			}
		}
		// The table is replaced before objects are read, so units from the previous map are
		// dropped.
		WarGameCanvas.unitTable = null;
		WarGameCanvas.unitTable = new Hashtable();
		for (int i = 0; i < objectTiles.length; i++) {
			for (int j = 0; j < objectTiles[0].length; j++) {
				objectTiles[i][j] = (byte) is.read();
				// Any value other than -1 from accessFlag overrides the cell value in the file.
				byte b = WarGameCanvas.accessFlag(1, mapIndex, j, i, (byte) 0);
				if (b != -1) {
					objectTiles[i][j] = b;
				}
				// Values from -127 to -4 are spawn markers. They are cleared to 0 when onGame is
				// set or applyUnitFlag returns 1; otherwise they are spawned and stay in the grid as the
				// object's key.
				if (objectTiles[i][j] <= -4 && objectTiles[i][j] > -128) {
					if (onGame || WarGameCanvas.applyUnitFlag(1, mapIndex, objectTiles[i][j]) == 1) {
						objectTiles[i][j] = 0;
					} else {
						spawnObject(objectTiles[i][j], j, i);
					}
				}
			}
		}
		is.close();
		is = null;
	}

	private void loadItemData() throws Exception {
		InputStream is = "".getClass().getResourceAsStream("/res/mapdata.item.bin");
		DataInputStream dis = new DataInputStream(is);
		dis.skip(GameData.fileOffsets[(mapIndex << 1) + 1]);
		// Format: a length-prefixed list of shorts, then counted nested lists of length-prefixed
		// shorts.
		itemIds = new short[dis.readShort()];
		for (int i = 0; i < itemIds.length; i++) {
			itemIds[i] = dis.readShort();
		}
		itemLists = new short[dis.readShort()][][];
		for (int i = 0; i < itemLists.length; i++) {
			itemLists[i] = new short[dis.readShort()][];
			for (int j = 0; j < itemLists[i].length; j++) {
				itemLists[i][j] = new short[dis.readShort()];
				for (int k = 0; k < itemLists[i][j].length; k++) {
					itemLists[i][j][k] = dis.readShort();
				}
			}
		}
		is.close();
		is = null;
		// A mapIndex outside 0..4 keeps whatever markerTypes the previous map set.
		switch (mapIndex) {
		case 0:
			markerTypes = GameData.markerTypes0;
			break;
		case 1:
			markerTypes = GameData.markerTypes1;
			break;
		case 2:
			markerTypes = GameData.markerTypes2;
			break;
		case 3:
			markerTypes = GameData.markerTypes3;
			break;
		case 4:
			markerTypes = GameData.markerTypes4;
			break;
		}
	}

	/**
	 * The file begins with a map count byte and a columns/rows pair for each map. If this fails,
	 * mapHeader stays null, so loadMapData later throws and loadMap swallows it.
	 */
	private void readHeader() {
		InputStream is = "".getClass().getResourceAsStream("/res/mapdata.map");
		try {
			byte count = (byte) is.read();
			mapHeader = new byte[count << 1];
			for (int i = 0; i < count; i++) {
				mapHeader[i << 1] = (byte) is.read();
				mapHeader[(i << 1) + 1] = (byte) is.read();
			}
			is.close();
			is = null;
		} catch (Exception e) {
		}
	}

	/**
	 * nx and ny are the wanted view center in map pixels, clamped to keep the view inside the map.
	 * With centerX 120 on a 640-pixel map, nx 600 becomes 520 and scrollX becomes 400. A scrollX
	 * of 37 gives tileCol 2 and subX 5.
	 */
	public void render(Graphics g, int nx, int ny, boolean onGame) {
		if (ny < WarGameCanvas.centerY)
			ny = WarGameCanvas.centerY;
		else if (ny > (mapPixelHeight - WarGameCanvas.centerY))
			ny = (mapPixelHeight - WarGameCanvas.centerY);
		if (nx < WarGameCanvas.centerX)
			nx = WarGameCanvas.centerX;
		else if (nx > (mapPixelWidth - WarGameCanvas.centerX))
			nx = (mapPixelWidth - WarGameCanvas.centerX);
		if (mapPixelWidth <= WarGameCanvas.centerX)
			nx = (mapPixelWidth >> 1);
		if (mapPixelHeight <= WarGameCanvas.centerY)
			ny = (mapPixelHeight >> 1);
		scrollY = ny - WarGameCanvas.centerY;
		scrollX = nx - WarGameCanvas.centerX;
		tileRow = scrollY >> 4;
		tileCol = scrollX >> 4;
		subY = scrollY % 16;
		subX = scrollX % 16;
		endCol = tileCol + drawCols;
		endRow = tileRow + drawRows;
		// Ground is drawn first so objects and units cover it.
		drawItems(g, onGame);
		drawTiles(g, onGame);
	}

	private void drawTiles(Graphics g, boolean onGame) {
		// Item layouts are relative to the center, so cells are drawn at their center, hence the
		// +8.
		int startX = (-subX) + 8;
		int deltaY = (-subY) + 8;
		int endCol = this.endCol + 1;
		int endRow = this.endRow + 1;
		// Scanning one extra cell on each side still draws objects and units that straddle the
		// view edge.
		for (int row = tileRow - 1; row < endRow; ++row) {
			if (row < 0)
				continue;
			if (row >= mapRows)
				break;
			for (int col = tileCol - 1; col < endCol; ++col) {
				if (col < 0)
					continue;
				if (col >= mapCols)
					break;
				int drawX = ((col - tileCol) << 4) + startX;
				int drawY = ((row - tileRow) << 4) + deltaY;
				if (objectTiles[row][col] > 0) {
					drawObjects(g, drawX, drawY, objectTiles[row][col] - 1);
				} else if (!onGame) {
					if (objectTiles[row][col] == -1) {
						WarGameCanvas.hero.render(g, WarGameCanvas.hero.state[1] - scrollX, WarGameCanvas.hero.state[2] - scrollY);
					} else if (objectTiles[row][col] == -128)
						continue;
					else {
						// The key is the cell byte as a string, which matches the key spawnNpc and
						// spawnSprite store.
						Unit e = (Unit) WarGameCanvas.unitTable.get(String.valueOf(objectTiles[row][col]));
						if (e != null) {
							e.render(g, e.state[1] - scrollX, e.state[2] - scrollY);
						}
					}
				}
			}
		}
	}

	private void drawItems(Graphics g, boolean onGame) {
		drawGround(g, tileRow, endRow, tileCol, endCol);
	}

	/**
	 * Only list 0 of the entry is drawn.
	 */
	private void drawObjects(Graphics g, int x, int y, int index) {
		for (int i = 0, len = itemLists[index][0].length; i < len;) {
			short in = itemLists[index][0][i++];
			short sx = itemLists[index][0][i++];
			short sy = itemLists[index][0][i++];
			GameData.drawImageRotated(g, WarGameCanvas.tileImages[GameData.itemData[in][0]], GameData.itemData[in][1], GameData.itemData[in][2], GameData.itemData[in][3],
					GameData.itemData[in][4], x + sx - (GameData.itemData[in][3] >> 1), y + sy - (GameData.itemData[in][4] >> 1), Graphics.TOP | Graphics.LEFT,
					GameData.itemData[in].length == 6 ? GameData.itemData[in][5] : 0);
		}
	}

	/**
	 * A positive value v reads itemIds[(v - 1) << 1], so v 3 reads itemIds[4], and the source is
	 * always 16×16. Cells with zero or a negative value are filled black.
	 */
	private void drawGround(Graphics g, int startRow, int endRow, int startCol, int endCol) {
		for (int row = startRow; row < endRow; ++row) {
			if (row < 0)
				continue;
			if (row >= mapRows)
				break;
			for (int col = startCol; col < endCol; ++col) {
				if (col < 0)
					continue;
				if (col >= mapCols)
					break;
				int drawX = ((col - tileCol) << 4) - subX;
				int drawY = ((row - tileRow) << 4) - subY;
				if (groundTiles[row][col] > 0) {
					short in = itemIds[((groundTiles[row][col] - 1) << 1)];
					short rotation = 0;
					if (GameData.itemData[in].length == 6)
						rotation = GameData.itemData[in][5];
					GameData.drawImageRotated(g, WarGameCanvas.tileImages[GameData.itemData[in][0]], GameData.itemData[in][1], GameData.itemData[in][2], 16, 16,
							drawX, drawY, 0, rotation);
				} else {
					g.setColor(0);
					g.fillRect(drawX, drawY, 16, 16);
				}
			}
		}
	}

	public void init() {
	}

	// 计算物件坐标并生成物件
	public void spawnObject(byte objectIndex, int col, int row) {
		int px = col * 16 + 8;
		int py = row * 16 + 8;

		// Marker -4 reads entry 0. On map 4, marker -5 yields kind 2, an NPC, and marker -4 yields
		// kind 3, an idle sprite. On maps 0 to 3 every marker yields kind 1.
		byte kind = (byte) (markerTypes[-objectIndex - 4] - 1);

		byte slot = 0;
		// If the marker is not listed in unitIds, slot stays 0.
		if (GameData.unitIds[mapIndex].length > 0) {
			final int half = GameData.unitIds[mapIndex].length >> 1;
			for (int i = 0; i < half; i++) {
				if (GameData.unitIds[mapIndex][i] == -(objectIndex)) {
					slot = GameData.unitIds[mapIndex][i + half];
					break;
				}
			}
		}

		if (kind >= 1 && kind < 3) {
			spawnNpc(kind, objectIndex, px, py, slot);
		} else {
			spawnSprite(kind, objectIndex, px, py, slot);
		}
	}

	public void spawnNpc(byte itemClass, byte objectIndex, int px, int py, int slot) {
		// Kind 1 or 2 becomes row 0 or 1 of the name and stat tables.
		itemClass -= 1;
		// On map 4, class 0 picks entry 2, whose range 9-11 gives health 9 + randomInt(3), that is
		// 9 to 11. The name is the text before the first space.
		String npcName = GameData.itemNames[itemClass][GameData.itemLevels[mapIndex][itemClass]];
		int min = Integer.parseInt(npcName.substring(npcName.indexOf(' ') + 1, npcName.indexOf('-')));
		int max = Integer.parseInt(npcName.substring(npcName.indexOf('-') + 1, npcName.lastIndexOf(' ')));
		int hp = min + GameData.randomInt(max - min + 1);
		String name = npcName.substring(0, npcName.indexOf(" "));

		//敌人初始位置，怪物站立位置
		int[] info = new int[] { itemClass + 1, px, py, px, py, 0, GameData.randomInt(4), 0, slot };

		// 敌人初始属性
		int[] stats = new int[] { objectIndex, itemClass, hp, GameData.itemStats[itemClass][6], 0, 0, 0, 0, 0, 0, GameData.itemStats[itemClass][0],
				GameData.itemStats[itemClass][1], GameData.itemStats[itemClass][2], GameData.itemStats[itemClass][3], GameData.itemStats[itemClass][4],
				GameData.itemStats[itemClass][5], GameData.itemStats[itemClass][7], GameData.itemStats[itemClass][8] };
		EnemySprite e = new EnemySprite();
		e.setState(info);
		e.setStats(stats);
		e.name = name;
		e.savedX = info[1];
		e.savedY = info[2];
		e.applyDifficulty(e.stats[2]);
		// Storing the unit under its cell value and writing that value into objectTiles is what
		// lets drawTiles find and draw it.
		WarGameCanvas.unitTable.put(String.valueOf(objectIndex), e);
		setObjectAtPixel(e.state[1], e.state[2], objectIndex);
	}

	public void spawnSprite(byte index, byte objectIndex, int px, int py, int slot) {
		// An idle sprite keeps its kind in info[0] and only its object key in stats.
		int[] info = new int[] { index, px, py, px, py, 0, 0, 0, slot };
		int[] stats = new int[] { objectIndex, 0, 0, 0 };
		Unit e = new IdleSprite();
		e.setState(info);
		e.setStats(stats);
		WarGameCanvas.unitTable.put(String.valueOf(objectIndex), e);
		setObjectAtPixel(e.state[1], e.state[2], objectIndex);
	}

	/**
	 * Pixels map to 16-pixel cells; coordinates outside the map throw.
	 */
	public void setObjectAtPixel(int x, int y, byte objectIndex) {
		objectTiles[y >> 4][x >> 4] = objectIndex;
	}

	public void setObjectAtTile(int col, int row, byte objectIndex) {
		objectTiles[row][col] = objectIndex;
	}
}
