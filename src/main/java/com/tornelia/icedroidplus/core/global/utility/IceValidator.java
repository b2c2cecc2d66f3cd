package com.tornelia.icedroidplus.core.global.utility;

import android.util.Patterns;
import android.widget.EditText;

/**
 * Checks of the text typed in form fields.
 */
public class IceValidator {
	
	/**
	 * @param field	The field to check.
	 * @return TRUE if the field holds nothing but white space
	 */
	public static boolean isFieldEmpty(EditText field) {
		// Spaces, tabs and line breaks alone count as empty.
		return field.getText().toString().trim().isEmpty();
	}
	
	/**
	 * @param field	The field to check.
	 * @return TRUE if the field holds an e-mail address
	 */
	public static boolean isEmailValid(EditText field) {
		// Trimmed first, so spaces around an address do not fail it; the whole remaining text must
		// match.
		return Patterns.EMAIL_ADDRESS.matcher(field.getText().toString().trim()).matches();
	}
	
	/**
	 * @param field	The field to check.
	 * @return TRUE if the field holds a phone number, digits with an optional leading + and
	 * spaces, dots, dashes or parentheses between them
	 */
	public static boolean isPhoneNumberValid(EditText field) {
		return Patterns.PHONE.matcher(field.getText().toString().trim()).matches();
	}
}
