/*
 * Shows a comment card in a dimmed dialog sized for tablet or phone. loadFragment binds the views
 * and starts a background fetch of the card, whose questions are then listed through
 * CommentCardAdapter. Submit stays disabled until the fetch ends. Pressing it shows an error
 * unless at least one question has an answer or rating; otherwise the answers are posted as XML
 * and the dialog closes on success. The fetched card sits in commentCard, which the fetch, the
 * answer check and the submit all share, while cardImage comes from the "cardImage" argument.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.IceScrollView;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.CommentCardAdapter;
import com.tornelia.icedroidplus.core.domain.CommentCard;
import com.tornelia.icedroidplus.core.domain.CommentCardQuestion;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.domain.ServiceXmlResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceImageManager;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.XMLBuilder;

public class CommentCardDialogFragment extends BaseIceDialogFragment
{
    // Logging
    public static final String TAG = "CommentCardDialogFragment";
    
    // Views
    private TextViewPlus error;
    private ImageView image;
    private TextViewPlus title;
    private TextViewPlus subTitle;
    private ListView questions;
    private ButtonPlus submit;
    private ImageButton close;
    private LinearLayout content;
    
    private ProgressBar progress;
    
    // Data
    private String cardImage;
    /**
     * Written on the fetch's background thread and read on the UI thread afterwards; it stays null
     * if the request fails.
     */
    private CommentCard commentCard;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Arguments are optional; without them cardImage stays null and is passed to the image
		// loader as is.
		if(getArguments() != null)
		{
			this.cardImage = getArguments().getString("cardImage");
		}
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	// Kept in the inherited field before the base inflate runs.
    	this.inflater = inflater;
    	
        // Inflate views
        super.onCreateView(inflater, R.layout.comment_card_dialog_fragment_layout);
        
        // Change window size
	    WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
	    if(Utility.isTabletDevice(getActivity()))
	    {
	    	int intendedWidthInPixels = getActivity().getResources().getInteger(R.integer.form_dialog_width);
	    	int intendedHeightInPixels = getActivity().getResources().getInteger(R.integer.form_dialog_height);
	    	// Tablet sizes are integer resources read as dp and converted to pixels, so 600 dp on
	    	// a density-2.0 screen becomes 1200 px.
	    	lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedWidthInPixels, getActivity().getResources().getDisplayMetrics());
			lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedHeightInPixels, getActivity().getResources().getDisplayMetrics());
			lp.dimAmount = 0.8f; // Dim
	    }
	    else
	    {
	    	int intendedWidthInPixels = getActivity().getResources().getDisplayMetrics().widthPixels;
	    	int intendedHeightInPixels = getActivity().getResources().getDisplayMetrics().heightPixels;
	    	// COMPLEX_UNIT_PX returns the value unchanged, so on phones the dialog takes the full
	    	// display width and height in pixels.
	    	lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, intendedWidthInPixels, getActivity().getResources().getDisplayMetrics());
			lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, intendedHeightInPixels, getActivity().getResources().getDisplayMetrics());
			lp.dimAmount = 0.8f; // Dim
	    }
	    
	    // Apply window changes
	    getDialog().getWindow().setAttributes(lp);
	    getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	    // Only the close button, on tablets, or a successful submit dismiss the dialog; outside
	    // touches do not.
	    getDialog().setCanceledOnTouchOutside(false);
	    
	    this.view.setLayoutParams(lp);
	    
	    return this.view;
    }
    
    @Override
    protected void loadFragment()
    {
    	// View
    	ButterKnife.findById(view, R.id.commentcarddialog_header).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));
    	image = ButterKnife.findById(view, R.id.commentcarddialog_image);
    	IceImageManager.getInstance().loadImage(getActivity(), cardImage, image);
    	title = ButterKnife.findById(view, R.id.commentcarddialog_title);
    	subTitle = (TextViewPlus) ButterKnife.findById(view, R.id.commentcarddialog_subtitle);
    	submit = ButterKnife.findById(view, R.id.commentcarddialog_submit);
    	// Stays disabled until the card fetch finishes, so the answer check cannot run against a
    	// card that is still loading.
    	submit.setEnabled(false);
    	submit.setBackgroundDrawable(mTheme.rectRoundCornerActiveColor(context));
    	submit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Needs at least one answered question; if none is answered, the error text shows
				// and nothing is sent.
				if(!hasAnswer())
				{
					error.setVisibility(View.VISIBLE);
				}
				else
				{
					error.setVisibility(View.GONE);
					submitCommentCard();
				}
			}
		});
    	questions = ButterKnife.findById(view, R.id.commentcarddialog_questions);
    	progress = ButterKnife.findById(view, R.id.commentcarddialog_progress);
    	content = ButterKnife.findById(view, R.id.commentcarddialog_content);
    	
    	// Only tablets have a close button. Phones instead assign the scroll view and header image
    	// to the inherited iceScrollView and baseImage fields.
    	if(Utility.isTabletDevice(getActivity()))
    	{
    		title.setBackgroundDrawable(mTheme.blackTransGradient(context));
    		close = ButterKnife.findById(view, R.id.commentcarddialog_close);
    		close.setImageDrawable(mTheme.closePressedSelector(context));
    		close.setOnClickListener(new View.OnClickListener()
	    	{
				@Override
				public void onClick(View v)
				{
					dismiss();
				}
			});
    	}
    	else
    	{
    		ButterKnife.findById(view, R.id.commentcarddialog_imagegradient).setBackgroundDrawable(mTheme.blackTransGradient(context));
    		ButterKnife.findById(view, R.id.commentcarddialog_submitcontainer).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));
    		iceScrollView = ButterKnife.findById(view, R.id.commentcarddialog_scrollview);
            baseImage = image;
    	}
    	
    	// Both the submit handler and setIceDescriptions use error, so it must be bound here.
    	error = ButterKnife.findById(view, R.id.commentcarddialog_error);
    	
    	loadCommentCard();
    }
    
    @Override
    protected void setIceDescriptions()
    {
    	// Buttons
    	submit.setText(IceDescriptions.get("commentcard", "submitLabel"));
    	
    	// Messages
    	error.setText(IceDescriptions.get("commentcard", "answerRequiredText"));
    }
    
    private void loadCommentCard()
    {
    	new AsyncTask<Object, Object, ServiceResponse>()
	    {
    		@Override
    		protected void onPreExecute()
    		{
    			// Content is hidden behind the progress bar while the request runs.
    			content.setVisibility(View.GONE);
    			progress.setVisibility(View.VISIBLE);
    		}
    		
	    	@Override
	    	protected ServiceResponse doInBackground(Object... arg0)
	    	{
	    		// Connect to service
		    	JSONBuilder builder = new JSONBuilder();
		    	builder.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
				// The only field sent is languageId; the parsed card reaches the UI thread through
				// the commentCard field, not through the returned value.
				ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + "WSMyAccount.asmx/getCommentCards", builder.toString());
				
				// Check response and parse data
				if(response.success())
				{
					commentCard = CommentCard.parseJson(response.mResponse);
				}
				
	    		return null;
	    	}
	    	
	    	@Override
	        protected void onPostExecute(ServiceResponse response)
	    	{
				// Update UI
	    		if(commentCard != null)
	    		{
		    		// An empty or null subtitle removes its view from the layout entirely.
		    		if(!Utility.isStringNullOrEmpty(commentCard.subtitle))
		    		{
		    			subTitle.setText(commentCard.subtitle);
		    		}
		    		else
		    		{
		    			subTitle.setVisibility(View.GONE);
		    		}
		    		
		    		title.setText(commentCard.title);
			  			
		  			// The adapter needs an activity, so no list is set if the dialog was detached
		  			// during the fetch.
		  			if(getActivity() != null)
		  			{
		  				questions.setAdapter(new CommentCardAdapter(getActivity(), commentCard.questions));
		  			}
	    		}
	        	
	  			content.setVisibility(View.VISIBLE);
    			progress.setVisibility(View.GONE);
    			submit.setEnabled(true);
	        }
	    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    private void submitCommentCard()
    {
    	new AsyncTask<Object, Object, Boolean>()
	    {
    		@Override
    		protected void onPreExecute()
    		{
    			content.setVisibility(View.GONE);
    			progress.setVisibility(View.VISIBLE);
    		}
    		
	    	@Override
	    	protected Boolean doInBackground(Object... arg0)
	    	{
	    		// Build XML field
	    		XMLBuilder builder = new XMLBuilder();
				// Guest id, name and room come from the GuestUserInfo singleton at the time of
				// sending.
				builder.addField("GuestID", GuestUserInfo.getInstance().guestUserId);
				builder.addField("GuestName", GuestUserInfo.getInstance().guestName);
				builder.addField("RoomNo", GuestUserInfo.getInstance().roomNo);
				builder.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
				
				builder.openNestedField("CommentCardRecorderItems");
	    		
				// Emits one item element per question inside CommentCardRecorderItems.
				for(CommentCardQuestion question : commentCard.questions)
        		{
        			builder.openNestedField("item");
        			builder.addField("CommentItemId", question.id);
        			// A "Free Form" question sends its typed answer; every other type sends its
        			// rating, so a rating question with rating "4" sends "4".
        			builder.addField("CommentAnswer", question.type.equals("Free Form") ? question.answer : question.rating);
        			builder.closeNestedField("item");
        		}
				
				builder.closeNestedField("CommentCardRecorderItems");
	    		
				// Connect to service
				ServiceXmlResponse response = Utility.makeCallXML(GlobalSettings.getInstance().icsUrl + "WSMyAccount.asmx/SaveCommentCardRecorder", builder.toString());

				// Check response
				return response.mXmlResponse.getResult();
	    	}
	    	
	    	@Override
	        protected void onPostExecute(Boolean success)
	    	{
	    		// On success the dialog closes; on failure the form comes back with its answers
	    		// intact, but no error is shown.
	    		if(success)
	    		{
		  			CommentCardDialogFragment.this.dismiss();
	    		}
	    		else
	    		{
	    			content.setVisibility(View.VISIBLE);
	    			progress.setVisibility(View.GONE);
	    		}
	        }
	    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    private boolean hasAnswer()
    {
    	// For example, with three questions where only the second has a rating, the loop stops at
    	// the second and returns true; a null card returns false.
    	boolean answerFound = false;
    	
    	if(commentCard != null)
    	{
    		for(CommentCardQuestion question : commentCard.questions)
    		{
    			if(!Utility.isStringNullOrEmpty(question.answer) || !Utility.isStringNullOrEmpty(question.rating))
    			{
    				answerFound = true;
    				break;
    			}
    		}
    	}
    	
    	return answerFound;
    }
}
