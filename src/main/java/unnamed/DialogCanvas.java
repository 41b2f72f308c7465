/*
 * Shows modal text dialogs on a 208 by 254 pixel MIDP canvas. It also shows a waiting screen with
 * an animated bar, and after that a two-button timeout prompt. Each show method records the screen
 * it replaces, sets the text geometry with layout, wraps the text into lines and pages, picks a
 * button set through menuMode and makes the canvas current. Soft keys, the fire key and taps then
 * route through handleAction to the listener, the saved screen or a return screen. paint picks one
 * of three views by flags: showDialog draws the waiting screen, buttonsVisible the timeout prompt,
 * and otherwise the dialog once ready is set. The waiting loop in handleTask counts down frames
 * and at zero swaps showDialog for buttonsVisible; the prompt's buttons either leave for the main
 * screen or restart the wait.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * As a TaskListener it receives task code 0, which runs the waiting animation loop; the
 * text-splitting helpers near the end are static and usable without an instance.
 */
public final class DialogCanvas extends Canvas implements TaskListener {
    /**
     * True while the waiting screen is up; paint then draws only that view, most input is ignored,
     * and the handleTask loop keeps running until this is cleared.
     */
    public boolean showDialog = false;
    /**
     * Height of one text line in 4-pixel units, the unit measureText and paintButtons work in;
     * paintButtons compares it with the measured height to tell one line from several.
     */
    private int lineHeight;
    /**
     * Start index of each line of the timeout text, filled by measureText from index 1 on; index 0
     * stays 0 as the first line's start, and a zero past index 0 marks an unused slot.
     */
    private int[] lineOffsets = null;
    public String message = null;
    public static Image backgroundImage = null;
    /**
     * Holds both timeout-prompt buttons side by side: paintButtons draws its 30 by 16 region at x
     * 0 as the left button and the one at x 30 as the right button.
     */
    public static Image buttonImage = null;
    /**
     * Which prompt button has focus: true for the left one, which leaves for the main screen,
     * false for the right one, which restarts the wait.
     */
    private boolean okFocused;
    /**
     * Widest the timeout text may run, in pixels, before measureText breaks it into lines.
     */
    private int maxLineWidth = 136;
    /**
     * Inner margin of the timeout box, counted in 4-pixel units like the measured size.
     */
    private int textPadding = 3;
    /**
     * When set, the next startWaiting call that gets a listener clears it and hands that listener
     * task 999 before the animation starts.
     */
    public static boolean pendingExit = false;
    private ActionHandler listener = null;
    /**
     * Passed back unchanged with every listener callback so one handler can tell its dialogs
     * apart.
     */
    private int resultCode;
    /**
     * Screen that was current when the dialog opened; OK returns to it when neither a listener nor
     * nextScreen is set.
     */
    private Displayable previousScreen = null;
    /**
     * Set only by showWithReturn; when present, OK goes here before any listener is consulted.
     */
    private Displayable nextScreen = null;
    /**
     * Frames left before the waiting screen gives way to the timeout prompt; at about 125 ms a
     * frame, the value 160 used for a retry lasts roughly 20 seconds.
     */
    public int countdown;
    public boolean buttonsVisible;
    /**
     * Top-left corners of the two prompt buttons as x,y pairs, written on each paintButtons call
     * and read by findButton.
     */
    private int[] buttonBounds = { -1, -1, -1, -1 };
    /**
     * x at which the bar's ticks restart after running off the right end.
     */
    private int scrollStartX;
    /**
     * x of the leading tick in the waiting bar; 0 means not yet started, and handleTask then
     * begins at scrollStartX.
     */
    public int animX;
    private int barWidth;
    /**
     * Width of one tick; neighbouring ticks sit tickGap + 1 pixels apart.
     */
    private int tickGap;
    private int barHeight;
    /**
     * Label of the custom option buttons; in optionMode 2 it holds both labels joined by an
     * underscore.
     */
    private StringBuffer optionText = null;
    /**
     * Read only for the custom-option dialog (menuMode 0), where it decides which buttons appear
     * and how optionText is split.
     */
    private int optionMode;
    private String title;
    private String[] wrappedLines;
    // menu type
    private int menuMode = 2;

    // scrollable text view
    private int textHeightTotal = 0;
    /**
     * y at which the first wrapped line is drawn; each page step moves it by textAreaHeight, so on
     * page k it is textY - k * textAreaHeight.
     */
    private int scrollOffset = textY;
    /**
     * Last action chosen by key or tap, stored just before it is handed to handleAction.
     */
    private int pendingAction = actionOk;
    /**
     * Space reserved for the title: one text line plus 5 pixels; bottomMargin reserves the same
     * for the button row.
     */
    public static final int topMargin = GameText.fontHeight + 5;
    public static final int bottomMargin = GameText.fontHeight + 5;
    /**
     * Text area geometry shared by every instance because it is static; layout overwrites all four
     * before each dialog, so these starting values matter only before the first layout call.
     */
    private static int textX = 9, textY = topMargin + 4, textWidth = 185,
            textAreaHeight = 246 - topMargin - bottomMargin;
    /**
     * Lines divided by lines per page, rounded up, computed by wrapText; the scroll bar is drawn
     * only when this exceeds 1.
     */
    private int pageCount = 0;
    private int pageIndex = 0;
    private static int scrollBarWidth = 9;
    /**
     * Chooses between the whole-screen layout and the smaller framed panel; set by layout and read
     * by both painting and hit-testing, which must agree on it.
     */
    private boolean fullScreen = true;
    /**
     * Panel geometry: 20 pixels in from the left and top, and 208 - 2 * 20 = 168 pixels wide so it
     * is centered.
     */
    private static int panelX = 20;
    private static int panelY = 20;
    private static int panelWidth = 208 - panelX * 2;
    private static int panelHeight = 169;
    /**
     * Scroll bar sits 2 pixels in from the right edge: 208 - 9 - 2 = 197.
     */
    private static int scrollBarX = 208 - scrollBarWidth - 2;

