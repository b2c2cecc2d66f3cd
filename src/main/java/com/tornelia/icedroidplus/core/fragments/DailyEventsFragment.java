/*
 * Shows one day's events for a chosen company, with one layout for tablets and another for phones.
 * loadFragment binds the views and then calls loadCompanies. That method posts to a web service on
 * a worker thread, builds the company list and its names, picks the first company and chains into
 * loadEvents. loadEvents posts the selected company and date and fills the list. The pickers, the
 * phone filter child fragment and the background tasks all share selectedDate, selectedCompany,
 * companyData, companyNames and eventData. loadEvents can only run after selectedCompany is set,
 * because its request reads that company's fields.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.DatePicker;
import com.tornelia.android.widget.OptionsPicker;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.activities.FloorPlansIceActivity;
import com.tornelia.icedroidplus.core.adapters.EventInfoAdapter;
import com.tornelia.icedroidplus.core.adapters.OptionsListAdapter;
import com.tornelia.icedroidplus.core.domain.CompanyInfo;
import com.tornelia.icedroidplus.core.domain.EventInfo;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

/**
 * Fragment for Daily Events
 */
public class DailyEventsFragment extends BaseIceFragment
{
	public static final String	TAG			= "DailyEventsFragment";

	/**
	 * Set in onAttach and used for theme drawables, the language id and the list adapter.
	 */
	private Context				context;

	/**
	 * Read only by the phone branch, which shows it in the header; it stays null when the fragment
	 * has no arguments.
	 */
	public String				title;								// Title from the fragment arguments

	// Tablet Components
	private TextViewPlus		dateHeader, companyHeader;
	/**
	 * On phones only date, imgDatePicker and company are bound, so dateHeader, companyHeader,
	 * dateLayout and floorPlans stay null there.
	 */
	private ImageView			imgDatePicker;
	private RelativeLayout		dateLayout;
	private TextViewPlus		date, company;
	private ButtonPlus			floorPlans;

	// Cellphone Component
	private RelativeLayout		filter;

	/**
	 * Visible while a request runs, with the list hidden in its place.
	 */
	private ProgressBar			filterProgress;
	private ListView			events;

	/**
	 * Starts from IceCalendarManager's current instance; the date picker replaces it.
	 */
	public DateTime				selectedDate	= IceCalendarManager.getInstance();
	/**
	 * Defaults to the first company that loadCompanies returns; the company picker replaces it.
	 */
	public CompanyInfo			selectedCompany;

	public List<CompanyInfo>	companyData;
	/**
	 * Built in the same order as companyData. The picker returns a name, which is mapped back to a
	 * company by the first entry with an equal name, so a duplicate name always resolves to the
	 * earlier company.
	 */
	public List<String> companyNames;
	public List<EventInfo>		eventData;
	
	// formats
	public final SimpleDateFormat dateFormat 	= IceCalendarManager.getSimpleDateFormat("yyyy-MM-dd");
	
