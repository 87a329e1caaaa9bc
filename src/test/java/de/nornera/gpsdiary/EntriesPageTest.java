/*
 * Tests the entries page: listing, filtering, the map link on a tap, new entries made in
 * GetNewEntryActivity, and the context actions edit, copy, delete, show and share. It also tests
 * the input sanitizer from DialogUtils. New entries take two steps because Robolectric does not
 * start a requested activity. openStartedScreen builds the screen from the intent MainActivity
 * asked for, and saveAndReturn feeds its result back as the system would. The database is read and
 * changed directly through MainActivity's static field.
 */
package de.nornera.gpsdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import de.nornera.gpsdiary.pro.R;
import dialogs.DialogUtils;

public class EntriesPageTest extends AppTestSupport {
    /**
     * The map link expected for the North Cape position, used by both the row tap and the share
     * text.
     */
    private static final String NORTH_CAPE_LINK = "https://www.google.com/maps/search/?api=1&query=71.171028%2C25.783167";
    private ListView entries;
    /**
     * Set by openStartedScreen and read by saveAndReturn; together they belong to one new-entry
     * round trip.
     */
    private ShadowActivity.IntentForResult started;
    private GetNewEntryActivity screen;

    @Before
    public void openEntries() {
        start();
        selectTab(3);
        entries = onPage(3, R.id.lstEntries);
    }

    private String count() {
        return ((TextView) onPage(3, R.id.txtEntryCnt)).getText().toString();
    }

    /** Starts the new-entry screen that MainActivity was asked to start. */
    private void openStartedScreen() {
        started = shadowOf(activity).getNextStartedActivityForResult();
        // The request code MainActivity uses for the new-entry screen, by which the result is
        // routed back.
        assertEquals(456, started.requestCode);
        screen = Robolectric.buildActivity(GetNewEntryActivity.class, started.intent).setup().get();
        idle();
    }

