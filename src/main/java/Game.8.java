import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

class Game extends GameCanvas implements Runnable {




    /**
     * Constructor
     */
    public Game() {
        // Passing false keeps key events delivered to the key callbacks as well as to
        // getKeyStates.
        super(false);
        setFullScreenMode(true);

        initFont();

        selectedMenuItem = 1;
        prevSelectedMenuItem = 1;

        selectedOptionsMenuItem = 0;

        // Defaults are applied first so that the values loaded afterwards take precedence.
        defaultSettings();
        loadSettings();

        //menu borders
        sprMenuBorders = createSprite("/smb.png", 2, 1);
        sprMenuBordersWidth = sprMenuBorders.getWidth();
        sprMenuBordersHeight = sprMenuBorders.getHeight();
        // Half of the border sprite height, e.g. 10 px gives 5.
        sprMenuBordersHeight2 = sprMenuBordersHeight >> 1;

        // Fill in main menu items
        menuItems = new Vector();
        menuItems.addElement(getString("3"));
        menuItems.addElement(getString("2"));

        menuItems.addElement(getString("5"));
        menuItems.addElement(getString("6"));

        menuItems.addElement(getString("4"));

        menuItems.addElement(getString("8"));

        menuItemsCount = menuItems.size();


        // Fill in in-game menu items
        ingameMenuItems = new Vector();
        ingameMenuItems.addElement(getString("3"));
        ingameMenuItems.addElement(getString("10"));
        ingameMenuItems.addElement(getString("4"));
        ingameMenuItems.addElement(getString("11"));
        ingameMenuItemsCount = ingameMenuItems.size();

        mode = 1;
        mode = 20;
    }

    /**
     * The method that called when the game get's focus
     */
    protected void showNotify() {
        // The frame is painted right away, before callSerially queues run() on the event thread.
        repaint();
        serviceRepaints();
        Display.getDisplay(X.singleton).callSerially(this);
    }

