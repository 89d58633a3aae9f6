/*
 * Runs the title, menu, help, pause, sound, volume, loading and save-slot screens of a game, and
 * hands the in-game screen to GameScreen. Screen ids live in static fields: setMode, or a direct
 * write to nextScreen, only queues a change, and applyNextScreen commits it, records the old id in
 * prevScreen and resets the frame counters. paint draws whichever screen is current and reads
 * Platform.pressedKey to react to input. Resources arrive either all at once through load and
 * loadAssets, or one step per frame on screen 9. Screen 9 ends by queuing screen 7, whose choice
 * leads to the intro on screen 0 and from there to the main menu on screen 2.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class GameScreen2
{
    /**
     * Id of the screen that paint draws. The constructor sets it to -1, which no case in paint
     * matches, so nothing is drawn until a queued screen is applied.
     */
    static int screen;
    /**
     * Queued screen id, or -1 when none is queued. In this class only applyNextScreen copies it
     * into screen.
     */
    static int nextScreen = -1;
    /**
     * Screen that was current before the last switch. Help, pause and the screen-8 volume box go
     * back to it, so it must not be changed between entering those screens and leaving them.
     */
    private static int prevScreen = -1;
    /**
     * Reset to 0 on every screen switch. It drives how far the menu rows spread apart and the
     * blink of the intro prompt.
     */
    private static int frameTick;// 帧计时器
    //=================
    //title intro
    static int introTick;// 帧计时器
    /**
     * Menu entry shown in the middle row. The rows above and below show the entries before and
     * after it, wrapping within 6 entries. It is set to 1 each time screen 2 opens.
     */
    private int cursor;

    GameScreen game;

    /**
     * Number of Actor sprites built from the item image bank. It is set to 2 just before
     * game.sprites is sized.
     */
    private int heroCount;
    /**
     * Intro frame i draws panel image 17 + introFrames[i] at (introX[i], introY[i]). The three
     * arrays must keep the same length (14), because drawIntro times the white flash and every
     * later step from introFrames.length.
     */
    private int[] introX = new int [] {0,11,48,71,48,75,108,95,158,130,110,115,150,105};
    private int[] introY = new int [] {0,-4,14,18,9,40,46,74,13,58,47,-8,63,171};
    private int[] introFrames = new int [] {0,1,2,3,4,1,5,6,7,8,2,9,9,10};
    /**
     * Logo step i draws panel image 13 + i at (logoX[i], logoY[i]). The last entry stays on screen
     * once the logo has finished.
     */
    private int[] logoX = new int [] {82,28,0,-2};
    private int[] logoY = new int [] {256,209,179,154};
    /**
     * Pillar step i draws panel image 3 + i at (pillarX[i], pillarY[i]), except the last step,
     * which reuses image 5.
     */
    private int[] pillarX = new int [] {67,46,30,33};
    private int[] pillarY = new int [] {232,197,160,90};
    /**
     * Offsets from the pillar position for swing images 7, 8 and 9. The entry is picked by
     * (introTick / 3) % 3.
     */
    private int[] swingX = new int [] {-13,-13,-13};
    private int[] swingY = new int [] {-15,-19,-20};
    /**
     * Help text with one entry per line, shown 16 lines to a page on screen 4.
     */
    private ResourcePack textTable;
    /**
     * Entries 0 to 5 are the labels of the six main-menu rows.
     */
    public  ResourcePack stringTable;
    /**
     * Help page currently shown. It is reset to 0 whenever screen 4 opens.
     */
    private int scrollPos;
    /**
     * Page count rounded up, so a final partial page still gets its own page.
     */
    private int pageCount;
    private int textLength;
    /**
     * Set as a side effect of the titleOffset initializer below.
     */
    private static int fontWidth;
    /**
     * Runs once when the class loads, so Platform.font must already be set by then. fontWidth is
     * assigned inside the expression and then reused, giving 7 * fontWidth + 36; a width of 12
     * gives 120.
     */
    private static int titleOffset = (fontWidth = Platform.font.stringWidth("\u83dc")) * 6 + fontWidth + 26 + 10;
    /**
     * Progress of the staged load on screen 9, from 0 to 7. Each frame runs the step matching its
     * value and then advances it. Value 7 matches no case and marks the end.
     */
    private int loadStep = 0;
    /**
     * Bank of text streams, kept in a field across load steps 1 to 3 and set to null after it has
     * been loaded.
     */
    private ImageBank loader;
    /**
     * Passed to Platform.setDisplayable whenever screen 0 or 16 opens. It is created in loadAssets
     * or in load step 5, so one of these must run before those screens are entered.
     */
    private static SaveData music;

    /**
     * Also stored as game.images, so drawing from either reference draws from the same bank.
     */
    public ImageBank panelImages;
    public ImageBank bgImages;
    public ResourceLoader resources;
    public Shop shop;

    /**
     * The Platform argument is not stored.
     */
    public GameScreen2(Platform  display)
    {
        screen = -1;
    }

    //===========
    // loads all resources in one go
    public final void load() throws  IOException
    {
        // Builds what load steps 1 to 4 on screen 9 build, except the Shop and the tile and icon
        // banks. Those two banks come from loadAssets.
        Diagnostics diagnostics = new Diagnostics();
        diagnostics.report("85 004 59428786 3");
        Platform.init();
        // Both objects take this screen. The GameScreen must exist before its controller,
        // inventory and tables are assigned below.
        this.resources = new ResourceLoader(this);
        this.game = new GameScreen(this);
        // the resource streams are read in a fixed order
        ImageBank loader = new ImageBank('r', 0, 0);
        // The bank is registered with the resource loader before any of its streams is read.
        this.resources.register(loader);
        this.game.controller = new ScriptEngine(this.game);
        this.game.inventory = new Inventory(this.game);

        this.game.inventory.itemNames = new ResourcePack(loader.openStream());
        this.game.inventory.loadItems(loader.openStream());
        this.game.inventory.equipNames = new ResourcePack(loader.openStream());
        this.game.descTable = new ResourcePack(loader.openStream());
        Hero.loadHeroes(loader.openStream());
        // The pack built here is not kept, but the call still takes its place in the fixed read
        // order. Removing it would hand every later reader the wrong stream.
        new ResourcePack(loader.openStream());
        this.game.enemyNames = new ResourcePack(loader.openStream());
        Hero.loadStats(loader.openStream());
        this.game.inventory.load(loader.openStream());
        Config.loadConfig(loader.openStream());
        Config.loadOptions(loader.openStream());
        this.game.controller.load(loader.openStream());
        this.game.tipTable = new ResourcePack(loader.openStream());
        this.game.nameTable = new ResourcePack(loader.openStream());
        this.game.loadScenes(loader.openStream());
        this.textTable = new ResourcePack(loader.openStream());
        // Example: 37 text lines give 37 / 16 = 2 pages, and the remainder of 5 adds a third page.
        this.textLength = this.textTable.count;
        this.pageCount = this.textTable.count / 16;
        if (this.textLength % 16 != 0) this.pageCount++;
        this.stringTable = new ResourcePack(loader.openStream());
        this.game.heroNames = new ResourcePack(loader.openStream());
        this.game.narrations = new ResourcePack(loader.openStream());
        // The text bank itself is loaded only after all of its streams have been read.
        loader.load();
        this.panelImages = new ImageBank('p', 89, 16);
        this.panelImages.load();
        this.bgImages = new ImageBank('h', 15, 1);
        this.bgImages.load();
        // Every later draw through game.images uses the panel bank loaded just above.
        this.game.images = this.panelImages;
    }

    //===============
    // loads the remaining image banks
    public final void loadAssets() throws IOException
    {
        // Matches load step 5 together with the tile and icon banks of step 4.
        music = new SaveData(0);
        Config.tileImages = new ImageBank('m', 30, 10);
        Config.tileImages.load();
        this.game.iconImages = new ImageBank('b', 229, 32);
        this.game.iconImages.load();
        this.game.overlayImages = new ImageBank('d', 0, 0);
        this.game.overlayImages.load();
        this.game.uiImages = new ImageBank('u', 51, 16);
        this.game.uiImages.load();
        this.game.itemImages = new ImageBank('s', 0, 0);
        // heroCount is set before the sprite array is sized. The sprites take item images 34 and
        // 35, so the item bank must be loaded first.
        this.heroCount = 2;
        this.game.itemImages.load();
        this.game.sprites = new Actor [this.heroCount];
        // Sprite i gets item image i + 34 and the id i + 34.
        for (int i = 0; i < this.heroCount; i++) this.game.sprites[i] = new Actor(this.game.itemImages.get(i + 34), i + 34, this.game);
    }

    public final void applyNextScreen()
    {
        // -1 means no request is pending. The switch happens here rather than in setMode, so
        // a screen never changes partway through drawing a frame.
        if (nextScreen < 0) return;
        // The old id is saved before the switch so that help, pause and volume can return to it.
        prevScreen = screen;
        screen = nextScreen;
        nextScreen = -1;
        // Both counters restart so the new screen's animation begins at its first frame.
        frameTick = 0;
        introTick = 0;
        // Runs on every switch, before the new screen's first paint reads Platform.pressedKey.
        Platform.clearKey(null);
        switch (screen)
        {
        case 0:
            Platform.setDisplayable(music);
            return;
        case 2:
            // The menu opens with entry 1 in the middle row. That entry leads to screen 16.
            cursor = 1;
            return;
        case 3:
            return;
        case 4:
            this.scrollPos = 0;
            return;
        case 5:
            return;
        // Uses break rather than return, but nothing follows the switch, so the effect is the
        // same.
        case 16:
            Platform.setDisplayable(music);
            break;
        case 22:
            // Screen 22 adds 1 to this timer on every paint, so it starts again from 0 on each
            // entry.
            this.game.frameTimer = 0;
            return;
        default:
            break;
        }
    }

    // draws text with a one-pixel outline
    public static void drawOutlinedText(Graphics graphics, String text, int x, int y, int textColor, int outlineColor, int anchor)
    {
        // Four copies in the outline color, each shifted by one pixel along one axis, then one
        // copy in the text color on top. That makes five drawString calls per label.
        graphics.setColor(outlineColor);// outline
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.setColor(textColor);// core text color
        graphics.drawString(text, x, y, anchor);
    }

    // requests a screen change, applied by applyNextScreen
    public static void setMode(int screenId)
    {
        nextScreen = screenId;
    }

    // draws the left soft key label; color -1 draws it outlined
    public static void setLeftKey(String label, int color)
    {
        // For color -1 this color is replaced at once inside drawOutlinedText, which uses fixed
        // text and outline colors.
        Platform.graphics.setColor(color);
        if (color == -1)
        {
            // Anchor 20 is Graphics.TOP | LEFT, so the label starts at x = 19.
            drawOutlinedText(Platform.graphics, label, 19, 301, 16776192, 9062144, 20);
            return;
        }
        Platform.graphics.drawString(label, 19, 301, 20);// plain text
    }

    // draws the right soft key label; color -1 draws it outlined
    public static void setRightKey(String label, int color)
    {
        Platform.graphics.setColor(color);
        if (color == -1)
        {
            // Anchor 24 is Graphics.TOP | RIGHT, so the label ends at x = 221.
            drawOutlinedText(Platform.graphics, label, 221, 301, 16776192, 9062144, 24);
            return;
        }
        Platform.graphics.drawString(label, 221, 301, 24);// plain text
    }

    //===========
    // draw screen
    public final void paint(Graphics graphics)
    {
        // pending resource loads take over the screen
        if (ResourceLoader.pendingLoads > 0)
        {
            this.resources.paint(graphics);
            return;
        }
        switch (screen)
        {
        case 0:
        {      // intro
            this.drawIntro(graphics);
            return;
        }
        case 2:
        {      // main menu
            introTick = 64;// show title with no animation
            Platform.fillScreen(0);// blank
            this.drawIntro(graphics);// menu over title
            // Stays -1 unless a confirm key is pressed this frame. Codes 53, 56 and 50 are the
            // Canvas codes for keys 5, 8 and 2.
            int selected = -1;
            switch (Platform.pressedKey)
            {
            case -6:
            case -5:
            case 53:
                selected = this.cursor;
                break;
            case -2:
            case 56:
                this.cursor = Platform.nextIndex(this.cursor, 6, true);
                break;
            case -1:
            case 50:
                this.cursor = Platform.prevIndex(this.cursor, 6, true);
                break;
            default:
                break;
            }
            // Entry 0 opens the save slots, 1 starts play on screen 16 in game state 17, 2 opens
            // the volume box, 3 opens help, and 5 quits.
            switch (selected)
            {
            case 0:
                nextScreen = 22;
                break;
            case 1:
                nextScreen = 16;
                this.game.setState(17);
                break;
            case 2:
                nextScreen = 8;
                break;
            case 3:
                nextScreen = 4;
                break;
            case 5:
                Platform.quit();
                break;
            default:
                break;
            }
            // Entry 4 hands control to the resource loader's page 6 and skips drawing the menu
            // rows for this frame.
            switch (selected)
            {
            case 4:
                Prompt.selection = 0;
                this.resources.page = 6;
                ResourceLoader.setFlags(17413);
                return;
            default:
            {
                // menu entries above, at and below the cursor
                int prevItem;
                // Java's % keeps the sign of the dividend, so cursor 0 gives (0 - 1) % 6 = -1.
                // Adding 6 turns that into 5, making the rows 5, 0 and 1.
                if ((prevItem = (this.cursor - 1) % 6) < 0)
                {
                    prevItem += 6;
                }
                int currentItem = this.cursor % 6;
                int nextItem = (this.cursor + 1) % 6;
                // Anchor 17 is Graphics.TOP | HCENTER, so the image is centered across the
                // 240-pixel width.
                graphics.drawImage(this.panelImages.get(0), 120, 302, 17);
                // The rows spread out over the first frames: 5, 10, ... 35 pixels apart, then 42
                // from frame 8 on. The rows sit at 216 - spacing, 216 and 216 + spacing.
                int spacing = frameTick < 8 ? 5 * frameTick : 42;
                Platform.drawImage(this.game.images.get(0), 120, 172, 33);
                for (int row = 0; row < 3; row++)
                {
                    // Example: on frame 3 the spacing is 15, so the rows sit at 201, 216 and 231.
                    int rowY = 216 + (row - 1) * spacing;
                    if (row == 1)
                    {
                        // The middle row gets a highlight image 9 pixels higher and black text.
                        // The other rows use a plain image and light text.
                        graphics.drawImage(this.panelImages.get(66), 120, rowY - 9, 17);
                        graphics.setColor(0);
                    }
                    else
                    {
                        graphics.setColor(16767143);
                        graphics.drawImage(this.panelImages.get(65), 120, rowY, 17);
                    }
                    int item = 0;
                    switch (row)
                    {
                    case 0:
                        item = prevItem;
                        break;
                    case 1:
                        item = currentItem;
                        break;
                    case 2:
                        item = nextItem;
                        break;
                    default:
                        break;
                    }
                    // Row labels are centered 12 pixels below the row's top.
                    graphics.drawString(this.stringTable.get(item), 120, rowY + 12, 17);
                }
                return;
            }
            }
        }
        case 3:
            return;
        case 4:
        {      // help
            // Codes 54 and 52 are the Canvas codes for keys 6 and 4. Code -7 returns to the screen
            // that opened help.
            switch (Platform.pressedKey)
            {
            case -7:
                nextScreen = prevScreen;
                break;
            case -4:
            case 54:
                this.scrollPos = Platform.nextIndex(this.scrollPos, this.pageCount, false);
                break;
            case -3:
            case 52:
                this.scrollPos = Platform.prevIndex(this.scrollPos, this.pageCount, false);
                break;
            default:
                break;
            }
            this.game.drawPanel(graphics, 0, 0, 240, 320);
            graphics.setColor(5113350);
            // A left arrow is shown only when an earlier page exists, and a right arrow only when
            // a later page exists.
            if (this.scrollPos > 0)
            {
                graphics.drawLine(6, 160, 6, 154);
                graphics.drawLine(5, 160, 2, 157);
                graphics.drawLine(2, 157, 5, 154);
            }
            if (this.scrollPos < this.pageCount - 1)
            {
                graphics.drawLine(233, 160, 233, 154);
                graphics.drawLine(234, 160, 237, 157);
                graphics.drawLine(237, 157, 234, 154);
            }
            int lineY = 7;
            int line = this.scrollPos << 4;
            for (int i = 0; i < 16 && line < this.textLength; i++, line++)
            {
                graphics.drawString(this.textTable.get(line), 10, lineY, 20);
                lineY += 18;
            }
            // With an empty text table this reads 1/0, and neither arrow is drawn.
            graphics.drawString("- " + (this.scrollPos + 1) + "/" + this.pageCount + " -", 120, 302, 17);
            setRightKey("\u8fd4\u56de", 5113350);
            return;
        }
        case 5:
            return;
        case 6:
        {      // pause
            // Code -7 leaves for the main menu. A confirm key resumes the screen that was paused,
            // which applyNextScreen saved in prevScreen.
            switch (Platform.pressedKey)
            {
            case -7:
                nextScreen = 2;
                break;
            case -6:
            case -5:
            case 53:
                nextScreen = prevScreen;
                break;
            default:
                break;
            }
            graphics.setColor(14932401);
            graphics.fillRect(0, 142, 240, 20);
            graphics.fillRect(0, 299, 240, 20);
            graphics.setColor(5113350);
            graphics.drawString("\u6682        \u505c", 120, 143, 17);
            setLeftKey("\u7ee7\u7eed", 5113350);
            setRightKey("\u9000\u51fa", 5113350);
            return;
        }
        case 7:
        {      // sound on/off prompt
            Platform.fillScreen(0);
            switch (Platform.pressedKey)
            {
            case -7:
            {
                // Either choice leaves for screen 0. Confirming sets volume 80, the same maximum
                // that drawVolumeBox clamps to.
                Platform.volume = 0;
                nextScreen = 0;
                break;
            }
            case -6:
            case -5:
            case 53:
            {
                Platform.volume = 80;
                nextScreen = 0;
                break;
            }
            default:
                break;
            }
            this.game.inventory.drawPanel(graphics, 0, 142, 240, 38);
            graphics.setColor(5113350);
            graphics.drawString("\u8981\u6253\u5f00\u97f3\u6548\u5417?", 120, 152, 17);
            // Anchors 36 and 40 are BOTTOM | LEFT and BOTTOM | RIGHT, which place the two choices
            // in the bottom corners.
            drawOutlinedText(graphics, "\u6253\u5f00", 2, 317, 16170857, 9062144, 36);
            drawOutlinedText(graphics, "\u5173\u95ed", 237, 317, 16170857, 9062144, 40);
            break;
        }
        case 8:
        {      // volume setting
            this.drawVolumeBox(graphics);
            return;
        }
        case 9:
        {      // loading
            Platform.fillScreen(0);// blank
            graphics.setColor(65280);// green
            graphics.drawString("\u8f7d\u5165\u4e2d......", 120, 244, 17);
            try
            {
                // loading bar, one load step per frame
                switch (this.loadStep)
                {
                case 0:
                    this.loadStep++;
                    break;// delay 1 frame for display loading text
                case 1:
                {
                    // Builds the same objects as load, plus the Shop. The Shop exists only when
                    // this staged path is used.
                    Diagnostics diagnostics = new Diagnostics();
                    diagnostics.report("85 004 59428786 3");
                    Platform.init();
                    this.resources = new ResourceLoader(this);
                    this.game = new GameScreen(this);
                    this.loader = new ImageBank('r', 0, 0);
                    this.resources.register(this.loader);
                    this.game.controller = new ScriptEngine(this.game);
                    this.game.inventory = new Inventory(this.game);
                    this.shop = new Shop(this);
                    this.game.inventory.itemNames = new ResourcePack(this.loader.openStream());
                    this.loadStep++;
                    break;
                }
                case 2:
                    this.game.inventory.loadItems(this.loader.openStream());
                    this.game.inventory.equipNames = new ResourcePack(this.loader.openStream());
                    this.game.descTable = new ResourcePack(this.loader.openStream());
                    Hero.loadHeroes(this.loader.openStream());
                    new ResourcePack(this.loader.openStream());
                    this.game.enemyNames = new ResourcePack(this.loader.openStream());
                    Hero.loadStats(this.loader.openStream());
                    this.loadStep++;
                    break;
                case 3:
                    this.game.inventory.load(this.loader.openStream());
                    Config.loadConfig(this.loader.openStream());
                    Config.loadOptions(this.loader.openStream());
                    this.game.controller.load(this.loader.openStream());
                    this.game.tipTable = new ResourcePack(this.loader.openStream());
                    this.game.nameTable = new ResourcePack(this.loader.openStream());
                    this.game.loadScenes(this.loader.openStream());
                    this.textTable = new ResourcePack(this.loader.openStream());
                    this.textLength = this.textTable.count;
                    this.pageCount = this.textTable.count / 16;
                    if (this.textLength % 16 != 0) this.pageCount++;
                    this.stringTable = new ResourcePack(this.loader.openStream());
                    this.game.heroNames = new ResourcePack(this.loader.openStream());
                    this.game.narrations = new ResourcePack(this.loader.openStream());
                    this.loader.load();
                    // The text bank is no longer needed once its streams are read and it is
                    // loaded.
                    this.loader = null;
                    this.loadStep++;
                    break;
                case 4:
                    this.panelImages = new ImageBank('p', 89, 16);
                    this.panelImages.load();
                    this.bgImages = new ImageBank('h', 15, 1);
                    this.bgImages.load();
                    this.game.images = this.panelImages;
                    Config.tileImages = new ImageBank('m', 30, 10);
                    Config.tileImages.load();
                    this.game.iconImages = new ImageBank('b', 229, 32);
                    this.game.iconImages.load();
                    this.loadStep++;
                    break;
                case 5:
                    music = new SaveData(0);
                    this.game.overlayImages = new ImageBank('d', 0, 0);
                    this.game.overlayImages.load();
                    this.game.uiImages = new ImageBank('u', 51, 16);
                    this.game.uiImages.load();
                    this.game.itemImages = new ImageBank('s', 0, 0);
                    this.heroCount = 2;
                    this.game.itemImages.load();
                    this.game.sprites = new Actor [this.heroCount];
                    for (int i = 0; i < this.heroCount; i++) this.game.sprites[i] = new Actor(this.game.itemImages.get(i + 34), i + 34, this.game);
                    this.loadStep++;
                    break;
                case 6:
                    // loadStep becomes 7 before screen 7 is queued. The bar is therefore drawn
                    // full on this frame, and later frames until the switch run no step.
                    this.loadStep++;
                    setMode(7);
                    break;// done
                default:
                    break;
                }
            }
            catch (Exception unused)
            {
            }
            graphics.setColor(16777215);
            graphics.fillRect(75, 279, 92, 9);
            graphics.setColor(0);
            // Example: after step 3 the bar is 90 * 3 / 7 = 38 pixels wide. At step 7 it fills all
            // 90 pixels inside the one-pixel white border.
            graphics.fillRect(76, 280, 90 * this.loadStep / 7, 7);
            return;
        }
        case 16:
            // The game advances one frame before it draws, so the frame shown already includes
            // this tick's update.
            this.game.nextFrame();
            this.game.paint(graphics);
            return;
        case 17:
            return;
        case 18:
            return;
        case 19:
            return;
        case 21:
            return;
        case 22:
        {
            // The counter is reset to 0 by applyNextScreen on entry to screen 22.
            this.game.paintSaveSlots(graphics, false);
            this.game.frameTimer++;
            return;
        }
        default:
            break;
        }
    }

    //======
    // draw intro screen
    private void drawIntro(Graphics graphics)
    {
        // 268435455 is the value pressedKey holds here when no key counts as pressed. A key press
        // moves from the intro to the menu only after 50 intro ticks. The menu itself is excluded.
        if (Platform.pressedKey != 268435455 && screen != 2 && introTick >= 50) nextScreen = 2;
        Platform.fillScreen(0);
        graphics.drawImage(bgImages.get(3), 120, 0, 17);
        // frame is the value of introTick before the increment. The menu forces introTick to 64,
        // so it always draws frame 64, which is past every step of the timeline.
        int frame = ++introTick - 1;
        if (frame < 0) return;

        // The inventory is switched to mode 3 only once, so later frames keep any changes made
        // after that.
        if (game.inventory.mode != 3)
        {
            game.inventory.setMode(3);
            Config.mapType = 2;
        }

        game.inventory.paintHud(graphics);

        // Frames 0 to 13 draw one intro image each, frame 14 is a white flash, and frames 15 and
        // 16 show only the last intro image.
        if (frame < introFrames.length)
        {
            graphics.drawImage(panelImages.get(17 + introFrames[frame]), introX[frame], introY[frame], 20);
            return;
        }
        else if (frame == introFrames.length)
        {
            // white flash
            Platform.fillScreen(0xffffff);
            return;
        }
        else
        {
            int frame2 = logoX.length - 1;

            // Frames 17 to 24 show each logo image for 2 frames: (frame - 17) / 2 gives 0 to 3.
            // From frame 25 on, frame2 keeps its starting value of 3.
            if (frame >= introFrames.length + 3 && frame < introFrames.length + 11)
            {
                frame2 = (frame - introFrames.length - 3) / 2;// 2 frames per image
                if (frame2 >= 0 && frame2 <= (logoX.length - 1))
                {
                    graphics.drawImage(panelImages.get(13 + frame2), logoX[frame2], logoY[frame2], 20);// logo
                }
            }

            // keep the last logo image
            if (frame >= introFrames.length + 11)
            {
                graphics.drawImage(panelImages.get(13 + frame2), logoX[frame2], logoY[frame2], 20);
            }

            // The last intro image is drawn on every frame after the flash.
            int frame3 = introFrames.length - 1;
            graphics.drawImage(panelImages.get(17 + introFrames[frame3]), introX[frame3], introY[frame3], 20);

            // From frame 33, images 10 and 11 are drawn, at their first positions for frames 33 to
            // 35 and at their final positions from frame 36.
            if (frame >= introFrames.length + 19)
            {
                if (frame < (introFrames.length + 22))
                {
                    graphics.drawImage(panelImages.get(10), -14, 51, 20);
                    graphics.drawImage(panelImages.get(11), 191, 38, 20);
                }
                else
                {
                    graphics.drawImage(panelImages.get(10), 23, 39, 20);
                    graphics.drawImage(panelImages.get(11), 148, 18, 20);
                }
            }
            // Image 12 is drawn at its first position on frames 40 and 41, and at its final
            // position from frame 42.
            if (frame >= introFrames.length + 26)
            {
                if (frame < (introFrames.length + 28))
                {
                    graphics.drawImage(panelImages.get(12), 90, -34, 20);
                }
                else
                {
                    graphics.drawImage(panelImages.get(12), 85, 5, 20);
                }
            }

            frame2 = pillarX.length - 1;
            // Frames 25 to 32 show the pillar steps for 2 frames each. Steps 2 and 3, on frames 29
            // to 32, also draw the swing and image 6.
            if (frame >= introFrames.length + 11 && frame < introFrames.length + 19)
            {
                frame2 = (frame - (introFrames.length + 11)) / 2;// 2 frames per image
                if (frame2 >= 0 && frame2 <= (pillarX.length - 1))
                    graphics.drawImage(panelImages.get(3 + (frame2 == pillarX.length - 1 ? frame2 - 1 : frame2)), pillarX[frame2], pillarY[frame2], 20);// pillar
                if (frame2 == pillarX.length - 2 || frame2 == pillarX.length - 1)
                {
                    frame3 = (introTick / 3) % 3;// animation frame changes every 3 ticks
                    graphics.drawImage(panelImages.get(7 + frame3), pillarX[frame2] + swingX[frame3], pillarY[frame2] + swingY[frame3], 20);
                    graphics.drawImage(panelImages.get(6), pillarX[frame2] + 5, pillarY[frame2], 20);
                }
            }
            if (frame >= introFrames.length + 19)
            {
                // With frame2 reset to 3, this always draws pillar image 5 at the last pillar
                // position. On the menu, introTick reaches 65, so (65 / 3) % 3 = 0 and the swing
                // is frozen on image 7.
                graphics.drawImage(panelImages.get(frame2 + 3 - 1), pillarX[frame2], pillarY[frame2], 20);
                frame3 = (introTick / 3) % 3;// animation frame changes every 3 ticks
                graphics.drawImage(panelImages.get(7 + frame3), pillarX[frame2] + swingX[frame3], pillarY[frame2] + swingY[frame3], 20);
                graphics.drawImage(panelImages.get(6), pillarX[frame2] + 5, pillarY[frame2], 20);
            }
        }

        // (frameTick & 7) < 4 shows the prompt for 4 frames and hides it for the next 4.
        if (screen != 2 && (frameTick & 7) < 4 && introTick >= 50)
        {
            drawOutlinedText(graphics, "按任意键开始", 120, 284, 0xffffff, 0, 17);
        }
        frameTick++;
    }//drawintro

    // volume box; confirming leaves screen 8 or sets game state 12
    public final void drawVolumeBox(Graphics graphics)
    {
        // Outside screen 8 the box is drawn over whatever the caller drew, without blanking the
        // screen.
        if (screen == 8) Platform.fillScreen(0);
        game.inventory.drawPanel(graphics, 0, 124, 240, 71);

        // volume level
        Platform.drawImageClip(panelImages.get(80),
                105, 144, 0, 15 * (Platform.volume / 16), 29, 15);

        graphics.drawImage(panelImages.get(78), 97, 150, 24);
        graphics.drawImage(panelImages.get(79), 142, 150, 20);

        drawOutlinedText(graphics, "确定", 2, 317, 16170857, 9062144, 36);

        switch (Platform.pressedKey)
        {
            case -6:
            case -5:
            case 53:
                // The music that is playing goes on at the chosen volume.
                Platform.setDisplayable(Platform.music);
                // On screen 8, confirming returns to the screen that opened the box. Any other
                // caller instead moves the game to state 12.
                if (screen == 8)
                {
                    nextScreen = prevScreen;
                    return;
                }
                game.setState(12);
                break;

            case -4:
            case 54:
                // Values above 80 are clamped to 80. The early return changes nothing, because
                // nothing follows the switch.
                Platform.volume += 16;
                if (Platform.volume > 80)
                {
                    Platform.volume = 80;
                    return;
                }
                break;

            case -3:
            case 52:
                Platform.volume -= 16;
                if (Platform.volume < 0)
                {
                    Platform.volume = 0;
                    return;
                }
                break;

            default:
                break;
        }
    }

    //=====================
    public final void applyCheat(int option)
    {
        // Increments two counters before acting: one at key 115172, index 0, and one at key
        // 115300, indexed by the option number.
        Platform.setPref(Platform.readValue(115172, 0) + 1, 115172, 0);
        Platform.setPref(Platform.readValue(115300, option) + 1, 115300, option);
        switch (option)
        {
            case 1:
            case 2:
            case 3:
            case 4:
            case 14:
            case 15:
                // Options 1 to 4, 14 and 15 all hand over to the script controller's act.
                game.controller.act();
                break;

            case 5:
                game.showMessage("得到三千两白银", 1);
                // Money rises by 3000 after the message is queued.
                game.inventory.money += 3000;
                break;

            case 6:// level up party members
                // Levels up each of the first 8 heroes whose party flag is 1.
                for (int i = 0; i < 8; i++)
                {
                    if (game.inventory.party[i] == 1)
                    {
                        game.heroes[i].levelUp();
                    }
                }
                game.showMessage("全员升级!", 2);
                break;

            case 7:
                // Options 7 to 10 only show a message in this method.
                game.showMessage("击败敌人经验加倍!", 2);
                break;
            case 8:
                game.showMessage("敌人掉落的金钱增加到4倍!", 2);
                break;
            case 9:
                game.showMessage("宝物掉落几率增加到四倍!", 2);
                break;

            case 10:
                game.showMessage("现在室外按9能召唤马匹了!", 2);
                break;

            case 11:
                game.setState(18);
                break;
            case 12:
                // Options 12 and 13 save to slots 1 and 2.
                game.inventory.save(1);
                game.showMessage("存储完成！", 2);
                break;

            case 13:
                game.inventory.save(2);
                game.showMessage("存储完成！", 2);
                break;
            case 16:
                Inventory inv = game.inventory;
                // Adds 3 to the last slot. Then, for each of the first 5 entries with flag 1 and a
                // hero id of 0 or more, it copies that hero's value and weight before update(4).
                inv.slots[inv.slots.length - 1] += 3;
                byte id;
                inv.sorted = false;
                inv.refresh();
                for (int i = 0; i < 5; i++)
                {
                    id = inv.ids[i];
                    if (inv.flags[i] != 1 || id < 0) continue;
                    inv.values[i] = inv.screen.heroes[id].getValue();
                    inv.weights[i] = inv.screen.heroes[id].getWeight();
                }
                inv.update(4);
                break;
            default:
                break;
        }
        // Runs after every option, including options that match no case.
        Platform.flush();
    }

    public final void applyDebugCheat(int option)
    {
        // Increments the counter at key 115236, index 0, and clears the resource loader flags
        // before acting.
        Platform.setPref(Platform.readValue(115236, 0) + 1, 115236, 0);
        ResourceLoader.setFlags(0);
        switch (option)
        {
            case 1:
            case 2:
            case 3:
            case 4:
                // Options 1 to 4 call back on the controller, where applyCheat calls act.
                game.controller.back();
                break;

            case 14:
                game.controller.act();
                break;
            case 15:
                game.controller.act();
                break;
            case 16:
                // Option 16 moves the game to state 20 and passes null to Platform.setDisplayable.
                game.setState(20);
                Platform.setDisplayable(null);
                break;
            default:
                break;
        }
        Platform.flush();
    }
}