    private void saveAndReturn() {
        screen.findViewById(R.id.btnSaveEntryId).performClick();
        // Save must finish the screen before its result can be handed back.
        assertTrue(screen.isFinishing());
        shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    private static String newestDate() {
        // The highest _id is the last inserted entry, so this reads the date just saved, as stored
        // text.
        try (Cursor c = MainActivity.database.rawQuery("SELECT Date FROM Entry ORDER BY _id DESC", null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void listsNewestFirstWithPositionDateAndText() {
        // Columns are position name, date and text; newest first puts the 2014 entry on top.
        assertEquals("North Cape", row(entries, 0).get(0));
        assertTrue(row(entries, 0).get(1).contains("2014"));
        assertEquals("Robin was here", row(entries, 0).get(2));
        assertEquals("Robins Home", row(entries, 1).get(0));
        assertEquals("2", count());
    }

    @Test
    public void filterMatchesTextCategoryOrPositionAndAgainClearsIt() {
        onPage(3, R.id.imageButtonFilter).performClick();
        // The typed pattern matches one of the two entries, and the label shows 1 / 2.
        typeAndPress(dialog(), "wa%s", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Robin was here", row(entries, 0).get(2));
        assertEquals("1 / 2", count());
        // Pressing filter while a filter is on clears it without a dialog and restores the full
        // count.
        onPage(3, R.id.imageButtonFilter).performClick();
        assertEquals("2", count());
        onPage(3, R.id.imageButtonFilter).performClick();
        // Lower-case home matches an entry whose text lacks it, through its position or category.
        typeAndPress(dialog(), "home", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Robins Birthday", row(entries, 0).get(2));
        assertEquals("1 / 2", count());
    }

    @Test
    public void rowTapShowsItsPositionOnTheMap() {
        // A plain tap opens a VIEW intent with the map link of the row's position.
        entries.performItemClick(entries.getChildAt(0), 0, entries.getItemIdAtPosition(0));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(NORTH_CAPE_LINK, intent.getDataString());
    }

    @Test
    public void newEntryIsRefusedWithoutPositions() {
        // Empties Pos directly in the shared database, after which add refuses with a toast.
        MainActivity.database.execSQL("DELETE FROM Pos");
        onPage(3, R.id.imageButtonAdd).performClick();
        assertEquals(string(R.string.locfirst), toast());
    }

    @Test
    public void newEntryProposesNowOnAQuarterHourAndRefusesEmptyText() {
        onPage(3, R.id.imageButtonAdd).performClick();
        openStartedScreen();
        // The spinner offers both seeded positions.
        assertEquals(2, ((Spinner) screen.findViewById(R.id.spnPosId)).getCount());
        screen.findViewById(R.id.btnSaveEntryId).performClick();
        assertEquals(string(R.string.entryempty), toast());
        // A refused save keeps the screen open.
        assertFalse(screen.isFinishing());
        ((EditText) screen.findViewById(R.id.edtEntryId)).setText("Lunch");
        saveAndReturn();
        // Characters 14 and 15 of the stored date are the minutes: in 2020-01-02T09:30:00 they are
        // 30, and 30 % 15 is 0.
        assertEquals(0, Integer.parseInt(newestDate().substring(14, 16)) % 15);
        assertEquals("3", count());
    }

    @Test
    public void newEntryTakesPickedDateTimeAndCopiedLocationAndIsListed() {
        onPage(3, R.id.imageButtonAdd).performClick();
        openStartedScreen();
        screen.findViewById(R.id.txtDate).performClick();
        DatePickerDialog date = (DatePickerDialog) dialog();
        // Months are zero-based, so 0 is January and the stored date reads 2020-01-02.
        date.updateDate(2020, 0, 2);
        press(date, DatePickerDialog.BUTTON_POSITIVE);
        screen.findViewById(R.id.imgTime).performClick();
        TimePickerDialog time = (TimePickerDialog) dialog();
        time.updateTime(9, 30);
        // Hour and minute come from the time picker, and the seconds are stored as 00.
        press(time, TimePickerDialog.BUTTON_POSITIVE);
        assertTrue(((TextView) screen.findViewById(R.id.txtDate)).getText().toString().contains("2020"));
        ((Spinner) screen.findViewById(R.id.spnPosId)).setSelection(1);
        screen.findViewById(R.id.btnCopyLoc).performClick();
        assertEquals("North Cape", ((EditText) screen.findViewById(R.id.edtEntryId)).getText().toString());
        saveAndReturn();
        assertEquals("2020-01-02T09:30:00", newestDate());
        assertEquals("North Cape", row(entries, 0).get(0));
        assertEquals("North Cape", row(entries, 0).get(2));
        assertEquals("3", count());
    }

    @Test
    public void editChangesTheTextAndRefusesEmptyText() {
        // Kept before the edit to check that the refresh closes the cursor it replaces.
        Cursor shown = ((CursorAdapter) entries.getAdapter()).getCursor();
        contextItem(entries, 0, R.id.action_edit);
        AlertDialog dialog = dialog();
        typeAndPress(dialog, " ", AlertDialog.BUTTON_POSITIVE);
        assertEquals(string(R.string.entryempty), toast());
        assertTrue(dialog.isShowing());
        typeAndPress(dialog, "Robin was there", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Robin was there", row(entries, 0).get(2));
        assertTrue(shown.isClosed());
    }

    @Test
    public void copyOpensTheNewEntryScreenPrefilledWithTheEntry() {
        contextItem(entries, 0, R.id.action_copy);
        openStartedScreen();
        assertEquals("Robin was here", ((EditText) screen.findViewById(R.id.edtEntryId)).getText().toString());
        // The spinner is preset to the entry's position, whose row id is 2.
        assertEquals(2, ((Spinner) screen.findViewById(R.id.spnPosId)).getSelectedItemId());
        saveAndReturn();
        // substring(10) keeps the time part, which for the saved copy is expected to be 15:45:00.
        assertEquals("T15:45:00", newestDate().substring(10));
        assertEquals("3", count());
    }

    @Test
    public void deleteRemovesTheEntry() {
        contextItem(entries, 0, R.id.action_delete);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Only the older entry remains.
        assertEquals("1", count());
        assertEquals("Robins Birthday", row(entries, 0).get(2));
    }

    @Test
    public void showOnMapAndShareUseTheEntrysPosition() {
        contextItem(entries, 0, R.id.action_show);
        assertEquals(NORTH_CAPE_LINK, shadowOf(activity).getNextStartedActivity().getDataString());
        // Share sends the position name as subject and the same map link as text.
        contextItem(entries, 0, R.id.action_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("North Cape", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(NORTH_CAPE_LINK, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sanitizingReplacesEachReservedCharacterAndKeepsTheCursor() {
        // Each reserved character has one substitute: quote to apostrophe, semicolon to comma,
        // ampersand to plus, both angle brackets to hyphen and newline to full stop.
        assertEquals("a'b,c+d-e-f.g", DialogUtils.sanitizeInput("a\"b;c&d<e>f\ng"));
        EditText edit = new EditText(RuntimeEnvironment.getApplication());
        DialogUtils.addSanitizingWatcher(edit);
        edit.setText("ab");
        edit.setSelection(1);
        // The watcher rewrites the inserted semicolon, and the cursor stays after it at 2, as with
        // plain typing.
        edit.getText().insert(1, ";");
        assertEquals("a,b", edit.getText().toString());
        assertEquals(2, edit.getSelectionStart());
    }
}
