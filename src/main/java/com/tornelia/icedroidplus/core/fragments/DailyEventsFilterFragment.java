/*
 * Lets the user pick a date and a company that filter a parent DailyEventsFragment's event list,
 * and writes each choice straight into that parent's public fields. The parentFragment field is
 * read throughout, so the creator must assign it before the view loads. loadFragment themes the
 * views, fills them from the parent's current selectedDate and selectedCompany, and wires popup
 * pickers for date and company. Done calls the parent's loadEvents and then pops this fragment off
 * the back stack, so the parent reloads with whatever date and company were last chosen here.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import butterknife.ButterKnife;

import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.DatePicker;
import com.tornelia.android.widget.OptionsPicker;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.OptionsListAdapter;
import com.tornelia.icedroidplus.core.domain.CompanyInfo;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class DailyEventsFilterFragment extends BaseIceFragment {

    public static final String TAG = "DailyEventsFilterFragment";
    private TextViewPlus title;
    private TextViewPlus dateHeader;
    private LinearLayout dailyEventDateLayout;
    private TextViewPlus companyHeader;
    private TextViewPlus company;
    private ButtonPlus done;
    private TextViewPlus date;
    /**
     * Shared state: this fragment reads and replaces the parent's selectedDate, selectedCompany
     * and companyNames, and it reads companyData and dateFormat, without keeping copies of its
     * own.
     */
    public DailyEventsFragment parentFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates through the base class, which later triggers loadFragment and
        // setIceDescriptions.
        return super.onCreateView(inflater, container, R.layout.daily_events_filter_fragment_layout);
    }

    @Override
    protected void loadFragment() {
        //Header
        ButterKnife.findById(view, R.id.dailyeventsfilter_header).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));

        //Title
        title = (TextViewPlus) ButterKnife.findById(view, R.id.dailyeventsfilter_title);
        title.setText(parentFragment.title);

        //Date label
        dateHeader = (TextViewPlus) ButterKnife.findById(view, R.id.dailyeventsfilter_dateheader);
        //date selector background
        dailyEventDateLayout = (LinearLayout) ButterKnife.findById(view, R.id.dailyeventsfilter_date_layout);

        //Date picker
        date = (TextViewPlus) ButterKnife.findById(view, R.id.dailyeventsfilter_date);
        dailyEventDateLayout.setBackgroundDrawable(mTheme.rectRoundCornerGradientForm(context));
        date.setHintTextColor(mTheme.textHintSelector(context));
        // Shows the parent's current date using the parent's format, so the field and the parent
        // stay in step when the page opens.
        date.setText(IceCalendarManager.printDateTimeForDisplay(parentFragment.selectedDate, parentFragment.dateFormat));
        date.setOnClickListener(dateFieldClickListener);

        ImageView imgDatePicker = (ImageView) ButterKnife.findById(view, R.id.imgDatePicker);
        // The calendar icon and the date text share one listener, so either one opens the same
        // date popup.
        imgDatePicker.setOnClickListener(dateFieldClickListener);

        //Company
        companyHeader = (TextViewPlus) ButterKnife.findById(view, R.id.dailyeventsfilter_companyheader);
        company = (TextViewPlus) ButterKnife.findById(view, R.id.dailyeventsfilter_company);

        company.setBackgroundDrawable(mTheme.rectRoundCornerGradientForm(context));
        company.setHintTextColor(mTheme.textHintSelector(context));
        // Shows the parent's current company; the popup adapter later matches this text against
        // companyNames to find the highlighted row.
        company.setText(parentFragment.selectedCompany.companyName);

        company.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View popupLayout = layoutInflater.inflate(R.layout.options_picker_popup_layout, null, false);

                int intendedPopupWidthTablet = getActivity().getResources().getInteger(R.integer.option_picker_popup_width);
                int intendedPopupHeightTablet = getActivity().getResources().getInteger(R.integer.option_picker_popup_height);

                // Converts the dp sizes from the integer resources into pixels, truncating the
                // result; for example, 300 dp at density 2.0 gives 600 px.
                int optionPickerPopupWidthTablet = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedPopupWidthTablet, getActivity().getResources().getDisplayMetrics());
                int optionPickerPopupHeightTablet = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedPopupHeightTablet, getActivity().getResources().getDisplayMetrics());

                // Creating the PopupWindow
                final PopupWindow popup = new PopupWindow(popupLayout, optionPickerPopupWidthTablet, optionPickerPopupHeightTablet, true);

                OptionsPicker optionsPicker = (OptionsPicker) popupLayout.findViewById(R.id.optionspicker_picker);

                // Passes the label's current text so the adapter can report the position of the
                // company that is already chosen.
                OptionsListAdapter adapter = new OptionsListAdapter(getActivity(), parentFragment.companyNames, company.getText().toString());
                optionsPicker.setListAdapter(adapter, adapter.getSelectedPosition());

                optionsPicker.setOnOptionSelectedListenerListener(new OptionsPicker.OnOptionSelectedListener() {
                    @Override
                    public void onOptionSelected(String option) {
                        //We assume each company name is unique
                        for (CompanyInfo company : parentFragment.companyData) {
                            // Only the first matching name is used; if none matches,
                            // selectedCompany keeps its old value while the label still changes
                            // below.
                            if (company.companyName.equals(option)) {
                                parentFragment.selectedCompany = company;
                                break;
                            }
                        }
                        // Here company is the TextViewPlus field again, because the loop
                        // variable's scope ended with the loop.
                        company.setText(option);
                        popup.dismiss();
                    }
                });


                popup.setClippingEnabled(false);
                popup.setBackgroundDrawable(new BitmapDrawable());
                // Centres the popup on the window; the company view only supplies the window
                // token.
                popup.showAtLocation(company, Gravity.CENTER, 0, 0);
            }
        });

        //done button
        done = (ButtonPlus) ButterKnife.findById(view, R.id.dailyeventsfilter_done);
        done.setBackgroundDrawable(mTheme.rectRoundCornerActiveColor(context));
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // loadEvents must run before the pop so the parent reloads with the date and
                // company chosen in this screen.
                parentFragment.loadEvents();

                // Returns to the parent at once instead of waiting for the pop to be scheduled.
                getFragmentManager().popBackStackImmediate();
            }
        });

        //Build company names
        parentFragment.companyNames = new ArrayList<String>();
        for (CompanyInfo company : parentFragment.companyData) {
            parentFragment.companyNames.add(company.companyName);
        }
    }

    @Override
    protected void setIceDescriptions() {
        // Uses the header and button fields assigned in loadFragment, so this must run after
        // loadFragment.
        dateHeader.setText(IceDescriptions.get("dailyevents", "dateLabel"));
        companyHeader.setText(IceDescriptions.get("dailyevents", "companyLabel"));
        done.setText(IceDescriptions.get("dailyevents", "doneLabel"));
    }

    /**
     * Kept as a field so the date text and the calendar icon both use the same handler.
     */
    private View.OnClickListener dateFieldClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupLayout = layoutInflater.inflate(R.layout.date_picker_popup_layout, null);
            int intendedPopupWidthTablet = getActivity().getResources().getInteger(R.integer.date_picker_popup_width);
            int intendedPopupHeightTablet = getActivity().getResources().getInteger(R.integer.date_picker_popup_height);

            int datePickerPopupWidthTablet = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedPopupWidthTablet, getActivity().getResources().getDisplayMetrics());
            int datePickerPopupHeightTablet = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedPopupHeightTablet, getActivity().getResources().getDisplayMetrics());

            // Creating the PopupWindow
            final PopupWindow popup = new PopupWindow(popupLayout, datePickerPopupWidthTablet, datePickerPopupHeightTablet, true);

            final DatePicker datePicker = (DatePicker) popupLayout.findViewById(R.id.datePickerPopupLayout_datePicker);
            // Limits the picker to dates up to 100 years past the DateTime that
            // IceCalendarManager.getInstance() returns.
            DateTime datetime = IceCalendarManager.getInstance().plusYears(100);
            datePicker.setLastAvailableDay(datetime);
            datePicker.setContext(getActivity());

            // Opens the picker on the parent's current date, so a popup closed without a change
            // leaves everything as it was.
            datePicker.setDate(parentFragment.selectedDate);

            datePicker.outsideArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // A tap outside the calendar closes the popup without touching selectedDate or
                    // the label.
                    popup.dismiss();
                }
            });

            datePicker.setOnDateChangedListener(new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged() {
                    date.setText(IceCalendarManager.printDateTimeForDisplay(datePicker.selectedDate, parentFragment.dateFormat));
                    // Both the label and the parent are updated from the same
                    // datePicker.selectedDate, so they cannot disagree when Done is pressed.
                    parentFragment.selectedDate = datePicker.selectedDate;
                    popup.dismiss();
                }
            });

            popup.setClippingEnabled(false);
            popup.setBackgroundDrawable(new BitmapDrawable());
            popup.showAtLocation(date, Gravity.CENTER, 0, 0);
        }
    };

}
