/*
 * Shows a dialog that loads the available post card designs from the guest service, lets the user
 * pick one from a row of thumbnails, and sends it by email with sender, recipient and message
 * fields. onCreate keeps the post card id from the arguments, onCreateView sizes and dims the
 * dialog window, and loadFragment binds the views, wires their listeners and then starts the
 * background load. When the load succeeds, buildPostCardImageViews turns postCardList into
 * thumbnails whose tags hold their PostCard. Clicking the first thumbnail in code runs
 * postCardSelectedListener, which sets selectedImage and fetches the large image. The submit
 * button runs valid() and then submitPostCard, which reads the image url from selectedImage's tag
 * and the subject from messageSubject.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ViewSwitcher;

import butterknife.ButterKnife;

import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.EditTextPlus;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.PostCard;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceImageManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.IceValidator;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.util.ArrayList;
import java.util.List;

/**
 * PostCardDialogFragment
 * 
 * Provides a dialog that allows a user to configure and submit a post card in the form of an image, to individual recipients. A post card is primarily an image, but also
 * includes a message to the recipient.
 * 
 */
public class PostCardDialogFragment extends BaseIceDialogFragment {

	public static final String TAG = "PostCardDialogFragment";
	private ImageButton close;
	/**
	 * Shared singleton, fetched at the end of loadFragment, used both for thumbnail loading and
	 * for fetching the large image on selection.
	 */
	private IceImageManager imageManager;
	/**
	 * Assigned on a background thread by the load task and read on the UI thread by
	 * buildPostCardImageViews in onPostExecute, after the assignment has finished; it stays null
	 * if the request fails.
	 */
	private List<PostCard> postCardList;
	/**
	 * Taken from the "id" argument in onCreate and sent unchanged as postCardId; it stays null
	 * when the fragment has no arguments.
	 */
	private String postCardId;

	// ICE Globalized Strings
	private String messageSubject;

	// View Elements
	private TextViewPlus title;
	private EditTextPlus recipientEmail;
	private EditTextPlus userEmail;
	private ButtonPlus submit;
	private ProgressBar progress;
	private TextViewPlus userEmailError;
	private TextViewPlus recipientEmailError;
	private TextViewPlus recipientEmailTitle;
	private EditTextPlus fromField;
	private TextViewPlus fromLabel;
	private EditTextPlus toField;
	private TextViewPlus toLabel;
	private EditTextPlus messageField;
	private TextViewPlus responseMessage;
	private LinearLayout imagePickerLayout;
	private TextViewPlus userEmailTitle;
	private TextViewPlus fromFieldError;
	private TextViewPlus messageFieldError;
	private TextViewPlus toFieldError;
	private LinearLayout content;
	private LinearLayout responseMessageLayout;
	private ImageSwitcher imageSwitcher;

