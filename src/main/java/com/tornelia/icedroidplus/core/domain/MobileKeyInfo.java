/*
 * Holds the titles, texts, error messages, invitation URL and background image URLs for the mobile
 * key screens, all filled from one JSON object by parseJson. Most upper-case constants are JSON
 * keys, and each public field receives the string stored under one key. parseJson reads the keys
 * one at a time in a fixed order. On the first missing key or bad value it prints the stack trace
 * and stops, so it always returns a non-null object whose later fields are left null.
 */
package com.tornelia.icedroidplus.core.domain;

import org.json.JSONObject;

public class MobileKeyInfo {
	/** Constants **/
	private static final String URL = "WSSystemFunction.asmx/GetMobileKeyInfo";

	public static final String TAG = "MobileKeyInfo";
    /**
     * Key of the nested object that holds the background image URLs; the IMAGE_ constants below
     * are the keys read inside that object, not at the top level.
     */
    public static final String BACKGROUND_IMAGES = "BackgroundImages";
    public static final String IMAGES = "Images";

    /**
     * Size variants looked up inside the BackgroundImages object, one URL string per size.
     */
    public static final String IMAGE_ORIGINAL = "original";
    public static final String IMAGE_XLARGE = "x_large";
    public static final String IMAGE_LARGE = "large";
    public static final String IMAGE_MEDIUM = "medium";
    public static final String IMAGE_SMALL = "small";

    /**
     * Top-level string keys. Each is read with getString, which throws when the key is absent, so
     * every one of them must be present for the object to be filled completely.
     */
    public static final String MOBILEKEYTITLE = "InfoTitle";
    public static final String MOBILEKEYSUBTITLE = "InfoSubTitle";
    public static final String MOBILEKEYTEXT = "InfoText";
    public static final String MOBILEKEYINFOCONFIRMINVITATIONTITLE = "InfoConfirmInvitationTitle";
    public static final String MOBILEKEYINVITATIONCONFIRMTITLE = "InvitationConfirmTitle";
    public static final String MOBILEKEYCONFIRMFIELDLABEL = "InvitationConfirmFieldLabel";
    public static final String MOBILEKEYCONFIRMFIELDDESCRIPTION = "InvitationConfirmFieldDescription";
    public static final String MOBILEKEYTHANKSTITLE = "ThanksTitle";
    public static final String MOBILEKEYTHANKSSUBTITLE = "ThanksSubTitle";
    public static final String MOBILEKEYTHANKSTEXT = "ThanksText";

    /**
     * Key for the invitation confirmation API URL, which is copied into MobileKeyInvitationUrl as
     * received, without any validation.
     */
    public static final String MOBILEKEYINVITATIONURL = "InvitationConfirmApiUrl";

    public static final String MOBILEKEYKEYSTITLE = "KeysTitle";
    public static final String MOBILEKEYNONETEXT = "KeysNoneText";
    public static final String MOBILEKEYRELEASETITLE = "KeysReleaseTitle";
    public static final String MOBILEKEYRELEASEWARNINGTEXT = "KeysReleaseWarningText";
    public static final String MOBILEKEYRELEASEACCEPTTITLE = "KeysReleaseAcceptTitle";
    /**
     * Key spelled as it stands; parseJson reads it into MobileKeyReleaseCancelTitle.
     */
    public static final String MOBILEKEYRELEASECANCLETITLE = "KeysReleaseCancelTitle";

