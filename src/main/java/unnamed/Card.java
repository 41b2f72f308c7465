package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Single playing card cut from a shared sprite sheet. The sheet, buffer, card size and raise
 * offset are static, so all cards share them.
 */
public final class Card extends Widget
{
	/// Card sprite sheet
	private static Image sheet = null;
	/// Buffer image a single card is cut into in drawFace()
	private static Image buffer = null;
	private static Graphics bufferGraphics = null;

	/// Default card width
	private static int cardWidth;
	/// Default card height
	private static int cardHeight;
	/// Raise indicator
	public boolean raised;
	/// Card identifier
	public int cardId;
	/// Sprite index on sprite sheet (derived from card index)
	private int spriteIndex;
	/// Vertical card offset while raised
	private static int raiseOffset;
	/// Global reference to repaint card
	private Canvas canvas;

	/// When set, flipping a card doesn't move it.
	private static boolean instant = false;

	public Card( Canvas canvas_ref )
	{
		loadSheet( "/cards.png", GameCanvas.cardWidth, GameCanvas.cellHeight );
		focusable = true;
		// This runs after loadSheet, so each new card resets the shared offset to 6.
		raiseOffset = 6;
		canvas = canvas_ref;
	}

	/**
	 * Loads only while the sheet or buffer graphics is missing. On failure all three are cleared
	 * and false is returned, so a later card tries again.
	 */
	public final boolean loadSheet( String filename, int width, int height )
	{
		// don't reload if not necessary
		if( null == sheet || null == bufferGraphics )
		{
			try
			{
				cardWidth = width;
				cardHeight = height;

				// The card sheet is the second image returned by AppUtil.readImages.
				sheet = AppUtil.readImages( getClass().getResourceAsStream( "/gameres.png" ) )[1];

				// prepare target graphics
				buffer = Image.createImage( width, height );
				bufferGraphics = buffer.getGraphics();
				bufferGraphics.setColor( 0x66C473 );
				bufferGraphics.fillRect( 0, 0, cardWidth, cardHeight );
				// For example, height 40 gives 8.
				raiseOffset = height / 5;
			}
			catch( Exception ex )
			{
				sheet = null;
				buffer = null;
				bufferGraphics = null;
				return false;
			}
		}

		return true;
	}

	public final void placeCard( int identifier, Rect position, boolean is_enabled )
	{
		bounds.set( position.x, position.y, position.width, position.height );
		enabled = is_enabled;
		cardId = identifier;
		spriteIndex = toSpriteIndex( cardId );
	}

	public final void setCardId( int identifier )
	{
		if( -1 == identifier )
		{
			cardId = 54; // card back
		}
		else
		{
			cardId = identifier;
		}
		// Id 54 maps to sprite 46.
		spriteIndex = toSpriteIndex( cardId );
	}

	public final void flip( boolean up )
	{
		// already set to desired side?
		if( raised == up )
		{
			// Asking for the current side returns before any repaint or listener event.
			return;
		}

		if( instant )
		{
			// just flip card without moving
			raised = up;
		}
		else
		{
			int x = bounds.x;
			int y = bounds.y;
			int w = bounds.width;
			int h = bounds.height;

			// determine card height and position
			if( raised )
			{
				y += raiseOffset;
				raised = false;
			}
			else
			{
				y -= raiseOffset;
				w = cardWidth;
				raised = true;
			}

			bounds.set( x, y, w, h );
		}

		// repaint if card is at least enabled
		if( enabled )
		{
			repaint();
		}

		// Send result to listener.
		if( null != listener )
		{
			// Reports 2001 after raising and 2002 after lowering, also in instant mode.
			listener.onAction( this, up ? 2001 : 2002 );
		}
	}

	public final int getRaiseOffset()
	{
		return raiseOffset;
	}

