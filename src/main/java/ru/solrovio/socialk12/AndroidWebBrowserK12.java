/*
 * Drives social sign-in for native code. show records the request type in the
 * "ru.solrovio.socialk12.local" preferences, then either opens this activity's WebView or hands
 * off to an installed OK or VK app through startActivityForResult. In the browser path, each
 * navigation the WebView attempts goes to the native onRedirect_SOCIALK12, which decides whether
 * the page loads. App results come back through the static onActivityResult, which the host
 * activity must forward; they are parsed, saved with state 2 and reported to native code. Cancel
 * and error paths write state 1 or 0 and call the matching native method.
 */
package ru.solrovio.socialk12;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosts a WebView for browser sign-in and starts OK or VK app sign-in, reporting to native code.
 * State lives in the "ru.solrovio.socialk12.local" preferences: "state" is 0 error, 1 cancelled, 2
 * success.
 */
public class AndroidWebBrowserK12 extends Activity
{
	private static final String TAG = "AndroidWebBrowserK12";
	
	private WebView webView = null;
	/**
	 * Set in onCreate and cleared in onDestroy, so the static methods act on the most recently
	 * created activity; with none, setUrl queues the URL and closeActivity does nothing.
	 */
	private static AndroidWebBrowserK12 instance = null;
	/**
	 * URL handed to setUrl before the activity exists; onCreate loads it once and clears it.
	 */
	private static String requestedURL = null;

	// Progress dialog
	private ProgressDialog dialog = null;
	
	// ОК (Одноклассники)
	private static final String ODKL_APP_SIGNATURE = "3082025b308201c4a00302010202044f6760f9300d06092a864886f70d01010505003071310c300a06035504061303727573310c300a06035504081303737062310c300a0603550407130373706231163014060355040a130d4f646e6f6b6c6173736e696b6931143012060355040b130b6d6f62696c65207465616d311730150603550403130e416e647265792041736c616d6f763020170d3132303331393136333831375a180f32303636313232313136333831375a3071310c300a06035504061303727573310c300a06035504081303737062310c300a0603550407130373706231163014060355040a130d4f646e6f6b6c6173736e696b6931143012060355040b130b6d6f62696c65207465616d311730150603550403130e416e647265792041736c616d6f7630819f300d06092a864886f70d010101050003818d003081890281810080bea15bf578b898805dfd26346b2fbb662889cd6aba3f8e53b5b27c43a984eeec9a5d21f6f11667d987b77653f4a9651e20b94ff10594f76a93a6a36e6a42f4d851847cf1da8d61825ce020b7020cd1bc2eb435b0d416908be9393516ca1976ff736733c1d48ff17cd57f21ad49e05fc99384273efc5546e4e53c5e9f391c430203010001300d06092a864886f70d0101050500038181007d884df69a9748eabbdcfe55f07360433b23606d3b9d4bca03109c3ffb80fccb7809dfcbfd5a466347f1daf036fbbf1521754c2d1d999f9cbc66b884561e8201459aa414677e411e66360c3840ca4727da77f6f042f2c011464e99f34ba7df8b4bceb4fa8231f1d346f4063f7ba0e887918775879e619786728a8078c76647ed";
	/**
	 * onActivityResult uses the two request codes to tell an OK reply from a VK reply, so the host
	 * must pass its own onActivityResult arguments through unchanged.
	 */
	private static final int SSO_OK_REQUEST_CODE = 31337;
	
	// VK (Вконтакте)
	private static final int SSO_VK_REQUEST_CODE = 61992;
	
	// Request types
	private static final int USE_BROWSER 	= 0;
	/**
	 * Values for show's authRequestType, stored as "requestType": 0 opens the WebView, 1 and 2 go
	 * to app sign-in.
	 */
	private static final int USE_VK 		= 1;
	private static final int USE_OK 		= 2;
		
	/**
	 * Set by setAppParameters and read when the OK and VK intents are built; for VK, appID must
	 * parse as an int.
	 */
	public static String appID;
	public static String appSecret;
	public static String[] scopes = null;
	public static boolean useRevoke;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    
	    // Registered first so the WebViewClient callbacks and the static entry points see this
	    // activity.
	    instance = this;		    
	    	   
	    webView = new WebView(this);
	    // Cache, history and, below, all cookies are cleared, so each sign-in starts without an
	    // earlier session.
	    webView.clearCache(true);
	    webView.clearHistory();
	    webView.getSettings().setJavaScriptEnabled(true);

