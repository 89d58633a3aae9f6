/*
 * Builds every resource file the game reads, all in one output directory. main creates the
 * directory, has dataBank write bank 'r', has images write one placeholder bank per letter, and
 * has music write the track. write gives each bank a short entry count and an int length before
 * each entry. dataBank first fills the static lists scenes, code and labels through scene, label
 * and op, and only afterwards serialises them, so at turns a label name into a row index once
 * every label exists. Stream is the big-endian writer behind every entry.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes the game's bank files: bank 'r' holds the data streams in the order the loading
 * screen reads them, then the maps; the other banks hold blank placeholder images (a size and
 * a colour each); music0.mid is a silent placeholder track.
 * Usage: java src/build/DataGen.java OUTPUT_DIRECTORY
 */
public class DataGen {
    /**
     * The target directory, set once by main; write and music open their files inside it.
     */
    static File out;

    public static void main(String[] args) throws IOException {
        // args[0] is required: with no argument this throws before any file is made. mkdirs also
        // creates missing parent directories.
        out = new File(args[0]);
        out.mkdirs();
        dataBank();
        images('h', 15, i -> new int[] {240, 320});
        images('p', 89, DataGen::panelSize);
        images('m', 30, i -> new int[] {16, 16});
        images('b', 229, i -> new int[] {16, 16});
        images('u', 51, i -> new int[] {32, 16});
        // A count of 0 writes a bank that holds only its zero count; ImageBank takes a 0 count as
        // the file's own count, so it loads no images.
        images('d', 0, i -> new int[] {16, 16});
        // Only indices 34 and 35 of bank 's' are wide strips, 256 and 544 pixels; every other
        // index is 16 by 16.
        images('s', 36, i -> i == 34 ? new int[] {256, 32} : i == 35 ? new int[] {544, 32} : new int[] {16, 16});
        music();
    }

    /**
     * Maps an image index to {width, height}, so each bank can pass a lambda or a method reference
     * such as panelSize.
     */
    interface Size { int[] of(int i); }

    /**
     * Indices are tested top to bottom and the first match wins; any index not listed, such as 1,
     * 2 or 28 to 39, falls through to 24 by 24.
     */
    static int[] panelSize(int i) {
        if (i == 0) return new int[] {16, 8};
        if (i >= 3 && i <= 9) return new int[] {40, 60};
        if (i == 10 || i == 11) return new int[] {60, 80};
        if (i == 12) return new int[] {70, 40};
        if (i >= 13 && i <= 16) return new int[] {160, 60};
        if (i >= 17 && i <= 27) return new int[] {60, 60};
        if (i == 40) return new int[] {120, 40};
        if (i >= 41 && i <= 47) return new int[] {40, 40};
        if (i >= 48 && i <= 50) return new int[] {60, 70};
        if (i == 61 || i == 62) return new int[] {160, 20};
        if (i == 64) return new int[] {40, 40};
        if (i == 67) return new int[] {12, 12};
        if (i == 65) return new int[] {120, 32};
        if (i == 66) return new int[] {120, 40};
        if (i >= 69 && i <= 74) return new int[] {60, 80};
        if (i == 78 || i == 79) return new int[] {8, 14};
        if (i == 80) return new int[] {29, 90};
        if (i == 82) return new int[] {240, 80};
        return new int[] {24, 24};
    }

