/*
 * Builds or edits a custom frequency program as an ordered list of elements. Each element is a map
 * holding a name, a frequency, color bits, a library reference id and a period. Opened with a
 * "presetid" extra, it first loads that program's rows from the cuselement table. Elements come
 * from a library dialog or a typed frequency; they are reordered by long-press drag and edited or
 * removed through per-item dialogs whose options depend on the stored "ble" prefix. Every edit
 * changes the shared elementlist and then rebuilds or redraws the ListView, and saving writes the
 * list back to the database before returning to PresetView.
 */
package com.nortatra.mandalabreeze;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.Objects;

public class PresetCreateView extends AppCompatActivity {
    /**
     * Null means a new program is being created; non-null means editing, which makes onCreate load
     * the existing rows and makes listsavetodb delete them before writing.
     */
    private String presetid;
    private String presetnames;
    /**
     * The adapter is bound directly to this list and listsavetodb writes it in order, so it is the
     * only state that reaches the database; each map uses the keys freqname, freq, freqcolor,
     * freqid and freqperiod.
     */
    private final ArrayList<HashMap<String, String>> elementlist = new ArrayList<>();
    /**
     * libid and libname are parallel lists filled by librarypopup, so the index chosen in the
     * library dialog selects both the id and the name.
     */
    private final ArrayList<String> libid = new ArrayList<>();
    private final ArrayList<String> libname = new ArrayList<>();
    /**
     * freqid, freq, freqcolor, freqname and freqnameshow are parallel lists filled by listfreq;
     * one index describes one library item, and freqnameshow holds its dialog label in the form
     * "name (fHz)".
     */
    private final ArrayList<String> freqid= new ArrayList<>();
    private final ArrayList<String> freq = new ArrayList<>();
    private final ArrayList<String> freqcolor = new ArrayList<>();
    private final ArrayList<String> freqname = new ArrayList<>();
    private final ArrayList<String> freqnameshow = new ArrayList<>();
    private ListView list_viewcate ;
    /**
     * Trimmed device-type string from settings, defaulting to "None"; its prefix decides whether
     * periods and colors are shown and which options an item dialog offers.
     */
    private String ble;
    /**
     * Language index from settings, defaulting to 0; used for translated names and descriptions,
     * and to pick the library name column lang+1.
     */
    private int lang;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences settingsRead = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        lang = settingsRead.getInt("lang",0);

        // SysFunc.setLang gets the stored language before setContentView inflates the layout.
        SysFunc.setLang(PresetCreateView.this,lang);
        Intent intent = getIntent();

        presetid = intent.getStringExtra("presetid");
        presetnames = intent.getStringExtra("presetname");

        ble = settingsRead.getString("ble", "None");
        // Trimming keeps the startsWith checks on BZ2, BZ3 and BLE2 from failing on surrounding
        // whitespace.
        ble = ble.trim();

        setContentView(R.layout.activity_presetcreateview);
        list_viewcate = findViewById(R.id.listview);

        // Only edit mode loads rows and attaches an adapter here; in create mode the ListView gets
        // its adapter on the first listviewcre call after an element is added.
        if(presetid != null){
            TextView presetnameshow = findViewById(R.id.presetnameshow);
            presetnameshow.setText(presetnames);
            getpresetinfo();
            listviewcre();
        }

        ImageButton addbtn = findViewById(R.id.addbtn);
        addbtn.setOnClickListener(v -> addcustom());

        ImageButton addlibbtn = findViewById(R.id.addlibbtn);
        addlibbtn.setOnClickListener(v -> librarypopup());

        FloatingActionButton confcreate = findViewById(R.id.confcreate);
        confcreate.setOnClickListener(v -> addprogname());

