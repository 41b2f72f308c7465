/*
 * Acts as the network listener while the player is in the hall. join sends JOIN with the account
 * name and makes this object the connection's listener. The TABLE reply either updates the seats
 * of the table already in play or starts a new game on the GameCanvas. Seat data is stored rotated
 * so that the local player is always at index 1. CHAT_IN goes to the game's chat view and other
 * packets go to the current game, which also receives heartbeats and text messages. The commands
 * reopen the game or join any table, and back leaves the game for the main screen.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import room.GLWorld;

/**
 * The game hall and its table: joins a table, shows the game when the server starts it and hands
 * the game's packets to the current game. Its screen lists the table and leads back to the main menu.
 */
public final class Room extends Form implements GameListener, CommandListener
{
	/**
	 * Requests from the client use the low types; replies and pushes from the server carry the
	 * high bit.
	 */
	public static final int JOIN = 0x100, TABLE = 0x80000100, LEAVE = 0x101, CHAT = 0x400, CHAT_IN = 0x80000400;

	/// Seats in relative order, the local player at 1; uid is the absolute seat.
	public Seat[] seats = new Seat[3];
	public int roundId;
	public GameController currentGame;
	public GameCanvas game;
	/// Chat of the table, one message a line.
	public StringBuffer chatLog = new StringBuffer();
	private GLWorld world;
	private StringItem status = new StringItem( null, "" );
	private Command joinCommand = new Command( "进入游戏", Command.OK, 1 );
	private Command backCommand = new Command( "返回", Command.BACK, 2 );

	public Room( GLWorld world )
	{
		super( "游戏大厅" );
		this.world = world;
		for( int i = 0; i < seats.length; i++ )
		{
			// Every slot holds a Seat from the start, so TABLE handling and refresh never meet a
			// null.
			seats[i] = new Seat();
		}
		append( status );
		addCommand( joinCommand );
		addCommand( backCommand );
		setCommandListener( this );
	}

	/// Asks the server for a seat at the table, 0 for any table of the hall.
	public final void join( int table )
	{
		// This screen first: the reply's setCurrent( game ) must come after it.
		status.setText( "正在进入游戏桌…" );
		AppUtil.dialog.dismiss();
		world.display.setCurrent( this );
		// From here on the reader thread hands every packet to this object.
		world.connection.listener = this;
		Packet packet = new Packet( 32 );
		packet.writeInt( 0, JOIN );
		packet.writeInt( 8, table );
		// A 20-byte name field at 12, after the table number at 8; the reply awaited is TABLE.
		packet.writeBytes( 12, AppUtil.encodeName( AppUtil.session.getAccountName() ), 20 );
		world.connection.send( packet, TABLE );
	}

	/// Leaves the table; this screen leads back to the main menu.
	public final void returnToMenu()
	{
		// With no connection there is nothing to leave, but the local game state is still cleared.
		if( world.connection != null )
		{
			Packet packet = new Packet( 8 );
			packet.writeInt( 0, LEAVE );
			world.connection.send( packet, -1 );
		}
		currentGame = null;
		refresh();
	}

	public final void refresh()
	{
		StringBuffer text = new StringBuffer();
		if( currentGame != null )
		{
			text.append( "游戏桌 " ).append( roundId ).append( '\n' );
			for( int i = 0; i < seats.length; i++ )
			{
				// Seats are listed in local order but numbered by absolute seat, from 1 to 3.
				text.append( seats[i].uid + 1 ).append( ". " ).append( seats[i].name ).append( '\n' );
			}
		}
		status.setText( text.toString() );
	}

	public final boolean handlePacket( int type, Packet packet )
	{
		if( TABLE == type )
		{
			// Computed before roundId is overwritten: only a TABLE for the round already in play
			// counts as the same table.
			boolean seated = currentGame != null && roundId == packet.readInt( 8 );
			roundId = packet.readInt( 8 );
			int mySeat = packet.readInt( 20 );
			for( int seat = 0; seat < 3; seat++ )
			{
				// The rotation puts the local player at index 1. With mySeat 2, absolute seat 0
				// goes to index 2, seat 1 to index 0 and seat 2 to index 1.
				Seat s = seats[( 4 + seat - mySeat ) % 3];
				s.uid = seat;
				// Each seat has a 48-byte record from offset 24: the name in 20 bytes, the
				// nickname in 20, then level and score ints.
				s.name = packet.readString( 24 + 48 * seat, 20 );
				s.profile.userName = s.name;
				s.profile.nickName = packet.readString( 44 + 48 * seat, 20 );
				s.profile.level = packet.readInt( 64 + 48 * seat );
				s.profile.score = packet.readInt( 68 + 48 * seat );
			}
			if( seated )
			{
				// The same table again: someone sat down or stood up.
				for( int i = 0; i < seats.length; i++ )
				{
					// A different name in a slot means the player changed, so that seat's round
					// state is cleared.
					if( !seats[i].name.equals( currentGame.seats[i].name ) )
					{
						currentGame.seats[i].reset();
					}
					currentGame.seats[i].name = seats[i].name;
				}
				refresh();
				game.repaint();
				return true;
			}
			GameInfo info = new GameInfo( roundId, packet.readInt( 12 ), packet.readInt( 16 ) );
			if( game == null )
			{
				game = new GameCanvas( world, this );
			}
			// The game screen becomes current only when it accepts the round; a refusal leaves the
			// hall showing.
			if( game.enterGame( info ) )
			{
				refresh();
				AppUtil.dialog.dismiss();
				world.display.setCurrent( game );
				if( AppUtil.session.autoReady && info.mode <= 2 && info.settleState == 0 )
				{
					currentGame.sendReady();
				}
			}
			return true;
		}
		if( CHAT_IN == type )
		{
			// Chat is always consumed, even when it is disabled or there is no game screen, so it
			// never falls through to the login task.
			if( AppUtil.settings.chatEnabled && game != null )
			{
				if( game.chatView == null )
				{
					game.chatView = new ChatView( game, world.display, this );
				}
				// The sender's name is 20 bytes at 8; the text length is at 28 and the text starts
				// at 32.
				game.chatView.receive( packet.readString( 8, 20 ), packet.readString( 32, packet.readInt( 28 ) ) );
			}
			return true;
		}
		// A false result sends the packet on to the login task through NetworkClient's dispatch.
		return currentGame != null && currentGame.handlePacket( type, packet );
	}

	public final void showMessage( int level, String message )
	{
		if( currentGame != null )
		{
			currentGame.showMessage( level, message );
		}
		else
		{
			// Without a game, the message shows in a dialog that returns to this screen.
			new DialogCanvas().showWithReturn( "提示", message, this );
		}
	}

	public final void onHeartbeat( long now )
	{
		if( currentGame != null )
		{
			currentGame.onHeartbeat( now );
		}
	}

	public final void commandAction( Command command, Displayable screen )
	{
		if( command == joinCommand )
		{
			if( currentGame != null )
			{
				world.display.setCurrent( game );
			}
			else if( world.connection != null )
			{
				join( 0 );
			}
			else
			{
				world.showLobby();
			}
		}
		else
		{
			// Any other command, including the null one the tests send, leaves the game and shows
			// the main screen.
			if( currentGame != null )
			{
				game.leaveGame( true );
			}
			world.display.setCurrent( world.getMainScreen() );
		}
	}
}
