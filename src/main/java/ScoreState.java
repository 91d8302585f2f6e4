/*
 * Plays one match of 8-ball, from a fresh rack or a saved record, until it ends or the player
 * leaves. runLevel sets up the match through startMatch or load. play then runs 40 ms frames.
 * While phase is 0, each frame moves the balls four steps through stepBalls. Otherwise it hands
 * one action from the player's Actor or the AimBot to act, which moves phase from 1 (placing the
 * cue ball) to 2 (aiming) to 3 (power), and the shot sets it back to 0. When no ball moves,
 * endShot scores the shot, passes the turn or racks again, and sets the next phase; the
 * constructor stores the instance in current, which runLevel and finish need.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * One 8-ball match against an opponent: the table and its balls, the rules, the turns of the
 * player and the AimBot, and the match's save. Positions and speeds are fixed point, 10000 to a
 * pixel; aim angles are 1800ths of a turn, 0 pointing up the table.
 */
public final class ScoreState {
    /**
     * Fixed-point scale, so a coordinate of 560000 is pixel 56.
     */
    private static final int ONE = 10000;
    /** The cloth between the cushions, in pixels, and the line above which no cue ball is placed. */
    private static final int LEFT = 10;
    private static final int RIGHT = 106;
    private static final int TOP = 12;
    private static final int BOTTOM = 188;
    private static final int LINE = 144;
    /**
     * Four pixels in fixed point; a ball is 8 pixels across, as draw shows.
     */
    private static final int RADIUS = 4 * ONE;
    /** Where a ball's centre meets the cushions. */
    private static final int MIN_X = LEFT * ONE + RADIUS;
    private static final int MAX_X = RIGHT * ONE - RADIUS;
    private static final int MIN_Y = TOP * ONE + RADIUS;
    private static final int MAX_Y = BOTTOM * ONE - RADIUS;
    /**
     * The square of one diameter, 80000 squared, which needs a long; two balls overlap while their
     * centres are nearer than this.
     */
    private static final long DIAMETER_SQ = 4L * RADIUS * RADIUS;
    private static final int[] POCKET_X = {LEFT, RIGHT, LEFT, RIGHT, LEFT, RIGHT};
    /**
     * The four corners, and both long cushions at half height, pixel y 100.
     */
    private static final int[] POCKET_Y = {TOP, TOP, (TOP + BOTTOM) / 2, (TOP + BOTTOM) / 2, BOTTOM, BOTTOM};
    /** A ball whose centre comes this near a pocket's centre drops. */
    private static final long POCKET_SQ = 49L * ONE * ONE;
    /** Speed of the cue ball per unit of power, and the speed below which a ball stops. */
    private static final int SPEED = 1250;
    /**
     * Compared with a squared speed, so a ball stops below 300 units, 0.03 pixel, a step; at full
     * power 28 the cue ball starts at 28 * 1250 = 35000 units, 3.5 pixels, a step.
     */
    private static final long STOP_SQ = 300L * 300;
    /** The rack from the apex up: the black in the middle of the third row. */
    private static final int[] RACK = {1, 9, 2, 10, 8, 3, 11, 4, 12, 5, 13, 6, 14, 15, 7};
    /**
     * Record name for the match; save and load fix the layout of its bytes.
     */
    private static final String SAVE = "MPOOL.Game";

    /** The match being played. */
    static ScoreState current;
    /** 0 balls rolling, 1 cue ball in hand, 2 aiming, 3 power meter. */
    public static int phase;
    /** The player's points at the end of the last match, for the high-score table. */
    public static int score;

    public FontUtil canvas;
    public int opponentIndex;
    /**
     * Index 0 is the player's Actor and index 1 is the same AimBot held in bot, so currentPlayer
     * indexes both players and turns.
     */
    public Actor[] players;
    private AimBot bot;
    public int currentPlayer;
    /**
     * Stays true until an object ball other than the black drops, when endShot gives out the
     * groups.
     */
    public boolean openTable;
    /** 1 when the shot was played on an open table, else 0. */
    public int gameRule;

    /** 0 on the table, 1 dropped during this shot, 2 off the table. */
    public int[] ballStatus = new int[16];
    /** Rolling frame: the sheet's column times four in bits 0-4, its row times four in bits 5-9. */
    public int[] ballRoll = new int[16];
    /**
     * Centres are in fixed point, and speeds are in units per physics step, with four steps to a
     * frame.
     */
    public int[] ballX = new int[16];
    public int[] ballY = new int[16];
    public int[] ballSpeedX = new int[16];
    public int[] ballSpeedY = new int[16];