    public static final String MOBILEKEYBLUETOOTHNOTSUPPORTEDTEXT = "BluetoothNotSupportedErrorText";
    public static final String MOBILEKEYBLUETOOTHNOTENABLETEXT = "BluetoothNotEnabledErrorText";
    public static final String MOBILEKEYDEVICESECURITYDISABLEDERRORTEXT = "DeviceSecurityDisabledErrorText";
    public static final String MOBILEKEYBLUETOOTHNOTENABLEDOKTITLE = "BluetoothNotEnabledOkTitle";
    public static final String MOBILEKEYDEVICESECURITYDISABLEDOKTITLE = "DeviceSecurityDisabledOkTitle";
    public static final String MOBILEKEYGUESTINFOTITLE = "GuestInfoTitle";
    public static final String MOBILEKEYGUESTSUBMITTITLE = "GuestInfoSubmitTitle";
    public static final String MOBILEKEYGUESTNAMETITLE = "GuestNameTitle";
    public static final String MOBILEKEYGUESTNAMEHINT = "GuestNameHint";
    public static final String MOBILEKEYGUESTEMAILTITLE = "GuestEmailTitle";
    public static final String MOBILEKEYGUESTEMAILHINT = "GuestEmailHint";
    public static final String MOBILEKEYGUESTPHONETITLE = "GuestPhoneTitle";
    public static final String MOBILEKEYGUESTPHONEHINT = "GuestPhoneHint";
    public static final String MOBILEKEYGUESTARRIVALTITLE = "GuestArrivalDateTitle";
    public static final String MOBILEKEYGUESTDEPARTURETITLE = "GuestDepartureDateTitle";
    public static final String MOBILEKEYGUESTCONFIRMATIONTITLE = "GuestConfirmationNumberTitle";
    public static final String MOBILEKEYGUESTCONFIRMATIONHINT = "GuestConfirmationNumberHint";
    public static final String MOBILEKEYINVITATIONCODEVERIFYERROR = "InvitationCodeVerifyError";
    public static final String MOBILEKEYNETWORKERROR = "NetworkError";
    public static final String MOBILEKEYGENERALERROR = "GeneralError";
    public static final String MOBILEKEYKEYEXPIREDERROR = "KeyExpiredError";
    public static final String MOBILEKEYKEYEXPIREDOKTITLE = "KeyExpiredOkTitle";
    public static final String MOBILEKEYKEYRETRIEVALERROR = "KeyRetrievalError";

    /**
     * The rejected-screen keys are declared last, but parseJson reads them right after the thanks
     * texts, so they are still set when a later key is missing.
     */
    public static final String MOBILEKEYREJECTEDTITLE = "RejectedTitle";
    public static final String MOBILEKEYREJECTEDSUBTITLE = "RejectedSubTitle";
    public static final String MOBILEKEYREJECTEDTEXT = "RejectedText";

	/**
	 * Background image URLs are filled last by parseJson, so a failure on any earlier key leaves
	 * all five of them null.
	 */
	public String imageOriginal;
    public String imageXLarge;
    public String imageLarge;
    public String imageMedium;
    public String imageSmall;

	public String MobileKeyRejectedTitle;
	public String MobileKeyRejectedSubTitle;
	public String MobileKeyRejectedText;

	public String MobileKeyTitle;
    public String MobileKeySubTitle;
	public String MobileKeyText;

	public String MobileKeyInfoConfirmInvitationTitle;
	public String MobileKeyInvitationConfirmTitle;
    public String MobileKeyConfirmFieldLabel;
    public String MobileKeyConfirmFieldDescription;

	public String MobileKeyThanksTitle;
    public String MobileKeyThanksSubTitle;
	public String MobileKeyThanksText;

    /**
     * Copied from InvitationConfirmApiUrl; it is read after the rejected texts, so a missing
     * rejected key leaves it null.
     */
    public String MobileKeyInvitationUrl;

	public String MobileKeyKeysTitle;
	public String MobileKeyKeysNoneText;
    public String MobileKeyKeysReleaseTitle;
    public String MobileKeyKeysReleaseWarningText;

    /**
     * Some field names differ from their keys: MobileKeyBluetoothNotSupported holds
     * BluetoothNotSupportedErrorText and MobileKeyDeviceSecurityError holds
     * DeviceSecurityDisabledErrorText.
     */
    public String MobileKeyBluetoothNotSupported;
    public String MobileKeyBluetoothNotEnabledText;
    public String MobileKeyDeviceSecurityError;
    /**
     * These two titles come from KeysReleaseAcceptTitle and KeysReleaseCancelTitle, and they are
     * read together with the Bluetooth texts rather than with the other release fields.
     */
    public String MobileKeyReleaseAcceptTitle;
    public String MobileKeyReleaseCancelTitle;
    public String MobileKeyBluetoothNotEnabledOkTitle;
    public String MobileKeyDeviceSecurityDisabledOkTitle;

