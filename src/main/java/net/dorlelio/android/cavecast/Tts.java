/*
 * Speaks messages through Android TextToSpeech, adding each one to the queue behind the others.
 * Until the engine's onInit reports success, speach drops messages. After that, a counter of
 * pending utterances rises with each message and falls with each completion callback. Once more
 * than five are pending, speech runs at 1.5 times normal speed.
 */
package net.dorlelio.android.cavecast;

import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

public class Tts implements TextToSpeech.OnInitListener{
	final static String LOG_TAG = "CaveCastTts";
	private TextToSpeech tts;
	private int utteranceID = 0;
	private MainActivity activity;
	private int queueCount = 0;

	private boolean ready = false;

	public Tts(MainActivity activity) {
		this.activity = activity;
		try {
			// If engine setup fails, tts is left null, and stop and shutdown skip it.
			tts = new TextToSpeech(activity, this);
		} catch (Exception e) {
			tts = null;
		}
	}

	public synchronized void stop() {
		if (tts != null) {
			tts.stop();
			queueCount = 0;
		}
	}

	public void shutdown() {
		if (tts != null) {
			tts.shutdown();
		}
	}

	public synchronized void speach(String msg) {
		if (ready) {
			queueCount++;
			//110文字を超える場合は100文字で切る
			if (msg.length() > 110) {
				// For example, a 120-character message keeps its first 100 characters plus the
				// suffix, while one of exactly 110 characters is spoken whole.
				msg = msg.substring(0, 100) + " 以下略";
			}
			HashMap<String, String> param = new HashMap<String, String>();
			param.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(utteranceID++));
			if (activity.isBluetoothOn()) {
				// With Bluetooth on, speech goes to the voice-call stream.
				param.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_VOICE_CALL));
			}
			if (queueCount > 5) {
				tts.setSpeechRate(1.5f);
			} else {
				tts.setSpeechRate(1.0f);
			}
			tts.speak(msg, TextToSpeech.QUEUE_ADD, param);
		}
	}
	private synchronized void onSpeechCompleted() {
		queueCount--;
		Log.d(LOG_TAG, "Speech Completed");
	}

	@Override
	public void onInit(int status) {
		Locale language = Locale.JAPAN;
		// Non-negative results are the availability codes, so Japanese is set only when the engine
		// supports it; otherwise the engine's default language stays.
		if(tts.isLanguageAvailable(language)>=0){
			tts.setLanguage(language);
		}
		if (status == TextToSpeech.SUCCESS) {
			tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
				@Override
				public void onUtteranceCompleted(String utteranceId) {
					if (utteranceId.indexOf("ok") != -1) {
						activity.finish();
					}
					onSpeechCompleted();
				}
			});
			ready = true;
		}
	}
}
