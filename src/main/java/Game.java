/*
 * Runs a whole game on one full-screen 128 by 160 canvas. run() is queued again through
 * callSerially at most every 40 ms and acts on the static mode number; the key handlers change
 * mode and the key flags, and paint() draws whichever screen mode selects. Play loads a tile map,
 * a collision grid of 14-pixel cells and object lists from a level resource. Each step then moves
 * squirrels, actions, bonuses and particles, which live in parallel fixed-size arrays where -1979
 * in the x array marks a free slot. Settings and the running level go to record stores, and images
 * are built from packed pixel data by writing PNG bytes in memory. Almost all state is static and
 * shared, so call order matters, for example a level must be loaded before a save is restored over
 * it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas: program flow, screens, keys and play.
 * Holds shared static state for saving, resources, text layout, music, random numbers and the
 * collision grid. Most fields are static, so every instance sees the same values.
 */
class Game extends GameCanvas implements Runnable
{
	// align constants
	static final int ANCHOR_LEFTTOP = Graphics.LEFT | Graphics.TOP;
	/**
	 * Each anchor combines one horizontal and one vertical Graphics flag, the pairing MIDP
	 * requires for drawString and drawImage.
	 */
	static final int ANCHOR_LEFTBOTTOM = Graphics.LEFT | Graphics.BOTTOM;
	static final int ANCHOR_LEFTCENTER = Graphics.LEFT | Graphics.VCENTER;
	static final int ANCHOR_CENTER = Graphics.HCENTER | Graphics.VCENTER;
	static final int ANCHOR_CENTERBOTTOM = Graphics.HCENTER | Graphics.BOTTOM;
	static final int ANCHOR_CENTERTOP = Graphics.HCENTER | Graphics.TOP;
	static final int ANCHOR_RIGHTTOP = Graphics.RIGHT | Graphics.TOP;
	static final int ANCHOR_RIGHTBOTTOM = Graphics.RIGHT | Graphics.BOTTOM;

	// common objects
	// Splash / loader image
	static Image img; // image loaded with the menu resources
	// Image displayed on the game ending screen
	static Image imgEnding;
	static Enumeration e;
	/**
	 * Shared buffer. Callers reset it with setLength(0) before building a string.
	 * loadTextResource leaves its result here, and addSpaces clears and
	 * reuses it, so copy the text out before laying it out.
	 */
	static final StringBuffer stringBuffer = new StringBuffer();

	/**
	 * Images indexed by numeric resource id, which is also the file name under the jar root used
	 * by loadResources. The 52 slots cover ids 0 to 51. Slots are set back to null once their
	 * sprites are built, so a null here does not mean the image was never loaded.
	 */
	static Image[] resImage = new Image[52]; // images loaded by resource id
	// Sprites
	static Sprite[] sprites; // sprites loaded from res id
	static Sprite sprMenuItems, sprMenuItemsSelected;
	static int sprMenuItemWidth, sprMenuItemHeight;
	static Sprite sprOptionsItems;
	static int sprOptionsItemWidth, sprOptionsItemHeight;
	static Sprite sprMenuArrows;
	static int sprMenuArrowsWidth, sprMenuArrowsHeight;
	// Sprite used for the borders of the onscreen menus and buttons
	static Sprite sprMenuBorders;
	/** Width of borders sprite used in main onscreen menus. */
	static int sprMenuBordersWidth;
	/** Height of borders sprite used in main onscreen menus. */
	static int sprMenuBordersHeight;
	/** Height of menu desk border used in main onscreen menus. */
	static int sprMenuBordersHeight2;
	//Selector
	static int imgSelectorWidth, imgSelectorHeight;
	
	static int foregroundTiles = -1, backgroundTiles = -1;
	// Tiles
	static Image imgTilesForeground;
	/**
	 * The tiles are 14 by 14 pixels, the same size as a collision cell, so tile coordinates and
	 * collision coordinates are the same numbers.
	 */
	static int imgTilesForegroundTileW, imgTilesForegroundTileH;
	static Image imgBackground;

	// Below variables keep information about max and current loading data
	/** Amount of resources to load. */
	static int iResLoadMax = 0;
	/** Amount of resources loaded so far. */
	static int iResLoadCur = 0;
	
	/**
	 * Adds i to the loading counter and forces an immediate paint with serviceRepaints. This keeps
	 * the loader percentage in paint_Splash moving even though loading blocks the thread that
	 * paints. It is called for every image, sprite, packed file and level layer.
	 */
	final void updateLoadingProgress( int i )
	{
		iResLoadCur += i;
		
		repaint();
		serviceRepaints();
	}
	
	static int numberWidth, numberHeight;
	
	// string ids
	static final String IDS_MENU			= "0";
	/**
	 * Each constant is an id key stored in the /s.b resource and looked up by getString. Its value
	 * is the stored key text, not a position in a list.
	 */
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
	
	/**
	 * Cache for getHashedString, keyed by string id, so an id is read from /s.b only once per Game
	 * instance.
	 */
	Hashtable hashedStrings = new Hashtable();
	
	/**
	 * The small plain font is the default for all text, and paint sets it again at the start of
	 * every frame.
	 */
	static Font smallFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
	static Font mediumFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
	/** Font used for all texts. */
	static Font selectedFont = smallFont;
	/**
	 * Height of a text line.
	 * This is computed once from the font selected at construction and does not follow later
	 * setFont calls.
	 */
	int FONT_HEIGHT = selectedFont.getBaselinePosition() + 2;
	
	/**
	 * Constant flag read by drawString; while it is true every string gets a one-pixel shadow
	 * below it.
	 */
	static final boolean useShadowedFont = true;
	/**
	 * Glyph order of the digit strip image: indices 0 to 9 are the digits, 10 is '/' and 11 is
	 * ':'. drawNumbers finds each character's glyph with indexOf, so the strip must keep this
	 * order.
	 */
	static final String NUMBERS = "0123456789/:";
	
	// game mode
	/** Current step of the game program flow. */
	static int mode;

	/** Delay before the current step moves on, in milliseconds. */
	static int modeDelay = 3000;
	/**
	 * Time in milliseconds at which the last step that did work ended. run queues itself again
	 * without working until 40 ms have passed since then.
	 */
	private static long lastRun = 0;
	
	
	// key states
	/* keyStates, lastKeyStates, keyDown and actualKeyCode
	 * help us to check key state and their previous state
	 * for future use.
	 */
	// Game action of the last key, 9999 when undefined
	static int gameKey = 9999;
	// Actual pressed key states
	static int keyStates = 0;
	// Key states before the last release
	static int lastKeyStates = 0;
	// Is a key pressed or still held
	static boolean keyDown = false;
	// Key code of the last pressed key
	static int actualKeyCode = 0;

	// key_fn1: Left soft key
	// key_fn2: Right soft key
	static boolean key_fn1, key_fn2, key_fire, key_left, key_right, key_up, key_down;
	/** Key stroke state */
	static boolean key_num0, key_num1, key_num2, key_num3, key_num4, key_num5, key_num6,
			key_num7, key_num8, key_num9, key_pound, key_star;

	/** Bounce offset of the menu arrows, cycles from -3 to 3. */
	static int menuArrowsBounce = 0;

	// misc
	/** Offsets of the menu arrows after a selection change. */
	int leftArrowOfs = 0;
	/**
	 * Set to -3 when the selection moves, then raised by one on each run step in modes 3 and 4
	 * until it reaches 0. The menu painters shift the arrows by its absolute value, giving a 3, 2,
	 * 1 pixel nudge.
	 */
	int rightArrowOfs = 0;

	// map settings
	int MAP_WIDTH = 120; // pixels
	int MAP_HEIGHT = 53; // pixels
	int WIDTH_MODULO = (128 - MAP_WIDTH) / 2;

	int MAP_DSP_LINE = 0;

	// color transition effect counter
	static int transitionMode = 0;
	/**
	 * transitionMode 1 means the black borders are growing, 2 means they are shrinking and 0 means
	 * idle. transitionCounter runs from 0 to 10 and back, and paint_Transition moves it one step
	 * per paint.
	 */
	static int transitionCounter = 0;

	boolean semafor = true;

	// record store objects
	static final String RS_SETTINGS = "A";
	static final String RS_LOADSAVE = "B";
	static final String RS_TMPSAVE = "C";
	/**
	 * The record store handles are opened and closed inside each load or save call; these fields
	 * only hold a handle while such a call runs.
	 */
	static RecordStore rsobj_settings = null;
	static RecordStore rsobj_loadsave = null;

	/**
	 * CRC-32 table with one entry per byte value. The static block below fills it and calc_crc
	 * uses it for the PNG chunk checksums.
	 */
	static int[] crc_table = new int[256];
	/**
	 * Write cursor shared by pngcreate and writeInt. data is the PNG being built, dataptr is the
	 * next byte to write, and crcfrom is where the checksummed part of the current chunk starts.
	 * Because these are static, only one image can be built at a time.
	 */
	static int dataptr, crcfrom, pngsize;
	static byte[] data;

	// CRC-32 lookup table
	static
	{
		// Builds the table with the reflected polynomial 0xedb88320. Each byte value is shifted
		// right eight times, and the polynomial is XORed in whenever the bit shifted out is 1.
		// Entry 0 stays 0, because no bit is ever set.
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
	 * Fixed start of every generated PNG, copied byte for byte into data. pngcreate then
	 * overwrites only the lowest byte of the width field at offset 19 and of the height field at
	 * offset 23. The other size bytes stay 0, so widths and heights above 255 cannot be written.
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
	 * Closing chunk appended unchanged after the image data. Its length, type and checksum never
	 * vary, so no CRC is computed for it at run time.
	 */
	static byte[] PNG_End = { 0, 0, 0,
			0, // length of zero
			73, 69, 78, 68, // "IEND"
			-82, 66, 96, -126 }; // crc32

	/**
	 * One generator shared by getRandomInt, getRandomUInt and getRandomByte, seeded by the Random
	 * default constructor.
	 */
	static final Random randGenerator = new Random();

	/** Is music used in game. */
	static boolean musicOn;
	/** Music volume used in game in range from 0..100. */
	static byte musicVol;
	private static int iMusicLoop;

	/**
	 * Current MIDI player, or null when none was started or stopMusic released it. musicPlaying
	 * and setMusicVol both treat null as no music.
	 */
	private Player musicPlayer = null;
	
	/**
	 * Collision grid indexed [x][y], one byte per 14-pixel cell. getCollision reports 10 for any
	 * cell outside the grid. Movement code treats 0 as free, 1 and 2 as blocking, 3 as the marker
	 * set by updateCliffCollisions and 4 as bridge fill. Only 1 can be dug or tunnelled through.
	 */
	static int collisionsWidth, collisionsHeight;
	static byte[][] collisions = null;
	// indices of modified cells
	static int[] modifiedCollisions = null;

	// Layers
	LayerManager layerManager;
	/**
	 * Foreground tile layer built by loadLevel. Its cells line up with the collision grid, so
	 * resetTile can blank the drawn tile at a collision cell's index.
	 */
	TiledLayer layerFore;
	
	// hint system
	/** List of text lines shown by the multipage hint display. */
	static Vector hintLines;
	/** Number of hint text lines displayed on a single page. */
	static int hintLinesOnPage;
	/** Current page number (starting from 0) of the hint display. */
	static int hintPage;
	/** Number of hint pages. */
	static int hintPages;
	/** Is a hint currently displayed on screen. */
	static boolean hintVisible = false;
	/**
	 * Width in pixels used by the hint display.
	 * The hint box is centered on a 128-pixel screen: left = (128 - 124) / 2 = 2 and right = 126.
	 */
	static int hintWidth = 124, hintHeight = 0, hintLeft = (128 - hintWidth) / 2, hintRight = hintLeft + hintWidth, hintTop = 0, hintBottom = 0;

	// object lists
	static int[] poiX = new int[30], poiY = new int[30];
	// Actions arrays
	static int[] actionX = new int[80], actionY = new int[80], actionX1 = new int[80], actionY1 = new int[80], actionX2 = new int[80], actionY2 = new int[80];
	/**
	 * Eighty action slots share one index across these arrays. actionX holds -1979 for a free slot
	 * and is the only array checked for that. actionX1 keeps a bridge's start x, and actionY2
	 * keeps a ladder's current lower end while it extends.
	 */
	static byte[] actionDir = new byte[80]; // direction
	/**
	 * The type char is also the index into sprites used by setActionSpr. '"' is 34, '#' is 35 and
	 * '$' is 36, and level files supply types 20 to 27, each with its own sprite slot.
	 */
	static char[] actionType = new char[80]; // type
	static byte[] actionFrame = new byte[80]; // animation frame
	/**
	 * Animation counter or timer for each action. Several types cycle it from -3 to 3, and
	 * paintActions draws frame abs(value / 2).
	 */
	static byte[] actionSwitch = new byte[80]; // switch on/off
	static byte[] actionObject = new byte[80];
	/**
	 * 0 means just created, 2 means extending or opening, and 1 means finished or armed.
	 * interactWithActions applies types 20 to 27 and '#' only while the state is 1.
	 */
	static byte[] actionState = new byte[80];
	static Sprite[] sprAction = new Sprite[80];
	/**
	 * Frame size of each action sprite, cached by setActionSpr for the overlap tests in
	 * interactWithActions and the visibility test in paintActions.
	 */
	static byte[] sprActionWidth = new byte[80], sprActionHeight = new byte[80];
		
	// Squirrels
	// squirrelPosX, squirrelPosY: fixed-point position (pixels << 3) of the sprite's bottom centre
	static int[] squirrelPosX = new int[30], squirrelPosY = new int[30]; // position
	/**
	 * squirrelPosX holds pixels << 3 and must be rewritten whenever squirrelPosXPx changes. 12 px
	 * is 96.
	 */
	// squirrelPosXPx, squirrelPosYPx: bottom centre
	static int[] squirrelPosXPx = new int[30], squirrelPosYPx = new int[30]; // position in px
	/**
	 * Speeds are in eighths of a pixel per step. squirrelSpdX is the walking speed, 6 or -6
	 * depending on direction. squirrelVelX is an extra sideways push that is cleared on landing,
	 * and squirrelSpdY is the falling speed. A walker at 6 covers 0.75 px a step, which is 18.75
	 * px a second at 25 steps.
	 */
	static byte[] squirrelSpdX = new byte[30], squirrelVelX = new byte[30], squirrelSpdY = new byte[30]; // moving speed
	/**
	 * Frame counter of the current state's animation. updateSquirrels advances it and
	 * paintSquirrels turns it into a sprite frame.
	 */
	static int[] squirrelAnimOffs = new int[30]; // animation offset
	/**
	 * 1 faces and walks right toward larger x, and 0 faces left; paintSquirrels mirrors the sprite
	 * for 0.
	 */
	static byte[] squirrelDir = new byte[30]; // direction
	/**
	 * Action slot of the ladder being descended in state 7; state 7 reads that slot's actionY2.
	 */
	static int[] squirrelObject = new int[30]; // object id
	/**
	 * squirrelState selects behaviour and sprite, and states 9 and up end by removing the
	 * squirrel. squirrelPState holds an ability waiting for terrain to trigger it: 1 ladder, 2
	 * bridge, 4 climb, 6 tunnel, as set in updateSelector.
	 */
	static byte[] squirrelState = new byte[30], squirrelPState = new byte[30]; // animation
	/**
	 * 1 for the single selected squirrel, otherwise 0; paintSquirrels draws an outline around a
	 * squirrel marked 1.
	 */
	static byte[] squirrelSelected = new byte[30]; // is selected
	/**
	 * Set by setSquirrelPos. squirrelCollX is set when the squirrel turned at an obstacle, and
	 * squirrelCollY when the cell under its new height blocks falling.
	 */
	static boolean[] squirrelCollX = new boolean[30], squirrelCollY = new boolean[30]; // collision detected
	// sprSquirrelWidth2: sprite's width/2
	static byte[] sprSquirrelWidth = new byte[30], sprSquirrelWidth2 = new byte[30], sprSquirrelHeight = new byte[30]; // sprite dimensions
	/**
	 * Sprite used by each slot, picked from the shared sprites table by setSquirrelSpr. Several
	 * squirrels can share one Sprite object, so frame, transform and position are set right before
	 * each paint.
	 */
	static Sprite[] sprSquirrel = new Sprite[30];
	/**
	 * Slot of the selected squirrel, or -1 while the free cursor is active.
	 */
	static int selectedSquirrel = 0;
	
	// squirrelsToCreate: total squirrels
	// spawnPosX: in pixels
	// spawnPosY: in pixels
	static int spawnPosX, spawnPosY, spawnDelay, spawnFrame, squirrelsToCreate;
	// needed to save
	static int squirrelsToSave;
	/**
	 * Remaining charges of the six abilities, in the order ladder, bridge, blocker, climb, dig,
	 * tunnel used by updateSelector. -1979 hides an ability the level does not offer. A bonus's
	 * type indexes this array as well.
	 */
	static int[] squirrelAbility = new int[6];
	
	/**
	 * Bonus pick-ups in 100 slots, with bonusX = -1979 for a free slot. bonusType selects the
	 * ability and the icon frame, bonusCount is the number of charges given, and bonusBounce is a
	 * -4 to 4 cycle for the hover offset.
	 */
	static int[] bonusX = new int[100], bonusY = new int[100];
	static char[] bonusType = new char[100];
	static char[] bonusCount = new char[100];
	static byte[] bonusBounce = new byte[100];

	/**
	 * Particles in 200 slots, with partX = -1979 for a free slot. Positions are in pixels, but
	 * velocities and accelerations are in tenths of a pixel, so a velocity of -35 moves 3 px up in
	 * one step. partLife counts the steps left.
	 */
	static int[] partX = new int[200], partY = new int[200], partY2 = new int[200], partVelX = new int[200], partVelY = new int[200], partAccX = new int[200], partAccY = new int[200], partCol = new int[200], partSize = new int[200], partLife = new int[200];
	/**
	 * A particle is drawn as partSprite if one is set, otherwise as partImage, otherwise as a
	 * filled partSize square in partCol.
	 */
	static Image[] partImage = new Image[200];
	static int[] partFrame = new int[200];
	static Sprite[] partSprite = new Sprite[200];
	
	/**
	 * Three colours, one picked at random for each particle in createDig and createSparkles.
	 */
	static final int[] digColors = { 0x593A2C, 0xC4803B, 0x724A29 };
	static final int[] sparklesColors = { 0x08FDFF, 0x60F9FF, 0x16AEB0 };
	
	// Images are loaded, don't try again
	static boolean resourcesLoaded = false;
	// Have we started the game
	static boolean gameStarted;
	
	//Selector
	static boolean selectorMovingLeft;
	/**
	 * Copied from keyStates at the start of each updateSelector call.
	 */
	static boolean selectorMovingRight;
	static boolean selectorMovingUp;
	static boolean selectorMovingDown;
	static boolean selectorActivating;
	
	/**
	 * Selector cursor in level pixels, as the top-left of its 20-pixel box, and its current
	 * velocity in pixels per step.
	 */
	static int selectorPosX, selectorPosY, selectorSpdX, selectorSpdY;
	
	// Is time fast forwarded
	static boolean fastTime;
	static int playerScore;
	// Level = started level
	static int level;
	/**
	 * Time left in the level in milliseconds, lowered by 40 per step in updateLevel. loadLevel
	 * reads it from the file as seconds and multiplies by 1000.
	 */
	static int levelTime;
	// Map
	static int levelWidth, levelHeight, levelWidthPx, levelHeightPx;
	
	/**
	 * Set whenever the status bar below the play area must be redrawn; paintGame clears it after
	 * drawing the bar.
	 */
	static boolean refreshStatus;
	
	//Scrolling
	static int scrollX, scrollY;
	//level background color
	static int backgroundColor;
	
	// selected items in menus
	/** Menu selected position. */
	static int selectedMenuItem;
	/**
	 * Row selected on the options screen: 0 is music on/off and 1 is volume. Modes 8 and 19 share
	 * it.
	 */
	static int selectedOptionsMenuItem;
	
	static int prevSelectedMenuItem;

	/**
	 * Main menu texts in the order enterMenuItem expects, from index 0 continue to 5 quit.
	 */
	private Vector menuItems = null;
	/**
	 * In-game menu texts in the order enterIngameMenuItem expects, from index 0 resume to 3 main
	 * menu.
	 */
	private Vector ingameMenuItems = null;
	
	static int menuItemsCount;
	static int ingameMenuItemsCount;

	/**
	 * Countdown in milliseconds, set to 250 when a level ends. The result box slides into place
	 * while it is positive, and each paint lowers it by 40.
	 */
	int levelDoneDelay;

	/**
	 * Loads each id from the file "/<id>" into resImage[id]. Progress advances once here and once
	 * more inside createImage.
	 */
	final void loadResources( int[] res_id )
	{
		for( int i = 0, max = res_id.length; i < max; ++i )
		{
			updateLoadingProgress( 1 );
			garbageCollect();
			resImage[ res_id[i] ] = createImage( ("/" + res_id[i]) );
		}
	}

	// load packed resources
	// the unpacked images are stored in the order of res_id
	final void loadPackedResources( int[] res_id, String fname, byte[] pal )
	{
		int res_num = res_id.length;
		
		// A loaded first id is taken to mean the whole group is loaded, and the file is not read
		// again.
		if( resImage[ res_id[ 0 ] ] != null )
		{
			return;		
		}
				
		Image img[];
		
		// The i-th unpacked image goes to resImage[res_id[i]]. res_id must therefore list ids in
		// file order and must not hold more ids than the file has images.
		img = loadTilesFromBin( fname, pal );
		
		// If the read fails, every slot stays unset and only the progress counter moves.
		if( img != null )
		{
			for( int i = 0; i < res_num; ++i )
			{
				resImage[res_id[i]] = img[i];
			}
		}
		
		updateLoadingProgress();
	}
		
	/**
	 * The old image reference is dropped and collected before the menu background is loaded, so
	 * both images are never held at once.
	 */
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
		// 14 by 14 tiles match the collision cell size used by initCollisions and loadLevel.
		imgTilesForegroundTileW = 14;
		imgTilesForegroundTileH = 14;
		
		imgBackground = createImage( "/b.png" );
		
		// Selector box size used by getSquirrelAtPos, by the cursor limits and by the fallback
		// outline in paintGame.
		imgSelectorWidth = 20;
		imgSelectorHeight = 20;
	}
		
	/**
	 * Drops the collision grid and its change list. mainMenu calls this, and a later
	 * initCollisions rebuilds both.
	 */
	final void releaseGameResources()
	{	
		resetCollisions();
	}
		
	final void loadSquirrelsRes()
	{
		// Reads 75 bytes from the start of s.pal, three per colour. loadTilesFromBin uses the
		// length divided by 3 as the palette size.
		byte[] pal = readFile( "s.pal", 0, 75);
		loadPackedResources( new int[] { 2, 3, 4, 5, 6, 7, 8, }, "/s.p", pal );

		// The last two arguments are frame columns and rows, so resImage[2] becomes a 4-frame
		// strip and most others 2 frames.
		sprites[2] = createSprite( resImage[2], 4, 1 );
		sprites[3] = createSprite( resImage[3], 2, 1 );
		sprites[4] = createSprite( resImage[4], 2, 1 );
		sprites[5] = createSprite( resImage[5], 2, 1 );
		sprites[6] = createSprite( resImage[6], 1, 1 );
		sprites[7] = createSprite( resImage[7], 2, 1 );
		sprites[8] = createSprite( resImage[8], 2, 1 );
		
		// Only the resImage slots are cleared; the sprites just built keep their own images and go
		// on drawing.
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
		// 45 bytes give a palette of 15 entries.
		byte[] pal = readFile( "sd.pal", 0, 45 );
		loadPackedResources( new int[] { 9, 10, 11, 12, 13, 14, 15, 16 }, "/sd.p", pal );
		
		// Frame counts here must cover the frame numbers that paintSquirrels computes for the
		// states mapped to these sprites in setSquirrelSpr.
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
		// Expected number of progress steps for the loader percentage, counted by
		// updateLoadingProgress.
		iResLoadMax = 75;
		
		playMusic_MainMenu();

		
		// paintGame uses 33 as the selector image, 37 as the status bar background, and 38 and 39
		// as the top corner images; 50 is the digit strip for drawNumbers.
		loadResources( new int[] {
				50, 51,
				33,
				37,38,
				39
		});

		// init sprites
		initSprites();

		numberWidth = resImage[50].getWidth() / 10;
		numberHeight = resImage[50].getHeight();		
		
		// Two-frame arrow sprite for the menu desks. paintMainMenu draws frame 0 on the left and
		// frame 1 on the right.
		sprMenuArrows = createSprite( "/sma.png", 2, 1 );
		sprMenuArrowsWidth = sprMenuArrows.getWidth();
		sprMenuArrowsHeight = sprMenuArrows.getHeight();
		
		loadGameResources();
		
		// Set last, so run keeps calling this method until every load above has finished.
		resourcesLoaded = true;
	}