    public String MobileKeyGuestInfoTitle;
    public String MobileKeyGuestSubmitTitle;
    public String MobileKeyGuestNameTitle;
    public String MobileKeyGuestNameHint;
    public String MobileKeyGuestEmailTitle;
    public String MobileKeyGuestEmailHint;
    public String MobileKeyGuestPhoneTitle;
    public String MobileKeyGuestPhoneHint;
    public String MobileKeyGuestArrivalTitle;
    public String MobileKeyGuestDepartureTitle;
    public String MobileKeyGuestConfirmationTitle;
    public String MobileKeyGuestConfirmationHint;

    public String MobileKeyInvitationCodeVerifyError;

    public String MobileKeyNetworkError;
    public String MobileKeyGeneralError;
    public String MobileKeyKeyExpiredError;
    public String MobileKeyKeyExpiredOkTitle;
    public String MobileKeyKeyRetrievalError;

    /**
     * Builds a fresh object and copies each key into its field in the order shown below. Any
     * exception ends the copying, and the object is returned as it stands. Callers cannot tell a
     * complete result from a partial one except by checking for null fields, because the method
     * never returns null.
     */
    public static MobileKeyInfo parseJson(String data) {
    	MobileKeyInfo item = new MobileKeyInfo();
        try {
            // A malformed string fails here, before any field is set, which leaves every field of
            // the returned object null.
            JSONObject json = new JSONObject(data);

            // From here on, a missing key stops the sequence at that point; every field assigned
            // before it keeps its value and every field after it stays null.
            item.MobileKeyTitle = json.getString(MOBILEKEYTITLE);
            item.MobileKeySubTitle = json.getString(MOBILEKEYSUBTITLE);
            item.MobileKeyText = json.getString(MOBILEKEYTEXT);

            item.MobileKeyInfoConfirmInvitationTitle = json.getString(MOBILEKEYINFOCONFIRMINVITATIONTITLE);
            item.MobileKeyInvitationConfirmTitle = json.getString(MOBILEKEYINVITATIONCONFIRMTITLE);
            item.MobileKeyConfirmFieldLabel = json.getString(MOBILEKEYCONFIRMFIELDLABEL);
            item.MobileKeyConfirmFieldDescription = json.getString(MOBILEKEYCONFIRMFIELDDESCRIPTION);

            item.MobileKeyThanksTitle = json.getString(MOBILEKEYTHANKSTITLE);
            item.MobileKeyThanksSubTitle = json.getString(MOBILEKEYTHANKSSUBTITLE);
            item.MobileKeyThanksText = json.getString(MOBILEKEYTHANKSTEXT);

            // Rejected texts are read before the invitation URL and the key screens, so their
            // absence also blanks all of those fields.
            item.MobileKeyRejectedTitle = json.getString(MOBILEKEYREJECTEDTITLE);
            item.MobileKeyRejectedSubTitle = json.getString(MOBILEKEYREJECTEDSUBTITLE);
            item.MobileKeyRejectedText = json.getString(MOBILEKEYREJECTEDTEXT);

            item.MobileKeyInvitationUrl = json.getString(MOBILEKEYINVITATIONURL);

            item.MobileKeyKeysTitle = json.getString(MOBILEKEYKEYSTITLE);
            item.MobileKeyKeysNoneText = json.getString(MOBILEKEYNONETEXT);
            item.MobileKeyKeysReleaseTitle = json.getString(MOBILEKEYRELEASETITLE);
            item.MobileKeyKeysReleaseWarningText = json.getString(MOBILEKEYRELEASEWARNINGTEXT);

            item.MobileKeyBluetoothNotSupported = json.getString(MOBILEKEYBLUETOOTHNOTSUPPORTEDTEXT);
            item.MobileKeyBluetoothNotEnabledText = json.getString(MOBILEKEYBLUETOOTHNOTENABLETEXT);
            item.MobileKeyDeviceSecurityError = json.getString(MOBILEKEYDEVICESECURITYDISABLEDERRORTEXT);
            item.MobileKeyReleaseAcceptTitle = json.getString(MOBILEKEYRELEASEACCEPTTITLE);
            item.MobileKeyReleaseCancelTitle = json.getString(MOBILEKEYRELEASECANCLETITLE);

            item.MobileKeyBluetoothNotEnabledOkTitle = json.getString(MOBILEKEYBLUETOOTHNOTENABLEDOKTITLE);
            item.MobileKeyDeviceSecurityDisabledOkTitle = json.getString(MOBILEKEYDEVICESECURITYDISABLEDOKTITLE);

            item.MobileKeyGuestInfoTitle = json.getString(MOBILEKEYGUESTINFOTITLE);
            item.MobileKeyGuestSubmitTitle = json.getString(MOBILEKEYGUESTSUBMITTITLE);
            item.MobileKeyGuestNameTitle = json.getString(MOBILEKEYGUESTNAMETITLE);
            item.MobileKeyGuestNameHint = json.getString(MOBILEKEYGUESTNAMEHINT);
            item.MobileKeyGuestEmailTitle = json.getString(MOBILEKEYGUESTEMAILTITLE);
            item.MobileKeyGuestEmailHint = json.getString(MOBILEKEYGUESTEMAILHINT);
            item.MobileKeyGuestPhoneTitle = json.getString(MOBILEKEYGUESTPHONETITLE);
            item.MobileKeyGuestPhoneHint = json.getString(MOBILEKEYGUESTPHONEHINT);
            item.MobileKeyGuestArrivalTitle = json.getString(MOBILEKEYGUESTARRIVALTITLE);
            item.MobileKeyGuestDepartureTitle = json.getString(MOBILEKEYGUESTDEPARTURETITLE);
            item.MobileKeyGuestConfirmationTitle = json.getString(MOBILEKEYGUESTCONFIRMATIONTITLE);
            // The guest form fields are all required in sequence; for example, a missing
            // GuestPhoneHint leaves the arrival, departure and confirmation fields null.
            item.MobileKeyGuestConfirmationHint = json.getString(MOBILEKEYGUESTCONFIRMATIONHINT);

            item.MobileKeyInvitationCodeVerifyError = json.getString(MOBILEKEYINVITATIONCODEVERIFYERROR);

            item.MobileKeyNetworkError = json.getString(MOBILEKEYNETWORKERROR);

            // GeneralError is read after the key errors, so an object missing KeyRetrievalError
            // also lacks the general error text, even though that key is present.
            item.MobileKeyKeyExpiredError = json.getString(MOBILEKEYKEYEXPIREDERROR);
            item.MobileKeyKeyExpiredOkTitle = json.getString(MOBILEKEYKEYEXPIREDOKTITLE);
            item.MobileKeyKeyRetrievalError = json.getString(MOBILEKEYKEYRETRIEVALERROR);

            item.MobileKeyGeneralError = json.getString(MOBILEKEYGENERALERROR);

            // BACKGROUND_IMAGES is looked up again for each size. If the nested object is missing,
            // the first lookup throws and no image field is set. If only one size is missing, the
            // sizes read before it stay set.
            item.imageOriginal = json.getJSONObject(BACKGROUND_IMAGES).getString(IMAGE_ORIGINAL);
            item.imageXLarge = json.getJSONObject(BACKGROUND_IMAGES).getString(IMAGE_XLARGE);
            item.imageLarge = json.getJSONObject(BACKGROUND_IMAGES).getString(IMAGE_LARGE);
            item.imageMedium = json.getJSONObject(BACKGROUND_IMAGES).getString(IMAGE_MEDIUM);
            item.imageSmall = json.getJSONObject(BACKGROUND_IMAGES).getString(IMAGE_SMALL);
        }
        catch (Exception e) {
            // The failure is only printed. The partly filled item is still returned below, so
            // callers must handle null fields rather than a null result.
            e.printStackTrace();
        }

        return item;
    }

}
