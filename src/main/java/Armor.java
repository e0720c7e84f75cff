/**
 * A coin on the road; one in ten is a diamond, worth more.
 */
public class Armor {

    float posX;
    float posY;
    boolean diamond;

    // lays the coin in a random lane, up to six units ahead of the car
    final void reset() {
        // Lanes 0 to 13 give x from -0.93 to 0.76, the range the player steers in.
        posX = -0.93f + 0.13f * GameState.random.nextInt(14);
        posY = 1.2f + GameState.random.nextInt(600) / 100f;
        diamond = GameState.random.nextInt(10) == 0;
    }
}
