/*
 * Displays the detail page of an info section: a themed header, an optional background image, a
 * title with an optional subtitle, HTML body text, and a font-size toggle. onCreate reads the
 * arguments: "isSubSection" decides whether a "detail" item or a "parentTitle" is read, and the
 * "image" bytes are decoded into a bitmap. loadFragment fills the views from these values, shows
 * an action button only in subsection mode, and forwards clicks on it to OnActionListener. It also
 * hands the scroll view and background image to the base class fields iceScrollView and baseImage.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.IceScrollView;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.GenericSubSection;
import com.tornelia.icedroidplus.core.domain.SectionItemDetail;
import com.tornelia.icedroidplus.core.global.utility.IceHtmlRenderer;
import com.tornelia.icedroidplus.core.utility.CustomLinkMovementMethod;

public class PhoneInfoDetailFragment extends BaseIceFragment {
	public static final String TAG = "PhoneInfoDetailFragment";
	
	/**
	 * Text sizes in dip that the font-size icon cycles through. fontSize indexes this array, from
	 * 0 to 3.
	 */
	private static final float[] FONT_SIZES = { 15f, 18f, 21f, 24f };
	
	private GenericSubSection info;
	private SectionItemDetail detail;
	private String parentTitle;
	private boolean isSubSection = false;
	
	private RelativeLayout backgroundImageWrapper;
	private ImageView backgroundImage;
	private ImageView fontSizeIcon;
	private TextViewPlus infoTitle;
	private TextViewPlus subsectionTitle;
	private TextViewPlus infoText;
	private ButtonPlus action;
	/**
	 * The text is not set to FONT_SIZES[0] at first, so the first tap moves to index 1 (18dip).
	 * Taps then go 18, 21, 24, 15, 18 and so on.
	 */
	private int fontSize = 0;
	
	private Bitmap image;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        	this.isSubSection = getArguments().getBoolean("isSubSection");
        	this.info = getArguments().getParcelable("subSection");
        	byte[] imageAsBytes = getArguments().getByteArray("image");
        	if (imageAsBytes != null) {
        		// decodeByteArray returns null for bytes it cannot decode, which hides the image
        		// wrapper just as a missing image does.
        		this.image = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
        	}
        	// loadFragment dereferences detail in subsection mode and info in both modes, so the
        	// arguments must supply them.
        	if (this.isSubSection) {
        		this.detail = getArguments().getParcelable("detail");
        	} else {
        		this.parentTitle = getArguments().getString("parentTitle");
        	}
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, R.layout.info_detail_fragment_layout);
		
        return this.view;
	}
	
	@Override
	public void loadFragment() {		
		this.view.findViewById(R.id.infodetailfragment_header).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));
		((ImageView) this.view.findViewById(R.id.infodetailfragment_imagegradient)).setImageDrawable(mTheme.blackTransGradient(context));
		
		if (this.isSubSection) {
			this.action = (ButtonPlus) this.view.findViewById(R.id.infodetailfragment_action);
			this.action.setBackgroundDrawable(mTheme.rectRoundCornerActiveColor(context));
			// The action button is wired up only for subsections, and it is visible only when the
			// section's ifAction flag is set.
			this.action.setVisibility(info.ifAction ? View.VISIBLE : View.GONE);
			this.action.setText(info.buttonText);
			this.action.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clicks do nothing until setOnActionListener has been called.
					if (onActionListener != null) {
						onActionListener.onAction();
					}
				}
			});
		}
		
		backgroundImageWrapper = (RelativeLayout) this.view.findViewById(R.id.infodetailfragment_backgroundimagewrapper);
		
		this.backgroundImage = (ImageView) this.view.findViewById(R.id.infodetailfragment_backgroundimage);
		if (image != null) {
        	backgroundImage.setImageBitmap(image);
        } else {
        	backgroundImageWrapper.setVisibility(View.GONE);
        }
		
		this.fontSizeIcon = (ImageView) this.view.findViewById(R.id.infodetailfragment_fontsizeicon);
		this.fontSizeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fontSize ++;
				// The index wraps from 4 back to 0, so sizes repeat in order.
				if (fontSize == FONT_SIZES.length) {
					fontSize = 0;
				}
				infoText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, FONT_SIZES[fontSize]);
				infoText.invalidate();
			}
		});
		this.infoTitle = (TextViewPlus) this.view.findViewById(R.id.infodetailfragment_title);
		this.subsectionTitle = (TextViewPlus) this.view.findViewById(R.id.infodetailfragment_subsectiontitle);
		this.infoText = (TextViewPlus) this.view.findViewById(R.id.infodetailfragment_text);
		this.infoText.setMovementMethod(CustomLinkMovementMethod.getInstance(getActivity()));
		
		if (this.isSubSection) {
			this.infoTitle.setText(info.sectionName);
			this.subsectionTitle.setText(detail.itemName);
			this.subsectionTitle.setVisibility(View.VISIBLE);
			this.infoText.setText(IceHtmlRenderer.fromHtml(detail.itemDescription));
		} else {
			// With a parent title, the parent becomes the main title and the section name moves
			// into the subtitle. Without one, the section name stands alone and the subtitle is
			// hidden.
			if (this.parentTitle != null) {
				this.infoTitle.setText(this.parentTitle);
				this.subsectionTitle.setText(info.sectionName);
				this.subsectionTitle.setVisibility(View.VISIBLE);
			} else {
				this.infoTitle.setText(info.sectionName);
				this.subsectionTitle.setVisibility(View.GONE);
			}
			this.infoText.setText(IceHtmlRenderer.fromHtml(info.sectionDescription));
		}
		
		// These base-class fields receive the scroll view and the image view used for the header
		// background.
		this.iceScrollView = (IceScrollView) view.findViewById(R.id.infodetailfragment_scrollview);
		this.baseImage = backgroundImage;
	}
	
	/**
	 * Left empty, because every text shown here comes from the arguments rather than from
	 * IceDescriptions.
	 */
	@Override
	protected void setIceDescriptions() {
		
	}
	
	/*
	 * Callback fired when the action button is clicked
	 */
	public interface OnActionListener {
		public void onAction();
	}
	
	/**
	 * This listener is invoked only from the action button, which exists only in subsection mode.
	 */
	private OnActionListener onActionListener;
	
	public void setOnActionListener(OnActionListener listener) {
		this.onActionListener = listener;
	}
}
