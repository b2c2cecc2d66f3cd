/*
 * Binds each FloorPlanInfo of the caller's list to a recycled row: theme colors and background are
 * set once when a row is inflated, while the text and the small image are rebound on every getView
 * call.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.FloorPlanInfo;
import com.tornelia.icedroidplus.core.global.utility.IceImageManager;

import java.util.List;

/**
 * Floor plan list, each row with the plan's thumbnail, title and subtitle.
 */
public class FloorPlansAdapter extends BaseIceAdapter {

	public static final String TAG = "FloorPlansAdapter";
	private LayoutInflater inflater;
	/**
	 * The caller's list itself, not a copy, so changes to it show after notifyDataSetChanged.
	 */
	private List<FloorPlanInfo> floorPlans;

	public FloorPlansAdapter(Context context, List<FloorPlanInfo> floorPlans) {
		this.context = context;
		this.floorPlans = floorPlans;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return floorPlans.size();
	}

	@Override
	public FloorPlanInfo getItem(int position) {
		return floorPlans.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Kept in the row's tag so that a recycled row skips the findViewById lookups.
	 */
	private class ItemHolder {
		ImageView image;
		TextViewPlus title;
		TextViewPlus subTitle;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder;

		if (convertView == null) {
			holder = new ItemHolder();
			convertView = inflater.inflate(R.layout.floor_plans_item, null);

			holder.image = (ImageView) convertView.findViewById(R.id.floorplansitem_image);
			holder.title = (TextViewPlus) convertView.findViewById(R.id.floorplansitem_title);
			holder.subTitle = (TextViewPlus) convertView.findViewById(R.id.floorplansitem_subtitle);

			// Done only on inflation because these depend on the theme, not on the floor plan;
			// mTheme and context come from BaseIceAdapter.
			holder.title.setTextColor(mTheme.listItemActiveTextSelector(context));
			holder.subTitle.setTextColor(mTheme.listItemActiveTextSelectorInverted(context));
			convertView.setBackgroundDrawable(mTheme.infoListBgSelector(context));

			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}

		FloorPlanInfo floorPlan = floorPlans.get(position);
		holder.title.setText(floorPlan.title);
		holder.subTitle.setText(floorPlan.subTitle);
		// Called on every bind so that a recycled row is pointed at this plan's small image
		// instead of the one it last showed.
		IceImageManager.getInstance().loadImage(context, floorPlan.imageSmall, holder.image);

		return convertView;
	}
}
