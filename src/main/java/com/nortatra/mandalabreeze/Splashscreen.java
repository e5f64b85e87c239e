/*
 * Shows a splash screen that applies the saved language, shows the app version and copies two
 * bundled databases into place on first run. After two seconds it plays a sound, closes itself and
 * opens the landing screen. The delayed step is posted to a main-thread handler and cancelled in
 * onDestroy.
 */
package com.nortatra.mandalabreeze;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class Splashscreen extends AppCompatActivity {
    private String app_ver;
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //System Lang
        SharedPreferences pref = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        // Reads key "lang" from the private "setting" preferences, defaulting to 0, and runs
        // before setContentView, so whatever it sets is in place when the layout is inflated.
        SysFunc.setLang(this, pref.getInt("lang",0));

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // If the lookup throws, app_ver stays null and the label below reads the version text
            // followed by "null".
            app_ver = pInfo.versionName;
        } catch (Exception e) {

        }

        setContentView(R.layout.activity_splashscreen);

        TextView version_name = findViewById(R.id.loadingversion);
        version_name.setText(getResources().getString(R.string.version) + " " + app_ver);

        // Both checks run synchronously on the main thread, so any copying finishes before the
        // two-second delay is even scheduled.
        checkDataCusPro();
        checkFreqLib();

        mainThreadHandler.postDelayed(() -> {
            SysFunc.soundsuccess(getApplicationContext());
            // Finishing before starting the next activity keeps the splash off the back stack.
            this.finish();
            startActivity(new Intent(Splashscreen.this, MainLanding.class));
        }, 2000);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving during the splash does not open the landing screen afterwards.
        mainThreadHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    private void checkDataCusPro() {

        Path path = getDatabasePath("cusprogram").toPath();
        File file_sql = path.toFile();
        try {
            // The copy runs only when the file is absent, so an existing database is never
            // refreshed from the asset.
            if (!file_sql.exists()) {
                DBcusprogram cusprogram_ob = new DBcusprogram(Splashscreen.this);
                // Opening and closing a writable database through the helper makes sure the
                // databases folder exists, so the output stream below can create the file it then
                // overwrites.
                cusprogram_ob.getWritableDatabase().close();
                cusprogram_ob.close();

                try (InputStream input = getAssets().open("cusprogram");
                     OutputStream output = Files.newOutputStream(path)) {
                    byte[] buffer = new byte[1024];
                    int length;
                    // The asset is copied in chunks until read returns -1; a 2500-byte file goes
                    // as 1024, 1024 and 452 bytes.
                    while ((length = input.read(buffer)) != -1) {
                        output.write(buffer, 0, length);
                    }
                }
            }
        } catch (Exception e) {
            // A failed copy leaves no database behind, so the next start copies again.
            deleteDatabase("cusprogram");
        }

    }

    /**
     * Same first-run copy as checkDataCusPro, but for the "nfreqlibrary" asset using DBfreqlibrary
     * to create the folder.
     */
    private void checkFreqLib() {
        Path path = getDatabasePath("nfreqlibrary").toPath();
        File file_sql = path.toFile();
        try {
            if (!file_sql.exists()) {
                DBfreqlibrary myDbHelper = new DBfreqlibrary(this);
                myDbHelper.getWritableDatabase().close();
                myDbHelper.close();

                try (InputStream input = getAssets().open("nfreqlibrary");
                     OutputStream output = Files.newOutputStream(path)) {
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = input.read(buffer)) != -1) {
                        output.write(buffer, 0, length);
                    }
                }
            }
        } catch (Exception e) {
            // A failed copy leaves no database behind, so the next start copies again.
            deleteDatabase("nfreqlibrary");
        }
    }
}
