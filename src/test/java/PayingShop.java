/** Billing that pays every purchase, for the tests only. */
class PayingShop extends Shop
{
    PayingShop(GameScreen2 canvas)
    {
        super(canvas);
    }

    public void buy(int option, boolean a, boolean b)
    {
        canvas.applyCheat(option);
    }
}
