/*
 * Loads the stored entries of one custom program from a local SQLite table, uploads them to the
 * saved BLE device, then shows a completion dialog. onCreate fills three parallel lists
 * (frequency, period, color) before it binds the BLE service. The service connection registers
 * this activity as the BLE callback and connects. Two seconds after onConnected, the stored device
 * type selects one of three senders running on an executor thread: two write timed ASCII commands,
 * and the third sends a binary preset frame and then a config frame through sendByte. Results
 * return to the main thread through mainThreadHandler, either as the success dialog or as
 * onDisconnected, which closes the screen.
 */
package com.nortatra.mandalabreeze;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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

public class UploadCustom extends AppCompatActivity implements BluetoothLeService.BleCallback {
    /**
     * Query cursor over the program's rows; it is only read and closed inside getfreqtosend.
     */
    private Cursor cursor_cuspro;
    /**
     * bleaddr is the device address handed to connect, "0" when none is stored; modeset goes only
     * into the header of the plain text sender.
     */
    private String bleaddr;    private int modeset;
    private int soundset;
    /**
     * Device type string, trimmed in onCreate; onConnected picks the sender by its prefix.
     */
    private String ble;
    private SysFunc.LoadingDialog loadingDialog;
    /**
     * Parallel lists: index i of frequency, color and period together describe one entry, so all
     * three must keep the same length and order, and sendBluetoothData2 and sendBluetoothData3
     * read them with the same i.
     */
    private final ArrayList<String> basicprofreq = new ArrayList<>();
    private final ArrayList<String> basicprocolor = new ArrayList<>();
    private final ArrayList<String> basicperiod = new ArrayList<>();
    /**
     * Runs the delayed start on the main thread and carries results from executor threads back to
     * it, since the dialog and toast need that thread; onDestroy clears its pending messages.
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    // Service reference
    private BluetoothLeService mBluetoothLeService;
    private boolean isServiceBound = false;
    private ExecutorService executor;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each send submits one task here, so the Thread.sleep pauses between writes never block
        // the main thread.
        executor = Executors.newFixedThreadPool(
                Runtime.getRuntime().availableProcessors()
        );
        // Keep screen awake while activity is active
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Fetch settings
        SharedPreferences prefnewfile = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        bleaddr = prefnewfile.getString("bleaddr", "0");
        modeset = prefnewfile.getInt("modeset", 0);
        soundset = prefnewfile.getInt("soundset", 1);
        int langset = prefnewfile.getInt("lang", 0);
        ble = prefnewfile.getString("ble", "None");
        ble = ble.trim();
        Intent intent = getIntent();
        // Program id to load; 1 when the launching intent carries no libid.
        int cusid = intent.getIntExtra("libid", 1);
        SysFunc.setLang(UploadCustom.this, langset);
        // Runs synchronously before the service is bound, so the lists are complete by the time
        // onConnected can start a send.
        getfreqtosend(cusid);
        setContentView(R.layout.activity_uploadview);
        loadingDialog = new SysFunc.LoadingDialog(this);
        // Cancelling the loading dialog while waiting for the device leaves the screen.
        loadingDialog.setOnCancelListener(dialog -> finish());
        loadingDialog.showDialog();
        // Start service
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
        // BIND_AUTO_CREATE creates the service if needed; setup continues in
        // serviceConnection.onServiceConnected.
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        // Flag read by onDestroy to decide whether to unbind.
        isServiceBound = true;
    }

    @Override
    // BLE Service connection
    public void onConnected() {

        // Waits 2000 ms after the link is up before sending; the loading dialog stays visible
        // until then.
        mainThreadHandler.postDelayed(() -> {
            if (loadingDialog != null) loadingDialog.dismissDialog();
            // Prefix order picks the format: BZ2 gets text commands with periods, BZ3 or BLE2 the
            // binary frames, and any other type, including the default "None", text commands with
            // the mode field.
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
        // Also reached from failing sends, which post it to the main thread because the toast and
        // finish need that thread.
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
                Toast.makeText(UploadCustom.this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            // The callback is registered before connect so the connection events reach onConnected
            // and onDisconnected of this activity.
            mBluetoothLeService.setBleCallback(UploadCustom.this);
            mBluetoothLeService.connect(bleaddr);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only drops the reference; nothing else is torn down here.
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
        // shutdown accepts no new tasks but lets a running upload go on; afuploading then returns
        // early because the activity is finishing.
        executor.shutdown();
    }

    private void sendBluetoothData() {
        executor.execute(() -> {
            try {
                // The "F" command opens every text upload and is followed by a one second pause
                // before the header.
                mBluetoothLeService.write("F".getBytes());
                Thread.sleep(1000L);

                // One or two entries are padded to four P commands by repetition: one entry is
                // sent four times, two entries twice each in the order A, B, A, B.
                if (basicprofreq.size() == 1) {
                    int totalCount = basicprofreq.size() * 4;
                    // The header counts the P commands that follow, e.g. modeset 0, soundset 1 and
                    // one entry give "C1$0%1*4&".
                    String initialStr = "C1$" + modeset + "%" + soundset + "*" + totalCount + "&";
                    mBluetoothLeService.write(initialStr.getBytes());

                    for (int repeat = 0; repeat < 4; repeat++) {
                        for (String freq : basicprofreq) {
                            // 800 ms pass before every P command, including the first one after
                            // the header.
                            Thread.sleep(800L);
                            mBluetoothLeService.write(("P" + freq).getBytes());
                        }
                    }

                } else if (basicprofreq.size() == 2) {
                    int totalCount = basicprofreq.size() * 2;
                    String initialStr = "C1$" + modeset + "%" + soundset + "*" + totalCount + "&";
                    mBluetoothLeService.write(initialStr.getBytes());

                    for (int repeat = 0; repeat < 2; repeat++) {
                        for (String freq : basicprofreq) {
                            Thread.sleep(800L);
                            mBluetoothLeService.write(("P" + freq).getBytes());
                        }
                    }

                } else {
                    // Three or more entries are sent once each; an empty list sends the header
                    // with count 0 and no P commands.
                    String initialStr = "C1$" + modeset + "%" + soundset + "*" + basicprofreq.size() + "&";
                    mBluetoothLeService.write(initialStr.getBytes());

                    for (String freq : basicprofreq) {
                        Thread.sleep(800L);
                        mBluetoothLeService.write(("P" + freq).getBytes());
                    }
                }

                // One second after the last entry, "O" closes the sequence, and only then is
                // success posted.
                Thread.sleep(1000L);
                mBluetoothLeService.write("O".getBytes());
                mainThreadHandler.post(this::afuploading);
            } catch (InterruptedException e) {
                // Restores the interrupt flag. Any other failure ends the upload as a lost link
                // does; neither posts the completion dialog.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                // Any other exception, such as a failed write, is reported as a lost link.
                mainThreadHandler.post(this::onDisconnected);
            }
        });
    }

    private void sendBluetoothData2() {
        executor.execute(() -> {
            try {
                mBluetoothLeService.write("F".getBytes());
                Thread.sleep(1000L);

                // Up to two entries are repeated three times, so two entries give six P commands
                // and a header count of 6.
                if (basicprofreq.size() <= 2) {
                    int totalCount = basicprofreq.size() * 3;
                    // This device type gets no mode field: soundset 1 with one entry gives
                    // "C1$1*3&".
                    String initialStr = "C1$" + soundset + "*" + totalCount + "&";
                    mBluetoothLeService.write(initialStr.getBytes());

                    for (int repeat = 0; repeat < 3; repeat++) {
                        for (int i = 0; i < basicprofreq.size(); i++) {
                            Thread.sleep(800L);
                            // Each command carries frequency and period, e.g. frequency 528 and
                            // period 8 give "P528$8%".
                            String mmt = "P" + basicprofreq.get(i) + "$" + basicperiod.get(i) + "%";
                            mBluetoothLeService.write(mmt.getBytes());
                        }
                    }
                } else {
                    // Three or more entries are sent once each, in list order.
                    String initialStr = "C1$" + soundset + "*" + basicprofreq.size() + "&";
                    mBluetoothLeService.write(initialStr.getBytes());

                    for (int i = 0; i < basicprofreq.size(); i++) {
                        Thread.sleep(800L);
                        String mmt = "P" + basicprofreq.get(i) + "$" + basicperiod.get(i) + "%";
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
            // The count comes from the frequency list; the period and color lists are read at the
            // same indices.
            final int count = basicprofreq.size();
// 11 bytes per entry
            ByteBuffer buffer = ByteBuffer.allocate(count * 11)
                    .order(ByteOrder.LITTLE_ENDIAN);

            for (int i = 0; i < count; i++) {
                // Frequency text is rounded to the nearest whole number, e.g. "7.83" becomes 8,
                // and stored as a little endian 4 byte int.
                buffer.putInt((int) Math.round(Double.parseDouble(basicprofreq.get(i)))); // freq: 4 bytes
                // The period is multiplied by 1000, so the default "8" becomes 8000; the text must
                // be a whole number for Long.parseLong.
                buffer.putInt((int) (Long.parseLong(basicperiod.get(i)) * 1000));         // period: 4 bytes

                // A second copy of the frequency is halved until it is at most 20000, e.g. 45000
                // becomes 22500 and then 11250, and is stored in 2 bytes.
                long freqL = Math.round(Double.parseDouble(basicprofreq.get(i)));
                while (freqL > 20000) freqL = freqL / 2;
                buffer.putShort((short) freqL);                                            // filtered: 2 bytes
                // Color drops its first two characters and parses the rest as binary, e.g. a
                // remainder of 101 gives 5.
                buffer.put((byte) Integer.parseInt(basicprocolor.get(i).substring(2), 2)); // color: 1 byte
            }

            // The loop fills all count * 11 bytes, so the backing array is exactly the payload.
            byte[] payload = buffer.array();
// First write preset data, then the config command
            byte tag = 0x01;
            byte configSection = 0x01;
            // The config payload is the section byte followed by the entry count, which the byte
            // cast cuts to its low 8 bits.
            byte[] payloadCommand = new byte[]{
                    configSection,
                    (byte) count
            };
            try {
                // The config frame is sent only from the preset frame's completion callback, so
                // the device never gets it before the full preset. A failure at either stage closes
                // the screen as a lost link does, and the completion dialog never appears.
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
                                    // Success is posted only after both frames are written.
                                    mainThreadHandler.post(() -> afuploading());
                                }

                                @Override
                                public void onWriteFailed(int status) {
                                    Log.e("BLE_UPLOAD", "Config command failed. status=" + status);
                                    mainThreadHandler.post(UploadCustom.this::onDisconnected);
                                }
                            });
                        } catch (Exception e) {
                            Log.e("BLE_UPLOAD", "send config error", e);
                            mainThreadHandler.post(UploadCustom.this::onDisconnected);
                        }
                    }

                    @Override
                    public void onWriteFailed(int status) {
                        Log.e("BLE_UPLOAD", "Preset payload failed. status=" + status);
                        mainThreadHandler.post(UploadCustom.this::onDisconnected);
                    }
                });
            } catch (Exception e) {
                Log.e("BLE_UPLOAD", "send preset error", e);
                mainThreadHandler.post(UploadCustom.this::onDisconnected);
            }
        });
    }

    /**
     * Wraps a payload in a frame of 0xAA, 0x55, tag, a 16 bit big endian length, the payload and a
     * one byte XOR checksum, logs it as hex and hands it to writeChunked with the caller's
     * callback. For the config frame with two entries: tag 0x00, length 00 02, payload 01 02,
     * checksum 0^0^2^1^2 = 0x01, giving AA 55 00 00 02 01 02 01.
     */
    private void sendByte(byte tag, byte[] payload, BluetoothLeService.WriteCallback callback) throws IOException {
        int len = payload.length;
        // Only the low 16 bits of the length are sent, high byte first, so a payload must stay
        // within 65535 bytes.
        byte lenHigh = (byte) ((len >> 8) & 0xFF);
        byte lenLow = (byte) (len & 0xFF);

        // The checksum covers the tag, both length bytes and every payload byte, but not the two
        // lead bytes.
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

        // The hex dump, such as "AA 55 01 ...", goes only to the log and does not change what is
        // sent.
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
        // Plays the success sound, then shows the modal completion dialog.
        SysFunc.soundsuccess(getApplicationContext());
        alertcomplete();
    }

