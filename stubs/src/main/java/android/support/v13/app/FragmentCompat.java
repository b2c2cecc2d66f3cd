// Stand-in for the Android support library's android.support.v13.app.FragmentCompat: only
// requestPermissions, handed on to the platform's android.app.Fragment.requestPermissions. The
// answer arrives in the fragment's onRequestPermissionsResult.
package android.support.v13.app;

import android.app.Fragment;

public class FragmentCompat {

	public static void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
		// This stub needs API 23 or later, unlike the library, which also serves older versions.
		fragment.requestPermissions(permissions, requestCode);
	}
}
