/*
 * Runs a tile-based game as a MIDlet: game state lives in static fields, the GameCanvas is shown
 * on start, and shared helpers are provided here. Resource packs are read from the jar into byte
 * arrays, and entries are cut out by name through an index of offsets. loadMap turns a map entry
 * into the mapData grid plus three lists of regions. Sprites and grid cells are kept in order by
 * row-and-column keys, through binary-search insertion and a selection sort. Tone sequences play
 * through one Nokia Sound object, and sendSms sends a text message over the wireless messaging
 * API.
 */
import com.nokia.mid.sound.Sound;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Every field except canvas is static, so the state belongs to the class and not to the MIDlet
 * instance.
 */
public class Game extends MIDlet {
	
	public static boolean soundOn = true;
	public static boolean splashDone = false;
	/**
	 * The flags from leftSoftPressed through upPressed are reset together by clearKeyFlags;
	 * dialogShown is not touched there.
	 */
	public static boolean leftSoftPressed = false;
	public static boolean rightSoftPressed = false;
	public static boolean starPressed = false;
	public static boolean downPressed = false;
	public static boolean upPressed = false;
	public static boolean dialogShown = false;
	
	public static int dialogStep = 0;

	public static int dialogKind = 0; 
	public static int shopCursor = 0;
	// 道具列表
	public static final String[] itemNames = {
			"强力蓄电池x3",
			"血蝙蝠的牙x1",
			"血包x2",
			"木乃伊的裹尸布x1",
			"甲虫壳x1",
			"骷髅腿骨x1",
			"生命+1"
	};
	/**
	 * Rows line up with itemNames by index. The second value of each row matches the count written
	 * in the name at the same index, and the first value is 2 in every row.
	 */
	public static final int[][] itemCounts = {
			{2, 3},
			{2, 1},
			{2, 2},
			{2, 1},
			{2, 1},
			{2, 1},
			{2, 1}
	};
	
	// 短信相关
	public static String smsPrice = "";		// 资费信息
	public static String smsPort = "";		// 短信端口	
	/**
	 * The constructor replaces this with a prefixed value built from the SMS-Content application
	 * property.
	 */
	public static String smsContent = "SERVICE_ID";
	
	// 表现层
	GameCanvas canvas = new GameCanvas(this);
	
	static int gameState;
	static int subState;
	
