/*
 * Shows the list of menu cards. loadFragment binds the list and the progress spinner from the
 * inflated view, then fetches the cards on a background task. When the cards arrive, it fills the
 * list through AllMenusAdapter and hides the spinner. The adapter receives changeFragmentListener,
 * so choosing a card can switch fragments.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.AllMenusAdapter;
import com.tornelia.icedroidplus.core.domain.AllMenu;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;

import java.util.List;

public class AllMenusFragment extends BaseIceFragment {

    public static final String TAG = "AllMenusFragment";

    //Fragment specific vars ---------------------------------------
    private ListView sections;
    private ProgressBar progress;
    /**
     * Holds the list from the last successful response and stays null until then.
     */
    private List<AllMenu> menus;
    //--------------------------------------------------------------

    //Template Code-------------------------------------------------
    @Override
    public void setIceDescriptions() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, R.layout.all_menus_layout);
        return view;
    }

    @Override
    public void loadFragment() {
        sections = (ListView)view.findViewById(R.id.allmenu_sections);
        progress = (ProgressBar)view.findViewById(R.id.allmenu_progress);

        // THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of waiting
        // in the default serial queue.
        new AsyncTask<Object, Object, List<AllMenu>>() {
            @Override
            protected List<AllMenu> doInBackground(Object[] objects) {
                List<AllMenu> list = null;

                JSONBuilder builder = new JSONBuilder();
                builder.addField("guestId", GuestUserInfo.getInstance().guestUserId);
                builder.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
                builder.addField("device", GlobalSettings.getInstance().deviceId);
                // Posts the guest id, language id and device id as JSON to GetAllMenuCards, using
                // the service base URL from the global settings.
                ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + "IceService.asmx/GetAllMenuCards", builder.toString());

                // On a failed call the task returns null, so onPostExecute leaves the spinner
                // visible and the list empty.
                if(response.success()) {
                    menus = AllMenu.parseJsonList(response.mResponse);
                    list = menus;
                }

                return list;
            }

            @Override
            protected void onPostExecute(List<AllMenu> genericMenus) {
                // The activity check skips the update when the fragment was detached while the
                // request ran, because the adapter needs an activity.
                if(genericMenus != null && getActivity() != null) {
                    sections.setAdapter(new AllMenusAdapter(getActivity(), genericMenus, changeFragmentListener));
                    progress.setVisibility(View.GONE);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public String getIdentifierTag() {
        return TAG;
    }
    //--------------------------------------------------------------
}
