import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Shows the text page for the selected entry and sends its SMS on confirm. Scroll state and the
 * line table are static, so all instances share one layout.
 */
public class SmsTextPage implements Fonts{
	private static WarGameCanvas game;
	public static byte selected;
	private static final String[] buttonLabels={"确定","取消"};
	private String address;
	private String[] smsTexts;
	private int[] sendCounts;
	public String[] pages;
	private boolean enabled;

	/**
	 * The flag is persisted as record 1 of the "Message" record store by saveState and read back
	 * by loadState.
	 */
	public static byte[] saveData = new byte[2];	// [1]=短信发送成功后置1
	
	private static MessageConnection connection = null;

	private static int firstLine;
	private static int scrollY;

	private static Vector lineStarts;

	private static byte lineHeight=20;
	
	public SmsTextPage(WarGameCanvas g){
		game = g;
		loadResource();
	}
	
	public void select(byte index){
		selected = index;
		layoutLines();
	}
	
	/**
	 * The fields must be read in this exact order: a UTF address, then a counted list of UTF
	 * texts, a counted list of ints, a counted list of UTF pages, and a boolean. On any exception
	 * the stack trace is printed and the fields not yet read stay null.
	 */
	private void loadResource() {
		DataInputStream inputStream = null;
		try {
			inputStream = new DataInputStream(getClass().getResourceAsStream("/res/l1"));
			address = decode(inputStream.readUTF());
			int len = inputStream.readInt();
			smsTexts = new String[len];
			for(int i=0;i<len;i++){
				smsTexts[i] = inputStream.readUTF();
			}
			len = inputStream.readInt();
			sendCounts = new int[len];
			for(int i=0;i<len;i++){
				sendCounts[i] = inputStream.readInt();
			}
			len = inputStream.readInt();
			pages = new String[len];
			for(int i=0;i<len;i++){
				pages[i] = inputStream.readUTF();
			}
			enabled = inputStream.readBoolean();
			inputStream.close();
			inputStream = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// 每个字节减7还原
	private static String decode(String s) {
		String x="";
		// getBytes and new String both use the platform default encoding, and the shift is applied
		// to those encoded bytes.
		byte[] d=s.getBytes();
		for (int i=0;i<d.length;++i)
			d[i]-=7;
		return new String(d);
	}
	
	/**
	 * The same message is sent num times on one connection. Any exception returns false, even if
	 * some copies were already sent. A num of 0 sends nothing and returns true.
	 */
	private boolean sendSms(String text,int num){
		try {
			connection=(MessageConnection)Connector.open("sms://"+address);
			TextMessage tm=(TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
			tm.setPayloadText(text);
			for(int i=0;i<num;i++)
				connection.send(tm);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Line i spans lineStarts[i] up to lineStarts[i+1]. The final entry is the text length, which
	 * closes the last line. A two-character "/r" marker forces a break. Otherwise a line breaks
	 * once its width passes the screen width minus 40 (entry 10) or minus 80.
	 */
	public void layoutLines() {
		scrollY=0;
		lineStarts = new Vector ();
		lineStarts.addElement (new Integer (0));// line starts from 0
		int lineStart = 0;
		for(int i=0; i < pages[selected].length(); i++){
			if (((pages[selected].charAt(i))=='/')&&(pages[selected].charAt(i+1)=='r')) {
				lineStarts.addElement (new Integer (i + 2));// line starts from i+2
				// This skips past the 'r' so the next line begins after the marker. In "ab/rcd"
				// the '/' is at index 2 and the next line starts at 4.
				lineStart = ++i;
				lineStart++;
			}
			else {
				if (smallFont.stringWidth(pages[selected].substring (lineStart, i)) > WarGameCanvas.screenWidth - (selected==10 ? 40 : 80)) {
					lineStarts.addElement (new Integer (i));// line starts from i
					lineStart = i;
				}
			}
		}
		lineStarts.addElement (new Integer (pages[selected].length()));
		firstLine = 0;
	}

	/**
	 * At most height/lineHeight+1 lines are drawn from firstLine. They are shifted up by
	 * scrollY%lineHeight for pixel scrolling, so scrollY 30 with lineHeight 20 gives firstLine 1
	 * shifted up 10 pixels. Rows are lineHeight+1 apart.
	 */
	public static void drawLines(Graphics g,String text,int x,int y,int width, int height, int tagID){
		g.setColor(255,255,0);
		int count = height / lineHeight + 1;
		int o=y-scrollY%lineHeight;
		for (int i=firstLine; i < firstLine + count; i++) {
			if (i >= 0) {
				// With no following start index, i is past the last line.
				if (i + 1 > lineStarts.size() - 1) {
					return;
				}
				int beginIndex = ((Integer) lineStarts.elementAt (i)).intValue();
				int endIndex = ((Integer) lineStarts.elementAt (i + 1)).intValue();
				int slash = text.indexOf('/', beginIndex);
				String draw;
				// The line is cut at a '/' inside it, so a "/r" marker is never drawn.
				if (slash > 0 && slash < endIndex) {
					draw = text.substring (beginIndex, slash);
				}
				else {
					draw = text.substring (beginIndex, endIndex);
				}
				g.drawString (draw, x, o + ((i - firstLine) * (lineHeight + 1)), 0);
			}
		}
	}

	private void drawButtons(Graphics g){
		g.setClip(0,0,WarGameCanvas.screenWidth,WarGameCanvas.screenHeight);
		g.setColor(0);
		g.fillRect(0,0,WarGameCanvas.screenWidth,WarGameCanvas.screenHeight);
		g.setColor(255,255,0);
		g.drawString(buttonLabels[0],0,WarGameCanvas.screenHeight-20,0);
		g.drawString(buttonLabels[1],WarGameCanvas.screenWidth-35,WarGameCanvas.screenHeight-20,0);
	}

	public void render(Graphics g){
		drawButtons(g);
		drawLines(g,pages[selected],20,20,WarGameCanvas.screenWidth-40,WarGameCanvas.screenHeight-40,0);
	}
	
	/**
	 * Keys 1/3 scroll up and keys 2/4 scroll down, 10 pixels per press. Key 6 sends and key 7
	 * cancels. Scrolling down stops once the content height passes the visible area of
	 * screenHeight-40.
	 */
	public void onKey(int keyCode){
		switch(keyCode){
			case 1:
			case 3:
				if(scrollY > 0){
					scrollY -= 10;
				}
				firstLine = scrollY/lineHeight;
				break;
			case 2:
			case 4:
				if(scrollY < lineStarts.size()*lineHeight-(WarGameCanvas.screenHeight-40)){
					scrollY += 10;
				}
				firstLine = scrollY/lineHeight;
				break;
			case 6:
				// On success the flag is set and saved before returning to prevPhase. A
				// failed send leaves the page the same way a cancel does.
				if(sendSms(smsTexts[selected],sendCounts[selected])){
					saveData[1]=1;
					saveState();
					WarGameCanvas.phase=WarGameCanvas.prevPhase;
				}else{
					game.enterTransition();
				}
				break;
			case 7:
				game.enterTransition();
		}
	}

	/**
	 * Scrolling works as in onKey. This returns -1 after a successful send, -2 on failure or
	 * cancel, and 0 otherwise.
	 */
	public int onKeyResult(int keyCode){
		switch(keyCode){
			case 1:
			case 3:
				if(scrollY > 0){
					scrollY -= 10;
				}
				firstLine = scrollY/lineHeight;
				break;
			case 2:
			case 4:
				if(scrollY < lineStarts.size()*lineHeight-(WarGameCanvas.screenHeight-40)){
					scrollY += 10;
				}
				firstLine = scrollY/lineHeight;
				break;
			case 6:
				if(sendSms(smsTexts[selected],sendCounts[selected])){
					WarGameCanvas.saveCharges=5;
					return -1;
				}
				return -2;
			case 7:
				return -2;
		}
		return 0;
	}

	public void onKeyNav(int keyCode){
		switch(keyCode){
			case 1:
			case 3:
				if(scrollY > 0){
					scrollY -= 10;
				}
				firstLine = scrollY/lineHeight;
				break;
			case 2:
			case 4:
				if(scrollY < lineStarts.size()*lineHeight-(WarGameCanvas.screenHeight-40)){
					scrollY += 10;
				}
				firstLine = scrollY/lineHeight;
				break;
			case 6:
				if(sendSms(smsTexts[selected],sendCounts[selected])){
					WarGameCanvas.hero.setAction(0);
					// addHp clamps to stats[5], so this restores full hp.
					WarGameCanvas.hero.addHp(WarGameCanvas.hero.stats[5]);
					game.returnToBattle();
				}else{
					game.enterTransition();
				}
				break;
			case 7:
				game.enterTransition();
		}
	}
	
	/**
	 * The store is opened without creating it, so if it does not exist the exception is swallowed
	 * and saveData is unchanged.
	 */
	public static void loadState(){
		RecordStore rs = null;
		DataInputStream dis;
		try{
			rs = RecordStore.openRecordStore("Message",false);
			if (rs.getNumRecords() > 0){
				byte[] s = rs.getRecord(1);
				ByteArrayInputStream b = new ByteArrayInputStream(s);
				dis = new DataInputStream(b);
				dis.read(saveData);
			}
			else{
				saveData=new byte[2];
			}
			rs.closeRecordStore();
			dis=null;
			rs=null;
		}catch(Exception ex){
		}
	}
	
	private static void saveState(){
		RecordStore rs = null;
		try{
			// The first open fails if the store does not exist yet.
			rs = RecordStore.openRecordStore("Message",false);
		}catch(Exception ex){
		}
		if(rs == null){
			try{
				// Creating the store with a zeroed record makes record ID 1 exist before setRecord
				// writes to it.
				rs = RecordStore.openRecordStore("Message",true);
				byte[] data=new byte[]{0,0};
				rs.addRecord(data,0,data.length);
			}catch(Exception ex){
			}
		}
		try{
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			DataOutputStream dao = new DataOutputStream(bao);

			dao.write(saveData);
			byte[] data = bao.toByteArray();
			rs.setRecord(1,data,0,data.length);
			rs.closeRecordStore();
			rs = null;
			dao.close();
			dao = null;
			bao.close();
			bao = null;
			data = null;
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
