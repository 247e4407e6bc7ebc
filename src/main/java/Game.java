/*
 * Keeps a white square that the arrow keys move across a black screen. update reads the key slots,
 * handles quitting, pausing and firing, then moves the square and keeps it inside the screen.
 * render fills the screen and draws the square. initGame centres the square and starts track 4,
 * and cleanup releases the sound players.
 */
import javax.microedition.lcdui.Graphics;

public class Game extends GameScreen {
    private static final int MARKER_SIZE = 8;
    private static final int MARKER_STEP = 3;

    private int markerX;
    private int markerY;

    public boolean initGame() {
        // Centres the square: on a 176-wide screen, x is (176 - 8) / 2 = 84.
        markerX = (screenWidth - MARKER_SIZE) / 2;
        markerY = (screenHeight - MARKER_SIZE) / 2;

        SoundManager.loadPlayers();
        SoundManager.playTrack(4);
        return true;
    }

    public void cleanup() {
        SoundManager.releasePlayers();
    }

    public boolean update(long dt, byte[] keyStates) {
        // Slots: 1 up, 2 down, 3 left, 4 right, 5 fire, 6 left soft key, 7 right soft key.
        if(keyStates[7] == 3) {
            // Returning true makes the game quit, as the right soft key test shows.
            return true;
        }

        if(keyStates[6] == 3) {
            togglePause();
        }

        // Pause is toggled before this return, so the left soft key can also unpause.
        if(paused) {
            return false;
        }

        if(keyStates[5] == 3) {
            SoundManager.playTrack(0);
            vibrate();
        }

        // Bit 0 is set while a key is down: 3 just pressed, 1 held.
        markerX += MARKER_STEP * ((keyStates[4] & 1) - (keyStates[3] & 1));
        // A held key moves 3 pixels each update, and opposite keys held together cancel.
        markerY += MARKER_STEP * ((keyStates[2] & 1) - (keyStates[1] & 1));
        // Clamps to 0..screenWidth - 8, so the whole square stays on screen: at 176 wide, x stays
        // within 0..168.
        markerX = Math.max(0, Math.min(screenWidth - MARKER_SIZE, markerX));
        markerY = Math.max(0, Math.min(screenHeight - MARKER_SIZE, markerY));

        return false;
    }

    public void render(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(255, 255, 255);
        g.fillRect(markerX, markerY, MARKER_SIZE, MARKER_SIZE);
    }
}
