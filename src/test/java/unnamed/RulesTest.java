/*
 * Checks GameController's hand rules and its packet handling directly, with no server. enterTable
 * builds a GameCanvas on the running GLWorld once and stores the canvas and its controller
 * statically. Each test then calls controller methods, or hand-builds packets and feeds them
 * through handlePacket. All tests share that one canvas, so a test that changes sortMode restores
 * it. A card's rank is its id % 13, and every id from 0 to 51 is a distinct card.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.IntStream;

import org.junit.BeforeClass;
import org.junit.Test;

import room.GLWorld;

/** The rules and packet handling of GameController, on the GameCanvas of the running MIDlet. */
public class RulesTest {
    /**
     * With the uid mapping in enterTable, relative seat 1 is ME, relative 0 is absolute 1, and
     * relative 2 is absolute 0.
     */
    static final int ME = 2; // the local player's absolute seat
    /**
     * Ids 13 to 28 give ranks 0 to 12 once, plus ranks 0, 1 and 2 a second time (ids 26 to 28).
     */
    static final int[] MINE = IntStream.rangeClosed(13, 28).toArray(); // the local player's 16 cards
    static final int[] BOTTOM = { 40, 41, 42, 43 };
    static GameCanvas canvas;
    static GameController game;

    /** Starts GLWorld and enters table 1 seated at ME, as Room does on the TABLE packet. */
    @BeforeClass
    public static void enterTable() throws Exception {
        // The guard keeps a second test class from building a second table on the same MIDlet.
        if (canvas != null) return;
        GLWorld world = (GLWorld) EmulatorHarness.start("room.GLWorld", Collections.emptyMap());
        boolean[] entered = new boolean[1];
        EmulatorHarness.onEventThread(() -> {
            world.room.roundId = 1;
            for (int i = 0; i < 3; i++) world.room.seats[i].uid = (ME + 2 + i) % 3; // relative order
            canvas = new GameCanvas(world, world.room);
            entered[0] = canvas.enterGame(new GameInfo(1, 1, 0));
        });
        assertTrue(entered[0]);
        game = world.room.currentGame;
    }

    static Packet ints(int type, int... values) {
        // The layout is the type at offset 0, the body length in bytes at 4, and one int per value
        // from offset 8.
        Packet p = new Packet(8 + 4 * values.length);
        p.writeInt(0, type);
        p.writeInt(4, 4 * values.length);
        for (int i = 0; i < values.length; i++) p.writeInt(8 + 4 * i, values[i]);
        return p;
    }

    static void feed(Packet p) {
        game.handlePacket(p.readInt(0), p);
    }

    /** The deal: first bidder at 12, MINE at 16 + 16 * ME, card backs (-1) for the others. */
    static void deal(int firstBidder) {
        // After the zero and the first bidder, twelve -1 ints fill bytes 16 to 63: one 16-byte
        // block per absolute seat, one byte per card. Only ME's block (bytes 48 to 63 for ME 2) is
        // overwritten, and the other seats keep 0xFF bytes, the -1 card backs.
        Packet p = ints(0x80020001, 0, firstBidder, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1);
        for (int i = 0; i < 16; i++) p.data[16 + 16 * ME + i] = (byte) MINE[i];
        feed(p);
    }

    static void bidEnd(int winner, int multiplier) {
        // The packet carries the winner's absolute seat, the multiplier and the four bottom card
        // ids.
        feed(ints(0x80020003, 0, winner, multiplier, BOTTOM[0], BOTTOM[1], BOTTOM[2], BOTTOM[3]));
    }

    /** Card ids of these ranks (id % 13), a repeated rank in the next suit. */
    static int[] ranks(int... ranks) {
        // Each earlier equal rank adds 13, so ranks(0, 0, 0) gives 0, 13 and 26, and ranks(5, 5)
        // gives 5 and 18.
        int[] ids = ranks.clone();
        for (int i = 0; i < ids.length; i++)
            for (int j = 0; j < i; j++) ids[i] += ranks[j] == ranks[i] ? 13 : 0;
        return ids;
    }

    static int[] rankOf(int[] ids) {
        // Ranks are sorted so that plays compare apart from suit and order.
        return IntStream.of(ids).map(id -> id % 13).sorted().toArray();
    }

