/*
 * Restricts a TimePicker's minute choice to quarter hours. Each constructor looks up the
 * platform's internal minute NumberPicker, reconfigures it to four entries labelled 00, 15, 30 and
 * 45, and stores it in minutePicker. The overridden getter and setter work in step indices 0 to 3
 * either way: when minutePicker is set the picker already holds indices, otherwise they convert to
 * and from real minutes by the interval.
 */
package com.evtetia.groupup.ui.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.List;

public class IntervalTimePicker extends TimePicker {
    private static final int TIME_PICKER_INTERVAL = 15;
    List<String> displayedValues;
    NumberPicker minutePicker;

    public IntervalTimePicker(Context context) {
        super(context);
        setTimePickerInterval(this);
    }

    public IntervalTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTimePickerInterval(this);
    }

    public IntervalTimePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTimePickerInterval(this);
    }

    // Looks up the internal minute picker by reflection and limits it to 15 minute steps
    @SuppressLint("NewApi")
    private void setTimePickerInterval(TimePicker timePicker) {
        try {
            // Uses a platform-internal id; if it is absent, the exception is caught, the picker
            // keeps ordinary minutes and getCurrentMinute/setCurrentMinute turn them into steps.
            minutePicker = (NumberPicker) timePicker.findViewById(Class
                    .forName("com.android.internal.R$id").getField("minute").getInt(null));
            minutePicker.setMinValue(0);
            // With an interval of 15 the range is 0 to 3, one value per step, matching the four
            // labels built below.
            minutePicker.setMaxValue((60 / TIME_PICKER_INTERVAL) - 1);
            displayedValues = new ArrayList<String>();
            for (int i = 0; i < 60; i += TIME_PICKER_INTERVAL) {
                displayedValues.add(String.format("%02d", i));
            }
            minutePicker.setDisplayedValues(displayedValues.toArray(new String[displayedValues.size()]));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Integer getCurrentMinute() {
        // Without the internal picker the real minute is divided, e.g. 37 gives step 2;
        // setCurrentMinute(2) then sets 30.
        return minutePicker != null ? super.getCurrentMinute()
                : super.getCurrentMinute() / TIME_PICKER_INTERVAL;
    }

    @Override
    public void setCurrentMinute(Integer currentMinute) {
        super.setCurrentMinute(minutePicker != null ? currentMinute
                : currentMinute * TIME_PICKER_INTERVAL);
    }
}
