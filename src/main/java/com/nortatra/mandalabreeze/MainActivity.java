/*
 * Main screen: it reads the "setting" preferences, wires two radio groups that save the mode and
 * sound choices, and wires nine preset buttons that confirm and then open UploadBasicProgram with
 * a program number. It also lists saved custom programs from the cusprogram table, and tapping one
 * shows their frequencies from cuselement in a popup. Any step that needs the device calls
 * notifylocation() and then askturnble(). Both must return true, and each shows its own prompt
 * when it returns false. Enabling Bluetooth goes through requestBluetoothLauncher, and an OK
 * result reopens the device-setup dialog. Several handlers finish this activity before starting
 * the next one, so returning here rebuilds it and rereads all preferences.
 */
package com.nortatra.mandalabreeze;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.graphics.Insets;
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
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Preferences file "setting", opened once in onCreate and shared by the radio listeners and
     * the language picker.
     */
    private SharedPreferences prefs;
    /**
     * Stored device name, where "0" means no device has been set up. It decides whether the setup
     * dialog offers an Ignore button.
     */
    private String ble;
    /**
     * modeset is 0 or 1 from the main mode group. soundset is 1 for the first sound option and 0
     * for the second, defaulting to 1. lang is the position chosen in langpopup and also picks
     * which library name column is shown.
     */
    private int modeset,lang,soundset;
    /**
     * One map per cusprogram row, with keys cusproid and cusproname. List positions match ListView
     * positions, which is how the click handlers find the row's id.
     */
    private final ArrayList<HashMap<String, String>> elementlist = new ArrayList<>();
    /**
     * Frequency rows for the program currently shown in the popup, with keys freqname and freq. It
     * is refilled on every tap.
     */
    private final ArrayList<HashMap<String, String>> freqlist = new ArrayList<>();
    /**
     * Parallel to libname: index i in both lists, and position i in the library dialog, refer to
     * the same library row.
     */
    private final ArrayList<String> libid = new ArrayList<>();
    private final ArrayList<String> libname = new ArrayList<>();
    private ListView list_viewcate;
    /**
     * Registered in onCreate because registerForActivityResult must be called before the activity
     * is started. askturnble launches it.
     */
    private ActivityResultLauncher<Intent> requestBluetoothLauncher;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Everything below reads from this file. Each default ("0", 0, 1) is what a fresh install
        // sees.
        prefs = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        ble = prefs.getString("ble", "0");
        String bles = prefs.getString("bles", "0");
        // ftimezone stays 0 until the first-run upload prompt has been shown once after a device
        // was stored.
        int frtime=prefs.getInt("ftimezone",0);
        modeset=prefs.getInt("modeset",0);
        soundset=prefs.getInt("soundset",1);
        lang =prefs.getInt("lang",0);
        // Called before setContentView, so whatever language it applies is already in place when
        // the layout inflates.
        SysFunc.setLang(this, lang);
        setContentView(R.layout.activity_main);
        // The flag is written as 1 before the prompt appears, so the prompt shows at most once
        // even if the user leaves without answering.
        if(frtime==0&& !ble.equals("0")){
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("ftimezone", 1);
            editor.apply();
            newstartalertnewsetup();
        }

        checkAndRequestPermissions();
        // Only an OK result leads on to device setup. A refusal just shows a snackbar, and the
        // caller that asked has already returned false.
        requestBluetoothLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        alertblesetup();
                        SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.bluetoothenable));
                    }else {
                        SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.bluetoothisnotenable));
                    }
                }
        );
        RadioGroup modemain = findViewById(R.id.modemain_group);
        // A checked id that matches neither button leaves modeset unchanged, but the listener
        // still writes it back.
        modemain.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.modemainone) {
                modeset = 0;
            }else if (checkedId ==R.id.modemaintwo) {
                modeset = 1;
            }
            SharedPreferences.Editor editor=prefs.edit();
            editor.putInt("modeset", modeset);
            editor.apply();
        });

        // This local RadioGroup shadows the int field modeset. Inside the lambda only the field
        // soundset is assigned, so the saved modeset is untouched.
        RadioGroup modeset = findViewById(R.id.modeset_group);// Xử lý thay đổi modeset
        modeset.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.modesetone) {
                soundset = 1;
            }else if (checkedId ==R.id.modesettwo) {
                soundset = 0;
            }
            SharedPreferences.Editor editor=prefs.edit();
            editor.putInt("soundset", soundset);
            editor.apply();
        });

        ImageButton defaultbtn=findViewById(R.id.defaultbtn);
        // The default program is number 0, the same number the first-run prompt uploads.
        defaultbtn.setOnClickListener(v -> programupload(getResources().getString(R.string.defpro),0));

        ImageButton scand=findViewById(R.id.scand);//btn scan to upload program
        // Scanning needs a second stored device ("bles"). Without one the button gets the grey
        // icon and only explains what is missing.
        if("0".equals(bles)){
            scand.setImageResource(R.drawable.iconscang);
            scand.setOnClickListener(v -> SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.needsetmscan)));
        }else{
            scand.setImageResource(R.drawable.iconscan);
            scand.setOnClickListener(v-> selectoscn());
        }

        //setup bt1->8
        ImageButton btn1=findViewById(R.id.btn1);
        // Buttons 1 to 8 pass their own number as libid. The label in each confirm message comes
        // from the matching string resource.
        btn1.setOnClickListener(v -> programupload(getResources().getString(R.string.emopro),1));
        ImageButton btn2=findViewById(R.id.btn2);
        btn2.setOnClickListener(v -> programupload(getResources().getString(R.string.physicalpro),2));
        ImageButton btn3=findViewById(R.id.btn3);
        btn3.setOnClickListener(v -> programupload(getResources().getString(R.string.relaxpro),3));
        ImageButton btn4=findViewById(R.id.btn4);
        btn4.setOnClickListener(v -> programupload(getResources().getString(R.string.peacefulpro),4));
        ImageButton btn5=findViewById(R.id.btn5);
        btn5.setOnClickListener(v -> programupload(getResources().getString(R.string.joyfulpro),5));
        ImageButton btn6=findViewById(R.id.btn6);
        btn6.setOnClickListener(v -> programupload(getResources().getString(R.string.protection),6));
        ImageButton btn7=findViewById(R.id.btn7);
        btn7.setOnClickListener(v -> programupload(getResources().getString(R.string.chakraclearing),7));
        ImageButton btn8=findViewById(R.id.btn8);
        btn8.setOnClickListener(v -> programupload(getResources().getString(R.string.chakrabalance),8));

        // list_viewcate must be assigned before listviewcre runs, because listviewcre sets its
        // adapter.
        list_viewcate=findViewById(R.id.listviewpro);
        listviewcre();

        FloatingActionButton fabcart = findViewById(R.id.btncart);//floatbtn cart
        fabcart.setOnClickListener(view -> {
            Intent opennb = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/"));
            startActivity(opennb);
        });

        FloatingActionButton fab = findViewById(R.id.fab);//floatbtn setting
        fab.setOnClickListener(view -> settingpop());

        TextView bledevicet=findViewById(R.id.bledevice); //status device
        // With no stored device the setup dialog opens right away, with no Ignore option and not
        // cancelable, so the user has to continue into BleSetup or leave the dialog up.
        if(ble.equals("0")){
            bledevicet.setText(getResources().getString(R.string.nodevice));
            alertblesetup();
        }else{
            bledevicet.setText(ble);
        }

        TextView bledeviceu=findViewById(R.id.bledevices); //status device update
        if(bles.equals("0")){
            bledeviceu.setText(getResources().getString(R.string.nodevice));
        }else{
            bledeviceu.setText(bles);
        }

        ImageButton addbtn=findViewById(R.id.addbtn);//add create new program
        // This screen is finished first, so it is created afresh, and its list reloaded, the next
        // time it is started.
        addbtn.setOnClickListener(v -> {
            finish();
            Intent intent = new Intent(MainActivity.this, CreateNewProgram.class);
            startActivity(intent);
        });
    }

    //load saved program form sqlite
    private void listviewcre(){
        // Cleared first so that calling this again after a delete does not append duplicate rows.
        elementlist.clear();
        DBcusprogram opendb = new DBcusprogram(this);
        SQLiteDatabase sq = opendb.getWritableDatabase();
        Cursor c=null;
        try {
            // Columns are read by position: 0 is the program id and 1 is its name.
            String sqlc = "SELECT * FROM cusprogram";
            c = sq.rawQuery(sqlc, null);
            c.moveToFirst();
            if (c.moveToFirst()) {
                do {
                    String idl = c.getString(0);
                    String idn = c.getString(1);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("cusproid", idl);
                    map.put("cusproname", idn);
                    elementlist.add(map);
                } while (c.moveToNext());
            }
        }catch (Exception e){
        }finally {
            c.close();
            sq.close();
        }
        // With no rows the adapter is set to null, so the last program disappears from the view
        // after it is deleted.
        if(!elementlist.isEmpty()) {
            // getView is overridden to fill the name from elementlist directly and to reuse
            // convertView when the ListView offers one.
            SimpleAdapter adapter = new SimpleAdapter(this, elementlist, R.layout.item_listone, new String[]{"cusproname"}, new int[]{R.id.listnameshow}) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = convertView;
                    if (v == null) {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        v = inflater.inflate(R.layout.item_listone, null);
                    }
                    TextView textViewitem=v.findViewById(R.id.listnameshow);
                    textViewitem.setText(elementlist.get(position).get("cusproname"));
                    return v;
                }
            };
            list_viewcate.setAdapter(adapter);
            // Returning true consumes the long press, so the normal click handler, which opens the
            // popup, does not also fire.
            list_viewcate.setOnItemLongClickListener((adapterView, view, i, l) -> {
                todel(elementlist.get(i).get("cusproname"), elementlist.get(i).get("cusproid"));
                return true;
            });

            list_viewcate.setOnItemClickListener((adapterView, view, i, l) -> initiatePopupWindow(elementlist.get(i).get("cusproname"), elementlist.get(i).get("cusproid")));
            list_viewcate.invalidateViews();
        } else list_viewcate.setAdapter(null);
    }

    //to del cusprogram
    @SuppressLint("SetTextI18n")
    private void todel(String nlib, String idlib){
        // Asks for confirmation before removing the saved program whose name is nlib and whose id
        // is idlib.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView title = new TextView(this);
        title.setText(nlib);
        title.setPadding(20, 30, 20, 30);
        title.setTextSize(20F);
        title.setTypeface(null, Typeface.BOLD);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.iconapp);
        // The cast assumes iconapp loads as a BitmapDrawable. It is scaled to 50x50 px so the icon
        // in the custom title stays small. Every dialog in this class builds its title the same
        // way.
        Bitmap bitmaporiginal = ((BitmapDrawable) drawable).getBitmap();
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmaporiginal, 50, 50, true);
        Drawable resizedDrawable = new BitmapDrawable(getResources(), scaledBitmap);
        title.setCompoundDrawablesWithIntrinsicBounds(resizedDrawable, null, null, null);
        title.setCompoundDrawablePadding(10);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setBackgroundColor(Color.parseColor("#010321"));
        builder.setCustomTitle(title);
        builder.setMessage(getResources().getString(R.string.conftodel));
        // The row is deleted and the list is rebuilt in the same click, so the view never shows
        // the removed program.
        builder.setPositiveButton(getResources().getString(R.string.delbtn), (dialog, which) -> {
            dialog.dismiss();
            SysFunc.showSnackbar(findViewById(android.R.id.content), nlib + " " + getResources().getString(R.string.isdel));
            delecuspro(idlib);
            listviewcre();
        });

        builder.setNegativeButton(getResources().getString(R.string.cancels), (dialog, which) -> dialog.dismiss());
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    //to delete cusprogram in sqlite
    private void delecuspro(String pass){
        // Removes the program row and every element row that shares its cus_id. Try-with-resources
        // closes the database and then the helper, and any error is ignored.
        try(DBcusprogram opendb = new DBcusprogram(this)){
            try (SQLiteDatabase db = opendb.getWritableDatabase()) {
                // LIKE with an argument that has no % or _ matches the whole value, so a plain
                // numeric id behaves like an equality test.
                db.delete("cusprogram", "cus_id LIKE ?", new String[]{pass});
                db .delete("cuselement", "cus_id LIKE ?", new String[]{pass});
            }
        }catch (Exception e){
        }
    }

    //confirm and upload basic program
    private void programupload(String namea, int libid){
            // The int parameter libid shadows the list field libid. The number passed here is what
            // UploadBasicProgram receives.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView title = new TextView(this);
        title.setText(getResources().getString(R.string.app_name));
        title.setPadding(20, 30, 20, 30);
        title.setTextSize(20F);
        title.setTypeface(null, Typeface.BOLD);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.iconapp);
        Bitmap bitmaporiginal = ((BitmapDrawable) drawable).getBitmap();
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmaporiginal, 50, 50, true);
        Drawable resizedDrawable = new BitmapDrawable(getResources(), scaledBitmap);
        title.setCompoundDrawablesWithIntrinsicBounds(resizedDrawable, null, null, null);
        title.setCompoundDrawablePadding(10);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setBackgroundColor(Color.parseColor("#010321"));
        builder.setCustomTitle(title);
        // The message is the confirm text, then the program label, then the word for program,
        // separated by spaces.
        builder.setMessage(getResources().getString(R.string.conftoupload)+ " " + namea + " " +getResources().getString(R.string.prog));
        builder.setPositiveButton(getResources().getString(R.string.confirms), (dialog, which) -> {
            dialog.dismiss();
            // && short-circuits: if location is off, askturnble is not called and only the
            // location prompt appears. The user has to tap again once both are on.
            if (notifylocation()&&askturnble()) {
                Intent intent = new Intent(MainActivity.this, UploadBasicProgram.class);// Bắt đầu activity UploadBasicProgram và truyền dữ liệu
                intent.putExtra("libid", libid);
                startActivity(intent);
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.cancels), (dialog, which) -> dialog.dismiss());
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    //request bluetooth and location permissions, scan/connect on api >=31
    private void checkAndRequestPermissions() {
        // Collects only the permissions not yet granted, so nothing is requested when all of them
        // already are.
        List<String> permissions = new ArrayList<>();
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT exist only from API 31, so they are checked only
        // there. Location and legacy BLUETOOTH are checked on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int bluetoothScanPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN);
            int bluetoothConnectPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);
            if (bluetoothScanPermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_SCAN);
            }
            if (bluetoothConnectPermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        }
        int locationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int bluetoothPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH);
        if (locationPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (bluetoothPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.BLUETOOTH);
        }
        if (!permissions.isEmpty()) {
            // Request code 1 and a single system prompt for the whole list. The dialogs continue
            // without waiting for the answer.
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), 1);
        }
    }

    //popup bluetooth setup
    @SuppressLint("SetTextI18n")
    private void alertblesetup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView title = new TextView(this);
        title.setText(getResources().getString(R.string.app_name));
        title.setPadding(20, 30, 20, 30);
        title.setTextSize(20F);
        title.setTypeface(null, Typeface.BOLD);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.iconapp);
        Bitmap bitmaporiginal = ((BitmapDrawable) drawable).getBitmap();
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmaporiginal, 50, 50, true);
        Drawable resizedDrawable = new BitmapDrawable(getResources(), scaledBitmap);
        title.setCompoundDrawablesWithIntrinsicBounds(resizedDrawable, null, null, null);
        title.setCompoundDrawablePadding(10);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setBackgroundColor(Color.parseColor("#010321"));
        builder.setCustomTitle(title);
        builder.setMessage(getResources().getString(R.string.turnondevice));
        // Continue opens BleSetup only when location and Bluetooth are both on. Otherwise this
        // dialog closes and the matching system or location prompt takes over.
        builder.setPositiveButton(getResources().getString(R.string.tocontinue), (dialog, which) -> {
            dialog.dismiss();
            if (notifylocation() && askturnble()) {
                finish();
                Intent intent = new Intent(MainActivity.this, BleSetup.class);
                startActivity(intent);
            }
        });
        
        // Ignore appears only when a device is already stored, so a first-time user cannot skip
        // setup from here.
        if(!ble.equals("0")){
            builder.setNegativeButton(getResources().getString(R.string.ignore), (dialog, which) -> dialog.dismiss());
        }
        // Not cancelable, so the back key or an outside touch does not dismiss it.
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

    /**
     * First-run prompt whose body text is the default program string. Continue uploads program 0.
     * There is no negative button and it is not cancelable, so Continue is its only exit.
     */
    @SuppressLint("SetTextI18n")
    private void newstartalertnewsetup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView title = new TextView(this);
        title.setText(getResources().getString(R.string.app_name));
        title.setPadding(20, 30, 20, 30);
        title.setTextSize(20F);
        title.setTypeface(null, Typeface.BOLD);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.iconapp);
        Bitmap bitmaporiginal = ((BitmapDrawable) drawable).getBitmap();
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmaporiginal, 50, 50, true);
        Drawable resizedDrawable = new BitmapDrawable(getResources(), scaledBitmap);
        title.setCompoundDrawablesWithIntrinsicBounds(resizedDrawable, null, null, null);
        title.setCompoundDrawablePadding(10);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setBackgroundColor(Color.parseColor("#010321"));
        builder.setCustomTitle(title);
        builder.setMessage(getResources().getString(R.string.defpro));
        builder.setPositiveButton(getResources().getString(R.string.tocontinue), (dialog, which) -> {
            dialog.dismiss();
            if (notifylocation() && askturnble()) {
                Intent intent = new Intent(MainActivity.this, UploadBasicProgram.class);// Bắt đầu activity UploadBasicProgram và truyền dữ liệu
                intent.putExtra("libid", 0);
                startActivity(intent);
            }
        });
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

    @SuppressLint("SetTextI18n")
    private void selectoscn(){
        // Position 0 is automatic scanning and position 1 is manual scanning, and the click
        // handler branches on those two positions.
        final CharSequence[] listvopt = {getResources().getString(R.string.autoscn), getResources().getString(R.string.manualscn)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView title = new TextView(this);
        title.setText(getResources().getString(R.string.scanner));
        title.setPadding(20, 30, 20, 30);
        title.setTextSize(20F);
        title.setTypeface(null, Typeface.BOLD);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.iconapp);
        Bitmap bitmaporiginal = ((BitmapDrawable) drawable).getBitmap();
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmaporiginal, 50, 50, true);
        Drawable resizedDrawable = new BitmapDrawable(getResources(), scaledBitmap);
        title.setCompoundDrawablesWithIntrinsicBounds(resizedDrawable, null, null, null);
        title.setCompoundDrawablePadding(10);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setBackgroundColor(Color.parseColor("#010321"));
        builder.setCustomTitle(title);
        // Tạo Adapter tùy chỉnh
        ArrayAdapter<CharSequence> adapterc = new CustomAdapter(this, android.R.layout.simple_list_item_1, listvopt);
        builder.setAdapter(adapterc, (dialog, which) -> {
            dialog.dismiss();
            // Automatic scanning sends func 0 to Scanning. Manual scanning first asks which
            // library to use.
            if (which == 0) {
                finish();
                Intent it = new Intent(MainActivity.this, Scanning.class);
                it.putExtra("func", 0);
                startActivity(it);
            }else if(which==1){
                librarypopup();
            }
        });
        builder.create();
        builder.show();
    }

    @SuppressLint("Range")
    private void librarypopup(){
        // Both lists are cleared together so their indexes stay aligned with each other and with
        // the dialog positions.
        libid.clear();
        libname.clear();
        try (DBfreqlibrary opendb = new DBfreqlibrary(this)) {
            try (SQLiteDatabase db = opendb.getWritableDatabase();
                 Cursor data = db.rawQuery("SELECT * FROM library", null)) {
                if (data.moveToFirst()) {
                    do {
                        libid.add(data.getString(0));
                        // Picks the name column by language: lang 0 reads column 1, lang 1 reads
                        // column 2, lang 2 reads column 3, and every other language falls back to
                        // column 1. For example, lang 5 shows column 1.
                        if (lang == 0) {
                            libname.add(data.getString(1));//english changeable
                        } else if (lang == 1) {
                            libname.add(data.getString(2));//chinese-simpli changeable
                        } else if (lang == 2) {
                            libname.add(data.getString(3));//chinese-Trad changable
                        } else {
                            libname.add(data.getString(1));//english changeable
                        }
                    } while (data.moveToNext());
                }
                // Built after the loop, so the dialog lists the libraries in query order and which
                // indexes straight into libid.
                CharSequence[] nlibrary=libname.toArray(new CharSequence[0]);
                AlertDialog.Builder builder =new AlertDialog.Builder(this);
                TextView title = new TextView(this);
                title.setText(getResources().getString(R.string.scanner));
                title.setPadding(20, 30, 20, 30);
                title.setTextSize(20F);
                title.setTypeface(null, Typeface.BOLD);
                Drawable drawable = ContextCompat.getDrawable(this, R.drawable.iconapp);
                Bitmap bitmaporiginal = ((BitmapDrawable) drawable).getBitmap();
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmaporiginal, 50, 50, true);
                Drawable resizedDrawable = new BitmapDrawable(getResources(), scaledBitmap);
                title.setCompoundDrawablesWithIntrinsicBounds(resizedDrawable, null, null, null);
                title.setCompoundDrawablePadding(10);
                title.setGravity(Gravity.CENTER_VERTICAL);
                title.setBackgroundColor(Color.parseColor("#010321"));
                builder.setCustomTitle(title);
                ArrayAdapter<CharSequence> adapterc = new CustomAdapter(this, android.R.layout.simple_list_item_1, nlibrary);
                builder.setAdapter(adapterc, (dialog, which) -> {
                    finish();
                    Intent intent = new Intent(MainActivity.this, Scanning.class);
                    // The chosen library's id string is parsed to an int and sent as func, the
                    // same extra that automatic scanning sets to 0.
                    intent.putExtra("func", Integer.parseInt(libid.get(which)));
                    startActivity(intent);
                });
                builder.create();
                builder.show();
            }
        } catch (Exception e) {
        }
    }

    @SuppressLint("SetTextI18n")
    private void settingpop(){
        // Position 0 is the first device slot, position 1 is the second, and position 2 is the
        // language.
        final CharSequence[] listvopt = {getResources().getString(R.string.newblue),getResources().getString(R.string.newblues), getResources().getString(R.string.lang)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView title = new TextView(this);
        title.setText(getResources().getString(R.string.setting));
        title.setPadding(20, 30, 20, 30);
        title.setTextSize(20F);
        title.setTypeface(null, Typeface.BOLD);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.iconapp);
        Bitmap bitmaporiginal = ((BitmapDrawable) drawable).getBitmap();
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmaporiginal, 50, 50, true);
        Drawable resizedDrawable = new BitmapDrawable(getResources(), scaledBitmap);
        title.setCompoundDrawablesWithIntrinsicBounds(resizedDrawable, null, null, null);
        title.setCompoundDrawablePadding(10);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setBackgroundColor(Color.parseColor("#010321"));
        builder.setCustomTitle(title);
        // Tạo Adapter tùy chỉnh
        ArrayAdapter<CharSequence> adapterc = new CustomAdapter(this, android.R.layout.simple_list_item_1, listvopt);
        builder.setAdapter(adapterc, (dialog, which) -> {
            dialog.dismiss();
            // Both device entries open BleSetup and pass their position as devscn, 0 or 1, after
            // the location and Bluetooth checks pass.
            if (which == 0 || which==1) {
                if (notifylocation() && askturnble()) {
                    finish();
                    Intent it = new Intent(MainActivity.this, BleSetup.class);
                    it.putExtra("devscn", which);
                    startActivity(it);
                }
            }else if(which==2){
                langpopup();
            }
        });
        builder.create();
        builder.show();
    }

    @SuppressLint("SetTextI18n")
    private void langpopup(){
        // The order of this array is the stored lang value: 0 is English, 1 and 2 are the two
        // Chinese variants, and so on up to 9. Only 0 to 2 have their own library name columns.
        final CharSequence[] listvopt = {getResources().getString(R.string.english),getResources().getString(R.string.cnsim),getResources().getString(R.string.cntrd),getResources().getString(R.string.japanese),getResources().getString(R.string.russian),getResources().getString(R.string.hungarian),getResources().getString(R.string.french),getResources().getString(R.string.german),getResources().getString(R.string.dutch),getResources().getString(R.string.arbics)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView title = new TextView(this);
        title.setText(getResources().getString(R.string.lang));
        title.setPadding(20, 30, 20, 30);
        title.setTextSize(20F);
        title.setTypeface(null, Typeface.BOLD);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.iconapp);
        Bitmap bitmaporiginal = ((BitmapDrawable) drawable).getBitmap();
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmaporiginal, 50, 50, true);
        Drawable resizedDrawable = new BitmapDrawable(getResources(), scaledBitmap);
        title.setCompoundDrawablesWithIntrinsicBounds(resizedDrawable, null, null, null);
        title.setCompoundDrawablePadding(10);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setBackgroundColor(Color.parseColor("#010321"));
        builder.setCustomTitle(title);
        // Tạo Adapter tùy chỉnh
        ArrayAdapter<CharSequence> adapterc = new CustomAdapter(this, android.R.layout.simple_list_item_1, listvopt);
        builder.setAdapter(adapterc, (dialog, which) -> {
            // Saves the tapped position as the new lang.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("lang", which);
            editor.apply();
            // After 500 ms this screen finishes and Splashscreen starts, so MainActivity is
            // created again and rereads lang in onCreate.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                finish();
                Intent intent = new Intent(MainActivity.this, Splashscreen.class);
                startActivity(intent);
            }, 500);
        });
        builder.create();
        builder.show();
    }

    /**
     * Returns true when there is no adapter or Bluetooth is already on. When it is off it returns
     * false, and it launches the system enable request only if BLUETOOTH is granted. For example,
     * with Bluetooth off and the permission granted, the request opens, the caller stops, and an
     * OK result shows alertblesetup.
     */
    private boolean askturnble() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED) {
                requestBluetoothLauncher.launch(enableIntent);
            }
            return false;
        }
        return true;
    }

    // Kiểm tra xem GPS có được bật không
    private boolean notifylocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);//gps
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);//network
        if (!isGpsEnabled && !isNetworkEnabled) {
            alertgps();
            return false;
        }
        return true;
    }

    private void alertgps(){
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Shows the prompt when either provider is off. notifylocation calls it only when both are
        // off, so from there it always shows.
        if (!isGpsEnabled || !isNetworkEnabled) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            TextView title = new TextView(this);
            title.setText(getResources().getString(R.string.setting));
            title.setPadding(20, 30, 20, 30);
            title.setTextSize(20F);
            title.setTypeface(null, Typeface.BOLD);
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.iconapp);
            Bitmap bitmaporiginal = ((BitmapDrawable) drawable).getBitmap();
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmaporiginal, 50, 50, true);
            Drawable resizedDrawable = new BitmapDrawable(getResources(), scaledBitmap);
            title.setCompoundDrawablesWithIntrinsicBounds(resizedDrawable, null, null, null);
            title.setCompoundDrawablePadding(10);
            title.setGravity(Gravity.CENTER_VERTICAL);
            title.setBackgroundColor(Color.parseColor("#010321"));
            builder.setCustomTitle(title);
            builder.setMessage(getResources().getString(R.string.turnonlocation));
            // Accept opens the system location settings. The dialog has no negative button but
            // stays cancelable, so back dismisses it.
            builder.setPositiveButton(getResources().getString(R.string.toaccept), (dialog, which) -> {
                Intent turnOnGpsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(turnOnGpsIntent);
            });
            builder.create();
            builder.show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes this screen, then the event still goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();//finishing activity
        }
        return super.onKeyDown(keyCode, event);
    }

    //click on list to show freqs of saved program
    @SuppressLint({"SetTextI18n", "MissingInflatedId", "UseCompatLoadingForDrawables"})
    private void initiatePopupWindow(String nproc, String idlib) {
        // Refilled on each tap, so the popup shows only the program that was tapped.
        freqlist.clear();
        try (DBcusprogram opendb = new DBcusprogram(this)) {
            try (SQLiteDatabase db = opendb.getWritableDatabase();
                 Cursor cursor = db.rawQuery("SELECT * FROM cuselement WHERE cus_id LIKE ?", new String[]{idlib})
            ) {
                // The cursor starts before the first row, so moveToNext visits every row. Column 2
                // is the name and column 3 the frequency. An empty result leaves freqlist empty.
                while (cursor.moveToNext()) {
                    String namefreq = cursor.getString(2);/// Tên freq
                    String frequency = cursor.getString(3);// Tần số freq
                    HashMap<String, String> map = new HashMap<>();
                    map.put("freqname", namefreq);
                    map.put("freq", frequency);
                    freqlist.add(map);
                }
            }
        }catch (Exception e) {
        }
        int width ;
        int height;
        // On API 30 and later the usable size is the window bounds minus the system-bar insets.
        // For example, 1080x2400 with insets of 80 at the top and 48 at the bottom gives
        // 1080x2272. Earlier versions use display.getSize.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowMetrics metrics = getWindowManager().getCurrentWindowMetrics();
            final WindowInsets windowInsets = metrics.getWindowInsets();
            final Insets insets = windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            width = metrics.getBounds().width() - insets.left - insets.right;
            height=metrics.getBounds().height() - insets.top - insets.bottom;
        } else {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
        }
        try{
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View customView = layoutInflater.inflate(R.layout.item_popuppreset, findViewById(R.id.popup_elementpreset));
            // A 120 px margin is removed from each dimension, so the example above becomes
            // 960x2152.
            width = width - 120;// Kích thước popwindow
            height = height - 120;
            // The last argument makes the popup focusable, so it takes key input such as back
            // while it is open.
            PopupWindow popupWindow = new PopupWindow(customView, width, height, true);// Hiển thị popup
            // Centered on screen and shifted 30 px up.
            popupWindow.showAtLocation(customView, Gravity.CENTER, 0, -30);
            TextView titlem = customView.findViewById(R.id.txtView);
            titlem.setText(nproc);

            ListView listView = customView.findViewById(R.id.listview5);
            SimpleAdapter adapter = new SimpleAdapter(this, freqlist, R.layout.item_listble, new String[]{"freqname", "freq"}, new int[]{R.id.blenamev, R.id.bleaddrv}) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = convertView;
                    if (v == null) {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        v = inflater.inflate(R.layout.item_listble, null);
                    }
                    TextView textViewname = v.findViewById(R.id.blenamev);
                    textViewname.setText(freqlist.get(position).get("freqname"));
                    TextView textViewfreq = v.findViewById(R.id.bleaddrv);
                    textViewfreq.setText(freqlist.get(position).get("freq") + " Hz");
                    return v;
                }
            };
            listView.setAdapter(adapter);
            listView.setItemsCanFocus(false);// Cho phép mục trong danh sách không lấy tiêu điểm
            // The list height is its padding plus each row measured with an unspecified size, plus
            // one divider between each pair of rows. For example, 3 rows of 100 px, padding of 10
            // and 10, and a divider of 2 give 320 + 4 = 324 px.
            int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();// Đặt kích thước linh hoạt cho listview
            for (int i = 0; i < adapter.getCount(); i++) {
                View listItem = adapter.getView(i, null, listView);
                if (listItem instanceof ViewGroup) {
                    listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }
            // The measured height is written into the ListView's existing layout params, and
            // requestLayout applies it.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight + listView.getDividerHeight() * (listView.getCount() - 1);
            listView.requestLayout();
            Button buttonupload = customView.findViewById(R.id.btn_upload_popup);// Xử lý sự kiện click nút upload
            buttonupload.setOnClickListener(v -> {
                Intent intent = new Intent(MainActivity.this, UploadProgram.class);
                // The program id string is parsed to an int for UploadProgram. The popup is
                // dismissed after the activity has been started.
                intent.putExtra("libid", Integer.parseInt(idlib));// Thêm dữ liệu bổ sung nếu cần
                startActivity(intent);
                popupWindow.dismiss();// Đóng popup
            });
            // Xử lý sự kiện click nút đóng
            Button buttonClose = customView.findViewById(R.id.btn_close_popup);
            buttonClose.setOnClickListener(v -> popupWindow.dismiss());// Đóng popup
        }catch (Exception e) {
        }
    }

    /**
     * List adapter for the dialogs in this class. It inflates the given layout, writes each item
     * into android.R.id.text1, and gives every row the list_item_selector background.
     */
    static class CustomAdapter extends ArrayAdapter<CharSequence> {
        private final int mResource;
        private final Context mContext;

        public CustomAdapter(Context context, int resource, CharSequence[] objects) {
            super(context, resource, objects);
            mContext = context;
            mResource = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so only new rows are inflated, attached to nothing, using
            // the parent only for layout params.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(mResource, parent, false);
            }
            TextView textView = convertView.findViewById(android.R.id.text1);
            textView.setText(getItem(position));
            // The background is set on every bind, so recycled rows always carry the selector too.
            convertView.setBackgroundResource(R.drawable.list_item_selector);// Thay đổi màu nền cho TextView
            return convertView;
        }
    }


}
