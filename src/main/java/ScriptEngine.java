/*
 * Loads a script as its entry point and rows of shorts, then interprets it from a given row inside
 * the caller's call until an instruction ends it or opens a screen. Screens then report back
 * through resume, act, back or cancel, which either continue the same loop or hand control to the
 * map with state 0. Script state is split between the engine's own vars and the shared
 * Config.flags, which the trigger logic also reads.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Runs the story script. Each instruction is a row of shorts, an opcode and its arguments, and
 * the pointer counts rows, so the jumps that follow a choice are picked by pointer + cursor.
 * An instruction that opens a screen leaves the script pending until that screen calls resume.
 */
public final class ScriptEngine
{
    /**
     * Each constant is the first short of a row; the meaning of the shorts after it depends on the
     * case in execute.
     */
    static final int END = 0, DIALOG = 1, MESSAGE = 2, QUESTION = 3, CHOICES = 4, NARRATION = 5,
            REWARD = 6, TRANSITION = 7, LOAD_MAP = 8, SWITCH_HERO = 9, MOVE = 10, MOVE_MANY = 11,
            DELAY = 12, SHOP = 13, BATTLE = 14, OVERVIEW = 15, THE_END = 16, JOIN = 17, FLAG = 18,
            VAR = 19, JUMP = 20, IF_FLAG = 21, IF_VAR = 22, PURCHASE = 23;

    private final GameScreen game;
    private short[][] code;
    private boolean running;
    /**
     * Row index of the PURCHASE row last run, which back stores in pointer when the purchase is
     * refused.
     */
    private int gate;
    public int entryPoint;
    public int pointer;
    /**
     * Thirty script variables, indexed by the first argument of VAR and IF_VAR.
     */
    public int[] vars = new int[30];
    public boolean pending;
    public int delay;
    public boolean paused;
    public boolean skipping;
    public int waitFrames;
    public int waitTarget;
    public boolean triggered;
    public int triggerId;
    /**
     * -1 means no trigger has been refused.
     */
    public int refused = -1;

    public ScriptEngine(GameScreen game)
    {
        this.game = game;
    }

    public final void load(DataInputStream in) throws IOException
    {
        // Layout: entry point as a short, row count as a short, then for each row its length as a
        // byte followed by that many shorts.
        entryPoint = in.readShort();
        code = new short[in.readShort()][];
        for (int i = 0; i < code.length; i++)
        {
            code[i] = new short[in.readByte()];
            for (int k = 0; k < code[i].length; k++) code[i][k] = in.readShort();
        }
    }

    public final void run(int pc)
    {
        pointer = pc;
        running = true;
        // Clearing pending lets a new run start even if an earlier instruction was still waiting.
        pending = false;
        execute();
    }

    // goes on after the screen that waited; with no script running, back to the map
    public final void resume()
    {
        if (!running)
        {
            game.setState(0);
            return;
        }
        pending = false;
        execute();
    }

    public final void cancel()
    {
        // Unlike back, pointer is left where it was.
        running = false;
        pending = false;
        game.setState(0);
    }

    // the purchase the script asked for went through
    public final void act()
    {
        // A purchase that goes through simply continues the script after the PURCHASE row.
        resume();
    }

    // the purchase was refused: the script stops before its gate, and the trigger asks again
    // once the hero has left it and comes back
    public final void back()
    {
        pointer = gate;
        running = false;
        pending = false;
        if (triggered)
        {
            // Clearing the trigger's flag and noting it in refused lets that trigger fire again
            // later.
            Config.flags[triggerId] = 0;
            refused = triggerId;
        }
        game.setState(0);
    }

    private void execute()
    {
        while (running && !pending)
        {
            // pointer is advanced before the instruction runs, so jumps set an absolute row and
            // PURCHASE finds its own row at pointer - 1.
            short[] op = code[pointer++];
            switch (op[0])
            {
            case END:
                running = false;
                triggered = false;
                game.setState(0);
                return;
            case DIALOG:
                pending = true;
                game.startDialog(op[1], 0);
                break;
            case MESSAGE:
                // A message of kind 3 does not wait: the loop goes straight on to the next row.
                pending = op[2] != 3;
                game.showSceneMessage(op[1], op[2]);
                break;
            case QUESTION:
                pending = true;
                game.askQuestion(op[1], op[2]);
                break;
            case CHOICES:
                pending = true;
                game.showChoices(op[1], op[2], op[3]);
                break;
            case NARRATION:
                pending = true;
                game.showNarration(op[1], op[2]);
                break;
            case REWARD:
                pending = true;
                game.showReward(op[1], op[2], op[3], op[4]);
                break;
            case TRANSITION:
                pending = true;
                game.startTransition(op[1]);
                game.setState(6);
                break;
            case LOAD_MAP:
                // LOAD_MAP, SWITCH_HERO, JOIN, FLAG, VAR and the jumps set no pending, so several
                // of them run in one call.
                game.loadMap(op[1], op[2], op[3]);
                break;
            case SWITCH_HERO:
                game.switchHero(op[1]);
                break;
            case MOVE:
                pending = true;
                game.multiSelect = false;
                game.selHero = op[1];
                game.moveCol = op[2];
                game.moveFrames = op[3];
                game.setState(7);
                break;
            case MOVE_MANY:
                pending = true;
                game.multiSelect = true;
                game.selHero = op[1];
                game.selHeroAlt = op[2];
                game.rangeStart = op[3];
                game.rangeEnd = op[4];
                game.moveCol = op[5];
                game.moveFrames = op[6];
                game.setState(7);
                break;
            case DELAY:
                pending = true;
                delay = op[1];
                game.setState(5);
                break;
            case SHOP:
                // the shop hands back to the map, so the script ends here
                running = false;
                game.menuChoice = op[1];
                game.slotPos = op[2];
                game.tierLevel = op[3];
                game.setState(16);
                return;
            case BATTLE:
                pending = true;
                game.inventory.startBattle(op[1]);
                break;
            case OVERVIEW:
                pending = true;
                game.setState(19);
                break;
            case THE_END:
                running = false;
                game.setState(22);
                return;
            case JOIN:
                game.inventory.party[op[1]] = op[2];
                game.inventory.joined[op[1]] = op[2];
                game.inventory.refresh();
                break;
            case FLAG:
                Config.flags[op[1]] = op[2];
                break;
            case VAR:
                vars[op[1]] = op[2];
                break;
            case JUMP:
                pointer = op[1];
                break;
            case IF_FLAG:
                // For example, row {21, 5, 40} goes to row 40 when flag 5 is non-zero and
                // otherwise falls through to the next row.
                if (Config.flags[op[1]] != 0) pointer = op[2];
                break;
            case IF_VAR:
                // For example, row {22, 2, 1, 30} goes to row 30 only when vars[2] equals 1.
                if (vars[op[1]] == op[2]) pointer = op[3];
                break;
            case PURCHASE:
                pending = true;
                gate = pointer - 1;
                game.canvas.shop.buy(op[1], false, false);
                // Returns so that nothing after the buy call runs in this pass; the script waits
                // for act or back.
                return;
            // Unknown opcodes are skipped and execution moves to the next row.
            default:
                break;
            }
        }
    }
}
