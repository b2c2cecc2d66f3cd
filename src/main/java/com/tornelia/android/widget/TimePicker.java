/*
 * A three-wheel time selector (hours, minutes in five-minute steps, AM/PM) placed inside a dialog
 * container. setContext must be called first: it stores the context and runs build, which inflates
 * the layout, applies theme backgrounds, picks the 24- or 12-hour pattern from GlobalSettings and
 * wires each wheel to updateTime. Until then format and the wheels are null, so setTime fails.
 * setTime and build both pass dateTime to calculateTimes, which rounds it onto the wheels and
 * fills timeDisplay and selectedTime. Each time a wheel stops, updateTime reads all wheels back
 * into dateTime and selectedTime, and setTimeRestrictions then recomputes which values the
 * adapters mark as valid.
 */
package com.tornelia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.EndlessTimePickerAdapter;
import com.tornelia.icedroidplus.core.adapters.TimePickerAdapter;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.IceNumberManager;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;

public class TimePicker extends RelativeLayout
{
        public static final String TAG = "TimePicker";
        private Context context;        
        
        /**
         * The inflated dialog container, added as a child of this layout at the end of build.
         */
        private View view;
        private TimePickerListView slvHours, slvMinutes, slvMeridiems;
        private EndlessTimePickerAdapter hoursAdapter, minutesAdapter;
        private TimePickerAdapter meridiemsAdapter;
        public TextViewPlus timeDisplay;
        public LinearLayout outsideArea;
        public ButtonPlus doneButton;
        /**
         * Display texts for AM, PM and the number 12, computed once in build. updateTime compares
         * wheel values against them, so they must match the strings calculateTimes puts into the
         * wheel lists.
         */
        private String AMString, PMString, hour12String;
        private IceThemeUtils mTheme = new IceThemeUtils();
        /**
         * The time the wheels reflect. setTime replaces it, and updateTime rewrites only its hour
         * and minute from the wheels, keeping its date and seconds.
         */
        public DateTime dateTime = IceCalendarManager.getInstance();
        /**
         * Bounds for selectable times; setTimeRestrictions does nothing unless both are set.
         */
        public DateTime restrictedStartTime, restrictedEndTime;
        /**
         * The chosen time as text, in H:mm or h:mm a depending on the 24-hour setting, rewritten
         * by calculateTimes and updateTime.
         */
        public String selectedTime;
        /**
         * Pattern used to parse strings in setTime; null until build runs.
         */
        private SimpleDateFormat format;
        
        /**
         * leadTime is in minutes; setTimeRestrictions adds it to now, which pushes the earliest
         * allowed start later.
         */
        public int leadTime = 0, extraTime = 0;
        
