/*
 * Lets the user edit a flight-stats filter made of direction (departures or arrivals), airport,
 * airline and time range, starting from the values passed in the arguments. The selected* fields
 * hold the current choice and are changed by the radio-button listeners and by the callbacks of
 * the picker screens. Tapping the airport, airline or time-range field puts a
 * FlightStatsFilterPickerFragment into the inner container on the back stack, fed an adapter built
 * around the current choice. The pick is written back into the field and its text. Done passes all
 * five values to the OnFilterDoneListner and pops the back stack.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.app.FragmentTransaction;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.FlightStatInfoPicker;
import com.tornelia.android.widget.RadioButtonPlus;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.AirlineInfoAdapter;
import com.tornelia.icedroidplus.core.adapters.AirportListAdapter;
import com.tornelia.icedroidplus.core.adapters.TimeRangeAdapter;
import com.tornelia.icedroidplus.core.domain.AirportInfo;
import com.tornelia.icedroidplus.core.domain.AirportList;
import com.tornelia.icedroidplus.core.domain.FlightHistoryInfo;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.util.List;

public class FlightStatsFilterFragment extends BaseIceFragment{
    public static final String TAG = "FlightStatsFilterFragment";
    private TextViewPlus            title,
                                    airportLabel,
                                    airlineLabel,
                                    timeRangeLabel,
                                    arrivalsLabel,
                                    departuresLabel;
    /**
     * Airport, airline and flight-history data from the arguments, used only to build the picker
     * adapters.
     */
    private AirportList airportList;
    private List<String>            airlines;
    private List<FlightHistoryInfo> flightHistoryInfoList;
    /**
     * Current filter choice; selectedType holds the localized direction label and selectedTypeCode
     * the matching button tag, which is tested against "d".
     */
    private String                  selectedType,
                                    selectedAirline,
                                    selectedTimeRange,
                                    selectedTypeCode;
    private AirportInfo selectedAirport;
    
    private RadioButtonPlus         departures,
                                    arrivals;                                     
    private TextViewPlus            airport,
                                    airline,
                                    timeRange;   
    private ButtonPlus              done;
    private OnFilterDoneListner onFilterDoneListener;
    
    @Override
    public String getIdentifierTag() {
        // Same string as TAG.
        return "FlightStatsFilterFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            selectedType = getArguments().getString("type");
            selectedAirport = (AirportInfo) getArguments().getParcelable("airport");
            selectedAirline = getArguments().getString("airline");
            selectedTimeRange = getArguments().getString("timeRange");
            airportList = (AirportList) getArguments().getParcelable("airportList");
            airlines = getArguments().getStringArrayList("airlines");
            // The argument must hold a List of FlightHistoryInfo; the cast is unchecked.
            flightHistoryInfoList = (List<FlightHistoryInfo>) getArguments().get("flightHistoryInfoList");
            // typeCode and airport are required: loadFragment dereferences selectedTypeCode to
            // choose the checked button and selectedAirport to build the airport text, so a
            // missing value throws NullPointerException there.
            selectedTypeCode = getArguments().getString("typeCode");
        }        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, R.layout.flight_stats_filter_fragment_layout);
        return view;
    }

    @Override
    public void loadFragment() {
        view.findViewById(R.id.flightstatsfilterfragment_header).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));
        title = (TextViewPlus) view.findViewById(R.id.flightstatsfilterfragment_title);
        
        // The icon is wrapped in a centred ScaleDrawable with 0.8 horizontal and 0.5 vertical
        // scale. Level 0 would draw nothing, and at level 1, the smallest visible level, it
        // shrinks by almost the full fractions, so on 100 px bounds the icon takes about 21 px by
        // 51 px.
        ScaleDrawable departuresScale = new ScaleDrawable(mTheme.flightStatsDepartureSelector(context), Gravity.CENTER, 0.8f, 0.5f);
        departuresScale.setLevel(1);
        // The checked-state background is the bottom layer and the scaled icon sits on top of it.
        LayerDrawable departuresLayer = new LayerDrawable(new Drawable[]{mTheme.buttonLightBgLeftCheckedSelector(context),departuresScale});

        departures = (RadioButtonPlus) view.findViewById(R.id.flightstatsfilterfragment_departures);
        departures.setBackgroundDrawable(departuresLayer);   
        departures.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the newly checked button updates the choice, so unchecking the other button
                // does not overwrite it.
                if (isChecked) {
                    selectedType = IceDescriptions.get("flightstats", "departuresLabel");
                    selectedTypeCode = (String) departures.getTag();
                }
            }
        });
        
        
        // Same layering as departures, with the right-hand background selector and the arrival
        // icon.
        ScaleDrawable arrivalsScale = new ScaleDrawable(mTheme.flightStatsArrivalSelector(context), Gravity.CENTER, 0.8f, 0.5f);
        arrivalsScale.setLevel(1);
        LayerDrawable arrivalsLayer = new LayerDrawable(new Drawable[]{mTheme.buttonLightBgRightCheckedSelector(context),arrivalsScale});
        
        arrivals = (RadioButtonPlus) view.findViewById(R.id.flightstatsfilterfragment_arrivals);
        arrivals.setBackgroundDrawable(arrivalsLayer);
        arrivals.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    selectedType = IceDescriptions.get("flightstats", "arrivalsLabel");
                    selectedTypeCode = (String) arrivals.getTag();
                }
            }
        });
        
        // Runs after both listeners are attached, so setChecked fires one of them and resets
        // selectedType and selectedTypeCode from that button; the listener fires only if the state
        // actually changes. The test ignores case, so "d" or "D" checks departures, and any other
        // code, such as "a", checks arrivals.
        if (selectedTypeCode.equalsIgnoreCase("d")) {
            departures.setChecked(true);
        }else{
            arrivals.setChecked(true);
        }
        
        airportLabel = (TextViewPlus) view.findViewById(R.id.flightstatsfilterfragment_airportlabel);
        airport = (TextViewPlus) view.findViewById(R.id.flightstatsfilterfragment_airport);
        airport.setBackgroundDrawable(mTheme.rectRoundCornerGradientForm(context));
        airport.setHintTextColor(mTheme.textHintSelector(context));
        // Shown as the code in parentheses, then the name; for example, code "ABC" and name "Main"
        // give "(ABC) Main". The picker callback below builds the same text.
        airport.setText("("+selectedAirport.airportCode+") "+selectedAirport.name);
        airport.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                // The adapter is built around the current airport, so getSelectedPosition() can
                // tell the picker where to scroll when it opens.
                AirportListAdapter adapter = new AirportListAdapter(getActivity(),airportList,selectedAirport);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                Bundle bundle = new Bundle();
                bundle.putInt("scrollPosition", adapter.getSelectedPosition());
                FlightStatsFilterPickerFragment fragment = new FlightStatsFilterPickerFragment();
                fragment.setArguments(bundle);
                fragment.setAdapter(adapter);
                fragment.setOnFlightStatInfoChangedListener(new FlightStatInfoPicker.OnFlightStatInfoChangedListener() {                    
                    @Override
                    public void onFlightStatInfoChanged(Object selectedItem) {
                        // A new airport resets the airline choice to the localized "all" label,
                        // and the airline field shows it.
                        selectedAirport = (AirportInfo) selectedItem;
                        selectedAirline = IceDescriptions.get("flightstats", "allLabel");
                        airport.setText("("+selectedAirport.airportCode+") "+selectedAirport.name);
                        airline.setText(selectedAirline);
                    }
                });
                // The picker replaces the inner container and is added to the back stack, so back
                // returns to this filter; the picker also pops itself after a choice.
                transaction.replace(R.id.flightstatsfilterfragment_fragment, fragment).addToBackStack(null);
                transaction.commit();
            }
        });
        
        airlineLabel = (TextViewPlus) view.findViewById(R.id.flightstatsfilterfragment_airlinelabel);
        airline = (TextViewPlus) view.findViewById(R.id.flightstatsfilterfragment_airline);
        airline.setBackgroundDrawable(mTheme.rectRoundCornerGradientForm(context));
        airline.setHintTextColor(mTheme.textHintSelector(context));
        airline.setText(selectedAirline);
        airline.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                // Built from the airline names, the flight history and the current airline, so the
                // list opens scrolled to that airline.
                AirlineInfoAdapter adapter = new AirlineInfoAdapter(getActivity(),airlines,flightHistoryInfoList,selectedAirline);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                Bundle bundle = new Bundle();
                bundle.putInt("scrollPosition", adapter.getSelectedPosition());
                FlightStatsFilterPickerFragment fragment = new FlightStatsFilterPickerFragment();
                fragment.setArguments(bundle);
                fragment.setAdapter(adapter);
                fragment.setOnFlightStatInfoChangedListener(new FlightStatInfoPicker.OnFlightStatInfoChangedListener() {                    
                    @Override
                    public void onFlightStatInfoChanged(Object selectedItem) {
                        selectedAirline = (String) selectedItem;
                        airline.setText(selectedAirline);
                    }
                });
                transaction.replace(R.id.flightstatsfilterfragment_fragment, fragment).addToBackStack(null);
                transaction.commit();
            }
        });
        
        
        timeRangeLabel = (TextViewPlus) view.findViewById(R.id.flightstatsfilterfragment_timerangelabel);
        timeRange = (TextViewPlus) view.findViewById(R.id.flightstatsfilterfragment_timerange);
        timeRange.setBackgroundDrawable(mTheme.rectRoundCornerGradientForm(context));
        timeRange.setHintTextColor(mTheme.textHintSelector(context));
        timeRange.setText(selectedTimeRange);
        timeRange.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                // Same picker flow as the airport and airline fields; the choice replaces
                // selectedTimeRange and the field text.
                TimeRangeAdapter adapter = new TimeRangeAdapter(getActivity(),selectedTimeRange);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                Bundle bundle = new Bundle();
                bundle.putInt("scrollPosition", adapter.getSelectedPosition());
                FlightStatsFilterPickerFragment fragment = new FlightStatsFilterPickerFragment();
                fragment.setArguments(bundle);
                fragment.setAdapter(adapter);
                fragment.setOnFlightStatInfoChangedListener(new FlightStatInfoPicker.OnFlightStatInfoChangedListener() {                    
                    @Override
                    public void onFlightStatInfoChanged(Object selectedItem) {
                        selectedTimeRange = (String) selectedItem;
                        timeRange.setText(selectedTimeRange);                        
                    }
                });
                transaction.replace(R.id.flightstatsfilterfragment_fragment, fragment).addToBackStack(null);
                transaction.commit();
            }
        });
        
        done = (ButtonPlus) view.findViewById(R.id.flightstatsfilterfragment_done);
        done.setBackgroundDrawable(mTheme.rectRoundCornerActiveColor(context));
        // Reports the choice as it stands, even if nothing changed, then pops the top back-stack
        // entry at once to leave the filter.
        done.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                if (onFilterDoneListener != null) {
                    onFilterDoneListener.onFilterDone(selectedType, selectedAirport, selectedAirline, selectedTimeRange, selectedTypeCode);
                }
                getFragmentManager().popBackStackImmediate();
            }
        });
        
        arrivalsLabel = (TextViewPlus) view.findViewById(R.id.flightstatsfilterfragment_arrivalslabel);
        departuresLabel = (TextViewPlus) view.findViewById(R.id.flightstatsfilterfragment_departureslabel);
    }
    
    
    /**
     * Uses the views bound in loadFragment, so it must run after that. The airport, airline,
     * arrivals and departures labels are upper-cased with the default locale, while the title, the
     * time-range label and the Done text are shown as stored.
     */
    @Override
    public void setIceDescriptions() {
        title.setText(IceDescriptions.get("flightstats", "filterLabel"));
        airportLabel.setText(IceDescriptions.get("flightstats","airportLabel").toUpperCase());
        airlineLabel.setText(IceDescriptions.get("flightstats","airlineLabel").toUpperCase());
        timeRangeLabel.setText(IceDescriptions.get("flightstats","timeRangeLabel"));
        done.setText(IceDescriptions.get("flightstats","doneLabel"));
        arrivalsLabel.setText(IceDescriptions.get("flightstats","arrivalsLabel").toUpperCase());
        departuresLabel.setText(IceDescriptions.get("flightstats","departuresLabel").toUpperCase());        
    }
    
    public void setOnFilterDoneListener(OnFilterDoneListner l) {
        onFilterDoneListener = l;
    }
        
    /**
     * Receives the final choice when Done is pressed; selectedAirlines carries the single selected
     * airline string.
     */
    public interface OnFilterDoneListner {
        public void onFilterDone(String selectedType,AirportInfo selectedAirport,String selectedAirlines,String selectedTimeRange,String selectedTypeCode);
    }

}
