/*
 * Plays whole runs through GameDriver's frames, keys and taps and checks what they leave on the
 * canvas, the sound players and the saved records. newRun puts each test on the fastest car, past
 * its countdown, with traffic, overtaking cars and coins out of reach and the plane held back.
 * Each test then places only the objects it checks next to the car. All tests share one canvas and
 * one record store, so values such as shopPts are set in each test before being asserted.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import org.junit.Test;

public class RunTest extends GameDriver {

    // a run of the fastest car past its countdown and up to speed, with traffic and coins far ahead
    // and the plane kept waiting
    static void newRun(boolean endless) {
        ui(() -> {
            game.gameStarted = endless;
            game.carSelection = 4;
            game.resetGame();
            for (Marker m : game.oppCars) {
                m.posY = 60;
            }
            for (Particle d : game.dots) {
                d.posY = -60;
            }
            for (Armor a : game.coins) {
                a.posY = 60;
            }
            // At 0.01 a step, life 100 stays above 2 for about 9800 steps, longer than any test
            // here, so no pickups drop.
            game.plane.life = 100;
            GameState.state = 3;
        });
        frames(200);
        // The countdown drops every 25 steps, eight times in 200 frames, so it must start at 8 or
        // less for this to hold.
        assertEquals(0, game.countdown);
    }

    static int framesUntilTheRunEnds(int most) {
        int n = 0;
        while (GameState.state == 3 && n < most) {
            frames(1);
            n++;
        }
        return n;
    }

    @Test
    public void aLevelRunEndsAtItsFinishAndUnlocksTheNextLevelButAnEndlessRunGoesOn() {
        ui(() -> {
            game.currentLevel = 2;
            game.unlockedLevel = 3;
            game.shopPts = 40;
        });
        newRun(false);
        // Level index 2 ends after 30 + 3 * 2 = 36 units; 2000 frames is only a cap.
        framesUntilTheRunEnds(2000);
        assertEquals(6, GameState.state);
        assertEquals(4, game.unlockedLevel);
        // endRun(6, 5) played sound 5.
        assertEquals(Player.STARTED, game.mplayers[5].getState());
        // Record index 1 holds unlockedLevel and index 0 the coins, still 40 because no coin could
        // be reached.
        assertEquals("the level won is saved", 4, new SaveStore().getValue(1));
        assertEquals(40, new SaveStore().getValue(0));

        newRun(true);
        // Reaching the cap of 600 frames means the run was still on state 3.
        assertEquals("past the level's finish", 600, framesUntilTheRunEnds(600));
    }

    @Test
    public void crashesCostLivesAndTheLastOneEndsTheRun() {
        newRun(false);
        ui(() -> {
            game.shopPts = 77;
            // The car ahead rides the road up into ours; the overtaking car starts 0.1 behind,
            // inside the 0.14 hit box, so it hits on the first step.
            game.oppCars[0].setPosition(game.player.posX, game.player.posY + 0.4f);
            game.dots[0].reset(game.player.posX, game.player.posY - 0.1f, 0.02f, 0);
        });
        frames(20);
        assertEquals("a car ahead and a car overtaking", 1, game.player.lives);
        assertEquals(3, GameState.state);
        ui(() -> game.oppCars[1].setPosition(game.player.posX, game.player.posY + 0.4f));
        // The third crash ends the run.
        framesUntilTheRunEnds(20);
        assertEquals(4, GameState.state);
        assertEquals(Player.STARTED, game.mplayers[3].getState());
        assertEquals("the coins are saved", 77, new SaveStore().getValue(0));
    }

    @Test
    public void coinsAndDiamondsPayAndTheMagnetDrawsNearbyCoinsIn() {
        newRun(true);
        ui(() -> {
            game.shopPts = 0;
            // The coin and diamond in the car's lane are reached within 20 frames, paying 5 + 25 =
            // 30; coin 2 sits 0.26 across, outside the 0.11 hit box.
            game.coins[0].posX = game.coins[1].posX = game.player.posX;
            game.coins[0].posY = game.player.posY + 0.2f;
            game.coins[1].posY = game.player.posY + 0.5f;
            game.coins[0].diamond = false;
            game.coins[1].diamond = true;
            game.coins[2].posX = game.player.posX + 0.26f;
            game.coins[2].posY = game.player.posY + 0.3f;
            game.coins[2].diamond = false;
        });
        frames(20);
        assertEquals("a coin, a diamond, and a coin two lanes away missed", 30, game.shopPts);
        ui(() -> {
            game.player.upgrades[2] = true;
            // Collected coins are laid ahead again at random, so they are moved away; with the
            // magnet on, coin 2 lies within 0.4, is pulled in and pays 5 more.
            game.coins[0].posY = game.coins[1].posY = 60;
            game.coins[2].posX = game.player.posX + 0.26f;
            game.coins[2].posY = game.player.posY + 0.3f;
            game.coins[2].diamond = false;
        });
        frames(20);
        assertEquals(35, game.shopPts);
    }

    @Test
    public void carsSteerByKeysAndTapsSettlingOnALaneAndFiringLeavesTheLane() {
        newRun(true);
        ui(() -> game.keyPressed(game.getKeyCode(Canvas.RIGHT)));
        frames(6);
        ui(() -> game.keyReleased(game.getKeyCode(Canvas.RIGHT)));
        frames(20);
        // Lane 9 is at -0.93 + 0.13 * 9 = 0.24.
        assertEquals(9, game.player.lane);
        assertEquals(-0.93f + 0.13f * 9, game.player.posX, 0.0001f);
        // -6 is the code the missile button presses.
        key(-6);
        frames(5);
        assertEquals("the missile key is no steer key", 9, game.player.lane);
        // x 10 of 240 px is about -0.92 in game space, left of the car; no button is there, so the
        // press steers left until the release.
        ui(() -> game.pointerPressed(10, 160));
        frames(6);
        ui(() -> game.pointerReleased(10, 160));
        assertTrue("a touch left of the car steers left", game.player.lane < 9);
    }

    @Test
    public void theMissileBlowsUpTheFirstCarItMeets() {
        newRun(true);
        ui(() -> game.oppCars[0].setPosition(game.player.posX, game.player.posY + 0.8f));
        // 0.75, 0.8 is where paintRun places the missile button; tap draws a frame first so the
        // button is noted.
        tap(0.75f, 0.8f);
        frames(20);
        assertEquals(1, game.blastCount);
        assertEquals("the car never reached ours", 3, game.player.lives);
    }

    @Test
    public void aPickupFromThePlaneSwitchesItsPowerUpOn() {
        newRun(true);
        ui(() -> {
            // A pickup gives the plane's current kind, here 1, the goggles, and no other power-up.
            game.plane.kind = 1;
            game.pickups[0].setPosition(game.player.posX, game.player.posY + 0.1f);
        });
        frames(5);
        assertTrue(game.player.upgrades[1]);
        assertFalse(game.player.upgrades[0]);
    }

    @Test
    public void thePoliceCatchesTheCarUnlessAntiRadarHidesIt() {
        newRun(true);
        ui(() -> {
            // Ten steps later counter reaches 600 and the police would set off; anti-radar keeps
            // it parked, and without it the chase costs one life within 200 frames.
            game.counter = 590;
            game.player.upgrades[0] = true;
        });
        frames(200);
        assertEquals(3, game.player.lives);
        ui(() -> {
            game.counter = 590;
            game.player.upgrades[0] = false;
        });
        frames(200);
        assertEquals(2, game.player.lives);
    }
}
