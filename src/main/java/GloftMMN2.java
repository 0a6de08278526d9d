import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftMMN2 extends MIDlet
{
	public static GloftMMN2 instance;

	public static e canvas = null;

	private static Display display = null;

	public GloftMMN2()
	{
		System.gc();
		instance = this;
	}

	/**
	 * startApp runs again after each resume, so display and canvas are created only on the first
	 * call and later calls just make the canvas current again.
	 */
	public final void startApp()
	{
		if (display == null)
			display = Display.getDisplay(this);
		if (canvas == null)
		{
			canvas = new e();
			display.setCurrent(canvas);
			// Runs only once, after the canvas has been set current.
			e.e();
		}
		else
		{
			display.setCurrent(canvas);
		}
	}

	public final void pauseApp()
	{
		// Throws if pauseApp is called before startApp has created the canvas.
		canvas.hideNotify();
	}

	public final void destroyApp(boolean unconditional)
	{
		if (canvas != null)
			canvas = null;
		notifyDestroyed();
	}
}
