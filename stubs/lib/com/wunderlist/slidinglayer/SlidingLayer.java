// Stand-in for com.wunderlist.slidinglayer.SlidingLayer (the SlidingLayer library), which no
// registry here serves. A stand-in written from the app's calls: a FrameLayout that stays hidden
// while closed, slides up from the bottom on openLayer and back down on closeLayer (or when dragged
// down, while sliding is enabled), and reports how far it is open, in pixels, to its scroll
// listener; 0 is reported once it has fully closed.
package com.wunderlist.slidinglayer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingLayer extends FrameLayout {

    public interface OnScrollListener {
        void onScroll(int offset);
    }

    private static final long DURATION_MS = 250;

    private boolean opened;
    private boolean slidingEnabled = true;
    /** How far the layer is shown, 0 (closed) to 1 (open). */
    private float shown;
    private ValueAnimator animator;

    private OnScrollListener onScrollListener;
    /** The least change of the offset, in pixels, that is reported while the layer moves. */
    private int reportStep = 1;
    private int lastReported = -1;

    private final int touchSlop;
    private float downY;
    private float dragStartShown;
    private boolean dragging;

    public SlidingLayer(Context context) {
        this(context, null);
    }

    public SlidingLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setVisibility(GONE);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        setOnScrollListener(listener, 1);
    }

    /** Like setOnScrollListener(listener), reporting moves only once the offset has changed by step pixels. */
    public void setOnScrollListener(OnScrollListener listener, int step) {
        onScrollListener = listener;
        reportStep = Math.max(1, step);
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    public boolean isOpened() {
        return opened;
    }

    public void openLayer(boolean smoothAnim) {
        opened = true;
        setVisibility(VISIBLE);
        moveTo(1f, smoothAnim);
    }

    public void closeLayer(boolean smoothAnim) {
        opened = false;
        if (getVisibility() != VISIBLE) {
            return;
        }
        moveTo(0f, smoothAnim);
    }

    private void moveTo(final float target, boolean smooth) {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (!smooth || shown == target) {
            setShown(target);
            finishMove(target);
            return;
        }
        animator = ValueAnimator.ofFloat(shown, target);
        animator.setDuration((long) (DURATION_MS * Math.abs(target - shown)));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setShown((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    animator = null;
                    setShown(target);
                    finishMove(target);
                }
            }
        });
        animator.start();
    }

    private void finishMove(float target) {
        if (target == 0f) {
            setVisibility(GONE);
            report(0, true);
        } else if (getHeight() > 0) {
            report(getHeight(), true);
        }
    }

    private void setShown(float value) {
        shown = value;
        setTranslationY((1f - shown) * getHeight());
        int offset = Math.round(shown * getHeight());
        // 0 means closed, so it is reported only by finishMove.
        if (offset > 0) {
            report(offset, false);
        }
    }

    private void report(int offset, boolean always) {
        if (onScrollListener == null || offset == lastReported) {
            return;
        }
        if (always || lastReported < 0 || Math.abs(offset - lastReported) >= reportStep) {
            lastReported = offset;
            onScrollListener.onScroll(offset);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setTranslationY((1f - shown) * h);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!slidingEnabled || !opened) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getRawY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (ev.getRawY() - downY > touchSlop) {
                    startDrag(ev.getRawY());
                }
                break;
        }
        return dragging;
    }

    private void startDrag(float y) {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        dragging = true;
        downY = y;
        dragStartShown = shown;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!opened) {
            return false;
        }
        // An open layer takes the touches that land on it, so views behind it get none.
        if (!slidingEnabled || getHeight() == 0) {
            return true;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getRawY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && ev.getRawY() - downY > touchSlop) {
                    startDrag(ev.getRawY());
                }
                if (dragging) {
                    float next = dragStartShown - (ev.getRawY() - downY) / getHeight();
                    setShown(Math.max(0.01f, Math.min(1f, next)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // Dragged down by more than a third: the layer closes; otherwise it goes back.
                    if (shown < 2f / 3f) {
                        closeLayer(true);
                    } else {
                        moveTo(1f, true);
                    }
                }
                break;
        }
        return true;
    }
}
