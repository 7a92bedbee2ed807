/*
 * Drives the game's demo through the headless emulator. The setup forces the menu state and taps
 * into the demo. Each test then steps frames and touches by hand, and checks state numbers, stage
 * flags and the shared projectile pool. laid counts the live pool entries, so each wave can be
 * compared with its hazardCounts entry. The canvas is started once per class and shared, so
 * neither test may rely on where the other left it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class DemoTest {

    /**
     * Set once by start and shared by both tests, so positions and flags carry over from one test
     * to the next.
     */
    static MainCanvas game;

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.start();
    }

    @Before
    public void demo() {
        // Forcing state 1 puts the canvas on the menu whatever the last test left, so the
        // following tap reaches the control that opens the demo (state 16, as the test checks).
        GameState.state = 1;
        Emulator.tap(0.355F, 0.255F);
    }

    /**
     * An entry counts as laid when its x is above -400, the value this test writes to park a piece
     * off screen.
     */
    static int laid() {
        int count = 0;
        for (int i = 0; i < game.projectiles.length; ++i) {
            if (game.projectiles[i].x > -400.0F) {
                ++count;
            }
        }
        return count;
    }

    @Test
    public void demoWaitsForATapThenPlaysWaveAfterWaveUntilAHazard() {
        assertEquals(16, GameState.state);
        assertTrue(game.stage.waitingForTap);
        // The first demo wave uses hazardCounts[20], past entries 0 to 19 that the twenty levels
        // use, and the next wave uses entry 21.
        assertEquals(GameState.hazardCounts[20], laid());
        float x = game.projectiles[0].x;
        Emulator.frames(5);
        // While waitingForTap holds, frames leave the pieces where they are.
        assertEquals(x, game.projectiles[0].x, 0.0F);

        // A press alone clears waitingForTap, and three frames later the first piece has moved
        // left.
        Emulator.press(0.0F, 0.0F);
        assertFalse(game.stage.waitingForTap);
        Emulator.frames(3);
        Emulator.release(0.0F, 0.0F);
        assertTrue(game.projectiles[0].x < x);

        // Once every piece has scrolled off, the next wave comes from the next table entry.
        for (int i = 0; i < game.projectiles.length; ++i) {
            game.projectiles[i].x = -400.0F;
        }
        for (int i = 0; i < game.pickups.length; ++i) {
            game.pickups[i].x = -100.0F;
        }
        Emulator.frames(1);
        assertEquals(1, game.stage.wave);
        assertEquals(GameState.hazardCounts[21], laid());

        // A kind 1 hazard put initialSpeed ahead of the monkey reaches it within the next frame,
        // and the hit moves the demo to state 22.
        game.projectiles[0].kind = 1;
        game.projectiles[0].x = game.monkey.screenX + game.initialSpeed;
        game.projectiles[0].y = game.monkey.screenY;
        Emulator.frames(1);
        assertEquals(22, GameState.state);

        // The (0.01, -0.32) tap restarts at wave 0 waiting for a tap; 200 frames with no input end
        // in state 22 again, and (-0.18, -0.25) returns to the menu.
        Emulator.tap(0.01F, -0.32F);
        assertEquals(16, GameState.state);
        assertTrue(game.stage.waitingForTap);
        assertEquals(0, game.stage.wave);
        Emulator.tap(0.0F, 0.0F);
        Emulator.frames(200);
        assertEquals(22, GameState.state);
        Emulator.tap(-0.18F, -0.25F);
        assertEquals(1, GameState.state);
    }

    @Test
    public void pauseAppStopsTheDemoUntilTheNextTap() {
        // The tap starts the pieces moving before pauseApp; after it, stage.paused holds and five
        // frames move neither the first piece nor the monkey until a press clears the flag.
        Emulator.tap(0.0F, 0.0F);
        Emulator.frames(2);
        Emulator.midlet.pauseApp();
        assertTrue(game.stage.paused);
        float x = game.projectiles[0].x;
        float y = game.monkey.screenY;
        Emulator.frames(5);
        assertEquals(x, game.projectiles[0].x, 0.0F);
        assertEquals(y, game.monkey.screenY, 0.0F);
        Emulator.press(0.0F, 0.0F);
        assertFalse(game.stage.paused);
        Emulator.frames(1);
        assertTrue(game.projectiles[0].x < x);
    }
}