	@Override
	public void onAttach(Activity a)
	{
		super.onAttach(a);
		context = a;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Without arguments, title stays null and the phone header shows empty text.
		if (getArguments() != null)
		{
			title = getArguments().getString("title");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return super.onCreateView(inflater, container, R.layout.daily_events_fragment_layout);
	}

	@Override
	protected void loadFragment()
	{
		// Device type picks the branch. On tablets the date and company fields open popups; on
		// phones a filter button opens a child fragment.
		if(Utility.isTabletDevice(getActivity()))
		{
			// Date Field
			dateHeader = ButterKnife.findById(view, R.id.dailyevents_dateheader);
			imgDatePicker = ButterKnife.findById(view, R.id.imgDatePicker);
			dateLayout = ButterKnife.findById(view, R.id.dailyEvents_date_layout);
			date = ButterKnife.findById(view, R.id.dailyevents_date);
			dateLayout.setBackgroundDrawable(mTheme.rectRoundCornerGradientForm(context));
			date.setHintTextColor(mTheme.textHintSelector(context));
			// The text field and the icon open the same date popup.
			date.setOnClickListener(dateFieldClickListener);
			imgDatePicker.setOnClickListener(dateFieldClickListener);
			
			// Company Field
			companyHeader = ButterKnife.findById(view, R.id.dailyevents_companyheader);
			company = ButterKnife.findById(view, R.id.dailyevents_company);
			company.setBackgroundDrawable(mTheme.rectRoundCornerGradientForm(context));
			company.setHintTextColor(mTheme.textHintSelector(context));
			company.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Get instance of layout inflater
		            LayoutInflater layoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            
		            // Inflate the custom layout/view
		            final View customView = layoutInflater.inflate(R.layout.options_picker_popup_layout, null, false);
		            
		            // Convert the configured popup size from dp to pixels
	            	int intendedPopupWidthTablet = getActivity().getResources().getInteger(R.integer.option_picker_popup_width);
	                int intendedPopupHeightTablet = getActivity().getResources().getInteger(R.integer.option_picker_popup_height);
	                // Converts the dp integers to pixels for this display; for example, 300 dp at
	                // density 2.0 gives 600 px, and the cast truncates any fraction.
	                final int optionPickerPopupWidthTablet = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedPopupWidthTablet, getActivity().getResources().getDisplayMetrics());
	            	final int optionPickerPopupHeightTablet = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedPopupHeightTablet, getActivity().getResources().getDisplayMetrics());
	                
		            // Focusable is true, so the popup takes key and touch focus while it is open.
		            final PopupWindow popup   = new PopupWindow(customView,optionPickerPopupWidthTablet,optionPickerPopupHeightTablet, true);
	                final OptionsPicker optionsPicker      = (OptionsPicker) customView.findViewById(R.id.optionspicker_picker);
	                
	                // Set adapter to picker
	                OptionsListAdapter adapter = new OptionsListAdapter(getActivity(), companyNames, company.getText().toString());
	                optionsPicker.setListAdapter(adapter,adapter.getSelectedPosition());
	                optionsPicker.setOnOptionSelectedListenerListener(new OptionsPicker.OnOptionSelectedListener() {
						
						@Override
						public void onOptionSelected(String selected) {
							
							// When no company's name matches, selectedCompany keeps its old value,
							// yet the field still shows the selected text.
							for(CompanyInfo c : companyData)
							{
								if(c.companyName.equals(selected))
								{
									selectedCompany = c;
									break;
								}
									
							}
							
							company.setText(selected);
							popup.dismiss();
							// Reloads the list for the new company with the current selectedDate.
							loadEvents();
						}
					});
	                
	                popup.setClippingEnabled(false);
	                // A non-null background lets the popup dismiss on touches outside it.
	                popup.setBackgroundDrawable(new BitmapDrawable());
	                
	                // The popup's left edge sits 90 dp left of the anchor's right edge. Its top
	                // sits half the popup height above the anchor's top. For example, with density
	                // 2, an anchor at x=100 px and width 400 px puts the popup at
	                // x=100+400-180=320. A 600 px popup with the anchor top at 500 px puts it at
	                // y=500-300=200. Clipping is off, so the popup may extend past the window.
	                int dropShadowDepth = (int) TypedValue.applyDimension
	                					(TypedValue.COMPLEX_UNIT_DIP, 90, getActivity().getResources().getDisplayMetrics());
	                
	                // Get location of anchor button (that's clicked) on the screen
					int[] topRightLocation = new int[2];
					company.getLocationInWindow(topRightLocation);
						
					// Show the popup at the right edge of the anchor, vertically offset by half its height
					popup.showAtLocation(company, Gravity.NO_GRAVITY , 
							topRightLocation[0] + company.getWidth() - dropShadowDepth, 
							topRightLocation[1] - optionPickerPopupHeightTablet/2);
				}
			});
			
			// Floor Plans Button
			floorPlans = ButterKnife.findById(view, R.id.dailyevents_floorplans);
			floorPlans.setBackgroundDrawable(mTheme.rectRoundCornerActiveColor(context));
			floorPlans.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Opens the floor plans screen with no extras.
					Intent intent = new Intent(getActivity(), FloorPlansIceActivity.class);
		    		getActivity().startActivity(intent);
				}
			});
		}
		else
		{
			// Header
			ButterKnife.findById(view, R.id.dailyevents_header).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));
			((ImageView) ButterKnife.findById(view, R.id.dailyevents_shadow)).setImageDrawable(mTheme.dropShadowHori(context));
			// The phone branch binds the same date, imgDatePicker and company fields, so the
			// shared load code can update them on both layouts.
			date = ButterKnife.findById(view, R.id.dailyevents_date);
			imgDatePicker = ButterKnife.findById(view, R.id.imgDatePicker);
			company = ButterKnife.findById(view, R.id.dailyevents_company);
			filter = ButterKnife.findById(view, R.id.dailyevents_filter);

			filter.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					DailyEventsFilterFragment filterFrag = new DailyEventsFilterFragment();
					// The child fragment gets a reference to this fragment and so has access to
					// its public fields and to loadEvents.
					filterFrag.parentFragment = DailyEventsFragment.this;
					FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
					// Replaces the contents of the filter container. The back stack entry lets
					// Back remove the filter again.
					fragmentTransaction.replace(R.id.dailyevents_filterfragment, filterFrag).addToBackStack("DailyEventsFilterFragment");
					fragmentTransaction.commit();
				}
			});

			((TextView) ButterKnife.findById(view, R.id.dailyevents_title)).setText(title);
		}

		// Filter Progress
		filterProgress = ButterKnife.findById(view, R.id.dailyevents_filterprogress);

		// List
		events = ButterKnife.findById(view, R.id.dailyevents_events);

		// Load
		loadCompanies();
	}

	@Override
	protected void setIceDescriptions()
	{
		// Only the tablet layout binds these three labels; on phones they are null.
		if(Utility.isTabletDevice(getActivity()))
		{
			dateHeader.setText(IceDescriptions.get("dailyevents", "dateLabel"));
			companyHeader.setText(IceDescriptions.get("dailyevents", "companyLabel"));
			floorPlans.setText(IceDescriptions.get("dailyevents", "floorPlansLabel"));
		}
	}

	private void loadCompanies()
	{
		// The task runs on the thread pool executor rather than the default serial one.
		new AsyncTask<Object, Object, Boolean>()
		{
			@Override
			protected void onPreExecute()
			{
				// The fields are disabled so that no picker can start another load while this one
				// runs.
				events.setVisibility(View.GONE);
				filterProgress.setVisibility(View.VISIBLE);

				date.setEnabled(false);
				company.setEnabled(false);
			}

			@Override
			protected Boolean doInBackground(Object... params)
			{
				// Fill Companies
				JSONBuilder getCompanies = new JSONBuilder();
				getCompanies.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
				getCompanies.addField("device", GlobalSettings.getInstance().deviceId);
				getCompanies.addField("guestID", GuestUserInfo.getInstance().guestUserId);

				// A blocking post on the worker thread; the JSON body carries language, device and
				// guest id.
				ServiceResponse r = Utility.post(GlobalSettings.getInstance().icsUrl + "WSDailyEvent.asmx/getCompaniesHavingEvents",
						getCompanies.toString());
				if(r.success())
				{
					// Replaces both lists, and companyNames is rebuilt from scratch in
					// companyData's order.
					companyData = CompanyInfo.parseJsonList(r.mResponse);
					
					companyNames = new ArrayList<String>();
					for(CompanyInfo c : companyData)
						companyNames.add(c.companyName);

					return true;
				}

				return false;
			}

			protected void onPostExecute(Boolean success)
			{
				// With no companies or a failed call no events load: the progress bar is hidden
				// and the fields stay disabled.
				if(success && companyData.size() > 0)
				{
					// The first company is the default selection; loadEvents then hides the
					// progress bar and re-enables the fields.
					selectedCompany = companyData.get(0);
					loadEvents();
				}
				else
				{
					filterProgress.setVisibility(View.GONE);
					events.setVisibility(View.VISIBLE);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void loadEvents()
	{
		new AsyncTask<Object, Object, Boolean>()
		{
			@Override
			protected void onPreExecute()
			{
				events.setVisibility(View.GONE);
				filterProgress.setVisibility(View.VISIBLE);
				

				date.setEnabled(false);
				company.setEnabled(false);
			}

			@Override
			protected Boolean doInBackground(Object... params)
			{
				// Fill Events
				JSONBuilder eventsParams = new JSONBuilder();
				eventsParams.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
				eventsParams.addField("device", GlobalSettings.getInstance().deviceId);
				// A company flagged allEvent sends an empty companyId instead of its own id.
				eventsParams.addField("companyId", selectedCompany.allEvent ? "" : selectedCompany.companyId);
				eventsParams.addField("guestId", GuestUserInfo.getInstance().guestUserId);
				// Prints with this pattern in UTC, whatever the selected date's zone is.
				DateTimeFormatter fmt = IceCalendarManager.getDateTimeFormat("E MMM d H:mm:ss yyyy z").withZoneUTC();
				DateTime now = DateTime.now();
				// Uses the chosen day with the current wall-clock time, so the UTC conversion
				// lands on the intended day in most time zones. On a daylight saving change
				// withDate moves a wall-clock time that the day skips forward instead of throwing.
				eventsParams.addField("date", fmt.print(now.withZoneRetainFields(selectedDate.getZone())
						.withDate(selectedDate.toLocalDate())));

				ServiceResponse r = Utility.post(GlobalSettings.getInstance().icsUrl + "WSDailyEvent.asmx/getCompanyEventsByDate",
						eventsParams.toString());
				if(r.success())
				{
					// eventData is replaced only on success; on failure the list keeps its
					// previous adapter.
					eventData = EventInfo.parseJsonList(r.mResponse);
					return true;
				}

				return false;
			}

			protected void onPostExecute(Boolean success)
			{
				if(success)
				{
					// The adapter and the field texts are set only while the fragment is attached
					// to an activity.
					if(getActivity() != null)
					{
						// The adapter gets companyData as well as the events.
						events.setAdapter(new EventInfoAdapter(context, eventData, companyData));
						// Shows selectedDate in the yyyy-MM-dd format held in dateFormat.
						date.setText(IceCalendarManager.printDateTimeForDisplay(selectedDate,dateFormat));
						company.setText(selectedCompany.companyName);
						imgDatePicker.setVisibility(View.VISIBLE);
					}
				}
				
				// The phone filter button appears after the first events load, whether or not that
				// load succeeded.
				if(!Utility.isTabletDevice(getActivity()))
					filter.setVisibility(View.VISIBLE);
				// Runs on success and on failure alike, so the progress bar always ends hidden and
				// both fields end enabled.
				filterProgress.setVisibility(View.GONE);
				events.setVisibility(View.VISIBLE);

				date.setEnabled(true);
				company.setEnabled(true);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	
	/**
	 * Shared by the date text field and its icon on tablets.
	 */
	private View.OnClickListener dateFieldClickListener  = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// Get instance of layout inflater
            LayoutInflater layoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            // Inflate the custom layout/view
            final View customView = layoutInflater.inflate(R.layout.date_picker_popup_layout, null);
            
            // Convert the configured popup size from dp to pixels
        	int intendedPopupWidthTablet = getActivity().getResources().getInteger(R.integer.date_picker_popup_width);
            int intendedPopupHeightTablet = getActivity().getResources().getInteger(R.integer.date_picker_popup_height);
            final int datePickerPopupWidthTablet = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedPopupWidthTablet, getActivity().getResources().getDisplayMetrics());
        	final int datePickerPopupHeightTablet = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedPopupHeightTablet, getActivity().getResources().getDisplayMetrics());
            
            final PopupWindow popup   = new PopupWindow(customView,datePickerPopupWidthTablet,datePickerPopupHeightTablet, true);
            final DatePicker datePicker      = (DatePicker) customView.findViewById(R.id.datePickerPopupLayout_datePicker);
            
            // Dates up to 100 years after the calendar's current instance can be picked.
            DateTime datetime = IceCalendarManager.getInstance().plusYears(100);
            datePicker.setLastAvailableDay(datetime);
            datePicker.setContext(getActivity());
            
            // The picker opens on the currently selected date.
            datePicker.setDate(selectedDate);
            // A tap on the picker's outside area closes the popup without changing the date.
            datePicker.outsideArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                }
            });
            
            datePicker.setOnDateChangedListener(new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged() {
                    // The text is set before selectedDate changes; after a successful load,
                    // loadEvents sets it again from selectedDate.
                    date.setText(IceCalendarManager.printDateTimeForDisplay(datePicker.selectedDate,dateFormat));
                   
                    selectedDate = datePicker.selectedDate;
                    popup.dismiss();
                   
                    // Call the method to fill the events list
                    loadEvents();
                }
            });
            
            popup.setClippingEnabled(false);
            popup.setBackgroundDrawable(new BitmapDrawable());
            
            int dropShadowDepth = (int) TypedValue.applyDimension
            					(TypedValue.COMPLEX_UNIT_DIP, 90, getActivity().getResources().getDisplayMetrics());
            
            // Get location of anchor button (that's clicked) on the screen
			int[] topRightLocation = new int[2];
			// Places the popup the same way as the company popup, but anchored on the date field.
			date.getLocationInWindow(topRightLocation);
				
			// Show the popup at the right edge of the anchor, vertically offset by half its height
			popup.showAtLocation(date, Gravity.NO_GRAVITY , 
					topRightLocation[0] + date.getWidth() - dropShadowDepth, 
					topRightLocation[1] - datePickerPopupHeightTablet/2);
		}
	};
}
