/*
 * Does the same login, broadcast start and access-key requests as Api, but with
 * android-async-http's AsyncHttpClient. Callbacks call the activity and listener directly instead
 * of posting to a handler. Non-2xx responses arrive in onFailure, where the status is taken from
 * HttpResponseException. It uses the same preference keys and log tag as Api, so the two share
 * stored keys and broadcast fields. The start request sends no stream-service fields.
 */
package net.dorlelio.android.cavecast;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.HttpResponseException;

import net.dorlelio.android.cavecast.listener.OnApiListener;

import org.json.JSONObject;

public class CopyOfApi {
	static final String LOG_TAG = "CaveCastApi";
	static final String devkey = "YOUR_DEVKEY";
	private MainActivity activity ;
	private OnApiListener listener = null ;
	private static final String ACCESSKEY_URL = System.getProperty("cavecast.accesskeyUrl", "http://ws.cavelis.net:3000/accesskey");
	private static final String LOGIN_URL = System.getProperty("cavecast.loginUrl", "https://www.cavelis.net/api/auth");
	private static final String START_URL = System.getProperty("cavecast.startUrl", "https://www.cavelis.net/api/start");
	
	public CopyOfApi(MainActivity activity) {
		this.activity = activity ;
	}
	
	public void setListener(OnApiListener listener){
		this.listener = listener ;
	}
	public void removeListener(){
		this.listener = null ;
	}

	public String getDevKey() {
		return devkey;
	}

	private void logout(){
		Log.d(LOG_TAG, "logout");
		SaveApikey(null);
	}

