/*
 * Binds to BluetoothLeService, connects to the stored device address and, once the connected
 * broadcast arrives, waits two seconds and writes a fixed command sequence to the device on a
 * worker thread. A nonzero library id from the intent selects the custom sequence, which sends the
 * frequencies loaded from the basicprogram table after a settings command. Id zero selects the
 * basic sequence, which sends a clock sync and a settings command with a zero count. Both
 * sequences open with "F", close with "O", play the success sound and end the screen. The
 * broadcast receiver is registered only between onResume and onPause.
 */
package com.nortatra.mandalabreeze;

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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UploadBasicProgram extends AppCompatActivity {

    private String bleaddr ;
    private int modeset ;
    private int soundset ;
    private BluetoothLeService mBluetoothLeService; // Declares an instance of BluetoothLeService
    private boolean trickshut = false ;
    private Cursor cursor_cuspro ;
    /**
     * Frequency strings from the matching basicprogram rows, in cursor order; filled once in
     * onCreate, and its size becomes the count field of the custom settings command.
     */
    private final ArrayList<String> basicprofreq = new ArrayList<>();
    /**
     * Library id chosen by the caller; 0 selects the basic sequence and any other value the custom
     * one. A missing extra reads as 1, so it takes the custom path.
     */
    private int libids = 0 ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Retrieve address BLE
        SharedPreferences sharedPrefssetting = this.getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE); //sharedpreferences
        bleaddr = sharedPrefssetting.getString("bleaddr", "0"); // addresss ble
        modeset = sharedPrefssetting.getInt("modeset", 0);
        // Both values go unchanged into the settings command; when unset, modeset is 0 and
        // soundset is 1.
        soundset = sharedPrefssetting.getInt("soundset",1) ;
        //setLanguage
        int lang = sharedPrefssetting.getInt("lang", 0); // language
        SysFunc.setLang(UploadBasicProgram.this, lang); // apply language setting

        //intent data
        libids = getIntent().getIntExtra("libid",  1); //get functions user selected elements
        //database data
        if(libids != 0){
            // Rows are loaded before binding starts, so the list is complete before any send can
            // be scheduled.
            getfreqtosend(libids);
        }
        // Get layout
        setContentView(R.layout.activity_blesending);

        //call
        new SysFunc.LoadingDialog(this).showDialog();

        // Bind to the BLE service
        Intent gattServiceIntent = new Intent(UploadBasicProgram.this, BluetoothLeService.class); // Intent for service
        bindService( gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE); // connect to service ble

    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        // On service connected
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService(); // Success connection
            // When initialize fails, finish is requested but the method still goes on to the
            // connect call below.
            if (!mBluetoothLeService.initialize()) { // init ble service
                finish(); // finish activity
            }

            // The outcome of connect arrives later as a connected or disconnected broadcast,
            // handled by mGattUpdateReceiver.
            mBluetoothLeService.connect(bleaddr); // Connect BLE
            mBluetoothLeService.setHighPriorityConnection(); // set priority as high
        }

        // On service disconnected
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };
    /*
    // ---------------------------------------------------------------------------------------------
     */

    // Handle connection state change
    private void updateConnectionState(boolean connectionState) {
        runOnUiThread(() -> {
            if (connectionState) {
                // The delay is posted on the main looper; the chosen send method then moves the
                // writes and their sleeps to its own worker thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> {
                    if(libids == 0){
                        sendBluetoothDataBasic();
                    }else{
                        sendBluetoothData();
                    }
                }, 2000); // Delay for 2000 milliseconds (2 seconds)

            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectdevice), Toast.LENGTH_LONG).show();
                this.finish(); // finish activity
            }
        });
    }

    // Broadcast
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                updateConnectionState(true);
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) { // if disconnect
                updateConnectionState(false);
                // trickshut makes this finish run at most once, even if the disconnect broadcast
                // repeats.
                if(!trickshut){ //**** Avoid Buggs  ****//
                    trickshut = true;
                    finish() ;
                }
            }
        }
    };

    // RECEVER

    @Override
    protected void onResume() { //On init activity work on first
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the flag is passed so that broadcasts from other apps are not delivered
            // to this receiver.
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }
        if (mBluetoothLeService != null) {
            // Before binding completes the field is still null, and onServiceConnected does the
            // connect instead.
            mBluetoothLeService.connect(bleaddr);
        }
    }

    @Override
    protected void onPause() { //On pausing activity run first
        super.onPause();
        // Pairs with the registration in onResume; a connect broadcast sent while the screen is
        // paused is not received, so no send is scheduled for it.
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        unbindService(mServiceConnection);
        mBluetoothLeService = null;
    }

    // INTENT FILTER
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter(); //Get Intent
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"); //diconnect
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }
    /*
    // ---------------------------------------------------------------------------------------------
     */

    /*
    // TRY TO SEND DATA IF USING CUSTOME PROGRAM
     */
    private void sendBluetoothData() {
        // Each call creates its own worker thread, which ends after the send; all writes and waits
        // in it happen off the main thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Custom sequence timing: 1 s after "F", 800 ms before each "P" write, then 1 s before "O"
        // and 1 s after the sound, so five frequencies take about 3 + 5 × 0.8 = 7 s before finish.
        executor.execute(() -> {
            try {
                // Start Init profile
                mBluetoothLeService.write("F".getBytes());
                Thread.sleep(1000); // reset function  1 sec

                // Set Desired
                String desiredSet = "C1$" + modeset+"%"+soundset+"*"+ basicprofreq.size() + "&";
                mBluetoothLeService.write(desiredSet.getBytes());


                for (String freq : basicprofreq) {
                    Thread.sleep(800);
                    // Each frequency goes out as its own write, e.g. a stored "528" is sent as
                    // "P528".
                    String frequency = "P"  +  freq;
                    mBluetoothLeService.write(frequency.getBytes());

                }
                Thread.sleep(1000);
                String compcmd = "O" ;
                mBluetoothLeService.write(compcmd.getBytes());
                //finish
                SysFunc.soundsuccess(getApplicationContext()); //complete play
                Thread.sleep(1000); // end function  1 sec
                // Back to the main thread to finish the activity
                runOnUiThread(this::finish);

            } catch (InterruptedException e) {
                // On interruption the flag is restored and the screen is not finished from here.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                runOnUiThread(this::finish);
            }

        });
        // shutdown lets the queued task run to its end and then releases the thread; it does not
        // wait for it.
        executor.shutdown();
    }

    /*
    // TRY TO SEND DATA IF USING BASIC PROGRAM
     */
    private void sendBluetoothDataBasic(){
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // Start Init profile
            try {
                // Basic sequence timing: 1 s + 0.5 s before the sync, 2 s before the settings, 2 s
                // before "O", then 1 s after the sound, about 6.5 s in total.
                mBluetoothLeService.write("F".getBytes());

                Thread.sleep(1000);
                // Sync time
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                // The 24-hour pattern gives, for example, "14:05:09", sent as "T14:05:09".
                String currentTime = sdf.format(Calendar.getInstance().getTime());
                String synccmd = "T"+ currentTime;
                Thread.sleep(500);
                mBluetoothLeService.write(synccmd.getBytes());

                Thread.sleep(2000); // 2 sec

                // Set Desired
                String desiredSet = "C0$" + modeset+"%"+soundset+"*"+ "0" + "&";
                mBluetoothLeService.write(desiredSet.getBytes());

                Thread.sleep(2000);
                String compcmd = "O" ;
                mBluetoothLeService.write(compcmd.getBytes());
                //finish
                SysFunc.soundsuccess(getApplicationContext()); //complete play
                Thread.sleep(1000); // end function  1 sec
                finish() ;
            } catch (Exception e) {
                runOnUiThread(this::finish);
            }
        });
        executor.shutdown();
    }
    /*
    // ---------------------------------------------------------------------------------------------
     */
    //Get data freq
    private void getfreqtosend(int libids) {
        DBcusprogram db_cuspro = new DBcusprogram(this);
        try (SQLiteDatabase mdatabse = db_cuspro.getWritableDatabase()) {
            // Selects the rows whose lib_id matches the given number.
            cursor_cuspro = mdatabse.rawQuery("SELECT * FROM basicprogram Where lib_id like " + libids, null);
            cursor_cuspro.moveToFirst();
            if (cursor_cuspro != null && cursor_cuspro.moveToFirst()) {
                do {
                    // Column index 2 of each row is taken as the frequency string.
                    String freq = cursor_cuspro.getString(2);
                    basicprofreq.add(freq);
                } while (cursor_cuspro.moveToNext());
            }
        } catch (Exception ex) {

        } finally {
            cursor_cuspro.close(); // Close the cursor
        }
    }

    /*
    // When pressing physical button
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // No key is intercepted here; the back key keeps its default behavior.
        return super.onKeyDown(keyCode, event);
    }
}