    /**
     * Set by stepBalls on the cue ball's first touch in a shot, with the ball touched in
     * firstBall; firstPocketed keeps the first object ball to drop, -1 if none, and launchShot
     * resets all three.
     */
    public boolean firstContact;
    private int firstBall;
    private int firstPocketed;
    /**
     * Ball touches and cushion bounces in the current shot; foulCount and shotValue are what
     * endShot judged last.
     */
    public int contactCount;
    public int cushionCount;
    public int foulCount;
    public int shotValue;

    /**
     * Placing bounds for the cue ball: the cloth's width, and from the line down to the bottom
     * cushion; the step is two pixels.
     */
    public int placeMinX = MIN_X;
    public int placeMaxX = MAX_X;
    public int placeMinY = LINE * ONE;
    public int placeMaxY = MAX_Y;
    public int cursorStep = 2 * ONE;
    /**
     * The diameter squared in whole pixels, 8 * 8, not in fixed point like DIAMETER_SQ.
     */
    public int ballDiameterSq = 64;

    public int aimAngle;
    /**
     * Advanced by each drawn frame while aiThinking is set, to animate the dots under the
     * portrait.
     */
    public int aimMarker = -1;
    public boolean aiThinking;
    public int power;
    public int powerStep = 1;
    /**
     * The length draw uses: in phase 3 it follows power, in phase 2 it is the guide scale, 1 or
     * 28, set by setAim.
     */
    public int powerShown;
    public ShotTimer shotTimer = new ShotTimer();
    /**
     * Set each frame by play; while true, that frame neither draws nor sleeps.
     */
    public boolean skipRendering;

    public int bubbleWidth = 92;
    private String[] speech;
    private boolean speechHighlighted;
    /**
     * Both counters tick down once a frame in play; the bubble and the banner show while theirs is
     * above zero.
     */
    private int speechFrames;
    /**
     * Picks the portrait frame colour in draw: 2 green, 3 red, anything else grey.
     */
    private int mood;
    private String message;
    private int messageFrames;
    /**
     * Set once a player has won two games; play keeps looping only until the last banner has
     * counted down.
     */
    private boolean over;

    /**
     * Loaded by runLevel and dropped by finish; names holds the two wrapped names, the player's
     * first.
     */
    private Image portrait;
    private Image[] ballImages;
    private String[][] names;

    /** Runs the power meter between 0 and 28 while the shot is being taken. */
    public static final class ShotTimer {
        /**
         * running says whether act moves power this frame; rising says in which direction.
         */
        boolean running;
        boolean rising;

        public void stop() {
            running = false;
        }

        public void reset() {
            running = true;
            rising = true;
        }
    }

    public ScoreState(int level) {
        current = this;
        opponentIndex = level;
        canvas = MP.main;
    }

    /** True while a left match is saved; false removes it. */
    public static boolean hasSavedGame(boolean keep) {
        if (!keep) {
            Storage.save(SAVE, new ByteArrayOutputStream());
        }
        return Storage.exists(SAVE);
    }

    /** Plays a new match (choice 1) or the saved one (choice 0) until it ends or is left. */
    public static void runLevel(int choice) {
        ScoreState game = current;
        if (choice == 0) {
            // Loading replaces the whole state, opponentIndex included.
            game.load();
        } else {
            // A new match first wipes any saved record.
            hasSavedGame(false);
            game.startMatch();
        }
        // endMatch sets this again only when it saves the next opponent's match.
        FontUtil.savedGame = -1;
        game.portrait = GameScreen.loadImage("/ch" + game.opponentIndex + ".png");
        game.ballImages = new Image[16];
        for (int b = 0; b < 16; b++) {
            game.ballImages[b] = GameScreen.loadImage("/b" + b + ".png");
        }
        // Names wrap at 56 pixels, the width of the side panel where draw puts them.
        game.names = new String[][] {game.canvas.wrapText(FontUtil.playerName, 56), game.canvas.wrapText(Texts.charNames[game.opponentIndex], 56)};
        if (choice != 0) {
            game.bot.sayRemark(0);
        }
        // False means the player left and play has already saved, so endMatch is skipped.
        if (game.play()) {
            game.endMatch();
        }
    }

    public static void finish() {
        ScoreState game = current;
        game.bot.release();
        game.portrait = null;
        game.ballImages = null;
        current = null;
        // Clearing current and the images lets the match be collected.
        System.gc();
    }

    void startMatch() {
        // The bot becomes players[1]; rack(0) gives the first break to the player.
        bot = new AimBot(this, 1);
        players = new Actor[] {new Actor(this, 0), bot};
        rack(0);
    }