        FloatingActionButton backbtn = findViewById(R.id.backbtn);
        // Both this button and the system back callback start PresetView and finish, so any
        // unsaved changes in elementlist are dropped.
        backbtn.setOnClickListener(v -> {
            Intent intents = new Intent(PresetCreateView.this, PresetView.class);
            startActivity(intents);
            finish();
        });
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Intent intents = new Intent(PresetCreateView.this, PresetView.class);
                startActivity(intents);
                finish();
            }
        });
    }



    private void getpresetinfo(){
        // Columns are read by position: 2 to 6 are taken as name, frequency, reference id, period
        // and color. These are the fields listsavetodb writes as name, freq, ref_id, temp1 and
        // temp2.
        try (DBcusprogram helper = new DBcusprogram(PresetCreateView.this)) {
            try (SQLiteDatabase db = helper.getWritableDatabase()) {
                Cursor cursor = db.rawQuery("SELECT * FROM cuselement WHERE cus_id = ?", new String[]{presetid});
                if (cursor.moveToFirst()) {
                    do {
                        String freqname = cursor.getString(2);
                        String freq = cursor.getString(3);
                        String freqid = cursor.getString(4);
                        String freqperiod = cursor.getString(5);
                        String freqcolor = cursor.getString(6);

                        // A freqid of "0" marks a frequency typed in addcustom and keeps its
                        // stored name; any other id is a library item whose name is looked up
                        // again in the current language.
                        if(!"0".equals(freqid)){
                            freqname  = SysFunc.getfreqname(PresetCreateView.this,lang,freqid);
                        }

                        HashMap<String, String> map = new HashMap<>();
                        map.put("freqname", freqname);
                        map.put("freq", freq);
                        // Rows with no color get "0b111", the same value addcustom uses and the
                        // last entry in selectcolor; rows with no period get "8", the default used
                        // when elements are added.
                        if(freqcolor == null || freqcolor.isEmpty()){
                            freqcolor = "0b111";
                        }
                        map.put("freqcolor", freqcolor);
                        map.put("freqid", freqid);
                        if(freqperiod == null || freqperiod.isEmpty()){
                            freqperiod = "8";
                        }
                        map.put("freqperiod", freqperiod);

                        elementlist.add(map);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
        }
    }
    /**
     * -1 means no drag is pending; the long-click listener sets it and a drop that lands on a row
     * resets it.
     */
    private int draggedItemPosition = -1;

    /**
     * Called after every add or remove. Each call builds a new SimpleAdapter over the same
     * elementlist and registers the click, long-click and drag listeners again. The overridden
     * getView fills every row field itself.
     */
    private void listviewcre() {
        SimpleAdapter simpleAdapter = new SimpleAdapter(
                PresetCreateView.this,
                elementlist,
                R.layout.item_listitem,
                new String[]{"freqname", "freq"},
                new int[]{R.id.blenamev, R.id.bleaddrv}
        ) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                if (convertView == null) {
                    convertView = ((LayoutInflater) Objects.requireNonNull(getSystemService(Context.LAYOUT_INFLATER_SERVICE)))
                            .inflate(R.layout.item_listitem, null);
                }

                ImageView img = convertView.findViewById(R.id.haadbox);
                TextView txtperiod = convertView.findViewById(R.id.period);
                // The period column is written only for the BZ2, BZ3 and BLE2 prefixes; for other
                // devices the period TextView keeps whatever text it already has.
                if(ble.startsWith("BZ2") || ble.startsWith("BZ3") || ble.startsWith("BLE2")){
                    txtperiod.setText(elementlist.get(position).get("freqperiod") + " Sec");
                }

                ((TextView) (convertView.findViewById(R.id.blenamev))).setText(elementlist.get(position).get("freqname"));
                ((TextView) (convertView.findViewById(R.id.bleaddrv))).setText(elementlist.get(position).get("freq") + " Hz");
                // Color strings are binary after the "0b" prefix: "0b101" becomes "101", parsed in
                // base 2 to 5, and that number goes through SysFunc.getColorHex to the tint; this
                // runs only for BZ3 and BLE2.
                if(ble.startsWith("BZ3")||ble.startsWith("BLE2")){
                    img.setColorFilter(Color.parseColor(SysFunc.getColorHex(Integer.parseInt(Objects.requireNonNull(elementlist.get(position).get("freqcolor")).substring(2), 2))));
                }
                return convertView;
            }
        };

        list_viewcate.setAdapter(simpleAdapter);
        // BZ2 devices also get a set-time option, and BZ3 and BLE2 get set-time plus change-color;
        // every other value, including the "None" default, gets only description and remove.
        list_viewcate.setOnItemClickListener((arg0, arg1, position, arg3) -> {
            if(ble.startsWith("BZ2")){
                itemoption2(elementlist.get(position).get("freqname"),position);
            }else if(ble.startsWith("BZ3")||ble.startsWith("BLE2")){
                itemoption3(elementlist.get(position).get("freqname"),position);
            }else{
                itemoption(elementlist.get(position).get("freqname"),position);
            }

        });

        // The long press stores the row index for the drop handler; the empty ClipData is only the
        // required payload, and the row view itself is passed as the drag's local state.
        list_viewcate.setOnItemLongClickListener((parent, view, position, id) -> {
            draggedItemPosition = position;
            ClipData data = ClipData.newPlainText("", "");
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
            view.startDragAndDrop(data, shadowBuilder, view, 0);
            return true;
        });

        list_viewcate.setOnDragListener((v, event) -> {
            switch (event.getAction()) {
                // Only ACTION_DROP is handled; all other drag actions fall through to the shared
                // return.
                case DragEvent.ACTION_DROP:
                    // Handle item reordering
                    int newPosition = getPositionFromYCoordinate(event.getY());
                    // The two items are swapped, not moved: dropping item 0 of [A,B,C,D] onto row
                    // 3 gives [D,B,C,A]. A drop outside any row yields -1, so the list does not
                    // change and draggedItemPosition keeps its value.
                    if (newPosition >= 0 && newPosition < elementlist.size() && draggedItemPosition != -1) {
                        // Swap the items in the elementlist
                        Collections.swap(elementlist, draggedItemPosition, newPosition);

                        // Notify the ListView about the changes
                        simpleAdapter.notifyDataSetChanged();

                        // Reset the draggedItemPosition
                        draggedItemPosition = -1;

                    }
                    break;
            }
            // Returning true for every action, including ACTION_DRAG_STARTED, keeps this listener
            // receiving later events so the drop arrives.
            return true;
        });
        // Forces visible rows to be redrawn through getView with the current data.
        list_viewcate.invalidateViews();
    }

    // Helper function to get the position from y-coordinate
    private int getPositionFromYCoordinate(float y) {
        // The y value is relative to the ListView, as are child tops and bottoms. Adding the first
        // visible position turns a child index into an adapter index: with first visible 5 and the
        // third child hit, the result is 7.
        int startPosition = list_viewcate.getFirstVisiblePosition();
        for (int i = 0; i < list_viewcate.getChildCount(); i++) {
            View child = list_viewcate.getChildAt(i);
            // Strict comparisons mean a y exactly on a row border matches no row and gives -1.
            if (y > child.getTop() && y < child.getBottom()) {
                return startPosition + i;
            }
        }
        return -1; // Not found
    }
    //################### Custom

    private void itemoption(String itemname, int position){
        // The order of this array fixes the meaning of index i in the click handler below: 0 is
        // description, 1 is remove.
        CharSequence[] items = {
                getResources().getString(R.string.des),
                getResources().getString(R.string.removeop)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(PresetCreateView.this);
        builder.setCustomTitle(SysFunc.popupheading(PresetCreateView.this,itemname));
        SysFunc.CustomAdapter adapter = new SysFunc.CustomAdapter(PresetCreateView.this, android.R.layout.simple_list_item_1, items);
        builder.setAdapter(adapter, (dialog, i) -> {
            dialog.dismiss();
            if (i == 0) {
                freqdescription(Objects.requireNonNull(elementlist.get(position).get("freqid")),itemname);
            }else if(i == 1){
                // Removing shifts later indices, so the list is rebuilt at once; the position
                // captured when the dialog opened is used only here.
                elementlist.remove(position);
                listviewcre();
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Same flow as itemoption, with a set-time entry first, so description and remove move to
     * indices 1 and 2.
     */
    private void itemoption2(String itemname, int position){
        CharSequence[] items = {
                getResources().getString(R.string.settime),
                getResources().getString(R.string.des),
                getResources().getString(R.string.removeop)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(PresetCreateView.this);
        builder.setCustomTitle(SysFunc.popupheading(PresetCreateView.this,itemname));
        SysFunc.CustomAdapter adapter = new SysFunc.CustomAdapter(PresetCreateView.this, android.R.layout.simple_list_item_1, items);
        builder.setAdapter(adapter, (dialog, i) -> {
            dialog.dismiss();
            if (i == 0) {
                settimeitem(position,itemname);
            }else if (i == 1) {
                freqdescription(Objects.requireNonNull(elementlist.get(position).get("freqid")),itemname);
            }else if(i == 2){
                elementlist.remove(position);
                listviewcre();
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Full option set for BZ3 and BLE2 devices: set time, change color, description and remove, at
     * indices 0 to 3.
     */
    private void itemoption3(String itemname, int position){
        CharSequence[] items = {
                getResources().getString(R.string.settime),
                getResources().getString(R.string.changecolor),
                getResources().getString(R.string.des),
                getResources().getString(R.string.removeop)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(PresetCreateView.this);
        builder.setCustomTitle(SysFunc.popupheading(PresetCreateView.this,itemname));
        SysFunc.CustomAdapter adapter = new SysFunc.CustomAdapter(PresetCreateView.this, android.R.layout.simple_list_item_1, items);
        builder.setAdapter(adapter, (dialog, i) -> {
            dialog.dismiss();
            if (i == 0) {
                settimeitem(position,itemname);
            }else if (i == 1) {
                selectcolor(itemname,position);
            }else if (i == 2) {
                freqdescription(Objects.requireNonNull(elementlist.get(position).get("freqid")),itemname);
            }else if(i == 3){
                elementlist.remove(position);
                listviewcre();
            }
        });
        builder.create();
        builder.show();
    }

    private void selectcolor(String freqname, int position){
        CharSequence[] items = {
                getResources().getString(R.string.red),
                getResources().getString(R.string.yellow),
                getResources().getString(R.string.green),
                getResources().getString(R.string.magenta),
                getResources().getString(R.string.blue),
                getResources().getString(R.string.cyan),
                getResources().getString(R.string.white)
        };
        // Parallel to items: the label at index i stores the bit string at index i, so red stores
        // "0b100" and white stores "0b111".
        CharSequence[] bitcolor = {
                "0b100","0b110","0b010","0b101","0b001","0b011","0b111"
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(PresetCreateView.this);
        builder.setCustomTitle(SysFunc.popupheading(PresetCreateView.this,freqname));
        SysFunc.PopupDialogCustomAdapterSelectColor adapter = new SysFunc.PopupDialogCustomAdapterSelectColor(PresetCreateView.this, android.R.layout.simple_list_item_1, items,bitcolor);
        builder.setAdapter(adapter, (dialog, i) -> {
            dialog.dismiss();
            String bit = bitcolor[i].toString();
            elementlist.get(position).put("freqcolor",bit);
            // invalidateViews runs getView again for visible rows, so the new tint shows without
            // building a new adapter.
            list_viewcate.invalidateViews();
        });
        builder.show();
    }

    private void settimeitem(int position,String itemname){
        AlertDialog.Builder builder = new AlertDialog.Builder(PresetCreateView.this);
        builder.setCustomTitle(SysFunc.popupheading(PresetCreateView.this,itemname));
        final EditText editText = new EditText(PresetCreateView.this);
        editText.setText(elementlist.get(position).get("freqperiod"));
        // Number class without the decimal flag gives a digits-only keyboard, so the period is
        // kept as a whole number of seconds.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.requestFocus();
        builder.setView(editText);
        builder.setMessage(getResources().getString(R.string.settime));
        builder.setPositiveButton(getResources().getString(R.string.conf), (dialog, id) -> {
            String timess = editText.getText().toString().trim();
            // On empty text a snackbar is shown and the old period is kept; the value is stored as
            // the entered string, which getView shows followed by " Sec".
            if(timess.isEmpty()){
                SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.invalidinput));
                return;
            }
            elementlist.get(position).put("freqperiod",timess);
            list_viewcate.invalidateViews();
        });
        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, id) -> dialog.dismiss());
        builder.show();

    }

    private void freqdescription(@NonNull String freqid, String title){
        String description;
        // Custom entries (id "0") have no library record, so a fixed resource string stands in as
        // their description.
        if(Objects.equals(freqid, "0")){
            description = getResources().getString(R.string.customfreq);
        }else{
            description = SysFunc.getFreqDescription(PresetCreateView.this,lang,freqid);
        }
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.item_dialogfreqdescription, findViewById(R.id.popup_desitem));
            // The last argument makes the popup focusable, so it takes touches until its close
            // button dismisses it; any error while building it is ignored and no popup appears.
            final PopupWindow popup = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popup.showAtLocation(layout, Gravity.CENTER, 0, 0);

            TextView tv = layout.findViewById(R.id.heading);
            tv.setText(title);

            TextView tv2 = layout.findViewById(R.id.descriptiontxt);
            tv2.setText(description);

            Button btn_close_popup = layout.findViewById(R.id.btn_close_popup);
            btn_close_popup.setOnClickListener(v -> popup.dismiss());

        }catch (Exception ignored){

        }
    }

    //################### Library
    private void librarypopup() {
        // Cleared first so that opening the dialog again does not append a second copy of every
        // library.
        libid.clear();
        libname.clear();
        try (DBfreqlibrary libreaddbhelper = new DBfreqlibrary(PresetCreateView.this)) {
            try (SQLiteDatabase custdb = libreaddbhelper.getWritableDatabase()) {
                Cursor cursorresult = custdb.rawQuery("SELECT * FROM library", null);
                if (cursorresult.moveToFirst()) {
                    do {
                        libid.add(cursorresult.getString(0));
                        // Column 0 is the library id and the name column shifts with the language
                        // index: lang 0 reads column 1, lang 1 reads column 2.
                        libname.add(cursorresult.getString(lang+1));
                    } while (cursorresult.moveToNext());
                }

                // The dialog is built inside the try block, so if the query throws, no library
                // dialog appears.
                CharSequence[] itemcate = libname.toArray(new CharSequence[0]);
                AlertDialog.Builder builderrs = new AlertDialog.Builder(PresetCreateView.this);
                builderrs.setCustomTitle(SysFunc.popupheading(PresetCreateView.this,getResources().getString(R.string.librarys)));
                SysFunc.CustomAdapter adapters = new SysFunc.CustomAdapter(PresetCreateView.this, android.R.layout.simple_list_item_1, itemcate);
                builderrs.setAdapter(adapters, (dialoginter, which) -> {
                    listfreq(libname.get(which),libid.get(which));
                });
                builderrs.create();
                builderrs.show();
            }
        } catch (Exception ignored) {}
    }

    private void listfreq(String libn,String libid2) {
        // All five lists are cleared together so that their indices line up with the rows of the
        // new dialog.
        freqid.clear();
        freqcolor.clear();
        freq.clear();
        freqname.clear();
        freqnameshow.clear();

        try (DBfreqlibrary libreaddbhelper = new DBfreqlibrary(PresetCreateView.this)) {
            try (SQLiteDatabase custdb = libreaddbhelper.getReadableDatabase()) {
                try (Cursor cursorResult = custdb.rawQuery("SELECT * FROM item WHERE lib_id = ?", new String[]{libid2})) {
                    if (cursorResult.moveToFirst()) {
                        do {
                            String id = cursorResult.getString(0);
                            // Columns are read by position: 0 is the item id, 2 the color bits and
                            // 3 the frequency.
                            String color = cursorResult.getString(2);
                            String f = cursorResult.getString(3);
                            String ftname = SysFunc.getfreqname(this, lang, id);

                            // Check if the translated name is null or empty
                            if (ftname == null || ftname.trim().isEmpty()) {
                                ftname = id; // Fallback to the item ID
                            }

                            freqid.add(id);
                            freqcolor.add(color);
                            freq.add(f);
                            freqname.add(ftname);
                            freqnameshow.add(ftname + " (" + f + "Hz)");
                        } while (cursorResult.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            Log.e("FrequencyList", "Error fetching frequency data", e);
        }

        // The dialog is built even after a query error, in which case it shows an empty list.
        CharSequence[] frequencies = freqnameshow.toArray(new CharSequence[0]);
        AlertDialog.Builder builderrs = new AlertDialog.Builder(PresetCreateView.this);
        builderrs.setCustomTitle(SysFunc.popupheading(PresetCreateView.this, libn));
        ListView listView = new ListView(this);
        SysFunc.PopupDialogCustomAdapterColor adapters = new SysFunc.PopupDialogCustomAdapterColor(PresetCreateView.this, freqcolor, frequencies, ble);
        listView.setAdapter(adapters);
        builderrs.setView(listView);

        // Positive button to add selected items
        builderrs.setPositiveButton(getResources().getString(R.string.addselected), (dialoginterface, i) -> {
            // The click handler reads the parallel lists when the button is pressed, so they must
            // still hold this library's data; a key can map to false, which is why each value is
            // checked before adding.
            SparseBooleanArray positions = adapters.getCheckedItems();
            for (int index = 0; index < positions.size(); index++) {
                // keyAt gives the row index in the dialog, which is also the index into the
                // parallel lists; rows are added in ascending key order, each with the default
                // period "8".
                int position = positions.keyAt(index);
                if (positions.get(position)) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("freqname", freqname.get(position));
                    map.put("freq", freq.get(position));
                    map.put("freqcolor", freqcolor.get(position));
                    map.put("freqid", freqid.get(position));
                    map.put("freqperiod", "8");
                    elementlist.add(map);
                }
            }
            listviewcre();
        });
        builderrs.setNegativeButton(getResources().getString(R.string.canc), (dialoginterface, i) -> dialoginterface.dismiss());
        builderrs.show();
    }

    //################### Custom Add


    private void addcustom() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(PresetCreateView.this);
        alertDialog.setCustomTitle(SysFunc.popupheading(PresetCreateView.this, getResources().getString(R.string.addnewfreq)));

        final EditText input = new EditText(PresetCreateView.this);
        // The keyboard allows a decimal point; a value like 7.83 is rounded to whole hertz, 8.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setGravity(Gravity.TOP | Gravity.START);
        input.setHint(getResources().getString(R.string.insfreq));
        input.setHorizontalScrollBarEnabled(false);
        input.requestFocus();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(input);

        alertDialog.setView(layout);

        alertDialog.setPositiveButton(getResources().getString(R.string.conf), (dialog, which) -> {
            // Empty text shows a failure snackbar; text that fails to parse, such as "." alone, is
            // dropped with no message.
            if (!input.getText().toString().isEmpty()) {
                String inputText = input.getText().toString();

                try {
                    // Rounding happens before clamping: 0.4 rounds to 0 and becomes 1, and 2500000
                    // is cut to 1000000.
                    int ht = (int) Math.round(Double.parseDouble(inputText));
                    if (ht < 1) {
                        ht = 1; // กำหนดค่าต่ำสุดเป็น 1
                    } else if (ht > 1000000) {
                        ht = 1000000; // จำกัดค่าสูงสุดไม่เกิน 1,000,000
                    }

                    HashMap<String, String> map = new HashMap<>();
                    // Custom entries take the generic frequency label as their name, white color
                    // bits and freqid "0", which getpresetinfo and freqdescription treat as
                    // custom.
                    map.put("freqname", getResources().getString(R.string.freq));
                    map.put("freq", String.valueOf(ht));
                    map.put("freqcolor", "0b111");
                    map.put("freqid", "0");
                    map.put("freqperiod","8");

                    elementlist.add(map);
                    listviewcre();

                } catch (NumberFormatException ignored) {}
            } else {
                SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.operationfail));
            }
        });

        alertDialog.setNegativeButton(getResources().getString(R.string.cancels), (dialog, which) -> dialog.dismiss());
        alertDialog.create();
        alertDialog.show();
    }


    //################# Add Final
    private void addprogname(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(PresetCreateView.this);
        alertDialog.setCustomTitle(SysFunc.popupheading(PresetCreateView.this,getResources().getString(R.string.customprogram)));

        final EditText input = new EditText(PresetCreateView.this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        int maxLength = 20;
        // The length filter caps program names at 20 characters while typing.
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
        input.setGravity(Gravity.TOP | Gravity.START);
        // In edit mode the current name is filled in, so confirming without changes keeps it.
        if(presetid != null){
            input.setText(presetnames);
        }else{
            input.setHint(getResources().getString(R.string.insprogname));
        }
        input.setHorizontalScrollBarEnabled(false);
        input.requestFocus();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(input);

        alertDialog.setView(layout);
        alertDialog.setPositiveButton(getResources().getString(R.string.conf), (dialog, which) -> {
            String inputText = input.getText().toString();
            // An empty name falls back to the customprogram string; the else branch reads the same
            // text again.
            if(inputText.isEmpty()){
                inputText = getResources().getString(R.string.customprogram);
            }else{
                inputText = input.getText().toString();
            }

            listsavetodb(inputText);
        });

        alertDialog.setNegativeButton(getResources().getString(R.string.cancels), (dialog, which) -> dialog.dismiss());
        alertDialog.create();
        alertDialog.show();
    }

    private void listsavetodb(String progname){
        //Save to Data Base
        if(presetid != null){
            try (DBcusprogram helper = new DBcusprogram(PresetCreateView.this)) {
                try (SQLiteDatabase db = helper.getWritableDatabase()) {
                    db.delete("cusprogram","cus_id LIKE ?", new String[]{presetid});
                    db.delete("cuselement","cus_id LIKE ?", new String[]{presetid});
                }
            } catch (Exception ignored) {
            }
        }

        // This helper is not in a try-with-resources block; the database it opens is closed at the
        // end of the method.
        SQLiteDatabase db = new DBcusprogram(PresetCreateView.this).getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("cus_name", progname);
        db.insert("cusprogram", null, values);

        // cusid ends up as column 0 of the last row that the unordered SELECT returns, and every
        // element row below is linked to that value; if the query throws, cusid stays 0.
        int cusid = 0;
        try{
            Cursor cursor = db.rawQuery("SELECT * FROM cusprogram", null);
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                do {
                    cusid = cursor.getInt(0);
                } while (cursor.moveToNext());
            }
        }catch (Exception ignored){}

        // Rows are inserted in the current list order, so a drag reorder is kept only through the
        // order in which rows are written. The period goes to temp1 and the color bits to temp2,
        // which getpresetinfo reads back as columns 5 and 6.
        for(int ci = 0; ci < elementlist.size(); ci++){
            ContentValues values2 = new ContentValues();
            values2.put("cus_id", cusid);
            values2.put("name", elementlist.get(ci).get("freqname"));
            values2.put("freq", elementlist.get(ci).get("freq"));
            values2.put("ref_id", elementlist.get(ci).get("freqid"));
            values2.put("temp1", elementlist.get(ci).get("freqperiod"));
            values2.put("temp2", elementlist.get(ci).get("freqcolor"));
            db.insert("cuselement", null, values2);
        }

        db.close();

        // After saving, control returns to PresetView and this activity finishes.
        Intent intent = new Intent(PresetCreateView.this, PresetView.class);
        startActivity(intent);
        finish();
    }
}
