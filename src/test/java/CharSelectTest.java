/*
 * Drives the character select through the emulated phone with only the first unlock flag set,
 * checking that the description box changes on its own and that RIGHT stops at index 1. The flags
 * are shared with the other test classes, so a copy is taken first and its seven entries are
 * written back at the end.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class CharSelectTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /**
     * Copies the top two text lines of the menu image, 132 pixels wide, so that two calls taken
     * apart in time can be compared.
     */
    private static int[] box() {
        int[] rgb = new int[132 * 2 * FontUtil.lineHeight];
        CharSelectScreen.menu.image.getRGB(rgb, 0, 132, 0, 0, 132, 2 * FontUtil.lineHeight);
        return rgb;
    }

    @Test
    public void scrollsOnlyToTheUnlockedOpponentsAndItsDescriptionScrolls() throws Exception {
        boolean[] unlocked = FontUtil.slotEnabled.clone();
        Arrays.fill(FontUtil.slotEnabled, false);
        FontUtil.slotEnabled[0] = true;
        Phone.toCharSelect();
        int[] first = box();
        // After 1.5 s the description should have moved, so a fresh copy must differ from the
        // first.
        Thread.sleep(1500);
        assertFalse("the description box scrolls", Arrays.equals(first, box()));
        Phone.press(Phone.RIGHT);
        Thread.sleep(400);
        assertEquals(1, CharSelectScreen.selectedIndex);
        Phone.press(Phone.RIGHT);
        Thread.sleep(400);
        // A second RIGHT leaves the index at 1, because with only flag 0 set there is no later
        // opponent to reach.
        assertEquals(1, CharSelectScreen.selectedIndex);
        Phone.press(Phone.LEFT);
        Thread.sleep(400);
        assertEquals(0, CharSelectScreen.selectedIndex);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("runMainMenu");
        System.arraycopy(unlocked, 0, FontUtil.slotEnabled, 0, 7);
    }
}
