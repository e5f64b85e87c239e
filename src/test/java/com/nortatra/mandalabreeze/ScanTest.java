/*
 * Runs scans against a Device built from SCANNER after bindBluetoothService, scripting the states
 * it reports so that Scanning reaches either its result or its failure. Results are checked
 * against the DBfreqlibrary database. Auto scans draw elements from at most three libraries, and
 * other scans draw only from the libraries chosen. start() must run first in each test because it
 * sets the scanner field that scanPass uses. The failing cases change the database before scanning
 * and expect a toast and MainActivity; ScanResultView is checked both on a real result and on the
 * fixed one from scanResult().
 */
package com.nortatra.mandalabreeze;

import static com.nortatra.mandalabreeze.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Scans on the scanner device, their results, and MainActivity, which a failed scan opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    /**
     * Stays null until start() sets it, so calling scanPass first throws NullPointerException.
     */
    private Device scanner;

    /**
     * Pairs both devices, stands the scanner behind the shadows and starts the app.
     */
    private MainLanding start() {
        // The device must be paired and the service bound before the scanner exists, and all of it
        // before the app starts.
        paired("BZ3-1");
        bindBluetoothService();
        scanner = new Device(SCANNER);
        return startApp();
    }

    /**
     * The scanner connects and answers the state read 3 s later with G, scans for a moment of
     * real time and then reports R.
     */
    private void scanPass(boolean connect) {
        // connect is true on the first pass: the scanner reports G, accepts the connection, and
        // 3000 ms of looper time runs the delayed state read. false is for a follow-up pass on a
        // connection already open.
        if (connect) {
            scanner.state("G", false);
            scanner.accept();
            idle(3000);
        } else {
            scanner.state("G", true);
        }
        // Real sleeps let the worker thread see G and then R before idle(2000) runs what they post
        // to the main looper.
        sleep(300);
        scanner.state("R", true);
        sleep(100);
        idle(2000);
    }

    private static Intent awaitStarted(Activity from) {
        // The result screen is started from a background thread, so this polls until an intent is
        // queued and then takes it.
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return started(from);
    }

    private static Set<String> libraries(List<String> items) {
        Set<String> libraries = new HashSet<>();
        // try-with-resources closes each cursor, then the database, then the helper. Every item
        // must be in the item table, or assertTrue fails, and the set keeps each lib_id once.
        try (DBfreqlibrary helper = new DBfreqlibrary(app()); SQLiteDatabase db = helper.getReadableDatabase()) {
            for (String item : items) {
                try (Cursor cursor = db.rawQuery("SELECT lib_id FROM item WHERE item_id = ?", new String[]{item})) {
                    assertTrue(cursor.moveToFirst());
                    libraries.add(cursor.getString(0));
                }
            }
        }
        return libraries;
    }

    @Test
    public void autoScanRanksLibrariesThenElementsAndShowsTheResult() {
        MainLanding home = start();
        click(home, R.id.scand);
        choose(0);
        Scanning scanning = next(home, Scanning.class);
        scanPass(true);
        // After one pass the screen still reads Please wait, because an auto scan needs a second
        // pass: libraries are ranked first, then their elements.
        assertEquals("Please wait", ((TextView) scanning.findViewById(R.id.intepurt)).getText().toString());
        scanPass(false);
        Intent result = awaitStarted(scanning);
        assertEquals(ScanResultView.class.getName(), result.getComponent().getClassName());

        ArrayList<String> elements = result.getStringArrayListExtra("resultele");
        long[] percentages = result.getLongArrayExtra("indexkey");
        assertFalse(elements.isEmpty());
        assertEquals(elements.size(), percentages.length);
        assertTrue(libraries(elements).size() <= 3);
        // The top element scores 100 and none falls below 70.
        assertEquals(100, percentages[0]);
        for (long percentage : percentages) {
            assertTrue(percentage >= 70);
        }

        ScanResultView view = Robolectric.buildActivity(ScanResultView.class, result).setup().get();
        ListView rows = view.findViewById(R.id.listview);
        List<String> names = rows(rows, R.id.blenamev);
        List<String> periods = rows(rows, R.id.period);
        for (int i = 0; i < elements.size(); i++) {
            assertTrue(names.get(i).endsWith(" " + percentages[i] + "%"));
            // The period follows from the percentage as (p - 1) % 9 + 1: 100 gives 99 % 9 + 1 = 1
            // and 87 gives 86 % 9 + 1 = 6, the "1" and "6" seen later in periodout.
            assertEquals((percentages[i] - 1) % 9 + 1 + " Sec", periods.get(i));
        }
        // The total is shown with US digit grouping, for example 1234567 as "1,234,567".
        assertEquals(String.format(java.util.Locale.US, "%,d", result.getLongExtra("totalsc", 0)),
                ((TextView) view.findViewById(R.id.timscn)).getText().toString());
    }

    @Test
    public void oneLibraryScanDrawsOnlyThatLibrarysElements() {
        MainLanding home = start();
        click(home, R.id.scand);
        choose(1);
        choose(3);
        Scanning scanning = next(home, Scanning.class);
        // Library menu row 3 is sent as func 4, and every result element belongs to library "4".
        assertEquals(4, scanning.getIntent().getIntExtra("func", 0));
        scanPass(true);
        Intent result = awaitStarted(scanning);
        assertEquals(Collections.singleton("4"), libraries(result.getStringArrayListExtra("resultele")));
    }

    @Test
    public void presetViewScansTheChosenLibraries() {
        start();
        PresetView presets = Robolectric.buildActivity(PresetView.class).setup().get();
        click(presets, R.id.scanbtn);
        popup().findViewById(R.id.btn_upload_popup).performClick();
        choose(1);
        ListView libraries = (ListView) shadowOf(dialog()).getView();
        CheckBox first = libraries.getAdapter().getView(0, null, libraries).findViewById(R.id.item_checkbox);
        first.setChecked(true);
        // Checking and then unchecking leaves nothing chosen, so confirming starts no scan.
        first.setChecked(false);
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(started(presets));
        click(presets, R.id.scanbtn);
        popup().findViewById(R.id.btn_upload_popup).performClick();
        choose(1);
        libraries = (ListView) shadowOf(dialog()).getView();
        for (int row : new int[]{1, 2}) {
            ((CheckBox) libraries.getAdapter().getView(row, null, libraries).findViewById(R.id.item_checkbox)).setChecked(true);
        }
        press(DialogInterface.BUTTON_POSITIVE);
        Scanning scanning = next(presets, Scanning.class);
        // Rows 1 and 2 are sent as library ids "2" and "3", each one more than its row.
        assertEquals(Arrays.asList("2", "3"), scanning.getIntent().getStringArrayListExtra("listscan"));
        scanPass(true);
        Intent result = awaitStarted(scanning);
        assertTrue(new HashSet<>(Arrays.asList("2", "3")).containsAll(libraries(result.getStringArrayListExtra("resultele"))));
    }

    /**
     * Scans, after the change to the library, with the menu choices given; the scan fails and
     * opens MainActivity.
     */
    private void scanFails(String change, int... choices) {
        MainLanding home = start();
        try (DBfreqlibrary helper = new DBfreqlibrary(app()); SQLiteDatabase db = helper.getWritableDatabase()) {
            // The change runs on a writable database, and the database is closed before the scan
            // reads it.
            db.execSQL(change);
        }
        click(home, R.id.scand);
        for (int choice : choices) {
            choose(choice);
        }
        Scanning scanning = next(home, Scanning.class);
        scanPass(true);
        assertEquals("Operation failed", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), started(scanning).getComponent().getClassName());
    }

    @Test
    public void tooFewLibrariesFailsTheScanAndOpensMainActivity() {
        // Auto scan (menu row 0) fails once every library with lib_id above 2 is deleted.
        scanFails("DELETE FROM library WHERE lib_id > 2", 0);
    }

    @Test
    public void aLibraryWithoutElementsFailsTheScanAndOpensMainActivity() {
        // Library 4, reached through menu rows 1 and 3, is left with no items, so the scan has
        // nothing to draw.
        scanFails("DELETE FROM item WHERE lib_id = 4", 1, 3);
    }

    @Test
    public void leavingDuringAScanEndsItsLoopAndOpensNothingMore() {
        MainLanding home = start();
        click(home, R.id.scand);
        choose(1);
        choose(3);
        // The activity is built from the queued intent through a controller, so the test can
        // destroy it later.
        ActivityController<Scanning> controller = Robolectric.buildActivity(Scanning.class, started(home)).setup();
        Scanning scanning = controller.get();
        scanner.state("G", false);
        scanner.accept();
        idle(3000);
        // runs() is polled until Scanning's loop is underway, so the back press lands during the
        // scan.
        await(() -> runs(Scanning.class));
        scanning.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(MainActivity.class.getName(), started(scanning).getComponent().getClassName());
        controller.pause().stop().destroy();
        await(() -> !runs(Scanning.class));
        // After destroy, the loop stops and 2000 ms of looper time starts nothing more.
        idle(2000);
        assertNull(started(scanning));
    }

    @Test
    public void backDuringAScanOpensMainActivityWhichUploadsAndScans() {
        MainLanding home = start();
        click(home, R.id.scand);
        choose(0);
        Scanning scanning = next(home, Scanning.class);
        scanning.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back during a scan shows the failure toast, finishes the screen and opens MainActivity.
        assertEquals("Operation failed", ShadowToast.getTextOfLatestToast());
        assertTrue(scanning.isFinishing());
        MainActivity main = next(scanning, MainActivity.class);

        click(main, R.id.btn5);
        assertEquals("Upload the Joyful program?", shadowOf(dialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent upload = started(main);
        assertEquals(UploadBasicProgram.class.getName(), upload.getComponent().getClassName());
        // btn5 uploads Joyful as libid 5, the same index Joyful has in MainView's grid.
        assertEquals(5, upload.getIntExtra("libid", 0));

        click(main, R.id.scand);
        choose(0);
        Intent scan = started(main);
        assertEquals(Scanning.class.getName(), scan.getComponent().getClassName());
        // Scan menu row 0 is the auto scan, sent as func 0.
        assertEquals(0, scan.getIntExtra("func", -1));
    }

    @Test
    public void scanResultDescribesSavesUploadsAndGoesBack() {
        start();
        ScanResultView results = scanResult();
        ListView rows = results.findViewById(R.id.listview);
        assertEquals(Arrays.asList("Transformation 100%", "Alpha 87%"), rows(rows, R.id.blenamev));
        assertEquals("1,234,567", ((TextView) results.findViewById(R.id.timscn)).getText().toString());
        rows.performItemClick(null, 1, 0);
        assertEquals("Alpha frequency, 10 Hz.", ((TextView) popup().findViewById(R.id.descriptiontxt)).getText().toString());

        click(results, R.id.uploadbtn);
        Intent upload = started(results);
        assertEquals(UploadScanned.class.getName(), upload.getComponent().getClassName());
        assertEquals(Arrays.asList("528", "10"), upload.getStringArrayListExtra("freqout"));
        // Each element sends its frequency, a colour code string and its period as parallel lists,
        // in row order.
        assertEquals(Arrays.asList("0b010", "0b011"), upload.getStringArrayListExtra("colorout"));
        assertEquals(Arrays.asList("1", "6"), upload.getStringArrayListExtra("periodout"));

        click(results, R.id.savebtn);
        press(DialogInterface.BUTTON_POSITIVE);
        PresetView presets = next(results, PresetView.class);
        ListView programs = presets.findViewById(R.id.listviewpro);
        // A program saved from a scan gets a symbol in front of "Custom program".
        assertEquals(Collections.singletonList("\uD83D\uDCC7 Custom program"), rows(programs, R.id.listnameshow));
        programs.performItemClick(null, 0, 0);
        choose(1);
        PresetCreateView program = next(presets, PresetCreateView.class);
        ListView elements = program.findViewById(R.id.listview);
        assertEquals(Arrays.asList("1 Sec", "6 Sec"), rows(elements, R.id.period));
        View row = elements.getAdapter().getView(1, null, elements);
        // Row 1 carries colour code "0b011", and the editor draws that as cyan.
        assertEquals(Color.CYAN, ((PorterDuffColorFilter) ((ImageView) row.findViewById(R.id.haadbox)).getColorFilter()).getColor());

        ScanResultView again = scanResult();
        click(again, R.id.backbtn);
        // Back from the results opens MainView.
        assertEquals(MainView.class.getName(), started(again).getComponent().getClassName());
    }
}
