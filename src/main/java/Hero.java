import java.io.DataInputStream;
import java.io.IOException;

/**
 * A party member or a person on the map: a position in pixels, a facing and a walking frame,
 * and for party members the stats and the four equipment slots, whose worn pieces add to them.
 */
public final class Hero
{
    public static int[] startLevels;
    private static short[][] baseStats;
    private static byte[][] growth;

    private final GameScreen game;
    private int x;
    private int y;
    private int frame;
    public int direction = 2;
    public int moveState;
    public boolean active;
    public int index;
    public byte[] links = new byte[30];
    public int counter;
    public int level = 1;
    public int hp;
    public int mp;
    public int exp;
    private int hero;
    public short[] equipIds = {-1, -1, -1, -1};
    public short[] equipKinds = {-1, -1, -1, -1};
    public short[] equipPlus = {-1, -1, -1, -1};
    public short[] equipGrades = {-1, -1, -1, -1};

    public Hero(GameScreen game)
    {
        this.game = game;
    }

    // per hero: start level, then hp, mp, attack, defense, power and critical rate
    public static void loadHeroes(DataInputStream in) throws IOException
    {
        int n = in.readByte();
        startLevels = new int[n];
        baseStats = new short[n][6];
        for (int i = 0; i < n; i++)
        {
            startLevels[i] = in.readByte();
            for (int k = 0; k < 6; k++) baseStats[i][k] = in.readShort();
        }
    }

    // per hero: what each of the six stats gains a level
    public static void loadStats(DataInputStream in) throws IOException
    {
        int n = in.readByte();
        growth = new byte[n][6];
        for (int i = 0; i < n; i++) in.readFully(growth[i]);
    }

    public final void init(int j)
    {
        hero = j;
        level = startLevels[j];
    }

    private int stat(int k)
    {
        return baseStats[hero][k] + growth[hero][k] * (level - 1);
    }

    // what the worn pieces of that kind add
    private int bonus(int kind)
    {
        int sum = 0;
        for (int s = 0; s < 4; s++)
        {
            if (equipIds[s] >= 0 && equipKinds[s] == kind) sum += Inventory.bonus(equipIds[s], equipPlus[s], equipGrades[s]);
        }
        return sum;
    }

    public final int maxHp()
    {
        return stat(0);
    }

    public final int maxMp()
    {
        return stat(1);
    }

    public final int attack()
    {
        return stat(2) + bonus(0);
    }

    public final int defense()
    {
        return stat(3) + bonus(1);
    }

    public final int power()
    {
        return stat(4) + bonus(2);
    }

    public final int critRate()
    {
        return stat(5) + bonus(3);
    }

    public final void levelUp()
    {
        level++;
        hp = maxHp();
        mp = maxMp();
    }

    // what the battle line-up keeps of the member: the HP left
    public final int getValue()
    {
        return hp;
    }

    // turn order in battle: the higher the power, the sooner
    public final int getWeight()
    {
        return power();
    }

    public final int getX()
    {
        return x;
    }

    public final int getY()
    {
        return y;
    }

    public final void setX(int x)
    {
        this.x = x;
    }

    public final void setY(int y)
    {
        this.y = y;
    }

    public final int getFrame()
    {
        return frame;
    }

    public final void setFrame(int frame)
    {
        this.frame = frame;
    }

    public final void setAction(byte action)
    {
        moveState = action;
        if (action == 0) frame = 0;
    }

    // 0 up, 1 right, 2 down, 3 left; the map stops the hero where it is not passable
    public final void walk(int dir, int speed)
    {
        direction = dir;
        moveState = 1;
        frame++;
        int nx = x + (dir == 1 ? speed : dir == 3 ? -speed : 0);
        int ny = y + (dir == 2 ? speed : dir == 0 ? -speed : 0);
        if (game.map.passable(this, nx, ny))
        {
            x = nx;
            y = ny;
        }
    }

    public final void mount()
    {
        game.running = true;
    }

    public final void dismount()
    {
        game.running = false;
    }
}
