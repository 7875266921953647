/*
 * Drives one enemy unit per tick: act dispatches on the action in state[5] to a tick method, and
 * each of those can switch action through setAction and set result, which act returns. Wander (0)
 * and patrol (1) hand over to each other when stateTimer runs out and turn randomly when
 * actionTimer runs out. Either switches to pursue (7) while the unit is inside its chase zone and
 * the hero is inside its overlap box. Pursue steps toward the hero and switches to fight (4) in
 * attack range. The zones are centred on savedX/savedY, which pursue and defend move to the unit's
 * current position.
 */
import javax.microedition.lcdui.Graphics;

public class EnemySprite extends Unit {
   public int savedX;
   public int savedY;
   private int pauseTimer;
   private int cooldown;
   public int stateTimer;
   public int actionTimer;


   public int act(int keys) {
      // Cleared every tick so that a 100 set by finish or attackTarget is returned only on the
      // tick that set it.
      this.result = 0;
      switch(this.state[5]) {
      case 0:
         this.wander();
         break;
      case 1:
         this.patrol();
         break;
      case 4:
         this.fight();
         break;
      case 5:
         this.defend();
         break;
      case 6:
         this.finish();
         break;
      case 7:
         this.pursue();
         break;
      case 8:
         this.attackTarget();
      case 2:
      case 3:
      }

      return this.result;
   }

   public void render(Graphics g, int mapX, int mapY) {
      switch(this.state[5]) {
      case 2:
         // Action 2 always draws from frame 0, because the stored frame index is reset before
         // drawing.
         this.state[7] = 0;
         break;
      case 8:
         // Action 8 draws group 12 of item 0, whatever the unit's own item is, and skips the
         // facing-based lookup.
         this.state[7] = GameData.drawFrame(g, 0, 12, mapX, mapY, this.state[7], false);
         return;
      default:
         break;
      }

      // The frame group comes from the unit's item (state[0]), action and facing, and facing 1 is
      // passed as drawFrame's boolean; the returned frame is stored in state[7], which fight,
      // defend and finish read back.
      int groupId = GameData.getItemAttr(this.state[0], this.state[5], this.state[6], 0);
      this.state[7] = GameData.drawFrame(g, this.state[0], groupId, mapX, mapY, this.state[7], this.state[6] == 1);
   }

   public void setAction(int action) {
      super.setAction(action);
      switch(action) {
      case 0:
         this.stateTimer = 40 + GameData.randomInt(100);
         break;
      case 1:
         this.stateTimer = 40 + GameData.randomInt(100);
         break;
      case 7:
         // Makes pursue wait 15 ticks before its first step toward the hero.
         this.cooldown = 15;
      }

      // Every action change restarts the turn timer, at 40 plus GameData.randomInt(20).
      this.actionTimer = this.nextDelay();
   }

   public int nextDelay() {
      return 40 + GameData.randomInt(20);
   }

   public void wander() {
      if(this.inChaseZone() && this.overlapsPlayer()) {
         this.setAction(7);
      } else {
         --this.stateTimer;
         --this.actionTimer;
         if(this.stateTimer < 0) {
            this.setAction(1);
         } else if(this.actionTimer < 0) {
            this.actionTimer = this.nextDelay();
            this.setDirection(GameData.randomInt(4));
         }

      }
   }

   public void patrol() {
      if(this.inChaseZone() && this.overlapsPlayer()) {
         this.setAction(7);
      } else {
         --this.stateTimer;
         --this.actionTimer;
         if(this.stateTimer < 0) {
            this.setAction(0);
         } else if(this.actionTimer < 0) {
            this.actionTimer = this.nextDelay();
            this.setDirection(GameData.randomInt(4));
         } else {
            // Leaving the home box reverses facing, and a blocked tryMove reverses it again, so
            // the unit bounces back into range.
            if(!this.inHomeZone()) {
               this.setDirection(this.oppositeDirection());
            }

            if(!this.tryMove(this.state[6])) {
               this.setDirection(this.oppositeDirection());
            }
         }

      }
   }

   public void pursue() {
      if(this.inChaseZone() && this.overlapsPlayer()) {
         if(this.inAttackRange()) {
            // pauseTimer is set from stats[9] in fight, so the enemy waits that many ticks
            // between strikes.
            if(this.pauseTimer > 0) {
               --this.pauseTimer;
               return;
            }

            this.setAction(4);
         } else {
            if(this.cooldown > 0) {
               --this.cooldown;
               return;
            }

            // Picks one axis from the quadrant the hero lies in. Per inAttackRange's boxes, 0
            // faces −x, 1 faces +x, 2 faces −y and 3 faces +y. Example: enemy (100,50) and hero
            // (80,70) fail the first three tests, so facing 3 (+y) is chosen.
            if(this.state[1] >= WarGameCanvas.hero.state[1] && this.state[2] >= WarGameCanvas.hero.state[2]) {
               this.setDirection(0);
            } else if(this.state[1] < WarGameCanvas.hero.state[1] && this.state[2] < WarGameCanvas.hero.state[2]) {
               this.setDirection(1);
            } else if(this.state[1] <= WarGameCanvas.hero.state[1] && this.state[2] >= WarGameCanvas.hero.state[2]) {
               this.setDirection(2);
            } else {
               this.setDirection(3);
            }

            this.tryMove(this.state[6]);
         }
      } else {
         // On losing the hero the unit turns around and re-centres its home and chase zones on
         // where it stands, without changing action.
         this.setDirection(this.oppositeDirection());
         this.savedX = this.state[1];
         this.savedY = this.state[2];
      }

   }

