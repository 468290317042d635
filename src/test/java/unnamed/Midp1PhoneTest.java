/*
 * Runs the CanvasCase tests on Midp1GameCanvas through CanvasStartup, expecting profile 1, so
 * browsing fails.
 */
package unnamed;

import org.junit.BeforeClass;

/** A plain MIDP 1 phone: Midp1GameCanvas. */
public class Midp1PhoneTest extends MidpCanvasCase
{
	@BeforeClass
	public static void start() throws Exception
	{
		CanvasStartup.canvasClass = "unnamed.Midp1GameCanvas";
		Phone.start("unnamed.CanvasStartup");
	}

	int profile()
	{
		return 1;
	}
}
