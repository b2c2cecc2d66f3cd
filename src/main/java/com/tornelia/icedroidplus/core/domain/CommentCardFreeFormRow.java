/*
 * Shows one free-form comment card question with its number and an editable answer, and keeps the
 * answer in the CommentCardQuestion as the user types. Text goes out through the row's watcher,
 * which stores it HTML-encoded, and comes back in through htmlDecode when the row is bound again.
 */
package com.tornelia.icedroidplus.core.domain;

import android.content.Context;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.tornelia.android.widget.EditTextPlus;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.domain.Row;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;
import com.tornelia.icedroidplus.core.utility.listeners.SimpleTextWatcher;

public class CommentCardFreeFormRow extends Row<CommentCardQuestion> {
	
	private IceThemeUtils mTheme = new IceThemeUtils();

	/**
	 * Each row has one watcher bound to its own question, so the watcher must only be attached
	 * while the view shows this row.
	 */
	private TextWatcher textWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The answer is stored HTML-encoded, so for example "a<b" becomes "a&lt;b".
            mItem.answer = TextUtils.htmlEncode(s.toString());
        }
    };
	
	public CommentCardFreeFormRow(Context context, LayoutInflater inflater,
			CommentCardQuestion item) {
		super(context, inflater, item);
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Holder holder = null;
		
		if (view == null) {
			holder = new Holder();
			
			view = mInflater.inflate(R.layout.comment_card_free_form_row_layout, null);
			holder.number = (TextViewPlus) ButterKnife.findById(view, R.id.commentcardfreeform_number);
			holder.question = (TextViewPlus) ButterKnife.findById(view, R.id.commentcardfreeform_question);
            holder.answer = (EditTextPlus) ButterKnife.findById(view, R.id.commentcardfreeform_answer);
            holder.answer.setBackgroundDrawable(mTheme.rectRoundCornerGradientForm(mContext));

			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}
		
		// Positions are zero-based, so position 0 shows "1.".
		holder.number.setText(Integer.toString(position + 1) + ".");
		holder.question.setText(mItem.question);
        // Clearing the watchers before setText keeps both this row's watcher and any watcher left
        // by a previous row on a recycled view from writing the loaded text into a question.
        holder.answer.removeAllTextChangedListeners();
		holder.answer.setText(htmlDecode(mItem.answer));
		holder.answer.addTextChangedListener(textWatcher);

		return view;
	}
	
	/**
	 * Undoes the five escapes that htmlEncode produces, handling "&amp;" last so that "&amp;lt;"
	 * becomes the literal "&lt;" rather than "<". A null answer shows as empty.
	 */
	private static String htmlDecode(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&#39;", "'")
				.replace("&quot;", "\"").replace("&amp;", "&");
	}
	
	private class Holder {
		TextViewPlus number;
		TextViewPlus question;
		EditTextPlus answer;
	}

}
