/*
 * Runs the menu layer of the game on a 176 by 208 screen: a main menu with two animated balls
 * beside the selected item, plus settings, high-score, scrolling text, name-entry and credits
 * screens, and a six-entry high-score table kept in a record store. The constructor loads the
 * images and the stored table into static fields that all screens share, so it must run before
 * runMainMenu, and releaseResources drops them afterwards. runMainMenu drives the rest: it may ask
 * about sound, play the credits, show logos and record the last score, then loops on keys, opens
 * sub-screens and returns an action code. Each screen loop is paced by the shared frameTimer
 * through beginFrame, shouldDraw and endFrame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class MenuScreen {
    /**
     * Canvas taken from MP.main in the constructor; every screen reads keys and draws text, soft
     * keys and flushes through it.
     */
    public static FontUtil mainCanvas;
    public static Graphics graphics;
    public static Image menuBg;
    public static Image ballImage;
    public static Image arrowImage;
    public static Image menuBgAlt;
    public static Image menuBg3;
    /**
     * Half the arrow image height; the scroll bar clips the image so its upper half shows at
     * listTop and its lower half ends at listBottom.
     */
    public static int arrowHalfHeight;
    /**
     * Scroll-bar track for showTextScreen: the position marker moves over scrollRange pixels,
     * starting arrowHalfHeight below listTop.
     */
    public static int listTop;
    public static int listBottom;
    public static int scrollRange;
    /**
     * 0 when a saved game exists, otherwise 1; picks the first label, the action row and the
     * starting y that buildMenuItems uses.
     */
    public static int firstItem;
    /**
     * Index into itemLabels and itemActions; runMainMenu sets it to 255 when the player confirms
     * leaving.
     */
    public static int selectedItem;
    public static int itemCount;
    public static int centerX;
    /**
     * Action code for each visible item: runMainMenu treats 0 and 1 as starting play and 2 to 5 as
     * sub-screens.
     */
    public static int[] itemActions;
    public static int[] itemYs;
    public static String[] itemLabels;
    public static FrameTimer frameTimer;
    public static String[] scoreNames;
    public static String[] scoreTexts;
    public static int[] scores;
    /**
     * Row of the score just inserted by insertHiScore, flashed on the high-score screen; -1 means
     * no new entry.
     */
    public static int pendingResult = -1;
    /**
     * Sixteen sprite sheets, each cut into an 8 by 8 grid of cells of ballCellWidth by
     * ballCellHeight.
     */
    public static Image[] ballFrames;
    /**
     * Per-ball state, slot 0 for the left ball and slot 1 for the right: positions in the
     * AnimTables step tables and running offsets kept in 0..31, which drawMenu divides by 4 to
     * pick one of the 8 cell columns or rows.
     */
    public static int[] animIndexX;
    public static int[] animIndexY;
    public static int[] animOffsetX;
    public static int[] animOffsetY;
    /**
     * Sprite sheet used by each ball; chooseBallFrame always gives both the same value.
     */
    public static int[] ballFrameIndex;
    /**
     * Left x of each ball's clip cell, recomputed in drawMenu from the selected label's width.
     */
    public static int[] ballX;
    public static int ballCellWidth;
    public static int ballCellHeight;
    /**
     * Offset that centres a ball cell inside a menu line, added to the selected item's y.
     */
    public static int ballTopY;
    public static boolean nameCancelled;

    /**
     * Drops the static references to images and arrays so they can be collected, then hints the
     * collector. ballFrames is walked before it is nulled, so this must only run after the
     * constructor; a second call would throw NullPointerException on the null array.
     */
    public static final void releaseResources() {
        mainCanvas = null;
        graphics = null;
        menuBg = null;
        menuBgAlt = null;
        menuBg3 = null;
        ballImage = null;
        arrowImage = null;
        scoreNames = null;
        scoreTexts = null;
        scores = null;
        ballFrameIndex = null;
        ballX = null;
        animIndexX = null;
        animIndexY = null;
        animOffsetX = null;
        animOffsetY = null;
        for (int i = 0; i < ballFrames.length; i++) {
            ballFrames[i] = null;
        }
        ballFrames = null;
        System.gc();
    }

    /**
     * Loads every image the menu needs and fixes the layout. The loading screen is shown only once
     * introShown is set, so the first launch goes straight to the sound question and logos in
     * runMainMenu.
     */
    public MenuScreen() {
        mainCanvas = MP.main;
        graphics = mainCanvas.graphics;
        // Horizontal centre of the 176-pixel-wide screen; all centred text is drawn at this x.
        centerX = 88;
        menuBg = GameScreen.loadImage("/menubg.png");
        menuBg3 = GameScreen.loadImage("/menubg3.png");
        if (MP.midlet.introShown) {
            mainCanvas.showLoading(menuBg, "ЗАГРУЗКА");
        }
        ballImage = GameScreen.loadImage("/sc_ball.png");
        arrowImage = GameScreen.loadImage("/sc_arrow.png");
        arrowHalfHeight = arrowImage.getHeight()/2;
        listTop = 44;
        // Example: with a 10-pixel-high arrow image the half height is 5, so listBottom is 159 and
        // scrollRange is 159 - 44 - 5 = 110.
        listBottom = 164-arrowHalfHeight;
        scrollRange = listBottom-listTop-arrowHalfHeight;
        ballFrameIndex = new int[2];
        ballX = new int[2];
        animIndexX = new int[2];
        animIndexY = new int[2];
        animOffsetX = new int[2];
        animOffsetY = new int[2];
        // Each ball starts at a random point in both step tables and with a random offset, so the
        // two balls do not move in step.
        for (int i = 0; i < 2; i++) {
            animIndexX[i] = mainCanvas.nextRandom(AnimTables.stepX.length);
            animOffsetX[i] = mainCanvas.nextRandom(8);
            animIndexY[i] = mainCanvas.nextRandom(AnimTables.stepY.length);
            animOffsetY[i] = mainCanvas.nextRandom(8);
        }
        ballFrames = new Image[16];
        for (int i = 0; i < 16; i++) {
            ballFrames[i] = GameScreen.loadImage("/b"+i+".png");
        }
        // Cell size is one eighth of the first sheet, which assumes all sixteen sheets share that
        // size and grid.
        ballCellWidth = ballFrames[0].getWidth()/8;
        ballCellHeight = ballFrames[0].getHeight()/8;
        chooseBallFrame();
        ballTopY = (FontUtil.menuLineHeight-ballCellHeight)/2;
        frameTimer = new FrameTimer(20);
        scoreNames = new String[6];
        scoreTexts = new String[6];
        scores = new int[6];
        // Runs after the score arrays exist, because loadHiScores fills them in place.
        loadHiScores();
    }

    /**
     * Advances both balls by one tick: each step index wraps to 0 at the end of its table, and the
     * step is added to the offset, which is folded back into 0..31 by adding or taking away 32.
     * Example: an offset of 30 with a step of 5 gives 35, which becomes 3.
     */
    private static void updateAnimation() {
        for (int i = 0; i < 2; i++) {
            animIndexX[i]++;
            if (animIndexX[i] >= AnimTables.stepX.length) {
                animIndexX[i] = 0;
            }
            animIndexY[i]++;
            if (animIndexY[i] >= AnimTables.stepY.length) {
                animIndexY[i] = 0;
            }
            animOffsetX[i] += AnimTables.stepX[animIndexX[i]];
            if (animOffsetX[i] > 31) {
                animOffsetX[i] -= 32;
            }
            if (animOffsetX[i] < 0) {
                animOffsetX[i] += 32;
            }
            animOffsetY[i] += AnimTables.stepY[animIndexY[i]];
            if (animOffsetY[i] > 31) {
                animOffsetY[i] -= 32;
            }
            if (animOffsetY[i] < 0) {
                animOffsetY[i] += 32;
            }
        }
    }

    /**
     * Picks one random entry of AnimTables.ballFrameChoices and gives it to both balls;
     * runMainMenu calls it on each up or down move so the balls change look with the selection.
     */
    private static void chooseBallFrame() {
        ballFrameIndex[1] = ballFrameIndex[0] = AnimTables.ballFrameChoices[mainCanvas.nextRandom(AnimTables.ballFrameChoices.length)];
    }

    /**
     * Reads the table from record 1 as six pairs of a UTF name and an int score, in the order
     * saveHiScores writes them. The store is opened with create set to true, so a first run finds
     * zero records and falls through to defaults.
     */
    private static void loadHiScores() {
        int i;
        boolean useDefaults = true;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("MPOOL.HiScores",true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                i = 0;
                while (i < 6) {
                    scoreNames[i] = in.readUTF();
                    scores[i] = in.readInt();
                    scoreTexts[i] = Integer.toString(scores[i]);
                    i++;
                }
                // Set only after all six pairs are read; any exception leaves useDefaults true, so
                // a short or corrupt record replaces the whole table, not just the rows that
                // failed.
                useDefaults = false;
            }
        }
        catch(Exception e) {
        }
        if (useDefaults) {
            i = 0;
            while (i < 6) {
                // Default table: names numbered 1 to 6 with scores 6 down to 1, already in
                // descending order as insertHiScore expects.
                scoreNames[i] = "ИГРОК "+Integer.toString(i+1);
                scores[i] = 6-i;
                scoreTexts[i] = Integer.toString(scores[i]);
                ++i;
            }
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            }
            catch(Exception e) {
            }
        }
    }

    /**
     * Replaces the stored table by deleting the whole store and adding one fresh record, so the
     * new record lands where loadHiScores looks for it. A failed delete, such as when no store
     * exists yet, is ignored; a failure while writing leaves the old table on screen but may leave
     * nothing stored.
     */
    private static void saveHiScores() {
        RecordStore store = null;
        try {
            RecordStore.deleteRecordStore("MPOOL.HiScores");
        }
        catch(Exception e) {
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            int i = 0;
            while (i < 6) {
                out.writeUTF(scoreNames[i]);
                out.writeInt(scores[i]);
                ++i;
            }
            out.flush();
            store = RecordStore.openRecordStore("MPOOL.HiScores",true);
            byte[] data = bytes.toByteArray();
            store.addRecord(data,0,data.length);
        }
        catch(Exception e) {
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            }
            catch(Exception e) {
            }
        }
    }

    /**
     * Shows /logo1.png, /logo2.png and so on centred over menuBg for 3 seconds each. The loop ends
     * on the first exception, which is normally the missing next image but would also be an
     * interrupted sleep.
     */
    private static void showLogoSplash() {
        int logoNumber = 1;
        // shows /logo1.png, /logo2.png, ... until an image fails to load
        do {
            try {
                System.gc();
                Image logo = Image.createImage("/logo"+logoNumber+".png");
                System.gc();
                graphics.setClip(0,0,176,208);
                graphics.drawImage(menuBg,0,0,0);
                graphics.drawImage(logo,(176-logo.getWidth())/2,(208-logo.getHeight())/2,0);
                mainCanvas.flushGraphics();
                System.gc();
                ++logoNumber;
                Thread.sleep(3000);
            }
            catch(Exception e) {
                logoNumber = -1;
            }
        } while(logoNumber != -1);
    }

    /**
     * Copies the labels from firstItem to the end into itemLabels and gives them y positions 14
     * pixels apart, starting at AnimTables.itemYTable[firstItem]. Example: with firstItem 1 the
     * label at index 0 is skipped and itemCount is one less than the label count.
     */
    private static void buildMenuItems() {
        itemCount = Texts.labels.length-firstItem;
        itemLabels = new String[itemCount];
        itemActions = AnimTables.itemActionTable[firstItem];
        itemYs = new int[itemCount];
        int index = 0;
        int y = AnimTables.itemYTable[firstItem];
        int labelIndex = firstItem;
        while (labelIndex < Texts.labels.length) {
            itemLabels[index] = Texts.labels[labelIndex];
            itemYs[index] = y;
            y += 14;
            ++index;
            ++labelIndex;
        }
    }

    /**
     * Used when the canvas is hidden: closes the player, then waits in short pauses until the
     * canvas is shown again, and only then reloads and restarts the menu tune. The menu loop is
     * blocked for the whole wait.
     */
    private static void playMenuMusic() {
        FontUtil.soundPlayer.close();
        do {
            GameScreen.pauseBriefly();
        } while (mainCanvas.hidden);
        FontUtil.soundPlayer.load("/menu."+"mid");
        FontUtil.soundPlayer.play(0,1,MP.sound);
    }

    /**
     * Draws all labels, highlighting the selected one, and places the two balls around it. Each
     * ball is drawn through a clip of one cell, with the sheet shifted left and up by whole cells,
     * so one cell of the 8 by 8 sheet shows.
     */
    private static void drawMenu() {
        graphics.setClip(0,0,176,208);
        graphics.drawImage(menuBgAlt,0,0,0);
        int ballY = 0;
        int item = 0;
        while (item < itemCount) {
            mainCanvas.drawText(itemLabels[item],centerX,itemYs[item],1,graphics,item == selectedItem,true);
            if (item == selectedItem) {
                int textWidth = FontUtil.measureText(itemLabels[item],FontUtil.menuFontImage,"АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ",FontUtil.menuFontWidths,3);
                int halfWidth = textWidth/2;
                // Balls sit 120% of the half width from the centre. Example: a 60-pixel label
                // gives a half width of 30 and a spread of 36, so the left ball's cell ends at 88
                // - 36 = 52 and the right ball starts at 124.
                int spread = halfWidth*120/100;
                ballX[0] = centerX-spread-ballCellWidth;
                ballX[1] = centerX+spread;
                ballY = itemYs[item]+ballTopY;
            }
            ++item;
        }
        int side = 0;
        while (side < 2) {
            graphics.setClip(ballX[side],ballY,ballCellWidth,ballCellHeight);
            // Example: an offset of 13 gives 13 / 4 = 3, so the sheet is moved three cells left
            // and cell column 3 lands inside the clip.
            graphics.drawImage(ballFrames[ballFrameIndex[side]],ballX[side]-animOffsetX[side]/4*ballCellWidth,ballY-animOffsetY[side]/4*ballCellHeight,0);
            ++side;
        }
        mainCanvas.drawSoftKey(graphics,"ВЫБОР",true,208);
        mainCanvas.drawSoftKey(graphics,"ВЫХОД",false,208);
        mainCanvas.flushGraphics();
    }

    /**
     * Edits three on/off settings held as 0 or 1 in values, seeded from MP. Keys act only when the
     * key state differs from the last frame, so holding a key does not repeat it. The results go
     * back to MP and are saved only when the loop ends.
     */
    private static void runSettingsScreen() {
        int[] values = new int[3];
        String[][] options = new String[3][];
        String[] row = new String[2];
        row[0] = "РЕПЛИКИ: НЕТ";
        row[1] = "РЕПЛИКИ: ДА";
        options[0] = row;
        row = new String[2];
        row[0] = "УПРАВЛЕНИЕ: ПРОСТОЕ";
        row[1] = "УПРАВЛЕНИЕ: ТОЧНОЕ";
        options[1] = row;
        row = new String[2];
        row[0] = "ЗВУК: НЕТ";
        row[1] = "ЗВУК: ДА";
        options[2] = row;
        values[0] = MP.replic;
        values[1] = MP.aimtype;
        values[2] = MP.sound;
        mainCanvas.clearKeys(false);
        // The three options are drawn two line heights apart, filling five line heights, so this
        // centres that block vertically.
        int firstY = (208-5*FontUtil.lineHeight)/2;
        boolean done = false;
        int selection = 0;
        int keys = 0;
        int lastKeys = 0;
        frameTimer.reset();
        do {
            frameTimer.beginFrame();
            keys = mainCanvas.getKeyStates();
            if (keys!=lastKeys) {
                if ((keys&GameCanvas.UP_PRESSED)!=0) {
                    if (selection>0) {
                        --selection;
                    }
                }
                if ((keys&GameCanvas.DOWN_PRESSED)!=0) {
                    if (selection<2) {
                        ++selection;
                    }
                }
                // Fire, the left soft key, left or right flips the selected option between 0 and 1.
                if ((keys&0x2124)!=0) {
                    values[selection] = 1-values[selection];
                    if (selection==2) {
                        // Sound is applied at once so the change is heard on this screen; the
                        // other two options take effect only on exit.
                        MP.sound = (byte)values[selection];
                        FontUtil.soundPlayer.play(0,1,MP.sound);
                    }
                }
                // The 0x4000 bit leaves the screen and keeps the edited values.
                if ((keys&0x4000)!=0) {
                    done = true;
                }
            }
            if (frameTimer.shouldDraw()) {
                graphics.setClip(0,0,176,208);
                graphics.drawImage(menuBg3,0,0,0);
                mainCanvas.drawText(Texts.labels[3],centerX,10,1,graphics,false,true);
                int option = 0;
                while (option<3) {
                    mainCanvas.drawText(options[option][values[option]],centerX,firstY+option*(FontUtil.lineHeight*2),0,graphics,option==selection,true);
                    ++option;
                }
                mainCanvas.drawSoftKey(graphics,"ВЫБОР",true,208);
                mainCanvas.drawSoftKey(graphics,"МЕНЮ",false,208);
                mainCanvas.flushGraphics();
            }
            frameTimer.endFrame();
            lastKeys = keys;
        } while (!done);
        MP.replic = (byte)values[0];
        MP.aimtype = (byte)values[1];
        MP.sound = (byte)values[2];
        FontUtil.saveSettings();
        mainCanvas.clearKeys(false);
        frameTimer.reset();
    }

    /**
     * Shows the six scores, names at x 17 and scores right-aligned to x 159, 14 pixels apart. The
     * 0x4000 bit always exits and clears FontUtil.savedGame. Fire or the 0x2000 bit exits only
     * while savedGame is at least 0, which runMainMenu then treats as resuming play.
     */
    private static void runHiScoreScreen() {
        int headerBottom = 10+FontUtil.menuLineHeight;
        // Centres the 84-pixel list of six 14-pixel rows in the space below the title.
        int listY = (208-headerBottom-84)/2+headerBottom;
        int blink = 0;
        boolean done = false;
        mainCanvas.clearKeys(false);
        frameTimer.reset();
        do {
            frameTimer.beginFrame();
            int keys = mainCanvas.getKeyStates();
            if ((keys&0x4000)!=0) {
                done = true;
                FontUtil.savedGame = -1;
            }
            if (FontUtil.savedGame>-1&&(keys&0x2100)!=0) {
                done = true;
            }
            // The counter runs 0 to 9; (blink / 5) % 2 is 0 for 0 to 4, so the new entry is
            // highlighted for half of every ten frames.
            blink = (blink+1)%10;
            if (frameTimer.shouldDraw()) {
                graphics.setClip(0,0,176,208);
                graphics.drawImage(menuBg3,0,0,0);
                mainCanvas.drawText(Texts.labels[2],centerX,10,1,graphics,false,true);
                int row = 0;
                while (row<6) {
                    mainCanvas.drawText(scoreNames[row],17,listY+row*14,0,graphics,(row==pendingResult&&(blink/5)%2==0),false);
                    int scoreWidth = FontUtil.measureText(scoreTexts[row],FontUtil.smallFontImage,"ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,?!\"()/:;@_-АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ^",FontUtil.smallFontWidths,3);
                    mainCanvas.drawText(scoreTexts[row],159-scoreWidth,listY+row*14,0,graphics,(row==pendingResult&&(blink/5)%2==0),false);
                    ++row;
                }
                if (FontUtil.savedGame>-1) {
                    mainCanvas.drawSoftKey(graphics,"ИГРАТЬ",true,208);
                }
                mainCanvas.drawSoftKey(graphics,"МЕНЮ",false,208);
                mainCanvas.flushGraphics();
            }
            frameTimer.endFrame();
        } while (!done);
        pendingResult = -1;
        mainCanvas.clearKeys(false);
        frameTimer.reset();
    }

    /**
     * Enters ScoreState.score if it beats the lowest of the six scores and returns the row where
     * it ends up, or -1. The new entry overwrites row 5, then a pairwise exchange sort puts the
     * rows in descending order while position follows the moved entry. Example: scores 50, 40, 30,
     * 20, 10, 5 and a new 35 end as 50, 40, 35, 30, 20, 10 with position 2.
     */
    private static int insertHiScore() {
        int position = -1;
        if (scores[5]<ScoreState.score) {
            String name = FontUtil.playerName.length()>0?FontUtil.playerName:"ИГРОК";
            scores[5] = ScoreState.score;
            scoreTexts[5] = Integer.toString(ScoreState.score);
            scoreNames[5] = name;
            position = 5;
            int i = 0;
            while (i<5) {
                int j = i+1;
                while (j<6) {
                    // Strict comparison: a new score equal to an older one stays below it, and
                    // equal scores are never swapped.
                    if (scores[i]<scores[j]) {
                        if (position==i) {
                            position = j;
                        }
                        else if (position==j) {
                            position = i;
                        }
                        String text = scoreNames[i];
                        scoreNames[i] = scoreNames[j];
                        scoreNames[j] = text;
                        text = scoreTexts[i];
                        scoreTexts[i] = scoreTexts[j];
                        scoreTexts[j] = text;
                        int value = scores[i];
                        scores[i] = scores[j];
                        scores[j] = value;
                    }
                    ++j;
                }
                ++i;
            }
            saveHiScores();
            // Cleared only after a successful insert, so runMainMenu will not enter the same score
            // twice; a score that does not qualify is left unchanged.
            ScoreState.score = 0;
        }
        return position;
    }

    /**
     * Word-wraps the text to 142 pixels and shows it below the title, with up and down scrolling
     * by one line per frame while the key is held. withHeader puts a fixed title line and the
     * MIDlet-Version property in front of the text. Fire or the 0x4000 bit leaves.
     */
    private static void showTextScreen(String title, String text, boolean withHeader) {
        String fullText;
        if(withHeader) {
            fullText = "МУЛЬТ~БИЛЬЯРД~~ВЕРСИЯ "+MP.midlet.getAppProperty("MIDlet-Version");
            fullText +="~~";
            fullText +=text;
        }
        else {
            fullText = text;
        }
        String[] lines = mainCanvas.wrapText(fullText, 142);
        int top = 10+FontUtil.menuLineHeight+2+FontUtil.lineHeight;
        // Example: with a line height of 10 and a menu line height of 14, top is 36 and (208 - 36
        // - 17) / 10 gives 15 visible lines.
        int visibleLines = (208-top-17)/FontUtil.lineHeight;
        int lineCount = lines.length;
        if(lineCount<visibleLines) {
            // Short texts are centred in the space below top instead of being drawn from the top.
            top +=(208-top-lineCount*FontUtil.lineHeight)/2;
        }

        int scroll = 0;
        mainCanvas.clearKeys(false);
        boolean done = false;
        frameTimer.reset();
        do {
            frameTimer.beginFrame();
            int keys = mainCanvas.getKeyStates();
            if((keys&GameCanvas.UP_PRESSED)!=0&&scroll>0) {
                --scroll;
            }

            if((keys&GameCanvas.DOWN_PRESSED)!=0&&scroll+visibleLines<lineCount) {
                ++scroll;
            }

            if((keys&0x4100)!=0) {
                done = true;
            }

            if(frameTimer.shouldDraw()) {
                boolean highlight = false;
                graphics.setClip(0,0,176,208);
                graphics.drawImage(menuBg3,0,0,0);
                mainCanvas.drawText(title,centerX,10,1,graphics,false,true);
                int shownLines;
                if(lineCount<visibleLines) {
                    shownLines = lineCount;
                }
                else {
                    shownLines = visibleLines;
                }

                int line = 0;
                while(true) {
                    if(line>=shownLines) {
                        break;
                    }

                    mainCanvas.drawText(lines[line+scroll],centerX,top+line*FontUtil.lineHeight,0,graphics,highlight,true);
                    ++line;
                }

                // scroll bar with arrows and a ball marking the position
                if(shownLines<lines.length) {
                    // Only reached when more lines exist than are shown, so the divisor is at
                    // least 1. Example: 20 lines, 10 shown, scroll 5 and the layout from the
                    // constructor example give 44 + 5 + 110 * 5 / 10 = 104.
                    int markerY = listTop+arrowHalfHeight+scrollRange*scroll/(lines.length-shownLines);
                    int arrowWidth = arrowImage.getWidth();
                    if(scroll>0) {
                        graphics.setClip(167,listTop,arrowWidth,arrowHalfHeight);
                        graphics.drawImage(arrowImage,167,listTop,0);
                    }

                    if(scroll+visibleLines<lines.length) {
                        graphics.setClip(167,listBottom,arrowWidth,arrowHalfHeight);
                        // The image is drawn half its height higher so that its lower half falls
                        // inside the clip.
                        graphics.drawImage(arrowImage,167,listBottom-arrowHalfHeight,0);
                    }

                    graphics.setClip(0,0,176,208);
                    graphics.drawImage(ballImage,167,markerY-ballImage.getHeight()/2,0);
                }

                mainCanvas.drawSoftKey(graphics,"МЕНЮ",false,208);
                mainCanvas.flushGraphics();
            }

            frameTimer.endFrame();
        } while(!done);

        mainCanvas.clearKeys(false);
        frameTimer.reset();
    }

    /**
     * Edits a name of up to six characters on an on-screen keyboard, starting from the given name
     * padded with spaces. Fire adds the key under the cursor or, on '^', deletes the last
     * character. The 0x2000 bit accepts once the name is not empty, and the 0x4000 bit gives up
     * and sets nameCancelled. The result has surrounding spaces trimmed.
     */
    private static String enterName(String name) {
        nameCancelled = false;
        char[] chars = new char[6];
        int i = 0;
        while (i < 6) {
            chars[i] = i < name.length()?name.charAt(i):' ';
            ++i;
        }

        // on-screen keyboard, six keys per row; '^' deletes the last character
        String alphabet = "АБВГДЕЖЗИКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ0123456789^";
        int alphabetLength = alphabet.length();
        int fullRows = alphabetLength/6;
        int partialRow = alphabetLength%6>0?1:0;
        // The 42 keys make 7 full rows, so partialRow is 0. Example: with a line height of 10 the
        // rows are (139 - 10) / 7 = 18 pixels apart.
        int rowStep = (139-FontUtil.lineHeight)/(fullRows+partialRow);
        int cursor = 0;
        int nameLength = name.length();
        int blink = 0;
        boolean done = false;
        mainCanvas.clearKeys(false);
        do {
            String current = String.valueOf(chars,0,chars.length).trim();
            // The name is drawn centred at centerX, so its right edge is half its width right of
            // the centre; the caret goes there.
            int caretX = centerX+1+FontUtil.measureText(current,FontUtil.smallFontImage,"ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,?!\"()/:;@_-\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041A\u041B\u041C\u041D\u041E\u041F\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042A\u042B\u042C\u042D\u042E\u042F^",FontUtil.smallFontWidths,3)/2;
            int keys;
            // Redraws until any key is down, with a short pause between frames instead of the
            // frame timer, so exactly one key state is handled per pass.
            do {
                blink = (blink+1)%10;
                graphics.setClip(0,0,176,208);
                graphics.drawImage(menuBg,0,0,0);
                mainCanvas.drawText("ВАШЕ ИМЯ",centerX,10,1,graphics,true,true);
                mainCanvas.drawText(current,centerX,32,0,graphics,false,true);
                if (blink/5%2==0&&nameLength<6) {
                    mainCanvas.drawText("_",caretX,32,0,graphics,false,false);
                }
                for (int key = 0; key < alphabetLength; key++) {
                    // Six keys per row, 27 pixels apart starting at x 20, with rows starting at y
                    // 51.
                    int keyX = 20+key%6*27;
                    int keyY = 51+key/6*rowStep;
                    if (key == cursor) {
                        // The frame is the character's glyph width plus 4, looked up by the
                        // character's position in the small font's character set; the four lines
                        // leave the corners open.
                        int frameWidth = 4+FontUtil.smallFontWidths["ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,?!\"()/:;@_-\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041A\u041B\u041C\u041D\u041E\u041F\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042A\u042B\u042C\u042D\u042E\u042F^".indexOf(alphabet.charAt(key))];
                        int frameX = 1+keyX-frameWidth/2;
                        int frameY = keyY-2;
                        graphics.setClip(0,0,176,208);
                        graphics.setColor(16711422);
                        graphics.drawLine(frameX+1,frameY,frameX+frameWidth-2,frameY);
                        graphics.drawLine(frameX+1,frameY+FontUtil.lineHeight+3,frameX+frameWidth-2,frameY+FontUtil.lineHeight+3);
                        graphics.drawLine(frameX,frameY+1,frameX,frameY+FontUtil.lineHeight+2);
                        graphics.drawLine(frameX+frameWidth-1,frameY+1,frameX+frameWidth-1,frameY+FontUtil.lineHeight+2);
                    }
                    mainCanvas.drawText(alphabet.substring(key,key+1),keyX,keyY,0,graphics,key == cursor,true);
                }
                if (nameLength>0) {
                    mainCanvas.drawSoftKey(graphics,"ДАЛЕЕ",true,208);
                }
                mainCanvas.drawSoftKey(graphics,"МЕНЮ",false,208);
                mainCanvas.flushGraphics();
                keys = mainCanvas.getKeyStates();
                GameScreen.pauseBriefly();
            } while (keys == 0);

            if ((keys&GameCanvas.RIGHT_PRESSED)!=0&&cursor<alphabetLength-1) {
                ++cursor;
            }

            if ((keys&GameCanvas.LEFT_PRESSED)!=0&&cursor>0) {
                --cursor;
            }

            // Up and down move a whole row and are ignored if that would leave the keyboard, so
            // the cursor stays in 0..41.
            if ((keys&GameCanvas.UP_PRESSED)!=0&&cursor-6>-1) {
                cursor-=6;
            }

            if ((keys&GameCanvas.DOWN_PRESSED)!=0&&cursor+6<alphabetLength) {
                cursor+=6;
            }

            if ((keys&GameCanvas.FIRE_PRESSED)!=0) {
                if (alphabet.charAt(cursor) == '^') {
                    if (nameLength>0) {
                        nameLength--;
                        chars[nameLength] = ' ';
                    }
                }
                else if (nameLength < 6) {
                    chars[nameLength] = alphabet.charAt(cursor);
                    ++nameLength;
                }
            }

            if ((keys&0x2000)!=0&&nameLength>0) {
                done = true;
            }

            if ((keys&0x4000)!=0) {
                done = true;
                nameCancelled = true;
            }

            mainCanvas.clearKeys(false);
        } while (!done);

        return String.valueOf(chars,0,chars.length).trim();
    }

    /**
     * Plays the ending: the credit lines first blink for 80 ticks, then scroll up one pixel per
     * tick, then hold for 120 ticks before leaving, and fire or the 0x2000 bit leaves at any time.
     * Lines are drawn only inside the band of the end image, and black bars cover the space above
     * and below it.
     */
    private static void showCredits() {
        Image endImage = GameScreen.loadImage("/theend.png");
        int top = (208-endImage.getHeight())/2;
        int bottom = 208-top;
        // Wrapped on its own only to count its lines, so the credits start with their opening
        // lines centred on screen.
        String[] headerLines = mainCanvas.wrapText("ПОЗДРАВЛЯЕМ!~ВЫ ПОБЕДИЛИ ВСЕХ!",140);
        int headerCount = headerLines.length;
        String[] creditLines = mainCanvas.wrapText("ПОЗДРАВЛЯЕМ!~ВЫ ПОБЕДИЛИ ВСЕХ!~~~~~~~~~~В РОЛЯХ:~~КАРЛСОН~ПОЧТАЛЬОН ПЕЧКИН~КОТ БУБЛЬГУМ~ПОПУГАЙ КЕША~ВИННИ ПУХ~ВОВКА С ТРИДЕСЯТОГО ЦАРСТВА~ПЯТАЧОК~~ACME MEDIA~(С) 2007~~ПРОДЮССЕР:~ОРЛОВ ПАВЕЛ~~ТЕХНИЧЕСКАЯ ПОДДЕРЖКА:~ГЛЕБ СОКОЛОВ~~SAMPLE WORKS – EXAMPLE GAMES~(С) 2007~~ИГРОВОЙ ДИЗАЙН:~ЛЕБЕДЕВ ОЛЕГ~ЗАЙЦЕВ НИКИТА~~ПРОГРАММИСТ:~МОРОЗОВ ДЕНИС~~ХУДОЖНИК:~МОРОЗОВА ВЕРА~~МУЗЫКА:~ВЕТРОВ ТИХОН~~~~~~~~КОНЕЦ",140);
        int creditCount = creditLines.length;
        int scrollY = (208-headerCount*FontUtil.lineHeight)/2;
        // Scrolling stops when the last credit line, at scrollY plus (creditCount - 1) line
        // heights, is centred vertically.
        int endY = (208-FontUtil.lineHeight)/2-(creditCount-1)*FontUtil.lineHeight;
        int blinkTicks = 80;
        int holdTicks = 0;
        boolean done = false;
        mainCanvas.clearKeys(false);
        frameTimer.reset();
        boolean highlight = false;
        do {
            frameTimer.beginFrame();
            int keys = mainCanvas.getKeyStates();
            if ((keys&0x2100)!=0) {
                done = true;
            }

            // blink first, then scroll the credits up, then hold the last line before leaving
            if (holdTicks > 0) {
                --holdTicks;
                if (holdTicks < 1) {
                    done = true;
                }
            }
            else if (blinkTicks > 0) {
                --blinkTicks;
                highlight = blinkTicks/5%2==0;
            }
            else {
                highlight = false;
                if (scrollY>endY) {
                    --scrollY;
                }
                else {
                    holdTicks = 120;
                }
            }

            // Not drawn on the frame that ends the screen.
            if (frameTimer.shouldDraw()&&!done) {
                graphics.setClip(0,0,176,208);
                graphics.drawImage(endImage,0,top,0);
                int lineY = scrollY;
                int line = 0;
                while (line < creditCount) {
                    if (lineY > top-FontUtil.lineHeight&&lineY<bottom) {
                        mainCanvas.drawText(creditLines[line],centerX,lineY,0,graphics,highlight,true);
                    }
                    lineY += FontUtil.lineHeight;
                    ++line;
                }
                graphics.setClip(0,0,176,208);
                graphics.setColor(0);
                graphics.fillRect(0,0,176,top);
                graphics.fillRect(0,bottom,176,top);
                mainCanvas.flushGraphics();
            }

            frameTimer.endFrame();
        } while(!done);

        System.gc();
        mainCanvas.clearKeys(false);
    }

    /**
     * Returns the action of the chosen item, 0 or 1 to start play, or 6 when the player leaves.
     * Before the loop it may ask about sound and show logos on the first launch, show the credits
     * if FontUtil.musicPending is set, and record and show a new high score. It returns 0 at once
     * when the high-score screen left a saved game selected.
     */
    public static final int runMainMenu() {
        if (!MP.midlet.introShown) {
            MP.sound = FontUtil.confirm("ВКЛЮЧИТЬ ЗВУК?",menuBg)?(byte)1:0;
        }
        if (FontUtil.musicPending) {
            FontUtil.soundPlayer.load("/menu."+"mid");
            FontUtil.soundPlayer.play(0,1,MP.sound);
            showCredits();
            FontUtil.musicPending = false;
        }
        // With a saved game the list starts at label 0, so one more item is offered.
        if (ScoreState.hasSavedGame(true)) {
            firstItem = 0;
        } else {
            firstItem = 1;
        }
        if (!MP.midlet.introShown) {
            showLogoSplash();
            MP.midlet.introShown = true;
        }
        menuBgAlt = GameScreen.loadImage("/menubg2.png");
        // Must come before the high-score screen, which flashes the row returned here.
        pendingResult = insertHiScore();
        buildMenuItems();
        selectedItem = 0;
        boolean done = false;
        int lastKeys = 0;
        if (pendingResult > -1) {
            FontUtil.soundPlayer.load("/zavershenie_partii."+"mid");
            FontUtil.soundPlayer.play(0,1,MP.sound);
            runHiScoreScreen();
            pendingResult = -1;
        }
        if (FontUtil.savedGame> -1) {
            FontUtil.soundPlayer.stop();
            mainCanvas.showLoading(menuBg,"ЗАГРУЗКА");
            return 0;
        }
        FontUtil.soundPlayer.load("/menu."+"mid");
        FontUtil.soundPlayer.play(0,1,MP.sound);
        frameTimer.reset();
        do {
            frameTimer.beginFrame();
            int keys = mainCanvas.getKeyStates();
            // Input is taken on a change of key state, or while the canvas reports key repeat or a
            // held key, so holding up or down keeps moving the selection.
            if ((lastKeys != keys||mainCanvas.keyRepeat||mainCanvas.keyHeld)) {
                if ((keys&GameCanvas.UP_PRESSED)!=0) {
                    chooseBallFrame();
                    --selectedItem;
                    // Up from the first item wraps to the last, and down from the last wraps to
                    // the first.
                    if (selectedItem < 0) {
                        selectedItem+=itemCount;
                    }
                }
                if ((keys&GameCanvas.DOWN_PRESSED)!=0) {
                    chooseBallFrame();
                    ++selectedItem;
                    if (selectedItem >= itemCount) {
                        selectedItem -= itemCount;
                    }
                }
                // 8448 is 0x2100, the fire bit together with the 0x2000 bit.
                if ((keys&8448)!=0) {
                    // Actions other than 0 and 1 open a screen and then return to this menu; codes
                    // outside 2 to 5 do nothing.
                    if (itemActions[selectedItem] != 1&&itemActions[selectedItem] != 0) {
                        if (itemActions[selectedItem] == 2) {
                            runHiScoreScreen();
                        }
                        else if (itemActions[selectedItem] == 3) {
                            runSettingsScreen();
                        }
                        else if (itemActions[selectedItem] == 5) {
                            String aboutText = "ИЗДАТЕЛЬ~ACME MEDIA.~~ALL RIGHTS RESERVED.~~ТЕХНИЧЕСКАЯ ПОДДЕРЖКА~HELP@ACME.EXAMPLE~~ПРОДЮСЕР~ОРЛОВ ПАВЕЛ~~QA~СОКОЛОВ ГЛЕБ~~РАЗРАБОТЧИК~EXAMPLE GAMES~(С)2007~ALL RIGHTS RESERVED.~EXAMPLEGAMES.EXAMPLE~~ДИЗАЙН~ЛЕБЕДЕВ ОЛЕГ~ЗАЙЦЕВ НИКИТА~~ХУДОЖНИК~МОРОЗОВА ВЕРА~~ПРОГРАММИСТ~МОРОЗОВ ДЕНИС~~МУЗЫКА~ВЕТРОВ ТИХОН";
                            showTextScreen(Texts.labels[5], aboutText, true);
                        }
                        else if (itemActions[selectedItem] == 4) {
                            showTextScreen(Texts.labels[4], "УПРАВЛЕНИЕ:~~4,6-ПОВОРОТ КИЯ~5 - УДАР~ПРАВЫЙ СОФТКЕЙ-МЕНЮ ПАУЗЫ~~ ПРАВИЛА:~~ИГРА ВЕДЕТСЯ ДО ДВУХ ВЫИГРАННЫХ ИЛИ ПРОИГРАННЫХ ПАРТИЙ.~~В СЛУЧАЕ ПОБЕДЫ, ИГРОКУ ПРЕДОСТАВЛЯЕТСЯ ВОЗМОЖНОСТЬ СЫГРАТЬ С НОВЫМ МУЛЬТПЕРСОНАЖЕМ.~~ИГРОК ПЕРВЫМ ДОЛЖЕН ЗАБИТЬ ЧЕРНЫЙ ШАР. ДЛЯ ЭТОГО ЕМУ СЛЕДУЕТ СНАЧАЛА ЗАБИТЬ ВСЕ ШАРЫ СВОЕЙ ГРУППЫ.~~ОДИН ИЗ ИГРОКОВ ДОЛЖЕН ЗАБИТЬ ШАРЫ ГРУППЫ СПЛОШНОГО ЦВЕТА, А ДРУГОЙ - ПОЛОСАТЫЕ.~~ИГРОК, КОТОРЫЙ ЗАБЬЕТ ШАРЫ КАКОЙ-ЛИБО ГРУППЫ, А ЗАТЕМ ПРАВИЛЬНЫМ УДАРОМ ЗАБЬЕТ ЧЕРНЫЙ ШАР, ПОБЕЖДАЕТ В ПАРТИИ.~~ИГРА НАЧИНАЕТСЯ С УСТАНОВКИ БИТКА (БЕЛЫЙ ШАР) В НИЖНЕЙ ЧАСТИ СТОЛА. ЗАТЕМ ПРОИСХОДИТ РАЗБИТИЕ ПИРАМИДЫ ШАРОВ.~~ГРУППА ШАРОВ, КОТОРЫЕ ДОЛЖЕН ЗАБИВАТЬ ИГРОК, ОПРЕДЕЛЯЕТСЯ РАСЦВЕТКОЙ ПЕРВОГО ЗАБИТОГО ШАРА.~~ПРИ ВЫПОЛНЕНИИ ЛЮБОГО УДАРА БИТОК ДОЛЖЕН ВНАЧАЛЕ КОСНУТЬСЯ ШАРА СВОЕЙ ГРУППЫ (ЛЕГАЛЬНОГО ШАРА), А ЗАТЕМ В ЛУЗУ ДОЛЖЕН УПАСТЬ КАКОЙ-ЛИБО ПРИЦЕЛЬНЫЙ ШАР.~~В СЛУЧАЕ, ЕСЛИ ИГРОК ПРОМАХНУЛСЯ ПО ШАРУ, ПЕРВЫМ УДАРИЛ ШАР ЧУЖОЙ ГРУППЫ, ЗАБИЛ БЕЛЫЙ ИЛИ ЧУЖОЙ ШАР, ТО ХОД ПЕРЕХОДИТ К ОППОНЕНТУ.~~В СЛУЧАЕ, ЕСЛИ БЕЛЫЙ ШАР ЗАБИТ, ТО ХОД ПЕРЕХОДИТ К СОПЕРНИКУ И БЕЛЫЙ ШАР УСТАНАВЛИВАЕТСЯ НА СТОЛЕ В ЛЮБОМ МЕСТЕ НИЖЕ ЛИНИИ.~~ЕСЛИ ЧЕРНЫЙ ШАР БЫЛ ЗАБИТ ОДНИМ ИЗ ИГРАЮЩИХ ПРЕЖДЕВРЕМЕННО, ТО ПАРТИЯ СЧИТАЕТСЯ АВТОМАТИЧЕСКИ ВЫИГРАННОЙ ЕГО ОППОНЕНТОМ.~~ЗА КАЖДЫЕ УДАЧНЫЕ И НЕУДАЧНЫЕ УДАРЫ ИГРОК ПОЛУЧАЕТ ОЧКИ.~~РЕЗУЛЬТАТЫ ИГР СОХРАНЯЮТСЯ В ТАБЛИЦЕ РЕКОРДОВ.~", false);
                        }
                    }
                    else if (itemActions[selectedItem] == 0 || !ScoreState.hasSavedGame(true) || FontUtil.confirm("ТЕКУЩАЯ ИГРА БУДЕТ ПОТЕРЯНА. НАЧАТЬ НОВУЮ ИГРУ?",menuBg)) {
                        FontUtil.soundPlayer.stop();
                        if (itemActions[selectedItem] == 1) {
                            // A new game first asks for a name; cancelling keeps the menu open and
                            // restarts its music, which was stopped just above.
                            String name = enterName(FontUtil.playerName);
                            if (!nameCancelled) {
                                FontUtil.playerName = name;
                                FontUtil.saveSettings();
                                done = true;
                            } else {
                                FontUtil.soundPlayer.load("/menu."+"mid");
                                FontUtil.soundPlayer.play(0,1,MP.sound);
                            }
                        } else {
                            done = true;
                        }
                    }
                }
                // Leaving needs the 0x4000 bit and a confirmed question; 255 is outside any item
                // index, so it is tested before itemActions is read.
                if (!((keys&16384)==0||!FontUtil.confirm("ВЫЙТИ ИЗ ИГРЫ?",menuBg))) {
                    done = true;
                    selectedItem = 255;
                }
                lastKeys = keys;
            }
            updateAnimation();
            // If the canvas was hidden, the menu music is restarted once it is visible again.
            if (mainCanvas.hidden) {
                playMenuMusic();
            }
            if (frameTimer.shouldDraw()&&!done) {
                drawMenu();
            }
            frameTimer.endFrame();
        } while (!done);

        FontUtil.soundPlayer.stop();
        // The loading screen is shown only when play is about to start, not on exit.
        if (selectedItem != 255 && (itemActions[selectedItem] == 1 || itemActions[selectedItem] == 0)) {
            mainCanvas.showLoading(menuBg, "ЗАГРУЗКА");
        }
        // 255 marks the exit choice
        if (selectedItem == 255) {
            return 6;
        }
        return itemActions[selectedItem];
    }
}
