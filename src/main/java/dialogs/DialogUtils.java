/*
 * Static helpers that build and show AlertDialogs and tidy user text. They show an info dialog
 * around a file path and a dialog naming storage, location or both, whose button opens this app's
 * system settings page. They also format a seconds count as text and attach a watcher that
 * rewrites certain characters in an EditText as the user types. Dialog text comes from
 * DialogStrings ids read through the given Context's resources, so that Context must be able to
 * show dialogs and start activities.
 */
package dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.Locale;

public class DialogUtils {

    /**
     * Message is prefix, then filePath verbatim, then suffix. The OK label is a literal, not
     * a resource.
     */
    public static void showInfoDialog(Context context, String filePath) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(DialogStrings.dialogTitle));
        String message = context.getResources().getString(DialogStrings.infoMessagePrefix) + filePath + context.getResources().getString(DialogStrings.infoMessageSuffix);
        builder.setMessage(message);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Type 1 names storage, 2 names location, and any other value names both, joined by the
     * conjunction string. The same type is handed back to the listener only when the dialog is
     * cancelled.
     */
    public static void showSettingsDialog(Context context, int type, DismissListener listener) {
        String permission;
        if (type == 1) {
            permission = context.getResources().getString(DialogStrings.storageLabel);
        } else if (type == 2) {
            permission = context.getResources().getString(DialogStrings.locationLabel);
        } else {
            permission = context.getResources().getString(DialogStrings.storageLabel) + " " + context.getResources().getString(DialogStrings.conjunction) + " " + context.getResources().getString(DialogStrings.locationLabel);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(DialogStrings.dialogTitle));
        String message = context.getResources().getString(DialogStrings.settingsMessagePrefix) + permission + context.getResources().getString(DialogStrings.settingsMessageSuffix);
        builder.setMessage(message);

        builder.setPositiveButton(context.getResources().getString(DialogStrings.settingsButton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The package: URI points the app details screen at this app's own entry rather
                // than a generic settings list.
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                context.startActivity(intent);
            }
        });

        builder.setNegativeButton(context.getResources().getString(DialogStrings.cancelButton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel() rather than dismiss() so the OnCancelListener below runs; the settings
                // button only dismisses, so it never reaches the listener.
                dialog.cancel();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // A null listener is allowed; cancelling then just closes the dialog.
                if (listener != null) {
                    listener.onDismissed(type);
                }
            }
        });

        // show() on the builder creates the dialog and displays it in one step.
        builder.show();
    }

    /**
     * Each unit is the remainder below the next larger unit; the leading non-zero unit is unpadded
     * and the rest use two digits. Example: 90061 gives days 1, hours 3661/3600 = 1, minutes 61/60
     * = 1, seconds 1, so "1 d 01 h 01 m 01 s". 3725 gives "1 h 02 m 05 s". Negative input keeps
     * Java's negative remainders, so -5 gives "-5 s".
     */
    public static String formatDuration(long seconds) {
        long days = seconds / 86400;
        long hours = (seconds % 86400) / 3600;
        long minutes = (seconds % 3600) / 60;
        long remainingSeconds = seconds % 60;

        if (days != 0) {
            // Locale.ENGLISH keeps ASCII digits whatever the device locale.
            return String.format(Locale.ENGLISH, "%d d %02d h %02d m %02d s", days, hours, minutes, remainingSeconds);
        } else if (hours != 0) {
            return String.format(Locale.ENGLISH, "%d h %02d m %02d s", hours, minutes, remainingSeconds);
        } else if (minutes != 0) {
            return String.format(Locale.ENGLISH, "%d m %02d s", minutes, remainingSeconds);
        } else {
            return String.format(Locale.ENGLISH, "%d s", remainingSeconds);
        }
    }

    /**
     * Each target character maps to exactly one character, so length never changes. None of the
     * replacements is itself a later target, so the order of the calls does not matter. A null
     * input throws NullPointerException.
     */
    public static String sanitizeInput(String input) {
        return input.replace("\"", "'").replace(";", ",").replace("&", "+").replace("<", "-").replace(">", "-").replace("\n", ".");
    }

    public static void addSanitizingWatcher(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String originalString = s.toString();
                String sanitizedString = sanitizeInput(originalString);
                // The equality check stops recursion: setText fires afterTextChanged again, and
                // that second pass finds nothing to change.
                if (!sanitizedString.equals(originalString)) {
                    int selectionStart = editText.getSelectionStart();
                    editText.setText(sanitizedString);
                    // The cursor goes back to its old start; the index stays in range because
                    // sanitizing keeps the text length.
                    editText.setSelection(selectionStart);
                }
            }
        });
    }
}
