// Stand-in for com.aigestudio.wheelpicker.widgets.WheelDatePicker (the WheelPicker library), which
// no registry here serves. A stand-in written from the app's calls: three WheelPickers side by side
// (year, month, day) holding one date; the day wheel follows the month's length, and each settled
// change is reported as a Date.
package com.aigestudio.wheelpicker.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.aigestudio.wheelpicker.WheelPicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class WheelDatePicker extends LinearLayout implements WheelPicker.OnItemSelectedListener {

    public interface OnDateSelectedListener {
        void onDateSelected(WheelDatePicker picker, Date date);
    }

    private static final int FIRST_YEAR = 1900;
    private static final int LAST_YEAR = 2100;

    private final WheelPicker yearWheel;
    private final WheelPicker monthWheel;
    private final WheelPicker dayWheel;
    private OnDateSelectedListener onDateSelectedListener;

    public WheelDatePicker(Context context) {
        this(context, null);
    }

    public WheelDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        yearWheel = addWheel(context);
        monthWheel = addWheel(context);
        dayWheel = addWheel(context);
        List<String> years = new ArrayList<>();
        for (int y = FIRST_YEAR; y <= LAST_YEAR; y++) {
            years.add(String.valueOf(y));
        }
        yearWheel.setData(years);
        List<String> months = new ArrayList<>();
        for (int m = 1; m <= 12; m++) {
            months.add(String.valueOf(m));
        }
        monthWheel.setData(months);
        Calendar today = Calendar.getInstance();
        yearWheel.setSelectedItemPosition(today.get(Calendar.YEAR) - FIRST_YEAR);
        monthWheel.setSelectedItemPosition(today.get(Calendar.MONTH));
        updateDays();
        dayWheel.setSelectedItemPosition(today.get(Calendar.DAY_OF_MONTH) - 1);
    }

    private WheelPicker addWheel(Context context) {
        WheelPicker wheel = new WheelPicker(context);
        wheel.setOnItemSelectedListener(this);
        addView(wheel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return wheel;
    }

    /** Refills the day wheel with the days of the selected month, keeping the day where it fits. */
    private void updateDays() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(getYear(), monthWheel.getCurrentItemPosition(), 1);
        int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        int day = Math.min(dayWheel.getCurrentItemPosition() + 1, days);
        List<String> list = new ArrayList<>();
        for (int d = 1; d <= days; d++) {
            list.add(String.valueOf(d));
        }
        dayWheel.setData(list);
        dayWheel.setSelectedItemPosition(day - 1);
    }

    private int getYear() {
        return FIRST_YEAR + yearWheel.getCurrentItemPosition();
    }

    private Date getDate() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(getYear(), monthWheel.getCurrentItemPosition(), dayWheel.getCurrentItemPosition() + 1);
        return c.getTime();
    }

    @Override
    public void onItemSelected(WheelPicker picker, Object data, int position) {
        if (picker != dayWheel) {
            updateDays();
        }
        if (onDateSelectedListener != null) {
            onDateSelectedListener.onDateSelected(this, getDate());
        }
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        onDateSelectedListener = listener;
    }

    public void setSelectedYear(int year) {
        yearWheel.setSelectedItemPosition(year - FIRST_YEAR);
        updateDays();
    }

    /** month runs 1 to 12. */
    public void setSelectedMonth(int month) {
        monthWheel.setSelectedItemPosition(month - 1);
        updateDays();
    }

    public void setSelectedDay(int day) {
        dayWheel.setSelectedItemPosition(day - 1);
    }

    public void setCurved(boolean curved) {
        yearWheel.setCurved(curved);
        monthWheel.setCurved(curved);
        dayWheel.setCurved(curved);
    }

    public void setCyclic(boolean cyclic) {
        yearWheel.setCyclic(cyclic);
        monthWheel.setCyclic(cyclic);
        dayWheel.setCyclic(cyclic);
    }

    public void setAtmospheric(boolean atmospheric) {
        yearWheel.setAtmospheric(atmospheric);
        monthWheel.setAtmospheric(atmospheric);
        dayWheel.setAtmospheric(atmospheric);
    }

    public void setItemSpace(int space) {
        yearWheel.setItemSpace(space);
        monthWheel.setItemSpace(space);
        dayWheel.setItemSpace(space);
    }

    public void setItemTextSize(int size) {
        yearWheel.setItemTextSize(size);
        monthWheel.setItemTextSize(size);
        dayWheel.setItemTextSize(size);
    }

    public void setItemTextColor(int color) {
        yearWheel.setItemTextColor(color);
        monthWheel.setItemTextColor(color);
        dayWheel.setItemTextColor(color);
    }

    public void setSelectedItemTextColor(int color) {
        yearWheel.setSelectedItemTextColor(color);
        monthWheel.setSelectedItemTextColor(color);
        dayWheel.setSelectedItemTextColor(color);
    }
}
