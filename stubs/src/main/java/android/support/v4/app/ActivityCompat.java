// Stand-in for the Android support library's android.support.v4.app.ActivityCompat: only
// requestPermissions, handed on to the platform's Activity.requestPermissions. The answer
// arrives in the activity's onRequestPermissionsResult.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		// This stub needs API 23 or later, unlike the library, which also serves older versions.
		activity.requestPermissions(permissions, requestCode);
	}
}
