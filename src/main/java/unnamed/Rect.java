/*
 * Mutable rectangle whose contains test is used to hit-test points.
 */
package unnamed;

/** Rectangle of a widget or a layout cell. */
public final class Rect
{
	public int x;
	public int y;
	public int width;
	public int height;

	public Rect( int x, int y )
	{
		this( x, y, 0, 0 );
	}

	public Rect( int x, int y, int width, int height )
	{
		set( x, y, width, height );
	}

	public final void set( int x, int y, int width, int height )
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public final boolean contains( int px, int py )
	{
		// The left and top edges are inside and the right and bottom are not: with x 0 and width
		// 10, 9 is inside and 10 is not.
		return px >= x && px < x + width && py >= y && py < y + height;
	}
}
