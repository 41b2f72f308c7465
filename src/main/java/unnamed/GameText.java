/*
 * Font metrics derived once from the medium system font, plus storage helpers for the key data.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/** Font and line sizes of the screens, and the key data kept on the phone. */
public final class GameText
{
	public static final Font font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
	public static final int fontHeight = font.getHeight();
	/// Height of a button or a text line with its padding.
	public static final int lineHeight = fontHeight + 4;
	/// Height of the main menu's hint band.
	public static final int bandHeight = fontHeight + 2;

	/// Keeps the key data in the record store "keydata" as its only record.
	public static void saveData( MIDlet world, String data )
	{
		try
		{
			// Overwrites the key data kept before; any failure is ignored and nothing is kept.
			GameSession.putRecord( "keydata", data.getBytes( "UTF-8" ) );
		}
		catch( Exception e )
		{
		}
	}

	/// True when the text in data (up to its first zero byte) names the phone number.
	public static boolean matchPhone( byte[] data, String phone )
	{
		// An empty phone never matches; otherwise the phone may appear anywhere in the text, for
		// example inside a longer number.
		return phone.length() > 0 && AppUtil.decodeText( data, 0, data.length ).indexOf( phone ) >= 0;
	}
}
