/*
 * Each test drives the one running game. The helpers find fields and methods by name, key sends
 * phone key events, and await polls for a result. Tests run in name order, so zQuitByRightSoftKey,
 * which ends the MIDlet, runs last. Each static setting a test changes is restored in a finally
 * block.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Runs the game in MicroEmulator with the phone's profile from stubs/. The game's classes come
 * from the emulator's MIDlet class loader, so their members are reached by reflection.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    // Key codes of stubs/org/microemu/device/default/phone.xml
    static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, SELECT = -26;
    static final int SOFT_LEFT = -1, SOFT_RIGHT = -4;

    /**
     * As a class rule, the folder lasts for all the tests and is deleted after the last one.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    static MIDlet midlet;
    static GameCanvas screen;
    /**
     * The superclass of Game; static helpers such as animation and resource loading are called on
     * it by reflection.
     */
    static Class<?> engine;
    /**
     * Loaded through the game's own class loader, so its static players and flags are the ones the
     * game uses.
     */
    static Class<?> sound;

    @BeforeClass
    public static void startGame() throws Exception {
        // Runs without a window on the phone profile; the next lines read the MIDlet it started
        // and the screen that MIDlet shows.
        Headless.main(new String[] {"--classpath", new File("stubs").toURI().toString(),
                "--device", "org/microemu/device/default/phone.xml", "pmgaMain"});
        midlet = MIDletBridge.getCurrentMIDlet();
        screen = (GameCanvas) Display.getDisplay(midlet).getCurrent();
        engine = screen.getClass().getSuperclass();
        sound = engine.getClassLoader().loadClass("SoundManager");
    }

    static void await(Callable<Boolean> check) throws Exception {
        // Polls every millisecond and fails after 5000 ms if the check never holds.
        long end = System.currentTimeMillis() + 5000;
        while(!check.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(1);
        }
    }

    // Members of the game's classes, looked up through the superclasses; a Class target means static
    static AccessibleObject member(Object target, String name, int args) throws Exception {
        // Walks from the class up to Object and returns the first match, so a member of a subclass
        // hides one of the same name higher up.
        for(Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            // A negative args means a field; otherwise a method with exactly that many parameters,
            // so overloads are told apart by count only.
            for(AccessibleObject m : args < 0 ? (AccessibleObject[]) c.getDeclaredFields() : c.getDeclaredMethods()) {
                if(((Member) m).getName().equals(name) && (args < 0 || ((Method) m).getParameterCount() == args)) {
                    // Opens private and protected members for get, set and call.
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        // Thrown for a missing method as well as a missing field.
        throw new NoSuchFieldException(name);
    }

    static Object instance(Object target) {
        // Static members are read and invoked with a null receiver.
        return target instanceof Class ? null : target;
    }

    static Object get(Object target, String name) throws Exception {
        return ((Field) member(target, name, -1)).get(instance(target));
    }

    static void set(Object target, String name, Object value) throws Exception {
        ((Field) member(target, name, -1)).set(instance(target), value);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        // Arguments are boxed, so an int parameter is passed as an Integer, and a null argument
        // still counts toward the length.
        return ((Method) member(target, name, args.length)).invoke(instance(target), args);
    }

    /** Sends a key as the phone does, while the loop is held outside its update, and checks the slot. */
    static void key(boolean press, int code, int slot, int seen) throws Exception {
        // The assert then sees the value the event set, e.g. 3 after a press, before an update
        // turns it into 1.
        synchronized(screen) {
            call(screen, press ? "keyPressed" : "keyReleased", code);
            assertEquals(seen, ((byte[]) get(screen, "keyStates"))[slot]);
        }
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    static byte[] png(int width) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A one-pixel-high black image whose width shows which source a loaded image came from.
        ImageIO.write(new BufferedImage(width, 1, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void animationsStepToTheirCountInTheLoop() throws Exception {
        // Slot 0 counts to 3 and slot 1 to -2; once both have stopped, each frame equals its
        // target.
        call(engine, "startAnimation", 0, 5, 3);
        call(engine, "startAnimation", 1, 5, -2);
        await(() -> !(Boolean) call(engine, "isAnimating", 0) && !(Boolean) call(engine, "isAnimating", 1));
        assertEquals((short) 3, call(engine, "getAnimFrame", 0));
        assertEquals((short) -2, call(engine, "getAnimFrame", 1));

        // With 10000 as its second argument, slot 2 is still running when checked, so
        // stopAnimation is seen ending it.
        call(engine, "startAnimation", 2, 10000, 5);
        assertTrue((Boolean) call(engine, "isAnimating", 2));
        call(engine, "stopAnimation", 2);
        assertFalse((Boolean) call(engine, "isAnimating", 2));
    }

    @Test
    public void fixedPointAndTrig() {
        int one = GameScreen.ONE;
        // toInt drops the fraction: 3.5 gives 3.
        assertEquals(3, GameScreen.toInt(GameScreen.toFixed(3) + GameScreen.HALF));
        assertEquals(one + one / 4, GameScreen.fixedFraction(1, 1, 4));
        // fixedFraction(1, 5, 10) is 1.5, and 1.5 times 2 is 3.
        assertEquals(GameScreen.toFixed(3), GameScreen.fixedMul(GameScreen.fixedFraction(1, 5, 10), GameScreen.toFixed(2)));
        assertEquals(GameScreen.toFixed(5), GameScreen.fixedDiv(GameScreen.toFixed(10), GameScreen.toFixed(2)));
        assertEquals(GameScreen.HALF, GameScreen.fixedDiv(one, GameScreen.toFixed(2)));
        // Angles use a 256-step turn: 64 is a quarter turn, 192 is three quarters, and 320 wraps
        // round to 64.
        assertEquals(0, GameScreen.sinFixed(0));
        assertEquals(one, GameScreen.sinFixed(64));
        assertEquals(-one, GameScreen.sinFixed(192));
        assertEquals(one, GameScreen.sinFixed(256 + 64));
        // Cosine leads sine by a quarter turn, so it is 1 at 0 and -1 at 128.
        assertEquals(one, GameScreen.cosFixed(0));
        assertEquals(-one, GameScreen.cosFixed(128));
    }

    @Test
    public void keysGoFromPressedToHeldToReleased() throws Exception {
        byte[] keys = (byte[]) get(screen, "keyStates");
        int[] codes = {UP, DOWN, LEFT, RIGHT, SELECT};
        for(int slot = 1; slot <= 5; slot++) {
            // For each arrow key and fire: a press shows 3, an update turns it into 1, a release
            // shows 2, and it then falls to 0.
            key(true, codes[slot - 1], slot, 3);
            // A final copy of slot for the lambda.
            int s = slot;
            await(() -> keys[s] == 1);
            key(false, codes[slot - 1], slot, 2);
            await(() -> keys[s] == 0);
        }
    }

    @Test
    public void pauseByLeftSoftKeyHideNotifyAndPauseApp() throws Exception {
        byte[] keys = (byte[]) get(screen, "keyStates");
        key(true, SOFT_LEFT, 6, 3);
        // An update sees the 3 in slot 6 and toggles pause.
        await(() -> (Boolean) get(screen, "paused"));
        // Seen for one update only, never held
        await(() -> keys[6] == 0);
        // Several updates pass and slot 6 does not turn into 1 as the arrow keys do; releasing it
        // then leaves 0 rather than 2.
        Thread.sleep(100);
        assertEquals(0, keys[6]);
        key(false, SOFT_LEFT, 6, 0);

        // Nothing moves while paused
        Object x = get(screen, "markerX");
        // update returns before the movement step while paused, so markerX keeps its value.
        key(true, LEFT, 3, 3);
        Thread.sleep(100);
        assertEquals(x, get(screen, "markerX"));
        key(false, LEFT, 3, 2);

        // A second press unpauses; with LEFT held, markerX then drops below its saved value.
        key(true, SOFT_LEFT, 6, 3);
        await(() -> !(Boolean) get(screen, "paused"));
        key(false, SOFT_LEFT, 6, 0);
        key(true, LEFT, 3, 3);
        await(() -> (Integer) get(screen, "markerX") < (Integer) x);
        key(false, LEFT, 3, 2);

        // hideNotify sets pause instead of toggling it.
        call(screen, "hideNotify");
        assertTrue((Boolean) get(screen, "paused"));
        // Hidden again, it stays paused
        call(screen, "hideNotify");
        assertTrue((Boolean) get(screen, "paused"));
        // pauseApp does nothing in pmgaMain. startApp on the existing game resumes it, which
        // clears pause and keeps the same screen shown.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        assertFalse((Boolean) get(screen, "paused"));
        assertSame(screen, Display.getDisplay(midlet).getCurrent());
    }

    @Test
    public void randomStaysInRange() {
        for(int i = 0; i < 1000; i++) {
            // randomBelow(7) gives 0..6, and randomRange(-3, 3) gives -3..2, so the upper bound is
            // excluded.
            int r = GameScreen.randomBelow(7);
            assertTrue(r >= 0 && r < 7);
            r = GameScreen.randomRange(-3, 3);
            assertTrue(r >= -3 && r < 3);
        }
    }

    @Test
    public void resourcesAndImagesFromFilesAndArchives() throws Exception {
        // Archive: count, then per entry a name without "/", a size and the data
        File dir = folder.newFolder();
        DataOutputStream gfx = new DataOutputStream(new FileOutputStream(new File(dir, "gfx")));
        // The archive's pic.png is 3 wide and the plain file is 2 wide, so the width shows which
        // one loadImage read.
        byte[] packed = png(3);
        gfx.writeInt(2);
        gfx.writeUTF("pic.png");
        gfx.writeInt(packed.length);
        gfx.write(packed);
        gfx.writeUTF("data.bin");
        gfx.writeInt(2);
        gfx.write(new byte[] {7, 9});
        gfx.close();
        FileOutputStream plain = new FileOutputStream(new File(dir, "pic.png"));
        plain.write(png(2));
        plain.close();
        ((MIDletClassLoader) engine.getClassLoader()).addURL(dir.toURI().toURL());

        // With no archive name, openStream reads the resource straight from the class path.
        DataInputStream in = (DataInputStream) call(engine, "openStream", "/tap.mid", null);
        assertEquals(0x4d546864, in.readInt());
        in = (DataInputStream) call(engine, "openStream", "/data.bin", "/gfx");
        assertEquals(7, in.readByte());
        assertEquals(9, in.readByte());
        // A name that is not in the archive gives null.
        assertNull(call(engine, "openStream", "/none.bin", "/gfx"));

        Class<?> settings = engine.getClassLoader().loadClass("Settings");
        // With packedGraphics off, the plain 2-wide file is read, and a missing image gives null.
        assertEquals(2, ((Image) call(engine, "loadImage", "/pic.png")).getWidth());
        assertNull(call(engine, "loadImage", "/none.png"));
        set(settings, "packedGraphics", true);
        try {
            // With packedGraphics on, the same name comes from the archive's 3-wide entry.
            assertEquals(3, ((Image) call(engine, "loadImage", "/pic.png")).getWidth());
            assertNull(call(engine, "loadImage", "/none.png"));
        } finally {
            set(settings, "packedGraphics", false);
        }
    }

    @Test
    public void screenSizeAndBandBelowIt() throws Exception {
        set(screen, "screenHeight", 100);
        set(screen, "clipHeight", 100);
        // A new mutable image starts white; with both heights at 100, row 120 is left white.
        Image image = Image.createImage(176, 220);
        call(screen, "renderFrame", image.getGraphics());
        assertEquals(0xffffff, pixel(image, 0, 120));
        set(screen, "clipHeight", 150);
        // Raising clipHeight to 150 makes renderFrame paint the band from 100 to 150 black, while
        // row 160 below it stays white.
        call(screen, "renderFrame", image.getGraphics());
        assertEquals(0, pixel(image, 0, 120));
        assertEquals(0xffffff, pixel(image, 0, 160));

        // On this 176x220 profile, leaving full screen mode sets both heights to 176, and going
        // back to full screen gives 220.
        screen.setFullScreenMode(false);
        assertEquals(176, get(screen, "screenHeight"));
        assertEquals(176, get(screen, "clipHeight"));
        screen.setFullScreenMode(true);
        assertEquals(220, get(screen, "screenHeight"));
    }

    @Test
    public void soundPlaysOneTrackAtATime() throws Exception {
        // Only some slots get a player: 0 and 4 are filled, and 1 stays null.
        call(sound, "loadPlayers");
        Player[] players = (Player[]) get(sound, "players");
        assertNotNull(players[0]);
        assertNull(players[1]);
        assertNotNull(players[4]);

        call(sound, "playTrack", 4);
        assertEquals(Player.STARTED, players[4].getState());
        // Starting track 0 stops track 4 and leaves it PREFETCHED.
        call(sound, "playTrack", 0);
        assertEquals(Player.PREFETCHED, players[4].getState());

        set(sound, "soundEnabled", false);
        try {
            // With sound off, playTrack leaves the player stopped.
            call(sound, "playTrack", 4);
            assertEquals(Player.PREFETCHED, players[4].getState());
        } finally {
            set(sound, "soundEnabled", true);
        }

        call(sound, "playTrack", 4);
        // stopAll stops the player without freeing it; releasePlayers then sets the whole array to
        // null.
        call(sound, "stopAll");
        assertEquals(Player.PREFETCHED, players[4].getState());
        call(sound, "releasePlayers");
        assertNull(get(sound, "players"));
    }

    @Test
    public void spritesDrawTheirPart() {
        // Source pixels from left to right: red, green, blue and black.
        Image src = Image.createRGBImage(new int[] {0xffff0000, 0xff00ff00, 0xff0000ff, 0xff000000}, 4, 1, false);
        Image dst = Image.createImage(3, 3);
        Graphics g = dst.getGraphics();
        // Copies only the blue pixel at source x 2 to (1, 1); the pixel beside it stays white.
        GameScreen.drawClipped(1, 1, 1, 1, 2, 0, src, g);
        assertEquals(0x0000ff, pixel(dst, 1, 1));
        assertEquals(0xffffff, pixel(dst, 0, 1));
        // With anchor 0, the green pixel at source x 1 goes to its top-left point (0, 0).
        GameScreen.drawAnchored(0, 0, 1, 0, 1, 1, 0, src, g);
        assertEquals(0x00ff00, pixel(dst, 0, 0));
        // With BOTTOM, y 3 is the bottom edge, so the one-high black part lands on row 2 and row 1
        // stays white.
        GameScreen.drawAnchored(2, 3, 3, 0, 1, 1, Graphics.BOTTOM, src, g);
        assertEquals(0x000000, pixel(dst, 2, 2));
        assertEquals(0xffffff, pixel(dst, 2, 1));
    }

    @Test
    public void startShowsTheRunningGame() throws Exception {
        assertEquals("pmgaMain", midlet.getClass().getName());
        assertFalse((Boolean) get(screen, "stopped"));
        assertTrue(((Thread) get(screen, "thread")).isAlive());
        // pmgaMain.startApp turned sound on before starting the game.
        assertTrue((Boolean) get(sound, "soundEnabled"));
    }

    @Test
    public void vibrationFollowsItsSetting() throws Exception {
        int[] asked = {0};
        Device device = DeviceFactory.getDevice();
        // The proxy records the length vibrate asks for and passes every other call to the real
        // device.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class<?>[] {Device.class}, (proxy, method, args) -> method.getName().equals("vibrate")
                        ? (asked[0] = (Integer) args[0]) > 0 : method.invoke(device, args)));
        try {
            call(engine, "vibrate");
            // vibrate asks for 200 while vibrationEnabled is on, and makes no call while it is
            // off.
            assertEquals(200, asked[0]);
            asked[0] = 0;
            set(sound, "vibrationEnabled", false);
            call(engine, "vibrate");
            assertEquals(0, asked[0]);
        } finally {
            set(sound, "vibrationEnabled", true);
            DeviceFactory.setDevice(device);
        }
    }

    /** Runs last: it ends the MIDlet. */
    @Test
    public void zQuitByRightSoftKey() throws Exception {
        // Players are loaded again because an earlier test released them, so the null check at the
        // end shows that quitting releases them.
        call(sound, "loadPlayers");
        // update returns true on the right soft key; the MIDlet then ends, stopped is set and the
        // players are released.
        key(true, SOFT_RIGHT, 7, 3);
        await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertTrue((Boolean) get(screen, "stopped"));
        assertNull(get(sound, "players"));
    }
}
