/*
 * Binds menu entries to themed tiles, each with a title, an image and a premium decoration. The
 * constructor assigns the context field inherited from BaseIceAdapter and registers the adapter
 * with the GuestUserInfo singleton. Theme drawables and a touch listener are attached only when a
 * tile is inflated. Title, image and premium state are bound on every call. A premium entry's tile
 * is activated when GuestUserInfo reports that premium is not allowed, and is added to the
 * inherited premiumViews collection.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.GenericMenu;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.global.utility.IceImageManager;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.listeners.ListActiveOnTouchListener;

import java.util.List;

public class MainMenuAdapter extends BaseIceAdapter {
	@SuppressWarnings("unused")
	public static final String TAG = MainMenuAdapter.class.getSimpleName();
	private LayoutInflater inflater;
	private List<GenericMenu> menus;

	public MainMenuAdapter(Context context, List<GenericMenu> menus) {
		// context is not declared in this class. It is the field inherited from BaseIceAdapter
		// that getView reads.
		this.context = context;
		this.menus = menus;

		inflater = LayoutInflater.from(this.context);
		GuestUserInfo.getInstance().registerAdapter(this);
	}

	@Override
	public int getCount() {
		return menus.size();
	}

	@Override
	public GenericMenu getItem(int position) {
		return menus.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuViewHolder MenuHolder;
		if (convertView == null) {
			MenuHolder = new MenuViewHolder();
			convertView = inflater.inflate(R.layout.menu_item_layout, null);

			MenuHolder.MenuText = (TextViewPlus) convertView
					.findViewById(R.id.menuItemName);

			MenuHolder.MenuText.setBackgroundDrawable(mTheme
					.colorCardBgGradient(context));

			MenuHolder.MenuImage = (ImageView) convertView
					.findViewById(R.id.menuItemImage);
			
			MenuHolder.MenuImage.setLayerType(View.LAYER_TYPE_HARDWARE, null);

			MenuHolder.MenuPremiumDecoration = (RelativeLayout) convertView
					.findViewById(R.id.menuItemPremiumDecoration);

			// The border selector gets width 5 on tablets and 2 otherwise. The selected decoration
			// below uses the same values.
			MenuHolder.MenuPremiumDecoration.setBackgroundDrawable(mTheme
					.premiumMenuBorderSelector(context,
							Utility.isTabletDevice(context) ? 5 : 2));

			convertView
					.findViewById(R.id.menuItemSelectedDecoration)
					.setBackgroundDrawable(
							mTheme.premiumMenuBorderSelector(
									context,
									Utility.isTabletDevice(context) ? 5 : 2));

			convertView.findViewById(R.id.menuItemPremiumIndicator)
					.setBackgroundDrawable(
							mTheme.premiumMenuIndicatorSelector(context));
			
			((ImageView) convertView.findViewById(R.id.menuItemPremiumIndicatorImage))
					.setImageDrawable(mTheme.premiumCrownSelector(context));

			convertView.setTag(MenuHolder);
			// Attached only at inflation, so the listener receives the parent list and the
			// position of the row's first bind. The cast requires the parent to be an AbsListView.
			convertView
					.setOnTouchListener(new ListActiveOnTouchListener(
							(AbsListView) parent, position));
		} else {
			MenuHolder = (MenuViewHolder) convertView.getTag();
		}

		MenuHolder.MenuText.setText(menus.get(position).title);
		IceImageManager.getInstance().loadImage(context,
				menus.get(position).imageMedium, MenuHolder.MenuImage);

		// Premium tiles show their decoration and are activated exactly when GuestUserInfo
		// disallows premium. Non-premium tiles only hide the decoration.
		if (menus.get(position).isPremium) {
			convertView.setActivated(!GuestUserInfo.getInstance()
					.isPremiumAllowed());
			MenuHolder.MenuPremiumDecoration.setVisibility(View.VISIBLE);

			// Keeps a reference to the premium tile in the inherited premiumViews collection.
			premiumViews.add(convertView);
		} else {
			MenuHolder.MenuPremiumDecoration.setVisibility(View.GONE);
		}

		return convertView;
	}

	private class MenuViewHolder {
		public TextViewPlus MenuText;
		public ImageView MenuImage;
		public RelativeLayout MenuPremiumDecoration;
	}
}
