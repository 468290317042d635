package unnamed;

import org.junit.BeforeClass;

/** A plain MIDP 2 phone: Startup's choice there is b. */
public class MidpPhoneTest extends MidpCanvasCase
{
	@BeforeClass
	public static void start() throws Exception
	{
		CanvasStartup.canvasClass = "unnamed.b";
		Phone.start("unnamed.CanvasStartup");
	}

	int profile()
	{
		return 2;
	}
}
