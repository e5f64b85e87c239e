package com.nortatra.mandalabreeze;

import static com.nortatra.mandalabreeze.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    private static boolean uploadDone() {
        return dialog() != null && dialog().isShowing() && "Upload done".contentEquals(shadowOf(dialog()).getMessage());
    }

    @Test
    public void presetButtonUploadsTheBasicProgramInTextProtocol() {
        paired("MB-100");
        bindBluetoothService();
        Device device = new Device(DEVICE);
        MainLanding home = startApp();
        click(home, R.id.btn1);
        Activity upload = next(home, UploadBasic.class);
        device.accept();
        await(UploadTest::uploadDone);
        assertEquals(Arrays.asList("F", "C1$0%1*3&", "P396", "P417", "P528", "O"), device.texts());
    }
}
