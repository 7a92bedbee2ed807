/*
 * Runs a stub advert server as a separate Java process on a free port, makes that port the HTTP
 * proxy port and starts the game in the emulator. It checks that a 640 px advert image was loaded
 * and that state 19 is reached after 82 frames. Taps at two points must each open an address with
 * the fixed click-through prefix while the state stays 19.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class AdvertTest {

    @Test
    public void theServedAdvertIsShownAndItsTapsOpenTheClickThroughAddress() throws Exception {
        // Binding port 0 yields a free port, which is released at once for the stub to use.
        ServerSocket free = new ServerSocket(0);
        String port = "" + free.getLocalPort();
        free.close();
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/AdServer.java", port).inheritIO().start();
        try {
            // Waits up to 100 tries of 100 ms for the stub to accept connections.
            for (int i = 0; i < 100; ++i) {
                try {
                    new Socket("127.0.0.1", Integer.parseInt(port)).close();
                    break;
                } catch (Exception notYet) {
                    Thread.sleep(100);
                }
            }
            // Set before the game starts, so that its HTTP requests go to the stub.
            System.setProperty("http.proxyPort", port);
            MainCanvas game = Emulator.start();
            assertNotNull(game.adImage);
            assertEquals(640, game.adImage.getWidth());
            Emulator.frames(82);
            assertEquals(19, GameState.state);

            String prefix = "http://www.aditute.com/openx-server/www/delivery/ck.php?zoneid=ZONE_ID&n=";
            game.pointerPressed(400, 240);
            game.pointerReleased(400, 240);
            String url = Emulator.lastUrl();
            assertTrue(url, url.startsWith(prefix));
            // Cleared so the next check sees only the second tap's address.
            Emulator.urls.removeAllElements();
            game.pointerPressed(30, 470);
            game.pointerReleased(30, 470);
            assertTrue(Emulator.lastUrl().startsWith(prefix));
            assertEquals(19, GameState.state);
        } finally {
            // The stub process is stopped even when an assertion fails.
            server.destroy();
        }
    }
}
