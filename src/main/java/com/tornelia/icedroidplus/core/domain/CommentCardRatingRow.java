/*
 * Renders one comment-card question as a list row with five star buttons, and writes the tapped
 * star count back into the question's rating. getView inflates or reuses a row, refills the shared
 * stars list with that row's buttons, lights the stars from the stored rating and attaches one
 * shared click listener to all five. The listener finds the tapped button's position in stars, so
 * it relies on that list holding the buttons bound by the latest getView call.
 */
package com.tornelia.icedroidplus.core.domain;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import butterknife.ButterKnife;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.domain.Row;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;

import java.util.ArrayList;
import java.util.List;

public class CommentCardRatingRow extends Row<CommentCardQuestion>{
    private IceThemeUtils mTheme = new IceThemeUtils();

    /**
     * Shared by every getView call and by the listener. It is cleared and refilled on each bind,
     * in star order 0 to 4, so a list index is a star index.
     */
    private List<View> stars = new ArrayList<View>();
    private View.OnClickListener starClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Example: tapping star2 gives index 2, so the rating becomes "3" and stars 0 to 2 are
            // activated. A view not in the list gives -1, which stores "0" and turns every star
            // off.
            int star = stars.indexOf(v);
            ((CommentCardQuestion)mItem).rating = Integer.toString(star+1);

            for(int i=0;i<stars.size();++i) {
                stars.get(i).setActivated(i <= star);
            }
        }
    };

    public CommentCardRatingRow(Context context, LayoutInflater inflater, CommentCardQuestion item) {
        super(context, inflater, item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;

        // The widgets are looked up once per inflated row and kept in a Holder tag. Recycled rows
        // therefore skip findById and the drawable setup.
        if (convertView == null) {
            holder = new Holder();
            convertView = mInflater.inflate(R.layout.comment_card_rating_row_layout, null);

            holder.number = (TextViewPlus) ButterKnife.findById(convertView, R.id.commentcardrating_number);
            holder.question = (TextViewPlus) ButterKnife.findById(convertView, R.id.commentcardrating_question);
            holder.star0 = (ImageButton)ButterKnife.findById(convertView, R.id.commentcardrating_star0);
            holder.star1 = (ImageButton)ButterKnife.findById(convertView, R.id.commentcardrating_star1);
            holder.star2 = (ImageButton)ButterKnife.findById(convertView, R.id.commentcardrating_star2);
            holder.star3 = (ImageButton)ButterKnife.findById(convertView, R.id.commentcardrating_star3);
            holder.star4 = (ImageButton)ButterKnife.findById(convertView, R.id.commentcardrating_star4);

            // Each button gets the result of its own starSelector call, and this happens only when
            // the row is first inflated.
            holder.star0.setImageDrawable(mTheme.starSelector(mContext));
            holder.star1.setImageDrawable(mTheme.starSelector(mContext));
            holder.star2.setImageDrawable(mTheme.starSelector(mContext));
            holder.star3.setImageDrawable(mTheme.starSelector(mContext));
            holder.star4.setImageDrawable(mTheme.starSelector(mContext));

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // The shown number comes from the list position plus one, not from the question's own
        // number field; position 0 shows "1.".
        holder.number.setText(Integer.toString(position+1) + ".");
        holder.question.setText(mItem.question);

        stars.clear();

        stars.add(holder.star0);
        stars.add(holder.star1);
        stars.add(holder.star2);
        stars.add(holder.star3);
        stars.add(holder.star4);

        // An empty or non-numeric rating, such as the initial "", parses as zero and leaves every
        // star off. A rating of "4" lights stars 0 to 3, because the test is i < rated.
        int rated = 0;
        try {
            rated = Integer.parseInt(mItem.rating);
        } catch (NumberFormatException e) {
            rated = 0;
        }
        for(int i=0;i<stars.size();++i) {
            stars.get(i).setActivated(i < rated);
        }

        // The same listener instance is attached on every bind, whether the row was just inflated
        // or recycled.
        holder.star0.setOnClickListener(starClickListener);
        holder.star1.setOnClickListener(starClickListener);
        holder.star2.setOnClickListener(starClickListener);
        holder.star3.setOnClickListener(starClickListener);
        holder.star4.setOnClickListener(starClickListener);

        return convertView;
    }

    private class Holder {
        TextViewPlus number;
        TextViewPlus question;
        ImageButton star0;
        ImageButton star1;
        ImageButton star2;
        ImageButton star3;
        ImageButton star4;
    }
}
