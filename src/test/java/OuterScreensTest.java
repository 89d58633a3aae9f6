import static org.junit.Assert.*;

import org.junit.Test;

public class OuterScreensTest
{
    @Test
    public void startLoadsEveryTableThenAsksForSound() throws Exception
    {
        Harness.start();
        int steps = 0;
        while (Harness.screen() != 7 && steps++ < 20) Harness.frames(1);
        GameScreen game = Harness.game();
        assertEquals(7, Harness.screen());
        assertEquals(8, game.itemTable.count);
        assertNotNull(game.itemNames);
        assertNotNull(game.canvas.stringTable);
        assertNotNull(game.canvas.shop);
        assertEquals(2, game.sprites.length);
        assertTrue(steps > 6);
    }
}
