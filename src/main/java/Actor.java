import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The story-intro sprite: square frames cut side by side from one image. Animation 0 plays the
 * frames once, one a paint; any other animation keeps the frame that the caller sets.
 */
public final class Actor
{
    private final Image image;
    private final int size;
    private int animation;
    public int frame;

    public Actor(Image image, int id, GameScreen game)
    {
        this.image = image;
        size = image.getHeight();
    }

    public final void setAnimation(int animation)
    {
        this.animation = animation;
        frame = 0;
    }

    public final boolean isAnimationDone()
    {
        return frame >= getFrameCount() - 1;
    }

    public final int getFrameCount()
    {
        return image.getWidth() / size;
    }

    public final void paint(Graphics g, int x, int y, boolean flipX, boolean flipY)
    {
        int transform = flipX ? (flipY ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR) : (flipY ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
        g.drawRegion(image, frame * size, 0, size, size, transform, x, y, 17);
        if (animation == 0 && !isAnimationDone()) frame++;
    }
}
