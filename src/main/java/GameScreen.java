/*
 * Runs a fixed-rate game loop on its own thread for a full-screen canvas, and leaves game setup,
 * per-frame logic, drawing and cleanup to subclasses. start calls initGame and then launches the
 * thread. On each pass the thread advances the shared animation slots, calls update with the
 * key-state array, ages the key states, renders and flushes, aiming at about 30 ms per frame. When
 * update returns true, quit runs. Key callbacks and the loop share keyStates under the object's
 * monitor. Static helpers cover clipped sprite drawing, 20-bit fixed-point arithmetic, table sine
 * and cosine, random numbers, and loading streams and images either directly or from a packed
 * archive.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public abstract class GameScreen extends GameCanvas implements Runnable {
    public static MIDlet midlet;
    public Thread thread = null;
    public boolean stopped = true;
    public boolean paused = false;
    public int screenWidth;
    public int screenHeight;
    public int clipHeight;

    public static String[] labels = new String[]{
        null, null, null, null,
        null, null,
    };
    
    public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static Random random = new Random();
    
    private byte[] keyStates;
    private static short[][] animStates;
    /**
     * Fixed-point values keep 20 fraction bits, so ONE is 1 << 20 = 1048576 and HALF is (5 << 20)
     * / 10 = 524288.
     */
    public static final int ONE = toFixed(1);
    public static final int HALF = fixedFraction(0, 5, 10);
    
    /**
     * Byte length of the entry whose header openPackedEntry read last; on a match it holds the
     * size of the entry just found.
     */
    private static int entrySize = 0;

    /**
     * A negative random int is folded to its positive counterpart before the remainder is taken,
     * so the result runs from 0 to bound - 1; for example r = -7 with bound 5 gives 7 % 5 = 2.
     */
    public static int randomBelow(int bound) {
        int r = random.nextInt();
        if(r >= 0) {
            return r % bound;
        }
        return -r % bound;
    }

    /**
     * The result runs from min up to max - 1, for example 3 to 7 for randomRange(3, 8).
     */
    public static int randomRange(int min, int max) {
        return randomBelow(max - min) + min;
    }

    public abstract boolean initGame();

    public abstract void cleanup();

    public abstract boolean update(long dt, byte[] keyStates);

    public abstract void render(Graphics g);

    public GameScreen() {
        // Passing false keeps the keyPressed and keyReleased callbacks coming, and the key-state
        // tracking below depends on them.
        super(false);
        // Nine key slots: 1 to 5 take the directions and fire, and 6 and 7 take two raw key codes.
        keyStates = new byte[9];
        setFullScreenMode(true);
    }

    public final boolean start(MIDlet midlet) {
        GameScreen.midlet = midlet;
        
        screenWidth = getWidth();
        screenHeight = clipHeight = getHeight();

        // Every key slot is cleared so that no press from an earlier session carries into the new
        // game.
        for(int i = 0; i < keyStates.length; i++) {
            keyStates[i] = 0;
        }

        // If initGame fails, no thread is started and the caller gets false.
        if(!initGame()) {
            return false;
        }

        thread = new Thread(this);
        thread.start();
        stopped = false;

        return true;
    }

    /**
     * Called at the end of run once update returns true; it runs the subclass cleanup and then
     * asks the MIDlet to be destroyed.
     */
    public final void quit() {
        cleanup();

        thread = null;
        stopped = true;

        midlet.notifyDestroyed();
    }

    public final void togglePause() {
        paused = !paused;
    }

    public final void resumeGame() {
        paused = false;
    }

    /**
     * Sets the paused flag when the canvas is hidden; only resumeGame or togglePause clear it.
     */
    public final void hideNotify() {
        paused = true;
    }

    public final void sizeChanged(int width, int height) {
        screenWidth = getWidth();
        screenHeight = clipHeight = getHeight();
    }

    private void renderFrame(Graphics g) {
        render(g);

        // render may have narrowed the clip, so the clip is reset to the full clipHeight before
        // the band from screenHeight to clipHeight, plus two extra rows, is filled black.
        if(clipHeight > screenHeight) {
            g.setClip(0, 0, screenWidth, clipHeight);
            g.setColor(0, 0, 0);
            g.fillRect(0, screenHeight, screenWidth, clipHeight - screenHeight + 2);
        }
    }

    public final void run() {
        long t = System.currentTimeMillis();
        while(true) {
            long timeNow = System.currentTimeMillis();
            long delta = timeNow - t;
            t = timeNow;

            // Key handlers wait on this monitor, so no key changes between update and the aging.
            synchronized(this) {
                // While stopped is true the game step is skipped, but keys still age and the frame
                // is still drawn.
                if(!stopped) {
                    if(step(delta)) {
                        break;
                    }
                }

                // Ageing pass: a slot whose low bit is set (3, just pressed) becomes 1, held, and
                // one without it (2, just released) becomes 0, so each edge state is seen by
                // exactly one update.
                try {
                    for(int i = 0; i < keyStates.length; i++) {
                        setKeyState(i, (keyStates[i] & 0x1) != 0);
                    }
                } catch(Exception e) {
                
                }

                // Slots 6 and 7 are zeroed every frame, so once update has seen them as 3 they
                // drop straight to 0 and act as one-shot presses with no held state.
                keyStates[6] = keyStates[7] = 0;
            }

            renderFrame(getGraphics());

            flushGraphics();

            long timeTaken = System.currentTimeMillis() - timeNow;

            // Pads each frame to about 30 ms; if the work took 12 ms, it waits 18 ms. wait
            // releases the monitor, so key callbacks can run during the pause.
            if(timeTaken < 30) {
                synchronized(this) {
                    try {
                        wait(30 - timeTaken);
                    } catch(Exception e) {

                    }
                }
            } else {
                Thread.yield();
            }
        }

        quit();
    }

    /**
     * Reentrant with the block in run that already holds the monitor; animations advance before
     * update, so update reads frames for the current time.
     */
    private synchronized boolean step(long ms) {
        updateAnimations(ms);

        return update(ms, keyStates);
    }

    // Maps a raw key code and its game action to a key slot, or -1 if none
    private static int mapKeyCode(int keyCode, int action) {
        // Two raw key codes are checked before the game action and map to slots 6 and 7.
        if(keyCode == -1) {
            return 6;
        } else if(keyCode == -4) {
            return 7;
        }

        switch(action) {
            case Canvas.FIRE:
                return 5;
            case Canvas.LEFT:
                return 3;
            case Canvas.RIGHT:
                return 4;
            case Canvas.UP:
                return 1;
            case Canvas.DOWN:
                return 2;
            default:
                return -1;
        }
    }

    // Key states: 0 up, 3 just pressed, 1 held, 2 just released
    private void setKeyState(int key, boolean down) {
        // A press from up or from just released gives 3, and a release from held or from just
        // pressed gives 2; the loop's ageing call reuses this, taking down from the low bit.
        switch(keyStates[key]) {
            case 0:
                if(down) {
                    keyStates[key] = 3;
                }
                break;
            case 1:
                if(!down) {
                    keyStates[key] = 2;
                }
                break;
            case 2:
                if(down) {
                    keyStates[key] = 3;
                } else {
                    keyStates[key] = 0;
                }
                break;
            case 3:
                if(!down) {
                    keyStates[key] = 2;
                } else {
                    keyStates[key] = 1;
                }
        }
    }

    public final synchronized void keyPressed(int keyCode) {
        // If getGameAction throws, this value matches no case in mapKeyCode, so only the two raw
        // codes can map.
        int action = -666;

        try {
            action = getGameAction(keyCode);
        } catch(Exception e) {

        }

        int key = mapKeyCode(keyCode, action);

        if(key != -1) {
            setKeyState(key, true);
        }
    }

    public final synchronized void keyReleased(int keyCode) {
        int action = -666;

        try {
            action = getGameAction(keyCode);
        } catch(Exception e) {

        }

        int key = mapKeyCode(keyCode, action);

        if(key != -1) {
            setKeyState(key, false);
        }
    }

    public static void drawClipped(int x, int y, int width, int height,
            int srcX, int srcY, Image image, Graphics g) {
        if(image != null) {
            // Clip origin is (x, y) and its size is width by height. The image shifts so that
            // (srcX, srcY) lands on that origin.
            g.setClip(x, y, width, height);
            g.drawImage(image, x - srcX, y - srcY,
                    Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Like drawClipped, but the frame size comes before the anchor, and any anchor other than
     * BOTTOM leaves y as the top edge; with y = 100, height 16 and BOTTOM, the clip spans rows 84
     * to 99.
     */
    public static void drawAnchored(int x, int y, int srcX, int srcY,
            int width, int height, int anchor, Image image, Graphics g) {
        if(image != null) {
            // With BOTTOM, y is taken as the bottom edge and the clip moves up by height.
            if(anchor == Graphics.BOTTOM) {
                y -= height;
            }

            g.setClip(x, y, width, height);
            g.drawImage(image, x - srcX, y - srcY,
                    Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Each slot holds elapsed ms, the current frame, the delay per frame and the frame count to
     * stop at; starting resets elapsed and frame to 0.
     */
    public static void startAnimation(int state, int delay, int frameCount) {
        animStates[state][0] = 0;
        animStates[state][1] = 0;
        animStates[state][2] = (short) delay;
        animStates[state][3] = (short) frameCount;
    }

    public static void stopAnimation(int state) {
        animStates[state][0] = 0;
        animStates[state][1] = 0;
        animStates[state][2] = 0;
        animStates[state][3] = 0;
    }

    public static short getAnimFrame(int state) {
        return animStates[state][1];
    }

    public static boolean isAnimating(int state) {
        // A non-zero delay means the slot is running; updateAnimations clears the delay once the
        // frame reaches the target count.
        return animStates[state][2] != 0;
    }

    private static void updateAnimations(long dt) {
        for(int i = 0; i < animStates.length; i++) {
            short[] a = animStates[i];

            // A slot whose frame equals its count is finished: its delay is cleared and elapsed is
            // set to -1. Idle slots, which are all zeros, take this branch every frame.
            if(a[1] == a[3]) {
                a[2] = 0;
                a[0] = -1;
            } else if(a[2] > 0) {
                // Example: delay 100 with 30 ms frames gives elapsed 30, 60, 90, 120; 120 exceeds
                // 100, so the frame steps and elapsed restarts at 0.
                a[0] += dt;

                if(a[0] > a[2]) {
                    a[0] = 0;
                    // A negative count makes the frame step down, so -3 runs frames 0, -1, -2, -3.
                    a[1] = (short) (a[3] < 0 ? a[1] - 1 : a[1] + 1);
                }
            }
        }
    }

    public static int abs(int a) {
        if(a < 0) {
            return -a;
        }

        return a;
    }

    public static int toFixed(int a) {
        return a << 20;
    }

    /**
     * The arithmetic shift rounds toward negative infinity, so -HALF gives -1 rather than 0.
     */
    public static int toInt(int a) {
        return a >> 20;
    }

    public static int fixedFraction(int whole, int numerator, int denominator) {
        // The fraction is shifted before the division to keep precision; fixedFraction(0, 5, 10)
        // gives 5242880 / 10 = 524288, which is HALF.
        return (whole << 20) + (numerator << 20) / denominator;
    }

    public static int fixedMul(int a, int b) {
        // The product is formed in 64 bits before the 20 fraction bits are dropped; HALF times
        // HALF gives 2^38 >> 20 = 2^18, a quarter.
        return (int) (((long) a * b) >> 20);
    }

    public static int fixedDiv(int a, int b) {
        // Example: ONE / (2 × ONE) gives 2^40 / 2^21 = 2^19 = HALF.
        return (int) (((long) a << 20) / b);
    }

    /**
     * The & 0xff mask wraps the angle at 256 steps per turn, and table entries are scaled up by
     * 32.
     */
    public static int sinFixed(int theta) {
        return pmgaMain.sineTable[theta & 0xff] << 5; 
    }

    public static int cosFixed(int theta) {
        // Reading 64 steps ahead, a quarter of the 256-step turn, gives cosine from the same
        // table.
        return pmgaMain.sineTable[theta + 64 & 0xff] << 5;
    }
    
    /**
     * Archive layout: an int entry count, then for each entry a UTF name, an int byte size and the
     * data. Names get a leading slash before they are compared, so fname must start with one. A
     * match returns the stream positioned at that entry's data, and a non-matching entry's data is
     * skipped. If nothing matches or reading fails, null comes back.
     */
    private static DataInputStream openPackedEntry(String fname, String archive) {
    	DataInputStream dis = null;
        // The resource is looked up through the String class, using archive as the path.
        InputStream is = fname.getClass().getResourceAsStream(archive);
        
        if(is != null) {
            try {
                dis = new DataInputStream(is);
                int count = dis.readInt();
                
                for(int j = 0; j < count; j++) {
                    String entryName = "/" + dis.readUTF();
                    entrySize = dis.readInt();
                    if(fname.compareTo(entryName) == 0) {
                        return dis;
                    } else {
                    	dis.skip(entrySize);
                    }
                }
                dis.close();
                dis = null;
                System.gc();
            } catch(IOException e) {
            }
        }        
        return null;
    }
    
    public static DataInputStream openStream(String fname, String archive) {
    	// Without an archive the file is opened directly as a resource; with one, the named entry
    	// is searched for inside it.
    	if (archive == null) {
    		return new DataInputStream(fname.getClass().getResourceAsStream(fname));
    	} else {
    		return openPackedEntry(fname, archive);
    	}
    }
    
    public static Image loadImage(String fname) {
	    Image image = null;
	    DataInputStream dis = null;
    	
	    try {            
	    	// Settings.packedGraphics chooses between a plain resource file and an entry of the
	    	// /gfx archive; any read failure leaves the result null.
	    	if (!Settings.packedGraphics) { 
	    		image = Image.createImage(fname);
	    	} else {
	    		 
	    		dis = openPackedEntry(fname, "/gfx");
	    		
	    		if (dis != null) {
	    			image = Image.createImage(dis);
	    			dis.close();
	    			dis = null;
	    			System.gc();
	    		}
	    	}
	    	
        } catch(IOException e) {
        }
	    
	    return image;	    
    }
    
    public static final void vibrate() {
        // Vibrates for 200 ms only when SoundManager has vibration enabled, and any failure is
        // ignored.
        if (SoundManager.vibrationEnabled) {
            try {
                Display.getDisplay(midlet).vibrate(200);
            } catch (Exception e) {
            }
        }
	}
    
    static {
    	// Seven animation slots of four shorts each, all starting idle.
    	animStates = new short[][] {
            {
                0, 0, 0, 0
            }, {
                0, 0, 0, 0
            }, {
                0, 0, 0, 0
            }, {
                0, 0, 0, 0
            }, {
                0, 0, 0, 0
            }, {
                0, 0, 0, 0
            }, {
                0, 0, 0, 0
            }
        };
    }
}
