package kr.velvevia.mobileagent;

import android.content.Context;

/**
 * App-wide design numbers.
 * <p>
 * The helper resolves colors once.
 */
final class DesignTokens {
    // Read each color after Android applies dark or light mode.
    final int primary, primaryContainer, errorContainer, overlayBackground, overlayText, dim;
    final int[] touchColors, auroraColors;

    /**
     * Colors are read once into final fields, so a later switch between dark and light mode needs
     * a new instance to show.
     */
    DesignTokens(Context c) {
        primary = c.getColor(R.color.tori_primary);
        primaryContainer = c.getColor(R.color.tori_primary_container);
        errorContainer = c.getColor(R.color.tori_error_container);
        overlayBackground = c.getColor(R.color.tori_overlay_background);
        overlayText = c.getColor(R.color.tori_overlay_text);
        dim = c.getColor(R.color.tori_dim);
        // Five stops ordered from the core outward to fully clear.
        touchColors = new int[]{
            c.getColor(R.color.tori_touch_core),
            c.getColor(R.color.tori_touch_inner),
            c.getColor(R.color.tori_touch_mid),
            c.getColor(R.color.tori_touch_outer),
            c.getColor(R.color.tori_touch_clear)
        };
        // The first and last entries are both mint, so stepping through the array ends on the
        // color it started with.
        auroraColors = new int[]{
            c.getColor(R.color.tori_aurora_mint),
            c.getColor(R.color.tori_aurora_blue),
            c.getColor(R.color.tori_aurora_purple),
            c.getColor(R.color.tori_aurora_pink),
            c.getColor(R.color.tori_aurora_cyan),
            c.getColor(R.color.tori_aurora_mint)
        };
    }

    // A 4dp grid shared by padding and gaps.
    static final int SPACE_XS = 4, SPACE_SM = 8, SPACE_MD = 12, SPACE_LG = 16, SPACE_XL = 20;
    /**
     * Still on the 4dp grid: 24 and 32 are multiples of 4.
     */
    static final int SPACE_2XL = 24, SPACE_3XL = 32;
    static final int THOUGHT_SMALL = 4, THOUGHT_MEDIUM = 6, THOUGHT_LARGE = 8;
    // The overlay text can be up to three lines long.
    static final int BUBBLE_MAX_LINES = 3;
    // Leave a gap between the pet and its words.
    static final int BUBBLE_PET_GAP = 32;
    static final int BUBBLE_LINE_GAP = 3;

    static final int BUBBLE_MAX_TEXT_WIDTH = 240;

    // Corner radii.
    static final int RADIUS_SMALL = 12, RADIUS_MEDIUM = 16, RADIUS_CARD = 24, RADIUS_SHEET = 28;

    // Text sizes.
    static final int TYPE_CAPTION = 12, TYPE_BODY_SMALL = 14, TYPE_BODY = 16;
    static final int TYPE_TITLE = 18, TYPE_HEADING = 24, TYPE_HERO = 28;
    // Line heights.
    static final int LINE_CAPTION = 16, LINE_LABEL = 20, LINE_BODY_SMALL = 22, LINE_TITLE = 26;
    static final int LINE_BODY = 24, LINE_HEADING = 32, LINE_HERO = 36;

    // Do not make tap spots smaller than 48 by 48 dp.
    static final int TOUCH_TARGET = 48, BUTTON_HEIGHT = 52,
        INLINE_ICON_SIZE = 20, ICON_SIZE = 24;
    // Size of the stop button.
    static final int STOP_WIDTH = 300, STOP_HEIGHT = 60;

    // Animation timings and voice indicator values.
    static final long CONTROL_RESET_MS = 180;
    static final long TOUCH_FADE_MS = 1000;
    static final float VOICE_LEVEL_DB = 10f;
    static final int PORTRAIT_SIZE = 96, VOICE_INDICATOR_SIZE = 72;
    static final int VOICE_LEVEL_MS = 180, VOICE_PULSE_MS = 1000;
    /**
     * Minimum plus range is 0.72 + 0.28 = 1.0, so the halo scale stays between 0.72 and 1.0 while
     * the level is kept between 0 and 1.
     */
    static final float VOICE_HALO_MIN = 0.72f, VOICE_HALO_RANGE = 0.28f;
}
