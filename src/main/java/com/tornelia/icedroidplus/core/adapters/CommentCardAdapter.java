/*
 * Builds one Row per question in the constructor and delegates each getView call to it, so the two
 * row classes do the inflating and binding.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tornelia.icedroidplus.core.domain.CommentCardFreeFormRow;
import com.tornelia.icedroidplus.core.domain.CommentCardQuestion;
import com.tornelia.icedroidplus.core.domain.CommentCardRatingRow;
import com.tornelia.icedroidplus.core.global.domain.Row;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per comment card question: a free-form answer field for "Free Form" questions and a
 * star rating for every other type.
 */
public class CommentCardAdapter extends BaseIceAdapter
{
	public static final String TAG = "CommentCardAdapter";

	/**
	 * Same order as the questions list, so position n is question n.
	 */
	private List<Row> data = new ArrayList<Row>();

	public CommentCardAdapter(Context context, List<CommentCardQuestion> questions)
	{
		this.context = context;
		LayoutInflater inflater = LayoutInflater.from(context);

		for(CommentCardQuestion question : questions) {
			// Compared exactly and case-sensitively; a null type throws NullPointerException here,
			// and any other string, however close, gets a rating row.
			if(question.type.equals("Free Form")) {
				data.add(new CommentCardFreeFormRow(context, inflater, question));
			} else {
				data.add(new CommentCardRatingRow(context, inflater, question));
			}
		}
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount()
	{
		return 2; //Free Form & Rating
	}

	@Override
	public int getItemViewType(int position)
	{
		// 0 for free-form rows and 1 for rating rows, within getViewTypeCount's 2, so a recycled
		// view only goes back to a row of the same kind.
		return data.get(position) instanceof CommentCardFreeFormRow ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return data.get(position).getView(position, convertView, parent);
	}
}
