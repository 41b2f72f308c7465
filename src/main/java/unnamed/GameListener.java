/*
 * Callback interface through which the network connection hands incoming data to its listener,
 * such as LoginTask.
 */
package unnamed;

/** Receives what the connection reads: packets, text messages from the server and the time about every 200 ms. */
public interface GameListener
{
	public boolean handlePacket( int type, Packet packet );

	public void showMessage( int level, String message );

	public void onHeartbeat( long now );
}
