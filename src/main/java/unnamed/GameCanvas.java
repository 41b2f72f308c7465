/*
 * Draws a three-seat card table on a fixed 208x254 area and turns key, pointer and soft-key input
 * into GameController requests. The first initScreen call cuts the image sheets into static arrays
 * and builds the bid, menu and action ButtonPanels and the hand view. It adds them to table, which
 * receives all input and calls back onAction with either a Button or a panel plus a key code.
 * paint reads seat, round and card state from the controller and from the card arrays that
 * initCardViews stores as GameController statics. tick turns elapsed milliseconds into one onTick
 * per full second, and onTick counts down the turn clock and the overlay timers.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Game screen for a three-seat card table on a fixed 208x254 canvas. It draws seats, hands and
 * overlays, sends button and soft-key input to the GameController, and runs a one-second turn clock.
 */
public final class GameCanvas extends Canvas implements Listener, ActionHandler, CommandListener {
    /**
     * Created on the first openChat call and reused after that.
     */
    public ChatView chatView;
    private MIDlet midlet;
    private Display display;
    /**
     * Receives currentGame when enterGame succeeds, and is shown again by leaveGame.
     */
    public Room host;
    /**
     * Root widget container holding the four widgets added in initScreen; keyPressed and
     * pointerReleased pass all input to it.
     */
    public GameTable table;
    /**
     * Created on the first enterGame call and cleared by leaveGame. paint, drawSeats and the key
     * handlers read its seats and roundState, so they need it set.
     */
    private GameController gameState;
    public ButtonPanel menuPanel;
    public ButtonPanel bidPanel;
    public ButtonPanel actionPanel;
    /**
     * Six menu, eight bid and five action buttons. onAction identifies a click by comparing the
     * source with these elements by reference.
     */
    public Button[] menuButtons;
    public Button[] bidButtons;
    public Button[] actionButtons;
    /**
     * Its cards array is shared as GameController.handCards, so both classes work on the same 20
     * Card objects.
     */
    public CardPile handView;
    public boolean showCallout;
    /**
     * Seconds left for the last-trick overlay. -1 means idle, 0 means dismissed, and a positive
     * value draws it in place of the hand. Example: onAction sets 3, onTick lowers it to 2, 1, 0
     * with a repaint each time, so it shows for three ticks and stops at -1 on the fourth.
     */
    public int lastTrickTimer;
    /**
     * Seconds left for the score overlay, with the same -1/0/positive rules as lastTrickTimer.
     */
    public int scoreTimer;
    /**
     * Seconds left for the hint box drawn by drawMessage. onActionPanelKey starts it at 2.
     */
    public int messageTimer;
    /**
     * While true, onChatState does not raise newMessage for incoming chat.
     */
    public boolean chatOpen;
    /**
     * Incremented each tick while newMessage is set; drawNewMessageIcon draws only on odd values,
     * so the icon toggles once a second.
     */
    public int blinkCounter;
    public boolean newMessage;
    /**
     * Seat whose turn the clock is timing. Seat 1 sits bottom centre and its state drives the
     * local hand controls; the other seats sit on the side edges.
     */
    public int activeSeat;
    /**
     * -1 means no seat. drawSeats puts highlightIcon on this seat while its state is below 4.
     */
    public int hoverSeat;
    /**
     * -1 means no seat. drawSeats puts closeIcon on this seat while roundState is non-zero.
     */
    public int selectedSeat;
    /**
     * Static guard, so the sheet loading and widget building in initScreen run until one attempt
     * succeeds and are then skipped.
     */
    private static boolean imagesLoaded;
    private static Image[] seatImages;
    private Rect[] seatRects;
    private Rect[] seatLabelRects;
    private static Image[][] bidCountIcons;
    private static Image[][] bidIcons;
    private static Image[][] actionIcons;
    private static Image[] markerIcons;
    private static Image[] passIcons;
    private static Image[] menuIcons;
    private static Image calloutImage;
    private static Image roundBadge;
    private static Image newMessageIcon;
    private static Image closeIcon;
    private static Image highlightIcon;
    private static Image backgroundImage;
    /**
     * Text of the hint box; null or empty makes drawMessage return without drawing.
     */
    private String hintText;
    /**
     * Decoded sheets from /gameres.png; loadImages picks each sheet by its position in this array.
     */
    public static Image[] images;
    private Form settingsForm;
    private ChoiceGroup settingsChoices;
    private Command okCommand, cancelCommand;
    /**
     * tick does nothing while this is false; restartTurnClock sets it and leaveGame clears it.
     */
    public boolean clockRunning;
    /**
     * Seconds left in the current turn, reset to 50. Its parity also makes the active side seat
     * blink in drawSeats.
     */
    private int turnTimer;
    /**
     * 0 means no reference time yet, so the next tick takes its argument as the baseline instead
     * of counting time from 0.
     */
    private long lastTime;
    /**
     * Milliseconds under one second carried over from the previous tick, so partial seconds add up
     * instead of being lost.
     */
    private long pendingMillis;
    /**
     * Guards lastTime, pendingMillis, turnTimer and clockRunning between tick and restartTurnClock.
     */
    private Object timerLock;
    private String timerText;
    /**
     * Size of one card cell in a sheet of 14 columns and 4 rows; layoutHand, drawHand and the
     * panel layout all derive their spacing from it.
     */
    public static int cardWidth, cellHeight;
    /**
     * Both sizes come from the 6x2 bid-count sheet, which supplies the menu button icons.
     */
    private static int bidButtonWidth, menuButtonHeight;
    private static int bidCellWidth, bidCellHeight;
    private static int actionCellWidth, actionCellHeight;
    private static int passButtonWidth, passButtonHeight;
    private static int seatHeight, seatWidth;
    /**
     * Despite the name, these come from the 4-frame sheet at images[0] that feeds menuIcons.
     */
    private static int markerWidth, markerHeight;
    private static int badgeWidth, badgeHeight;
    /**
     * Rectangle last painted by drawMessage; repaintRegion(4) repaints just this area so the hint
     * box can be redrawn or cleared.
     */
    private int msgX = 0;
    private int msgY = 0;
    private int msgWidth = 0;
    private int msgHeight = 0;

    /**
     * Starts every overlay timer at -1 (idle) and both seat selections at -1 (none). Command types
     * 4 and 3 are the MIDP OK and CANCEL types. The controller is still null here, so enterGame
     * must run before the canvas is painted.
     */
    public GameCanvas(MIDlet m, Room host) {
        showCallout = false;
        lastTrickTimer = -1;
        scoreTimer = -1;
        messageTimer = -1;
        hoverSeat = -1;
        selectedSeat = -1;
        okCommand = new Command("\u786e\u5b9a", 4, 2);
        cancelCommand = new Command("\u53d6\u6d88", 3, 1);
        lastTime = 0L;
        pendingMillis = 0L;
        timerLock = new Object();
        midlet = m;
        display = Display.getDisplay(midlet);
        this.host = host;
    }

    /**
     * Returns false if the controller's startGame result is zero or negative or if the screen
     * can't be built. The network link is copied into the controller on every call because the
     * controller object is reused between games.
     */
    public final boolean enterGame(GameInfo roomInfo) {
        if (gameState == null)
            gameState = new GameController(this);
        gameState.network = AppUtil.midlet.connection;
        int result;
        // Holding the controller's monitor means any code synchronized on the same object waits
        // until the views exist and a repaint is queued.
        synchronized (gameState) {
            if ((result = gameState.startGame(roomInfo)) <= 0)
                return false;
            if (!initScreen())
                return false;
            repaint();
        }
        // host sees the controller only after a successful start.
        host.currentGame = gameState;
        return true;
    }

