package com.tornelia.icedroidplus.core.global.utility;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.tornelia.icedroidplus.core.R;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Utility class for determining if an update is available and downloading and installing it
 * automatically (!!) NOTE: ICEDROID must be installed on a rooted device for this to work.
 *
 */
public class IceUpdateManager {
	
	/** The Constant TAG. */
	public static final String TAG = "IceUpdateManager";
	
	/** The instance of IceUpdateManager. */
	private static IceUpdateManager instance;
	
	/** The name of the downloaded APK file. */
	private String aPKName;
	
	/**
	 * Reset at each new progress value so onProgressUpdate shows at most one toast per value.
	 */
	private boolean mToastPublished = false;
	
	
	/**
	 * Instantiates a new IceUpdateManager.
	 *
	 */
	public IceUpdateManager() {
	}
	
	/**
	 * Gets the single instance of IceUpdateManager.
	 *
	 * @return single instance of IceUpdateManager
	 */
	public static IceUpdateManager getInstance() {
		if(instance == null)
			instance = new IceUpdateManager();
		
		return instance;
	}
	

	/**
	 * Check if an update is available/needed.
	 * 
	 * @param context the context of the app so it can get access to preferences
	 * @param url the 3rd party link for the url
	 * @param version the version number in the third party
	 */
	public void update (Context context, String url, String version)
	{
		// Check for needed update.
		if (compareVersionsForUpdate(context, version)) {
			// Get name of updated APK file from the update URL.
			String [] urlTokens = url.split("/");
			// The download task and the install step read this field later, so it must be set
			// before the download starts, e.g. ".../files/Ice.apk" gives "Ice.apk".
			aPKName = urlTokens[urlTokens.length - 1];
			
			// Get the updated application.
			downloadUpdatedApplication(context, url);
			
			// Note: Installation of the update that has been found is dealt with
			// 		 in onPostExecute in our AsyncTask subclass.
		}
	}
	
	
	/**
	 * Compare the remote version string to the application's current version.
	 *
	 * @param context the context of the app
	 * @param remoteVersion the remote version string
	 * @return update_flag true if the version needs an update, false if not
	 */
	private boolean compareVersionsForUpdate (Context context, String remoteVersion)
	{
		boolean update_flag = false;
	
		try {
			// Parse remote version into its tokens.
			// Example remote version string: "1.0.0.10"
			IceLogger.d (TAG, "remote version: " + remoteVersion);
			String[] apkVersionTokens = remoteVersion.split("\\.");
			int apkVersion = 0;
			int apkMajor = 0;
			int apkMinor = 0;
			int apkBuild = 0;
			
			if (apkVersionTokens.length > 0) {
				apkVersion = Integer.parseInt(apkVersionTokens[0]);
			}
			
			if (apkVersionTokens.length > 1) {
				apkMajor = Integer.parseInt(apkVersionTokens[1]);
			}
			
			if (apkVersionTokens.length > 2) {
				apkMinor = Integer.parseInt(apkVersionTokens[2]);
			}
			
			if (apkVersionTokens.length > 3) {
				apkBuild = Integer.parseInt(apkVersionTokens[3]);
			}
			
			IceLogger.d (TAG, "current version: " + context.getString(R.string.version) + "." + context.getString(R.string.build));
			
			// Get the current version of the application.
			String [] versionTokens = context.getString(R.string.version).split("\\.");
			// R.string.version is expected to hold at least three dot-separated integers, with the
			// build number kept in R.string.build.
			int currentVersion = Integer.parseInt(versionTokens[0]);
			int currentMajor = Integer.parseInt(versionTokens[1]);
			int currentMinor = Integer.parseInt(versionTokens[2]);
			int currentBuild = Integer.parseInt(context.getString(R.string.build));
			
			boolean versionUpdate = (apkVersion > currentVersion) ? true : false;
			boolean majorUpdate = (apkVersion == currentVersion && apkMajor > currentMajor) ? true : false;
			boolean minorUpdate = (apkVersion == currentVersion && apkMajor == currentMajor && apkMinor > currentMinor) ? true : false;
			boolean buildUpdate = (apkVersion == currentVersion && apkMajor == currentMajor && apkMinor == currentMinor && apkBuild > currentBuild) ? true : false;
			
			if (versionUpdate) {
				update_flag = true;
			} else if (majorUpdate) {
				update_flag = true;
			} else if (minorUpdate) {
				update_flag = true;
			} else if (buildUpdate) {
				update_flag = true;
			}	
		}
		catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		}
		
