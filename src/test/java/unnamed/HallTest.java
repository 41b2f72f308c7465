/*
 * Drives the main menu through the hall, the invite screen and the match zone with one MIDlet, in
 * a fixed order. The hall step creates the account name that later steps rely on. Joining a match
 * sets the session state that quick match then uses.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import room.GLWorld;

/** Game hall, invite and match zone, from the main menu against the stand-in server. */
public class HallTest extends JobTestBase {

    @Test
    public void hallInviteAndMatchZone() throws Exception {
        GLWorld world = startToMenu();
        MainCanvas menu = world.getMainScreen();
        Button[] items = (Button[]) field(menu, "menuItems");

        // Game hall without an account name: task 5 fetches one, then a table and the game screen.
        assertTrue(AppUtil.session.getAccountName() == null || AppUtil.session.getAccountName().length() == 0);
        // System.out is captured during the trip to the hall so the log can be searched, and
        // restored in finally so that a failure does not swallow later output.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            toTable(world);
        } finally {
            System.setOut(out);
        }
        // split yields one more part than there are matches: "a recv 0x00000000 b" gives 2 parts,
        // which is 1 request.
        assertEquals(1, log.toString().split("recv 0x00000000").length - 1); // one account request
        assertTrue(AppUtil.session.getAccountName().startsWith("user"));
        assertTrue(world.room.roundId > 0);
        // The local player always sits in slot 1 of Room.seats.
        assertEquals(AppUtil.session.getAccountName(), world.room.seats[1].name);
        onEvent(() -> world.room.commandAction(null, world.room));
        waitFor(() -> current() == menu);

        // Invite: an 11-digit number is sent (task 9) and the reply shows success; a number the
        // server refuses shows the failure dialog; a shorter number only the alert.
        onEvent(() -> menu.onAction(items[2], 0));
        assertEquals("发送成功", invite(menu, "13812345678"));
        // A number the server refuses still produces a dialog, but it is titled 提示 and not 发送成功.
        assertEquals("提示", invite(menu, "16612345678"));
        // Seven digits never reach the server: confirming shows only an Alert, after which the
        // menu is put back by hand.
        typeNumber(menu, "1381234");
        EmulatorHarness.key(-6);
        waitFor(() -> current() instanceof Alert);
        onEvent(() -> world.display.setCurrent(menu));
        EmulatorHarness.key(-7);
        // Leaving invite mode is checked through the private field.
        waitFor(() -> !(Boolean) field(menu, "inviteMode"));

        // Match zone: quick match without a joined match only warns.
        onEvent(() -> menu.onAction(items[6], 0));
        waitFor(() -> current() instanceof DialogCanvas && dialogText(current()).startsWith("警告"));
        EmulatorHarness.key(-7);
        // Clears the dialog the warning left before the next screen change.
        AppUtil.dialog.dismiss();
        // The match list (task 8) connects and lists the matches; choosing one joins it.
        onEvent(() -> world.display.setCurrent(menu));
        joinFirstMatch(world);
        assertTrue(AppUtil.session.host);
        // Quick match now logs in to the match's table; with "start when seated" on, the player is ready at once.
        AppUtil.session.autoReady = true;
        onEvent(() -> world.display.setCurrent(menu));
        onEvent(() -> menu.onAction(items[6], 0));
        waitFor(() -> current() instanceof GameCanvas && world.room.roundId == AppUtil.session.getRoomInfo().id);
        assertTrue(world.room.roundId > 100);
        GameCanvas game = (GameCanvas) current();
        // A state of 1 or more shows the local player ready without any tap.
        waitFor(() -> world.room.currentGame.seats[1].state >= 1);
        // The stand-ins sit down then: no second ready (the server would answer "round already running").
        waitFor(() -> game.activeSeat == 1 && game.bidButtons[3].visible);
        // Taps the fourth bid button once it is the local player's turn; the recorded action must
        // then be 0.
        tap(game.bidButtons[3]);
        waitFor(() -> world.room.currentGame.seats[1].lastAction == 0);
        assertSame(game, current());
    }

    /** Types the number in the invite box as the player does (tap the field, OK). */
    private static void typeNumber(MainCanvas menu, String number) throws Exception {
        // The +2 puts the tap just inside the top edge of the input field.
        EmulatorHarness.tap(100, (Integer) field(menu, "inputY") + 2);
        waitFor(() -> current() instanceof TextBox);
        TextBox box = (TextBox) current();
        onEvent(() -> {
            box.setString(number);
            menu.commandAction((Command) field(menu, "okCommand"), box);
        });
        waitFor(() -> current() == menu);
    }

    /** Sends an invite to the number and returns the title of the dialog that answers. */
    private static String invite(MainCanvas menu, String number) throws Exception {
        typeNumber(menu, number);
        EmulatorHarness.key(-6);
        // A DialogCanvas whose title is still null has not been filled yet.
        waitFor(() -> current() instanceof DialogCanvas && field(current(), "title") != null);
        String title = (String) field(current(), "title");
        EmulatorHarness.key(-7);
        waitFor(() -> current() == menu);
        return title;
    }
}
