import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A text box of a few lines drawn into its own image over a piece of the background; text longer
 * than the box scrolls up a pixel a step, resting on each line and starting over at the end.
 */
public final class MenuList {
    /** Frames the text rests on a line before scrolling on. */
    private static final int REST = 40;

    public Image image;
    private Image font;
    private final String charset;
    private final int[] widths;
    private final int[] offsets;
    private final int lineHeight;
    private final int missingWidth;
    private final int width;
    private final int visibleLines;
    private Image background;
    private final int backgroundX;
    private final int backgroundY;
    private String[] lines = new String[0];
    private int scroll;
    private int rest;

    public MenuList(Image font, String charset, int[] widths, int[] offsets, int lineHeight, int missingWidth, int width, int visibleLines, Image background, int backgroundX, int backgroundY) {
        this.font = font;
        this.charset = charset;
        this.widths = widths;
        this.offsets = offsets;
        this.lineHeight = lineHeight;
        this.missingWidth = missingWidth;
        this.width = width;
        this.visibleLines = visibleLines;
        this.background = background;
        this.backgroundX = backgroundX;
        this.backgroundY = backgroundY;
        image = Image.createImage(width, lineHeight * visibleLines);
    }

    /** Shows new text from its first line, wrapped at spaces to the box's width. */
    public void setTitle(String text) {
        Vector wrapped = new Vector();
        String line = "";
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            // A word is never split. A word wider than the box stays alone on its own line and
            // overflows it.
            if (line.length() > 0 && FontUtil.measureText(joined, font, charset, widths, missingWidth) > width) {
                wrapped.addElement(line);
                line = word;
            } else {
                line = joined;
            }
            // Skips the space. A run of spaces gives empty words, joined with single spaces.
            start = end + 1;
        }
        // The last line is always added, so empty text leaves one empty line.
        wrapped.addElement(line);
        lines = new String[wrapped.size()];
        wrapped.copyInto(lines);
        scroll = 0;
        rest = REST;
        draw();
    }

    /** Scrolls one pixel; false when the text fits the box or rests on a line. */
    public boolean scrollStep() {
        // While resting this returns false, so the caller must call settle to count the rest down.
        if (rest > 0 || lines.length <= visibleLines) {
            return false;
        }
        // With 5 lines, 3 shown and lineHeight 10, scroll runs from 0 to 20 pixels, then jumps
        // back to 0.
        scroll = scroll < (lines.length - visibleLines) * lineHeight ? scroll + 1 : 0;
        // A rest starts on every whole line, including the jump back to 0.
        if (scroll % lineHeight == 0) {
            rest = REST;
        }
        draw();
        return true;
    }

    /** Counts down the rest on a line. */
    public void settle() {
        if (rest > 0) {
            rest--;
        }
    }

    /**
     * setTitle, scrollStep and draw use these fields, so none of them may be called after release.
     */
    public void release() {
        image = null;
        font = null;
        background = null;
        lines = null;
    }

    private void draw() {
        Graphics g = image.getGraphics();
        g.setClip(0, 0, width, image.getHeight());
        g.drawImage(background, backgroundX, backgroundY, 0);
        // The small font's glyphs overlap by a pixel, as in FontUtil.measureText.
        int spacing = font == FontUtil.smallFontImage ? 1 : 0;
        for (int i = 0; i < lines.length; i++) {
            int y = i * lineHeight - scroll;
            int x = (width - FontUtil.measureText(lines[i], font, charset, widths, missingWidth)) / 2;
            for (int c = 0; c < lines[i].length(); c++) {
                int index = charset.indexOf(lines[i].charAt(c));
                // A character outside the charset leaves a gap of missingWidth and draws nothing.
                if (index < 0) {
                    x += missingWidth;
                    continue;
                }
                // The font is one strip; the clip shows only this glyph's columns, found at
                // offsets[index] in the strip.
                g.setClip(x, y, widths[index], lineHeight);
                g.drawImage(font, x - offsets[index], y, 0);
                x += widths[index] - spacing;
            }
        }
    }
}
