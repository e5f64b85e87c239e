/*
 * Serves as the home screen: it reads saved settings from the "setting" preferences, shows the
 * saved devices, lists custom programs from a local SQLite table and sends each tap to another
 * screen with the extras that screen reads. Paths that need the device first pass notifylocation
 * and then askturnble, and go on only when both return true; each shows its own prompt when it
 * fails. Preference-backed fields such as ble and lang shape several dialogs, while elementlist,
 * freqlist, libid and libname are refilled from the database and read by click handlers by
 * position. requestBluetoothLauncher is registered in onCreate, before any tap can reach
 * askturnble.
 */
package com.nortatra.mandalabreeze;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Finishes itself before starting BleSetup, Scanning, CreateNewProgram and Splashscreen, but stays
 * open under UploadBasic, UploadCustom and the shop page.
 */
public class MainLanding extends AppCompatActivity {

    /**
     * Opened once in onCreate from the application context; the radio groups and the language
     * picker write back to it with apply.
     */
    private SharedPreferences prefs;
    /**
     * Sound setting, 1 when unsaved: the first option of modeset_group stores 1 and the second
     * stores 0, the reverse of the mapping used for modeset.
     */
    private int soundset;
    /**
     * One map per cusprogram row, keyed cusproid and cusproname; its index matches the row
     * position in list_viewcate, which the click handlers rely on.
     */
    private final ArrayList<HashMap<String, String>> elementlist = new ArrayList<>();
    private ListView list_viewcate;
    /**
     * Saved device text, with "0" meaning none saved; it picks the label shown in bledevice,
     * whether the setup prompt opens at start and whether that prompt offers an ignore button.
     */
    private String ble;
    /**
     * Mode setting: 0 for the first option of modemain_group, 1 for the second, 0 when unsaved.
     */
    private int modeset ;
    /**
     * Position in the language menu of langpopup, 0 when unsaved; librarypopup also uses it to
     * choose which name column to read.
     */
    private int lang;
    /**
     * Element rows of the program shown in the popup, refilled on each initiatePopupWindow call
     * and read by that popup's adapter.
     */
    private final ArrayList<HashMap<String, String>> freqlist = new ArrayList<>();
    /**
     * Starts the system Bluetooth enable request for askturnble; its result callback is set in
     * onCreate.
     */
    private ActivityResultLauncher<Intent> requestBluetoothLauncher;

    /**
     * Parallel lists from the library table: entry i of libid belongs to entry i of libname, so
     * the picker's item index looks up the id.
     */
    private final ArrayList<String> libid  = new ArrayList<>();
    private final  ArrayList<String> libname = new ArrayList<>();

