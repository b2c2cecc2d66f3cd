/*
 * Shows a list of floor plans fetched from a web service and displays the chosen plan's image. On
 * tablets, tapping an entry loads its image URL into an embedded zoomable WebView, and the first
 * entry is clicked automatically once data arrives. On phones, tapping opens
 * FloorPlansDetailFragment with the image URL as an argument. loadFragment binds views and
 * listeners for the device type, then calls loadFloorPlans. That method runs an AsyncTask which
 * reuses floorPlanData if it is already non-empty, otherwise fetches it, then sets the adapter on
 * the UI thread; the click listeners read the same floorPlanData list.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.FloorPlansAdapter;
import com.tornelia.icedroidplus.core.domain.FloorPlanInfo;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.util.List;

public class FloorPlansFragment extends BaseIceFragment {

    // Constants
    public static final String TAG = "FloorPlansFragment";

    // Interface Variables
    private ListView floorPlans;
    private ProgressBar filterProgress;
    private WebView image;

    // App Variables
    private Context context;
    /**
     * Null until the first successful load, then kept as a cache: a non-empty list makes later
     * loads skip the network entirely.
     */
    private List<FloorPlanInfo> floorPlanData;

    // Phone Interface Variables
    private TextViewPlus title;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Stored so the background task and adapter have a Context without calling getActivity()
        // off the UI thread.
        this.context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflation is delegated to the base class with this fragment's layout; the base returns
        // the inflated view.
        return super.onCreateView(inflater, container, R.layout.floor_plans_fragment_layout);
    }

    @Override
    protected void loadFragment()
    {
        // Find Interface Elements
        floorPlans = (ListView) view.findViewById(R.id.floorplansfragment_floorplans);
        filterProgress = (ProgressBar) ButterKnife.findById(view, R.id.dailyevents_filterprogress);

        // Intialize Interface Elements (Tablet specific)
        if (Utility.isTabletDevice(getActivity())) {
            image = (WebView) view.findViewById(R.id.floorplansfragment_image);

            // Build Zoom Controls
            image.getSettings().setBuiltInZoomControls(true);
            image.getSettings().setDisplayZoomControls(false);
            image.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);

            floorPlans.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Guards clicks made before data is loaded or after an empty result, including
                    // the automatic click at position 0 in onPostExecute.
                    if (floorPlanData != null && floorPlanData.size() > 0)
                    {
                        image.loadUrl(floorPlanData.get(position).image);
                    }
                }
            });
        }
        // Initialize Phone Specific Interface Elements
        else {
            // Phone Specific Interface Elements
            view.findViewById(R.id.floorplansfragment_header).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));
            title = (TextViewPlus) view.findViewById(R.id.floorplansfragment_title);

            // Set Interface Listeners
            floorPlans.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Show the floor plan detail fragment
                    Bundle bundle = new Bundle();
                    // Only the image URL is handed over, under the "image" key, so the detail
                    // fragment needs nothing else from this list.
                    bundle.putString("image", floorPlanData.get(position).image);

                    FloorPlansDetailFragment floorPlansDetailFragment = new FloorPlansDetailFragment();
                    floorPlansDetailFragment.setArguments(bundle);

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    // Added to the back stack so the back button returns from the detail to the
                    // list.
                    transaction.replace(R.id.floorplansfragment_detailfragment, floorPlansDetailFragment).addToBackStack("FloorPlansDetailFragment");
                    transaction.commit();
                }
            });
        }

        // Retrieve Floor Plans Data
        loadFloorPlans();
    }

    @Override
    protected void setIceDescriptions()
    {
        // Set Phone Interface Descriptions
        if (!Utility.isTabletDevice(getActivity())) {
            // The title view exists only in the phone layout; on tablets title is never bound,
            // hence the same device check as in loadFragment.
            title.setText(IceDescriptions.get("dailyevents", "floorPlansLabel"));
        }
    }

    private void loadFloorPlans()
    {
        // Runs on THREAD_POOL_EXECUTOR so this load can run in parallel with other AsyncTasks
        // instead of waiting on the default serial executor.
        new AsyncTask<Object, Object, Boolean>()
        {
            @Override
            protected void onPreExecute()
            {
                filterProgress.setVisibility(View.VISIBLE);
            }

            @Override
            protected Boolean doInBackground(Object... objects)
            {
                // Check Data Already Retrieved
                if (floorPlanData != null && floorPlanData.size() != 0) {
                    // Cached data counts as success, so onPostExecute still rebuilds the adapter
                    // without a network call.
                    return true;
                }
                // Retrieve Data
                else {
                    JSONBuilder builder = new JSONBuilder();
                    builder.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
                    builder.addField("device", GlobalSettings.getInstance().deviceId);

                    // POSTs the JSON built above (language id and device id) to the daily-event
                    // service endpoint on the configured base URL.
                    ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + "WSDailyEvent.asmx/getFloorPlanInfos", builder.toString());

                    if (response.success()) {
                        floorPlanData = FloorPlanInfo.parseJsonList(response.mResponse);
                        return true;
                    }
                }

                // Reached only when the request fails; onPostExecute then leaves the list and its
                // adapter untouched.
                return false;
            }

            @Override
            protected void onPostExecute(Boolean success)
            {
                if (success) {
                    floorPlans.setAdapter(new FloorPlansAdapter(context, floorPlanData));

                    // Select the first floor plan by default
                    if (Utility.isTabletDevice(getActivity())) {
                        // Simulates a tap on row 0, which runs the tablet listener and loads the
                        // first plan's image; with an empty list that listener does nothing.
                        floorPlans.performItemClick(null, 0, 0);
                    }
                }

                // Runs on success and failure alike, so the progress bar never stays visible after
                // the task ends.
                filterProgress.setVisibility(View.GONE);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
