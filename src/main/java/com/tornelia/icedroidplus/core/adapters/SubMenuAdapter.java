/*
 * Binds a list of GenericMenu entries to RecyclerView cards that show a title, an image loaded
 * through IceImageManager, and themed premium decorations. onCreateViewHolder inflates and themes
 * each card once. onBindViewHolder fills in the text, the image, the premium state and the
 * listeners for a position. Premium cards are marked activated while GuestUserInfo does not allow
 * premium access, and their parent views are collected in the inherited premiumViews. The adapter
 * registers itself with the GuestUserInfo singleton when it is constructed.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.GenericMenu;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.fragments.BaseIceFragment;
import com.tornelia.icedroidplus.core.global.utility.IceImageManager;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.listeners.ListActiveOnTouchListener;
import com.tornelia.icedroidplus.core.utility.listeners.MenuClickListener;

import java.util.List;

public class SubMenuAdapter extends BaseIceRecyclerAdapter {

	// Global tag for log messages
	public static final String TAG = "SubMenuAdapter";

	// Resources
	private List<GenericMenu> menus;
	private String sysFunction;
	private BaseIceFragment.ChangeFragmentListener changeFragmentListener;
	private LayoutInflater inflater;

	private OnItemClicked listener;

	/**
	 * The holder's itemView is the card's root LinearLayout, and the same view is kept as
	 * MenuParent for activation and listeners.
	 */
	public static class MenuViewHolder extends RecyclerView.ViewHolder {

		public TextViewPlus MenuText;
		public ImageView MenuImage;
		public RelativeLayout MenuPremiumDecoration;
		public LinearLayout MenuParent;

		public MenuViewHolder(TextViewPlus text, ImageView image, RelativeLayout relativeLayout, LinearLayout linear) {
			super(linear);
			MenuText = text;
			MenuImage = image;
			MenuPremiumDecoration = relativeLayout;
			MenuParent = linear;
		}
	}

	public SubMenuAdapter(Context context, List<GenericMenu> menus, String sysFunction, BaseIceFragment.ChangeFragmentListener changeFragmentListener) {
		this.context = context;
		this.menus = menus;
		this.sysFunction = sysFunction;
		this.changeFragmentListener = changeFragmentListener;
		this.inflater = LayoutInflater.from(this.context);

		// Registration happens for every adapter instance, so GuestUserInfo keeps a reference to
		// each one created.
		GuestUserInfo.getInstance().registerAdapter(this);
	}

	@Override
	public int getItemCount() {
		return menus.size();
	}

	@Override
	public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		View imageViewLayout;
		RelativeLayout relativeLayout;

		// Theming is applied here, once per created card, not on each bind. Tablets use a border
		// width of 5 and other devices 2.
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.recycler_menu_item_layout, null);

		TextViewPlus textView = (TextViewPlus) layout.findViewById(R.id.menuItemName);
		textView.setBackgroundDrawable(mTheme.colorCardBgGradient(context));

		ImageView imageView = (ImageView) layout.findViewById(R.id.menuItemImage);
		imageView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

		relativeLayout = (RelativeLayout) layout.findViewById(R.id.menuItemPremiumDecoration);

		// The premium decoration and the selected decoration share one border selector built with
		// the same device-dependent width.
		relativeLayout.setBackgroundDrawable(mTheme.premiumMenuBorderSelector(context,
				(Utility.isTabletDevice(context) ? 5 : 2)));

		layout.findViewById(R.id.menuItemSelectedDecoration).setBackgroundDrawable(mTheme.premiumMenuBorderSelector(context,
				(Utility.isTabletDevice(context) ? 5 : 2)));

		imageViewLayout = layout.findViewById(R.id.menuItemPremiumIndicator);
		imageViewLayout.setBackgroundDrawable(mTheme.premiumMenuIndicatorSelector(context));

		((ImageView) layout.findViewById(R.id.menuItemPremiumIndicatorImage)).setImageDrawable(mTheme.premiumCrownSelector(context));

		MenuViewHolder viewHolder = new MenuViewHolder(textView, imageView, relativeLayout, layout);
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		((MenuViewHolder) holder).MenuText.setText(menus.get(position).title);
		// The image is requested on each bind, so a reused card gets the new menu's image. The
		// touch and click listeners set below are also replaced per bind, so they carry this
		// position and menu.
		IceImageManager.getInstance().loadImage(context, menus.get(position).imageMedium, ((MenuViewHolder) holder).MenuImage);

		// Non-premium cards reset activated to false and hide the decoration, because a reused
		// card may have shown a premium item before. Premium cards are activated only while
		// premium access is not allowed.
		if (menus.get(position).isPremium) {
			((MenuViewHolder) holder).MenuParent.setActivated(!GuestUserInfo.getInstance().isPremiumAllowed());
			((MenuViewHolder) holder).MenuPremiumDecoration.setVisibility(RelativeLayout.VISIBLE);
			// The parent view is added to the inherited premiumViews collection on every premium
			// bind.
			premiumViews.add(((MenuViewHolder) holder).MenuParent);
			
		} else {
			((MenuViewHolder) holder).MenuParent.setActivated(false);
			((MenuViewHolder) holder).MenuPremiumDecoration.setVisibility(RelativeLayout.GONE);
		}

		((MenuViewHolder) holder).MenuParent.setOnTouchListener(new ListActiveOnTouchListener(holder, position));
		((MenuViewHolder) holder).MenuParent.setOnClickListener(new MenuClickListener(context, sysFunction, changeFragmentListener, menus.get(position)));
		
	}

	public interface OnItemClicked {
		public void onItemClick(View view, int position);
	}
}
