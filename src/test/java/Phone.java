import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;


// Runs the MIDlet in-process on MicroEmulator's headless phone with the Siemens key codes.
class Phone {
    static final int SOFT1 = -1, SOFT2 = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26;

    static javax.microedition.midlet.MIDlet app;

    static void start(String... extra) {
        // --usesystemclassloader loads the MIDlet with the test's class loader, so tests read and
        // set the same static fields the game uses.
        List<String> args = new ArrayList<>(Arrays.asList("--usesystemclassloader", "--device", "org/microemu/device/default/siemens.xml", "midlet"));
        args.addAll(Arrays.asList(extra));
        Headless.main(args.toArray(new String[0]));
        app = MIDletBridge.getCurrentMIDlet();
        // start returns only once the main menu is ready for keys.
        menu();
    }

    // waits for the main menu and returns it
    static MenuCanvas menu() {
        waitFor(() -> current() instanceof MenuCanvas && ((MenuCanvas) current()).state == MenuCanvas.STATE_MENU);
        return (MenuCanvas) current();
    }

    static <T> T screen(Class<T> type) {
        waitFor(() -> type.isInstance(current()));
        return type.cast(current());
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(app).getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    // presses and releases each key, waiting until the screen has taken it and had time to act
    static void press(int... codes) {
        for (int code : codes) {
            DisplayAccess display = display();
            Displayable screen = display.getCurrent();
            if (screen instanceof MenuCanvas) {
                MenuCanvas menu = (MenuCanvas) screen;
                // Cleared so the wait below cannot pass on an earlier press of the same key.
                menu.lastKeyCode = 0;
                display.keyPressed(code);
                waitFor(() -> menu.lastKeyCode == code && !menu.keyPending);
            } else {
                // Other screens give no such signal and get only the fixed pause.
                display.keyPressed(code);
            }
            // Keeps each key down for 100 ms before releasing it.
            sleep(100);
            display.keyReleased(code);
        }
    }

    // chooses the screen's first command, as its soft key does on the phone
    static void command() throws Exception {
        Displayable screen = current();
        // getCommands is not public on Displayable, so it is reached by reflection.
        java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        // A screen without commands throws here.
        Object first = ((java.util.Vector<?>) commands.invoke(screen)).elementAt(0);
        display().commandAction((javax.microedition.lcdui.Command) first, screen);
    }

    // holds a key in the race for the given number of frames
    static void hold(int code, int frames) {
        display().keyPressed(code);
        // Assumes 55 ms a frame, so 3 frames hold the key for 165 ms.
        sleep(frames * 55L);
        display().keyReleased(code);
    }

    static void waitFor(BooleanSupplier condition) {
        // Gives up after 60 seconds and names the screen shown at that moment.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out on " + (app == null ? null : current()));
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrown unchecked so callers need not declare InterruptedException.
            throw new RuntimeException(e);
        }
    }
}
