/**
 * setPosition picks a speed of 0.03 or 0.04, since nextInt(2) gives 0 or 1, and starts y one speed
 * step lower.
 */
public class ShortPickup {

    float posX;
    float posY;
    float scale;
    float speed;
    int age;

    final void setPosition(float x, float y) {
        posX = x;
        posY = y;
        scale = 1.0f;
        age = 0;
        speed = 0.01f * (3 + GameState.random.nextInt(2));
        posY -= speed;
    }
}