	// 固定图片切割矩形
	public static Rect tileDefs[][] = {
		{
			new Rect(0, 0, 16, 12),
			new Rect(0, 0, 32, 12),
			new Rect(0, 0, 32, 12),
			new Rect(0, 0, 32, 24),
			
			new Rect(0, 0, 16, 12),
			new Rect(0, 0, 16, 12),
			new Rect(0, 0, 16, 12),
			
			new Rect(0, 1, 32, 12),
			new Rect(0, 0, 32, 24),
			new Rect(0, 0, 32, 12),
		},
		{
			new Rect(0, 16, 16, 12),
			new Rect(0, 16, 16, 12),
			new Rect(0, 16, 16, 12),
			new Rect(0, 21, 16, 12),
			
			new Rect(0, 20, 32, 12),
			new Rect(0, 20, 32, 12),
			new Rect(0, 29, 16, 12),
			new Rect(0, 21, 16, 12),
			
			new Rect(0, 0, 32, 12),
			new Rect(0, 24, 32, 12),
			
			new Rect(0, 19, 16, 12),
			new Rect(0, 19, 16, 12),
		
			new Rect(0, 9, 32, 10),
			new Rect(0, 0, 64, 24),
			new Rect(0, 19, 16, 12)
			
		},
		{
			new Rect(0, 32, 16, 12),
			new Rect(0, 32, 16, 12),
			new Rect(0, 32, 16, 12),
			new Rect(0, 36, 32, 12),
			
			new Rect(0, 36, 32, 12),
			new Rect(0, 36, 32, 12),
			new Rect(0, 48, 16, 12),
			new Rect(0, 0, 32, 24),
		},
		{
			 new Rect(0, 13, 16, 3),
			 new Rect(0, 13, 16, 3),
			 new Rect(0, 13, 16, 3),
			 new Rect(0, 13, 16, 3),
			 new Rect(0, 13, 16, 3),
			 new Rect(0, 13, 16, 3),
			 new Rect(0, 13, 16, 3),
			 new Rect(0, 13, 16, 3),
			 new Rect(0, 13, 16, 3)
		},
		{
			 new Rect(0, 16, 32, 12),
			 new Rect(0, 21, 16, 12),
			 new Rect(0, 6, 32, 12),
			 new Rect(0, 26, 32, 12),
			 
			 new Rect(0, 0,  16, 12),
			 new Rect(0, 5,  32, 12),
			 new Rect(0, 12, 16, 12)
		},
		{
			 new Rect(0, 21, 16, 3),
			 new Rect(0, 13, 16, 3),
			 new Rect(0, 21, 16, 3),
			 new Rect(0, 21, 16, 3),
			 
			 new Rect(1, 21, 19, 3),
			 new Rect(4, 16, 15, 6),
			 new Rect(4, 25, 20, 3),
			 new Rect(0, 26, 32, 6)
		},
		{
			 new Rect(0, 21, 16, 3),
			 new Rect(0, 13, 16, 3),
			 new Rect(0, 21, 16, 3),
			 new Rect(0, 21, 16, 3),
			 
			 new Rect(1, 21, 19, 3),
			 new Rect(4, 13, 15, 9),
			 new Rect(4, 25, 20, 3),
			 new Rect(0, 26, 32, 6)
		},
		{
			 new Rect(0, 0, 16, 12),
			 new Rect(0, 0, 16, 12),
			 new Rect(0, 0, 16, 12),
			 new Rect(0, 0, 16, 12),
			 new Rect(0, 0, 16, 12),
			 new Rect(0, 0, 16, 12),
			 new Rect(0, 0, 16, 12),
			 new Rect(0, 0, 16, 12),
			 new Rect(0, 0, 16, 12),
			 new Rect(0, 0, 16, 12),
			 new Rect(0, 0, 16, 12),
			 new Rect(0, 0, 16, 12)
		},
		{
			new Rect(0, 6, 6, 13),
			new Rect(0, 0, 16, 16),
			new Rect(0, 0, 20, 24),
			new Rect(0, 0, 18, 20),
			
			new Rect(0, 15, 32, 12),
			new Rect(0, 0, 16, 24)
		},
		{
			new Rect(-2, 13, 12, -3),
			new Rect(0, 12, 16, 1), 
			new Rect(-6, 12, 16, -2),
			new Rect(18, -1, 12, 15),
			
			new Rect(0, 21, 24, 3),
			new Rect(-1, 17, 21, 3),
			new Rect(0, 9, 16, 3),
			new Rect(2, 25, 20, 3),
			
			new Rect(0, 15, 18, 3)
		}
	};
	
	static int stageMap[][] = {
	{0,0,1,2,3,4,5,0,7},
	{0,1,0,1,1,2,0,0,0},
	{0,1,0,1,3,0,2,4,5},
	{0,0,0,0,1,0,0,1,0},
	{0,1,0,1,2,1,3,1,2},
	{0,0,0,1,2,2,2,1,2},
	{1,1,0,1,2,3,2,2,3},
	{0,1,0,1,0,1,2,1,2}
	};
	static boolean gameLoaded = false;
	static int screen = 0;
	static int viewX = 0;
	
	// Frame count of the current screen and the count it runs to.
	static int screenTicks, screenLength;
	
	static int viewY = 0;
	
	static int targetViewX = 0, targetViewY = 0;
	
	static int cursorIndex; // 从0开始的光标指示
	static int selectedIndex = -1;
	static int menuMove, soundSetting;
	static int targetIndex = -1;
	static int hurtTicks = 24;
	static boolean runOver = true;
	static int soundCursor;
	static boolean loadingImages = false;
	static int loadProgress = 0;
	
	// 地图的数据
	static byte mapData[][];
	// 区块的数据
	static Vector[] regionLists = new Vector[3];
	
	// 精灵
	static Sprite player = new Sprite(12, 16, 0, 0, 0, true);
	// 角色
	static Vector actorList = new Vector();
	static Vector effectList = new Vector();
	
	static Vector pendingActors = new Vector();
	
	static int screenCenterX = 85, screenCenterY = 162;
	
	// 地图的像素尺寸和格子数
	static int mapPixelWidth, mapPixelHeight;
	/**
	 * Set by loadMap: mapRows receives the column count and mapCols receives the row count.
	 */
	static int mapRows, mapCols;
	
