/*
 * A unit with no behaviour: act always returns 0, and render looks up the group with action and
 * facing 0, storing drawFrame's returned frame in state[7].
 */
import javax.microedition.lcdui.Graphics;

public class IdleSprite extends Unit {

   public IdleSprite() {
      this.frames = 0;
   }

   public int act(int keys) {
      return 0;
   }

   public void render(Graphics g, int mapX, int mapY) {
      int groupId = GameData.getItemAttr(this.state[0], 0, 0, 0);
      this.state[7] = GameData.drawFrame(g, this.state[0], groupId, mapX, mapY, this.state[7], this.state[6] == 1);
   }
}
