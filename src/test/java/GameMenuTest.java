import static org.junit.Assert.*;

import org.junit.Test;

public class GameMenuTest
{
    // a new game on the map, after the elder's rewards: a 皮甲 +2 of grade 1 among the records
    static GameScreen withRewards() throws Exception
    {
        GameScreen game = StoryTest.onMap();
        Harness.at(12, 9, 0);
        Harness.play(200);
        return game;
    }

    static void open(int state) throws Exception
    {
        Harness.press(-7);
        Harness.frames(3);
        for (int i = 0; i < (state == 9 ? 0 : state == 10 ? 1 : 2); i++) Harness.press(-4);
        Harness.press(-5);
        Harness.frames(1);
        assertEquals(state, Harness.game().state);
        Harness.frames(3);
    }

    @Test
    public void gameMenuOpensItsThreeEntriesAndGoesBack() throws Exception
    {
        GameScreen game = StoryTest.onMap();
        open(9);
        Harness.press(-7);
        assertEquals(8, game.state);
        Harness.frames(3);
        Harness.press(-3);
        assertEquals(2, game.cursor);
        Harness.press(-5);
        Harness.frames(1);
        assertEquals(12, game.state);
        Harness.frames(3);
        Harness.press(-7);
        Harness.frames(3);
        Harness.press(-7);
        assertEquals(0, game.state);
    }

    @Test
    public void statusGoesThroughMembersAndSlots() throws Exception
    {
        GameScreen game = StoryTest.onMap();
        game.inventory.party[3] = 1;
        open(9);
        Harness.press(-4);
        assertEquals(3, game.heroPick);
        Harness.press(-4);
        assertEquals(0, game.heroPick);
        Harness.press(-1);
        assertEquals(3, game.slotPick);
        Harness.press(-2);
        assertEquals(0, game.slotPick);
    }

    @Test
    public void equippingSwapsWithTheRecordsAndChangesTheStats() throws Exception
    {
        GameScreen game = withRewards();
        Hero hero = game.heroes[0];
        int defense = hero.defense();
        open(9);
        Harness.press(-5);
        assertEquals(13, game.state);
        Harness.frames(3);
        Harness.press(-5);
        assertEquals(13, game.state);
        Harness.press(-7);
        assertEquals(9, game.state);
        Harness.frames(3);
        Harness.press(-2);
        Harness.press(-5);
        Harness.press(-5);
        assertEquals(9, game.state);
        assertEquals(4, hero.equipIds[1]);
        assertEquals(defense + 5 + 2 + 5, hero.defense());
        assertEquals(0, game.inventory.equipData.length());
    }

    @Test
    public void itemsScreenSwitchesTabs() throws Exception
    {
        GameScreen game = withRewards();
        open(10);
        assertEquals("\u0000\u0002", game.inventory.list.toString());
        Harness.press(-2);
        assertEquals(1, game.cursor);
        Harness.press(-4);
        assertEquals(1, game.tabIndex);
        assertEquals("\u0000", game.inventory.list.toString());
        Harness.press(-4);
        assertEquals(0, game.inventory.list.length());
        Harness.press(-7);
        assertEquals(8, game.state);
    }

    @Test
    public void forgeRefusesWithoutFiveHundredAndRaisesTheGradeForThem() throws Exception
    {
        GameScreen game = withRewards();
        game.inventory.money = 499;
        open(10);
        Harness.press(-4);
        Harness.press(-5);
        assertEquals("\u4f60\u7684\u94f6\u5b50\u4e0d\u591f", Harness.get(game, "dialogText"));
        assertEquals(499, game.inventory.money);
        Harness.frames(30);
        assertEquals(10, game.state);
        game.inventory.money = 600;
        Harness.press(-4);
        Harness.press(-5);
        assertEquals(15, game.state);
        assertEquals(8, game.subMenu);
        Harness.frames(1);
        Harness.press(-5);
        assertEquals(2, game.inventory.getAttribute(0, 3));
        assertEquals(100, game.inventory.money);
        assertEquals(2, game.state);
        Harness.frames(30);
        assertEquals(10, game.state);
    }

    @Test
    public void arrivalToastShowsOverTheMapWhileWalkingUntilItsTimeRunsOut() throws Exception
    {
        GameScreen game = StoryTest.onMap();
        assertTrue(game.inventory.toastVisible);
        int x = game.heroes[0].getX();
        Harness.hold(-4, 3);
        assertEquals(x + 12, game.heroes[0].getX());
        assertTrue(game.inventory.toastVisible);
        Harness.frames(16);
        assertFalse(game.inventory.toastVisible);
        assertEquals(0, game.state);
    }

    @Test
    public void statsCountLevelAndWornEquipment() throws Exception
    {
        Hero hero = StoryTest.onMap().heroes[0];
        hero.level = 1;
        int attack = hero.attack();
        hero.equipIds[0] = -1;
        assertEquals(attack - 6 - 1, hero.attack());
        hero.levelUp();
        assertEquals(attack - 7 + 2, hero.attack());
        assertEquals(hero.maxHp(), hero.hp);
        hero.equipIds[3] = 11;
        hero.equipKinds[3] = 3;
        hero.equipPlus[3] = 0;
        hero.equipGrades[3] = 4;
        assertEquals(5 + 7 + 20, hero.critRate());
    }
}
