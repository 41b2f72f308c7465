package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Pile of Card children, in one group of up to 10 or in two groups above that. Up and down can
 * hand focus back to the parent. The constructor sets the field count, which callers may change
 * later, and navigation reads the field.
 */
public final class CardPile extends Container
{
	public int count;
	public Card[] cards;

	public CardPile( Rect bounds, int count )
	{
		super( bounds );
		this.count = count;

		// The cards get no canvas, so their repaints go through this container's repaintRegion.
		cards = new Card[count];

		for( int i = 0; i < count; i++ )
		{
			cards[i] = new Card( null );
			add( cards[i] );
		}
	}

	public final void paint( Graphics g )
	{
		// draw cards
		super.paint( g );

		// paint top-most (active)child card last
		Widget focused = getFocusedChild();
		if( null != focused )
		{
			focused.paint( g );
		}
	}

	public final void navigate( int keyCode )
	{
		// Indices below count - maxcount form the first group and the rest the second. With 20
		// cards that is 0-9 and 10-19; with 15 cards it is 0-5 and 6-14.
		final int maxcount = count > 17 ? 10 : 9;

		if( Widget.KEY_UP == keyCode || Widget.KEY_DOWN == keyCode )
		{
			if( count > 10 ) // some additional magic in only required if horizontal space must be shared between the cards
			{
				// regular movement
				if( focusIndex < ( count - maxcount ) && Widget.KEY_DOWN == keyCode )
				{
					// Down jumps half the pile: with 20 cards, focus 3 moves to 13.
					moveFocus( focusIndex + ( count / 2 ) );
				}
				else if( focusIndex >= ( count - maxcount ) && Widget.KEY_UP == keyCode )
				{
					// Up jumps back half the pile, clamped into the first group. With 20 cards,
					// focus 19 goes to 9 and focus 10 goes to 0.
					int dest = focusIndex - (count / 2);
					if( dest > ( count - maxcount - 1 ) )
					{
						dest = count - maxcount - 1;
					}
					else if( dest < 0 )
					{
						dest = 0;
					}
					moveFocus( dest );
				}

				// passing focus to parent widget
				else if( focusIndex < ( count - maxcount ) && Widget.KEY_UP == keyCode )
				{
					tryMove();
				}
				else if( focusIndex >= ( count - maxcount ) && Widget.KEY_DOWN == keyCode )
				{
					passKeyToParent();
				}
			}
			else
			{
				if( Widget.KEY_UP == keyCode )
					tryMove();
				else
					passKeyToParent();
			}
		}

		// cyclic focus (left/right only, up/down works in any case)
		if( ( Widget.KEY_LEFT == keyCode || Widget.KEY_RIGHT == keyCode ) && count > 10 )
		{
			// cyclic focus
			if( 0 == focusIndex && Widget.KEY_LEFT == keyCode )
			{
				// Left and right wrap inside each group, except that right from the last card of
				// the first group confirms instead.
				moveFocus( count - maxcount - 1 );
			}
			else if( focusIndex == count - maxcount - 1 && Widget.KEY_RIGHT == keyCode )
			{
				confirm();
			}
			else if( focusIndex == count - maxcount && Widget.KEY_LEFT == keyCode )
			{
				moveFocus( count - 1 );
			}
			else if( focusIndex == count - 1 && Widget.KEY_RIGHT == keyCode )
			{
				moveFocus( count - maxcount );
			}
			else
			{
				super.navigate( keyCode );
			}
		}
		else
		{
			super.navigate( keyCode );
		}
	}

	private final void tryMove()
	{
		// Hand focus over to the parent, depending on whether children 5, 6 or 7 of its first child are enabled and active
		boolean first = ( ( (Container) parent.getChild( 0 ) ).getChild( 5 ).enabled || ( (Container) parent.getChild( 0 ) ).getChild( 6 ).enabled || ( (Container) parent.getChild( 0 ) ).getChild( 7 ).enabled );
		boolean second = ( ( (Container) parent.getChild( 0 ) ).getChild( 5 ).isActive() || ( (Container) parent.getChild( 0 ) ).getChild( 6 ).isActive() || ( (Container) parent.getChild( 0 ) ).getChild( 7 ).isActive() );

		// isActive requires enabled, so second alone decides. The parent's first child must be a
		// Container with at least eight children.
		if( first && second )
		{
			parent.confirm();
			// re-focus child 6 if applicable
			if( ( (Container) parent.getChild( 0 ) ).getChild( 6 ).focusable )
				( (Container) parent.getChild( 0 ) ).moveFocus( 6 );
		}
		else
		{
			parent.cancel();
		}
	}

	private final void passKeyToParent()
	{
		parent.cancel();
	}
}
