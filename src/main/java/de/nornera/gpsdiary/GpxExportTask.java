package de.nornera.gpsdiary;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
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
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Paths;

/**
 * Exports every row of table Pos as GPX waypoints. Below Android 13 it writes a fixed file, from
 * Android 13 on it writes to the document behind fileUri. The database is opened in onPreExecute
 * and closed by whichever of onPostExecute or onCancelled runs.
 */
public class GpxExportTask extends AsyncTask<Void, Integer, String>
{
    private final String fileUri;
    private final Context context;
    private final File outputFile;
    private ProgressDialog progressDialog;
    private SQLiteDatabase database;

    // Constructor
    GpxExportTask(final Context context, final String fileUri)
    {
        this.context = context;
        this.fileUri = fileUri;

        // From Android 13 on, outputFile stays null and all output goes through fileUri instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            // Keine Datei in Android 13 und mehr
            this.outputFile = null;
        }
        else
        {
            File path;

            // Android 11 and 12 use the public Documents folder; older versions use the root of
            // external storage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            }
            else
            {
                path = Environment.getExternalStorageDirectory();
            }

            // Verzeichnis und Datei
            File directory = new File(path, "GpsDiary");
            this.outputFile = new File(directory, "gpsdiary.gpx");

            // Gibt es das Verzeichnis und falls nicht, erzeugen
            if (!directory.exists())
            {
                // The mkdirs result is ignored. If the folder is still missing, the FileWriter in
                // doInBackground throws FileNotFoundException and its message reaches the user.
                directory.mkdirs();
            }
        }
    }

    // Sonderzeichen für XML maskieren
    private static String escapeXml(String text)
    {
        if (text == null) return null;
        // The ampersand must be replaced first, otherwise the ampersands of entities added
        // afterwards are escaped again and "<" ends up as "&amp;lt;". Null passes through and is
        // written as the text "null".
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    // Hintergrundverarbeitung
    @Override protected String doInBackground(Void... unused)
    {
        /*
        <?xml version="1.0" encoding="UTF-8"?>

        <gpx
          xmlns="http://www.topografix.com/GPX/1/1"
          creator="GPS-Diary"
          version="1.1"
          xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
          xsi:schemaLocation="http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd">

        <wpt lat="54.0" lon="10.0">
        <name>NAME</name>
        <cmt>COMMENT</cmt>
        <desc>DESCRIPTION</desc>
        <sym>Flag, Blue</sym>
        </wpt>

        </gpx>
        */

        BufferedWriter writer = null;
        Cursor cursor = null;

        try
        {
            // Anzahl von Positionen in der Datenbank
            int total = GpsDiaryDbHelper.countPositions(this.database);

            // Progress Dialog aktualisieren
            if (this.progressDialog != null)
            {
                this.progressDialog.setMax(total);
            }

            // Schreibe GPX Datei
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                ContentResolver contentResolver = context.getContentResolver();
                OutputStream outStream = contentResolver.openOutputStream(Uri.parse(fileUri));
                writer = new BufferedWriter(new OutputStreamWriter(outStream));
            }
            else
            {
                // Version bis Android 12
                writer = new BufferedWriter(new FileWriter(this.outputFile));
            }

            writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            writer.append("\n");

            writer.append("<gpx\n");
            writer.append("  xmlns=\"http://www.topografix.com/GPX/1/1\"\n");
            writer.append("  creator=\"GPS-Diary\"\n");
            writer.append("  version=\"1.1\"\n");
            writer.append("  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n");
            writer.append("  xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n");
            writer.append("\n");

            // Alle Positionen aus der Datenbank nach desc
            String query = "SELECT * FROM Pos ORDER BY _id DESC;";
            // Rows come newest _id first. On an empty table isAfterLast is true at once, and the
            // file holds only the gpx header and footer.
            cursor = this.database.rawQuery(query, null);

            int count = 0;

            // Gehe alle Positionen durch
            cursor.moveToFirst();
            while (!cursor.isAfterLast() && !isCancelled())
            {
                // Column 4 supplies name, cmt and desc. Only the name is cut to 10 characters and
                // upper-cased, so "Hamburg Hafen" becomes "HAMBURG HA" while cmt and desc keep the
                // full text.
                String name = cursor.getString(4);
                if (name.length() > 10)
                {
                    name = name.substring(0, 10);
                }
                name = name.toUpperCase();

                // Column 2 is written as latitude and column 3 as longitude. toPlainString always
                // uses a dot as decimal separator, whatever the device locale, and no exponent.
                writer.append("<wpt lat=\"" + BigDecimal.valueOf(cursor.getDouble(2)).toPlainString()
                        + "\" lon=\"" + BigDecimal.valueOf(cursor.getDouble(3)).toPlainString() + "\">\n");
                writer.append("<name>" + escapeXml(name) + "</name>\n");
                writer.append("<cmt>" + escapeXml(cursor.getString(4)) + "</cmt>\n");
                writer.append("<desc>" + escapeXml(cursor.getString(4)) + "</desc>\n");
                writer.append("<sym>Flag, Blue</sym>\n");
                writer.append("</wpt>\n");
                writer.append("\n");

                // Nächster Eintrag
                cursor.moveToNext();
                // Counting after moveToNext makes progress run from 1 to total, so the last update
                // equals the maximum set above.
                count++;

                // Progress Dialog aktualisieren
                publishProgress(count);
            }
            cursor.close();

            writer.append("</gpx>\n");
        }
        catch (FileNotFoundException e)
        {
            // "EACCES" is a marker that onPostExecute compares verbatim to show the permission
            // dialog instead of a toast. Other open failures pass their own message.
            if (e.getMessage().contains("EACCES"))
            {
                // Ausgabe der Fehlermeldung, mit der Meldung, dass eventuell mehr Berechtigungen nötig sind
                e.printStackTrace();
                return "EACCES";
            }
            else
            {
                // Ausgabe der Fehlermeldung
                e.printStackTrace();
                return e.getMessage();
            }
        }
        catch (Exception e)
        {
            // Ausgabe der Fehlermeldung
            e.printStackTrace();
            return e.getMessage();
        }
        finally
        {
            // Closes the cursor that a failed write left open.
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }

            // Closing here flushes buffered text even after an exception. A return inside finally
            // replaces any value returned by try or catch, so a close error's message wins over an
            // earlier one.
            try
            {
                if (writer != null)
                {
                    writer.flush();
                    writer.close();
                }
            }
            catch (IOException e)
            {
                // Ausgabe der Fehlermeldung
                e.printStackTrace();
                return e.getMessage();
            }
        }

        // Null means success; any non-null value is shown as an error in onPostExecute.
        return null;
    }

    // Ergebnis wird in der GUI dargestellt
    @Override protected void onPostExecute(String result)
    {
        // Runs only when the task was not cancelled. The database is closed before the dialog
        // check, so it is closed even when nothing is shown because progressDialog is already
        // null.
        super.onPostExecute(result);

        // Datenbank schliessen
        this.database.close();

        // Progress Dialog schliessen
        if (this.progressDialog == null) return;
        this.progressDialog.dismiss();
        this.progressDialog = null;

        // Fehler bei der Dateiausgabe ?
        if (result != null)
        {
            // Berechtigungen reichen nicht aus
            if (result.equals("EACCES"))
            {
                // Dialog anzeigen
                DialogUtils.showInfoDialog(this.context, this.outputFile.getAbsolutePath());
            }
            else
            {
                // Anderer Fehler ist aufgetreten. Toast anzeigen
                Toast.makeText(context, result, Toast.LENGTH_LONG).show();
            }

            return;
        }

        // Gibt es die Datei auf dem Datenspeicher (Bis Android 12)
        if (this.outputFile != null && this.outputFile.exists())
        {
            // Ausgabe des Ergebnisses
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
            builder.setTitle(R.string.openfile)
                    .setMessage(this.context.getResources().getString(R.string.file) +
                            " \"" + this.outputFile + "\" " + this.context.getResources().getString(R.string.created) +
                            "\n" + "\n" + this.context.getResources().getString(R.string.openfile))
                    .setPositiveButton(R.string.open_ok, new DialogInterface.OnClickListener()
                    {
                        @Override public void onClick(final DialogInterface dialogInterface, final int i)
                        {
                            // Intent erzeugen
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // The URI authority is the package name plus ".provider". The read
                            // flag lets the receiving app read that URI.
                            String packageName = context.getPackageName() + ".provider";

                            // URL auf die Datei holen
                            Uri uri = FileProvider.getUriForFile(context, packageName, outputFile);

                            // URL und Mime-Type setzen
                            intent.setDataAndType(uri, "application/gpx+xml");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            try
                            {
                                // Externe App öffnen
                                context.startActivity(intent);
                            }
                            catch (Exception exception)
                            {
                                // Reached among others when no installed app accepts
                                // application/gpx+xml.
                                Toast.makeText(context, R.string.no_app, Toast.LENGTH_LONG).show();
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override public void onClick(final DialogInterface dialogInterface, final int i)
                        {
                            dialogInterface.dismiss();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        else
        {
            // From Android 13 on, no file name is known here, so the toast omits it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                Toast.makeText(this.context, this.context.getResources().getString(R.string.file) +
                                " " + this.context.getResources().getString(R.string.created),
                        Toast.LENGTH_LONG).show();
            }
            else
            {
                // Nur der Dateiname
                String filename = "";
                try
                {
                    // Keeps only the last path segment, so ".../Documents/track.gpx" gives
                    // "track.gpx". On a malformed URI filename stays empty and the toast shows no
                    // name.
                    filename = Paths.get(new URI(this.fileUri).getPath()).getFileName().toString();
                }
                catch (URISyntaxException e)
                {
                    e.printStackTrace();
                }

                Toast.makeText(this.context, this.context.getResources().getString(R.string.file) +
                                " " + filename + " " + this.context.getResources().getString(R.string.created),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    // Fortschritt aktualisieren
    @Override protected void onProgressUpdate(Integer... values)
    {
        super.onProgressUpdate(values);

        // Progress Dialog aktualisieren
        if (this.progressDialog == null) return;
        // publishProgress is always called with exactly one value; anything else is ignored.
        if (values == null || values.length != 1) return;
        this.progressDialog.setProgress(values[0]);
    }

    // Hintergrundverarbeitung wurde abgebrochen
    @Override protected void onCancelled()
    {
        super.onCancelled();

        // Datenbank schliessen
        this.database.close();

        // Meldung
        if (this.progressDialog != null)
        {
            progressDialog.setMessage(this.context.getString(R.string.export_dialog_cancel_message));
        }

        // Datei löschen, falls schon vorhanden (Bis Android 12)
        if (this.outputFile != null && this.outputFile.exists())
        {
            // Below Android 13 the written file is removed, as is one left by an earlier export.
            // The document behind fileUri is left as written.
            this.outputFile.delete();
        }

        // Progress Dialog schliessen
        if (this.progressDialog != null)
        {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    // Dialog anzeigen
    @Override protected void onPreExecute()
    {
        super.onPreExecute();

        // Datenbank öffnen
        this.database = new GpsDiaryDbHelper(this.context).getReadableDatabase();

        // Progress Dialog anzeigen
        this.progressDialog = new ProgressDialog(this.context);
        this.progressDialog.setCancelable(true);
        this.progressDialog.setTitle(R.string.export_dialog_title2);
        this.progressDialog.setMessage(this.context.getString(R.string.export_dialog_message));
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.context.getString(R.string.cancel),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // cancel(false) does not interrupt the worker; the loop checks isCancelled
                        // and stops at the next position. Then onCancelled runs in place of
                        // onPostExecute.
                        cancel(false);
                    }
                });
        this.progressDialog.show();
    }
}
