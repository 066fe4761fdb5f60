/*
 * A WebChromeClient that shows a page's custom view, such as fullscreen video, over the whole
 * activity window. onShowCustomView wraps the view in a black holder that absorbs touches, adds
 * the holder to the window's decor view, sets the fullscreen window flag and saves the current
 * orientation. onHideCustomView undoes those steps and reports back through the saved callback.
 * mCustomView being non-null marks that a custom view is showing, so only one is shown at a time.
 */
package app.com.ems.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class FullscreenableChromeClient extends WebChromeClient {
        /**
         * Used for both the holder and the decor child, so each fills its parent.
         */
        private static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        private View mCustomView;
        private int mOriginalOrientation;
        private FrameLayout mFullscreenContainer;
        private CustomViewCallback mCustomViewCallback;
        private Activity mActivity = null;

        public FullscreenableChromeClient(Activity activity) {
            this.mActivity = activity;
        }

        @SuppressLint("NewApi")
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Below Ice Cream Sandwich nothing is set up, and only the superclass method runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // A second show request while one view is already showing is refused: its callback
                // is told at once that the view is hidden.
                if (mCustomView != null) {
                    callback.onCustomViewHidden();
                    return;
                }

                // Saved so onHideCustomView can restore it.
                mOriginalOrientation = mActivity.getRequestedOrientation();
                FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();
                mFullscreenContainer = new FullscreenHolder(mActivity);
                mFullscreenContainer.addView(view, COVER_SCREEN_PARAMS);
                decor.addView(mFullscreenContainer, COVER_SCREEN_PARAMS);
                mCustomView = view;
                setFullscreen(true);
                mCustomViewCallback = callback;
            }
            super.onShowCustomView(view, callback);
        }

        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            // The requested orientation is not used. Only the orientation saved on show is
            // restored on hide.
            onShowCustomView(view, callback);
        }

        @Override
        public void onHideCustomView() {
            if (mCustomView == null) {
                return;
            }

            // Must run before mCustomView is cleared, so setFullscreen can still reset the custom
            // view's system UI flags.
            setFullscreen(false);
            FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();
            decor.removeView(mFullscreenContainer);
            mFullscreenContainer = null;
            mCustomView = null;
            mCustomViewCallback.onCustomViewHidden();
            mActivity.setRequestedOrientation(mOriginalOrientation);
        }

        private void setFullscreen(boolean enabled) {
            Window window = mActivity.getWindow();
            WindowManager.LayoutParams winParams = window.getAttributes();
            final int bits = WindowManager.LayoutParams.FLAG_FULLSCREEN;
            if (enabled) {
                winParams.flags |= bits;
            } else {
                // Clears only the fullscreen bit and keeps every other window flag.
                winParams.flags &= ~bits;
                if (mCustomView != null) {
                    mCustomView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }
            window.setAttributes(winParams);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }

        private static class FullscreenHolder extends FrameLayout {
            public FullscreenHolder(Context ctx) {
                super(ctx);
                setBackgroundColor(ContextCompat.getColor(ctx, android.R.color.black));
            }

            @Override
            public boolean onTouchEvent(MotionEvent evt) {
                // Consumes every touch, so nothing passes through to the views beneath it in the
                // decor.
                return true;
            }
        }

    }