	/**
	 * Creates the sprites table and the sprites stored as separate files. Slots 2 to 16 stay null
	 * until loadSquirrelsRes and loadSquirrelsDeathsRes fill them, so this must run before
	 * loadGameResources.
	 */
	final void initSprites() {
		sprites = new Sprite[52];

		sprites[35] = createSprite( "/35" ,2,1);
		
		sprites[36] = createSprite( "/36",4,1 ); 
			
		sprites[34] = createSprite( "/34",2,1 );
		
		// Status bar ability icons: frames 0 to 5 stand for the abilities and frame 6 for the
		// selection, as paintGame uses them. Sprite 40 below holds the overlay frames.
		sprites[42] = createSprite( "/42",7,1 );
		
		sprites[40] = createSprite( "/40",7,1 );
		
		sprites[41] = createSprite( "/41",2,1 );
		
		// Markers for pending abilities, drawn above a squirrel with frame squirrelPState - 1.
		sprites[44] = createSprite( "/44",6,1 );
		
		sprites[45] = createSprite( "/45",2,1 );
		// Fast-time indicator at a fixed screen position; paintGame draws frame 0 while fastTime
		// is on.
		sprites[45].setPosition( 92, 1 );
				
		// Bonus icons with one frame per ability, used by paintBonuses and by '#<digit>' lines in
		// hints.
		sprites[43] = createSprite( "/43",6,1 );			
		
		// Spawn point with 4 frames, driven by spawnFrame / 2.
		sprites[32] = createSprite( "/32",4,1 );
			
		// Slots 20 to 27 are the sprites of level action types 20 to 27, which setActionSpr picks
		// by type.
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
			// The resource is an int count followed by that many pairs of readUTF strings, id
			// first, then text. The scan is linear and reopens the resource on every call, which
			// is why getHashedString caches the results.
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
			// Any read error ends in null, including a missing resource, because reading from a
			// null stream throws.
			return null;
		} finally {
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
		// Looks in the cache first; on a miss the text is read with getString and stored under its
		// id.
		if (hashedStrings.containsKey(ids)) {
			return (String) hashedStrings.get(ids);
		} else {
			String s = getString(ids);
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
	
	/**
	 * Starts the looping menu tune only when no player is in the started state, so moving between
	 * menu screens does not restart it. A loop count of -1 repeats without end.
	 */
	void playMusic_MainMenu() {
		if( !musicPlaying() )
			playSong("/mm.mid", -1);
	}
	
	static final void initFont() {
	}

	/**
	 * Changes the static selectedFont, which all width calculations use, as well as the font of
	 * this Graphics.
	 */
	static final void setFont(Graphics g, Font font) {
		selectedFont = font;
		g.setFont(selectedFont);
	}

	/**
	 * Always draws with a left-top anchor. When shadowing is on, the text is first drawn one pixel
	 * lower in a dark shadow colour, and the caller's colour is then restored for the main text.
	 */
	static final void drawString(String st, int x, int y, Graphics g) {
		int prev_color = 0x000000;
				
		if (useShadowedFont ) {
			prev_color = g.getColor();
			
			g.setColor( 0x770B2C);
			g.drawString( st, x, y+1, ANCHOR_LEFTTOP);
			
			g.setColor( prev_color);
		}
			
		g.drawString(st, x, y, ANCHOR_LEFTTOP);
		
		
	}

	/**
	 * Centres the text within the current clip rectangle, so callers set the clip to the area they
	 * want the text centred in.
	 */
	final void drawCenterString(String st, int y, Graphics g, Canvas c) {
		drawString(st, g.getClipX()
				+ (g.getClipWidth() - selectedFont.stringWidth(st)) / 2, y, g);
	}

	/**
	 * Centres between the clip's left edge and the canvas width: x = (clipX + width - textWidth) /
	 * 2.
	 */
	final void drawCenterString2(String st, int y, Graphics g, Canvas c) {
		drawString(st, (g.getClipX() + c.getWidth() - selectedFont
				.stringWidth(st)) / 2, y, g);
	}

	/**
	 * Starts the text 3 pixels in from the clip's left edge.
	 */
	final void drawLeftString(String st, int y, Graphics g, Canvas c) {
		drawString(st, g.getClipX() + 3, y, g);
	}

	final void drawLeftButton(String st, Graphics g, Canvas c) {
		// Button text sits FONT_HEIGHT + 3 pixels above the bottom of the 160-pixel screen.
		drawLeftString(st, 160 - FONT_HEIGHT - 3, g, c);
	}

	final void drawRightString(String st, int y, Graphics g, Canvas c) {
		// Right-aligns the text 3 pixels in from the clip's right edge.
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
		// The strip holds twelve glyphs of equal width, in NUMBERS order.
		int cwidth = resImage[50].getWidth() / 12;
		int cheight = resImage[50].getHeight();
		int index;

		for( i = 0; i < st.length(); ++i )
		{
			index = NUMBERS.indexOf( st.charAt( i));
			
			if( index < 0 )
			{
				// A character not in NUMBERS only moves the pen 3 pixels, leaving a gap.
				x += 3;
				continue;
			}
			
			// The clip is narrowed to one glyph cell and the whole strip is drawn shifted left by
			// index cells, so only the wanted glyph shows. For example, '7' with 5-pixel glyphs
			// draws the strip at x - 35. The clip stays on the last glyph, so callers reset it
			// before drawing anything else.
			g.setClip( x , y, cwidth, cheight );
			g.drawImage( img, x - ( cwidth * index ), y, Graphics.TOP | Graphics.LEFT );
			// Adds one pixel of spacing after each glyph.
			x += cwidth + 1;
		}
	}
	
	// string functions
	String fromUTF8( byte[] byte_buffer ){
		int index, utf8CharLength, unicode;
		int size = byte_buffer.length;
		
		// UTF-8 never gives more chars than it has bytes, so a buffer of the input length always
		// suffices; only the filled part becomes the String.
		char unicodeBuffer[] = new char[size]; // maybe too big

		index = utf8CharLength = unicode = 0;

		while (index < size) {
			unicode = byte_buffer[index] & 0xff;

			// Lead bytes below 0xE0 start two-byte sequences and all other lead bytes are read as
			// three-byte sequences. Example: C3 A9 gives ((0xC3 & 0x1F) << 6) | (0xA9 & 0x3F) =
			// 0xC0 | 0x29 = 0xE9.
			if (unicode >= 0x80) {
				if (unicode < 0xe0) {
					unicode = (unicode & 0x1F) << 6;
					unicode |= (byte_buffer[++index] & 0x3F);
				} else {
					unicode = (unicode & 0x0F) << 12;
					unicode |= ((byte_buffer[++index] & 0x3F) << 6);
					unicode |= (byte_buffer[++index] & 0x3F);

					if (unicode == 0xfeff) // skip byte order mark
					{
						// index still points at the last byte of the mark, so this step moves past
						// it before the next loop.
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
	

    /** One step of the program flow, rescheduled through callSerially. */
    public void run() {
        // Gives other threads a turn before the step does any work.
        Thread.yield();

        // Limit program to run max 25 FPS
        if (System.currentTimeMillis() - lastRun < 40L) {
            // Queues the step again without updating lastRun, so the next attempt is measured from
            // the same finished step.
            Display.getDisplay(X.singleton).callSerially(this);
            return;
        }

        // Dont continue if current Displayable object is not this game canvas anymore
        if (Display.getDisplay(X.singleton).getCurrent() != this) {
            // Returning without queueing again stops the loop; showNotify starts it again when the
            // canvas is shown.
            return;
        }

        // Each case decides whether to queue run again. A case that does not call callSerially
        // stops the loop until a key handler or showNotify queues it.
        switch (mode) {
        	case 1: { // Small splash
        		if ( modeDelay > 0 ) {
        			// 3000 ms at 40 ms per step gives 75 steps of splash.
        			modeDelay -= 40;
                } else {
        			// The loader starts with no delay left, so it moves on to the main menu as
        			// soon as loading is done.
        			mode = 17;
        			loadMenuResources();
        			modeDelay = 0;
			        repaint();
	        	}
	        	Display.getDisplay(X.singleton).callSerially(this);
		    break; }
			case 2: { // Particle splash
                updateParticles();
                // Leaves the particle splash once every particle has expired.
                if (activeParticles() == 0) {
                	mode = 17;
                }
                repaint();
                Display.getDisplay(X.singleton).callSerially(this);
            break; }
		    case 3: { // Main menu
                // The main menu is static, so the loop only keeps going while an arrow nudge is
                // running; keyReleasedHandled restarts it after each key.
                if (leftArrowOfs != 0 || rightArrowOfs != 0) {
                	if (leftArrowOfs != 0) {
	                	leftArrowOfs++;
                	}
                    if (rightArrowOfs != 0) {
	                	rightArrowOfs++;
                	}
                	repaint();
                	Display.getDisplay(X.singleton).callSerially(this);
                }
            break; }
		    case 4: { // In-game menu
                // Unlike the main menu, this case keeps the loop going every step, repainting the
                // paused game behind the menu.
                if (leftArrowOfs != 0) {
                	leftArrowOfs++;
            	}
                if (rightArrowOfs != 0) {
                	rightArrowOfs++;
            	}
                repaint();
                Display.getDisplay(X.singleton).callSerially(this);
            break; }
		    case 5:
		        // Process game, then repaint like the screens below
                processGame();
		    // Mode 5 falls through to here after processGame, so play is repainted and queued
		    // again like these waiting screens.
		    case 6:
		    case 13:
		    case 14:
		    case 15:
		    case 16:
		    case 19: {
		        // Just repaint the screen until user hits enter or quits
                repaint();
                Display.getDisplay(X.singleton).callSerially(this);
            break; }
			case 17: { // Loader
                // Loads only on the first loader step; the load runs inside this step and paints
                // its own progress.
                if (!resourcesLoaded) {
                    playMusic_MainMenu();
                	loadInitialResources();
                }
				if ( modeDelay > 0 ) {
					modeDelay -= 40;
                	Display.getDisplay(X.singleton).callSerially(this);
                } else {
	                // mainMenu sets mode 3, and this case returns without queueing run or updating
	                // lastRun.
	                mainMenu();
    	            return;
	        	}
	        break; }
	    }

	    // Stamped after the work, so the 40 ms gap counts from the end of the previous step.
	    lastRun = System.currentTimeMillis();
	}

    /** Decide when game keys states are changing. */
    final static void updateKeys(int keyCode) {
        // Soft keys
        key_fn1 = (keyDown) ? (Math.abs(keyCode) == Math.abs(-6)) : false;
        // Every flag is false while no key is down, so handlers that run after a release see
        // nothing pressed. Soft keys are compared by absolute value, so both -6/-7 and 6/7 match.
        key_fn2 = (keyDown) ? (Math.abs(keyCode) == Math.abs(-7)) : false;
        // Direction and fire flags accept either the number key or the device's game action, for
        // example 4 or LEFT.
        key_fire = (keyDown) ?  (keyCode == KEY_NUM5 || gameKey == FIRE) : false;
        key_left =  (keyDown) ? (keyCode == KEY_NUM4 || gameKey == LEFT) : false;
        key_right = (keyDown) ? (keyCode == KEY_NUM6 || gameKey == RIGHT) : false;
        key_up =    (keyDown) ? (keyCode == KEY_NUM2 || gameKey == UP) : false;
        key_down =  (keyDown) ? (keyCode == KEY_NUM8 || gameKey == DOWN) : false;
        // key_pound and key_star are never set here; keyPressed_Game tests the star key by its key
        // code instead.
        key_num0 = (keyDown) ? (keyCode == KEY_NUM0) : false;
        key_num1 = (keyDown) ? (keyCode == KEY_NUM1) : false;
        key_num2 = (keyDown) ? (keyCode == KEY_NUM2) : false;
        key_num3 = (keyDown) ? (keyCode == KEY_NUM3) : false;
        key_num4 = (keyDown) ? (keyCode == KEY_NUM4) : false;
        key_num5 = (keyDown) ? (keyCode == KEY_NUM5) : false;
        key_num6 = (keyDown) ? (keyCode == KEY_NUM6) : false;
        key_num7 = (keyDown) ? (keyCode == KEY_NUM7) : false;
        key_num8 = (keyDown) ? (keyCode == KEY_NUM8) : false;
        key_num9 = (keyDown) ? (keyCode == KEY_NUM9) : false;
    }

    /** Invalidate all game keys. */
    final static void invalidateKeys() {
        // 9999 matches no key code and no game action, so updateKeys clears every flag even while
        // keyDown is still true.
        actualKeyCode = 9999;
        gameKey = 9999;
        updateKeys(9999);
    }
	    
	    /** Marks the key press as handled, so it is not repeated, and repaints. */
	    final void keyReleasedHandled() {
	        // Clears the flags so code that reads them later, such as updateSelector during play,
	        // does not act on the same press again. It then repaints and queues run, which
	        // restarts a loop that stopped on a static screen.
	        invalidateKeys();
	        repaint();
	        Display.getDisplay(X.singleton).callSerially(this);
	    }

	    /** Key handling of the game play and the screens between levels. */
	    void keyPressed_Game(int keyCode) {
	        // This handler runs after keyPressed_Splash and keyPressed_Menu for the same press and
	        // recomputes the flags itself, so it sees any mode those handlers set.
	        updateKeys(keyCode);
	        switch (mode) {
	        case 5: {
	            if (hintVisible) {
	                // Game logic is suspended while a hint is displayed
	                if (key_down) {
	                    // Paging stops at the first and last page instead of wrapping around.
	                    if (hintPage < (hintPages - 1)) {
	                        hintPage++;
	                        keyReleasedHandled();
	                    }
	                } else if (key_up) {
	                    if (hintPage > 0) {
	                        hintPage--;
	                        keyReleasedHandled();
	                    }
	                } else if (key_fire) {
	                    // Closing the hint frees its lines and asks for the status bar to be
	                    // redrawn.
	                    releaseHintData();
	                    hintVisible = false;
	                    refreshStatus = true;
	                }
	                return;
	            }
	            // Standard logic is here if hint displaying is turned off
	            if (keyCode == KEY_NUM9) { // down right
	                // Keys 1, 3, 7 and 9 set two direction bits at once and clear the opposite
	                // ones, so the cursor moves diagonally; keyReleased clears both bits again.
	                keyStates = keyStates | DOWN_PRESSED | RIGHT_PRESSED;
	                keyStates &= ~(UP_PRESSED | LEFT_PRESSED);
	            } else
	            if (keyCode == KEY_NUM3) { // up right
	                keyStates = keyStates | UP_PRESSED | RIGHT_PRESSED;
	                keyStates &= ~(LEFT_PRESSED | DOWN_PRESSED);
	            } else
	            if (keyCode == KEY_NUM7) { // down left
	                keyStates = keyStates | DOWN_PRESSED | LEFT_PRESSED;
	                keyStates &= ~(UP_PRESSED | RIGHT_PRESSED);
	            } else
	            if (keyCode == KEY_NUM1) { // up left
	                keyStates = keyStates | UP_PRESSED | LEFT_PRESSED;
	                keyStates &= ~(RIGHT_PRESSED | DOWN_PRESSED);
	            } else
	            // single commands
	            // down
	            if (keyCode == KEY_NUM8 || (gameKey == DOWN)) {
	                // Up and down are added without clearing the opposite bit, unlike left and
	                // right.
	                keyStates |= DOWN_PRESSED;
	            } else
	            // up
	            if (keyCode == KEY_NUM2 || (gameKey == UP)) {
	                keyStates |= UP_PRESSED;
	            } else
	            // left
	            if (keyCode == KEY_NUM4 || (gameKey == LEFT)) {
	                keyStates |= LEFT_PRESSED;
	                keyStates &= ~RIGHT_PRESSED;
	            } else
	            // right
	            if (keyCode == KEY_NUM6 || (gameKey == RIGHT)) {
	                keyStates |= RIGHT_PRESSED;
	                keyStates &= ~LEFT_PRESSED;
	            } else
	            // fire / make action
	            if (keyCode == KEY_NUM5 || (gameKey == FIRE)) {
	                keyStates |= FIRE_PRESSED;
	            }

	            // The star key toggles fast time
                if (keyCode == KEY_STAR) {
	               	// With fast time on, processGame runs every update twice per step, including
	               	// the level clock.
	               	fastTime = !fastTime;
                	refreshStatus = true;
                	return;
                }
	            // Soft keys open the in-game menu
	            if (key_fn1 || key_fn2) {
	            	ingameMenu();
	            }
	            break; }
	        case 6:
	        case 16: {
	            if (key_fn2 || key_fire) {
	                // level has already been raised after a completed level and is unchanged after
	                // a failure, so this starts the next level or retries the same one. Reaching
	                // 24 means levels 0 to 23 are done.
	                if (level < 24) {
		                prepareGame(); // Start the game
	                } else {
	                	// All levels done: delete saved games and display game ending
	                	deleteSavedGame(RS_LOADSAVE);
	            		deleteSavedGame(RS_TMPSAVE);
	            		imgEnding = createImage("/e.png");
	            		// The ending text gets the screen height left below the ending image and
	            		// above the button row.
	            		prepareHintFromFile("/cng.d", (160 - imgEnding.getHeight() - sprMenuBordersHeight));
	            		mode = 15;
	                }
	            repaint();
	            }
	        break; }
	        case 14: {
	            if (key_fire) {
	            	// Leaving the start screen saves the freshly prepared level, so continue
	            	// resumes from the start of this level.
	            	refreshStatus = true;
	            	mode = 5;
	            	saveGame(RS_LOADSAVE);
	            	keyReleasedHandled();
	            }
                break;
	        }
	        case 15: { // Game ending
                if (key_down) {
                    if (hintPage < (hintPages - 1)) {
                        hintPage++;
                        keyReleasedHandled();
                    }
                }
                else if (key_up && hintPage > 0) {
                    hintPage--;
                    keyReleasedHandled();
                }
	            // The left soft key or fire leaves the ending. The saves were deleted above, so
	            // mainMenu finds no save and the selection falls on new game.
	            if (key_fn1 || key_fire) {
            		imgEnding = null;
                    // Collect garbage
	            	garbageCollect();
                    mainMenu();
	            	selectedMenuItem = (gameStarted ? 0 : 1);
	                return;
	            }
	        break; }
	        default: {
	        }
	        }
	    }

	    /** This method release key data for basic key engine. */
	    void keyReleased_Game(int keyCode) {
	        // keyReleased has already set keyDown to false, so recomputing here clears every flag.
	        updateKeys(keyCode);
	    }

	    /** Stores the pressed key and passes it to the splash, menu and game handlers. */
	    protected void keyPressed(int keyCode) {
	        // keyDown stays true until keyReleased, so the flags each handler recomputes keep
	        // reporting this key.
	        keyDown = true;

	        actualKeyCode = keyCode;
	        // gameKey is reset first so a soft key keeps 9999 and cannot match a game action.
	        gameKey = 9999;
	        // Soft keys have no game action
	        if (Math.abs(actualKeyCode) != Math.abs(-6) && Math.abs(actualKeyCode) != Math.abs(-7))
	        {
	            gameKey = getGameAction(actualKeyCode);
	        }

	        // All three handlers run for every press; each one switches on mode and ignores the
	        // modes it does not handle.
	        keyPressed_Splash(actualKeyCode);
	        keyPressed_Menu(actualKeyCode);
	        keyPressed_Game(actualKeyCode);
	    }

	    /** Key handling of the splash, loader and music setup screens. */
	    void keyPressed_Splash(int keyCode) {
	        switch (mode) {
	        case 1:
	        case 17: {
                // Only modes 1 and 17 recompute the flags in this handler.
                updateKeys(keyCode);
	            if (key_fire) {
	            	// Skip the waiting
		            modeDelay = 0;
			        return;
			    }
	        break; }
	        case 20: {
				// Left soft key turns music on, right soft key turns it off
				if ( Math.abs(keyCode) == Math.abs(-6)) {
			        musicOn = true;
			        // The choice is written to the settings store straight away.
			        saveSettings();
			        mode = 1;
			        // Returns to the splash with a full 3000 ms wait.
			        modeDelay = 3000;
			        playMusic_MainMenu();
			    }
				if ( Math.abs(keyCode) == Math.abs(-7)) {
			        musicOn = false;
			        saveSettings();
			        mode = 1;
			        modeDelay = 3000;
			    	repaint();
        			serviceRepaints();
			    }
			// Queues run again. This is needed because mode 20 has no case in run, so the loop
			// stopped there.
			keyReleasedHandled();
	        break;
	        }
	        default: {
	        }
	        }
	    }

    /**
     * ******************** Menu engine part  ******************
     */

    protected void enterMenuItem() {
        // Item indices follow the order of menuItems built in the constructor.
        if (selectedMenuItem == 0) {
	        // Continue the saved game
	        transitionFadeIn();
	        mode = 0;
	        loadGame(RS_LOADSAVE);
        }

        if (selectedMenuItem == 1) {
	        transitionFadeIn();
	        mode = 0;
	        newGame();
        }

        else if (selectedMenuItem == 2) {
            // Start the instructions view
            prepareHintFromFile("/ins.d", (160 - (2 * sprMenuBordersHeight + sprMenuBordersHeight2)));
            // The page height passed above is the screen minus two desk heights and half of one.
            mode = 11;

        } else if (selectedMenuItem == 3) {
            // Start the credits
            hintLines = null;
            garbageCollect();
            hintLines = new Vector();
            // Same page height as the instructions, but these lines are added directly instead of
            // being wrapped by separateText.
            int iHeightToUse = (160 - (2 * sprMenuBordersHeight + sprMenuBordersHeight2));
            int iLineHeight = (FONT_HEIGHT + 1);
            int iWidthToUse = (128 - hintWidth);
            // One line fewer than fit, as in prepareHint.
            hintLinesOnPage = (iHeightToUse / iLineHeight) - 1;

            // game name
            hintLines.addElement("Easter " + "Nightmare");

            hintLines.addElement("(c)" + "2009");
            hintLines.addElement("");

            // producer
            hintLines.addElement("Developed by");
            hintLines.addElement("Bright Pixel Games");
            hintLines.addElement("www.brightpixel.example");
	        // The page count rounds up: 6 lines at 4 per page give 6 / 4 = 1, plus 1 for the
	        // remainder, so 2 pages.
	        hintPages = (hintLines.size() / hintLinesOnPage)
	        + ((hintLines.size() % hintLinesOnPage > 0) ? 1 : 0);
            hintPage = 0;
            
            mode = 12;

        } else if (selectedMenuItem == 4) {
            // Start the music options
            mode = 8;

        } else if (selectedMenuItem == 5) {
            // Exit the game
	              mode = 0;
	              X.quitApp();
	    }
    }

    protected void enterIngameMenuItem() {
        // Ingame menu items
		if (selectedMenuItem == 0) {
			// Resume the game
			mode = 5;
		}
		if (selectedMenuItem == 1) {
			// Restart reloads the current level but keeps level and score.
			prepareGame();
		}
		if (selectedMenuItem == 2) {
			mode = 19;
		}
		if (selectedMenuItem == 3) {
			// Exit to main menu
	        transitionFadeIn();
	        // Leaving for the main menu saves the running state, so continue resumes from this
	        // point.
	        saveGame(RS_LOADSAVE);
			stopMusic();
            mainMenu();
		}
    }

    void keyPressed_Menu(int keyCode) {
        // Here we handle selection of menu options and game and menu navigating / starting etc.
        updateKeys(keyCode);
        switch (mode) {
        case 3: { // Main menu
            if (key_left) {
                leftArrowOfs = -3;
                prevSelectedMenuItem = selectedMenuItem;
                // The lowest selectable item is 0 only when a save exists; without one, continue
                // is skipped. Example with no save and 6 items: left on 1 goes to 5, and right on
                // 5 goes back to 1.
                if (selectedMenuItem > ((gameStarted) ? 0 : 1)) {
                    selectedMenuItem--;
                } else {
                    selectedMenuItem = menuItemsCount - 1;
                }
	            keyReleasedHandled();
            } else if (key_right) {
                rightArrowOfs = -3;
                prevSelectedMenuItem = selectedMenuItem;
                if (selectedMenuItem < menuItemsCount - 1) {
                    selectedMenuItem++;
                } else {
                    selectedMenuItem = ((gameStarted) ? 0 : 1);
                }
	            keyReleasedHandled();
            } else if (key_fire) {
                // Enter menu item available in main menu
	            enterMenuItem();
                // keyReleasedHandled is skipped when the chosen item left mode at 0, as the quit
                // item does.
                if (mode != 0) {
	            keyReleasedHandled();
                }
            }
        break; }
        case 4: { // In-game menu
            if (key_left) {
                leftArrowOfs = -3;
                prevSelectedMenuItem = selectedMenuItem;
                if (selectedMenuItem > 0) {
                    selectedMenuItem--;
                } else {
                    selectedMenuItem = ingameMenuItemsCount - 1;
                }
	            keyReleasedHandled();
            } else if (key_right) {
                rightArrowOfs = -3;
                prevSelectedMenuItem = selectedMenuItem;
                if (selectedMenuItem < ingameMenuItemsCount - 1) {
                    selectedMenuItem++;
                } else {
                    selectedMenuItem = 0;
                }
	            keyReleasedHandled();
            } else if (key_fire) {
                // Enter menu item available in in-game menu
	            enterIngameMenuItem();
                if (mode != 0) {
	            keyReleasedHandled();
                }
            }
        break; }
        // Options screen, from the main menu or from the game
        case 8:
        case 19: {
        			// The option rows are counted as the code runs: itemID numbers them from
        			// firstItem and spareID counts them, so optionsMax is 2 for music and volume.
        			int firstItem = 0;

        			byte spareID = 0;
        			byte itemID = (byte) firstItem;
    				// 0. Music turn on / off
        			int musicIndex = itemID++; spareID++;
        			// 1. Music volume
        			int musicVolIndex = itemID++; spareID++;

                    // Number of menu options displayed
	                byte optionsMax = spareID;
                // Movement between the menu items
                if (key_up) {
                    if (selectedOptionsMenuItem > 0) {
                        selectedOptionsMenuItem--;
                    } else {
                        selectedOptionsMenuItem = optionsMax - 1;
                    }
			        keyReleasedHandled();
                }
                if (key_down) {
                    if (selectedOptionsMenuItem < optionsMax - 1) {
                        selectedOptionsMenuItem++;
                    } else {
                        selectedOptionsMenuItem = 0;
                    }
                    keyReleasedHandled();
                }

                // Modify the menu option
                if (key_right) {
                    if (selectedOptionsMenuItem == musicIndex) {
                        // Left, right and fire all toggle music. It only starts again here from
                        // the main menu options (mode 8); in game the level music stays stopped.
                        musicOn = !musicOn;
                        if (!musicOn) {
                            stopMusic();
                        } else if (mode == 8) {
                            playMusic_MainMenu();
                        }
                    }
					if (selectedOptionsMenuItem == musicVolIndex) {
                        // Volume moves in steps of 5 within 0 to 100, so from the default 40 a
                        // right press gives 45. The new level is applied to a running player at
                        // once.
                        if (musicVol < 100) {
                        	musicVol += 5;
                        }
                        setMusicVol(musicVol);
					}
                    keyReleasedHandled();
                }

                if (key_left) {
                    if (selectedOptionsMenuItem == musicIndex) {
                        musicOn = !musicOn;
                        if (!musicOn) {
                            stopMusic();
                        } else if (mode == 8) {
                            playMusic_MainMenu();
                        }
                    }
					if (selectedOptionsMenuItem == musicVolIndex) {
                        if (musicVol > 0) {
                        	musicVol -= 5;
                        }
                        setMusicVol(musicVol);
					}
                    keyReleasedHandled();
                }
                if (key_fire) {
                    if (selectedOptionsMenuItem == musicIndex) {
                        musicOn = !musicOn;
                        if (!musicOn) {
                            stopMusic();
                        } else if (mode == 8) {
                            playMusic_MainMenu();
                        }
                    }
                    keyReleasedHandled();
                }

                if (key_fn1) {
                    // Discard changes by reloading the stored settings
                    stopMusic();
                    loadSettings();
                    // Music stays stopped here. mainMenu starts the menu tune again when music is
                    // on, while returning to the in-game menu leaves it silent.
                    if (mode == 8) {
                        mainMenu();
                        // mainMenu resets the selection, so it is pointed back at the options item
                        // afterwards.
                        selectedMenuItem = 4;
                    }
                    if (mode == 19) {
                        ingameMenu();
                    }
                    keyReleasedHandled();
                }
                if (key_fn2) {
                    // Save current settings
                    saveSettings();
                    if (mode == 8) {
                        mainMenu();
                        selectedMenuItem = 4;
                    }
                    if (mode == 19) {
                        ingameMenu();
                    }
	            }
        break; }
        case 11: { // Instructions
            // Instructions and credits are paged with down and up, and paging stops at the ends.
            if (key_down) {
                if (hintPage < (hintPages - 1)) {
                    hintPage++;
                    keyReleasedHandled();
                }
                return;
            }
            if (key_up) {
                if (hintPage > 0) {
                    hintPage--;
                    keyReleasedHandled();
                }
                return;
            }
            if (key_fire || key_fn1) {
                releaseHintData();
                // Back to the main menu
                mainMenu();
                // Puts the selection back on the instructions item (2); the credits case below
                // uses 3.
                selectedMenuItem = 2;
                keyReleasedHandled();
                return;
            }
        break; }
        case 12: { // Credits
            if (key_down) {
                if (hintPage < (hintPages - 1)) {
                    hintPage++;
                    keyReleasedHandled();
                }
                return;
            }
            if (key_up) {
                if (hintPage > 0) {
                    hintPage--;
                    keyReleasedHandled();
                }
                return;
            }
	            if (key_fire || key_fn1) {
	                releaseHintData();
	                // Back to the main menu
	                mainMenu();
                    selectedMenuItem = 3;
                    keyReleasedHandled();
                return;
            }
        break; }
        default: {
	        }
	    }
	}

	/** Set the correct key statuses. */
	protected void keyReleased(int keyCode) {
	    gameKey = 9999;
	    lastKeyStates = keyStates; // Put here the previous state
	    // Soft keys keep gameKey at 9999, so they clear no direction bit.
	    if (Math.abs(keyCode) != Math.abs(-6) && Math.abs(keyCode) != Math.abs(-7)) {
	        gameKey = getGameAction(keyCode);
	    }
	    // Each branch clears the bits its press set. Every branch ends with keyDown false, so the
	    // flags recomputed in keyReleased_Game all turn off.
	    if (keyCode == KEY_NUM9) { // down right
	        keyStates &= ~(DOWN_PRESSED | RIGHT_PRESSED);
	        keyDown = false;
	    } else if (keyCode == KEY_NUM3) { // up right
	        keyStates &= ~(UP_PRESSED | RIGHT_PRESSED);
	        keyDown = false;
	    } else if (keyCode == KEY_NUM7) { // down left
	        keyStates &= ~(DOWN_PRESSED | LEFT_PRESSED);
	        keyDown = false;
	    } else if (keyCode == KEY_NUM1) { // up left
	        keyStates &= ~(UP_PRESSED | LEFT_PRESSED);
	        keyDown = false;
	// single commands
	    } else if (keyCode == KEY_NUM8 || (gameKey == DOWN)) { // Down
	        keyStates &= ~DOWN_PRESSED;
	        keyDown = false;
	    } else if (keyCode == KEY_NUM2 || (gameKey == UP)) { // Up
	        keyStates &= ~UP_PRESSED;
	        keyDown = false;
	    } else if (keyCode == KEY_NUM4 || (gameKey == LEFT)) { // Left
	        keyStates &= ~LEFT_PRESSED;
	        keyDown = false;
	    } else if (keyCode == KEY_NUM6 || (gameKey == RIGHT)) { // Right
	        keyStates &= ~RIGHT_PRESSED;
	        keyDown = false;
	    } else if (keyCode == KEY_NUM5 || (gameKey == FIRE)) {// Fire / Action
	        keyStates &= ~FIRE_PRESSED;
	        keyDown = false;
	    } else {
	        keyDown = false;
	    }

        keyReleased_Game( keyCode );
	}

    /** Method displays the splash, loader and music setup screens. */
    void paint_Splash(Graphics g) {
        switch (mode) {
        	case 1: {
            // Display dark background
            g.setColor(0x000000);
            g.fillRect(0, 0, 128, 160);

            // Logo
            if (img != null) {
                g.drawImage(img, 64, 80, Graphics.VCENTER | Graphics.HCENTER);
            }
        break; }
		case 2: {
            // Display dark background
            g.setColor(0x000000);
            g.fillRect(0, 0, 128, 160);

            if (img != null) {
                g.drawImage(img, 128, 0, Graphics.TOP | Graphics.RIGHT);
            }

            // Particles
            paintParticles(g);
        break; }
	    case 17: { // Loader: background and bottom border will be drawn
            // Display dark background
            g.setColor(0x000000);
            g.fillRect(0, 0, 128, 160);

            if (img != null) {
                g.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
            }

            // The loader desk sits one border width above the bottom edge.
            int yReset = 160 - sprMenuBordersHeight - sprMenuBordersWidth;
            paintMenuDesk(g, yReset);

            // Loading percentage is printed only if there is something to load
            if (iResLoadMax != 0) {
		        stringBuffer.setLength(0);
		        // Percentage in fixed point: (cur << 16) / (max << 8) is the fraction times 256,
		        // which is multiplied by 100 << 8 and shifted down 16. Example: 30 of 75 gives
		        // 1966080 / 19200 = 102, times 25600 = 2611200, then >> 16 = 39, so 39% where the
		        // exact value is 40%.
		        stringBuffer.append((((iResLoadCur << 8) << 8) / (iResLoadMax << 8)) * (100 << 8) >> 8 >> 8);
		        stringBuffer.append("%");
		        g.setColor(0xffffff);
		        drawCenterString(stringBuffer.toString(), yReset + (sprMenuBordersHeight - FONT_HEIGHT) / 2, g, this);
            }
	    break; }
	    case 20: { // Music setup
            g.setColor(0x000000);
            g.fillRect(0, 0, 128, 160);
            g.setColor(0xffffff);
            // The question is read with getString on every paint, while the two button texts come
            // from the cache.
            drawCenterString(getString(IDS_ASKMUSIC), (160-FONT_HEIGHT) / 2, g, this);
			paintLeftButton(g, getHashedString(IDS_YES));
			paintRightButton(g, getHashedString(IDS_NO));
        break; }
        }
    }

    /** Method displays the menu screens. */
    void paint_Menu(Graphics g) {
        // Draws only modes 3, 8, 11 and 12. paint calls it every frame along with paint_Game and
        // paint_Splash, which cover the other modes.
        switch (mode) {
	        case 3: {
		        paintMenuBackground(g);
		        paintMainMenu(g);
	        break; }
	        case 8: {
		        paintMenuBackground(g);
		        paintOptions(g);
	        break; }
	        case 11:
	        case 12: {
		        paintMenuBackground(g);
		        paintInstructions(g);
	        break; }
	        default: {
	        }
        }
    }


    /**
     * Method displays left onscreen button with border and outline.
     * @param g graphic object to paint menu button on
     * @param str text to be displayed on the menu button
     */
    void paintLeftButton(Graphics g, String str) {
        // Buttons are 54 pixels wide. This one starts 2 pixels off-screen, so its left edge is
        // hidden.
        final int rectWidth = 27 * 2;
        final int rectX = -2;
        final int rectY = 160 - sprMenuBordersHeight;
        // The clip is reset first because earlier drawing, such as drawNumbers, can leave it
        // narrowed.
        g.setClip(0, 0, 128, 160);

        // Border (white, then red)
        g.setColor(0xffffff);
        g.fillRect(rectX, rectY, rectWidth, sprMenuBordersHeight);
        g.setColor(0xD4003B);
        // The red fill leaves 2 white pixels at the top and 3 at the bottom of the border height,
        // which form the outline.
        g.fillRect(rectX, rectY + 2, rectWidth, sprMenuBordersHeight - 5);
        g.setColor(0xD4003B);
        g.drawRect(rectX, rectY + 2, rectWidth, sprMenuBordersHeight - 5);

        // Display the border sprite
        sprMenuBorders.setFrame(1);
        // The end cap sits at the button's right end.
        sprMenuBorders.setPosition(rectWidth - 2, rectY);
        sprMenuBorders.paint(g);

        // Text
        int textX = (rectWidth - selectedFont.stringWidth(str)) / 2;
        // The text is centred in the button, x = (54 - width) / 2 above, and centred vertically
        // within the border height.
        int textY = rectY + (sprMenuBordersHeight - FONT_HEIGHT) / 2;
        g.setColor(0xffffff);
        drawString(str, textX, textY, g);
    }

    /** Method displays right onscreen button with border and outline. */
    void paintRightButton(Graphics g, String str) {
        final int rectWidth = 27*2;
        // The right button spans x 74 to 128.
        final int rectX = 128 - rectWidth;
        final int rectY = 160 - sprMenuBordersHeight;

        g.setClip(0, 0, 128, 160);

        // Border (white, then red)
        g.setColor(0xffffff);
        g.fillRect(rectX, rectY, rectWidth, sprMenuBordersHeight);
        g.setColor(0xD4003B);
        g.fillRect(rectX, rectY + 2, rectWidth, sprMenuBordersHeight - 5);
        g.setColor(0xD4003B);
        g.drawRect(rectX, rectY + 2, rectWidth, sprMenuBordersHeight - 5);

        // Display the border sprite
        sprMenuBorders.setFrame(0);
        // The end cap sits to the left of the button.
        sprMenuBorders.setPosition(rectX - sprMenuBordersWidth + 2, rectY);
        sprMenuBorders.paint(g);

        // Text
        int textX = 128 - (rectWidth + selectedFont.stringWidth(str)) / 2;
        // The text is centred on x 101, the middle of the right button: 128 - (54 + width) / 2.
        int textY = rectY + (sprMenuBordersHeight - FONT_HEIGHT) / 2;
        g.setColor(0xffffff);
        drawString(str, textX, textY, g);
    }

    /** Moves the menu arrows bounce offset one step, wrapping from 3 to -3. */
    final static void updateMenuArrowsBounce() {
        // Seven-step cycle -3, -2, ... 3. Callers use its absolute value, so the arrows move 3, 2,
        // 1, 0, 1, 2, 3 pixels.
        if (menuArrowsBounce >= 3) {
            menuArrowsBounce = -3;
        } else {
            menuArrowsBounce++;
        }
	}
	
	/** Method displays back button. */
	void paintBackButton(Graphics g) {
		paintLeftButton(g, getString(IDS_BACK));
	}

    void paintFiveToContinue(Graphics g) {
        g.setClip(0, 0, 128, 160);
        // The bounce advances once per paint, so the arrow speed follows the repaint rate.
        updateMenuArrowsBounce();
        g.setClip(0, 0, 128, 160);
        int y = (160 - sprMenuBordersHeight) / 2;
        paintMenuDesk(g, y);
        g.setColor(0xffffff);
        drawCenterString(getHashedString(IDS_PRESS5TOCONT), y + (sprMenuBordersHeight - FONT_HEIGHT) / 2, g, this);
        int b = 3;
        sprMenuArrows.setFrame(1);
        // The arrows move outward from the text by abs(menuArrowsBounce) pixels, and the frames
        // are swapped compared with paintMainMenu.
        sprMenuArrows.setPosition(b + sprMenuBordersWidth - Math.abs(menuArrowsBounce), y +
            (sprMenuBordersHeight - sprMenuArrowsHeight) / 2);
        sprMenuArrows.paint(g);
        sprMenuArrows.setFrame(0);
        sprMenuArrows.setPosition(128 - b - sprMenuBordersWidth * 2 + Math.abs(menuArrowsBounce), y +
            (sprMenuBordersHeight - sprMenuArrowsHeight) / 2);
        sprMenuArrows.paint(g);
    }

    void paintCenteredMessage(Graphics g, String s) {
        g.setClip(0, 0, 128, 160);
        // The band is filled with whatever colour is current. The text is drawn in lower case and
        // then outlined in black.
        g.fillRect(0, (160 - FONT_HEIGHT) / 2 - 1, 128, FONT_HEIGHT + 2);
        drawCenterString(s.toLowerCase(), (160 - FONT_HEIGHT) / 2, g, this);
        g.setColor(0x000000);
        g.drawRect(0, (160 - FONT_HEIGHT) / 2 - 1, 127, FONT_HEIGHT + 2);
    }

    void paintMenuBackground(Graphics g) {
        g.setClip(0, 0, 128, 160);
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 160);
        if (img != null) {
            g.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    void paintMenuDesk(Graphics g, int y) {
        // A horizontal desk between two end caps. b = cap width + 3 is the inset of the bar, the
        // caps are drawn at b - cap width on the left and at 128 - b on the right, and y is the
        // top edge.
        int b = sprMenuBordersWidth + 3;
        g.setColor(0xffffff);
        g.fillRect(b - 1, y, 128 - 2 * b + 1, sprMenuBordersHeight);
        g.setColor(0xD4003B);
        g.fillRect(b - 1, y + 2, 128 - 2 * b + 1, sprMenuBordersHeight - 5);
        g.setColor(0xD4003B);
        g.drawRect(b - 1, y + 2, 128 - 2 * b + 1, sprMenuBordersHeight - 5);
        sprMenuBorders.setFrame(0);
        sprMenuBorders.setPosition(b - sprMenuBordersWidth, y);
        sprMenuBorders.paint(g);
        sprMenuBorders.setFrame(1);
        sprMenuBorders.setPosition(128 - b, y);
        sprMenuBorders.paint(g);
    }

    void paintMainMenu(Graphics g) {
        g.setClip(0, 0, 128, 160);
        // The main menu desk sits one cap width above the bottom. Only the selected item's text is
        // shown, with an arrow on each side.
        int y = 160 - sprMenuBordersHeight - sprMenuBordersWidth;
        paintMenuDesk(g, y);
        g.setColor(0xffffff);
        drawCenterString(menuItems.elementAt(selectedMenuItem).toString(),
            y + (sprMenuBordersHeight - FONT_HEIGHT) / 2, g, this);
        int b = 3;
        sprMenuArrows.setFrame(0);
        // The arrow is pushed by abs(leftArrowOfs): 3 pixels right after a key, returning to 0
        // over three run steps.
        sprMenuArrows.setPosition(b + sprMenuBordersWidth + Math.abs(leftArrowOfs), y +
            (sprMenuBordersHeight - sprMenuArrowsHeight) / 2);
        sprMenuArrows.paint(g);
        sprMenuArrows.setFrame(1);
        sprMenuArrows.setPosition(128 - b - sprMenuBordersWidth * 2 + Math.abs(rightArrowOfs), y +
            (sprMenuBordersHeight - sprMenuArrowsHeight) / 2);
        sprMenuArrows.paint(g);
    }

    void paintGameMenu(Graphics g) {
        g.setClip(0, 0, 128, 160);
        // Same layout as the main menu desk, but centred vertically over the paused game.
        int y = (160 - sprMenuBordersHeight) / 2;
        paintMenuDesk(g, y);
        g.setColor(0xffffff);
        drawCenterString(ingameMenuItems.elementAt(selectedMenuItem).toString(),
            y + (sprMenuBordersHeight - FONT_HEIGHT) / 2, g, this);
        int b = 3;
        sprMenuArrows.setFrame(0);
        sprMenuArrows.setPosition(b + sprMenuBordersWidth + Math.abs(leftArrowOfs), y +
            (sprMenuBordersHeight - sprMenuArrowsHeight) / 2);
        sprMenuArrows.paint(g);
        sprMenuArrows.setFrame(1);
        sprMenuArrows.setPosition(128 - b - sprMenuBordersWidth * 2 + Math.abs(rightArrowOfs), y +
            (sprMenuBordersHeight - sprMenuArrowsHeight) / 2);
        sprMenuArrows.paint(g);
    }

    void paintInstructions(Graphics g) {
        paintHint(g);
        g.setClip(0, 0, 128, 160);
        paintBackButton(g);
    }

    void paintVolumeBar(Graphics g, boolean selected, boolean on, int x, int y, int w, int h) {
        if (on) {
            g.setColor(0xFC9032);
        } else {
            g.setColor(0x04ADEC);
        }
        g.fillRect(x, y, w, h);
        if (selected) {
            g.setColor(0xFCBD59);
        } else {
            g.setColor(0xffffff);
        }
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(0x0061A2);
        g.drawRect(x, y, w, h);
    }

    void paintMenuHeader(Graphics g, int y, String s) {
        // Draws in the medium font and switches back to the small font at the end, so callers need
        // not reset it.
        setFont(g, mediumFont);
        int h = FONT_HEIGHT + 2;
        int w = 54;
        int x = 128 - w;
        int x2 = sprMenuBordersWidth;
        // The box is at least 54 pixels wide and grows to the text width + 10 plus the cap width +
        // 2. It stays flush with the right edge of the screen.
        int w2 = selectedFont.stringWidth(s) + 10;
        if (w < w2 + sprMenuBordersWidth + 2) {
            w = w2 + sprMenuBordersWidth + 2;
            x = 128 - w;
        }
        g.setClip(0, 0, 128, 160);
        g.setColor(0xffffff);
        g.fillRect(x, y, w, sprMenuBordersHeight);
        g.setColor(0xD4003B);
        g.fillRect(x, y + 2, w, sprMenuBordersHeight - 5);
        g.setColor(0xD4003B);
        g.drawRect(x, y + 2, w, sprMenuBordersHeight - 5);
        sprMenuBorders.setFrame(0);
        sprMenuBorders.setPosition(x - x2 + 2, y);
        sprMenuBorders.paint(g);
        // The text is centred in the box: 128 - (w + textWidth) / 2.
        int xx = 128 - (w + selectedFont.stringWidth(s)) / 2;
        g.setColor(0xffffff);
        drawString(s, xx, y + (sprMenuBordersHeight - h) / 2, g);
        setFont(g, smallFont);
    }

    void paintMenuLine2(Graphics g, String s, String s2, int y, boolean highlighted) {
        g.setClip(0, 0, 128, 160);
        g.setColor(0xffffff);
        if (highlighted) {
            g.setColor(0x6C0C29);
            // The highlight band covers x 2 to 126, starting one pixel above the text.
            g.fillRect(2, y - 1, 124, FONT_HEIGHT + 1);
            g.setColor(0xffffff);
        }
        // The clip x 12 to 116 lets drawLeftString and drawRightString place the label and the
        // value inside the band.
        g.setClip(hintLeft + 10, 0, hintWidth - 20, 160);
        drawLeftString(s.toLowerCase(), y, g, this);
        drawRightString(s2.toLowerCase(), y, g, this);
    }

    void paintOptions(Graphics g) {
        int h = FONT_HEIGHT + 1;
        paintBackButton(g);
        paintRightButton(g, getString(IDS_SAVE));
        g.setClip(0, 0, 128, 160);
        // A frame three line heights tall, centred on the screen, with the header box just above
        // it.
        int hs = h + h + h;
        int y = (160 - hs) / 2;
        paintMenuHeader(g, y - sprMenuBordersHeight - 2, getHashedString(IDS_OPTIONS));
        paintFrame(g, y, hs);
        y += h / 2;
        // y2 is the top of the highlighted row, and a row counts as highlighted when its y lies in
        // [y2, y2 + h]. Example: with row 1 selected, y2 = y + h - 1, so row 0 at y fails and row
        // 1 at y + h passes.
        int y2 = y + selectedOptionsMenuItem * h - 1;
        g.setColor(0xffffff);
        paintMenuLine2(g, getString(IDS_MUSIC), musicOn ? getString(IDS_OPT_ON) : getString(IDS_OPT_OFF), y, y >= y2 &&
            y <= y2 + h);
        y += h;
        paintMenuLine2(g, getString(IDS_MUSIC_VOL), musicVol + "%", y, y >= y2 && y <= y2 + h);
        y += h;
    }

    void paint_Game(Graphics g) {
        // Modes 5, 4, 6, 14, 16 and 19 draw the play area first and the mode's overlay on top;
        // modes 15 and 21 draw their own full screen instead.
        switch (mode) {
        case 5:
            paintGame(g);
            if (hintVisible)paintHint(g);
            break;
        case 19:
            paintGame(g);
            paintOptions(g);
            break;
        case 6:
            paintGame(g);
            paintLevelDone(g);
            break;
        case 4:
            paintGame(g);
            paintGameMenu(g);
            break;
        case 14:
            paintGame(g);
            g.setClip(0, 0, 128, 160);
            paintFiveToContinue(g);
            break;
        case 15:
            paintGameEnd(g);
            break;
        case 16:
            paintGame(g);
            paintLevelFailed(g);
            break;
        case 21:
            g.setColor(0x000000);
            g.fillRect(0, 0, 128, 160);
            g.setColor(0xffffff);
            drawCenterString(getHashedString(IDS_LOADING), 160 - 2 * FONT_HEIGHT, g, this);
            break;
        }
    }

    static final boolean isVisible(int x1, int y1, int w, int h) {
        // Tests a rectangle against the 128 by 160 view at scrollX, scrollY in level pixels. Edges
        // that only touch still count as visible.
        int x2 = x1 + w;
        int y2 = y1 + h;
        if (x1 > scrollX + 128) return false;
        if (x2 < scrollX) return false;
        if (y1 > scrollY + 160) return false;
        if (y2 < scrollY) return false;
        return true;
    }

    void paintTime(Graphics g) {
    }

    void paintGame(Graphics g) {
        // The play area is the top 131 rows, and the status bar fills the 29 rows below it.
        int sw = 128,
            sh = 131;
        g.setClip(0, 0, sw, sh);
        g.setColor(backgroundColor);
        g.drawImage(imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Painting with the negated scroll shifts the level so that level point scrollX, scrollY
        // lands at the screen's top-left.
        layerManager.paint(g, -scrollX, -scrollY);
        paintBonuses(g);
        paintActions(g);
        paintSquirrels(g);
        paintParticles(g);
        g.setClip(0, 0, sw, sh);
        // The cursor is shown only while no squirrel is selected. Without image 33, a cyan
        // 20-pixel outline is drawn instead.
        if (selectedSquirrel == -1) {
            if (resImage[33] != null) {
                g.drawImage(resImage[33], selectorPosX - scrollX, selectorPosY - scrollY, Graphics.TOP |
                    Graphics.LEFT);
            } else {
                g.setColor(0x00ffff);
                g.drawRect(selectorPosX - scrollX, selectorPosY - scrollY, 20, 20);
            }
        }
        g.drawImage(resImage[38], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(resImage[39], sw, 0, Graphics.TOP | Graphics.RIGHT);
        // Frame 0 is shown while fast time is on.
        sprites[45].setFrame(fastTime ? 0 : 1);
        sprites[45].paint(g);
        stringBuffer.setLength(0);
        stringBuffer.append(getActiveSquirrels());
        // Live squirrel count, moved 4 pixels left per digit so that the number ends near x 25.
        drawNumbers(stringBuffer.toString(), 25 - stringBuffer.length() * 4, 4, g);
        // Clock as m:ss. Example: 180000 ms is 180 s, which is 3 min 0 s, drawn as 3:00 starting
        // at x 128 - 16 - 5 = 107.
        int sec = levelTime / 1000;
        int min = sec / 60;
        sec %= 60;
        stringBuffer.setLength(0);
        stringBuffer.append(min);
        stringBuffer.append(":");
        if (sec < 10)stringBuffer.append("0");
        stringBuffer.append(sec);
        drawNumbers(stringBuffer.toString(), sw - stringBuffer.length() * 4 - 5, 4, g);
        // status bar below the play area
        if (refreshStatus || mode != 5) {
            // The bar is redrawn only when flagged or outside play; on other play frames this part
            // is skipped.
            int y = sh;
            g.setClip(0, 0, sw, 160);
            if (resImage[37] != null) {
                g.drawImage(resImage[37], 0, y, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(0x0A4885);
                g.fillRect(0, y, sw, 160 - y);
                g.setColor(0x000000);
                g.fillRect(0, y, sw, 1);
            }
            int x = 2;
            y += 3;
            // Icons are packed 18 pixels apart and abilities marked -1979 are skipped, so icon
            // positions shift when a level leaves out an ability.
            for (int i = 0; i < 6; ++i) {
                if (squirrelAbility[i] == -1979)continue;
                sprites[42].setFrame(i);
                sprites[42].setPosition(x, y);
                sprites[42].paint(g);
                x += 18;
            }
            // A selected squirrel adds the selection icon after the last ability. When that
            // squirrel can act (state and pending state both 0), the ability icons also get the
            // overlay frames of sprite 40.
            if (selectedSquirrel != -1) {
                sprites[42].setPosition(x, y);
                sprites[42].setFrame(6);
                sprites[42].paint(g);
                if (squirrelState[selectedSquirrel] == 0 && squirrelPState[selectedSquirrel] == 0) {
                    x = 2;
                    for (int i = 0; i < 6; ++i) {
                        if (squirrelAbility[i] == -1979)continue;
                        sprites[40].setFrame(i);
                        sprites[40].setPosition(x, y);
                        sprites[40].paint(g);
                        x += 18;
                    }
                }
            }
            sprites[41].setFrame(fastTime ? 1 : 0);
            sprites[41].setPosition(sw - 19, y);
            sprites[41].paint(g);
            x = 2;
            // The charge counts are drawn over the icons with the same 18-pixel spacing and
            // skipping.
            for (int i = 0; i < 6; ++i) {
                if (squirrelAbility[i] == -1979)continue;
                stringBuffer.setLength(0);
                stringBuffer.append(squirrelAbility[i]);
                drawNumbers(stringBuffer.toString(), x + 6, y + 6, g);
                x += 18;
            }
            refreshStatus = false;
        }

    }

    /**
     * colors needs five entries. The width is fixed point: ((value / 1000) << 16) / ((maxvalue /
     * 1000) << 8) is the fraction times 256, which is multiplied by width << 8 and shifted down
     * 16. Example: 90000 of 180000 over 40 pixels gives 128 * 10240 >> 16 = 20. A maxvalue below
     * 1000 divides by zero.
     */
    void drawBar(Graphics g, int[] colors, int x, int y, int width, int value, int maxvalue) {
        // fixed-point fraction of the full width
        int barwidth = ((value / 1000) << 16) / ((maxvalue / 1000) << 8) * (width << 8) >> 16;
        g.setColor(colors[0]);
        g.fillRect(x, y, width, 5);
        g.setColor(colors[1]);
        g.fillRect(x, y, width, 2);
        g.setColor(colors[2]);
        g.fillRect(x, y, barwidth, 4);
        g.setColor(colors[3]);
        g.fillRect(x, y, barwidth, 2);
        g.setColor(colors[4]);
        g.fillRect(x, y + 4, barwidth, 1);
        g.setColor(0x000000);
        g.drawRect(x, y, width - 1, 5);
    }

    void paintMessageWindow(Graphics g, int x, int y, int w, int h, String msg) {
        g.setColor(0x000000);
        // A black copy offset 2 pixels right and down forms the shadow, and the text starts 20
        // pixels in.
        g.fillRect(x + 2, y + 2, w, h);
        g.setColor(0xffffff);
        g.fillRect(x, y, w, h);
        g.setColor(0x000000);
        g.drawRect(x, y, w, h);
        drawString(msg, x + 20, y + 3, g);
    }

    void paintCenteredMessageWindow(Graphics g, String msg) {
        // The window is 40 pixels wider than the text, so the 20-pixel inset centres the text.
        int w = selectedFont.stringWidth(msg) + 40,
            h = FONT_HEIGHT + 6;
        paintMessageWindow(g, (128 - w) / 2, (160 - h) / 2, w, h, msg);
    }

    void paintLevelDone(Graphics g) {
        g.setClip(0, 0, 128, 160);
        int y = (160 - sprMenuBordersHeight) / 2;
        if (levelDoneDelay > 0) {
            // Slide-in offset = ((delay << 16) / 64000 * 23040) >> 16. Example: delay 250 gives
            // 256 * 23040 >> 16 = 90 pixels above centre, and 210 gives 215 * 23040 >> 16 = 75.
            // The offset reaches 0 once the delay runs out.
            y -= (((levelDoneDelay << 16) / 64000) * 23040) >> 16;
        }
        paintMenuDesk(g, y);
        g.setColor(0xffffff);
        stringBuffer.setLength(0);
        stringBuffer.append(getHashedString(IDS_LEVEL));
        stringBuffer.append(" ");
        // updateLevel has already raised level, so this shows the completed level's number counted
        // from 1.
        stringBuffer.append(level);
        stringBuffer.append(" ");
        stringBuffer.append(getHashedString(IDS_COMPLETED));
        g.setColor(0xffffff);
        drawCenterString(stringBuffer.toString(), y + (sprMenuBordersHeight - FONT_HEIGHT) / 2, g, this);
        // The countdown happens in this paint method, so the slide advances per repaint rather
        // than per run step.
        levelDoneDelay -= 40;
    }

    void paintLevelFailed(Graphics g) {
        g.setClip(0, 0, 128, 160);
        int y = (160 - sprMenuBordersHeight) / 2;
        if (levelDoneDelay > 0) {
            y -= (((levelDoneDelay << 16) / 64000) * 23040) >> 16;
        }
        paintMenuDesk(g, y);
        g.setColor(0xffffff);
        stringBuffer.setLength(0);
        stringBuffer.append(getHashedString(IDS_LEVEL));
        stringBuffer.append(" ");
        // level is unchanged after a failure, so level + 1 gives the same number counted from 1.
        stringBuffer.append(level + 1);
        stringBuffer.append(" ");
        stringBuffer.append(getHashedString(IDS_FAILED));
        g.setColor(0xffffff);
        drawCenterString(stringBuffer.toString(), y + (sprMenuBordersHeight - FONT_HEIGHT) / 2, g, this);
        levelDoneDelay -= 40;
    }

    void paintGameEnd(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 160);
        g.drawImage(imgEnding, 64, 0, Graphics.TOP | Graphics.HCENTER);
        // The offset cancels hintTop inside paintHintLines, so the text starts right below the
        // ending image.
        paintHintLines(g, imgEnding.getHeight() - hintTop);
        paintHintPageNumbers(g);
        paintLeftButton(g, getString(IDS_CONTINUE));
    }

    static final void startTransition() {
        transitionMode = 1;
        transitionCounter = 0;
    }

    final void transitionFadeIn() {
        // Blocks the calling thread, painting synchronously until paint_Transition switches from
        // growing to shrinking. That happens on the eleventh paint, when the screen is fully
        // black.
        startTransition();
        do {
            repaint();
            serviceRepaints();
        } while (transitionMode == 1);
    }

    final void transitionFadeOut() {
        // Acts only after a fade-in has left mode 2, and keeps painting until the borders have
        // shrunk back to 0.
        if (transitionMode == 2) {
            do {
                repaint();
                serviceRepaints();
            } while (transitionMode != 0);
        }
    }

    void paint_Transition(Graphics g) {
        if (transitionMode == 0)return;
        // Each paint moves the counter one step, so the fade speed follows the repaint rate.
        if (transitionMode == 1) {
            if (transitionCounter < 10) {
                ++transitionCounter;
            } else {
                transitionMode = 2;
            }
        } else {
            if (transitionCounter > 0) {
                --transitionCounter;
            } else {
                transitionMode = 0;
            }
        }
        g.setClip(0, 0, 128, 160);
        g.setColor(0x000000);
        // black borders growing from the screen edges towards the centre
        int x = 64 * (((transitionCounter << 16) / (1280 * 2)) * 256) >> 16;
        // The border sizes grow in line with the counter: ((c << 16) / 2560) * 256 is c / 10 in
        // 16.16 fixed point. So c = 5 gives x 32 and y 40, and c = 10 covers the whole 128 by 160
        // screen.
        int y = (160 / 2) * (((transitionCounter << 16) / (1280 * 2)) * 256) >> 16;
        g.fillRect(0, 0, 128, y);
        g.fillRect(0, 160 - y, 128, y);
        g.fillRect(0, 0, x, 160);
        g.fillRect(128 - x, 0, x, 160);
    }

    public void paint(Graphics g) {
        // Each painter switches on mode and draws nothing for modes it does not handle. The
        // transition is drawn last so it covers everything else.
        setFont(g, smallFont);
        paint_Game(g);
        paint_Menu(g);
        paint_Splash(g);
        paint_Transition(g);
    }

    private final void defaultSettings() {
        musicOn = true;
        musicVol = 40;
    }

    private final void createSettings() {
        // Creates the store if needed and adds the single settings record only when the store is
        // empty. That record therefore gets id 1, as saveSettings expects. Errors are ignored.
        try {
            rsobj_settings = RecordStore.openRecordStore(RS_SETTINGS, true);
            if (rsobj_settings.getNumRecords() == 0) {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bout);

                dos.writeBoolean(musicOn);
                dos.writeByte(musicVol);
                rsobj_settings.addRecord(bout.toByteArray(), 0, bout.toByteArray().length);
            }
            rsobj_settings.closeRecordStore();
        } catch (Exception e) {
        }
    }

    final void loadSettings() {
        boolean b = true;
        int lid;
        // Reads the first record as a boolean and a byte. Any failure, such as a missing store,
        // falls back to the defaults and writes them as a new record.
        try {

            rsobj_settings = RecordStore.openRecordStore(RS_SETTINGS, false);
            RecordEnumeration e = rsobj_settings.enumerateRecords(null, null, false);
            lid = e.nextRecordId();
            byte[] dt = rsobj_settings.getRecord(lid);

            ByteArrayInputStream bais = new ByteArrayInputStream(dt);
            DataInputStream dis = new DataInputStream(bais);

            musicOn = dis.readBoolean();
            musicVol = dis.readByte();
            rsobj_settings.closeRecordStore();
        } catch (Exception e) {
            b = false;
            try {
                rsobj_settings.closeRecordStore();
            } catch (Exception e2) {
            }
        }

        if (!b) {
            defaultSettings();
            createSettings();
        }
    }

	static final void saveSettings()
	{
		// Overwrites record 1 in place. The store is opened without create, so nothing is written
		// until loadSettings or createSettings has made the store.
		try
		{
			rsobj_settings = RecordStore.openRecordStore(RS_SETTINGS, false);
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bout);
			dout.writeBoolean(musicOn);
			dout.writeByte(musicVol);
			rsobj_settings.setRecord(1, bout.toByteArray(), 0, bout.toByteArray().length);
			rsobj_settings.closeRecordStore();
			dout = null;
			bout = null;
		}
		catch (Exception e)
		{
			try
			{
				rsobj_settings.closeRecordStore();
			}
			catch (Exception e2)
			{
			}
		}
	}

	private void saveGame(DataOutputStream stream) throws IOException
	{
		// Save layout: level as a byte; then the clock, selector position and speed, score and
		// scroll as ints; then the squirrel, action, bonus and collision sections.
		// loadGame(DataInputStream) reads the same fields in the same order.
		stream.writeByte(level);
		stream.writeInt(levelTime);
		stream.writeInt(selectorPosX);
		stream.writeInt(selectorPosY);
		stream.writeInt(selectorSpdX);
		stream.writeInt(selectorSpdY);
		stream.writeInt(playerScore);
		stream.writeInt(scrollX);
		stream.writeInt(scrollY);
		saveSquirrels(stream);
		saveActions(stream);
		saveBonuses(stream);
		saveCollisions(stream);
	}

	public void saveGame(String storeName)
	{
		// The store is deleted first, so it only ever holds this one record.
		deleteSavedGame(storeName);

		try
		{
			rsobj_loadsave = RecordStore.openRecordStore(storeName, true);
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			saveGame(new DataOutputStream(bout));
			rsobj_loadsave.addRecord(bout.toByteArray(), 0, bout.toByteArray().length);
			rsobj_loadsave.closeRecordStore();
		}
		catch (Exception e)
		{
			// On failure the main save store is removed.
			deleteSavedGame();
		}
		finally
		{
			if (rsobj_loadsave != null)
			{
				try
				{
					rsobj_loadsave.closeRecordStore();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	public void deleteSavedGame(String storeName)
	{
		try
		{
			RecordStore.deleteRecordStore(storeName);
		}
		catch (Exception e)
		{
		}
	}

	public void deleteSavedGame()
	{
		deleteSavedGame(RS_LOADSAVE);
	}

	private void loadGame(DataInputStream stream) throws IOException
	{
		level = stream.readByte();
		int savedTime = stream.readInt();
		// prepareGame reloads the level from its resource and resets every list, so it must run
		// before the saved fields are read over it. It also sets levelTime from the level file,
		// which is why the saved time is held aside and restored afterwards.
		prepareGame();
		levelTime = savedTime;
		selectorPosX = stream.readInt();
		selectorPosY = stream.readInt();
		selectorSpdX = stream.readInt();
		selectorSpdY = stream.readInt();
		playerScore = stream.readInt();
		scrollX = stream.readInt();
		scrollY = stream.readInt();
		loadSquirrels(stream);
		loadActions(stream);
		loadBonuses(stream);
		loadCollisions(stream);
	}

	public void loadGame(String storeName)
	{
		// Reads the first record of the store. Errors are ignored, and the game state then holds
		// whatever was read before the failure.
		try
		{
			rsobj_loadsave = RecordStore.openRecordStore(storeName, false);
			int recordId = rsobj_loadsave.enumerateRecords(null, null, false).nextRecordId();
			byte[] record = rsobj_loadsave.getRecord(recordId);
			loadGame(new DataInputStream(new ByteArrayInputStream(record)));
			rsobj_loadsave.closeRecordStore();
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (rsobj_loadsave != null)
			{
				try
				{
					rsobj_loadsave.closeRecordStore();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	public boolean canLoadGame(String storeName)
	{
		boolean result;

		// True only when the store exists and holds at least one record. Because it is opened
		// without create, a missing store lands in the catch and gives false.
		try
		{
			rsobj_loadsave = RecordStore.openRecordStore(storeName, false);
			result = rsobj_loadsave.enumerateRecords(null, null, false).numRecords() > 0;
			rsobj_loadsave.closeRecordStore();
			rsobj_loadsave = null;
			garbageCollect();
		}
		catch (Exception e)
		{
			result = false;
		}

		if (rsobj_loadsave != null)
		{
			try
			{
				rsobj_loadsave.closeRecordStore();
			}
			catch (Exception e)
			{
			}
		}
		rsobj_loadsave = null;
		garbageCollect();
		return result;
	}

	public static void garbageCollect()
	{
		System.gc();
	}

	final Image createImage(String strFileName)
	{
		garbageCollect();
		// Returns null instead of throwing when the image cannot be loaded, and advances the
		// loading progress either way.
		Image temp = null;

		try
		{
			temp = Image.createImage(strFileName);
		}
		catch (Throwable t)
		{
			temp = null;
		}

		updateLoadingProgress(1);
		garbageCollect();
		return temp;
	}

	final Sprite createSprite(String strFileName, int w, int h)
	{
		Image image1 = null;
		Sprite t = null;

		// Frame size is the image size divided into w columns and h rows. A missing image makes
		// getWidth throw inside the try, so null is returned. A sprite loaded from a file advances
		// progress twice, once in createImage and once here.
		try
		{
			t = new Sprite(image1 = createImage(strFileName), image1.getWidth() / w, image1.getHeight() / h);
		}
		catch (Exception e)
		{
			t = null;
		}

		updateLoadingProgress(1);
		image1 = null;
		garbageCollect();
		return t;
	}

	final Sprite createSprite(Image image1, int w, int h)
	{
		Sprite t = null;

		// Same frame split for an image already in memory; a null image gives a null sprite.
		try
		{
			t = new Sprite(image1, image1.getWidth() / w, image1.getHeight() / h);
		}
		catch (Exception e)
		{
			t = null;
		}

		updateLoadingProgress(1);
		return t;
	}

	final void releaseResources(byte[] toDelete)
	{
		// null clears every slot; otherwise only the listed ids are cleared.
		if (toDelete == null)
		{
			for (int i = 0; i < resImage.length; i++)
			{
				resImage[i] = null;
			}
			garbageCollect();
		}
		else
		{
			for (int i = 0; i < toDelete.length; i++)
			{
				resImage[toDelete[i]] = null;
			}

			garbageCollect();
		}
	}

	int getCharsCount(String str, char toFind)
	{
		int counter = 0;
		for (int i = 0, len = str.length(); i < len; i++)
		{
			if (str.charAt(i) == toFind)
			{
				counter++;
			}
		}
		return counter;
	}

	String addSpaces(String strBase, int iNum)
	{
		String str2 = " ";
		// Widens a line by spreading iNum extra spaces over its existing gaps, one or two per gap.
		// Example: "a b c" with iNum 3 has 2 gaps, and 3 / 2 = 1 per gap, giving "a  b  c" with
		// one space unused. The caller passes text that ends in a space, so the gap count is at
		// least 1.
		int spaces = iNum / getCharsCount(strBase, ' ');
		if (spaces < 1) spaces = 1;
		if (spaces > 2) spaces = 2;
		if (spaces == 2) str2 = "  ";
		int i = 0;
		// Works in the shared stringBuffer, so any text held there is lost; the returned String is
		// a separate copy.
		stringBuffer.setLength(0);
		stringBuffer.append(strBase);
		for (int j = stringBuffer.length(); i < j && iNum > 0; i++)
		{
			if (stringBuffer.charAt(i) == ' ')
			{
				stringBuffer.insert(i, str2);
				// Jumps to the original space after the inserted ones, so the loop's next step
				// moves past this gap and it is not widened again.
				i += spaces;
				j = stringBuffer.length();
				iNum--;
			}
		}

		return stringBuffer.toString();
	}

	Vector separateText(String str1, int maxWidth)
	{
		Vector result = new Vector();
		//the string that is modified
		String modStr = str1.concat(" ");
		// The trailing space added above ends the last word, so the loop below sees every word
		// followed by a space.
		int strWidth = 0;
		int beginIndex = 0, endIndex = 0;
		int beginIndex_ = 0;
		// Greedy wrap: words are taken one at a time from beginIndex while the line, which starts
		// at beginIndex_, still fits within maxWidth.
		while ((endIndex = modStr.indexOf(" ", beginIndex)) != -1)
		{
			int tempWidth = strWidth + selectedFont.stringWidth(modStr.substring(beginIndex, endIndex));

			// Words are split at spaces only, so a newline is found inside text already accepted
			// for the current line.
			int enterIndex = modStr.substring(beginIndex_, beginIndex).indexOf('\n');

			if (tempWidth <= maxWidth && enterIndex == -1)
			{
				// Each accepted word also adds 7 pixels for the gap after it, whatever the font's
				// real space width.
				strWidth = tempWidth + 7;
				beginIndex = endIndex + 1;
			}
			else
			{
				strWidth = 0;
				if (enterIndex != -1)
				{
					if (enterIndex > 0)
					{
						// The text before the newline becomes a line of its own, and scanning
						// restarts just after the newline.
						result.addElement(modStr.substring(beginIndex_, beginIndex_ + enterIndex));
						strWidth = selectedFont.stringWidth(modStr.substring(beginIndex_ + enterIndex, beginIndex));
					}
					else
					{
						result.addElement("");
					}
					beginIndex = (beginIndex_ = (beginIndex_ + enterIndex + 1));
				}
				else
				{
					// A single word wider than the limit is put on a line by itself.
					if (beginIndex_ == beginIndex)
					{
						result.addElement(modStr.substring(beginIndex, endIndex));
						// beginIndex is left on the space, so the next pass finds a zero-width
						// word there and steps past it.
						beginIndex = endIndex;
					}
					else
					{
						if (!modStr.substring(beginIndex_, beginIndex).trim().equals(""))
						{
							String str = modStr.substring(beginIndex_, beginIndex);
							// Full lines are justified with addSpaces, padded toward hintWidth
							// with as many spaces as fit.
							result.addElement(addSpaces(str, (hintWidth - selectedFont.stringWidth(str)) / selectedFont.stringWidth(" ")));
						}
					}
					// The next line starts at the word that did not fit, which is measured again
					// on the next pass.
					beginIndex_ = beginIndex;
				}
			}
		}
		// The last line is added as it is, without justification.
		if (!modStr.substring(beginIndex_, beginIndex).trim().equals(""))
		{
			result.addElement(modStr.substring(beginIndex_, beginIndex));
		}
		return result;
	}

	final boolean loadTextResource(String resPath)
	{
		boolean tmpSuccess = false;
		int tmpInt;
		stringBuffer.setLength(0);
		InputStream resourceSrc = null;
		InputStreamReader reader;
		try
		{
			resourceSrc = getClass().getResourceAsStream(resPath);
			// Reads the resource one char at a time through the default encoding into the shared
			// stringBuffer.
			reader = new InputStreamReader(resourceSrc);
			while ((tmpInt = reader.read()) != -1)
			{
				stringBuffer.append((char) tmpInt);
			}
			reader.close();
			reader = null;
			resourceSrc = null;
			tmpSuccess = true;
			garbageCollect();
		}
		catch (Exception e)
		{

		}
		// The chars are turned back into bytes and decoded by fromUTF8. This yields the file's
		// characters when the default encoding maps each byte to one char and back unchanged. The
		// result stays in stringBuffer for prepareHint, and it is decoded even when reading
		// failed, in which case false is returned.
		String tmp = fromUTF8(stringBuffer.toString().getBytes());
		stringBuffer.setLength(0);
		stringBuffer.append(tmp);
		tmp = null;
		garbageCollect();
		return tmpSuccess;
	}

	// Builds an indexed-colour PNG in memory from one byte per pixel and an RGB palette
	public static final Image pngcreate(int w, int h, int palsize, byte[] pixeldata, byte[] palette_rgb, int trnslastindex, int rotation, int dataofs, int paletteofs)
	{

		int x, y, src, dst, a;

		int oldx = w;
		// Rotations 4 and 5 turn the image a quarter turn, so the output width and height are
		// swapped.
		if (rotation > 3)
		{
			w = h;
			h = oldx;
		}

		// Exact file size: 80 bytes of fixed parts and chunk overhead, 3 bytes per palette entry,
		// and one filter byte plus w pixels for each row. Example: a 10 by 10 tile with 25 colours
		// needs 80 + 75 + 110 = 265 bytes.
		pngsize = 80 + 3 * palsize + (w + 1) * h;

		// The transparency chunk adds 12 bytes of overhead plus trnslastindex + 1 alpha bytes.
		if (trnslastindex > -1) pngsize += 13 + trnslastindex;

		data = new byte[pngsize];

		for (int i = 0; i < PNG_header.length; ++i) data[i] = PNG_header[i];

		// Only the low byte of each 4-byte field is written, so sizes up to 255 can be stored.
		data[19] = (byte)w;
		data[23] = (byte)h;

		// Position right after the copied header, which holds the signature, the IHDR length and
		// type, and the 13 IHDR data bytes.
		dataptr = 29;

		// The IHDR checksum covers the 4 type bytes and 13 data bytes starting at offset 12.
		writeInt(calc_crc(data, 12, 17));

		//Palette
		writeInt(3 * palsize);
		// A chunk checksum covers the type and data but not the length, so crcfrom is taken after
		// the length is written.
		crcfrom = dataptr;
		writeInt(0x504C5445);
		// paletteofs selects a block of entries within palette_rgb, 3 bytes per entry.
		for (int i = 0; i < 3 * palsize; ++i)
			data[dataptr++] = palette_rgb[i + paletteofs * 3];
		writeInt(calc_crc(data, crcfrom, dataptr - crcfrom));

		if (trnslastindex > -1)
		{
			//Transparency
			writeInt(trnslastindex + 1);
			crcfrom = dataptr;
			writeInt(0x74524E53);
			// Entries 0 to trnslastindex - 1 are opaque, and entry trnslastindex is fully
			// transparent. loadTilesFromBin passes 0, which makes palette index 0 transparent and
			// every other index opaque.
			for (int i = 0; i < trnslastindex; ++i) data[dataptr++] = (byte)0xFF;
			data[dataptr++] = 0x00;
			writeInt(calc_crc(data, crcfrom, dataptr - crcfrom));
		}

		//IDAT
		int idatLen = (w + 1) * h;
		// The IDAT data is 2 zlib header bytes, 5 bytes of stored-block header, the raw rows and a
		// 4-byte Adler-32: 11 bytes plus the rows.
		writeInt(0x0B + idatLen);
		crcfrom = dataptr;
		writeInt(0x49444154);
		data[dataptr++] = (byte)0x78;            //- deflate/32K header
		data[dataptr++] = (byte)0xDA;            //- zlib flags, maximum compression
		data[dataptr++] = 0x01;                  //- stored, final block
		data[dataptr++] = (byte)(idatLen & 0xFF);      //- block size, low byte first and ones complement
		data[dataptr++] = (byte)((idatLen >>> 8) & 0xFF);

		// NLEN is the ones' complement of LEN, byte by byte. A stored block holds at most 65535
		// bytes, so idatLen must stay within that.
		data[dataptr] = (byte)~data[dataptr - 2];
		dataptr++;
		data[dataptr] = (byte)~data[dataptr - 2];
		dataptr++;

		// Start of the raw rows, from which the Adler-32 sum is computed.
		int adler = dataptr;

		switch (rotation)
		{
			case 0:
				//0-As is
				for (src = dataofs, y = 0; y < h; y++)
				{
					// Every row starts with filter type 0 (none), followed by w palette indices.
					data[dataptr++] = 0x00;
					for (x = 0; x < w; x++) data[dataptr++] = pixeldata[src++];
				}
				break;
			case 1:
				//1-Mirrored horizontally
				for (x = 0; x < h; x++)
				{
					dst = dataofs + x * w + w - 1;
					data[dataptr++] = 0x00;
					for (y = 0; y < w; y++)
					{
						data[dataptr++] = pixeldata[dst--];
					}
				}
				break;
			case 2:
				//2-Flipped vertically
				for (x = 0; x < h; x++)
				{
					dst = dataofs + (h - x - 1) * w;
					data[dataptr++] = 0x00;
					for (y = 0; y < w; y++)
					{
						data[dataptr++] = pixeldata[dst++];
					}
				}
				break;
			case 3:
				//3-Rotated 180 degrees
				for (x = 0; x < h; x++)
				{
					dst = dataofs + (h - x) * w - 1;
					data[dataptr++] = 0x00;
					for (y = 0; y < w; y++)
					{
						data[dataptr++] = pixeldata[dst--];
					}
				}
				break;
			case 4:
				//4-Rotated 90 degrees clockwise
				for (x = 0; x < h; x++)
				{
					// Quarter turns read down a source column with a stride of h, which after the
					// swap is the length of a source row. Output row x is source column x read
					// from bottom to top.
					src = dataofs + x + (w - 1) * h;
					data[dataptr++] = 0x00;
					for (y = 0; y < w; y++)
					{
						data[dataptr++] = pixeldata[src];
						src -= h;
					}
				}
				break;
			case 5:
				//5-Rotated 90 degrees counter-clockwise
				for (x = 0; x < h; x++)
				{
					// Output row x is source column w_source - 1 - x, read from top to bottom.
					src = dataofs + h - x - 1;
					data[dataptr++] = 0x00;
					for (y = 0; y < w; y++)
					{
						data[dataptr++] = pixeldata[src];
						src += h;
					}
				}
				break;
		}

		//Adler
		int s1 = 1;
		// Adler-32 of the raw rows: s1 starts at 1 and adds each byte, s2 adds each s1, both
		// modulo 65521, and the result is written as s2 << 16 | s1. Example: a single byte 0 gives
		// s1 1 and s2 1, so 0x00010001.
		int s2 = 0;
		for (a = 0; a < idatLen; a++)
		{
			s1 = (s1 + (data[adler + a] & 0xFF)) % 65521;
			s2 = (s2 + s1) % 65521;
		}
		writeInt(s2 << 16 | s1);
		// The IDAT checksum runs from the chunk type through the Adler sum.
		writeInt(calc_crc(data, crcfrom, dataptr - crcfrom));

		//IEND
		for (int i = 0; i < PNG_End.length; ++i) data[dataptr++] = PNG_End[i];

		garbageCollect();

		// The buffer was sized exactly, so dataptr is its full length when it is decoded.
		Image out = Image.createImage(data, 0, dataptr);

		garbageCollect();

		data = null;
		garbageCollect();

		return out;
	}

	public static final void writeInt(long value)
	{
		// Writes big-endian, as PNG requires. The parameter is a long so the unsigned 32-bit
		// values from calc_crc pass through unchanged.
		data[dataptr++] = (byte)((value >>> 24) & 0xFF);
		data[dataptr++] = (byte)((value >>> 16) & 0xFF);
		data[dataptr++] = (byte)((value >>> 8) & 0xFF);
		data[dataptr++] = (byte)(value & 0xFF);
	}

	public static final long calc_crc(byte[] piArray, int iOffset, int iLen)
	{
		// Table-driven CRC-32: starts from all ones, folds in each byte, inverts at the end, and
		// masks to an unsigned 32-bit value in a long.
		int c = 0xFFFFFFFF;

		while (0 <= --iLen)
		{
			c = crc_table[(c ^ piArray[iOffset++]) & 0xFF] ^ (c >>> 8);
		}
		return (c ^ 0xFFFFFFFF) & 0xFFFFFFFFL;
	}

	public byte[] readFile(String name, int offset, int sz)
	{

		try
		{
			// Reads sz bytes after skipping offset; an sz of 0 means the size is first read from
			// the stream as a big-endian int. A single read call fills the array, so bytes a short
			// read does not deliver stay 0. Errors print a trace and return null.
			InputStream is = getClass().getResourceAsStream("/" + name);

			is.skip(offset);

			if (sz == 0)
				sz = (((is.read() & 0xff) << 24) | ((is.read() & 0xff) << 16) | ((is.read() & 0xff) << 8) | (is.read() & 0xff));

			final byte[] rawData = new byte[sz];

			is.read(rawData, 0, rawData.length);

			is.close();
			is = null;
			garbageCollect();

			return rawData;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			garbageCollect();
		}
		return null;
	}

	public final Image[] loadTilesFromBin(String filename, byte[] palette)
	{
		try
		{
			// Format: an unsigned byte count, then for each image an unsigned width and height
			// byte and w * h palette indices. Each image is built by pngcreate with palette index
			// 0 transparent. An image that fails stays null while the rest still load, but any
			// read error returns null for the whole file.
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(filename));
			int tilesCount = dis.readUnsignedByte();  //number of tiles
			Image tiles[] = new Image[tilesCount];
			for (int x = 0; x < tiles.length; x++)
			{
				int w = dis.readUnsignedByte();
				int h = dis.readUnsignedByte();

				byte[] rawData = new byte[w * h];

				dis.read(rawData, 0, rawData.length); //the pixel data itself

				try
				{
					tiles[x] = pngcreate(w, h, palette.length / 3, rawData, palette, 0, 0, 0, 0);
				}
				catch (Exception e) {}

				garbageCollect();
			}

			dis.close();
			return tiles;

		}
		catch (Exception e) {}

		return null;
	}

	public void playSong(String filename, int loopCount)
	{
		// Does nothing while music is off. Otherwise it replaces any running player; loopCount
		// goes to setLoopCount, so -1 repeats without end and 1 plays once. Errors leave the music
		// silent.
		if (!musicOn)
		{
			return;
		}

		stopMusic();

		try
		{
			musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(filename), "audio/midi");

			musicPlayer.realize();
			musicPlayer.prefetch();

			setMusicVol(musicVol);
			iMusicLoop = loopCount;
			musicPlayer.setLoopCount(loopCount);
			musicPlayer.start();
		}
		catch (Exception e)
		{
		}
	}

	public void setMusicVol(int v)
	{
		// Applies a level from 0 to 100 through the player's VolumeControl. Without a player the
		// value is kept only in musicVol, by the callers.
		if (musicPlayer != null)
		{
			((VolumeControl)musicPlayer.getControl("VolumeControl")).setLevel(v);
		}
	}

	public boolean musicPlaying()
	{
		// True only while the player is in the STARTED state.
		if (musicPlayer == null) return false;

		return (musicPlayer.getState() & Player.STARTED) == Player.STARTED;
	}

	static void vibrate(int ms)
	{

	}

	final void stopMusic()
	{
		// Stops the player, releases it and forgets it, so the next playSong builds a new one.
		try
		{
			if (musicPlayer != null)
			{
				musicPlayer.stop();
				musicPlayer.deallocate();

				musicPlayer = null;
			}

		}
		catch (Throwable t)
		{
		}
	}

	static final int getRandomInt(int x)
	{
		// Random.nextInt() can be negative, so the remainder ranges from -(x - 1) to x - 1; for x
		// = 4 that is -3 to 3.
		return randGenerator.nextInt() % x;
	}

	static final int getRandomUInt(int x)
	{
		// Absolute value of the remainder, from 0 to x - 1.
		return Math.abs(randGenerator.nextInt() % x);
	}

	static final byte getRandomByte(int x)
	{
		// Same 0 to x - 1 range as getRandomUInt, returned as a byte.
		return (byte)Math.abs(getRandomInt(x));
	}

	static final void resetCollisions()
	{
		collisions = null;
		modifiedCollisions = null;
		garbageCollect();
	}

	static final void initCollisions(int arenaWidthPx, int arenaHeightPx)
	{
		// Cells are 14 pixels, and (px + 7) / 14 rounds to the nearest cell count, so 280 pixels
		// give 20 cells. The change list gets a third of the cell count, so 20 by 10 cells allow
		// 66 recorded changes. It is filled with -1979 so it starts empty.
		levelWidthPx = arenaWidthPx;
		levelHeightPx = arenaHeightPx;

		collisionsWidth = (levelWidthPx + 7) / 14;

		collisionsHeight = (levelHeightPx + 7) / 14;

		resetCollisions();

		collisions = new byte[collisionsWidth][collisionsHeight];
		modifiedCollisions = new int[collisionsWidth * collisionsHeight / 3];
		resetIntsArray(modifiedCollisions);
	}

	static final void setCollision(int x, int y, byte value)
	{
		// Ignores cells outside the grid. Used for the level's initial contents, which are not
		// recorded for saving.
		if (x < 0) return;
		if (y < 0) return;
		if (x >= collisionsWidth) return;
		if (y >= collisionsHeight) return;

		collisions[x][y] = value;
	}

	static final void modifyCollision(int x, int y, byte value)
	{
		// Also records the cell as y * width + x, so cell (3, 2) in a 20-wide grid is 43. Each
		// index is kept once, and once the list is full further cells are not recorded and so are
		// not saved.
		if (x < 0) return;
		if (y < 0) return;
		if (x >= collisionsWidth) return;
		if (y >= collisionsHeight) return;

		collisions[x][y] = value;
		addUniqueIntToArray(modifiedCollisions, y * collisionsWidth + x);
	}

	final void removeCollision(int x, int y)
	{
		// Clears the cell and rescans the whole grid, so cliff markers appear next to the new gap.
		modifyCollision(x, y, (byte) 0);
		updateCliffCollisions();
	}

	static final byte getCollision(int x, int y)
	{
		// Cells outside the grid read as 10, which walking treats as a wall to turn at.
		if (x < 0) return 10;
		if (y < 0) return 10;
		if (x >= collisionsWidth) return 10;
		if (y >= collisionsHeight) return 10;

		return collisions[x][y];
	}

	// A pit: the two cells from y downwards are both free
	final boolean isPit(int x, int y)
	{
		// True when the cell at y and the cell below it are both 0. A nonzero cell in those two,
		// or the bottom edge of the grid, gives false, and so does an x outside the grid.
		if (x < 0) return false;
		if (x > collisionsWidth - 1) return false;

		byte blocks = 0;

		for (int cy = y; cy < collisionsHeight && blocks < 2; ++cy, blocks++)
		{
			if (collisions[x][cy] != 0) return (blocks >= 2);
		}

		return (blocks >= 2);
	}

	/**
	 * Marks empty cells beside a ledge that have no ground below them
	 */
	final void updateCliffCollisions() {
		// For every cell of 1 or 2 with an empty cell above, each side is checked. If the side
		// cell is empty and none of the three cells under it is 1, 2 or 4, the side cell one row
		// up is marked 3 when it is empty. Markers are only ever added here, and setSquirrelPos
		// turns walkers at them unless a ladder or bridge is pending.
		for (int x = 0; x < collisionsWidth; x++) {
			for (int y = 1; y < collisionsHeight - 2; y++) {
				if (collisions[x][y - 1] == 0) {
					if (collisions[x][y] == 1
							|| collisions[x][y] == 2) {
						if (x > 0 && collisions[x - 1][y] == 0) {
							boolean solidAround = false;
							for (int i = 1; i <= 3 && y + i < collisionsHeight && solidAround == false; i++) {
								if (collisions[x - 1][y + i] == 1
										|| collisions[x - 1][y + i] == 2
										|| collisions[x - 1][y + i] == 4) {
									solidAround = true;
								}
							}
							if (solidAround == false
									&& collisions[x - 1][y - 1] == 0) {
								collisions[x - 1][y - 1] = 3;
							}
						}
						if (x < collisionsWidth - 1
								&& collisions[x + 1][y] == 0) {
							boolean solidAround = false;
							for (int i = 1; i <= 3 && y + i < collisionsHeight && solidAround == false; i++) {
								if (collisions[x + 1][y + i] == 1
										|| collisions[x + 1][y + i] == 2
										|| collisions[x + 1][y + i] == 4) {
									solidAround = true;
								}
							}
							if (solidAround == false
									&& collisions[x + 1][y - 1] == 0) {
								collisions[x + 1][y - 1] = 3;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Save collisions data with modified tiles
	 */
	final static void saveCollisions(DataOutputStream f) {
		try {
			// Writes the number of changed cells, then each cell's index and current value.
			// Unchanged cells are rebuilt from the level file when loading.
			int modifiedCollisionsCount = intsInArray(modifiedCollisions);
			f.writeInt(modifiedCollisionsCount);

			int index;
			int a;
			int b;
			for (int i = 0; i < modifiedCollisionsCount; i++) {
				// intInArray returns the i-th recorded index, skipping -1979 slots.
				index = intInArray(modifiedCollisions, i);
				f.writeInt(index);
				b = index / collisionsWidth;
				a = index % collisionsWidth;
				f.writeByte(collisions[a][b]);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Load collisions data with modified tiles
	 */
	final void loadCollisions(DataInputStream f) {
		try {
			// Applies each saved cell again through modifyCollision, so the change is recorded
			// again for the next save, and a cleared cell also loses its tile in layerFore. The
			// level, grid and layer must already be loaded.
			int modifiedCollisionsCount = f.readInt();

			int index;
			int a;
			int b;
			for (int i = 0; i < modifiedCollisionsCount; i++) {
				index = f.readInt();
				b = index / collisionsWidth;
				a = index % collisionsWidth;
				modifyCollision(a, b, f.readByte());
				if (collisions[a][b] == 0) {
					resetTile(a, b);
				}
			}
		} catch (Exception e) {
		}
	}

	final void releaseLevel() {
		layerFore = null;
		layerManager = null;
		garbageCollect();
	}

	final void updateLoadingProgress() {
		updateLoadingProgress(1);
	}

	/**
	 * loadLevel method for binary level files
	 */
	final void loadLevel(int id) {
		// Format: char layer count, width and height in tiles, then for each layer a type char
		// followed by data chosen by the layer's position: 0 tile ids, 1 collision bytes, 2 object
		// lists. Errors end the load quietly and keep what was read.
		InputStream in = null;
		try {
			releaseLevel();
			layerManager = new LayerManager();
			in = getClass().getResourceAsStream(
					"/" + id + ".b");
			DataInputStream dataIn = new DataInputStream(in);
			char layersCount = dataIn.readChar();
			levelWidth = dataIn.readChar();
			levelHeight = dataIn.readChar();

			// The collision grid is given the level size in pixels, with cells the size of a tile.
			initCollisions(levelWidth * 14, levelHeight * 14);

			int a;
			int b;

			int layerType = -1;
			int layerId = -1;
			int tile = -1;
			int count = -1;

			for (int layer = 0; layer < layersCount; layer++) {
				updateLoadingProgress();
				layerType = dataIn.readChar();
				// layers are handled by their position in the file
				switch (layer) {
				case 0:
					layerId = dataIn.readChar();
					layerFore = new TiledLayer(levelWidth, levelHeight,
							imgTilesForeground, imgTilesForegroundTileW,
							imgTilesForegroundTileH);
					// Tile ids are stored column by column, all rows of column 0 first.
					for (b = 0; b < levelWidth; b++) {
						for (a = 0; a < levelHeight; a++) {
							tile = dataIn.readChar();
							layerFore.setCell(b, a, tile);
						}
					}
					break;
				case 1:
					// Collision bytes are stored row by row, the opposite order to the tiles.
					for (b = 0; b < levelHeight; b++) {
						for (a = 0; a < levelWidth; a++) {
							// Advances the loader whenever the product of row and column is a
							// multiple of 20, which includes every cell in row 0 and column 0.
							if ((b * a) % 20 == 0) {
								updateLoadingProgress();
							}
							setCollision(a, b, dataIn.readByte());
						}
					}
					break;
				case 2:
					// Spawn records; when there are several, the last one wins.
					count = dataIn.readShort();
					for (a = 0; a < count; a++) {
						squirrelsToCreate = (byte) dataIn.readChar();
						squirrelsToSave = (byte) dataIn.readChar();
						// The time is stored in seconds and kept in milliseconds.
						levelTime = dataIn.readChar() * 1000;
						spawnPosX = dataIn.readInt();
						spawnPosY = dataIn.readInt();
					}
					count = dataIn.readShort();
					for (a = 0; a < count; a++) {
						int bonusType = dataIn.readChar();
						int bonusAmount = dataIn.readChar();
						createBonus(dataIn.readInt(), dataIn.readInt(),
								bonusType, bonusAmount);
					}
					// Ability charges by ability index. Abilities not listed keep -1979 from
					// initLevel and stay hidden.
					count = dataIn.readShort();
					for (a = 0; a < count; a++) {
						int abilityId = dataIn.readChar();
						squirrelAbility[abilityId] = (byte) dataIn.readChar();
					}
					count = dataIn.readShort();
					for (a = 0; a < count; a++) {
						int actionSpr = dataIn.readChar();
						int actionId = createAction(dataIn.readInt(), dataIn
								.readInt(), (char) actionSpr, (byte) 1);
						// Actions placed by the level start armed (state 1), so they act on
						// squirrels from the first step.
						actionState[actionId] = 1;
					}
					break;
				}
			}
			// The tile layer is appended only after all layers have been read.
			layerManager.append(layerFore);
		} catch (Exception e) {
		}
		try {
			in.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Prepare hint from stringBuffer and selectedFont
	 */
	final void prepareHint(int height) {
		hintLines = null;
		garbageCollect();

		int lineHeight = FONT_HEIGHT + 1;
		int hintPadding = 128 - hintWidth;
		// One line fewer than fit in the height. Example: height 96 with a 13-pixel line gives 96
		// / 13 - 1 = 6 lines a page. height must allow at least two lines, or the page count below
		// divides by zero.
		hintLinesOnPage = (height / lineHeight) - 1;
		// Wraps the text in stringBuffer at 122 - 4 = 118 pixels, so loadTextResource must have
		// filled it first.
		hintLines = separateText(stringBuffer.toString(), 122
				- hintPadding);
		hintPages = (hintLines.size() / hintLinesOnPage)
				+ (hintLines.size() % hintLinesOnPage > 0 ? 1 : 0);
		hintPage = 0;
	}

	/**
	 * Release hint data
	 */
	final void releaseHintData() {
		stringBuffer.setLength(0);
		hintLines = null;
		garbageCollect();
	}

	/**
	 * Load and prepare hint from a text resource
	 */
	final void prepareHintFromFile(String fileName, int height) {
		loadTextResource(fileName);
		prepareHint(height);
	}

	/**
	 * Paint frame
	 */
	void paintFrame(Graphics g, int hintTop, int hintHeight) {
		// Full-width band with a 2-pixel white top and 3-pixel white bottom around the red fill.
		// It starts 2 pixels beyond the left edge, so no border shows on that side.
		g.setColor(0xffffff);
		g.fillRect(-2, hintTop, 128 + 2, hintHeight);
		g.setColor(0xD4003B);
		g.fillRect(-2, hintTop + 2, 128 + 2, hintHeight - 5);
		g.setColor(0xD4003B);
		g.drawRect(-2, hintTop + 2, 128 + 2, hintHeight - 5);
	}

	/**
	 * Paint hint box
	 */
	void paintHintFrame(Graphics g, int hintHeight) {
		// Stores the height and vertical centre in the static hint fields that paintHintLines
		// reads, then draws the band half a line above hintTop.
		Game.hintHeight = hintHeight;
		hintTop = (160 - Game.hintHeight) / 2;

		g.setClip(0, 0, 128, 160);
		int hintSpace = FONT_HEIGHT / 2;

		hintBottom = (hintTop - hintSpace) + Game.hintHeight;
		paintFrame(g, hintTop - hintSpace, Game.hintHeight);
	}

	void paintHintLines(Graphics g, int drawYoffset) {
		// Draws the current page, lines hintPage * hintLinesOnPage up to one page further, each
		// FONT_HEIGHT + 1 below the last and centred in the hint width.
		int firstLine = hintPage * hintLinesOnPage;
		int allLines = hintLines.size();
		int lineHeight = FONT_HEIGHT + 1;
		g.setClip(0, 0, 128, 160);
		g.setColor(0xffffff);
		for (int a = firstLine; a < allLines && a < firstLine
				+ hintLinesOnPage; a++) {
			stringBuffer.setLength(0);
			stringBuffer.append(((String) hintLines.elementAt(a)));
			// The width is measured before the icon prefix is removed, so a prefixed line is
			// centred as if its two prefix characters were text.
			int lw = selectedFont.stringWidth(stringBuffer.toString());
			int iShift = 0;
			if (stringBuffer.length() != 0) {
				// "#<digit>" prefix draws an icon frame before the line
				if (stringBuffer.charAt(0) == '#') {
					char c = stringBuffer.charAt(1);
					stringBuffer.delete(0, 2);

					g.setColor(0x510F25);
					g.fillRect(0, hintTop + drawYoffset
							+ ((a - firstLine) * lineHeight) - 1, 128,
							lineHeight);

					g.setColor(0xffffff);
					// The digit picks the icon frame, so '0' is frame 0.
					sprites[43].setFrame(c - '0');
					sprites[43].setPosition(hintLeft
							+ ((hintWidth - lw) / 2), hintTop
							+ drawYoffset + ((a - firstLine) * lineHeight)
							- (16 - lineHeight));

					sprites[43].paint(g);
					// Text after an icon moves 17 pixels right: the icon's 16 pixels plus 1.
					iShift += 16 + 1;
				}
				drawString(stringBuffer.toString(), hintLeft
						+ ((hintWidth - lw) / 2) + iShift, hintTop + drawYoffset
						+ ((a - firstLine) * lineHeight), g);
			}
		}
	}

	/**
	 * Paint page number on the right
	 */
	void paintHintPageNumbers(Graphics g) {
		// Shows page/total, for example 2/3, in the right button, but only when there is more than
		// one page.
		if (hintPages > 1) {
			stringBuffer.setLength(0);
			stringBuffer.append(hintPage + 1);
			stringBuffer.append("/");
			stringBuffer.append(hintPages);
			paintRightButton(g, stringBuffer.toString());
		}
	}

	/**
	 * Paint hint
	 */
	void paintHint(Graphics g) {
		// The box height is one page of lines plus 2 padding pixels and half a line.
		int lineHeight = FONT_HEIGHT + 1;
		int hintPadding = 2;
		int hintSpace = lineHeight / 2;
		int yShift = 0;
		paintHintFrame(g, ((hintLinesOnPage * lineHeight) + hintPadding)
				+ hintSpace);
		paintHintLines(g, yShift);
		paintHintPageNumbers(g);
		// The header text depends on mode: in-game hints, credits, or otherwise instructions.
		if (mode == 5) {
			paintMenuHeader(g, hintTop - sprMenuBordersHeight - 8,
					getHashedString(IDS_TUTORIAL));
		} else if (mode == 12) {
			paintMenuHeader(g, hintTop - sprMenuBordersHeight - 8,
					getHashedString(IDS_CREDITS));
		} else {
			paintMenuHeader(g, hintTop - sprMenuBordersHeight - 8,
					getHashedString(IDS_INSTRUCTIONS));
		}
	}
	static final void setActionSpr(int actionIndex) {
		// Looks up the sprite by the action's type char, so the type must index a loaded sprites
		// slot.
		sprAction[actionIndex] = sprites[actionType[actionIndex]];
		sprActionWidth[actionIndex] = (byte) sprAction[actionIndex].getWidth();
		sprActionHeight[actionIndex] = (byte) sprAction[actionIndex]
				.getHeight();
	}

	static final int getFreeActionIdx() {
		// Searches from the last slot down, so new actions fill high slots first; returns -1 when
		// all 80 are taken.
		for (int a = actionX.length - 1; a >= 0; a--) {
			if (actionX[a] == -1979) {
				return a;
			}
		}
		return -1;
	}

	static final int createAction(int x, int y, char type, byte dir) {
		// Returns the slot, or -1 when all are taken. actionX1/Y1 start at the position and the
		// second corner at 0. The state starts at 0, so updateActions runs the type's setup on the
		// next step.
		int freeActionId = getFreeActionIdx();
		if (freeActionId == -1) {
			return -1;
		}
		actionX[freeActionId] = x;
		actionY[freeActionId] = y;
		actionX1[freeActionId] = actionX[freeActionId];
		actionY1[freeActionId] = actionY[freeActionId];
		actionX2[freeActionId] = 0;
		actionY2[freeActionId] = 0;
		actionDir[freeActionId] = dir;
		actionType[freeActionId] = type;
		actionFrame[freeActionId] = 0;
		actionSwitch[freeActionId] = 0;
		actionState[freeActionId] = 0;
		actionObject[freeActionId] = 0;
		setActionSpr(freeActionId);
		return freeActionId;
	}

	static final void saveActions(DataOutputStream f) {
		try {
			// The count of live actions comes first, so loadActions knows how many records follow.
			f.writeInt(intsInArray(Game.actionX));
			for (int a = 0; a < 80; a++) {
				if (Game.actionX[a] != -1979) {
					// Each record is the slot byte, six ints, a dir byte, a type char, then frame,
					// switch and state bytes: 31 bytes, mirrored by loadActions.
					f.writeByte(a);
					f.writeInt(Game.actionX[a]);
					f.writeInt(Game.actionY[a]);
					f.writeInt(Game.actionX1[a]);
					f.writeInt(Game.actionY1[a]);
					f.writeInt(Game.actionX2[a]);
					f.writeInt(Game.actionY2[a]);
					f.writeByte(Game.actionDir[a]);
					f.writeChar(Game.actionType[a]);
					f.writeByte(Game.actionFrame[a]);
					f.writeByte(Game.actionSwitch[a]);
					f.writeByte(Game.actionState[a]);
				}
			}
		} catch (Exception e) {
		}
	}

	static final void loadActions(DataInputStream f) {
		try {
			// Each action goes back to the slot it was saved from, as squirrelObject refers to
			// actions by slot. The sprite is set again for each slot.
			resetIntsArray(Game.actionX);
			int actionCount = f.readInt();
			for (int a = 0; a < actionCount; a++) {
				// Slots are written as bytes; 80 slots fit in the signed byte range.
				int slot = f.readByte();
				Game.actionX[slot] = f.readInt();
				Game.actionY[slot] = f.readInt();
				Game.actionX1[slot] = f.readInt();
				Game.actionY1[slot] = f.readInt();
				Game.actionX2[slot] = f.readInt();
				Game.actionY2[slot] = f.readInt();
				Game.actionDir[slot] = f.readByte();
				Game.actionType[slot] = f.readChar();
				Game.actionFrame[slot] = f.readByte();
				Game.actionSwitch[slot] = f.readByte();
				Game.actionState[slot] = f.readByte();
				setActionSpr(slot);
			}
		} catch (Exception e) {
		}
	}

	final int interactWithActions(int squirrelId) {
		// always returns -1979
		int squirrelX = squirrelPosXPx[squirrelId]
				- sprSquirrelWidth2[squirrelId];
		// The squirrel's box comes from its bottom-centre position: left = x - width / 2, top = y
		// - height.
		int squirrelY = squirrelPosYPx[squirrelId]
				- sprSquirrelHeight[squirrelId];
		int squirrelWidth = sprSquirrelWidth[squirrelId];
		int squirrelHeight = sprSquirrelHeight[squirrelId];
		int one3rd = squirrelWidth / 3;
		for (int a = actionX.length - 1; a >= 0; a--) {
			if (actionX[a] != -1979) {
				// sx and sy measure overlap. They are 0 when the squirrel's right or bottom edge
				// just reaches the action, and reach both sizes added together when its left or
				// top edge reaches the far side.
				int sx = squirrelX + squirrelWidth - actionX[a];
				if (sx >= 0 && sx <= squirrelWidth + sprActionWidth[a]) {
					int sy = squirrelY + squirrelHeight - actionY[a];
					if (sy >= 0 && sy <= squirrelHeight + sprActionHeight[a]) {
						// '$' acts as a wall for any squirrel. One left of its x is turned left
						// and pushed back a pixel, and one at or past its x is turned right and
						// pushed on a pixel.
						if (actionType[a] == '$') {
							if (squirrelPosXPx[squirrelId] < actionX[a]) {
								if (squirrelDir[squirrelId] == 1) {
									changeSquirrelDirection(squirrelId);
								}
								squirrelPosXPx[squirrelId]--;
								squirrelPosX[squirrelId] = (squirrelPosXPx[squirrelId]) << 3;
							}
							if (squirrelPosXPx[squirrelId] >= actionX[a]) {
								if (squirrelDir[squirrelId] == 0) {
									changeSquirrelDirection(squirrelId);
								}
								squirrelPosXPx[squirrelId]++;
								squirrelPosX[squirrelId] = (squirrelPosXPx[squirrelId]) << 3;
							}
						} else if (actionState[a] == 1) {
							// Types 20 to 27 and '#' act only when armed (state 1), and the traps
							// skip states 9 and up, which are end animations, so a squirrel is
							// never caught twice. Type 20 catches only squirrels walking right
							// whose x has passed the action's x by 6, then disarms for its own
							// open and close cycle.
							if (actionType[a] == 20
									&& squirrelDir[squirrelId] == 1) {
								if (squirrelState[squirrelId] < 9) {
									if (squirrelPosXPx[squirrelId]
											- (actionX[a] + 6) >= 0) {
										actionState[a] = 0;
										actionSwitch[a] = 0;
										squirrelState[squirrelId] = 9;
										squirrelAnimOffs[squirrelId] = 0;
										setSquirrelSpr(squirrelId);
									}
								}
							} else if (actionType[a] == 21) {
								if (squirrelState[squirrelId] < 9) {
									// Catches when the squirrel's centre is within 2 pixels of the
									// action's centre.
									int px = squirrelPosXPx[squirrelId]
											- (actionX[a] + sprActionWidth[a]
													/ 2);
									if (px >= -2 && px <= 2) {
										squirrelState[squirrelId] = 10;
										squirrelAnimOffs[squirrelId] = 0;
										setSquirrelSpr(squirrelId);
									}
								}
							} else if (actionType[a] == 22) {
								if (squirrelState[squirrelId] < 9) {
									int i, j, p;
									// Launches one particle with sprite 10 from the head. Its
									// horizontal speed j is -8 to 8 tenths of a pixel, its
									// velocity is -42 upward with acceleration 10 downward, and it
									// lives 14 to 18 steps.
									i = getRandomInt(5);
									j = getRandomUInt(7);
									j = i * (j / 3);

									i = (i <= 0 ? -1 : 1) * getRandomUInt(2);
									p = createParticle(squirrelPosXPx[squirrelId],
											squirrelPosYPx[squirrelId] - sprSquirrelHeight[squirrelId], j,
											-42, i,
											10, 2 + getRandomUInt(2), 0);
									if (p == -1) {
										p = forceParticleIdx();
									}
									partLife[p] = 14 + getRandomUInt(5);
									partSprite[p] = sprites[10];
									squirrelState[squirrelId] = 11;
									squirrelAnimOffs[squirrelId] = 0;
									setSquirrelSpr(squirrelId);
								}
							} else if (actionType[a] == 23) {
								if (squirrelState[squirrelId] < 9) {
									// Catches when sy is at most two thirds of the action's
									// height, so the squirrel's bottom lies within the action's
									// upper two thirds.
									if (sy <= (sprActionHeight[a] / 3) * 2) {
										squirrelState[squirrelId] = 12;
										squirrelAnimOffs[squirrelId] = 0;
										setSquirrelSpr(squirrelId);
									}
								}
							} else if (actionType[a] == 24) {
								if (squirrelState[squirrelId] < 9) {
									// Catches at 17 pixels right of the action's x, within 2
									// pixels either way.
									int px = squirrelPosXPx[squirrelId]
											- (actionX[a] + 17);
									if (px >= -2 && px <= 2) {
										squirrelState[squirrelId] = 13;
										squirrelAnimOffs[squirrelId] = 0;
										setSquirrelSpr(squirrelId);
									}
								}
							} else if (actionType[a] == 25) {
								if (squirrelState[squirrelId] < 9) {
									// Catches only when the whole squirrel lies inside the
									// action's span, at least a third of its own width from either
									// end; the action then disarms with switch 2.
									if (sx >= squirrelWidth + one3rd
											&& sx <= sprActionWidth[a] - one3rd) {
										actionState[a] = 0;
										actionSwitch[a] = 2;
										squirrelState[squirrelId] = 14;
										squirrelAnimOffs[squirrelId] = 0;
										setSquirrelSpr(squirrelId);
									}
								}
							} else if (actionType[a] == 26) {
								if (squirrelDir[squirrelId] == 1) {
									if (squirrelState[squirrelId] < 9) {
										// Catches only squirrels walking right, once they overlap
										// by 7 pixels.
										if (sx >= 7) {
											squirrelState[squirrelId] = 15;
											squirrelAnimOffs[squirrelId] = 0;
											setSquirrelSpr(squirrelId);
										}
									}
								}
							} else if (actionType[a] == 27) {
								if (squirrelState[squirrelId] < 9) {
									if (sy <= (sprActionHeight[a] / 3) * 2) {
										squirrelState[squirrelId] = 16;
										squirrelAnimOffs[squirrelId] = 0;
										setSquirrelSpr(squirrelId);
									}
								}
							} else if (actionType[a] == '#') {
								// '#' is a ladder. The squirrel is placed 5 pixels beyond its
								// right side, or 5 pixels left of it when actionDir is 0, and
								// state 7 takes it down to the ladder's lower end.
								squirrelPosXPx[squirrelId] = actionX[a]
										+ sprActionWidth[a] + 5;
								if (actionDir[a] == 0) {
									squirrelPosXPx[squirrelId] = actionX[a] - 5;
								}
								squirrelPosX[squirrelId] = (squirrelPosXPx[squirrelId]) << 3;
								squirrelState[squirrelId] = 7;
								squirrelObject[squirrelId] = a;
								setSquirrelSpr(squirrelId);
							}
						}
					}
				}
			}
		}
		return -1979;
	}
	
	final void updateActions() {
		for (int i = (actionX.length - 1); i >= 0; --i) {			
			if (actionX[i] == -1979) continue;
			
			char t = actionType[i];
			
			// Types 21, 22, 23 and 26 cycle actionSwitch from -3 to 3 as an endless animation.
			if (t == 21) {
				if (actionSwitch[i] < 3)
					actionSwitch[i]++;
				else
					actionSwitch[i] = -3;
			}
			
			if (t == 22) {
				if (actionSwitch[i] < 3)
					actionSwitch[i]++;
				else
					actionSwitch[i] = -3;
			}
			
			if (t == 23) {
				if (actionSwitch[i] < 3)
					actionSwitch[i]++;
				else
					actionSwitch[i] = -3;
			}
			
			if (t == 26) {
				if (actionSwitch[i] < 3)
					actionSwitch[i]++;
				else
					actionSwitch[i] = -3;
			}
			
			// '$' plays its build-up with actionSwitch 0 to 7 and only then arms.
			// interactWithActions reacts to it in any state.
			if (t == '$') {
				if (actionSwitch[i] < 7)
					actionSwitch[i]++;
				else
					actionState[i] = 1;
			} else if (t == '"') {
				// Bridge: on its first step it records its start x, then advances 4 pixels per
				// step in its direction while the cell it is in stays free.
				if (actionState[i] == 0) {
					actionX1[i] = actionX[i];
					actionState[i] = 2;
				} else if (actionState[i] == 2) {
					byte c1 = getCollision(actionX[i] / 14, actionY[i] / 14);
					if (c1 == 0) {
						if (actionDir[i] == 1) actionX[i] += 4;
						else actionX[i] -= 4;
					} else {
						// dead
						if (c1 == 10) {
							// Leaving the grid removes the bridge without changing any cell.
							actionX[i] = -1979; continue;
						} else {
							// fill the trail
							if (actionDir[i] == 1) {
								// filling right
								for (int x = actionX1[i]; x < actionX[i]; x += 7) {
									// The row below the bridge line is filled every 7 pixels with
									// 4, except where a 2 already is, so walkers can stand on it;
									// both ends become 2.
									if (getCollision(x / 14, (actionY[i] + 2) / 14) != 2)
										modifyCollision(x / 14, (actionY[i] + 2) / 14, (byte) 4);
								}
								modifyCollision(actionX[i] / 14, (actionY[i] + 2) / 14, (byte) 2);
								modifyCollision((actionX1[i] - 4) / 14, (actionY[i] + 2) / 14, (byte) 2);
								// Clears the cells above both ends, so the cliff markers there
								// stop turning walkers; each removeCollision runs the cliff scan
								// again.
								removeCollision((actionX[i] - 4) / 14, (actionY[i] - 2) / 14);
							}
							if (actionDir[i] == 0) {
								// filling left
								for (int x = actionX1[i]; x > actionX[i]; x -= 7) {
									if (getCollision(x / 14, (actionY[i] + 2) / 14) != 2)
										modifyCollision(x / 14, (actionY[i] + 2) / 14, (byte) 4);
								}
								modifyCollision(actionX[i] / 14, (actionY[i] + 2) / 14, (byte) 2);
								modifyCollision((actionX1[i] + 4) / 14, (actionY[i] + 2) / 14, (byte) 2);
								removeCollision((actionX[i] + 4) / 14, (actionY[i] - 2) / 14);
							}
							// also remove at the start position
							removeCollision(actionX1[i] / 14, (actionY[i] - 2) / 14);
							// Done. The bridge stays in state 1 and from then on only draws.
							actionState[i] = 1;
						}
						
					}
				}
			} else if (t == '#') {
				// Ladder: actionY2 starts at the sprite's bottom and grows by 4 pixels per step
				// along the pole until a nonzero cell is met, and then the ladder arms.
				if (actionState[i] == 0) {
					actionState[i] = 2;
					actionY2[i] = actionY[i] + sprActionHeight[i];
				} else if (actionState[i] == 2) {
					int x = actionX[i] + sprActionWidth[i] - 2;
					if (actionDir[i] == 0) x = actionX[i] + 2;
					if (getCollision(x / 14, actionY2[i] / 14) == 0) actionY2[i] += 4;
					else {
						actionState[i] = 1;
					}
				}
			} else if (t == 20) {
				// Type 20 runs its switch from 0 to 3, then from -3 back to 0 while open, then
				// arms again; type 25 does the same over -5 to 5.
				if (actionState[i] == 0) {
					if (actionSwitch[i] < 3) actionSwitch[i]++;
					else {
						actionSwitch[i] = -3;
						actionState[i] = 2; // open
					}
				} else if (actionState[i] == 2) {
					if (actionSwitch[i] < 0) actionSwitch[i]++;
					else {
						actionState[i] = 1; // set to closing
					}
				}
			} else if (t == 25) {				
				if (actionState[i] == 0) {
					if (actionSwitch[i] < 5) actionSwitch[i]++;
					else {
						actionSwitch[i] = -5;
						actionState[i] = 2; // open
					}
				} else if (actionState[i] == 2) {
					if (actionSwitch[i] < 0) actionSwitch[i]++;
					else {
						actionState[i] = 1; // set to closing
					}
				}
			}
		} // for all actions
	}
	
	final void paintActions(Graphics g) {
		int x, y;
		for (int i = actionX.length - 1; i >= 0; --i) {			
			if (actionX[i] == -1979) continue;
			x = actionX[i];
			y = actionY[i];
			
			// Ladders and bridges skip the visibility test, because their lines reach beyond the
			// sprite box.
			char t = actionType[i];
			
			// when: no draw
			if (t != '#' && t != '"' && !isVisible(x, y, sprActionWidth[i], sprActionHeight[i]))
				continue;
			
			// prepare
			sprAction[i].setPosition(x - scrollX, y - scrollY);
			// Frames are switch / 2, and the cycling types take the absolute value, so switch
			// values -3 to 3 show frames 1, 1, 0, 0, 0, 1, 1.
			if (t == '$') {
				sprAction[i].setFrame(actionSwitch[i] / 2);
			}
			if (t == 20) {
				sprAction[i].setFrame(Math.abs(actionSwitch[i] / 2));
			}
			if (t == 21) {
				sprAction[i].setFrame(Math.abs(actionSwitch[i] / 2));
			}
			if (t == 22) {
				sprAction[i].setFrame(Math.abs(actionSwitch[i] / 2));
			}
			if (t == 23) {
				sprAction[i].setFrame(Math.abs(actionSwitch[i] / 2));
			}
			if (t == 25) {
				sprAction[i].setFrame(Math.abs(actionSwitch[i] / 2));
			}
			if (t == 26) {
				sprAction[i].setFrame(Math.abs(actionSwitch[i] / 2));
			}
			if (t == '"') {
				// A bridge draws a line from its start x to its current x at its own y, under the
				// sprite.
				if (actionState[i] == 2 || actionState[i] == 1) {
					// before (draw line)
					x = actionX[i] - scrollX;
					y = actionY[i] - scrollY;
					g.setColor(0x653C13);
					g.drawLine(actionX1[i] - scrollX, y, x, y);					
				}
				// The bridge sprite's frame follows its direction.
				sprAction[i].setFrame(actionDir[i]);
			}
			
			// draw
			sprAction[i].paint(g);
			
			if (t == '#') {
				// after (draw ladder partially)
				if (actionState[i] == 2 || actionState[i] == 1) {
					// A ladder draws its pole from the sprite's bottom down to actionY2, on the
					// side given by actionDir.
					x = actionX[i] + sprActionWidth[i] - 2 - scrollX;
					y = actionY[i] + sprActionHeight[i] - scrollY;
					if (actionDir[i] == 0) x = actionX[i] + 2 - scrollX;
					int y1 = actionY2[i] - scrollY;
					
					g.setColor(0x653C13);
					g.drawLine(x, y, x, y1);
					g.fillRect(x, y, 2, y1 - y);
				}
			}
		}
	}
	
	static final int getFreeSquirrelIdx() {
		// Returns the highest free slot, or -1 when all 30 are in use.
		for (int i = squirrelPosX.length - 1; i >= 0; --i) {
			if (squirrelPosX[i] == -1979) return i;
		}
		return -1;
	}
	
	static final void invalidateSquirrelSelection() {
		// Clears the selection mark on every live squirrel, which also brings the cursor back.
		selectedSquirrel = -1;
		for (int i = squirrelPosX.length - 1; i >= 0 ; --i) {
			if (squirrelPosX[i] != -1979) squirrelSelected[i] = 0;
		}
		refreshStatus = true;
	}
	
	static final int getActiveSquirrels() {
		// Counts the slots whose x is not -1979.
		return intsInArray(squirrelPosX);
	}
	
	static final int getSquirrelAtPos(int x, int y) {
		// Finds the nearest live squirrel by |dx| + |dy| to its mid-height point, within the
		// selector size on each axis. The starting limit of 21 + 21 is above any allowed sum, so
		// the first candidate always wins. Returns -1 when none is in range.
		int d1 = (imgSelectorWidth + 1);
		int d2 = (imgSelectorHeight + 1);
		int p = -1;
		for (int i = squirrelPosX.length - 1; i >= 0; --i) {
			if (squirrelPosX[i] == -1979) continue;
			
			int dx = Math.abs(x - squirrelPosXPx[i]);
			if (dx > imgSelectorWidth) continue;
			int dy = Math.abs(y - (squirrelPosYPx[i] - sprSquirrelHeight[i] / 2));
			if (dy > imgSelectorHeight) continue;
			
			if (dx + dy < d1 + d2) {
				p = i;
				d1 = dx; d2 = dy;
			}
		}
		return p;
	}
	
	static final int getSquirrelAtCursor() {
		// Uses the centre of the selector box.
		return getSquirrelAtPos(selectorPosX + imgSelectorWidth / 2, selectorPosY + imgSelectorHeight / 2);
	}
	
	static final int setSquirrelSpr(int i) {
		Sprite SPR[] = sprites;
		// Picks the sprite for the current state and caches its size. States without a case, such
		// as 1, keep the previous sprite. The animation counter is always reset, and the return
		// value is always -1.
		switch (squirrelState[i]) {
		case 0: 			sprSquirrel[i] = SPR[2];		break;
		case 2: 			sprSquirrel[i] = SPR[7];		break;
		case 4: 			sprSquirrel[i] = SPR[3];		break;
		case 5:				sprSquirrel[i] = SPR[8];		break;
		case 6: 			sprSquirrel[i] = SPR[5];		break;
		case 7: 			sprSquirrel[i] = SPR[4];		break;
		case 8: 			sprSquirrel[i] = SPR[6];		break;
		case 9: 			sprSquirrel[i] = SPR[15];		break;
		case 10: 			sprSquirrel[i] = SPR[11];		break;
		case 11: 			sprSquirrel[i] = SPR[12];		break;
		case 12: 			sprSquirrel[i] = SPR[13];		break;
		case 13: 			sprSquirrel[i] = SPR[9];		break;
		case 14: 			sprSquirrel[i] = SPR[15];		break;
		case 15: 			sprSquirrel[i] = SPR[16];		break;
		case 16: 			sprSquirrel[i] = SPR[14];		break;
		}		
		sprSquirrelWidth[i] = (byte)sprSquirrel[i].getWidth();
		sprSquirrelWidth2[i] = (byte)(sprSquirrelWidth[i] / 2);
		sprSquirrelHeight[i] = (byte)sprSquirrel[i].getHeight();
		squirrelAnimOffs[i] = 0;
		return -1;
	}
	
	static final void createSquirrel(int i, int x, int y) {
		// A new squirrel walks right at 6/8 pixel per step, standing, with nothing pending.
		squirrelPosXPx[i] = x; squirrelPosYPx[i] = y;
		squirrelPosX[i] = x << 3; squirrelPosY[i] = y << 3;
		squirrelSpdX[i] = 6; squirrelVelX[i] = 0; squirrelSpdY[i] = 0;
		squirrelState[i] = 0;
		squirrelPState[i] = 0;
		squirrelSelected[i] = 0;
		squirrelDir[i] = 1;
		setSquirrelSpr(i); // set sprite and all variables
	}
	
	final void changeSquirrelDirection(int i) {
		// Flips the facing and sets the walking speed to match; the extra push in squirrelVelX is
		// kept.
		if (squirrelDir[i] == 1) {
			squirrelDir[i] = 0; squirrelSpdX[i] = -6;
		} else {
			squirrelDir[i] = 1; squirrelSpdX[i] = 6;
		}		
	}
	
	final void setSquirrelPos(int i, int x, int y) {
		setSquirrelPos(i, x, y, false);
	}
	
	final void setSquirrelPos(int i, int x, int y, boolean pits) {
		// Tries to move to the fixed-point x, y and reacts to the terrain. Sideways it checks the
		// cell 7 pixels ahead on the current row and turns or starts a pending ability there.
		// Below, it checks the cell at the new height and stops the fall. With pits set, a pending
		// bridge starts at a pit ahead when the squirrel is not standing.
		squirrelCollX[i] = false;
		
		// collision ahead in walking direction
		int px = x >> 3, py = y >> 3, px1, py1;
		px1 = px; py1 = py;
		if (squirrelDir[i] == 1) px1 += 7;
		else px1 -= 7;		
		
		// c is the cell ahead, c2 the cell at the new height under the current x, and cPit whether
		// a two-cell drop lies ahead.
		byte c = getCollision(px1 > 0 ? px1 / 14 : -1, squirrelPosYPx[i] / 14);
		// and below
		byte c2 = getCollision(squirrelPosXPx[i] / 14, py1 > 0 ? py1 / 14 : -1);
		// pit ahead
		boolean cPit = isPit(px1 > 0 ? px1 / 14 : -1, squirrelPosYPx[i] / 14);
		
		// Cells 1, 2 and 4 can hold a squirrel up.
		if (c2 == 1 || c2 == 2 || c2 == 4) {
			squirrelSpdY[i] = 0;
			if (y > squirrelPosY[i]) {
				squirrelCollY[i] = true;
				// Landing in the upper half of a cell moves the bottom up to just above it.
				// Example: y 30 is 2 into the cell starting at 28, so it moves to 27.
				int addPx = squirrelPosYPx[i] % 14;
				if (addPx < 7) {
					squirrelPosYPx[i] -= (addPx + 1);
					squirrelPosY[i] = squirrelPosYPx[i] << 3;
				}
				y = squirrelPosY[i];
			}
		} else {
			squirrelCollY[i] = false;
		}
		
		// not standing on ground and a pit is ahead
		if (!squirrelCollY[i])
			if (pits && cPit && squirrelPState[i] == 2) {
				squirrelPState[i] = 0;
				squirrelState[i] = 2;
				squirrelAnimOffs[i] = 0;
				setSquirrelSpr(i);
				return;
			}
		
		// A cliff marker starts a pending ladder (state 1) or bridge (state 2). Otherwise the
		// squirrel turns back and keeps its x, so squirrels never walk off a marked ledge.
		if (c == 3) {
			if (squirrelPState[i] == 1) {
				squirrelPState[i] = 0;
				squirrelState[i] = 1;
				squirrelAnimOffs[i] = 0;
				setSquirrelSpr(i);
				return; // leave
			} else if (squirrelPState[i] == 2) {
				squirrelPState[i] = 0;
				squirrelState[i] = 2;
				squirrelAnimOffs[i] = 0;
				setSquirrelSpr(i);
				return; // leave
			} else {
				changeSquirrelDirection(i);
				x = squirrelPosX[i];
				squirrelCollX[i] = true;
			}			
		} else if (c == 10) {
			// The edge of the grid turns the squirrel.
			changeSquirrelDirection(i);
			x = squirrelPosX[i];
			squirrelCollX[i] = true;			
		} else if (c == 1 || c == 2) {
			// A wall starts a pending tunnel, moving 2 fixed-point units (a quarter pixel) into
			// it, or starts a pending climb; otherwise the squirrel turns.
			if (squirrelPState[i] == 6) {
				squirrelPState[i] = 0;
				squirrelState[i] = 6;
				setSquirrelSpr(i);
				if (squirrelDir[i] == 0) {
					x -= 2;					
				} else {
					x += 2;					
				}
				squirrelCollX[i] = false;
			} else if (squirrelPState[i] == 4) {
				squirrelPState[i] = 0;
				squirrelState[i] = 4;
				setSquirrelSpr(i);
				squirrelCollX[i] = false;
			} else {
				changeSquirrelDirection(i);
				x = squirrelPosX[i];
				squirrelCollX[i] = true;
			}
		}
					
		// Pixel positions are always derived from the fixed-point ones here, by >> 3.
		squirrelPosX[i] = x;
		squirrelPosY[i] = y;
		squirrelPosXPx[i] = squirrelPosX[i] >> 3;
		squirrelPosYPx[i] = squirrelPosY[i] >> 3;
	}
	
	static final void saveSquirrels(DataOutputStream dos) {
		try {			
			// Writes the selection, spawn and ability counters, then all 30 slots whether live or
			// not, so loadSquirrels reads a fixed number of records. The live count is written too
			// but skipped on load.
			dos.writeInt(selectedSquirrel);
			dos.writeInt(squirrelsToCreate);
			dos.writeInt(squirrelsToSave);
			
			// abilities
			for (int i = 0; i < squirrelAbility.length; ++i) {
				dos.writeInt(squirrelAbility[i]);
			}
			
			int active = intsInArray(squirrelPosX);
			dos.writeInt(active);

			// all squirrel slots
			for (int i = 0; i < 30; ++i) {
				dos.writeInt(squirrelPosX[i]);
				dos.writeInt(squirrelPosY[i]);
				dos.writeByte(squirrelSpdX[i]);
				dos.writeByte(squirrelVelX[i]);
				dos.writeByte(squirrelSpdY[i]);
				dos.writeByte(squirrelAnimOffs[i]);
				dos.writeByte(squirrelDir[i]);
				dos.writeInt(squirrelObject[i]);
				dos.writeByte(squirrelState[i]);
				dos.writeByte(squirrelPState[i]);
			}
			
		} catch (Exception e) {}
	}
	
	static final void loadSquirrels(DataInputStream dis) {
		try {
			selectedSquirrel = dis.readInt();
			squirrelsToCreate = dis.readInt();
			squirrelsToSave = dis.readInt();
			
			// restore selection
			if (selectedSquirrel!=-1) squirrelSelected[selectedSquirrel] = 1;
						
			// abilities
			for (int i = 0; i < squirrelAbility.length; ++i) {
				squirrelAbility[i] = dis.readInt();
			}
			
			// clear all squirrel positions
			resetIntsArray(squirrelPosX);
			
			// active squirrels (not used)
			dis.readInt();

			// all squirrel slots
			for (int i = 0; i < 30; ++i) {
				squirrelPosX[i] = dis.readInt();
				squirrelPosY[i] = dis.readInt();
				squirrelPosXPx[i] = squirrelPosX[i] >> 3;
				squirrelPosYPx[i] = squirrelPosY[i] >> 3;
				squirrelSpdX[i] = dis.readByte();
				squirrelVelX[i] = dis.readByte();
				squirrelSpdY[i] = dis.readByte();
				squirrelAnimOffs[i] = dis.readByte();
				squirrelDir[i] = dis.readByte();
				squirrelObject[i] = dis.readInt();
				squirrelState[i] = dis.readByte();
				squirrelPState[i] = dis.readByte();
				// Sets the sprite and its sizes for the restored state; this also resets the
				// animation counter read just above.
				setSquirrelSpr(i);
			}
			
		} catch (Exception e) {}
	}
	
	final void resetTile(int x, int y) {
		// Tile 0 is the empty tile in a TiledLayer, so the cell draws nothing.
		layerFore.setCell(x, y, 0);
	}


    final void updateSquirrels() {

        // Spawn generator
        if (spawnFrame < 6) {
            // spawnFrame cycles 0 to 6 for the spawn point animation.
            spawnFrame++;
        }
        else {
            spawnFrame = 0;
        }
        if (squirrelsToCreate > 0) {
            // A new squirrel appears at the spawn point offset by (9, 19) with an explosion. The
            // next one waits 1000 to 2500 ms, in 500 ms steps.
            if (spawnDelay <= 0) {
                int x = spawnPosX + 9;
                int y = spawnPosY + 19;
                int idx = getFreeSquirrelIdx();
                createSquirrel(idx, x, y);
                createExplosion(x, y, 0xffe559, 20);
                squirrelsToCreate--;
                spawnDelay = 1000 + (getRandomUInt(4) * 500);
            }
            else {
                // One step is 40 ms at 25 steps a second.
                spawnDelay -= 1000 / 25;
            }
        }

        for (int i = squirrelPosX.length - 1; i >= 0; i--) {

            if (squirrelPosX[i] == -1979) {
                continue;
            }

            // Actions and bonuses act before movement, so any state they set applies on this step.
            interactWithActions(i);
            interactWithBonuses(i);

            byte s = squirrelState[i];

            int numFrames = 0;
            // Frames per animation cycle for each state. States without a case get 0, so state 1
            // takes the end-of-animation branch on the same step.
            switch (s) {

                case 0:
                    numFrames = 8;
                    break;

                case 2:
                case 4:
                case 5:
                case 6:
                case 7:
                case 9:
                case 10:
                case 14:
                    numFrames = 4;
                    break;

                case 8:
                case 13:
                    numFrames = 8;
                    break;

                case 11:
                case 12:
                    numFrames = 12;
                    break;

                case 15:
                    numFrames = 9;
                    break;

                case 16:
                    numFrames = 8;
                    break;

            }

            if (squirrelAnimOffs[i] < numFrames - 1) {
                squirrelAnimOffs[i]++;
                // End animations emit particles on every frame.
                if (squirrelState[i] == 9) {
                    createBlood(squirrelPosXPx[i], squirrelPosYPx[i], 0xff0000, 20);
                }
                if (squirrelState[i] == 10) {
                    createAsh(squirrelPosXPx[i], squirrelPosYPx[i], 20);
                }
                if (squirrelState[i] == 11) {
                    createBlood(squirrelPosXPx[i] + sprSquirrelWidth2[i] - 2, squirrelPosYPx[i] - sprSquirrelHeight[i] + 1, 0xff0000, 5);
                }
                if (squirrelState[i] == 12) {
                    createAcidSplash(squirrelPosXPx[i], squirrelPosYPx[i] + 1, 8);
                }
                if (squirrelState[i] == 13) {
                    createElectricAsh(squirrelPosXPx[i], squirrelPosYPx[i], 10);
                }
                if (squirrelState[i] == 14) {
                    createBloodSplash(squirrelPosXPx[i], squirrelPosYPx[i], 0xff0000, 20);
                }
                if (squirrelState[i] == 15) {
                    createBlood(squirrelPosXPx[i], squirrelPosYPx[i], 0xff0000, 10);
                }
                if (squirrelState[i] == 16) {
                    createSpikesBlood(squirrelPosXPx[i], squirrelPosYPx[i], 0xff0000, 5);
                }
            }
            else {

                // Animation end

                if (squirrelState[i] >= 9) {
                    // States 9 and up remove the squirrel when their animation ends. If it was
                    // selected, the cursor moves to it before the selection is dropped.
                    squirrelPosX[i] = -1979;
                    if (squirrelSelected[i] == 1) {
                        selectorToSelectedSquirrel();
                        invalidateSquirrelSelection();
                    }
                    continue; // to next squirrel, do nothing
                }
                else {
                    squirrelAnimOffs[i] = 0;
                }

                // Blocker (state 8): at the end of its animation, a '$' is placed 10 pixels ahead
                // if the ground there at the feet is 1 or 2, and the squirrel walks on.
                if (s == 8) {

                    int vx = squirrelPosXPx[i];
                    if (squirrelDir[i] == 1) {
                        vx += 10;
                    }
                    if (squirrelDir[i] == 0) {
                        vx -= 10;
                    }

                    byte v = getCollision(vx / 14, (squirrelPosYPx[i] + 2) / 14);
                    if (v == 1 || v == 2) {
                        createAction(vx, squirrelPosYPx[i] - 17, '$', squirrelDir[i]);
                    }

                    squirrelPState[i] = 0;
                    squirrelState[i] = 0;
                    squirrelAnimOffs[i] = 0;
                    setSquirrelSpr(i);
                    if (selectedSquirrel == i) {
                        refreshStatus = true;
                    }
                    continue;
                }
                else if (s == 1) {
                    // Ladder: placed 4 pixels ahead when facing right, or 16 pixels to the left
                    // when facing left, 6 pixels above the feet.
                    int vx = squirrelPosXPx[i] + 4;
                    if (squirrelDir[i] == 0) {
                        vx = squirrelPosXPx[i] - 16;
                    }
                    createAction(vx, squirrelPosYPx[i] - 6, '#', squirrelDir[i]);
                    squirrelPState[i] = 0;
                    squirrelState[i] = 0;
                    squirrelAnimOffs[i] = 0;
                    setSquirrelSpr(i);
                    if (selectedSquirrel == i) {
                        refreshStatus = true;
                    }
                    continue;
                }
                else if (s == 2) {
                    // Bridge: placed 8 pixels ahead at foot level + 1, and the squirrel turns
                    // back.
                    int vx = squirrelPosXPx[i] + 7 + 1;
                    if (squirrelDir[i] == 0) {
                        vx = squirrelPosXPx[i] - 7 - 1;
                    }
                    createAction(vx, squirrelPosYPx[i] + 1, '"', squirrelDir[i]);
                    squirrelPState[i] = 0;
                    squirrelState[i] = 0;
                    squirrelAnimOffs[i] = 0;
                    changeSquirrelDirection(i);
                    setSquirrelSpr(i);
                    if (selectedSquirrel == i) {
                        refreshStatus = true;
                    }
                    continue;
                }

            } // [not] last frame of animation

            // These end states stay in place until their animation ends.
            if (squirrelState[i] == 9
                    || squirrelState[i] == 10
                    || squirrelState[i] == 14) {
                continue;
            }

            if (squirrelState[i] == 15) {
                // State 15 walks at 9 and state 12 falls at 3, both through the general movement
                // below.
                squirrelSpdX[i] = 9;
            }

            if (squirrelState[i] == 12) {
                squirrelSpdY[i] = 3;
            }

            if (s == 8 || s == 2) {
                // wait for animation ending
            }
            else if (s == 6) {
                // Tunnel: sparks on the first frame of each cycle, then one fixed-point unit
                // forward per step.
                if (squirrelAnimOffs[i] == 0) {
                    int x;
                    if (squirrelDir[i] == 1) {
                        x = squirrelPosXPx[i] + sprSquirrelWidth2[i];
                    }
                    else {
                        x = squirrelPosXPx[i] - sprSquirrelWidth2[i];
                    }
                    createSparkles(x, squirrelPosYPx[i], squirrelDir[i], 5);
                }
                if (squirrelDir[i] == 0) {
                    squirrelPosX[i]--;
                }
                else {
                    squirrelPosX[i]++;
                }
                squirrelPosXPx[i] = squirrelPosX[i] >> 3;
                // wallX is 7 pixels ahead, half a cell.
                int wallX = squirrelPosXPx[i];
                if (squirrelDir[i] == 1) {
                    wallX += 7;
                }
                else {
                    wallX -= 7;
                }
                byte v = getCollision(wallX / 14, squirrelPosYPx[i] / 14);
                // Anything other than a diggable cell ends the tunnel; if that cell is not free
                // either, the squirrel moves back 24 pixels.
                if (v != 1) {
                    squirrelState[i] = 0;
                    setSquirrelSpr(i);
                    if (v != 0) {
                        if (squirrelDir[i] == 0) {
                            squirrelPosXPx[i] += 24;
                        }
                        else {
                            squirrelPosXPx[i] -= 24;
                        }
                        squirrelPosX[i] = squirrelPosXPx[i] << 3;
                    }
                    if (selectedSquirrel == i) {
                        refreshStatus = true;
                    }
                }
                else if ((squirrelDir[i] == 0 && wallX % 14 == 0)
                        || (squirrelDir[i] == 1 && wallX % 14 == 13)) {
                    // reached the edge of the wall tile: remove it
                    removeCollision(wallX / 14, squirrelPosYPx[i] / 14);
                    // A cell is removed when the probe reaches its far edge, x % 14 of 0 going
                    // left or 13 going right, and its tile is blanked.
                    resetTile(wallX / 14, squirrelPosYPx[i] / 14);
                    if (squirrelDir[i] == 0) {
                        if (getCollision((wallX - 1) / 14, squirrelPosYPx[i] / 14) == 1) {
                            squirrelPosXPx[i]--;
                        }
                    }
                    else {
                        if (getCollision((wallX + 1) / 14, squirrelPosYPx[i] / 14) == 1) {
                            squirrelPosXPx[i]++;
                        }
                    }
                    squirrelPosX[i] = squirrelPosXPx[i] << 3;
                }
            }
            else if (s == 5) {
                if (squirrelAnimOffs[i] == 0) {
                    createDig(squirrelPosXPx[i], squirrelPosYPx[i] + sprSquirrelHeight[i] / 2, 5);
                }
                squirrelPosY[i] += 2;
                squirrelPosYPx[i] = squirrelPosY[i] >> 3;

                if (squirrelPosYPx[i] > levelHeightPx) {
                    squirrelPosX[i] = -1979;
                }
                else if (getCollision(squirrelPosXPx[i] / 14, squirrelPosYPx[i] / 14) != 1) {
                    squirrelState[i] = 0;
                    setSquirrelSpr(i);
                    if (selectedSquirrel == i) {
                        refreshStatus = true;
                    }
                }
                else {
                    if (squirrelPosYPx[i] % 14 == 13) {
                        removeCollision(squirrelPosXPx[i] / 14, squirrelPosYPx[i] / 14);
                        resetTile(squirrelPosXPx[i] / 14, squirrelPosYPx[i] / 14);
                        squirrelPosYPx[i] += 2;
                        squirrelPosY[i] = squirrelPosYPx[i] << 3;
                    }
                }
            }
            else if (s == 4) {
                squirrelPosY[i] -= 7;
                squirrelPosYPx[i] = squirrelPosY[i] >> 3;
                byte vc = getCollision(squirrelPosXPx[i] / 14, (squirrelPosYPx[i] - sprSquirrelHeight[i]) / 14);
                byte vL = getCollision((squirrelPosXPx[i] - 14) / 14, (squirrelPosYPx[i] + sprSquirrelHeight[i] / 3) / 14);
                byte vR = getCollision((squirrelPosXPx[i] + 14) / 14, (squirrelPosYPx[i] + sprSquirrelHeight[i] / 3) / 14);

                if (vc == 1 || vc == 2) {
                    squirrelState[i] = 0;
                    setSquirrelSpr(i);
                    squirrelVelX[i] = 12;
                    if (squirrelDir[i] == 0) {
                        squirrelVelX[i] = -12;
                    }
                    if (selectedSquirrel == i) {
                        refreshStatus = true;
                    }
                }

                if (squirrelDir[i] == 0 && vL == 0) {
                    squirrelState[i] = 0;
                    setSquirrelSpr(i);
                    squirrelVelX[i] = -12; // push from ledge
                    if (selectedSquirrel == i) {
                        refreshStatus = true;
                    }
                }
                if (squirrelDir[i] == 1 && vR == 0) {
                    squirrelState[i] = 0;
                    setSquirrelSpr(i);
                    squirrelVelX[i] = 12; // push from ledge
                    if (selectedSquirrel == i) {
                        refreshStatus = true;
                    }
                }
            }
            else if (s == 7) {

                // move down until the bottom of the object
                if (squirrelPosYPx[i] + 2 < actionY2[squirrelObject[i]]) {
                    squirrelPosY[i] += 7;
                    squirrelPosYPx[i] = squirrelPosY[i] >> 3;
                }
                else {
                    squirrelState[i] = 0;
                    setSquirrelSpr(i);
                    if (selectedSquirrel == i) {
                        refreshStatus = true;
                    }
                }
            }
            else {
                if ((squirrelPosY[i] + squirrelSpdY[i]) >> 3 >= levelHeightPx) {
                    squirrelPosX[i] = -1979;
                }
                else {
                    setSquirrelPos(i, squirrelPosX[i] + squirrelVelX[i], squirrelPosY[i] + squirrelSpdY[i]);
                    if (!squirrelCollY[i]) {
                        if (squirrelSpdY[i] < 14) {
                            squirrelSpdY[i] += 3;
                        }
                    } else {
                        squirrelSpdY[i] = 1;
                        squirrelVelX[i] = 0;
                        setSquirrelPos(i, squirrelPosX[i] + squirrelSpdX[i], squirrelPosY[i], true);
                    }
                }
            }

        } // next squirrel
    }

    static final void paintSquirrels(Graphics g) {

        // Spawn generator
        sprites[32].setFrame(spawnFrame / 2);
        sprites[32].setPosition(spawnPosX - scrollX, spawnPosY - scrollY);
        sprites[32].paint(g);

        for (int i = squirrelPosX.length - 1; i >= 0; i--) {
            if (squirrelPosX[i] == -1979) {
                continue;
            }
            int x = squirrelPosXPx[i] - sprSquirrelWidth2[i];
            int y = squirrelPosYPx[i] - sprSquirrelHeight[i];
            if (isVisible(x, y, sprSquirrelWidth[i], sprSquirrelHeight[i])) {
                int x2 = x - scrollX;
                int y2 = y - scrollY;

                if (squirrelDir[i] == 1) {
                    sprSquirrel[i].setTransform(Sprite.TRANS_NONE);
                }
                else {
                    sprSquirrel[i].setTransform(Sprite.TRANS_MIRROR);
                }

                if (squirrelState[i] == 2) {
                    y2 += 6;
                }

                int frame = squirrelAnimOffs[i];
                byte s = squirrelState[i];
                switch (s) {

                    case 0:
                    case 2:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 9:
                    case 10:
                    case 14:
                        frame = squirrelAnimOffs[i] / 2;
                        break;

                    case 8:
                        frame = 0;
                        break;

                    case 11:
                        frame = squirrelAnimOffs[i] / 12;
                        break;

                    case 12:
                        frame = squirrelAnimOffs[i] / 6;
                        break;

                    case 13:
                        frame = squirrelAnimOffs[i] / 4;
                        break;

                    case 15:
                        frame = squirrelAnimOffs[i] / 3;
                        break;

                    case 16:
                        frame = squirrelAnimOffs[i] / 4;
                        break;

                }

                sprSquirrel[i].setFrame(frame);

                sprSquirrel[i].setPosition(x2, y2 + 1);

                sprSquirrel[i].paint(g);

                if (squirrelPState[i] != 0) {
                    int px = squirrelPosXPx[i] - scrollX;
                    int py = squirrelPosYPx[i] - sprSquirrelHeight[i] - scrollY;
                    sprites[44].setFrame(squirrelPState[i] - 1);
                    sprites[44].setPosition(px - 8, py - 16 - 2);
                    sprites[44].paint(g);
                }

                if (squirrelSelected[i] == 1) {
                    g.setColor(0xffff00);
                    g.drawRect(squirrelPosXPx[i] - sprSquirrelWidth2[i] - scrollX - 2
                            , squirrelPosYPx[i] - sprSquirrelHeight[i] - scrollY - 2
                            , sprSquirrelWidth[i] + 4
                            , sprSquirrelHeight[i] + 4);
                }

            }
        }
    }

    // -----------------------------------------------------------------------------------------------------------------

    static final int getFreeBonusIdx() {
        for (int i = bonusX.length - 1; i >= 0; i--) {
            if (bonusX[i] == -1979) {
                return i;
            }
        }
        return -1;
    }

    static final int createBonus(int x, int y, int type, int count) {
        int idx = getFreeBonusIdx();
        if (idx == -1) {
            return -1;
        }
        bonusX[idx] = x;
        bonusY[idx] = y;
        bonusType[idx] = (char) type;
        bonusCount[idx] = (char) count;
        bonusBounce[idx] = getRandomByte(4);
        return idx;
    }

    static final void saveBonuses(DataOutputStream dos) {
        try {
            // Record layout: the live count, then for each bonus x and y as int, type and count as
            // char and bounce as byte. loadBonuses must read the same fields in this order.
            dos.writeInt(intsInArray(bonusX));
            for (int i = 0; i < 100; i++) {
                if (bonusX[i] == -1979) {
                    continue;
                }
                dos.writeInt(bonusX[i]);
                dos.writeInt(bonusY[i]);
                dos.writeChar(bonusType[i]);
                dos.writeChar(bonusCount[i]);
                dos.writeByte(bonusBounce[i]);
            }
        }
        catch (Exception e) {
        }
    }

    static final void loadBonuses(DataInputStream dis) {
        try {
            resetIntsArray(bonusX);
            int b = dis.readInt();
            for (int i = 0; i < b; i++) {
                int idx = getFreeBonusIdx();
                bonusX[idx] = dis.readInt();
                bonusY[idx] = dis.readInt();
                bonusType[idx] = dis.readChar();
                bonusCount[idx] = dis.readChar();
                bonusBounce[idx] = dis.readByte();
            }
        }
        catch (Exception e) {
        }
    }

    final void interactWithBonuses(int i) {
        int l = squirrelPosXPx[i] - sprSquirrelWidth2[i];
        int t = squirrelPosYPx[i] - sprSquirrelHeight[i];

        byte sw = sprSquirrelWidth[i];
        byte sh = sprSquirrelHeight[i];

        // for each bonus
        for (int j = bonusX.length - 1; j >= 0; j--) {
            if (bonusX[j] == -1979) {
                continue;
            }

            // overlap test of the squirrel and bonus rectangles
            int x = l + sw - bonusX[j];
            if (x < 0 || x > 17 + sw) {
                continue;
            }
            int y = t + sh - bonusY[j];
            if (y < 0 || y > 17 + sh) {
                continue;
            }

            if (squirrelAbility[bonusType[j]] < 0) {
                squirrelAbility[bonusType[j]] = 0;
            }
            squirrelAbility[bonusType[j]] += bonusCount[j];
            refreshStatus = true;

            createExplosion(bonusX[j], bonusY[j], 0xf3e35d, 10);

            bonusX[j] = -1979;
        }
    }

    final void updateBonuses() {
        for (int i = bonusX.length - 1; i >= 0; i--) {
            if (bonusX[i] == -1979) {
                continue;
            }
            if (bonusBounce[i] < 4) {
                bonusBounce[i]++;
            }
            else {
                bonusBounce[i] = -4;
            }
        }
    }

    static final void paintBonuses(Graphics g) {
        for (int i = bonusX.length - 1; i >= 0; i--) {
            if (bonusX[i] == -1979) {
                continue;
            }
            int bounceOfs = Math.abs(bonusBounce[i]) / 2;
            int x = bonusX[i];
            int y = bonusY[i] + bounceOfs;
            if (isVisible(x, y, 17, 16)) {
                x -= scrollX;
                y -= scrollY;

                sprites[43].setFrame(bonusType[i]);
                sprites[43].setPosition(x, y);
                sprites[43].paint(g);
            }
        }
    }

    // -----------------------------------------------------------------------------------------------------------------

    static final void resetParticles() {
        resetIntsArray(partX);
        resetObjectsArray(partImage);
        garbageCollect();
    }

    static final int forceParticleIdx() {
        for (int i = partX.length - 1; i >= 0; i--) {
            if (partX[i] != -1979) {
                if (partSprite[i] == null) { // do not override sprites!
                    partX[i] = -1979;
                    return i;
                }
            }
        }
        return -1; // not found
    }

    static final int createParticle(int x, int y, int velX, int velY, int acceX, int acceY, int size, int col) {
        for (int i = partX.length - 1; i >= 0; i--) {
            if (partX[i] == -1979) {
                partX[i] = x;
                partY[i] = y;
                partVelX[i] = velX;
                partVelY[i] = velY;
                partAccX[i] = acceX;
                partAccY[i] = acceY;
                partSize[i] = size;
                partCol[i] = col;
                partLife[i] = 3 + getRandomUInt(3);
                partImage[i] = null;
                partSprite[i] = null;
                return i;
            }
        }
        return -1; // not found
    }

    static final void updateParticles() {
        for (int i = partX.length - 1; i >= 0; i--) {
            if (partX[i] == -1979) {
                continue;
            }
            if (partLife[i] <= 0) {
                partX[i] = -1979;
                continue;
            }
            partLife[i]--;
            partX[i] += partVelX[i] / 10;
            partY[i] += partVelY[i] / 10;
            partVelX[i] += partAccX[i];
            partVelY[i] += partAccY[i];
        }
    }

    static final void paintParticles(Graphics g) {
        for (int i = partX.length - 1; i >= 0; i--) {
            if (partX[i] == -1979) {
                continue;
            }
            int halfSize = partSize[i] / 2;
            int yt = partY[i] - scrollY;
            if (partSprite[i] != null) {
                partSprite[i].setPosition(partX[i] + halfSize - scrollX, yt + halfSize);
                partSprite[i].setFrame(partFrame[i] / 2);
                if (partFrame[i] < 3) {
                    partFrame[i]++;
                }
                else {
                    partFrame[i] = 0;
                }
                partSprite[i].paint(g);
            }
            else {
                if (partImage[i] != null) {
                    g.drawImage(partImage[i], partX[i] + halfSize - scrollX, yt + halfSize, Graphics.HCENTER | Graphics.VCENTER);
                }
                else {
                    g.setColor(partCol[i]);
                    g.fillRect(partX[i] - halfSize - scrollX, yt - halfSize, partSize[i], partSize[i]);
                }
            }
        }
    }

    static final int activeParticles() {
        return intsInArray(partX);
    }

    /**
     * Create explosion animation
     */
    static final void createExplosion(int x, int y, int col, int amount) {
        for (int i = amount - 1; i >= 0; i--) {
            int vx = getRandomInt(4) * 8;
            int vy = getRandomInt(4) * 8;
            createParticle(x, y, vx, vy, vx <= 0 ? -1 : 1, vy <= 0 ? -1 : 1, 2 + getRandomUInt(2), col);
        }
    }

    /**
     * Create explosion as mine detonation
     */
    static final void createMineExplosion(int x, int y, int col, int amount) {
        for (int i = amount - 1; i >= 0; i--) {
            int vx = getRandomInt(4) * 3;
            int part = createParticle(x, y, vx, -((4 + getRandomInt(3)) * 7), vx == 0 ? -1 : 0, 10, 2 + getRandomUInt(2),
                    col);
            if (part != -1) {
                partLife[part] = 9 + getRandomUInt(3);
            }
        }
    }




    /**
     * Constructor
     */
    public Game() {
        super(false);
        setFullScreenMode(true);

        initFont();

        selectedMenuItem = 1;
        prevSelectedMenuItem = 1;

        selectedOptionsMenuItem = 0;

        defaultSettings();
        loadSettings();

        //menu borders
        sprMenuBorders = createSprite("/smb.png", 2, 1);
        sprMenuBordersWidth = sprMenuBorders.getWidth();
        sprMenuBordersHeight = sprMenuBorders.getHeight();
        sprMenuBordersHeight2 = sprMenuBordersHeight >> 1;

        // Fill in main menu items
        menuItems = new Vector();
        menuItems.addElement(getString(IDS_CONTINUE));
        menuItems.addElement(getString(IDS_NEW_GAME));

        menuItems.addElement(getString(IDS_INSTRUCTIONS));
        menuItems.addElement(getString(IDS_CREDITS));

        menuItems.addElement(getString(IDS_OPTIONS));

        menuItems.addElement(getString(IDS_QUIT));

        menuItemsCount = menuItems.size();


        // Fill in in-game menu items
        ingameMenuItems = new Vector();
        ingameMenuItems.addElement(getString(IDS_CONTINUE));
        ingameMenuItems.addElement(getString(IDS_RESTART));
        ingameMenuItems.addElement(getString(IDS_OPTIONS));
        ingameMenuItems.addElement(getString(IDS_MAIN_MENU));
        ingameMenuItemsCount = ingameMenuItems.size();

        mode = 20;
    }

    /**
     * The method that called when the game get's focus
     */
    protected void showNotify() {
        repaint();
        serviceRepaints();
        Display.getDisplay(X.singleton).callSerially(this);
    }

    /**
     * The method that called when the game loses focus
     */
    protected void hideNotify() {
        if (mode == 5) {
            ingameMenu();
        }
    }

    /**
     * Clear pointers in an array of objects to allow therefore GC erase the
     * memory
     * 
     * @param array
     *            an array of objects
     */
    final void freeArray(Object[] array) {
        if (array == null) {
            return;
        }

        final int size = array.length;
        for (int i = 0; i < size; i++) {
            array[i] = null;
        }
    }

    /**
     * New game
     */
    final void newGame() {
        deleteSavedGame(RS_LOADSAVE);
        deleteSavedGame(RS_TMPSAVE);

        restartGame();
    }

    /**
     * Restart the game
     */
    final void restartGame() {
        stopMusic();

        level = 0;
        playerScore = 0;
        refreshStatus = true;
        prepareGame();
    }

    /**
     * Prepare the game to be played
     */
    final void prepareGame() {
        stopMusic();
        initGame();
        mode = 14;
        repaint();
        serviceRepaints();
        playMusic_LevelStarted();

        if (level < 6) { // show hint for the level
            stringBuffer.setLength(0);
            stringBuffer.append("/");
            stringBuffer.append(level);
            stringBuffer.append(".d");

            prepareHintFromFile(stringBuffer.toString(), 96);
            hintVisible = true;
        }
    }

    /**
     * Pass to the game main menu
     */
    final void mainMenu() {
        mode = 0;

        releaseLevel();
        releaseGameResources();

        gameStarted = canLoadGame(RS_LOADSAVE);

        selectedMenuItem = 0;

        if (selectedMenuItem == 0) {
            if (!gameStarted) {
                selectedMenuItem = 1;
            }
        }

        playMusic_MainMenu();
        mode = 3;
        transitionFadeOut();
        repaint();
        serviceRepaints();
    }

    /**
     * Go to the in-game menu, the game will be paused
     */
    final void ingameMenu() {
        selectedMenuItem = 0;
        mode = 4;
    }

    /**
     * Copies an array of objects into a new array of the given size; the new
     * array is not handed back to the caller
     */
    public final void resizeArray(Object[] array, int newSize) {
        Object[] newArray = new Object[newSize];

        System.arraycopy(array, 0, newArray, 0, array.length);

        array = newArray;
        newArray = null;
    }

    static final int objectsInArray(Object[] array) {
        int count = 0;
        for (int i = 0; i < array.length; i++) {
            if (array[i] != null) {
                count++;
            }
        }
        return count;
    }

    static final Object objectInArray(Object[] array, int index) {
        int j = 0;
        for (int i = 0; i < array.length; i++) {
            if (array[i] != null) {
                if (j == index) {
                    return array[i];
                }
                j++;
            }
        }
        return null;
    }

    static final void resetObjectsArray(Object[] array) {
        for (int i = 0; i < array.length; i++) {
            array[i] = null;
        }
    }

    static final void addObjectToArray(Object[] array, Object object) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == null) {
                array[i] = object;
                break;
            }
        }
    }

    static final boolean arrayContainsObject(Object[] array, Object object) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == object) {
                return true;
            }
        }
        return false;
    }


    // -------------------------------------------------------------------------
    // -1979 marks an empty slot in the int arrays
    static final void resetIntsArray(int[] array) {
        for (int i = 0, s = array.length; i < s; i++) {
            array[i] = -1979;
        }
    }

    static final void addIntToArray(int[] array, int value) {
        for (int i = 0, s = array.length; i < s; i++) {
            if (array[i] == -1979) {
                array[i] = value;
                break;
            }
        }
    }

    static final int intInArray(int[] array, int index) {
        int c = 0;
        for (int i = 0, s = array.length; i < s; i++) {
            if (array[i] != -1979) {
                if (c == index) {
                    return array[i];
                }
                c++;
            }
        }
        return -1979;
    }

    static final int intsInArray(int[] array) {
        int c = 0;
        for (int i : array) {
            if (i != -1979) {
                c++;
            }
        }
        return c;
    }

    static final int countIntInArray(int[] array, int value) {
        int count = 0;
        for (int i : array) {
            if (i == value) {
                count++;
            }
        }
        return count;
    }

    static final boolean arrayContainsInt(int[] array, int value) {
        for (int i : array) {
            if (i == value) {
                return true;
            }
        }
        return false;
    }

    static final void addUniqueIntToArray(int[] array, int value) {
        if (!arrayContainsInt(array, value)) {
            addIntToArray(array, value);
        }
    }

    static final void addUniqueIntsToArray(int[] array, int[] ints) {
        for (int i = 0; i < ints.length; i++) {
            addUniqueIntToArray(array, ints[i]);
        }
    }

    static final void swapIntArrayVals(int[] array, int index1, int index2) {
        int temp = array[index1];
        array[index1] = array[index2];
        array[index2] = temp;
    }

    static final void printIntArray(int[] array) {
        final int c = intsInArray(array);
        for (int i = 0; i < c; i++) {
            System.out.print(intInArray(array, i) + ",");
        }
        System.out.println("");
    }

    static final void removeIntFromArray(int[] array, int value) {
        for (int i = array.length - 1; i >= 0; i--) {
            if (array[i] == value) {
                array[i] = -1979;
                break;
            }
        }
    }

    // -------------------------------------------------------------------------
    static final void createDig(int x, int y, int degree) {
        int vy, vx;
        int ind;
        for (int i = degree - 1; i >= 0; i--) {
            vx = getRandomInt(5);
            vy = getRandomUInt(14);
            ind = createParticle(x, y - vy, vx * (vy / 3),
                    -35, vx <= 0 ? -getRandomUInt(2) : +getRandomUInt(2), 10,
                    2 + getRandomUInt(2), digColors[getRandomUInt(3)]);

            if (ind != -1) {
                partLife[ind] = 9 + getRandomUInt(3);
            }
        }
    }

    final static void createSparkles(int x, int y, int side, int count) {
        int vx,
        vy;
        int ind;
        for (int i = count - 1; i >= 0; i--) {
            vx = getRandomUInt(5) * (side == 0 ? +1 : -1);
            vy = getRandomUInt(14);
            ind = createParticle(x, y - vy, vx * (vy / 3),
                    -21, vx <= 0 ? -getRandomUInt(2) : +getRandomUInt(2),
                    7, 2 + getRandomUInt(2), sparklesColors[getRandomUInt(3)]);
            if (ind != -1) {
                partLife[ind] = 9 + getRandomUInt(3);
            }
        }
    }

    static final void createBlood(int x, int y, int color, int count) {
        int vy, vx;
        int ind;
        for (int i = count - 1; i >= 0; i--) {
            vx = getRandomInt(5);
            vy = getRandomUInt(7);
            ind = createParticle(x, y - vy, vx * (vy / 4),
                    -35, vx <= 0 ? -1 : +1, 10, 2 + getRandomUInt(2), color);
            if (ind != -1) {
                partLife[ind] = 9 + getRandomUInt(3);
            }
        }
    }

    final static void createBloodSplash(int x, int y, int color, int count) {
        int vy, vx;
        int ind;
        for (int i = count - 1; i >= 0; i--) {
            vx = getRandomInt(5);
            vy = getRandomUInt(7);
            ind = createParticle(x, y - vy, vx * (vy / 2),
                    -14, vx <= 0 ? -getRandomUInt(2) : +getRandomUInt(2),
                    5, 2 + getRandomUInt(2), color);

            if (ind != -1) {
                partLife[ind] = 9 + getRandomUInt(3);
            }
        }
    }

    final static void createAcidSplash(int x, int y, int count) {
        int vy, vx;
        int ind;
        for (int i = count - 1; i >= 0; i--) {
            vx = getRandomInt(5);
            vy = getRandomUInt(7);
            ind = createParticle(x + getRandomInt(7), y - 2, vx * (vy / 2),
                    -14, vx <= 0 ? -getRandomUInt(2) : +getRandomUInt(2),
                    5, 2 + getRandomUInt(2), 0x911F38);
            if (ind != -1) {
                partLife[ind] = 6 + getRandomUInt(3);
            }
        }
    }

    final static void createAsh(int x, int y, int count) {
        int vy, vx;
        int ind;
        for (int i = count - 1; i >= 0; i--) {
            vx = getRandomInt(5);
            vy = getRandomUInt(7);
            ind = createParticle(x, y - vy, vx * (vy / 4),
                    -35, vx <= 0 ? -1 : +1, 10,
                    2 + getRandomUInt(2), sparklesColors[getRandomUInt(3)]);

            if (ind != -1) {
                partLife[ind] = 9 + getRandomUInt(3);
            }
        }

    }

    final static void createElectricAsh(int x, int y, int count) {
        int vy, vx;
        int ind;
        for (int i = count - 1; i >= 0; i--) {
            vx = getRandomInt(5);
            vy = getRandomUInt(7);
            ind = createParticle(x, y - vy, vx * (vy / 4),
                    -21, vx <= 0 ? -1 : +1, 10,
                    2 + getRandomUInt(2), 0x000000);

            if (ind != -1) {
                partLife[ind] = 6 + getRandomUInt(3);
            }
        }
    }

    final static void createSpikesBlood(int x, int y, int color, int count) {
        int vy, vx;
        int ind;
        for (int i = count - 1; i >= 0; i--) {
            vx = getRandomInt(5);
            vy = getRandomUInt(7);
            ind = createParticle(x + vx, y - vy, vx * (vy / 4),
                    -21, vx <= 0 ? -1 : +1, 10,
                    2 + getRandomUInt(2), color);

            if (ind != -1) {
                partLife[ind] = 4 + getRandomUInt(3);
            }
        }
    }

    /**
     * Init the level
     */
    final void initLevel() {
        //game init
        resetIntsArray(squirrelPosX);
        resetIntsArray(squirrelAbility);

        resetIntsArray(actionX);

        resetIntsArray(bonusX);

        selectedSquirrel = -1;

        resetParticles();

        backgroundColor = 0x021232;

        loadLevel(level);

        if (levelTime == 0) {
            levelTime = 180000;
        }

        fastTime = false;

        updateCliffCollisions();

        selectorPosX = spawnPosX;
        selectorPosY = spawnPosY;

        scrollX = selectorPosX - 64;
        scrollY = selectorPosY - 80;

        checkLimitScrollValues();

        refreshStatus = true;
    }

    /**
     * Init the game
     */
    final void initGame() {
        initLevel();
        refreshStatus = true;
    }

    /**
     * Checks for game scroll variables.
     */
    final void checkLimitScrollValues() {
        if (scrollX < 0) {
            scrollX = 0;
        }
        if (scrollY < 0) {
            scrollY = 0;
        }
        if (scrollX + 128 > levelWidthPx) {
            scrollX = levelWidthPx - 128;
        }
        if (scrollY + 131 > levelHeightPx) {
            scrollY = levelHeightPx - 131;
        }
    }

    final void checkLimitSelectorValues() {
        if (selectorPosX < 0) {
            selectorPosX = 0;
        }
        if (selectorPosY < 0) {
            selectorPosY = 0;
        }
        if (selectorPosX > levelWidthPx - imgSelectorWidth) {
            selectorPosX = levelWidthPx - imgSelectorWidth;
        }
        if (selectorPosY > levelHeightPx - imgSelectorHeight) {
            selectorPosY = levelHeightPx - imgSelectorHeight;
        }

        if (selectorPosX < scrollX) {
            scrollX = selectorPosX;
        }
        if (selectorPosX + imgSelectorWidth > scrollX + 128) {
            scrollX = selectorPosX + imgSelectorWidth - 128;
        }
        if (selectorPosY < scrollY) {
            scrollY = selectorPosY;
        }
        if (selectorPosY + imgSelectorHeight > scrollY + 131) {
            scrollY = selectorPosY + imgSelectorHeight - 131;
        }
    }

    /**
     * Updates the level 
     */
    final void updateLevel() {
        if (mode != 5) {
            return;
        }

        // level time
        levelTime -= 40;
        if (levelTime < 0) {
            levelTime = 0;
            mode = 16;
            levelDoneDelay = 250;
            playMusic_LevelFailed();
            repaint();
            return;
        }

        if (getActiveSquirrels() == 0 && squirrelsToCreate == 0) { // level completed
            if (activeParticles() == 0) { // wait for particles to end.
                level++;
                mode = 6;
                levelDoneDelay = 250;
                playMusic_LevelCompleted();
                repaint();
                return;
            }
        }
    }

    final void selectorToSelectedSquirrel() {
        // Places the selector 10 px left of and 20 px above the squirrel's position, its bottom
        // centre.
        selectorPosX = squirrelPosXPx[selectedSquirrel] - 10;
        selectorPosY = squirrelPosYPx[selectedSquirrel] - 20;
        checkLimitSelectorValues();
    }

    final void updateSelector() {
        if (mode != 5) {
            return;
        }

        selectorMovingLeft = (keyStates & LEFT_PRESSED) != 0;
        selectorMovingRight = (keyStates & RIGHT_PRESSED) != 0;
        selectorMovingUp = (keyStates & UP_PRESSED) != 0;
        selectorMovingDown = (keyStates & DOWN_PRESSED) != 0;
        selectorActivating = (keyStates & FIRE_PRESSED) != 0;

        if (selectedSquirrel != -1) {

            final int SCROLL_SENSITIVITY_X = 64;
            final int SCROLL_SENSITIVITY_Y = 80;

            final int SCROLLING = 1 + (fastTime ? 1 : 0);

            if (squirrelPosXPx[selectedSquirrel] - SCROLL_SENSITIVITY_X < scrollX) {
                scrollX -= SCROLLING;
                if (squirrelDir[selectedSquirrel] == 0) {
                    if (squirrelPosXPx[selectedSquirrel] - SCROLL_SENSITIVITY_X < scrollX) {
                        scrollX -= 1;
                    }
                }
            }
            if (squirrelPosXPx[selectedSquirrel] + SCROLL_SENSITIVITY_X > scrollX + 128) {
                scrollX += SCROLLING;
                if (squirrelDir[selectedSquirrel] == 1) {
                    if (squirrelPosXPx[selectedSquirrel] + SCROLL_SENSITIVITY_X > scrollX + 128) {
                        scrollX = scrollX + 1;
                    }
                }
            }
            if (squirrelPosYPx[selectedSquirrel] - SCROLL_SENSITIVITY_Y < scrollY) {
                scrollY -= SCROLLING;
            }
            if (squirrelPosYPx[selectedSquirrel] + sprSquirrelHeight[selectedSquirrel] + SCROLL_SENSITIVITY_Y > scrollY + 160) {
                scrollY += SCROLLING;
            }
            checkLimitScrollValues();

            if (key_num0) {
                selectorToSelectedSquirrel();
                invalidateSquirrelSelection();
                invalidateKeys();
                return;
            }

            if (squirrelState[selectedSquirrel] == 0
                    && squirrelPState[selectedSquirrel] == 0) {
                //ladder
                if (key_num1) {
                    if (squirrelAbility[0] <= 0) {
                        return;
                    }
                    squirrelAbility[0]--;
                    squirrelPState[selectedSquirrel] = 1;
                    selectorToSelectedSquirrel();
                    invalidateSquirrelSelection();
                    keyStates = 0;
                }
                //bridge
                if (key_num2) {
                    if (squirrelAbility[1] <= 0) {
                        return;
                    }
                    squirrelAbility[1]--;
                    squirrelPState[selectedSquirrel] = 2;
                    selectorToSelectedSquirrel();
                    invalidateSquirrelSelection();
                    keyStates = 0;
                }
                //blocker
                if (key_num3) {
                    if (squirrelAbility[2] <= 0) {
                        return;
                    }
                    squirrelAbility[2]--;

                    squirrelState[selectedSquirrel] = 8;
                    setSquirrelSpr(selectedSquirrel);
                    selectorToSelectedSquirrel();
                    invalidateSquirrelSelection();
                    keyStates = 0;
                }
                //climb
                if (key_num4) {
                    if (squirrelAbility[3] <= 0) {
                        return;
                    }
                    squirrelAbility[3]--;

                    squirrelPState[selectedSquirrel] = 4;
                    selectorToSelectedSquirrel();
                    invalidateSquirrelSelection();
                    keyStates = 0;
                }
                //dig down, the squirrel is snapped to the middle of a 14 px column
                if (key_num5) {
                    if (squirrelAbility[4] <= 0)
                        return;
                    squirrelAbility[4]--;
                    
                    int posX = squirrelPosXPx[selectedSquirrel];

                    squirrelPosXPx[selectedSquirrel] = (posX / 14) * 14;
                    
                    if(posX < squirrelPosXPx[selectedSquirrel]) {
                        squirrelPosXPx[selectedSquirrel] -= 7;
                    } else {
                        squirrelPosXPx[selectedSquirrel] += 7;
                    }
                    
                    squirrelPosX[selectedSquirrel] = (squirrelPosXPx[selectedSquirrel]) << 3;
                    
                    squirrelPosYPx[selectedSquirrel] += 2;
                    squirrelPosY[selectedSquirrel] = (squirrelPosYPx[selectedSquirrel]) << 3;
                    squirrelState[selectedSquirrel] = 5;
                    setSquirrelSpr(selectedSquirrel);
                    selectorToSelectedSquirrel();
                    invalidateSquirrelSelection();
                    keyStates = 0;
                }
                //tunnel
                if (key_num6) {
                    if (squirrelAbility[5] <= 0) {
                        return;
                    }
                    squirrelAbility[5]--;

                    squirrelPState[selectedSquirrel] = 6;
                    selectorToSelectedSquirrel();
                    invalidateSquirrelSelection();
                    keyStates = 0;
                }
                invalidateKeys();
            }
            return;
        } else {
            checkLimitSelectorValues();
        }

        final int SELECTOR_SPEED = 2;

        if (selectorSpdX != 0) {
            selectorPosX += selectorSpdX;
            if (selectorPosX < 0) {
                selectorPosX = 0;
            }
            if (selectorPosX + imgSelectorWidth > levelWidthPx) {
                selectorPosX = levelWidthPx - imgSelectorWidth;
            }
            if (selectorSpdX < 0) {
                selectorSpdX += 1;
            } else {
                selectorSpdX -= 1;
            }
        }
        if (selectorSpdY != 0) {
            selectorPosY += selectorSpdY;
            if (selectorPosY < 0) {
                selectorPosY = 0;
            }
            if (selectorPosY + imgSelectorHeight > levelHeightPx) {
                selectorPosY = levelHeightPx - imgSelectorHeight;
            }
            if (selectorSpdY < 0) {
                selectorSpdY += 1;
            } else {
                selectorSpdY -= 1;
            }
        }

        if (selectorMovingLeft) {
            if (selectorSpdX > -4) {
                selectorSpdX -= SELECTOR_SPEED;
            }
        }
        if (selectorMovingRight) {
            if (selectorSpdX < 4) {
                selectorSpdX += SELECTOR_SPEED;
            }
        }
        if (selectorMovingUp) {
            if (selectorSpdY > -4) {
                selectorSpdY -= SELECTOR_SPEED;
            }
        }
        if (selectorMovingDown) {
            if (selectorSpdY < 4) {
                selectorSpdY += SELECTOR_SPEED;
            }
        }

        if (selectorActivating) {
            final int squirrelAtCursor = getSquirrelAtCursor();
            if (squirrelAtCursor != -1) { // an existing squirrel was selected 
                invalidateSquirrelSelection();
                squirrelSelected[squirrelAtCursor] = 1;
                refreshStatus = true;
                selectedSquirrel = squirrelAtCursor;
            }
            keyStates = 0;
            invalidateKeys();
        }
    }

    final void processGame() {
        if (hintVisible) {
            return;
        }
        
        if (mode == 4) {
            return;
        }
        
        if(mode == 19) {
            return;
        }
        
        updateSelector();

        updateSquirrels();

        updateBonuses();

        updateActions();

        updateParticles();

        updateLevel();

        if (fastTime) {
            updateSquirrels();
            updateBonuses();
            updateActions();
            updateParticles();
            updateLevel();
        }
    }
}
