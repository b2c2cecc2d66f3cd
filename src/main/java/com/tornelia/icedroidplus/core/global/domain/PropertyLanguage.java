package com.tornelia.icedroidplus.core.global.domain;

import android.content.Context;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.utility.IceCache;

import java.util.Iterator;

/**
 * This implementation of Language directs its search
 * of languages through the property xml file.
 */

public class PropertyLanguage extends Language<PropertyLanguage>
{
    /**
     * Lazily created and not synchronized, so two threads can each build an instance.
     */
    private static PropertyLanguage instance;

    public static PropertyLanguage getInstance() {

        if(instance == null)
            instance = new PropertyLanguage();

        return instance;
    }

    public PropertyLanguage()
    {
        super(PropertyLanguage.class);
    }

    /**
     * Loads an xml file full of Language data to be parsed and
     * sent through the builder and stored in a list of languages.
     * @param context Context used to read the default language guid
     * @param url String, location of the language data
     */
    @Override
    public void load(Context context, String url)
    {
        // The last language whose id matches the default guid wins; if none matches,
        // mDefaultLanguage keeps its earlier value.
        super.load(url);

        if (mLanguages != null)
        {
            //Pick the language matching the default language guid
            for(int i = 0; i < mLanguages.size(); i++)
            {
                if(mLanguages.get(i).mId.equals(context.getResources().getString(R.string.language_default_guid)))
                    mDefaultLanguage = mLanguages.get(i);
            }
        }
    }

    // ============================ //
    // ========== GETTERS ========= //
    // ============================ //

    @Override
    public int getCount()
    {
        // Throws NullPointerException if load has not produced a language list.
        return mLanguages.size();
    }

    @Override
    public PropertyLanguage findById(String languageId)
    {
        // An unknown id or missing list falls back to the default language, which may itself be
        // null.
        if (mLanguages != null)
        {
            for (PropertyLanguage language : mLanguages)
            {
                if (language.mId.equals(languageId))
                    return language;
            }

            return mDefaultLanguage;
        }

        return mDefaultLanguage;
    }

    @Override
    public String getLanguageId(Context context){
        if (context != null) {
            // With no persisted language the default guid from resources is used.
            String persistedId = IceCache.get(context, "language", context.getString(R.string.language_default_guid));
            PropertyLanguage language = findById(persistedId);
            if (language != null) {
                persistedId = language.mId;
            }
            // Returns the persisted id unchanged when it matches no language and no default is
            // set.
            return persistedId;
        }
        return null;
    }

    @Override
    public String getLanguageCode(Context context){
        if (context != null) {
            String persistedId = IceCache.get(context, "language", context.getString(R.string.language_default_guid));
            PropertyLanguage language = findById(persistedId);
            if (language != null) {
                return language.mCode;
            }
        }
        return null;
    }
}
