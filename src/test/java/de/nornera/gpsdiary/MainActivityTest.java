/*
 * Covers MainActivity as a whole: startup with its tab strip and seeded data, the
 * location-permission dialog and its two buttons, and the settings-dialog text for each permission
 * type. It also tests the Settings radios that change the distance unit, the map service and the
 * origin. The last test checks that these settings outlive both a recreate and a full restart;
 * before starting again it resets the static fields that MainActivity keeps them in.
 */
package de.nornera.gpsdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import de.nornera.gpsdiary.pro.R;
import dialogs.DialogUtils;

public class MainActivityTest extends AppTestSupport {

    @Test
    public void startShowsTitleTabsAndSeededLocationsAndTabTapSwitches() {
        start();
        // The title carries the version.
        assertEquals("GPS Diary (v9.1)", activity.getTitle().toString());
        // The strip is the first child of sliding_tabs and holds one TextView per tab.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        String[] titles = {"Settings", "Categories", "Locations", "Entries"};
        assertEquals(4, strip.getChildCount());
        for (int i = 0; i < 4; i++)
            assertEquals(titles[i], ((TextView) strip.getChildAt(i)).getText().toString());
        // The app opens on the Locations tab.
        assertEquals(2, currentTab());
        ListView locations = onPage(2, R.id.lstLocs);
        assertEquals("Robins Home", row(locations, 0).get(1));
        assertEquals("North Cape", row(locations, 1).get(1));

        selectTab(3);
        assertEquals(3, currentTab());
        assertEquals("2", ((TextView) onPage(3, R.id.txtEntryCnt)).getText().toString());
    }

    @Test
    public void tabStripDrawsTheColoursSetForIndicatorAndDividers() {
        start();
        SlidingTabStrip strip = (SlidingTabStrip) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        // Distinct colours make each drawn shape identifiable in the recorded list.
        strip.setSelectedIndicatorColors(Color.RED);
        strip.setDividerColors(Color.BLUE);
        List<Integer> colours = new ArrayList<>();
        // This canvas only records the paint colour of every rectangle and line, in drawing order.
        strip.onDraw(new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                colours.add(paint.getColor());
            }

            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                colours.add(paint.getColor());
            }
        });
        // The indicator, the bottom border, then one divider between each two titles.
        assertEquals(Color.RED, (int) colours.get(0));
        // Index 1, the bottom border, is not checked.
        assertEquals(Color.BLUE, (int) colours.get(2));
    }

    @Test
    @Config(qualifiers = "de")
    public void theDatabaseIsSeededInTheDeviceLanguage() {
        start();
        ListView locations = onPage(2, R.id.lstLocs);
        // With German resources, the seeded category and position names are translated, and so is
        // the reference name.
        assertEquals(Arrays.asList("Zuhause", "Robins Zuhause"), row(locations, 0).subList(0, 2));
        assertEquals("Robins Zuhause", MainActivity.refName);
    }

    @Test
    public void missingLocationPermissionAsksAndCancelHidesGpsButtons() {
        startWithoutPermission();
        AlertDialog dialog = dialog();
        // With the permission missing, this dialog comes up at start.
        assertEquals("This app needs the location permission. Please grant it in the app settings.",
                shadowOf(dialog).getMessage().toString());
        // Cancelling hides the add and get-location buttons as INVISIBLE, which keeps their space
        // in the layout.
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(string(R.string.nolocpermission), toast());
        assertFalse(MainActivity.hasLocationPermission);
        assertEquals(View.INVISIBLE, onPage(2, R.id.imageButtonAdd).getVisibility());
        assertEquals(View.INVISIBLE, onPage(2, R.id.imageButtonGetLoc).getVisibility());
    }

    @Test
    public void grantedPermissionShowsNoDialogAndGpsButtons() {
        start();
        // No dialog of any kind is shown.
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertEquals(View.VISIBLE, onPage(2, R.id.imageButtonAdd).getVisibility());
        assertEquals(View.VISIBLE, onPage(2, R.id.imageButtonGetLoc).getVisibility());
    }

    @Test
    public void settingsButtonOpensThisAppsDetails() {
        startWithoutPermission();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The intent targets this app's own package through a package: URI.
        assertEquals("package:de.nornera.gpsdiary.pro", intent.getDataString());
    }

    @Test
    public void settingsDialogNamesStorageLocationOrBoth() {
        start();
        String[] expected = {"storage", "location", "storage and location"};
        // Types 1, 2 and 3 name storage, location and both; expected is indexed by type - 1.
        for (int type = 1; type <= 3; type++) {
            DialogUtils.showSettingsDialog(activity, type, null);
            assertEquals("This app needs the " + expected[type - 1] + " permission. Please grant it in the app settings.",
                    shadowOf(dialog()).getMessage().toString());
        }
    }

    @Test
    public void milesRadioMakesLocationRowsShowMiles() {
        start();
        selectTab(0);
        ((RadioButton) onPage(0, R.id.radMiles)).setChecked(true);
        assertFalse(MainActivity.useKilometers);
        selectTab(2);
        // Row 0's distance of 1156.46 km divided by 1.609344 gives 718.59 mi.
        assertEquals("718.59 mi", row(onPage(2, R.id.lstLocs), 0).get(3));
    }

    @Test
    public void openStreetMapRadioMakesMapLinksOpenStreetMaps() {
        start();
        selectTab(0);
        ((RadioButton) onPage(0, R.id.radOSM)).setChecked(true);
        selectTab(2);
        ListView locations = onPage(2, R.id.lstLocs);
        locations.performItemClick(locations.getChildAt(0), 0, locations.getItemIdAtPosition(0));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The OpenStreetMap link puts the marker at mlat/mlon and centres the map on it at zoom
        // 19.
        assertEquals("https://www.openstreetmap.org/?mlat=47.123456&mlon=8.654321#map=19/47.123456/8.654321",
                intent.getDataString());
    }

    @Test
    public void lastLocationRadioMovesTheOrigin() {
        start();
        selectTab(0);
        ((RadioButton) onPage(0, R.id.radLastLoc)).setChecked(true);
        // Choosing the last location turns useRef off.
        assertFalse(MainActivity.useRef);
        selectTab(2);
        // From the default last location in Munich instead of the reference location.
        assertEquals("246.18 km", row(onPage(2, R.id.lstLocs), 0).get(3));
    }

    @Test
    public void settingsSurviveARestartAndTheOpenTabARecreate() {
        start();
        contextItem(onPage(2, R.id.lstLocs), 1, R.id.action_setref);
        selectTab(0);
        ((RadioButton) onPage(0, R.id.radMiles)).setChecked(true);
        ((RadioButton) onPage(0, R.id.radOSM)).setChecked(true);
        selectTab(3);
        // A recreate must keep the Entries tab open.
        controller.recreate();
        activity = controller.get();
        idle();
        assertEquals(3, currentTab());

        // This is a full stop and a fresh activity. The static fields are first set to other
        // values, so the assertions can only pass if the settings are read back from storage.
        controller.pause().stop().destroy();
        MainActivity.useKilometers = true;
        MainActivity.useGoogleMaps = true;
        MainActivity.refName = null;
        MainActivity.refLatitude = 0;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        assertFalse(MainActivity.useKilometers);
        assertFalse(MainActivity.useGoogleMaps);
        // The reference chosen before the restart is restored, with useRef on.
        assertTrue(MainActivity.useRef);
        assertEquals("North Cape", MainActivity.refName);
        assertEquals(71.171028, MainActivity.refLatitude, 0);
    }
}
