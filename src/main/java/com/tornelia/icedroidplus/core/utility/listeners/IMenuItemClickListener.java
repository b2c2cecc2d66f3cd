package com.tornelia.icedroidplus.core.utility.listeners;

import android.widget.AdapterView;

import com.tornelia.icedroidplus.core.domain.GenericMenu;

/**
 * A custom interface that extends OnItemClickListener to include a
 * method for alternate menu item click behavior.
 */
public interface IMenuItemClickListener extends AdapterView.OnItemClickListener {
    /**
     * Runs the alternate behaviour for a menu item, separately from onItemClick.
     */
    void determineMenuAction(GenericMenu menu);
}
