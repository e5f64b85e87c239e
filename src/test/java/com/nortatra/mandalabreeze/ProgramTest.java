/*
 * Covers the custom program screens end to end. createProgram builds a three-element program in
 * CreateNewProgram, and both MainLanding's list and PresetView then show that saved program. The
 * helpers read the current dialog and popup through AppDriver: type fills EditText children by
 * position, shows walks a view tree for text, and popupRows joins each name with its frequency.
 * The tests also check how typed frequencies are limited, how library names follow the saved
 * language, element periods, colours and descriptions, and MainView's grid of basic programs.
 */
package com.nortatra.mandalabreeze;

import static com.nortatra.mandalabreeze.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The custom programs (CreateNewProgram, MainLanding's list, PresetView, PresetCreateView) and
 * MainView's grid of basic programs.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramTest {

    /**
     * field is a child position in the dialog's view group: in CreateNewProgram 0 is the name and
     * 1 the frequency, while PresetCreateView's dialog takes the frequency at 0. A child that is
     * not an EditText throws ClassCastException.
     */
    static void type(int field, String text) {
        ViewGroup fields = (ViewGroup) shadowOf(dialog()).getView();
        ((EditText) fields.getChildAt(field)).setText(text);
    }

    /**
     * Whether any view of the screen shows text, as a snackbar does.
     */
    static boolean shows(View view, String text) {
        // contentEquals compares any CharSequence, so styled text matches by its characters alone.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        // Searches depth first and returns at the first match; a view that is neither a TextView
        // nor a ViewGroup yields false.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static List<String> popupRows() {
        // Both columns come from the same list, so rows and freqs have equal length. A row named
        // "Transformation" with "528 Hz" becomes "Transformation 528 Hz".
        ListView list = popup().findViewById(R.id.listview5);
        List<String> rows = rows(list, R.id.blenamev);
        List<String> freqs = rows(list, R.id.bleaddrv);
        for (int i = 0; i < rows.size(); i++) {
            rows.set(i, rows.get(i) + " " + freqs.get(i));
        }
        return rows;
    }

    /**
     * Builds "Morning" in CreateNewProgram from a library item and a typed frequency, and returns
     * MainLanding as it opens after the save.
     */
    static MainLanding createProgram(MainLanding home) {
        click(home, R.id.addbtn);
        CreateNewProgram create = next(home, CreateNewProgram.class);
        click(create, R.id.addlibbtn);
        // Library 0 is the solfeggio list asserted below, and its row 2 adds Transformation (528
        // Hz).
        choose(0);
        assertEquals(Arrays.asList("Liberation (396 Hz)", "Change (417 Hz)", "Transformation (528 Hz)",
                "Connection (639 Hz)", "Expression (741 Hz)"), items());
        choose(2);
        click(create, R.id.addlibbtn);
        choose(1);
        choose(0);
        ListView building = create.findViewById(R.id.listview);
        building.performItemClick(null, 1, 0);
        // Row 1 holds the item from the second library. Confirming its dialog removes it, since
        // the final list has only Transformation and the typed entries.
        press(DialogInterface.BUTTON_POSITIVE);
        click(create, R.id.addbtn);
        // A name with no frequency is not added: neither Mine nor Nothing reaches the final list,
        // and the second attempt shows the Operation failed snackbar.
        type(0, "Mine");
        press(DialogInterface.BUTTON_POSITIVE);
        click(create, R.id.addbtn);
        type(0, "Nothing");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shows(create.getWindow().getDecorView(), "Operation failed"));
        click(create, R.id.addbtn);
        type(0, "High");
        // 3000000 is shown later as High 2000000 Hz, so the typed frequency is held to 2000000 in
        // this editor.
        type(1, "3000000");
        press(DialogInterface.BUTTON_POSITIVE);
        click(create, R.id.addbtn);
        type(0, "Schumann");
        // 7.83 shows later as 8 Hz, rounded to a whole hertz.
        type(1, "7.83");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Transformation", "High", "Schumann"), rows(create.findViewById(R.id.listview), R.id.blenamev));
        click(create, R.id.confcreate);
        type(0, "Morning");
        press(DialogInterface.BUTTON_POSITIVE);
        return next(create, MainLanding.class);
    }

    @Test
    public void createdProgramIsListedWithItsElementsUploadedAndDeleted() {
        paired("MB-100");
        MainLanding home = createProgram(startApp());
        ListView list = home.findViewById(R.id.listviewpro);
        assertEquals(Collections.singletonList("Morning"), rows(list, R.id.listnameshow));
        list.performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("Transformation 528 Hz", "High 2000000 Hz", "Schumann 8 Hz"), popupRows());
        popup().findViewById(R.id.btn_upload_popup).performClick();
        Intent upload = started(home);
        assertEquals(UploadCustom.class.getName(), upload.getComponent().getClassName());
        // The first custom program is sent with libid 1 to UploadCustom.
        assertEquals(1, upload.getIntExtra("libid", 0));

        // The long click is fired through the listener directly; confirming it deletes the program
        // and leaves the list empty.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.getCount());
    }

    @Test
    public void mainViewGridShowsTheBasicProgramsDescribesAndUploadsOne() {
        paired("MB-100");
        startApp();
        MainView grid = Robolectric.buildActivity(MainView.class).setup().get();
        GridLayout cells = grid.findViewById(R.id.gridLayout);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < cells.getChildCount(); i++) {
            names.add(((TextView) cells.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        assertEquals(Arrays.asList("Default program", "Emotional", "Physical", "Relax", "Peaceful", "Joyful",
                "Protection", "Chakra clearing", "Chakra balance"), names);

        // Cell 3 is Relax, and that index is saved as selected_basic_id and later sent as libid 3.
        cells.getChildAt(3).performClick();
        assertEquals(3, prefs().getInt("selected_basic_id", -1));
        View description = popup();
        assertEquals("Relax", ((TextView) description.findViewById(R.id.basicnamedes)).getText().toString());
        assertEquals("The Relax program: a short set of frequencies.",
                ((TextView) description.findViewById(R.id.descriptiontxt)).getText().toString());
        description.findViewById(R.id.btn_upload_popup).performClick();
        // Upload first asks for the mode; choosing row 1, Torsion, saves modeset 1 before
        // UploadBasic starts.
        assertEquals(Arrays.asList("Harmonic", "Torsion"), items());
        choose(1);
        assertEquals(1, prefs().getInt("modeset", 0));
        Intent upload = started(grid);
        assertEquals(UploadBasic.class.getName(), upload.getComponent().getClassName());
        assertEquals(3, upload.getIntExtra("libid", 0));

        click(grid, R.id.soundswitch);
        // One tap turns sound off from its default on state, writing soundset 0 and changing the
        // label.
        assertEquals(0, prefs().getInt("soundset", 1));
        assertEquals("Sound off", ((TextView) grid.findViewById(R.id.soundtext)).getText().toString());

        click(grid, R.id.fab);
        choose(1);
        Intent pairing = started(grid);
        assertEquals(BleSetup.class.getName(), pairing.getComponent().getClassName());
        // Settings row 1 opens BleSetup with devscn 1, the second device slot that PairingTest
        // saves to bles.
        assertEquals(1, pairing.getIntExtra("devscn", 0));
    }

    @Test
    public void presetViewListsProgramsAndPresetCreateViewEditsOne() {
        paired("BZ3-7");
        MainLanding home = startApp();
        PresetView empty = Robolectric.buildActivity(PresetView.class).setup().get();
        // With no programs saved, PresetView shows a placeholder row rather than an empty list.
        assertEquals(Collections.singletonList("No Program Available!"), rows(empty.findViewById(R.id.listviewpro), R.id.listnameshow));

        createProgram(home);
        // lang 7 is set after the program was built, and the editor then shows Transformation as
        // Verwandlung. Library names are therefore translated when shown, while typed names such
        // as High stay as entered.
        prefs().edit().putInt("lang", 7).commit();
        PresetView presets = Robolectric.buildActivity(PresetView.class).setup().get();
        ListView list = presets.findViewById(R.id.listviewpro);
        assertEquals(Collections.singletonList("Morning"), rows(list, R.id.listnameshow));
        list.performItemClick(null, 0, 0);
        choose(1);
        PresetCreateView edit = next(presets, PresetCreateView.class);
        ListView elements = edit.findViewById(R.id.listview);
        assertEquals(Arrays.asList("Verwandlung", "High", "Schumann"), rows(elements, R.id.blenamev));
        // Each element gets an 8 s period unless it is changed.
        assertEquals(Arrays.asList("8 Sec", "8 Sec", "8 Sec"), rows(elements, R.id.period));

        elements.performItemClick(null, 1, 0);
        // Element menu row 0 edits the period in a dialog whose whole view is one EditText.
        choose(0);
        ((EditText) shadowOf(dialog()).getView()).setText("12");
        press(DialogInterface.BUTTON_POSITIVE);
        click(edit, R.id.confcreate);
        press(DialogInterface.BUTTON_POSITIVE);
        Activity saved = next(edit, PresetView.class);
        assertEquals(Collections.singletonList("Morning"), rows(saved.findViewById(R.id.listviewpro), R.id.listnameshow));
        ((ListView) saved.findViewById(R.id.listviewpro)).performItemClick(null, 0, 0);
        choose(1);
        PresetCreateView again = next(saved, PresetCreateView.class);
        assertEquals(Arrays.asList("8 Sec", "12 Sec", "8 Sec"), rows(again.findViewById(R.id.listview), R.id.period));
        // The edited program is reopened with presetid "2", passed as a string extra.
        assertEquals("2", again.getIntent().getStringExtra("presetid"));

        ListView programs = saved.findViewById(R.id.listviewpro);
        programs.performItemClick(null, 0, 0);
        // Program menu row 2 deletes it once confirmed, and the list falls back to the placeholder
        // row.
        choose(2);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Collections.singletonList("No Program Available!"), rows(programs, R.id.listnameshow));
    }

    @Test
    public void newPresetTakesLibraryItemsAClampedFrequencyAColourAndADescription() {
        paired("BZ3-7");
        startApp();
        PresetView presets = Robolectric.buildActivity(PresetView.class).setup().get();
        click(presets, R.id.addbtn);
        PresetCreateView create = next(presets, PresetCreateView.class);
        click(create, R.id.addlibbtn);
        choose(1);
        ListView choices = (ListView) shadowOf(dialog()).getView();
        assertEquals(Arrays.asList("Delta (2Hz)", "Theta (6Hz)", "Alpha (10Hz)", "Beta (20Hz)", "Gamma (40Hz)"), rows(choices, R.id.item_text));
        for (int row : new int[]{0, 2}) {
            // Each checkbox comes from a fresh getView call, so the checked state has to be kept
            // by the adapter. The later getView of row 0 shows it kept and tinted blue.
            CheckBox box = choices.getAdapter().getView(row, null, choices).findViewById(R.id.item_checkbox);
            box.setChecked(true);
        }
        CheckBox delta = choices.getAdapter().getView(0, null, choices).findViewById(R.id.item_checkbox);
        assertTrue(delta.isChecked());
        assertEquals(Color.BLUE, delta.getButtonTintList().getDefaultColor());
        press(DialogInterface.BUTTON_POSITIVE);
        click(create, R.id.addbtn);
        type(0, "2000000");
        // 2000000 is shown as 1000000 Hz, so PresetCreateView holds frequencies to a lower limit
        // than CreateNewProgram's 2000000.
        press(DialogInterface.BUTTON_POSITIVE);
        click(create, R.id.addbtn);
        type(0, "7.83");
        press(DialogInterface.BUTTON_POSITIVE);
        ListView elements = create.findViewById(R.id.listview);
        // The checked library items come first in row order, then the typed ones: Delta 2, Alpha
        // 10, the held 1000000 and 7.83 rounded to 8.
        assertEquals(Arrays.asList("2 Hz", "10 Hz", "1000000 Hz", "8 Hz"), rows(elements, R.id.bleaddrv));

        elements.performItemClick(null, 0, 0);
        choose(1);
        ListView colours = dialog().getListView();
        // Colour row 3 is drawn in magenta, and picking it tints the first element's box magenta
        // through a PorterDuff filter.
        assertEquals(Color.MAGENTA, ((TextView) colours.getAdapter().getView(3, null, colours).findViewById(android.R.id.text1)).getCurrentTextColor());
        choose(3);
        View first = elements.getAdapter().getView(0, null, elements);
        assertEquals(Color.MAGENTA, ((PorterDuffColorFilter) ((ImageView) first.findViewById(R.id.haadbox)).getColorFilter()).getColor());
        elements.performItemClick(null, 1, 0);
        choose(2);
        // Element menu row 2 opens a popup with the element's description.
        assertEquals("Alpha frequency, 10 Hz.", ((TextView) popup().findViewById(R.id.descriptiontxt)).getText().toString());
        elements.performItemClick(null, 2, 0);
        choose(3);
        // Menu row 3 on row 2 removes the 1000000 Hz element; the typed 8 Hz element is named
        // Frequency.
        assertEquals(Arrays.asList("Delta", "Alpha", "Frequency"), rows(elements, R.id.blenamev));

        click(create, R.id.confcreate);
        press(DialogInterface.BUTTON_POSITIVE);
        Activity saved = next(create, PresetView.class);
        // Saved without a typed name, the program is listed as "Custom program".
        assertEquals(Collections.singletonList("Custom program"), rows(saved.findViewById(R.id.listviewpro), R.id.listnameshow));
    }
}
