package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Socket connection to the game server. Its reader thread hands each packet to the listener (a
 * packet the listener does not take goes to the login task), text messages to showMessage, and
 * calls onHeartbeat about every 200 ms.
 */
public final class NetworkClient implements Runnable
{
	public static final int TEXT = 0x80000009;
	public static final int KEEP_ALIVE = 2;

	public GameListener listener;
	public boolean connected;
	private StreamConnection connection;
	private DataInputStream in;
	private OutputStream out;

	public NetworkClient( String url, GameListener listener_ref ) throws IOException
	{
		listener = listener_ref;
		connection = (StreamConnection) Connector.open( url );
		in = connection.openDataInputStream();
		out = connection.openOutputStream();
		connected = true;
		new Thread( this ).start();
	}

	/// Sends the packet with its length field set; reply is the type of the answer awaited, -1 for none (answers reach the listener).
	public final boolean send( Packet packet, int reply )
	{
		packet.writeInt( 4, packet.data.length - 8 );
		return sendRaw( packet.data, 0, packet.data.length );
	}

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
				while( in.available() >= 8 )
				{
					int type = in.readInt();
					Packet packet = new Packet( 8 + in.readInt() );
					in.readFully( packet.data, 8, packet.data.length - 8 );
					packet.writeInt( 0, type );
					packet.writeInt( 4, packet.data.length - 8 );
					dispatch( type, packet );
				}
				listener.onHeartbeat( System.currentTimeMillis() );
				Thread.sleep( 200 );
			}
		}
		catch( Exception e )
		{
			if( connected )
			{
				e.printStackTrace();
			}
		}
		connected = false;
		if( AppUtil.midlet.connection == this )
		{
			AppUtil.midlet.connection = null;
		}
	}

	private void dispatch( int type, Packet packet )
	{
		if( TEXT == type )
		{
			listener.showMessage( packet.readInt( 8 ), packet.readString( 16, packet.readInt( 12 ) ) );
		}
		else if( !listener.handlePacket( type, packet ) && listener != AppUtil.midlet.loginTask )
		{
			AppUtil.midlet.loginTask.handlePacket( type, packet );
		}
	}
}
