/*
 * A ViewPager that fits its height to its content instead of taking the full height it is offered.
 * It first measures normally, then measures again with an AT_MOST height set to the taller of the
 * first child and the current page's fragment view, plus 50dp.
 */
package app.com.ems.common;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class ExpandableHeightPager extends ViewPager {

    public ExpandableHeightPager(Context context) {
        super(context);
    }

    public ExpandableHeightPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // AT_MOST means the layout asked for wrap_content. In that case the width is pinned
        // EXACTLY to the result of the first pass.
        boolean wrapContent = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST;

        View firstChild = getChildAt(0);
        if (firstChild == null || getAdapter() == null || getAdapter().getCount() == 0) {
            // No page to size to: the plain measure above stands.
            return;
        }

        int width = getMeasuredWidth();
        int height = firstChild.getMeasuredHeight();

        // Example: first child 400px, fragment view 520px, density 2 so 50dp is 100px, giving an
        // AT_MOST limit of 620px. The adapter's instantiateItem must return a Fragment for this
        // cast.
        super.onMeasure(wrapContent ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY) : widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(Math.max(height, measureFragment(((Fragment) getAdapter().instantiateItem(this, getCurrentItem())).getView())) + (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()), MeasureSpec.AT_MOST));
    }

    public int measureFragment(View view) {
        if (view == null)
            return 0;

        // Both specs of 0 mean UNSPECIFIED, so the view reports its natural height. A null view
        // counts as 0.
        view.measure(0, 0);
        return view.getMeasuredHeight();
    }
}
