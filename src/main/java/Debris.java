/**
 * Holds one debris particle; setPosition places it, resets scale and age, and gives each axis a
 * random sign and a drift between 0.0100 and 0.0299 (0.0001 × 100..299).
 */
public class Debris {

    float posX;
    float posY;
    float driftX;
    float driftY;
    float scale;
    int age;

    final void setPosition(float x, float y) {
        posX = x;
        posY = y;
        driftX = (GameState.coinFlip() ? 0.0001f : -0.0001f)
                * (100 + GameState.random.nextInt(200));
        driftY = (GameState.coinFlip() ? 0.0001f : -0.0001f)
                * (100 + GameState.random.nextInt(200));
        scale = 1.0f;
        age = 0;
    }
}
