/*
 * Keeps an offscreen copy of a width-by-height view over a larger world, stored wrapped so that
 * world point (wx, wy) lives at buffer pixel (wx mod width, wy mod height). moveTo shifts the
 * view, splits it into four quadrants at the cell boundary and records the world rectangles that
 * became visible. renderDirtyRects asks the GameEngine's drawScene to paint just those rectangles
 * into the buffer, and drawTiles blits the four quadrants to a screen Graphics. Pixels already in
 * the buffer are reused, so a small scroll repaints only thin strips. Every other method works on
 * the regions set by the latest moveTo.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileScrollBuffer
{
	private Font font;
	public int width, height;
	private Image buffer;
	private Graphics bufferGraphics;
	private GameEngine renderer;
	private int style;

	private int prevX, prevY; 
	private int x, y;
	private int dx, dy;
	/**
	 * x and y reduced into 0..width-1 and 0..height-1: the buffer column and row where the view's
	 * left and top edges are stored.
	 */
	private int offsetX, offsetY;
	private int rightX, bottomY;
	/**
	 * World ranges of the view's right and bottom parts; they start on a multiple of width or
	 * height and are stored from the buffer's top-left corner.
	 */
	private int tileX0, tileX1, tileY0, tileY1;
	/**
	 * World ranges of the view's left and top parts, from x or y up to that multiple, stored
	 * toward the buffer's bottom-right.
	 */
	private int curX0, curX1, curY0, curY1;
	private int prevTileX0, prevTileX1, prevTileY0, prevTileY1;
	private int prevCurX0, prevCurX1, prevCurY0, prevCurY1;
	private int prevOffsetX, prevOffsetY;

	/**
	 * Pending rectangles as a world x range (srcX0s to srcX1s) and a world y range (dstY0s to
	 * dstY1s), ends exclusive; moveTo fills at most five of the nine slots.
	 */
	private int[] srcX0s, srcX1s;
	private int[] dstY0s, dstY1s;
	private int rectCount;

	public TileScrollBuffer( int tileWidth, int tileHeight, Font font, GameEngine callback, int style )
	{
		this.renderer = callback;
		this.font = font;

		width = tileWidth;
		height = tileHeight;
		buffer = Image.createImage( width, height );
		bufferGraphics = buffer.getGraphics();
		bufferGraphics.setFont( font );

		this.style = style;
		
		bufferGraphics.setColor( 0xFF0000 );
		bufferGraphics.fillRect( 0, 0, tileWidth, tileHeight );

		// A sentinel position far from any ordinary view, so the first moveTo takes the
		// full-redraw path.
		prevX = -999999;
		prevY = -999999;
		x = prevX;
		y = prevY;

		srcX0s = new int[ 9 ];
		srcX1s = new int[ 9 ];
		dstY0s = new int[ 9 ];
		dstY1s = new int[ 9 ];
		rectCount = 0;
	}

	/**
	 * Floors n to a multiple of width, also for negatives where integer division rounds toward
	 * zero: with width 100, 250 gives 200 and -5 gives -100.
	 */
	private int alignDownX( int n )
	{
		int k = ( n / width ) * width;
		if( ( n % width ) < 0 )
			k -= width;
		return k;
	}

	/**
	 * Same floor as alignDownX, by height.
	 */
	private int alignDownY( int n )
	{
		int k = ( n / height ) * height;
		if( ( n % height ) < 0 )
			k -= height;
		return k;
	}

	/**
	 * Records the new position and rebuilds the rectangle list for renderDirtyRects; nothing is
	 * drawn here.
	 */
	public final void moveTo( int x, int y )
	{
		// Cleared first, so a call that does not move leaves nothing to render.
		rectCount = 0;

		// save previous values
		prevX = this.x;
		prevY = this.y;
		prevTileX0 = tileX0;
		prevTileX1 = tileX1;
		prevTileY0 = tileY0;
		prevTileY1 = tileY1;
		prevCurX0 = curX0;
		prevCurX1 = curX1;
		prevCurY0 = curY0;
		prevCurY1 = curY1;
		prevOffsetX = offsetX;
		prevOffsetY = offsetY;

		// update current values
		this.x = x;
		this.y = y;
		dx = this.x - prevX;
		dy = this.y - prevY;

		// With no movement the prev fields already equal the current ones, so returning keeps
		// every region valid.
		if( dx == 0 && dy == 0 )
			return;

		// update offsets, tile areas, current areas
		offsetX = x % width;
		if( offsetX < 0 ) 
			offsetX += width;
		offsetY = y % height;
		if( offsetY < 0 )
			offsetY += height;
		rightX = x + width;
		bottomY = y + height;
		// For x = 30 and width 100 the view spans 30..130: the cur part 30..100 sits at buffer
		// columns 30..100, the tile part 100..130 at columns 0..30.
		tileX0 = rightX - offsetX;
		tileX1 = rightX;
		tileY0 = bottomY - offsetY;
		tileY1 = bottomY;
		curX0 = x;
		curX1 = rightX - offsetX;
		curY0 = y;
		curY1 = bottomY - offsetY;

		// setup the rectangles used for the update
		int overflowX = 0, overflowY = 0;
		int srcX0A = 0, srcX1A = 0;
		int srcX0B = 0, srcX1B = 0;
		int srcY0A = 0, srcY1A = 0;
		int srcY0B = 0, srcY1B = 0;

		// determine the move direction
		boolean moveU = false;
		boolean moveD = false;
		boolean moveR = false;
		boolean moveL = false;
		boolean wrapD = false;
		boolean wrapU = false;
		boolean wrapR = false;
		boolean wrapL = false;

		// is moving too fast to reuse pixels?  force full rectangle drawing
		if( Math.abs( dx ) >= width || Math.abs( dy ) >= height )
		{
			moveU = true;
			moveD = true;
			moveR = true;
			moveL = true;
			srcX0A = tileX0;
			srcX1A = offsetX;
			srcX0B = curX0;
			srcX1B = width - offsetX;
			srcY0A = tileY0;
			srcY1A = offsetY;
			srcY0B = tileY0;
			srcY1B = height - offsetY;
		}
		else
		{
			// Moving right exposes columns prevTileX1..prevTileX1+dx. If offsetX fell below its
			// old value the strip crosses a cell boundary: A keeps its first width - prevOffsetX
			// columns and overflowX the rest. E.g. width 100, x from 90 to 110: strip 190..210, A
			// is 190..200, overflowX 10, and the new tile part 200..210 is repainted whole.
			if( dx > 0 )
			{
				moveR = true;
				if( offsetX < prevOffsetX )
				{
					wrapR = true;
					srcX0A = prevTileX1;
					srcX1A = width - prevOffsetX;
					overflowX = dx - srcX1A;
				}
				else
				{
					srcX0A = prevTileX1;
					srcX1A = dx;
					srcX0B = curX0;
					srcX1B = width - offsetX;
				}
			}
			else if( dx < 0 )
			{
				// Moving left exposes x..prevCurX0; when offsetX grows the strip is cut at
				// prevCurX0 - prevOffsetX and overflowX, negative here, holds the part beyond that
				// cut.
				moveL = true;
				if( offsetX > prevOffsetX )
				{
					wrapL = true;
					srcX0B = prevCurX0 - prevOffsetX;
					srcX1B = prevOffsetX;
					overflowX = dx + srcX1B;
				}
				else
				{
					srcX0B = prevCurX0 + dx;
					srcX1B = -dx;
					srcX0A = prevTileX0;
					srcX1A = offsetX;
				}
			}

			// Vertical moves follow the same rules, giving row strip A when moving down and B when
			// moving up.
			if( dy > 0 )
			{
				moveD = true;
				if( offsetY < prevOffsetY )
				{
					wrapD = true;
					srcY0A = prevTileY1;
					srcY1A = height - prevOffsetY;
					overflowY = dy - srcY1A;
				}
				else
				{
					srcY0A = prevTileY1;
					srcY1A = dy;
				}
			}
			else if( dy < 0 )
			{
				moveU = true;
				if( offsetY > prevOffsetY )
				{
					wrapU = true;
					srcY0B = prevCurY0 - prevOffsetY;
					srcY1B = prevOffsetY;
					overflowY = dy + srcY1B;
				}
				else
				{
					srcY0B = prevCurY0 + dy;
					srcY1B = -dy;
				}
			}
		}

		// Each flag selects one rectangle added below; pairs such as 9 and 10 are exclusive and
		// every branch sets at most five flags. Flags 17 to 20 each stand for a whole quadrant and
		// are set exactly when an offset wrapped or the jump was too large.
		boolean part1 = false, part2 = false;
		boolean part3 = false, part4 = false;
		boolean part5 = false, part6 = false;
		boolean part7 = false, part8 = false;
		boolean part9 = false, part10 = false;
		boolean part11 = false, part12 = false;
		boolean part17 = false, part18 = false;
		boolean part19 = false, part20 = false;

		if( moveU && moveD && moveR && moveL )
		{
			part17 = true;
			part18 = true;
			part19 = true;
			part20 = true;
		}
		else if( moveD )
		{
			if( wrapD )
			{
				if( moveR )
				{
					if( wrapR )
					{
						part9 = true;
						part7 = true;
						part17 = true;
						part18 = true;
						part19 = true;
					}
					else
					{
						part9 = true;
						part7 = true;
						part6 = true;
						part17 = true;
						part18 = true;
					}
				}
				else if( moveL )
				{
					if( wrapL )
					{
						part10 = true;
						part1 = true;
						part18 = true;
						part17 = true;
						part20 = true;
					}
					else
					{
						part10 = true;
						part1 = true;
						part5 = true;
						part18 = true;
						part17 = true;
					}
				}
				else
				{
					part5 = true;
					part6 = true;
					part17 = true;
					part18 = true;
				}
			}
			else
			{
				if( moveR )
				{
					if( wrapR )
					{
						part9 = true;
						part7 = true;
						part3 = true;
						part17 = true;
						part19 = true;
					}
					else
					{
						part9 = true;
						part7 = true;
						part6 = true;
						part3 = true;
					}
				}
				else if( moveL )
				{
					if( wrapL )
					{
						part10 = true;
						part1 = true;
						part4 = true;
						part18 = true;
						part20 = true;
					}
					else
					{
						part10 = true;
						part1 = true;
						part5 = true;
						part4 = true;
					}
				}
				else
				{
					part5 = true;
					part6 = true;
				}
			}
		}
		else if( moveU )
		{
			if( wrapU )
			{
				if( moveR )
				{
					if( wrapR )
					{
						part3 = true;
						part2 = true;
						part17 = true;
						part19 = true;
						part20 = true;
					}
					else
					{
						part3 = true;
						part2 = true;
						part11 = true;
						part19 = true;
						part20 = true;
					}
				}
				else if( moveL )
				{
					if( wrapL )
					{
						part4 = true;
						part12 = true;
						part18 = true;
						part20 = true;
						part19 = true;
					}
					else
					{
						part4 = true;
						part12 = true;
						part8 = true;
						part20 = true;
						part19 = true;
					}
				}
				else
				{
					part8 = true;
					part11 = true;
					part19 = true;
					part20 = true;
				}
			}
			else
			{
				if( moveR )
				{
					if( wrapR )
					{
						part3 = true;
						part2 = true;
						part9 = true;
						part19 = true;
						part17 = true;
					}
					else
					{
						part3 = true;
						part2 = true;
						part11 = true;
						part9 = true;
					}
				}
				else if( moveL )
				{
					if( wrapL )
					{
						part4 = true;
						part12 = true;
						part10 = true;
						part20 = true;
						part18 = true;
					}
					else
					{
						part4 = true;
						part12 = true;
						part8 = true;
						part10 = true;
					}
				}
				else
				{
					part8 = true;
					part11 = true;
				}
			}
		}
		else
		{
			if( moveR )
			{
				if( wrapR )
				{
					part9 = true;
					part3 = true;
					part17 = true;
					part19 = true;
				}
				else
				{
					part9 = true;
					part3 = true;
				}
			}
			else if( moveL )
			{
				if( wrapL )
				{
					part10 = true;
					part4 = true;
					part18 = true;
					part20 = true;
				}
				else
				{
					part10 = true;
					part4 = true;
				}
			}
		}

		// update the rectangle areas
		if( part9 )
		{
			srcX0s[ rectCount ] = srcX0A;
			srcX1s[ rectCount ] = srcX0A + srcX1A;
			dstY0s[ rectCount ] = prevTileY0 + overflowY;
			dstY1s[ rectCount ] = Math.min( tileY1, prevTileY1 );
			++rectCount;
		}
		else if( part10 )
		{
			srcX0s[ rectCount ] = srcX0B;
			srcX1s[ rectCount ] = srcX0B + srcX1B;
			dstY0s[ rectCount ] = prevTileY0 + overflowY;
			dstY1s[ rectCount ] = Math.min( tileY1, prevTileY1 );
			++rectCount;
		}

		// Row strip of a vertical move across the tile columns; part6 or part11 does the same
		// across the cur columns.
		if( part5 )
		{
			srcX0s[ rectCount ] = tileX0;
			srcX1s[ rectCount ] = tileX1;
			dstY0s[ rectCount ] = srcY0A;
			dstY1s[ rectCount ] = srcY0A + srcY1A;
			++rectCount;
		}
		else if( part8 )
		{
			srcX0s[ rectCount ] = tileX0;
			srcX1s[ rectCount ] = tileX1;
			dstY0s[ rectCount ] = srcY0B;
			dstY1s[ rectCount ] = srcY0B + srcY1B;
			++rectCount;
		}

		// For diagonal moves the row strip's x range comes from the previous quadrant bounds,
		// shifted by overflowX, rather than the current ones.
		if( part7 )
		{
			srcX0s[ rectCount ] = prevTileX0 + overflowX;
			srcX1s[ rectCount ] = srcX0A + srcX1A;
			dstY0s[ rectCount ] = srcY0A;
			dstY1s[ rectCount ] = srcY0A + srcY1A;
			++rectCount;
		}
		else if( part12 )
		{
			srcX0s[ rectCount ] = srcX0B;
			srcX1s[ rectCount ] = prevCurX1 + overflowX;
			dstY0s[ rectCount ] = srcY0B;
			dstY1s[ rectCount ] = srcY0B + srcY1B;
			++rectCount;
		}

		if( part6 )
		{
			srcX0s[ rectCount ] = curX0;
			srcX1s[ rectCount ] = curX1;
			dstY0s[ rectCount ] = srcY0A;
			dstY1s[ rectCount ] = srcY0A + srcY1A;
			++rectCount;
		}
		else if( part11 )
		{
			srcX0s[ rectCount ] = curX0;
			srcX1s[ rectCount ] = curX1;
			dstY0s[ rectCount ] = srcY0B;
			dstY1s[ rectCount ] = srcY0B + srcY1B;
			++rectCount;
		}

		// Column strip over the cur rows, from the lower of the old and new cur tops to the old
		// cur bottom shifted by overflowY.
		if( part3 )
		{
			srcX0s[ rectCount ] = srcX0A;
			srcX1s[ rectCount ] = srcX0A + srcX1A;
			dstY0s[ rectCount ] = Math.max( prevCurY0, curY0 );
			dstY1s[ rectCount ] = prevCurY1 + overflowY;
			++rectCount;
		}
		else if( part4 )
		{
			srcX0s[ rectCount ] = srcX0B;
			srcX1s[ rectCount ] = srcX0B + srcX1B;
			dstY0s[ rectCount ] = Math.max( prevCurY0, curY0 );
			dstY1s[ rectCount ] = prevCurY1 + overflowY;
			++rectCount;
		}

		if( part1 )
		{
			srcX0s[ rectCount ] = srcX0B;
			srcX1s[ rectCount ] = prevCurX1 + overflowX;
			dstY0s[ rectCount ] = srcY0A;
			dstY1s[ rectCount ] = srcY0A + srcY1A;
			++rectCount;
		}
		else if( part2 )
		{
			srcX0s[ rectCount ] = prevTileX0 + overflowX;
			srcX1s[ rectCount ] = prevTileX1 + srcX1A;
			dstY0s[ rectCount ] = srcY0B;
			dstY1s[ rectCount ] = srcY0B + srcY1B;
			++rectCount;
		}

		// Whole quadrants, in the same world ranges drawTiles uses.
		if( part17 )
		{
			srcX0s[ rectCount ] = tileX0;
			srcX1s[ rectCount ] = tileX1;
			dstY0s[ rectCount ] = tileY0;
			dstY1s[ rectCount ] = tileY1;
			++rectCount;
		}

		if( part18 )
		{
			srcX0s[ rectCount ] = curX0;
			srcX1s[ rectCount ] = curX1;
			dstY0s[ rectCount ] = tileY0;
			dstY1s[ rectCount ] = tileY1;
			++rectCount;
		}

		if( part19 )
		{
			srcX0s[ rectCount ] = tileX0;
			srcX1s[ rectCount ] = tileX1;
			dstY0s[ rectCount ] = curY0;
			dstY1s[ rectCount ] = curY1;
			++rectCount;
		}

		if( part20 )
		{
			srcX0s[ rectCount ] = curX0;
			srcX1s[ rectCount ] = curX1;
			dstY0s[ rectCount ] = curY0;
			dstY1s[ rectCount ] = curY1;
			++rectCount;
		}
	}

	// get buffer Graphics object for upper left tile
	public final Graphics getLeftTopGraphics()
	{
		// The buffer's upper left holds the view's right and bottom part; translating by the
		// aligned corner lets the caller draw in world coordinates, clipped to that quadrant.
		GameEngine.clearTransform( bufferGraphics );
		bufferGraphics.translate( - alignDownX( tileX0 ), - alignDownY( tileY0 ) );
		bufferGraphics.setClip( tileX0, tileY0, tileX1 - tileX0, tileY1 - tileY0 );
		return bufferGraphics;
	}

	// get buffer Graphics object for upper right tile
	public final Graphics getRightTopGraphics()
	{
		GameEngine.clearTransform( bufferGraphics );
		// Buffer top-right: the view's left columns with its bottom rows.
		bufferGraphics.translate( - alignDownX( curX0 ), - alignDownY( tileY0 ) );
		bufferGraphics.setClip( curX0, tileY0, curX1 - curX0, tileY1 - tileY0 );
		return bufferGraphics;
	}

	// get buffer Graphics object for lower left tile
	public final Graphics getLeftBottomGraphics()
	{
		GameEngine.clearTransform( bufferGraphics );
		// Buffer bottom-left: the view's right columns with its top rows.
		bufferGraphics.translate( - alignDownX( tileX0 ), - alignDownY( curY0 ) );
		bufferGraphics.setClip( tileX0, curY0, tileX1 - tileX0, curY1 - curY0 );
		return bufferGraphics;
	}

	// get buffer Graphics object for lower right tile
	public final Graphics getRightBottomGraphics()
	{
		GameEngine.clearTransform( bufferGraphics );
		// Buffer bottom-right: the view's top-left part.
		bufferGraphics.translate( - alignDownX( curX0 ), - alignDownY( curY0 ) );
		bufferGraphics.setClip( curX0, curY0, curX1 - curX0, curY1 - curY0 );
		return bufferGraphics;
	}

	// draw the buffer to the screen
	public final void drawTiles( Graphics g )
	{
		// Each blit places the whole buffer so its stored pixels line up with world coordinates
		// and the clip keeps one quadrant; g is left clipped to the last one.
		g.setClip( tileX0, tileY0, tileX1 - tileX0, tileY1 - tileY0 );
		g.drawImage( buffer, ( rightX - offsetX ), ( bottomY - offsetY ), Graphics.TOP | Graphics.LEFT );

		g.setClip( curX0, tileY0, curX1 - curX0, tileY1 - tileY0 );
		g.drawImage( buffer, ( x - offsetX ), ( bottomY - offsetY ), Graphics.TOP | Graphics.LEFT );

		g.setClip( tileX0, curY0, tileX1 - tileX0, curY1 - curY0 );
		g.drawImage( buffer, ( rightX - offsetX ), ( y - offsetY ), Graphics.TOP | Graphics.LEFT );

		g.setClip( curX0, curY0, curX1 - curX0, curY1 - curY0 );
		g.drawImage( buffer, ( x - offsetX ), ( y - offsetY ), Graphics.TOP | Graphics.LEFT );
	}

	/**
	 * Paints each rectangle recorded by the latest moveTo; after a call with no movement rectCount
	 * is 0 and nothing is drawn.
	 */
	public final void renderDirtyRects()
	{
		final Graphics g = bufferGraphics;
		for( int i = 0; i < rectCount; ++i )
		{
			final int x0 = srcX0s[ i ];
			final int x1 = srcX1s[ i ];
			final int y0 = dstY0s[ i ];
			final int y1 = dstY1s[ i ];

			// map the dirty rectangle into the wrapped buffer and let the renderer fill it
			GameEngine.clearTransform( g );
			// The translation uses the cell holding the rectangle's top-left corner, so any part
			// past that cell falls outside the image.
			g.translate( - alignDownX( x0 ), - alignDownY( y0 ) );
			g.setClip( x0, y0, x1 - x0, y1 - y0 );
			// drawScene receives the world bounds x0..x1 and y0..y1 and the style given at
			// construction.
			renderer.drawScene( g, x0, x1, y0, y1, style );
		}
	}
}
