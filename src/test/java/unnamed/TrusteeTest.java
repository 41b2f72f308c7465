/*
 * Seats two Player clients beside the phone at one table. They never play, so the round waits on
 * their turns, and this lets the phone's trustee state be driven again and again. In order, the
 * test turns trustee on and off three times (the first time through the turn clock), then checks
 * that on the fourth time the release has no effect. It then checks a seat leaving and rejoining,
 * ends the game by trusteeing all three seats, and finally checks trustee exit and rejoining the
 * running round. Seat state 16 is trusteed and 4 is playing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

import room.GLWorld;
import stubs.StandInServer;

/** Trustee on and off up to its limit, the all-trusteed end, 553/554, trustee exit and rejoining the running round. */
public class TrusteeTest extends JobTestBase {

    @BeforeClass
    public static void startServer() throws Exception {
        // With this deck the player holds the lowest heart and bids first.
        System.setProperty("standin.seed", "1");
        JobTestBase.startServer();
    }

    @Test
    public void trusteeExitAndRejoin() throws Exception {
        StandInServer.delayMs = 1500;
        GLWorld world = startToMenu();
        GameCanvas game = toTable(world);
        GameController model = world.room.currentGame;
        // Two more players at the table; nobody plays for them, so the round waits on their turns.
        Player left = new Player(9), right = new Player(9);
        left.join(world.room.roundId);
        right.join(world.room.roundId);
        left.send(0x20000, 12, p -> { });
        right.send(0x20000, 12, p -> { });
        tap(game.bidButtons[4]);
        // The trustee button (actionButtons[3]) must be active before the loop taps it.
        waitFor(() -> model.seats[1].state == 2 && game.actionButtons[3].isActive());

        // The trustee button asks the server (the first time the turn clock, on the player's bid);
        // its answer shows the count, marks the seat and brings the release button, which takes the seat back.
        for (int count = 1; count <= 3; count++) {
            long now = System.currentTimeMillis();
            if (count == 1)
                onEvent(() -> { game.tick(now); game.tick(now + 55000); });
            else
                tap(game.actionButtons[3]);
            // The notice holds the trustee count followed by a fixed suffix.
            String on = count + "\u6B21";
            waitFor(() -> current() instanceof DialogCanvas && dialogText(current()).contains(on));
            assertEquals(16, model.seats[1].state);
            // While the seat is trusteed, the trustee button is disabled and the release button
            // (actionButtons[4]) is active.
            assertTrue(game.actionButtons[4].isActive() && !game.actionButtons[3].enabled);
            EmulatorHarness.key(-7);
            waitFor(() -> current() == game);
            waitFor(() -> game.actionButtons[4].isActive());
            tap(game.actionButtons[4]);
            waitFor(() -> current() instanceof DialogCanvas && dialogText(current()).contains("\u89E3\u9664"));
            assertEquals(4, model.seats[1].state);
            EmulatorHarness.key(-7);
            waitFor(() -> current() == game && game.actionButtons[3].isActive());
        }
        // The fourth time the seat stays trusteed: the release button no longer asks.
        tap(game.actionButtons[3]);
        waitFor(() -> model.seats[1].trusteeCount == 4 && current() instanceof DialogCanvas);
        EmulatorHarness.key(-7);
        waitFor(() -> current() == game);
        tap(game.actionButtons[4]);
        // The sleep gives a reply time to arrive. The state staying 16 shows that the release sent
        // nothing.
        Thread.sleep(300);
        assertEquals(16, model.seats[1].state);

        // A player leaving the running table (553) and coming back (554).
        String name = world.room.seats[0].name;
        // Whichever Player has the uid of relative seat 0 is the one that leaves, so the name
        // check is on the same seat.
        Player away = world.room.seats[0].uid == left.seat ? left : right;
        away.send(Room.LEAVE, 8, p -> { });
        // State 5 marks the seat as gone, and join(0) brings it back to 4 with the same name.
        waitFor(() -> model.seats[0].state == 5);
        away.join(0);
        waitFor(() -> model.seats[0].state == 4);
        assertEquals(name, world.room.seats[0].name);

        // All three trusteed: the game ends with its notice.
        left.trustee();
        right.trustee();
        // Once all three seats are trusteed the round ends, and the notice text is checked.
        waitFor(() -> model.countTrusted() == 3 && current() instanceof DialogCanvas);
        assertTrue(dialogText(current()).contains("\u6240\u6709\u7684\u73A9\u5BB6\u90FD\u5DF2\u7ECF\u6258\u7BA1"));
        EmulatorHarness.key(-7);
        waitFor(() -> current() == world.room);
        // Rejoining from the hall opens the table with the in-game menu open.
        onEvent(() -> world.room.commandAction((Command) field(world.room, "joinCommand"), world.room));
        waitFor(() -> current() == game);

        // Trustee exit: the in-game menu is open now; quitting the running game (prompt 1) leaves the table ...
        assertTrue(game.menuButtons[5].visible && !game.actionPanel.visible);
        // The first prompt is answered "no" with -7. The second, reached through menu button 5, is
        // answered with -6, which leaves the table.
        onEvent(game::confirmQuit); // "no" first: back to the table
        waitFor(() -> current() instanceof DialogCanvas);
        EmulatorHarness.key(-7);
        waitFor(() -> current() == game);
        tap(game.menuButtons[5]);
        waitFor(() -> current() instanceof DialogCanvas && dialogText(current()).contains("\u6258\u7BA1\u9000\u51FA"));
        EmulatorHarness.key(-6);
        waitFor(() -> current() == world.room && world.room.currentGame == null);
        // ... and going back to the hall rejoins it: hand, table cards and turn restored, still trusteed.
        onEvent(() -> world.room.commandAction((Command) field(world.room, "joinCommand"), world.room));
        // settled must be true before the hand is read, since the restored hand and turn arrive
        // after the rejoin.
        waitFor(() -> current() == game && world.room.currentGame != null && world.room.currentGame.settled);
        GameController back = world.room.currentGame;
        waitFor(() -> back.seats[1].handSize > 0 && game.handView.count == back.seats[1].handSize);
        for (int i = 0; i < game.handView.count; i++)
            assertTrue(GameController.handCards[i].visible && GameController.handCards[i].cardId < 52);
        // The seat is still trusteed after the rejoin, so the release button stays active.
        assertEquals(16, back.seats[1].state);
        assertTrue(game.actionButtons[4].isActive());
        assertTrue(game.activeSeat >= 0 && game.activeSeat <= 2);
    }
}
