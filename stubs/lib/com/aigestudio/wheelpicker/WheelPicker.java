// Stand-in for com.aigestudio.wheelpicker.WheelPicker (the WheelPicker library), which no registry
// here serves. A stand-in written from the app's calls: a plain View that holds a list of items and
// a selected position, draws the rows around the selection with Canvas, scrolls by drag, fling or a
// tap on a row, and reports the scroll and the settled item to its listeners.
package com.aigestudio.wheelpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

public class WheelPicker extends View {

    public interface OnItemSelectedListener {
        void onItemSelected(WheelPicker picker, Object data, int position);
    }

    public interface OnWheelChangeListener {
        void onWheelScrolled(int offset);

        void onWheelSelected(int position);

        void onWheelScrollStateChanged(int state);
    }

    private static final int STATE_IDLE = 0;
    private static final int STATE_DRAGGING = 1;
    private static final int STATE_SCROLLING = 2;

    private final List<Object> data = new ArrayList<>();
    private int selected;
    /** Scroll position in items: item i sits on the centre line when pos == i. */
    private float pos;

    private int visibleItemCount = 5;
    private int itemSpace;
    private boolean cyclic;
    private boolean curved;
    private boolean atmospheric;
    private float textSize;
    private int textColor = Color.parseColor("#888888");
    private int selectedTextColor = Color.parseColor("#333333");

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final OverScroller scroller;
    private VelocityTracker velocityTracker;
    private final int touchSlop;
    private final int minFling;
    private final int maxFling;
    private float downY, lastY;
    private int state = STATE_IDLE;

    private OnItemSelectedListener onItemSelectedListener;
    private OnWheelChangeListener onWheelChangeListener;

    private final Runnable scrollStep = new Runnable() {
        @Override
        public void run() {
            boolean more = scroller.computeScrollOffset();
            setPos(scroller.getCurrY() / (float) itemHeight());
            if (state != STATE_SCROLLING) {
                return; // stopped by setSelectedItemPosition from a listener
            }
            if (more && !scroller.isFinished()) {
                postOnAnimation(this);
            } else {
                settle();
            }
        }
    };

    public WheelPicker(Context context) {
        this(context, null);
    }

