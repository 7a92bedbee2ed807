import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Lays out a level in the level pools from the GameState tables: entry levelIndex - 1 gives the
 * number of hazards and of bananas, and one laddu is added. The pools must exist before it is
 * built.
 */
public final class LevelController {

    // Set 1 uses the first six kinds, set 2 adds 6 and 9, set 3 adds 7 and 8.
    private static final int[] KINDS = {0, 1, 2, 3, 4, 5, 6, 9, 7, 8};

    /**
     * The level pools are taken from the canvas once, here, so they must exist before this is
     * built.
     */
    private MainCanvas game;
    private Obstacle[] pickups;
    private Enemy[] hazards;

    public LevelController(MainCanvas game) {
        this.game = game;
        this.pickups = game.bigPickups;
        this.hazards = game.bigProjectiles;
    }

    public final void configureSet1() {
        layOut(this.game, this.pickups, this.hazards, this.game.levelIndex - 1, 6);
    }

    public final void configureSet2() {
        layOut(this.game, this.pickups, this.hazards, this.game.levelIndex - 1, 8);
    }

    public final void configureSet3() {
        layOut(this.game, this.pickups, this.hazards, this.game.levelIndex - 1, 10);
    }

    /**
     * Parks every piece where its move stops, then spreads the entry's hazards (of the first
     * kindCount kinds), bananas and one laddu about a screen width apart to the right of the
     * screen. The heights come from a Random seeded with the entry, so a level repeats. The finish
     * (bannerX) stands half a screen past the last piece.
     */
    static void layOut(MainCanvas game, Obstacle[] pickups, Enemy[] hazards, int entry,
            int kindCount) {
        // Pieces are parked where their move stops, so leftovers from the last layout stay off
        // screen; the demo's wave check tests for these two x values.
        for (int i = 0; i < pickups.length; ++i) {
            pickups[i].x = -100.0F;
        }
        for (int i = 0; i < hazards.length; ++i) {
            hazards[i].x = -400.0F;
        }
        // Seeding with the entry makes the same entry give the same layout. Any extra or reordered
        // nextInt call below changes every layout.
        Random random = new Random(entry);
        int hazardCount = GameState.hazardCounts[entry];
        int bananaCount = GameState.bananaCounts[entry];
        int total = hazardCount + bananaCount + 1;
        // Bananas fill slots bananaCount - 1 down to 0, so the laddu takes the next slot and the
        // pickups need bananaCount + 1 entries.
        int ladduIndex = bananaCount;
        int height = (int) GameState.screenHeight;
        float x = game.width;
        for (int piece = 0; piece < total; ++piece) {
            // Steps run from 3/4 to just under 5/4 of a screen width: width 240 gives 180 to 299
            // px.
            x += game.width * 3 / 4 + random.nextInt(game.width / 2);
            // The band keeps 80 px clear at the top and bottom; the screen must be taller than 160
            // px or nextInt throws.
            int bandY = 80 + random.nextInt(height - 160);
            if (piece == total / 2) {
                Image laddu = game.collectImages[1];
                pickups[ladduIndex].init(x, bandY, laddu.getWidth(), laddu.getHeight(), 1);
            } else if (random.nextInt(hazardCount + bananaCount) < hazardCount) {
                // Only the first kindCount entries of KINDS can be chosen.
                int kind = KINDS[random.nextInt(kindCount)];
                Image image = Stage.hazardImage(game, kind, 0);
                // Kind 6 starts just below the bottom edge and kinds 7 and 8 just above the top;
                // kinds 2 and 9 have fixed heights.
                float y = kind == 2 ? 60 : kind == 6 ? height + image.getHeight() / 2
                        : kind == 7 || kind == 8 ? -image.getHeight() / 2 : kind == 9 ? 250 : bandY;
                hazards[--hazardCount].init(x, y, image.getWidth(), image.getHeight(), kind);
            } else {
                Image banana = game.collectImages[0];
                pickups[--bananaCount].init(x, bandY, banana.getWidth(), banana.getHeight(), 0);
            }
        }
        game.bannerX = x + game.width / 2;
    }
}
