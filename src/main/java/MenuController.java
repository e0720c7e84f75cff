/*
 * Handles every screen through one draw call a frame and one touch handler, and reads and changes
 * most of the game state kept on GameCanvas. In a run, stepRun moves the road, traffic, overtaking
 * cars, coins, plane pickups, police, clouds and debris, most of them by the same per-step amount
 * dy. It then tests each of them against the player's hit box. A run ends on the last life or at
 * the level's finish; either way endRun saves the coins and the highest unlocked level. The field
 * counter on the canvas paces the countdown, the plane's drops, the police and the coin images.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the screen of GameState.state and, in state 3, moves the run one step a frame before
 * painting it. Game space runs from -1 to 1 on both axes and every image is drawn centred on its
 * position. Taps reuse the key paths of GameCanvas: each screen notes its buttons while it is
 * drawn, and a tap on one sets menuIndex and presses the key that the button stands for.
 */
public class MenuController {

    // what a tap does on the main menu's icons, which have no key
    static final int SOUND = 1001;
    static final int MUSIC = 1002;
    static final int MORE_GAMES = 1003;
    static final int FACEBOOK = 1004;
    /**
     * How far down the police moves each step; paintRun passes the same value to heading, so the
     * police image faces the way it moves.
     */
    static final float POLICE_SPEED = 0.006f;

    /**
     * The canvas that holds the images, sounds, run objects and most of the values this class
     * reads and changes.
     */
    GameCanvas c;
    /**
     * Coins each car costs, by car index; car 0 costs nothing, and the shop prints the price under
     * the car.
     */
    int[] carPrices = {0, 500, 1000, 2000, 3000};
    // Cars 3 and 4 move the road at 0.3 of their speed (resetGame), so they need more than 5/3 of
    // car 2's speed to be the faster ones.
    int[] carSpeeds = {6, 8, 10, 17, 20};
    /**
     * slideTarget and slideSpeed drive slide(); drawShop also runs slideSpeed down as its own
     * timer, so the shop and the sliding screens share this value.
     */
    float slideTarget;
    float slideSpeed;
    /**
     * Map movement per frame on the level screen; its sign picks which neighbouring world slides
     * in, and 0 means the map is still.
     */
    float slideStep;
    /**
     * While set, draw puts message in a box over any screen and the next tap only clears it.
     */
    boolean messageShown;
    String message;
    // frames shown by the logo and the splash
    int ticks;
    // how far the level map has slid towards the next world
    float mapX;
    // the buttons of the last frame: x, y, width, height, the menuIndex a tap selects (-1: none), key
    int[][] buttons = new int[16][6];
    /**
     * Buttons noted so far this frame; draw resets it, so a tap only hits what the last drawn
     * frame showed, and at most 16 fit.
     */
    int buttonCount;
    // road driven in this run, and where the last crash was
    float distance;
    /**
     * stepRun sets crashY to -100 at the start of each run, off screen, and moves it with the road
     * so the crash mark stays on its spot.
     */
    float crashX;
    float crashY;
    /**
     * The chasing police car; a posY below -50 means it is parked off screen and not moving.
     */
    Marker police = new Marker();
    /**
     * Both made on the first painted run frame and kept for later frames.
     */
    Image faintCloud;
    Image planeShadow;

    public MenuController(GameCanvas canvas) {
        c = canvas;
    }

    /**
     * Turns a pixel length into game units, the full width being 2: with W 240, 24 px is 0.2.
     */
    static float scaleWidth(int px) {
        return 2f * px / GameState.W;
    }

    static float scaleHeight(int px) {
        return 2f * px / GameState.H;
    }

    /**
     * Game x to pixel column, -1 being the left edge and 1 the right: with W 240, x 0.75 gives
     * 210.
     */
    static int sx(float x) {
        return (int) ((x + 1) * GameState.W / 2);
    }

    static int sy(float y) {
        return (int) ((y + 1) * GameState.H / 2);
    }

    /**
     * One of 14 lanes from -0.93 to 0.76, 0.13 apart; lane 9 is 0.24, the same positions the
     * player's car settles on.
     */
    static float randomLane() {
        return -0.93f + 0.13f * GameState.random.nextInt(14);
    }

    // 0 down the road, 1 left, 2 up, 3 right: the quarter turns of rocketImgs and policeImgs
    static int heading(float vx, float vy) {
        // The larger axis wins and a tie goes to the vertical one: vx 0.01 and vy 0.006 give 3.
        if (Math.abs(vx) > Math.abs(vy)) {
            return vx > 0 ? 3 : 1;
        }
        return vy >= 0 ? 0 : 2;
    }

