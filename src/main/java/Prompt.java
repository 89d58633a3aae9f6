/** Holds the choice of the prompt shown on the overlay page. */
public final class Prompt
{
    public static int selection;
}
