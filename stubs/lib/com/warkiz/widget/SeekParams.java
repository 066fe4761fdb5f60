// Stand-in for com.warkiz.widget.SeekParams (the IndicatorSeekBar library), which no registry here
// serves. A stand-in: the values an IndicatorSeekBar hands to OnSeekChangeListener.onSeeking.
package com.warkiz.widget;

public class SeekParams {

    /** The seek bar that moved. */
    public IndicatorSeekBar seekBar;
    /** Its progress now. */
    public int progress;
    /** True when the user moved it. */
    public boolean fromUser;

    SeekParams(IndicatorSeekBar seekBar, int progress, boolean fromUser) {
        this.seekBar = seekBar;
        this.progress = progress;
        this.fromUser = fromUser;
    }
}
