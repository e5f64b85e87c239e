/*
 * Runs a five-second Bluetooth LE scan, gathers the devices that advertise a distinct name, and
 * saves the one the user picks into the "setting" preferences. onCreate reads the "devscn" extra,
 * which selects both the heading and the preference keys, gets the scanner and starts the first
 * scan. handlescanprocess shows a loading dialog, starts scanning on a background executor and,
 * after 5000 ms on the main thread, stops the scan and builds the list. The scan callback fills
 * savename and elementlist, and the adapter built after each scan window reads them. Picking a
 * device, the floating button, the back key and cancelling the loading dialog each finish this
 * screen and start MainLanding.
 */
package com.nortatra.mandalabreeze;

import static android.os.Build.VERSION.SDK_INT;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;

@SuppressWarnings("deprecation")
public class BleSetup extends AppCompatActivity {

    private SysFunc.LoadingDialog loadingDialog;
    private BluetoothLeScanner btScanner;
    /**
     * Slot selector taken from the "devscn" extra, which defaults to 0. A value of 0 saves the
     * pick under ble/bleaddr, and any other value saves it under bles/blesaddr.
     */
    private int devscn;

    private ListView list_viewcate;

    /**
     * Names already seen, used to drop repeat scan results. Duplicates are matched by name, so two
     * devices with the same name keep only the first address and RSSI seen. The list is never
     * cleared, so a later scan only appends new names.
     */
    private final ArrayList<String> savename = new ArrayList<>();
    /**
     * One map per row, with keys blename, bleaddr and blerssi. blerssi is stored but is not bound
     * to any view.
     */
    private final ArrayList<HashMap<String, String>> elementlist = new ArrayList<>();

