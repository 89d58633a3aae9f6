/*
 * Runs the in-map part of the game: walking the active hero, paged speaker dialog, timed messages,
 * yes/no prompts and choice lists, hero equipment, inventory, shop and save screens, an intro
 * sequence, column narration and screen transitions. setState records prevState, restarts
 * frameTimer, clears the key fields and prepares the screen being entered. Most input handlers
 * wait until frameTimer passes 2, so the key that opened a screen is not acted on there. State
 * shared with the rest of the program lives in heroes, inventory, map and the static fields of
 * Config, Platform and GameScreen2.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Drives the in-game screens. paint dispatches on the value in state, and many screens hand
 * control back to the script through controller.resume() when they finish.
 */
public final class GameScreen {

    /**
     * Image bank addressed by fixed slot numbers in this class: 48 plus a hero or portrait index
     * for faces, 41 to 47 for main menu icons, 67 beside money amounts, 0 for arrows and 35 plus a
     * member index on save slots.
     */
    ImageBank images;
    /**
     * Screen number that paint dispatches on. Change it through setState rather than assigning it,
     * so prevState, frameTimer and the key fields change with it.
     */
    public int state;
    GameScreen2 canvas;
    public Actor[] sprites;
    /**
     * Screen that was current before the last setState call. Case 2 returns here when a kind 2
     * message ends.
     */
    private int prevState;
    /**
     * mapLoaded and progressShown make cases 26 and 25 act once: the slot load and newGame run on
     * the first frame past 2, not on every later frame.
     */
    private boolean mapLoaded;
    private boolean progressShown;
    public int subMenu;
    public boolean running;
    /**
     * Counted up by nextFrame. paintMap animates the map only on even values, so map animation
     * runs at half the rate of nextFrame calls.
     */
    public int frameCount;
    private long startTime;
    public ImageBank overlayImages;
    public ImageBank iconImages;
    public ImageBank uiImages;
    public ImageBank itemImages;

    Config map;
    Hero[] heroes;
    boolean[] heroActive;
    byte[] heroBytes;
    public int activeHero;
    public boolean dirty;
    /**
     * moveCol, moveFrames, selHero, selHeroAlt, rangeStart, rangeEnd and multiSelect describe the
     * scripted walk run by case 7: direction, frames left and which heroes move. With multiSelect,
     * a negative selHero, selHeroAlt or rangeStart leaves that part out, and rangeEnd is
     * inclusive.
     */
    public int moveCol;
    public int moveFrames;
    public int selHero;
    public int selHeroAlt;
    public int rangeStart;
    public int rangeEnd;
    public boolean multiSelect;
    /**
     * Scene fields are filled by loadScenes. A scene number indexes sceneOffsets and sceneLengths;
     * sceneBase is added to controller.vars[0] when key 49 opens a dialog from the map.
     */
    private int sceneCount;
    private int sceneBase;
    private int speakerCount;
    private byte[] portraits;
    private int linkCount;
    private byte[] linkFrom;
    private byte[] linkTo;
    private short[] sceneOffsets;
    private byte[] sceneLengths;
    private int lineIdx;
    private int curScene;
    public ResourcePack nameTable;
    public ResourcePack descTable;
    public ResourcePack narrations;
    public ResourcePack tipTable;
    public ResourcePack heroNames;
    public ResourcePack enemyNames;
    private int firstLine;
    private int curSpeaker;
    private byte[] lineLengths;
    private String dialogText;
    /**
     * Frames the current dialog page or message has been drawn. drawDialogText and paintMessage
     * add one per call and use it as the number of characters to reveal; setState(1) and
     * showMessage reset it.
     */
    int revealCount;
    private boolean revealing;
    private boolean lineDone;
    private int fontColor;
    /**
     * 0 while drawing in the default colour, 1 inside a coloured span, and 2 when a page ended
     * inside a span, so the next page starts with the span's colour still set.
     */
    private int colorMode;
    private int[] colorPalette;
    private int dialogKind;
    public int messageFrames;
    /**
     * Width of one wide glyph in the platform font, measured once in the static block;
     * charsPerLine and the narration column width derive from it.
     */
    private static int cjkCharWidth;
    private static int charsPerLine;
    private int pendingArg;
    private StringBuffer choiceA;
    private StringBuffer choiceB;
    private StringBuffer choiceC;
    private int choiceCount;
    ScriptEngine controller;
    Inventory inventory;
    /**
     * Horizontal gap between the three sprite copies drawn on intro pages 0 to 6.
     */
    private int rowSpacing;
    private int[] pageXs;
    private int[] pageYs;
    private int scrollTick;
    int heroPick;
    int slotPick;
    int tabIndex;
    public int menuChoice;
    public int tierLevel;
    public int slotPos;
    private int textAlign;
    private StringBuffer msgText;
    private boolean msgDone;
    private int rewardType;
    private int rewardId;
    private int rewardArgA;
    private int rewardArgB;
    boolean exitConfirm;
    /**
     * Frames since the last setState, raised at the top of each paint call. Most handlers read
     * keys only once it exceeds 2.
     */
    int frameTimer;
    /**
     * Selection index shared by most list screens: main menu, system menu, shop, save slots,
     * choices and the state 23 list. setState resets it for the screens that need a fresh start.
     */
    int cursor;
    private int transitionType;
    private int transitionTimer;
    /**
     * When set, paintMap covers the top and bottom 80 pixels of the map with black bars;
     * startTransition type 0 sets it and type 1 clears it.
     */
    private boolean blackoutOn;

    static {
        // Measures one wide glyph and derives how many fit in the 202-pixel dialog width, less
        // one. With a 12-pixel glyph, 202 / 12 = 16 and charsPerLine is 15.
        cjkCharWidth = Platform.font.stringWidth("\u83dc");
        charsPerLine = 202 / cjkCharWidth - 1;
    }

    /**
     * Sets defaults for flags and counters, builds the colour palette and intro position tables
     * and allocates the reusable text buffers. images, inventory, controller, heroes and map are
     * not set here and have to be assigned before paint runs.
     */
    public GameScreen(GameScreen2 canvas) {
        prevState = 0;
        subMenu = 0;
        activeHero = 0;
        running = false;
        dirty = false;
        multiSelect = false;
        revealCount = 0;
        revealing = true;
        lineDone = false;
        colorMode = 0;
        // RGB colours picked by marker letters 'A' to 'D' in dialog text: red, green, blue and
        // grey, in that order.
        colorPalette = new int[] {16711680, 43520, 255, 5592405};
        dialogKind = 0;
        messageFrames = 0;
        choiceCount = 0;
        rowSpacing = 48;
        // pageXs and pageYs run in parallel: entry p is where intro page p of sprites[1] is drawn.
        // Entries 7 and 8 subtract rowSpacing, so rowSpacing has to be assigned before this array
        // is built; with 48 they are 56.
        pageXs = new int[] {
            86, 85, 104,
            90, 87, 104,
            104, 104 - rowSpacing, 104 - rowSpacing,
            104, 101, 112,
            143, 140, 145,
            173, 240, 240
        };
        pageYs = new int[] {
            0, 8, 6,
            38, 61, 92,
            121, 121, 121,
            121, 162, 186,
            212, 251, 265,
            293, 320, 320
        };
        textAlign = 0;
        msgDone = false;
        exitConfirm = false;
        transitionType = 0;
        transitionTimer = 0;
        blackoutOn = false;
        this.canvas = canvas;
        choiceA = new StringBuffer();
        choiceB = new StringBuffer();
        choiceC = new StringBuffer();
        msgText = new StringBuffer();
    }

    /**
     * Clearing both key fields to the no-key value 268435455 stops the key that caused the change
     * from being seen again by the new screen. The switch then prepares the entered screen; states
     * not listed need no preparation.
     */
    public final void setState(int newState) {
        prevState = state;
        state = newState;
        frameTimer = 0;
        Platform.pressedKey = 268435455;
        Platform.heldKey = 268435455;
        switch (newState) {
        case 0:
            frameTimer = 0;
            return;

        // Dialog and message screens restart the entry index, reveal counter, page flag and colour
        // state.
        case 1:
        case 2:
            lineIdx = 0;
            revealCount = 0;
            lineDone = false;
            colorMode = 0;
            return;

        // There is no break here: after building the item list it falls into case 8 and also
        // resets cursor to 0.
        case 10:
            tabIndex = 0;
            inventory.buildList(inventory.itemCounts);
            inventory.scroll = 0;

        case 8:
        case 12:
            cursor = 0;
            break;

        // Starts the hero view on the lowest-numbered member with a positive inventory.party
        // entry; if there is none, heroPick keeps its previous value.
        case 9:
            for (int j = 0; j < 8; j++) {
                if (inventory.party[j] > 0) {
                    heroPick = j;
                    break;
                }
            }
            slotPick = 0;
            return;

        case 11:
            cursor = 0;
            inventory.buildList(inventory.party);
            return;

        // Only the equipment list selection is reset; the list itself is built before this state
        // is entered, as case 9 does with buildEquipList.
        case 13:
            inventory.selection = 0;
            return;

        // The shop list depends on menuChoice and slotPos, so both have to be set before state 16
        // is entered.
        case 16:
            cursor = 0;
            inventory.buildShopList(menuChoice, slotPos);
            return;

        // Restarts the intro: scrollTick, which caps how far the tip text may advance, goes to 0
        // and sprites[1] is rewound to animation 0, frame 0.
        case 17:
            scrollTick = 0;
            frameTimer = 0;
            sprites[1].setAnimation(0);
            sprites[1].frame = 0;
            return;

        case 18:
        case 23:
            cursor = 0;
            return;

        case 29:
            cursor = 0;
            return;

        default:
            return;
        }
    }

