import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

class Game extends GameCanvas implements Runnable {
    static Image img, imgEnding;
    static final StringBuffer stringBuffer = new StringBuffer();
    static Image[] resImage = new Image[52];
    static Sprite[] sprites = null;
    static Sprite sprMenuArrows = null;
    static Sprite sprMenuBorders = null;
    static Image imgBackground;
    static int numberHeight;
    static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), mediumFont =
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), selectedFont =
        smallFont;
    /**
     * This is taken once, when the object is built, from the font selectedFont holds at that time.
     * It is not recomputed when the font changes.
     */
    int FONT_HEIGHT = selectedFont.getBaselinePosition() + 2;
    static int mode;
    static int menuArrowsBounce = 0;
    static int sprMenuItemHeight, sprMenuArrowsHeight, sprMenuBordersHeight, sprMenuBordersWidth;
    int leftArrowOfs = 0;
    int rightArrowOfs = 0;
    static int transitionMode = 0;
    static int transitionCounter = 0;
    static RecordStore rsobj_settings = null;
    static boolean musicOn;
    static byte musicVol;
    LayerManager layerManager;
    static boolean hintVisible;
    static int hintWidth, hintLeft, hintTop;
    static byte[] squirrelState, squirrelPState;
    static int selectedSquirrel;
    static int[] squirrelAbility;
    static int selectorPosX, selectorPosY;
    static boolean fastTime;
    static int level;
    static int levelTime;
    static boolean refreshStatus;
    static int scrollX, scrollY;
    static int backgroundColor;
    static int selectedMenuItem;
    static int selectedOptionsMenuItem;
    private Vector menuItems = null;
    private Vector ingameMenuItems = null;
    static int menuItemsCount;
    static int ingameMenuItemsCount;
    int levelDoneDelay;

    void paintFiveToContinue(Graphics g) {
        g.setClip(0, 0, 128, 160);
        updateMenuArrowsBounce();
        g.setClip(0, 0, 128, 160);
        int y = (160 - sprMenuBordersHeight) / 2;
        paintMenuDesk(g, y);
        g.setColor(0xffffff);
        drawCenterString(getHashedString("23"), y + (sprMenuBordersHeight - FONT_HEIGHT) / 2, g, this);
        int b = 3;
        // The arrow frames are swapped compared with the menus, and the bounce pulls both arrows
        // inward.
        sprMenuArrows.setFrame(1);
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
        // The band uses whatever colour the caller set beforehand. Only the outline is forced to
        // black.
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
        // The desk spans between the two border sprites and is inset 3 px from each screen edge.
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
        int size = sprMenuItemHeight + sprMenuItemHeight * menuItemsCount;
        g.setClip(0, 0, 128, 160);
        int y = 160 - sprMenuBordersHeight - sprMenuBordersWidth;
        paintMenuDesk(g, y);
        g.setColor(0xffffff);
        // selectedMenuItem must be a valid index into menuItems.
        drawCenterString(menuItems.elementAt(selectedMenuItem).toString(),
            y + (sprMenuBordersHeight - FONT_HEIGHT) / 2, g, this);
        int b = 3;
        sprMenuArrows.setFrame(0);
        // Offsets are taken as absolute values, so a negative bounce still pushes the arrow
        // outward and never onto the text.
        sprMenuArrows.setPosition(b + sprMenuBordersWidth + Math.abs(leftArrowOfs), y +
            (sprMenuBordersHeight - sprMenuArrowsHeight) / 2);
        sprMenuArrows.paint(g);
        sprMenuArrows.setFrame(1);
        sprMenuArrows.setPosition(128 - b - sprMenuBordersWidth * 2 + Math.abs(rightArrowOfs), y +
            (sprMenuBordersHeight - sprMenuArrowsHeight) / 2);
        sprMenuArrows.paint(g);
    }

    void paintGameMenu(Graphics g) {
        int size = sprMenuItemHeight + sprMenuItemHeight * ingameMenuItemsCount;
        g.setClip(0, 0, 128, 160);
        int y = (160 - sprMenuBordersHeight) / 2;
        paintMenuDesk(g, y);
        g.setColor(0xffffff);
        // The in-game menu uses the same selectedMenuItem index, so it must also fit
        // ingameMenuItems.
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
        // The fill shows the on/off state, and the inner outline marks the selection.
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
        setFont(g, mediumFont);
        int h = FONT_HEIGHT + 2;
        // The tab is at least 54 px wide and grows to fit the text plus its margins. It always
        // stays flush with the right edge.
        int w = 54;
        int x = 128 - w;
        int x2 = sprMenuBordersWidth;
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
        // This centres the text inside the tab, which spans from x to 128. For example, w = 54 and
        // text 30 px wide give 86.
        int xx = 128 - (w + selectedFont.stringWidth(s)) / 2;
        g.setColor(0xffffff);
        drawString(s, xx, y + (sprMenuBordersHeight - h) / 2, g);
        // The small font is restored so later drawing is not left in the medium font.
        setFont(g, smallFont);
    }

    void paintMenuLine2(Graphics g, String s, String s2, int y, boolean highlighted) {
        g.setClip(0, 0, 128, 160);
        g.setColor(0xffffff);
        if (highlighted) {
            g.setColor(0x6C0C29);
            g.fillRect(2, y - 1, 124, FONT_HEIGHT + 1);
            g.setColor(0xffffff);
        }
        // Text is confined to the hint area with a 10 px margin on each side.
        g.setClip(hintLeft + 10, 0, hintWidth - 20, 160);
        drawLeftString(s.toLowerCase(), y, g, this);
        drawRightString(s2.toLowerCase(), y, g, this);
    }

    void paintOptions(Graphics g) {
        int h = FONT_HEIGHT + 1,
            h2 = h;
        paintBackButton(g);
        paintRightButton(g, getString("17"));
        g.setClip(0, 0, 128, 160);
        // The frame is three rows tall, and the header tab sits just above it.
        int hs = h2 + h + h;
        int y = (160 - hs) / 2;
        paintMenuHeader(g, y - sprMenuBordersHeight - 2, getHashedString("4"));
        paintFrame(g, y, hs);
        y += h / 2;
        g.setColor(0xf000);
        int x1 = (getWidth() - 100) / 2;
        int x2 = getWidth() - x1;
        // A row is highlighted when its top falls within [y2, y2 + h]. y2 is the first row shifted
        // down by selectedOptionsMenuItem rows.
        int y2 = y + selectedOptionsMenuItem * h - 1;
        g.setColor(0xffffff);
        paintMenuLine2(g, getString("13"), musicOn ? getString("19") : getString("20"), y, y >= y2 &&
            y <= y2 + h);
        y += h;
        paintMenuLine2(g, getString("14"), musicVol + "%", y, y >= y2 && y <= y2 + h);
        y += h;
    }

    void paint_Game(Graphics g) {
        // Modes not listed here draw nothing in this layer. Every mode except 15 and 21 draws the
        // game underneath its overlay.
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
            drawCenterString(getHashedString("22"), 160 - 2 * FONT_HEIGHT, g, this);
            break;
        }
    }

    /**
     * The rectangle counts as visible if it overlaps the 128x160 view at the scroll offset.
     * Touching an edge still counts, because the comparisons are strict.
     */
    static final boolean isVisible(int x1, int y1, int w, int h) {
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
        int numberHeight2 = numberHeight / 2;
        // The play area is 128x131. Rows 131 to 159 belong to the status bar.
        int sw = 128,
            sh = 131;
        g.setClip(0, 0, sw, sh);
        g.setColor(backgroundColor);
        g.drawImage(imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        layerManager.paint(g, -scrollX, -scrollY);
        paintBonuses(g);
        paintActions(g);
        paintSquirrels(g);
        paintParticles(g);
        g.setClip(0, 0, sw, sh);
        // The selector is drawn only when no squirrel is selected. If its image is missing, a
        // 20x20 outline stands in.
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
        sprites[45].setFrame(fastTime ? 0 : 1);
        sprites[45].paint(g);
        stringBuffer.setLength(0);
        stringBuffer.append(getActiveSquirrels());
        // Digits are 4 px wide, so the count ends near x = 25. For example, "12" starts at 17.
        drawNumbers(stringBuffer.toString(), 25 - stringBuffer.length() * 4, 4, g);
        // levelTime is in milliseconds and is shown as m:ss, so 75500 becomes "1:15".
        int sec = levelTime / 1000;
        int min = sec / 60;
        sec %= 60;
        stringBuffer.setLength(0);
        stringBuffer.append(min);
        stringBuffer.append(":");
        if (sec < 10)stringBuffer.append("0");
        stringBuffer.append(sec);
        // This is right-aligned 5 px from the edge. For example, "1:15" starts at 107.
        drawNumbers(stringBuffer.toString(), sw - stringBuffer.length() * 4 - 5, 4, g);
        // status bar below the play area
        if (refreshStatus || mode != 5) {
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
            for (int i = 0; i < 6; ++i) {
                // A slot whose ability is -1979 is skipped and takes no width. Screen slots 18 px
                // apart can therefore sit at different positions than their indices.
                if (squirrelAbility[i] == -1979)continue;
                sprites[42].setFrame(i);
                sprites[42].setPosition(x, y);
                sprites[42].paint(g);
                x += 18;
            }
            // This marker sits just after the last slot that was drawn.
            if (selectedSquirrel != -1) {
                sprites[42].setPosition(x, y);
                sprites[42].setFrame(6);
                sprites[42].paint(g);
                // The overlay icons are drawn only while both states of the selected squirrel are
                // 0.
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
            for (int i = 0; i < 6; ++i) {
                if (squirrelAbility[i] == -1979)continue;
                stringBuffer.setLength(0);
                stringBuffer.append(squirrelAbility[i]);
                // Each count is drawn 6 px into its slot.
                drawNumbers(stringBuffer.toString(), x + 6, y + 6, g);
                x += 18;
            }
            refreshStatus = false;
        }

    }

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
        g.fillRect(x + 2, y + 2, w, h);
        g.fillRect(x, y, w, h);
        g.setColor(0x000000);
        g.drawRect(x, y, w, h);
        drawString(msg, x + 20, y + 3, g);
    }

    void paintCenteredMessageWindow(Graphics g, String msg) {
        int w = selectedFont.stringWidth(msg) + 40,
            h = FONT_HEIGHT + 6;
        paintMessageWindow(g, (128 - w) / 2, (160 - h) / 2, w, h, msg);
    }

    void paintLevelDone(Graphics g) {
        g.setClip(0, 0, 128, 160);
        int y = (160 - sprMenuBordersHeight) / 2;
        if (levelDoneDelay > 0) {
            // The desk starts above centre by about 0.36 × levelDoneDelay and slides down as the
            // delay drops by 40 per paint. For example, a delay of 200 gives 204 * 23040 >> 16 =
            // 71 px.
            y -= (((levelDoneDelay << 16) / 64000) * 23040) >> 16;
        }
        paintMenuDesk(g, y);
        g.setColor(0xffffff);
        stringBuffer.setLength(0);
        stringBuffer.append(getHashedString("24"));
        stringBuffer.append(" ");
        stringBuffer.append(level);
        stringBuffer.append(" ");
        stringBuffer.append(getHashedString("25"));
        g.setColor(0xffffff);
        drawCenterString(stringBuffer.toString(), y + (sprMenuBordersHeight - FONT_HEIGHT) / 2, g, this);
        levelDoneDelay -= 40;
    }

    void paintLevelFailed(Graphics g) {
        g.setClip(0, 0, 128, 160);
        int y = (160 - sprMenuBordersHeight) / 2;
        if (levelDoneDelay > 0) {
            // This is the same slide-in offset as the level-done screen.
            y -= (((levelDoneDelay << 16) / 64000) * 23040) >> 16;
        }
        paintMenuDesk(g, y);
        g.setColor(0xffffff);
        stringBuffer.setLength(0);
        stringBuffer.append(getHashedString("24"));
        stringBuffer.append(" ");
        // The failed screen shows level + 1, while the done screen shows level unchanged.
        stringBuffer.append(level + 1);
        stringBuffer.append(" ");
        stringBuffer.append(getHashedString("26"));
        g.setColor(0xffffff);
        drawCenterString(stringBuffer.toString(), y + (sprMenuBordersHeight - FONT_HEIGHT) / 2, g, this);
        levelDoneDelay -= 40;
    }

    void paintGameEnd(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 160);
        g.drawImage(imgEnding, 64, 0, Graphics.TOP | Graphics.HCENTER);
        // The hint text starts below the ending image.
        paintHintLines(g, imgEnding.getHeight() - hintTop);
        paintHintPageNumbers(g);
        paintLeftButton(g, getString("3"));
    }

    static final void startTransition() {
        transitionMode = 1;
        transitionCounter = 0;
    }

    /**
     * This blocks until the screen is fully covered, which takes about eleven repaints. It relies
     * on serviceRepaints actually running paint, which advances the counter.
     */
    final void transitionFadeIn() {
        startTransition();
        do {
            repaint();
            serviceRepaints();
        } while (transitionMode == 1);
    }

    /**
     * Only a transition that has already reached the covering stage is unwound. When the mode is 0
     * this returns at once.
     */
    final void transitionFadeOut() {
        if (transitionMode == 2) {
            do {
                repaint();
                serviceRepaints();
            } while (transitionMode != 0);
        }
    }

    void paint_Transition(Graphics g) {
        if (transitionMode == 0)return;
        // Mode 1 counts up to 10 and then switches to 2. Mode 2 counts back down to 0 and then
        // switches off. Each paint advances the counter by exactly one step.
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
        int y = (160 / 2) * (((transitionCounter << 16) / (1280 * 2)) * 256) >> 16;
        g.fillRect(0, 0, 128, y);
        g.fillRect(0, 160 - y, 128, y);
        g.fillRect(0, 0, x, 160);
        g.fillRect(128 - x, 0, x, 160);
    }

    /**
     * The layers are painted in order, with the transition last so its black bars cover
     * everything.
     */
    public void paint(Graphics g) {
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
        try {
            rsobj_settings = RecordStore.openRecordStore("A", true);
            // A record is added only when the store is empty, so an existing record is left as it
            // is. If writing fails, the exception is swallowed and the settings live only in
            // memory.
            if (rsobj_settings.getNumRecords() == 0) {
                ByteArrayOutputStream bais = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bais);

                dos.writeBoolean(musicOn);
                dos.writeByte(musicVol);
                rsobj_settings.addRecord(bais.toByteArray(), 0, bais.toByteArray().length);
            }
            rsobj_settings.closeRecordStore();
        } catch (Exception e) {
        }
    }

    final void loadSettings() {
        boolean b = true;
        int lid;
        try {

            // The store holds one record: a boolean followed by a byte. The read order must match
            // the write order in createSettings. Any failure, such as a missing store, no records
            // or a short record, falls back to defaults and writes a new store.
            rsobj_settings = RecordStore.openRecordStore("A", false);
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
        }

        if (!b) {
            defaultSettings();
            createSettings();
        }
    }
}
