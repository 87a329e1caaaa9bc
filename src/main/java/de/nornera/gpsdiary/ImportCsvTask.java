package de.nornera.gpsdiary;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import callbacks.RefreshCallback;
import de.nornera.gpsdiary.pro.R;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/** Task to import CSV file. @see RefreshCallback */
public class ImportCsvTask extends AsyncTask<Void, Integer, String> {
    //region variables
    private Context context;

    private ProgressDialog progressDialog;

    private RefreshCallback listener;
    /**
     * Either a file system path starting with "/" or a uri string.
     */
    private String source;

    private SQLiteDatabase database;
    //endregion

    ImportCsvTask(final Context context, final RefreshCallback listener, final String source) {
        super();

        // set up instance
        this.context = context;
        this.listener = listener;
        this.source = source;
    }

    /**
     * Performs a database request in background.
     * @param unused unused
     * @return null or message, if an error occured
     * @see android.os.AsyncTask#doInBackground(Object[])
     */
    @Override
    protected String doInBackground(final Void... unused) {
        // get input stream depending on uri Scheme
        InputStream is;
        if (this.source.startsWith("/")) {
            try {
                final Uri uri = Uri.parse("file://" + this.source);
                is = this.context.getContentResolver().openInputStream(uri);
            } catch (final FileNotFoundException ex) {
                ex.printStackTrace();
                return ex.getMessage();
            }
        }
        else {
            try {
                is = this.context.getContentResolver().openInputStream(Uri.parse(this.source));
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                return ex.getMessage();
            }
        }

        BufferedReader br = null;

        // access the database
        try {
            // Reads with the platform default charset, like the export writer.
            br = new BufferedReader(new InputStreamReader(is));

            // The tables are replaced in one transaction, so a file that fails keeps the old data.
            this.database.beginTransaction();
            // delete leftovers in tables Entry, Pos and Cat
            this.database.execSQL("DELETE FROM Entry");
            this.database.execSQL("DELETE FROM Pos");
            this.database.execSQL("DELETE FROM Cat");
            // Resetting sqlite_sequence restarts AUTOINCREMENT ids, so rows inserted without ids
            // are numbered from 1 again.
            this.database.execSQL("DELETE FROM sqlite_sequence");

            // read lines from file
            String s = br.readLine();
            if (s == null) // empty file
                return "Invalid file format.";

            // a second semicolon in the first line marks the format with ids
            final int idx1 = s.indexOf(';');
            // "C;Trees" has one semicolon and is read without ids, while "C;3;Trees" is read with
            // ids. This relies on the first line being a category whose name has no ';'.
            final int idx2 = s.indexOf(';', idx1 + 1);
            if (idx2 == -1) {
                // read file (format without ids)
                Long catId = 0L;
                // Positions before any category and entries before any position are attached to id
                // 0.
                Long posId = 0L;
                for (; s != null; s = br.readLine()) { // read every imported line (until error occurs)
                    if (s.isEmpty()) // blank line
                        continue;
                    final char linechar = s.charAt(0);
                    // split cuts a description at its first ';' and keeps trailing empty fields.
                    final String[] split = s.split(";", -1);
                    switch (linechar) {
                        case 'C' : // category
                            catId = GpsDiaryDbHelper.insertCategory(this.database, unescape(split[1]));
                            // -1 ends the import with a message, and the old data stays.
                            if (catId == -1)
                                return this.context.getString(R.string.already_cat);
                            break;
                        case 'P' : // position
                            posId = GpsDiaryDbHelper.insertPosition(this.database, catId, Double.valueOf(split[1]), Double.valueOf(split[2]), unescape(split[3]));
                            if (posId == -1)
                                return this.context.getString(R.string.already_loc);
                            break;
                        case 'E' : // entry
                            // The result is not checked, so a failed entry insert does not stop
                            // the import.
                            GpsDiaryDbHelper.insertEntry(this.database, posId, split[1], unescape(split[2]));
                            break;
                        default : // invalid format
                            return "Invalid file format.";
                    }
                }
            } else {
                // read file (format with ids, rows are inserted with their values)
                for (; s != null; s = br.readLine()) { // read every imported line (until error occurs)
                    if (s.isEmpty()) // blank line
                        continue;
                    final char linechar = s.charAt(0);
                    switch (linechar) {
                        case 'C' : { // category
                            // The name is everything after the second ';', so it may itself
                            // contain ';'.
                            final int start = s.indexOf(';') + 1;
                            final int end = s.indexOf(';', start);
                            final String sql = "INSERT INTO Cat VALUES (?, ?)";
                            this.database.execSQL(sql, new Object[] {
                                    Long.valueOf(s.substring(start, end).trim()),
                                    s.substring(end + 1) });
                            break;
                        }
                        case 'P' : { // position
                            // Layout "P;id;catId;lat;lon;description". The INSERT has no column
                            // list, so Pos must have exactly these five columns in this order.
                            final int start1 = s.indexOf(';') + 1;
                            final int end1 = s.indexOf(';', start1);
                            final int start2 = end1 + 1;
                            final int end2 = s.indexOf(';', start2);
                            final int start3 = end2 + 1;
                            final int end3 = s.indexOf(';', start3);
                            final int start4 = end3 + 1;
                            final int end4 = s.indexOf(';', start4);
                            final String sql = "INSERT INTO Pos VALUES (?, ?, ?, ?, ?)";
                            this.database.execSQL(sql, new Object[] {
                                    Long.valueOf(s.substring(start1, end1).trim()),
                                    Long.valueOf(s.substring(start2, end2).trim()),
                                    Double.valueOf(s.substring(start3, end3).trim()),
                                    Double.valueOf(s.substring(start4, end4).trim()),
                                    s.substring(end4 + 1) });
                            break;
                        }
                        case 'E' : { // entry
                            // Layout "E;id;posId;date;text", bound in Entry's column order.
                            final int start1 = s.indexOf(';') + 1;
                            final int end1 = s.indexOf(';', start1);
                            final int start2 = end1 + 1;
                            final int end2 = s.indexOf(';', start2);
                            final int start3 = end2 + 1;
                            final int end3 = s.indexOf(';', start3);
                            final String sql = "INSERT INTO Entry VALUES (?, ?, ?, ?)";
                            this.database.execSQL(sql, new Object[] {
                                    Long.valueOf(s.substring(start1, end1).trim()),
                                    Long.valueOf(s.substring(start2, end2).trim()),
                                    s.substring(start3, end3),
                                    s.substring(end3 + 1) });
                            break;
                        }
                        default : // invalid format
                            return "Invalid file format.";
                    }
                }
            }
            this.database.setTransactionSuccessful();
        } catch (Exception ex) {
            // Also a number or line that does not parse, which ends the import with its message.
            ex.printStackTrace();
            return ex.getMessage();
        } finally {
            if (this.database.inTransaction())
                this.database.endTransaction();
            // close the reader
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    // A return in finally overrides the earlier result.
                    return ex.getMessage();
                }
            }
        }

        return null;
    }

    /**
     * Reverses ExportCsvTask.escape: "\\" gives '\', "\n" a line break, "\r" a carriage return
     * and "\s" a ';'. A backslash before any other character stays as it is.
     */
    static String unescape(final String text) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            final int code = (text.charAt(i) == '\\' && i + 1 < text.length()) ? "\\nrs".indexOf(text.charAt(i + 1)) : -1;
            if (code == -1) {
                sb.append(text.charAt(i));
            } else {
                sb.append("\\\n\r;".charAt(code));
                i++; // the escaped character is read too
            }
        }
        return sb.toString();
    }

    /**
     * Called after the data has been imported. Shows a {@link android.widget.Toast} to inform the user about
     * success or failure (with the error message).
     * @param msg error message or null if successfully imported
     * @see android.os.AsyncTask#onPostExecute(Object)
     */
    @Override
    protected void onPostExecute(final String msg) {
        super.onPostExecute(msg);

        // close Database
        this.database.close();

        // dismiss ProgressDialog
        if (this.progressDialog == null)
            return; // no dialog to dimiss and no toast to show
        this.progressDialog.dismiss();
        this.progressDialog = null;

        // show message toast
        if (msg == null) {
            final Toast doneToast = Toast.makeText(this.context, R.string.importdone, Toast.LENGTH_LONG);
            doneToast.show();
        } else {
            final Toast errorToast = Toast.makeText(this.context, msg, Toast.LENGTH_LONG);
            errorToast.show();
        }

        // Lets the caller reload its lists after the tables were replaced; this is skipped when
        // the dialog was already gone.
        if (this.listener != null)
            this.listener.onRefresh();
    }

    /**
     * If import was cancelled, the imported data is deleted from the tables and a
     * {@link android.widget.Toast} will be shown.
     */
    @Override
    protected void onCancelled() {
        // Because cancel(false) lets doInBackground finish, this runs after the import is complete
        // and wipes everything that was imported.
        super.onCancelled();

        // message to dialog
        if (this.progressDialog != null)
            this.progressDialog.setMessage(this.context.getString(R.string.import_dialog_cancel_message));

        // delete leftovers in tables Entry, Pos and Cat
        this.database.execSQL("DELETE FROM Entry");
        this.database.execSQL("DELETE FROM Pos");
        this.database.execSQL("DELETE FROM Cat");
        this.database.execSQL("DELETE FROM sqlite_sequence");

        // close database
        this.database.close();

        // notify user
        final Toast toast = Toast.makeText(this.context, R.string.importcancelled, Toast.LENGTH_LONG);
        toast.show();

        // close dialog
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }

        if (this.listener != null)
            this.listener.onRefresh();
    }

    /**
     * Will be executed, before import process starts. Opens database and shows dialog.
     * @see android.os.AsyncTask#onPreExecute()
     */
    @Override
    protected void onPreExecute() {
        // A writable database is needed for the DELETE and INSERT statements.
        super.onPreExecute();

        // open database
        this.database = new GpsDiaryDbHelper(context).getWritableDatabase();

        // create ProgressDialog
        this.progressDialog = new ProgressDialog(this.context);
        this.progressDialog.setCancelable(true);
        // No progress is published during import, so the spinner stays indeterminate.
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.setTitle(R.string.import_dialog_title);
        this.progressDialog.setMessage(this.context.getString(R.string.import_dialog_message));
        this.progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
                this.context.getString(R.string.cancel),
                new DialogInterface.OnClickListener() { // cancel task
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Does not interrupt the import; all cleanup happens in onCancelled.
                        ImportCsvTask.this.cancel(false);
                    }
                });
        this.progressDialog.show();
    }
}
