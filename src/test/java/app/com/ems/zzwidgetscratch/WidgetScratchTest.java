package app.com.ems.zzwidgetscratch;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.aigestudio.wheelpicker.WheelPicker;
import com.aigestudio.wheelpicker.widgets.WheelDatePicker;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;
import com.wunderlist.slidinglayer.SlidingLayer;

import me.tankery.lib.circularseekbar.CircularSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetScratchTest {
    static MotionEvent ev(int action, float x, float y, long down, long t) {
        return MotionEvent.obtain(down, t, action, x, y, 0);
    }
    static void idle(int ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    @Test
    public void all() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(a);
        a.setContentView(root);
        final WheelPicker w = new WheelPicker(a);
        List<String> data = new ArrayList<>();
        for (int i = 0; i < 50; i++) data.add(i + "cm");
        w.setData(data);
        w.setVisibleItemCount(5);
        w.setSelectedItemPosition(10);
        final List<String> log = new ArrayList<>();
        w.setOnItemSelectedListener((p, d, pos) -> log.add("sel " + d + " " + pos));
        w.setOnWheelChangeListener(new WheelPicker.OnWheelChangeListener() {
            public void onWheelScrolled(int o) { }
            public void onWheelSelected(int pos) { log.add("wsel " + pos); }
            public void onWheelScrollStateChanged(int s) { log.add("state " + s); }
        });
        root.addView(w, new FrameLayout.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
        final SlidingLayer layer = new SlidingLayer(a);
        layer.addView(new TextView(a), new FrameLayout.LayoutParams(-1, 200));
        layer.setOnScrollListener(o -> log.add("scroll " + o), 100);
        root.addView(layer, new FrameLayout.LayoutParams(-1, -2));
        idle(100);
        System.out.println("wheel size " + w.getWidth() + "x" + w.getHeight());
        // tap two rows below centre
        float cy = w.getHeight() / 2f;
        int rowH = w.getHeight() / 5;
        long t = SystemClock.uptimeMillis();
        w.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 100, cy + 2 * rowH, t, t));
        w.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 100, cy + 2 * rowH, t, t + 50));
        idle(1000);
        System.out.println(log + " pos=" + w.getCurrentItemPosition());
        assertEquals(12, w.getCurrentItemPosition());
        // drag up 3 rows slowly
        log.clear();
        t = SystemClock.uptimeMillis();
        w.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 100, cy, t, t));
        for (int i = 1; i <= 30; i++) { idle(30); w.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 100, cy - i * rowH / 10f, t, SystemClock.uptimeMillis())); }
        idle(300);
        w.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 100, cy - 3 * rowH, t, SystemClock.uptimeMillis()));
        idle(3000);
        System.out.println(log + " pos=" + w.getCurrentItemPosition());
        // fling
        log.clear();
        t = SystemClock.uptimeMillis();
        w.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 100, cy + 100, t, t));
        for (int i = 1; i <= 5; i++) { idle(10); w.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 100, cy + 100 - i * 40, t, SystemClock.uptimeMillis())); }
        w.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 100, cy - 100, t, SystemClock.uptimeMillis()));
        idle(5000);
        System.out.println(log + " pos=" + w.getCurrentItemPosition());

        // sliding layer
        log.clear();
        assertEquals(View.GONE, layer.getVisibility());
        layer.openLayer(true);
        assertTrue(layer.isOpened());
        idle(1000);
        System.out.println("open: " + log + " vis=" + layer.getVisibility() + " ty=" + layer.getTranslationY() + " h=" + layer.getHeight());
        log.clear();
        layer.closeLayer(true);
        idle(1000);
        System.out.println("close: " + log + " vis=" + layer.getVisibility());
        assertEquals(View.GONE, layer.getVisibility());
        assertTrue(log.contains("scroll 0"));

        // circular
        log.clear();
        CircularSeekBar c = new CircularSeekBar(a);
        c.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
            public void onProgressChanged(CircularSeekBar s, float p, boolean u) { log.add("c " + p + " " + u); }
            public void onStartTrackingTouch(CircularSeekBar s) { log.add("start"); }
            public void onStopTrackingTouch(CircularSeekBar s) { log.add("stop"); }
        });
        root.addView(c, new FrameLayout.LayoutParams(200, 200));
        idle(100);
        t = SystemClock.uptimeMillis();
        // right side of the ring: 90 degrees = 25
        c.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 190, 100, t, t));
        c.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 190, 100, t, t));
        c.setProgress(5);
        c.setEnabled(false);
        c.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 100, 190, t, t));
        System.out.println("circ: " + log);

        // indicator
        log.clear();
        IndicatorSeekBar isb = new IndicatorSeekBar(a);
        isb.setOnSeekChangeListener(new OnSeekChangeListener() {
            public void onSeeking(SeekParams sp) { log.add("seek " + sp.progress + " " + sp.fromUser); }
            public void onStartTrackingTouch(IndicatorSeekBar s) {}
            public void onStopTrackingTouch(IndicatorSeekBar s) {}
        });
        isb.setProgress(42);
        System.out.println("isb: " + log);

        // date
        WheelDatePicker dp = new WheelDatePicker(a);
        dp.setSelectedYear(1980); dp.setSelectedMonth(2); dp.setSelectedDay(31);
        final Date[] got = new Date[1];
        dp.setOnDateSelectedListener((p, d) -> got[0] = d);
        root.addView(dp, new FrameLayout.LayoutParams(-1, -2));
        idle(100);
        WheelPicker year = (WheelPicker) dp.getChildAt(0);
        float ycy = year.getHeight() / 2f; int yrow = year.getHeight() / 5;
        t = SystemClock.uptimeMillis();
        year.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 10, ycy + yrow, t, t));
        year.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 10, ycy + yrow, t, t));
        idle(1000);
        System.out.println("date: " + got[0]);
    }
}
