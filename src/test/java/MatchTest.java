/*
 * Plays whole matches through the phone's keys, writing ball positions, groups, scores and the
 * shot power straight into the running ScoreState between presses. Most tests reach their match
 * through Phone.newMatch from the main menu. The unlock flags and the remarks setting are shared
 * with other classes, so they are copied before the first test and written back after the last.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MatchTest {
    /**
     * Unlock flags as they stood before any test, because two tests clear or set some of them.
     */
    private static boolean[] unlocked;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        unlocked = FontUtil.slotEnabled.clone();
    }

    @AfterClass
    public static void restore() throws Exception {
        Phone.toMenu();
        System.arraycopy(unlocked, 0, FontUtil.slotEnabled, 0, 7);
        MP.replic = 1;
    }

    private static boolean bubbleShown() throws Exception {
        // A remark bubble counts as shown when this pixel has the colour 0x202050, read between
        // two frames.
        return Phone.pixel(13, 15) == 0x202050;
    }

    /** The player shoots with the keys, the power meter stopped near the given power. */
    private static void shoot(ScoreState game, int power) throws Exception {
        Phone.press(Phone.FIRE);
        // The first FIRE starts the meter. Once phase is 3, the power is overwritten so that the
        // shot's strength does not depend on when the second FIRE lands.
        Phone.waitUntil("the power meter", 5, () -> ScoreState.phase == 3);
        game.power = power;
        Phone.press(Phone.FIRE);
    }

    /** The player pots the black from beside the left middle pocket: legally, its group cleared, or too early. */
    private static void potBlack(ScoreState game, boolean legally) throws Exception {
        Phone.grouped(game);
        game.players[0].ready = legally;
        game.players[0].score = 5000;
        Phone.lay(game, 8, 30, 100, 9, 90, 30);
        // Putting ball 1 back at status 0 returns a solid to the table at its old coordinates, so
        // the black comes before the group is cleared.
        if (!legally) {
            game.ballStatus[1] = 0;
        }
        // The cue ball goes at 60,100 pixels, and angle 1350 aims it left at the black at 30,100.
        game.ballX[0] = 600000;
        game.ballY[0] = 1000000;
        game.setAim(1350, 28);
        shoot(game, 15);
    }

    @Test
    public void breakRollsTheBallsAndTheOpponentTakesItsTurn() throws Exception {
        MP.replic = 1;
        ScoreState game = Phone.newMatch(0);
        assertTrue("the opening remark", bubbleShown());
        // This snapshot of the racked rows shows whether the break moved anything.
        int[] rack = game.ballY.clone();
        game.setAim(0, 28);
        shoot(game, 28);
        // Phase 0 is held while balls roll, so the test first waits for it to begin and then for
        // it to end.
        Phone.waitUntil("the break", 5, () -> ScoreState.phase == 0);
        Phone.waitUntil("the balls to stop", 20, () -> ScoreState.phase != 0);
        assertFalse(Arrays.equals(rack, game.ballY));
        // Give the player a few balls and the cue ball beside a middle pocket: potting it is a foul.
        Phone.waitUntil("the player's turn", 60, () -> game.currentPlayer == 0 && ScoreState.phase != 0);
        Phone.lay(game, 3, 58, 40, 8, 40, 60, 11, 80, 40);
        game.ballStatus[0] = 0;
        ScoreState.phase = 2;
        game.ballX[0] = 220000;
        game.ballY[0] = 1000000;
        game.setAim(1350, 28);
        shoot(game, 10);
        Phone.waitUntil("the opponent's turn", 10, () -> game.currentPlayer == 1);
        // The cue ball was potted, so the opponent starts in phase 1 and only reaches phase 2 once
        // it has placed the ball itself.
        assertEquals(1, ScoreState.phase);
        Phone.waitUntil("the rival's remark", 2, MatchTest::bubbleShown);
        Phone.waitUntil("the opponent to place the cue ball", 20, () -> ScoreState.phase == 2);
        Phone.waitUntil("the opponent's shot", 60, () -> ScoreState.phase == 0);
        Phone.waitUntil("the opponent's turn to end", 60, () -> game.currentPlayer == 0 && ScoreState.phase != 0);
    }

    @Test
    public void remarksAreSilentWhenTurnedOff() throws Exception {
        MP.replic = 0;
        ScoreState game = Phone.newMatch(0);
        game.ballX[0] = 220000;
        game.ballY[0] = 1000000;
        game.setAim(1350, 28);
        shoot(game, 10);
        Phone.waitUntil("the opponent's turn", 10, () -> game.currentPlayer == 1);
        // Twenty checks 50 ms apart cover about a second of the opponent's turn with no bubble.
        for (int i = 0; i < 20; i++) {
            assertFalse(bubbleShown());
            Thread.sleep(50);
        }
        MP.replic = 1;
    }

    @Test
    public void leftMatchIsSavedAndContinuedOnTheSameTable() throws Exception {
        ScoreState game = Phone.newMatch(0);
        // Ball 5 is moved to x 30 pixels, so the resumed table cannot pass as a fresh rack.
        game.ballX[5] = 300000;
        int[] x = game.ballX.clone();
        int[] y = game.ballY.clone();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("confirm");
        // FIRE answers yes in the confirm box, leaving the match and keeping it saved.
        Phone.press(Phone.FIRE);
        Phone.await("runMainMenu");
        // With a match saved, the first menu entry carries action 0, which resumes it.
        assertEquals(0, MenuScreen.itemActions[0]);
        while (MenuScreen.selectedItem != 0) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.FIRE);
        Phone.await("play");
        ScoreState resumed = ScoreState.current;
        assertArrayEquals(x, resumed.ballX);
        assertArrayEquals(y, resumed.ballY);
        assertEquals(2, ScoreState.phase);
    }

    @Test
    public void wonMatchEntersTheScoreAndUnlocksTheNextOpponentToPlayAtOnce() throws Exception {
        FontUtil.slotEnabled[0] = false;
        ScoreState game = Phone.newMatch(0);
        // One rack is already won, so winning this rack ends the match.
        game.players[0].matchesWon = 1;
        potBlack(game, true);
        Phone.await("runHiScoreScreen");
        // 5050 is the 5000 set by potBlack plus 50 for the legally potted black.
        assertEquals(5050, MenuScreen.scores[MenuScreen.pendingResult]);
        assertTrue(FontUtil.slotEnabled[0]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.await("play");
        // LEFT_SOFT on the score screen starts the next opponent at once, with the rack count
        // reset.
        assertEquals(1, ScoreState.current.opponentIndex);
        assertEquals(0, ScoreState.current.players[0].matchesWon);
    }

    @Test
    public void beatingTheLastOpponentShowsTheCredits() throws Exception {
        Arrays.fill(FontUtil.slotEnabled, true);
        FontUtil.slotEnabled[6] = false;
        ScoreState game = Phone.newMatch(6);
        game.players[0].matchesWon = 1;
        potBlack(game, true);
        Phone.await("showCredits");
        // Beating opponent 6 leaves no saved match behind.
        assertFalse(ScoreState.hasSavedGame(true));
    }

    @Test
    public void lostMatchStillCountsItsScore() throws Exception {
        ScoreState game = Phone.newMatch(0);
        game.players[1].matchesWon = 1;
        potBlack(game, false);
        Phone.await("runHiScoreScreen");
        // 4940 is the 5000 set by potBlack less 60. The second check shows the deduction is
        // applied a single time.
        assertEquals(4940, MenuScreen.scores[MenuScreen.pendingResult]);
        assertEquals("the last shot is judged once", 4940, game.players[0].score);
        assertEquals(-1, FontUtil.savedGame);
        assertFalse(ScoreState.hasSavedGame(true));
    }
}