    private final ScanCallback leScanCallback =
            new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
                    // Save the device
                    if (SDK_INT >= Build.VERSION_CODES.S) {
                        // From Android 12 (S) on, reading the device name needs BLUETOOTH_CONNECT,
                        // so without it each result is dropped silently.
                        if (ActivityCompat.checkSelfPermission(
                                BleSetup.this,
                                Manifest.permission.BLUETOOTH_CONNECT)
                                != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    }

                    String devn = result.getDevice().getName();

                    // Devices that advertise no name are skipped entirely.
                    if (devn != null && !savename.contains(devn)) {

                        savename.add(devn);

                        HashMap<String, String> itemset = new HashMap<>();

                        itemset.put("blename", devn);
                        itemset.put("bleaddr", result.getDevice().getAddress());
                        itemset.put("blerssi", String.valueOf(result.getRssi()));

                        elementlist.add(itemset);

                    }

                }
            };

    private void listviewcre() {

        // A new adapter is built each time a scan window ends. The overridden getView fills both
        // text views itself from elementlist by position.
        SimpleAdapter listAdapter = new SimpleAdapter(this, elementlist, R.layout.item_listble, new String[]{"blename", "bleaddr"}, new int[]{R.id.blenamev, R.id.bleaddrv}) {

            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {

                // Inflate a new row only when there is no view to reuse
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.item_listble, null);
                }
                TextView devn = convertView.findViewById(R.id.blenamev);
                devn.setText(elementlist.get(position).get("blename"));
                TextView devaddr = convertView.findViewById(R.id.bleaddrv);
                devaddr.setText(elementlist.get(position).get("bleaddr"));
                return convertView;

            }

        };

        list_viewcate.setAdapter(listAdapter);

        list_viewcate.setOnItemClickListener((adapterView, view, i, l) -> {

            // Store the selected device
            String devaddr = elementlist.get(i).get("bleaddr");
            String devn = elementlist.get(i).get("blename");

            SharedPreferences prefs = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            // For example, if the screen was opened with devscn=1, picking a row named "X" writes
            // "X" to bles and its address to blesaddr. The existing ble/bleaddr values are left
            // untouched.
            if (devscn == 0) {
                editor.putString("ble", devn);
                editor.putString("bleaddr", devaddr);
            } else {
                editor.putString("bles", devn);
                editor.putString("blesaddr", devaddr);
            }
            // apply commits the change to memory at once and writes it to disk in the background.
            editor.apply();

            SysFunc.showSnackbar(findViewById(android.R.id.content), devn);

            // Return to the landing screen after a short delay
            final Handler handler = new Handler(Looper.getMainLooper());
            // The one-second delay leaves the snackbar with the device name on screen before
            // leaving.
            handler.postDelayed(() -> {

                // Finish activity
                finish();
                startActivity(new Intent(BleSetup.this, MainLanding.class));

            }, 1000);

        });

        SwipeRefreshLayout pullToRefresh = findViewById(R.id.swipe_refresh_layout);
        pullToRefresh.setOnRefreshListener(() -> {
            // Because savename and elementlist persist between scans, a refresh keeps the earlier
            // rows and adds only newly named devices.
            handlescanprocess();
            // The loading dialog shows the scan, so the pull spinner stops here.
            pullToRefresh.setRefreshing(false);
        });

        // Forces the visible rows to redraw from the current elementlist.
        list_viewcate.invalidateViews();

    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Check language setting
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        // The language is applied before setContentView, so it comes before the layout is
        // inflated.
        SysFunc.setLang(this, prefs.getInt("lang", 0));

        devscn = getIntent().getIntExtra("devscn", 0);

        // Set activity UI layout
        setContentView(R.layout.activity_blescan);

        list_viewcate = findViewById(R.id.listview);

        loadingDialog = new SysFunc.LoadingDialog(this);
        loadingDialog.setOnCancelListener(dialogInterface -> {
            finish();
            startActivity(new Intent(BleSetup.this, MainLanding.class));
        });

        // Heading depends on which device slot is being paired
        TextView whattopair = findViewById(R.id.whattopair);
        if (devscn == 0) {
            whattopair.setText(getResources().getString(R.string.newblue));
        } else {
            whattopair.setText(getResources().getString(R.string.newblues));
        }

        // Get the BLE scanner
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // The scanner is fetched once here, and both startScanning and stopScanning reuse it.
        btScanner = bluetoothAdapter.getBluetoothLeScanner();

        // Begin scan
        handlescanprocess();

        // Create back button for exit
        FloatingActionButton fab = findViewById(R.id.fabsetting);
        fab.setOnClickListener(view -> {
            finish();
            startActivity(new Intent(BleSetup.this, MainLanding.class));
        });

    }

    private void handlescanprocess() {

        loadingDialog.showDialog();

        startScanning();

        // Scan for five seconds, then show the results
        final Handler handler = new Handler(Looper.getMainLooper());
        // The order is stop the scan, then build the list, then dismiss the dialog, so the list is
        // built from what the callback collected during the five-second window.
        handler.postDelayed(() -> {

            stopScanning();
            listviewcre();

            if (loadingDialog != null) {
                loadingDialog.dismissDialog();
            }

        }, 5000);

    }

    public void startScanning() {
        // Each call creates a new single-thread executor, so startScan runs off the main thread.
        // Results then arrive through leScanCallback.
        Executors.newSingleThreadExecutor().execute(() -> {
            if (SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(BleSetup.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            // With Bluetooth off there is no scanner, and the list stays empty.
            if (btScanner == null) return;

            btScanner.startScan(leScanCallback);
        });
    }

    public void stopScanning() {

        Executors.newSingleThreadExecutor().execute(() -> {
            if (SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(BleSetup.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }

            if (btScanner == null) return;
            // stopScan needs the same callback instance that was passed to startScan, which is why
            // leScanCallback is held in a field.
            btScanner.stopScan(leScanCallback);
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back finishes this screen and opens MainLanding, and the key event is then still passed
        // on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            startActivity(new Intent(BleSetup.this, MainLanding.class));
        }

        return super.onKeyDown(keyCode, event);

    }

}
