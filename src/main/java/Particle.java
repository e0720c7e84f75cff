/**
 * A car that starts behind the player and overtakes it at its own speed; type picks its image.
 */
public class Particle {

    float posX;
    float posY;
    float speed;
    int type;

    /**
     * Speed and type come back unchanged on each reset, so a car keeps its pace and look.
     */
    final void reset(float x, float y, float speed, int type) {
        posX = x;
        posY = y;
        this.speed = speed;
        this.type = type;
    }
}
