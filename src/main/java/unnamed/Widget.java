package unnamed;

import javax.microedition.lcdui.Graphics;

/** Base class for all widgets.
 *
 * This is an abstract base class that is used to derive new user interface controls from. It maintains information common to all widgets and declares methods used to pass user interactions and other events to the controls.
 */
public abstract class Widget
{
	/// Indicates whether the widget is visible.
	public boolean visible       = true;

	/// Indicates whether the widget is drawn and repainted.
	public boolean enabled       = true;

	/// Indicates whether a widget may receive focus.
	public boolean focusable     = true;

	/// Modification flag.
	public boolean dirty         = false;

	/// Virtual keyboard codes.
	public static int KEY_UP     = -1;
	public static int KEY_DOWN   = -2;
	public static int KEY_LEFT   = -3;
	public static int KEY_RIGHT  = -4;

	/// Keys a button group reports to its listener: the right soft key and the clear key close the main menu's sub-menus.
	public static int keyFire    = -7;
	public static int keyMenu    = -8;

	/// Listener notified of widget events
	public Listener listener = null;

	/// Specifies a usable surface area by the widget
	public Rect bounds = null;

	/// Immediate parent of the widget
	public Container parent = null;

	public int anchorX = 0;
	public int anchorY = 0;

	/// Special user tag.
	public int tag = 0;

	/// Label string, may or may not be used by the widget itself
	public String label = null;

	public Widget()
	{
		initBounds();
	}

	public Widget( Rect bounds_ref )
	{
		initBounds();
		// Copies the values, so later changes to bounds_ref do not move this widget.
		bounds.set( bounds_ref.x, bounds_ref.y, bounds_ref.width, bounds_ref.height );
	}

	public void setListener( Listener new_listener )
	{
		listener = new_listener;
	}

	/// Move/resize widget
	public final void setBounds( int x, int y, int width, int height )
	{
		bounds.set( x, y, width, height );
	}
	public final void setBounds( Rect bounds_ref )
	{
		bounds.set( bounds_ref.x, bounds_ref.y, bounds_ref.width, bounds_ref.height );
	}

	/// Gets current relative X-position
	public final int getX()
	{
		return bounds.x;
	}
	/// Gets current relative Y-position
	public final int getY()
	{
		return bounds.y;
	}

	/// Gets current widget height
	public final int getHeight()
	{
		return bounds.height;
	}

	// Move the widget
	public final void setPosition( int x, int y )
	{
		bounds.x = x;
		bounds.y = y;
	}

	private void initBounds()
	{
		bounds = new Rect( 0, 0, 0, 0 );
	}

	/// Determines whether or not a widget is focused by its parent.
	public boolean isFocused()
	{
		// A widget without a parent is never focused.
		if( parent != null && parent.getFocusedChild() == this )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/// Notifies widget hierarchy about a focused child
	public final void activate()
	{
		// The recursion reaches the root first, so focus is set top-down along the chain. An
		// inactive widget still activates its ancestors but is not focused itself.
		if( parent != null )
		{
			// Walk up the parent-chain to notify parent(s)
			parent.activate();

			// Announce own active state only as one link of this chain
			if( isActive() )
			{
				parent.setFocused( this );
			}
		}
	}

	/// Checks whether the widget is in an active state, to be re-focused
	public final boolean isActive()
	{
		// Non-short-circuit AND on booleans; all three flags must be set.
		return ( visible & enabled & focusable );
	}

	/// Notify widget about user-focus (i.e. cursor over widget). Requests a UI update.
	public void setFocus( boolean focused )
	{
		// Only gaining focus marks the parent for relayout and refocus and clears the
		// grandparent's refocus. Losing focus just informs the listener.
		if( parent != null && focused )
		{
			parent.relayout = true;
			parent.refocus = true;
			if( parent.parent != null )
			{
				parent.parent.refocus = false;
			}
		}

		// Pass focus state change to listener if available
		if( null != listener )
		{
			listener.onAction( this, focused );
		}
	}

	/// Invalidate a widget declares the need to repaint the widget.
	public final void invalidate()
	{
		repaint();
	}
	/// Update a widget without internally invalidating the widget state.
	public final void update()
	{
		repaint();
	}

	/// Requests a redraw of the widget
	public void repaint()
	{
		if( parent != null && enabled )
		{
			parent.repaintRegion( bounds.x, bounds.y, bounds.width, bounds.height );
		}
	}

	/// Renders the widget onto a graphics canvas.
	public abstract void paint( Graphics g );

	/// Handles keyboard events. Notifies the listener of fire and back keys.
	/// By default, the widget does not consume the input and returns false.
	public boolean handleKey( int keyCode )
	{
		// if the user pushes fire, pass the evt along to listener
		if( -5 == keyCode || keyCode == 53 )
		{
			// Fire and the 5 key (Canvas.KEY_NUM5 is 53) both report 1001; -8 reports 1002.
			if( listener != null )
			{
				listener.onAction( this, 1001 );
			}
		}
		else if( -8 == keyCode )
		{
			if( listener != null )
			{
				listener.onAction( this, 1002 );
			}
		}
		// Always false, even after notifying, so callers treat the key as unhandled.
		return false;
	}

	/// Handle a pointer event given by screen-coordinates. The pointer is a virtual emulation of a user pressing fire using a touch screen.
	public boolean handlePointer( int x, int y )
	{
		if( !isActive() ) // inactive widgets can't be triggered
		{
			return false;
		}

		if( bounds.contains( x, y ) )
		{
			// Activation comes before fire, so the widget is already focused when the key arrives.
			// On a Card this toggles raised.
			activate(); // auto focus widget at pointer location
			handleKey( -5 ); // send fire to the control
			return true;
		}

		return false;
	}

	/// Set the tag, returns the previous value
	public final int swapTag( int value )
	{
		int old = tag;
		tag = value;
		return old;
	}
}
