/*
 * Exercises the Locations tab, which is page 2: the list of positions with its count, the filter
 * dialog, the manual-add dialog and each context-menu action. Adding a position or setting a
 * reference changes the origin that distances are measured from, and that reorders the rows, so
 * several tests check row 0 after such a step. Map and share actions are checked through the
 * intents the activity starts.
 */
package de.nornera.gpsdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import de.nornera.gpsdiary.pro.R;

public class LocationsPageTest extends AppTestSupport {
    /**
     * A Google Maps search link that joins latitude and longitude with an encoded comma, %2C.
     */
    private static final String HOME_LINK = "https://www.google.com/maps/search/?api=1&query=47.123456%2C8.654321";
    private ListView locations;

    @Before
    public void openLocations() {
        start();
        locations = onPage(2, R.id.lstLocs);
    }

    private String count() {
        // The count shows the total, or "shown / total" while a filter is on.
        return ((TextView) onPage(2, R.id.txtLocCnt)).getText().toString();
    }

    /** Opens the manual-add dialog, fills latitude, longitude and name, and presses Save. */
    private AlertDialog addManually(String latitude, String longitude, String name) {
        // The dialog's three edit fields are taken in order: latitude, longitude, name.
        onPage(2, R.id.imageButtonManual).performClick();
        AlertDialog dialog = dialog();
        List<EditText> edits = edits(dialog);
        edits.get(0).setText(latitude);
        edits.get(1).setText(longitude);
        edits.get(2).setText(name);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        return dialog;
    }

    @Test
    public void listsPositionsByDistanceWithCategoryNameEntriesDistanceAndCoordinate() {
        // The columns are category, name, number of entries, distance from the origin and the
        // formatted coordinate. The rows are sorted by distance, nearest first.
        assertEquals(Arrays.asList("Home", "Robins Home", "1", "1156.46 km", "N47°07'24.4\" E008°39'15.6\""), row(locations, 0));
        assertEquals(Arrays.asList("Sight", "North Cape", "1", "2306.78 km", "N71°10'15.7\" E025°46'59.4\""), row(locations, 1));
        assertEquals("2", count());
    }

