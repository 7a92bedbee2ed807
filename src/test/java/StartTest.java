/*
 * Follows a fresh launch: 82 frames take state 0 to advert state 19. With no advert server,
 * adImage stays null and the fallback picture is loaded. The bottom-right skip leads to state 18,
 * and a tap at (0, 0.5) reaches the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashAdvertSkipSplashThenMenu() throws Exception {
        MainCanvas game = Emulator.start();
        assertEquals(0, GameState.state);
        Emulator.frames(82);
        assertEquals(19, GameState.state);
        // Without an advert server the fallback picture stands in.
        assertNull(game.adImage);
        assertNotNull(game.adFallbackImage);
        // Skip, at the bottom right.
        game.pointerPressed(770, 470);
        game.pointerReleased(770, 470);
        assertEquals(18, GameState.state);
        Emulator.tap(0.0F, 0.5F);
        assertEquals(1, GameState.state);
    }
}
