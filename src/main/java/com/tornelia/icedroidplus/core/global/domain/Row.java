package com.tornelia.icedroidplus.core.global.domain;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One row of a list with several kinds of rows. Each row holds its item and builds its own view.
 *
 * @param <T> The type of the item shown in the row.
 */
public abstract class Row<T> {
    protected Context mContext;
    protected LayoutInflater mInflater;
    protected T mItem;

    public Row(Context context, LayoutInflater inflater, T item) {
        mContext = context;
        mInflater = inflater;
        mItem = item;
    }

    /**
     * Builds or refills the view for this row; convertView is a view the list offers for reuse,
     * and it may be null.
     */
    public abstract View getView(int position, View convertView, ViewGroup parent);
}
