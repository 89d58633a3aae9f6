/*
 * Keeps what the party owns, lists it for the menus, saves it and runs the fights. loadItems and
 * load fill the price, equipment and fight tables once. equipData holds the owned pieces, and the
 * build methods fill list, which drawList and drawItems show 11 rows at a time around the cursor.
 * save writes one RecordStore record per slot and marks the slot through Platform; load reads the
 * same fields in the same order. startBattle sets up the enemies and the line-up, update moves
 * between phases, and paintMenu, called each frame in state 3, reads a key, applies the party's
 * blow and draws the fight.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * What the party owns (money, item counts, equipment records), the lists the menus show, the
 * saves, and the fights. equipData holds 4 chars a record: id, kind, plus and grade; list holds
 * the chars that the current screen lists.
 */
public final class Inventory
{
    /**
     * These tables are indexed by equipment id and filled by loadItems. They are static, so every
     * Inventory and Hero.bonus share them.
     */
    public static int[] equipPrices;
    public static int[] itemPrices;
    static int[] equipKinds;
    static int[] equipValues;
    /**
     * Stat names by equipment kind 0 to 3, as drawDetail uses them.
     */
    private static final String[] statNames = {"\u653b\u51fb", "\u9632\u5fa1", "\u529f\u529b", "\u7206\u51fb\u7387"};
    /**
     * One generator serves damage, enemy targets and drops.
     */
    static Random random = new Random();

    GameScreen screen;
    public ResourcePack itemNames;
    public ResourcePack equipNames;
    public int money;
    /**
     * A value above 0 puts hero j into the line-up that refresh builds.
     */
    public int[] party = new int[8];
    public int[] joined = new int[8];
    public int[] keyItems = new int[4];
    public int itemTypeCount;
    public int[] itemCounts;
    /**
     * Record r takes chars 4r to 4r+3. Removing one moves every later record down an index, so
     * list must be rebuilt after removeEquipment.
     */
    public StringBuffer equipData = new StringBuffer();
    /**
     * Indices stored as chars: item ids, equipment records or shop stock, depending on which build
     * method ran last.
     */
    public StringBuffer list = new StringBuffer();
    public int[] slotTypes = {0, 1, 2, 3};
    public int selection;
    public char picked;
    public int tick;
    public int scroll;
    public int selectedItem;
    public boolean toastVisible;
    public int mode;
    private short[][] shops;
    private short[][] battles;

    // the fight: the party's line-up in turn order, and the enemies
    public byte[] ids = new byte[5];
    /**
     * Per line-up slot: 1 for a member whose hp is above 0, then that member's hp, and the power
     * used for turn order.
     */
    public byte[] flags = new byte[5];
    public int[] values = new int[5];
    public int[] weights = new int[5];
    /**
     * Cleared to make refresh sort the line-up again.
     */
    public boolean sorted;
    // slots[0]: whose turn in the line-up, slots[1]: revivals left
    public int[] slots = new int[2];
    private int phase;
    private short[] enemies;
    /**
     * The current hp of each enemy; enemies holds nine shorts per enemy.
     */
    private int[] enemyHp;
    private int target;
    private String log = "";

    public Inventory(GameScreen screen)
    {
        this.screen = screen;
    }

    // item prices, then per equipment: price, kind and value
    public final void loadItems(DataInputStream in) throws IOException
    {
        // Every count and price is a signed byte, so values above 127 would read back negative.
        // itemCounts is replaced with zeros on each call.
        itemTypeCount = in.readByte();
        itemCounts = new int[itemTypeCount];
        itemPrices = new int[itemTypeCount];
        for (int i = 0; i < itemTypeCount; i++) itemPrices[i] = in.readByte();
        int n = in.readByte();
        equipPrices = new int[n];
        equipKinds = new int[n];
        equipValues = new int[n];
        for (int i = 0; i < n; i++)
        {
            equipPrices[i] = in.readByte();
            equipKinds[i] = in.readByte();
            equipValues[i] = in.readByte();
        }
    }

