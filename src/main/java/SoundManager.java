/*
 * Keeps one MIDI player per track slot, each built from a fixed resource path, and plays at most
 * one track at a time. loadPlayers must run before playTrack, and releasePlayers closes the
 * players and drops the array. Errors are swallowed, including those from empty slots.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager {

    /**
     * Slots with a null path get no player, so playing them does nothing.
     */
    private static final String[] trackPaths = {
		"/tap.mid",
        null,
        null,
        null,
    	"/intro.mid",
    };

    private static Player[] players;

    public static boolean soundEnabled;
    public static boolean vibrationEnabled;

    public static int abs(int i) {
        if(i >= 0) return i;

        return -i;
    }

    public static void releasePlayers() {
        for(int i = 0; i < 5; i++) {
            try {
                players[i].close();
            } catch(Exception e) {

            }
        }
        players = null;

        System.gc();
    }

    public static void stopAll() {
        for(int i = 0; i < 5; i++) {
            try {
            	players[i].stop();
            } catch(Exception e) {
            
            }
        }
    }

    /**
     * Stops every player first and then plays the chosen track once; a call made before
     * loadPlayers or after releasePlayers ends in a caught exception.
     */
    public static void playTrack(int track) {
        if(!soundEnabled) return;

        stopAll();

        try {
            if(players[track] != null) {
                players[track].setLoopCount(1);
                players[track].prefetch();
                players[track].start();
            }
        } catch(Exception e) {

        }
    }

    public static void loadPlayers() {
        Player player;

        players = new Player[5];


        for(int i = 0; i < 5; i++) {
            try {
                if(trackPaths[i] != null) {
                    InputStream sound = players.getClass().getResourceAsStream(trackPaths[i]);

                    player = Manager.createPlayer(sound, "audio/midi");
                    players[i] = player;
                    // Realizing at load time leaves only prefetch and start for playTrack.
                    player.realize();
                }
            } catch(Exception e) {
                
            }

        }

        System.gc();
    }
}
