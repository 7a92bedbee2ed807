/*
 * Runs the whole game screen for a MIDP device: the constructor loads images, MIDI players, the
 * save data, the object pools and an advert, then a frame thread calls repaint in a loop. Each
 * paint first draws the screen chosen by GameState.state, then advances that screen's counters,
 * physics or level-completion logic, so drawing always shows the previous update. Touch events are
 * routed by the same state to the menu handler, to Stage or to the advert handler. Stage, Monkey,
 * Enemy, Obstacle and LevelController are all built with this canvas and read its fields, so they
 * share its images, scroll offsets and progress arrays. The constructor creates the frame thread
 * but does not start it.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Holds every image, pool and progress field that the helper objects read back through their
 * reference to this canvas. It is also the Runnable for the frame thread kept in the thread field.
 */
public final class MainCanvas extends Canvas implements Runnable {

    /**
     * Used only to open external pages with platformRequest and to end the application from the
     * exit advert.
     */
    private MIDlet midlet;
    /**
     * Four MIDI players at fixed indices. Index 0 is the looping background track used by
     * playMusic. Indices 1 to 3 are the one-shot sounds that playSound can rebuild.
     * playSound(index) starts whichever slot it is given.
     */
    private Player[] players;
    /**
     * paint only clears the screen to black while this is null, so a failed Stage construction
     * leaves a blank display.
     */
    Stage stage = null;
    /**
     * 0 means nothing is highlighted. onMenuTouch sets 1 to 7 for the main-menu buttons, and paint
     * enlarges the matching button to scale 1.2 on the pause, failed, complete and shop screens.
     */
    int selectedButton = 0;
    /**
     * The pixel size is read after full-screen mode is switched on. The float copies below are
     * used wherever fractional arithmetic is needed.
     */
    int width;
    int height;
    float screenWidth;
    float screenHeight;
    Image heroImage;
    Image splashImage;
    Image skipImage;
    Image[] digitImages;
    Image[] playerImages;
    Image[] playerTransImages;
    Image[] playerMotaImages;
    Image[] playerMotaTransImages;
    Image totalBananaImage;
    Image lockImage;
    Image giftImage;
    Image shopIconImage;
    Image factoryImage;
    Image factory2Image;
    Image ropeImage;
    Image congratulationImage;
    Image settingButtonImage;
    Image missionCompleteImage;
    Image bananaCollectBox;
    Image pauseImage;
    Image levelFailedImage;
    Image pauseButtonImage;
    Image menuBackground;
    Image powerBarImage;
    Image menuButtonImage;
    Image nextButtonImage;
    Image repeatLevelButtonImage;
    Image launchpadImage;
    Image[] bananaLevelImages;
    Image[] dieFrames;
    Image[] dieFramesAlt;
    Image[] spriteFrames;
    Image[] collectImages;
    Image[] buttonArrowImages;
    Image[] monstImages;
    Image[] shopButtonStates;
    Image[] candyImages;
    Image[] juiceImages;
    Image[] cakeImages;
    Image[] ladduBoostImages;
    Image[] bananaPointImages;
    Image[] worldUnlockImages;
    Image[] levelLockImages;
    Image[] worldLockImages;
    Image[] monkeyImages;
    Image[] bImages;
    Image[] bgScrollImages;
    Image[] worldLeafImages;
    Image[] bugImages;
    Image[] spiderImages;
    Image[] tutorialTextImages;
    Image[] floorImages;
    Image[] leftWallImages;
    Image[] rightWallImages;
    Image newGameImage;
    Image settingImage;
    Image rateUsImage;
    Image aboutUsImage;
    Image helpImage;
    Image soundImage;
    Image musicImage;
    Image crossImage;
    Image playButtonImage;
    Image helpStoryImage;
    Image helpStory1Image;
    Image demoImage;
    Image shopButtonImage;
    Image tutorialTextImage;
    Image gameCongratulationImage;
    Image exitBoxImage;
    Image buttonBackImage;
    Image tapStartImage;
    Image aboutUsPageImage;
    Image backgroundImage;
    Image backgroundMirrored;
    Image iceBackgroundImage;
    Image iceBackgroundMirrored;
    Image[] shopItemImages;
    Image[] powerBarFillImages;
    Image[][] stoneObjectImages;
    Enemy[] projectiles;
    Enemy[] bigProjectiles;
    Obstacle[] pickups;
    Obstacle[] bigPickups;
    Monkey monkey;
    private LevelController levelController;
    /**
     * One entry per level, indexed from 0. A value of 1 marks a level as cleared, which also
     * unlocks it in the level grid and in the second-world lock test.
     */
    public int[] levelStars = new int[20];
    public boolean isPaused = false;
    public boolean isLoading = false;
    public boolean isDragging = false;
    public boolean showHelp = false;
    /**
     * bgX1 and bgX2 place two side-by-side copies of the far scroll image. resetLevel starts them
     * at 0 and at width, so together they cover two screen widths.
     */
    float bgX1;
    float bgX2;
    /**
     * The mission-complete banner is drawn only while this lies between -50 and screenWidth + 100.
     */
    float bannerX;
    /**
     * bgX3 and bgX4 place two copies of the top and bottom foreground strips, tiled the same way
     * as bgX1 and bgX2.
     */
    float bgX3;
    float bgX4;
    public float speed = 20.0F;
    /**
     * Field initialisers run in order, so this copies the 20.0 already held in speed.
     */
    public float initialSpeed = speed;
    float velX = 0.0F;
    float velY = 0.0F;
    float accelX = 0.0F;
    float accelY = 0.0F;
    float offsetX = 0.0F;
    float offsetY = 0.0F;
    /**
     * Bananas collected in each level, from 0 to 3 going by the three slots the level grid draws.
     * It is written when a level finishes and is persisted through saveData.
     */
    public int[] bananasPerLevel = new int[20];
    /**
     * The current level, starting at 1. Values 1 to 10 use the grass backgrounds and 11 to 20 use
     * the ice ones. A value of 0 draws neither background strip.
     */
    public int levelIndex;
    /**
     * The world page in the level grid. The grid shows levels worldPage * 10 up to worldPage * 10
     * + 9, counted from 0.
     */
    public int worldPage = 0;
    public int bananaTotal;
    /**
     * Count of unlocked levels. A level whose 0-based index is below this value is playable. A
     * fresh save writes 1, which unlocks only the first level.
     */
    public int unlockedLevels;
    RecordStorage saveData = new RecordStorage();
    public Thread thread;
    private long fps;
    /**
     * Target milliseconds per frame for run.
     */
    private int frameDelay;
    private String adRequestId;
    private String adZoneId;
    private String adImageUrl;
    private String adClickUrl;
    Image adImage;
    Image adFallbackImage;
    private String adRequestUrl;
    Image downloadAdImage;
    Image skipAdImage;
    Image exitAdImage;

    /**
     * Measures the screen after switching to full-screen mode and puts the game on the first
     * splash state. It then builds Stage, loads every resource and prepares the four MIDI players.
     * Any exception is swallowed, so everything assigned after the failing step stays null.
     */
    public MainCanvas(MIDlet midlet) {
        this.frameDelay = 16;
        this.adZoneId = "ZONE_ID";
        this.midlet = midlet;
        // Switching modes before calling getWidth and getHeight makes the stored size cover the
        // whole display rather than the normal canvas area.
        setFullScreenMode(true);
        this.width = getWidth();
        this.screenWidth = this.width;
        this.height = getHeight();
        this.screenHeight = this.height;
        // State 0 shows heroImage until Stage.frameCount passes 80, then paint moves on to the
        // advert state 19.
        GameState.state = 0;

        try {
            // Stage must exist before loadImages runs, because loadImages ends by building another
            // Stage and calling helpers that use this one.
            this.stage = new Stage(this);
            this.thread = new Thread(this);
            this.loadImages();
            // The slot order here (0 background, 3 down, 1 level complete, 2 power) must match the
            // resource names that playSound and playMusic use when they rebuild a player.
            this.players = new Player[4];
            this.players[0] =
                    Manager.createPlayer(this.getClass()
                    .getResourceAsStream("/Background.mid"), "audio/midi");
            this.players[3] =
                    Manager.createPlayer(this.getClass()
                    .getResourceAsStream("/Down.mid"), "audio/midi");
            this.players[1] =
                    Manager.createPlayer(this.getClass()
                    .getResourceAsStream("/Lavelcomp.mid"), "audio/midi");
            this.players[2] =
                    Manager.createPlayer(this.getClass()
                    .getResourceAsStream("/Power.mid"), "audio/midi");
        } catch (Exception e) {
        }
    }

