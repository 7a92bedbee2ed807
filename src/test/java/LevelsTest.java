/*
 * Exercises the worlds and levels screens and play itself on one shared canvas. The setup resets
 * the unlock count and world page, then taps from the menu to the worlds screen (state 4). Tests
 * page through worlds and check the slot lock rules and the first-level tip. They play level 2 by
 * placing pool entries in front of the monkey and stepping one frame so they collide. Each level's
 * layout is checked against the hazardCounts and bananaCounts tables, and finishing is checked to
 * save progress that a new MainCanvas and RecordStorage read back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class LevelsTest {

    static MainCanvas game;

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.start();
    }

    @Before
    public void worlds() {
        // Tests raise unlockedLevels and the canvas is shared, so each one starts again from a
        // single unlocked level.
        game.unlockedLevels = 1;
        game.worldPage = 0;
        GameState.state = 1;
        Emulator.tap(-0.35F, 0.25F);
    }

    /**
     * The object is put initialSpeed ahead of the monkey at its height, and the tests step one
     * frame after this to see the collision.
     */
    static void placeAtMonkey(int index, boolean hazard) {
        Monkey monkey = game.monkey;
        if (hazard) {
            game.bigProjectiles[index].x = monkey.screenX + game.initialSpeed;
            game.bigProjectiles[index].y = monkey.screenY;
        } else {
            game.bigPickups[index].x = monkey.screenX + game.initialSpeed;
            game.bigPickups[index].y = monkey.screenY;
        }
    }

    @Test
    public void worldsPageAndOpenTheirLevelsAsTheLocksAllow() {
        assertEquals(4, GameState.state);
        // Paging right takes 40 frames of sliding stones, after which pageIndex is 2 and stone2X
        // is back at 0; the centre tap on a locked world leaves state 4.
        Emulator.tap(0.75F, 0.0F);
        Emulator.frames(40);
        assertEquals(2, game.stage.pageIndex);
        assertEquals(0.0F, game.stage.stone2X, 0.0F);
        assertFalse(game.stage.stonesSliding);
        // World 2 is locked until ten levels are unlocked.
        Emulator.tap(0.0F, 0.0F);
        assertEquals(4, GameState.state);
        Emulator.tap(0.75F, 0.0F);
        Emulator.frames(40);
        Emulator.tap(0.0F, 0.0F);
        assertEquals(4, GameState.state);
        // Two left taps go back to the first world, whose centre tap opens the levels screen
        // (state 5) on worldPage 0.
        Emulator.tap(-0.85F, 0.0F);
        Emulator.tap(-0.85F, 0.0F);
        Emulator.frames(40);
        Emulator.tap(0.0F, 0.0F);
        assertEquals(5, GameState.state);
        assertEquals(0, game.worldPage);
        // Level 2 is still locked.
        Emulator.tapSlot(1);
        assertEquals(5, GameState.state);
        // The top-left tap is the back control on these screens and returns to the worlds screen.
        Emulator.tap(-0.85F, -0.85F);
        assertEquals(4, GameState.state);

        // With ten unlocked levels, the second world now opens, on worldPage 1.
        game.unlockedLevels = 10;
        Emulator.tap(0.75F, 0.0F);
        Emulator.frames(40);
        Emulator.tap(0.0F, 0.0F);
        assertEquals(5, GameState.state);
        assertEquals(1, game.worldPage);
    }

    @Test
    public void levelSlotsFollowPaintsLockRules() {
        // With three levels unlocked, slot 3 (level 4) is locked and the tap leaves state 5.
        game.unlockedLevels = 3;
        GameState.state = 5;
        Emulator.tapSlot(3);
        assertEquals(5, GameState.state);
        // A first-row slot with its star set opens; a second-row one needs unlockedLevels.
        game.levelStars[3] = 1;
        // Both stars are set, yet only the first-row slot opens, because the slot 6 check uses
        // unlockedLevels.
        game.levelStars[6] = 1;
        Emulator.tapSlot(6);
        assertEquals(5, GameState.state);
        Emulator.tapSlot(3);
        assertEquals(10, GameState.state);
        // levelIndex is one-based: slot 3 opens level 4.
        assertEquals(4, game.levelIndex);
        // Stars are cleared again since the arrays live in the shared canvas.
        game.levelStars[3] = 0;
        game.levelStars[6] = 0;
    }

    @Test
    public void firstLevelShowsTheTipFirst() {
        // Slot 0 first shows the tip (state 100) with invulnerableTicks at 4. The next tap clears
        // showHelp and reaches state 10.
        GameState.state = 5;
        Emulator.tapSlot(0);
        assertEquals(100, GameState.state);
        assertEquals(4, game.monkey.invulnerableTicks);
        Emulator.tap(0.0F, 0.0F);
        assertEquals(10, GameState.state);
        assertFalse(game.showHelp);
    }

    @Test
    public void playingCountsBananasGrowsOnLadduAndDiesOnHazards() {
        game.unlockedLevels = 2;
        Emulator.play(2);
        Monkey monkey = game.monkey;
        float y = monkey.screenY;
        // Holding a press for five frames raises the monkey, which means a smaller screenY, and
        // the release clears rising.
        Emulator.press(0.0F, 0.0F);
        Emulator.frames(5);
        assertTrue(monkey.screenY < y);
        Emulator.release(0.0F, 0.0F);
        assertFalse(monkey.rising);

        placeAtMonkey(0, false);
        Emulator.frames(1);
        // A collected banana is counted and its entry parked at x -100, the value the layout test
        // treats as unused.
        assertEquals(1, monkey.bananaCount);
        assertEquals(-100.0F, game.bigPickups[0].x, 0.0F);

        // The laddu entry comes right after the level's bananas in bigPickups, so index
        // bananaCounts[1] holds type 1.
        int laddu = GameState.bananaCounts[1];
        assertEquals(1, game.bigPickups[laddu].type);
        placeAtMonkey(laddu, false);
        Emulator.frames(1);
        assertTrue(monkey.big);

        // The fan only bounces; another hazard makes a big monkey small and safe for a while.
        game.bigProjectiles[0].kind = 0;
        placeAtMonkey(0, true);
        Emulator.frames(1);
        assertTrue(monkey.bouncing);
        assertTrue(monkey.big);
        game.bigProjectiles[1].kind = 1;
        placeAtMonkey(1, true);
        Emulator.frames(1);
        assertFalse(monkey.big);
        assertTrue(monkey.hurt);
        assertEquals(29, monkey.invulnerableTicks);
        placeAtMonkey(1, true);
        Emulator.frames(1);
        assertEquals(11, GameState.state);
        monkey.invulnerableTicks = 1;
        Emulator.frames(1);
        assertFalse(monkey.hurt);

        // Kind 3 meets the now small monkey: dying is set, state goes to 7, and 40 frames later to
        // 8.
        game.bigProjectiles[1].kind = 3;
        placeAtMonkey(1, true);
        Emulator.frames(1);
        assertTrue(monkey.dying);
        assertEquals(7, GameState.state);
        Emulator.frames(40);
        assertEquals(8, GameState.state);

        // Repeat starts the level again; menu returns to the menu.
        Emulator.tap(0.01F, -0.32F);
        // Repeat resets bananaCount and dying. After a tap, 200 frames with no input end in state
        // 8 again with the monkey landed.
        assertEquals(10, GameState.state);
        assertEquals(0, monkey.bananaCount);
        assertFalse(monkey.dying);
        Emulator.tap(0.0F, 0.0F);
        Emulator.frames(200);
        assertEquals(8, GameState.state);
        assertTrue(monkey.landed);
        Emulator.tap(-0.18F, -0.25F);
        assertEquals(1, GameState.state);
    }

    @Test
    public void everyLevelLaysItsTableEntryAndRepeatsTheSameWay() {
        // For each level, resetLevel lays entries past the right edge and leaves the rest parked.
        // Kinds stay below 6 up to level 10 and below 10 after that, and kinds 7 and 8 appear only
        // past level 15. Each level has exactly one laddu. bannerX sits half a screen past the
        // furthest piece: a last piece at 2000 with width 800 gives 2400.
        for (int level = 1; level <= 20; ++level) {
            game.levelIndex = level;
            game.resetLevel();
            int hazards = 0;
            int bananas = 0;
            int laddus = 0;
            float last = 0;
            for (int i = 0; i < game.bigProjectiles.length; ++i) {
                Enemy hazard = game.bigProjectiles[i];
                if (hazard.x > -400.0F) {
                    ++hazards;
                    assertTrue(hazard.x > game.width);
                    assertTrue(hazard.kind < (level <= 10 ? 6 : 10));
                    assertTrue(level > 15 || hazard.kind != 7 && hazard.kind != 8);
                    last = Math.max(last, hazard.x);
                }
            }
            for (int i = 0; i < game.bigPickups.length; ++i) {
                Obstacle pickup = game.bigPickups[i];
                if (pickup.x > -100.0F) {
                    if (pickup.type == 0) {
                        ++bananas;
                    } else {
                        ++laddus;
                    }
                    assertTrue(pickup.x > game.width);
                    last = Math.max(last, pickup.x);
                }
            }
            assertEquals(GameState.hazardCounts[level - 1], hazards);
            assertEquals(GameState.bananaCounts[level - 1], bananas);
            assertEquals(1, laddus);
            assertEquals(last + game.width / 2, game.bannerX, 0.0F);
        }
        // The loop ends on level 20; laying it again gives the same first y, so a level repeats
        // the same way.
        float first = game.bigProjectiles[0].y;
        game.resetLevel();
        assertEquals(first, game.bigProjectiles[0].y, 0.0F);
    }

    @Test
    public void finishingSavesProgressThatARestartLoads() throws Exception {
        // Slot 0 shows the tip first, so two taps are needed to reach play (state 11).
        GameState.state = 5;
        Emulator.tapSlot(0);
        Emulator.tap(0.0F, 0.0F);
        Emulator.tap(0.0F, 0.0F);
        assertEquals(11, GameState.state);
        game.monkey.bananaCount = 2;
        // With bannerX just ahead of the monkey, 100 frames are enough to reach finish state 12,
        // which records 2 bananas and 1 star for level 1, unlocks level 2 and sets the total to 2.
        game.bannerX = game.monkey.screenX + 1;
        Emulator.frames(100);
        assertEquals(12, GameState.state);
        assertEquals(2, game.bananasPerLevel[0]);
        assertEquals(1, game.levelStars[0]);
        assertEquals(2, game.unlockedLevels);
        assertEquals(2, game.bananaTotal);

        // A new canvas on the same MIDlet reads the same record stores, so all four values come
        // back.
        MainCanvas restarted = new MainCanvas(Emulator.midlet);
        assertEquals(2, restarted.bananasPerLevel[0]);
        assertEquals(1, restarted.levelStars[0]);
        assertEquals(2, restarted.unlockedLevels);
        assertEquals(2, restarted.bananaTotal);
        // The saved level does not stand in for an unreadable first-run marker.
        RecordStore marker = RecordStore.openRecordStore("Ganu", false);
        // With a non-digit in record 1 of the Ganu store, loadGanu gives 0 while loadLevel still
        // gives 2; the record is set to "1" again afterwards.
        marker.setRecord(1, "x".getBytes(), 0, 1);
        RecordStorage storage = new RecordStorage();
        assertEquals(2, storage.loadLevel());
        assertEquals(0, storage.loadGanu());
        marker.setRecord(1, "1".getBytes(), 0, 1);

        // From state 12, (0.2, -0.25) starts the next level (levelIndex 2, state 10), (0.01,
        // -0.32) repeats the current one, and (-0.18, -0.25) goes to the menu.
        GameState.state = 12;
        Emulator.tap(0.2F, -0.25F);
        assertEquals(10, GameState.state);
        assertEquals(2, game.levelIndex);
        GameState.state = 12;
        Emulator.tap(0.01F, -0.32F);
        assertEquals(2, game.levelIndex);
        GameState.state = 12;
        Emulator.tap(-0.18F, -0.25F);
        assertEquals(1, GameState.state);

        // Finishing level 20 ends in state 9 rather than 12.
        game.unlockedLevels = 20;
        Emulator.play(20);
        game.bannerX = game.monkey.screenX + 1;
        Emulator.frames(100);
        assertEquals(9, GameState.state);
    }
}
