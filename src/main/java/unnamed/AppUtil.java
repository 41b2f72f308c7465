/*
 * Static helpers shared by all screens. They hold the MIDlet and session references and the status
 * dialog, and they load and slice images. They draw the background, bars, buttons and fields of
 * the fixed 208 by 254 screen. They also map keys, play sounds and convert between text and the
 * zero padded 20-byte name fields of packets. One instance holds the table settings.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import room.GLWorld;

/** Shared state of the MIDlet and its drawing, image, sound and text helpers. */
public final class AppUtil
{
	public static GLWorld midlet;
	public static GameSession session;
	public static AnimationThread taskRunner;
	/// The dialog used as status and waiting screen.
	public static final DialogCanvas dialog = new DialogCanvas();
	/// Settings of the game table.
	public static final AppUtil settings = new AppUtil();
	public static Image frameImage, selectImage, cursorImage, iconImage;
	/**
	 * Written only through setLock.
	 */
	public static int lock;

	public boolean chatEnabled = true;
	public boolean spectatorAllowed = true;

	/// Sounds by number: 1 key, 3 play, 4 deal, 5 win, 6 loss.
	private static final AlertType[] sounds = { null, AlertType.CONFIRMATION, null, AlertType.INFO, AlertType.INFO, AlertType.CONFIRMATION, AlertType.ERROR };

	/// Reads a packed file: an int count, then each image as an int length and its PNG bytes.
	public static Image[] readImages( InputStream in )
	{
		DataInputStream data = new DataInputStream( in );
		try
		{
			// The leading int sizes the array, and each entry then reads exactly its own length of
			// bytes, so entries must follow one another with no gap.
			Image[] images = new Image[data.readInt()];
			for( int i = 0; i < images.length; i++ )
			{
				byte[] png = new byte[data.readInt()];
				data.readFully( png );
				images[i] = Image.createImage( png, 0, png.length );
			}
			data.close();
			return images;
		}
		catch( IOException e )
		{
			// Read and image errors become an unchecked exception, so callers need no catch, but a
			// broken file stops the loading.
			throw new RuntimeException( e.toString() );
		}
	}

	/// count frames of width x height from one row of a strip.
	public static Image[] splitStrip( Image strip, int width, int height, int count, int row )
	{
		Image[] frames = new Image[count];
		for( int i = 0; i < count; i++ )
		{
			// Frame i starts i widths to the right, and row picks the strip's band; with height
			// 16, row 2 takes y 32 to 48.
			frames[i] = Image.createImage( strip, i * width, row * height, width, height, 0 );
		}
		return frames;
	}

	/// Cells of a grid by column, then row: result[column][row].
	public static Image[][] splitGrid( Image sheet, int width, int height, int columns, int rows )
	{
		Image[][] cells = new Image[columns][];
		for( int i = 0; i < columns; i++ )
		{
			cells[i] = new Image[rows];
			for( int j = 0; j < rows; j++ )
			{
				// Column i and row j are cut at (i*width, j*height), so result[2][1] of 16x16
				// cells comes from (32, 16).
				cells[i][j] = Image.createImage( sheet, i * width, j * height, width, height, 0 );
			}
		}
		return cells;
	}

	/// Cells of one row; state 0 is the cell itself, the other states have the overlay centred on it.
	public static Image[][] splitGrid( Image strip, int width, int height, int columns, int states, Image overlay )
	{
		Image[][] cells = new Image[columns][states];
		for( int i = 0; i < columns; i++ )
		{
			for( int j = 0; j < states; j++ )
			{
				// Each state gets a fresh mutable image, because the overlay is drawn into it and
				// must not reach the other states.
				Image cell = Image.createImage( width, height );
				Graphics g = cell.getGraphics();
				// Shifting the strip left by i widths puts column i at the cell's origin, and the
				// cell's size clips the rest.
				g.drawImage( strip, -i * width, 0, Graphics.TOP | Graphics.LEFT );
				if( j > 0 )
				{
					g.drawImage( overlay, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER );
				}
				cells[i][j] = cell;
			}
		}
		return cells;
	}

