/*
 * Binds to BleService and listens for its GATT broadcasts and for Bluetooth adapter state changes,
 * then exposes read, write and notify helpers that forward to the bound service. Each constructor
 * registers the receiver first and then binds the service. When binding completes,
 * onServiceConnected stores the service and, if a MAC is known, asks the service to connect to it.
 * When a services-discovered broadcast arrives for that same MAC, the receiver picks out the fff6
 * and fff7 characteristics, turns on notifications for fff7 and marks the device connected.
 * Disconnect broadcasts, the adapter turning off, or disconnectedDevice clear the flag, and
 * exitAll undoes the registration and the binding.
 */
package com.jalribex.cuptime.blesdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

public abstract class  Bledevice  {
    private boolean isAuto;
    /**
     * Becomes true only after an fff7 characteristic is found and notification is requested on it.
     * It is cleared by a disconnect broadcast, by the adapter turning off, and by
     * disconnectedDevice.
     */
    private boolean isConncted;
    protected Context context = null;
    public String  deviceName =null;
    public String  deviceMac =null;
    public int bleDeviceType;

    /**
     * Both stay null until a services-discovered broadcast for deviceMac has been handled, and the
     * helpers below only log when given null.
     */
    public BluetoothGattCharacteristic shishiCharateristic ,shujuCharateristic;

    /**
     * Stays null until the asynchronous bind completes, and is null again after
     * onServiceDisconnected.
     */
    protected BleService bleService = null;
    public BluetoothDevice device = null;   // 连接的设备

    private MyBroadcastReceiver gattUpdateRecevice;

    /**
     * Registering the receiver before binding means it is already listening when the bound service
     * starts connecting. With no MAC, onServiceConnected starts no connection.
     */
    public Bledevice(Context cxt)
    {
         this.context = cxt;
        MyLog.i("init device");
        registerReceiver();
        // serviceIntent doubles as a bound-once marker shared with initServiceIntent, so a later
        // bind request is skipped once it is set.
        if(serviceIntent == null){
            serviceIntent = new Intent(context,BleService.class);
            context.bindService(serviceIntent, serviceConnection,   Context.BIND_AUTO_CREATE  );//绑定服务
        }
    }

    /**
     * Because deviceMac is set before binding, onServiceConnected connects to this MAC as soon as
     * the service is available.
     */
    public Bledevice(Context cxt ,String mac)
    {
          deviceMac = mac;
         this.context = cxt;

        registerReceiver();
        if(serviceIntent == null){
            serviceIntent = new Intent(context,BleService.class);
            context.bindService(serviceIntent, serviceConnection,   Context.BIND_AUTO_CREATE  );//绑定服务
        }

    }

