// Stand-in for me.tankery.lib.circularseekbar.CircularSeekBar (the CircularSeekBar library), which no
// registry here serves. A stand-in written from the app's calls: a View drawn with Canvas as a ring
// whose arc, clockwise from the top, shows a float progress from 0 to max (android:max, 100 when not
// given). Touching or dragging on the ring sets the progress while enabled; every change is reported
// to the listener with fromUser telling a touch from setProgress.
package me.tankery.lib.circularseekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws a grey ring and, clockwise from the top, an arc with a round thumb for progress out of
 * max; touches on the ring set the progress and report it to the listener. Its colours and the 10
 * dp stroke are fixed, and only android:max is read from the layout. In the library, colours,
 * stroke widths and max are set through its own cs_ attributes.
 */
public class CircularSeekBar extends View {

    public interface OnCircularSeekBarChangeListener {
        void onProgressChanged(CircularSeekBar circularSeekBar, float progress, boolean fromUser);

        void onStartTrackingTouch(CircularSeekBar seekBar);

        void onStopTrackingTouch(CircularSeekBar seekBar);
    }

    private float max;
    private float progress;
    private boolean tracking;
    private OnCircularSeekBarChangeListener listener;

    private final float strokeWidth;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public CircularSeekBar(Context context) {
        this(context, null);
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.max});
        max = Math.max(1f, a.getFloat(0, 100f));
        a.recycle();
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(Color.parseColor("#DDDDDD"));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnSeekBarChangeListener(OnCircularSeekBarChangeListener l) {
        listener = l;
    }

    public void setProgress(float value) {
        changeProgress(value, false);
    }

    private void changeProgress(float value, boolean fromUser) {
        value = Math.max(0f, Math.min(value, max));
        if (value == progress) {
            return;
        }
        progress = value;
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, progress, fromUser);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int preferred = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
        int w = resolveSize(preferred, widthMeasureSpec);
        int h = resolveSize(preferred, heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    private float radius() {
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        return Math.max(0f, Math.min(w, h) / 2f - strokeWidth);
    }

    private float centerX() {
        return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
    }

    private float centerY() {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = radius();
        float cx = centerX(), cy = centerY();
        oval.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawCircle(cx, cy, r, trackPaint);
        int color = isEnabled() ? Color.parseColor("#004D40") : Color.parseColor("#9E9E9E");
        arcPaint.setColor(color);
        float sweep = 360f * progress / max;
        canvas.drawArc(oval, -90f, sweep, false, arcPaint);
        double angle = Math.toRadians(sweep - 90f);
        thumbPaint.setColor(color);
        canvas.drawCircle(cx + (float) (r * Math.cos(angle)), cy + (float) (r * Math.sin(angle)), strokeWidth, thumbPaint);
    }

    /** The progress for a touch point: its angle clockwise from the top. */
    private float progressAt(float x, float y) {
        double degrees = Math.toDegrees(Math.atan2(x - centerX(), centerY() - y));
        if (degrees < 0) {
            degrees += 360;
        }
        return (float) (degrees / 360.0 * max);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float d = (float) Math.hypot(x - centerX(), y - centerY());
                float r = radius();
                // Only touches on or near the ring count.
                if (d < r / 2f || d > r + 2 * strokeWidth) {
                    return false;
                }
                tracking = true;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                changeProgress(progressAt(x, y), true);
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                if (tracking) {
                    float next = progressAt(x, y);
                    // Passing the top does not wrap round: the value stays at the nearer end.
                    if (Math.abs(next - progress) > max / 2f) {
                        next = progress > max / 2f ? max : 0f;
                    }
                    changeProgress(next, true);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (tracking) {
                    tracking = false;
                    if (listener != null) {
                        listener.onStopTrackingTouch(this);
                    }
                }
                return true;
        }
        return true;
    }
}
