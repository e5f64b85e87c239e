/*
 * Lets the user build a custom program as an ordered list of named frequencies and save it to a
 * local database. Entries come from a library database, picked through two chained dialogs
 * (library, then item), or from a dialog where the user types a name and a frequency. Both paths
 * append a map to elementlist and rebuild the list view. Tapping an entry offers to delete it, and
 * long-pressing an entry and dropping it on another row swaps the two. Confirming asks for a
 * program name, writes one program row plus one element row per entry in list order, and returns
 * to MainLanding.
 */
package com.nortatra.mandalabreeze;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Screen state lives in the fields below. The three database fields are reassigned by every
 * library lookup rather than held open for the activity's whole life.
 */
public class CreateNewProgram extends AppCompatActivity{

    /**
     * The program being built, in display and save order. Each map holds "freqname", "freq" (whole
     * hertz as text) and "freqid", which is the library item id or "0" for an entry typed in by
     * hand.
     */
    private final ArrayList<HashMap<String, String>> elementlist = new ArrayList<>();
    private ListView list_viewcate;

    /**
     * Parallel lists filled by librarypopup. Index n of libid and libname describes the same
     * library row, so a dialog choice at position n can look up both.
     */
    private final ArrayList<String> libid = new ArrayList<>();
    private final ArrayList<String> libname = new ArrayList<>();
    /**
     * Parallel lists filled by freqpopup for one library. Index n of freqid, freq and freqname
     * describes the same item and matches position n in that dialog.
     */
    private final ArrayList<String> freqid = new ArrayList<>();
    private final ArrayList<String> freq = new ArrayList<>();
    private final ArrayList<String> freqname = new ArrayList<>();
    /**
     * Shared by librarypopup, freqpopup and getname. Each call replaces them, and getname closes
     * the database and cursor it leaves here.
     */
    private DBfreqlibrary helper_freqlibrary;
    private SQLiteDatabase sql_freqlibrary;
    private Cursor cursor_freqlibrary;
    /**
     * Language index read once in onCreate. It selects which name column is read from the library
     * table and the itemname table.
     */
    private int lang;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the "setting" preferences file, private to this app.
        SharedPreferences settings = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        // Defaults to 0 when no language has been stored.
        lang = settings.getInt("lang", 0);
        SysFunc.setLang(this,lang);

        setContentView(R.layout.activity_newprogram);

        list_viewcate = findViewById(R.id.listview);

        ImageButton addbtn = findViewById(R.id.addbtn);
        addbtn.setOnClickListener(view -> addcustom());

        ImageButton addlibbtn = findViewById(R.id.addlibbtn);
        addlibbtn.setOnClickListener(view -> librarypopup());

        FloatingActionButton confcreate = findViewById(R.id.confcreate);
        confcreate.setOnClickListener(view -> addprogname());

