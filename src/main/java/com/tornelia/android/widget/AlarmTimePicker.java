package com.tornelia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.EndlessTimePickerAdapter;
import com.tornelia.icedroidplus.core.adapters.TimePickerAdapter;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.IceNumberManager;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;

/**
 * Three scrolling lists for hour, minute and AM/PM; reports each change through
 * OnAlarmPickerChangedListener as internal-format strings.
 */
public class AlarmTimePicker extends RelativeLayout {
    public interface OnAlarmPickerChangedListener {
        /**
         * meridiem is null in 24-hour mode, otherwise always the fixed "AM" or "PM", never the
         * localized label.
         */
        public void onTimeChanged(String hour, String minute, String meridiem);
    }

    private Context context;	//Activity Context to pass to the time picker adapters
    private View view;	//XML layout for Alarm Time Picker widget

    private String time;
    public static final String TAG = "AlarmTimePicker";	//LogCat TAG string

    private TimePickerListView slvHours;	//Hour scroll list
    private TimePickerListView slvMinutes;	//Minute scroll list
    private TimePickerListView slvMeridiems;	//AM/PM scroll list

    //References to text value within ListViews
    private String AMString;
    private String PMString;

    //Current time to be reference as starting point for Hour, Minute, and AM/PM lists
    private DateTime dateTime;

    //Interface for holding OnTimePickerChangedListener closure
    private TimePickerListView.OnTimePickerChangedListener timePickerChangedListener;
    //Interface for providing updates for changed time
    private OnAlarmPickerChangedListener listener;

    //Theme methods and Background Drawables
    private IceThemeUtils mTheme = new IceThemeUtils();

    public AlarmTimePicker(Context context) {
        super(context);
        dateTime = IceCalendarManager.getInstance();

        // The listener field is read without a null check, so setOnAlarmPickerChangedListener must
        // be called before the user scrolls any list.
        timePickerChangedListener = new TimePickerListView.OnTimePickerChangedListener() {
            @Override
            public void onTimeChanged() {
                if (GlobalSettings.getInstance().is24Hour()) {
                    listener.onTimeChanged(
                            IceNumberManager.convertToInternal(slvHours.getCurrentValue()),
                            IceNumberManager.convertToInternal(slvMinutes.getCurrentValue()),
                            null);
                }
                else {
                    listener.onTimeChanged(
                            IceNumberManager.convertToInternal(slvHours.getCurrentValue()),
                            IceNumberManager.convertToInternal(slvMinutes.getCurrentValue()),
                            (slvMeridiems.getCurrentValue().equals(AMString) ? "AM" : "PM"));
                }
            }
        };

        this.context = context;
        build();
    }

    public AlarmTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        dateTime = IceCalendarManager.getInstance();

        timePickerChangedListener = new TimePickerListView.OnTimePickerChangedListener() {
            @Override
            public void onTimeChanged() {
                if (GlobalSettings.getInstance().is24Hour()) {
                    listener.onTimeChanged(
                            IceNumberManager.convertToInternal(slvHours.getCurrentValue()),
                            IceNumberManager.convertToInternal(slvMinutes.getCurrentValue()),
                            null);
                }
                else {
                    listener.onTimeChanged(
                            IceNumberManager.convertToInternal(slvHours.getCurrentValue()),
                            IceNumberManager.convertToInternal(slvMinutes.getCurrentValue()),
                            (slvMeridiems.getCurrentValue().equals(AMString) ? "AM" : "PM"));
                }
            }
        };