    /**
     * Racks the balls for a new game of the match, the breaker to place the cue ball: the apex on
     * the spot a quarter down the table, the rows a little over a ball apart.
     */
    private void rack(int breaker) {
        for (int i = 0; i < 15; i++) {
            int row = 0;
            // Finds the row of rack place i: row r holds places r(r+1)/2 to (r+1)(r+2)/2 - 1, so
            // place 4 is row 2, position 1, its middle, where RACK has the black.
            while ((row + 1) * (row + 2) / 2 <= i) {
                row++;
            }
            int b = RACK[i];
            // Position p of row r sits (2p - r) * 4.1 pixels from the centre line, so row 2 is at
            // -8.2, 0 and 8.2; neighbours in a row are 8.2 pixels apart and do not touch.
            ballX[b] = (LEFT + RIGHT) * ONE / 2 + (2 * (i - row * (row + 1) / 2) - row) * (RADIUS + 1000);
            // The apex is at y 56 (12 + 176 / 4) and each row is 7.3 pixels further up; with the
            // 4.1 sideways offset, balls in adjacent rows are about 8.4 pixels apart.
            ballY[b] = (TOP + (BOTTOM - TOP) / 4) * ONE - row * 73000;
        }
        // Every ball, the cue ball included, goes back on the table at rest.
        for (int b = 0; b < 16; b++) {
            ballStatus[b] = 0;
            ballSpeedX[b] = 0;
            ballSpeedY[b] = 0;
        }
        for (int p = 0; p < 2; p++) {
            players[p].reset();
            // Groups are cleared, so each new game starts open and countBalls leaves ready false.
            players[p].hasGroup = false;
        }
        openTable = true;
        countBalls();
        aimAngle = 0;
        currentPlayer = breaker;
        ballInHand();
    }

    private void ballInHand() {
        ballStatus[0] = 0;
        // The cue ball returns to the middle of the area below the line, pixel (58, 166).
        ballX[0] = (LEFT + RIGHT) * ONE / 2;
        ballY[0] = (LINE + BOTTOM) * ONE / 2;
        phase = 1;
        if (currentPlayer == 1) {
            bot.prepareTurn();
        }
    }

    /** Runs the frames until the match ends (true) or the player leaves it (false). */
    private boolean play() {
        // 25 frames a second; a frame that starts a full period late runs its update but is not
        // drawn.
        FrameTimer timer = new FrameTimer(40);
        int lastKeys = 0;
        int frame = 0;
        timer.reset();
        while (!over || messageFrames > 0) {
            timer.beginFrame();
            skipRendering = false;
            int keys = canvas.getKeyStates();
            if (over) {
                // the result stays on screen until the message is gone
            } else if ((keys & 16384) != 0 && phase != 0) {
                // Key state bit 16384 asks to leave, which is refused while balls roll; confirming
                // saves the match and returns false.
                if (FontUtil.confirm("ВЫЙТИ В МЕНЮ? ИГРА БУДЕТ СОХРАНЕНА.", GameScreen.loadImage("/menubg.png"))) {
                    save();
                    return false;
                }
                // The dialog held the thread, so the timer restarts and the next frame is not
                // counted as late.
                timer.reset();
            } else if (phase == 0) {
                // On the bot's shot, holding the left soft key skips drawing and sleeping, so the
                // balls run at full speed.
                skipRendering = currentPlayer == 1 && canvas.leftSoftHeld;
                // Up to four physics steps a frame; the loop stops as soon as endShot sets a new
                // phase or ends the match.
                for (int step = 0; step < 4 && phase == 0 && !over; step++) {
                    if (!stepBalls(false)) {
                        endShot(false);
                    }
                }
            } else {
                // The player's fire acts once a press; the opponent's once each time it sends it.
                int action = currentPlayer == 0 ? players[0].keyToAction(keys) : bot.nextAction(frame);
                // Fire from the player counts only if it was not held in the previous frame, so
                // holding it cannot place, arm and shoot on successive frames.
                act(action, action == 5 && (currentPlayer == 1 || (lastKeys & GameCanvas.FIRE_PRESSED) == 0));
            }
            lastKeys = keys;
            if (speechFrames > 0) {
                speechFrames--;
            }
            if (messageFrames > 0) {
                messageFrames--;
            }
            if (!skipRendering) {
                if (timer.shouldDraw()) {
                    draw();
                }
                timer.endFrame();
            }
            // The frame count is what the bot's nextAction receives.
            frame++;
        }
        return true;
    }