    public final void paint(Graphics g) {
        // Raised before dispatch, so the first frame after setState sees 1.
        frameTimer++;
        switch (state) {
            case 0: {
                // The camera step matches the walk speed chosen below, 8 when running and 4
                // otherwise, so the view keeps up with the hero.
                if (running) {
                    followCamera(heroes[activeHero].getX(), heroes[activeHero].getY(), 8);
                } else {
                    followCamera(heroes[activeHero].getX(), heroes[activeHero].getY(), 4);
                }

                paintMap(g);
                GameScreen screen = this;
                int key = Platform.pressedKey;
                // direction keys act while they are held down
                switch (Platform.heldKey) {
                    case -4:
                    case -3:
                    case -2:
                    case -1:
                    case 50:
                    case 52:
                    case 54:
                    case 56:
                        key = Platform.heldKey;
                        break;
                    default:
                        break;
                }

                // Walk speed in pixels per step, the same value passed to followCamera above.
                int i = screen.running ? 8 : 4;
                switch (key) {
                    // -7 opens the main menu (state 8) and -6 opens the state 23 list; both return
                    // before any walking.
                    case -7:
                        screen.setState(8);
                        return;

                    case -6:
                        screen.setState(23);
                        return;

                    case -4:
                    case 54:
                        // A step is taken only when the hero's moveState is 0 or 1; in other move
                        // states the key does nothing. -4 and 54 walk in direction 1, -3 and 52 in
                        // 3, -2 and 56 in 2, -1 and 50 in 0.
                        switch (screen.heroes[screen.activeHero].moveState) {
                            case 0:
                            case 1:
                                screen.moveHero(screen.activeHero, 1, i);
                                return;
                        }
                        return;

                    case -3:
                    case 52:
                        switch (screen.heroes[screen.activeHero].moveState) {
                            case 0:
                            case 1:
                                screen.moveHero(screen.activeHero, 3, i);
                                return;
                        }
                        return;

                    case -2:
                    case 56:
                        switch (screen.heroes[screen.activeHero].moveState) {
                            case 0:
                            case 1:
                                screen.moveHero(screen.activeHero, 2, i);
                                return;
                        }
                        return;

                    case -1:
                    case 50:
                        switch (screen.heroes[screen.activeHero].moveState) {
                            case 0:
                            case 1:
                                screen.moveHero(screen.activeHero, 0, i);
                                return;
                        }
                        return;

                    case 49:
                        // Key 49 opens the dialog scene numbered by script variable 0 plus
                        // sceneBase.
                        screen.startDialog(screen.controller.vars[0] + screen.sceneBase, 0);
                        return;

                    case 57:
                        // Key 57 is refused with a message when not running and the current map
                        // type has rideAllowed 0. Otherwise a positive readValue(115300, 10)
                        // mounts or dismounts the hero, and any other value calls shop.buy(10,
                        // false, false) instead.
                        if (!screen.running && Config.rideAllowed[Config.mapType] == 0) {
                            screen.showMessage("\u8fd9\u91cc\u4e0d\u80fd\u9a91\u9a6c", 1);
                            return;
                        }
                        if (Platform.readValue(115300, 10) > 0) {
                            if (screen.running) {
                                screen.heroes[screen.activeHero].dismount();
                            } else {
                                screen.heroes[screen.activeHero].mount();
                            }
                        } else {
                            screen.canvas.shop.buy(10, false, false);
                        }
                        return;

                    default:
                        // With no movement key, a hero in moveState 1 is set to action 0, and the
                        // map checks for a trigger in the facing direction every such frame.
                        switch (screen.heroes[screen.activeHero].moveState) {
                            case 1:
                                screen.heroes[screen.activeHero].setAction((byte) 0);
                                break;
                        }
                        screen.map.checkTrigger(screen.heroes[screen.activeHero].direction);
                        return;
                }
            }

            case 1: {
                paintMap(g);
                Graphics graphics = g;
                GameScreen screen = this;
                // The confirm keys -6, -5 and 53 either finish revealing the current page or
                // advance past it once lineDone is set.
                switch (Platform.pressedKey) {
                    case -6:
                    case -5:
                    case 53:
                        if (screen.lineDone) {
                            // revealing is restored for the next page, and an open coloured span
                            // (colorMode 1) becomes 2 so drawDialogText keeps its colour instead
                            // of resetting.
                            screen.revealing = true;
                            if (screen.colorMode == 1) {
                                screen.colorMode = 2;
                            }

                            // Moves to the next page of three rows, matching the three rows
                            // drawDialogText shows from firstLine.
                            screen.firstLine += 3;
                            screen.revealCount = 0;
                            // Once firstLine reaches the wrapped line count, the entry is finished
                            // and the next entry of the scene is loaded, or the script resumes
                            // after the last one. Example: 7 wrapped lines give pages at 0, 3 and
                            // 6; after the third page firstLine is 9, which is at least 7.
                            if (screen.firstLine >= screen.lineLengths[0]) {
                                screen.lineIdx++;
                                screen.lineDone = false;
                                // sceneLengths holds the number of entries in each scene. Entry i of
                                // the scene is at sceneOffsets[scene] + i in both linkFrom and
                                // descTable.
                                if (screen.lineIdx < screen.sceneLengths[screen.curScene]) {
                                    screen.curSpeaker = screen.linkFrom[screen.sceneOffsets[screen.curScene] + screen.lineIdx];
                                    screen.dialogText = null;
                                    screen.lineLengths = null;
                                    // The shown text is the speaker's name, a full-width colon and
                                    // the entry's text, wrapped to the 202-pixel width that
                                    // drawDialogText uses. The name is part of the text, so it is
                                    // revealed with the first line.
                                    screen.dialogText = screen.nameTable.get(screen.curSpeaker) + "\uff1a" + screen.descTable.get(screen.sceneOffsets[screen.curScene] + screen.lineIdx);
                                    screen.lineLengths = ResourcePack.wrapLines(screen.dialogText, 202, 7);
                                    screen.firstLine = 0;
                                    screen.lineDone = false;
                                } else {
                                    // After the last entry the script regains control through
                                    // resume, and lineDone is left cleared.
                                    screen.controller.resume();
                                    screen.lineDone = false;
                                    return;
                                }
                            }
                        } else {
                            // Pressing while a page is still being revealed clears revealing.
                            // drawDialogText then receives reveal == false and draws the whole
                            // page at once.
                            screen.revealing = false;
                        }
                        break;
                }

                // Panel and text are drawn after input handling, so a page advanced this frame
                // starts its reveal in the same frame.
                screen.drawPanel(graphics, 0, 228, 240, 92);
                screen.drawDialogText(graphics, screen.dialogText, 19, 247, 5113350, screen.revealing, 3);
                byte portrait;
                // portraits maps a speaker to a portrait index. A negative value means the speaker
                // has no portrait.
                if ((portrait = screen.portraits[screen.curSpeaker]) >= 0) {
                    // Anchor 36 is BOTTOM|LEFT, so the portrait stands on the panel's top edge at
                    // y 228.
                    graphics.drawImage(screen.images.get(portrait + 48), 0, 228, 36);
                }
                return;
            }

            case 2:
                // paintMessage adds one to revealCount each frame, so the message stays up for
                // messageFrames frames over the background picked by dialogKind.
                if (revealCount < messageFrames) {
                    if (dialogKind == 1) {
                        paintMap(g);
                    } else if (dialogKind == 2) {
                        g.drawImage(canvas.bgImages.get(4), 0, 0, 20);
                    } else if (dialogKind == 0) {
                        Platform.fillScreen(0);
                    }
                    paintMessage(g);
                    return;
                }
                // Kind 3 only clears inventory.toastVisible and leaves the state unchanged.
                if (dialogKind == 3) {
                    inventory.toastVisible = false;
                    return;
                }
                // While controller.pending is set, the end of the message resumes the script
                // instead of changing screens. Otherwise a kind 2 message returns to prevState,
                // which showMessage's setState(2) set to the screen that called it, and other
                // kinds return to the map.
                if (controller.pending) {
                    controller.resume();
                    return;
                }
                if (dialogKind == 2) {
                    setState(prevState);
                } else {
                    setState(0);
                }
                // Drops the message string once the screen has moved on.
                dialogText = null;
                return;

            case 3:
                inventory.paintMenu(g);
                return;

            case 4:
                paintMap(g);
                return;

            case 5:
                // Shows the map for controller.delay plus one frames, counting down to -1 before
                // the script resumes. A delay of 3 shows 4 frames and resumes on the fifth.
                if (controller.delay >= 0) {
                    paintMap(g);
                    controller.delay--;
                } else {
                    controller.resume();
                }
                return;

            case 6:
                // paintTransition draws the effect over the map and, when its timer runs out,
                // returns to state 0 and resumes the script.
                paintMap(g);
                paintTransition(g);
                return;

            case 7:
                // Each frame moves the chosen heroes one step at speed 4 in direction moveCol
                // until moveFrames runs out, and the camera follows the first moved hero: selHero
                // when set, else rangeStart. selHeroAlt is never the one followed.
                if (moveFrames > 0) {
                    int j = -1;
                    if (multiSelect) {
                        if (selHero >= 0) {
                            j = selHero;
                            moveHero(selHero, moveCol, 4);
                        }
                        if (selHeroAlt >= 0) {
                            moveHero(selHeroAlt, moveCol, 4);
                        }
                        if (rangeStart >= 0) {
                            for (int i = rangeStart; i <= rangeEnd; i++) {
                                if (j < 0) {
                                    j = rangeStart;
                                }
                                moveHero(i, moveCol, 4);
                            }
                        }
                    } else {
                        moveHero(selHero, moveCol, 4);
                        j = selHero;
                    }
                    if (j >= 0) {
                        followCamera(heroes[j].getX(), heroes[j].getY(), 4);
                    }
                    moveFrames--;
                } else {
                    // When the frames are used up, the same heroes are set to action 0 before the
                    // script resumes. Without multiSelect, selHero has to be a valid hero index.
                    if (multiSelect) {
                        if (selHero >= 0) {
                            heroes[selHero].setAction((byte) 0);
                        }
                        if (selHeroAlt >= 0) {
                            heroes[selHeroAlt].setAction((byte) 0);
                        }
                        if (rangeStart >= 0) {
                            for (int i = rangeStart; i <= rangeEnd; i++) {
                                heroes[i].setAction((byte) 0);
                            }
                        }
                    } else {
                        heroes[selHero].setAction((byte) 0);
                    }
                    controller.resume();
                }
                paintMap(g);
                return;

            case 8:
                paintMap(g);
                paintMainMenu(g);
                return;

            case 9: {
                GameScreen screen = this;
                Graphics graphics = g;
                // Keys are read only after the first two frames in this state.
                if (screen.frameTimer > 2) {
                    switch (Platform.pressedKey) {
                        case -7:
                            screen.setState(8);
                            return;

                        case -6:
                        case -5:
                        case 53:
                            Platform.clearKey(null);
                            // Confirm builds the equipment list for the picked hero and
                            // inventory.slotTypes of the highlighted slot, then opens state 13 to
                            // choose from it.
                            screen.inventory.buildEquipList(screen.heroPick, screen.inventory.slotTypes[screen.slotPick]);
                            screen.setState(13);
                            return;

                        case -4:
                        case 54:
                            Platform.clearKey(null);
                            // Left and right step heroPick through inventory.party with
                            // Inventory.nextMember and prevMember; up and down move slotPick over
                            // the four slots 0 to 3.
                            screen.heroPick = Inventory.nextMember(screen.heroPick, screen.inventory.party, 1, 127);
                            break;

                        case -3:
                        case 52:
                            Platform.clearKey(null);
                            screen.heroPick = Inventory.prevMember(screen.heroPick, screen.inventory.party, 1, 127);
                            break;

                        case -2:
                        case 56:
                            Platform.clearKey(null);
                            screen.slotPick = Platform.nextIndex(screen.slotPick, 4, true);
                            break;

                        case -1:
                        case 50:
                            Platform.clearKey(null);
                            screen.slotPick = Platform.prevIndex(screen.slotPick, 4, true);
                            break;
                    }
                }
                graphics.drawImage(screen.canvas.bgImages.get(4), 0, 0, 20);
                // The portrait is clipped to the 60 by 70 frame at (20, 10); the clip is reset to
                // the full 240 by 320 screen before anything else is drawn.
                graphics.setClip(20, 10, 60, 70);
                graphics.drawImage(screen.images.get(48 + screen.heroPick), 50, 10, 17);
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(12532227);
                graphics.drawRect(20, 10, 60, 70);
                graphics.setColor(16769113);
                graphics.drawRect(21, 11, 58, 68);
                Platform.drawTransformed(screen.images.get(0), 18, 16, 24, 5);
                Platform.drawTransformed(screen.images.get(0), 82, 16, 20, 6);
                graphics.setColor(5113350);
                graphics.drawString(screen.heroNames.get(screen.heroPick), 85, 44, 20);
                graphics.drawString("\u7b49\u7ea7" + screen.heroes[screen.heroPick].level, 85, 62, 20);
                graphics.drawImage(screen.images.get(67), 235, 20, 24);
                graphics.drawString(String.valueOf(screen.inventory.money), 217, 28, 40);
                graphics.drawImage(screen.images.get(51), 170, 24, 20);
                screen.inventory.drawNumber(screen.heroes[screen.heroPick].hp + "/" + screen.heroes[screen.heroPick].maxHp(), 170, 37);
                int hpWidth;
                // When barWidth returns under 38, the rest of the 38-pixel span from x 172 + width
                // is filled black, leaving only the returned width uncovered. The MP bar below
                // works the same way at y 56.
                if ((hpWidth = Inventory.barWidth(screen.heroes[screen.heroPick].maxHp(), screen.heroes[screen.heroPick].hp, 38)) < 38) {
                    graphics.setColor(0);
                    graphics.fillRect(hpWidth + 172, 30, 38 - hpWidth, 3);
                }
                graphics.drawImage(screen.images.get(63), 170, 50, 20);
                screen.inventory.drawNumber(screen.heroes[screen.heroPick].mp + "/" + screen.heroes[screen.heroPick].maxMp(), 170, 63);
                int mpWidth;
                if ((mpWidth = Inventory.barWidth(screen.heroes[screen.heroPick].maxMp(), screen.heroes[screen.heroPick].mp, 38)) < 38) {
                    graphics.setColor(0);
                    graphics.fillRect(mpWidth + 172, 56, 38 - mpWidth, 3);
                }
                graphics.setColor(5113350);
                graphics.drawString("\u653b\u51fb" + screen.heroes[screen.heroPick].attack(), 10, 90, 20);
                graphics.drawString("\u9632\u5fa1" + screen.heroes[screen.heroPick].defense(), 130, 90, 20);
                graphics.drawString("\u529f\u529b" + screen.heroes[screen.heroPick].power(), 10, 112, 20);
                graphics.drawString("\u7206\u51fb\u7387" + screen.heroes[screen.heroPick].critRate() + "%", 130, 112, 20);
                graphics.setColor(15049564);
                // The highlight follows slotPick at 22-pixel spacing from y 144, matching the four
                // slot rows drawn below, and the detail box for that slot goes just beneath it.
                graphics.fillRect(0, 144 + screen.slotPick * 22, 240, 18);
                graphics.setColor(8937785);
                graphics.drawRect(0, 144 + screen.slotPick * 22, 240, 18);
                graphics.setColor(5113350);
                graphics.drawString("\u6b66\u5668", 10, 144, 20);
                screen.drawSlotEquip(screen.heroPick, 0, 130, 144, 20);
                graphics.setColor(5113350);
                graphics.drawString("\u8863\u670d", 10, 166, 20);
                screen.drawSlotEquip(screen.heroPick, 1, 130, 166, 20);
                graphics.setColor(5113350);
                graphics.drawString("\u978b\u5b50", 10, 188, 20);
                screen.drawSlotEquip(screen.heroPick, 2, 130, 188, 20);
                graphics.setColor(5113350);
                graphics.drawString("\u9970\u54c1", 10, 210, 20);
                screen.drawSlotEquip(screen.heroPick, 3, 130, 210, 20);
                int detailY = 144 + screen.slotPick * 22 + 18;
                short plus = screen.heroes[screen.heroPick].equipPlus[screen.slotPick];
                short grade = screen.heroes[screen.heroPick].equipGrades[screen.slotPick];
                short equipId = screen.heroes[screen.heroPick].equipIds[screen.slotPick];
                screen.inventory.drawDetail(graphics, detailY, equipId, plus, grade);
                GameScreen2.setLeftKey("\u66f4\u6362\u88c5\u5907", 0);
                GameScreen2.setRightKey("\u8fd4\u56de", 0);
                return;
            }

            case 10:
                paintInventory(g);
                return;

            case 11:
                return;

            case 12:
                paintSystemMenu(g);
                return;

            case 13: {
                Inventory data = inventory;
                Graphics graphics = g;
                int length = data.list.length();
                // Input is skipped until inventory.tick passes 2; before that each frame only
                // raises the tick.
                if (data.tick > 2) {
                    switch (Platform.pressedKey) {
                        case -7: {
                            // Cancel returns to the hero view but restores heroPick, since
                            // setState(9) would otherwise move it back to the first party member.
                            int hero = data.screen.heroPick;
                            data.screen.setState(9);
                            data.screen.heroPick = hero;
                            return;
                        }

                        case -6:
                        case -5:
                        case 53:
                            // Confirm needs a non-empty list; with no entries the key does
                            // nothing.
                            if (length > 0) {
                                data.picked = data.list.charAt(data.selection);
                                Hero hero = data.screen.heroes[data.screen.heroPick];
                                int slot = data.screen.slotPick;
                                // A slot holding equipment (id 0 or more) sends it back to storage
                                // first. The picked record's attributes 0 to 3 then fill the
                                // slot's id, kind, plus and grade, and the record is removed.
                                // heroPick is saved and restored across setState(9) as with
                                // cancel.
                                if (hero.equipIds[slot] >= 0) {
                                    data.addEquipment(hero.equipIds[slot], hero.equipPlus[slot], hero.equipGrades[slot]);
                                }
                                hero.equipIds[slot] = (short) data.getAttribute(data.picked, 0);
                                hero.equipKinds[slot] = (short) data.getAttribute(data.picked, 1);
                                hero.equipPlus[slot] = (short) data.getAttribute(data.picked, 2);
                                hero.equipGrades[slot] = (short) data.getAttribute(data.picked, 3);
                                data.removeEquipment(data.picked);
                                int heroIndex = data.screen.heroPick;
                                data.screen.setState(9);
                                data.screen.heroPick = heroIndex;
                                return;
                            }
                            break;

                        case -2:
                        case 56:
                            if (length > 0) {
                                data.selection = Platform.nextIndex(data.selection, length, true);
                            }
                            break;

                        case -1:
                        case 50:
                            if (length > 0) {
                                data.selection = Platform.prevIndex(data.selection, length, true);
                            }
                            break;
                    }
                } else {
                    data.tick++;
                }

                graphics.drawImage(data.screen.canvas.bgImages.get(4), 0, 0, 20);
                graphics.drawString("\u9009\u62e9\u88c5\u5907", 120, 20, 17);
                data.drawList(56, graphics, data.selection);
                GameScreen2.setLeftKey("\u88c5\u5907", -1);
                GameScreen2.setRightKey("\u8fd4\u56de", -1);
                return;
            }

            case 14:
                g.drawImage(canvas.bgImages.get(4), 0, 0, 20);
                canvas.drawVolumeBox(g);
                return;

            case 15: {
                GameScreen screen = this;
                Graphics graphics = g;
                int key = Platform.pressedKey;

                // subMenu picks which confirmation runs, 8 to 13. Confirm keys act and -7 returns
                // to the screen that opened it; unlike the list screens there is no frameTimer
                // wait here.
                switch (screen.subMenu) {
                    case 8:
                        if (key == -6 || key == 53 || key == -5) {
                            // Forge: the record's grade goes up by one and is written to char
                            // (item << 2) + 3 of equipData, which for record 5 is char 23. The 500
                            // cost was checked by paintInventory before this screen opened.
                            int level = screen.inventory.getAttribute(screen.inventory.selectedItem, 3) + 1;
                            screen.inventory.equipData.setCharAt((screen.inventory.selectedItem << 2) + 3, (char) level);
                            screen.inventory.money -= 500;
                            // setState(10) comes before showMessage so that prevState is 10 and
                            // the inventory screen comes back when the kind 2 message ends; the
                            // same order is used in the other branches.
                            screen.setState(10);
                            screen.showMessage("\u6253\u9020\u6210\u529f\uff01\u88c5\u5907\u6027\u80fd\u5927\u5e45\u589e\u5f3a", 2);
                        }
                        if (key == -7) {
                            screen.setState(10);
                        }
                        break;

                    case 9:
                        if (key == -6 || key == 53 || key == -5) {
                            char item = screen.inventory.list.charAt(screen.cursor);
                            // Selling pays a quarter of calcEquipValue, read from the record
                            // before it is removed. The list is rebuilt so cursor no longer points
                            // at the sold record. Example: a value of 450 pays 112.
                            int price = calcEquipValue(screen.inventory.getAttribute(item, 0), screen.inventory.getAttribute(item, 2), screen.inventory.getAttribute(item, 3)) / 4;
                            screen.inventory.removeEquipment(item);
                            screen.inventory.buildShopList(screen.menuChoice, screen.slotPos);
                            screen.inventory.money += price;
                            screen.setState(16);
                            screen.showMessage("\u5356\u51fa\u4e86\u88c5\u5907", 2);
                        }
                        if (key == -7) {
                            screen.setState(16);
                        }
                        break;

                    case 10:
                        if (key == -6 || key == 53 || key == -5) {
                            char item = screen.inventory.list.charAt(screen.cursor);
                            // An item costs calcItemPrice and adds one to its count, capped at 99;
                            // without enough money only the message is shown and nothing changes.
                            int cost = calcItemPrice(item);
                            if (screen.inventory.money >= cost) {
                                screen.inventory.itemCounts[item]++;
                                if (screen.inventory.itemCounts[item] > 99) {
                                    screen.inventory.itemCounts[item] = 99;
                                }
                                screen.inventory.money -= cost;
                                screen.setState(16);
                                screen.showMessage("\u7834\u89e3\u6210\u529f", 2);
                            } else {
                                screen.setState(16);
                                screen.showMessage("\u4f60\u7684\u94f6\u5b50\u4e0d\u591f", 2);
                            }
                        }
                        if (key == -7) {
                            screen.setState(16);
                        }
                        break;

                    case 11:
                        if (key == -6 || key == 53 || key == -5) {
                            char item = screen.inventory.list.charAt(screen.cursor);
                            int tier = screen.tierLevel;
                            // Equipment bought here comes with plus 5 and grade tierLevel, priced
                            // with the same values the shop list shows.
                            int cost = calcEquipValue(item, 5, tier);
                            if (screen.inventory.money >= cost) {
                                screen.inventory.addEquipment(item, 5, tier);
                                screen.inventory.money -= cost;
                                screen.setState(16);
                                screen.showMessage("\u7834\u89e3\u6210\u529f", 2);
                            } else {
                                screen.setState(16);
                                screen.showMessage("\u4f60\u7684\u94f6\u5b50\u4e0d\u591f", 2);
                            }
                        }
                        if (key == -7) {
                            screen.setState(16);
                        }
                        break;

                    case 12:
                        if (key == -6 || key == 53 || key == -5) {
                            GameScreen2.setMode(2);
                        }
                        if (key == -7) {
                            screen.setState(12);
                        }
                        break;

                    case 13:
                        if (key == -6 || key == 53 || key == -5) {
                            // Writes the save into the occupied slot under cursor, then goes back
                            // to the slot list with a message.
                            screen.inventory.save(screen.cursor);
                            screen.setState(18);
                            screen.showMessage("\u5b58\u50a8\u5b8c\u6210\uff01", 2);
                        }
                        if (key == -7) {
                            screen.setState(18);
                        }
                        break;
                }
                // The prompt panel is drawn over the lower screen from y 202, after input has been
                // handled.
                drawPanel(graphics, 0, 202, 240, 118);
                graphics.setColor(5113350);
                switch (screen.subMenu) {
                    case 8:
                        graphics.drawString("\u82b1\u8d39500\u4e24", 120, 225, 17);
                        graphics.drawString("\u5347\u7ea7\u66f4\u5f3a\u795e\u5175\u5229\u5668", 120, 243, 17);
                        GameScreen2.setLeftKey("\u786e\u5b9a", 5113350);
                        GameScreen2.setRightKey("\u53d6\u6d88", 5113350);
                        return;

                    case 9:
                        graphics.drawString("\u786e\u5b9a\u5356\u51fa\u4e48\uff1f", 120, 225, 17);
                        GameScreen2.setLeftKey("\u5356\u51fa", 5113350);
                        GameScreen2.setRightKey("\u53d6\u6d88", 5113350);
                        return;

                    case 10:
                        graphics.drawString("\u786e\u5b9a\u7834\u89e3\u4e48\uff1f", 120, 225, 17);
                        GameScreen2.setLeftKey("\u7834\u89e3", 5113350);
                        GameScreen2.setRightKey("\u53d6\u6d88", 5113350);
                        return;

                    case 11:
                        graphics.drawString("\u786e\u5b9a\u7834\u89e3\u4e48\uff1f", 120, 225, 17);
                        GameScreen2.setLeftKey("\u7834\u89e3", 5113350);
                        GameScreen2.setRightKey("\u53d6\u6d88", 5113350);
                        return;

                    case 12:
                        graphics.drawString("\u60f3\u4f11\u606f\u4e00\u4e0b\u4e48\uff1f", 120, 225, 17);
                        GameScreen2.setLeftKey("\u4f11\u606f", 5113350);
                        GameScreen2.setRightKey("\u8fd4\u56de", 5113350);
                        return;

                    case 13:
                        graphics.drawString("\u8981\u8986\u76d6\u8bb0\u5f55\u4e48\uff1f", 120, 225, 17);
                        GameScreen2.setLeftKey("\u786e\u5b9a", 5113350);
                        GameScreen2.setRightKey("\u53d6\u6d88", 5113350);
                }
                return;
            }

            case 16: {
                GameScreen screen = this;
                Graphics graphics = g;
                int length = screen.inventory.list.length();
                if (screen.frameTimer > 2) {
                    switch (Platform.pressedKey) {
                        case -7:
                            screen.setState(0);
                            return;

                        case -6:
                        case -5:
                        case 53:
                            // Confirm opens the matching confirmation: equipment shops (menuChoice
                            // 0, 3 and 4) use subMenu 11, the item shop 10, and selling 9, which
                            // also needs a non-empty list.
                            switch (screen.menuChoice) {
                                case 0:
                                case 3:
                                case 4:
                                    screen.subMenu = 11;
                                    screen.setState(15);
                                    break;
                                case 1:
                                    screen.subMenu = 10;
                                    screen.setState(15);
                                    break;
                                case 2:
                                    if (length > 0) {
                                        screen.subMenu = 9;
                                        screen.setState(15);
                                    }
                                    break;
                            }
                            break;

                        case -2:
                        case 56:
                            // The cursor moves only when the list has entries.
                            if (length > 0) {
                                screen.cursor = Platform.nextIndex(screen.cursor, length, false);
                            }
                            break;

                        case -1:
                        case 50:
                            if (length > 0) {
                                screen.cursor = Platform.prevIndex(screen.cursor, length, false);
                            }
                            break;
                    }
                }
                graphics.drawImage(screen.canvas.bgImages.get(4), 0, 0, 20);
                graphics.drawString("\u9009\u62e9\u7269\u54c1", 120, 20, 17);
                graphics.drawImage(screen.images.get(67), 230, 20, 24);
                graphics.drawString(String.valueOf(screen.inventory.money), 212, 28, 40);
                switch (screen.menuChoice) {
                    case 0:
                    case 3:
                    case 4:
                        screen.paintEquipShop(graphics, screen.cursor, 56);
                        GameScreen2.setLeftKey("\u7834\u89e3", 0);
                        break;
                    case 1:
                        screen.inventory.drawItems(graphics, screen.cursor);
                        GameScreen2.setLeftKey("\u7834\u89e3", 0);
                        break;
                    case 2:
                        screen.inventory.drawList(70, graphics, screen.cursor);
                        GameScreen2.setLeftKey("\u5356\u51fa", 0);
                        break;
                }
                GameScreen2.setRightKey("\u9000\u51fa", 0);
                return;
            }

            case 17: {
                Graphics graphics = g;
                GameScreen screen = this;
                // The intro is timed in steps of two frames. Code below jumps ahead by setting
                // frameTimer to twice a target step: 76 is step 38, 82 step 41, 124 step 62, 164
                // step 82 and 220 step 110.
                int step = screen.frameTimer / 2;
                Platform.fillScreen(0);
                screen.scrollTick++;
                // Switches inventory to mode 2 and Config.mapType to 2 on the first frame that
                // finds another mode.
                if (screen.inventory.mode != 2) {
                    screen.inventory.setMode(2);
                    Config.mapType = 2;
                }
                if (step <= 38) {
                    graphics.drawImage(screen.canvas.bgImages.get(0), 0, 0, 20);
                    screen.inventory.paintHud(graphics);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 36);
                    graphics.setColor(16777215);
                    // The tip shown changes from 0 to 1 at step 7 and to 2 at step 14.
                    int tip = step < 7 ? 0 : step < 14 ? 1 : 2;
                    graphics.drawString(screen.tipTable.get(tip), 120, 9, 17);
                    screen.sprites[1].paint(graphics, 123, 211, false, false);
                    // If the sprite's animation has finished at a step divisible by 3 before 38,
                    // the opening part is cut short by jumping to step 38. At step 38 the sprite
                    // switches to animation 1 and frameTimer jumps to 82, which skips steps 39 and
                    // 40.
                    if (step % 3 == 0 && step < 38 && screen.sprites[1].isAnimationDone()) {
                        screen.frameTimer = 76;
                    }
                    if (step == 38) {
                        screen.frameTimer = 82;
                        screen.sprites[1].setAnimation(1);
                        screen.sprites[1].frame = 0;
                    }
                }
                if (step < 110 && step > 40) {
                    if (step >= 54 && step < 58) {
                        // flash between black and white
                        if (step % 2 == 0) {
                            Platform.fillScreen(0);
                            return;
                        }
                        Platform.fillScreen(16777215);
                        return;
                    }
                    // Steps 41 to 53 give pages 0 to 6 at two steps each, steps 58 and 59 hold
                    // page 6, and from step 62 page = (step - 62) / 2 + 6, so step 70 is page 10.
                    // Steps 54 to 57 are the flash above.
                    int page = step < 54 ? (step - 40) / 2 : step <= 59 ? 6 : (step - 62) / 2 + 6;
                    graphics.drawImage(screen.canvas.bgImages.get(2), 0, 320, 36);
                    screen.inventory.paintHud(graphics);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 36);
                    graphics.setColor(16777215);
                    // scrollTick counts real frames and is not moved by the jumps, so maxTip keeps
                    // the tip text from running ahead when steps are skipped. Example: at step 80
                    // the tip would be 9, but with scrollTick 70 it is held at 6.
                    int maxTip = screen.scrollTick < 48 ? 3 : screen.scrollTick < 58 ? 4 : screen.scrollTick < 68 ? 5 : screen.scrollTick < 78 ? 6 : screen.scrollTick < 88 ? 7 : screen.scrollTick < 98 ? 8 : 9;
                    int tip;
                    if ((tip = step < 48 ? 3 : step < 52 ? 4 : step < 59 ? 5 : step < 68 ? 6 : step < 74 ? 7 : step < 80 ? 8 : 9) > maxTip) {
                        tip = maxTip;
                    }
                    graphics.drawString(screen.tipTable.get(tip), 120, 9, 17);
                    // effect cycles 0, 1, 2 every two steps, switching the bottom-left images 69
                    // to 71 and bottom-right images 72 to 74.
                    int effect = step / 2 % 3;
                    graphics.drawImage(screen.canvas.panelImages.get(effect + 69), 0, 320, 36);
                    graphics.drawImage(screen.canvas.panelImages.get(effect + 72), 240, 320, 40);
                    // Once page reaches the sprite's frame count, frameTimer jumps to step 82,
                    // where the sequence waits for a key.
                    if (page < screen.sprites[1].getFrameCount()) {
                        screen.sprites[1].frame = page;
                    } else {
                        screen.frameTimer = 164;
                    }
                    // Pages 0 to 6 draw three copies spaced rowSpacing apart around pageXs[page];
                    // for page 0 that is x 38, 86 and 134. Later pages draw a single copy.
                    if (page < 7) {
                        for (int col = 0; col < 3; col++) {
                            screen.sprites[1].paint(graphics, screen.pageXs[page] + screen.rowSpacing * (col - 1), screen.pageYs[page], false, false);
                        }
                    } else {
                        screen.sprites[1].paint(graphics, screen.pageXs[page], screen.pageYs[page], false, false);
                    }
                    // Steps 59 and 82 are waits: with no key, the decrement cancels this frame's
                    // increment so the step stays put. A key jumps to step 62, or from step 82 to
                    // step 110, which starts the game.
                    if (step == 59) {
                        if (Platform.pressedKey != 268435455) {
                            screen.frameTimer = 124;
                        } else {
                            screen.frameTimer--;
                        }
                    }
                    if (step == 82) {
                        if (Platform.pressedKey != 268435455) {
                            screen.frameTimer = 220;
                        } else {
                            screen.frameTimer--;
                        }
                    }
                }
                // Step 110 or later calls newGame, which resets the party and runs the script
                // entry point.
                if (step >= 110) {
                    screen.newGame();
                }
                return;
            }