    /**
     * Each cell size is the sheet size divided by its known grid, for example a 280-px wide card
     * sheet gives cardWidth 20. The split helpers then cut the sheet into frames, and grid cells
     * are indexed [cell][state]. Any failure propagates as IOException to initScreen.
     */
    private final void loadImages() throws IOException {
        images = AppUtil.readImages(getClass().getResourceAsStream("/gameres.png"));
        Image cardSheet;
        cellHeight = (cardSheet = images[1]).getHeight() / 4;
        cardWidth = cardSheet.getWidth() / 14;
        backgroundImage = images[3];
        Image seatSheet;
        seatWidth = (seatSheet = images[9]).getWidth() / 5;
        seatHeight = seatSheet.getHeight();
        seatImages = AppUtil.splitStrip(seatSheet, seatWidth, seatHeight, 2, 0);
        Image bidCountSheet;
        bidButtonWidth = (bidCountSheet = images[5]).getWidth() / 6;
        menuButtonHeight = bidCountSheet.getHeight() / 2;
        bidCountIcons = AppUtil.splitGrid(bidCountSheet, bidButtonWidth, menuButtonHeight, 6, 2);
        Image bidSheet;
        bidCellWidth = (bidSheet = images[4]).getWidth() / 8;
        bidCellHeight = bidSheet.getHeight() / 3;
        bidIcons = AppUtil.splitGrid(bidSheet, bidCellWidth, bidCellHeight, 8, 3);
        Image actionSheet;
        actionCellWidth = (actionSheet = images[12]).getWidth() / 4;
        actionCellHeight = actionSheet.getHeight() / 3;
        actionIcons = AppUtil.splitGrid(actionSheet, actionCellWidth, actionCellHeight, 4, 3);
        Image passSheet;
        passButtonWidth = (passSheet = images[10]).getWidth();
        passButtonHeight = passSheet.getHeight();
        passIcons = AppUtil.splitStrip(passSheet, passSheet.getWidth() / 2, passSheet.getHeight(), 2, 0);
        Image markerSheet;
        markerSheet = images[11];
        markerIcons = AppUtil.splitStrip(markerSheet, markerSheet.getWidth() / 4, markerSheet.getHeight(), 4, 0);
        Image menuSheet;
        markerWidth = (menuSheet = images[0]).getWidth() / 4;
        markerHeight = menuSheet.getHeight();
        menuIcons = AppUtil.splitStrip(menuSheet, markerWidth, markerHeight, 4, 0);
        roundBadge = images[8];
        badgeWidth = roundBadge.getWidth();
        badgeHeight = roundBadge.getHeight();
        newMessageIcon = images[2];
        calloutImage = images[13];
        closeIcon = images[7];
        highlightIcon = images[6];
        // Asks for collection of the decoding garbage before the game starts.
        System.gc();
    }

    /**
     * Returns false if loading throws. imagesLoaded then stays false, so the next call retries the
     * whole build. Every successful call resets the round and hides the score overlay, including
     * calls after the first.
     */
    public final boolean initScreen() {
        int count = 0;
        if (!imagesLoaded) {
            try {
                loadImages();
            } catch (Exception ex) {
                return false;
            }
            // One scratch Rect is reused for every panel and button bound below. The later
            // setBounds calls give the bid and action buttons their final places.
            Rect l = new Rect(0, 0);
            table = new GameTable(this);
            initCardViews();
            // count is 0 throughout, so this panel spans the full 208-px width along the bottom
            // edge.
            l.set(count, 254 - menuButtonHeight, 208, menuButtonHeight);
            menuPanel = new ButtonPanel(l);
            menuPanel.enabled = false;
            menuPanel.setListener(this);
            menuButtons = new Button[6];
            // Six menu buttons sit side by side at the bottom, each bidButtonWidth wide, starting
            // hidden until setMenuEnabled(true).
            for (int i = 0; i < menuButtons.length; ++i) {
                l.x = i * bidButtonWidth;
                l.y = 254 - menuButtonHeight;
                l.width = bidButtonWidth;
                l.height = menuButtonHeight;
                (menuButtons[i] = new Button(l)).setImages(bidCountIcons[i][0], bidCountIcons[i][1], null, null);
                menuButtons[i].visible = false;
                menuPanel.addButton(menuButtons[i]);
            }
            // Places the bid row above the seat image and the two card rows of the hand area.
            int bidY = 254 - cellHeight * 2 - seatHeight - bidCellHeight;
            l.set((208 - (bidCellWidth << 2)) / 2, bidY, bidCellWidth << 2, bidCellHeight);
            bidPanel = new ButtonPanel(l);
            bidPanel.enabled = false;
            bidPanel.setListener(this);
            bidButtons = new Button[8];
            for (int i = 0; i < bidButtons.length; ++i) {
                (bidButtons[i] = new Button(l)).setImages(bidIcons[i][0], bidIcons[i][1], null, bidIcons[i][2]);
                bidButtons[i].visible = false;
                bidPanel.addButton(bidButtons[i]);
            }
            // Tall enough to cover both the pass button and the row of action cells at the bottom.
            l.set(count, 254 - menuButtonHeight - actionCellHeight, 208, menuButtonHeight + actionCellHeight);
            actionPanel = new ButtonPanel(l);
            actionPanel.enabled = false;
            actionPanel.setListener(this);
            actionButtons = new Button[5];
            (actionButtons[count] = new Button()).setImages(passIcons[1], passIcons[count], null, null);
            actionButtons[count].visible = true;
            actionPanel.addButton(actionButtons[count]);
            for (int i = 1; i < actionButtons.length; ++i) {
                (actionButtons[i] = new Button()).setImages(actionIcons[i - 1][count], actionIcons[i - 1][1], null, actionIcons[i - 1][2]);
                actionButtons[i].visible = true;
                actionPanel.addButton(actionButtons[i]);
            }
            // Same y as bidY, so all eight bid buttons share one row. setButtonStates decides
            // which of them are visible.
            int actionY = 254 - (cellHeight << 1) - seatHeight - bidCellHeight;
            l.set((208 - bidCellWidth) / 2, actionY, bidCellWidth, bidCellHeight);
            // Button 4 is centred alone. Buttons 0 to 3 form a centred row of four and buttons 5
            // to 7 a centred row of three. Example with bidCellWidth 40: the four start at x 24,
            // 64, 104, 144 and the three at 44, 84, 124.
            bidButtons[4].setBounds(l);
            int acc = (208 - (bidCellWidth << 2)) / 2;
            for (int i = 0; i <= 3; acc += bidCellWidth, i++) {
                l.set(acc, actionY, bidCellWidth, bidCellHeight);
                bidButtons[i].setBounds(l);
            }
            acc = (208 - bidCellWidth * 3) / 2;
            for (int i = 5; i <= 7; acc += bidCellWidth, i++) {
                l.set(acc, actionY, bidCellWidth, bidCellHeight);
                bidButtons[i].setBounds(l);
            }
            // Pass button in the bottom-left corner.
            int passY = 254 - passButtonHeight;
            actionButtons[0].setBounds(0, passY, passButtonWidth, passButtonHeight);
            int pickY = 254 - actionCellHeight;
            // Buttons 1 to 3 fill the bottom-right corner, so after the loop pickX is 208. Button
            // 4 therefore lands on the same spot as button 3 and starts hidden. onAction swaps the
            // two with press calls to toggle trustee mode.
            int pickX = 208 - actionCellWidth * 3;
            for (int i = 1; i <= 3; pickX += actionCellWidth, i++) {
                l.set(pickX, pickY, actionCellWidth, actionCellHeight);
                actionButtons[i].setBounds(l);
            }
            l.set(pickX - actionCellWidth, pickY, actionCellWidth, actionCellHeight);
            actionButtons[4].setBounds(l);
            actionButtons[4].visible = false;
            // Seat 0 is on the right edge and seat 2 on the left, both ending one text line above
            // mid-height (127). Seat 1 is centred on the bottom edge.
            seatRects = new Rect[3];
            seatRects[count] = new Rect(208 - seatWidth, 127 - seatHeight - GameText.lineHeight, seatImages[count].getWidth(), seatImages[count].getHeight());
            seatRects[1] = new Rect((208 - seatWidth) / 2, 254 - seatHeight, seatImages[count].getWidth(), seatImages[count].getHeight());
            seatRects[2] = new Rect(count, seatRects[count].y, seatImages[count].getWidth(), seatImages[count].getHeight());
            // Labels sit one line below the side seats and one line-height left of seat 1;
            // drawTimer and repaintRegion(3) use seat 1's label position.
            seatLabelRects = new Rect[3];
            seatLabelRects[count] = new Rect(seatRects[count].x, seatRects[count].y + seatHeight + GameText.lineHeight);
            seatLabelRects[1] = new Rect(seatRects[1].x - GameText.lineHeight, seatRects[1].y);
            seatLabelRects[2] = new Rect(seatRects[2].x, seatRects[2].y + seatHeight + GameText.lineHeight);
            // These four are the widgets table holds, in this order.
            table.add(bidPanel);
            table.add(handView);
            table.add(menuPanel);
            table.add(actionPanel);
            imagesLoaded = true;
        }
        gameState.resetRound();
        scoreTimer = -1;
        return true;
    }

