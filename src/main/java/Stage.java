/*
 * Converts between a normalised frame (centre 0, edges at -1 and 1, y up) and pixels, draws the
 * pieces, HUD and buttons, and turns pointer events into changes of GameState.state. handlePointer
 * hands each event to a helper for the current state. A press or drag only sets the highlight
 * scales and marks that paint reads, and a release acts. A touch that starts a slide sets
 * fadeTimer to 0.225 and a sliding flag; updatePanels or updateShop then count the timer down and
 * move the positions until both settle. Levels are entered through playLevel, and the demo through
 * startDemo and resetDemo into the demo pools; play runs one frame for both.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen helper of MainCanvas: maps the normalised coordinates (-1 to 1, y up) to pixels, draws,
 * handles the touches of every screen but the menu and the adverts, and moves the panels, the
 * levels and the demo run.
 */
public final class Stage {

    MainCanvas game;
    int centerX;
    int centerY;
    int frameCount;
    int tick;
    int slowTick;
    /**
     * Frame passed to hazardImage, which reduces it modulo each image set's length, so any
     * non-negative count works.
     */
    int animFrame;
    int blinkCount;
    float angle;
    boolean rotating;
    // Scales and positions read by paint; a pressed button is drawn at scale 1.2.
    float newGameScale = 1.0F;
    float settingScale = 1.0F;
    float helpScale = 1.0F;
    float demoScale = 1.0F;
    float rateUsScale = 1.0F;
    float aboutUsScale = 1.0F;
    float exitScale = 0.8F;
    float shopScale = 1.0F;
    float backArrowScale = 1.0F;
    float forwardArrowScale = 1.0F;
    float factoryScale = 1.0F;
    float factory2Scale = 1.0F;
    float helpStoryScale = 1.0F;
    // The menu panel's x; the help and settings panels stand 1.7 to its right.
    float factoryX;
    /**
     * Lowered by 0.016 per update call; while above zero, shop products ignore touches and no
     * slide can finish.
     */
    float fadeTimer;
    boolean helpOpen;
    boolean giftOpen;
    boolean exiting;
    /**
     * Set when settings is opened from the pause screen, so that its back button returns to pause
     * (6) instead of sliding the menu back.
     */
    boolean factory2Full;
    /**
     * While true, taps on the world stone are ignored.
     */
    boolean stonesSliding;
    /**
     * World page 1 to 3; stone n rests at (n - pageIndex) * 1.5, so the current page's stone sits
     * at x 0.
     */
    int pageIndex = 1;
    float stone1Scale = 1.0F;
    float stone2Scale = 1.0F;
    float stone3Scale = 1.0F;
    float stone1X;
    float stone2X = 1.5F;
    float stone3X = 3.0F;
    /**
     * Level slot 0 to 9 under the finger, or -1 for none.
     */
    int hoveredLevel = -1;
    float pointScale1;
    float pointScale2;
    float pointScale3;
    /**
     * Shop page 0 to 2; shop page n rests at (n - selectedIndex) * 1.5.
     */
    int selectedIndex;
    boolean shopSliding;
    float shopItem1Scale = 1.0F;
    float shopItem2Scale = 1.0F;
    float shopItem3Scale = 1.0F;
    float shopItem1X;
    float shopItem2X;
    float shopItem3X;
    float slot1Scale = 1.0F;
    float slot2Scale = 1.0F;
    float slot3Scale = 1.0F;
    float slot4Scale = 1.0F;
    /**
     * Text shown on the message screen (state 23), whose OK leads back to the shop.
     */
    String message = "";
    String buttonText = "OK";
    // The screen the shop returns to, and the product bought for the next level (-1 for none).
    int shopReturnState;
    int pendingProduct = -1;
    boolean waitingForTap;
    boolean paused;
    /**
     * Number of demo waves laid so far; it picks the GameState table entry for the next wave.
     */
    int wave;

    public Stage(MainCanvas game) {
        this.game = game;
        this.centerX = game.width / 2;
        this.centerY = game.height / 2;
    }

    final int screenX(float x) {
        // Example with width 480: x -0.85 gives 240 - 204 = 36.
        return (int) (this.centerX + x * this.game.width / 2.0F);
    }

    final int screenY(float y) {
        // The sign flips because y grows upward here; with height 320, y 0.85 gives 160 - 136 =
        // 24.
        return (int) (this.centerY - y * this.game.height / 2.0F);
    }