    /**
     * The AttributeSet goes only to View, so XML attributes have no effect in this stub, which
     * starts from 20sp text and 12dp spacing and takes every other setting from its setters; the
     * library's WheelPicker reads its own styleable attributes from XML.
     */
    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics());
        itemSpace = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(Color.parseColor("#CCCCCC"));
        linePaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
        scroller = new OverScroller(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        minFling = vc.getScaledMinimumFlingVelocity();
        maxFling = vc.getScaledMaximumFlingVelocity();
    }

    public void setData(List<?> data) {
        this.data.clear();
        if (data != null) {
            this.data.addAll(data);
        }
        if (selected >= this.data.size()) {
            selected = 0;
        }
        stopScroll();
        pos = selected;
        requestLayout();
        invalidate();
    }

    public void setSelectedItemPosition(int position) {
        int size = data.size();
        selected = size == 0 ? 0 : Math.max(0, Math.min(position, size - 1));
        stopScroll();
        pos = selected;
        invalidate();
    }

    public int getCurrentItemPosition() {
        return selected;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }

    public void setOnWheelChangeListener(OnWheelChangeListener listener) {
        onWheelChangeListener = listener;
    }

    public void setVisibleItemCount(int count) {
        visibleItemCount = Math.max(1, count);
        requestLayout();
        invalidate();
    }

    public void setItemSpace(int space) {
        itemSpace = Math.max(0, space);
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public void setCurved(boolean curved) {
        this.curved = curved;
        invalidate();
    }

    public void setAtmospheric(boolean atmospheric) {
        this.atmospheric = atmospheric;
        invalidate();
    }

    public void setItemTextSize(int size) {
        textSize = size;
        requestLayout();
        invalidate();
    }

    public void setItemTextColor(int color) {
        textColor = color;
        invalidate();
    }

    public void setSelectedItemTextColor(int color) {
        selectedTextColor = color;
        invalidate();
    }

    private int itemHeight() {
        textPaint.setTextSize(textSize);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        return (int) Math.ceil(Math.max(fm.descent - fm.ascent, textSize)) + itemSpace;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        textPaint.setTextSize(textSize);
        float maxWidth = 0;
        for (Object item : data) {
            maxWidth = Math.max(maxWidth, textPaint.measureText(String.valueOf(item)));
        }
        int w = (int) Math.ceil(maxWidth) + getPaddingLeft() + getPaddingRight();
        int h = itemHeight() * visibleItemCount + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(w, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(h, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int size = data.size();
        int itemH = itemHeight();
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        // This stub always draws the two lines around the centre row, even when no items are set.
        // The library draws its indicator only after it is switched on with setIndicator(true).
        canvas.drawLine(getPaddingLeft(), centerY - itemH / 2f, getWidth() - getPaddingRight(), centerY - itemH / 2f, linePaint);
        canvas.drawLine(getPaddingLeft(), centerY + itemH / 2f, getWidth() - getPaddingRight(), centerY + itemH / 2f, linePaint);
        if (size == 0) {
            return;
        }
        float half = visibleItemCount / 2f;
        int first = (int) Math.floor(pos - half) - 1;
        int last = (int) Math.ceil(pos + half) + 1;
        for (int i = first; i <= last; i++) {
            int index = cyclic ? Math.floorMod(i, size) : i;
            if (index < 0 || index >= size) {
                continue;
            }
            float d = i - pos;
            if (Math.abs(d) > half + 0.5f) {
                continue;
            }
            float scale = 1f;
            // In this stub, curved only shrinks each row's text by the cosine of its distance from
            // the centre, down to 40% at the least. For example, with 5 visible rows (half 2.5), a
            // row 2 away is drawn at about 0.52 of the text size. The library instead rotates the
            // rows in 3D with a Camera.
            if (curved) {
                scale = Math.max(0.4f, (float) Math.cos(d / (half + 1) * Math.PI / 2));
            }
            textPaint.setTextSize(textSize * scale);
            textPaint.setColor(Math.abs(d) < 0.5f ? selectedTextColor : textColor);
            if (atmospheric) {
                textPaint.setAlpha((int) (255 * Math.max(0.2f, 1f - Math.abs(d) / (half + 1))));
            }
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            float y = centerY + d * itemH * scale - (fm.ascent + fm.descent) / 2f;
            canvas.drawText(String.valueOf(data.get(index)), centerX, y, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || data.isEmpty()) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stopScroll();
                downY = lastY = y;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (state != STATE_DRAGGING && Math.abs(y - downY) > touchSlop) {
                    setState(STATE_DRAGGING);
                }
                if (state == STATE_DRAGGING) {
                    float next = pos - (y - lastY) / itemHeight();
                    if (!cyclic) {
                        next = Math.max(0, Math.min(next, data.size() - 1));
                    }
                    lastY = y;
                    setPos(next);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (state == STATE_DRAGGING) {
                    velocityTracker.computeCurrentVelocity(1000, maxFling);
                    float vy = velocityTracker.getYVelocity();
                    if (Math.abs(vy) > minFling) {
                        fling(-vy);
                    } else {
                        scrollToItem(Math.round(pos));
                    }
                } else {
                    // A tap on a row above or below the centre scrolls that row to the centre.
                    float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
                    int rows = Math.round((y - centerY) / itemHeight());
                    if (rows != 0 || pos != Math.round(pos)) {
                        scrollToItem(Math.round(pos) + rows);
                    }
                }
                recycleTracker();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (state == STATE_DRAGGING) {
                    scrollToItem(Math.round(pos));
                }
                recycleTracker();
                return true;
        }
        return true;
    }

    private void recycleTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void fling(float velocity) {
        int itemH = itemHeight();
        int start = Math.round(pos * itemH);
        int min = cyclic ? Integer.MIN_VALUE / 2 : 0;
        int max = cyclic ? Integer.MAX_VALUE / 2 : (data.size() - 1) * itemH;
        scroller.fling(0, start, 0, (int) velocity, 0, 0, min, max);
        int end = Math.round(scroller.getFinalY() / (float) itemH) * itemH;
        if (!cyclic) {
            end = Math.max(0, Math.min(end, max));
        }
        scroller.setFinalY(end);
        setState(STATE_SCROLLING);
        postOnAnimation(scrollStep);
    }

    private void scrollToItem(int target) {
        if (!cyclic) {
            target = Math.max(0, Math.min(target, data.size() - 1));
        }
        int itemH = itemHeight();
        int start = Math.round(pos * itemH);
        scroller.startScroll(0, start, 0, target * itemH - start, 250);
        setState(STATE_SCROLLING);
        postOnAnimation(scrollStep);
    }

    private void stopScroll() {
        removeCallbacks(scrollStep);
        if (!scroller.isFinished()) {
            scroller.forceFinished(true);
        }
        if (state == STATE_SCROLLING) {
            setState(STATE_IDLE);
        }
    }

    private void setPos(float next) {
        if (next == pos) {
            return;
        }
        pos = next;
        invalidate();
        if (onWheelChangeListener != null) {
            onWheelChangeListener.onWheelScrolled(Math.round(pos * itemHeight()));
        }
    }

    private void setState(int next) {
        if (state != next) {
            state = next;
            if (onWheelChangeListener != null) {
                onWheelChangeListener.onWheelScrollStateChanged(next);
            }
        }
    }

    /** Ends a scroll on the nearest item and reports it. */
    private void settle() {
        int size = data.size();
        int item = Math.round(pos);
        selected = cyclic ? Math.floorMod(item, size) : Math.max(0, Math.min(item, size - 1));
        pos = selected;
        invalidate();
        setState(STATE_IDLE);
        if (onWheelChangeListener != null) {
            onWheelChangeListener.onWheelSelected(selected);
        }
        if (onItemSelectedListener != null) {
            onItemSelectedListener.onItemSelected(this, data.get(selected), selected);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopScroll();
        super.onDetachedFromWindow();
    }
}