	static int lives = 0;
	
	// 移动速度
	static int moveSpeed = 4;
	
	static Rect footRect = new Rect(0, 21, 16, 3);
	
	// 排序键中行的系数
	static int sortRowFactor=36;
	static int[] inventory = new int[8];
	static int arrows = 20;
	
	static boolean hitFlag = false;
	static int hudImageCount = 8, itemColumn = 0;
	static int itemRow = 0;
	
	/**
	 * Filled by wrapText with one wrapped line per element, and cleared at the start of each call.
	 */
	static Vector textLines = new Vector();
	static int textScroll = 0;
	static int ropeCol = -1;
	static int ropeRow;
	static int mapChangeTicks = -1;
	
	static Rect mapChangeTarget;
	
	static boolean showHud = true;
	
	static int mapChangeKind = 0;
	
	static int sfxIndex = 0;
	
	static boolean musicOn = false;
	
	// 区块的类型编号，与regionLists一一对应
	public static int[] regionTypes={67, 72, 68};	
	
	static int lightRadius = 54;
	
	static Vector pathDistances = new Vector();
	
	static Region mapChangeRegion;
	
	static int savedViewX,savedViewY,lastStepTick;
	
	static boolean storyAtEnd = false;

	static boolean[] keysPressed = new boolean[10];
	
	static int shotTicks = 12;	
	
	static int batteryTime;
	
	static Vector spawnedCells = new Vector();
	
	static int slotCursor;
	
	static int level = 0;
	
	static Vector changedCells = new Vector();
	
	// 连击数
	static int comboCount = 0;
	
	static boolean nextLevelPending = false;
	
	// 死亡次数
	static int deathCount = 0;
	
	static boolean needsReload = false;
	
	static boolean holyWaterOn = false;
	
	static int holyWaterTicks;
	
