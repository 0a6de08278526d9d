import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

public final class GloftMMN2 extends MIDlet
{
	public static GloftMMN2 instance;

	public static GameCanvas canvas = null;

	public static Random random = new Random();

	public static boolean soundEnabled;

	private static javax.microedition.media.Player sound;

	/** The open pack's entries, one after another; offsets[i] is where entry i starts. */
	private static byte[] pack;

	private static int[] offsets;

	private static int position;

	public static int entryCount;

	private static String[] texts;

	private static Display display = null;

	public GloftMMN2()
	{
		System.gc();
		instance = this;
	}

	/**
	 * startApp runs again after each resume, so display and canvas are created only on the first
	 * call. Later calls make the canvas current again, or call its showNotify when it already is.
	 */
	public final void startApp()
	{
		if (display == null)
			display = Display.getDisplay(this);
		if (canvas == null)
		{
			canvas = new GameCanvas();
			display.setCurrent(canvas);
			// Runs only once, after the canvas has been set current.
			new Thread(canvas).start();
		}
		else if (display.getCurrent() != canvas)
		{
			display.setCurrent(canvas);
		}
		else
		{
			// Setting the current canvas again would end in a hide on some hosts (MicroEmulator),
			// so the canvas that pauseApp hid is shown again directly.
			canvas.showNotify();
		}
	}

	public final void pauseApp()
	{
		// Throws if pauseApp is called before startApp has created the canvas.
		canvas.hideNotify();
	}

	public final void destroyApp(boolean unconditional)
	{
		canvas = null;
		notifyDestroyed();
	}

	/**
	 * Reads pack name whole: a two-byte entry count n, n + 1 four-byte offsets into the data (the
	 * last one is the data length), then the data. Any pack still open is closed first.
	 */
	public static void openResource(String name)
	{
		closeResource();
		try
		{
			DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream(name));
			offsets = new int[(entryCount = in.readUnsignedShort()) + 1];
			for (int i = 0; i <= entryCount; i++)
				offsets[i] = in.readInt();
			in.readFully(pack = new byte[offsets[entryCount]]);
			in.close();
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Opens pack name and makes its entry the text table: a two-byte count, then that many UTF
	 * strings. The pack stays open.
	 */
	public static void loadPack(String name, int entry)
	{
		openResource(name);
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(readPackEntry(entry)));
			texts = new String[in.readUnsignedShort()];
			for (int i = 0; i < texts.length; i++)
				texts[i] = in.readUTF();
		}
		catch (Exception ex)
		{
		}
	}

	public static String getString(int id)
	{
		return texts[id];
	}

	// Closing twice is harmless.
	public static void closeResource()
	{
		pack = null;
		offsets = null;
	}

	public static void selectEntry(int entry)
	{
		position = offsets[entry];
	}

	public static int readUnsignedByte()
	{
		return pack[position++] & 255;
	}

	public static void readBytes(byte[] dest, int length)
	{
		System.arraycopy(pack, position, dest, 0, length);
		position += length;
	}

	public static void skip(int length)
	{
		position += length;
	}

	public static byte[] readPackEntry(int entry)
	{
		byte[] bytes = new byte[offsets[entry + 1] - offsets[entry]];
		selectEntry(entry);
		readBytes(bytes, bytes.length);
		return bytes;
	}

	/**
	 * Plays resource "/s" + id + ".mid" in place of any sound playing. Ids 2 and 3 are short
	 * effects; the others are music and loop. Nothing plays while sound is off.
	 */
	public static void playSound(int id)
	{
		stopSound();
		if (!soundEnabled)
			return;
		try
		{
			sound = Manager.createPlayer(instance.getClass().getResourceAsStream("/s" + id + ".mid"), "audio/midi");
			sound.setLoopCount(id == 2 || id == 3 ? 1 : -1);
			sound.start();
		}
		catch (Exception ex)
		{
		}
	}

	// Nothing plays after this, so the map starts its music again (GameView.currentMusic).
	public static void stopSound()
	{
		GameView.currentMusic = -1;
		if (sound != null)
		{
			sound.close();
			sound = null;
		}
	}

	public static int isqrt(long n)
	{
		return (int) Math.sqrt(n);
	}
}
