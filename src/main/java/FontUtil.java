/*
 * Loads two bitmap fonts and the saved settings, draws and wraps text with those fonts, shows a
 * blocking yes/no dialog, and runs the top-level game loop as a thread. Each font is one image
 * with a glyph strip of two rows, normal above highlighted, plus a resource of per-glyph widths
 * whose running sums give each glyph's x offset in the strip. The static fields are shared state:
 * initResources fills them, and drawText, measureText and wrapText read them. run then cycles
 * between the main menu, character selection and a match until the exit choice, and then saves
 * settings and frees everything.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontUtil extends GameScreen implements Runnable {
    /**
     * Seven persisted settings slots, written and read together with slotValue by saveSettings and
     * loadSettings.
     */
    public static boolean[] slotEnabled;
    public static int[] slotValue;
    public static String playerName;
    public static boolean finished;
    public static boolean paused2 = false;
    public static Image smallFontImage;
    /**
     * A value above -1 makes run start that level even when the menu choice was neither 0 nor 1.
     */
    public static int pendingLevel = -1;
    public static int[] smallFontWidths;
    public static int[] smallFontOffsets;
    /**
     * Height of one glyph row: half the small font image, because the image holds a normal and a
     * highlighted row.
     */
    public static int lineHeight;
    public static Image menuFontImage;
    public static int[] menuFontWidths;
    public static int[] menuFontOffsets;
    public static int menuLineHeight;
    /**
     * Started at the end of initResources and released in releaseResources.
     */
    public static Loader soundPlayer;
    /** Set when the last opponent is beaten: the menu then plays its music and shows the credits. */
    public static boolean musicPending;
    /** Above -1 while a saved match waits to be resumed from the high-score screen. */
    public static int savedGame = -1;

    public FontUtil() {
        this.initGraphics();
        this.initResources();
    }

    private void initResources() {
        finished = false;
        slotEnabled = new boolean[7];
        slotValue = new int[7];
        pendingLevel = -1;

        int i;
        for(i = 0; i < 7; i++) {
            slotEnabled[0] = false;
            slotValue[0] = 0;
        }

        playerName = "ИГРОК";
        MP.replic = 1;
        MP.aimtype = 0;
        // Must run after the slot arrays are allocated, since loadSettings writes into them; the
        // defaults set above stay when no record exists or reading stops early.
        loadSettings();
        smallFontImage = GameScreen.loadImage("/small_font.png");
        lineHeight = smallFontImage.getHeight() / 2;
        // Glyph widths are stored one byte per character; offsets are their running sum.
        InputStream stream = this.getClass().getResourceAsStream("/f2");
        // Widths are read one byte per glyph and offsets are their running sum, e.g. widths 5, 4,
        // 6 give offsets 0, 5, 9; an exception leaves the remaining entries at 0.
        smallFontWidths = new int[AnimTables.smallFontCount];
        smallFontOffsets = new int[AnimTables.smallFontCount];
        int offset = 0;

        try {
            for(i = 0; i < AnimTables.smallFontCount; ++i) {
                smallFontWidths[i] = stream.read();
                smallFontOffsets[i] = offset;
                offset += smallFontWidths[i];
            }
            stream.close();
        } catch (Exception e) {
        }

        // Collects garbage between the large image loads to keep peak memory down.
        System.gc();
        menuFontImage = GameScreen.loadImage("/menu_font.png");
        menuLineHeight = menuFontImage.getHeight() / 2;
        stream = this.getClass().getResourceAsStream("/f1");
        menuFontWidths = new int[AnimTables.menuFontCount];
        menuFontOffsets = new int[AnimTables.menuFontCount];
        offset = 0;

        try {
            for(i = 0; i < AnimTables.menuFontCount; ++i) {
                menuFontWidths[i] = stream.read();
                menuFontOffsets[i] = offset;
                offset += menuFontWidths[i];
            }
            stream.close();
        } catch (Exception e) {
        }

        System.gc();
        soundPlayer = new Loader();
        soundPlayer.start();
        System.gc();
    }

    private void releaseResources() {
        // Settings are saved first, while the slot arrays they write still exist.
        saveSettings();
        slotEnabled = null;
        slotValue = null;
        smallFontImage = null;
        smallFontWidths = null;
        smallFontOffsets = null;
        menuFontImage = null;
        menuFontWidths = null;
        menuFontOffsets = null;
        soundPlayer.release();
        soundPlayer = null;
        System.gc();
    }

    /**
     * Reads in exactly the order saveSettings writes: two bytes, seven boolean/int pairs, then the
     * UTF name; a failure partway keeps the values already read.
     */
    private static void loadSettings() {
        if (Storage.exists("MPOOL.Settings")) {
            DataInputStream stream = new DataInputStream(Storage.openRead("MPOOL.Settings"));

            try {
                MP.replic = stream.readByte();
                MP.aimtype = stream.readByte();

                for(int i = 0; i < 7; ++i) {
                    slotEnabled[i] = stream.readBoolean();
                    slotValue[i] = stream.readInt();
                }

                playerName = stream.readUTF();
            } catch (Exception e) {
            }
        }

    }

    public static void saveSettings() {
        // The whole record is built in memory and stored with a single Storage.save call; any
        // exception skips the save.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);

        try {
            out.writeByte(MP.replic);
            out.writeByte(MP.aimtype);

            for(int i = 0; i < 7; ++i) {
                out.writeBoolean(slotEnabled[i]);
                out.writeInt(slotValue[i]);
            }

            out.writeUTF(playerName);
            out.flush();
            Storage.save("MPOOL.Settings", buffer);
        } catch (Exception e) {
        }

    }

    public static final boolean confirm(String text, Image image) {
        FontUtil screen = MP.main;
        int maxWidth = 140;
        if (image != null) {
            // The text is wrapped to 80% of the backdrop width, e.g. a 150-pixel image gives 120.
            maxWidth = image.getWidth() * 80 / 100;
        }

        String[] lines = screen.wrapText(text, maxWidth);
        // Centres the block vertically on the 208-pixel screen, counting two extra rows for a gap
        // and the answers: 3 lines at height 8 give (208 - 40) / 2 = 84.
        int top = (208 - (lines.length + 2) * lineHeight) / 2;
        screen.clearKeys(false);
        boolean closed = false;
        int lastKeys = 0;
        boolean noSelected = false;

        do {
            int keys = screen.getKeyStates();
            // Acts only when the key state changes, so a held key toggles the answer once instead
            // of every frame.
            if (lastKeys != keys) {
                // left/right switches between the two answers
                if ((keys & 36) != 0) {
                    noSelected = !noSelected;
                }

                // Any bit of the 8448 mask ends the loop with the current answer.
                if ((keys & 8448) != 0) {
                    closed = true;
                }

                lastKeys = keys;
            }

            screen.graphics.setClip(0, 0, 176, 208);
            if (image != null) {
                screen.graphics.drawImage(image, (176 - image.getWidth()) / 2, (208 - image.getHeight()) / 2, 0);
            }

            int y = top;

            for(int i = 0; i < lines.length; ++i) {
                screen.drawText(lines[i], 88, y, 0, screen.graphics, false, true);
                y += lineHeight;
            }

            // y grows by one row before drawing the answers, which leaves a blank row under the
            // text; the highlighted flag marks the selected answer.
            screen.drawText("ДА", 58, y += lineHeight, 0, screen.graphics, !noSelected, true);
            screen.drawText("НЕТ", 116, y, 0, screen.graphics, noSelected, true);
            screen.flushGraphics();
            GameScreen.pauseBriefly();
        } while(!closed);

        System.gc();
        screen.clearKeys(false);
        // True when the first answer was selected on closing.
        return !noSelected;
    }

    /**
     * The small font's glyphs overlap by one pixel, so one is taken off each known character;
     * characters outside the charset add missingWidth. With widths 5 and 6, "AB" in the small font
     * measures 4 + 5 = 9.
     */
    public static int measureText(String text, Image font, String charset, int[] widths, int missingWidth) {
        int length = text.length();
        int width = 0;
        int spacing = font == smallFontImage ? 1 : 0;

        for(int i = 0; i < length; ++i) {
            int index;
            if ((index = charset.indexOf(text.charAt(i))) > -1) {
                width += widths[index] - spacing;
            } else {
                width += missingWidth;
            }
        }

        return width;
    }

    /**
     * Each glyph is drawn by clipping to its cell and drawing the whole strip shifted left by the
     * glyph's offset, and up by one row when highlighted, so only that glyph shows.
     */
    public final void drawText(String text, int x, int y, int fontType, Graphics g, boolean highlighted, boolean centered) {
        int length = text.length();
        int[] widths;
        int[] offsets;
        String charset;
        Image fontImage;
        int lineHeight;
        int rowOffset;
        if (fontType == 0) {
            widths = smallFontWidths;
            offsets = smallFontOffsets;
            charset = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,?!\"()/:;@_-АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ^";
            fontImage = smallFontImage;
            lineHeight = FontUtil.lineHeight;
            rowOffset = lineHeight * (highlighted ? 1 : 0);
        } else {
            widths = menuFontWidths;
            offsets = menuFontOffsets;
            charset = "АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ";
            fontImage = menuFontImage;
            lineHeight = menuLineHeight;
            rowOffset = menuLineHeight * (highlighted ? 1 : 0);
        }

        int textWidth = measureText(text, fontImage, charset, widths, 3);
        if (centered) {
            // When centered, x is the midpoint of the text rather than its left edge.
            x -= textWidth / 2;
        }

        int spacing = fontType == 0 ? 1 : 0;

        for(int i = 0; i < length; ++i) {
            int index;
            if ((index = charset.indexOf(text.charAt(i))) > -1) {
                g.setClip(x, y, widths[index], lineHeight);
                g.drawImage(fontImage, x - offsets[index], y - rowOffset, 0);
                x += widths[index] - spacing;
            } else {
                // Characters outside the charset, including spaces, advance 3 pixels, matching the
                // missing width passed to measureText so centring stays consistent.
                x += 3;
            }
        }

    }

    public final void drawSoftKey(Graphics g, String text, boolean leftAligned, int y) {
        // Right-aligned text ends at x = 174; y is taken as the text's bottom edge, so one line
        // height is subtracted.
        this.drawText(text, leftAligned ? 2 : 174 - measureText(text, smallFontImage, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,?!\"()/:;@_-АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ^", smallFontWidths, 3), y - lineHeight, 0, g, false, false);
    }

    // Splits text into lines no wider than maxWidth; '~' forces a line break.
    public final String[] wrapText(String text, int maxWidth) {
        Vector words = new Vector();
        int length = text.length();
        StringBuffer word = new StringBuffer();

        int j;
        int k;
        int i;
        for(i = 0; i < length; ++i) {
            char ch;
            if ((ch = text.charAt(i)) == ' ' || ch == '~') {
                if (word.length() > 0) {
                    // a word too wide for one line is cut in two
                    StringBuffer head = new StringBuffer();
                    StringBuffer tail = new StringBuffer();
                    int width = 0;

                    // A character's width is its small-font width minus 1, or 3 when indexOf
                    // returns -1 and the lookup throws; characters go to head while the running
                    // sum stays under maxWidth and the rest go to tail, which is kept whole
                    // however long.
                    for(j = 0; j < word.length(); ++j) {
                        int charWidth = 3;

                        try {
                            charWidth = smallFontWidths["ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,?!\"()/:;@_-АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ^".indexOf(word.charAt(j))] - 1;
                        } catch (Exception e) {
                        }

                        if ((width += charWidth) < maxWidth) {
                            head.append(word.charAt(j));
                        } else {
                            tail.append(word.charAt(j));
                        }
                    }

                    words.addElement(head);
                    if (tail.length() > 0) {
                        words.addElement(tail);
                    }

                    word = new StringBuffer();
                }

                // The '~' marker is queued after the pending word is flushed, so the break comes
                // after that word.
                if (ch == '~') {
                    words.addElement(new StringBuffer("~"));
                }
            } else {
                word.append(ch);
            }
        }

        // A final word with no trailing separator is split and queued the same way.
        if (word.length() > 0) {
            StringBuffer head = new StringBuffer();
            StringBuffer tail = new StringBuffer();
            int width = 0;

            for(k = 0; k < word.length(); ++k) {
                int charWidth = 3;

                try {
                    charWidth = smallFontWidths["ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,?!\"()/:;@_-АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ^".indexOf(word.charAt(k))] - 1;
                } catch (Exception e) {
                }

                if ((width += charWidth) < maxWidth) {
                    head.append(word.charAt(k));
                } else {
                    tail.append(word.charAt(k));
                }
            }

            words.addElement(head);
            if (tail.length() > 0) {
                words.addElement(tail);
            }
        }

        Vector lines = new Vector();
        String line = "";

        for(int w = 0; w < words.size(); ++w) {
            String current;
            if ((current = ((StringBuffer)words.elementAt(w)).toString()).compareTo("~") != 0) {
                // The width test uses line plus word without the joining space; if that reaches
                // maxWidth the line is closed first, which emits an empty line when a single word
                // alone is that wide.
                if (measureText(line + current, smallFontImage, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,?!\"()/:;@_-АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ^", smallFontWidths, 3) >= maxWidth) {
                    lines.addElement(line);
                    line = new String();
                }

                if (line.length() > 0) {
                    line = line + " ";
                }

                line = line + current;
            } else {
                // A forced break on an empty line emits " ", so two '~' in a row give a visible
                // blank line.
                if (line.length() < 1) {
                    line = " ";
                }

                lines.addElement(line);
                line = new String();
            }
        }

        if (line.length() > 0) {
            lines.addElement(line);
        }

        String[] result = new String[lines.size()];

        for(i = 0; i < lines.size(); ++i) {
            result[i] = (String)lines.elementAt(i);
        }

        // Empties both vectors before collecting garbage so their elements can be reclaimed.
        words.removeAllElements();
        lines.removeAllElements();
        System.gc();
        return result;
    }

    /**
     * Draws a full-screen image with the text centred in the menu font, then shows the frame at
     * once.
     */
    public final void showLoading(Image image, String text) {
        this.graphics.setClip(0, 0, 176, 208);
        this.graphics.drawImage(image, 0, 0, 0);
        this.drawText(text, 88, (208 - menuLineHeight) / 2, 1, this.graphics, false, true);
        this.flushGraphics();
    }

    public final void run() {
        try {
            do {
                new MenuScreen();
                // Each pass builds a fresh menu screen and frees it before the choice is acted on.
                int choice = MenuScreen.runMainMenu();
                MenuScreen.releaseResources();
                if (choice == 6) {
                    finished = true;
                }

                // Level defaults to 0, is replaced by a pending level, and for choice 1 by the
                // character selection result, where -1 cancels the match.
                if (choice == 1 || choice == 0 || pendingLevel > -1) {
                    int level = 0;
                    if (pendingLevel > -1) {
                        level = pendingLevel;
                    }

                    if (choice == 1) {
                        new CharSelectScreen();
                        level = CharSelectScreen.runSelection(CharSelectScreen.maxIndex);
                        CharSelectScreen.releaseResources();
                        System.gc();
                    }

                    if (level != -1) {
                        new ScoreState(level);
                        // The menu choice is passed on so the level knows how it was started.
                        ScoreState.runLevel(choice);
                        ScoreState.finish();
                    }
                }

                System.gc();
            } while(!finished);

            // Reached only after choice 6 sets finished; settings are saved and resources freed
            // before the application is destroyed.
            this.releaseResources();
            MP.midlet.destroyApp(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