    /**
     * loadImage returns null instead of throwing, so a missing file leaves just that field null. A
     * later exception, for example from reading the size of a null strip, aborts the rest of this
     * sequence, and the outer catch hides it. That would leave the pools, the save data and the
     * Monkey unset.
     */
    private void loadImages() {
        try {
            this.heroImage = this.loadImage("mano.png");
            this.loadImage("add.jpg");
            this.skipImage = this.loadImage("skip.png");
            this.splashImage = this.loadImage("Splash.jpg");
            this.buttonBackImage = this.loadImage("Button_Back.png");
            this.menuBackground = this.loadImage("Menu.jpg");
            this.powerBarImage = this.loadImage("Power_Bar.png");
            this.menuButtonImage = this.loadImage("MenuButton.png");
            this.nextButtonImage = this.loadImage("Next_Button.png");
            this.repeatLevelButtonImage = this.loadImage("Repeat_Level_Button.png");
            this.missionCompleteImage = this.loadImage("Mission_Complete.png");
            this.bananaCollectBox = this.loadImage("Banana_Collect_Box.png");
            this.pauseButtonImage = this.loadImage("Button_Pause.png");
            this.levelFailedImage = this.loadImage("Level_Failed.png");
            this.pauseImage = this.loadImage("Pause.png");
            this.settingButtonImage = this.loadImage("Setting_Button.png");
            this.totalBananaImage = this.loadImage("Total_Banana.png");
            this.lockImage = this.loadImage("Lock_on.png");
            this.giftImage = this.loadImage("Gift_on.png");
            this.factoryImage = this.loadImage("Factory.png");
            this.newGameImage = this.loadImage("New_Game.png");
            this.settingImage = this.loadImage("Setting.png");
            this.aboutUsImage = this.loadImage("About_US.png");
            this.rateUsImage = this.loadImage("Rate_Us.png");
            this.helpImage = this.loadImage("Help.png");
            this.shopIconImage = this.loadImage("Shop_icon.png");
            this.factory2Image = this.loadImage("Factory_2.png");
            this.soundImage = this.loadImage("Sound.png");
            this.musicImage = this.loadImage("Music.png");
            this.crossImage = this.loadImage("Cross.png");
            this.playButtonImage = this.loadImage("Play_Button.png");
            this.helpStory1Image = this.loadImage("Help_Story_1.png");
            this.helpStoryImage = this.loadImage("Help_Story.png");
            this.aboutUsPageImage = this.loadImage("aboutus.png");
            this.demoImage = this.loadImage("Demo.png");
            this.exitBoxImage = this.loadImage("Exit_Box.png");
            this.ropeImage = this.loadImage("Rope.png");
            this.launchpadImage = this.loadImage("Launchpad.png");
            this.tapStartImage = this.loadImage("TapStart.png");
            // Index 0 is the unlit banana slot and index 1 the lit one, as the level grid draws
            // them.
            this.bananaLevelImages = new Image[2];
            this.bananaLevelImages[0] = this.loadImage("Banana_Level_Off.png");
            this.bananaLevelImages[1] = this.loadImage("Banana_Level_On.png");
            this.bgScrollImages = new Image[3];

            for (int i = 0; i < this.bgScrollImages.length - 1; ++i) {
                this.bgScrollImages[i] = this.loadImage("BgScrol" + i + ".jpg");
            }

            // The four player arrays are filled in step. paint indexes all of them with animFrame
            // % playerTransImages.length, so they must keep the same length.
            this.playerImages = new Image[2];
            this.playerTransImages = new Image[2];
            this.playerMotaImages = new Image[2];
            this.playerMotaTransImages = new Image[2];

            for (int i = 0; i < this.playerImages.length; ++i) {
                this.playerImages[i] = this.loadImage("player" + i + ".png");
                this.playerTransImages[i] = this.loadImage("playertrans" + i + ".png");
                this.playerMotaImages[i] = this.loadImage("playermota" + i + ".png");
                this.playerMotaTransImages[i] = this.loadImage("playermotatrans" + i + ".png");
            }

            // The tutorial screen, state 100, draws only index 3 of this array, together with
            // tutorialTextImage.
            this.tutorialTextImages = new Image[4];

            for (int i = 0; i < this.tutorialTextImages.length; ++i) {
                this.tutorialTextImages[i] = this.loadImage("TutorialText" + i + ".png");
            }

            this.tutorialTextImage = this.loadImage("TutorialText.png");
            // Indexed by monkey.dieFrame while the monkey is falling. dieFramesAlt is used while
            // it is dying.
            this.dieFrames = new Image[2];

            for (int i = 0; i < this.dieFrames.length; ++i) {
                this.dieFrames[i] = this.loadImage("die" + i + ".png");
            }

            this.dieFramesAlt = new Image[2];

            for (int i = 0; i < this.dieFramesAlt.length; ++i) {
                this.dieFramesAlt[i] = this.loadImage("die" + i + ".png");
            }

            // Overlay frames drawn over the death animation, cycled by monkey.overlayFrame modulo
            // 4.
            this.spriteFrames = new Image[4];

            for (int i = 0; i < this.spriteFrames.length; ++i) {
                this.spriteFrames[i] = this.loadImage("s" + i + ".png");
            }

            // One leaf per world stone on the world-select screen, drawn just left of the stone
            // once the fade has ended.
            this.worldLeafImages = new Image[3];

            for (int i = 0; i < this.worldLeafImages.length; ++i) {
                this.worldLeafImages[i] = this.loadImage("WorldLeaf" + i + ".png");
            }

            this.shopItemImages = new Image[3];

            for (int i = 0; i < this.shopItemImages.length; ++i) {
                this.shopItemImages[i] = this.loadImage("Shop_item" + i + ".png");
            }

            this.worldUnlockImages = new Image[3];

            for (int i = 0; i < this.worldUnlockImages.length; ++i) {
                this.worldUnlockImages[i] = this.loadImage("WorldUnLock" + i + ".png");
            }

            this.bugImages = new Image[2];

            for (int i = 0; i < this.bugImages.length; ++i) {
                this.bugImages[i] = this.loadImage("Bug" + i + ".png");
            }

            this.spiderImages = new Image[4];
            this.spiderImages[0] = this.loadImage("Spider0.png");
            this.spiderImages[1] = this.loadImage("Spider1.png");
            this.spiderImages[2] = this.loadImage("Spider1.png");
            this.spiderImages[3] = this.loadImage("Spider1.png");
            // The first index is a variant (0 or 1) and the second one of six object kinds,
            // matching the two trailing digits in each file name. Only variants 0 and 1 are loaded
            // here.
            this.stoneObjectImages = new Image[3][6];
            this.stoneObjectImages[0][0] = this.loadImage("Monster_fan00.png");
            this.stoneObjectImages[1][0] = this.loadImage("Monster_fan10.png");
            this.stoneObjectImages[0][1] = this.loadImage("StonObject01.png");
            this.stoneObjectImages[1][1] = this.loadImage("StonObject11.png");
            this.stoneObjectImages[0][2] = this.loadImage("Ston_Drop02.png");
            this.stoneObjectImages[1][2] = this.loadImage("Ston_Drop12.png");
            this.stoneObjectImages[0][3] = this.loadImage("Ston_Object_Round03.png");
            this.stoneObjectImages[1][3] = this.loadImage("Ston_Object_Round13.png");
            this.stoneObjectImages[0][4] = this.loadImage("Ston_Object_State04.png");
            this.stoneObjectImages[1][4] = this.loadImage("Ston_Object_State14.png");
            this.stoneObjectImages[0][5] = this.loadImage("MonsterRope05.png");
            this.stoneObjectImages[1][5] = this.loadImage("MonsterRope15.png");
            this.shopButtonImage = this.loadImage("ShopBtn.png");
            this.collectImages = new Image[2];
            this.collectImages[0] = this.loadImage("Banana.png");
            this.collectImages[1] = this.loadImage("Laddu.png");
            this.congratulationImage = this.loadImage("Congratulation.png");
            this.gameCongratulationImage = this.loadImage("GameCongratulation.png");
            // Index 0 is the forward (right) arrow and index 1 the back (left) arrow.
            this.buttonArrowImages = new Image[2];
            this.buttonArrowImages[0] = this.loadImage("Button-Right.png");
            this.buttonArrowImages[1] = this.loadImage("Button_Left.png");
            this.backgroundImage = this.loadImage("Background_1.png");
            // The 180-degree copy serves as the top foreground strip, and the original serves as
            // the bottom strip.
            this.backgroundMirrored = flipImage(this.backgroundImage, 3);
            this.iceBackgroundImage = this.loadImage("BackgroundIceLand1.png");
            this.iceBackgroundMirrored = flipImage(this.iceBackgroundImage, 3);
            this.shopButtonStates = new Image[2];
            this.shopButtonStates[0] = this.loadImage("Button_Shop_On.png");
            this.shopButtonStates[1] = this.loadImage("Button_Shop_Off.png");
            this.candyImages = new Image[2];
            this.candyImages[0] = this.loadImage("CandyOn.png");
            this.candyImages[1] = this.loadImage("CandyOff.png");
            this.ladduBoostImages = new Image[2];
            this.ladduBoostImages[0] = this.loadImage("Laddu_Boost_On.png");
            this.ladduBoostImages[1] = this.loadImage("Laddu_Boost_Off.png");
            this.cakeImages = new Image[2];
            this.cakeImages[0] = this.loadImage("CakeOn.png");
            this.cakeImages[1] = this.loadImage("CakeOff.png");
            this.juiceImages = new Image[2];
            this.juiceImages[0] = this.loadImage("JuiceOn.png");
            this.juiceImages[1] = this.loadImage("JuiceOff.png");
            this.bananaPointImages = new Image[2];
            this.bananaPointImages[0] = this.loadImage("Banana_Point.png");
            this.bananaPointImages[1] = this.loadImage("Banana_Point_Off.png");
            this.levelLockImages = new Image[2];
            this.levelLockImages[0] = this.loadImage("Level_Lock_On.png");
            this.levelLockImages[1] = this.loadImage("Level_Lock_Off.png");
            this.worldLockImages = new Image[2];
            this.worldLockImages[0] = this.loadImage("WorldLock0.png");
            this.worldLockImages[1] = this.loadImage("WorldLock1.png");
            this.monstImages = new Image[3];

            for (int i = 0; i < this.monstImages.length; ++i) {
                this.monstImages[i] = this.loadImage("monst" + i + ".png");
            }

            this.monkeyImages = new Image[3];

            for (int i = 0; i < this.monkeyImages.length; ++i) {
                this.monkeyImages[i] = this.loadImage("monkey" + i + ".png");
            }

            this.floorImages = new Image[1];
            this.floorImages[0] = this.loadImage("Floor0.png");
            this.leftWallImages = new Image[1];
            this.leftWallImages[0] = this.loadImage("LeftWall0.png");
            this.rightWallImages = new Image[1];
            this.rightWallImages[0] = this.loadImage("RightWall0.png");
            this.bImages = new Image[3];

            for (int i = 0; i < this.bImages.length; ++i) {
                this.bImages[i] = this.loadImage("b" + i + ".png");
            }

            // Building a second Stage now that every image exists replaces the instance from the
            // constructor. If it throws, the earlier instance stays in place.
            try {
                this.stage = new Stage(this);
            } catch (Exception e) {
            }

            // The advert request runs on the constructing thread, so construction waits for the
            // network call to finish or fail. Failures are swallowed, and adImage stays null until
            // a fetch succeeds.
            this.loadAd();
            this.downloadAdImage = this.loadImage("downloadAD.png");
            this.skipAdImage = this.loadImage("skipAD.png");
            this.adFallbackImage = this.loadImage("add0.jpg");
            this.exitAdImage = this.loadImage("ExitAD.png");
            // The remaining calls depend on each other's order. The font strips and pools are
            // built before the save is read, and createMoreSprites zeroes bananasPerLevel, so it
            // must run before loadSaveData fills that array, or the loaded counts would be wiped.
            this.loadFontStrips();
            this.createSprites();
            this.createMoreSprites();
            this.loadSaveData();
            // The Monkey is built last, because resetLevel and paint read monkey together with the
            // images and pools above.
            this.monkey = new Monkey(this);
        } catch (Exception e) {
        }

    }

    /**
     * A zero from loadGanu is treated as a first run. The method writes the marker, level 1,
     * zeroed score and banana arrays, and a total of 0. Both paths then read every value back from
     * the store, so the fields always reflect what was saved.
     */
    private void loadSaveData() {
        int i;
        if (this.saveData.loadGanu() == 0) {
            this.saveData.saveGanu("1");
            this.saveData.saveLevel("1");

            for (i = 0; i < this.levelStars.length; ++i) {
                this.saveData.saveScores(new int[this.levelStars.length]);
            }

            for (i = 0; i < this.bananasPerLevel.length; ++i) {
                this.saveData.saveBananas(new int[this.bananasPerLevel.length]);
            }

            this.saveData.saveTotalBanana("0");
        }

        for (i = 0; i < this.levelStars.length; ++i) {
            this.levelStars[i] = this.saveData.loadScore(i);
        }

        for (i = 0; i < this.bananasPerLevel.length; ++i) {
            this.bananasPerLevel[i] = this.saveData.loadBanana(i);
        }

        // With the first-run value of 1, only level index 0 is open in the grid until a level is
        // cleared.
        this.unlockedLevels = this.saveData.loadLevel();
        this.bananaTotal = this.saveData.loadTotalBanana();
    }

    /**
     * Fixed pools of 12 Enemy and 17 Obstacle objects, each given this canvas. Nothing here grows
     * them later.
     */
    private void createSprites() {
        this.projectiles = new Enemy[12];

        for (int i = 0; i < this.projectiles.length; ++i) {
            this.projectiles[i] = new Enemy(this);
        }

        this.pickups = new Obstacle[17];

        for (int i = 0; i < this.pickups.length; ++i) {
            this.pickups[i] = new Obstacle(this);
        }

    }

    /**
     * Clears the banana counts and builds the larger pools of 50 Enemy and 80 Obstacle objects.
     * The LevelController is created last, after every pool exists.
     */
    private void createMoreSprites() {
        for (int i = 0; i < this.bananasPerLevel.length; ++i) {
            this.bananasPerLevel[i] = 0;
        }

        this.bigProjectiles = new Enemy[50];

        for (int i = 0; i < this.bigProjectiles.length; ++i) {
            this.bigProjectiles[i] = new Enemy(this);
        }

        this.bigPickups = new Obstacle[80];

        for (int i = 0; i < this.bigPickups.length; ++i) {
            this.bigPickups[i] = new Obstacle(this);
        }

        this.levelController = new LevelController(this);
    }

