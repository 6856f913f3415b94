import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

class Game extends GameCanvas implements Runnable
{
	// align constants
	static final int ANCHOR_LEFTTOP = Graphics.LEFT | Graphics.TOP;
	static final int ANCHOR_LEFTBOTTOM = Graphics.LEFT | Graphics.BOTTOM;
	static final int ANCHOR_LEFTCENTER = Graphics.LEFT | Graphics.VCENTER;
	static final int ANCHOR_CENTER = Graphics.HCENTER | Graphics.VCENTER;
	static final int ANCHOR_CENTERBOTTOM = Graphics.HCENTER | Graphics.BOTTOM;
	static final int ANCHOR_CENTERTOP = Graphics.HCENTER | Graphics.TOP;
	static final int ANCHOR_RIGHTTOP = Graphics.RIGHT | Graphics.TOP;
	static final int ANCHOR_RIGHTBOTTOM = Graphics.RIGHT | Graphics.BOTTOM;

	// common objects
	static Image img; // image loaded with the menu resources
	static Image imgEnding;
	static Enumeration e;
	static final StringBuffer stringBuffer = new StringBuffer();

	static Image[] resImage = new Image[52]; // images loaded by resource id
	static Sprite[] sprites; // sprites loaded from res id
	static Sprite sprMenuItems, sprMenuItemsSelected;
	static int sprMenuItemWidth, sprMenuItemHeight;
	static Sprite sprOptionsItems;
	static int sprOptionsItemWidth, sprOptionsItemHeight;
	static Sprite sprMenuArrows;
	static int sprMenuArrowsWidth, sprMenuArrowsHeight;
	static Sprite sprMenuBorders;
	static int sprMenuBordersWidth, sprMenuBordersHeight, sprMenuBordersHeight2;
	static int imgSelectorWidth, imgSelectorHeight;
	
	static int foregroundTiles = -1, backgroundTiles = -1;
	static Image imgTilesForeground;
	static int imgTilesForegroundTileW, imgTilesForegroundTileH;
	static Image imgBackground;

	static int iResLoadMax = 0;
	static int iResLoadCur = 0;
	
	final void updateLoadingProgress( int i )
	{
		iResLoadCur += i;
		
		repaint();
		// serviceRepaints blocks until the pending paint has run, so the progress bar updates
		// while loading is still going on in this thread.
		serviceRepaints();
	}
	
	static int numberWidth, numberHeight;
	
	// string ids
	static final String IDS_MENU			= "0";
	static final String IDS_PAUSED			= "1";
	static final String IDS_NEW_GAME		= "2";
	static final String IDS_CONTINUE		= "3";
	static final String IDS_OPTIONS			= "4";
	static final String IDS_INSTRUCTIONS	= "5";
	static final String IDS_CREDITS			= "6";
	static final String IDS_HIGHSCORE		= "7";
	static final String IDS_QUIT			= "8";
	static final String IDS_TUTORIAL		= "9";
	static final String IDS_RESTART			= "10";
	static final String IDS_MAIN_MENU		= "11";
	static final String IDS_VIBRATION		= "12";
	static final String IDS_MUSIC			= "13";
	static final String IDS_MUSIC_VOL		= "14";
	static final String IDS_SOUNDS			= "15";
	static final String IDS_SOUNDS_VOL		= "16";
	static final String IDS_SAVE			= "17";
	static final String IDS_BACK			= "18";
	static final String IDS_OPT_ON			= "19";
	static final String IDS_OPT_OFF			= "20";
	static final String IDS_TOPSCORE		= "21";
	static final String IDS_LOADING			= "22";
	static final String IDS_PRESS5TOCONT	= "23";
	static final String IDS_LEVEL			= "24";
	
	static final String IDS_COMPLETED		= "25";
	static final String IDS_FAILED			= "26";
	static final String IDS_GAMEOVER		= "27";
	
	static final String IDS_GAMECOMPLETED	= "28";
	
	static final String IDS_ASKMUSIC		= "29";
	static final String IDS_YES				= "30";
	static final String IDS_NO				= "31";
	static final String IDS_PLAY			= "32";
	