    static void images(char bank, int count, Size size) throws IOException {
        List<byte[]> entries = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Stream s = new Stream();
            int[] wh = size.of(i);
            s.shorts(wh[0], wh[1]);
            // The colour depends on the bank letter and the index, so neighbouring images differ.
            // For bank 'h' (char 104) and index 0, c is 3224: red is 40 + 164 = 204, green 40 +
            // 22568 % 180 = 108, blue 40 + 41912 % 180 = 192.
            int c = bank * 31 + i * 67;
            // Shift binds tighter than |, so each channel lands in its own byte. Every channel
            // stays in 40..219, and alpha is fully opaque.
            s.out.writeInt(0xff000000 | (40 + c % 180) << 16 | (40 + c * 7 % 180) << 8 | (40 + c * 13 % 180));
            entries.add(s.bytes());
        }
        write(bank, entries);
    }

    static void write(char bank, List<byte[]> entries) throws IOException {
        // ImageBank reads this layout back: a short entry count, then per entry an int length and
        // the bytes. The count must fit a short, since the reader uses readShort.
        DataOutputStream f = new DataOutputStream(new FileOutputStream(new File(out, bank + ".bin")));
        f.writeShort(entries.size());
        for (byte[] e : entries) {
            f.writeInt(e.length);
            f.write(e);
        }
        f.close();
    }

    // a MIDI file of one track that only rests for a few seconds
    static void music() throws IOException {
        DataOutputStream f = new DataOutputStream(new FileOutputStream(new File(out, "music0.mid")));
        f.writeBytes("MThd");
        // Header per the standard MIDI format: length 6, then format 0, one track and 96 ticks a
        // quarter note.
        f.writeInt(6);
        f.writeShort(0);
        f.writeShort(1);
        f.writeShort(96);
        f.writeBytes("MTrk");
        // One delta time, 0x83 0x60 as a variable-length number (3 * 128 + 96 = 480 ticks), then
        // the end-of-track meta event. At the default tempo that is five quarter notes, 2.5
        // seconds of silence.
        byte[] track = {(byte) 0x83, 0x60, (byte) 0xff, 0x2f, 0x00};
        f.writeInt(track.length);
        f.write(track);
        f.close();
    }

    /**
     * Collects one entry in memory. Each value is written big-endian and cut to its width, so -1
     * passed to bytes becomes 0xff and reads back as -1 with readByte. Each writer returns this so
     * that calls chain.
     */
    static class Stream {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        Stream bytes(int... v) throws IOException { for (int x : v) out.writeByte(x); return this; }
        Stream shorts(int... v) throws IOException { for (int x : v) out.writeShort(x); return this; }
        /**
         * Called with no arguments, this non-varargs overload is chosen over bytes(int...), so
         * s.bytes() returns the buffer instead of writing nothing.
         */
        byte[] bytes() { return bytes.toByteArray(); }
    }

    static byte[] table(String... strings) throws IOException {
        Stream s = new Stream();
        // A short count, then each string through writeUTF, which prefixes its encoded length; a
        // string of more than 65535 encoded bytes throws.
        s.shorts(strings.length);
        for (String t : strings) s.out.writeUTF(t);
        return s.bytes();
    }

    static byte[] rows(Stream s, int[][] rows) throws IOException {
        // A byte row count, then per row a byte length and its shorts. Inventory.readRows reads
        // the counts with signed readByte, so they must stay at most 127.
        s.bytes(rows.length);
        for (int[] r : rows) {
            s.bytes(r.length);
            s.shorts(r);
        }
        // Returns the whole buffer of s, not only these rows, so a second call on the same stream
        // returns both tables.
        return s.bytes();
    }

    // ---- the story script: rows of shorts, jumps and triggers name labels ----
    static final int END = 0, DIALOG = 1, MESSAGE = 2, QUESTION = 3, CHOICES = 4, NARRATION = 5,
            REWARD = 6, TRANSITION = 7, LOAD_MAP = 8, SWITCH_HERO = 9, MOVE = 10, MOVE_MANY = 11,
            DELAY = 12, SHOP = 13, BATTLE = 14, OVERVIEW = 15, THE_END = 16, JOIN = 17, FLAG = 18,
            VAR = 19, JUMP = 20, IF_FLAG = 21, IF_VAR = 22, PURCHASE = 23;
    /**
     * Each row is an opcode followed by its operands, each an Integer or a label name.
     */
    static List<Object[]> code = new ArrayList<>();
    static Map<String, Integer> labels = new HashMap<>();

    /**
     * A label names the row that the next op adds; defining a name again overwrites it.
     */
    static void label(String name) { labels.put(name, code.size()); }
    static void op(Object... row) { code.add(row); }

    /**
     * A label name becomes its row index; a name never defined unboxes null and throws
     * NullPointerException.
     */
    static int at(Object v) { return v instanceof String ? labels.get(v) : (Integer) v; }

    // the scenes: each a list of {speaker, line}; a scene's first line also serves messages,
    // questions and choices
    static List<Object[][]> scenes = new ArrayList<>();

    static int scene(Object... speakerAndLines) {
        // Arguments pair up as speaker and line, and an odd trailing argument is dropped by the
        // integer division. opening passes six, giving three lines at scene index 0.
        Object[][] lines = new Object[speakerAndLines.length / 2][];
        for (int i = 0; i < lines.length; i++) lines[i] = new Object[] {speakerAndLines[2 * i], speakerAndLines[2 * i + 1]};
        scenes.add(lines);
        return scenes.size() - 1;
    }

    static void dataBank() throws IOException {
        // speakers: 0 阿青, 1 老者, 2 小梅, 3 村民, 4 山贼; the first three have portraits, the
        // heroes 阿青 and 小梅 the ones of their hero index that the status screen shows
        int opening = scene(0, "A这一天A\u3002清晨的村子格外安静，阿青推开家门，看见远处的山头升起了一缕黑烟。", 2, "阿青哥，村口的老者在找你，说是有要紧的事。", 0, "我这就去。");
        int arrive = scene(3, "村口有位老者在等你\u3002");
        int ask = scene(1, "年轻人，能帮我送一封信到山洞里去吗？");
        int refuse = scene(1, "唉，那就算了，我另找别人吧\u3002");
        int east = scene(3, "去东边");
        int west = scene(3, "去西边");
        int stay = scene(3, "留在原地");
        int wentEast = scene(3, "你向东走去\u3002");
        int wentWest = scene(3, "你向西走去\u3002");
        int stayed = scene(3, "你留了下来\u3002");
        int askWay = scene(3, "问路");
        int leave = scene(3, "告辞");
        int wayTold = scene(3, "山洞就在东南边\u3002", 0, "多谢\u3002");
        int elder = scene(1, "这是信，还有这些东西，路上用得着\u3002", 0, "放心吧\u3002");
        int joinScene = scene(2, "阿青哥，我跟你一起去！", 0, "好，路上小心\u3002");
        int villager = scene(3, "听说山洞里有山贼出没\u3002");
        int bandits = scene(4, "此山是我开，留下买路钱！", 0, "休想！");
        int won = scene(4, "好汉饶命，我们再也不敢了！");
        int gateText = scene(3, "山洞深处被一道石门挡住了\u3002");
        int ending = scene(0, "石门打开了，信终于送到了\u3002");
        int hintFirst = scene(0, "先去村口找老者吧\u3002");
        // The second hint is never referred to by name; it is found as the scene after sceneBase.
        scene(0, "山洞在村子的东南边\u3002");
        // With the 22 scenes above, sceneBase is 20, the index of the first hint.
        int sceneBase = hintFirst;

        // the story
        label("entry");
        op(LOAD_MAP, 0, 10, 12);
        op(TRANSITION, 1);
        op(DIALOG, opening);
        op(MESSAGE, arrive, 3);
        op(VAR, 0, 0);
        op(END);

        label("elder");
        op(QUESTION, ask, refuse);
        op(DIALOG, elder);
        op(REWARD, 1, 0, 0, 0);
        op(REWARD, 0, 4, 2, 1);
        op(VAR, 0, 1);
        op(END);

        label("crossroads");
        // Each CHOICES row is followed by one JUMP row per choice it offers.
        op(CHOICES, east, west, stay);
        op(JUMP, "east");
        op(JUMP, "west");
        op(JUMP, "stay");
        label("east");
        op(MESSAGE, wentEast, 1);
        op(JUMP, "two");
        label("west");
        op(MESSAGE, wentWest, 1);
        op(JUMP, "two");
        // No JUMP follows the stay branch because label two names the very next row.
        label("stay");
        op(MESSAGE, stayed, 1);
        label("two");
        // The -1 leaves a third choice out, so only two JUMP rows follow.
        op(CHOICES, askWay, leave, -1);
        op(JUMP, "askWay");
        op(JUMP, "leave");
        // askWay names the row right after its own JUMP, and leave names the shared END.
        label("askWay");
        op(DIALOG, wayTold);
        label("leave");
        op(END);

        // Each shop label names a single SHOP row; map triggers start scripts at these rows.
        label("equipShop");
        op(SHOP, 0, 0, 1);
        label("itemShop");
        op(SHOP, 1, 1, 0);
        label("sellShop");
        op(SHOP, 2, 0, 0);
        // Two village triggers share this label, each with its own story flag.
        label("villager");
        op(DIALOG, villager);
        op(END);

        label("journey");
        op(DIALOG, joinScene);
        op(JOIN, 1, 1);
        op(MOVE, 12, 2, 8);
        op(MOVE_MANY, 12, 13, -1, -1, 1, 8);
        op(DELAY, 10);
        op(TRANSITION, 0);
        op(TRANSITION, 2);
        op(TRANSITION, 3);
        op(TRANSITION, 4);
        op(TRANSITION, 1);
        op(NARRATION, 0, 0);
        op(OVERVIEW);
        op(SWITCH_HERO, 1);
        op(LOAD_MAP, 1, 7, 15);
        op(TRANSITION, 1);
        op(END);

        label("cave");
        // IF_FLAG and FLAG use story flag 8, which none of the map triggers carries.
        op(IF_FLAG, 8, "gate");
        op(DIALOG, bandits);
        op(BATTLE, 0);
        op(FLAG, 8, 1);
        op(DIALOG, won);
        label("gate");
        op(MESSAGE, gateText, 1);
        op(PURCHASE, 1);
        op(DIALOG, ending);
        op(THE_END);

        List<byte[]> r = new ArrayList<>();
        // 1 item names
        r.add(table("金创药", "回气丹", "解毒草", "还魂香", "烤肉", "清水", "火折子", "地图"));
        // 2 item prices; equipment prices, kinds and values
        Stream items = new Stream().bytes(8, 4, 6, 5, 12, 3, 2, 4, 6).bytes(12);
        // Stream 2 matches Inventory.loadItems: a count of 8 items and their 8 prices, then a
        // count of 12 and a price, kind and value for each piece. All are read as signed bytes, so
        // each must stay at most 127. Kinds 0 to 3 choose the stat a piece adds to in Hero and its
        // stat name in Inventory.drawDetail.
        int[][] equipment = {{6, 0, 3}, {10, 0, 6}, {16, 0, 10}, {5, 1, 2}, {9, 1, 5}, {15, 1, 9},
                {4, 2, 1}, {8, 2, 3}, {13, 2, 6}, {7, 3, 2}, {11, 3, 4}, {17, 3, 7}};
        for (int[] e : equipment) items.bytes(e);
        r.add(items.bytes());
        // 3 equipment names
        r.add(table("木剑", "铁剑", "青钢剑", "布衣", "皮甲", "铁甲", "草鞋", "布靴", "快靴", "玉佩", "护身符", "银镯"));
        // 4 scene lines
        List<String> lines = new ArrayList<>();
        // Every scene's lines are flattened in scene order; stream 15 records where each scene
        // starts.
        for (Object[][] s : scenes) for (Object[] l : s) lines.add((String) l[1]);
        r.add(table(lines.toArray(new String[0])));
        // 5 heroes: start level, hp, mp, attack, defense, power, critical rate
        Stream heroes = new Stream().bytes(8);
        // Hero i starts at level 1 + 2i. Hero 2, for example, starts at level 5 with 120 hp, 40
        // mp, 14 attack, 10 defense, 12 power and a critical rate of 5.
        for (int i = 0; i < 8; i++) heroes.bytes(1 + 2 * i).shorts(100 + 10 * i, 30 + 5 * i, 12 + i, 8 + i, 10 + i, 5);
        r.add(heroes.bytes());
        // 6 a table nothing keeps
        r.add(table("\u3002"));
        // 7 enemy names
        r.add(table("山贼", "山贼头目"));
        // 8 what each hero's stats gain a level
        Stream growth = new Stream().bytes(8);
        // Hero.loadStats reads six bytes per hero. With 10 hp a level, hero 2's max hp at its
        // start level 5 is 120 + 10 * 4 = 160.
        for (int i = 0; i < 8; i++) growth.bytes(10, 3, 2, 2, 2, 0);
        r.add(growth.bytes());
        // 9 shops' stock, then fights: name, hp, attack, defense, power, exp, money, drop, chance
        Stream stock = new Stream();
        // Two shop rows: twelve equipment ids, then four item ids.
        rows(stock, new int[][] {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, {0, 1, 2, 3}});
        // One fight of 18 shorts, two enemies of nine values each. The first has hp 30, attack 14,
        // defense 4, power 4, 30 experience, 50 money, and item 0 dropped at 25 percent. This call
        // returns the shop rows too, which Inventory.load reads with two readRows calls.
        r.add(rows(stock, new int[][] {{0, 30, 14, 4, 4, 30, 50, 0, 25, 1, 50, 18, 6, 6, 50, 100, 3, 25}}));
        // 10 map types by map id; 11 riding by map type
        r.add(new Stream().bytes(2, 0, 2).bytes());
        // Stream 10 gives map 0 type 0 and map 1 type 2. Stream 11 is indexed by type, so type 0
        // allows riding (1) and type 2 does not (0).
        r.add(new Stream().bytes(4, 1, 1, 0, 0).bytes());
        // 12 the script
        Stream script = new Stream().shorts(labels.get("entry"), code.size());
        // The script header is the entry row and the row count. Each row follows as a byte length
        // and its values as shorts, with labels resolved through at.
        for (Object[] row : code) {
            script.bytes(row.length);
            for (Object v : row) script.shorts(at(v));
        }
        r.add(script.bytes());
        // 13 tips of the story intro
        r.add(table("很久以前", "在一个小山村里", "住着一个少年", "他叫阿青", "他每天上山砍柴", "日子平静如水",
                "直到有一天", "山那边来了一群人", "一切都变了", "故事从这里开始"));
        // 14 speaker names
        r.add(table("阿青", "老者", "小梅", "村民", "山贼"));
        // 15 scenes: portraits by speaker, then offsets, line counts and speakers
        Stream sc = new Stream().bytes(5, 0, 2, 1, -1, -1).shorts(scenes.size(), sceneBase, lines.size());
        // Stream 15 starts with 5, then per speaker a portrait: speaker 0 gets 0, speaker 1 gets
        // 2, speaker 2 gets 1, and the rest -1. Then come the scene count 22, sceneBase 20 and the
        // line count 28, then each scene's first line index. Scene 1 starts at 3, after the
        // opening's three lines.
        int offset = 0;
        for (Object[][] s : scenes) {
            sc.shorts(offset);
            offset += s.length;
        }
        for (Object[][] s : scenes) sc.bytes(s.length);
        // Per line the speaker byte, always followed by a 0 byte.
        for (Object[][] s : scenes) for (Object[] l : s) sc.bytes((Integer) l[0], 0);
        r.add(sc.bytes());
        // 16 help text
        r.add(table("【操作】", "方向键或2、4、6、8：行走", "5或确定键：确认", "左软键：商城", "右软键：菜单",
                "1：提示", "9：骑马", "", "【菜单】", "属性：查看队员与装备", "物品：查看物品与装备",
                "系统：存档、音效、休息", "", "【战斗】", "确定键：攻击", "上下：选择敌人",
                "【商店】", "确定键：购买或卖出", "右软键：离开"));
        // 17 menu labels, overlay page, system menu, purchase menu
        r.add(table("继续游戏", "新游戏", "音效设置", "游戏帮助", "更多游戏", "退出游戏",
                "更多精彩游戏，敬请期待", "存储进度", "音效设置", "休息一下",
                "购买三千两", "全员升级", "经验加倍", "金钱四倍", "宝物四倍", "召唤马匹"));
        // 18 hero names
        r.add(table("阿青", "小梅", "石头", "阿福", "云儿", "铁牛", "白衣", "老王"));
        // 19 narrations
        r.add(table("多年以后阿青仍记得那个夏天的山路"));
        // maps follow: 0 the village (30x30, scrolls), 1 the cave (15x20, one screen)
        r.add(map(30, 30, 0, 2, new int[][] {
                {12, 8, 8, 1, at("elder")}, {20, 12, -1, 2, at("crossroads")},
                {5, 14, 9, 3, at("equipShop")}, {5, 17, 10, 4, at("itemShop")}, {5, 20, 11, 5, at("sellShop")},
                {22, 22, 12, 10, at("villager")}, {23, 22, 13, 11, at("villager")},
                {25, 25, -1, 6, at("journey")}}));
        // Each trigger is column, row, person (-1 for none), story flag and script address, the
        // five shorts Config reads. Config keeps 64 flags and sets a trigger's flag when it runs,
        // so each flag must lie below 64, and triggers sharing a flag would run only once between
        // them.
        r.add(map(15, 20, 4, 5, new int[][] {{7, 5, -1, 7, at("cave")}}));
        // Bank 'r' holds 21 entries: the 19 streams, then the two maps.
        write('r', r);
    }

    // floor and wall tiles, walls round the edge; the village has a pond of animated water
    static byte[] map(int cols, int rows, int floor, int wall, int[][] triggers) throws IOException {
        // Both layers are row-major, with cell (x, y) at y * cols + x. cols and rows are written
        // as bytes and read by Config with readByte, so each must stay at most 127.
        byte[] tiles = new byte[cols * rows];
        byte[] pass = new byte[cols * rows];
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                boolean edge = x == 0 || y == 0 || x == cols - 1 || y == rows - 1;
                // Only the 30-column village gets the pond, an unwalkable 4 by 3 block at columns
                // 15 to 18 and rows 3 to 5. Its tiles alternate 20 and 21 by (x + y) % 2, for
                // example 20 at (15, 3) and 21 at (16, 3), and Config.paint swaps each pair on odd
                // ticks.
                boolean pond = cols == 30 && x >= 15 && x <= 18 && y >= 3 && y <= 5;
                tiles[y * cols + x] = (byte) (edge ? wall : pond ? 20 + (x + y) % 2 : floor);
                pass[y * cols + x] = (byte) (edge || pond ? 0 : 1);
            }
        }
        Stream s = new Stream().bytes(cols, rows);
        s.out.write(tiles);
        s.out.write(pass);
        s.bytes(triggers.length);
        // Trigger rows carry no length of their own; the reader takes exactly five shorts for
        // each.
        for (int[] t : triggers) s.shorts(t);
        return s.bytes();
    }
}
