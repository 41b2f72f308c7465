/*
 * Static helper that boots a MIDlet inside MicroEmulator with a display context that draws
 * nowhere. Tests can then read the current screen and inject keys, taps and code on the MIDlet's
 * event thread. start writes a temporary JAD, a copy of the project's JAD with the chosen
 * properties replaced, and ends any earlier MIDlet that is not the emulator's own. Every start in
 * the JVM shares one in-memory record store and one emulator context. Each input helper finishes
 * by queueing an empty task behind the input and waiting for it, so the event it caused has been
 * handled when the helper returns.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs MIDlets in MicroEmulator without a window (as org.microemu.app.Headless does), on the
 * 208x254 device of src/main/device, so tests can use lcdui and drive the screens. The record
 * store is in memory and shared by every MIDlet started in this JVM.
 */
public final class EmulatorHarness {
    /**
     * Static, so data saved by one MIDlet is still there for the next one started in the same JVM.
     */
    private static final MemoryRecordStoreManager RMS = new MemoryRecordStoreManager();
    /**
     * Created on first use by context() and reused for every start.
     */
    private static EmulatorContext context;

    private EmulatorHarness() {
    }

    /**
     * Starts the MIDlet class with the project's JAD, these properties set in it, ending the one
     * started before; returns it after startApp and the screen changes it queued.
     */
    public static synchronized MIDlet start(String midletClass, Map<String, String> props) throws Exception {
        System.setProperty("java.awt.headless", "true");
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        // MIDlets from the emulator's own packages are left alone; only an application MIDlet is
        // destroyed before the new start.
        if (old != null && !old.getClass().getName().startsWith("org.microemu"))
            MIDletBridge.getMIDletAccess(old).destroyApp(true);
        File jad = File.createTempFile("harness", ".jad");
        jad.deleteOnExit();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8")) {
            for (String line : Files.readAllLines(Paths.get("src/main/jad/cardgame.jad"), StandardCharsets.UTF_8)) {
                // Each JAD line is split at its first colon. A key listed in props gets the new
                // value, other lines are copied unchanged, and a line with no colon throws here.
                String key = line.substring(0, line.indexOf(':'));
                w.write((props.containsKey(key) ? key + ": " + props.get(key) : line) + "\n");
            }
        }
        Common emulator = new Common(context());
        emulator.setRecordStoreManager(RMS);
        // Loading the app with the system class loader lets the test cast the returned MIDlet to
        // its own class, as JobTestBase does with GLWorld.
        List<String> args = new ArrayList<>(Arrays.asList("--appclassloader", "system",
                "--device", "org/cardgame/device/device.xml", "--propertiesjad", jad.getPath(), midletClass));
        emulator.initParams(args, new DeviceEntry("harness", null, "org/cardgame/device/device.xml", true, false),
                J2SEDevice.class);
        emulator.initMIDlet(true);
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        // Fails at once if initMIDlet left some other MIDlet current.
        if (m == null || !m.getClass().getName().equals(midletClass))
            throw new IllegalStateException("MIDlet did not start: " + midletClass);
        // An empty task on the event thread waits out the screen changes that startApp queued.
        onEventThread(() -> { });
        return m;
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** Runs r on the MIDlet's event thread after the events queued before it, and waits for it. */
    public static void onEventThread(Runnable r) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events already queued, so waiting for it also waits for
        // them.
        display().getDisplay().callSerially(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        // The 10-second limit turns a stuck event thread into a test failure instead of a hang.
        if (!done.await(10, TimeUnit.SECONDS))
            throw new IllegalStateException("event thread busy");
    }

    /** Presses and releases a key on the current screen (e.g. canvas.getKeyCode(Canvas.FIRE), or '5'). */
    public static void key(int keyCode) throws InterruptedException {
        // Press and release go straight to the display, and the queue is then drained as in start.
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        onEventThread(() -> { });
    }

    /** Taps the current screen at canvas coordinates. */
    public static void tap(int x, int y) throws InterruptedException {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        onEventThread(() -> { });
    }

    private static EmulatorContext context() {
        if (context == null) {
            context = new EmulatorContext() {
                private final DisplayComponent component = new NoUiDisplayComponent();
                private final InputMethod input = new J2SEInputMethod();
                private final DeviceDisplay display = new J2SEDeviceDisplay(this);
                private final FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return component;
                }

                public InputMethod getDeviceInputMethod() {
                    return input;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return display;
                }

                public FontManager getDeviceFontManager() {
                    return fonts;
                }

                public InputStream getResourceAsStream(String name) {
                    // Resources come from the class of whichever MIDlet is current at lookup time.
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }

                public boolean platformRequest(String url) {
                    // Every platform request is refused.
                    return false;
                }
            };
        }
        return context;
    }
}
