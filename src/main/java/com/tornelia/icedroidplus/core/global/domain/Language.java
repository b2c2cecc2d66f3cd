/*
 * Generic base for language lists. A subclass passes its own class so that parseJson can create
 * entries of that type reflectively. load(String) posts an empty JSON body to a URL and parses the
 * response only on success. The list holder and each entry share the same type, so entries reuse
 * the id, code, name, flag and display-name fields. A static listener set lets any code register
 * for change notifications, which notifyLanguageChanged fires.
 */
package com.tornelia.icedroidplus.core.global.domain;

import android.content.Context;

import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.Utility;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Language<T extends Language> {

    public static final String TAG = "Language";

    public static interface OnLanguageChangedListener {
        void onLanguageChanged();
    }

    public List<T> mLanguages;
    public T mDefaultLanguage;
    public String mId;
    public String mCode;
    public String mFlag;
    public String mName;
    public String mDisplayName;

    /**
     * Shared by all subclasses and created on the first add; as a HashSet, it ignores duplicate
     * registrations of the same listener.
     */
    protected static HashSet<OnLanguageChangedListener> mOnLanguageChangedListeners;

    /**
     * parseJson instantiates entries from this class, so it needs an accessible no-arg
     * constructor; otherwise newInstance throws and the rest of the array is skipped.
     */
    private Class<T> mClazz;

    public Language(Class<T> clazz) {
        mClazz = clazz;
    }

    public abstract int getCount();
    public abstract T findById(String id);
    public abstract String getLanguageId(Context context);
    public abstract String getLanguageCode(Context context);
    public abstract void load(Context context, String url);

    public void load(String url) {
        // Posts an empty object; when the response fails, mLanguages keeps whatever value it had
        // before.
        ServiceResponse res = Utility.post(url, "{}");

        if (res.success()) {
            parseJson(res.mResponse);
        }
    }

    public void parseJson(String json) {
        // The list is replaced before parsing starts, so a JSON error leaves it empty or partly
        // filled rather than null.
        mLanguages = new ArrayList<>();

        try {
            JSONArray languageArray = new JSONArray(json);
            for (int i = 0; i < languageArray.length(); i++) {
                JSONObject languageObject = languageArray.getJSONObject(i);

                T language = mClazz.newInstance();
                language.mId = languageObject.optString("languageId");
                language.mCode = languageObject.optString("LanguageCode");
                language.mName = languageObject.optString("LanguageName");
                language.mFlag = languageObject.optString("LanguageFlag");
                language.mDisplayName = languageObject.optString("LanguageDisplayName");
                // optString returns an empty string for absent keys, so a missing or empty display
                // name falls back to the name.
                if (Utility.isStringNullOrEmpty(language.mDisplayName)) {
                    language.mDisplayName = language.mName;
                }

                mLanguages.add(language);
            }
        } catch (JSONException e) {
            IceLogger.e(TAG, e.getMessage());
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static
     */
    public static void addOnLanguageChangedListener(OnLanguageChangedListener listener) {
        if (mOnLanguageChangedListeners == null) {
            mOnLanguageChangedListeners = new HashSet<>();
        }

        mOnLanguageChangedListeners.add(listener);
    }

    public static void removeOnLanguageChangedListener(OnLanguageChangedListener listener) {
        if (mOnLanguageChangedListeners != null) {
            mOnLanguageChangedListeners.remove(listener);
        }
    }

    public static void notifyLanguageChanged() {
        if (mOnLanguageChangedListeners != null) {
            // Calls every registered listener in HashSet iteration order, which is unspecified.
            for (OnLanguageChangedListener l : mOnLanguageChangedListeners) {
                l.onLanguageChanged();
            }
        }
    }
}