	public static void drawBackground( Graphics g )
	{
		g.setColor( 0xF8F8D3 );
		// The whole 208x254 screen is filled first, so areas the background image does not cover
		// still get the colour; the image is centred at (104, 127).
		g.fillRect( 0, 0, 208, 254 );
		if( DialogCanvas.backgroundImage != null )
		{
			g.drawImage( DialogCanvas.backgroundImage, 104, 127, Graphics.HCENTER | Graphics.VCENTER );
		}
	}

	public static void drawTitleBar( Graphics g )
	{
		g.setColor( 0x7F2C59 );
		g.fillRect( 0, 0, 208, DialogCanvas.topMargin );
		if( iconImage != null )
		{
			// The icon is centred vertically in the bar, whose height is DialogCanvas.topMargin.
			g.drawImage( iconImage, 2, DialogCanvas.topMargin / 2, Graphics.LEFT | Graphics.VCENTER );
		}
	}

	public static void drawTitle( Graphics g, String title )
	{
		g.setFont( GameText.font );
		g.setColor( 0xFFFFFF );
		g.drawString( title, 104, 3, Graphics.HCENTER | Graphics.TOP );
	}

	public static void drawButton( Graphics g, String text, int x, int y, int width, int height )
	{
		g.setColor( 0xF3F3F3 );
		g.fillRoundRect( x, y, width, height, 12, 12 );
		if( selectImage != null )
		{
			g.drawImage( selectImage, x + 2, y + height / 2, Graphics.LEFT | Graphics.VCENTER );
		}
		g.setColor( 0xC4C4C4 );
		g.drawRoundRect( x, y, width, height, 12, 12 );
		g.setColor( 0 );
		g.setFont( GameText.font );
		// The text is centred horizontally and set so the font height sits in the middle of the
		// button; height 24 with a font 16 high puts the text 4 pixels down.
		g.drawString( text, x + width / 2, y + ( height - GameText.fontHeight ) / 2, Graphics.HCENTER | Graphics.TOP );
	}

	/// A label and its value on one line, the cursor after the value.
	public static void drawField( Graphics g, String label, String value, int x, int y )
	{
		g.setFont( GameText.font );
		g.setColor( 0 );
		g.drawString( label + value, x + 2, y, Graphics.TOP | Graphics.LEFT );
		if( cursorImage != null )
		{
			// The text starts at x + 2 and the cursor at x + 3 plus the text's width, so it sits
			// one pixel after the text, measured with the same font.
			g.drawImage( cursorImage, x + 3 + GameText.font.stringWidth( label + value ), y, Graphics.TOP | Graphics.LEFT );
		}
	}

	public static void drawFrame( Graphics g, int x, int y, int width, int height )
	{
		g.setColor( 0x7F2C59 );
		g.drawRect( x, y, width, height );
		if( frameImage != null )
		{
			// The image is anchored to the frame's top right corner.
			g.drawImage( frameImage, x + width, y, Graphics.TOP | Graphics.RIGHT );
		}
	}

	/// Draws the part of image at (sourceX, sourceY) of width x height at (x, y), only when shown.
	public static void drawImageButton( int x, int y, int width, int height, Image image, int sourceX, int sourceY, Graphics g, boolean shown )
	{
		if( shown && image != null )
		{
			g.drawRegion( image, sourceX, sourceY, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT );
		}
	}

