import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

class Game extends GameCanvas implements Runnable {

    static Sprite[] sprites = null;

    static int[] actionY2;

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
    static boolean[] squirrelCollY;
    static byte[] sprSquirrelWidth;
    static byte[] sprSquirrelWidth2;
    static byte[] sprSquirrelHeight;
    static Sprite[] sprSquirrel;

    static int selectedSquirrel;

    static int spawnPosX;
    static int spawnPosY;
    static int spawnDelay;
    static int spawnFrame;
    static int squirrelsToCreate;
    static int[] squirrelAbility;

    static int[] bonusX;
    static int[] bonusY;
    static char[] bonusType;
    static char[] bonusCount;
    static byte[] bonusBounce;

    static int[] partX;
    static int[] partY;
    static int[] partVelX;
    static int[] partVelY;
    static int[] partAccX;
    static int[] partAccY;
    static int[] partCol;
    static int[] partSize;
    static int[] partLife;
    static Image[] partImage;
    static int[] partFrame;
    static Sprite[] partSprite;

    static int levelHeightPx;

    static boolean refreshStatus;


    static int scrollX;
    static int scrollY;


    final void updateSquirrels() {

        // Spawn generator
        if (spawnFrame < 6) {
            // spawnFrame cycles 0..6, and painting shows spawnFrame / 2, which gives frames 0 to
            // 3.
            spawnFrame++;
        }
        else {
            spawnFrame = 0;
        }
        if (squirrelsToCreate > 0) {
            if (spawnDelay <= 0) {
                // The squirrel appears 9 px right of and 19 px below the generator's top-left
                // corner.
                int x = spawnPosX + 9;
                int y = spawnPosY + 19;
                int idx = getFreeSquirrelIdx();
                createSquirrel(idx, x, y);
                createExplosion(x, y, 0xffe559, 20);
                squirrelsToCreate--;
                // The delay is in milliseconds. Each update takes 1000/25 = 40 off, so 1000 lasts
                // 25 updates.
                spawnDelay = 1000 + (getRandomUInt(4) * 500);
            }
            else {
                spawnDelay -= 1000 / 25;
            }
        }

        // A free slot holds -1979 in squirrelPosX.
        for (int i = squirrelPosX.length - 1; i >= 0; i--) {

            if (squirrelPosX[i] == -1979) {
                continue;
            }

            byte oldState = squirrelState[i];

            interactWithActions(i);
            interactWithBonuses(i);

            // s is the state after action and bonus contact. The branches below test s, so a state
            // changed later in this update still finishes this update's movement as the old state.
            byte s = squirrelState[i];
            byte w2 = sprSquirrelWidth2[i];

            // States missing from this switch keep 0 frames, so they skip the counter and run
            // their animation-end step on the very first update. State 1 therefore places its
            // action at once.
            int numFrames = 0;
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
                    // States 9 and above are dying animations. Their last frame frees the slot,
                    // and a selected squirrel hands the selection on first.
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

                if (s == 8) {

                    int vx = squirrelPosXPx[i];
                    if (squirrelDir[i] == 1) {
                        vx += 10;
                    }
                    if (squirrelDir[i] == 0) {
                        vx -= 10;
                    }

                    // Probes the tile 10 px ahead and 2 px below the feet. Only values 1 and 2 get
                    // a '$' action.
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
                    // The action sits 8 px ahead of the centre, and then the squirrel turns round.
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

            // These dying states stay in place. The other dying states still move below: 15 is
            // forced sideways at speed 9 and 12 falls at speed 3.
            if (squirrelState[i] == 9
                    || squirrelState[i] == 10
                    || squirrelState[i] == 14) {
                continue;
            }

            if (squirrelState[i] == 15) {
                squirrelSpdX[i] = 9;
            }

            if (squirrelState[i] == 12) {
                squirrelSpdY[i] = 3;
            }

            if (s == 8 || s == 2) {
                // wait for animation ending
            }
            else if (s == 6) {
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
                // Positions are kept in eighths of a pixel and the pixel value is the shift by 3:
                // 800 gives 100 px. A step of 1 is 1/8 px, so crossing a 14 px tile takes 112
                // updates.
                squirrelPosXPx[i] = squirrelPosX[i] >> 3;
                // The probe point is 7 px from the centre, on the facing side.
                int wallX = squirrelPosXPx[i];
                if (squirrelDir[i] == 1) {
                    wallX += 7;
                }
                else {
                    wallX -= 7;
                }
                byte v = getCollision(wallX / 14, squirrelPosYPx[i] / 14);
                // Any value other than 1 ends the sideways dig. A nonzero other value also throws
                // the squirrel 24 px back against its direction.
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
                        // Converting back from pixels drops the sub-pixel part, so the fixed-point
                        // and pixel positions agree again.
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
                    resetTile(wallX / 14, squirrelPosYPx[i] / 14);
                    if (squirrelDir[i] == 0) {
                        // After clearing the tile, the squirrel steps one more pixel when the next
                        // tile is also value 1. The probe then sits inside that tile rather than
                        // on the cleared tile's edge, so the tunnel goes on. Otherwise the next
                        // probe finds the cleared tile and the dig ends.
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
                // Digs down 2/8 px per update, so one 14 px tile takes 56 updates.
                squirrelPosY[i] += 2;
                squirrelPosYPx[i] = squirrelPosY[i] >> 3;

                if (squirrelPosYPx[i] > levelHeightPx) {
                    squirrelPosXPx[i] = -1979;
                }
                else if (getCollision(squirrelPosXPx[i] / 14, squirrelPosYPx[i] / 14) != 1) {
                    squirrelState[i] = 0;
                    setSquirrelSpr(i);
                    if (selectedSquirrel == i) {
                        refreshStatus = true;
                    }
                }
                else {
                    // When the feet reach the tile's bottom row (13 of 0..13), the tile is cleared
                    // and the squirrel drops 2 px into the next one. The fixed-point Y is then
                    // rebuilt from pixels.
                    if (squirrelPosYPx[i] % 14 == 13) {
                        removeCollision(squirrelPosXPx[i] / 14, squirrelPosYPx[i] / 14);
                        resetTile(squirrelPosXPx[i] / 14, squirrelPosYPx[i] / 14);
                        squirrelPosYPx[i] += 2;
                        squirrelPosY[i] = squirrelPosYPx[i] << 3;
                    }
                }
            }
            else if (s == 4) {
                // Climbs 7/8 px per update. It checks the tile above the head and the tile one
                // step to the facing side, a third of the sprite height below the feet.
                squirrelPosY[i] -= 7;
                squirrelPosYPx[i] = squirrelPosY[i] >> 3;
                byte vc = getCollision(squirrelPosXPx[i] / 14, (squirrelPosYPx[i] - sprSquirrelHeight[i]) / 14);
                byte vL = getCollision((squirrelPosXPx[i] - 14) / 14, (squirrelPosYPx[i] + sprSquirrelHeight[i] / 3) / 14);
                byte vR = getCollision((squirrelPosXPx[i] + 14) / 14, (squirrelPosYPx[i] + sprSquirrelHeight[i] / 3) / 14);

                // A value 1 or 2 tile overhead ends the climb with a push of 12 in the facing
                // direction.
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

                // An empty side tile means the top of the wall is reached, and the climb ends with
                // a push over the ledge.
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
                if ((squirrelPosY[i] + squirrelSpdY[i]) >> 3 == levelHeightPx) {
                    squirrelPosXPx[i] = -1979;
                }
                else {
                    setSquirrelPos(i, squirrelPosX[i] + squirrelVelX[i], squirrelPosY[i] + squirrelSpdY[i]);
                    if (!squirrelCollY[i]) {
                        // While in the air the fall speed grows by 3 as long as it is below 14.
                        // From 1 it runs 4, 7, 10, 13, 16 and then stays at 16.
                        if (squirrelSpdY[i] < 14) {
                            squirrelSpdY[i] += 3;
                        }
                    } else {
                        // On the ground the fall speed resets to 1 and any ledge push is dropped
                        // before walking by squirrelSpdX.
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
            // Positions mark the bottom centre of the sprite: the left edge is X minus half the
            // width, the top is Y minus the height.
            int x = squirrelPosXPx[i] - sprSquirrelWidth2[i];
            int y = squirrelPosYPx[i] - sprSquirrelHeight[i];
            if (isVisible(x, y, sprSquirrelWidth[i], sprSquirrelHeight[i])) {
                int x2 = x - scrollX;
                int y2 = y - scrollY;

                // Direction 1 uses the sprite as drawn. Direction 0, which moves left, is
                // mirrored.
                if (squirrelDir[i] == 1) {
                    sprSquirrel[i].setTransform(Sprite.TRANS_NONE);
                }
                else {
                    sprSquirrel[i].setTransform(Sprite.TRANS_MIRROR);
                }

                // The state 2 sprite is drawn 6 px lower.
                if (squirrelState[i] == 2) {
                    y2 += 6;
                }

                // Animation steps map to sprite frames. 8-step states show frames 0 to 3 and
                // 4-step states show 0 to 1. State 11 divides its 12 steps by 12 and stays on
                // frame 0, state 12 shows 0 to 1, and state 15 shows 0 to 2 over 9 steps.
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

                // PState 0 shows no icon. Any other value shows icon frame PState - 1 above the
                // head.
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
        // Returns -1 and creates nothing when all slots are taken.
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
            // Record layout: the live count, then for each bonus x and y as int, type as char and
            // bounce as byte. bonusCount is not written, and loadBonuses must read the same fields
            // in this order.
            dos.writeInt(intsInArray(bonusX));
            // The loop visits the first 100 slots. Any I/O error is ignored.
            for (int i = 0; i < 100; i++) {
                if (bonusX[i] == -1979) {
                    continue;
                }
                dos.writeInt(bonusX[i]);
                dos.writeInt(bonusY[i]);
                dos.writeChar(bonusType[i]);
                dos.writeByte(bonusBounce[i]);
            }
        }
        catch (Exception e) {
        }
    }

    static final void loadBonuses(DataInputStream dis) {
        try {
            // All slots are freed first, so the loaded bonuses replace the current set.
            resetIntsArray(bonusX);
            int b = dis.readInt();
            for (int i = 0; i < b; i++) {
                // With no free slot the index is -1 and the array access throws. The catch then
                // ends loading, keeping the bonuses read so far.
                int idx = getFreeBonusIdx();
                bonusX[idx] = dis.readInt();
                bonusY[idx] = dis.readInt();
                bonusType[idx] = dis.readChar();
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
            // x is the squirrel's right edge minus the bonus's left edge. A value from 0 to 17 +
            // sw means the squirrel overlaps a 17 px wide bonus. The same test follows for y.
            if (x < 0 || x > 17 + sw) {
                continue;
            }
            int y = t + sh - bonusY[j];
            if (y < 0 || y > 17 + sh) {
                continue;
            }

            // A negative count is raised to 0 first, so the pickup is added to zero.
            if (squirrelAbility[bonusType[j]] < 0) {
                squirrelAbility[bonusType[j]] = 0;
            }
            squirrelAbility[bonusType[j]] += bonusCount[j];
            refreshStatus = true;

            createExplosion(bonusX[j], bonusY[j], 0xf3e35d, 10);

            // Freeing the slot inside the loop limits each bonus to one pickup. Several bonuses
            // can still be picked up in one update.
            bonusX[j] = -1979;
        }
    }

    final void updateBonuses() {
        for (int i = bonusX.length - 1; i >= 0; i--) {
            if (bonusX[i] == -1979) {
                continue;
            }
            // Bounce cycles through -4..4 in nine steps. Painting uses |bounce| / 2, giving
            // offsets of 2, 1, 1, 0, 0, 0, 1, 1, 2 px.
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
        // Frees every particle slot and drops the image references before collecting.
        resetObjectsArray(partImage);
        garbageCollect();
    }

    /**
     * Frees the highest-index live particle that has no sprite and returns its slot. Sprite
     * particles are never taken, and the result is -1 when none qualifies.
     */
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
            // Life is checked before it is lowered, so a life of 3 moves three times and is freed
            // on the fourth update.
            if (partLife[i] <= 0) {
                partX[i] = -1979;
                continue;
            }
            partLife[i]--;
            // Velocities are in tenths of a pixel per update and truncate toward zero: 24 moves 2
            // px, while -8 moves nothing. Position moves before the velocity gains its
            // acceleration.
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
                // Sprite particles cycle partFrame through 0..3 and show frame partFrame / 2.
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
                    // Plain particles are squares centred on the position. Images and sprites are
                    // placed at the position plus half the size.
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
            // Acceleration takes the velocity's sign, so particles speed up outward. A zero
            // velocity gets -1.
            createParticle(x, y, vx, vy, vx <= 0 ? -1 : 1, vy <= 0 ? -1 : 1, 2 + getRandomUInt(2), col);
        }
    }

    /**
     * Create explosion as mine detonation
     */
    static final void createMineExplosion(int x, int y, int col, int amount) {
        for (int i = amount - 1; i >= 0; i--) {
            int vx = getRandomInt(4) * 3;
            // Particles start upward at (4 + r) * 7 tenths and gain 10 per update downward. With r
            // of 0 a particle moves -2, -1, 0, 0, 1 px. Horizontal drift of -1 applies only when
            // vx is 0.
            int part = createParticle(x, y, vx, -((4 + getRandomInt(3)) * 7), vx == 0 ? -1 : 0, 10, 2 + getRandomUInt(2),
                    col);
            if (part != -1) {
                // Mine particles live 9 + random updates instead of 3 + random.
                partLife[part] = 9 + getRandomUInt(3);
            }
        }
    }

}
