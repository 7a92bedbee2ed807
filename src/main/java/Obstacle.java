/**
 * Static scenery piece; it is stored with half extents so collision tests can work from its
 * centre.
 */
public final class Obstacle {

    public float x, y;
    public float halfWidth;
    public float halfHeight;
    public int type;
    private MainCanvas game;

    public Obstacle() {
    }

    /**
     * move reads game, so only this constructor yields an obstacle that can move.
     */
    public Obstacle(MainCanvas game) {
        this.game = game;
    }

    public final void init(float x, float y, float width, float height, int type) {
        this.x = x;
        this.y = y;
        this.type = type;
        this.halfWidth = width / 2;
        this.halfHeight = height / 2;
    }

    public final void move() {
        // Scrolling stops once x is at or below -100.
        if (x > -100) x -= game.initialSpeed;
    }
}
