/*
 * Launches the app the way a launcher would and checks that it reaches its main screen. The
 * Splashscreen built from the package's launch intent must start MainLanding and finish within two
 * seconds of looper time. By then the frequency library database must already be seeded on disk.
 * MainLanding is then set up from the same intent the splash started, and its window is rendered
 * into a PNG.
 */
package com.nortatra.mandalabreeze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start of the app, as a launcher starts it: the README's start example. It also writes a
 * picture of the screen that opened to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherActivitySeedsTheDatabasesAndOpensMainLanding() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The intent is resolved from the manifest's launcher entry for this package, so the check
        // two lines down proves that Splashscreen is the registered launcher activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity splash = Robolectric.buildActivity(Splashscreen.class, launch).setup().get();
        assertEquals(Splashscreen.class.getName(), launch.getComponent().getClassName());
        assertEquals("Version 1.0", ((TextView) splash.findViewById(R.id.loadingversion)).getText().toString());

        // Runs every main-looper task due within two seconds of fake time; the splash's hand-off
        // to MainLanding must be posted inside that window, or next below is null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainLanding.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Opened read-only by its path so the test reads the database the app wrote instead of
        // creating one; the row is only there if seeding ran during the splash.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("nfreqlibrary").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT name_en FROM library WHERE lib_id = 1", null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Solfeggio", cursor.getString(0));
        }

        // Built from next rather than a fresh intent, so MainLanding gets whatever extras the
        // splash put on it.
        Activity main = Robolectric.buildActivity(MainLanding.class, next).setup().get();
        View screen = main.getWindow().getDecorView();
        // Width and height come from the decor view laid out by setup(); createBitmap throws if
        // either is zero.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // FileOutputStream does not create directories, so target must already exist when this
        // runs.
        try (FileOutputStream out = new FileOutputStream(new File("target", "start.png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
