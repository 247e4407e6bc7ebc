public class Settings {
    // True reads images from the "/gfx" archive instead of plain files in the jar.
    public static boolean packedGraphics = false;
}