	Hashtable hashedStrings = new Hashtable();
	
	static Font smallFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
	static Font mediumFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
	static Font selectedFont = smallFont;
	/**
	 * This is computed once from the font selected at construction and does not follow later
	 * setFont calls.
	 */
	int FONT_HEIGHT = selectedFont.getBaselinePosition() + 2;
	
	static final boolean useShadowedFont = true;
	static final String NUMBERS = "0123456789/:";
	
	// game mode
	static int mode;

	static int modeDelay = 3000;
	private static long lastRun = 0;
	
	
	// key states
	static int gameKey = 9999;
	static int keyStates = 0;
	static int lastKeyStates = 0;
	static boolean keyDown = false;
	static int actualKeyCode = 0;

	static boolean key_fn1, key_fn2, key_fire, key_left, key_right, key_up, key_down;
	static boolean key_num0, key_num1, key_num2, key_num3, key_num4, key_num5, key_num6,
			key_num7, key_num8, key_num9, key_pound, key_star;

	static int menuArrowsBounce = 0;

	// misc
	int leftArrowOfs = 0;
	int rightArrowOfs = 0;

	// map settings
	int MAP_WIDTH = 120; // pixels
	int MAP_HEIGHT = 53; // pixels
	/**
	 * With a 128-pixel screen this gives (128 - 120) / 2 = 4, which centers the map horizontally.
	 */
	int WIDTH_MODULO = (128 - MAP_WIDTH) / 2;

	int MAP_DSP_LINE = 0;

	// color transition effect counter
	static int transitionMode = 0;
	static int transitionCounter = 0;

	boolean semafor = true;

	// record store objects
	static final String RS_SETTINGS = "A";
	static final String RS_LOADSAVE = "B";
	static final String RS_TMPSAVE = "C";
	static RecordStore rsobj_settings = null;
	static RecordStore rsobj_loadsave = null;

	static int[] crc_table = new int[256];
	static int dataptr, crcfrom, pngsize;
	static byte[] data;

	// CRC-32 lookup table
	static
	{
		// Reflected CRC-32 table with polynomial 0xEDB88320, the checksum PNG uses for chunks. The
		// >>> shift keeps the sign bit from spreading into the high bits.
		for( int n = 0; n < 256; n++ )
		{
			int c = n;
			for( int k = 0; k < 8; k++ )
			{
				if( ( c & 1 ) != 0 )
					c = 0xedb88320 ^ ( c >>> 1 );
				else
					c >>>= 1;
			}
			crc_table[n] = c;
		}
	}

