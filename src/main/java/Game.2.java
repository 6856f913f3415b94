import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

class Game extends GameCanvas implements Runnable {

    // Splash / loader image
    static Image img;
    // Image displayed on the game ending screen
    static Image imgEnding;

	/*
	 * Working buffer for String creation
	 */
	static final StringBuffer stringBuffer = new StringBuffer();

    // Sprite used for the borders of the onscreen menus and buttons
    static Sprite sprMenuBorders = null;
    /** Width of borders sprite used in main onscreen menus. */
    static int sprMenuBordersWidth;
    /** Height of borders sprite used in main onscreen menus. */
    static int sprMenuBordersHeight;
    /** Height of menu desk border used in main onscreen menus. */
    static int sprMenuBordersHeight2;

    // Below variables keep information about max and current loading data
    /** Amount of resources to load. */
    static int iResLoadMax = 0;
    /** Amount of resources loaded so far. */
    static int iResLoadCur = 0;

    /** Font used for all texts. */
    static Font selectedFont = Game.smallFont;
    /** Height of a text line. */
    int FONT_HEIGHT = Game.selectedFont.getBaselinePosition() + 2;

    /** Current step of the game program flow. */
    static int mode;
    /** Delay before the current step moves on, in milliseconds. */
    static int modeDelay = 3000;

    private static long lastRun = 0L;

    /* keyStates, lastKeyStates, keyDown and actualKeyCode
     * help us to check key state and their previous state
     * for future use.
     */
    static int gameKey = 9999; // Game action of the last key, 9999 when undefined
    static int keyStates = 0; // Actual pressed key states
    static int lastKeyStates = 0; // Key states before the last release
    static boolean keyDown = false; // Is a key pressed or still held
    static int actualKeyCode = 0; // Key code of the last pressed key

    static boolean key_fn1; // Left soft key
    static boolean key_fn2; // Right soft key
    static boolean key_fire;
    static boolean key_left;
    static boolean key_right;
    static boolean key_up;
    static boolean key_down;

    /** Key stroke state */
    static boolean key_num0, key_num1, key_num2, key_num3, key_num4, key_num5;
    /** Key stroke state */
    static boolean key_num6, key_num7, key_num8, key_num9;

    /** Bounce offset of the menu arrows, cycles from -3 to 3. */
    static int menuArrowsBounce = 0;
    /** Offsets of the menu arrows after a selection change. */
    int leftArrowOfs = 0, rightArrowOfs = 0;

    /** Is music used in game. */
    static boolean musicOn;
    /** Music volume used in game in range from 0..100. */
    static byte musicVol;

    /** List of text lines shown by the multipage hint display. */
    static Vector hintLines;
    /** Number of hint text lines displayed on a single page. */
    static int hintLinesOnPage;
    /** Current page number (starting from 0) of the hint display. */
    static int hintPage;
    /** Number of hint pages. */
    static int hintPages;
    /** Is a hint currently displayed on screen. */
    static boolean hintVisible;
    /** Width in pixels used by the hint display. */
    static int hintWidth;

    static boolean resourcesLoaded; // Images are loaded dont try again
    static boolean gameStarted; // Have we started the game
    static boolean fastTime; // Is time fast forwarded
    static int level; // Level = started level
    static boolean refreshStatus;

    /** Menu selected position. */
    static int selectedMenuItem;
    static int prevSelectedMenuItem;
    static int selectedOptionsMenuItem;
    static int menuItemsCount;
    static int ingameMenuItemsCount;

    /** One step of the program flow, rescheduled through callSerially. */
    public void run() {
        Thread.yield();

        // Limit program to run max 25 FPS
        if (System.currentTimeMillis() - lastRun < 40L) {
            Display.getDisplay(X.singleton).callSerially(this);
            return;
        }

        // Dont continue if current Displayable object is not this game canvas anymore
        if (Display.getDisplay(X.singleton).getCurrent() != this) {
            // Nothing is requeued on this path, so the callSerially loop stops while another
            // screen is shown.
            return;
        }

        switch (mode) {
        	case 1: { // Small splash
        		if ( modeDelay > 0 ) {
        			// One 40 ms step per call, so the default 3000 ms is about 75 steps. Fire in
        			// keyPressed_Splash sets modeDelay to 0 to skip the rest.
        			modeDelay -= 40;
                } else {
        			mode = 17;
        			loadMenuResources();
        			// With modeDelay 0 the loader goes to the main menu as soon as
        			// loadInitialResources returns.
        			modeDelay = 0;
			        repaint();
	        	}
	        	Display.getDisplay(X.singleton).callSerially(this);
		    break; }
			case 2: { // Particle splash
                updateParticles();
                if (activeParticles() == 0) {
                	mode = 17;
                }
                repaint();
                Display.getDisplay(X.singleton).callSerially(this);
            break; }
		    case 3: { // Main menu
                // The main menu only keeps the loop running while an arrow animation is active.
                // The offsets start at -3 and count up to 0, which takes three steps. A later key
                // press restarts the loop through keyReleasedHandled.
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
                if (leftArrowOfs != 0) {
                	leftArrowOfs++;
            	}
                if (rightArrowOfs != 0) {
                	rightArrowOfs++;
            	}
                repaint();
                Display.getDisplay(X.singleton).callSerially(this);
            break; }
		    // No break on purpose: after processGame the game screen is repainted and requeued
		    // like the screens below.
		    case 5:
		        // Process game, then repaint like the screens below
                processGame();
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
                // Resources are loaded only once, guarded by resourcesLoaded.
                if (!resourcesLoaded) {
                    playMusic_MainMenu();
                	loadInitialResources();
                }
				if ( modeDelay > 0 ) {
					modeDelay -= 40;
                	Display.getDisplay(X.singleton).callSerially(this);
                } else {
	                mainMenu();
    	            // Returns without updating lastRun, because mainMenu() takes over the flow.
    	            return;
	        	}
	        break; }
	    }

