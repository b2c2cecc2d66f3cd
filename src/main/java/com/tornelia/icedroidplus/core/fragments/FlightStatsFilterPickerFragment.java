/*
 * Shows a FlightStatInfoPicker that lists whatever adapter the caller supplied, opened at the
 * scroll position from the arguments, and returns one choice. The adapter and listener live only
 * in fields, not in the arguments, so setAdapter and the listener setter must be called before the
 * view loads. Picking an item forwards it to the listener and then pops the back stack.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.tornelia.android.widget.FlightStatInfoPicker;
import com.tornelia.icedroidplus.core.R;

public class FlightStatsFilterPickerFragment extends BaseIceFragment{
    public static final String TAG = "FlightStatsFilterPickerFragment";
    private int                 scrollPosition;
    private BaseAdapter         adapter;
    private FlightStatInfoPicker picker;
    private FlightStatInfoPicker.OnFlightStatInfoChangedListener listener;
    
    public  void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing key leaves 0, the first row.
            scrollPosition = getArguments().getInt("scrollPosition");
        }        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, R.layout.flight_stats_filter_picker_layout);
        return view;
    }

    @Override
    public void loadFragment() {        
        picker = (FlightStatInfoPicker) view.findViewById(R.id.flightstatsfilterpicker_picker);
        picker.setListAdapter(adapter, scrollPosition);
        picker.setOnFlightStatInfoChangedListener(new FlightStatInfoPicker.OnFlightStatInfoChangedListener() {            
            @Override
            public void onFlightStatInfoChanged(Object selectedItem) {
                if (listener != null) {
                    listener.onFlightStatInfoChanged(selectedItem);                    
                }
                // Popped even with no listener, so a pick always closes the picker.
                getFragmentManager().popBackStackImmediate();
            }
        });        
    }

    @Override
    public void setIceDescriptions() {
        
    }
    
    
    public void setOnFlightStatInfoChangedListener(FlightStatInfoPicker.OnFlightStatInfoChangedListener l) {
        listener = l;
    }

}
