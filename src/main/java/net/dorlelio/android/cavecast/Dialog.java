/*
 * Builds and shows the app's modal dialogs for MainActivity: a plain alert, license info,
 * settings, posting a comment, ban or unban of a comment, stopping a broadcast, setting up a
 * broadcast, and login. Each show method inflates a layout and stores the views it needs in fields
 * of the shared Gui object. It then builds an AlertDialog whose listeners read those fields back
 * and call into the activity's Preference, Api, websocket or main handler. Because every call
 * overwrites the same Gui fields, listeners see the views of the most recently shown dialog of
 * that kind. The broadcast dialog hands off to the login dialog when Api reports no API key.
 */
package net.dorlelio.android.cavecast;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.dorlelio.android.cavecast.media.EncodeType;
import net.dorlelio.android.cavecast.media.Encoder;

public class Dialog {
	private MainActivity activity;
	/**
	 * Taken once in the constructor, so every dialog writes its views into the Gui that the
	 * activity returned at that moment.
	 */
	private Gui gui;
	public Dialog(MainActivity activity){
		this.activity = activity;
		this.gui = activity.getGui();
	}
	/**
	 * A single OK button with a null listener, so pressing it only closes the alert.
	 */
	void showAlertDialog(String message) {
		new AlertDialog.Builder(this.activity)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle("Alert")
		.setMessage(message)
		.setPositiveButton("OK", null)
		.show();
	}
	/**
	 * Inflates the about layout, makes four of its TextViews clickable, and keeps the resulting
	 * dialog in gui.licenseDialog. The empty OK listener adds nothing beyond the default close.
	 */
	void showLicenseDialog() {
		LayoutInflater factory = LayoutInflater.from(this.activity);
		// レイアウトファイルを指定します。
		View licenseView =
		factory.inflate(R.layout.about,gui.getViewGroup(R.id.layout_about_root));
		//TextViewを表示
		gui.linkMyTextView = gui.getTextView(licenseView, R.id.myCodeTextView6);
		gui.linkJavaCVTextView = gui.getTextView(licenseView, R.id.javacvCodeTextView4);
		gui.linkWebsocketTextView = gui.getTextView(licenseView, R.id.websocketCodeTextView7);
		gui.linkWebsocketTextView2 = gui.getTextView(licenseView, R.id.websocketCodeTextView9);
		//URLに変換
		Linkify.addLinks(gui.linkMyTextView, Linkify.ALL);
		Linkify.addLinks(gui.linkJavaCVTextView, Linkify.ALL);
		Linkify.addLinks(gui.linkWebsocketTextView, Linkify.ALL);
		Linkify.addLinks(gui.linkWebsocketTextView2, Linkify.ALL);
		// ダイアログを作成して表示します。
		this.gui.licenseDialog =
		new AlertDialog.Builder(this.activity)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(activity.resourceIDToString(R.string.menu_about_license))
		.setView(licenseView)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).show();
	}
	/**
	 * Both preferences are read before the layout is inflated so the checkboxes open showing the
	 * stored values rather than their layout defaults.
	 */
	void showSettingDialog(String ip) {
		final boolean useTts = this.activity.getPreference().loadUseTts();
		final boolean useBluetooth =this.activity.getPreference().loadUseBluetooth();
		// LayoutInflater取得
		LayoutInflater factory = LayoutInflater.from(this.activity);
		// レイアウトファイルを指定します。
		View settingView =
		factory.inflate(R.layout.setting_dialog,
		gui.getViewGroup(R.id.layout_setting_root));
		// チェックボックス(Bluetooth)を表示
		this.gui.useBluetoothCheckBox = this.gui.getCheckBox(settingView,R.id.useBluetoothCheckBox01);
		this.gui.useBluetoothCheckBox.setChecked(useBluetooth);
		// チェックボックス(TTS)を表示
		this.gui.useTtsCheckBox = this.gui.getCheckBox(settingView,R.id.useTtsCheckBox1);
		this.gui.useTtsCheckBox.setChecked(useTts);
		// ダイアログを作成して表示します。
		this.gui.settingDialog =
		new AlertDialog.Builder(this.activity)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(activity.resourceIDToString(R.string.menu_app_settings))
		.setView(settingView)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, int whichButton) {
				// The dialog is hidden at once; it is dismissed only after the worker thread has
				// finished its saves.
				Dialog.this.gui.settingDialog.hide();
				// The checkbox fields belong to the most recently shown settings dialog, so they
				// are read here, before another settings dialog can replace them.
				final boolean tts = Dialog.this.gui.useTtsCheckBox.isChecked();
				final boolean bluetooth =Dialog.this.gui.useBluetoothCheckBox.isChecked();
				// The two saves, the onSettingChanged call and dismiss run in that order on one
				// new thread. The handler is therefore notified only after both values are stored.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Dialog.this.activity.getPreference().saveUseTts(tts);
						Dialog.this.activity.getPreference().saveUseBluetooth(bluetooth);
						Dialog.this.activity.getMainHandler().onSettingChanged();
						dialog.dismiss();
					}
				}).start();
			}
		})
		.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
			// Cancel closes the dialog without saving; the checkbox states are simply dropped.
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).show();
	}
	/**
	 * Inflates the post layout, keeps its text field in gui.postEditText, and on OK sends the text
	 * over the activity's websocket.
	 */
	public void showPostDialog() {
		LayoutInflater factory = LayoutInflater.from(this.activity);
		// レイアウトファイルを指定します。
		View broadcastView =
		factory.inflate(R.layout.post_dialog, (ViewGroup) this.activity.findViewById(R.id.layout_post_root));
		this.gui.postEditText = (EditText) broadcastView.findViewById(R.id.postEditText);
		// ダイアログを作成して表示します。
		this.gui.postDialog = new AlertDialog.Builder(this.activity)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle("Post")
		.setView(broadcastView)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String msg = gui.postEditText.getText().toString();
				String name =activity.getPreference().loadUserName();
				// Nothing is sent when there is no websocket or the text is empty. The dialog is
				// dismissed in both cases, so an empty post just closes it.
				if(activity.getWebsocket()!=null && !msg.equals("")){
					Api api = activity.getApi();
					String apikey =api.getApikey();
					activity.getWebsocket().send(name,msg,apikey);
				}
				gui.postDialog.dismiss();
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})
		.show();
	}
	/**
	 * is_ban tells whether the comment is currently banned. True gives the unban message and calls
	 * unbanComment; false gives the ban message and calls banComment.
	 */
	public void showCommentMenuDialog(final String num, final boolean is_ban){
		// The regex replaces each literal ${num} placeholder in the resource text with num. For
		// example, a text containing "${num}" and num "12" ends up showing "12" in its place.
		String msg = activity.resourceIDToString(R.string.comment_ban_msg).replaceAll("\\$\\{num\\}",num);
		if(is_ban) msg = activity.resourceIDToString(R.string.comment_unban_msg).replaceAll("\\$\\{num\\}",num);
		// ダイアログを作成して表示します。
		AlertDialog postDialog = new AlertDialog.Builder(this.activity)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle("BAN")
		.setMessage(msg)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if(is_ban){
					activity.unbanComment(num);
				}else{
					activity.banComment(num);
				}
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})
		.show();
		//CANCELした時(back)
		postDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
	}
	/**
	 * Asks for confirmation before stopping. OK calls stopEncode only, while Cancel and the back
	 * key both re-enable the broadcast menu instead.
	 */
	public void showBroadendDialog() {
		// ダイアログを作成して表示します。
		AlertDialog postDialog = new AlertDialog.Builder(this.activity)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle("Stop")
		.setMessage(activity.resourceIDToString(R.string.broadcast_stop_msg))
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				activity.stopEncode();
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				activity.broadcastMenuEnable(true);
			}
		})
		.show();
		//CANCELした時(back)
		postDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				activity.broadcastMenuEnable(true);
			}
		});
	}
	/**
	 * Builds the broadcast setup dialog: title, description and tags, the target service with its
	 * stream key and channel, the bitrate, a test flag and a rule checkbox. Stream key and channel
	 * are stored per service, keyed by the service name.
	 */
	public void showBroadcastDialog(){
		LayoutInflater factory = LayoutInflater.from(this.activity);
		//レイアウトファイルbroadcast_dialog.xmlを指定
		View broadcastView =
		factory.inflate(R.layout.broadcast_dialog, (ViewGroup) this.activity.findViewById(R.id.layout_broadcast_root));
		// The three text fields are pre-filled from the values saved by the last OK press.
		final Preference pref = this.activity.getPreference();
		this.gui.titleEditText = (EditText) broadcastView.findViewById(R.id.titleEditText);
		this.gui.descriptionEditText = (EditText) broadcastView.findViewById(R.id.descriptionEditText);
		this.gui.tagEditText = (EditText) broadcastView.findViewById(R.id.tagEditText);
		this.gui.titleEditText.setText(pref.loadBroadcastTitle());
		this.gui.descriptionEditText.setText(pref.loadBroadcastDescription());
		this.gui.tagEditText.setText(pref.loadBroadcastTag());
		//ビットレートSpinnerをbroadcast_dialog.xmlから取得
		this.gui.bitrateSpinner = this.gui.getSpinner(broadcastView, R.id.bitrateSpinner);
		this.gui.testCheckBox = this.gui.getCheckBox(broadcastView, R.id.testCheckBox);
		this.gui.serviceSpinner = this.gui.getSpinner(broadcastView, R.id.serviceSpinner);
		this.gui.streamEditText =(EditText)broadcastView.findViewById(R.id.StreamKeyEditText);
		this.gui.channelEditText = (EditText)broadcastView.findViewById(R.id.ChannelEditText);
		this.gui.optionLayout1 = (LinearLayout)broadcastView.findViewById(R.id.BroadcastOption1);
		this.gui.optionLayout2 = (LinearLayout)broadcastView.findViewById(R.id.BroadcastOption2);
		this.gui.channelIdTextView = (TextView)broadcastView.findViewById(R.id.ChannelIdTextView);
		//イベントを登録
		this.gui.streamEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					String service = activity.getPreference().loadBroadcastService();
					activity.getPreference().saveBroadcastStreamKey(gui.streamEditText.getText().toString(),service);
				}
			}
		});
		this.gui.channelEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					String service = activity.getPreference().loadBroadcastService();
					activity.getPreference().saveBroadcastChannel(gui.channelEditText.getText().toString(),service);
				}
			}
		});
		//配信サービスを選択
		final ArrayAdapter<String> serviceAdapter = new ArrayAdapter<String>(this.activity,android.R.layout.simple_spinner_item);
		//サービス選択肢を追加
		serviceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		serviceAdapter.add("cavetube");
		serviceAdapter.add("youtube");
		serviceAdapter.add("twitch");
		serviceAdapter.add("mixer");
		//サービスをセット
		this.gui.serviceSpinner.setAdapter(serviceAdapter);
		//サービスを選択イベント追加
		this.gui.serviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, //選択されたアイテムのあるAdapterView
				View view, //選択されたアイテムのView
				int position, //選択されたアイテムのindex
				long id //選択されたアイデム行のID
			) {
				// For example, switching from youtube to twitch saves the visible key and channel
				// under youtube, then fills the fields with twitch's stored values.
				String service = activity.getPreference().loadBroadcastService();
				activity.getPreference().saveBroadcastChannel(gui.channelEditText.getText().toString(),service);
				activity.getPreference().saveBroadcastStreamKey(gui.streamEditText.getText().toString(),service);
				String selectedService = serviceAdapter.getItem(position);
				// Cavetube hides both option rows and clears the fields. Every other service shows
				// them and loads its own stored values.
				if(selectedService.equals("cavetube")){
					gui.optionLayout1.setVisibility(View.GONE);
					gui.optionLayout2.setVisibility(View.GONE);
					// Cavetube hides both option rows and clears the fields. Switching away from
					// it later therefore stores empty strings under "cavetube".
					gui.streamEditText.setText("");
					gui.channelEditText.setText("");
				}else{
					gui.optionLayout1.setVisibility(View.VISIBLE);
					gui.optionLayout2.setVisibility(View.VISIBLE);
					String streamKey =activity.getPreference().loadBroadcastStreamKey(selectedService);
					String channel =activity.getPreference().loadBroadcastChannel(selectedService);
					gui.streamEditText.setText(streamKey);
					gui.channelEditText.setText(channel);
					// Only youtube labels the second field as a channel; twitch and mixer label it
					// as a user name.
					if(selectedService.equals("youtube")){
						gui.channelIdTextView.setText(R.string.broadcast_channel);
					}else{
						gui.channelIdTextView.setText(R.string.broadcast_username);
					}
				}
				activity.getPreference().saveBroadcastService(selectedService);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		//サービスのデフォルトを読み込み
		for(int i=0;i<serviceAdapter.getCount();i++){
			String service = pref.loadBroadcastService();
			if(service!=null && service.equals(serviceAdapter.getItem(i))){
				this.gui.serviceSpinner.setSelection(i);
				this.gui.streamEditText.setText(pref.loadBroadcastStreamKey(service));
				this.gui.channelEditText.setText(pref.loadBroadcastChannel(service));
			}
		}
		final ArrayAdapter<String> bitrateAdapter =new ArrayAdapter<String>(this.activity,android.R.layout.simple_spinner_item);
		//ビットレートの選択肢を追加
		bitrateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Six bitrate choices are added with labels from EncodeType that depend on orientation.
		// The spinner position is used directly as the encode type number, and the saved broadcast
		// type chosen next is taken as a position in this list.
		for(int i=0;i<6;i++) bitrateAdapter.add(EncodeType.getString(this.activity.isPortrait(),i));
		//ビットレートSpinnerに選択肢をセット
		this.gui.bitrateSpinner.setAdapter(bitrateAdapter);
		//ビットレートの選択イベント追加
		this.gui.bitrateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			// Selecting an item writes the position into the static Encoder.encodeTypeNum right
			// away. The encoder setting therefore changes even if the dialog is later cancelled.
			@Override
			public void onItemSelected(AdapterView<?> parent, //選択されたアイテムのあるAdapterView
				View view, //選択されたアイテムのView
					   int position, //選択されたアイテムのindex
					   long id //選択されたアイデム行のID
			){
				//エンコードビットレートを選択した値に変更
				Encoder.encodeTypeNum = position;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		//ビットレートSpinnerにデフォルトを設定
		this.gui.bitrateSpinner.setSelection(pref.loadBroadcastType());
		AlertDialog oldDialog = gui.broadcastDialog;
		//ダイアログを作成して表示
		this.gui.broadcastDialog = new AlertDialog.Builder(this.activity)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle("Broadcast")
		.setView(broadcastView)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() { //OKボタンが押された
			// Saves all entered values, then publishes with the title, description, tag and test
			// flag if Api holds an API key. Without a key it opens the login dialog, and publish
			// is not called on that path.
			public void onClick(DialogInterface dialog,int whichButton ) {
				final String title = gui.titleEditText.getText().toString();
				final String description = gui.descriptionEditText.getText().toString();
				final String tag = gui.tagEditText.getText().toString();
				final int type = gui.bitrateSpinner.getSelectedItemPosition();
				final boolean test = gui.testCheckBox.isChecked();
				// The bitrate position is saved here as the broadcast type, which is what
				// loadBroadcastType restores as the default next time.
				activity.getPreference().saveBroadcastParam(title,description,tag,type);
				String service = serviceAdapter.getItem(gui.serviceSpinner.getSelectedItemPosition());
				activity.getPreference().saveBroadcastService(service);
				activity.getPreference().saveBroadcastChannel(gui.channelEditText.getText().toString(),service);
				activity.getPreference().saveBroadcastStreamKey(gui.streamEditText.getText().toString(),service);
				if(!activity.getApi().hasApiKey()){ //ApiKeyが無ければ
					activity.getDialog().showLoginDialog(); //ログインダイアログ表示
				}else{ //Apiがあれば配信
					activity.getApi().publish(title,description,tag,test);
				}
				gui.broadcastDialog.dismiss(); //ダイアログを閉じる
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) { //キャンセルボタンが押された
				//ポップアップメニューを有効にする
				activity.broadcastMenuEnable(true); //ポップアップメニューを有効にする
			}
		})
		.show(); //ダイアログを表示する
		//CANCELした時(back)
		this.gui.broadcastDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				//ポップアップメニューを有効にする
				activity.broadcastMenuEnable(true); //ポップアップメニューを有効にする		
				}
		});
		//閉じた時
		this.gui.broadcastDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			// Dismissal happens after OK, Cancel and back alike. This listener therefore stores
			// the service, channel and stream key on every way out, even if no field lost focus.
			@Override
			public void onDismiss(DialogInterface dialog) {
				String service = serviceAdapter.getItem(gui.serviceSpinner.getSelectedItemPosition());
				activity.getPreference().saveBroadcastService(service);
				activity.getPreference().saveBroadcastChannel(gui.channelEditText.getText().toString(),service);
				activity.getPreference().saveBroadcastStreamKey(gui.streamEditText.getText().toString(),service);
			}
		});
		//PositiveButtonを取得
		this.gui.broadcastPositiveButton = this.gui.broadcastDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		//鯖に配信ボタンを一旦無効化
		if(this.gui.broadcastPositiveButton!=null) this.gui.broadcastPositiveButton.setEnabled(false);
		this.gui.ruleTextView = (TextView) broadcastView.findViewById(R.id.ruleTextView);
		this.gui.ruleTextView.setOnClickListener(new View.OnClickListener() {
			// Stores the current title and description in Api before handing the rules page URL to
			// an external activity through ACTION_VIEW.
			public void onClick(View v) {
				Api api = activity.getApi();
				api.saveTitle(gui.titleEditText.getText().toString());
				api.saveDescription(gui.descriptionEditText.getText().toString());
				Uri uri = Uri.parse("http://gae.cavelis.net/rule");
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				activity.startActivity(i);
			}
		});
		// チェックボックス
		this.gui.ruleCheckBox = (CheckBox) broadcastView.findViewById(R.id.ruleCheckBox);
		// チェックボックスが変化したときの処理
		this.gui.ruleCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			// Ticking the rule checkbox enables OK and unticking disables it again. This is the
			// only place in this class that turns OK back on.
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
				// チェック有り
				if(isChecked==true){
					gui.broadcastPositiveButton.setEnabled(true);
				}else{
				// チェック無し
					gui.broadcastPositiveButton.setEnabled(false);
				}
			}
		});
	}
	/**
	 * Shows the login form with the user ID pre-filled from Api.loadUserName(). OK passes the
	 * entered ID and password to Api.login, and Cancel or back re-enables the broadcast menu.
	 */
	public void showLoginDialog() {
		LayoutInflater factory = LayoutInflater.from(this.activity); //レイアウトインフレーター
		// レイアウトファイルを指定
		View loginView =
		factory.inflate(R.layout.login_dialog, (ViewGroup) this.activity.findViewById(R.id.layout_login_root));
		this.gui.userIDEditText = (EditText) loginView.findViewById(R.id.userIDEditText);
		this.gui.passwordEditText = (EditText) loginView.findViewById(R.id.passwordEditText);
		this.gui.userIDEditText.setText(this.activity.getApi().loadUserName()); //前回データを読み込む
		//ログインダイアログを作成して表示
		AlertDialog loginDialog = new AlertDialog.Builder(this.activity)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle("Login")
		.setView(loginView)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) { //OKボタンを押したら
				// The password is read from the field only at the moment OK is pressed and goes
				// straight to login; this class does not keep it anywhere.
				activity.getApi().login(
					gui.userIDEditText.getText().toString(), //ユーザID
					gui.passwordEditText.getText().toString() //パスワード
				); //SignIn
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) { //Cancel
				activity.broadcastMenuEnable(true); //ポップアップメニューを有効にする
			}
		}).show(); //ログインダイアログを表示
		//CANCELした時
		loginDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				activity.broadcastMenuEnable(true); //ポップアップメニューを有効にする
			}
		});
	}
}