	    lastRun = System.currentTimeMillis();
	}

    /** Decide when game keys states are changing. */
    final static void updateKeys(int keyCode) {
        // Soft keys
        key_fn1 = (keyDown) ? (Math.abs(keyCode) == Math.abs(-6)) : false;
        key_fn2 = (keyDown) ? (Math.abs(keyCode) == Math.abs(-7)) : false;
        key_fire = (keyDown) ?  (keyCode == KEY_NUM5 || gameKey == FIRE) : false;
        key_left =  (keyDown) ? (keyCode == KEY_NUM4 || gameKey == LEFT) : false;
        key_right = (keyDown) ? (keyCode == KEY_NUM6 || gameKey == RIGHT) : false;
        key_up =    (keyDown) ? (keyCode == KEY_NUM2 || gameKey == UP) : false;
        key_down =  (keyDown) ? (keyCode == KEY_NUM8 || gameKey == DOWN) : false;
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
        actualKeyCode = 9999;
        gameKey = 9999;
        // 9999 matches no key code and no game action, so every key flag ends up false even while
        // keyDown is still true.
        updateKeys(9999);
    }
	    
	    /** Marks the key press as handled, so it is not repeated, and repaints. */
	    final void keyReleasedHandled() {
	        invalidateKeys();
	        repaint();
	        Display.getDisplay(X.singleton).callSerially(this);
	    }

	    /** Key handling of the game play and the screens between levels. */
	    void keyPressed_Game(int keyCode) {
	        updateKeys(keyCode);
	        switch (mode) {
	        case 5: {
	            // While a hint is shown the return below keeps movement keys out of keyStates.
	            // Paging stops at the first and last page.
	            if (hintVisible) {
	                // Game logic is suspended while a hint is displayed
	                if (key_down) {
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
	                    releaseHintData();
	                    hintVisible = false;
	                    refreshStatus = true;
	                }
	                return;
	            }
	            // Standard logic is here if hint displaying is turned off
	            if (keyCode == KEY_NUM9) { // down right
	                // Diagonal keys set both directions and clear the two opposite ones, so no
	                // opposing pair stays set.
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
	                keyStates = keyStates + FIRE_PRESSED;
	            }

	            // The star key toggles fast time
                if (keyCode == KEY_STAR) {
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
	                // Levels below 24 start the next level; at 24 the ending screen is shown
	                // instead.
	                if (level < 24) {
		                prepareGame(); // Start the game
	                } else {
	                	// All levels done: delete saved games and display game ending
	                	deleteSavedGame("B");
	            		deleteSavedGame("C");
	            		imgEnding = createImage("/e.png");
	            		// The hint area is the 160 pixel screen height minus the ending image and
	            		// the bottom border.
	            		prepareHintFromFile("/cng.d", (160 - imgEnding.getHeight() - sprMenuBordersHeight));
	            		mode = 15;
	                }
	            repaint();
	            }
	        break; }
	        case 14: {
	            if (key_fire) {
	            	refreshStatus = true;
	            	mode = 5;
	            	// Resuming saves the game to slot "B" before the next game step.
	            	saveGame("B");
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
	            if (key_fn1 || key_fire) {
            		imgEnding = null;
                    // Collect garbage
	            	garbageCollect();
                    mainMenu();
	            	// Keeps the cursor off item 0 when no game has been started.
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
	        // Called after keyDown is set false, so updateKeys clears every key flag.
	        updateKeys(keyCode);
	    }

	    /** Stores the pressed key and passes it to the splash, menu and game handlers. */
	    protected void keyPressed(int keyCode) {
	        keyDown = true;

	        actualKeyCode = keyCode;
	        gameKey = 9999;
	        // Soft keys have no game action
	        if (Math.abs(actualKeyCode) != Math.abs(-6) && Math.abs(actualKeyCode) != Math.abs(-7))
	        {
	            gameKey = getGameAction(actualKeyCode);
	        }

	        // Order matters: each handler checks mode itself, so a handler that changes mode lets
	        // the later handlers act on the same key code in the new mode. invalidateKeys() in
	        // between clears gameKey, so after that only the raw key code can match.
	        keyPressed_Splash(actualKeyCode);
	        keyPressed_Menu(actualKeyCode);
	        keyPressed_Game(actualKeyCode);
	    }

	    /** Key handling of the splash, loader and music setup screens. */
	    void keyPressed_Splash(int keyCode) {
	        switch (mode) {
	        case 1:
	        case 17: {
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
			        saveSettings();
			        mode = 1;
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
			// Any key on this screen is consumed, including keys that change nothing.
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
        // Item 0 is only reachable while gameStarted is true, because the main menu navigation
        // skips it otherwise.
        if (selectedMenuItem == 0) {
	        // Continue the saved game
	        transitionFadeIn();
	        mode = 0;
	        loadGame("B");
        }

        if (selectedMenuItem == 1) {
	        transitionFadeIn();
	        mode = 0;
	        newGame();
        }

        else if (selectedMenuItem == 2) {
            // Start the instructions view
            prepareHintFromFile("/ins.d", (160 - (2 * sprMenuBordersHeight + sprMenuBordersHeight2)));
            mode = 11;

        } else if (selectedMenuItem == 3) {
            // Start the credits
            hintLines = null;
            garbageCollect();
            hintLines = new Vector();
            int iHeightToUse = (160 - (2 * sprMenuBordersHeight + sprMenuBordersHeight2));
            int iLineHeight = (FONT_HEIGHT + 1);
            int iWidthToUse = (128 - hintWidth);
            // Needs room for at least two lines, otherwise this is 0 and the page count below
            // divides by zero.
            hintLinesOnPage = (iHeightToUse / iLineHeight) - 1;

            // game name
            hintLines.addElement("Easter " + "Nightmare");

            hintLines.addElement("(c)" + "2009");
            hintLines.addElement("");

            // producer
            hintLines.addElement("Developed by");
            hintLines.addElement("Bright Pixel Games");
            hintLines.addElement("www.brightpixel.example");
	        // Rounds up, for example 6 lines at 4 per page give 1 + 1 = 2 pages.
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
	              // mode is set to 0 first, so keyPressed_Menu does not requeue a repaint after
	              // exit.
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
			prepareGame();
		}
		if (selectedMenuItem == 2) {
			mode = 19;
		}
		if (selectedMenuItem == 3) {
			// Exit to main menu
	        transitionFadeIn();
	        saveGame("B");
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
                // Without a started game the lowest item is 1, so left wraps from 1 to the last
                // item.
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
                    // Right wraps back to the lowest selectable item, 1 when no game has been
                    // started.
                    selectedMenuItem = ((gameStarted) ? 0 : 1);
                }
	            keyReleasedHandled();
            } else if (key_fire) {
                // Enter menu item available in main menu
	            enterMenuItem();
                // Items that set mode 0 (new game, continue, exit) hand the flow over, so no
                // repaint is scheduled here.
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
        			int firstItem = 0;

        			int idMusic = -1;
        			int idMusicVolume = -1;
        			int idSoundFx = -1;
        			int idSoundVolume = -1;
        			int idBack = -1;
        			int idSave = -1;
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
                        musicOn = !musicOn;
                        if (!musicOn) {
                            stopMusic();
                        } else if (mode == 8) {
                            playMusic_MainMenu();
                        }
                    }
					if (selectedOptionsMenuItem == musicVolIndex) {
                        // Steps of 5 keep the volume in 0..100 as long as it starts at a multiple
                        // of 5.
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
                    // Left soft key discards edits by reloading the stored settings. Music is
                    // stopped first and not restarted here.
                    loadSettings();
                    if (mode == 8) {
                        // 4 is the options entry in enterMenuItem, so the cursor returns to it.
                        selectedMenuItem = 4;
                        mainMenu();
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
                        selectedMenuItem = 4;
                        mainMenu();
                    }
                    if (mode == 19) {
                        ingameMenu();
                    }
	            }
        break; }
        case 11: { // Instructions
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
                selectedMenuItem = 2;
                mainMenu();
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
	                selectedMenuItem = 3;
                    mainMenu();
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
	    // The state before this release is kept in lastKeyStates.
	    lastKeyStates = keyStates; // Put here the previous state
	    // Soft keys have no game action, so gameKey stays 9999 for them.
	    if (Math.abs(keyCode) != Math.abs(-6) && Math.abs(keyCode) != Math.abs(-7)) {
	        gameKey = getGameAction(keyCode);
	    }
	    if (keyCode == KEY_NUM9) { // down right
	        // A diagonal release clears both of its directions, matching the press in
	        // keyPressed_Game.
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
	        // Every branch sets keyDown false, so any release clears all key flags through
	        // keyReleased_Game.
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

            // The loader desk sits at the bottom, leaving the border height and border width above
            // the screen edge.
            int yReset = 160 - sprMenuBordersHeight - sprMenuBordersWidth;
            paintMenuDesk(g, yReset);

            // Loading percentage is printed only if there is something to load
            if (iResLoadMax != 0) {
		        stringBuffer.setLength(0);
		        // Percentage in 8.8 fixed point: (cur << 16) / (max << 8) is the loaded fraction
		        // times 256, and multiplying by 100 << 8 then shifting right by 16 leaves whole
		        // percent. For cur 3 and max 4: 196608 / 1024 = 192, and 192 * 25600 >> 16 = 75.
		        // For 1 of 3 the result is 33, always rounded down. The shift stays within int
		        // only while iResLoadCur is below 32768.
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
            drawCenterString(getString("29"), (160-FONT_HEIGHT) / 2, g, this);
			paintLeftButton(g, getHashedString("30"));
			paintRightButton(g, getHashedString("31"));
        break; }
        }
    }

    /** Method displays the menu screens. */
    void paint_Menu(Graphics g) {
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
        final int rektHeight = FONT_HEIGHT + 2;
        final int rektWidth = 27 * 2;
        // Starting at -2 pushes the left outline just off screen.
        final int rektX = -2;
        final int rektY = 160 - sprMenuBordersHeight;
        int buttonX = rektWidth;
        g.setClip(0, 0, 128, 160);

        // Border (white, then red)
        g.setColor(0xffffff);
        g.fillRect(rektX, rektY, rektWidth, sprMenuBordersHeight);
        g.setColor(0xD4003B);
        g.fillRect(rektX, rektY + 2, rektWidth, sprMenuBordersHeight - 5);
        g.setColor(0xD4003B);
        g.drawRect(rektX, rektY + 2, rektWidth, sprMenuBordersHeight - 5);

        // Display the border sprite
        sprMenuBorders.setFrame(1);
        // Frame 1 is drawn at the inner (right) edge of the left button.
        sprMenuBorders.setPosition(buttonX - 2, rektY);
        sprMenuBorders.paint(g);

        // Text
        int textX = (rektWidth - selectedFont.stringWidth(str)) / 2;
        int textY = rektY + (sprMenuBordersHeight - FONT_HEIGHT) / 2;
        g.setColor(0xffffff);
        drawString(str, textX, textY, g);
    }

    /** Method displays right onscreen button with border and outline. */
    void paintRightButton(Graphics g, String str) {
        final int rektHeight = FONT_HEIGHT+2;
        final int rektWidth = 27*2;
        final int rektX = 128 - rektWidth;
        final int rektY = 160 - sprMenuBordersHeight;

        g.setClip(0, 0, 128, 160);

        // Border (white, then red)
        g.setColor(0xffffff);
        g.fillRect(rektX, rektY, rektWidth, sprMenuBordersHeight);
        g.setColor(0xD4003B);
        g.fillRect(rektX, rektY + 2, rektWidth, sprMenuBordersHeight - 5);
        g.setColor(0xD4003B);
        g.drawRect(rektX, rektY + 2, rektWidth, sprMenuBordersHeight - 5);

        // Display the border sprite
        sprMenuBorders.setFrame(0);
        // Frame 0 is drawn just left of the right button, overlapping it by 2 pixels.
        sprMenuBorders.setPosition(rektX - sprMenuBordersWidth + 2, rektY);
        sprMenuBorders.paint(g);

        // Text
        int textX = 128 - (rektWidth + selectedFont.stringWidth(str)) / 2;
        int textY = rektY + (sprMenuBordersHeight - FONT_HEIGHT) / 2;
        g.setColor(0xffffff);
        drawString(str, textX, textY, g);
    }

    /** Moves the menu arrows bounce offset one step, wrapping from 3 to -3. */
    final static void updateMenuArrowsBounce() {
        // Cycles through seven values, -3 to 3, then jumps back to -3.
        if (menuArrowsBounce >= 3) {
            menuArrowsBounce = -3;
        } else {
            menuArrowsBounce++;
        }
	}
	
	/** Method displays back button. */
	void paintBackButton(Graphics g) {
		paintLeftButton(g, getString("18"));
	}
}