	public void websocketReady(final String stream_name) {
        // The stored access key is sent as an "accessKey" query parameter on the GET.
        RequestParams params = new RequestParams();
        params.put("accessKey", getAccessKey());
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(ACCESSKEY_URL, params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            String str = new String(responseBody, "UTF-8");
                            JSONObject json = new JSONObject(str);
                            String accesskey = json.getString("accessKey");
                            if (accesskey != null) {
                                SaveAccessKey(accesskey);
                                // The access key is saved before the activity starts its
                                // websocket, and the call is made directly from the response
                                // handler.
                                activity.startWebsocket(stream_name);
                            } else {
                            	if ( listener != null ) listener.onAccessKeyError();
                            }
                        } catch (Exception e) {
                        	if ( listener != null ) listener.onAccessKeyError();
                        }
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    	if ( listener != null ) listener.onAccessKeyError();
                    }
                }
        );
        Log.d(LOG_TAG, "accesskey start task");
	}
	
	public void login(final String username, final String password) {
		Log.d(LOG_TAG, "login");
		// The username is saved before the request is sent, so it is kept even if login fails.
		saveUserName(username);
        RequestParams params = new RequestParams();
        params.put("devkey", devkey);
        params.put("mode", "login");
        params.put("user", username);
        params.put("pass", password);
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(LOGIN_URL, params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            String str = new String(responseBody, "UTF-8");
                            JSONObject json = new JSONObject(str);
                            String apikey = json.getString("apikey");
                            SaveApikey(apikey);
                            if ( hasApiKey() ) {
                            	activity.getPreference().saveUserName(username);
                            	activity.getDialog().showBroadcastDialog();
                                return ;
                            }
                            // The body is logged only when it parsed but gave an empty key.
                            Log.d(LOG_TAG, "login response:"+str);
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "login json error:"+e.getMessage());
                        }
                        logout();
                        if ( listener != null ) listener.onLoginError();
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    	// The status stays 0 unless the error carries an HTTP status. A null body
                    	// makes new String throw, which skips the 4xx branch, so the result is
                    	// onPublishError.
                    	int status = 0 ;
						try {
							String str = new String(responseBody, "UTF-8");
							if(error instanceof HttpResponseException) {   
								status = ((HttpResponseException) error).getStatusCode();   
							}
							// For example, 403 shows the login error toast, clears the key and
							// reports onLoginError. 500 or status 0 reports onPublishError.
							if(400 <= status && status < 500){
								Util.toast(activity, activity.getResources().getString(R.string.login_error_msg));
								logout();
								if ( listener != null ) listener.onLoginError();
								return ;
							}
							Log.e(LOG_TAG, "login error:"+status+" "+str);
						} catch (Exception e) {
                            Log.e(LOG_TAG, "login json error:"+e.getMessage());
						}
						if ( listener != null ) listener.onPublishError();
                    }
                }
        );
        Log.d(LOG_TAG, "post task");
	}
	
	public void publish(String title, String description, String tag, boolean test) {
		Log.d(LOG_TAG, "publish");
		saveTitle(title);
		saveDescription(description);
		saveTag(tag);
		// The title has already been saved as typed, so only the request gets "no title".
		if ( title.equals("") ) title = "no title" ;
        RequestParams params = new RequestParams();
		String apikey = loadApikey() ;
        params.put("devkey", devkey);
        params.put("apikey", apikey);
        params.put("title", title);
        params.put("description", description);
        params.put("tag", tag);
        // test_mode is added only for a test broadcast.
        if( test )
            params.put("test_mode", "true");
        
		AsyncHttpClient client = new AsyncHttpClient();
        client.post(START_URL, params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						try {
							String str = new String(responseBody, "UTF-8");
							// A body that cannot be decoded goes to publishFailure with a plain
							// Throwable, so the status is 0 and the key is kept.
							publishSuccess(str);
						} catch (Exception e) {
							publishFailure(new Throwable());
						}
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						publishFailure(error);
                    }
                }
        );
        
        Log.d(LOG_TAG, "api start task");
	}

	/**
	 * Same parsing and RTMP URL joining as Api.publishSuccess, but the dialog and listener are
	 * called directly, and the stream name and URL are logged.
	 */
	private void publishSuccess(String jsonstr) {
		Log.d(LOG_TAG, "broadcast "+jsonstr);
		try {
            JSONObject json = new JSONObject(jsonstr);
            String stream_name = json.getString("stream_name");
            String host_url = json.getString("host_url");
            String instance = json.getString("instance");
            String rtmp_url = host_url+"/"+instance;
			if ( json.has("warn_message") ) {
	            String warn_message = json.getString("warn_message");
                activity.getDialog().showAlertDialog(warn_message);
			}
			if (stream_name != null && !stream_name.equals("")) {
	            Log.d(LOG_TAG, "stream_name:"+stream_name);
	            Log.d(LOG_TAG, "rtmp url:"+rtmp_url);
	            if ( listener != null ) listener.onPublish(rtmp_url, stream_name);
	            return ;
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "publish error:"+e.getMessage());
		}
		if ( listener != null ) listener.onPublishError();
	}

	/**
	 * Only status 400 clears the stored api key. For example, 401 or a network error with status 0
	 * keeps the key, and both still report onPublishError.
	 */
	private void publishFailure(Throwable error) {
		int status = 0; 
		if(error instanceof HttpResponseException) {   
			status = ((HttpResponseException) error).getStatusCode();   
		} 
		if(status==400)
			logout();
		if ( listener != null ) listener.onPublishError();
		Log.e(LOG_TAG, "publish error status:"+status);
	}

	/**
	 * An empty or removed key counts as not logged in.
	 */
	public boolean hasApiKey() {
		String apikey = loadApikey() ;
		return apikey != null && !apikey.equals("") ;
	}
	public String getAccessKey() {
		return loadPreferences("accesskey","");
	}
	private void SaveAccessKey(String accesskey) {
		savePreferences("accesskey", accesskey);
	}
	public String getApikey() {
		return loadApikey();
	}
	private String loadApikey() {
		return loadPreferences("apikey","");
	}
	private void SaveApikey(String apikey) {
		savePreferences("apikey", apikey);
	}
	private void saveUserName(String username){
		savePreferences("username",username);
	}
	public String loadUserName(){
		// Reads the same default preferences and key that saveUserName writes.
		return PreferenceManager.getDefaultSharedPreferences(activity).getString("username","");
	}
	public void saveTitle(String title){
		savePreferences("title",title);
	}
	public String loadTitle(){
		return loadPreferences("title","");
	}
	public void saveDescription(String description){
		savePreferences("description",description);
	}
	public String loadDescription(){
		return loadPreferences("description","");
	}
	public void saveTag(String tag){
		savePreferences("tag",tag);
	}
	public String loadTag(){
		// If no tag has been saved yet, "Android" is returned.
		return loadPreferences("tag","Android");
	}
	/**
	 * commit writes synchronously. A null value removes the key, which logout relies on.
	 */
	private void savePreferences(String key, String value){
    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
    	SharedPreferences.Editor editor = sharedPref.edit();
  		editor.putString(key, value);
  		editor.commit();
	}
	private String loadPreferences(String key, String def){
    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
  		return sharedPref.getString(key,def);
	}
}
