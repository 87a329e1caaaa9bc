package de.nornera.gpsdiary;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import dialogs.DialogUtils;
import de.nornera.gpsdiary.pro.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Paths;

/**
 * Task to export CSV file.
 */
public class ExportCsvTask extends AsyncTask<Void, Integer, String> {
    //region variables
    // context
    private final Context context;

    // progress dialog
    private ProgressDialog progressDialog;

    // file
    private final File file;

    // uri string
    private final String uriString;

    // database
    private SQLiteDatabase database;
    //endregion

    /**
     * Create ExportCsvTask and set up the target file in the Documents folder (APIs >= R) or in the
     * external storage (older APIs). No file is used for APIs >= Tiramisu.
     * @param context activity context
     * @param uriString uri string to target file
     */
    ExportCsvTask(final Context context, final String uriString) {
        super();

        // get context
        this.context = context;

        // set up uri
        this.uriString = uriString;

        // get file
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            this.file = null;
        else {
            // On R and later the file goes to the public Documents folder, before that to the root
            // of external storage; both get a GpsDiary subfolder.
            final File path = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ?
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) :
                    Environment.getExternalStorageDirectory();
            final File dir = new File(path, "GpsDiary");
            this.file = new File(dir, "gpsdiary.csv");
            // The result of mkdirs is ignored; if the folder cannot be made, the FileWriter in
            // doInBackground throws FileNotFoundException and its message is returned.
            if (!dir.exists()) // create directory
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
        }
    }

    /**
     * Writes a text field without ';' or line breaks: '\' becomes "\\", a line break "\n", a
     * carriage return "\r" and ';' "\s". ImportCsvTask.unescape reads it back.
     */
    static String escape(final String text) {
        return text.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r").replace(";", "\\s");
    }

    /**
     * Exports the database to a CSV file in background.
     * @param unused unused
     * @return null or message, if an error occurred
     * @see android.os.AsyncTask#doInBackground(Object[])
     */
    @Override
    protected String doInBackground(final Void... unused) {
        // initialize Writer
        BufferedWriter w = null; // file writer
        Cursor crsCat = null, crsPos = null, crsEntry = null;

        // access the database
        try {
            // get row number for progressDialog
            int currentRownum = 0;
            // One step per exported row of each table: 2 categories, 3 positions and 5 entries
            // give max 10. Rows not reached through the Cat → Pos → Entry nesting are counted here
            // but not written.
            final int max = GpsDiaryDbHelper.countCategories(database)
                    + GpsDiaryDbHelper.countPositions(database)
                    + GpsDiaryDbHelper.countEntries(database);
            if (this.progressDialog != null)
                this.progressDialog.setMax(max);

            // open stream
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On Tiramisu and later, file is null and output goes to the given uri through the
                // content resolver.
                final OutputStream os = context.getContentResolver().openOutputStream(Uri.parse(this.uriString));
                w = new BufferedWriter(new OutputStreamWriter(os));
            }
            else {
                // FileWriter replaces any existing file rather than appending to it.
                final FileWriter fw = new FileWriter(this.file);
                w = new BufferedWriter(fw);
            }

            // region get categories
            final StringBuilder sb = new StringBuilder();
            // Relies on the column order of SELECT *: 0 is the id used to select positions, 1 is
            // the name.
            crsCat = database.rawQuery("SELECT * FROM Cat ORDER BY UPPER(CatName);", null);
            for (crsCat.moveToFirst(); !crsCat.isAfterLast() && !isCancelled(); crsCat.moveToNext()) {
                // add category (to string builder and write to file)
                sb.append("C;");
                // Text fields are escaped, so a ';' or line break in them cannot split the line.
                sb.append(escape(crsCat.getString(1)));
                sb.append("\n");
                w.append(sb);
                // The builder is reused for every line and must be cleared after each append.
                sb.delete(0, sb.length());

                // region get positions
                final String posSql = "SELECT * FROM Pos WHERE CatId=" + crsCat.getInt(0) + " ORDER BY UPPER(PosName);";
                crsPos = database.rawQuery(posSql, null);
                for (crsPos.moveToFirst(); !crsPos.isAfterLast() && !isCancelled(); crsPos.moveToNext()) {
                    // add position (to string builder and write to file)
                    sb.append("P;");
                    // The coordinate is read as a double, so every stored digit reaches the file.
                    sb.append(crsPos.getDouble(2)); // latitude
                    sb.append(";");
                    sb.append(crsPos.getDouble(3)); // longitude
                    sb.append(";");
                    // PosName is NOT NULL, so the description is never null.
                    sb.append(escape(crsPos.getString(4))); // description
                    sb.append("\n");
                    w.append(sb);
                    sb.delete(0, sb.length());

                    // region get entries
                    final String entrySql = "SELECT * FROM Entry WHERE PosId=" + crsPos.getInt(0) + " ORDER BY Date;";
                    crsEntry = database.rawQuery(entrySql, null);
                    for (crsEntry.moveToFirst(); !crsEntry.isAfterLast() && !isCancelled(); crsEntry.moveToNext()) {
                        sb.append("E;"); // add entry (to string builder and write to file)
                        sb.append(crsEntry.getString(2)); // date
                        sb.append(";");
                        sb.append(escape(crsEntry.getString(3))); // entry
                        sb.append("\n");
                        w.append(sb);
                        sb.delete(0, sb.length());

                        // update ProgressMessage (every iteration)
                        currentRownum++;
                        // Entries are counted as written; a position is counted only after all its
                        // entries, and a category after all its positions.
                        this.publishProgress(currentRownum);
                    }

                    // close the cursor
                    crsEntry.close();
                    // endregion

                    // update ProgressMessage (every iteration)
                    currentRownum++;
                    this.publishProgress(currentRownum);
                }

                // close the cursor
                crsPos.close();
                // endregion

                // update ProgressMessage (every iteration)
                currentRownum++;
                this.publishProgress(currentRownum);
            }

            // close the cursor
            crsCat.close();
            // endregion
        } catch (final FileNotFoundException ex) {
            // The "EACCES" text is passed on as a marker, and onPostExecute answers it with the
            // settings dialog instead of a toast.
            if (ex.getMessage().contains("EACCES")) {
                ex.printStackTrace();
                return "EACCES";
            } else {
                ex.printStackTrace();
                return ex.getMessage();
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
            return ex.getMessage();
        } finally {
            // close the cursors that a failed write left open
            for (final Cursor crs : new Cursor[] { crsCat, crsPos, crsEntry })
                if (crs != null && !crs.isClosed())
                    crs.close();
            // close the writer
            if (w != null) {
                try {
                    w.flush();
                    w.close();
                } catch (final IOException ex) {
                    ex.printStackTrace();
                    // A return inside finally replaces whatever the try or catch returned,
                    // including an earlier error message.
                    return ex.getMessage();
                }
            }
        }

        // null is the success signal for onPostExecute.
        return null;
    }

    /**
     * Shows a share dialog or a {@link android.widget.Toast} which contains the file name or error message.
     * @param msg error message or null if no error occurred
     * @see android.os.AsyncTask#onPostExecute(Object)
     */
    @Override
    protected void onPostExecute(final String msg) {
        // The database is closed before the dialog check, so it is closed even when no message is
        // shown.
        super.onPostExecute(msg);

        // close Database
        database.close();

        // dismiss ProgressDialog
        if (this.progressDialog == null) return; // no dialog to dimiss and no toast to show
        this.progressDialog.dismiss();
        this.progressDialog = null;

        // show message toast
        if (msg != null) {
            // Matches the marker returned by doInBackground for a permission error.
            if (msg.equals("EACCES")) // no permission to store a file
                DialogUtils.showInfoDialog(context, this.file.getAbsolutePath());
            else {
                final Toast toast = Toast.makeText(this.context, msg, Toast.LENGTH_LONG);
                toast.show();
            }
        } else { // no error occurred
            // ask for sharing if the file exists, else show Toast
            if (this.file != null && this.file.exists()) {
                // Only reached before Tiramisu, since file is null from then on.
                final AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
                builder.setTitle(R.string.share).setMessage(context.getResources().getString(R.string.file) +
                        " \"" + this.file + "\" " + context.getResources().getString(R.string.created) + "\n" +
                        "\n" + context.getResources().getString(R.string.sharefile))
                        .setPositiveButton(R.string.send_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                // set up intent
                                final Intent shareIntent = new Intent("android.intent.action.SEND");
                                // The file is shared as a content URI whose authority is the
                                // package name plus ".provider"; the read grant below lets the
                                // receiving app open it.
                                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file));
                                shareIntent.setType("text/*");
                                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                try {
                                    // An exception here, such as having no app for the intent, is
                                    // turned into a toast.
                                    context.startActivity(shareIntent);
                                } catch (final Exception ex) {
                                    // no app available to share the file
                                    final Toast errorToast = Toast.makeText(context, R.string.no_app, Toast.LENGTH_LONG);
                                    errorToast.show();
                                }
                            }
                        }).setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // show Toast for Android 13
                // On Tiramisu and later the target is a uri picked elsewhere, so no path is shown.
                final Toast toast = Toast.makeText(this.context,
                        this.context.getResources().getString(R.string.file) + " " +
                                this.context.getResources().getString(R.string.created), Toast.LENGTH_LONG);
                toast.show();
            }
            else { // show Toast for Version < Android 13
                // get file name
                String filename = "";
                try {
                    filename = Paths.get(new URI(this.uriString).getPath()).getFileName().toString();
                } catch (URISyntaxException ex) {
                    // ignore
                    ex.printStackTrace();
                }

                // show toast
                final Toast toast = Toast.makeText(this.context,
                        this.context.getResources().getString(R.string.file) + " " +
                                filename + " " +
                                this.context.getResources().getString(R.string.created), Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * Show progress in {@link android.app.ProgressDialog}.
     * @param progress actual progress
     * @see android.os.AsyncTask#onProgressUpdate(Object[])
     */
    @Override
    protected void onProgressUpdate(final Integer... progress) {
        // Only a single progress value is applied; any other array length is ignored.
        super.onProgressUpdate(progress);

        // set progress
        if (this.progressDialog != null && progress != null && progress.length == 1)
            this.progressDialog.setProgress(progress[0]);
    }

    /**
     * Called on cancel and deletes the existing file. And close database and dialog.
     * @see android.os.AsyncTask#onCancelled()
     */
    @Override
    protected void onCancelled() {
        // cancel(false) does not interrupt doInBackground, so this runs after its loops have stopped
        // and the writer is closed; onPostExecute is then skipped.
        super.onCancelled();

        // close Database
        database.close();

        // message to dialog
        if (this.progressDialog != null)
            this.progressDialog.setMessage(this.context
                    .getString(R.string.export_dialog_cancel_message));

        // delete file if it exists
        if (this.file != null && this.file.exists())
            this.file.delete();

        // dismiss dialog
        if (this.progressDialog != null) {
            // Setting the field to null tells doInBackground and onProgressUpdate that no dialog
            // exists any more.
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    /**
     * Will be executed before the export starts. Open database and show dialog.
     * @see android.os.AsyncTask#onPreExecute()
     */
    @Override
    protected void onPreExecute() {
        // The database is opened here on the UI thread and closed in whichever of onPostExecute or
        // onCancelled runs.
        super.onPreExecute();

        // open database
        database = new GpsDiaryDbHelper(context).getReadableDatabase();

        // create ProgressDialog
        this.progressDialog = new ProgressDialog(this.context);
        // Back only closes the dialog; with no cancel listener set, the task keeps running.
        this.progressDialog.setCancelable(true);
        this.progressDialog.setTitle(R.string.export_dialog_title);
        this.progressDialog.setMessage(this.context.getString(R.string.export_dialog_message));
        // The horizontal style is needed for setMax and setProgress to show anything.
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
                this.context.getString(R.string.cancel),
                new DialogInterface.OnClickListener() { // cancel task
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Without interrupting; the export loops stop at the next row, because
                        // they check isCancelled.
                        ExportCsvTask.this.cancel(false);
                    }
                });
        this.progressDialog.show();
    }
}
