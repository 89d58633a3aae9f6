import static org.junit.Assert.*;

import org.junit.Test;

public class ShopTest
{
    // a new game, at the shopkeeper who stands on that row of column 5
    static GameScreen shop(int row, int money) throws Exception
    {
        GameScreen game = GameMenuTest.withRewards();
        game.inventory.money = money;
        Harness.at(5, row + 1, 0);
        assertEquals(16, game.state);
        Harness.frames(3);
        return game;
    }

    static void buy()
    {
        Harness.press(-5);
        assertEquals(15, Harness.game().state);
        Harness.press(-5);
    }

    @Test
    public void equipmentShopSellsPlusFivePiecesOfItsTier() throws Exception
    {
        GameScreen game = shop(14, 1000);
        assertEquals(12, game.inventory.list.length());
        for (int i = 0; i < 13; i++) Harness.press(-2);
        assertEquals(11, game.cursor);
        for (int i = 0; i < 12; i++) Harness.press(-1);
        assertEquals(0, game.cursor);
        Harness.press(-2);
        buy();
        assertEquals(1000 - GameScreen.calcEquipValue(1, 5, 1), game.inventory.money);
        assertEquals("\u0001\u0000\u0005\u0001", game.inventory.equipData.substring(4));
        Harness.play(40);
        assertEquals(16, game.state);
        Harness.frames(3);
        Harness.press(-7);
        assertEquals(0, game.state);
    }

    @Test
    public void tooLittleMoneyBuysNothing() throws Exception
    {
        GameScreen game = shop(14, 10);
        buy();
        assertEquals("\u4f60\u7684\u94f6\u5b50\u4e0d\u591f", Harness.get(game, "dialogText"));
        assertEquals(10, game.inventory.money);
        assertEquals(4, game.inventory.equipData.length());
    }

    @Test
    public void itemShopAddsOneUpToNinetyNine() throws Exception
    {
        GameScreen game = shop(17, 1000);
        buy();
        assertEquals(4, game.inventory.itemCounts[0]);
        assertEquals(1000 - GameScreen.calcItemPrice(0), game.inventory.money);
        game.inventory.itemCounts[0] = 99;
        Harness.play(40);
        Harness.frames(3);
        buy();
        assertEquals(99, game.inventory.itemCounts[0]);
    }

    @Test
    public void sellingRemovesTheRecordForAQuarterOfItsValue() throws Exception
    {
        GameScreen game = shop(20, 0);
        assertEquals(1, game.inventory.list.length());
        buy();
        assertEquals(GameScreen.calcEquipValue(4, 2, 1) / 4, game.inventory.money);
        assertEquals(0, game.inventory.equipData.length());
        Harness.play(40);
        Harness.frames(3);
        Harness.press(-5);
        assertEquals(16, game.state);
    }
}