	/**
	 * PNG signature followed by the start of the IHDR chunk. Width and height are left zero in
	 * this array. Color type 3 is palette-indexed, so a valid image built from it also needs a
	 * PLTE chunk.
	 */
	static byte[] PNG_header = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68,
			82, // length=13; chunk type = 'IHDR'
			0, 0, 0, 0, // width
			0, 0, 0, 0, // height
			8, // bit depth = 8
			3, // color type = 3
			0, // compression type = deflate
			0, 0 };

	/**
	 * IEND carries no data, so its CRC is a constant and can be stored ready-made.
	 */
	static byte[] PNG_End = { 0, 0, 0,
			0, // length of zero
			73, 69, 78, 68, // "IEND"
			-82, 66, 96, -126 }; // crc32

	static final Random randGenerator = new Random();

	static boolean musicOn;
	static byte musicVol;
	private static int iMusicLoop;

	private Player musicPlayer = null;
	
	static int collisionsWidth, collisionsHeight;
	static byte[][] collisions = null;
	static int[] modifiedCollisions = null;

	LayerManager layerManager;
	TiledLayer layerFore;
	
	// hint system
	static Vector hintLines;
	static int hintLinesOnPage, hintPage, hintPages;
	static boolean hintVisible = false;
	/**
	 * The hint box is centered on a 128-pixel screen: left = (128 - 124) / 2 = 2 and right = 126.
	 */
	static int hintWidth = 124, hintHeight = 0, hintLeft = (128 - hintWidth) / 2, hintRight = hintLeft + hintWidth, hintTop = 0, hintBottom = 0;

	// object lists
	static int[] poiX = new int[30], poiY = new int[30];
	static int[] actionX = new int[80], actionY = new int[80], actionX1 = new int[80], actionY1 = new int[80], actionX2 = new int[80], actionY2 = new int[80];
	static byte[] actionDir = new byte[80]; // direction
	static char[] actionType = new char[80]; // type
	static byte[] actionFrame = new byte[80]; // animation frame
	static byte[] actionSwitch = new byte[80]; // switch on/off
	static byte[] actionObject = new byte[80];
	static byte[] actionState = new byte[80];
	static Sprite[] sprAction = new Sprite[80];
	static byte[] sprActionWidth = new byte[80], sprActionHeight = new byte[80];
		
	static int[] squirrelPosX = new int[30], squirrelPosY = new int[30]; // position
	static int[] squirrelPosXPx = new int[30], squirrelPosYPx = new int[30]; // position in px
	static byte[] squirrelSpdX = new byte[30], squirrelVelX = new byte[30], squirrelSpdY = new byte[30]; // moving speed
	static int[] squirrelAnimOffs = new int[30]; // animation offset
	static byte[] squirrelDir = new byte[30]; // direction
	static int[] squirrelObject = new int[30]; // object id
	static byte[] squirrelState = new byte[30], squirrelPState = new byte[30]; // animation
	static byte[] squirrelSelected = new byte[30]; // is selected
	static boolean[] squirrelCollX = new boolean[30], squirrelCollY = new boolean[30]; // collision detected
	static byte[] sprSquirrelWidth = new byte[30], sprSquirrelWidth2 = new byte[30], sprSquirrelHeight = new byte[30]; // sprite dimensions
	static Sprite[] sprSquirrel = new Sprite[30];
	static int selectedSquirrel = 0;
	
	static int spawnPosX, spawnPosY, spawnDelay, spawnFrame, squirrelsToCreate;
	static int squirrelsToSave;
	static int[] squirrelAbility = new int[6];
	
	static int[] bonusX = new int[100], bonusY = new int[100];
	static char[] bonusType = new char[100];
	static char[] bonusCount = new char[100];
	static byte[] bonusBounce = new byte[100];

	static int[] partX = new int[200], partY = new int[200], partY2 = new int[200], partVelX = new int[200], partVelY = new int[200], partAccX = new int[200], partAccY = new int[200], partCol = new int[200], partSize = new int[200], partLife = new int[200];
	static Image[] partImage = new Image[200];
	static int[] partFrame = new int[200];
	static Sprite[] partSprite = new Sprite[200];
	
	static final int[] digColors = { 0x593A2C, 0xC4803B, 0x724A29 };
	static final int[] sparklesColors = { 0x08FDFF, 0x60F9FF, 0x16AEB0 };
	
	static boolean resourcesLoaded = false;
	static boolean gameStarted;
	
	static boolean selectorMovingLeft;
	static boolean selectorMovingRight;
	static boolean selectorMovingUp;
	static boolean selectorMovingDown;
	static boolean selectorActivating;
	
	static int selectorPosX, selectorPosY, selectorSpdX, selectorSpdY;
	
	static boolean fastTime;
	static int playerScore;
	static int level;
	static int levelTime;
	static int levelWidth, levelHeight, levelWidthPx, levelHeightPx;
	
	static boolean refreshStatus;
	
	static int scrollX, scrollY;
	static int backgroundColor;
	
	// selected items in menus
	static int selectedMenuItem;
	static int selectedOptionsMenuItem;
	
	static int prevSelectedMenuItem;

	private Vector menuItems = null;
	private Vector ingameMenuItems = null;
	
	static int menuItemsCount;
	static int ingameMenuItemsCount;

	int levelDoneDelay;

	final void loadResources( int[] res_id )
	{
		for( int i = 0, max = res_id.length; i < max; ++i )
		{
			// Progress counts one unit per resource and is bumped before the load, so the bar
			// advances even if createImage fails.
			updateLoadingProgress( 1 );
			garbageCollect();
			// Resource paths are the bare numeric id with no extension, for example "/33".
			resImage[ res_id[i] ] = createImage( ("/" + res_id[i]) );
		}
	}

	// load packed resources
	// the unpacked images are stored in the order of res_id
	final void loadPackedResources( int[] res_id, String fname, byte[] pal )
	{
		int res_num = res_id.length;
		
		// Only the first slot is checked, so a set is treated as loaded all or nothing. The
		// unpacked array must hold at least res_id.length images.
		if( resImage[ res_id[ 0 ] ] != null )
		{
			return;		
		}
				
		Image img[];
		
		img = loadTilesFromBin( fname, pal );
		
		if( img != null )
		{
			for( int i = 0; i < res_num; ++i )
			{
				resImage[res_id[i]] = img[i];
			}
		}
		
		updateLoadingProgress();
	}
		
	final void loadMenuResources()
	{
		img = null;
		garbageCollect();
		
		img = createImage( "/s.png" );
	}
	
	final void releaseMenuResources()
	{
	}
		
	final void loadGameResources()
	{
		// small resources
		loadSquirrelsRes();
		loadSquirrelsDeathsRes();
		
		// medium resources
		imgTilesForeground = createImage( "/0" );
		imgTilesForegroundTileW = 14;
		imgTilesForegroundTileH = 14;
		
		imgBackground = createImage( "/b.png" );
		
		imgSelectorWidth = 20;
		imgSelectorHeight = 20;
	}
		
	final void releaseGameResources()
	{	
		resetCollisions();
	}
		
	final void loadSquirrelsRes()
	{
		byte[] pal = readFile( "s.pal", 0, 75);
		loadPackedResources( new int[] { 2, 3, 4, 5, 6, 7, 8, }, "/s.p", pal );
		Object obj = null;

		// sprites is allocated in initSprites, so that method must run before this one.
		sprites[2] = createSprite( resImage[2], 4, 1 );
		sprites[3] = createSprite( resImage[3], 2, 1 );
		sprites[4] = createSprite( resImage[4], 2, 1 );
		sprites[5] = createSprite( resImage[5], 2, 1 );
		sprites[6] = createSprite( resImage[6], 1, 1 );
		sprites[7] = createSprite( resImage[7], 2, 1 );
		sprites[8] = createSprite( resImage[8], 2, 1 );
		
		// Clearing these slots frees the source images once the sprites hold them. It also means
		// another call unpacks /s.p again instead of taking the early return.
		resImage[ 2 ] = null;
		resImage[ 3 ] = null;
		resImage[ 4 ] = null;
		resImage[ 5 ] = null;
		resImage[ 6 ] = null;
		resImage[ 7 ] = null;
		resImage[ 8 ] = null;
		garbageCollect();
	}
	
	final void loadSquirrelsDeathsRes()
	{
		byte[] pal = readFile( "sd.pal", 0, 45 );
		loadPackedResources( new int[] { 9, 10, 11, 12, 13, 14, 15, 16 }, "/sd.p", pal );
		Object obj = null;
		
		sprites[9] = createSprite( resImage[9], 2, 1 );
		sprites[10] = createSprite( resImage[10], 2, 1 );
		sprites[11] = createSprite( resImage[11], 2, 1 );
		sprites[12] = createSprite( resImage[12], 1, 1 );
		sprites[13] = createSprite( resImage[13], 3, 1 );
		sprites[14] = createSprite( resImage[14], 2, 1 );
		sprites[15] = createSprite( resImage[15], 2, 1 );
		sprites[16] = createSprite( resImage[16], 3, 1 );
		
		resImage[ 9 ] = null;
		resImage[ 10 ] = null;
		resImage[ 11 ] = null;
		resImage[ 12 ] = null;
		resImage[ 13 ] = null;
		resImage[ 14 ] = null;
		resImage[ 15 ] = null;
		resImage[ 16 ] = null;
		garbageCollect();
	}
	
	final void loadInitialResources()
	{
		iResLoadMax = 75;
		
		playMusic_MainMenu();

		
		loadResources( new int[] {
				50, 51,
				33,
				37,38,
				39
		});

		// init sprites
		initSprites();

		// The number strip is divided into 10 cells here, while drawNumbers divides the same image
		// into 12.
		numberWidth = resImage[50].getWidth() / 10;
		numberHeight = resImage[50].getHeight();		
		
		sprMenuArrows = createSprite( "/sma.png", 2, 1 );
		sprMenuArrowsWidth = sprMenuArrows.getWidth();
		sprMenuArrowsHeight = sprMenuArrows.getHeight();
		
		loadGameResources();
		
		resourcesLoaded = true;
	}

	final void initSprites() {
		sprites = new Sprite[52];

		sprites[35] = createSprite( "/35" ,2,1);
		
		sprites[36] = createSprite( "/36",4,1 ); 
			
		sprites[34] = createSprite( "/34",2,1 );
		
		sprites[42] = createSprite( "/42",7,1 );
		
		sprites[40] = createSprite( "/40",7,1 );
		
		sprites[41] = createSprite( "/41",2,1 );
		
		sprites[44] = createSprite( "/44",6,1 );
		
		sprites[45] = createSprite( "/45",2,1 );
		sprites[45].setPosition( 92, 1 );
				
		sprites[43] = createSprite( "/43",6,1 );			
		
		sprites[32] = createSprite( "/32",4,1 );
			
		sprites[20] = createSprite( "/20",2,1 );
			
		sprites[21] = createSprite( "/21",2,1 );
				
		sprites[22] = createSprite( "/22",2,1 );
					
		sprites[23] = createSprite( "/23",2,1 );
					
		sprites[24] = createSprite( "/24",1,1 );
			
		sprites[25] = createSprite( "/25",3,1 );
			
		sprites[26] = createSprite( "/26",2,1 );
			
		sprites[27] = createSprite( "/27",1,1 );
			
		garbageCollect();
	}	
	
	/**
	 * Return a string by ID from the /s.b resource, or null if it is missing
	 * or cannot be read.
	 */
	final String getString(String ids) {
		InputStream is = null;
		DataInputStream ds = null;
		Object result = null;
		try {
			is = this.getClass().getResourceAsStream("/s.b");
			ds = new DataInputStream(is);
			// The file layout is an int count followed by that many (id, text) UTF pairs. It is
			// scanned linearly on every call, which is why getHashedString caches results.
			int fcount = ds.readInt();
			while (fcount > 0) {
				String rid = ds.readUTF();
				String text = ds.readUTF();
				if (rid.equals(ids)) {
					return text.trim();
				}
				fcount--;
			}
			return null;
		} catch (Throwable t) {
			return null;
		} finally {
			// Closing the underlying stream is enough; the DataInputStream holds nothing of its
			// own.
			try {
				if (is != null) {
					is.close();
				}
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Return a cached string by ID.
	 */
	final String getHashedString(String ids) {
		if (hashedStrings.containsKey(ids)) {
			return (String) hashedStrings.get(ids);
		} else {
			String s = getString(ids);
			// Hashtable rejects null values, so an ID missing from /s.b, or an unreadable file,
			// makes this put throw NullPointerException instead of caching a miss.
			hashedStrings.put(ids, s);
			return s;
		}
	}
	
	void playSoundTest() {
		stopMusic();
	}
	
	void playMusic_LevelCompleted() {
		playSong("/mlc.mid", 1);
	}
	
	void playMusic_LevelStarted() {
		playSong("/mls.mid", 1);
	}
	
	void playMusic_LevelFailed() {
		playSong("/mlf.mid", 1);
	}
	
	void playMusic_MainMenu() {
		// The track is started only when nothing is playing, so coming back to the menu does not
		// restart it.
		if( !musicPlaying() )
			playSong("/mm.mid", -1);
	}
	
	static final void initFont() {
	}

	static final void setFont(Graphics g, Font font) {
		selectedFont = font;
		g.setFont(selectedFont);
	}

	static final void drawString(String st, int x, int y, Graphics g) {
		int prev_color = 0x000000;
				
		if (useShadowedFont ) {
			prev_color = g.getColor();
			
			// The shadow is drawn one pixel below the text first, so the text is painted over it.
			// The caller's color is then restored for the main pass.
			g.setColor( 0x770B2C);
			g.drawString( st, x, y+1, ANCHOR_LEFTTOP);
			
			g.setColor( prev_color);
		}
			
		g.drawString(st, x, y, ANCHOR_LEFTTOP);
		
		
	}

	final void drawCenterString(String st, int y, Graphics g, Canvas c) {
		drawString(st, g.getClipX()
				+ (g.getClipWidth() - selectedFont.stringWidth(st)) / 2, y, g);
	}

	final void drawCenterString2(String st, int y, Graphics g, Canvas c) {
		// This centers the text between the clip's left edge and the canvas width. With clipX 0,
		// width 128 and a 40-pixel string, x is 44.
		drawString(st, (g.getClipX() + c.getWidth() - selectedFont
				.stringWidth(st)) / 2, y, g);
	}

	final void drawLeftString(String st, int y, Graphics g, Canvas c) {
		drawString(st, g.getClipX() + 3, y, g);
	}

	final void drawLeftButton(String st, Graphics g, Canvas c) {
		// The text sits 3 pixels above a fixed 160-pixel screen bottom.
		drawLeftString(st, 160 - FONT_HEIGHT - 3, g, c);
	}

	final void drawRightString(String st, int y, Graphics g, Canvas c) {
		drawString( st, g.getClipX()
				+ (g.getClipWidth() - selectedFont.stringWidth(st) - 3), y, g);
	}

	final void drawRightButton(String st, Graphics g, Canvas c) {
		drawRightString(st, 160 - FONT_HEIGHT - 3, g, c);
	}

	final void drawNumbers(String st, int x, int y, Graphics g)
	{
		int i;
		Image img = resImage[50];
		// The glyph strip holds 12 equal cells in NUMBERS order. Each cell is clipped out by
		// shifting the whole image left; with cwidth 6 and index 3, the image is drawn at x - 18.
		int cwidth = resImage[50].getWidth() / 12;
		int cheight = resImage[50].getHeight();
		int index;

		for( i = 0; i < st.length(); ++i )
		{
			index = NUMBERS.indexOf( st.charAt( i));
			
			// Characters outside NUMBERS draw nothing and only advance the pen by 3 pixels.
			if( index < 0 )
			{
				x += 3;
				continue;
			}
			
			// The clip is left set to the last glyph cell, so callers have to reset it before
			// drawing anything else.
			g.setClip( x , y, cwidth, cheight );
			g.drawImage( img, x - ( cwidth * index ), y, Graphics.TOP | Graphics.LEFT );
			x += cwidth + 1;
		}
	}
	
	// string functions
	String fromUTF8( byte[] byte_buffer ){
		int index, utf8CharLength, unicode;
		int size = byte_buffer.length;
		
		// Each char consumes at least one byte, so the char count can never exceed the byte count.
		char unicodeBuffer[] = new char[size]; // maybe too big

		index = utf8CharLength = unicode = 0;

		while (index < size) {
			unicode = byte_buffer[index] & 0xff;

			// Lead bytes below 0xE0 take one continuation byte and all others take two, so at most
			// U+FFFF is produced. For example, C3 A9 gives (0x03 << 6) | 0x29 = 0xE9. A sequence
			// cut off at the end of the buffer throws ArrayIndexOutOfBoundsException.
			if (unicode >= 0x80) {
				if (unicode < 0xe0) {
					unicode = (unicode & 0x1F) << 6;
					unicode |= (byte_buffer[++index] & 0x3F);
				} else {
					unicode = (unicode & 0x0F) << 12;
					unicode |= ((byte_buffer[++index] & 0x3F) << 6);
					unicode |= (byte_buffer[++index] & 0x3F);

					// EF BB BF decodes to 0xFEFF; it is dropped here and never stored in the
					// output.
					if (unicode == 0xfeff) // skip byte order mark
					{
						index++;

						continue;
					}
				}
			}

			unicodeBuffer[utf8CharLength++] = (char) unicode;

			index++;
		}
		
		return new String( unicodeBuffer, 0, utf8CharLength );
		
	}
	
}