    /** One action of the one whose turn it is: 1-4 move or turn, fire places, arms or shoots. */
    private void act(int action, boolean fire) {
        if (phase == 1) {
            // Actions 1 to 4 move the cue ball one cursorStep inside the placing bounds; fire does
            // nothing while the cue ball overlaps another ball.
            if (action == 1) {
                ballX[0] = Math.max(placeMinX, ballX[0] - cursorStep);
            } else if (action == 2) {
                ballX[0] = Math.min(placeMaxX, ballX[0] + cursorStep);
            } else if (action == 3) {
                ballY[0] = Math.max(placeMinY, ballY[0] - cursorStep);
            } else if (action == 4) {
                ballY[0] = Math.min(placeMaxY, ballY[0] + cursorStep);
            }
            if (fire && !cueBlocked()) {
                phase = 2;
                beginAiming();
            }
        } else if (phase == 2) {
            // Left and right turn the aim 5 units, one degree, since a turn is 1800 units; up and
            // down turn it 1 unit for fine aim.
            int turn = action == 1 ? -5 : action == 2 ? 5 : action == 3 ? -1 : action == 4 ? 1 : 0;
            if (turn != 0) {
                // aimtype 0 gives a short guide (scale 1), any other value a long one (scale 28).
                setAim(aimAngle + turn, MP.aimtype == 0 ? 1 : 28);
            }
            if (fire) {
                phase = 3;
                power = 0;
                shotTimer.reset();
            }
        } else {
            if (shotTimer.running) {
                // The meter bounces between 0 and 28: at powerStep 1, rising from 27 reaches 28,
                // which is clamped and sets rising false; falling to 0 sets it rising again.
                power += shotTimer.rising ? powerStep : -powerStep;
                if (power >= 28 || power <= 0) {
                    power = power >= 28 ? 28 : 0;
                    shotTimer.rising = power == 0;
                }
                powerShown = power;
            }
            // Fire shoots with the power left after this frame's step.
            if (fire) {
                launchShot();
            }
        }
    }

    private boolean cueBlocked() {
        for (int b = 1; b < 16; b++) {
            long dx = ballX[b] - ballX[0];
            long dy = ballY[b] - ballY[0];
            // Only balls on the table count, compared by squared distance against DIAMETER_SQ.
            if (ballStatus[b] == 0 && dx * dx + dy * dy < DIAMETER_SQ) {
                return true;
            }
        }
        return false;
    }

    public void setAim(int angle, int shown) {
        // Brings any angle into 0 to 1799, so -5 becomes 1795.
        aimAngle = (angle % 1800 + 1800) % 1800;
        powerShown = shown;
    }

    /** The size of a turn, taken the short way round. */
    public int absAngle(int angle) {
        // Maps the angle into -900 to 899 first: 1795 gives (1795 + 2700) % 1800 - 900 = -5, size
        // 5.
        angle = (angle % 1800 + 2700) % 1800 - 900;
        return angle < 0 ? -angle : angle;
    }

    /** The turn of at most 12 units that brings the aim from one angle toward another. */
    public int turnToward(int from, int to) {
        // The same mapping makes the aim take the short way: from 10 to 1790 the difference 1780
        // maps to -20 and is clamped to -12.
        int turn = ((to - from) % 1800 + 2700) % 1800 - 900;
        return Math.max(-12, Math.min(12, turn));
    }

    public void beginAiming() {
        // The phase is left as the caller set it.
        shotTimer.stop();
        power = 0;
        setAim(aimAngle, MP.aimtype == 0 ? 1 : 28);
    }

    public void launchShot() {
        // 1800 units make 2π; sin gives x and -cos gives y, so angle 0 heads toward smaller y, up
        // the table; aim 450 at power 28 gives speed (35000, 0).
        double angle = aimAngle * Math.PI / 900;
        ballSpeedX[0] = (int) (Math.sin(angle) * power * SPEED);
        ballSpeedY[0] = (int) (-Math.cos(angle) * power * SPEED);
        shotTimer.stop();
        // The table's state at the moment of the shot is kept, because endShot may close the table
        // before it judges.
        gameRule = openTable ? 1 : 0;
        firstContact = false;
        firstPocketed = -1;
        contactCount = 0;
        cushionCount = 0;
        phase = 0;
    }