            case 18:
                paintSaveSlots(g, true);
                return;

            case 19:
                map.paintOverview(g);
                return;

            case 20: {
                // Only -7 is handled here: it calls GameScreen2.setMode(2).
                switch (Platform.pressedKey) {
                    case -7:
                        GameScreen2.setMode(2);
                        break;
                }
                Platform.fillScreen(0);
                g.drawImage(images.get(40), 120, 140, 17);
                GameScreen2.setRightKey("\u91cd\u65b0\u6765\u8fc7", 16746496);
                return;
            }

            case 22:
                switch (Platform.pressedKey) {
                    // -7 calls Platform.quit and then GameScreen2.setMode(0).
                    case -7:
                        Platform.quit();
                        GameScreen2.setMode(0);
                        return;
                }

                Platform.fillScreen(0);
                g.setColor(16746496);
                g.drawString("\u5168\u5267\u7ec8", 120, 140, 17);
                GameScreen2.setRightKey("\u7ed3\u675f", 16746496);
                return;

            case 23: {
                Graphics graphics = g;
                GameScreen screen = this;
                if (screen.frameTimer > 2) {
                    switch (Platform.pressedKey) {
                        case -7:
                            screen.setState(0);
                            break;

                        case -6:
                        case -5:
                        case 53:
                            // Rows 0 and 1 first find the highest and lowest level among party
                            // members; lowest is seeded from hero 0.
                            if (screen.cursor < 2) {
                                int highest = 0;
                                int lowest = screen.heroes[0].level;
                                for (int k = 0; k < 8; k++) {
                                    if (screen.inventory.party[k] != 0) {
                                        if (screen.heroes[k].level > highest) {
                                            highest = screen.heroes[k].level;
                                        }
                                        if (lowest > screen.heroes[k].level) {
                                            lowest = screen.heroes[k].level;
                                        }
                                    }
                                }

                                // Row 0 calls shop.buy(5). Row 1 calls shop.buy(14) when the top
                                // level is at least 15 and readValue(115300, 14) is 0, else
                                // shop.buy(15) when it is at least 30 and readValue(115300, 15) is
                                // 0, else shop.buy(6). Example: levels 32 and 20 with readValue 14
                                // nonzero and 15 zero pick 15. A lowest level of 49 or more shows
                                // a message instead.
                                if (screen.cursor == 0) {
                                    screen.canvas.shop.buy(5 + screen.cursor, false, false);
                                }
                                if (screen.cursor == 1) {
                                    if (lowest < 49) {
                                        if (highest >= 15 && Platform.readValue(115300, 14) == 0) {
                                            screen.canvas.shop.buy(14, false, false);
                                        } else if (highest >= 30 && Platform.readValue(115300, 15) == 0) {
                                            screen.canvas.shop.buy(15, false, false);
                                        } else {
                                            screen.canvas.shop.buy(6, false, false);
                                        }
                                    } else {
                                        screen.showMessage("\u7b49\u7ea7\u5df2\u6ee1", 2);
                                    }
                                }
                                return;
                            }
                            // Rows 2 to 5 call shop.buy(7) to shop.buy(10), each only while the
                            // matching readValue(115300, 5 + cursor) is 0.
                            if (Platform.readValue(115300, 5 + screen.cursor) == 0) {
                                screen.canvas.shop.buy(5 + screen.cursor, false, false);
                            }
                            return;

                        case -2:
                        case 56:
                            screen.cursor = Platform.nextIndex(screen.cursor, 6, true);
                            break;

                        case -1:
                        case 50:
                            screen.cursor = Platform.prevIndex(screen.cursor, 6, true);
                            break;
                    }
                }
                graphics.drawImage(screen.canvas.bgImages.get(4), 0, 0, 20);
                for (int row = 0; row < 6; row++) {
                    int rowY = 72 + row * 26;
                    if (row == screen.cursor) {
                        graphics.setColor(255);
                    } else {
                        graphics.setColor(0);
                    }
                    // Labels come from stringTable entries 10 to 15, with the selected row in
                    // blue.
                    graphics.drawString(screen.canvas.stringTable.get(row + 10), 120, rowY, 17);
                }

                GameScreen2.setLeftKey("\u786e\u5b9a", 5113350);
                GameScreen2.setRightKey("\u8fd4\u56de", 5113350);
                return;
            }

