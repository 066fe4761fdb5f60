// Stand-in for com.warkiz.widget.IndicatorSeekBar (the IndicatorSeekBar library), which no registry
// here serves. A stand-in written from the app's calls: the framework SeekBar (its range comes from
// android:max, and android:min from API 26) that shows its value above the thumb and reports each
// change to an OnSeekChangeListener as SeekParams.
package com.warkiz.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.SeekBar;

/**
 * Unlike the library's IndicatorSeekBar, which is its own View with float progress, tick marks and
 * several indicator styles, this stub is a framework SeekBar. It only draws its integer progress
 * as plain text above the thumb.
 */
public class IndicatorSeekBar extends SeekBar {

    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnSeekChangeListener onSeekChangeListener;

    public IndicatorSeekBar(Context context) {
        this(context, null);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        indicatorPaint.setColor(Color.parseColor("#333333"));
        indicatorPaint.setTextAlign(Paint.Align.CENTER);
        indicatorPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        // Room above the bar for the value.
        Paint.FontMetrics fm = indicatorPaint.getFontMetrics();
        setPadding(getPaddingLeft(), getPaddingTop() + (int) Math.ceil(fm.descent - fm.ascent), getPaddingRight(), getPaddingBottom());
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                invalidate();
                if (onSeekChangeListener != null) {
                    // The SeekParams built here carries only the bar, the progress and fromUser,
                    // unlike the library's, which has more fields.
                    onSeekChangeListener.onSeeking(new SeekParams(IndicatorSeekBar.this, progress, fromUser));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (onSeekChangeListener != null) {
                    onSeekChangeListener.onStartTrackingTouch(IndicatorSeekBar.this);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (onSeekChangeListener != null) {
                    onSeekChangeListener.onStopTrackingTouch(IndicatorSeekBar.this);
                }
            }
        });
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        onSeekChangeListener = listener;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int min = Build.VERSION.SDK_INT >= 26 ? getMin() : 0;
        int range = getMax() - min;
        float fraction = range <= 0 ? 0f : (getProgress() - min) / (float) range;
        int trackWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float x = getPaddingLeft() + fraction * trackWidth;
        canvas.drawText(String.valueOf(getProgress()), x, -indicatorPaint.getFontMetrics().ascent, indicatorPaint);
    }
}
