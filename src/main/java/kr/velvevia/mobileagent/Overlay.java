/*
 * Draws a full-screen overlay that takes no touches: a dim fill, animated aurora edges, fading
 * marks at touched spots, a sprite pet and a speech bubble with the current status. It also
 * manages two more windows, a stop slider at the bottom and a shield that absorbs touches and
 * forwards those inside the slider to it. show() adds all three, passThrough() removes or restores
 * the shield around an action, and remove() detaches them. update(), progress() and activity() set
 * the status and an optional target rect. onDraw repaints about every 33 ms while attached, and
 * drawSpeech reads pet bounds that drawPet computed in the same frame.
 */
package kr.velvevia.mobileagent;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.util.ArrayList;

/** Click-through overlay: calm aurora edges around the full screen. */
final class Overlay extends View {
    /**
     * Marks this old are dropped in drawTouches; their fade and growth are age divided by this
     * value.
     */
    static final long TOUCH_MARK_MS = DesignTokens.TOUCH_FADE_MS;
    /**
     * Jump height in sprite cells; drawPet multiplies it by the on-screen size of one cell.
     */
    static final int JUMP_HEIGHT_PIXELS = 6;
    final WindowManager windows;
    final Runnable stop;
    final float density;
    final DesignTokens tokens;
    /**
     * Rebuilt in onSizeChanged around the view centre, and rotated each frame by drawAurora.
     */
    SweepGradient aurora;
    /**
     * Unit-radius gradient at the origin; drawTouches scales and moves it to each mark through
     * touchFlow.
     */
    final RadialGradient touchGlow;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final RectF bubble = new RectF();
    final Matrix flow = new Matrix();
    final Matrix touchFlow = new Matrix();
    final Paint spritePaint = new Paint();
    /**
     * Holds at most 8 marks: update drops the oldest before adding a ninth.
     */
    final ArrayList<TouchMark> marks = new ArrayList<>();
    final RectF sprite = new RectF();
    /**
     * Draw bounds of the current frame, reflected horizontally when the sprite is mirrored.
     */
    final RectF petBounds = new RectF();
    /**
     * Square layout of the pet without jump lift, so the bubble does not bounce with the pet.
     */
    final RectF petLayout = new RectF();
    final RectF speechPetBounds = new RectF();
    final ToriSprite pet;
    final StopSlider slider;
    // Motions: ToriSprite.IDLE, RUN or JUMP.
    int motion = ToriSprite.IDLE;
    /**
     * Reset whenever motion changes; frame choice and the jump arc are timed from here.
     */
    long motionStarted = SystemClock.uptimeMillis();
    WindowManager.LayoutParams params;
    WindowManager.LayoutParams stopParams;
    final TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Once set by progress, activity shows this text instead of its own.
     */
    String progressText;
    String status = "화면을 확인하고 있어요";
    boolean attached;
    boolean stopAttached;
    /**
     * Set by prepareGesture; passThrough then makes the slider untouchable while a gesture passes
     * through.
     */
    boolean stopOverlapsGesture;
    boolean facingLeft;
    final long started = SystemClock.uptimeMillis();
    StaticLayout speech;
    float petX;
    float petY;
    /**
     * Written by drawPet each frame and read by drawSpeech for the bubble position and
     * thought-bubble tail.
     */
    float jumpLift;
    float jumpClearance;
    long lastFrame;
    /**
     * Copy of the last target rect; the pet walks toward it for 5.5 s after targetTime.
     */
    Rect target;
    long targetTime;
    /**
     * Decided on each ACTION_DOWN, so every later event of that gesture either goes to the slider
     * or does not.
     */
    boolean forwardingStop;
    final RectF stopBounds = new RectF();
    // Takes touches on the overlay and forwards those inside the stop slider to it.
    // Gestures are dispatched after the shield is detached.
    final View shield;
    boolean shieldAttached;
    /** Depths across the edge band (0 outer, 1 inner edge). */
    final float[] depths = {0, .08f, .20f, .36f, .54f, .70f, .84f, .94f, 1};
    /**
     * Paired index by index with depths: alpha 240 at the screen edge fading to 0 at the inner
     * edge of the band.
     */
    final int[] alphas = {240, 235, 214, 171, 107, 52, 18, 3, 0};
    /**
     * Mesh buffers, sized in onSizeChanged and refilled for each side in drawAurora.
     */
    float[] vertices;
    int[] colors;
    short[] triangles;
    int segments;

