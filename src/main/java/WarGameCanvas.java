/*
 * Runs a full-screen game on a 208×208 canvas with its own thread, whose loop calls update and
 * then repaints about every 100 ms. Both update and paint dispatch on screenState (0 logo, 1 main
 * menu, 2 game, 3 loading) and, inside the game, on the static phase (0 battle, 2 save menu, 3
 * exit message, 4 and 5 text, 6 fade effect, 127 overlay). Key presses arrive on the platform's
 * event callback and are routed the same way, and inputLocked makes the loop skip its frame while
 * a handler runs. Battle play is driven by per-map scripts, where the condition before '@' is
 * checked each battle frame and the commands after it then run over later frames. They move units,
 * show dialogue, change maps or fade the screen. Progress lives in static fields, the flag bytes
 * and stateTable, which saveGame writes to one record-store record and loadGame reads back in the
 * same order.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * One instance is the displayed screen, the receiver of key events and the Runnable of the game
 * thread; smallFont and largeFont, used for all text here, are not declared in this class.
 */
public class WarGameCanvas extends FullCanvas implements Runnable, Fonts {
   /**
    * Screen metrics are static and set once by initMetrics from a fixed 208×208 size and
    * smallFont; layout in every draw method derives from them.
    */
   public static int screenWidth;
   public static int screenHeight;
   public static int centerX;
   public static int centerY;
   public static int fontHeight;
   public static int charWidth;
   public static int baseline;
   /**
    * Added to a vertical centre when drawing with a BASELINE anchor so a line sits centred on that
    * point; a baseline of 10 with a font height of 12 gives 4.
    */
   public static int textOffset;
   /**
    * Receives the text of an exception thrown by update or paint, prefixed "run:" or "paint:",
    * while the loop keeps running.
    */
   public String errorMessage = "";
   public boolean paused = false;
   private Thread thread;
   private boolean running = true;
   /**
    * Holds the absolute code of the key currently down and is cleared on release; update methods
    * poll it every frame, so a held key keeps acting, for example scrolling help text 5 px per
    * frame.
    */
   public static int keyCode = 0;
   /**
    * True for the duration of keyPressed, so the game thread skips update and repaint during that
    * time instead of working on half-changed state.
    */
   private boolean inputLocked = false;
   /**
    * Persistent string-to-string table that saveGame writes and loadGame replaces whole. Unit
    * entries use a 5-character key from applyUnitFlag and tile entries a 6-character key from
    * accessFlag, so both kinds can share it.
    */
   public static Hashtable stateTable = new Hashtable();
   public static Hero hero;
   /**
    * Units of the current map, keyed by String.valueOf of their key stats[0]; getUnit reads it,
    * and removing a unit deletes its entry and clears its occupancy mark.
    */
   public static Hashtable unitTable;
   /**
    * 0 logo, 1 main menu, 2 game, 3 loading; paint and update both switch on it.
    */
   private int screenState;
   /**
    * Values 0 to 4 select the main menu entry shown between the arrows; 5 is the help topic list,
    * 6 the about pages and 7 a scrolling help page.
    */
   private int menuState;
   /**
    * Game sub-state while screenState is 2; openOverlay copies it into prevPhase before switching
    * to 127.
    */
   public static int phase;
   public static int prevPhase;
   /**
    * Frame counter that each state's entry method resets; the title, battle and exit states
    * compare it to decide when to act.
    */
   private int timer;
   public static MapView battleMap;
   public static byte mapId;
   public static byte prevMapId;
   /**
    * Counts every game frame in any phase and is saved with the game; after 800 counts drawGame
    * can open the overlay.
    */
   private static int playTime;
   public Unit selectedUnit;
   public static int cameraX;
   public static int cameraY;
   private Image logoImage;
   private int helpPage;
   /**
    * Help scrolling state: lineStarts holds the character offset of each line plus a final end
    * offset, scrollOffset is the pixel scroll, and firstVisibleLine is scrollOffset divided by
    * fontHeight.
    */
   public static int firstVisibleLine;
   public static int scrollOffset;
   public static Vector lineStarts;
   private Image backgroundImage;
   /**
    * Entries line up with helpTexts, and helpPage indexes both.
    */
   private static final String[] menuItems = new String[]{"1. 游戏简介", "2. 玩法介绍", "3. 关于战斗"};
   /**
    * Inside a help text the two characters "/r" force a line break; buildHelpLines splits on them
    * and drawScrollText cuts them off when drawing.
    */
   private static final String[] helpTexts = new String[]{"　　东汉建安十三年秋，曹操率五十万大军南征，刘备自新野沿沮水南下江陵，在当阳长坂坡一带为曹军包围。刘备在混战中脱逃，其妻小陷入曹军重围。刘备部将赵云七次杀进重围，救出幼主。从此，赵子龙单骑救主的故事成为千古美谈。而本款游戏则用华丽写实的画面，超爽快的动作角色扮演游戏模式，体现赵云冲锋陷阵、血染征袍的军旅生涯。", "　主菜单操作/r方向键：移动选项/r左软键：确定/r右软键：返回/r　　游戏操作/r2,4,6,8键及方向键：四方向移动/r5键及中间键：攻击和对话/r左软键：游戏菜单/r右软键：游戏帮助/r　　为救幼主赵云孤身来战，通过玩家控制经由长坂东、长坂坡、长坂南、虎卫营北前往虎卫营救出幼主并杀死张颌即可取得最终的胜利。", "　　本游戏采用即时制战斗系统，画面的左上方有表示赵云的生命值。被杀死的每个敌人都会掉一个药瓶，碰到药瓶最低可获得5点血。"};
   private static final String[] creditLines = new String[]{"星海-中国地区发行商", "网址：", "www.publisher.example", "客服电话：", "000-00000000-000", "客服邮箱：", "support@publisher.example"};
   private static final String[] staffNames = new String[]{"制作人员", "", "策划：张三", "美术：张三", "程序：王五", "测试：赵六", "（排名不分先后）"};
   /**
    * Entry indices match menuState 0 to 4, which the confirm key handles as new game, load, help
    * list, about pages and quit.
    */
   private static final String[] mainMenuItems = new String[]{"初入江湖", "再征沙场", "帮  助", "关  于", "卸甲归田"};
   /**
    * Selects the about page: 0 is the overlay's text page, 1 the staff list; left and right keys
    * wrap between them.
    */
   private int subMenuCursor = 0;
   /**
    * Cycles 0 to 5 on each main menu paint and pushes the two arrows that many pixels outward.
    */
   public int arrowPhase;
   private static final String[] arrowLabels = new String[]{"<", ">"};
   /**
    * Chooses the new-game or load path in prepareGame and the divisor of the loading bar.
    */
   private boolean isNewGame;
   /**
    * Image groups read from one resource, where image i spans GameData.imageOffsets[i] to [i+1];
    * an entry is null while its group is not loaded.
    */
   public static Image[] tileImages;
   private int loadProgress;
   /**
    * loadedTiles counts images loaded or freed and is what saveGame stores; loadGame puts that
    * stored count into totalTiles, which then divides the loading bar.
    */
   private static short loadedTiles;
   private static short totalTiles;
   /**
    * Loading bar geometry: a full-width strip 10 px tall along the bottom edge.
    */
   private static int barX;
   private static int barY;
   private static int barWidth;
   private static int barHeight;
   public int selectedIndex;
   /**
    * Highlighted row of the save menu, 0 to 2, wrapping at both ends.
    */
   public int saveMenuCursor;
   /**
    * When optionOpen is true the save phase shows help pages instead of the save menu, and
    * optionState takes the same values 5 and 7 that menuState uses for them.
    */
   private boolean optionOpen;
   private int optionState;
   /**
    * Rows 0 to 2 are resume, save and exit to menu, in the order handleSaveMenuKey acts on them;
    * entry 3 is the confirmation shown after a save.
    */
   public static final String[] saveMenuItems = new String[]{"返回", "保存", "退出", "保存成功！"};
   public boolean saved;
   /**
    * Counts paints of the save confirmation; drawSaveMenu clears saved once it passes 10.
    */
   public int savedTimer;
   /**
    * True while the overlay page opened after the save charges run out is shown inside the save
    * menu; keys go to the overlay until 6 or 7 closes it.
    */
   public boolean dialogActive;
   /**
    * Frames to wait before execScript runs the next command, set by a 'P' command and counted down
    * by updateText.
    */
   private int delay = 0;
   /**
    * While true, updateText neither counts down delay nor runs script commands.
    */
   private boolean actionPending = false;
   /**
    * True while an 'R' command loads another map; drawBattle then skips the map and draws the load
    * bar over the fade.
    */
   private boolean transitioning;
   /**
    * UTF strings of the current map, indexed by the text number of a 'D' command.
    */
   public String[] mapTexts;
   public String currentText;
   /**
    * Set by a 'D' command: textMode chooses the layout (0 paged dialogue, 1 centred single line,
    * 14 scrolling lines), the speakers are script unit ids with 0 meaning none, and textIndex
    * picks the string from mapTexts.
    */
   private byte textMode = 0;
   private byte leftSpeaker = 0;
   private byte rightSpeaker = 0;
   private byte textIndex = 0;
   /**
    * In mode 0 each pageLines entry is a String[2] page and pageFlags holds "0" or "1" for the
    * speaker side of that page; in mode 14 pageLines holds one string per line.
    */
   public byte pageCount;
   public byte pageIndex = 0;
   public Vector pageLines;
   public Vector pageFlags;
   private static int textWidth;
   private static int textHeight;
   /**
    * Top y of the first scrolling line in mode 14; it starts at the screen bottom and falls by 2
    * px each paint.
    */
   private int textY;
   private boolean textDone;
   /**
    * Indices 1 to 4 are x, y, width and height of the dialogue box, which initMetrics places along
    * the bottom, two font lines plus 2 px tall.
    */
   public static int[] textBox = new int[5];
   /**
    * Amount added to fadeCounter per stepFade call; setEffect sets 40 for both fade modes.
    */
   private static int fadeStep = 20;
   public boolean fadeUp;
   public int fadeAlpha;
   public int fadeCounter;
   public int spawnX;
   public int spawnY;
   public int heroDir;
   /**
    * -1 for none, 2 to fade to dark, 3 to continue the fade back out; drawBattle paints the fade
    * only for 2 and 3.
    */
   public byte transitionMode;
   /**
    * Index into GameData.regionNames shown during a fade, set by an 'X' command; -1 shows nothing.
    */
   private int effectId = -1;
   /**
    * Battle frames counted by runScript, reset only for a new game; a 'T' condition compares
    * against it.
    */
   private int turnCounter;
   private static String[] scriptLines;
   /**
    * One completion counter per script, in one array for all maps; computeFlagOffset maps a script
    * of a map to its slot, and an 'E' condition reads a slot.
    */
   private static byte[] flags;
   /**
    * Map id at the moment the running script was started, used to find its flag slot.
    */
   private byte scriptMap;
   private StringBuffer scriptBuffer;
   /**
    * Result of the latest condition test; an '&' in a condition lets checking continue only while
    * it is true, and it is reset when a script finishes.
    */
   private boolean conditionMet;
   /**
    * Script positions in scriptLines: currentScript is running, nextScript is where the next
    * search starts, and first and last bound the round-robin search.
    */
   private static short currentScript;
   private static short nextScript;
   private static short firstScript;
   private static short lastScript;
   /**
    * Each element is a String[2]: a colour digit followed by the text, and the current y as a
    * decimal string; drawFloatingMessages moves and expires them.
    */
   public static Vector floatingMessages = new Vector();
   private int loadPercent;
   /**
    * Filled by loadGame and used once by the load path of prepareGame: hero state, hero stats and
    * one {key, x, y, action, direction} row per saved unit.
    */
   public static int[] heroPosition;
   public static int[] heroStats;
   public static int[][] unitSpawns;
   /**
    * Image group indices as decimal strings, worked out by updateTileSets and used by
    * loadPendingImages and the freeing loop.
    */
   public Vector tilesToLoad = new Vector();
   public Vector tilesToUnload = new Vector();
   /**
    * Image groups each map needs, indexed by map id; the first four maps share one set and map 4
    * uses 5 and 6 instead of 4.
    */
   public static final byte[][] tileGroups = new byte[][]{{0, 1, 3, 4}, {0, 1, 3, 4}, {0, 1, 3, 4}, {0, 1, 3, 4}, {0, 1, 3, 5, 6}};
   /**
    * Shared overlay page, created on first need by the about menu, the save menu or openOverlay.
    */
   public static SmsTextPage overlay;
   public static boolean active = true;
   public int overlayType;
   /**
    * Remaining saves; a new game starts with 2, and the value is saved and loaded with the game.
    */
   public static int saveCharges;
   private static final int[][][] panelRects = new int[][][]{{{640, 576, 448, 608}}};

