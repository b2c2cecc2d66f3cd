/*
 * Reads one NFC text record and returns its text to the caller as the result Intent's data URI,
 * then closes. When NFC is missing or off, it opens the system NFC settings and, on return, starts
 * scanning if NFC is now enabled. Scanning means foreground dispatch for NDEF tags of any MIME
 * type plus a looping slide animation. Tags arrive through the single-top pending intent in
 * onNewIntent, and handleIntent finishes the activity after the first intent, whether or not text
 * was read.
 */
package com.tornelia.icedroidplus.core.activities;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import java.util.Arrays;

public class NFCIceActivity extends BaseIceActivity {
	public static final String TAG = "NFCIceActivity";
	public static final String KEY_PROMPT = "KEY_PROMPT";
	public static final int REQ_CODE = 1894914;
	/**
	 * Request code for the NFC settings screen, matched in onActivityResult.
	 */
	public static final int NFC_CODE = 1561881;

	private NfcAdapter adapter;
	
	private PendingIntent pendingIntent;
	private IntentFilter[] intentFilters;
	private String[][] techListsArray;

	private TextViewPlus titleText;
	private ImageView backImage, foreImage;

	private Animation slideLeft;

	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// getViews later puts this text into the title view; a missing extra leaves the title
		// null.
		title = getIntent().getStringExtra(KEY_PROMPT);

		// Targets this same activity with FLAG_ACTIVITY_SINGLE_TOP, so a tag found by foreground
		// dispatch while the activity is on top is delivered to onNewIntent instead of starting a
		// second instance.
		pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

		super.onCreate(savedInstanceState, R.layout.activity_nfc);
	}

	@Override
	protected void getViews() {
		findViewById(R.id.nfcactivity_header).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));

		titleText = (TextViewPlus) findViewById(R.id.nfcactivity_title);
		titleText.setText(title);

		backImage = (ImageView) findViewById(R.id.nfcactivity_bg_image);
		foreImage = (ImageView) findViewById(R.id.nfcactivity_fg_image);

		slideLeft = AnimationUtils.loadAnimation(this, R.anim.slideleft);
		// Each time the animation ends, the listener starts it again, so the foreground image
		// keeps sliding for as long as the activity shows it.
		slideLeft.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				foreImage.startAnimation(slideLeft);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		adapter = NfcAdapter.getDefaultAdapter(this);
		if(adapter == null){
			IceLogger.e(TAG, "NFC Adapter is null here");
		}
		// A missing adapter and a disabled one both lead to the settings screen; its result comes
		// back to onActivityResult under NFC_CODE, which checks the adapter again.
		if (adapter == null || !adapter.isEnabled()) {
			Intent intentNfcEnabled = new Intent(Settings.ACTION_NFC_SETTINGS);
			startActivityForResult(intentNfcEnabled, NFC_CODE);

		} else {
			setupForegroundDispatch();
			foreImage.setVisibility(View.VISIBLE);
			foreImage.startAnimation(slideLeft);
		}
	}

	@Override
	protected void setListeners() {
	}

	@Override
	protected void setIceDescriptions() {
	}

	@Override
	public void onPause() {
		super.onPause();
		// Both onPause and onResume skip the adapter when the device has no
		// NFC adapter.
		if (adapter != null) {
			adapter.disableForegroundDispatch(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registration is redone on every resume because onPause drops it; it uses whatever
		// filters setupForegroundDispatch last stored.
		if (adapter != null) {
			adapter.enableForegroundDispatch(this, pendingIntent, intentFilters, techListsArray);
		}
	}

	public void setupForegroundDispatch() {

		// One filter accepts ACTION_NDEF_DISCOVERED with the default category and any MIME type;
		// the tech list is empty, so no tag-technology match is added.
		intentFilters = new IntentFilter[1];
		techListsArray = new String[][] {};
		intentFilters[0] = new IntentFilter();
		intentFilters[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
		intentFilters[0].addCategory(Intent.CATEGORY_DEFAULT);
		try {
			intentFilters[0].addDataType("*/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			// A parse failure of the fixed type is rethrown as an unchecked exception.
			throw new RuntimeException("Check your mime type.");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The settings screen's resultCode is ignored and the adapter is asked directly; if NFC is
		// still off or there is no adapter, the activity stays open without scanning.
		if (requestCode == NFC_CODE) {
			if (adapter != null && adapter.isEnabled()) {
				runOnUiThread(startScanning);
			}
		}
	}
	/**
	 * Same start-up steps as the enabled branch of getViews: build the filters, show the
	 * foreground image and begin the looping slide.
	 */
	Runnable startScanning = new Runnable() {
		@Override
		public void run() {
			setupForegroundDispatch();
			foreImage.setVisibility(View.VISIBLE);
			foreImage.startAnimation(slideLeft);
		}
	};

	@Override
	public void onNewIntent(Intent intent) {
		// Reached through the single-top pending intent used by foreground dispatch.
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		if (intent != null && NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
			Parcelable[] raw = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
			if (raw != null) {
				IceLogger.d(TAG, "raw length: " + raw.length);
				NdefMessage ndefMessage = null;
				byte[] resultArray = null;
				// Only a single message holding a single record is accepted; anything else is
				// logged and falls through to finishing without data.
				if (raw.length == 1) {
					ndefMessage = (NdefMessage) raw[0];
					if (ndefMessage.getRecords().length == 1) {
						// A well-known record of the text type reports "text/plain" from
						// toMimeType, so this matches text records.
						if (ndefMessage.getRecords()[0].getTnf() == NdefRecord.TNF_WELL_KNOWN
								&& "text/plain".equalsIgnoreCase(ndefMessage.getRecords()[0].toMimeType())) {
							// first payload byte is the status byte holding the language code length
							int b0 = ndefMessage.getRecords()[0].getPayload()[0];
							IceLogger.d(TAG, "b0 " + Integer.toBinaryString(b0));
							// The lower bits of the status byte give the language code length. For
							// a status of 2 followed by "en" and then the text, the copy starts at
							// index 3. The upper flag bits, including the UTF-16 flag, are masked off.
							resultArray = Arrays.copyOfRange(ndefMessage.getRecords()[0].getPayload(), 1 + (b0 & 0x3F), ndefMessage.getRecords()[0].getPayload().length);
							handleScannedTextData(resultArray);
							return;
						} else {
							IceLogger.e(TAG, "Unsupported mime type: " + ndefMessage.getRecords()[0].toMimeType());
						}
					} else {
						IceLogger.e(TAG, "Invalid Ndef record count");
					}
				} else {
					IceLogger.e(TAG, "Invalid nfc length");
				}
			}
		}
		// This runs for every intent that reaches here without a read text, including ones that are
		// not NDEF, so the activity always closes after the first intent it receives.
		setResult(Activity.RESULT_OK);
		finish();
	}

	private void handleScannedTextData(byte[] resultArray) {
		// The bytes are decoded with the platform default charset and the text is parsed as a Uri,
		// so the caller reads it back with getData() on the result Intent.
		String result = new String(resultArray);
		IceLogger.d(TAG, "Result: " + result);
		Intent intent = new Intent();
		intent.setData(Uri.parse(result));
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