   public void defend() {
      ++this.frames;
      this.retreat();
      // Needs at least two ticks in this action, then waits for the stored frame to come back to 0
      // before returning to wander.
      if(this.frames > 1 && this.state[7] == 0) {
         this.setAction(0);
         this.savedX = this.state[1];
         this.savedY = this.state[2];
      }

   }


   public void finish() {
      ++this.frames;
      if(this.frames > 1 && this.state[7] == 0) {

         // Item 1 goes on to action 8; any other item reports 100 at once.
         if(this.state[0] == 1) {
            this.setAction(8);
         } else {
            this.result = 100;
         }
      }
   }

   private void attackTarget() {
      ++this.frames;
      // Within 20 px of the hero on both axes, the hero gets heal(5 + randomInt(10)) and 100 is
      // reported; otherwise 100 is reported after 50 ticks.
      if(Math.abs(this.state[2] - WarGameCanvas.hero.state[2]) < 20 && Math.abs(this.state[1] - WarGameCanvas.hero.state[1]) < 20) {
         WarGameCanvas.hero.heal(GameData.randomInt(10) + 5);
         this.result = 100;
      } else if(this.frames > 50) {
         this.result = 100;
      }

   }

   public void fight() {
      this.advance();
      if(this.hasAttackFrame()) {
         this.strike();
      }

      // A stored frame of 0 means the animation has come back to its start. The pause from
      // stats[9] is then set for pursue, and the unit returns to wander.
      if(this.state[7] == 0) {
         this.pauseTimer = this.stats[9];
         this.setAction(0);
      }

   }


   public void strike() {
      int[] box = this.getAttackBox();
      // Damage lands only while the hero's action is 0 to 4 and the attack box overlaps the hero's
      // bounds.
      switch(WarGameCanvas.hero.state[5]) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
         if(GameData.rectsOverlap(box, WarGameCanvas.hero.getBounds())) {
            this.attack(WarGameCanvas.hero);
         }
      default:
      }
   }

   public void applyDifficulty(int level) {
      // All values use integer division on level². Example, level 10: stats[4]=36+150=186,
      // stats[6]=67, stats[7]=38, stats[8]=22, and stats[9]=10000/3/80=41; at level 0 stats[9] is
      // 62, so the strike pause shrinks as level rises. stats[5] starts equal to stats[4].
      this.stats[4] = 18 * (2 * (level * level)) / 100 + 150;
      this.stats[6] = 7 * (level * level) / 100 + 60;
      this.stats[7] = 8 * (level * level) / 100 + 30;
      this.stats[8] = 15 * (level * level) / 100 + 7;
      this.stats[9] = 10000 / (2 + (1 * (level * level)) / 100) / 80;
      this.stats[5] = this.stats[4];
   }

   public boolean inAttackRange() {
      int x1 = 0;
      int y1 = 0;
      int x2 = 0;
      int y2 = 0;
      // Builds a box stats[11] long in the facing direction and stats[10] wide, centred across it.
      // Example: facing 1 at (100,50) with 20 and 30 gives x 100..130 and y 40..60. Only the
      // hero's position point is tested.
      switch(this.state[6]) {
      case 0:
         x1 = this.state[1] - this.stats[11];
         y1 = this.state[2] - (this.stats[10] >> 1);
         x2 = x1 + this.stats[11];
         y2 = y1 + this.stats[10];
         break;
      case 1:
         x1 = this.state[1];
         y1 = this.state[2] - (this.stats[10] >> 1);
         x2 = x1 + this.stats[11];
         y2 = y1 + this.stats[10];
         break;
      case 2:
         x1 = this.state[1] - (this.stats[10] >> 1);
         y1 = this.state[2] - this.stats[11];
         x2 = x1 + this.stats[10];
         y2 = y1 + this.stats[11];
         break;
      case 3:
         x1 = this.state[1] - (this.stats[10] >> 1);
         y1 = this.state[2];
         x2 = x1 + this.stats[10];
         y2 = y1 + this.stats[11];
      }

      return GameData.inRect(WarGameCanvas.hero.state[1], WarGameCanvas.hero.state[2], x1, y1, x2, y2);
   }

   public boolean overlapsPlayer() {
      // The box is stats[14] by stats[15], centred on the unit. Halving with >>1 drops one from
      // odd sizes, so 15 becomes 14.
      int x1 = this.state[1] - (this.stats[14] >> 1);
      int y1 = this.state[2] - (this.stats[15] >> 1);
      int x2 = this.state[1] + (this.stats[14] >> 1);
      int y2 = this.state[2] + (this.stats[15] >> 1);
      return GameData.inRect(WarGameCanvas.hero.state[1], WarGameCanvas.hero.state[2], x1, y1, x2, y2);
   }

   public boolean inHomeZone() {
      // The home box is stats[12] by stats[13] around savedX/savedY and tests the unit's own
      // position, not the hero's.
      int x1 = this.savedX - (this.stats[12] >> 1);
      int y1 = this.savedY - (this.stats[13] >> 1);
      int x2 = this.savedX + (this.stats[12] >> 1);
      int y2 = this.savedY + (this.stats[13] >> 1);
      return GameData.inRect(this.state[1], this.state[2], x1, y1, x2, y2);
   }

   public boolean inChaseZone() {
      // The chase box works the same way using stats[16] and stats[17], and is usually checked
      // together with overlapsPlayer.
      int x1 = this.savedX - (this.stats[16] >> 1);
      int y1 = this.savedY - (this.stats[17] >> 1);
      int x2 = this.savedX + (this.stats[16] >> 1);
      int y2 = this.savedY + (this.stats[17] >> 1);
      return GameData.inRect(this.state[1], this.state[2], x1, y1, x2, y2);
   }
}