    private static short[][] readRows(DataInputStream in) throws IOException
    {
        // Mirrors the generator's rows: a byte row count, then per row a byte length and that many
        // shorts.
        short[][] rows = new short[in.readByte()][];
        for (int i = 0; i < rows.length; i++)
        {
            rows[i] = new short[in.readByte()];
            for (int k = 0; k < rows[i].length; k++) rows[i][k] = in.readShort();
        }
        return rows;
    }

    // the shops' stock (ids), then the fights: per enemy its name, hp, attack, defense, power,
    // experience, money, dropped item and the drop chance in percent
    public final void load(DataInputStream in) throws IOException
    {
        // Shop stock comes first and the fights second, both from one stream.
        shops = readRows(in);
        battles = readRows(in);
    }

    public final void setMode(int mode)
    {
        this.mode = mode;
    }

    public final int getAttribute(int record, int n)
    {
        // Shifting by 2 multiplies by 4, so record 2's grade (n = 3) is char 11. n is 0 for id, 1
        // for kind, 2 for plus and 3 for grade.
        return equipData.charAt((record << 2) + n);
    }

    public final void addEquipment(int id, int plus, int grade)
    {
        // The kind is copied from equipKinds when the piece is added. Each value is stored as a
        // char, so it must lie in 0..65535 to read back unchanged.
        equipData.append((char) id).append((char) equipKinds[id]).append((char) plus).append((char) grade);
    }

    public final void removeEquipment(int record)
    {
        // Takes out the four chars of one record.
        equipData.delete(record << 2, (record << 2) + 4);
    }

    // the indices whose count is above zero
    public final void buildList(int[] counts)
    {
        list.setLength(0);
        // For counts {0, 3, 0, 1}, list becomes chars 1 and 3.
        for (int i = 0; i < counts.length; i++) if (counts[i] > 0) list.append((char) i);
    }

    // the records of that kind; 255 lists weapons and clothes, 256 shoes and ornaments
    public final void buildEquipList(int hero, int kind)
    {
        list.setLength(0);
        for (int r = 0; r < equipData.length() >> 2; r++)
        {
            int k = getAttribute(r, 1);
            // && binds tighter than ||. A record is listed when its kind matches exactly, or the
            // filter is 255 and the kind is 0 or 1, or the filter is 256 and the kind is 2 or 3.
            if (k == kind || kind == 255 && k < 2 || kind == 256 && k >= 2) list.append((char) r);
        }
    }

    // 0, 3, 4: equipment on sale, 1: items on sale, 2: the player's records to sell
    public final void buildShopList(int menuChoice, int shop)
    {
        list.setLength(0);
        if (menuChoice == 2)
        {
            // When selling, list holds record indices; otherwise it holds ids from the chosen
            // shop's row.
            for (int r = 0; r < equipData.length() >> 2; r++) list.append((char) r);
            return;
        }
        for (int i = 0; i < shops[shop].length; i++) list.append((char) shops[shop][i]);
    }

    public final String equipName(int id)
    {
        return equipNames.get(id);
    }

    public static int barWidth(int max, int value, int width)
    {
        // Integer division rounds down: max 120, value 45 and width 78 give 29 pixels. A max of 0
        // or less gives 0 rather than dividing by zero.
        return max <= 0 ? 0 : value * width / max;
    }

    // the next index after cur whose value lies in lo..hi, wrapping; cur when there is none
    public static int nextMember(int cur, int[] values, int lo, int hi)
    {
        for (int i = 1; i <= values.length; i++)
        {
            // i runs up to the length, so every other index is tried once and cur itself last.
            // With values {0, 5, 0, 7}, cur 1 and range 1..9, index 2 fails and 3 is returned.
            int j = (cur + i) % values.length;
            if (values[j] >= lo && values[j] <= hi) return j;
        }
        return cur;
    }

