/** Constant tables of the menus, the character select and the opponents' play. */
public final class AnimTables {
    /** Glyphs in the menu font's and the small font's charsets. */
    public static final int menuFontCount = 32;
    public static final int smallFontCount = 82;

    /** Main-menu actions and first item y: [0] with a saved game (continue first), [1] without. */
    public static final int[][] itemActionTable = {{0, 1, 2, 3, 4, 5}, {1, 2, 3, 4, 5}};
    public static final int[] itemYTable = {62, 69};

    /** x of the left and right arrow on the character select. */
    public static final int[] arrowX = {20, 146};

    /** Ball sheets the menu's two balls may show, and their rolling steps (at most 32 each). */
    public static final int[] ballFrameChoices = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    public static final int[] stepX = {1, 2, 1, 1, 0, 1, 2};
    public static final int[] stepY = {0, 1, -1, 1, 0, 1};

    /**
     * Per opponent, from the first to the seventh: the search step of the aim (times five, in
     * 1800ths of a turn), the hit rate in percent above which it misses on purpose, and how far
     * such a miss turns the aim.
     */
    public static final int[] stepBase = {6, 6, 5, 4, 4, 3, 2};
    public static final int[] hitRates = {30, 40, 50, 60, 70, 80, 90};
    public static final int[] spread = {40, 34, 28, 22, 16, 12, 8};
}
