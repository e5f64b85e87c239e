/*
 * Shows the results of a scan: it reads the scanned element ids and their percentages from the
 * launching intent, turns each percentage into a period and looks up each id's frequency, color
 * code and localized name in the frequency library database. Three lists are filled in step, by
 * index: periodout, then freqout and colorout. These feed a ListView whose rows open a description
 * popup when tapped. The upload button hands the three lists to another screen. The save button
 * asks for a name, stores a custom program with one element row per result, then opens the preset
 * screen.
 */
package com.nortatra.mandalabreeze;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

public class ScanResultView extends AppCompatActivity {

    /**
     * Language index from settings; it also picks the name column in getname, which reads column
     * lang + 2.
     */
    private int lang;
    /**
     * Device string from settings. Its prefix decides whether rows show a period (BZ2, BZ3, BLE2)
     * and a color tint (BZ3, BLE2).
     */
    private String ble;

    /**
     * One map per scanned element, keyed freqname, freq, freqcolor, freqid and freqperiod. It
     * backs the adapter and is what listsavetodb writes out.
     */
    private final ArrayList< HashMap<String, String> > elementlist = new ArrayList<>();

    private DBfreqlibrary helper_freqlibrary;
    private SQLiteDatabase sql_freqlibrary;
    private ListView list_viewcate;

    private Cursor cursor_freqlibrary;

    /**
     * These three lists and elementlist share the index of scannedele, so entry i of each
     * describes the same element.
     */
    private final ArrayList<String> freqout = new ArrayList<>();
    private final ArrayList<String> colorout = new ArrayList<>();
    private final ArrayList<String> periodout = new ArrayList<>();

    /**
     * indexlist[i] is the percentage for scannedele[i]; listviewcre reads both by the same index.
     */
    private ArrayList<String> scannedele = new ArrayList<>();
    private long[] indexlist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        SharedPreferences sf = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = sf.getInt("lang", 0);

        ble = sf.getString("ble","None");
        ble = ble.trim();

        SysFunc.setLang(ScanResultView.this, lang);
        setContentView(R.layout.activity_scanresultview);

        Intent intent = getIntent();
        // Defaults to 0 when the extra is absent, so the counter then shows "0".
        long totalsc = intent.getLongExtra("totalsc", 0);
        scannedele = intent.getStringArrayListExtra("resultele");
        indexlist = intent.getLongArrayExtra("indexkey");

        list_viewcate = findViewById(R.id.listview);

        // timeprocessing must run first, because listviewcre reads periodout.get(i) for every row.
        timeprocessing();
        listviewcre();

        TextView timscn = findViewById(R.id.timscn);

        // The US locale fixes the grouping separator, so 12345 is shown as "12,345" whatever the
        // device language.
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
        timscn.setText(nf.format(totalsc));

        FloatingActionButton fab = findViewById(R.id.uploadbtn);
        fab.setOnClickListener(v -> {
            Intent intent2 = new Intent(ScanResultView.this, UploadScanned.class);

            intent2.putStringArrayListExtra("freqout",freqout);
            intent2.putStringArrayListExtra("colorout",colorout);
            intent2.putStringArrayListExtra("periodout",periodout);

            startActivity(intent2);

        });

        FloatingActionButton fab2 = findViewById(R.id.savebtn);
        fab2.setOnClickListener(v -> addprogname());

        FloatingActionButton fab3 = findViewById(R.id.backbtn);
        fab3.setOnClickListener(v -> {
            Intent intent3 = new Intent(ScanResultView.this, MainView.class);
            startActivity(intent3);
            finish();
        });

