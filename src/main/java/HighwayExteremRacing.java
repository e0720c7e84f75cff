/*
 * Boots the game: the first startApp builds a GameCanvas, shows it and runs it on a new thread;
 * pauseApp pauses a running game and stops its sounds.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class HighwayExteremRacing extends MIDlet {
    public boolean started;
    private GameCanvas view;

    public void startApp() {
        try {
            // startApp is called again on resume, so this flag keeps it to one canvas and one
            // thread.
            if (!started) {
                view = new GameCanvas(this);
                Display.getDisplay(this).setCurrent(view);

                Thread thread = new Thread(view);
                thread.start();
                started = true;
            }
        } catch (Exception e) {
        }
    }

    protected void pauseApp() {
        try {
            // move a running game (phase 3) into its paused phase (12)
            if (GameState.state == 3) {
                GameState.state = 12;
                view.stopAllSounds();
            }
        } catch (Exception e) {
        }
    }

    protected void destroyApp(boolean unconditional) {

    }
}