    final void goBack() {
        // Saving first keeps the coins and levels won if the game is left from the menu.
        save();
        GameState.state = 2;
        c.menuIndex = 1;
        c.stopAllSounds();
    }

    final void showMessage(String s) {
        message = s;
        messageShown = true;
    }

    private void save() {
        // Coins go to record index 0 and the highest unlocked level to index 1, the values RunTest
        // reads back through SaveStore.
        c.saveValue(c.shopPts, 0);
        c.saveValue(c.unlockedLevel, 1);
    }

    final void img(Graphics g, Image im, float x, float y) {
        g.drawImage(im, sx(x), sy(y), Graphics.HCENTER | Graphics.VCENTER);
    }

    final void number(Graphics g, int n, float x, float y) {
        String s = String.valueOf(n);
        // Digits are laid out centred on x, each as wide as digit 0: three digits of width 10 get
        // left edges at -15, -5 and 5 px from sx(x). Only values of 0 and above map to digit
        // images.
        int w = c.digits[0].getWidth();
        for (int i = 0; i < s.length(); i++) {
            g.drawImage(c.digits[s.charAt(i) - '0'], sx(x) + (2 * i - s.length()) * w / 2, sy(y),
                    Graphics.LEFT | Graphics.VCENTER);
        }
    }

    final void note(int x, int y, int w, int h, int index, int key) {
        // A hit box in pixels for handleTouch; index -1 leaves the selection alone, and key is
        // either a key code for keyPressed or one of the icon actions above.
        int[] b = buttons[buttonCount++];
        b[0] = x;
        b[1] = y;
        b[2] = w;
        b[3] = h;
        b[4] = index;
        b[5] = key;
    }

    final void button(Graphics g, Image im, float x, float y, int index, int key) {
        img(g, im, x, y);
        // The box is the image's own size around its centre, matching how img draws it.
        note(sx(x) - im.getWidth() / 2, sy(y) - im.getHeight() / 2, im.getWidth(), im.getHeight(), index, key);
    }

    final void toggle(Graphics g, Image im, float x, float y, boolean on, int index, int key) {
        // The selection mark goes under the icon, and a cross goes over it when the switch is off.
        if (c.menuIndex == index) {
            img(g, c.smallSel, x, y);
        }
        button(g, im, x, y, index, key);
        if (!on) {
            img(g, c.cross, x, y);
        }
    }

    // the highlight under the selected item, then the item
    final void item(Graphics g, Image sel, Image im, float x, float y, int index) {
        if (c.menuIndex == index) {
            img(g, sel, x, y);
        }
        // A tap on an item selects it and presses fire, the same as moving to it by keys and
        // pressing fire.
        button(g, im, x, y, index, key(Canvas.FIRE));
    }

    final int key(int gameAction) {
        return c.getKeyCode(gameAction);
    }

    final void coins(Graphics g) {
        img(g, c.coinBar, 0.6f, -0.9f);
        number(g, c.shopPts, 0.65f, -0.9f);
    }

    // the bar with its fill cut to the given share
    final void fill(Graphics g, float share, float x, float y) {
        img(g, c.speedBar, x, y);
        // A share of 0.5 on a 100 px fill shows its left 50 px; the clip is set back to the whole
        // screen afterwards, or later drawing would be cut.
        g.setClip(sx(x) - c.speedFill.getWidth() / 2, 0, (int) (c.speedFill.getWidth() * share), GameState.H);
        img(g, c.speedFill, x, y);
        g.setClip(0, 0, GameState.W, GameState.H);
    }

    // slideSpeed 0 puts a screen in place at once; a larger one eases it in over more frames
    final void slide() {
        // Each frame closes 1/slideSpeed of the gap left: with slideSpeed 4 a slide from 1 towards
        // 0 goes 0.75, 0.5625 and so on, nearing the target with no set end.
        c.menuSlide = slideSpeed < 1 ? slideTarget : c.menuSlide + (slideTarget - c.menuSlide) / slideSpeed;
    }

    final void results(Graphics g, Image a, Image b, Image d) {
        // Items 1 to 3 from left to right, each pressing fire.
        item(g, c.backSel, a, -0.6f, 0.55f, 1);
        item(g, c.backSel, b, 0, 0.55f, 2);
        item(g, c.backSel, d, 0.6f, 0.55f, 3);
    }

