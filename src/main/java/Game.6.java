import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

class Game extends GameCanvas implements Runnable {

	static Sprite[] sprites = null;
	static int imgSelectorWidth;
	static int imgSelectorHeight;
	TiledLayer layerFore;
	
	static int[] actionX;
	static int[] actionY;
	static int[] actionX1;
	static int[] actionY2;
	static byte[] actionDir;
	static char[] actionType;
	static byte[] actionSwitch;
	static byte[] actionState;
	static Sprite[] sprAction;
	static byte[] sprActionWidth;
	static byte[] sprActionHeight;

	// squirrels
	static int[] squirrelPosX;
	static int[] squirrelPosY;
	static int[] squirrelPosXPx;
	static int[] squirrelPosYPx;
	static byte[] squirrelSpdX;
	static byte[] squirrelVelX;
	static byte[] squirrelSpdY;
	static int[] squirrelAnimOffs;
	static byte[] squirrelDir;
	static int[] squirrelObject;
	static byte[] squirrelState;
	static byte[] squirrelPState;
	static byte[] squirrelSelected;
	static boolean[] squirrelCollX;
	static boolean[] squirrelCollY;
	static byte[] sprSquirrelWidth;
	static byte[] sprSquirrelWidth2;
	static byte[] sprSquirrelHeight;
	static Sprite[] sprSquirrel;
	static int selectedSquirrel; // -1 = none selected, otherwise index of the selected squirrel
	static int squirrelsToCreate;
	static int squirrelsToSave;
	static int[] squirrelAbility;
	static int selectorPosX;
	static int selectorPosY;
	static boolean refreshStatus;

	static int scrollX;
	static int scrollY;
	
