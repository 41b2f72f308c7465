/*
 * Runs one continuous phone session: first start and login, main-menu navigation and host layout,
 * the settings toggles, help, the waiting dialog across a server stop and restart, the exit
 * screen, and a second start. Each step relies on state left by the one before it: focus,
 * AppUtil.session, GameSession settings and the keydata record store. The order cannot change, and
 * the second start checks that exit kept the account and the settings.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import room.GLWorld;

/** Start, main menu, help, settings, exit and the waiting screen (one phone run, in order). */
public class StartTest extends JobTestBase {

    @Test
    public void startMenuDialogsAndExit() throws Exception {
        // First start: loading picture, splash, a tap, login stage 9 (no phone number yet), main menu.
        GLWorld world = start();
        MainCanvas menu = world.getMainScreen();
        EmulatorHarness.tap(100, 100);
        // Login ends at stage -1 with an 11-byte phone number and a 16-byte token stored in the
        // session.
        waitFor(() -> world.loginTask.stage == -1 && current() == menu);
        assertEquals(11, AppUtil.session.phoneNumber.length);
        assertEquals(16, AppUtil.session.token.length);
        Button[] items = (Button[]) field(menu, "menuItems");
        assertTrue(items[1].isFocused());
        assertTrue(field(menu, "hintText").toString().contains("游戏大厅"));

        // Keys move the focus (item 1 sits above item 0 for a player who is no host) and the hint follows.
        EmulatorHarness.key(-2);
        // For a player who is not a host, item 1 is drawn above item 0, so moving down from item 1
        // reaches item 0.
        assertTrue(items[0].isFocused());
        assertTrue(field(menu, "hintText").toString().contains("比赛专区"));
        EmulatorHarness.key('8');
        assertTrue(items[2].isFocused());
        EmulatorHarness.key(-1);
        assertTrue(items[0].isFocused());

        // A tap on the match zone opens its two sub-items; -7 closes them and focus returns to it.
        tap(items[0]);
        // Opening the match zone enables sub-items 6 and 7 and focuses the first of them.
        assertTrue(items[6].enabled && items[7].enabled && items[6].isFocused());
        assertTrue(field(menu, "hintText").toString().contains("快速比赛"));
        EmulatorHarness.key(-7);
        assertFalse(items[6].enabled || items[7].enabled);
        assertTrue(items[0].isFocused());

        // The host layout puts item 0 above item 1 and focuses it.
        int y0 = items[0].getY();
        // Host is set only for this relayout and then cleared again. The second layout must put
        // item 0 back at its old y.
        AppUtil.session.host = true;
        onEvent(() -> menu.layoutMenu(true));
        assertTrue(items[0].getY() < items[1].getY());
        assertTrue(items[0].isFocused());
        AppUtil.session.host = false;
        onEvent(() -> menu.layoutMenu(true));
        assertEquals(y0, items[0].getY());

        // Settings: the two toggles switch their image (the pair member shown) and the setting.
        onEvent(() -> menu.onAction(items[3], 0));
        boolean sound = GameSession.soundEnabled;
        // Items 8 and 9 are the two images of the sound toggle, and only one of them is enabled at
        // a time. Tapping the one shown flips the setting and swaps which one is enabled.
        int shown = items[8].enabled ? 8 : 9;
        onEvent(() -> menu.onAction(items[shown], 0));
        assertEquals(!sound, GameSession.soundEnabled);
        assertEquals(shown == 9, items[8].enabled);
        boolean auto = AppUtil.session.autoReady;
        // Items 10 and 11 are the same kind of pair for auto-ready, chosen by the current value.
        onEvent(() -> menu.onAction(items[AppUtil.session.autoReady ? 10 : 11], 0));
        assertEquals(!auto, AppUtil.session.autoReady);

        // Help: the about text with the version from the JAD; "返回" (-7) goes back.
        onEvent(() -> menu.onAction(items[4], 0));
        waitFor(() -> current() instanceof DialogCanvas);
        assertTrue(dialogText(current()).contains("游戏版本：1.0.0"));
        EmulatorHarness.key(-7);
        waitFor(() -> current() == menu);

        // Waiting screen: the stand-in ends while the phone waits, and the reader notices. After the
        // countdown, "wait again" only waits (no reconnect, the flag stays set); the left button
        // returns to the main screen.
        int port = server.port();
        AppUtil.showWaiting("正在连接服务器…", menu);
        server.stop();
        waitFor(() -> world.connection == null);
        // Setting the countdown to 1 shortens the wait before the dialog buttons appear.
        AppUtil.dialog.countdown = 1;
        waitFor(() -> AppUtil.dialog.buttonsVisible);
        EmulatorHarness.key(Widget.KEY_RIGHT);
        EmulatorHarness.key(-5);
        // After "wait again" the dialog stays up, and pendingExit is still set.
        assertTrue(current() == AppUtil.dialog && AppUtil.dialog.showDialog && DialogCanvas.pendingExit);
        AppUtil.dialog.countdown = 1;
        waitFor(() -> AppUtil.dialog.buttonsVisible);
        EmulatorHarness.key(((Canvas) current()).getKeyCode(Canvas.FIRE));
        waitFor(() -> current() == menu);
        // The stand-in starts again on the same port: the game hall logs in anew and opens a table.
        server = stubs.StandInServer.start(port);
        toTable(world);
        // A null command leaves the table and returns to the main menu.
        onEvent(() -> world.room.commandAction(null, world.room));
        waitFor(() -> current() == menu);

        // Exit: the exit screen shows the session's picture; its left button keeps the key data and ends the MIDlet.
        onEvent(() -> menu.onAction(items[5], 0));
        assertTrue(menu.exitMode);
        assertNotNull(field(menu, "backgroundImage"));
        // The press at (20, 250) hits the exit screen's left button. The record store is written
        // on the way out, so the test polls until keydata exists.
        EmulatorHarness.display().pointerPressed(20, 250);
        poll(() -> RecordStore.listRecordStores() != null && java.util.Arrays.asList(RecordStore.listRecordStores()).contains("keydata"));
        RecordStore keys = RecordStore.openRecordStore("keydata", false);
        // Record 1 holds exactly the session's keyData.
        assertEquals(new String(AppUtil.session.keyData, "UTF-8"), new String(keys.getRecord(1), "UTF-8"));

        // Second start with the kept account: straight on to the main menu, no new phone number.
        byte[] phone = AppUtil.session.phoneNumber;
        GLWorld again = startToMenu();
        assertEquals(new String(phone), new String(AppUtil.session.phoneNumber));
        waitFor(() -> current() == again.getMainScreen());
        // The settings switched in the first run were kept.
        assertEquals(!sound, GameSession.soundEnabled);
        assertEquals(!auto, AppUtil.session.autoReady);
    }
}
