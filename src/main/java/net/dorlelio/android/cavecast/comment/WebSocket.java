/*
 * Runs a Socket.IO client for one comment room on its own thread. run() builds a fresh socket with
 * the access key in the query, registers all event handlers, then connects unless end() has
 * already cleared retry. After each connect it waits 5 s and emits "join" if the server's "ready"
 * event has not arrived; ready gates delivery of incoming "post" events and whether end() sends
 * "leave", and each disconnect clears it. Incoming post and post_result payloads get a "mode"
 * field and reach OnWebsocketListener.onMessage as JSON text. send, ban and unban emit payloads
 * carrying devkey and roomId through the socket, which exists only once run() has created it.
 */
package net.dorlelio.android.cavecast.comment;

import android.util.Log;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import net.dorlelio.android.cavecast.listener.OnWebsocketListener;

import org.json.JSONException;
import org.json.JSONObject;

public class WebSocket extends Thread {

    static final String LOG_TAG = "CaveCastWebSocket";
    private Socket socket;
    private String streamName;
    /**
     * Set by the server's "ready" event, cleared on every disconnect.
     */
    private boolean ready = false;
    /**
     * Cleared by end(); checked before the first connect and on each reconnect.
     */
    private boolean retry = true;
    /**
     * Counts reconnects since the last successful connect; above 15 the reconnect handler
     * disconnects.
     */
    private int retryCount = 0;
    /**
     * Gates the informational log lines in the event handlers.
     */
    private boolean debug = true;
    private String devKey = "YOUR_DEV_KEY";
    private String accessKey = "";
    /**
     * Taken from the system property cavecast.commentServer when set, else the default URL.
     */
    private String commentServer = System.getProperty("cavecast.commentServer", "https://ws.cavelis.net");

    private OnWebsocketListener listener;

    public WebSocket(OnWebsocketListener listener, String stream_name, String accessKey) {
        this.listener = listener;
        this.streamName = stream_name;
        this.accessKey = accessKey;
    }

    /**
     * retry is cleared first so any later reconnect event disconnects at once, and run() does not
     * connect after it. "leave" is emitted while still connected, so it must come before
     * disconnect(), which also stops a connection still being set up.
     */
    public void end() {
        this.retry = false;
        if (this.socket != null) {
            if (this.socket.connected()) {
                if (this.ready) {
                    leaveRoom();
                }
            }
            this.socket.disconnect();
        }
    }