    void handleTouch(int phase, int x, int y) {
        // a tap on a message only closes it, as a key does
        if (phase == 0 && messageShown) {
            messageShown = false;
            return;
        }
        // Lifting the finger during a run sends keyReleased with code 0, ending the steering that
        // a tap beside the car started.
        if (phase == 2 && GameState.state == 3) {
            c.keyReleased(0);
        }
        if (phase != 0) {
            return;
        }
        // Searched from the last noted button back, so a button drawn over another gets the tap.
        for (int i = buttonCount - 1; i >= 0; i--) {
            int[] b = buttons[i];
            if (x >= b[0] && x < b[0] + b[2] && y >= b[1] && y < b[1] + b[3]) {
                if (b[4] >= 0) {
                    c.menuIndex = b[4];
                }
                // The main menu's icon actions are handled here because they have no key; any
                // other value is passed on as a key code.
                switch (b[5]) {
                    case SOUND:
                        GameState.sound = !GameState.sound;
                        break;
                    case MUSIC:
                        GameState.music = !GameState.music;
                        break;
                    case MORE_GAMES:
                        c.openUrl("http://store.ovi.com/publisher/Example%20Studio/");
                        break;
                    case FACEBOOK:
                        c.openFacebook();
                        break;
                    default:
                        c.keyPressed(b[5]);
                }
                return;
            }
        }
        // a tap beside the car steers towards it until the finger is lifted
        if (GameState.state == 3) {
            c.keyPressed(key(x < sx(c.player.posX) ? Canvas.LEFT : Canvas.RIGHT));
        }
    }

