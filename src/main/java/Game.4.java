import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Holds shared static state for saving, resources, text layout, music, random numbers and the
 * collision grid. Most fields are static, so every instance sees the same values.
 */
class Game extends GameCanvas implements Runnable
{
	static Enumeration e;

	/**
	 * Shared scratch buffer. loadTextResource leaves its result here, and addSpaces clears and
	 * reuses it, so copy the text out before laying it out.
	 */
	static final StringBuffer stringBuffer = new StringBuffer();

	static Image[] resImage = new Image[52];

	static Font selectedFont = Game.smallFont;

	static RecordStore rsobj_settings = null;
	static RecordStore rsobj_loadsave = null;

	static final Random randGenerator;

	static boolean musicOn;
	static byte musicVol;
	private static int iMusicLoop;

	private Player musicPlayer = null;

	/**
	 * Opens store "A" without creating it and overwrites record 1, so that record must already
	 * exist. Any failure is swallowed and nothing is saved.
	 */
	static final void saveSettings()
	{
		try
		{
			rsobj_settings = RecordStore.openRecordStore("A", false);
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
		}
	}

	/**
	 * Field order must match loadGame(DataInputStream) exactly. Adding or reordering a field here
	 * without doing the same there breaks every saved game.
	 */
	private void saveGame(DataOutputStream stream) throws IOException
	{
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
		// The old store is deleted first, so the new store holds exactly one record. loadGame
		// reads only the first record.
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
		deleteSavedGame("B");
	}

	private void loadGame(DataInputStream stream) throws IOException
	{
		// level is needed before prepareGame. levelTime is read now but set after it, so the saved
		// value wins over whatever prepareGame sets.
		level = stream.readByte();
		int savedTime = stream.readInt();
		prepareGame();
		levelTime = savedTime;
		selectorPosX = stream.readInt();
		selectorPosY = stream.readInt();
		selectorSpdX = stream.readInt();
		selectorSpdY = stream.readInt();
		playerScore = stream.readInt();
		scrollX = stream.readInt();
		scrollY = stream.readInt();
		// Everything read from here on overwrites the state prepareGame built.
		loadSquirrels(stream);
		loadActions(stream);
		loadBonuses(stream);
		loadCollisions(stream);
	}

