/*
 * Loads one program's rows from the local database and uploads them, or a default setting set, to
 * a paired device over the bound BLE service. onCreate reads stored settings and the intent's
 * library id, fills three parallel row lists, shows a loading dialog and binds the service;
 * onServiceConnected registers this activity as callback and connects; onConnected waits two
 * seconds and picks a sender by the stored device name. Each sender runs on the executor, writes
 * its frames with fixed pauses, then posts either afuploading (sound and completion dialog) or
 * onDisconnected (toast and close) back to the main thread. onDestroy unbinds, clears the
 * callback, drops pending posts and stops the executor.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UploadBasic extends AppCompatActivity implements BluetoothLeService.BleCallback {

    /**
     * Runs each send off the main thread so its multi-second sleeps never block the UI; the pool
     * is sized to the core count.
     */
    private ExecutorService executor;
    private String bleaddr = "0";
    /**
     * Set in onServiceConnected and nulled on disconnect; the senders dereference it from worker
     * threads.
     */
    private BluetoothLeService mBluetoothLeService;
    /**
     * Stored settings written as decimal text into config strings; modeset appears only in
     * sendBluetoothData and sendBluetoothDataDefault, and the binary formats use neither.
     */
    private int modeset=0;
    private int soundset=1;
    /**
     * Stored device name, trimmed in onCreate; its prefix in onConnected chooses the protocol.
     */
    private String ble="NONE";
    private SysFunc.LoadingDialog loadingDialog;

    private Cursor cursor_basic;
    /**
     * Parallel lists: index c in all three is one database row (columns 2, 3 and 4). They are
     * filled once in onCreate, before any connection, and only read by the send tasks afterwards.
     */
    private final ArrayList<String> basicprofreq = new ArrayList<String>();
    private final ArrayList<String> basiccolor = new ArrayList<String>();
    private final ArrayList<String> basicperiod = new ArrayList<String>();
    /**
     * Toasts, dialogs and finish() must run on the main thread, so worker tasks and callbacks post
     * through this handler.
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Zero selects the default senders, which send no rows.
     */
    private int libids = 0;

    private boolean isServiceBound = false;
    
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // Finishing here means the callback is never registered, so onConnected never fires
            // for this screen.
            if (!mBluetoothLeService.isBluetoothReady()) {
                Toast.makeText(UploadBasic.this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            // The callback is registered before connect is called, so the connection result has a
            // receiver.
            mBluetoothLeService.setBleCallback(UploadBasic.this);
            mBluetoothLeService.connect(bleaddr);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBluetoothLeService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

        // Keeps the screen on for the length of the paced upload.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SharedPreferences sp = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        bleaddr = sp.getString("bleaddr", "0");
        modeset = sp.getInt("modeset", 0);
        soundset = sp.getInt("soundset", 1);
        int langpref = sp.getInt("lang", 0);
        ble = sp.getString("ble", "None");
        ble=ble.trim();
        SysFunc.setLang(UploadBasic.this, langpref);
        
        Intent i = getIntent();
        // A missing extra gives 1, not 0, so the row senders are used unless the caller passes 0
        // explicitly.
        libids = i.getIntExtra("libid", 1);
        if(libids!=0) {
            getfreqtosend(libids);
        }
        
        setContentView(R.layout.activity_uploadview);
        loadingDialog = new SysFunc.LoadingDialog(this);
        // Cancelling the loading dialog closes the screen; onDestroy then unbinds.
        loadingDialog.setOnCancelListener(dialogInterface -> finish());
        loadingDialog.showDialog();

        connectBle();

        // Back closes the screen even mid-upload; cleanup is left to onDestroy.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
    }

    private void sendBluetoothData() {
        executor.execute(() -> {
            try {
                // 1. Initial command
                mBluetoothLeService.write("F".getBytes());
                Thread.sleep(1000);

                // 2. Config (uppercase 'C', no newline)
                // Format: C1$M%S*N&
                String config = "C" + 1 + "$" + modeset + "%" + soundset + "*" + basicprofreq.size() + "&";
                mBluetoothLeService.write(config.getBytes());

                // 3. Profiles (uppercase 'P', no newline)
                for (String profreq : basicprofreq) {
                    // The 800 ms pause comes before each profile frame, the first included, so it
                    // also separates the config frame from the first profile; a row "528" is sent
                    // as "P528".
                    Thread.sleep(800);
                    mBluetoothLeService.write(("P" + profreq).getBytes());
                }

                // 4. Finish
                Thread.sleep(1000);
                mBluetoothLeService.write("O".getBytes());
                // Reached only if every write returned without throwing.
                mainThreadHandler.post(this::afuploading);
            } catch (InterruptedException e) {
                // An interrupt restores the flag and posts nothing, so neither the dialog nor the
                // toast appears.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                // A write that throws ends the upload as a lost link does.
                mainThreadHandler.post(this::onDisconnected);
            }
        });
    }

    /**
     * Variant for "BZ2" names: the config drops modeset and each profile frame carries its period.
     * With soundset 1 and two rows the config is "C1$1*2&"; a row 528 with period 60 is sent as
     * "P528$60%".
     */
    private void sendBluetoothData2() {
        executor.execute(() -> {
            try {
                mBluetoothLeService.write("F".getBytes());
                Thread.sleep(1000);

                String config = "C" + 1 + "$" + soundset + "*" + basicprofreq.size() + "&";
                mBluetoothLeService.write(config.getBytes());

                for(int c=0; c<basicprofreq.size(); c++)
                {
                    Thread.sleep(800);
                    String profiledatafm="P"+basicprofreq.get(c)+"$"+basicperiod.get(c)+"%";
                    mBluetoothLeService.write(profiledatafm.getBytes());
                }
                Thread.sleep(1000);
                mBluetoothLeService.write("O".getBytes());
                mainThreadHandler.post(this::afuploading);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                mainThreadHandler.post(this::onDisconnected);
            }
        });
    }

    /**
     * Default sender for other names: sends a "T" frame with the local time, e.g. "T14:05:09",
     * then a config with a zero count. Its single catch also takes InterruptedException, so an
     * interrupt here shows the lost-link toast.
     */
    private void sendBluetoothDataDefault() {
        executor.execute(() -> {
            try {
                mBluetoothLeService.write("F".getBytes());
                Thread.sleep(1000);

                // Time: T...
                String currentTime = "T" + new SimpleDateFormat("HH:mm:ss").format(Calendar.getInstance().getTime());
                mBluetoothLeService.write(currentTime.getBytes());
                Thread.sleep(2000);

                // Config: C... (uppercase)
                // Format: C0$M%S*0&
                String config = "C0$" + modeset + "%" + soundset + "*0" + "&";
                // With modeset 2 and soundset 1 this sends "C0$2%1*0&".
                mBluetoothLeService.write(config.getBytes());
                Thread.sleep(2000);

                mBluetoothLeService.write("O".getBytes());
                Thread.sleep(1000);
                // Unlike the row senders, the pause after "O" happens before the success dialog is
                // posted.
                mainThreadHandler.post(this::afuploading);
            } catch (Exception e) {
                mainThreadHandler.post(this::onDisconnected);
            }
        });
    }

    /**
     * Default sender for "BZ2" names: no time frame, and the config omits modeset, e.g. "C0$1*0&"
     * for soundset 1.
     */
    private void sendBluetoothDataDefault2() {
        executor.execute(() -> {
            try {
                mBluetoothLeService.write("F".getBytes());
                Thread.sleep(1000);

                String config = "C0$" + soundset + "*0" + "&";
                mBluetoothLeService.write(config.getBytes());
                Thread.sleep(2000);

                mBluetoothLeService.write("O".getBytes());
                Thread.sleep(1000);
                mainThreadHandler.post(this::afuploading);
            } catch (Exception e) {
                mainThreadHandler.post(this::onDisconnected);
            }
        });
    }

    private void sendBluetoothDataDefault3() {
        executor.execute(() -> {
            // Only the config frame is sent, with no preceding payload frame. The dialog is shown
            // only if this write succeeds; a failure closes the screen as a lost link does.
            final byte[] payloadCommand = new byte[]{0, 15};
            try {
                // sendByte returns once the frame is handed to writeChunked; success or failure is
                // known only from this callback.
                sendByte((byte)0x00, payloadCommand, new BluetoothLeService.WriteCallback() {
                    @Override
                    public void onWriteComplete() {
                        Log.d("BLE_UPLOAD", "Config command written.");
                        mainThreadHandler.post(() -> afuploading());
                    }
                    @Override
                    public void onWriteFailed(int status) {
                        Log.e("BLE_UPLOAD", "Config command failed. status=" + status);
                        mainThreadHandler.post(UploadBasic.this::onDisconnected);
                    }
                });
            } catch (Exception e) {
                Log.e("BLE_UPLOAD", "send config error", e);
                mainThreadHandler.post(this::onDisconnected);
            }
        });
    }
    
    private void sendBluetoothData3() {
        executor.execute(() -> {
            int size = basicprofreq.size();
            
            // Eleven bytes per record: 4-byte frequency, 4-byte period, 2-byte reduced frequency
            // and 1-byte color, all little-endian. Three rows give 33 bytes.
            ByteBuffer byteBuffer = ByteBuffer.allocate(size * 11).order(ByteOrder.LITTLE_ENDIAN);
            for(int c=0;c<size;c++)
            {
                // The text frequency is rounded to the nearest whole number, so "528.4" becomes
                // 528.
                byteBuffer.putInt((int) Math.round(Double.parseDouble(basicprofreq.get(c))));
                // Period text is in seconds and sent in milliseconds: "60" becomes 60000,
                // multiplied as a long before the int cast.
                byteBuffer.putInt((int) (Long.parseLong(basicperiod.get(c))*1000));
                long freqdmx = Math.round(Double.parseDouble(basicprofreq.get(c)));
                // Integer halving until the value is at most 20000, so it fits the signed short:
                // 50000 becomes 25000, then 12500; 45001 becomes 22500, then 11250.
                while (freqdmx>20000)
                    freqdmx /= 2;
                byteBuffer.putShort((short) freqdmx);
                // Color is stored with a two-character prefix followed by binary digits
                byteBuffer.put((byte) Integer.parseInt(basiccolor.get(c).substring(2), 2));
            }
            final byte[] payload = byteBuffer.array();
            
            // Send binary payload first (0x01), then config complete command (0x00)
            final byte[] payloadCommand = new byte[]{1, (byte) size};
            try {
                // The config command is sent only from the payload's completion callback, so the
                // device always receives the records before the command. If either write fails, the
                // screen closes as on a lost link, and the completion dialog never appears.
                sendByte((byte)0x01, payload, new BluetoothLeService.WriteCallback() {
                    @Override
                    public void onWriteComplete() {
                        Log.d("BLE_UPLOAD", "Preset payload written. Now sending config command.");
                        // Now send the config command
                        try {
                            sendByte((byte)0x00, payloadCommand, new BluetoothLeService.WriteCallback() {
                                @Override
                                public void onWriteComplete() {
                                    Log.d("BLE_UPLOAD", "Config command written.");
                                    mainThreadHandler.post(() -> afuploading());
                                }
                                @Override
                                public void onWriteFailed(int status) {
                                    Log.e("BLE_UPLOAD", "Config command failed. status=" + status);
                                    mainThreadHandler.post(UploadBasic.this::onDisconnected);
                                }
                            });
                        } catch (Exception e) {
                            Log.e("BLE_UPLOAD", "send config error", e);
                            mainThreadHandler.post(UploadBasic.this::onDisconnected);
                        }
                    }
                    @Override
                    public void onWriteFailed(int status) {
                        Log.e("BLE_UPLOAD", "Preset payload failed. status=" + status);
                        mainThreadHandler.post(UploadBasic.this::onDisconnected);
                    }
                });
            } catch (Exception e) {
                Log.e("BLE_UPLOAD", "send preset error", e);
                mainThreadHandler.post(this::onDisconnected);
            }
        });
    }

    /**
     * Builds a frame AA 55, phase, 16-bit length high byte first, payload, and an XOR checksum
     * over phase, both length bytes and payload but not the AA 55 header. For phase 0 and payload
     * {0, 15}: length 00 02, checksum 0^0^2^0^15 = 0x0D, frame AA 55 00 00 02 00 0F 0D.
     */
    private void sendByte(byte phase, byte[] payload, BluetoothLeService.WriteCallback callback) throws IOException {
        int length = payload.length;
        // A 33-byte payload gives hi 0x00 and lo 0x21.
        byte hi = (byte) ((length >> 8) & 0xFF);
        byte lo = (byte) (length & 0xFF);

        byte checksum = phase;
        checksum ^= hi; checksum ^= lo;
        // XOR over signed bytes leaves the same bit pattern as over unsigned ones, so the sign
        // does not matter.
        for (byte b : payload) checksum ^= b;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // write(int) keeps only the low eight bits, so each constant becomes exactly one byte.
        out.write(0xAA); out.write(0x55);
        out.write(phase);
        out.write(hi); out.write(lo);
        out.write(payload);
        out.write(checksum);
        
        byte[] data = out.toByteArray();
        
        // Debug log of the outgoing frame
        StringBuilder sb = new StringBuilder();
        for (byte b : data) sb.append(String.format("%02X ", b));
        Log.d("ByteOutHex", sb.toString());

        // The frame goes to the service in chunks; completion or failure arrives later through the
        // callback.
        mBluetoothLeService.writeChunked(data, callback);
    }

    private void afuploading() {
        // A send that ends after the user left the screen shows nothing.
        if (isFinishing()) return;
        // Runs on the main thread via the handler: plays the success sound, then shows the
        // completion dialog.
        SysFunc.soundsuccess(getApplicationContext());
        alertcomplete();
    }

    /**
     * Fills the three lists from basicprogram rows whose lib_id matches, in cursor order, by
     * column position. Any exception ends loading silently with the lists as far as they got,
     * possibly empty; the row senders then send a count of 0.
     */
    private void getfreqtosend(int libidset) {
        DBfreqlibrary dbLibrary = new DBfreqlibrary(UploadBasic.this);
        try (SQLiteDatabase db = dbLibrary.getWritableDatabase()) {
            String pfq="SELECT * FROM basicprogram Where lib_id like "+ libidset;
            cursor_basic = db.rawQuery(pfq, null);
            cursor_basic.moveToFirst();

            // moveToFirst already placed the cursor on the first row, so a do-while reads it
            // before advancing.
            if (cursor_basic != null && cursor_basic.moveToFirst()) {
                do {
                    String pffq=cursor_basic.getString(2);
                    String pfc=cursor_basic.getString(3);
                    String pfp=cursor_basic.getString(4);
                    basicprofreq.add(pffq);
                    basiccolor.add(pfc);
                    basicperiod.add(pfp);
                } while (cursor_basic.moveToNext());
            }
        } catch (Exception e) {
            // Ignore exception
        } finally {
            cursor_basic.close();
        }
    }

    /**
     * Not cancelable, so only OK closes it, and OK closes the screen too.
     */
    private void alertcomplete(){
        AlertDialog.Builder builder = new AlertDialog.Builder(UploadBasic.this);
        builder.setCustomTitle(SysFunc.popupheading(UploadBasic.this, getResources().getString(R.string.app_name)));

        builder.setMessage(getResources().getString(R.string.uploaddone));

        builder.setPositiveButton(getResources().getString(R.string.ok), (dialog, which) -> {
            dialog.dismiss();
            finish();
        });

        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void connectBle() {
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; onServiceConnected follows
        // once binding completes.
        bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
        // Set so onDestroy knows to unbind.
        isServiceBound = true;
    }

    @Override
    public void onConnected() {
        // Posted on the main handler after a two-second delay, so onDestroy can still remove it if
        // the screen closes first.
        mainThreadHandler.postDelayed(() -> {
            if (loadingDialog != null) loadingDialog.dismissDialog();
            // "BZ2..." uses the text format with periods; "BZ3..." or "BLE2..." uses the framed
            // binary format; any other name, the stored default included, uses the first text
            // format.
            if(ble.startsWith("BZ2")){
                if(libids==0)
                    sendBluetoothDataDefault2();
                else
                    sendBluetoothData2();
            }else if(ble.startsWith("BZ3") || ble.startsWith("BLE2")){
                if(libids==0)
                    sendBluetoothDataDefault3();
                else
                    sendBluetoothData3();
            }
            else{
                if(libids==0)
                    sendBluetoothDataDefault();
                else
                    sendBluetoothData();
            }
        }, 2000);
    }

    @Override
    public void onDisconnected() {
        // Serves both as the service's lost-link callback and as the target of every failed send.
        Toast.makeText(this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only if connectBle ran.
        if (isServiceBound) {
            unbindService(serviceConnection);
        }
        if (mBluetoothLeService != null) {
            // Detaches this activity so the service stops calling back into a destroyed screen.
            mBluetoothLeService.setBleCallback(null);
        }
        // A send that has not started yet is dropped. shutdown() only stops new tasks: a send
        // already running keeps going through its sleeps, and afuploading then shows nothing.
        mainThreadHandler.removeCallbacksAndMessages(null);
        executor.shutdown();
    }

    /**
     * Required by the callback interface; this screen only writes, so incoming data and service
     * discovery are ignored.
     */
    public void onDataAvailable(byte[] data) {}
    public void onServicesDiscovered() {}
}
