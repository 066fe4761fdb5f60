/*
 * An XRecyclerView that, while expanded, measures the full height of its content and stores that
 * height in its layout params, so an enclosing scroll view can scroll it as one block. When not
 * expanded, it measures normally.
 */
package app.com.ems.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.jcodecraeer.xrecyclerview.XRecyclerView;

public class ExpandableHeightRecyclerView extends XRecyclerView {
    boolean expanded = false;

    public boolean isExpanded(){
        return expanded;
    }

    /**
     * Takes effect on the next measure pass, because the setter does not request a layout itself.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public ExpandableHeightRecyclerView(Context context) {
        super(context);
    }

    public ExpandableHeightRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableHeightRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (isExpanded())
        {
            // Calculate entire height by providing a very large height hint.
            // View.MEASURED_SIZE_MASK represents the largest height possible.
            int expandSpec = MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);

            ViewGroup.LayoutParams params = getLayoutParams();
            // Writing the measured height into the layout params makes the parent lay the view out
            // at its full height. getLayoutParams must be non-null, so the view must already have
            // a parent.
            params.height = getMeasuredHeight();
        }
        else{
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
