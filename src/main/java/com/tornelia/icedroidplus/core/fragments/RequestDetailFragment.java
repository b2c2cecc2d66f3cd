/*
 * Shows one RequestInfo passed in the fragment arguments under the key "selectedRequest": its
 * type, status, due date and time, and description. Its back button removes the fragment from the
 * fragment manager.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.RequestInfo;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;

public class RequestDetailFragment extends BaseIceFragment {

	public static final String TAG = "RequestDetailFragment";

	private RequestInfo selectedRequest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// selectedRequest stays null when no arguments were set; loadFragment reads its fields
		// directly.
		if (getArguments() != null) {
			selectedRequest = getArguments().getParcelable("selectedRequest");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, R.layout.requests_detail_fragment_layout);
		return view;
	}

	@Override
	public void loadFragment() {
		ImageButton back = (ImageButton) view.findViewById(R.id.requestsdetailfragment_back);
		back.setImageDrawable(mTheme.browserBackSelector(context));
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fm = getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				// Found by TAG, which is the tag RequestFragment.setRequestDetail uses when it
				// adds this fragment.
				Fragment tempDetail = fm.findFragmentByTag(RequestDetailFragment.TAG);
				ft.remove(tempDetail);
				ft.commit();
			}
		});

		TextViewPlus title = (TextViewPlus) view.findViewById(R.id.requestsdetailfragment_title);
		title.setText(selectedRequest.type);

		TextViewPlus status = (TextViewPlus) view.findViewById(R.id.requestsdetailfragment_status);
		status.setText(selectedRequest.status);

		TextViewPlus date = (TextViewPlus) view.findViewById(R.id.requestsdetailfragment_date);
		// Due date and due time are joined with a space into one string, then reformatted with the
		// pattern shown, as month.day.year and a 12-hour time.
		date.setText(IceCalendarManager.printDateTimeForDisplay(selectedRequest.dueDate + " "
				+ selectedRequest.dueTime, "MM.dd.yy h:mm a"));

		TextViewPlus content = (TextViewPlus) view.findViewById(R.id.requestsdetailfragment_content);
		content.setText(selectedRequest.description);
	}

	@Override
	protected void setIceDescriptions() {

	}
}
