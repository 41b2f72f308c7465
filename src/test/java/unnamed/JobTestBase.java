/*
 * Shared plumbing for the scenario tests. Each test class gets one StandInServer and a MIDlet
 * started against it, plus helpers that navigate the menus and read private fields by reflection.
 * Waits have a 20-second limit. Actions run on the MIDlet's event thread through onEvent, while
 * waits poll from the test thread and then drain the event queue. Player opens its own socket to
 * the server and speaks the packet protocol directly, with a reader thread queuing every packet it
 * receives. Tests use it to fill the other seats and to check what the MIDlet sends.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import room.GLWorld;
import stubs.StandInServer;

/** Runs the MIDlet against the stand-in server, as a player does, and waits for what it shows. */
public abstract class JobTestBase {
    protected static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // A short server delay keeps most steps fast; a test may raise it for a stage it needs to
        // observe.
        StandInServer.delayMs = 50;
        // Port 0 lets the server take any free port; port() reports it to the JAD and to each
        // Player.
        server = StandInServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Starts the MIDlet and waits for its splash. */
    protected static GLWorld start() throws Exception {
        // Only the Game-Server line of the JAD is replaced, so the client connects to this server.
        GLWorld world = (GLWorld) EmulatorHarness.start("room.GLWorld",
                Collections.singletonMap("Game-Server", "socket://localhost:" + server.port()));
        // The splash is over once the main screen's entered flag is set and that screen is
        // current.
        waitFor(() -> Boolean.TRUE.equals(field(world.getMainScreen(), "entered")) && current() == world.getMainScreen());
        return world;
    }

    /** Starts the MIDlet and goes on from the splash with a tap, to the main menu. */
    protected static GLWorld startToMenu() throws Exception {
        GLWorld world = start();
        EmulatorHarness.tap(100, 100);
        // Waits for the login task's stage to read -1 with the main screen current, which this
        // base treats as reaching the main menu.
        waitFor(() -> world.loginTask.stage == -1 && current() == world.getMainScreen());
        return world;
    }

    /** From the main menu through the game hall item to a table; returns the game screen. */
    protected static GameCanvas toTable(GLWorld world) throws Exception {
        Button[] items = (Button[]) field(world.getMainScreen(), "menuItems");
        // Menu items are private Buttons reached by reflection; index 1 opens the hall.
        onEvent(() -> world.getMainScreen().onAction(items[1], 0));
        waitFor(() -> current() instanceof GameCanvas);
        return (GameCanvas) current();
    }

    /** Opens the match list (main menu item 7) and joins the first match; waits for its notice. */
    protected static void joinFirstMatch(GLWorld world) throws Exception {
        Button[] items = (Button[]) field(world.getMainScreen(), "menuItems");
        onEvent(() -> world.getMainScreen().onAction(items[7], 0));
        waitFor(() -> current() instanceof List);
        List matches = (List) current();
        // The choice goes through the login task's command handler with SELECT_COMMAND, as a list
        // selection would.
        onEvent(() -> world.loginTask.commandAction(List.SELECT_COMMAND, matches));
        // Done once the session holds the match's room info and the notice dialog is showing.
        waitFor(() -> AppUtil.session.getRoomInfo() != null && current() instanceof DialogCanvas);
    }

    protected static Displayable current() {
        return EmulatorHarness.current();
    }

    /** Waits until the condition holds and the screen changes queued by then are done. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        poll(condition);
        // Draining the event thread after the condition holds means the screen changes it
        // triggered are finished before the next step.
        EmulatorHarness.onEventThread(() -> { });
    }

    protected static void poll(BooleanSupplier condition) throws InterruptedException {
        // Checks every 20 ms and fails the test with "timed out" after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    protected static void onEvent(Runnable r) throws InterruptedException {
        EmulatorHarness.onEventThread(r);
    }

    protected static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            // setAccessible allows private fields to be read; getDeclaredField finds only fields
            // declared on the owner's own class, not inherited ones.
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            // A wrong field name fails the test with an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    /** The title and text of a dialog on screen. */
    protected static String dialogText(Displayable d) {
        String[] lines = (String[]) field(d, "wrappedLines");
        // Gives the title, a colon, then the wrapped lines joined with no separator; a dialog with
        // no lines yet gives the title and colon alone.
        return field(d, "title") + ":" + (lines == null ? "" : String.join("", lines));
    }

