import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * state holds [0] type, [1,2] position, [3,4] move target, [5] action, [6] direction, [7]
 * animation time. stats holds [0] collision id, [2] level, [3] step, [4] hp, [5] max hp, [6]
 * attack, [7] armor, [8] exp, [9] exp to next level.
 */
public abstract class Unit implements Fonts{
	public int result=0;
	public static Random random=new Random();
	
	public int frames;				// 已经绘制的个数,每次切换动作/方向时置0, fight(),defend(),dyingAction()中每次绘制前+1
	public int[] state;
	public int[] stats;
	public Vector popups=new Vector();
	public String name;
	public int lastDirection;	// 受击时攻击者的朝向,后撤时按这个方向移动
	
	public abstract int act(int value);
	public abstract void render(Graphics g,int x,int y);

	/**
	 * Copying keeps a caller's template array from being shared between units.
	 */
	public void setState(int[] s){
		state = new int[s.length];
		System.arraycopy(s,0,state,0,state.length);
	}
	public void setStats(int[] s){
		stats = new int[s.length];
		System.arraycopy(s,0,stats,0,stats.length);
	}
	
	public void applyDamage(int damage,String showText) {
		String addStr="0";
		if(showText==null){
			showText=(String.valueOf(-damage));
		}else{
			addStr="0";
		}
		popups.addElement(new String[]{showText,addStr});	// 显示数据
		if(damage>stats[4]){
			damage=stats[4];	// 显示的是原始伤害值,实际扣血不超过剩余血量
		}
		stats[4]-=damage;
		if(stats[4]<0){
			stats[4]=0;	// 最低血量为0
		}
	}

	public boolean isDead(){
		return (stats[4]<=0)||(state[5]==6);
	}

	public void setPosition(int x,int y){
		state[1]=x;
		state[2]=y;
	}
	
	public void setTarget(int x,int y){
		state[3]=x;
		state[4]=y;
	}
	
	public void setDirection(int value){
		frames = 0;
		state[6]=value;
	}
	
	public void setAction(int value){
		frames=0;
		state[5]=value;
		state[7]=0;
	}
	
	public int oppositeDirection(){
		// Swaps direction 0 with 1 and 2 with 3.
		return (state[6]==0||state[6]==2)?(state[6]+1):(state[6]-1);
	}
	
	/**
	 * Example: attack 100 with a roll of 100% against armor 20 gives 75-20 = 55, plus the 25 that
	 * ignores armor, for 80. Each part is floored at 0 separately. A kill on an EnemySprite is
	 * credited through a cast to Hero.
	 */
	public void attack(Unit e){
		int damage=stats[6];
		if(e instanceof EnemySprite){
			if(GameData.rollChance(10)) damage*=2;
		}
		damage=damage*(90+GameData.randomInt(20))/100;	// 攻击力随机浮动
		int armorPart=0,piercePart=0;
		armorPart = (damage*75/100 - e.stats[7]);
		piercePart = damage*25/100;
		damage=(armorPart<0?0:armorPart)+(piercePart<0?0:piercePart);

		e.applyDamage(damage, null);	// 扣血

		if(e.isDead()){
			if(e instanceof EnemySprite){
				((Hero)this).onKill(e);
			}
			e.setAction(6);	// 死亡
		}else{
			// The hit unit will retreat in the attacker's facing direction.
			e.lastDirection=state[6];
			e.setAction(5);	// 防御
		}
	}

	public int[] getAttackBox(){
		int[] result;
		int frameID;
		int src_frame = GameData.getItemAttr(state[0],state[5],state[6],0);
		int delta=0,i=0;
		int len = Midlet.frameDurations[state[0]][src_frame].length;
		// This picks the last layout frame whose start time is at most state[7]. With durations
		// {3,3,4} and state[7]=5, it picks frame 1.
		for(int j=0;j<len;j++){
			if(state[7] >= delta){
				i=j;
			}
			delta += Midlet.frameDurations[state[0]][src_frame][j];
		}
		len = GameData.itemLayouts[state[0]][src_frame][i].length;
		frameID = GameData.itemLayouts[state[0]][src_frame][i][len - 3];
		int xx = GameData.itemLayouts[state[0]][src_frame][i][len - 2];
		int yy = GameData.itemLayouts[state[0]][src_frame][i][len - 1];
		xx=(state[6] == 1)?-xx:xx;
		// Only items of kind 2 form an attack box. The box is centred on the offset, which is
		// mirrored when facing 1.
		if(GameData.itemData[frameID][0] != 2){
			return null;
		}
		result=new int[]{state[1]+xx-(GameData.itemData[frameID][3]>>1),state[2]+yy-(GameData.itemData[frameID][4]>>1),GameData.itemData[frameID][3],GameData.itemData[frameID][4]};
		return result;
	}

