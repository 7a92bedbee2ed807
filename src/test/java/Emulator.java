/*
 * Every test class calls start once: it launches the MIDlet headless on an 800 by 480 device,
 * takes its canvas out through reflection and sets canvas.thread to null, after which tests step
 * the game by calling paint through frames. press, release and tap convert positions in stage
 * units into pixels with stage.screenX and screenY before calling the canvas pointer handlers. A
 * message listener records each address the game passes to platformRequest so lastUrl can return
 * the latest.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Starts the MIDlet in MicroEmulator without a window, then steps its frames and touches by hand.
 */
final class Emulator {

    /**
     * Kept so tests can call pauseApp and startApp and compare it with the bridge's current
     * MIDlet.
     */
    static JourneyToJungle midlet;
    static MainCanvas canvas;
    /**
     * Graphics of an off-screen image of the device size; frames paints onto it.
     */
    static Graphics graphics;
    // The addresses the game handed to the device through platformRequest.
    static final Vector urls = new Vector();

    static MainCanvas start() throws Exception {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                // Only emulator messages starting with this prefix are kept, and only the text
                // after it is stored.
                String prefix = "MIDlet requests that the device handle the following URL: ";
                if (text != null && text.startsWith(prefix)) {
                    urls.addElement(text.substring(prefix.length()));
                }
            }
        });
        // With the system class loader the MIDlet's classes are the same ones the tests load,
        // which the cast below and the tests' direct reads of GameState need.
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "800", "480",
                "JourneyToJungle"});
        midlet = (JourneyToJungle) MIDletBridge.getCurrentMIDlet();
        Field field = JourneyToJungle.class.getDeclaredField("canvas");
        field.setAccessible(true);
        canvas = (MainCanvas) field.get(midlet);
        canvas.thread = null;
        Thread.sleep(100);
        graphics = Image.createImage(800, 480).getGraphics();
        return canvas;
    }

    static void tapSlot(int slot) {
        // Slots 0 to 5 lie in two rows of three at x -0.4, 0 and 0.4, with y 0.4 then -0.1; slots
        // 6 to 9 lie on one row at y -0.55 from x -0.6. For slot 4, x = -0.4 + 1 * 0.4 = 0 and y =
        // 0.4 - 1 * 0.5 = -0.1; for slot 7, x = -0.6 + 0.4 = -0.2.
        tap(slot < 6 ? -0.4F + slot % 3 * 0.4F : -0.6F + (slot - 6) * 0.4F,
                slot < 6 ? 0.4F - slot / 3 * 0.5F : -0.55F);
    }

    /** Starts a level from the levels screen; it must be unlocked and not show the tip. */
    static void play(int level) {
        GameState.state = 5;
        // Ten levels to a page: level 20 gives page 1 and slot 9, level 2 gives page 0 and slot 1.
        canvas.worldPage = (level - 1) / 10;
        tapSlot((level - 1) % 10);
        assertEquals(10, GameState.state);
        tap(0.0F, 0.0F);
        assertEquals(11, GameState.state);
    }

    static void frames(int count) {
        for (int i = 0; i < count; ++i) {
            canvas.paint(graphics);
        }
    }

    static void tap(float x, float y) {
        press(x, y);
        release(x, y);
    }

    static void press(float x, float y) {
        canvas.pointerPressed(canvas.stage.screenX(x), canvas.stage.screenY(y));
    }

    static void release(float x, float y) {
        canvas.pointerReleased(canvas.stage.screenX(x), canvas.stage.screenY(y));
    }

    static String lastUrl() throws InterruptedException {
        // The pause gives a request made by the last touch time to reach the listener; null means
        // no address has been recorded yet.
        Thread.sleep(300);
        return urls.isEmpty() ? null : (String) urls.lastElement();
    }
}
