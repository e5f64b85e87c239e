/*
 * Builds the home screen from the "setting" preferences, showing a sound toggle unless the stored
 * device name starts with BZ2, BZ3 or BLE2. It also shows a tappable grid of basic programs: a
 * built-in default entry followed by rows read from a local database. onCreate reads the
 * preferences, then basicprogramv fills three parallel lists before setupGrid turns each list
 * index into one tile. Tapping a tile stores the selection, refreshes the highlights and opens a
 * description popup. The popup's upload button goes to UploadBasic either directly or after a mode
 * choice in modeoption. The floating button opens a settings menu that leads to BleSetup or a
 * language list that restarts the app through Splashscreen.
 */
package com.nortatra.mandalabreeze;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

public class MainView extends AppCompatActivity {

    /**
     * These three lists run in parallel, so index i in each describes the same program. Index 0 is
     * always the built-in default with id "0", and database rows follow in cursor order. Ids are
     * kept as strings and parsed with Integer.parseInt wherever they are compared, so a
     * non-numeric id would throw while the grid is built.
     */
    private final ArrayList<String> basicid = new ArrayList<>();
    private final ArrayList<String> basicicon = new ArrayList<>();
    private final ArrayList<String> basicname = new ArrayList<>();

    /**
     * lang picks the database column read for names and descriptions (lang + 2). soundset is 1 for
     * on and 0 for off. selectedBasicId is -1 when nothing has been stored yet.
     */
    private int lang, soundset, selectedBasicId;
    private String ble;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        // "None" is the default, and the tile tap handler treats it as "no device configured",
        // sending the user to BleSetup. Trimming keeps surrounding whitespace from breaking that
        // comparison and the prefix checks below.
        ble = prefs.getString("ble", "None");
        ble = ble.trim();

        String bles = prefs.getString("bles", "None");
        soundset = prefs.getInt("soundset", 1);
        lang = prefs.getInt("lang", 0);
        selectedBasicId = prefs.getInt("selected_basic_id", -1);

        // This is called with the stored index before setContentView, so the layout is inflated
        // after the language call.
        SysFunc.setLang(this, lang);
        setContentView(R.layout.activity_mainview);

        // BZ2, BZ3 and BLE2 devices: hide sound settings and force sound on.
        if (ble.startsWith("BZ2") || ble.startsWith("BZ3") || ble.startsWith("BLE2")){
            LinearLayout soundlayout = findViewById(R.id.soundlayout);
            soundlayout.setVisibility(View.GONE);
            // Stores 1 in preferences, while the soundset field keeps the value read above.
            prefs.edit().putInt("soundset", 1).apply();
        } else {
            TextView soundtextview = findViewById(R.id.soundtext);
            ImageButton soundswitch = findViewById(R.id.soundswitch);

            soundswitch.setImageResource(soundset == 1 ? R.drawable.iconsound : R.drawable.iconnosound);
            soundtextview.setText(soundset == 1 ? getResources().getString(R.string.soundon) : getResources().getString(R.string.soundoff));
            soundtextview.setTextColor(Color.parseColor(soundset == 1 ? "#2E3D36" : "#FF0000"));

            // The toggle turns 0 into 1 and any other value into 0. The icon, label, colour and
            // stored preference are then updated together so they stay in step.
            soundswitch.setOnClickListener(v -> {
                soundset = (soundset == 0) ? 1 : 0;
                soundswitch.setImageResource(soundset == 1 ? R.drawable.iconsound : R.drawable.iconnosound);

                soundtextview.setText(soundset == 1 ? getResources().getString(R.string.soundon) : getResources().getString(R.string.soundoff));
                soundtextview.setTextColor(Color.parseColor(soundset == 1 ? "#2E3D36" : "#FF0000"));

                prefs.edit().putInt("soundset", soundset).apply();
            });
        }

        // Must come before setupGrid, because the grid makes one tile per entry in the lists
        // filled here.
        basicprogramv();
        setupGrid();

        LinearLayout presetView = findViewById(R.id.presetView);
        FloatingActionButton fab = findViewById(R.id.fab);
        TextView bledevice = findViewById(R.id.bledevice);
        TextView bledevicename = findViewById(R.id.bledevices);

        // finish() removes this activity, so leaving PresetView does not come back to this
        // instance.
        presetView.setOnClickListener(v -> {
            startActivity(new Intent(MainView.this, PresetView.class));
            finish();
        });

        fab.setOnClickListener(v -> settingpop());

        bledevice.setText(ble);
        bledevicename.setText(bles);

