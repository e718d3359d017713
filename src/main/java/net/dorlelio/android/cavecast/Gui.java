/*
 * Wraps the main activity's status widgets and updates them from background code. Construction
 * looks up the views and hides most indicators. Callers then toggle those indicators, set texts
 * and show toasts, and each change is posted to a Handler so it runs on the handler's thread. A
 * display thread, started and stopped by the activity, polls the activity for frame rate and
 * volume. It refreshes the live and memory texts every two seconds and the volume bar every
 * quarter second. A transparent vertical seek bar sets the window brightness.
 */
package net.dorlelio.android.cavecast;

import android.app.AlertDialog;
import android.os.Handler;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

import net.dorlelio.android.cavecast.widget.VerticalSeekBar;

public class Gui {
	/**
	 * Prefix shown before the frame rate in the live text, giving for example "Live 30fps".
	 */
	String status = "Live";

	MainActivity activity;
	Handler handler;

	TextView linkWebsocketTextView;
	TextView linkWebsocketTextView2;
	TextView linkMyTextView;
	TextView linkJavaCVTextView;

	TextView afTextView;
	TextView btTextView;
	TextView memoryTextView;
	TextView ruleTextView;
	TextView ipCountTextView;
	TextView liveTextView;
	TextView channelIdTextView;

	Button postButton;
	Button broadcastButton;
	Button broadcastPositiveButton;

	AlertDialog licenseDialog;
	AlertDialog bbsInputDialog;
	AlertDialog broadcastDialog;
	AlertDialog postDialog;
	AlertDialog settingDialog;

	ProgressBar loadingBar;
	ProgressBar volumeBar;

	EditText streamEditText;
	EditText tagEditText;
	EditText descriptionEditText;
	EditText titleEditText;
	EditText channelEditText;
	EditText passwordEditText;
	EditText userIDEditText;
	EditText postEditText;

	ImageView muteImageView;

	Spinner bitrateSpinner;
	Spinner serviceSpinner;

	CheckBox previewCheckBox;
	CheckBox testCheckBox;
	CheckBox ruleCheckBox;
	CheckBox useBluetoothCheckBox;
	CheckBox useTtsCheckBox;

	RadioGroup cameraDirectionGroup;

	/**
	 * Current display loop, replaced on each start and interrupted on stop.
	 */
	Thread displayThread;

	VerticalSeekBar lightSeekBar;

	LinearLayout optionLayout1;
	LinearLayout optionLayout2;

	ViewGroup cameraViewLayout;

	/**
	 * Quarter-second tick count of the display loop, reset to zero on each start.
	 */
	long displayCounter = 0;
	long useMemory = 0;

	Gui(MainActivity activity) {
		this.activity = activity;
		// The handler binds to the looper of the thread running this constructor, so a Gui must be
		// built on the UI thread for the posted view updates to be legal.
		this.handler = new Handler();
		init();
	}

	/**
	 * Needs the activity's content view already set: a missing id gives null, and the next
	 * setVisibility call throws.
	 */
	void init() {
		postButton = (Button) activity.findViewById(R.id.postButton);
		postButton.setVisibility(View.GONE);

		liveTextView = (TextView) activity.findViewById(R.id.liveTextView);
		liveTextView.setVisibility(View.GONE);

		ipCountTextView = (TextView) activity.findViewById(R.id.websocketCodeTextView9);
		ipCountTextView.setVisibility(View.GONE);

		broadcastButton = getButton(R.id.broadcastButton);
		broadcastButton.setVisibility(View.GONE);

		liveTextView = getTextView(R.id.liveTextView);
		liveTextView.setVisibility(View.GONE);

		afTextView = getTextView(R.id.afTextView);
		afTextView.setVisibility(View.GONE);

		btTextView = getTextView(R.id.btTextView);
		btTextView.setVisibility(View.GONE);

		muteImageView = getImageView(R.id.muteImageView);
		muteImageView.setVisibility(View.GONE);

		memoryTextView = getTextView(R.id.memoryTextView01);
		memoryTextView.setVisibility(View.GONE);

		volumeBar = getProgressBar(R.id.volumeProgressBar);

		// Progress 100 is what the display loop sets for silence, so the bar starts at its resting
		// value.
		volumeBar.setProgress(100);


		lightSeekBar = getSeekBar(R.id.lightSeekBar1);
		lightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
				// The division by 100 treats progress 100 as full brightness, so a progress of 50
				// gives 0.5.
				lp.screenBrightness = lightSeekBar.getProgress() / 100.0f;
				activity.getWindow().setAttributes(lp);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		useBluetoothCheckBox = getCheckBox(R.id.useBluetoothCheckBox01);
		// Alpha 0 makes the seek bar invisible while it keeps its place in the layout, unlike
		// GONE.
		setAlphaForView(lightSeekBar, 0);
 	}


