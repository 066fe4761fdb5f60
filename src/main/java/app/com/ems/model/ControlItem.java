package app.com.ems.model;

import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Mutable state for one control row: index, level, layout, level label and selection flag.
 */
public class ControlItem {

    public int idx;
    public int level;

    public LinearLayout llControl;
    public TextView tvLevel;

    public boolean selected;
}
