/*
 * One long scenario against StandInServer. A second Player, driven by the test, joins the same
 * table and chats both ways, and a third sits down while chat is open. The local player then
 * leaves, joins a match and watches the host's table as a spectator, blocks chat in the settings
 * and quits. Each step acts through the event thread and then waits for the screen or the model to
 * show the result. Later steps rely on the state earlier ones leave, so their order matters.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import room.GLWorld;
import stubs.StandInServer;

/** Chat with another player at the table, watching a full running table, and the blocked chat notice. */
public class ChatSpectatorTest extends JobTestBase {

    @Test
    public void chatAndSpectating() throws Exception {
        GLWorld world = startToMenu();
        MainCanvas menu = world.getMainScreen();
        Button[] items = (Button[]) field(menu, "menuItems");
        GameCanvas game = toTable(world);
        Player other = new Player(9);
        other.join(world.room.roundId);
        // The other player lands in one of the two slots that are not local, 0 or 2, depending on
        // seat order.
        waitFor(() -> other.name.equals(world.room.seats[2].name) || other.name.equals(world.room.seats[0].name));

        // A message from the other player: the new-message icon blinks while chat is closed.
        say(other, "你好");
        waitFor(() -> game.newMessage);
        int blink = game.blinkCounter;
        // poll and not waitFor, because all that is needed is the counter moving at least twice,
        // which shows the icon keeps blinking.
        poll(() -> game.blinkCounter > blink + 1);
        // A tap in the top-right corner opens chat with the message; a message typed there reaches the other player.
        EmulatorHarness.tap(205, 3);
        // The tap at 205,3 lands near the right edge of the 208-wide screen; opening chat must
        // also clear newMessage.
        waitFor(() -> current() == game.chatView);
        assertFalse(game.newMessage);
        assertTrue(world.room.chatLog.toString().contains(other.name + "：你好"));
        onEvent(() -> {
            ((TextField) field(game.chatView, "input")).setString("大家好");
            game.chatView.commandAction((Command) field(game.chatView, "sendCommand"), game.chatView);
        });
        // The outgoing chat reaches the other player as CHAT_IN, with the text length at 28 and
        // the text from 32.
        Packet heard = other.expect(Room.CHAT_IN);
        assertEquals("大家好", heard.readString(32, heard.readInt(28)));
        // A player sitting down meanwhile updates the seats and leaves chat open.
        Player third = new Player(9);
        third.join(world.room.roundId);
        waitFor(() -> third.name.equals(world.room.currentGame.seats[0].name) || third.name.equals(world.room.currentGame.seats[2].name));
        assertSame(game.chatView, current());
        onEvent(() -> game.chatView.commandAction((Command) field(game.chatView, "backCommand"), game.chatView));
        waitFor(() -> current() == game && !game.chatOpen);
        say(other, "再见");
        waitFor(() -> game.newMessage);

        // Leave this table (prompt 2, yes) and back to the main menu.
        onEvent(game::confirmQuit);
        waitFor(() -> current() instanceof DialogCanvas);
        EmulatorHarness.key(-6);
        waitFor(() -> current() == world.room);
        onEvent(() -> world.room.commandAction(null, world.room));

        // A full table whose round runs: the match table of a player with two stand-ins.
        Player host = new Player(9);
        // The host seats itself at table 101 first, so the round is already running when the local
        // player arrives.
        host.join(101);
        host.send(0x20000, 12, p -> { });
        host.expect(0x80020001);
        // The player joins the match and quick match leads there: they watch.
        joinFirstMatch(world);
        // The menu is made current by hand before quick match, which is menu item 6.
        onEvent(() -> world.display.setCurrent(menu));
        onEvent(() -> menu.onAction(items[6], 0));
        waitFor(() -> current() == game && world.room.roundId == 101 && world.room.currentGame != null);
        GameController model = world.room.currentGame;
        // The spectator's game runs in replay mode and shows none of the 20 hand cards.
        assertTrue(model.replay);
        assertEquals(-1, model.seats[model.toRelativeSeat(host.seat)].lastAction); // the host has not bid yet
        for (int i = 0; i < 20; i++)
            assertFalse(GameController.handCards[i].visible);
        // The bidding waited for the host; at a move every 2 s the spectator's clock runs between
        // the end of the bidding and the first lead, and the table's plays reach the spectator.
        StandInServer.delayMs = 2000;
        // Raising delayMs slows the server's moves so the stage between bidding and the first lead
        // lasts long enough to observe.
        host.trustee();
        // Any card on the table or shown from a previous play means that plays are reaching the
        // spectator.
        poll(() -> model.seats[0].count + model.seats[1].count + model.seats[2].count + model.seats[0].shownCount
                + model.seats[1].shownCount + model.seats[2].shownCount > 0);
        // Only the first action button can be chosen, and the settings have no spectators switch.
        EmulatorHarness.key(Widget.KEY_LEFT);
        assertTrue(game.actionPanel.getPressed() == game.actionButtons[0]);
        onEvent(() -> game.onAction(game.menuButtons[2], 1001));
        waitFor(() -> current() instanceof Form);
        assertEquals(2, ((ChoiceGroup) field(game, "settingsChoices")).size());
        // Chat reaches the spectator too; blocked in the settings, chat shows its notice instead.
        say(host, "欢迎");
        poll(() -> world.room.chatLog.toString().contains("欢迎"));
        ChoiceGroup choices = (ChoiceGroup) field(game, "settingsChoices");
        onEvent(() -> {
            // Selecting index 1 and confirming with OK turns chat off, as the assert after it
            // checks.
            choices.setSelectedIndex(1, true);
            game.commandAction((Command) field(game, "okCommand"), current());
        });
        waitFor(() -> current() == game);
        assertFalse(AppUtil.settings.chatEnabled);
        onEvent(() -> game.onAction(game.menuButtons[1], 1001));
        waitFor(() -> current() instanceof DialogCanvas && dialogText(current()).startsWith("聊天提示"));
        EmulatorHarness.key(-7);
        waitFor(() -> current() == game);
        // A spectator quits with prompt 7.
        onEvent(game::confirmQuit);
        waitFor(() -> current() instanceof DialogCanvas && dialogText(current()).contains("旁观"));
        EmulatorHarness.key(-6);
        waitFor(() -> current() == world.room && world.room.currentGame == null);
    }

    /**
     * Builds a CHAT packet of 12 bytes plus the UTF-8 text, with the byte length at 8 and the text
     * from 12; the other clients receive it as CHAT_IN.
     */
    private static void say(Player player, String text) throws Exception {
        byte[] bytes = text.getBytes("UTF-8");
        player.send(Room.CHAT, 12 + bytes.length, p -> {
            p.writeInt(8, bytes.length);
            p.writeBytes(12, bytes, bytes.length);
        });
    }
}
