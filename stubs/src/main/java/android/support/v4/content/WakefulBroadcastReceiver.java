// Stand-in for the Android support library's android.support.v4.content.WakefulBroadcastReceiver:
// startWakefulService starts a service while holding a partial wake lock, tagged onto the intent
// by an id; the service calls completeWakefulIntent with that intent when done to release it.
// Needs the WAKE_LOCK permission.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {

	private static final String EXTRA_WAKE_LOCK_ID = "wakefulBroadcastReceiverWakeLockId";
	private static final long WAKE_LOCK_TIMEOUT = 60 * 1000;

	private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<PowerManager.WakeLock>();
	private static int nextId = 1;

	public static ComponentName startWakefulService(Context context, Intent intent) {
		synchronized (wakeLocks) {
			int id = nextId++;
			if (nextId <= 0) {
				nextId = 1;
			}

			intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
			ComponentName component = context.startService(intent);
			if (component == null) {
				return null;
			}

			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"wake:" + component.flattenToShortString());
			wakeLock.setReferenceCounted(false);
			wakeLock.acquire(WAKE_LOCK_TIMEOUT);
			wakeLocks.put(id, wakeLock);
			return component;
		}
	}

	/**
	 * Returns false if the intent was not started by startWakefulService, or was completed
	 * before.
	 */
	public static boolean completeWakefulIntent(Intent intent) {
		int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
		if (id == 0) {
			return false;
		}
		synchronized (wakeLocks) {
			PowerManager.WakeLock wakeLock = wakeLocks.get(id);
			if (wakeLock == null) {
				// The library returns true here as well, since its result only tells whether the
				// intent carried an id.
				return false;
			}
			wakeLock.release();
			wakeLocks.remove(id);
			return true;
		}
	}
}
