import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class RecordsTest extends GameDriver {

    @Test
    public void aCarBoughtWithTheLastCoinsIsStillOwnedByTheNextCanvas() {
        // 500 coins buy car 1 exactly and leave none.
        ui(() -> game.shopPts = 500);
        show(9, 1);
        ui(() -> game.selIndex = 1);
        press(Canvas.FIRE);
        assertEquals(0, game.shopPts);

        GameCanvas[] next = new GameCanvas[1];
        // with no coins the next canvas sets up the records again, which must keep the car
        ui(() -> next[0] = new GameCanvas(midlet));
        assertEquals(0, next[0].shopPts);
        assertTrue(next[0].unlocked[1]);
        assertFalse(next[0].unlocked[2]);
        // unlockedLevel 1 means only the first level is open.
        assertEquals("no level won yet", 1, next[0].unlockedLevel);
    }
}
