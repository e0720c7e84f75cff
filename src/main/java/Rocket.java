/**
 * Places a rocket, resetting scale to 1, alpha to 0.5 and frame to 1; state and speeds are left
 * unchanged.
 */
public class Rocket {

    int state;
    int frame;

    float posX;
    float posY;
    float scale;
    float speedX;
    float speedY;
    float alpha;

    final void setPosition(float x, float y) {
        posX = x;
        posY = y;
        scale = 1.0f;
        alpha = 0.5f;
        frame = 1;
    }
}
