package com.tornelia.android.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.DatePickerAdapter;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.joda.time.DateTimeConstants;

/**
 * Month calendar over a 42-cell grid; dates before firstAvailableDay or after lastAvailableDay
 * cannot be selected.
 */
public class DatePicker extends RelativeLayout {

    public interface OnDateChangedListener {
        public void onDateChanged();
    }

    private Context context; //Activity Context to pass to the DatePickerAdapter
    private View view; //XML layout for the Date Picker widget
    private static final int GRID_SIZE = 42; //42 days will be displayed as part of the Calendar view
    public static final String TAG = "DatePicker"; //LogCat TAG string
    private GridView dayGrid; //GridView containing the days of current month and overflow
    private TextViewPlus monthView; //TextView showing the displayed month
    private Button monthBack; //Button used to move to the previous month
    private Button monthForward; //Button used to move to the next month


    private DateTime dateTime; //Function base time for all date manipulate and business logic

    //Date declarations
    public DateTime firstAvailableDay; //First available day that can be selected
    public DateTime lastAvailableDay; //Last available day that can be selected
    public DateTime selectedDate; //Instance of DateTime class representing selected Date

    public LinearLayout outsideArea;	//LinearLayout for the area around the date picker window

    private OnDateChangedListener onDateChangedListener;	//Listener notified when the selected date changes

    //Today's date, reset to the start of the day
    private DateTime dateTimeToday;
    //Theme methods and Background Drawables
    private IceThemeUtils mTheme = new IceThemeUtils();
    public DatePicker(Context context) {
            super(context);
            dateTime = IceCalendarManager.getInstance();
            dateTimeToday = IceCalendarManager.getInstance();
            firstAvailableDay = IceCalendarManager.getInstance();
            // Defaults to the guest's check-out date; build() later moves it to 23:59:59.
            lastAvailableDay = GuestUserInfo.getInstance().checkOutDate;
            selectedDate = IceCalendarManager.getInstance();
    }

    public DatePicker(Context context, AttributeSet attrs) {
            super(context, attrs);
            dateTime = IceCalendarManager.getInstance();
            dateTimeToday = IceCalendarManager.getInstance();
            firstAvailableDay = IceCalendarManager.getInstance();
            lastAvailableDay = GuestUserInfo.getInstance().checkOutDate;
            selectedDate = IceCalendarManager.getInstance();
    }

