/**
 * The player's car. lane is where it settles once no steer key is held; upgrades holds the three
 * power-ups (anti-radar, goggles, magnet) for the current run.
 */
public class Player2 {

    float posX;
    float posY;
    float dx;
    int moveDir;
    int lane;
    /**
     * The opponent car last hit, or -1 for none, so that one car cannot crash the player twice in
     * a row.
     */
    int crashIndex;
    int speed;
    int lives;
    boolean[] upgrades = new boolean[3];
}
