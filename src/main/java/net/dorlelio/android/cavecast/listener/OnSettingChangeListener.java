package net.dorlelio.android.cavecast.listener;

/**
 * Told after the settings dialog has saved its values.
 */
public interface OnSettingChangeListener {
	void onSettingChanged();
}
