/*
 * A ScrollView that takes over a touch gesture only when the movement is mainly vertical, leaving
 * horizontal drags to its children.
 */
package app.com.ems.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ExpandableScrollView extends ScrollView {
    private GestureDetector mGestureDetector;

    public ExpandableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new YScrollDetector());

        // Turns off the faded edges drawn at the scroll ends.
        setFadingEdgeLength(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Both checks must pass. Example: a step of distanceX 10 and distanceY 4 makes the
        // detector return false, so the child keeps the gesture.
        return super.onInterceptTouchEvent(ev) && mGestureDetector.onTouchEvent(ev);
    }

    // Return false if we're scrolling in the x direction
    class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return (Math.abs(distanceY) > Math.abs(distanceX)) ;
        }
    }
}
