/*
 * Shows a live GPS fix. The user can either save it as a named position in a category or, in
 * reference mode, choose between the last fix and a reference location, and the choice goes back
 * to the caller. onStart checks that the GPS provider is on, registers for updates and starts a
 * handler that polls the last known GPS location every second. Both sources feed
 * onLocationChanged, which updates the position, age and accuracy texts and
 * lastLatitude/lastLongitude, and enables the controls only while a fix exists. The save and map
 * buttons parse the coordinate back from the displayed text, and onStop undoes what onStart
 * registered.
 */
package de.nornera.gpsdiary;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.nornera.gpsdiary.pro.R;

import dialogs.DialogUtils;

import java.util.Locale;

/**
 * Acts as its own LocationListener, so GPS updates and the polling handler both land in
 * onLocationChanged on the main thread.
 */
public class GetNewPosActivity extends Activity implements LocationListener {

    /**
     * Obtained in checkGpsEnabled and set to null in onStop; onLocationChanged and the poll
     * handler skip their work while it is null.
     */
    private LocationManager locationManager;

    private Context context;

    /**
     * Reset to false in onCreate and onStop, so every onStart checks the GPS provider again.
     */
    private boolean gpsEnabled;

    private SQLiteDatabase database;

    private TextView posText;
    private TextView ageView;
    private TextView accuracyView;
    private Spinner categorySpinner;
    private EditText nameEdit;
    private Button saveButton;
    private Button showButton;

    private TextView originView;
    private RadioButton lastLocRadio;
    private RadioButton refLocRadio;

    /**
     * Starts from the caller's UseRef extra, follows the reference radio button, is cleared when a
     * position is saved and is returned by finish.
     */
    private boolean useRefLocation;
    /**
     * Starts from the caller's LastLat extra (0 if absent) and is overwritten by every non-null
     * fix, so finish returns either the newest fix or the caller's value.
     */
    private double lastLatitude;
    private double lastLongitude;

    private String refName;
    private boolean useGoogleMaps;

    // States
    // ------

