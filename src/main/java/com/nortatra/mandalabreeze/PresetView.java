/*
 * Lists the saved custom programs from the local cusprogram table and lets the user upload, edit
 * or delete each one; it also offers a sound on/off toggle and ways to start a device scan.
 * onCreate reads the "setting" preferences into fields, wires the buttons and calls listviewcre,
 * which loads the table into elementlist and binds it to the list view. Tapping a row opens
 * itemoption, which branches to an upload path (device setup, direct upload, or a mode choice
 * first), the edit screen, or todel, whose delete rebuilds the list afterwards. The scan button
 * either opens device setup or shows a notice popup that leads to selectoscn and then to an
 * automatic scan or to librarypopup, where chosen library ids are sent to the scan screen. Most
 * navigation calls finish() so this screen is not left behind on the back stack.
 */
package com.nortatra.mandalabreeze;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;

public class PresetView extends AppCompatActivity {
    /**
     * ble is the saved device name and blescn the saved scan device name; both default to "None"
     * and are trimmed in onCreate, then compared with "None" and with name prefixes to choose the
     * upload and scan paths.
     */
    private String ble, blescn;
    /**
     * lang selects the app language and also the name column read in librarypopup; soundset is 1
     * for sound on and 0 for off.
     */
    private int  lang, soundset;
    private ListView list_viewcate;
    /**
     * Each map holds cusproid and cusproname for one row, and its index equals the row position,
     * so the click handler reads the map for a row by its position.
     */
    private final ArrayList<HashMap<String, String>> elementlist = new ArrayList<>();//custom program
    private final ArrayList<String> selectedList = new ArrayList<>();//select library scan
    /**
     * libid and libname are filled in step from the same cursor rows, so one index refers to the
     * same library in both; a ticked position in the dialog is turned into an id through this.
     */
    private final ArrayList<String> libid = new ArrayList<>();
    private final ArrayList<String> libname = new ArrayList<>();
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        ble = prefs.getString("ble","None");//device name
        // Trimming keeps surrounding whitespace from breaking the "None" comparisons and the
        // startsWith prefix checks below.
        ble = ble.trim();
        blescn = prefs.getString("bles","None");
        blescn = blescn.trim();
        soundset = prefs.getInt("soundset",1);
        lang = prefs.getInt("lang",0);
        // The language is applied before setContentView so the inflated layout picks up strings in
        // that language.
        SysFunc.setLang(this, lang);
        setContentView(R.layout.activity_presetview);

        //select sound control toggle
        TextView textViewSound = findViewById(R.id.soundtext);
        ImageButton imageButton = findViewById(R.id.soundswitch);
        // Names starting with BZ2, BZ3 or BLE2 get no toggle: the sound row is hidden and the
        // stored preference is forced to 1, while the soundset field itself is left as read.
        if (ble.startsWith("BZ2") || ble.startsWith("BZ3") || ble.startsWith("BLE2")) {//these devices have no sound toggle
            LinearLayout soundlayout = findViewById(R.id.soundlayoutp);//hide sound button
            soundlayout.setVisibility(View.GONE);//hide sound button
            prefs.edit().putInt("soundset", 1).apply();//always sound on
        }
        else {
            imageButton.setImageResource(soundset == 1 ? R.drawable.iconsound : R.drawable.iconnosound);
            textViewSound.setText(soundset == 1 ? getResources().getString(R.string.soundon) : getResources().getString(R.string.soundoff));
            textViewSound.setTextColor(Color.parseColor(soundset == 1 ? "#2E3D36" : "#FF0000"));
            imageButton.setOnClickListener(view -> {
                // Flips between 0 and 1, redraws icon, label and colour to match, then saves the
                // new value at once.
                soundset = (soundset == 0) ? 1 : 0;
                imageButton.setImageResource(soundset == 1 ? R.drawable.iconsound : R.drawable.iconnosound);
                textViewSound.setText(soundset == 1 ? getResources().getString(R.string.soundon) : getResources().getString(R.string.soundoff));
                textViewSound.setTextColor(Color.parseColor(soundset == 1 ? "#2E3D36" : "#FF0000"));
                prefs.edit().putInt("soundset", soundset).apply();

            });
        }

        list_viewcate = findViewById(R.id.listviewpro);
        listviewcre();

