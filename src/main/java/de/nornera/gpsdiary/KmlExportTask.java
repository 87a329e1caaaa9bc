/*
 * Exports every row of the Pos table to a KML document with one Placemark per row, on a background
 * thread behind a cancellable progress dialog. The work runs in order: onPreExecute opens a
 * readable database and shows the dialog. doInBackground sizes the bar from countPositions, opens
 * the target, writes the rows and publishes a running count. Then onPostExecute or onCancelled
 * closes the database and the dialog. The target is a content URI through the ContentResolver from
 * Android 13 on, and a fixed file under a GpsDiary directory below that. The worker hands its
 * outcome back only as the returned string.
 */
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
import java.util.Locale;

/**
 * The String result is null on success, the marker "EACCES" when writing was refused, and
 * otherwise an exception message; the Integer progress value is the number of placemarks written
 * so far.
 */
public class KmlExportTask extends AsyncTask<Void, Integer, String>
{
    /**
     * From Android 13 on this URI is the write target; below that it is only used to derive the
     * file name shown in the success toast.
     */
    private final String fileUri;
    private final Context context;
    /**
     * Null from Android 13 on; otherwise every export writes the same path, and FileWriter
     * truncates it, so a new export replaces the previous file.
     */
    private final File outputFile;
    /**
     * Set to null once dismissed; the callbacks test for null before touching it.
     */
    private ProgressDialog progressDialog;
    /**
     * Opened in onPreExecute and closed in whichever of onPostExecute or onCancelled runs, so it
     * only exists once the task has been executed.
     */
    private SQLiteDatabase database;

