package com.tornelia.android.widget;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;

/**
 * Edit text in the theme's font, set the same way as TextViewPlus, that keeps the TextWatchers
 * added to it so that they can all be removed at once (recycled rows, closing dialogs).
 */
public class EditTextPlus extends EditText {

    // Created on first use, since the super constructor may already add a watcher.
    private ArrayList<TextWatcher> mListeners;

    public EditTextPlus(Context context) {
        super(context);
    }

    public EditTextPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextViewPlus.applyThemeFont(this, context);
    }

    public EditTextPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TextViewPlus.applyThemeFont(this, context);
    }

    public void setCustomFont(Context context, String font) {
        TextViewPlus.setCustomFont(this, context, font);
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        if (mListeners == null) {
            mListeners = new ArrayList<TextWatcher>();
        }
        mListeners.add(watcher);
        super.addTextChangedListener(watcher);
    }

    @Override
    public void removeTextChangedListener(TextWatcher watcher) {
        if (mListeners != null) {
            // Removes only the first occurrence, so a watcher added twice stays listed once.
            mListeners.remove(watcher);
        }
        super.removeTextChangedListener(watcher);
    }

    public void removeAllTextChangedListeners() {
        if (mListeners != null) {
            // Calls the superclass directly; the overridden remove would change the list during
            // iteration and throw ConcurrentModificationException.
            for (TextWatcher watcher : mListeners) {
                super.removeTextChangedListener(watcher);
            }
            // The list is cleared only after every watcher has been removed from the view.
            mListeners.clear();
        }
    }
}