    /**
     * Prepares a fresh run of levelIndex. It rewinds the four scroll offsets and resets the three
     * point scales to 6, so the shrink animation on the complete screen starts over. The monkey is
     * placed one player-frame width from the left at half the screen height. Levels 1 to 10, 11 to
     * 15 and 16 to 20 choose one of three controller set-ups. Any other levelIndex leaves the
     * controller as it was.
     */
    final void resetLevel() {
        // Starting the second copy exactly one screen width to the right means the two copies tile
        // without a gap.
        this.bgX1 = 0.0F;
        this.bgX2 = this.width;
        this.bgX3 = 0.0F;
        this.bgX4 = this.width;
        this.stage.pointScale3 = 6.0F;
        this.stage.pointScale2 = 6.0F;
        this.stage.pointScale1 = 6.0F;
        this.monkey.reset(this.playerImages[0].getWidth(),
                GameState.screenHeight / 2.0F);
        switch (this.levelIndex) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                this.levelController.configureSet1();
                break;
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                this.levelController.configureSet2();
                break;
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                this.levelController.configureSet3();
        }

    }

    // Cuts the digit and power-bar strips into equal-width frames
    private void loadFontStrips() {
        // Ten digit frames and four power-bar frames are cut from horizontal strips. The
        // multiplication comes before the division, so rounding does not accumulate. For a strip
        // 205 pixels wide, each digit is 20 wide and digit 3 starts at 3 * 205 / 10 = 61.
        this.digitImages = new Image[10];
        this.powerBarFillImages = new Image[4];
        Image strip = this.loadImage("Font_Strip.png");

        int i;
        for (i = 0; i < this.digitImages.length; ++i) {
            this.digitImages[i] = Image.createImage(strip, i
                    * strip.getWidth() / this.digitImages.length, 0,
                    strip.getWidth() / this.digitImages.length,
                    strip.getHeight(), Sprite.TRANS_NONE);
        }

        strip = this.loadImage("Power_Bar_Fill.png");

        for (i = 0; i < this.powerBarFillImages.length; ++i) {
            this.powerBarFillImages[i] = Image.createImage(strip, i
                    * strip.getWidth() / this.powerBarFillImages.length, 0,
                    strip.getWidth() / this.powerBarFillImages.length,
                    strip.getHeight(), Sprite.TRANS_NONE);
        }

    }

    /**
     * Action codes are 0 for press, 1 for drag and 2 for release. The main menu (state 1) goes to
     * onMenuTouch, the two advert states (19 and 24) go to handleAdTouch, and every other state
     * goes to Stage.
     */
    public final void pointerPressed(int x, int y) {
        if (GameState.state == 1) {
            this.onMenuTouch(0, x, y);
        } else if (GameState.state != 19 && GameState.state != 24) {
            this.stage.handlePointer(0, x, y);
        } else {
            this.handleAdTouch(0, x, y);
        }

    }

    /**
     * Drags go to Stage in every state, including the menu and advert screens.
     */
    protected final void pointerDragged(int x, int y) {
        this.stage.handlePointer(1, x, y);
    }

    /**
     * Release events follow the same routing as presses. onMenuTouch and handleAdTouch act only on
     * a release.
     */
    public final void pointerReleased(int x, int y) {
        if (GameState.state == 1) {
            this.onMenuTouch(2, x, y);
        } else if (GameState.state != 19 && GameState.state != 24) {
            this.stage.handlePointer(2, x, y);
        } else {
            this.handleAdTouch(2, x, y);
        }

    }

    /**
     * The screen is cleared to black first, because many states draw images that do not cover the
     * whole display. The first switch draws the current state. The second switch then advances
     * counters and game logic for the next frame, so a state change made while drawing takes
     * effect in the update of the same frame.
     */
    public final void paint(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        System.gc();
        Runtime.getRuntime().gc();
        if (this.stage != null) {
            Stage stage = this.stage;
            switch (GameState.state) {
                // frameCount rises here and again in the default branch of the update switch
                // below. The threshold of 80 is therefore crossed after about 40 frames. Once the
                // state becomes 19, the next frame shows the advert.
                case 0:
                    stage.drawAt(g, stage.game.heroImage, 0.0F, 0.0F);
                    if (stage.frameCount > 80) {
                        GameState.state = 19;
                        stage.frameCount = 0;
                    }

                    ++stage.frameCount;
                    break;
                // The main menu. The six menu buttons and the exit box are drawn at the positions
                // onMenuTouch tests, and they are hidden while the help or gift panel is open.
                // Each button's scale field grows to 1.2 while it is touched.
                case 1:
                    stage.drawAt(g, stage.game.menuBackground, 0.0F, 0.0F);
                    stage.drawScaledAt(g, stage.game.factoryImage,
                            stage.factoryScale, stage.factoryX, 0.0F);
                    if (stage.helpOpen) {
                        stage.drawScaledAt(g, stage.game.helpStory1Image,
                                stage.helpStoryScale, stage.factoryX + 1.7F, 0.0F);
                        stage.drawScaledAt(g, stage.game.helpStoryImage,
                                stage.helpStoryScale, stage.factoryX + 1.7F, 0.0F);
                    }

                    if (stage.giftOpen) {
                        stage.drawScaledAt(g, stage.game.factory2Image,
                                stage.factory2Scale, stage.factoryX + 1.7F, 0.0F);
                    }

                    if (!stage.helpOpen && !stage.giftOpen) {
                        stage.drawScaledAt(g, stage.game.newGameImage,
                                stage.newGameScale, -0.35F, 0.25F);
                        stage.drawScaledAt(g, stage.game.settingImage,
                                stage.settingScale, -0.355F, 0.0F);
                        stage.drawScaledAt(g, stage.game.helpImage,
                                stage.helpScale, -0.355F, -0.28F);
                        stage.drawScaledAt(g, stage.game.demoImage,
                                stage.demoScale, 0.355F, 0.255F);
                        stage.drawScaledAt(g, stage.game.rateUsImage,
                                stage.rateUsScale, 0.355F, 0.0F);
                        stage.drawScaledAt(g, stage.game.aboutUsImage,
                                stage.aboutUsScale, 0.358F, -0.28F);
                        stage.drawAt(g, stage.game.exitBoxImage, 0.0F,
                                -0.65F);
                        stage.drawScaledAt(g, stage.game.crossImage,
                                stage.exitScale, 0.0F, -0.65F);
                    }
                    break;
                // The settings screen. Once factory2Full is set, the panel is drawn at full size.
                // Until then, both panels are drawn at their animated scales and offsets.
                case 2:
                    stage.drawAt(g, stage.game.menuBackground, 0.0F, 0.0F);
                    if (stage.factory2Full) {
                        stage.drawAt(g, stage.game.factory2Image, 0.0F,
                                0.0F);
                    } else {
                        stage.drawScaledAt(g, stage.game.factory2Image,
                                stage.factory2Scale, stage.factoryX + 1.7F, 0.0F);
                        stage.drawScaledAt(g, stage.game.factoryImage,
                                stage.factoryScale, stage.factoryX, 0.0F);
                    }

                    // The toggle icons appear only after the fade finishes, and a cross marks a
                    // switched-off channel.
                    if (stage.fadeTimer <= 0.0F && !stage.exiting) {
                        // The music toggle reuses newGameScale and the sound toggle reuses
                        // demoScale, so their size follows those shared scale fields.
                        stage.drawScaledAt(g, stage.game.musicImage,
                                stage.newGameScale, -0.12F, 0.13F);
                        if (!GameState.musicOn) {
                            stage.drawScaledAt(g, stage.game.crossImage,
                                    stage.newGameScale, -0.12F, 0.13F);
                        }

                        stage.drawScaledAt(g, stage.game.soundImage,
                                stage.demoScale, -0.12F, -0.13F);
                        if (!GameState.sfxOn) {
                            stage.drawScaledAt(g, stage.game.crossImage,
                                    stage.demoScale, -0.12F, -0.13F);
                        }
                    }

                    stage.drawButtons(g);
                    break;
                // The help screen. Both story images are drawn at the same position and scale,
                // with the second one painted over the first.
                case 3:
                    stage.drawAt(g, stage.game.menuBackground, 0.0F, 0.0F);
                    stage.drawScaledAt(g, stage.game.helpStory1Image,
                            stage.helpStoryScale, stage.factoryX + 1.7F, 0.0F);
                    stage.drawScaledAt(g, stage.game.helpStoryImage,
                            stage.helpStoryScale, stage.factoryX + 1.7F, 0.0F);
                    stage.drawScaledAt(g, stage.game.factoryImage, stage.factoryScale,
                            stage.factoryX, 0.0F);
                    stage.drawButtons(g);
                    break;
                // The world-select screen. The three stones scroll horizontally by their stoneNX
                // values, and the shop icon stays fixed at the top right.
                case 4:
                    stage.drawAt(g, stage.game.menuBackground, 0.0F, 0.0F);
                    stage.drawScaledAt(g, stage.game.shopIconImage,
                            stage.shopScale, 0.75F, 0.58F);
                    // Each world stone is drawn only while its x lies within (-1.1, 1.1), so
                    // stones scrolled off screen are skipped.
                    if (stage.stone1X > -1.1F && stage.stone1X < 1.1F) {
                        if (stage.fadeTimer <= 0.0F) {
                            stage.drawAt(g, stage.game.worldLeafImages[0],
                                    stage.stone1X - 0.05F, -0.35F);
                        }

                        stage.drawScaledAt(g, stage.game.worldUnlockImages[0],
                                stage.stone1Scale, stage.stone1X, 0.0F);
                    }

                    if (stage.stone2X > -1.1F && stage.stone2X < 1.1F) {
                        if (stage.fadeTimer <= 0.0F) {
                            stage.drawAt(g, stage.game.worldLeafImages[1],
                                    stage.stone2X - 0.05F, -0.35F);
                        }

                        stage.drawScaledAt(g, stage.game.worldUnlockImages[1],
                                stage.stone2Scale, stage.stone2X, 0.0F);
                        // The second world shows a lock while fewer than 10 levels are unlocked
                        // and level index 10 is not marked cleared. blinkCount % 2 alternates
                        // between the two lock frames, and blinkCount steps every 20 frames in the
                        // update switch.
                        if (stage.game.unlockedLevels < 10
                                && stage.game.levelStars[10] == 0) {
                            stage.drawScaledAt(g,
                                    stage.game.worldLockImages[stage.blinkCount % 2],
                                    stage.stone2Scale, stage.stone2X, 0.0F);
                        }
                    }

                    if (stage.stone3X > -1.1F && stage.stone3X < 1.1F) {
                        if (stage.fadeTimer <= 0.0F) {
                            stage.drawAt(g, stage.game.worldLeafImages[2],
                                    stage.stone3X - 0.05F, -0.35F);
                        }

                        stage.drawScaledAt(g, stage.game.worldUnlockImages[2],
                                stage.stone3Scale, stage.stone3X, 0.0F);
                    }

                    // Back and forward arrows are shown only while pageIndex is above 1 or below
                    // 20.
                    if (stage.pageIndex > 1) {
                        stage.drawScaledAt(g, stage.game.buttonArrowImages[1],
                                stage.backArrowScale, -0.85F, 0.0F);
                    }

                    if (stage.pageIndex < 20) {
                        stage.drawScaledAt(g, stage.game.buttonArrowImages[0],
                                stage.forwardArrowScale, 0.75F, 0.0F);
                    }

                    stage.drawButtons(g);
                    break;
                // The level grid for one world page. It has two rows of three cells followed by
                // one row of four. For cell 4 of the first loop, x = -0.4 + (4 % 3) * 0.4 = 0.0
                // and y = 0.4 - (4 / 3) * 0.5 = -0.1. The level shown is the cell index plus
                // worldPage * 10.
                case 5:
                    stage.drawAt(g, stage.game.menuBackground, 0.0F, 0.0F);
                    stage.drawScaledAt(g, stage.game.shopIconImage,
                            stage.shopScale, 0.75F, 0.58F);

                    for (int level = 0; level < 6; ++level) {
                        // In the first six cells a level counts as open if it is below
                        // unlockedLevels or is marked cleared. Open cells are enlarged to 1.2
                        // while hovered, and locked cells use the grey lock image.
                        if (stage.game.unlockedLevels
                                <= level + stage.game.worldPage * 10
                                && stage.game.levelStars[level
                                + stage.game.worldPage * 10] != 1) {
                            stage.drawAt(g, stage.game.levelLockImages[1],
                                    -0.4F + level % 3 * 0.4F,
                                    0.4F - level / 3 * 0.5F);
                        } else {
                            stage.drawScaledAt(g,
                                    stage.game.levelLockImages[0],
                                    stage.hoveredLevel == level ? 1.2F : 1.0F,
                                    -0.4F + level % 3 * 0.4F,
                                    0.4F - level / 3 * 0.5F);
                        }

                        // Three unlit slots are drawn first. Then as many lit bananas as
                        // bananasPerLevel holds are drawn over them, 0.05 apart.
                        for (int slot = 0; slot < 3; ++slot) {
                            stage.drawAt(g, stage.game.bananaLevelImages[0],
                                    -0.45F + level % 3 * 0.4F + slot * 0.05F,
                                    0.33F - level / 3 * 0.5F);
                        }

                        for (int slot = 0;
                                slot < stage.game.bananasPerLevel[
                                level + stage.game.worldPage * 10];
                                ++slot) {
                            stage.drawAt(g, stage.game.bananaLevelImages[1],
                                    -0.45F + level % 3 * 0.4F + slot * 0.05F,
                                    0.33F - level / 3 * 0.5F);
                        }
                    }

                    // The last four cells use only the unlockedLevels test. Their index is level +
                    // 6, so cell 0 of this row is level 6 of the page.
                    for (int level = 0; level < 4; ++level) {
                        if (stage.game.unlockedLevels
                                > level + 6 + stage.game.worldPage * 10) {
                            stage.drawScaledAt(g,
                                    stage.game.levelLockImages[0],
                                    stage.hoveredLevel == level + 6 ? 1.2F : 1.0F,
                                    -0.6F + level % 4 * 0.4F,
                                    -0.55F - level / 4 * 0.5F);
                        } else {
                            stage.drawAt(g, stage.game.levelLockImages[1],
                                    -0.6F + level % 4 * 0.4F,
                                    -0.55F - level / 4 * 0.5F);
                        }

                        for (int slot = 0; slot < 3; ++slot) {
                            stage.drawAt(g, stage.game.bananaLevelImages[0],
                                    -0.65F + level % 4 * 0.4F + slot * 0.05F,
                                    -0.62F - level / 4 * 0.5F);
                        }

                        for (int slot = 0;
                                slot < stage.game.bananasPerLevel[
                                level + 6 + stage.game.worldPage * 10];
                                ++slot) {
                            stage.drawAt(g, stage.game.bananaLevelImages[1],
                                    -0.65F + level % 4 * 0.4F + slot * 0.05F,
                                    -0.62F - level / 4 * 0.5F);
                        }
                    }

                    stage.drawButtons(g);
                    break;
                // The pause screen over the far background, with the shop, menu, settings and play
                // buttons. selectedButton values 1 to 3 enlarge the matching button. The top and
                // bottom strips come from the ice or grass background depending on levelIndex.
                case 6:
                    stage.drawAt(g, stage.game.bgScrollImages[0], 0.0F, 0.0F);
                    stage.drawAt(g, stage.game.shopButtonImage, 0.15F, 0.35F);
                    if (stage.game.selectedButton == 4) {
                        stage.drawScaledAt(g, stage.game.shopButtonImage, 1.2F,
                                0.15F, 0.35F);
                    }

                    stage.drawAt(g, stage.game.congratulationImage, 0.0F,
                            0.0F);
                    stage.drawAt(g, stage.game.pauseImage, 0.0F, -0.07F);
                    stage.drawAt(g, stage.game.menuButtonImage, -0.18F,
                            -0.25F);
                    stage.drawAt(g, stage.game.settingButtonImage, 0.01F,
                            -0.32F);
                    stage.drawAt(g, stage.game.playButtonImage, 0.2F, -0.25F);
                    switch (stage.game.selectedButton) {
                        case 1:
                            stage.drawScaledAt(g, stage.game.menuButtonImage,
                                    1.2F, -0.18F, -0.25F);
                            break;
                        case 2:
                            stage.drawScaledAt(g,
                                    stage.game.settingButtonImage, 1.2F, 0.01F,
                                    -0.32F);
                            break;
                        case 3:
                            stage.drawScaledAt(g, stage.game.playButtonImage,
                                    1.2F, 0.2F, -0.25F);
                    }

                    // The strip height / 4 uses integer division before it is divided by the float
                    // screen height. For a 160-pixel background on a 320-pixel screen, 160 / 4 =
                    // 40 and 40 / 320 = 0.125, so the bottom strip sits at y = -0.875 and the top
                    // one at 0.875. rotateImage builds a new rotated copy on every paint.
                    if (stage.game.levelIndex > 10) {
                        stage.drawAt(g, stage.game.iceBackgroundImage, 0.0F,
                                -1.0F
                                + stage.game.backgroundImage.getHeight()
                                / 4 / stage.game.screenHeight);
                        stage.drawAt(g, rotateImage(stage.game.iceBackgroundImage, 180.0F), 0.0F,
                                1.0F
                                - stage.game.backgroundImage.getHeight()
                                / 4 / stage.game.screenHeight);
                    } else if (stage.game.levelIndex > 0) {
                        stage.drawAt(g, stage.game.backgroundImage, 0.0F,
                                -1.0F
                                + stage.game.backgroundImage.getHeight()
                                / 4 / stage.game.screenHeight);
                        stage.drawAt(g, rotateImage(stage.game.backgroundImage,
                                180.0F), 0.0F, 1.0F
                                - stage.game.backgroundImage.getHeight()
                                / 4 / stage.game.screenHeight);
                    }
                    break;
                // Gameplay states. tick drives the death overlay, slowTick steps every fourth
                // tick, and animFrame advances here whenever frameCount is a multiple of 3. Layers
                // are drawn back to front: the far background, pickups, projectiles, launchpad,
                // banner, monkey, foreground strips, pause button and HUD.
                case 7:
                case 10:
                case 11:
                    ++stage.tick;
                    if (stage.tick % 4 == 0) {
                        ++stage.slowTick;
                    }

                    if (stage.frameCount % 3 == 0) {
                        ++stage.animFrame;
                    }

                    // Levels above 10 scroll the second far image and other positive levels scroll
                    // the first. Level 0 draws no far layer.
                    if (stage.game.levelIndex > 10) {
                        // Each scroll copy is drawn only while its left edge is left of the
                        // screen's right edge.
                        if (stage.game.bgX1 < stage.game.width) {
                            g.drawImage(stage.game.bgScrollImages[1],
                                    (int) stage.game.bgX1,
                                    stage.screenY(0.0F), Graphics.VCENTER | Graphics.LEFT);
                        }

                        if (stage.game.bgX2 < stage.game.width) {
                            g.drawImage(stage.game.bgScrollImages[1],
                                    (int) stage.game.bgX2,
                                    stage.screenY(0.0F), Graphics.VCENTER | Graphics.LEFT);
                        }
                    } else if (stage.game.levelIndex > 0) {
                        if (stage.game.bgX1 < stage.game.width) {
                            g.drawImage(stage.game.bgScrollImages[0],
                                    (int) stage.game.bgX1,
                                    stage.screenY(0.0F), Graphics.VCENTER | Graphics.LEFT);
                        }

                        if (stage.game.bgX2 < stage.game.width) {
                            g.drawImage(stage.game.bgScrollImages[0],
                                    (int) stage.game.bgX2,
                                    stage.screenY(0.0F), Graphics.VCENTER | Graphics.LEFT);
                        }
                    }

                    stage.drawPickups(g);
                    stage.drawProjectiles(g);
                    // The launchpad follows the monkey's worldX at its startY and is skipped once
                    // that x leaves the band from -50 to screenWidth + 100.
                    if (stage.game.monkey.worldX
                            > -50.0F
                            && stage.game.monkey.worldX
                            < GameState.screenWidth + 100.0F) {
                        stage.drawTopLeftAt(g, stage.game.launchpadImage,
                                stage.game.monkey.worldX,
                                stage.game.monkey.startY);
                    }

                    if (stage.game.bannerX > -50.0F
                            && stage.game.bannerX < GameState.screenWidth + 100.0F) {
                        stage.drawTopLeftAt(g, stage.game.missionCompleteImage,
                                stage.game.bannerX, GameState.screenHeight
                                / 2.0F);
                    }

                    // State 7 is the death animation. The die frame is drawn at the monkey's
                    // screen position. The spark overlay is offset by half of frame 0's size and
                    // advances every second tick.
                    if (GameState.state == 7) {
                        if (stage.tick % 2 == 0) {
                            ++stage.game.monkey.overlayFrame;
                        }

                        if (stage.game.monkey.falling) {
                            stage.drawTopLeftAt(g,
                                    stage.game.dieFrames[stage.game.monkey.dieFrame],
                                    stage.game.monkey.screenX,
                                    stage.game.monkey.screenY);
                            stage.drawTopLeftAt(g, stage.game.spriteFrames[stage.game.monkey.overlayFrame
                                    % stage.game.spriteFrames.length],
                                    stage.game.monkey.screenX
                                    - stage.game.dieFrames[0].getWidth()
                                    / 2,
                                    stage.game.monkey.screenY
                                    - stage.game.dieFrames[0].getHeight()
                                    / 2);
                        } else if (stage.game.monkey.dying) {
                            stage.drawTopLeftAt(g,
                                    stage.game.dieFramesAlt[stage.game.monkey.dieFrame],
                                    stage.game.monkey.screenX,
                                    stage.game.monkey.screenY);
                            stage.drawTopLeftAt(g, stage.game.spriteFrames[stage.game.monkey.overlayFrame
                                    % stage.game.spriteFrames.length],
                                    stage.game.monkey.screenX
                                    - stage.game.dieFramesAlt[0].getWidth()
                                    / 2,
                                    stage.game.monkey.screenY
                                    - stage.game.dieFramesAlt[0].getHeight()
                                    / 2);
                        }
                    } else if (stage.game.monkey.hurt) {
                        // In play the sprite is chosen in this order: hurt uses the translucent
                        // frames, big uses the large frames drawn from the top-left corner, and
                        // otherwise the normal frames are scaled and centred by world-to-screen
                        // conversion.
                        stage.drawScaledAt(g,
                                stage.game.playerTransImages[stage.animFrame
                                % stage.game.playerTransImages.length],
                                stage.game.monkey.scale,
                                stage.worldToScreenX(stage.game.monkey.screenX),
                                stage.worldToScreenY(stage.game.monkey.screenY));
                    } else if (stage.game.monkey.big) {
                        if (stage.game.monkey.hurt) {
                            stage.drawScaledAt(g,
                                    stage.game.playerTransImages[stage.animFrame
                                    % stage.game.playerTransImages.length],
                                    stage.game.monkey.scale,
                                    stage.worldToScreenX(stage.game.monkey.screenX),
                                    stage.worldToScreenY(stage.game.monkey.screenY));
                        } else {
                            stage.drawTopLeftAt(g,
                                    stage.game.playerMotaImages[stage.animFrame
                                    % stage.game.playerTransImages.length],
                                    stage.game.monkey.screenX,
                                    stage.game.monkey.screenY);
                        }
                    } else {
                        stage.drawScaledAt(g,
                                stage.game.playerImages[stage.animFrame
                                % stage.game.playerTransImages.length],
                                stage.game.monkey.scale,
                                stage.worldToScreenX(stage.game.monkey.screenX),
                                stage.worldToScreenY(stage.game.monkey.screenY));
                    }

                    // While wasGrounded is set, the normal frame is drawn again over the chosen
                    // one on frames where the monkey's animFrame is even.
                    if (stage.game.monkey.wasGrounded
                            && stage.game.monkey.animFrame % 2 == 0) {
                        stage.drawScaledAt(g,
                                stage.game.playerImages[stage.animFrame
                                % stage.game.playerTransImages.length],
                                stage.game.monkey.scale,
                                stage.worldToScreenX(stage.game.monkey.screenX),
                                stage.worldToScreenY(stage.game.monkey.screenY));
                    }

                    // The foreground strips are drawn after the monkey so they cover it. The
                    // bottom strip is centred at height - h / 4 and the mirrored top strip at h /
                    // 4. For h = 160 on a 320-pixel screen, the strips span 200 to 360 and -40 to
                    // 120.
                    if (stage.game.levelIndex > 10) {
                        if (stage.game.bgX3 < stage.game.width) {
                            g.drawImage(stage.game.iceBackgroundImage,
                                    (int) stage.game.bgX3,
                                    stage.game.height
                                    - stage.game.backgroundImage.getHeight()
                                    / 4, Graphics.VCENTER | Graphics.LEFT);
                            g.drawImage(stage.game.iceBackgroundMirrored,
                                    (int) stage.game.bgX3,
                                    stage.game.backgroundImage.getHeight()
                                    / 4, Graphics.VCENTER | Graphics.LEFT);
                        }

                        if (stage.game.bgX4 < stage.game.width) {
                            g.drawImage(stage.game.iceBackgroundImage,
                                    (int) stage.game.bgX4,
                                    stage.game.height
                                    - stage.game.backgroundImage.getHeight()
                                    / 4, Graphics.VCENTER | Graphics.LEFT);
                            g.drawImage(stage.game.iceBackgroundMirrored,
                                    (int) stage.game.bgX4,
                                    stage.game.backgroundImage.getHeight()
                                    / 4, Graphics.VCENTER | Graphics.LEFT);
                        }
                    } else if (stage.game.levelIndex > 0) {
                        if (stage.game.bgX3 < stage.game.width) {
                            g.drawImage(stage.game.backgroundImage,
                                    (int) stage.game.bgX3,
                                    stage.game.height
                                    - stage.game.backgroundImage.getHeight()
                                    / 4, Graphics.VCENTER | Graphics.LEFT);
                            g.drawImage(stage.game.backgroundMirrored,
                                    (int) stage.game.bgX3,
                                    stage.game.backgroundImage.getHeight()
                                    / 4, Graphics.VCENTER | Graphics.LEFT);
                        }

                        if (stage.game.bgX4 < stage.game.width) {
                            g.drawImage(stage.game.backgroundImage,
                                    (int) stage.game.bgX4,
                                    stage.game.height
                                    - stage.game.backgroundImage.getHeight()
                                    / 4, Graphics.VCENTER | Graphics.LEFT);
                            g.drawImage(stage.game.backgroundMirrored,
                                    (int) stage.game.bgX4,
                                    stage.game.backgroundImage.getHeight()
                                    / 4, Graphics.VCENTER | Graphics.LEFT);
                        }
                    }

                    stage.drawAt(g, stage.game.pauseButtonImage, 0.85F,
                            0.85F);
                    if (stage.game.selectedButton == 1) {
                        stage.drawScaledAt(g, stage.game.pauseButtonImage, 1.2F,
                                0.85F, 0.85F);
                    }

                    stage.drawHud(g);
                    // In state 11 the background track is requested on every painted frame.
                    if (GameState.state == 11) {
                        stage.game.playMusic(0);
                    }
                    break;
                // Level-failed screens. Only state 8 adds the shop button. The grass strips are
                // drawn here whatever the level, and the menu and repeat buttons take their scale
                // from newGameScale and settingScale.
                case 8:
                case 22:
                    stage.drawAt(g, stage.game.bgScrollImages[0], 0.0F, 0.0F);
                    if (GameState.state == 8) {
                        stage.drawAt(g, stage.game.shopButtonImage, 0.15F,
                                0.35F);
                        if (stage.game.selectedButton == 3) {
                            stage.drawScaledAt(g, stage.game.shopButtonImage,
                                    1.2F, 0.15F, 0.35F);
                        }
                    }

                    stage.drawAt(g, stage.game.congratulationImage, 0.0F,
                            0.0F);
                    stage.drawAt(g, stage.game.levelFailedImage, 0.0F, -0.07F);
                    stage.drawScaledAt(g, stage.game.menuButtonImage,
                            stage.newGameScale, -0.18F, -0.25F);
                    stage.drawScaledAt(g, stage.game.repeatLevelButtonImage,
                            stage.settingScale, 0.01F, -0.32F);
                    stage.drawAt(g, stage.game.backgroundImage, 0.0F,
                            -1.0F
                            + stage.game.backgroundImage.getHeight()
                            / 4 / stage.game.screenHeight);
                    stage.drawAt(g, rotateImage(stage.game.backgroundImage,
                            180.0F), 0.0F, 1.0F
                            - stage.game.backgroundImage.getHeight()
                            / 4 / stage.game.screenHeight);
                    break;
                case 9:
                case 12:
                    // The three banana points shrink one after another by 0.8 per frame until each
                    // reaches 1.3 or less. Starting from 6, the values run 5.2, 4.4, 3.6, 2.8, 2.0
                    // and 1.2, so each point takes six frames.
                    if (stage.pointScale1 > 1.3F) {
                        stage.pointScale1 = stage.pointScale1 - 0.8F;
                    } else if (stage.pointScale2 > 1.3F) {
                        stage.pointScale2 = stage.pointScale2 - 0.8F;
                    } else if (stage.pointScale3 > 1.3F) {
                        stage.pointScale3 = stage.pointScale3 - 0.8F;
                    }

                    stage.drawAt(g, stage.game.bgScrollImages[0], 0.0F, 0.0F);
                    // State 12 is an ordinary level completion with a next button. State 9 follows
                    // the last level and shows the final congratulation without one.
                    if (GameState.state == 12) {
                        stage.drawAt(g, stage.game.shopButtonImage, 0.15F,
                                0.35F);
                        if (stage.game.selectedButton == 4) {
                            stage.drawScaledAt(g, stage.game.shopButtonImage,
                                    1.2F, 0.15F, 0.35F);
                        }

                        stage.drawAt(g, stage.game.congratulationImage, 0.0F,
                                0.0F);
                        stage.drawAt(g, stage.game.bananaPointImages[1],
                                -0.18F, -0.05F);
                        stage.drawAt(g, stage.game.bananaPointImages[1], 0.0F,
                                -0.12F);
                        stage.drawAt(g, stage.game.bananaPointImages[1], 0.18F,
                                -0.05F);
                        // Points are revealed by bananaCount: one for more than 0, two for more
                        // than 1 and three for more than 2. Each appears only after the previous one
                        // has finished shrinking.
                        if (stage.game.monkey.bananaCount > 0) {
                            stage.drawScaledAt(g,
                                    stage.game.bananaPointImages[0],
                                    stage.pointScale1, -0.18F, -0.05F);
                        }

                        // The 1.3 thresholds match the shrink limit above, so the second point
                        // appears only once the first has settled.
                        if (stage.game.monkey.bananaCount > 1
                                && stage.pointScale1 <= 1.3D) {
                            stage.drawScaledAt(g,
                                    stage.game.bananaPointImages[0],
                                    stage.pointScale2, 0.0F, -0.12F);
                        }

                        if (stage.game.monkey.bananaCount > 2
                                && stage.pointScale2 <= 1.3D) {
                            stage.drawScaledAt(g,
                                    stage.game.bananaPointImages[0],
                                    stage.pointScale3, 0.18F, -0.05F);
                        }

                        stage.drawAt(g, stage.game.menuButtonImage, -0.18F,
                                -0.25F);
                        stage.drawAt(g, stage.game.repeatLevelButtonImage, 0.01F,
                                -0.32F);
                        stage.drawAt(g, stage.game.nextButtonImage, 0.2F,
                                -0.25F);
                        switch (stage.game.selectedButton) {
                            case 1:
                                stage.drawScaledAt(g,
                                        stage.game.menuButtonImage, 1.2F, -0.18F,
                                        -0.25F);
                                break;
                            case 2:
                                stage.drawScaledAt(g,
                                        stage.game.repeatLevelButtonImage, 1.2F,
                                        0.01F, -0.32F);
                                break;
                            case 3:
                                stage.drawScaledAt(g,
                                        stage.game.nextButtonImage, 1.2F, 0.2F,
                                        -0.25F);
                        }
                    } else {
                        stage.drawAt(g, stage.game.congratulationImage, 0.0F,
                                0.0F);
                        stage.drawAt(g, stage.game.gameCongratulationImage,
                                0.0F, -0.7F);
                        stage.drawAt(g, stage.game.menuButtonImage, -0.18F,
                                -0.25F);
                        stage.drawAt(g, stage.game.repeatLevelButtonImage, 0.01F,
                                -0.32F);
                        if (stage.game.selectedButton == 1) {
                            stage.drawScaledAt(g, stage.game.menuButtonImage,
                                    1.2F, -0.18F, -0.25F);
                        }

                        if (stage.game.selectedButton == 2) {
                            stage.drawScaledAt(g,
                                    stage.game.repeatLevelButtonImage, 1.2F, 0.01F,
                                    -0.32F);
                        }
                    }

                    if (stage.game.levelIndex > 10) {
                        stage.drawAt(g, stage.game.iceBackgroundImage, 0.0F,
                                -1.0F
                                + stage.game.backgroundImage.getHeight()
                                / 4 / stage.game.screenHeight);
                        stage.drawAt(g, rotateImage(stage.game.iceBackgroundImage, 180.0F), 0.0F,
                                1.0F
                                - stage.game.backgroundImage.getHeight()
                                / 4 / stage.game.screenHeight);
                    } else if (stage.game.levelIndex > 0) {
                        stage.drawAt(g, stage.game.backgroundImage, 0.0F,
                                -1.0F
                                + stage.game.backgroundImage.getHeight()
                                / 4 / stage.game.screenHeight);
                        stage.drawAt(g, rotateImage(stage.game.backgroundImage,
                                180.0F), 0.0F, 1.0F
                                - stage.game.backgroundImage.getHeight()
                                / 4 / stage.game.screenHeight);
                    }
                    break;
                // The shop screen. The banana total is centred by half its printed width. For a
                // total of 345 with 12-pixel digits, 3 * 12 / 2 = 18, so drawing starts 18 pixels
                // left of screenX(0.03). selectedIndex pages between three groups of items, with
                // the arrows limited to indices 0 to 2.
                case 13:
                case 23:
                    int total = stage.game.bananaTotal;
                    float halfTextWidth = (total + "").length()
                            * stage.game.digitImages[0].getWidth() / 2;
                    stage.drawAt(g, stage.game.menuBackground, 0.0F, 0.0F);
                    stage.drawAt(g, stage.game.totalBananaImage, 0.0F, 0.85F);
                    stage.drawNumber(g, total,
                            stage.screenX(0.03F) - halfTextWidth,
                            stage.screenY(0.7F));
                    stage.drawScaledAt(g, stage.game.shopItemImages[0],
                            stage.shopItem1Scale, stage.shopItem1X, 0.0F);
                    stage.drawScaledAt(g, stage.game.shopItemImages[1],
                            stage.shopItem2Scale, stage.shopItem2X, 0.0F);
                    stage.drawScaledAt(g, stage.game.shopItemImages[2],
                            stage.shopItem3Scale, stage.shopItem3X, 0.0F);
                    // Item icons on each page appear only after the fade timer runs out. The
                    // second page shows locks in its last two slots.
                    if (stage.fadeTimer <= 0.0F) {
                        switch (stage.selectedIndex) {
                            case 0:
                                stage.drawScaledAt(g,
                                        stage.game.ladduBoostImages[0],
                                        stage.slot1Scale, -0.305F, 0.205F);
                                stage.drawScaledAt(g, stage.game.candyImages[0],
                                        stage.slot2Scale, -0.315F, 0.0F);
                                stage.drawScaledAt(g, stage.game.cakeImages[0],
                                        stage.slot3Scale, -0.302F, -0.22F);
                                break;
                            case 1:
                                stage.drawScaledAt(g,
                                        stage.game.juiceImages[0], stage.slot1Scale,
                                        -0.31F, 0.232F);
                                stage.drawScaledAt(g, stage.game.lockImage,
                                        stage.slot2Scale, -0.3F, 0.0F);
                                stage.drawScaledAt(g, stage.game.lockImage,
                                        stage.slot3Scale, -0.3F, -0.22F);
                                break;
                            case 2:
                                stage.drawScaledAt(g, stage.game.giftImage,
                                        stage.slot4Scale, -0.305F, 0.01F);
                        }
                    }

                    if (stage.selectedIndex > 0) {
                        stage.drawScaledAt(g, stage.game.buttonArrowImages[1],
                                stage.backArrowScale, -0.85F, 0.0F);
                    }

                    if (stage.selectedIndex < 2) {
                        stage.drawScaledAt(g, stage.game.buttonArrowImages[0],
                                stage.forwardArrowScale, 0.75F, 0.0F);
                    }

                    if (GameState.state == 23) {
                        // Message box with a single confirm button
                        // The box is two bands of height / 6 - 10: a darker message band and a
                        // lighter button band.
                        int boxHeight = stage.game.height / 6 - 10;
                        // On a 320 by 320 screen the box height is 43. The dark band spans 120 to
                        // 168, the light band 168 to 206, and the white border 120 to 206.
                        int boxWidth = stage.game.width - 40;
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        g.setColor(128, 128, 128);
                        g.fillRect(20, stage.game.height / 2 - 40, boxWidth,
                                boxHeight + 5);
                        g.setColor(192, 192, 192);
                        g.fillRect(20, stage.game.height / 2 - 35
                                + boxHeight, boxWidth, boxHeight - 5);
                        g.setColor(255, 255, 255);
                        g.drawRect(20, stage.game.height / 2 - 40, boxWidth,
                                boxHeight * 2);
                        g.drawString(stage.message, 30, stage.game.height / 2 - 25,
                                0);
                        int buttonHeight = stage.game.height / 6 - 10;
                        // The confirm button sits 9 pixels into the light band and is half a band
                        // tall. On a 320-pixel screen it is 53 wide and 21 tall at y 177, and it
                        // turns yellow when selectedButton is 1.
                        int buttonY = stage.game.height / 2 - 35
                                + buttonHeight + 9;
                        int buttonWidth = stage.game.width / 6;
                        g.setColor(221, 221, 221);
                        g.fillRect(stage.game.width / 2 - buttonWidth / 2,
                                buttonY, buttonWidth, buttonHeight / 2);
                        g.setColor(221, 211, 21);
                        switch (stage.game.selectedButton) {
                            case 1:
                                g.fillRect(stage.game.width / 2
                                        - buttonWidth / 2, buttonY, buttonWidth,
                                        buttonHeight / 2);
                                break;
                            default:
                                break;
                        }

                        g.setColor(0, 0, 0);
                        g.drawRect(stage.game.width / 2 - buttonWidth / 2, buttonY,
                                buttonWidth, buttonHeight / 2);
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        g.setColor(0, 0, 0);
                        g.drawString(stage.buttonText,
                                stage.game.width / 2 - buttonWidth / 2 + 50,
                                buttonY + 8, 0);
                    }

                    stage.drawButtons(g);
                    break;
                // The demo replay. It advances its own counters while drawing and always uses the
                // grass backgrounds. While hurt it uses the large translucent frames, unlike play.
                case 16:
                    ++stage.frameCount;
                    if (stage.frameCount % 4 == 0) {
                        ++stage.slowTick;
                    }

                    if (stage.frameCount % 3 == 0) {
                        ++stage.animFrame;
                    }

                    g.drawImage(stage.game.bgScrollImages[0],
                            (int) stage.game.bgX1, stage.screenY(0.0F), Graphics.VCENTER | Graphics.LEFT);
                    g.drawImage(stage.game.bgScrollImages[0],
                            (int) stage.game.bgX2, stage.screenY(0.0F), Graphics.VCENTER | Graphics.LEFT);
                    stage.drawObstacles(g);
                    stage.drawEnemies(g);
                    if (stage.game.monkey.worldX
                            > -50.0F
                            && stage.game.monkey.worldX
                            < GameState.screenWidth + 100.0F) {
                        stage.drawTopLeftAt(g, stage.game.launchpadImage,
                                stage.game.monkey.worldX,
                                stage.game.monkey.startY);
                    }

                    if (stage.game.bannerX > -50.0F
                            && stage.game.bannerX < GameState.screenWidth + 100.0F) {
                        stage.drawTopLeftAt(g, stage.game.missionCompleteImage,
                                stage.game.bannerX, GameState.screenHeight
                                / 2.0F);
                    }

                    if (GameState.state == 7) {
                        if (stage.frameCount % 2 == 0) {
                            ++stage.game.monkey.overlayFrame;
                        }

                        if (stage.game.monkey.falling) {
                            stage.drawTopLeftAt(g,
                                    stage.game.dieFrames[stage.game.monkey.dieFrame],
                                    stage.game.monkey.screenX,
                                    stage.game.monkey.screenY);
                            stage.drawTopLeftAt(g, stage.game.spriteFrames[stage.game.monkey.overlayFrame
                                    % stage.game.spriteFrames.length],
                                    stage.game.monkey.screenX
                                    - stage.game.dieFrames[0].getWidth()
                                    / 2,
                                    stage.game.monkey.screenY
                                    - stage.game.dieFrames[0].getHeight()
                                    / 2);
                        } else if (stage.game.monkey.dying) {
                            stage.drawTopLeftAt(g,
                                    stage.game.dieFramesAlt[stage.game.monkey.dieFrame],
                                    stage.game.monkey.screenX,
                                    stage.game.monkey.screenY);
                            stage.drawTopLeftAt(g, stage.game.spriteFrames[stage.game.monkey.overlayFrame
                                    % stage.game.spriteFrames.length],
                                    stage.game.monkey.screenX
                                    - stage.game.dieFramesAlt[0].getWidth()
                                    / 2,
                                    stage.game.monkey.screenY
                                    - stage.game.dieFramesAlt[0].getHeight()
                                    / 2);
                        }
                    } else if (stage.game.monkey.hurt) {
                        stage.drawScaledAt(g,
                                stage.game.playerMotaTransImages[stage.animFrame
                                % stage.game.playerTransImages.length],
                                stage.game.monkey.scale,
                                stage.worldToScreenX(stage.game.monkey.screenX),
                                stage.worldToScreenY(stage.game.monkey.screenY));
                    } else if (stage.game.monkey.big) {
                        if (stage.game.monkey.hurt) {
                            stage.drawScaledAt(g,
                                    stage.game.playerTransImages[stage.animFrame
                                    % stage.game.playerTransImages.length],
                                    stage.game.monkey.scale,
                                    stage.worldToScreenX(stage.game.monkey.screenX),
                                    stage.worldToScreenY(stage.game.monkey.screenY));
                        } else {
                            stage.drawTopLeftAt(g,
                                    stage.game.playerMotaImages[stage.animFrame
                                    % stage.game.playerTransImages.length],
                                    stage.game.monkey.screenX,
                                    stage.game.monkey.screenY);
                        }
                    } else {
                        stage.drawScaledAt(g,
                                stage.game.playerImages[stage.animFrame
                                % stage.game.playerTransImages.length],
                                stage.game.monkey.scale,
                                stage.worldToScreenX(stage.game.monkey.screenX),
                                stage.worldToScreenY(stage.game.monkey.screenY));
                    }

                    if (stage.game.monkey.wasGrounded
                            && stage.game.monkey.animFrame % 2 == 0) {
                        stage.drawScaledAt(g,
                                stage.game.playerImages[stage.animFrame
                                % stage.game.playerTransImages.length],
                                stage.game.monkey.scale,
                                stage.worldToScreenX(stage.game.monkey.screenX),
                                stage.worldToScreenY(stage.game.monkey.screenY));
                    }

                    if (stage.game.bgX3 < stage.game.width) {
                        g.drawImage(stage.game.backgroundImage,
                                (int) stage.game.bgX3,
                                stage.game.height
                                - stage.game.backgroundImage.getHeight()
                                / 4, Graphics.VCENTER | Graphics.LEFT);
                        g.drawImage(stage.game.backgroundMirrored,
                                (int) stage.game.bgX3,
                                stage.game.backgroundImage.getHeight()
                                / 4, Graphics.VCENTER | Graphics.LEFT);
                    }

                    if (stage.game.bgX4 < stage.game.width) {
                        g.drawImage(stage.game.backgroundImage,
                                (int) stage.game.bgX4,
                                stage.game.height
                                - stage.game.backgroundImage.getHeight()
                                / 4, Graphics.VCENTER | Graphics.LEFT);
                        g.drawImage(stage.game.backgroundMirrored,
                                (int) stage.game.bgX4,
                                stage.game.backgroundImage.getHeight()
                                / 4, Graphics.VCENTER | Graphics.LEFT);
                    }

                    // While the demo runs, the background track is requested on every frame.
                    stage.drawHud(g);
                    if (GameState.state == 16) {
                        stage.game.playMusic(0);
                    }
                    break;
                // The title splash, reached when the skip button is tapped on the opening advert.
                case 18:
                    stage.drawAt(g, stage.game.splashImage, 0.0F, 0.0F);
                    break;
                // State 19 is the opening advert with a skip button, and state 24 is the exit
                // advert with an exit button. Both show the fetched advert image if one has
                // arrived and the bundled fallback image otherwise.
                case 19:
                case 24:
                    // Full-screen advert with download and skip/exit buttons
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, (int) this.screenWidth, (int) this.screenHeight);
                    if (this.adImage != null) {
                        drawCentered(g, this.adImage, (int) this.screenWidth / 2,
                                (int) this.screenHeight / 2);
                    } else {
                        drawCentered(g, this.adFallbackImage, (int) this.screenWidth / 2,
                                (int) this.screenHeight / 2);
                    }

                    drawTopLeft(g, this.downloadAdImage, 0,
                            (int) this.screenHeight - this.downloadAdImage.getHeight());
                    if (GameState.state == 19) {
                        drawTopLeft(g, this.skipAdImage,
                                (int) this.screenWidth - this.skipAdImage.getWidth(),
                                (int) this.screenHeight - this.skipAdImage.getHeight());
                    }

                    if (GameState.state == 24) {
                        // The exit button is placed using the skip image's size, so it lines up
                        // with the bottom-right rectangle that handleAdTouch tests in both states.
                        drawTopLeft(g, this.exitAdImage,
                                (int) this.screenWidth - this.skipAdImage.getWidth(),
                                (int) this.screenHeight - this.skipAdImage.getHeight());
                    }
                    break;
                case 20:
                    stage.drawAt(g, stage.game.menuBackground, 0.0F, 0.0F);
                    stage.drawAt(g, stage.game.aboutUsPageImage, 0.0F, 0.0F);
                    stage.drawButtons(g);
                    break;
                // The tutorial screen. centerX is recomputed every frame, and the two text images
                // are drawn from that x, 20 pixels apart vertically.
                case 100:
                    stage.centerX = stage.game.width / 2;
                    g.drawImage(stage.game.bgScrollImages[0],
                            stage.screenX(0.0F), stage.screenY(0.0F), Graphics.HCENTER | Graphics.VCENTER);
                    stage.drawTopLeftAt(g, stage.game.tutorialTextImages[3],
                            stage.centerX, GameState.screenHeight / 2.0F
                            + 20.0F);
                    stage.drawTopLeftAt(g, stage.game.tutorialTextImage,
                            stage.centerX, GameState.screenHeight / 2.0F);
                    break;
                default:
                    break;
            }

            // Per-frame state updates after drawing
            switch (GameState.state) {
                // In gameplay frameCount advances once per frame and animFrame every second frame.
                // When the monkey is hit, it slides right by velocityX per frame until it passes
                // the screen's right edge, and only then does the level complete. Otherwise the
                // obstacles update, or the monkey falls if it is falling, landed or dying.
                case 7:
                case 11:
                    stage.frameCount++;
                    if (stage.frameCount % 2 == 0) {
                        stage.animFrame++;
                    }

                    if (stage.game.monkey.hit) {
                        Monkey player = stage.game.monkey;
                        if (player.screenX > GameState.screenWidth) {
                            player.game.stopMusic();
                            player.game.playSound(1);
                            // Finishing level 20 leads to the final congratulation state. Any
                            // earlier level leads to the normal completion screen.
                            if (player.game.levelIndex < 20) {
                                GameState.state = 12;
                            } else {
                                GameState.state = 9;
                            }

                            // levelIndex is 1-based, so its stored entry is at levelIndex - 1. The
                            // count written is bananaCount, which may overwrite a higher earlier
                            // count.
                            player.game.bananasPerLevel[player.game.levelIndex - 1] =
                                    player.bananaCount;
                            // The level's banana count is stored right away, so it survives even
                            // if the later writes fail.
                            player.game.saveData.setBanana(player.game.bananasPerLevel[player.game.levelIndex - 1], player.game.levelIndex - 1);
                            // A level unlocks only when the next level is beyond the current
                            // count. For example, finishing level 3 with unlockedLevels at 3 marks
                            // index 2 cleared and raises the count to 4. Replaying level 2
                            // afterwards changes nothing, because 3 is not above 4.
                            if (player.game.levelIndex + 1 > player.game.unlockedLevels) {
                                player.game.levelStars[player.game.unlockedLevels - 1] = 1;
                                player.game.saveData.setScore(player.game.levelStars[player.game.unlockedLevels - 1],
                                        player.game.unlockedLevels - 1);
                                player.game.unlockedLevels = player.game.levelIndex + 1;
                                player.game.saveData.overwriteLevel("" + player.game.unlockedLevels);
                            }

                            // This runs once, because the state has already left 7 or 11 and this
                            // branch will not run again for the same finish.
                            player.game.bananaTotal += player.bananaCount;
                            player.game.saveData.overwriteTotalBanana(player.game.bananaTotal + "");
                        } else {
                            player.screenX +=
                                    player.velocityX;
                        }
                    } else if (!stage.game.monkey.falling
                            && !stage.game.monkey.landed
                            && !stage.game.monkey.dying) {
                        stage.updateObstacles();
                    } else {
                        stage.game.monkey.fall();
                    }
                    break;
                case 13:
                    // The shop screen advances only while shopSliding is set. Its message box
                    // state, 23, gets no update here.
                    if (stage.shopSliding) {
                        stage.updateShop();
                    }
                    break;
                // The demo stops advancing while Stage waits for a tap.
                case 16:
                    if (!stage.waitingForTap) {
                        stage.updateDemo();
                    }
                    break;
                // Every other state (splash, adverts, menus, settings, help, world select, grid
                // and so on) animates its panels while any slide, fade or panel flag is set. The
                // rotation angle wraps to 0 once it passes 360 and grows by 1 per frame unless
                // rotating is set. blinkCount steps every 20 frames.
                default:
                    if (stage.stonesSliding || stage.helpOpen || stage.exiting || stage.giftOpen) {
                        stage.updatePanels();
                    }

                    if (stage.angle > 360.0F) {
                        stage.angle = 0.0F;
                    }

                    if (!stage.rotating) {
                        stage.angle += 1.0F;
                    }

                    ++stage.frameCount;
                    if (stage.frameCount % 20 == 0) {
                        ++stage.blinkCount;
                    }
            }
        }
    }

    /**
     * Paces the frames at frameDelay milliseconds. If repaint returned after 5 ms, the thread
     * sleeps 11 more. If the frame took 16 ms or longer, it still sleeps 5 ms before the next one.
     * The loop ends when the thread field stops referring to this thread or the sleep is
     * interrupted.
     */
    public final void run() {
        long frames = 0L;
        long elapsed = 0L;
        Thread current = Thread.currentThread();

        while (current == this.thread) {
            long start = System.currentTimeMillis();
            // repaint only queues a paint request, so took measures the request and not the
            // drawing done in paint.
            this.repaint();
            long took = System.currentTimeMillis() - start;

            try {
                if (took < this.frameDelay) {
                    Thread.sleep(this.frameDelay - took);
                } else {
                    Thread.sleep(5L);
                }
            } catch (InterruptedException e) {
                break;
            }

            ++frames;
            elapsed += System.currentTimeMillis() - start;
            // Once more than 2000 ms have accumulated, the frame count is scaled to a 2000 ms
            // window and printed, and both counters restart.
            if (elapsed > 2000L) {
                this.fps = (long) ((double) frames
                        / elapsed * 2000.0D);
                System.out.println("fps: " + this.fps);
                frames = 0L;
                elapsed = 0L;
            }
        }

        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * Before playing, each one-shot player that is still in the STARTED state (400) is thrown away
     * and rebuilt. This lets the sound restart from the beginning instead of being ignored. The
     * whole method does nothing while sfxOn is false.
     */
    public final void playSound(int index) {
        // All three one-shot players are checked and rebuilt before the requested one starts,
        // whichever index is passed. An index outside 0 to 3, or a null player, throws inside the
        // try and plays nothing.
        try {
            System.gc();
            if (GameState.sfxOn) {
                if (this.players[3] != null
                        && this.players[3].getState() == Player.STARTED) {
                    this.players[3].deallocate();
                    this.players[3] = Manager.createPlayer(this.getClass().getResourceAsStream("/Down.mid"), "audio/midi");
                }

                if (this.players[1] != null
                        && this.players[1].getState() == Player.STARTED) {
                    this.players[1].deallocate();
                    this.players[1] =
                            Manager.createPlayer(this.getClass().getResourceAsStream("/Lavelcomp.mid"), "audio/midi");
                }

                if (this.players[2] != null
                        && this.players[2].getState() == Player.STARTED) {
                    this.players[2].deallocate();
                    this.players[2] = Manager.createPlayer(this.getClass().getResourceAsStream("/Power.mid"), "audio/midi");
                }

                // realize is called before start each time, so a freshly rebuilt player is ready
                // to play.
                this.players[index].realize();
                this.players[index].start();
            }
        } catch (Exception e) {
        }

    }

    /**
     * The background track is played only when musicOn is set. A running player is rebuilt first, so
     * each call restarts the track from the start. A loop count of -1 repeats it indefinitely.
     */
    public final void playMusic(int index) {
        try {
            if (GameState.musicOn) {
                System.gc();
                if (this.players[0] != null
                        && this.players[0].getState() == Player.PREFETCHED) {
                    this.players[0].deallocate();
                    this.players[0] = Manager.createPlayer(this.getClass().getResourceAsStream("/Background.mid"), "audio/midi");
                }

                // Under the Mobile Media API, setLoopCount throws IllegalStateException on a
                // player that is already started. The catch then skips start, which makes the
                // repeated per-frame calls from paint harmless while the track is playing.
                this.players[0].setLoopCount(-1);
                this.players[0].start();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Stops the four players in order. If one of them is null, the exception is caught and the
     * players after it are not stopped.
     */
    public final void stopMusic() {
        try {
            this.players[0].stop();
            this.players[3].stop();
            this.players[1].stop();
            this.players[2].stop();
        } catch (Exception e) {
        }

    }

    /**
     * Names are resolved from the root of the application's resources. A failure prints the name
     * and returns null, so callers must tolerate null fields.
     */
    private static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name);
        } catch (Exception e) {
            System.out.println("ERRROR IN IMAGES " + name);
            return null;
        }
    }

    // Returns a copy of the image rotated by 180 degrees
    private static Image flipImage(Image image, int unused) {
        // The second parameter is never read. A null or unreadable source yields null instead of
        // an exception.
        try {
            return Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_ROT180);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Hit-tests all seven buttons on both press and release, so a later match overrides an earlier
     * one, and enlarges the touched button. Only a release (action 2) acts on the selection.
     * Afterwards every scale returns to its resting value, including 0.8 for the exit cross, and
     * the selection is cleared. The method always returns true.
     */
    private boolean onMenuTouch(int action, int x, int y) {
        this.selectedButton = 0;
        if (Stage.isNear(this.stage.screenX(-0.35F), this.stage.screenY(0.25F), this.newGameImage.getWidth() / 2, this.newGameImage.getHeight() / 2, x, y, 10.0F)) {
            this.selectedButton = 1;
            this.stage.newGameScale = 1.2F;
        }

        if (Stage.isNear(this.stage.screenX(-0.355F), this.stage.screenY(0.0F), this.settingImage.getWidth() / 2, this.settingImage.getHeight() / 2, x, y, 10.0F)) {
            this.selectedButton = 2;
            this.stage.settingScale = 1.2F;
        }

        if (Stage.isNear(this.stage.screenX(-0.355F), this.stage.screenY(-0.25F), this.helpImage.getWidth() / 2, this.helpImage.getHeight() / 2, x, y, 10.0F)) {
            this.selectedButton = 3;
            this.stage.helpScale = 1.2F;
        }

        if (Stage.isNear(this.stage.screenX(0.355F), this.stage.screenY(0.25F), this.demoImage.getWidth() / 2, this.demoImage.getHeight() / 2, x, y, 10.0F)) {
            this.selectedButton = 4;
            this.stage.demoScale = 1.2F;
        }

        if (Stage.isNear(this.stage.screenX(0.355F), this.stage.screenY(0.0F), this.rateUsImage.getWidth() / 2, this.rateUsImage.getHeight() / 2, x, y, 10.0F)) {
            this.selectedButton = 5;
            this.stage.rateUsScale = 1.2F;
        }

        if (Stage.isNear(this.stage.screenX(0.355F), this.stage.screenY(-0.25F), this.aboutUsImage.getWidth() / 2, this.aboutUsImage.getHeight() / 2, x, y, 10.0F)) {
            this.selectedButton = 6;
            this.stage.aboutUsScale = 1.2F;
        }

        if (Stage.isNear(this.stage.screenX(0.0F), this.stage.screenY(-0.65F), this.exitBoxImage.getWidth() / 2, this.exitBoxImage.getHeight() / 2, x, y, 10.0F)) {
            this.selectedButton = 7;
            this.stage.exitScale = 1.0F;
        }

        if (action == 2) {
            switch (this.selectedButton) {
                case 1:
                    GameState.state = 4;
                    // The state is set before openWorlds runs.
                    this.stage.openWorlds();
                    break;
                case 2:
                    this.stage.giftOpen = true;
                    // The settings and help panels open with a fade of 0.225. paint hides their
                    // toggle icons until the fade runs out.
                    this.stage.fadeTimer =
                            0.225F;
                    break;
                case 3:
                    this.stage.helpOpen = true;
                    this.stage.fadeTimer =
                            0.225F;
                    break;
                case 4:
                    this.stage.startDemo();
                    break;
                case 5:
                    // Opens the publisher's store page through the platform. Failures are
                    // swallowed in openUrl.
                    this.openUrl("http://store.ovi.com/publisher/Sample%20Games/");
                    break;
                case 6:
                    GameState.state = 20;
                    break;
                case 7:
                    // A fresh advert is requested on its own thread, so the touch returns at once
                    // and the exit screen shows the earlier advert until the new one arrives.
                    new Thread(new Runnable() {
                        public void run() {
                            MainCanvas.this.loadAd();
                        }
                    }).start();
                    GameState.state = 24;
            }

            this.stage.settingScale = 1.0F;
            this.stage.demoScale = 1.0F;
            this.stage.helpScale = 1.0F;
            this.stage.rateUsScale = 1.0F;
            this.stage.aboutUsScale = 1.0F;
            this.stage.newGameScale = 1.0F;
            this.stage.exitScale = 0.8F;
            this.selectedButton = 0;
        }

        return true;
    }

    /**
     * Hands the address to the device through platformRequest. Any exception, including an
     * unsupported request, is ignored.
     */
    public final void openUrl(String url) {
        try {
            this.midlet.platformRequest(url);
        } catch (Exception e) {
        }

    }

    /**
     * Builds a rotated copy by inverse mapping. Each target pixel, taken relative to the image
     * centre, is rotated back to find the source pixel, and coordinates that fall outside are
     * clamped to the nearest edge pixel. Both pixel arrays are width by height ints, and the
     * result keeps alpha.
     */
    public static Image rotateImage(Image image, float degrees) {
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        int[] source = new int[imageWidth * imageHeight];
        image.getRGB(source, 0, imageWidth, 0, 0, imageWidth, imageHeight);
        int[] target = new int[imageWidth * imageHeight];
        double radians = degrees * Math.PI / 180.0D;
        float sin = (float) Math.sin(radians);
        float cos = (float) Math.cos(radians);
        // 8.8 fixed-point sine and cosine
        int sinFixed = (int) (sin * 256.0F);
        // Multiplying by 256 keeps eight fractional bits. For 180 degrees the sine rounds to 0 and
        // the cosine becomes -256.
        int cosFixed = (int) (cos * 256.0F);
        int dy = -(imageHeight >> 1);

        for (int row = 0; row < imageHeight; ++row) {
            int dx = -(imageWidth >> 1);

            for (int col = 0; col < imageWidth; ++col) {
                // In Java the shift binds more loosely than the addition, so the whole sum is
                // shifted. For 180 degrees on a 5-pixel-wide image, dx runs -2 to 2 and sourceX =
                // -dx + 2 gives 4, 3, 2, 1, 0, a clean mirror.
                int rotatedX = dx * cosFixed + dy * sinFixed >> 8;
                int rotatedY = -dx * sinFixed + dy * cosFixed >> 8;
                int sourceX = rotatedX + (imageWidth >> 1);
                int sourceY = rotatedY + (imageHeight >> 1);
                if (sourceX < 0) {
                    sourceX = 0;
                }

                if (sourceY < 0) {
                    sourceY = 0;
                }

                if (sourceX > imageWidth - 1) {
                    sourceX = imageWidth - 1;
                }

                if (sourceY > imageHeight - 1) {
                    sourceY = imageHeight - 1;
                }

                target[col + row * imageWidth] = source[sourceX + sourceY * imageWidth];
                ++dx;
            }

            ++dy;
        }

        return Image.createRGBImage(target, imageWidth, imageHeight, true);
    }

    /**
     * Builds a request id from the last six hex digits of the current time. For example, a hex
     * time of 1a2b3c4d5e gives 3c4d5e. The method fetches the response text and splits it on
     * single quotes, so quoted values become separate entries, then downloads the image named
     * there.
     */
    private void loadAd() {
        this.adRequestId = Long.toString(System.currentTimeMillis(), 16);
        if (this.adRequestId.length() > 6) {
            this.adRequestId = this.adRequestId.substring(this.adRequestId.length() - 6);
        }

        this.adRequestUrl = "http://aditute.com/openx-server/www/delivery/afr.php?zoneid=" + this.adZoneId + "&n=" + this.adRequestId;

        try {
            // The network calls block the calling thread. That is the constructor at start-up and
            // a separate thread when the exit button is chosen.
            String[] parts = splitString(fetchText(this.adRequestUrl), "'");
            int found = 0;

            for (int i = 0; i < parts.length; ++i) {
                if (parts[i].startsWith("http://www.aditute.com/openx-server/www/")) {
                    // The first matching value becomes the click-through target and the second
                    // becomes the image source. Any later matches are counted but ignored.
                    if (found == 0) {
                        this.adClickUrl = parts[i];
                    }

                    if (found == 1) {
                        this.adImageUrl = parts[i];
                    }

                    ++found;
                }
            }

            // If fewer than two matches were found, adImageUrl keeps its previous value, which may
            // be null. Any failure here is swallowed and leaves adImage as it was, and painting then
            // falls back to adFallbackImage.
            this.adImage = loadRemoteImage(this.adImageUrl);
        } catch (Exception e) {
        }

    }

    // Returns the text following each occurrence of the delimiter, up to the next one
    private static String[] splitString(String text, String delimiter) {
        // The first pass counts the delimiters to size the array, and the second extracts the
        // pieces. For "a'b'c" with a single quote, the count is 2 and the parts are "b" and "c".
        // Text before the first delimiter is dropped.
        int count = 0;

        String rest;
        int index;
        for (rest = text; (index = rest.indexOf(delimiter)) != -1; ++count) {
            rest = rest.substring(index + delimiter.length());
        }

        String[] parts = new String[count];
        int partIndex = 0;

        rest = text;

        while ((index = rest.indexOf(delimiter)) != -1) {
            int next;
            if ((next = rest.indexOf(delimiter, index + 1)) != -1) {
                parts[partIndex++] = rest.substring(index + delimiter.length(), next);
                rest = rest.substring(next);
            } else {
                parts[partIndex++] = rest.substring(index + delimiter.length());
                rest = rest.substring(index + 1);
            }
        }

        return parts;
    }

    /**
     * Reads the body in chunks of up to 1024 bytes until the reported length is reached, or until
     * end of stream when the length is unknown (-1). For a length of 2500, the reads are 1024,
     * 1024 and 452. Both resources are closed in finally, and exceptions propagate to the caller.
     */
    private static Image loadRemoteImage(String url) throws IOException {
        HttpConnection connection = null;
        DataInputStream stream = null;

        try {
            long length = (connection = (HttpConnection) Connector.open(url)).getLength();
            stream = new DataInputStream(connection.openInputStream());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            long total = 0L;
            int read;
            while ((length < 0L || total < length)
                    && (read = stream.read(chunk, 0, length < 0L
                    ? chunk.length
                    : (int) Math.min(chunk.length, length - total))) != -1) {
                out.write(chunk, 0, read);
                total += read;
            }

            byte[] data = out.toByteArray();
            return Image.createImage(data, 0, data.length);
        } finally {
            if (connection != null) {
                connection.close();
            }

            if (stream != null) {
                stream.close();
            }

        }
    }

    /**
     * The input stream is opened before the status is checked. A status other than 200 closes both
     * and throws. Each byte becomes one char with no charset decoding. With a known length,
     * exactly that many reads are attempted and any early end of stream is skipped.
     */
    private static String fetchText(String url) throws IOException {
        StringBuffer buffer = new StringBuffer();
        HttpConnection connection;
        InputStream stream = (connection = (HttpConnection) Connector.open(url)).openInputStream();
        long length = connection.getLength();
        int responseCode;
        if ((responseCode = connection.getResponseCode()) != HttpConnection.HTTP_OK) {
            stream.close();
            connection.close();
            throw new IOException("HTTP response code: " + responseCode);
        } else {
            int read;
            if (length != -1L) {
                for (int i = 0; i < length; ++i) {
                    if ((read = stream.read()) != -1) {
                        buffer.append((char) read);
                    }
                }
            } else {
                while ((read = stream.read()) != -1) {
                    buffer.append((char) read);
                }
            }

            stream.close();
            connection.close();
            return buffer.toString();
        }
    }

    /**
     * Advert taps go to the click target from the last successful fetch while an advert image
     * exists. Without an image, they go to the fixed store content page.
     */
    private void openAdStore() {
        try {
            if (this.adImage != null) {
                this.midlet.platformRequest(this.adClickUrl);
            } else {
                this.midlet.platformRequest("http://store.ovi.com/content/CONTENT_ID");
            }
        } catch (Exception e) {
        }

    }

    static void drawCentered(Graphics g, Image image, int x, int y) {
        // x and y give the image centre.
        g.drawImage(image, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    static void drawTopLeft(Graphics g, Image image, int x, int y) {
        // In MIDP an anchor of 0 is treated as TOP | LEFT, so x and y give the image's top-left
        // corner.
        g.drawImage(image, x, y, 0);
    }

    /**
     * Reacts only to releases. The download button at bottom left is tested first. The
     * bottom-right button then skips to the splash in state 19 or ends the application in state
     * 24. Any other tap strictly inside the screen opens the advert target.
     */
    private void handleAdTouch(int action, int x, int y) {
        if (action == 2) {
            if (isInside(x, y, 0, (int) this.screenHeight - this.downloadAdImage.getHeight(), this.downloadAdImage.getWidth(), this.downloadAdImage.getHeight())) {
                this.openAdStore();
                return;
            }

            if (isInside(x, y, (int) this.screenWidth - this.skipAdImage.getWidth(), (int) this.screenHeight - this.skipAdImage.getHeight(), this.skipAdImage.getWidth(), this.skipAdImage.getHeight())) {
                if (GameState.state == 19) {
                    GameState.state = 18;
                }

                if (GameState.state == 24) {
                    this.midlet.notifyDestroyed();
                    return;
                }
            } else if (isInside(x, y, 0, 0, (int) this.screenWidth, (int) this.screenHeight)) {
                this.openAdStore();
            }
        }

    }

    /**
     * The edges are excluded. For a box at left 0 with width 100, x = 0 and x = 100 both miss, so
     * a tap on the screen's left edge matches neither the download button nor the whole-screen
     * test.
     */
    private static boolean isInside(int px, int py, int left, int top, int boxWidth, int boxHeight) {
        if (px > left && px < left + boxWidth) {
            if (py > top && py < top + boxHeight) {
                return true;
            }

            return false;
        } else {
            return false;
        }
    }

}