    /** Moves every rolling ball one step; false once none moves. */
    public boolean stepBalls(boolean simulate) {
        boolean moving = false;
        for (int b = 0; b < 16; b++) {
            if (ballStatus[b] != 0 || ballSpeedX[b] == 0 && ballSpeedY[b] == 0) {
                continue;
            }
            moving = true;
            ballX[b] += ballSpeedX[b];
            ballY[b] += ballSpeedY[b];
            if (!simulate) {
                // The sum is masked, negative sums included, so column and row each cycle through
                // 0 to 31: eight sheet frames of four steps, advancing one step per 4000 units of
                // speed; a simulated step leaves the frame alone.
                int rollX = ballRoll[b] + ballSpeedX[b] / 4000 & 31;
                int rollY = (ballRoll[b] >> 5) + ballSpeedY[b] / 4000 & 31;
                ballRoll[b] = rollX | rollY << 5;
            }
            for (int p = 0; p < 6; p++) {
                long dx = ballX[b] - POCKET_X[p] * ONE;
                long dy = ballY[b] - POCKET_Y[p] * ONE;
                // A centre within 7 pixels of any pocket drops: status 1 and the ball stops; only
                // object balls fill firstPocketed.
                if (dx * dx + dy * dy < POCKET_SQ) {
                    ballStatus[b] = 1;
                    if (b > 0 && firstPocketed < 0) {
                        firstPocketed = b;
                    }
                }
            }
            if (ballStatus[b] != 0) {
                ballSpeedX[b] = 0;
                ballSpeedY[b] = 0;
                continue;
            }
            if (ballX[b] < MIN_X || ballX[b] > MAX_X) {
                // The position is mirrored about the cushion limit and the speed reversed at four
                // fifths: x 130000 against MIN_X 140000 becomes 150000.
                ballX[b] = 2 * (ballX[b] < MIN_X ? MIN_X : MAX_X) - ballX[b];
                ballSpeedX[b] = -ballSpeedX[b] * 4 / 5;
                cushionCount++;
            }
            if (ballY[b] < MIN_Y || ballY[b] > MAX_Y) {
                ballY[b] = 2 * (ballY[b] < MIN_Y ? MIN_Y : MAX_Y) - ballY[b];
                ballSpeedY[b] = -ballSpeedY[b] * 4 / 5;
                cushionCount++;
            }
            // Friction takes a 64th each step; integer division stops taking anything below 64, so
            // the stop test below ends the roll.
            ballSpeedX[b] -= ballSpeedX[b] / 64;
            ballSpeedY[b] -= ballSpeedY[b] / 64;
            if ((long) ballSpeedX[b] * ballSpeedX[b] + (long) ballSpeedY[b] * ballSpeedY[b] < STOP_SQ) {
                ballSpeedX[b] = 0;
                ballSpeedY[b] = 0;
            }
        }
        for (int i = 0; i < 16; i++) {
            // Each pair is checked once, with i below j; a ball off the table is skipped in either
            // role.
            for (int j = i + 1; j < 16 && ballStatus[i] == 0; j++) {
                long dx = ballX[j] - ballX[i];
                long dy = ballY[j] - ballY[i];
                long distanceSq = dx * dx + dy * dy;
                // Coincident centres are skipped, because the unit normal would divide by zero.
                if (ballStatus[j] != 0 || distanceSq >= DIAMETER_SQ || distanceSq == 0) {
                    continue;
                }
                double distance = Math.sqrt(distanceSq);
                // n is the unit vector from ball i to ball j.
                double nx = dx / distance;
                double ny = dy / distance;
                // The two are pushed apart, then trade the speed along the line between them.
                double overlap = (2 * RADIUS - distance) / 2;
                // Each ball backs off half the overlap: centres 7 pixels apart give (80000 -
                // 70000) / 2 = 5000 units, half a pixel, each.
                ballX[i] -= (int) (overlap * nx);
                ballY[i] -= (int) (overlap * ny);
                ballX[j] += (int) (overlap * nx);
                ballY[j] += (int) (overlap * ny);
                // closing is how fast i approaches j along n; when it is positive the equal balls
                // swap that component, and when it is not they are already parting and keep their
                // speeds.
                double closing = (ballSpeedX[i] - ballSpeedX[j]) * nx + (ballSpeedY[i] - ballSpeedY[j]) * ny;
                if (closing > 0) {
                    ballSpeedX[i] -= (int) (closing * nx);
                    ballSpeedY[i] -= (int) (closing * ny);
                    ballSpeedX[j] += (int) (closing * nx);
                    ballSpeedY[j] += (int) (closing * ny);
                    contactCount++;
                    // The cue ball is index 0 and so always i, which is why only i == 0 is tested.
                    if (i == 0 && !firstContact) {
                        firstContact = true;
                        firstBall = j;
                    }
                }
            }
        }
        return moving;
    }

    private boolean ownBall(Actor actor, int b) {
        // Group 0 owns balls 1 to 7 and group 1 owns 9 to 15; the black belongs to neither.
        return b != 8 && b > 8 == (actor.group == 1);
    }

