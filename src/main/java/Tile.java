/** Size of a map tile in pixels: a 240x320 screen shows 15x20 tiles. */
public final class Tile
{
    public static int width = 16;
    public static int height = 16;
}