    /**
     * The method that called when the game loses focus
     */
    protected void hideNotify() {
        // Losing focus while in mode 5 opens the in-game menu, in which processGame updates
        // nothing.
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
        // A null array is ignored. The array keeps its length with every slot cleared.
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
        // mainMenu checks the same "B" key to decide whether a game can be continued.
        deleteSavedGame("B");
        deleteSavedGame("C");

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
        // The mode 14 frame is forced onto the screen before music and hint loading start.
        mode = 14;
        repaint();
        serviceRepaints();
        playMusic_LevelStarted();

        // Only levels 0 to 5 have a hint. The file name is built from the level, e.g. level 3
        // gives "/3.d".
        if (level < 6) { // show hint for the level
            stringBuffer.setLength(0);
            stringBuffer.append("/");
            stringBuffer.append(level);
            stringBuffer.append(".d");

            final int W = 96;
            int H = 80;

            prepareHintFromFile(stringBuffer.toString(), W);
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

        gameStarted = canLoadGame("B");

        // Item 0 is only offered when saved game "B" can be loaded. Otherwise the selection starts
        // on item 1.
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

    /**
     * The index counts only non-null slots: for [a, null, b], index 1 gives b. Returns null when
     * there are fewer objects.
     */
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

    /**
     * Fills the first null slot. A full array drops the object, and duplicates are not checked.
     */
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
            // Compares identity, not equals().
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

    /**
     * Fills the first empty slot. When the array is full, the value is dropped without notice.
     */
    static final void addIntToArray(int[] array, int value) {
        for (int i = 0, s = array.length; i < s; i++) {
            if (array[i] == -1979) {
                array[i] = value;
                break;
            }
        }
    }

    /**
     * The index skips empty slots. Returns -1979 when the index is past the last stored value.
     */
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

    /**
     * An array holding any empty slot already "contains" -1979, so that value is never added.
     */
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

    /**
     * Indices are not checked. Out-of-range indices throw ArrayIndexOutOfBoundsException.
     */
    static final void swapIntArrayVals(int[] array, int index1, int index2) {
        int temp = array[index1];
        array[index1] = array[index2];
        array[index2] = temp;
    }

    /**
     * Prints the stored values in slot order, each followed by a comma.
     */
    static final void printIntArray(int[] array) {
        final int c = intsInArray(array);
        for (int i = 0; i < c; i++) {
            System.out.print(intInArray(array, i) + ",");
        }
        System.out.println("");
    }

    /**
     * Scans from the end, so only the last occurrence is cleared. The gap left behind is not
     * compacted.
     */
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
            // Integer division: the horizontal term is 0 while vy is below 3, and for vx 4 with vy
            // 10 it is 12.
            ind = createParticle(x, y - vy, vx * (vy / 3),
                    -35, vx <= 0 ? -getRandomUInt(2) : +getRandomUInt(2), 10,
                    2 + getRandomUInt(2), digColors[getRandomUInt(3)]);

            // -1 means no particle was created, so there is no life to set.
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
            // Side 0 sends sparkles in the positive x direction. Any other side mirrors them.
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
            // Acid particles get random horizontal jitter but always start 2 px above y.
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

        // A level that leaves levelTime at 0 gets the default. At 40 per update, 180000 lasts 4500
        // updates.
        if (levelTime == 0) {
            levelTime = 180000;
        }

        fastTime = false;

        updateClifCollisions();

        selectorPosX = spawnPosX;
        selectorPosY = spawnPosY;

        // Centres the view on the selector (half of 128 and half of 160), then clamps it to the
        // level.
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
        // The upper clamps run after the lower ones. When the level is smaller than the 128x131
        // view, the result is negative: a 100 px wide level gives scrollX -28.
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

        // After clamping the selector inside the level, the scroll is dragged so the whole
        // selector stays within the 128x131 view. The scroll limits are not rechecked here.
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
        // Runs only in mode 5. Other modes leave the timer and the completion check untouched.
        if (mode != 5) {
            return;
        }

        // level time
        levelTime -= 40;
        // Fails only once the time goes below zero. A value of exactly 0 survives one more update.
        if (levelTime < 0) {
            levelTime = 0;
            mode = 16;
            levelDoneDelay = 250;
            playMusic_LevelFailed();
            repaint();
            return;
        }

        // Completion needs no active squirrels, none left to spawn, and no live particles. Level
        // is advanced before switching to mode 6.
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
        // Places the selector 10 px left of and 20 px above the squirrel's top left corner.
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

            final int SCROLL_SENSIVITY_X = 64;
            final int SCROLL_SENSIVITY_Y = 80;

            final int SCROLLING = 1 + (fastTime ? 1 : 0);

            // The camera keeps the selected squirrel at least 64 px from the sides and 80 px from
            // the top and bottom. Scrolling takes 1 px, or 2 in fast time, plus 1 more when
            // squirrelDir points toward that edge (0 at the left, 1 at the right).
            if (squirrelPosXPx[selectedSquirrel] - SCROLL_SENSIVITY_X < scrollX) {
                scrollX -= SCROLLING;
                if (squirrelDir[selectedSquirrel] == 0) {
                    if (squirrelPosXPx[selectedSquirrel] - SCROLL_SENSIVITY_X < scrollX) {
                        scrollX -= 1;
                    }
                }
            }
            if (squirrelPosXPx[selectedSquirrel] + SCROLL_SENSIVITY_X > scrollX + 128) {
                scrollX += SCROLLING;
                if (squirrelDir[selectedSquirrel] == 1) {
                    if (squirrelPosXPx[selectedSquirrel] + SCROLL_SENSIVITY_X > scrollX + 128) {
                        scrollX = scrollX + 1;
                    }
                }
            }
            if (squirrelPosYPx[selectedSquirrel] - SCROLL_SENSIVITY_Y < scrollY) {
                scrollY -= SCROLLING;
            }
            if (squirrelPosYPx[selectedSquirrel] + sprSquirrelHeight[selectedSquirrel] + SCROLL_SENSIVITY_Y > scrollY + 160) {
                scrollY += SCROLLING;
            }
            checkLimitScrollValues();

            // Key 0 drops the current selection and puts the selector back on that squirrel.
            if (key_num0) {
                selectorToSelectedSquirrel();
                invalidateSquirrelSelection();
                invalidateKeys();
                return;
            }

            // Abilities can only be given to a squirrel whose squirrelState and squirrelPState are
            // both 0. squirrelAbility[i] is the remaining stock for key i+1, and an empty stock
            // returns at once.
            if (squirrelState[selectedSquirrel] == 0
                    && squirrelPState[selectedSquirrel] == 0) {
                //block
                if (key_num1) {
                    if (squirrelAbility[0] <= 0) {
                        return;
                    }
                    squirrelAbility[0]--;
                    int lx = squirrelPosXPx[selectedSquirrel] - sprSquirrelWidth2[selectedSquirrel];
                    squirrelPState[selectedSquirrel] = 1;
                    selectorToSelectedSquirrel();
                    invalidateSquirrelSelection();
                    keyStates = 0;
                }
                //float
                if (key_num2) {
                    if (squirrelAbility[1] <= 0) {
                        return;
                    }
                    int lx;

                    squirrelAbility[1]--;
                    lx = squirrelPosXPx[selectedSquirrel] - sprSquirrelWidth2[selectedSquirrel];
                    squirrelPState[selectedSquirrel] = 2;
                    selectorToSelectedSquirrel();
                    invalidateSquirrelSelection();
                    keyStates = 0;
                }
                //dig
                if (key_num3) {
                    if (squirrelAbility[2] <= 0) {
                        return;
                    }
                    squirrelAbility[2]--;
                    int lx = squirrelPosXPx[selectedSquirrel] - sprSquirrelWidth2[selectedSquirrel];

                    squirrelState[selectedSquirrel] = 8;
                    setSquirrelSpr(selectedSquirrel);
                    selectorToSelectedSquirrel();
                    invalidateSquirrelSelection();
                    keyStates = 0;
                }
                //clif
                if (key_num4) {
                    if (squirrelAbility[3] <= 0) {
                        return;
                    }
                    squirrelAbility[3]--;
                    int lx = squirrelPosXPx[selectedSquirrel] - sprSquirrelWidth2[selectedSquirrel];

                    squirrelPState[selectedSquirrel] = 4;
                    selectorToSelectedSquirrel();
                    invalidateSquirrelSelection();
                    keyStates = 0;
                }
                //bash, the squirrel is snapped to the middle of a 14 px column
                if (key_num5) {
                    if (squirrelAbility[4] <= 0)
                        return;
                    squirrelAbility[4]--;
                    
                    int posX = squirrelPosXPx[selectedSquirrel];

                    int rem = posX % 14;
                    
                    // Snaps to the middle of the 14 px column holding posX. Integer division
                    // truncates toward zero, so for posX 30 the floor is 28 and the result is 35.
                    // For posX -5 the "floor" is 0, which is above posX, so 7 is subtracted
                    // instead, giving -7.
                    squirrelPosXPx[selectedSquirrel] = (posX / 14) * 14;
                    
                    if(posX < squirrelPosXPx[selectedSquirrel]) {
                        squirrelPosXPx[selectedSquirrel] -= 7;
                    } else {
                        squirrelPosXPx[selectedSquirrel] += 7;
                    }
                    
                    // The squirrelPosX/Y arrays hold the pixel position shifted left by 3, an
                    // eighth-pixel fixed point (35 px becomes 280). Both copies must be updated
                    // together.
                    squirrelPosX[selectedSquirrel] = (squirrelPosXPx[selectedSquirrel]) << 3;
                    
                    squirrelPosYPx[selectedSquirrel] += 2;
                    squirrelPosY[selectedSquirrel] = (squirrelPosYPx[selectedSquirrel]) << 3;
                    squirrelState[selectedSquirrel] = 5;
                    setSquirrelSpr(selectedSquirrel);
                    selectorToSelectedSquirrel();
                    invalidateSquirrelSelection();
                    keyStates = 0;
                }
                //bomb
                if (key_num6) {
                    if (squirrelAbility[5] <= 0) {
                        return;
                    }
                    squirrelAbility[5]--;
                    int lx = squirrelPosXPx[selectedSquirrel] - sprSquirrelWidth2[selectedSquirrel];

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

        // Speed decays by 1 toward zero each update, so the selector keeps gliding briefly after
        // the key is released.
        if (selectorSpdX != 0) {
            selectorPosX += selectorSpdX;
            if (selectorPosX < 0) {
                selectorPosX = 0;
            }
            if (selectorPosX + imgSelectorWidth > levelWidthPx) {
                selectorPosX = levelWidthPx - imgSelectorWidth;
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

        // The cap is checked before the step is added, so the speed can overshoot to 5. With the
        // decay of 1 per update, a held key settles into alternating moves of 4 and 5 px.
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
            // Clears the previous selection first, so only one squirrel is marked as selected.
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
        // While a hint is shown, or in mode 4 or 19, nothing is updated.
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

        // Fast time runs a second pass of everything except the selector. The world moves twice
        // per frame, and levelTime drops by 80 instead of 40.
        if (fastTime) {
            updateSquirrels();
            updateBonuses();
            updateActions();
            updateParticles();
            updateLevel();
        }
    }

    /**
     * Shared buffer. Callers reset it with setLength(0) before building a string.
     */
    final static StringBuffer stringBuffer = new StringBuffer();
    
    //menu borders
    static Sprite sprMenuBorders = null;
    static int sprMenuBordersWidth;
    static int sprMenuBordersHeight;
    static int sprMenuBordersHeight2;
    
    //Selector
    static int imgSelectorWidth;

    static int imgSelectorHeight;

    static int mode;

    static int keyStates = 0;

    static boolean key_num0;
    static boolean key_num1;
    static boolean key_num2;
    static boolean key_num3;
    static boolean key_num4;
    static boolean key_num5;
    static boolean key_num6;

    static boolean hintVisible;

    static int[] actionX;
    static int[] squirrelPosX; //top left
    static int[] squirrelPosY; // top left
    static int[] squirrelPosXPx; //top left
    static int[] squirrelPosYPx; // top left
    static byte[] squirrelDir;
    static byte[] squirrelState;
    static byte[] squirrelPState;
    static byte[] squirrelSelected;
    static byte[] sprSquirrelWidth2; // sprite's width/2
    static byte[] sprSquirrelHeight;
    /**
     * -1 means no squirrel is selected.
     */
    static int selectedSquirrel;
    static int spawnPosX; // in pixels
    static int spawnPosY; // in pixels
    static int squirrelsToCreate;
    static int[] squirrelAbility;
    static int[] bonusX;
    static int[] partLife;

    static final int[] digColors;
    static final int[] sparklesColors;

    //game
    static boolean gameStarted;

    //Selector
    static boolean selectorMovingLeft;
    static boolean selectorMovingRight;
    static boolean selectorMovingUp;
    static boolean selectorMovingDown;
    static boolean selectorActivating;

    static int selectorPosX;
    static int selectorPosY;
    static int selectorSpdX;
    static int selectorSpdY;

    //
    static boolean fastTime;

    static int playerScore;
    static int level;

    static int levelTime;
    static int levelWidthPx;
    static int levelHeightPx;

    static boolean refreshStatus;

    //Scrolling
    static int scrollX;
    static int scrollY;

    static int backgroundColor; //level background color

    //menu
    static int selectedMenuItem;
    static int prevSelectedMenuItem;
    static int selectedOptionsMenuItem;
    
    private Vector menuItems = null;
    private Vector ingameMenuItems = null;

    
    static int menuItemsCount;
    static int ingameMenuItemsCount;
    
    /**
     * Set to 250 when a level ends as completed or failed.
     */
    int levelDoneDelay;

}