    static int[] hand(int count) {
        return IntStream.of(game.extractCardIds(GameController.handCards, count)).sorted().toArray();
    }

    @Test
    public void handTypes() {
        int[][] hands = { ranks(12), ranks(5, 5), ranks(0, 0, 0), ranks(9, 9, 9, 9), ranks(0, 1, 2), ranks(9, 6, 8, 7, 5),
                ranks(3, 4, 5, 3, 4, 5), ranks(7, 7, 7, 8, 8, 8, 6, 6, 6), ranks(3, 5), ranks(4, 4, 5), ranks(8, 9, 10),
                ranks(10, 11, 12), ranks(2, 3, 5), ranks(3, 3, 4, 4), ranks(3, 3, 4, 4, 6, 6), ranks(5, 5, 5, 6, 6, 6),
                ranks(3, 4, 4, 5, 5, 6), ranks(6, 6, 7, 7, 7, 8, 8, 8, 9) };
        // Type 1 is a single, 2 a pair or a run of three or more pairs, 3 a triple or a run of
        // triples, 4 four of a kind, and 5 a straight of three or more singles. 0 means no valid
        // type. Two pairs, two triples, mixed groups and gaps give 0. A straight may end at rank 9
        // but may not reach rank 10, so 8-9-10 and 10-11-12 are invalid.
        int[] types = { 1, 2, 3, 4, 5, 5, 2, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        for (int i = 0; i < hands.length; i++)
            assertEquals(Arrays.toString(hands[i]), types[i], game.getHandType(hands[i]));
    }

    @Test
    public void beatsOnlySameTypeAndLengthWithHigherTop() {
        assertTrue(game.beats(ranks(6, 6), ranks(5, 5)));
        // Two 4-card straights: a top of 4 beats a top of 3. Ties, shorter plays and other types
        // never beat.
        assertTrue(game.beats(ranks(2, 3, 4, 1), ranks(0, 1, 2, 3)));
        assertTrue(game.beats(ranks(4, 4, 5, 5, 6, 6), ranks(3, 3, 4, 4, 5, 5)));
        assertFalse(game.beats(ranks(5, 5), ranks(5, 5)));
        assertFalse(game.beats(ranks(4), ranks(7)));
        assertFalse(game.beats(ranks(1, 2, 3, 4), ranks(0, 1, 2)));
        assertFalse(game.beats(ranks(9, 9, 9), ranks(0, 1, 2)));
    }

    @Test
    public void suggestionIsLowestGroupThatBeatsTheLastPlay() {
        // The first case finds pair 6 rather than pair 9, the lowest pair that beats pair 4. The
        // fourth case takes one 5 out of a triple to build pairs 5, 6, 7. The last case finds
        // nothing, because no straight may reach rank 10 to top 7-8-9.
        int[][][] cases = { // hand, last play, ranks found (null: none)
                { ranks(2, 5, 6, 11, 6, 9, 9), ranks(4, 4), { 6, 6 } },
                { ranks(2, 5, 10), ranks(9), { 10 } },
                { ranks(1, 3, 11, 4, 5, 6), ranks(2, 3, 4), { 3, 4, 5 } },
                { ranks(5, 5, 5, 6, 6, 7, 7, 8), ranks(3, 3, 4, 4, 5, 5), { 5, 5, 6, 6, 7, 7 } },
                { ranks(2, 5, 9, 9), ranks(9, 9), null },
                { ranks(8, 9, 10, 11, 12), ranks(7, 8, 9), null } };
        for (int[][] c : cases) {
            int[] found = game.findSuggestion(c[0], c[1]);
            assertArrayEquals(Arrays.deepToString(c), c[2], found == null ? null : rankOf(found));
            if (found != null) assertTrue(game.beats(found, c[1]));
        }
    }

    @Test
    public void sortByFrequencyOrByRank() {
        // The ids are 11, 3, 5, 16, 18 and 31. Mode 0 puts the three 5s first, then the two 3s,
        // then 11, and within a rank the higher id comes first. Mode 1 orders by rank from high to
        // low.
        int[] ids = ranks(11, 3, 5, 3, 5, 5);
        Card[] cards = new Card[ids.length];
        for (int i = 0; i < ids.length; i++) (cards[i] = new Card(null)).setCardId(ids[i]);
        game.sortCardsByRank(cards, 6); // sortMode 0: most frequent rank first
        assertArrayEquals(new int[] { 31, 18, 5, 16, 3, 11 }, game.extractCardIds(cards, 6));
        game.sortMode = 1;
        game.sortCardsByRank(cards, 6);
        // sortMode is reset at once, so later tests keep the default order.
        game.sortMode = 0;
        assertArrayEquals(new int[] { 11, 31, 18, 5, 16, 3 }, game.extractCardIds(cards, 6));
    }

    @Test
    public void roundPacketsAsTheClientReadsThem() {
        // Absolute seat 0 is relative 2, so the hover mark is on seat 2 and the bid buttons stay
        // hidden.
        deal(0); // seat 0 (relative 2) bids first
        assertArrayEquals(MINE, hand(16));
        assertEquals(2, canvas.hoverSeat);
        assertFalse(canvas.bidButtons[0].visible);

        // Absolute 0 bids 1, then absolute 1 (relative 0) bids 2. The turn then passes to the
        // player, and only bids above 2 are offered.
        feed(ints(0x20002, 0, 1));
        feed(ints(0x20002, 1, 2));
        assertEquals(2, game.seats[0].lastAction);
        assertEquals(1, canvas.activeSeat);
        for (int i = 0; i < 4; i++) // bids 1 and 2 greyed (the highest is 2), 3 and no-bid offered
            assertEquals(i >= 2, canvas.bidButtons[i].visible && canvas.bidButtons[i].checked);
        // Focus is set on the lowest bid allowed, bid 3.
        assertSame(canvas.bidButtons[2], canvas.bidPanel.getPressed());
        feed(ints(0x20002, ME, 3));
        assertFalse(canvas.bidButtons[2].visible);

        bidEnd(ME, 3);
        assertEquals(1, canvas.selectedSeat);
        assertEquals(3, game.roundState);
        // After the bid the hand holds MINE plus BOTTOM, and the bottom cards stay shown on the
        // table in packet order.
        int[] all = IntStream.concat(IntStream.of(MINE), IntStream.of(BOTTOM)).toArray();
        assertArrayEquals(all, hand(20));
        assertEquals(BOTTOM[2], GameController.tableCards[2].cardId);

        // The fields are the seat, the count and the ids. Ids 13 and 26 are both rank 0, and the
        // turn moves on to relative seat 2.
        feed(ints(0x20005, ME, 2, 13, 26)); // the local player plays the pair of rank 0
        assertEquals(18, canvas.handView.count);
        assertArrayEquals(IntStream.of(all).filter(id -> id != 13 && id != 26).toArray(), hand(18));
        assertArrayEquals(new int[] { 0, 0 }, rankOf(game.getLastPlayed()));
        assertEquals(2, canvas.activeSeat);

        // After a zero, deltas and extra points come in absolute seat order: -3, -3, 6 and 10, 20,
        // 30. The controller stores them in relative order, so they read -3, 6, -3 and 20, 30, 10.
        // The round state falls back to 0 and the ready button gets focus.
        feed(ints(0x80020006, 0, -3, -3, 6, 0, 10, 20, 30, 0));
        assertArrayEquals(new int[] { -3, 6, -3 }, game.scoreDeltas);
        assertArrayEquals(new int[] { 20, 30, 10 }, game.extraPoints); // relative order: seats 1, 2, 0
        assertEquals(3, canvas.scoreTimer);
        assertEquals(0, game.roundState);
        assertSame(canvas.bidButtons[4], canvas.bidPanel.getPressed());

        deal(ME); // next round: the local player bids first
        assertEquals(1, canvas.hoverSeat);
        // On the player's own first bid all four bid buttons show and the ready button does not;
        // focus goes to bid 2.
        for (int i = 0; i < 5; i++) assertEquals(i < 4, canvas.bidButtons[i].visible);
        assertSame(canvas.bidButtons[1], canvas.bidPanel.getPressed());
        assertSame(canvas.bidPanel, canvas.table.getFocusedChild());

        // The bid winner leads, so there is no last play to beat, and the hint raises nothing.
        bidEnd(ME, 1); // the first bidder leads: a hint finds no play to beat
        canvas.onAction(canvas.bidButtons[7], 1001);
        assertEquals(0, canvas.getSelectedIndices().length);
    }
}
