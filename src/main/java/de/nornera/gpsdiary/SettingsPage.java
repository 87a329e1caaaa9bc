/*
 * Builds the settings pager page, which inflates its layout and copies MainActivity's static
 * preferences into three pairs of radio buttons. Listeners write changes on the radios back to
 * those statics, and the buttons start exports or an import. On API 33 and above, exports open the
 * system create-document screen with request codes 101, 102 and 103. Import opens a content
 * chooser with request code 789, so the results arrive in the context Activity's onActivityResult.
 * Older versions run the export tasks directly or confirm an import of MainActivity.csvFile.
 * ImportCsvTask receives this page as its RefreshCallback, and onRefresh reloads the other tabs.
 */
package de.nornera.gpsdiary;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import java.io.File;

import callbacks.RefreshCallback;
import de.nornera.gpsdiary.pro.R;

public class SettingsPage implements RefreshCallback {

    /**
     * Static, so the most recent createView call replaces these, and releaseListeners detaches from
     * that view's buttons. They stay null until createView has run.
     */
    static Button exportButton;
    static Button importButton;
    static Button exportGpxButton;
    static Button exportKmlButton;

    /**
     * Kept as fields so that each listener can check which button fired and releaseListeners can
     * detach them; the partner radio of each pair never gets a listener.
     */
    private RadioButton refLocRadio;
    private RadioButton kmRadio;
    private RadioButton googleRadio;

    /**
     * Set by createView; openFileChooser and createDocument cast it to Activity, so it must be
     * one.
     */
    private Context context;

    /**
     * Must run only after createView, because every field it touches is null until then.
     */
    public void releaseListeners() {
        this.refLocRadio.setOnCheckedChangeListener(null);
        this.kmRadio.setOnCheckedChangeListener(null);
        this.googleRadio.setOnCheckedChangeListener(null);
        exportButton.setOnClickListener(null);
        importButton.setOnClickListener(null);
        exportGpxButton.setOnClickListener(null);
        exportKmlButton.setOnClickListener(null);
    }

    public View createView(Activity activity, Context context, ViewGroup container) {
        this.context = context;
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.pager_settings, container, false);
        this.refLocRadio = view.findViewById(R.id.radRefLoc);
        RadioButton lastLocRadio = view.findViewById(R.id.radLastLoc);
        this.kmRadio = view.findViewById(R.id.radKm);
        RadioButton mileRadio = view.findViewById(R.id.radMiles);
        this.googleRadio = view.findViewById(R.id.radGoogle);
        RadioButton osmRadio = view.findViewById(R.id.radOSM);

        exportButton = view.findViewById(R.id.btnExport);
        importButton = view.findViewById(R.id.btnImport);
        exportGpxButton = view.findViewById(R.id.btnExportGPX);
        exportKmlButton = view.findViewById(R.id.btnExportKML);

        this.refLocRadio.setText(MainActivity.refName);
        // Checked states are set before the listeners are attached further down, so seeding the
        // radios does not write back into MainActivity.
        this.refLocRadio.setChecked(MainActivity.useRef);
        lastLocRadio.setChecked(!MainActivity.useRef);
        this.kmRadio.setChecked(MainActivity.useKilometers);
        mileRadio.setChecked(!MainActivity.useKilometers);
        this.googleRadio.setChecked(MainActivity.useGoogleMaps);
        osmRadio.setChecked(!MainActivity.useGoogleMaps);

        // Only one radio of each pair has a listener, so each flag follows that radio's checked
        // state, for example useKilometers becomes false when kmRadio is unchecked.
        this.refLocRadio.setOnCheckedChangeListener(new RefLocRadioListener());
        this.kmRadio.setOnCheckedChangeListener(new KmRadioListener());
        this.googleRadio.setOnCheckedChangeListener(new GoogleRadioListener());
        exportButton.setOnClickListener(new CsvExportClickListener());
        importButton.setOnClickListener(new ImportClickListener());
        exportGpxButton.setOnClickListener(new GpxExportClickListener());
        exportKmlButton.setOnClickListener(new KmlExportClickListener());

