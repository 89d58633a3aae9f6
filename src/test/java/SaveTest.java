import static org.junit.Assert.*;

import org.junit.Test;

public class SaveTest
{
    // a new game, in the system menu with the cursor on that entry
    static GameScreen systemMenu(int entry) throws Exception
    {
        GameScreen game = GameMenuTest.withRewards();
        GameMenuTest.open(12);
        for (int i = 0; i < entry; i++) Harness.press(-2);
        return game;
    }

    // a new game, paid for saving and saved in the first slot
    static GameScreen savedInFirstSlot() throws Exception
    {
        GameScreen game = systemMenu(0);
        game.canvas.shop = new PayingShop(game.canvas);
        Harness.press(-5);
        Harness.frames(3);
        Harness.press(-5);
        return game;
    }

    @Test
    public void systemMenuWrapsAndGoesBack() throws Exception
    {
        GameScreen game = systemMenu(0);
        Harness.press(-1);
        assertEquals(2, game.cursor);
        Harness.press(-2);
        assertEquals(0, game.cursor);
        Harness.press(-7);
        assertEquals(8, game.state);
    }

    @Test
    public void savingIsAPurchaseThatUnpaidOpensNoSlots() throws Exception
    {
        GameScreen game = systemMenu(0);
        Harness.press(-5);
        assertEquals(12, game.state);
        assertEquals(1, Platform.readValue(115236, 0));
        game.canvas.shop = new PayingShop(game.canvas);
        Harness.press(-5);
        assertEquals(18, game.state);
        assertEquals(1, Platform.readValue(115300, 11));
    }

    @Test
    public void saveThenLoadGivesBackTheGame() throws Exception
    {
        GameScreen game = systemMenu(0);
        Platform.setPref(1, 115300, 11);
        Harness.press(-5);
        Harness.frames(3);
        Harness.press(-2);
        Hero hero = game.heroes[0];
        hero.setX(200);
        hero.level = 7;
        hero.hp = 33;
        hero.equipGrades[0] = 3;
        game.inventory.party[2] = 1;
        game.inventory.money = 4321;
        game.inventory.itemCounts[5] = 9;
        game.controller.vars[3] = 12;
        Harness.press(-5);
        assertEquals("\u5b58\u50a8\u5b8c\u6210\uff01", Harness.get(game, "dialogText"));
        assertEquals(1, Platform.readValue(1, 1));
        assertEquals(7, Platform.readValue(3169, 8));
        assertEquals(1, Platform.readValue(25537, 10));
        Harness.frames(20);
        assertEquals(18, game.state);
        Harness.frames(3);
        Harness.press(-2);
        Harness.press(-5);
        assertEquals(13, game.subMenu);
        Harness.press(-7);
        assertEquals(18, game.state);

        Harness.platform = new Platform(Harness.midlet);
        Harness.menu();
        Harness.press(-1);
        Harness.press(-5);
        Harness.frames(3);
        Harness.press(-5);
        assertEquals(22, Harness.screen());
        Harness.press(-2);
        Harness.press(-5);
        Harness.frames(1);
        game = Harness.game();
        assertEquals(16, Harness.screen());
        assertEquals(0, game.state);
        hero = game.heroes[0];
        assertEquals(200, hero.getX());
        assertEquals(7, hero.level);
        assertEquals(33, hero.hp);
        assertEquals(3, hero.equipGrades[0]);
        assertEquals(1, game.inventory.party[2]);
        assertEquals(4321, game.inventory.money);
        assertEquals(9, game.inventory.itemCounts[5]);
        assertEquals(12, game.controller.vars[3]);
        assertEquals("\u0004\u0001\u0002\u0001", game.inventory.equipData.toString());
        assertEquals(1, Config.flags[1]);
        assertEquals(0, game.map.mapId);
    }

    @Test
    public void loadingFromTheTitleDropsTheScriptThatWasWaiting() throws Exception
    {
        GameScreen game = savedInFirstSlot();
        for (int i = 0; i < 3; i++)
        {
            Harness.frames(20);
            Harness.press(-7);
        }
        Harness.at(25, 25, 0);
        assertEquals(1, game.state);
        Harness.platform.hideNotify();
        Harness.frames(1);
        Harness.press(-7);
        Harness.until(2, 2);
        Harness.press(-1);
        Harness.press(-5);
        Harness.frames(3);
        Harness.press(-5);
        Harness.frames(1);
        assertEquals(0, game.state);
        Harness.press(49);
        assertEquals("1 0", Harness.play(100));
    }

    @Test
    public void savesPurchasesAndVolumeSurviveARestart() throws Exception
    {
        GameScreen game = savedInFirstSlot();
        Platform.volume = 48;
        Harness.midlet.destroyApp(true);
        Platform.volume = 0;
        Harness.platform = new Platform(Harness.midlet);
        Harness.until(7, 20);
        assertEquals(1, Platform.readValue(1, 0));
        assertEquals(1, Platform.readValue(115300, 11));
        assertEquals(48, Platform.volume);
    }

    @Test
    public void soundBoxChangesTheVolumeAndReturns() throws Exception
    {
        GameScreen game = systemMenu(1);
        Harness.press(-5);
        assertEquals(14, game.state);
        Platform.volume = 32;
        Harness.press(-4);
        assertEquals(48, Platform.volume);
        Harness.press(-3);
        Harness.press(-3);
        assertEquals(16, Platform.volume);
        Harness.press(-5);
        assertEquals(12, game.state);
    }

    @Test
    public void restGoesToTheMainMenu() throws Exception
    {
        GameScreen game = systemMenu(2);
        Harness.press(-5);
        assertEquals(15, game.state);
        Harness.press(-7);
        assertEquals(12, game.state);
        Harness.frames(3);
        Harness.press(-2);
        Harness.press(-2);
        Harness.press(-5);
        Harness.press(-5);
        Harness.until(2, 2);
    }
}
