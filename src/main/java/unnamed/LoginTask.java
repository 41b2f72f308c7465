/*
 * Server side of logging in and joining matches; the connect can run on a thread of its own.
 * sendLogin builds the login request from the kept session. The answer fills the session and saves
 * it, then goes on to the main menu through finish unless the player is in the lobby. Answers to
 * the match list request and to a join also come here, and failures are shown in a dialog that
 * returns to the main screen. Each answer type is its request type with the top bit set.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import room.GLWorld;

/**
 * Logs the player in and keeps the account: stage 9 asks the server for a new account (no phone
 * number yet), stage 0 for the token, any other stage logs in with both; -1 once in the lobby.
 * It also shows the match list and takes the answers the current screen does not.
 */
public final class LoginTask implements GameListener, Runnable, CommandListener
{
	public static final int LOGIN = 1, ACCOUNT = 0, MATCH_LIST = 0x300, MATCH_JOIN = 0x301;

	/**
	 * -1 means the lobby was reached; sendLogin then sends stage 1.
	 */
	public int stage = -1;
	private GLWorld world;
	private List matchList;
	private int[] matchIds;
	private Command backCommand;

	public LoginTask( GLWorld world )
	{
		this.world = world;
	}

	public final void start()
	{
		new Thread( this ).start();
	}

	public final void run()
	{
		world.connect();
	}

	/// Logs in on the connection just opened.
	public final void sendLogin( NetworkClient connection )
	{
		GameSession session = AppUtil.session;
		Packet packet = new Packet( 48 );
		packet.writeInt( 0, LOGIN );
		// The login is 48 bytes: type at 0, stage at 8, up to 20 phone bytes at 12 and up to 16
		// token bytes at 32. Longer arrays are cut, and missing ones leave zeros.
		packet.writeInt( 8, stage < 0 ? 1 : stage );
		if( session.phoneNumber != null )
		{
			packet.writeBytes( 12, session.phoneNumber, Math.min( 20, session.phoneNumber.length ) );
		}
		if( session.token != null )
		{
			packet.writeBytes( 32, session.token, Math.min( 16, session.token.length ) );
		}
		connection.send( packet, LOGIN | 0x80000000 );
	}

	/// Both the phone number and the token are there: on to the main menu.
	public final void finish()
	{
		if( world.connection == null )
		{
			world.connect();
		}
		// The main menu is shown from the status screen, after the switch to it is done, so the
		// menu gets its show event (which starts the hint line) last.
		AppUtil.showStatus( "正在进入游戏…" );
		world.display.callSerially( new Runnable()
		{
			public void run()
			{
				world.getMainScreen().enterLobby();
			}
		} );
	}

	/// Connects (again) and shows the match list.
	public final void connect()
	{
		if( world.connection == null )
		{
			world.connect();
		}
		if( world.connection != null )
		{
			Packet packet = new Packet( 8 );
			packet.writeInt( 0, MATCH_LIST );
			world.connection.send( packet, MATCH_LIST | 0x80000000 );
		}
	}

	public final boolean handlePacket( int type, Packet packet )
	{
		GameSession session = AppUtil.session;
		switch( type )
		{
		case LOGIN | 0x80000000:
			if( packet.readInt( 8 ) != 0 )
			{
				// The server no longer knows the token: the next login asks for a new one.
				session.token = null;
				session.save();
				showMessage( 0, "登录失败，请重新进入游戏。" );
				return true;
			}
			// Answer layout: phone at 12, token at 32, name at 48, play count at 68, key length at
			// 72, key bytes from 76, then the picture's length and its bytes. With a key length of
			// 10 the picture length is at 86 and its bytes start at 90.
			session.phoneNumber = packet.readString( 12, 20 ).getBytes();
			session.token = packet.readBytes( 32, 16 );
			session.accountName = packet.readString( 48, 20 );
			session.playCount = packet.readInt( 68 );
			int keyLength = packet.readInt( 72 );
			session.keyData = packet.readBytes( 76, keyLength );
			session.splashData = packet.readBytes( 80 + keyLength, packet.readInt( 76 + keyLength ) );
			session.save();
			// In the lobby a new login only refreshes the saved account.
			if( stage >= 0 )
			{
				finish();
			}
			return true;
		case ACCOUNT | 0x80000000:
			// Only the first answer leads on.
			if( session.accountName == null || session.accountName.length() < 1 )
			{
				session.accountName = packet.readString( 12, 20 );
				session.save();
				world.showLobby();
			}
			return true;
		case MATCH_LIST | 0x80000000:
			matchList = new List( "比赛列表", List.IMPLICIT );
			matchIds = new int[packet.readInt( 8 )];
			for( int i = 0; i < matchIds.length; i++ )
			{
				// Entries are 24 bytes each, the id and then a 20-byte name, so entry 1 is at 36
				// with its name at 40. matchIds keeps the ids in list order.
				matchIds[i] = packet.readInt( 12 + 24 * i );
				matchList.append( packet.readString( 16 + 24 * i, 20 ), null );
			}
			backCommand = new Command( "返回", Command.BACK, 1 );
			matchList.addCommand( backCommand );
			matchList.setCommandListener( this );
			AppUtil.dialog.dismiss();
			world.display.setCurrent( matchList );
			return true;
		case MATCH_JOIN | 0x80000000:
			if( packet.readInt( 8 ) != 0 )
			{
				// A failed join is reported to the caller as not handled.
				return false;
			}
			// The join answer has the match id at 16 and the match name at 20.
			session.roomInfo = new GameInfo( packet.readInt( 16 ), 1, 0 );
			session.host = true;
			session.save();
			new DialogCanvas().showWithReturn( "比赛报名", "您已参加比赛：" + packet.readString( 20, 20 ), world.getMainScreen() );
			return true;
		}
		return false;
	}

	public final void commandAction( Command command, Displayable screen )
	{
		if( command == backCommand )
		{
			world.display.setCurrent( world.getMainScreen() );
		}
		else if( world.connection != null )
		{
			Packet packet = new Packet( 12 );
			packet.writeInt( 0, MATCH_JOIN );
			// Any command but back, including the list's select, joins the selected match.
			packet.writeInt( 8, matchIds[matchList.getSelectedIndex()] );
			world.connection.send( packet, MATCH_JOIN | 0x80000000 );
		}
	}

	public final void showMessage( int level, String message )
	{
		AppUtil.dialog.dismiss();
		new DialogCanvas().showWithReturn( "提示", message, world.getMainScreen() );
	}

	public final void onHeartbeat( long now )
	{
	}
}
