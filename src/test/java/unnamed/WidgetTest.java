package unnamed;

import static org.junit.Assert.*;
import static unnamed.RulesTest.*;
import static unnamed.Widget.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The widget toolkit: the game table's hand and panels, and a vertical button group. */
public class WidgetTest {
    /** Records what widgets report (source, code). */
    static class Recorder implements Listener {
        final List<Object> events = new ArrayList<>();

        public void onAction(Object source, int code) {
            events.addAll(Arrays.asList(source, code));
        }

        public void onAction(Object source, boolean focused) {}

        Object[] take() {
            Object[] e = events.toArray();
            events.clear();
            return e;
        }
    }

    @BeforeClass
    public static void boot() throws Exception {
        enterTable();
    }

    /** Rows: hand card focused, key, hand card focused after it (-1: the hand lost the table's focus). */
    static void navigate(int[]... moves) {
        for (int[] m : moves) {
            canvas.table.moveFocus(1);
            canvas.handView.moveFocus(m[0]);
            canvas.keyPressed(m[1]);
            int at = canvas.table.getFocusedChild() == canvas.handView ? canvas.handView.focusIndex : -1;
            assertEquals(m[0] + " key " + m[1], m[2], at);
        }
    }

    static Button[] buttons(ButtonPanel panel, int dx, int dy) {
        Button[] b = new Button[4];
        for (int i = 0; i < 4; i++) panel.addButton(b[i] = new Button(new Rect(dx * i, dy * i, 40, 20)));
        return b;
    }

    @Test
    public void handNavigatesInTwoRows() {
        deal(ME); // 16 cards: 0-6 above, 7-15 below; bid buttons 0-3 shown
        navigate(new int[][] { { 3, KEY_RIGHT, 4 }, { 0, KEY_LEFT, 6 }, { 6, KEY_RIGHT, 0 }, { 7, KEY_LEFT, 15 },
                { 15, KEY_RIGHT, 7 }, { 3, KEY_DOWN, 11 }, { 11, KEY_UP, 3 }, { 15, KEY_UP, 6 }, { 7, KEY_UP, 0 },
                { 11, KEY_DOWN, -1 }, { 2, KEY_UP, -1 } });
        assertSame(canvas.actionPanel, canvas.table.getFocusedChild());

        bidEnd(ME, 1); // 20 cards: 0-9 above, 10-19 below; play buttons 5-7 shown
        navigate(new int[][] { { 0, KEY_LEFT, 9 }, { 9, KEY_RIGHT, 0 }, { 10, KEY_LEFT, 19 }, { 19, KEY_RIGHT, 10 },
                { 3, KEY_DOWN, 13 }, { 19, KEY_UP, 9 }, { 10, KEY_UP, 0 }, { 15, KEY_DOWN, -1 } });
        assertSame(canvas.actionPanel, canvas.table.getFocusedChild());
        navigate(new int[] { 4, KEY_UP, -1 });
        assertSame(canvas.bidPanel, canvas.table.getFocusedChild());
        assertSame(canvas.bidButtons[6], canvas.bidPanel.getPressed());
    }

    @Test
    public void buttonPanelMovesOverShownButtonsAndReportsOtherKeys() {
        GameTable root = new GameTable(canvas);
        ButtonPanel panel = new ButtonPanel(new Rect(0, 0, 160, 20));
        Button[] b = buttons(panel, 40, 0);
        Recorder rec = new Recorder();
        panel.setListener(rec);
        root.add(panel);
        b[2].visible = false;
        panel.press(0);
        assertSame(panel, root.getFocusedChild());
        root.handleKey(KEY_RIGHT);
        root.handleKey(KEY_RIGHT); // over the hidden b[2]
        assertSame(b[3], panel.getPressed());
        root.handleKey(KEY_RIGHT);
        root.handleKey(KEY_UP);
        root.handleKey(-5);
        assertArrayEquals(new Object[] { panel, KEY_RIGHT, panel, KEY_UP, b[3], 1001 }, rec.take());

        panel.press(2);
        assertTrue(b[2].visible);
        assertSame(b[2], panel.getPressed());
        b[2].enabled = false; // the focused button goes: a key refocuses the first one shown
        root.handleKey(-5);
        assertArrayEquals(new Object[] { b[0], 1001 }, rec.take());
    }

    @Test
    public void verticalTableMovesUpAndDown() {
        GameTable menu = new GameTable(canvas);
        menu.setStyle(131072);
        Button[] b = buttons(menu, 0, 20);
        b[2].enabled = false;
        menu.fireKey = '#';
        Recorder rec = new Recorder();
        menu.setListener(rec);
        menu.moveFocus(0);
        menu.handleKey(KEY_DOWN);
        menu.handleKey(KEY_DOWN); // over the disabled b[2]
        assertSame(b[3], menu.getPressed());
        menu.handleKey(KEY_UP);
        assertSame(b[1], menu.getPressed());
        menu.handleKey(KEY_RIGHT);
        menu.handleKey(keyFire);
        menu.handleKey('#'); // the back key acts as fire
        assertArrayEquals(new Object[] { menu, KEY_RIGHT, menu, keyFire, b[1], 1001 }, rec.take());
    }
}
