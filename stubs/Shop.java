/**
 * Stand-in for the phone operator's billing service, which cannot be had here. Every purchase
 * is answered as unpaid: the game is told through applyDebugCheat, as when the player declines
 * or the operator refuses.
 */
public class Shop
{
    protected final GameScreen2 canvas;

    public Shop(GameScreen2 canvas)
    {
        this.canvas = canvas;
    }

    public void buy(int option, boolean a, boolean b)
    {
        canvas.applyDebugCheat(option);
    }
}