            case 24:
                return;

            case 25: {
                g.setColor(16777215);
                // Draws a fixed piece of a loading bar; progressShown keeps newGame from running
                // again on the frames after the first one past 2.
                g.fillRect(75, 279, 92, 9);
                g.setColor(0);
                g.fillRect(76, 280, 12, 7);
                if (!progressShown) {
                    if (frameTimer > 2) {
                        newGame();
                        progressShown = true;
                    }
                }
                return;
            }

            case 26: {
                Platform.fillScreen(0);
                g.setColor(16777215);
                g.drawString("\u8f7d\u5165\u5730\u56fe\u4e2d..", 120, 244, 17);
                g.setColor(16777215);
                g.fillRect(75, 279, 92, 9);
                g.setColor(0);
                g.fillRect(76, 280, 12, 7);
                // Loads save slot 0 once, on the third frame, after the loading text and bar have
                // been drawn.
                if (frameTimer > 2 && !mapLoaded) {
                    mapLoaded = true;
                    inventory.load(0);
                }
                return;
            }

            case 27:
                paintMap(g);
                paintQuestion(g);
                return;

            case 29:
                paintMap(g);
                paintChoices(g);
                return;

            case 30:
                paintMap(g);
                paintReward(g, rewardType, rewardId, rewardArgA, rewardArgB);
                return;