    /**
     * Layers are drawn back to front, so later calls cover earlier ones. A non-zero roundState is
     * shown as a multiplier such as "2X" beside the corner icon. The last-trick overlay replaces
     * the played-card rows while its timer is positive.
     */
    public final void paint(Graphics g) {
        g.setFont(GameText.font);
        g.setColor(6734963);
        g.fillRect(0, 0, 208, 254);
        g.drawImage(backgroundImage, (208 - backgroundImage.getWidth()) / 2, (254 - backgroundImage.getHeight()) / 2, 20);
        if (gameState.roundState != 0) {
            g.setColor(255);
            g.drawString(String.valueOf(String.valueOf(gameState.roundState)).concat("X"), closeIcon.getWidth(), 2, 20);
        }
        drawPlayedCards(g);
        if (clockRunning)
            drawTimer(g);
        if (showCallout)
            drawCallout(g);
        drawSeats(g);
        if (newMessage)
            drawNewMessageIcon(g);
        if (table != null)
            table.paint(g);
        if (lastTrickTimer > 0)
            drawLastTrick(g);
        else
            drawHand(g);
        if (scoreTimer > 0)
            drawScores(g);
        if (messageTimer > 0)
            drawMessage(g);
    }

    /**
     * For each of the three seats it draws the seat frame, a state marker, the last-action icon, a
     * round badge, the corner icons and the hand-size label.
     */
    private final void drawSeats(Graphics g) {
        for (int i = 0; i < 3; i++) {
            // While a side seat has the turn, that seat is drawn only on even turnTimer values, so
            // it flashes once a second. When activeSeat is 1, every seat stays steady.
            if (activeSeat == 1 || turnTimer % 2 == 0 || i != activeSeat)
                g.drawImage(seatImages[gameState.seats[i].marker % 2], seatRects[i].x, seatRects[i].y, 20);
            // States 1, 16, 17 and 5 each select a marker frame at the seat's lower-left; other
            // states draw no marker.
            if (gameState.seats[i].state == 1)
                g.drawImage(markerIcons[0], seatRects[i].x - 1, (seatRects[i].y + seatHeight) - markerIcons[0].getHeight(), 20);
            else
                if (gameState.seats[i].state == 16)
                g.drawImage(markerIcons[2], seatRects[i].x - 1, (seatRects[i].y + seatHeight) - markerIcons[0].getHeight(), 20);
            else
                if (gameState.seats[i].state == 17)
                g.drawImage(markerIcons[3], seatRects[i].x - 1, (seatRects[i].y + seatHeight) - markerIcons[0].getHeight(), 20);
            else
                if (gameState.seats[i].state == 5)
                g.drawImage(markerIcons[1], seatRects[i].x - 2, (seatRects[i].y + seatHeight) - 6, 20);
            // Between rounds (roundState 0), seats in state 3 or higher show their last action.
            // Values outside 0..3 fall back to icon 0. Seat 1's icon goes centred above the two
            // card rows.
            if (gameState.seats[i].state >= 3 && gameState.roundState == 0) {
                int x = 0, y = 0;
                switch (i) {
                case 0:
                    x = seatRects[i].x - markerWidth;
                    y = seatRects[i].y;
                    break;

                case 1:
                    x = (208 - markerWidth) / 2;
                    y = seatRects[1].y - (cellHeight << 1) - GameText.lineHeight;
                    break;

                case 2:
                    x = seatRects[i].x + seatHeight;
                    y = seatRects[i].y;
                    break;
                }
                int type;
                if ((type = gameState.seats[i].lastAction) < 0 || type > 3)
                    type = 0;
                g.drawImage(menuIcons[type], x, y, 20);
            }
            // Seats marked in passedSeats show the round badge once their state reaches 4, using
            // the same placement pattern as the action icon.
            if (gameState.passedSeats[i] && gameState.seats[i].state >= 4) {
                int x = 0, y = 0;
                switch (i) {
                case 0:
                    x = seatRects[i].x - badgeWidth;
                    y = seatRects[i].y;
                    break;

                case 1:
                    x = (208 - badgeWidth) / 2;
                    y = seatRects[1].y - (cellHeight << 1) - badgeHeight;
                    break;

                case 2:
                    x = seatRects[i].x + seatHeight;
                    y = seatRects[i].y;
                    break;
                }
                g.drawImage(roundBadge, x, y, 20);
            }
            // One corner spot per seat, above a side seat or right of seat 1, shared by closeIcon
            // and highlightIcon.
            int x = 0;
            int y = 0;
            switch (i) {
            case 0:
                x = seatRects[i].x;
                y = seatRects[i].y - closeIcon.getHeight();
                break;

            case 1:
                x = seatRects[i].x + seatWidth;
                y = seatRects[i].y;
                break;

            case 2:
                x = seatRects[i].x;
                y = seatRects[i].y - closeIcon.getHeight();
                break;
            }
            if (selectedSeat == i && gameState.roundState != 0)
                g.drawImage(closeIcon, x, y, 20);
            if (hoverSeat == i && gameState.seats[i].state < 4)
                g.drawImage(highlightIcon, x, y, 20);
            // Hand size as "[n]" in pure green. Seat 0 uses anchor 24 (TOP|RIGHT) at x 208 so the
            // text ends at the right edge; the others use 20 (TOP|LEFT).
            if (gameState.seats[i].state >= 2) {
                x = 0;
                y = 0;
                int anchor = 20;
                switch (i) {
                case 0:
                    x = 208;
                    y = seatRects[0].y + seatHeight;
                    anchor = 24;
                    break;

                case 1:
                    x = seatRects[1].x - 25;
                    y = -254;
                    break;

                case 2:
                    x = seatRects[2].x;
                    y = seatRects[2].y + seatHeight;
                    break;
                }
                g.setColor(65280);
                g.drawString(String.valueOf(String.valueOf((new StringBuffer()).append("[").append(gameState.seats[i].handSize).append("]"))), x, y, anchor);
            }
        }

    }

    /**
     * Sizes the box from the small system font with padding, for example a 60-px text gives w 65
     * and x 133. It sits 10 px from the right edge, above the action row, and records its
     * rectangle for repaintRegion(4).
     */
    private final void drawMessage(Graphics g) {
        if (hintText == null || hintText == "")
            return;
        Font font = Font.getFont(0, 0, 8);
        int w = font.stringWidth(hintText) + 5;
        int h = font.getHeight() + 4;
        int x = 208 - w - 10;
        int y = 254 - h - actionCellHeight;
        msgX = x;
        msgY = y;
        msgWidth = w;
        msgHeight = h;
        g.setFont(font);
        g.setColor(0);
        g.fillRoundRect(x, y, w, h, 5, 20);
        g.setColor(27114);
        g.fillRoundRect(x + 1, y + 1, w - 2, h - 2, 5, 20);
        g.setColor(0xffffff);
        g.drawString(hintText, x + 3, y + 1, 20);
    }

    /**
     * Table cards appear once seat 1 reaches state 4; null entries among the four slots are
     * skipped.
     */
    private final void drawPlayedCards(Graphics g) {
        if (gameState.seats[1].state < 4)
            return;
        for (int i = 0; i < 4; i++)
            if (GameController.tableCards[i] != null)
                GameController.tableCards[i].paint(g);

    }

    /**
     * Each seat's played cards overlap at three quarters of a card width, for example 15 px when
     * cardWidth is 20. The area above the hand is split into quarters, giving seat 2 row 1, seat 0
     * row 2 and seat 1 row 3. Seat 0's run starts far enough left to end accum pixels short of its
     * seat.
     */
    private final void drawHand(Graphics g) {
        int x = 0;
        int y = 0;
        int accum = cardWidth * 3 / 4;
        for (int i = 0; i < 3; i++) {
            switch (i) {
            case 0:
                x = seatRects[i].x - cardWidth - gameState.seats[i].count * accum;
                y = ((254 - seatHeight) - (cellHeight << 1)) / 4 * 2;
                break;

            case 1:
                x = (208 - gameState.seats[i].count * (accum + 1)) / 2;
                y = ((254 - seatHeight) - (cellHeight << 1)) / 4 * 3;
                break;

            case 2:
                x = seatRects[2].x + seatWidth;
                y = ((254 - seatHeight) - (cellHeight << 1)) / 4 * 1;
                break;
            }
            for (int j = 0; j < gameState.seats[i].count; j++) {
                GameController.playedCards[i][j].setPosition(x, y);
                GameController.playedCards[i][j].paint(g);
                x += accum;
            }

        }

    }

