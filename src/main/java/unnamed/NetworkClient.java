/*
 * Keeps one stream connection to the server and turns it into calls on a listener. The constructor
 * opens the streams and starts a timer that calls onHeartbeat every 200 ms. It then starts a
 * reader thread that takes each incoming packet as a type int, a length int and that many bytes,
 * and dispatches it. The timer object is also the lock, so heartbeats and packet handling never
 * run at the same time on the listener. Outgoing packets pass through send, which fills the length
 * field, and through sendRaw, which serialises writes. The reader loop ends on close or on a read
 * error, then cancels the timer and clears the midlet's connection if it still points here.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Socket connection to the game server. Its reader thread hands each packet to the listener (a
 * packet the listener does not take goes to the login task) and text messages to showMessage, until
 * the connection ends; a timer calls onHeartbeat about every 200 ms.
 */
public final class NetworkClient implements Runnable
{
	/**
	 * Packets of this type are shown as text and never offered to handlePacket; like the server
	 * replies in Room, the type has its high bit set.
	 */
	public static final int TEXT = 0x80000009;
	public static final int KEEP_ALIVE = 2;

	/**
	 * Replaced by Room.join while the reader thread runs, and read again on every dispatch and
	 * heartbeat.
	 */
	public GameListener listener;
	/**
	 * Cleared by close before the socket closes, so the read error that follows counts as a normal
	 * end and is not reported.
	 */
	public boolean connected;
	private StreamConnection connection;
	private DataInputStream in;
	private OutputStream out;
	/// Also the lock that gives the listener one packet or heartbeat at a time.
	private Timer heartbeat = new Timer();

	public NetworkClient( String url, GameListener listener_ref ) throws IOException
	{
		listener = listener_ref;
		connection = (StreamConnection) Connector.open( url );
		in = connection.openDataInputStream();
		out = connection.openOutputStream();
		connected = true;
		// Fires at once and then every 200 ms on the timer's own thread, holding the same lock as
		// dispatch.
		heartbeat.schedule( new TimerTask()
		{
			public final void run()
			{
				synchronized( heartbeat )
				{
					listener.onHeartbeat( System.currentTimeMillis() );
				}
			}
		}, 0, 200 );
		// Started last, after every field is set, because run reads in and listener straight away.
		new Thread( this ).start();
	}

	/// Sends the packet with its length field set; reply is the type of the answer awaited, -1 for none (answers reach the listener).
	public final boolean send( Packet packet, int reply )
	{
		// The length counts what follows the 8-byte header: a 32-byte packet gets 24 at offset 4.
		packet.writeInt( 4, packet.data.length - 8 );
		return sendRaw( packet.data, 0, packet.data.length );
	}

	/**
	 * Synchronized on this object so that writes from different threads never interleave on the
	 * stream; an IOException shows only as a false result.
	 */
	public final synchronized boolean sendRaw( byte[] data, int offset, int length )
	{
		try
		{
			out.write( data, offset, length );
			out.flush();
			return true;
		}
		catch( IOException e )
		{
			return false;
		}
	}

	public final void keepAlive()
	{
		Packet packet = new Packet( 8 );
		packet.writeInt( 0, KEEP_ALIVE );
		send( packet, -1 );
	}

	public final void close()
	{
		connected = false;
		try
		{
			connection.close();
		}
		catch( IOException e )
		{
		}
	}

	public final void run()
	{
		try
		{
			while( connected )
			{
				// Reads the header as two big-endian ints and the body in full from offset 8, then
				// writes the header back so handlers see the packet as it arrived.
				int type = in.readInt();
				Packet packet = new Packet( 8 + in.readInt() );
				in.readFully( packet.data, 8, packet.data.length - 8 );
				packet.writeInt( 0, type );
				packet.writeInt( 4, packet.data.length - 8 );
				synchronized( heartbeat )
				{
					dispatch( type, packet );
				}
			}
		}
		catch( Exception e )
		{
			// An error while still connected means the link dropped: it is printed and pendingExit
			// is set. After close() the same error passes silently.
			if( connected )
			{
				e.printStackTrace();
				DialogCanvas.pendingExit = true;
			}
		}
		// Runs on every way out of the loop, so the heartbeat never outlives the reader.
		connected = false;
		heartbeat.cancel();
		// Clears the midlet's reference only if no newer client has replaced this one.
		if( AppUtil.midlet.connection == this )
		{
			AppUtil.midlet.connection = null;
		}
	}

	private void dispatch( int type, Packet packet )
	{
		// A packet the current listener declines goes to the login task, unless the login task is
		// itself the listener, so it is never asked twice.
		if( TEXT == type )
		{
			// In a TEXT packet the level is at 8, the text length at 12 and the text from 16.
			listener.showMessage( packet.readInt( 8 ), packet.readString( 16, packet.readInt( 12 ) ) );
		}
		else if( !listener.handlePacket( type, packet ) && listener != AppUtil.midlet.loginTask )
		{
			AppUtil.midlet.loginTask.handlePacket( type, packet );
		}
	}
}
