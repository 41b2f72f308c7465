/*
 * Player account and settings that survive restarts. init reads the single record of the store
 * into the fields, and save writes them back in the same order, so the two must change together.
 * Byte arrays carry a length prefix, with -1 for null. The joined match is kept only by its id.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/** The player's account and settings, kept between runs in the record store "session". */
public final class GameSession
{
	public static boolean loggedIn = false;
	/// The sound setting of the main menu and the game.
	public static boolean soundEnabled = true;

	/// Match player: the match zone comes first in the main menu.
	public boolean host;
	public byte[] keyData = new byte[0];
	public byte[] phoneNumber;
	public byte[] token;
	public int playCount;
	/// The exit screen's picture (PNG).
	public byte[] splashData;
	/// Ready at once after sitting down at a table.
	public boolean autoReady;
	String accountName;
	GameInfo roomInfo;

	/// Loads what the last run kept; the session is then logged in on this phone.
	public final void init()
	{
		try
		{
			// Created when missing, so a first run finds no records and keeps the defaults.
			RecordStore store = RecordStore.openRecordStore( "session", true );
			if( store.getNumRecords() > 0 )
			{
				DataInputStream in = new DataInputStream( new ByteArrayInputStream( store.getRecord( 1 ) ) );
				phoneNumber = readBytes( in );
				token = readBytes( in );
				keyData = readBytes( in );
				splashData = readBytes( in );
				accountName = in.readUTF();
				playCount = in.readInt();
				autoReady = in.readBoolean();
				soundEnabled = in.readBoolean();
				host = in.readBoolean();
				int table = in.readInt();
				// Only the id is stored, with 0 for no match; a kept match comes back with mode 1
				// and settleState 0.
				roomInfo = table > 0 ? new GameInfo( table, 1, 0 ) : null;
			}
			store.closeRecordStore();
		}
		catch( Exception e )
		{
		}
		// Set even when reading failed; the fields then keep the values they had.
		loggedIn = true;
	}

	public final void save()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream( bytes );
			writeBytes( out, phoneNumber );
			writeBytes( out, token );
			writeBytes( out, keyData );
			writeBytes( out, splashData );
			out.writeUTF( accountName == null ? "" : accountName );
			out.writeInt( playCount );
			out.writeBoolean( autoReady );
			out.writeBoolean( soundEnabled );
			out.writeBoolean( host );
			out.writeInt( roomInfo == null ? 0 : roomInfo.id );
			putRecord( "session", bytes.toByteArray() );
		}
		catch( Exception e )
		{
		}
	}

	/// Keeps record as the only record of the record store name.
	static void putRecord( String name, byte[] record ) throws Exception
	{
		RecordStore store = RecordStore.openRecordStore( name, true );
		if( store.getNumRecords() > 0 )
		{
			// Record stores number records from 1, so the first record added is the one
			// overwritten here.
			store.setRecord( 1, record, 0, record.length );
		}
		else
		{
			store.addRecord( record, 0, record.length );
		}
		store.closeRecordStore();
	}

	private static byte[] readBytes( DataInputStream in ) throws java.io.IOException
	{
		int length = in.readInt();
		// The -1 written for a null array reads back as null.
		if( length < 0 )
		{
			return null;
		}
		byte[] data = new byte[length];
		in.readFully( data );
		return data;
	}

	private static void writeBytes( DataOutputStream out, byte[] data ) throws java.io.IOException
	{
		out.writeInt( data == null ? -1 : data.length );
		if( data != null )
		{
			out.write( data );
		}
	}

	public final String getAccountName()
	{
		return accountName;
	}

	/// The match the player has joined, or null.
	public final GameInfo getRoomInfo()
	{
		return roomInfo;
	}
}
