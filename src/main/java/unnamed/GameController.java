/*
 * Runs the client side of a three-seat card table. handlePacket decodes each incoming server
 * packet at fixed byte offsets, and the handlers update seats, the shared static card arrays and
 * the score arrays, then set the view's buttons, focus, turn clock and sounds. Every seat index
 * stored here is relative, produced by toRelativeSeat from seats[1].uid, so startGame must copy
 * the room seats before packets arrive. The send methods build outgoing packets with an 8-byte
 * header of type and remaining length. Card ids carry rank as id % 13, which the sorting,
 * hand-type and suggestion helpers compare.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class GameController implements GameListener
{
    /**
     * Four Seat objects are created, but the per-round loops, scores and relative-seat mapping use
     * only indexes 0 to 2, and index 1 is treated as the local player.
     */
    public Seat[] seats;
    public NetworkClient network = null;
    /**
     * Static arrays shared with other classes; this class reads and writes them but never
     * allocates them, so they must exist before any round handler runs. Only the first
     * handView.count entries of handCards are live.
     */
    public static Card[] handCards;
    /**
     * Indexed by relative seat, then position: the ids of each seat's latest play, of which
     * seats[r].count are valid.
     */
    public static Card[][] playedCards;
    /**
     * Four extra card ids, filled at bidding end or from a round snapshot.
     */
    public static Card[] tableCards;
    /**
     * A seat's previous play, copied from playedCards when that seat becomes active again in
     * handleCardsPlayed; readRoundState fills row 1 directly.
     */
    public static Card[][] slotCards;
    /**
     * Hint state for updateSuggestion: a one-element array holding 0 means search fresh from the
     * last play; otherwise it holds the previous suggestion, used as the bar for the next one.
     */
    public int[] suggestedCards;
    /**
     * Per relative seat, filled by readScores and handleGameOver; scoreDeltas[1] above 0 picks the
     * win sound.
     */
    public int[] scoreDeltas = {
        0, 0, 0
    };
    public int[] extraPoints = {
        0, 0, 0
    };
    /**
     * True for a seat whose latest play had zero cards; cleared when that seat becomes active
     * again or in resetRound.
     */
    public boolean[] passedSeats = {
        false, false, false
    };
    /**
     * Set when startGame's mode is above 2; it suppresses local button setup and keeps hand cards
     * hidden.
     */
    public boolean replay;
    public boolean settled;
    /**
     * Selects the ordering in compareCards: 0 groups by how often a rank occurs, 1 by rank alone.
     */
    public int sortMode;
    /**
     * Taken from the round snapshot or, at bidding end, from maxRank with 0 replaced by 1.
     */
    public int roundState;
    private int roundId;
    /**
     * Highest action code seen by handleBid since resetRound set it to -1; bid buttons below it
     * get state 2.
     */
    private int maxRank;
    private GameCanvas gameView;
    private Room room;
    /**
     * Time of the last keep-alive check; starting at 0, the first heartbeat with a time above
     * 59000 triggers one.
     */
    private long lastTick;
    /**
     * Count of each of the 13 ranks among the cards last passed to sortCardsByRank, read by
     * compareCards in sortMode 0.
     */
    public int[] rankCounts = new int[0xd];

    public GameController(GameCanvas viewCanvas)
    {
        // room is the canvas's host; refreshRoom uses it, and so does every outgoing packet that
        // carries room.seats[1].uid.
        gameView = viewCanvas;
        room = viewCanvas.host;
        seats = new Seat[4];
        for(int i = 0; i < seats.length; i++)
            seats[i] = new Seat();

    }

    /**
     * Copies the room's first three seats into seats and returns the room's round id. settled is
     * only ever set to true here. This and handleRoundResult are the only synchronized methods.
     */
    public final synchronized int startGame(GameInfo info)
    {
        if(info.mode > 2)
            replay = true;
        else
            replay = false;
        if(info.settleState > 0)
            settled = true;
        roundId = gameView.host.roundId;
        for(int i = 0; i < 3; i++)
        {
            // seats[1].uid must be in place before any packet handler runs, because toRelativeSeat
            // derives every relative seat from it.
            seats[i].uid = gameView.host.seats[i].uid;
            seats[i].name = gameView.host.seats[i].name;
            seats[i].roomSeat = gameView.host.seats[i];
            seats[i].marker = 0;
            seats[i].reset();
            seats[i].profile = gameView.host.seats[i].profile;
        }
        return roundId;
    }

    public final void onTimeout()
    {
        // activeSeat holds a relative seat, so 1 means the local player. sendReady takes priority
        // over the trustee request.
        if(gameView.activeSeat == 1)
        {
            // bidButtons[4] is the button resetRound enables and sendReady disables.
            if(((Widget) gameView.bidButtons[4]).enabled)
            {
                sendReady();
                return;
            }
            // If button 0 or 5 is enabled instead, a trustee request with mode 2 is sent; with
            // neither, the timeout does nothing.
            if(((Widget) gameView.bidButtons[0]).enabled || ((Widget) gameView.bidButtons[5]).enabled)
                sendTrusteeRequest(2);
        }
    }

    public final void onIdle(int i, long l)
    {
    }

    public final void onHeartbeat(long now)
    {
        // keep the connection alive roughly once a minute
        if(now - lastTick > 59000L)
        {
            if(network != null)
                network.keepAlive();
            // lastTick advances even when network is null, so the next keep-alive waits for
            // another 59 seconds after a client is set.
            lastTick = now;
        }
        // The send methods and handleSeatReady switch clockRunning off, which stops these ticks.
        if(gameView.clockRunning)
            gameView.tick(now);
    }

    public final void refreshRoom()
    {
        room.refresh();
    }

    /**
     * level is ignored; each message opens a new DialogCanvas over the game view with listener
     * code 2.
     */
    public final void showMessage(int level, String msg)
    {
        DialogCanvas dialog = new DialogCanvas();
        dialog.showWithListener("\u63D0\u793A", msg, gameView, 2);
    }

    /**
     * Returns the table to its pre-deal state: every hand card is disabled and lowered, seats 0 to
     * 2 lose their counts, last action, trustee count and state, and the view's focus, seats and
     * buttons go back to their starting values.
     */
    public final void resetRound() 
    {
        for(int i = 0; i < handCards.length; i++)
        {
            ((Widget) handCards[i]).enabled = false;
            handCards[i].flip(false);
        }
        for(int i = 0; i < 3; i++)
        {
            seats[i].count = 0;
            seats[i].shownCount = 0;
            seats[i].lastAction = -1;
            seats[i].trusteeCount = 0;
            seats[i].state = 0;
            passedSeats[i] = false;
        }
        if(replay)
        {
            gameView.table.moveFocus(3);
        } else
        {
            // Outside replay only the fifth entry is 1, and bidButtons[4] is then enabled and
            // selected so the player's next action is that button.
            int actions[] = {
                0, 0, 0, 0, 1, 0, 0, 0
            };
            gameView.setButtonStates(actions);
            ((Widget) gameView.bidButtons[4]).enabled = true;
            gameView.bidPanel.select(gameView.bidButtons[4]);
        }
        for(int i = 0; i < handCards.length; i++)
            ((Widget) handCards[i]).visible = !replay;

        ((Widget) gameView.actionButtons[1]).focusable = false;
        ((Widget) gameView.actionButtons[3]).focusable = false;
        gameView.showCallout = false;
        gameView.restartTurnClock();
        gameView.setMenuEnabled(false);
        gameView.activeSeat = 1;
        gameView.selectedSeat = -1;
        gameView.hoverSeat = -1;
        ((Widget) gameView.actionButtons[3]).enabled = true;
        ((Widget) gameView.actionButtons[4]).enabled = false;
        // -1 lets the first bid of any code become the maximum in handleBid.
        maxRank = -1;
        gameView.lastTrickTimer = -1;
        gameView.selectedSeat = -1;
        roundState = 0;
    }

    // dispatches an incoming packet by its type code
    public final boolean handlePacket(int type, Packet p)
    {
        // Type codes not in the switch fall through and still return true.
        boolean flag = true;
        switch(type)
        {
        case -2147483110:
            flag = handleTrusteeExit(p);
            break;

        case -2147483109:
            flag = handleTrusteeEnter(p);
            break;

        case -2147483008:
            flag = handleRoundResult(p);
            break;

        case -2147352575:
            flag = handleGameStart(p);
            break;

        case -2147352573:
            flag = handleBiddingEnd(p);
            break;

        case -2147352570:
            flag = handleGameOver(p);
            break;

        case 553:
            flag = handleTrusteeChange(p, false);
            break;

        case 554:
            flag = handleTrusteeChange(p, true);
            break;

        case 131072:
            flag = handleSeatReady(p);
            break;

        case 131074:
            flag = handleBid(p);
            break;

        case 131077:
            flag = handleCardsPlayed(p);
            break;

        case 131079:
            flag = handleHandUpdate(p);
            break;

        default:
            break;
        }
        return flag;
    }

    /**
     * Decodes a full round snapshot by skipping a header and a variable player list to reach the
     * score block and the round-state block, then restores buttons, turn and hand layout from what
     * was read.
     */
    private final synchronized boolean handleRoundResult(Packet pkt) 
    {
        int offset = 12;
        offset += 4;
        offset += 4;
        // The player count is a short at 20; records of 88 bytes each start at 24, then 36 more
        // bytes. With 3 players readScores starts at 24 + 264 + 36 = 324 and readRoundState at
        // 384.
        short playerCount = pkt.readShort(offset); offset += 4;
        for(int i = 0; i < playerCount; i++)
        {
            offset += 88;
        }
        offset += 36;
        // readScores covers 28 skipped bytes plus eight 4-byte values, the 60 added here.
        readScores(pkt, offset); offset += 60;
        readRoundState(pkt, offset); 
        // After settlement actionButtons[3] is disabled and [4] enabled and pressed, the same
        // switch handleTrusteeEnter makes for a local player going into trustee state.
        if(settled) {
            ((Widget) gameView.actionButtons[3]).enabled = false;
            ((Widget) gameView.actionButtons[4]).enabled = true;
            gameView.actionPanel.press(4);
            gameView.table.moveFocus(3);
        }
        // A local seat still in state 0 gets the turn; any positive state disables bidButtons[4],
        // the button resetRound enables.
        if(seats[1].state == 0) gameView.activeSeat = 1;
        if(seats[1].state > 0)
            ((Widget) gameView.bidButtons[4]).enabled = false;
        // Only the first handView.count cards, set by readSeatCounts, are enabled and laid out.
        for(int i = 0; i < gameView.handView.count; i++)
            ((Widget) handCards[i]).enabled = true;
        gameView.layoutHand(gameView.handView.count);
        ((Canvas) gameView).repaint();
        return true;
    }

    /**
     * Reads one 88-byte seat record only for its status: the skips add up to 84, so the status is
     * the short at record offset 84. It becomes one of the seat states used elsewhere (0, 4, 1, 5,
     * 16, 17); a code not in the switch leaves state 0.
     */
    private final boolean readSeatFlags(Packet pkt, int offset, int seatIndex) 
    {
        offset += 4;
        offset += 1;
        offset += 1;
        offset += 20;
        offset += 20;
        offset += 2;
        offset += 4;
        offset += 4;
        offset += 4;
        offset += 4;
        offset += 4;
        offset += 4;
        offset += 4;
        offset += 4;
        offset += 1;
        offset += 1;
        offset += 1;
        offset += 1;
        int flag = 0;
        // map the wire status code to a seat state
        switch(pkt.readShort(offset))
        {
        case 0:
            flag = 0;
            break;

        case 1:
            flag = 4;
            break;

        case 2:
            flag = 1;
            break;

        case 4:
            flag = 5;
            break;

        case 32:
            flag = 16;
            break;

        case 96:
            flag = 17;
            break;
        }
        seats[toRelativeSeat(seatIndex)].state = flag;
        return true;
    }

    /**
     * Only the first byte of a card record is read; readRoundState steps over 5-byte records.
     */
    private final boolean readCard(Packet pkt, Card card, int offset) 
    {
        card.setCardId(pkt.readByte(offset));
        return true;
    }

    /**
     * Skips seven 4-byte fields, then reads four score deltas and four extra-point values,
     * stepping over the fourth of each because only seats 0 to 2 exist. Absolute seat i lands at
     * its relative index: with seats[1].uid 2, absolute 0 fills index 2.
     */
    private final boolean readScores(Packet pkt, int offset) 
    {
        offset += 4;
        offset += 4;
        offset += 4;
        offset += 4;
        offset += 4;
        offset += 4;
        offset += 4;
        for(int i = 0; i < 4; i++)
        {
            if(i < 3)
                scoreDeltas[toRelativeSeat(i)] = pkt.readInt(offset);
            offset += 4;
        }

        for(int i = 0; i < 4; i++)
        {
            if(i < 3)
                extraPoints[toRelativeSeat(i)] = pkt.readInt(offset);
            offset += 4;
        }
        return true;
    }

    /**
     * Walks a fixed layout: four 108-byte seat blocks, 132 skipped bytes, four 5-byte table cards,
     * four 165-byte hand areas, four 165-byte played areas, 165 bytes for slotCards row 1, 165
     * skipped, four ready flags, then turn and action fields. Each area has room for four seats of
     * 33 cards, though only three seats are kept.
     */
    private final boolean readRoundState(Packet packet, int offset) 
    {
        for(int i = 0; i < 4; i++)
        {
            if(i < 3)
                readSeatCounts(packet, offset, i);
            offset += 108;
        }
        for(int i = 0; i < 4; i++)
            for(int j = 0; j < 33; j++)
                offset++;

        for(int i = 0; i < 4; i++)
        {
            readCard(packet, tableCards[i], offset);
            offset += 5;
        }

        for(int i = 0; i < 4; i++)
        {
            for(int j = 0; j < 33; j++)
            {
                // Only the local seat's first 20 records reach handCards; the other slots and the
                // other seats' hands are skipped.
                if(i < 3 && 1 == toRelativeSeat(i) && j < 20)
                    readCard(packet, handCards[j], offset);
                offset += 5;
            }
        }

        for(int i = 0; i < 4; i++)
        {
            for(int j = 0; j < 33; j++)
            {
                if(i < 3)
                    readCard(packet, playedCards[toRelativeSeat(i)][j], offset);
                offset += 5;
            }
        }

        for(int i = 0; i < 33; i++)
        {
            readCard(packet, slotCards[1][i], offset);
            offset += 5;
        }

        for(int i = 0; i < 33; i++)
            offset += 5;

        for(int i = 0; i < 4; i++)
        {
            int prep = packet.readInt(offset);
            // A flag of 1 sets that seat's state to 1; other values keep the state readSeatFlags
            // gave it.
            if(i < 3 && prep == 1)
                seats[toRelativeSeat(i)].state = 1;
            offset += 4;
        }

        offset += 2;
        offset += 4;
        int endCode = packet.readInt(offset);
        // End code 3 moves every seat still in state 0 to state 4 and makes actionButtons[1]
        // focusable, the same changes handleBiddingEnd makes.
        if(endCode == 3)
        {
            ((Widget) gameView.actionButtons[1]).focusable = true;
            for(int j = 0; j < 3; j++)
                if(seats[j].state == 0)
                    seats[j].state = 4;

        }
        offset += 4;
        offset += 4;
        offset += 4;
        offset += 4;
        int pendingPhase = packet.readInt(offset);
        // The raw value is mapped like any absolute seat.
        gameView.activeSeat = toRelativeSeat(pendingPhase);
        offset += 4;
        gameView.hoverSeat = toRelativeSeat(packet.readInt(offset));
        offset += 4;
        for(int j1 = 0; j1 < 4; j1++)
        {
            int mappedAction = packet.readInt(offset);
            if(j1 < 3)
                seats[toRelativeSeat(j1)].lastAction = mappedAction;
            offset += 4;
        }

        roundState = packet.readInt(offset);
        offset += 4;
        int turnSeat = packet.readInt(offset);
        gameView.selectedSeat = toRelativeSeat(turnSeat);
        return true;
    }

    /**
     * Within one 108-byte seat block the record at 0 goes to readSeatFlags, ints at 88, 92 and 100
     * are read, and 96 is skipped. For the local seat the int at 88 sets spectatorAllowed (true
     * only for 1) and the int at 92 becomes handView.count; the int at 100 becomes the seat's
     * count of valid played cards.
     */
    private final boolean readSeatCounts(Packet p, int offset, int i)
    {
        int rel = toRelativeSeat(i);
        readSeatFlags(p, offset, i); offset += 88;
        int trusteeCount = p.readInt(offset); offset += 4;
        if(rel == 1)
            AppUtil.settings.spectatorAllowed = trusteeCount == 1;
        int seatCount = p.readInt(offset); offset += 4;
        if(rel == 1)
            gameView.handView.count = seatCount;
        seats[rel].handSize = seatCount;
        offset += 4;
        int dealCount = p.readInt(offset);
        seats[rel].count = dealCount;
        return true;
    }

    /**
     * Reads a 20-byte name at offset 8 and sets each seat whose name matches to state 4 for type
     * 554 or 5 for type 553. Seats with a null name are skipped, and each match repaints.
     */
    private final boolean handleTrusteeChange(Packet pkt, boolean isEnter)
    {
        String nickname = pkt.readString(8, 20);
        for (int i = 0; i < 3; i++) {
            if (seats[i].name != null && nickname.compareTo(seats[i].name) == 0) {
                seats[i].state = isEnter ? 4 : 5;
                ((Canvas) gameView).repaint();
            }
        }
        return true;
    }

    /**
     * Begins bidding: the int at 12 is the first bidder, who becomes both hoverSeat and the active
     * seat, and all three seats go to state 2. For a local first bidder outside replay the first
     * four buttons get 1 and bidButtons[1] is selected.
     */
    private final boolean handleGameStart(Packet pkt)
    {
        int i = 0;
        int seatValue = pkt.readInt(12);
        gameView.hoverSeat = toRelativeSeat(seatValue);
        gameView.activeSeat = gameView.hoverSeat;
        gameView.restartTurnClock();
        if(gameView.hoverSeat == 1 && !replay)
        {
            int actions[] = {
                1, 1, 1, 1, 0, 0, 0, 0
            };
            gameView.setButtonStates(actions);
            gameView.bidPanel.select(gameView.bidButtons[1]);
        }
        for(i = 0; i < 3; i++)
            seats[i].state = 2;

        // each seat's 16 dealt cards follow a 16-byte header
        int srcIndex = 0x10 + 0x10 * seats[1].uid;
        // With seats[1].uid 2, bytes 48 to 63 are read, one byte per card id.
        for(i = 0; i < 0x10; i++)
        {
            handCards[i].setCardId(pkt.readByte(srcIndex));
            ((Widget) handCards[i]).enabled = true;
            srcIndex++;
        }

        // All four Seat entries get 16, including the one no loop uses.
        for(i = 0; i < seats.length; i++)
            seats[i].handSize = 16;

        gameView.handView.count = 16;
        gameView.layoutHand(16);
        gameView.showCallout = false;
        if(!replay)
        {
            ((Widget) gameView.actionButtons[3]).focusable = true;
            ((Widget) gameView.actionButtons[3]).enabled = true;
            ((Widget) gameView.actionButtons[4]).enabled = false;
        }
        ((Canvas) gameView).repaint();
        AppUtil.playSound(4);

        return true;
    }

    /**
     * The bidder is the int at 8 and the action code the int at 12; a seat in trustee state 16 or
     * 17 keeps that state, any other goes to 3.
     */
    private final boolean handleBid(Packet pkt)
    {
        int seat = toRelativeSeat(pkt.readInt(8));
        if(seats[seat].state != 16 && seats[seat].state != 17)
            seats[seat].state = 3;
        int actionCode = pkt.readInt(12);
        seats[seat].lastAction = actionCode;
        maxRank = maxRank < actionCode ? actionCode : maxRank;
        // Codes below 3 pass the turn: (seat + 4) % 3 maps 0 to 1, 1 to 2 and 2 to 0. A code of 3
        // or more leaves activeSeat unchanged.
        if(actionCode < 3)
        {
            gameView.activeSeat = (seat + 4) % 3;
            gameView.restartTurnClock();
        }
        if(replay)
        {
            ((Canvas) gameView).repaint();
            return true;
        }
        if(gameView.activeSeat == 1 && seats[1].state != 4 && actionCode != 3 && !replay && seats[gameView.activeSeat].state != 16)
        {
            int actions[] = {
                1, 1, 1, 1, 0, 0, 0, 0
            };
            // Entries below maxRank become 2 instead of 1; with maxRank 2 the states start 2, 2,
            // 1, 1, and bidButtons[2] is selected.
            for(int i = 0; i < maxRank; i++)
                actions[i] = 2;
            gameView.setButtonStates(actions);
            gameView.bidPanel.select(gameView.bidButtons[2]);
        }
        // After the local player's own bid all buttons are cleared; this runs after the block
        // above, so it wins when both apply.
        if(seat == 1)
        {
            int actions[] = {
                0, 0, 0, 0, 0, 0, 0, 0
            };
            gameView.setButtonStates(actions);
            gameView.table.moveFocus(3);
        }
        ((Canvas) gameView).repaint();
        AppUtil.playSound(3);
        return true;
    }

    /**
     * Layout: seat at 8, card count at 12, then one int id per card from 16. A count of 0 is
     * recorded as a pass.
     */
    private final boolean handleCardsPlayed(Packet pkt)
    {
        int offset = 8;
        int seatValue = pkt.readInt(offset);
        int relSeat = toRelativeSeat(seatValue);
        if(1 == relSeat)
            gameView.showCallout = false;

        offset += 4;
        int playerIndex = pkt.readInt(offset);
        seats[relSeat].count = playerIndex;
        if(playerIndex == 0)
            passedSeats[relSeat] = true;

        offset += 4;
        for(int i = 0; i < playerIndex; i++)
        {
            // For the local seat each id is also taken out of handCards by removeHandCard, which
            // reorders the hand.
            playedCards[relSeat][i].setCardId(pkt.readInt(offset));
            if(relSeat == 1)
                removeHandCard(pkt.readInt(offset));

            offset += 4;
        }

        // The play is sorted with the current sortMode here and again below in mode 1 through
        // sortCardsByRank, which also refreshes rankCounts; sortMode is restored after.
        if(playerIndex > 1)
            quickSortCards(playedCards[relSeat], 0, playerIndex - 1);

        // For the local seat the hand is laid out again with handView.count, which removeHandCard
        // has already reduced.
        seats[relSeat].handSize -= playerIndex;
        if(relSeat == 1)
            gameView.layoutHand(gameView.handView.count);

        if(playerIndex > 1)
        {
            int rankMode = 1;
            int save = sortMode;
            sortMode = rankMode;
            sortCardsByRank(playedCards[relSeat], playerIndex);
            sortMode = save;
        }

        // As in handleBid, the active seat moves to the seat after relSeat. That seat's previous
        // play is then copied into its slot cards and cleared before it acts again.
        gameView.activeSeat = (relSeat + 4) % 3;
        gameView.restartTurnClock();
        seats[gameView.activeSeat].shownCount = seats[gameView.activeSeat].count;
        for(int i = 0; i < seats[gameView.activeSeat].count; i++)
            slotCards[gameView.activeSeat][i].setCardId(playedCards[gameView.activeSeat][i].cardId);

        // Clearing count means getLastPlayed no longer sees this seat's old play.
        seats[gameView.activeSeat].count = 0;
        passedSeats[gameView.activeSeat] = false;
        // Play buttons are set only on the local turn outside replay, when shouldKeepHand is
        // false, the local seat is not in state 16 and seat 0's handSize is nonzero.
        if(gameView.activeSeat == 1 && !replay && !shouldKeepHand() && seats[1].state != 16 && seats[0].handSize != 0)
        {
            int[] actions = {
                0, 0, 0, 0, 0, 1, 2, 1
            };

            int[] selected = gameView.getSelectedIndices();
            // canPlay is 1 only when some cards are selected and the view accepts them.
            int canPlay = (selected.length != 0 && gameView.canPlay(selected)) ? 1 : 0;
            // With no play on the table and nothing playable selected, buttons 5 and 7 get 2 and
            // focus goes to area 1; with a play down but no valid selection, focus goes to area 0
            // and bidPanel.press(7) runs.
            if(getLastPlayed() == null && canPlay == 0) {
                actions[7] = 2;
                actions[5] = 2;
                gameView.table.moveFocus(1);
            } else if(canPlay == 0) {
                gameView.table.moveFocus(0);
                gameView.bidPanel.press(7);
            } else
            {
                actions[5] = 2;
                actions[6] = 1;
                actions[7] = 2;
            }
            gameView.setButtonStates(actions);
            // A new one-element array resets the hint search in updateSuggestion.
            suggestedCards = new int[1];
        }

        ((Canvas) gameView).repaint();
        AppUtil.playSound(4);
        // The calling thread sleeps one second before returning; an interrupt only ends the wait
        // early.
        try{
            Thread.sleep(1000L);
        } catch(InterruptedException interruptedexception) { }
        return true;
    }

    /**
     * Reads four score deltas from 12 and four extra-point values from 28, keeping three of each
     * by relative seat, then starts the score display with scoreTimer 3 and resets the round.
     */
    private final boolean handleGameOver(Packet pkt)
    {
        int offset = 12;
        for(int i = 0; i < 4; i++)
        {
            if(i < 3)
                scoreDeltas[toRelativeSeat(i)] = pkt.readInt(offset);
            offset += 4;
        }

        for(int i = 0; i < 4; i++)
        {
            if(i < 3)
                extraPoints[toRelativeSeat(i)] = pkt.readInt(offset);
            offset += 4;
        }

        gameView.scoreTimer = 3;
        // The menu is enabled here only when the local seat is in state 16.
        if(seats[1].state == 16)
            gameView.setMenuEnabled(true);
        if(scoreDeltas[1] > 0)
            AppUtil.playSound(5);
        else
            AppUtil.playSound(6);
        // If any seat is in state 16 or 17 at the end, a dialog with listener code 3 is shown
        // before the reset.
        int trustedCount = countTrusted();
        if(trustedCount > 0)
        {
            DialogCanvas dialog = new DialogCanvas();
            String msg = "\u672C\u5C40\u6E38\u620F\u7ED3\u675F\u65F6\uFF0C\u6709\u73A9\u5BB6\u5904\u4E8E\u6258\u7BA1\u72B6\u6001\uFF0C\u6E38\u620F\u7ED3\u675F\u3002";
            dialog.showWithListener("\u63D0\u793A", msg, gameView, 3);
        }
        // resetRound does not clear scoreDeltas or extraPoints, so the values read above remain
        // for display.
        resetRound();
        return true;
    }

    /**
     * The int at 8 is the result and a 20-byte name at 12 finds the seat through findSeatByName. A
     * result of 1 puts that seat in state 17; any other result only shows a dialog over the game
     * view.
     */
    private final boolean handleTrusteeExit(Packet pkt)
    {
        int exitSeat = pkt.readInt(0x8);
        byte buf[] = new byte[0x14];
        pkt.readBytes(0xc, buf, 0x14);
        String nickname = AppUtil.decodeName(buf, 0);
        int trackedSeat = findSeatByName(nickname);
        if(1 == exitSeat)
        {
            // The local player leaving outside replay leaves the table and returns
            // without a repaint or sound.
            if(trackedSeat == 1 && !replay)
            {
                gameView.leaveGame(true);
                return true;
            }

            seats[trackedSeat].state = 17;

            // When all three seats are then in state 16 or 17, a dialog opens over the host and
            // the method returns before the repaint and sound.
            int trustedCount = countTrusted();
            if(trustedCount == 3)
            {
                DialogCanvas dialog = new DialogCanvas();
                dialog.showWithReturn("\u63D0\u793A", "\u6240\u6709\u7684\u73A9\u5BB6\u90FD\u5DF2\u7ECF\u6258\u7BA1\uFF0C\u6E38\u620F\u7ED3\u675F\u3002", gameView.host);
                return true;
            }
        } else
        {
            DialogCanvas dialog = new DialogCanvas();
            dialog.showWithReturn("\u63D0\u793A", "\u6258\u7BA1\u9000\u51FA\u5931\u8D25, \u60A8\u4E0D\u80FD\u6258\u7BA1\u9000\u51FA!", gameView);
        }
        ((Canvas) gameView).repaint();
        AppUtil.playSound(3);
        return true;
    }

    /**
     * Layout: result int at 8, flag short at 12, count byte at 14, 20-byte name at 16. Only a
     * result of 1 changes anything: the byte becomes the seat's trusteeCount, shown in the local
     * player's dialog, and the flag picks state 16 when nonzero or 4 when zero.
     */
    private final boolean handleTrusteeEnter(Packet pkt)
    {
        int enterSeat = pkt.readInt(0x8);
        short enterResult = pkt.readShort(0xc);
        byte enterCount = pkt.readByte(0xe);
        byte enterBuf[] = new byte[0x14];
        pkt.readBytes(0x10, enterBuf, 0x14);
        String nickname = AppUtil.decodeName(enterBuf);
        int trackedSeat = findSeatByName(nickname);
        if(1 == enterSeat)
        {
            seats[trackedSeat].trusteeCount = enterCount;
            if(enterResult != 0)
            {
                seats[trackedSeat].state = 16;

                int trustedCount = countTrusted();
                // If all three seats are now in state 16 or 17, the menu is enabled and the method
                // returns after the dialog.
                if(trustedCount == 3)
                {
                    gameView.setMenuEnabled(true);

                    DialogCanvas dialog = new DialogCanvas();
                    dialog.showWithReturn("\u63D0\u793A", "\u6240\u6709\u7684\u73A9\u5BB6\u90FD\u5DF2\u7ECF\u6258\u7BA1\uFF0C\u6E38\u620F\u7ED3\u675F\u3002", gameView.host);
                    return true;
                }

                // For the local player outside replay, actionButtons[3] is disabled, [4] enabled,
                // made focusable and pressed, and every bid or play button cleared.
                if(trackedSeat == 1 && !replay)
                {
                    DialogCanvas dialog = new DialogCanvas();
                    dialog.showWithReturn("\u63D0\u793A", "\u6E38\u620F\u6258\u7BA1\u4E2D\u2026\u2026\u4F60\u5DF2\u7ECF\u6258\u7BA1" + seats[trackedSeat].trusteeCount + "\u6B21\uFF0C\u6258\u7BA1\u8D85\u8FC73\u6B21\u5C06\u4E0D\u80FD\u89E3\u9664\u6258\u7BA1!", gameView);
                    ((Widget) gameView.actionButtons[3]).enabled = false;
                    ((Widget) gameView.actionButtons[4]).enabled = true;
                    ((Widget) gameView.actionButtons[4]).focusable = true;
                    gameView.actionPanel.press(4);
                    int actions[] = {
                        0, 0, 0, 0, 0, 0, 0, 0
                    };
                    gameView.setButtonStates(actions);
                    gameView.table.moveFocus(3);
                }
            } else
            {
                // Leaving trustee state restores actionButtons[3] and disables [4], the pair
                // resetRound also sets.
                seats[trackedSeat].state = 4;
                if(trackedSeat == 1 && !replay)
                {
                    DialogCanvas dialog = new DialogCanvas();
                    dialog.showWithReturn("\u63D0\u793A", "\u5DF2\u7ECF\u6210\u529F\u89E3\u9664\u6258\u7BA1\uFF0C\u4F60\u5DF2\u7ECF\u6258\u7BA1" + seats[trackedSeat].trusteeCount + "\u6B21\uFF0C\u6258\u7BA1\u8D85\u8FC73\u6B21\u5C06\u4E0D\u80FD\u89E3\u9664\u6258\u7BA1!", gameView);
                    ((Widget) gameView.actionButtons[3]).enabled = true;
                    ((Widget) gameView.actionButtons[4]).enabled = false;
                    ((Widget) gameView.actionButtons[3]).focusable = true;
                }
            }
        }
        ((Canvas) gameView).repaint();
        AppUtil.playSound(3);
        return true;
    }

    /**
     * The int at 12 names the seat receiving the four table cards, stored as selectedSeat; the int
     * at 16 is skipped and the card ids are ints at 20 to 35. The turn goes to hoverSeat, set by
     * handleGameStart or readRoundState.
     */
    private final boolean handleBiddingEnd(Packet pkt)
    {
        int i = 0;
        int offset = 12;
        int turner = pkt.readInt(offset);
        gameView.selectedSeat = toRelativeSeat(turner);
        offset += 4;
        gameView.activeSeat = gameView.hoverSeat;
        gameView.restartTurnClock();
        offset += 4;

        for(i = 0; i < 4; i++)
        {
            tableCards[i].setCardId(pkt.readInt(offset));
            offset += 4;
        }

        // That seat's handSize becomes 20, the 16 dealt plus 4.
        seats[gameView.selectedSeat].handSize = 20;
        if(gameView.selectedSeat == 1)
        {
            gameView.handView.count = 20;
            // The local hand fills slots 16 to 19; in replay, when handCards[15] has id 54, the
            // new slots get 54 too instead of the table ids, and they stay hidden.
            for(i = 0; i < 4; i++)
            {
                if(replay && handCards[15].cardId == 54)
                    handCards[16 + i].setCardId(54);
                else
                    handCards[16 + i].setCardId(tableCards[i].cardId);
                ((Widget) handCards[16 + i]).enabled = true;
                ((Widget) handCards[16 + i]).visible = !replay;
            }
            gameView.layoutHand(20);
        }
        ((Widget) gameView.actionButtons[1]).focusable = true;
        for(i = 0; i < 3; i++)
            if(seats[i].state != 16 && seats[i].state != 17)
                seats[i].state = 4;
        // On a local turn outside state 16, buttons 5 to 7 get 2 and the hint search is reset, as
        // in handleCardsPlayed.
        if(gameView.activeSeat == 1 && !replay)
        {
            if(seats[1].state != 16)
            {
                int actions[] = {
                    0, 0, 0, 0, 0, 2, 2, 2
                };
                gameView.setButtonStates(actions);
                gameView.table.moveFocus(1);
                suggestedCards = new int[1];
            }
        }
        // maxRank 0 gives roundState 1; any other value is copied, including -1 when no bid came
        // in since resetRound.
        roundState = maxRank != 0 ? maxRank : 1;
        ((Canvas) gameView).repaint();
        return true;
    }

    /**
     * Marks the seat at 8 with state 1; for the local seat the turn clock also stops.
     */
    private final boolean handleSeatReady(Packet pkt)
    {
        int seat = pkt.readInt(8);

        int relSeat = toRelativeSeat(seat);
        if(relSeat == 1)
            gameView.clockRunning = false;

        seats[relSeat].state = 1;

        ((Canvas) gameView).repaint();
        return true;
    }

    /**
     * Applies only to the local seat: the int at 12 becomes seatNo and the first count hand cards
     * are overwritten with bytes from 20. handView.count and the layout are left as they were;
     * seatNo 0 makes removeHandCard only shrink the count in replay.
     */
    private final boolean handleHandUpdate(Packet pkt)
    {
        int offset = 8;
        int seat = pkt.readInt(8);

        if(toRelativeSeat(seat) != 1)
            return true;

        offset += 4;
        int seatNo = pkt.readInt(12);
        seats[toRelativeSeat(seat)].seatNo = seatNo;
        offset += 4;
        int count = pkt.readInt(16);
        offset += 4;

        for(int i = 0; i < count; i++)
        {
            handCards[i].setCardId(pkt.readByte(offset));
            offset++;
        }
        ((Canvas) gameView).repaint();
        AppUtil.playSound(4);
        return true;
    }

    /**
     * States 16 and 17 are the two set by the trustee handlers; the result is 0 to 3.
     */
    public final int countTrusted()
    {
        int count = 0;
        for(int i = 0; i < 3; i++)
            if(seats[i].state == 17 || seats[i].state == 16)
                count++;
        return count;
    }

    /**
     * False while any of seats 0 to 2 is in state 0, the state resetRound gives every seat.
     */
    public final boolean allSeatsReady()
    {
        for(int i = 0; i < 3; i++)
            if(seats[i].state == 0)
                return false;
        return true;
    }

    // maps an absolute seat so that the local player is always seat 1
    public final int toRelativeSeat(int absSeat)
    {
        // With seats[1].uid 2: absolute 2 gives (4 + 0) % 3 = 1, absolute 0 gives 2 and absolute 1
        // gives 0. The added 4 keeps the sum non-negative for seat values 0 to 3.
        return (4 + absSeat - seats[1].uid) % 3;
    }

    /**
     * Matches the room seat's name, not seats[i].name as handleTrusteeChange does, and returns -1
     * when nothing matches; name must be non-null.
     */
    public final int findSeatByName(String name)
    {
        for(int i = 0; i < 3; i++)
            if(name.equals(seats[i].roomSeat.name))
                return i;
        return -1;
    }

    /**
     * Outgoing packets carry the type, then the byte count after the 8-byte header: here 4, for
     * the uid, in 12 bytes. Before sending, the callout shows, bidButtons[4] is disabled,
     * actionButtons[0] activated and the clock stopped; the send result is returned.
     */
    public final boolean sendReady()
    {
        int offset = 0;
        Packet pkt = new Packet(12);
        pkt.writeInt(offset, 131072);
        offset += 4;
        pkt.writeInt(offset, 4);
        offset += 4;
        pkt.writeInt(offset, (int)room.seats[1].uid);
        gameView.showCallout = true;
        ((Widget) gameView.bidButtons[4]).enabled = false;
        gameView.actionButtons[0].activate();
        gameView.clockRunning = false;
        return network.send(pkt, -1);
    }

    /**
     * 20 bytes: header, uid, the 0 or 1 flag and a zero int, so the length field is 12.
     */
    public final boolean sendSpectatorAllowed(boolean enabled)
    {
        int offset = 0;
        Packet pkt = new Packet(20);
        int cmd = 131079;
        pkt.writeInt(offset, cmd);
        offset += 4;
        int length = 12;
        pkt.writeInt(offset, length);
        offset += 4;
        int uid = (int)room.seats[1].uid;
        pkt.writeInt(offset, uid);
        offset += 4;
        int allowed = enabled ? 1 : 0;
        pkt.writeInt(offset, allowed);
        offset += 4;
        int reserved = 0;
        pkt.writeInt(offset, reserved);
        return network.send(pkt, -1);
    }

    /**
     * Buttons are cleared and focus moved before the 16-byte packet is built, so they stay cleared
     * whatever send returns.
     */
    public final boolean sendBid(int bid)
    {
        int offset = 0;

        int actions[] = {
            0, 0, 0, 0, 0, 0, 0, 0
        };
        gameView.setButtonStates(actions);
        gameView.table.moveFocus(3);
        
        Packet packet = new Packet(16);
        int packetType = 131074;
        packet.writeInt(offset, packetType);
        offset += 4;
        int packetSize = 8;
        packet.writeInt(offset, packetSize);
        offset += 4;
        int uid = (int)room.seats[1].uid;
        packet.writeInt(offset, uid);
        offset += 4;
        packet.writeInt(offset, bid);
        gameView.clockRunning = false;
        return network.send(packet, -1);
    }

    /**
     * cardIds has room for 33 ids. With three raised cards the packet is 16 + 12 = 28 bytes with
     * length field 20; a pass sends count 0 in 16 bytes.
     */
    public final boolean sendPlayCards(boolean pass)
    {
        int count = 0;
        int cardIds[] = new int[0x21];
        int i = 0;

        // Scans seats[1].handSize entries. On a pass, raised cards are lowered but no id is
        // collected.
        for(i = 0; i < seats[1].handSize; i++)
        {
            if(handCards[i].raised)
            {
                if(!pass)
                    cardIds[count++] = handCards[i].cardId;

                handCards[i].flip(false);
            }
        }

        int packetLength = 16 + 4 * count;
        int offset = 0;

        Packet packet = new Packet(packetLength);
        int packetType = 0x00020005;
        packet.writeInt(offset, packetType);
        offset += 4;
        int length = 8 + 4 * count;
        packet.writeInt(offset, length);
        offset += 4;
        int uid = (int)room.seats[1].uid;
        packet.writeInt(offset, uid);
        offset += 4;
        packet.writeInt(offset, count);
        offset += 4;

        for(i = 0; i < count; i++)
        {
            packet.writeInt(offset, cardIds[i]);
            offset += 4;
        }

        // Outside replay the buttons are cleared and the callout shown; the clock stops in both
        // cases.
        if(!replay)
        {
            int actions[] = {
                0, 0, 0, 0, 0, 0, 0, 0
            };
            gameView.setButtonStates(actions);
            gameView.table.moveFocus(3);
            gameView.showCallout = true;
        }
        gameView.clockRunning = false;
        return network.send(packet, -1);
    }

    /**
     * 32 bytes: header with length 24, mode at 8 and the encoded local name from 12, leaving 20
     * bytes for it; onTimeout passes mode 2.
     */
    public final boolean sendTrusteeRequest(int mode)
    {
        int offset = 0;
        Packet packet = new Packet(32);

        int type = 0x21b;
        packet.writeInt(offset, type);
        offset += 4;

        int size = 0x18;
        packet.writeInt(offset, size);
        offset += 4;

        packet.writeInt(offset, mode);
        offset += 4;

        byte buf[] = AppUtil.encodeName(seats[1].name);
        packet.writeBytes(offset, buf, buf.length);

        return network.send(packet, -1);
    }

    /**
     * 28 bytes: header with length 20 and the encoded name at 8. It goes through sendRaw with the
     * first 28 bytes of the packet data, not send, and returns nothing.
     */
    public final void sendTrusteeExit()
    {
        Packet packet = new Packet(28);

        int offset = 0;

        int packetType = 0x21a;
        packet.writeInt(offset, packetType);
        offset += 4;

        int length = 20;
        packet.writeInt(offset, length);
        offset += 4;

        byte buf[] = AppUtil.encodeName(seats[1].name);
        packet.writeBytes(offset, buf, buf.length);

        network.sendRaw(packet.data, 0, 28);
    }

    // removes a played card from the local hand by moving the last card into its slot
    private final int removeHandCard(int cardId)
    {
        int i = 0;
        // In replay with seatNo 0 the count shrinks by one without looking for the id.
        if(replay && seats[1].seatNo == 0)
        {
            gameView.handView.count--;
            return 0;
        }

        for(i = 0; i < gameView.handView.count; i++)
            if(handCards[i].cardId == cardId)
            {
                handCards[i].flip(false);
                break;
            }

        // -1 means the id was not among the live cards and the hand is unchanged.
        if(i == gameView.handView.count)
            return -1;

        // Example: count 5 and the id at slot 1, so slot 1 takes slot 4's id and the count becomes
        // 4; hand order is not kept.
        handCards[i].setCardId(handCards[gameView.handView.count - 1].cardId);
        gameView.handView.count--;
        return 0;
    }

    /**
     * Counts the first count cards into rankCounts, then sorts them with quickSortCards under the
     * current sortMode, so mode 0 compares against these fresh counts.
     */
    public final void sortCardsByRank(Card cards[], int count)
    {
        for(int i = 0; i < 13; i++)
            rankCounts[i] = 0;

        for(int i = 0; i < count; i++)
            rankCounts[cards[i].cardId % 0xd]++;

        if(count > 1)
            quickSortCards(cards, 0, count - 1);
    }

    /**
     * Hoare-style quicksort of cards[left..right] with the middle id as pivot; it swaps ids
     * through setCardId, so the Card objects stay where they are. i moves up past cards that sort
     * before the pivot and j moves down past those after it. A swap that leaves i <= j breaks the
     * labeled block to partition again; once the pointers cross, both sides are sorted
     * recursively.
     */
    public final void quickSortCards(Card cards[], int left, int right)
    {
        int start = left;
        int end = right;
        int i = left;
        int j = right;
        // For left 0 and right 4 the pivot is the id at index 2.
        int pivot = cards[(right + left) / 2].cardId;
        do
        {
label0:
            {
                for(; compareCards(cards[i].cardId, pivot) < 0 && i < cards.length - 1; i++);
                for(; compareCards(cards[j].cardId, pivot) > 0 && j > 0; j--);
                if(i <= j)
                {
                    int tmp = cards[i].cardId;
                    cards[i].setCardId(cards[j].cardId);
                    cards[j].setCardId(tmp);
                    i++;
                    j--;
                    if(i <= j)
                        break label0;
                }
                if(i > j)
                {
                    if(start < j)
                        quickSortCards(cards, start, j);
                    if(end > i)
                        quickSortCards(cards, i, end);
                    return;
                }
            }
        } while(true);
    }

    /**
     * The same scheme on plain ints in ascending order, used on rank arrays by the hand-type
     * checks and beats.
     */
    public final void quickSortInts(int array[], int left, int right)
    {
        int start = left;
        int end = right;
        int i = left;
        int j = right;
        int pivot = array[(right + left) / 2];
        do
        {
label0:
            {
                for(; array[i] < pivot && i < array.length - 1; i++);
                for(; array[j] > pivot && j > 0; j--);
                if(i <= j)
                {
                    int tmp = array[i];
                    array[i] = array[j];
                    array[j] = tmp;
                    i++;
                    j--;
                    if(i <= j)
                        break label0;
                }
                if(i > j)
                {
                    if(start < j)
                        quickSortInts(array, start, j);
                    if(end > i)
                        quickSortInts(array, i, end);
                    return;
                }
            }
        } while(true);
    }

    /**
     * The same scheme ordered by compareRank, so ascending rank with the raw id as tie-break;
     * findSequence sorts both card lists with it.
     */
    public final void quickSortByRank(int array[], int left, int right)
    {
        int start = left;
        int end = right;
        int i = left;
        int j = right;
        int pivot = array[(right + left) / 2];
        do
        {
label0:
            {
                for(; compareRank(array[i], pivot) < 0 && i < array.length - 1; i++);
                for(; compareRank(array[j], pivot) > 0 && j > 0; j--);
                if(i <= j)
                {
                    int tmp = array[i];
                    array[i] = array[j];
                    array[j] = tmp;
                    i++;
                    j--;
                    if(i <= j)
                        break label0;
                }
                if(i > j)
                {
                    if(start < j)
                        quickSortByRank(array, start, j);
                    if(end > i)
                        quickSortByRank(array, i, end);
                    return;
                }
            }
        } while(true);
    }

    /**
     * Rank id % 13 decides first; equal ranks fall back to the id difference, so 14 against 1
     * (both rank 1) gives 13.
     */
    public final int compareRank(int card1, int card2)
    {
        if(card1 % 13 > card2 % 13)
            return 1;
        if(card1 % 13 < card2 % 13)
            return -1;
        else
            return card1 - card2;
    }

    /**
     * Negative means card1 sorts first. Mode 1 puts higher rank first, then higher id / 13. Mode 0
     * first puts ranks with more copies in rankCounts ahead, then uses the mode 1 order, so a pair
     * of rank 3 goes before a single rank 10.
     */
    public final int compareCards(int card1, int card2)
    {
        switch(sortMode)
        {
        case 0:
            if(rankCounts[card2 % 0xd] != rankCounts[card1 % 0xd])
                return rankCounts[card2 % 0xd] - rankCounts[card1 % 0xd];
            if(card2 % 13 != card1 % 13)
                return card2 % 0xd - card1 % 0xd;
            else
                return card2 / 0xd - card1 / 0xd;

        case 1:
            if(card2 % 0xd != card1 % 0xd)
                return card2 % 0xd - card1 % 0xd;
            else
                return card2 / 0xd - card1 / 0xd;
        }
        return 9;
    }

    /**
     * Returns 1 to 4 for one to four cards of one rank, 5 for a straight, and 2, 3 or 4 again for
     * runs of pairs, triples or quads, so a run shares its group's code; 0 means none of these.
     * cards must be non-empty because allSameRank reads cards[0].
     */
    public final int getHandType(int cards[])
    {
        if(allSameRank(cards))
            if(cards.length == 1)
                return 1;
            else
            if(cards.length == 2)
                return 2;
            else
            if(cards.length == 3)
                return 3;
            else
            if(cards.length == 4)
                return 4;
        // Five or more cards of one rank reach here and end as 0, because each run check needs
        // consecutive distinct ranks.
        if(isStraight(cards))
            return 5;
        if(isPairStraight(cards))
            return 2;
        if(isTripleStraight(cards))
            return 3;
        return !isQuadStraight(cards) ? 0 : 4;
    }

    public final boolean allSameRank(int cards[])
    {
        int rank = cards[0] % 0xd;
        for(int i = 1; i < cards.length; i++)
            if(cards[i] % 0xd != rank)
                return false;

        return true;
    }

    /**
     * Needs at least three cards, no rank above 9 and, after sorting, each rank exactly one above
     * the one before: ranks 4, 6, 5 pass, 4, 4, 5 fail.
     */
    public final boolean isStraight(int cards[])
    {
        if(cards.length < 3)
            return false;
        int ranks[] = new int[cards.length];
        for(int i = 0; i < cards.length; i++)
        {
            ranks[i] = cards[i] % 0xd;
            if(ranks[i] > 9)
                return false;
        }

        quickSortInts(ranks, 0, ranks.length - 1);
        int expected = ranks[0];
        for(int i = 1; i < ranks.length; i++)
        {
            if(ranks[i] != expected + 1)
                return false;
            expected++;
        }

        return true;
    }

    /**
     * ranks[i - i % 2] is the first rank of i's pair, so each odd index must equal the even one
     * before it. Ranks 2, 2, 3, 3, 4, 4 give pair ranks 2, 3, 4, which isStraight accepts; at
     * least six cards are needed.
     */
    public final boolean isPairStraight(int cards[])
    {
        if(cards.length < 6 || cards.length % 2 == 1)
        {
            return false;
        } else
        {
            int ranks[] = new int[cards.length];
            for(int i = 0; i < cards.length; i++)
                ranks[i] = cards[i] % 0xd;

            quickSortInts(ranks, 0, cards.length - 1);
            for(int i = 0; i < ranks.length; i++)
                if(ranks[i] != ranks[i - i % 2])
                    return false;
            int pairs[] = new int[cards.length / 2];
            for(int i = 0; i < pairs.length; i++)
                pairs[i] = ranks[2 * i];

            return isStraight(pairs);
        }
    }

    /**
     * The same check in groups of three, needing at least nine cards.
     */
    public final boolean isTripleStraight(int cards[])
    {
        if(cards.length < 9 || cards.length % 3 != 0)
        {
            return false;
        } else
        {
            int ranks[] = new int[cards.length];
            for(int i = 0; i < cards.length; i++)
                ranks[i] = cards[i] % 0xd;

            quickSortInts(ranks, 0, cards.length - 1);
            for(int i = 0; i < ranks.length; i++)
                if(ranks[i] != ranks[i - i % 3])
                    return false;
            int triples[] = new int[cards.length / 3];
            for(int i = 0; i < triples.length; i++)
                triples[i] = ranks[3 * i];

            return isStraight(triples);
        }
    }

    /**
     * The same check in groups of four, needing at least twelve cards.
     */
    public final boolean isQuadStraight(int cards[])
    {
        if(cards.length < 12 || cards.length % 4 != 0)
        {
            return false;
        } else
        {
            int ranks[] = new int[cards.length];
            for(int i = 0; i < cards.length; i++)
                ranks[i] = cards[i] % 0xd;

            quickSortInts(ranks, 0, cards.length - 1);
            for(int i = 0; i < ranks.length; i++)
                if(ranks[i] != ranks[i - i % 4])
                    return false;
            int quads[] = new int[cards.length / 4];
            for(int i = 0; i < quads.length; i++)
                quads[i] = ranks[4 * i];

            return isStraight(quads);
        }
    }

    /**
     * Checks seat 0, then 2, then 1, and returns a new id array for the first seat with a nonzero
     * count, or null when no seat has cards down.
     */
    public final int[] getLastPlayed()
    {
        if(seats[0].count != 0)
            return extractCardIds(playedCards[0], seats[0].count);
        for(int i = 2; i > 0; i--)
            if(seats[i].count != 0)
                return extractCardIds(playedCards[i], seats[i].count);

        return null;
    }

    public final int[] extractCardIds(Card cards[], int count)
    {
        int ids[] = new int[count];
        for (int i = 0; i < count; i++) {
            ids[i] = cards[i].cardId;
        }
        return ids;
    }

    /**
     * Requires equal length and the same getHandType code, then compares only the highest rank on
     * each side, so equal top ranks do not beat: ranks 5, 6, 7 beat 4, 5, 6 because 7 > 6.
     */
    public final boolean beats(int myCards[], int lastCards[])
    {
        if(myCards.length != lastCards.length)
            return false;

        if(getHandType(myCards) != getHandType(lastCards))
            return false;

        int myRanks[] = new int[myCards.length];
        int lastRanks[] = new int[lastCards.length];
        for(int i = 0; i < myCards.length; i++)
        {
            myRanks[i] = myCards[i] % 0xd;
            lastRanks[i] = lastCards[i] % 0xd;
        }

        quickSortInts(myRanks, 0, myRanks.length - 1);
        quickSortInts(lastRanks, 0, lastRanks.length - 1);
        if(myRanks[myRanks.length - 1] > lastRanks[lastRanks.length - 1])
            return true;
        else
            return false;
    }

    public final void updateSuggestion()
    {
        // handIds is a new array, so the sorting inside findSequence does not reorder handCards.
        int[] handIds = extractCardIds(handCards, gameView.handView.count);

        int[] cardIds;
        // A first element of 0 marks a fresh search, as left by handleCardsPlayed's new int[1].
        // handleBiddingEnd leaves one too, for the lead that follows the bidding.
        // suggestedCards must be non-null and non-empty here.
        if(suggestedCards[0] == 0) {
            if((cardIds = getLastPlayed()) == null)
                return;

            suggestedCards = findSuggestion(handIds, cardIds);

            // On a pass, sendPlayCards lowers raised cards but sends a play with a count
            // of 0.
            if(suggestedCards == null) {
                // cannot suggest
                sendPlayCards(true);
                return;
            }
        } else {
            // The previous suggestion becomes the bar, so repeated calls step to higher groups;
            // when nothing higher exists the search restarts from the last play.
            suggestedCards = findSuggestion(handIds, suggestedCards);
            if(suggestedCards == null)
                suggestedCards = findSuggestion(handIds, getLastPlayed());
        }

        // Each live card is lowered, then raised again if its id is in the suggestion, so only
        // suggested cards end up raised.
        for(int i = 0; i < gameView.handView.count; i++)
        {
            if(handCards[i].raised)
                handCards[i].flip(false);

            for(int k = 0; k < suggestedCards.length; k++)
                if(handCards[i].cardId == suggestedCards[k])
                    handCards[i].flip(true);

        }

    }

    /**
     * Straights (type 5) are searched in groups of one, the other types in groups of their own
     * size; type 0 returns null.
     */
    public final int[] findSuggestion(int myCards[], int lastCards[])
    {
        switch(getHandType(lastCards))
        {
        case 1:
            return findSequence(myCards, lastCards, 1);

        case 2:
            return findSequence(myCards, lastCards, 2);

        case 3:
            return findSequence(myCards, lastCards, 3);

        case 4:
            return findSequence(myCards, lastCards, 4);

        case 5:
            return findSequence(myCards, lastCards, 1);
        }

        return null;
    }

    // looks for consecutive groups of groupSize equal ranks that beat lastCards
    public final int[] findSequence(int myCards[], int lastCards[], int groupSize)
    {
        // newCards has the length of lastCards, and the search returns as soon as it is full.
        int found = 0;
        int newCards[] = new int[lastCards.length];
        int lastCard;
        if(lastCards.length == 1)
        {
            lastCard = lastCards[0];
        } else
        {
            // lastCards is sorted in place by rank, so lastCard is its lowest-ranked card and only
            // hand cards ranked above it are used.
            quickSortByRank(lastCards, 0, lastCards.length - 1);
            lastCard = lastCards[0];
        }
        quickSortByRank(myCards, 0, myCards.length - 1);
        for(int i = 0; i < myCards.length; i++)
        {
            // Example with groupSize 2, last ranks 4, 4 and hand ranks 3, 5, 6, 6: 3 is skipped, 5
            // starts a group, the first 6 replaces it as a new start, and the second 6 completes
            // 6, 6, which is returned.
            if(myCards[i] % 0xd > lastCard % 0xd)
                if(found == 0)
                {
                    newCards[0] = myCards[i];
                    found++;
                } else
                if(found % groupSize != 0)
                {
                    // Inside a group an equal rank extends it, and a higher rank drops the partial
                    // group and starts again from this card.
                    if(myCards[i] % 0xd == newCards[found - 1] % 0xd)
                    {
                        newCards[found] = myCards[i];
                        found++;
                    } else
                    if(myCards[i] % 0xd > newCards[found - 1] % 0xd)
                    {
                        newCards[0] = myCards[i];
                        found = 1;
                    }
                } else
                if(found % groupSize == 0)
                    if(myCards[i] % 0xd > 9)
                        return null;
                    else
                    if(myCards[i] % 0xd == newCards[found - 1] % 0xd + 1)
                    {
                        // After a full group the next rank must be exactly one above it and no
                        // higher than 9; a larger gap starts over, and a rank above 9 at this
                        // point ends the search with null.
                        newCards[found] = myCards[i];
                        found++;
                    } else
                    if(myCards[i] % 0xd > newCards[found - 1] % 0xd + 1)
                    {
                        newCards[0] = myCards[i];
                        found = 1;
                    }
            if(found == lastCards.length)
                return newCards;
        }

        return null;
    }

    /**
     * True when the last play is longer than the local hand, holds a card of rank 12, or holds
     * rank 9 and is a straight or pair straight; false when nothing is on the table.
     * handleCardsPlayed sets no play buttons when this is true.
     */
    private final boolean shouldKeepHand()
    {
        int lastCards[] = getLastPlayed();
        boolean twoPlayed = false;
        if(lastCards == null)
            return false;
        if(lastCards.length > seats[1].handSize)
            return true;
        for(int i = 0; i < lastCards.length; i++)
        {
            if(lastCards[i] % 0xd == 12)
                return true;
            if(lastCards[i] % 0xd == 9)
                twoPlayed = true;
        }

        if(twoPlayed)
            return isStraight(lastCards) || isPairStraight(lastCards);
        else
            return false;
    }

}
