import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class RecordsTest extends GameDriver {

    @Test
    public void aCarBoughtInTheShopIsStillOwnedByTheNextCanvas() {
        ui(() -> game.shopPts = 700);
        show(9, 1);
        ui(() -> game.selIndex = 1);
        press(Canvas.FIRE);
        assertEquals(200, game.shopPts);

        GameCanvas[] next = new GameCanvas[1];
        ui(() -> next[0] = new GameCanvas(midlet));
        assertEquals(200, next[0].shopPts);
        assertTrue(next[0].unlocked[1]);
        assertFalse(next[0].unlocked[2]);
        assertEquals("no level won yet", 1, next[0].unlockedLevel);
    }
}