    /**
     * Stays false until a show method runs saveCurrentScreen, so paint draws nothing for a canvas
     * with no dialog content yet.
     */
    private boolean ready = false;

    /**
     * Action codes for Yes, No and OK; handleAction also handles 3 (exit) and 30 and 31 (the
     * custom options).
     */
    public static int actionYes = 0, actionNo = 1, actionOk = 2;

    /**
     * Allocates the four line-break slots and derives lineHeight in 4-pixel units: a 12-pixel font
     * gives 12 / 4 + 1 = 4. ready stays false, so nothing is painted until a dialog is shown.
     */
    public DialogCanvas() {
        if (lineOffsets == null) {
            lineOffsets = new int[4];
            lineHeight = GameText.fontHeight / 4 + 1;
        }
        initLayout();
        ready = false;
    }

    /**
     * Fixes the waiting bar at 150 by 12 pixels with 8-pixel ticks; scrollStartX works out to (208
     * - 150) / 2 - 8 + 1 = 22, left of the bar's edge at 29, so ticks slide in from outside the
     * clip.
     */
    private final void initLayout() {
        try {
            barWidth = 150;
            tickGap = 8;
            barHeight = 12;
            scrollStartX = (208 - barWidth) / 2 - tickGap + 1;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws the waiting view: a black screen, the message above the bar, and three ticks at animX
     * inside a clipped frame. message must be non-null whenever showDialog is set, since its
     * length is read. With barHeight 12 the bar's top is at (254 - 12 - 10) / 2 = 116.
     */
    private final void paintError(Graphics g) {
        if (showDialog) {
            g.setColor(0);
            g.fillRect(0, 0, 208, 254);
            if (message.length() > 0) {
                g.setColor(16777215);
                // A message 208 pixels wide or more is cut at its middle character into two lines.
                // Both lines center on half the full width, x = (208 - w / 2) / 2, so a 300-pixel
                // message starts at 29. The first line sits one font height plus 2 above the
                // second.
                if (GameText.font.stringWidth(message) >= 208) {
                    int i = message.length() / 2;
                    g.drawString(message.substring(0, i), (208 - GameText.font
                            .stringWidth(message) / 2) / 2,
                            (254 - barHeight - 10) / 2 - 6 - 2
                                    * GameText.fontHeight, Graphics.TOP
                                    | Graphics.LEFT);
                    g.drawString(message.substring(i), (208 - GameText.font
                            .stringWidth(message) / 2) / 2,
                            (254 - barHeight - 10) / 2 - 4 - GameText.fontHeight,
                            Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString(message, (208 - GameText.font.stringWidth(message))/2,
                            (254 - barHeight - 10) / 2 - 4 - GameText.fontHeight,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
            if (showDialog) {
                g.setColor(12435133);
                // Two nested rounded outlines form the bar's frame; the clip then limits the ticks
                // to its inside so they appear and vanish at the edges.
                g.drawRoundRect((208 - barWidth) / 2, (254 - barHeight - 10)/2, barWidth, barHeight + 3, 6, 6);
                g.drawRoundRect((208 - barWidth) / 2 - 1,
                        (254 - barHeight - 10) / 2 - 1, barWidth + 2, barHeight + 5, 6, 6);
                g.setClip((208 - barWidth) / 2 + 2, (254 - barHeight - 10) / 2 - 1, barWidth - 2, barHeight + 4);
                // Three ticks, each tickGap + 1 pixels left of the previous one, each with a dark
                // body, two light stripes and a middle band whose offsets depend on barHeight.
                // With height 12 the stripes sit 2 and 8 pixels down, 2 tall, and the band 4 down,
                // 4 tall.
                for (int i = 0; i < 3; i++) {
                    g.setColor(2702550);
                    g.fillRoundRect(animX - i * (tickGap + 1), (254 - barHeight - 10) / 2 + 1, tickGap, barHeight + 2, 3, 3);
                    g.setColor(5930495);
                    g.fillRect(animX - i * (tickGap + 1), (254 - barHeight - 10) / 2 + 1 + (barHeight == 8 ? 1 : barHeight == 12 ? 2 : 3),
                            tickGap, barHeight < 18 ? 2 : 4);
                    g.fillRect(animX - i * (tickGap + 1), (254 - barHeight - 10) / 2 + 1 + (barHeight == 8 ? 5 : barHeight == 12 ? 8 : 13),
                            tickGap, barHeight < 18 ? 2 : 4);
                    g.setColor(9217791);
                    g.fillRect(
                            animX - i * (tickGap + 1), (254 - barHeight - 10) / 2 + 1 + (barHeight == 8 ? 3 : barHeight == 12 ? 4 : 7), tickGap,
                            barHeight == 8 ? 2 : barHeight == 12 ? 4 : 6);
                }
                // Restores the full-screen clip so later drawing is not confined to the bar.
                g.setClip(0, 0, 208, 254);
            }
        }
    }

    /**
     * Priority is waiting view, then timeout prompt, then dialog; the dialog is layered as
     * background, buttons, text, and the scroll bar only when there is more than one page.
     */
    public final void paint(Graphics g) {
        if (showDialog) {
            paintError(g);
        } else {
            if (buttonsVisible) {
                paintButtons(g);
            } else {
                if (ready) {
                    paintBackground(g);
                    paintMenu(g);
                    paintText(g);
                    if (pageCount > 1) {
                        paintScrollBar(g);
                    }
                }
            }
        }
    }

    /**
     * Draws the track over the text area's height, a thumb textAreaHeight / pageCount tall at page
     * pageIndex, and square arrow buttons at both ends. With a 200-pixel area and 4 pages, page
     * 1's thumb starts 50 pixels down and is 50 tall. pointerReleased and pointerDragged test taps
     * against this same thumb span.
     */
    private final void paintScrollBar(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(scrollBarX, textY, scrollBarWidth,
                textAreaHeight);
        g.setColor(212, 208, 200);
        g.fillRect(scrollBarX, textY + pageIndex
                * textAreaHeight / pageCount, scrollBarWidth,
                textAreaHeight / pageCount);
        g.fillRect(scrollBarX, textY, scrollBarWidth,
                scrollBarWidth);
        g.setColor(0, 0, 0);
        // Up arrow: base three quarters down the top square, tip one quarter down.
        g.fillTriangle(scrollBarX, textY + 3
                * scrollBarWidth / 4, scrollBarX + scrollBarWidth / 2,
                textY + scrollBarWidth / 4, scrollBarX + scrollBarWidth,
                textY + 3 * scrollBarWidth / 4);
        g.setColor(212, 208, 200);
        g.fillRect(scrollBarX, textY + textAreaHeight
                - scrollBarWidth, scrollBarWidth, scrollBarWidth);
        g.setColor(0, 0, 0);
        // Down arrow, mirrored in the bottom square: base a quarter of the way up, tip near the
        // bottom.
        g.fillTriangle(scrollBarX, textY + textAreaHeight - 3
                * scrollBarWidth / 4, scrollBarX + scrollBarWidth / 2, textY
                + textAreaHeight - scrollBarWidth / 4, scrollBarX
                + scrollBarWidth, textY + textAreaHeight - 3
                * scrollBarWidth / 4);
    }

    /**
     * First passes a pending exit request to the given listener as task 999, then starts an
     * AnimationThread for this canvas with task code 0, the code handleTask treats as the waiting
     * loop. Each call starts a new thread.
     */
    public final void startWaiting(long delay,
            TaskListener taskListener) {
        if (pendingExit && taskListener != null) {
            pendingExit = false;
            taskListener.handleTask(999, null);
        }
        new AnimationThread(this, 0, null).start();
    }

    /**
     * Key -5 or 53 confirms the focused prompt button. The left one releases the active task and
     * returns to the main screen; the right one resets countdown to 160, paints the waiting view
     * at once and starts a new wait. Left and right keys only toggle focus while the prompt is up.
     * Other keys reach the dialog only when neither view is showing, after a click sound.
     */
    public final void keyReleased(int keyCode) {
        if (keyCode == -5 || keyCode == 53) {
            if (buttonsVisible) {
                buttonsVisible = false;
                if (okFocused) {
                    // showDialog is cleared before leaving so a waiting loop that is still running
                    // stops.
                    showDialog = false;
                    releaseTask();
                    AppUtil.midlet.display.setCurrent(AppUtil.midlet.getMainScreen());
                } else {
                    countdown = 160;
                    showDialog = true;
                    repaint();
                    // serviceRepaints forces the waiting view onto the screen before the new
                    // thread starts.
                    serviceRepaints();
                    startWaiting(100L, null);
                }
            }
        } else {
            if (keyCode == Widget.KEY_LEFT || keyCode == Widget.KEY_RIGHT) {
                if (buttonsVisible) {
                    okFocused = !okFocused;
                    repaint();
                    serviceRepaints();
                    return;
                }
            }
            if (showDialog || buttonsVisible) {
                return;
            }
            AppUtil.playSound(1);
            handleKey(keyCode);
        }
    }

    /**
     * Stops the shared task runner, but only when the midlet has an active task.
     */
    private final void releaseTask() {
        if (AppUtil.midlet.activeTask != null) {
            AppUtil.taskRunner.setRunning(false);
        }
    }

    /**
     * Text with a single OK button; since listener is cleared, OK returns to the previous screen.
     * layout must run before wrapText, which reads the width and height it sets.
     */
    public final void showConfirm(String title, String text) {
        saveCurrentScreen();
        layout(true);
        this.title = title;
        wrapText(text);
        menuMode = 2;
        pendingAction = actionOk;
        listener = null;
        AppUtil.midlet.display.setCurrent(this);
    }

    /**
     * Like showConfirm but trims leading and trailing whitespace first, so no blank line opens or
     * closes the text.
     */
    public final void showMessage(String title, String text) {
        layout(true);
        showPrompt(title, text.trim());
    }

    /**
     * Shared tail of showMessage and showWithListener; it resets listener to null, so a caller
     * that wants one must set it afterwards.
     */
    private final void showPrompt(String title,
            String text) {
        saveCurrentScreen();
        this.title = title;
        wrapText(text);
        menuMode = 2;
        pendingAction = actionOk;
        listener = null;
        AppUtil.midlet.display.setCurrent(this);
    }

    /**
     * OK goes to returnScreen; it is assigned after showConfirm because saveCurrentScreen inside
     * it clears nextScreen.
     */
    public final void showWithReturn(String title,
            String text, Displayable returnScreen) {
        showConfirm(title, text);
        nextScreen = returnScreen;
    }

    /**
     * A single OK button whose press calls handler with actionOk and code; both are stored after
     * showPrompt, which clears listener.
     */
    public final void showWithListener(String title,
            String text, ActionHandler handler, int code) {
        layout(true);
        showPrompt(title, text);
        listener = handler;
        resultCode = code;
    }

    /**
     * Yes/No dialog; both answers go to handler with code, and handler must be non-null because
     * handleAction calls it without a check.
     */
    public final void showOptions(String title,
            String text, ActionHandler handler, int code) {
        saveCurrentScreen();
        layout(true);
        this.title = title;
        wrapText(text);
        menuMode = 1;
        pendingAction = actionYes;
        listener = handler;
        resultCode = code;
        AppUtil.midlet.display.setCurrent(this);
    }

    /**
     * Dialog with custom option buttons 30 and 31 labelled from label; mode picks which appear,
     * and in mode 2 label is split at its first underscore. The label buffer is reused and emptied
     * before the new label goes in.
     */
    public final void showTextChoice(String title,
            String text, ActionHandler handler, int code,
            String label, int mode) {
        saveCurrentScreen();
        layout(true);
        this.title = title;
        wrapText(text);
        if (optionText == null) {
            optionText = new StringBuffer();
        } else {
            if (optionText.length() > 0)
                optionText.delete(0, optionText.length());
        }
        optionText.append(label);
        menuMode = 0;
        pendingAction = 30;
        listener = handler;
        resultCode = code;
        optionMode = mode;
        AppUtil.midlet.display.setCurrent(this);
    }

    /**
     * Records the screen being replaced, so it must run before setCurrent(this); it also drops any
     * return screen left from an earlier dialog and enables dialog painting.
     */
    private final void saveCurrentScreen() {
        previousScreen = AppUtil.midlet.display.getCurrent();
        nextScreen = null;
        ready = true;
    }

    /**
     * Draws the timeout prompt centered on screen: a box sized by measureText in 4-pixel units,
     * the wrapped text, and two 30 by 16 image buttons along its bottom, whose corners are saved
     * for findButton. With the text wider than 136 pixels the box is (34 + 6) * 4 = 160 wide, so
     * it starts at x = (208 - 160) / 2 = 24.
     */
    private final void paintButtons(Graphics g) {
        if ("连接超时。是否需要退出重连？".length() < 1) {
            return;
        }
        int[] tempSize = { 0, 0 };
        measureText(GameText.font.stringWidth("连接超时。是否需要退出重连？"), tempSize);
        int centerX = (208 - (tempSize[0] + textPadding * 2) * 4) / 2;
        int centerY = (254 - (tempSize[1] + 4 + 5) * 4) / 2;
        g.setColor(13421772);
        g.fillRect(centerX, centerY, (tempSize[0] + textPadding * 2) * 4, (tempSize[1] + 4 + 5) * 4);
        g.setColor(14616614);
        // A measured height above one line means measureText recorded breaks; each slice runs from
        // one offset to the next, and a zero offset ends the list.
        if (lineHeight != tempSize[1]) {
            for (int i = 1; i < lineOffsets.length; i++) {
                if (lineOffsets[i] != 0) {
                    g.drawString("连接超时。是否需要退出重连？".substring(lineOffsets[i - 1], lineOffsets[i]), centerX + textPadding * 4, centerY + 8
                            + (i - 1) * lineHeight * 4, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else {
            g.drawString("连接超时。是否需要退出重连？", centerX + textPadding * 4, centerY + 8,
                    Graphics.TOP | Graphics.LEFT);
        }
        AppUtil.drawImageButton(centerX + textPadding * 4,
                centerY + (tempSize[1] + 4) * 4, 30, 16, buttonImage, 0, 0, g, true);
        buttonBounds[0] = centerX + textPadding * 4;
        buttonBounds[1] = centerY + (tempSize[1] + 4) * 4;
        // The right button ends at the box's inner right edge, starting 30 pixels back from it.
        AppUtil.drawImageButton(centerX + (tempSize[0] + textPadding) * 4 - 30,
                centerY + (tempSize[1] + 4) * 4, 30, 16, buttonImage, 30, 0, g, true);
        buttonBounds[2] = centerX + (tempSize[0] + textPadding) * 4 - 30;
        buttonBounds[3] = centerY + (tempSize[1] + 4) * 4;
        g.setColor(16645449);
        // Focus shows as a double outline, one pixel outside the button and one on its edge.
        if (okFocused) {
            g.drawRect(centerX + textPadding * 4 - 1,
                    centerY + (tempSize[1] + 4) * 4 - 1, 32, 18);
            g.drawRect(centerX + textPadding * 4, centerY + (tempSize[1] + 4)
                    * 4, 30, 16);
        } else {
            g.drawRect(centerX + (tempSize[0] + textPadding) * 4 - 30 - 1,
                    centerY + (tempSize[1] + 4) * 4 - 1, 32, 18);
            g.drawRect(centerX + (tempSize[0] + textPadding) * 4 - 30,
                    centerY + (tempSize[1] + 4) * 4, 30, 16);
        }
    }

    // Computes the box size (in units of 4 pixels) and line breaks of the timeout text
    private final void measureText(int width, int[] size) {
        // Wider than maxLineWidth: the box is fixed at 136 / 4 = 34 units and the text is broken
        // by summing character widths. The character that brings the sum to 136 or more starts the
        // next line, and each break adds one lineHeight.
        if (width > maxLineWidth) {
            for (int i = 0; i < lineOffsets.length; i++) {
                lineOffsets[i] = 0;
            }
            size[0] = maxLineWidth / 4;
            size[1] = lineHeight;
            int lineWidth = 0;
            for (int i = 0; i < "连接超时。是否需要退出重连？".length(); i++) {
                if ((lineWidth += GameText.font.stringWidth("连接超时。是否需要退出重连？"
                        .substring(i, i + 1))) >= maxLineWidth) {
                    size[1] += lineHeight;
                    // Offsets go into the first empty slot from index 1, leaving index 0 as the
                    // start of the first line.
                    for (int j = 1; j < 20; j++) {
                        if (lineOffsets[j] == 0) {
                            lineOffsets[j] = i;
                            break;
                        }
                    }
                    lineWidth = 0;
                }
            }
            // The text length closes the last line so paintButtons can slice up to the end.
            for (int j = 1; j < 20; j++) {
                if (lineOffsets[j] == 0) {
                    lineOffsets[j] = "连接超时。是否需要退出重连？".length();
                    return;
                }
            }
            return;
        }
        // Fits on one line: the width is rounded up to whole 4-pixel units, so 130 pixels gives 32
        // remainder 2, hence 33 units.
        int columns = width / 4;
        if (width % 4 != 0) {
            columns++;
        }
        size[0] = columns;
        size[1] = lineHeight;
    }

    public final void pointerPressed(int x, int y) {
        // While the waiting screen or the retry buttons are up, a press picks no dialog button.
        if (showDialog || buttonsVisible) {
            return;
        }
        // Buttons are 59 pixels wide and one font height plus 2 tall along the bottom margin. In
        // full screen the left slot spans x 2 to 61 and the right slot 147 to 206, which OK also
        // uses.
        int buttonHeight = GameText.fontHeight + 2;
        int buttonY;
        int buttonX;
        if (fullScreen) {
            buttonY = 254 - bottomMargin + 2;
            buttonX = 147;
        } else {
            buttonY = panelY + panelHeight - bottomMargin + 12;
            buttonX = panelX + (panelWidth - 59) / 2;
        }
        if (menuMode == 2) {
            // The OK hit area runs from buttonX to the screen's right edge at 206.
            if (x >= buttonX && x <= 206 && y >= buttonY && y <= buttonY + buttonHeight) {
                pendingAction = actionOk;
                handleAction(pendingAction);
                return;
            }
        } else if (menuMode == 1) {
            int rightX = fullScreen ? 147 : panelX + panelWidth - 59 - 2;
            int leftX = fullScreen ? 2 : panelX + 2;
            if (x >= rightX && x <= rightX + 59 && y >= buttonY && y <= buttonY + buttonHeight) {
                pendingAction = actionNo;
                handleAction(pendingAction);
                return;
            }
            if (x >= leftX && x <= leftX + 59 && y >= buttonY && y <= buttonY + buttonHeight) {
                pendingAction = actionYes;
                handleAction(pendingAction);
                return;
            }
        } else if (menuMode == 0) {
            int rightX = fullScreen ? 147 : panelX + panelWidth - 59 - 2;
            int leftX = fullScreen ? 2 : panelX + 2;
            // Custom options: the right slot gives 31 and the left slot 30.
            if (x >= rightX && x <= rightX + 59 && y >= buttonY && y <= buttonY + buttonHeight) {
                pendingAction = 31;
                handleAction(pendingAction);
                return;
            }
            if (x >= leftX && x <= leftX + 59 && y >= buttonY && y <= buttonY + buttonHeight) {
                pendingAction = 30;
                handleAction(pendingAction);
            }
        }
    }

    /**
     * On the timeout prompt a release inside a button acts like the fire key on it: index 0 (left)
     * leaves for the main screen and 2 (right) restarts the wait. On a multi-page dialog a release
     * within 3 pixels of the scroll bar pages up above the thumb and down below it. The click
     * sound at the end is skipped only by the early returns at the first or last page.
     */
    public final void pointerReleased(int x, int y) {
        if (buttonsVisible) {
            int button;
            if ((button = findButton(x, y)) >= 0) {
                buttonsVisible = false;
                if (button == 0) {
                    showDialog = false;
                    releaseTask();
                    AppUtil.midlet.display.setCurrent(AppUtil.midlet.getMainScreen());
                } else if (button == 2) {
                    countdown = 160;
                    showDialog = true;
                    repaint();
                    serviceRepaints();
                    startWaiting(100L, null);
                }
            }
        } else if (pageCount > 1) {
            // Above the thumb: one page back; adding textAreaHeight to scrollOffset shifts the
            // text down by a page.
            if (x > scrollBarX - 3
                    && x < scrollBarX + scrollBarWidth + 3
                    && y > textY - 3
                    && y < textY + pageIndex
                            * textAreaHeight / pageCount) {
                if (pageIndex == 0) {
                    return;
                }
                scrollOffset += textAreaHeight;
                pageIndex -= 1;
                repaint();
                serviceRepaints();
            } else if (x > scrollBarX - 3
                    && x < scrollBarX + scrollBarWidth + 3
                    && y > textY + pageIndex
                            * textAreaHeight / pageCount + textAreaHeight / pageCount
                    && y < textY + textAreaHeight) {
                if (pageIndex == pageCount - 1) {
                    return;
                }
                scrollOffset -= textAreaHeight;
                pageIndex += 1;
                repaint();
                serviceRepaints();
            }
        }
        AppUtil.playSound(1);
    }

    /**
     * Returns 0 or 2, the index of the hit button's x in buttonBounds, or -1 when the point is
     * inside neither 30 by 16 area; the strict comparisons exclude the edges.
     */
    private final int findButton(int x, int y) {
        for (int i = 0; i < 4; i += 2) {
            if (x < buttonBounds[i] + 30
                    && x > buttonBounds[i]
                    && y < buttonBounds[(i + 1)] + 16
                    && y > buttonBounds[(i + 1)])
                return i;
        }
        return -1;
    }

    /**
     * Wraps to textWidth rounded down to whole font heights, so 183 with a 12-pixel font becomes
     * 180, then counts pages as lines over lines per page rounded up: 25 lines at 10 per page give
     * 3 pages. First and later lines get the same width.
     */
    private final void wrapText(String text) {
        int i = textWidth / GameText.fontHeight
                * GameText.fontHeight;
        wrappedLines = wrapWords(text, GameText.font, i, i);
        textHeightTotal = wrappedLines.length
                * GameText.fontHeight;
        if (wrappedLines.length
                % (textAreaHeight / GameText.font.getHeight()) == 0)
            pageCount = wrappedLines.length
                    / (textAreaHeight / GameText.font.getHeight());
        else {
            pageCount = wrappedLines.length
                    / (textAreaHeight / GameText.font.getHeight()) + 1;
        }
    }

    /**
     * Yes, No, 30 and 31 go straight to the listener with resultCode, so the dialogs that produce
     * them must have set one. For OK a return screen wins over a listener, and with neither the
     * saved previous screen is restored. Code 3 exits the application; other codes do nothing.
     */
    public final void handleAction(int action) {
        if (action == actionYes) {
            listener.onDialogResult(actionYes, resultCode);
        } else if (action == actionNo) {
            listener.onDialogResult(actionNo, resultCode);
        } else if (action == actionOk) {
            if (listener == null && nextScreen == null) {
                AppUtil.midlet.display.setCurrent(previousScreen);
            } else {
                if (nextScreen != null) {
                    AppUtil.midlet.display.setCurrent(nextScreen);
                } else {
                    listener.onDialogResult(actionOk, resultCode);
                }
            }
        } else if (action == 3) {
            AppUtil.midlet.exitApp();
        } else if (action == 30) {
            listener.onDialogResult(30, resultCode);
        } else if (action == 31) {
            listener.onDialogResult(31, resultCode);
        }
    }

    /**
     * Outlines the dialog with a rounded frame and centers the caption 5 pixels below its top; a
     * null title gets a default caption.
     */
    private final void drawDialogBox(int x, int y, int width, int height, int paramInt,
            String caption, Graphics g) {
        if (caption == null)
            caption = "提示";
        g.setColor(7169368);
        g.drawRoundRect(x, y, width, height, 10, 10);
        g.setColor(7940097);
        g.drawString(caption, x + width / 2, y + 5,
                Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Draws one 59-pixel-wide rounded button for an action code. x starts at the OK position (147
     * in full screen) and moves to the left slot for Yes and 30 or the right slot for No and 31.
     */
    private final void drawOption(Graphics paramGraphics, int action) {
        int x;
        int height = GameText.fontHeight + 2;
        int y;
        if (fullScreen) {
            y = 254 - bottomMargin + 2;
            x = 147;
        } else {
            y = panelY + panelHeight - bottomMargin + 12;
            x = panelX + (panelWidth - 59) / 2;
        }
        String caption = "";
        if (action == actionYes) {
            x = fullScreen ? 2 : panelX + 2;
            caption = "是";
        } else if (action == actionNo) {
            x = fullScreen ? 147 : panelX + panelWidth - 59
                    - 2;
            caption = "否";
        } else if (action == actionOk) {
            caption = "确定";
        } else if (action == 3) {
            caption = "退出";
        } else if (action == 30) {
            x = fullScreen ? 2 : panelX + 2;
            // Modes 0 and 1 show the whole label; in mode 2 a label A_B puts A on the left button
            // and B on the right.
            if (optionMode < 2)
                caption = optionText.toString();
            else if (optionMode == 2) {
                // In mode 2 the label must contain an underscore, since the left caption ends at
                // its index.
                caption = optionText.toString().substring(0, optionText.toString().indexOf("_"));
            }
        } else if (action == 31) {
            x = fullScreen ? 147 : panelX + panelWidth - 59
                    - 2;
            if (optionMode < 2)
                caption = optionText.toString();
            else if (optionMode == 2)
                caption = optionText.toString().substring(optionText.toString().indexOf("_") + 1);
        }
        // Two-tone face: the whole shape is filled light, then only its top half, through a clip,
        // is refilled white; the outline is drawn over both.
        paramGraphics.setColor(15987699);
        paramGraphics.fillRoundRect(x, y, 59, height, 12, 12);
        paramGraphics.setClip(x, y, 59, height >> 1);
        paramGraphics.setColor(16777215);
        paramGraphics.fillRoundRect(x, y, 59, height, 12, 12);
        paramGraphics.setClip(x, y, 208, 254);
        paramGraphics.setColor(12895428);
        paramGraphics.drawRoundRect(x, y, 59, height, 12, 12);
        paramGraphics.setColor(0);
        paramGraphics.setClip(0, 0, 208, 254);
        // The shift applies after the subtraction, so with height = font height + 2 the caption
        // sits (2 >> 1) + 2 = 3 pixels below the top.
        paramGraphics.drawString(caption, x + 29,
                y + (height - GameText.fontHeight >> 1) + 2, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Keys -1 and -2 page up and down, but only when the text is taller than the area and never
     * past the first or last page; hitting either end returns without a repaint. Then -6 picks the
     * left button, -7 the right one (or OK in full screen), and -5 OK in panel mode or exit in
     * menuMode 3.
     */
    private final void handleKey(int keyCode) {
        if (textHeightTotal > textAreaHeight) {
            if (-1 == keyCode) {
                if (pageIndex == 0) {
                    return;
                }
                scrollOffset += textAreaHeight;
                pageIndex -= 1;
            }
            if (-2 == keyCode) {
                if (pageIndex == pageCount - 1) {
                    return;
                }
                scrollOffset -= textAreaHeight;
                pageIndex += 1;
            }
        }
        if (-6 == keyCode) {
            if (menuMode == 1) {
                pendingAction = actionYes;
                handleAction(pendingAction);
            } else if (menuMode == 0) {
                pendingAction = 30;
                handleAction(pendingAction);
            }
        } else if (-7 == keyCode) {
            if (menuMode == 1) {
                pendingAction = actionNo;
                handleAction(pendingAction);
            } else if (menuMode == 2 && fullScreen) {
                pendingAction = actionOk;
                handleAction(pendingAction);
            } else if (menuMode == 0) {
                pendingAction = 31;
                handleAction(pendingAction);
            }
        } else if (-5 == keyCode) {
            if (menuMode == 2 && !fullScreen) {
                pendingAction = actionOk;
                handleAction(pendingAction);
            } else if (menuMode == 3) {
                pendingAction = 3;
                handleAction(pendingAction);
            }
        }
        // Repaints even when no key matched, since a page step may have moved scrollOffset.
        repaint();
        serviceRepaints();
    }

    /**
     * Fills the background 20 pixels taller than height, then lays 19-pixel squares on a 21-pixel
     * grid, at most 20 by 20. Even rows start with an outline and odd rows with a filled square,
     * alternating along each row for a checker pattern. Rows stop once their top passes y + height
     * and cells once x passes x + width.
     */
    public final void drawCheckerboard(Graphics g, int x, int y, int width, int height) {
        g.setColor(248, 248, 211);
        g.fillRect(x, y, width, height + 20);
        g.setColor(199, 233, 206);
        int i = 0;
        int j = y;
        for (int m = 0; m < 20; m++) {
            if (j <= y + height) {
                i = x;
                boolean bool = m % 2 == 0;
                for (int n = 0; n < 20 && i <= x + width; n++) {
                    if (bool) {
                        g.drawRect(i, j, 19, 19);
                        i += 21;
                        if (i <= x + width)
                            bool = false;
                        else
                            break;
                    } else {
                        g.fillRect(i, j, 19, 19);
                        i += 21;
                        bool = true;
                    }
                }
                j += 21;
            } else {
                return;
            }
        }
    }

    /**
     * Full screen uses the shared AppUtil background and title with a frame around the whole
     * screen; the panel layout draws the checkerboard and frames the panel.
     */
    private final void paintBackground(Graphics paramGraphics) {
        paramGraphics.setFont(GameText.font);
        if (fullScreen) {
            AppUtil.drawBackground(paramGraphics);
            AppUtil.drawTitle(paramGraphics, "");
            drawDialogBox(0, 0, 208, 254, 4, title,
                    paramGraphics);
        } else {
            drawCheckerboard(paramGraphics, panelX, panelY, panelWidth, panelHeight);
            drawDialogBox(panelX, panelY, panelWidth, panelHeight, 4,
                    title, paramGraphics);
        }
    }

    /**
     * Draws the button set for menuMode; custom options follow optionMode, with 0 the left button
     * only, 1 the right only, and any other value both.
     */
    private final void paintMenu(Graphics paramGraphics) {
        if (menuMode == 2)
            drawOption(paramGraphics, actionOk);
        else if (menuMode == 1) {
            drawOption(paramGraphics, actionYes);
            drawOption(paramGraphics, actionNo);
        } else if (menuMode == 3)
            drawOption(paramGraphics, 3);
        else if (menuMode == 0)
            switch (optionMode) {
            case 0:
                drawOption(paramGraphics, 30);
                break;
            case 1:
                drawOption(paramGraphics, 31);
                break;
            default:
                drawOption(paramGraphics, 30);
                drawOption(paramGraphics, 31);
            }
    }

    /**
     * Draws every wrapped line one font height apart from scrollOffset, clipped to the text area
     * plus 20 pixels of width, so lines of other pages fall outside the clip. The caller's clip is
     * saved and put back afterwards.
     */
    private final void paintText(Graphics g) {
        int x = textX;
        int y = scrollOffset;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        g.setClip(textX, textY, textWidth + 20, textAreaHeight);

        if (wrappedLines == null) {
            return;
        }

        for (int i = 0; i < wrappedLines.length; i++) {
            g.drawString(wrappedLines[i], x, y,
                    Graphics.TOP | Graphics.LEFT);
            y += GameText.fontHeight;
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Sets the shared text geometry and returns to the first page. Widths are rounded to whole
     * font heights plus 3, and the area height down to whole lines so a page step of
     * textAreaHeight moves by whole lines.
     */
    private final void layout(boolean mode) {
        fullScreen = mode;
        if (fullScreen) {
            textX = 9;
            textY = topMargin + 4;
            textWidth = 208 - textX - scrollBarWidth
                    - 2;
            textWidth = textWidth / GameText.fontHeight
                    * GameText.fontHeight + 3;
            // If the text's right edge lands within 4 pixels of the scroll bar, one more column is
            // dropped: with a 13-pixel font the width is 14 * 13 + 3 = 185, ending at 194, 3 short
            // of 197, so it becomes 13 * 13 + 3 = 172.
            if (Math.abs(textX + textWidth - scrollBarX) < 4)
                textWidth = (textWidth / GameText.fontHeight - 1)
                        * GameText.fontHeight + 3;
            textAreaHeight = 254 - topMargin - bottomMargin;
            textAreaHeight = textAreaHeight / GameText.fontHeight
                    * GameText.fontHeight;
            scrollOffset = textY;
            pageIndex = 0;
        } else {
            // Panel text is inset 15 pixels on each side and starts 5 pixels plus the title margin
            // down; 30 pixels at the bottom stay clear for the buttons.
            textX = panelX + 15;
            textY = panelY + 5 + topMargin;
            textWidth = panelWidth - 30;
            textWidth = textWidth / GameText.fontHeight * GameText.fontHeight + 3;
            textAreaHeight = panelHeight - 5 - 30 - topMargin;
            textAreaHeight = textAreaHeight / GameText.fontHeight * GameText.fontHeight;
            scrollOffset = textY;
            pageIndex = 0;
        }
    }

    /**
     * Splits at every sep and keeps empty pieces, so a, newline, b, newline gives a, b and an
     * empty string; with no separator the original text is the single element.
     */
    public final static String[] splitByChar(String text, char sep) {

        Vector output = null;
        char[] stringChars = text.toCharArray();
        char bufChar;
        int start = 0;

        for (int i = 0; i < stringChars.length; i++) {
            bufChar = stringChars[i];
            if (bufChar == sep) {
                if (output == null)
                    output = new Vector();

                output.addElement(new String(stringChars, start, (i - start)));
                start = i + 1;
            }
        }

        if (output == null) {
            return new String[] { text };
        } else {
            output.addElement(new String(stringChars, start,
                    (stringChars.length - start)));
            String[] lines = new String[output.size()];
            output.copyInto(lines);

            return lines;
        }
    }

    /**
     * lineWidth limits the first segment and maxWidth every later one. Text that fits in lineWidth
     * is only split at newlines; otherwise each newline-separated segment is kept whole when it
     * fits and broken by splitWord when not.
     */
    public final static String[] wrapWords(
    String info, Font font, int lineWidth, int maxWidth) {

        boolean splitNewLine = (info.indexOf('\n') != -1);
        int infoWidth = font.stringWidth(info);
        // If the string is narrower than the line, return it:
        if (infoWidth <= lineWidth) {
            // Split the String up at newlines anyway:
            if (splitNewLine) {
                return splitByChar(info, '\n');
            }

            return new String[] { info };
        } else // The string is bigger than the width, so split it...
        {
            // If it contains newlines, split them first:
            Vector output = new Vector();
            if (splitNewLine) {

                // Split String into separate Strings at newlines

                String subString;
                int subWidth;
                char[] stringChars = info.toCharArray();
                char bufChar;
                int charAmount = 0;
                for (int i = 0; i < stringChars.length; i++) {
                    bufChar = stringChars[i];
                    charAmount++;

                    // A segment ends at a newline, which is left out, or at the last character,
                    // which is kept.
                    if (bufChar == '\n' || i == stringChars.length - 1) {
                        subString = null;
                        if (i == stringChars.length - 1) {
                            subString = new String(stringChars, i - charAmount
                                    + 1, charAmount);
                        }
                        else {
                            subString = new String(stringChars, i - charAmount
                                    + 1, charAmount - 1);
                        }

                        subWidth = font.stringWidth(subString);
                        if (subWidth <= lineWidth) {
                            output.addElement(subString);
                        } else {
                            // splitWord's fourth and fifth parameters receive lineWidth and
                            // maxWidth in that order, and it breaks lines at the fifth, so
                            // maxWidth is the limit applied to this segment.
                            splitWord(subString, font, subWidth, lineWidth,
                                    maxWidth, output);
                        }
                        charAmount = 0;
                        // Every segment after the first uses maxWidth.
                        lineWidth = maxWidth;
                    }

                }
            }
            else { // just has to split up one row
                splitWord(info, font, infoWidth, lineWidth, maxWidth, output);
            }
            // Return the array of Strings
            String[] lines = new String[output.size()];
            output.copyInto(lines);

            return lines;
        }
    }

    /**
     * Breaks info into the longest prefixes whose width stays within the fifth argument and
     * appends each to output. At each i it measures the run from charAmount up to i; once that
     * exceeds the limit, the run minus its last character is emitted and the next run starts at
     * that character. With 12-pixel characters and a 30-pixel limit, at i = 3 the run is 36 wide,
     * so two characters are emitted and the next run starts at index 2.
     */
    public final static void splitWord(String info, Font font, int swidth,
            int maxWidth,
            int lineWidth, Vector output) {

        int infoLength = info.length();
        try {
            int charAmount = 0;
            for (int i = 0; i < info.length(); i++) {

                if (font.stringWidth(info.substring(charAmount, i)) > lineWidth) {
                    output.addElement(info.substring(charAmount, i - 1));
                    charAmount = i - 1;
                }

            }
            output.addElement(info.substring(charAmount));

        }
        catch (ArithmeticException e) {
            // The exception is only reported on the console; lines already added stay in output,
            // and swidth appears only in this report.
            System.out.println("unable to split: " + e);
            e.printStackTrace();
            System.out.println("complete width=" + swidth
                    + " number of chars=" + infoLength);
        }
    }

    public final void dismiss() {
        // Clearing showDialog also ends the animation loop in handleTask at its next check.
        showDialog = false;
        // Clearing buttonsVisible as well returns painting and input to the dialog view.
        buttonsVisible = false;
    }

    /**
     * Pages like a scroll-bar tap in pointerReleased, but on every drag event, so a long drag over
     * the track can move several pages.
     */
    public final void pointerDragged(int x, int y) {
        if (x > scrollBarX - 3
                && x < scrollBarX + scrollBarWidth + 3
                && y > textY - 3
                && y < textY + pageIndex
                        * textAreaHeight / pageCount) {
            if (pageIndex == 0) {
                return;
            }
            scrollOffset += textAreaHeight;
            pageIndex -= 1;
            repaint();
            serviceRepaints();
        } else if (x > scrollBarX - 3
                && x < scrollBarX + scrollBarWidth + 3
                && y > textY + (pageIndex)
                        * textAreaHeight / pageCount + textAreaHeight / pageCount
                && y < textY + textAreaHeight) {
            if (pageIndex == pageCount - 1) {
                return;
            }
            scrollOffset -= textAreaHeight;
            pageIndex += 1;
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Task 0 is the waiting loop; it runs on the calling thread until showDialog turns false, set
     * by dismiss, a key or tap handler, or the countdown. Each frame moves the ticks 7 pixels
     * (tickGap - 1) and, past x = 29 + 150 + 8 * 4 + 1 = 212, restarts them at 22. Other task
     * codes do nothing.
     */
    public final void handleTask(int task, Object data) {
        switch (task) {
        case 0:
            showDialog = true;
            long frameEnd = 0L;
            while (showDialog) {
                animX = animX == 0 ? scrollStartX : animX;
                animX += tickGap - 1;
                if (animX > (208 - barWidth) / 2 + barWidth + tickGap
                        * 4 + 1) {
                    animX = scrollStartX;
                }
                // At zero the prompt replaces the waiting view with focus on the left button, and
                // clearing showDialog ends the loop after this frame's repaint.
                if (countdown <= 0) {
                    if (!buttonsVisible) {
                        buttonsVisible = true;
                        okFocused = true;
                        showDialog = false;
                    }
                } else {
                    countdown -= 1;
                }
                repaint();
                serviceRepaints();
                // Paces frames to about 125 ms: 100 + 25 minus the time since the previous frame
                // ended. If a frame took 40 ms, it sleeps 85 ms. On the first pass frameEnd is 0, so the
                // result is negative and there is no sleep.
                long delay = 100L - (System.currentTimeMillis() - frameEnd) + 25L;
                try {
                    if (delay > 0L) {
                        Thread.sleep(delay);
                    }
                }
                catch (InterruptedException e) {
                }
                frameEnd = System.currentTimeMillis();
            }
        default:
            break;
        }
    }
}