		return update_flag;
	}
	
	
	/**
	 * Using root, download the updated application to the local device and save it to /sdcard/remote_updates.
	 *
	 * @param context the context of the app so it can get access to preferences
	 * @param remote_location the remote location
	 */
	private void downloadUpdatedApplication (Context context, String remote_location)
	{
		try {
		    // Request root access.
		    Process superuserProcess = Runtime.getRuntime().exec("su");
		    DataOutputStream os = new DataOutputStream(superuserProcess.getOutputStream());
		    
		    // Create the folder to contain the APK files that have been remotely/automatically downloaded.
		    os.writeBytes("mkdir /sdcard/remote_updates\n");
		    
		    // Remove any old files in the remote_updates folder.
		    os.writeBytes("rm /sdcard/remote_updates/*\n");
		    os.writeBytes("exit\n");
		    os.flush();
		    
		    // Waiting makes the folder exist and be emptied before the download starts writing
		    // into it; failures here are only printed and the download still runs.
		    superuserProcess.waitFor();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// Download the new APK from the web indicated in the passed remote location.
		DownloadFile task = new DownloadFile();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,context, remote_location);
	}

	
	/**
	 * Install the updated application from the /sdcard/remote_updates folder and restart it.
	 *
	 * @param context the context of the app so it can get access to preferences
	 */
	private void installUpdatedApplication (Context context)
	{
		try {
			IceLogger.d (TAG, "installing the update...");
			// Request root access.
			Process superuserProcess = Runtime.getRuntime().exec("su");
		    DataOutputStream os = new DataOutputStream(superuserProcess.getOutputStream());
		    
		    // Install the updated application without user interaction and upgrading existing preferences/data.
		    // The file name is single-quoted so the shell does not interpret it.
		    os.writeBytes("pm install -r '/sdcard/remote_updates/" + aPKName.replace("'", "'\\''") + "'\n");
		    
		    // Restart the application once the update installation completes.
		    os.writeBytes("am start -n \"" + context.getPackageName() + "/com.tornelia.icedroidplus.activities.IceLauncherActivity\" -a android.intent.action.MAIN -c android.intent.category.LAUNCHER\n");
		    os.writeBytes("exit\n");
		    os.flush();
		    os.close();
		    
		    // Called from onPostExecute, so this blocks the main thread until the shell exits.
		    superuserProcess.waitFor();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Asynchronous task for downloading an application update from the internet.
	 */
	private class DownloadFile extends AsyncTask<Object, Integer, Boolean> {
		Context context;
		
		@Override
		protected Boolean doInBackground (Object... params) {
		    int apkDownloadFailureCount = 0;
			
			boolean result = true;
			
			// Keep track of how many times we failed to download the new APK.
			// After 3 failures, we stop the update attempt.
			while (true) {
				try {
					context = (Context) params[0];
					
					
					URL url = new URL((String) params[1]);
					
					// Create a connection to the URL.
					URLConnection connection = url.openConnection();
					connection.connect();
					
					
					// Get the length of the file.
					int fileLength = connection.getContentLength();
					IceLogger.d (TAG, "file length: " + fileLength);
					
					// Create input stream to read the file from the URL.
					InputStream input = new BufferedInputStream(connection.getInputStream());

					// Create a new/empty APK file.
					OutputStream output = new FileOutputStream ("/sdcard/remote_updates/" + aPKName);
					
					byte data[] = new byte[1024];
					long total = 0;
					int count;
					int tenPercentDelta = -1;
					while ((count = input.read(data)) != -1) {
					    total += count;
					    // total is a long so total * 100 cannot overflow, e.g. 512 KB of 2048 KB
					    // gives 25.
					    int progress = (int)((total * 100) / fileLength);
					    // Logs and re-arms the toast only when the percentage rises.
					    if(progress > tenPercentDelta) {
					    	IceLogger.d (TAG, "progress: " + progress);
					    	mToastPublished = false;
					    	publishProgress(progress);
					    	tenPercentDelta = progress;
					    }
					    
					    publishProgress(progress);
					    // writing data to file
					    output.write(data, 0, count);
					}
					
					// flushing output
					output.flush();
					
					// closing streams
					output.close();
					input.close();
					
					break;
				} catch (Exception e) {
					apkDownloadFailureCount ++;
					
					IceLogger.e (TAG, "There was a problem downloading the new APK. Failure #" + apkDownloadFailureCount);
					
					e.printStackTrace();
					
					// We tried a couple of times and couldn't download the new APK, so return in error.
					if (apkDownloadFailureCount < 3) {
						continue;
					} else {
						result = false;
						break;
					}
				}
			}
			return result;
		}
		
		@Override
		protected void onProgressUpdate(Integer... result) {
			int progress = result[0];
			// Toasts only at multiples of 25 percent, and at most once per value because of
			// mToastPublished.
			if(!mToastPublished && progress % 25 == 0) {
				mToastPublished = true;
				Toast.makeText(context, "Update Download Progress: " + progress, Toast.LENGTH_SHORT).show();
			}
		}
		
		
		@Override
	    protected void onPostExecute(Boolean downloadSucceeded) {
			// Runs on the main thread after the last attempt; installation happens only if a
			// download completed.
			if (downloadSucceeded) {
				// Install the downloaded application update.
				installUpdatedApplication(context);
			}
	    }
	}
}
