package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.GenericMenu;
import com.tornelia.icedroidplus.core.global.utility.IceImageManager;

import java.util.List;

/**
 * Shows menu entries as non-selectable cards, each with a title over the theme's card gradient and
 * an image loaded through IceImageManager. The menu list is held by reference, so the count
 * follows the caller's list. isEnabled returns false for every position, so rows do not respond to
 * selection. Unlike MenuAdapter, it adds no premium decoration, touch listener or registration.
 */
public class PremiumMenuAdapter extends BaseIceAdapter {

    /**
     * The literal "MenuAdapter" matches the value MenuAdapter.TAG produces, so log lines from the
     * two classes carry the same tag.
     */
    public static final String TAG = "MenuAdapter";
    private LayoutInflater inflator;
    private Context context;
    private List<GenericMenu> menus;

    public PremiumMenuAdapter(Context context, List<GenericMenu> Menus) {
        this.context = context;
        this.menus = Menus;
        this.inflator = LayoutInflater.from(this.context);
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
    }

    @Override
    public boolean isEnabled(int position)
    {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MenuViewHolder MenuHolder;
        if (convertView == null) {
            MenuHolder = new MenuViewHolder();
            convertView = inflator.inflate(R.layout.premium_menu_item_layout, null);
            MenuHolder.MenuText = (TextViewPlus) convertView.findViewById(R.id.menuItemName);
            // The gradient is set only when the row is inflated; recycled rows keep it.
            MenuHolder.MenuText.setBackgroundDrawable(mTheme.colorCardBgGradient(context));
            MenuHolder.MenuImage = (ImageView) convertView.findViewById(R.id.menuItemImage);
            convertView.setTag(MenuHolder);
        }
        else {
            MenuHolder = (MenuViewHolder) convertView.getTag();
        }

        MenuHolder.MenuText.setText(this.menus.get(position).title);
        // The image is loaded on every bind because a recycled ImageView still holds the image of
        // the row it showed before.
        IceImageManager.getInstance().loadImage(context, this.menus.get(position).imageMedium, MenuHolder.MenuImage);
        return convertView;
    }

}