    /**
     * Builds the screen and wires every control; the listeners run only after it returns, so they
     * can rely on the fields set here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All saved settings are read before any view is built, and SysFunc.setLang receives the
        // stored language before setContentView runs.
        prefs = this.getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        ble = prefs.getString("ble", "0");
        String bles = prefs.getString("bles", "0");
        int dailysch = prefs.getInt("ftimezone", 0);
        modeset = prefs.getInt("modeset", 0);
        soundset = prefs.getInt("soundset",1);

        lang =  prefs.getInt("lang",0);
        SysFunc.setLang(this,lang);

        setContentView(R.layout.activity_main);
        // First launch with a saved device: ftimezone is set to 1 before the prompt opens, so the
        // default-program prompt appears once; while ble is "0" nothing is written and the check
        // repeats on later launches.
        if(dailysch==0){
            if(!ble.equals("0")){
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("ftimezone",1);
                editor.apply();
                newstartalertnewsetup();
            }
        }
        checkAndRequestPermissions();
        // Registered during onCreate, as the Activity Result API requires registration before the
        // activity starts. On RESULT_OK the device setup prompt opens with a confirming snackbar;
        // any other result only shows a snackbar.
        requestBluetoothLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) {
                alertblesetup();
                SysFunc.showSnackbar(findViewById(android.R.id.content),getResources().getString(R.string.bluetoothenable));
                // Bluetooth enabled
            } else {
               SysFunc.showSnackbar(findViewById(android.R.id.content),getResources().getString(R.string.bluetoothisnotenable));
            }
        });
        RadioGroup rg = findViewById(R.id.modemain_group);
        // Any other checked id leaves modeset as it was, and that value is still saved on each
        // change.
        rg.setOnCheckedChangeListener((group, checkedId) -> {
            if(checkedId==R.id.modemainone){
               modeset = 0;
            }else if (checkedId==R.id.modemaintwo){
               modeset=1;
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("modeset",modeset);
            editor.apply();
        });

        RadioGroup rg1 = findViewById(R.id.modeset_group);
        // Mirrors the handler above, except that the first option stores 1 and the second stores
        // 0.
        rg1.setOnCheckedChangeListener((group, checkedId) -> {
            if(checkedId==R.id.modesetone){
                soundset = 1;
            }else if (checkedId==R.id.modesettwo){
                soundset=0;
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("soundset",soundset);
            editor.apply();
        });

        // The nine image buttons pass 0 to 8 as the preset number; toBasicUpload forwards it as
        // the libid extra of UploadBasic.
        ImageButton defaultBtn = findViewById(R.id.defaultbtn);
        defaultBtn.setOnClickListener(view -> toBasicUpload(0));

        ImageButton defaultBtn1 = findViewById(R.id.btn1);
        defaultBtn1.setOnClickListener(view -> toBasicUpload(1));
        ImageButton defaultBtn2 = findViewById(R.id.btn2);
        defaultBtn2.setOnClickListener(view -> toBasicUpload(2));

        ImageButton defaultBtn3 = findViewById(R.id.btn3);
        defaultBtn3.setOnClickListener(view -> toBasicUpload(3));

        ImageButton defaultBtn4 = findViewById(R.id.btn4);
        defaultBtn4.setOnClickListener(view -> toBasicUpload(4));
        ImageButton defaultBtn5 = findViewById(R.id.btn5);
        defaultBtn5.setOnClickListener(view -> toBasicUpload(5));
        ImageButton defaultBtn6 = findViewById(R.id.btn6);
        defaultBtn6.setOnClickListener(view -> toBasicUpload(6));
        ImageButton defaultBtn7 = findViewById(R.id.btn7);
        defaultBtn7.setOnClickListener(view -> toBasicUpload(7));

        ImageButton defaultBtn8 = findViewById(R.id.btn8);
        defaultBtn8.setOnClickListener(view -> toBasicUpload(8));

        ImageButton scand = findViewById(R.id.scand);
        // With no saved "bles" value the scan button shows the grey icon and a tap only shows the
        // needsetmscan snackbar; otherwise a tap opens the scan-mode chooser.
        if("0".equals(bles)){
            scand.setImageResource(R.drawable.iconscang);
            scand.setOnClickListener(view -> SysFunc.showSnackbar(findViewById(android.R.id.content),getResources().getString(R.string.needsetmscan)));
        }else {
            scand.setImageResource(R.drawable.iconscan);
            scand.setOnClickListener(view -> selectoscn());
        }

        // Fills the program list now; todel calls listviewcre again after each delete.
        list_viewcate = findViewById(R.id.listviewpro);
        listviewcre();

        FloatingActionButton cartact = findViewById(R.id.btncart);
        // Opens the shop page with a plain view intent, handled by whatever app takes web links;
        // this activity stays open.
        cartact.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/"));
            startActivity(intent);
        });
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(view -> settingpop());

        TextView devtxt =  findViewById(R.id.devsh);
        devtxt.setText(getResources().getString(R.string.breeze));
        TextView scntxt = findViewById(R.id.scnsh);
        scntxt.setText(getResources().getString(R.string.scndev));

        TextView bled = findViewById(R.id.bledevice);
        // With no saved device the label reads nodevice and the setup prompt opens at once; since
        // ble is "0", that prompt has no ignore button and cannot be cancelled.
        if(ble.equals("0")){
            bled.setText(getResources().getString(R.string.nodevice));
            alertblesetup();
        }else {
            bled.setText(ble);
        }

        TextView bleds = findViewById(R.id.bledevices);
        if(bles.equals("0")){
            bleds.setText(getResources().getString(R.string.nodevice));
        }else {
            bleds.setText(bles);
        }
        ImageButton addbtn = findViewById(R.id.addbtn);
        // Finishes before starting CreateNewProgram, so this activity is not left under it.
        addbtn.setOnClickListener(view -> {
            finish();
            Intent intent;
            intent = new Intent(this,CreateNewProgram.class);
            startActivity(intent);
        });
    }

    /**
     * Opens UploadBasic only when location is on and Bluetooth is on or absent; the nesting means
     * the Bluetooth check, and its enable request, runs only after location passes. A failed check
     * shows its prompt and the tap does nothing more, so the user taps again after fixing it.
     */
    private void toBasicUpload(int basicId) {
        if(notifylocation()){
            if(askturnble()){
                Intent intent = new Intent(this, UploadBasic.class);
                intent.putExtra("libid", basicId);
                startActivity(intent);
            }
        }
    }
    /**
     * Rebuilds elementlist from every cusprogram row, reading column 0 as the id and column 1 as
     * the name, then binds it to list_viewcate. An exception while reading is ignored, and rows
     * read before it stay in the list; the cursor and database are closed in finally.
     */
    private void listviewcre(){
        // Cleared first so a second call after a delete does not duplicate rows.
        elementlist.clear();
        DBcusprogram databaseHandler = new DBcusprogram(this);
        SQLiteDatabase db = databaseHandler.getWritableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT * FROM cusprogram", null);
            c.moveToFirst();
            if (c.moveToFirst()) {
                do {
                    String cus_id = c.getString(0);
                    String cuspronamee = c.getString(1);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("cusproid", cus_id);
                    map.put("cusproname", cuspronamee);
                    elementlist.add(map);
                } while (c.moveToNext());
            }
        } catch (Exception ignored) {
        } finally {
            c.close();
            db.close();
        }