    // Constructor
    KmlExportTask(final Context context, final String fileUri)
    {
        this.context = context;
        this.fileUri = fileUri;

        // Android 13 and later write through the URI, so no file path is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            // Keine Datei in Android 13 und mehr
            this.outputFile = null;
        }
        else
        {
            File path;

            // Android 11 and 12 use the public Documents directory; older versions use the root of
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
            this.outputFile = new File(directory, "gpsdiary.kml");

            // Gibt es das Verzeichnis und falls nicht, erzeugen
            if (!directory.exists())
            {
                // The result of mkdirs is not checked; if the directory is still missing, the
                // FileWriter in doInBackground throws FileNotFoundException, which is turned into
                // an error string there.
                directory.mkdirs();
            }
        }
    }

    // Sonderzeichen für XML maskieren
    private static String escapeXml(String text)
    {
        if (text == null) return null;
        // The ampersand is replaced first so the entities added afterwards are not escaped twice;
        // "a<b & c" becomes "a&lt;b &amp; c".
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
        <kml xmlns="http://www.opengis.net/kml/2.2">
          <Document>
            <Placemark>
              <name>Simple placemark</name>
              <description>Attached to the ground. Intelligently places itself
                at the height of the underlying terrain.</description>
              <Point>
                <coordinates>-122.0822035425683,37.42228990140251,0</coordinates>
              </Point>
            </Placemark>
          </Document>
        </kml>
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

            // Schreibe KML Datei
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                ContentResolver contentResolver = context.getContentResolver();
                // OutputStreamWriter without a charset uses the platform default, which on Android
                // is UTF-8 and so matches the XML declaration.
                OutputStream outStream = contentResolver.openOutputStream(Uri.parse(fileUri));
                writer = new BufferedWriter(new OutputStreamWriter(outStream));
            }
            else
            {
                // Version bis Android 12
                writer = new BufferedWriter(new FileWriter(this.outputFile));
            }

            // The header and the opening Document tag are written before the query runs.
            writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            writer.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n");
            writer.append("<Document>\n");

            // Alle Positionen aus der Datenbank nach desc
            String query = "SELECT * FROM Pos ORDER BY _id DESC;";
            // The rows come highest _id first.
            cursor = this.database.rawQuery(query, null);

            int count = 0;

            // Gehe alle Positionen durch
            cursor.moveToFirst();
            // After a cancel the loop ends early, but the closing tags below are still written, so
            // the document stays well-formed.
            while (!cursor.isAfterLast() && !isCancelled())
            {
                // The id is the zero-based row counter padded to five digits: the first placemark
                // gets 00000, the twelfth 00011, and numbers above 99999 simply grow longer.
                // Locale.ENGLISH keeps the digits ASCII.
                writer.append("  <Placemark id =\"" + String.format(Locale.ENGLISH, "%05d", count) +"\">\n");
                // Column 4 supplies both the name and the description, uncut and escaped.
                writer.append("    <name>" + escapeXml(cursor.getString(4)) + "</name>\n");
                writer.append("    <description>" + escapeXml(cursor.getString(4)) + "</description>\n");
                writer.append("    <Point>\n");
                // KML orders coordinates as longitude, latitude, altitude, so column 3 comes
                // before column 2 and altitude is fixed at 0. Longitude 10.0 and latitude 54.0
                // give "10.0,54.0,0"; toPlainString prints a dot and no exponent.
                writer.append("      <coordinates>" + BigDecimal.valueOf(cursor.getDouble(3)).toPlainString() + ","
                        + BigDecimal.valueOf(cursor.getDouble(2)).toPlainString() + ",0</coordinates>\n");
                // Point and Placemark are closed in reverse order of opening.
                writer.append("    </Point>\n");
                writer.append("  </Placemark>\n");

                // Nächster Eintrag
                cursor.moveToNext();
                // The counter rises after each row is written, so the first publishProgress
                // reports 1 and the last equals the number of rows.
                count++;

                // Progress Dialog aktualisieren
                publishProgress(count);
            }
            // Closing here on the normal path means the finally block only closes a cursor left
            // open by an exception.
            cursor.close();

            writer.append("</Document>\n");
            writer.append("</kml>\n");
        }
        catch (FileNotFoundException e)
        {
            // The message carries the errno text when the system refuses access; it is mapped to
            // the fixed marker that onPostExecute compares against.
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
                // Other file errors, such as a missing directory, pass their own message to the
                // toast.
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
                // The cursor is closed before the writer, so a failing flush or close cannot skip
                // it.
                cursor.close();
            }

            // A return inside finally overrides any earlier return, so a failing flush or close
            // replaces even a success with its message.
            try
            {
                if (writer != null)
                {
                    // Flushing pushes the buffered tail, including the closing tags, to the file
                    // or stream before close.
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

        // Reached only when nothing threw, meaning success.
        return null;
    }

    // Ergebnis wird in der GUI dargestellt
    @Override protected void onPostExecute(String result)
    {
        // The database is closed before the dialog check, so it is released on every path.
        super.onPostExecute(result);

        // Datenbank schliessen
        this.database.close();

        // Progress Dialog schliessen
        if (this.progressDialog == null) return;
        // Result feedback below is only shown while the progress dialog still exists.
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

            // No success dialog or toast follows an error.
            return;
        }

        // Gibt es die Datei auf dem Datenspeicher (Bis Android 12)
        if (this.outputFile != null && this.outputFile.exists())
        {
            // Ausgabe des Ergebnisses
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
            // Below Android 13 the user is offered to open the written file in another app.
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
                            // getUriForFile throws IllegalArgumentException when no provider with
                            // this authority covers the file.
                            String packageName = context.getPackageName() + ".provider";

                            // URL auf die Datei holen
                            Uri uri = FileProvider.getUriForFile(context, packageName, outputFile);

                            // URL und Mime-Type setzen
                            intent.setDataAndType(uri, "application/vnd.google-earth.kml+xml");
                            // Without this flag the receiving app could not read the content URI.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            try
                            {
                                // Externe App öffnen
                                context.startActivity(intent);
                            }
                            catch (Exception exception)
                            {
                                // Covers the case where no installed app handles this MIME type.
                                Toast.makeText(context, R.string.no_app, Toast.LENGTH_LONG).show();
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override public void onClick(final DialogInterface dialogInterface, final int i)
                        {
                            // Dismissing only closes the question; the file stays.
                            dialogInterface.dismiss();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        else
        {
            // The content URI gives no plain file name, so the toast names none.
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
        // Exactly one value is expected per publishProgress call.
        if (values == null || values.length != 1) return;
        this.progressDialog.setProgress(values[0]);
    }

    // Hintergrundverarbeitung wurde abgebrochen
    @Override protected void onCancelled()
    {
        // Runs on the UI thread instead of onPostExecute once the worker has finished after
        // cancel.
        super.onCancelled();

        // Datenbank schliessen
        this.database.close();

        // Meldung
        if (this.progressDialog != null)
        {
            // The message is changed just before the dialog is dismissed below.
            progressDialog.setMessage(this.context.getString(R.string.export_dialog_cancel_message));
        }

        // Datei löschen, falls schon vorhanden (Bis Android 12)
        if (this.outputFile != null && this.outputFile.exists())
        {
            // Removes the file written so far below Android 13; data already written through a URI
            // target is left as it is.
            this.outputFile.delete();
        }

        // Progress Dialog schliessen
        if (this.progressDialog != null)
        {
            this.progressDialog.dismiss();
            // Clearing the field makes the later null checks skip the dismissed dialog.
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
        // The bar style needs the maximum that doInBackground sets from the row count.
        this.progressDialog.setCancelable(true);
        this.progressDialog.setTitle(R.string.export_dialog_title3);
        this.progressDialog.setMessage(this.context.getString(R.string.export_dialog_message));
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The Cancel button requests cancellation without interrupting the worker; the loop
        // notices it at the next row.
        this.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.context.getString(R.string.cancel),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // cancel(false) does not interrupt the worker; the loop checks isCancelled
                        // and stops at the next position, and then onCancelled runs instead of
                        // onPostExecute.
                        cancel(false);
                    }
                });
        this.progressDialog.show();
    }
}
