/*
 * Shows an information page, or one sub-section of it, fetched from a remote service, with
 * separate layouts for tablets and phones. onCreate reads the arguments, where a present sectionId
 * turns on sub-section mode and forDining switches both the request key and the parser to
 * restaurants. loadFragment binds the views for the device type and then calls getInfoPage, which
 * reuses data already loaded or posts a JSON request on a background task before calling setViews.
 * On tablets a tapped list row shows its text in place and the first row is selected at once; on
 * phones a tapped row pushes a PhoneInfoDetailFragment carrying the current background as PNG
 * bytes. Both the tablet action button and the phone detail action open a RequestDialogFragment
 * through invokeSpecialRequest.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.ExpandedListView;
import com.tornelia.android.widget.IceScrollView;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.activities.MainIceActivity;
import com.tornelia.icedroidplus.core.adapters.InfoSectionAdapter;
import com.tornelia.icedroidplus.core.adapters.SubSectionAdapter;
import com.tornelia.icedroidplus.core.domain.GenericInformation;
import com.tornelia.icedroidplus.core.domain.GenericSubSection;
import com.tornelia.icedroidplus.core.domain.RestaurantSubSection;
import com.tornelia.icedroidplus.core.enums.RequestType;
import com.tornelia.icedroidplus.core.fragments.PhoneInfoDetailFragment.OnActionListener;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceHtmlRenderer;
import com.tornelia.icedroidplus.core.global.utility.IceImageManager;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.CustomLinkMovementMethod;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

public class InfoFragment extends BaseIceFragment {

	public static final String TAG = "InfoFragment";
	
	private RelativeLayout backgroundImageWrapper;
	private ImageSwitcher backgroundImage;
	private ProgressBar progress;
	private TextViewPlus title, noDataLabel;
	private ExpandedListView sections;
	/**
	 * isSubSection is derived in onCreate from whether a sectionId argument is present; forDining
	 * only matters in sub-section mode.
	 */
	private boolean isSubSection, overrideAuthentication, forDining;
	/**
	 * imageUrl is filled from the parsed response, the extra-large image on tablets and the large
	 * one on phones; parentCardImage is the fallback when it cannot be loaded.
	 */
	private String url, name, sectionId, imageUrl, parentCardImage;
	/**
	 * Holds the parsed result of a sub-section request; once set, getInfoPage skips the network
	 * call.
	 */
	private GenericSubSection subSection;
	private GenericInformation info;
	private ImageView fontChanger;
	/**
	 * An index into FONT_SIZES, not a size; it starts at 0, which is 20 dip.
	 */
	private int fontSize = 0;
	private LinearLayout infoLayout;
	private TextViewPlus sectionTitle, sectionText;
	private ButtonPlus action;
	private ListView sectionList;
	/**
	 * Text sizes in dip that the tablet font icon cycles through.
	 */
	private static final float[] FONT_SIZES = { 20, 24, 28, 32 };

	@Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    // Without arguments every field keeps its default, so isSubSection stays false and the
	    // fragment runs in info-page mode.
	    if (getArguments() != null) {
	    	url = getArguments().getString("url");
		    name = getArguments().getString("name");
		    parentCardImage = getArguments().getString("cardImage");
		    sectionId = getArguments().getString("sectionId");
		    forDining = getArguments().getBoolean("forDining");
		    overrideAuthentication = getArguments().getBoolean("overrideAuthentication");
		    // For example a sectionId of "12" sets sub-section mode, and url is then posted with
		    // that id in the body.
		    isSubSection = sectionId != null;
	    }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base class inflates the layout into the inherited view field, which is what gets
		// returned.
		super.onCreateView(inflater, container, R.layout.info_fragment_layout);

		return view;
	}

	@Override
	public void loadFragment() {
		progress = (ProgressBar) view.findViewById(R.id.infofragment_progress);
		// Hidden at first; getInfoPage shows it only while a request runs.
		progress.setVisibility(View.GONE);
		noDataLabel = (TextViewPlus) view.findViewById(R.id.infofragment_nodata);

		if (Utility.isTabletDevice(getActivity())) {
			infoLayout = (LinearLayout) view.findViewById(R.id.infofragment_layout);

			sectionTitle = (TextViewPlus) view.findViewById(R.id.infofragment_sectiontitle);
			fontChanger = (ImageView) view.findViewById(R.id.infofragment_fontchangeicon);
			fontChanger.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Moves to the next size and wraps: from index 3 (32 dip) a tap goes back to
					// index 0 (20 dip).
					fontSize++;
					if (fontSize == FONT_SIZES.length) {
						fontSize = 0;
					}

					sectionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, FONT_SIZES[fontSize]);
					sectionText.invalidate();
				}
			});

			sectionText = (TextViewPlus) view.findViewById(R.id.infofragment_sectiontext);
			sectionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, FONT_SIZES[fontSize]);
			sectionText.setMovementMethod(CustomLinkMovementMethod.getInstance(getActivity()));
			sectionList = (ListView) view.findViewById(R.id.infofragment_sectionlistview);
			// Single choice keeps the tapped row checked, so the row whose text is shown stays
			// marked.
			sectionList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			action = (ButtonPlus) view.findViewById(R.id.infofragment_action);
			action.setBackgroundDrawable(mTheme.rectRoundCornerActiveColor(context));
			action.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passes the title now on screen, which becomes the golf course name in
					// invokeSpecialRequest.
					invokeSpecialRequest(subSection, sectionTitle.getText().toString());
				}
			});
		} else {
			view.findViewById(R.id.infofragment_main).setBackgroundDrawable(mTheme.colorServicesBgGradient(context));
			view.findViewById(R.id.infofragment_header).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));
			((ImageView) view.findViewById(R.id.infofragment_imagegradient)).setImageDrawable(mTheme.blackTransGradient(context));

			title = (TextViewPlus) view.findViewById(R.id.infofragment_title);
			title.setText(name);

			sections = (ExpandedListView) view.findViewById(R.id.infofragment_sections);
			backgroundImage = (ImageSwitcher) view.findViewById(R.id.infofragment_backgroundimage);
			// Shows the inherited current bitmap at once, until the page's own image is fetched in
			// setViews.
			backgroundImage.setImageDrawable(new BitmapDrawable(currentVisibleBitmap));
			backgroundImage.setInAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
			backgroundImage.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
			backgroundImageWrapper = (RelativeLayout) view.findViewById(R.id.infofragment_backgroundimagewrapper);
			iceScrollView = (IceScrollView) view.findViewById(R.id.infofragment_scrollview);
			// Stores the switcher in the inherited baseImage field.
			baseImage = backgroundImage;
		}

		getInfoPage();
	}

	@Override
	protected void setIceDescriptions() {
		noDataLabel.setText(IceDescriptions.get("infopage", "noDataText"));
	}

	private void getInfoPage() {
		// Data loaded earlier is reused, so a view rebuilt on the same instance does not fetch
		// again.
		if (isSubSection && subSection != null) {
			setViews();
		} else if (!isSubSection && info != null) {
			setViews();
		} else {
			// Runs on the thread pool executor so it does not queue behind other tasks on the
			// default serial executor.
			new AsyncTask<Object, Object, Boolean>() {
				@Override
				protected void onPreExecute() {
					progress.setVisibility(View.VISIBLE);
				}

				@Override
				protected Boolean doInBackground(Object... params) {
					if (isSubSection) {

						JSONBuilder builder = new JSONBuilder();
						builder.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
						builder.addField("device", GlobalSettings.getInstance().deviceId);
						// Dining posts the same id under the key restaurantId instead of
						// sectionId.
						if (forDining) {
							builder.addField("restaurantId", sectionId);
						} else {
							builder.addField("sectionId", sectionId);							
						}

						// The page's relative url is appended to the service base url.
						ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + url, builder.toString());
						if (response.success()) {
							String json = response.mResponse;
							// For dining the body is parsed as a RestaurantSubSection and stored
							// in the general field.
							subSection = forDining ? RestaurantSubSection.parseJson(json) : GenericSubSection.parseJson(json);
							imageUrl = Utility.isTabletDevice(getActivity()) ? subSection.backgroundImageXLarge : subSection.backgroundImageLarge;
							return true;
						}
					} else {
						JSONBuilder builder = new JSONBuilder();
						builder.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
						builder.addField("device", GlobalSettings.getInstance().deviceId);

						ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + url, builder.toString());
						if (response.success()) {
							String json = response.mResponse;
							info = GenericInformation.parseJson(json);
							imageUrl = Utility.isTabletDevice(getActivity()) ? info.BackgroundImageXLarge : info.BackgroundImageLarge;
							return true;
						}
					}
					// Reached when the response fails in either mode; nothing is stored, so the
					// next getInfoPage call tries again.
					return false;
				}

				@Override
				protected void onPostExecute(Boolean success) {
					progress.setVisibility(View.GONE);
					if (success) {
						setViews();
					} else {
						// On failure only the no-data label is shown; setViews is not run.
						noDataLabel.setVisibility(View.VISIBLE);
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	protected void setViews() {

		// Stays null when the chosen list is null or empty, which leads to the no-data label
		// below.
		BaseAdapter adapter = null;
		if (Utility.isTabletDevice(getActivity())) {

			// On tablets the bitmap is fetched only to check that imageUrl loads; the activity is
			// handed a url string, imageUrl or else parentCardImage.
			new AsyncTask<Object, Object, String>() {
				@Override
				protected String doInBackground(Object[] params) {
					Bitmap bmp = IceImageManager.getInstance().getRemoteImage(context, imageUrl);
					return bmp == null ? parentCardImage : imageUrl;					
				}
				
				@Override
				protected void onPostExecute(String result) {
					// The image is pushed only when the host activity is a MainIceActivity.
					if (getActivity() instanceof MainIceActivity) {
						((MainIceActivity) getActivity()).pushImage(result, false);
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			
			

			// In info-page mode subSection is null, so the action button is hidden.
			if (subSection != null && subSection.ifAction) {
				action.setText(subSection.buttonText);
				action.setVisibility(View.VISIBLE);
			} else {
				action.setVisibility(View.GONE);
			}

			if (isSubSection) {
				if (subSection.itemDetails != null && subSection.itemDetails.size() > 0) {
					adapter = new SubSectionAdapter(context, subSection.itemDetails);
				}
			} else {
				if (info.SubSections != null && info.SubSections.size() > 0) {
					adapter = new InfoSectionAdapter(context, info.SubSections);
				}
			}

			if (adapter != null) {
				sectionList.setAdapter(adapter);
				sectionList.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
						if (isSubSection) {
							sectionTitle.setText(subSection.itemDetails.get(position).itemName);
							sectionText.setText(IceHtmlRenderer.fromHtml(subSection.itemDetails.get(position).itemDescription));
						} else {
							sectionTitle.setText(info.SubSections.get(position).sectionName);
							sectionText.setText(IceHtmlRenderer.fromHtml(info.SubSections.get(position).sectionDescription));
						}
					}
				});

				// Builds a view for row 0 so performItemClick can run the listener above for
				// position 0, which fills the title and text and checks the first row.
				View v = adapter.getView(0, null, null);
				sectionList.performItemClick(v, 0, 0);

				infoLayout.setVisibility(View.VISIBLE);
			} else {
				noDataLabel.setVisibility(View.VISIBLE);
			}
		} else {
			// On phones the bitmap is used directly: imageUrl first, then parentCardImage; a null
			// result keeps the image already shown.
			new AsyncTask<Object, Object, Bitmap>() {
				@Override
				protected Bitmap doInBackground(Object[] params) {
					Bitmap bmp = IceImageManager.getInstance().getRemoteImage(context, imageUrl);
					if (bmp == null) {
						bmp = IceImageManager.getInstance().getRemoteImage(context, parentCardImage);
					}
					return bmp;
				}

				@Override
				protected void onPostExecute(Bitmap result) {
					if (result != null) {
						currentVisibleBitmap = result;
						backgroundImage.setImageDrawable(new BitmapDrawable(currentVisibleBitmap));						
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			if (isSubSection) {
				if (subSection.itemDetails != null && subSection.itemDetails.size() > 0) {
					adapter = new SubSectionAdapter(context, subSection.itemDetails);
				}
			} else {
				if (info.SubSections != null && info.SubSections.size() > 0) {
					adapter = new InfoSectionAdapter(context, info.SubSections);
				}
			}

			if (adapter != null) {
				sections.setAdapter(adapter);
				sections.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapter, View view, final int position, long id) {
						Bundle bundle = new Bundle();
						// The shown background is passed to the detail page as PNG bytes; PNG is
						// lossless, so the quality of 100 has no effect.
						if (currentVisibleBitmap != null) {
							ByteArrayOutputStream baos = new ByteArrayOutputStream();  
							currentVisibleBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);  
							byte[] bitmapByteArray = baos.toByteArray();

							bundle.putByteArray("image", bitmapByteArray);
						}

						// Sub-section mode passes the whole sub-section plus the tapped item;
						// info-page mode passes the tapped section and the page title.
						if (isSubSection) {
							bundle.putParcelable("subSection", subSection);
							bundle.putParcelable("detail", subSection.itemDetails.get(position));
							bundle.putBoolean("isSubSection", isSubSection);
						} else {
							bundle.putParcelable("subSection", info.SubSections.get(position));
							bundle.putString("parentTitle", info.SectionTitle);
						}

						PhoneInfoDetailFragment fragment = new PhoneInfoDetailFragment();
						fragment.setArguments(bundle);
						fragment.setOnActionListener(new OnActionListener() {
							@Override
							public void onAction() {
								// Uses the tapped item's name as the title, which becomes the
								// course name for golf.
								invokeSpecialRequest(subSection, subSection.itemDetails.get(position).itemName);
							}
						});
						// Without a stack listener the detail fragment is built but never shown.
						if (phoneFragmentStackListener != null) {
							phoneFragmentStackListener.pushFragment(fragment, currentVisibleBitmap);
						}
					}
				});
			} else {
				noDataLabel.setVisibility(View.VISIBLE);
			}
		}

		// Also hides the progress bar on the cached path, where getInfoPage ran no request.
		progress.setVisibility(View.GONE);
	}

	private void invokeSpecialRequest(GenericSubSection subSection, String sectionTitle) {
		Bundle bundle = new Bundle();
		// Dining always requests restaurant reservations; otherwise the sub-section's button
		// category picks the request type.
		bundle.putString("type", forDining ? RequestType.RESTAURANT_RESERVATIONS.getFunction() : subSection.buttonCatergory);
		bundle.putBoolean("special", true);
		bundle.putString("specialTitle", subSection.sectionTitle);
		bundle.putString("specialImage", subSection.backgroundImageLarge);
		bundle.putString("specialLeadTime", subSection.leadTime);
		bundle.putBoolean("overrideAuthentication", overrideAuthentication);
		HashMap<String, String> extra = new HashMap<String, String>();
		// In info-page mode sectionId is null, and that null is what goes into the map.
		extra.put("sectionId", sectionId);

		// Only golf requests get a course entry, taken from the title passed in by the caller.
		if (subSection.buttonCatergory.equals(RequestType.GOLF.getFunction())) {
			extra.put("course", sectionTitle);
		}
		bundle.putSerializable("specialExtra", extra);
		RequestDialogFragment dialog = new RequestDialogFragment();
		dialog.setArguments(bundle);
		dialog.show(getFragmentManager(), "RequestDialogFragment");
	}
}
