/*
 * Shows the character picker. The constructor loads every image into static fields and sets
 * maxIndex from the enabled slots. runSelection then polls keys once per frame, starts an 8-frame
 * slide to a neighbouring character and calls drawMenu to paint either the still view or the
 * slide. Because all state is static, the constructor must run before runSelection, and after
 * releaseResources nothing is usable until it runs again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/** Character-selection screen. */
public final class CharSelectScreen {
    public static FontUtil mainCanvas;

    public static Graphics graphics;

    public static Image background;

    public static Image charArrow;

    public static Image frameOverlay;

    public static Image charTitle;
    
    public static Image starImage;

    public static Image[] characterImages;

    public static int starWidth;

    public static int arrowHalfWidth;

    public static FrameTimer ticker;

    /**
     * 0 when still; -1 or 1 while sliding toward pendingIndex.
     */
    public static int scrollDir;

    /**
     * Frames left in the slide, counting down from 8.
     */
    public static int scrollFrame;

    /**
     * Shown character; set to -1 when the selection is cancelled.
     */
    public static int selectedIndex;

    public static int pendingIndex;

    public static MenuList menu;

    /**
     * Highest selectable index; the constructor always overwrites this initial value.
     */
    public static int maxIndex = 7;

    public CharSelectScreen() {
        mainCanvas = MP.main;
        graphics = mainCanvas.graphics;
        // Allows indices up to the first disabled slot, or up to 6 if all are enabled; if slot 3
        // is the first disabled one, indices 0 to 3 can be chosen.
        maxIndex = 6;
        for (int i = 0; i < 7; i++) {
            if (!FontUtil.slotEnabled[i]) {
                maxIndex = i;
                break;
            }
        }
        background = GameScreen.loadImage("/menubg.png");
        // The title is optional: on failure it stays null and drawMenu skips it, while loadImage
        // substitutes a 1x1 image for the other images.
        try {
            charTitle = Image.createImage("/ch_logo.png");
        }
        catch (Exception e) {
            charTitle = null;
        }
        this.frameOverlay = GameScreen.loadImage("/ch_bevel.png");
        this.charArrow = GameScreen.loadImage("/ch_arrow.png");
        // The arrow image holds both arrows side by side; drawMenu clips to a half-width window
        // and shifts the image left by this amount to show the right half.
        arrowHalfWidth = this.charArrow.getWidth() / 2;
        characterImages = new Image[7];
        for (int i = 0; i < 7; i++) {
            characterImages[i] = GameScreen.loadImage("/ch" + i + ".png");
        }
        starImage = GameScreen.loadImage("/star.png");
        starWidth = starImage.getWidth();
        menu = new MenuList(FontUtil.smallFontImage, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,?!\"()/:;@_-АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ^", FontUtil.smallFontWidths, FontUtil.smallFontOffsets, FontUtil.lineHeight, 3, 132, 2, background, -22, -162);
        ticker = new FrameTimer(20);
    }

    /**
     * Releases the images and the menu; runSelection and drawMenu cannot run again until the
     * constructor reloads them.
     */
    public static final void releaseResources() {
        starImage = null;
        background = null;
        charTitle = null;
        frameOverlay = null;
        charArrow = null;
        for (int j = 0; j < 7; j++) {
            characterImages[j] = null;
        }
        characterImages = null;
        mainCanvas = null;
        graphics = null;
        menu.release();
        menu = null;
        ticker = null;
    }