    public static int prevMember(int cur, int[] values, int lo, int hi)
    {
        for (int i = 1; i <= values.length; i++)
        {
            // Adding the length keeps the index non-negative before %: from cur 0 among four
            // values, 3 is tried first.
            int j = (cur - i + values.length) % values.length;
            if (values[j] >= lo && values[j] <= hi) return j;
        }
        return cur;
    }

    public final void drawPanel(Graphics g, int x, int y, int width, int height)
    {
        g.setColor(14932401);
        g.fillRect(x, y, width, height);
        g.setColor(8937785);
        g.drawRect(x, y, width - 1, height - 1);
        // A second outline, 2 pixels inside the first.
        g.drawRect(x + 2, y + 2, width - 5, height - 5);
    }

    public final void drawNumber(String number, int x, int y)
    {
        Platform.graphics.setColor(5113350);
        Platform.graphics.drawString(number, x, y, 20);
    }

    // what a piece adds to the stat of its kind: its value, its plus and 5 a grade
    static int bonus(int id, int plus, int grade)
    {
        // A piece of value 6 with plus 2 and grade 1 adds 6 + 2 + 5 = 13. Hero.bonus sums this
        // over the worn pieces of one kind.
        return equipValues[id] + plus + 5 * grade;
    }

    // the box under a listed piece: what its kind adds
    public final void drawDetail(Graphics g, int y, int id, int plus, int grade)
    {
        // A negative id means no piece, so no box is drawn.
        if (id < 0) return;
        drawPanel(g, 0, y, 240, 24);
        g.setColor(5113350);
        g.drawString(statNames[equipKinds[id]] + "+" + bonus(id, plus, grade), 120, y + 4, 17);
    }

    private void drawCursor(Graphics g, int y)
    {
        g.setColor(15049564);
        g.fillRect(0, y, 240, 18);
        g.setColor(8937785);
        g.drawRect(0, y, 240, 18);
    }

    // the listed equipment records; in the selling shop with what each sells for
    public final void drawList(int y, Graphics g, int cursor)
    {
        // From cursor 11 on, the rows scroll so the cursor stays on the last of 11 rows; cursor 14
        // shows entries 4 to 14.
        int first = cursor >= 11 ? cursor - 10 : 0;
        // State 16 is the screen where sale values are shown.
        boolean selling = screen.state == 16;
        for (int row = 0; row < 11 && first + row < list.length(); row++)
        {
            int r = list.charAt(first + row);
            int rowY = y + row * 18;
            if (first + row == cursor) drawCursor(g, rowY);
            screen.drawEquipName(getAttribute(r, 0), getAttribute(r, 2), getAttribute(r, 3), 20, rowY, 20);
            if (selling)
            {
                g.setColor(5113350);
                // / binds tighter than +, so the value is divided by 4 before it becomes text; a
                // piece worth 30 shows 7.
                g.drawString("" + GameScreen.calcEquipValue(getAttribute(r, 0), getAttribute(r, 2), getAttribute(r, 3)) / 4, 220, rowY, 24);
            }
        }
        if (cursor < list.length())
        {
            int r = list.charAt(cursor);
            // The detail box sits in the row just below the cursor's row.
            drawDetail(g, y + (cursor - first + 1) * 18, getAttribute(r, 0), getAttribute(r, 2), getAttribute(r, 3));
        }
    }

    // the listed items with their counts; in the item shop with their prices
    public final void drawItems(Graphics g, int cursor)
    {
        int first = cursor >= 11 ? cursor - 10 : 0;
        boolean shop = screen.state == 16;
        // The shop starts its rows at 56 pixels, other screens at 70.
        int top = shop ? 56 : 70;
        for (int row = 0; row < 11 && first + row < list.length(); row++)
        {
            int item = list.charAt(first + row);
            int rowY = top + row * 18;
            if (first + row == cursor) drawCursor(g, rowY);
            g.setColor(5113350);
            g.drawString(itemNames.get(item), 20, rowY, 20);
            // Right-aligned at x 220: the price in the shop, otherwise the count after an X.
            g.drawString(shop ? "" + GameScreen.calcItemPrice(item) : "X" + itemCounts[item], 220, rowY, 24);
        }
    }

