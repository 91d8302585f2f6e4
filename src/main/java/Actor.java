import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.game.GameCanvas;

/**
 * Holds per-actor timers, counters and flags for a ScoreState owner; most behaviour methods are
 * empty hooks.
 */
public class Actor {
    public ScoreState game;
    public int timer;
    public int moveTicks;
    public int hitCount;
    public int exitCode;
    public int maxHealth = 14;
    public int frame;
    public boolean active;
    public int phase;
    public int damage;
    public boolean flipped;
    public int delay;
    public int score;
    /** Racks won in the current match. */
    public int matchesWon;
    /** True once the actor's group is cleared and the black is its ball. */
    public boolean ready;
    /** 0 solids (1-7), 1 stripes (9-15); valid while hasGroup. */
    public int group;
    public boolean hasGroup;
    public int ballsLeft;

    public Actor(ScoreState owner, int index) {
        this.game = owner;
    }

    /**
     * Clears the round counters and facing; frame, active, exitCode and phase are reset separately
     * by resetCounters.
     */
    public void reset() {
        this.moveTicks = 0;
        this.hitCount = 0;
        this.damage = 0;
        this.delay = 0;
        this.timer = 0;
        this.flipped = false;
    }

    public void load(DataInputStream stream) {
    }

    public void save(DataOutputStream stream) {
    }

    public final void resetCounters() {
        this.frame = 0;
        this.active = false;
        // exitCode starts at -1 rather than 0.
        this.exitCode = -1;
        this.phase = 0;
    }

    public void update() {
    }

    // Directional actions are only available in modes 1 and 2; fire works in any mode.
    public int keyToAction(int keys) {
        // Checks run in fixed order, so with several bits set the first match wins: left, then
        // right, up, down, and fire last.
        if ((keys & GameCanvas.LEFT_PRESSED) != 0 && (ScoreState.phase == 2 || ScoreState.phase == 1)) {
            return 1;
        } else if ((keys & GameCanvas.RIGHT_PRESSED) != 0 && (ScoreState.phase == 2 || ScoreState.phase == 1)) {
            return 2;
        } else if ((keys & GameCanvas.UP_PRESSED) != 0 && (ScoreState.phase == 2 || ScoreState.phase == 1)) {
            return 3;
        } else if ((keys & GameCanvas.DOWN_PRESSED) != 0 && (ScoreState.phase == 2 || ScoreState.phase == 1)) {
            return 4;
        } else {
            return (keys & GameCanvas.FIRE_PRESSED) != 0 ? 5 : 0;
        }
    }

    public void setState(int state) {
    }

    public void setMode(int mode) {
    }

    public void tick() {
    }
}
