package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The drawing shared by the game: its font, the digit images of the score counter, and the
 * renderer that draws the tower's world into TileScrollBuffer. World y grows downwards; the
 * ground is at groundY, and block i stands on block i - 1.
 */
public final class GameEngine
{
	public static final Font font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
	public static final int fontHeight = font.getHeight();
	public static final Image[] digitImages = new Image[ 10 ];
	public static final int[] digitWidths = new int[ 10 ];

	public static final int BLOCK_HEIGHT = 10;
	private static final int[] BLOCK_COLOURS = { 0x606060, 0xE04040, 0xE0A040, 0x40A040, 0x4060E0, 0xA040E0 };

	static
	{
		// Black digits on white, one image per digit, cut to the digit's own width.
		for( int i = 0; i < 10; ++i )
		{
			char c = (char) ( '0' + i );
			digitWidths[ i ] = font.charWidth( c );
			digitImages[ i ] = Image.createImage( digitWidths[ i ], fontHeight );
			Graphics g = digitImages[ i ].getGraphics();
			g.setFont( font );
			g.setColor( 0x000000 );
			g.drawChar( c, 0, 0, Graphics.LEFT | Graphics.TOP );
		}
	}

	/** The placed blocks: left and right edges (right exclusive), the base block first. */
	int[] left = new int[ 64 ];
	int[] right = new int[ 64 ];
	int count;
	int groundY;

	public static void clearTransform( Graphics g )
	{
		g.translate( - g.getTranslateX(), - g.getTranslateY() );
	}

	/**
	 * World y of the top of block i.
	 */
	final int blockTop( int i )
	{
		return groundY - ( i + 1 ) * BLOCK_HEIGHT;
	}

	final void addBlock( int x0, int x1 )
	{
		if( count == left.length )
		{
			int[] newLeft = new int[ count * 2 ];
			int[] newRight = new int[ count * 2 ];
			System.arraycopy( left, 0, newLeft, 0, count );
			System.arraycopy( right, 0, newRight, 0, count );
			left = newLeft;
			right = newRight;
		}
		left[ count ] = x0;
		right[ count ] = x1;
		++count;
	}

	/**
	 * Fills the world rectangle [x0, x1) x [y0, y1) with the sky, in bands of 16 pixels, and the
	 * blocks that cross it. g is translated so that it takes world coordinates.
	 */
	public final void drawScene( Graphics g, int x0, int x1, int y0, int y1, int style )
	{
		for( int y = y0; y < y1; y = ( y & ~15 ) + 16 )
		{
			g.setColor( ( ( y >> 4 ) & 1 ) == 0 ? 0x9CD0FF : 0x8CC4F6 );
			g.fillRect( x0, y, x1 - x0, Math.min( y1, ( y & ~15 ) + 16 ) - y );
		}
		for( int i = 0; i < count; ++i )
		{
			int top = blockTop( i );
			if( top < y1 && top + BLOCK_HEIGHT > y0 )
			{
				g.setColor( BLOCK_COLOURS[ i % BLOCK_COLOURS.length ] );
				g.fillRect( left[ i ], top, right[ i ] - left[ i ], BLOCK_HEIGHT );
			}
		}
	}
}
