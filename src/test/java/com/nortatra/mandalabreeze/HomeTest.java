/*
 * Drives MainLanding under Robolectric through AppDriver's static helpers. Each test first seeds
 * the shared preferences or the shadowed location and Bluetooth state, then starts the app. It
 * then taps views or answers dialogs and checks the preferences written and the intents started.
 * Every check reads state through prefs(), dialog(), started() or items() right after the step it
 * follows, so the assertions depend on the order of the steps.
 */
package com.nortatra.mandalabreeze;

import static com.nortatra.mandalabreeze.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * MainLanding, the screen the start opens: devices, prompts, settings, gates and the language.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * The cast means id must name a TextView in home's layout, or a ClassCastException ends the
     * test.
     */
    private static String text(MainLanding home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void withNoDeviceSavedTheSetupPromptHasNoIgnoreAndLeadsToPairing() {
        paired("MB-100");
        // Removing both keys after paired() leaves no saved device at all, which is the case where
        // the landing shows the setup prompt.
        prefs().edit().remove("ble").remove("bles").commit();
        MainLanding home = startApp();
        assertEquals("No device", text(home, R.id.bledevice));
        assertEquals("Turn on your device and pair it to continue.", shadowOf(dialog()).getMessage().toString());
        // With the negative button gone and the dialog not cancelable, the positive button is the
        // only way out, and it starts BleSetup.
        assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(dialog()).isCancelable());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(BleSetup.class.getName(), started(home).getComponent().getClassName());
    }

    @Test
    public void savedDevicesAreShownAndTheFirstRunPromptUploadsTheDefaultProgramOnce() {
        paired("MB-100");
        // A stored 0 makes this the first run; the assertion after start expects it flipped to 1,
        // so the default-program prompt is offered only once.
        prefs().edit().putInt("ftimezone", 0).commit();
        MainLanding home = startApp();
        assertEquals("MB-100", text(home, R.id.bledevice));
        assertEquals("SCAN-1", text(home, R.id.bledevices));
        assertEquals("Default program", shadowOf(dialog()).getMessage().toString());
        assertEquals(1, prefs().getInt("ftimezone", 0));
        press(DialogInterface.BUTTON_POSITIVE);
        Intent upload = started(home);
        assertEquals(UploadBasic.class.getName(), upload.getComponent().getClassName());
        // libid 0 is the first basic program, matching the grid order in ProgramTest where
        // "Default program" comes first and Relax at index 3 is sent as libid 3.
        assertEquals(0, upload.getIntExtra("libid", -1));
    }

    @Test
    public void modeAndSoundChoicesAreSaved() {
        paired("MB-100");
        MainLanding home = startApp();
        ((RadioButton) home.findViewById(R.id.modemaintwo)).setChecked(true);
        ((RadioButton) home.findViewById(R.id.modesettwo)).setChecked(true);
        // The getInt defaults are the opposite of the expected values, so a key that was never
        // written fails the check instead of passing by default.
        assertEquals(1, prefs().getInt("modeset", 0));
        assertEquals(0, prefs().getInt("soundset", 1));
        ((RadioButton) home.findViewById(R.id.modemainone)).setChecked(true);
        ((RadioButton) home.findViewById(R.id.modesetone)).setChecked(true);
        // Checking the "one" buttons writes the reverse pair, modeset 0 and soundset 1, again read
        // with opposite defaults.
        assertEquals(0, prefs().getInt("modeset", 1));
        assertEquals(1, prefs().getInt("soundset", 0));
    }

    @Test
    public void cartButtonOpensTheShopPage() {
        paired("MB-100");
        MainLanding home = startApp();
        click(home, R.id.btncart);
        Intent shop = started(home);
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        // The cart opens the shop as a plain ACTION_VIEW intent on the URI, not as one of the
        // app's screens.
        assertEquals(Uri.parse("https://shop.example/"), shop.getData());
    }

    @Test
    public void withLocationOffTheLocationPromptOpensAndNothingStarts() {
        paired("MB-100");
        LocationManager location = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Both providers are switched off so that no location source is enabled when btn1 is
        // tapped.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainLanding home = startApp();
        click(home, R.id.btn1);
        assertEquals("Location is off. Turn it on to find devices.", shadowOf(dialog()).getMessage().toString());
        // Nothing starts until the prompt is answered; its positive button then opens the system
        // location settings.
        assertNull(started(home));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, started(home).getAction());
    }

    @Test
    public void withBluetoothOffOnlyTheEnableRequestStarts() {
        paired("MB-100");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainLanding home = startApp();
        click(home, R.id.btn2);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started(home).getAction());
        // The second call finding nothing shows that the enable request is the only intent, so
        // btn2 does not also open its own screen.
        assertNull(started(home));
    }

    @Test
    public void languageMenuSavesTheLanguageRestartsAndNamesTheLibrariesInIt() {
        paired("MB-100");
        MainLanding home = startApp();
        click(home, R.id.fab);
        // Row 2 of the fab menu opens the language list, which has 11 entries.
        choose(2);
        assertEquals(11, items().size());
        choose(3);
        assertEquals(3, prefs().getInt("lang", 0));
        // 500 ms lets the delayed restart reach Splashscreen, and the splash then needs 2000 ms
        // before it opens MainLanding again.
        idle(500);
        Splashscreen splash = next(home, Splashscreen.class);
        idle(2000);
        MainLanding restarted = next(splash, MainLanding.class);
        click(restarted, R.id.scand);
        choose(1);
        // The library names come out in Japanese after the restart, so the saved lang value is
        // read again by the new activity.
        assertEquals(Arrays.asList("ソルフェジオ", "脳波", "自然", "チャクラ"), items());
        choose(1);
        Intent scan = started(restarted);
        assertEquals(Scanning.class.getName(), scan.getComponent().getClassName());
        // Menu row 1 is sent as func 2, one more than the row; likewise row 3 becomes func 4 in
        // ScanTest.
        assertEquals(2, scan.getIntExtra("func", 0));
        // The landing finishes itself once the scan screen starts.
        assertTrue(restarted.isFinishing());
    }
}
