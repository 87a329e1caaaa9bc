/*
 * Hosts the tabbed main screen and keeps app-wide state in public static fields that pages and
 * tasks read: the database, preferences, last and reference coordinates, unit and map choices,
 * filters, the CSV file and permission flags. onCreate loads these from private preferences, and
 * onDestroy writes them back and closes the database. onStart rechecks permissions on every start
 * and shows or enables page buttons to match. onActivityResult takes the position screen's result,
 * refreshes the created pages and starts import or export tasks for files the user picked.
 */
package de.nornera.gpsdiary;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.nornera.gpsdiary.pro.R;

import callbacks.RefreshCallback;
import dialogs.DismissListener;
import dialogs.DialogUtils;

import java.io.File;
import java.util.Locale;

public class MainActivity extends FragmentActivity implements DismissListener, RefreshCallback {

	/**
	 * Opened in onCreate and closed in onDestroy. Being static, it stays reachable by other
	 * classes after the activity is destroyed.
	 */
	public static SQLiteDatabase database;
    /**
     * Replaced by a new fragment in every onCreate. Its page fields are null until those pages
     * exist, which is why each refresh checks them.
     */
    public static SlidingTabsBasicFragment tabsFragment;
    public static SharedPreferences preferences;
    public static double lastLatitude;
    public static double lastLongitude;
    public static double refLatitude;
    public static double refLongitude;
    public static String refName;
    public static boolean useRef;
    public static boolean useKilometers;
    public static boolean useGoogleMaps;

    /**
     * Both filter texts are reset to null in each onCreate, so filters do not survive a restart.
     */
    public static String filterText;
    public static boolean filterByCategory;
    public static int entryFilterType;
    public static String entryFilterText;

    /**
     * Null from API 33 on, and otherwise GpsDiary/gpsdiary.csv under the chosen top folder.
     */
    public static File csvFile;
    /**
     * Set in onStart and cleared again in onDismissed when the settings dialog is dismissed.
     */
    public static boolean hasLocationPermission;
    public static boolean hasStoragePermission;
    private Context context;

    // Callbacks and receivers
    // -----------------------

    @Override
    public void onRefresh() {
        // Refreshes only the pages that already exist. Unlike onActivityResult, this assumes
        // tabsFragment is set.
        if (tabsFragment.categoriesPage!=null)
            tabsFragment.categoriesPage.refresh(database);
        if (tabsFragment.locationsPage!=null)
            tabsFragment.locationsPage.refreshList(database, filterText, filterByCategory);
        if (tabsFragment.entriesPage!=null)
            tabsFragment.entriesPage.refreshList(database, entryFilterText, entryFilterType);
    }

