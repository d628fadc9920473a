import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Draws the shipped atlases on a MIDP image and reads the pixels. */
public class DrawTest
{
	/**
	 * A new mutable MIDP image starts white, so white marks a pixel nothing drew.
	 */
	private static final int WHITE = 0xFFFFFFFF;
	// The test's own art: in each 8x8 tile, red in the left half and green in the top half.
	private static final int RED_GREEN = 0xFFFFFF80, RED = 0xFFFF0080, GREEN = 0xFF00FF80, BLUE = 0xFF000080;
	private static Emulator game;
	private static Object[] atlases;
	private static Object canvas;
	private Image screen;

	@BeforeClass
	public static void start() throws Exception
	{
		game = new Emulator();
		atlases = game.atlases();
		// Read before exit, since exiting sets GloftRF06.canvas to null.
		canvas = game.get("GloftRF06", "canvas");
		// Once the game has exited, nothing paints beside the test.
		game.exit(Emulator.gameThread());
	}

	@Before
	public void clear()
	{
		// A fresh image per test keeps earlier drawing out of the pixels read.
		screen = Image.createImage(240, 320);
	}

	private void draw(int atlas, int x, int y, boolean flipX, boolean flipY, int frame, int mode) throws Exception
	{
		game.call(atlases[atlas], "draw", screen.getGraphics(), x, y, flipX, flipY, frame, mode);
	}

