/*
 * A full-screen MIDP canvas that loads every image and sound the game draws or plays, holds the
 * race, shop and progress state in fields, and turns key presses into moves through a numeric
 * state machine kept in GameState.state. The constructor records the screen size, builds the
 * MenuController and SaveStore, then runs loadAssets, which also cuts sprite frames, resets the
 * race and reads saved records, and finally loadSounds. Touch events are passed straight to
 * MenuController.handleTouch, while key events are handled here by switching first on the raw key
 * code and then on the state. paint renders MenuController's drawing into an off-screen image, and
 * run requests a repaint about every 25 ms for as long as its thread lives. The static instance
 * field points at the last canvas built, and the key handlers reach the game objects through it.
 */
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements Runnable {

    /**
     * Kept for platformRequest in openUrl and openFacebook and for notifyDestroyed when the main
     * menu's fifth item is chosen.
     */
    MIDlet midlet;
    /**
     * Eleven players filled in loadSounds; slots 0, 9 and 10 all play the coin clip, so up to
     * three coin sounds can overlap through the fallback chain.
     */
    protected Player[] mplayers;
    private MenuController menu = null;
    private SaveStore recordStore;
    /**
     * Set in the constructor; keyPressed, keyReleased and loadRecords read game objects through
     * this reference instead of this.
     */
    private static GameCanvas instance;
    /**
     * Off-screen buffer, created on the first paint at the GameState.W by GameState.H size
     * recorded in the constructor and reused afterwards.
     */
    private Image img;
    /**
     * Highlighted item, whose range depends on the state: 1 to 5 in states 2 and 12, 1 to 3 in
     * states 4 and 6, 1 to 10 in state 5, and 3 to 5 in state 8.
     */
    int menuIndex = 1;
    /**
     * One saved flag per car, read from record slots 2 to 6; a value of 1 marks that car as
     * unlocked.
     */
    private int[] carRecords = new int[5];
    boolean keyHeld;
    String text = " ";
    /**
     * Car 0 starts unlocked; the others are unlocked by buying them in state 9 or by a saved flag
     * of 1 in loadRecords.
     */
    boolean[] unlocked = {true, false, false, false, false};
    boolean gameStarted;
    /**
     * One flag per power-up, rolled again in each resetGame; when set, choosing that power-up in
     * state 8 grants it without the 300-coin charge.
     */
    boolean[] owned = new boolean[3];
    byte[] levelData = new byte[30];
    int countdown = 0;
    /**
     * Zero-based level index: level select maps world w and item m to w * 10 + m - 1, and state 6
     * advances it up to 29.
     */
    int currentLevel = 0;
    /**
     * One-based count of playable levels, read from record slot 1; a stored 0 is raised to 1 so
     * that the first level can always be chosen.
     */
    int unlockedLevel = 1;
    int score = 0;
    /**
     * Coin balance, read from record slot 0; cars cost menu.carPrices and each power-up costs 300.
     */
    int shopPts = 0;
    int points = 0;
    int counter = 0;
    int blastCount = 0;
    int colliderPosition = 0;
    int missCount = 0;
    /**
     * Page of the level select, 0 to 2, with ten levels per page; LEFT and RIGHT in state 5 only
     * start a slide while it stays inside that range.
     */
    int world = 0;
    int direction;
    int selIndex;
    int carSelection;
    int[] values = new int[5];
    float speed = 0f;
    /**
     * Vertical offsets of five stacked background tiles; resetGame spaces them one scaled tile
     * height apart starting at -1.
     */
    float[] bgYs;
    float[] roadsideYs;
    float menuSlide;
    /**
     * Starts at -2 and is set to 2 by each resetGame.
     */
    float targetAlph = -2f;
    Particle[] dots;
    Player2 player;
    /**
     * Fifty markers, replaced by new objects and laid out again on every resetGame.
     */
    Marker[] oppCars;
    Marker cloudA;
    Marker cloudB;
    Marker cloudC;
    Marker shadow;
    Armor[] coins;
    Rocket rocket;
    Emitter plane;
    ShortPickup[] pickups;
    Debris[] debris;
    Image logo;
    Image coinBar;
    Image crashMark;
    Image levelCompletedBox;
    Image levelCompletedText;
    Image levelFailedText;
    Image buyBtn;
    Image mainMenuBtn;
    Image nextLevelBtn;
    Image retryBtn;
    Image star;
    Image starBase;
    Image goBtn;
    Image cloud;
    Image levelIm;
    Image levelText;
    Image antiRadar;
    Image cross;
    Image goggles;
    Image magnet;
    Image powerupsText;
    Image freeText;
    Image diamond;
    Image magnet2;
    Image[] rocketImgs;
    Image[] policeImgs;
    Image bar;
    Image finish;
    Image sel11Img;
    Image sel25Img;
    Image splash;
    Image[] arrows;
    Image backBtn;
    Image mapDot;
    Image mapDot2;
    Image levelSelectionBg;
    Image missileBtn;
    Image life;
    Image carLock;
    Image carselect;
    Image raceBtn;
    Image rightMark;
    Image selectBtn;
    Image speedBar;
    Image speedFill;
    Image planeImg;
    Image facebookBtn;
    Image aboutUsText;
    Image congratulationText;
    Image pauseTxt;
    Image carShopTxt;
    Image help;
    Image[][] roadsideBgs;
    Image[] oppCarImgs;
    Image[] turnedOppCarImgs;
    Image[] moreOppCarImgs;
    Image[] usrCars;
    Image[] coinLogos;
    Image[] digits;
    Image[] redDigits;
    Image[] coinFrames;
    Image[] levelMap;
    Image[] blasts;
    Image[][] carsR;
    Image[] bridges;
    Image[] bridgeShadows;
    Image[] menuBtns;
    Image[] bgs;
    Image[] soundBtns;
    Image[] rocketTex;
    Image musicBar;
    Image pauseBtn;
    Image bigSel;
    Image smallSel;
    Image backSel;

    /**
     * The MenuController is built before loadAssets because resetGame, which loadAssets calls,
     * reads menu.carSpeeds; the SaveStore is built before it because loadRecords and createRecords
     * use it. Any exception during setup is caught here, and state 0 is set only when every step
     * finishes.
     */
    public GameCanvas(MIDlet mid) {
        midlet = mid;
        instance = this;
        setFullScreenMode(true);
        // Both the upper- and lower-case size fields in GameState receive the same screen width
        // and height.
        GameState.W = getWidth();
        GameState.H = getHeight();
        GameState.w = GameState.W;
        GameState.h = GameState.H;
        try {

            menu = new MenuController(this);
            recordStore = new SaveStore();
            loadAssets();
            loadSounds();
            GameState.state = 0;

        } catch (Exception ex) {
        }
    }

    /**
     * Loads each image resource and derives the rotated, mirrored, faded and split copies, then
     * allocates the fixed pools of game objects. The order matters: resetGame needs bgs, dots,
     * player, oppCars, coins, rocket, plane, pickups and debris to exist, and loadRecords and the
     * record-store setup come last. An image that fails to load comes back as null from getimg, so
     * the next call on it throws, and the catch at the end stops the rest of the loading.
     */
    private void loadAssets() {
        try {
            pauseTxt = getimg("pause_text.png");
            rocketTex = new Image[2];
            rocketTex[0] = getimg("rocket0.png");
            rocketTex[1] = getimg("rocket1.png");
            splash = getimg("splash.png");
            help = getimg("help.png");
            menuBtns = new Image[5];
            menuBtns[0] = getimg("resh_btn.png");
            menuBtns[1] = getimg("endless_btn.png");
            menuBtns[2] = getimg("cars_btn.png");
            menuBtns[3] = getimg("aboutus_btn.png");
            menuBtns[4] = getimg("Exit_btn.png");
            aboutUsText = getimg("aboutus_text.png");
            soundBtns = new Image[3];
            soundBtns[0] = getimg("sound_on.png");
            soundBtns[1] = getimg("music_icon.png");
            soundBtns[2] = getimg("moregames_icon.png");
            facebookBtn = getimg("fb_icon.png");
            carShopTxt = getimg("car_shop.png");
            logo = getimg("hututugames.png");
            planeImg = getimg("plane.png");
            cloud = getimg("cloud.png");
            bridges = new Image[2];
            bridgeShadows = new Image[2];
            bridges[0] = getimg("bridge0.png");
            bridges[1] = getimg("bridge2.png");
            // Faded copies of the bridges, with pixel alpha scaled to 50 percent in fadeImage.
            bridgeShadows[0] = fadeImage(bridges[0], 50);
            bridgeShadows[1] = fadeImage(bridges[1], 50);
            bgs = new Image[2];
            bgs[0] = getimg("finalBG.png");
            bgs[1] = getimg("finalbg2.png");
            roadsideBgs = new Image[2][2];

            Image im = getimg("finalbg_strip.png");
            // The strip image is cut into an upper and a lower half of equal height: for a
            // 200-pixel strip, rows 0 to 99 become [0][0] and rows 100 to 199 become [0][1].
            // Integer division drops the last row of an odd height.
            roadsideBgs[0][0] = Image.createImage(im, 0, 0 * im.getHeight() / 2, im.getWidth(), im.getHeight() / 2, 0);
            roadsideBgs[0][1] = Image.createImage(im, 0, 1 * im.getHeight() / 2, im.getWidth(), im.getHeight() / 2, 0);
            Image im2 = getimg("finalbg2_strip.png");
            roadsideBgs[1][0] = Image.createImage(im2, 0, 0 * im2.getHeight() / 2, im2.getWidth(), im2.getHeight() / 2, 0);
            roadsideBgs[1][1] = Image.createImage(im2, 0, 1 * im2.getHeight() / 2, im2.getWidth(), im2.getHeight() / 2, 0);
            oppCarImgs = new Image[12];
            turnedOppCarImgs = new Image[12];
            moreOppCarImgs = new Image[2];
            // Indexes 0 to 11 load oppcar0 to oppcar11. oppcar12 and oppcar13 go into
            // moreOppCarImgs below, so growing this array would load those two files twice.
            for (int i = 0; i < oppCarImgs.length; i++) {
                oppCarImgs[i] = getimg("oppcar" + i + ".png");
                // turnedOppCarImgs holds each car turned upside down.
                turnedOppCarImgs[i] = transformImage(oppCarImgs[i], Sprite.TRANS_ROT180);
            }
            moreOppCarImgs[0] = getimg("oppcar12.png");
            moreOppCarImgs[1] = getimg("oppcar13.png");
            // One image per car, usr0 to usr4, matching the five entries of unlocked and
            // carRecords.
            usrCars = new Image[5];
            for (int i = 0; i < usrCars.length; i++) {
                usrCars[i] = getimg("usr" + i + ".png");
            }
            arrows = new Image[2];
            arrows[0] = getimg("arrow.png");
            // The mirror image points the other way.
            arrows[1] = transformImage(arrows[0], Sprite.TRANS_MIRROR);
            backBtn = getimg("back_btn.png");

            levelMap = new Image[3];
            levelMap[0] = getimg("levelmap1.png");
            levelMap[1] = getimg("levelmap2.png");
            levelMap[2] = getimg("levelmap3.png");

            mapDot = getimg("map_dot.png");
            mapDot2 = getimg("mapdot2.png");
            levelSelectionBg = getimg("level_selection_bg.png");
            missileBtn = getimg("missile_btn.png");
            coinBar = getimg("coin2bar.png");
            crashMark = getimg("cresh.png");
            levelCompletedBox = getimg("level_completed_box.png");
            levelCompletedText = getimg("level_completed_text.png");
            congratulationText = getimg("congratulation.png");
            levelFailedText = getimg("level_failed_text.png");
            mainMenuBtn = getimg("mainmenu_btn.png");
            nextLevelBtn = getimg("next_levelbtn.png");
            retryBtn = getimg("restart.png");
            star = getimg("star.png");
            starBase = getimg("star_base.png");
            life = getimg("life.png");
            // Each of the five cars has two images, at [car][0] and [car][1], in the same car
            // order as usrCars.
            carsR = new Image[5][2];
            carsR[0][0] = getimg("alfa.png");
            carsR[0][1] = getimg("Alfa-RZ.png");
            carsR[1][0] = getimg("apollo.png");
            carsR[1][1] = getimg("Apollo-D7.png");
            carsR[2][0] = getimg("legona.png");
            carsR[2][1] = getimg("Leegona-V8.png");
            carsR[3][0] = getimg("Romeo.png");
            carsR[3][1] = getimg("Romeo-R8.png");
            carsR[4][0] = getimg("Javelin.png");
            carsR[4][1] = getimg("Javelin-T6.png");
            carLock = getimg("car_lock.png");
            carselect = getimg("carselect.png");
            raceBtn = getimg("race_btn.png");
            rightMark = getimg("right_mark.png");
            selectBtn = getimg("select_btn.png");
            speedBar = getimg("speed_bar.png");
            speedFill = getimg("speed_fill.png");
            buyBtn = getimg("buy_btn.png");
            // Five images named level0 to level4 are loaded into this array.
            coinLogos = new Image[5];
            for (int i = 0; i < coinLogos.length; i++) {
                coinLogos[i] = getimg("level" + i + ".png");
            }
            goBtn = getimg("go.png");
            levelIm = getimg("level.png");
            levelText = getimg("level_text.png");
            bar = getimg("bar.png");
            antiRadar = getimg("anti-radar.png");
            cross = getimg("cross.png");
            goggles = getimg("goggles.png");
            magnet = getimg("magnet.png");
            powerupsText = getimg("powerups_text.png");
            freeText = getimg("free.png");
            diamond = getimg("diamond2.png");
            magnet2 = getimg("magnet2.png");
            // Each car gets four rotations, indexed 0 to 3 in quarter-turn order.
            int[] dirs = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270};
            Image rocketSrc = getimg("oppcarminicar.png");
            rocketImgs = new Image[4];
            for (int i = 0; i < rocketImgs.length; i++) {
                // rocketImgs[k] and policeImgs[k] hold the same quarter-turn index k, so one
                // direction value can pick a frame from either array.
                rocketImgs[i] = transformImage(rocketSrc, dirs[i]);
            }
            Image policeSrc = getimg("oppcarpolicecar.png");
            policeImgs = new Image[4];
            for (int i = 0; i < policeImgs.length; i++) {
                policeImgs[i] = transformImage(policeSrc, dirs[i]);
            }
            finish = getimg("finishing_line.png");

            musicBar = getimg("musicbar.png");
            pauseBtn = getimg("pause_btn.png");
            bigSel = getimg("bigsel.png");
            smallSel = getimg("smallsel.png");
            backSel = getimg("backsel.png");

            bgYs = new float[5];
            roadsideYs = new float[5];

            // Every pool is allocated once here at a fixed size (30 particles, 50 markers, 50
            // Armor, 20 pickups, 30 debris), and resetGame repositions the objects instead of
            // allocating them again, except for oppCars.
            dots = new Particle[30];
            for (int i = 0; i < dots.length; i++) {
                dots[i] = new Particle();
            }
            player = new Player2();
            oppCars = new Marker[50];
            for (int i = 0; i < oppCars.length; i++) {
                oppCars[i] = new Marker();
            }
            cloudA = new Marker();
            cloudB = new Marker();
            coins = new Armor[50];
            for (int i = 0; i < coins.length; i++) {
                coins[i] = new Armor();
            }
            rocket = new Rocket();

            plane = new Emitter();

            pickups = new ShortPickup[20];
            for (int i = 0; i < pickups.length; i++) {
                pickups[i] = new ShortPickup();
            }
            debris = new Debris[30];
            for (int i = 0; i < debris.length; i++) {
                debris[i] = new Debris();
            }
            cloudC = new Marker();
            shadow = new Marker();

            // The shadow marker is set up using the cloud image's width scaled by
            // MenuController.scaleWidth, so cloud must already be loaded at this point.
            shadow.setPositionAndLane(0, MenuController.scaleWidth(cloud.getWidth()), 0);

            // Frames are cut before resetGame, and resetGame runs only once every pool above
            // exists.
            loadFrames();
            resetGame();

            loadRecords();
            // no coins stored yet: set up the record store
            if (shopPts == 0) {
                // Seven slots match the layout loadRecords reads: slot 0 for coins, slot 1 for the
                // unlocked level, and slots 2 to 6 for the five car flags.
                recordStore.createRecords(7);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Cuts sprite sheets into equal-width frames. The font strip is treated as 16 columns: columns
     * 0 to 9 become digits and red copies of them, while columns 11 and 12 become sel11Img and
     * sel25Img. For a strip 320 pixels wide each column is 20 pixels, so digit 3 starts at x = 60.
     */
    private void loadFrames() {
        digits = new Image[10];
        redDigits = new Image[10];
        Image numbers = getimg("font_strip.png");
        for (int i = 0; i < digits.length; i++) {
            digits[i] = Image.createImage(numbers, i * numbers.getWidth() / 16, 0, numbers.getWidth() / 16, numbers.getHeight(), 0);
            // A red copy of each digit, keeping the digit's alpha through tintImage.
            redDigits[i] = tintImage(digits[i], 255, 0, 0);
        }
        Image.createImage(numbers, 10 * numbers.getWidth() / 16, 0, numbers.getWidth() / 16, numbers.getHeight(), 0);
        sel11Img = Image.createImage(numbers, 11 * numbers.getWidth() / 16, 0, numbers.getWidth() / 16, numbers.getHeight(), 0);
        sel25Img = Image.createImage(numbers, 12 * numbers.getWidth() / 16, 0, numbers.getWidth() / 16, numbers.getHeight(), 0);

        coinFrames = new Image[10];
        Image coinSheet = getimg("coin.png");
        for (int i = 0; i < coinFrames.length; i++) {
            // The coin sheet is split into 10 frames and the blast sheet below into 8; a blast
            // sheet 400 pixels wide gives 50-pixel frames starting at x = 0, 50, 100 and so on.
            coinFrames[i] = Image.createImage(coinSheet, i * coinSheet.getWidth() / coinFrames.length, 0, coinSheet.getWidth() / coinFrames.length, coinSheet.getHeight(), 0);
        }
        blasts = new Image[8];
        Image blastAnimSrc = getimg("blast.png");
        for (int i = 0; i < blasts.length; i++) {
            blasts[i] = Image.createImage(blastAnimSrc, i * blastAnimSrc.getWidth() / blasts.length, 0, blastAnimSrc.getWidth() / blasts.length, blastAnimSrc.getHeight(), 0);
        }
    }

    /**
     * Puts every race object back to its start: scroll offsets, particles, traffic, player, road
     * speed, rocket, counters, power-up rolls and parked pickups. It is called before each race
     * starts and from loadAssets. Horizontal positions use the lane formula -0.93 + 0.13 * k for k
     * from 0 to 13, so lane 0 is at -0.93, lane 7 at -0.02 and lane 13 at 0.76.
     */
    final void resetGame() {

        for (int i = 0; i < bgYs.length; i++) {
            // Tiles are stacked upward from -1: if scaleHeight returns 0.8, the five offsets are
            // -1, -0.2, 0.6, 1.4 and 2.2. Both arrays use the height of bgs[0].
            bgYs[i] = -1f + i * MenuController.scaleHeight(bgs[0].getHeight());
        }
        for (int i = 0; i < roadsideYs.length; i++) {
            roadsideYs[i] = -1f + i * MenuController.scaleHeight(bgs[0].getHeight());
        }
        for (int i = 0; i < dots.length; i++) {
            // Each particle gets a random lane from 0 to 13, starts at -2.5, and gets a rate
            // between 0.001 and 0.0049 and a random value from 0 to 8.
            dots[i].reset(-0.93f + 0.13f * GameState.random.nextInt(14), -2.5f, 0.001f + GameState.random.nextInt(40) / 10000f, GameState.random.nextInt(9));
        }
        for (int i = 0; i < oppCars.length; i++) {
            oppCars[i] = new Marker();
        }
        int carSpeed = menu.carSpeeds[carSelection];
        // The player starts in lane 7, at x = -0.93 + 0.91 = -0.02, with three lives and no
        // upgrades.
        player.posX = -0.93f + 0.13f * 7;
        player.posY = -0.6f;
        player.dx = 0f;
        player.moveDir = 0;
        player.lane = 7;
        player.crashIndex = -1;
        player.speed = carSpeed;
        player.lives = 3;
        for (int i = 0; i < player.upgrades.length; i++) {
            player.upgrades[i] = false;
        }
        // Road speed is negative and scales with the chosen car's speed: cars 0 to 2 use factor
        // 0.5 and cars 3 and 4 use 0.3, so a car speed of 10 gives -0.05 or -0.03.
        GameState.roadSpeed = -0.01f * menu.carSpeeds[carSelection] * 0.5f;
        if (carSelection > 2) {
            GameState.roadSpeed = -0.01f * menu.carSpeeds[carSelection] * 0.3f;
        }
        // The row is picked from 0 to 12 so that row + 1 stays within lane 13. Cars alternate
        // between the two lanes by i % 2 and are spaced 0.05 apart from y = 1, so the 50th car
        // sits at 3.45.
        int oppCarRow = GameState.random.nextInt(13);
        for (int i = 0; i < oppCars.length; i++) {
            oppCars[i].setPosition(-0.93f + 0.13f * (oppCarRow + i % 2), 1 + i * 0.05f);
        }

        for (int i = 0; i < coins.length; i++) {
            coins[i].reset();
        }
        // The two clouds start at y = 2 and y = 3, in random lanes from 0 to 12.
        cloudA.setPosition(-0.93f + 0.13f * GameState.random.nextInt(13), 2);
        cloudB.setPosition(-0.93f + 0.13f * GameState.random.nextInt(13), 3);
        rocket.posY = rocket.posX = rocket.speedY = rocket.speedX = 0;
        // A rocket state of -1 marks it as unlaunched; key code -6 in state 3 calls its
        // setPosition.
        rocket.state = -1;
        rocket.frame = 0;
        score = 0;
        counter = 0;
        blastCount = 0;
        speed = 0f;
        colliderPosition = 0;
        missCount = 0;
        targetAlph = 2;
        plane.setup(0, 4, GameState.random.nextInt(3));
        // each power-up is free with a chance of one in five
        for (int i = 0; i < owned.length; i++) {
            owned[i] = GameState.random.nextInt(5) == 0;
        }

        for (int i = 0; i < pickups.length; i++) {
            // Pickups and debris are parked at x = -100, far outside the -1 to 1 lane range, until
            // they are placed again.
            pickups[i].setPosition(-100f, 0);
        }
        for (int i = 0; i < debris.length; i++) {
            debris[i].setPosition(-100f, 0);
        }
        cloudC.lane = 100;
        // Sets the countdown to 4 for the new race.
        countdown = 4;

    }

    /**
     * Creates one player per clip from the AMR resources, at slots 1 countdown, 2 diamond, 3 game
     * over, 4 gameplay, 5 win, 6 magnet, 7 rocket and 8 collision, with coin at 0, 9 and 10. If
     * any creation or preparation fails, the catch ends the method and the later steps are
     * skipped.
     */
    public void loadSounds() {
        try {
            mplayers = new Player[11];
            mplayers[0] = Manager.createPlayer(getClass().getResourceAsStream("/coin.amr"), "audio/amr");

            mplayers[9] = Manager.createPlayer(getClass().getResourceAsStream("/coin.amr"), "audio/amr");
            mplayers[10] = Manager.createPlayer(getClass().getResourceAsStream("/coin.amr"), "audio/amr");

            mplayers[1] = Manager.createPlayer(getClass().getResourceAsStream("/countdown.amr"), "audio/amr");
            mplayers[2] = Manager.createPlayer(getClass().getResourceAsStream("/doimond.amr"), "audio/amr");
            mplayers[3] = Manager.createPlayer(getClass().getResourceAsStream("/gameover.amr"), "audio/amr");
            mplayers[4] = Manager.createPlayer(getClass().getResourceAsStream("/gameplay.amr"), "audio/amr");
            mplayers[5] = Manager.createPlayer(getClass().getResourceAsStream("/gamewin.amr"), "audio/amr");
            mplayers[6] = Manager.createPlayer(getClass().getResourceAsStream("/magnet.amr"), "audio/amr");
            mplayers[7] = Manager.createPlayer(getClass().getResourceAsStream("/rocket.amr"), "audio/amr");
            mplayers[8] = Manager.createPlayer(getClass().getResourceAsStream("/collision.amr"), "audio/amr");
            // Players are prepared here so that start in the play methods does not have to load
            // them first.
            for (int i = 0; i < mplayers.length; i++) {
                mplayers[i].prefetch();
                mplayers[i].realize();
            }

        } catch (MediaException ex) {
        } catch (IOException ex) {
        }
    }

    /**
     * Starts clip i only when GameState.sound is on; the gameplay music uses playLoop instead,
     * which checks GameState.music.
     */
    public void playSound(int i) {
        System.gc();
        try {
            if (GameState.sound) {
                mplayers[i].start();
            }
        } catch (MediaException ex) {
        }
    }

    // while the player is still running, the spare coin players take over
    public void playSoundFallback(int i) {
        System.gc();
        try {
            if (GameState.sound) {
                // The chain works like this: a coin sound on slot 0 that is still playing moves to
                // slot 9, and if slot 9 is also playing, playSoundFallbackAlt moves to slot 10.
                // Slot 9 is tried whatever index came in.
                if (mplayers[i].getState() == Player.STARTED) {
                    playSoundFallbackAlt(9);
                } else {
                    mplayers[i].start();
                }
            }
        } catch (MediaException ex) {
        }
    }

    public void playSoundFallbackAlt(int i) {
        System.gc();
        try {
            if (GameState.sound) {
                if (mplayers[i].getState() == Player.STARTED) {
                    // The last link: playSoundForced starts slot 10 without checking whether it is
                    // already playing.
                    playSoundForced(10);
                } else {
                    mplayers[i].start();
                }
            }
        } catch (MediaException ex) {
        }
    }

    /**
     * Same as playSound; it is used as the end of the coin fallback chain.
     */
    public void playSoundForced(int i) {
        System.gc();
        try {
            if (GameState.sound) {
                mplayers[i].start();
            }
        } catch (MediaException ex) {
        }
    }

    public void playLoop(int i) {
        System.gc();
        try {
            if (GameState.music) {
                // A loop count of -1 makes the player repeat without end until stopAllSounds stops
                // it.
                mplayers[i].setLoopCount(-1);
                mplayers[i].start();
            }
        } catch (MediaException ex) {
        }
    }

    /**
     * Stops every player in slot order. An exception from one stop ends the loop, so later players
     * keep running.
     */
    public void stopAllSounds() {

        try {

            for (int i = 0; i < mplayers.length; i++) {
                mplayers[i].stop();
            }
        } catch (MediaException ex) {
        }
    }

    /**
     * Touch phases go to MenuController as 0 for press, 1 for drag and 2 for release; a press also
     * clears keyHeld, which keyPressed sets.
     */
    public void pointerPressed(int x, int y) {
        keyHeld = false;
        menu.handleTouch(0, x, y);
    }

    protected void pointerDragged(int x, int y) {
        menu.handleTouch(1, x, y);
    }

    public void pointerReleased(int x, int y) {
        menu.handleTouch(2, x, y);
    }

    /**
     * After a steering key is released in state 3, snaps the player to a lane boundary. The loop
     * finds the first lane whose x is right of posX and picks that lane when moving right, or the
     * one before it when moving left. For posX 0.05, lane 8 at 0.11 is the first greater, so
     * moving right gives lane 8 and moving left gives lane 7. If dx is 0, or posX is not below any
     * lane's x, the lane stays as it was.
     */
    public void keyReleased(int keyCode) {
        if (GameState.state == 3 && instance.player.moveDir != 0) {
            instance.player.moveDir = 0;
            for (int i = 0; i < 14; i++) {
                if (instance.player.posX < -0.93f + 0.13f * i) {
                    if (instance.player.dx < 0) {
                        instance.player.lane = i - 1;
                    } else if (instance.player.dx > 0) {
                        instance.player.lane = i;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Handles one press in two passes: first on the raw key codes -7 and -6, then on the game
     * action according to GameState.state. The second pass reads the state after the first pass
     * has run, so a press of -7 in state 12 that returns to state 3 is then also checked against
     * the steering cases.
     */
    public void keyPressed(int keyCode) {
        keyHeld = true;
        int gameAction = getGameAction(keyCode);
        switch (keyCode) {
            // Key code -7: from state 3 it switches to state 12 and stops all sounds; from 5, 9
            // and 10 it returns to state 2 through goBack; from 8, 12 and 13 it resumes state 3
            // with the looping gameplay clip, except that state 8 on level index 0 goes to state
            // 13 first.
            case -7:

                switch (GameState.state) {
                    case 3:
                        menuIndex = 1;
                        GameState.state = 12;
                        stopAllSounds();
                        break;
                    case 5:
                    case 9:
                    case 10:
                        menu.goBack();
                        GameState.state = 2;
                        break;
                    case 8:
                        if (instance.currentLevel == 0) {
                            GameState.state = 13;
                            break;
                        }
                        GameState.state = 3;
                        instance.playLoop(4);
                        break;
                    case 12:
                        GameState.state = 3;
                        instance.playLoop(4);
                        break;
                    case 13:
                        GameState.state = 3;
                        instance.playLoop(4);
                        break;
                }
                break;
            // Key code -6: in state 3 it launches the rocket from the player's position, plays
            // slot 7 and parks every pickup; in state 9 it opens a store page.
            case -6:
                switch (GameState.state) {
                    case 3:
                        instance.rocket.setPosition(instance.player.posX, instance.player.posY);
                        instance.playSound(7);
                        for (int i = 0; i < instance.pickups.length; i++) {
                            instance.pickups[i].setPosition(-100f, 0);
                        }
                        break;
                    case 9:
                        instance.openUrl("http://store.ovi.com/publisher/Example%20Studio/");
                        break;
                }
                break;
        }

        switch (GameState.state) {
            // Items 1 to 5 wrap in both directions. FIRE picks: 1 the level select (state 5), 2 a
            // fresh race through the power-up screen (state 8) with gameStarted set, 3 the car
            // shop (state 9), 4 state 10, and 5 exits the MIDlet.
            case 2:
                switch (gameAction) {
                    case Canvas.UP:
                        menuIndex--;
                        if (menuIndex <= 0) {
                            menuIndex = 5;
                        }
                        break;
                    case Canvas.DOWN:
                        menuIndex++;
                        if (menuIndex > 5) {
                            menuIndex = 1;
                        }
                        break;
                    case Canvas.FIRE:
                        switch (menuIndex) {
                            case 1:
                                GameState.state = 5;
                                instance.direction = GameState.random.nextInt(2);
                                menuIndex = 1;
                                break;
                            case 2:
                                instance.direction = GameState.random.nextInt(2);
                                instance.resetGame();
                                instance.gameStarted = true;
                                GameState.state = 8;
                                instance.menuSlide = 2;
                                menu.slideTarget = 0;
                                menu.slideSpeed = 0;
                                // Item 3 is the first of the three power-up slots handled in state
                                // 8.
                                menuIndex = 3;
                                break;
                            case 3:
                                GameState.state = 9;
                                menu.slideSpeed = 0.1f;
                                break;
                            case 4:
                                GameState.state = 10;
                                break;
                            case 5:
                                instance.midlet.notifyDestroyed();
                                break;
                        }
                        break;
                }
                break;
            // Steering sets a direction and a step of 0.025 per press, and is refused at the edge
            // lanes 0 and 13; keyReleased later snaps the position to a lane.
            case 3:

                switch (gameAction) {
                    case Canvas.LEFT:
                        if (instance.player.lane > 0) {
                            instance.player.moveDir = 2;
                            instance.player.dx = -0.025f;
                        }
                        break;
                    case Canvas.RIGHT:
                        if (instance.player.lane < 13) {
                            instance.player.moveDir = 1;
                            instance.player.dx = 0.025f;
                        }
                        break;
                }
                break;
            case 4:
                switch (gameAction) {
                    case Canvas.LEFT:
                        menuIndex--;
                        if (menuIndex <= 0) {
                            menuIndex = 3;
                        }
                        break;
                    case Canvas.RIGHT:
                        menuIndex++;
                        if (menuIndex > 3) {
                            menuIndex = 1;
                        }
                        break;
                    case Canvas.FIRE:
                        // Item 1 goes back, item 2 opens a store page, and item 3 restarts; the
                        // restart goes through state 7 or straight to state 8 depending on
                        // gameStarted.
                        switch (menuIndex) {
                            case 1:
                                menu.goBack();
                                break;
                            case 2:
                                instance.openUrl("http://store.ovi.com/publisher/Example%20Studio/");
                                break;
                            case 3:
                                instance.direction = GameState.random.nextInt(2);
                                instance.resetGame();
                                if (!instance.gameStarted) {
                                    GameState.state = 7;
                                    instance.menuSlide = -2;
                                    menu.slideSpeed = 10;
                                    menu.slideTarget = 0;
                                } else {
                                    GameState.state = 8;
                                    instance.menuSlide = 2;
                                    menu.slideTarget = 0;
                                    menu.slideSpeed = 0;
                                }
                                break;
                        }
                        break;
                }
                break;
            // Level select. UP and DOWN cycle the items 1 to 10. LEFT and RIGHT start a page slide
            // only while slideStep is 0, which keeps a second press from stacking on a slide
            // already running.
            case 5:
                switch (gameAction) {
                    case Canvas.UP:
                        menuIndex--;
                        if (menuIndex <= 0) {
                            menuIndex = 10;
                        }
                        break;
                    case Canvas.LEFT:
                        if (menu.slideStep == 0 && instance.world > 0) {
                            menu.slideStep = 0.2f;
                        }
                        break;
                    case Canvas.RIGHT:
                        if (menu.slideStep == 0 && instance.world < 2) {
                            menu.slideStep = -0.2f;
                        }
                        break;
                    case Canvas.DOWN:
                        menuIndex++;
                        if (menuIndex > 10) {
                            menuIndex = 1;
                        }
                        break;
                    case Canvas.FIRE:
                        switch (instance.menuIndex) {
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
                                // A level is playable when its one-based number is within
                                // unlockedLevel: world 1, item 3 is level 13, which needs
                                // unlockedLevel of at least 13 and sets currentLevel to 12.
                                if (instance.unlockedLevel >= instance.world * 10 + menuIndex) {
                                    currentLevel = world * 10 + menuIndex - 1;
                                    GameState.state = 7;
                                    gameStarted = false;
                                    menuSlide = -2;
                                    menu.slideSpeed = 10;
                                    menu.slideTarget = 0;
                                }
                                break;
                        }
                        break;
                }
                break;
            case 6:
                switch (gameAction) {
                    case Canvas.LEFT:
                        menuIndex--;
                        if (menuIndex <= 0) {
                            menuIndex = 3;
                        }
                        break;
                    case Canvas.RIGHT:
                        menuIndex++;
                        if (menuIndex > 3) {
                            menuIndex = 1;
                        }
                        break;
                    case Canvas.FIRE:
                        // Item 1 opens a store page, item 2 moves to the next level, and item 3
                        // calls openFacebook.
                        switch (menuIndex) {
                            case 1:
                                instance.openUrl("http://store.ovi.com/publisher/Example%20Studio/");
                                break;
                            case 2:
                                // 30 levels in all
                                if (instance.currentLevel < 29) {
                                    instance.currentLevel++;
                                    instance.resetGame();
                                    GameState.state = 7;
                                    instance.gameStarted = false;
                                    instance.menuSlide = -2;
                                    menu.slideSpeed = 10;
                                    menu.slideTarget = 0;
                                } else {
                                    // After level index 29 there is no next level, so the key
                                    // returns to the menu instead.
                                    menu.goBack();
                                }
                                break;
                            case 3:
                                openFacebook();
                                break;
                        }
                        break;
                }
                break;
            // Any key in state 7 resets the race and opens the power-up screen (state 8) with item
            // 3 highlighted.
            case 7:
                menuIndex = 3;
                GameState.state = 8;
                instance.menuSlide = 2;
                menu.slideTarget = 0;
                menu.slideSpeed = 0;
                instance.resetGame();
                break;
            case 8:
                // While a message is shown, the key only dismisses it and does nothing else.
                if (menu.messageShown) {
                    menu.messageShown = false;
                    return;
                }
                switch (gameAction) {
                    case Canvas.LEFT:
                        instance.menuIndex--;
                        if (instance.menuIndex < 3) {
                            instance.menuIndex = 5;
                        }
                        break;
                    case Canvas.RIGHT:
                        instance.menuIndex++;
                        if (instance.menuIndex > 5) {
                            instance.menuIndex = 3;
                        }
                        break;
                    case Canvas.FIRE:
                        switch (instance.menuIndex) {
                            case 3:
                            case 4:
                            case 5:
                                // Items 3 to 5 map to upgrades 0 to 2. An upgrade already held is
                                // left alone; a free roll grants it at no cost; otherwise 300
                                // coins are taken, so a balance of 450 drops to 150.
                                if (!instance.player.upgrades[instance.menuIndex - 3]) {
                                    if (instance.owned[instance.menuIndex - 3]) {
                                        instance.player.upgrades[instance.menuIndex - 3] = true;
                                    } else {
                                        if (instance.shopPts >= 300) {
                                            instance.shopPts -= 300;
                                            instance.player.upgrades[instance.menuIndex - 3] = true;
                                        } else {
                                            menu.showMessage("You don't have enough coins.");
                                        }
                                    }
                                }
                                break;
                        }
                        break;
                }
                break;
            // Car shop. LEFT and RIGHT move selIndex within 0 to 4 and start the menu slide.
            case 9:
                if (menu.messageShown) {
                    menu.messageShown = false;
                    return;
                }
                switch (gameAction) {
                    case Canvas.LEFT:
                        if (instance.selIndex > 0) {
                            instance.selIndex--;
                            menu.slideSpeed = 0.1f;
                        }
                        break;
                    case Canvas.RIGHT:
                        if (instance.selIndex < 4) {
                            instance.selIndex++;
                            menu.slideSpeed = 0.1f;
                        }
                        break;
                    case Canvas.FIRE:
                        // On an unlocked car, FIRE selects it, and FIRE on the car already
                        // selected moves on to level select. On a locked car, FIRE buys it if the
                        // balance covers menu.carPrices.
                        if (instance.unlocked[instance.selIndex]) {
                            if (instance.selIndex == instance.carSelection) {
                                GameState.state = 5;
                                menuIndex = 1;
                            } else {
                                instance.carSelection = instance.selIndex;
                            }
                        } else {
                            if (menu.carPrices[instance.selIndex] <= instance.shopPts) {
                                instance.unlocked[instance.selIndex] = true;
                                instance.carSelection = instance.selIndex;
                                instance.shopPts -= menu.carPrices[instance.selIndex];
                                // Saves a flag of 1 in slot 2 + selIndex, so car 2 goes to slot 4,
                                // then saves the new balance in slot 0, matching the layout
                                // loadRecords reads.
                                instance.saveValue(1, 2 + instance.selIndex);
                                instance.saveValue(instance.shopPts, 0);
                            } else {
                                menu.showMessage("You don't have enough coins.");
                            }
                        }
                        break;
                }
                break;
            // Menu with five items wrapping in both directions: 1 back, 2 restart, 3 toggle music,
            // 4 openFacebook, 5 toggle sound.
            case 12:
                switch (gameAction) {
                    case Canvas.LEFT:
                        menuIndex--;
                        if (menuIndex <= 0) {
                            menuIndex = 5;
                        }
                        break;
                    case Canvas.RIGHT:
                        menuIndex++;
                        if (menuIndex > 5) {
                            menuIndex = 1;
                        }
                        break;

                    case Canvas.FIRE:
                        switch (menuIndex) {
                            case 1:
                                menu.goBack();
                                break;

                            case 2:
                                // The restart follows the path the race was entered by: straight
                                // to the power-up screen when gameStarted is set, otherwise
                                // through state 7.
                                if (instance.gameStarted) {
                                    instance.direction = GameState.random.nextInt(2);
                                    instance.resetGame();
                                    instance.gameStarted = true;
                                    GameState.state = 8;
                                    instance.menuSlide = 2;
                                    menu.slideTarget = 0;
                                    menu.slideSpeed = 0;
                                    menuIndex = 3;
                                } else {
                                    GameState.state = 7;
                                    instance.gameStarted = false;
                                    instance.menuSlide = -2;
                                    menu.slideSpeed = 10;
                                    menuIndex = 0;
                                    menu.slideTarget = 0;
                                }
                                break;
                            case 3:
                                GameState.music = !GameState.music;
                                break;
                            case 4:
                                instance.openFacebook();
                                break;
                            case 5:
                                GameState.sound = !GameState.sound;
                                break;
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Draws each frame through the off-screen buffer: clears it to black, lets MenuController draw
     * every screen into it, then copies it to the display in one call.
     */
    public void paint(Graphics g) {
        if (img == null) {
            img = Image.createImage(GameState.W, GameState.H);
        }
        Graphics gr = img.getGraphics();
        gr.setColor(0, 0, 0);
        gr.fillRect(0, 0, getWidth(), getHeight());
        menu.draw(gr);
        g.drawImage(img, 0, 0, 0);
        System.gc();
    }

    /**
     * The frame loop: every pass sleeps 25 ms, then asks for a repaint, giving at most about 40
     * frames per second. An interrupt only skips one pass.
     */
    public void run() {
        while (true) {
            try {
                Thread.sleep(25);
                repaint();
                System.gc();
            } catch (InterruptedException ex) {
            }
        }

    }

    /**
     * Loads a resource from the root of the jar. On failure it prints the name and returns null,
     * and the caller's next use of that image throws.
     */
    private static Image getimg(String s) {
        try {
            return Image.createImage("/" + s);
        } catch (Exception e) {
            System.out.println("Image=========" + s);
            return null;
        }
    }

    /**
     * Copies the whole image with one of the Sprite transform constants, such as a rotation or
     * mirror; it returns null if the copy fails.
     */
    private static Image transformImage(Image in, int transform) {
        try {
            return Image.createImage(in, 0, 0, in.getWidth(), in.getHeight(), transform);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Asks the platform to open the URL; exceptions from the request are caught and ignored.
     */
    public void openUrl(String url) {
        try {
            midlet.platformRequest(url);
        } catch (Exception ex) {
        }
    }

    public void openFacebook() {
        try {
            midlet.platformRequest("https://www.facebook.com/ExampleStudio");
        } catch (Exception ex) {
        }
    }

    // keeps each pixel's alpha and replaces its colour
    public Image tintImage(Image i, int r, int g, int b) {
        int[] rgb = new int[i.getWidth() * i.getHeight()];
        i.getRGB(rgb, 0, i.getWidth(), 0, 0, i.getWidth(), i.getHeight());
        for (int c = 0; c < rgb.length; c++) {
            int a = rgb[c];
            // The signed shift turns alpha 255 into -1, but shifting it back by 24 drops the
            // extended bits, so an opaque pixel still comes out as 0xFF000000 plus the new colour,
            // which for red is 0xFFFF0000.
            int ap = a >> 24;
            rgb[c] = (ap << 24) + (r << 16) + (g << 8) + b;
        }
        return Image.createRGBImage(rgb, i.getWidth(), i.getHeight(), true);
    }

    // scales each pixel's alpha to the given percent of it
    public Image fadeImage(Image i, int percent) {
        int[] rgb = new int[i.getWidth() * i.getHeight()];
        i.getRGB(rgb, 0, i.getWidth(), 0, 0, i.getWidth(), i.getHeight());
        for (int c = 0; c < rgb.length; c++) {
            int a = rgb[c];
            // Read unsigned, so that alpha 255 is 255 and not -1, and divided by 100 after
            // multiplying, so that the result stays within a byte: percent 50 turns 255 into 127.
            int ap = a >>> 24;
            int r = (a >> 16) & 0xff;
            int g = (a >> 8) & 0xff;
            int b = a & 0xff;
            ap = ap * percent / 100;
            rgb[c] = ap << 24 | (r << 16) | (g << 8) | b;
        }
        return Image.createRGBImage(rgb, i.getWidth(), i.getHeight(), true);
    }

    /**
     * Called when the canvas stops being shown: in state 3 it goes to state 12 and stops all
     * sounds, the same as key code -7.
     */
    protected void hideNotify() {
        if (GameState.state == 3) {
            GameState.state = 12;
            stopAllSounds();
            menuIndex = 1;
        }
    }

    protected void showNotify() {
    }

    /**
     * Reads the record layout set up by createRecords(7): slot 0 is the coin balance, slot 1 the
     * unlocked level count, and slots 2 to 6 the car flags. Only a flag of exactly 1 unlocks a
     * car.
     */
    private void loadRecords() {
        shopPts = recordStore.getValue(0);
        unlockedLevel = recordStore.getValue(1);
        for (int i = 0; i < carRecords.length; i++) {
            carRecords[i] = recordStore.getValue(i + 2);
            if (carRecords[i] == 1) {
                instance.unlocked[i] = true;
            }
            System.out.println("i==========       " + carRecords[i]);
        }

        if (unlockedLevel == 0) {
            unlockedLevel = 1;
        }
    }

    /**
     * Arguments run value first, then slot index, in the same order SaveStore.setValue receives
     * them.
     */
    final void saveValue(int value, int index) {
        recordStore.setValue(value, index);
    }
}