        // System back behaves like the back button: it starts MainView and finishes this screen
        // rather than returning to the previous one.
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Intent intent = new Intent(ScanResultView.this, MainView.class);
                startActivity(intent);
                finish();
            }
        };

        // Add the callback to the dispatcher
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    // Reduces each scan percentage to its digit sum (twice if above 9) to get the period in seconds
    private void timeprocessing(){
        // Example: 87 gives 8+7=15, which is above 9, so 1+5=6 and "6" is stored; 40 gives "4" in
        // one pass. For percentages 0 to 100 the largest first sum is 18 (from 99), so the result
        // always lands in 0 to 9.
        for(long num : indexlist){
            String digit = String.valueOf(num);
            int sumper = 0;

            for (int i = 0; i < digit.length(); i++) {
                sumper = sumper + Character.getNumericValue(digit.charAt(i));
            }
            if(sumper>9){
                String digit2 = String.valueOf(sumper);
                int sumper2 = 0;

                for (int i = 0; i < digit2.length(); i++) {
                    sumper2 = sumper2 + Character.getNumericValue(digit2.charAt(i));
                }

                periodout.add(String.valueOf(sumper2));
            }
            else{
                periodout.add(String.valueOf(sumper));
            }
        }
    }

    private void listviewcre() {

        // Assumes indexlist has at least as many entries as scannedele, since indexlist[i] is read
        // for each element.
        for(int i=0;i<scannedele.size();i++){

            // The lookup helpers return null when no row matches, and that null is stored in the
            // list and the map.
            String elementtowrite = getelementinfo(scannedele.get(i));
            freqout.add(elementtowrite);

            String elementtowritecolor = getelementcolor(scannedele.get(i));
            colorout.add(elementtowritecolor);

            // Row title is the localized name plus the percentage, such as "Name 87%".
            String neles = getname(scannedele.get(i))
                    + " " + indexlist[i] + "%";

            HashMap<String, String> item = new HashMap<>();
            item.put("freqname", neles);
            item.put("freq", elementtowrite);
            item.put("freqcolor", elementtowritecolor);
            item.put("freqid",scannedele.get(i));
            item.put("freqperiod",periodout.get(i));
            elementlist.add(item);
        }

        // getView is overridden and sets every text itself, so the from/to mapping only matters to
        // the base class.
        SimpleAdapter listAdapter = new SimpleAdapter(this, elementlist,
                R.layout.item_listitem, new String[] { "freqname","freq" },
                new int[] { R.id.blenamev,R.id.bleaddrv }){
            @Override
            public View getView(int pos, View convertView, ViewGroup parent) {

                // convertView is reused when the ListView passes one in, and inflated only when it
                // is null.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.item_listitem, null);
                }

                ImageView imgbox = convertView.findViewById(R.id.haadbox);

                if (ble.startsWith("BZ2") || ble.startsWith("BZ3") || ble.startsWith("BLE2")){
                    TextView tvper = convertView.findViewById(R.id.period);
                    String preperd = elementlist.get(pos).get("freqperiod") + " Sec";
                    tvper.setText(preperd);
                }

                if (ble.startsWith("BZ3") || ble.startsWith("BLE2")){
                    String colorcode = elementlist.get(pos).get("freqcolor");
                    assert colorcode != null;
                    // The color code must be binary digits after its first two characters. For
                    // example, "xx101" becomes "101", which parses to 5; that number goes to
                    // SysFunc.getColorHex and the hex string it returns tints the image.
                    colorcode = colorcode.substring(2);
                    int temcold = Integer.parseInt(colorcode,2);
                    String colorset = SysFunc.getColorHex(temcold);
                    int finalcolor = Color.parseColor(colorset);
                    imgbox.setColorFilter(finalcolor);
                }

                TextView tvs = convertView.findViewById(R.id.blenamev);
                tvs.setText(elementlist.get(pos).get("freqname"));

                TextView tvl = convertView.findViewById(R.id.bleaddrv);
                // The frequency text is shown with a " Hz" suffix.
                tvl.setText(elementlist.get(pos).get("freq") + " Hz");
                return convertView;
            }
        };
        list_viewcate.setAdapter(listAdapter);
        // A tap passes the row's id and displayed title; requireNonNull throws if the id is
        // missing from the map.
        list_viewcate.setOnItemClickListener((parent, v, position, id) -> freqdescription(Objects.requireNonNull(elementlist.get(position).get("freqid")),elementlist.get(position).get("freqname")));
        list_viewcate.invalidateViews();
    }

    private void freqdescription(String freqid,String name) {

        // Id "0" gets the generic custom-frequency text instead of a library description for the
        // current language.
        String description = (Objects.equals(freqid, "0"))
                ? getResources().getString(R.string.customfreq)
                : SysFunc.getFreqDescription(ScanResultView.this, lang, freqid);
        // Any exception while inflating or showing the popup is swallowed, and then nothing
        // appears.
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.item_dialogfreqdescription,
                    findViewById(R.id.popup_desitem));

            // Passing true makes the popup focusable, so a touch outside it or a back press can
            // dismiss it.
            final PopupWindow popup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popup.showAtLocation(popupView, Gravity.CENTER, 0, 0);

            TextView tvheading = popupView.findViewById(R.id.heading);
            tvheading.setText(name);

            TextView tvdescription = popupView.findViewById(R.id.descriptiontxt);
            tvdescription.setText(description);

            Button closeButton = popupView.findViewById(R.id.btn_close_popup);
            closeButton.setOnClickListener(v -> popup.dismiss());

        } catch (Exception ignored) {

        }
    }

    /**
     * Returns column 3 of the item rows whose item_id matches elen, which is the frequency shown
     * with " Hz". The argument is bound as a LIKE pattern, so "%" and "_" act as wildcards. When
     * several rows match, the last row read wins; it returns null when nothing matches or the
     * query fails.
     */
    private String getelementinfo(String elen){
        String columnString = null;

        helper_freqlibrary = new DBfreqlibrary(ScanResultView.this);
        sql_freqlibrary = helper_freqlibrary.getWritableDatabase();
        try {

            cursor_freqlibrary = sql_freqlibrary.rawQuery("SELECT * FROM item Where item_id like ?", new String[] { elen });
            cursor_freqlibrary.moveToFirst();
            if (cursor_freqlibrary != null) {
                if (cursor_freqlibrary.moveToFirst()) {
                    do {
                        columnString = cursor_freqlibrary.getString(3);
                    } while (cursor_freqlibrary.moveToNext());

                }
            }
        } catch (Exception ignored) {
        }

        return columnString;
    }

    /**
     * Same lookup as getelementinfo on the item table, but it returns column 2, the color code
     * that getView parses as binary.
     */
    private String getelementcolor(String elem){
        String columnString = null;

        helper_freqlibrary = new DBfreqlibrary(ScanResultView.this);
        sql_freqlibrary = helper_freqlibrary.getWritableDatabase();
        try {

            cursor_freqlibrary = sql_freqlibrary.rawQuery("SELECT * FROM item Where item_id like ?", new String[] { elem });
            cursor_freqlibrary.moveToFirst();
            if (cursor_freqlibrary != null) {
                if (cursor_freqlibrary.moveToFirst()) {
                    do {
                        columnString = cursor_freqlibrary.getString(2);
                    } while (cursor_freqlibrary.moveToNext());

                }
            }
        } catch (Exception ignored) {
        }

        return columnString;
    }

    /**
     * Reads the itemname table instead. The column comes from the language index, so lang 0 reads
     * column 2 and lang 1 reads column 3; if that column does not exist, the exception is
     * swallowed and null is returned.
     */
    private String getname(String elen){
        String columnString = null;

        helper_freqlibrary = new DBfreqlibrary(ScanResultView.this);
        sql_freqlibrary = helper_freqlibrary.getWritableDatabase();
        try {

            cursor_freqlibrary = sql_freqlibrary.rawQuery("SELECT * FROM itemname Where item_id like ?", new String[] { elen });
            cursor_freqlibrary.moveToFirst();
            if (cursor_freqlibrary != null) {
                if (cursor_freqlibrary.moveToFirst()) {
                    do {
                        columnString = cursor_freqlibrary.getString(lang + 2);
                    } while (cursor_freqlibrary.moveToNext());

                }
            }
        } catch (Exception ignored) {
        }
        return columnString;
    }

    /**
     * Input is capped at 20 characters. On confirm, an empty entry falls back to the default
     * custom-program title, and the name is prefixed with a fixed symbol before it is saved.
     */
    private void addprogname(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View customTitle = SysFunc.popupheading(ScanResultView.this,
                getResources().getString(R.string.customprogram));
        builder.setCustomTitle(customTitle);

        final EditText edittext = new EditText(this);
        edittext.setInputType(InputType.TYPE_CLASS_TEXT);
        edittext.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
        edittext.setGravity(Gravity.TOP | Gravity.START);
        edittext.setHint(getResources().getString(R.string.insprogname));
        edittext.setHorizontalScrollBarEnabled(false);
        edittext.requestFocus();

        LinearLayout parent = new LinearLayout(this);
        parent.setOrientation(LinearLayout.VERTICAL);
        parent.addView(edittext);

        builder.setView(parent);

        builder.setPositiveButton(getResources().getString(R.string.conf), (dialog, which) -> listsavetodb("\uD83D\uDCC7 " + (edittext.getText().toString().isEmpty()
                ? getResources().getString(R.string.customprogram) : edittext.getText().toString())));

        builder.setNegativeButton(
                getResources().getString(R.string.cancels),
                (dialog, which) -> dialog.dismiss());

        builder.create();
        builder.show();
    }

    /**
     * First inserts the program row, then scans every cusprogram row and keeps column 0 of the
     * last one read as the key for the element rows. This relies on the new row being returned
     * last.
     */
    private void listsavetodb(String listname){
        DBcusprogram dbCustom = new DBcusprogram(ScanResultView.this);
        SQLiteDatabase sqLiteDatabase = dbCustom.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("cus_name",listname);
        sqLiteDatabase.insert("cusprogram", null, values);
        // Stays 0 if the query throws, so the element rows would then be filed under key 0.
        int listkey = 0;
        try {

            Cursor cursor_cate;
            cursor_cate = sqLiteDatabase.rawQuery("SELECT * FROM cusprogram", null);
            cursor_cate.moveToFirst();
            if (cursor_cate != null) {

                if (cursor_cate.moveToFirst()) {
                    do {
                        listkey = cursor_cate.getInt(0);
                    } while (cursor_cate.moveToNext());
                }
            }
        } catch (Exception ignored){
        }

        // Writes one cuselement row per list item. temp1 holds the period in seconds and temp2
        // holds the raw color code string, as it was before any parsing.
        for (int i=0;i<elementlist.size(); i++){
            ContentValues elementValues = new ContentValues();
            elementValues.put("cus_id",listkey);
            elementValues.put("name", elementlist.get(i).get("freqname"));
            elementValues.put("freq", elementlist.get(i).get("freq"));
            elementValues.put("ref_id", elementlist.get(i).get("freqid"));
            elementValues.put("temp1", elementlist.get(i).get("freqperiod"));

            String colorcode = (elementlist.get(i).get("freqcolor"));
            elementValues.put("temp2", colorcode);

            sqLiteDatabase.insert("cuselement", null, elementValues);
        }
        // The database is closed before leaving. The preset screen is started and this activity
        // finishes, so back does not return to the saved results.
        sqLiteDatabase.close();
        Intent intent3 = new Intent(ScanResultView.this, PresetView.class);
        startActivity(intent3);
        finish();
    }

}
