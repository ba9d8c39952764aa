/*
 * Runs a full-screen game shell: the constructor reads a packed resource file of offset tables,
 * texts and tile data, then starts a thread whose run loop plays an intro countdown, shows the
 * main menu and passes key input to a GameBoard during play. Images are shared through reference
 * counts that loadSprites, loadPageData and releaseSprites adjust, and updateImageRefs loads or
 * drops them while a progress bar is painted. Drawing goes from packed frame entries through
 * drawSpriteGroup to drawTile, which decodes tile records and draws them with clipping, rotation
 * or flipping. Modal loops such as runMenu and runMenuDetail poll keys on the game thread and
 * repaint synchronously, while paint draws by screenState and overlays dialogs, progress and
 * transitions. Key events only record state, which pollKey consumes once per loop pass.
 */
package LordaVo;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//=====游戏主界面
public class MenuCanvas extends FullCanvas implements Runnable
{

	/**
	 * Element types for readArray and writeArray: UTF strings, ints, shorts and raw bytes.
	 */
	static final byte MODE_STRING = 0;
	static final byte MODE_INT    = 1;
	static final byte MODE_SHORT  = 2;
	static final byte MODE_RAW    = 3;

	/*PPWestII类别变量*/
	private    String          resourcePath         = "/res.png";
	/**
	 * One image file per slot; updateImageRefs loads images[i] from imageNames[i], so slot numbers
	 * in sprite and page data index this list.
	 */
	private    String[]        imageNames           =
	{
		"/st.png",  "/mt.png", "/work.png",  "/mm.png",   "/num.png",   "/2.png",
		"/3.png",   "/lighting.png", "/map.png",  "/1.png",     "/4.png",
		"/tree.png", "/kuang.png", "/coin.png",  "/co.png",   "/bx.png",
		"/2fh.png", "/4fh.png"
	};
	/**
	 * Sized from resource table 3; a slot stays null until its reference count is positive and a
	 * load pass runs.
	 */
	protected  Image[]         images;
	private   boolean          showProgress         = true;
	/**
	 * All counts start at 1, so the first load pass with flag 2 fetches every image; a count at or
	 * below 0 frees its image on the next such pass.
	 */
	private    byte[]          imageRefCounts;
	/**
	 * Offset tables from the resource header, each offset measured from the file start: table 2
	 * locates byte blocks, 3 sizes the image array, 4 locates sprite sets and 5 locates map pages.
	 */
	private    int[][]         resourceTables;
	/**
	 * Two packed ints per tile, decoded in drawTile and fillTileBounds.
	 */
	private    int[]           tileData;
	/**
	 * Lists of packed parts; a frame entry with its top bit set names one of these by its low 31
	 * bits.
	 */
	protected  int[][]         spriteGroups;
	protected  int[][][]       frameGroups;
	protected  int[]           groupInfos;
	/**
	 * Newline-separated strings; this class uses 0 for the main menu, 1 for the in-game menu, 2
	 * for help, 3 for credits, 4 for status lines and 5 for dialog button labels.
	 */
	protected  String[]        texts;
	protected  int[]           globalScript;

	static final int KEY_CLEAR       = -8;

	/**
	 * Defaults that the constructor replaces with the canvas size.
	 */
	static short               screenWidth          = 128;
	static short               screenHeight         = 128;
	static byte                style               = 0;
	/**
	 * Pairs of key codes, from and to, applied in keyPressed; only codes that fit in a byte can
	 * match.
	 */
	private    byte[]          keyMap               = null;

	private Thread             gameThread;
	/**
	 * Key state shared by keyPressed, keyReleased and pollKey: the held code, a repeat countdown
	 * where -1 marks a fresh press not yet reported, a post-release window that decides whether
	 * the next press gets a repeat delay, and a release waiting to clear the key after the next
	 * poll.
	 */
	private int                heldKey              = 0;
	private byte               repeatTimer          = 0;
	private byte               releaseTimer         = 0;
	private int                releasePending       = 0;
	/**
	 * Counts down during the intro and the exit screen; otherwise it rises on every loop pass and
	 * drives frame animation.
	 */
	private int                tickCounter          = 9;
	/**
	 * Cursor of the open menu, or the first visible line of a scrolled page or dialog.
	 */
	private int                scrollPos;
	/**
	 * Number of scroll positions of the current page or dialog; 0 means everything fits.
	 */
	private int                pageCount;
	private int                originX;
	private int                originY;
	/**
	 * Load progress in percent; paint shows a bar while it is above 0, and updateImageRefs sets it
	 * to -1 when loading ends.
	 */
	private byte               progress;

	private byte               optionCount;
	protected  Font            font                 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	/**
	 * Row height of every text list: the font height plus 2 pixels.
	 */
	protected  byte            lineHeight          = (byte)(font.getHeight() + 2);
	/**
	 * Selects what paint draws and what run does; it starts at SCREEN_LOADING, which is 0.
	 */
	private byte               screenState;
	/**
	 * UI sprite set 2: element 0 holds its image slots and element 1 its frames; frame 0 draws box
	 * corners and edges, frame 1 soft-key hints and scroll arrows, frame 2 menu arrows, and entry
	 * 3 gives drawNumber its digit tile.
	 */
	Vector        sprites              = new Vector();
	/**
	 * Title animation; it is reloaded with different sets during the intro and the exit and
	 * released while a game runs.
	 */
	private   Vector        titleSprites         = new Vector();
	protected Vector        helpSprites          = new Vector();
	private GameBoard        board;                   //--核心
	private String[]         creditLines;
	private boolean          exitFlag             = false;
	private boolean          paused               = false;
	/**
	 * Every state from SCREEN_INTRO up lets updateImageRefs show load progress; only
	 * SCREEN_LOADING does not.
	 */
	private final byte       SCREEN_LOADING              = 0;
	private final byte       SCREEN_INTRO        = 1;
	private final byte       SCREEN_HELP         = 2;
	private final byte       SCREEN_ABOUT        = 3;
	private final byte       SCREEN_MENU         = 100;
	private final byte       SCREEN_GAME         = 101;
	private final byte       SCREEN_EXIT         = 102;
	/**
	 * Whether the open menu accepts the back keys and shows the cancel hint.
	 */
	private boolean          canCancel           = true;
	/**
	 * Items of the running menu; a non-null value makes paint draw the list.
	 */
	private String[]         menuItems              = null;
	/**
	 * Wrapped text of the open dialog; a non-null value makes paint draw the dialog box.
	 */
	private String[]        bodyLines            = null;

	private String[]         footerItems           = null;

	/**
	 * Dialog box size in pixels; bodyTop is its top edge and bodyFlags holds the flags passed to
	 * runMenuDetail.
	 */
	private short            bodyWidth;

	private short            bodyHeight;
	private short            bodyTop;
	private byte             bodyFlags;
	/**
	 * Index of the highlighted footer item in a choice dialog.
	 */
	private byte             selectedFooter;
	/**
	 * Frame entry drawn at the left of the dialog text; its width narrows the wrap width.
	 */
	private int[]            highlightTile        = null;
	/**
	 * Dialog flags for runMenuDetail: the OK button on the left, the back or close button on the
	 * right, and a full redraw of the board when the box closes. The low byte of a dialog result
	 * is the flag of the button that closed it.
	 */
	static final byte        FLAG_OK             = 1;
	static final byte        FLAG_BACK           = 2;
	static final byte        FLAG_CLOSE          = 4;
	static final byte        FLAG_REDRAW         = 8;
	/**
	 * Transition bar style 0 to 3, or -1 for none; transitionSize is the current bar thickness.
	 */
	private byte             transitionType       =-1;
	private byte             transitionSize;

	//--核心代码

	/*类初始化*/
	public MenuCanvas()
	{
		// Header int: bits 24 to 31 give the number of offset tables, and bit 23 says whether a
		// trailer with style, screen size and key map follows the frame groups. A read failure
		// ends construction early, and the thread is then never started.
		try
		{
			InputStream        input      = getClass().getResourceAsStream(resourcePath);
			DataInputStream    data      = new DataInputStream(input);
			int header       = data.readInt();                //--包含文件指针数量
			boolean hasTrailer = (header >> 23 & 1) != 0;
			this.resourceTables = new int[header >> 24][];

			//--预加载索引数据
			for (int i     = 0; i < this.resourceTables.length; i++)
			{
				this.resourceTables[i] = (int[])readArray(data, 0, MODE_INT);
			}
			this.images         = new Image[this.resourceTables[3].length];        //--image[]以指针为大小
			this.imageRefCounts = new byte[this.images.length];
			for (int i     = 0; i < this.imageRefCounts.length; i++)
			{
				this.imageRefCounts[i] = 1;
			}
			// A UTF string at this point is read and discarded so that the texts that follow can
			// be read.
			data.readUTF();
			this.texts         = (String[])readArray(data, 0, MODE_STRING);
			this.globalScript     = (int[])readArray(data, 0, MODE_INT);
			// The tile count is doubled because each tile takes two ints.
			this.tileData     = (int[])readArray(data, data.readShort() << 1, MODE_INT);
			int spriteCount      = data.readShort();
			this.spriteGroups = new int[spriteCount][];
			for (int i   = 0; i < spriteCount; i++)
			{
				this.spriteGroups[i] = (int[])readArray(data, 0, MODE_INT);
			}
			// Each frame group is an int of group info, a byte frame count and that many
			// length-prefixed int arrays.
			int           frameGroupCount   = data.readByte();
			this.groupInfos     = new int[frameGroupCount];
			this.frameGroups   = new int[frameGroupCount][][];
			for (int i    = 0; i < frameGroupCount; i++)
			{
				this.groupInfos[i]   = data.readInt();
				byte           frameCount       = data.readByte();
				this.frameGroups[i] = new int[frameCount][];
				for (int j    = 0; j < frameCount; j++)
				{
					this.frameGroups[i][j] = (int[])readArray(data, 0, MODE_INT);
				}
			}
			if (hasTrailer)
			{
				style     = data.readByte();
				screenWidth     = data.readShort();
				screenHeight    = data.readShort();
				byte          keyCount            = data.readByte();
				if (keyCount > 0)
				{
					// The count is doubled because the map stores its codes in from and to pairs.
					this.keyMap = (byte[])readArray(data, keyCount << 1, MODE_RAW);
				}
			}
			data.close();
			// The real canvas size overrides both the defaults and any size read from the trailer.
			screenWidth  = (short)getWidth();
			screenHeight = (short)getHeight();
			// Sprite set 0 is loaded with a full load pass while the state is still
			// SCREEN_LOADING, so no progress bar is shown for it.
			loadSprites(0, this.titleSprites, true);

			this.gameThread = new Thread(this);
			this.gameThread.start();
		}
		catch (Exception exception)
		{
		}
	}

