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
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads the device state over BLE. While the device reports scanning, it keeps drawing random
 * library or element ids and counts each draw. The most-drawn ids go to ScanResultView.
 */
public class Scanning extends AppCompatActivity {

    /*
    // ---------------------------------------------------------------------------------------------
     */
    //FUNC
    private int func ;
    private TextView statscan ;
    private boolean trickshut = false ;
    private final ArrayList<String> libid = new ArrayList<>() ;
    private final ArrayList<String> elementtoscan = new ArrayList<>() ;

    // Scan
    private volatile boolean scanstate = false ;
    /**
     * A scan loop starts only while this is 0, so it also stops a second loop from starting. It is
     * reset to 0 between the library and element passes.
     */
    private long scanCount = 0;
    /**
     * Set after the library pass, so the next scanning signal starts the element pass instead of
     * another library pass.
     */
    private boolean secscan = false ;
    /**
     * Maps each drawn id to how many times it was drawn; cleared after the library pass is ranked.
     */
    private final Map<String, Long> mapall = new HashMap<>();
    private final ArrayList<String> libtoscn = new ArrayList<>() ;
    private SecureRandom rand ;

    // System
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so a queued library loop and element loop run one after the other, never
     * together.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private SysFunc.LoadingDialog loadingDialog;
    private ImageView gifImageView;
    private String bleaddr ;

