package net.dorlelio.android.cavecast.listener;

/**
 * Events of the comment list.
 */
public interface OnCommentListener {
	void onCommentLongClick(String num, boolean is_ban);
}
