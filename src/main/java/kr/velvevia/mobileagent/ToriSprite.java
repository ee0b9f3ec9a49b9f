/*
 * Loads a frame atlas and a JSON manifest once per process, checks that the atlas size matches the
 * manifest's grid, and records for each of three animations its cell ids, per-frame durations and
 * total cycle length. For every cell an animation names, it also scans the pixels for their
 * non-transparent bounding box and merges these boxes into one box covering all animations.
 * Callers turn a time in milliseconds into a frame with frameAt and nextChange, then draw that
 * cell into square, pixel-snapped bounds with filtering off. Portrait plays the idle animation
 * this way and reschedules itself at each frame change.
 */
package kr.velvevia.mobileagent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** The resource-backed Tori frame set and its scaled icon. */
final class ToriSprite {
    /**
     * These values index frames, durations and cycles, so every animation argument must be one of
     * them.
     */
    static final int IDLE = 0, RUN = 1, JUMP = 2;
    private static ToriSprite instance;
    /**
     * frames[a][i] is the atlas cell shown at step i of animation a, and durations[a][i] is its
     * length in milliseconds.
     */
    private final int[][] frames = new int[3][], durations = new int[3][];
    private final long[] cycles = new long[3];
    /**
     * Both arrays are indexed by cell id, and only cells named by some animation get entries.
     */
    private final Rect[] sources, ink;
    /**
     * Starts empty, so the first union copies the first ink box.
     */
    private final Rect animationInk = new Rect();
    private final RectF target = new RectF();
    final int cellSize;
    final Bitmap atlas, icon;

