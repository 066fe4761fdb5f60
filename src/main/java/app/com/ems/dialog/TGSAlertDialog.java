/*
 * AlertDialog variant whose window leaves the screen behind it undimmed; everything else comes
 * from the support library dialog.
 */
package app.com.ems.dialog;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.Window;
import android.view.WindowManager;

public class TGSAlertDialog extends AlertDialog {

    public TGSAlertDialog(@NonNull Context context) {
        super(context);
        Window window = getWindow();

        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }
}