        //Bluetooth Scan Icon
        FloatingActionButton scanbtn = findViewById(R.id.scanbtn);
        // The icon shown depends only on whether a scan device name has been saved.
        if ("None".equals(blescn)) scanbtn.setImageResource(R.drawable.iconscang);
        else scanbtn.setImageResource(R.drawable.iconscan);
        scanbtn.setOnClickListener(view -> {
            // With no scan device saved, device setup is opened with devscn 1 and this screen
            // closes; otherwise the scan notice popup is shown.
            if ("None".equals(blescn)) {
                Intent i = new Intent(PresetView.this, BleSetup.class);
                i.putExtra("devscn", 1);
                startActivity(i);
                finish();
            }
            else showScanNotification();
        });

        //back listener button
        FloatingActionButton backbtn = findViewById(R.id.backbtn);
        // The on-screen back button and the system back callback below do the same thing: open
        // MainView and finish this activity.
        backbtn.setOnClickListener(view -> {
            Intent i = new Intent(PresetView.this, MainView.class);
            startActivity(i);
            finish();
        });

        //New custom program button
        ImageButton addbtn =  findViewById(R.id.addbtn);
        addbtn.setOnClickListener(view -> {
            Intent i = new Intent(PresetView.this, PresetCreateView.class);
            startActivity(i);
            finish();
        });