        FloatingActionButton backbtn = findViewById(R.id.backbtn);
        // Leaving finishes this screen and starts MainLanding, so the unsaved list is discarded.
        backbtn.setOnClickListener(view -> {
            finish();
            Intent i = new Intent(CreateNewProgram.this, MainLanding.class);
            startActivity(i);
        });

    }

    /**
     * Called after every add or delete. It builds a fresh adapter over elementlist and
     * re-registers the click, long-click and drag listeners, so the view reflects the current
     * list.
     */
    private void listviewcre(){
        final SimpleAdapter adapter = new SimpleAdapter(
                this, elementlist, R.layout.item_listble ,
                new String[]{"freqname","freq"},
                new int[]{R.id.blenamev,R.id.bleaddrv}
        ){
            // Binds rows itself rather than relying on SimpleAdapter's mapping, so the frequency
            // can carry a " Hz" suffix. For example, "528" displays as "528 Hz".
            @Override
            public View getView(int position, View convertView, ViewGroup parent){
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.item_listble, null);
                }
                TextView blenamev = convertView.findViewById(R.id.blenamev);
                blenamev.setText(elementlist.get(position).get("freqname"));
                TextView bleaddrv = convertView.findViewById(R.id.bleaddrv);
                bleaddrv.setText((elementlist.get(position).get("freq"))+" Hz");
                return convertView;
            }
        };
        list_viewcate.setAdapter(adapter);
        // A tap on row i opens the delete confirmation for elementlist entry i.
        list_viewcate.setOnItemClickListener((adapterView, view, i, l) -> {
            todel(i);
        });
        list_viewcate.setOnItemLongClickListener((parent, view, position, id) -> {
            // Remembers which entry is being dragged. The drop handler reads this value because
            // the drag carries only an empty clip.
            draggedItemPosition = position;
            view.startDragAndDrop(ClipData.newPlainText("", ""), new View.DragShadowBuilder(view), view, 0);
            return true;
        });
        // Dropping an item swaps it with the item under the drop point
        list_viewcate.setOnDragListener((v, dragEvent) -> {
            switch (dragEvent.getAction()) {
                case DragEvent.ACTION_DROP:
                    int newPosition = getPositionFromYCoordinate(dragEvent.getY());
                    // The drop is ignored when it lands outside any row (position -1) or no drag
                    // was recorded. draggedItemPosition is reset only after a successful swap.
                    if (newPosition >= 0 && newPosition < elementlist.size() && draggedItemPosition != -1) {
                        Collections.swap(elementlist, draggedItemPosition, newPosition);
                        // Only the two swapped entries change. Notifying the existing adapter
                        // redraws the rows without rebuilding the listeners.
                        adapter.notifyDataSetChanged();
                        draggedItemPosition = -1;
                    }
                    break;
            }
            return true;
        });
        list_viewcate.invalidateViews();
    }

    /**
     * Position of the entry picked up by a long press, or -1 when none is pending.
     */
    private int draggedItemPosition = -1;

    /**
     * Maps a drop's y coordinate, in the list's own coordinates, to an adapter position by
     * scanning the visible child rows. For example, if the first visible position is 4 and y falls
     * inside child 2, the result is 6. A y exactly on a row edge or below the last row matches
     * nothing and yields -1.
     */
    private int getPositionFromYCoordinate(float y) {
        int visibleItemCount = list_viewcate.getChildCount();
        int firstVisiblePosition = list_viewcate.getFirstVisiblePosition();

        for (int i = 0; i < visibleItemCount; i++) {
            View view = list_viewcate.getChildAt(i);
            if (y > view.getTop() && y < view.getBottom()) {
                return firstVisiblePosition + i;
            }
        }
        return -1;
    }

    /**
     * Asks the user to confirm deleting elementlist entry num, with that entry's name as the
     * title.
     */
    private void todel(final int num){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        TextView titleView = new TextView(this);
        titleView.setText(elementlist.get(num).get("freqname"));
        titleView.setPadding(20, 30, 20, 30);
        titleView.setTextSize(20F);
        titleView.setTypeface(null, Typeface.BOLD);
        Drawable originalDrawable = ContextCompat.getDrawable(this, R.drawable.iconapp);
        // The icon drawable must be a BitmapDrawable for this cast. It is scaled to 50 by 50
        // pixels for the title, the same title style every dialog here builds.
        Bitmap originalBitmap = ((BitmapDrawable) originalDrawable).getBitmap();
        int newWidth = 50;
        int newHeight = 50;
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true);
        Drawable scaledDrawable = new BitmapDrawable(getResources(), resizedBitmap);
        titleView.setCompoundDrawablesWithIntrinsicBounds(scaledDrawable, null, null, null);
        titleView.setCompoundDrawablePadding(10);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setBackgroundColor(Color.parseColor("#010321"));
        dialog.setCustomTitle(titleView);
        dialog.setMessage(getResources().getString(R.string.conftodel));
        dialog.setPositiveButton(
                getResources().getString(R.string.delbtn),
                (dialog12, which) -> {
                    dialog12.dismiss();
                    // Removing an entry shifts later entries down by one, so the list is rebuilt
                    // to keep row positions in step with elementlist.
                    elementlist.remove(num);
                    listviewcre();
                });
        dialog.setNegativeButton(
                getResources().getString(R.string.cancels),
                (dialog1, which) -> dialog1.dismiss());
        dialog.create();
        dialog.show();
    }

    /**
     * Loads every library row into libid and libname, then shows the names in a picker. Choosing
     * one opens freqpopup for that library.
     */
    private void librarypopup() {
        // Cleared first so that reopening the picker does not append duplicates.
        libid.clear();
        libname.clear();
        helper_freqlibrary = new DBfreqlibrary(CreateNewProgram.this);
        sql_freqlibrary = helper_freqlibrary.getWritableDatabase();
        try {
            cursor_freqlibrary = sql_freqlibrary.rawQuery("SELECT * FROM library", null);
            cursor_freqlibrary.moveToFirst();
            if (cursor_freqlibrary != null) {
                if (cursor_freqlibrary.moveToFirst()) {
                    do {
                        // Column 0 is the library id that is passed on to freqpopup.
                        libid.add(cursor_freqlibrary.getString(0));
                        // Library name column depends on the selected language
                        if (lang == 0) {
                            // Reads column lang plus one, so lang 0 reads column 1 and lang 10
                            // reads column 11.
                            libname.add(cursor_freqlibrary.getString(1));
                        } else if (lang == 1) {
                            libname.add(cursor_freqlibrary.getString(2));
                        } else if (lang == 2) {
                            libname.add(cursor_freqlibrary.getString(3));
                        } else if (lang == 3) {
                            libname.add(cursor_freqlibrary.getString(4));
                        } else if (lang == 4) {
                            libname.add(cursor_freqlibrary.getString(5));
                        } else if (lang == 5) {
                            libname.add(cursor_freqlibrary.getString(6));
                        } else if (lang == 6) {
                            libname.add(cursor_freqlibrary.getString(7));
                        } else if (lang == 7) {
                            libname.add(cursor_freqlibrary.getString(8));
                        } else if (lang == 8) {
                            libname.add(cursor_freqlibrary.getString(9));
                        } else if (lang == 9) {
                            libname.add(cursor_freqlibrary.getString(10));
                        } else if (lang == 10) {
                            libname.add(cursor_freqlibrary.getString(11));
                        }
                    } while (cursor_freqlibrary.moveToNext());
                }
            }
            // Names stay in the order the rows were read, so position n in the picker matches
            // libid entry n.
            CharSequence[] allleft = libname.toArray(new CharSequence[0]);
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            TextView titleView = new TextView(this);
            titleView.setText(getResources().getString(R.string.librarys));
            titleView.setPadding(20, 30, 20, 30);
            titleView.setTextSize(20F);
            titleView.setTypeface(null, Typeface.BOLD);
            Drawable originalDrawable = ContextCompat.getDrawable(this, R.drawable.iconapp);
            Bitmap originalBitmap = ((BitmapDrawable) originalDrawable).getBitmap();
            int newWidth = 50;
            int newHeight = 50;
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true);
            Drawable scaledDrawable = new BitmapDrawable(getResources(), resizedBitmap);
            titleView.setCompoundDrawablesWithIntrinsicBounds(scaledDrawable, null, null, null);
            titleView.setCompoundDrawablePadding(10);
            titleView.setGravity(Gravity.CENTER_VERTICAL);
            titleView.setBackgroundColor(Color.parseColor("#010321"));
            dialog.setCustomTitle(titleView);
            // The picker's position which indexes libid and libname directly, which relies on both
            // lists being filled in the same loop.
            dialog.setAdapter(new CustomAdapter(this, android.R.layout.simple_list_item_1, allleft), (dialog1, which) -> freqpopup(libid.get(which), libname.get(which)));
            dialog.create();
            dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Shows the items of library num, titled namea. Choosing one appends it to elementlist
     * together with its library item id.
     */
    private void freqpopup(String num, String namea) {
        freqid.clear();
        freq.clear();
        freqname.clear();
        helper_freqlibrary = new DBfreqlibrary(CreateNewProgram.this);
        sql_freqlibrary = helper_freqlibrary.getWritableDatabase();
        try {
            // Matches item rows whose lib_id equals the library id passed in from the library
            // picker.
            cursor_freqlibrary = sql_freqlibrary.rawQuery("SELECT * FROM item Where lib_id like " + num, null);
            cursor_freqlibrary.moveToFirst();
            if (cursor_freqlibrary != null) {
                if (cursor_freqlibrary.moveToFirst()) {
                    do {
                        // Column 0 is the item id, later saved as the entry's ref_id. Column 3 is
                        // the item's frequency.
                        freqid.add(cursor_freqlibrary.getString(0));
                        freq.add(cursor_freqlibrary.getString(3));
                    } while (cursor_freqlibrary.moveToNext());
                }
            }
            // All item rows are copied into freqid and freq before this loop runs. getname
            // reassigns the shared database and cursor fields and closes them on each call.
            ArrayList<String> combinedData = new ArrayList<>();
            for (int i = 0; i < freqid.size(); i++) {
                String name = getname(freqid.get(i));
                // Builds the picker label; for example, name "Calm" and frequency "432" give "Calm
                // (432 Hz)". freqname keeps the bare name for the list entry.
                String combinedItem = name + " (" + freq.get(i) + " Hz)";
                combinedData.add(combinedItem);
                freqname.add(name);
            }
            CharSequence[] allleft = combinedData.toArray(new CharSequence[0]);
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            TextView titleView = new TextView(this);
            titleView.setText(namea);
            titleView.setPadding(20, 30, 20, 30);
            titleView.setTextSize(20F);
            titleView.setTypeface(null, Typeface.BOLD);
            Drawable originalDrawable = ContextCompat.getDrawable(this, R.drawable.iconapp);
            Bitmap originalBitmap = ((BitmapDrawable) originalDrawable).getBitmap();
            int newWidth = 50;
            int newHeight = 50;
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true);
            Drawable scaledDrawable = new BitmapDrawable(getResources(), resizedBitmap);
            titleView.setCompoundDrawablesWithIntrinsicBounds(scaledDrawable, null, null, null);
            titleView.setCompoundDrawablePadding(10);
            titleView.setGravity(Gravity.CENTER_VERTICAL);
            titleView.setBackgroundColor(Color.parseColor("#010321"));
            dialog.setCustomTitle(titleView);
            dialog.setAdapter(new CustomAdapter(this, android.R.layout.simple_list_item_1, allleft), (dialog1, which) -> {
                // Copies the chosen item from the parallel lists at the same index into a new
                // entry. Picking the same item again adds a second entry.
                HashMap<String, String> datanum = new HashMap<>();
                datanum.put("freqname", freqname.get(which));
                datanum.put("freq", freq.get(which));
                datanum.put("freqid", freqid.get(which));
                elementlist.add(datanum);
                listviewcre();
            });

            dialog.create();
            dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Array adapter for the picker dialogs. It inflates the given layout, sets that layout's text1
     * view to the item, and applies the list_item_selector background.
     */
    static class CustomAdapter extends ArrayAdapter<CharSequence> {

        private final Context mContext;
        private final int mResource;

        public CustomAdapter(Context context, int resource, CharSequence[] objects) {
            super(context, resource, objects);
            mContext = context;
            mResource = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // The layout passed in must contain a TextView with id android.R.id.text1, as
                // simple_list_item_1 does.
                convertView = LayoutInflater.from(mContext).inflate(mResource, parent, false);
            }

            TextView textView = convertView.findViewById(android.R.id.text1);
            textView.setText(getItem(position));
            // Set on every call, so recycled rows also keep the selector background.
            convertView.setBackgroundResource(R.drawable.list_item_selector);

            return convertView;
        }
    }

    /**
     * Returns the localized name of item num, read from column lang plus two of its itemname rows;
     * lang 0 reads column 2. With several rows the last one wins. With no rows, or a lang outside
     * 0 to 10, the result is null.
     */
    private String getname(String num) {
        String named = null;
        helper_freqlibrary = new DBfreqlibrary(CreateNewProgram.this);
        sql_freqlibrary = helper_freqlibrary.getWritableDatabase();
        try {
            cursor_freqlibrary = sql_freqlibrary.rawQuery("SELECT * FROM itemname Where item_id like " + num, null);
            cursor_freqlibrary.moveToFirst();
            if (cursor_freqlibrary != null) {
                if (cursor_freqlibrary.moveToFirst()) {
                    do {
                        // Item name column depends on the selected language
                        if (lang == 0) {
                            named = cursor_freqlibrary.getString(2);
                        } else if (lang == 1) {
                            named = cursor_freqlibrary.getString(3);
                        } else if (lang == 2) {
                            named = cursor_freqlibrary.getString(4);
                        } else if (lang == 3) {
                            named = cursor_freqlibrary.getString(5);
                        } else if (lang == 4) {
                            named = cursor_freqlibrary.getString(6);
                        } else if (lang == 5) {
                            named = cursor_freqlibrary.getString(7);
                        } else if (lang == 6) {
                            named = cursor_freqlibrary.getString(8);
                        } else if (lang == 7) {
                            named = cursor_freqlibrary.getString(9);
                        } else if (lang == 8) {
                            named = cursor_freqlibrary.getString(10);
                        } else if (lang == 9) {
                            named = cursor_freqlibrary.getString(11);
                        } else if (lang == 10) {
                            named = cursor_freqlibrary.getString(12);
                        }
                    } while (cursor_freqlibrary.moveToNext());
                }
            }
        } catch (Exception e) {
        } finally {
            // Closes the database held in the shared field, so any later lookup must open its own,
            // as each method here does.
            sql_freqlibrary.close();
            cursor_freqlibrary.close();
        }
        return named;
    }

    /**
     * Dialog for a hand-typed entry: an optional name of at most 20 characters and a required
     * decimal frequency.
     */
    private void addcustom() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        TextView titleView = new TextView(this);
        titleView.setText(getResources().getString(R.string.addnewfreq));
        titleView.setPadding(20, 30, 20, 30);
        titleView.setTextSize(20F);
        titleView.setTypeface(null, Typeface.BOLD);
        Drawable originalDrawable = ContextCompat.getDrawable(this, R.drawable.iconapp);
        Bitmap originalBitmap = ((BitmapDrawable) originalDrawable).getBitmap();
        int newWidth = 50;
        int newHeight = 50;
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true);
        Drawable scaledDrawable = new BitmapDrawable(getResources(), resizedBitmap);
        titleView.setCompoundDrawablesWithIntrinsicBounds(scaledDrawable, null, null, null);
        titleView.setCompoundDrawablePadding(10);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setBackgroundColor(Color.parseColor("#010321"));
        dialog.setCustomTitle(titleView);
        final EditText freqname = new EditText(this);
        freqname.setInputType(InputType.TYPE_CLASS_TEXT);
        freqname.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        freqname.setGravity(Gravity.TOP|Gravity.START);
        freqname.setHint(getResources().getString(R.string.insfreqname));
        freqname.setHorizontalScrollBarEnabled(false);
        freqname.requestFocus();
        final EditText newfreqb = new EditText(this);
        newfreqb.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        newfreqb.setGravity(Gravity.TOP|Gravity.START);
        newfreqb.setHint(getResources().getString(R.string.insfreq));
        newfreqb.setHorizontalScrollBarEnabled(false);
        newfreqb.requestFocus();
        LinearLayout linearfreq = new LinearLayout(this);
        linearfreq.setOrientation(LinearLayout.VERTICAL);
        linearfreq.addView(freqname);
        linearfreq.addView(newfreqb);
        dialog.setView(linearfreq);
        dialog.setPositiveButton(
                getResources().getString(R.string.confirms),
                (dialoga, which) -> {
                    String fren = "";
                    String frea;
                    // An empty frequency adds nothing and shows the operationfail snackbar
                    // instead.
                    if (newfreqb.getText().toString().isEmpty()) {
                        SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.operationfail));
                    } else {
                        if (freqname.getText().toString().isEmpty()) {
                            // A blank name is stored as "-".
                            fren = "-";
                        } else {
                            fren = freqname.getText().toString();
                        }
                        frea = newfreqb.getText().toString();
                        try {
                            // A decimal is rounded to whole hertz, 7.83 to 8. Values are clamped:
                            // 0 becomes 1, 3000000 becomes 2000000; text that is no number adds
                            // nothing.
                            int numa = (int) Math.round(Double.parseDouble(frea));
                            if (numa < 1) {
                                numa = 1;
                            } else if (numa > 2000000) {
                                numa = 2000000;
                            }
                            HashMap<String, String> datanum = new HashMap<>();
                            datanum.put("freqname", fren);
                            datanum.put("freq", String.valueOf(numa));
                            // "0" marks an entry with no library item behind it. It is saved as
                            // the element's ref_id.
                            datanum.put("freqid", "0");
                            elementlist.add(datanum);
                            listviewcre();
                        } catch (NumberFormatException e) {
                        }
                    }
                });
        dialog.setNegativeButton(
                getResources().getString(R.string.cancels),
                (dialogc, which) -> dialogc.dismiss());
        dialog.create();
        dialog.show();
    }

    /**
     * Asks for the program name, at most 20 characters, and passes it to listsavetodb. A blank
     * name is saved as "-".
     */
    private void addprogname(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        TextView titleView = new TextView(this);
        titleView.setText(getResources().getString(R.string.customprogram));
        titleView.setPadding(20, 30, 20, 30);
        titleView.setTextSize(20F);
        titleView.setTypeface(null, Typeface.BOLD);
        Drawable originalDrawable = ContextCompat.getDrawable(this, R.drawable.iconapp);
        Bitmap originalBitmap = ((BitmapDrawable) originalDrawable).getBitmap();
        int newWidth = 50;
        int newHeight = 50;
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true);
        Drawable scaledDrawable = new BitmapDrawable(getResources(), resizedBitmap);
        titleView.setCompoundDrawablesWithIntrinsicBounds(scaledDrawable, null, null, null);
        titleView.setCompoundDrawablePadding(10);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setBackgroundColor(Color.parseColor("#010321"));
        dialog.setCustomTitle(titleView);
        final EditText freqname = new EditText(this);
        freqname.setInputType(InputType.TYPE_CLASS_TEXT);
        freqname.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        freqname.setGravity(Gravity.TOP|Gravity.START);
        freqname.setHint(getResources().getString(R.string.insprogname));
        freqname.setHorizontalScrollBarEnabled(false);
        freqname.requestFocus();
        LinearLayout linearfreq = new LinearLayout(this);
        linearfreq.setOrientation(LinearLayout.VERTICAL);
        linearfreq.addView(freqname);
        dialog.setView(linearfreq);
        dialog.setPositiveButton(
                getResources().getString(R.string.confirms),
                (dialoga, which) -> {
                    String fren = "";
                    if (freqname.getText().toString().isEmpty()){
                        fren = "-";
                    }else{
                        fren = freqname.getText().toString();
                    }
                    listsavetodb(fren);
                });
        dialog.setNegativeButton(
                getResources().getString(R.string.cancels),
                (dialogc, which) -> dialogc.dismiss());
        dialog.create();
        dialog.show();
    }

    /**
     * Saves the program. It inserts a cusprogram row with the name, finds that row's id, then
     * inserts one cuselement row per entry in elementlist order, so the order set by dragging
     * becomes the saved order. An empty list still saves the program row, with no element rows.
     */
    private void listsavetodb(String progname){

        DBcusprogram helper_cusprog;
        SQLiteDatabase sql_cusprog;
        Cursor cursor_cusprog;
        int cusid = 0;

        helper_cusprog = new DBcusprogram(CreateNewProgram.this);
        sql_cusprog = helper_cusprog.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("cus_name", progname);
        sql_cusprog.insert("cusprogram", null, contentValues);

        // The id of the last row is the id of the program just inserted
        try {
            cursor_cusprog = sql_cusprog.rawQuery("SELECT * FROM cusprogram", null);
            cursor_cusprog.moveToFirst();
            if (cursor_cusprog.moveToFirst()) {
                do {
                    // Overwritten for each row, so cusid ends as column 0 of the last row; ids 1,
                    // 2 and 5 give 5. With no rows it stays 0.
                    cusid = cursor_cusprog.getInt(0);
                } while (cursor_cusprog.moveToNext());
            }
        } catch (Exception e) {
        }

        for (int i = 0; i < elementlist.size(); i++) {

            ContentValues contentValuesele = new ContentValues();
            // Every element row points at the program id found above. The name, freq and ref_id
            // columns come from the entry's freqname, freq and freqid keys.
            contentValuesele.put("cus_id", cusid);
            contentValuesele.put("name", elementlist.get(i).get("freqname"));
            contentValuesele.put("freq", elementlist.get(i).get("freq"));
            contentValuesele.put("ref_id", elementlist.get(i).get("freqid"));
            sql_cusprog.insert("cuselement", null, contentValuesele);

        }

        sql_cusprog.close();
        // After saving, the screen closes and MainLanding starts. A toast then shows the program
        // name followed by the isadded text.
        finish();
        Intent i = new Intent(CreateNewProgram.this, MainLanding.class);
        startActivity(i);

        Toast.makeText(getApplicationContext(), progname + " " + getResources().getString(R.string.isadded), Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Back is handled like the back button: it finishes this screen and starts MainLanding.
        // The key event is still passed to the superclass, and its result is returned.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            Intent i = new Intent(CreateNewProgram.this, MainLanding.class);
            startActivity(i);
        }
        return super.onKeyDown(keyCode, event);
    }

}
