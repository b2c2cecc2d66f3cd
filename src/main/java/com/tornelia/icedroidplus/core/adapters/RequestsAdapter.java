/*
 * Shows a list of requests. Each row has the request type as title, plus status, due date and
 * time, and description. The constructor copies the given requests. getView reuses recycled rows
 * through an ItemHolder stored in the row's tag and themes text colours only when a row is first
 * inflated.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.RequestInfo;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;

import java.util.ArrayList;
import java.util.List;

public class RequestsAdapter extends BaseIceAdapter {

	public static final String TAG = "RequestsAdapter";
	
	private Context context;
	private List<RequestInfo> requests = new ArrayList<RequestInfo>();
	
	private class ItemHolder{
		TextViewPlus tvpTitle;
		TextViewPlus tvpContent;
		TextViewPlus tvpDateTime;
		TextViewPlus tvpStatus;
	}
	
	public RequestsAdapter(Context context, List<RequestInfo> request){
		this.context = context;
		// Copies the elements, so the adapter's list is unaffected by later changes to the
		// caller's list.
		this.requests.addAll(request);
	}
	
	@Override
	public int getCount() {
		return requests.size();
	}
	
	
	@Override
	public RequestInfo getItem(int position) {
		return requests.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		ItemHolder holder;
		if(convertView == null){
			holder = new ItemHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.request_item_layout, null);
			
			holder.tvpTitle = (TextViewPlus) convertView.findViewById(R.id.requestitemlayout_title);
			holder.tvpStatus = (TextViewPlus) convertView.findViewById(R.id.requestitemlayout_status);
			holder.tvpDateTime = (TextViewPlus) convertView.findViewById(R.id.requestitemlayout_date);
			holder.tvpContent = (TextViewPlus) convertView.findViewById(R.id.requestitemlayout_content);
			
			
			holder.tvpTitle.setTextColor(mTheme.listItemActiveTextSelector(context));
			holder.tvpStatus.setTextColor(mTheme.listItemActiveTextSelector(context));
			// The date line uses the inverted selector, while the other three texts share the
			// normal one.
			holder.tvpDateTime.setTextColor(mTheme.listItemActiveTextSelectorInverted(context));
			holder.tvpContent.setTextColor(mTheme.listItemActiveTextSelector(context));
			
			convertView.setTag(holder);
		}else{
			holder = (ItemHolder) convertView.getTag();
		}
		
		holder.tvpTitle.setText(requests.get(position).type);
		holder.tvpStatus.setText(requests.get(position).status);
		// Due date and time are joined with a single space and passed to IceCalendarManager
		// together with the output pattern MM.dd.yy h:mm a. That pattern gives a two-digit month,
		// day and year followed by 12-hour time and an AM/PM marker.
		String requestDateTime = IceCalendarManager.printDateTimeForDisplay(requests.get(position).dueDate + " " + requests.get(position).dueTime, "MM.dd.yy h:mm a");
		holder.tvpDateTime.setText(requestDateTime);
		holder.tvpContent.setText(requests.get(position).description);
		return convertView;
	}

}
