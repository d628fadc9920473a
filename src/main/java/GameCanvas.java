import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Draws every cell of every atlas and steps their animation on its own thread.
 */
public class GameCanvas extends Canvas implements Runnable
{
	/** The game's string table. Only the names of the files shipped with this build are filled. */
	public static String[] strings = new String[0x168];
	static
	{
		strings[0x142] = "/palsprite2.bin";
		strings[0x154] = "/palsprite1.bin";
		strings[0x15F] = "atlas.png";
	}
	private int tick;

	public GameCanvas()
	{
		setFullScreenMode(true);
	}

	public void run()
	{
		try
		{
			// The atlas list: a count, then each atlas as SpriteAtlas.read reads it. The first is the
			// image atlas, then the palette atlases of strings[0x154] and strings[0x142].
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/atlases.bin"));
			// The code below indexes atlases 1 and 2, so the list must hold at least three
			// atlases.
			SpriteAtlas[] atlases = new SpriteAtlas[stream.readUnsignedShort()];
			for (int i = 0; i < atlases.length; i++)
			{
				atlases[i] = new SpriteAtlas();
				atlases[i].read(stream);
			}
			stream.close();
			// Only the atlas of strings[0x142] has patch data.
			atlases[2].variant = 1;
			// Caches are built before instances is published, so anyone waiting on instances finds
			// cache0 already filled.
			atlases[1].buildCaches();
			atlases[2].buildCaches();
			SpriteAtlas.instances = atlases;
			// The loop ends once GloftRF06.canvas stops being this canvas, as on exit, and the
			// caches are then dropped.
			while (GloftRF06.canvas == this)
			{
				tick++;
				repaint();
				Thread.sleep(100);
			}
			atlases[1].clearCaches();
			atlases[2].clearCaches();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	protected void paint(Graphics graphics)
	{
		graphics.setColor(0x204060);
		graphics.fillRect(0, 0, 240, 320);
		SpriteAtlas[] atlases = SpriteAtlas.instances;
		if (atlases == null) return;
		for (int a = 0; a < atlases.length; a++)
		{
			SpriteAtlas atlas = atlases[a];
			for (int c = 0; c < atlas.cellCount.length; c++)
			{
				// tick % count steps through a cell's frames: with cellCount {3, 2}, tick 4 shows
				// entry 1 of cell 0 and entry 0 of cell 1.
				int frame = atlas.cellIds[atlas.cellStart[c] + tick % atlas.cellCount[c]];
				// Cells stand 100 pixels apart across and atlases 100 apart down, so cell 1 of
				// atlas 1 is at (140, 150).
				int x = 40 + c * 100;
				int y = 50 + a * 100;
				atlas.draw(graphics, x, y, false, false, frame, 0);
				// drawFrame takes no cache, so the image atlas ignores the mode.
				atlas.draw(graphics, x + 50, y, true, false, frame, 0x81);
			}
		}
	}

	/** Turns a stored 4-bit ARGB colour into 32-bit ARGB, each nibble doubled: 0xF123 gives 0xFF112233. */
	public static int toArgb(short color)
	{
		int argb = 0;
		for (int shift = 12; shift >= 0; shift -= 4)
		{
			int n = color >> shift & 0xF;
			argb = argb << 8 | n << 4 | n;
		}
		return argb;
	}

	/** The unsigned 16-bit value at pos, low byte first. */
	public static int offsetAt(byte[] data, int pos)
	{
		return (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8;
	}
}
