/*
 * The start command (not part of the app; see README): runs the app under Robolectric, its host, from
 * SplashActivity with the API server stand-in and two suit stand-ins of each kind on this machine. The
 * app's own start runs (device registration, version check, routing); then it prints the activity it
 * lands on with its visible texts, and writes a PNG of that screen (system property start.png).
 */
package app.com.ems.host;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import app.com.ems.activity.SplashActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class Start {

    @Test
    public void start() throws Exception {
        System.out.println("API server stand-in: " + Host.start());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Suit.group("TENS EMS 1", "00:11:22:33:44:01").standBy();
        Suit.group("TENS EMS 2", "00:11:22:33:44:02").standBy();
        Suit.personal("E104 SUIT 1", "00:11:22:33:44:11").standBy();
        Suit.personal("E104 SUIT 2", "00:11:22:33:44:12").standBy();

        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (Intent next; ; ) {
            Host.idle();
            ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
            Host.idle();
            next = shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null) break;
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
        }
        Host.idle();

        System.out.println("Screen: " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        print(root);
        File png = new File(System.getProperty("start.png", "target/start-screen.png")).getAbsoluteFile();
        png.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG: " + png);
    }

    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                System.out.println("  " + text.getText());
            } else if (text instanceof EditText && text.getHint() != null) {
                System.out.println("  [" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
