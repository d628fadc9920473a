/*
 * Loads one sprite set from a stream and draws its frames. Type 0x164 sets decode palette-indexed
 * run-length frames from a resource file into RGB images. Their colours come from paletteTable,
 * whose rows are mixed from a palette shared by all instances. Other types draw frames as lists of
 * parts cut from a shared image by region. Both kinds read a table of cells that map to id lists.
 * The static palette, shiftBits, indexMask and pixelBuffer are shared by all instances, so each
 * palette file load sets the decoding for all of them.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAtlas
{
	public static SpriteAtlas[] instances;
	/**
	 * Six rows of 32 ARGB colours, filled by setPalette; a decoded run's colour index selects the
	 * entry in the chosen row.
	 */
	private static int[][] paletteTable = new int[6][32];
	/**
	 * Scratch pixels for buildImage, shared by all instances; a frame's width times height must
	 * not exceed 1850.
	 */
	private static int[] pixelBuffer = new int[1850];
	/**
	 * Slots are indexed by typeId - 0x15F, so ids 0x15F to 0x167 map to slots 0 to 8.
	 */
	public static Image[] images = new Image[9];
	public static SpriteAtlas activeAtlas;
	public int variant;
	private int typeId;
	private int imageIndex;
	private short[] regions;
	private short[][] frames;
	private byte[] frameBounds;
	private byte[] rleData;
	private int[] rleOffsets;
	private short[] patchOffsets;
	private byte[] patchData;
	private Image[] cache0;
	private Image[] cache1;
	public short[] cellIds;
	public short[] cellStart;
	public byte[] cellCount;
	private static int shiftBits;
	private static int indexMask;
	public static short[] palette;

	public final void read(DataInputStream stream) throws Exception
	{
		// For example, typeId 0x164 gives imageIndex 5, but that slot is not used by 0x164 sets.
		typeId = stream.readUnsignedShort();
		imageIndex = typeId - 0x15F;
		if (typeId == 0x164)
		{
			// The first 0x164 set loads the strings[0x154] file, keeps its palettes, becomes
			// activeAtlas and builds the palette rows. Later 0x164 sets load strings[0x142], which
			// also carries patch data.
			if (palette == null)
			{
				loadPalette(GameCanvas.strings[0x154]);
				activeAtlas = this;
				initPalettes();
			}
			else
			{
				loadPalette(GameCanvas.strings[0x142]);
			}
		}
		else
		{
			// Each image slot is loaded once and then shared by all sets of the same type. Types
			// 0x163 and 0x161 load no image here.
			if (typeId != 0x163 && typeId != 0x161 && images[imageIndex] == null)
			{
				images[imageIndex] = Image.createImage("/" + GameCanvas.strings[typeId]);
			}
			int regionCount = stream.readUnsignedShort();
			// Four shorts per region: x and y read as 16-bit values, then width and height read as
			// single bytes.
			regions = new short[regionCount * 4];
			for (int i = 0; i < regionCount; i++)
			{
				regions[i * 4] = (short) stream.readUnsignedShort();
				regions[i * 4 + 1] = (short) stream.readUnsignedShort();
				regions[i * 4 + 2] = (short) stream.readUnsignedByte();
				regions[i * 4 + 3] = (short) stream.readUnsignedByte();
			}
			int frameCount = stream.readUnsignedShort();
			frames = new short[frameCount][];
			for (int i = 0; i < frameCount; i++)
			{
				// Each part is four values: region index, flip flags, x offset and y offset, in
				// the order drawFrame reads them.
				stream.skipBytes(2);
				int partCount = stream.readUnsignedByte();
				frames[i] = new short[partCount * 4];
				for (int j = 0; j < partCount * 4; j++)
				{
					frames[i][j] = (short) stream.readUnsignedShort();
				}
			}
		}
		// cellIds is one flat list; cellStart and cellCount give each cell's slice of it. Each id
		// is two bytes, low byte first, so 0x34 then 0x12 gives 0x1234.
		cellIds = new short[stream.readUnsignedShort()];
		int cellTotal = stream.readUnsignedShort();
		cellStart = new short[cellTotal];
		cellCount = new byte[cellTotal];
		int index = 0;
		for (int c = 0; c < cellTotal; c++)
		{
			stream.skipBytes(1);
			int n = stream.readUnsignedByte();
			cellCount[c] = (byte) n;
			cellStart[c] = (short) index;
			for (int k = 0; k < n; k++)
			{
				int low = stream.readUnsignedByte();
				int high = stream.readUnsignedByte();
				cellIds[index++] = (short) ((high << 8) + low);
			}
		}
	}
  
  private void loadPalette(String path) throws Exception
  {
    DataInputStream stream;
    stream = new DataInputStream(path.getClass().getResourceAsStream(path));
    stream.skipBytes(4);
    shiftBits = stream.readUnsignedByte();
    // This is 255 >> (8 - shiftBits); for example, shiftBits 5 gives 31, so colour indexes run
    // from 0 to 31.
    indexMask = 255 >> 8 - shiftBits;
    int rleSize = stream.readInt();
    int paletteCount = stream.readUnsignedByte();
    stream.skip(1L);
    if (palette == null)
    {
      palette = new short[paletteCount * 32];
      for (int i = 0; i < paletteCount; i++)
      {
        for (int e = 0; e < 32; e++)
        {
          short color = (short) stream.readUnsignedShort();
          // Colours whose top four bits are zero become 0.
          if ((color & 0xf000) == 0) color = 0;
          palette[i * 32 + e] = color;
        }
      }
    } else {
      // These palettes are read and discarded so that the stream reaches the run data; the first
      // file's palette is kept.
      for (int i = 0; i < paletteCount; i++)
      {
        for (int e = 0; e < 32; e++)
        {
          stream.readUnsignedShort();
        }
      }
    }
    rleData = new byte[rleSize];
    stream.readFully(rleData);
    int offsetCount = stream.readUnsignedShort();
    // Four bytes per frame: unsigned width and height, then signed x and y offsets.
    frameBounds = new byte[offsetCount * 4];
    stream.readFully(frameBounds);
    rleOffsets = new int[offsetCount];
    for (int i = 0; i < offsetCount; i++) rleOffsets[i] = stream.readInt();
    // This compares references, so it is true when read passed that same array element.
    if (path == GameCanvas.strings[0x142])
    {
      patchOffsets = new short[offsetCount];
      for (int i = 0; i < offsetCount; i++) patchOffsets[i] = stream.readShort();
      patchData = new byte[stream.readShort()];
      stream.readFully(patchData);
    }
    stream.close();
  }

	/**
	 * Builds the six standard rows. The shared palette must already be loaded.
	 */
	public static final void initPalettes()
	{
		setPalette(0, 0x13, 0, 0, 0);
		setPalette(1, 0x13, 4, 4, 4);
		setPalette(2, 6, 6, 6, 6);
		setPalette(3, 0x16, 0x16, 0x16, 0x16);
		setPalette(4, 0x15, 0x15, 0x15, 0x15);
		setPalette(5, 0x14, 0x14, 0x14, 0x14);
	}

	/**
	 * Mixes a row from up to four palette blocks of 32 entries. Main supplies entries 0-1, 10-20
	 * and 30-31; second supplies 2-9; fourth supplies 21-23; third supplies 24-29. The value -2
	 * zeroes the main entries but still fills the other ranges. For example, setPalette(1, 0x13,
	 * 4, 4, 4) takes entry 5 from palette[4 * 32 + 5].
	 */
	public static final void setPalette(int row, int main, int second, int third, int fourth)
	{
		if (main == -1)
		{
			for (int k = 0; k < 32; k++) paletteTable[row][k] = 0xFF000000;
			paletteTable[row][31] = 0;
			return;
		}
		if (main == -3)
		{
			for (int k = 0; k < 32; k++) paletteTable[row][k] = 0xFF5F5F5F;
			paletteTable[row][31] = 0;
			return;
		}
		if (main == -2)
		{
			for (int k = 0; k < 32; k++) paletteTable[row][k] = 0;
		} else {
			for (int k = 0; k < 2; k++) paletteTable[row][k] = GameCanvas.toArgb(palette[main * 32 + k]);
			for (int k = 10; k < 21; k++) paletteTable[row][k] = GameCanvas.toArgb(palette[main * 32 + k]);
			for (int k = 30; k < 32; k++) paletteTable[row][k] = GameCanvas.toArgb(palette[main * 32 + k]);
		}
		for (int k = 2; k < 10; k++) paletteTable[row][k] = GameCanvas.toArgb(palette[second * 32 + k]);
		for (int k = 21; k < 24; k++) paletteTable[row][k] = GameCanvas.toArgb(palette[fourth * 32 + k]);
		for (int k = 24; k < 30; k++) paletteTable[row][k] = GameCanvas.toArgb(palette[third * 32 + k]);
	}

	/**
	 * Returns the MIDP Sprite transform: 0 for none, 1 for a vertical flip (mirror rotated 180), 2
	 * for mirror, and 3 for a 180-degree rotation, which flips both axes.
	 */
	public static final int transformFor(boolean flipX, boolean flipY)
	{
		if (flipX)
		{
			if (flipY) return 3;
			else
				return 2;
		}
		if (flipY) return 1;
		return 0;
	}

	public final void draw(Graphics graphics, int x, int y, boolean flipX, boolean flipY, int frame, int cache)
	{
		// In state 0x65, drawing is limited to screen rows 24 to 295.
		if (GameState.state == 0x65)
		{
			graphics.setClip(0, 24, 240, 272);
		} else {
			graphics.setClip(0, 0, 240, 320);
		}
		if (typeId == 0x164)
		{
			drawSimple(graphics, x, y, flipX, flipY, frame, cache);
		} else {
			drawFrame(graphics, x, y, flipX, flipY, frame);
		}
	}

	private void drawFrame(Graphics graphics, int x, int y, boolean flipX, boolean flipY, int frame)
	{
		Image image = images[imageIndex];
		short[] parts = frames[frame];
		for (int p = 0; p < parts.length; p += 4)
		{
			// The region index is multiplied by 4 because each region is four shorts.
			int regionIndex = (parts[p] & 0xFFFF) << 2;
			int partFlags = parts[p + 1] & 0xFFFF; // bit 0 flips X, bit 1 flips Y
			int partX = regions[regionIndex] & 0xFFFF;
			int partY = regions[regionIndex + 1] & 0xFFFF;
			int partW = regions[regionIndex + 2] & 0xFFFF;
			int partH = regions[regionIndex + 3] & 0xFFFF;
			boolean partFlipX = flipX ^ (partFlags & 1) != 0;
			boolean partFlipY = flipY ^ (partFlags & 2) != 0;
			int dx;
			// Offsets are mirrored about the anchor when flipped. For example, x 100, offset 10
			// and width 20 give dx 70, so the part spans 70 to 89, mirroring 110 to 129.
			if (flipX) { dx = x - parts[p + 2]; } else { dx = x + parts[p + 2]; }
			int dy;
			if (flipY) { dy = y - parts[p + 3]; } else { dy = y + parts[p + 3]; }
			if (flipX) { dx -= partW; }
			if (flipY) { dy -= partH; }
			int orient = transformFor(partFlipX, partFlipY);
			// Parts that lie wholly off the 240 by 320 screen are skipped.
			if (dx + partW >= 0 && dx < 240 && dy + partH >= 0 && dy < 320)
			{
				// dx, dy is the part's top-left corner.
				graphics.drawRegion(image, partX, partY, partW, partH, orient, dx, dy, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	private void drawSimple(Graphics graphics, int x, int y, boolean flipX, boolean flipY, int frame, int cache)
	{
		int w = frameBounds[frame * 4] & 0xff;
		int h = frameBounds[frame * 4 + 1] & 0xff;
		byte offX = frameBounds[frame * 4 + 2];
		byte offY = frameBounds[frame * 4 + 3];
		int dx = x + (flipX ? (-w - offX) : offX);
		int dy = y + offY;
		// Frames wholly off screen are skipped before any decoding.
		if (dx + w < 0 || dx >= 240 || dy + h < 0 || dy >= 320) return;
		if (typeId == 0x164)
		{
			// Cache modes 0 and 1 reuse the images that buildCaches made. Transform 2 mirrors
			// horizontally, and an anchor of 0 acts as top-left.
			if (cache == 0 && cache0 != null && cache0[frame] != null) { if (!flipX) { graphics.drawRegion(cache0[frame], 0, 0, w, h, 0, dx, dy, 0); } else { graphics.drawRegion(cache0[frame], 0, 0, w, h, 2, dx, dy, 0); } return; }
			if (cache == 1 && cache1 != null && cache1[frame] != null) { if (!flipX) { graphics.drawRegion(cache1[frame], 0, 0, w, h, 0, dx, dy, 0); } else { graphics.drawRegion(cache1[frame], 0, 0, w, h, 2, dx, dy, 0); } return; }
		}
		// Modes other than 0 and 1, such as those with bit 0x80 set, and frames without a cached
		// image are decoded on every draw.
		Image image = buildImage(frame, cache, w, h);
		if (flipX) { graphics.drawRegion(image, 0, 0, w, h, 0x2, dx, dy, 0); } else { graphics.drawRegion(image, 0, 0, w, h, 0x0, dx, dy, 0); }
	}

	private boolean isCached(int frame)
	{
		// Frames 0 to 4 and 111 to 150, which makes 45 frames.
		return frame >= 0 && frame <= 4 || frame >= 0x6F && frame <= 0x96;
	}

	/**
	 * The mode's low seven bits pick the palette row, and bit 0x80 requests the overlay. For
	 * example, with shiftBits 5, the byte 0x43 (67) gives run (67 >> 5) + 1 = 3 and index 67 & 31
	 * = 3, so three pixels of row[3].
	 */
	private Image buildImage(int frame, int mode, int w, int h)
	{
		int pixelPos = 0;
		boolean hasOverlay = (mode & 0x80) != 0;
		int paletteRow = mode & ~0x80;
		int patchSide = 5; // side length of the square block copied from patchData
		int pixelCount = w * h;
		int[] row = paletteTable[paletteRow];
		int rleIndex = rleOffsets[frame];

		while (pixelPos < pixelCount)
		{
			int value = rleData[rleIndex++] & 0xff;
			int run = (value >> shiftBits) + 1;
			int color = row[value & indexMask];
			int end = pixelPos + run;
			while (pixelPos < end)
				pixelBuffer[pixelPos++] = color;
		}

		// With variant 1 and mode bit 0x80 set, a square block from patchData is
		// written over the buffer at the offset stored at the frame's patch entry,
		// each value mapped through the palette row.
		if (variant == 1 && hasOverlay && patchOffsets[frame] != -1)
		{
			int patch = patchOffsets[frame];
			// GameCanvas.offsetAt gives the block's starting pixel position, and the two bytes at
			// patch are then skipped to reach the colour indexes.
			int offset = GameCanvas.offsetAt(patchData, patch);
			patch += 2;
			for (int r = 0; r < patchSide; r++)
			{
				for (int c = 0; c < patchSide; c++)
					pixelBuffer[offset++] = row[patchData[patch++]];
				// Moves to the same column on the next row. For example, with width 20, offset 45
				// ends the row at 50 and moves on to 65.
				offset = offset + (w - patchSide);
			}
		}

		// With alpha processing on, palette entries of 0 come out fully transparent.
		return Image.createRGBImage(pixelBuffer, w, h, true);
	}

	/**
	 * Decodes the frames that isCached accepts, with palette rows 0 and 1, so that drawSimple can
	 * skip decoding them. The run data and palette rows must already be loaded.
	 */
	public final void buildCaches()
	{
		cache0 = new Image[rleOffsets.length];
		cache1 = new Image[rleOffsets.length];
		for (int pass = 0; pass < 2; pass++)
			for (int f = rleOffsets.length - 1; f >= 0; f--)
				if (isCached(f))
				{
					int w = frameBounds[f * 4] & 0xff;
					int h = frameBounds[f * 4 + 1] & 0xff;
					if (pass == 0) { cache0[f] = buildImage(f, pass, w, h); }
					else { cache1[f] = buildImage(f, pass, w, h); }
				}
	}

	/**
	 * After clearing, drawSimple goes back to decoding each frame on every draw.
	 */
	public final void clearCaches()
	{
		if (cache0 != null)
		{
			for (int k = cache0.length - 1; k >= 0; k--) { cache0[k] = null; cache1[k] = null; }
			cache0 = null;
			cache1 = null;
		}
	}
}