    @Override
    public void onDismissed(int type) {
        // The type codes follow onStart: 3 means both permissions are missing, 2 location only and
        // 1 storage only. Type 3 enters both branches and shows two toasts.
        if (type==3 || type==2) {
            hasLocationPermission = false;
            Toast.makeText(context, R.string.nolocpermission, Toast.LENGTH_SHORT).show();
        }
        if (type==3 || type==1) {
            hasStoragePermission = false;
            Toast.makeText(context, R.string.nostoragepermission, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reads the same UseRef, LastLat and LastLng extras that GetNewPosActivity.finish puts,
        // without checking resultCode.
        if (requestCode==123) {
            if (data==null) {
                Toast.makeText(context, "Internal error (No data).", Toast.LENGTH_LONG).show();
                return;
            }
            useRef = data.getBooleanExtra("UseRef",false);
            lastLatitude = data.getDoubleExtra("LastLat",0);
            lastLongitude = data.getDoubleExtra("LastLng",0);
        }
        // Codes 123 and 456 both refresh every created page with the current filters.
        if (requestCode==123 || requestCode==456) {
            if (tabsFragment != null) {
                if (tabsFragment.categoriesPage != null)
                    tabsFragment.categoriesPage.refresh(database);
                if (tabsFragment.locationsPage != null)
                    tabsFragment.locationsPage.refreshList(database, filterText, filterByCategory);
                if (tabsFragment.entriesPage != null)
                    tabsFragment.entriesPage.refreshList(database, entryFilterText, entryFilterType);
            }
        }

        // User has picked a file for import.
        if (requestCode==789 && resultCode==RESULT_OK) {
            if (data==null) {
                Toast.makeText(context, "Internal error (No data).", Toast.LENGTH_LONG).show();
                return;
            }
            // Import starts only after the user confirms. The picked document's URI string is
            // passed to ImportCsvTask.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.doimport);
            builder.setMessage(R.string.importmsg);
            builder.setPositiveButton(R.string.importt, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    new ImportCsvTask(context, MainActivity.this, data.getDataString()).execute();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }

        // User has picked a file for CSV export.
        if (requestCode==101) {
            // With no data no export starts. The result code is not checked for the three export
            // requests.
            if (data==null)
                return;
            new ExportCsvTask(context, data.getDataString()).execute();
        }

        // User has picked a file for GPX export.
        if (requestCode==102) {
            if (data==null)
                return;
            new GpxExportTask(context, data.getDataString()).execute();
        }

        // User has picked a file for KML export.
        if (requestCode==103) {
            if (data==null)
                return;
            new KmlExportTask(context, data.getDataString()).execute();
        }
    }

    // Lifecycle events
    // ----------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
        context = this;

        final String versionNumber = "v9.1";
		setTitle(getString(R.string.app_name)+" ("+versionNumber+")");
		
        // Add our own content fragment.
		int activeTab;
		// A fresh launch opens tab index 2. A recreation reopens the page saved by
		// onSaveInstanceState.
		if (savedInstanceState==null)
			activeTab = 2;
		else
			activeTab = savedInstanceState.getInt("Tab");
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		tabsFragment = new SlidingTabsBasicFragment(activeTab);
		fragmentTransaction.replace(R.id.gpsdiary_content_fragment, tabsFragment);
		fragmentTransaction.commit();

		database = new GpsDiaryDbHelper(this).getWritableDatabase();

        // Get data.
        preferences = getPreferences(MODE_PRIVATE);
        // Coordinates are stored as strings written with "%.6f" in onDestroy and parsed back here.
        // The fixed defaults apply until the first save.
        lastLatitude = Double.parseDouble(preferences.getString("LastLat", "48.137280"));
        lastLongitude = Double.parseDouble(preferences.getString("LastLng", "11.575806"));
        refLatitude = Double.parseDouble(preferences.getString("RefLat","54.543889"));
        refLongitude = Double.parseDouble(preferences.getString("RefLng","-2.944333"));

        // The default reference name depends on the device language (de, es, fr, otherwise the
        // English text). A stored RefName always wins.
        if (Locale.getDefault().getLanguage().equals("de"))
            refName = preferences.getString("RefName","Robins Zuhause"); // German
        else if (Locale.getDefault().getLanguage().equals("es"))
            refName = preferences.getString("RefName","Casa de Robin"); // Spanish
        else if (Locale.getDefault().getLanguage().equals("fr"))
            refName = preferences.getString("RefName","Chez-soi de Robin"); // French
        else
            refName = preferences.getString("RefName","Robins Home"); // Default

        // All three switches default to true on first run.
        useRef = preferences.getBoolean("UseRef", true);
	    useKilometers = preferences.getBoolean("Km",true);
	    useGoogleMaps = preferences.getBoolean("GoogleMaps",true);

        filterText = null;
        entryFilterText = null;

        // CSV file for import and export.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)
            csvFile = null;
        else {
            // API 30 to 32 use the public Documents folder, and older versions use the external
            // storage root.
            File topFolder;
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.R)
                topFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            else
                topFolder = Environment.getExternalStorageDirectory();
            File gpsDiaryDir = new File(topFolder, "GpsDiary");
            csvFile = new File(gpsDiaryDir, "gpsdiary.csv");
        }
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		
		database.close();

        // Locale.ENGLISH keeps a dot as decimal separator so that Double.parseDouble in onCreate
        // can read the values back, for example 48.13728 is stored as "48.137280". apply writes in
        // the background.
        SharedPreferences.Editor prefEdit = preferences.edit();
        prefEdit.putString("LastLat", String.format(Locale.ENGLISH, "%.6f", lastLatitude));
        prefEdit.putString("LastLng", String.format(Locale.ENGLISH, "%.6f", lastLongitude));
        prefEdit.putString("RefLat", String.format(Locale.ENGLISH, "%.6f", refLatitude));
        prefEdit.putString("RefLng", String.format(Locale.ENGLISH, "%.6f", refLongitude));
        prefEdit.putString("RefName", refName);
        prefEdit.putBoolean("UseRef", useRef);
        prefEdit.putBoolean("Km", useKilometers);
        prefEdit.putBoolean("GoogleMaps", useGoogleMaps);

        prefEdit.apply();
	}

    @Override
    public void onSaveInstanceState(Bundle outState){
        // Restored as activeTab in onCreate, so the user returns to the same page.
        outState.putInt("Tab",tabsFragment.viewPager.getCurrentItem());
        super.onSaveInstanceState(outState);
    }

    @Override
	protected void onStart(){
		super.onStart();

        // Do we have the permission we need?
        hasLocationPermission = true;
        hasStoragePermission = true;
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED)
                hasLocationPermission = false;
            // Storage permission is only checked below API 33, so from then on
            // hasStoragePermission stays true here.
            if (Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU)
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED)
                    hasStoragePermission = false;
            // Shows at most one settings dialog, with a type code that onDismissed decodes.
            if (!hasLocationPermission && !hasStoragePermission)
                DialogUtils.showSettingsDialog(this,3,this);
            else if (!hasLocationPermission)
                DialogUtils.showSettingsDialog(this,2,this);
            else if (!hasStoragePermission)
                DialogUtils.showSettingsDialog(this,1,this);
        }

        // Enable or disable views.
        if (tabsFragment.settingsPage!=null) {
            // The import and export buttons on the settings page follow the storage permission.
            SettingsPage.exportButton.setEnabled(hasStoragePermission);
            SettingsPage.importButton.setEnabled(hasStoragePermission);
            SettingsPage.exportGpxButton.setEnabled(hasStoragePermission);
            SettingsPage.exportKmlButton.setEnabled(hasStoragePermission);
        }
        if (tabsFragment.locationsPage!=null) {
            // INVISIBLE hides the location buttons but keeps their layout space.
            if (hasLocationPermission) {
                LocationsPage.getLocButton.setVisibility(View.VISIBLE);
                LocationsPage.addButton.setVisibility(View.VISIBLE);
            }
            else {
                LocationsPage.getLocButton.setVisibility(View.INVISIBLE);
                LocationsPage.addButton.setVisibility(View.INVISIBLE);
            }
        }
	}

	@Override
	protected void onStop(){
		super.onStop();
	}
}
