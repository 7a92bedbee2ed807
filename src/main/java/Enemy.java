/**
 * Holds one enemy's box, kind, active flag and timer; init resets it to inactive with accel 3 and
 * timer 0. Each move call scrolls it left by the game's initialSpeed while x stays above -400.
 * Once active, y also shifts by kind: 2 drops at full speed, 6 rises, 7 and 8 descend, and 9 bobs,
 * with the floor and wall image heights as limits.
 */
public final class Enemy {

    public float x, y;
    public float width, height;
    private float speed = 15;
    public float accel;
    public int kind;
    private MainCanvas game;
    public boolean active;
    public float timer;

    public Enemy() {
    }

    public Enemy(MainCanvas game) {
        this.game = game;
    }

    public final void init(float x, float y, float width, float height, int kind) {
        this.x = x;
        this.y = y;
        this.kind = kind;
        this.width = width;
        this.height = height;
        active = false;
        this.accel = 3;
        timer = 0;
    }

    public final void move() {
        if (x > -400) {
            if (active) {
                switch (kind) {
                    case 2:
                        y += Math.abs(speed);
                        break;
                    case 6:
                        // Kind 6 rises by half the speed, 7.5 with the default 15, until y reaches
                        // screenHeight minus the floor image height plus 50.
                        if (y > GameState.screenHeight - (game.floorImages[0].getHeight() - 50))
                            y -= Math.abs(speed / 2);
                        break;
                    case 7:
                        if (y < game.leftWallImages[0].getHeight() / 2) y += Math.abs(speed / 2);
                        break;
                    case 8:
                        if (y < game.rightWallImages[0].getHeight() / 2) y += Math.abs(speed / 2);
                        break;
                    case 9:
                        // speed is an instance field, so its sign flips only at the bounds: past
                        // 300 it becomes -15 and y falls 7.5 a call until 200, then climbs again.
                        if (y >= 300) speed = -Math.abs(speed);
                        if (y <= 200) speed = Math.abs(speed);
                        y += speed / 2;
                        break;
                    default:
                        break;
                }
            }
            x -= game.initialSpeed;
        }
    }
}
