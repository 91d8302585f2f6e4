/*
 * Plays the computer side of a turn by returning one simulated key action per call to nextAction,
 * chosen by game.phase. Phase 1 picks a random cue-ball spot clear of other balls and walks the
 * cue ball there. Phase 2 searches shot angles by simulating them on a snapshot of the table, and
 * phase 3 releases the power meter at full power. prepareTurn must run before each turn because it
 * resets the target, the search state and the sweep direction. onEvent counts the bot's own
 * successes and failures, which prepareTurn turns into the choice to add aim error.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

/** Computer-controlled opponent: places the cue ball, searches for a shot angle and comments on events. */
public final class AimBot extends Actor {
    public int targetX;
    public int targetY;
    /**
     * 0 until the table is snapshotted at the start of aiming, then 1 for the rest of the search
     * and for the turn toward the chosen angle.
     */
    public int aimStage;
    /**
     * Angle of the last simulated shot; each simulation moves it by angleStep, starting from the
     * aim angle taken at the snapshot.
     */
    public int searchAngle;
    public int lastFouls;
    /**
     * Sum of the absolute steps simulated so far; the search ends once it reaches 1800.
     */
    public int sweptAngle;
    public int angleStep;
    /**
     * Highest positive shot value seen this turn, Integer.MIN_VALUE until one is found; bestAngle
     * holds the angle that produced it, or the starting aim angle if none did.
     */
    public int bestValue;
    public int bestAngle;
    /**
     * Angle of the latest foul-free shot with a non-negative value; Integer.MAX_VALUE means no
     * such shot was found.
     */
    public int cleanAngle;
    /**
     * Starts random and is replaced by any simulated angle that set game.firstContact; used only
     * when no clean angle exists after a full sweep.
     */
    public int fallbackAngle;
    /**
     * Snapshot of game-wide state that saveTableState copies and restoreTableState writes back
     * around each simulated shot.
     */
    public boolean savedOpenTable;
    public boolean savedHasGroup0;
    public boolean savedHasGroup1;
    public int savedPhase;
    public int savedGroup0;
    public int savedGroup1;
    public int savedBallsLeft0;
    public int savedBallsLeft1;
    public int savedCurrentPlayer;
    public int savedContactCount;
    /**
     * Own successes and failures counted by onEvent; prepareTurn compares their ratio with the
     * opponent's hit rate.
     */
    public int successCount;
    public int failureCount;
    public boolean addAimError;
    /**
     * Per-ball snapshot arrays indexed 0 to 15; index 0 is the cue ball that placement moves.
     */
    public int[] savedStatus = new int[16];
    public int[] savedRoll = new int[16];
    public int[] savedX = new int[16];
    public int[] savedY = new int[16];
    public int[] savedSpeedX = new int[16];
    public int[] savedSpeedY = new int[16];

    public AimBot(ScoreState game, int index) {
        super(game, index);
    }

    /**
     * Drops the snapshot arrays; saveTableState, restoreTableState, load and save all index them,
     * so none of these may run afterwards.
     */
    public final void release() {
        savedStatus = null;
        savedRoll = null;
        savedX = null;
        savedY = null;
        savedSpeedX = null;
        savedSpeedY = null;
    }

