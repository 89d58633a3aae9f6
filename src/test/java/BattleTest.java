/*
 * Battle tests drive a fresh game through Harness. cave() plays a new game past the trigger at
 * tile 25,25. fight() builds on it, seeds Inventory.random with 1, and steps onto tile 7,5 until
 * the state leaves 1 and becomes 3. Each test then presses keys one frame at a time and checks hit
 * points, line-up order, rewards or the following state. The last test calls Inventory.damage
 * directly, with no game running.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BattleTest
{
    // a new game, after the journey: two in the party, in the cave
    static GameScreen cave() throws Exception
    {
        GameScreen game = StoryTest.onMap();
        Harness.at(25, 25, 0);
        Harness.play(900);
        return game;
    }

    static GameScreen fight() throws Exception
    {
        GameScreen game = cave();
        // Seeding just before the encounter makes the shared generator's rolls repeat, so the
        // line-up, damage and rewards asserted below are the same on every run.
        Inventory.random.setSeed(1);
        Harness.at(7, 5, 0);
        // Presses are capped at 20, so a trigger that never fires ends in the assertion below
        // instead of a hang, and the loop stops as soon as the state leaves 1.
        for (int i = 0; i < 20 && game.state == 1; i++) Harness.press(-5);
        assertEquals(3, game.state);
        Harness.frames(3);
        return game;
    }

    @Test
    public void lineUpKeepsItsWeightOrderWhileBlowsAreTraded() throws Exception
    {
        GameScreen game = fight();
        Inventory inv = game.inventory;
        // With seed 1 the ids list 1 then 0, ended by -1; the same order must still hold after
        // four presses.
        assertEquals(1, inv.ids[0]);
        assertEquals(0, inv.ids[1]);
        assertEquals(-1, inv.ids[2]);
        Harness.press(-5);
        Harness.press(-5);
        // After two presses at least one hero is below full hp, so a blow has landed.
        assertTrue(game.heroes[0].hp < game.heroes[0].maxHp() || game.heroes[1].hp < game.heroes[1].maxHp());
        assertEquals(0, inv.slots[0]);
        Harness.press(-5);
        Harness.press(-5);
        assertEquals(1, inv.ids[0]);
        assertEquals(0, inv.ids[1]);
    }

    @Test
    public void companionJoinsAtItsLevelWithFullHpAndMp() throws Exception
    {
        GameScreen game = cave();
        Hero hero = game.heroes[1];
        assertEquals(1, ((byte[]) Harness.get(game, "portraits"))[2]);
        assertEquals(Hero.startLevels[1], hero.level);
        assertEquals(hero.maxHp(), hero.hp);
        assertEquals(hero.maxMp(), hero.mp);
    }

    @Test
    public void victoryGivesDoubledExperienceMoneyAndSureDrops() throws Exception
    {
        GameScreen game = fight();
        // Entries 7, 8 and 9 under key 115300 are set before the fight ends; the exact rewards
        // asserted below are checked with them in place.
        Platform.setPref(1, 115300, 7);
        Platform.setPref(1, 115300, 8);
        Platform.setPref(1, 115300, 9);
        // Grade 50 weapons on both heroes, the companion's given id 1 of kind 0, let two presses
        // end the fight.
        game.heroes[0].equipGrades[0] = 50;
        game.heroes[1].equipIds[0] = 1;
        game.heroes[1].equipKinds[0] = 0;
        game.heroes[1].equipGrades[0] = 50;
        int money = game.inventory.money;
        int level = game.heroes[0].level;
        Harness.press(-5);
        Harness.press(-5);
        // The amounts are exact: money up by 600 (4 * 150), three of item 0, one of item 3, and
        // three levels for the first hero.
        assertEquals(money + 4 * 150, game.inventory.money);
        assertEquals(3, game.inventory.itemCounts[0]);
        assertEquals(1, game.inventory.itemCounts[3]);
        assertEquals(level + 3, game.heroes[0].level);
        Harness.press(-5);
        // One more press leaves the battle, back to state 1 with flag 8 set to 1.
        assertEquals(1, game.state);
        assertEquals(1, Config.flags[8]);
    }

    @Test
    public void defeatEndsTheGameUnpaidAndRevivesPaid() throws Exception
    {
        GameScreen game = fight();
        game.heroes[0].hp = 1;
        game.heroes[1].hp = 1;
        // With both heroes at 1 hp and the default shop, the fight ends within eight presses in
        // state 20, and value 0 under 115236 reads 1.
        for (int i = 0; i < 8 && game.state == 3; i++) Harness.press(-5);
        assertEquals(20, game.state);
        assertEquals(1, Platform.readValue(115236, 0));
        game = fight();
        game.heroes[0].hp = 1;
        game.heroes[1].hp = 1;
        // With PayingShop the loop waits instead for slots[1] to become 1: the fight carries on in
        // state 3 and both heroes are back at full hp.
        game.canvas.shop = new PayingShop(game.canvas);
        for (int i = 0; i < 8 && game.inventory.slots[1] == 0; i++) Harness.press(-5);
        assertEquals(3, game.state);
        assertEquals(1, game.inventory.slots[1]);
        assertEquals(game.heroes[0].maxHp(), game.heroes[0].hp);
        assertEquals(game.heroes[1].maxHp(), game.heroes[1].hp);
    }

    @Test
    public void damageRulesCountDefenseAndPowerAndCriticalsDouble()
    {
        // damage(20, 8, 10, 0) is 17, written as 20 + 2 - 5; a last argument of 100 doubles it to
        // 34, and 3 against 40 still gives 1.
        assertEquals(20 + 2 - 5, Inventory.damage(20, 8, 10, 0));
        assertEquals(2 * 17, Inventory.damage(20, 8, 10, 100));
        assertEquals(1, Inventory.damage(3, 0, 40, 0));
    }
}
