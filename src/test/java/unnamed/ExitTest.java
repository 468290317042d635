/*
 * Checks that the Exit soft key ends a running game. A round is started so the music plays, then *
 * fires the left command, Exit, which must clear currentMidlet and stop the music.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

import app.GameHost;

public class ExitTest
{
	@Test
	public void exitCommandEndsTheMidlet() throws Exception
	{
		start("unnamed.Startup");
		press(Canvas.KEY_NUM5);
		waitFor(() -> game.music.isPlaying());
		// Kept because currentMidlet is cleared before the emulator switches MIDlets.
		MIDlet midlet = GameHost.currentMidlet;
		press('*');
		waitFor(() -> GameHost.currentMidlet == null);
		// the emulator has moved on to its launcher
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
		assertFalse(game.music.isPlaying());
	}
}