            case 31: {
                Graphics graphics = g;
                GameScreen screen = this;
                Platform.fillScreen(0);
                graphics.setColor(16777215);
                int length = screen.msgText.length();
                int visible;
                // One character appears every two frames. The first key press after frame 2 sets
                // msgDone, which shows the whole text; the next key resumes the script.
                if ((visible = screen.frameTimer / 2) > length) {
                    visible = length;
                }
                if (screen.msgDone) {
                    visible = length;
                }
                // text runs in columns of eight characters
                int rest = length % 8;
                int columns = (length - rest) / 8;
                if (rest != 0) {
                    columns++;
                }
                int columnWidth = cjkCharWidth + 12;
                // Columns run right to left from firstX. Example with a 12-pixel glyph:
                // columnWidth is 24, 20 characters make 3 columns, firstX = 240 - (192 >> 1) =
                // 144, and the columns start at x 144, 120 and 96.
                int firstX = 240 - (240 - columnWidth * (columns - 1) >> 1);
                for (int n = 0; n < visible; n++) {
                    int row = n % 8;
                    int y = 72 + row * 22;
                    int x = firstX - (n - row) / 8 * columnWidth;
                    // textAlign 1 mirrors each x across the screen, so the columns run left to
                    // right instead.
                    if (screen.textAlign == 1) {
                        graphics.drawChar(screen.msgText.toString().charAt(n), 240 - x, y, 20);
                    } else {
                        graphics.drawChar(screen.msgText.toString().charAt(n), x, y, 20);
                    }
                }

                if (screen.frameTimer > 2 && Platform.pressedKey != 268435455) {
                    if (screen.msgDone) {
                        screen.controller.resume();
                    } else {
                        screen.msgDone = true;
                    }
                }
                return;
            }