	final void updateActions() {
		for (int i = (actionX.length - 1); i >= 0; --i) {			
			if (actionX[i] == -1979) continue;
			
			char t = actionType[i];
			
			if (t == '\u0015') {
				if (actionSwitch[i] < 3)
					actionSwitch[i]++;
				else
					actionSwitch[i] = -3;
			}
			
			if (t == '\u0016') {
				if (actionSwitch[i] < 3)
					actionSwitch[i]++;
				else
					actionSwitch[i] = -3;
			}
			
			if (t == '\u0017') {
				if (actionSwitch[i] < 3)
					actionSwitch[i]++;
				else
					actionSwitch[i] = -3;
			}
			
			if (t == '\u001a') {
				if (actionSwitch[i] < 3)
					actionSwitch[i]++;
				else
					actionSwitch[i] = -3;
			}
			
			if (t == '$') {
				if (actionSwitch[i] < 7)
					actionSwitch[i]++;
				else
					actionState[i] = 1;
			} else if (t == '"') {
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
							actionX[i] = -1979; break;
						} else {
							// fill the trail
							if (actionDir[i] == 1) {
								// filling right
								for (int x = actionX1[i]; x < actionX[i]; x += 7) {
									if (getCollision(x / 14, (actionY[i] + 2) / 14) != 2)
										modifyCollision(x / 14, (actionY[i] + 2) / 14, (byte) 4);
								}
								modifyCollision(actionX[i] / 14, (actionY[i] + 2) / 14, (byte) 2);
								modifyCollision((actionX1[i] - 4) / 14, (actionY[i] + 2) / 14, (byte) 2);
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
							actionState[i] = 1;
						}
						
					}
				}
			} else if (t == '#') {
				if (actionState[i] == 0) {
					actionState[i] = 2;
					actionY2[i] = actionY[i] + sprActionHeight[i];
				} else if (actionState[i] == 2) {
					int x = actionX[i] + sprActionWidth[i] - 2;
					if (actionDir[i] == 0) x = actionX[i] + 2;
					int y = actionY[i] + sprActionHeight[i];
					if (getCollision(x / 14, actionY2[i] / 14) == 0) actionY2[i] += 4;
					else {
						actionState[i] = 1;
					}
				}
			} else if (t == '\u0014') {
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
			} else if (t == '\u0019') {				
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
		Sprite action = null;
		for (int i = actionX.length - 1; i >= 0; --i) {			
			if (actionX[i] == -1979) continue;
			x = actionX[i];
			y = actionY[i];
			
			char t = actionType[i];
			
			// when: no draw
			if (t != '#' && t != '"' && !isVisible(x, y, sprActionWidth[i], sprActionHeight[i]))
				continue;
			
			// prepare
			sprAction[i].setPosition(x - scrollX, y - scrollY);
			if (t == '$') {
				sprAction[i].setFrame(actionSwitch[i] / 2);
			}
			if (t == '\u0014') {
				sprAction[i].setFrame(Math.abs(actionSwitch[i] / 2));
			}
			if (t == '\u0015') {
				sprAction[i].setFrame(Math.abs(actionSwitch[i] / 2));
			}
			if (t == '\u0016') {
				sprAction[i].setFrame(Math.abs(actionSwitch[i] / 2));
			}
			if (t == '\u0017') {
				sprAction[i].setFrame(Math.abs(actionSwitch[i] / 2));
			}
			if (t == '\u0019') {
				sprAction[i].setFrame(Math.abs(actionSwitch[i] / 2));
			}
			if (t == '\u001a') {
				sprAction[i].setFrame(Math.abs(actionSwitch[i] / 2));
			}
			if (t == '"') {
				if (actionState[i] == 2 || actionState[i] == 1) {
					// before (draw line)
					x = actionX[i] - scrollX;
					y = actionY[i] - scrollY;
					g.setColor(0x653C13);
					g.drawLine(actionX1[i] - scrollX, y, x, y);					
				}
				sprAction[i].setFrame(actionDir[i]);
			}
			
			// draw
			sprAction[i].paint(g);
			
			if (t == '#') {
				// after (draw ladder partially)
				if (actionState[i] == 2 || actionState[i] == 1) {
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
		for (int i = squirrelPosX.length - 1; i >= 0; --i) {
			if (squirrelPosX[i] == -1979) return i;
		}
		return -1;
	}
	
	static final void invalidateSquirrelSelection() {
		selectedSquirrel = -1;
		for (int i = squirrelPosX.length - 1; i >= 0 ; --i) {
			if (squirrelPosX[i] != -1979) squirrelSelected[i] = 0;
		}
		refreshStatus = true;
	}
	
	static final int getActiveSquirrels() {
		return intsInArray(squirrelPosX);
	}
	
	static final int getSquirrelAtPos(int x, int y) {
		int d1 = (imgSelectorWidth + 1);
		int d2 = (imgSelectorWidth + 1);
		int p = -1;
		for (int i = squirrelPosX.length - 1; i >= 0; --i) {
			if (squirrelPosX[i] == -1979) continue;
			
			int dx = x - squirrelPosXPx[i];
			if (Math.abs(dx) > imgSelectorWidth) continue;
			int dy = y - (squirrelPosYPx[i] - sprSquirrelHeight[i] / 2);
			if (Math.abs(dy) > imgSelectorHeight) continue;
			
			if (dx < d1 || dy < d2) {
				p = i;
				d1 = dx; d2 = dy;
			}
		}
		return p;
	}
	
	static final int getSquirrelAtCursor() {
		return getSquirrelAtPos(selectorPosX + imgSelectorWidth / 2, selectorPosY + imgSelectorHeight / 2);
	}
	
	static final int setSquirrelSpr(int i) {
		Sprite SPR[] = sprites;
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
		squirrelCollX[i] = false;
		
		// collision ahead in walking direction
		int px = x >> 3, py = y >> 3, px1, py1;
		px1 = px; py1 = py;
		if (squirrelDir[i] == 1) px1 += 7;
		else px1 -= 7;		
		
		byte c = getCollision(px1 > 0 ? px1 / 14 : -1, squirrelPosYPx[i] / 14);
		// and below
		byte c2 = getCollision(squirrelPosXPx[i] / 14, py1 > 0 ? py1 / 14 : -1);
		// pit ahead
		boolean cPit = isPit(px1 > 0 ? px1 / 14 : -1, squirrelPosYPx[i] / 14);
		
		if (c2 == 1 || c2 == 2 || c2 == 4) {
			squirrelSpdY[i] = 0;
			if (y > squirrelPosY[i]) {
				squirrelCollY[i] = true;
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
			changeSquirrelDirection(i);
			x = squirrelPosX[i];
			squirrelCollX[i] = true;			
		} else if (c == 1 || c == 2) {
			if (squirrelPState[i] == 6) {
				squirrelPState[i] = 0;
				squirrelState[i] = 6;
				setSquirrelSpr(i);
				if (squirrelDir[i] == 0) {
					squirrelPosX[i] -= 2;					
				} else {
					squirrelPosX[i] += 2;					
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
					
		squirrelPosX[i] = x;
		squirrelPosY[i] = y;
		squirrelPosXPx[i] = squirrelPosX[i] >> 3;
		squirrelPosYPx[i] = squirrelPosY[i] >> 3;
	}
	
	static final void saveSquirrels(DataOutputStream dos) {
		try {			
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
				int j = getFreeSquirrelIdx();
				squirrelPosX[j] = dis.readInt();
				squirrelPosY[j] = dis.readInt();
				squirrelPosXPx[j] = squirrelPosX[j] >> 3;
				squirrelPosYPx[j] = squirrelPosY[j] >> 3;
				squirrelSpdX[j] = dis.readByte();
				squirrelVelX[j] = dis.readByte();
				squirrelSpdY[j] = dis.readByte();
				squirrelAnimOffs[j] = dis.readByte();
				squirrelDir[j] = dis.readByte();
				squirrelObject[j] = dis.readInt();
				squirrelState[j] = dis.readByte();
				squirrelPState[j] = dis.readByte();
				setSquirrelSpr(j);
			}
			
		} catch (Exception e) {}
	}
	
	final void resetTile(int x, int y) {
		layerFore.setCell(x, y, 0);
	}
	
}