        // Back key closes this activity.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
    }

    /**
     * The libid extra carries the chosen program id, which is 0 for the built-in default.
     */
    private void toBasicUpload(int basicId) {
        Intent intent = new Intent(this, UploadBasic.class);
        intent.putExtra("libid", basicId);
        startActivity(intent);
    }

    /**
     * Menu positions 0 and 1 both open BleSetup with devscn set to the position and close this
     * screen. Position 2 opens the language list.
     */
    private void settingpop() {
        CharSequence[] items = {
                getResources().getString(R.string.newblue),
                getResources().getString(R.string.newblues),
                getResources().getString(R.string.lang)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(SysFunc.popupheading(this, getResources().getString(R.string.setting)));
        builder.setAdapter(new SysFunc.CustomAdapter(this, R.layout.itemlist_menu, items), (d, w) -> {
            d.dismiss();

            if (w < 2){
                Intent intent = new Intent(this, BleSetup.class);
                intent.putExtra("devscn", w);
                startActivity(intent);
                finish();
            } else {
                langpopup();
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * The tapped position is stored directly as lang, so the item order must match the column
     * order the database reads use (column lang + 2). For example, picking the fourth item stores
     * 3, and names are then read from column 5.
     */
    private void langpopup() {
        final CharSequence[] items = {
                getResources().getString(R.string.english),
                getResources().getString(R.string.cnsim),
                getResources().getString(R.string.cntrd),
                getResources().getString(R.string.japanese),
                getResources().getString(R.string.russian),
                getResources().getString(R.string.hungarian),
                getResources().getString(R.string.french),
                getResources().getString(R.string.german),
                getResources().getString(R.string.dutch),
                getResources().getString(R.string.arbics),
                getResources().getString(R.string.thai)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(SysFunc.popupheading(this, getResources().getString(R.string.lang)));
        builder.setAdapter(new SysFunc.CustomAdapter(this, R.layout.itemlist_menu, items), (d, w) -> {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("lang", w);
            editor.apply();

            // The app restarts through Splashscreen so the new language is applied from the start.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                startActivity(new Intent(MainView.this, Splashscreen.class));
                finish();
            }, 500); // 0.5초 (500ms) 후 실행
        });
        builder.create();
        builder.show();
    }

    /**
     * Column 0 is read as the id, column 1 as the icon name, and column lang + 2 as the name. For
     * example, lang 0 reads column 2 and lang 10 reads column 12. On any exception the error is
     * logged and the lists keep the default entry plus any rows added before the failure.
     */
    private void basicprogramv() {
        basicid.add("0");
        basicicon.add("icondefault");
        basicname.add(getResources().getString(R.string.defpro));

        // try-with-resources closes the cursor, database and helper in reverse order even when the
        // query fails.
        try (DBfreqlibrary dbPresets = new DBfreqlibrary(MainView.this);
             SQLiteDatabase db = dbPresets.getWritableDatabase();
             Cursor cursor = db.rawQuery("SELECT * FROM basicname", null)) {

            if (cursor.moveToFirst()) {
                do {
                    basicid.add(cursor.getString(0)); // id
                    basicicon.add(cursor.getString(1)); // icon name
                    basicname.add(cursor.getString(lang + 2)); // basic name by language
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            Log.e("DatabaseError", "Error reading from database: " + e.getMessage());
        }
    }

    /**
     * Looks up the description in basicdes by basic_id; if several rows match, the loop keeps the
     * last one. Read errors are swallowed and leave the description empty. For id 0 the string
     * resource always replaces whatever was read.
     */
    private void showBasicDescription(int basicId, String basicicon, String basicname) {
        String basicdescription = "";
        try (DBfreqlibrary dbPresets = new DBfreqlibrary(MainView.this);
             SQLiteDatabase db = dbPresets.getWritableDatabase();
             Cursor cursor = db.rawQuery("SELECT * FROM basicdes WHERE basic_id LIKE ?", new String[]{String.valueOf(basicId)})) {
            while (cursor.moveToNext()){
                basicdescription = cursor.getString(lang+2);
            }
        } catch (Exception e){}
        if (basicId == 0) basicdescription = getResources().getString(R.string.basicdescription);

        try {
            // Any exception while inflating, showing or wiring the popup is swallowed, in which
            // case no popup appears.
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams")
            View customView = layoutInflater.inflate(R.layout.item_showdescription, findViewById(R.id.popup_desitem));

            PopupWindow mPopupWindow = new PopupWindow(customView,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, true);
            mPopupWindow.showAtLocation(customView, Gravity.CENTER, 0, 0);

            ((ImageView) customView.findViewById(R.id.iconbasicdes)).setImageResource(getResources().getIdentifier(basicicon, "drawable", getPackageName()));
            ((TextView) customView.findViewById(R.id.basicnamedes)).setText(basicname);
            ((TextView) customView.findViewById(R.id.descriptiontxt)).setText(basicdescription);

            customView.findViewById(R.id.btn_upload_popup).setOnClickListener(v -> {
                mPopupWindow.dismiss();

                // Uses the same device prefix test as onCreate: these devices upload directly,
                // while the others first choose a mode.
                if (ble.startsWith("BZ2") || ble.startsWith("BZ3") || ble.startsWith("BLE2")) {
                    toBasicUpload(basicId);
                } else {
                    modeoption(basicId);
                }
            });
            customView.findViewById(R.id.btn_close_popup).setOnClickListener(v -> mPopupWindow.dismiss());
        }
        catch (Exception ignored){}

    }

    /**
     * Highlighting compares each parsed id with selectedBasicId as read in onCreate. Later
     * selections are handled by refreshGridSelection.
     */
    private void setupGrid() {
        GridLayout gridLayout = findViewById(R.id.gridLayout);
        for (int i = 0; i < basicid.size(); i++) {
            View view = LayoutInflater.from(this).inflate(R.layout.grid_item, gridLayout, false);
            ImageView icon = view.findViewById(R.id.icon);
            TextView name = view.findViewById(R.id.name);

            String currenticonname = basicicon.get(i);
            int iconResId = getResources().getIdentifier(currenticonname, "drawable", getPackageName());
            icon.setImageResource(iconResId);
            name.setText(basicname.get(i));

            // 이전 선택된 id이면 하이라이트
            if (Integer.parseInt(basicid.get(i)) == selectedBasicId) {
                view.setBackgroundResource(R.drawable.bg_grid_selected);
            } else {
                view.setBackgroundResource(R.drawable.bg_grid_normal); // 기본 배경
            }

            // Copies i into an effectively final local so the click lambda can capture it.
            int currentIndex = i;
            view.setOnClickListener(v -> {

                        // Without a configured device, the tap opens BleSetup with devscn 0, like
                        // the first settings item, and closes this screen without storing a
                        // selection.
                        if ("None".equals(ble)) {
                            Intent intent = new Intent(this, BleSetup.class);
                            intent.putExtra("devscn", 0);
                            startActivity(intent);
                            finish();
                            return;
                        }

                        // prefs 및 UI 업데이트
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("selected_basic_id", Integer.parseInt(basicid.get(currentIndex)));
                        editor.apply();

                        // 강조 효과 갱신
                        refreshGridSelection(gridLayout);

                        // 설명 팝업 표시
                        showBasicDescription(Integer.parseInt(basicid.get(currentIndex)), currenticonname, basicname.get(currentIndex));
                    }
            );

            // A width of 0 with column weight 1 makes the tiles share each row's width equally.
            // The margins are given in pixels.
            GridLayout.LayoutParams param = new GridLayout.LayoutParams();
            param.width = 0;
            param.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            param.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1f);
            param.setMargins(16, 16, 16, 16);
            gridLayout.addView(view, param);
        }
    }

    /**
     * Re-reads the selection from preferences because the tap handler writes there and does not
     * update selectedBasicId. Child i matches list index i because setupGrid added the views in
     * list order; any child beyond the list size gets the normal background.
     */
    private void refreshGridSelection(GridLayout gridLayout) {
        int selectedId = prefs.getInt("selected_basic_id", -1);

        for (int i = 0; i < gridLayout.getChildCount(); i++) {
            View view = gridLayout.getChildAt(i);
            if (i < this.basicid.size() && Integer.parseInt(this.basicid.get(i)) == selectedId) {
                view.setBackgroundResource(R.drawable.bg_grid_selected);
            } else {
                view.setBackgroundResource(R.drawable.bg_grid_normal);
            }
        }
    }

    /**
     * The tapped position, 0 or 1, is saved as modeset before the upload screen opens. Closing the
     * dialog without choosing does neither.
     */
    private void modeoption(int basicId) {
        final CharSequence[] items = {
                getResources().getString(R.string.harmo),
                getResources().getString(R.string.torsion),
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCustomTitle(SysFunc.popupheading(this, getResources().getString(R.string.modeset)));
        builder.setAdapter(new SysFunc.CustomAdapter(MainView.this, R.layout.itemlist_menu, items), (d, w) -> {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("modeset", w);
            editor.apply();
            toBasicUpload(basicId);
        });
        builder.create();
        builder.show();
    }
}
