/*
 * Tests the categories page of the seeded app: sorting and counts, adding and renaming with their
 * refusals, deleting, and jumps to the Locations and Entries pages filtered to one category. Each
 * test starts the app afresh, opens tab 1 and keeps its list. A row reads as the name, then the
 * number of positions using it, and the count label shows how many categories are listed.
 */
package de.nornera.gpsdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import de.nornera.gpsdiary.pro.R;

public class CategoriesPageTest extends AppTestSupport {
    private ListView categories;

    @Before
    public void openCategories() {
        start();
        selectTab(1);
        // Looked up on this page, since other pages reuse ids.
        categories = onPage(1, R.id.lstCats);
    }

    private String count() {
        return ((TextView) onPage(1, R.id.txtCatCnt)).getText().toString();
    }

    @Test
    public void listsEachCategoryWithItsPositionCountSortedByName() {
        // Rows are sorted by name, each with how many positions use it, and the label counts four
        // rows.
        assertEquals(Arrays.asList("Home", "1"), row(categories, 0));
        assertEquals(Arrays.asList("Restaurant", "0"), row(categories, 1));
        assertEquals(Arrays.asList("Sight", "1"), row(categories, 2));
        assertEquals(Arrays.asList("Summit", "0"), row(categories, 3));
        assertEquals("4", count());
    }

    @Test
    public void addSavesANewNameAndClosesTheDialog() {
        onPage(1, R.id.imageButtonAdd).performClick();
        AlertDialog dialog = dialog();
        typeAndPress(dialog, "Bakery", AlertDialog.BUTTON_POSITIVE);
        // The dialog closes only on a valid name; Bakery sorts before Home and starts with no
        // positions.
        assertFalse(dialog.isShowing());
        assertEquals("5", count());
        assertEquals(Arrays.asList("Bakery", "0"), row(categories, 0));
    }

    @Test
    public void addRefusesAnEmptyOrExistingNameAndStaysOpen() {
        onPage(1, R.id.imageButtonAdd).performClick();
        AlertDialog dialog = dialog();
        // Spaces alone count as an empty name.
        typeAndPress(dialog, "   ", AlertDialog.BUTTON_POSITIVE);
        assertEquals(string(R.string.catempty), toast());
        assertTrue(dialog.isShowing());
        // The same dialog stays open after a refused press, ready for another try.
        typeAndPress(dialog, "Home", AlertDialog.BUTTON_POSITIVE);
        assertEquals(string(R.string.already_cat), toast());
        assertTrue(dialog.isShowing());
        assertEquals("4", count());
    }

    @Test
    public void renameShowsTheNewNameInCategoriesAndLocations() {
        contextItem(categories, 0, R.id.action_edit);
        typeAndPress(dialog(), "House", AlertDialog.BUTTON_POSITIVE);
        assertEquals("House", row(categories, 0).get(0));
        // Location rows start with the category name, so the rename shows there as well.
        assertEquals("House", row(onPage(2, R.id.lstLocs), 0).get(0));
    }

    @Test
    public void renameRefusesAnEmptyOrExistingName() {
        contextItem(categories, 0, R.id.action_edit);
        typeAndPress(dialog(), "", AlertDialog.BUTTON_POSITIVE);
        assertEquals(string(R.string.catempty), toast());
        // The test opens the edit dialog again for the second try; after both refusals, row 0 is
        // still Home.
        contextItem(categories, 0, R.id.action_edit);
        typeAndPress(dialog(), "Sight", AlertDialog.BUTTON_POSITIVE);
        assertEquals(string(R.string.already_cat), toast());
        assertEquals("Home", row(categories, 0).get(0));
    }

    @Test
    public void deleteRemovesAnUnusedCategoryOnly() {
        contextItem(categories, 0, R.id.action_delete);
        // Home is used by a position: its delete item is disabled, so no confirmation opens.
        assertNotEquals(string(R.string.delete), String.valueOf(shadowOf(dialog()).getTitle()));
        contextItem(categories, 1, R.id.action_delete);
        // Restaurant is used by no position, so the delete confirmation opens.
        assertEquals(string(R.string.delete), String.valueOf(shadowOf(dialog()).getTitle()));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("3", count());
        // With Restaurant gone, Sight moves up to index 1.
        assertEquals("Sight", row(categories, 1).get(0));
    }

    @Test
    public void showItsLocationsOpensLocationsFilteredToThatCategory() {
        // Row 2 is Sight, which one position uses.
        contextItem(categories, 2, R.id.action_showusecat);
        assertEquals(2, currentTab());
        ListView locations = onPage(2, R.id.lstLocs);
        assertEquals(1, locations.getAdapter().getCount());
        assertEquals("North Cape", row(locations, 0).get(1));
        // While a filter is on, the label reads shown over total.
        assertEquals("1 / 2", ((TextView) onPage(2, R.id.txtLocCnt)).getText().toString());
    }

    @Test
    public void showItsEntriesOpensEntriesFilteredToThatCategory() {
        // Home is used by one position, so the app switches to Entries, tab 3, showing only that
        // position's entry.
        contextItem(categories, 0, R.id.action_showuseloc);
        assertEquals(3, currentTab());
        ListView entries = onPage(3, R.id.lstEntries);
        assertEquals(1, entries.getAdapter().getCount());
        assertEquals("Robins Home", row(entries, 0).get(0));
        assertEquals("1 / 2", ((TextView) onPage(3, R.id.txtEntryCnt)).getText().toString());
    }
}
