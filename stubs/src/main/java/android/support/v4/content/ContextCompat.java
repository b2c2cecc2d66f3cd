// Stand-in for the Android support library's android.support.v4.content.ContextCompat: only
// checkSelfPermission, handed on to the platform's Context.checkSelfPermission.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

	public static int checkSelfPermission(Context context, String permission) {
		// This stub needs API 23 or later, unlike the library, which also works below it.
		return context.checkSelfPermission(permission);
	}
}
