/*
 * Boots the app through Splashscreen into MainLanding under Robolectric, then lets a test follow
 * each started screen, work the latest AlertDialog, popup window or list, and read their rows.
 * Time moves two ways: idle advances the paused main looper's clock, while await also sleeps real
 * time so worker threads and tasks they post can progress. Device hooks every connectGatt the app
 * makes to its address, offering the serial service and relaying the app's GATT callbacks through
 * a recorder of writes. The test then accepts or refuses the link and sets the value reads and
 * notifications return.
 */
package com.nortatra.mandalabreeze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Drives the app in the tests: starts it as a launcher does, follows the screens it opens, works
 * its dialogs and lists, and stands a recording device behind Robolectric's Bluetooth shadows.
 */
final class AppDriver {

    /**
     * Stored by paired under "bleaddr" and "blesaddr"; Device instances are built on these
     * addresses.
     */
    static final String DEVICE = "AA:BB:CC:DD:EE:01";
    static final String SCANNER = "AA:BB:CC:DD:EE:02";

    private AppDriver() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    /**
     * Saves both devices, location and Bluetooth on and the permissions granted, as after pairing.
     */
    static void paired(String deviceName) {
        // commit writes synchronously, so a screen created right after reads these values.
        prefs().edit().putString("ble", deviceName).putString("bleaddr", DEVICE)
                .putString("bles", "SCAN-1").putString("blesaddr", SCANNER).putInt("ftimezone", 1).commit();
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Runs every main looper task due within millis of looper time; 0 runs only what is already
     * due.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Lets the main looper and real time run until done holds; fails after 30 s of real time.
     */
    static void await(BooleanSupplier done) {
        // Each round runs 100 ms of looper time and then sleeps 10 ms of real time, so tasks
        // posted by other threads, such as BluetoothLeService's mainHandler posts, reach the
        // looper and get run.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(100);
            sleep(10);
        }
    }

    /**
     * Whether some thread runs code of type, as a screen's worker thread does.
     */
    static boolean runs(Class<?> type) {
        // The "$" prefix also matches nested, anonymous and lambda classes, for example Scanning$1
        // or Scanning$$Lambda.
        return Thread.getAllStackTraces().values().stream().anyMatch(trace -> Arrays.stream(trace)
                .anyMatch(frame -> frame.getClassName().equals(type.getName()) || frame.getClassName().startsWith(type.getName() + "$")));
    }

    /**
     * Launches the manifest's launcher activity, lets its 2 s pass and returns the screen it
     * opened.
     */
    static MainLanding startApp() {
        // The launch intent gives Splashscreen the action and categories a launcher would send.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity splash = Robolectric.buildActivity(Splashscreen.class, launch).setup().get();
        idle(2000);
        return next(splash, MainLanding.class);
    }

    /**
     * The screen that from started last, created and shown.
     */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Each call takes one intent off the queue, so calling next twice for one start fails the
        // assertion.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static Intent started(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * ScanResultView as Scanning opens it, with elements 3 and 8 at 100 and 87 %.
     */
    static ScanResultView scanResult() {
        // resultele and indexkey pair by position: element "3" scored 100 and element "8" scored
        // 87.
        Intent result = new Intent(app(), ScanResultView.class);
        result.putExtra("totalsc", 1234567L);
        result.putStringArrayListExtra("resultele", new ArrayList<>(Arrays.asList("3", "8")));
        result.putExtra("indexkey", new long[]{100, 87});
        return Robolectric.buildActivity(ScanResultView.class, result).setup().get();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Taps row item of the latest dialog's list.
     */
    static void choose(int item) {
        // idle(0) lets handlers posted by the tap run before the test checks the outcome.
        shadowOf(dialog()).clickOnItem(item);
        idle(0);
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        idle(0);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    static String title() {
        // The cast holds only for dialogs whose custom title is a TextView, as
        // SysFunc.popupheading builds.
        return ((TextView) shadowOf(dialog()).getCustomTitleView()).getText().toString();
    }

    static List<String> rows(ListView list, int textId) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate and bind a fresh row, so each text
            // comes from its own position rather than a recycled view.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(textId)).getText().toString());
        }
        return rows;
    }

