package com.alnolia.installreferernotifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;

import org.cocos2dx.plugin.PluginWrapper;

public class InstallReferrerNotifier {
	private static final String NOTIFY_URL = "https://notify.example/it.php";
	private static final String PLATFORM = "android";
	private static final String NO_REFERRER = "NO_REF";

	private static final String INSTALL_REFFERS_KEY = "com.alnolia.installreferernotifier.referrers";
	private static final String SERVER_NOTIFIED_KEY = "install_notified";
	private static final String INSTALL_REFFERS_USER_KEY = "com.alnolia.installreferernotifier.user";
	static final String PREFS_PRIVATE = "REFERRERS";

	private static final InstallReferrerNotifier notifier_ = new InstallReferrerNotifier();
	
	private String advertisingId = "";
	private String latitude = "";
	private String longitude = "";
	private static String userIds = "";
	private static String installTrackVersion = "2.0"; // Default install tracking version

	// Prevents duplicate location/advertising id requests while one is pending
	private static boolean locationCallMade = false;
	private static boolean advIdCallMade = false;

	private Map<String,String> keyParamsMap = new HashMap<String, String>();
	
	public InstallReferrerNotifier(){
	}
	
	
	public static InstallReferrerNotifier getInstance(){
		return notifier_;
	}
	
