/*
 * Shows flight statistics for one airport, filtered by airline, time range and departures or
 * arrivals. loadFragment first starts getData, whose worker thread fetches the airport list, picks
 * a default airport, sets the airline to the "all" label and calls loadFlightStats; every later
 * filter change also ends in loadFlightStats. That method posts the filter as JSON on a new thread
 * and, back on the UI thread, fills the details list or shows the no-results message. On tablets
 * the filters are edited in popup pickers and radio buttons; on phones a header opens
 * FlightStatsFilterFragment, which reports the new values back through a listener. The selected*
 * fields are the shared filter state, and uniqueLoadId lets only the newest request update the
 * screen.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.tornelia.android.widget.FlightStatInfoPicker;
import com.tornelia.android.widget.RadioButtonPlus;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.AirlineInfoAdapter;
import com.tornelia.icedroidplus.core.adapters.AirportListAdapter;
import com.tornelia.icedroidplus.core.adapters.FlightHistoryInfoAdapter;
import com.tornelia.icedroidplus.core.adapters.TimeRangeAdapter;
import com.tornelia.icedroidplus.core.domain.AirportInfo;
import com.tornelia.icedroidplus.core.domain.AirportList;
import com.tornelia.icedroidplus.core.domain.FlightHistoryInfo;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.IceNumberManager;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

public class FlightStatsFragment extends BaseIceFragment {

	/**
	 * Tag passed to the logger and returned by getIdentifierTag.
	 */
	private static final String TAG = "FlighStatsFragment";
	
	private TextViewPlus departuresLabel;
	private LinearLayout content;
	private TextViewPlus arrivalsLabel;
	private TextViewPlus timeRange;
	private TextViewPlus timeRangeLabel;
	private TextViewPlus airlineLabel;
	private TextViewPlus airline;
	private PopupWindow timeRangePopup;
	private PopupWindow airlinePopup;
	
	private PopupWindow airportPopup;
	private RadioButtonPlus arrivalsButton;
	private RadioButtonPlus departuresButton;
	private ProgressBar progress;
	private AirportList airportList;
	private TextViewPlus airport;
	private TextViewPlus airportLabel;

	private List<String> airlines;
	private ProgressBar filterProgress;

	private LinearLayout details;
	private ListView detailsStats;
	private LinearLayout errorWrapper;
	private TextViewPlus errorText;
	/**
	 * Holds the localized label text rather than a code; loadFlightStats compares it against the
	 * current departures label to pick the service type.
	 */
	private String selectedType = IceDescriptions.get("flightstats", "departuresLabel");
	private AirportInfo selectedAirport;
	private String selectedAirline;
	private String selectedTimeRange;
	/**
	 * Id of the most recent loadFlightStats request; a response whose id no longer matches is
	 * dropped.
	 */
	private UUID uniqueLoadId;
	/**
	 * Last parsed service result; it is handed to the airline picker and the filter fragment along
	 * with airlines.
	 */
	private List<FlightHistoryInfo> flightHistoryInfoList;
	private LinearLayout contentHeader;
	private TextViewPlus title;
	private TextViewPlus type;
	private String titleLabel;
	/**
	 * "d" selects the departures icon in UpdateFlightStateIcon; any other value shows arrivals. On
	 * phones it is replaced by the value the filter fragment returns.
	 */
	private String selectedTypeCode = "d";

	/**
	 * Stores the heading that the phone layout writes into its title view.
	 */
	public FlightStatsFragment(String title) {

		titleLabel = title;
	}

	/**
	 * Leaves titleLabel null, so the phone title is set to null text.
	 */
	public FlightStatsFragment() {
		super();
	}

	@Override
	public String getIdentifierTag() {

		return TAG;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The base call inflates the layout into the inherited view field, which loadFragment and
		// the helpers later search for child views.
		super.onCreateView(inflater, container, R.layout.flight_stats_fragment_layout);
		return view;
	}

	@Override
	public void loadFragment() {

		// Only starts the background fetch; its UI callbacks run later and use the views that the
		// rest of this method binds.
		getData();
		// Tablet and phone layouts carry different widgets, so each branch binds only the ids its
		// layout has, and the fields the other branch uses stay null.
		if (Utility.isTabletDevice(getActivity())) {
			
			//progress
			filterProgress = (ProgressBar) view.findViewById(R.id.flightstatsfragment_filterprogress);
			
			//airport
			airportLabel = (TextViewPlus) view.findViewById(R.id.flightstatsfragment_airportlabel);
			airport = (TextViewPlus) view.findViewById(R.id.flightstatsfragment_airport);
			airport.setBackgroundDrawable(mTheme.rectRoundCornerGradientForm(context));
			airport.setHintTextColor(mTheme.textHintSelector(context));
			airport.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            View popupView = layoutInflater.inflate(R.layout.flight_stats_info_picker_popup_layout, null, false);
		            // The integer resources are read as dp and converted to pixels for the popup
		            // size.
		            int pixelWidthTablet = getActivity().getResources().getInteger(R.integer.flight_stats_popup_width);
		            int pixelHeightTablet = getActivity().getResources().getInteger(R.integer.flight_stats_popup_height);
		            int dipWidthTablet = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixelWidthTablet,
		            		getActivity().getResources().getDisplayMetrics());
		            int dipHeightTablet = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixelHeightTablet,
		            		getActivity().getResources().getDisplayMetrics());
	                // Passing true makes the popup focusable so it takes input while open.
	                airportPopup = new PopupWindow(popupView, 
	                  		dipWidthTablet, 
	                  		dipHeightTablet,
	                  		true);    
	                
	                FlightStatInfoPicker picker = (FlightStatInfoPicker) popupView.findViewById(R.id.flightstatinfo_picker);
	                // The adapter receives the current airport so the picker can open with that
	                // row selected.
	                AirportListAdapter adapter = new AirportListAdapter(getActivity(), airportList, selectedAirport);
	                picker.setListAdapter(adapter, adapter.getSelectedPosition());
	                picker.setOnFlightStatInfoChangedListener(new FlightStatInfoPicker.OnFlightStatInfoChangedListener() {
						
						@Override
						public void onFlightStatInfoChanged(Object obj) {
							selectedAirport = (AirportInfo) obj;
							// Airline choices come from the stats of the chosen airport, so
							// choosing an airport resets the airline to the "all" label before
							// reloading.
							selectedAirline = IceDescriptions.get("flightstats", "allLabel");
							airport.setText("(" + selectedAirport.airportCode + ") " + selectedAirport.name);
							airline.setText(selectedAirline);
							airportPopup.dismiss();
							loadFlightStats();
						}
					});
	                airportPopup.setClippingEnabled(false);
	                airportPopup.setBackgroundDrawable(new BitmapDrawable());
	                // The popup's left edge is 90dp left of the field's right edge, and its bottom
	                // edge is 90dp below the field's bottom. Example at density 1 with the field
	                // at y=100, 40px tall and a 300px popup: top = 100 - 300 + 90 + 40 = -70.
	                // Clipping is disabled so a popup placed like this is not pulled back inside
	                // the window.
	                int adjustments = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90,
		            		getActivity().getResources().getDisplayMetrics());
	                int[] coords = new int[2];
	                airport.getLocationInWindow(coords);
	                airportPopup.showAtLocation(airport, Gravity.NO_GRAVITY, 
	                		coords[0] + airport.getWidth() - adjustments, 
	                		coords[1] - dipHeightTablet + adjustments + airport.getHeight());
					// Tapping the fragment's root view closes this popup. Each picker replaces
					// this listener, so the root only closes the popup that was opened last.
					view.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (airportPopup != null) {
								airportPopup.dismiss();
							}
						}
					});
				}
			});
			
			//airline
			airlineLabel = (TextViewPlus) view.findViewById(R.id.flightstatsfragment_airlinelabel);
			airline = (TextViewPlus) view.findViewById(R.id.flightstatsfragment_airline);
			airline.setBackgroundDrawable(mTheme.rectRoundCornerGradientForm(context));
			airline.setHintTextColor(mTheme.textHintSelector(context));
			airline.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            View popupView = layoutInflater.inflate(R.layout.flight_stats_info_picker_popup_layout, null, false);
		            int pixelWidthTablet = getActivity().getResources().getInteger(R.integer.flight_stats_popup_width);
		            int pixelHeightTablet = getActivity().getResources().getInteger(R.integer.flight_stats_popup_height);
		            int dipWidthTablet = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixelWidthTablet,
		            		getActivity().getResources().getDisplayMetrics());
		            int dipHeightTablet = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixelHeightTablet,
		            		getActivity().getResources().getDisplayMetrics());
	                airlinePopup = new PopupWindow(popupView, 
	                  		dipWidthTablet, 
	                  		dipHeightTablet,
	                  		true);    
	                
	                FlightStatInfoPicker picker = (FlightStatInfoPicker) popupView.findViewById(R.id.flightstatinfo_picker);
	                // airlines and flightHistoryInfoList are null until the first loadFlightStats
	                // result arrives.
	                AirlineInfoAdapter adapter = new AirlineInfoAdapter(getActivity(), airlines, flightHistoryInfoList, selectedAirline);
	                picker.setListAdapter(adapter, adapter.getSelectedPosition());
	                picker.setOnFlightStatInfoChangedListener(new FlightStatInfoPicker.OnFlightStatInfoChangedListener() {
						
						@Override
						public void onFlightStatInfoChanged(Object obj) {
							// The picker hands back the chosen airline name as a plain String.
							selectedAirline = (String) obj;
							airline.setText(selectedAirline);
							airlinePopup.dismiss();
							loadFlightStats();
						}
					});
	                airlinePopup.setClippingEnabled(false);
	                airlinePopup.setBackgroundDrawable(new BitmapDrawable());
	                int adjustments = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90,
		            		getActivity().getResources().getDisplayMetrics());
	                int[] coords = new int[2];
	                airline.getLocationInWindow(coords);
	                airlinePopup.showAtLocation(airline, Gravity.NO_GRAVITY, 
	                		coords[0] + airline.getWidth() - adjustments, 
	                		coords[1] - dipHeightTablet + adjustments + airline.getHeight());
					view.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (airlinePopup != null) {
								airlinePopup.dismiss();
							}
						}
					});
				}
			});
			
			//timerange
			timeRangeLabel = (TextViewPlus) view.findViewById(R.id.flightstatsfragment_timerangelabel);
			timeRange = (TextViewPlus) view.findViewById(R.id.flightstatsfragment_timerange);
			timeRange.setBackgroundDrawable(mTheme.rectRoundCornerGradientForm(context));
			timeRange.setHintTextColor(mTheme.textHintSelector(context));
			// defaultTimeRange also stores its result in selectedTimeRange, which loadFlightStats
			// needs to be non-null.
			timeRange.setText(defaultTimeRange());
			timeRange.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            View popupView = layoutInflater.inflate(R.layout.flight_stats_info_picker_popup_layout, null, false);
		            int pixelWidthTablet = getActivity().getResources().getInteger(R.integer.flight_stats_popup_width);
		            int pixelHeightTablet = getActivity().getResources().getInteger(R.integer.flight_stats_popup_height);
		            int dipWidthTablet = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixelWidthTablet,
		            		getActivity().getResources().getDisplayMetrics());
		            int dipHeightTablet = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixelHeightTablet,
		            		getActivity().getResources().getDisplayMetrics());
	                timeRangePopup = new PopupWindow(popupView, 
	                  		dipWidthTablet, 
	                  		dipHeightTablet,
	                  		true);    
	                
	                FlightStatInfoPicker picker = (FlightStatInfoPicker) popupView.findViewById(R.id.flightstatinfo_picker);
	                // The adapter's time range strings must match the pattern that loadFlightStats
	                // parses.
	                TimeRangeAdapter adapter = new TimeRangeAdapter(getActivity(), selectedTimeRange);
	                picker.setListAdapter(adapter, adapter.getSelectedPosition());
	                picker.setOnFlightStatInfoChangedListener(new FlightStatInfoPicker.OnFlightStatInfoChangedListener() {
						
						@Override
						public void onFlightStatInfoChanged(Object obj) {
							selectedTimeRange = (String) obj;
							timeRange.setText(selectedTimeRange);
							timeRangePopup.dismiss();
							loadFlightStats();
						}
					});
	                timeRangePopup.setClippingEnabled(false);
	                timeRangePopup.setBackgroundDrawable(new BitmapDrawable());
	                int adjustments = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90,
		            		getActivity().getResources().getDisplayMetrics());
	                int[] coords = new int[2];
	                timeRange.getLocationInWindow(coords);
	                timeRangePopup.showAtLocation(timeRange, Gravity.NO_GRAVITY, 
	                		coords[0] + timeRange.getWidth() - adjustments, 
	                		coords[1] - dipHeightTablet + adjustments + timeRange.getHeight());
					view.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (timeRangePopup != null) {
								timeRangePopup.dismiss();
							}
						}
					});
				}
			});

			//arrivals/departures
			arrivalsLabel = (TextViewPlus) view.findViewById(R.id.flightstatsfragment_arrivalslabel);
			departuresLabel = (TextViewPlus) view.findViewById(R.id.flightstatsfragment_departureslabel);
			
			// ScaleDrawable draws nothing at level 0. At level 1 it shrinks by nearly the full
			// factors, leaving about a quarter of the width and half the height. The icon is
			// layered over the checked background selector.
			ScaleDrawable scaleDepartures = new ScaleDrawable(mTheme.flightStatsDepartureSelector(context), Gravity.CENTER, 3f/4f, .5f);
			scaleDepartures.setLevel(1);
			
			LayerDrawable flightStatsDepartureSelectorLayer = new LayerDrawable(new Drawable[]{mTheme.buttonLightBgLeftCheckedSelector(context), scaleDepartures});

			departuresButton = (RadioButtonPlus) view.findViewById(R.id.flightstatsfragment_departures);
			departuresButton.setBackgroundDrawable(mTheme.flightStatsDepartureSelector(context));
			// This second call replaces the background set on the previous line, so only the
			// layered drawable is used.
			departuresButton.setBackgroundDrawable(flightStatsDepartureSelectorLayer);
			departuresButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {
						selectedType = IceDescriptions.get("flightstats", "departuresLabel");
						loadFlightStats();
					}
				}
			});
			// Checking the button fires its listener, which calls loadFlightStats; that call
			// returns at once until the airport list has set selectedAirport.
			departuresButton.setChecked(true);
			ScaleDrawable scaleArrivals = new ScaleDrawable(mTheme.flightStatsArrivalSelector(context), Gravity.CENTER, 3f/4f, .5f);
			scaleArrivals.setLevel(1);
			LayerDrawable flightStatsArrivalSelectorLayer = new LayerDrawable(new Drawable[]{mTheme.buttonLightBgRightCheckedSelector(context), scaleArrivals});
			arrivalsButton = (RadioButtonPlus) view.findViewById(R.id.flightstatsfragment_arrivals);
			arrivalsButton.setBackgroundDrawable(flightStatsArrivalSelectorLayer);
			arrivalsButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {
						selectedType = IceDescriptions.get("flightstats", "arrivalsLabel");
						loadFlightStats();
					}
				}
			});

			progress = (ProgressBar) view.findViewById(R.id.flightstatsfragment_progress);
			
		} else {
			
			// Phone branch: filters are shown as read-only text, and tapping the content header
			// opens the filter fragment.
			view.findViewById(R.id.flightstatsfragment_header).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));
			view.findViewById(R.id.flightstatsfragment_shadow).setBackgroundDrawable(mTheme.dropShadowHori(context));
			
			((ImageView) view.findViewById(R.id.flightstatsfragment_imagegradient)).setImageDrawable(mTheme.blackTransGradient(context));
			// Icon update
			UpdateFlightStateIcon();
			
			// On phones the main progress view also serves as filterProgress, which
			// loadFlightStats and displayNoResultsMessage toggle.
			filterProgress = (ProgressBar) view.findViewById(R.id.flightstatsfragment_progress);
			airport = (TextViewPlus) view.findViewById(R.id.flightstatsfragment_airport);
			airline = (TextViewPlus) view.findViewById(R.id.flightstatsfragment_airline);
			timeRange = (TextViewPlus) view.findViewById(R.id.flightstatsfragment_timerange);
			type = (TextViewPlus) view.findViewById(R.id.flightstatsfragment_type);
			title = (TextViewPlus) view.findViewById(R.id.flightstatsfragment_title);
			
			contentHeader = (LinearLayout) view.findViewById(R.id.flightstatsfragment_contentheader);
			contentHeader.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					Bundle bundle = new Bundle();
					// Bundles the current filter state and the loaded data, so the filter fragment
					// can offer the same choices without fetching them again.
					bundle.putString("type", selectedType);
					bundle.putParcelable("airport", selectedAirport);
					bundle.putString("airline", selectedAirline);
					bundle.putString("timeRange", selectedTimeRange);
					bundle.putParcelable("airportList", airportList);
					// airlines is always built as an ArrayList in loadFlightStats, which is why
					// this cast works once stats have loaded.
					bundle.putStringArrayList("airlines", (ArrayList<String>) airlines);
					bundle.putParcelableArrayList("flightHistoryInfoList", (ArrayList<FlightHistoryInfo>) flightHistoryInfoList);
					bundle.putString("typeCode", selectedTypeCode);
					FlightStatsFilterFragment fragment = new FlightStatsFilterFragment();
					fragment.setArguments(bundle);
					fragment.setOnFilterDoneListener(new FlightStatsFilterFragment.OnFilterDoneListner() {
						
						@Override
						public void onFilterDone(String tempType, AirportInfo tempAirport, String tempAirline, String tempTimeRange, String tempTypeCode) {
							// Hides all result views and shows progress while the reload runs.
							// displayNoResultsMessage makes content visible again on phones if no
							// results come back.
							content.setVisibility(View.GONE);
							errorWrapper.setVisibility(View.GONE);
							details.setVisibility(View.GONE);
							filterProgress.setVisibility(View.VISIBLE);
							
							selectedType = tempType;
							selectedAirport = tempAirport;
							selectedAirline = tempAirline;
							selectedTimeRange = tempTimeRange;
							selectedTypeCode = tempTypeCode;
							
							// selectedAirport must be non-null here, or building the label throws.
							airport.setText("(" + selectedAirport.airportCode + ") " + selectedAirport.name);
							airline.setText(selectedAirline);
							timeRange.setText(selectedTimeRange);
							type.setText(selectedType);
							UpdateFlightStateIcon();
							loadFlightStats();
						}
					});
					// Adds to the back stack so the back button returns from the filter screen to
					// the stats.
					ft.replace(R.id.flightstatsfragment_fragment, fragment).addToBackStack(fragment.getIdentifierTag());
					ft.commit();
				}
			});

			timeRange.setText(defaultTimeRange());
			
			// selectedType starts as the departures label, so the phone header shows departures
			// until the filter changes it.
			type.setText(selectedType);
			title.setText(titleLabel);
			
		}

		// Bound for both layouts. These views are used by loadFlightStats, displayNoResultsMessage
		// and the getData callback.
		content = (LinearLayout) view.findViewById(R.id.flightstatsfragment_content);
		details = (LinearLayout) view.findViewById(R.id.flightstatsfragment_details);
		detailsStats = (ListView) view.findViewById(R.id.flightstatsfragment_detailsstats);
		errorWrapper = (LinearLayout) view.findViewById(R.id.flightstatsfragment_errorwrapper);
		errorText = (TextViewPlus) view.findViewById(R.id.flightstatsfragment_errortext);
	}
	
	/**
	 * Reads selectedTypeCode, so callers must set it before calling; onFilterDone does so before
	 * refreshing the icon.
	 */
	private void UpdateFlightStateIcon(){
		
		//set background of the icon container
		view.findViewById(R.id.flightstateicon_layout).setBackground(
				mTheme.rectRoundCornerActiveColor(context));

		// The comparison ignores case, so "D" also shows the departures icon.
		if (selectedTypeCode.equalsIgnoreCase("d")) {

			view.findViewById(R.id.flightstatsfragment_flightstateicon).setBackgroundDrawable(
					context.getResources().getDrawable(R.drawable.departures_on));
		} else {

			//show arrival 
			view.findViewById(R.id.flightstatsfragment_flightstateicon).setBackgroundDrawable(
					context.getResources().getDrawable(R.drawable.arrivals_on));
		}
		
	}
	/**
	 * Refreshes tablet labels from IceDescriptions and sets selectedType again from the checked
	 * button, so it stays equal to the label text that loadFlightStats compares against. On phones
	 * nothing is changed.
	 */
	@Override
	public void setIceDescriptions() {

		if (Utility.isTabletDevice(getActivity())) {
			arrivalsLabel.setText(IceDescriptions.get("flightstats", "arrivalsLabel").toUpperCase());
			departuresLabel.setText(IceDescriptions.get("flightstats", "departuresLabel").toUpperCase());
			airportLabel.setText(IceDescriptions.get("flightstats", "airportLabel").toUpperCase());
			airlineLabel.setText(IceDescriptions.get("flightstats", "airlineLabel").toUpperCase());
			timeRangeLabel.setText(IceDescriptions.get("flightstats", "timeRangeLabel"));
			if (departuresButton.isChecked()) {
				selectedType = IceDescriptions.get("flightstats", "departuresLabel");
			} else {
				selectedType = IceDescriptions.get("flightstats", "arrivalsLabel");
			}
		}
	}
	
	/**
	 * Runs the network call on its own thread and posts every view change back through
	 * safeRunOnUiThread.
	 */
	private void getData() {

		new Thread(new Runnable() {
			
			@Override
			public void run() {

				// The airport list request posts an empty body.
				final ServiceResponse serviceResponse = Utility.post(GlobalSettings.getInstance().icsUrl + "WSTransportationService.asmx/getAirportList", "");
				if(serviceResponse.success()) {

					// airportList is assigned on the worker thread, but it is read only in the
					// posted runnable and later UI handlers.
					airportList = AirportList.parseJson(serviceResponse.mResponse);
					safeRunOnUiThread(new Runnable() {
						
						@Override
						public void run() {

							// If defaultAirportCode matches no entry, selectedAirport stays null
							// and loadFlightStats returns without loading anything.
							if (airportList.defaultAirportCode != null) {
								for (AirportInfo info : airportList.airportInfoList) {
									if (airportList.defaultAirportCode.equals(info.airportCode)) {
										selectedAirport = info;
										airport.setText("(" + selectedAirport.airportCode + ") " + selectedAirport.name);
										break;
									}
								}
							} else {
								
								// With no default code given, the first airport in the list is
								// used.
								selectedAirport = airportList.airportInfoList.get(0);
								airport.setText("(" + selectedAirport.airportCode + ") " + selectedAirport.name);
							}
							selectedAirline = IceDescriptions.get("flightstats", "allLabel");
							airline.setText(selectedAirline);
							// At this point the airport, the airline and the time range from
							// defaultTimeRange are all set, so this is the first load that gets
							// past the null guard.
							loadFlightStats();
						}
					});
				} else {
					safeRunOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							airport.setText("");
						}
					});
				}
				
				// Runs after success or failure: on tablets the loading spinner is always replaced
				// by the content area.
				safeRunOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (Utility.isTabletDevice(getActivity())) {
							progress.setVisibility(View.GONE);
							content.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		}).start();
	}
	
	/**
	 * Every filter change leads here. The filter values are read on the worker thread, and the
	 * screen is updated only if this call is still the newest one.
	 */
	private void loadFlightStats() {
		// A missing filter value means the airport list has not arrived yet or failed, so nothing
		// is requested.
		if (selectedAirport == null || selectedAirline == null || selectedTimeRange == null) {
			return;
		}
		errorWrapper.setVisibility(View.GONE);
		details.setVisibility(View.GONE);
		filterProgress.setVisibility(View.VISIBLE);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				//generate uuid to diff request
				final UUID currentUUID = UUID.randomUUID();
				// Each call overwrites the shared id, so an older thread whose id no longer
				// matches will skip the UI update.
				uniqueLoadId = currentUUID;
				IceLogger.d(TAG, "generated UUID: "+currentUUID.toString());
				final String airportCode = selectedAirport.airportCode;
				final String airlineNumber = selectedAirline;
				final String typeString;
				if (selectedType.equals(IceDescriptions.get("flightstats", "departuresLabel"))) {
					// The service type is "1" for departures and "0" for arrivals; the same flag
					// tells the adapter which direction it is showing.
					typeString = "1";
				} else {
					typeString = "0";
				}
				// The AM/PM markers are the display forms, which must match those written by the
				// "h:mm a" format in defaultTimeRange.
				String am = IceCalendarManager.printAmPmForDisplay("AM");
				String pm = IceCalendarManager.printAmPmForDisplay("PM");
				// The groups are start hour, start marker, end hour and end marker, and the
				// minutes are ignored. The hour digits go through
				// IceNumberManager.convertToInternal before Integer.parseInt.
				String timeRangePattern = "(\\d+):\\d+ ("+am+"|"+pm+") - (\\d+):\\d+ ("+am+"|"+pm+")";
				int startHour = Integer.parseInt(IceNumberManager.convertToInternal(selectedTimeRange.replaceAll(timeRangePattern, "$1")));
				String startAM_PM = selectedTimeRange.replaceAll(timeRangePattern, "$2");
				int endHour = Integer.parseInt(IceNumberManager.convertToInternal(selectedTimeRange.replaceAll(timeRangePattern, "$3")));
				String endAM_PM = selectedTimeRange.replaceAll(timeRangePattern, "$4");
				// Converts to 24-hour values. "8:00 PM - 12:00 AM" gives start 20, and since the
				// end is AM, end 12 + 12 = 24, which is the next midnight. "12:00 AM - 4:00 AM"
				// gives 0 to 4. "12:00 PM - 4:00 PM" gives 12 to 16.
				if (startAM_PM.equals(am) && startHour == 12) {
					startHour = 0;
				}
				if (startAM_PM.equals(pm) && startHour != 12) {
					startHour += 12;
					if (endAM_PM.equals(am)) {
						endHour += 12;
					}
				}
				if (endAM_PM.equals(pm) && endHour != 12) {
					endHour += 12;
				}
				
				// Both bounds are today's midnight plus the hour count, so an end of 24 rolls over
				// to the following midnight.
				DateTime startDate = IceCalendarManager.getInstance().withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).plusHours(startHour);
				DateTime endDate = IceCalendarManager.getInstance().withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).plusHours(endHour);
				
				// Both bounds are printed in UTC with the zone name, in the form the request
				// fields carry.
				DateTimeFormatter formatter = IceCalendarManager.getDateTimeFormat("E MMM d H:mm:ss yyyy z").withZoneUTC(); 
				
				JSONBuilder builder = new JSONBuilder();
				builder.addField("airportCode", airportCode);
				builder.addField("DateTimeMin", formatter.print(startDate));
				builder.addField("DateTimeMax", formatter.print(endDate));
				builder.addField("type", typeString);
				
				final ServiceResponse serviceResponse = Utility.post(GlobalSettings.getInstance().icsUrl + "WSSystemFunction.asmx/getAirlineInfo", builder.toString());
				
				IceLogger.d(TAG, builder.toString());
				//check if current request is latest 
				if(serviceResponse.success() && currentUUID.equals(uniqueLoadId)) {


					flightHistoryInfoList = FlightHistoryInfo.parseJson(serviceResponse.mResponse);
					// Collects distinct airline names in first-seen order for the airline picker;
					// contains makes this quadratic in the number of records.
					airlines = new ArrayList<String>();
					for (FlightHistoryInfo flightHistoryInfo : flightHistoryInfoList) {
						if (!airlines.contains(flightHistoryInfo.airlineinfo.name)) {
							airlines.add(flightHistoryInfo.airlineinfo.name);
						}
					}
					
					safeRunOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							
							if (!flightHistoryInfoList.isEmpty()){
								// The adapter is given the selected airline name and the
								// departures flag. Both an empty list and an adapter with no rows
								// lead to the no-results message.
								FlightHistoryInfoAdapter adapter = new FlightHistoryInfoAdapter(getActivity(), flightHistoryInfoList, airlineNumber, typeString.equals("1"));
								if (adapter.getCount() > 0) {
									detailsStats.setAdapter(adapter);
									errorWrapper.setVisibility(View.GONE);
									filterProgress.setVisibility(View.GONE);
									details.setVisibility(View.VISIBLE);
									content.setVisibility(View.VISIBLE);
								} else {
									displayNoResultsMessage();
								}
							} else {
								displayNoResultsMessage();
							}
						}
					});
				} else if(currentUUID.equals(uniqueLoadId)){
				
					safeRunOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							displayNoResultsMessage();
						}
					});
				}
		
			}
		}).start();
	}
	
	/**
	 * On tablets the content area is left as getData set it. On phones it is shown again, because
	 * onFilterDone hid it before reloading.
	 */
	private void displayNoResultsMessage() {

		if (!Utility.isTabletDevice(getActivity())) {
			content.setVisibility(View.VISIBLE);
		}
		filterProgress.setVisibility(View.GONE);
		errorText.setText(IceDescriptions.get("flightstats", "noFlightLabel"));
		errorWrapper.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Finds the 4-hour block of today that contains the current time. Example at 10:30: the starts
	 * 0, 4 and 8 are before now, 12 is not, so the result is "8:00 AM - 12:00 PM". At 23:00 the
	 * last block gives "8:00 PM - 12:00 AM".
	 */
	private String defaultTimeRange() {

		DateTime now = IceCalendarManager.getInstance();
		DateTime start = IceCalendarManager.getInstance().withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0);
		DateTime startReturn = IceCalendarManager.getInstance();
		DateTime endReturn = IceCalendarManager.getInstance();
		
		// Six 4-hour steps cover the 24 hours. startReturn moves on only while the block start is
		// before now, so the last block that started in the past is kept.
		for (int i = 0; i < 6; i++) {
			if (start.isBefore(now)) {
				startReturn = start.toDateTime();
				start = start.plusHours(4);
				endReturn = start.toDateTime();
			}
		}
		SimpleDateFormat sdf = IceCalendarManager.getSimpleDateFormat("h:mm a");
		String defaultTimeRange = sdf.format(startReturn.toDate()) + " - " + sdf.format(endReturn.toDate());
		// Side effect: this sets the shared filter value as well as returning the label text.
		selectedTimeRange = defaultTimeRange;
		return defaultTimeRange;
	}

}