   /**
    * showTitle sets the logo and state 0 and initMetrics sets the sizes before the thread starts,
    * so the first frame has what it draws; the canvas is made current before its loop begins.
    */
   public WarGameCanvas(Midlet midlet) {
      this.showTitle();
      this.initMetrics();
      SmsTextPage.loadState();
      Display.getDisplay(midlet).setCurrent(this);
      this.thread = new Thread(this);
      this.thread.start();
   }

   /**
    * Fixes the screen at 208×208 instead of asking the canvas, and measures the font with one wide
    * character as the character width.
    */
   private void initMetrics() {
      screenWidth = 208;
      screenHeight = 208;
      centerX = screenWidth >> 1;
      centerY = screenHeight >> 1;
      fontHeight = smallFont.getHeight();
      charWidth = smallFont.stringWidth("宽");
      baseline = smallFont.getBaselinePosition();
      textOffset = baseline - (fontHeight >> 1);
      barX = 0;
      barY = screenHeight - 10;
      barWidth = screenWidth - 2 * barX;
      barHeight = 10;
      textWidth = screenWidth - 20;
      textHeight = screenHeight - 30;
      // With a font height of 12 the box is at x 0, y 208 - 24 - 2 = 182, 206 px wide and 26 px
      // tall.
      textBox = new int[]{0, 0, screenHeight - (fontHeight << 1) - 2, screenWidth - 2, (fontHeight << 1) + 2};
   }

   /**
    * Update and paint errors are caught separately, so a failing frame is recorded and the loop
    * goes on; an interrupted sleep ends the loop.
    */
   public void run() {
      try {
         while(this.running) {
            long frameStart = System.currentTimeMillis();
            if (!this.inputLocked) {
               try {
                  this.update();
               } catch (Exception e) {
                  e.printStackTrace();
                  this.errorMessage = new StringBuffer().append("run:").append(e.toString()).toString();
               }

               try {
                  this.repaint();
                  this.serviceRepaints();
               } catch (Exception e) {
                  e.printStackTrace();
                  this.errorMessage = new StringBuffer().append("paint:").append(e.toString()).toString();
               }
            }

            long elapsed = System.currentTimeMillis() - frameStart;
            // Sleeping for the rest of a 100 ms frame caps the loop near ten frames a second; an
            // update and paint taking 30 ms are followed by a 70 ms sleep.
            if (elapsed < 100L) {
               Thread.sleep(100L - elapsed);
            }
         }
      } catch (InterruptedException e) {
         e.printStackTrace();
      }

   }

   /**
    * Codes are taken as absolute values, so device codes that are negative match the small
    * positive values the handlers test: 1 up, 2 down, 3 left, 4 right, 5 and 6 confirm, 7 back.
    */
   public void keyPressed(int key) {
      this.inputLocked = true;
      keyCode = Math.abs(key);
      switch(this.screenState) {
      case 1:
         this.handleMainMenuKey(keyCode);
         break;
      case 2:
         this.handleGameKey(keyCode);
         break;
      default:
         break;
      }

      this.inputLocked = false;
   }

   /**
    * Clearing the code stops the per-frame polling that makes held keys repeat.
    */
   public void keyReleased(int key) {
      keyCode = 0;
   }

   /**
    * When the canvas is hidden during battle, the game switches to the save menu, so it resumes
    * there instead of running on.
    */
   public void hideNotify() {
      if (2 == this.screenState && 0 == phase) {
         this.paused = true;
         this.enterSaveMenu(false);
      }

   }

   /**
    * On return the map view is asked to init again; the pause flag set in hideNotify is cleared.
    */
   public void showNotify() {
      if (battleMap != null) {
         battleMap.init();
      }

      if (this.paused) {
         this.paused = false;
      }

   }

   /**
    * After quit sets running to false, paint draws nothing.
    */
   public void paint(Graphics graphics) {
      if (this.running) {
         graphics.setFont(smallFont);
         switch(this.screenState) {
         case 0:
            this.drawLogo(graphics);
            break;
         case 1:
            this.drawMainMenu(graphics);
            break;
         case 2:
            this.drawGame(graphics);
            break;
         case 3:
            this.drawLoading(graphics);
            break;
         default:
            break;
         }

      }
   }

   /**
    * Runs once per frame on the game thread before the repaint; state 3 makes the whole load
    * happen inside one call.
    */
   public void update() {
      switch(this.screenState) {
      case 0:
         this.updateTitle();
         break;
      case 1:
         this.updateHelp();
         break;
      case 2:
         this.updateGame();
         break;
      case 3:
         this.prepareGame();
         break;
      default:
         break;
      }

   }

   /**
    * Resets the counters the loading bar uses and loads the logo before the first paint of state
    * 0.
    */
   public void showTitle() {
      this.timer = 0;
      this.loadProgress = 0;
      this.logoImage = GameData.loadImage("miglogo", true);
      this.screenState = 0;
   }

   public void releaseLogo() {
      this.logoImage = null;
      System.gc();
   }

   /**
    * The first call allocates tileImages through updateTileSets; after 10 frames, about one
    * second, the logo is dropped and the main menu opens.
    */
   public void updateTitle() {
      ++this.timer;
      GameData.loadItemTables();
      this.updateTileSets(0);
      this.loadPendingImages(0);
      if (this.timer > 10) {
         this.releaseLogo();
         this.showMainMenu();
      }

   }

   public void drawLogo(Graphics graphics) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.drawImage(this.logoImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
   }

   // Splits the current help page into lines at "/r" markers and at the screen width.
   private void buildHelpLines() {
      scrollOffset = 0;
      lineStarts = new Vector();
      lineStarts.addElement(new Integer(0));
      int lineStart = 0;

      for(int pos = 0; pos < helpTexts[this.helpPage].length(); ++pos) {
         // At a "/r" marker the next line starts after both marker characters, and pos skips the
         // 'r' so it is not measured.
         if (helpTexts[this.helpPage].charAt(pos) == '/' && helpTexts[this.helpPage].charAt(pos + 1) == 'r') {
            lineStarts.addElement(new Integer(pos + 2));
            ++pos;
            lineStart = pos + 1;
         } else if (smallFont.stringWidth(helpTexts[this.helpPage].substring(lineStart, pos)) > screenWidth - 20) {
            lineStarts.addElement(new Integer(pos));
            lineStart = pos;
         }
      }

      // The closing entry lets every line i run from lineStarts[i] to lineStarts[i + 1].
      lineStarts.addElement(new Integer(helpTexts[this.helpPage].length()));
      firstVisibleLine = 0;
   }

   /**
    * Key 2 scrolls down 5 px while the offset is below the text height less the visible area; with
    * 20 lines of 12 px the limit is 240 - 134 = 106, so the offset stops at 110. Key 1 scrolls up
    * while above 0.
    */
   private void scrollHelp(int key) {
      if (key == 2) {
         if (scrollOffset < lineStarts.size() * fontHeight - (screenHeight - 74)) {
            scrollOffset += 5;
         }
      } else if (key == 1) {
         if (scrollOffset > 0) {
            scrollOffset -= 5;
         }
      } else if (key == 7) {
         // Back from a help page sets menuState to the topic list.
         this.menuState = 5;
      }

      // firstVisibleLine is where drawScrollText starts; the remainder of the division is applied
      // there as a sub-line shift.
      firstVisibleLine = scrollOffset / fontHeight;
   }

   /**
    * Draws the lines listed in lineStarts for text, starting at firstVisibleLine, enough rows to
    * fill height plus one.
    */
   public static void drawScrollText(Graphics graphics, String text, int x, int y, int width, int height, int unused) {
      graphics.setColor(16777215);
      int visibleLines = height / fontHeight + 1;
      // Moving the first row up by the part of a line already scrolled makes scrolling move in
      // pixels rather than whole lines.
      int top = y - scrollOffset % fontHeight;

      for(int line = firstVisibleLine; line < firstVisibleLine + visibleLines; ++line) {
         if (line >= 0) {
            // Drawing stops when no following entry exists, that is after the last line.
            if (line + 1 > lineStarts.size() - 1) {
               return;
            }

            int start = (Integer)lineStarts.elementAt(line);
            int end = (Integer)lineStarts.elementAt(line + 1);
            // A '/' inside the line marks a "/r" break, so only the text before it is drawn.
            int slash = text.indexOf('/', start);
            String lineText;
            if (slash > 0 && slash < end) {
               lineText = text.substring(start, slash);
            } else {
               lineText = text.substring(start, end);
            }

            graphics.drawString(lineText, x, top + (line - firstVisibleLine) * (fontHeight + 2), 0);
         }
      }

   }

   /**
    * The background is loaded only when it is not already held, and the menu opens on its first
    * entry.
    */
   public void showMainMenu() {
      this.timer = 0;
      if (this.backgroundImage == null) {
         this.backgroundImage = GameData.loadImage("fenmian", true);
      }

      this.screenState = 1;
      this.menuState = 0;
   }

   public void clearBackground() {
      this.backgroundImage = null;
   }

