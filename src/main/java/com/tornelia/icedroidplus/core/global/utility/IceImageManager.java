package com.tornelia.icedroidplus.core.global.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.VideoView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * A wrapper layer around Picasso to allow us to change to alternative methods if necessary.
 */
public class IceImageManager {
	/** The IceImageManager log tag. */
	public static final String TAG = "IceImageManager";
	
	/** A static instance to facilitate singleton pattern. */
	private static IceImageManager mInstance;
	
	/** The Picasso instance. */
	private Picasso mPicasso;
	
	/** A Dictionary of pending cache requests. */
	private Map<String, ImageCacheRequest> mPendingRequests = new HashMap<String, ImageCacheRequest>();
	
	/** A reference to the ThemeUtils. */
	private IceThemeUtils mTheme;
	
	
	/**
	 * Instantiates a new IceImageManager object.
	 */
	public IceImageManager() {
		mTheme = new IceThemeUtils();
	}
	
	/**
	 * Sets the context.
	 *
	 * @param context	The current context.
	 */
	private void init(Context context) {
		if(mPicasso == null)
			mPicasso = Picasso.with(context);
	}
	
	
	/**
	 * The IceImageManager singleton instance.
	 *
	 * @return	A singleton instance of IceImageManager.
	 */
	public static IceImageManager getInstance() {
		if(mInstance == null) {
			mInstance = new IceImageManager();
		}
		
		return mInstance;
	}
	
	
	/**
	 * Get a bitmap by url from the cache or the internet.
	 *
	 * @param context the current context
	 * @param url the url
	 * @return bitmap
	 */
	public Bitmap getRemoteImage(Context context, String url) {
		init(context);
		
		Bitmap bitmapToConvert = null;
		if(!Utility.isStringNullOrEmpty(url)) {
			try {
				File cachedImage = getOrCacheMedia(context, url);
				if(cachedImage == null) 
					bitmapToConvert = mPicasso.load(url).get();		
				else
					bitmapToConvert = mPicasso.load(cachedImage).get();	
			}
			catch (MalformedURLException e) {
				IceLogger.d(TAG, "unable to connect to: " + url);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return bitmapToConvert;
	}
	
	/**
	 * Loads an image into a view by url from the cache or the internet.
	 *
	 * @param context 		The current context
	 * @param url 			The url of the image
	 * @param destinationView 	The destination view
	 * @return void
	 */
	public void loadImage(Context context, String url, ImageView destinationView) {
		loadImage(context, url, destinationView, false);
	}
	
	
	/**
	 * Loads an image into a view by url from the cache or the internet.
	 *
	 * @param context 		The current context
	 * @param url 			The url of the image
	 * @param destinationView 	The destination view
	 * @param defaultColor	The color that will be used as the background.
	 * @return void
	 */
	public void loadImage(Context context, String url, ImageView destinationView, int defaultColor) {
		loadImage(context, url, destinationView, false, defaultColor);
	}
	
	
	public void loadImage(Context context, String url, ImageView destinationView, boolean withFade) {
		if(context != null)
			loadImage(context, url, destinationView, withFade, mTheme.getStyleColor(context, R.attr.image_bg));
	}
	
	
	/**
	 * Loads an image into a view by url from the cache or the internet.
	 *
	 * @param context 		The current context
	 * @param url 			The url of the image
	 * @param destinationView 	The destination view
	 * @param withFade		Whether or not to fade the image.
	 * @return void
	 */
	public void loadImage(Context context, String url, ImageView destinationView, boolean withFade, int defaultColor) {
		loadImage(context, url, destinationView, withFade, new ColorDrawable(defaultColor));
	}
	
	
	/**
	 * Loads an image into a view by url from the cache or the internet.
	 *
	 * @param context 		The current context
	 * @param url 			The url of the image
	 * @param destinationView 	The destination view
	 * @param withFade		Whether or not to fade the image.
	 * @param drawable		The Drawable to use when the image is lazy loading and after loading.
	 * @return void
	 */
	public void loadImage(Context context, String url, ImageView destinationView, boolean withFade, Drawable drawable) {
		if(context != null) {
			init(context);
			
			if(!Utility.isStringNullOrEmpty(url)) {
				File cachedImage = getOrCacheMedia(context, url);
				if(cachedImage != null) {
					if(withFade) 
						mPicasso.load(cachedImage).placeholder(drawable).into(destinationView);
					else
						mPicasso.load(cachedImage).placeholder(drawable).noFade().into(destinationView);	
				} 
				else {
					if(withFade) 
						mPicasso.load(url).placeholder(drawable).into(destinationView);
					else
						mPicasso.load(url).placeholder(drawable).noFade().into(destinationView);
				}
			}
			else {
				destinationView.setImageDrawable(drawable);
			} 
		}
	}
	
	
	/**
	 * Load the url into the video view.
	 *
	 * @param context 		The current context
	 * @param url 			The url for the media.
	 * @param video 		The destination video view
	 * @return void
	 */
	public void loadVideo(Context context, String url, VideoView video) {
		File cachedVideo = getOrCacheMedia(context, url);
		if(cachedVideo != null) 
			video.setVideoPath(cachedVideo.getAbsolutePath());
		else
			video.setVideoURI(Uri.parse(url));
	}
	
	
	/**
	 * Converts a Picture to a Bitmap.
	 *
	 * @param pic the picture
	 * @return bitmap
	 */
	public Bitmap convertPictureToBitmap(Picture pic)
	{
	    PictureDrawable pictureDrawable = new PictureDrawable(pic);
	    Bitmap bitmap = Bitmap.createBitmap(pictureDrawable.getIntrinsicWidth(), pictureDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap);
	    canvas.drawPicture(pictureDrawable.getPicture());
	    
	    return bitmap;
	}
	
	
	/**
	 * Gets an image from the cache, or starts caching it from the url and returns null.
	 *
	 * @param context The current context.
	 * @param mediaUrl The url of the image.
	 * @return The cached image file, or null if it is not cached yet.
	 */
	public File getOrCacheMedia(Context context, String mediaUrl) {
		if(!Utility.isStringNullOrEmpty(mediaUrl)) {
			File cachedImage = new File(context.getCacheDir().getPath() + "/" + mediaFileName(mediaUrl));
			if(!cachedImage.exists()) {
				if(mPendingRequests.get(cachedImage.getPath()) == null) {
					ImageCacheRequest request = new ImageCacheRequest(mediaUrl, cachedImage, mPendingRequests);
					mPendingRequests.put(cachedImage.getPath(), request);
					
					request.executeRequest();
				}
			}
			else  {
				return cachedImage;
			}
		}
		
		return null;
	}
	
	/**
	 * Gets an image from the cache or writes the image from the url to the cache and passes it to the listener.
	 *
	 * @param context The current context.
	 * @param mediaUrl The url of the image.
	 * @param l The listener notified with the cached image file.
	 */
	public void getOrCacheMediaWithListener(Context context, String mediaUrl, OnImageCachedListener l) {
		if(!Utility.isStringNullOrEmpty(mediaUrl)) {
			File cachedImage = new File(context.getCacheDir().getPath() + "/" + mediaFileName(mediaUrl));
			if(!cachedImage.exists()) {
				ImageCacheRequest pending = mPendingRequests.get(cachedImage.getPath());
				if(pending == null) {
					ImageCacheRequest request = new ImageCacheRequest(mediaUrl, cachedImage, mPendingRequests);
					mPendingRequests.put(cachedImage.getPath(), request);
					request.executeRequest(l);
				}
				else if(l != null) {
					pending.listeners.add(l);
				}
			}
			else if(l != null) {
				l.imageCached(cachedImage);
			}
		}
	}
	
	
	public void writeMediaToExternalGlobalStorage(Context context, String mediaUrl, OnImageCachedListener l) {
		if(!Utility.isStringNullOrEmpty(mediaUrl)) {
			File cachedImage = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + mediaFileName(mediaUrl));
			
			if(!cachedImage.exists()) {
				ImageCacheRequest pending = mPendingRequests.get(cachedImage.getPath());
				if(pending == null) {
					ImageCacheRequest request = new ImageCacheRequest(mediaUrl, cachedImage, mPendingRequests);
					mPendingRequests.put(cachedImage.getPath(), request);
					request.executeRequest(l);
				}
				else if(l != null) {
					pending.listeners.add(l);
				}
			}
			else if(l != null) {
				l.imageCached(cachedImage);
			}
		}
	}
			
	
	/**
	 * The file name for a url's media: the hash of the whole url keeps apart two urls that end in
	 * the same file name, and the last path segment keeps the extension.
	 */
	private static String mediaFileName(String mediaUrl) {
		return Integer.toHexString(mediaUrl.hashCode()) + "_" + Uri.parse(mediaUrl).getLastPathSegment();
	}
	
	/**
	 * An interface used to notify requesters that the requested image has been cached.
	 */
	public interface OnImageCachedListener {
		void imageCached(File cachedImage);
	}
	
	
	/**
	 * A CacheHelper class which describes a potential cache request.
	 */
	private class ImageCacheRequest {
		public String requestUrl;
		public File cacheFile;
		public DateTime cacheStart;
		public DateTime cacheEnd;
		public Map<String, ImageCacheRequest> pendingRequests;
		public List<OnImageCachedListener> listeners = new ArrayList<OnImageCachedListener>();
		
		public ImageCacheRequest(String url, File cacheFile, Map<String, ImageCacheRequest> pendingRequests) {
			this.requestUrl = url;
			this.cacheFile = cacheFile;
			this.pendingRequests = pendingRequests;
		}
		
		public void executeRequest() {
			executeRequest(null);
		}
		
		public void executeRequest(final OnImageCachedListener l) {
			new AsyncTask() {
				@Override
				protected Object doInBackground(Object[] params) {
					IceLogger.d(TAG, "caching media: " + requestUrl);
					cacheStart = DateTime.now();
					
					try {
						URL url = new URL(requestUrl);
					    URLConnection c = url.openConnection();
					    InputStream is = c.getInputStream();
	
			            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			            int nRead;
			            byte[] data = new byte[1024];
	
			            while((nRead = is.read(data)) != -1) {
			                buffer.write(data, 0, nRead);
			            }
	
			            FileOutputStream fos = new FileOutputStream(cacheFile);
	
			            fos.write(buffer.toByteArray());
			            fos.close();
					    
					} 
					catch(MalformedURLException e) {
						IceLogger.e(TAG, "invalid url: " + requestUrl);
					} 
					catch(IOException e) {
						IceLogger.e(TAG, "failed caching: " + requestUrl);
						cacheFile.delete();
					}
					
					return null;
				}
				
				@Override
				protected void onPostExecute(Object result) {
					cacheEnd = DateTime.now();
					double cacheTime = (cacheEnd.getMillis() - cacheStart.getMillis()) / 1000d;
					
					IceLogger.d(TAG, Double.toString(cacheTime) + "s to cache media: " + requestUrl);
					 
					pendingRequests.remove(cacheFile.getPath());
					if(cacheFile.exists()) {
						if(l != null)
							l.imageCached(cacheFile);
						for(OnImageCachedListener listener : listeners)
							listener.imageCached(cacheFile);
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
}