	/// Number keys 2, 4, 6, 8 and 5 act as the arrows and fire.
	public static int mapKey( int keyCode )
	{
		switch( keyCode )
		{
		case Canvas.KEY_NUM2:
			return Widget.KEY_UP;
		case Canvas.KEY_NUM8:
			return Widget.KEY_DOWN;
		case Canvas.KEY_NUM4:
			return Widget.KEY_LEFT;
		case Canvas.KEY_NUM6:
			return Widget.KEY_RIGHT;
		case Canvas.KEY_NUM5:
			// -5 is the fire code that Button.handleKey accepts; any other code is returned
			// unchanged.
			return -5;
		}
		return keyCode;
	}

	public static void showStatus( String text )
	{
		showWaiting( text, null );
	}

	/// Shows the waiting screen with its moving bar; a listener gets task 999 when a reconnect is pending.
	public static void showWaiting( String text, TaskListener listener )
	{
		dialog.message = text;
		// Every call replaces the text and restarts the countdown of 160.
		dialog.countdown = 160;
		// The animation is started only when the dialog is not shown yet, so a listener passed
		// while it shows is not used.
		if( !dialog.showDialog )
		{
			dialog.showDialog = true;
			dialog.startWaiting( 100L, listener );
		}
		midlet.display.setCurrent( dialog );
	}

	public static void showAlert( String title, String text )
	{
		Alert alert = new Alert( title, text, null, AlertType.WARNING );
		alert.setTimeout( Alert.FOREVER );
		// The alert stays until it is dismissed, and then the display returns to the screen that
		// was current.
		midlet.display.setCurrent( alert, midlet.display.getCurrent() );
	}

	/// Input lock: 1 once a key was used, 0 when the menu is ready.
	public static void setLock( int value )
	{
		lock = value;
	}

	/// Plays sound number n while the sound setting is on.
	public static void playSound( int n )
	{
		// n must be below the table's length, and entries without a sound are skipped.
		if( GameSession.soundEnabled && n < sounds.length && sounds[n] != null )
		{
			sounds[n].playSound( midlet.display );
		}
	}

	public static boolean isNetworkReady()
	{
		return midlet.connection != null && midlet.connection.connected;
	}

	/// Text of UTF-8 data bytes.
	public static String decode( byte[] data, int offset, int length )
	{
		try
		{
			// UnsupportedEncodingException is an IOException, so without UTF-8 support the
			// platform's default encoding is used instead.
			return new String( data, offset, length, "UTF-8" );
		}
		catch( IOException e )
		{
			return new String( data, offset, length );
		}
	}

	/// A name as the 20-byte field of the packets: UTF-8, zero padded.
	public static byte[] encodeName( String name )
	{
		byte[] field = new byte[20];
		try
		{
			byte[] text = name == null ? new byte[0] : name.getBytes( "UTF-8" );
			// Example: seven three-byte characters make 21 bytes. The cut starts at 20; text[20]
			// and text[19] are continuation bytes, so length drops to 18, and six whole characters
			// are kept with two zero bytes after them.
			int length = Math.min( text.length, 20 );
			// Cut before a character, not inside one.
			while( length < text.length && length > 0 && ( text[length] & 0xC0 ) == 0x80 )
			{
				length--;
			}
			System.arraycopy( text, 0, field, 0, length );
		}
		catch( IOException e )
		{
		}
		// A null name, or an encoding failure, leaves the field all zero bytes.
		return field;
	}

	public static String decodeName( byte[] field )
	{
		return decodeName( field, 0 );
	}

	/// The name in the 20 bytes from offset, up to the first zero byte.
	public static String decodeName( byte[] field, int offset )
	{
		// Near the end of field fewer than 20 bytes are read; offset 30 in a 40-byte array reads
		// 10.
		return decodeText( field, offset, Math.min( 20, field.length - offset ) );
	}

	/// Text of the length bytes from offset, up to the first zero byte.
	public static String decodeText( byte[] data, int offset, int length )
	{
		int end = 0;
		// end counts the bytes before the first zero; when there is no zero, all length bytes are
		// decoded.
		while( end < length && data[offset + end] != 0 )
		{
			end++;
		}
		return decode( data, offset, end );
	}
}
