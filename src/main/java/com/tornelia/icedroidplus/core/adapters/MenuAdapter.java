/*
 * Shows menu entries as themed cards, each with a title, an image loaded through IceImageManager
 * and a premium frame that is visible only for entries flagged as premium. The menu list is held
 * by reference, not copied, so the count follows whatever the caller's list holds when the list
 * widget asks. Construction registers the adapter with the GuestUserInfo singleton. Each premium
 * row is activated when premium access is not allowed and is added to premiumViews, which, like
 * context and mTheme, is inherited from BaseIceAdapter. Theme drawables and the touch listener are
 * attached once per inflated view, while text, image and premium state are rebound on every call.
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

public class MenuAdapter extends BaseIceAdapter {

    public static final String TAG = MenuAdapter.class.getSimpleName();
    private LayoutInflater inflater;
    /**
     * Shared with the caller; removing entries from it without notifying the list widget leaves
     * getCount and getView out of step with what is on screen.
     */
    private List<GenericMenu> menus;

    public MenuAdapter(Context context, List<GenericMenu> menus) {
        this.context = context;
        this.menus = menus;
        this.inflater = LayoutInflater.from(this.context);
        // Registration comes last, after menus and inflater are assigned, so the adapter is fully
        // set up when it is handed to GuestUserInfo.
        GuestUserInfo.getInstance().registerAdapter(this);
    }

    @Override
    public int getCount() {
        return this.menus.size();
    }

    @Override
    public GenericMenu getItem(int position) {
        return this.menus.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class MenuViewHolder {
        public TextViewPlus MenuText;
        public ImageView MenuImage;
        public RelativeLayout MenuPremiumDecoration;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MenuViewHolder MenuHolder;
        if (convertView == null) {
            MenuHolder = new MenuViewHolder();
            convertView = inflater.inflate(R.layout.menu_item_layout, null);
            MenuHolder.MenuText = (TextViewPlus) convertView.findViewById(R.id.menuItemName);
            // Theme drawables are set only on a freshly inflated view; a recycled view already
            // carries them, so the else branch does not repeat this work.
            MenuHolder.MenuText.setBackgroundDrawable(mTheme.colorCardBgGradient(context));
            MenuHolder.MenuImage = (ImageView) convertView.findViewById(R.id.menuItemImage);
            MenuHolder.MenuImage.setLayerType(View.LAYER_TYPE_HARDWARE,null);
            MenuHolder.MenuPremiumDecoration = (RelativeLayout)convertView.findViewById(R.id.menuItemPremiumDecoration);
            // The border argument is 5 when Utility.isTabletDevice reports a tablet and 2
            // otherwise; the selected-state border on the next line uses the same rule.
            MenuHolder.MenuPremiumDecoration.setBackgroundDrawable(mTheme.premiumMenuBorderSelector(context, Utility.isTabletDevice(context)?5:2));
            convertView.findViewById(R.id.menuItemSelectedDecoration).setBackgroundDrawable(mTheme.premiumMenuBorderSelector(context,(Utility.isTabletDevice(context)?5:2)));
            convertView.findViewById(R.id.menuItemPremiumIndicator).setBackgroundDrawable(mTheme.premiumMenuIndicatorSelector(context));
            ((ImageView)(convertView.findViewById(R.id.menuItemPremiumIndicatorImage))).setImageDrawable(mTheme.premiumCrownSelector(context));
            convertView.setTag(MenuHolder);
            // The parent is cast to AbsListView, so this adapter must only be attached to an
            // AbsListView subclass or the cast throws.
            convertView.setOnTouchListener(new ListActiveOnTouchListener((AbsListView) parent, position));
        }
        else {
            MenuHolder = (MenuViewHolder) convertView.getTag();
        }

        MenuHolder.MenuText.setText(this.menus.get(position).title);
        IceImageManager.getInstance().loadImage(context, this.menus.get(position).imageMedium, MenuHolder.MenuImage);

        // Both branches set the frame's alpha because a recycled view may still hold the alpha
        // from the row it showed before.
        if(menus.get(position).isPremium){
            // Activated is the opposite of premium access: a user without premium access gets an
            // activated premium row, a user with it gets a plain one.
            convertView.setActivated(!GuestUserInfo.getInstance().isPremiumAllowed());
            MenuHolder.MenuPremiumDecoration.setAlpha(1);
            premiumViews.add(convertView);
        }else{
            MenuHolder.MenuPremiumDecoration.setAlpha(0);
        }

        return convertView;
    }

}