	/*被loadPageData()调用*/
	void clearPageData(GameBoard board)
	{
		// Old page image references are decremented without a load pass, so those images stay
		// loaded until the next pass with flag 2 frees them.
		board.sprites.removeAllElements();
		board.units.removeAllElements();

		updateImageRefs(board.imageIndexes, 0);
		board.imageIndexes   = null;

		board.mapName  = null;
		board.layoutParams    = null;
		board.bitMasks        = null;
		board.tileIds          = null;
		board.dialogLines     = null;
		board.scripts        = null;
		board.cellGrid        = null;
	}

	/*从资源文件读取地图页数据*/
	boolean loadPageData(int pageIndex, GameBoard board, boolean expand)
	{
		// The board is cleared before the index check, so a rejected page index leaves it empty
		// and the method returns false.
		clearPageData(board);
		if ((this.resourceTables[5] == null) ||
				(pageIndex < 0) ||
				(pageIndex >= this.resourceTables[5].length))
		{
			return false;
		}

		InputStream        input = getClass().getResourceAsStream(resourcePath);
		DataInputStream    data = new DataInputStream(input);
		try
		{
			try
			{
				// A page is read from its table 5 offset field by field: name, image slots, the
				// dialog lines and script of link 0, 12 layout bytes, five masks, tile ids, two
				// kind lists, further links and the cell grid.
				data.skip(this.resourceTables[5][pageIndex]);
				board.mapName  = data.readUTF();
				board.imageIndexes    = (short[])readArray(data, 0, MODE_SHORT);

				String[]        mapList   = (String[])readArray(data, 0, MODE_STRING);
				int[]           mapIndex   = (int[])readArray(data, 0, MODE_INT);
				board.layoutParams   = new byte[12];
				data.read(board.layoutParams);
				// A fixed length passed here means no length prefix is read: five ints for the
				// masks and tileCount * 2 shorts for the tile ids.
				board.bitMasks       = (int[])readArray(data, 5, MODE_INT);
				short          tileCount     = data.readShort();
				if (tileCount > 0)
				{
					board.tileIds    = (short[])readArray(data, tileCount * 2, MODE_SHORT);
				}
				for (int i = 0; i < 2; i++)
				{
					short          len    = data.readShort();
					board.kindIds[i]   = new byte[len];
					data.read(board.kindIds[i]);
				}
				short          linkCount       = data.readShort();
				// Slot 0 holds the page's own lists read earlier, so link i from the file lands at
				// i + 1.
				board.dialogLines  = new String[linkCount + 1][];
				board.scripts   = new int[linkCount + 1][];
				board.dialogLines[0]    = mapList;
				board.scripts[0]   = mapIndex;
				for (int i = 0; i < linkCount; i++)
				{
					board.dialogLines[i + 1] = (String[])readArray(data, 0, MODE_STRING);
					board.scripts[i + 1]  = (int[])readArray(data, 0, MODE_INT);
				}
				byte           mapWidth   = data.readByte();
				byte           mapHeight  = data.readByte();
				// Rows are read with the width as a fixed length; a width of 0 would make
				// readArray read a length prefix for each row instead.
				board.cellGrid    = new int[mapHeight][];
				for (int i    = 0; i < mapHeight; i++)
				{
					board.cellGrid[i]  = (int[])readArray(data, mapWidth, MODE_INT);
				}

				// Both grid dimensions are combined with per-axis steps from layoutParams 6 to 9;
				// with width 10, height 8, params 6 = 16 and 9 = 0, the first value is 160.
				board.viewRect[ 8]   = (short)(mapWidth * board.layoutParams[ 6] + mapHeight * board.layoutParams[ 9] );
				board.viewRect[ 9]   = (short)(mapHeight * board.layoutParams[ 8] + mapWidth * board.layoutParams[ 7] );
				board.viewRect[10] = (short)mapWidth;
				board.viewRect[11] = (short)mapHeight;
			}
			catch (Exception exception)
			{
			}
			// After a failure inside the page, the fields read so far remain, the stream is still
			// closed, references are still added and the method returns true.
			data.close();
			// expand adds the load pass (flags 3); without it the references are only counted up
			// (flags 1).
			updateImageRefs(board.imageIndexes, expand?3 : 1);
		}
		catch (Exception exception)
		{
		}
		return true;
	}

	/*按类型从流中读取数组*/
	protected Object readArray(DataInputStream data, int len, int mode) throws Exception
	{
		// A len of 0 or less means the length comes from a short prefix; a prefix of 0 or less
		// returns null, which matches writeArray writing 0 for a null array.
		if (len <= 0)
		{
			len  = data.readShort();
		}
		if (len <= 0)
		{
			return null;
		}
		// An unknown mode reads nothing further and returns null.
		switch (mode)
		{
			case   MODE_RAW:
			{
				byte[] array = new byte[len];
				data.read(array);
				return array;
			}
			case   MODE_SHORT:
			{
				short[] array = new short[len];
				for (int i = 0; i < array.length; i++)
				{
					array[i] = data.readShort();
				}
				return array;
			}
			case MODE_INT:
			{
				int[] array   = new int[len];
				for (int i = 0; i < array.length; i++)
				{
					array[i] = data.readInt();
				}
				return array;
			}
			case MODE_STRING:
			{
				String[] array = new String[len];
				for (int i = 0; i < array.length; i++)
				{
					array[i] = data.readUTF();
				}
				return array;
			}
		}
		return null;
	}

	/*按类型向流中写入数组*/
	protected void   writeArray(DataOutputStream data, Object array, int mode) throws Exception
	{
		int i;
		// Every array gets a short length prefix, so it reads back only through readArray with len
		// 0; a length of 40000 would read back as a negative count and give null.
		if (array == null)
		{
			data.writeShort(0);
			return;
		}
		switch (mode)
		{
			case MODE_STRING:
			{
				String[]        arr       = (String[])array;

				data.writeShort(arr.length);
				for (i     = 0; i < arr.length; i++)
				{
					data.writeUTF(arr[i]);
				}
				break;
			}
			case MODE_SHORT:
			{
				short[] arr   = (short[])array;

				data.writeShort(arr.length);
				for (i   = 0; i < arr.length; i++)
				{
					data.writeShort(arr[i]);
				}
				break;
			}
			case   MODE_INT:
			{
				int[] arr   = (int[])array;

				data.writeShort(arr.length);
				for (i   = 0; i < arr.length; i++)
				{
					data.writeInt(arr[i]);
				}
				break;
			}
			case   MODE_RAW:
			{
				byte[] arr = (byte[])array;

				data.writeShort(arr.length);
				data.write(arr);
				break;
			}
		}
	}

	/*更新图片引用计数,按需加载或释放图片*/
	void updateImageRefs(short[] imageIndexes, int flags)
	{
		int i;
		// Bit 0 of flags chooses between an increment and a decrement for each listed slot; slots
		// outside the image array are skipped, and a null list goes straight to the load pass
		// check.
		if (imageIndexes != null)
		{
			for (i = 0; i < imageIndexes.length; i++)
			{
				short          imageIndex   = imageIndexes[i];
				if ((imageIndex < 0) || (imageIndex >= this.images.length))
				{
					continue;
				}

				if ((flags & 1) != 0)
				{
					this.imageRefCounts[imageIndex]++;
				}
				else
				{
					this.imageRefCounts[imageIndex]--;
				}
			}
		}
		// Without bit 1 only the counts change; no image is loaded or freed.
		if ((flags & 2) == 0)
		{
			return;
		}

		// The first pass frees images whose count has fallen to 0 or below and counts the slots
		// that still need loading.
		int imageCount    = 0;
		for (i     = 0; i < this.imageRefCounts.length; i++)
		{
			if (this.imageRefCounts[i] <= 0)
			{
				this.images[i] = null;
			}
			else if (this.images[i] == null)
			{
				imageCount++;
			}
		}
		if (imageCount <= 0)
		{
			return;
		}
		// Progress is shown only after SCREEN_LOADING; it starts at 10, and each loaded image adds
		// its share of the remaining 90.
		if (this.screenState >= SCREEN_INTRO)
		{
			this.progress = 10;
			repaintNow();
		}

		int loadedCount   = 0;
		try
		{
			for (i      = 0; i < this.imageRefCounts.length; i++)
			{
				if ((this.imageRefCounts[i] <= 0) || (this.images[i] != null))
				{
					continue;
				}

				this.images[i]  = Image.createImage(this.imageNames[i]);
				loadedCount++;
				if (this.screenState >= SCREEN_INTRO)
				{
					// With three images to load, progress reads 40, then 70, then 100.
					this.progress  = (byte)(10 + 90 * loadedCount / imageCount);
					repaintNow();
				}
			}
			// Setting -1 hides the bar, and the synchronous repaint shows the change before the
			// caller continues.
			if (this.progress >= 0)
			{
				this.progress  =-1;

				repaintNow();            //强制立即刷新
			}
		}
		catch (Exception exception)
		{
		}
	}

