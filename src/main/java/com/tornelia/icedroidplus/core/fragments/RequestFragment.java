/*
 * Lists the guest's requests, fetched from the account order-history web service on a background
 * thread. A tapped row opens RequestDetailFragment in a child container. Phone layouts also get a
 * back button and a progress bar from the activity, which is hidden after loading, while tablets
 * use only the fragment's own progress bar. Refresh hides the list and shows the progress bar
 * until the next fetch finishes.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.RequestsAdapter;
import com.tornelia.icedroidplus.core.domain.RequestInfo;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.util.List;

public class RequestFragment extends BaseIceFragment {

	public static final String TAG = "RequestFragment";

	private TextViewPlus title;
	private ListView requestList;
	private ProgressBar progress;

	/**
	 * Filled by loadReqeusts and also passed to the adapter, so list positions index straight into
	 * it on a tap.
	 */
	private List<RequestInfo> requests;

	private ImageButton refresh;

	// phone only
	private ProgressBar profileProgress;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, R.layout.requests_fragment_layout);
		return this.view;
	}

	public void loadFragment() {
		title = (TextViewPlus) view.findViewById(R.id.requestsfragment_title);
		requestList = (ListView) view.findViewById(R.id.requestsfragment_requests);
		requestList.setSelector(mTheme.profileListItemSelector(context));
		requestList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				RequestInfo selectedMessage = requests.get(position);
				setRequestDetail(selectedMessage);
			}
		});

		if (Utility.isTabletDevice(getActivity())) {
			progress = (ProgressBar) view.findViewById(R.id.requestsfragment_progress);
		} else {
			// Looked up through the activity because this bar lives in the surrounding profile
			// layout.
			profileProgress = (ProgressBar) getActivity().findViewById(R.id.ProfileFragmentLayout_Progress);
			progress = (ProgressBar) view.findViewById(R.id.requestsfragment_progress);

			ImageButton back = (ImageButton) view.findViewById(R.id.requestsfragment_back);
			back.setImageDrawable(mTheme.browserBackSelector(context));
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FragmentManager fm = getFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					Fragment temp = fm.findFragmentByTag(RequestFragment.TAG);
					ft.remove(temp);
					ft.commit();
				}
			});
		}

		refresh = (ImageButton) view.findViewById(R.id.requestsfragment_refresh);
		refresh.setImageDrawable(mTheme.browserRefreshSelector(context));
		refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestList.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
				// The same fetch used on the first load; it finishes by hiding the progress bar
				// again and showing the list.
				loadReqeusts();
			}
		});

		loadReqeusts();
	}

	@Override
	protected void setIceDescriptions() {
		title.setText(IceDescriptions.get("profile", "requestsLabel"));
	}

	private void loadReqeusts() {
		Runnable run = new Runnable() {
			public void run() {
				JSONBuilder data = new JSONBuilder();
				// The request body carries only the guest user id of the signed-in user, as a JSON
				// field.
				data.addField("guestId", user.guestUserId);
				ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl
						+ "WSMyAccount.asmx/GetMyAccountOrderHistory", data.toString());
				// On failure the list keeps its previous adapter and contents; only the progress
				// and visibility steps below still run.
				if (response.success()) {
					requests = RequestInfo.parseJson(response.mResponse);
					safeRunOnUiThread(new Runnable() {
						public void run() {
							RequestsAdapter al = new RequestsAdapter(getActivity(), requests);
							requestList.setAdapter(al);
						}
					});
				}
				// Runs whether or not the request succeeded, so the spinners are always cleared
				// and the list is shown again.
				safeRunOnUiThread(new Runnable() {
					public void run() {
						if (!Utility.isTabletDevice(getActivity())) {
							profileProgress.setVisibility(View.GONE);
						}
						progress.setVisibility(View.GONE);
						requestList.setVisibility(View.VISIBLE);
					}
				});
			}
		};
		new Thread(run).start();
	}

	private void setRequestDetail(RequestInfo selectedRequest) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		int containerId = R.id.requestsfragment_details;

		Bundle args = new Bundle();
		args.putParcelable("selectedRequest", selectedRequest);

		Fragment tempDetail = new RequestDetailFragment();
		tempDetail.setArguments(args);
		// replace swaps out any detail already in the container, so only one RequestDetailFragment
		// is shown at a time; its TAG lets the detail's back button find and remove it.
		ft.replace(containerId, tempDetail, RequestDetailFragment.TAG);

		// Commit the transaction
		ft.commit();
	}
}