    // mode 0: the map's HUD and the kind-3 message while its time lasts; the intros show none
    public final void paintHud(Graphics g)
    {
        // Any mode other than 0 draws no HUD at all.
        if (mode != 0) return;
        Hero hero = screen.heroes[screen.activeHero];
        g.setColor(0);
        g.fillRect(0, 0, 82, 12);
        g.setColor(0xff4040);
        // The hp bar at y 2 and the mp bar at y 7, each at most 78 pixels, inside a black box of
        // 82 by 12.
        g.fillRect(2, 2, barWidth(hero.maxHp(), hero.hp, 78), 3);
        g.setColor(0x4040ff);
        g.fillRect(2, 7, barWidth(hero.maxMp(), hero.mp, 78), 3);
        if (toastVisible)
        {
            // The message is painted while revealCount is below messageFrames; once it is not, the
            // toast hides itself.
            if (screen.revealCount < screen.messageFrames) screen.paintMessage(g);
            else toastVisible = false;
        }
    }

    private static RecordStore slotStore(int slot) throws Exception
    {
        // One store per slot, named by the slot number and created on first use.
        return RecordStore.openRecordStore("slot" + slot, true);
    }

    public final void save(int slot)
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            Hero leader = screen.heroes[screen.activeHero];
            // load reads this layout back field for field and in the same order: map and leader,
            // then for each of 8 heroes party, joined, level, exp, hp, mp and four slots of four
            // shorts, then the equipment text, item counts, key items, money, 64 story flags and
            // 30 script variables.
            out.writeByte(screen.map.mapId);
            out.writeByte(screen.activeHero);
            // Pixel positions are written as shorts, so they must stay within 32767.
            out.writeShort(leader.getX());
            out.writeShort(leader.getY());
            out.writeByte(leader.direction);
            for (int j = 0; j < 8; j++)
            {
                Hero hero = screen.heroes[j];
                out.writeByte(party[j]);
                out.writeByte(joined[j]);
                out.writeShort(hero.level);
                out.writeInt(hero.exp);
                out.writeShort(hero.hp);
                out.writeShort(hero.mp);
                for (int s = 0; s < 4; s++)
                {
                    out.writeShort(hero.equipIds[s]);
                    out.writeShort(hero.equipKinds[s]);
                    out.writeShort(hero.equipPlus[s]);
                    out.writeShort(hero.equipGrades[s]);
                }
                // Each slot has eight preference keys, j + slot * 8; slot 2, hero 3 uses 19.
                Platform.setPref(hero.level, 3169, j + (slot << 3));
                Platform.setPref(party[j], 25537, j + (slot << 3));
            }
            out.writeUTF(equipData.toString());
            // Counts are written as bytes and must stay below 128 to read back unchanged; drops
            // cap them at 99.
            for (int i = 0; i < itemTypeCount; i++) out.writeByte(itemCounts[i]);
            for (int i = 0; i < 4; i++) out.writeInt(keyItems[i]);
            out.writeInt(money);
            for (int i = 0; i < 64; i++) out.writeShort(Config.flags[i]);
            for (int i = 0; i < 30; i++) out.writeInt(screen.controller.vars[i]);
            byte[] data = bytes.toByteArray();
            RecordStore store = slotStore(slot);
            // The first save adds the store's first record, which gets id 1 in a new RecordStore;
            // later saves overwrite it.
            if (store.getNumRecords() == 0) store.addRecord(data, 0, data.length);
            else store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
            // The slot is marked as used only after its record is stored, and load checks this
            // mark. An exception thrown before this point leaves the slot unmarked.
            Platform.setPref(1, 1, slot);
            Platform.flush();
        }
        catch (Exception e)
        {
        }
    }

    // restores the game saved in the slot and opens it; an empty slot loads nothing
    public final void load(int slot)
    {
        // A slot without the mark that save sets is left alone.
        if (Platform.readValue(1, slot) == 0) return;
        try
        {
            RecordStore store = slotStore(slot);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            // The record's bytes are already in the stream, so the store can close before reading.
            store.closeRecordStore();
            // initHeroes runs before any field is read, and the saved values are then written over
            // the heroes.
            screen.initHeroes();
            int mapId = in.readByte();
            int active = in.readByte();
            int x = in.readShort();
            int y = in.readShort();
            int direction = in.readByte();
            for (int j = 0; j < 8; j++)
            {
                Hero hero = screen.heroes[j];
                party[j] = in.readByte();
                joined[j] = in.readByte();
                hero.level = in.readShort();
                hero.exp = in.readInt();
                hero.hp = in.readShort();
                hero.mp = in.readShort();
                for (int s = 0; s < 4; s++)
                {
                    hero.equipIds[s] = in.readShort();
                    hero.equipKinds[s] = in.readShort();
                    hero.equipPlus[s] = in.readShort();
                    hero.equipGrades[s] = in.readShort();
                }
            }
            equipData.append(in.readUTF());
            for (int i = 0; i < itemTypeCount; i++) itemCounts[i] = in.readByte();
            for (int i = 0; i < 4; i++) keyItems[i] = in.readInt();
            money = in.readInt();
            for (int i = 0; i < 64; i++) Config.flags[i] = in.readShort();
            for (int i = 0; i < 30; i++) screen.controller.vars[i] = in.readInt();
            screen.switchHero(active);
            // loadMap gets the tile; the exact pixel position and the facing are restored after
            // it.
            screen.loadMap(mapId, x / Tile.width, y / Tile.height);
            Hero leader = screen.heroes[active];
            leader.setX(x);
            leader.setY(y);
            leader.direction = direction;
            // Clearing sorted makes refresh build the line-up from the loaded party.
            sorted = false;
            refresh();
            mode = 0;
            GameScreen2.setMode(16);
            // a script left waiting by the game that was quit must not go on in the loaded one
            screen.controller.cancel();
        }
        catch (Exception e)
        {
        }
    }

    // the party's line-up: members in the party, at most five, in turn order by weight; it is
    // built again only when sorted has been cleared, and kept through the fight
    public final void refresh()
    {
        if (!sorted)
        {
            int n = 0;
            // Takes up to five party members in hero order; empty slots get -1.
            for (int j = 0; j < 8 && n < 5; j++) if (party[j] > 0) ids[n++] = (byte) j;
            for (int i = n; i < 5; i++) ids[i] = -1;
            // Insertion sort by weight, highest first. The strict > keeps equal weights in hero
            // order. Weights 10, 12, 11 end as 12, 11, 10.
            for (int i = 1; i < n; i++)
            {
                for (int k = i; k > 0 && screen.heroes[ids[k]].getWeight() > screen.heroes[ids[k - 1]].getWeight(); k--)
                {
                    byte swap = ids[k];
                    ids[k] = ids[k - 1];
                    ids[k - 1] = swap;
                }
            }
            sorted = true;
        }
        // These are recomputed on every call, even when the order is kept, so hp changes show at
        // once.
        for (int i = 0; i < 5; i++)
        {
            Hero hero = ids[i] < 0 ? null : screen.heroes[ids[i]];
            flags[i] = (byte) (hero != null && hero.hp > 0 ? 1 : 0);
            values[i] = hero == null ? 0 : hero.getValue();
            weights[i] = hero == null ? 0 : hero.getWeight();
        }
    }

    // damage of one blow: attack and a quarter of the power against half the defense, at least
    // 1, doubled by a critical hit, which comes at critRate percent
    static int damage(int attack, int power, int defense, int critRate)
    {
        // Attack 14, power 12 and defense 6 give 14 + 3 - 3 = 14, or 28 on a critical hit.
        // nextInt(100) gives 0..99, so a rate of 5 hits 5 percent of the time, 0 never and 100
        // always.
        int hit = Math.max(1, attack + power / 4 - defense / 2);
        return random.nextInt(100) < critRate ? hit * 2 : hit;
    }

    final void startBattle(int battle)
    {
        enemies = battles[battle];
        // Nine shorts per enemy: the generated fight of 18 shorts gives two enemies starting at 30
        // and 50 hp.
        enemyHp = new int[enemies.length / 9];
        for (int e = 0; e < enemyHp.length; e++) enemyHp[e] = enemies[e * 9 + 1];
        // Cleared so that each fight rebuilds the line-up from the current party.
        sorted = false;
        refresh();
        // slots[1], the revivals, starts each fight at 0.
        slots[0] = 0;
        slots[1] = 0;
        target = 0;
        log = "";
        // Phase 0 is entered at once, so the first living member holds the turn before state 3
        // shows.
        update(0);
        screen.setState(3);
    }

    private int enemiesLeft()
    {
        int n = 0;
        for (int e = 0; e < enemyHp.length; e++) if (enemyHp[e] > 0) n++;
        return n;
    }

    private int membersLeft()
    {
        int n = 0;
        for (int i = 0; i < 5; i++) if (flags[i] == 1) n++;
        return n;
    }

    /**
     * Phases: 0 the party's turn (slots[0] the member on turn), 1 the enemies strike back,
     * 2 victory, 3 defeat (the revival is asked), 4 the party revives and the fight goes on.
     */
    public final void update(int next)
    {
        phase = next;
        if (phase == 0)
        {
            while (slots[0] < 5 && flags[slots[0]] != 1) slots[0]++;
            // With no living member left to act, the enemies take their turn.
            if (slots[0] >= 5) update(1);
        }
        else if (phase == 1)
        {
            for (int e = 0; e < enemyHp.length; e++)
            {
                // A dead enemy skips its blow, and every enemy does once the party has fallen.
                if (enemyHp[e] <= 0 || membersLeft() == 0) continue;
                // A random slot, then forward to the next living member; the membersLeft check
                // above ensures one exists.
                int i = random.nextInt(5);
                while (flags[i] != 1) i = (i + 1) % 5;
                Hero hero = screen.heroes[ids[i]];
                // Enemies never strike a critical hit, since their rate is 0. Attack and power sit
                // at offsets 2 and 4 of the enemy's nine values.
                int hit = damage(enemies[e * 9 + 2], enemies[e * 9 + 4], hero.defense(), 0);
                hero.hp = Math.max(0, hero.hp - hit);
                log = screen.enemyNames.get(enemies[e * 9]) + ":" + screen.heroNames.get(ids[i]) + "-" + hit;
                // refresh clears the flag of a member at 0 hp before the next enemy picks a
                // target.
                refresh();
            }
            slots[0] = 0;
            // The fight is lost when no member lives; otherwise a new round starts at slot 0.
            if (membersLeft() == 0) update(3);
            else update(0);
        }
        else if (phase == 2)
        {
            int exp = 0;
            int gain = 0;
            for (int e = 0; e < enemyHp.length; e++)
            {
                exp += enemies[e * 9 + 5];
                gain += enemies[e * 9 + 6];
                // The drop chance is in percent. When that Platform value is set it is four times
                // as high, so 25 becomes 100, a sure drop.
                int chance = enemies[e * 9 + 8] * (Platform.readValue(115300, 9) > 0 ? 4 : 1);
                if (random.nextInt(100) < chance)
                {
                    int item = enemies[e * 9 + 7];
                    // Item counts stop at 99.
                    itemCounts[item] = Math.min(99, itemCounts[item] + 1);
                }
            }
            // Two further Platform values double the experience and quadruple the money.
            if (Platform.readValue(115300, 7) > 0) exp *= 2;
            if (Platform.readValue(115300, 8) > 0) gain *= 4;
            money += gain;
            for (int i = 0; i < 5; i++)
            {
                // Only members still alive at the win gain experience.
                if (flags[i] != 1) continue;
                Hero hero = screen.heroes[ids[i]];
                hero.exp += exp;
                // Each level costs level * 20 experience, and several can come at once. At level 1
                // with 50, 20 is paid and level 2 is reached with 30 left, which is short of the
                // 40 needed next.
                while (hero.exp >= hero.level * 20)
                {
                    hero.exp -= hero.level * 20;
                    hero.levelUp();
                }
            }
            log = "\u7ecf\u9a8c+" + exp + " \u94f6\u5b50+" + gain;
        }
        else if (phase == 3)
        {
            // A lost fight hands control to the shop's purchase with 16.
            screen.canvas.shop.buy(16, false, false);
        }
        else if (phase == 4)
        {
            // Dead members revive in line-up order at full hp, one per revival in slots[1], until
            // those run out. refresh then counts them as alive, and the round restarts at slot 0.
            for (int i = 0; i < 5 && slots[1] > 0; i++)
            {
                if (ids[i] < 0 || screen.heroes[ids[i]].hp > 0) continue;
                screen.heroes[ids[i]].hp = screen.heroes[ids[i]].maxHp();
                slots[1]--;
            }
            refresh();
            slots[0] = 0;
            update(0);
        }
    }

    // state 3: the fight
    public final void paintMenu(Graphics g)
    {
        // Keys count only once frameTimer passes 2; before that, key gets the value that the
        // checks below treat as no key.
        int key = screen.frameTimer > 2 ? Platform.pressedKey : 268435455;
        if (phase == 2 && key != 268435455)
        {
            // On the victory screen any key lets the script go on.
            screen.controller.resume();
            return;
        }
        if (phase == 0)
        {
            // Two key codes step the target back and two step it forward through the enemies.
            if (key == -1 || key == 50) target = Platform.prevIndex(target, enemyHp.length, true);
            if (key == -2 || key == 56) target = Platform.nextIndex(target, enemyHp.length, true);
            while (enemyHp[target] <= 0) target = (target + 1) % enemyHp.length;
            if (key == -6 || key == -5 || key == 53)
            {
                Hero hero = screen.heroes[ids[slots[0]]];
                // The enemy's defense is at offset 3, and the member's critical rate applies.
                int hit = damage(hero.attack(), hero.power(), enemies[target * 9 + 3], hero.critRate());
                enemyHp[target] = Math.max(0, enemyHp[target] - hit);
                log = screen.heroNames.get(ids[slots[0]]) + ":" + screen.enemyNames.get(enemies[target * 9]) + "-" + hit;
                // The turn moves on; update(0) skips fallen members and gives the enemies their
                // turn after the last.
                slots[0]++;
                // The fall of the last enemy wins the fight.
                if (enemiesLeft() == 0) update(2);
                else update(0);
            }
        }
        g.drawImage(screen.canvas.bgImages.get(4), 0, 0, 20);
        for (int e = 0; e < enemyHp.length; e++)
        {
            // During the party's turn the target and the member on turn are drawn in blue (255);
            // everything else is black.
            g.setColor(phase == 0 && e == target ? 255 : 0);
            g.drawString(screen.enemyNames.get(enemies[e * 9]) + " " + enemyHp[e], 120, 40 + e * 20, 17);
        }
        for (int i = 0; i < 5; i++)
        {
            if (ids[i] < 0) continue;
            Hero hero = screen.heroes[ids[i]];
            g.setColor(phase == 0 && i == slots[0] ? 255 : 0);
            g.drawString(screen.heroNames.get(ids[i]) + " " + hero.hp + "/" + hero.maxHp(), 120, 170 + i * 20, 17);
        }
        // The log of the last blow, or of the victory, sits in a panel at the bottom.
        drawPanel(g, 0, 274, 240, 24);
        g.setColor(5113350);
        g.drawString(log, 120, 278, 17);
        // setLeftKey gets the attack label only during the party's turn.
        if (phase == 0) GameScreen2.setLeftKey("\u653b\u51fb", 5113350);
    }
}