    final float worldToScreenX(float px) {
        // Inverse of screenX, from a pixel to the normalised frame; pixel 36 on a 480-wide screen
        // gives -0.85.
        return (px - this.centerX) / (this.game.width / 2.0F);
    }

    final float worldToScreenY(float py) {
        return (this.centerY - py) / (this.game.height / 2.0F);
    }

    final void drawAt(Graphics g, Image image, float x, float y) {
        MainCanvas.drawCentered(g, image, this.screenX(x), this.screenY(y));
    }

    /**
     * Nearest-pixel scaling through getRGB and createRGBImage; scale 1 is a plain draw.
     */
    final void drawScaledAt(Graphics g, Image image, float scale, float x, float y) {
        if (scale == 1.0F) {
            this.drawAt(g, image, x, y);
            return;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        // Sizes are truncated, so scale must be positive; at 1.2 a 50 px image becomes 60 px.
        int scaledWidth = (int) (width * scale);
        int scaledHeight = (int) (height * scale);
        // The whole image is read into an ARGB buffer on every scaled draw.
        int[] source = new int[width * height];
        image.getRGB(source, 0, width, 0, 0, width, height);
        int[] target = new int[scaledWidth * scaledHeight];
        for (int row = 0; row < scaledHeight; ++row) {
            for (int col = 0; col < scaledWidth; ++col) {
                // Nearest-neighbour pick: at scale 1.2, target column 5 reads source column (int)
                // 4.16 = 4.
                target[col + row * scaledWidth] =
                        source[(int) (col / scale) + (int) (row / scale) * width];
            }
        }
        // The true flag keeps the alpha channel, so transparent pixels stay transparent.
        this.drawAt(g, Image.createRGBImage(target, scaledWidth, scaledHeight, true), x, y);
    }

    final void drawTopLeftAt(Graphics g, Image image, float px, float py) {
        MainCanvas.drawTopLeft(g, image, (int) px, (int) py);
    }

    final void drawNumber(Graphics g, int value, float px, float py) {
        // Digits are drawn left to right from px, each one shifted right by the digit image's
        // width.
        String digits = "" + value;
        for (int i = 0; i < digits.length(); ++i) {
            Image digit = this.game.digitImages[digits.charAt(i) - '0'];
            this.drawTopLeftAt(g, digit, px + i * digit.getWidth(), py);
        }
    }

    static boolean isNear(float cx, float cy, float halfWidth, float halfHeight, float px,
            float py, float margin) {
        // A box test around (cx, cy), widened by margin on every side; with a half-width of 20 and
        // a margin of 10, a point 30 px off-centre still counts.
        return Math.abs(px - cx) <= halfWidth + margin && Math.abs(py - cy) <= halfHeight + margin;
    }

    // A button's box is its image's half-size around its paint position, with a 10 px margin.
    private boolean over(Image image, float x, float y, int px, int py) {
        // The halves use integer division, so odd sizes round down before the margin is added.
        return isNear(this.screenX(x), this.screenY(y), image.getWidth() / 2,
                image.getHeight() / 2, px, py, 10.0F);
    }

    final void drawButtons(Graphics g) {
        this.drawAt(g, this.game.buttonBackImage, -0.85F, -0.85F);
    }

    private boolean overBack(int x, int y) {
        return this.over(this.game.buttonBackImage, -0.85F, -0.85F, x, y);
    }

    /**
     * action 0 is a press, 1 a drag and 2 a release. Press and drag mark the button under the
     * finger; only a release acts, and then the marks reset.
     */
    final void handlePointer(int action, int x, int y) {
        MainCanvas game = this.game;
        boolean release = action == 2;
        switch (GameState.state) {
            // Any release on this screen returns to the menu (state 1).
            case 18:
                if (release) {
                    GameState.state = 1;
                }
                break;
            case 2:
                // The music and sound toggles reuse newGameScale and demoScale as their highlight.
                boolean music = this.over(game.musicImage, -0.12F, 0.13F, x, y);
                boolean sound = this.over(game.soundImage, -0.12F, -0.13F, x, y);
                this.newGameScale = music && !release ? 1.2F : 1.0F;
                this.demoScale = sound && !release ? 1.2F : 1.0F;
                if (release && music) {
                    GameState.musicOn = !GameState.musicOn;
                    // Turning music off stops it at once; turning it on does not start it here.
                    if (!GameState.musicOn) {
                        game.stopMusic();
                    }
                } else if (release && sound) {
                    GameState.sfxOn = !GameState.sfxOn;
                } else if (release && this.overBack(x, y)) {
                    if (this.factory2Full) {
                        this.factory2Full = false;
                        GameState.state = 6;
                    } else {
                        // updatePanels then slides factoryX back to 0 and switches to state 1.
                        this.exiting = true;
                    }
                }
                break;
            case 3:
                if (release && this.overBack(x, y)) {
                    this.exiting = true;
                }
                break;
            case 20:
                if (release && this.overBack(x, y)) {
                    GameState.state = 1;
                }
                break;
            case 4:
                this.touchWorlds(release, x, y);
                break;
            case 5:
                this.touchLevels(release, x, y);
                break;
            case 100:
                // Any release on the tip screen starts the ready state (10).
                if (release) {
                    game.showHelp = false;
                    GameState.state = 10;
                }
                break;
            case 10:
            case 11:
                // A touch on the pause button never raises the monkey.
                boolean pause = this.over(game.pauseButtonImage, 0.85F, 0.85F, x, y);
                game.selectedButton = pause && !release ? 1 : 0;
                if (release && pause) {
                    // Only a release on the pause button pauses; it stops the music as well.
                    GameState.state = 6;
                    game.stopMusic();
                } else if (action == 0 && !pause) {
                    game.monkey.rising = true;
                } else if (release) {
                    game.monkey.rising = false;
                    // The first release in the ready state (10) moves to state 11, which
                    // updateObstacles watches for the finish.
                    GameState.state = 11;
                }
                break;
            case 6:
            case 8:
            case 9:
            case 12:
            case 22:
                this.touchResult(release, x, y);
                break;
            case 13:
                this.touchShop(release, x, y);
                break;
            case 23:
                // The OK button as paint draws it.
                int buttonHeight = game.height / 6 - 10;
                int buttonWidth = game.width / 6;
                boolean ok = x >= game.width / 2 - buttonWidth / 2
                        && x <= game.width / 2 + buttonWidth / 2
                        && y >= game.height / 2 - 26 + buttonHeight
                        && y <= game.height / 2 - 26 + buttonHeight + buttonHeight / 2;
                game.selectedButton = ok && !release ? 1 : 0;
                if (release && ok) {
                    GameState.state = 13;
                }
                break;
            case 16:
                if (action == 0) {
                    // The first press ends the wait for a tap and lifts any pause of the demo.
                    this.waitingForTap = false;
                    this.paused = false;
                    game.monkey.rising = true;
                } else if (release) {
                    game.monkey.rising = false;
                }
                break;
            default:
                break;
        }
    }

    // The page arrows where paint draws them: -1 back, 1 forward, 0 neither; the one under the
    // finger is marked.
    private int arrowAt(boolean back, boolean forward, boolean release, int x, int y) {
        // Each arrow counts only when it is offered; if both match, back wins by the return order.
        back = back && this.over(this.game.buttonArrowImages[1], -0.85F, 0.0F, x, y);
        forward = forward && this.over(this.game.buttonArrowImages[0], 0.75F, 0.0F, x, y);
        this.backArrowScale = back && !release ? 1.2F : 1.0F;
        this.forwardArrowScale = forward && !release ? 1.2F : 1.0F;
        return back ? -1 : forward ? 1 : 0;
    }

    private void touchWorlds(boolean release, int x, int y) {
        MainCanvas game = this.game;
        // Back is offered only from page 2 on; forward is always offered, and the move is capped
        // at page 3 below.
        int arrow = this.arrowAt(this.pageIndex > 1, true, release, x, y);
        boolean shop = this.over(game.shopIconImage, 0.75F, 0.58F, x, y);
        boolean stone = !this.stonesSliding
                && this.over(game.worldUnlockImages[this.pageIndex - 1], 0.0F, 0.0F, x, y);
        this.shopScale = shop && !release ? 1.2F : 1.0F;
        float stoneScale = stone && !release ? 1.2F : 1.0F;
        this.stone1Scale = this.pageIndex == 1 ? stoneScale : 1.0F;
        this.stone2Scale = this.pageIndex == 2 ? stoneScale : 1.0F;
        this.stone3Scale = this.pageIndex == 3 ? stoneScale : 1.0F;
        if (!release) {
            return;
        }
        // Together with the back arrow's guard, this keeps pageIndex within 1 to 3.
        if (arrow != 0 && this.pageIndex + arrow <= 3) {
            this.pageIndex += arrow;
            // The fade and the slide flag let updatePanels move the stones and block stone taps
            // until they settle.
            this.fadeTimer = 0.225F;
            this.stonesSliding = true;
        } else if (shop) {
            this.openShop();
        } else if (stone && this.pageIndex < 3) {
            // World 2 stays shut while paint draws its lock; world 3 has no levels.
            if (this.pageIndex == 1 || game.unlockedLevels >= 10 || game.levelStars[10] != 0) {
                // worldPage is 0-based; touchLevels adds worldPage * 10 to a slot.
                game.worldPage = this.pageIndex - 1;
                this.hoveredLevel = -1;
                GameState.state = 5;
            }
        } else if (this.overBack(x, y)) {
            GameState.state = 1;
        }
    }

    private void touchLevels(boolean release, int x, int y) {
        MainCanvas game = this.game;
        int slot = -1;
        for (int i = 0; i < 10; ++i) {
            // Slots 0 to 5 form two rows of three at x -0.4, 0, 0.4 and y 0.4, -0.1; slots 6 to 9
            // form a bottom row of four at x -0.6, -0.2, 0.2, 0.6 and y -0.55. A later slot wins
            // if two boxes overlap.
            float slotX = i < 6 ? -0.4F + i % 3 * 0.4F : -0.6F + (i - 6) * 0.4F;
            float slotY = i < 6 ? 0.4F - i / 3 * 0.5F : -0.55F;
            if (this.over(game.levelLockImages[0], slotX, slotY, x, y)) {
                slot = i;
            }
        }
        boolean shop = this.over(game.shopIconImage, 0.75F, 0.58F, x, y);
        // The mark is cleared on release so that paint shows no slot pressed.
        this.hoveredLevel = release ? -1 : slot;
        this.shopScale = shop && !release ? 1.2F : 1.0F;
        if (!release) {
            return;
        }
        // A 0-based level index: slot 3 on world page 1 is level 13, played as levelIndex 14.
        int level = slot + game.worldPage * 10;
        // The lock rules of paint: the first six slots also open with their star set.
        if (slot >= 0 && (game.unlockedLevels > level || slot < 6 && game.levelStars[level] == 1)) {
            this.playLevel(level + 1);
        } else if (shop) {
            this.openShop();
        } else if (this.overBack(x, y)) {
            GameState.state = 4;
        }
    }

    /**
     * The pause (6), failed (8, 22) and completed (12, 9) screens share one layout: menu, a middle
     * button, a right button and the shop.
     */
    private void touchResult(boolean release, int x, int y) {
        MainCanvas game = this.game;
        int state = GameState.state;
        int button = 0;
        // The tests run in order and each overwrites the last, so where boxes overlap, shop beats
        // the right button, which beats the middle button, which beats menu.
        if (this.over(game.menuButtonImage, -0.18F, -0.25F, x, y)) {
            button = 1;
        }
        if (this.over(state == 6 ? game.settingButtonImage : game.repeatLevelButtonImage,
                0.01F, -0.32F, x, y)) {
            button = 2;
        }
        // The right button exists only on pause (resume) and completed state 12 (next); state 9
        // has none.
        if ((state == 6 || state == 12)
                && this.over(state == 6 ? game.playButtonImage : game.nextButtonImage,
                0.2F, -0.25F, x, y)) {
            button = 3;
        }
        if ((state == 6 || state == 8 || state == 12)
                && this.over(game.shopButtonImage, 0.15F, 0.35F, x, y)) {
            button = 4;
        }
        int mark = release ? 0 : button;
        // On the failed screens the first two buttons are marked through their scale fields and
        // the shop as selectedButton 3; other screens store the button number directly.
        if (state == 8 || state == 22) {
            this.newGameScale = mark == 1 ? 1.2F : 1.0F;
            this.settingScale = mark == 2 ? 1.2F : 1.0F;
            game.selectedButton = mark == 4 ? 3 : 0;
        } else {
            game.selectedButton = mark;
        }
        if (!release) {
            return;
        }
        switch (button) {
            case 1:
                GameState.state = 1;
                break;
            case 2:
                // The middle button opens settings from pause, restarts the demo after a demo
                // failure (22), and otherwise replays the same level.
                if (state == 6) {
                    this.factory2Full = true;
                    GameState.state = 2;
                } else if (state == 22) {
                    this.startDemo();
                } else {
                    this.playLevel(game.levelIndex);
                }
                break;
            case 3:
                if (state == 6) {
                    // Resuming goes back to the running state (11), not to the ready screen.
                    GameState.state = 11;
                } else {
                    this.playLevel(game.levelIndex + 1);
                }
                break;
            case 4:
                this.openShop();
                break;
            default:
                break;
        }
    }

    private void touchShop(boolean release, int x, int y) {
        MainCanvas game = this.game;
        // Arrows keep selectedIndex within 0 to 2.
        int arrow = this.arrowAt(this.selectedIndex > 0, this.selectedIndex < 2, release, x, y);
        // The products, where paint draws them, only once the page is in place.
        int product = 0;
        // Product taps are ignored until the page slide's fade has run out.
        if (this.fadeTimer <= 0.0F) {
            if (this.selectedIndex == 0) {
                product = this.over(game.ladduBoostImages[0], -0.305F, 0.205F, x, y) ? 1
                        : this.over(game.candyImages[0], -0.315F, 0.0F, x, y) ? 2
                        : this.over(game.cakeImages[0], -0.302F, -0.22F, x, y) ? 3 : 0;
            } else if (this.selectedIndex == 1) {
                product = this.over(game.juiceImages[0], -0.31F, 0.232F, x, y) ? 1
                        : this.over(game.lockImage, -0.3F, 0.0F, x, y) ? 2
                        : this.over(game.lockImage, -0.3F, -0.22F, x, y) ? 3 : 0;
            } else if (this.over(game.giftImage, -0.305F, 0.01F, x, y)) {
                product = 4;
            }
        }
        this.slot1Scale = product == 1 && !release ? 1.2F : 1.0F;
        this.slot2Scale = product == 2 && !release ? 1.2F : 1.0F;
        this.slot3Scale = product == 3 && !release ? 1.2F : 1.0F;
        this.slot4Scale = product == 4 && !release ? 1.2F : 1.0F;
        if (!release) {
            return;
        }
        if (arrow != 0) {
            this.selectedIndex += arrow;
            this.fadeTimer = 0.225F;
            this.shopSliding = true;
        } else if (product == 4) {
            game.openUrl("http://store.ovi.com/publisher/Sample%20Games/");
        } else if (this.selectedIndex == 1 && product > 1) {
            this.message = "Locked";
            GameState.state = 23;
        } else if (product > 0) {
            // Products 0 to 3: laddu boost, candy, cake, juice.
            int item = this.selectedIndex * 3 + product - 1;
            int price = item == 0 ? 30 : item == 1 ? 10 : item == 2 ? 20 : 15;
            // Example: 25 bananas buy the cake (20), leaving 5, which is saved as text at once.
            if (game.bananaTotal >= price) {
                game.bananaTotal -= price;
                game.saveData.overwriteTotalBanana(game.bananaTotal + "");
                // One product is held at a time; a later purchase replaces it.
                this.pendingProduct = item;
                this.message = "Bought";
            } else {
                this.message = "Not enough bananas";
            }
            // Both a purchase and a refusal go to the message screen, whose OK leads back to the
            // shop.
            GameState.state = 23;
        } else if (this.overBack(x, y)) {
            // Back goes to whichever screen opened the shop.
            GameState.state = this.shopReturnState;
        }
    }

    private void openShop() {
        // Saved first, since the state is overwritten below, so the shop's back button can return
        // here.
        this.shopReturnState = GameState.state;
        this.selectedIndex = 0;
        this.shopItem1X = 0.0F;
        this.shopItem2X = 1.5F;
        this.shopItem3X = 3.0F;
        this.fadeTimer = 0.0F;
        this.shopSliding = false;
        this.game.selectedButton = 0;
        this.shopScale = 1.0F;
        GameState.state = 13;
    }

    /**
     * The one way into a level: lays it out through MainCanvas.resetLevel, applies a product
     * bought in the shop, then shows the ready screen, or the tip before a first level 1.
     */
    private void playLevel(int level) {
        MainCanvas game = this.game;
        Monkey monkey = game.monkey;
        game.levelIndex = level;
        // The tip shows only for level 1 while unlockedLevels is 1.
        game.showHelp = level == 1 && game.unlockedLevels == 1;
        game.resetLevel();
        // Applied after resetLevel has run: item 0 makes the monkey big, 1 shrinks it, 2 gives 100
        // ticks of invulnerability shown as hurt, and 3 starts a bounce at velocityX 5.
        switch (this.pendingProduct) {
            case 0:
                monkey.big = true;
                break;
            case 1:
                monkey.shrunk = true;
                break;
            case 2:
                monkey.invulnerableTicks = 100;
                monkey.hurt = true;
                break;
            case 3:
                monkey.bouncing = true;
                monkey.velocityX = 5;
                break;
            default:
                break;
        }
        // The product is used up by this one level.
        this.pendingProduct = -1;
        game.selectedButton = 0;
        GameState.state = game.showHelp ? 100 : 10;
    }

    /**
     * The menu's Demo button and the demo's repeat: a fresh demo run from the monkey's start.
     */
    final void startDemo() {
        // Places the monkey at its start: x the player image's width, and y half the screen
        // height.
        this.game.monkey.reset(this.game.playerImages[0].getWidth(),
                GameState.screenHeight / 2.0F);
        this.resetDemo();
        // Clears the menu panel flags, since the demo is started from the menu.
        this.closeMenu();
        GameState.state = 16;
    }

    // Moves a value 0.1 toward its target, stopping on it.
    private static float slide(float value, float target) {
        // Clamping lands exactly on the target, which the equality checks in updatePanels and
        // updateShop rely on; 0.25 toward 0 goes 0.15, 0.05, 0.
        return value < target ? Math.min(value + 0.1F, target) : Math.max(value - 0.1F, target);
    }

    /**
     * Runs each frame while a menu panel opens or closes and while the world stones slide.
     */
    final void updatePanels() {
        // A fade of 0.225 reaches 0 after about 15 calls.
        this.fadeTimer = Math.max(this.fadeTimer - 0.016F, 0.0F);
        if (this.stonesSliding) {
            // For page 2 the targets are -1.5, 0 and 1.5; a 1.5 move takes 15 steps of 0.1.
            this.stone1X = slide(this.stone1X, (1 - this.pageIndex) * 1.5F);
            this.stone2X = slide(this.stone2X, (2 - this.pageIndex) * 1.5F);
            this.stone3X = slide(this.stone3X, (3 - this.pageIndex) * 1.5F);
            if (this.fadeTimer == 0.0F && this.stone1X == (1 - this.pageIndex) * 1.5F
                    && this.stone2X == (2 - this.pageIndex) * 1.5F
                    && this.stone3X == (3 - this.pageIndex) * 1.5F) {
                this.stonesSliding = false;
            }
        }
        // Exiting takes precedence over an open help or gift panel.
        if (this.exiting) {
            this.factoryX = slide(this.factoryX, 0.0F);
            if (this.factoryX == 0.0F && this.fadeTimer == 0.0F) {
                this.closeMenu();
                GameState.state = 1;
            }
        } else if (this.helpOpen || this.giftOpen) {
            // At -1.7 the panel standing 1.7 to the right is centred; help leads to state 3, and
            // the gift panel to settings (2).
            this.factoryX = slide(this.factoryX, -1.7F);
            if (this.factoryX == -1.7F && this.fadeTimer == 0.0F) {
                GameState.state = this.helpOpen ? 3 : 2;
            }
        }
    }

    /**
     * Slides the shop's pages to the selected one and runs its fade down.
     */
    final void updateShop() {
        this.fadeTimer = Math.max(this.fadeTimer - 0.016F, 0.0F);
        // Page n is centred when selectedIndex is n.
        this.shopItem1X = slide(this.shopItem1X, -this.selectedIndex * 1.5F);
        this.shopItem2X = slide(this.shopItem2X, (1 - this.selectedIndex) * 1.5F);
        this.shopItem3X = slide(this.shopItem3X, (2 - this.selectedIndex) * 1.5F);
        // The slide flag clears only when the fade is over and all three pages are on their
        // targets.
        if (this.fadeTimer == 0.0F && this.shopItem2X == (1 - this.selectedIndex) * 1.5F
                && this.shopItem1X == -this.selectedIndex * 1.5F
                && this.shopItem3X == (2 - this.selectedIndex) * 1.5F) {
            this.shopSliding = false;
        }
    }

    /**
     * Opens the worlds screen fresh: page 1, stones in place, marks reset.
     */
    final void openWorlds() {
        this.pageIndex = 1;
        // The stones are set straight to their page 1 places, with no slide.
        this.stone1X = 0.0F;
        this.stone2X = 1.5F;
        this.stone3X = 3.0F;
        this.stone1Scale = this.stone2Scale = this.stone3Scale = 1.0F;
        this.backArrowScale = this.forwardArrowScale = this.shopScale = 1.0F;
        this.stonesSliding = false;
        this.fadeTimer = 0.0F;
    }

    /**
     * Puts the menu panels back.
     */
    final void closeMenu() {
        this.helpOpen = false;
        this.giftOpen = false;
        this.exiting = false;
        this.factoryX = 0.0F;
    }

    /**
     * Starts the demo run: it waits for the first tap, with the first wave laid in the demo pools.
     */
    final void resetDemo() {
        MainCanvas game = this.game;
        // The background tiles stand in pairs one screen width apart, and play wraps each one.
        game.bgX1 = 0.0F;
        game.bgX2 = game.width;
        game.bgX3 = 0.0F;
        game.bgX4 = game.width;
        // The finish is parked off-screen and never moved in the demo, so the demo has no end.
        game.bannerX = -100.0F;
        this.waitingForTap = true;
        this.paused = false;
        this.wave = 0;
        // Uses GameState table entry 20 with the first six hazard kinds; later waves cycle through
        // entries 20 to 29.
        LevelController.layOut(game, game.pickups, game.projectiles, 20, 6);
    }

    /**
     * One frame of the demo: played as a level, with no finish; once every piece has scrolled
     * off, the next wave is laid.
     */
    final void updateDemo() {
        if (this.paused) {
            return;
        }
        MainCanvas game = this.game;
        this.play(game.pickups, game.projectiles);
        for (int i = 0; i < game.pickups.length; ++i) {
            // A wave is over only when every pickup is at or left of -100 and every hazard at or
            // left of -400, the values layOut parks them at and play sets on a taken pickup.
            if (game.pickups[i].x > -100.0F) {
                return;
            }
        }
        for (int i = 0; i < game.projectiles.length; ++i) {
            if (game.projectiles[i].x > -400.0F) {
                return;
            }
        }
        ++this.wave;
        // Wave 10 uses entry 20 again, so the demo cycles through ten layouts.
        LevelController.layOut(game, game.pickups, game.projectiles, 20 + this.wave % 10, 6);
    }

    /**
     * One frame of a level; when the finish reaches the monkey it runs off to the right.
     */
    final void updateObstacles() {
        MainCanvas game = this.game;
        this.play(game.bigPickups, game.bigProjectiles);
        // The finish scrolls by initialSpeed, separately from the pieces, which move through
        // move().
        game.bannerX -= game.initialSpeed;
        // Checked only in state 11; once the finish passes the monkey, these values are set again
        // on each frame.
        if (game.bannerX <= game.monkey.screenX && GameState.state == 11) {
            game.monkey.hit = true;
            game.monkey.velocityX = game.speed / 2.0F;
        }
    }

    private void play(Obstacle[] pickups, Enemy[] hazards) {
        MainCanvas game = this.game;
        Monkey monkey = game.monkey;
        // The monkey moves first, so the collisions below use its new position.
        monkey.update();
        // The first two layers scroll at half speed for parallax.
        game.bgX1 = wrap(game.bgX1 - game.speed / 2.0F, game.width);
        game.bgX2 = wrap(game.bgX2 - game.speed / 2.0F, game.width);
        game.bgX3 = wrap(game.bgX3 - game.speed, game.width);
        game.bgX4 = wrap(game.bgX4 - game.speed, game.width);
        for (int i = 0; i < pickups.length; ++i) {
            Obstacle pickup = pickups[i];
            pickup.move();
            // The monkey counts as a point, and its halfWidth serves as the margin around the
            // piece's box.
            if (isNear(pickup.x, pickup.y, pickup.halfWidth, pickup.halfHeight, monkey.screenX,
                    monkey.screenY, monkey.halfWidth)) {
                if (pickup.type == 0) {
                    ++monkey.bananaCount;
                } else {
                    monkey.big = true;
                    game.playSound(2);
                }
                // A taken pickup is parked at -100, the park value updateDemo checks.
                pickup.x = -100.0F;
            }
        }
        for (int i = 0; i < hazards.length; ++i) {
            Enemy hazard = hazards[i];
            hazard.move();
            // Once a hazard's x falls below the screen width, it is marked active.
            if (hazard.x < game.width) {
                hazard.active = true;
            }
            if (!isNear(hazard.x, hazard.y, hazard.width / 2, hazard.height / 2, monkey.screenX,
                    monkey.screenY, monkey.halfWidth)) {
                continue;
            }
            // Kind 0 only starts a bounce and does so even during invulnerability, because it is
            // tested first.
            if (hazard.kind == 0) {
                monkey.bouncing = true;
                monkey.velocityX = 5;
            } else if (monkey.invulnerableTicks > 0) {
                continue;
            } else if (monkey.big) {
                monkey.big = false;
                monkey.hurt = true;
                monkey.invulnerableTicks = 30;
            } else if (!monkey.dying) {
                monkey.dying = true;
                GameState.state = GameState.state == 16 ? 22 : 7;
                game.stopMusic();
                game.playSound(3);
            }
        }
        // Counts down once per frame and clears hurt on the frame it reaches 0.
        if (monkey.invulnerableTicks > 0 && --monkey.invulnerableTicks == 0) {
            monkey.hurt = false;
        }
    }

    private static float wrap(float x, int width) {
        // Example with width 480: x -481 wraps to 479; steps must stay below a screen width.
        return x <= -width ? x + 2 * width : x;
    }

    static Image hazardImage(MainCanvas game, int kind, int frame) {
        // Kinds 0 to 5 come from the stone set, where the frame's parity picks the row; kinds 6 to
        // 9 come from their own animated sets.
        switch (kind) {
            case 6:
                return game.monstImages[frame % game.monstImages.length];
            case 7:
            case 8:
                return game.spiderImages[frame % game.spiderImages.length];
            case 9:
                return game.bugImages[frame % game.bugImages.length];
            default:
                return game.stoneObjectImages[frame % 2][kind];
        }
    }

    final void drawPickups(Graphics g) {
        // The level pools; drawObstacles and drawEnemies draw the demo pools.
        this.drawPieces(g, this.game.bigPickups);
    }

    final void drawObstacles(Graphics g) {
        this.drawPieces(g, this.game.pickups);
    }

    final void drawProjectiles(Graphics g) {
        this.drawHazards(g, this.game.bigProjectiles);
    }

    final void drawEnemies(Graphics g) {
        this.drawHazards(g, this.game.projectiles);
    }

    private void drawPieces(Graphics g, Obstacle[] pieces) {
        for (int i = 0; i < pieces.length; ++i) {
            Obstacle piece = pieces[i];
            // Pieces whose box is wholly off either side are skipped.
            if (piece.x + piece.halfWidth > 0 && piece.x - piece.halfWidth < this.game.width) {
                // The pickup's type indexes collectImages: 0 for a banana and 1 for a laddu, as
                // layOut sets them.
                MainCanvas.drawCentered(g, this.game.collectImages[piece.type], (int) piece.x,
                        (int) piece.y);
            }
        }
    }

    private void drawHazards(Graphics g, Enemy[] hazards) {
        for (int i = 0; i < hazards.length; ++i) {
            Enemy hazard = hazards[i];
            if (hazard.x + hazard.width / 2 > 0 && hazard.x - hazard.width / 2 < this.game.width) {
                MainCanvas.drawCentered(g, hazardImage(this.game, hazard.kind, this.animFrame),
                        (int) hazard.x, (int) hazard.y);
            }
        }
    }

    final void drawHud(Graphics g) {
        MainCanvas game = this.game;
        this.drawAt(g, game.bananaCollectBox, -0.8F, 0.85F);
        this.drawNumber(g, game.monkey.bananaCount, this.screenX(-0.72F),
                this.screenY(0.85F) - game.digitImages[0].getHeight() / 2);
        this.drawAt(g, game.powerBarImage, 0.0F, 0.85F);
        // The fill image is capped at index 3, so more than three bananas show a full bar.
        this.drawAt(g, game.powerBarFillImages[Math.min(game.monkey.bananaCount, 3)], 0.0F, 0.85F);
        // The tap prompt shows in the ready state and while the demo waits for its first tap.
        if (GameState.state == 10 || GameState.state == 16 && this.waitingForTap) {
            this.drawAt(g, game.tapStartImage, 0.0F, 0.0F);
        }
    }
}
