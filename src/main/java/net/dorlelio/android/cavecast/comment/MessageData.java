package net.dorlelio.android.cavecast.comment;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message from the comment socket, read from the JSON string that the service queues. A field
 * that the JSON lacks stays empty; a string that is not JSON gives an empty message.
 */
public class MessageData {
	static final String LOG_TAG = "CaveCastMessageData";

	public String mode = "";
	public String comment_num = "";
	public String name = "";
	public String message = "";
	public String icon = "";
	public boolean is_ban = false;

	public MessageData(String jsonstr) {
		try {
			JSONObject json = new JSONObject(jsonstr);
			mode = json.optString("mode");
			comment_num = json.optString("comment_num");
			name = json.optString("name");
			message = json.optString("message");
			icon = json.optString("user_icon");
			is_ban = json.optBoolean("is_ban");
		} catch (JSONException e) {
			Log.e(LOG_TAG, "message parse error " + e.getMessage());
		}
	}
}
