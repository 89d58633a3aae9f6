import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * One bank file: a count, then that many entries of a length and bytes. An image entry holds
 * its width, height and ARGB colour; bank 'r' holds the data streams instead.
 */
public final class ImageBank
{
    private final char name;
    private int count;
    private final int preload;
    private byte[][] entries;
    private Image[] images;
    private int next;
    public Image lastImage;

    public ImageBank(char name, int count, int preload)
    {
        this.name = name;
        this.count = count;
        this.preload = preload;
    }

    private void read() throws IOException
    {
        if (entries != null) return;
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/" + name + ".bin"));
        entries = new byte[in.readShort()][];
        for (int i = 0; i < entries.length; i++)
        {
            entries[i] = new byte[in.readInt()];
            in.readFully(entries[i]);
        }
        in.close();
        if (count == 0) count = entries.length;
    }

    public final void load() throws IOException
    {
        read();
        images = new Image[count];
        for (int i = 0; i < preload; i++) get(i);
    }

    public final Image get(int i)
    {
        if (images[i] == null)
        {
            DataInputStream in = stream(i);
            try
            {
                int w = in.readShort();
                int h = in.readShort();
                int[] pixels = new int[w * h];
                int color = in.readInt();
                for (int p = 0; p < pixels.length; p++) pixels[p] = color;
                images[i] = Image.createRGBImage(pixels, w, h, true);
            }
            catch (IOException e)
            {
            }
        }
        return lastImage = images[i];
    }

    // forgets image i, or every image for -1
    public final void release(int i)
    {
        if (i >= 0) images[i] = null;
        else for (int j = 0; j < images.length; j++) images[j] = null;
    }

    // the next data stream of the bank
    public final DataInputStream openStream() throws IOException
    {
        read();
        return stream(next++);
    }

    final DataInputStream stream(int i)
    {
        return new DataInputStream(new ByteArrayInputStream(entries[i]));
    }

    // the stream that comes i entries after the ones openStream has given
    final DataInputStream streamAfter(int i)
    {
        return stream(next + i);
    }
}
