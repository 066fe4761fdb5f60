// Stand-in for com.warkiz.widget.OnSeekChangeListener (the IndicatorSeekBar library), which no
// registry here serves. A stand-in: the listener an IndicatorSeekBar reports to.
package com.warkiz.widget;

public interface OnSeekChangeListener {

    /** Called on every progress change. */
    void onSeeking(SeekParams seekParams);

    void onStartTrackingTouch(IndicatorSeekBar seekBar);

    void onStopTrackingTouch(IndicatorSeekBar seekBar);
}
