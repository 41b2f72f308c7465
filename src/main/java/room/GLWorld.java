/*
 * MIDlet entry point that builds the shared objects once and owns the server connection. startApp
 * wires up the login task, the table and the main screen, then starts loading. connect opens the
 * connection and sends the login. login reuses the connection or opens one before joining a table.
 * AppUtil.midlet points back here, so other classes reach the display and the connection through
 * it.
 */
package room;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppUtil;
import unnamed.LoginTask;
import unnamed.MainCanvas;
import unnamed.NetworkClient;
import unnamed.Room;

/** The MIDlet: creates the main screen, the login task and the table, and holds the connection. */
public final class GLWorld extends MIDlet
{
	public Display display;
	public NetworkClient connection;
	/// True until the splash assets are loaded.
	public boolean splashPending = true;
	public LoginTask loginTask;
	/// The task thread now running, or null.
	public Object activeTask;
	public Room room;
	private MainCanvas mainScreen;

	protected void startApp()
	{
		// A resume after pauseApp calls startApp again; the screen already exists then, so nothing
		// is rebuilt.
		if( mainScreen != null )
		{
			return;
		}
		AppUtil.midlet = this;
		display = Display.getDisplay( this );
		loginTask = new LoginTask( this );
		room = new Room( this );
		mainScreen = new MainCanvas( this, 1 );
		mainScreen.beginLoad();
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp( boolean unconditional )
	{
		if( connection != null )
		{
			connection.close();
		}
	}

	/// Opens the connection to the server named by the app property Game-Server and logs in on it.
	public final void connect()
	{
		try
		{
			// The login task is the connection's listener, so the server's answers to the login
			// reach it.
			connection = new NetworkClient( getAppProperty( "Game-Server" ), loginTask );
			loginTask.sendLogin( connection );
		}
		catch( IOException e )
		{
			connection = null;
			AppUtil.showStatus( "连接服务器失败" );
		}
	}

	/// Goes to a table: the joined match's one, or a table of the hall.
	public final void login( boolean hall, boolean match )
	{
		if( connection == null )
		{
			connect();
		}
		// Checked again because connect leaves the connection null when opening failed, and then
		// no join is tried. Example: with match true and a kept match of id 7 the table joined is
		// 7; otherwise it is 0.
		if( connection != null )
		{
			room.join( match && AppUtil.session.getRoomInfo() != null ? AppUtil.session.getRoomInfo().id : 0 );
		}
	}

	public final void showLobby()
	{
		login( true, false );
	}

	/// The exit screen.
	public final void showMainMenu()
	{
		mainScreen.showGame();
	}

	public final MainCanvas getMainScreen()
	{
		return mainScreen;
	}

	public final void exitApp()
	{
		destroyApp( true );
		notifyDestroyed();
	}
}
