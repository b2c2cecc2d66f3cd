package com.tornelia.icedroidplus.core.utility.listeners;

import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;

/**
 * Callback for a language picked from the language list.
 */
public interface OnLanguageSelectedListener {
    void onLanguageSelected(PropertyLanguage language);
}