    /**
     * Blanking hintText stops the hint box, which paint draws afterwards, from covering the
     * overlay. The panel spans the gap between the side seats and holds three rows: seat 2, then
     * seat 0, then seat 1, each drawing shownCount cards from slotCards.
     */
    private final void drawLastTrick(Graphics g) {
        int x = 0;
        int y = 0;
        int cx = 0;
        int cy = 0;
        int accum = cardWidth * 3 / 4;
        hintText = "";
        int px = seatRects[2].x + seatWidth / 2;
        int py = cellHeight;
        int pw = 208 - 2 * px;
        int ph = 3 * cellHeight + GameText.lineHeight + 8;
        drawPanel(px, py, pw, ph, 4, "\u4E0A\u8F6E\u51FA\u724C\uFF1A", g);
        for (int i = 0; i < 3; i++) {
            switch (i) {
            case 0:
                x = (seatRects[i].x - gameState.seats[i].shownCount * (accum + 1)) - 20;
                y = py + 4 + GameText.lineHeight + cellHeight;
                break;

            case 1:
                x = (208 - gameState.seats[i].shownCount * (accum + 1)) / 2;
                y = py + 4 + GameText.lineHeight + (cellHeight << 1);
                break;

            case 2:
                x = seatRects[i].x + seatWidth + 20;
                y = py + 4 + GameText.lineHeight;
                break;
            }
            for (int j = 0; j < gameState.seats[i].shownCount; j++) {
                GameController.slotCards[i][j].setPosition(x, y);
                GameController.slotCards[i][j].paint(g);
                x += accum;
            }

        }

    }

    /**
     * A centred panel five lines tall with a heading row, a row from scoreDeltas and a row from
     * extraPoints, in three fixed columns at x 62, 109 and 156 for seats 0, 1 and 2. Clearing
     * hintText keeps the hint box off it.
     */
    private final void drawScores(Graphics g) {
        int x = 0;
        int y = (254 - GameText.lineHeight * 5) / 2;
        int w = 0;
        int h = GameText.lineHeight * 5;
        hintText = "";
        drawPanel(10, y, 208 - 20, h, 4, "\u8BA1\u5206", g);
        g.setColor(255);
        g.drawString("\u672C\u8F6E", 15, y + GameText.lineHeight + 5 + 5, 20);
        g.drawString("\u7D2F\u8BA1", 15, y + 2 * (GameText.lineHeight + 5) + 5, 20);
        int i = 0;
        int columns[] = new int[3];
        columns[0] = 62;
        columns[1] = 109;
        columns[2] = 156;
        g.drawString("\u4E0A\u5BB6", columns[0], y + 5, 20);
        g.drawString("\u672C\u5BB6", columns[1], y + 5, 20);
        g.drawString("\u4E0B\u5BB6", columns[2], y + 5, 20);
        g.setColor(0xff0000);
        g.drawLine(15, y + GameText.lineHeight + 7, 188, y + GameText.lineHeight + 7);
        // The vertical divider sits just right of the row labels, at the width of two glyphs past
        // x 15.
        g.drawLine(15 + GameText.font.stringWidth("\u53E3\u53E3"), y + 5, 15 + GameText.font.stringWidth("\u53E3\u53E3"), (y + h) - 5);
        g.setColor(0xff0000);
        i = 0;
        for (i = 0; i < 3; i++) {
            g.drawString(String.valueOf(gameState.scoreDeltas[i]).concat(""), columns[i], y + GameText.lineHeight + 5 + 5, 20);
            g.drawString(String.valueOf(gameState.extraPoints[i]).concat(""), columns[i], y + 2 * (GameText.lineHeight + 5) + 5, 20);
        }

    }

    /**
     * Draws an outer border and fill, then an inner border and fill inset by r on every side, then
     * the title at the panel's top-left plus 5 px.
     */
    private final void drawPanel(int x, int y, int w, int h, int r, String text, Graphics g) {
        g.setColor(7169368);
        g.drawRoundRect(x, y, w, h, 10, 10);
        g.setColor(6724095);
        g.fillRoundRect(x + 1, y + 1, w - 1, h - 1, 10, 10);
        g.setColor(5392960);
        g.drawRoundRect(x + r, y + r, w - 2 * r, h - 2 * r, 10, 10);
        g.setColor(16314843);
        g.fillRoundRect((x + 1) + r, (y + 1) + r, w - (2 * r + 1), h - (2 * r + 1), 10, 10);
        g.setColor(255);
        g.drawString(text, x + 5, y + 5, 20);
    }

    /**
     * Centres the callout just above the two card rows and the seat area.
     */
    public final void drawCallout(Graphics g) {
        int x = (208 - calloutImage.getWidth()) / 2;
        int y = (254 - (cellHeight << 1) - seatHeight) - calloutImage.getHeight();
        g.drawImage(calloutImage, x, y, 20);
    }

    /**
     * Receives two kinds of callback: a Button that was activated, found by reference, or a panel
     * or card with a key code or index. Bid buttons 0 to 2 send bids 1 to 3, button 3 sends 0, and
     * buttons 4 to 7 send ready, play, pass-style play or a suggestion.
     */
    public final void onAction(Object source, int sourceIndex) {
        if (source instanceof Button) {
            if (source == bidButtons[0]) {
                gameState.sendBid(1);
                return;
            }
            if (source == bidButtons[1]) {
                gameState.sendBid(2);
                return;
            }
            if (source == bidButtons[2]) {
                gameState.sendBid(3);
                return;
            }
            if (source == bidButtons[3]) {
                gameState.sendBid(0);
                return;
            }
            if (source == bidButtons[4]) {
                gameState.sendReady();
                return;
            }
            if (source == bidButtons[5]) {
                gameState.sendPlayCards(true);
                return;
            }
            if (source == bidButtons[6]) {
                gameState.sendPlayCards(false);
                return;
            }
            if (source == bidButtons[7]) {
                gameState.updateSuggestion();
                return;
            }
            if (source == menuButtons[0]) {
                setMenuEnabled(false);
                table.moveFocus(1);
                return;
            }
            if (source == menuButtons[1]) {
                openChat();
                return;
            }
            if (source == menuButtons[2]) {
                showSettings();
                return;
            }
            if (source == menuButtons[3]) {
                showPlayerInfo();
                return;
            }
            if (source == menuButtons[4]) {
                showHelp();
                return;
            }
            if (source == menuButtons[5]) {
                confirmQuit();
                return;
            }
            if (source == actionButtons[0]) {
                setMenuEnabled(true);
                return;
            }
            // The overlays run for three ticks of onTick unless a key or tap dismisses them.
            if (source == actionButtons[1]) {
                lastTrickTimer = 3;
                repaint();
                return;
            }
            if (source == actionButtons[2]) {
                scoreTimer = 3;
                repaint();
                return;
            }
            // Requesting trustee presses button 4 so the cancel button shows instead, and clears
            // the check on the one just used.
            if (source == actionButtons[3]) {
                gameState.sendTrusteeRequest(1);
                actionPanel.press(4);
                actionButtons[3].checked = false;
                return;
            }
            // Cancelling is ignored once seat 1's trusteeCount reaches 4.
            if (source == actionButtons[4] && gameState.seats[1].trusteeCount < 4) {
                gameState.sendTrusteeRequest(0);
                actionPanel.press(3);
                actionButtons[4].checked = false;
                return;
            }
        } else {
            if (source == menuPanel) {
                onMenuPanelKey(sourceIndex);
                return;
            }
            if (source == actionPanel) {
                setMenuEnabled(false);
                onActionPanelKey(sourceIndex);
                return;
            }
            if (source == bidPanel) {
                onBidPanelKey(sourceIndex);
                return;
            }
            if (source instanceof Card)
                refreshPlayButton(sourceIndex);
        }
    }