    /*
    // ---------------------------------------------------------------------------------------------
     */
    // Stuffs
    private BluetoothLeService mBluetoothLeService; // Declares an instance of BluetoothLeService

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Retrieve address BLE
        SharedPreferences sharedPrefssetting = this.getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE); //sharedpreferences
        bleaddr = sharedPrefssetting.getString("blesaddr", "0"); // addresss ble
        int lang = sharedPrefssetting.getInt("lang", 0); // language
        SysFunc.setLang(Scanning.this, lang); // apply language setting

        // inflate layout
        setContentView(R.layout.activity_scanning);
        // Without the extra this is 0, which selects the library-then-element scan.
        func = getIntent().getIntExtra("func", 0);
        rand =  new SecureRandom();

        // Create instances of objects
        loadingDialog = new SysFunc.LoadingDialog(this);

        // function conditions
        if (func == 0) {
            // The lists are filled here, before the service is bound, so they are ready before the
            // first scanning signal can arrive.
            pulllibrary();
        }else if (getIntent().hasExtra("listscan")) {
            // The libraries chosen in PresetView: every one of them is scanned.
            for (String listed : getIntent().getStringArrayListExtra("listscan")) {
                pullelement(listed);
            }
        }else{
            pullelement(String.valueOf(func));
        }

        // Find layout Objects
        statscan  = findViewById(R.id.intepurt);

        // Starting Method
        loadingDialog.showDialog();

        // Bind to the BLE service
        Intent gattServiceIntent = new Intent(Scanning.this, BluetoothLeService.class); // Intent for service
        // BIND_AUTO_CREATE starts the service if needed; the matching unbind is in onDestroy.
        bindService( gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE); // connect to service ble

        gifImageView = findViewById(R.id.gifImageView);
        Glide.with(this)
                .asGif()
                .load(R.drawable.loadingww)
                .into(gifImageView);
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        // On service connected
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService(); // Success connection
            if (!mBluetoothLeService.initialize()) { // init ble service
                finish(); // finish activity
                Intent mainIntent = new Intent(Scanning.this, MainActivity.class); // intent to main activity
                startActivity(mainIntent); // start activity
            }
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
    //On get notice
    private void runstat(String data) {
        // Empty data is ignored and only the first character counts: R and B mean wait, G means
        // scanning, anything else changes nothing.
        if (data.isEmpty()) {
            return;
        }
        if(data.charAt(0) == 'R'){
            stateread(0) ;
            Glide.with(this)
                    .asGif()
                    .load(R.drawable.scngifred)
                    .into(gifImageView);
        }else if(data.charAt(0) == 'B'){
            stateread(0) ;
            Glide.with(this)
                    .asGif()
                    .load(R.drawable.scngifblue)
                    .into(gifImageView);
        }else if(data.charAt(0) == 'G'){
            stateread(1) ;
            Glide.with(this)
                    .asGif()
                    .load(R.drawable.scngifgreen)
                    .into(gifImageView);
        }

    }

    /**
     * State 0 clears scanstate, which ends a running loop; any other value sets it and may start a
     * loop.
     */
    private void stateread(int state ){
        if(state == 0){ // WAIT DEVICES //
            statscan.setText(getResources().getString(R.string.wait));
            scanstate = false ;

        }else{  // SCANNING //
            statscan.setText(getResources().getString(R.string.scanning));
            scanstate = true ;

            //SCAN FUNCTION
            if (func==0) {
                // The library pass runs while secscan is false and the element pass once it is
                // true; both start only when scanCount is 0.
                if (scanCount == 0) {
                    if (secscan) {
                        elementscan();
                        showSnackbar(findViewById(android.R.id.content),getResources().getString(R.string.libscan)) ;
                    }else {
                        autoscanning();
                        showSnackbar(findViewById(android.R.id.content),getResources().getString(R.string.promscn)) ;
                    }
                }
            } else {
                if (scanCount == 0) {
                    elementscan();// Advanced Scan
                }
            }

        }
    }
    // SNACK BAR
    private void showSnackbar(View rootView, String message) {
        Snackbar snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_LONG);
        View customView = snackbar.getView();
        customView.setBackgroundColor(Color.parseColor("#161427"));
        snackbar.show();
    }

    // Handle connection state change
    private void updateConnectionState(boolean connectionState) {
        runOnUiThread(() -> {
            if (connectionState) {
                if (loadingDialog != null) { // not load before ready
                    loadingDialog.dismissDialog(); // Dismiss the loading dialog
                }
                // The state read is sent 3 seconds after connecting. Its reply comes back as
                // ACTION_DATA_AVAILABLE and goes to runstat.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        mBluetoothLeService.readCustomCharacteristic();
                    }, 3000); // Delay for 3000 milliseconds (3 seconds)


            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectdevice), Toast.LENGTH_LONG).show();
                this.finish(); // finish activity
                Intent mainIntent = new Intent(Scanning.this, MainActivity.class); // intent to main activity
                startActivity(mainIntent); // start activity
            }
        });
    }

    // Control Broadcast Aciton
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) { // If connectted
                updateConnectionState(true);
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) { // if disconnect
                updateConnectionState(false);
                // updateConnectionState has normally finished the screen and opened MainActivity
                // already; this does it only if not, and at most once even if the broadcast repeats.
                if(!trickshut && !isFinishing()){ //**** Avoid Buggs  ****//
                    trickshut = true;
                    finish() ;
                    Intent mainIntent = new Intent(Scanning.this, MainActivity.class); // intent to main activity
                    startActivity(mainIntent); // start activity
                }
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) { //BLUTETOOTH ON GOT RESPONSE
                // Throws if the broadcast carries no data extra.
                runstat(Objects.requireNonNull(intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA")));
            }
        }
    };
    /*
     * On resume register the broadcast receiver and reconnect
     */
    @Override
    protected void onResume() { //On init activity work on first
        super.onResume();
        // From Android 13 an export flag can be passed; RECEIVER_NOT_EXPORTED limits the receiver
        // to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }
        // The service is still null on the first resume; onServiceConnected makes the first
        // connect.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.connect(bleaddr);
        }
    }
    /*
     * On pausing
     */
    @Override
    protected void onPause() { //On pausing activity run first
        super.onPause();
        // Matches the registration in onResume; notifications are not handled while the activity
        // is paused.
        unregisterReceiver(mGattUpdateReceiver);
    }
    /*
     * On destroy
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        unbindService(mServiceConnection);
        mBluetoothLeService = null;
        // Ends a scan loop still running, whose result the left screen no longer shows.
        scanstate = false;
        executor.shutdown();
    }
    /*
     * Create Intent For Broadcast
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter(); //Get Intent
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"); //diconnect
        // This action is registered, but onReceive does nothing with it.
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /*
    // ---------------------------------------------------------------------------------------------
     */
    private void autoscanning() {
        executor.execute(() -> {
            // Perform long-running task in the background
            try {
                // Each pass makes one draw until stateread(0) clears scanstate. An exception ends
                // the loop without notice, and the update is still posted.
                while (scanstate) {
                    scanFuncLib();
                    scanCount++;
                }
            } catch (Exception ex) {
            }
            // Update UI on the main thread after task completion, unless the screen was left
            mainThreadHandler.post(() -> { if (!isFinishing()) updateafterscan(); });
        });
    }
    /**
     * Ends the library pass. The three most-drawn libraries have their elements loaded into
     * elementtoscan. scanCount is reset 2 seconds later, so the next G starts elementscan. Fewer
     * than three distinct libraries ends the activity with a failure.
     */
    private void updateafterscan() {
        secscan = true ;
        ArrayList<String> resultsc = findmostrepeat(mapall) ;
        // Cleared after ranking so element counts start from zero.
        mapall.clear();
        libtoscn.clear();
        if (resultsc.size() >= 3) {
            libtoscn.addAll(Arrays.asList(resultsc.get(0), resultsc.get(1), resultsc.get(2)));
            elementtoscan.clear();
            for (int i = 0; i < libtoscn.size(); i++) {
                pullelement(libtoscn.get(i));
            }
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                scanCount = 0;
            }, 2000);
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.operationfail), Toast.LENGTH_LONG).show();
            finish(); // finish activity
            Intent mainIntent = new Intent(Scanning.this, MainActivity.class); // intent to main activity
            startActivity(mainIntent); // start activity
        }
    }

    private void elementscan() {
        executor.execute(() -> {
            // Perform long-running task in the background
            try {
                while (scanstate) {
                    scanFuncElement();
                    scanCount++;
                }
            } catch (Exception ex) {
            }
            // Update UI on the main thread after task completion, unless the screen was left
            mainThreadHandler.post(() -> { if (!isFinishing()) updateafterscanele(); });
        });
    }
    /**
     * Scales each count between the lowest count (0) and the highest count (100) and keeps only
     * results at 70 or more. Example: counts 50, 40, 20 give maxcnt 30 and percentages 100, 66, 0,
     * so only the first element is kept. If all counts are equal, each gets 100.
     */
    private void updateafterscanele() {
        ArrayList<String> resultel = findmostrepeat(mapall) ;
        // No element drawn fails the scan as too few libraries do.
        if (resultel.isEmpty()) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.operationfail), Toast.LENGTH_LONG).show();
            finish(); // finish activity
            startActivity(new Intent(Scanning.this, MainActivity.class));
            return;
        }
        ArrayList<Long> acmt = new ArrayList<>();
        ArrayList<Long> pertelement = new ArrayList<>();
        for (String lib : resultel) { acmt.add(mapall.get(lib)); } //Getting the Count each repeat
        // Find Percentage each count
        long maxcnt =  acmt.get(0) - acmt.get((acmt.size() - 1));
        for (int i = 0; i < acmt.size(); i++) {
            long percentage ;
            if(maxcnt != 0){
                percentage = 100 * (acmt.get(i) - acmt.get((acmt.size() - 1)))/(maxcnt);;
            } else {
                percentage = 100;
            }
            if(percentage >= 70){
                pertelement.add(percentage);
            }
        }
        // Counts fall in descending order, so the kept percentages form a prefix. Cutting the
        // names to the same length keeps each name lined up with its percentage.
        if(pertelement.size() < resultel.size()){ // if list percentage less than list freq make eq each other
            resultel = new ArrayList<>(resultel.subList(0, pertelement.size()));
        }
        long[] arraypertelement = new long[pertelement.size()]; // to send as extra
        for(int i =0; i<pertelement.size(); i++){
            arraypertelement[i] = pertelement.get(i); // feed data
        }
        // Send All Data To Result Card
        finish(); // finish activity
        Intent intent = new Intent(this, ScanResultView.class);
        // In library mode scanCount was reset after the library pass, so this holds only the
        // element-pass draws.
        intent.putExtra("totalsc",scanCount);
        intent.putStringArrayListExtra("resultele", resultel);
        intent.putExtra("indexkey",arraypertelement );
        startActivity(intent);
    }

    /*
    // ---------------------------------------------------------------------------------------------
    */
    /*
     * Get Profile Table
     */
    private void pulllibrary() {
        DBfreqlibrary db_lib = null;
        try {
            db_lib = new DBfreqlibrary(this);
            /* Open Sqlite Database */
            try (SQLiteDatabase mdatabse = db_lib.getWritableDatabase();
                 Cursor cursor_lib = mdatabse.rawQuery("SELECT * FROM library", null)) {
                // Takes column 0 of each row; an empty table leaves libid empty.
                if (cursor_lib.moveToFirst()) {
                    do {
                        libid.add(cursor_lib.getString(0));
                    } while (cursor_lib.moveToNext());
                }
            }
        } catch (Exception ex) {

        } finally {
            if (db_lib != null) {
                db_lib.close();
            }
        }

    }

    private void pullelement(String lib_id) {
        DBfreqlibrary db_lib = null;
        try {
            db_lib = new DBfreqlibrary(this);
            /* Open Sqlite Database */
            try (SQLiteDatabase mdatabse = db_lib.getWritableDatabase();
                 Cursor cursor_lib = mdatabse.rawQuery("SELECT * FROM itemlist WHERE lib_id LIKE ?", new String[]{lib_id})) {
                if (cursor_lib.moveToFirst()) {
                    do {
                        elementtoscan.add(cursor_lib.getString(0));
                    } while (cursor_lib.moveToNext());
                }
            }
        } catch (Exception ex) {

        } finally {
            if (db_lib != null) {
                db_lib.close();
            }
        }
    }

    private void scanFuncLib() {
        // Draws uniformly at random; nextInt throws when the list is empty.
        String value = libid.get(rand.nextInt(libid.size()));
        Long count = mapall.getOrDefault(value, 0L);
        mapall.put(value, count + 1L);
    }

    private void scanFuncElement() {
        String value = elementtoscan.get(rand.nextInt(elementtoscan.size()));
        Long count = mapall.getOrDefault(value, 0L);
        mapall.put(value, count + 1L);
    }

    /**
     * Orders keys by their mapped values, highest first, then by key.
     */
    private static class ValueComparator<K, V extends Comparable<V>> implements Comparator<K> {
        Map<K, V> map;

        public ValueComparator(Map<K, V> map) {
            this.map = map;
        }

        @Override
        public int compare(K keyA, K keyB) {
            int byValue = Objects.requireNonNull(map.get(keyB)).compareTo(map.get(keyA));
            // Equal counts are ordered by key, so the TreeMap keeps every id.
            return byValue != 0 ? byValue : String.valueOf(keyA).compareTo(String.valueOf(keyB));
        }
    }

    /**
     * Returns the keys with the most-drawn first.
     */
    private ArrayList<String> findmostrepeat( Map<String, Long> mapall){
        ValueComparator<String, Long> vc = new ValueComparator<>(mapall);
        Map<String, Long> sortedMap = new TreeMap<>(vc);
        sortedMap.putAll(mapall);
        return new ArrayList<>(sortedMap.keySet());
    }

    /*
    // When pressing physical button
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back abandons the scan: shows the failure message and returns to MainActivity, then also
        // passes the key to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {//BACK KEY
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.operationfail), Toast.LENGTH_LONG).show();
            finish(); // finish activity
            Intent mainIntent = new Intent(Scanning.this, MainActivity.class); // intent to main activity
            startActivity(mainIntent); // start activity
        }
        return super.onKeyDown(keyCode, event);
    }

}
