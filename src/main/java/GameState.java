/**
 * Holds process-wide mutable settings in static fields: the current state code, gravity, sound and
 * music switches, an 800 by 480 screen size, score, level and two count tables.
 */
public final class GameState {

    public static int state = 0;
    public static float gravity = -20f;
    public static boolean sfxOn = true;
    public static boolean musicOn = true;
    public static float screenWidth;
    public static float screenHeight;
    public static int score;
    public static int level;
    public static int[] hazardCounts;
    public static int[] bananaCounts;

    static {
        screenWidth = 800;
        screenHeight = 480;
        // Both tables hold 30 entries.
        hazardCounts = new int[]{5, 8, 12, 12, 13, 14, 17, 23, 26, 25, 29, 38, 34, 42, 43, 38, 41, 37, 23, 27, 1, 5, 5, 5, 5, 5, 5, 5, 5, 5};
        bananaCounts = new int[]{3, 3, 3, 3, 3, 6, 5, 7, 7, 11, 11, 11, 13, 19, 34, 26, 42, 78, 64, 32, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
    }

    public GameState() {
    }
}
