/*
 * Focus tree for the screens: a container keeps its children in paint order and one focused index.
 * Focus passes downward, so a focused container holds a focusable child whenever it has one. Keys
 * go to the focused child first, and arrow keys it leaves unused move the focus. Taps go to the
 * topmost child hit. Repaint requests climb the parent chain to the root, which hands them to the
 * canvas.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Widget holding child widgets, one of them focused. Keys go to the focused child first; left and
 * right then move the focus. confirm() hands the focus to the first child that can take it and
 * cancel() to the last one.
 */
public class Container extends Widget
{
	/**
	 * Kept in the order of add, which is both the paint order and the focus order.
	 */
	protected Vector children = new Vector();

	/// Index of the focused child, -1 for none.
	public int focusIndex = -1;

	/// Set when a child gained focus.
	public boolean relayout = false;
	public boolean refocus = false;

	public Container()
	{
	}

	public Container( Rect bounds_ref )
	{
		super( bounds_ref );
	}

	public final Widget getChild( int index )
	{
		return (Widget) children.elementAt( index );
	}

	public void add( Widget child )
	{
		child.parent = this;
		children.addElement( child );
	}

	public final Widget getFocusedChild()
	{
		if( focusIndex < 0 || focusIndex >= children.size() )
		{
			return null;
		}
		return getChild( focusIndex );
	}

	/// A container can take focus while one of its children can; a leaf while it is active.
	protected static boolean canFocus( Widget w )
	{
		if( w instanceof Container )
		{
			// A container needs at least one focusable child, checked recursively, so an empty or
			// fully disabled container is skipped.
			return w.visible && w.focusable && ( (Container) w ).next( -1, 1 ) >= 0;
		}
		return w.isActive();
	}

	/// Index of the next child from index in direction step that can take focus, or -1.
	protected final int next( int index, int step )
	{
		// The search starts one step from index: index -1 with step 1 starts at the first child,
		// and children.size() with step -1 starts at the last.
		for( int i = index + step; i >= 0 && i < children.size(); i += step )
		{
			if( canFocus( getChild( i ) ) )
			{
				return i;
			}
		}
		return -1;
	}

	public void setFocused( Widget child )
	{
		Widget old = getFocusedChild();
		// A widget that is not a child gives index -1.
		focusIndex = children.indexOf( child );
		if( old != child )
		{
			if( old != null )
			{
				old.setFocus( false );
			}
			child.setFocus( true );
			if( old != null )
			{
				old.repaint();
			}
			child.repaint();
		}
		// A container that gets focus without a usable focused child passes it on to its first
		// focusable child.
		if( child instanceof Container && !canFocusIndex( (Container) child ) )
		{
			( (Container) child ).moveFocus( ( (Container) child ).next( -1, 1 ) );
		}
	}

	private static boolean canFocusIndex( Container c )
	{
		Widget w = c.getFocusedChild();
		return w != null && canFocus( w );
	}

	public final void moveFocus( int index )
	{
		if( index >= 0 && index < children.size() && canFocus( getChild( index ) ) )
		{
			setFocused( getChild( index ) );
		}
	}

	/// Direction of a key that moves the focus: -1, 1, or 0 for a key that does not.
	protected int step( int keyCode )
	{
		return KEY_LEFT == keyCode ? -1 : KEY_RIGHT == keyCode ? 1 : 0;
	}

	/// Left and right move the focus to the neighbouring child, wrapping at the ends.
	public void navigate( int keyCode )
	{
		int step = step( keyCode );
		if( step != 0 )
		{
			int dest = next( focusIndex, step );
			// Wrapping example with three focusable children and the focus on 2: right finds
			// nothing after 2, so the search restarts before index 0 and focuses child 0.
			moveFocus( dest >= 0 ? dest : next( step < 0 ? children.size() : -1, step ) );
		}
	}

	public final void confirm()
	{
		moveFocus( next( -1, 1 ) );
	}

	public final void cancel()
	{
		moveFocus( next( children.size(), -1 ) );
	}

	public void repaintRegion( int x, int y, int width, int height )
	{
		if( parent != null )
		{
			parent.repaintRegion( x, y, width, height );
		}
	}

	public void paint( Graphics g )
	{
		for( int i = 0; i < children.size(); i++ )
		{
			if( getChild( i ).visible )
			{
				getChild( i ).paint( g );
			}
		}
	}

	/// The focused child, moving the focus on first when that child can no longer take it.
	protected final Widget refocusedChild()
	{
		Widget focused = getFocusedChild();
		// Runs before every key, so a child that became hidden or disabled hands the focus to the
		// first focusable one.
		if( focused == null || !canFocus( focused ) )
		{
			moveFocus( next( -1, 1 ) );
			focused = getFocusedChild();
		}
		// Null when no child can take focus.
		return focused != null && canFocus( focused ) ? focused : null;
	}

	public boolean handleKey( int keyCode )
	{
		Widget focused = refocusedChild();
		if( focused != null && focused.handleKey( keyCode ) )
		{
			return true;
		}
		if( KEY_UP == keyCode || KEY_DOWN == keyCode || KEY_LEFT == keyCode || KEY_RIGHT == keyCode )
		{
			navigate( keyCode );
			return true;
		}
		return false;
	}

	/// The topmost visible child under the pointer gets it, and the focus when it can take it.
	public boolean handlePointer( int x, int y )
	{
		if( !visible )
		{
			return false;
		}
		// Children are searched from last to first because later children are painted on top.
		for( int i = children.size() - 1; i >= 0; i-- )
		{
			Widget child = getChild( i );
			int before = focusIndex;
			if( child.visible && child.handlePointer( x, y ) )
			{
				// Unless handling the tap moved the focus itself.
				if( focusIndex == before && focusIndex != i && canFocus( child ) )
				{
					setFocused( child );
				}
				return true;
			}
		}
		return false;
	}
}
