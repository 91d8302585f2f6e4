/*
 * Builds ScoreState objects directly, without keys or screens, and plays each shot to its end on
 * the test thread: launchShot, then stepBalls until it returns false, then endShot. Positions are
 * given in pixels and stored multiplied by 10000. The LEFT, UP and RIGHT constants are the aim
 * angles used to send the cue ball that way.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the help text states, played out on a table of the test's own making. */
public class RulesTest {
    private static final int LEFT = 1350, UP = 0, RIGHT = 450;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.toMenu();
    }

    /** A new match with only the given object balls on the table, each at its x, y in pixels. */
    private static ScoreState table(int... ballXY) {
        // This is a match against opponent 0, built outside the running game.
        ScoreState game = new ScoreState(0);
        game.startMatch();
        Phone.lay(game, ballXY);
        return game;
    }

    private static void launch(ScoreState game, int cueX, int cueY, int angle, int power) {
        game.ballX[0] = cueX * 10000;
        game.ballY[0] = cueY * 10000;
        game.setAim(angle, 28);
        game.power = power;
        game.launchShot();
        while (game.stepBalls(false)) {
        }
    }

    private static void shot(ScoreState game, int cueX, int cueY, int angle, int power) {
        launch(game, cueX, cueY, angle, power);
        // endShot(false) applies the rules: groups, fouls, score and turn. The last test uses
        // endShot(true) instead.
        game.endShot(false);
    }

    @Test
    public void firstPottedBallGivesTheGroupsAndKeepsTheTurn() {
        // Ball 3, a solid, lies straight left of the cue ball at 30,100 and is potted, while
        // stripe 11 stays away at 90,30. On the open table this hands player 0 group 0 and scores
        // 10.
        ScoreState game = table(11, 90, 30, 3, 30, 100);
        shot(game, 60, 100, LEFT, 12);
        assertFalse(game.openTable);
        assertEquals(0, game.players[0].group);
        assertEquals(1, game.players[1].group);
        assertTrue(game.players[1].hasGroup);
        assertEquals(0, game.currentPlayer);
        assertEquals(2, ScoreState.phase);
        assertEquals(10, game.players[0].score);
    }

    @Test
    public void missOrWrongFirstBallPassesTheTurnWithoutBallInHand() {
        ScoreState game = Phone.grouped(table(3, 30, 40));
        // Shooting right from 58,160 hits nothing, because the only ball is at 30,40.
        shot(game, 58, 160, RIGHT, 5);
        assertEquals(1, game.foulCount);
        assertEquals(1, game.currentPlayer);
        assertEquals(2, ScoreState.phase);

        // Stripe 11 sits straight above the cue ball, so the rival's ball is struck first.
        game = Phone.grouped(table(3, 30, 40, 11, 58, 80));
        shot(game, 58, 110, UP, 8);
        assertEquals(1, game.foulCount);
        assertEquals(1, game.currentPlayer);
    }

    @Test
    public void legalShotThatPotsNothingPassesTheTurnWithoutFoul() {
        // Solid 3 sits straight above the cue ball and is hit gently, so the shot is legal but
        // nothing drops.
        ScoreState game = Phone.grouped(table(3, 58, 80, 11, 20, 40));
        shot(game, 58, 110, UP, 4);
        assertEquals(0, game.foulCount);
        assertEquals(1, game.currentPlayer);
    }

    @Test
    public void pottingARivalBallIsAFoul() {
        // The cue ball strikes solid 3 first, which drives stripe 11 into the pocket while ball 3
        // stays on the table.
        ScoreState game = Phone.grouped(table(3, 40, 100, 11, 22, 100));
        shot(game, 60, 100, LEFT, 14);
        assertEquals(2, game.ballStatus[11]);
        assertEquals(0, game.ballStatus[3]);
        assertEquals(1, game.foulCount);
        assertEquals(1, game.currentPlayer);
    }

    @Test
    public void blackPottedEarlyLosesTheRackAndTheTableIsRackedAgain() {
        // Solid 3 is still on the table when the black at 30,100 is potted.
        ScoreState game = Phone.grouped(table(3, 90, 30, 8, 30, 100));
        shot(game, 60, 100, LEFT, 12);
        assertEquals(1, game.players[1].matchesWon);
        assertEquals(0, game.players[0].matchesWon);
        assertTrue(game.openTable);
        for (int b = 0; b < 16; b++) {
            assertEquals(0, game.ballStatus[b]);
        }
        assertEquals(1, ScoreState.phase);
    }

    @Test
    public void blackAfterClearingTheGroupWinsTheRack() {
        // Ball 3 is player 0's only solid, so potting it sets ready. The black is then moved onto
        // the same line for the second shot.
        ScoreState game = Phone.grouped(table(3, 30, 100, 8, 90, 40, 11, 90, 160));
        shot(game, 60, 100, LEFT, 12);
        assertTrue(game.players[0].ready);
        assertEquals(0, game.currentPlayer);
        game.ballX[8] = 300000;
        game.ballY[8] = 1000000;
        shot(game, 60, 100, LEFT, 12);
        assertEquals(1, game.players[0].matchesWon);
        // 60 is 10 for ball 3 plus 50 for the black.
        assertEquals(60, game.players[0].score);
        // The loser of the rack breaks the next one, with the cue ball in hand.
        assertEquals(1, game.currentPlayer);
        assertEquals(1, ScoreState.phase);
    }

    @Test
    public void simulatedShotIsValuedWithoutScoringOrPassingTheTurn() {
        ScoreState game = Phone.grouped(table(3, 30, 100));
        // launch skips endShot(false), so endShot(true) only values the shot: 10 for ball 3, with
        // no score and no change of turn.
        launch(game, 60, 100, LEFT, 12);
        game.endShot(true);
        assertEquals(10, game.shotValue);
        assertEquals(0, game.foulCount);
        assertEquals(0, game.players[0].score);
        assertEquals(0, game.currentPlayer);
        assertEquals(1, game.ballStatus[3]);
    }
}