    static List<String> items() {
        List<String> items = new ArrayList<>();
        ListView list = dialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(list.getAdapter().getItem(i).toString());
        }
        return items;
    }

    /**
     * The content of the popup window shown last.
     */
    static View popup() {
        List<View> roots = new ArrayList<>();
        // Roots are listed in the order their windows were added, so the last one is the newest
        // popup; an empty list makes get throw.
        for (String name : android.view.WindowManagerGlobal.getInstance().getViewRootNames()) {
            roots.add(android.view.WindowManagerGlobal.getInstance().getRootView(name));
        }
        View last = roots.get(roots.size() - 1);
        // A popup's root often wraps its content in one container; unwrapping it returns the view
        // the screen supplied.
        return last instanceof ViewGroup && ((ViewGroup) last).getChildCount() == 1 ? ((ViewGroup) last).getChildAt(0) : last;
    }

    /**
     * Binds screens to a real BluetoothLeService, as the system would.
     */
    static void bindBluetoothService() {
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        // The service's LocalBinder is returned for every bindService to this component, so all
        // screens share this one instance.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), BluetoothLeService.class), service.onBind(new Intent()));
    }

    /**
     * Stands for the BLE device at an address: offers the serial service, records every write in
     * order and answers reads with its state.
     */
    static final class Device {
        final String address;
        final List<String> writes = new CopyOnWriteArrayList<>();
        /**
         * Read, write and notify match how BluetoothLeService uses the characteristic: it writes
         * frames, reads state and enables notifications after discovery.
         */
        final BluetoothGattCharacteristic serial = new BluetoothGattCharacteristic(BluetoothLeService.CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        /**
         * volatile because the interceptor may assign it on a thread other than the one polling it
         * in await.
         */
        volatile BluetoothGatt gatt;
        private BluetoothGattCallback app;

        Device(String address) {
            this.address = address;
            BluetoothGattService service = new BluetoothGattService(BluetoothLeService.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(serial);
            // Runs on each connectGatt to this address: it registers the service for discovery,
            // keeps the app's callback and installs a relay in its place.
            shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setGattConnectionInterceptor(newGatt -> {
                shadowOf(newGatt).addDiscoverableService(service);
                app = shadowOf(newGatt).getGattCallback();
                shadowOf(newGatt).setGattCallback(new BluetoothGattCallback() {
                    @Override
                    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                        app.onConnectionStateChange(g, status, newState);
                    }

                    @Override
                    public void onServicesDiscovered(BluetoothGatt g, int status) {
                        app.onServicesDiscovered(g, status);
                    }

                    // The read overload with a value parameter is relayed to the same overload on
                    // the app's callback.
                    @Override
                    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
                        app.onCharacteristicRead(g, c, value, status);
                    }

                    @Override
                    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                        // Recording before forwarding keeps writes in completion order; a chunked
                        // frame appears as one entry per 20-byte piece.
                        writes.add(hex(c.getValue()));
                        app.onCharacteristicWrite(g, c, status);
                    }
                });
                gatt = newGatt;
            });
        }

        /**
         * Waits for the screen's connect, then accepts the link.
         */
        void accept() {
            await(() -> gatt != null);
            // The shadow reports STATE_CONNECTED through the relay, after which BluetoothLeService
            // starts service discovery.
            shadowOf(gatt).notifyConnection(address);
            idle(0);
        }

        void refuse() {
            await(() -> gatt != null);
            // Status 133 with STATE_DISCONNECTED goes straight to the app's callback, which
            // BluetoothLeService turns into its disconnection broadcast and callback.
            app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            idle(0);
        }

        /**
         * The value a read gets, and a notification of it when notify is set.
         */
        void state(String value, boolean notify) {
            // Reads return this value; a notification calls the app's callback directly, since the
            // relay does not override onCharacteristicChanged.
            serial.setValue(value.getBytes(StandardCharsets.UTF_8));
            if (notify) {
                app.onCharacteristicChanged(gatt, serial);
            }
            idle(0);
        }

        /**
         * The writes as text, for the text protocol.
         */
        List<String> texts() {
            List<String> texts = new ArrayList<>();
            for (String write : writes) {
                StringBuilder text = new StringBuilder();
                for (String b : write.split(" ")) {
                    // Each hex byte becomes one char, so "41 42" reads "AB"; only single-byte
                    // characters come back as they were written.
                    text.append((char) Integer.parseInt(b, 16));
                }
                texts.add(text.toString());
            }
            return texts;
        }

        static String hex(byte[] bytes) {
            StringBuilder out = new StringBuilder();
            for (byte b : bytes) {
                // "%02X" on a negative byte adds 256 first, so bytes 0x41 and 0xFF give "41 FF".
                out.append(out.length() == 0 ? "" : " ").append(String.format("%02X", b));
            }
            return out.toString();
        }
    }
}
