package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Nokia canvases draw their own soft-key bar below the game, and take the soft keys -6 and
 * -7, or * and #, as keys.
 */
public abstract class NokiaCanvasCase extends CanvasCase
{
	private int softKeys = 0;

	void softKey(boolean right) throws Exception
	{
		// the soft key and its keypad twin in turn
		int key = ( softKeys++ % 2 == 0 ) ? ( right ? -7 : -6 ) : ( right ? '#' : '*' );
		press(key);
	}

	void assertCommandsShown() throws Exception
	{
		int width = canvas.getWidth();
		int barHeight = GameEngine.fontHeight + 2;
		Image expected = Image.createImage(width, barHeight);
		Graphics g = expected.getGraphics();
		g.setFont(GameEngine.font);
		g.setColor(0x000000);
		g.drawString(StackGame.leftCommand.getLabel(), 0, 1, Graphics.LEFT | Graphics.TOP);
		g.drawString(StackGame.rightCommand.getLabel(), width - 1, 1, Graphics.RIGHT | Graphics.TOP);

		sleep(200);
		freeze();
		java.lang.reflect.Field buffer = canvas.getClass().getDeclaredField("bufferImage");
		buffer.setAccessible(true);
		Image screen = (Image) buffer.get(null);
		int[] bar = pixels(screen, 0, view.getGameHeight(), width, barHeight);
		unfreeze();
		assertArrayEquals(pixels(expected, 0, 0, width, barHeight), bar);
	}
}
