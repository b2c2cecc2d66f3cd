/*
 * Counts taps on a hidden control and, on the fifth tap with no 5-second gap, asks for a password
 * that opens the activity class given to the constructor. Each tap goes through
 * handleHiddenSettingsClick, which lazily creates one handler that serves both the click-reset
 * timer and the lockout timer. A wrong entry sets a lockout flag that a delayed runnable clears
 * after 5, 15 or 45 seconds, depending on the failure count. The failure count and the lockout
 * flag are static and shared by every instance, while the tap count and the last wrong entry
 * belong to one instance.
 */
package com.tornelia.icedroidplus.core.global.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public class HiddenSettingsUtils {

    /**
     * Taps since the last reset; it reaches 5 only if no 5-second pause falls between taps.
     */
    private int mHiddenSettingsClicks = 0;
    private Runnable mResetRunnable;
    private Runnable mLockoutRunnable;
    /**
     * Wrong entries from any instance add up here until a correct entry sets it back to 0.
     */
    private static int hiddenSettingsFailures = 0;
    private static boolean hiddenSettingsLocked = false;

    private Activity mContext;
    private Class<?> mClazz;

    private Handler mHiddenSettingsHandler;

    public HiddenSettingsUtils(Activity context, Class<?> c) {
        mContext = context;
        mClazz = c;
    }

    /**
     * Result of the last wrong entry, so that retyping the same wrong text doesn't raise the
     * failure count.
     */
    private String mPreviousPasscodeAttempt = "";

    public void handleHiddenSettingsClick(final String passcode) {
        mHiddenSettingsClicks++;
        if (mHiddenSettingsHandler == null) {
            mHiddenSettingsHandler = new HiddenSettingsHandler(mContext);
        }

        // Example: taps at 0, 1, 2, 3 and 4 seconds reach 5 here, but a 6-second pause after the
        // third tap zeroes the count, so two more taps give only 2.
        if (mHiddenSettingsClicks == 5) {
            resetHiddenSettingsClicks();
            if (hiddenSettingsLocked) {
                Toast.makeText(mContext, "Please wait for lockout time to elapse.", Toast.LENGTH_LONG).show();
            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                alert.setTitle("Settings");
                alert.setMessage("Enter Password");

                // Set an EditText view to get user input
                final EditText input = new EditText(mContext);
                alert.setView(input);

                alert.setPositiveButton("Enter", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String hashedPasscode = EncryptionUtils.getIceHash(input.getText().toString());
                        // The typed text, passed through EncryptionUtils.getIceHash, is accepted
                        // when it matches the global passcode or the passcode argument, ignoring
                        // case.
                        if (hashedPasscode.equalsIgnoreCase(GlobalSettings.getInstance().passcode) || hashedPasscode.equalsIgnoreCase(passcode)) {
                            hiddenSettingsFailures = 0;
                            Intent intent = new Intent(mContext, mClazz);
                            // Copies the current activity's extras to the target before this
                            // activity is finished.
                            intent.putExtras(mContext.getIntent());
                            mContext.startActivity(intent);
                            mContext.finish();
                        } else {
                            // Entering "x" twice raises failures only once, though the lockout is
                            // still set and rescheduled.
                            if (!mPreviousPasscodeAttempt.equals(hashedPasscode)) {
                                hiddenSettingsFailures++;
                            }
                            mPreviousPasscodeAttempt = hashedPasscode;

                            hiddenSettingsLocked = true;
                            if (mLockoutRunnable == null) {
                                mLockoutRunnable = new HiddenSettingsRunnable(mContext) {
                                    @Override
                                    public void execute(Activity context) {
                                        hiddenSettingsLocked = false;
                                    }
                                };
                            }

                            // Drops any pending unlock so that the new delay replaces it, instead
                            // of an earlier, shorter one clearing the lock.
                            mHiddenSettingsHandler.removeCallbacks(mLockoutRunnable);
                            if (hiddenSettingsFailures == 1) {
                                Toast.makeText(mContext, "Invalid password. Please wait 5 seconds before trying again", Toast.LENGTH_LONG).show();
                                mHiddenSettingsHandler.postDelayed(mLockoutRunnable, 5000);
                            } else if (hiddenSettingsFailures == 2) {
                                Toast.makeText(mContext, "Invalid password. Please wait 15 seconds before trying again", Toast.LENGTH_LONG).show();
                                mHiddenSettingsHandler.postDelayed(mLockoutRunnable, 15000);
                            } else if (hiddenSettingsFailures >= 3) {
                                Toast.makeText(mContext, "Invalid password. Please wait 45 seconds before trying again", Toast.LENGTH_LONG).show();
                                mHiddenSettingsHandler.postDelayed(mLockoutRunnable, 45000);
                            }
                        }
                    }
                });

                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Canceled.
                    }
                });

                // Touching outside the dialog doesn't dismiss it.
                alert.show().setCanceledOnTouchOutside(false);
            }
        } else {
            // Taps 1 to 4 land here, and each one moves the reset 5 seconds further out.
            if (mResetRunnable == null) {
                mResetRunnable = new HiddenSettingsRunnable(mContext) {
                    @Override
                    public void execute(Activity context) {
                        resetHiddenSettingsClicks();
                    }
                };
            }

            mHiddenSettingsHandler.removeCallbacks(mResetRunnable);
            mHiddenSettingsHandler.postDelayed(mResetRunnable, 5000);
        }
    }

    /**
     * Relies on handleHiddenSettingsClick having run once, since that call creates the handler.
     */
    public void resetHiddenSettingsClicks() {
        mHiddenSettingsClicks = 0;
        mHiddenSettingsHandler.removeCallbacks(mResetRunnable);
    }


    /**
     * Holds the activity weakly so that a pending delayed task doesn't keep it alive; execute runs
     * only while the activity can still be reached.
     */
    private static abstract class HiddenSettingsRunnable implements Runnable {
        private final WeakReference<Activity> mActivity;

        public HiddenSettingsRunnable(Activity activity) {
            mActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void run() {
            final Activity hiddenSettingsActivity = mActivity.get();
            if (hiddenSettingsActivity != null) {
                execute(hiddenSettingsActivity);
            }
        }

        public abstract void execute(final Activity hiddenSettingsActivity);
    }

    /**
     * Posted runnables are dispatched through their own callback rather than handleMessage, so the
     * liveness check for them lives in HiddenSettingsRunnable.
     */
    private static class HiddenSettingsHandler extends Handler {
        private final WeakReference<Activity> mActivity;

        public HiddenSettingsHandler(Activity activity) {
            mActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final Activity hiddenSettingsActivity = mActivity.get();
            if (hiddenSettingsActivity != null) {
                super.handleMessage(msg);
            }
        }
    }

}