            default:
                return;
        }
    }

    /**
     * Advances the counter that paintMap uses for half-rate animation, and records the time of the
     * first call in startTime.
     */
    public final void nextFrame() {
        frameCount++;
        if (startTime == 0L) {
            startTime = System.currentTimeMillis();
        }
    }

    /**
     * Resets heroes, inventory, flags and script state through initHeroes, then grants the
     * starting kit: hero 0's slot 0 holds equipment id 1 at plus 1 and grade 0, items 0 and 2 get
     * two each, and money is 10. These assignments have to follow initHeroes, which zeroes the
     * counts and clears equipData. The script then starts at its entry point.
     */
    private void newGame() {
        releaseImages();
        initHeroes();

        heroes[0].equipIds[0] = 1;
        heroes[0].equipKinds[0] = 0;
        heroes[0].equipPlus[0] = 1;
        heroes[0].equipGrades[0] = 0;
        inventory.itemCounts[0] = 2;
        inventory.itemCounts[2] = 2;
        inventory.money = 10;
        inventory.mode = 0;
        controller.run(controller.entryPoint);
    }

    /**
     * Builds 30 hero objects, each with its 30 links set to -1. The first 8 are then set up with
     * full HP and MP, their start level and four empty slots holding -1 in every field, which
     * drawEquipName treats as empty. An exception in that setup loop is caught and the rest of the
     * loop is skipped.
     */
    public final void initHeroes() {
        heroes = new Hero[30];
        heroActive = new boolean[30];
        heroBytes = new byte[30];
        for (int i = 0; i < 30; i++) {
            heroes[i] = new Hero(this);
            heroes[i].index = i;
            heroes[i].active = false;
            for (int j = 0; j < 30; j++) {
                heroes[i].links[j] = -1;
            }
            heroes[i].counter = 0;
        }

        try {
            for (int j = 0; j < 8; j++) {
                heroes[j].init(j);
                heroes[j].hp = heroes[j].maxHp();
                heroes[j].mp = heroes[j].maxMp();
                heroes[j].level = Hero.startLevels[j];
                inventory.party[j] = 0;
                inventory.joined[j] = 0;
                for (int k = 0; k < 4; k++) {
                    heroes[j].equipIds[k] = -1;
                    heroes[j].equipKinds[k] = -1;
                    heroes[j].equipPlus[k] = -1;
                    heroes[j].equipGrades[k] = -1;
                }
            }
        } catch (Exception exception) {
        }
        // Script flags, key items, item counts, stored equipment and the 30 script variables are
        // cleared next, and the script controller's flags are reset.
        Config.flags = null;
        Config.flags = new short[64];
        for (int i = 0; i < 4; i++) {
            inventory.keyItems[i] = 0;
        }
        for (int i = 0; i < inventory.itemTypeCount; i++) {
            inventory.itemCounts[i] = 0;
        }
        inventory.equipData.delete(0, inventory.equipData.length());
        for (int i = 0; i < 30; i++) {
            controller.vars[i] = 0;
        }
        // switchHero(0) copies position, frame and facing from the current activeHero, which in
        // the new array is a freshly built hero. Member 0 is then the only one in the party.
        switchHero(0);
        controller.paused = false;
        controller.skipping = false;
        controller.waitFrames = 0;
        controller.waitTarget = 0;
        controller.triggered = false;
        controller.triggerId = 0;
        inventory.party[0] = 1;
        inventory.joined[0] = 1;
        inventory.refresh();
    }

    /**
     * Releases the cached images of five banks; images, overlayImages and itemImages are not
     * touched.
     */
    public final void releaseImages() {
        canvas.bgImages.release(-1);
        canvas.panelImages.release(-1);
        Config.tileImages.release(-1);
        iconImages.release(-1);
        uiImages.release(-1);
    }

    /**
     * Frees images and the old map, then reads the new map from resource mapId and positions the
     * view 7 columns left and 10 rows above (x, y). Exceptions while reading are caught and the
     * call returns normally.
     */
    final void loadMap(int mapId, int x, int y) {
        releaseImages();
        if (map != null) {
            map.release();
        }
        try {
            Config.data = null;
            DataInputStream dis = ResourceLoader.open(mapId);
            map = new Config(this, dis, mapId);
            map.setPosition(x - 7, y - 10);
            ResourceLoader.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Hands control to another hero at the same spot: position, animation frame and facing are
     * copied from the old active hero, which is deactivated. Passing the current hero keeps
     * everything as it was.
     */
    public final void switchHero(int hero) {
        int x = heroes[activeHero].getX();
        int y = heroes[activeHero].getY();
        int lastDir = heroes[activeHero].direction;
        int anim = heroes[activeHero].getFrame();
        heroes[activeHero].active = false;
        activeHero = hero;
        heroes[activeHero].active = true;
        heroes[activeHero].setX(x);
        heroes[activeHero].setY(y);
        heroes[activeHero].setFrame(anim);
        heroes[activeHero].direction = lastDir;
    }

    private void moveHero(int hero, int dir, int speed) {
        heroes[hero].walk(dir, speed);
    }

    // scrolls the map so the given point stays near the screen centre; 1 when nothing moved
    private int followCamera(int x, int y, int maxStep) {
        // Map types 2 and 3 do not scroll, and the method returns 0 for them.
        if (Config.mapType != 3 && Config.mapType != 2) {
            int oldX = Config.offsetX;
            int oldY = Config.offsetY;
            // screenX and screenY are the point's position on screen. The dead zone is x 104 to
            // 135 and y 136 to 183, and each scroll is capped at maxStep. Example: screenX 90 with
            // maxStep 4 scrolls left by 4 this frame, and later frames cover the remaining 10
            // pixels.
            int screenX = x + Config.offsetX - Config.originCol * Tile.width;
            int screenY = y + Config.offsetY - Config.originRow * Tile.height;
            if (screenX < 104) {
                map.scrollLeft(Math.min(104 - screenX, maxStep));
            }
            if (screenX >= 136) {
                map.scrollRight(Math.min(screenX - 136, maxStep));
            }
            if (screenY < 136) {
                map.scrollUp(Math.min(136 - screenY, maxStep));
            }
            if (screenY >= 184) {
                map.scrollDown(Math.min(screenY - 184, maxStep));
            }
            if (oldX == Config.offsetX && oldY == Config.offsetY) {
                return 1;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Reads the scene block in this order: a byte speaker count and that many portrait bytes,
     * shorts for scene count, sceneBase and link count, one short offset per scene, one length
     * byte per scene, then linkCount byte pairs for linkFrom and linkTo. The stream has no field
     * markers, so this order has to match the data exactly.
     */
    public final void loadScenes(DataInputStream in) throws IOException {
        speakerCount = in.readByte();
        portraits = new byte[speakerCount];
        in.read(portraits);
        sceneCount = in.readShort();
        sceneBase = in.readShort();
        linkCount = in.readShort();
        linkFrom = new byte[linkCount];
        linkTo = new byte[linkCount];
        sceneOffsets = new short[sceneCount];
        sceneLengths = new byte[sceneCount];
        for (int i = 0; i < sceneCount; i++) {
            sceneOffsets[i] = in.readShort();
        }

        in.read(sceneLengths);
        for (int i = 0; i < linkCount; i++) {
            linkFrom[i] = in.readByte();
            linkTo[i] = in.readByte();
        }
    }

    /**
     * Draws up to maxRows wrapped lines from firstLine and sets lineDone when the page's last row,
     * or the text's last line, is fully shown. It runs once per frame, and each call reveals one
     * more character when reveal is true.
     */
    private void drawDialogText(Graphics g, String text, int x, int y, int color, boolean reveal, int maxRows) {
        revealCount++;
        lineDone = false;
        int textStart = 0;
        g.setColor(color);
        int shown = 0;
        // Each draw starts in the default colour, unless colorMode 2 carries a span's colour over
        // from the previous page.
        if (this.colorMode != 2) {
            this.colorMode = 0;
            fontColor = 5113350;
        }
        int line = 0;
        int row = 0;
        // lineLengths[0] holds the number of wrapped lines, and lineLengths[n + 1] holds the
        // character count of line n. At most three rows are drawn, starting at line firstLine.
        while (row < maxRows && line < lineLengths[0]) {
            // Lines before firstLine are skipped but still advance textStart, so substring offsets
            // stay aligned.
            if (line >= firstLine) {
                int count;
                if (reveal) {
                    // revealCount - shown is what remains to reveal on this line, since shown sums
                    // the full lengths of earlier rows on the page. Example: two 7-character lines
                    // with revealCount 10 show all 7, then 3.
                    if (revealCount - shown < lineLengths[line + 1]) {
                        count = revealCount - shown;
                    } else {
                        count = lineLengths[line + 1];
                        if (row == maxRows - 1 || line == lineLengths[0] - 1) {
                            lineDone = true;
                        }
                    }
                } else {
                    count = lineLengths[line + 1];
                    if (row == maxRows - 1 || line == lineLengths[0] - 1) {
                        lineDone = true;
                    }
                }
                // Rows the reveal has not reached get a negative count, clamped to zero, so they
                // draw nothing yet.
                if (count < 0) {
                    count = 0;
                }
                String lineText;
                // An out-of-range span draws an empty line instead of failing.
                if (textStart <= text.length() && textStart + count <= text.length()) {
                    lineText = text.substring(textStart, textStart + count);
                } else {
                    lineText = "";
                }
                int penY = y + row * 18;
                int penX = x;
                for (int j = 0; j < lineText.length(); j++) {
                    char charOfText = lineText.charAt(j);
                    // letters from 'A' on switch the colour of the following text
                    int paletteIdx = charOfText - 65;
                    // Marker letters 'A' to 'D' are not drawn and do not move the pen. Each flips
                    // colorMode, so the first opens a span in that letter's palette colour and the
                    // next returns to the default. Markers still count in lineLengths and
                    // revealCount.
                    if (paletteIdx >= 0 && paletteIdx < colorPalette.length) {
                        colorMode = colorMode == 0 ? 1 : 0;
                        if (colorMode != 0) {
                            fontColor = colorPalette[paletteIdx];
                        } else {
                            fontColor = 5113350;
                        }
                    } else {
                        g.setColor(fontColor);
                        g.drawChar(charOfText, penX, penY, 20);
                        penX += Platform.font.charWidth(charOfText);
                    }
                }
                shown += lineLengths[line + 1];
                row++;
            }
            // After line++, lineLengths[line] is the length of the line just passed, so textStart
            // moves to the start of the next line.
            line++;
            textStart += lineLengths[line];
        }
    }

    public final void drawPanel(Graphics g, int x, int y, int width, int height) {
        inventory.drawPanel(g, x, y, width, height);
    }

    /**
     * Opens a scene at its first entry: the speaker comes from linkFrom at the scene's offset and
     * the text is that speaker's name plus the entry text, wrapped to 202 pixels. setState(1) then
     * resets the reveal and colour state.
     */
    public final void startDialog(int scene, int mode) {
        curScene = scene;
        lineIdx = 0;
        curSpeaker = linkFrom[sceneOffsets[scene]];
        // With lineIdx at 0, the OR leaves the offset unchanged.
        dialogText = nameTable.get(curSpeaker) + "\uff1a" + descTable.get(sceneOffsets[this.curScene] | lineIdx);
        lineLengths = ResourcePack.wrapLines(dialogText, 202, 7);
        firstLine = 0;
        lineDone = false;
        setState(1);
    }

    public final void showSceneMessage(int scene, int kind) {
        // Shows only the scene's first entry, as a timed message.
        showMessage(descTable.get(sceneOffsets[scene]), kind);
    }

    public final void showMessage(String s, int kind) {
        dialogText = s;
        revealCount = 0;
        dialogKind = kind;
        messageFrames = dialogText.length();
        // messageFrames is the number of frames the message stays up. Text longer
        // than one row gets 24 frames, and shorter text gets its length plus 6 (10 characters → 16
        // frames).
        if (messageFrames > charsPerLine) {
            messageFrames = 24;
        } else {
            messageFrames = dialogText.length() + 6;
        }
        // Kind 3 only sets inventory.toastVisible and leaves the state unchanged; other kinds
        // enter state 2, where setState records the calling screen as prevState.
        if (kind == 3) {
            inventory.toastVisible = true;
            return;
        }
        setState(2);
    }

    /**
     * Sizes a centred panel to the text. Text that fits one row, including exactly charsPerLine
     * characters, gets a 54-pixel panel as wide as its glyphs plus 42; longer text gets a
     * full-width panel of rows + 3 rows of 18 pixels. Example with charsPerLine 15: 20 characters
     * give rows 1 and rest 5, a 240 by 72 panel; 10 characters with 12-pixel glyphs give a 162 by
     * 54 panel.
     */
    public final void paintMessage(Graphics g) {
        revealCount++;
        int length = dialogText.length();
        int rest = length % charsPerLine;
        int rows = (length - rest) / charsPerLine;
        if (length == charsPerLine) {
            rest = length;
            rows = 0;
        }
        int width;
        int height;
        if (rows == 0) {
            width = cjkCharWidth * rest + 38 + 4;
            height = 54;
        } else {
            width = 240;
            height = (rows + 3) * 18;
        }
        drawPanel(g, 240 - width >> 1, 320 - height >> 1, width, height);
        g.setColor(5113350);
        // Single-row text in state 2 is revealed one character per frame, centred by the whole
        // text's width. Longer text is drawn at once, one charsPerLine slice per row plus the
        // remainder.
        if (rows <= 0 && state == 2) {
            if (rest != 0) {
                int visible = rest;
                if (rows == 0 && (visible = revealCount) >= rest) {
                    visible = rest;
                }
                g.drawSubstring(dialogText, rows * charsPerLine, visible, 240 - Platform.font.stringWidth(dialogText) >> 1, (320 - height >> 1) + (rows + 1) * 18, 20);
            }
            return;
        }
        for (int row = 0; row < rows; row++) {
            g.drawSubstring(dialogText, row * charsPerLine, charsPerLine, 120, (320 - height >> 1) + (row + 1) * 18, 17);
        }

        if (rest > 0) {
            g.drawSubstring(dialogText, rows * charsPerLine, rest, 120, (320 - height >> 1) + (rows + 1) * 18, 17);
        }
    }

    /**
     * Shows the scene's first entry as a two-key prompt in state 27. arg is kept in pendingArg:
     * the dialog scene that paintQuestion opens when the prompt is cancelled.
     */
    public final void askQuestion(int scene, int arg) {
        setState(27);
        dialogText = null;
        dialogText = descTable.get(sceneOffsets[scene]);
        pendingArg = arg;
    }

    /**
     * Fills the choice buffers from the first entries of the given scenes; a negative third leaves
     * two choices. setState(29) resets cursor to 0, and the setState(27) before it leaves
     * prevState at 27.
     */
    public final void showChoices(int first, int second, int third) {
        setState(27);
        choiceA.delete(0, choiceA.length());
        choiceB.delete(0, choiceB.length());
        choiceC.delete(0, choiceC.length());
        choiceA.append(descTable.get(sceneOffsets[first]));
        choiceB.append(descTable.get(sceneOffsets[second]));
        if (third >= 0) {
            choiceC.append(descTable.get(sceneOffsets[third]));
            choiceCount = 3;
        } else {
            choiceCount = 2;
        }
        setState(29);
    }

    /**
     * Cancel (-7) calls controller.cancel and then opens the dialog scene in pendingArg; confirm
     * resumes the script. The box sits at the bottom of the screen, with 18-pixel rows below a
     * 9-pixel margin. Example with charsPerLine 15: 40 characters give rows 2 and rest 10, and a
     * box of (2 + 2) * 18 + 18 = 90 pixels from y 230.
     */
    private void paintQuestion(Graphics g) {
        if (frameTimer > 2) {
            switch (Platform.pressedKey) {
                case -7:
                    controller.cancel();
                    startDialog(pendingArg, 0);
                    return;

                case -6:
                case -5:
                case 53:
                    controller.resume();
                    return;
            }
        }
        int length = dialogText.length();
        int rest = length % charsPerLine;
        int rows = (length - rest) / charsPerLine;
        if (length == charsPerLine) {
            rest = length;
            rows = 0;
        }
        int boxH;
        if (rows == 0) {
            boxH = 54;
        } else {
            boxH = (rows + 2) * 18;
            if (rest != 0) {
                boxH += 18;
            }
        }
        int boxY = 320 - boxH;
        drawPanel(g, 0, boxY, 240, boxH);
        g.setColor(5113350);
        boxY += 9;
        for (int row = 0; row < rows; row++) {
            g.drawSubstring(dialogText, row * charsPerLine, charsPerLine, 19, boxY + row * 18, 20);
        }

        if (rest > 0) {
            g.drawSubstring(dialogText, rows * charsPerLine, rest, 19, boxY + rows * 18, 20);
        }
        GameScreen2.setLeftKey("\u662f", 5113350);
        GameScreen2.setRightKey("\u5426", 5113350);
    }

    /**
     * Confirm adds cursor to controller.pointer before resuming, so the script continues at an
     * offset equal to the chosen index; the second choice adds 1. Cancel only calls
     * controller.cancel. The box holds choiceCount rows plus two rows of padding, with the
     * highlighted row in blue.
     */
    private void paintChoices(Graphics g) {
        if (frameTimer > 2) {
            switch (Platform.pressedKey) {
                case -7:
                    controller.cancel();
                    return;

                case -6:
                case -5:
                case 53:
                    controller.pointer = controller.pointer + cursor;
                    controller.resume();
                    return;

                case -2:
                case 56:
                    cursor = Platform.nextIndex(cursor, choiceCount, true);
                    break;

                case -1:
                case 50:
                    cursor = Platform.prevIndex(cursor, choiceCount, true);
                    break;
            }
        }
        int boxH = (choiceCount + 2) * 18;
        int boxY = 320 - boxH;
        drawPanel(g, 0, boxY, 240, boxH);
        g.setColor(5113350);
        boxY += 9;
        for (int i = 0; i < choiceCount; i++) {
            int y = boxY + i * 18;
            if (i == cursor) {
                g.setColor(255);
            } else {
                g.setColor(5113350);
            }
            switch (i) {
                case 0:
                    g.drawString(choiceA.toString(), 120, y, 17);
                    break;

                case 1:
                    g.drawString(choiceB.toString(), 120, y, 17);
                    break;

                case 2:
                    g.drawString(choiceC.toString(), 120, y, 17);
                    break;
            }
        }

        GameScreen2.setRightKey("\u8fd4\u56de", 5113350);
    }

    /**
     * Covers the 240 by 320 screen with image 64 in 40-pixel steps, 6 across and 8 down.
     */
    public final void paintTiledBackground(Graphics g) {
        for (int j = 0; j < 320; j += 40) {
            for (int i = 0; i < 240; i += 40) {
                g.drawImage(images.get(64), i, j, 20);
            }
        }
    }

    /**
     * Draws the map, the letterbox bars when blackoutOn is set, the HUD and, on the map screen
     * only, two soft key labels anchored bottom-left and bottom-right. Nothing is drawn while no
     * map is loaded.
     */
    private void paintMap(Graphics g) {
        if (map == null) {
            return;
        }
        map.paint(g);
        if (blackoutOn) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 80);
            g.fillRect(0, 240, 240, 80);
        }
        if (frameCount % 2 == 0) {
            map.animate();
        }
        inventory.paintHud(g);
        if (state == 0) {
            GameScreen2.drawOutlinedText(g, "\u83dc\u5355", 2, 317, 16170857, 9062144, 36);
            GameScreen2.drawOutlinedText(g, "\u5c5e\u6027", 237, 317, 16170857, 9062144, 40);
        }
    }

    /**
     * Shows up to 11 rows, scrolled once selected reaches 11 so that it is the last visible row.
     * Example: selected 13 gives first 3, rows 3 to 13, and the highlight on visible row 10. Names
     * and prices use plus 5 and tierLevel, matching the purchase in case 15. The arrows from image
     * 0 appear when the selection can move up or down.
     */
    private void paintEquipShop(Graphics g, int selected, int top) {
        int length = inventory.list.length();
        int first = 0;
        if (selected >= 11) {
            first = selected - 11 + 1;
        }
        int rows = length - first > 11 ? 11 : length - first;
        g.setColor(15049564);
        g.fillRect(0, top + (selected - first) * 18, 240, 18);
        g.setColor(8937785);
        g.drawRect(0, top + (selected - first) * 18, 240, 18);
        for (int row = 0; row < rows; row++) {
            char c = inventory.list.charAt(row + first);
            g.setColor(5113350);
            drawEquipName(c, 5, tierLevel, 20, top + row * 18, 20);
            g.drawImage(images.get(67), 230, top + row * 18 + 18, 40);
            g.drawString(String.valueOf(calcEquipValue(c, 5, tierLevel)), 212, top + row * 18, 24);
        }

        if (selected > 0) {
            Platform.drawTransformed(images.get(0), 120, top, 33, 3);
        }
        if (selected < length - 1) {
            Platform.graphics.drawImage(images.get(0), 120, top + rows * 18, 17);
        }
        char picked = inventory.list.charAt(selected);
        inventory.drawDetail(g, top + (selected - first) * 18 + 18, picked, 5, tierLevel);
    }

    /**
     * Squares the base price, halves it, and adds 10 per plus and 100 per grade, with a floor of
     * 8. Example: base 20, plus 5, grade 2 gives 200 + 50 + 200 = 450. id has to be inside
     * Inventory.equipPrices.
     */
    public static int calcEquipValue(int id, int plus, int grade) {
        int value = (Inventory.equipPrices[id] * Inventory.equipPrices[id]) / 2 + plus * 10 + grade * 100;
        return value < 8 ? 8 : value;
    }

    /**
     * Half the square of the base price, at least 8: base 10 costs 50, and base 3 gives 4, which
     * is raised to 8.
     */
    public static int calcItemPrice(int id) {
        int price = (Inventory.itemPrices[id] * Inventory.itemPrices[id]) / 2;
        return price < 8 ? 8 : price;
    }

    /**
     * Inventory screen with three tabs: tab 0 lists items, and tabs 1 and 2 list equipment built
     * with the filters 255 and 256. Left and right change tab, reset cursor and rebuild the list
     * through switchTab.
     */
    private void paintInventory(Graphics g) {
        int length = inventory.list.length();

        if (frameTimer > 2) {
            switch (Platform.pressedKey) {
                case -7:
                    setState(8);
                    break;

                case -6:
                case -5:
                case 53:
                    // On an equipment tab, confirm opens the forge for the record under the cursor,
                    // when the 500 it costs are there.
                    if (tabIndex > 0 && length > 0) {
                        if (inventory.money < 500) {
                            showMessage("\u4f60\u7684\u94f6\u5b50\u4e0d\u591f", 2);
                        } else {
                            inventory.selectedItem = inventory.list.charAt(cursor);
                            subMenu = 8;
                            setState(15);
                        }
                    }
                    break;

                case -4:
                case 54:
                    Platform.clearKey(null);
                    tabIndex = Platform.nextIndex(tabIndex, 3, false);
                    cursor = 0;
                    switchTab(tabIndex);
                    break;

                case -3:
                case 52:
                    Platform.clearKey(null);
                    tabIndex = Platform.prevIndex(tabIndex, 3, false);
                    cursor = 0;
                    switchTab(tabIndex);
                    break;

                case -2:
                case 56:
                    Platform.clearKey(null);
                    if (length > 0) {
                        cursor = Platform.nextIndex(cursor, length, false);
                    }
                    break;

                case -1:
                case 50:
                    Platform.clearKey(null);
                    if (length > 0) {
                        cursor = Platform.prevIndex(cursor, length, false);
                    }
                    break;
            }
        }
        g.drawImage(canvas.bgImages.get(4), 0, 0, 20);
        g.drawImage(images.get(61), 36, 9, 20);
        g.drawImage(images.get(62), 24, 34, 20);
        g.drawImage(images.get(67), 235, 20, 24);
        g.drawString(String.valueOf(inventory.money), 217, 28, 40);
        for (int i = 0; i < 3; i++) {
            // The selected tab blinks: it uses image 52 + i on 3 of every 7 frames and 55 + i,
            // like the other tabs, the rest of the time.
            if (tabIndex != i || frameTimer % 7 >= 3) {
                g.drawImage(images.get(55 + i), 48 + i * 30, 47, 33);
            } else {
                g.drawImage(images.get(52 + i), 48 + i * 30, 47, 33);
            }
        }

        switch (tabIndex) {
            case 0:
                inventory.drawItems(g, cursor);
                break;

            case 1:
                inventory.drawList(70, g, cursor);
                break;

            case 2:
                inventory.drawList(70, g, cursor);
                break;
        }

        GameScreen2.setRightKey("\u8fd4\u56de", 0);
    }

    /**
     * Loads narration textId into msgText, clears msgDone so the text is revealed gradually, and
     * enters state 31; align 1 mirrors the columns.
     */
    public final void showNarration(int textId, int align) {
        msgText.delete(0, msgText.length());
        msgText.append(narrations.get(textId));
        msgDone = false;
        textAlign = align;
        setState(31);
    }

    /**
     * Stores the reward for paintReward, which grants it on the first key press after frame 2.
     */
    public final void showReward(int type, int id, int argA, int argB) {
        rewardType = type;
        rewardId = id;
        rewardArgA = argA;
        rewardArgB = argB;
        setState(30);
    }

    public final void paintReward(Graphics g, int type, int id, int argA, int argB) {
        // Until a key arrives after frame 2, only the reward panel is drawn. On that key, type 0
        // adds equipment with argA as plus and argB as grade, and any other type adds one item
        // capped at 99; the script then resumes and nothing is drawn that frame.
        if (frameTimer <= 2 || Platform.pressedKey == 268435455) {
            drawPanel(g, 0, 137, 240, 46);
            g.setColor(5113350);
            g.drawString("\u5f97\u5230", 120, 142, 17);
            if (type == 0) {
                drawEquipName(id, argA, argB, 120, 160, 17);
            } else {
                // The label always shows a count of 1, matching the single item granted.
                Platform.graphics.drawString(inventory.itemNames.get(id) + "X" + 1, 120, 160, 17);
            }
            return;
        }
        if (type == 0) {
            inventory.addEquipment(id, argA, argB);
        } else {
            inventory.itemCounts[id]++;
            if (inventory.itemCounts[id] > 99) {
                inventory.itemCounts[id] = 99;
            }
        }
        controller.resume();
    }

    /**
     * Rebuilds inventory.list for the tab: tab 0 from item counts, tabs 1 and 2 from stored
     * equipment with filters 255 and 256 for all heroes (-1).
     */
    private void switchTab(int tab) {
        switch (tab) {
            case 0:
                inventory.buildList(inventory.itemCounts);
                return;

            case 1:
                inventory.buildEquipList(-1, 255);
                return;

            case 2:
                inventory.buildEquipList(-1, 256);
                break;
        }
    }

    private void drawSlotEquip(int hero, int slot, int x, int y, int anchor) {
        short plus = heroes[hero].equipPlus[slot];
        short grade = heroes[hero].equipGrades[slot];
        short equipId = heroes[hero].equipIds[slot];
        drawEquipName(equipId, plus, grade, x, y, anchor);
    }

    /**
     * Sets the text colour from grade 0 to 4; other grades keep the colour already set. A positive
     * plus is written before the name as "+n ". A negative id draws the empty-slot text in the
     * default colour. Drawing goes through Platform.graphics, not a passed Graphics.
     */
    public final void drawEquipName(int id, int plus, int grade, int x, int y, int anchor) {
        if (id >= 0) {
            switch (grade) {
                case 0:
                    Platform.graphics.setColor(0);
                    break;

                case 1:
                    Platform.graphics.setColor(4426009);
                    break;

                case 2:
                    Platform.graphics.setColor(1580214);
                    break;

                case 3:
                    Platform.graphics.setColor(16711935);
                    break;

                case 4:
                    Platform.graphics.setColor(16407309);
                    break;
            }
            if (plus > 0) {
                Platform.graphics.drawString("+" + plus + " " + inventory.equipName(id), x, y, anchor);
            } else {
                Platform.graphics.drawString(inventory.equipName(id), x, y, anchor);
            }
        } else {
            Platform.graphics.setColor(5113350);
            Platform.graphics.drawString("\u65e0", x, y, anchor);
        }
    }

    /**
     * System menu of three rows from stringTable entries 7 to 9. Row 0 opens the save slots when
     * readValue(115300, 11) is positive and otherwise calls shop.buy(11); row 1 opens state 14 and
     * row 2 the subMenu 12 prompt.
     */
    private void paintSystemMenu(Graphics graphics) {
        if (frameTimer > 2) {
            switch (Platform.pressedKey) {
                case -7:
                    setState(8);
                    break;

                case -6:
                case -5:
                case 53:
                    switch (cursor) {
                        case 0:
                            if (Platform.readValue(115300, 11) > 0) {
                                setState(18);
                            } else {
                                canvas.shop.buy(11, false, false);
                            }
                            break;

                        case 1:
                            setState(14);
                            break;

                        case 2:
                            subMenu = 12;
                            setState(15);
                            break;
                    }
                    break;

                case -2:
                case 56:
                    cursor = Platform.nextIndex(cursor, 3, true);
                    break;

                case -1:
                case 50:
                    cursor = Platform.prevIndex(cursor, 3, true);
                    break;
            }
        }
        graphics.drawImage(canvas.bgImages.get(4), 0, 0, 20);
        for (int row = 0; row < 3; row++) {
            int rowY = 119 + row * 18;
            if (row == cursor) {
                graphics.setColor(255);
            } else {
                graphics.setColor(0);
            }
            graphics.drawString(canvas.stringTable.get(row + 7), 120, rowY, 17);
        }
        GameScreen2.setLeftKey("\u786e\u5b9a", 5113350);
        GameScreen2.setRightKey("\u8fd4\u56de", 5113350);
    }

    /**
     * Save slot list used for saving when saving is true and for loading otherwise. Cancel while
     * saving goes to the map if exitConfirm is set, clearing it, or else to the system menu;
     * cancel while loading calls setMode(2).
     */
    public final void paintSaveSlots(Graphics g, boolean saving) {
        if (frameTimer > 2) {
            switch (Platform.pressedKey) {
                case -7:
                    if (saving) {
                        if (exitConfirm) {
                            setState(0);
                            exitConfirm = false;
                        } else {
                            setState(12);
                        }
                    } else {
                        GameScreen2.setMode(2);
                    }
                    break;

                case -6:
                case -5:
                case 53:
                    if (saving) {
                        // A value of 1 from readValue(1, cursor) sends the save through the
                        // overwrite prompt (subMenu 13); other values save at once and show a
                        // message.
                        if (Platform.readValue(1, cursor) == 1) {
                            subMenu = 13;
                            setState(15);
                        } else if (cursor == 0) {
                            inventory.save(cursor);
                            showMessage("\u5b58\u50a8\u5b8c\u6210\uff01", 2);
                        } else {
                            inventory.save(cursor);
                            showMessage("\u5b58\u50a8\u5b8c\u6210\uff01", 2);
                        }
                    } else {
                        inventory.load(cursor);
                    }
                    break;

                case -2:
                case 56:
                    cursor = Platform.nextIndex(cursor, 3, true);
                    break;

                case -1:
                case 50:
                    cursor = Platform.prevIndex(cursor, 3, true);
                    break;
            }
        }
        g.drawImage(canvas.bgImages.get(4), 0, 0, 20);
        g.setColor(5113350);
        g.drawString("\u9009\u62e9\u5b58\u6863", 120, 4, 17);
        for (int slot = 0; slot < 3; slot++) {
            int rowY = 67 + slot * 50;
            if (slot == cursor) {
                g.setColor(15049564);
                g.fillRect(0, rowY, 240, 50);
                g.setColor(8937785);
                g.drawRect(0, rowY, 240, 50);
                g.setColor(255);
            } else {
                g.setColor(0);
            }
            // A slot where readValue(1, slot) is 0 shows only its label with number slot + 1;
            // otherwise the stored members are drawn across the bottom of the row.
            if (Platform.readValue(1, slot) == 0) {
                g.drawString("\u5b58\u6863 " + (slot + 1), 120, (rowY + 25) - 9, 17);
            } else {
                int x = 0;
                for (int member = 0; member < 8; member++) {
                    // Each save slot keeps eight members, so member m of slot s is at index m + s
                    // * 8. Slot 2, member 3 gives index 19.
                    if (Platform.readValue(25537, member + (slot << 3)) > 0) {
                        g.drawImage(images.get(35 + member), x, rowY + 50, 36);
                        // x advances by the width of images.lastImage, read right after
                        // images.get(35 + member), then by room for the level text: three glyph
                        // widths less 12.
                        x += images.lastImage.getWidth();
                        int level = Platform.readValue(3169, member + (slot << 3));
                        g.setColor(5113350);
                        g.drawString(level + "\u7ea7", x + 2, (rowY + 50) - 18 - 2, 20);
                        x += 3 * cjkCharWidth - 12;
                    }
                }
            }
        }

        GameScreen2.setLeftKey("\u786e\u5b9a", 5113350);
        GameScreen2.setRightKey("\u8fd4\u56de", 5113350);
    }

    /**
     * Draws three icons at x 32, 108 and 184, centred on y 280 (anchor 3 is HCENTER|VCENTER), and
     * overlays images 44 and 45 + i on the selected one. Input is read after drawing, so a cursor
     * change shows on the next frame.
     */
    private void paintMainMenu(Graphics g) {
        int selected = -1;
        g.drawImage(images.get(82), 0, 320, 36);
        if (activeHero >= 0) {
            g.drawImage(images.get(48 + activeHero), 0, 240, 36);
        }
        for (int i = 0; i < 3; i++) {
            int x = i * 76 + 30 + 2;
            g.drawImage(images.get(i + 41), x, 280, 3);
            if (i == cursor) {
                g.drawImage(images.get(44), x, 280, 3);
                g.drawImage(images.get(i + 45), x, 280, 3);
            } else {
                g.setColor(0);
            }
        }

        if (frameTimer > 2) {
            switch (Platform.pressedKey) {
                case -7:
                    setState(0);
                    break;

                case -6:
                case -5:
                case 53:
                    Platform.clearKey(null);
                    selected = cursor;
                    break;

                case -4:
                case 54:
                    Platform.clearKey(null);
                    cursor = Platform.nextIndex(cursor, 3, true);
                    break;

                case -3:
                case 52:
                    Platform.clearKey(null);
                    cursor = Platform.prevIndex(cursor, 3, true);
                    break;
            }
            // Selection 0 opens the hero view (state 9), 1 the inventory (state 10), and 2 the
            // system menu (state 12) by stepping past state 11.
            switch (selected) {
                case 0:
                case 1:
                case 2:
                case 3:
                    if (selected == 2) {
                        setState(selected + 9 + 1);
                        return;
                    }
                    setState(selected + 9);
                    break;
            }
        }
    }

    /**
     * Draws the effect for transitionType and counts transitionTimer down. Types 0 to 3 finish
     * once the timer drops below 0 and type 4 when it reaches 0; each then returns to state 0 and
     * resumes the script.
     */
    private void paintTransition(Graphics g) {
        paintMap(g);
        switch (transitionType) {
            case 0: {
                g.setColor(0);
                // Type 0 draws top and bottom bars 10 * timer high, 160 each (screen closed) at
                // timer 16 down to 0, so the view opens over 17 frames.
                int i = 10 * transitionTimer;
                g.fillRect(0, 0, 240, i);
                g.fillRect(0, 320 - i, 240, i);
                transitionTimer--;
                if (transitionTimer < 0) {
                    setState(0);
                    controller.resume();
                    return;
                }
                break;
            }

            case 1: {
                g.setColor(0);
                // Type 1 uses 5 pixels per step, so its bars start at 80 pixels and the middle of
                // the screen stays visible.
                int i = 5 * transitionTimer;
                g.fillRect(0, 0, 240, i);
                g.fillRect(0, 320 - i, 240, i);
                transitionTimer--;
                if (transitionTimer < 0) {
                    setState(0);
                    controller.resume();
                    return;
                }
                break;
            }

            case 2: {
                g.setColor(0);
                // Type 2 closes from the sides: 7 * 16 = 112 pixels each at the start, leaving a
                // 16-pixel strip in the middle.
                int i = 7 * transitionTimer;
                g.fillRect(0, 0, i, 320);
                g.fillRect(240 - i, 0, i, 320);
                transitionTimer--;
                if (transitionTimer < 0) {
                    setState(0);
                    controller.resume();
                    return;
                }
                break;
            }

            case 3: {
                g.setColor(0);
                // Type 3 alternates black and white full-screen fills; from timer 5 that is 6
                // frames.
                if (transitionTimer % 2 == 0) {
                    Platform.fillScreen(0);
                } else {
                    Platform.fillScreen(16777215);
                }
                transitionTimer--;
                if (transitionTimer < 0) {
                    setState(0);
                    controller.resume();
                    return;
                }
                break;
            }

            case 4: {
                g.setColor(0);
                for (int i = 0; i < 3; i++) {
                    // Type 4 draws three wedges 120 degrees apart on an ellipse larger than the
                    // screen, each timer * 10 degrees wide and turned 20 degrees further every
                    // frame; at timer 12 they cover the full circle, and they shrink to 10 degrees
                    // before it ends.
                    g.fillArc(-60, -80, 360, 480, 90 + i * 120 + (12 - transitionTimer) * 20, transitionTimer * 10);
                }

                transitionTimer--;
                if (transitionTimer == 0) {
                    setState(0);
                    controller.resume();
                }
                break;
            }
        }
    }

    /**
     * Sets the type, its starting timer (16, 16, 16, 5 or 12) and resets GameScreen2.introTick.
     * Only types 0 and 1 change blackoutOn. paintTransition runs only in state 6, which this
     * method does not enter.
     */
    public final void startTransition(int type) {
        transitionType = type;
        GameScreen2.introTick = 0;
        switch (type) {
            case 0:
                transitionTimer = 16;
                blackoutOn = true;
                return;

            case 1:
                transitionTimer = 16;
                blackoutOn = false;
                return;

            case 2:
                transitionTimer = 16;
                return;

            case 3:
                transitionTimer = 5;
                return;

            case 4:
                transitionTimer = 12;
                return;
        }
    }

}