	// Keeps track of the last selected image so that the previous image can be
	// de-selected
	private ImageView selectedImage;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			// A missing "id" key also yields null here, which the load request then sends as is.
			postCardId = getArguments().getString("id");
		}

	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		// The inflater is stored on the instance before the base onCreateView is given the layout
		// resource to build the dialog content.
		this.inflater = inflater;
		super.onCreateView(inflater, R.layout.post_card_dialog_fragment_layout);

		// resize the dialog based on device type
		WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();

		// Tablets get a fixed-size window, while phones get a window covering the whole display.
		if (Utility.isTabletDevice(getActivity())) {

			final int intendedWidthInPixels = getActivity().getResources().getInteger(R.integer.post_card_dialog_width);
			final int intendedHeightInPixels = getActivity().getResources().getInteger(R.integer.post_card_dialog_height);

			// The integer resources are treated as dp and scaled by screen density, so a value of
			// 600 on a density of 2.0 gives a width of 1200 pixels.
			lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedWidthInPixels,
			        getActivity().getResources().getDisplayMetrics());
			lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedHeightInPixels,
			        getActivity().getResources().getDisplayMetrics());
			// Darkens whatever lies behind the dialog to 80 percent; it only takes effect together
			// with FLAG_DIM_BEHIND, added below.
			lp.dimAmount = 0.8f;
		} else {

			final int intendedWidthInPixels = getActivity().getResources().getDisplayMetrics().widthPixels;
			final int intendedHeightInPixels = getActivity().getResources().getDisplayMetrics().heightPixels;

			// Applying COMPLEX_UNIT_PX returns the value unchanged, so the window takes the
			// display's full pixel width and height.
			lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, intendedWidthInPixels, getActivity().getResources()
			        .getDisplayMetrics());
			lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, intendedHeightInPixels, getActivity().getResources()
			        .getDisplayMetrics());
			lp.dimAmount = 0.8f;
		}

		getDialog().getWindow().setAttributes(lp);

		// dim the content behind the dialog
		getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		// disable touch to dismiss dialog
		getDialog().setCanceledOnTouchOutside(false);

		// The same params object also sizes the root content view, which works because
		// WindowManager.LayoutParams is a subclass of ViewGroup.LayoutParams.
		view.setLayoutParams(lp);

		// return the view to the dialog manager
		return view;
	}

	@Override
	protected void loadFragment() {

		// set styles
		ButterKnife.findById(view, R.id.postcarddialog_header).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));
		ButterKnife.findById(view, R.id.postcarddialog_imagepickerscroll).setBackgroundDrawable(mTheme.postcardScrollviewGradient(context));

		submit = ButterKnife.findById(view, R.id.postcarddialog_submit);
		submit.setBackgroundDrawable(mTheme.rectRoundCornerActiveColor(context));

		// set listeners
		submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// valid() both decides and shows the field errors, so a failed check leaves the
				// form on screen with its error labels showing and sends nothing.
				if (valid())
					submitPostCard();

			}
		});

		progress = ButterKnife.findById(view, R.id.postcarddialog_progress);

		content = ButterKnife.findById(view, R.id.postcarddialog_content);

		userEmailError = ButterKnife.findById(view, R.id.postcarddialog_useremailerror);

		userEmail = ButterKnife.findById(view, R.id.postcarddialog_useremail);
		userEmail.setBackgroundDrawable(mTheme.fieldBgSelector(context));
		userEmail.setHintTextColor(mTheme.textHintSelector(context));

		userEmailTitle = ButterKnife.findById(view, R.id.postcarddialog_useremailtitle);

		recipientEmailError = ButterKnife.findById(view, R.id.postcarddialog_recipientemailerror);

		recipientEmail = ButterKnife.findById(view, R.id.postcarddialog_recipientemail);
		recipientEmail.setBackgroundDrawable(mTheme.fieldBgSelector(context));
		recipientEmail.setHintTextColor(mTheme.textHintSelector(context));

		recipientEmailTitle = ButterKnife.findById(view, R.id.postcarddialog_recipientemailtitle);

		title = ButterKnife.findById(view, R.id.postcarddialog_title);

		fromField = ButterKnife.findById(view, R.id.postcarddialog_fromfield);
		fromLabel = ButterKnife.findById(view, R.id.postcarddialog_fromlabel);

		toField = ButterKnife.findById(view, R.id.postcarddialog_tofield);
		toLabel = ButterKnife.findById(view, R.id.postcarddialog_tolabel);

		imagePickerLayout = ButterKnife.findById(view, R.id.postcarddialog_imagepickerlayout);

		messageField = ButterKnife.findById(view, R.id.postcarddialog_messagebodyfield);
		messageField.setHintTextColor(mTheme.textHintSelector(context));

		responseMessageLayout = ButterKnife.findById(view, R.id.postcarddialog_responsemessagelayout);

		responseMessage = ButterKnife.findById(view, R.id.postcarddialog_responsemessage);

		toFieldError = ButterKnife.findById(view, R.id.postcarddialog_tofielderror);

		fromFieldError = ButterKnife.findById(view, R.id.postcarddialog_fromfielderror);

		messageFieldError = ButterKnife.findById(view, R.id.postcarddialog_messagefielderror);

		imageSwitcher = ButterKnife.findById(view, R.id.postcarddialog_imageswitcher);
		// Each change of the large image fades the old picture out and the new one in.
		imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
		imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
		// ViewSwitcher asks this factory for its two child views when setFactory is called, and
		// the switcher alternates between them on each setImageDrawable.
		imageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {

			@Override
			public View makeView() {

				ImageView imageView = new ImageView(getActivity());
				// FIT_XY stretches the large image to fill its frame, ignoring its aspect ratio.
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				FrameLayout.LayoutParams params;

				if (Utility.isTabletDevice(context)) {
					// fill the switcher on tablets
					params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

				} else
					// square sized to the viewport width on phones
					params = new FrameLayout.LayoutParams(Math.round(Utility.getViewportWidth(context)), Math.round(Utility
					        .getViewportWidth(context)));
				imageView.setLayoutParams(params);

				return imageView;
			}
		});

		// tablets get a close button, phones a styled submit container
		if (Utility.isTabletDevice(getActivity())) {
			// The close button is only looked up on tablets, so on phones the close field stays
			// null and the dialog has no close button here.
			close = ButterKnife.findById(view, R.id.postcarddialog_close);
			close.setImageDrawable(mTheme.closePressedSelector(context));
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					dismiss();
				}
			});

		} else {

			ButterKnife.findById(view, R.id.postcarddialog_submitcontainer).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));

		}

		// Clear error message on focus change
		userEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(final View v, final boolean hasFocus) {
				if (hasFocus) {
					// The email error labels go INVISIBLE and keep their space, whereas the to,
					// from and message labels below go GONE and collapse.
					userEmailError.setVisibility(View.INVISIBLE);
				}
			}
		});
		recipientEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(final View v, final boolean hasFocus) {
				if (hasFocus) {
					recipientEmailError.setVisibility(View.INVISIBLE);
				}
			}
		});
		toField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(final View v, final boolean hasFocus) {
				if (hasFocus) {
					toFieldError.setVisibility(View.GONE);

				}
			}
		});
		// Tapping the error label moves focus to the field, which fires the focus listener above
		// and hides the label.
		toFieldError.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				toField.requestFocus();
			}
		});

		messageField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(final View v, final boolean hasFocus) {
				if (hasFocus) {
					messageFieldError.setVisibility(View.GONE);
					// After a failed check valid() hides the message field and shows its error in
					// its place, so regaining focus swaps them back.
					messageField.setVisibility(View.VISIBLE);
				}
			}
		});
		// While messageField is GONE it cannot be tapped, so the error label stands in for it; a
		// tap restores the field and focuses it.
		messageFieldError.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				messageFieldError.setVisibility(View.GONE);
				messageField.setVisibility(View.VISIBLE);
				messageField.requestFocus();
			}
		});
		fromField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(final View v, final boolean hasFocus) {
				if (hasFocus) {
					fromFieldError.setVisibility(View.GONE);

				}
			}
		});
		fromFieldError.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				fromField.requestFocus();
			}
		});

		imageManager = IceImageManager.getInstance();

		// execute loading the post card info and all associated images
		loadPostCardDialogContent();
	}

	@Override
	protected void setIceDescriptions() {

		// Writes to views bound in loadFragment, so it relies on loadFragment having run first;
		// each text is looked up by a section and key pair.
		submit.setText(IceDescriptions.get("postcard", "submitLabel"));
		// The two labels get " :" appended to the looked-up text.
		toLabel.setText(IceDescriptions.get("postcard", "toLabel") + " :");
		fromLabel.setText(IceDescriptions.get("postcard", "fromLabel") + " :");
		recipientEmailTitle.setText(IceDescriptions.get("postcard", "recipientEmailLabel"));
		userEmailTitle.setText(IceDescriptions.get("postcard", "userEmailLabel"));

		// not displayed, sent as the message subject
		messageSubject = IceDescriptions.get("postcard", "subject");

		messageField.setHint(IceDescriptions.get("postcard", "messageHint"));

		// This is set to always be one value for error strings
		toFieldError.setText(IceDescriptions.get("global", "requiredLabel"));
		fromFieldError.setText(IceDescriptions.get("global", "requiredLabel"));
		messageFieldError.setText(IceDescriptions.get("global", "requiredLabel"));

		// determine the header text
		if (Utility.isTabletDevice(getActivity())) {
			title.setText(IceDescriptions.get("postcard", "title"));
		} else {
			title.setText(IceDescriptions.get("postcard", "mobileTitle"));
		}
	}

	/**
	 * loadPostCardDialogContent Loads the post cards and their thumbnails.
	 * 
	 */
	private void loadPostCardDialogContent() {

		// The network request runs in doInBackground on the thread pool, and the views are only
		// touched in onPostExecute, which runs on the UI thread.
		new AsyncTask<Object, Object, Boolean>() {

			@Override
			protected Boolean doInBackground(final Object... params) {

				JSONBuilder builder = new JSONBuilder();
				// The request body carries the device language id and the requested post card id.
				builder.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
				builder.addField("postCardId", postCardId);

				// Load List of Postcard objects
				final ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + "WSGuestService.asmx/GetPostCard",
				        builder.toString());

				// On failure postCardList is left as it was, and onPostExecute shows the retrieval
				// error.
				if (!response.success()) {
					return false;
				} else {

					postCardList = PostCard.parseJsonList(response.mResponse);

					return true;
				}
			}

			@Override
			protected void onPostExecute(final Boolean success) {

				if (success) {

					// Returns null when the fragment is no longer attached to an activity; that
					// case, like an empty list, falls through to the retrieval error below.
					List<ImageView> postCardImageViews = buildPostCardImageViews();

					if (postCardImageViews != null && postCardImageViews.size() > 0) {

						for (ImageView postCardImageView : postCardImageViews) {

							imagePickerLayout.addView(postCardImageView);
						}

						// Select the first post card image as default
						if (imagePickerLayout.getChildCount() > 0) {

							// performClick runs postCardSelectedListener, which highlights this
							// thumbnail, sets selectedImage and starts loading its large image, so
							// the dialog opens with a selection already made.
							ImageView firstImage = (ImageView) imagePickerLayout.getChildAt(0);
							// Prevent this click from being heard
							firstImage.setSoundEffectsEnabled(false);
							firstImage.performClick();
							// Give back sound effects for future image clicks
							firstImage.setSoundEffectsEnabled(true);

							selectedImage = firstImage;

						}

						// Finally, replace the loading message with the actual postCard content
						progress.setVisibility(View.GONE);
						// The form is shown only after the thumbnails are in place and one has
						// been selected.
						content.setVisibility(View.VISIBLE);

					} else {
						// With no post cards to pick from, the submit button is hidden so the form
						// cannot be sent without an image.
						responseMessage.setText(IceDescriptions.get("postcard", "retrievalError"));

						progress.setVisibility(View.GONE);
						submit.setVisibility(View.INVISIBLE);
						responseMessageLayout.setVisibility(View.VISIBLE);
					}

				} else {
					// A failed request ends in the same message-only state as an empty list.
					responseMessage.setText(IceDescriptions.get("postcard", "retrievalError"));

					progress.setVisibility(View.GONE);
					submit.setVisibility(View.INVISIBLE);
					responseMessageLayout.setVisibility(View.VISIBLE);
				}
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * <h1>submitPostCard</h1>
	 * 
	 * posts the form fields and the selected image url to the guest service
	 */
	private void submitPostCard() {
		// Disabling the button and dimming it to half opacity stops repeated taps from starting
		// another request while this one runs; the form is swapped for the progress bar.
		submit.setEnabled(false);
		submit.setAlpha(.5f);
		content.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);

		new AsyncTask<Object, Object, Boolean>() {

			@Override
			protected Boolean doInBackground(final Object... params) {

				// build query string
				final JSONBuilder builder = new JSONBuilder();
				// The names and message are HTML-encoded but the email addresses are sent as
				// typed; for example "Tom & Ann" is sent as "Tom &amp; Ann".
				builder.addField("subject", messageSubject);
				builder.addField("toEmail", recipientEmail.getText().toString());
				builder.addField("toName", TextUtils.htmlEncode(toField.getText().toString()));
				builder.addField("fromEmail", userEmail.getText().toString());
				builder.addField("fromName", TextUtils.htmlEncode(fromField.getText().toString()));
				builder.addField("message", TextUtils.htmlEncode(messageField.getText().toString()));
				// Relies on selectedImage having been set by the thumbnail click made after
				// loading, and on its tag holding a PostCard.
				builder.addField("imageUrl", ((PostCard) selectedImage.getTag()).largeImageUrl);

				final ServiceResponse responseCode = Utility.post(GlobalSettings.getInstance().icsUrl + "WSGuestService.asmx/SendPostcard",
				        builder.toString());

				// Logs the response object through its string form.
				IceLogger.d(TAG, "Post Card submission response code: " + responseCode);

				return responseCode.success();
			}

			@Override
			protected void onPostExecute(final Boolean success) {

				// Both outcomes leave the form hidden and the submit button invisible, so the
				// dialog ends showing only a message; only the text differs.
				if (success) {

					responseMessage.setText(IceDescriptions.get("postcard", "confirmation"));
					progress.setVisibility(View.GONE);
					submit.setVisibility(View.INVISIBLE);
					responseMessageLayout.setVisibility(View.VISIBLE);

				} else {

					responseMessage.setText(IceDescriptions.get("postcard", "submissionError"));
					progress.setVisibility(View.GONE);
					submit.setVisibility(View.INVISIBLE);
					responseMessageLayout.setVisibility(View.VISIBLE);
				}
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * buildPostCardImageViews
	 * 
	 * Creates ImageView for all available post card styles. 1. Configures image from URL 2. Passes metadata objectData - full/thumb image urls 3. Configures styling
	 * 
	 */
	private List<ImageView> buildPostCardImageViews() {

		// A new ImageView needs the activity as its context, so nothing is built once the fragment
		// is detached.
		if (getActivity() == null)

			return null;
		else {

			List<ImageView> postCardImageViews = new ArrayList<ImageView>();

			for (PostCard postCard : postCardList) {
				// Start building an ImageView for a given Post Card
				final ImageView newImageView = new ImageView(getActivity());

				// The 3 pixel padding lets the background color show as a border around the
				// thumbnail; selection changes that color between section_bg and active_bg_bottom.
				newImageView.setPadding(3, 3, 3, 3);

				newImageView.setBackgroundColor(mTheme.getStyleColor(context, R.attr.section_bg));

				newImageView.setScaleType(ImageView.ScaleType.FIT_XY);
				// The tag carries the PostCard, which the selection listener reads for the large
				// image url and submitPostCard reads for imageUrl.
				newImageView.setTag(postCard);
				newImageView.setOnClickListener(postCardSelectedListener);

				// Only the small image url is used for thumbnails; the large one is fetched when
				// the thumbnail is selected.
				imageManager.loadImage(getActivity(), postCard.smallImageUrl, newImageView, true);

				// need to fit thumbnails
				LinearLayout.LayoutParams layoutParams;

				// two size of thumbnails, so two set of scaling.
				if (Utility.isTabletDevice(context)) {

					// These sizes are raw pixels, not dp, so the thumbnail's physical size changes
					// with screen density.
					layoutParams = new LinearLayout.LayoutParams(75, 75); // tablet thumbnail size
				} else {
					layoutParams = new LinearLayout.LayoutParams(150, 150); // phone thumbnail size

				}

				// Adds a 10px margin around each thumbnail
				layoutParams.setMargins(10, 10, 10, 10);
				newImageView.setLayoutParams(layoutParams);

				postCardImageViews.add(newImageView);

			}

			return postCardImageViews;

		}
	}

	/**
	 * * OnClickListener
	 * 
	 * Listens for large image switching when a small image in the scroll view is clicked
	 */
	private View.OnClickListener postCardSelectedListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {

			// A tap on the thumbnail that is already selected does nothing, so the same large
			// image is not fetched again.
			if (selectedImage == null || !selectedImage.equals(v)) {

				if (selectedImage != null && !selectedImage.equals(v)) {

					// De-select old image
					selectedImage.setBackgroundColor(mTheme.getStyleColor(context, R.attr.section_bg));
				}

				// scroll image selected
				final PostCard card = (PostCard) v.getTag();

				selectedImage = (ImageView) v;
				selectedImage.setBackgroundColor(mTheme.getStyleColor(context, R.attr.active_bg_bottom));

				// The large image is fetched off the UI thread, and the switcher is updated in
				// onPostExecute on the UI thread.
				AsyncTask<Object, Object, Bitmap> task = new AsyncTask<Object, Object, Bitmap>() {

					@Override
					protected Bitmap doInBackground(final Object... params) {
						return imageManager.getRemoteImage(getActivity(), card.largeImageUrl);
					}

					@Override
					protected void onPostExecute(final Bitmap image) {

						// A null bitmap leaves the switcher showing whatever image it already had.
						if (image != null)
							imageSwitcher.setImageDrawable(new BitmapDrawable(image));
					}

				};
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	};

	/**
	 * validates postcard form
	 * 
	 * @return true if all fields are valid, else false
	 */
	private boolean valid() {

		// Every check runs with no early return, so all failing fields show their errors at the
		// same time rather than one per tap.
		boolean result = true;

		// An empty email shows requiredLabel, while a filled email that fails the format check
		// shows invalidLabel; for example an empty recipient and a filled sender give one error,
		// on the recipient only.
		if (IceValidator.isFieldEmpty(recipientEmail)) {
			recipientEmailError.setText(IceDescriptions.get("global", "requiredLabel"));
			recipientEmailError.setVisibility(View.VISIBLE);
			result = false;
		} else if (!IceValidator.isEmailValid(recipientEmail)) {
			recipientEmailError.setText(IceDescriptions.get("global", "invalidLabel"));
			recipientEmailError.setVisibility(View.VISIBLE);
			result = false;
		}

		if (IceValidator.isFieldEmpty(userEmail)) {
			userEmailError.setText(IceDescriptions.get("global", "requiredLabel"));
			userEmailError.setVisibility(View.VISIBLE);
			result = false;
		} else if (!IceValidator.isEmailValid(userEmail)) {
			userEmailError.setText(IceDescriptions.get("global", "invalidLabel"));
			userEmailError.setVisibility(View.VISIBLE);
			result = false;
		}

		// The to, from and message error texts were set once in setIceDescriptions, so only their
		// visibility changes here.
		if (IceValidator.isFieldEmpty(toField)) {
			toFieldError.setVisibility(View.VISIBLE);
			result = false;
		}

		if (IceValidator.isFieldEmpty(messageField)) {
			// The message field is hidden and its error label takes its place, and is swapped back
			// by the label's click listener or the field's focus listener.
			messageField.setVisibility(View.GONE);
			messageFieldError.setVisibility(View.VISIBLE);
			result = false;
		}

		if (IceValidator.isFieldEmpty(fromField)) {
			fromFieldError.setVisibility(View.VISIBLE);
			result = false;
		}

		return result;
	}
}
