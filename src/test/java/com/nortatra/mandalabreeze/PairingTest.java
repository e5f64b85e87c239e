/*
 * Tests BleSetup by queuing results on the shadow LE scanner, opening pairing from a settings menu
 * and checking which preference keys the tapped device lands in. pair() is shared by two tests.
 * Slot 0 writes ble and bleaddr, and slot 1 writes bles and blesaddr, leaving the other slot as
 * paired() set it. The Bluetooth-off test replaces the default uncaught exception handler so a
 * crash on the scan's worker thread is recorded, and it restores the handler in finally.
 */
package com.nortatra.mandalabreeze;

import static com.nortatra.mandalabreeze.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * BleSetup, opened from the settings menu for either device slot.
 */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    /**
     * Queues a ScanResult with RSSI -60, no scan record and timestamp 0 for the device at address;
     * name may be null.
     */
    private static void advertise(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
    }

    /**
     * Opens BleSetup from MainLanding's settings menu, lets its 5 s scan pass and taps BZ3-9.
     */
    private static MainLanding pair(int slot) {
        paired("OLD");
        advertise("11:22:33:44:55:01", "MB-200");
        advertise("11:22:33:44:55:02", "MB-200");
        // Four results go in but two rows are expected later: the two MB-200 addresses collapse
        // into one row and the device without a name gets none.
        advertise("11:22:33:44:55:03", null);
        advertise("11:22:33:44:55:04", "BZ3-9");
        MainLanding home = startApp();
        click(home, R.id.fab);
        choose(slot);
        BleSetup setup = next(home, BleSetup.class);
        // the scan starts on a worker thread, which hands the results over right after
        await(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
        // The real-time sleep lets the worker thread hand its results over; idle(5000) then runs
        // the 5 s scan timeout on the main looper.
        sleep(200);
        idle(5000);
        ListView list = setup.findViewById(R.id.listview);
        List<String> names = rows(list, R.id.blenamev);
        // Names are sorted before the comparison because the row order is not part of the check.
        assertEquals(Arrays.asList("BZ3-9", "MB-200"), names.stream().sorted().collect(Collectors.toList()));
        int row = names.indexOf("BZ3-9");
        assertEquals("11:22:33:44:55:04", rows(list, R.id.bleaddrv).get(row));
        // The tap uses the index found for BZ3-9, so the address check and the click refer to the
        // same row.
        list.performItemClick(null, row, 0);
        // Running 1000 ms of looper time lets the delayed return to MainLanding happen.
        idle(1000);
        return next(setup, MainLanding.class);
    }

    @Test
    public void pairingTheDeviceSavesBleAndReturnsHome() {
        MainLanding home = pair(0);
        assertEquals("BZ3-9", prefs().getString("ble", ""));
        assertEquals("11:22:33:44:55:04", prefs().getString("bleaddr", ""));
        // bles still holds the value paired() seeded, so slot 0 changes only the ble keys.
        assertEquals("SCAN-1", prefs().getString("bles", ""));
        assertEquals("BZ3-9", ((TextView) home.findViewById(R.id.bledevice)).getText().toString());
    }

    /**
     * MainView's settings menu opens the search without asking for Bluetooth. An exception on
     * the scan's worker thread would end the app, as on a phone.
     */
    @Test
    public void withBluetoothOffThePairingScanFindsNothing() {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions from any thread are collected instead of ending the run, so a worker-thread
        // crash fails the last assertion.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            paired("OLD");
            startApp();
            // Bluetooth is switched off only after startApp, so the app starts normally and only
            // the later scan finds it off.
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
            MainView grid = Robolectric.buildActivity(MainView.class).setup().get();
            click(grid, R.id.fab);
            choose(0);
            BleSetup setup = next(grid, BleSetup.class);
            sleep(200);
            idle(5000);
            // The second sleep gives the worker thread time to finish after the timeout, so a late
            // crash is still caught before the checks.
            sleep(200);
            assertEquals(0, ((ListView) setup.findViewById(R.id.listview)).getCount());
            assertEquals(Collections.emptyList(), crashes);
        } finally {
            // Restores the earlier handler even when an assertion above has failed.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void pairingTheScannerSavesBles() {
        pair(1);
        assertEquals("BZ3-9", prefs().getString("bles", ""));
        assertEquals("11:22:33:44:55:04", prefs().getString("blesaddr", ""));
        // ble keeps OLD, so pairing slot 1 leaves the main device alone.
        assertEquals("OLD", prefs().getString("ble", ""));
    }
}