    /**
     * Handles the key like the action panel, then closes the menu when it moves left or right out
     * of it.
     */
    private final void onMenuPanelKey(int keyCode) {
        onActionPanelKey(keyCode);
        if (Widget.KEY_LEFT == keyCode || Widget.KEY_RIGHT == keyCode)
            setMenuEnabled(false);
    }

    /**
     * deselected becomes true if any visible bid button is checked. Left or right then clears
     * raised cards and presses play (6) or bid 3 (2). Without a checked button, left jumps to the
     * pass button and right toggles a pair card in state 4. In replay, both keys just select the
     * pass button.
     */
    private final void onActionPanelKey(int keyCode) {
        boolean deselected = false;
        for (int i = 0; i < 8; i++)
            deselected = deselected || bidButtons[i].visible && bidButtons[i].checked;

        if (Widget.KEY_LEFT == keyCode) {
            if (gameState.replay) {
                if (actionButtons[0].visible) {
                    actionPanel.clearSelection();
                    actionPanel.select(actionButtons[0]);
                }
                return;
            }
            if (gameState.seats[1].state == 4)
                selectSingleCard();
            else
                if (deselected) {
                table.deselectAll();
                if (bidButtons[6].isActive())
                    bidPanel.press(6);
                else
                    if (bidButtons[2].isActive())
                    bidPanel.press(2);
            } else
                if (actionButtons[0].visible) {
                actionPanel.clearSelection();
                actionPanel.select(actionButtons[0]);
            }
        } else
            if (Widget.KEY_RIGHT == keyCode) {
            if (gameState.replay) {
                if (actionButtons[0].visible) {
                    actionPanel.clearSelection();
                    actionPanel.select(actionButtons[0]);
                }
                return;
            }
            if (deselected) {
                table.deselectAll();
                if (bidButtons[6].isActive())
                    bidPanel.press(6);
                else
                    if (bidButtons[2].isActive())
                    bidPanel.press(2);
            } else
                if (gameState.seats[1].state == 4)
                selectPairCard();
        }
        // The hint names the pressed action button and lasts two ticks; any other button hides the
        // box at once.
        messageTimer = 2;
        if (actionPanel.getPressed() == actionButtons[1])
            hintText = "\u67E5\u770B\u4E0A\u8F6E";
        else
            if (actionPanel.getPressed() == actionButtons[2])
            hintText = "\u67E5\u770B\u5F97\u5206";
        else
            if (actionPanel.getPressed() == actionButtons[3])
            hintText = "\u6258\u7BA1\u6E38\u620F";
        else
            if (actionPanel.getPressed() == actionButtons[4])
            hintText = "\u89E3\u9664\u6258\u7BA1";
        else {
            hintText = null;
            messageTimer = -1;
        }
    }

    /**
     * The left key always calls table.moveFocus(1), focusing the hand. The right key does so before state 4 and toggles
     * a card after it.
     */
    private final void onBidPanelKey(int keyCode) {
        if (Widget.KEY_LEFT == keyCode)
            table.moveFocus(1);
        else
            if (Widget.KEY_RIGHT == keyCode)
            if (gameState.seats[1].state < 4)
                table.moveFocus(1);
            else
                selectPairCard();
    }

    /**
     * Toggles the raised flag of one card. With 10 or more cards it picks (count - 10) / 2, so 16
     * cards gives card 3; below 10 it picks the middle, so 8 cards gives card 4.
     */
    public final void selectPairCard() {
        int count;
        if ((count = handView.count) >= 10)
            GameController.handCards[(count - 10) / 2].flip(!GameController.handCards[(count - 10) / 2].raised);
        else
            GameController.handCards[count / 2].flip(!GameController.handCards[count / 2].raised);
    }

    /**
     * Like selectPairCard but picks count - 5 for hands of 10 or more, so 16 cards gives card 11.
     */
    public final void selectSingleCard() {
        int count;
        if ((count = handView.count) >= 10)
            GameController.handCards[count - 5].flip(!GameController.handCards[count - 5].raised);
        else
            GameController.handCards[count / 2].flip(!GameController.handCards[count / 2].raised);
    }

    /**
     * With no raised cards the play button is unchecked. Otherwise it is checked when canPlay
     * accepts the selection, and the canvas repaints when that flag changes.
     */
    private final void refreshPlayButton(int index) {
        int selected[];
        if ((selected = getSelectedIndices()).length == 0) {
            bidButtons[6].checked = false;
            repaint();
            return;
        }
        boolean matches = canPlay(selected);
        if (bidButtons[6].checked != matches) {
            bidButtons[6].checked = matches;
            repaint();
        }
    }

    /**
     * A hand type of 0 counts as not playable. A null last play means this seat leads, so any
     * valid combination is accepted; otherwise it must beat the last cards.
     */
    public final boolean canPlay(int selected[]) {
        if (gameState.getHandType(selected) == 0)
            return false;
        int lastCards[];
        if ((lastCards = gameState.getLastPlayed()) == null)
            return true;
        return gameState.beats(selected, lastCards) ? true : false;
    }

    /**
     * Returns card ids, not positions, of raised cards in hand order, trimmed to the number found.
     * Example: cards at positions 2 and 5 raised gives a two-element array of their ids.
     */
    public final int[] getSelectedIndices() {
        int selected[] = new int[handView.count];
        int accumulated = 0;
        for (int i = 0; i < handView.count; i++)
            if (GameController.handCards[i].raised)
                selected[accumulated++] = GameController.handCards[i].cardId;

        int result[] = new int[accumulated];
        for (int i = 0; i < accumulated; i++)
            result[i] = selected[i];

        return result;
    }

    /**
     * Any key dismisses both overlays by zeroing their timers; onTick then takes them to -1.
     */
    public final void keyPressed(int keyCode) {
        keyCode = AppUtil.mapKey(keyCode);
        lastTrickTimer = 0;
        scoreTimer = 0;
        table.handleKey(keyCode);
    }

    public final void keyReleased(int i) {
    }

    /**
     * A tap strictly inside a seat rectangle opens that seat's profile in a text dialog with id
     * 814. A tap on the top-right corner icon opens chat. Every tap is then passed to table.
     */
    public final void pointerReleased(int x, int y) {
        lastTrickTimer = 0;
        scoreTimer = 0;
        for (int i = 0; i < 3; i++) {
            if (x <= seatRects[i].x || x >= seatRects[i].x + seatRects[i].width || y <= seatRects[i].y || y >= seatRects[i].y + seatRects[i].height)
                continue;
            String info = "\u7528\u6237\u540D\uFF1A".concat(String.valueOf(gameState.seats[i].profile.userName));
            info = String.valueOf(String.valueOf((new StringBuffer()).append(info).append("\n\u6635\u79F0\uFF1A").append(gameState.seats[i].profile.nickName)));
            info = String.valueOf(String.valueOf((new StringBuffer()).append(info).append("\n\u7EA7\u522B\uFF1A").append(gameState.seats[i].profile.level)));
            info = String.valueOf(String.valueOf((new StringBuffer()).append(info).append("\n\u79EF\u5206\uFF1A").append(gameState.seats[i].profile.score)));
            DialogCanvas dlg = new DialogCanvas();
            dlg.showTextChoice("\u7528\u6237\u4FE1\u606F", info, this, 814, "\u8FD4\u56DE", 1);
        }

        if (x > 208 - closeIcon.getWidth() && y < 2 + closeIcon.getHeight())
            openChat();
        table.handlePointer(x, y);
    }

    public final void onAction(Object source, boolean visible) {
    }

    /**
     * sourceIndex is the id the dialog was opened with: 2 and 1 come from confirmQuit, 7 from the
     * spectator exit prompt, and 814 from the text dialogs, where only source 31 returns to the
     * table.
     */
    public final void onDialogResult(int source, int sourceIndex) {
        if (sourceIndex == 2)
            if (source == DialogCanvas.actionYes)
                leaveGame(true);
            else
                if (source == DialogCanvas.actionNo)
                AppUtil.midlet.display.setCurrent(this);
        if (sourceIndex == 3) {
            leaveGame(true);
            return;
        } else
            if (sourceIndex == 1) {
            // The prompt stays up until the reply: leaveGame shows the hall, a refusal the table.
            if (source == DialogCanvas.actionYes) {
                gameState.sendTrusteeExit();
            }
            if (source == DialogCanvas.actionNo)
                AppUtil.midlet.display.setCurrent(this);
        } else
            if (sourceIndex == 7) {
            if (DialogCanvas.actionYes == source) {
                leaveGame(true);
                return;
            }
            AppUtil.midlet.display.setCurrent(this);
        } else
            if (sourceIndex == 814) {
            if (source == 31)
                AppUtil.midlet.display.setCurrent(this);
            return;
        }
        if (source == DialogCanvas.actionOk)
            AppUtil.midlet.display.setCurrent(this);
    }

