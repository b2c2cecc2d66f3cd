/*
 * Lists the available languages with the stored one marked. On selection it either hands the
 * choice to an external OnLanguageSelectedListener or asks for confirmation through
 * LanguageConfirmationDialogFragment. After confirmation it marks the chosen row, stores the
 * language id in IceCache, sets the global locale from the language code and announces the change.
 * It then reloads descriptions, home info, login and session data on background tasks before
 * restarting MainIceActivity with the current intent's extras. On phones a back button removes the
 * fragment from the fragment manager by its TAG.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.activities.BaseIceActivity;
import com.tornelia.icedroidplus.core.activities.MainIceActivity;
import com.tornelia.icedroidplus.core.adapters.LanguagesAdapter;
import com.tornelia.icedroidplus.core.domain.HomeInfo;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.Session;
import com.tornelia.icedroidplus.core.utility.listeners.OnLanguageSelectedListener;

/**
 * Class to encapsulate functionality of the languages/ice locales
 * 
 */
public class LanguagesFragment extends BaseIceFragment {

	private TextViewPlus title;
	private ListView languagesListView;
	private ImageView profileLanguageFlag;
	public static final String TAG = "LanguagesFragment";

	public LanguagesFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, R.layout.languages_fragment_layout);

		return view;
	}

	@Override
	public void loadFragment() {

		// Read once per load and handed to the adapter so the saved language's row can be shown as
		// selected.
		final String persistedLanguageId = PropertyLanguage.getInstance().getLanguageId(context);

		title = (TextViewPlus) view.findViewById(R.id.languagesfragmentlayout_title);

		languagesListView = (ListView) view.findViewById(R.id.languagesfragmentlayout_languageslist);
		languagesListView.setSelector(mTheme.profileListItemSelector(context));
		languagesListView
				.setAdapter(new LanguagesAdapter(getActivity(), language.mLanguages, persistedLanguageId));
		languagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
				// When an external listener is set, it receives the chosen language and none of
				// the confirmation, caching or restart below takes place.
				if (mOnLanguageSelectedListener != null) {
					mOnLanguageSelectedListener.onLanguageSelected(language.mLanguages.get(position));
				}
				else {

					LanguageConfirmationDialogFragment mLanguageConfirmationDialogFragment = new LanguageConfirmationDialogFragment();
					mLanguageConfirmationDialogFragment
							.setOnSubmitLanguageChangeListener(new LanguageConfirmationDialogFragment.OnSubmitLanguageChangeListener() {
								@Override
								public void onSubmit(boolean confirm) {
									if (confirm) {
										// Walks the list's child views by index and activates the
										// check mark only on the one whose index equals the
										// clicked position, clearing it on all others.
										for (int i = 0; i < parent.getChildCount(); i++) {
											if (i != position) {
												parent.getChildAt(i).findViewById(R.id.check).setActivated(false);
											}
											else {
												parent.getChildAt(i).findViewById(R.id.check).setActivated(true);
											}
										}

										/*
										 * Update the cached and global preference for the ice language
										 */
										IceCache.put(context, "language", language.mLanguages.get(position).mId);
										// The locale is set from the language's code, whereas the
										// cache entry just above stores its id.
										GlobalSettings.getInstance().setLocale(
												language.mLanguages.get(position).mCode);
										PropertyLanguage.notifyLanguageChanged();

										/*
										 * Reload the descriptions, home info, login and session data for the new
										 * language, then restart the main activity
										 */
										new AsyncTask() {
											@Override
											protected Object doInBackground(Object[] params) {
												// Reload the descriptions
												IceDescriptions.loadICEDescriptions(context,
														language.mLanguages.get(position).mId);
												return null;
											}
										}.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
										// Both tasks run on SERIAL_EXECUTOR, so this one starts
										// only after the descriptions reload has returned. Home
										// info, login and the restart in onPostExecute therefore
										// all come after it.
										new AsyncTask() {
											@Override
											protected Object doInBackground(Object[] params) {
												// Reload the home page info
												HomeInfo.getInstance().loadHomeInfo(context,
														language.mLanguages.get(position).mId);
												// Perform login to get the token
												Session.getInstance().performLogin(context,
														language.mLanguages.get(position).mId);

												/*
												 * Refresh the user session data when not an in-room device
												 */
												if (!GlobalSettings.getInstance().isInRoomDevice) {
													// Each update call passes true and this class's
													// simple name. The three conditions are checked
													// independently, so one device can meet more than
													// one of them.
													Session.getInstance().update(context, true,
															LanguagesFragment.class.getSimpleName());
												}

												/*
												 * Refresh the user session data on phone devices
												 */
												if (!Utility.isTabletDevice(context)) {
													Session.getInstance().update(context, true,
															LanguagesFragment.class.getSimpleName());
												}

												/*
												 * Populate Profile data with details that were revised
												 */
												if (!GlobalSettings.getInstance().isInRoomDevice) {
													Session.getInstance().update(context, true,
															LanguagesFragment.class.getSimpleName());
												}

												return null;
											}

											@Override
											protected void onPostExecute(Object result) {
												// onPostExecute runs on the UI thread. If the
												// fragment was detached while the tasks ran,
												// getActivity is null and the restart is skipped.
												if (getActivity() == null) {
													return;
												}
												((BaseIceActivity) getActivity()).clearFragments();
												// The fragments are cleared, MainIceActivity is
												// started with the current intent's extras and the
												// current activity is finished, so the screen is
												// rebuilt after the language change.
												Intent intent = new Intent(getActivity(), MainIceActivity.class);
												intent.putExtras(getActivity().getIntent());
												getActivity().startActivity(intent);
												getActivity().finish();
											}
										}.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
									}
								}
							});
					// The dialog is shown under its TAG. A rejected change needs no handling here
					// because the dialog's close button dismisses it.
					mLanguageConfirmationDialogFragment.show(getFragmentManager(),
							LanguageConfirmationDialogFragment.TAG);
				}
			}
		});

		// The flag lookup and back button exist only on phones; on tablets both stay unset.
		if (!Utility.isTabletDevice(getActivity())) {

			// Looked up in the activity's view hierarchy rather than in this fragment's layout.
			profileLanguageFlag = (ImageView) getActivity().findViewById(
					R.id.profilefragmentlayout_languageflag);

			ImageButton back = (ImageButton) view.findViewById(R.id.languagesfragmentlayout_back);
			back.setImageDrawable(mTheme.browserBackSelector(context));
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Remove the languages fragment
					FragmentManager fragmentManager = getFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					// Finds this fragment through TAG, so it relies on the fragment having been
					// added under that tag.
					fragmentTransaction.remove(fragmentManager.findFragmentByTag(TAG));
					fragmentTransaction.commit();
				}
			});
		}

	}

	/**
	 * Callback for notifying the activity when a language has been selected. When set, it replaces the default
	 * confirmation and language change handling.
	 */
	public OnLanguageSelectedListener mOnLanguageSelectedListener;

	@Override
	protected void setIceDescriptions() {
		// title is found in loadFragment, so this relies on that having run first.
		title.setText(IceDescriptions.get("profile", "languagesLabel"));
	}
}
