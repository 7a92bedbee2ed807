/**
 * Tracks the player's screen and world position, vertical velocity, size flags and animation
 * counters. reset places it above the launchpad using the game's images and clears its flags.
 * update, called once per tick, scrolls it, applies gravity or a sideways bounce, keeps its width
 * in step with its size, and ends the run by writing GameState.state once it leaves the vertical
 * bounds. fall then moves the falling or landed body each call until it sets state 8.
 */
public final class Monkey {

    public float screenX;
    public float screenY;
    public float velocityY = 0;
    private float startScreenX;
    private float gravity = 2;
    public float worldX;
    public float startY;
    public float landY;
    public float velocityX;
    public int bananaCount;
    public float scale;
    public float width;
    public float halfWidth;
    public boolean rising;
    public boolean hit;
    public boolean dying;
    public boolean hurt;
    public boolean big;
    public boolean shrunk;
    public boolean bouncing;
    public boolean wasGrounded;
    public boolean stunned;
    public boolean landed;
    public boolean falling;
    public int invulnerableTicks;
    private int frameTick;
    public int animFrame;
    public int overlayFrame;
    public int dieFrame;
    MainCanvas game;

    public Monkey(MainCanvas game) {
        this.game = game;
    }

    public final void reset(float x, float y) {
        worldX = x;
        startY = y;
        screenX = x;
        // Lifts the start above startY by half the launchpad height plus the player height, less
        // 40 pixels.
        screenY = startY - ((game.launchpadImage.getHeight() / 2) + game.playerImages[0].getHeight() - 40);
        startScreenX = x;
        rising = hit = hurt = big = shrunk = bouncing = stunned = dying = landed = falling = false;
        // Starting while showHelp is set grants 4 invulnerable ticks; otherwise there are none.
        if (game.showHelp) {
            invulnerableTicks = 4;
        } else {
            game.showHelp = false;
            invulnerableTicks = 0;
        }
        bananaCount = 0;
        velocityY = 0;
        velocityX = 0;
        scale = 1.0f;
        halfWidth = game.playerImages[0].getWidth() / 2;
        width = game.playerImages[0].getWidth();
        wasGrounded = false;
        animFrame = 0;
        frameTick = 0;
        overlayFrame = 0;
        landY = 0;
    }

    public final void update() {
        frameTick++;
        if (frameTick % 4 == 0) animFrame++; // Animate every 4 ticks
        // worldX scrolls left by speed until it is twice the launchpad width past zero, while
        // screenX eases right by half speed until it reaches 70.
        if (worldX > -2 * game.launchpadImage.getWidth()) worldX -= game.speed;
        if (screenX < 70) screenX += game.speed / 2.0f;
        // Movement runs only while screenY lies strictly between 40 and screenHeight - 30, which
        // is 450 at the default height.
        if (screenY > 40 && screenY < GameState.screenHeight - 30) {
            if (bouncing) {
                // A bounce pushes right by twice velocityX until the player is a quarter screen,
                // 200 pixels, right of its start; then gravity resumes.
                if (screenX - startScreenX < GameState.screenWidth / 4) screenX += velocityX * 2;
                else bouncing = false;
            } else {
                // Screen y grows downward, so rising pulls velocity up by 2 a tick; falling from
                // rest gives velocities 2, 4, 6 and moves of 2, 6, 12 pixels.
                if (rising) velocityY -= gravity;
                else velocityY += gravity;
                screenY += velocityY;
            }
            // Past 10 pixels right of the start, the player drifts back by half of velocityX each
            // tick.
            if (screenX - startScreenX > 10) screenX -= velocityX / 2;
            if (big) {
                halfWidth = game.playerImages[0].getWidth() / 2;
                width = game.playerImages[0].getWidth();
            } else if (shrunk) {
                // Shrunk halves the scale and both widths; big keeps whatever scale was already
                // set.
                scale = 0.5f;
                halfWidth = (game.playerImages[0].getWidth() * scale) / 2;
                width = game.playerImages[0].getWidth() / 2;
            } else {
                scale = 1.0f;
                halfWidth = game.playerImages[0].getWidth() / 2;
                width = game.playerImages[0].getWidth();
                // initialSpeed, which Enemy and Obstacle use to scroll, is resynced to speed only
                // at normal size.
                game.initialSpeed = game.speed;
            }
        } else if (screenY < 40) {
            overlayFrame = 0;
            dieFrame = 0;
            falling = true;
            if (GameState.state == 16) GameState.state = 22;
            else GameState.state = 7;
        } else if (screenY > GameState.screenHeight - 40) {
            overlayFrame = 0;
            landed = true;
            // landY starts a quarter of the player's height below screenY; fall then raises it.
            landY = screenY + game.playerImages[0].getHeight() / 4;
            if (GameState.state == 16) GameState.state = 22;
            else GameState.state = 7;
        }
        // This also runs on any later call while state stays 22 or 7.
        if (GameState.state == 22 || GameState.state == 7) {
            game.stopMusic();
            game.playSound(3);
        }
    }

    /**
     * A fall drops 2 * speed a call until it passes screenHeight - 40. A landing raises landY by
     * speed / 2 until it is above screenHeight - 90, 390 by default, and only the landing path
     * stops music here.
     */
    public final void fall() {
        dieFrame = 1;
        if (falling || dying) {
            screenY += game.speed * 2;
            if (screenY > GameState.screenHeight - 40) GameState.state = 8;
            return;
        }
        if (landed) {
            landY -= game.speed / 2.0f;
            if (landY < GameState.screenHeight - 90) GameState.state = 8;
            if (GameState.state == 8) game.stopMusic();
            return;
        }
    }
}
