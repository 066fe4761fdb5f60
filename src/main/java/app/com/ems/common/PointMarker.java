/*
 * A horizontal row of dot images that marks the current position among a number of items. Each
 * constructor shows one unselected dot. setSize rebuilds the row with one spaced dot per item and
 * reapplies the stored position. setPosition gives one dot the selected image and the rest the
 * normal image.
 */
package app.com.ems.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.com.ems.R;

/**
 * 슬라이드 또는 게시판 등을 삽입할때 위치를 표시하는 ViewGroup
 */
public class PointMarker extends LinearLayout {
    /**
     * In pixels. It is used for both the layout size and the minimum size, so the dots do not
     * scale with screen density.
     */
    static final int iconsize = 32;
    Context mContext;
    int pos_selected; //표시위치
    int mlistsize; //총 갯수

    @SuppressLint("NewApi")
    public PointMarker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initcontrol(context);
    }

    public PointMarker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initcontrol(context);
    }

    public PointMarker(Context context) {
        super(context);
        initcontrol(context);
    }

    protected void initcontrol(Context context){
        mContext = context;
        pos_selected = 0;
        this.setOrientation(LinearLayout.HORIZONTAL);

        ImageView  iv = new ImageView(mContext);
        iv.setImageResource(R.drawable.gallery_marker_icon);
        iv.setMinimumHeight(iconsize);
        iv.setMinimumWidth(iconsize);
        iv.setLayoutParams(new ViewGroup.LayoutParams(iconsize, iconsize));

        // Placeholder dot. mlistsize stays 0 here, so calling setPosition before setSize only
        // stores the index.
        addView(iv);
    }

    /**
     * 사이즈 설정
     * @param listsize
     */
    public void setSize(int listsize){
        mlistsize = listsize;
        // Old dots are removed first, so repeated calls do not add a second row.
        removeAllViews();
        for( int i = 0 ; i < mlistsize ;i++){
            ImageView  iv = new ImageView(mContext);
            iv.setMinimumHeight(iconsize);
            iv.setMinimumWidth(iconsize);
            iv.setImageResource(R.drawable.gallery_marker_icon);
            iv.setLayoutParams(new ViewGroup.LayoutParams(iconsize, iconsize));

            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // 8px on each side, so neighbouring dots sit 16px apart.
            lp.setMargins(8, 0, 8,  0);

            addView(iv,lp);

        }
        // Keeps the selection across resizes. Example: with the selection at 1, setSize(3) lights
        // the middle dot.
        setPosition(pos_selected);
    }

    /**
     * 표시 위치 설정
     * @param selected
     */
    public void setPosition(int selected){
        pos_selected = selected;
        for(int i = 0; i< mlistsize ;i++){
            ImageView iv = (ImageView)getChildAt(i);
            // An index outside 0 to mlistsize-1 leaves every dot unselected.
            if(i==pos_selected) {
                iv.setImageResource(R.drawable.gallery_marker_icon_on);
            }else{
                iv.setImageResource(R.drawable.gallery_marker_icon);
            }
        }
    }
}