    Intent serviceIntent ;
    /**
     * Binds only while serviceIntent is null, so it cannot bind a second time after either
     * constructor has bound.
     */
    public  void  initServiceIntent(){
        if(serviceIntent == null){
            serviceIntent = new Intent(context,BleService.class);
            context.bindService(serviceIntent, serviceConnection,   Context.BIND_AUTO_CREATE  );//绑定服务
        }
    }
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // bindService returns before this runs, so calls made right after construction still see
        // bleService as null.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bleService = ((BleService.LocalBinder) service).getService();
                if(deviceMac !=null){//设备已知，直接连
                    bleService.initBluetoothDevice( deviceMac,context);//连接设备
                }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
              bleService = null;
        }
    };

 public boolean isConnected()
 {
     return  isConncted;
 }

    //连接ble
     public void  reConnected(){
         // Does nothing until the service is bound, and always reconnects to the stored deviceMac.
         if(this.bleService == null)
         {
             return;
         }
         bleService.ReccnnectBluetoothDevice(deviceMac,context);
     }

    /**
     * A null characteristic is only logged. The request goes to the service together with the
     * device field.
     */
    public void readValue( BluetoothGattCharacteristic charateristic){
         if(charateristic == null){
             MyLog.e("readValue characteristic is null");
         }
         else{
             bleService.readValue( device ,charateristic);
         }
    }


      public void writeValue(BluetoothGattCharacteristic charateristic){

          if(charateristic == null){
              MyLog.e("writeValue characteristic is null");
          }
          else{
              // While the service is unbound, the write is dropped without any log.
              if(this.bleService ==null)
              {
                  return;
              }
             bleService.writeValue( device ,charateristic);
          }

      }

   /**
    * The receiver calls this for the fff7 characteristic as soon as that characteristic is found.
    */
   public void setCharacteristicNotification(BluetoothGattCharacteristic  characteristic ,boolean enabled){

       if(characteristic == null){
           MyLog.e("Notification characteristic is null");
       }
       else{
           MyLog.i("set Notification ");
           bleService.setCharacteristicNotification( device, characteristic, enabled);
       }
    }


    //断开ble连接
    public  void disconnectedDevice(){
        // Clearing the service's reconnect flag and the local flag here updates state right away,
        // without waiting for the disconnect broadcast.
        if(this.bleService!=null)
        {
            this.bleService.disconnect(); //断开链接
            this.bleService.setNeedReconnect(false);
            this.isConncted = false;
        }
    }

    /**
     * Teardown order: unregister first so no more broadcasts arrive, disconnect only if currently
     * flagged connected, then unbind. A second call unregisters a receiver that is no longer
     * registered, and Android throws IllegalArgumentException for that.
     */
    public  void  exitAll(){
        this.ungisterReceiver();
        if(this.bleService != null && isConncted)
        {
            this.bleService.disconnect(); //断开链接
        }
        if(serviceConnection != null)
        {
            this.context.unbindService(serviceConnection);
        }
    }

    protected void discoverCharacteristicsFromService()
    {
    }

    /**
     *  蓝牙相关广播接收
     */
    protected IntentFilter  bleIntentFilter(){

        // Registers six service actions plus the adapter state change. The receiver acts only on
        // services-discovered, disconnected and adapter state, and ignores the others.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jalribex.teethcare.ble.service.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.jalribex.teethcare.ble.service.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.jalribex.teethcare.ble.service.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.jalribex.teethcare.ble.service.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.jalribex.teethcare.ble.service.RSSI");
        intentFilter.addAction("com.jalribex.teethcare.ble.service.ACTION_GATT_CONNECTING");
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED); //蓝牙状态改变的广播
        return  intentFilter;

    }
     /**
      * Replaces gattUpdateRecevice with a new receiver each time, and ungisterReceiver unregisters
      * only the one held here.
      */
     public void registerReceiver(){
        gattUpdateRecevice = new MyBroadcastReceiver();
        context.registerReceiver( gattUpdateRecevice, bleIntentFilter()  );//注册广播接收器
    }

    public  void  ungisterReceiver(){
             context.unregisterReceiver(gattUpdateRecevice);
    }


    private  class MyBroadcastReceiver extends BroadcastReceiver{
        /**
         * Runs as an inner class, reading and writing the outer object's service, MAC,
         * characteristics and connection flag.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            //发现服务
            if ("com.jalribex.teethcare.ble.service.ACTION_GATT_SERVICES_DISCOVERED".equals(intent.getAction())) {
                  // Discovery events are ignored unless the service's current address equals
                  // deviceMac. With deviceMac null, equals is false, so nothing is picked up.
                  if(bleService == null){
                      return;
                  }
                 String mac = bleService.getDeviceAddress();
                 if(mac == null)
                 {
                     return;
                 }
                  if(!mac.equals(deviceMac)){
                      return;
                  }
                  List<BluetoothGattService> list =  bleService.getSupportedGattServices();
                  if(list == null)
                  {
                      return;
                  }

                String  uuid;

                // Matching is a substring test on the full UUID string. For example,
                // "0000fff6-0000-1000-8000-00805f9b34fb" contains "fff6". A later match overwrites
                // an earlier one.
                for (BluetoothGattService gattService : list) {
                    for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                        uuid = gattCharacteristic.getUuid().toString();
                          if(uuid.contains("fff6")){
                              shujuCharateristic = gattCharacteristic;
                          }else if ( uuid.contains("fff7")){
                              shishiCharateristic = gattCharacteristic;

                              // Connected is signalled only through fff7. A device exposing fff6
                              // but no fff7 leaves isConnected false.
                              setCharacteristicNotification(shishiCharateristic,true);
                              isConncted = true;
                          }

                    }
                }

            }
            else if ("com.jalribex.teethcare.ble.service.ACTION_GATT_DISCONNECTED".equals(intent.getAction())) {
                isConncted = false;
            }
            else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // A missing extra yields ERROR, which matches no case and changes nothing.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR); //蓝牙的状态
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        Log.e("test","onReceive: 开启蓝牙");
                        break;
                    // Turning the adapter off drops the flag, but turning it on does not restore
                    // it. That waits for the next services discovery.
                    case BluetoothAdapter.STATE_OFF:
                        Log.e("test","onReceive: 关闭蓝牙");
                        isConncted = false;
                        break;
                }
            }
        }
    }

}