        // Context must be stored before build(), which inflates the layout with it.
        this.context = context;
        build();
    }

    //Method to set the time of the Time Picker
    public void setTime(DateTime time) {
        dateTime = time;
        calculateTimes();
    }

    //Getter method to get time
    public String getTime() {
        return time;
    }

    //Called by constructor to load in XML
    private void build() {
        // Localized AM/PM labels, which must match the meridiem list entries for the comparison in
        // the change listener to work.
        AMString = IceCalendarManager.printDateTimeForDisplay("AM", "a");
        PMString = IceCalendarManager.printDateTimeForDisplay("PM", "a");

        //inflate the Alarm Time Picker layout
        view = View.inflate(context, R.layout.alarm_picker_layout, null);

        //setup the ListViews
        slvHours = (TimePickerListView) ButterKnife.findById(view, R.id.alarmpickerlayout_hourlist);
        slvHours.setOnTimePickerChangedListener(timePickerChangedListener);
        slvMinutes = (TimePickerListView) ButterKnife.findById(view, R.id.alarmpickerlayout_minutelist);
        slvMinutes.setOnTimePickerChangedListener(timePickerChangedListener);
        slvMeridiems = (TimePickerListView) ButterKnife.findById(view, R.id.alarmpickerlayout_meridiemlist);
        slvMeridiems.setOnTimePickerChangedListener(timePickerChangedListener);

        ButterKnife.findById(view, R.id.alarmpickerlayout_hourtop).setBackgroundDrawable(mTheme.reverseBlackTransGradient(context));
        ButterKnife.findById(view, R.id.alarmpickerlayout_minutetop).setBackgroundDrawable(mTheme.reverseBlackTransGradient(context));
        ButterKnife.findById(view, R.id.alarmpickerlayout_meridiemtop).setBackgroundDrawable(mTheme.reverseBlackTransGradient(context));

        ButterKnife.findById(view, R.id.alarmpickerlayout_hourbottom).setBackgroundDrawable(mTheme.blackTransGradient(context));
        ButterKnife.findById(view, R.id.alarmpickerlayout_minutebottom).setBackgroundDrawable(mTheme.blackTransGradient(context));
        ButterKnife.findById(view, R.id.alarmpickerlayout_meridiembottom).setBackgroundDrawable(mTheme.blackTransGradient(context));

        // Runs after the lists are found and before addView, so the lists hold adapters when first
        // shown.
        calculateTimes();

        //add the layout to the Alarm Time Picker layout
        addView(view);
    }

    //Method used determine current Time, calculates valid times, and sets them to the adapters
    private void calculateTimes() {

        //Determines the current time
        int hour;
        if (GlobalSettings.getInstance().is24Hour())
            hour = dateTime.getHourOfDay();
        else
            hour = dateTime.get(DateTimeFieldType.hourOfHalfday());
        int minute = dateTime.getMinuteOfHour();
        // halfdayOfDay is 0 for AM and 1 for PM; adding 1 skips the blank first entry of the
        // meridiem list, so AM is position 1 and PM is 2.
        int meridiem = dateTime.get(DateTimeFieldType.halfdayOfDay())+1;

        IceLogger.d(TAG, "hour: " + hour + " minute: " + minute);

        if (!GlobalSettings.getInstance().is24Hour()) {
            // In 12-hour mode, minutes of 55 or more round up to the next hour, so 11:57 shows as
            // 12:00 and 12:58 as 1:00; the meridiem flips when 11 rounds up to 12.
            if (minute >= 55) {
                minute = 0;
                if (hour == 12) {
                    hour = 1;
                }
                else {
                    hour++;
                    if (hour == 12) {
                        meridiem = (meridiem == 1) ? 2 : 1;
                    }
                }
            }
        }

        List<String> hours = new ArrayList<String>();
        List<String> minutes = new ArrayList<String>();
        List<String> meridiems = new ArrayList<String>();

        // Very large base position so the endless lists can scroll far in both directions; it is
        // rounded down to a multiple of the list size so the offset lands on index 0.
        int max = 1073741823;

        //Creates a list of values for hours
        if (GlobalSettings.getInstance().is24Hour()) {
            for (int i=0; i<24; i++) {
                hours.add(IceNumberManager.formatNumber(i));
            }
        }
        else {
            // In 12-hour mode index 0 is "12" and indexes 1 to 11 hold 1 to 11, so hourOfHalfday
            // (0 for twelve o'clock) maps straight to its position.
            hours.add(Integer.toString(12));
            for (int i=1; i<12; i++) {
                hours.add(IceNumberManager.formatNumber(i));
            }
        }
        //Creates a list of values for minutes
        for (int i=0; i<60; i++) {
            minutes.add(IceNumberManager.formatNumber(i, "00"));
        }
        //Creates a list of values ofr meridiems (AM/PM)
        if (!GlobalSettings.getInstance().is24Hour()) {
            // Blank entries at both ends let AM and PM both sit in the middle of the visible list.
            meridiems.add("");
            meridiems.add(AMString);
            meridiems.add(PMString);
            meridiems.add("");
        }

        //Hours Adapter
        EndlessTimePickerAdapter hoursAdapter = new EndlessTimePickerAdapter(
                context,
                R.layout.alarm_picker_item,
                R.id.alarmPickerItem_item,
                hours,
                hour + (max - (max % hours.size()))
        );

        slvHours.setAdapter(hoursAdapter);
        // For example, with 12 hours, 1073741823 % 12 = 3, so the start is 1073741820 + hour, a
        // multiple of 12 plus the hour index.
        slvHours.setInitialTime(max - (max % hours.size()) + hour);

        //Minutes Adapter
        EndlessTimePickerAdapter minutesAdapter = new EndlessTimePickerAdapter(
                context,
                R.layout.alarm_picker_item,
                R.id.alarmPickerItem_item,
                minutes,
                minute + (max - (max % minutes.size()))
        );
        slvMinutes.setAdapter(minutesAdapter);
        slvMinutes.setInitialTime(max - (max % minutes.size()) + minute);

        //Meridiems Adapter
        TimePickerAdapter meridiemsAdapter = new TimePickerAdapter(
                context,
                R.layout.alarm_picker_item,
                R.id.alarmPickerItem_item,
                meridiems,
                meridiem
        );
        slvMeridiems.setAdapter(meridiemsAdapter);
        slvMeridiems.setInitialTime(meridiem);
    }
    //Used to ensure proper layout of content within widget
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    //OnAlarmPickerChangedListener setter method
    public void setOnAlarmPickerChangedListener(OnAlarmPickerChangedListener l) {
        listener = l;
    }
}
