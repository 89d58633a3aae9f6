import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start: shows the Platform canvas and lets its frame loop run. */
public final class GameMIDlet extends MIDlet
{
    Platform platform;

    protected void startApp()
    {
        if (platform == null) platform = new Platform(this);
        Display.getDisplay(this).setCurrent(platform);
        platform.start();
    }

    protected void pauseApp()
    {
        platform.stop();
    }

    protected void destroyApp(boolean unconditional)
    {
        platform.stop();
        Platform.flush();
        Platform.setDisplayable(null);
    }
}
