/*
 * Takes a list of frequency strings from the launching intent's "freqout" extra, binds to
 * BluetoothLeService, connects to the saved device and, once the GATT-connected broadcast arrives,
 * uploads the list on a background thread. Mode, sound, language and device address are read from
 * the "setting" preferences in onCreate. Connect and disconnect broadcasts, received only between
 * onResume and onPause, decide between a delayed upload and a failure toast. The activity closes
 * itself after the upload, on an upload error, or when the device disconnects.
 */
package com.nortatra.mandalabreeze;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint("MissingPermission") public class UploadScanResult extends AppCompatActivity {
    private String bleaddr;
    private int modeset;
    private int soundset;
    //-------------------------------------------------------------------
    private BluetoothLeService mBluetoothLeService;
    /**
     * Replaced in onCreate by the intent's list; if the extra is absent it becomes null, the first
     * size() call on the upload thread throws, and the generic catch finishes the activity.
     */
    private ArrayList<String> freqout = new ArrayList<>();
    /**
     * Guards the receiver's own finish call so a repeated disconnect broadcast does not call it
     * again.
     */
    private boolean trickshut = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE); // 讀取資料
        bleaddr = prefs.getString("bleaddr", "0"); //0代表預設值
        modeset = prefs.getInt("modeset", 0);
        soundset = prefs.getInt("soundset", 1);
        SysFunc.setLang(UploadScanResult.this, prefs.getInt("lang", 0));
        // Read before binding, so the list is fixed before any connect broadcast can schedule the
        // upload.
        freqout = getIntent().getStringArrayListExtra("freqout");
        setContentView(R.layout.activity_blesending);
        final SysFunc.LoadingDialog loadingDialog = new SysFunc.LoadingDialog(UploadScanResult.this);
        loadingDialog.showDialog();
        Intent intent = new Intent(this, BluetoothLeService.class);
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Holds the service instance from the local binder; the upload thread writes to the
            // device only through this reference.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) finish();
            mBluetoothLeService.connect(bleaddr); // Connects to the saved device.
            mBluetoothLeService.setHighPriorityConnection();
        }

        @Override public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Connected schedules the upload; disconnected shows the failure toast and finishes,
            // then the flag-guarded finish below runs once as well.
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) updateConnectionState(true);
            else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                updateConnectionState(false);
                if (false == trickshut) {
                    trickshut = true; // 設定旗標，防止finish在disconnect時呼叫兩次
                    finish();
                }
            }
        }
    };

    /**
     * Toast and finish run on the UI thread; the 2000 ms delay on the main looper comes before the
     * first write after a connect.
     */
    private void updateConnectionState(final boolean connectflag) { //connectflag是true代表正確連接上了
        runOnUiThread(() -> {
            if (connectflag) new Handler(Looper.getMainLooper()).postDelayed(this::sendBluetoothData, 2000);
            else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectdevice), Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    // 恢復時註冊廣播接收器，並重新連接裝置。
    @SuppressLint({"InlinedApi", "UnspecifiedRegisterReceiverFlag"}) @Override protected void onResume() {
        super.onResume();
        // API 33 and later need an explicit exported flag at registration; older versions take the
        // filter alone.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_EXPORTED);
        else registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        // Skipped until the service is bound, which is normally after the first onResume.
        if (mBluetoothLeService != null) mBluetoothLeService.connect(bleaddr);
    }

    @Override protected void onPause() {
        super.onPause();
        // Matches the registration in onResume, so each resume registers the receiver again.
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        unbindService(mServiceConnection);
        mBluetoothLeService = null;
    }

    /**
     * Builds the filter for the four GATT actions; only connected and disconnected change anything
     * here.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter fil = new IntentFilter();
        fil.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        fil.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        fil.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        fil.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return fil;
    }

    /**
     * Write order is "F", the control string, one "P"-prefixed write per entry every 800 ms, then
     * "O", with 1 s pauses around the data and before finishing; the executor is shut down at once
     * and its thread ends after this task.
     */
    private void sendBluetoothData() {
        // 使用 ExecutorService 來啟動新執行緒
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                mBluetoothLeService.write("F".getBytes());
                Thread.sleep(1000);
                // The repeat count depends on size: 1 entry gives "*4" and four writes, 2 entries
                // give "*4" sent A B A B, and any other size n gives "*n" with each entry sent
                // once, so modeset 2, soundset 0 and three entries give "C1$2%0*3&".
                if (freqout.size() == 1) { // 要repeat然後舞台的元素有多少，先做單一個繞圈快一點吧
                    String sOutData = "C1$" + modeset + '%' + soundset + '*' + freqout.size() * 4 + "&"; // 先送control的
                    mBluetoothLeService.write(sOutData.getBytes()); //sOutData - 要發送的資料
                    for (int i = 0; i < 4; i++) { //重複4次
                        for (String element : freqout) {
                            Thread.sleep(800);
                            mBluetoothLeService.write(("P" + element).getBytes());
                        }
                    }
                } else if (freqout.size() == 2) { // 要repeat然後舞台的元素有多少，先做2个繞圈快一點吧
                    String sOutData = "C1$" + modeset + '%' + soundset + '*' + freqout.size() * 2 + "&"; // 先送control的
                    mBluetoothLeService.write(sOutData.getBytes()); //sOutData - 要發送的資料
                    for (int i = 0; i < 2; i++) { //重複2次
                        for (String element : freqout) {
                            Thread.sleep(800);
                            mBluetoothLeService.write(("P" + element).getBytes());
                        }
                    }
                } else {
                    String sOutData = "C1$" + modeset + '%' + soundset + '*' + freqout.size() + "&"; // 先送control的
                    mBluetoothLeService.write(sOutData.getBytes()); //sOutData - 要發送的資料
                    for (String element : freqout) {
                        Thread.sleep(800);
                        mBluetoothLeService.write(("P" + element).getBytes());
                    }
                }
                Thread.sleep(1000);
                mBluetoothLeService.write("O".getBytes()); //傳完Profile，跑程式啦
                SysFunc.soundsuccess(getApplicationContext());
                Thread.sleep(1000);
                runOnUiThread(this::finish);
            } catch (InterruptedException e) {Thread.currentThread().interrupt();}
            catch (Exception e) { runOnUiThread(this::finish); }
        });
        executor.shutdown();
    }

    /**
     * Passes every key event to the default handling unchanged.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
