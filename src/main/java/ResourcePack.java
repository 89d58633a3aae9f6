import java.io.DataInputStream;
import java.io.IOException;

/** A table of strings read from one data stream: a count, then that many UTF strings. */
public final class ResourcePack
{
    public int count;
    private String[] strings;

    public ResourcePack(DataInputStream in) throws IOException
    {
        count = in.readShort();
        strings = new String[count];
        for (int i = 0; i < count; i++) strings[i] = in.readUTF();
    }

    public final String get(int i)
    {
        return strings[i];
    }

    /**
     * Wraps text to width pixels in at most maxLines lines and returns {lines, len0, len1, ...}.
     * The colour markers 'A' to 'D' count as characters but take no width.
     */
    public static byte[] wrapLines(String text, int width, int maxLines)
    {
        byte[] result = new byte[maxLines + 1];
        int lineWidth = 0;
        for (int i = 0; i < text.length() && result[0] < maxLines; i++)
        {
            char c = text.charAt(i);
            int w = c >= 'A' && c <= 'D' ? 0 : Platform.font.charWidth(c);
            if (lineWidth + w > width)
            {
                result[0]++;
                lineWidth = 0;
                if (result[0] == maxLines) break;
            }
            result[result[0] + 1]++;
            lineWidth += w;
        }
        if (result[0] < maxLines && result[result[0] + 1] > 0) result[0]++;
        return result;
    }
}
