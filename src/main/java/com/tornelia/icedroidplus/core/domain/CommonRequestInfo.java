package com.tornelia.icedroidplus.core.domain;

import org.json.JSONObject;

/**
 * The part every request section definition shares: whether the contact field is shown and
 * required, and the background image set (filled by each subclass from "BackgroundImages").
 */
public class CommonRequestInfo {

	public static final String CONTACT_FIELD_ACTIVE = "IsContactFieldActive";
	public static final String CONTACT_FIELD_REQUIRED = "IsContactFieldRequired";

	public boolean contactFieldActive;
	public boolean contactFieldRequired;

	public String imageOriginal;
	public String imageXLarge;
	public String imageLarge;
	public String imageMedium;
	public String imageSmall;

	/**
	 * Fills the common attributes of the given object and returns that same object. Absent
	 * flags are false.
	 */
	public static CommonRequestInfo parseCommonRequestAttributes(JSONObject json, CommonRequestInfo info) {
		// optBoolean also accepts the strings "true" and "false"; any other value gives false.
		info.contactFieldActive = json.optBoolean(CONTACT_FIELD_ACTIVE, false);
		info.contactFieldRequired = json.optBoolean(CONTACT_FIELD_REQUIRED, false);

		// Returns the argument itself, so the result can be cast back to the subclass that was
		// passed in.
		return info;
	}
}
