/*
 * Walks the main menu and its screens with emulated keys: the first-start sound question, the wrap
 * of the selection, settings, the score table, help, about, name entry and exit. Persistence is
 * checked by overwriting a value in memory and then calling the class's private loader, which
 * reads the stored record back as a restart would.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /**
     * Presses DOWN until the selected entry carries the given action code, then opens it. Action 1
     * asks for confirmation when a match is saved, and FIRE answers yes.
     */
    private static void open(int action) throws Exception {
        Phone.toMenu();
        while (MenuScreen.itemActions[MenuScreen.selectedItem] != action) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        if (action == 1 && Phone.screen().equals("confirm")) {
            Phone.press(Phone.FIRE);
        }
    }

    @Test
    public void soundQuestionAnswersThenMainMenuWraps() throws Exception {
        // The sound question appears only on the first start; RIGHT then FIRE answers no, so sound
        // ends up 0.
        if (!MP.midlet.introShown) {
            Phone.await("confirm");
            Phone.press(Phone.RIGHT, Phone.FIRE);
            Phone.await("runMainMenu");
            assertEquals(0, MP.sound);
        }
        Phone.toMenu();
        int count = MenuScreen.itemCount;
        while (MenuScreen.selectedItem != 0) {
            Phone.press(Phone.UP);
        }
        // UP from the first entry wraps to the last one, and DOWN wraps back.
        Phone.press(Phone.UP);
        assertEquals(count - 1, MenuScreen.selectedItem);
        Phone.press(Phone.DOWN);
        assertEquals(0, MenuScreen.selectedItem);
    }

    @Test
    public void settingsToggleAndAreKeptAfterRestart() throws Exception {
        int remarks = MP.replic;
        open(3);
        Phone.await("runSettingsScreen");
        // FIRE flips the remarks setting and RIGHT_SOFT leaves the screen, storing the change.
        Phone.press(Phone.FIRE, Phone.RIGHT_SOFT);
        Phone.await("runMainMenu");
        assertEquals(1 - remarks, MP.replic);
        // Restoring the old value in memory means only the loader can bring back the flipped one.
        MP.replic = (byte) remarks;
        Phone.reload(FontUtil.class, "loadSettings");
        assertEquals(1 - remarks, MP.replic);
        MP.replic = 1;
        FontUtil.saveSettings();
    }

    @Test
    public void newScoreEntersTheSixRowTableAndIsKeptAfterRestart() throws Exception {
        // 99999 is high enough to take the top row. RIGHT_SOFT from the character select then
        // shows the table with this score entered.
        ScoreState.score = 99999;
        Phone.toCharSelect();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("runHiScoreScreen");
        assertEquals(99999, MenuScreen.scores[0]);
        assertEquals(FontUtil.playerName, MenuScreen.scoreNames[0]);
        // The sixth row's name is drawn at x 17 under the title.
        assertEquals(0xFFFFFF, Phone.pixel(18, 73 + 5 * 14 + 2));
        // The top row is blanked so that only the stored table can restore 99999.
        MenuScreen.scores[0] = 0;
        Phone.reload(MenuScreen.class, "loadHiScores");
        assertEquals(99999, MenuScreen.scores[0]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("runMainMenu");
    }

    @Test
    public void helpScrollsWithItsScrollBar() throws Exception {
        open(4);
        Phone.await("showTextScreen");
        Thread.sleep(100);
        // The scroll bar's ball starts at the top of its track, x 167 from y 48.
        assertEquals(0xFFFFFF, Phone.pixel(170, 52));
        // Held, down scrolls a line a frame until the ball leaves the top.
        MP.main.keyPressed(Phone.DOWN);
        // The key is held with keyPressed rather than press, because press would release it as
        // soon as the game read it.
        Phone.waitUntil("the scroll bar's ball to move down", 5, () -> Phone.pixel(170, 52) != 0xFFFFFF);
        MP.main.keyReleased(Phone.DOWN);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("runMainMenu");
    }

    @Test
    public void aboutShowsTheDescriptorsVersion() throws Exception {
        open(5);
        Phone.await("showTextScreen");
        // The version comes from the MP.jad descriptor that the emulator was started with.
        assertEquals("1.0.0", MP.midlet.getAppProperty("MIDlet-Version"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("runMainMenu");
    }

    @Test
    public void nameEntryTypesDeletesAndCancels() throws Exception {
        FontUtil.playerName = "ИГРОК";
        open(1);
        Phone.await("enterName");
        Phone.press(Phone.FIRE);
        // down six rows and right to the last key, '^'
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        // After this, the five-letter name is one character shorter once the entry is accepted.
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.LEFT_SOFT);
        Phone.await("runSelection");
        assertEquals("ИГРО", FontUtil.playerName);
        Phone.toMenu();
        open(1);
        Phone.await("enterName");
        // RIGHT_SOFT cancels the entry and keeps the name as it was.
        Phone.press(Phone.FIRE, Phone.RIGHT_SOFT);
        Phone.await("runMainMenu");
        assertEquals("ИГРО", FontUtil.playerName);
    }

    @Test
    public void exitAsksFirst() throws Exception {
        Phone.toMenu();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("confirm");
        // RIGHT then FIRE answers no, so the game stays on the main menu.
        Phone.press(Phone.RIGHT, Phone.FIRE);
        Phone.await("runMainMenu");
    }
}
