/*
 * Builds the live comment list: a ListView is bound to a newest-first list of maps, one per
 * comment, and the inner SimpleAdapter subclass draws each row from those maps. addMessage turns a
 * MessageData into a map and inserts it at the top on the UI thread, keeping at most 50 entries;
 * banComment and unbanComment rewrite the "ban" string on matching entries and post a redraw. A
 * long press on an entry whose "num" is not "0" goes to each registered OnCommentListener with its
 * number and ban flag. The map keys written in addMessage ("viewImage", "num", "name", "message",
 * "ban", "addTime") are the ones getView and the long-press handler read back.
 */
package net.dorlelio.android.cavecast.comment;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorlelio.android.cavecast.MainActivity;
import net.dorlelio.android.cavecast.R;
import net.dorlelio.android.cavecast.Util;
import net.dorlelio.android.cavecast.image.ImageGetTask;
import net.dorlelio.android.cavecast.listener.OnCommentListener;

/**
 * コメントリスト表示クラス
 * 
 */
public class CommentList {

    static final String LOG_TAG = "CaveCastCommentList";

    private SimpleAdapter adapter = null;

    private List<OnCommentListener> listeners = new ArrayList<OnCommentListener>();

    /**
     * Newest comment at index 0, capped at 50 by addMessage; the adapter reads rows from this same
     * list by position.
     */
    private ArrayList<Map<String, Object>> commentData;

    /**
     * Assigned in the adapter's constructor and used by getView to inflate new rows.
     */
    private LayoutInflater inflater;

    private MainActivity activity;

    /**
     * One span instance, created in the constructor and applied to every row's name.
     */
    TextAppearanceSpan cyanTextAppearanceSpan;