    private void leaveRoom() {
        Log.e(LOG_TAG, "leaveRoom");
        try {
            JSONObject obj = new JSONObject();
            obj.put("devkey", this.devKey);
            obj.put("roomId", this.streamName);
            this.socket.emit("leave", obj);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "send error:" + e.getMessage());
        }
    }

    /**
     * Sends the same devkey and roomId pair that leaveRoom sends.
     */
    private void joinRoom() {
        Log.d(LOG_TAG, "joinRoom");
        try {
            JSONObject obj = new JSONObject();
            obj.put("devkey", this.devKey);
            obj.put("roomId", this.streamName);
            this.socket.emit("join", obj);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "send error:" + e.getMessage());
        }
    }

    public void send(String message) {
        // Posts with an empty name and no apikey field.
        send("", message, null);
    }

    public void send(String name, String message) {
        send(name, message, null);
    }

    public void send(String name, String message, String api_key) {
        try {
            JSONObject obj = new JSONObject();

            obj.put("devkey", this.devKey);
            obj.put("roomId", this.streamName);
            obj.put("name", name);
            obj.put("message", message);

            // The apikey field is only present when a key is given.
            if (api_key != null) {
                obj.put("apikey", api_key);
            }

            this.socket.emit("post", obj);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "send error:" + e.getMessage());
        }
    }

    public void ban(String num, String api_key) {
        try {
            JSONObject obj = new JSONObject();

            obj.put("devkey", this.devKey);
            obj.put("roomId", this.streamName);
            // The comment number is sent as an integer: "12" becomes 12; a non-numeric value
            // throws NumberFormatException, which this method does not catch.
            obj.put("commentNumber", Integer.parseInt(num));

            if (api_key != null) {
                obj.put("apikey", api_key);
            }

            this.socket.emit("ban", obj);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "ban error:" + e.getMessage());
        }
    }

    public void unban(String num, String api_key) {
        try {
            JSONObject obj = new JSONObject();

            obj.put("devkey", this.devKey);
            obj.put("roomId", this.streamName);
            // Same payload shape as ban, emitted as "unban".
            obj.put("commentNumber", Integer.parseInt(num));

            if (api_key != null) {
                obj.put("apikey", api_key);
            }

            this.socket.emit("unban", obj);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "unban error:" + e.getMessage());
        }
    }


    @Override
    public void run() {
        super.run();

        try {


            IO.Options opts = new IO.Options();
            // forceNew makes this socket use its own connection rather than a shared one for the
            // same URL.
            opts.forceNew = true;
            opts.reconnectionAttempts = 10;
            // The access key and a fixed client name travel as URL query parameters on the
            // connection.
            opts.query = "accessKey=" + this.accessKey + "&client=AndroidCavetubeEncoder";

            this.socket = IO.socket(this.commentServer, opts);

            this.socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    if (debug) Log.i(LOG_TAG, "conn");

                    // A successful connect resets the reconnect counter checked in the "reconnect"
                    // handler.
                    retryCount = 0;

                    // The body runs once (i is only 2): this callback blocks for 5 s, then joins
                    // unless "ready" arrived in the meantime.
                    for (int i = 2; i < 3; i++) {

                        if (!ready) {
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            joinRoom();
                        } else {
                            break;
                        }
                    }
                }
            }).on("admin_yell", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    if (debug) Log.i(LOG_TAG, "admin_yell");
                    JSONObject jso = null;
                    try {
                        jso = new JSONObject(args[0].toString());
                        if (listener != null) {
                            listener.onAlert(jso.toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).on("post", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // Comments arriving before "ready" are dropped.
                    if (ready) {
                        // コメントを受け取ったとき
                        JSONObject jso = null;
                        try {
                            jso = new JSONObject(args[0].toString());
                            // The added mode lets the listener tell a comment from a post_result,
                            // since both go to onMessage.
                            jso.put("mode", "post");
                            if (debug) Log.i(LOG_TAG, jso.toString());

                            if (listener != null) {
                                listener.onMessage(jso.toString());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).on("post_result", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // post_result を受け取ったとき
                    JSONObject jso = null;
                    try {

                        jso = new JSONObject(args[0].toString());
                        jso.put("mode", "post_result");
                        if (debug) Log.i(LOG_TAG, jso.toString());

                        if (listener != null) {
                            listener.onMessage(jso.toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).on("join", new Emitter.Listener() {
                @Override
                public void call(Object... args) {

                    if (debug) Log.i(LOG_TAG, "join");
                    JSONObject jso = null;

                    try {
                        jso = new JSONObject(args[0].toString());
                        if (debug) Log.i(LOG_TAG, jso.toString());

                        if (listener != null) {
                            // A payload without "ipcount" throws JSONException, which is printed
                            // and the listener is not called.
                            listener.onIpCount(jso.getInt("ipcount"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).on("ready", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // 入室OKをもらった
                    ready = true;
                    if (debug) Log.i(LOG_TAG, "ready");
                }
            }).on("reconnect", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    if (debug) Log.i(LOG_TAG, "reco");
                    // Disconnects instead of staying connected once end() has cleared retry or
                    // after more than 15 reconnects since the last connect.
                    retryCount = retryCount + 1;
                    if (!retry || retryCount > 15) {
                        socket.disconnect();
                    }
                }
            }).on("reconnect_attempt", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // Each reconnect attempt is reported to the listener as a disconnect.
                    if (debug) Log.i(LOG_TAG, "reco dis");

                    if (listener != null) {
                        listener.onDisconnect();
                    }
                }
            }).on("reconnecting", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    if (debug) Log.i(LOG_TAG, "reco...");
                }
            }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // Cleared so a new connection must receive "ready" again before posts are
                    // delivered and before end() sends "leave".
                    ready = false;
                    if (debug) Log.i(LOG_TAG, "dis");
                }
            });

            // If end() ran before this point, the handlers are registered but no connection is
            // made.
            if (this.retry) {
                this.socket.connect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
