/*
 * Upload tests: each one pairs a fake device by name, starts the app, begins an upload from some
 * screen, lets the device accept the link and waits for the "Upload done" dialog. It then compares
 * the device's recorded writes, as text lines or hex strings, with the expected writes. The device
 * name picks the protocol. MB-100 and BZ2 names get text lines, with BZ2 adding periods. BZ3 and
 * BLE2 names get hex frames. One Device and its link persist through a test, so later uploads
 * clear device.writes first and skip accept(). The last two tests drive the legacy screens, which
 * finish by themselves instead of showing a dialog.
 */
package com.nortatra.mandalabreeze;

import static com.nortatra.mandalabreeze.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.GridLayout;
import android.widget.ListView;

import androidx.activity.ComponentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The upload screens and the bytes that reach the device, in order, for each device type.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /**
     * Expected hex writes when preset button 1 is uploaded to a frame-protocol device. The refusal
     * test reuses it: there only the first entry may reach the serial characteristic.
     */
    private static final List<String> BASIC_1_BZ3 = Arrays.asList(
            "AA 55 01 00 21 8C 01 00 00 40 1F 00 00 8C 01 04 A1 01 00 00",
            "40 1F 00 00 A1 01 06 10 02 00 00 40 1F 00 00 10 02 02 7F",
            "AA 55 00 00 02 01 03 00");

    /**
     * dialog() can be null before any dialog has shown, so it is checked before use; a confirm
     * dialog or a hidden done dialog also gives false.
     */
    private static boolean uploadDone() {
        return dialog() != null && dialog().isShowing() && "Upload done".contentEquals(shadowOf(dialog()).getMessage());
    }

    /**
     * Pairs a device of this name and stands it behind the shadows.
     */
    private static Device start(String name) {
        paired(name);
        bindBluetoothService();
        // The returned Device wraps the shadowed DEVICE; tests use it to accept or refuse the link
        // and to read what was written.
        return new Device(DEVICE);
    }

    /**
     * Saves custom program 1 with elements given as frequency, period and colour.
     */
    private static void saveProgram(String[]... elements) {
        // Try-with-resources closes the database, then the helper. Each element array fills freq,
        // temp1 and temp2 in that order, so {"528","8","0b010"} stores freq 528, temp1 8, temp2
        // 0b010. Every element is tied to cus_id 1, the id the tests expect the program inserted
        // just before to get.
        try (DBcusprogram helper = new DBcusprogram(app()); SQLiteDatabase db = helper.getWritableDatabase()) {
            db.execSQL("INSERT INTO cusprogram (cus_name) VALUES (?)", new Object[]{"Mine"});
            for (String[] element : elements) {
                db.execSQL("INSERT INTO cuselement (cus_id, name, freq, ref_id, temp1, temp2) VALUES (1, 'E', ?, '0', ?, ?)", element);
            }
        }
    }

    /**
     * Repeats the whole group in order: repeat(2, "P528", "P6") gives P528, P6, P528, P6; times 0
     * gives an empty list.
     */
    private static List<String> repeat(int times, String... writes) {
        List<String> all = new ArrayList<>();
        for (int i = 0; i < times; i++) {
            all.addAll(Arrays.asList(writes));
        }
        return all;
    }

    private static List<String> join(List<String> head, List<String> body, String tail) {
        // Copies head into an ArrayList, because lists made by Arrays.asList are fixed-size and
        // addAll on them would throw.
        List<String> all = new ArrayList<>(head);
        all.addAll(body);
        all.add(tail);
        return all;
    }

    @Test
    public void presetButtonUploadsTheBasicProgramInTextProtocol() {
        Device device = start("MB-100");
        MainLanding home = startApp();
        click(home, R.id.btn1);
        next(home, UploadBasic.class);
        device.accept();
        await(UploadTest::uploadDone);
        // In every text case here, the number after * in the C line equals the count of P lines:
        // here 3 for 396, 417 and 528.
        assertEquals(Arrays.asList("F", "C1$0%1*3&", "P396", "P417", "P528", "O"), device.texts());
        // Dismisses the done dialog so the next step or test starts without it showing.
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void defaultButtonSyncsTheTimeInTextProtocol() {
        Device device = start("MB-100");
        // Committed before startApp() so the app reads these settings when the default upload
        // starts.
        prefs().edit().putInt("modeset", 1).putInt("soundset", 0).commit();
        MainLanding home = startApp();
        click(home, R.id.defaultbtn);
        next(home, UploadBasic.class);
        device.accept();
        await(UploadTest::uploadDone);
        List<String> texts = device.texts();
        // Four lines and no P line: the default sends only the header, the clock line, the C line
        // and the end line.
        assertEquals(4, texts.size());
        // The clock line changes with each run, so only its shape is checked.
        assertTrue(texts.get(1).matches("T\\d\\d:\\d\\d:\\d\\d"));
        assertEquals(Arrays.asList("F", "C0$1%0*0&", "O"), Arrays.asList(texts.get(0), texts.get(2), texts.get(3)));
    }

    @Test
    public void bz2DevicesGetPeriodsAndNoModeFromTheGridAndTheDefaultButton() {
        Device device = start("BZ2-5");
        startApp();
        MainView grid = Robolectric.buildActivity(MainView.class).setup().get();
        ((GridLayout) grid.findViewById(R.id.gridLayout)).getChildAt(1).performClick();
        popup().findViewById(R.id.btn_upload_popup).performClick();
        next(grid, UploadBasic.class);
        device.accept();
        await(UploadTest::uploadDone);
        // Compared with the MB-100 result for the same preset, the C line has no % field and each
        // P line ends in $8%.
        assertEquals(Arrays.asList("F", "C1$1*3&", "P396$8%", "P417$8%", "P528$8%", "O"), device.texts());

        // The link stays open, so the second upload below is not accepted again; clearing keeps
        // only its writes.
        device.writes.clear();
        press(DialogInterface.BUTTON_POSITIVE);
        MainLanding home = Robolectric.buildActivity(MainLanding.class).setup().get();
        click(home, R.id.defaultbtn);
        next(home, UploadBasic.class);
        await(UploadTest::uploadDone);
        assertEquals(Arrays.asList("F", "C0$1*0&", "O"), device.texts());
    }

    @Test
    public void bz3DevicesGetTheFramedPayloadThenTheConfigFrame() {
        Device device = start("BLE2-1");
        MainLanding home = startApp();
        click(home, R.id.btn1);
        next(home, UploadBasic.class);
        device.accept();
        await(UploadTest::uploadDone);
        // Frame devices are checked on the raw hex writes, not on texts().
        assertEquals(BASIC_1_BZ3, device.writes);

        device.writes.clear();
        press(DialogInterface.BUTTON_POSITIVE);
        click(home, R.id.defaultbtn);
        next(home, UploadBasic.class);
        await(UploadTest::uploadDone);
        // The default button sends a single frame to a frame device, with no payload before it.
        assertEquals(Collections.singletonList("AA 55 00 00 02 00 0F 0D"), device.writes);
    }

    @Test
    public void aRefusedPayloadSendsNoConfigFrameAndNoDoneDialog() {
        Device device = start("BZ3-2");
        MainLanding home = startApp();
        click(home, R.id.btn1);
        next(home, UploadBasic.class);
        device.accept();
        // Set after accept() so the link comes up but every characteristic write then fails.
        shadowOf(device.gatt).setWriteCharacteristicResult(android.bluetooth.BluetoothStatusCodes.ERROR_UNKNOWN);
        await(() -> device.serial.getValue() != null);
        // One more second of looper time lets the app try any further writes after the failure.
        idle(1000);
        assertEquals(BASIC_1_BZ3.get(0), Device.hex(device.serial.getValue()));
        // The first chunk reached the characteristic, yet writes is empty, so device.writes only
        // lists writes that succeeded.
        assertTrue(device.writes.isEmpty());
        assertFalse(uploadDone());
    }

    @Test
    public void aRefusedConnectionClosesTheUploadWithFailToConnect() {
        Device device = start("MB-100");
        MainLanding home = startApp();
        click(home, R.id.btn4);
        Activity upload = next(home, UploadBasic.class);
        // On a refused link the upload screen shows the toast and finishes itself without waiting
        // for the user.
        device.refuse();
        assertEquals("Failed to connect to the device", ShadowToast.getTextOfLatestToast());
        assertTrue(upload.isFinishing());
    }

    @Test
    public void customProgramsRepeatShortListsInTextProtocol() {
        Device device = start("MB-100");
        MainLanding home = startApp();
        saveProgram(new String[]{"528", "8", "0b010"});
        home = Robolectric.buildActivity(MainLanding.class).setup().get();
        ((ListView) home.findViewById(R.id.listviewpro)).performItemClick(null, 0, 0);
        popup().findViewById(R.id.btn_upload_popup).performClick();
        next(home, UploadCustom.class);
        device.accept();
        await(UploadTest::uploadDone);
        // One stored element is sent four times: repeat(4, "P528") with *4 in the C line.
        assertEquals(join(Arrays.asList("F", "C1$0%1*4&"), repeat(4, "P528"), "O"), device.texts());

        device.writes.clear();
        press(DialogInterface.BUTTON_POSITIVE);
        try (DBcusprogram helper = new DBcusprogram(app()); SQLiteDatabase db = helper.getWritableDatabase()) {
            // Raw insert with an empty temp1; the text protocol sends no period, so the line is
            // still plain P6.
            db.execSQL("INSERT INTO cuselement (cus_id, name, freq, ref_id, temp1, temp2) VALUES (1, 'E', '6', '0', '', '0b101')");
        }
        PresetView presets = Robolectric.buildActivity(PresetView.class).setup().get();
        ((ListView) presets.findViewById(R.id.listviewpro)).performItemClick(null, 0, 0);
        // Row 0 of the preset list, then option 0 in two successive choices, leads to the custom
        // upload.
        choose(0);
        choose(0);
        next(presets, UploadCustom.class);
        await(UploadTest::uploadDone);
        // With two elements, the pair is sent twice, again giving four P lines and *4.
        assertEquals(join(Arrays.asList("F", "C1$0%1*4&"), repeat(2, "P528", "P6"), "O"), device.texts());
    }

    @Test
    public void customProgramsForBz2AndBz3DevicesCarryPeriodsAndColours() {
        Device device = start("BZ2-1");
        startApp();
        saveProgram(new String[]{"528", "8", "0b010"});
        PresetView presets = Robolectric.buildActivity(PresetView.class).setup().get();
        ((ListView) presets.findViewById(R.id.listviewpro)).performItemClick(null, 0, 0);
        choose(0);
        next(presets, UploadCustom.class);
        device.accept();
        await(UploadTest::uploadDone);
        // For a BZ2 device one element is sent three times, with its temp1 of 8 carried as $8%.
        assertEquals(join(Arrays.asList("F", "C1$1*3&"), repeat(3, "P528$8%"), "O"), device.texts());

        device.writes.clear();
        press(DialogInterface.BUTTON_POSITIVE);
        // Only the stored device name changes, without pairing again; that alone switches the next
        // upload to the frame protocol.
        prefs().edit().putString("ble", "BZ3-1").commit();
        try (DBcusprogram helper = new DBcusprogram(app()); SQLiteDatabase db = helper.getWritableDatabase()) {
            db.execSQL("INSERT INTO cuselement (cus_id, name, freq, ref_id, temp1, temp2) VALUES (1, 'E', '2000000', '0', '12', '0b111')");
            db.execSQL("INSERT INTO cuselement (cus_id, name, freq, ref_id, temp1, temp2) VALUES (1, 'E', '6', '0', '5', '0b101')");
        }
        presets = Robolectric.buildActivity(PresetView.class).setup().get();
        ((ListView) presets.findViewById(R.id.listviewpro)).performItemClick(null, 0, 0);
        choose(0);
        next(presets, UploadCustom.class);
        await(UploadTest::uploadDone);
        assertEquals(Arrays.asList(
                "AA 55 01 00 21 10 02 00 00 40 1F 00 00 10 02 02 80 84 1E 00",
                "E0 2E 00 00 09 3D 07 06 00 00 00 88 13 00 00 06 00 05 04",
                "AA 55 00 00 02 01 03 00"), device.writes);
    }

    /**
     * Uploads ScanResultView's two elements to the device, now named name, and returns the writes;
     * the first upload also opens the link.
     */
    private static List<String> uploadScanned(Device device, String name, boolean first) {
        device.writes.clear();
        prefs().edit().putString("ble", name).commit();
        ScanResultView results = scanResult();
        click(results, R.id.uploadbtn);
        next(results, UploadScanned.class);
        if (first) {
            device.accept();
        }
        await(UploadTest::uploadDone);
        press(DialogInterface.BUTTON_POSITIVE);
        // BZ3 names are read as raw hex writes and the others as text lines, matching how each
        // protocol is asserted.
        return name.startsWith("BZ3") ? device.writes : device.texts();
    }

    @Test
    public void scannedProgramsRepeatShortListsThreeTimesInEachProtocol() {
        Device device = start("MB-100");
        startApp();
        // The two scanned elements, 528 and 10, are repeated three times, giving *6.
        assertEquals(join(Arrays.asList("F", "C1$0%1*6&"), repeat(3, "P528", "P10"), "O"), uploadScanned(device, "MB-100", true));
        // For BZ2 the same six lines carry the periods 1 and 6.
        assertEquals(join(Arrays.asList("F", "C1$1*6&"), repeat(3, "P528$1%", "P10$6%"), "O"), uploadScanned(device, "BZ2-1", false));
        assertEquals(Arrays.asList(
                "AA 55 01 00 16 10 02 00 00 E8 03 00 00 10 02 02 0A 00 00 00",
                "70 17 00 00 0A 00 03 9A",
                "AA 55 00 00 02 01 02 01"), uploadScanned(device, "BZ3-1", false));
    }

    /**
     * Opens an upload screen, leaves it with back once the link has been up for after ms and
     * closes it as the system would. Once a send that had begun has ended, nothing has crashed
     * and no done dialog shows.
     */
    private static <T extends ComponentActivity> void leave(Device device, Class<T> type, Intent intent, long after, boolean first) {
        // setup() starts the upload; the link is accepted only on the first call, after which it
        // stays up.
        ActivityController<T> upload = Robolectric.buildActivity(type, intent).setup();
        if (first) {
            device.accept();
        }
        // With after 0 the screen is left before any send has begun; with 2000 it is left while
        // sending.
        idle(after);
        upload.get().getOnBackPressedDispatcher().onBackPressed();
        // Destroyed explicitly because leaving with back does not run the lifecycle in
        // Robolectric.
        upload.pause().stop().destroy();
        // Robolectric tells the screen of the unbind, which a phone does not; the main looper
        // waits, so the send goes on with the service as it would there.
        long end = System.currentTimeMillis() + 30000;
        while (runs(type)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(50);
        }
        // Three seconds of looper time let any result posted back to the main thread run before
        // the dialog is checked.
        idle(3000);
        assertFalse(uploadDone());
    }

    @Test
    public void leavingAnUploadBeforeOrWhileItSendsShowsNothing() {
        Device device = start("MB-100");
        MainLanding home = startApp();
        click(home, R.id.btn1);
        // The intent is captured once and used to open the same upload twice: at once, then after
        // 2000 ms.
        Intent basic = started(home);
        // Only this first call accepts the link; every later call reuses it.
        leave(device, UploadBasic.class, basic, 0, true);
        leave(device, UploadBasic.class, basic, 2000, false);

        saveProgram(new String[]{"528", "8", "0b010"});
        home = Robolectric.buildActivity(MainLanding.class).setup().get();
        ((ListView) home.findViewById(R.id.listviewpro)).performItemClick(null, 0, 0);
        popup().findViewById(R.id.btn_upload_popup).performClick();
        Intent custom = started(home);
        leave(device, UploadCustom.class, custom, 0, false);
        leave(device, UploadCustom.class, custom, 2000, false);

        ScanResultView results = scanResult();
        click(results, R.id.uploadbtn);
        Intent scanned = started(results);
        leave(device, UploadScanned.class, scanned, 0, false);
        leave(device, UploadScanned.class, scanned, 2000, false);
    }

    /**
     * Opens the legacy screen that from started; these screens finish by themselves after the
     * last write, and are closed then as the system would.
     */
    private static <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
        Intent intent = started(from);
        // Fails early if the screen started something other than the expected legacy upload.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static void awaitFinished(ActivityController<? extends Activity> upload) {
        // These screens show no done dialog, so finishing is the only sign that the last write was
        // sent.
        await(upload.get()::isFinishing);
        upload.pause().stop().destroy();
    }

    @Test
    public void legacyBasicUploadSyncsTheTimeForTheDefaultAndSendsBasicPrograms() {
        Device device = start("MB-100");
        startApp();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.defaultbtn);
        // The legacy default asks for confirmation before its upload screen starts.
        press(DialogInterface.BUTTON_POSITIVE);
        ActivityController<UploadBasicProgram> upload = open(main, UploadBasicProgram.class);
        device.accept();
        awaitFinished(upload);
        List<String> texts = device.texts();
        assertEquals(4, texts.size());
        assertTrue(texts.get(1).matches("T\\d\\d:\\d\\d:\\d\\d"));
        // Without the preferences set in the newer default test, the legacy C line reads
        // C0$0%1*0&.
        assertEquals(Arrays.asList("F", "C0$0%1*0&", "O"), Arrays.asList(texts.get(0), texts.get(2), texts.get(3)));

        device.writes.clear();
        click(main, R.id.btn3);
        assertEquals("Upload the Relax program?", shadowOf(dialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        awaitFinished(open(main, UploadBasicProgram.class));
        // The Relax program sends 10, 6 and 8 once each, with *3.
        assertEquals(Arrays.asList("F", "C1$0%1*3&", "P10", "P6", "P8", "O"), device.texts());
    }

    @Test
    public void legacyProgramAndScanResultUploadsSendTheirElements() {
        Device device = start("MB-100");
        startApp();
        saveProgram(new String[]{"528", "8", "0b010"}, new String[]{"6", "8", "0b101"});
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) main.findViewById(R.id.listviewpro)).performItemClick(null, 0, 0);
        popup().findViewById(R.id.btn_upload_popup).performClick();
        ActivityController<UploadProgram> upload = open(main, UploadProgram.class);
        device.accept();
        awaitFinished(upload);
        // Two stored elements are sent twice, the same four-line result as the newer custom
        // upload.
        assertEquals(join(Arrays.asList("F", "C1$0%1*4&"), repeat(2, "P528", "P6"), "O"), device.texts());

        device.writes.clear();
        Intent scanned = new Intent(app(), UploadScanResult.class);
        // freqout holds three frequencies, so they are sent once each with no repeat; no accept()
        // is needed because the link is already open.
        scanned.putStringArrayListExtra("freqout", new ArrayList<>(Arrays.asList("417", "528", "10")));
        awaitFinished(Robolectric.buildActivity(UploadScanResult.class, scanned).setup());
        assertEquals(Arrays.asList("F", "C1$0%1*3&", "P417", "P528", "P10", "O"), device.texts());
    }
}
