/*
 * Walks the game's screens with GameDriver's taps, key presses and frame steps, then checks
 * GameState flags and game fields after each input: main menu, level selection, power-ups, car
 * shop, pause and result screens. Each test first sets game fields inside ui(...) and opens a
 * screen with show. Order matters within a test, because each input starts from the screen the
 * previous input left.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class ScreensTest extends GameDriver {

    @Test
    public void mainMenuTapsDoWhatItsKeysDoAndToggleSoundAndMusic() {
        show(2, 1);
        tap(0, 0.05f);
        assertEquals("the third item is the car shop", 9, GameState.state);
        tap(-0.5f, 0.85f);
        assertEquals("back", 2, GameState.state);
        // The first tap turns sound off and the second turns music off; tapping the sound spot
        // again below brings sound back, so these spots toggle rather than only clear.
        tap(-0.75f, 0.85f);
        tap(-0.45f, 0.85f);
        assertFalse(GameState.sound);
        assertFalse(GameState.music);
        tap(-0.75f, 0.85f);
        assertTrue(GameState.sound);
        tap(0, 0.3f);
        assertEquals("about", 10, GameState.state);
        // Key code -7 leaves the about screen (state 10) for the main menu.
        key(-7);
        assertEquals(2, GameState.state);
    }

    @Test
    public void levelSelectionRefusesLockedLevelsAndSlidesBetweenWorlds() {
        // With unlockedLevel at 1, only the first level can be entered; moving down to the second
        // and pressing FIRE leaves level selection unchanged.
        ui(() -> game.unlockedLevel = 1);
        show(2, 1);
        press(Canvas.FIRE);
        assertEquals(5, GameState.state);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertEquals("level 2 is locked", 5, GameState.state);
        press(Canvas.RIGHT);
        // Twelve frames let the slide to the next world finish before game.world is read.
        frames(12);
        assertEquals(1, game.world);
        press(Canvas.LEFT);
        frames(12);
        assertEquals(0, game.world);
        tap(-0.6f, -0.4f);
        assertEquals("level 1 is open", 7, GameState.state);
        // Levels are counted from zero, so level 1 is currentLevel 0.
        assertEquals(0, game.currentLevel);
    }

    @Test
    public void powerUpsCostCoinsUnlessFreeAndGoLeadsThroughHelpOnTheFirstLevel() {
        ui(() -> {
            game.currentLevel = 0;
            game.carSelection = 0;
        });
        show(7, 1);
        tap(0.9f, 0.9f);
        assertEquals("a tap anywhere leaves the intro", 8, GameState.state);
        ui(() -> {
            // 299 coins is one short of the power-up's price; with 300 below, buying it leaves 300
            // - 300 = 0. owned[2] makes the magnet free, so tapping it adds it without coins.
            game.shopPts = 299;
            game.owned[0] = false;
            game.owned[2] = true;
        });
        press(Canvas.FIRE);
        assertTrue(frameShowsMessage());
        assertFalse(game.player.upgrades[0]);
        tap(0.9f, 0.9f);
        assertFalse("a tap only closes the message", frameShowsMessage());
        assertEquals(8, GameState.state);
        ui(() -> game.shopPts = 300);
        press(Canvas.FIRE);
        assertTrue(game.player.upgrades[0]);
        assertEquals(0, game.shopPts);
        tap(0.6f, -0.1f);
        assertTrue("the free magnet", game.player.upgrades[2]);
        tap(0, 0.7f);
        assertEquals("help comes first on level 1", 13, GameState.state);
        // Any tap leaves help for state 3.
        tap(0, 0);
        assertEquals(3, GameState.state);
    }

    @Test
    public void carShopRefusesWithoutCoinsThenSelectsAndRaces() {
        ui(() -> {
            game.shopPts = 100;
            game.selIndex = 0;
            game.carSelection = 0;
        });
        show(9, 1);
        // The tap on the right moves the selection from car 0 to car 1, which 100 coins cannot
        // buy.
        tap(0.85f, -0.25f);
        assertEquals(1, game.selIndex);
        press(Canvas.FIRE);
        assertTrue(frameShowsMessage());
        assertFalse(game.unlocked[1]);
        press(Canvas.FIRE);
        assertFalse("a key only closes the message", frameShowsMessage());
        ui(() -> game.unlocked[1] = true);
        // The first tap on this button selects the car; the same tap on the already selected car
        // starts the race.
        tap(0.5f, 0.85f);
        assertEquals(1, game.carSelection);
        tap(0.5f, 0.85f);
        assertEquals("race goes to level selection", 5, GameState.state);
    }

    @Test
    public void pauseTogglesMusicAndSoundResumesRestartsAndQuits() {
        ui(() -> {
            // Clearing gameStarted before resetGame prepares a fresh level for state 3.
            game.gameStarted = false;
            game.resetGame();
        });
        show(3, 1);
        // Key code -7 opens the pause screen (state 12); two RIGHT presses reach the music toggle.
        key(-7);
        assertEquals(12, GameState.state);
        press(Canvas.RIGHT);
        press(Canvas.RIGHT);
        press(Canvas.FIRE);
        assertFalse(GameState.music);
        tap(0.45f, 0.2f);
        assertFalse(GameState.sound);
        tap(0.85f, -0.72f);
        assertEquals("the pause button resumes", 3, GameState.state);
        ui(() -> {
            GameState.music = true;
            GameState.sound = true;
        });
        key(-7);
        tap(0.35f, -0.1f);
        assertEquals("a level restarts at its intro", 7, GameState.state);
        show(12, 1);
        press(Canvas.FIRE);
        assertEquals(2, GameState.state);
    }

    @Test
    public void resultScreensRetryGoOnOrReturnToTheMenu() {
        ui(() -> game.gameStarted = true);
        show(4, 1);
        // From the starting button, LEFT wraps round to index 3.
        press(Canvas.LEFT);
        assertEquals("the three buttons wrap", 3, game.menuIndex);
        press(Canvas.FIRE);
        assertEquals("an endless run retries from the power-ups", 8, GameState.state);
        show(4, 1);
        tap(-0.6f, 0.55f);
        assertEquals(2, GameState.state);

        ui(() -> game.currentLevel = 3);
        show(6, 2);
        press(Canvas.FIRE);
        assertEquals(7, GameState.state);
        // Going on from currentLevel 3 opens the intro of level index 4.
        assertEquals(4, game.currentLevel);
        // Index 29 is the thirtieth level, so going on returns to the main menu.
        ui(() -> game.currentLevel = 29);
        show(6, 1);
        tap(0, 0.55f);
        assertEquals("no level after the thirtieth", 2, GameState.state);
    }

    // the message is a white box across the middle of the screen
    static boolean frameShowsMessage() {
        frames(1);
        int[] row = new int[240];
        // Reads one 240-pixel row at y = 160 from the last drawn frame.
        ui(() -> shot.getRGB(row, 0, 240, 0, 160, 240, 1));
        int white = 0;
        for (int px : row) {
            // Masking with 0xffffff drops the alpha byte, so a pixel counts as white whatever its
            // alpha.
            white += (px & 0xffffff) == 0xffffff ? 1 : 0;
        }
        // More than 40 white pixels in the row counts as the message box.
        return white > 40;
    }
}