        // With no rows, the adapter is removed, so no stale row stays on screen to be touched.
        if (!elementlist.isEmpty()) {
            // Only cusproname is shown; the id stays in each map for the click handlers.
            SimpleAdapter adapter = new SimpleAdapter(this, elementlist, R.layout.item_listone,
                    new String[]{"cusproname"},
                    new int[]{R.id.listnameshow}) {
                @NonNull
                @Override
                public View getView(int position, View convertView, @NonNull ViewGroup parent) {

                    // Reuses a recycled row when one is given and sets its text straight from
                    // elementlist, bypassing the adapter's own binding.
                    if (convertView == null) {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = inflater.inflate(R.layout.item_listone, null);
                    }

                    TextView txt = convertView.findViewById(R.id.listnameshow);
                    txt.setText(elementlist.get(position).get("cusproname"));
                    return convertView;
                }
            };
            list_viewcate.setAdapter(adapter);
            // A long press asks to delete the program; returning true consumes the press so no
            // short click follows.
            list_viewcate.setOnItemLongClickListener((arg0, arg1, position, arg3) -> {
                String cus_name = elementlist.get(position).get("cusproname");
                String cus_id = elementlist.get(position).get("cusproid");
                todel(cus_name,cus_id);
                return true;
            });
            // A short tap opens the element popup for the program at that position.
            list_viewcate.setOnItemClickListener((arg0, arg1, position, arg3) -> {
                String cus_name = elementlist.get(position).get("cusproname");
                String cus_id = elementlist.get(position).get("cusproid");
                initiatePopupWindow(cus_name,cus_id);
            });
            // Forces the visible rows to redraw with the reloaded data.
            list_viewcate.invalidateViews();
        } else list_viewcate.setAdapter(null);
    }

    /**
     * Confirms deletion in a dialog titled with the program name. On confirm the snackbar is
     * shown, the program and its elements are deleted, and listviewcre reloads the list, which
     * also drops the adapter once the last program is gone.
     */
    private void todel( String cus_name ,String cus_id){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView customTitle = new TextView(this);
        customTitle.setText(cus_name);
        customTitle.setPadding(20, 30, 20, 30);
        customTitle.setTextSize(20);
        customTitle.setTypeface(null, Typeface.BOLD);
        // Title icon: the app drawable is read as a bitmap and scaled to 50 by 50 pixels, then
        // placed left of the bold title on a fixed background colour; the other dialogs build the
        // same kind of header.
        BitmapDrawable drawable = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.iconapp));
        Bitmap bitmap = drawable.getBitmap();
        Drawable newDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 50, 50, true));
        customTitle.setCompoundDrawablesWithIntrinsicBounds(newDrawable, null, null, null);
        customTitle.setCompoundDrawablePadding(10);
        customTitle.setGravity(Gravity.CENTER_VERTICAL);
        customTitle.setBackgroundColor(Color.parseColor("#010321"));
        builder.setCustomTitle(customTitle);
        builder.setMessage(getResources().getString(R.string.conftodel));
        builder.setPositiveButton(getResources().getString(R.string.delbtn), (arg0, arg1) -> {
            arg0.dismiss();
            SysFunc.showSnackbar(findViewById(android.R.id.content),cus_name+" "+ getResources().getString(R.string.isdel));
            delecuspro(cus_id);
            listviewcre();
        });
        builder.setNegativeButton(getResources().getString(R.string.cancels), (arg0, arg1) -> arg0.dismiss());
        builder.create();
        builder.show();
    }

    /**
     * Deletes the program row and every element row with the same cus_id; the helper and database
     * close through try-with-resources, and any exception is ignored, so the reload in todel shows
     * whatever remains.
     */
    private void delecuspro(String cus_id) {
        try(DBcusprogram dbHandler = new DBcusprogram(this);
            SQLiteDatabase db = dbHandler.getWritableDatabase()) {
            db.delete("cusprogram", "cus_id LIKE ?", new String[]{cus_id});
            db.delete("cuselement", "cus_id LIKE ?", new String[]{cus_id});
        } catch (Exception ignored) {
        }
    }


    /**
     * Collects every permission not yet granted and asks for all of them in one system request
     * with code 1; when everything is granted no request is made. BLUETOOTH_SCAN and
     * BLUETOOTH_CONNECT are runtime permissions from Android 12 (API 31), so they are checked only
     * there, while fine location and legacy BLUETOOTH are checked on every version.
     */
    private void checkAndRequestPermissions() {
        List<String> permissionsNeeded = new ArrayList<>();
        int blePermissionScan;
        int blePermissionConnect;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android 12
            blePermissionScan  = ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_SCAN);
            blePermissionConnect = ContextCompat.checkSelfPermission(this,android.Manifest.permission.BLUETOOTH_CONNECT);
            if (blePermissionScan != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.BLUETOOTH_SCAN);
            }
            if (blePermissionConnect  != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        }

        int locationPermission = ContextCompat.checkSelfPermission(this,android.Manifest.permission.ACCESS_FINE_LOCATION);
        int blePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH);
        if (locationPermission != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (blePermission != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.BLUETOOTH);
        }
        if (!permissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[0]), 1);
        }

    }
    /**
     * Asks the user to turn on the device before setup. Continue dismisses first, then runs the
     * location and Bluetooth checks; only when both pass does this activity finish and BleSetup
     * start with no extras, otherwise the failed check's own prompt is left showing.
     */
    private void alertblesetup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView customTitle = new TextView(this);
        customTitle.setText(getResources().getString(R.string.app_name));
        customTitle.setPadding(20, 30, 20, 30);
        customTitle.setTextSize(20);
        customTitle.setTypeface(null, Typeface.BOLD);
        BitmapDrawable drawable = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.iconapp));
        Bitmap bitmap = drawable.getBitmap();
        Drawable newDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 50, 50, true));
        customTitle.setCompoundDrawablesWithIntrinsicBounds(newDrawable, null, null, null);
        customTitle.setCompoundDrawablePadding(10);
        customTitle.setGravity(Gravity.CENTER_VERTICAL);
        customTitle.setBackgroundColor(Color.parseColor("#010321"));
        builder.setCustomTitle(customTitle);
        builder.setMessage(getResources().getString(R.string.turnondevice));
        builder.setPositiveButton(getResources().getString(R.string.tocontinue), (arg0, arg1) -> {
            arg0.dismiss();
            if(notifylocation()){
                if(askturnble()){
                    finish();
                    Intent intent;
                    intent = new Intent(this,BleSetup.class);
                    startActivity(intent);
                }
            }
        });
        // The ignore button exists only when a device is saved; with ble "0" and
        // setCancelable(false), continue is the only way out.
        if(!ble.equals("0")){
            builder.setNegativeButton(getResources().getString(R.string.ignore), (arg0, arg1) -> arg0.dismiss());
        }
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

    /**
     * First-run prompt shown from onCreate. Continue runs the same checks as the preset buttons
     * and, when they pass, opens UploadBasic with libid 0, the same preset as defaultbtn, keeping
     * this activity open; there is no second button and it cannot be cancelled.
     */
    private void newstartalertnewsetup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView customTitle = new TextView(this);
        customTitle.setText(getResources().getString(R.string.app_name));
        customTitle.setPadding(20, 30, 20, 30);
        customTitle.setTextSize(20);
        customTitle.setTypeface(null, Typeface.BOLD);
        BitmapDrawable drawable = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.iconapp));
        Bitmap bitmap = drawable.getBitmap();
        Drawable newDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 50, 50, true));
        customTitle.setCompoundDrawablesWithIntrinsicBounds(newDrawable, null, null, null);
        customTitle.setCompoundDrawablePadding(10);
        customTitle.setGravity(Gravity.CENTER_VERTICAL);
        customTitle.setBackgroundColor(Color.parseColor("#010321"));
        builder.setCustomTitle(customTitle);
        builder.setMessage(getResources().getString(R.string.defpro));
        builder.setPositiveButton(getResources().getString(R.string.tocontinue), (arg0, arg1) -> {
            arg0.dismiss();
            if(notifylocation()){
                if(askturnble()){
                    Intent intent = new Intent(this, UploadBasic.class);
                    intent.putExtra("libid", 0);
                    startActivity(intent);
                }
            }
        });
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

    /**
     * Scan chooser with two items: item 0 finishes this activity and opens Scanning directly, item
     * 1 opens the library picker, which passes the chosen library id as func instead.
     */
    private void selectoscn(){
        CharSequence[] options = {getResources().getString(R.string.autoscn),getResources().getString(R.string.manualscn)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView customTitle = new TextView(this);
        customTitle.setText(getResources().getString(R.string.scanner));
        customTitle.setPadding(20, 30, 20, 30);
        customTitle.setTextSize(20);
        customTitle.setTypeface(null, Typeface.BOLD);
        BitmapDrawable drawable = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.iconapp));
        Bitmap bitmap = drawable.getBitmap();
        Drawable newDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 50, 50, true));
        customTitle.setCompoundDrawablesWithIntrinsicBounds(newDrawable, null, null, null);
        customTitle.setCompoundDrawablePadding(10);
        customTitle.setGravity(Gravity.CENTER_VERTICAL);
        customTitle.setBackgroundColor(Color.parseColor("#010321"));
        builder.setCustomTitle(customTitle);
        CustomAdapter adapter = new CustomAdapter(this, android.R.layout.simple_list_item_1, options);
        builder.setAdapter(adapter,
                (arg0, arg1) -> {
                    arg0.dismiss();
                    // func 0 selects the automatic scan in Scanning.
                    if (arg1 == 0) {
                        finish();
                        Intent intent = new Intent(MainLanding.this, Scanning.class);
                        intent.putExtra("func", 0);
                        startActivity(intent);
                    } else if (arg1 == 1) {
                        librarypopup();
                    }
                });
        builder.create();
        builder.show();
    }

    /**
     * ArrayAdapter for the dialog lists: each row is inflated from the given resource using the
     * parent for layout params without attaching, its android.R.id.text1 gets the item text, and
     * the selector background is applied. The resource must hold a TextView with id text1, as
     * simple_list_item_1 does.
     */
    static class CustomAdapter extends ArrayAdapter<CharSequence> {
        private final Context mContext;
        private final int mResource;
        public CustomAdapter(Context context, int resource, CharSequence[] objects) {
            super(context, resource, objects);
            mContext = context;
            mResource = resource;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(mResource, parent, false);
            }
            TextView textView = convertView.findViewById(android.R.id.text1);
            CharSequence item = getItem(position);
            textView.setText(item);
            // Set on every call, so recycled rows get the selector too.
            convertView.setBackgroundResource(R.drawable.list_item_selector);
            return convertView;
        }
    }



    /**
     * Library picker. It reads ids and names for the current language from the library table, then
     * opens Scanning with the chosen id.
     */
    private void librarypopup(){
        // Both lists are cleared first so reopening the picker does not append to old entries; any
        // exception while reading or building the dialog is ignored and no picker appears.
        libid.clear();
        libname.clear();
        try(DBfreqlibrary datafreqlib = new DBfreqlibrary(this);
            SQLiteDatabase db = datafreqlib.getWritableDatabase()){
            String selectQuery = "SELECT * FROM library";
            try (Cursor cursor = db.rawQuery(selectQuery, null)) {
                if (cursor.moveToFirst()) {
                    do {
                        libid.add(cursor.getString(0));
                        // lang is the position in the language menu, and the name columns follow
                        // the same order: lang 3 reads column 4 and lang 10 reads column 11. A
                        // lang outside 0 to 10 adds no name, so the picker is empty while libid
                        // still fills.
                        if(lang==0){
                            libname.add(cursor.getString(1));
                        }else if(lang==1){
                            libname.add(cursor.getString(2));
                        }else if(lang==2){
                            libname.add(cursor.getString(3));
                        }else if(lang==3){
                            libname.add(cursor.getString(4));
                        }else if(lang==4){
                            libname.add(cursor.getString(5));
                        }else if(lang==5){
                            libname.add(cursor.getString(6));
                        }else if(lang==6){
                            libname.add(cursor.getString(7));
                        }else if(lang==7){
                            libname.add(cursor.getString(8));
                        }else if(lang ==8){
                            libname.add(cursor.getString(9));
                        }else if(lang ==9){
                            libname.add(cursor.getString(10));
                        }
                        else if(lang==10){
                            libname.add(cursor.getString(11));
                        }

                    } while (cursor.moveToNext());
                }
            }
            // The dialog lists names in row order. The chosen index reads libid, whose value is
            // parsed as an int for func: a row whose id column is "12" opens Scanning with func
            // 12.
            CharSequence[] libnames = libname.toArray(new CharSequence[0]);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            TextView customTitle = new TextView(this);
            customTitle.setText(getResources().getString(R.string.scanner));
            customTitle.setPadding(20, 30, 20, 30);
            customTitle.setTextSize(20);
            customTitle.setTypeface(null, Typeface.BOLD);
            BitmapDrawable drawable = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.iconapp));
            Bitmap bitmap = drawable.getBitmap();
            Drawable newDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 50, 50, true));
            customTitle.setCompoundDrawablesWithIntrinsicBounds(newDrawable, null, null, null);
            customTitle.setCompoundDrawablePadding(10);
            customTitle.setGravity(Gravity.CENTER_VERTICAL);
            customTitle.setBackgroundColor(Color.parseColor("#010321"));
            builder.setCustomTitle(customTitle);
            CustomAdapter adapter = new CustomAdapter(this, android.R.layout.simple_list_item_1, libnames);
            builder.setAdapter(adapter,
                    (arg0, arg1) -> {
                        // Finishes before starting Scanning, as the automatic scan path does.
                        finish();
                        Intent intent = new Intent(MainLanding.this, Scanning.class);
                        intent.putExtra("func", Integer.parseInt(libid.get(arg1)));
                        startActivity(intent);
                    });
            builder.create();
            builder.show();
        } catch (Exception ignored) {
        }
    }
    /**
     * Settings menu with three items. Items 0 and 1 pass the location and Bluetooth checks, then
     * finish this activity and open BleSetup with devscn set to the index, so the second item
     * sends devscn 1; item 2 opens the language picker with no check.
     */
    private void settingpop(){
        CharSequence[] options = {getResources().getString(R.string.newblue),getResources().getString(R.string.newblues),getResources().getString(R.string.lang)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView customTitle = new TextView(this);
        customTitle.setText(getResources().getString(R.string.setting));
        customTitle.setPadding(20, 30, 20, 30);
        customTitle.setTextSize(20);
        customTitle.setTypeface(null, Typeface.BOLD);
        BitmapDrawable drawable = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.iconapp));
        Bitmap bitmap = drawable.getBitmap();
        Drawable newDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 50, 50, true));
        customTitle.setCompoundDrawablesWithIntrinsicBounds(newDrawable, null, null, null);
        customTitle.setCompoundDrawablePadding(10);
        customTitle.setGravity(Gravity.CENTER_VERTICAL);
        customTitle.setBackgroundColor(Color.parseColor("#010321"));
        builder.setCustomTitle(customTitle);
        CustomAdapter adapter = new CustomAdapter(this, android.R.layout.simple_list_item_1, options);
        builder.setAdapter(adapter,
                (arg0, arg1) -> {
                    arg0.dismiss();
                    if (arg1 < 2) {
                        if (notifylocation()) {
                            if (askturnble()) {
                                finish();
                                Intent intent;
                                intent = new Intent(MainLanding.this, BleSetup.class);
                                intent.putExtra("devscn", arg1);
                                startActivity(intent);
                            }
                        }
                    }else{
                        langpopup();
                    }
                });
        builder.create();
        builder.show();
    }

    /**
     * Language picker whose order defines lang: the strings english, cnsim, cntrd, japanese,
     * russian, hungarian, french, german, dutch, arbics and thai take indices 0 to 10, the same
     * order as the name columns read in librarypopup.
     */
    private void langpopup(){
        CharSequence[] options = {getResources().getString(R.string.english),getResources().getString(R.string.cnsim),getResources().getString(R.string.cntrd),
                getResources().getString(R.string.japanese),getResources().getString(R.string.russian),
                getResources().getString(R.string.hungarian),getResources().getString(R.string.french),getResources().getString(R.string.german),getResources().getString(R.string.dutch),getResources().getString(R.string.arbics),getResources().getString(R.string.thai)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView customTitle = new TextView(this);
        customTitle.setText(getResources().getString(R.string.lang));
        customTitle.setPadding(20, 30, 20, 30);
        customTitle.setTextSize(20);
        customTitle.setTypeface(null, Typeface.BOLD);
        BitmapDrawable drawable = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.iconapp));
        Bitmap bitmap = drawable.getBitmap();
        Drawable newDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 50, 50, true));
        customTitle.setCompoundDrawablesWithIntrinsicBounds(newDrawable, null, null, null);
        customTitle.setCompoundDrawablePadding(10);
        customTitle.setGravity(Gravity.CENTER_VERTICAL);
        customTitle.setBackgroundColor(Color.parseColor("#010321"));
        builder.setCustomTitle(customTitle);
        CustomAdapter adapter = new CustomAdapter(this, android.R.layout.simple_list_item_1, options);
        builder.setAdapter(adapter,
                (arg0, arg1) -> {
                    // The index is stored with apply, which updates the in-memory preferences at
                    // once, so later reads see it even before the disk write ends.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("lang", arg1);
                    editor.apply();

                    // After 500 ms this activity finishes and Splashscreen starts; onCreate here
                    // reads the new lang the next time this screen is created.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        finish();

                        Intent intent = new Intent(this, Splashscreen.class);
                        startActivity(intent);
                    }, 500);
                });

        builder.create();
        builder.show();
    }
    /**
     * Returns true when the device has no Bluetooth adapter or it is already on. When it is off,
     * the system enable request is launched only if legacy BLUETOOTH is granted, and false is
     * returned either way so the caller stops; a RESULT_OK from that request opens the setup
     * prompt through the launcher callback.
     */
    @SuppressLint("MissingPermission")
    private boolean askturnble(){
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED) {
                requestBluetoothLauncher.launch(enableBtIntent);
            }
            return false;
        } else {
            return true;
        }
    }


    /**
     * Returns false, after showing the location prompt, only when both the GPS and network
     * providers are off; one enabled provider is enough to return true.
     */
    private boolean notifylocation() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean statusOfNET = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if ( !statusOfGPS && !statusOfNET) {
            this.alertgps();
            return false;
        }else {
            return true;
        }

    }

    /**
     * Reads both providers again and shows the prompt when either is off, a looser test than the
     * one in notifylocation. Accept opens the system location settings; there is no other button
     * and the dialog can be cancelled.
     */
    private void alertgps() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean statusOfNET = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!statusOfGPS || !statusOfNET) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            TextView customTitle = new TextView(this);
            customTitle.setText(getResources().getString(R.string.setting));
            customTitle.setPadding(20, 30, 20, 30);
            customTitle.setTextSize(20);
            customTitle.setTypeface(null, Typeface.BOLD);
            BitmapDrawable drawable = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.iconapp));
            Bitmap bitmap = drawable.getBitmap();
            Drawable newDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 50, 50, true));
            customTitle.setCompoundDrawablesWithIntrinsicBounds(newDrawable, null, null, null);
            customTitle.setCompoundDrawablePadding(10);
            customTitle.setGravity(Gravity.CENTER_VERTICAL);
            customTitle.setBackgroundColor(Color.parseColor("#010321"));
            builder.setCustomTitle(customTitle);
            builder.setMessage(getResources().getString(R.string.turnonlocation));
            builder.setPositiveButton(getResources().getString(R.string.toaccept), (arg0, arg1) -> {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            });
            builder.create();
            builder.show();
        }

    }

    /**
     * Back finishes this activity, and the key event still goes on to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Loads the cuselement rows of one program, then shows them in a focusable popup sized to the
     * usable window minus 120 pixels each way. Upload opens UploadCustom with the program id as
     * libid, and close only dismisses. A read error leaves the rows read so far, and any exception
     * while building the popup is ignored.
     */
    private void initiatePopupWindow(String cus_name, String cus_id) {
        // Cleared first so rows of a previously opened program do not remain.
        freqlist.clear();

        try(DBcusprogram dbcusprogra = new DBcusprogram(this);
            SQLiteDatabase db = dbcusprogra.getWritableDatabase()) {
            String selectQuery = "SELECT * FROM cuselement WHERE cus_id LIKE ?";
            String[] selectionArgs = {cus_id};
            try (Cursor cursor = db.rawQuery(selectQuery, selectionArgs)) {
                while (cursor.moveToNext()) {
                    // Column 2 becomes the row label and column 3 the frequency value, shown with
                    // a Hz suffix.
                    String eindex = cursor.getString(2);
                    String fdb = cursor.getString(3);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("freqname", eindex);
                    map.put("freq", fdb);
                    freqlist.add(map);
                }
            }
        } catch (Exception ignored) {
        }

        int screenWidth;
        int screenHeight;
        // From API 30 the window bounds minus system bar insets are used; older versions use the
        // display size. Example: bounds 1080 by 2400 with insets of 80 at the top, 130 at the
        // bottom and none at the sides give 1080 by 2190.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
            android.graphics.Insets insets = windowMetrics.getWindowInsets()
                    .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            screenWidth = windowMetrics.getBounds().width() - insets.left - insets.right;
            screenHeight = windowMetrics.getBounds().height() - insets.top - insets.bottom;
        } else {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        }

        // Leaves 60 pixels on each side once the popup is centred: the example becomes 960 by
        // 2070.
        screenWidth -= 120;
        screenHeight -= 120;
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.item_popuppreset, findViewById(R.id.popup_elementpreset));
            // Created focusable, so the popup takes key input such as back while it is open.
            PopupWindow pw = new PopupWindow(layout, screenWidth, screenHeight, true);
            // Centred on screen and raised 30 pixels.
            pw.showAtLocation(layout, Gravity.CENTER, 0, -30);
            TextView tv = layout.findViewById(R.id.txtView);
            tv.setText(cus_name);

            ListView lv = layout.findViewById(R.id.listview5);
            SimpleAdapter adapter = new SimpleAdapter(this, freqlist, R.layout.item_listble,
                    new String[]{"freqname", "freq"},
                    new int[]{R.id.blenamev, R.id.bleaddrv}) {
                @NonNull
                @Override
                public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                    if (convertView == null) {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = inflater.inflate(R.layout.item_listble, null);
                    }
                    TextView txt = convertView.findViewById(R.id.blenamev);
                    txt.setText(freqlist.get(position).get("freqname"));
                    TextView txt2 = convertView.findViewById(R.id.bleaddrv);
                    txt2.setText(freqlist.get(position).get("freq") + " Hz");
                    return convertView;
                }
            };
            lv.setAdapter(adapter);
            lv.setItemsCanFocus(false);
            // Grow the list to the full height of all its rows
            int totalHeight = lv.getPaddingTop() + lv.getPaddingBottom();
            // Each row is built through the adapter and measured unconstrained with measure(0, 0),
            // and the heights are summed on top of the list padding.
            for (int i = 0; i < adapter.getCount(); i++) {
                View listItem = adapter.getView(i, null, lv);
                // Rows inflated with no parent carry no layout params, so wrap-content params are
                // given before measuring.
                if (listItem instanceof ViewGroup) {
                    listItem.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = lv.getLayoutParams();
            // Adds one divider between each pair of rows. Example: three rows of 100 pixels,
            // padding 10 top and bottom and a 2 pixel divider give 20 + 300 + 2 × 2 = 324; with no
            // rows the divider term is minus one divider height.
            params.height = totalHeight + (lv.getDividerHeight() * (lv.getCount() - 1));
            lv.requestLayout();

            Button btnUpload = layout.findViewById(R.id.btn_upload_popup);
            btnUpload.setOnClickListener(v -> {
                Intent intent;
                intent = new Intent(this, UploadCustom.class);
                // cus_id came from column 0 of cusprogram and is parsed to an int here; the popup
                // closes after UploadCustom starts.
                int cuseleid = Integer.parseInt(cus_id);
                intent.putExtra("libid", cuseleid);
                startActivity(intent);
                pw.dismiss();
            });
            Button btnClose = layout.findViewById(R.id.btn_close_popup);
            btnClose.setOnClickListener(v -> pw.dismiss());
        } catch (Exception ignored) {
        }
    }

}
