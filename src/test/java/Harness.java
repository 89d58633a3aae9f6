import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet once in MicroEmulator's headless device inside the test JVM, then stops its
 * frame loop so that each test drives the frames itself, from a new Platform each time.
 */
class Harness
{
    static GameMIDlet midlet;
    static Platform platform;

    static synchronized void boot() throws Exception
    {
        if (midlet != null) return;
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "GameMIDlet"});
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        midlet.platform.stop();
        Thread.sleep(300);
    }

    // a new game session on the loading screen, with nothing stored
    static Platform start() throws Exception
    {
        boot();
        String[] stores = javax.microedition.rms.RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) javax.microedition.rms.RecordStore.deleteRecordStore(stores[i]);
        platform = new Platform(midlet);
        return platform;
    }

    // from the start to the main menu
    static void toMenu() throws Exception
    {
        start();
        menu();
    }

    // from the loading screen to the main menu
    static void menu()
    {
        until(7, 20);
        press(-5);
        frames(51);
        press(-5);
        until(2, 2);
    }

    // a new game, through the story intro, to the map
    static GameScreen newGame() throws Exception
    {
        toMenu();
        press(-5);
        for (int i = 0; i < 400 && game().state == 17; i++) press(-5);
        return game();
    }

    // confirms every screen the script opens until it hands back; the states it went through
    static String play(int max)
    {
        StringBuffer states = new StringBuffer();
        for (int i = 0, last = -1; i < max; i++)
        {
            int state = game().state;
            if (state != last) states.append(state).append(' ');
            last = state;
            if (state == 0 || state == 16 || state == 20 || state == 22) break;
            press(-5);
        }
        return states.toString().trim();
    }

    // puts the walking hero on a tile, facing a direction, and lets one frame check the triggers
    static void at(int col, int row, int direction)
    {
        Hero hero = game().heroes[game().activeHero];
        hero.setX(col * 16);
        hero.setY(row * 16);
        hero.direction = direction;
        frames(1);
    }

    static void frames(int n)
    {
        for (int i = 0; i < n; i++) platform.frame();
    }

    static void press(int key)
    {
        platform.keyPressed(key);
        platform.frame();
        platform.keyReleased(key);
    }

    static void hold(int key, int n)
    {
        platform.keyPressed(key);
        for (int i = 0; i < n; i++) platform.frame();
        platform.keyReleased(key);
    }

    static void until(int screen, int max)
    {
        for (int i = 0; i < max && screen() != screen; i++) platform.frame();
        if (screen() != screen) throw new AssertionError("screen " + screen() + ", not " + screen);
    }

    static int screen()
    {
        return GameScreen2.screen;
    }

    static GameScreen game()
    {
        return platform.screen.game;
    }

    static Object get(Object owner, Class type, String name)
    {
        try
        {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    static Object get(Object owner, String name)
    {
        return get(owner, owner.getClass(), name);
    }
}
