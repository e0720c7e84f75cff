/**
 * Owns two Markers built in the constructor, which setup relies on; setup stores kind, sets life
 * to 4.0 and places the markers at x = 1 and x = -1.
 */
public class Emitter {
    Marker[] nodes = new Marker[2];

    int kind;
    float life;
    
    final void setup(float x, float y, int kind) {
        life = 4.0f;
        this.kind = kind;
        nodes[0].setPosition(1.0f, 0.0f);
        nodes[1].setPosition(-1.0f, 0.0f);
    }

    public Emitter() {
        nodes[0] = new Marker();
        nodes[1] = new Marker();
    }
}
