import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

class Game extends GameCanvas implements Runnable {

	// StringBuffer
	final static StringBuffer stringBuffer = new StringBuffer();

	// Sprites
	static Sprite sprites[] = null;
	static int sprMenuBordersHeight;

	// Tiles
	static Image imgTilesForeground;

	static int imgTilesForegroundTileW;
	static int imgTilesForegroundTileH;

	// Font
	static Font selectedFont = smallFont;
	int FONT_HEIGHT = selectedFont.getBaselinePosition() + 2;

	// Game
	static int mode;

	static int collisionsWidth;
	static int collisionsHeight;
	static byte collisions[][];
	static int modifiedCollisions[]; // indices of modified cells

	// Layers
	LayerManager layerManager;
	TiledLayer layerFore;

	// Hint
	static Vector hintLines;
	static int hintLinesOnPage;
	static int hintPage;
	static int hintPages;

	static int hintWidth;
	static int hintHeight;

	static int hintLeft;
	static int hintTop;
	static int hintBottom;

	/**
	 * Marks empty cells beside a ledge that have no ground below them
	 */
	final void updateClifCollisions() {
		// Collisions are indexed [x][y]. For a cell holding 1 or 2 with an empty cell above, each
		// side column is checked. If the side cell in row y is empty and none of the three cells
		// below it holds 1, 2 or 4, the empty side cell one row up becomes 3.
		for (int x = 0; x < collisionsWidth; x++) {
			// y starts at 1 because row y - 1 is read.
			for (int y = 1; y < collisionsHeight - 2; y++) {
				if (collisions[x][y - 1] == 0) {
					if (collisions[x][y] == 1
							|| collisions[x][y] == 2) {
						if (x > 0 && collisions[x - 1][y] == 0) {
							boolean solidAround = false;
							// The check stops at the first support found. Value 4 counts as
							// support here but never starts a ledge.
							for (int i = 1; i <= 3 && solidAround == false; i++) {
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
							for (int i = 1; i <= 3 && solidAround == false; i++) {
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
			// loadCollisions reads this layout back: an int count, then for each cell an int flat
			// index and a byte value.
			int modifiedCollisionsCount = intsInArray(modifiedCollisions);
			f.writeInt(modifiedCollisionsCount);

			int index;
			int a;
			int b;
			for (int i = 0; i < modifiedCollisionsCount; i++) {
				index = intInArray(modifiedCollisions, i);
				f.writeInt(index);
				// The flat index is row-major, index = y * collisionsWidth + x. With width 100,
				// index 250 is x 50, y 2.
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
		// Any read error ends the load silently and keeps the cells already restored.
		try {
			int modifiedCollisionsCount = f.readInt();

			int index;
			int a;
			int b;
			for (int i = 0; i < modifiedCollisionsCount; i++) {
				index = f.readInt();
				b = index / collisionsWidth;
				a = index % collisionsWidth;
				modifyCollision(a, b, f.readByte());
				// A cell restored to 0 also gets resetTile, so the tile layer follows the
				// collision data.
				if (collisions[a][b] == 0) {
					resetTile(a, b);
				}
			}
		} catch (Exception e) {
		}
	}

	// Squirrels
	static int squirrelPosX[]; // fixed-point position (pixels << 3)
	/**
	 * squirrelPosX holds pixels << 3 and must be rewritten whenever squirrelPosXPx changes. 12 px
	 * is 96.
	 */
	static int squirrelPosXPx[];
	static int squirrelPosYPx[];
	static int squirrelAnimOffs[];
	static byte squirrelDir[];
	static int squirrelObject[]; // object
	static byte squirrelState[];

	static byte sprSquirrelWidth[];
	static byte sprSquirrelWidth2[];
	static byte sprSquirrelHeight[];

	static int spawnPosX;
	static int spawnPosY;

	static int squirrelsToCreate; // total squirrels
	static int squirrelsToSave; // needed to save

	static int squirrelAbility[];

	static int partLife[];
	static Sprite partSprite[];

	static int levelTime;
	static int levelWidth;
	static int levelHeight;

	final void releaseLevel() {
		layerFore = null;
		layerManager = null;
		garbageCollect();
	}

	final void updateLoadingProgress() {
	}

	/**
	 * loadLevel method for binary level files
	 */
	final void loadLevel(int id) {
		// Any read error ends loading silently. layerFore is appended only when every layer was
		// read.
		try {
			releaseLevel();
			layerManager = new LayerManager();
			InputStream in = getClass().getResourceAsStream(
					"/" + id + ".b");
			DataInputStream dataIn = new DataInputStream(in);
			// The header is three unsigned 16-bit chars: layer count, then width and height in
			// tiles.
			char layersCount = dataIn.readChar();
			levelWidth = dataIn.readChar();
			levelHeight = dataIn.readChar();

			initCollisions(levelWidth * 14, levelHeight * 14);

			int a;
			int b;

			int layerType = -1;
			int layerId = -1;
			int tiles = -1;
			int data = -1;
			int squirrels = -1;

			// Layers are dispatched by their position, not by layerType. Layers at index 3 and
			// above have only their type char read.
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
					// Tile cells are stored column by column, all rows of column 0 first.
					for (b = 0; b < levelWidth; b++) {
						for (a = 0; a < levelHeight; a++) {
							tiles=dataIn.readChar();
							layerFore.setCell(b, a, tiles);
						}
					}
					break;
				case 1:
					tiles = levelHeight;
					data = levelWidth;
					// Collision bytes are stored row by row, levelWidth per row, unlike the tile
					// layer.
					for (b = 0; b < tiles; b++) {
						for (a = 0; a < data; a++) {
							if ((b * a) % 20 == 0) {
								updateLoadingProgress();
							}
							setCollision(a, b, dataIn.readByte());
						}
					}
					break;
				case 2:
					// Four short-prefixed lists follow: level settings, bonuses, abilities,
					// actions. If there are several settings records, only the last one keeps
					// effect.
					squirrels = dataIn.readShort();
					for (a = 0; a < squirrels; a++) {
						squirrelsToCreate = (byte) dataIn.readChar();
						squirrelsToSave = (byte) dataIn.readChar();
						// The file gives seconds and levelTime holds milliseconds, so 90 becomes
						// 90000.
						levelTime = dataIn.readChar() * 1000;
						spawnPosX = dataIn.readInt();
						spawnPosY = dataIn.readInt();
					}
					squirrels = dataIn.readShort();
					for (a = 0; a < squirrels; a++) {
						int bonusType = dataIn.readChar();
						int bonusAmount = dataIn.readChar();
						// Java evaluates arguments left to right, so x is read before y.
						createBonus(dataIn.readInt(), dataIn.readInt(),
								bonusType, bonusAmount);
					}
					squirrels = dataIn.readShort();
					for (a = 0; a < squirrels; a++) {
						int abilityId = dataIn.readChar();
						squirrelAbility[abilityId] = (byte) dataIn.readChar();
					}
					squirrels = dataIn.readShort();
					for (a = 0; a < squirrels; a++) {
						int actionSpr = dataIn.readChar();
						int actionId = createAction(dataIn.readInt(), dataIn
								.readInt(), (char) actionSpr, (byte) 1);
						// Actions placed by the level start active.
						actionState[actionId] = 1;
					}
					break;
				}
			}
			layerManager.append(layerFore);
		} catch (Exception e) {
		}
	}

	/**
	 * Prepare hint from stringBuffer and selectedFont
	 */
	final void prepareHint(int height) {
		// This reads stringBuffer, and paintHintLines overwrites it, so the text must be split
		// here before any painting.
		hintLines = null;
		garbageCollect();

		int lineHeight = FONT_HEIGHT + 1;
		int hintPadding = 128 - hintWidth;
		// One line per page is held back. With FONT_HEIGHT 12 the line is 13 px; a height of 100
		// gives 7 - 1 = 6 lines. A height below two lines gives 0, and the page count below then
		// divides by zero.
		hintLinesOnPage = (height / lineHeight) - 1;
		// The wrap width works out to hintWidth - 6, so hintWidth 120 wraps at 114 px.
		hintLines = separateText(stringBuffer.toString(), 122
				- hintPadding);
		// This is ceiling division: 13 lines at 6 per page make 3 pages.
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
		// Order matters: prepareHint splits whatever stringBuffer holds.
		loadTextResource(fileName);
		prepareHint(height);
	}

	/**
	 * Paint frame
	 */
	void paintFrame(Graphics g, int hintTop, int hintHeight) {
		// Draws a white band with a coloured band inside it, starting 2 px lower and ending 3 px
		// sooner. Spanning x -2 to 128 keeps the side edges outside a 128 px wide screen.
		g.setColor(16777215);
		g.fillRect(-2, hintTop, 128 + 2, hintHeight);
		g.setColor(13893691);
		g.fillRect(-2, hintTop + 2, 128 + 2, hintHeight - 5);
		g.setColor(13893691);
		g.drawRect(-2, hintTop + 2, 128 + 2, hintHeight - 5);
	}

	/**
	 * Paint hint box
	 */
	void paintHintFrame(Graphics g, int hintHeight) {
		Game.hintHeight = hintHeight;
		// Centres the box on a 160 px tall screen; a height of 80 gives top 40.
		hintTop = (160 - Game.hintHeight) / 2;

		g.setClip(0, 0, 128, 160);
		int hintSpace = FONT_HEIGHT / 2;

		// The frame is drawn half a font height above hintTop, and hintBottom is its lower edge.
		hintBottom = (hintTop - hintSpace) + Game.hintHeight;
		paintFrame(g, hintTop - hintSpace, Game.hintHeight);
	}

	void paintHintLines(Graphics g, int drawYoffset) {
		int firstLine = hintPage * hintLinesOnPage;
		int allLines = hintLines.size();
		int lineHeight = FONT_HEIGHT + 1;
		int linesToCheck = allLines - firstLine;
		g.setClip(0, 0, 128, 160);
		g.setColor(16777215);
		for (int a = firstLine; a < allLines && a < firstLine
				+ hintLinesOnPage; a++) {
			stringBuffer.setLength(0);
			stringBuffer.append(((String) hintLines.elementAt(a)));
			// Width is measured before a "#d" prefix is removed, so icon lines centre on a width
			// that includes those two characters.
			int lw = selectedFont.stringWidth(stringBuffer.toString());
			int iShift = 0;
			int dShift = 0;
			// An empty line draws nothing but still takes its slot on the page.
			if (stringBuffer.length() != 0) {
				// "#<digit>" prefix draws an icon frame before the line
				if (stringBuffer.charAt(0) == '#') {
					char c = stringBuffer.charAt(1);
					stringBuffer.delete(0, 2);

					g.setColor(5312293);
					g.fillRect(0, hintTop + drawYoffset
							+ ((a - firstLine) * lineHeight) - 1, 128,
							lineHeight);

					g.setColor(16777215);
					// The digit after '#' is the sprite frame: "#3" shows frame 3.
					sprites[43].setFrame(c - '0');
					// Lifts the 16 px icon so its bottom meets the bottom of the text line.
					sprites[43].setPosition(hintLeft
							+ ((hintWidth - lw) / 2), hintTop
							+ drawYoffset + ((a - firstLine) * lineHeight)
							- (16 - lineHeight));

					sprites[43].paint(g);
					// The text starts after the 16 px icon plus a 1 px gap.
					iShift += 16 + 1;
				}
				drawString(stringBuffer.toString(), hintLeft
						+ ((hintWidth - lw) / 2) + iShift, hintTop + drawYoffset
						+ ((a - firstLine) * lineHeight), g);
				drawYoffset += dShift;
			}
		}
	}

	/**
	 * Paint page number on the right
	 */
	void paintHintPageNumbers(Graphics g) {
		if (hintPages > 1) {
			stringBuffer.setLength(0);
			// Pages are shown 1-based, as in "2/3". Nothing is drawn when there is only one page.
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
		int lineHeight = FONT_HEIGHT + 1;
		int hintPadding = 2;
		int hintSpace = lineHeight / 2;
		int yShift = 0;
		// Frame height is the lines per page times line height, plus 2, plus half a line. 6 lines
		// of 13 px give 78 + 2 + 6 = 86.
		paintHintFrame(g, ((hintLinesOnPage * lineHeight) + hintPadding)
				+ hintSpace);
		paintHintLines(g, yShift);
		paintHintPageNumbers(g);
		// Modes 5 and 12 get their own header text; every other mode shares one.
		if (mode == 5) {
			paintMenuHeader(g, hintTop - sprMenuBordersHeight - 8,
					getHashedString("9"));
		} else if (mode == 12) {
			paintMenuHeader(g, hintTop - sprMenuBordersHeight - 8,
					getHashedString("6"));
		} else {
			paintMenuHeader(g, hintTop - sprMenuBordersHeight - 8,
					getHashedString("5"));
		}
	}

	// Actions arrays
	static int actionX[];
	static int actionY[];
	static int actionX1[];
	static int actionY1[];
	static int actionX2[];
	static int actionY2[];
	static byte actionDir[];
	static char actionType[];
	static byte actionFrame[];
	static byte actionSwitch[];
	static byte actionObject[];
	static byte actionState[];

	static Sprite sprAction[];
	static byte sprActionWidth[];
	static byte sprActionHeight[];
	static final void setActionSpr(int actionIndex) {
		sprAction[actionIndex] = sprites[actionType[actionIndex]];
		// Sizes are stored as bytes, so a sprite over 127 px would wrap negative.
		sprActionWidth[actionIndex] = (byte) sprAction[actionIndex].getWidth();
		sprActionHeight[actionIndex] = (byte) sprAction[actionIndex]
				.getHeight();
	}

	static final int getFreeActionIdx() {
		// -1979 in actionX marks a free slot. The search runs from the last slot down, so the
		// highest free index is taken; -1 means every slot is used.
		for (int a = actionX.length - 1; a >= 0; a--) {
			if (actionX[a] == -1979) {
				return a;
			}
		}
		return -1;
	}

	static final int createAction(int x, int y, char type, byte dir) {
		int freeActionId = getFreeActionIdx();
		if (freeActionId == -1) {
			return -1;
		}
		actionX[freeActionId] = x;
		actionY[freeActionId] = y;
		// X1/Y1 start at the placed position. actionObject is reset here but is neither saved nor
		// loaded.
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
			// loadActions reads exactly this count of records, so it must equal the number of
			// slots below whose X is not -1979. The loop assumes 80 slots.
			f.writeInt(intsInArray(Game.actionX));
			for (int a = 0; a < 80; a++) {
				if (Game.actionX[a] != -1979) {
					// Each record is six ints, a dir byte, a type char, then frame, switch and
					// state bytes: 30 bytes, mirrored by loadActions.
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
			// Slots are refilled from the top down, so an action can land in a different slot than
			// it was saved from. The sprite is set again for each slot.
			resetIntsArray(Game.actionX);
			int actionCount = f.readInt();
			for (int a = 0; a < actionCount; a++) {
				int freeActionId = getFreeActionIdx();
				Game.actionX[freeActionId] = f.readInt();
				Game.actionY[freeActionId] = f.readInt();
				Game.actionX1[freeActionId] = f.readInt();
				Game.actionY1[freeActionId] = f.readInt();
				Game.actionX2[freeActionId] = f.readInt();
				Game.actionY2[freeActionId] = f.readInt();
				Game.actionDir[freeActionId] = f.readByte();
				Game.actionType[freeActionId] = (char) f.readChar();
				Game.actionFrame[freeActionId] = f.readByte();
				Game.actionSwitch[freeActionId] = f.readByte();
				Game.actionState[freeActionId] = f.readByte();
				setActionSpr(freeActionId);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * A squirrel's position is its bottom centre: the left edge is x minus half width and the top
	 * is y minus height.
	 */
	final int interactWithActions(int squirrelId) {
		// always returns -1979
		int squirrelX = squirrelPosXPx[squirrelId]
				- sprSquirrelWidth2[squirrelId];
		int squirrelY = squirrelPosYPx[squirrelId]
				- sprSquirrelHeight[squirrelId];
		int squirrelWidth = sprSquirrelWidth[squirrelId];
		int squirrelHeight = sprSquirrelHeight[squirrelId];
		int one3rd = squirrelWidth / 3;
		for (int a = actionX.length - 1; a >= 0; a--) {
			if (actionX[a] != -1979) {
				// sx and sy compare the squirrel's right and bottom edges with the action's left
				// and top. The boxes overlap when both lie within 0 to the sum of the two sizes.
				int sx = squirrelX + squirrelWidth - actionX[a];
				if (sx >= 0 && sx <= squirrelWidth + sprActionWidth[a]) {
					int sy = squirrelY + squirrelHeight - actionY[a];
					if (sy >= 0 && sy <= squirrelHeight + sprActionHeight[a]) {
						if (actionType[a] == '$') {
							// '$' turns the squirrel to face away and pushes it one pixel away
							// from the action's x, updating the fixed-point X too.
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
							if (actionType[a] == '"')
								;
							if (actionType[a] == '\u0014'
									&& squirrelDir[squirrelId] == 1) {
								// Squirrels in state 9 or above are not taken over by another
								// action.
								if (squirrelState[squirrelId] < 9) {
									if (squirrelPosXPx[squirrelId]
											- (actionX[a] + 6) >= 0) {
										// The action is switched off once used.
										actionState[a] = 0;
										actionSwitch[a] = 0;
										squirrelState[squirrelId] = 9;
										squirrelAnimOffs[squirrelId] = 0;
										setSquirrelSpr(squirrelId);
									}
								}
							} else if (actionType[a] == '\u0015') {
								if (squirrelState[squirrelId] < 9) {
									int px = squirrelPosXPx[squirrelId]
											- (actionX[a] + sprActionWidth[a]
													/ 2);
									if (px >= -2 && px <= 2) {
										squirrelState[squirrelId] = 10;
										squirrelAnimOffs[squirrelId] = 0;
										setSquirrelSpr(squirrelId);
									}
								}
							} else if (actionType[a] == '\u0016') {
								if (squirrelState[squirrelId] < 9) {
									int i, j, p;
									i = getRandomInt(5);
									j = getRandomUInt(7);
									j = i * (j / 3);

									// Only the sign of the first random value survives, multiplied
									// by a fresh random magnitude.
									i = (i <= 0 ? -1 : 1) * getRandomUInt(2);
									p = createParticle(squirrelPosXPx[squirrelId],
											squirrelPosYPx[squirrelId] - sprSquirrelHeight[squirrelId], j,
											-42, i,
											10, 2 + getRandomUInt(2), 0);
									// When no particle slot is free, forceParticleIdx supplies
									// one, so the setup below always has a slot.
									if (p == -1) {
										p = forceParticleIdx();
									}
									partLife[p] = 14 + getRandomUInt(5);
									partSprite[p] = sprites[10];
									squirrelState[squirrelId] = 11;
									squirrelAnimOffs[squirrelId] = 0;
									setSquirrelSpr(squirrelId);
								}
							} else if (actionType[a] == '\u0017') {
								if (squirrelState[squirrelId] < 9) {
									if (sy <= (sprActionHeight[a] / 3) * 2) {
										squirrelState[squirrelId] = 12;
										squirrelAnimOffs[squirrelId] = 0;
										setSquirrelSpr(squirrelId);
									}
								}
							} else if (actionType[a] == '\u0018') {
								if (squirrelState[squirrelId] < 9) {
									int px = squirrelPosXPx[squirrelId]
											- (actionX[a] + 17);
									if (px >= -2 && px <= 2) {
										squirrelState[squirrelId] = 13;
										squirrelAnimOffs[squirrelId] = 0;
										setSquirrelSpr(squirrelId);
									}
								}
							} else if (actionType[a] == '\u0019') {
								if (squirrelState[squirrelId] < 9) {
									// This fires only when the squirrel is inside the action, a
									// third of its width clear of either end.
									if (sx >= squirrelWidth + one3rd
											&& sx <= sprActionWidth[a] - one3rd) {
										actionState[a] = 0;
										actionSwitch[a] = 2;
										squirrelState[squirrelId] = 14;
										squirrelAnimOffs[squirrelId] = 0;
										setSquirrelSpr(squirrelId);
									}
								}
							} else if (actionType[a] == '\u001a') {
								if (squirrelDir[squirrelId] == 1) {
									if (squirrelState[squirrelId] < 9) {
										if (sx >= 7) {
											squirrelState[squirrelId] = 15;
											squirrelAnimOffs[squirrelId] = 0;
											setSquirrelSpr(squirrelId);
										}
									}
								}
							} else if (actionType[a] == '\u001b') {
								if (squirrelState[squirrelId] < 9) {
									if (sy <= (sprActionHeight[a] / 3) * 2) {
										squirrelState[squirrelId] = 16;
										squirrelAnimOffs[squirrelId] = 0;
										setSquirrelSpr(squirrelId);
									}
								}
							} else if (actionType[a] == '#') {
								// Puts the squirrel 5 px past the action's right edge, or 5 px
								// left of its x when actionDir is 0. squirrelObject then links the
								// squirrel to this action.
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
}
