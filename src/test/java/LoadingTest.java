import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Checks what the game thread loads against the data shipped in src/main/resources. */
public class LoadingTest
{
	private static Emulator game;
	private static Object[] atlases;

	@BeforeClass
	public static void start() throws Exception
	{
		game = new Emulator();
		atlases = game.atlases();
	}

	@AfterClass
	public static void exit() throws Exception
	{
		// Ends the game thread once all tests here have run.
		game.exit(Emulator.gameThread());
	}

	@Test
	public void imageAtlas() throws Exception
	{
		Object atlas = atlases[0];
		// Regions are x, y, width, height: 16x16 at (0, 0), 8x16 at (16, 0), 24x8 at (0, 16).
		assertArrayEquals(new short[] { 0, 0, 16, 16, 16, 0, 8, 16, 0, 16, 24, 8 }, (short[]) game.get(atlas, "regions"));
		// Frame 0: region 0 at (-8, -16), then region 1 flipped in X at (8, -16).
		assertArrayEquals(new short[] { 0, 0, -8, -16, 1, 1, 8, -16 }, ((short[][]) game.get(atlas, "frames"))[0]);
		// With counts {3, 2}, cell 0 plays frames 0, 1, 2 and cell 1 plays frames 2, 0.
		assertArrayEquals(new short[] { 0, 1, 2, 2, 0 }, (short[]) game.get(atlas, "cellIds"));
		assertArrayEquals(new byte[] { 3, 2 }, (byte[]) game.get(atlas, "cellCount"));
		Image image = ((Image[]) game.get("SpriteAtlas", "images"))[0];
		assertNotNull(image);

		// A second atlas of the same type keeps the image of its slot.
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/atlases.bin"));
		// Skips the atlas count so the first atlas is read again.
		stream.skipBytes(2);
		game.call(atlas.getClass().newInstance(), "read", stream);
		assertSame(image, ((Image[]) game.get("SpriteAtlas", "images"))[0]);
	}

	@Test
	public void paletteAtlases() throws Exception
	{
		// Row 0 takes entry 10 from palette 0x13, stored as 0xF350.
		assertEquals(0xFF335500, ((int[][]) game.get("SpriteAtlas", "paletteTable"))[0][10]);
		// Only the second palette atlas carries patch data.
		assertNull(game.get(atlases[1], "patchOffsets"));
		byte[] bounds = (byte[]) game.get(atlases[2], "frameBounds");
		// Frame 0 is 12x8, drawn from offset (-6, -8).
		assertArrayEquals(new byte[] { 12, 8, -6, -8 }, new byte[] { bounds[0], bounds[1], bounds[2], bounds[3] });
		// -1 marks a frame with no patch; frame 0's patch starts at offset 0.
		assertArrayEquals(new short[] { 0, -1, -1, -1, -1, -1 }, (short[]) game.get(atlases[2], "patchOffsets"));
		assertEquals(27, ((byte[]) game.get(atlases[2], "patchData")).length);
	}

	@Test
	public void colourWithTopNibbleZeroTurnsTransparent() throws Exception
	{
		// Every palette stores entry 31 as 0x0ABC.
		assertEquals(0, ((short[]) game.get("SpriteAtlas", "palette"))[0x13 * 32 + 31]);
		assertEquals(0, ((int[][]) game.get("SpriteAtlas", "paletteTable"))[0][31]);
	}

	@Test
	public void secondPaletteFileLeavesThePalette() throws Exception
	{
		// palsprite2.bin stores 0xF00F everywhere, palsprite1.bin 0xF000 | palette << 8 | entry << 3.
		assertEquals((short) 0xF4C0, ((short[]) game.get("SpriteAtlas", "palette"))[4 * 32 + 24]);
	}
}