    private ToriSprite(Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Keeps the atlas at its stored pixel size, so the grid check below holds on any screen
        // density.
        options.inScaled = false;
        atlas = BitmapFactory.decodeResource(
                context.getResources(), R.drawable.squirrel_frames, options);
        icon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
                context.getResources(), R.drawable.squirrel, options), 128, 128, false);
        try (InputStream input = context.getResources().openRawResource(R.raw.tori_animation)) {
            JSONObject manifest = new JSONObject(new String(
                    input.readAllBytes(), StandardCharsets.UTF_8));
            cellSize = manifest.getInt("cellSize");
            int columns = manifest.getInt("columns"), rows = manifest.getInt("rows");
            if (atlas.getWidth() != cellSize * columns
                    || atlas.getHeight() != cellSize * rows) {
                throw new IllegalStateException("Tori atlas and manifest disagree");
            }
            sources = new Rect[columns * rows];
            ink = new Rect[sources.length];
            String[] names = {"idle", "run", "jump"};
            JSONObject animations = manifest.getJSONObject("animations");
            for (int a = 0; a < names.length; a++) {
                JSONArray sequence = animations.getJSONObject(names[a]).getJSONArray("frames");
                frames[a] = new int[sequence.length()];
                durations[a] = new int[sequence.length()];
                for (int i = 0; i < sequence.length(); i++) {
                    JSONObject frame = sequence.getJSONObject(i);
                    int x = frame.getInt("x"), y = frame.getInt("y");
                    // Row-major cell id from the cell's top-left pixel: with cellSize 32 and 4
                    // columns, x=64, y=32 gives 1*4+2=6.
                    int id = y / cellSize * columns + x / cellSize;
                    frames[a][i] = id;
                    durations[a][i] = frame.getInt("duration");
                    cycles[a] += durations[a][i];
                    sources[id] = new Rect(x, y, x + cellSize, y + cellSize);
                    // Starts inverted so the first opaque pixel sets all four edges, while a fully
                    // transparent cell stays inverted.
                    Rect bounds = new Rect(cellSize, cellSize, 0, 0);
                    for (int yy = 0; yy < cellSize; yy++)
                        for (int xx = 0; xx < cellSize; xx++)
                            if (Color.alpha(atlas.getPixel(x + xx, y + yy)) != 0) {
                                bounds.left = Math.min(bounds.left, xx);
                                bounds.top = Math.min(bounds.top, yy);
                                // Right and bottom are exclusive, hence the +1.
                                bounds.right = Math.max(bounds.right, xx + 1);
                                bounds.bottom = Math.max(bounds.bottom, yy + 1);
                            }
                    ink[id] = bounds;
                    animationInk.union(bounds);
                }
            }
        } catch (Exception error) {
            // Any read, parse or size-check failure surfaces as one IllegalStateException.
            throw new IllegalStateException("Cannot load Tori animation", error);
        }
    }

    static ToriSprite get(Context context) {
        // Built from the application context, so the cached instance holds no Activity.
        if (instance == null) instance = new ToriSprite(context.getApplicationContext());
        return instance;
    }

    long duration(int animation) { return cycles[animation]; }

    private int phaseAt(int animation, long timeMs) {
        // floorMod also wraps negative times: with durations {100, 200}, t=420 becomes 120, skips
        // phase 0 and lands in phase 1.
        long time = Math.floorMod(timeMs, cycles[animation]);
        for (int i = 0; i < durations[animation].length; i++) {
            if (time < durations[animation][i]) return i;
            time -= durations[animation][i];
        }
        return 0;
    }

    int frameAt(int animation, long timeMs) {
        return frames[animation][phaseAt(animation, timeMs)];
    }

    long nextChange(int animation, long timeMs) {
        int phase = phaseAt(animation, timeMs);
        // Start of the current cycle plus every duration up to and including the current phase
        // gives when this frame ends: t=420 gives 300+100+200=600.
        long time = timeMs - Math.floorMod(timeMs, cycles[animation]);
        for (int i = 0; i <= phase; i++) time += durations[animation][i];
        return time;
    }

    private void cellBounds(RectF bounds, RectF out) {
        float size = Math.min(bounds.width(), bounds.height());
        // A box of at least one cell is cut down to a whole number of cells, so pixels scale by an
        // integer: with cellSize 32, size 100 becomes 96 (scale 3).
        if (size >= cellSize) size = (float) Math.floor(size / cellSize) * cellSize;
        // Rounding the origin keeps the scaled cell on the device pixel grid.
        int left = Math.round(bounds.centerX() - size / 2);
        int top = Math.round(bounds.centerY() - size / 2);
        out.set(left, top, left + size, top + size);
    }

    /** Maps one frame's visible pixels into the supplied bounds. */
    void getDrawBounds(RectF bounds, int frame, RectF out) {
        cellBounds(bounds, out);
        // Same scale as draw, so the ink box lines up with the pixels actually drawn.
        float scale = out.width() / cellSize;
        float left = out.left, top = out.top;
        Rect source = ink[frame];
        out.set(source.left * scale + left, source.top * scale + top,
                source.right * scale + left, source.bottom * scale + top);
    }

    /** Maps the visible pixels of all three animations, at one shared scale, into the supplied bounds. */
    void getAnimationBounds(RectF bounds, RectF out) {
        // Repeats cellBounds' sizing without rounding the origin.
        float size = Math.min(bounds.width(), bounds.height());
        if (size >= cellSize) size = (float) Math.floor(size / cellSize) * cellSize;
        float scale = size / cellSize;
        float left = bounds.centerX() - size / 2, top = bounds.centerY() - size / 2;
        out.set(animationInk.left * scale + left, animationInk.top * scale + top,
                animationInk.right * scale + left, animationInk.bottom * scale + top);
    }

    void draw(Canvas canvas, RectF bounds, int frame, Paint paint) {
        cellBounds(bounds, target);
        // Turns off filtering, antialiasing and dithering to keep the scaled pixel edges hard.
        paint.setFilterBitmap(false);
        paint.setAntiAlias(false);
        paint.setDither(false);
        canvas.drawBitmap(atlas, sources[frame], target, paint);
    }

    /** A tiny idling self-portrait. */
    static final class Portrait extends Drawable {
        final ToriSprite sprite;
        final Paint paint = new Paint();
        final RectF area = new RectF();
        /**
         * Time origin of the animation, reset when setVisible is called with restart.
         */
        long started = SystemClock.uptimeMillis();
        /**
         * Kept as one instance so unscheduleSelf cancels the same Runnable that was scheduled.
         */
        final Runnable tick = this::invalidateSelf;

        Portrait(Context context) { sprite = ToriSprite.get(context); }

        @Override public void draw(Canvas canvas) {
            long now = SystemClock.uptimeMillis(), elapsed = now - started;
            area.set(getBounds());
            sprite.draw(canvas, area, sprite.frameAt(IDLE, elapsed), paint);
            // Cancelling first leaves at most one pending tick; nextChange works in elapsed time,
            // so adding started turns it back into uptime.
            unscheduleSelf(tick);
            if (isVisible()) scheduleSelf(tick, started + sprite.nextChange(IDLE, elapsed));
        }

        @Override public boolean setVisible(boolean visible, boolean restart) {
            boolean result = super.setVisible(visible, restart);
            if (restart) started = SystemClock.uptimeMillis();
            // Showing triggers a redraw, which schedules the next tick, and hiding cancels it.
            if (visible) invalidateSelf(); else unscheduleSelf(tick);
            return result;
        }

        /**
         * Intrinsic size is one cell, so unscaled layout draws at scale 1.
         */
        @Override public int getIntrinsicWidth() { return sprite.cellSize; }
        @Override public int getIntrinsicHeight() { return sprite.cellSize; }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter); invalidateSelf();
        }

        /**
         * The atlas contains transparent pixels, as the alpha scan shows.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