        // The storage permission is read once, when the view is created; this class does not
        // update the enabled state afterwards.
        exportButton.setEnabled(MainActivity.hasStoragePermission);
        importButton.setEnabled(MainActivity.hasStoragePermission);
        exportGpxButton.setEnabled(MainActivity.hasStoragePermission);
        exportKmlButton.setEnabled(MainActivity.hasStoragePermission);

        return view;
    }

    @Override
    public void onRefresh() {
        // Each page may not exist yet, so each is null-checked; lists reload with the current
        // filter statics, so the user's filters are kept.
        if (MainActivity.tabsFragment.categoriesPage != null) {
            MainActivity.tabsFragment.categoriesPage.refresh(MainActivity.database);
        }
        if (MainActivity.tabsFragment.locationsPage != null) {
            MainActivity.tabsFragment.locationsPage.refreshList(MainActivity.database, MainActivity.filterText, MainActivity.filterByCategory);
        }
        if (MainActivity.tabsFragment.entriesPage != null) {
            MainActivity.tabsFragment.entriesPage.refreshList(MainActivity.database, MainActivity.entryFilterText, MainActivity.entryFilterType);
        }
    }

    private class RefLocRadioListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton radioButton, boolean isChecked) {
            // Only reacts when the sender is the stored radio, so the listener has no effect on
            // any other button.
            if(radioButton == refLocRadio) {
                MainActivity.useRef = isChecked;
            }
        }
    }

    private class KmRadioListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton radioButton, boolean isChecked) {
            if(radioButton == kmRadio) {
                MainActivity.useKilometers = isChecked;
            }
        }
    }

    private class GoogleRadioListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton radioButton, boolean isChecked) {
            if(radioButton == googleRadio) {
                MainActivity.useGoogleMaps = isChecked;
            }
        }
    }

    private class CsvExportClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Request code 101 lets the Activity's result handler tell a CSV destination apart
                // from GPX (102) and KML (103).
                createDocument("gpsdiary.csv", 101);
            } else {
                // Before API 33, the CSV export writes straight to the MainActivity.csvFile path.
                new ExportCsvTask(context, MainActivity.csvFile.toString()).execute();
            }
        }
    }

    private class ImportClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // KitKat and above pick a file through the chooser; older versions can only import the
            // fixed csvFile after confirmation.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                openFileChooser();
            } else {
                showImportDialog();
            }
        }
    }

    private class GpxExportClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                createDocument("gpsdiary.gpx", 102);
            } else {
                // Unlike the CSV task, the GPX and KML tasks receive only a bare file name.
                new GpxExportTask(context, "gpsdiary.gpx").execute();
            }
        }
    }

    private class KmlExportClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                createDocument("gpsdiary.kml", 103);
            } else {
                new KmlExportTask(context, "gpsdiary.kml").execute();
            }
        }
    }

    private void showImportDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(R.string.doimport);
        alertDialogBuilder.setMessage(R.string.importmsg);
        alertDialogBuilder.setPositiveButton(R.string.importt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // If csvFile does not exist, nothing happens and no message is shown.
                if (MainActivity.csvFile.exists()) {
                    new ImportCsvTask(context, SettingsPage.this, MainActivity.csvFile.toString()).execute();
                }
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    private void openFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"text/*"});
        ((Activity) context).startActivityForResult(Intent.createChooser(intent, "Choose file"), 789);
    }

    /**
     * Only reached from the API 33 branches, which satisfies the KitKat target; EXTRA_INITIAL_URI
     * suggests the public Documents folder as a file URI for the picker to start in.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void createDocument(String filename, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/*");
        intent.putExtra(Intent.EXTRA_TITLE, filename);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"text/*"});
        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        Uri uri = Uri.fromFile(file);
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);

        ((Activity) context).startActivityForResult(intent, requestCode);
    }
}
