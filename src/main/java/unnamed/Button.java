/*
 * Image widget whose picture follows its state: the focused image wins over the checked one, which
 * wins over the normal one, and a disabled button draws nothing. Its fire keys are reported as
 * used, so the container does not treat them as navigation.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Image button: focused, checked or normal image (no pressed image is drawn). Fire reports 1001 to the listener. */
public final class Button extends Widget
{
	private Image normalImage;
	private Image focusedImage;
	private Image checkedImage;

	public boolean checked = false;

	public Button()
	{
	}

	public Button( Rect bounds_ref )
	{
		super( bounds_ref );
	}

	public final void setImages( Image normal, Image focused, Image pressed, Image checked_image )
	{
		normalImage = normal;
		focusedImage = focused;
		checkedImage = checked_image;
	}

	/// Shown: visible and enabled.
	public final boolean isVisible()
	{
		return visible && enabled;
	}

	public final void paint( Graphics g )
	{
		if( !enabled )
		{
			return;
		}
		Image image = normalImage;
		if( isFocused() && focusedImage != null )
		{
			image = focusedImage;
		}
		else if( checked && checkedImage != null )
		{
			image = checkedImage;
		}
		if( image != null )
		{
			g.drawImage( image, bounds.x, bounds.y, Graphics.TOP | Graphics.LEFT );
		}
	}

	public final boolean handleKey( int keyCode )
	{
		super.handleKey( keyCode );
		// The widget's own handling runs first; returning true for -5, 53 or -8 tells the
		// container the key was used.
		return -5 == keyCode || 53 == keyCode || -8 == keyCode;
	}
}
