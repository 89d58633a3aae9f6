/*
 * Tests of the paid options. purchaseMenu() opens state 23 from the map with key -6. Each test
 * either keeps the default Shop, where a request goes unpaid and value 0 under key 115236 reads 1,
 * or swaps in PayingShop, whose buy calls applyCheat at once. Results are checked through
 * Platform.readValue on preference keys and through the state, money, levels and dialog text. Some
 * tests call applyCheat or applyDebugCheat directly, and the gate tests reuse BattleTest.cave() to
 * walk onto tile 7,5.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PurchaseTest
{
    static GameScreen purchaseMenu() throws Exception
    {
        GameScreen game = StoryTest.onMap();
        Harness.press(-6);
        assertEquals(23, game.state);
        Harness.frames(3);
        return game;
    }

    @Test
    public void purchaseMenuWrapsAsksTheBillingAndGoesBack() throws Exception
    {
        GameScreen game = purchaseMenu();
        // One -1 press wraps the cursor from the first entry to 5; -2 then moves it on before the
        // confirm.
        Harness.press(-1);
        assertEquals(5, game.cursor);
        Harness.press(-2);
        // Unpaid, the request only sets value 0 under 115236, and money stays at 10.
        Harness.press(-5);
        assertEquals(1, Platform.readValue(115236, 0));
        assertEquals(10, game.inventory.money);
        game.canvas.shop = new PayingShop(game.canvas);
        // Paid, the same entry adds 3000, giving 3010, and sets entry 5 under 115300 and value 0
        // under 115172.
        Harness.press(-5);
        assertEquals(3010, game.inventory.money);
        assertEquals(1, Platform.readValue(115300, 5));
        assertEquals(1, Platform.readValue(115172, 0));
        // Thirty frames later the game is back in state 0.
        Harness.frames(30);
        assertEquals(0, game.state);
    }

    @Test
    public void levelEntryOffersTheLevelPurchasesFirst() throws Exception
    {
        GameScreen game = purchaseMenu();
        game.canvas.shop = new PayingShop(game.canvas);
        Harness.press(-2);
        // At level 30 the level entry first sells entries 14 and then 15; only the third purchase
        // raises the level, to 31.
        game.heroes[0].level = 30;
        Harness.press(-5);
        assertEquals(1, Platform.readValue(115300, 14));
        // setState(23) reopens the menu directly between purchases, without the map.
        game.setState(23);
        Harness.frames(3);
        Harness.press(-2);
        Harness.press(-5);
        assertEquals(1, Platform.readValue(115300, 15));
        game.setState(23);
        Harness.frames(3);
        Harness.press(-2);
        Harness.press(-5);
        assertEquals(31, game.heroes[0].level);
        // At level 49 the entry refuses with a dialog and the level stays 49.
        game.heroes[0].level = 49;
        game.setState(23);
        Harness.frames(3);
        Harness.press(-2);
        Harness.press(-5);
        assertEquals("\u7b49\u7ea7\u5df2\u6ee1", Harness.get(game, "dialogText"));
        assertEquals(49, game.heroes[0].level);
    }

    @Test
    public void boughtEntriesAreNotOfferedAgain() throws Exception
    {
        GameScreen game = purchaseMenu();
        // With entry 7 already set, the entry two presses down no longer reaches the shop, and
        // value 0 under 115236 stays 0; one press further does reach it.
        Platform.setPref(1, 115300, 7);
        Harness.press(-2);
        Harness.press(-2);
        Harness.press(-5);
        assertEquals(0, Platform.readValue(115236, 0));
        Harness.press(-2);
        Harness.press(-5);
        assertEquals(1, Platform.readValue(115236, 0));
    }

    @Test
    public void paidOptionsHaveTheirEffects() throws Exception
    {
        GameScreen game = StoryTest.onMap();
        // applyCheat(6) raises hero 1 by a level once party[1] is set. Option 12 sets value 1
        // under key 1. Option 11 moves to state 18, sets entry 11 under 115300 and leaves 3 under
        // 115172.
        game.inventory.party[1] = 1;
        int level = game.heroes[1].level;
        game.canvas.applyCheat(6);
        assertEquals(level + 1, game.heroes[1].level);
        game.canvas.applyCheat(12);
        assertEquals(1, Platform.readValue(1, 1));
        game.canvas.applyCheat(11);
        assertEquals(18, game.state);
        assertEquals(1, Platform.readValue(115300, 11));
        assertEquals(3, Platform.readValue(115172, 0));
    }

    @Test
    public void unpaidReviveEndsTheGame() throws Exception
    {
        GameScreen game = StoryTest.onMap();
        // Debug option 16 leads to state 20, and -7 from there returns to the main menu.
        game.canvas.applyDebugCheat(16);
        assertEquals(20, game.state);
        Harness.press(-7);
        Harness.until(2, 2);
    }

    @Test
    public void horseRidesOnlyWhereAllowedAndOnceBought() throws Exception
    {
        GameScreen game = StoryTest.onMap();
        // Key 57 first only asks the shop and leaves running off; once entry 10 under 115300 is
        // set, it switches running on.
        Harness.press(57);
        assertFalse(game.running);
        assertEquals(1, Platform.readValue(115236, 0));
        Platform.setPref(1, 115300, 10);
        Harness.press(57);
        assertTrue(game.running);
        int x = game.heroes[0].getX();
        Harness.hold(-3, 2);
        // Running, two frames of -3 move 16 pixels, 8 a frame, against 4 a frame when walking.
        assertEquals(x - 16, game.heroes[0].getX());
        Harness.press(57);
        assertFalse(game.running);
        Config.mapType = 2;
        // With Config.mapType at 2 the same key shows a dialog instead.
        Harness.press(57);
        assertEquals("\u8fd9\u91cc\u4e0d\u80fd\u9a91\u9a6c", Harness.get(game, "dialogText"));
    }

    @Test
    public void refusedGateAsksAgainOnlyWhenTheHeroComesBack() throws Exception
    {
        GameScreen game = BattleTest.cave();
        // With flag 8 already set, the gate at 7,5 goes through states 2 then 0 and asks the shop
        // once, leaving the value at 1.
        Config.flags[8] = 1;
        Harness.at(7, 5, 0);
        assertEquals("2 0", Harness.play(100));
        Harness.frames(30);
        assertEquals(0, game.state);
        assertEquals(1, Platform.readValue(115236, 0));
        // Holding -2 and then -1 for four frames each moves the hero off the tile and back, which
        // brings state 2 again.
        Harness.hold(-2, 4);
        Harness.frames(1);
        Harness.hold(-1, 4);
        Harness.frames(1);
        assertEquals(2, game.state);
    }

    @Test
    public void storyGateHoldsUnpaidAndGoesOnPaidToTheEnd() throws Exception
    {
        GameScreen game = BattleTest.cave();
        Harness.at(7, 5, 0);
        // Grade 50 weapons let the first fight be won: the states run 1, 3, 1, 2, 0 and flag 7
        // stays 0.
        game.heroes[0].equipGrades[0] = 50;
        game.heroes[1].equipGrades[0] = 50;
        assertEquals("1 3 1 2 0", Harness.play(300));
        assertEquals(0, Config.flags[7]);
        // Stepping to 7,6 and back retriggers the gate: unpaid it goes 2 then 0, paid it goes 2,
        // 1, 22, and -7 there ends the MIDlet.
        Harness.at(7, 6, 0);
        Harness.at(7, 5, 0);
        assertEquals("2 0", Harness.play(100));
        game.canvas.shop = new PayingShop(game.canvas);
        Harness.at(7, 6, 0);
        Harness.at(7, 5, 0);
        assertEquals("2 1 22", Harness.play(100));
        Harness.press(-7);
        assertTrue(((Boolean) Harness.get(Harness.midlet, javax.microedition.midlet.MIDlet.class, "destroyed")).booleanValue());
    }
}