	/*被loadSprites()调用*/
	void releaseSprites(Vector sp)
	{
		// Element 0 of a sprite vector is its image slot list, so its references are dropped
		// before the vector is emptied; no load pass runs here.
		if (sp.size() > 0)
		{
			updateImageRefs((short[])sp.elementAt(0), 0);
		}
		sp.removeAllElements();
	}

	/*从资源文件加载精灵数据到Vector*/
	boolean loadSprites(int index, Vector sp, boolean expand)
	{
		// The previous contents of sp are released first, so reloading the same set keeps the
		// counts balanced.
		releaseSprites(sp);
		InputStream      input  =getClass().getResourceAsStream(this.resourcePath);
		DataInputStream data    = new DataInputStream(input);
		short[] imageIndex                                       =null;
		try
		{
			try
			{
				// On a read failure sp stays empty, which drawSpriteVector and getSpriteBounds
				// treat as nothing to draw.
				data.skip(this.resourceTables[4][index]);
				imageIndex            = (short[])readArray(data, 0, MODE_SHORT);
				int[]           frames  = (int[])readArray(data, 0, MODE_INT);
				sp.addElement(imageIndex);
				sp.addElement(frames);
			}
			catch (Exception exception)
			{
			}
			data.close();
			// This runs even when reading failed; with expand, the load pass still frees and loads
			// by the current counts.
			updateImageRefs(imageIndex, expand?3 : 1);
		}
		catch (Exception exception)
		{
		}
		return true;
	}

	/*读取资源中的字节块*/
	byte[] readResourceBytes(int index)
	{
		InputStream      input      = getClass().getResourceAsStream(this.resourcePath);
		DataInputStream data      = new DataInputStream(input);
		byte[]          bytes        =null;
		try
		{
			try
			{
				// A block is a short length followed by that many bytes; null is returned if the
				// read fails before the array is made.
				data.skip(this.resourceTables[2][index]);
				bytes           = new byte[data.readShort()];
				data.read(bytes);
			}
			catch (Exception exception)
			{
			}
			data.close();
		}
		catch (Exception exception)
		{
		}
		return bytes;
	}

	/*被drawSpriteVector()和drawTextList()调用*/
	void drawSpriteGroup(Graphics gc, int[] frames, int x, int y, int index, int part, short clip[])
	{
		// The modulo makes an ever-growing tick cycle the frames; a negative index keeps its sign,
		// so index must be 0 or more.
		int[]           parts        = new int[]{frames[index%frames.length]};
		if
		(parts[0] >> 31 != 0)           //--二进制首位为1
		{
			parts  = this.spriteGroups[parts[0] & 0x7FFFFFFF];
		}
		for (int i = 0; i < parts.length; i++)
		{
			if ((part < 0) || (i == part))
			{
				// A part packs an 11-bit tile index in bits 20 to 30 and x and y offsets in bits
				// 10 to 19 and 0 to 9, each biased by 512; (5 << 20) | (520 << 10) | 500 draws
				// tile 5 at x + 8, y - 12. A part of 0 or more draws only that part.
				drawTile(gc,
				         parts[i] >> 20 & 0x7FF,
				         x + ((parts[i] >> 10 & 0x3FF) - 512),
				         y + ((parts[i] & 0x3FF) - 512),
				         clip, 0);
			}
		}
	}

	/*绘制Vector中的精灵帧*/
	void drawSpriteVector(Graphics gc, Vector sp, int x, int y, int index, int part)
	{
		// Both the slot list and the frames must be present; an empty or failed sprite set draws
		// nothing.
		if (sp.size() < 2)
		{
			return;
		}
		drawSpriteGroup(gc, (int[])sp.elementAt(1), x, y, index, part, null);
	}

