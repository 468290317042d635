package unnamed;

import app.GameHost;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Starts the canvas named by canvasClass as Startup.initScreen does. The MIDP 1 canvases cannot
 * be reached through Startup on a MIDP 2 emulator, and the plain MIDP 2 one only without the
 * Nokia stand-in, which the tests have on their class path.
 */
public class CanvasStartup extends Startup
{
	static String canvasClass;

	public void startApp()
	{
		try
		{
			currentMidlet = this;
			GameView view = (GameView) Class.forName(canvasClass).newInstance();
			view.init(this);
			GameHost.setScreen(Display.getDisplay(this), (Displayable) view);
		}
		catch(Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}
}
