import static org.junit.Assert.*;

import org.junit.Test;

public class StoryTest
{
    static GameScreen onMap() throws Exception
    {
        GameScreen game = Harness.newGame();
        assertEquals("6 1 0", Harness.play(600));
        return game;
    }

    @Test
    public void storyIntroHoldsForKeysThenNewGameGivesTheKit() throws Exception
    {
        Harness.toMenu();
        Harness.press(-5);
        Harness.frames(300);
        assertEquals(17, Harness.game().state);
        Harness.press(-5);
        Harness.frames(300);
        assertEquals(17, Harness.game().state);
        Harness.press(-5);
        Harness.frames(2);
        GameScreen game = Harness.game();
        assertEquals(6, game.state);
        assertEquals(1, game.heroes[0].equipIds[0]);
        assertEquals(2, game.inventory.itemCounts[2]);
        assertEquals(10, game.inventory.money);
        assertEquals(0, game.map.mapId);
    }

    @Test
    public void progressScreenStartsTheNewGameOnItsThirdFrame() throws Exception
    {
        GameScreen game = Harness.newGame();
        game.inventory.money = 3;
        game.setState(25);
        Harness.frames(3);
        assertEquals(6, game.state);
        assertEquals(10, game.inventory.money);
    }

    @Test
    public void heroWalksFourPixelsAFrameUntilTheWallAndTheCameraFollows() throws Exception
    {
        GameScreen game = onMap();
        Hero hero = game.heroes[0];
        int x = hero.getX();
        Harness.hold(-4, 3);
        assertEquals(x + 12, hero.getX());
        Harness.hold(56, 60);
        assertTrue(Config.originRow > 0);
        Harness.hold(-1, 200);
        assertEquals(16, hero.getY());
        assertEquals(0, Config.originRow);
        assertEquals(0, Config.offsetY);
    }

    @Test
    public void triggerRunsItsScriptOnceAndChoicesBranch() throws Exception
    {
        GameScreen game = onMap();
        Harness.at(20, 12, 0);
        assertEquals(29, game.state);
        Harness.frames(3);
        Harness.press(-2);
        Harness.press(-2);
        Harness.press(-5);
        assertEquals(2, game.state);
        assertEquals("\u4f60\u7559\u4e86\u4e0b\u6765\u3002", Harness.get(game, "dialogText"));
        assertEquals("2 29 1 0", Harness.play(200));
        Harness.at(20, 12, 0);
        assertEquals(0, game.state);
    }

    @Test
    public void personFacedAsksAndNoCancelsIntoItsScene() throws Exception
    {
        GameScreen game = onMap();
        Harness.at(12, 9, 0);
        assertEquals(27, game.state);
        Harness.frames(3);
        Harness.press(-7);
        assertEquals(1, game.state);
        assertEquals("1 0", Harness.play(100));
        assertEquals(0, game.inventory.equipData.length());
        assertFalse(game.controller.pending);
    }

    @Test
    public void rewardsGiveAnItemAndAnEquipment() throws Exception
    {
        GameScreen game = onMap();
        Harness.at(12, 9, 0);
        assertEquals("27 1 30 0", Harness.play(200));
        assertEquals(3, game.inventory.itemCounts[0]);
        assertEquals("\u0004\u0001\u0002\u0001", game.inventory.equipData.toString());
    }

    @Test
    public void journeyMovesWaitsTransitsNarratesAndLoadsTheCave() throws Exception
    {
        GameScreen game = onMap();
        int y = game.heroes[12].getY();
        Harness.at(25, 25, 0);
        assertEquals("1 7 5 6 31 19 6 0", Harness.play(900));
        assertEquals(y + 32, game.heroes[12].getY());
        assertEquals(1, game.activeHero);
        assertEquals(1, game.map.mapId);
        assertEquals(7 * 16, game.heroes[1].getX());
        assertEquals(15 * 16, game.heroes[1].getY());
        assertEquals(1, game.inventory.party[1]);
    }

    @Test
    public void keyOneStartsTheHintSceneOfVariableZero() throws Exception
    {
        GameScreen game = onMap();
        Harness.press(49);
        assertEquals(1, game.state);
        assertTrue(((String) Harness.get(game, "dialogText")).endsWith(game.descTable.get(game.descTable.count - 2)));
        assertEquals("1 0", Harness.play(100));
    }

    @Test
    public void resumeWithNothingRunningGoesBackToTheMap() throws Exception
    {
        GameScreen game = onMap();
        game.setState(19);
        game.controller.resume();
        assertEquals(0, game.state);
    }
}