        //back listener button
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Intent i = new Intent(PresetView.this, MainView.class);
                startActivity(i);
                finish();
            }
        });
    }

    /********************* Create Custom List ****************************/
    private void listviewcre() {//Show the program list in custom list view
        // Cleared first, so a rebuild after a delete does not append rows to the old ones.
        elementlist.clear();
        String proid,proname;
        SQLiteDatabase db = new DBcusprogram(PresetView.this).getWritableDatabase();
        Cursor cur = null;
        try {
            // Column 0 is read as the program id and column 1 as its name, so this depends on the
            // column order of the cusprogram table.
            cur = db.rawQuery("SELECT * FROM cusprogram", null);
            cur.moveToFirst();
            if (cur.moveToFirst()) {
                do {
                    proid = cur.getString(0);
                    proname = cur.getString(1);
                    HashMap<String, String> item = new HashMap<>();
                    item.put("cusproid", proid);
                    item.put("cusproname", proname);
                    elementlist.add(item);
                } while (cur.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            cur.close();
            db.close();
        }
        if (!elementlist.isEmpty()) {
            SimpleAdapter sa = new SimpleAdapter(PresetView.this, elementlist, R.layout.item_listone,
                    new String[]{"cusproname"}, new int[]{R.id.listnameshow}) {
                @NonNull
                @Override
                public View getView(int pos, View child, @NonNull ViewGroup parent) {
                    // A recycled row view is reused when the list passes one in; otherwise a new
                    // row is inflated.
                    if (child == null) {
                        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        child = layoutInflater.inflate(R.layout.item_listone, null);
                    }
                    TextView name = child.findViewById(R.id.listnameshow);
                    name.setText(elementlist.get(pos).get("cusproname"));
                    return child;
                }
            };
            list_viewcate.setAdapter(sa);
            // The clicked position indexes elementlist directly to get the name and id handed to
            // the option dialog.
            list_viewcate.setOnItemClickListener((parent, view, position, mylng) -> {
                String selectname = elementlist.get(position).get("cusproname");
                String selectid = elementlist.get(position).get("cusproid");
                itemoption(selectname, selectid);
            });
            list_viewcate.invalidateViews();
        } else {
            // An empty table is shown as one placeholder row with id "0", and the click listener
            // is removed so that row never reaches itemoption.
            HashMap<String, String> item = new HashMap<>();
            item.put("cusproid", "0");
            item.put("cusproname", "No Program Available!");
            elementlist.add(item);
            SimpleAdapter sa = new SimpleAdapter(PresetView.this, elementlist, R.layout.item_listone,
                    new String[]{"cusproname"}, new int[]{R.id.listnameshow}) {
                @NonNull
                @Override
                public View getView(int pos, View child, @NonNull ViewGroup parent) {
                    if (child == null) {
                        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        child = layoutInflater.inflate(R.layout.item_listone, null);
                    }
                    TextView name = child.findViewById(R.id.listnameshow);
                    name.setText(elementlist.get(pos).get("cusproname"));
                    return child;
                }
            };
            list_viewcate.setOnItemClickListener(null);//placeholder row is not selectable
            list_viewcate.setAdapter(sa);
            list_viewcate.invalidateViews();
        }
    }

    /********************* Control Custom List Option ****************************/
    private void todel(String catename, String id) {
        AlertDialog.Builder builderdel = new AlertDialog.Builder(PresetView.this);
        builderdel.setCustomTitle(SysFunc.popupheading(PresetView.this, catename));
        builderdel.setMessage(getResources().getString(R.string.conftodel));
        // After confirming, the dialog closes, a snackbar names the deleted program, the rows are
        // removed, and listviewcre reloads the table so the list matches the database.
        builderdel.setPositiveButton(getResources().getString(R.string.delbtn), (dialog, which) -> {
            dialog.dismiss();
            SysFunc.showSnackbar(findViewById(android.R.id.content),catename+" "+getResources().getString(R.string.isdel));
            delecuspro(id);
            listviewcre();
        });
        builderdel.setNegativeButton(getResources().getString(R.string.cancels), (dialog, which) -> dialog.dismiss());
        builderdel.create();
        builderdel.show();
    }

    //Delete the selected program and its elements from the database
    private void delecuspro(String cusproid){
        DBcusprogram dbc = new DBcusprogram(PresetView.this);
        try (SQLiteDatabase db = dbc.getWritableDatabase()) {
            // Both tables are matched on cus_id with the same id, so the program row and its
            // element rows are removed together.
            db.delete("cusprogram", "cus_id" + " LIKE ?", new String[] {cusproid});
            db.delete("cuselement", "cus_id" + " LIKE ?", new String[] {cusproid});
        } catch (Exception e){

        } finally {
            // The try-with-resources has already closed the database; this closes the helper as
            // well, including when a delete fails.
            dbc.close();
        }
    }

    //Option of the custom list
    private void itemoption(String title, String id) {
        // Positions 0, 1 and 2 (upload, edit, remove) are the values of which tested in the click
        // handler below.
        CharSequence[] opitem = {
                getResources().getString(R.string.uploadbtn),
                getResources().getString(R.string.edit),
                getResources().getString(R.string.removeop)
        };
        AlertDialog.Builder modebuilder = new AlertDialog.Builder(PresetView.this);
        modebuilder.setCustomTitle(SysFunc.popupheading(PresetView.this, title));
        ArrayAdapter<CharSequence> aa = new SysFunc.CustomAdapter(PresetView.this, android.R.layout.simple_list_item_1, opitem);
        modebuilder.setAdapter(aa, (dialog, which) -> {
            dialog.dismiss();
            if (which == 0) {
                // Uploading with no device saved sends the user to device setup with devscn 0
                // instead, and this screen closes.
                if ("None".equals(ble)) {
                    Intent i = new Intent(PresetView.this, BleSetup.class);
                    i.putExtra("devscn", 0);
                    startActivity(i);
                    finish();
                } else {
                    if (ble.startsWith("BZ2") || ble.startsWith("BZ3") || ble.startsWith("BLE2")) {//these devices upload directly
                        Intent i = new Intent(PresetView.this,UploadCustom.class);
                        // The id must be numeric text, since Integer.parseInt throws
                        // NumberFormatException otherwise; this activity is not finished, so
                        // leaving the upload screen returns to this list.
                        i.putExtra("libid",Integer.parseInt(id));
                        startActivity(i);
                    }
                    else modeoption(id);//Harmonic or torsion select
                }
            }
            else if (which == 1) {//edit program
                // Editing passes the id and name so the create screen opens with this preset; the
                // add button starts the same screen without them.
                Intent i = new Intent(PresetView.this, PresetCreateView.class);
                i.putExtra("presetid", id);
                i.putExtra("presetname", title);
                startActivity(i);
                finish();
            }
            else if (which == 2) {
                todel(title, id);
            }
        });
        modebuilder.create();
        modebuilder.show();
    }

    //Show the scan notice in a popup
    private void showScanNotification(){
        try{
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.item_scannotice, findViewById(R.id.popup_scannotice));

            // The popup is focusable and is centred on the screen at no offset.
            PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);//focusable popup
            popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

            Button btncon = popupView.findViewById(R.id.btn_upload_popup);
            btncon.setOnClickListener(v -> {
                // The scan choice dialog is opened first and the popup is dismissed right after.
                selectoscn();
                popupWindow.dismiss();
            });
            Button btnclo = popupView.findViewById(R.id.btn_close_popup);
            btnclo.setOnClickListener(v -> {
                popupWindow.dismiss();
            });

        } catch (InflateException e) {
            Log.e("PopupError", "Failed to inflate layout for popup", e);
        } catch (Exception e) {
            Log.e("PopupError", "Failed to show popup", e);
        }
    }

    //Popup dialog list to select for the library scan and auto scan
    private void selectoscn(){
        // Position 0 starts an automatic scan and position 1 opens the library selection.
        CharSequence[] itemname = {getResources().getString(R.string.autoscn),getResources().getString(R.string.manualscn)};
        AlertDialog.Builder modebuilder = new AlertDialog.Builder(PresetView.this);
        modebuilder.setCustomTitle(SysFunc.popupheading(PresetView.this, getResources().getString(R.string.scanner)));
        ArrayAdapter<CharSequence> aa = new SysFunc.CustomAdapter(PresetView.this, R.layout.itemlist_menu, itemname);
        modebuilder.setAdapter(aa, (dialog, which) -> {
            dialog.dismiss();
            if (which == 0) {
                Intent i = new Intent(PresetView.this, Scanning.class);
                // func 0 marks an automatic scan; the library path sends func 1 together with a
                // list of ids.
                i.putExtra("func", 0);
                startActivity(i);
                finish();
            }
            else if(which == 1) librarypopup();
        });
        modebuilder.create();
        modebuilder.show();
    }

    //Select the program in the library
    private void librarypopup() {
        // All three lists are cleared so reopening the dialog does not duplicate libraries or keep
        // earlier selections.
        libid.clear();//library database id
        libname.clear();//library database program menu name
        selectedList.clear();
        DBfreqlibrary dbl = new DBfreqlibrary(PresetView.this);
        try {
            try (SQLiteDatabase db = dbl.getWritableDatabase();
                 Cursor cursor = db.rawQuery("SELECT * FROM library", null)) {
                if (cursor.moveToFirst()) {
                    do {
                        libid.add(cursor.getString(0));
                        // The name column is lang + 1: with lang 0 column 1 is read, with lang 1
                        // column 2, so name columns follow the id column in language order.
                        libname.add(cursor.getString(lang + 1));
                    } while (cursor.moveToNext());
                }

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PresetView.this);
                alertDialogBuilder.setCustomTitle(SysFunc.popupheading(PresetView.this, getResources().getString(R.string.scanner)));
                ListView listView = new ListView(this);
                // The adapter keeps the tick state itself, and its checked positions line up with
                // libname and therefore with libid.
                SysFunc.PopupDialogCustomAdapterCheck popuplist = new SysFunc.PopupDialogCustomAdapterCheck(this, libname.toArray(new CharSequence[0]));
                listView.setAdapter(popuplist);
                alertDialogBuilder.setView(listView);

                alertDialogBuilder.setPositiveButton(getResources().getString(R.string.addselected), (dialog, id) -> {
                    SparseBooleanArray checkedItems = popuplist.getCheckedItems();
                    dialog.dismiss();
                    // With no library ticked, the dialog just closes and no scan screen is
                    // started.
                    if (checkedItems.indexOfValue(true) >= 0){
                        // A SparseBooleanArray may keep keys whose value is false, so only true
                        // entries are taken; for example ticks at positions 0 and 2 add libid[0]
                        // and libid[2] to selectedList.
                        for (int i = 0; i < checkedItems.size(); i++) {
                            int itemIndex = checkedItems.keyAt(i);
                            boolean isChecked = checkedItems.valueAt(i);
                            if (isChecked) {
                                selectedList.add(libid.get(itemIndex));
                            }
                        }
                        // The scan screen gets func 1 and the ids of the ticked libraries, and
                        // this screen closes.
                        Intent ins = new Intent(PresetView.this, Scanning.class);
                        ins.putExtra("func", 1);
                        ins.putStringArrayListExtra("listscan", selectedList);
                        startActivity(ins);
                        finish();
                    }
                });
                alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancels), (dialog, id) -> dialog.dismiss());
                alertDialogBuilder.create();
                // The dialog only uses the lists already copied from the cursor, so it is
                // unaffected when the cursor and database close at the end of this block.
                alertDialogBuilder.show();
            }
        } catch (Exception e) {

        } finally {
            // The helper is closed whether or not the query or the dialog setup failed.
            dbl.close();
        }
    }

    //Harmonic mode or torsion mode select
    private void modeoption(String pid){
        CharSequence[] modename = {getResources().getString(R.string.harmo),getResources().getString(R.string.torsion)};
        AlertDialog.Builder modebuilder = new AlertDialog.Builder(PresetView.this);
        modebuilder.setCustomTitle(SysFunc.popupheading(PresetView.this, getResources().getString(R.string.modeset)));
        ArrayAdapter<CharSequence> aa = new SysFunc.CustomAdapter(PresetView.this, R.layout.itemlist_menu, modename);
        modebuilder.setAdapter(aa, (dialog, which) -> {
            // The chosen position, 0 for harmonic and 1 for torsion, is saved under "modeset"
            // before the upload screen starts for this program id.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("modeset",which);
            editor.apply();
            Intent i = new Intent(PresetView.this,UploadCustom.class);
            i.putExtra("libid",Integer.parseInt(pid));
            startActivity(i);
        });
        modebuilder.create();
        modebuilder.show();
    }
}
