/*
 * On the first startApp, turns sound and vibration on, shows a new Game and starts it. A later
 * startApp only resumes that game. destroyApp releases its sound players.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class pmgaMain extends MIDlet {
    // Sine of one whole turn in 256 steps, with 1.0 = 1 << 15.
    public static final int[] sineTable = new int[256];

    private Game game;

    public void startApp() {
        if(game != null) {
            game.resumeGame();
            return;
        }

        SoundManager.soundEnabled = true;
        SoundManager.vibrationEnabled = true;

        game = new Game();
        Display.getDisplay(this).setCurrent(game);
        game.start(this);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        game.cleanup();
    }

    static {
        for(int i = 0; i < 256; i++) {
            // Index 64 is a quarter turn, giving 32768, and 192 gives -32768.
            sineTable[i] = (int) (Math.sin(i * Math.PI / 128) * (1 << 15));
        }
    }
}
