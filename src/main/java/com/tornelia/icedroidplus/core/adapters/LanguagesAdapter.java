/*
 * Lists property languages as rows with a flag image and a display name. The three-argument
 * constructor uses the built-in layout, whose checkmark is activated for the language whose id
 * equals persistedId. The four-argument constructor takes any layout and switches to dashboard
 * styling, with themed active text colours instead of the themed checkmark drawable. The
 * persisted-language check runs for any layout that contains a view with the check id.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.utility.IceImageManager;

import java.util.ArrayList;
import java.util.List;

public class LanguagesAdapter extends BaseIceAdapter {
	@SuppressWarnings("unused")
	public static final String TAG = "MessagesAdapter";
	private Context context;
	private int itemLayoutId;
	private String persistedLanguageId;
	/**
	 * Set to true only by the four-argument constructor. getView reads it at inflation to choose
	 * between text colouring and the checkmark drawable.
	 */
	private boolean dashboardItem;

	/**
	 * Holds a copy of the list passed in, so later changes to the caller's list do not affect the
	 * adapter.
	 */
	private List<PropertyLanguage> languages = new ArrayList<PropertyLanguage>();

	public LanguagesAdapter(Context context, List<PropertyLanguage> l,
			String persistedId) {
		this.context = context;
		this.persistedLanguageId = persistedId;
		this.itemLayoutId = R.layout.language_item_layout;
		languages.addAll(l);
	}

	public LanguagesAdapter(Context context, List<PropertyLanguage> l,
			String persistedId, int itemLayoutId) {
		this.context = context;
		this.persistedLanguageId = persistedId;
		this.itemLayoutId = itemLayoutId;
		this.dashboardItem = true;
		languages.addAll(l);
	}

	@Override
	public int getCount() {
		return languages.size();
	}

	@Override
	public PropertyLanguage getItem(int position) {
		return languages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LanguageItemHolder holder;
		if (convertView == null) {
			holder = new LanguageItemHolder();

			convertView = LayoutInflater.from(context).inflate(itemLayoutId,
					null);
			holder.pbFlagProgress = (ProgressBar) convertView
					.findViewById(R.id.flagprogress);
			holder.ivFlag = (ImageView) convertView.findViewById(R.id.flag);
			holder.tvpName = (TextViewPlus) convertView.findViewById(R.id.item);

			// Dashboard layouts get themed text colours. Otherwise the layout is expected to
			// contain the check view, which receives the theme's checkmark selector.
			if (dashboardItem) {
				holder.tvpName.setTextColor(mTheme
						.listItemActiveTextSelector(context));
			} else {
				ImageView check = (ImageView) convertView
						.findViewById(R.id.check);
				check.setImageDrawable(mTheme.checkmarkSelector(context));
			}
			
			convertView.setTag(holder);
		} else {
			holder = (LanguageItemHolder) convertView.getTag();
		}

		// The flag and name are bound on every call, because a recycled row still shows the
		// previous position's flag and name.
		IceImageManager.getInstance().loadImage(context,
				languages.get(position).mFlag, holder.ivFlag);
		holder.tvpName.setText(languages.get(position).mDisplayName);

		// The progress bar is hidden and the flag shown on each bind, whatever state the layout
		// starts in.
		holder.pbFlagProgress.setVisibility(View.GONE);
		holder.ivFlag.setVisibility(View.VISIBLE);

		// Layouts without a check view skip this block. Otherwise the activated state is set to
		// true or false on every bind, so a recycled row never keeps another language's mark.
		if (convertView.findViewById(R.id.check) != null) {
			if (languages.get(position).mId.equals(persistedLanguageId)) {
				convertView.findViewById(R.id.check).setActivated(true);
			} else {
				convertView.findViewById(R.id.check).setActivated(false);
			}
		}

		return convertView;
	}

	private class LanguageItemHolder {
		ProgressBar pbFlagProgress;
		ImageView ivFlag;
		TextViewPlus tvpName;
	}
}
