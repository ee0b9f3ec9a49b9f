package kr.velvevia.mobileagent;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

/** Slide-to-stop control: a track labelled "밀어서 중지" whose thumb must reach the far end. */
final class StopSlider extends View {
    final Runnable stop;
    final DesignTokens tokens;
    final float density;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    final RectF track = new RectF();
    // True while a finger holds the thumb; Overlay leaves touch ownership alone until it ends.
    boolean dragging;
    boolean stopped;
    // How far the thumb has moved from the start, in pixels.
    float offset;
    // Where the finger sits on the thumb, so the thumb does not jump under it.
    float grab;
    ValueAnimator reset;

    StopSlider(Context context, Runnable stop) {
        super(context);
        this.stop = stop;
        tokens = new DesignTokens(context);
        density = getResources().getDisplayMetrics().density;
        labelPaint.setColor(tokens.overlayText);
        labelPaint.setTextSize(DesignTokens.TYPE_BODY * getResources().getDisplayMetrics().scaledDensity);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        setContentDescription("밀어서 중지");
    }

    /** The thumb is a square as tall as the track, so it travels the width less the height. */
    float travel() {
        return Math.max(0, getWidth() - getHeight());
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN -> {
                // Only a touch on the thumb starts a drag; the rest of the track ignores it.
                if (stopped || event.getX() < offset || event.getX() > offset + getHeight()) return false;
                if (reset != null) reset.cancel();
                dragging = true;
                grab = event.getX() - offset;
            }
            case MotionEvent.ACTION_MOVE -> {
                if (!dragging) return false;
                offset = Math.max(0, Math.min(travel(), event.getX() - grab));
                invalidate();
                // Reaching the end stops at once, before the finger is lifted.
                if (offset >= travel()) {
                    dragging = false;
                    stopped = true;
                    stop.run();
                }
            }
            case MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!dragging) return false;
                dragging = false;
                reset = ValueAnimator.ofFloat(offset, 0).setDuration(DesignTokens.CONTROL_RESET_MS);
                reset.addUpdateListener(animation -> {
                    offset = (float) animation.getAnimatedValue();
                    invalidate();
                });
                reset.start();
            }
            default -> { }
        }
        return true;
    }

    @Override protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f, inset = DesignTokens.SPACE_XS * density;
        track.set(0, 0, getWidth(), getHeight());
        paint.setColor(tokens.overlayBackground);
        canvas.drawRoundRect(track, radius, radius, paint);
        canvas.drawText("밀어서 중지", getWidth() / 2f + radius / 2,
                radius - (labelPaint.descent() + labelPaint.ascent()) / 2, labelPaint);
        track.set(offset + inset, inset, offset + getHeight() - inset, getHeight() - inset);
        paint.setColor(tokens.errorContainer);
        canvas.drawOval(track, paint);
    }
}
