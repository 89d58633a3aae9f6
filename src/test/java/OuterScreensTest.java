/*
 * Tests of the screens around the map game. Each starts a new session with Harness.start or toMenu
 * and reads the current screen from GameScreen2.screen. They cover loading up to screen 7, the
 * sound prompt, the title intro leading to screen 2, the main-menu cursor, help pages, volume, the
 * overlay page, pausing on hideNotify, the continue slots, and exit. The exit test restarts the
 * real frame loop. Fields without accessors are read by reflection through Harness.get, so a
 * renamed field fails these tests at run time rather than at compile time.
 */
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
        assertTrue(steps > 6);
        // Loading must have filled these: eight hero names, the narrations, the string table, the
        // shop and two sprites.
        assertEquals(8, game.heroNames.count);
        assertNotNull(game.narrations);
        assertNotNull(game.canvas.stringTable);
        assertNotNull(game.canvas.shop);
        assertEquals(2, game.sprites.length);
    }

    @Test
    public void hideWhileLoadingLetsTheLoadingFinish() throws Exception
    {
        Harness.start();
        Harness.frames(2);
        // Hiding two frames into loading must not stop it: after a key press the screen still
        // reaches 7 within 20 frames.
        Harness.platform.hideNotify();
        Harness.frames(1);
        Harness.press(-7);
        Harness.until(7, 20);
        assertEquals(7, Harness.screen());
    }

    @Test
    public void soundPromptSetsTheVolumeAndStartsTheTitleMusic() throws Exception
    {
        Harness.start();
        Harness.until(7, 20);
        // Answering the prompt with -7 leaves the volume at 0; a second fresh session answered
        // with -5 sets it to 80.
        Harness.press(-7);
        Harness.frames(1);
        assertEquals(0, Platform.volume);
        assertEquals(0, Harness.screen());
        Harness.start();
        Harness.until(7, 20);
        Harness.press(-5);
        Harness.frames(1);
        assertEquals(80, Platform.volume);
        assertEquals(0, Harness.screen());
        // Passing null as the owner reads GameScreen2's static music field, and assertSame
        // requires Platform to hold that very instance.
        assertSame(Harness.get(null, GameScreen2.class, "music"), Platform.music);
    }

    @Test
    public void titleIntroWaitsFiftyFramesForAnyKey() throws Exception
    {
        Harness.start();
        Harness.until(7, 20);
        Harness.press(-5);
        // Counting from the confirming press, the first 48 lands on frame 11 and is ignored, so
        // the screen stays 0; the second lands on frame 58 and opens screen 2.
        Harness.frames(10);
        Harness.press(48);
        Harness.frames(1);
        assertEquals(0, Harness.screen());
        Harness.frames(45);
        Harness.press(48);
        Harness.frames(1);
        assertEquals(2, Harness.screen());
    }

    @Test
    public void mainMenuCursorWrapsBothWays() throws Exception
    {
        Harness.toMenu();
        Object canvas = Harness.platform.screen;
        // The cursor starts at 1; two -1 presses go to 0 and then wrap to 5, and one -2 wraps 5
        // back to 0.
        assertEquals(1, Harness.get(canvas, "cursor"));
        Harness.press(-1);
        Harness.press(-1);
        assertEquals(5, Harness.get(canvas, "cursor"));
        Harness.press(-2);
        assertEquals(0, Harness.get(canvas, "cursor"));
    }

    @Test
    public void helpTurnsPagesOfSixteenLines() throws Exception
    {
        Harness.toMenu();
        Object canvas = Harness.platform.screen;
        // Two -2 presses from cursor 1 pick entry 3, which opens screen 4.
        Harness.press(-2);
        Harness.press(-2);
        Harness.press(-5);
        Harness.until(4, 2);
        // Help has two pages: two -4 presses leave scrollPos at 1, because it stops at the last
        // page, and -3 returns it to 0.
        assertEquals(2, Harness.get(canvas, "pageCount"));
        Harness.press(-4);
        Harness.press(-4);
        assertEquals(1, Harness.get(canvas, "scrollPos"));
        Harness.press(-3);
        assertEquals(0, Harness.get(canvas, "scrollPos"));
        Harness.press(-7);
        Harness.until(2, 2);
    }

    @Test
    public void volumeStepsBySixteenWithinRange() throws Exception
    {
        Harness.toMenu();
        Harness.press(-2);
        Harness.press(-5);
        Harness.until(8, 2);
        // Volume starts at 80 and one -4 keeps it there; six -3 presses go 64, 48, 32, 16, 0 and
        // then hold at 0, and one -4 gives 16.
        Harness.press(-4);
        assertEquals(80, Platform.volume);
        for (int i = 0; i < 6; i++) Harness.press(-3);
        assertEquals(0, Platform.volume);
        Harness.press(-4);
        assertEquals(16, Platform.volume);
        Harness.press(-5);
        Harness.until(2, 2);
    }

    @Test
    public void entryFourOpensTheOverlayPage() throws Exception
    {
        Harness.toMenu();
        // Three -2 presses from cursor 1 pick entry 4.
        for (int i = 0; i < 3; i++) Harness.press(-2);
        Harness.press(-5);
        // Opening it queues resource loads and shows page 6; backing out with -7 must clear
        // pendingLoads before screen 2 returns.
        assertTrue(ResourceLoader.pendingLoads != 0);
        assertEquals(6, Harness.platform.screen.resources.page);
        Harness.press(-7);
        assertEquals(0, ResourceLoader.pendingLoads);
        assertEquals(2, Harness.screen());
    }

    @Test
    public void pauseReturnsToItsScreenOrTheMenu() throws Exception
    {
        Harness.toMenu();
        Harness.press(-2);
        Harness.press(-2);
        Harness.press(-5);
        Harness.until(4, 2);
        // hideNotify on the help screen pauses to screen 6; -5 resumes screen 4, while -7 goes to
        // the main menu instead.
        Harness.platform.hideNotify();
        Harness.until(6, 2);
        Harness.press(-5);
        Harness.until(4, 2);
        Harness.platform.hideNotify();
        Harness.until(6, 2);
        Harness.press(-7);
        Harness.until(2, 2);
    }

    @Test
    public void continueShowsThreeSlots() throws Exception
    {
        // -1 from cursor 1 picks entry 0, which opens screen 22 with three slots: the cursor wraps
        // from 0 to 2 and back to 0.
        Harness.toMenu();
        Harness.press(-1);
        Harness.press(-5);
        Harness.until(22, 2);
        Harness.frames(3);
        Harness.press(-1);
        assertEquals(2, Harness.game().cursor);
        Harness.press(-2);
        assertEquals(0, Harness.game().cursor);
        Harness.press(-7);
        Harness.until(2, 2);
    }

    @Test
    public void secondHideWhilePausedStillResumesTheMap() throws Exception
    {
        // A second hideNotify while already paused must not lose the place: resuming reaches
        // screen 16 with the hero at the same coordinates.
        GameScreen game = StoryTest.onMap();
        int x = game.heroes[0].getX();
        int y = game.heroes[0].getY();
        Harness.platform.hideNotify();
        Harness.until(6, 2);
        Harness.platform.hideNotify();
        Harness.frames(2);
        Harness.press(-5);
        Harness.until(16, 2);
        assertEquals(x, game.heroes[0].getX());
        assertEquals(y, game.heroes[0].getY());
    }

    @Test
    public void exitEndsTheMidletAndItsFrameLoop() throws Exception
    {
        // Two -1 presses from cursor 1 wrap to entry 5; the real loop is started here because
        // Harness.boot stopped it.
        Harness.toMenu();
        Harness.press(-1);
        Harness.press(-1);
        Harness.platform.start();
        // The thread comes from Platform's static loop field. The 3 second join bounds the wait,
        // and MIDlet's private destroyed flag shows the MIDlet was ended.
        Thread loop = (Thread) Harness.get(null, Platform.class, "loop");
        Harness.platform.keyPressed(-5);
        loop.join(3000);
        assertFalse(loop.isAlive());
        assertTrue(((Boolean) Harness.get(Harness.midlet, javax.microedition.midlet.MIDlet.class, "destroyed")).booleanValue());
    }
}
