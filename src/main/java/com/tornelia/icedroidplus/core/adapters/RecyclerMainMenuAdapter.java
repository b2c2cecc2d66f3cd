/*
 * Binds main menu entries to recycler rows, each showing a title, an image and, for premium
 * entries, a border and crown indicator. Theme drawables are applied once per row in
 * onCreateViewHolder. onBindViewHolder then sets the per-entry text, image, premium state and
 * fresh touch and click listeners. Each premium row is handed to premiumViews as it is bound.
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
import com.tornelia.icedroidplus.core.utility.listeners.MainMenuClickListener;

import java.util.List;

public class RecyclerMainMenuAdapter extends BaseIceRecyclerAdapter
{
	public static final String TAG = "RecyclerMainMenuAdapter";
	private List<GenericMenu> menus;
	private OnItemClicked listener;
	private LayoutInflater inflater;
	private BaseIceFragment.ChangeFragmentListener changeFragmentListener; 

	/**
	 * Keeps the caller's menu list itself rather than a copy, so getItemCount and binding read
	 * whatever that list currently holds.
	 */
	public RecyclerMainMenuAdapter(Context context, List<GenericMenu> menus,BaseIceFragment.ChangeFragmentListener ChangeFragmentListener)
	{
		this.context = context;
		this.menus = menus;
		this.changeFragmentListener=ChangeFragmentListener;
		inflater = LayoutInflater.from(context);
		// Each instance is registered with the GuestUserInfo singleton as soon as it is built.
		GuestUserInfo.getInstance().registerAdapter(this);
	}
	
	@Override
	public MenuViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) 
	{
		LinearLayout itemLayoutView =(LinearLayout) inflater.inflate(R.layout.recycler_menu_item_layout, null);
		
		// create ViewHolder
		TextViewPlus menuText = (TextViewPlus)itemLayoutView.findViewById(R.id.menuItemName);
		menuText.setBackgroundDrawable(mTheme.colorCardBgGradient(context));
		
		ImageView menuImage = (ImageView) itemLayoutView.findViewById(R.id.menuItemImage);
		menuImage.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		
		RelativeLayout menuPremiumDecoration = (RelativeLayout) itemLayoutView.findViewById(R.id.menuItemPremiumDecoration);
		// Tablets get the argument 5 and other devices 2; the selected decoration below uses the
		// same choice.
		menuPremiumDecoration.setBackgroundDrawable(mTheme.premiumMenuBorderSelector(context, Utility.isTabletDevice(context) ? 5 : 2));
		
		View menuSeletctedDecoration = itemLayoutView.findViewById(R.id.menuItemSelectedDecoration);
		menuSeletctedDecoration.setBackgroundDrawable(mTheme.premiumMenuBorderSelector(context, Utility.isTabletDevice(context) ? 5 : 2));
		
		View premiumIndicatorRight = itemLayoutView.findViewById(R.id.menuItemPremiumIndicator);
		premiumIndicatorRight.setBackgroundDrawable(mTheme.premiumMenuIndicatorSelector(context));
		
		ImageView premiumCrownIndicatorMenu = (ImageView) itemLayoutView.findViewById(R.id.menuItemPremiumIndicatorImage);
		premiumCrownIndicatorMenu.setImageDrawable(mTheme.premiumCrownSelector(context));
		
		MenuViewHolder viewHolder = new MenuViewHolder(menuText, menuImage, menuPremiumDecoration,itemLayoutView);
		return viewHolder;
	}

	/**
	 * Every per-position property is set on the recycled holder, including new touch and click
	 * listeners built for position i and its menu entry, so they match the entry now shown rather
	 * than the one the holder last displayed.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) 
	{
		// set the views
		((MenuViewHolder) viewHolder).MenuText.setText(menus.get(i).title);
	
		IceImageManager.getInstance().loadImage(context, menus.get(i).imageMedium, ((MenuViewHolder)viewHolder).MenuImage);
		
		// A premium row is activated when GuestUserInfo reports premium as not allowed, giving it
		// the locked look, and its premium decoration is shown. The else branch resets both states
		// because a recycled holder may still carry a premium row's look.
		if (menus.get(i).isPremium) 
		{
			((MenuViewHolder)viewHolder).MenuParent.setActivated(!GuestUserInfo.getInstance().isPremiumAllowed());
			((MenuViewHolder)viewHolder).MenuPremiumDecoration.setVisibility(View.VISIBLE);
			// The row's parent layout is added to premiumViews on each premium bind; non-premium
			// binds add nothing.
			premiumViews.add(((MenuViewHolder)viewHolder).MenuParent);
		} 
		else 
		{
			((MenuViewHolder)viewHolder).MenuParent.setActivated(false);
			((MenuViewHolder)viewHolder).MenuPremiumDecoration.setVisibility(View.GONE);
		}
	
		((MenuViewHolder) viewHolder).MenuParent.setOnTouchListener(new ListActiveOnTouchListener(viewHolder, i));
		((MenuViewHolder) viewHolder).MenuParent.setOnClickListener(new MainMenuClickListener(context, changeFragmentListener, menus.get(i)));
	
	}

	@Override
	public int getItemCount() 
	{
		return menus.size();
	}

	/**
	 * Holds direct references to a row's views so binding avoids repeated lookups; MenuParent is
	 * also the item view passed to the base ViewHolder.
	 */
	public static class MenuViewHolder extends RecyclerView.ViewHolder 
	{
		public TextViewPlus MenuText;
		public ImageView MenuImage;
		public RelativeLayout MenuPremiumDecoration;
		public LinearLayout MenuParent;
		
		public MenuViewHolder(TextViewPlus menuText, ImageView menuImage, RelativeLayout menuPremiumDecoration,LinearLayout menuItemLayout)
		{
			super(menuItemLayout);
			this.MenuText = menuText;
			this.MenuImage = menuImage;
			this.MenuPremiumDecoration = menuPremiumDecoration;
			this.MenuParent  = menuItemLayout;
		}

	}

	/**
	 * Callback for item clicks, taking the clicked view and its position.
	 */
	public interface OnItemClicked 
	{
		public void onItemClick(View view, int position);
	}
}