    /**
     * Reads every row of cuselement whose cus_id matches the given id and appends column 3 to the
     * frequencies, column 5 to the periods and column 6 to the colors, one entry per row.
     * Exceptions are swallowed, so the lists keep whatever rows were read before a failure, and
     * with no rows each sender uploads zero entries.
     */
    private void getfreqtosend(int cusid) {
        DBcusprogram dbCustom = new DBcusprogram(this);
        try (SQLiteDatabase db = dbCustom.getWritableDatabase()) {
            cursor_cuspro = db.rawQuery("SELECT * FROM cuselement Where cus_id like " + cusid, null);
            cursor_cuspro.moveToFirst();
            if (cursor_cuspro != null && cursor_cuspro.moveToFirst()) {
                do {
                    String value = cursor_cuspro.getString(3);

                    basicprofreq.add(value);
                    value = cursor_cuspro.getString(5);
                    if (value == null || value.isEmpty()) {
                        // A missing period becomes "8", which sendBluetoothData3 turns into 8000.
                        basicperiod.add("8");
                    } else {
                        basicperiod.add(value);
                    }

                    value = cursor_cuspro.getString(6);
                    basicprocolor.add(value);

                } while (cursor_cuspro.moveToNext());
            }

        } catch (Exception ignored) {
        } finally {
            cursor_cuspro.close();
        }
    }

    private void alertcomplete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(UploadCustom.this);
        builder.setCustomTitle(SysFunc.popupheading(UploadCustom.this, getResources().getString(R.string.app_name)));
        builder.setMessage(getResources().getString(R.string.uploaddone));
        String positiveText = getResources().getString(R.string.ok);
        builder.setPositiveButton(positiveText, (dialog, which) -> {
            dialog.dismiss();
            finish();
        });
        AlertDialog alert = builder.create();
        // The dialog cannot be cancelled, so its OK button, which also finishes the activity, is
        // the only way to close it.
        alert.setCancelable(false);
        alert.show();
    }
}
