package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * b and Midp1GameCanvas show the game's commands as MIDP commands, and the phone hands them back
 * through commandAction.
 */
public abstract class MidpCanvasCase extends CanvasCase
{
	void softKey(boolean right)
	{
		((CommandListener) canvas).commandAction(right ? StackGame.rightCommand : StackGame.leftCommand, canvas);
	}

	void assertCommandsShown() throws Exception
	{
		sleep(100);
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		Vector shown = (Vector) commands.invoke(canvas);
		assertEquals(2, shown.size());
		assertEquals(StackGame.leftCommand, shown.elementAt(0));
		assertEquals(StackGame.rightCommand, shown.elementAt(1));
	}
}
