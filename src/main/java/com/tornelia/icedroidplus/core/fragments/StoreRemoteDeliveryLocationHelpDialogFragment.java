/*
 * Shows a help dialog for capturing a delivery location: a row of thumbnails, one per item in
 * StoreIceActivity.STORE_DELIVERY_INFO.locationCaptureHelp.items, above a large image and a line
 * of help text. Each thumbnail is tagged with its item's index. Tapping one runs
 * helpSelectedListener, which highlights it, shows that item's text and loads its full image in
 * the background into a fading ImageSwitcher. onCreateView sizes the dialog window, and
 * loadFragment finds the views, builds the thumbnails and then clicks the first one so the dialog
 * opens with content. The listener and loadFragment share the current selection through
 * selectedImage.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.ViewSwitcher;

import butterknife.ButterKnife;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.activities.StoreIceActivity;
import com.tornelia.icedroidplus.core.domain.StoreRemoteDeliveryHelpItem;
import com.tornelia.icedroidplus.core.global.utility.IceImageManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.Utility;

import java.util.ArrayList;
import java.util.List;

public class StoreRemoteDeliveryLocationHelpDialogFragment extends BaseIceDialogFragment {
	
	public static final String TAG = "StoreRemoteDeliveryLocationHelpDialogFragment";

	private ImageButton close;
	private TextViewPlus titleText;
	private TextViewPlus helpText;
	private LinearLayout imagePickerLayout;
	private ImageSwitcher imageSwitcher;
	private ImageView selectedImage;
	
	private IceImageManager imageManager;
	
	private View.OnClickListener helpSelectedListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			
			// Tapping the thumbnail that is already selected does nothing, so its image is not
			// reloaded.
			if(selectedImage == null || !selectedImage.equals(v)) {
				// Puts the previous selection back to the plain section background before
				// highlighting the new one.
				if(selectedImage != null && !selectedImage.equals(v)) {
					selectedImage.setBackgroundColor(mTheme.getStyleColor(context, R.attr.section_bg));
				}
			
				// The tag is the item's position, set in buildCaptureHelpImageViews, so it indexes
				// the same items list; it is final so the background task can read it.
				final int imageNum = (Integer)v.getTag();
				IceLogger.d(TAG, "clicked: " + imageNum);
				
				selectedImage = (ImageView)v;
				selectedImage.setBackgroundColor(mTheme.getStyleColor(context, R.attr.active_bg_bottom));
				
				helpText.setText(StoreIceActivity.STORE_DELIVERY_INFO.locationCaptureHelp.items.get(imageNum).text);
				
				// Fetches the full-size image off the main thread, and onPostExecute then sets it
				// on the UI thread. A null bitmap leaves the previous image in place. The thread
				// pool executor lets loads run at the same time rather than one after another.
				new AsyncTask<Object, Object, Bitmap>() {
	
					@Override
					protected Bitmap doInBackground(Object... params) {
						return imageManager.getRemoteImage(getActivity(), StoreIceActivity.STORE_DELIVERY_INFO.locationCaptureHelp.items.get(imageNum).imageOriginal);
					}
					@Override 
					protected void onPostExecute(Bitmap image) {
						if(image != null) {
							IceLogger.d(TAG, "Image w: " + image.getWidth() + " h: " + image.getHeight());
							imageSwitcher.setImageDrawable(new BitmapDrawable(image));
						}
					}
					
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
					
		}
	};
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.inflater = inflater;
		super.onCreateView(inflater, R.layout.store_remote_delivery_location_capture_help_dialog_fragment_layout);

		//set layout params depending on device type, width and height
		final WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
	    // On tablets the size comes from integer resources read as dp and converted to pixels,
	    // e.g. 400 at density 2.0 gives 800 px.
	    if (Utility.isTabletDevice(getActivity())) {
	        int intendedWidthInPixels = getActivity().getResources().getInteger(R.integer.post_card_dialog_width);
	        int intendedHeightInPixels = getActivity().getResources().getInteger(R.integer.post_card_dialog_height);
	        lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedWidthInPixels, getActivity().getResources().getDisplayMetrics());
	        lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedHeightInPixels, getActivity().getResources().getDisplayMetrics());
	        lp.dimAmount=0.8f; 
	    } else {
	        // Phones use the full screen size; COMPLEX_UNIT_PX returns the value unchanged, so the
	        // dialog fills the display.
	        int intendedWidthInPixels = getActivity().getResources().getDisplayMetrics().widthPixels;
	        int intendedHeightInPixels = getActivity().getResources().getDisplayMetrics().heightPixels;
	        lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, intendedWidthInPixels, getActivity().getResources().getDisplayMetrics());
	        lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, intendedHeightInPixels, getActivity().getResources().getDisplayMetrics());
	        lp.dimAmount=0.8f;
	    }
	    getDialog().getWindow().setAttributes(lp);
	    // FLAG_DIM_BEHIND makes dimAmount 0.8 take effect on the content behind the dialog.
	    getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	    // Outside taps do not dismiss the dialog, so on tablets the close button is the way out.
	    getDialog().setCanceledOnTouchOutside(false);
	    view.setLayoutParams(lp);

		return view;
	}

	@Override
	protected void loadFragment() {
		
		//inject the views
		ButterKnife.findById(view, R.id.store_remote_delivery_location_capture_help_header).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));
		ButterKnife.findById(view, R.id.store_remote_delivery_location_capture_help_imagepickerscroll).setBackgroundDrawable(mTheme.postcardScrollviewGradient(context));
		// The close button is looked up and wired only on tablets; on phones the close field stays
		// null.
		if(Utility.isTabletDevice(context)){
			close = ButterKnife.findById(view, R.id.store_remote_delivery_location_capture_help_close);
			close.setImageDrawable(mTheme.closePressedSelector(context));
			
			//close button listener
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}
		titleText = ButterKnife.findById(view, R.id.store_remote_delivery_location_capture_help_dialog_title);
		helpText = ButterKnife.findById(view, R.id.store_remote_delivery_location_capture_help_subtitle);
		imagePickerLayout = ButterKnife.findById(view, R.id.store_remote_delivery_location_capture_help_imagepickerlayout);
		imageSwitcher = ButterKnife.findById(view, R.id.store_remote_delivery_location_capture_help_imageswitcher);
		
		// fade animation for imageswitcher
		imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
		imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
		
		// default view for switcher
		imageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
			@Override
			public View makeView() {
				ImageView imageView = new ImageView(getActivity());
				FrameLayout.LayoutParams params = null;
				if(Utility.isTabletDevice(context)){
					params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				} else {
					int viewportWidth = Math.round(Utility.getViewportWidth(context));
					params = new FrameLayout.LayoutParams(viewportWidth, viewportWidth);
				}
				imageView.setLayoutParams(params);
				return imageView;
			}
		});
		
		// Must be set before buildCaptureHelpImageViews and the first click, since both use
		// imageManager.
		imageManager = IceImageManager.getInstance();
		
		titleText.setText(StoreIceActivity.STORE_DELIVERY_INFO.locationCaptureHelp.title);
		List<ImageView> helpImageViews = buildCaptureHelpImageViews();
		
		if(helpImageViews != null && helpImageViews.size() > 0) {
			for(ImageView helpImageView : helpImageViews) {
				imagePickerLayout.addView(helpImageView);
			}
			// Sound effects are off around performClick so the automatic first selection makes no
			// click sound; the click goes through helpSelectedListener to set highlight, text and
			// image.
			if(imagePickerLayout.getChildCount() > 0) {
				ImageView firstImage = ((ImageView)imagePickerLayout.getChildAt(0));
				firstImage.setSoundEffectsEnabled(false);
				firstImage.performClick();
				firstImage.setSoundEffectsEnabled(true);
				selectedImage = firstImage;
			}
		}

	}
	
	private List<ImageView> buildCaptureHelpImageViews() {
		
		// Returns null when detached from an activity; the caller checks for null before adding
		// views.
		if(getActivity() == null) {
			return null;
		}
		
		List<ImageView> helpImageViews = new ArrayList<ImageView>();
		int itemLocation = 0;
		for(StoreRemoteDeliveryHelpItem item : StoreIceActivity.STORE_DELIVERY_INFO.locationCaptureHelp.items) {
			
			ImageView newImageView = new ImageView(getActivity());
			// The 3 px padding lets the background color show as a frame, which the listener
			// switches to mark the selection.
			newImageView.setPadding(3, 3, 3, 3);
			newImageView.setBackgroundColor(mTheme.getStyleColor(context, R.attr.section_bg));
			newImageView.setScaleType(ImageView.ScaleType.FIT_XY);
			newImageView.setTag(new Integer(itemLocation));
			newImageView.setOnClickListener(helpSelectedListener);

			// Thumbnails use imageSmall, while the listener loads imageOriginal for the large
			// view.
			imageManager.loadImage(getActivity(), item.imageSmall, newImageView, true);
			
			LinearLayout.LayoutParams layoutParams;
			if(Utility.isTabletDevice(context)){
				// These sizes are raw pixels, not dp: 75 on tablets and 150 otherwise, each with
				// 10 px margins.
				layoutParams = new LinearLayout.LayoutParams(75, 75);
			} else {
				layoutParams = new LinearLayout.LayoutParams(150, 150);
			}
				
			layoutParams.setMargins(10, 10, 10, 10);
			newImageView.setLayoutParams(layoutParams);
			
			helpImageViews.add(newImageView);
			
			itemLocation++;
		}
		
		return helpImageViews;
	}

	@Override
	protected void setIceDescriptions() {}

}
