/*
 * Button container that passes its listener down to every button. Any key that neither the focused
 * button nor a focus move used is reported to that listener.
 */
package unnamed;

/**
 * Container of buttons that shares its listener with them. Keys it does not use are reported to
 * the listener with the panel as source and the key as the code.
 */
public class ButtonPanel extends Container
{
	public ButtonPanel( Rect bounds_ref )
	{
		super( bounds_ref );
	}

	public void setListener( Listener new_listener )
	{
		super.setListener( new_listener );
		// Buttons added earlier get the new listener too, so setListener and addButton work in
		// either order.
		for( int i = 0; i < children.size(); i++ )
		{
			getChild( i ).setListener( new_listener );
		}
	}

	public final void addButton( Button button )
	{
		add( button );
		button.setListener( listener );
	}

	/// Shows button index and moves the focus to it.
	public final void press( int index )
	{
		getChild( index ).visible = true;
		select( getChild( index ) );
	}

	/// Focuses the button here and this panel in its parent.
	public final void select( Widget button )
	{
		setFocused( button );
		if( parent != null )
		{
			parent.setFocused( this );
		}
	}

	public final void clearSelection()
	{
		Widget old = getFocusedChild();
		// Only this panel loses its focused child; the parent's focus stays on the panel.
		focusIndex = -1;
		if( old != null )
		{
			old.setFocus( false );
			old.repaint();
		}
	}

	public final Widget getPressed()
	{
		return getFocusedChild();
	}

	public boolean handleKey( int keyCode )
	{
		Widget focused = refocusedChild();
		if( focused != null && focused.handleKey( keyCode ) )
		{
			return true;
		}
		int step = step( keyCode );
		// Unlike Container.navigate there is no wrapping: at the last button a step yields -1, so
		// right on the last button goes to the listener instead.
		int dest = step == 0 ? -1 : next( focusIndex, step );
		if( dest >= 0 )
		{
			moveFocus( dest );
		}
		else if( listener != null )
		{
			listener.onAction( this, keyCode );
		}
		// Always true, so a parent never acts on a key that reached this panel.
		return true;
	}
}
