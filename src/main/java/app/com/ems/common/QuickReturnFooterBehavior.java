/*
 * A CoordinatorLayout behavior that slides its view down out of sight after the content scrolls
 * more than one view height in one direction, and slides it back after the same distance the other
 * way. It reacts only to vertical nested scrolls and consumes none of the scroll.
 */
package app.com.ems.common;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

public class QuickReturnFooterBehavior extends CoordinatorLayout.Behavior<View> {
    private int mTotalDyDistance;
    private boolean hide = false;
    private int childHeight;

    public QuickReturnFooterBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int nestedScrollAxes) {
        // The height is read at each scroll start and used as the slide distance of both
        // animations.
        childHeight = child.getHeight();
        return (nestedScrollAxes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dx, int dy, int[] consumed) {
        // A change of direction restarts the count. Example: with height 100, dy of 40, 40 and 30
        // totals 110 and hides the view. A later dy of -20 resets the total to 0 and then to -20,
        // and the view shows again only once the total drops below -100.
        if ((dy > 0 && mTotalDyDistance < 0) || (dy < 0 && mTotalDyDistance > 0)) {
            mTotalDyDistance = 0;
        }
        mTotalDyDistance += dy;
        if (!hide && mTotalDyDistance > child.getHeight()) {
            hideView(child);
            hide = true;
        } else if (hide && mTotalDyDistance < -child.getHeight()) {
            showView(child);
            hide = false;
        }
    }

    private void hideView(View view) {
        // Slides from its resting place down by its own height over 300 ms.
        ObjectAnimator oa = ObjectAnimator.ofFloat(view, "translationY", 0, childHeight);
        oa.setDuration(300);
        oa.start();
    }

    private void showView(View view) {
        ObjectAnimator oa = ObjectAnimator.ofFloat(view, "translationY", childHeight, 0);
        oa.setDuration(300);
        oa.start();
    }
}
