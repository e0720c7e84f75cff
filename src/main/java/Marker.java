/**
 * Holds a point and a lane; setPosition resets the lane to 0, while setPositionAndLane sets it
 * directly.
 */
public class Marker {

    float posX;
    float posY;
    int lane;

    final void setPosition(float x, float y) {
        posX = x;
        posY = y;
        lane = 0;
    }

    final void setPositionAndLane(float x, float y, int lane) {
        posX = x;
        posY = y;
        this.lane = lane;
    }

}
