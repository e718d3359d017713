/*
 * Receives headset connection broadcasts and starts or stops voice recognition on the first
 * connected headset device. The constructor asks the adapter for a headset profile proxy, which
 * arrives asynchronously. Until that proxy connects, start and stop do nothing. The run flag
 * records whether this object started recognition, and isBluetoothOn reports that flag rather than
 * the adapter state. fin releases the proxy, and every exception is swallowed.
 */
package net.dorlelio.android.cavecast;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.dorlelio.android.cavecast.listener.OnServiceListener;

public class Bluetooth extends BroadcastReceiver{

  static final String LOG_TAG = "CaveCastBluetooth";

  private OnServiceListener listener;
  private Context context = null;
  private BluetoothAdapter mBluetoothAdapter ;
  private BluetoothHeadset mBluetoothHeadset ;
  private BluetoothProfile.ServiceListener mProfileListener ;
  /**
   * Set to true by a successful start and cleared by stop.
   */
  private boolean run = false;
  
  public Bluetooth(Context context) {
      this.context = context;
      init();
  }
  
  private void init(){
      try {
          // acquire bluetooth adapter
          mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
          // With no adapter, no proxy is requested, so mBluetoothHeadset stays null and start and
          // stop return at once.
          if (null != mBluetoothAdapter) {
              mProfileListener = new BluetoothProfile.ServiceListener() {
                  @Override
                  public void onServiceConnected(int profile, BluetoothProfile proxy) {
                      if (profile == BluetoothProfile.HEADSET) {
                          mBluetoothHeadset = (BluetoothHeadset) proxy;
                      }
                  }
                  @Override
                  public void onServiceDisconnected(int profile) {
                      if (profile == BluetoothProfile.HEADSET) {
                          mBluetoothHeadset = null;
                      }
                  }
              };
              mBluetoothAdapter.getProfileProxy(context, mProfileListener, BluetoothProfile.HEADSET);
          }
      } catch (Exception e) {
      }
  }
  /**
   * The new listener is told the current state at once, so it must not be null.
   */
  public void setServiceListener(OnServiceListener listener){
      this.listener = listener;
      if(isBluetoothOn()){
      	listener.onBluetoothStart();
      }else{
      	listener.onBluetoothStop();
      }
  }

  public void start(){
      try{
          // Returns if the proxy has not connected yet or recognition is already running.
          if (mBluetoothHeadset == null || run)
              return;
          
          // Only the first connected device is used. With none, run stays false and the listener
          // is not called.
          if (mBluetoothHeadset.getConnectedDevices().size() > 0) {
              BluetoothDevice mBluetoothDevice = mBluetoothHeadset.getConnectedDevices().get(0);
              // Any session already open on the device is stopped before a new one is started.
              mBluetoothHeadset.stopVoiceRecognition(mBluetoothDevice);
              mBluetoothHeadset.startVoiceRecognition(mBluetoothDevice);
              run = true;
              if(listener!=null) listener.onBluetoothStart();
          }
      }catch(Exception e){
      }
  }

  public void stop(){
      try{
          if (mBluetoothHeadset == null || !run)
              return;

          // run is cleared before the device check, so a later start can try again even if no
          // device remains.
          run = false;
          if (mBluetoothHeadset.getConnectedDevices().size() > 0) {
              BluetoothDevice mBluetoothDevice = mBluetoothHeadset.getConnectedDevices().get(0);
              mBluetoothHeadset.stopVoiceRecognition(mBluetoothDevice);
              if(listener!=null) listener.onBluetoothStop();
          }else{
          	if(listener!=null) listener.onBluetoothStop();
          }
      }catch(Exception e){
      }
  }

  public void fin(){
      try{
          if (null == mBluetoothAdapter)
              return;
          
          mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
      }catch(Exception e){
      }
  }

  public boolean isBluetoothOn(){
      return run;
  }


  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    // The state is read before the action is checked. A missing extra reads as 0.
    int state = intent.getExtras().getInt(BluetoothHeadset.EXTRA_STATE);
    if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
      // Only CONNECTED and DISCONNECTED lead to action; the transitional and unknown states are
      // ignored.
      String stateString = "Unknown";
      if (state == BluetoothHeadset.STATE_CONNECTED) {
      	stateString = "CONNECTED";
      } else if (state == BluetoothHeadset.STATE_CONNECTING) {
      	stateString = "CONNECTING";
      } else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
      	stateString = "DISCONNECTED";
      } else if (state == BluetoothHeadset.STATE_DISCONNECTING) {
      	stateString = "DISCONNECTING";
      } 
      
      // The headset preference is read fresh on every broadcast.
      if ( stateString.equals("CONNECTED") && new Preference(context).loadUseBluetooth() ){
      	start();
      }
      if ( stateString.equals("DISCONNECTED") ){
      	stop();
      }
    }
  }

}