    /**
     * Judges the shot once the balls have stopped: fouls, the value of the shot and, unless it is
     * simulated, points, the turn, the rack and the opponent's remark.
     */
    public void endShot(boolean simulate) {
        Actor shooter = players[currentPlayer];
        Actor rival = players[1 - currentPlayer];
        // The first object ball to drop on an open table gives the groups.
        if (openTable && firstPocketed > 0 && firstPocketed != 8) {
            // The shooter takes the dropped ball's group and the rival takes the other.
            shooter.group = firstPocketed > 8 ? 1 : 0;
            rival.group = 1 - shooter.group;
            shooter.hasGroup = true;
            rival.hasGroup = true;
            openTable = false;
        }
        // Status 1 marks balls dropped in this shot; balls from earlier shots are at 2.
        boolean cueIn = ballStatus[0] == 1;
        boolean blackIn = ballStatus[8] == 1;
        int own = 0;
        foulCount = 0;
        for (int b = 1; b < 16; b++) {
            if (b != 8 && ballStatus[b] == 1) {
                // On a shot from an open table every dropped object ball counts for the shooter;
                // otherwise each ball of the other group is a foul.
                if (gameRule == 1 || ownBall(shooter, b)) {
                    own++;
                } else {
                    foulCount++;
                }
            }
        }
        // The cue ball must first touch a ball of the shooter's group, or the black once the group is cleared.
        if (!firstContact || (gameRule == 1 ? firstBall == 8 : shooter.ready ? firstBall != 8 : !ownBall(shooter, firstBall))) {
            // Judged by gameRule, so a shot that has just given out groups is still judged as
            // open, where any first touch but the black is good.
            foulCount++;
        }
        if (cueIn) {
            foulCount++;
        }
        // ready still holds the count from before this shot, so dropping the last group ball and
        // the black together is not a win.
        boolean won = blackIn && shooter.ready && foulCount == 0;
        // Two own balls with the cue ball also down give 20 - 10 = 10; the black adds 50 on a win
        // and takes away 50 otherwise.
        shotValue = 10 * own - 10 * foulCount + (blackIn ? won ? 50 : -50 : 0);
        // A simulated shot stops here: dropped balls stay at status 1, and the scores, the turn
        // and the phase are unchanged.
        if (simulate) {
            return;
        }
        for (int b = 0; b < 16; b++) {
            if (ballStatus[b] == 1) {
                ballStatus[b] = 2;
            }
        }
        shooter.score = Math.max(0, shooter.score + shotValue);
        countBalls();
        // 1 black won, 8 black lost, 3 nothing touched, 6 cue ball down, 5 other foul, 0 an own
        // ball dropped, 2 nothing dropped; the bot gets 100 added when the player shot.
        int code = blackIn ? won ? 1 : 8 : !firstContact ? 3 : cueIn ? 6 : foulCount > 0 ? 5 : own > 0 ? 0 : 2;
        bot.onEvent(currentPlayer == 1 ? code : 100 + code);
        if (blackIn) {
            // The player takes the game by winning on their own shot, or when the bot drops the
            // black without winning.
            boolean playerWon = won == (currentPlayer == 0);
            Actor winner = players[playerWon ? 0 : 1];
            winner.matchesWon++;
            // A match is the first to two games; before that the loser of the game breaks the next
            // rack.
            if (winner.matchesWon < 2) {
                showMessage(playerWon ? "ПАРТИЯ ВЫИГРАНА" : "ПАРТИЯ ПРОИГРАНА");
                rack(playerWon ? 1 : 0);
            } else {
                over = true;
                score = players[0].score;
                if (playerWon) {
                    // Beating this opponent sets its entry in FontUtil.slotEnabled and saves the
                    // settings.
                    FontUtil.slotEnabled[opponentIndex] = true;
                    FontUtil.saveSettings();
                }
                bot.sayRemark(1);
                showMessage(playerWon ? "ВЫ ВЫИГРАЛИ МАТЧ!" : "ВЫ ПРОИГРАЛИ МАТЧ");
            }
            return;
        }
        if (foulCount > 0) {
            showMessage("ФОЛ");
        }
        if (foulCount > 0 || own == 0) {
            // The turn passes on a foul, or when none of the shooter's balls dropped.
            currentPlayer = 1 - currentPlayer;
        }
        // A dropped cue ball gives ball in hand to whoever plays next; otherwise that player aims
        // from where the cue ball stopped.
        if (cueIn) {
            ballInHand();
        } else {
            phase = 2;
            beginAiming();
            if (currentPlayer == 1) {
                bot.prepareTurn();
            }
        }
    }

    private void countBalls() {
        for (int p = 0; p < 2; p++) {
            Actor actor = players[p];
            actor.ballsLeft = 0;
            for (int b = 1; b < 16; b++) {
                if (ballStatus[b] == 0 && ownBall(actor, b)) {
                    actor.ballsLeft++;
                }
            }
            // ready is true only for a player who has a group with none of its balls left.
            actor.ready = actor.hasGroup && actor.ballsLeft == 0;
        }
    }

