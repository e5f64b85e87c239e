/*
 * Uploads a list of entries passed in the launching intent to the saved BLE device, then shows a
 * completion dialog once the device has them. onCreate reads the settings and three parallel
 * lists, shows a loading dialog and binds the BLE service. The service connection registers this
 * activity as the BLE callback and connects to the stored address. Two seconds after onConnected,
 * the stored device type selects one of three senders on an executor thread: two write timed ASCII
 * commands, and the third sends a binary preset frame and then a config frame through sendByte.
 * Results return to the main thread through mainThreadHandler as the success dialog or as
 * onDisconnected, which closes the screen.
 */
package com.nortatra.mandalabreeze;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UploadScanned extends AppCompatActivity implements BluetoothLeService.BleCallback {
    private String bleaddr;
    /**
     * modeset is used only in the header of the plain text sender; soundset appears in both text
     * headers.
     */
    private int modeset, soundset;
    /**
     * Device type; its prefix picks the sender in onConnected.
     */
    private String ble;
    private SysFunc.LoadingDialog loadingDialog;
    /**
     * Posts the delayed start and carries results from executor threads back to the main thread;
     * onDestroy clears its pending messages.
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Parallel lists that onCreate replaces with the intent extras; index i of each describes one
     * entry, and every sender reads them at the same index.
     */
    private ArrayList<String>  freqout=new ArrayList<>(), colorout=new ArrayList<>(), periodout=new ArrayList<>();
    // Service reference
    private BluetoothLeService mBluetoothLeService;
    private boolean isServiceBound = false;    private ExecutorService executor;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
// Fixed thread pool sized to the available processors
        executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
// Keep screen awake while activity is active
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SharedPreferences prefnewfile = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        bleaddr = prefnewfile.getString("bleaddr", "0");
        modeset = prefnewfile.getInt("modeset", 0);
        soundset = prefnewfile.getInt("soundset", 1);
        int langset = prefnewfile.getInt("lang", 0);
        ble = prefnewfile.getString("ble", "None");
        // Trimmed so a stored value with surrounding spaces still matches the prefix checks.
        ble = ble.trim();
        SysFunc.setLang(UploadScanned.this, langset);

        Intent intent = getIntent();
        // The lists are used as the caller sent them, with no defaults; sendBluetoothData3 needs
        // every period to be a whole number.
        freqout = intent.getStringArrayListExtra("freqout");
        colorout = intent.getStringArrayListExtra("colorout");
        periodout = intent.getStringArrayListExtra("periodout");
        setContentView(R.layout.activity_uploadview);
        loadingDialog = new SysFunc.LoadingDialog(this);
        // Cancelling the waiting dialog leaves the screen.
        loadingDialog.setOnCancelListener(dialog -> finish());

        loadingDialog.showDialog();

        connectBle();
// Finish on back press
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
    }
    private void connectBle() {
        Intent serviceIntent = new Intent(this, BluetoothLeService.class);
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        // Flag read by onDestroy to decide whether to unbind.
        isServiceBound = true;
    }

    @Override
    public void onConnected() {
// Add delay before sending data
        mainThreadHandler.postDelayed(() -> {
            // After the 2000 ms pause the loading dialog closes and the sender is chosen: BZ2 gets
            // text with periods, BZ3 or BLE2 the binary frames, and any other type text with the
            // mode field.
            if (loadingDialog != null) loadingDialog.dismissDialog();
            if (ble.startsWith("BZ2")) {
                sendBluetoothData2();
            } else if (ble.startsWith("BZ3") || ble.startsWith("BLE2")) {
                sendBluetoothData3();
            } else {
                sendBluetoothData();
            }
        }, 2000L);
    }

    @Override
    public void onServicesDiscovered() {
// Optional
    }

    @Override
    public void onDisconnected() {
        // Also posted by failing sends; the toast and finish run on the main thread.
        Toast.makeText(this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onDataAvailable(byte[] data) {
// Not used
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) service;
            mBluetoothLeService = binder.getService();

            // When Bluetooth is not usable the screen closes without trying to connect.
            if (!mBluetoothLeService.isBluetoothReady()) {
                Toast.makeText(UploadScanned.this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            // The callback is registered before connect so the connection events reach this
            // activity.
            mBluetoothLeService.setBleCallback(UploadScanned.this);
            mBluetoothLeService.connect(bleaddr);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBluetoothLeService = null;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isServiceBound) {
            unbindService(serviceConnection);
        }
// Clear callback
        if (mBluetoothLeService != null) {
            mBluetoothLeService.setBleCallback(null);
        }
// Drop a send that has not started yet; executor shutdown
        mainThreadHandler.removeCallbacksAndMessages(null);
        // shutdown lets a running upload finish; afuploading then returns early because the
        // activity is finishing.
        executor.shutdown();
    }

    private void sendBluetoothData() {
        executor.execute(() -> {
            String mmt;
            try {
                // "F" opens the text upload, followed by a one second pause.
                mBluetoothLeService.write("F".getBytes());
                Thread.sleep(1000L);

                // One or two entries are repeated three times, so two entries give six P commands
                // and a header count of 6.
                if (freqout.size() <= 2) {
                    int totalCount = freqout.size() * 3;
                    // E.g. modeset 0, soundset 1 and two entries give "C1$0%1*6&".
                    String initialStr = "C1$" + modeset + "%" + soundset + "*" + totalCount + "&";
                    mBluetoothLeService.write(initialStr.getBytes());

                    for (int repeat = 0; repeat < 3; repeat++) {
                        for (String freq : freqout) {
                            // 800 ms pass before every P command.
                            Thread.sleep(800L);
                            mmt = "P" + freq;
                            mBluetoothLeService.write(mmt.getBytes());
                        }
                    }
                } else {
                    // Three or more entries are sent once each, in list order.
                    String initialStr = "C1$" + modeset + "%" + soundset + "*" + freqout.size() + "&";
                    mBluetoothLeService.write(initialStr.getBytes());

                    for (String freq : freqout) {
                        Thread.sleep(800L);
                        mmt = "P" + freq;
                        mBluetoothLeService.write(mmt.getBytes());
                    }
                }

                // One second after the last entry, "O" ends the sequence, and only then is success
                // posted.
                Thread.sleep(1000L);
                mBluetoothLeService.write("O".getBytes());
                mainThreadHandler.post(this::afuploading);
            } catch (InterruptedException e) {
                // Restores the interrupt flag. Other failures end the upload as a lost link does;
                // neither posts the completion dialog.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                // Any other exception, such as a failed write, is treated as a lost link.
                mainThreadHandler.post(this::onDisconnected);
            }
        });
    }

    private void sendBluetoothData2() {
        executor.execute(() -> {
            try {
                mBluetoothLeService.write("F".getBytes());
                Thread.sleep(1000L);

                if (freqout.size() <= 2) {
                    int totalCount = freqout.size() * 3;
                    // No mode field for this device type: soundset 1 and one entry give "C1$1*3&".
                    String initialStr = "C1$" + soundset + "*" + totalCount + "&";
                    mBluetoothLeService.write(initialStr.getBytes());

                    for (int repeat = 0; repeat < 3; repeat++) {
                        for (int i = 0; i < freqout.size(); i++) {
                            Thread.sleep(800L);
                            // E.g. frequency 432 and period 10 give "P432$10%".
                            String mmt = "P" + freqout.get(i) + "$" + periodout.get(i) + "%";
                            mBluetoothLeService.write(mmt.getBytes());
                        }
                    }
                } else {
                    String initialStr = "C1$" + soundset + "*" + freqout.size() + "&";
                    mBluetoothLeService.write(initialStr.getBytes());

                    for (int i = 0; i < freqout.size(); i++) {
                        Thread.sleep(800L);
                        String mmt = "P" + freqout.get(i) + "$" + periodout.get(i) + "%";
                        mBluetoothLeService.write(mmt.getBytes());
                    }
                }

                Thread.sleep(1000L);
                mBluetoothLeService.write("O".getBytes());
                mainThreadHandler.post(this::afuploading);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                mainThreadHandler.post(this::onDisconnected);
            }
        });
    }

    private void sendBluetoothData3() {
        executor.execute(() -> {
            final int count = freqout.size();
// 11 bytes per entry
            ByteBuffer buffer = ByteBuffer.allocate(count * 11)
                    .order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < count; i++) {
                // Frequency text is rounded to a whole number, e.g. "7.83" gives 8, and stored as
                // a little endian 4 byte int.
                buffer.putInt((int) Math.round(Double.parseDouble(freqout.get(i))));
                // The period is scaled by 1000, e.g. "10" becomes 10000.
                buffer.putInt((int) (Long.parseLong(periodout.get(i)) * 1000));
                // This copy is halved until at most 20000, e.g. 30000 becomes 15000, and stored in
                // 2 bytes.
                long freqL = Math.round(Double.parseDouble(freqout.get(i)));
                while (freqL > 20000) freqL = freqL / 2;
                buffer.putShort((short) freqL);
                // Color drops its first two characters and parses the remainder as binary, e.g.
                // 110 gives 6.
                buffer.put((byte) Integer.parseInt(colorout.get(i).substring(2), 2));
            }
            // All count * 11 bytes are filled, so the backing array is the whole payload.
            byte[] payload = buffer.array();
// First write preset data, then the config command
            byte tag = 0x01;
            byte configSection = 0x01;
            // The section byte followed by the entry count, cut to its low 8 bits by the cast.
            byte[] payloadCommand = new byte[]{
                    configSection,
                    (byte) count
            };
            try {
                // The config frame is sent only after the preset frame completes. A failure at
                // either step closes the screen as a lost link does, and no completion dialog
                // appears.
                sendByte(tag, payload, new BluetoothLeService.WriteCallback() {
                    @Override
                    public void onWriteComplete() {
                        Log.d("BLE_UPLOAD", "Preset payload written. Now sending config command.");
                        try {
                            byte configTag = 0x00; // config command
                            sendByte(configTag, payloadCommand, new BluetoothLeService.WriteCallback() {
                                @Override
                                public void onWriteComplete() {
                                    Log.d("BLE_UPLOAD", "Config command written.");
                                    // Success is posted only after both frames have been written.
                                    mainThreadHandler.post(() -> afuploading());
                                }
                                @Override
                                public void onWriteFailed(int status) {
                                    Log.e("BLE_UPLOAD", "Config command failed. status=" + status);
                                    mainThreadHandler.post(UploadScanned.this::onDisconnected);
                                }
                            });
                        } catch (Exception e) { Log.e("BLE_UPLOAD", "send config error", e); mainThreadHandler.post(UploadScanned.this::onDisconnected); }
                    }
                    @Override
                    public void onWriteFailed(int status) {
                        Log.e("BLE_UPLOAD", "Preset payload failed. status=" + status);
                        mainThreadHandler.post(UploadScanned.this::onDisconnected);
                    }
                });
            } catch (Exception e) {
                Log.e("BLE_UPLOAD", "send preset error", e);
                mainThreadHandler.post(UploadScanned.this::onDisconnected);
            }
        });
    }

    /**
     * Builds the frame 0xAA, 0x55, tag, 16 bit big endian length, payload, XOR checksum, logs it
     * as hex and passes it with the callback to writeChunked. With zero entries the preset frame
     * has tag 0x01, length 00 00 and checksum 0x01, giving AA 55 01 00 00 01.
     */
    private void sendByte(byte tag, byte[] payload, BluetoothLeService.WriteCallback callback) throws IOException {
        int len = payload.length;
        byte lenHigh = (byte) ((len >> 8) & 0xFF);
        byte lenLow = (byte) (len & 0xFF);

        // The checksum covers the tag, both length bytes and the payload, but not the two lead
        // bytes.
        byte checksum = tag;
        checksum ^= lenHigh;
        checksum ^= lenLow;
        for (byte b : payload) {
            checksum ^= b;
        }

        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0xAA);
        frame.write(0x55);
        frame.write(tag);
        frame.write(lenHigh);
        frame.write(lenLow);
        frame.write(payload);
        frame.write(checksum);

        byte[] finalFrame = frame.toByteArray();

        StringBuilder hexOutput = new StringBuilder();
        for (byte b : finalFrame) {
            hexOutput.append(String.format("%02X ", b));
        }
        Log.d("ByteOutHex", hexOutput.toString());
        mBluetoothLeService.writeChunked(finalFrame, callback);
    }

    private void afuploading() {
        // A send that ends after the user left the screen shows nothing.
        if (isFinishing()) return;
        // Plays the success sound, then shows the completion dialog.
        SysFunc.soundsuccess(getApplicationContext());
        alertcomplete();
    }
    /**
     * Modal completion dialog; it cannot be cancelled, so its OK button, which also finishes the
     * activity, is the only way out.
     */
    private void alertcomplete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(UploadScanned.this);
        builder.setCustomTitle(SysFunc.popupheading(UploadScanned.this, getResources().getString(R.string.app_name)));
        builder.setMessage(getResources().getString(R.string.uploaddone));
        String positiveText = getResources().getString(R.string.ok);
        builder.setPositiveButton(positiveText, (dialog, which) -> {
            dialog.dismiss();
            finish();
        });
        AlertDialog alert = builder.create();
        alert.setCancelable(false);
        alert.show();
    }
}
