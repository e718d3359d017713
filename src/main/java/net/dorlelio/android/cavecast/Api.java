/*
 * Handles login, broadcast start and websocket access-key requests against a remote HTTP API, and
 * stores the resulting keys and the last broadcast fields in the app's default SharedPreferences.
 * Each request is sent asynchronously with OkHttp, and its callback runs off the main thread.
 * Listener and dialog notifications go through the on* helpers, which post to the activity's
 * handler. The usual order is: login stores an api key, publish sends that key and reports an RTMP
 * URL and stream name, and websocketReady stores a fresh access key before asking the activity to
 * start its websocket.
 */
package net.dorlelio.android.cavecast;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;

import net.dorlelio.android.cavecast.listener.OnApiListener;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class Api {
	static final String LOG_TAG = "CaveCastApi";
	/**
	 * Sent as the "devkey" form field in both the login and the start requests.
	 */
	static final String devkey = "YOUR_DEVKEY";
	private MainActivity activity ;
	private OnApiListener listener = null ;
	/**
	 * Each endpoint can be overridden through a JVM system property; otherwise the default given
	 * here is used.
	 */
	private static final String ACCESSKEY_URL = System.getProperty("cavecast.accesskeyUrl", "http://ws.cavelis.net:3000/accesskey");
	private static final String LOGIN_URL = System.getProperty("cavecast.loginUrl", "https://www.cavelis.net/api/auth");
	private static final String START_URL = System.getProperty("cavecast.startUrl", "https://www.cavelis.net/api/start");
	
	public Api(MainActivity activity) {
		this.activity = activity ;
	}
	
	/**
	 * Posted runnables read this field only when they run, so a notification already queued is
	 * dropped if removeListener runs first.
	 */
	public void setListener(OnApiListener listener){
		this.listener = listener ;
	}
	public void removeListener(){
		this.listener = null ;
	}

	public String getDevKey() {
		return devkey;
	}

	/**
	 * Passing null to putString removes the entry, so later loads return the empty default and
	 * hasApiKey becomes false.
	 */
	private void logout(){
		Log.d(LOG_TAG, "logout");
		SaveApikey(null);
	}

	public void websocketReady(final String stream_name) {
		Log.d(LOG_TAG, "accesskey");
        // If encoding throws, the query value is left empty and the request is still sent.
        String api_url = ACCESSKEY_URL+"?key=" ;
        try{
        	api_url += URLEncoder.encode(getAccessKey(),"UTF-8");
        }catch(Exception e){}
		//Http Request Creation
        OkHttpClient httpClient = new OkHttpClient.Builder().build();
        Request request = new Request.Builder()
                .url(api_url)
                .get()
                .build();
        //Request Execution
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            	onAccessKeyError();
            }

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// The body is read in full on the OkHttp worker thread.
				String accesskey_str = response.body().string();
	            try {
	            	// A body that is not JSON, or has no accessKey, throws and ends in the catch,
	            	// so both cases report onAccessKeyError.
	            	String accesskey = (new JSONObject(accesskey_str)).getString("accessKey");
					if (accesskey != null) {
						// The key is stored before startWebsocket is posted, so any later
						// getAccessKey call returns this new value.
						SaveAccessKey(accesskey);
						onAccessKey(stream_name);
					} else {
						onAccessKeyError();
					}
				} catch (Exception e) {
					onAccessKeyError();
				}
			}
        });
	}

	/**
	 * This and the helpers below run their work on the activity's handler, so the activity and
	 * listener are never touched from the OkHttp thread.
	 */
	void onAccessKey(final String stream_name){
		activity.getHandler().post(new Runnable() {
			@Override
			public void run() {
		        activity.startWebsocket(stream_name);
			}
		});
	}
	void onAccessKeyError(){
		activity.getHandler().post(new Runnable() {
			@Override
			public void run() {
				if ( listener != null ) listener.onAccessKeyError();
			}
		});
	}
	void onPublishError(){
		activity.getHandler().post(new Runnable() {
			@Override
			public void run() {
				if ( listener != null ) listener.onPublishError();
			}
		});
	}
	void onLoginError(){
		activity.getHandler().post(new Runnable() {
			@Override
			public void run() {
				if ( listener != null ) listener.onLoginError();
			}
		});
	}
	/**
	 * A successful login opens the broadcast dialog directly; the listener is not told.
	 */
	void onLogin(){
		activity.getHandler().post(new Runnable() {
			@Override
			public void run() {
				activity.getDialog().showBroadcastDialog();
			}
		});
	}
	/**
	 * Shown whenever the start response has a warning, whether the publish then succeeds or fails.
	 */
	void onWarnMessage(final String message){
		activity.getHandler().post(new Runnable() {
			@Override
			public void run() {
				activity.getDialog().showAlertDialog(message);
			}
		});
	}
	void onPublish(final String rtmp_url, final String stream_name){
		activity.getHandler().post(new Runnable() {
			@Override
			public void run() {
				if ( listener != null ) listener.onPublish(rtmp_url, stream_name);
			}
		});
	}
	/**
	 * The username is saved before the request is sent, so it is kept even if login fails. A
	 * network failure is reported through onPublishError, not onLoginError.
	 */
	public void login(final String username, final String password) {
		Log.d(LOG_TAG, "login");
		saveUserName(username);
		//Http Request Parameter
		RequestBody formBody = new FormBody.Builder()
					.add("devkey", devkey)
					.add("mode", "login")
					.add("user", username)
					.add("pass", password)
					.build();
        //Http Request Creation
        Request request = new Request.Builder()
                .url(LOGIN_URL)
                .post(formBody)
                .build();
        //Request Execution
        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            	onPublishError();
            }
			@Override
			public void onResponse(Call call, Response response) throws IOException {
	            try {
					int statusCode = response.code();
		            String str = response.body().string();

					// For example, 401 clears the stored api key and reports onLoginError.
					if(400 <= statusCode && statusCode < 500){
						Log.e(LOG_TAG, "login error:"+statusCode+" "+str);
						logout();
						onLoginError();
						return ;
					}
					// For example, 503 reports onPublishError and leaves any stored api key in
					// place.
					if (500 <= statusCode) {
						Log.e(LOG_TAG, "login error:"+statusCode+" "+str);
						onPublishError();
						return ;
					}
					
					// the body carries the api key, so it is not logged
					Log.d(LOG_TAG, "login response");
		            // If the body is not JSON or has no apikey, it throws and falls through to
		            // logout and onLoginError below.
		            JSONObject json = new JSONObject(str);
		            String apikey = json.getString("apikey");
		            SaveApikey(apikey);
					// The key is read back from preferences, so a saved empty string counts as no
					// key.
					if ( hasApiKey() ) {
						activity.getPreference().saveUserName(username);
						onLogin();
						return ;
					}
				} catch (Exception e) {
					Log.e(LOG_TAG, "login error:"+e.getMessage());
				}
	            // Reached after any exception, or when the returned key was empty.
	            logout();
				onLoginError();
			}
        });
	}

	//creates Entity
    private RequestBody createRequestBody(String title, String description, String tag, boolean test){
    	// The title must not be null. An empty title is sent as "no title".
    	if ( title.equals("") )
    		title = "no title" ;
    	String apikey = loadApikey() ;
    	RequestBody formBody;
    	
    	// The stream key and channel are looked up for whichever service is currently selected.
    	String service = activity.getPreference().loadBroadcastService();
    	String stream_key = activity.getPreference().loadBroadcastStreamKey(service);
    	String channel = activity.getPreference().loadBroadcastChannel(service);
    	
    	// Any other service value, including null, takes this branch and adds the service, stream
    	// key and channel fields.
    	if(!"cavetube".equals(service)){
	    	//creates Entity
			formBody = new FormBody.Builder()
						.add("devkey", devkey)
						.add("apikey", apikey)
						.add("stream_service", service)
						.add("stream_key", stream_key)
						.add("channel", channel)
						.add("title", title)
						.add("description", description)
						.add("tag", tag)
						.build();
			// Test mode rebuilds the same fields and adds test_mode=true.
			if( test ){
				formBody = new FormBody.Builder()
						.add("devkey", devkey)
						.add("apikey", apikey)
						.add("stream_service", service)
						.add("stream_key", stream_key)
						.add("channel", channel)
						.add("title", title)
						.add("description", description)
						.add("tag", tag)
						.add("test_mode", "true")
						.build();
			} 
    	}else{
    		//creates Entity
			formBody = new FormBody.Builder()
						.add("devkey", devkey)
						.add("apikey", apikey)
						.add("title", title)
						.add("description", description)
						.add("tag", tag)
						.build();
			if( test ){
				formBody = new FormBody.Builder()
						.add("devkey", devkey)
						.add("apikey", apikey)
						.add("title", title)
						.add("description", description)
						.add("tag", tag)
						.add("test_mode", "true")
						.build();
			} 
    	}
    	return formBody;
    }	
    
	/**
	 * The three fields are saved as typed, before createRequestBody swaps in the default title, so
	 * an empty title is stored as "".
	 */
	public void publish(String title, String description, String tag, boolean test) {
		Log.d(LOG_TAG, "publish");
		saveTitle(title);
		saveDescription(description);
		saveTag(tag);
		
        //creates Entity
		RequestBody formBody = createRequestBody(title, description, tag, test);
        Request request = new Request.Builder()
                .url(START_URL)
                .post(formBody)
                .build();
        OkHttpClient client = new OkHttpClient();
        
		client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            	onPublishError();
            }
			@Override
			public void onResponse(Call call, Response response) throws IOException {
	            // The body is read whatever the status is.
	            String str = response.body().string();
				// publishSuccess reports its own errors, so a refused key is cleared before it runs.
				if(response.code()==400)
					logout();
				// publishSuccess runs for every status, so a 400 body without stream_name ends in
				// onPublishError there.
				try {
					publishSuccess(str);
				} catch (Exception e) {
					onPublishError();
				}
			}
        });
	}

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
	            onWarnMessage(warn_message);
			}
			if (stream_name != null && !stream_name.equals("")) {
				onPublish(rtmp_url, stream_name);
				return ;
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "publish error:"+e.getMessage());
		}
		onPublishError();
	}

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
	/**
	 * Reads the same default preferences and key that saveUserName writes.
	 */
	public String loadUserName(){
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
	/**
	 * If no tag has been saved yet, "Android" is returned.
	 */
	public String loadTag(){
		return loadPreferences("tag","Android");
	}
	/**
	 * commit writes synchronously on the calling thread, which is the OkHttp worker when called
	 * from a response callback.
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
