/*
 * Draws a twelve-digit counter into an offscreen image whose digits roll toward a target value.
 * setTarget splits the target into per-digit pixel offsets and sets a dirty flag. Each animate
 * call moves a fixed-point scroll position part of the way to the target and redraws, from a
 * prebuilt strip of digit glyphs, only the digit columns whose offset changed. Callers draw the
 * public image after animate.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RollingDigits
{
	private int[] digitOffsets;
	/**
	 * Scroll in pixels last drawn for each digit, compared in animate to skip unchanged columns.
	 */
	private int[] drawnOffsets;
	private int[] digitValues;
	public Image image;
	private Graphics graphics;
	private int digitCount;
	private Image digitStrip;
	public int width, height;
	private int padding;
	/**
	 * Fixed point with 10 fractional bits: target n is reached at n << 10, so 1024 units make one
	 * step of the units digit.
	 */
	private long scrollPos = 0;
	private long target = 0;
	private int speed = 8;
	private boolean dirty = false;

	public RollingDigits( int numDigit, int totalWidth, int right, int bg )
	{
		digitCount = 12;
		padding = 3;

		width = GameEngine.digitImages[ 0 ].getWidth() * digitCount + ( padding << 1 );
		height = GameEngine.fontHeight + ( padding << 1 );
		image = Image.createImage( width, height );
		graphics = image.getGraphics();
		graphics.setFont( GameEngine.font );
		digitStrip = Image.createImage( GameEngine.digitImages[ 0 ].getWidth(), GameEngine.fontHeight * 12 );

		int xd = 0, yd = 0;
		int value;
		Graphics digitGC = digitStrip.getGraphics();
		// Row i holds digit (i + 9) % 10, so the strip reads 9,0,1,...,9,0 and a digit halfway to
		// a neighbour shows both halves; row 1 holds 0, hence the extra fontHeight subtracted in
		// animate.
		for( int i = 0; i < 12; ++i, yd += GameEngine.fontHeight )
		{
			value = ( i - 1 + 10 ) % 10;
			digitGC.drawImage( GameEngine.digitImages[ value ], xd, yd, Graphics.LEFT | Graphics.TOP );
		}

		digitOffsets = new int[ digitCount ];
		drawnOffsets = new int[ digitCount ];
		digitValues = new int[ digitCount ];
		for( int i = 0; i < digitCount; ++i )
		{
			digitOffsets[ i ] = 0;
			digitValues[ i ] = 0;
			drawnOffsets[ i ] = 0;
		}

		// Initialize drawing surface.
		graphics.setColor( bg );
		graphics.fillRect( 0, 0, width, height );
		// Later draws stay inside the padding, so the border keeps the background colour.
		graphics.setClip( padding, padding, width - ( padding << 1 ), height - ( padding << 1 ) );
		animate( true );
	}

	public final void setTarget( long target, boolean add )
	{
		if( this.target != target )
		{
			dirty = true;
			this.target = target;

			// Index 0 is the units digit; the counter is filled right to left.
			for( int i = 0; i < digitCount; ++i )
			{
				int value = (int) ( target % 10L );
				digitValues[ i ] = value;
				digitOffsets[ i ] = value * GameEngine.fontHeight;
				target /= 10L;
			}
		}
	}

	public final void animate( boolean forceDraw )
	{
		if( dirty )
		{
			forceDraw = true;
			dirty = false;
		}

		// slides towards the target
		long delta = ( target << 10 ) - scrollPos;
		long scrollDelta = delta / speed;
		// A step of at least one unit lets scrollPos land exactly on the target rather than stall
		// when delta / speed rounds to zero.
		if( delta > 0 )
			scrollDelta = Math.max( scrollDelta, 1 );
		else if( delta < 0 )
			scrollDelta = Math.min( scrollDelta, -1 );
		scrollPos += scrollDelta;

		// draw the digits
		delta = ( target << 10 ) - scrollPos;
		int x = width - padding;
		int value = 0, scroll = 0;
		for( int i = 0; i < digitCount; ++i )
		{
			// Gap for this digit place in 1/1024 steps, wrapped at ten digits. With fontHeight 16,
			// going from 0 to 5, the first call moves scrollPos to 640; the gap 4480 gives scroll
			// 70 and digitOffsets 80, so shown is 10 pixels, between 0 and 1.
			value = (int) ( delta % ( 10 << 10 ) );
			scroll = value * GameEngine.fontHeight;
			scroll = scroll >> 10;
			if( forceDraw || drawnOffsets[ i ] != scroll )
			{
				drawnOffsets[ i ] = scroll;
				// the target digit less the gap, taken round the wheel of ten digits
				int shown = ( digitOffsets[ i ] - scroll + 10 * GameEngine.fontHeight ) % ( 10 * GameEngine.fontHeight );
				graphics.drawImage( digitStrip, x, padding - shown - GameEngine.fontHeight, Graphics.RIGHT | Graphics.TOP );
			}
			// The next digit place gets a tenth of the gap and sits one digit width further left.
			delta /= 10;
			x -= GameEngine.digitWidths[ 0 ];
		}
	}
}