    /** Taps the middle of a widget. */
    protected static void tap(Widget w) throws InterruptedException {
        // Integer division picks the middle: a widget at x 10 with width 25 is tapped at x 22.
        EmulatorHarness.tap(w.bounds.x + w.bounds.width / 2, w.bounds.y + w.bounds.height / 2);
    }

    /** A second player at the stand-in server, speaking the protocol from the test. */
    protected static final class Player {
        final Socket socket;
        final OutputStream out;
        /**
         * Packets in arrival order; expect takes them from the front and discards those of other
         * types.
         */
        final BlockingQueue<Packet> in = new LinkedBlockingQueue<>();
        String name;
        int seat;

        Player(int stage) throws Exception {
            socket = new Socket(InetAddress.getLoopbackAddress(), server.port());
            out = socket.getOutputStream();
            DataInputStream data = new DataInputStream(socket.getInputStream());
            // Reads with the same framing as NetworkClient.run until the socket fails or closes,
            // then ends quietly, after which expect times out. Only the type is written back, so
            // bytes 4 to 7 of a queued packet stay zero.
            Thread reader = new Thread(() -> {
                try {
                    while (true) {
                        int type = data.readInt();
                        Packet p = new Packet(8 + data.readInt());
                        data.readFully(p.data, 8, p.data.length - 8);
                        p.writeInt(0, type);
                        in.add(p);
                    }
                } catch (Exception e) {
                    // closed
                }
            });
            // Daemon, so a Player left open never keeps the JVM alive.
            reader.setDaemon(true);
            reader.start();
            // Logs in with the given stage value, then asks for an account; the name the server
            // assigns comes back at offset 12 of the account reply.
            send(LoginTask.LOGIN, 48, p -> p.writeInt(8, stage));
            expect(LoginTask.LOGIN | 0x80000000);
            send(LoginTask.ACCOUNT, 132, p -> { });
            name = expect(LoginTask.ACCOUNT | 0x80000000).readString(12, 20);
        }

        void send(int type, int size, java.util.function.Consumer<Packet> body) throws Exception {
            Packet p = new Packet(size);
            p.writeInt(0, type);
            // The header is filled before the body, so a body writer may overwrite any field; the
            // whole buffer goes out in one write.
            p.writeInt(4, size - 8);
            body.accept(p);
            out.write(p.data);
            out.flush();
        }

        /** The next packet of this type, skipping others. */
        Packet expect(int type) throws InterruptedException {
            long end = System.currentTimeMillis() + 20000;
            while (true) {
                // Each poll waits only for what is left of the 20 seconds, so skipped packets
                // never extend the limit.
                Packet p = in.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                assertTrue("no packet 0x" + Integer.toHexString(type), p != null);
                if (p.readInt(0) == type)
                    return p;
            }
        }

        void join(int table) throws Exception {
            send(Room.JOIN, 32, p -> p.writeInt(8, table));
            // The TABLE reply gives this player's absolute seat at offset 20, the same field Room
            // reads as mySeat.
            seat = expect(Room.TABLE).readInt(20);
        }

        /** Asks the server to play for this player (trustee on). */
        void trustee() throws Exception {
            // The flag 1 goes at 8 and the 20-byte name field at 12.
            send(0x21b, 32, p -> { p.writeInt(8, 1); p.writeBytes(12, AppUtil.encodeName(name), 20); });
        }
    }
}