    @Test
    public void filterMatchesCategoryOrNameAndAgainClearsIt() {
        onPage(2, R.id.imageButtonFilter).performClick();
        // The % works as a wildcard, so Si%g matches the category Sight, not just names.
        typeAndPress(dialog(), "Si%g", AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, locations.getAdapter().getCount());
        assertEquals("North Cape", row(locations, 0).get(1));
        assertEquals("1 / 2", count());

        // Pressing the filter button while a filter is on clears it without opening a dialog.
        onPage(2, R.id.imageButtonFilter).performClick();
        assertEquals("2", count());

        onPage(2, R.id.imageButtonFilter).performClick();
        // Lower-case robin still matches Robins Home.
        typeAndPress(dialog(), "robin", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Robins Home", row(locations, 0).get(1));
        assertEquals("1 / 2", count());
    }

    @Test
    public void manualAddRefusesBadCoordinatesAndNamesAndStaysOpen() {
        // Latitude must lie within ±90 and longitude within ±180. On any refusal a toast explains
        // it and the dialog stays open for correction.
        AlertDialog dialog = addManually("90.5", "8", "Somewhere");
        assertEquals(string(R.string.latwrong), toast());
        assertTrue(dialog.isShowing());
        addManually("45", "-180.5", "Somewhere");
        assertEquals(string(R.string.longwrong), toast());
        // A name made only of spaces counts as empty.
        addManually("45", "8", " ");
        assertEquals(string(R.string.locempty), toast());
        // A name already used by another position is refused.
        dialog = addManually("45", "8", "North Cape");
        assertEquals(string(R.string.already_loc), toast());
        assertTrue(dialog.isShowing());
        assertEquals("2", count());
    }

    @Test
    public void manualAddSavesAndMakesThePositionTheOrigin() {
        // A saved position becomes the last location and useRef is turned off, so it is the
        // origin: it shows in the first row, at 0.00 km, with no entries, in the Home category.
        AlertDialog dialog = addManually("-33.856784", "151.215297", "Opera House");
        assertFalse(dialog.isShowing());
        assertEquals("3", count());
        assertEquals(-33.856784, MainActivity.lastLatitude, 0);
        assertEquals(151.215297, MainActivity.lastLongitude, 0);
        assertFalse(MainActivity.useRef);
        assertEquals(Arrays.asList("Home", "Opera House", "0", "0.00 km", "S33°51'24.4\" E151°12'55.1\""), row(locations, 0));
    }

    @Test
    public void editChangesNameAndCategoryAndRefusesAnExistingName() {
        contextItem(locations, 0, R.id.action_edit);
        // The duplicate name is refused and the same dialog stays open, so dialog() below returns
        // it again.
        typeAndPress(dialog(), "North Cape", AlertDialog.BUTTON_POSITIVE);
        assertEquals(string(R.string.already_loc), toast());
        AlertDialog dialog = dialog();
        List<EditText> edits = edits(dialog);
        // The category spinner is the second child of the layout that holds the last edit field;
        // index 2 is Sight.
        Spinner categories = (Spinner) ((ViewGroup) edits.get(edits.size() - 1).getParent()).getChildAt(1);
        categories.setSelection(2);
        typeAndPress(dialog, "Robins Sight", AlertDialog.BUTTON_POSITIVE);
        // The row stays first, since only its name and category changed.
        assertEquals(Arrays.asList("Sight", "Robins Sight"), row(locations, 0).subList(0, 2));
    }

    @Test
    public void deleteRemovesOnlyAPositionWithoutEntries() {
        contextItem(locations, 0, R.id.action_delete);
        // Robins Home has an entry: its delete item is disabled, so no confirmation opens.
        assertNotEquals(string(R.string.delete), String.valueOf(shadowOf(dialog()).getTitle()));
        // Near Home has no entries and, as the new origin, comes first, so the second delete hits
        // it.
        addManually("47.2", "8.7", "Near Home");
        contextItem(locations, 0, R.id.action_delete);
        assertEquals(string(R.string.delete), String.valueOf(shadowOf(dialog()).getTitle()));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("2", count());
        // Robins Home is first again, as the position closest to the origin.
        assertEquals("Robins Home", row(locations, 0).get(1));
    }

    @Test
    public void setAsReferenceMakesThePositionTheOrigin() {
        // Row 1 is North Cape. Choosing it stores it as the reference and switches useRef on, so
        // it moves to row 0 at 0.00 km.
        contextItem(locations, 1, R.id.action_setref);
        assertEquals("North Cape", MainActivity.refName);
        assertEquals(71.171028, MainActivity.refLatitude, 0);
        assertEquals(25.783167, MainActivity.refLongitude, 0);
        assertTrue(MainActivity.useRef);
        assertEquals(Arrays.asList("North Cape", "0.00 km"), Arrays.asList(row(locations, 0).get(1), row(locations, 0).get(3)));
    }

    @Test
    public void showOnMapAndRowTapOpenTheMapLink() {
        contextItem(locations, 0, R.id.action_show);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(HOME_LINK, intent.getDataString());
        // Tapping a row opens the same link as the Show action.
        locations.performItemClick(locations.getChildAt(0), 0, locations.getItemIdAtPosition(0));
        assertEquals(HOME_LINK, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void shareSendsTheNameAndTheLink() {
        contextItem(locations, 0, R.id.action_share);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("Robins Home", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(HOME_LINK, intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void showItsEntriesOpensEntriesFilteredToThatPosition() {
        // Switches to the Entries tab, filtered to North Cape's one entry out of two.
        contextItem(locations, 1, R.id.action_showuseloc);
        assertEquals(3, currentTab());
        ListView entries = onPage(3, R.id.lstEntries);
        assertEquals(1, entries.getAdapter().getCount());
        assertEquals("North Cape", row(entries, 0).get(0));
        assertEquals("1 / 2", ((TextView) onPage(3, R.id.txtEntryCnt)).getText().toString());
    }
}