	/**
	 * This would internally get the current context, and then notify the install
	 * on the main thread.
	 *
	 * @param source
	 * @param userIds Comma separated user ids
	 * @param trackVersion Install tracking version
	 */
	public static void notifyInstall(final String source, String userIds, String trackVersion) {
		// These statics are shared by every later request built from them. If several calls are
		// made before the runnable runs, the last one wins.
		InstallReferrerNotifier.userIds = userIds;
		InstallReferrerNotifier.installTrackVersion = trackVersion;
		
		// The context is read on the main thread from PluginWrapper. Failures are printed and
		// otherwise ignored.
		PluginWrapper.runOnMainThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// PluginWrapper has the android context. Else we would need a static global context which can be initialized once.
					Context context = PluginWrapper.getContext();	// From cocos2dx plugin/3d party SDK
					getInstance().notifyInstall(context, source);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	
	/**
	 * This would internally get the current context, and then notify the user login
	 * on the main thread.
	 * 
	 * @param source
	 * @param user User id as captured for the user
	 * @param accessToken Access token. Can be empty for guest users
	 * @param loginType i.e "guest" or "facebook"
	 * @param userIds Comma separated user ids
	 * @param trackVersion Version number
	 */
	public static void notifyLogin(String source, String user, String accessToken, String loginType, String userIds, String trackVersion) {
		notifyLogin(source, user, accessToken, loginType, userIds, trackVersion, "");
	}

	public static void notifyLogin(final String source, final String user, final String accessToken, final String loginType, String userIds, String trackVersion, final String referrer) {
		InstallReferrerNotifier.userIds = userIds;
		InstallReferrerNotifier.installTrackVersion = trackVersion;

		PluginWrapper.runOnMainThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Context context = PluginWrapper.getContext();	// From cocos2dx plugin/3d party SDK
					// Any exception, including a null context, is silently dropped, so a failed
					// login notification leaves no trace.
					String appName = Helper.getApplicationName(context.getApplicationContext());
					getInstance().notifyUser(context, appName, source, user, accessToken, loginType, referrer);
				} catch (Exception e) {
				}
			}
		});
	}
		

	/**
	 * For asynchronous params like advertising id and geolocation
	 * @param context
     */
	private void getAsyncParams(Context context){
		// When a value is already cached, its callback is invoked directly. That can run
		// executeAllTasks right away, possibly twice in a row, and the second run finds an empty
		// map.
		if(latitude.isEmpty() || longitude.isEmpty()){
			// Wait for geo-location callback
			if(!locationCallMade) {
				locationCallMade = true;
				Helper.getLocation(context);
			}
		}else{
			locationCallback(context, latitude, longitude);
		}
		if(advertisingId.isEmpty()){
			// Wait for advId callback
			if(!advIdCallMade) {
				advIdCallMade = true;
				Helper.getAdvertisingId(context);
			}
		}else{
			advertisingIdCallback(context, advertisingId);
		}
	}

	/**
	 * Send the source of the user to the server, if not already sent
	 * @param context
	 * @param source
	 */
	public void notifyInstall(final Context context, final String source) {
		notifyInstall(context,source,Helper.getApplicationName(context.getApplicationContext()));
	}
	
	
	public void notifyInstall(final Context context, final String source, final String appName) {
		// The stored referrer is read, but the result does not change the flow. The query below
		// always runs.
		String referrer = getStoredReferrer(context);
		if(Helper.isStringNullOrEmpty(referrer)){
		}
		
		// The asynchronous call to handle referrers
		notifyInstall(context, source,appName,false);
	}
	
	/**
	 * Notifies the install even if the server was already notified, when forced
	 * @param force
	 */
	void notifyInstall(final Context context, final String source,boolean force) {
		notifyInstall(context, source, Helper.getApplicationName(context.getApplicationContext()),force);
	}

	
	/**
	 * This would query for the referrer. This is an asynchronous call. So would not block your main thread.
	 * @param context
	 * @param source Promotion source from the user, (Eg: The Splash screen promotion/ Login menu promotions etc)
	 * @param appName
	 * @param force True to notify even if the server was already notified
	 */
	void notifyInstall(final Context context, final String source, final String appName,final boolean force) {
		// The already-notified check runs before starting the referrer query, which avoids a query
		// whose result would be discarded.
		if(isServerNotified(context.getApplicationContext()) && !force){
			return;
		}
		
		InstallReferrerReceiver rec = new InstallReferrerReceiver();
		// Both the success and the error paths continue to send. On error the referrer is empty
		// and becomes NO_REF downstream.
		rec.onReferralCallback(new ReferralCallBack() {
			
			@Override
			public void onReferralReceived(String referrer, long clickTimestamp,long installBeginTimestamp) {
				notifyInstall(context, referrer,source, appName,force);
			}
			
			@Override
			public void onReferralError(String error) {
				notifyInstall(context, "",source, appName,force);
			}
		});
	}

	
	/**
	 * Resolve the params and send to server for final notification
	 * @param context
	 * @param referrer Returned from the click track referrer
	 * @param source
	 */
	void notifyInstall(final Context context, final String referrer, final String source, final String appName, boolean force) {
		// Checked again here because this runs later from the referrer callback, so the flag may
		// have changed since the first check. When forced, the install is re-sent even if
		// already notified.
		Context currentContext = context.getApplicationContext();
		if(isServerNotified(currentContext) && !force){
			return;
		}
		
		String deviceId = Helper.getDeviceId(currentContext);
		String devId2 = Helper.getAndroidId(currentContext);
		String devIdType = "androidId";
		String referredSource = referrer;
		String operator = Helper.getOperator(currentContext);
		String platform = PLATFORM;
		String appVersion = Helper.getAppVersionName(currentContext);
		String deviceOem = Helper.getDeviceOEM();
		String deviceModel = Helper.getDeviceModel();
		String deviceOsVer = Helper.getDeviceOSVersion();
		String networkType = Helper.getNetworkType(currentContext);
		String fbToken = "";
		String userId = "";
		
		// An empty or null referrer is stored and sent as NO_REF, so the server and prefs never
		// hold an empty referral.
		if (Helper.isStringNullOrEmpty(referredSource)) {
			referredSource = NO_REFERRER;
		}
		
		storeReferrer(currentContext, referredSource);
		
		// Without a network nothing is queued and the install flag is explicitly set to false. A
		// later call will then try again.
		if (!Helper.isNetworkAvailable(currentContext)) {
			setNotifiedServer(currentContext, false);
		}else {
			try {
				// deviceId is form-encoded here and Uri-encoded again below. For example, "a b"
				// becomes "a+b" and then "a%2Bb", so the server receives the doubly encoded form.
				deviceId=URLEncoder.encode(deviceId, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			
			// The outer format appends empty fields, giving
			// "...&it_version=..&allPermissions=..&user=&fbToken=&guestToken=". The field set
			// therefore matches the login request.
			String params = String.format("%s&%s=%s&%s=%s&%s=%s",
					String.format("deviceId=%s&dev_id_2=%s&dev_id_type=%s&user_ids=%s&referral=%s&app=%s&operator=%s&source=%s&platform=%s&version=%s&device_oem=%s&device_model=%s&device_osver=%s&ntype=%s&token=%s&token_type=%s&it_version=%s&allPermissions=%s",
							Uri.encode(deviceId),
							Uri.encode(devId2),
							Uri.encode(devIdType),
							Uri.encode(userIds),
							Uri.encode(referredSource),
							Uri.encode(appName), 
							Uri.encode(operator), 
							Uri.encode(source), 
							Uri.encode(platform), 
							Uri.encode(appVersion),
							Uri.encode(deviceOem),
							Uri.encode(deviceModel),
							Uri.encode(deviceOsVer), 
							Uri.encode(networkType), 
							Uri.encode(fbToken),
							Uri.encode(userId),
							Uri.encode(installTrackVersion),
							Uri.encode(Helper.getAllowedPermissions())),
					
					// The other values are just placeholders
					"user",
					"",
					"fbToken",
					"",
					"guestToken",
					"");
			
			if(keyParamsMap != null){
				// The map holds one pending request per key. A newer install request replaces an
				// unsent older one.
				keyParamsMap.put(SERVER_NOTIFIED_KEY, params);
			}

			getAsyncParams(context);
		}
	}


	public void notifyUser(final Context context, String source, String facebookUserId, final String facebookAccessToken){
		String appName = Helper.getApplicationName(context.getApplicationContext());
		notifyUser(context, appName, source, facebookUserId, facebookAccessToken);
	}

	public void notifyUser(final Context context,final String appName, String source, String facebookUserId, final String facebookAccessToken) {
		String loginType = "";
		if(!Helper.isStringNullOrEmpty(facebookAccessToken)){
			loginType="facebook";
		}else {
			loginType = "guest";
		}
		notifyUser(context, appName, source, facebookUserId, facebookAccessToken, loginType);
	}


	/**
	 * Would resolve the facebook token OR the guest user id of the person.
	 * 
	 * @param context
	 * @param appName
	 * @param source
	 * @param user
	 * @param token
	 * @param loginType
	 */
	public void notifyUser(final Context context,final String appName,String source, String user, final String token, String loginType){
		notifyUser(context, appName, source, user, token, loginType,"");
	}

	/**
	 * 
	 * @param context
	 * @param appName
	 * @param source
	 * @param user
	 * @param token
	 * @param loginType
	 * @param referrer
	 */
	public void notifyUser(final Context context,final String appName,String source, final String user, final String token, String loginType, final String referrer){
		String fbToken = "";
		String guestToken = "";
		String userParam = user;
		String tokenParam = token;
		Context currentContext = context.getApplicationContext();
		String devId2 = Helper.getAndroidId(currentContext);
		String allowedPerms = Helper.getAllowedPermissions();

		// For a login type other than facebook or guest, fbToken and guestToken stay empty and
		// token carries the value passed in.
		if(loginType.equalsIgnoreCase("facebook")){
			fbToken = token;
		}else if (loginType.equalsIgnoreCase("guest")){
			// If a guest user logs in, there wont be a token. The token is made hash of the id
			guestToken = Helper.calculateMD5Hash(String.format("acme%sguest", user));
			tokenParam = guestToken;
		}
		
		String deviceId = Helper.getDeviceId(currentContext);
		String devIdType = "androidId";
		String operator = Helper.getOperator(currentContext);
		String networkType = Helper.getNetworkType(currentContext);
		
		String deviceOem = Helper.getDeviceOEM();
		String deviceModel = Helper.getDeviceModel();
		String deviceOsVer = Helper.getDeviceOSVersion();
		
		String appVersion = Helper.getAppVersionName(currentContext);
		String appSubtype = referrer;
		
		String platform = PLATFORM;
		
		// There has to be a network connection. Else no point in posting the server
		if (Helper.isNetworkAvailable(currentContext)) {
			try {
				deviceId=URLEncoder.encode(deviceId, "UTF-8");
				// userParam is encoded twice, first here and again by Uri.encode below, in the same
				// way as deviceId.
				userParam=URLEncoder.encode(user, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			String params = String.format("deviceId=%s&dev_id_2=%s&dev_id_type=%s&user_ids=%s&app=%s&user=%s&fbToken=%s&guestToken=%s&token_type=%s&token=%s&operator=%s&platform=%s&source=%s&version=%s&referral=%s&device_oem=%s&device_model=%s&device_osver=%s&ntype=%s&allPermissions=%s&it_version=%s",
							Uri.encode(deviceId),
							Uri.encode(devId2),
							Uri.encode(devIdType),
							Uri.encode(userIds),
							Uri.encode(appName), 
							Uri.encode(userParam),
							Uri.encode(fbToken), 
							Uri.encode(guestToken), 
							Uri.encode(loginType), 
							Uri.encode(tokenParam),
							Uri.encode(operator),
							Uri.encode(platform),
							Uri.encode(source),
							Uri.encode(appVersion), 
							Uri.encode(appSubtype),
							Uri.encode(deviceOem), 
							Uri.encode(deviceModel), 
							Uri.encode(deviceOsVer), 
							Uri.encode(networkType),
							Uri.encode(allowedPerms),
							Uri.encode(installTrackVersion));

			if(keyParamsMap != null){
				// This replaces any unsent login request. Only the latest login is sent once the
				// asynchronous values arrive.
				keyParamsMap.put(INSTALL_REFFERS_USER_KEY, params);
			}
			getAsyncParams(context);
		}
	}

	/**
	 * Stores the referrer in the shared prefs
	 * @param context
	 * @param referrer
	 */
	private void storeReferrer(final Context context, final String referrer) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_PRIVATE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(INSTALL_REFFERS_KEY, referrer);
		// commit writes synchronously, so a read made right after this sees the new value.
		editor.commit();
	}

	/**
	 * Returns the referrer as stored in shared prefs
	 * @param context
	 * @return
	 */
	private String getStoredReferrer(final Context context) {
		String referrer = "";
		SharedPreferences prefs = context.getSharedPreferences(PREFS_PRIVATE, Context.MODE_PRIVATE);
		try {
			referrer = prefs.getString(INSTALL_REFFERS_KEY, "");
		} catch (Exception e) {
		}
		
		return referrer;
	}

	/**
	 * Set server notified storage item in prefs
	 * @param context
	 * @param isNotified
	 */
	private void setNotifiedServer(Context context, boolean isNotified) {
		if(context == null){
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS_PRIVATE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(SERVER_NOTIFIED_KEY, isNotified);
		editor.commit();
	}

	/**
	 * Checks for storage item in prefs
	 * @param context
	 * @return True for install notified
	 */
	private boolean isServerNotified(final Context context) {
		// A missing key reads as false, so a fresh install counts as not notified.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_PRIVATE, Context.MODE_PRIVATE);
		boolean isServerNotified = prefs.getBoolean(SERVER_NOTIFIED_KEY, false);
		
		// A boolean stored under the referrer key also counts as notified
		try {
			// INSTALL_REFFERS_KEY normally holds a string. In that case getBoolean throws, the
			// exception is swallowed, and only SERVER_NOTIFIED_KEY decides the result.
			if(prefs.getBoolean(INSTALL_REFFERS_KEY, false)){
				isServerNotified = true;
			}
		} catch (Exception e) {
			
		}
		
		return isServerNotified;
	}

	/**
	 * Set user notified storage item in prefs
	 * @param context
	 * @param isNotified
	 */
	private void setUserNotifiedOnServer(Context context, boolean isNotified) {
		if(context == null){
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS_PRIVATE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(INSTALL_REFFERS_USER_KEY, isNotified);
		editor.commit();
	}

	/**
	 * Stores a boolean value under the given key in prefs
	 * @param context
	 * @param key
	 * @param isNotified
	 */
	private void setValueInSharedPref(Context context, String key, boolean isNotified) {
		if(context == null){
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS_PRIVATE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, isNotified);
		editor.commit();
	}
	
	/**
	 * Checks for user storage item in prefs
	 * @param context
	 * @return True for user notified, false otherwise
	 */
	private boolean isUserNotifiedOnServer(final Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_PRIVATE, Context.MODE_PRIVATE);
		return prefs.getBoolean(INSTALL_REFFERS_USER_KEY, false);
	}
	
	// Callback methods
	/**
	 * To provide advertising id retrieved from sdk
	 * @param context
	 * @param advId Advertising id param
	 */
	void advertisingIdCallback(Context context, String advId){
		advertisingId = advId;
		// The flag is reset once the advertising id arrives, so a later getAsyncParams may request
		// it again only if the id is still empty.
		advIdCallMade = false;	// Resolved. Allow the call
		// A send happens only when all three values are non-empty. Whichever callback arrives last
		// triggers executeAllTasks.
		if(latitude.isEmpty() || longitude.isEmpty()) {
			// Wait for geo-location callback
			return;
		}else{
			executeAllTasks(context);
		}
	}

	/**
	 * To provide geo location values from sdk
	 * @param context
	 * @param latitude
	 * @param longitude
     */
	void locationCallback(Context context, String latitude, String longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		locationCallMade = false;	// Resolved. Allow the call
		if(advertisingId.isEmpty()) {
			// Wait for advertising id callback
			return;
		}else{
			executeAllTasks(context);
		}
	}


	/**
	 * To execute background tasks. So that they are not
	 * executed simultaneously. As there will be multiple callbacks with advertisingId and geoLocation
	 */
	private synchronized void executeAllTasks(Context context){
		if(keyParamsMap != null){
			// Each key is also a shared-prefs key. SERVER_NOTIFIED_KEY carries the install request
			// and INSTALL_REFFERS_USER_KEY carries the login request. The send result is later
			// stored back under that same key.
			for(final String finalKey : keyParamsMap.keySet()){
				String params = keyParamsMap.get(finalKey);
				// Location and advertising id are appended only now, at send time. Each queued
				// request waits until both asynchronous values have arrived.
				String currentParams = String.format("%s&lat=%s&long=%s&advid=%s",params, latitude,longitude,advertisingId);
				// Signature for source details check
				String signature = Helper.getSignature(Helper.getAndroidId(context), currentParams);
				// Append the signature and make the call
				currentParams = currentParams+ String.format("&sig=%s", Uri.encode(signature));
				
				InstallNotifyTask notifyTask = new InstallNotifyTask();
				notifyTask.addInstallNotifyTaskListener(new InstallNotifyTaskListener() {
					
					@Override
					public void onCompleted(boolean result) {
						// finalKey is fixed per iteration, so each result lands under the key of
						// its own request. A failed send stores false, which lets a later
						// notifyInstall try again.
						setValueInSharedPref(context, finalKey, result);
					}
				});
				
				notifyTask.execute(NOTIFY_URL,currentParams);
			}
			// Clearing after dispatch means a second callback with both values already known finds
			// nothing to send. Without this, every later callback would repeat the posts.
			keyParamsMap.clear();
		}
	}
	
	/**
	 * Async task to notify the server
	 */
	private class InstallNotifyTask extends AsyncTask<String, Integer, Boolean> {
		private Vector<InstallNotifyTaskListener> listeners_ = new Vector<InstallNotifyTaskListener>();

		public InstallNotifyTask(){
			
		}
		
		public void addInstallNotifyTaskListener(InstallNotifyTaskListener listener){
			if(listener == null){
				return;
			}
			
			// Duplicate listeners are ignored, and a null listener is dropped.
			if(!listeners_.contains(listener)){
				listeners_.add(listener);
			}
		}
		
		/**
		 * An AsyncTask can be executed only once. Calls are therefore ignored unless the task is
		 * still PENDING.
		 */
		public void doExecute(String...params){
			Status current = getStatus();
			switch (current) {
			case PENDING:
				execute(params);
				break;
			case FINISHED:
				break;
			case RUNNING:
				break;
			}
		}


		@Override
		protected Boolean doInBackground(String... params) {
			HttpsURLConnection urlConnection = null;
			boolean isSuccess = false;
			try {

				URL url = new URL(params[0]);
				urlConnection = (HttpsURLConnection) url.openConnection();
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoInput(true);
				
				// Passing 0 selects the default chunk length. The body is streamed without a known
				// Content-Length.
				urlConnection.setChunkedStreamingMode(0);
				urlConnection.setDoOutput(true);
				
				OutputStream os = urlConnection.getOutputStream();
		        BufferedWriter writer = new BufferedWriter(
		                new OutputStreamWriter(os, "UTF-8"));
		        writer.write(params[1]);
		        
		        writer.flush();
		        writer.close();
		        os.close();
				
		        int responseCode = urlConnection.getResponseCode();
		        // Only HTTP 200 counts as success. Other codes and any exception, including a bad
		        // URL or an I/O failure, yield false.
		        if (responseCode == HttpsURLConnection.HTTP_OK) {
		           isSuccess = true;
		        } else {
		        	isSuccess = false;
		        }  
		        
			}catch (Exception e) {
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
			
			return isSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Notify listener
			FireInstallNotifyTaskListener(result);			
			listeners_.clear();
		}
		
		private void FireInstallNotifyTaskListener(boolean result){
			for(InstallNotifyTaskListener listener : listeners_){
				listener.onCompleted(result);
			}
		}
	}
	
	private interface InstallNotifyTaskListener{
		void onCompleted(boolean result);
	}

}
