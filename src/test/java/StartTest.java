/*
 * Checks what launch leaves behind: the game has settled on the main menu, and every Image,
 * Image[] and Image[][] field of GameCanvas, down to each element, is loaded, as is every sound
 * player. Main-menu keys must wrap, and the Exit entry must end the MIDlet.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class StartTest extends GameDriver {

    @Test
    public void startsWithEveryImageAndSoundThenMenuKeysAndExit() throws Exception {
        assertEquals("logo and splash lead to the main menu by themselves", 2, GameState.state);
        for (Field f : GameCanvas.class.getDeclaredFields()) {
            f.setAccessible(true);
            Object v = f.get(game);
            if (f.getType() == Image.class || f.getType() == Image[].class || f.getType() == Image[][].class) {
                assertNotNull(f.getName(), v);
                // A lone Image gives an empty outer loop. The inner loop wraps a non-array
                // element, so one pair of loops covers both one- and two-dimensional arrays.
                for (Object im : v instanceof Object[] ? (Object[]) v : new Object[0]) {
                    for (Object leaf : im instanceof Object[] ? (Object[]) im : new Object[] {im}) {
                        assertNotNull(f.getName(), leaf);
                    }
                }
            }
        }
        for (int i = 0; i < game.mplayers.length; i++) {
            assertNotNull("sound " + i, game.mplayers[i]);
        }

        press(Canvas.DOWN);
        press(Canvas.DOWN);
        assertEquals(3, game.menuIndex);
        press(Canvas.UP);
        press(Canvas.UP);
        press(Canvas.UP);
        // Two DOWN presses from the start reach 3, so three UP presses go 3, 2, 1, then wrap to 5.
        assertEquals("the menu wraps", 5, game.menuIndex);
        press(Canvas.FIRE);
        assertNull("Exit ends the MIDlet", org.microemu.MIDletBridge.getMIDletContext(midlet));
    }
}
