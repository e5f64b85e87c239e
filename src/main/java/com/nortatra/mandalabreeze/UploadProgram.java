/*
 * Loads the frequency strings stored for one custom program from the local SQLite database, binds
 * to BluetoothLeService, connects to the saved device address and, once a GATT-connected broadcast
 * arrives, streams those strings to the device on a background thread. Device address, mode, sound
 * and language come from the "setting" preferences in onCreate, and the frequency list is built
 * there before the service is bound. The receiver registered in onResume turns connect and
 * disconnect broadcasts into either a delayed upload or a failure toast. The activity finishes
 * itself after the upload, on an upload error, or on disconnect.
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
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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

@SuppressLint("MissingPermission") public class UploadProgram extends AppCompatActivity {
    /**
     * Saved device address, "0" when no address was stored; passed to every connect call.
     */
    private String bleaddr;
    private int modeset;
    private int soundset;
    //-------------------------------------------------------------------
    private BluetoothLeService mBluetoothLeService;
    private Cursor cursor_cuspro;
    /**
     * Fourth-column values of the matching cuselement rows, in cursor order; filled once in
     * onCreate and only read afterwards by the upload thread.
     */
    private final ArrayList<String> basicprofreq = new ArrayList<>();
    /**
     * Set on the first disconnect broadcast, so the receiver itself calls finish at most once.
     */
    private boolean trickshut = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE); // 讀取資料
        bleaddr = prefs.getString("bleaddr", "0"); //0代表預設值
        modeset = prefs.getInt("modeset", 0);
        soundset = prefs.getInt("soundset", 1);
        SysFunc.setLang(UploadProgram.this, prefs.getInt("lang", 0));
        // Runs before bindService, so the list is complete before any connect broadcast can start
        // the upload; a missing "libid" extra falls back to id 1.
        getfreqtosend(getIntent().getIntExtra("libid", 1));
        setContentView(R.layout.activity_blesending);
        final SysFunc.LoadingDialog loadingDialog = new SysFunc.LoadingDialog(UploadProgram.this);
        loadingDialog.showDialog();
        Intent intent = new Intent(this, BluetoothLeService.class);
        // BIND_AUTO_CREATE creates the service if needed; connecting to the device waits for
        // onServiceConnected.
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to the service's local binder, which gives direct method calls on
            // the service object; every later write goes through this reference.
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
     * Wrapped in runOnUiThread so the toast and finish run on the UI thread; on connect, the
     * upload starts 2000 ms later on the main looper.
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
        // From API 33 an explicit exported flag is passed when registering; older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_EXPORTED);
        else registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        // On the first resume the service is usually not bound yet, so this mainly reconnects
        // after the activity returns from the background.
        if (mBluetoothLeService != null) mBluetoothLeService.connect(bleaddr);
    }

    @Override protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume; while paused no GATT broadcasts reach this
        // activity, so a connect then does not start an upload.
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        unbindService(mServiceConnection);
        mBluetoothLeService = null;
    }

    /**
     * Only the connected and disconnected actions are acted on by onReceive; the other two are
     * registered but fall through without effect.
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
     * Sends "F", waits 1 s, sends a control string, then each frequency prefixed with "P" 800 ms
     * apart, waits 1 s, sends "O", plays the success sound and finishes after another second. A
     * single-thread executor keeps these sleeps off the UI thread, and shutdown right after
     * execute lets that thread end once the task completes.
     */
    private void sendBluetoothData() {
        // 使用 ExecutorService 來啟動新執行緒
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                mBluetoothLeService.write("F".getBytes());
                Thread.sleep(1000);
                // Short lists are repeated: one element is sent 4 times, two alternate twice (A B
                // A B), any other size, zero included, is sent once each; the number after '*'
                // always equals the count of P writes that follow. For example modeset 0, soundset
                // 1 and one element give "C1$0%1*4&" followed by four P writes.
                if (basicprofreq.size() == 1) { // 要repeat然後舞台的元素有多少，先做單一個繞圈快一點吧
                    String sOutData = "C1$" + modeset + '%' + soundset + '*' + basicprofreq.size() * 4 + "&"; // 先送control的
                    mBluetoothLeService.write(sOutData.getBytes()); //sOutData - 要發送的資料
                    for (int i = 0; i < 4; i++) { //重複4次
                        for (String element : basicprofreq) {
                            Thread.sleep(800);
                            mBluetoothLeService.write(("P" + element).getBytes());
                        }
                    }
                } else if (basicprofreq.size() == 2) { // 要repeat然後舞台的元素有多少，先做2个繞圈快一點吧
                    String sOutData = "C1$" + modeset + '%' + soundset + '*' + basicprofreq.size() * 2 + "&"; // 先送control的
                    mBluetoothLeService.write(sOutData.getBytes()); //sOutData - 要發送的資料
                    for (int i = 0; i < 2; i++) { //重複2次
                        for (String element : basicprofreq) {
                            Thread.sleep(800);
                            mBluetoothLeService.write(("P" + element).getBytes());
                        }
                    }
                } else {
                    String sOutData = "C1$" + modeset + '%' + soundset + '*' + basicprofreq.size() + "&"; // 先送control的
                    mBluetoothLeService.write(sOutData.getBytes()); //sOutData - 要發送的資料
                    for (String element : basicprofreq) {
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
     * Selects cuselement rows whose cus_id matches id through LIKE and appends column index 3 of
     * each as a string; an exception is swallowed, leaving whatever rows were read before it.
     */
    private void getfreqtosend(int id) {
        try (SQLiteDatabase db = new DBcusprogram(UploadProgram.this).getWritableDatabase()) {
            cursor_cuspro = db.rawQuery("SELECT * FROM cuselement Where cus_id like " + id, null);
            cursor_cuspro.moveToFirst();
            if (null != cursor_cuspro && cursor_cuspro.moveToFirst()) {
                do {
                    String freq = cursor_cuspro.getString(3);
                    basicprofreq.add(freq);
                } while (cursor_cuspro.moveToNext()); // 移動至下一栏
            }
        } catch (Exception ignored) {
        }finally {
            cursor_cuspro.close();
        }
    }

    /**
     * Delegates unchanged, so key presses get the default activity handling.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