	public void loadGame(String storeName)
	{
		try
		{
			rsobj_loadsave = RecordStore.openRecordStore(storeName, false);
			// Only the first enumerated record is read. A read error leaves the game partly
			// loaded, with no report.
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

	/**
	 * Returns true only when the store exists and holds at least one record.
	 */
	public boolean canLoadGame(String storeName)
	{
		boolean result;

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

		try
		{
			// w and h are frame counts across and down, not pixel sizes. A 64x32 image with w=4
			// and h=2 gives 16x16 frames. A missing image throws here and yields null.
			t = new Sprite(image1 = createImage(strFileName), image1.getWidth() / w, image1.getHeight() / h);
		}
		catch (Exception e)
		{
			t = null;
		}

		// This call and createImage each advance loading progress, so a sprite loaded from a file
		// counts twice.
		updateLoadingProgress(1);
		image1 = null;
		garbageCollect();
		return t;
	}

	final Sprite createSprite(Image image1, int w, int h)
	{
		Sprite t = null;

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
				// Each entry must be an index from 0 to 51 into resImage. A null array clears
				// every slot.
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
		// strBase must contain at least one space, or this divides by zero. Each gap gets one or
		// two extra spaces, and at most iNum gaps are widened. For "a b c" with iNum 4, the result
		// is "a   b   c".
		int spaces = iNum / getCharsCount(strBase, ' ');
		if (spaces < 1) spaces = 1;
		if (spaces > 2) spaces = 2;
		if (spaces == 2) str2 = "  ";
		int i = 0;
		stringBuffer.setLength(0);
		stringBuffer.append(strBase);
		for (int j = stringBuffer.length(); i < j && iNum > 0; i++)
		{
			if (stringBuffer.charAt(i) == ' ')
			{
				stringBuffer.insert(i, str2);
				// Skips past the inserted spaces so the same gap is not widened again.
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
		//строка, которую будем модефицировать
		String modStr = str1.concat(" ");
		int strWidth = 0;
		int beginIndex = 0, endIndex = 0;
		int beginIndex_ = 0;
		while ((endIndex = modStr.indexOf(" ", beginIndex)) != -1)
		{
			int tempWidth = strWidth + selectedFont.stringWidth(modStr.substring(beginIndex, endIndex));

			int enterIndex = modStr.substring(beginIndex_, beginIndex).indexOf('\n');

			if (tempWidth <= maxWidth && enterIndex == -1)
			{
				// The 7 px is the width allowed for the space after a word.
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
					// A single word wider than maxWidth becomes its own line, unbroken.
					if (beginIndex_ == beginIndex)
					{
						result.addElement(modStr.substring(beginIndex, endIndex));
						beginIndex = endIndex;
					}
					else
					{
						if (!modStr.substring(beginIndex_, beginIndex).trim().equals(""))
						{
							String str = modStr.substring(beginIndex_, beginIndex);
							// Full lines are justified to hintWidth, not to maxWidth. The last
							// line and lines ending at '\n' are left ragged.
							result.addElement(addSpaces(str, (hintWidth - selectedFont.stringWidth(str)) / selectedFont.stringWidth(" ")));
						}
					}
					beginIndex_ = beginIndex;
				}
			}
		}
		if (!modStr.substring(beginIndex_, beginIndex).trim().equals(""))
		{
			result.addElement(modStr.substring(beginIndex_, beginIndex));
		}
		return result;
	}

	static int hintWidth;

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
			reader = new InputStreamReader(resourceSrc);
			while ((tmpInt = reader.read()) != -1)
			{
				stringBuffer.append((char) tmpInt);
			}
			reader = null;
			resourceSrc = null;
			tmpSuccess = true;
			garbageCollect();
		}
		catch (Exception e)
		{

		}
		// The bytes were read one per char, so they are turned back into bytes and decoded as
		// UTF-8.
		String tmp = fromUTF8(stringBuffer.toString().getBytes());
		stringBuffer.setLength(0);
		stringBuffer.append(tmp);
		tmp = null;
		garbageCollect();
		return tmpSuccess;
	}

	static byte[] PNG_header =
			{
					(byte)0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0x00, 0x00, 0x00, 0x0D, 0x49, 0x48, 0x44, 0x52, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x08, 0x03, 0x00, 0x00, 0x00
			};

	static byte[] PNG_End =
			{
					0x00, 0x00, 0x00, 0x00, 0x49, 0x45, 0x4E, 0x44, (byte)0xAE, 0x42, 0x60, (byte)0x82
			};

	// Builds an indexed-colour PNG in memory from one byte per pixel and an RGB palette
	public static final Image pngcreate(int w, int h, int palsize, byte[] pixeldata, byte[] palette_rgb, int trnslastindex, int rotation, int dataofs, int paletteofs)
	{

		int x, y, src, dst, a;

		int oldx = w;
		if (rotation > 3)
		{
			w = h;
			h = oldx;
		}

		// The constant 80 is the signature, IHDR, PLTE, IDAT and IEND overhead plus 11 bytes of
		// zlib framing. Each of the h rows adds one filter byte. For example, w=16, h=16 and
		// palsize=4 gives 80+12+272 = 364.
		pngsize = 80 + 3 * palsize + (w + 1) * h;

		if (trnslastindex > -1) pngsize += 13 + trnslastindex;

		data = new byte[pngsize];

		for (int i = 0; i < PNG_header.length; ++i) data[i] = PNG_header[i];

		// Only the low byte of each dimension is written, so w and h must be below 256.
		data[19] = (byte)w;
		data[23] = (byte)h;

		dataptr = 29;

		// Covers the IHDR type and its 13 data bytes, which sit at offsets 12 to 28.
		writeInt(calc_crc(data, 12, 17));

		//Palette
		writeInt(3 * palsize);
		crcfrom = dataptr;
		writeInt(0x504C5445);
		for (int i = 0; i < 3 * palsize; ++i)
			data[dataptr++] = palette_rgb[i + paletteofs * 3];
		writeInt(calc_crc(data, crcfrom, dataptr - crcfrom));

		if (trnslastindex > -1)
		{
			//Transparency
			writeInt(trnslastindex + 1);
			crcfrom = dataptr;
			writeInt(0x74524E53);
			// Palette entries before trnslastindex are opaque and entry trnslastindex is fully
			// transparent.
			for (int i = 0; i < trnslastindex; ++i) data[dataptr++] = (byte)0xFF;
			data[dataptr++] = 0x00;
			writeInt(calc_crc(data, crcfrom, dataptr - crcfrom));
		}

		//IDAT
		int idatLen = (w + 1) * h;
		// The 11 bytes are the 2 zlib header bytes, the 5-byte stored-block header and the 4-byte
		// Adler-32. A single stored block allows at most 65535 bytes, so (w+1)*h must not exceed
		// that.
		writeInt(0x0B + idatLen);
		crcfrom = dataptr;
		writeInt(0x49444154);
		data[dataptr++] = (byte)0x78;            //- deflate/32K header
		data[dataptr++] = (byte)0xDA;            //- zlib flags, maximum compression
		data[dataptr++] = 0x01;                  //- stored, final block
		data[dataptr++] = (byte)(idatLen & 0xFF);      //- block size, low byte first and ones complement
		data[dataptr++] = (byte)((idatLen >>> 8) & 0xFF);

		data[dataptr] = (byte)~data[dataptr - 2];
		dataptr++;
		data[dataptr] = (byte)~data[dataptr - 2];
		dataptr++;

		int adler = dataptr;

		// Every row starts with filter byte 0. For rotations 4 and 5, w and h are already swapped,
		// so the source rows are h pixels long.
		switch (rotation)
		{
			case 0:
				//0-As is
				for (src = dataofs, y = 0; y < h; y++)
				{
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
		int s2 = 0;
		// Adler-32 runs over the uncompressed rows, filter bytes included.
		for (a = 0; a < idatLen; a++)
		{
			s1 = (s1 + (data[adler + a] & 0xFF)) % 65521;
			s2 = (s2 + s1) % 65521;
		}
		writeInt(s2 << 16 | s1);
		writeInt(calc_crc(data, crcfrom, dataptr - crcfrom));

		//IEND
		for (int i = 0; i < PNG_End.length; ++i) data[dataptr++] = PNG_End[i];

		garbageCollect();

		Image out = Image.createImage(data, 0, dataptr);

		garbageCollect();

		data = null;
		garbageCollect();

		return out;
	}

	/**
	 * pngcreate builds into these statics, so two builds must never overlap.
	 */
	static int dataptr, crcfrom, pngsize;
	static byte[] data;

	/**
	 * Writes big-endian into data at dataptr and advances it by 4.
	 */
	public static final void writeInt(long value)
	{
		data[dataptr++] = (byte)((value >>> 24) & 0xFF);
		data[dataptr++] = (byte)((value >>> 16) & 0xFF);
		data[dataptr++] = (byte)((value >>> 8) & 0xFF);
		data[dataptr++] = (byte)(value & 0xFF);
	}

	static int[] crc_table;

	/**
	 * CRC-32 over iLen bytes. crc_table must hold the 256-entry table before the first call.
	 */
	public static final long calc_crc(byte[] piArray, int iOffset, int iLen)
	{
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
			InputStream is = getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString());

			is.skip((long)offset);

			if (sz == 0)
				sz = (((is.read() & 0xff) << 24) | ((is.read() & 0xff) << 16) | ((is.read() & 0xff) << 8) | (is.read() & 0xff));

			final byte[] rawData = new byte[sz];

			// A single read may return fewer bytes than requested, and the rest of rawData then
			// stays zero.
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

	/**
	 * The file holds a count byte, then for each tile a width byte, a height byte and w*h palette
	 * indices. Passing trnslastindex 0 makes palette index 0 transparent. A tile that fails to
	 * build is left null.
	 */
	public final Image[] loadTilesFromBin(String filename, byte[] palette)
	{
		try
		{
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(filename));
			int tilsnum = dis.readUnsignedByte();  //number of tiles
			Image tmpI;
			Image tils[] = new Image[tilsnum];
			for (int x = 0; x < tils.length; x++)
			{
				int w = (char)dis.readUnsignedByte();
				int h = (char)dis.readUnsignedByte();

				byte[] rawData = new byte[w * h];

				dis.read(rawData, 0, rawData.length); //непосредственно данные

				tmpI = null;
				try
				{
					tmpI = pngcreate(w, h, palette.length / 3, rawData, palette, 0, 0, 0, 0);
				}
				catch (Exception e) {}

				tils[x] = tmpI;
				tmpI = null;
				garbageCollect();
			}

			dis.close();
			return tils;

		}
		catch (Exception e) {}

		return null;
	}

	public void playSong(String filename, int loopCount)
	{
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

			// The player must be realized before its VolumeControl can be fetched.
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
		if (musicPlayer != null)
		{
			((VolumeControl)musicPlayer.getControl("VolumeControl")).setLevel(v);
		}
	}

	public boolean musicPlaying()
	{
		if (musicPlayer == null) return false;

		return (musicPlayer.getState() & Player.STARTED) == Player.STARTED;
	}

	static void vibrate(int ms)
	{

	}

	final void stopMusic()
	{
		try
		{
			if ((musicPlayer != null))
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
		// The sign follows nextInt, so the result lies between -(x-1) and x-1.
		return randGenerator.nextInt() % x;
	}

	static final int getRandomUInt(int x)
	{
		return Math.abs(randGenerator.nextInt() % x);
	}

	static final byte getRandomByte(int x)
	{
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
		levelWidthPx = arenaWidthPx;
		levelHeightPx = arenaHeightPx;

		// Cells are 14 px, with rounding to the nearest cell. For example, 240 px gives (240+7)/14
		// = 17 cells.
		collisionsWidth = (levelWidthPx + 7) / 14;

		collisionsHeight = (levelHeightPx + 7) / 14;

		resetCollisions();

		collisions = new byte[collisionsWidth][collisionsHeight];
		// Can list up to a third of the cells, each stored as y*collisionsWidth+x.
		modifiedCollisions = new int[collisionsWidth * collisionsHeight / 3];
		resetIntsArray(modifiedCollisions);
	}

	static final void setCollision(int x, int y, byte value)
	{
		if (x < 0) return;
		if (y < 0) return;
		if (x >= collisionsWidth) return;
		if (y >= collisionsHeight) return;

		collisions[x][y] = value;
	}

	static final void modifyCollision(int x, int y, byte value)
	{
		if (x < 0) return;
		if (y < 0) return;
		if (x >= collisionsWidth) return;
		if (y >= collisionsHeight) return;

		collisions[x][y] = value;
		addUniqueIntToArray(modifiedCollisions, y * collisionsWidth + x);
	}

	final void removeCollision(int x, int y)
	{
		modifyCollision(x, y, (byte) 0);
		updateClifCollisions();
	}

	static final byte getCollision(int x, int y)
	{
		// Cells outside the grid read as 10, so off-map positions are never free.
		if (x < 0) return 10;
		if (y < 0) return 10;
		if (x >= collisionsWidth) return 10;
		if (y >= collisionsHeight) return 10;

		return collisions[x][y];
	}

	// A pit: the two cells from y downwards are both free
	final boolean isPit(int x, int y)
	{
		if (x < 0) return false;
		if (x > collisionsWidth - 1) return false;

		byte blocks = 0;

		// y must not be negative. Returns false when the grid ends less than two cells below y.
		for (int cy = y; cy < collisionsHeight && blocks < 2; ++cy, blocks++)
		{
			if (collisions[x][cy] != 0) return (blocks >= 2);
		}

		return (blocks >= 2);
	}

	static byte[][] collisions;
	static int[] modifiedCollisions;

	static int level, levelTime;

	// Map
	static int levelWidthPx, levelHeightPx;

	static int collisionsWidth, collisionsHeight;
	static int selectorPosX, selectorPosY, selectorSpdX, selectorSpdY;

	static int playerScore;

	static int scrollX, scrollY;
}
