/*
 * Holds the string resource ids for the permission dialogs' title, message parts, permission
 * labels, conjunction and buttons as package-private constants. Only code in the dialogs package
 * reads them, and each id is fixed once here rather than at every use.
 */
package dialogs;

import de.nornera.gpsdiary.pro.R;

/**
 * String resource ids read by DialogUtils. Type one is the storage permission, type two location.
 */
final class DialogStrings {
    static final int dialogTitle = R.string.dialog_title;
    static final int infoMessagePrefix = R.string.info_message_prefix;
    static final int infoMessageSuffix = R.string.info_message_suffix;
    static final int storageLabel = R.string.storage_label;
    static final int locationLabel = R.string.location_label;
    static final int conjunction = R.string.conjunction;
    static final int settingsMessagePrefix = R.string.settings_message_prefix;
    static final int settingsMessageSuffix = R.string.settings_message_suffix;
    static final int settingsButton = R.string.settings;
    static final int cancelButton = R.string.cancel;
}