    /**
     * The layout is only built here, not in the constructors, so this must be called once before
     * the picker is shown.
     */
    public void setContext(Context context) {
            this.context = context;
            build();
    }
    //Method to set date of DateTime class for calculating valid date ranges
    public void setDate(DateTime date) {
        IceLogger.d(TAG, "Setting date: " + date.toString());
        selectedDate = date;
        dateTime = date;
        updateGrid(0);
    }
    //Method to set first available date
    public void setFirstAvailableDay(DateTime firstDay) {
            firstAvailableDay = firstDay;
    }
    //Method to set last available date
    public void setLastAvailableDay(DateTime lastDay) {
            lastAvailableDay = lastDay;
    }
    //Called by setContext to load in XML
    private void build() {

            //inflate the Date Picker layout
            IceDialogContainer iceDialogContainer = new IceDialogContainer(context);
            iceDialogContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            View.inflate(context, R.layout.date_picker_layout, iceDialogContainer);
            view = iceDialogContainer;

            //Setup Grid View
            dayGrid = (GridView) ButterKnife.findById(view, R.id.datepicker_daygrid);

            monthBack = (Button) ButterKnife.findById(view, R.id.datepicker_monthback);
            monthForward = (Button) ButterKnife.findById(view, R.id.datepicker_monthforward);
            monthBack.setBackground(mTheme.calenderButtonOnclickBackground(context));
            monthForward.setBackground(mTheme.calenderButtonOnclickBackground(context));
            monthView = (TextViewPlus) ButterKnife.findById(view, R.id.datepicker_month);

            //Set day names
            ((TextView) ButterKnife.findById(view, R.id.datepicker_sunday)).setText(IceCalendarManager.printDateTimeForDisplay(IceCalendarManager.getInstance().withDayOfWeek(DateTimeConstants.SUNDAY), "E"));
            ((TextView) ButterKnife.findById(view, R.id.datepicker_monday)).setText(IceCalendarManager.printDateTimeForDisplay(IceCalendarManager.getInstance().withDayOfWeek(DateTimeConstants.MONDAY), "E"));
            ((TextView) ButterKnife.findById(view, R.id.datepicker_tuesday)).setText(IceCalendarManager.printDateTimeForDisplay(IceCalendarManager.getInstance().withDayOfWeek(DateTimeConstants.TUESDAY), "E"));
            ((TextView) ButterKnife.findById(view, R.id.datepicker_wednesday)).setText(IceCalendarManager.printDateTimeForDisplay(IceCalendarManager.getInstance().withDayOfWeek(DateTimeConstants.WEDNESDAY), "E"));
            ((TextView) ButterKnife.findById(view, R.id.datepicker_thursday)).setText(IceCalendarManager.printDateTimeForDisplay(IceCalendarManager.getInstance().withDayOfWeek(DateTimeConstants.THURSDAY), "E"));
            ((TextView) ButterKnife.findById(view, R.id.datepicker_friday)).setText(IceCalendarManager.printDateTimeForDisplay(IceCalendarManager.getInstance().withDayOfWeek(DateTimeConstants.FRIDAY), "E"));
            ((TextView) ButterKnife.findById(view, R.id.datepicker_saturday)).setText(IceCalendarManager.printDateTimeForDisplay(IceCalendarManager.getInstance().withDayOfWeek(DateTimeConstants.SATURDAY), "E"));

            //Reset the time to the start of the day (the last available day to the end of the day)
            dateTimeToday = dateTimeToday.withTime(0, 0, 0, 0);
            firstAvailableDay = firstAvailableDay.withTime(0, 0, 0, 0);
            // Moved to the end of the day so the whole last day stays inside the allowed range.
            lastAvailableDay = lastAvailableDay.withTime(23, 59, 59, 0);

            //method called when user taps a date on the Grid to select that date
            dayGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        DateTime dateToCompare = (DateTime) parent.getItemAtPosition(position);
                        DateTimeComparator dateOnlyComparator = DateTimeComparator.getDateOnlyInstance();
                        int comparatorResultOfLastAvailableDay = dateOnlyComparator.compare(dateToCompare, lastAvailableDay);

                        // The start is checked to the millisecond, against a start-of-day value,
                        // and the end by date only.
                        if (((DateTime) parent.getItemAtPosition(position)).getMillis() >= firstAvailableDay.getMillis() &&
                                comparatorResultOfLastAvailableDay <= 0) {
                            //unselect previous selection
                            for (int i=0; i<parent.getCount(); i++) {
                                View child = parent.getChildAt(i);
                                if (child != null) {
                                    child.setActivated(false);
                                }
                            }
                            selectedDate = (DateTime) parent.getItemAtPosition(position);
                            // Keeps the time of day from dateTime, since the grid dates carry only
                            // the date. On a daylight saving change withDate moves a time that the
                            // day skips forward instead of throwing.
                            selectedDate = dateTime.withZoneRetainFields(selectedDate.getZone()).withDate(selectedDate.toLocalDate());
                            //set current selection
                            view.setActivated(true);

							//notify the listener of the new selection
                            if (onDateChangedListener != null) {
                                onDateChangedListener.onDateChanged();
                            }
                        }
                    }
            });
            //method called when user taps the arrow button to go to previous month
            monthBack.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //Update the grid to the previous month
                        updateGrid(-1);
                    }
            });
            //method called when user taps the arrow button to go forward a month
            monthForward.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateGrid(1);
                    }
            });

            //area around the calendar window
            outsideArea = (LinearLayout) ButterKnife.findById(view, R.id.datepicker_shadow);
            ButterKnife.findById(view, R.id.datepicker_bg).setBackgroundDrawable(mTheme.popupWindowBg(context));

            //Consume clicks on the calendar background
            ButterKnife.findById(view, R.id.datepicker_bg).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            //load the current month into the Grid
            updateGrid(0);
            //add view for inflation
            addView(view);
    }
    //Used to ensure proper layout of content within widget
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);
    }
    //Builds the grid adapter in the background and updates the Grid and Month View on completion
    class UpdateGridAsyncTask extends AsyncTask<Integer, Void, DatePickerAdapter> {
        @Override
        protected void onPreExecute() {
                super.onPreExecute();
        }
        @Override
        protected DatePickerAdapter doInBackground(Integer... params) {
                //add or subtract months from the dateTime class
                dateTime = dateTime.plusMonths(params[0]);

                //now that range is considered get a list of valid dates
                List<DateTime> dates = calculateDates();

                //use the dates as values for the DatePickerAdapter
                DatePickerAdapter adapter = new DatePickerAdapter(
                                context,
                                dates,
                                selectedDate
                );
                adapter.firstAvailableDay = firstAvailableDay;
                adapter.lastAvailableDay = lastAvailableDay;
                return adapter;
        }
        //take results from doInBackground to complete the layout tasks
        @Override
        protected void onPostExecute(DatePickerAdapter adapter) {
                super.onPostExecute(adapter);
                DateTime localDateTime = new DateTime(dateTime);

                //display the current month
                IceLogger.d(TAG, "Current date: " +  IceCalendarManager.printDateTime(localDateTime));
                SimpleDateFormat format = IceCalendarManager.getSimpleDateFormat("MMMM yyyy");
                monthView.setText(IceCalendarManager.printDateTimeForDisplay(localDateTime, format));

                dayGrid.setAdapter(adapter);

//		If current month and year selected, do not show previous arrow, else show previous arrow
                if (dateTime.getMonthOfYear() <= IceCalendarManager.getInstance().getMonthOfYear() &&
                        dateTime.getYear() <= IceCalendarManager.getInstance().getYear() &&
                        !(dateTime.isAfter(lastAvailableDay))) {
                    monthBack.setVisibility(View.INVISIBLE);
                }
                else {
                    monthBack.setVisibility(View.VISIBLE);
                }
        }
    }
    //Move the calendar by the given number of months and refresh the grid
    private void updateGrid(int forwardBackMonths) {
        new UpdateGridAsyncTask().execute(forwardBackMonths);
    }
    //calculate the full set of dates for the grid, including overflow days from the previous and next month
    private List<DateTime> calculateDates() {
            List<DateTime> dates = new ArrayList<DateTime>();

            DateTime localDateTime = new DateTime(dateTime); //copy of the displayed month
            // Day 1 of the displayed month keeps its time of day.
            localDateTime = localDateTime.dayOfMonth().setCopy(1); //first day of the displayed month

            //go back to the Sunday on or before the first of the month
            while (localDateTime.getDayOfWeek() != DateTimeConstants.SUNDAY) {
                localDateTime = localDateTime.plusDays(-1);
            }

            //add the trailing days of the previous month
            while (localDateTime.getDayOfMonth() != 1) {
                dates.add(localDateTime);
                localDateTime = localDateTime.plusDays(1);
            }

            dates.add(localDateTime); //add the first of the displayed month
            localDateTime = localDateTime.plusDays(1);

            //continue until the displayed month ends
            while (localDateTime.getDayOfMonth() != 1) {
                dates.add(localDateTime);
                localDateTime = localDateTime.plusDays(1);
            }

            //continue adding next month until grid is GRID_SIZE (42)
            for (int i=dates.size(); i<GRID_SIZE; i++) {
                dates.add(localDateTime);
                localDateTime = localDateTime.plusDays(1);
            }
            return dates;
    }
    //OnDateChangedListener setter method
    public void setOnDateChangedListener(OnDateChangedListener l) {
            onDateChangedListener = l;
    }
}
