package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

import room.GLWorld;

/** A whole round at a hall table with two stand-in players, played through the game screen. */
public class RoundTest extends JobTestBase {

    /**
     * The seed is set before JobTestBase.startServer, so that the server started there deals the
     * one fixed deck that the turn and bid assertions below expect.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        // With this deck the stand-in after the player holds the lowest heart: it bids and leads first.
        System.setProperty("standin.seed", "3");
        JobTestBase.startServer();
    }

    @Test
    public void wholeRound() throws Exception {
        // model is read only after toTable, since currentGame is the controller of the table just
        // entered.
        GLWorld world = startToMenu();
        GameCanvas game = toTable(world);
        GameController model = world.room.currentGame;

        // In-game menu: quitting before the round runs asks prompt 2; "no" shows the table's screen.
        tap(game.actionButtons[0]);
        // actionButtons[0] opens the in-game menu, and the menu replaces the action panel, so the
        // two are never shown together.
        assertTrue(game.menuButtons[5].visible && !game.actionPanel.visible);
        tap(game.menuButtons[5]);
        waitFor(() -> current() instanceof DialogCanvas && dialogText(current()).contains("其他游戏者将不能继续游戏"));
        // Key -7 answers the quit prompt with "no".
        EmulatorHarness.key(-7);
        waitFor(() -> current() == game);
        tap(game.menuButtons[0]);
        assertTrue(game.actionPanel.visible && !game.menuButtons[0].visible);

        // Turn clock: 50 s without the ready button pressed ready the player by themselves.
        assertTrue(game.clockRunning && game.bidButtons[4].visible);
        // lastTime is read by reflection, and tick is fed a time 50000 ms later, so the clock runs
        // out without the test waiting 50 real seconds.
        long last = (Long) field(game, "lastTime");
        onEvent(() -> game.tick(last + 50000));
        // Deal: 16 cards in two rows (7 above 9), the stand-in next to the player bids first.
        waitFor(() -> game.handView.count == 16 && model.seats[1].state >= 2);
        assertEquals(2, game.hoverSeat);
        // Cards 0 to 6 share one y and card 7 lies lower, which proves the 7-above-9 split of the
        // 16-card hand.
        assertTrue(GameController.handCards[0].getY() < GameController.handCards[7].getY());
        assertEquals(GameController.handCards[6].getY(), GameController.handCards[0].getY());

        // Bidding: the bid buttons come on the player's turn; a bid of 3 ends it.
        waitFor(() -> game.activeSeat == 1 && game.bidButtons[2].visible);
        // The bid buttons are indexed from zero: button i stands for bid i + 1 and button 3 for no
        // bid. The ready button (4) is hidden during bidding.
        assertTrue(game.bidButtons[0].visible && game.bidButtons[3].visible && !game.bidButtons[4].visible);
        // The stand-ins sat down after the player was ready: the ready button stays off, so the clock turns trustee on.
        assertFalse(game.bidButtons[4].enabled);
        assertEquals(0, model.seats[0].lastAction);
        // Bid 3 is the highest, so it closes the bidding at once; the four bottom cards then join
        // the hand, 16 + 4 = 20.
        tap(game.bidButtons[2]);
        waitFor(() -> game.handView.count == 20);
        assertEquals(3, model.seats[1].lastAction);
        assertEquals(1, game.selectedSeat);
        // selectedSeat 1 marks the local player (relative seat 1) as the pit-taker, and roundState
        // 3 is the playing phase.
        assertEquals(3, model.roundState);
        // tableCards[0] shows a bottom card face up; it is now also in the hand, so a card of its
        // rank must be found there.
        assertTrue(lowest(game, GameController.tableCards[0].cardId % 13) != null);

        // The last-trick and score buttons show their overlays for 3 s.
        tap(game.actionButtons[1]);
        assertEquals(3, game.lastTrickTimer);
        // The score overlay clears the last-trick timer, so only one overlay counts down at a
        // time.
        tap(game.actionButtons[2]);
        assertEquals(3, game.scoreTimer);
        assertEquals(0, game.lastTrickTimer);

        // The stand-in leads its lowest single; the player follows: hint, hint again, then pass.
        waitFor(() -> game.activeSeat == 1 && game.bidButtons[6].visible);
        assertEquals(1, model.seats[2].count);
        int[] led = model.getLastPlayed();
        // bidButtons[7] is the hint. The first press selects one card that beats the led single; a
        // second press moves on to a card of another rank.
        tap(game.bidButtons[7]);
        int[] first = game.getSelectedIndices();
        assertEquals(1, first.length);
        assertTrue(model.beats(first, led));
        tap(game.bidButtons[7]);
        int[] second = game.getSelectedIndices();
        assertTrue(second[0] % 13 != first[0] % 13);
        // bidButtons[5] passes, and passing also drops the cards the hint raised.
        tap(game.bidButtons[5]);
        waitFor(() -> model.passedSeats[1]);
        assertEquals(0, game.getSelectedIndices().length);

        // Then the player plays: an invalid choice keeps the play button dark, a valid one lights it.
        waitFor(() -> game.activeSeat == 1 && game.bidButtons[6].visible && model.getLastPlayed() != null);
        // Hint, then play: the suggested card is played at once, and the hand drops from 20 to 19.
        tap(game.bidButtons[7]);
        tap(game.bidButtons[6]);
        waitFor(() -> game.handView.count == 19);
        boolean triedInvalid = false;
        while (game.handView.count > 0) {
            // A non-zero score delta for the player means the round has ended, which can happen on
            // any turn, so the loop stops on it as well as on the player's turn.
            waitFor(() -> game.activeSeat == 1 && game.bidButtons[6].visible || model.scoreDeltas[1] != 0);
            if (model.scoreDeltas[1] != 0)
                break;
            // Trustee plays the last two cards.
            if (game.handView.count < 3) {
                // actionButtons[3] turns trustee on, and trustee then plays the rest of the hand.
                // This is also why the trustee notice is shown at the end of the round.
                tap(game.actionButtons[3]);
                break;
            }
            // Lead every card of the lowest rank in the hand.
            int low = 99;
            for (int i = 0; i < game.handView.count; i++)
                low = Math.min(low, GameController.handCards[i].cardId % 13);
            // This runs once, with at least three cards in hand. It raises a lowest-rank card,
            // which is a valid single and lights the play button. It then adds a card more than
            // one rank higher, which forms no valid type and darkens the button. Tapping both
            // cards again lowers them, so the full lead below starts with nothing raised.
            if (!triedInvalid && game.handView.count > 2) {
                triedInvalid = true;
                Card a = lowest(game, low), b = null;
                for (int i = 0; i < game.handView.count; i++)
                    if (GameController.handCards[i].cardId % 13 > low + 1)
                        b = GameController.handCards[i];
                tap(a);
                assertTrue(game.bidButtons[6].checked);
                assertSame(game.handView, game.table.getFocusedChild()); // keys go on in the hand
                // A raised card sits exactly getRaiseOffset above an unraised card of its row.
                assertEquals(a.getRaiseOffset(), lowerY(game, a) - a.getY());
                tap(b);
                assertFalse(game.bidButtons[6].checked);
                tap(b);
                tap(a);
            }
            for (int i = 0; i < game.handView.count; i++)
                if (GameController.handCards[i].cardId % 13 == low)
                    tap(GameController.handCards[i]);
            // All the cards of one rank form a single, pair, triple or four of a kind, and every
            // one of these is a valid lead.
            assertTrue(game.bidButtons[6].checked);
            int before = game.handView.count;
            tap(game.bidButtons[6]);
            waitFor(() -> game.handView.count < before);
            assertTrue(model.seats[1].count > 0);
        }

        // Game over: the score overlay, this round's scores (the pit-taker won 2 x 3) and totals;
        // then the ready button again, and ready is relayed.
        waitFor(() -> model.scoreDeltas[1] != 0 && game.bidButtons[4].visible);
        // The pit-taker wins twice the bid of 3, and each of the other two pays 3, so the round
        // sums to zero.
        assertEquals(6, model.scoreDeltas[1]);
        assertEquals(-3, model.scoreDeltas[0]);
        assertEquals(6, model.extraPoints[1]);
        assertTrue(game.scoreTimer > 0);
        // The round ended with a trusteed seat: OK on its notice leaves the table; the hall joins it again.
        waitFor(() -> current() instanceof DialogCanvas && dialogText(current()).contains("\u6258\u7BA1\u72B6\u6001"));
        EmulatorHarness.key(-7);
        waitFor(() -> world.room.currentGame == null);
        assertSame(world.room, current());
        // joinCommand is private, so it is read by reflection and fired on the event thread, as a
        // menu choice would be; the hall then opens a new controller.
        onEvent(() -> world.room.commandAction((javax.microedition.lcdui.Command) field(world.room, "joinCommand"), world.room));
        waitFor(() -> current() == game && world.room.currentGame != null);
        GameController next = world.room.currentGame;
        // The ready button of the new round puts the player's seat state at 1 or above.
        tap(game.bidButtons[4]);
        waitFor(() -> next.seats[1].state >= 1);

        // Player info by a tap on an avatar, help pages, and the settings form.
        Rect seat = ((Rect[]) field(game, "seatRects"))[0];
        // A tap at the centre of seat rectangle 0 opens that seat's profile, and the test checks
        // the dialog by the user name.
        EmulatorHarness.tap(seat.x + seat.width / 2, seat.y + seat.height / 2);
        waitFor(() -> current() instanceof DialogCanvas && dialogText(current()).contains(model.seats[0].profile.userName));
        EmulatorHarness.key(-7);
        waitFor(() -> current() == game);
        onEvent(game::showHelp);
        waitFor(() -> current() instanceof DialogCanvas);
        assertTrue((Integer) field(current(), "pageCount") > 1);
        // Key -2 turns the help dialog to its second page (index 1).
        EmulatorHarness.key(-2);
        assertEquals(1, field(current(), "pageIndex"));
        EmulatorHarness.key(-7);
        waitFor(() -> current() == game);
        // Action code 1001 on menuButtons[2] opens the settings Form.
        onEvent(() -> game.onAction(game.menuButtons[2], 1001));
        waitFor(() -> current() instanceof Form);
        assertNotNull(field(game, "settingsChoices"));
    }

    /**
     * Returns the first card of that rank in hand order, or null if none is held.
     */
    private static Card lowest(GameCanvas game, int rank) {
        for (int i = 0; i < game.handView.count; i++)
            if (GameController.handCards[i].cardId % 13 == rank)
                return GameController.handCards[i];
        return null;
    }

    /** The y of a card of the same row that is not raised. */
    private static int lowerY(GameCanvas game, Card raised) {
        for (int i = 0; i < game.handView.count; i++) {
            Card c = GameController.handCards[i];
            if (!c.raised && Math.abs(c.getY() - raised.getY()) <= raised.getRaiseOffset())
                return c.getY();
        }
        return -1;
    }
}