    /**
     * Order matters: the clock stops before the controller is dropped, so tick returns early
     * instead of reaching onTimeout.
     */
    public final void leaveGame(boolean byUser) {
        host.returnToMenu();
        clockRunning = false;
        AppUtil.midlet.display.setCurrent(host);
        gameState = null;
        System.gc();
    }

    public final void showNotify() {
    }

    /**
     * OK applies the settings form before returning to the table; cancel returns without applying.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            if (d == settingsForm) {
                applySettings();
                display.setCurrent(this);
            }
        } else
            if (c == cancelCommand)
            display.setCurrent(this);
    }

    /**
     * Per button, 0 hides it, 1 shows it checked and 2 shows it unchecked; other values leave it
     * as it was. states must be at most eight long.
     */
    public final void setButtonStates(int states[]) {
        for (int i = 0; i < states.length; i++)
            if (states[i] == 0)
                bidButtons[i].visible = false;
            else
                if (states[i] == 1) {
                bidButtons[i].visible = true;
                bidButtons[i].checked = true;
            } else
                if (states[i] == 2) {
                bidButtons[i].visible = true;
                bidButtons[i].checked = false;
            }

    }

    /**
     * The menu row and the action panel replace each other. Opening the menu moves table focus to
     * index 2.
     */
    public final void setMenuEnabled(boolean enabled) {
        for (int i = 0; i < menuButtons.length; i++)
            menuButtons[i].visible = enabled;
        if (enabled)
            table.moveFocus(2);
        actionPanel.visible = !enabled;
        repaint();
    }

    /**
     * The form is built once. Its third item, which allows spectators, is deleted and appended
     * again on each call, so in replay the form has only two items.
     */
    private final void showSettings() {
        String items[] = {
            "\u5F00\u542F\u58F0\u97F3\u63D0\u793A", "\u5C4F\u853D\u804A\u5929\u6D88\u606F", "\u5141\u8BB8\u65C1\u89C2"
        };
        if (null == settingsForm) {
            settingsForm = new Form("\u6E38\u620F\u8BBE\u7F6E");
            settingsChoices = new ChoiceGroup(null, 2, items, null);
            settingsForm.append(settingsChoices);
            settingsForm.addCommand(cancelCommand);
            settingsForm.addCommand(okCommand);
            settingsForm.setCommandListener(this);
        }
        // Example: a form built with three items has size 3 > 2, so index 2 is removed before it
        // may be re-added.
        if (settingsChoices.size() > items.length - 1)
            settingsChoices.delete(items.length - 1);
        if (!gameState.replay) {
            settingsChoices.append("\u5141\u8BB8\u65C1\u89C2", null);
            settingsChoices.setSelectedIndex(items.length - 1, AppUtil.settings.spectatorAllowed);
        }
        // Item 1 is checked when chat is disabled, the inverse of chatEnabled.
        settingsChoices.setSelectedIndex(0, GameSession.soundEnabled);
        settingsChoices.setSelectedIndex(1, !AppUtil.settings.chatEnabled);
        display.setCurrent(settingsForm);
    }

    /**
     * Reads item 0 into the sound flag and item 1, inverted, into chatEnabled. Turning chat off
     * also clears the pending-message icon.
     */
    private final void applySettings() {
        GameSession.soundEnabled = settingsChoices.isSelected(0);
        boolean enableChat = !settingsChoices.isSelected(1);
        if (AppUtil.settings.chatEnabled != enableChat) {
            AppUtil.settings.chatEnabled = enableChat;
            if (!enableChat)
                newMessage = false;
        }
        // The size check matches showSettings, where the third item exists only outside replay;
        // the server hears about spectators only when the choice changes.
        if (!gameState.replay && settingsChoices.size() > 2) {
            boolean allowSpectator = settingsChoices.isSelected(2);
            if (AppUtil.settings.spectatorAllowed != allowSpectator) {
                AppUtil.settings.spectatorAllowed = allowSpectator;
                gameState.sendSpectatorAllowed(allowSpectator);
            }
        }
    }

    /**
     * State 1 (a message arrived) flags a new message unless chat is showing; state 2 marks chat
     * closed.
     */
    public final void onChatState(int state) {
        switch (state) {
        case 1:
            if (!chatOpen)
                newMessage = true;
            break;

        case 2:
            chatOpen = false;
            break;
        }
    }

    /**
     * Raises the new-message flag if chat was closed before this call, then stores the new open
     * state.
     */
    public final void setChatOpen(boolean isOpen) {
        if (!chatOpen) {
            newMessage = true;
            repaintRegion(2);
        }
        chatOpen = isOpen;
    }

    /**
     * Hands over 10 cards use two rows. The top row holds n - 9 cards for 11 to 17 and n - 10
     * above that. Example: 16 cards give 7 on top and 9 below, 20 give 10 and 10. Cards step
     * cardWidth - 1 px, and raised cards are lifted by their raise offset.
     */
    public final void layoutHand(int count) {
        int n = count;
        int baseY = 254 - cellHeight - seatHeight;
        int startX;
        int y;
        // more than 10 cards are laid out in two rows
        if (n > 10) {
            startX = (208 - (n - ((n <= 17) ? 9 : 10)) * (cardWidth - 1)) / 2;
            y = baseY - cellHeight + 1;
        } else {
            startX = (208 - n * (cardWidth - 1)) / 2;
            y = baseY - cellHeight / 2;
        }
        int x = startX;
        for (int i = 0; i < n; i++) {
            // Restarts x centred for the full bottom row of 10 (or 9 in the next branch) and drops
            // one card height less a pixel.
            if (i == n - 10 && i != 0 && n > 17) {
                x = (208 - 10 * (cardWidth - 1)) / 2;
                y += cellHeight - 1;
            } else if (i == n - 9 && i != 0 && n > 10 && n <= 17) {
                x = (208 - 9 * (cardWidth - 1)) / 2;
                y += cellHeight - 1;
            }
            if (GameController.handCards[i].raised)
                GameController.handCards[i].setPosition(x, y - GameController.handCards[i].getRaiseOffset());
            else
                GameController.handCards[i].setPosition(x, y);
            x += cardWidth - 1;
        }

        // Cards past n up to the 20 slots are hidden.
        for (int i = n; i < 20; i++)
            GameController.handCards[i].visible = false;

        // Runs after the positions are set.
        gameState.sortCardsByRank(GameController.handCards, n);
    }

    /**
     * Region 2 is the top-right message icon (followed by a full repaint), 3 is the active seat or
     * seat 1's clock label, and 4 is the last hint-box rectangle. Region 1 and unknown values
     * repaint everything.
     */
    public final void repaintRegion(int region) {
        switch (region) {
        default:
            repaint();
            return;

        case 1:
            repaint();
            return;

        case 2:
            repaint(208 - closeIcon.getWidth(), 0, closeIcon.getWidth(), closeIcon.getHeight() + 5);
            repaint();
            return;

        case 3:
            if (activeSeat == 1)
                repaint(seatLabelRects[activeSeat].x, seatLabelRects[activeSeat].y, 30, 20);
            else
                repaint(seatRects[activeSeat].x, seatRects[activeSeat].y, seatRects[activeSeat].width, seatRects[activeSeat].height);
            return;

        case 4:
            repaint(msgX, msgY, msgWidth, msgHeight);
            break;
        }
    }

