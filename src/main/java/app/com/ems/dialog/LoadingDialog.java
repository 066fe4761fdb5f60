/*
 * Full-screen progress dialog that cannot be dismissed by the user and plays the frame animation
 * from its layout while shown.
 */
package app.com.ems.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.com.ems.R;

public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.DialogCustomTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView; requesting a window feature after content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_progress);

        // Neither back nor outside taps close it, so the code that shows it must call dismiss.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        getWindow().setLayout(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);

        ImageView loadingImage = (ImageView) findViewById(R.id.ivloading);
        // The cast requires the layout's ivloading image to be an AnimationDrawable.
        AnimationDrawable loadingframe = (AnimationDrawable) loadingImage.getDrawable();
        loadingframe.start();

    }

}
