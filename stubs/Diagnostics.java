/**
 * Stand-in for the outside report that the game sends once at start. Here the line is written
 * to standard output.
 */
public class Diagnostics
{
    public void report(String line)
    {
        System.out.println(line);
    }
}