	/**
	 * The box is anchored at the feet and is 20 wide. It is 46 tall for type 2 and 30 tall
	 * otherwise.
	 */
	public int[] getBounds(){
		if(state[0] == 2){
			return new int[]{state[1]-10,state[2]-46,20,46};
		}else{
			return new int[]{state[1]-10,state[2]-30,20,30};
		}
	}
	
	public boolean hasAttackFrame(){
		return getFrameValue() != -1;
	}
	
	public int getFrameValue(){
		int index=GameData.getItemAttr(state[0],state[5],state[6],0);
		int len = Midlet.frameEvents[state[0]][index].length;
		// Events come in groups of 4: time, step, value and duration.
		for(int i=0;i<len;i+=4){
			if(Midlet.frameEvents[state[0]][index][i] == state[7]){
				return Midlet.frameEvents[state[0]][index][i+2];
			}
		}
		return -1;
	}

	public void advance() {				// 前冲
		int offset = getFrameStep(true);
		if(offset!=0){
			int s=stats[3];
			// The step size is swapped in temporarily and restored, so the event offset drives
			// tryMove.
			stats[3]=offset;
			tryMove(state[6]);
			stats[3]=s;
		}
	}
	
	public void retreat() {				// 后撤
		int offset = -getFrameStep(true);
		if(offset!=0){
			int s=stats[3];
			stats[3]=offset;
			tryMove(lastDirection);
			stats[3]=s;
		}
	}
	
	public int getFrameStep(boolean addStep) {	// 获取序列帧的偏移值
		int index=GameData.getItemAttr(state[0],state[5],state[6],0),i,len;
		len=Midlet.frameEvents[state[0]][index].length;
		for(i=0;i<len;i+=4) {
			if(Midlet.frameEvents[state[0]][index][i]==state[7])
				return Midlet.frameEvents[state[0]][index][i+1];
		}
		return 0;
	}
	
	public int getFrameDuration() {		// 获取序列帧的帧持续时间
		int index=GameData.getItemAttr(state[0],state[5],state[6],0),i,len;
		len=Midlet.frameEvents[state[0]][index].length;
		for(i=0;i<len;i+=4) {
			if(Midlet.frameEvents[state[0]][index][i]==state[7])
				return Midlet.frameEvents[state[0]][index][i+3];
		}
		return 0;
	}
	
	public boolean tryMove(int direction){
		boolean result=true;
		// The unit's own cell is cleared first so it does not block itself. stats[0] is then
		// written back at the final position.
		WarGameCanvas.battleMap.setObjectAtPixel(state[1],state[2],(byte)0);
		clampMove(direction);
		if(GameData.isBlocked(state[3],state[4])){
			// When blocked, the target is reset to the current position.
			setTarget(state[1],state[2]);
			result=false;
		}else{
			setPosition(state[3],state[4]);
		}
		WarGameCanvas.battleMap.setObjectAtPixel(state[1],state[2],(byte)stats[0]);
		return result;
	}

	/**
	 * Moves the target by stats[3] only if it stays inside the map. Direction 0 is -x, 1 is +x, 2
	 * is -y and 3 is +y.
	 */
	public void clampMove(int direction){
		switch(direction){
			case 0:
				if(state[3]>stats[3]){
					state[3]=state[3]-stats[3];
				}
				break;
			case 1:
				if(state[3]<MapView.mapPixelWidth-stats[3]){
					state[3]=state[3]+stats[3];
				}
				break;
			case 2:
				if(state[4]>stats[3]){
					state[4]=state[4]-stats[3];
				}
				break;
			case 3:
				if(state[4]<MapView.mapPixelHeight-stats[3]){
					state[4]=state[4]+stats[3];
				}
				break;
		}
	}
}
