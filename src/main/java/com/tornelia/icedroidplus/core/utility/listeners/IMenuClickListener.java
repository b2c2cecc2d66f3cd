package com.tornelia.icedroidplus.core.utility.listeners;

import android.view.View;

import com.tornelia.icedroidplus.core.domain.GenericMenu;

/**
 * A custom interface that extends OnClickListener to include a
 * method for alternate menu button click behavior.
 */
public interface IMenuClickListener extends View.OnClickListener {
    /**
     * Runs the alternate menu behaviour for the given menu, separately from onClick.
     */
    void determineMenuAction(GenericMenu menu);
}