    /**
     * Reads fields in exactly the order save writes them. Any exception is swallowed, so a short
     * or broken stream leaves the fields read before the failure updated and the rest unchanged.
     */
    public final void load(DataInputStream stream) {
        try {
            targetX = stream.readInt();
            targetY = stream.readInt();
            aimStage = stream.readInt();
            searchAngle = stream.readInt();
            lastFouls = stream.readInt();
            sweptAngle = stream.readInt();
            angleStep = stream.readInt();
            bestValue = stream.readInt();
            bestAngle = stream.readInt();
            cleanAngle = stream.readInt();
            fallbackAngle = stream.readInt();
            score = stream.readInt();
            matchesWon = stream.readInt();
            ready = stream.readBoolean();
            savedOpenTable = stream.readBoolean();
            savedHasGroup0 = stream.readBoolean();
            savedHasGroup1 = stream.readBoolean();
            savedPhase = stream.readInt();
            savedGroup0 = stream.readInt();
            savedGroup1 = stream.readInt();
            savedBallsLeft0 = stream.readInt();
            savedBallsLeft1 = stream.readInt();
            savedCurrentPlayer = stream.readInt();
            savedContactCount = stream.readInt();
            successCount = stream.readInt();
            failureCount = stream.readInt();
            for (int ball = 0; ball < 16; ball++) {
                savedStatus[ball] = stream.readInt();
                savedRoll[ball] = stream.readInt();
                savedX[ball] = stream.readInt();
                savedY[ball] = stream.readInt();
                savedSpeedX[ball] = stream.readInt();
                savedSpeedY[ball] = stream.readInt();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes the record load expects; changing the order or set of fields here needs the same
     * change in load. Write errors are swallowed, so the output may end part way.
     */
    public final void save(DataOutputStream stream) {
        try {
            stream.writeInt(targetX);
            stream.writeInt(targetY);
            stream.writeInt(aimStage);
            stream.writeInt(searchAngle);
            stream.writeInt(lastFouls);
            stream.writeInt(sweptAngle);
            stream.writeInt(angleStep);
            stream.writeInt(bestValue);
            stream.writeInt(bestAngle);
            stream.writeInt(cleanAngle);
            stream.writeInt(fallbackAngle);
            stream.writeInt(score);
            stream.writeInt(matchesWon);
            stream.writeBoolean(ready);
            stream.writeBoolean(savedOpenTable);
            stream.writeBoolean(savedHasGroup0);
            stream.writeBoolean(savedHasGroup1);
            stream.writeInt(savedPhase);
            stream.writeInt(savedGroup0);
            stream.writeInt(savedGroup1);
            stream.writeInt(savedBallsLeft0);
            stream.writeInt(savedBallsLeft1);
            stream.writeInt(savedCurrentPlayer);
            stream.writeInt(savedContactCount);
            stream.writeInt(successCount);
            stream.writeInt(failureCount);
            for (int ball = 0; ball < 16; ball++) {
                stream.writeInt(savedStatus[ball]);
                stream.writeInt(savedRoll[ball]);
                stream.writeInt(savedX[ball]);
                stream.writeInt(savedY[ball]);
                stream.writeInt(savedSpeedX[ball]);
                stream.writeInt(savedSpeedY[ball]);
            }
        } catch (Exception e) {
        }
    }

    /** Picks one of the given lines at random and wraps it for the speech bubble. */
    public final String[] pickLine(String[] lines) {
        // A single line skips the random draw; otherwise nextRandom picks an index below
        // lines.length.
        String line = lines.length > 1 ? lines[game.canvas.nextRandom(lines.length)] : lines[0];
        return game.canvas.wrapText(line, game.bubbleWidth);
    }

    /**
     * With both counters at zero, the next prepareTurn decides aim error by a coin flip.
     */
    public final void reset() {
        super.reset();
        successCount = 0;
        failureCount = 0;
    }

    /**
     * Resets per-turn search state and decides whether to add aim error. Example: after 7
     * successes and 3 failures the rate is 7 * 100 / 10 = 70, so aim error is added when the
     * opponent's hitRates entry is below 70; integer division makes 2 of 3 count as 66.
     */
    public final void prepareTurn() {
        targetX = -1;
        targetY = -1;
        aimStage = 0;
        // The sweep step is the opponent's base step times 5, with a random sign so the search
        // runs either way round.
        angleStep = AnimTables.stepBase[game.opponentIndex] * 5;
        if (game.canvas.nextRandom(2) == 0) {
            angleStep = -angleStep;
        }
        sweptAngle = 0;
        bestValue = Integer.MIN_VALUE;
        bestAngle = game.aimAngle;
        cleanAngle = Integer.MAX_VALUE;
        // Random angle below 1799, kept as the last resort unless a simulated shot sets
        // firstContact.
        fallbackAngle = game.canvas.nextRandom(1799);
        lastFouls = 0;
        if (failureCount + successCount == 0) {
            addAimError = game.canvas.nextRandom(2) == 0;
            return;
        }
        // a bot that has been doing well starts missing on purpose
        addAimError = successCount * 100 / (failureCount + successCount) > AnimTables.hitRates[game.opponentIndex];
    }

    /**
     * Copies the ball arrays and the shared game fields mirrored by the saved fields, so
     * restoreTableState can put the table back after a simulated shot.
     */
    private void saveTableState() {
        savedOpenTable = game.openTable;
        for (int ball = 0; ball < 16; ball++) {
            savedStatus[ball] = game.ballStatus[ball];
            savedRoll[ball] = game.ballRoll[ball];
            savedX[ball] = game.ballX[ball];
            savedY[ball] = game.ballY[ball];
            savedSpeedX[ball] = game.ballSpeedX[ball];
            savedSpeedY[ball] = game.ballSpeedY[ball];
        }
        savedHasGroup0 = game.players[0].hasGroup;
        savedHasGroup1 = game.players[1].hasGroup;
        savedContactCount = game.contactCount;
        savedPhase = game.phase;
        savedGroup0 = game.players[0].group;
        savedGroup1 = game.players[1].group;
        savedBallsLeft0 = game.players[0].ballsLeft;
        savedBallsLeft1 = game.players[1].ballsLeft;
        savedCurrentPlayer = game.currentPlayer;
    }

    /**
     * Called before and after each simulated shot, so between calls to nextAction the live table
     * matches the snapshot.
     */
    private void restoreTableState() {
        game.openTable = savedOpenTable;
        for (int ball = 0; ball < 16; ball++) {
            game.ballStatus[ball] = savedStatus[ball];
            game.ballRoll[ball] = savedRoll[ball];
            game.ballX[ball] = savedX[ball];
            game.ballY[ball] = savedY[ball];
            game.ballSpeedX[ball] = savedSpeedX[ball];
            game.ballSpeedY[ball] = savedSpeedY[ball];
        }
        game.players[0].hasGroup = savedHasGroup0;
        game.players[1].hasGroup = savedHasGroup1;
        game.contactCount = savedContactCount;
        game.phase = savedPhase;
        game.players[0].group = savedGroup0;
        game.players[1].group = savedGroup1;
        game.players[0].ballsLeft = savedBallsLeft0;
        game.players[1].ballsLeft = savedBallsLeft1;
        game.currentPlayer = savedCurrentPlayer;
    }

    /**
     * Returns the next simulated key action: 1 left, 2 right, 3 up, 4 down,
     * 5 confirm, 7 wait, 0 nothing.
     */
    public final int nextAction(int frame) {
        int action = 0;
        if (game.phase == 1) {
            // cue ball placement: choose a free spot, then walk the cue ball to it
            if (targetX == -1 && targetY == -1) {
                boolean blocked;
                do {
                    blocked = false;
                    // Draws a random spot inside the placement box and redraws while it lies
                    // within one ball diameter of any object ball; ball 0 is skipped because it is
                    // the ball being placed.
                    targetX = game.placeMinX + game.canvas.nextRandom(game.placeMaxX - game.placeMinX - 1);
                    targetY = game.placeMinY + game.canvas.nextRandom(game.placeMaxY - game.placeMinY - 1);
                    for (int ball = 1; ball < 16; ball++) {
                        // Coordinates are divided by 10000 before squaring so the comparison
                        // matches ballDiameterSq; a gap of 120000 becomes 12 and squares to 144.
                        int dx = (targetX - game.ballX[ball]) / 10000;
                        int dy = (targetY - game.ballY[ball]) / 10000;
                        if (dx * dx + dy * dy <= game.ballDiameterSq) {
                            blocked = true;
                            break;
                        }
                    }
                } while (blocked);
                // Choosing the spot uses up this call and returns wait, so movement starts on the
                // next call.
                return 7;
            }
            // Moves along X first, then Y, one direction per call. When the gap is under
            // cursorStep the cue ball is snapped to the target and 0 is returned, and confirm (5)
            // comes only on a call where both coordinates already match. Example: with cursorStep
            // 30000, ball at 100000 and target 120000, the gap of 20000 is snapped.
            if (game.ballX[0] < targetX) {
                if (targetX - game.ballX[0] < game.cursorStep) {
                    game.ballX[0] = targetX;
                    action = 0;
                } else {
                    action = 2;
                }
            } else if (game.ballX[0] > targetX) {
                if (game.ballX[0] - targetX < game.cursorStep) {
                    game.ballX[0] = targetX;
                    action = 0;
                } else {
                    action = 1;
                }
            } else if (game.ballY[0] < targetY) {
                if (targetY - game.ballY[0] < game.cursorStep) {
                    game.ballY[0] = targetY;
                    action = 0;
                } else {
                    action = 4;
                }
            } else if (game.ballY[0] > targetY) {
                if (game.ballY[0] - targetY < game.cursorStep) {
                    game.ballY[0] = targetY;
                    action = 0;
                } else {
                    action = 3;
                }
            } else {
                action = 5;
            }
        } else if (game.phase == 3) {
            // power meter: release at full power
            if (game.power >= 28 - game.powerStep) {
                game.power = 28;
                game.powerShown = 28;
                action = 5;
                game.shotTimer.stop();
            }
        } else if (game.phase == 2) {
            // Every aiming call returns wait unless the final turn lands on the chosen angle.
            action = 7;
            if (aimStage == 0) {
                // First aiming call: snapshot the table and start the search from the current aim
                // angle.
                saveTableState();
                searchAngle = game.aimAngle;
                aimStage = 1;
                game.aimMarker = 0;
                game.beginAiming();
                game.aiThinking = true;
            } else if (aimStage == 1) {
                // Each call starts from the snapshot, so any state left since the previous call is
                // discarded.
                restoreTableState();
                // Keeps simulating until 1800 has been swept, or until the last simulation was
                // foul-free and some positive value has been found. Example: with an angleStep of
                // 50, at most 36 simulations run.
                if (sweptAngle < 1800 && (bestValue <= 0 || lastFouls != 0)) {
                    // simulate one candidate shot on the saved table
                    game.firstContact = false;
                    game.contactCount = 0;
                    game.cushionCount = 0;
                    int angle = searchAngle + angleStep;
                    game.setAim(angle, 28);
                    searchAngle = angle;
                    sweptAngle += game.absAngle(angleStep);
                    game.power = 28;
                    game.launchShot();
                    boolean moving;
                    // Runs the whole simulated shot inside this call; rendering is skipped when
                    // the left soft key is held or the canvas is hidden.
                    do {
                        moving = game.stepBalls(true);
                        if (game.canvas.leftSoftHeld || game.canvas.hidden || MP.canvasHidden) {
                            game.skipRendering = true;
                        }
                    } while (moving);
                    game.endShot(true);
                    if (game.firstContact) {
                        fallbackAngle = angle;
                    }
                    lastFouls = game.foulCount;
                    // A foul-free shot with a non-negative value becomes the clean candidate. With
                    // aim error the angle gets a random offset from -spread to spread - 1. The
                    // offset changes angle itself, so bestAngle and the aim shown below carry it
                    // too.
                    if (lastFouls == 0 && game.shotValue >= 0) {
                        if (addAimError) {
                            angle += game.canvas.nextRandom(AnimTables.spread[game.opponentIndex] * 2) - AnimTables.spread[game.opponentIndex];
                        }
                        cleanAngle = angle;
                    }
                    // Only strictly greater positive values replace the best angle, so a tie keeps
                    // the earlier angle.
                    if (game.shotValue > bestValue && game.shotValue > 0) {
                        bestValue = game.shotValue;
                        if (addAimError) {
                            angle += game.canvas.nextRandom(AnimTables.spread[game.opponentIndex] * 2) - AnimTables.spread[game.opponentIndex];
                        }
                        bestAngle = angle;
                    }
                    // Undo the simulation and show the candidate aim.
                    restoreTableState();
                    game.setAim(angle, MP.aimtype == 0 ? 1 : 28);
                } else {
                    // Search finished: if it stopped early, the best angle is used. After a full
                    // sweep the clean angle is used, or fallbackAngle when none was found, and the
                    // chosen case is logged.
                    int angle = bestAngle;
                    if (sweptAngle >= 1800) {
                        if (cleanAngle == Integer.MAX_VALUE) {
                            cleanAngle = fallbackAngle;
                            System.err.println("Случайный угол " + cleanAngle);
                        } else {
                            System.err.println("Безошибочный угол " + cleanAngle);
                        }
                        angle = cleanAngle;
                    }
                    // turn the cue toward the chosen angle, then shoot
                    int turn = game.turnToward(game.aimAngle, angle);
                    if (turn != 0) {
                        game.setAim(game.aimAngle + turn, MP.aimtype == 0 ? 1 : 28);
                    } else {
                        game.setAim(angle, 28);
                        action = 5;
                        game.aimMarker = -1;
                        game.aiThinking = false;
                        game.shotTimer.stop();
                        game.shotTimer.reset();
                    }
                }
            }
        }
        return action;
    }

    /** Reacts to a game event; codes of 100 and above are the rival's events. */
    public final void onEvent(int event) {
        // Codes 0 and 1 are successes and 3, 5, 6 and 8 are failures; other codes show nothing.
        // Mood is 2 for the bot's success or the rival's failure and 3 for the opposite, and only
        // the bot's own events change the counters. Example: 103 is a rival event with code 3,
        // giving rival failure lines, mood 2 and no count change.
        int code = event >= 100 ? event - 100 : event;
        boolean byRival = event >= 100;
        String[] lines = null;
        int mood = 0;
        switch (code) {
            case 0:
                // Successes pick lines by gameRule; when gameRule is neither 0 nor 1 there are no
                // lines, mood stays 0 and nothing is counted.
                if (game.gameRule == 1) {
                    lines = byRival ? Texts.rivalSuccessTextsAlt[game.opponentIndex] : Texts.successTextsAlt[game.opponentIndex];
                    mood = byRival ? 3 : 2;
                    if (!byRival) {
                        successCount++;
                    }
                    break;
                }
                if (game.gameRule == 0) {
                    lines = byRival ? Texts.rivalSuccessTextsA[game.opponentIndex] : Texts.successTextsA[game.opponentIndex];
                    mood = byRival ? 3 : 2;
                    if (!byRival) {
                        successCount++;
                    }
                }
                break;
            case 1:
                if (game.gameRule == 1) {
                    lines = byRival ? Texts.rivalSuccessTextsAlt[game.opponentIndex] : Texts.successTextsAlt[game.opponentIndex];
                    mood = byRival ? 3 : 2;
                    if (!byRival) {
                        successCount++;
                    }
                    break;
                }
                if (game.gameRule == 0) {
                    lines = byRival ? Texts.rivalSuccessTextsB[game.opponentIndex] : Texts.successTextsB[game.opponentIndex];
                    mood = byRival ? 3 : 2;
                    if (!byRival) {
                        successCount++;
                    }
                }
                break;
            case 3:
                lines = byRival ? Texts.rivalFailureTextsA[game.opponentIndex] : Texts.failureTextsA[game.opponentIndex];
                mood = byRival ? 2 : 3;
                if (!byRival) {
                    failureCount++;
                }
                break;
            case 5:
                lines = byRival ? Texts.rivalFailureTextsB[game.opponentIndex] : Texts.failureTextsB[game.opponentIndex];
                mood = byRival ? 2 : 3;
                if (!byRival) {
                    failureCount++;
                }
                break;
            case 6:
                lines = byRival ? Texts.rivalFailureTextsC[game.opponentIndex] : Texts.failureTextsC[game.opponentIndex];
                mood = byRival ? 2 : 3;
                if (!byRival) {
                    failureCount++;
                }
                break;
            case 8:
                lines = byRival ? Texts.rivalFailureTextsA[game.opponentIndex] : Texts.failureTextsA[game.opponentIndex];
                mood = byRival ? 2 : 3;
                if (!byRival) {
                    failureCount++;
                }
                break;
            default:
                break;
        }
        if (lines != null) {
            game.showSpeech(pickLine(lines), true, 45);
        }
        // setMood runs even when no line is shown, so unrecognised codes pass mood 0.
        game.setMood(mood);
    }

    /**
     * Kind 0 gives an opening remark and kind 1 speaks only when the opponent's slot is enabled;
     * other kinds say nothing.
     */
    public final void sayRemark(int kind) {
        String[] lines = null;
        if (kind == 1) {
            if (FontUtil.slotEnabled[game.opponentIndex]) {
                lines = Texts.unlockedRemarkTexts[game.opponentIndex];
            }
        } else if (kind == 0) {
            lines = Texts.openingRemarkTexts[game.opponentIndex];
        }
        if (lines != null) {
            game.showSpeech(pickLine(lines), true, 45);
        }
    }
}