	/**
	 * A zero-length animation from and to the same alpha applies that alpha at once, and
	 * setFillAfter keeps it; without fillAfter the view would return to opaque when the animation
	 * ends.
	 */
	private void setAlphaForView(View v, float alpha) {
		AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
		animation.setDuration(0);
		animation.setFillAfter(true);
		v.startAnimation(animation);
	}

	public void setMute() {
		setVisibility(muteImageView, true);
	}

	public void setUnMute() {
		setVisibility(muteImageView, false);
	}

	public void setAutoFocus() {
		setVisibility(afTextView, true);
	}

	public void setManualFocus() {
		setVisibility(afTextView, false);
	}

	public void setBluetoothOn() {
		setVisibility(btTextView, true);
	}

	public void setBluetoothOff() {
		setVisibility(btTextView, false);
	}

	/**
	 * Integer division rounds each value down to whole megabytes before the ratio is taken; for
	 * example, 16 MB free of 64 MB gives "48/64MB (75%)".
	 */
	public static String getMemoryInfo() {
		DecimalFormat f1 = new DecimalFormat("#,###");
		DecimalFormat f2 = new DecimalFormat("##.#");
		long free = Runtime.getRuntime().freeMemory() / 1024 / 1024;
		long total = Runtime.getRuntime().totalMemory() / 1024 / 1024;
		long used = total - free;
		double ratio = (double) (used * 100) / total;
		String info = f1.format(used) + "/" + f1.format(total) + "MB" + " (" + f2.format(ratio) + "%)";
		return info;
	}