	public final void paint( Graphics g )
	{
		// draw only enabled cards
		if( !enabled )
		{
			return;
		}

		drawFace( g );

		if( isFocused() )
		{
			// marked
			int arc = bounds.height / 5;
			// Inner outline blue, outer white one pixel larger on each side. With height 40 the
			// arc is 8.
			g.setColor( 0xFF );
			g.drawRoundRect( bounds.x, bounds.y, bounds.width - 1, bounds.height - 1, arc, arc );
			g.setColor( 0xFFFFFF );
			g.drawRoundRect( bounds.x - 1, bounds.y - 1, bounds.width + 1, bounds.height + 1, arc, arc );
		}
	}

	/// Private helper method used to draw the card onto a canvas.
	private final int drawFace( Graphics g )
	{
		// calculate position on image
		final int col = spriteIndex % 16;
		// Column must be 1-14 and row (index / 16 + 1) 1-4; otherwise nothing is drawn and -1 is
		// returned.
		if( col < 1 || col > 14 )
		{
			return -1;
		}

		// calculate sprite position
		final int row = ( spriteIndex + 16 ) / 16;
		if( row < 1 || row > 4 )
		{
			return -1;
		}


		// determine sprite position on source surface
		int xpos = -cardWidth * ( col - 1 );
		int ypos = -cardHeight * ( row - 1 );

		/// Cut the desired sprite out of the sprite sheet into the buffer, then draw the buffer
		bufferGraphics.fillRect( 0, 0, cardWidth, cardHeight );
		bufferGraphics.drawImage( sheet, xpos, ypos, 20 );
		g.drawImage( buffer, bounds.x, bounds.y, 20 );

		return 0;
	}

	/**
	 * Sprite index is column + 16 * sheet row. Suits 0-3 of 13 cards go to sheet rows 2, 3, 1, 0.
	 * Jokers 53 and 52 and the back (54) use column 14. Id 0 gives 36 and id 10 gives 33.
	 */
	private final int toSpriteIndex( int cardid )
	{
		// determine card position on sheet (quick and dirty)
		int cardoffs;

		// handle card "-1", displayed in cases where no card is on top of the stack
		if( 54 == cardid )
		{
			cardoffs = 46;
		}
		else
		{
			cardoffs = cardid % 54;

			// handle jokers
			if( cardoffs >= 52 )
			{
				if( 53 == cardoffs )
				{
					return 14;
				}
				if( 52 == cardoffs )
				{
					return 30;
				}
			}

			// reorder cards on sheet
			int txoffs = cardoffs / 13;
			if( 0 == txoffs )
			{
				txoffs = 2;
			}
			else if( 1 == txoffs )
			{
				txoffs = 3;
			}
			else if( 2 == txoffs )
			{
				txoffs = 1;
			}
			else if( 3 == txoffs )
			{
				txoffs = 0;
			}

			final int tyoffs = cardoffs % 13;
			cardoffs = tyoffs + 4;
			// Ranks 0-9 land in columns 4-13, and ranks 10-12 wrap to columns 1-3.
			if( cardoffs > 13 )
			{
				cardoffs -= 13;
			}
			cardoffs += ( txoffs * 16 );
		}

		return cardoffs;
	}

	public final boolean handleKey( int keyCode )
	{
		// turn cards on fire
		if( keyCode == -5 )
		{
			// Consuming fire here means the base class 1001 event is not sent.
			flip( !raised );
			return true;
		}
		return false;
	}

	public final void repaint()
	{
		if( enabled )
		{
			// if a widget has a canvas reference, draw immediately
			if( null != canvas )
			{
				// The region widens by 2 px for the focus outline and stretches by raiseOffset:
				// upward when lowered, downward when raised. This covers both positions after a
				// flip.
				canvas.repaint( bounds.x - 2, ( raised ? bounds.y - 2 : bounds.y - 2 - raiseOffset ), cardWidth + 4, cardHeight + raiseOffset + 4 );
			}
			else
			{
				// notify parent if set
				if( null != parent )
				{
					parent.repaintRegion( bounds.x - 2, ( raised ? bounds.y - 2 : bounds.y - 2 - raiseOffset ), cardWidth + 4, cardHeight + raiseOffset + 4 );
				}
			}
		}
	}
}
