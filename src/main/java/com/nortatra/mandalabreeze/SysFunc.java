package com.nortatra.mandalabreeze;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Helpers shared by the screens: language, messages, sound, dialog headings, element colours and
 * names, the loading dialog and the list adapters of the pickers.
 */
public final class SysFunc {

    /**
     * Locale of each lang value, in the order of the language menu. The name columns of the
     * library database follow the same order.
     */
    private static final String[] LANGUAGES = {"en", "zh-CN", "zh-TW", "ja", "ru", "hu", "fr", "de", "nl", "ar", "th"};

    private SysFunc() {}

    /**
     * Applies the language of menu position lang to the resources of context, so layouts inflated
     * afterwards use it.
     */
    public static void setLang(Context context, int lang) {
        Locale locale = Locale.forLanguageTag(LANGUAGES[lang]);
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    public static void showSnackbar(View rootView, String message) {
        Snackbar snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(Color.parseColor("#161427"));
        snackbar.show();
    }

    /**
     * Plays the success sound once and releases the player when it ends.
     */
    public static void soundsuccess(Context context) {
        MediaPlayer player = MediaPlayer.create(context, R.raw.succs);
        if (player != null) {
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
    }

    /**
     * Dialog title: bold text beside the app icon scaled to 50 x 50 px, on the dark heading
     * background.
     */
    public static TextView popupheading(Context context, String title) {
        TextView heading = new TextView(context);
        heading.setText(title);
        heading.setPadding(20, 30, 20, 30);
        heading.setTextSize(20F);
        heading.setTypeface(null, Typeface.BOLD);
        Bitmap bitmap = ((BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.iconapp)).getBitmap();
        Drawable icon = new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(bitmap, 50, 50, true));
        heading.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        heading.setCompoundDrawablePadding(10);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        heading.setBackgroundColor(Color.parseColor("#010321"));
        return heading;
    }

    /**
     * Turns a 3-bit colour into "#RRGGBB": bit 2 is red, bit 1 green and bit 0 blue, so 0b101
     * gives magenta "#FF00FF".
     */
    public static String getColorHex(int bits) {
        return String.format("#%s%s%s", (bits & 4) != 0 ? "FF" : "00", (bits & 2) != 0 ? "FF" : "00", (bits & 1) != 0 ? "FF" : "00");
    }

    /**
     * Name of a library element in the language lang, or null when the element has none.
     */
    public static String getfreqname(Context context, int lang, String freqid) {
        return readLanguageColumn(context, "itemname", lang, freqid);
    }

    /**
     * Description of a library element in the language lang, or null when the element has none.
     */
    public static String getFreqDescription(Context context, int lang, String freqid) {
        return readLanguageColumn(context, "itemdes", lang, freqid);
    }

    /**
     * itemname and itemdes hold item_id and lib_id first, then one column per language in menu
     * order.
     */
    private static String readLanguageColumn(Context context, String table, int lang, String freqid) {
        try (DBfreqlibrary helper = new DBfreqlibrary(context);
             SQLiteDatabase db = helper.getReadableDatabase();
             Cursor cursor = db.rawQuery("SELECT * FROM " + table + " WHERE item_id = ?", new String[]{freqid})) {
            return cursor.moveToFirst() ? cursor.getString(lang + 2) : null;
        }
    }

    /**
     * Modal wait dialog shown while a screen scans or connects.
     */
    public static class LoadingDialog {
        private final AlertDialog dialog;

        public LoadingDialog(Activity activity) {
            dialog = new AlertDialog.Builder(activity).setView(R.layout.item_loading).create();
        }

        public void showDialog() {
            dialog.show();
        }

        public void dismissDialog() {
            dialog.dismiss();
        }

        public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
        }
    }

    /**
     * Rows reuse convertView, and the layout must contain android.R.id.text1. The selector
     * background is set on every bind, so recycled rows keep it.
     */
    public static class CustomAdapter extends ArrayAdapter<CharSequence> {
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
                LayoutInflater inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(mResource, parent, false);
            }
            TextView textView = convertView.findViewById(android.R.id.text1);
            textView.setText(getItem(position));
            convertView.setBackgroundResource(R.drawable.list_item_selector);
            return convertView;
        }
    }

    /**
     * Multi-select list: one check box per row. getCheckedItems maps each row that was ever
     * touched to its current state.
     */
    public static class PopupDialogCustomAdapterCheck extends ArrayAdapter<CharSequence> {
        private final SparseBooleanArray checkedItems = new SparseBooleanArray();

        public PopupDialogCustomAdapterCheck(Context context, CharSequence[] objects) {
            super(context, R.layout.itemlistpopup_checkbox, R.id.item_text, objects);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            CheckBox checkBox = row.findViewById(R.id.item_checkbox);
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(checkedItems.get(position));
            checkBox.setOnCheckedChangeListener((button, checked) -> checkedItems.put(position, checked));
            return row;
        }

        public SparseBooleanArray getCheckedItems() {
            return checkedItems;
        }
    }

    /**
     * Multi-select list of library elements. For BZ3 and BLE2 devices, which show colours, each
     * check box takes the colour of its element ("0b" and three bits).
     */
    public static class PopupDialogCustomAdapterColor extends PopupDialogCustomAdapterCheck {
        private final ArrayList<String> colors;
        private final boolean showColor;

        public PopupDialogCustomAdapterColor(Context context, ArrayList<String> colors, CharSequence[] objects, String ble) {
            super(context, objects);
            this.colors = colors;
            showColor = ble.startsWith("BZ3") || ble.startsWith("BLE2");
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            if (showColor) {
                int color = Color.parseColor(getColorHex(Integer.parseInt(colors.get(position).substring(2), 2)));
                ((CheckBox) row.findViewById(R.id.item_checkbox)).setButtonTintList(ColorStateList.valueOf(color));
            }
            return row;
        }
    }

    /**
     * Colour picker: each name is written in its own colour, given as "0b" and three bits at the
     * same position.
     */
    public static class PopupDialogCustomAdapterSelectColor extends CustomAdapter {
        private final CharSequence[] bits;

        public PopupDialogCustomAdapterSelectColor(Context context, int resource, CharSequence[] objects, CharSequence[] bits) {
            super(context, resource, objects);
            this.bits = bits;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            int color = Color.parseColor(getColorHex(Integer.parseInt(bits[position].toString().substring(2), 2)));
            ((TextView) row.findViewById(android.R.id.text1)).setTextColor(color);
            return row;
        }
    }
}
