package com.tornelia.icedroidplus.core.global.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.http.HttpResponseCache;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.widget.AbsListView;
import android.widget.ImageSwitcher;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.tornelia.icedroidplus.core.config.IceConfiguration;
import com.tornelia.icedroidplus.core.domain.WeatherInfo;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.domain.ServiceXmlResponse;
import com.tornelia.icedroidplus.core.global.listeners.OnBlurCompleteListener;
import com.tornelia.icedroidplus.core.utility.XMLResponse;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Utility {

	public static final String TAG = "Utility";
	// request header constants
	private static final String ICE_TOKEN_KEY = "x-ice-appid";
	private static final String ICE_OS_VERSION_KEY = "x-ice-osversion";
	// content type constants
	private static final String JSON_TYPE = "application/json";
	private static final String XML_TYPE = "text/xml";
	// connection constants
	public static final int CONNECTION_TIMEOUT = 10000; // default: 10 sec.
	public static final int READ_TIMEOUT = 60000; // default: 60 sec.
	private static boolean cachedTabletCheck = false;
	private static Context mContext;
	
	public static void init (Context context) {
		 // Always keep an instance of the application context and not an activity 
		 // context, because an activity context could cause a memory leak
		mContext = context.getApplicationContext();
	}

	public static ServiceResponse post (String serviceUrl, String body) {
		return Utility.post(serviceUrl, body, JSON_TYPE, false);
	}
	
	public static ServiceResponse post (String serviceUrl, String body, boolean trustAllHosts) {
		return Utility.post(serviceUrl, body, JSON_TYPE, trustAllHosts);
	}

	public static ServiceResponse postXML(final String serviceUrl,
			final String body) {
		return Utility.post(serviceUrl, body, XML_TYPE, false);
	}
	
	/**
	 * Timing, headers and logging all happen inside one try block, and the finally clause always
	 * disconnects. An IOException records the last known response code as the error text, which is
	 * 0 or the default if no code was read yet.
	 */
	public static ServiceResponse post (final String serviceUrl, final String body, final String contentType, boolean trustAllHosts) {
		DateTime start = DateTime.now();
		ServiceResponse response = new ServiceResponse();
		HttpURLConnection connection = Utility.getConnection(serviceUrl, trustAllHosts);

		if (connection == null) {
			response.setError("Unable to resolve SSL certificate on client.");
			return response;
		}

		try {
			// set settings for connection
			connection.setInstanceFollowRedirects(true);
			connection.setRequestProperty("Content-Type", contentType);
			connection.setDoOutput(true);
			connection.setConnectTimeout(CONNECTION_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);

			// makes call
			connection.setRequestMethod("POST");
			
			// sets ics token in the header, if request is going to an ics host
			Utility.addIcsTokenHeader(connection);

			// log url and body
			IceLogger.d(TAG, "url: " + connection.getURL().toString());
			IceLogger.d(TAG, "body: " + body);

			// write to output stream
			DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
			// A null body is sent as an empty request body rather than causing an exception.
			// The body is encoded as UTF-8.
			wr.write((body == null ? "" : body).getBytes("UTF-8"));
			wr.flush();
			wr.close();

			response.mResponseCode = connection.getResponseCode();
			IceLogger.d(TAG, "response code: " + response.mResponseCode);

			response.extractHeaders(connection);

			// For 4xx and 5xx codes getInputStream throws an IOException, which goes to the outer
			// catch.
			InputStream is = connection.getInputStream();			
			if (is != null) {
				try {
					StringBuffer response_str = new StringBuffer();
					BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"), 100000);
					String line;
					while ((line = in.readLine()) != null) {
						response_str.append(line);
					}
					in.close();
					// Lines are joined without separators, so newlines in the payload are dropped.
					response.mResponse = Utility.cleanJsonObject(response_str.toString(), contentType);
				} catch (Exception readException) {
					readException.printStackTrace();
					response.setError(Integer.toString(response.mResponseCode));
					return response;
				}
			}
			
			// Only status 500 is treated as an error here. Other non-2xx codes depend on the
			// exception path.
			if (response.mResponseCode == 500) {
				response.setError(Integer.toString(response.mResponseCode));
			}

			DateTime end = DateTime.now();
			double duration = ( (double) end.getMillis() - (double) start.getMillis()) / 1000.0;

			IceLogger.d(TAG, ">>> call to " + serviceUrl + " took " + duration
							+ " seconds. <<<");
			IceLogger.d(TAG, "response: " + response.mResponse);
			// A body that parses as JSON with "Success" or "success" set to false becomes an error
			// even when the HTTP status was fine. A missing key counts as true.
			if (response.success() && !isStringNullOrEmpty(response.mResponse)) {
				try {
					// attempts to read the response where the "success" key is in
					JSONObject responseJson = new JSONObject(response.mResponse);
					boolean success1 = responseJson.optBoolean("Success", true);
					boolean success2 = responseJson.optBoolean("success", true);
					// if either success1 or success2 equal false, we set setError so
					// that callers see the call was unsuccessful
					if (success1 == false || success2 == false) {
						response.setError(response.mResponse);
					}
				} catch (JSONException e) {
					// this is expected if the response wasn't a json that had a
					// "success" field in it
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
			response.setError(Integer.toString(response.mResponseCode));
		} finally {
			connection.disconnect();
		}

		return response;
	}
	
	public static ServiceResponse get (String serviceUrl) {
		return Utility.get(serviceUrl, JSON_TYPE, false);
	}
	
	public static ServiceResponse get (String serviceUrl, boolean trustAllHosts) {
		return Utility.get(serviceUrl, JSON_TYPE, trustAllHosts);
	}
	
	public static ServiceResponse get (final String serviceUrl, final String contentType, boolean trustAllHosts) {
		DateTime start = DateTime.now();
		ServiceResponse response = new ServiceResponse();

		HttpURLConnection connection = Utility.getConnection(serviceUrl, trustAllHosts);

		if (connection == null) {
			response.setError("Unable to resolve SSL certificate on client.");
			return response;
		}

		try {
			// set settings for connection
			connection.setInstanceFollowRedirects(true);
			connection.setRequestProperty("Content-Type", contentType);
			connection.setConnectTimeout(CONNECTION_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);

			// Only this exact feed URL, compared without regard to case, gets the extra
			// authorization header.
			if (serviceUrl
					.equalsIgnoreCase(GlobalSettings.getInstance().feedsUrl
							+ "radio/radio.json")) {
				connection.setRequestProperty("X-Authorization", "bsp");
			}
			
			// sets ics token in the header, if request is going to an ics host
			Utility.addIcsTokenHeader(connection);
			
			response.mResponseCode = connection.getResponseCode();
			IceLogger.d(TAG, "response code: " + response.mResponseCode);

			response.extractHeaders(connection);

			InputStream is = connection.getInputStream();
			if (is != null) {
				try {
					StringBuffer response_str = new StringBuffer();
					BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"), 100000);
					String line;
					while ((line = in.readLine()) != null) {
						response_str.append(line);
					}
					in.close();
					response.mResponse = Utility.cleanJsonObject(
							response_str.toString(), contentType);
				} catch (Exception readException) {
					readException.printStackTrace();
					// Unlike post, read failures here report the exception message rather than the
					// response code.
					response.setError(readException.getMessage());
					return response;
				}
			}

			// if website throws an error
			if (response.mResponseCode == 500) {
				// On a 500 status the error text is the cleaned response body, which may be null.
				response.setError(response.mResponse);
			}

			DateTime end = DateTime.now();
			double duration = ( (double) end.getMillis() - (double) start.getMillis()) / 1000.0;
			IceLogger.d(TAG, ">>> call to " + serviceUrl + " took " + duration
							+ " seconds. <<<");

			IceLogger.d(TAG, "response: " + response.mResponse);
			
		} catch (IOException e) {
			e.printStackTrace();
			response.setError(e.getMessage());
		} finally {
			connection.disconnect();
		}

		return response;
	}
	
	/**
	 * Defaults to trustAllHosts = true, which is the platform-or-bundled trust path, not the
	 * bundled-only one.
	 */
	private static HttpURLConnection getConnection (String url) {
		return getConnection(url, true);
	}

	/**
	 * Returns null when the URL is malformed, the connection cannot be opened, or no socket
	 * factory could be built. Every caller has to check for null.
	 */
	private static HttpURLConnection getConnection (String url, boolean trustAllHosts) {
		IceLogger.d(TAG, "creating connection to: " + url);

		HttpURLConnection connection = null;
		try {
			// gets url
			URL wr_url = new URL(url);

			// opens connection with provided url
			if (wr_url.getProtocol().toLowerCase().equals("https")) {
				try {
					HttpsURLConnection httpsConnection = (HttpsURLConnection) wr_url.openConnection();
					SSLSocketFactory factory;
					
					if (trustAllHosts) {
						factory = trustAllHosts();
					} else {
						factory = trustICSHosts();
					}
					
					if (factory == null) {
						IceLogger.e(TAG, "There was a problem creating the SSL Socket Factory");
						return null;
					}
					
					httpsConnection.setSSLSocketFactory(factory);
					connection = httpsConnection;
				} catch (KeyStoreException | NoSuchAlgorithmException
						| CertificateException | IOException
						| KeyManagementException e) {
					IceLogger.e(TAG, "Unable to resolve SSL certificate on client.");
					e.printStackTrace();
					return null;
				}

			} 
			// if url protocol is not https (assumed to be http)
			else {
				connection = (HttpURLConnection) wr_url.openConnection();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		return connection;
	}

	/**
	 * Retries only the connect-and-write phase, at most maxWebServiceRetries times. When
	 * request_data is null no request is made and an empty XMLResponse is returned. Every failure
	 * path still sets mXmlResponse.
	 */
	public static ServiceXmlResponse makeCallXML(final String WebserviceUrl, String request_data) {

		XMLResponse xmlResponse = new XMLResponse();
		ServiceXmlResponse serviceXmlResponse = new ServiceXmlResponse();
		HttpURLConnection connection = null;
		if (request_data != null) {
			try {
	
				IceLogger.d(TAG, "executing POST");				int postReviewRepeat = 1;
				boolean posted = false;
				while (!posted
						&& postReviewRepeat <= GlobalSettings.getInstance().maxWebServiceRetries) {
					try {
						IceLogger.d(TAG, "connection attempt #"
								+ Integer.toString(postReviewRepeat));
						// build connection, releasing the one from a failed attempt
						if (connection != null) {
							connection.disconnect();
						}
						connection = Utility.getConnection(WebserviceUrl);
						if (connection == null) {
							serviceXmlResponse.mXmlResponse = xmlResponse;
							return serviceXmlResponse;
						}

						// set settings for connection
						connection.setInstanceFollowRedirects(true);
						connection.setRequestMethod("POST");
						connection.setRequestProperty("Content-Type", XML_TYPE);
						connection.setDoOutput(true);
						connection.setConnectTimeout(CONNECTION_TIMEOUT);
						connection.setReadTimeout(READ_TIMEOUT);
						
						// sets ics token in the header, if request is going to an ics host
						Utility.addIcsTokenHeader(connection);

						// log url and xml_request
						IceLogger.d(TAG, "URL: " + connection.getURL().toString());
						IceLogger.d(TAG, "XML request: " + request_data);

						// write to output stream
						DataOutputStream wr = new DataOutputStream(connection.getOutputStream());

						// Encoded explicitly as UTF-8, as in post.
						wr.write(request_data.getBytes("UTF-8"));
						wr.flush();
						wr.close();
						posted = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
					postReviewRepeat++;
				}
	
				// Try storing responseCode into int responseCode
				try {
					int responseCode = connection.getResponseCode();
					serviceXmlResponse.mResponseCode = responseCode;
					// Only status 200 is parsed. Any other code returns with mResponseCode set and
					// an empty XMLResponse.
					if (responseCode == 200) {
						IceLogger.d(TAG, "response OK");

						DataInputStream is = new DataInputStream(connection.getInputStream());
						Utility.mySaxParser(is, xmlResponse);
					} else {
						// HTTP false response
						serviceXmlResponse.mXmlResponse = xmlResponse;
						return serviceXmlResponse;
					}
				} catch (Exception e) {
					// catches internet connection errors
					IceLogger.e("Network Error", e.getMessage());
					// HTTP false response
					serviceXmlResponse.mXmlResponse = xmlResponse;
					return serviceXmlResponse;
				}
			} catch (Exception e) {
				IceLogger.e("Network Error", e.getMessage());
				// Server Error
				serviceXmlResponse.mXmlResponse = xmlResponse;
				return serviceXmlResponse;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
		serviceXmlResponse.mXmlResponse = xmlResponse;
		return serviceXmlResponse;
	}

	/**
	 * Returns the connection after the body has been written, or null on any failure. The caller
	 * reads the response and disconnects.
	 */
	public static HttpURLConnection sendMultiPartPost(String urlstring, HttpEntity reqEntity) {

		try {
			// Creates HttpURLConnection
			HttpURLConnection urlconnection = Utility.getConnection(urlstring);

			if (urlconnection == null) {
				return null;
			}

			urlconnection.setReadTimeout(READ_TIMEOUT);
			urlconnection.setConnectTimeout(CONNECTION_TIMEOUT);
			urlconnection.setRequestMethod("POST");

			urlconnection.setUseCaches(false);
			urlconnection.setDoInput(true);
			urlconnection.setDoOutput(true);
			urlconnection.setRequestProperty("Connection", "Keep-Alive");
			// The Content-length comes from the entity and must match the bytes writeTo produces.
			urlconnection.addRequestProperty("Content-length",
					reqEntity.getContentLength() + "");
			urlconnection.addRequestProperty(reqEntity.getContentType()
					.getName(), reqEntity.getContentType().getValue());

			OutputStream os = urlconnection.getOutputStream();
			reqEntity.writeTo(urlconnection.getOutputStream());
			os.close();
			urlconnection.connect();

			return urlconnection;
		} catch (Exception e) {
			// Exception
			IceLogger.e(TAG, "multipart post error " + e + "(" + urlstring + ")");
		}

		return null;
	}

	/**
	 * Uses the platform default charset and drops line breaks. An IOException gives back the text
	 * read so far.
	 */
	public static String readStream(InputStream in) {
		BufferedReader reader = null;
		StringBuilder response = new StringBuilder();
		try {
			String readLine;
			reader = new BufferedReader(new InputStreamReader(in));
			while ((readLine = reader.readLine()) != null) {
				response.append(readLine);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return response.toString();
	}

	/**
	 * The reader is not closed if readLine throws, so the exception reaches the caller.
	 */
	public static String getResponseBodyFromHttpEntity(HttpEntity httpEntity)
			throws IOException {
		StringBuilder responseBuilder = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				httpEntity.getContent()));
		String line = reader.readLine();
		while (line != null) {
			responseBuilder.append(line);
			line = reader.readLine();
		}
		reader.close();
		return responseBuilder.toString();
	}

	/**
	 * Parse and configuration errors are only logged. The handler keeps whatever it collected
	 * before the failure.
	 */
	private static void mySaxParser(DataInputStream dis, DefaultHandler handler) {
		SAXParserFactory spf = SAXParserFactory.newInstance();

		// keep the parser from resolving external entities
		try {
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			SAXParser sp = spf.newSAXParser();

			try {
				sp.parse(dis, handler);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Trusts only the CA in the bundled asset "certificates/ics-cert.crt", not the platform store.
	 * It needs init() to have run, because it reads assets through mContext.
	 */
	private static SSLSocketFactory trustICSHosts() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, KeyManagementException {
		AssetManager assetManager = mContext.getAssets();
		// Load the CA from the bundled asset
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		InputStream caInput = new BufferedInputStream(assetManager
				.open("certificates/ics-cert.crt"));
		Certificate ca;
		try {
			ca = cf.generateCertificate(caInput);
		} finally {
			caInput.close();
		}

		// Create a KeyStore containing our trusted CAs
		String keyStoreType = KeyStore.getDefaultType();
		KeyStore keyStore = KeyStore.getInstance(keyStoreType);
		// Loading with nulls creates an empty in-memory store, so the bundled CA is the only trust
		// anchor in it.
		keyStore.load(null, null);
		keyStore.setCertificateEntry("ca", ca);

		// Create a TrustManager that trusts the CAs in our KeyStore
		String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
		tmf.init(keyStore);

		// Create an SSLContext that uses our TrustManager
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, tmf.getTrustManagers(), null);
		
		return context.getSocketFactory();
	}
	
	/**
	 * Returns null on any setup failure. getConnection then returns null, and the callers report
	 * that as an SSL certificate error.
	 */
	private static SSLSocketFactory trustAllHosts() {
		SSLContext sc;
		SSLSocketFactory factory = null;
		try {
			// Trust manager backed by the platform's CA store
			TrustManagerFactory platformTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			platformTmf.init((KeyStore) null);
			final X509TrustManager platformManager = firstX509TrustManager(platformTmf.getTrustManagers());
			if (platformManager == null) {
				return null;
			}

			// Trust manager backed by the bundled ICS certificate, if available
			X509TrustManager icsManager = null;
			// Failure to load the bundled certificate is tolerated here, so the factory still
			// works with the platform store alone. A null platform manager above makes the whole
			// method return null instead.
			try {
				TrustManagerFactory icsTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				icsTmf.init(loadIcsKeyStore());
				icsManager = firstX509TrustManager(icsTmf.getTrustManagers());
			} catch (Exception e) {
				e.printStackTrace();
			}
			final X509TrustManager bundledManager = icsManager;

			// Create a trust manager that accepts chains trusted by the platform or the bundled CA
			TrustManager[] trustManagers = new TrustManager[] { 
					new X509TrustManager() {
						public java.security.cert.X509Certificate[] getAcceptedIssuers() {
							return platformManager.getAcceptedIssuers();
						}

						public void checkClientTrusted(
								X509Certificate[] chain, String authType) throws CertificateException {
							platformManager.checkClientTrusted(chain, authType);
						}

						// A server chain passes if the platform CA store accepts it; only when
						// that check fails is the bundled certificate tried. When the bundled
						// manager could not be built, the platform's own failure is thrown
						// unchanged.
						public void checkServerTrusted(
								X509Certificate[] chain, String authType) throws CertificateException {
							try {
								platformManager.checkServerTrusted(chain, authType);
							} catch (CertificateException e) {
								if (bundledManager == null) {
									throw e;
								}
								bundledManager.checkServerTrusted(chain, authType);
							}
						}
					} 
			
			};

			sc = SSLContext.getInstance("TLS");
			sc.init(null, trustManagers, new SecureRandom());
			factory = sc.getSocketFactory();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return factory;
	}

	/**
	 * Builds a one-entry key store from the same bundled asset that trustICSHosts reads. Any I/O
	 * or parse error is passed to the caller.
	 */
	private static KeyStore loadIcsKeyStore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		InputStream caInput = new BufferedInputStream(mContext.getAssets()
				.open("certificates/ics-cert.crt"));
		Certificate ca;
		try {
			ca = cf.generateCertificate(caInput);
		} finally {
			caInput.close();
		}
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		keyStore.load(null, null);
		keyStore.setCertificateEntry("ca", ca);
		return keyStore;
	}

	/**
	 * Picks the first X509 manager in factory order. Returns null on a null array or when none is
	 * present.
	 */
	private static X509TrustManager firstX509TrustManager(TrustManager[] managers) {
		if (managers != null) {
			for (TrustManager manager : managers) {
				if (manager instanceof X509TrustManager) {
					return (X509TrustManager) manager;
				}
			}
		}
		return null;
	}

	// Override hostname verifier
	final static HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	};
	
	private static void addIcsTokenHeader (HttpURLConnection connection) {
		// Only hosts ending in ".icemain.com" get the app token and OS version headers, so other
		// hosts never receive the token. The leading dot means the bare domain itself does not
		// match.
		if (connection != null && connection.getURL().getHost().endsWith(".icemain.com")) {
			connection.setRequestProperty(ICE_TOKEN_KEY, IceConfiguration.getIcsToken());
			connection.setRequestProperty(ICE_OS_VERSION_KEY, Build.VERSION.RELEASE);
		}
	}

	/**
	 * A null context returns the result of the last non-null call, or false if there was none. A
	 * non-null context must be an Activity, because of the cast.
	 */
	public static boolean isTabletDevice(Context activityContext) {
		boolean result;

		// if context is null return the cached tablet check
		if (activityContext == null) {
			result = cachedTabletCheck;
		} else {
			// Verify if the device screen is extra large
			boolean isLarge = (activityContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;

			if (isLarge) {
				DisplayMetrics metrics = new DisplayMetrics();
				Activity activity = (Activity) activityContext;
				activity.getWindowManager().getDefaultDisplay().getMetrics(
						metrics);

				// An xlarge screen counts as a tablet only at these densities. Any other density,
				// for example xxhigh, gives false.
				if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT
						|| metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
						|| metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM
						|| metrics.densityDpi == DisplayMetrics.DENSITY_TV
						|| metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
					result = true;
				} else {
					result = false;
				}
			} else {
				DisplayMetrics metrics = new DisplayMetrics();
				Activity activity = (Activity) activityContext;
				activity.getWindowManager().getDefaultDisplay().getMetrics(
						metrics);

				float scaleFactor = activityContext.getResources().getDisplayMetrics().density;
				// Converts pixels to dp. For example, 1200 x 1920 px at density 2.0 gives 600 x
				// 960 dp, so the smallest width is 600, below 720, and the result is not a tablet.
				float widthDp = metrics.widthPixels / scaleFactor;
				float heightDp = metrics.heightPixels / scaleFactor;

				float smallestWidth = widthDp < heightDp ? widthDp : heightDp;

				if (smallestWidth >= 720) {
					result = true;
				} else {
					result = false;
				}
			}

			// The cache is written only from a real context, so later null-context calls see this
			// result.
			cachedTabletCheck = result;
		}
		
		return result;
	}

	public static boolean isNexus7() {
		String deviceName = Utility.readFromBuildProp("ro.product.model");

		return deviceName.equals("Nexus 7");
	}

	public static String getNexus7TargetDensity() {
		// Selects the target density based on the device model.
		String deviceType = Utility.readFromBuildProp("ro.product.name");
		String currentDensity;
		// For these two product names the density is fixed. Every other model reads
		// ro.sf.lcd_density, which may be "".
		if (deviceType.equals("nakasi")) {
			// regular tablet
			currentDensity = "160";
		} else if (deviceType.equals("razor")) {
			// retina tablet
			currentDensity = "240";
		} else {
			// Catch all for future models include retina models.
			currentDensity = Utility.readFromBuildProp("ro.sf.lcd_density");
		}

		return currentDensity;
	}

	public static boolean isDialerAvailable(Context context){
		TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 
		return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	public static String getNexus7OriginalDensity() {
		// Returns the original density of the device, used to restore it
		// when leaving the app. Selected based on the device model.
		String deviceType = Utility.readFromBuildProp("ro.product.name");
		String originalDensity;
		if (deviceType.equals("nakasi")) {
			originalDensity = "213";
		} else if (deviceType.equals("razor")) {
			originalDensity = "320";
		} else {
			// Catch all for future models include retina models.
			originalDensity = Utility.readFromBuildProp("ro.sf.lcd_density");
		}
		return originalDensity;

	}

	/**
	 * Returns "" rather than null when the file cannot be read or the key is absent. That lets
	 * callers call equals() directly.
	 */
	public static String readFromBuildProp (String propName) {
		String propValue = null;
		
		try {
			Properties prop = new Properties();
			FileInputStream fin = new FileInputStream(new File("/system/build.prop"));
			prop.load(fin);
			fin.close();
			propValue = prop.getProperty(propName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return propValue == null ? "" : propValue;
	}
	
	/**
	 * Runs on a background thread and returns at once. Each su step must finish before the next
	 * one starts: remount read-write, write a temp copy, back up and replace, restore mode and
	 * read-only, then reboot. Any failure stops the sequence.
	 */
	public static void writeToBuildProp (final String propName,
			final String propValue) {
		Thread writeToBuildPropThread = new Thread(new Runnable() {
			@Override
			public void run() {
				String s = "";
				String buildProp = mContext.getCacheDir()
						.getAbsolutePath() + "/tempbuild.prop";
				try {
					// mount the system folder so we have permission to edit the
					// build.prop
					Process process = Runtime.getRuntime().exec("su");
					DataOutputStream os = new DataOutputStream(process
							.getOutputStream());
					os.writeBytes("mount -o rw,remount /system\n");
					os.writeBytes("chmod 777 /system/build.prop\n");
					os.writeBytes("exit\n");
					os.flush();

					// Handle the output of the operations performed
					// above.
					BufferedReader osRes = new BufferedReader(
							new InputStreamReader(process.getInputStream()));

					s = "";
					// Both streams are drained so that waitFor does not block on full output
					// buffers.
					while ((s = osRes.readLine()) != null) {
					}
					osRes = new BufferedReader(new InputStreamReader(process
							.getErrorStream()));
					while ((s = osRes.readLine()) != null) {
					}
					process.waitFor();
				} catch (Exception e) {
					e.printStackTrace();
					restoreSystemPartition();
					return;
				}

				try {
					Properties prop = new Properties();
					FileInputStream fin = new FileInputStream(new File(
							"/system/build.prop"));
					prop.load(fin);
					fin.close();

					// update the value
					prop.setProperty(propName, propValue);

					// save it to the app cache since we can't do it stright to
					// build.
					// we are saving this to a tempfile in the app cache, then
					// attatching
					// it to build.prop in the next step.
					FileOutputStream fout;
					// The edited properties go to the app cache directory first, because /system is only
					// written through the su copy in the next step.
					fout = new FileOutputStream(new File(buildProp));
					prop.store(fout, null);
					fout.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					restoreSystemPartition();
					return;
				} catch (IOException e) {
					e.printStackTrace();
					restoreSystemPartition();
					return;
				}

				try {
					Process process = Runtime.getRuntime().exec("su");
					DataOutputStream os = new DataOutputStream(process
							.getOutputStream());
					os
							.writeBytes("cp -f /system/build.prop /system/build.prop.bak\n");
					os.writeBytes("cp -f " + buildProp
							+ " /system/build.prop\n");
					os.writeBytes("exit\n");
					os.flush();

					// Handle the output of the operations performed
					// above.
					BufferedReader osRes = new BufferedReader(
							new InputStreamReader(process.getInputStream()));

					s = "";
					while ((s = osRes.readLine()) != null) {
					}
					osRes = new BufferedReader(new InputStreamReader(process
							.getErrorStream()));
					while ((s = osRes.readLine()) != null) {
					}
					process.waitFor();
				} catch (Exception e) {
					e.printStackTrace();
					restoreSystemPartition();
					return;
				}

				try {
					Process process = Runtime.getRuntime().exec("su");
					DataOutputStream os = new DataOutputStream(process
							.getOutputStream());
					os.writeBytes("chmod 644 /system/build.prop\n");
					os.writeBytes("mount -o ro,remount /system\n");
					os.writeBytes("exit\n");
					os.flush();

					// Handle the output of the operations performed
					// above.
					BufferedReader osRes = new BufferedReader(
							new InputStreamReader(process.getInputStream()));
					s = "";
					while ((s = osRes.readLine()) != null) {
					}
					osRes = new BufferedReader(new InputStreamReader(process
							.getErrorStream()));
					while ((s = osRes.readLine()) != null) {
					}

					process.waitFor();

				} catch (Exception e) {
					e.printStackTrace();
					return;
				}

				// remove temp file
				new File(buildProp).delete();

				// reboot device after deleting the tempfile
				try {
					Runtime.getRuntime().exec(
							new String[] { "su", "-c", "reboot now" });
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		writeToBuildPropThread.start();
	}

	private static void restoreSystemPartition() {
		try {
			Process process = Runtime.getRuntime().exec(new String[] { "su", "-c",
					"chmod 644 /system/build.prop; mount -o ro,remount /system" });
			process.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes misc stuff from the web services responses that we don't need
	 */
	public static String cleanJsonObject (String response,
			String contentType) {
		
		// Only parse a response as json if that's the expected mime type and we got a non-null, non-empty response
		if (contentType.equals(JSON_TYPE) && response != null && !response.isEmpty()) {
			try {
				JSONObject jsobj = new JSONObject(response);
				response = jsobj.getString("d");
				if(Utility.isStringNullOrEmpty(response)) {
					response = null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				response = IceHtmlRenderer.fromHtml(response).toString();
			}
		}
		   
		return response;
	}
	
	/*
	 * parses wcf date time string
	 * returns the current date if there was an error/bad input
	 * param: String dateTime: the string to parse
	 * return: the datetime
	 */
	public static DateTime parseDateTime (String dateTime) {
		// Expects a WCF-style string such as "/Date(1500000000000)/". The digits between the
		// parentheses are epoch milliseconds read in UTC and then shifted to the configured zone.
		// Null or malformed input gives the current time instead of an exception.
		DateTime result;
		
		try {
			// figure out div segment of the string dateTime
			int i = dateTime.indexOf("(");
			int i2 = dateTime.indexOf(")");
			// extract the big long number inside that seg. of the string
			String time = dateTime.substring(i+1, i2);
			// convert that long number string into a long integer
			long longTime = Long.valueOf(time).longValue();
			// create UTC Instance DateTime object, to be able to convert properly into UTC zone
			DateTime utcTime = IceCalendarManager.getUTCInstance().withMillis(longTime);
			// obtains datetime with the device offset
			result = utcTime.withZone(IceCalendarManager.getDateTimeZone());
		} catch (Exception e) { 
			// Returns current date
			result = IceCalendarManager.getInstance();
		}
		
		return result;
	}

	/**
	 * The literal text "null" and whitespace-only strings also count as empty.
	 */
	public static boolean isStringNullOrEmpty (String str) {
		return str == null || str.trim().isEmpty() || str.equals("null");
	}
	
	/**
	 * Starts the intent, and ignores it when no app handles it.
	 */
	public static void startActivityIfHandled(Context context, Intent intent) {
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// no app handles this link; ignore it
		}
	}

	public static boolean doesPackageExistOnDevice (String packageName, Context context) {
		boolean foundPackage = false;
		
		List<PackageInfo> installedPackages = context.getPackageManager()
				.getInstalledPackages(0);

		// Will search through every application package installed on the
		// user's device for the one matching the given package name.
		for (int i = 0; i < installedPackages.size(); i++) {
			PackageInfo packageInfo = installedPackages.get(i);
			if (packageInfo.packageName.equals(packageName)) {
				foundPackage = true;
				break;
			}
		}
		
		return foundPackage;
	}
	
	// Returns true if debuggable flag for android:debuggable is enabled in manifest, false otherwise
	public static boolean isDebuggable (Context context) {
	    return ( 0 != ( context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) );
	}
	
	public static float getViewportWidth (Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
	/**
	 * Null input throws NullPointerException here, since only NumberFormatException is caught.
	 * "NaN", "Infinity" and hex floats count as numeric.
	 */
	public static boolean isNumeric(String numStr) {
		boolean result;
		try {
			Double.parseDouble(numStr);
			result = true;
		} catch (NumberFormatException e) {
			// numStr is not numeric
			result = false;
		}

		return result;
	}

	/**
	 * Installs a 10 MiB cache, 10 * 1024 * 1024 = 10,485,760 bytes, under the app cache directory.
	 * A failure is only logged.
	 */
	public static void enableResponseCache(Context context) {
		try {
		    File httpCacheDir = new File(context.getCacheDir(), "http");
		    long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
		    HttpResponseCache.install(httpCacheDir, httpCacheSize);
		} catch (IOException e) {
		    IceLogger.e(TAG, "HTTP response cache installation failed:" + e);
		}
	}
	
	public static void blurImage (final Context context, final Bitmap originalBitmap, final OnBlurCompleteListener listener) {
		new AsyncTask<Object, Object, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Object... params) {
				return Blur.fastblur(context, originalBitmap);
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// A null blur result is dropped silently, so the listener is never called.
				if (result != null) {
					listener.blurComplete(result);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Blurs a bitmap and sets it in an ImageSwitcher
	 * 
	 * @param context
	 * @param originalBitmap
	 * @param imageSwitcher
	 */
	public static void blurAndSetImage (final Context context, final Bitmap originalBitmap, final ImageSwitcher imageSwitcher) {
		new AsyncTask<Object, Object, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Object... params) {
				return Blur.fastblur(context, originalBitmap);
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				if (result != null) {
					imageSwitcher.setImageDrawable(new BitmapDrawable(context.getResources(), result));
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Click a view without sounds from the speaker
	 * 
	 * @param view
	 * @param position
	 */
	public static void performSilentClick (AbsListView view, int position) {
		// Sound is turned back on after the click, so the view keeps its sound effects afterwards.
		view.setSoundEffectsEnabled(false);
		view.performItemClick(null, position, 0);
		view.setSoundEffectsEnabled(true);
	}
	
	/**
	 * Checks to see if Google Play services is available
	 * $param activity The calling activity
	 * $return If Google Play services is available
	 */
	public static boolean isGooglePlayServicesAvailable (Activity activity) {
		boolean result = false;
		
		//tests if Google Play is available
		int state = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		if (state == ConnectionResult.SUCCESS) {
			result = true;
		} else {
			// A dialog is shown whenever the services are unavailable, so an Activity is needed
			// and not just a Context.
			GooglePlayServicesUtil.getErrorDialog(state, activity, 0).show();
		}
		
		return result;
	}
	
	/**
	 * We want to find out the default temp scale for Weather.
	 */
	public static void setDefaultTempScale (final Context context) {
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				WeatherInfo.getInstance().loadWeather();
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				// Cached as true when the scale is anything other than "F", meaning
				// non-Fahrenheit. A null Scale throws on the main thread.
				boolean scale = WeatherInfo.getInstance().Scale.equalsIgnoreCase("F") ? 
						true : 
						false;
				IceCache.put(context, "weatherUnit", !scale);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