    /**
     * Builds the 20-card hand view across the two card rows, with every card hidden, given id 54
     * and reporting to this canvas. Four table cards are spaced 2 px apart and centred at y 0.
     * 4x33 arrays of cards are preallocated for drawHand and drawLastTrick.
     */
    public final void initCardViews() {
        Rect layout = new Rect(0, 0);
        int i = 0;
        layout.set(i, 254 - (cellHeight << 1) - seatHeight, 208, cellHeight << 1);
        handView = new CardPile(layout, 20);
        handView.count = 20;
        handView.enabled = false;
        handView.setListener(this);
        GameController.handCards = handView.cards;
        int x = 0;
        for (i = 0; i < GameController.handCards.length; i++) {
            layout.set(x, 0, cardWidth, cellHeight);
            GameController.handCards[i].placeCard(54, layout, true);
            GameController.handCards[i].visible = false;
            GameController.handCards[i].setListener(this);
            x += cardWidth;
        }

        // Centres four cards plus three 2-px gaps; with cardWidth 20 the first card starts at x
        // 61.
        x = (208 - (cardWidth * 4 + 2 * 3)) / 2;
        GameController.tableCards = new Card[4];
        for (i = 0; i < 4; i++) {
            GameController.tableCards[i] = new Card(this);
            GameController.tableCards[i].visible = true;
            GameController.tableCards[i].setCardId(54);
            GameController.tableCards[i].setPosition(x, 0);
            x += cardWidth + 2;
        }

        GameController.playedCards = new Card[4][33];
        for (i = 0; i < 4; i++) {
            for (int j = 0; j < 33; j++)
                GameController.playedCards[i][j] = new Card(this);

        }

        GameController.slotCards = new Card[4][33];
        for (i = 0; i < 4; i++) {
            for (int j = 0; j < 33; j++)
                GameController.slotCards[i][j] = new Card(this);

        }

    }

    /**
     * Shows the help text in a text dialog with id 814, so onDialogResult's 814 branch handles its
     * close.
     */
    public final void showHelp() {
        String info = "\u3000\u3000\u6e38\u620f\u4f7f\u7528\u4e00\u526f\u6251\u514b\u724c\uff0c\u53bb\u6389\u5927\u5c0f\u738b\uff0c\u517152\u5f20\u724c\u3002\u4e09\u4eba\u6e38\u620f\uff0c\u6bcf\u4eba16\u5f20\u724c\uff0c\u7559\u5e95\u724c4\u5f20\u52a0\u5165\u6316\u5751\u8005\u624b\u4e2d\uff1b\u56db\u4eba\u6e38\u620f\uff0c\u6bcf\u4eba12\u5f20\u724c\uff0c\u7559\u5e95\u724c4\u5f20\u52a0\u5165\u6316\u5751\u8005\u624b\u4e2d\u3002\u4ece\u624b\u4e2d\u6709\u7ea2\u5fc34\u7684\u73a9\u5bb6\u5f00\u59cb\u53eb\u5206\uff0c\u53eb\u6700\u9ad8\u5206\u8005\u5f53\u6316\u5751\u7684\u4eba\uff0c\u5176\u4f59\u6e38\u620f\u8005\u8054\u624b\u4e0e\u4e4b\u5bf9\u6297\u3002\u82e5\u6316\u5751\u8005\u5148\u51fa\u5b8c\u724c\uff0c\u5219\u6316\u5751\u8005\u83b7\u80dc\uff0c\u6e38\u620f\u7ed3\u675f\uff1b\u82e5\u8054\u624b\u65b9\u6709\u4e00\u65b9\u5148\u51fa\u5b8c\u724c\uff0c\u8054\u624b\u65b9\u83b7\u80dc\uff0c\u6e38\u620f\u7ed3\u675f\u3002\n\n1.\u9996\u8f6e\u89c4\u5219\u73a9\u5bb6\u6839\u636e\u81ea\u5df1\u624b\u4e2d\u724c\u7684\u5f3a\u5f31\u53eb\u5206\uff0c\u53ef\u53eb1\u5206\u30012\u5206\u30013\u5206\uff08\u56db\u4eba\u6e38\u620f\u65f6\u53ef\u4ee5\u53eb4\u5206\uff09\u3002\u6293\u5230\u7ea2\u5fc34\u8005\u5148\u53eb\u5206\uff0c\u5747\u65e0\u7ea2\u5fc34\u65f6\uff0c\u4ee5\u6301\u6709\u7ea2\u5fc35\u8005\u5148\u53eb\u5206\uff0c\u4ee5\u6b64\u7c7b\u63a8\u3002\u53eb\u6700\u9ad8\u5206\u8005\u83b7\u5f97\u6316\u5751\u673a\u4f1a\uff0c\u53eb3\u5206\u79f0\u4e3a\u5934\u6316\uff0c\u53eb2\u5206\u79f0\u4e3a\u4e8c\u6316\uff0c\u53eb1\u5206\u5219\u79f0\u4e00\u6316\u3002\u4e09\u5bb6\u90fd\u4e0d\u53eb\u65f6\uff0c\u7cfb\u7edf\u5219\u9ed8\u8ba4\u6709\u7ea2\u5fc34\u8005\u63161\u5206\u7684\u5751\u3002\u5747\u65e0\u7ea2\u5fc34\u65f6\uff0c\u7cfb\u7edf\u9ed8\u8ba4\u6709\u7ea2\u5fc35\u8005\u63161\u5206\u7684\u5751\uff0c\u4ee5\u6b64\u7c7b\u63a8\u3002\u3000\n\n2.\u724c\u578b\u8bf4\u660e\n\u5355\u5f20\uff1a\u4efb\u610f\u4e00\u5f20\u5355\u724c\n\u5bf9\uff1a\u4e24\u5f20\u540c\u6837\u5927\u5c0f\u7684\u724c\n\u4e09\u5934\uff1a\u4e09\u5f20\u540c\u6837\u5927\u5c0f\u7684\u724c\n\u56db\u5934\uff1a\u56db\u5f20\u540c\u6837\u5927\u5c0f\u7684\u724c\n\u8fde\u724c\uff1a\u4e09\u5f20\u4ee5\u4e0a\u76f8\u8fde\u7684\u724c\uff0c3\u30012\u3001A\u4e0d\u80fd\u505a\u8fde\u724c\n\u5bf9\u8fde\u5f20\uff1a\u4ee5\u5bf9\u7684\u5f62\u5f0f\u51fa\u73b0\u7684\u8fde\u724c\uff0c3\u30012\u3001A\u4e0d\u80fd\u505a\u5bf9\u8fde\u5f20\n\n3.\u724c\u578b\u6bd4\u8f83\n\u2460\u724c\u578b\u4e14\u5f20\u6570\u76f8\u540c\u624d\u53ef\u4ee5\u6bd4\u8f83\u5927\u5c0f \n\u2461\u5355\u5f20\u3001\u5bf9\u3001\u4e09\u5934\u3001\u56db\u5934\u724c\u578b\u6309 3>2>A>K>Q>J>10>9>8>7>6>5>4\u6bd4\u8f83\u5927\u5c0f \n\u2462\u8fde\u724c\u3001\u5bf9\u8fde\u5f20\uff1a\u5747\u6bd4\u8f83\u6700\u5927\u724c\u7684\u724c\u70b9\u6570\n\n4.\u6e38\u620f\u672f\u8bed\n\u2460\u5e95\u724c\uff1a\u53d1\u724c\u5b8c\u6bd5\u540e\uff0c\u5269\u4f59\u7684\u724c \n\u2461\u6316\u5751\u8005\uff1a\u6240\u53eb\u5206\u6570\u6700\u9ad8\u8005\uff0c\u53ef\u83b7\u5f97\u5e95\u724c\n\u2462\u5e95\u5206\uff1a\u6316\u5751\u8005\u6240\u53eb\u7684\u5206\u6570\n\n5.\u6e38\u620f\u89c4\u5219\n\u4e09\u4eba\u6e38\u620f\u89c4\u5219\uff1a\u5fc5\u987b\u51fa\u8ddf\u4e0a\u5bb6\u724c\u578b\u3001\u5f20\u6570\u76f8\u540c\u7684\u724c\uff0c\u82e5\u6ca1\u6709\u5927\u8fc7\u4e0a\u5bb6\u7684\u724c\uff0c\u5219\u7a7a\u8fc7\u3002\n\n\u529f\u80fd\u9009\u9879\uff1a\n\u8fd4\u56de\uff1a\u5173\u95ed\u7cfb\u7edf\u83dc\u5355\uff0c\u8fd4\u56de\u6e38\u620f\u754c\u9762\u3002\n\u804a\u5929\u5ba4\uff1a\u53ef\u4ee5\u540c\u53c2\u4e0e\u6e38\u620f\u7684\u73a9\u5bb6\u804a\u5929\u3002\n\u8bbe\u7f6e\uff1a\u6e38\u620f\u7684\u529f\u80fd\u8bbe\u7f6e\u3002\n\u7528\u6237: \u67e5\u770b\u7528\u6237\u4fe1\u606f\u3002\n\u5e2e\u52a9\uff1a\u6e38\u620f\u7684\u4f7f\u7528\u65b9\u6cd5\u3002\n\u9000\u51fa\uff1a\u8fd4\u56de\u5230\u6e38\u620f\u5927\u5385\uff0c\u6e38\u620f\u5c06\u4f1a\u9000\u51fa\u3002";
        info = info + "\n\n\u661F\u8FB0\u5BA2\u670D\u7535\u8BDD\uFF1A\n000-00000000\u3002\n\u661F\u8FB0\u5BA2\u670D\u4FE1\u7BB1\uFF1A\nsupport@games.example\n\n\u661F\u8FB0\u624B\u673A\u6E38\u620F\u4E3B\u9875\uFF1A\nhttp://games.example\u3002";
        DialogCanvas dlg = new DialogCanvas();
        dlg.showTextChoice("\u5E2E\u52A9", info, this, 814, "\u8FD4\u56DE", 1);
    }