	/*被drawNumber()和drawSpriteGroup()调用,绘制图块*/
	void drawTile(Graphics gc, int tileIndex, int x, int y, short[] clip, int shiftX)
	{
		// The first int holds the image slot in bits 24 to 31 and the source x and y in bits 12 to
		// 23 and 0 to 11, each biased by 2048; the second holds the transform, width and height.
		// shiftX moves the source window right, which drawNumber uses to pick glyphs.
		int           index    = tileIndex << 1;
		Image        img      = this.images[tileData[index] >> 24 & 0xFF];
		int           offsetX   = (tileData[index] >> 12 & 0xFFF) - 2048 + shiftX;
		int           offsetY   = (tileData[index] & 0xFFF) - 2048;
		int           transform = tileData[index+1] >> 24 & 0xFF;
		int           w        = tileData[index+1] >> 12 & 0xFFF;
		int           h       = tileData[index+1] & 0xFFF;
		if (img == null)
		{
			return;
		}
		// The tile is centred on x, y: a 12 by 8 tile at 40, 30 covers 34 to 46 across and 26 to
		// 34 down.
		int           x0       = x - (w >> 1);
		int           y0       = y - (h >> 1);
		int           left       = x0;
		int           top       = y0;
		int           right       = w + left;
		int           bottom       = h + top;
		// clip is left, top, right, bottom, and it can only shrink the drawn area.
		if (clip != null)
		{
			if (left < clip[0])
			{
				left  = clip[0];
			}
			if (top < clip[1])
			{
				top  = clip[1];
			}
			if (right > clip[2])
			{
				right  = clip[2];
			}
			if (bottom > clip[3])
			{
				bottom  = clip[3];
			}
		}
		if ((right <= left)
				||(bottom <= top)
				||(left >= screenWidth)
				||(top >= screenHeight)
				||(right <= 0)
				||(bottom <= 0))
		{
			return;
		}

		// The whole image is drawn shifted so that the tile region lands at x0, y0, and the clip
		// hides the rest; with a source offset of 20, 0 and x0, y0 of 34, 26, the image goes to
		// 14, 26.
		gc.setClip(left, top, right - left, bottom - top);
		// Transforms 1 to 5 draw rotated or flipped through DirectGraphics, measuring the region
		// from the far image edge where edges swap; any other value draws nothing.
		DirectGraphics dg       = transform == 0?null : DirectUtils.getDirectGraphics(gc);
		switch (transform)
		{
			case 0:
				gc.drawImage(img,         x0 - offsetX,                   y0 - offsetY,      Graphics.TOP | Graphics.LEFT);
				break;
			case 1:
				dg.drawImage(img,         x0 - offsetY,                   y0 - (img.getWidth() - offsetX - w),              Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_90);
				break;
			case 2:
				dg.drawImage(img,         x0 - (img.getWidth() - offsetX - w),              y0 - (img.getHeight() - offsetY - h), Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_180);
				break;
			case 3:
				dg.drawImage(img,         x0 - (img.getHeight() - offsetY - h), y0 - offsetX,     Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_270);
				break;
			case 4:
				dg.drawImage(img,         x0 - (img.getWidth() - offsetX - w),              y0 - offsetY,      Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
				break;
			case 5:
				dg.drawImage(img,         x0 - offsetX,                   y0 - (img.getHeight() - offsetY - h), Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
				break;
		}
		// The clip is reset to the full screen so that later drawing is not cut to this tile.
		gc.setClip(0, 0, screenWidth, screenHeight);
	}

	/*计算Vector中精灵帧的边界*/
	void getSpriteBounds(int x, int y, Vector sp, int index, short[] bounds)
	{
		// bounds is left unchanged for an empty sprite set; otherwise it becomes the union of
		// every part of the chosen frame.
		if (sp.size() < 2)
		{
			return;
		}
		int[]           frames           = (int[])sp.elementAt(1);
		unionTileBounds(x, y, frames[index%frames.length], bounds, -1);
	}

	/*被unionTileBounds()调用*/
	void fillTileBounds(int x, int y, int tileIndex, short[] bounds)
	{
		// Writes left, top, right and bottom of a tile centred as in drawTile, with the half size
		// rounded down.
		int           index    = tileIndex << 1;
		int           width      = tileData[index+1] >> 12 & 0xFFF;
		int           height     = tileData[index+1] & 0xFFF;
		bounds[0] =(short)(x - (width>>1) );
		bounds[1] =(short)(y - (height>>1));
		bounds[2] = (short)( bounds[0] + width);
		bounds[3] = (short)( bounds[1] + height);
	}

	/*被getSpriteBounds(),drawTextList()和runMenuDetail()调用*/
	void unionTileBounds(int x, int y, int index, short[] bounds, int part)
	{
		// index is one frame entry, not a frame number; the first selected part sets bounds and
		// each later one widens it, so a part number past the end leaves bounds untouched.
		short[] partBounds   = new short[4];
		int[]           parts          = new int[]{index};
		int           flag       = 0;

		if (index >> 31 != 0)
		{
			parts  = this.spriteGroups[index & 0x7FFFFFFF];
		}
		if (parts.length <= 0)
		{
			return;
		}

		for (int i         = 0; i < parts.length; i++)
		{
			if ((part >= 0) && (i != part))
			{
				continue;
			}
			int          tileIndex    = parts[i] >> 20 & 0x7FF;
			int           offX     = (parts[i] >> 10 & 0x3FF) - 512;
			int           offY       = (parts[i] & 0x3FF) - 512;
			if (flag   == 0)
			{
				fillTileBounds(x + offX, y + offY, tileIndex, bounds);
				flag     = 1;
			}
			else
			{
				fillTileBounds(x + offX, y + offY, tileIndex, partBounds);
				if (bounds[0] > partBounds[0])
				{
					bounds[0] = partBounds[0];
				}
				if (bounds[1] > partBounds[1])
				{
					bounds[1] = partBounds[1];
				}
				if (bounds[2] < partBounds[2])
				{
					bounds[2] = partBounds[2];
				}
				if (bounds[3] < partBounds[3])
				{
					bounds[3] = partBounds[3];
				}
			}
		}
	}

	/*求两矩形交集,结果存入第二个*/
	static boolean intersectRects(short[] rect, short[] result)
	{
		// Rectangles are left, top, right, bottom, and x is checked first, so a false result may
		// have narrowed only the x range; [0,0,10,10] and [5,5,20,20] give [5,5,10,10] and true.
		result[0] =(short)Math.max(rect[0], result[0]);
		result[2] = (short) Math.min(rect[2], result[2] );
		if (result[2] <= result[0])
		{
			return false;
		}

		result[1] =(short)Math.max(rect[1], result[1]);
		result[3] = (short) Math.min(rect[3], result[3] );
		if (result[3] <= result[1])
		{
			return false;
		}
		return true;
	}

	/*被paint()调用,用参数替换%0-%9*/
	String formatString(String str, String[] args)
	{
		// %0 to %9 insert args by index and skip missing or null ones; % before any other
		// character emits that character, so %% gives %. With args 3 and 9, Level %0 of %1 becomes
		// Level 3 of 9.
		String str2     = "";
		for (int i = 0; i < str.length(); i++)
		{
			char           ch  = str.charAt(i);
			if (ch != '%')
			{
				str2  += ch;
			}
			else
			{
				// The character after % is always read, so a format string must not end with a
				// lone %.
				char                ch2       = str.charAt(++i);
				if ((ch2 >= '0') && (ch2 <= '9'))
				{
					int       index    = ch2 - '0';
					if ((index < args.length) && (args[index] != null))
					{
						str2  += args[index];
					}
				}
				else
				{
					str2          += ch2;
				}
			}
		}
		return str2;
	}

	/*立即重绘屏幕*/
	void repaintNow()
	{
		// serviceRepaints blocks until the pending paint has run, so loops on the game thread see
		// each frame drawn before they sleep or change state.
		repaint();
		serviceRepaints();
	}

	/*线程休眠指定毫秒*/
	void delay(int millisec)
	{
		try
		{
			Thread.sleep(millisec);
		}
		catch                       (Exception exception)
		{
		}
	}

	/*取文本,line>=0时取其中一行*/
	String getText(int index, int line)
	{
		// An out-of-range index gives null; a line below 0 returns the whole string.
		if ((index < 0)
				||(index >= this.texts.length))
		{
			return null;
		}
		if (line < 0)
		{
			return this.texts[index];
		}
		return getLine(this.texts[index], line);
	}

	/*取字符串中的第index行*/
	String getLine(String str, int index)
	{
		// Takes one newline-delimited line per pass; a line past the end gives an empty string.
		// a\nb\nc with index 1 gives b, and a trailing newline adds no extra line.
		while (str.length() > 0)
		{
			String         line;
			int newline   = str.indexOf('\n');
			if (newline < 0)
			{
				line  = str;
				str   = "";
			}
			else
			{
				line  = str.substring(0, newline);
				str  = str.substring(newline+1);
			}
			if (index <= 0)
			{
				return line;
			}
			index--;
		}
		return "";
	}

	/*被drawMenuList()调用*/
	int measureLines(String[] lines, int[] widths)
	{
		// Returns the widest line in pixels and, when widths is given, fills it per line; a
		// non-null array must hold at least one line, and widths must be at least as long.
		if (lines == null)
		{
			return 0;
		}

		int           widest       = this.font.stringWidth(lines[0]);
		if (widths != null)
		{
			widths[0]   = widest;
		}

		for (int i = 1; i < lines.length; i++)
		{
			int           width         = this.font.stringWidth(lines[i]);
			if (widths != null)
			{
				widths[i]    = width;
			}
			if (widest < width)
			{
				widest    = width;
			}
		}
		return widest;
	}

	/*按换行符拆分字符串*/
	String[]         splitLines(String str)
	{
		Vector           vector   = new Vector();
		while (true)
		{
			int        newline       = str.indexOf('\n');
			// Splitting stops at a newline in position 0, so an empty line keeps the rest in one
			// piece: a\n\nb gives a and \nb. The result always has at least one element.
			if (newline <= 0)
			{
				break;
			}
			vector.addElement(str.substring(0, newline));
			str   = str.substring(newline+1);
		}
		vector.addElement(str);
		String[]       lines        = new String[vector.size()];
		for (int i    = 0; i < vector.size(); i++)
		{
			lines[i]  = (String)vector.elementAt(i);
		}
		vector.removeAllElements();
		return lines;
	}

	/*被run()和runMenuDetail()调用*/
	String[]         wrapText(String str, int width)
	{
		Vector         vector   = new Vector();
		int          len       = str.length();
		String       str2      = "";

		// Breaks at newlines and wherever the next character would pass width, even inside a word;
		// a trailing empty segment is dropped, and an empty string gives an empty array.
		for (int i   = 0; i < len; i++)
		{
			char           ch     = str.charAt(i);
			if (ch == '\n')
			{
				vector.addElement(str2);
				str2   = "";
			}
			else
			{
				String          str3     = str2 + ch;
				// When the current line is empty and one character alone is too wide, an empty
				// line is emitted before it.
				if (this.font.stringWidth(str3) > width)
				{
					vector.addElement(str2);
					str2  = String.valueOf(ch);
				}
				else
				{
					str2   = str3;
				}
			}
		}
		if (str2.length() > 0)
		{
			vector.addElement(str2);
		}
		String[]       lines       = new String[vector.size()];
		for (int i  = 0; i < vector.size(); i++)
		{
			lines[i] = (String)vector.elementAt(i);
		}
		vector.removeAllElements();
		return lines;
	}

	/*绘制带阴影的文字*/
	static void drawShadowedText(String str, int x, int y, Graphics gc, int color1, int color2)
	{
		// The shadow is drawn one pixel down and right first, so the main text covers it.
		gc.setColor(color2);
		gc.drawString(str, x + 1, y + 1, Graphics. TOP | Graphics.LEFT);
		gc.setColor(color1);
		gc.drawString(str, x, y, Graphics. TOP | Graphics.LEFT);
	}

	/*被paint()调用*/
	void drawTextList(Graphics gc, int x, int y, int w, int h, String[] lines, int index, int[] icon)
	{
		drawFrame(gc, x, y, w, h, 34214);
		int           offsetX     = 0;
		if (icon                 !=null)
		{
			short[]   iconBounds       = new short[]{0, 0, 0, 0};
			// Subtracting the bounds origin puts the icon's top left at x, y whatever offsets its
			// parts carry, and the text starts after the icon's width.
			unionTileBounds(0, 0, icon[0], iconBounds, -1);
			drawSpriteGroup(gc, icon, x - iconBounds[0], y - iconBounds[1], this.tickCounter, -1, null);
			offsetX  += iconBounds[2] - iconBounds[0];
		}
		gc.setClip(x, y, w, h);
		int           offsetY    = y+1;
		int           count      = h / this.lineHeight;
		// A dialog with any button gives up its last row to the button strip.
		if ((this.bodyLines != null) && ((this.bodyFlags & (FLAG_OK|FLAG_BACK|FLAG_CLOSE)) != 0))
		{
			count--;
		}
		for (int i = 0; i < count; i++)
		{
			int           index2       = i + index;
			if (index2     >= lines.length)
			{
				break;
			}
			gc.setColor(16777215);
			// A line starting with # is drawn without the mark and one pixel lower, and the lines
			// after it move down two pixels in total.
			if ((lines[index2].length() > 0) && (lines[index2].charAt(0) == '#'))
			{
				offsetY++;
				drawShadowedText(lines[index2].substring(1), x + offsetX + 1, offsetY,

				                 gc, 16777215, 13634);
				offsetY++;
			}
			else
			{
				drawShadowedText(lines[index2], offsetX + x + 1, offsetY, gc, 16777215, 13634);
			}
			offsetY  += this.lineHeight;
		}
		gc.setClip(0, 0, screenWidth, screenHeight);

		// The scroll arrows follow the shared scrollPos and pageCount, not the index argument.
		if (this.scrollPos > 0)
		{
			drawSpriteVector(gc, this.sprites, screenWidth / 2+1, screenHeight-1, 1, 0);
		}
		if (this.scrollPos + 1 < this.pageCount)
		{
			drawSpriteVector(gc, this.sprites, screenWidth / 2-1, screenHeight-1, 1, 3);
		}
	}

	/*用数字图块绘制数字串*/
	protected void drawNumber(Graphics gc, int offsetX, int offsetY, String number, boolean rightAlign, short[] clip)
	{
		// Right alignment moves the start left by 6 pixels per character, so 12 aligned at 100
		// starts at 88.
		if (rightAlign)
		{
			offsetX   -= number.length() * 6;
		}
		// UI frame entry 3 is a packed part naming the digit strip tile and its offset; with fewer
		// than four entries nothing is drawn.
		int[]         template      = (int[])this.sprites.elementAt(1);
		if (template.length < 4)
		{
			return;
		}
		int index      = template[3] >> 20 & 0x7FF;
		int x    = (template[3] >> 10 & 0x3FF) - 512;
		int y    = (template[3] & 0x3FF) - 512;
		for (int i = 0; i < number.length(); i++)
		{
			char val = number.charAt(i);
			// Digits use glyphs 0 to 9 and -, / and + use 10 to 12, each glyph 5 pixels further
			// right in the strip; any other character leaves a 6-pixel gap.
			int digit = val - '0';
			switch (val)
			{
				case '-':
				{
					digit = 10;
					break;
				}
				case '/':
				{
					digit = 11;
					break;
				}
				case   '+':
				{
					digit = 12;
					break;
				}
			}
			if ((digit < 0) || (digit > 12))
			{
				offsetX  += 6;
			}
			else
			{
				int               shiftX          = digit * 5;
				drawTile(gc, index, x + offsetX, y + offsetY, clip, shiftX);
				offsetX  += 6;
			}
		}
	}

	/*被drawTextList(),drawMenuList()和paint()调用*/
	protected void drawFrame(Graphics gc, int x, int y, int width, int height, int color)
	{
		// The about page is the one screen whose frames get an opaque fill.
		if (this.screenState == SCREEN_ABOUT)
		{
			gc.setColor(color);
			gc.fillRect(x, y, width, height);
		}
		else
		{
			// points holds the four x values at 0..3 and the four y values at 4..7. The same
			// array is passed as both coordinate sources with offsets 0 and 4. The ORed high byte
			// sets the ARGB alpha, so the fill is translucent.
			DirectGraphics dg = DirectUtils.getDirectGraphics(gc);
			int[] points    =  {x,                                                        x+width,                                                        x+width,                                                       x,                                                        y,                  y,                  y+height,               y+height};
			dg.fillPolygon(points, 0, points, 4, 4, 1073741824 | color);
		}
		// Frame 0 parts 0 to 3 are the corners, part 4 repeats every 10 pixels along the
		// horizontal edges and part 5 every 8 along the vertical ones, with the bottom and right
		// edges 3 pixels further out.
		drawSpriteVector(gc, this.sprites, x,   y,   0, 0);
		drawSpriteVector(gc, this.sprites, x+width,                                y,               0, 1);
		drawSpriteVector(gc, this.sprites, x + width,           y + height, 0, 2);
		drawSpriteVector(gc, this.sprites, x,               y + height,  0, 3);
		for (int i = 10; i < width - 10; i += 10)
		{
			drawSpriteVector(gc, this.sprites, i + x, y, 0, 4);
			drawSpriteVector(gc, this.sprites, i + x, y + height + 3, 0, 4);
		}
		for (int i = 8; i < height - 8; i += 8)
		{
			drawSpriteVector(gc, this.sprites, x, y + i, 0, 5);
			drawSpriteVector(gc, this.sprites, width + x + 3, y + i, 0, 5);
		}
	}

	/*被runMenu(),runMenuDetail()和showTextPage()调用*/
	int moveCursor(int cursor, int total, int inputKey, int flags)
	{  //--输入的键值,后面跟的是一串的标志码
		// Any key, including pollKey's -1000 wait code, sets the low two redraw bits on board, so
		// board must exist before a menu runs.
		if (inputKey != 0)
		{
			this.board.redrawFlags |= 3;
		}
		// Flag 1 enables -3 and -4, flag 2 enables -1 and -2, and flag 4 wraps at the ends; -2 or
		// -4 move forward and -1 or -3 move back. At cursor 4 of 5, -2 gives 0 with flags 6 but
		// stays at 4 with flags 2.
		if (((inputKey == -2) && ((flags & 2) != 0))
				||((inputKey == -4) && ((flags & 1) != 0)))
		{
			if (cursor + 1 < total)
			{
				cursor++;
			}
			else if ((flags & 4) != 0)
			{
				cursor   = 0;
			}
		}
		if (((inputKey == -1) && ((flags & 2) != 0)) || ((inputKey == -3) && ((flags & 1) != 0)))
		{
			if (cursor > 0)
			{
				cursor--;
			}
			else if ((flags & 4) != 0)
			{
				cursor   = total - 1;
			}

		}
		return cursor;
	}

	/*被run()调用*/
	int runMenu(String[] item, int count, int x, int y, boolean cancelable)
	{
		// Navigation always wraps over the whole list, not only count entries. cancelable decides
		// whether the back keys cancel with -1.
		if (count > item.length)
		{
			count  = item.length;
		}
		this.canCancel     = cancelable;
		this.menuItems       = item;
		this.scrollPos           = 0;
		this.tickCounter         = 0;
		this.optionCount         = (byte)count;
		this.originX             = x;
		this.originY             = y;
		// 127 sets every redraw bit, so the board repaints fully under the menu.
		this.board.redrawFlags = 127;

		resetInput();
		boolean      loop   = true;
		while (loop)
		{
			this.tickCounter++;
			int inputKey = pollKey();
			if (inputKey != 0)
			{
				this.scrollPos = moveCursor(this.scrollPos, this.menuItems.length, inputKey, 7);

				switch (inputKey)
				{
					// KEY_CLEAR and -7 cancel with -1 only when the menu is cancelable; -5 and -6
					// accept the highlighted index.
					case   KEY_CLEAR:
					case   -7:
						if (!this.canCancel)
						{
							break;
						}
						loop            = false;
						this.scrollPos   =-1;
						break;
					case   -6:
					case -5:
					{
						loop = false;
						break;
					}
				}
				// Clearing the input after each key drops the held key, so a held direction acts
				// once per press here instead of repeating.
				resetInput();
			}
			if (loop)
			{
				repaintNow();
				delay(50);
			}
		}
		resetInput();
		// Clearing menuItems stops paint from drawing the list; outside the main menu the frame is
		// redrawn at once without it.
		this.menuItems = null;
		this.board.redrawFlags = 127;

		if (this.screenState != SCREEN_MENU)
		{
			repaintNow();
		}
		return this.scrollPos;
	}

	/*显示提示框*/
	void showMessage(String message, int[] highlight)
	{
		// With no button flags, either key group closes the box.
		runMenuDetail(message, FLAG_REDRAW, 0, null, highlight);
	}

	/*显示确认框,确定时返回true*/
	boolean confirmMessage(String message)
	{
		// True only for the confirm keys; no footer is set, so no high bits can disturb the
		// comparison.
		return (runMenuDetail(message, FLAG_REDRAW|FLAG_BACK|FLAG_OK, 0, null, null) == FLAG_OK);
	}

	/*显示带选项的对话框,返回所选项或-1*/
	int runMenuWithChoice(String str, String[] item)
	{
		// The low byte holds the closing button and the bits above it hold the chosen item; any
		// close other than OK gives -1.
		int index = runMenuDetail(str, FLAG_REDRAW|FLAG_BACK|FLAG_OK, 0, item, null);
		if ((index &  255) != FLAG_OK)
		{
			return-1;
		}
		return index >> 8;
	}

	/*被showMessage(),confirmMessage()和runMenuWithChoice()调用*/
	int runMenuDetail(String str, int flags, int timeout, String[] item, int[] tile)
	{
		// The box is 8 pixels narrower than the screen and the text 8 narrower again, further
		// narrowed by the icon; the box is at least two rows or the icon's height tall.
		this.bodyWidth  =(short)(screenWidth - 8);
		this.highlightTile   = tile;
		int width     = this.bodyWidth - 8;
		int minHeight    = (this.lineHeight << 1);
		if                  (this.highlightTile != null)
		{
			short[]   bounds       = new short[]
			{
				0, 0, 0, 0
			};
			unionTileBounds(0, 0, this.highlightTile[0], bounds, -1);
			width -= bounds[2] - bounds[0];
			minHeight   = bounds[3] - bounds[1];
		}
		this.bodyFlags     = (byte)flags;
		this.bodyLines       = wrapText(str, width);
		this.bodyHeight      = (short)Math.max(this.bodyLines.length * this.lineHeight, minHeight);
		if ((this.bodyFlags & (FLAG_OK|FLAG_BACK|FLAG_CLOSE)) != 0)
		{
			this.bodyHeight  += this.lineHeight + 8;
		}
		if (item != null)
		{
			this.footerItems   = item;
			this.bodyHeight  += item.length * this.lineHeight;
		}
		// A box taller than the screen minus 24 is capped and scrolls: with a 128 screen, rows of
		// 16, 10 text lines and buttons, 184 pixels gives pageCount (184 - 128 + 23) / 16 + 2 + 2
		// = 8 and a height of 104.
		if (this.bodyHeight > screenHeight - 24)
		{
			this.pageCount = (this.bodyHeight - screenHeight + 24-1)/this.lineHeight+2;
			this.bodyHeight  =(short)(screenHeight-24);
			if              ((this.bodyFlags & (FLAG_OK|FLAG_BACK|FLAG_CLOSE)) != 0)
			{
				this.pageCount  += 2;
			}
		}
		else
		{
			this.pageCount = 0;
		}
		this.scrollPos         = 0;
		this.selectedFooter         = 0;
		// The low byte of result is FLAG_OK for the confirm keys, FLAG_BACK for the back keys and
		// FLAG_CLOSE to dismiss. With footer items the chosen item goes in the bits above. For
		// example, item 2 confirmed gives (2 << 8) | 1 = 513.
		this.bodyTop           =(short)(screenHeight-this.bodyHeight-4);
		int ticks = 0;
		int result        = 0;
		resetInput();
		while (result == 0)
		{
			int inputKey = pollKey();
			if (inputKey                                         != 0)
			{
				if (item               != null)
				{
					// The footer choice uses -1 and -2 with wrap; scrollPos only grows here, one
					// line per key, while more items remain below than scroll positions are left.
					this.selectedFooter   = (byte)moveCursor(this.selectedFooter, item.length, inputKey, 6);
					if ((this.pageCount                     > 0) && ((item.length - this.selectedFooter) > (this.pageCount-this.scrollPos)))
					{
						this.scrollPos++;
					}
				}
				else if                 (this.pageCount > 0)
				{
					// Without footer items, the vertical keys scroll the text and do not wrap.
					this.scrollPos = moveCursor(this.scrollPos, this.pageCount, inputKey, 2);
				}

				switch (inputKey)
				{
					case   KEY_CLEAR:
					case   -7:
						// With none of the three button flags set, either key group dismisses with
						// FLAG_CLOSE. Otherwise only a flag that is present produces a result.
						if ((this.bodyFlags & (FLAG_OK|FLAG_BACK|FLAG_CLOSE)) == 0)
						{
							result = FLAG_CLOSE;
						}
						if ((this.bodyFlags & FLAG_BACK) == FLAG_BACK)
						{
							result  = FLAG_BACK;
							break;
						}
						if ((this.bodyFlags & FLAG_CLOSE) == FLAG_CLOSE)
						{
							result       = FLAG_CLOSE;
						}
						break;
					case -6:
					case -5:
						if ((this.bodyFlags & (FLAG_OK|FLAG_BACK|FLAG_CLOSE)) == 0)
						{
							result = FLAG_CLOSE;
						}
						// FLAG_CLOSE is checked last, so a box with both OK and CLOSE returns
						// FLAG_CLOSE for the confirm keys.
						if ((this.bodyFlags & FLAG_OK) == FLAG_OK)
						{
							result  = FLAG_OK;
						}
						if ((this.bodyFlags & FLAG_CLOSE) == FLAG_CLOSE)
						{
							result       = FLAG_CLOSE;
						}
						break;
				}
			}
			repaintNow();
			delay(50);
			// ticks counts loop passes of at least 50 ms; the bodyFlags == 0 test below compares
			// the whole byte, so a box carrying FLAG_REDRAW without FLAG_CLOSE never times out.
			ticks++;
			this.tickCounter++;
			// timeout counts 50 ms loop passes and expires only for FLAG_CLOSE or button-less
			// boxes. A timeout of 0 waits for a key forever.
			if ((timeout > 0)
					&&(ticks > timeout)
					&&(((this.bodyFlags & FLAG_CLOSE) == FLAG_CLOSE) || (this.bodyFlags == 0)))
			{
				result = FLAG_OK;                        //超时自动关闭对话框
			}
		}
		resetInput();
		this.highlightTile = null;
		if (this.footerItems != null)
		{
			// The footer index is merged even when the box was closed with back, so callers must
			// check the low byte first.
			result |= this.selectedFooter << 8;
		}
		this.bodyLines = null;
		this.footerItems = null;
		// Only with FLAG_REDRAW is the board redrawn at once; otherwise the closed box stays
		// visible until the next repaint.
		if ((flags & FLAG_REDRAW) != 0)
		{
			this.board.redrawFlags = 127;
			repaintNow();
		}
		return result;
	}

	/*被drawMenuPage()调用*/
	protected void drawMenuList(Graphics gc, String[] item, int offsetX, int offsetY, int count, int tick, int cursor)
	{
		if (count > item.length)
		{
			count  = item.length;
		}
		// The box width is the widest item plus 16; a count of 0 or less shows every item.
		int[] widths   = new int[item.length];
		int itemW          = measureLines(item, widths) + 16;
		if (count <= 0)
		{
			count   = item.length;
		}
		int itemH           = lineHeight * count;
		// A negative position centres the box on that axis: a widest item of 60 on a 128-wide
		// screen gives width 76 and x 26.
		if (offsetX < 0)
		{
			offsetX  = (screenWidth-itemW) >> 1;
		}
		if (offsetY < 0)
		{
			offsetY  = (screenHeight-itemH) >> 1;
		}
		drawFrame(gc, offsetX, offsetY, itemW, itemH, 34214);
		// Once the cursor passes the window it stays on the bottom row: cursor 4 with 3 rows
		// starts at item 2. A cursor of -1 means scrollPos is used.
		int index         = ((cursor == -1)?this.scrollPos : cursor) + 1 - count;
		if (index < 0)
		{
			index = 0;
		}
		int offX   = offsetX + itemW / 2;
		int offY   = offsetY + 1;
		for (int i   = 0; i < count; i++)
		{
			int index2   = (i + index)%item.length;
			drawShadowedText(item[index2], offX - widths[index2] / 2, offY, gc,
			                 (index2 == this.scrollPos && cursor == -1) || (index2 == cursor && cursor != -1) ? 16776960 : 16777215, 13634);
			if (i > 0)
			{
				gc.setColor(34214);
				gc.drawLine(offsetX, offY - 1, offsetX + itemW - 1, offY - 1);
			}
			if ((((index2 != this.scrollPos) || (cursor != -1)) && ((index2 != cursor) || (cursor == -1)))) {
				offY    += this.lineHeight;
				continue;
			}
			// The arrows sit just outside the highlighted text and move 1 to 3 pixels outward as
			// tick advances, one step every two ticks.
			int arrowX = 1 + tick / 2 % 3 + widths[index2] /2;
			int arrowY               = offY + this.lineHeight / 2;
			drawSpriteVector(gc, this.sprites, offX - arrowX, arrowY, 2, 0);
			drawSpriteVector(gc, this.sprites, offX + arrowX, arrowY, 2, 1);
			offY  += this.lineHeight;
		}
	}

	/*主线程循环*/
	public void run()
	{
		// The intro counts down 10 steps of about half a second: title set 5 at steps 6 to 4, set
		// 4 at 3 to 1, and set 1 with SCREEN_INTRO at 0. A key press during loading drops the
		// count to 1 to skip ahead.
		this.tickCounter = 10;

		while (this.tickCounter > 0)
		{
			this.tickCounter--;
			if (this.tickCounter <= 0)
			{
				loadSprites(1, this.titleSprites, true);
				this.screenState = SCREEN_INTRO;
			}
			else if (this.tickCounter <= 3)
			{
				loadSprites(4, this.titleSprites, true);
			}
			else if (this.tickCounter <= 6)
			{
				loadSprites(5, this.titleSprites, true);
			}
			delay(500);
			repaintNow();
		}
		// After the intro the UI sprites come from set 2, the credits are wrapped once and their
		// source text dropped, and the board is sized by the page count of table 5.
		loadSprites(2, this.sprites, true);
		this.creditLines = wrapText(this.texts[3], screenWidth - 8);
		this.texts[3]       = null;
		this.board = new GameBoard(this, this.resourceTables[5] == null?0 : this.resourceTables[5].length);

		this.screenState = SCREEN_MENU;
		repaintNow();
		try
		{
			// Each pass is padded to at least 50 ms by sleeping the remainder, and tickCounter
			// rises once per pass.
			long         time      = System.currentTimeMillis();
			long         time2       = 0;
			while         (!this.exitFlag)
			{
				if (this.paused)
				{
					delay(50);
				}
				else
				{
					switch (this.screenState)
					{
						case SCREEN_MENU:
							// The main menu shows three rows from texts[0], centred across and
							// placed near the bottom; it cannot be cancelled.
							int index = runMenu(splitLines(this.texts[0]), 3, -1, screenHeight - this.lineHeight * 3 - 10, false);
							handleMenuChoice(index);
							resetInput();
							break;
						case SCREEN_GAME:
							int keyPressed = pollKey();
							// When update returns true the game ends: the state returns to the
							// menu and the title animation is reloaded.
							if (this.board.update(keyPressed))
							{
								this.screenState = SCREEN_MENU;
								this.board.returnToMenu(true);
								loadSprites(1, this.titleSprites, true);
							}
							else
							{
								if (keyPressed != 0 && !this.board.isOutOfPlay())
								{
									switch (keyPressed)
									{
										// The confirm keys during play open the in-game menu from
										// texts[1], with item 2 tagged by the current sound
										// setting; it is centred and cancelable.
										case -6:
										case -5:
											String[] arr = splitLines(this.texts[1]);
											arr[2] += "(" + (this.board.soundOn ? "\u5f00" : "\u5173") + ")";
											index = runMenu(arr, 0, -1, -1, true);
											handleMenuChoice(index);
											resetInput();
										default:
											break;
									}
								}
							}
							break;
						case SCREEN_EXIT:
							// The exit screen reloads title set 4 and counts down 8 half-second
							// steps, counting only once that set has both elements, then ends the
							// loop and calls CatMID.exitApp().
							loadSprites(4, this.titleSprites, true);
							for (tickCounter = 8; tickCounter > 0;)
							{
								if (this.titleSprites.size() >= 2)
								{
									tickCounter--;
								}
								delay(500);
								this.repaintNow();
							}
							exitFlag = true;
							CatMID.exitApp();
							break;
						default:
							break;
					}
				}
				time2 = System.currentTimeMillis();
				if (time2 - time < 50)
				{
					Thread.sleep(50 - (time2 - time));
				}
				time = System.currentTimeMillis();
				tickCounter++;
			}
		}
		catch                   (Exception exception)
		{
			exception.printStackTrace();
		}
	}

	/*显示可滚动的说明页面,按键后返回原状态*/
	private void showTextPage(int total, byte state)
	{
		// Scrolls with -1 and -2 over total positions without wrap; KEY_CLEAR, -7 or -5 restore
		// state and force a full board redraw. The screen repaints only after a key.
		this.pageCount      = total;
		this.scrollPos           = 0;
		boolean      loop  = true;
		this.tickCounter         = 0;
		repaintNow();
		while         (loop)
		{
			int inputKey = pollKey();
			if (inputKey != 0)
			{
				this.scrollPos = moveCursor(this.scrollPos, total, inputKey, 2);
				switch (inputKey)
				{
					case   KEY_CLEAR:
					case   -7:
					case -5:
					{
						loop     = false;
						this.screenState   = state;
						resetInput();
						this.board.redrawFlags = 127;
						break;
					}
				}
				repaintNow();
			}
			this.tickCounter++;
			delay(50);
		}
	}

	/*被run()使用*/
	private void handleMenuChoice(int choice)
	{
		// The same index means different things in the main menu and during play; the -1 from a
		// cancelled menu matches no case.
		switch (choice)
		{
			case 0:
			{
				repaintNow();
				releaseSprites(this.titleSprites);
				if (this.board.loadState(this.screenState == SCREEN_GAME))
				{
					this.screenState = SCREEN_GAME;
				}
				else
				{
					showMessage(getLine(this.texts[4], 2), null);
					if (this.board.restart())
					{
						this.screenState     = SCREEN_GAME;
					}
					else
					{
						loadSprites(1, this.titleSprites, true);
						showMessage(getLine(this.texts[4], 3), null);
						this.screenState = SCREEN_MENU;
					}
				}
				break;
			}
			case 1:
				// Choice 1 opens the level menu during play, or starts a new game from the main
				// menu.
				if (this.screenState == SCREEN_GAME)
				{
					this.board.openLevelMenu();
				}
				else
				{
					repaintNow();
					releaseSprites(this.titleSprites);
					if (this.board.restart())
					{
						this.screenState = SCREEN_GAME;
					}
					else
					{
						loadSprites(1, this.titleSprites, true);
						showMessage(getLine(this.texts[4], 3), null);
					}
				}
				break;
			case 2:
			{
				if (this.screenState == SCREEN_GAME)
				{
					// Choice 2 during play toggles sound, stopping the music when turning it off,
					// and saves with saveState(0).
					if (this.board.soundOn)
					{
						this.board.playMusic(-1);          //--关闭声音
					}
					this.board.soundOn = !this.board.soundOn;
					this.board.saveState(0);
				}
				else
				{
					byte                previousState       = this.screenState;
					this.screenState         = SCREEN_HELP;
					loadSprites(3, this.helpSprites, true);
					short[]         bounds = new short[]
					{
						0, 0, 0, 0
					};
					getSpriteBounds(0, 0, this.helpSprites, 0, bounds);
					// The help scroll positions count the rows of image and text beyond the
					// screen: an image 40 high, rows of 16, 10 lines and a 128 screen give 2 + 10
					// - 8 + 1 = 5, then 6 after the increment.
					int val   = (4 + bounds[3] - bounds[1]) / this.lineHeight + splitLines(this.texts[2]).length - screenHeight / this.lineHeight + 1;
					if (val < 0)
					{
						val = 0;
					}
					else
					{
						val++;
					}
					showTextPage(val, previousState);
					releaseSprites(this.helpSprites);
				}
				break;
			}
			case 3:
			{
				byte           previousState        = this.screenState;
				this.screenState   = SCREEN_ABOUT;
				// The credits scroll over the lines plus 5 beyond one screen of rows: 12 lines,
				// rows of 16 and a 128 screen give 9.
				int val   = this.creditLines.length + 5 - screenHeight / this.lineHeight;
				if (val < 0)
				{
					val = 0;
				}
				showTextPage(val, previousState);
				break;
			}
			case 4:
				// Choice 4 leaves a game only if returnToMenu allows it; from the main menu it
				// starts the exit screen.
				if (this.screenState == SCREEN_GAME)
				{
					if (this.board.returnToMenu(true))
					{
						loadSprites(1, this.titleSprites, true);
						this.screenState = SCREEN_MENU;
					}
				}
				else
				{
					this.screenState = SCREEN_EXIT;
				}
				break;
		}
	}

	/*被paint()调用*/
	private void drawMenuPage(Graphics gc2)
	{
		// With no open menu, only the soft-key hints (frame 1 parts 0 and 3) are drawn; with a
		// menu, part 1 is drawn, then part 2 when cancelable, then the list.
		if (this.menuItems == null)
		{
			drawSpriteVector(gc2, this.sprites, 1, screenHeight-1, 1, 0);
			drawSpriteVector(gc2, this.sprites, screenWidth-1, screenHeight-1, 1, 3);
			return;
		}

		drawSpriteVector(gc2, this.sprites, 1, screenHeight-1, 1, 1);
		if                  (this.canCancel)
		{
			drawSpriteVector(gc2, this.sprites, screenWidth-1, screenHeight-1, 1, 2);
		}
		drawMenuList(gc2, this.menuItems, this.originX, this.originY, this.optionCount, this.tickCounter, -1);
	}

	/*屏幕过渡效果*/
	void fadeScreen(int delta)
	{
		// A positive delta shrinks the bars from 9 to below 0 and then removes the overlay;
		// otherwise the bars grow from 1 past 10 and the overlay stays. A delta of 0 never ends; a
		// delta of 1 gives 10 frames 10 ms apart.
		this.transitionType   = (byte)this.board.randomInt(4);
		int        steps          = 10;
		if (delta > 0)
		{
			this.transitionSize   = (byte)(steps-1);
			while         (this.transitionSize >= 0)
			{
				this.board.redrawFlags = 127;
				repaintNow();
				delay(steps);
				this.transitionSize  -= delta;
			}
			this.transitionType =-1;
			this.board.redrawFlags = 127;
		}
		else
		{
			this.transitionSize   = 1;
			while ((this.transitionSize <= steps))
			{
				repaintNow();
				delay(steps);
				this.transitionSize  -= delta;
			}
		}
	}

	/*绘制屏幕*/
	protected void paint(Graphics gc2)
	{
		String str;
		gc2.setFont(this.font);
		switch (this.screenState)
		{
			case   SCREEN_LOADING:
			case SCREEN_INTRO:
			case SCREEN_MENU:
			{
				// Title screens are cleared to a solid fill only once a title set is loaded, then
				// its animation is drawn centred.
				if (this.titleSprites.size() > 0)
				{
					gc2.setColor(16777215);
					gc2.fillRect(0, 0, screenWidth, screenHeight);
					drawSpriteVector(gc2, this.titleSprites, screenWidth/2, screenHeight/2, this.tickCounter, -1);
				}
				if (this.screenState == SCREEN_MENU)
				{
					drawMenuPage(gc2);
				}
				else
				{
					if (this.screenState                     == SCREEN_LOADING)
					{
						String[]        args = new String[]
						{
							String.valueOf(this.tickCounter)
						};

						str  = formatString(getLine(this.texts[4], 0), args);
					}
					else
					{
						str  = getLine(this.texts[4], 1);
					}
					drawShadowedText(str, 2, screenHeight-this.lineHeight, gc2, 3166256, 14737632);
				}
				break;
			}
			case   SCREEN_GAME:
				this.board.render(gc2);
				// During play the menu page with its soft-key hints is drawn, except when the
				// board is out of play and no menu is open.
				if                  (this.board.isOutOfPlay() && (this.menuItems                    == null))
				{
					break;
				}
				drawMenuPage(gc2);
				break;
			case SCREEN_EXIT:
			{
				drawSpriteVector(gc2, this.titleSprites, screenWidth/2, screenHeight/2, this.tickCounter, -1);
				// The band and its two lines of text appear only once the exit countdown has
				// fallen below 5.
				if (this.tickCounter >= 5)
				{
					break;
				}
				gc2.setColor(855309);
				gc2.fillRect(0, screenHeight/2-10, screenWidth, screenHeight/2+10);
				gc2.setColor(14540253);
				gc2.drawString("\u611f \u8c22 \u60a8 \u4f7f \u7528", screenWidth/2,
				               screenHeight/2, Graphics.TOP | Graphics.HCENTER);
				gc2.drawString("\u6668 \u5149 \u8f6f \u4ef6 \u51fa \u54c1", screenWidth/2,
				               screenHeight/2+20, Graphics.TOP | Graphics.HCENTER);
				break;
			}
			case   SCREEN_ABOUT:
				drawTextList(gc2, 4, 4, screenWidth - 8, screenHeight - 8, this.creditLines, this.scrollPos, null);
				drawSpriteVector(gc2, this.sprites, screenWidth - 4, screenHeight - 1, 1, 2);
				break;
			case SCREEN_HELP:
			{
				short[]        bounds      = new short[]
				{
					0, 0, 0, 0
				};
				String[]          lines      = splitLines(this.texts[2]);
				gc2.setColor(34214);
				gc2.fillRect(0, 0, screenWidth, screenHeight);
				getSpriteBounds(0, 0, this.helpSprites, this.tickCounter, bounds);
				int           totalHeight      = 4 + bounds[3] - bounds[1] + lines.length * this.lineHeight;
				int           offsetY;
				// Help taller than the screen scrolls by whole rows from a 2-pixel top margin;
				// shorter help is centred.
				if (totalHeight > screenHeight)
				{
					offsetY     =-this.scrollPos * this.lineHeight + 2;
				}
				else
				{
					offsetY      = (screenHeight-totalHeight) / 2;
				}
				drawSpriteVector(gc2, this.helpSprites, screenWidth/2, offsetY, this.tickCounter, -1);
				offsetY += bounds[3] - bounds[1] + 2;
				gc2.setColor(16777184);
				for (int i = 0; i < lines.length; i++)
				{
					gc2.drawString(lines[i], screenWidth/2, offsetY, Graphics. TOP | Graphics.HCENTER);
					offsetY += this.lineHeight;
				}
				drawSpriteVector(gc2, this.sprites, screenWidth-1, screenHeight-1, 1, 2);
				if (this.scrollPos > 0)
				{
					drawSpriteVector(gc2, this.sprites, screenWidth/2+1, screenHeight-1, 1, 0);
				}
				if (this.scrollPos + 1 < this.pageCount)
				{
					drawSpriteVector(gc2, this.sprites, screenWidth/2-1, screenHeight-1, 1, 3);
				}
				break;
			}
		}
		// While images load, the progress bar is drawn instead of the dialog; its fill is width *
		// progress / 100, so 24 pixels of 60 at 40 percent.
		if ((this.progress > 0) && (this.showProgress))
		{
			String        str2  = getLine(this.texts[4], 1);
			int          width       = this.font.stringWidth(str2) + 4;
			int offsetX             = (screenWidth-width) >> 1;
			int offsetY             = screenHeight - this.lineHeight - 16;
			drawFrame(gc2, offsetX, offsetY, width, this.lineHeight, 34214);
			gc2.setColor(12308356);
			gc2.fillRect(offsetX, offsetY, width * this.progress / 100, this.lineHeight);
			drawShadowedText(str2, offsetX + 2, offsetY + 1, gc2, 24320, 13619151);
		}
		else if (this.bodyLines    != null)
		{
			int       offsetX       = (screenWidth-this.bodyWidth>>1);
			int     offsetY       = this.bodyTop;
			int       offY       = offsetY + this.bodyHeight;
			drawTextList(gc2, offsetX, offsetY, this.bodyWidth, this.bodyHeight, this.bodyLines, this.scrollPos, this.highlightTile);
			gc2.setClip(offsetX, offsetY, this.bodyWidth, this.bodyHeight);
			if (this.footerItems != null)
			{
				// Footer items follow the wrapped text and stop at the bottom of the box.
				int     offY0   = offsetY + (this.bodyLines.length * this.lineHeight + 2);
				int centerX = offsetX + this.bodyWidth/2;
				for (int item            = 0; (item < this.footerItems.length) && (offY0 < offY); item++)
				{
					int        halfWidth    = this.font.stringWidth(this.footerItems[item]) / 2;
					drawShadowedText(this.footerItems[item],           centerX - halfWidth, offY0, gc2,
					                 (item == this.selectedFooter) ? 9568433 : 7340168, 13619151);
					if (item == this.selectedFooter)
					{
						drawSpriteVector(gc2, this.sprites, centerX - halfWidth - 2, offY0+this.lineHeight/2, 2, 0);
						drawSpriteVector(gc2, this.sprites, centerX + halfWidth + 2, offY0+this.lineHeight/2, 2, 1);
					}
					offY0  += this.lineHeight;
				}
			}
			int offY0 = offY - 2;
			gc2.setClip(0, 0, screenWidth, screenHeight);
			String[]        labels = splitLines(this.texts[5]);
			// A box without buttons shows a blinking hint, visible in two of every three 3-tick
			// phases.
			if                  (((this.bodyFlags & (FLAG_OK|FLAG_BACK|FLAG_CLOSE)) == 0)
					&& (((this.tickCounter / 3)%3) != 0))
			{
				drawSpriteVector(gc2, this.sprites, screenWidth-1, offY + 2, 1, 3);
			}
			if ((this.bodyFlags & FLAG_CLOSE) == FLAG_CLOSE)
			{
				drawLabelButton(screenWidth-8, offY0, gc2, labels[3], true,

				                14546333);
			}
			if ((this.bodyFlags & FLAG_BACK) == FLAG_BACK)
			{
				drawLabelButton(screenWidth-8, offY0, gc2, labels[1], true, 14546333);
			}
			if ((this.bodyFlags & FLAG_OK) == FLAG_OK)
			{
				drawLabelButton(8, offY0, gc2, labels[0], false, 14546333);
			}
		}
		// Transition bars are drawn last, on top of everything: one bar every 10 pixels,
		// transitionSize thick, horizontal for types 1 and 3 and vertical for 0 and 2, with 3 and
		// 2 mirrored from the far edge. At size 10 they cover the screen.
		if (this.transitionType >= 0)
		{
			int           y     = 0;
			int        boxX    = 0;
			int           boxY       = 0;
			int         boxHeight     = 0;
			int          boxWidth       = 0;
			boolean      loop  = true;
			int           spacing         = 10;
			while (loop)
			{
				switch (this.transitionType)
				{
					case   1:
					case 3:
						if (spacing + y >= screenHeight)
						{
							loop = false;
						}
						boxX       = 0;
						boxY    = (this.transitionType == 1) ? y : (screenHeight-y-this.transitionSize);
						boxWidth       = screenWidth;
						boxHeight     = this.transitionSize;
						break;
					default:
					{
						if (y + 10 >= screenWidth)
						{
							loop = false;
						}
						boxY    = 0;
						boxX       = (this.transitionType == 0) ? y : (screenWidth-y-this.transitionSize);
						boxWidth       = this.transitionSize;
						boxHeight     = screenHeight;
						break;
					}
				}
				gc2.setColor(0);
				gc2.fillRect(boxX, boxY, boxWidth, boxHeight);
				y += 10;
			}
		}
	}

	/*被paint()调用*/
	void drawLabelButton(int offsetX, int offsetY, Graphics gc, String text, boolean rightAlign, int color)
	{
		// offsetY is the button's bottom edge and, when right aligned, offsetX is its right edge;
		// the box is the text width plus 8 wide and a row plus 4 high.
		int               width      = this.font.stringWidth(text) + 8;
		int               height       = this.lineHeight + 4;
		if (rightAlign)
		{
			offsetX  -= width;
		}
		offsetY -= height;
		drawBox(offsetX, offsetY, width, height, gc, 3, color);
		drawShadowedText(text, offsetX+4, offsetY+3, gc, 4144959, 16777215);
	}

	/*被drawBox()调用*/
	void setShade(Graphics gc, int color, int delta)
	{
		int[]           rgb         = new int[]{0, 0, 0};
		for                     (int i = 0; i < 3; i++)
		{
			// Components are taken from the low byte up as blue, green and red, each moved by
			// delta and clamped: 230 + 40 gives 255, and 50 - 60 gives 0.
			rgb[i]      = color >> (i << 3) & 255;       //--取RGB分量值
			rgb[i]      += delta;
			rgb[i]      = Math.min(255, Math.max(0, rgb[i]));
		}
		gc.setColor(rgb[2], rgb[1], rgb[0]);
	}

	/*被drawLabelButton()调用*/
	void drawBox(int offsetX, int offsetY, int boxWidth, int height, Graphics gc, int flags, int shade)
	{
		// Bit 0 draws a raised box with light top and left and dark bottom and right edges, and
		// bit 1 adds an outline 120 darker; otherwise the box is sunken, with a fixed fill and the
		// shading reversed.
		if ((flags & 1) != 0)
		{
			if ((flags & 2) != 0)
			{
				setShade(gc, shade, -120);
				gc.drawRect(offsetX - 1, offsetY - 1, boxWidth + 1, height + 1);
			}
			gc.setColor(shade);
			gc.fillRect(offsetX, offsetY, boxWidth, height);
			setShade(gc, shade, 40);
			gc.fillRect(offsetX, offsetY + 1, 1, height - 2);
			gc.fillRect(offsetX + 1, offsetY, boxWidth - 2, 1);
			setShade(gc, shade, -60);
			gc.fillRect(offsetX + 1, offsetY + height - 1, boxWidth - 2, 1);
			gc.fillRect(offsetX + boxWidth - 1, offsetY + 1, 1, height - 2);
		}
		else
		{
			gc.setColor(12079);
			gc.fillRect(offsetX + 1, offsetY + 1, boxWidth - 2, height - 2);
			setShade(gc, shade, -60);
			gc.fillRect(offsetX, offsetY + 1, 1, height - 2);
			gc.fillRect(offsetX + 1, offsetY, boxWidth - 2, 1);
			setShade(gc, shade, 40);
			gc.fillRect(offsetX + 1, offsetY + height - 1, boxWidth - 2, 1);
			gc.fillRect(offsetX + boxWidth - 1, offsetY + 1, 1, height - 2);
		}
	}

	/*清除按键状态*/
	protected void resetInput()
	{
		// Clears every key state, so a key held on one screen does not act on the next.
		this.releasePending                                     = 0;
		this.heldKey                                     = 0;
		this.repeatTimer                                    = 0;
		this.releaseTimer                                     = 0;
	}

	/*取按键,按住时延迟后重复*/
	protected int pollKey()
	{
		int keyPressed = 0;
		// A fresh press is returned once, then -1000 for three polls as a repeat delay, then the
		// held key on every poll. A press within the post-release window, or while another key is
		// held, skips the delay. A pending release clears the key only after this poll has
		// returned it, so a tap between two polls still counts once.
		if (this.releaseTimer > 0)
		{
			this.releaseTimer--;
		}
		if  (this.repeatTimer > 0)
		{
			this.repeatTimer--;
			keyPressed    = -1000;
		}
		else if (this.heldKey != 0)
		{
			keyPressed = this.heldKey;
			if (this.repeatTimer < 0)
			{
				this.repeatTimer             = 3;
			}
		}
		if (this.releasePending != 0)
		{
			this.releasePending                    = 0;
			this.heldKey                   = 0;
			this.repeatTimer                   = 0;
			this.releaseTimer                    = 16;
		}
		return keyPressed;
	}

	protected void keyReleased(int keyCode)
	{
		// Releases are only recorded here, and pollKey applies them; releaseTimer starts at 8 here
		// and becomes 16 when pollKey takes the release.
		if (this.heldKey != 0)
		{
			this.releasePending                                     =-1;
			if (this.releaseTimer                              <= 0)
			{
				this.releaseTimer                                = 8;
			}
		}
	}

	protected void keyPressed(int keyCode)
	{
		// The first matching pair replaces the code.
		if (this.keyMap != null)
		{
			for (int i = 0; i < this.keyMap.length; i    +=2)
			{
				if (keyCode    == this.keyMap[i])
				{
					keyCode   = this.keyMap[i+1];
					break;
				}
			}
		}
		// During loading a press only shortens the intro countdown and is not kept as a key.
		if ((this.screenState == SCREEN_LOADING) && (this.tickCounter > 1))
		{
			this.tickCounter = 1;
		}
		else if (this.heldKey != keyCode)
		{
			// -1 marks a press after idle, which gets the repeat delay; 0 makes the key repeat on
			// every poll from the start.
			if (this.heldKey      == 0 && this.releaseTimer <= 0)
			{
				this.repeatTimer                      =-1;
			}
			else
			{
				this.repeatTimer                      = 0;
			}
			this.heldKey                               = keyCode;
			this.releasePending                                     = 0;
		}
	}

	protected void hideNotify()
	{
		// While paused, the run loop only sleeps.
		this.paused                                    = true;
	}

	protected void showNotify()
	{
		// Showing the canvas again forces a full board redraw, if the board exists.
		this.paused                                    = false;
		if                          (this.board                          != null)
		{
			this.board.redrawFlags = 127;
		}
	}
}
