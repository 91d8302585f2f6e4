import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Assert;

/** The phone for the tests: MicroEmulator without a window, the game started once, keys sent to its canvas. */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static final String[] SCREENS = {"confirm", "runSettingsScreen", "runHiScoreScreen", "showTextScreen", "enterName", "showCredits", "runSelection", "play", "runMainMenu"};
    private static Thread game;

    static synchronized void start() throws Exception {
        // Every test class calls start; only the first boots the emulator and finds the game
        // thread.
        if (game == null) {
            // The system class loader makes the game's classes the ones the tests load, so their
            // static fields are shared.
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "MP.jad", "MP"});
            // Polls for up to 400 × 50 ms = 20 s for the thread running FontUtil.run.
            for (int i = 0; i < 400 && game == null; i++) {
                Thread.sleep(50);
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    for (StackTraceElement frame : thread.getStackTrace()) {
                        if (frame.getClassName().equals("FontUtil") && frame.getMethodName().equals("run")) {
                            game = thread;
                        }
                    }
                }
            }
        }
    }

    /** The screen the game thread is in: the innermost of the screens' loops on its stack. */
    static String screen() {
        // Frames come innermost first, so a confirm opened inside play reports "confirm".
        for (StackTraceElement frame : game.getStackTrace()) {
            for (String screen : SCREENS) {
                if (frame.getMethodName().equals(screen)) {
                    return screen;
                }
            }
        }
        // "" while the game is in none of the loops, for example between screens.
        return "";
    }

    static boolean inMatch() {
        for (StackTraceElement frame : game.getStackTrace()) {
            if (frame.getMethodName().equals("play")) {
                return true;
            }
        }
        return false;
    }

    /** The game thread's innermost frames and the count of the waits it has begun, taken together. */
    private static ThreadInfo gameThread() {
        // One snapshot, so the frames and the wait count agree. Eight frames reach past Thread's
        // own frames to the game's method.
        return ManagementFactory.getThreadMXBean().getThreadInfo(game.getId(), 8);
    }

    /** The game's method the thread sleeps in, or "" while it runs. */
    private static String sleepsIn(ThreadInfo info) {
        for (StackTraceElement frame : info.getStackTrace()) {
            if (!frame.getClassName().equals("java.lang.Thread")) {
                // Only a timed wait counts as sleeping. A running or blocked thread gives "", as
                // if it were busy.
                return info.getThreadState() == Thread.State.TIMED_WAITING ? frame.getMethodName() : "";
            }
        }
        return "";
    }

    /**
     * The sleeps that end each frame of a screen's loop. Keys are read between them.
     */
    private static final String LOOP = "endFrame|pauseBriefly";

    /** Waits until the screen is in its loop, sleeping out a frame: the keys it reads next count. */
    static void await(String screen) throws Exception {
        waitUntil(screen, 15, () -> screen().equals(screen) && sleepsIn(gameThread()).matches(LOOP));
    }

    /** Holds each key until the game has read it, then lets it go until the game has read that too, back in a loop. */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            // The key goes down only while the game sleeps, so the next read sees it.
            waitUntil("the game to wait in a loop", 15, () -> sleepsIn(gameThread()).matches(LOOP));
            String screen = screen();
            MP.main.keyPressed(key);
            // clearKeys also counts, because a key that changes the screen can make the game clear
            // keys instead of sleeping in a loop.
            read(LOOP + "|clearKeys", screen);
            MP.main.keyReleased(key);
            // The release must be read too; otherwise the next press would look like the same key
            // still held.
            read(LOOP, null);
        }
    }

    /**
     * Waits until the game has read the keys as they are now, then until it sleeps in one of the
     * waits given. It reads them after each sleep in a loop or in clearKeys and before the next;
     * a screen left, when one is given, has read them too, and the next must not.
     */
    private static void read(String waits, String leaving) throws Exception {
        // -1 means no sleep has been seen yet. An array lets the lambda keep the value between
        // polls.
        long[] slept = {-1};
        waitUntil("the game to read the keys", 15, () -> {
            ThreadInfo info = gameThread();
            String sleeping = sleepsIn(info);
            if (!sleeping.matches(LOOP + "|clearKeys")) {
                // While the game runs, it only counts as done once it has left the screen the key
                // was pressed in.
                return leaving != null && !screen().equals(leaving);
            }
            // The wait count at the first sleep seen is the baseline.
            slept[0] = slept[0] < 0 ? info.getWaitedCount() : slept[0];
            // A higher count means a later sleep began, so a read happened between the two sleeps.
            return info.getWaitedCount() > slept[0] && sleeping.matches(waits);
        });
    }

    /** Backs out of whatever screen the game is in to the main menu, leaving a match saved. */
    static void toMenu() throws Exception {
        for (int i = 0; i < 30 && !screen().equals("runMainMenu"); i++) {
            if (screen().equals("confirm")) {
                // In a match, yes: leave it saved; elsewhere, no: stay.
                press(inMatch() ? new int[] {FIRE} : new int[] {RIGHT, FIRE});
            } else if (!screen().equals("")) {
                // Credits are left with FIRE, every other screen with RIGHT_SOFT.
                press(screen().equals("showCredits") ? FIRE : RIGHT_SOFT);
            }
            // At most 30 steps, each given 200 ms for the screen to change.
            Thread.sleep(200);
        }
        await("runMainMenu");
    }

    /** From the main menu through "new game" and the name to the character select. */
    static void toCharSelect() throws Exception {
        toMenu();
        while (MenuScreen.itemActions[MenuScreen.selectedItem] != 1) {
            press(DOWN);
        }
        press(FIRE);
        // A confirm before the name entry is answered yes.
        if (screen().equals("confirm")) {
            press(FIRE);
        }
        await("enterName");
        // LEFT_SOFT keeps the name as it stands.
        press(LEFT_SOFT);
        await("runSelection");
    }

    /** A new match against the given unlocked opponent, the player's cue ball placed where it starts. */
    static ScoreState newMatch(int opponent) throws Exception {
        toCharSelect();
        for (int i = 0; i < opponent; i++) {
            press(RIGHT);
            // The scroll must finish first, or the next RIGHT is not read as a move.
            waitUntil("the scroll", 5, () -> CharSelectScreen.scrollDir == 0);
        }
        press(FIRE);
        await("play");
        // FIRE places the cue ball where it starts; phase 2 then follows.
        press(FIRE);
        waitUntil("the cue ball placed", 5, () -> ScoreState.phase == 2);
        return ScoreState.current;
    }

    /** Leaves only the given object balls on the table, each at its x, y in pixels. */
    static void lay(ScoreState game, int... ballXY) {
        // Ball 0 is the cue ball and is left alone. Status 2 takes balls 1 to 15 off the table.
        for (int b = 1; b < 16; b++) {
            game.ballStatus[b] = 2;
        }
        for (int i = 0; i < ballXY.length; i += 3) {
            game.ballStatus[ballXY[i]] = 0;
            // Positions are kept at 10000 per pixel: 30 px is stored as 300000.
            game.ballX[ballXY[i]] = ballXY[i + 1] * 10000;
            game.ballY[ballXY[i]] = ballXY[i + 2] * 10000;
        }
    }

    /** Gives the player the solids and the opponent the stripes. */
    static ScoreState grouped(ScoreState game) {
        game.openTable = false;
        for (int p = 0; p < 2; p++) {
            game.players[p].hasGroup = true;
            // Group 0 goes to player 0 and group 1 to player 1.
            game.players[p].group = p;
        }
        return game;
    }

    /** Waits until the condition the test polls holds, or fails after the seconds given. */
    static void waitUntil(String what, int seconds, Condition condition) throws Exception {
        // Multiplied as long so the seconds cannot overflow an int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.holds()) {
            Assert.assertTrue("timed out waiting for " + what + " in " + screen(), System.currentTimeMillis() < end);
            Thread.sleep(1);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** One pixel of what the game last drew, 0xRRGGBB, read within one sleep between its frames. */
    static int pixel(int x, int y) throws Exception {
        // GameCanvas keeps what the game drew in this private field.
        Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
        buffer.setAccessible(true);
        int[] rgb = new int[1];
        waitUntil("a whole frame", 15, () -> {
            ThreadInfo before = gameThread();
            ((Image) buffer.get(MP.main)).getRGB(rgb, 0, 1, x, y, 1, 1);
            ThreadInfo after = gameThread();
            // Both snapshots sleep in a loop with the same wait count, so no frame was drawn
            // during the read.
            return sleepsIn(before).matches(LOOP) && sleepsIn(after).matches(LOOP) && before.getWaitedCount() == after.getWaitedCount();
        });
        // The mask drops the alpha byte.
        return rgb[0] & 0xFFFFFF;
    }

    /** Runs what a restart runs to read stored data back: a private static loader of the class. */
    static void reload(Class<?> type, String loader) throws Exception {
        Method method = type.getDeclaredMethod(loader);
        method.setAccessible(true);
        // A null target, since the loader is static.
        method.invoke(null);
    }
}
