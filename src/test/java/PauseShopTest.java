/*
 * Covers the in-level pause screen, MIDlet pause and resume, and the shop. The setup unlocks two
 * levels and taps from the menu to the worlds screen. playLevel2 opens the first world and starts
 * level 2. timerThreads counts threads with java.util.Timer's default "Timer-" names, to show that
 * repeated pauseApp and startApp calls add none. tapOk presses at pixel (400, 300) to dismiss the
 * message shown in state 23.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Iterator;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PauseShopTest {

    static MainCanvas game;

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.start();
    }

    @Before
    public void worlds() {
        game.unlockedLevels = 2;
        GameState.state = 1;
        Emulator.tap(-0.35F, 0.25F);
    }

    static void playLevel2() {
        Emulator.tap(0.0F, 0.0F);
        Emulator.play(2);
    }

    static int timerThreads() throws InterruptedException {
        // Waiting first lets a timer thread that was just cancelled finish before the count.
        Thread.sleep(200);
        int count = 0;
        for (Iterator it = Thread.getAllStackTraces().keySet().iterator(); it.hasNext();) {
            if (((Thread) it.next()).getName().startsWith("Timer-")) {
                ++count;
            }
        }
        return count;
    }

    static void tapOk() {
        game.pointerPressed(400, 300);
        game.pointerReleased(400, 300);
    }

    @Test
    public void pauseResumesSettingsAndMenu() throws Exception {
        playLevel2();
        Emulator.frames(3);
        // The top-right tap pauses (state 6) and frames leave the monkey still; (0.2, -0.25)
        // resumes play with screenX unchanged.
        Emulator.tap(0.85F, 0.85F);
        assertEquals(6, GameState.state);
        float x = game.monkey.screenX;
        float y = game.monkey.screenY;
        Emulator.frames(3);
        assertEquals(y, game.monkey.screenY, 0.0F);
        Emulator.tap(0.2F, -0.25F);
        assertEquals(11, GameState.state);
        assertEquals(x, game.monkey.screenX, 0.0F);

        // pauseApp during play moves to the pause state, and startApp keeps the same canvas in the
        // MIDlet.
        Emulator.midlet.pauseApp();
        assertEquals(6, GameState.state);
        Emulator.midlet.startApp();
        Field field = JourneyToJungle.class.getDeclaredField("canvas");
        field.setAccessible(true);
        assertSame(game, field.get(Emulator.midlet));
        // A resume replaces the paused timer instead of adding one.
        int timers = timerThreads();
        for (int i = 0; i < 3; ++i) {
            Emulator.midlet.pauseApp();
            Emulator.midlet.startApp();
        }
        assertEquals(timers, timerThreads());

        // Settings opened from the pause screen show factory2Full, and back returns to pause state
        // 6, not the menu.
        Emulator.tap(0.01F, -0.32F);
        assertEquals(2, GameState.state);
        assertTrue(game.stage.factory2Full);
        Emulator.tap(-0.85F, -0.85F);
        assertEquals(6, GameState.state);
        assertFalse(game.stage.factory2Full);
        Emulator.tap(-0.18F, -0.25F);
        assertEquals(1, GameState.state);
    }

    @Test
    public void shopPagesAndReturnsToWhereItWasOpened() {
        // From the worlds screen the shop is state 13. Tapping right selects item 1 and slides for
        // 40 frames, leaving item 1 at -1.5 and item 2 at 0.
        Emulator.tap(0.75F, 0.58F);
        assertEquals(13, GameState.state);
        Emulator.tap(0.75F, 0.0F);
        assertEquals(1, game.stage.selectedIndex);
        assertTrue(game.stage.shopSliding);
        Emulator.frames(40);
        assertFalse(game.stage.shopSliding);
        assertEquals(-1.5F, game.stage.shopItem1X, 0.0F);
        assertEquals(0.0F, game.stage.shopItem2X, 0.0F);
        Emulator.tap(-0.85F, -0.85F);
        assertEquals(4, GameState.state);

        // From each of these states the shop opens on item 0 and back returns to it. Its button is
        // at (0.75, 0.58) on the levels screen and (0.15, 0.35) on the others.
        int[] from = {5, 6, 8, 12};
        float[] shopX = {0.75F, 0.15F, 0.15F, 0.15F};
        float[] shopY = {0.58F, 0.35F, 0.35F, 0.35F};
        for (int i = 0; i < from.length; ++i) {
            GameState.state = from[i];
            Emulator.tap(shopX[i], shopY[i]);
            assertEquals(13, GameState.state);
            assertEquals(0, game.stage.selectedIndex);
            Emulator.tap(-0.85F, -0.85F);
            assertEquals(from[i], GameState.state);
        }
    }

    @Test
    public void purchasesCostBananasAndServeTheNextLevelOnce() {
        // With 40 bananas, the first item costs 30 and leaves 10, which is saved at once, as a new
        // RecordStorage reads back 10.
        game.bananaTotal = 40;
        Emulator.tap(0.75F, 0.58F);
        Emulator.tap(-0.305F, 0.205F);
        assertEquals(23, GameState.state);
        assertEquals("Bought", game.stage.message);
        assertEquals(10, game.bananaTotal);
        assertEquals(10, new RecordStorage().loadTotalBanana());
        tapOk();
        assertEquals(13, GameState.state);

        // Too few bananas change nothing.
        Emulator.tap(-0.302F, -0.22F);
        assertEquals("Not enough bananas", game.stage.message);
        assertEquals(10, game.bananaTotal);
        tapOk();
        // A later purchase replaces the pending one.
        Emulator.tap(-0.315F, 0.0F);
        assertEquals(0, game.bananaTotal);
        tapOk();

        Emulator.tap(-0.85F, -0.85F);
        // The pending purchase makes level 2 start with the monkey shrunk. Repeating from state 8
        // starts without it, so it is used once.
        playLevel2();
        assertTrue(game.monkey.shrunk);
        GameState.state = 8;
        Emulator.tap(0.01F, -0.32F);
        assertFalse(game.monkey.shrunk);
    }

    @Test
    public void locksSayLockedAndTheGiftOpensTheStore() throws Exception {
        // On the second page the item at (-0.3, 0) is locked; on the next page the gift at
        // (-0.305, 0.01) hands the store address to the device.
        Emulator.tap(0.75F, 0.58F);
        Emulator.tap(0.75F, 0.0F);
        Emulator.frames(40);
        Emulator.tap(-0.3F, 0.0F);
        assertEquals(23, GameState.state);
        assertEquals("Locked", game.stage.message);
        tapOk();
        Emulator.tap(0.75F, 0.0F);
        Emulator.frames(40);
        Emulator.tap(-0.305F, 0.01F);
        assertEquals("http://store.ovi.com/publisher/Sample%20Games/", Emulator.lastUrl());
    }
}
