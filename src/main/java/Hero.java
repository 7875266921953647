import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Hero extends Unit{
	public static final String[] messages={"升级 ","得经验 ","得金钱 ","得<",">","包裹已满！"};
	private int action;
	public int counter=0;
	
	public int killCount;	// 杀敌数
	
	public void clampHp() {
		if(stats[4]>stats[5]){
			stats[4]=stats[5];
		}
	}
	
	public void heal(int value) {
		addHp(value);
		addMessage(0, "加血："+value);
		clampHp();
	}
	
	/**
	 * state[5] selects the handler. result is reset every tick, and dyingAction sets it to 100
	 * once the death animation ends.
	 */
	public int act(int dire){
		result = 0;
		resolveAction();
		switch(state[5]){
			case 0:
				moveAction();
				break;
			case 1:
				attackAction();
				break;
			case 4:
				fight();
				break;
			case 5:
				defend();
				break;
			case 6:
				dyingAction();
				break;
		}

		return result;
	}

	public void render(Graphics g,int x,int y){
		switch(state[5]){
			case 2:
				// Action 2 holds its first animation frame.
				state[7] = 0;
				break;
		}
		drawFrame(g,x,y,GameData.getItemAttr(state[0],state[5],state[6],0));
	}

	private void drawFrame(Graphics g,int x,int y,int frame){
		state[7]=GameData.drawFrame(g,state[0],frame,x,y,state[7],state[6]==1);
	}

	/**
	 * Keys 0-3 turn the hero and switch to action 1, and key 4 starts action 4. No key (100)
	 * leaves the action unchanged.
	 */
	public void moveAction(){
		switch(action){
			case 0:
			case 1:
			case 2:
			case 3:
				if(state[6] != action){
					state[6] = action;
				}
				setAction(1);
				break;
			case 4:
				setAction(4);
				break;
		}
	}

	public void attackAction(){
		switch(action){
			case 0:
			case 1:
			case 2:
			case 3:
				if(state[6] != action){
					state[6] = action;
				}
				tryMove(action);
				break;
			case 4:
				setAction(4);
				break;
			// With no key pressed the hero returns to action 0.
			case 100:
				setAction(0);
				break;
		}
	}

	public void fight(){
		frames++;
		advance();
		if(hasAttackFrame()){
			if(!attackAllInRange()){
				// Time advances only on a frame with no event or on a miss. After a hit, state[7]
				// is left for drawFrame to move on.
				state[7]+=getFrameDuration();
			}
		}else{
			state[7]+=getFrameDuration();
		}
		// frames > 1 stops the animation from ending on the first tick, when state[7] is still 0.
		if(frames > 1 && (state[7] == 0)){
			setAction(0);
		}
	}

	public void defend(){
		frames++;
		retreat();
		if(frames > 1 && (state[7] == 0)){
			setAction(0);
		}
	}

	public void dyingAction(){
		frames++;
		if(frames > 1 && (state[7] == 0)){
			result = 100;
		}
	}
	
	/**
	 * Dying enemies (action 6) are skipped so they cannot be hit again. Returns true if at least
	 * one enemy was hit.
	 */
	public boolean attackAllInRange(){
		boolean ret=false;
		Unit e;
		int[] attackBox,bounds;
		attackBox=getAttackBox();
		for(Enumeration keys=WarGameCanvas.unitTable.keys();keys.hasMoreElements();){
			e = (Unit)WarGameCanvas.unitTable.get(keys.nextElement());
			if(e instanceof EnemySprite){
				switch(e.state[5]){
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 7:
						bounds=e.getBounds();
						if(GameData.rectsOverlap(attackBox,bounds)){
							ret=true;
							attack(e);
						}
						break;
				}
			}
		}
		return ret;
	}

	/**
	 * Uses integer division. Level 5 gives 20*125/100+30 = 55.
	 */
	public static int expToNext(int level){
		return 20*(level*level*level)/100+30;
	}

	public void setLevel(int level){
		stats[2]=level;
		stats[5]=6*60*(level*level)/100+350;		// 最大血量
		stats[4]=stats[5];						// 当前血量
		stats[6]=60*(level*level)/100+80;			// 基础攻击力
		stats[7]=10*(level*level)/100+20;			// 基础护甲
		stats[9]=expToNext(level);				// 下一级经验
	}
	
	/**
	 * Leftover exp carries over to the next level. Returns the final new level, or -1 if there was
	 * no level-up.
	 */
	public int levelUp(){
		int result = -1;
		while(stats[8]>=stats[9]){//使用while循环可以连续升多级
			stats[8]-=stats[9];
			result = stats[2]+1;
			setLevel(result);
		}
		return result;
	}
	
	public void resolveAction(){
		action=100;
		// The 100 default means no key.
		switch(WarGameCanvas.keyCode){
			case 1:
			case Canvas.KEY_NUM2:
				action=2;
				break;
			case 2:
			case Canvas.KEY_NUM8:
				action=3;
				break;
			case 3:
			case Canvas.KEY_NUM4:
				action=0;
				break;
			case 4:
			case Canvas.KEY_NUM6:
				action=1;
				break;
			case 5:
			case Canvas.KEY_NUM5:
				action=4;
				break;
		}
	}
	
	public void addHp(int value){
		stats[4]+=value;
		if(stats[4]>stats[5]){
			stats[4]=stats[5];
		}
	}
	
	public void addMessage(int color,String text){
		String[] m=new String[2];
		m[0]=""+color+text;
		// The y position starts at screenHeight and stacks below it by fontHeight per queued
		// message.
		m[1]=""+(WarGameCanvas.screenHeight+(WarGameCanvas.floatingMessages.size())*WarGameCanvas.fontHeight);
		WarGameCanvas.floatingMessages.addElement(m);
	}
	
	public void onKill(Unit e){
		killCount++;
		// The queue is created here before addMessage adds to it.
		if(WarGameCanvas.floatingMessages == null){
			WarGameCanvas.floatingMessages = new Vector();
		}
		int exp=e.stats[8];						// 怪物身上记录的经验
		stats[8]+=exp;
		int level=levelUp();					// 升级
		if(level != -1){
			addMessage(0,messages[0]+level);	// 显示升级信息
		}
	}
}
