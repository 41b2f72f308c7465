/*
 * Root of a canvas's widget tree. It ends the repaint chain by asking the canvas to repaint, and
 * it can switch focus movement to up and down. It maps the device's fire key to the common fire
 * code and removes children without losing the focused one.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

/** Root container of a canvas: repaints go to the canvas. */
public final class GameTable extends ButtonPanel
{
	/// Style flag: up and down move the focus instead of left and right.
	public static final int VERTICAL = 131072;

	private Canvas canvas;
	private int style;

	/// The device's fire key, handed on as -5.
	public int fireKey;

	public GameTable( Canvas canvas_ref )
	{
		super( new Rect( 0, 0, 208, 254 ) );
		canvas = canvas_ref;
	}

	public final void setStyle( int new_style )
	{
		style = new_style;
	}

	protected final int step( int keyCode )
	{
		if( ( style & VERTICAL ) != 0 )
		{
			return KEY_UP == keyCode ? -1 : KEY_DOWN == keyCode ? 1 : 0;
		}
		return super.step( keyCode );
	}

	public final boolean handleKey( int keyCode )
	{
		// After this mapping the fire key reaches the buttons as the same -5 that mapKey gives for
		// key 5.
		return super.handleKey( keyCode == fireKey ? -5 : keyCode );
	}

	public final void repaint()
	{
		canvas.repaint();
	}

	public final void repaintRegion( int x, int y, int width, int height )
	{
		canvas.repaint( x, y, width, height );
	}

	public final void removeButton( Widget button )
	{
		Widget focused = getFocusedChild();
		children.removeElement( button );
		button.parent = null;
		// Indexes shift after removal, so the focused child is looked up again; the index is -1
		// when the removed button had the focus.
		focusIndex = children.indexOf( focused );
	}

	/// Lowers every raised card of the hands on this table.
	public final void deselectAll()
	{
		for( int i = 0; i < children.size(); i++ )
		{
			if( getChild( i ) instanceof CardPile )
			{
				Card[] cards = ( (CardPile) getChild( i ) ).cards;
				for( int j = 0; j < cards.length; j++ )
				{
					cards[j].flip( false );
				}
			}
		}
	}
}
