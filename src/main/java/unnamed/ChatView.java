/*
 * Chat form of a table. It shows the room's shared chat log, and it sends the typed line to the
 * server as a chat packet and echoes it into the log. It switches the display between itself and
 * the game canvas. receive appends incoming messages and tells the game that one arrived.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/** Chat of the table: the messages so far, a line to type and send, and back to the game. */
public final class ChatView extends Form implements CommandListener
{
	private GameCanvas game;
	private Display display;
	private Room room;
	private StringItem log = new StringItem( null, "" );
	private TextField input = new TextField( "发言：", "", 60, TextField.ANY );
	private Command sendCommand = new Command( "发送", Command.OK, 1 );
	private Command backCommand = new Command( "返回", Command.BACK, 2 );

	public ChatView( GameCanvas game, Display display, Room room )
	{
		super( "聊天室" );
		this.game = game;
		this.display = display;
		this.room = room;
		append( log );
		append( input );
		addCommand( sendCommand );
		addCommand( backCommand );
		setCommandListener( this );
	}

	/// Opens (true) or closes the chat.
	public final void show( boolean open )
	{
		game.setChatOpen( open );
		// The log text is refreshed from the room's buffer on every show, so messages received
		// while the chat was closed appear.
		log.setText( room.chatLog.toString() );
		display.setCurrent( open ? (Displayable) this : game );
	}

	/// A message from another player at the table.
	public final void receive( String name, String text )
	{
		room.chatLog.append( name ).append( "：" ).append( text ).append( '\n' );
		log.setText( room.chatLog.toString() );
		game.onChatState( 1 );
	}

	public final void commandAction( Command command, Displayable screen )
	{
		if( command == sendCommand && input.getString().length() > 0 )
		{
			try
			{
				byte[] text = input.getString().getBytes( "UTF-8" );
				// The packet has a 12-byte header, with the message type at offset 0 and the byte
				// count at 8, then the UTF-8 text at 12; a 60-character line needs at most 12 +
				// 180 bytes.
				Packet packet = new Packet( 12 + text.length );
				packet.writeInt( 0, Room.CHAT );
				packet.writeInt( 8, text.length );
				packet.writeBytes( 12, text, text.length );
				AppUtil.midlet.connection.send( packet, -1 );
				// Own lines are logged only after send returned without an exception.
				room.chatLog.append( "我：" ).append( input.getString() ).append( '\n' );
			}
			catch( java.io.IOException e )
			{
			}
			// The input is cleared even when sending failed, so that text is lost.
			input.setString( "" );
			log.setText( room.chatLog.toString() );
		}
		else if( command == backCommand )
		{
			game.onChatState( 2 );
			display.setCurrent( game );
		}
	}
}