	static boolean debugMode = false;
	
	
	/**
	 * wrapText measures line widths with this small plain system font.
	 */
	static Font font = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN,Font.SIZE_SMALL);
	
	static int tipScroll;

	static int tipScrollEnd;
	
	static byte[] resourceBytes;
	
	/**
	 * Created lazily by randomInt, seeded with the current time.
	 */
	private static Random rng;
	

	
	// 声音
	static Sound soundPlayer = new Sound(440,1);
	static int soundTimer = 0;
	/**
	 * A value of 0 silences both playSound and playRandomSound; any other value sets the gain to
	 * volume times 25.
	 */
	static int volume = 5;
	
	
	/**
	 * Tone sequences passed to Sound.init with FORMAT_TONE by playSound and playRandomSound.
	 */
	static byte[] randomSoundData = new byte[] {(byte)2, (byte)74, (byte)58, (byte)97, (byte)-43, (byte)-71, (byte)-47, (byte)-91, (byte)-47, (byte)-79, (byte)-107, (byte)-112, (byte)4, (byte)0, (byte)27, (byte)24, (byte)-60, (byte)23, (byte)97, (byte)-124, (byte)27, (byte)97, (byte)-60, (byte)27, (byte)97, (byte)-124, (byte)24, (byte)97, (byte)-122, (byte)23, (byte)97, (byte)86, (byte)0, (byte)0};
	static byte[] introSoundData = new byte[] {(byte)2, (byte)74, (byte)58, (byte)97, (byte)-43, (byte)-71, (byte)-47, (byte)-91, (byte)-47, (byte)-79, (byte)-107, (byte)-112, (byte)4, (byte)0, (byte)31, (byte)32, (byte)-59, (byte)-111, (byte)-126, (byte)-116, (byte)-64, (byte)-84, (byte)8, (byte)-63, (byte)38, (byte)-32, (byte)94, (byte)5, (byte)96, (byte)94, (byte)5, (byte)-32, (byte)94, (byte)0, (byte)0};
	static byte[] introSoundCopy = new byte[] {(byte)2, (byte)74, (byte)58, (byte)97, (byte)-43, (byte)-71, (byte)-47, (byte)-91, (byte)-47, (byte)-79, (byte)-107, (byte)-112, (byte)4, (byte)0, (byte)31, (byte)32, (byte)-59, (byte)-111, (byte)-126, (byte)-116, (byte)-64, (byte)-84, (byte)8, (byte)-63, (byte)38, (byte)-32, (byte)94, (byte)5, (byte)96, (byte)94, (byte)5, (byte)-32, (byte)94, (byte)0, (byte)0};
	static byte[] cueRSoundData = new byte[] {(byte)2, (byte)74, (byte)58, (byte)97, (byte)-43, (byte)-71, (byte)-47, (byte)-91, (byte)-47, (byte)-79, (byte)-107, (byte)-112, (byte)4, (byte)0, (byte)21, (byte)32, (byte)-59, (byte)20, (byte)-127, (byte)104, (byte)25, (byte)-126, (byte)-56, (byte)-63, (byte)69, (byte)-96, (byte)0};
	static byte[] deathSoundData = new byte[] {(byte)2, (byte)74, (byte)58, (byte)97, (byte)-43, (byte)-71, (byte)-47, (byte)-91, (byte)-47, (byte)-79, (byte)-107, (byte)-112, (byte)4, (byte)0, (byte)9, (byte)24, (byte)-60, (byte)27, (byte)96, (byte)0};
	static byte[] victorySoundData = new byte[] {(byte)2, (byte)74, (byte)58, (byte)97, (byte)-43, (byte)-71, (byte)-47, (byte)-91, (byte)-47, (byte)-79, (byte)-107, (byte)-112, (byte)4, (byte)0, (byte)23, (byte)22, (byte)-60, (byte)-104, (byte)-127, (byte)-120, (byte)22, (byte)-127, (byte)104, (byte)18, (byte)-127, (byte)40, (byte)17, (byte)-127, (byte)24, (byte)0, (byte)0};
	
	protected void destroyApp(boolean cond) {
	}
	
	protected void pauseApp() {
		// Reports the paused state straight away; nothing else is stopped or stored on pause.
		notifyPaused();
	}
	
	protected void startApp() throws MIDletStateChangeException {
		// Runs on each start and each resume, so the canvas becomes the visible screen again every
		// time.
		Display.getDisplay(this).setCurrent(canvas);
	}
	
	/**
	 * Drops the canvas reference, then notifyDestroyed tells the platform the MIDlet has ended;
	 * destroyApp does nothing here.
	 */
	public void quit() {
		canvas = null;
		destroyApp(false);
		notifyDestroyed();
	}	
	
	/**
	 * Resets only the five key flags; keysPressed and dialogShown keep their values.
	 */
	public static void clearKeyFlags() {
		leftSoftPressed = false;
		rightSoftPressed = false;
		starPressed = false;
		downPressed = false;
		upPressed = false;
	}
	
	/**
	 * 发送短信，取消息失败或IO出错时重试
	 * @param number
	 * @param text
	 * @return
	 */
	public static boolean sendSms(String number, String text) {
		MessageConnection connection = null;
		boolean sent = true;
		try {
			String url = "sms://" + number;
			connection = (MessageConnection) Connector.open(url);
			if (connection.newMessage("text") == null) {
				return sendSms(number, text);
			}
			TextMessage message = (TextMessage) connection.newMessage("text");
			message.setAddress(url);
			message.setPayloadText("" + text);
			connection.send(message);
		}
		catch (IOException e) {
			return sendSms(number, text);
		}
		catch (Throwable e) {
			// Any other failure marks the message as not sent, but the connection is still closed
			// below.
			sent = false;
		}
		// Returns the sent flag only when the connection closes cleanly; a failing close, or no
		// connection at all, yields false.
		if (connection != null) {
			try {
				connection.close();
				return sent;
			}
			catch (Exception e) {
				return false;
			}
		}
		return false;
	}
	
	// 用颜色填充矩形
	public static void fillRectColor(Graphics g, Rect r, int c) {
		// Leaves the graphics colour set to c for any later drawing.
		g.setColor(c);
		g.fillRect(r.x, r.y, r.width, r.height);
	}
	
	/**
	 * 读取资源包
	 * @param f
	 */
	public static void loadPack(String f) {
		// Must run before loadMap, which cuts its map entry out of these bytes.
		resourceBytes = readResource(f);
	}
	
	public static byte[] readResource(String name) {
		// Image's class is used only to reach getResourceAsStream, so the name resolves like any
		// class resource, with a leading slash meaning the jar root.
		return readStream(Image.createImage(1, 1).getClass().getResourceAsStream(name));
	}
	
	/**
	 * 读取流的全部内容，缓冲区按1024字节增长
	 * @param in
	 * @return
	 */
	public static byte[] readStream(InputStream in) {
		byte[] copy = null;
		byte[] buffer = new byte[1024];
		int total = 0;
		int chunks = 0;
		try {
			int read;
			// Each pass reads up to 1024 bytes at offset total, then grows the buffer by 1024 and
			// copies the old bytes over, so the next read always fits. Example: reads of 1024 and
			// then 300 bytes leave total at 1324 in a 3072-byte buffer.
			while ((read = in.read(buffer, total, 1024)) != -1) {
				copy = new byte[buffer.length];
				total += read;
				System.arraycopy(buffer, 0, copy, 0, copy.length);
				chunks++;
				buffer = new byte[1024 * (chunks + 1)];
				System.arraycopy(copy, 0, buffer, 0, copy.length);
			}
			if (in != null) {
				in.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Trims the result to exactly total bytes, taken from the last snapshot in copy.
		byte[] result = new byte[total];
		System.arraycopy(copy, 0, result, 0, total);
		return result;
	}
	
	public static void loadMap(String entry, String source) {
		// Entry layout: byte 0 holds the row count, byte 1 the column count, and byte 2 the length
		// of a skipped header block. The grid follows one row of column-count bytes at a time, and
		// the region lists come after it.
		byte t[] = extractEntry(entry, resourceBytes);
		
		
		Vector[] v;
		int d, n, m, k;
		
		d = 2;
		n = t[0] & 255; // 获取地图的行数
		m = t[1] & 255; // 获取地图的列数
		// 跳过头部
		k = d+(t[2] & 255)+1;
		
		mapData = new byte[n][m]; // 保存地图的二维数组 
		
		for (int i = 0; i < n; i++) {
			System.arraycopy(t, k, mapData[i], 0, m);
			k += m;
		}
		
		// Tiles are 16 by 12 pixels, so a map of 20 columns and 15 rows is 320 by 180 pixels.
		mapPixelWidth = m*16;
		mapPixelHeight = n*12;
		mapRows = m;
		mapCols = n;
	
		// The lists are emptied before they are refilled, so each regionLists slot must already
		// hold a Vector.
		for (int c = 0; c < regionLists.length; c++) {
			regionLists[c].removeAllElements();
		}
		v = regionLists;
		// Reads one block per regionTypes entry, in regionLists order. Each block is a region
		// count, then for each region two coordinate bytes and a cell count, followed by that many
		// row and column byte pairs. These bytes are signed, unlike the header, so values above
		// 127 come out negative.
		for (int i = 0; i<regionTypes.length; i++) {
			Vector g = v[i];
			int count2 = t[k++];
			for (int j = 0; j<count2; j++) {
				byte c = t[k++];
				byte r = t[k++];
				
				Region reg = new Region(c, r);
				
				int count3 = t[k++];
				for (int el = 0; el<count3; el++) {
					int row = t[k++];
					byte col = t[k++];
					reg.addCell(new GridPos(row, col));
				}
				g.addElement(reg);
			}
		}
	}
	
	/**
	 * 输出边框填充文字
	 * @param g
	 * @param s
	 * @param x
	 * @param y
	 * @param borderColor
	 * @param textColor
	 */
	public static void drawOutlinedText(Graphics g, String s, int x, int y, int borderColor, int textColor) {
		// The four border copies sit one pixel left, right, above and below the final position (x,
		// y + 1), so the text itself lands one pixel below y.
		g.setColor(borderColor);
		
		g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(s, x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(s, x, y + 2, Graphics.TOP | Graphics.LEFT);
		
		g.setColor(textColor);
		g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
	}
	
	static Integer popFirst(Vector v) {
		// Returns null for an empty vector; otherwise it removes the head and returns it.
		if (!v.isEmpty()) {
			Integer c = (Integer)v.firstElement();
			v.removeElement(c);
			return c;
		}
		return null;
	}
	
	static boolean rectsOverlap(Rect s, Rect t) {
		// Edges count as inclusive, so rectangles that only touch still overlap: one at x 0 with
		// width 16 overlaps one at x 16.
		return (s.x <= t.x+t.width &&
				s.y <= t.y+t.height &&
				t.x <= s.x+s.width &&
				t.y <= s.y+s.height);
	}
	
	static Image loadImage(String s, String pack) {
		byte b[];
		// Reads the whole pack again for every image, through extractResource. A missing name is
		// only reported on the console.
		b = extractResource(s, pack);
		if(b==null){
			System.out.println(pack+","+s+" doesn't exsit!");
		}
		return Image.createImage(b, 0, b.length);
	}

	/**
	 * Pack layout: byte 0 is the entry count, and bytes 1 and 2 are a big-endian base offset for
	 * the data area. Each entry follows as a name-length byte, the name, and a two-byte big-endian
	 * start offset. The pack is read afresh from the jar on each call, and null is returned when
	 * no name matches.
	 */
	static byte[] extractResource(String n, String pack) {
		byte[] p = null;
		byte t[] = null;
		t = readResource(pack);
		int i = 0;
		byte count = t[0];
		i++;
		
		int data = (t[i] & 255) * 256 + (t[(i + 1)] & 255);
		i += 2;
		boolean found = false;
		for (int j = 0; j < count; j++) {
			int length = t[i];
			i++;
			byte[] b2 = new byte[length];
			System.arraycopy(t, i, b2, 0, length);
			String entryName = new String(b2);
			if (entryName.equals(n)) {
				i += length;
				found = true;
				break;
			}
			i += length + 2;
		}
		if (found) {
			// The length is the next entry's start minus this entry's start; that next offset sits
			// after the next name, at i plus its name length plus 3, so the matched entry needs an
			// entry after it. Example: a start of 0x0010 and a next start of 0x0050 copy 64 bytes
			// from base plus 16.
			int s = (t[i] & 255) * 256 + (t[(i + 1)] & 255);
			int l = ((t[(i + t[(i + 2)] + 3)] & 255) * 256 + (t[(i + t[(i + 2)] + 4)] & 255)) - s;
			
			p = new byte[l];
			System.arraycopy(t, s + data, p, 0, l);
		}
		t = null;
		System.gc();
		return p;
	}

	/**
	 * Does the same lookup as extractResource, but on a pack already in memory, as loadMap does
	 * with resourceBytes.
	 */
	static byte[] extractEntry(String n, byte[] pack) {
		byte[] p = null;
		byte t[] = null;
		t = pack;
		
		int i = 0;
		byte count = t[0];
		i++;
		
		int data = (t[i] & 255) * 256 + (t[(i + 1)] & 255);
		i += 2;
		boolean found = false;
		for (int j = 0; j < count; j++) {
			int length = t[i];
			i++;
			byte[] b2 = new byte[length];
			System.arraycopy(t, i, b2, 0, length);
			String entryName = new String(b2);
			if (entryName.equals(n)) {
				i += length;
				found = true;
				break;
			}
			i += length + 2;
		}
		if (found) {
			int s = (t[i] & 255) * 256 + (t[(i + 1)] & 255);
			int l = ((t[(i + t[(i + 2)] + 3)] & 255) * 256 + (t[(i + t[(i + 2)] + 4)] & 255)) - s;
			
			p = new byte[l];
			System.arraycopy(t, s + data, p, 0, l);
		}
		t = null;
		System.gc();
		return p;
	}
	
	/**
	 * 取随机数
	 * @param l
	 * @return
	 */
	static int randomInt(int l) {
		if (rng == null)
			rng = new Random(System.currentTimeMillis());
		// The remainder keeps the sign of nextInt, and flipping negatives gives a result from 0 to
		// l - 1. Example: -7 % 5 is -2, which is returned as 2. l must not be zero.
		int r = rng.nextInt() % l;
		return r >= 0 ? r : -r;
		
	}
	
	/**
	 * 切割图片
	 * @param g 
	 * @param i 
	 * @param x 
	 * @param y 
	 * @param r 
	 */
	static void drawImageClipped(Graphics g, Image i, int x, int y, Rect r) {
		// Clipping to an r.width by r.height box at (x, y) and shifting the image by -r.x and -r.y
		// shows only the r part of the sheet there. Example: r at (32, 12) drawn at (50, 60)
		// places the sheet's origin at (18, 48).
		g.setClip(x, y, r.width, r.height);
		g.drawImage(i, x - r.x, y - r.y, Graphics.TOP | Graphics.LEFT);
		// Restores a 176 by 208 clip from the origin for later drawing.
		g.setClip(0, 0, 176, 208);
	}
	
	/**
	 * 角色的插入
	 * @param v
	 * @param a
	 */
	static void insertActor(Vector v, Sprite a) {
		// Keeps v ordered only if it is already sorted by findActorIndex's key. A sprite with an
		// equal key goes in front of the match that was found.
		int i = findActorIndex(v, a, true);
		v.insertElementAt(a, i);
	}
	
	/**
	 * 元素的插入
	 * @param v
	 * @param c
	 */
	static void insertCell(Vector v, GridPos c) {
		// Keeps v ordered only if it is already sorted by findCellIndex's key; an equal key goes
		// in front of the match.
		int i = findCellIndex(v, c, true);
		v.insertElementAt(c, i);
	}

	/**
	 * 按行、列及坐标对角色排序
	 * @param v
	 */
	static void sortActors(Vector v) {
		// Selection sort. For each position it finds the smallest key, row shifted left by 10 plus
		// col, and breaks ties with posY shifted left by 10 plus posX. Example: row 2, col 5 gives
		// 2053 and sorts ahead of row 3, col 0 at 3072.
		int i, j, k, count = v.size();
		int tr1, tr2, br2, u;
		Sprite t, s;
		
		i = 0;
		
		for (; i < count-1; i++) {
			t = (Sprite)v.elementAt(i);
			tr1 = (t.row<<10)+t.col;
			tr2 = (t.posY<<10)+t.posX;
			
			j = i+1;
			k = i;
			
			for (; j < count; j++) {
				u = (s=(Sprite)v.elementAt(j)).row<<10;
				if (tr1 > u+s.col) {
					k = j;
					tr1 = u+s.col;
					tr2 = (s.posY<<10)+s.posX;
				}
				else if (tr1 == u+s.col) {
					if (tr2 > (br2=(s.posY<<10)+s.posX)) {
						k = j;
						tr2 = br2;
					}
				}
			}
			
			// Swaps only when a smaller element was found; t still holds the element that was at
			// i.
			if (k != i) {
				v.setElementAt(v.elementAt(k), i);
				v.setElementAt(t, k);
			}
		}

	}
	
	/**
	 * 二分查找角色的位置
	 * @param list
	 * @param sprite
	 * @param insert
	 * @return
	 */
	public static int findActorIndex(Vector list, Sprite sprite, boolean insert) {
		int m, n, l, q;
		Sprite h;
		n = 0;
		if ((m = list.size()) == 0) {
			// 列表为空时，插入返回0，否则返回-1
			return insert ? n : -1;
		}
		l = m-1;
		q = 0;
		h = sprite;
		// Binary search on row * sortRowFactor + col, with list assumed ascending by that key. It
		// returns the index of an equal-key sprite, otherwise the insertion point when insert is
		// true, otherwise -1. Example: keys 10, 40, 75 and a sprite at row 1, col 8 (key 44) probe
		// 40 then 75 and return 2.
		q = h.row*sortRowFactor+h.col;
		int u = 0;
		do {
			u = (n+l)/2;
			h = (Sprite)list.elementAt(u);
			if (q < h.col+h.row*sortRowFactor) {
				l = u-1;
			}
			else if (q <= h.col+h.row*sortRowFactor) {
				return u;
			}
			else {
				n = u+1;
			}
		} while (n <= l);
		
		return insert ? n : -1;
	}
	
	// 二分查找网格位置的索引
	public static int findCellIndex(Vector v, GridPos s, boolean insert) {
		int m, n, l, q;
		GridPos h;
		n = 0;
		if ((m = v.size()) == 0) {
			// 列表为空时，插入返回0，否则返回-1
			return insert ? n : -1;
		}
		l = m-1;
		q = 0;
		h = s;
		// The key weights col by sortRowFactor and adds row, the reverse of findActorIndex; row 3,
		// col 2 gives 75. Return values follow the same rules as findActorIndex.
		q = h.col*sortRowFactor+h.row;
		int u = 0;
		do {
			u = (n+l)/2;
			h = (GridPos)v.elementAt(u);
			if (q < h.row+(h.col*sortRowFactor)) {
				l = u-1;
			}
			else if (q <= h.row+(h.col*sortRowFactor)) {
				return u;
			}
			else {
				n = u+1;
			}
		} while (n <= l);
		
		return insert ? n : -1;
	}
	
	public static Region findRegion(Vector regions, GridPos pos) {
		Region cpy;
		for (int i = 0; i < regions.size(); i++) {
			cpy = (Region)regions.elementAt(i);
			// Compares the region's first stored coordinate with pos.row and its second with
			// pos.col. The first match wins; the result is null when nothing matches.
			if (cpy.col == pos.row &&
				cpy.row == pos.col) {
				return cpy;
			}
		}
		return null;
	}
	
	public static Rect spriteRect(Sprite s) {
		Rect u = null;
		
		
		u = new Rect(0,25,32,3);
		// Kind chooses the table that supplies the width: below 16 uses tileDefs[5], 16 to 31 uses
		// tileDefs[9] at kind - 17, 32 to 47 uses tileDefs[3] at kind - 33, and anything else gets
		// width 32. The result sits at the sprite's position with a height of 3. Example: kind 20
		// reads tileDefs[9][3], width 12.
		if (s.kind<16) {
			u = tileDefs[5][s.kind];
		}
		else if (s.kind<32) {
			u = tileDefs[9][s.kind-17];
		}
		else if (s.kind<48) {
			u = tileDefs[3][s.kind-33];
		}
		
		return new Rect(s.posX, s.posY, u.width, 3);
	}
	
	public static void wrapText(String text, int width, int height) {
		
		// Each newline ends a line. A line also ends once its width in font passes width - 10
		// pixels, and that line keeps the character that overflowed.
		Vector lines = textLines;
		lines.removeAllElements();
		String current = new String();
		int i = 0;
		
		while (i < text.length()) {
			if (text.charAt(i) == '\n') {
				lines.addElement(current);
				current = new String();
				i++;
				continue;
			}
			
			current = new StringBuffer().append(current).append(text.charAt(i)).toString();
			
			if (font.stringWidth(current.toString()) > (width-10)) {
				lines.addElement(current);
				current = new String();
				// A newline right after a forced break is skipped, so it adds no empty line.
				if (i+1 < text.length() && text.charAt(i+1) == '\n') {
					i++;
					}
			}
			i++;
		}
		
		// The remainder is always added, so text ending in a newline yields a final empty line.
		lines.addElement(current);
	}

	public Game() {
		// These values come from the application properties; the content is stored with a prefix.
		smsPort = this.getAppProperty("SMS-Port");
		smsContent = "9SERVICE_ID" + this.getAppProperty("SMS-Content");
		smsPrice = this.getAppProperty("SMS-Price");
	}
	
	/**
	 * 产生随机声音
	 */
	public static void playRandomSound() {
		// Plays the sequence a random 1 to 5 times; a volume of 0 skips playback entirely.
		if (volume > 0) {
			try {
				// A playing sound is stopped first because the one player is re-initialised for
				// every sound. Any exception is ignored.
				if (soundPlayer.getState() == Sound.SOUND_PLAYING) {
					soundPlayer.stop();
				}
				soundPlayer.init(randomSoundData, Sound.FORMAT_TONE);
				soundPlayer.setGain(volume*25);
				soundPlayer.play(((randomInt(100)%5)+1));
			}
			catch (Exception y) {}
		}
	}
	
	public static void playCueI() {
		playSound(introSoundData);
	}
	public static void playCueR() {
		playSound(cueRSoundData);
	}
	public static void playCueL() {
		playSound(deathSoundData);
	}
	public static void playCueV() {
		playSound(victorySoundData);
	}
	
	/**
	 * 播放音效
	 * @param seq
	 */
	public static void playSound(byte[] seq) {
		// Follows the same steps as playRandomSound, but plays seq exactly once.
		if (volume > 0) {
			try {
				if (soundPlayer.getState() == Sound.SOUND_PLAYING) {
					soundPlayer.stop();
				}
				soundPlayer.init(seq, Sound.FORMAT_TONE);
				soundPlayer.setGain(volume*25);
				soundPlayer.play(1);
			}
			catch (Exception e) {}
		}
	}
}
