import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The map on screen: its tiles, which of them can be walked, and its triggers, each a tile (with
 * a person standing on it, or none) that runs a script once. The camera is kept in originCol and
 * originRow (the first tile shown) and offsetX and offsetY (the pixels it is scrolled past them).
 */
public final class Config
{
    public static byte[] rideAllowed;
    public static int mapType;
    public static int offsetX;
    public static int offsetY;
    public static int originCol;
    public static int originRow;
    public static short[] flags = new short[64];
    public static byte[] data;
    public static ImageBank tileImages;
    private static byte[] mapTypes;
    private static final int[] stepX = {0, 1, 0, -1};
    private static final int[] stepY = {-1, 0, 1, 0};

    private final GameScreen game;
    final int mapId;
    private final int cols;
    private final int rows;
    private final byte[] passable;
    // per trigger: column, row, person (-1 for none), story flag, script address
    private final short[][] triggers;
    private int tick;

    // the map's type by map id
    public static void loadConfig(DataInputStream in) throws IOException
    {
        mapTypes = new byte[in.readByte()];
        in.readFully(mapTypes);
    }

    // whether the hero may ride, by map type
    public static void loadOptions(DataInputStream in) throws IOException
    {
        rideAllowed = new byte[in.readByte()];
        in.readFully(rideAllowed);
    }

    public Config(GameScreen game, DataInputStream in, int mapId) throws IOException
    {
        this.game = game;
        this.mapId = mapId;
        mapType = mapTypes[mapId];
        cols = in.readByte();
        rows = in.readByte();
        data = new byte[cols * rows];
        in.readFully(data);
        passable = new byte[cols * rows];
        in.readFully(passable);
        triggers = new short[in.readByte()][5];
        for (int i = 0; i < triggers.length; i++)
        {
            for (int k = 0; k < 5; k++) triggers[i][k] = in.readShort();
            int person = triggers[i][2];
            if (person >= 0)
            {
                game.heroes[person].setX(triggers[i][0] * Tile.width);
                game.heroes[person].setY(triggers[i][1] * Tile.height);
                game.heroes[person].active = true;
            }
        }
    }

    // shows the map from tile (col, row) on, with the party's leader at the centre tile
    public final void setPosition(int col, int row)
    {
        Hero leader = game.heroes[game.activeHero];
        leader.setX((col + 7) * Tile.width);
        leader.setY((row + 10) * Tile.height);
        setView(col * Tile.width, row * Tile.height);
    }

    private void setView(int x, int y)
    {
        x = Math.max(0, Math.min(x, cols * Tile.width - 240));
        y = Math.max(0, Math.min(y, rows * Tile.height - 320));
        originCol = x / Tile.width;
        offsetX = originCol * Tile.width - x;
        originRow = y / Tile.height;
        offsetY = originRow * Tile.height - y;
    }

    private static int viewX()
    {
        return originCol * Tile.width - offsetX;
    }

    private static int viewY()
    {
        return originRow * Tile.height - offsetY;
    }

    public final void scrollLeft(int n)
    {
        setView(viewX() - n, viewY());
    }

    public final void scrollRight(int n)
    {
        setView(viewX() + n, viewY());
    }

    public final void scrollUp(int n)
    {
        setView(viewX(), viewY() - n);
    }

    public final void scrollDown(int n)
    {
        setView(viewX(), viewY() + n);
    }

    private boolean blocked(Hero hero, int col, int row)
    {
        if (col < 0 || row < 0 || col >= cols || row >= rows || passable[row * cols + col] == 0) return true;
        for (int i = 0; i < triggers.length; i++)
        {
            int person = triggers[i][2];
            if (person >= 0 && game.heroes[person] != hero && game.heroes[person].active && game.heroes[person].getX() / Tile.width == col && game.heroes[person].getY() / Tile.height == row) return true;
        }
        return false;
    }

    // whether the hero's tile-sized box fits at (x, y)
    final boolean passable(Hero hero, int x, int y)
    {
        if (x < 0 || y < 0) return false;
        int left = x / Tile.width;
        int top = y / Tile.height;
        int right = (x + Tile.width - 1) / Tile.width;
        int bottom = (y + Tile.height - 1) / Tile.height;
        return !blocked(hero, left, top) && !blocked(hero, right, top) && !blocked(hero, left, bottom) && !blocked(hero, right, bottom);
    }

    // a trigger at the hero's tile, or a person in front of the hero, runs its script once
    public final void checkTrigger(int direction)
    {
        Hero hero = game.heroes[game.activeHero];
        int col = (hero.getX() + Tile.width / 2) / Tile.width;
        int row = (hero.getY() + Tile.height / 2) / Tile.height;
        for (int i = 0; i < triggers.length; i++)
        {
            short[] t = triggers[i];
            boolean hit = t[2] < 0 ? t[0] == col && t[1] == row : t[0] == col + stepX[direction] && t[1] == row + stepY[direction];
            if (t[3] == game.controller.refused)
            {
                if (!hit) game.controller.refused = -1;
                continue;
            }
            if (hit && flags[t[3]] == 0)
            {
                flags[t[3]] = 1;
                game.controller.triggered = true;
                game.controller.triggerId = t[3];
                game.controller.run(t[4]);
                return;
            }
        }
    }

    public final void paint(Graphics g)
    {
        int vx = viewX();
        int vy = viewY();
        Platform.fillScreen(0);
        for (int row = vy / Tile.height; row < rows && row * Tile.height < vy + 320; row++)
        {
            for (int col = vx / Tile.width; col < cols && col * Tile.width < vx + 240; col++)
            {
                int tile = data[row * cols + col];
                // tiles from 20 on are animated: each pair swaps on every other tick
                if (tile >= 20 && (tick & 1) == 1) tile ^= 1;
                g.drawImage(tileImages.get(tile), col * Tile.width - vx, row * Tile.height - vy, 20);
            }
        }
        for (int i = 0; i < game.heroes.length; i++)
        {
            Hero hero = game.heroes[i];
            if (hero.active) g.drawRegion(game.uiImages.get(i), (hero.getFrame() / 2 & 1) * Tile.width, 0, Tile.width, Tile.height, 0, hero.getX() - vx, hero.getY() - vy, 20);
        }
    }

    public final void animate()
    {
        tick++;
    }

    // state 19: the whole map small, and the hero on it; a key lets the script go on
    public final void paintOverview(Graphics g)
    {
        int scale = Math.min(240 / cols, 320 / rows);
        int left = (240 - cols * scale) / 2;
        int top = (320 - rows * scale) / 2;
        Platform.fillScreen(0);
        for (int i = 0; i < data.length; i++)
        {
            g.setColor(passable[i] == 0 ? 0x606060 : 0x40a040);
            g.fillRect(left + i % cols * scale, top + i / cols * scale, scale, scale);
        }
        Hero hero = game.heroes[game.activeHero];
        g.setColor(0xff0000);
        g.fillRect(left + hero.getX() / Tile.width * scale, top + hero.getY() / Tile.height * scale, scale, scale);
        if (game.frameTimer > 2 && Platform.pressedKey != 268435455) game.controller.resume();
    }

    // the people of this map leave it
    public final void release()
    {
        for (int i = 0; i < triggers.length; i++)
        {
            if (triggers[i][2] >= 0) game.heroes[triggers[i][2]].active = false;
        }
    }
}
