/*
 * Drives the Settings tab's export and import buttons end to end under Robolectric. Each button
 * starts a file picker, the test answers it with a fresh file, and the background task that
 * follows is held in a paused executor until runTask releases it. Export tests read the file back.
 * Import tests write the file first, confirm the dialog, and then check toasts, the counts on each
 * tab and single rows through GpsDiaryDbHelper. The seeded data of four categories, two positions
 * and two entries is the baseline that every assertion measures against.
 */
package de.nornera.gpsdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import de.nornera.gpsdiary.pro.R;

public class ImportExportTest extends AppTestSupport {
    /**
     * This is the CSV export of the seeded data. Each category line is followed by its positions
     * and each position line by its entries, so Restaurant and Summit, which have no positions,
     * stand alone.
     */
    private static final String EXPORT = "C;Home\nP;47.123456;8.654321;Robins Home\nE;2007-09-17T12:00:00;Robins Birthday\n"
            + "C;Restaurant\nC;Sight\nP;71.171028;25.783167;North Cape\nE;2014-06-14T15:45:00;Robin was here\nC;Summit\n";
    /**
     * Holds AsyncTask work until runAll is called, which lets a test act, such as cancelling,
     * before the task runs.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private File file;

    @Before
    public void openSettings() throws Exception {
        // Installed before start so that the app's tasks use this executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        File folder = new File("target/import-export");
        folder.mkdirs();
        // A new file name for each test keeps one test from reading another test's export.
        file = new File(folder, "gpsdiary-" + System.nanoTime());
        start();
        selectTab(0);
    }

    /** Presses a Settings button and answers its picker with the test file. */
    private void pick(int button, int requestCode) {
        onPage(0, button).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, picker.requestCode);
        // Hands the picker back a file URI, as if the user had chosen the test file.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    private void runTask() {
        // The background work must run first; idle then delivers what it posted to the main
        // thread, such as the toast.
        background.runAll();
        idle();
    }

    private String exported() throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private void importFile(String content) throws Exception {
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        pick(R.id.btnImport, 789);
        AlertDialog confirm = dialog();
        // The import asks for confirmation before it touches the tables.
        assertEquals(string(R.string.doimport), shadowOf(confirm).getTitle().toString());
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        runTask();
    }

    /** The count on a tab; the Settings tab keeps the Categories page open beside it. */
    private String countOn(int tab, int id) {
        if (tab > 1)
            selectTab(tab);
        return ((TextView) onPage(tab, id)).getText().toString();
    }

    @Test
    public void csvExportWritesCategoriesPositionsAndEntries() throws Exception {
        pick(R.id.btnExport, 101);
        runTask();
        // The file must match byte for byte, so line order and line endings are part of the
        // format.
        assertEquals(EXPORT, exported());
        assertEquals("File created.", toast());
    }

    @Test
    public void gpxExportWritesEveryPositionAsAnEscapedWaypoint() throws Exception {
        // The name holds &, ' and <>, each of which XML must escape.
        GpsDiaryDbHelper.insertPosition(MainActivity.database, 3, 51.5, -0.25, "Tom & Jerry's <Bar>");
        pick(R.id.btnExportGPX, 102);
        runTask();
        String gpx = exported();
        assertTrue(gpx.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n<gpx\n"));
        // The name tag is upper-cased and cut to ten characters before escaping, so "TOM & JERR"
        // becomes "TOM &amp; JERR". The cmt and desc tags keep the full escaped text.
        assertTrue(gpx.contains("<wpt lat=\"51.5\" lon=\"-0.25\">\n<name>TOM &amp; JERR</name>\n"
                + "<cmt>Tom &amp; Jerry&apos;s &lt;Bar&gt;</cmt>\n<desc>Tom &amp; Jerry&apos;s &lt;Bar&gt;</desc>\n"));
        assertTrue(gpx.contains("<wpt lat=\"71.171028\" lon=\"25.783167\">\n<name>NORTH CAPE</name>"));
        assertTrue(gpx.contains("<name>ROBINS HOM</name>\n<cmt>Robins Home</cmt>"));
        assertTrue(gpx.endsWith("</wpt>\n\n</gpx>\n"));
        assertEquals("File created.", toast());
    }

    @Test
    public void kmlExportWritesEveryPositionAsAnEscapedPlacemark() throws Exception {
        GpsDiaryDbHelper.insertPosition(MainActivity.database, 3, 51.5, -0.25, "Tom & Jerry's <Bar>");
        pick(R.id.btnExportKML, 103);
        runTask();
        String kml = exported();
        assertTrue(kml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n"));
        // Placemark ids are zero-padded to five digits, and the coordinates follow KML's
        // longitude, latitude, altitude order.
        assertTrue(kml.contains("  <Placemark id =\"00000\">\n    <name>Tom &amp; Jerry&apos;s &lt;Bar&gt;</name>\n"
                + "    <description>Tom &amp; Jerry&apos;s &lt;Bar&gt;</description>\n    <Point>\n"
                + "      <coordinates>-0.25,51.5,0</coordinates>\n"));
        assertTrue(kml.contains("<Placemark id =\"00002\">\n    <name>Robins Home</name>"));
        assertTrue(kml.contains("<coordinates>25.783167,71.171028,0</coordinates>"));
        assertTrue(kml.endsWith("</Document>\n</kml>\n"));
    }

    @Test
    public void importOfAnExportGivesTheSameRowsBackAndRefreshesEveryList() throws Exception {
        // Every entry is altered first. The re-export must still match EXPORT, which proves that
        // the import replaces rows rather than keeping them.
        MainActivity.database.execSQL("UPDATE Entry SET EntryText = 'changed'");
        importFile(EXPORT);
        assertEquals(string(R.string.importdone), toast());
        pick(R.id.btnExport, 101);
        runTask();
        assertEquals(EXPORT, exported());
        assertEquals("4", countOn(1, R.id.txtCatCnt));
        assertEquals("2", countOn(2, R.id.txtLocCnt));
        assertEquals("2", countOn(3, R.id.txtEntryCnt));
    }

    @Test
    public void importReadsTheFormatWithIds() throws Exception {
        // This form carries ids: position lines refer to category ids and entry lines to position
        // ids. The entry text after the last separator keeps its own semicolon.
        importFile("C;7;Lake\nC;9;Peak\nP;3;9;46.5;7.9;Eiger\nE;5;3;2021-07-01T08:00:00;Climbed; at last\n");
        assertEquals(string(R.string.importdone), toast());
        assertEquals("2", countOn(1, R.id.txtCatCnt));
        // Position 3 was filed under category 9, which is Peak.
        assertEquals("Peak", GpsDiaryDbHelper.getPositionCategoryName(MainActivity.database, 3));
        assertEquals("Climbed; at last", GpsDiaryDbHelper.getEntryText(MainActivity.database, 5));
        assertEquals("1", countOn(3, R.id.txtEntryCnt));
    }

    @Test
    public void importRefusesAnEmptyFileOrAnUnknownLineAndKeepsTheData() throws Exception {
        // None of these failing imports changes the stored rows, as the counts at the end check.
        importFile("");
        assertEquals("Invalid file format.", toast());
        importFile("C;Home\nX;what\n");
        assertEquals("Invalid file format.", toast());
        // A decimal comma is refused, and the toast quotes the offending value.
        importFile("C;Home\nP;47,5;8,6;Lake\n");
        assertTrue(toast().contains("47,5"));
        assertEquals("4", countOn(1, R.id.txtCatCnt));
        assertEquals("2", countOn(2, R.id.txtLocCnt));
        assertEquals("2", countOn(3, R.id.txtEntryCnt));
    }

    @Test
    public void importSkipsBlankLinesAndKeepsEmptyLastFields() throws Exception {
        // Blank lines are skipped, and a line that ends in a separator gives an empty name or
        // text, not a missing field.
        importFile("C;Home\n\nP;47.5;8.6;\nE;2020-01-01T10:00:00;\n\n");
        assertEquals(string(R.string.importdone), toast());
        assertEquals("", GpsDiaryDbHelper.getPositionName(MainActivity.database, 1));
        assertEquals("", GpsDiaryDbHelper.getEntryText(MainActivity.database, 1));
    }

    @Test
    public void exportEscapesLineBreaksAndSemicolonsAndAnImportGivesThemBack() throws Exception {
        GpsDiaryDbHelper.updateCategoryName(MainActivity.database, 1, "Home; sweet");
        GpsDiaryDbHelper.insertEntry(MainActivity.database, 1, "2020-01-01T10:00:00", "Rain;\nthen sun \\o/");
        pick(R.id.btnExport, 101);
        runTask();
        String export = exported();
        // On export a semicolon becomes \s, a line break becomes \n and a backslash becomes \\, so
        // no field can contain the separator or end a line.
        assertTrue(export.startsWith("C;Home\\s sweet\n"));
        assertTrue(export.contains("\nE;2020-01-01T10:00:00;Rain\\s\\nthen sun \\\\o/\n"));
        importFile(export);
        assertEquals(string(R.string.importdone), toast());
        assertEquals("Home; sweet", GpsDiaryDbHelper.getCategoryName(MainActivity.database, 1));
        assertEquals("Rain;\nthen sun \\o/", GpsDiaryDbHelper.getEntryText(MainActivity.database, 2));
    }

    @Test
    public void cancellingTheImportWipesTheTables() throws Exception {
        Files.write(file.toPath(), EXPORT.getBytes(StandardCharsets.UTF_8));
        pick(R.id.btnImport, 789);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Cancels from the progress dialog while the queued task has not yet run.
        press((ProgressDialog) dialog(), ProgressDialog.BUTTON_NEGATIVE);
        runTask();
        assertEquals(string(R.string.importcancelled), toast());
        // The tables are emptied and not restored, so neither the file's rows nor the old data
        // remain.
        assertEquals(0, GpsDiaryDbHelper.countCategories(MainActivity.database));
        assertEquals(0, GpsDiaryDbHelper.countPositions(MainActivity.database));
        assertEquals("0", countOn(1, R.id.txtCatCnt));
    }
}