    private static void drawMenu() {
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(background, 0, 0, 0);
        if(charTitle != null)
	graphics.drawImage(charTitle, 22, 11, Graphics.TOP | Graphics.LEFT);
        if (scrollDir == 0) {
            graphics.drawImage(characterImages[CharSelectScreen.selectedIndex], 49, 72, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(frameOverlay, 40, 64, Graphics.TOP | Graphics.LEFT);
            for (int j = 0; j < 2; j++) {
                // The left arrow shows only when a lower index exists, and the right one only
                // below maxIndex.
                if ((j != 0 || selectedIndex <= 0) && (j != 1 || selectedIndex >= maxIndex)) {
                    continue;
                }
                graphics.setClip(AnimTables.arrowX[j], 101, arrowHalfWidth, charArrow.getHeight());
                graphics.drawImage(charArrow, AnimTables.arrowX[j] - arrowHalfWidth * j, 101, Graphics.TOP | Graphics.LEFT);
            }

            mainCanvas.drawText(Texts.charNames[CharSelectScreen.selectedIndex], 88, 50, 1, graphics, false, true);
            graphics.setClip(0, 0, 176, 208);
            graphics.drawImage(menu.image, 22, 162, Graphics.TOP | Graphics.LEFT);
            // Shows selectedIndex + 1 stars centred on the 176-pixel width; with 12-pixel stars
            // and index 2, three stars start at x = (176 - 36) / 2 = 70.
            int stars = CharSelectScreen.selectedIndex + 1;
            for (int x = (176 - CharSelectScreen.starWidth * stars) / 2, star = 0; star < stars; star++) {
                graphics.drawImage(starImage, x, 173, Graphics.TOP | Graphics.LEFT);
                x += CharSelectScreen.starWidth;
            }

            mainCanvas.drawSoftKey(graphics, "ИГРАТЬ", true, 208);
            mainCanvas.drawSoftKey(graphics, "МЕНЮ", false, 208);
        } else {
            // Both frames shift by 176 / 8 per frame. With scrollDir -1 the old frame moves from x
            // 40 toward 216 while the new one enters from -136 toward 40; scrollDir 1 mirrors
            // this.
            int newX;
            int oldX;
            if (scrollDir < 0) {
                oldX = 40 + 176 * (8 - scrollFrame) / 8;
                newX = 40 - 176 * scrollFrame / 8;
            } else {
                oldX = 40 - 176 * (8 - scrollFrame) / 8;
                newX = 40 + 176 * scrollFrame / 8;
            }
            // The clip keeps the sliding frames within x 6 to 170.
            graphics.setClip(6, 0, 164, 208);
            graphics.drawImage(characterImages[CharSelectScreen.selectedIndex], oldX + 9, 72, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(characterImages[CharSelectScreen.pendingIndex], newX + 9, 72, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(frameOverlay, oldX, 64, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(frameOverlay, newX, 64, Graphics.TOP | Graphics.LEFT);
        }
        mainCanvas.flushGraphics();
    }

    /** Runs the selection loop; returns the chosen index or -1 when cancelled. */
    public static final int runSelection(int startIndex) {
        boolean done = false;
        CharSelectScreen.selectedIndex = startIndex;
        scrollDir = 0;
        menu.setTitle(Texts.charDescs[CharSelectScreen.selectedIndex]);
        ticker.reset();
        int lastKeys = 0;
        do {
            ticker.beginFrame();
            int step = 0;
            int keys = mainCanvas.getKeyStates();
            // Keys act only when the key state changes, so a held key steps once.
            if (keys != lastKeys) {
                lastKeys = keys;
                // Bits 0x2000 and 0x4000 match the values GameScreen.keyPressed sets for the left
                // and right soft keys: the left one confirms and the right one cancels.
                if ((keys & GameCanvas.FIRE_PRESSED) != 0 || (keys & 0x2000) != 0) {
                    done = true;
                }
                if ((keys & 0x4000) != 0) {
                    CharSelectScreen.selectedIndex = -1;
                    done = true;
                }
                if ((keys & GameCanvas.LEFT_PRESSED) != 0) {
                    step = -1;
                }
                if ((keys & GameCanvas.RIGHT_PRESSED) != 0) {
                    step = 1;
                }
            }
            // Arrow keys are ignored while a slide runs; the new index takes effect only when the
            // slide ends.
            if (scrollDir != 0) {
                scrollFrame--;
                // A cancel in this frame keeps its -1; the next selection starts with no scroll.
                if (scrollFrame < 1 && CharSelectScreen.selectedIndex != -1) {
                    scrollDir = 0;
                    CharSelectScreen.selectedIndex = pendingIndex;
                    menu.setTitle(Texts.charDescs[CharSelectScreen.selectedIndex]);
                }
            } else if (step != 0) {
                scrollDir = step;
                scrollFrame = 8;
                // At either end of the range the step is dropped, so no slide starts.
                if (scrollDir < 0 && CharSelectScreen.selectedIndex > 0) {
                    pendingIndex = CharSelectScreen.selectedIndex - 1;
                } else if (scrollDir > 0 && CharSelectScreen.selectedIndex < maxIndex) {
                    pendingIndex = CharSelectScreen.selectedIndex + 1;
                } else {
                    scrollDir = 0;
                }
            } else if (!menu.scrollStep()) {
                menu.settle();
            }
            // Nothing is drawn on the frame that ends the loop.
            if (ticker.shouldDraw() && !done) {
                drawMenu();
            }
            ticker.endFrame();
        } while (!done);
        if (CharSelectScreen.selectedIndex != -1) {
            // The loading screen appears only after a choice, not after a cancel.
            mainCanvas.showLoading(background, "ЗАГРУЗКА");
        }
        return CharSelectScreen.selectedIndex;
    }
}