    /**
     * コンストラクタ
     * 
     * @param activity Activityのインスタンス
     */
    public CommentList(MainActivity activity) {

        commentData = new ArrayList<>();
        this.activity = activity;

        this.cyanTextAppearanceSpan = new TextAppearanceSpan(activity, R.style.textAppearance);

        String[] from_template = { "viewImage" };
        int[] to_template = { R.id.iconImageView };

        this.adapter = new CommentListAdapter(activity, commentData, R.layout.listview_template,
                from_template, to_template);

        // The activity must already contain R.id.listGroup in its layout, or the setAdapter call
        // below fails.
        ListView list_group = (ListView) activity.findViewById(R.id.listGroup);

        list_group.setAdapter(adapter);
        list_group.setScrollingCacheEnabled(false);
        list_group.setTextFilterEnabled(true);

        list_group.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        list_group.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // クリックされたアイテムを取得します
                Map<String, Object> map = commentData.get(position);

                // Entries numbered "0" raise no long-press event; getView also skips their
                // fade-in.
                String num = (String) map.get("num");
                if (!"0".equals(num)) {
                    boolean is_ban = false;
                    try {
                        // The stored value is "true" or "false" text from addMessage; parseBoolean
                        // gives false for null or any other text.
                        is_ban = Boolean.parseBoolean((String) map.get("ban"));
                    } catch (Exception e) {
                    }

                    fireCommentLongClickEvent(num, is_ban);
                }

                // Returning false leaves the long click unconsumed, so the list's default
                // long-press handling can still run.
                return false;
            }

        });

        list_group.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * コメントを追加する
     * 
     * @param message_data 表示メッセージ
     */
    public void addMessage(MessageData message_data) {
        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("viewImage", Util.parseIconURL(message_data.icon));
        map.put("num", message_data.comment_num);
        map.put("name", message_data.name);
        map.put("message", message_data.message);
        // Stored as text ("true"/"false") because getView and the long-press handler compare
        // strings.
        map.put("ban", message_data.is_ban + "");

        // getView fades in rows whose entry is younger than 500 ms, measured from this time.
        map.put("addTime", System.currentTimeMillis());

        // The list's data and notifyDataSetChanged have to change on the UI thread, so this method
        // can be called from other threads.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Inserting at 0 keeps the newest comment at the top of the list.
                commentData.add(0, map);

                // Example: with 50 entries, a new one makes 51 and index 50, the oldest, is
                // dropped, leaving 50.
                if (commentData.size() > 50) {
                    commentData.remove(50);
                }

                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * コメントイベントリスナーを追加する
     * 
     * @param listener OnCommentListener
     */
    public void addCommentListener(OnCommentListener listener) {
        // No duplicate check: a listener added twice is called twice per event.
        this.listeners.add(listener);
    }

    /**
     * コメントが長押しされた場合のイベント通知
     */
    private void fireCommentLongClickEvent(String num, boolean is_ban) {
        // Listeners are called in the order they were added.
        for (int i = 0; i < this.listeners.size(); i++) {
            this.listeners.get(i).onCommentLongClick(num, is_ban);
        }
    }

    /**
     * BANを解除する
     * 
     * @param num コメント番号
     */
    public void unbanComment(String num) {
        synchronized (this.commentData) {
            for (int i = 0; i < this.commentData.size(); i++) {
                // Every entry with a matching number is updated, not only the first.
                if (this.commentData.get(i).get("num").equals(num)) {
                    this.commentData.get(i).put("ban", "false");
                }
            }
        }

        // The redraw is posted to the UI thread, so this method can be called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * BANにする
     * 
     * @param num コメント番号
     */
    public void banComment(String num) {
        // Same as unbanComment but sets "ban" to "true", which getView draws at 0.1 alpha.
        synchronized (this.commentData) {
            for (int i = 0; i < this.commentData.size(); i++) {
                if (this.commentData.get(i).get("num").equals(num)) {
                    this.commentData.get(i).put("ban", "true");
                }
            }
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * SimpleAdapterの拡張
     * 
     * 
     */
    class CommentListAdapter extends SimpleAdapter {

        CommentListAdapter(MainActivity activity, List<? extends Map<String, ?>> data, int resource, String[] from,
                int[] to) {
            super(activity, data, resource, from, to);

            CommentList.this.activity = activity;
            // Fills the outer class's inflater, which getView below depends on.
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view;
            // A recycled row is reused as is; only a missing one is inflated.
            if (convertView == null) {
                view = inflater.inflate(R.layout.listview_template, null);
            } else {
                view = convertView;
            }

            Map<String, Object> setting_data = commentData.get(position);

            ImageView imageView = (ImageView) view.findViewById(R.id.iconImageView);
            TextView textMessage = (TextView) view.findViewById(R.id.textMessage);

            String icon_url = setting_data.get("viewImage").toString();

            // Reset first because a recycled row may still carry 0.1 alpha from a banned entry.
            view.setAlpha(1.0f);

            // BANされているかチェック
            try {
                if (setting_data.get("ban") != null) {
                    if (setting_data.get("ban").equals("true")) {
                        // 拒否スタンプ押されたようにする
                        view.setAlpha(0.1f);
                    }
                }
            } catch (Exception e) {
            }

            // A missing message is replaced with "" in the map itself, so later draws see it too.
            if (setting_data.get("message") == null) {
                setting_data.put("message", "");
            }

            String message = setting_data.get("message").toString();

            if (setting_data.get("name") != null) {
                try {
                    String name = setting_data.get("name").toString();
                    SpannableStringBuilder sb = new SpannableStringBuilder();
                    sb.append(name);
                    // The name is styled with the span, then a space and the message follow: name
                    // "A", message "hi" gives "A hi" with only "A" styled.
                    if (sb.length() > 0) {
                        sb.setSpan(cyanTextAppearanceSpan, 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    sb.append(" ");
                    sb.append(message);
                    textMessage.setText(sb);
                } catch (Exception e) {
                    textMessage.setText(message);
                }
            } else {
                textMessage.setText(message);
            }

            long time = (Long) setting_data.get("addTime");
            // Rows drawn within 500 ms of being added fade from 0 to their current alpha (1.0, or
            // 0.1 if banned) over 1000 ms; later redraws of the same row do not animate.
            if (!"0".equals(setting_data.get("num"))) {
                if (System.currentTimeMillis() - time < 500) {
                    AlphaAnimation animation_alpha = new AlphaAnimation(0.0f, view.getAlpha());
                    animation_alpha.setDuration(1000);
                    view.startAnimation(animation_alpha);
                }

            }

            try {
                // The icon URL is stored as the view's tag before any image is loaded into it.
                imageView.setTag(icon_url);
                // An empty or null URL, or any error while starting the load, shows the default
                // drawable instead.
                if (icon_url == null || icon_url.equals("")) {
                    imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.alpaca36));
                } else {
                    ImageGetTask task = new ImageGetTask(activity, imageView);
                    task.execute(icon_url);
                }
            } catch (Exception e) {
                imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.alpaca36));
            }

            return view;
        }

    }
}
