/*
 * Runs the Nokia canvas tests on GameCanvas2 through CanvasStartup, expecting profile 1, so
 * browsing fails.
 */
package unnamed;

import org.junit.BeforeClass;

/** A Nokia MIDP 1 phone: GameCanvas2. */
public class NokiaMidp1Test extends NokiaCanvasCase
{
	@BeforeClass
	public static void start() throws Exception
	{
		CanvasStartup.canvasClass = "unnamed.GameCanvas2";
		Phone.start("unnamed.CanvasStartup");
	}

	int profile()
	{
		return 1;
	}
}