	    webView.setWebViewClient(new WebViewClient() {
	
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	
	        	if ( instance != null ) {
	        		try {
		        		String loadingMessage = getString(R.string.loading);

		        		// A new dialog is made per redirect, replacing the previous one; onPageFinished
		        		// dismisses it.
		        		if ( instance.dialog != null ) {
		        			instance.dialog.dismiss();
		        		}
		        		instance.dialog = new ProgressDialog(instance);
		        		instance.dialog.setMessage(loadingMessage);
		        		instance.dialog.show();			        		
	        		} catch (Exception e) {
	        			System.out.println("WebViewClient excption!");
	        			e.printStackTrace();
	        		}	        		
		
					// Native code sees every URL the page tries to open and returns true only for
					// pages it wants shown; on false the WebView stays on the current page.
					boolean result = onRedirect_SOCIALK12(url);
	
		        	if (result) {
		                // The native side asked to load this page
		        		view.loadUrl(url);
		        	}
		        	
		        	// Handled here: the page loads only through the explicit call above.
		        	return true;
        		}			
	        	
	            // Without the activity the navigation is left to the WebView.
	            return false;
	        }
	        
	    	@Override
			public void onPageFinished(WebView view, String url) {
	        	if ( instance != null ) {
	        		try {
		        		if ( instance.dialog != null && instance.dialog.isShowing() ) {
		        			instance.dialog.dismiss();    		
		        		}
			        	
	        		dialog = null;

	        		} catch (Exception e) {
	        			System.out.println("WebViewClient exception!");
	        			e.printStackTrace();
	        		}	        		
	        	}		
	    	}		        
	    });
	    
	    // clear cookies
	    CookieSyncManager.createInstance(this);
	    // CookieSyncManager.createInstance runs first because older platform versions need it
	    // before CookieManager is used.
	    CookieManager cookieManager = CookieManager.getInstance();
	    cookieManager.removeAllCookie();
	    cookieManager.removeSessionCookie();	     
	
	    this.setContentView(webView);       
	    
	    // A URL passed to setUrl before the intent from show created this activity is loaded here.
	    if ( requestedURL != null ) {
	    	webView.loadUrl(requestedURL);
	    	requestedURL = null;
	    }
	}
	
	protected void onDestroy()
	{
	    super.onDestroy();
	    // The dialog is dismissed so its window does not outlive the activity.
	    if ( dialog != null ) {
	    	dialog.dismiss();
	    }
	    // A queued URL is dropped so the next activity does not load it.
	    requestedURL = null;
	    instance = null;
	}
	
	/**
	 * Loads at once when an activity exists; otherwise the URL waits in requestedURL, and a later
	 * call before onCreate replaces it.
	 */
	public static void setUrl(String url) {
		if ( instance != null ) {			
			instance.webView.loadUrl(url);
			requestedURL = null;
		} else {
			requestedURL = url;
		}			
	}
	
	public static void closeActivity() {
		if ( instance != null ) {
			// finish leads to onDestroy, which clears instance.
			instance.finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // Back reports a cancel to native code and writes state 1, and super still handles the
	    // key, which by default finishes the activity.
	    if (keyCode == KeyEvent.KEYCODE_BACK)
	    {
	    	System.out.println("keyCDown");
	    	
	    	AndroidWebBrowserK12.cancelState(this);
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}

	/**
	 * Must run before show for the app paths, since the OK and VK intents read these fields when
	 * they are built.
	 */
	public static void setAppParameters(String appID_, String appSKey_, boolean useRevoke_, String[] scopes_) {
		appID = appID_;
		appSecret = appSKey_;
		useRevoke = useRevoke_;
		scopes = scopes_;
	}

	/**
	 * Returns true only when an app sign-in intent was started; the browser path returns false
	 * although the activity opens, and its outcome arrives later through the native callbacks.
	 * Example: show(ctx, 2, cb) stores requestType 2, and appAuthorization reads it back and calls
	 * tryAuthorizationOK.
	 */
	public static boolean show(Activity context, int authRequestType, long callback_address)
	{
		boolean result = false;

		// requestType is committed before dispatch because appAuthorization reads it back from the
		// same preferences.
		SharedPreferences.Editor editor = context.getSharedPreferences( "ru.solrovio.socialk12.local", Context.MODE_PRIVATE).edit();
		editor.putInt("requestType", authRequestType);
		editor.commit();	
		
		if (authRequestType == USE_BROWSER) {
			Intent intent = new Intent(context, AndroidWebBrowserK12.class);
			context.startActivity(intent);
		} else {
			result = appAuthorization(context);
		}
		
		return result;
	}

	/**
	 * Resolves the external login activity and accepts it only if one of its package's signing
	 * certificates, as a char string, equals ODKL_APP_SIGNATURE; returns false when the activity
	 * does not resolve, the package can't be read, no signature matches or the start throws.
	 */
	private static boolean tryAuthorizationOK(Activity context)
	{
		boolean ssoAvailable = false;
		Intent intent = new Intent();
		intent.setClassName("ru.ok.android", "ru.ok.android.external.LoginExternal");
		ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
		if (info != null) {
			PackageInfo packageInfo;
			try {
				packageInfo = context.getPackageManager().getPackageInfo(info.activityInfo.packageName, PackageManager.GET_SIGNATURES);
				for (Signature signature : packageInfo.signatures) {
					if (signature.toCharsString().equals(ODKL_APP_SIGNATURE)) {
						ssoAvailable = true;
					}
				}
			} catch (PackageManager.NameNotFoundException exc) {
				exc.printStackTrace();
			}
			if (ssoAvailable) {
				intent.putExtra("client_id", appID);
				intent.putExtra("client_secret", appSecret);
				// Scopes go only when the array is non-empty; client_id and client_secret are
				// always added.
				if (scopes != null && scopes.length > 0) {
					intent.putExtra("scopes", scopes);
				}
				try {
					context.startActivityForResult(intent, SSO_OK_REQUEST_CODE);
				} catch (ActivityNotFoundException exc) {
					exc.printStackTrace();
					ssoAvailable = false;
				}
			}
		}
		return ssoAvailable;
	}
	
	/**
	 * Returns false without writing state when the VK package is missing or no activity answers
	 * the SDK_AUTH action; error state is written only when the package manager is null.
	 */
	public static boolean tryAuthorizationVK(Activity context)
	{
		boolean result = false;
		PackageManager pm = context.getPackageManager();
		
		if ( pm == null ) {
			errorState(context);
		} else {
			// Check that the VK app is installed
			try {
				pm.getPackageInfo("com.vkontakte.android", PackageManager.GET_ACTIVITIES);
			} catch (PackageManager.NameNotFoundException ex) {
				return result;
			}
		
			// Check that some activity handles the VK SDK auth action
			Intent vkIntent = new Intent("com.vkontakte.android.action.SDK_AUTH");
			vkIntent.setPackage("com.vkontakte.android");
			List<ResolveInfo> listInfo = pm.queryIntentActivities(vkIntent, PackageManager.MATCH_DEFAULT_ONLY);
			if (listInfo.size() > 0) {
				Intent intent = new Intent("com.vkontakte.android.action.SDK_AUTH", null);
				intent.setPackage("com.vkontakte.android");
				intent.putExtra("version", "5.27");
				// Scopes are joined with commas: {"friends","wall"} becomes "friends,wall"; scopes
				// must be non-null here.
				String scopes_ = "";
				for (int i = 0; i < scopes.length; i++) {
					scopes_ = scopes_.concat(scopes[i]);
					if (i < scopes.length - 1) {
						scopes_ = scopes_.concat(",");
					}
				}
				intent.putExtra("client_id", Integer.parseInt(appID));	// Сделать проверку, что id - число
				if ( useRevoke == true ) {
					intent.putExtra("revoke", true);
				}
				intent.putExtra("scope", scopes_);
				try {
					// true means only that the app was started; the sign-in outcome arrives later
					// in onActivityResult.
					context.startActivityForResult(intent, SSO_VK_REQUEST_CODE);
					result = true;
				} catch (ActivityNotFoundException ex) {
					
				}					
			}
		}

		return result;
	}
	
	/**
	 * Request codes other than the two SSO codes are ignored. For OK, a result code other than
	 * RESULT_OK or RESULT_CANCELED writes nothing and calls nothing.
	 */
	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
		if (requestCode == SSO_OK_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				String accessToken = data.getStringExtra("access_token");
				String refreshToken = data.getStringExtra("refresh_token");

				if ( accessToken != null ) {
					// Save results
					saveStateAndKeys(activity, USE_OK, accessToken, refreshToken, 0, "");
				} else {
					// Calls the native error callback without writing state 0, unlike errorState.
					AndroidWebBrowserK12.error_SOCIALK12();
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				cancelState(activity);
			}
		}  
		else if ( requestCode == SSO_VK_REQUEST_CODE ) {
			// A cancel is checked first, since the VK app may return it without data.
			if ( resultCode == Activity.RESULT_CANCELED ) {
				cancelState(activity);
			} else if ( data == null) {
			    errorState(activity);
			} else if ( resultCode == Activity.RESULT_OK ) {
				
				Map<String, String> tokenParams = new HashMap<String, String>();
				
				// The extra is a query string such as
				// "access_token=abc&expires_in=86400&user_id=5", split on "&" and then "="; any
				// pair that does not yield exactly two parts ends in cancel state.
				if ( data.hasExtra("extra-token-data") ) {
					String mData = data.getStringExtra("extra-token-data");
					String[] tempParams = mData.split("&");
					for (String param: tempParams) {
						String[] kv = param.split("=");
						if (kv.length != 2) {
							cancelState(activity);
							return;
						}
						tokenParams.put(kv[0], kv[1]);
					}
				}	
				else if ( data.getExtras() == null ) {
					errorState(activity);
					return;
				}
				else {
					// Without that extra, every extra is copied into the map as its string form.
					for (String key: data.getExtras().keySet()) {
						Object value = data.getExtras().get(key);
						tokenParams.put(key, String.valueOf(value));
					}
				}

				checkParamsVK(activity, tokenParams);			
			} 
		}
	}
	
	/**
	 * "expires_in" must parse as an int; if it is missing or not numeric, or saving throws, the
	 * result is error state. A missing access_token or user_id is passed on as null.
	 */
	private static void checkParamsVK(Context context, Map<String, String> values) {
		try {
			String accessToken_ = values.get("access_token");
            String userID_ = values.get("user_id");
            int expires_in_ = Integer.parseInt(values.get("expires_in"));

			saveStateAndKeys(context, USE_VK, accessToken_, "", expires_in_, userID_);		
		} catch (Exception e) {
				errorState(context);
		}
	}

	/**
	 * The stored type defaults to USE_BROWSER when absent; then neither app path runs and false is
	 * returned.
	 */
	private static boolean appAuthorization(Activity context)
	{
		boolean result = false; 

		SharedPreferences prefs = context.getSharedPreferences("ru.solrovio.socialk12.local", Context.MODE_PRIVATE);
		int requestType = prefs.getInt("requestType", USE_BROWSER);

		if(requestType == USE_OK) {
			result = tryAuthorizationOK(context);
		} else if(requestType == USE_VK) {
			result = tryAuthorizationVK(context);
		}
		
		return result;
	}
	
	/**
	 * Commits the tokens, state 2 and the network id before the native callback, so native code
	 * reading the preferences in that callback sees the new values. VK passes "" as the refresh
	 * token; OK passes a TTL of 0 and "" as the user id.
	 */
	private static void saveStateAndKeys(Context context, int currentSocNet, String accessToken, String refreshToken, int accessTokenTTL, String userID) {
		SharedPreferences sharedPrefs = context.getSharedPreferences( "ru.solrovio.socialk12.local", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString("accessToken", accessToken);
		editor.putString("refreshToken", refreshToken);
		editor.putString("UserID", userID);       	   
		editor.putInt("accessTokenTTL", accessTokenTTL);
		editor.putInt("state", 2);
		editor.putInt("currentSocNet", currentSocNet);
		editor.commit();
		
		AndroidWebBrowserK12.authorizationAppSuccess_SOCIALK12(accessToken, refreshToken, accessTokenTTL, userID);
	}
	
	/**
	 * These accessors use the same preferences file as the sign-in code, letting callers read or
	 * clear the saved keys and state.
	 */
	public static void removeValue(Context context, String key) {
		SharedPreferences sharedPrefs = context.getSharedPreferences( "ru.solrovio.socialk12.local", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.remove(key);
		editor.commit();
	}
	
	public static int getIntValue(Context context, String key, int defaultValue) {
		SharedPreferences sharedPrefs = context.getSharedPreferences( "ru.solrovio.socialk12.local", Context.MODE_PRIVATE);
		return sharedPrefs.getInt(key, defaultValue);
	}

	public static String getStringValue(Context context, String key, String defaultValue) {
		SharedPreferences sharedPrefs = context.getSharedPreferences( "ru.solrovio.socialk12.local", Context.MODE_PRIVATE);
		return sharedPrefs.getString(key, defaultValue);
	}
	
	/**
	 * The native callback runs before state 1 is committed; errorState uses the same order with
	 * state 0.
	 */
	private static void cancelState(Context context) {		
		AndroidWebBrowserK12.cancelled_SOCIALK12();
		
		SharedPreferences sharedPrefs = context.getSharedPreferences( "ru.solrovio.socialk12.local", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt("state", 1);
		editor.commit();
	}
	
	private static void errorState(Context context) {
		AndroidWebBrowserK12.error_SOCIALK12();
		SharedPreferences sharedPrefs = context.getSharedPreferences( "ru.solrovio.socialk12.local", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt("state", 0);
		editor.commit();
	}

	// Java -> C lang
	public static native boolean onRedirect_SOCIALK12(String url);
	
	/**
	 * Implemented in native code, whose library must be loaded before any of these run, or the
	 * calls throw UnsatisfiedLinkError.
	 */
	public static native void error_SOCIALK12();
	public static native void cancelled_SOCIALK12();
	public static native void authorizationAppSuccess_SOCIALK12(String accessToken, String refreshToken, int accessTokenTTL, String userID);
}
