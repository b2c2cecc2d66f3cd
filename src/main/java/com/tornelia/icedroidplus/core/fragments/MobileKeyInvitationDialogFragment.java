/*
 * Shows a dialog that asks for a mobile key invitation code and, once the code is accepted, hands
 * over to the guest info dialog. When the fragment loads, loadMobileKeyInfoContent posts the
 * language and device id to the URL from the arguments in the background and fills the texts and
 * image from the parsed MobileKeyInfo. On submit, checkInvitationCode posts the code to the
 * invitation URL taken from that MobileKeyInfo, so it depends on the first request having
 * succeeded. A valid code either registers the device once or reuses the cached device id. The
 * collected values then go in a bundle to MobileKeyGuestInfoDialogFragment, and this dialog
 * dismisses itself. The fields mobileKeyInfo, registrationInfo and deviceInfo are written in
 * doInBackground and read later in onPostExecute on the UI thread.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.EditTextPlus;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.MobileKeyDeviceInfo;
import com.tornelia.icedroidplus.core.domain.MobileKeyInfo;
import com.tornelia.icedroidplus.core.domain.MobileKeyRegistrationInfo;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceImageManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.mobilekey.MobileKeyInterface;
import com.tornelia.icedroidplus.core.utility.mobilekey.MobileKeyInterfaceNone;

public class MobileKeyInvitationDialogFragment extends BaseIceDialogFragment{

	public static final String TAG = "MobileKeyInvitationDialogFragment";
	private TextViewPlus title;
	private TextViewPlus subTitle;
	private EditTextPlus code;
	private ButtonPlus submit;
	private ImageView image;
	/**
	 * Card image URL from the "cardImage" argument; it is shown until the server image arrives and
	 * is passed on unchanged to the guest info dialog.
	 */
	private String cardImage;
	private String url;
	private LinearLayout content;
	private ProgressBar progress;
	private TextViewPlus overallError;
	private TextViewPlus fieldError;
	/**
	 * Taken from the "url" argument; it receives the info request and is forwarded as "icsUrl".
	 */
	private String icsUrl;
	/**
	 * Set only when the info request succeeds; the code check reads its invitation URL, and the
	 * error branch reads its message texts.
	 */
	private MobileKeyInfo mobileKeyInfo;
	private String invitationCode;
	private MobileKeyRegistrationInfo registrationInfo;
	/**
	 * Created only on the registration path of a successful code check, so it stays null
	 * otherwise; onDestroy closes it.
	 */
	private MobileKeyInterface keyInterface;
	/**
	 * Either parsed from a fresh registration response or rebuilt from cached values when the
	 * device was registered before.
	 */
	private MobileKeyDeviceInfo deviceInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments, both cardImage and icsUrl stay null and are used as such by the image
		// load and the info request.
		if (getArguments() != null){
			this.cardImage = getArguments().getString("cardImage");
			this.icsUrl = getArguments().getString("url");
		}
	}

	@Override
	public void onDestroy() {
		// The null check is needed because keyInterface exists only after a code check reached the
		// registration step.
		if (this.keyInterface != null) {
			this.keyInterface.CloseInterface();
		}
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
	    super.onCreateView(inflater, com.tornelia.icedroidplus.core.R.layout.mobile_key_invitation_dialog_fragment_layout);

	    final WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
	    // On tablets the integer resources are read as dp and converted to pixels, e.g. 600 at
	    // density 2.0 gives 1200 px. On phones the screen's own pixel size is used, and
	    // COMPLEX_UNIT_PX returns it unchanged, so the dialog fills the screen.
	    if (Utility.isTabletDevice(getActivity())) {
	    	int intendedWidthInPixels = this.getActivity().getResources().getInteger(com.tornelia.icedroidplus.core.R.integer.form_dialog_width);
		    int intendedHeightInPixels = this.getActivity().getResources().getInteger(com.tornelia.icedroidplus.core.R.integer.form_dialog_height);
	        lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedWidthInPixels, this.getActivity().getResources().getDisplayMetrics());
		    lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedHeightInPixels, this.getActivity().getResources().getDisplayMetrics());
			lp.dimAmount = .8f;
	    } else {
	    	int intendedWidthInPixels = this.getActivity().getResources().getDisplayMetrics().widthPixels;
		    int intendedHeightInPixels = this.getActivity().getResources().getDisplayMetrics().heightPixels;
		    lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, intendedWidthInPixels, this.getActivity().getResources().getDisplayMetrics());
		    lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, intendedHeightInPixels, this.getActivity().getResources().getDisplayMetrics());
		    lp.dimAmount = .8f;
	    }

	    getDialog().getWindow().setAttributes(lp);
	    getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	    // Outside touches do not close the dialog, so a running request finishes while the dialog
	    // is still shown.
	    getDialog().setCanceledOnTouchOutside(false);

    this.view.setLayoutParams(lp);

	    return this.view;
	}
	
	@Override
	protected void loadFragment() {
		ButterKnife.findById(view, R.id.mobile_key_invitation_dialog_header).setBackgroundDrawable(this.mTheme.colorHeaderBgGradient(this.context));
		this.image = (ImageView) ButterKnife.findById(view, R.id.mobile_key_invitation_dialog_image);
		// Shows the card image from the arguments first; onPostExecute later loads the server's
		// large image into the same view.
		if (this.image != null) IceImageManager.getInstance().loadImage(this.getActivity(), this.cardImage, this.image);
		this.title = (TextViewPlus) ButterKnife.findById(view, R.id.mobile_key_invitation_dialog_title);
		this.subTitle = (TextViewPlus) ButterKnife.findById(view, R.id.mobile_key_invitation_dialog_subtitle);
		this.code = (EditTextPlus) ButterKnife.findById(view, R.id.mobile_key_invitation_dialog_code);
		this.submit = (ButtonPlus) ButterKnife.findById(view, R.id.mobile_key_invitation_dialog_submit);
		this.content = (LinearLayout) ButterKnife.findById(view, R.id.mobile_key_invitation_dialog_content);
		this.progress = (ProgressBar) ButterKnife.findById(view, R.id.mobile_key_invitation_dialog_progress);
		this.overallError = (TextViewPlus) ButterKnife.findById(view, R.id.mobile_key_invitation_dialog_error);
		this.fieldError = (TextViewPlus) ButterKnife.findById(view, R.id.mobile_key_invitation_dialog_field_error);

		this.code.setBackgroundDrawable(mTheme.fieldBgSelector(context));
		this.code.setHintTextColor(mTheme.textHintSelector(context));
		// Any edit hides the required-field error that an empty submit made visible.
		this.code.addTextChangedListener(new TextWatcher(){
		    public void afterTextChanged(Editable s) {}

		    public void beforeTextChanged(CharSequence s, int start,
		        int count, int after) {
		    }

		    public void onTextChanged(CharSequence s, int start,
		        int before, int count) {
		        fieldError.setVisibility(View.INVISIBLE);
		    }
		});
		
		//set handlers
		ButterKnife.findById(view, R.id.mobile_key_invitation_dialog_submitcontainer).setBackgroundDrawable(this.mTheme.colorHeaderBgGradient(this.context));
		submit.setBackgroundDrawable(this.mTheme.rectRoundCornerActiveColor(this.context));
		this.submit.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View arg0) {
	        	// Emptiness is tested before trimming. A code made only of spaces therefore passes
	        	// and is sent as an empty string.
	        	invitationCode = code.getText().toString();
	        	if(!invitationCode.isEmpty()){
	        		// The form is hidden and the spinner shown until onPostExecute of the check
	        		// restores one or the other.
	        		content.setVisibility(View.GONE);
	            	progress.setVisibility(View.VISIBLE);
					checkInvitationCode(invitationCode.toString().trim());
	        	} else {
		        	fieldError.setVisibility(View.VISIBLE);
		        }
	        }
	    });
		
		// On tablets the dark gradient sits behind the title. On phones it lies over the image,
		// and the image is handed to the base class as baseImage.
		if(Utility.isTabletDevice(this.getActivity())){
			title.setBackgroundDrawable(this.mTheme.blackTransGradient(this.context));
		} else {
			ButterKnife.findById(view, R.id.mobile_key_invitation_dialog_imagegradient).setBackgroundDrawable(this.mTheme.blackTransGradient(this.context));
			ButterKnife.findById(view, R.id.mobile_key_invitation_dialog_submitcontainer).setBackgroundDrawable(this.mTheme.colorHeaderBgGradient(this.context));

			this.baseImage = this.image;
		}
		// The info request starts only after every view is bound, because its onPostExecute writes
		// to them.
		this.loadMobileKeyInfoContent();
	
	}

	@Override
	protected void setIceDescriptions() {
		//set texts
		this.fieldError.setText(IceDescriptions.get("request", "validationRequiredLabel"));
		this.submit.setText(IceDescriptions.get("request", "submitLabel"));
	}
	
	private void loadMobileKeyInfoContent(){
		
		// doInBackground runs on a pool thread and does only the network post and the parsing;
		// onPostExecute runs on the UI thread and touches the views.
		AsyncTask<Object, Object, Boolean> apiCall = new AsyncTask<Object, Object, Boolean>() {
			
			@Override
			protected Boolean doInBackground(Object... params) {
				JSONBuilder builder;
				ServiceResponse response;
				
				builder = new JSONBuilder();
				builder.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
				builder.addField("device", GlobalSettings.getInstance().deviceId);
				
				//make api call
				response = Utility.post(icsUrl, builder.toString());
				
				// Only a successful response is parsed into mobileKeyInfo; any other result
				// returns false and takes the failure branch.
				if (response.success()){
					mobileKeyInfo = MobileKeyInfo.parseJson(response.mResponse);
	            	
	            	return true;
				}
				return false;
			}
			
			@Override
			protected void onPostExecute(Boolean success) {
				if(success){
					//Populate layout with server info
					IceLogger.d(TAG, "Got info from ICS");
	            	
					title.setText(mobileKeyInfo.MobileKeyInvitationConfirmTitle);
					subTitle.setText(mobileKeyInfo.MobileKeyConfirmFieldLabel);
					code.setHint(mobileKeyInfo.MobileKeyConfirmFieldDescription);
	            	content.setVisibility(View.VISIBLE);
	            	progress.setVisibility(View.GONE);
	            	
	            	//load image
					IceImageManager.getInstance().loadImage(getActivity(), mobileKeyInfo.imageLarge, image);

	     		} else{
	     			// On failure a fixed English message replaces the whole form, and no submit is
	     			// offered.
	     			overallError.setText("Unable to retrieve needed Mobile Key Info");
					content.setVisibility(View.GONE);
					overallError.setVisibility(View.VISIBLE);
					progress.setVisibility(View.GONE);
	     			IceLogger.d(TAG, "Failed");
	     		}	
			}
		};
		
		// THREAD_POOL_EXECUTOR lets this task run in parallel instead of queuing behind other
		// AsyncTasks on the serial executor.
		apiCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	
	private void checkInvitationCode(final String InvitationCode){
		
		AsyncTask<Object, Object, Boolean> apiCall = new AsyncTask<Object, Object, Boolean>() {
			
			@Override
			protected Boolean doInBackground(Object... params) {
				JSONBuilder builderInvitation;
				ServiceResponse responseInvitation;

				builderInvitation = new JSONBuilder();
				// The request body carries only the trimmed code.
				builderInvitation.addField("code", InvitationCode);


				//make api call
				responseInvitation = Utility.post(mobileKeyInfo.MobileKeyInvitationUrl, builderInvitation.toString());
				//If the code is verified, register the device
				if (responseInvitation.mResponseCode == 200){
					
					// Only an HTTP 200 is parsed; any other status falls through to return false.
					registrationInfo = MobileKeyRegistrationInfo.parseJson(responseInvitation.mResponse);
					// The flow goes on only when the allowed action is "registrationRequest" (case
					// ignored); any other action returns false.
					if (registrationInfo.AllowedAction.equalsIgnoreCase("registrationRequest")){
						IceLogger.d(TAG, "URL: " + registrationInfo.RegisterDeviceUrl);
						IceLogger.d(TAG, "Project: " + registrationInfo.ProjectId);
						IceLogger.d(TAG, "Was able to validate the Invitation code");
						// The client string is cached under "MobileKeyConfig" before registration,
						// so it is stored even if registration then fails.
						IceCache.put(context, "MobileKeyConfig", registrationInfo.clientString);
						keyInterface = new MobileKeyInterfaceNone();
						String vendorID = keyInterface.getVendorIdentifier(context);
						IceLogger.d(TAG, "Vendorid: " + vendorID);

						//check if device has already registered
						if (!IceCache.get(context, "MobileKeySDKRegistered", false)){
							JSONBuilder builderDeviceRegistration;
							ServiceResponse responseRegisterDevice;

							builderDeviceRegistration = new JSONBuilder();
							builderDeviceRegistration.addField("projectId", registrationInfo.ProjectId);
							// Push address is "gcm:" followed by the cached registration id, or
							// "gcm:" alone when none is cached.
							builderDeviceRegistration.addField("pushAddress", "gcm:" + IceCache.get(context, "registration_id", ""));
							builderDeviceRegistration.addField("deviceName", getLocalBluetoothName());
							builderDeviceRegistration.addField("vendorIdentifier", vendorID);
							//call Device Registration API
							responseRegisterDevice = Utility.post(registrationInfo.RegisterDeviceUrl, builderDeviceRegistration.toString());
							// Only 201 counts as registered. The first "Location" header value is
							// then cached as the update URL and the new device id under
							// "MobileKeyMKSDeviceID", the key the else branch reads back later.
							if (responseRegisterDevice.mResponseCode == 201){

								deviceInfo = MobileKeyDeviceInfo.parseJson(responseRegisterDevice.mResponse);

								String location = responseRegisterDevice.mHeaderFields.get("Location").get(0);
								IceCache.put(context, "MobileKeyGcmUpdateUrl", location);
								IceCache.put(context, "MobileKeyMKSDeviceID", deviceInfo.Id);

							} else {

								IceLogger.d(TAG, "Failed verification of the Invitation");
								return false;
							}
						} else {
							IceLogger.d(TAG, "Device is previously registered.");

							// A previously registered device is rebuilt from the cached id with an
							// empty token, which is what the guest info dialog then receives.
							deviceInfo = new MobileKeyDeviceInfo();
							deviceInfo.Id = IceCache.get(context, "MobileKeyMKSDeviceID", "");
							deviceInfo.Token = "";

						}

		            	return true;
					}
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				// A true result means registrationInfo and deviceInfo were both set in the
				// background.
				if(success){
					//Open the guest info dialog
					IceLogger.d(TAG, "It is an older code sir, but it checks out");
            		MobileKeyGuestInfoDialogFragment fragment = new com.tornelia.icedroidplus.core.fragments.MobileKeyGuestInfoDialogFragment();
            		Bundle bundle = new Bundle();
                    bundle.putString("title", mobileKeyInfo.MobileKeyTitle);
                    bundle.putString("cardImage", cardImage);
                    bundle.putString("token", deviceInfo.Token);
                    bundle.putString("icsUrl", icsUrl);
                    bundle.putString("submitUrl", registrationInfo.SubmitRequestUrl);
                    bundle.putString("invitation", registrationInfo.Id);
                    bundle.putString("deviceId", deviceInfo.Id);
            		fragment.setArguments(bundle);
            		// The task can finish after the fragment was detached; in that case nothing is
            		// shown.
            		if(!isAdded()){
            			IceLogger.d(TAG, "Fragment missing after success");
            			return;
            		}
            		// The context is cast to Activity to reach its fragment manager. The next
            		// dialog is shown before this one is dismissed.
            		fragment.show(((Activity)context).getFragmentManager(), "MobileKeyGuestInfoDialogFragment");
            		MobileKeyInvitationDialogFragment.this.dismiss();

	     		} else{
	     			if(isAdded()){
						// The message depends on connectivity: when connected, the code-verify
						// error is shown; when offline, the network error. The form comes back so
						// the user can retry.
						if(isNetworkConnected()){
							overallError.setText(mobileKeyInfo.MobileKeyInvitationCodeVerifyError);
						}
						else
							overallError.setText(mobileKeyInfo.MobileKeyNetworkError);

						IceLogger.d(TAG, "Invalid code");
						content.setVisibility(View.VISIBLE);
						overallError.setVisibility(View.VISIBLE);
						progress.setVisibility(View.GONE);
					} else {
						IceLogger.d(TAG, "Fragment missing after error");
					}
	     			IceLogger.d(TAG, "Failed");
	     		}	
			}
		};
		
		apiCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}
	
	/**
	 * Fallback order: with no Bluetooth adapter the device model is used, and with a null adapter
	 * name the adapter address is used.
	 */
	private String getLocalBluetoothName() { 
		final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();  
		if(mBluetoothAdapter == null)
		{
		    return android.os.Build.MODEL;
		}
		String name = mBluetoothAdapter.getName();  
		if(name == null)  
		{  
		    System.out.println("Name is null!");  
		    name = mBluetoothAdapter.getAddress();  
		}  
		IceLogger.d(TAG, "bluetooh Name: " + name);
		return name;  
	}

	/**
	 * Returns true only when an active network exists and is connected or connecting; the error
	 * branch uses it to choose a message.
	 */
	private boolean isNetworkConnected(){
		ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
	}
	
	
}