    /**
     * Only builds paints, the slider and the shield; nothing is shown until show().
     */
    Overlay(Context context, Runnable stop) {
        super(context);
        this.stop = stop;
        windows = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        density = getResources().getDisplayMetrics().density;
        tokens = new DesignTokens(context);
        // The five stops need five colours in tokens.touchColors, since RadialGradient requires
        // equal lengths.
        touchGlow = new RadialGradient(0, 0, 1, tokens.touchColors,
                new float[]{0, .08f, .28f, .62f, 1}, Shader.TileMode.CLAMP);
        labelPaint.setColor(tokens.overlayText);
        labelPaint.setTextSize(DesignTokens.TYPE_BODY_SMALL * getResources().getDisplayMetrics().scaledDensity);
        pet = ToriSprite.get(context);
        setContentDescription("토리가 작업하고 있어요");
        slider = new StopSlider(context, stop);
        shield = new View(context);
        shield.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        shield.setOnTouchListener((view, event) -> {
            var shieldLocation = new int[2];
            shield.getLocationOnScreen(shieldLocation);

            // Hit test in screen coordinates: the event position plus the shield's screen
            // location, checked against freshly read slider bounds.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                forwardingStop = stopBounds().contains(
                        event.getX() + shieldLocation[0],
                        event.getY() + shieldLocation[1]);
            if (forwardingStop) {
                // Moves the event into slider-local coordinates; with the shield at (0, 0), a
                // touch at (540, 2200) and the slider at (300, 2150), the slider sees (240, 50).
                var copy = MotionEvent.obtain(event);
                copy.offsetLocation(
                        shieldLocation[0] - stopBounds.left,
                        shieldLocation[1] - stopBounds.top);
                slider.dispatchTouchEvent(copy);
                // The copy comes from the MotionEvent pool, so it is returned once dispatched.
                copy.recycle();
            }
            // Every event is consumed, so while the shield is attached no touch reaches windows
            // below it.
            return true;
        });
    }

    /**
     * Adds the overlay first because shield() copies its params.
     */
    void show() {
        params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT);
        // Lays out under cutouts and system bars without fitting insets, so the aurora reaches the
        // physical screen edges.
        params.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        params.setFitInsetsTypes(0);
        windows.addView(this, params);
        attached = true;
        shield(true);

        var windowMetrics = windows.getCurrentWindowMetrics();
        var insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(
                WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        // The slider is STOP_WIDTH dp wide but no wider than the screen minus a SPACE_LG margin on
        // each side.
        var stopWidth = Math.min(windowMetrics.getBounds().width() - Math.round(2 * DesignTokens.SPACE_LG * density),
                Math.round(DesignTokens.STOP_WIDTH * density));

        stopParams = new WindowManager.LayoutParams(stopWidth,
                Math.round(DesignTokens.STOP_HEIGHT * density),
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT);
        stopParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        // With BOTTOM gravity y is measured up from the bottom, clearing the navigation bar plus a
        // margin.
        stopParams.y = insets.bottom + Math.round(DesignTokens.SPACE_LG * density);
        stopParams.setFitInsetsTypes(0);
        windows.addView(slider, stopParams);
        stopAttached = true;
    }

    /**
     * Adds or removes the shield only when its state changes, so repeated calls do nothing; needs
     * params from show().
     */
    void shield(boolean on) {
        if (on && !shieldAttached) {
            var shieldParams = new WindowManager.LayoutParams();

            shieldParams.copyFrom(params);
            // Unlike the overlay itself, the shield receives touches.
            shieldParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            windows.addView(shield, shieldParams);
            shieldAttached = true;
        } else if (!on && shieldAttached) {
            // Removed at once, so the window is already gone when passThrough schedules its
            // action.
            windows.removeViewImmediate(shield);
            shieldAttached = false;
        }
    }

    /**
     * With on true the shield goes away so the action's gesture reaches apps; with on false it
     * returns. When not attached the action runs immediately.
     */
    void passThrough(boolean on, Runnable action) {
        if (!attached) {
            action.run();
            return;
        }
        // While the user drags the slider, touch ownership is not changed; the call retries on the
        // next animation frame.
        if (slider.dragging) {
            postOnAnimation(() -> passThrough(on, action));
            return;
        }

        // Update both touch owners, then wait two frames (plus a short delay when passing through).
        shield(!on);

        var previousStopFlags = stopParams.flags;
        // The slider becomes untouchable only for a pass-through gesture that prepareGesture found
        // overlapping it; otherwise it stays touchable.
        if (on && stopOverlapsGesture) stopParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        else stopParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        if (stopAttached && previousStopFlags != stopParams.flags)
            windows.updateViewLayout(slider, stopParams);
        // Two nested frame callbacks give the window changes time to apply; passing through waits
        // a further 100 ms before running the action.
        postOnAnimation(() -> postOnAnimation(() -> {
            if (on) postDelayed(action, 100);
            else action.run();
        }));
    }

    /**
     * Overwrites and returns the shared stopBounds rect with the slider's screen rectangle, which
     * the shield listener then reads.
     */
    RectF stopBounds() {
        var location = new int[2];
        slider.getLocationOnScreen(location);
        stopBounds.set(location[0], location[1],
                location[0] + slider.getWidth(), location[1] + slider.getHeight());
        return stopBounds;
    }

    /**
     * Call before passThrough(true, ...) so stopOverlapsGesture matches that gesture's path.
     */
    void prepareGesture(Path path) {
        var bounds = new RectF();

        path.computeBounds(bounds, true);
        // Grows the bounds by one pixel each side, so a tap path with zero-size bounds still has
        // area to intersect.
        bounds.inset(-1, -1);
        stopOverlapsGesture = RectF.intersects(bounds, stopBounds());
    }

    void update(String text, Rect rect) {
        status = text;

        // A null rect changes only the text; the previous target and marks stay.
        if (rect != null) {
            // Copied so later changes to the caller's rect do not move the pet.
            target = new Rect(rect);
            targetTime = SystemClock.uptimeMillis();
            if (marks.size() == 8) marks.remove(0);
            marks.add(new TouchMark(rect, targetTime));
        }

        updateLabel();
        invalidate();
    }

    void progress(String text) {
        // Passing null unpins the text, and activity goes back to showing its own text.
        progressText = text;
        update(text, null);
    }

    void activity(String text, Rect rect) {
        update(progressText == null ? text : progressText, rect);
    }

    /**
     * Detaches in reverse of show(), each step guarded by its flag; clearing attached also ends
     * onDraw's redraw loop.
     */
    void remove() {
        shield(false);
        if (stopAttached) {
            windows.removeViewImmediate(slider);
            stopAttached = false;
        }
        if (attached) {
            windows.removeViewImmediate(this);
            attached = false;
        }
    }

    /**
     * Two-pass layout so the bubble hugs the widest wrapped line rather than the width limit.
     */
    void updateLabel() {
        // onSizeChanged lays out the label once the view has a size.
        if (getWidth() == 0) return;

        var contentWidth = getWidth() - 56 * density;

        // Limit is the smallest of BUBBLE_MAX_TEXT_WIDTH dp, view width less 56 dp, and the text's
        // one-line width, but at least 1.
        var maxTextWidth = Math.max(1, (int) Math.floor(
                Math.min(DesignTokens.BUBBLE_MAX_TEXT_WIDTH * density, contentWidth)));
        var maxLayoutWidth = Math.max(1, (int) Math.ceil(
                Layout.getDesiredWidth(status, labelPaint)));

        maxTextWidth = Math.min(maxTextWidth, maxLayoutWidth);
        speech = layoutSpeech(maxTextWidth);

        var maxLineWidth = 0f;
        for (var index = 0; index < speech.getLineCount(); ++index)
            maxLineWidth = Math.max(maxLineWidth,
                    speech.getLineMax(index));

        var fittedTextWidth = Math.max(1, (int) Math.ceil(maxLineWidth));
        // Wrapping can leave every line narrower than the limit: a 200 px limit giving lines of
        // 150 and 120 px is laid out again at 150.
        if (fittedTextWidth < maxTextWidth) speech = layoutSpeech(fittedTextWidth);
        setContentDescription("토리: " + status);
    }

    /**
     * Centred lines with BUBBLE_LINE_GAP dp extra spacing, cut to BUBBLE_MAX_LINES with an
     * ellipsis at the end.
     */
    StaticLayout layoutSpeech(int lineWidth) {
        return StaticLayout.Builder.obtain(status, 0, status.length(),
                        labelPaint, lineWidth)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .setIncludePad(false)
                .setLineSpacing(DesignTokens.BUBBLE_LINE_GAP * density, 1)
                .setMaxLines(DesignTokens.BUBBLE_MAX_LINES)
                .setEllipsize(TextUtils.TruncateAt.END)
                .build();
    }

    @Override protected void onSizeChanged(int width, int height, int old, int oldHeight) {
        aurora = new SweepGradient(width * .5f, height * .5f, tokens.auroraColors, null);
        // One segment per 16 dp of the longer side, at least 32: 2400 px at density 3 gives 50.
        segments = Math.max(32, (int) Math.ceil(Math.max(width, height) / (16 * density)));
        // One vertex per segment boundary on each of the nine rings: 51 × 9 vertices, 918 floats
        // and 459 colours for 50 segments.
        vertices = new float[(segments + 1) * depths.length * 2];
        colors = new int[vertices.length / 2];
        triangles = new short[segments * (depths.length - 1) * 6];
        int index = 0;

        // Vertex id is band × (segments + 1) + edge; each quad between two rings splits into two
        // triangles, e.g. (0, 51, 1) and (1, 51, 52) for 50 segments.
        for (int band = 0; band < depths.length - 1; ++band) {
            for (int edge = 0; edge < segments; ++edge) {
                var start = band * (segments + 1) + edge;
                int[] corners = {start, start + segments + 1, start + 1,
                        start + 1, start + segments + 1, start + segments + 2};
                for (var value : corners) triangles[index++] = (short) value;
            }
        }

        petX = width * .25f;
        petY = height - 210 * density;
        // Reset so the first follow step in drawPet does not use a long elapsed time.
        lastFrame = SystemClock.uptimeMillis();
        updateLabel();
    }

    void drawAurora(Canvas canvas, float time) {
        // Turns the gradient 7 degrees per second around the view centre.
        flow.setRotate(time * 7, getWidth() / 2f, getHeight() / 2f);
        aurora.setLocalMatrix(flow);
        paint.setShader(aurora);
        paint.setColor(0xffffffff);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);

        // One mesh serves all four sides: it is refilled and drawn once per side.
        for (int side = 0; side < 4; ++side) {
            // Sides 0 and 2 run along the width (top, bottom), 1 and 3 along the height.
            var span = side % 2 == 0 ? getWidth() : getHeight();
            var phase = side * 1.7f;
            // Per-side brightness swings between 0.6 and 1.0, offset by a phase of 1.7 per side.
            var brightness = .8f + .2f * (float) Math.sin(time * .8f + phase);

            for (int index = 0; index <= segments; ++index) {
                var offset = index / (float) segments;
                // Runs from -1 to span + 1, so the band overshoots each corner by one pixel.
                var position = -1 + (span + 2) * offset;
                var wave = 9 * offset + .55f * time + phase;
                var detail = 21 * offset - .8f * time + phase;
                var strand = 41 * offset + .65f * time - phase;
                // Reach is 72 dp plus three sines of amplitude 22, 14 and 6, so it stays between
                // 30 and 114 dp.
                var reach = density * (72 + 22 * (float) Math.sin(wave)
                        + 14 * (float) Math.sin(detail) + 6 * (float) Math.sin(strand));
                var flicker = brightness *
                        (.86f + .14f * (float) Math.sin(17 * offset - .9f * time + phase));

                for (int band = 0; band < depths.length; ++band) {
                    var vertex = band * (segments + 1) + index;
                    // From one pixel outside the edge at depth 0 to the full reach at depth 1;
                    // depth .54 with a reach of 216 px gives 116.18.
                    var inward = -1 + (reach + 1) * depths[band];

                    // Maps (position, inward) clockwise round the screen: top left to right, right
                    // top to bottom, bottom right to left, left bottom to top.
                    switch (side) {
                        case 0 -> { vertices[vertex * 2] = position;
                            vertices[vertex * 2 + 1] = inward; }
                        case 1 -> { vertices[vertex * 2] = getWidth() - inward;
                            vertices[vertex * 2 + 1] = position; }
                        case 2 -> { vertices[vertex * 2] = getWidth() - position;
                            vertices[vertex * 2 + 1] = getHeight() - inward; }
                        default -> { vertices[vertex * 2] = inward;
                            vertices[vertex * 2 + 1] = getHeight() - position; }
                    }

                    // Vertex colours are white and vary only in alpha: band 0 at flicker 0.9 gets
                    // round(240 × 0.9) = 216.
                    colors[vertex] = Color.argb(Math.round(alphas[band] * flicker), 255, 255, 255);
                }
            }

            // The positions double as texture coordinates, so the sweep gradient is sampled at the
            // same screen points.
            canvas.drawVertices(Canvas.VertexMode.TRIANGLES, vertices.length,
                    vertices, 0, vertices, 0, colors, 0,
                    triangles, 0, triangles.length, paint);
        }

        paint.setShader(null);
        paint.setAlpha(255);
    }

    static final class TouchMark {
        final float x;
        final float y;
        final long time;

        TouchMark(Rect rect, long time) {
            x = rect.exactCenterX();
            y = rect.exactCenterY();
            this.time = time;
        }
    }

    void drawTouches(Canvas canvas, long now) {
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(touchGlow);

        // Walks backwards so removing an expired mark does not skip the next one.
        for (int index = marks.size() - 1; index >= 0; --index) {
            var mark = marks.get(index);
            var age = now - mark.time;
            if (age >= TOUCH_MARK_MS) {
                marks.remove(index);
                continue;
            }

            var linear = age / (float) TOUCH_MARK_MS;
            // Quadratic ease-out: halfway through, linear 0.5 gives progress 0.75, a radius of
            // 28.5 dp and alpha 64.
            var progress = 1 - (1 - linear) * (1 - linear);
            var radius = density * (18 + 14 * progress);

            // Scale then translate, so the unit gradient fills the circle drawn at the mark.
            touchFlow.setScale(radius, radius);
            touchFlow.postTranslate(mark.x, mark.y);
            touchGlow.setLocalMatrix(touchFlow);
            paint.setAlpha(Math.round(255 * (1 - progress)));
            canvas.drawCircle(mark.x, mark.y, radius, paint);
        }

        paint.setShader(null);
        paint.setAlpha(255);
    }

    void drawPet(Canvas canvas, long now, float time) {
        float desiredX, desiredY;

        // For 5.5 s after a target the pet aims 50 dp right of and 62 dp above its centre;
        // otherwise it wanders between 22% and 78% of the width and bobs.
        if (target != null && now - targetTime < 5500) {
            desiredX = target.centerX() + 50 * density;
            desiredY = target.centerY() - 62 * density;
        } else {
            desiredX = getWidth() * (.5f + .28f * (float) Math.sin(time * .36f));
            desiredY = getHeight() - 210 * density + 14 * density * (float) Math.sin(time * .6f);
        }

        // Keeps the pet at least 56 dp from the sides, 76 dp from the top and 180 dp from the
        // bottom.
        desiredX = Math.max(56 * density, Math.min(getWidth() - 56 * density, desiredX));
        desiredY = Math.max(76 * density, Math.min(getHeight() - 180 * density, desiredY));

        var elapsed = Math.min(100, now - lastFrame);
        // Exponential follow with elapsed time capped at 100 ms: a 33 ms frame covers about 17% of
        // the remaining distance, a capped one about 43%.
        var follow = 1 - (float) Math.exp(-elapsed / 180f);
        lastFrame = now;

        // Facing only changes beyond a 2 dp horizontal gap, so the sprite does not flip back and
        // forth while settling.
        if (Math.abs(desiredX - petX) > 2 * density) facingLeft = desiredX < petX;
        petX += (desiredX - petX) * follow;
        petY += (desiredY - petY) * follow;
        var moving = Math.hypot(desiredX - petX, desiredY - petY) > 2 * density;
        // Moving gives RUN; stopping after RUN starts one JUMP, which lasts pet.duration(JUMP)
        // from motionStarted, then IDLE.
        var next = moving ? ToriSprite.RUN
                : motion == ToriSprite.RUN ? ToriSprite.JUMP
                : motion == ToriSprite.JUMP
                        && now - motionStarted < pet.duration(ToriSprite.JUMP)
                ? ToriSprite.JUMP : ToriSprite.IDLE;

        if (next != motion) {
            motion = next;
            motionStarted = now;
        }

        var radius = 46 * density;
        var petSize = Math.round(radius * 2);
        // Screen pixels per sprite cell, at least 1.
        var pixel = Math.max(1, petSize / pet.cellSize);

        // Small, fast jump: a sine arc snapped to whole sprite pixels.
        var jumpProgress = Math.max(0, Math.min(1,
                (now - motionStarted - 120) / 720f));
        jumpClearance = pixel * JUMP_HEIGHT_PIXELS;
        jumpLift = motion == ToriSprite.JUMP
                ? (float) Math.sin(jumpProgress * Math.PI) * jumpClearance
                : 0;
        var pixelLift = Math.round(jumpLift / pixel) * pixel;

        petLayout.set(petX - radius, petY - radius,
                petX - radius + petSize, petY - radius + petSize);
        // Bubble placement uses these unjumped bounds; drawSpeech adds jumpClearance itself.
        pet.getAnimationBounds(petLayout, speechPetBounds);

        var renderedX = Math.round(petX - radius);
        var renderedY = Math.round(petY - radius) - pixelLift;
        sprite.set(renderedX, renderedY, renderedX + petSize, renderedY + petSize);
        var frame = pet.frameAt(motion, now - motionStarted);
        pet.getDrawBounds(sprite, frame, petBounds);
        canvas.save();
        // Frames are drawn as they are when facing left; otherwise the canvas mirrors round the
        // sprite centre and petBounds is reflected to match.
        if (!facingLeft) {
            canvas.scale(-1, 1, sprite.centerX(), sprite.centerY());
            var left = petBounds.left;
            petBounds.left = 2 * sprite.centerX() - petBounds.right;
            petBounds.right = 2 * sprite.centerX() - left;
        }
        pet.draw(canvas, sprite, frame, spritePaint);
        canvas.restore();
    }

    void drawSpeech(Canvas canvas) {
        // speech stays null until updateLabel has run with a non-zero width.
        if (speech == null) return;

        var padding = DesignTokens.SPACE_MD * density;
        var margin = DesignTokens.SPACE_LG * density;
        var width = speech.getWidth() + padding * 2;
        var height = speech.getHeight() + padding * 2;
        var anchorX = petLayout.centerX();
        // Centred on the pet, then clamped so the bubble keeps a SPACE_LG margin from both sides.
        var bubbleX = Math.max(margin,
                Math.min(getWidth() - width - margin, anchorX - width / 2));
        var belowOffset = DesignTokens.BUBBLE_PET_GAP * density;
        var rootInsets = getRootWindowInsets();
        // Insets are 0 while the view has no root window insets.
        var topInset = (rootInsets == null ? 0
                : rootInsets.getInsetsIgnoringVisibility(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()).top) + margin;
        var aboveY = speechPetBounds.top - jumpClearance - belowOffset - height;
        // The bubble goes above the pet, leaving room for a full jump, unless that would cross the
        // top inset plus margin; then it goes below.
        var below = aboveY < topInset;
        var bubbleY = below ? speechPetBounds.bottom + belowOffset : aboveY;

        bubble.set(bubbleX, bubbleY, bubbleX + width, bubbleY + height);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
        paint.setColor(tokens.overlayBackground);
        canvas.drawRoundRect(bubble, DesignTokens.RADIUS_MEDIUM * density, DesignTokens.RADIUS_MEDIUM * density, paint);

        // The thought-bubble tail starts 8 dp right of the bubble centre, on the edge facing the
        // pet, and aims at the pet's edge moved by the current lift.
        var tailX = bubble.centerX() + 8 * density;
        var tailY = below ? bubbleY : bubble.bottom;
        var targetX = anchorX;
        var targetY = below ? speechPetBounds.bottom - jumpLift : speechPetBounds.top - jumpLift;
        var largest = DesignTokens.THOUGHT_LARGE * density / 2;
        var middle = DesignTokens.THOUGHT_MEDIUM * density / 2;
        var smallest = DesignTokens.THOUGHT_SMALL * density / 2;
        var dx = targetX - tailX;
        var dy = targetY - tailY;
        var distance = (float) Math.hypot(dx, dy);

        // Equal visual gaps instead of equal positions in the mathematical overlap.
        var gap = (distance - 2 * (largest + middle + smallest)) / 4;
        var first = (gap + largest) / distance;
        var second = first + (largest + gap + middle) / distance;
        var third = second + (middle + gap + smallest) / distance;
        canvas.drawCircle(tailX + dx * first, tailY + dy * first, largest, paint);
        canvas.drawCircle(tailX + dx * second, tailY + dy * second, middle, paint);
        canvas.drawCircle(tailX + dx * third, tailY + dy * third, smallest, paint);
        canvas.save();
        canvas.translate(bubbleX + padding, bubbleY + padding);
        speech.draw(canvas);
        canvas.restore();
    }

    /**
     * Layers draw in this order, and drawSpeech must follow drawPet, which sets the bounds and
     * lift it reads.
     */
    @Override protected void onDraw(Canvas canvas) {
        var now = SystemClock.uptimeMillis();
        var time = (now - started) / 1000f;

        canvas.drawColor(tokens.dim);
        drawAurora(canvas, time);
        drawTouches(canvas, now);
        drawPet(canvas, now, time);
        drawSpeech(canvas);

        // About 30 frames a second while attached; after remove() no further redraw is posted.
        if (attached) postInvalidateDelayed(33);
    }
}