    void draw(Graphics g) {
        // Buttons are noted again as this frame draws, so the previous frame's boxes are dropped.
        buttonCount = 0;
        switch (GameState.state) {
            case 0:
                // the logo, then the splash, then the main menu
                img(g, ++ticks < 40 ? c.logo : c.splash, 0, 0);
                if (ticks >= 100) {
                    GameState.state = 2;
                    c.menuIndex = 1;
                }
                break;
            case 2:
                // Five items, selected as 1 to 5 from the top, 0.25 apart.
                for (int i = 0; i < 5; i++) {
                    item(g, c.bigSel, c.menuBtns[i], 0, -0.45f + 0.25f * i, i + 1);
                }
                // The icons use index -1, so tapping them leaves the selected item where it is.
                toggle(g, c.soundBtns[0], -0.75f, 0.85f, GameState.sound, -1, SOUND);
                toggle(g, c.soundBtns[1], -0.45f, 0.85f, GameState.music, -1, MUSIC);
                button(g, c.soundBtns[2], 0.45f, 0.85f, -1, MORE_GAMES);
                button(g, c.facebookBtn, 0.75f, 0.85f, -1, FACEBOOK);
                break;
            case 5:
                drawLevels(g);
                break;
            case 7:
                slide();
                img(g, c.levelIm, c.menuSlide, 0);
                img(g, c.levelText, c.menuSlide - 0.2f, 0);
                number(g, c.currentLevel + 1, c.menuSlide + 0.4f, 0);
                // A tap anywhere on the level intro presses fire.
                note(0, 0, GameState.W, GameState.H, -1, key(Canvas.FIRE));
                break;
            case 8:
                drawPowerups(g);
                break;
            case 13:
                img(g, c.help, 0, 0);
                // A tap anywhere on the help screen presses key code -7, the code the back buttons
                // also press.
                note(0, 0, GameState.W, GameState.H, -1, -7);
                break;
            case 3:
                // Only state 3 advances the run; the pause screen, 12, paints the same run without
                // stepping it, so the run stays still behind the pause buttons.
                stepRun();
                paintRun(g);
                break;
            case 12:
                paintRun(g);
                img(g, c.pauseTxt, 0, -0.4f);
                item(g, c.backSel, c.mainMenuBtn, -0.35f, -0.1f, 1);
                item(g, c.backSel, c.retryBtn, 0.35f, -0.1f, 2);
                toggle(g, c.musicBar, -0.45f, 0.2f, GameState.music, 3, key(Canvas.FIRE));
                item(g, c.smallSel, c.facebookBtn, 0, 0.2f, 4);
                toggle(g, c.soundBtns[0], 0.45f, 0.2f, GameState.sound, 5, key(Canvas.FIRE));
                break;
            case 4:
                img(g, c.levelCompletedBox, 0, 0);
                img(g, c.levelFailedText, 0, -0.6f);
                number(g, c.score, 0, -0.2f);
                results(g, c.mainMenuBtn, c.soundBtns[2], c.retryBtn);
                break;
            case 6:
                img(g, c.levelCompletedBox, 0, 0);
                // currentLevel counts from 0, so 29 is the thirtieth and last level of three
                // worlds of ten.
                img(g, c.currentLevel == 29 ? c.congratulationText : c.levelCompletedText, 0, -0.6f);
                // a star for each life left
                for (int i = 0; i < 3; i++) {
                    img(g, c.starBase, -0.3f + 0.3f * i, -0.2f);
                    if (i < c.player.lives) {
                        img(g, c.star, -0.3f + 0.3f * i, -0.2f);
                    }
                }
                results(g, c.soundBtns[2], c.nextLevelBtn, c.facebookBtn);
                break;
            case 9:
                drawShop(g);
                break;
            case 10:
                img(g, c.aboutUsText, 0, -0.1f);
                button(g, c.backBtn, -0.6f, 0.85f, -1, -7);
                break;
        }
        // Drawn last so it lies over every screen: a white box 10 px wider and taller than the
        // text, centred, with the text 5 px below its top.
        if (messageShown) {
            Font f = g.getFont();
            int w = f.stringWidth(message) + 10;
            int h = f.getHeight() + 10;
            g.setColor(0xffffff);
            g.fillRect((GameState.W - w) / 2, (GameState.H - h) / 2, w, h);
            g.setColor(0);
            g.drawString(message, GameState.W / 2, (GameState.H - h) / 2 + 5, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void drawLevels(Graphics g) {
        img(g, c.levelSelectionBg, 0, 0);
        // the map moves by slideStep a frame; two units on, the next world is in place
        if (slideStep != 0) {
            mapX += slideStep;
            if (mapX >= 2 || mapX <= -2) {
                // Sliding right takes mapX to 2 or more and world back by one; -2 or less moves
                // world on by one, since the int cast cuts toward zero. A slideStep of 0.25 gets
                // there in about 8 frames.
                c.world -= (int) (mapX / 2);
                mapX = 0;
                slideStep = 0;
            } else {
                // The world the map moves towards sits two units off: world - 1 on the left when
                // sliding right, world + 1 on the right when sliding left.
                img(g, c.levelMap[c.world + (slideStep > 0 ? -1 : 1)], mapX + (slideStep > 0 ? -2 : 2), -0.1f);
            }
        }
        img(g, c.levelMap[c.world], mapX, -0.1f);
        for (int i = 0; i < 10; i++) {
            // Levels count from 1, ten per world in two rows of five: world 1 with i 7 is level
            // 18, at x = mapX and y = 0.1.
            int level = c.world * 10 + i + 1;
            float x = mapX - 0.6f + 0.3f * (i % 5);
            float y = -0.4f + 0.5f * (i / 5);
            // A level shows as open when its number is at most unlockedLevel.
            item(g, c.smallSel, c.unlockedLevel >= level ? c.mapDot : c.mapDot2, x, y, i + 1);
            number(g, level, x, y + 0.15f);
        }
        // Arrows show only where a neighbouring world exists; worlds run from 0 to 2.
        if (c.world > 0) {
            button(g, c.arrows[1], -0.85f, 0.6f, -1, key(Canvas.LEFT));
        }
        if (c.world < 2) {
            button(g, c.arrows[0], 0.85f, 0.6f, -1, key(Canvas.RIGHT));
        }
        button(g, c.backBtn, -0.6f, 0.85f, -1, -7);
    }

    private void drawPowerups(Graphics g) {
        slide();
        float o = c.menuSlide;
        // Same order as upgrades, so icon i belongs to power-up i.
        Image[] icons = {c.antiRadar, c.goggles, c.magnet};
        img(g, c.powerupsText, o, -0.65f);
        coins(g);
        for (int i = 0; i < 3; i++) {
            float x = o - 0.6f + 0.6f * i;
            // Power-ups are items 3 to 5; under each goes a tick if it is on for this run, the
            // free mark if it is owned, and the price 300 otherwise.
            item(g, c.smallSel, icons[i], x, -0.1f, i + 3);
            if (c.player.upgrades[i]) {
                img(g, c.rightMark, x, -0.1f);
            } else if (c.owned[i]) {
                img(g, c.freeText, x, 0.2f);
            } else {
                number(g, 300, x, 0.2f);
            }
        }
        button(g, c.goBtn, o, 0.7f, -1, -7);
    }

    private void drawShop(Graphics g) {
        int i = c.selIndex;
        img(g, c.carShopTxt, 0, -0.85f);
        coins(g);
        img(g, c.carselect, 0, -0.25f);
        // a newly chosen car slides in from the right while slideSpeed runs down
        slideSpeed = Math.max(0, slideSpeed - 0.01f);
        img(g, c.carsR[i][0], slideSpeed * 10, -0.25f);
        if (!c.unlocked[i]) {
            img(g, c.carLock, slideSpeed * 10, -0.25f);
        }
        img(g, c.carsR[i][1], 0, 0.3f);
        number(g, carPrices[i], 0, 0.45f);
        // Speed is shown as a share of the fastest car's: car 0 fills 6/20, so 0.3 of the bar.
        fill(g, carSpeeds[i] / (float) carSpeeds[4], 0, 0.58f);
        if (i > 0) {
            button(g, c.arrows[1], -0.85f, -0.25f, -1, key(Canvas.LEFT));
        }
        if (i < 4) {
            button(g, c.arrows[0], 0.85f, -0.25f, -1, key(Canvas.RIGHT));
        }
        // Fire buys a locked car, races with the car already chosen, and selects any other; a tap
        // presses fire in each case.
        button(g, !c.unlocked[i] ? c.buyBtn : i == c.carSelection ? c.raceBtn : c.selectBtn, 0.5f, 0.85f, -1,
                key(Canvas.FIRE));
        button(g, c.backBtn, -0.5f, 0.85f, -1, -7);
    }

    private boolean touches(float x, float y) {
        // The player's hit box: less than 0.11 across and 0.14 along the road from the car's
        // centre.
        return Math.abs(x - c.player.posX) < 0.11f && Math.abs(y - c.player.posY) < 0.14f;
    }

    private void endRun(int state, int sound) {
        GameState.state = state;
        c.menuIndex = 1;
        c.stopAllSounds();
        c.playSound(sound);
        save();
    }

    private void crash(float x, float y) {
        // Each crash costs a life and leaves the mark and debris at the given spot; at zero lives
        // the run ends on state 4 with sound 3.
        c.player.lives--;
        c.playSound(8);
        crashX = x;
        crashY = y;
        throwDebris(x, y);
        if (c.player.lives <= 0) {
            endRun(4, 3);
        }
    }

    private void throwDebris(float x, float y) {
        // Reuses up to 8 free pieces, free meaning parked below -50; with fewer free, fewer fly.
        for (int i = 0, n = 0; i < c.debris.length && n < 8; i++) {
            if (c.debris[i].posX < -50) {
                c.debris[i].setPosition(x, y);
                n++;
            }
        }
    }

    // a level's finish line lies further ahead the higher the level
    private float finishDistance() {
        // Level index 2 finishes after 30 + 3 * 2 = 36 units of road.
        return 30 + 3 * c.currentLevel;
    }

    private void scroll(float[] ys, float dy, float tile) {
        for (int i = 0; i < ys.length; i++) {
            ys[i] += dy;
            // a tile gone off the top is laid again below the last one
            if (ys[i] < -1 - tile) {
                // Moved down by the whole stack: with three tiles 0.8 high, one at -1.81 goes to
                // 0.59.
                ys[i] += ys.length * tile;
            }
        }
    }

    private void stepRun() {
        Player2 p = c.player;
        Rocket r = c.rocket;
        Emitter plane = c.plane;
        // resetGame clears counter, so this is a new run
        if (++c.counter == 1) {
            distance = 0;
            crashY = -100;
            police.posY = -100;
            // resetGame leaves cloudC unplaced (lane 100)
            c.cloudC.setPosition(randomLane(), 4);
        }
        if (c.countdown > 0) {
            // The countdown drops and plays a tick once every 25 steps; returning here keeps the
            // road and everything on it still.
            if (c.counter % 25 == 0) {
                c.countdown--;
                c.playSound(1);
            }
            return;
        }
        if (c.speed < p.speed) {
            // Speed builds by a hundredth of the car's full speed each step, so the road gets up
            // to full speed within about 100 steps.
            c.speed += p.speed / 100f;
        }
        // The road's move this step, roadSpeed scaled by how close the car is to full speed;
        // everything that rides on the road adds it.
        float dy = GameState.roadSpeed * c.speed / p.speed;
        // Going forward, dy is below 0, the way scroll wraps tiles off the top, so distance grows
        // and the score is ten points a unit.
        distance -= dy;
        c.score = (int) (distance * 10);
        float tile = scaleHeight(c.bgs[0].getHeight());
        scroll(c.bgYs, dy, tile);
        scroll(c.roadsideYs, dy, tile);

        if (p.moveDir != 0) {
            // held: keep going, but not past the outer lanes
            if (p.posX + p.dx > -0.93f && p.posX + p.dx < 0.76f) {
                p.posX += p.dx;
            }
        } else {
            // With no steer key held, the car eases toward its lane at most 0.025 a step: from 0.3
            // toward lane 9 at 0.24 it goes 0.275, 0.25, then 0.24.
            p.posX += Math.max(-0.025f, Math.min(0.025f, -0.93f + 0.13f * p.lane - p.posX));
        }

        if (r.frame > 0) {
            // flying since setPosition set frame 1; it speeds up and leaves at the bottom
            r.frame++;
            r.speedY += 0.004f;
            r.posX += r.speedX;
            r.posY += r.speedY;
            if (r.posY > 1.2f) {
                // speedY is reset so the next missile starts slow again.
                r.frame = 0;
                r.speedY = 0;
            }
        }
        if (r.state >= 0) {
            // a blast shows each of its 8 frames for 4 steps
            r.posY += dy;
            if (++r.state >= 32) {
                r.state = -1;
            }
        }

        for (int i = 0; i < c.oppCars.length; i++) {
            Marker m = c.oppCars[i];
            m.posY += dy;
            if (r.frame > 0 && Math.abs(m.posX - r.posX) < 0.1f && Math.abs(m.posY - r.posY) < 0.15f) {
                // the missile blows up the first car it meets
                r.frame = 0;
                r.speedY = 0;
                r.state = 0;
                c.blastCount++;
                throwDebris(m.posX, m.posY);
                // -2 lies past -1.2, so the branch below sends the car ahead again in this same
                // step.
                m.posY = -2;
            }
            if (m.posY < -1.2f) {
                // gone off the top: back ahead in a random lane
                m.setPosition(randomLane(), 1.2f + GameState.random.nextInt(2000) / 100f);
                // crashIndex stops one car from costing a life on each step it overlaps the
                // player; it is cleared once that car leaves.
                if (p.crashIndex == i) {
                    p.crashIndex = -1;
                }
            } else if (i != p.crashIndex && touches(m.posX, m.posY)) {
                p.crashIndex = i;
                crash(m.posX, m.posY);
            }
        }
        for (int i = 0; i < c.dots.length; i++) {
            Particle d = c.dots[i];
            // Overtaking cars move by their own speed, not dy, so they come up from behind; after
            // a hit or once past 1.2 they start again at -2.5 in a random lane, keeping speed and
            // type.
            d.posY += d.speed;
            boolean hit = touches(d.posX, d.posY);
            if (hit) {
                crash(d.posX, d.posY);
            }
            if (hit || d.posY > 1.2f) {
                d.reset(randomLane(), -2.5f, d.speed, d.type);
            }
        }

        for (int i = 0; i < c.coins.length; i++) {
            Armor a = c.coins[i];
            a.posY += dy;
            // Within 0.4 both ways, the coin closes a quarter of its gap each step, playing the
            // sound each time: 0.26 across becomes 0.195, 0.146, then 0.110, inside the hit box.
            if (p.upgrades[2] && Math.abs(a.posX - p.posX) < 0.4f && Math.abs(a.posY - p.posY) < 0.4f) {
                a.posX += (p.posX - a.posX) / 4;
                a.posY += (p.posY - a.posY) / 4;
                c.playSound(6);
            }
            if (touches(a.posX, a.posY)) {
                // A diamond pays 25 and a coin 5; a coin that is taken or has passed the top is
                // laid ahead again.
                if (a.diamond) {
                    c.shopPts += 25;
                    c.playSound(2);
                } else {
                    c.shopPts += 5;
                    c.playSoundFallback(0);
                }
                a.reset();
            } else if (a.posY < -1.2f) {
                a.reset();
            }
        }

        // the plane waits while life runs from 4 to 2, then crosses from node 0 to node 1 dropping
        // pickups of its kind; then the next plane, of a new kind, is set up
        plane.life -= 0.01f;
        if (plane.life < 0) {
            // The random kind, 0 to 2, is the power-up this plane's pickups will give.
            plane.setup(0, 4, GameState.random.nextInt(3));
        }
        // While the plane crosses, a pickup drops every 30 steps into the first free slot; life
        // falls from 2 to 0 in 200 steps, so six or seven drops.
        if (plane.life < 2 && c.counter % 30 == 0) {
            for (int i = 0; i < c.pickups.length; i++) {
                if (c.pickups[i].posX < -50) {
                    c.pickups[i].setPosition(planeX(), planeY());
                    break;
                }
            }
        }
        for (int i = 0; i < c.pickups.length; i++) {
            ShortPickup k = c.pickups[i];
            if (k.posX > -50) {
                k.posY -= k.speed;
                if (touches(k.posX, k.posY)) {
                    // The power-up given is the plane's current kind, which is also the icon
                    // paintRun draws on every pickup.
                    p.upgrades[plane.kind] = true;
                    k.setPosition(-100f, 0);
                } else if (++k.age > 60) {
                    k.setPosition(-100f, 0);
                }
            }
        }

        // the police sets off after the car every 600 steps, unless anti-radar hides it
        if (p.upgrades[0]) {
            // Anti-radar parks the police on every step, even one already chasing.
            police.posY = -100;
        } else if (c.counter % 600 == 0) {
            // counter also runs through the countdown, so the first chase starts on step 600
            // counting countdown steps.
            police.setPosition(p.posX, -1.2f);
        }
        if (police.posY > -50) {
            // Each step the police closes a twentieth of the gap across while moving down by
            // POLICE_SPEED.
            police.posX += (p.posX - police.posX) / 20;
            police.posY += POLICE_SPEED;
            if (touches(police.posX, police.posY)) {
                police.posY = -100;
                // The crash is placed at the player's car, and the police is parked again.
                crash(p.posX, p.posY);
            }
        }

        Marker[] clouds = {c.cloudA, c.cloudB, c.cloudC};
        for (int i = 0; i < clouds.length; i++) {
            clouds[i].posY += dy;
            if (clouds[i].posY < -1.5f) {
                clouds[i].setPosition(randomLane(), 1.5f + GameState.random.nextInt(300) / 100f);
            }
        }
        for (int i = 0; i < c.debris.length; i++) {
            Debris d = c.debris[i];
            if (d.posX > -50) {
                d.posX += d.driftX;
                d.posY += d.driftY + dy;
                // A piece drifts for 30 steps, then is parked at -100 to be free again.
                if (++d.age > 30) {
                    d.setPosition(-100f, 0);
                }
            }
        }
        // Keeps the crash mark on the spot of road where it happened.
        crashY += dy;

        if (!c.gameStarted && distance >= finishDistance()) {
            // unlockedLevel counts from 1 and currentLevel from 0, so +2 opens the next level:
            // winning index 2, level 3, opens level 4. The max keeps a replayed level from locking
            // later ones.
            c.unlockedLevel = Math.max(c.unlockedLevel, c.currentLevel + 2);
            endRun(6, 5);
        }
    }

    private float planeX() {
        Marker[] n = c.plane.nodes;
        // Life 2 puts the plane on node 0 and life 0 on node 1, moving in a straight line; life 1
        // is halfway.
        return n[1].posX + (n[0].posX - n[1].posX) * c.plane.life / 2;
    }

    private float planeY() {
        Marker[] n = c.plane.nodes;
        return n[1].posY + (n[0].posY - n[1].posY) * c.plane.life / 2;
    }

    private void paintRun(Graphics g) {
        Player2 p = c.player;
        Rocket r = c.rocket;
        int d = c.direction;
        Image[] icons = {c.antiRadar, c.goggles, c.magnet};
        // Made on the first painted run frame and reused after that.
        if (faintCloud == null) {
            // a quarter of the cloud's alpha
            faintCloud = c.fadeImage(c.cloud, 25);
            planeShadow = c.tintImage(c.planeImg, 0, 0, 0);
        }
        for (int i = 0; i < c.bgYs.length; i++) {
            g.drawImage(c.bgs[d], GameState.W / 2, sy(c.bgYs[i]), Graphics.TOP | Graphics.HCENTER);
        }
        for (int i = 0; i < c.roadsideYs.length; i++) {
            // The two roadside images alternate down the stack and are drawn on both edges of the
            // screen.
            g.drawImage(c.roadsideBgs[d][i % 2], 0, sy(c.roadsideYs[i]), Graphics.TOP | Graphics.LEFT);
            g.drawImage(c.roadsideBgs[d][i % 2], GameState.W, sy(c.roadsideYs[i]), Graphics.TOP | Graphics.RIGHT);
        }
        // a bridge every 12 units of road, its shadow under the cars and the bridge over them
        float bridgeY = 1.5f - distance % 12;
        // bridgeY starts at 1.5, below the screen, at distance 0 and rises one unit per unit
        // driven until distance 12 brings it back to 1.5; the shadow lies 0.15 below.
        img(g, c.bridgeShadows[d], 0, bridgeY + 0.15f);
        if (!c.gameStarted) {
            // Placed finishDistance - distance ahead of the car, so the line reaches the car on
            // the step the run ends.
            img(g, c.finish, 0, p.posY + finishDistance() - distance);
        }
        for (int i = 0; i < c.coins.length; i++) {
            Armor a = c.coins[i];
            // Adding i puts coins next to each other on different animation frames.
            img(g, a.diamond ? c.diamond : c.coinFrames[(c.counter + i) % 10], a.posX, a.posY);
        }
        for (int i = 0; i < c.pickups.length; i++) {
            img(g, icons[c.plane.kind], c.pickups[i].posX, c.pickups[i].posY);
        }
        for (int i = 0; i < c.oppCars.length; i++) {
            Marker m = c.oppCars[i];
            // Cars left of the middle and the others use different image sets, picked by i % 12.
            img(g, (m.posX < 0 ? c.oppCarImgs : c.turnedOppCarImgs)[i % 12], m.posX, m.posY);
        }
        for (int i = 0; i < c.dots.length; i++) {
            img(g, c.oppCarImgs[c.dots[i].type], c.dots[i].posX, c.dots[i].posY);
        }
        // Fed the same step across and down that stepRun gives the police, so its image faces the
        // way it moves.
        img(g, c.policeImgs[heading((p.posX - police.posX) / 20, POLICE_SPEED)], police.posX, police.posY);
        img(g, c.usrCars[c.carSelection], p.posX, p.posY);
        if (p.upgrades[2]) {
            img(g, c.magnet2, p.posX, p.posY);
        }
        img(g, c.crashMark, crashX, crashY);
        if (r.frame > 0) {
            img(g, c.rocketImgs[heading(r.speedX, r.speedY)], r.posX, r.posY);
            img(g, c.rocketTex[r.frame % 2], r.posX, r.posY - 0.08f);
        }
        if (r.state >= 0) {
            img(g, c.blasts[r.state / 4], r.posX, r.posY);
        }
        g.setColor(0x808080);
        for (int i = 0; i < c.debris.length; i++) {
            g.fillRect(sx(c.debris[i].posX), sy(c.debris[i].posY), 3, 3);
        }
        // The bridge goes after all cars so it is drawn over them.
        img(g, c.bridges[d], 0, bridgeY);
        if (c.plane.life < 2) {
            // The shadow is the plane's image tinted black, offset by c.shadow.
            img(g, planeShadow, planeX() + c.shadow.posX, planeY() + c.shadow.posY);
            img(g, c.planeImg, planeX(), planeY());
        }
        // clouds hide the road; through goggles they are faint
        Marker[] clouds = {c.cloudA, c.cloudB, c.cloudC};
        for (int i = 0; i < clouds.length; i++) {
            img(g, p.upgrades[1] ? faintCloud : c.cloud, clouds[i].posX, clouds[i].posY);
        }

        g.drawImage(c.bar, GameState.W / 2, 0, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < p.lives; i++) {
            img(g, c.life, -0.9f + 0.12f * i, -0.92f);
        }
        number(g, c.score, 0, -0.92f);
        coins(g);
        // These buttons are noted before a tap is handled, and handleTouch checks buttons first,
        // so a tap on them does not steer.
        button(g, c.pauseBtn, 0.85f, -0.72f, -1, -7);
        button(g, c.missileBtn, 0.75f, 0.8f, -1, -6);
        // The bar shows current speed against the fastest car's, 20.
        fill(g, c.speed / carSpeeds[4], -0.5f, 0.9f);
        // A countdown above 1 shows one less, so 3 shows 2; 1 shows the go image and 0 shows
        // nothing.
        if (c.countdown > 1) {
            number(g, c.countdown - 1, 0, 0);
        } else if (c.countdown == 1) {
            img(g, c.goBtn, 0, 0);
        }
    }
}
