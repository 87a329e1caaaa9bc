/*
 * Tests GetNewPosActivity as started from the Locations page. It covers the screen's response to
 * GPS off, no fix and a fix, saving a position and the result MainActivity reads from it, the map
 * link, and the origin mode that sets where distances count from. The GPS is driven through
 * Robolectric's LocationManager shadow: giveFix enables the provider and plants a last known fix.
 * open and returnResult carry the intent and the result across, since the test must start the
 * screen itself. DialogUtils.formatDuration is checked here too.
 */
package de.nornera.gpsdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import de.nornera.gpsdiary.pro.R;
import dialogs.DialogUtils;

public class GetNewPosActivityTest extends AppTestSupport {
    /**
     * The fix as displayed, in degrees, minutes and seconds to a tenth of a second.
     */
    private static final String FIX_SHOWN = "N48°51'30.1\" E002°17'40.1\"";
    private ShadowLocationManager gps;
    private ShadowActivity.IntentForResult started;
    private GetNewPosActivity screen;

    @Before
    public void startApp() {
        gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        start();
    }

    private void giveFix() {
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.858370);
        fix.setLongitude(2.294481);
        // 12.34 m is shown with one decimal, as 12.3 m.
        fix.setAccuracy(12.34f);
        // Dated five seconds before now on the realtime clock, which the screen shows as an age of
        // 5 s.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - 5_000_000_000L);
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Taps a Locations button and starts the screen it asks for. */
    private void open(int button) {
        onPage(2, button).performClick();
        started = shadowOf(activity).getNextStartedActivityForResult();
        // Both the add and the origin button open this screen with this request code.
        assertEquals(123, started.requestCode);
        screen = Robolectric.buildActivity(GetNewPosActivity.class, started.intent).setup().get();
        idle();
    }

    /** Hands the finished screen's result back to MainActivity. */
    private void returnResult() {
        assertTrue(screen.isFinishing());
        shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void gpsOffAsksForSettingsAndCancelCloses() {
        // With the provider off, the screen asks to open settings; cancel gives up with a toast
        // and finishes.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        open(R.id.imageButtonAdd);
        AlertDialog dialog = dialog();
        assertEquals(string(R.string.nogps), shadowOf(dialog).getTitle().toString());
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(string(R.string.doesntwork), toast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aFixIsShownWithAgeAndAccuracyAndEnablesSaveAndShow() {
        giveFix();
        open(R.id.imageButtonAdd);
        assertEquals(FIX_SHOWN, text(R.id.txtNewPos));
        assertEquals("Age: 5 s", text(R.id.txtAge));
        assertEquals("Accuracy: 12.3 m", text(R.id.txtAccuracy));
        assertTrue(screen.findViewById(R.id.btnSavePos).isEnabled());
        assertTrue(screen.findViewById(R.id.btnShowPos).isEnabled());
    }

    @Test
    public void noFixSaysSoAndDisablesSaveAndShow() {
        // The provider is enabled but has no last known fix.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        open(R.id.imageButtonAdd);
        assertEquals(string(R.string.nofix), text(R.id.txtNewPos));
        assertFalse(screen.findViewById(R.id.btnSavePos).isEnabled());
        assertFalse(screen.findViewById(R.id.btnShowPos).isEnabled());
    }

    @Test
    public void saveStoresTheFixAndMainActivityListsItFromThere() {
        giveFix();
        open(R.id.imageButtonAdd);
        ((EditText) screen.findViewById(R.id.edtPosName)).setText("Eiffel Tower");
        screen.findViewById(R.id.btnSavePos).performClick();
        returnResult();
        assertEquals(48.858370, MainActivity.lastLatitude, 0);
        assertEquals(2.294481, MainActivity.lastLongitude, 0);
        // After the save the new fix is the origin: useRef is false, and lastLatitude and
        // lastLongitude hold it unchanged.
        assertFalse(MainActivity.useRef);
        ListView locations = onPage(2, R.id.lstLocs);
        // Columns are category, name, use count, distance from the origin and coordinates; the
        // distance is 0.00 km because the origin is this fix.
        assertEquals(Arrays.asList("Home", "Eiffel Tower", "0", "0.00 km", FIX_SHOWN), row(locations, 0));
    }

    @Test
    public void saveRefusesAnEmptyOrExistingName() {
        giveFix();
        open(R.id.imageButtonAdd);
        screen.findViewById(R.id.btnSavePos).performClick();
        assertEquals(string(R.string.locempty), toast());
        ((EditText) screen.findViewById(R.id.edtPosName)).setText("North Cape");
        screen.findViewById(R.id.btnSavePos).performClick();
        assertEquals(string(R.string.already_loc), toast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void showOpensTheMapLinkOfTheFixAsSet() {
        selectTab(0);
        ((RadioButton) onPage(0, R.id.radOSM)).setChecked(true);
        selectTab(2);
        giveFix();
        open(R.id.imageButtonAdd);
        screen.findViewById(R.id.btnShowPos).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The link carries the coordinates as displayed, not as measured: 48.858370 shows as
        // 48°51' 30.1 seconds, which reads back as 48 + 51/60 + 30.1/3600 = 48.858361.
        assertEquals("https://www.openstreetmap.org/?mlat=48.858361&mlon=2.294472#map=19/48.858361/2.294472", intent.getDataString());
    }

    @Test
    public void originModeChoosesLastLocationForMainActivity() {
        giveFix();
        open(R.id.imageButtonGetLoc);
        // Origin mode hides the save controls and leaves only the origin choice, with the
        // reference location preselected.
        assertEquals(View.GONE, screen.findViewById(R.id.btnSavePos).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.edtPosName).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.spnCatId).getVisibility());
        assertTrue(((RadioButton) screen.findViewById(R.id.radRefLoc)).isChecked());
        ((RadioButton) screen.findViewById(R.id.radLastLoc)).setChecked(true);
        // Back on a screen above MainActivity: the system finishes it.
        screen.finish();
        // Finishing by back still returns RESULT_OK, carrying the chosen origin.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        returnResult();
        assertFalse(MainActivity.useRef);
        assertEquals(48.858370, MainActivity.lastLatitude, 0);
        // Distances now count from the fix in Paris.
        assertEquals("510.80 km", row(onPage(2, R.id.lstLocs), 0).get(3));
    }

    @Test
    public void formatDurationCoversDaysHoursMinutesSecondsAndNegative() {
        // 90061 s is 86400 + 3600 + 60 + 1. Units below the largest are padded to two digits, and
        // zero leading units are dropped, as 60 gives 1 m 00 s.
        assertEquals("1 d 01 h 01 m 01 s", DialogUtils.formatDuration(90061));
        assertEquals("2 h 00 m 05 s", DialogUtils.formatDuration(7205));
        assertEquals("1 m 00 s", DialogUtils.formatDuration(60));
        assertEquals("59 s", DialogUtils.formatDuration(59));
        // A negative value under a minute keeps its sign.
        assertEquals("-5 s", DialogUtils.formatDuration(-5));
    }
}