	private int pixel(int x, int y)
	{
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	private void useTestArt() throws Exception
	{
		int[] art = new int[32 * 32];
		for (int i = 0; i < art.length; i++)
			art[i] = BLUE | (i % 8 < 4 ? RED : 0) | (i / 32 % 8 < 4 ? GREEN : 0);
		((Image[]) game.get("SpriteAtlas", "images"))[0] = Image.createRGBImage(art, 32, 32, false);
	}

	@Test
	public void paintDrawsEachCellAsStoredAndMirrored() throws Exception
	{
		game.call(canvas, "paint", screen.getGraphics());
		// Cell 1 of the first palette atlas (frames of 10x10 at (-5, -10)) stands at (140, 150) and (190, 150).
		assertEquals(0xFF204060, pixel(134, 140));
		assertNotEquals(0xFF204060, pixel(135, 140));
		assertNotEquals(0xFF204060, pixel(185, 140));
		assertEquals(0xFF204060, pixel(195, 140));
	}

	@Test
	public void imageAtlasPartsAndFlips() throws Exception
	{
		useTestArt();
		// Frame 0: region 0 (16x16) at (-8, -16), region 1 (8x16, flip flag X) at (8, -16).
		draw(0, 100, 100, false, false, 0, 0);
		assertEquals(RED_GREEN, pixel(92, 84));
		// Region 1 is flipped, so x 108 shows source column 23, in the right half of its tile, and
		// x 115 shows column 16.
		assertEquals(GREEN, pixel(108, 84));
		assertEquals(RED_GREEN, pixel(115, 84));
		assertEquals(WHITE, pixel(116, 84));

		// The whole sprite mirrored about x = 100; the flagged part now shows unmirrored.
		clear();
		draw(0, 100, 100, true, false, 0, 0);
		// Mirrored, x 92 shows source column 15, and region 1 moves to x 84 to 91.
		assertEquals(GREEN, pixel(92, 84));
		assertEquals(RED_GREEN, pixel(84, 84));
		assertEquals(WHITE, pixel(83, 84));

		// Frame 1 flipped in Y about y = 100: region 2 (24x8) at (-12, -8), region 1 (flip flag Y) at (-4, -24).
		clear();
		draw(0, 100, 100, false, true, 1, 0);
		// Region 2 is upside down: y 100 shows source row 23, outside the green half.
		assertEquals(RED, pixel(88, 100));
		// Region 1's flag cancels the Y flip, so at y 108 it shows its top-left unturned.
		assertEquals(RED_GREEN, pixel(96, 108));
		assertEquals(WHITE, pixel(96, 124));

		// Frame 2: region 0 with both flip flags at (0, 0) is turned by 180 degrees.
		clear();
		draw(0, 100, 100, false, false, 2, 0);
		// (100, 100) shows source (15, 15), blue only, and (115, 115) shows (0, 0).
		assertEquals(BLUE, pixel(100, 100));
		assertEquals(RED_GREEN, pixel(115, 115));
	}

	@Test
	public void state0x65LeavesTopAndBottomBandsUndrawn() throws Exception
	{
		// Frame 2 covers y 16 to 31 here, and 290 to 305 when drawn at y 290.
		draw(0, 100, 16, false, false, 2, 0);
		assertNotEquals(WHITE, pixel(100, 23));
		game.set("GameState", "state", 0x65);
		try
		{
			clear();
			draw(0, 100, 16, false, false, 2, 0);
			draw(0, 100, 290, false, false, 2, 0);
			// 24 rows are cut at the top, and from 320 - 24 = 296 at the bottom.
			assertEquals(WHITE, pixel(100, 23));
			assertNotEquals(WHITE, pixel(100, 24));
			assertNotEquals(WHITE, pixel(100, 295));
			assertEquals(WHITE, pixel(100, 296));
		}
		finally
		{
			// state is static, so it is set back for the tests that follow.
			game.set("GameState", "state", 0);
		}
	}

	@Test
	public void paletteFrameAndItsMirror() throws Exception
	{
		// Frame 5 (10x10 at (-5, -10)): left half entry 15, right half entry 7, last row entry 31.
		// Row 0 takes entry 15 from palette 0x13 (0xF378) and entry 7 from palette 0 (0xF038).
		draw(1, 100, 100, false, false, 5, 0);
		// toArgb(0xF378) gives 0xFF337788; (95, 90) is the frame's top-left pixel.
		assertEquals(0xFF337788, pixel(95, 90));
		assertEquals(0xFF003388, pixel(104, 98));
		// Entry 31 is transparent, so the last row stays white.
		assertEquals(WHITE, pixel(95, 99));
		clear();
		draw(1, 100, 100, true, false, 5, 0);
		assertEquals(0xFF003388, pixel(95, 90));
		assertEquals(0xFF337788, pixel(104, 90));
		// Mirrored, the frame spans x 95 to 104, so 105 stays white.
		assertEquals(WHITE, pixel(105, 90));
	}

	@Test
	public void patchOnlyWithVariant1AndOverlayBit() throws Exception
	{
		// Frame 0 of the second file (12x8 at (-6, -8)) has a 5x5 patch of entry 24 at pixel 13.
		// Row 1: entry 10 from palette 0x13 (0xF350), entry 2 and entry 24 from palette 4 (0xF410, 0xF4C0).
		draw(2, 100, 100, false, false, 0, 0x81);
		assertEquals(0xFF335500, pixel(94, 92));
		// Pixel 13 of a 12-wide frame is (1, 1), so the patch covers x 95 to 99 and y 93 to 97
		// from the top-left (94, 92).
		assertEquals(0xFF44CC00, pixel(95, 93));
		assertEquals(0xFF44CC00, pixel(99, 97));
		assertEquals(0xFF441100, pixel(100, 97));
		clear();
		// Mode 1 lacks bit 0x80, so no patch is drawn.
		draw(2, 100, 100, false, false, 0, 1);
		assertEquals(0xFF335500, pixel(95, 93));
		// The first file has no patch data; its atlas stays variant 0.
		draw(1, 150, 150, false, false, 0, 0x81);
		assertEquals(0xFF335500, pixel(145, 140));
	}

	@Test
	public void cachesServeFrames0To4UntilCleared() throws Exception
	{
		game.call(atlases[1], "buildCaches");
		assertNotNull(((Image[]) game.get(atlases[1], "cache1"))[4]);
		// cache0 holds no frame 5, so only frames 0 to 4 keep the old colours.
		assertNull(((Image[]) game.get(atlases[1], "cache0"))[5]);
		// Row 0 turned black: cached frame 0 keeps its colours, frame 5 is decoded again.
		game.call("SpriteAtlas", "setPalette", 0, -1, 0, 0, 0);
		try
		{
			draw(1, 100, 100, false, false, 0, 0);
			draw(1, 150, 100, false, false, 5, 0);
			assertEquals(0xFF335500, pixel(95, 90));
			assertEquals(0xFF000000, pixel(145, 90));
			game.call(atlases[1], "clearCaches");
			assertNull(game.get(atlases[1], "cache0"));
			draw(1, 100, 100, false, false, 0, 0);
			assertEquals(0xFF000000, pixel(95, 90));
		}
		finally
		{
			// Restores the palette table even on failure, since other tests read its colours.
			game.call("SpriteAtlas", "initPalettes");
		}
		draw(1, 100, 100, false, false, 0, 0);
		assertEquals(0xFF335500, pixel(95, 90));
	}

	@Test
	public void setPaletteSourcesAndFills() throws Exception
	{
		short[] palette = (short[]) game.get("SpriteAtlas", "palette");
		int[] row = ((int[][]) game.get("SpriteAtlas", "paletteTable"))[5];
		game.call("SpriteAtlas", "setPalette", 5, 1, 2, 3, 4);
		for (int k = 0; k < 32; k++)
		{
			// Entries 2 to 9 come from the second source, 21 to 23 from the fourth, 24 to 29 from
			// the third, the rest from the first.
			int from = k >= 2 && k < 10 ? 2 : k >= 21 && k < 24 ? 4 : k >= 24 && k < 30 ? 3 : 1;
			assertEquals("entry " + k, game.call("GameCanvas", "toArgb", palette[from * 32 + k]), row[k]);
		}
		game.call("SpriteAtlas", "setPalette", 5, -2, 2, 3, 4);
		// A first source of -2 leaves its entries 0, while the other sources still fill theirs.
		assertEquals(0, row[0]);
		assertEquals(0, row[20]);
		assertEquals(game.call("GameCanvas", "toArgb", palette[2 * 32 + 2]), row[2]);
		game.call("SpriteAtlas", "setPalette", 5, -1, 2, 3, 4);
		// With -1 the first source's entries turn opaque black, with -3 grey 0xFF5F5F5F; entry 31
		// stays 0 in both.
		assertEquals(0xFF000000, row[30]);
		assertEquals(0, row[31]);
		game.call("SpriteAtlas", "setPalette", 5, -3, 2, 3, 4);
		assertEquals(0xFF5F5F5F, row[0]);
		assertEquals(0, row[31]);
	}
}
