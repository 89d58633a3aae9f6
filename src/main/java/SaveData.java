import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * A background music track, looped at Platform.volume. Where the phone cannot play it, the
 * failure is ignored and the game stays silent.
 */
public final class SaveData
{
    private Player player;

    public SaveData(int track)
    {
        try
        {
            player = Manager.createPlayer(getClass().getResourceAsStream("/music" + track + ".mid"), "audio/midi");
            player.setLoopCount(-1);
        }
        catch (Throwable e)
        {
        }
    }

    final void play()
    {
        try
        {
            player.realize();
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(Platform.volume);
            player.start();
        }
        catch (Throwable e)
        {
        }
    }

    final void stop()
    {
        try
        {
            player.stop();
        }
        catch (Throwable e)
        {
        }
    }
}