    /**
     * In replay it asks with id 7. Otherwise it uses id 2 while not all seats are ready and id 1
     * once they are. onDialogResult leaves at once for id 2, and for id 1 sends a trustee exit
     * first.
     */
    public final void confirmQuit() {
        if (gameState.replay) {
            DialogCanvas dlg = new DialogCanvas();
            dlg.showOptions("\u63D0\u793A", "\u60A8\u771F\u7684\u8981\u9000\u51FA\u65C1\u89C2\u5417?", this, 7);
            return;
        }
        String q1 = "\u6E38\u620F\u6B63\u5728\u8FDB\u884C\u4E2D\uFF0C\u5982\u679C\u60A8\u73B0\u5728\u9000\u51FA\u6E38\u620F\uFF0C\u60A8\u5C06\u6682\u65F6\u4E0D\u80FD\u8FDB\u5165\u6E38\u620F\uFF0C\u76F4\u5230\u672C\u5C40\u6E38\u620F\u7ED3\u675F\u3002\u60A8\u786E\u5B9A\u8981\u6258\u7BA1\u9000\u51FA\u6E38\u620F\u5417\uFF1F";
        String q2 = "\u6E38\u620F\u6B63\u5728\u8FDB\u884C\u4E2D\uFF0C\u5982\u679C\u60A8\u73B0\u5728\u9000\u51FA\u6E38\u620F\uFF0C\u5176\u4ED6\u6E38\u620F\u8005\u5C06\u4E0D\u80FD\u7EE7\u7EED\u6E38\u620F\u3002\u60A8\u786E\u5B9A\u8981\u9000\u51FA\u6E38\u620F\u5417\uFF1F";
        DialogCanvas d = new DialogCanvas();
        if (!gameState.allSeatsReady())
            d.showOptions("\u63D0\u793A", q2, this, 2);
        else
            d.showOptions("\u63D0\u793A", q1, this, 1);
    }

    /**
     * Concatenates the three seats' profiles, each under its position label, into one text dialog
     * with id 814.
     */
    public final void showPlayerInfo() {
        String name = "";
        String position[] = {
            "\u4E0A\u5BB6", "\u672C\u5BB6", "\u4E0B\u5BB6"
        };
        for (int i = 0; i < 3; i++) {
            name = name + position[i] + ":";
            name = String.valueOf(String.valueOf((new StringBuffer()).append(name).append(gameState.seats[i].profile.userName)));
            name = String.valueOf(String.valueOf((new StringBuffer()).append(name).append("\n\u6635\u79F0\uFF1A").append(gameState.seats[i].profile.nickName)));
            name = String.valueOf(String.valueOf((new StringBuffer()).append(name).append("\n\u7EA7\u522B\uFF1A").append(gameState.seats[i].profile.level)));
            name = String.valueOf(String.valueOf((new StringBuffer()).append(name).append("\n\u79EF\u5206\uFF1A").append(gameState.seats[i].profile.score)));
            name = name + "\n\n";
        }

        name = String.valueOf(String.valueOf((new StringBuffer()).append(name).append(" ")));
        DialogCanvas dialog = new DialogCanvas();
        dialog.showTextChoice("\u7528\u6237\u4FE1\u606F", name, this, 814, "\u8FD4\u56DE", 1);
    }

    /**
     * With chat enabled it clears the new-message flag, repaints the icon corner, resets the blink
     * count and shows the reused chat view; otherwise it tells the user chat is disabled.
     */
    private final void openChat() {
        if (AppUtil.settings.chatEnabled) {
            chatOpen = true;
            newMessage = false;
            repaintRegion(2);
            if (null == chatView)
                chatView = new ChatView(this, AppUtil.midlet.display, host);
            blinkCounter = 0;
            chatView.show(true);
        } else {
            DialogCanvas d = new DialogCanvas();
            d.showMessage("\u804A\u5929\u63D0\u793A", "\u804A\u5929\u529F\u80FD\u5DF2\u88AB\u5C4F\u853D\uFF0C\u8BF7\u5728\u6E38\u620F\u8BBE\u7F6E\u4E2D\u5F00\u542F\u804A\u5929\u529F\u80FD.");
        }
    }

    /**
     * Draws the icon at the top-right, 2 px down, on odd blink counts only.
     */
    private final void drawNewMessageIcon(Graphics g) {
        if (blinkCounter % 2 == 0) {
            return;
        } else {
            int x = 208 - newMessageIcon.getWidth();
            int y = 0;
            g.drawImage(newMessageIcon, x, 2, 20);
            return;
        }
    }

    /**
     * now is a millisecond time. Example: the first call at 1000 sets the baseline, a call at 1400
     * stores 400 pending, and a call at 2300 gives 1300, so one onTick runs and 300 carries over.
     * turnTimer drops by the full tick count before the loop, so onTick sees the already lowered
     * value.
     */
    public final void tick(long now) {
        if (!clockRunning)
            return;
        // accumulate elapsed time and run one step per full second
        synchronized (timerLock) {
            if (0L == lastTime)
                lastTime = now;
            long elapsed = (now - lastTime) + pendingMillis;
            lastTime = now;
            int realticks = 0;
            if (elapsed < 1000L) {
                pendingMillis = elapsed;
                return;
            }
            realticks = (int)(elapsed / 1000L);
            pendingMillis = elapsed % 1000L;
            turnTimer -= realticks;
            for (int i = 0; i < realticks; i++)
                onTick();
        }
    }

    /**
     * Runs once per elapsed second while timerLock is held. An expired clock resets to 50 and
     * calls onTimeout; the blink counter and overlay timers step and their regions repaint.
     */
    private final void onTick() {
        if (turnTimer <= 0) {
            turnTimer = 50;
            if (clockRunning)
                gameState.onTimeout();
        }
        if (newMessage) {
            blinkCounter++;
            repaintRegion(2);
        }
        if (clockRunning)
            repaintRegion(3);
        if (lastTrickTimer >= 0) {
            lastTrickTimer--;
            repaint();
        }
        if (scoreTimer >= 0) {
            scoreTimer--;
            repaint();
        }
        if (messageTimer >= 0) {
            messageTimer--;
            repaintRegion(4);
        }
    }

    /**
     * Clearing lastTime makes the next tick a fresh baseline, so time before the restart is not
     * charged to the new turn.
     */
    public final void restartTurnClock() {
        synchronized (timerLock) {
            lastTime = 0L;
            pendingMillis = 0L;
            turnTimer = 50;
            clockRunning = true;
        }
    }

    /**
     * Pads to two digits, so 7 shows as "07". Only seat 1 gets the number, at its label; side
     * seats show their turn by blinking instead.
     */
    public final void drawTimer(Graphics g) {
        g.setColor(0xff0000);
        if (turnTimer < 10)
            timerText = String.valueOf(String.valueOf((new StringBuffer()).append("0").append(turnTimer)));
        else
            timerText = String.valueOf(String.valueOf((new StringBuffer()).append("").append(turnTimer)));
        if (activeSeat == 1)
            g.drawString(timerText, seatLabelRects[activeSeat].x, seatLabelRects[activeSeat].y, 20);
    }

}