	/**
	 * Interrupting the previous thread makes it exit at its next sleep, so only one loop keeps
	 * writing to the widgets after a restart.
	 */
	void startDisplayThread() {
		if (displayThread != null) {
			displayThread.interrupt();
		}
		displayCounter = 0;
		displayThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The InterruptedException thrown from sleep is the only way out of this loop.
					while(true) {
						displayCounter++;
						Thread.sleep(250);
						// Every eighth 250 ms tick, which is every two seconds.
						if (displayCounter % 8 ==0) {
							int fps = activity.getFps();
							String memory = getMemoryInfo();
							setTextViewText(liveTextView, status + " " + fps + "fps");
							setTextViewText(memoryTextView, memory);
						}
						// 音量をdBに変換し、-60〜-10dBの範囲をバーの値にする
						int val = (int)(20.0 * Math.log10(activity.getVolume() / 32767.0));
						// A volume of 0 gives negative infinity dB, which the int cast turns into
						// the smallest int; this clamp raises it to -60.
						if (val < -60) {
							val = -60;
						}
						if (val > -10) {
							val = -10;
						}
						// Maps -60..-10 dB onto 0..100, and the bar then shows 100 minus that
						// value. For example, a volume of 3277 (about a tenth of 32767) gives -20
						// dB; adding 60 gives 40, times 100 over 50 gives 80, so the bar is set to
						// 20. At -10 dB or louder the bar is 0.
						val+=60;
						val*=100;
						val/=50;
						setProgressValue(volumeBar, 100-val);
					}
				} catch (InterruptedException e) {
				}
			}
		});
		displayThread.start();
	}

	void stopDisplayThread() {
		if (displayThread != null) {
			displayThread.interrupt();
		}
		// Leaves the bar at its silent value of 100.
		setProgressValue(volumeBar, 100);
	}

	/**
	 * Posting lets callers on any thread use this. Hidden views use GONE, which also frees their
	 * layout space.
	 */
	void setVisibility(final View view, final boolean visible) {
		handler.post(new Runnable() {
			public void run() {
				if (visible) {
					view.setVisibility(View.VISIBLE);
				} else {
					view.setVisibility(View.GONE);
				}
			}
		});
	}

	void setTextViewText(final TextView textView, final String text) {
		handler.post(new Runnable() {
			public void run() {
				textView.setText(text);
			}
		});
	}

	void setButtonText(final Button button, final String text) {
		handler.post(new Runnable() {
			public void run() {
				button.setText(text);
			}
		});
	}

	void setButtonEnable(final Button button, final boolean enable) {
		handler.post(new Runnable() {
			public void run() {
				button.setEnabled(enable);
			}
		});
	}

	void setProgressValue(final ProgressBar progressBar, final int value) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				progressBar.setProgress(value);
			}
		});
	}

	/**
	 * Writes to the view found under the websocketCodeTextView9 id; a count of 5 shows as "/ 5".
	 */
	void setIpCount(final int count) {
		handler.post(new Runnable() {
			public void run() {
				ipCountTextView.setText("/ " + count);
			}
		});
	}

	void toast(final String msg) {
		handler.post(new Runnable() {
			public void run() {
				Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Resolves the string resource on the caller's thread, then posts the toast through the String
	 * overload.
	 */
	void toast(int id) {
		toast(activity.getResources().getString(id));
	}

	/**
	 * These look in the activity's content. A missing id returns null, and a view of another type
	 * throws ClassCastException at the cast.
	 */
	Button getButton(int id) {
		return (Button) activity.findViewById(id);
	}

	TextView getTextView(int id) {
		return (TextView) activity.findViewById(id);
	}

	EditText getEditText(int id) {
		return (EditText) activity.findViewById(id);
	}

	CheckBox getCheckBox(int id) {
		return (CheckBox) activity.findViewById(id);
	}

	VerticalSeekBar getSeekBar(int id) {
		return (VerticalSeekBar) activity.findViewById(id);
	}

	ProgressBar getProgressBar(int id) {
		return (ProgressBar) activity.findViewById(id);
	}

	Spinner getSpinner(int id) {
		return (Spinner) activity.findViewById(id);
	}

	SurfaceView getSurfaceView(int id) {
		return (SurfaceView) activity.findViewById(id);
	}

	ViewGroup getViewGroup(int id) {
		return (ViewGroup) activity.findViewById(id);
	}

	ImageView getImageView(int id) {
		return (ImageView) activity.findViewById(id);
	}



	/**
	 * Same lookups, limited to the hierarchy under the given view.
	 */
	Button getButton(View view, int id) {
		return (Button) view.findViewById(id);
	}

	TextView getTextView(View view, int id) {
		return (TextView) view.findViewById(id);
	}

	EditText getEditText(View view, int id) {
		return (EditText) view.findViewById(id);
	}

	CheckBox getCheckBox(View view, int id) {
		return (CheckBox) view.findViewById(id);
	}

	ProgressBar getProgressBar(View view, int id) {
		return (ProgressBar) view.findViewById(id);
	}

	Spinner getSpinner(View view, int id) {
		return (Spinner) view.findViewById(id);
	}

	SurfaceView getSurfaceView(View view, int id) {
		return (SurfaceView) view.findViewById(id);
	}

	ViewGroup getViewGroup(View view, int id) {
		return (ViewGroup) view.findViewById(id);
	}

	ImageView getImageView(View view, int id) {
		return (ImageView) view.findViewById(id);
	}

	RadioGroup getRadioGroup(View view, int id) {
		return (RadioGroup) view.findViewById(id);
	}

	RadioButton getRadioButton(View view, int id) {
		return (RadioButton) view.findViewById(id);
	}
}
