import java.util.Random;

/**
 * Game-wide values shared by every class: the screen size, the current screen (state), the sound
 * and music switches, one random source, and how far the road moves each frame.
 */
public class GameState {

    static int W;
    static int H;
    static int w;
    static int h;
    static int state;
    // both on at start; the main menu and the pause screen toggle them
    static boolean sound = true;
    static boolean music = true;
    static Random random = new Random();
    /**
     * stepRun scales this by c.speed / p.speed. Things leave off the top and distance must grow,
     * so it is negative while driving.
     */
    static float roadSpeed;

    /**
     * Draws from the shared random, like every other roll in the game.
     */
    static boolean coinFlip() {
        return random.nextInt(2) == 0;
    }
}