    /** After a match: a win saves the next opponent's match; otherwise the save goes. */
    private void endMatch() {
        boolean won = players[0].matchesWon > 1;
        // Opponents run from 0 to 6; after the last one, as after a loss, the record is wiped.
        if (won && opponentIndex < 6) {
            // The next opponent's match waits, saved, to be played from the high-score screen.
            opponentIndex++;
            startMatch();
            save();
            FontUtil.savedGame = opponentIndex;
        } else {
            hasSavedGame(false);
            FontUtil.musicPending = won;
        }
    }

    public void showSpeech(String[] lines, boolean highlighted, int frames) {
        // While MP.replic is 0, remarks are not shown at all.
        if (MP.replic != 0) {
            speech = lines;
            speechHighlighted = highlighted;
            speechFrames = frames;
        }
    }

    public void setMood(int mood) {
        this.mood = mood;
    }

    private void showMessage(String text) {
        message = text;
        // 60 frames, 2.4 seconds at 25 frames a second.
        messageFrames = 60;
    }

    /**
     * The field order must match load exactly; speeds are not written, since save runs only
     * outside phase 0 or after startMatch has racked, when no ball rolls.
     */
    private void save() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeInt(opponentIndex);
            out.writeInt(currentPlayer);
            out.writeInt(phase);
            out.writeBoolean(openTable);
            out.writeInt(aimAngle);
            out.writeInt(power);
            for (int b = 0; b < 16; b++) {
                out.writeInt(ballStatus[b]);
                out.writeInt(ballRoll[b]);
                out.writeInt(ballX[b]);
                out.writeInt(ballY[b]);
            }
            for (int p = 0; p < 2; p++) {
                out.writeInt(players[p].score);
                out.writeInt(players[p].matchesWon);
                out.writeInt(players[p].group);
                out.writeBoolean(players[p].hasGroup);
                out.writeInt(players[p].ballsLeft);
                out.writeBoolean(players[p].ready);
            }
            // The bot appends its own state after the match's.
            bot.save(out);
            out.flush();
        } catch (IOException e) {
        }
        Storage.save(SAVE, buffer);
    }

    private void load() {
        DataInputStream in = new DataInputStream(Storage.openRead(SAVE));
        // startMatch builds the players and bot that the values are read into; a failed read
        // leaves the remaining fields as a fresh rack.
        startMatch();
        try {
            opponentIndex = in.readInt();
            currentPlayer = in.readInt();
            phase = in.readInt();
            openTable = in.readBoolean();
            aimAngle = in.readInt();
            power = in.readInt();
            for (int b = 0; b < 16; b++) {
                ballStatus[b] = in.readInt();
                ballRoll[b] = in.readInt();
                ballX[b] = in.readInt();
                ballY[b] = in.readInt();
            }
            for (int p = 0; p < 2; p++) {
                players[p].score = in.readInt();
                players[p].matchesWon = in.readInt();
                players[p].group = in.readInt();
                players[p].hasGroup = in.readBoolean();
                players[p].ballsLeft = in.readInt();
                players[p].ready = in.readBoolean();
            }
        } catch (IOException e) {
        }
        // Read last, matching where save wrote it.
        bot.load(in);
        // A match saved in phase 3 resumes with the meter running from the saved power; any other
        // phase resets the aim and power.
        if (phase == 3) {
            powerShown = power;
            shotTimer.reset();
        } else {
            beginAiming();
        }
    }

    private void draw() {
        Graphics g = canvas.graphics;
        // The whole 176 by 208 screen is redrawn in layers: table, balls, aim, side panel, bubble
        // and banner, then flushed.
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0x7A4A22);
        g.fillRect(LEFT - 8, TOP - 8, RIGHT - LEFT + 16, BOTTOM - TOP + 16);
        g.setColor(0x107838);
        g.fillRect(LEFT, TOP, RIGHT - LEFT, BOTTOM - TOP);
        g.setColor(0x40A060);
        g.drawLine(LEFT, LINE, RIGHT, LINE);
        g.setColor(0);
        for (int p = 0; p < 6; p++) {
            g.fillArc(POCKET_X[p] - 6, POCKET_Y[p] - 6, 12, 12, 0, 360);
        }
        for (int b = 0; b < 16; b++) {
            if (ballStatus[b] == 0) {
                int x = ballX[b] / ONE - 4;
                int y = ballY[b] / ONE - 4;
                g.setClip(x, y, 8, 8);
                // Each ball clips an 8-pixel cell and shifts its sheet so that column (roll & 31)
                // / 4 and row (roll >> 5) / 4 show, 8 pixels each.
                g.drawImage(ballImages[b], x - (ballRoll[b] & 31) / 4 * 8, y - (ballRoll[b] >> 5) / 4 * 8, 0);
            }
        }
        if (phase > 1) {
            // The guide runs ahead of the cue ball as far as the power shown, the cue behind it.
            double angle = aimAngle * Math.PI / 900;
            double dx = Math.sin(angle);
            double dy = -Math.cos(angle);
            int x = ballX[0] / ONE;
            int y = ballY[0] / ONE;
            // The guide is powerShown * 6 pixels: 6 at scale 1, 168 at 28; the 40-pixel cue starts
            // 6 + powerShown / 2 behind the ball, pulling back to 20 at full power.
            int back = 6 + powerShown / 2;
            // The guide is clipped to the cloth; the cue is not.
            g.setClip(LEFT, TOP, RIGHT - LEFT, BOTTOM - TOP);
            g.setColor(0xFFFFFF);
            g.drawLine(x, y, x + (int) (dx * powerShown * 6), y + (int) (dy * powerShown * 6));
            g.setClip(0, 0, 176, 208);
            g.setColor(0xE0B870);
            g.drawLine(x - (int) (dx * back), y - (int) (dy * back), x - (int) (dx * (back + 40)), y - (int) (dy * (back + 40)));
        }
        // The opponent's portrait, framed in the colour of its mood, and the two players.
        g.setColor(mood == 2 ? 0x00C000 : mood == 3 ? 0xE00000 : 0x808080);
        g.fillRect(118, 0, 58, 60);
        g.setClip(119, 1, 56, 58);
        g.drawImage(portrait, 119 + (56 - portrait.getWidth()) / 2, 1 + (58 - portrait.getHeight()) / 2, 0);
        g.setClip(0, 0, 176, 208);
        if (aiThinking) {
            g.setColor(0xFFFFFF);
            // (aimMarker / 4) % 4 dots: from none to three, changing every four drawn frames.
            for (int i = ++aimMarker / 4 % 4; i > 0; i--) {
                g.fillRect(120 + i * 4, 54, 2, 2);
            }
        }
        for (int p = 0; p < 2; p++) {
            // The opponent's block sits at y 62 under the portrait and the player's at 120; the
            // name of whoever is to play is highlighted.
            int y = p == 1 ? 62 : 120;
            for (int i = 0; i < names[p].length; i++, y += FontUtil.lineHeight) {
                canvas.drawText(names[p][i], 147, y, 0, g, p == currentPlayer, true);
            }
            canvas.drawText(Integer.toString(players[p].score), 147, y, 0, g, false, true);
            y += FontUtil.lineHeight + 2;
            g.setClip(0, 0, 176, 208);
            g.setColor(0xFFD000);
            // One gold dot per game won, then the group shown as the top-left frame of ball 1's or
            // ball 9's sheet.
            for (int i = 0; i < players[p].matchesWon; i++) {
                g.fillArc(122 + i * 8, y, 6, 6, 0, 360);
            }
            if (players[p].hasGroup) {
                g.setClip(164, y - 1, 8, 8);
                g.drawImage(ballImages[players[p].group == 0 ? 1 : 9], 164, y - 1, 0);
            }
        }
        g.setClip(0, 0, 176, 208);
        g.setColor(0xFFFFFF);
        g.drawRect(118, 182, 57, 7);
        if (phase == 3) {
            g.setColor(0xE03000);
            // Two pixels per unit of power, 56 at 28, inside the 57-pixel outline.
            g.fillRect(120, 184, powerShown * 2, 4);
        }
        if (speechFrames > 0) {
            g.setColor(0x202050);
            // The bubble is sized to its lines and drawn over the top of the cloth.
            g.fillRect(LEFT + 2, TOP + 2, bubbleWidth, speech.length * FontUtil.lineHeight + 4);
            g.setColor(0xFFFFFF);
            g.drawRect(LEFT + 2, TOP + 2, bubbleWidth, speech.length * FontUtil.lineHeight + 4);
            for (int i = 0; i < speech.length; i++) {
                canvas.drawText(speech[i], LEFT + 2 + bubbleWidth / 2, TOP + 4 + i * FontUtil.lineHeight, 0, g, speechHighlighted, true);
            }
        }
        if (messageFrames > 0) {
            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            // The banner spans the cloth at mid height, over the balls.
            g.fillRect(LEFT, 94, RIGHT - LEFT, FontUtil.lineHeight + 4);
            canvas.drawText(message, (LEFT + RIGHT) / 2, 96, 0, g, true, true);
        }
        canvas.drawSoftKey(g, "МЕНЮ", false, 208);
        canvas.flushGraphics();
    }
}
