/*
 * Stores the app's broadcast settings and toggles in the default SharedPreferences of the given
 * context, with one getter and one setter per key. Every save commits synchronously before
 * returning. Stream keys and channels are kept per service by adding the service name to the end
 * of the key.
 */
package net.dorlelio.android.cavecast;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Preference {
	Context context;
	SharedPreferences sp;
	public Preference(Context context) {
		this.context = context;
		this.sp = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * A missing entry reads as "{}", and malformed JSON falls back to an empty object, so callers
	 * always get an object.
	 */
	JSONObject loadBroadcastParam() {
		JSONObject retval = null;
		try {
			String jsonstr = sp.getString("BroadcastParam", "{}");
			retval = new JSONObject(jsonstr);
		} catch (JSONException e) {
			retval = new JSONObject();
		}
		return retval;
	}

	String loadBroadcastTitle() {
		return sp.getString("BroadcastTitle", "");
	}

	String loadBroadcastDescription() {
		return sp.getString("BroadcastDescription", "");
	}

	String loadBroadcastTag() {
		return sp.getString("BroadcastTag", "Android");
	}

	int loadBroadcastType() {
		return sp.getInt("BroadcastType", 0);
	}

	/**
	 * Writes all four fields through one editor so that a single commit stores them together.
	 */
	void saveBroadcastParam(String title, String desc, String tag, int type) {
		SharedPreferences.Editor et = sp.edit();
		et.putString("BroadcastTitle", title);
		et.putString("BroadcastDescription", desc);
		et.putString("BroadcastTag", tag);
		et.putInt("BroadcastType", type);
		et.commit();
	}

	void saveBroadcastService(String service) {
		SharedPreferences.Editor et = sp.edit();
		et.putString("BroadcastService", service);
		et.commit();
	}


	String loadBroadcastService() {
		// With nothing saved the service is "cavetube", and the per-service keys below use that
		// name as their suffix.
		return sp.getString("BroadcastService", "cavetube");
	}

	/**
	 * For example, service "abc" stores under "BroadcastStreamKey_abc", so a key saved for one
	 * service is not returned for another.
	 */
	void saveBroadcastStreamKey(String streamKey, String service) {
		SharedPreferences.Editor et = sp.edit();
		et.putString("BroadcastStreamKey_" + service, streamKey);
		et.commit();
	}

	String loadBroadcastStreamKey(String service) {
		return sp.getString("BroadcastStreamKey_" + service, "");
	}

	void saveBroadcastChannel(String channel, String service) {
		SharedPreferences.Editor et = sp.edit();
		et.putString("BroadcastChannel_" + service, channel);
		et.commit();
	}

	String loadBroadcastChannel(String service) {
		return sp.getString("BroadcastChannel_" + service, "");
	}


	boolean loadUseTts() {
		return sp.getBoolean("Tts", false);
	}

	void saveUseTts(boolean tts) {
		SharedPreferences.Editor et = sp.edit();
		et.putBoolean("Tts", tts);
		et.commit();
	}


	//ミュートの状態(マイクのミュート)
	void saveMuteState(boolean mute) {
		// commit() writes synchronously; its success flag is ignored here, as in every save in
		// this class.
		sp.edit().putBoolean("Mute", mute).commit();
	}

	boolean loadMuteState() {
		return sp.getBoolean("Mute", false);
	}

	//オートフォーカスの状態
	void saveAFState(boolean autoFocus) {
		sp.edit().putBoolean("AutoFocus", autoFocus).commit();
	}

	boolean loadAFState() {
		return sp.getBoolean("AutoFocus", false);
	}

	/**
	 * Defaults to false, so a fresh install reads as not broadcasting.
	 */
	boolean loadBroadcastState() {
		return sp.getBoolean("Broadcasing", false);
	}

	void saveBroadcastState(boolean bool) {
		sp.edit().putBoolean("Broadcasing", bool).commit();
	}

	void saveOrientationPortrait(boolean portrait) {
		sp.edit().putBoolean("Portrait", portrait).commit();
	}

	/**
	 * Defaults to true when unset, as does the Bluetooth flag.
	 */
	boolean loadOrientationPortrait() {
		return sp.getBoolean("Portrait", true);
	}


	/**
	 * The parameter is stored as the disable flag, so true means the preview is off.
	 */
	void savePreviewDisable(boolean preview) {
		SharedPreferences.Editor et = sp.edit();
		et.putBoolean("PreviewDisable", preview);
		et.commit();
	}

	public boolean loadPreviewDisable() {
		return sp.getBoolean("PreviewDisable", false);
	}


	public void saveUserName(String username) {
		sp.edit().putString("UserName", username).commit();
	}


	public String loadUserName() {
		return sp.getString("UserName", "");
	}


	public void saveUseBluetooth(boolean bluetooth) {
		SharedPreferences.Editor et = sp.edit();
		et.putBoolean("Bluetooth", bluetooth);
		et.commit();
	}

	public boolean loadUseBluetooth() {
		return sp.getBoolean("Bluetooth", true);
	}
}
