/*
 * Tests the menu's settings, help, about, rate and exit controls on one shared canvas. The setup
 * forces state 1 and calls stage.closeMenu, so no panel is left open from an earlier test. The
 * settings test uses reflection to swap the canvas's private players array for counting fakes.
 * That shows which start calls the music and sound switches let through. The rate and exit tests
 * check what the game hands to the device and that the exit advert's own exit ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.microedition.media.Control;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

    static MainCanvas game;

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.start();
    }

    @Before
    public void menu() {
        GameState.state = 1;
        game.stage.closeMenu();
    }

    /** Counts start calls, standing in for a MIDI player on a machine without sound. */
    static final class CountingPlayer implements Player {
        /**
         * Every method but start does nothing; getState reports REALIZED and there are no
         * controls.
         */
        int started;
        public void start() { ++this.started; }
        public void realize() {}
        public void prefetch() {}
        public void stop() {}
        public void deallocate() {}
        public void close() {}
        public int getState() { return REALIZED; }
        public void setLoopCount(int count) {}
        public long setMediaTime(long time) { return time; }
        public long getMediaTime() { return 0; }
        public long getDuration() { return 0; }
        public String getContentType() { return "audio/midi"; }
        public void addPlayerListener(PlayerListener listener) {}
        public void removePlayerListener(PlayerListener listener) {}
        public Control[] getControls() { return new Control[0]; }
        public Control getControl(String type) { return null; }
    }

    @Test
    public void settingsSwitchesAreHonouredAndThePanelCloses() throws Exception {
        CountingPlayer[] players = new CountingPlayer[4];
        Player[] slots = new Player[4];
        for (int i = 0; i < 4; ++i) {
            slots[i] = players[i] = new CountingPlayer();
        }
        // The assertions below show playMusic(0) and playSound(1) starting slots 0 and 1; all four
        // slots are filled with fakes.
        Field field = MainCanvas.class.getDeclaredField("players");
        field.setAccessible(true);
        field.set(game, slots);

        // The tap sets giftOpen at once; 40 frames later state is 2 and factoryX has slid to -1.7.
        Emulator.tap(-0.355F, 0.0F);
        assertTrue(game.stage.giftOpen);
        Emulator.frames(40);
        assertEquals(2, GameState.state);
        assertEquals(-1.7F, game.stage.factoryX, 0.0F);

        // The music icon switches what playMusic checks, the speaker what playSound checks.
        Emulator.tap(-0.12F, 0.13F);
        assertFalse(GameState.musicOn);
        Emulator.tap(-0.12F, -0.13F);
        assertFalse(GameState.sfxOn);
        game.playMusic(0);
        game.playSound(1);
        // With both switches off, neither call starts a player; after both are switched back on,
        // each call starts its player once.
        assertEquals(0, players[0].started + players[1].started);
        Emulator.tap(-0.12F, 0.13F);
        Emulator.tap(-0.12F, -0.13F);
        game.playMusic(0);
        game.playSound(1);
        assertEquals(1, players[0].started);
        assertEquals(1, players[1].started);

        // Back slides factoryX to 0 over 40 frames, returns to state 1 and leaves giftOpen and
        // exiting false.
        Emulator.tap(-0.85F, -0.85F);
        Emulator.frames(40);
        assertEquals(1, GameState.state);
        assertEquals(0.0F, game.stage.factoryX, 0.0F);
        assertFalse(game.stage.giftOpen || game.stage.exiting);
    }

    @Test
    public void helpAndAboutOpenAndClose() {
        // Help (state 3) needs frames to slide open and shut. About (state 20) opens and closes on
        // the tap alone.
        Emulator.tap(-0.355F, -0.28F);
        Emulator.frames(40);
        assertEquals(3, GameState.state);
        Emulator.tap(-0.85F, -0.85F);
        Emulator.frames(40);
        assertEquals(1, GameState.state);
        assertFalse(game.stage.helpOpen);

        Emulator.tap(0.358F, -0.28F);
        assertEquals(20, GameState.state);
        Emulator.tap(-0.85F, -0.85F);
        assertEquals(1, GameState.state);
    }

    @Test
    public void rateUsHandsTheStoreAddressToTheDevice() throws Exception {
        // The address reaches the test through the Emulator listener, which lastUrl waits for.
        Emulator.tap(0.355F, 0.0F);
        assertEquals("http://store.ovi.com/publisher/Sample%20Games/", Emulator.lastUrl());
    }

    @Test(timeout = 10000)
    public void exitShowsTheExitAdvertWhoseExitEndsTheMidlet() throws Exception {
        // An advert server that never answers does not hold up the touch.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // The socket accepts nothing and never answers, and with the proxy port pointing at it the
        // advert request goes there; the timeout fails the test if the tap waits on it.
        System.setProperty("http.proxyPort", "" + silent.getLocalPort());
        try {
            Emulator.tap(0.0F, -0.65F);
        } finally {
            silent.close();
            System.setProperty("http.proxyPort", "1");
        }
        // State 24 is the exit advert; pixel (770, 470) near the bottom-right of the 800 by 480
        // screen is its exit, after which the bridge no longer holds this MIDlet.
        assertEquals(24, GameState.state);
        game.pointerPressed(770, 470);
        game.pointerReleased(770, 470);
        assertNotSame(Emulator.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
