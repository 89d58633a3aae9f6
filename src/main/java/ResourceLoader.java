import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Opens the maps, which follow the streams the loading screen reads from the data bank, and
 * draws the overlay page that takes over the screen while pendingLoads is non-zero.
 */
public final class ResourceLoader
{
    public static int pendingLoads;
    private static ImageBank bank;
    private static DataInputStream current;
    private final GameScreen2 canvas;
    public int page;

    public ResourceLoader(GameScreen2 canvas)
    {
        this.canvas = canvas;
    }

    public final void register(ImageBank data)
    {
        bank = data;
    }

    public static DataInputStream open(int mapId)
    {
        return current = bank.streamAfter(mapId);
    }

    public static void close()
    {
        try
        {
            current.close();
        }
        catch (Exception e)
        {
        }
        current = null;
    }

    // non-zero shows the overlay, 0 closes it
    public static void setFlags(int flags)
    {
        pendingLoads = flags;
    }

    public final void paint(Graphics g)
    {
        canvas.game.paintTiledBackground(g);
        g.setColor(5113350);
        if (page == 6) g.drawString(canvas.stringTable.get(6), 120, 150, 17);
        GameScreen2.setRightKey("\u8fd4\u56de", 5113350);
        if (Platform.pressedKey == -7) setFlags(0);
    }
}
