import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once per test JVM in MicroEmulator's headless mode, with the MIDlet's classes
 * taken from the class path, and runs the tests' keys, taps and frames on the emulator's event
 * thread, where its own repaints run too.
 */
public abstract class GameDriver {

    static HighwayExteremRacing midlet;
    static GameCanvas game;
    static Image shot;
    static Graphics screen;

    @BeforeClass
    public static void startGame() throws Exception {
        // All test classes in one JVM share a single emulator and game.
        if (midlet != null) {
            return;
        }
        // The 240 by 320 device matches shot, so frames drawn into shot have the screen's size.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "HighwayExteremRacing"});
        midlet = (HighwayExteremRacing) MIDletBridge.getCurrentMIDlet();
        // The canvas becomes current some time after main returns, so the test polls for it.
        while (Display.getDisplay(midlet).getCurrent() == null) {
            Thread.sleep(20);
        }
        game = (GameCanvas) Display.getDisplay(midlet).getCurrent();
        shot = Image.createImage(240, 320);
        screen = shot.getGraphics();
        // Waits up to about 10 s (400 × 25 ms) for the main menu, and goes on even if it never
        // opens.
        for (int i = 0; i < 400 && GameState.state != 2; i++) {
            Thread.sleep(25);
        }
    }

    // runs r on the event thread and waits for it; what r throws is thrown here
    static void ui(final Runnable r) {
        final Throwable[] thrown = new Throwable[1];
        final boolean[] done = new boolean[1];
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
            // done is set under its lock after r has run, so the waiting test cannot miss the
            // notify.
            synchronized (done) {
                done[0] = true;
                done.notify();
            }
        });
        synchronized (done) {
            while (!done[0]) {
                try {
                    done.wait();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // Errors, failed assertions among them, pass through unwrapped; anything else is wrapped.
        if (thrown[0] instanceof Error) {
            throw (Error) thrown[0];
        }
        if (thrown[0] != null) {
            throw new RuntimeException(thrown[0]);
        }
    }

    static void frames(int n) {
        ui(() -> {
            for (int i = 0; i < n; i++) {
                // Each paint is one game frame, drawn into shot.
                game.paint(screen);
            }
        });
    }

    static void key(int code) {
        ui(() -> {
            // Press and release come in one event, so no key is left held.
            game.keyPressed(code);
            game.keyReleased(code);
        });
    }

    static void press(int gameAction) {
        key(game.getKeyCode(gameAction));
    }

    // a tap at a point of game space, drawn on the next frame first so that its buttons are noted
    static void tap(float x, float y) {
        frames(1);
        ui(() -> {
            game.pointerPressed(MenuController.sx(x), MenuController.sy(y));
            game.pointerReleased(MenuController.sx(x), MenuController.sy(y));
        });
    }

    // puts the game on a screen with an item selected, as the keys would leave it
    static void show(int state, int index) {
        ui(() -> {
            GameState.state = state;
            // The selection is set too, since keys and taps act on menuIndex.
            game.menuIndex = index;
        });
    }
}
