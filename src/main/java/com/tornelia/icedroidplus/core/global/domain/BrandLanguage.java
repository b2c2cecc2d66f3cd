/*
 * Holds the brand's language list, fetched and parsed through the Language base, and resolves the
 * current language from the cached "language" setting. load fills the list and picks as default
 * the entry whose id equals the language_default_guid resource. findById falls back to that
 * default when no entry matches. getLanguageId and getLanguageCode both read the cache, defaulting
 * to the same resource id, and resolve it through findById.
 */
package com.tornelia.icedroidplus.core.global.domain;

import android.content.Context;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.utility.IceCache;

public class BrandLanguage extends Language<BrandLanguage> {

    /**
     * Static
     */
    private static BrandLanguage instance;

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static BrandLanguage getInstance() {
        if (instance == null) {
            instance = new BrandLanguage();
        }

        return instance;
    }

    /**
     * Non-static
     */
    public BrandLanguage() {
        super(BrandLanguage.class);
    }

    @Override
    public void load(Context context, String jsonLanguage) {
        super.load(jsonLanguage);

        if (mLanguages != null) {
            for (int i = 0; i < mLanguages.size(); i++) {
                // The loop does not stop at a match, so if several entries share the default id
                // the last one becomes mDefaultLanguage.
                if (mLanguages.get(i).mId.equals(context.getResources().getString(R.string.language_default_guid))) {
                    mDefaultLanguage = mLanguages.get(i);
                }
            }
        }
    }

    @Override public int getCount() {
        // Reads mLanguages without a null check, so it throws if load has not produced a list yet.
        return mLanguages.size();
    }

    @Override
    public BrandLanguage findById(String id) {
        if (mLanguages != null) {
            for (BrandLanguage language : mLanguages) {
                if (language.mId.equals(id))
                    return language;
            }

            return mDefaultLanguage;
        }

        return mDefaultLanguage;
    }

    @Override
    public String getLanguageId(Context context) {
        String id = null;
        if (context != null) {
            String ice_default_language = context.getResources().getString(R.string.language_default_guid);
            String languageId = IceCache.get(context, "language", ice_default_language);
            BrandLanguage language = findById(languageId);

            // Falls back to the cached id itself only when findById returns null, which happens
            // when no default entry was found.
            id = language != null ?
                    language.mId : languageId;
            return id;
        }

        return id;
    }

    @Override
    public String getLanguageCode(Context context) {
        if (context != null) {
            String ice_default_language = context.getResources().getString(R.string.language_default_guid);
            String languageId = IceCache.get(context, "language", ice_default_language);
            BrandLanguage language = findById(languageId);
            // Returns null when neither the cached id nor a default entry resolves.
            return language != null ?
                    language.mCode : null;
        }

        return null;
    }
}