        public TimePicker(Context context)
        {
                super(context);
        }
        public TimePicker(Context contextKeeper, AttributeSet attrs)
        {
                super(contextKeeper, attrs);
        }
        /**
         * Must be called before either setTime overload, because build creates the wheels and
         * format that setTime and calculateTimes use.
         */
        public void setContext(Context activityContext)
        {
            this.context = activityContext;
            build();
        }
        /**
         * Parses the time with the current format and applies its hour, minute and second to today's date.
         * @param time
         */
        public void setTime(String time)
        {
                // Null or empty input leaves the current time and the wheels unchanged.
                if(time != null && !time.equals(""))
                {
                    IceLogger.d(TAG, "Time : " + time);
                    IceLogger.d(TAG, "format is :" + format.toPattern());
            
                        // Parsed with the locale-aware Joda formatter for the same pattern; text
                        // that does not match makes parseDateTime throw.
                        dateTime = IceCalendarManager.getDateTimeFormatWithLocale(format.toPattern()).parseDateTime(time);
                        dateTime = IceCalendarManager.getInstance().withHourOfDay(dateTime.getHourOfDay()).withMinuteOfHour(dateTime.getMinuteOfHour()).withSecondOfMinute(dateTime.getSecondOfMinute());
                        
                        calculateTimes();
                }
        }
        /**
         * Takes the DateTime as given, date included; null is ignored.
         */
        public void setTime(DateTime date)
        {
                if(date != null)
                {
                        dateTime = date;
                        calculateTimes();
                }
        }
        
        
        private void build()
        {

                // The layout is inflated into an IceDialogContainer that fills its parent, and
                // that container becomes the child view.
                IceDialogContainer contentView = new IceDialogContainer(context);
                contentView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));

                View.inflate(context, R.layout.time_picker_layout, contentView);
                view = contentView;
                
                // Each wheel gets a top fade, an active middle band and a bottom fade from the
                // theme.
                view.findViewById(R.id.timepickerlayout_hourtop).setBackgroundDrawable(mTheme.pickerListGradientUp(context));
                view.findViewById(R.id.timepickerlayout_minutetop).setBackgroundDrawable(mTheme.pickerListGradientUp(context));
                view.findViewById(R.id.timepickerlayout_meridiemtop).setBackgroundDrawable(mTheme.pickerListGradientUp(context));
                view.findViewById(R.id.timepickerlayout_hourmid).setBackgroundDrawable(mTheme.colorActiveBgGradient(context));
                view.findViewById(R.id.timepickerlayout_minutemid).setBackgroundDrawable(mTheme.colorActiveBgGradient(context));
                view.findViewById(R.id.timepickerlayout_meridiemmid).setBackgroundDrawable(mTheme.colorActiveBgGradient(context));
                view.findViewById(R.id.timepickerlayout_hourbot).setBackgroundDrawable(mTheme.pickerListGradientDown(context));
                view.findViewById(R.id.timepickerlayout_minutebot).setBackgroundDrawable(mTheme.pickerListGradientDown(context));
                view.findViewById(R.id.timepickerlayout_meridiembot).setBackgroundDrawable(mTheme.pickerListGradientDown(context));
                
                AMString = IceCalendarManager.printAmPmForDisplay("AM");
                PMString = IceCalendarManager.printAmPmForDisplay("PM");
                hour12String = IceNumberManager.formatNumber(12L);

                // format keeps the mode seen at build time, while calculateTimes, updateTime and
                // setTimeRestrictions re-read the setting on every call.
                if (GlobalSettings.getInstance().is24Hour())
                {
                    IceLogger.d(TAG, "format in 24 hour");
                    // These are the same patterns that calculateTimes and updateTime use to print
                    // selectedTime.
                    format = IceCalendarManager.getSimpleDateFormat("H:mm");
                }
                else
                {
                    IceLogger.d(TAG, "format in 12 hour");
                    format = IceCalendarManager.getSimpleDateFormat("h:mm a");
                }
                
                
                slvHours = (TimePickerListView) view.findViewById(R.id.timepickerlayout_hourlist);
                // Every wheel reports a stop through the same updateTime, which reads all three
                // wheels rather than only the one that moved.
                slvHours.setOnTimePickerChangedListener(new TimePickerListView.OnTimePickerChangedListener()
                {
                        @Override
                        public void onTimeChanged()
                        {
                                updateTime();
                        }
                });
                
                slvMinutes = (TimePickerListView) view.findViewById(R.id.timepickerlayout_minutelist);
                slvMinutes.setOnTimePickerChangedListener(new TimePickerListView.OnTimePickerChangedListener()
                {
                        @Override
                        public void onTimeChanged()
                        {
                                updateTime();
                        }
                });
                
                // Wired in both modes; in 24-hour mode its list is empty and updateTime never
                // reads it.
                slvMeridiems = (TimePickerListView) view.findViewById(R.id.timepickerlayout_meridiemlist);
                slvMeridiems.setOnTimePickerChangedListener(new TimePickerListView.OnTimePickerChangedListener()
                {
                        @Override
                        public void onTimeChanged()
                        {
                                updateTime();
                        }
                });
                
                // These labeled blocks only group the lookups; nothing breaks to these labels.
                time : {                        
                        timeDisplay = (TextViewPlus) view.findViewById(R.id.timepickerlayout_timedisplay);
                }
                
                done : {
                        // This class sets no click handlers on doneButton or outsideArea; both
                        // fields are public.
                        doneButton = (ButtonPlus) view.findViewById(R.id.timepickerlayout_done);
                        doneButton.setBackgroundDrawable(mTheme.rectRoundCornerTrans(context));
                        doneButton.setText(IceDescriptions.get("request", "timePickerDoneLabel"));
                }
                
                
                time_picker : {
                        outsideArea = (LinearLayout) view.findViewById(R.id.timepickerlayout_shadow);
                        view.findViewById(R.id.timepickerlayout_bg).setBackgroundDrawable(mTheme.popupWindowBg(context));
                        // An empty listener makes the panel clickable, so taps on it are consumed
                        // here and not passed to views beneath it.
                        view.findViewById(R.id.timepickerlayout_bg).setOnClickListener(new OnClickListener(){
							@Override public void onClick(View v){}});
                }
                
                // Runs after the wheels and timeDisplay are found, because calculateTimes fills
                // both.
                calculateTimes();
                addView(view);
        }
        
        /**
         * Rebuilds dateTime from the wheels after a scroll stops. Wheel texts go through
         * IceNumberManager.convertToInternal before parseInt, and the date and seconds stay as
         * they were.
         */
        private void updateTime()
        {
                if(GlobalSettings.getInstance().is24Hour()) {
                    // %2s pads the minute to a width of two; minute entries are already two digits
                    // from the 00 pattern.
                    timeDisplay.setText(String.format("%s:%2s", slvHours.getCurrentValue(), slvMinutes.getCurrentValue()));                                       
                   
                    dateTime = dateTime.withHourOfDay(Integer.parseInt(IceNumberManager.convertToInternal(slvHours.getCurrentValue())));
                    dateTime = dateTime.withMinuteOfHour(Integer.parseInt(IceNumberManager.convertToInternal(slvMinutes.getCurrentValue())));
                    selectedTime = IceCalendarManager.printDateTimeWithLocale(dateTime, "H:mm");
                } else {
                    timeDisplay.setText(String.format("%s:%2s %s", slvHours.getCurrentValue(), slvMinutes.getCurrentValue(), slvMeridiems.getCurrentValue()));
                    // 12 AM maps to hour 0 and 12 PM to hour 12, other PM hours get 12 added, and
                    // any other case uses the wheel hour as it is. For example, 12:05 AM gives
                    // 00:05 and 3:40 PM gives 15:40.
                    if (slvMeridiems.getCurrentValue().equals(AMString) && slvHours.getCurrentValue().equals(hour12String))
                    {
                        dateTime = dateTime.withHourOfDay(0);
                        dateTime = dateTime.withMinuteOfHour(Integer.parseInt(IceNumberManager.convertToInternal(slvMinutes.getCurrentValue())));
                    }
                    else if(slvMeridiems.getCurrentValue().equals(PMString))
                    {
                        if(slvHours.getCurrentValue().equals(hour12String)) {
                            dateTime = dateTime.withHourOfDay(Integer.parseInt(IceNumberManager.convertToInternal(slvHours.getCurrentValue())));                                                        
                        }
                        else {                            
                            dateTime = dateTime.withHourOfDay(Integer.parseInt(IceNumberManager.convertToInternal(slvHours.getCurrentValue())) + 12);
                        }
                        dateTime = dateTime.withMinuteOfHour(Integer.parseInt(IceNumberManager.convertToInternal(slvMinutes.getCurrentValue())));
                        
                    }
                    else {
                        // Reached for AM hours 1 to 11, and also when the meridiem wheel shows one
                        // of its blank padding rows.
                        dateTime = dateTime.withHourOfDay(Integer.parseInt(IceNumberManager.convertToInternal(slvHours.getCurrentValue())));
                        dateTime = dateTime.withMinuteOfHour(Integer.parseInt(IceNumberManager.convertToInternal(slvMinutes.getCurrentValue())));
                    }
                    selectedTime = IceCalendarManager.printDateTimeWithLocale(dateTime, "h:mm a");
                }
                // Runs after every wheel stop, so the valid minutes follow the newly selected
                // hour.
                setTimeRestrictions();
        }
        
        
        /**
         * Maps dateTime onto wheel positions (hour index, minute index minute/5, meridiem index),
         * recreates all three adapters, and sets timeDisplay and selectedTime from the rounded
         * values. dateTime itself is not changed.
         */
        private void calculateTimes()
        {        
            int currentHour = 0, currentMinute = 0, currentMeridiem = 0;
            
            if(GlobalSettings.getInstance().is24Hour()) {
                currentHour = dateTime.getHourOfDay();
            }else{
                // hourOfHalfday runs from 0 to 11, with 0 meaning 12 o'clock, which is why index 0
                // of hourList holds hour12String.
                currentHour = dateTime.get(DateTimeFieldType.hourOfHalfday());
            }
            currentMinute = dateTime.getMinuteOfHour();
            // Gives 1 for AM and 2 for PM, matching the positions of AMString and PMString in
            // meridiemList after its leading blank.
            currentMeridiem = dateTime.get(DateTimeFieldType.halfdayOfDay()) + 1;

            // In 12-hour mode 55 or later rounds up to the next hour, e.g. 11:57 shows 12:00 and
            // 12:58 shows 1:00; reaching 12 switches between AM and PM.
            if (!GlobalSettings.getInstance().is24Hour() && currentMinute >= 55)
            {
                    currentMinute = 0;
                    if (currentHour == 12)
                    {
                            currentHour = 1;
                    }
                    else
                    {
                            currentHour++;
                            if (currentHour == 12)
                            {
                                    // 3 - m swaps 1 and 2, flipping AM and PM.
                                    currentMeridiem = 3 - currentMeridiem;
                            }
                    }
            }
            else
            {
                    // Floors to a multiple of five, e.g. 37 becomes 35. In 24-hour mode 57 becomes
                    // 55, because the rounding up above applies only in 12-hour mode.
                    currentMinute = (int)Math.floor((double)currentMinute / 5) * 5;
                    if (currentMinute > 55)
                    {
                            currentMinute = 0;
                    }
            }          
            
            List<String> hourList = new ArrayList<String>();
            if (GlobalSettings.getInstance().is24Hour())
            {
                 for(int i = 0; i < 24 ; i++) {
                     hourList.add(IceNumberManager.formatNumber(i)); 
                 }
            } else {
                // The 12-hour list is 12, 1, …, 11, so each hourOfHalfday value is its own index.
                hourList.add(hour12String);
                for(int i = 1; i < 12; i++) {
                    hourList.add(IceNumberManager.formatNumber(i)); 
                }
            }
            
            List<String> minuteList = new ArrayList<String>();
            for(int i = 0; i < 60 ; i++) {
                // Twelve entries from 00 to 55, so minute m sits at index m/5.
                if(i % 5 == 0) minuteList.add(IceNumberManager.formatNumber(i, "00")); 
            }

            List<String> meridiemList = new ArrayList<String>();
            if(!GlobalSettings.getInstance().is24Hour())
            {
                // Blank rows pad both ends so that AM and PM can each be the second visible row,
                // which is the row the wheel treats as current.
                meridiemList.add("");
                meridiemList.add(AMString);
                meridiemList.add(PMString);
                meridiemList.add("");
            }
            
            // Start the endless lists near the middle, aligned to a full cycle
            int hourMultiplier = java.lang.Integer.MAX_VALUE / 2;       
            // Subtracting the remainder makes the start a whole multiple of the list size, so
            // start plus an index lands on that entry. With 24 hours, 1073741823 % 24 is 15,
            // giving 1073741808; with 12 hours the remainder is 3, giving 1073741820.
            int hourModulo = hourMultiplier % hourList.size();
            hourMultiplier -= hourModulo;
            
            // The same alignment for the twelve minute entries gives 1073741820.
            int minuteMultiplier = java.lang.Integer.MAX_VALUE / 2;
            int minuteModulo = minuteMultiplier % minuteList.size();
            minuteMultiplier -= minuteModulo;
            
            // The same position goes to the adapter and to setInitialTime, which selects the row
            // before it so this one becomes current. A rounded-up hour of 12 in 12-hour mode gives
            // 1073741832, a multiple of 12 like the offset of index 0.
            hoursAdapter = new EndlessTimePickerAdapter(context, R.layout.time_picker_item, R.id.timePickerItem_item, hourList, hourMultiplier + currentHour);
            slvHours.setAdapter(hoursAdapter);
            slvHours.setInitialTime(hourMultiplier + currentHour);
    
            
            minutesAdapter = new EndlessTimePickerAdapter(context, R.layout.time_picker_item, R.id.timePickerItem_item, minuteList, (currentMinute / 5) + minuteMultiplier);
            slvMinutes.setAdapter(minutesAdapter);
            slvMinutes.setInitialTime((currentMinute / 5) + minuteMultiplier);
            
            // The meridiem list is not endless; index 1 or 2 is used directly.
            meridiemsAdapter = new TimePickerAdapter(context, R.layout.time_picker_item, R.id.timePickerItem_item, meridiemList, currentMeridiem);
            slvMeridiems.setAdapter(meridiemsAdapter);
            slvMeridiems.setInitialTime(currentMeridiem);
            
            if(GlobalSettings.getInstance().is24Hour()) {
                // In 24-hour mode the hour index equals the hour of day, so no special case for 12
                // is needed.
                timeDisplay.setText(String.format("%s:%2s", hourList.get(currentHour), minuteList.get(currentMinute / 5)));
                selectedTime = IceCalendarManager.printDateTimeWithLocale(dateTime.withHourOfDay(Integer.parseInt(hourList.get(currentHour))).withMinuteOfHour(Integer.parseInt(minuteList.get(currentMinute / 5))), "H:mm" );
            } else {
                // hourList only has indexes 0 to 11, so an hour rounded up to 12 is displayed from
                // index 0.
                if (currentHour != 12)
                {
                        timeDisplay.setText(String.format("%s:%2s %s", hourList.get(currentHour), minuteList.get(currentMinute / 5), meridiemList.get(currentMeridiem)));
                        // Adds 12 hours for PM to the halfday hour.
                        selectedTime = IceCalendarManager.printDateTimeWithLocale(dateTime.withHourOfDay(currentHour).withMinuteOfHour(Integer.parseInt(minuteList.get(currentMinute / 5))).plusHours(meridiemList.get(currentMeridiem).equals(AMString) ? 0 : 12), "h:mm a");
                }
                else
                {
                        timeDisplay.setText(String.format("%s:%2s %s", hourList.get(0), minuteList.get(currentMinute / 5), meridiemList.get(currentMeridiem)));
                        // After rounding up to 12 the meridiem has already flipped: 11:57 AM
                        // becomes 12:00 PM with hour 12, and 11:57 PM becomes 12:00 AM with hour
                        // 0.
                        selectedTime = IceCalendarManager.printDateTimeWithLocale(dateTime.withHourOfDay(meridiemList.get(currentMeridiem).equals(AMString) ? 0 : 12).withMinuteOfHour(Integer.parseInt(minuteList.get(currentMinute / 5))), "h:mm a");
                }
            }
        }
        
        
        
        
        
        
        
        /**
         * Rebuilds the valid values of all three adapters from empty, using the restricted bounds,
         * the current time plus leadTime and the selected dateTime, then notifies the adapters.
         */
        public void setTimeRestrictions()
        {
                if(restrictedStartTime != null && restrictedEndTime != null)
                {
                    DateTime now = IceCalendarManager.getInstance().plusMinutes(leadTime);
                    
                    IceLogger.d(TAG, "lead: " + leadTime);
                    IceLogger.d(TAG, "now: " + IceCalendarManager.printDateTime(now));
                    IceLogger.d(TAG, "set: " + IceCalendarManager.printDateTime(dateTime));
                    DateTime newStart = restrictedStartTime;
                    IceLogger.d(TAG, "restricting start: " + IceCalendarManager.printDateTime(newStart));
                    // The effective start is the later of the restricted start and now plus
                    // leadTime. For example, a start of 08:00 with now at 09:12 and a leadTime of
                    // 30 gives 09:42.
                    if(newStart.isBefore(now))
                    {
                        newStart = now;
                        IceLogger.d(TAG, "adjusting start: " + IceCalendarManager.printDateTime(newStart));
                    }
                    DateTime newEnd = restrictedEndTime;
                    IceLogger.d(TAG, "restricting end: " + IceCalendarManager.printDateTime(newEnd));
           
                    hoursAdapter.validValues.clear();
                    if(GlobalSettings.getInstance().is24Hour()) {

                            for(int i = 0; i < 24; i++)
                            {
                                    // 24-hour mode compares only the hour of day, inclusive at
                                    // both ends, so a start of 09:42 and an end of 17:00 allow
                                    // hours 9 through 17.
                                    if(newStart.getHourOfDay() <= i && i <= newEnd.getHourOfDay())
                                            hoursAdapter.validValues.add(IceNumberManager.formatNumber(i));
                            }
                        
                    } else {
                        
                        // c starts at noon on the start's date and serves as the upper bound for
                        // AM hours or the lower bound for PM hours.
                        DateTime c =newStart.withHourOfDay(12).withMinuteOfHour(0).withSecondOfMinute(0);
                        
                        IceLogger.d(TAG, "setting up hour comparison: " + IceCalendarManager.printDateTime(c));
                        
                        // Only the half of the day that dateTime falls in is filled. If the start
                        // is PM while dateTime is AM, or the end is AM while dateTime is PM, no
                        // hours are added.
                        if (dateTime.get(DateTimeFieldType.halfdayOfDay()) == 0 )
                        {
                            IceLogger.d(TAG, "dateTime is AM");
                            if(newStart.get(DateTimeFieldType.halfdayOfDay()) == 0 )
                            {
                                IceLogger.d(TAG, "start is AM");
                                // The upper bound drops from noon to the end hour when the end
                                // falls before noon.
                                if(newEnd.isBefore(c)) c = c.withHourOfDay(newEnd.getHourOfDay());
                                for (int i=1;i<12;i++){
                                    IceLogger.d(TAG, "AM comparing " + newStart.getHourOfDay() + " <= "+ i +" <= " + c.getHourOfDay());
                                    if(newStart.getHourOfDay() <= i && i <= c.getHourOfDay()) {
                                        // The start hour counts only if its minute is 55 or less,
                                        // since the last minute slot is 55. A 9:57 start therefore
                                        // makes 10 the first valid hour.
                                        if(newStart.getHourOfDay() == i && newStart.getMinuteOfHour() <= 55){
                                            hoursAdapter.validValues.add(IceNumberManager.formatNumber(i));
                                        } else if (newStart.getHourOfDay() != i){
                                            hoursAdapter.validValues.add(IceNumberManager.formatNumber(i));
                                        }
                                    }
                                }
                                // 12 AM is hour 0 of the day, outside the 1 to 11 loop, so it is
                                // added separately and ends up last in the list.
                                if (newStart.getHourOfDay() == 0 && newStart.getMinuteOfHour() <= 55){
                                    hoursAdapter.validValues.add(hour12String);
                                }
                            }
                        }
                        else
                        {
                            IceLogger.d(TAG, "dateTime is PM");
                            IceLogger.d(TAG, "end: " +IceCalendarManager.printDateTime(newEnd));
                            if(newEnd.get(DateTimeFieldType.halfdayOfDay()) == 1 )
                            {
                                IceLogger.d(TAG, "end is PM");
                                // The lower bound rises from noon to the start hour when the start
                                // is after noon.
                                if(newStart.isAfter(c)) c = c.withHourOfDay(newStart.getHourOfDay());
                                for (int i=13;i<24;i++){
                                    IceLogger.d(TAG, "PM comparing " + c.getHourOfDay() + " <= "+ i +" <= " + newEnd.getHourOfDay());
                                    if(c.getHourOfDay() <= i && i <= newEnd.getHourOfDay()) {
                                        if(c.getHourOfDay() == i && c.getMinuteOfHour() <= 55){
                                            // PM hours 13 to 23 are stored as 1 to 11 to match the
                                            // 12-hour wheel texts.
                                            hoursAdapter.validValues.add(IceNumberManager.formatNumber(i-12));
                                        } else if (c.getHourOfDay() != i){
                                            hoursAdapter.validValues.add(IceNumberManager.formatNumber(i-12));
                                        }
                                    }
                                }
                                // 12 PM is added only while c's hour is still 12, which holds
                                // unless the start is at hour 13 or later.
                                if (c.getHourOfDay() == 12 && c.getMinuteOfHour() <= 55){
                                    hoursAdapter.validValues.add(hour12String);
                                }                                
                            }
                        }
                    }

                    minutesAdapter.validValues.clear();
                    // Minutes are tested against the selected hour on the start's date with
                    // seconds cleared. A slot is valid if it equals the start or the end, or lies
                    // strictly between them. For example, a start of 09:10, an end of 17:00 and a
                    // selected hour of 9 allow minutes 10 through 55.
                    DateTime c = newStart.withHourOfDay(dateTime.getHourOfDay()).withSecondOfMinute(0);
                    IceLogger.d(TAG, "setting up minute comparison: " + IceCalendarManager.printDateTime(c));
                    for(int i = 0; i < 60 ; i++) {
                        if(i % 5 == 0){
                            c = c.withMinuteOfHour(i);
                            if(newStart.isEqual(c))
                            {
                               
                                IceLogger.d(TAG, "start: " +IceCalendarManager.printDateTime(newStart) + " = " + IceCalendarManager.printDateTime(c));
                                minutesAdapter.validValues.add(IceNumberManager.formatNumber(i, "00"));
                            }
                            else if(newStart.isBefore(c) && newEnd.isAfter(c))
                            {
                                IceLogger.d(TAG, "between: " +IceCalendarManager.printDateTime(newStart) + " < " + IceCalendarManager.printDateTime(c) + " < " + IceCalendarManager.printDateTime(newEnd));
                                minutesAdapter.validValues.add(IceNumberManager.formatNumber(i, "00"));
                            }
                            else if(newEnd.isEqual(c))
                            {
                              
                                IceLogger.d(TAG, "end: " +IceCalendarManager.printDateTime(newEnd) + " = " + IceCalendarManager.printDateTime(c));

                                minutesAdapter.validValues.add(IceNumberManager.formatNumber(i, "00"));
                            }
                        }
                    }
                
                    meridiemsAdapter.validValues.clear();
                    // The meridiem check goes back to the unadjusted restricted start and compares
                    // it with now separately.
                    newStart = restrictedStartTime;
                    // AM is valid if the start is AM and either lies after now or now itself is
                    // AM.
                    if(newStart.get(DateTimeFieldType.halfdayOfDay()) == 0 ) //AM
                    {
                        if(newStart.isAfter(now))
                            meridiemsAdapter.validValues.add(AMString);
                        else
                        {
                            if(now.get(DateTimeFieldType.halfdayOfDay()) == 0) //NOW is AM
                                meridiemsAdapter.validValues.add(AMString);
                        }
                    }
                    // PM is valid if either bound is PM and the start or the end is at or after
                    // now. For example, a start of 08:00, an end of 17:00 and now at 14:00 allow
                    // PM but not AM.
                    if(newStart.get(DateTimeFieldType.halfdayOfDay()) == 1 || newEnd.get(DateTimeFieldType.halfdayOfDay()) == 1) //PM
                    {    
                        if(newStart.isAfter(now) || newStart.isEqual(now))
                            meridiemsAdapter.validValues.add(PMString);
                        else
                        {
                            if(newEnd.isAfter(now) || newEnd.isEqual(now))
                                meridiemsAdapter.validValues.add(PMString);
                        }
                    }
                                    
                    
                    // The adapters are refreshed only after all three valid lists have been
                    // rebuilt.
                    hoursAdapter.notifyDataSetChanged();
                    minutesAdapter.notifyDataSetChanged();
                    meridiemsAdapter.notifyDataSetChanged();
                }
        }
        
        
        /**
         * After the children are measured, reports the size from each measure spec as it is, so
         * the picker takes whatever size its parent offers.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            
            int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(measuredWidth, measuredHeight);
        } 
        
}