   public void drawBackground(Graphics graphics) {
      if (this.backgroundImage != null) {
         graphics.drawImage(this.backgroundImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
      }

   }

   /**
    * States below 5 draw the background, the selected entry at the bottom and two arrows beside
    * it; states 5 to 7 draw on plain black.
    */
   public void drawMainMenu(Graphics graphics) {
      graphics.setColor(0);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      if (this.menuState < mainMenuItems.length) {
         this.drawBackground(graphics);
         graphics.setColor(16759333);
         graphics.drawString(mainMenuItems[this.menuState], centerX, screenHeight - 20, Graphics.HCENTER | Graphics.TOP);
         graphics.setColor(16777215);
         // The post-increment compares the old value: the sequence runs 1, 2, 3, 4, 5, then an old
         // value of 5 resets it to 0.
         this.arrowPhase = this.arrowPhase++ > 4 ? 0 : this.arrowPhase;
         graphics.drawString(arrowLabels[0], centerX - (smallFont.stringWidth(mainMenuItems[this.menuState]) >> 1) - this.arrowPhase, screenHeight - 4, Graphics.HCENTER | Graphics.BOTTOM);
         graphics.drawString(arrowLabels[1], centerX + (smallFont.stringWidth(mainMenuItems[this.menuState]) >> 1) + this.arrowPhase, screenHeight - 4, Graphics.HCENTER | Graphics.BOTTOM);
      } else {
         switch(this.menuState) {
         case 5:
            this.drawMenuItems(graphics);
            break;
         case 6:
            this.drawSubMenu(graphics);
            break;
         case 7:
            this.drawHelpPage(graphics);
            break;
         default:
            break;
         }
      }

   }

   /**
    * The entry matching helpPage is drawn in the highlight colour; rows are fontHeight + 3 apart
    * with their bottom edge from y 55.
    */
   private void drawMenuItems(Graphics graphics) {
      for(int item = 0; item < menuItems.length; ++item) {
         if (item == this.helpPage) {
            graphics.setColor(8907774);
         } else {
            graphics.setColor(16777215);
         }

         graphics.drawString(menuItems[item], centerX, 55 + (fontHeight + 3) * item, Graphics.HCENTER | Graphics.BOTTOM);
      }

   }

   /**
    * Page 0 shows the overlay's page SmsTextPage.selected, which the about entry sets to 3, with a
    * right arrow; page 1 lists staffNames with a left arrow.
    */
   private void drawSubMenu(Graphics graphics) {
      graphics.setColor(16777215);
      switch(this.subMenuCursor) {
      case 0:
         SmsTextPage.drawLines(graphics, overlay.pages[SmsTextPage.selected], 20, 10, screenWidth - 40, screenHeight, 0);
         graphics.setColor(16777215);
         graphics.drawString(arrowLabels[1], centerX + 10, screenHeight - 15, Graphics.TOP | Graphics.HCENTER);
         break;
      case 1:
         for(int line = 0; line < staffNames.length; ++line) {
            int y = 10 + (fontHeight + 2) * line;
            // Anchor 17 is HCENTER | TOP, so only the heading line is centred; the others start at
            // x 5.
            graphics.drawString(staffNames[line], line == 0 ? centerX : 5, y, line == 0 ? 17 : 0);
         }

         graphics.setColor(16777215);
         graphics.drawString(arrowLabels[0], centerX - 10, screenHeight - 15, Graphics.TOP | Graphics.HCENTER);
         break;
      default:
         break;
      }

   }

   /**
    * The up and down chevrons under the text are drawn on every help page except the third.
    */
   private void drawHelpPage(Graphics graphics) {
      drawScrollText(graphics, helpTexts[this.helpPage], 5, 20, screenWidth - 10, screenHeight - 60, 0);
      if (this.helpPage != 2) {
         graphics.setColor(16777215);
         int upX = centerX - (charWidth >> 1) - 2;
         int upY = screenHeight - 5 - 2;
         graphics.drawLine(upX, upY, upX - 3, upY + 5);
         graphics.drawLine(upX, upY, upX + 3, upY + 5);
         int downX = centerX + (charWidth >> 1) + 2;
         int downY = screenHeight - 2;
         graphics.drawLine(downX - 3, downY - 5, downX, downY);
         graphics.drawLine(downX + 3, downY - 5, downX, downY);
      }

   }

   /**
    * Scrolling is polled from keyCode each frame, not taken from key events, so a held key keeps
    * scrolling.
    */
   public void updateHelp() {
      if (this.menuState == 7) {
         this.scrollHelp(keyCode);
      }

   }

   /**
    * Handles key events in screen state 1; cases 3 and 4 move through the five entries in states 0
    * to 4 and flip the about page in state 6, and confirm acts on the entry shown.
    */
   public void handleMainMenuKey(int key) {
      // A help page handles its keys through updateHelp polling, including back, so key events are
      // ignored here.
      if (this.menuState == 7) {
         return;
      }

      // The topic list delegates to handleHelpKey, and -128 means stay in the list.
      if (this.menuState == 5) {
         int next = this.handleHelpKey(key);
         if (next != -128) {
            this.menuState = next;
         }

         return;
      }

      switch(key) {
      case 3:
         if (this.menuState < mainMenuItems.length) {
            --this.menuState;
            if (this.menuState < 0) {
               this.menuState = 4;
            }
            break;
         }

         if (this.menuState == 6) {
            if (this.subMenuCursor > 0) {
               --this.subMenuCursor;
               break;
            }

            this.subMenuCursor = 1;
         }
         break;
      case 4:
         if (this.menuState < mainMenuItems.length) {
            ++this.menuState;
            if (this.menuState > mainMenuItems.length - 1) {
               this.menuState = 0;
            }
            break;
         }

         if (this.menuState == 6) {
            if (this.subMenuCursor < 1) {
               ++this.subMenuCursor;
               break;
            }

            this.subMenuCursor = 0;
         }
         break;
      case 5:
      case 6:
      case KEY_NUM5:
         switch(this.menuState) {
         case 0:
            this.clearBackground();
            this.startGame(true);
            break;
         case 1:
            // A failed load falls back to a new game, so the second entry always starts play.
            if (this.loadGame()) {
               this.startGame(false);
            } else {
               this.startGame(true);
            }

            this.clearBackground();
            break;
         case 2:
            this.subMenuCursor = 0;
            this.menuState = 5;
            break;
         case 3:
            this.subMenuCursor = 0;
            // The about screen reads its text from the overlay, which is created once and laid out
            // for page 3.
            if (overlay == null) {
               overlay = new SmsTextPage(this);
            }

            SmsTextPage.selected = 3;
            overlay.layoutLines();
            this.menuState = 6;
            break;
         case 4:
            // Clearing running ends both the game loop and painting before quitting.
            this.running = false;
            this.clearBackground();
            Midlet.quit();
            break;
         default:
            break;
         }
         break;
      // Back from the topic list (5) or the about pages (6) subtracts 3, returning to entry 2 or 3
      // of the main menu.
      case 7:
         if (this.menuState > mainMenuItems.length - 1) {
            this.menuState -= 3;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Returns the next menuState or -128 for no change: keys 1 and 2 cycle the three topics with
    * wrap-around, confirm builds the lines and opens the page (7), and back returns 2.
    */
   private int handleHelpKey(int key) {
      if (key == 1) {
         this.helpPage = --this.helpPage < 0 ? menuItems.length - 1 : this.helpPage;
      } else if (key == 2) {
         this.helpPage = ++this.helpPage > menuItems.length - 1 ? 0 : this.helpPage;
      } else {
         if (key == 5 || key == 6) {
            this.buildHelpLines();
            return 7;
         }

         if (key == 7) {
            return 2;
         }
      }

      return -128;
   }

   /**
    * Switching to state 3 makes the next update call prepareGame, which ends in enterPlay, so the
    * load runs once per start.
    */
   public void startGame(boolean newGame) {
      this.timer = 0;
      this.loadProgress = 0;
      this.isNewGame = newGame;
      this.screenState = 3;
   }

   public void unloadBackground() {
      this.backgroundImage = null;
   }

   /**
    * Builds the game in one update call: old script, text and map references are dropped first,
    * then either a new game or the saved game is set up on a fresh map view.
    */
   public void prepareGame() {
      unitTable = null;
      scriptLines = null;
      this.currentText = null;
      this.mapTexts = null;
      // Freeing memory and painting the loading screen happen before the new map view is created
      // and loaded.
      System.gc();
      this.repaint();
      this.serviceRepaints();
      this.transitionMode = -1;
      this.selectedIndex = 0;
      battleMap = null;
      battleMap = new MapView();
      this.loadProgress = 1;
      if (this.isNewGame) {
         // A new game starts with 2 saves, zero play time, no previous map so every image group
         // loads, map 0, and empty flags and stateTable.
         saveCharges = 2;
         playTime = 0;
         loadedTiles = 0;
         this.turnCounter = 0;
         prevMapId = -1;
         mapId = 0;
         this.resetFlags();
         this.loadMap(mapId, false);
         this.spawnHero(1, 26, 18, 0);
         this.setSelectedUnit(hero);
         // The camera starts 64 px left of the hero; the first battle frame centres it on the hero
         // because updateBattle follows him while a unit is selected.
         this.setCamera(hero.state[1] - 64, hero.state[2]);
         this.unloadBackground();
         this.enterPlay();
      } else {
         this.loadMap(mapId, true);
         // This path uses the arrays filled by loadGame. The map is loaded first because
         // markUnitTile and setTile write into it. The arrays are dropped afterwards.
         this.createHero();
         this.setSelectedUnit(hero);
         this.centerOnSelected();
         this.spawnUnits();
         unitSpawns = null;
         heroPosition = null;
         heroStats = null;
         this.unloadBackground();
         this.enterPlay();
      }

   }

   /**
    * Builds the hero from the arrays loadGame read and marks his tile; it needs battleMap to hold
    * the loaded map.
    */
   private void createHero() {
      hero = null;
      hero = new Hero();
      hero.setState(heroPosition);
      hero.name = "赵云";
      hero.frames = 0;
      hero.setStats(heroStats);
      this.markUnitTile(hero);
   }

   /**
    * Each saved row holds pixel positions, and >> 4 gives the tile, so 424 becomes tile 26; the
    * unit is spawned by its key, then found by the same key and given its saved action and
    * direction, with its target at its own position.
    */
   private void spawnUnits() {
      for(int index = 0; index < unitSpawns.length; ++index) {
         this.setTile(mapId, unitSpawns[index][0], unitSpawns[index][1] >> 4, unitSpawns[index][2] >> 4);
         Unit unit = getUnit(unitSpawns[index][0]);
         unit.setTarget(unit.state[1], unit.state[2]);
         unit.setAction(unitSpawns[index][3]);
         unit.setDirection(unitSpawns[index][4]);
      }

   }

   /**
    * Twenty flag bytes are the completion counters a new game starts with; clearing stateTable
    * forgets removed units and stored tile states.
    */
   private void resetFlags() {
      flags = new byte[20];
      stateTable.clear();
   }

   /**
    * Draws on black the intro text in vertical columns, a progress bar and a loading label.
    */
   public void drawLoading(Graphics graphics) {
      graphics.setColor(0);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.setColor(16777215);
      int columnOffset = charWidth;
      int top = 5;
      int columnWidth = charWidth + 1;
      String intro = "建安十三年秋，曹操率大军南征，在长坂坡包围刘备。混战中刘备脱逃，其妻小陷入曹军重围，赵云单枪匹马，七次杀进重围，救出阿斗，威震天下！";

      // Vertical text, seven characters per column, columns running right to left.
      for(int pos = 0; pos < intro.length(); ++pos) {
         // With charWidth and fontHeight of 12, character 8 falls in column 1, row 1, at x 208 -
         // 12 - 13 - 20 = 163 and y 5 + 14 = 19.
         graphics.drawChar(intro.charAt(pos), screenWidth - columnOffset - pos / 7 * columnWidth - 20, top + pos % 7 * (fontHeight + 2), Graphics.TOP | Graphics.LEFT);
      }

      // The bar grows with loadProgress out of 8 for a new game or out of the saved image count
      // when loading; 4 of 8 fills 104 of 208 px.
      GameData.fillQuad(graphics, barX, barY, this.loadProgress * barWidth / (this.isNewGame ? 8 : totalTiles), barHeight, -2130712990);
      graphics.setColor(16777215);
      graphics.drawString("载入中...", centerX, screenHeight - 5, Graphics.HCENTER | Graphics.BOTTOM);
   }

   /**
    * Battle is entered before switching to state 2, so the first game frame already runs in phase
    * 0.
    */
   public void enterPlay() {
      this.timer = 0;
      this.enterBattle();
      this.screenState = 2;
   }

   /**
    * Drops the map, hero, units and scripts so a later start rebuilds them, then returns to the
    * main menu.
    */
   public void exitToMenu() {
      battleMap = null;
      hero = null;
      unitTable.clear();
      unitTable = null;
      scriptLines = null;
      this.showMainMenu();
   }

   /**
    * playTime grows in every phase, including menus and text, as long as the game screen is up.
    */
   public void updateGame() {
      ++playTime;
      switch(phase) {
      case 0:
         this.updateBattle(keyCode);
         break;
      case 2:
         this.updateSaveMenu();
         break;
      case 3:
         this.updateTransition();
         break;
      case 4:
         this.updateText(keyCode);
         break;
      case 6:
         this.updateEffect();
         break;
      default:
         break;
      }

   }

   /**
    * Paints the game screen by phase; phase 5 draws the battle with the dialogue box, phase 127
    * the overlay.
    */
   public void drawGame(Graphics graphics) {
      switch(phase) {
      case 0:
         // After 800 game frames (at least 80 s), and while SmsTextPage flag 1 is 0, paint opens the
         // overlay instead of drawing this frame.
         if (playTime >= 800) {
            if (SmsTextPage.saveData[1] == 0) {
               this.openOverlay(0);
               break;
            }
         }

         this.drawBattlePhase(graphics);
         break;
      case 2:
         this.drawSaveMenu(graphics);
         break;
      case 3:
         this.drawExitMessage(graphics);
         break;
      case 4:
         this.drawText(graphics);
         break;
      case 5:
         this.drawTextBox(graphics);
         break;
      case 6:
         this.drawEffect(graphics);
         break;
      case 127:
         this.drawOverlay(graphics);
         break;
      default:
         break;
      }

   }

   /**
    * Routes key events by phase; in battle only the soft keys arrive here, since movement and
    * attack are polled through keyCode in updateBattle.
    */
   public void handleGameKey(int key) {
      switch(phase) {
      case 0:
         this.handleSaveKey(key);
         break;
      case 2:
         this.handleSaveMenuKey(key);
         break;
      case 5:
         this.handleTextKey(key);
         break;
      case 127:
         this.handleOverlayKey(key);
         break;
      default:
         break;
      }

   }

   /**
    * Resetting timer makes drawBattlePhase skip painting until the first battle update has run.
    */
   public void enterBattle() {
      this.timer = 0;
      phase = 0;
   }

   /**
    * A timer of 0 means battle has not updated since entering, so nothing is drawn for that frame.
    */
   public void drawBattlePhase(Graphics graphics) {
      if (this.timer > 0) {
         this.drawBattle(graphics);
      }

   }

   /**
    * Scripts are checked before the hero and units act, so a script that starts switches to the
    * text phase from the next frame while this frame's movement still happens.
    */
   public void updateBattle(int key) {
      ++this.timer;
      this.runScript();
      this.handleHeroAction(key);
      this.updateUnits(key, -1);
      if (this.selectedUnit != null) {
         // The camera follows the hero, not the selected unit; the selection only decides whether
         // it follows at all.
         this.setCamera(hero.state[1], hero.state[2]);
      }

   }

   /**
    * Key 6 opens the save menu and key 7 opens the help topic list inside the save phase.
    */
   public void handleSaveKey(int key) {
      switch(key) {
      case 6:
         this.enterSaveMenu(false);
         break;
      case 7:
         this.enterSaveMenu(true);
         break;
      default:
         break;
      }

   }

   // Updates the units near the camera; filter -1 is all units, 0 allies, 1 enemies.
   private void updateUnits(int key, int filter) {
      Enumeration units = unitTable.elements();

      while(units.hasMoreElements()) {
         Unit unit = (Unit)units.nextElement();
         // Only units within 152 px horizontally and 168 px vertically of the camera act, and the
         // filter restricts by unit class.
         if (unit != null && GameData.inRect(unit.state[1], unit.state[2], cameraX - 152, cameraY - 168, cameraX + 152, cameraY + 168) && (filter == -1 || filter == 0 && unit instanceof IdleSprite || filter == 1 && unit instanceof EnemySprite)) {
            switch(unit.act(key)) {
            case 100:
               // A unit reporting 100 is removed: kind 2 goes through applyUnitFlag op 0, which
               // also records the removal in stateTable, so it is not restored later.
               if (unit.state[0] == 2) {
                  applyUnitFlag(0, mapId, unit.stats[0]);
                  continue;
               }

               // Other removed units only lose their tile mark and table entry, with nothing
               // recorded.
               battleMap.setObjectAtPixel(unit.state[1], unit.state[2], (byte)0);
               unitTable.remove(String.valueOf(unit.stats[0]));
               continue;
            default:
               continue;
            }
         }
      }

   }

   /**
    * When the hero's act returns 100, overlay type 2 opens.
    */
   private void handleHeroAction(int key) {
      switch(hero.act(key)) {
      case 100:
         this.openOverlay(2);
         break;
      default:
         break;
      }
   }

   /**
    * Phase 3 shows the exit message until updateTransition returns to the menu.
    */
   public void enterTransition() {
      this.timer = 0;
      phase = 3;
   }

   /**
    * The message stays for nine frames, roughly a second, before the game is torn down.
    */
   public void updateTransition() {
      ++this.timer;
      if (this.timer > 8) {
         this.exitToMenu();
      }

   }

   public void drawExitMessage(Graphics graphics) {
      graphics.setColor(0);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.setColor(16777215);
      graphics.drawString("您光荣退出战场！", centerX, centerY, Graphics.HCENTER | Graphics.BASELINE);
   }

   /**
    * The hero is set to action 0 first; with showHelp the help topic list opens directly,
    * otherwise the save menu starts on its first row with no confirmation shown.
    */
   public void enterSaveMenu(boolean showHelp) {
      this.timer = 0;
      phase = 2;
      hero.setAction(0);
      this.optionOpen = showHelp;
      if (!showHelp) {
         this.saveMenuCursor = 0;
         this.saved = false;
         this.savedTimer = 0;
      } else {
         this.optionState = 5;
      }

   }

   /**
    * Choice 1 resumes battle; any other value leaves the game for the main menu.
    */
   public void onMenuChoice(int choice) {
      if (choice == 1) {
         this.enterBattle();
      } else {
         this.exitToMenu();
      }

   }

   /**
    * Draws, by priority, the help pages when optionOpen, the overlay dialog, the save confirmation
    * with remaining charges, or the three menu rows.
    */
   public void drawSaveMenu(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      if (!this.optionOpen) {
         if (this.dialogActive) {
            overlay.render(graphics);
            return;
         }

         if (this.saved) {
            // The counter runs in paint: it takes 0 to 11 and resets after the paint that sees 11,
            // so the confirmation shows for about twelve frames.
            if (this.savedTimer++ > 10) {
               this.savedTimer = 0;
               this.saved = false;
            }

            graphics.setColor(16777215);
            graphics.drawString(saveMenuItems[3], centerX, centerY, Graphics.HCENTER | Graphics.BOTTOM);
            // saveCharges was already reduced when the save ran, so this shows the saves left
            // after it.
            if (saveCharges > 0) {
               graphics.drawString(new StringBuffer().append("还可保存").append(saveCharges).append("次").toString(), centerX, centerY + 20, Graphics.HCENTER | Graphics.BOTTOM);
            } else {
               graphics.drawString("下次保存请购买", centerX, centerY + 20, Graphics.HCENTER | Graphics.BOTTOM);
            }
         } else {
            for(int item = 0; item < 3; ++item) {
               if (this.saveMenuCursor == item) {
                  graphics.setColor(16776960);
               } else {
                  graphics.setColor(16777215);
               }

               graphics.drawString(saveMenuItems[item], centerX, centerY - 30 + item * (fontHeight + 5), Graphics.HCENTER | Graphics.BOTTOM);
            }
         }
      } else {
         switch(this.optionState) {
         case 5:
            this.drawMenuItems(graphics);
            break;
         case 7:
            this.drawHelpPage(graphics);
            break;
         default:
            break;
         }
      }

   }

   public void updateSaveMenu() {
      if (this.optionState == 7) {
         this.scrollHelp(keyCode);
      }

   }

   /**
    * Handles save-phase keys: the dialog first, then the menu rows, and in help mode the topic
    * list and pages.
    */
   public void handleSaveMenuKey(int key) {
      if (!this.optionOpen && !this.saved) {
         // While the dialog is open every key goes to the overlay, and keys 6 or 7 also close it.
         if (this.dialogActive) {
            overlay.onKeyResult(key);
            if (key == 6 || key == 7) {
               this.dialogActive = false;
            }

            return;
         }

         switch(key) {
         case 1:
         case KEY_NUM2:
            --this.saveMenuCursor;
            if (this.saveMenuCursor < 0) {
               this.saveMenuCursor = 2;
            }
            break;
         case 2:
         case KEY_NUM8:
            ++this.saveMenuCursor;
            if (this.saveMenuCursor > 2) {
               this.saveMenuCursor = 0;
            }
            break;
         case 5:
         case 6:
         case KEY_NUM5:
            switch(this.saveMenuCursor) {
            case 0:
               this.onMenuChoice(1);
               break;
            case 1:
               // The charge is spent before the check. While charges remain, the game is saved.
               // Once the count is below zero, every further try lowers it again and opens
               // SmsTextPage page 1 instead.
               --saveCharges;
               if (saveCharges >= 0) {
                  this.saveGame();
                  this.saved = true;
                  break;
               }

               if (overlay == null) {
                  overlay = new SmsTextPage(Midlet.canvas);
               }

               overlay.select((byte)1);
               this.dialogActive = true;
               break;
            case 2:
               this.onMenuChoice(0);
               break;
            default:
               break;
            }

            // Clearing the polled key keeps the confirm press from reaching the next state, such
            // as the hero acting on it after resuming.
            keyCode = 0;
            break;
         case 7:
            this.onMenuChoice(1);
            break;
         default:
            break;
         }
      } else if (key == 7) {
         if (this.optionState == 5) {
            this.onMenuChoice(1);
         } else if (this.optionState == 7) {
            this.optionState = 5;
         }
      } else if (this.optionState == 5) {
         // Back is already handled above, so only topic changes and opening a page are taken from
         // handleHelpKey here.
         int next = this.handleHelpKey(key);
         if (next != -128 && next != 2) {
            this.optionState = next;
         }
      }
   }

   /**
    * Phase 4 runs the rest of the current script through updateText.
    */
   public void enterTextPhase() {
      this.timer = 0;
      this.transitioning = false;
      this.actionPending = false;
      phase = 4;
   }

   public void returnToBattle() {
      this.enterBattle();
   }

   /**
    * Each text-phase frame either counts down a 'P' delay or runs the next batch of commands; once
    * no script is left, battle resumes.
    */
   public void updateText(int key) {
      ++this.timer;
      if (!this.actionPending) {
         if (this.delay == 0) {
            // execScript returns true only when scriptBuffer is null, which happens on the frame
            // after a script reaches '#'.
            if (this.execScript()) {
               this.returnToBattle();
            }
         } else if (this.delay > 0) {
            --this.delay;
         }
      }

   }

   /**
    * The text phase shows the battle view while commands run.
    */
   public void drawText(Graphics graphics) {
      if (this.timer > 0) {
         this.drawBattle(graphics);
      }

   }

   /**
    * Prepares the text picked by a 'D' command and switches to phase 5 to wait for keys; mode 1
    * keeps currentText for drawNameTag.
    */
   public void loadTextPage() {
      this.pageCount = 0;
      this.pageIndex = 0;
      this.pageLines = null;
      this.pageFlags = null;
      this.pageLines = new Vector();
      this.pageFlags = new Vector();
      this.currentText = null;
      this.currentText = this.mapTexts[this.textIndex];
      switch(this.textMode) {
      case 0:
         this.paginateText(this.currentText, screenWidth - 4);
         this.currentText = null;
         if (this.leftSpeaker != 0) {
            // Both speakers are set to action 2 while the dialogue shows; nextTextPage sets them
            // back to 0.
            findUnit(this.leftSpeaker).setAction(2);
         }

         if (this.rightSpeaker != 0) {
            findUnit(this.rightSpeaker).setAction(2);
         }
         break;
      case 14:
         // Scrolling text: split into lines that fit the text width.
         this.textY = screenHeight;
         this.textDone = false;
         int start = 0;
         int end = 0;
         boolean done = false;

         while(!done) {
            // The line grows until it reaches textWidth and then drops its last character; with 12
            // px characters and a 188 px width, 16 characters measure 192, so the line keeps 15.
            while(smallFont.stringWidth(this.currentText.substring(start, end)) < textWidth) {
               ++end;
               if (end >= this.currentText.length()) {
                  done = true;
                  break;
               }
            }

            if (!done) {
               --end;
            }

            this.pageLines.addElement(this.currentText.substring(start, end));
            start = end;
         }

         this.currentText = null;
         break;
      default:
         break;
      }

      // The hero is stopped while text is shown.
      hero.setAction(0);
      phase = 5;
   }

   /**
    * Clears the pages, returns both speakers to action 0 and re-enters phase 4, so the commands
    * after the 'D' run next.
    */
   public void nextTextPage() {
      this.pageCount = 0;
      this.pageIndex = 0;
      this.pageLines = null;
      this.pageFlags = null;
      this.currentText = null;
      if (this.leftSpeaker != 0) {
         findUnit(this.leftSpeaker).setAction(0);
      }

      if (this.rightSpeaker != 0) {
         findUnit(this.rightSpeaker).setAction(0);
      }

      this.enterTextPhase();
   }

   public void drawTextBox(Graphics graphics) {
      this.drawBattle(graphics);
      this.drawTextPage(graphics, this.textMode);
   }

   /**
    * In mode 0 a confirm key turns the page and after the last page continues the script; in mode
    * 1 it continues at once. Other modes ignore keys here.
    */
   public void handleTextKey(int key) {
      switch(this.textMode) {
      case 0:
         if (key != KEY_NUM5 && key != 5) {
            break;
         }

         ++this.pageIndex;
         if (this.pageIndex >= this.pageCount) {
            this.pageIndex = 0;
            this.nextTextPage();
            keyCode = 0;
         }
         break;
      case 1:
         if (key == KEY_NUM5 || key == 5) {
            this.nextTextPage();
            keyCode = 0;
         }
         break;
      default:
         break;
      }

   }

   // Breaks dialogue text into two-line pages; '*' forces a page break, '#' also switches the speaker.
   public void paginateText(String text, int maxWidth) {
      boolean speakerToggle = false;
      boolean pageSpeaker = false;
      boolean more = true;
      int start = 0;
      int end = 0;
      int lineNo = -1;
      String[] page = new String[2];
      this.pageCount = 0;
      this.pageIndex = 0;
      this.pageLines.removeAllElements();
      this.pageFlags.removeAllElements();

      while(more) {
         boolean marker = false;

         // Grows the line until its width reaches maxWidth, stopping early at a '*' or '#'; with
         // maxWidth 204 and 12 px characters a line holds 16 characters.
         while(smallFont.stringWidth(text.substring(start, end)) < maxWidth) {
            ++end;
            if (end > text.length()) {
               more = false;
               break;
            }

            // A marker is only looked for inside the text; running past its end clears more.
            if (end >= text.length() || text.charAt(end) != '*' && text.charAt(end) != '#') {
               continue;
            }

            marker = true;
            if (text.charAt(end) == '#') {
               speakerToggle = !speakerToggle;
            }
            break;
         }

         // Without a marker the loop overshot by one character, which is put back.
         if (!marker) {
            --end;
         }

         ++lineNo;
         page[lineNo % 2] = text.substring(start, end);
         // A page is stored after its second line, at the end of the text, or at a marker.
         if (lineNo % 2 == 1 || !more || marker) {
            // The marker character is skipped, and a page closed on its first line resets lineNo
            // so the next page starts in slot 0.
            if (marker) {
               ++end;
               if (lineNo % 2 == 0) {
                  --lineNo;
               }
            }

            // The flag records the speaker as it was when the page began; the toggle from a '#'
            // applies to the following page.
            if (pageSpeaker) {
               this.pageFlags.addElement("1");
            } else {
               this.pageFlags.addElement("0");
            }

            this.pageLines.addElement(page);
            pageSpeaker = speakerToggle;
            page = new String[2];
         }

         start = end;
      }

      // "AB*CD" with short lines gives two pages, ["AB", null] and ["CD", null], both flagged "0".
      this.pageCount = (byte)this.pageLines.size();
   }

   /**
    * Draws the current text over the battle view and restores the previous colour afterwards.
    */
   public void drawTextPage(Graphics graphics, int mode) {
      int oldColor = graphics.getColor();
      int top = textBox[2];
      switch(mode) {
      case 0:
         String[] lines = (String[])this.pageLines.elementAt(this.pageIndex);
         int speakerFlag = Integer.parseInt((String)this.pageFlags.elementAt(this.pageIndex));
         if (speakerFlag == 0 && this.leftSpeaker == 0 || speakerFlag != 0 && this.rightSpeaker == 0) {
            this.drawTextFrame(graphics);
         } else {
            this.drawTextFrame(graphics);
         }

         for(int line = 0; line < lines.length; ++line) {
            int x = textBox[1];
            if (lines[line] != null) {
               int y = top + line * fontHeight;

               // Characters are drawn one by one from the box's left edge, each advanced by its
               // own width.
               for(int pos = 0; pos != lines[line].length(); ++pos) {
                  char ch = lines[line].charAt(pos);
                  graphics.setColor(16777215);
                  graphics.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
                  x += smallFont.charWidth(ch);
               }
            }
         }
         break;
      case 1:
         this.drawNameTag(graphics, this.currentText, centerX, centerY);
         break;
      case 14:
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         graphics.setClip(10, 15, textWidth, textHeight);
         graphics.setColor(16777215);

         for(int line = 0; line < this.pageLines.size(); ++line) {
            graphics.drawString((String)this.pageLines.elementAt(line), centerX, this.textY + line * (fontHeight + 2), Graphics.HCENTER | Graphics.TOP);
            // Once the last line's top rises above y 15 the text is done and the main menu opens.
            if (line == this.pageLines.size() - 1 && this.textY + line * (fontHeight + 2) < 15) {
               this.textDone = true;
               this.showMainMenu();
            }
         }

         if (!this.textDone) {
            // Moving 2 px per paint makes the lines scroll up at paint speed.
            this.textY -= 2;
         }
         break;
      default:
         break;
      }

      graphics.setColor(oldColor);
   }

   /**
    * At the screen centre, text is drawn in a boxed band 20 px tall; any other point gets plain
    * text centred on it.
    */
   public void drawNameTag(Graphics graphics, String text, int x, int y) {
      if (x == centerX && y == centerY) {
         int[] box = new int[]{0, 5, centerY - 10, screenWidth - 10, 20};
         GameData.fillQuad(graphics, box[1], box[2], box[3], box[4], -536264124);
         graphics.setColor(16776960);
         graphics.drawRect(box[1], box[2], box[3], box[4]);
         graphics.setColor(16777215);
         if (smallFont.stringWidth(text) > box[3] - (charWidth << 1)) {
            graphics.drawString(text, box[1] + (box[3] >> 1), box[2] + (box[4] >> 1) + textOffset, Graphics.HCENTER | Graphics.BASELINE);
         } else {
            graphics.drawString(text, box[1] + (box[3] >> 1), box[2] + (box[4] >> 1) + textOffset, Graphics.HCENTER | Graphics.BASELINE);
         }
      } else {
         graphics.setColor(1048575);
         graphics.drawString(text, x, y + textOffset, Graphics.HCENTER | Graphics.BASELINE);
      }

   }

   /**
    * Fills the dialogue box with a translucent colour through GameData.fillQuad and draws a
    * rounded outline plus an inner rectangle.
    */
   public void drawTextFrame(Graphics graphics) {
      GameData.fillQuad(graphics, textBox[1], textBox[2], textBox[3], textBox[4], -536264124);
      graphics.setColor(3764852);
      graphics.drawRoundRect(textBox[1], textBox[2], textBox[3], textBox[4], 4, 4);
      graphics.setColor(3764852);
      graphics.drawRect(textBox[1] + 1, textBox[2] + 1, textBox[3] - 2, textBox[4] - 2);
   }

   /**
    * Mode 2 resets the fade before starting, while mode 3 does not, so mode 3 continues from the
    * counter mode 2 left.
    */
   public void resetFade() {
      this.fadeUp = false;
      this.fadeAlpha = 0;
      this.fadeCounter = 0;
   }

   public void setFadeStep(int step) {
      fadeStep = step;
   }

   // Returns 1 once the fade reaches full darkness, 2 when it has faded back out.
   public int stepFade() {
      int result = 0;
      this.fadeCounter += fadeStep;
      // Alpha rises from 0 to 255 and falls back to 0 across 510 counts; with a step of 40, result
      // 1 comes at the seventh call (280) and result 2 at the thirteenth (520).
      if (0 <= this.fadeCounter && this.fadeCounter <= 255) {
         this.fadeAlpha = this.fadeCounter;
      } else if (255 < this.fadeCounter && this.fadeCounter <= 510) {
         this.fadeAlpha = 510 - this.fadeCounter;
         if (!this.fadeUp) {
            this.fadeUp = true;
            result = 1;
         }
      } else if (510 < this.fadeCounter) {
         result = 2;
      }

      return result;
   }

   /**
    * The alpha goes into the top byte of a black ARGB colour laid over the whole screen.
    */
   public void drawFade(Graphics graphics) {
      GameData.fillQuad(graphics, 0, 0, screenWidth, screenHeight, this.fadeAlpha << 24);
   }

   /**
    * Loads mapId for an 'R' command, then places the hero at spawnX and spawnY and facing heroDir,
    * creating him if needed, and sets the load bar to full.
    */
   public void enterMap() {
      System.gc();
      this.loadMap(mapId, false);
      if (hero == null) {
         this.spawnHero(1, this.spawnX, this.spawnY, this.heroDir);
         this.setSelectedUnit(hero);
      } else {
         hero.setPosition(this.spawnX, this.spawnY);
         hero.setTarget(hero.state[1], hero.state[2]);
         hero.setDirection(this.heroDir);
         this.setCamera(hero.state[1], hero.state[2]);
         this.markUnitTile(hero);
      }

      this.setLoadPercent(100);
   }

   /**
    * Any active hero action is stopped and phase 6 runs the fade; mode 2 restarts the fade from 0,
    * mode 3 continues it.
    */
   public void setEffect(int mode) {
      this.transitionMode = (byte)mode;
      if (hero != null) {
         hero.setAction(0);
      }

      switch(this.transitionMode) {
      case 2:
         this.resetFade();
         this.setFadeStep(40);
         break;
      case 3:
         this.setFadeStep(40);
         break;
      default:
         break;
      }

      phase = 6;
   }

   /**
    * Mode 2 hands back to the script at full darkness, mode 3 when the fade has cleared, and then
    * also drops the mode and the region name.
    */
   public void updateEffect() {
      switch(this.transitionMode) {
      case 2:
         if (this.stepFade() == 1) {
            this.enterTextPhase();
         }
         break;
      case 3:
         if (this.stepFade() == 2) {
            this.enterTextPhase();
            this.transitionMode = -1;
            this.effectId = -1;
         }
         break;
      default:
         break;
      }

   }

   public void drawEffect(Graphics graphics) {
      this.drawBattle(graphics);
   }

   // Finds the next script whose condition holds and starts running it.
   private void runScript() {
      // The counter grows before conditions are checked, so a 'T' condition sees 1 on the first
      // battle frame.
      ++this.turnCounter;
      int script = nextScript;

      // The search starts at nextScript; when nothing up to lastScript matches, nextScript returns
      // to firstScript for the following frame.
      while(script <= lastScript) {
         if (!this.checkCondition(script)) {
            if (script == lastScript) {
               nextScript = firstScript;
            }

            ++script;
            continue;
         }

         this.scriptMap = mapId;
         nextScript = currentScript = (short)script;
         ++nextScript;
         if (nextScript > lastScript) {
            nextScript = firstScript;
         }

         this.scriptBuffer = null;
         this.scriptBuffer = new StringBuffer(scriptLines[script]);
         // The buffer keeps only the commands after '@' (character 64), so execScript starts at
         // the first command.
         this.consumeScript(scriptLines[script].indexOf(64) + 1);
         // The commands run in phase 4 from the next frame, one batch per frame.
         this.enterTextPhase();
         break;
      }

   }

   // Runs script commands; commands chained with '&' run in one call, '#' ends the script.
   private boolean execScript() {
      if (this.scriptBuffer == null) {
         return true;
      }

      // The first command always runs; after that a command runs in the same call only if an '&'
      // came before it.
      boolean chained = true;

      while(true) {
         char command = this.scriptBuffer.charAt(0);
         if (command == '#') {
            // Each finished run is counted in this script's global flag slot, so an 'E' condition
            // can test how often a script has completed. The slot is taken from scriptMap, the map
            // the script started on, not from mapId, which an 'R' command may have changed by now.
            ++flags[this.computeFlagOffset(currentScript)];
            this.scriptBuffer = null;
            this.conditionMet = false;
            return false;
         }

         // An unchained command is left for the next frame, which lets 'D' and 'S' show their
         // result before later commands run.
         if (command != '&' && !chained) {
            return false;
         }

         chained = false;
         if (command == '&') {
            chained = true;
            this.consumeScript(1);
            continue;
         }

         switch(command) {
         case 'A': {
            // Layout Auuxxyyd in hex: unit id, tile x, tile y, direction; id 00 means the hero.
            int unitId = parseHex(this.scriptBuffer, 1, 2);
            int tileX = parseHex(this.scriptBuffer, 3, 4);
            int tileY = parseHex(this.scriptBuffer, 5, 6);
            int direction = parseHex(this.scriptBuffer, 7, 7);
            if (unitId == 0) {
               if (hero == null) {
                  this.spawnHero(1, tileX, tileY, direction);
                  this.setSelectedUnit(hero);
               } else {
                  // The old tile's occupant mark is cleared before the move, and markUnitTile
                  // then marks the new tile.
                  battleMap.setObjectAtPixel(hero.state[1], hero.state[2], (byte)0);
                  // A tile becomes the pixel at its centre: tile 0x1A (26) gives 26 × 16 + 8 =
                  // 424.
                  hero.setPosition((tileX << 4) + 8, (tileY << 4) + 8);
                  hero.setTarget(hero.state[1], hero.state[2]);
                  hero.setDirection(direction);
                  this.setCamera(hero.state[1], hero.state[2]);
                  this.markUnitTile(hero);
               }
            } else {
               // A unit not yet on the map is spawned through placeUnit and then turned if it can
               // be found.
               Unit unit = findUnit(unitId);
               if (unit == null) {
                  this.placeUnit(mapId, unitId, tileX, tileY);
                  Unit placed;
                  if ((placed = findUnit(unitId)) != null) {
                     placed.setDirection(direction);
                  }
               } else {
                  battleMap.setObjectAtPixel(unit.state[1], unit.state[2], (byte)0);
                  unit.setPosition((tileX << 4) + 8, (tileY << 4) + 8);
                  unit.setTarget(unit.state[1], unit.state[2]);
                  unit.setDirection(direction);
                  this.markUnitTile(unit);
               }
            }

            this.consumeScript(8);
            continue;
         }
         case 'C': {
            // Layout Ckuuv: change kind k, unit uu (00 is the hero) and value v.
            int unitId = parseHex(this.scriptBuffer, 2, 3);
            Unit unit = unitId == 0 ? hero : findUnit(unitId);
            if (unit != null) {
               int change = parseHex(this.scriptBuffer, 1, 1);
               int value = parseHex(this.scriptBuffer, 4, 4);
               switch(change) {
               case 0:
                  if (value == 15) {
                     int current = unit.state[6];
                     // Value F turns the unit: 0 becomes 1, 2 becomes 3, 1 becomes 0, 3 becomes 2,
                     // and anything else becomes 0.
                     value = current != 0 && current != 2 ? (current != 1 && current != 3 ? 0 : current - 1) : current + 1;
                  }

                  unit.setDirection(value);
                  break;
               case 1:
                  if (value == 15) {
                     value = 2;
                  }

                  unit.setAction(value);
                  break;
               case 2:
                  // Kind 2 sets stats[3] to 3 regardless of the value.
                  unit.stats[3] = 3;
                  break;
               default:
                  break;
               }
            }

            this.consumeScript(5);
            continue;
         }
         case 'D':
            // Layout Dmllrrtt: text mode, left speaker, right speaker, text index; only modes 0,
            // 1, 14 and 15 read and consume those fields.
            this.textMode = (byte)parseHex(this.scriptBuffer, 1, 1);
            if (this.textMode == 0 || this.textMode == 1 || this.textMode == 14 || this.textMode == 15) {
               this.leftSpeaker = (byte)parseHex(this.scriptBuffer, 2, 3);
               this.rightSpeaker = (byte)parseHex(this.scriptBuffer, 4, 5);
               this.textIndex = (byte)parseHex(this.scriptBuffer, 6, 7);
               this.consumeScript(8);
            }

            // loadTextPage switches to phase 5, so the next command waits until the text is
            // dismissed.
            this.loadTextPage();
            continue;
         case 'F': {
            // Layout Fuu: 00 selects the hero and FF clears the selection. With no selection,
            // updateBattle stops moving the camera with the hero.
            int unitId = parseHex(this.scriptBuffer, 1, 2);
            Unit unit;
            if (unitId == 255) {
               unit = null;
            } else {
               unit = unitId == 0 ? hero : findUnit(unitId);
            }

            this.setSelectedUnit(unit);
            this.consumeScript(3);
            continue;
         }
         case 'L': {
            // Layout Luu: the unit is removed from the map and its removal is recorded in
            // stateTable.
            int unitId = parseHex(this.scriptBuffer, 1, 2);
            queryUnitFlag(0, mapId, unitId);
            this.consumeScript(3);
            continue;
         }
         case 'P':
            // Layout Pnn: a wait in frames; P1E waits 30 frames, about three seconds.
            this.delay = parseHex(this.scriptBuffer, 1, 2);
            this.consumeScript(3);
            continue;
         case 'R':
            // Layout Rmmxxyyd: new map, hero tile x and y, and direction; the tiles are converted
            // to centre pixels before enterMap.
            this.transitioning = true;
            prevMapId = mapId;
            mapId = (byte)parseHex(this.scriptBuffer, 1, 2);
            this.spawnX = parseHex(this.scriptBuffer, 3, 4);
            this.spawnY = parseHex(this.scriptBuffer, 5, 6);
            this.heroDir = parseHex(this.scriptBuffer, 7, 7);
            this.spawnX = (this.spawnX << 4) + 8;
            this.spawnY = (this.spawnY << 4) + 8;
            this.enterMap();
            this.consumeScript(8);
            this.transitioning = false;
            continue;
         case 'S':
            // Layout Snn: starts fade mode nn in phase 6.
            this.setEffect(parseHex(this.scriptBuffer, 1, 2));
            this.consumeScript(3);
            continue;
         case 'X':
            // Layout Xkee: kind 1 sets the region name index ee shown during a fade; four
            // characters are consumed either way.
            switch(parseHex(this.scriptBuffer, 1, 1)) {
            case 1:
               this.effectId = parseHex(this.scriptBuffer, 2, 3);
               break;
            default:
               break;
            }

            this.consumeScript(4);
            continue;
         case 'Y':
            // A 'Y' command is skipped with its two argument characters.
            this.consumeScript(3);
            continue;
         default:
            continue;
         }
      }
   }

   // Evaluates the condition part of a script line, up to its '@'.
   private boolean checkCondition(int script) {
      // Works on a copy of the line, so the stored script keeps its condition for later checks.
      StringBuffer buffer = new StringBuffer(scriptLines[script]);
      char ch;

      while((ch = buffer.charAt(0)) != '@') {
         switch(ch) {
         // An '&' lets checking continue only while the previous test held; otherwise the whole
         // condition fails.
         case '&':
            if (this.conditionMet) {
               buffer.deleteCharAt(0);
               continue;
            }

            return false;
         case 'C':
            // Layout C?aabbccdd: characters 2 to 9 give tile corners, and the rectangle runs from
            // tile (aa, bb) to the far edge of tile (cc, dd); 02 03 04 05 gives x 32 to 80 and y
            // 48 to 96.
            this.conditionMet = GameData.inRect(hero.state[1], hero.state[2], parseHex(buffer, 2, 3) << 4, parseHex(buffer, 4, 5) << 4, (parseHex(buffer, 6, 7) << 4) + 16, (parseHex(buffer, 8, 9) << 4) + 16);
            buffer.delete(0, 10);
            continue;
         case 'E':
            // Layout Effv: true when flag slot ff equals v, such as a script that has finished v
            // times.
            if (flags[parseHex(buffer, 1, 2)] == parseHex(buffer, 3, 3)) {
               this.conditionMet = true;
            } else {
               this.conditionMet = false;
            }

            buffer.delete(0, 4);
            continue;
         case 'L':
            // Layout Lnuu: true when unit uu exists; n = 1 inverts the test.
            if (findUnit(parseHex(buffer, 2, 3)) != null) {
               this.conditionMet = true;
            } else {
               this.conditionMet = false;
            }

            if (parseHex(buffer, 1, 1) == 1) {
               this.conditionMet = !this.conditionMet;
            }

            buffer.delete(0, 4);
            continue;
         case 'T':
            // Layout Ttt: true only on the battle frame whose counter equals tt exactly, so T0A
            // holds on the tenth frame only.
            if (parseHex(buffer, 1, 2) == this.turnCounter) {
               this.conditionMet = true;
            } else {
               this.conditionMet = false;
            }

            buffer.delete(0, 3);
            continue;
         default:
            continue;
         }
      }

      // When '@' comes first the result is whatever the previous check left.
      return this.conditionMet;
   }

   /**
    * Places a new hero at the centre of the given tile and marks his tile; the existing hero, if
    * any, is replaced.
    */
   public void spawnHero(int kind, int tileX, int tileY, int direction) {
      int x = (tileX << 4) + 8;
      int y = (tileY << 4) + 8;
      int[] state = new int[9];
      // state[1] and state[2] are the pixel position and state[3] and state[4] start equal to it;
      // state[5] and state[6] are the action and direction fields that saveGame stores and
      // spawnUnits restores.
      state[0] = 0;
      state[1] = x;
      state[2] = y;
      state[3] = x;
      state[4] = y;
      state[5] = 0;
      state[6] = direction;
      state[7] = 3;
      state[8] = 0;
      int[] stats = new int[10];
      // drawBattle shows stats[4] over stats[5] as the life values. saveGame stores stats, and
      // createHero passes them back to setStats.
      stats[0] = -1;
      stats[2] = 1;
      stats[3] = 4;
      stats[4] = 100;
      stats[5] = 100;
      stats[6] = 80;
      stats[7] = 60;
      stats[9] = Hero.expToNext(kind);
      hero = null;
      hero = new Hero();
      hero.name = "赵云";
      hero.setState(state);
      hero.setStats(stats);
      this.markUnitTile(hero);
   }

   /**
    * Converts a script unit id to a map key and spawns that object on the tile.
    */
   private void placeUnit(int map, int unitId, int tileX, int tileY) {
      int type = translateId(unitId);
      battleMap.spawnObject((byte)type, tileX, tileY);
   }

   /**
    * Spawns with a key that is already translated, as stored for saved units.
    */
   private void setTile(int map, int type, int tileX, int tileY) {
      battleMap.spawnObject((byte)type, tileX, tileY);
   }

   /**
    * Translates a script unit id before applying the operation.
    */
   public static int queryUnitFlag(int op, int map, int unitId) {
      return applyUnitFlag(op, map, translateId(unitId));
   }

   // op 0 removes the unit and records it; op 1 returns 0 if unknown, 1 if removed, 2 if kept.
   public static int applyUnitFlag(int op, int map, int unitKey) {
      // The key joins the map number with the unit key, formatted in base 10 with widths 2 and 3.
      String key = new StringBuffer().append(GameData.formatNumber(map, 10, 2, '0')).append(GameData.formatNumber(unitKey, 10, 3, '0')).toString();
      switch(op) {
      case 0:
         // Removal writes "0" under the key, deletes the unit from unitTable and clears its tile;
         // an absent unit changes nothing.
         Unit unit = getUnit(unitKey);
         if (unit != null) {
            stateTable.put(key, String.valueOf(0));
            unitTable.remove(String.valueOf(unitKey));
            battleMap.setObjectAtPixel(unit.state[1], unit.state[2], (byte)0);
         }

         return 0;
      case 1:
         // A stored "1" gives 2, any other stored value 1, and no entry 0.
         return stateTable.containsKey(key) ? (Integer.parseInt((String)stateTable.get(key)) == 1 ? 2 : 1) : 0;
      default:
         return 0;
      }
   }

   /**
    * Looks a unit up by script id through the map's id table.
    */
   public static Unit findUnit(int unitId) {
      return getUnit(translateId(unitId));
   }

   /**
    * Keys are the string form of the translated unit key.
    */
   public static Unit getUnit(int unitKey) {
      return (Unit)unitTable.get(String.valueOf(unitKey));
   }

   // The second half of the map's id table holds script ids, the first half the matching keys.
   private static int translateId(int unitId) {
      // With a table {5, 6, 7, 20, 21, 22}, half is 3; id 21 sits at index 4, so the result is -6,
      // the negated value at index 1.
      int half = GameData.unitIds[mapId].length >> 1;

      for(int index = half; index < half << 1; ++index) {
         if (GameData.unitIds[mapId][index] == unitId) {
            return -GameData.unitIds[mapId][index - half];
         }
      }

      // An id missing from the table gives key 0.
      return 0;
   }

   /**
    * Reads an inclusive range as hexadecimal; in "P1E", parseHex(buffer, 1, 2) reads "1E" and
    * returns 30.
    */
   private static int parseHex(StringBuffer buffer, int from, int to) {
      ++to;
      char[] digits = new char[to - from];
      buffer.getChars(from, to, digits, 0);
      return Integer.parseInt(new String(digits), 16);
   }

   /**
    * Removes a parsed command from the front, so the next command is always at index 0.
    */
   private void consumeScript(int count) {
      this.scriptBuffer.delete(0, count);
   }

   // op 0 stores a tile state and applies it to the map; op 1 reads it back, -1 if unset.
   public static byte accessFlag(int op, int map, int tileX, int tileY, byte value) {
      // The 6-character key is a 2-digit decimal map followed by x and y as 2-digit hex, so it
      // cannot collide with the 5-character unit keys.
      String mapKey = GameData.formatNumber(map, 10, 2, '0');
      String xKey = GameData.formatNumber(tileX, 16, 2, '0');
      String yKey = GameData.formatNumber(tileY, 16, 2, '0');
      String key = new StringBuffer().append(mapKey).append(xKey).append(yKey).toString();
      switch(op) {
      case 0:
         // Storing also writes the value into the map's object grid at that tile.
         stateTable.put(key, String.valueOf(value));
         battleMap.setObjectAtTile(tileX, tileY, value);
         return 0;
      case 1:
         if (stateTable.containsKey(key)) {
            return (byte)Integer.parseInt((String)stateTable.get(key));
         }

         return -1;
      default:
         return 0;
      }
   }

   /**
    * Sums the script counts of all maps before scriptMap and adds the script index; if map 0 has 5
    * scripts and map 1 has 3, script 2 of map 2 uses slot 10.
    */
   private int computeFlagOffset(int script) {
      int offset = 0;

      for(int map = 0; map < this.scriptMap; ++map) {
         offset += GameData.scriptIndex[(map << 1) + 1];
      }

      return offset + script;
   }

   public void markUnitTile(Unit unit) {
      // Marks the unit's tile in the occupancy grid with its key stats[0]. Elsewhere in this
      // class, occupant 0 clears a tile.
      int x = unit.state[1];
      int y = unit.state[2];
      battleMap.setObjectAtPixel(x, y, (byte)unit.stats[0]);
   }

   /**
    * Draws the map at the camera unless a map change is loading, then the floating messages, the
    * name mark with life numbers and bar, and for fade modes the fade with an optional region name
    * and load bar.
    */
   private void drawBattle(Graphics graphics) {
      if (!this.transitioning) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         graphics.setClip(0, 0, screenWidth, screenHeight);
         battleMap.render(graphics, cameraX, cameraY, false);
      }

      this.drawFloatingMessages(graphics);
      // The bar rectangle is x, y, width and height: it starts right of the name mark, one line
      // down, and is 3 px tall.
      int[] hpBar = new int[]{charWidth + 4, fontHeight, centerX - charWidth - 4, 3};
      graphics.setColor(16777215);
      GameData.drawOutlinedText(graphics, "云", 2, 2, 0, 0, 16777215);
      graphics.drawString(new StringBuffer().append(String.valueOf(hero.stats[4])).append("/").append(String.valueOf(hero.stats[5])).toString(), charWidth + 4, 0, 0);
      graphics.setColor(14753053);
      // The life bar is stats[4] over stats[5], scaled to the bar width. With charWidth 12 the bar
      // is 88 px, and 50 of 100 fills 44 px.
      int filled = hero.stats[4] * hpBar[2] / hero.stats[5];
      graphics.fillRect(hpBar[0], hpBar[1], filled, hpBar[3]);
      graphics.setColor(0);
      graphics.drawRect(hpBar[0], hpBar[1], hpBar[2], hpBar[3]);
      switch(this.transitionMode) {
      case 2:
      case 3:
         this.drawFade(graphics);
         // The region name appears only near full darkness, when fadeCounter passes 235.
         if (this.effectId != -1 && this.fadeCounter > 235) {
            graphics.setFont(largeFont);
            GameData.drawOutlinedText(graphics, GameData.regionNames[this.effectId], centerX, centerY, Graphics.HCENTER | Graphics.BOTTOM, 16777215, 8947848);
            // During an 'R' map change the bar shows loadPercent, which setLoadPercent and each
            // loaded image raise.
            if (this.transitioning) {
               int barLeft = 15;
               int barTop = screenHeight - 15;
               int barLength = screenWidth - (barLeft << 1);
               int barThickness = 6;
               graphics.setColor(16777215);
               graphics.drawRoundRect(barLeft - 2, barTop - 2, barLength + 4, barThickness + 3, 4, 4);
               graphics.setColor(16770658);
               graphics.fillRoundRect(barLeft, barTop, this.loadPercent * barLength / 100, barThickness, 4, 4);
            }

            graphics.setFont(smallFont);
         }
         break;
      default:
         break;
      }

   }

   // Draws the messages rising at the bottom of the screen; the first character selects the color.
   public void drawFloatingMessages(Graphics graphics) {
      if (floatingMessages != null && floatingMessages.size() > 0) {
         int[] area = new int[]{0, 0, screenHeight - 45, screenWidth, 45};
         graphics.setClip(area[1], area[2], screenWidth, area[4]);

         for(int index = 0; index < floatingMessages.size(); ++index) {
            String[] message = (String[])floatingMessages.elementAt(index);
            // Every paint moves a message 2 px up from its stored y.
            int y = Integer.parseInt(message[1]);
            y -= 2;
            switch(message[0].charAt(0)) {
            case '0':
               graphics.setColor(16711680);
               break;
            case '1':
               graphics.setColor(16777215);
               break;
            case '2':
               graphics.setColor(65280);
               break;
            case '3':
               graphics.setColor(16776960);
               break;
            default:
               break;
            }

            graphics.drawString(message[0].substring(1), area[1], y, Graphics.BOTTOM | Graphics.LEFT);
            // A message is taken out and put back at the same place while it is still below the
            // top of the area; one starting at y 200 with the top at 163 is drawn 19 times.
            floatingMessages.removeElementAt(index);
            if (y > area[2]) {
               message[1] = String.valueOf(y);
               floatingMessages.insertElementAt(message, index);
            } else {
               // After dropping an expired message the index steps back so the element that moved
               // into its place is not skipped.
               --index;
            }
         }

         graphics.setClip(0, 0, screenWidth, screenHeight);
      }

   }

   /**
    * Painting at once shows progress while loading runs synchronously on the game thread.
    */
   private void setLoadPercent(int percent) {
      this.loadPercent = percent;
      this.repaint();
      this.serviceRepaints();
   }

   /**
    * The selection only decides, through updateBattle, whether the camera follows the hero; a null
    * selection keeps the camera still.
    */
   private void setSelectedUnit(Unit unit) {
      this.selectedUnit = unit;
   }

   /**
    * No selection leaves the camera where it is.
    */
   public void centerOnSelected() {
      if (this.selectedUnit == null) {
         return;
      }

      this.setCamera(this.selectedUnit.state[1], this.selectedUnit.state[2]);
   }

   /**
    * The camera point is the map pixel drawBattle passes to battleMap.render and the centre of the
    * area in which updateUnits lets units act.
    */
   public void setCamera(int x, int y) {
      cameraX = x;
      cameraY = y;
   }

   /**
    * Loads a map in a fixed order: clear messages, load the map view, read scripts and texts, work
    * out image groups, then read the images, with the load bar moving from 2 to 95.
    */
   private void loadMap(int map, boolean fromSave) {
      floatingMessages.removeAllElements();
      this.setLoadPercent(2);
      battleMap.loadMap(map, fromSave);
      this.loadMapData(map);
      this.setLoadPercent(3);
      this.updateTileSets(map);
      this.setLoadPercent(5);
      this.loadPendingImages(map);
      this.setLoadPercent(95);
   }

   /**
    * Scripts restart their round-robin search at the first script of the new map; a read failure
    * is printed and leaves the previous values.
    */
   private void loadMapData(int map) {
      try {
         this.loadScript(map);
         firstScript = 0;
         lastScript = (short)(scriptLines.length - 1);
         nextScript = firstScript;
         this.mapTexts = this.loadMapText(map);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   // Reads the map's scripts; each script ends with '#'.
   public void loadScript(int map) throws Exception {
      StringBuffer buffer = new StringBuffer();

      try {
         // The header is a short count followed by that many ints, read once and cached; entry 2m
         // is the byte offset of map m's scripts after the header and entry 2m + 1 its script
         // count.
         InputStream input = this.getClass().getResourceAsStream("/res/script.bin");
         DataInputStream stream = new DataInputStream(input);
         if (GameData.scriptIndex == null) {
            GameData.scriptIndex = new int[stream.readShort()];

            for(int index = 0; index < GameData.scriptIndex.length; ++index) {
               GameData.scriptIndex[index] = stream.readInt();
            }
         } else {
            stream.skip(2 + (GameData.scriptIndex.length << 2));
         }

         // Later calls skip the header, 2 bytes plus 4 per entry, before jumping to the map's
         // scripts.
         stream.skip(GameData.scriptIndex[map << 1]);
         scriptLines = new String[GameData.scriptIndex[(map << 1) + 1]];

         for(int line = 0; line < scriptLines.length; ++line) {
            char ch;
            // Bytes are read as characters up to and including '#', which stays in the line so
            // execScript can find the end.
            do {
               buffer.append(ch = (char)stream.read());
            } while(ch != '#');

            scriptLines[line] = buffer.toString();
            buffer.delete(0, buffer.length());
         }
         stream.close();
      } catch (Exception e) {
      }

   }

   /**
    * Reads the map's texts as consecutive UTF strings from the text resource.
    */
   public String[] loadMapText(int map) throws Exception {
      // Entry 2m of textOffsets is the text count of map m and entry 2m - 1 its byte offset; map 0
      // starts at 0.
      String[] texts = new String[GameData.textOffsets[map << 1]];
      long offset = 0L;
      if (map > 0) {
         offset = GameData.textOffsets[(map << 1) - 1];
      }

      InputStream input = this.getClass().getResourceAsStream("/res/mapdata.text.bin");
      DataInputStream stream = new DataInputStream(input);
      stream.skip(offset);

      for(int index = 0; index < texts.length; ++index) {
         texts[index] = stream.readUTF();
      }

      stream.close();
      return texts;
   }

   /**
    * Writes the whole game state to record 1 of the store and returns whether that succeeded; the
    * store is closed in every case.
    */
   public boolean saveGame() {
      boolean success = false;
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore("RMS_ZY2_NS40", true);
         if (store == null) {
            return success;
         }

         // An empty store first gets a 1-byte placeholder, so record 1 exists for setRecord.
         if (store.getNumRecords() == 0) {
            store.addRecord(new byte[]{0}, 0, 1);
         }

         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         // Record layout, which loadGame reads in the same order: int playTime, byte mapId, short
         // n with n int stats, short m with m int state, short with the flag bytes, short unit
         // count with (UTF key, short x, y, state[5], state[6]) for each unit, short loadedTiles,
         // short entry count with UTF key/value pairs, int saveCharges.
         out.writeInt(playTime);
         System.out.println("-----------save-------------");
         out.writeByte(mapId);
         out.writeShort(hero.stats.length);

         for(int index = 0; index < hero.stats.length; ++index) {
            out.writeInt(hero.stats[index]);
         }

         out.writeShort(hero.state.length);

         // The hero state is written from the last entry to the first, and loadGame fills it in
         // the same reverse order, so the order is kept.
         for(int index = hero.state.length - 1; index >= 0; --index) {
            out.writeInt(hero.state[index]);
         }

         out.writeShort(flags.length);
         out.write(flags, 0, flags.length);
         out.writeShort(unitTable.size());
         Enumeration unitKeys = unitTable.keys();

         while(unitKeys.hasMoreElements()) {
            String key = (String)unitKeys.nextElement();
            out.writeUTF(key);
            // Each unit is written under its unitTable key, which loadGame parses back into an
            // int.
            out.writeShort(((Unit)unitTable.get(key)).state[1]);
            out.writeShort(((Unit)unitTable.get(key)).state[2]);
            out.writeShort(((Unit)unitTable.get(key)).state[5]);
            out.writeShort(((Unit)unitTable.get(key)).state[6]);
         }

         out.writeShort(loadedTiles);
         out.writeShort(stateTable.size());
         Enumeration stateKeys = stateTable.keys();

         while(stateKeys.hasMoreElements()) {
            String key = (String)stateKeys.nextElement();
            out.writeUTF(key);
            out.writeUTF((String)stateTable.get(key));
         }

         out.writeInt(saveCharges);
         System.out.println("-----------end-------------");
         byte[] data = bytes.toByteArray();
         // Record 1 is replaced, so only the latest save is kept.
         store.setRecord(1, data, 0, data.length);
         success = true;
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            if (store != null) {
               store.closeRecordStore();
            }
         } catch (Exception e) {
         }
      }

      System.gc();
      return success;
   }

   /**
    * Reads record 1 into static fields and the arrays prepareGame uses; false means the caller
    * starts a new game.
    */
   public boolean loadGame() {
      boolean success = false;
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore("RMS_ZY2_NS40", true);
         if (store == null) {
            return success;
         }

         // A store without exactly one record gets a placeholder added and counts as no save.
         if (store.getNumRecords() != 1) {
            store.addRecord(new byte[]{0}, 0, 1);
            return success;
         }

         byte[] record = store.getRecord(1);
         ByteArrayInputStream bytes = new ByteArrayInputStream(record);
         DataInputStream in = new DataInputStream(bytes);
         playTime = in.readInt();
         mapId = in.readByte();
         // With no previous map, updateTileSets loads all of the saved map's image groups.
         prevMapId = -1;
         heroStats = null;
         heroStats = new int[in.readShort()];

         for(int index = 0; index < heroStats.length; ++index) {
            heroStats[index] = in.readInt();
         }

         heroPosition = null;
         heroPosition = new int[in.readShort()];

         // Filled from the last index down, matching the order saveGame wrote.
         for(int index = heroPosition.length - 1; index >= 0; --index) {
            heroPosition[index] = in.readInt();
         }

         flags = new byte[in.readShort()];
         in.read(flags, 0, flags.length);
         short unitCount = in.readShort();
         unitSpawns = new int[unitCount][5];

         for(int index = 0; index < unitCount; ++index) {
            // Row layout is key, x, y, action and direction, as spawnUnits reads it.
            unitSpawns[index][0] = Integer.parseInt(in.readUTF());
            unitSpawns[index][1] = in.readShort();
            unitSpawns[index][2] = in.readShort();
            unitSpawns[index][3] = in.readShort();
            unitSpawns[index][4] = in.readShort();
         }

         // The saved image count becomes the divisor of the loading bar on this path.
         totalTiles = in.readShort();
         // The table is replaced rather than cleared, so no entry from the previous game remains.
         stateTable = null;
         stateTable = new Hashtable();

         for(int index = in.readShort() - 1; index >= 0; --index) {
            String key = in.readUTF();
            stateTable.put(key, in.readUTF());
         }

         saveCharges = in.readInt();
         success = true;
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            if (store != null) {
               store.closeRecordStore();
            }
         } catch (Exception e) {
         }
      }

      return success;
   }

   /**
    * Linear search used to compare the image groups of two maps.
    */
   private boolean containsByte(byte value, byte[] values) {
      for(int index = values.length - 1; index >= 0; --index) {
         if (value == values[index]) {
            return true;
         }
      }

      return false;
   }

   /**
    * Reads the image resource in order, decoding the pending images and skipping the bytes of the
    * others, and stops once none is pending.
    */
   public void loadPendingImages(int map) {
      if (this.tilesToLoad.size() == 0) {
         return;
      }

      DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/res/mapdata.spg"));

      try {
         int index = 0;

         // index walks the images from 0 while remaining bounds the pass by the array length.
         for(int remaining = tileImages.length; remaining >= 0 && this.tilesToLoad.size() != 0; --remaining) {
            int pending = this.tilesToLoad.indexOf(String.valueOf(index));
            if (pending == -1) {
               // Image i takes imageOffsets[i + 1] - imageOffsets[i] bytes; with offsets {0, 100,
               // 250}, image 1 is 150 bytes starting at 100.
               stream.skipBytes((int)(GameData.imageOffsets[index + 1] - GameData.imageOffsets[index]));
            } else {
               this.tilesToLoad.removeElementAt(pending);
               byte[] data = new byte[(int)(GameData.imageOffsets[index + 1] - GameData.imageOffsets[index])];
               stream.readFully(data, 0, data.length);
               tileImages[index] = Image.createImage(data, 0, data.length);
               ++loadedTiles;
               ++this.loadProgress;
               // Each loaded image adds 10 to the map-change bar and 1 to the loading screen bar.
               this.loadPercent += 10;
               this.repaint();
            }

            ++index;
         }
      } catch (Exception e) {
      } finally {
         try {
            stream.close();
         } catch (Exception e) {
         }
      }

   }

   // Works out which image groups the new map needs and frees those only the previous map used.
   private void updateTileSets(int map) {
      // Starts with empty load and unload lists each time.
      this.tilesToLoad = null;
      this.tilesToUnload = null;
      this.tilesToLoad = new Vector();
      this.tilesToUnload = new Vector();
      // The first call only sizes tileImages to the number of images in the resource and schedules
      // nothing.
      if (tileImages == null) {
         tileImages = new Image[GameData.imageOffsets.length - 1];
      } else {
         // Groups of the previous map that the new map does not use are freed; going from map 3 to
         // map 4 frees group 4.
         if (prevMapId != -1) {
            for(int index = 0; index < tileGroups[prevMapId].length; ++index) {
               if (tileGroups[prevMapId][index] > -1 && !this.containsByte(tileGroups[prevMapId][index], tileGroups[map]) && !this.tilesToUnload.contains(String.valueOf(tileGroups[prevMapId][index]))) {
                  this.tilesToUnload.addElement(String.valueOf(tileGroups[prevMapId][index]));
               }
            }
         }

         for(int index = 0; index < tileGroups[map].length; ++index) {
            // With no previous map every group of the map is loaded; otherwise only new ones, so
            // map 3 to map 4 loads 5 and 6.
            if (prevMapId == -1) {
               this.tilesToLoad.addElement(String.valueOf(tileGroups[map][index]));
            } else if (tileGroups[map][index] > -1 && !this.containsByte(tileGroups[map][index], tileGroups[prevMapId]) && !this.tilesToLoad.contains(String.valueOf(tileGroups[map][index]))) {
               this.tilesToLoad.addElement(String.valueOf(tileGroups[map][index]));
            }
         }

         // Freed entries are nulled and loadedTiles lowered before collecting garbage, making room
         // for the images loadPendingImages reads next.
         for(int index = this.tilesToUnload.size() - 1; index >= 0; --index) {
            tileImages[Integer.parseInt((String)this.tilesToUnload.elementAt(index))] = null;
            --loadedTiles;
         }

         System.gc();
      }
   }

   /**
    * Selects overlay page type, remembers the current phase in prevPhase and switches to phase
    * 127, where drawing and keys go to the overlay.
    */
   public void openOverlay(int type) {
      if (overlay == null) {
         overlay = new SmsTextPage(this);
      }

      this.overlayType = type;
      overlay.select((byte)this.overlayType);
      prevPhase = phase;
      phase = 127;
   }

   /**
    * Type 0 and type 2 overlays take keys through different handlers; other types ignore keys
    * here.
    */
   public void handleOverlayKey(int key) {
      if (overlay == null) {
         return;
      }

      switch(this.overlayType) {
      case 0:
         overlay.onKey(key);
         break;
      case 2:
         overlay.onKeyNav(key);
         break;
      default:
         break;
      }
   }

   /**
    * Draws nothing until an overlay exists.
    */
   public void drawOverlay(Graphics graphics) {
      if (overlay != null) {
         overlay.render(graphics);
      }

   }
}
