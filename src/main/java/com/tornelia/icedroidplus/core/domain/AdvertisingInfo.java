/*
 * Holds advertisements from the advertising service in a shared instance whose advertisings list
 * parseJson fills, and each entry in that list is itself an AdvertisingInfo carrying one ad's
 * fields. parseJson replaces the list contents with the ads that are running now, and
 * hasShowableAdvertising then asks whether any of them can still be shown. The URL constants name
 * the fetch, access and view endpoints, and the key constants name the JSON fields read for each
 * ad.
 */
package com.tornelia.icedroidplus.core.domain;

import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

public class AdvertisingInfo {

  public static final String URL = "WSAdvertisingService.asmx/getUserAdvertisings";
  public static final String ACCESS_URL = "WSAdvertisingService.asmx/SaveAdvertisingAccess";
  public static final String VIEW_URL = "WSAdvertisingService.asmx/SaveAdvertisingView";

  public static final String TAG = "AdvertisingInfo";

  public static final String TYPE = "__type";
  public static final String ADVERTISING_ID = "AdvertisingId";
  public static final String ADVERTISING_NAME = "AdvertisingName";
  public static final String TITLE = "Title";
  public static final String SUBTITLE = "SubTitle";
  public static final String FULL_IMAGE = "FullImage";
  public static final String IF_FULL_SERVICE_IMAGE_BUTTON = "IfFullServiceButton";
  public static final String FULL_BUTTON_TEXT = "FullButtonText";
  public static final String SECTION_ID = "SectionId";
  public static final String LINK_URL = "LinkUrl";
  public static final String ADVERTISER = "Advertiser";
  public static final String COST = "Cost";
  public static final String RECIPIENT_TYPE = "RecipientType";
  public static final String ALL_IMPRESSIONS = "AllImpressions";
  public static final String ALL_DATES = "AllDates";
  public static final String IMPRESSIONS = "Impressions";
  public static final String PER_USER = "PerUser";
  public static final String START_DATE = "StartDate";
  public static final String END_DATE = "EndDate";
  public static final String RATE_CODES = "RateCodes";
  public static final String SYS_FUNCTION_NAME = "SysFunctionName";
  public static final String EXTRA_DESTINATION_INFO = "ExtraDestInfo";

  public String type;
  public String advertisingId;
  public String advertisingName;
  public String title;
  public String subtitle;
  public String fullImage;
  public String ifFullServiceImageButton;
  public String fullButtonText;
  public String sectionId;
  public String linkUrl;
  public String advertiser;
  public String cost;
  public String recipientType;
  public boolean allImpressions;
  public boolean allDates;
  public int impressions;
  public int perUser;
  public String startDate;
  public String endDate;
  public String rateCodes;
  public String sysFunctionName;
  public String extraDestinationInfo;

  /**
   * Only the shared container uses this list, but the per-ad items built in parseJson each get
   * their own empty list too, because the constructor always allocates one.
   */
  public List<AdvertisingInfo> advertisings;

  public static AdvertisingInfo instance;

  public AdvertisingInfo() {
    advertisings = new ArrayList<>();
  }

  /**
   * Created on the first call; later calls return the same object until the public field is
   * reassigned.
   */
  public static AdvertisingInfo getInstance() {
    if (instance == null) {
      instance = new AdvertisingInfo();
    }

    return instance;
  }

  /**
   * Whether any ad can still be shown: one with allImpressions set or a perUser count left.
   */
  public boolean hasShowableAdvertising() {
    for (AdvertisingInfo advertising : advertisings) {
      if (advertising.allImpressions || advertising.perUser > 0) {
        return true;
      }
    }
    // Also reached on an empty list, for example before parseJson has run or after a parse that
    // kept nothing.
    return false;
  }

  public void parseJson(String json) {
    try {
      // Clearing comes first, so a parse that fails leaves only the ads read before the failure,
      // not the previous list.
      advertisings.clear();

      JSONArray jsonArray = new JSONArray(json);
      for (int i = 0; i < jsonArray.length(); i++) {
        JSONObject advertising = jsonArray.getJSONObject(i);

        IceLogger.d(TAG, "element " + i + ": " + advertising.toString());
        AdvertisingInfo item = new AdvertisingInfo();
        // getString and getInt throw JSONException when a key is missing, which ends the whole
        // loop through the catch below, so every ad after the bad element is dropped.
        item.type = advertising.getString(TYPE);
        item.advertisingId = advertising.getString(ADVERTISING_ID);
        item.advertisingName = advertising.getString(ADVERTISING_NAME);
        item.title = advertising.getString(TITLE);
        item.subtitle = advertising.getString(SUBTITLE);
        item.fullImage = advertising.getString(FULL_IMAGE);
        item.ifFullServiceImageButton = advertising.getString(IF_FULL_SERVICE_IMAGE_BUTTON);
        item.fullButtonText = advertising.getString(FULL_BUTTON_TEXT);
        item.sectionId = advertising.getString(SECTION_ID);
        item.linkUrl = advertising.getString(LINK_URL);
        item.advertiser = advertising.getString(ADVERTISER);
        item.cost = advertising.getString(COST);
        item.recipientType = advertising.getString(RECIPIENT_TYPE);
        // Only the integer 1 counts as true; 0, 2 or any other number gives false.
        item.allImpressions = advertising.getInt(ALL_IMPRESSIONS) == 1;
        item.allDates = advertising.getInt(ALL_DATES) == 1;
        item.impressions = advertising.getInt(IMPRESSIONS);
        item.perUser = advertising.getInt(PER_USER);
        item.startDate = advertising.getString(START_DATE);
        item.endDate = advertising.getString(END_DATE);
        item.rateCodes = advertising.getString(RATE_CODES);
        item.sysFunctionName = advertising.getString(SYS_FUNCTION_NAME);
        item.extraDestinationInfo = advertising.getString(EXTRA_DESTINATION_INFO);

        // Ads flagged allDates are kept without reading or checking their dates.
        if (item.allDates) {
          advertisings.add(item);
        } else {
          // Dates are month/day/year with 12-hour time and an AM/PM marker, and a string that does
          // not match makes parseDateTime throw, which the catch below also handles.
          DateTimeFormatter formatter = IceCalendarManager.getDateTimeFormat("M/d/yyyy h:mm:ss a");

          DateTime currentTime = IceCalendarManager.getInstance();
          DateTime startDate = formatter.parseDateTime(item.startDate);
          DateTime endDate = formatter.parseDateTime(item.endDate);

          // Both ends are inclusive: an ad whose start or end equals the current millisecond is
          // kept, while one that ended a millisecond earlier is skipped.
          if (startDate.getMillis() <= currentTime.getMillis() && currentTime.getMillis() <= endDate
                  .getMillis()) {
            advertisings.add(item);
          }
        }
      }
    } catch (Exception e) {
      // Errors are only logged, so the caller sees no exception and must judge success from the
      // list alone.
      IceLogger.e(TAG, e.toString());
    }
  }
}
