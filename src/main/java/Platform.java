/*
 * Runs the game's frame loop on its own thread and gives every screen static access to the shared
 * Graphics, the current key and a table of stored integers. Key events from the system thread are
 * buffered in nextKey and handed over once per frame under the canvas lock, so each press reaches
 * pressedKey for exactly one frame. The values table is loaded by init and written back by flush
 * as a single record: a count, then value and key pairs. Call init before reading the volume,
 * since that is where volume is loaded; quit stops the loop, saves the table, stops the music and
 * ends the MIDlet, in that order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The canvas and its frame loop, plus the helpers every screen shares: keys, drawing, stored
 * values (kept in a RecordStore) and the music.
 */
public final class Platform extends GameCanvas implements Runnable
{
    public static Font font = Font.getDefaultFont();
    public static Graphics graphics;
    /**
     * pressedKey lasts one frame and heldKey lasts until release; both start at the same value
     * that keyReleased and clearKey reset them to.
     */
    public static int pressedKey = 268435455;
    public static int heldKey = 268435455;
    public static int volume;
    private static MIDlet midlet;
    private static Hashtable values = new Hashtable();
    static SaveData music;
    final GameScreen2 screen;
    private static Thread loop;
    /**
     * Written on the event thread and read in frame, so both sides go through the canvas lock.
     */
    private int nextKey = 268435455;

    public Platform(MIDlet owner)
    {
        super(false);
        setFullScreenMode(true);
        midlet = owner;
        graphics = getGraphics();
        screen = new GameScreen2(this);
        // The first screen is only requested here; screen stays -1 until a frame applies it.
        GameScreen2.setMode(9);
    }

    final void start()
    {
        // A second start while the loop runs adds no thread; after stop clears loop, start makes a
        // new one.
        if (loop != null) return;
        loop = new Thread(this);
        loop.start();
    }

    final void stop()
    {
        // The running thread is not interrupted: it finishes its current frame and sleep, then
        // sees the change at its loop test and exits.
        loop = null;
    }

    public final void run()
    {
        Thread self = Thread.currentThread();
        // Comparing with this thread, not with null, also ends an old thread once a newer start
        // has replaced loop.
        while (loop == self)
        {
            long begin = System.currentTimeMillis();
            frame();
            // Paces frames to 66 ms: a 20 ms frame sleeps 46 ms, while a frame of 66 ms or more
            // does not sleep at all.
            long rest = 66 - (System.currentTimeMillis() - begin);
            try
            {
                if (rest > 0) Thread.sleep(rest);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    // one frame: take the key pressed since the last one, switch screen, draw it, show it (not
    // once quit has ended the MIDlet, when there is no display left to show it on)
    final void frame()
    {
        synchronized (this)
        {
            pressedKey = nextKey;
            // Resetting here means a press is reported in one frame only, even when no new key
            // comes.
            nextKey = 268435455;
        }
        screen.applyNextScreen();
        screen.paint(graphics);
        if (midlet != null) flushGraphics();
    }

    protected final synchronized void keyPressed(int keyCode)
    {
        nextKey = keyCode;
        heldKey = keyCode;
    }

    protected final void keyReleased(int keyCode)
    {
        // Any release clears heldKey, even while another key is still held.
        heldKey = 268435455;
    }

    protected final void hideNotify()
    {
        // The loading screen (-1 before its first frame, then 9) is not paused: its pause could
        // only leave to a main menu with nothing loaded, and loading goes on by itself.
        if (GameScreen2.screen != 6 && GameScreen2.nextScreen != 6 && GameScreen2.screen != -1 && GameScreen2.screen != 9) GameScreen2.setMode(6);
    }

    public static void clearKey(Object unused)
    {
        pressedKey = 268435455;
    }

    public static int nextIndex(int index, int count, boolean wrap)
    {
        // For example, nextIndex(4, 5, true) gives 0 and nextIndex(4, 5, false) stays at 4.
        if (index + 1 < count) return index + 1;
        return wrap ? 0 : index;
    }

    public static int prevIndex(int index, int count, boolean wrap)
    {
        if (index > 0) return index - 1;
        // For example, prevIndex(0, 5, true) gives 4, and with wrap false it stays at 0.
        return wrap ? count - 1 : index;
    }

    public static void fillScreen(int color)
    {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
    }

    public static void drawImage(Image img, int x, int y, int anchor)
    {
        graphics.drawImage(img, x, y, anchor);
    }

    public static void drawTransformed(Image img, int x, int y, int anchor, int transform)
    {
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    public static void drawImageClip(Image img, int x, int y, int srcX, int srcY, int width, int height)
    {
        // Anchor 20 is TOP | LEFT and transform 0 is no transform, so the source rectangle is
        // copied as it is with its top-left corner at x, y.
        graphics.drawRegion(img, srcX, srcY, width, height, 0, x, y, 20);
    }

    // plays that music; null stops it
    public static void setDisplayable(SaveData track)
    {
        if (music != null) music.stop();
        music = track;
        if (music != null) music.play();
    }

    public static int readValue(int key, int index)
    {
        // Keys are combined by addition, so (3, 2) and (5, 0) read and write the same slot 5; a
        // missing slot reads as 0.
        Integer value = (Integer) values.get(new Integer(key + index));
        return value == null ? 0 : value.intValue();
    }

    public static void setPref(int value, int key, int index)
    {
        values.put(new Integer(key + index), new Integer(value));
    }

    // reads the stored values; key 0 keeps the volume
    public static void init()
    {
        // Replacing the table drops anything setPref stored before init.
        values = new Hashtable();
        try
        {
            RecordStore store = RecordStore.openRecordStore("values", true);
            if (store.getNumRecords() > 0)
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                // Each pair is read as value, then key, matching the order flush writes; index 0
                // is used because the stored key already includes its index.
                for (int n = in.readInt(); n > 0; n--) setPref(in.readInt(), in.readInt(), 0);
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
        // With no record, or an error while reading, volume is 0.
        volume = readValue(0, 0);
    }

    public static void flush()
    {
        // Volume is copied into key 0 first so it is part of what is written.
        setPref(volume, 0, 0);
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(values.size());
            for (Enumeration keys = values.keys(); keys.hasMoreElements();)
            {
                Object key = keys.nextElement();
                out.writeInt(((Integer) values.get(key)).intValue());
                out.writeInt(((Integer) key).intValue());
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("values", true);
            // Only record 1 is used: the first save adds it and later saves overwrite it.
            if (store.getNumRecords() == 0) store.addRecord(data, 0, data.length);
            else store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    public static void quit()
    {
        // The loop is stopped before the MIDlet is destroyed; clearing midlet afterwards keeps any
        // frame still running from calling flushGraphics.
        loop = null;
        flush();
        setDisplayable(null);
        midlet.notifyDestroyed();
        midlet = null;
    }
}
