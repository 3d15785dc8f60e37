import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Test helper: starts LVDPool once per test JVM in MicroEmulator's headless launcher (record stores
 * in memory) and drives it with the default device's key codes on the emulator's event thread.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static LVDPool midlet;

    static synchronized LVDPool start() {
        if (midlet == null) {
            Headless.main(new String[] {"--appclassloader", "system", "LVDPool"});
            midlet = (LVDPool) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    /**
     * A new LVDPool on the same record stores, started the way the emulator starts its MIDlet
     * (Common.startMidlet, which ends the one still running first).
     */
    static LVDPool restart() throws Exception {
        start();
        Method startMidlet = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
        startMidlet.setAccessible(true);
        startMidlet.invoke(MIDletBridge.getMicroEmulator(), LVDPool.class, ended() ? null : MIDletBridge.getMIDletAccess(midlet));
        midlet = (LVDPool) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    static GameCanvas canvas() {
        return midlet.canvas;
    }

    static void on(Runnable r) {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        try {
            assertTrue("event thread", done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void key(int code) {
        on(() -> {
            canvas().keyPressed(code);
            canvas().keyReleased(code);
        });
    }

    /** Holds code down until condition holds after a frame, then lets it go. */
    static void hold(int code, BooleanSupplier condition) {
        on(() -> canvas().keyPressed(code));
        boolean[] released = {false};
        await("a held key", () -> {
            on(() -> {
                if (!released[0] && condition.getAsBoolean()) {
                    canvas().keyReleased(code);
                    released[0] = true;
                }
            });
            return released[0];
        });
    }

    static void keys(int... codes) {
        for (int code : codes) {
            key(code);
        }
    }

    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (state " + canvas().state + ")");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits until the main menu has revealed its items and its ball rests on one. */
    static void menuReady() {
        MenuRenderer r = canvas().renderer;
        await("main menu ready", () -> canvas().state == 3 && r.revealDone == 1 && r.sliding == 0
                && r.revealedRows >= GameSettings.menuItems.length && r.slideY == r.slideTarget);
    }

    /**
     * Waits, as a person reads the sound question before answering it, until it shows and loading
     * has finished: the question can show while loadImages still makes the music player and reads
     * the record stores.
     */
    static void soundQuestion() {
        await("the sound question after loading", () -> canvas().state == 1 && !loading());
    }

    /** Whether a thread is still in MenuRenderer.run, which waits a second, then calls loadImages. */
    private static boolean loading() {
        for (StackTraceElement[] trace : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : trace) {
                if (frame.getClassName().equals("MenuRenderer") && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** From the start of a new LVDPool: loading, logo, sound question (music on), title, main menu. */
    static void boot() {
        soundQuestion();
        key(LEFT_SOFT);
        await("title prompt", () -> canvas().renderer.introDelay >= 40);
        key(FIRE);
        menuReady();
    }

    /**
     * The main menu, reached through the program's own showMainMenu when a test left elsewhere, or
     * through a new start when a test ended the MIDlet. A practice left that way is left as the
     * practice menus leave it.
     */
    static void mainMenu() {
        start();
        if (MIDletBridge.getCurrentMIDlet() != midlet) {
            try {
                restart();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        if (canvas().state < 3) {
            boot();
        } else {
            on(() -> {
                GameSession.practiceMode = 0;
                canvas().showMainMenu();
            });
            menuReady();
        }
    }

    /** Whether the MIDlet has ended: the emulator's launcher is current again. */
    static boolean ended() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /**
     * Moves the main menu's ball to item (counted as in menu 3; menu 4 puts continue first while a
     * game is on) and opens it.
     */
    static void openMainItem(int item) {
        MenuRenderer r = canvas().renderer;
        item += GameSettings.gameLoaded;
        while (r.menuIndex < item) {
            key(DOWN);
            menuReady();
        }
        key(FIRE);
    }
}