    private void checkGpsEnabled() {
        // This is the only place the location manager is obtained, so onStart must run this check
        // before it registers for updates.
        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // With GPS off, a dialog offers the location settings. Cancelling it, by the Cancel button
        // or by dismissing it, shows a toast and finishes the activity.
        if (!gpsEnabled) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.nogps));
            builder.setMessage(getResources().getString(R.string.gosettings));
            builder.setPositiveButton(getResources().getString(R.string.settings), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // The activity stays open behind the settings screen. When it starts again,
                    // onStart repeats the check because gpsEnabled is still false.
                    startActivity(intent);
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Toast.makeText(context, getResources().getString(R.string.doesntwork), Toast.LENGTH_LONG).show();
                    finish();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Called with false in onStart and with "fix present" after every location update, so saving
     * and map viewing need a current fix.
     */
    public void setControlsEnabled(boolean enabled){
        saveButton.setEnabled(enabled);
        showButton.setEnabled(enabled);
        originView.setEnabled(enabled);
        lastLocRadio.setEnabled(enabled);
        refLocRadio.setEnabled(enabled);
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra("UseRef",useRefLocation);
        intent.putExtra("LastLat",lastLatitude);
        intent.putExtra("LastLng",lastLongitude);
        setResult(Activity.RESULT_OK,intent);

        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_new_pos);
        context = this;

        database = new GpsDiaryDbHelper(GetNewPosActivity.this).getWritableDatabase();

        Intent intent = getIntent();
        // A true GetLoc extra selects reference mode, which hides the category, name and save
        // controls and shows the origin radios labelled with refName. Otherwise the save form is
        // shown.
        boolean getRef = intent.getBooleanExtra("GetLoc",false);
        refName = intent.getStringExtra("RefName");
        useRefLocation = intent.getBooleanExtra("UseRef",false);
        useGoogleMaps = intent.getBooleanExtra("GoogleMaps",false);

        lastLatitude = intent.getDoubleExtra("LastLat",0);
        lastLongitude = intent.getDoubleExtra("LastLng",0);

        posText = findViewById(R.id.txtNewPos);
        ageView = findViewById(R.id.txtAge);
        accuracyView = findViewById(R.id.txtAccuracy);
        categorySpinner = findViewById(R.id.spnCatId);
        nameEdit = findViewById(R.id.edtPosName);
        saveButton = findViewById(R.id.btnSavePos);
        showButton = findViewById(R.id.btnShowPos);

        TextView categoryText = findViewById(R.id.txtCat);
        TextView positionText = findViewById(R.id.txtPosName);

        originView = findViewById(R.id.txtOrigin);
        RadioGroup originGroup = findViewById(R.id.rgrOrigin);
        lastLocRadio = findViewById(R.id.radLastLoc);
        refLocRadio = findViewById(R.id.radRefLoc);

        if (getRef) {
            categoryText.setVisibility(View.GONE);
            categorySpinner.setVisibility(View.GONE);
            positionText.setVisibility(View.GONE);
            nameEdit.setVisibility(View.GONE);
            originView.setVisibility(View.VISIBLE);
            originGroup.setVisibility(View.VISIBLE);
            refLocRadio.setText(refName);
            saveButton.setVisibility(View.GONE);

            setTitle(R.string.title_activity_get_pos);
            if (useRefLocation) {
                refLocRadio.setChecked(true);
                lastLocRadio.setChecked(false);
            }
            else {
                refLocRadio.setChecked(false);
                lastLocRadio.setChecked(true);
            }
        } else {
            categoryText.setVisibility(View.VISIBLE);
            categorySpinner.setVisibility(View.VISIBLE);
            positionText.setVisibility(View.VISIBLE);
            nameEdit.setVisibility(View.VISIBLE);
            originView.setVisibility(View.GONE);
            originGroup.setVisibility(View.GONE);

            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.P)
                nameEdit.requestFocus();
        }

        String [] from = new String[] {"CatName"};
        int [] to = new int[] { android.R.id.text1 };
        // Selecting _id lets getSelectedItemId return the category row id used when saving. The
        // cursor stays open for the adapter and is closed in onDestroy.
        Cursor categoriesCursor = database.rawQuery("SELECT _id, CatName FROM Cat ORDER BY CatName;", null);
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, categoriesCursor, from, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(adapter);

        // Clear name edit.
        nameEdit.setText("");
        DialogUtils.addSanitizingWatcher(nameEdit);

        // Disable controls.
        saveButton.setEnabled(false);
        // Both buttons stay disabled until the first fix arrives through onLocationChanged.
        showButton.setEnabled(false);

        // Forces the GPS check in the first onStart.
        gpsEnabled = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((SimpleCursorAdapter) categorySpinner.getAdapter()).getCursor().close();
        database.close();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Once onStop has cleared the manager, a late update no longer touches the texts. The
        // controls below are still switched according to whether a location was passed.
        if (locationManager != null) {
            if (location != null) {
                // GPS-position.
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                long age;
                // Below API 17 the age comes from the wall clock and is clamped at 0. Later
                // versions use elapsed-realtime nanoseconds, so a 3,500,000,000 ns difference
                // gives 3 seconds by integer division.
                if (Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    age = (System.currentTimeMillis() - location.getTime())/1000;
                    if (age<0)
                        age = 0;
                }
                else
                    age = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos())/1000000000;
                // -1 marks a fix without accuracy. In that case the accuracy text shows n/a
                // instead.
                float accuracy;
                if (location.hasAccuracy())
                    accuracy = location.getAccuracy();
                else
                    accuracy = -1F;
                GpsCoordinate coord = new GpsCoordinate(latitude, longitude);
                if (posText!=null)
                    posText.setText(coord.toString());
                if (ageView!=null)
                    ageView.setText(String.format(getResources().getString(R.string.age),DialogUtils.formatDuration(age)));
                if (accuracyView!=null)
                    if (location.hasAccuracy())
                        accuracyView.setText(String.format(getResources().getString(R.string.accuracy), String.format(Locale.ENGLISH, "%4.1f", accuracy)).replace(",","."));
                    else
                        accuracyView.setText(String.format(getResources().getString(R.string.accuracy), ": n/a"));

                // Kept so finish can hand the newest fix back to the caller.
                lastLatitude = latitude;
                lastLongitude = longitude;
            }
            else {
                // No GPS position.
                if (posText!=null)
                	posText.setText(getResources().getString(R.string.nofix));
                if (ageView!=null)
                    ageView.setText("");
                if (accuracyView!=null)
                    accuracyView.setText("");
            }
        }

        // Enable or disable controls.
        setControlsEnabled(location!=null);
    }

    @Override
    protected void onStart(){
        super.onStart();

        // Controls stay disabled until onLocationChanged reports a fix.
        setControlsEnabled(false);
        if (!gpsEnabled)
            checkGpsEnabled();
        if (gpsEnabled) {
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED)
                    return;
            }
            // Asks for GPS updates at most every 1000 ms or after 1 m of movement.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, this);
            // Shows the last known fix at once instead of waiting for the first update.
            new LocationPollHandler().sendMessage(new Message());
        }

        refLocRadio.setOnCheckedChangeListener(new CheckedChangeListener());
        saveButton.setOnClickListener(new SavePositionClickListener());
        showButton.setOnClickListener(new OpenMapClickListener());
        // This poll starts whether or not GPS is enabled. Its handler stops rescheduling once
        // locationManager is null or location permission is missing.
        new LocationPollHandler().sendMessage(new Message());
    }

    @Override
    protected void onStop() {
        super.onStop();

        refLocRadio.setOnCheckedChangeListener(null);
        saveButton.setOnClickListener(null);
        showButton.setOnClickListener(null);
        // Clearing the manager also ends every poll chain at its next tick, because the handler
        // reschedules only while the field is set.
        locationManager.removeUpdates(this);
        locationManager = null;
        gpsEnabled = false;
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    // Listener and handler
    // --------------------

    class LocationPollHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Without fine location permission the handler returns without rescheduling, so
            // polling ends.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED)
                    return;
            }
            // Passes the last known GPS location to onLocationChanged, where null shows the no-fix
            // text, then queues itself again one second later.
            if (locationManager!=null) {
                Location lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                onLocationChanged(lastLocation);
                sendMessageDelayed(new Message(), 1000);
            }
        }
    }

    private class SavePositionClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // This is the _id of the selected Cat row, because the adapter's cursor selects _id.
            long catId = categorySpinner.getSelectedItemId();
            // Rebuilds the coordinate from the text that onLocationChanged wrote with
            // GpsCoordinate.toString.
            GpsCoordinate coord = new GpsCoordinate(posText.getText().toString());
            String locName = nameEdit.getText().toString().trim();
            // A name that is empty after trimming is rejected with the locempty toast, and nothing
            // is inserted.
            if (!locName.equals("")) {

                long locId = GpsDiaryDbHelper.insertPosition(database, catId,
                        coord.getLatitude(), coord.getLongitude(), locName);

                // A result of -1 from insertPosition shows the already_loc message and keeps the
                // screen open.
                if (locId != -1) {
                    // Clearing the flag makes the caller use the last location rather than the
                    // reference after a save.
                    useRefLocation = false;
                    finish();
                }
                else
                    Toast.makeText(context,R.string.already_loc,Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(getApplicationContext(), R.string.locempty, Toast.LENGTH_LONG).show();
        }
    }

    private class OpenMapClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            GpsCoordinate coord = new GpsCoordinate(posText.getText().toString());
            // Six decimals with Locale.ENGLISH keep a dot as decimal separator in the link, so
            // 48.1372801 becomes "48.137280".
            String latString = String.format(Locale.ENGLISH,"%.6f", coord.getLatitude());
            String lngString = String.format(Locale.ENGLISH,"%.6f", coord.getLongitude());

            // Create map link.
            String mapLink;
            // The Google Maps link joins latitude and longitude with an encoded comma (%2C). The
            // OpenStreetMap link puts them in the marker query and in the map fragment at zoom 19.
            if (useGoogleMaps)
                mapLink = "https://www.google.com/maps/search/?api=1&query=%LAT%%2C%LNG%".replace("%LAT%", latString).replace("%LNG%", lngString);
            else
                mapLink = "https://www.openstreetmap.org/?mlat=%LAT%&mlon=%LNG%#map=19/%LAT%/%LNG%".replace("%LAT%", latString).replace("%LNG%", lngString);

            // Open map on current position.
            Intent mapIntent = new Intent(Intent.ACTION_VIEW);
            mapIntent.setData(Uri.parse(mapLink));
            // Any failure to open the link, such as no app handling it, is printed and otherwise
            // ignored.
            try {
                startActivity(mapIntent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only the reference radio drives the flag. The radio group keeps the two buttons
            // exclusive, so unchecking it means the last location is used.
            if (buttonView==refLocRadio)
                useRefLocation = isChecked;
        }
    }
}
